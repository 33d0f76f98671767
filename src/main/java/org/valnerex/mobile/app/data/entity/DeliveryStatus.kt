/*
 * Gives each delivery state the integer code stored for it, read back through code().
 */
package org.valnerex.mobile.app.data.entity

/** A message's delivery state, stored as `messages.send_state`. */
enum class DeliveryStatus(private val code: Int) {
    Pending(0), Sent(1), Failed(2), Received(3);

    fun code(): Int = code
}
