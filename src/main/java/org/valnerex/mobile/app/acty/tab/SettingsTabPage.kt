/*
 * Gives the settings tab five buttons, in this order; TabPage turns each pair into a button whose
 * tap runs the lambda. Language, currency and the chat settings open through openScreen from this
 * fragment and never for a result, so request code 0 is not used. Push notifications and the
 * contact book start from the context through launch.
 */
package org.valnerex.mobile.app.acty.tab

import android.content.Intent
import org.valnerex.mobile.app.R
import org.valnerex.mobile.app.acty.ContactBookActy
import org.valnerex.mobile.app.acty.DChatSettingsActy
import org.valnerex.mobile.app.acty.LanguageLocaleActy
import org.valnerex.mobile.app.acty.PreferredCurrencyActy
import org.valnerex.mobile.app.acty.PushNotificationSettingsActy

/** Settings tab: language, currency, push notifications, D-Chat settings, contact book. */
class SettingsTabPage : TabPage() {
    override fun entries(): List<Pair<String, () -> Unit>> = listOf(
        getString(R.string.change_language) to {
            LanguageLocaleActy.openScreen(this, Intent(requireContext(), LanguageLocaleActy::class.java), false, 0)
        },
        getString(R.string.preferred_currency) to {
            PreferredCurrencyActy.openScreen(this, Intent(requireContext(), PreferredCurrencyActy::class.java), false, 0)
        },
        getString(R.string.push_notifications) to {
            // Starting through launch from a context adds FLAG_ACTIVITY_NEW_TASK only when that
            // context is not an activity.
            PushNotificationSettingsActy.launch(requireContext(), Intent(requireContext(), PushNotificationSettingsActy::class.java))
        },
        getString(R.string.d_chat_settings) to {
            DChatSettingsActy.openScreen(this, Intent(requireContext(), DChatSettingsActy::class.java), false, 0)
        },
        getString(R.string.contact_book) to {
            ContactBookActy.launch(requireContext(), Intent(requireContext(), ContactBookActy::class.java))
        },
    )
}
