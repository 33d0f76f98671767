/*
 * Holds one option value, read through its accessor.
 */
package org.valnerex.mobile.app.data

/** A message's options: burn after reading, in seconds (-1: off). */
class MessageOptions(private val deleteAfterSeconds: Long) {
    fun deleteAfterSeconds(): Long = deleteAfterSeconds
}
