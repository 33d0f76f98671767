/*
 * Sends the whole current text of a search box, on every edit, to the filter of the language or
 * currency screen's view-model. Each constructor binds one screen.
 */
package org.valnerex.mobile.app.ui

import android.text.Editable
import android.text.TextWatcher
import org.valnerex.mobile.app.acty.LanguageLocaleActy
import org.valnerex.mobile.app.acty.PreferredCurrencyActy

/** Filters a settings list by the text of its search box. */
class SearchWatcher private constructor(private val onQuery: (String) -> Unit) : TextWatcher {

    constructor(acty: LanguageLocaleActy) : this({ acty.viewModel.filter(it) })

    constructor(acty: PreferredCurrencyActy) : this({ acty.viewModel.filter(it) })

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }

    override fun afterTextChanged(s: Editable?) {
        // A null Editable is passed on as an empty query, the same as a cleared box.
        onQuery(s?.toString() ?: "")
    }
}
