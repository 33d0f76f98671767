/*
 * A thin layer over SubscriberDao for a topic's subscribers: each call is one DAO read or write,
 * and the class keeps no state of its own.
 */
package org.valnerex.mobile.app.data

import org.valnerex.mobile.app.model.db.Subscriber
import org.valnerex.mobile.app.model.db.dao.SubscriberDao

class SubscriptionStore(private val dao: SubscriberDao) {
    fun subscribers(topic: String): List<Subscriber> = dao.byTopic(topic)

    /** The subscriber is in the permission page [page], uploaded. */
    fun markUploaded(topic: String, address: String, page: Int) {
        dao.markUploaded(topic, address, page)
    }

    fun subscriberCount(topic: String): Int = dao.subscribedCount(topic)

    fun subscriberAddresses(topic: String): List<String> = dao.subscribedChatIds(topic)

    /** Keeps [address] as a subscriber of [topic] in permission page [page] (-1: none yet). */
    fun save(topic: String, address: String, page: Int, uploaded: Boolean) {
        // The row is stamped with the wall-clock time of the call.
        dao.save(topic, address, page, uploaded, System.currentTimeMillis())
    }
}
