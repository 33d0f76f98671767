/*
 * Parsed first from any incoming message, keeping only its content type.
 */
package org.valnerex.mobile.app.data

/** Any wire message read only for its content type, to choose the class to parse it with. */
class MessageEnvelope(private val contentType: String) {
    fun contentType(): String = contentType
}
