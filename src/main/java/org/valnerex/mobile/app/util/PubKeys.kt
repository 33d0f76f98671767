package org.valnerex.mobile.app.util

object PubKeys {
    /** A public key as lower-case hex: the account's chat id and the name of its chat database. */
    fun encode(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }
}
