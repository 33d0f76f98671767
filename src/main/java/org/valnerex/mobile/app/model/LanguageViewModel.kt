/*
 * Builds the language list for a picker and applies the picked language. show recomputes the whole
 * list from the fixed locales, the search text and the kept or system locale. select stores the
 * tag in the app preferences, where wrap reads it when a screen's context is made. The list is set
 * with setValue, so filter, select and the first items call belong on the main thread.
 */
package org.valnerex.mobile.app.model

import android.content.Context
import android.content.res.Configuration
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import org.valnerex.mobile.app.App
import java.util.Locale

/** The app's languages, each named in its own language, filtered by the search text; the current one is checked. */
class LanguageViewModel : ViewModel() {

    class LocaleItem(val locale: Locale, val selected: Boolean)

    private val list = MutableLiveData<List<LocaleItem>>()
    private var query = ""

    fun items(): LiveData<List<LocaleItem>> {
        if (list.value == null) show()
        return list
    }

    fun filter(text: String) {
        query = text.trim()
        show()
    }

    /** Keeps the locale; every screen created from now on is shown in it (see [wrap]). */
    fun select(locale: Locale) {
        App.prefs().edit().putString(KEY, locale.toLanguageTag()).apply()
        show()
    }

    private fun show() {
        val now = kept() ?: App.instance.resources.configuration.locales[0]
        // An exact match comes first, then the same language: a system locale of de-AT matches no
        // entry exactly, so German is checked.
        val current = LOCALES.firstOrNull { it == now } ?: LOCALES.firstOrNull { it.language == now.language }
        // Names are compared in their own language, so typing "deu" keeps only Deutsch.
        list.value = LOCALES.filter { it.getDisplayName(it).contains(query, ignoreCase = true) }
            .map { LocaleItem(it, it == current) }
    }

    companion object {
        private const val KEY = "key.language"
        /** The languages the app has strings for (res/values, res/values-de). */
        private val LOCALES = listOf("en", "de")
            .map { Locale.forLanguageTag(it) }

        private fun kept(): Locale? = App.pref(KEY).takeIf { it.isNotEmpty() }?.let { Locale.forLanguageTag(it) }

        /** The context a screen is created on, in the kept locale when one is kept. */
        fun wrap(base: Context): Context {
            val locale = kept() ?: return base
            val config = Configuration(base.resources.configuration)
            config.setLocale(locale)
            return base.createConfigurationContext(config)
        }
    }
}
