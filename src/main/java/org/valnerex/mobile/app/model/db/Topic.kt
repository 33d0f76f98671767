/*
 * Holds one `topic` row that TopicDao_Impl reads and writes, plus a helper that takes an owner key
 * out of a topic name.
 */
package org.valnerex.mobile.app.model.db

import org.valnerex.mobile.app.util.PubKeys

/** A row of `topic`, in column order; the service calls it TopicEntity. */
class Topic(
    private val id: Long,
    private val topic: String,
    private val number: Int,
    private val avatar: String?,
    private val themeId: Int,
    private val timeUpdate: Long,
    private val expireAt: Long
) {
    fun id() = id
    fun topic() = topic
    fun number() = number
    fun avatar() = avatar
    fun themeId() = themeId
    fun timeUpdate() = timeUpdate
    fun expireAt() = expireAt

    /**
     * Only the text after the last dot is checked by PubKeys.isKey, so in "a.b.<key>" only "<key>"
     * counts.
     */
    companion object {
        /** The owner's public key (64 hex digits) after the last '.' of a private topic's name, else null. */
        fun ownerPubKey(topic: String): String? = topic.substringAfterLast('.', "").takeIf { PubKeys.isKey(it) }
    }
}
