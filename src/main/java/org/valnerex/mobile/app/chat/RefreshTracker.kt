/*
 * Keeps one shared timestamp, visible to all threads.
 */
package org.valnerex.mobile.app.chat

/** When a channel was last active: its members updated or a message of it came in. */
object RefreshTracker {
    @Volatile
    var lastUpdate: Long = 0L
}
