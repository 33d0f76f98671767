/*
 * Holds one `messages` row; MessageDao_Impl fills every field from the cursor and writes them all
 * on insert.
 */
package org.valnerex.mobile.app.model.db

/** A row of `messages`, in column order; the service calls it MessageRecord. */
class Message(
    private val id: Long,
    private val pid: String,
    private val msgId: String,
    private val chatIdMe: String,
    private val chatIdOther: String,
    private val topic: String?,
    private val type: String,
    private val content: String,
    private val timestamp: Long,
    private val options: String?,
    private val forSend: Boolean,
    private val sendState: Int,
    private val isReaded: Boolean,
    private val isBurned: Boolean,
    private val timeReaded: Long,
    private val timeReceipt: Long
) {
    fun id() = id
    fun pid() = pid
    fun msgId() = msgId
    fun chatIdMe() = chatIdMe
    fun destination() = chatIdOther
    fun topic() = topic
    fun contentType() = type
    fun content() = content
    fun timestamp() = timestamp
    fun options() = options
    /**
     * forSend marks a message this account sends: outgoing selects only these, and unreadCount
     * counts only the others.
     */
    fun forSend() = forSend
    fun sendState() = sendState
    /**
     * updateRead sets isReaded and timeReaded together; updateReceipt sets sendState and
     * timeReceipt together.
     */
    fun isReaded() = isReaded
    fun isBurned() = isBurned
    fun timeReaded() = timeReaded
    fun timeReceipt() = timeReceipt
}
