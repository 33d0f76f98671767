/*
 * Implements MessageDao with SQL bound through the Sql.kt helpers, mapping rows to Message with
 * toMessage in constructor order. Lists are ordered by timestamp with id breaking ties, except
 * outgoing, which uses id alone. Boolean arguments are bound as 1 and 0, matching how flag reads
 * them back.
 */
package org.valnerex.mobile.app.model.db.dao

import android.database.Cursor
import androidx.room.RoomDatabase
import org.valnerex.mobile.app.model.db.Message

class MessageDao_Impl(private val db: RoomDatabase) : MessageDao {
    /**
     * Sixteen placeholders in column order; nullif turns an id of 0 into NULL, and OR IGNORE makes
     * a duplicate return -1.
     */
    override fun insert(message: Message): Long = db.execInsert(
        "INSERT OR IGNORE INTO `messages` (`id`,`pid`,`msg_id`,`chat_id_me`,`chat_id_other`,`topic`,`type`,`content`," +
            "`timestamp`,`options`,`for_send`,`send_state`,`is_readed`,`is_burned`,`time_readed`,`time_receipt`) " +
            "VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
        message.id(), message.pid(), message.msgId(), message.chatIdMe(), message.destination(), message.topic(),
        message.contentType(), message.content(), message.timestamp(), message.options(), message.forSend(),
        message.sendState(), message.isReaded(), message.isBurned(), message.timeReaded(), message.timeReceipt())

    override fun topicMessages(chatIdMe: String, topic: String): List<Message> = db.queryRows(
        "SELECT * FROM `messages` WHERE `chat_id_me` = ? AND `topic` = ? ORDER BY `timestamp`, `id`",
        chatIdMe, topic) { it.toMessage() }

    /**
     * topic IS NULL keeps topic messages with the same peer out of the private chat.
     */
    override fun chatMessages(chatIdMe: String, chatIdOther: String): List<Message> = db.queryRows(
        "SELECT * FROM `messages` WHERE `chat_id_me` = ? AND `chat_id_other` = ? AND `topic` IS NULL ORDER BY `timestamp`, `id`",
        chatIdMe, chatIdOther) { it.toMessage() }

    /**
     * The is_readed = false condition makes this a one-time change: a message already read returns
     * 0 and keeps its first time_readed.
     */
    override fun updateRead(msgId: String, timeReaded: Long): Int = db.execUpdate(
        "UPDATE `messages` SET `is_readed` = ?, `time_readed` = ? WHERE `msg_id` = ? AND `is_readed` = ?", true, timeReaded, msgId, false)

    override fun updateBurned(msgId: String): Int = db.execUpdate(
        "UPDATE `messages` SET `is_burned` = ? WHERE `msg_id` = ?", true, msgId)

    /**
     * COUNT(*) always returns one row, so first() has a value; for_send = false limits the count
     * to received messages.
     */
    override fun unreadCount(chatIdMe: String): Int = db.queryRows(
        "SELECT COUNT(*) FROM `messages` WHERE `chat_id_me` = ? AND `for_send` = ? AND `is_readed` = ?",
        chatIdMe, false, false) { it.getInt(0) }.first()

    override fun updateReceipt(msgId: String?, sendState: Int, timeReceipt: Long): Int = db.execUpdate(
        "UPDATE `messages` SET `send_state` = ?, `time_receipt` = ? WHERE `msg_id` = ?", sendState, timeReceipt, msgId)

    override fun updateSendState(msgId: String, sendState: Int): Int = db.execUpdate(
        "UPDATE `messages` SET `send_state` = ? WHERE `msg_id` = ?", sendState, msgId)

    /**
     * Example: if the topic holds three messages from this sender, passing one of their msg ids
     * returns 2.
     */
    override fun countFromSender(topic: String, chatIdOther: String, exceptMsgId: String): Int = db.queryRows(
        "SELECT COUNT(*) FROM `messages` WHERE `topic` = ? AND `chat_id_other` = ? AND `msg_id` <> ?",
        topic, chatIdOther, exceptMsgId) { it.getInt(0) }.first()

    override fun delete(msgId: String): Int = db.execUpdate("DELETE FROM `messages` WHERE `msg_id` = ?", msgId)

    /**
     * Ordered by id, which is insertion order, rather than by timestamp.
     */
    override fun outgoing(chatIdMe: String, sendState: Int): List<Message> = db.queryRows(
        "SELECT * FROM `messages` WHERE `chat_id_me` = ? AND `for_send` = ? AND `send_state` = ? ORDER BY `id`",
        chatIdMe, true, sendState) { it.toMessage() }

    /**
     * The nullable columns topic and options use stringOrNull; flags are integers where any
     * non-zero value reads as true.
     */
    private fun Cursor.toMessage() = Message(long("id"), string("pid"), string("msg_id"), string("chat_id_me"),
        string("chat_id_other"), stringOrNull("topic"), string("type"), string("content"), long("timestamp"),
        stringOrNull("options"), flag("for_send"), int("send_state"), flag("is_readed"), flag("is_burned"),
        long("time_readed"), long("time_receipt"))
}
