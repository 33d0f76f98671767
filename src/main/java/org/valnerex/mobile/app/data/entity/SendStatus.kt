/*
 * The delivery states the chat screens draw, with no stored codes.
 */
package org.valnerex.mobile.app.data.entity

/** A chat message's delivery state as the chat screens show it. */
enum class SendStatus {
    Pending, Sent, Failed, Received
}
