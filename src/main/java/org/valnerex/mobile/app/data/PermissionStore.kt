/*
 * Wraps BlacklistDao for a topic's permission entries, each saved with a page number and flagged
 * once uploaded.
 */
package org.valnerex.mobile.app.data

import org.valnerex.mobile.app.model.db.BlackList
import org.valnerex.mobile.app.model.db.dao.BlacklistDao

/** A topic's permission entries (table `blacklist`). */
class PermissionStore(private val dao: BlacklistDao) {
    fun permissions(topic: String): List<BlackList> = dao.byTopic(topic)

    /** The entry is in the permission page [page], uploaded. */
    fun markUploaded(topic: String, address: String, page: Int) {
        dao.markUploaded(topic, address, page)
    }

    /** Keeps [address] as a permission entry of [topic] in page [page]. */
    fun save(topic: String, address: String, page: Int, uploaded: Boolean) {
        // The uploaded flag is stored as given, and markUploaded can set it later.
        dao.save(topic, address, page, uploaded)
    }
}
