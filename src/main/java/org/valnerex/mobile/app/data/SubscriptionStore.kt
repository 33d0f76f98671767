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
}
