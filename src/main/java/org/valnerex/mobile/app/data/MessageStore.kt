/*
 * Wraps MessageDao for the message table. It lists a chat or a channel, counts unread messages,
 * and moves messages through the send, delivery, read and burn states. Receipts and a topic's copy
 * of an own message both end in the Received status.
 */
package org.valnerex.mobile.app.data

import org.valnerex.mobile.app.data.entity.DeliveryStatus
import org.valnerex.mobile.app.model.db.Message
import org.valnerex.mobile.app.model.db.dao.MessageDao

class MessageStore(private val dao: MessageDao) {
    /** Received messages of this account not read yet. */
    fun unreadCount(accountHash: String): Int = dao.unreadCount(accountHash)

    /** A receipt came back for message [targetId]: it is delivered at [timestamp]. */
    fun markDelivered(targetId: String?, timestamp: Long) {
        // Stores the Received code and the receipt time on the row whose msgId is targetId.
        dao.updateReceipt(targetId, DeliveryStatus.Received.code(), timestamp)
    }

    /** The private chat of [accountHash] with [chatId], oldest first. */
    fun chatMessages(accountHash: String, chatId: String): List<Message> = dao.chatMessages(accountHash, chatId)

    /** The messages of [accountHash] on channel [topic], oldest first. */
    fun topicMessages(accountHash: String, topic: String): List<Message> = dao.topicMessages(accountHash, topic)

    /** The message was first shown at [time]: a burn countdown runs from then. */
    fun markRead(msgId: String, time: Long) {
        dao.updateRead(msgId, time)
    }

    fun markBurned(msgId: String) {
        dao.updateBurned(msgId)
    }

    /** A row whose pid or msg_id is already stored is refused. */
    fun insert(record: Message) {
        dao.insert(record)
    }

    /**
     * Saves a message received on a topic. One already stored is this account's own message coming
     * back from the topic: it is marked delivered instead, and true is returned.
     */
    fun saveTopicMessage(record: Message): Boolean {
        // updateReceipt returns the number of rows changed. A result above 0 means the msgId was
        // already stored, so nothing is inserted; 0 means a new message is inserted.
        if (dao.updateReceipt(record.msgId(), DeliveryStatus.Received.code(), record.timeReceipt()) > 0) {
            return true
        }
        dao.insert(record)
        return false
    }

    /** Whether [src] has sent a message on [topic] other than [msgId]. */
    fun isTopicSender(topic: String, src: String, msgId: String?): Boolean =
        dao.countFromSender(topic, src, msgId ?: "") > 0

    fun delete(msgId: String) {
        dao.delete(msgId)
    }

    /** Drops a receipt once it is sent. */
    fun removeReceipt(msgId: String) {
        // Deletes by msgId, exactly as delete does.
        dao.delete(msgId)
    }

    fun updateStatus(msgId: String, status: DeliveryStatus) {
        // Stores the status's code, not its name.
        dao.updateSendState(msgId, status.code())
    }

    /** This account's messages to send that are in [status]. */
    fun outgoing(accountHash: String, status: DeliveryStatus): List<Message> = dao.outgoing(accountHash, status.code())
}
