/*
 * Hex for public keys. encode writes two lower-case digits per byte, so 32 bytes give 64
 * characters and byte -1 gives "ff". decode reads pairs, so "0aFF" gives 10 and -1, and a non-hex
 * pair throws.
 */
package org.valnerex.mobile.app.util

object PubKeys {
    /** Bytes as lower-case hex; a public key so is the account's chat id and the name of its chat database. */
    fun encode(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }

    /** Whether [s] is a public key in hex: 64 hex digits, either case. */
    fun isKey(s: String): Boolean = s.length == 64 && s.all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' }

    /** Hex (either case) as bytes. */
    fun decode(hex: String): ByteArray = ByteArray(hex.length / 2) { hex.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
}
