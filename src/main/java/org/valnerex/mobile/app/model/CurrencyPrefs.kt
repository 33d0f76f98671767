/*
 * Keeps the preferred currency code in the app preferences; an empty or missing value reads as
 * USD, and unit() returns that same code.
 */
package org.valnerex.mobile.app.model

import android.content.Context
import org.valnerex.mobile.app.App

/** The kept preferred currency, shown as the unit of fiat values. */
object CurrencyPrefs {
    const val KEY = "key.currency_name"
    const val DEFAULT = "USD"

    fun name(): String = App.pref(KEY).ifEmpty { DEFAULT }

    fun save(name: String) {
        App.prefs().edit().putString(KEY, name).apply()
    }

    fun unit(context: Context): String = name()
}
