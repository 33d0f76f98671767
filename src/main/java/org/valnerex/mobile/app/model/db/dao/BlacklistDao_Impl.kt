/*
 * Implements BlacklistDao with plain SQL through the Sql.kt helpers, mapping rows to BlackList in
 * id order.
 */
package org.valnerex.mobile.app.model.db.dao

import androidx.room.RoomDatabase
import org.valnerex.mobile.app.model.db.BlackList

class BlacklistDao_Impl(private val db: RoomDatabase) : BlacklistDao {
    override fun byTopic(topic: String): List<BlackList> =
        db.queryRows("SELECT * FROM `blacklist` WHERE `topic` = ? ORDER BY `id`", topic) {
            BlackList(it.long("id"), it.string("topic"), it.string("chat_id"), it.int("prm_p_i"), it.flag("uploaded"))
        }

    /**
     * Returns 0 when no entry has this topic and chat id.
     */
    override fun markUploaded(topic: String, chatId: String, page: Int): Int = db.execUpdate(
        "UPDATE `blacklist` SET `prm_p_i` = ?, `uploaded` = ? WHERE `topic` = ? AND `chat_id` = ?",
        page, true, topic, chatId)

    /**
     * Insert-or-ignore, then update. A refused insert leaves the old row, which the update then
     * gives the new page and flag; a new row is simply written twice with the same values.
     */
    override fun save(topic: String, chatId: String, page: Int, uploaded: Boolean) {
        db.execInsert("INSERT OR IGNORE INTO `blacklist` (`topic`,`chat_id`,`prm_p_i`,`uploaded`) VALUES (?,?,?,?)",
            topic, chatId, page, uploaded)
        db.execUpdate("UPDATE `blacklist` SET `prm_p_i` = ?, `uploaded` = ? WHERE `topic` = ? AND `chat_id` = ?",
            page, uploaded, topic, chatId)
    }
}
