/*
 * Wraps MessageDao2 for the joined channel rows: insert stores a topic and all() reads every
 * stored one back.
 */
package org.valnerex.mobile.app.data

import org.valnerex.mobile.app.model.db.Topic
import org.valnerex.mobile.app.model.db.dao.MessageDao2

class TopicStore(private val dao: MessageDao2) {
    /** A topic already stored keeps its row. */
    fun insert(topic: Topic) {
        dao.insert(topic)
    }

    /** The topics the account has joined. */
    fun all(): List<Topic> = dao.all()
}
