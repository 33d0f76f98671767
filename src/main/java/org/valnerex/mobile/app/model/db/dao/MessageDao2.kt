/*
 * The topic-table interface, implemented by TopicDao_Impl.
 */
package org.valnerex.mobile.app.model.db.dao

import org.valnerex.mobile.app.model.db.Topic

/** The topic DAO (DChatDatabase.topicDao()); TopicDao_Impl implements it. */
interface MessageDao2 {
    /** Returns the new row id, or -1 when the topic is already stored. */
    fun insert(topic: Topic): Long

    /**
     * Every stored topic, in id order.
     */
    fun all(): List<Topic>
}
