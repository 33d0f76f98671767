/*
 * Callbacks for the language, currency and push-notification settings screens. The observers hand
 * each new list to the screen's list holder, and the select handlers pass a tapped item to the
 * view-model. The runnable saves the push settings whenever it runs.
 */
package org.valnerex.mobile.app.ui

import androidx.lifecycle.Observer
import org.valnerex.mobile.app.acty.LanguageLocaleActy
import org.valnerex.mobile.app.acty.PreferredCurrencyActy
import org.valnerex.mobile.app.acty.PushNotificationSettingsActy
import org.valnerex.mobile.app.model.CurrencyViewModel.CurrencyItem
import org.valnerex.mobile.app.model.LanguageViewModel.LocaleItem

/** Shows the language list. */
class LanguageListObserver(private val acty: LanguageLocaleActy) : Observer<List<LocaleItem>> {
    override fun onChanged(value: List<LocaleItem>) {
        acty.listSection.setItems(value)
    }
}

/** Applies the chosen language and shows the screen again in it. */
class LanguageSelectHandler(private val acty: LanguageLocaleActy) : (LocaleItem) -> Unit {
    override fun invoke(item: LocaleItem) {
        acty.viewModel.select(item.locale)
        // Recreating the activity inflates its views again, so they pick up the newly selected
        // locale.
        acty.recreate()
    }
}

/** Shows the currency list. */
class CurrencySelectObserver(private val acty: PreferredCurrencyActy) : Observer<List<CurrencyItem>> {
    override fun onChanged(value: List<CurrencyItem>) {
        acty.adapterHolder.setItems(value)
    }
}

/** Keeps the chosen currency. */
class CurrencyItemClickListener(private val acty: PreferredCurrencyActy) : (CurrencyItem) -> Unit {
    override fun invoke(item: CurrencyItem) {
        // Only the view-model is told, and the screen stays open.
        acty.viewModel.select(item)
    }
}

/** Saves the notification mode once the switches have rested. */
class HideRunnable(private val acty: PushNotificationSettingsActy) : Runnable {
    override fun run() {
        PushNotificationSettingsActy.saveSettings(acty)
    }
}
