package org.valnerex.mobile.app.data.entity

/** A stored message's send_state. */
enum class DeliveryStatus(private val code: Int) {
    Pending(0),
    Sent(1),
    Received(2),
    Failed(3);

    fun code(): Int = code
}
