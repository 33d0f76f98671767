/*
 * Implements ContactDao over the `contact` table with SQL bound through the Sql.kt helpers.
 * columns supplies the thirteen non-id values in one fixed order that both insert and update rely
 * on, and toContact maps a row back in constructor order.
 */
package org.valnerex.mobile.app.model.db.dao

import android.database.Cursor
import androidx.room.RoomDatabase
import org.valnerex.mobile.app.model.db.Contact

class ContactDao_Impl(private val db: RoomDatabase) : ContactDao {
    override fun byChatId(chatId: String): Contact? =
        db.queryRows("SELECT * FROM `contact` WHERE `chat_id` = ? LIMIT 1", chatId) { it.toContact() }.firstOrNull()

    /**
     * The lowest id of that type wins when several match.
     */
    override fun byType(type: String): Contact? =
        db.queryRows("SELECT * FROM `contact` WHERE `type` = ? ORDER BY `id` LIMIT 1", type) { it.toContact() }.firstOrNull()

    /**
     * Sorted by first name, with ties broken by id; the list is empty when none match.
     */
    override fun allOfType(type: String): List<Contact> =
        db.queryRows("SELECT * FROM `contact` WHERE `type` = ? ORDER BY `name_first`, `id`", type) { it.toContact() }

    override fun delete(chatId: String): Int = db.execUpdate("DELETE FROM `contact` WHERE `chat_id` = ?", chatId)

    /**
     * nullif(?, 0) turns an id of 0 into NULL, so a new contact never inserts a literal 0. OR
     * IGNORE makes a refused row return -1 instead of throwing.
     */
    override fun insert(contact: Contact): Long = db.execInsert(
        "INSERT OR IGNORE INTO `contact` (`id`,`type`,`address`,`chat_id`,`name_first`,`name_last`,`avatar`,`notes`," +
            "`options`,`original`,`version`,`time_create`,`time_update`,`time_expire`) " +
            "VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?)",
        contact.id(), *columns(contact))

    /**
     * The id goes last because it fills the WHERE placeholder after the thirteen SET values;
     * returns 0 when no row has that id.
     */
    override fun update(contact: Contact): Int = db.execUpdate(
        "UPDATE `contact` SET `type` = ?, `address` = ?, `chat_id` = ?, `name_first` = ?, `name_last` = ?, `avatar` = ?," +
            " `notes` = ?, `options` = ?, `original` = ?, `version` = ?, `time_create` = ?, `time_update` = ?," +
            " `time_expire` = ? WHERE `id` = ?",
        *columns(contact), contact.id())

    override fun updateOptions(chatId: String, options: String?): Int =
        db.execUpdate("UPDATE `contact` SET `options` = ? WHERE `chat_id` = ?", options, chatId)

    /**
     * This order must match both column lists above.
     */
    private fun columns(c: Contact): Array<Any?> = arrayOf(c.type(), c.address(), c.chatId(), c.firstName(),
        c.lastName(), c.avatar(), c.notes(), c.options(), c.original(), c.profileVersion(), c.createdAt(),
        c.updatedAt(), c.expiresIn())

    private fun Cursor.toContact() = Contact(long("id"), string("type"), stringOrNull("address"), string("chat_id"),
        string("name_first"), stringOrNull("name_last"), stringOrNull("avatar"), stringOrNull("notes"),
        stringOrNull("options"), stringOrNull("original"), string("version"), long("time_create"),
        long("time_update"), long("time_expire"))
}
