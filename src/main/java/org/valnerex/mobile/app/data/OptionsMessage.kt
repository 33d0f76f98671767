/*
 * Packages a contact's burn-after-reading setting for sending. It is built from parsed options or
 * straight from the stored options JSON.
 */
package org.valnerex.mobile.app.data

import org.valnerex.mobile.app.data.entity.ContentType
import org.valnerex.mobile.app.util.JsonCodec

/** A contact's options (burn after reading) sent to the other side. */
class OptionsMessage(
    private val id: String,
    private val options: MessageOptions?,
    private val timestamp: Long
) {
    /**
     * Always the content type from type(), so it cannot differ per message.
     */
    private val contentType: String = type().value()

    /** [options] is the stored options JSON. */
    constructor(id: String, options: String?, timestamp: Long) :
            this(id, JsonCodec.fromJson(options, MessageOptions::class.java), timestamp)

    fun id(): String = id
    fun options(): MessageOptions? = options
    fun timestamp(): Long = timestamp

    companion object {
        /**
         * The one place this message's content type is chosen.
         */
        fun type(): ContentType = ContentType.contactOptions()
    }
}
