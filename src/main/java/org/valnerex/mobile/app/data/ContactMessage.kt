/*
 * Holds one profile exchange message as read-only fields with accessors. The content type is fixed
 * to Contact.
 */
package org.valnerex.mobile.app.data

import org.valnerex.mobile.app.data.entity.ContentType

/**
 * A contact's profile on the wire: a request (requestType Full or Header), a reply with the
 * profile in [content], or only the profile [version] so the other side can ask when it changed.
 */
class ContactMessage(
    private val id: String,
    private val requestType: String,
    private val content: ProfileContent?,
    private val version: String,
    private val expiresIn: Long
) {
    /**
     * The same for every instance; the constructor cannot set it.
     */
    private val contentType: String = ContentType.Contact.value()

    fun id(): String = id
    fun requestType(): String? = requestType
    fun content(): ProfileContent? = content
    fun version(): String = version
    fun expiresIn(): Long = expiresIn

    /**
     * The lowercase strings "full" and "header" are the forms kept in requestType.
     */
    enum class RequestType(private val value: String) {
        Full("full"),
        Header("header");

        fun value(): String = value
    }
}
