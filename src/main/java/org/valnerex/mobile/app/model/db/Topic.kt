package org.valnerex.mobile.app.model.db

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

    companion object {
        /** The owner's public key (64 hex digits) after the last '.' of a private topic's name, else null. */
        fun ownerPubKey(topic: String): String? {
            val key = topic.substringAfterLast('.', "")
            return if (key.length == 64 && key.all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' }) key else null
        }
    }
}
