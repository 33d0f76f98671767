/*
 * Fixed content types keyed by their wire string, created only in the companion because the
 * constructor is private.
 */
package org.valnerex.mobile.app.data.entity

/** The content type a wire message carries in its "contentType" field, and a stored message in its type. */
class ContentType private constructor(private val value: String) {

    fun value(): String = value

    /**
     * A ContentType placed in a string template writes its wire string.
     */
    override fun toString(): String = value

    /**
     * There is no equals override, so two ContentTypes are equal only when they are the same
     * instance; for these constants that holds, since no other instances can be made.
     */
    companion object {
        val Text = ContentType("text")
        val Media = ContentType("media")
        val Receipt = ContentType("receipt")
        val Contact = ContentType("contact")

        private val TextExtension = ContentType("text.extension")
        private val ContactOptions = ContentType("contact.options")
        private val EventSubscribe = ContentType("event.subscribe")

        /** A text that carries options (burn after reading). */
        fun textExtension(): ContentType = TextExtension

        /** A contact's options (burn after reading) sent to the other side. */
        fun contactOptions(): ContentType = ContactOptions

        /** A member's "subscribed" notice in a channel. */
        fun eventSubscribe(): ContentType = EventSubscribe
    }
}
