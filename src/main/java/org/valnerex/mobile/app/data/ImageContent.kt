/*
 * Carries one image's encoded data as a single string.
 */
package org.valnerex.mobile.app.data

/** An image on the wire, base64 (no line breaks). */
class ImageContent(private val data: String) {
    fun data(): String = data
}
