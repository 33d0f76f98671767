/*
 * Gives the single joined state the integer code the topic table stores.
 */
package org.valnerex.mobile.app.data.entity

/** A channel's state as the topic table keeps it. */
enum class TopicState(private val code: Int) {
    JOINED(1);

    fun code(): Int = code
}
