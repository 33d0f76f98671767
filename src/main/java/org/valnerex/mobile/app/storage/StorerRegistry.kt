package org.valnerex.mobile.app.storage

import android.content.Context
import android.content.SharedPreferences
import java.util.WeakHashMap
import org.valnerex.mobile.app.App

/** Stores kept on the device: one preferences file per user and name, bound to a typed store. */
object StorerRegistry {
    private val stores = WeakHashMap<Context, HashMap<String, Any>>()

    /** With [cached], one store instance per file serves every caller of this application. */
    @Suppress("UNCHECKED_CAST")
    @Synchronized
    fun <T : Any> get(user: String, name: String, cached: Boolean, binder: (SharedPreferences) -> T): T {
        val file = "$user.$name"
        val app = App.instance
        val known = stores.getOrPut(app) { HashMap() }
        if (cached) known[file]?.let { return it as T }
        val store = binder(app.getSharedPreferences(file, Context.MODE_PRIVATE))
        if (cached) known[file] = store
        return store
    }
}
