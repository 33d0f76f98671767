/*
 * Implements SubscriberDao with SQL through the Sql.kt helpers; lists come back ordered by
 * time_create, with id breaking ties.
 */
package org.valnerex.mobile.app.model.db.dao

import androidx.room.RoomDatabase
import org.valnerex.mobile.app.model.db.Subscriber

class SubscriberDao_Impl(private val db: RoomDatabase) : SubscriberDao {
    override fun byTopic(topic: String): List<Subscriber> =
        db.queryRows("SELECT * FROM `subscriber` WHERE `topic` = ? ORDER BY `time_create`, `id`", topic) {
            Subscriber(it.long("id"), it.string("topic"), it.string("chat_id"), it.int("prm_p_i"),
                it.long("time_create"), it.long("expire_at"), it.flag("uploaded"), it.flag("subscribed"))
        }

    /**
     * Returns 0 when the topic has no row for this chat id.
     */
    override fun markUploaded(topic: String, chatId: String, page: Int): Int = db.execUpdate(
        "UPDATE `subscriber` SET `prm_p_i` = ?, `uploaded` = ? WHERE `topic` = ? AND `chat_id` = ?",
        page, true, topic, chatId)

    /**
     * COUNT(*) always yields one row, so first() has a value.
     */
    override fun subscribedCount(topic: String): Int = db.queryRows(
        "SELECT COUNT(*) FROM `subscriber` WHERE `topic` = ? AND `subscribed` = ?", topic, true) { it.getInt(0) }.first()

    override fun subscribedChatIds(topic: String): List<String> = db.queryRows(
        "SELECT `chat_id` FROM `subscriber` WHERE `topic` = ? AND `subscribed` = ? ORDER BY `time_create`, `id`",
        topic, true) { it.getString(0) }

    /**
     * A new row gets timeCreate, expire_at -1 and subscribed true. For an existing row the update
     * changes only page, uploaded and subscribed, so its time_create and expire_at stay as they
     * were.
     */
    override fun save(topic: String, chatId: String, page: Int, uploaded: Boolean, timeCreate: Long) {
        db.execInsert("INSERT OR IGNORE INTO `subscriber` (`topic`,`chat_id`,`prm_p_i`,`time_create`,`expire_at`," +
            "`uploaded`,`subscribed`) VALUES (?,?,?,?,?,?,?)", topic, chatId, page, timeCreate, -1L, uploaded, true)
        db.execUpdate("UPDATE `subscriber` SET `prm_p_i` = ?, `uploaded` = ?, `subscribed` = ? WHERE `topic` = ? AND `chat_id` = ?",
            page, uploaded, true, topic, chatId)
    }
}
