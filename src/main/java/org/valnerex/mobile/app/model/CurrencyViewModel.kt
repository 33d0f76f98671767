/*
 * Builds the currency rows on the calling thread. show() filters the fixed code list by the query,
 * looks up each symbol and checks the kept code. It sets the LiveData value directly, so it must
 * run on the main thread.
 */
package org.valnerex.mobile.app.model

import android.app.Activity
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import java.util.Currency

/** The currencies offered as preferred currency, filtered by the search text; the kept one is checked. */
class CurrencyViewModel : ViewModel() {
    /** The screen showing the list; its locale gives the currency symbols. */
    var activity: Activity? = null

    class CurrencyItem(val name: String, val symbol: String, val checked: Boolean)

    private val list = MutableLiveData<List<CurrencyItem>>()
    private var query = ""

    fun currencyList(): LiveData<List<CurrencyItem>> {
        if (list.value == null) show()
        return list
    }

    fun filter(text: String) {
        // The query is trimmed and matched case-insensitively anywhere in the code: "d" keeps USD,
        // HKD, SGD, AUD and CAD, and "" keeps them all.
        query = text.trim()
        show()
    }

    fun select(item: CurrencyItem) {
        // Redrawing after the save moves the check mark to the chosen code.
        CurrencyPrefs.save(item.name)
        show()
    }

    private fun show() {
        val kept = CurrencyPrefs.name()
        val locale = activity?.resources?.configuration?.locales?.get(0)
        list.value = NAMES.filter { it.contains(query, ignoreCase = true) }.map {
            val currency = Currency.getInstance(it)
            // Without an activity, the symbol is the one for the default locale.
            CurrencyItem(it, if (locale != null) currency.getSymbol(locale) else currency.symbol, it == kept)
        }
    }

    override fun onCleared() {
        activity = null
    }

    companion object {
        private val NAMES = listOf("USD", "EUR", "CNY", "JPY", "KRW", "GBP", "RUB", "HKD", "SGD", "AUD", "CAD")
    }
}
