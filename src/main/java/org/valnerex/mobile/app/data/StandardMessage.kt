/*
 * Holds one chat message, with its options kept as a JSON tree. The second constructor turns
 * stored options text into that tree, and Gson's JsonParser.parseString throws on text that is not
 * valid JSON.
 */
package org.valnerex.mobile.app.data

import com.google.gson.JsonElement
import com.google.gson.JsonParser

/** A chat message on the wire (text, media, channel event); JSON by JsonCodec, parsed by the receiving service. */
class StandardMessage(
    private val id: String,
    private val contentType: String,
    private val content: String,
    private val topic: String?,
    private val timestamp: Long,
    private val options: JsonElement? = null
) {
    /** [options] is the stored options JSON; it travels as JSON, not as a string. */
    constructor(id: String, contentType: String, content: String, topic: String?, timestamp: Long, options: String) :
            this(id, contentType, content, topic, timestamp, JsonParser.parseString(options))

    fun id(): String? = id
    fun contentType(): String = contentType
    fun content(): String = content
    fun topic(): String? = topic
    fun timestamp(): Long = timestamp
    /**
     * Null when the message was built without options.
     */
    fun options(): JsonElement? = options
}
