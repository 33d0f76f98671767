/*
 * Holds a receipt's fields for sending.
 */
package org.valnerex.mobile.app.data

/** Tells the sender that the message [targetId] arrived. */
class ReceiptMessage(
    private val id: String,
    private val contentType: String,
    private val targetId: String?,
    private val timestamp: Long
) {
    fun id(): String = id
    fun contentType(): String = contentType
    /**
     * A missing target id reads as "".
     */
    fun targetId(): String = targetId ?: ""
    fun timestamp(): Long = timestamp
}
