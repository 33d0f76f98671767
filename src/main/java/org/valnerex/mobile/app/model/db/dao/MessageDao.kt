/*
 * The message-table operations that MessageDao_Impl runs; update and delete return the number of
 * rows changed.
 */
package org.valnerex.mobile.app.model.db.dao

import org.valnerex.mobile.app.model.db.Message

interface MessageDao {
    /** Returns the new row id, or -1 when a unique index already holds the pid or msg_id. */
    fun insert(message: Message): Long

    /**
     * Counts unread messages this account received, across all chats and topics.
     */
    fun unreadCount(chatIdMe: String): Int

    /** The private chat of [chatIdMe] with [chatIdOther], oldest first. */
    fun chatMessages(chatIdMe: String, chatIdOther: String): List<Message>

    /** The messages of [chatIdMe] on [topic], oldest first. */
    fun topicMessages(chatIdMe: String, topic: String): List<Message>

    /**
     * Changes only a message not yet read, so a second call returns 0 and keeps the first read
     * time.
     */
    fun updateRead(msgId: String, timeReaded: Long): Int

    fun updateBurned(msgId: String): Int

    fun updateReceipt(msgId: String?, sendState: Int, timeReceipt: Long): Int

    fun updateSendState(msgId: String, sendState: Int): Int

    /**
     * Counts the sender's messages in the topic other than exceptMsgId.
     */
    fun countFromSender(topic: String, chatIdOther: String, exceptMsgId: String): Int

    fun delete(msgId: String): Int

    /** This account's messages to send in [sendState], oldest first. */
    fun outgoing(chatIdMe: String, sendState: Int): List<Message>
}
