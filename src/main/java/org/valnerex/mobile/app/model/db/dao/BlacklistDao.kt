/*
 * Reads a topic's permission entries and records their page and uploaded state; BlacklistDao_Impl
 * implements it over SQL.
 */
package org.valnerex.mobile.app.model.db.dao

import org.valnerex.mobile.app.model.db.BlackList

/** The permission entries of a topic (table `blacklist`). */
interface BlacklistDao {
    fun byTopic(topic: String): List<BlackList>

    /**
     * Sets the page and marks the entry uploaded; returns the number of rows changed.
     */
    fun markUploaded(topic: String, chatId: String, page: Int): Int

    /** Adds the entry, or updates its page and uploaded flag. */
    fun save(topic: String, chatId: String, page: Int, uploaded: Boolean)
}
