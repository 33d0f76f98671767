/*
 * Wraps one shared Gson instance; a null input string gives null without any parsing.
 */
package org.valnerex.mobile.app.util

import com.google.gson.Gson

/** JSON for the wire messages and stored models (Gson, field names as declared). */
object JsonCodec {
    private val gson = Gson()

    fun toJson(obj: Any): String = gson.toJson(obj)

    /** Parses [json]; a malformed text throws com.google.gson.JsonSyntaxException. */
    fun <T> fromJson(json: String?, cls: Class<T>): T? = json?.let { gson.fromJson(it, cls) }
}
