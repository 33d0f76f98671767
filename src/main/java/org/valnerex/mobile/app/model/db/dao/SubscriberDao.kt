/*
 * The subscriber-table operations that SubscriberDao_Impl runs for a topic.
 */
package org.valnerex.mobile.app.model.db.dao

import org.valnerex.mobile.app.model.db.Subscriber

interface SubscriberDao {
    fun byTopic(topic: String): List<Subscriber>

    fun markUploaded(topic: String, chatId: String, page: Int): Int

    /**
     * Counts only rows flagged subscribed.
     */
    fun subscribedCount(topic: String): Int

    /**
     * Chat ids of subscribed rows, oldest first.
     */
    fun subscribedChatIds(topic: String): List<String>

    /** Adds the subscriber, or updates its page and uploaded flag; either way it is subscribed. */
    fun save(topic: String, chatId: String, page: Int, uploaded: Boolean, timeCreate: Long)
}
