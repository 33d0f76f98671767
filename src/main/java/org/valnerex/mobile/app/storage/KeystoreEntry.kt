package org.valnerex.mobile.app.storage

import android.content.SharedPreferences

/** A wallet's keystore JSON, kept under its address. */
object KeystoreEntry {
    class Store(private val prefs: SharedPreferences) {
        fun read(address: String): String? = prefs.getString(address, null)

        fun write(address: String, keystore: String) {
            prefs.edit().putString(address, keystore).commit()
        }
    }
}
