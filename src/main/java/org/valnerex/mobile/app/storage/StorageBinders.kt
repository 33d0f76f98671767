package org.valnerex.mobile.app.storage

/** How each kind of store is bound to its preferences file. */
object StorageBinders {
    val keystore: (android.content.SharedPreferences) -> KeystoreEntry.Store = { KeystoreEntry.Store(it) }
}
