/*
 * Gives the chat tab two buttons, in this order: the contact book, started from the context, and
 * popular channels, started from this fragment; neither is started for a result.
 */
package org.valnerex.mobile.app.acty.tab

import android.content.Intent
import org.valnerex.mobile.app.R
import org.valnerex.mobile.app.acty.ContactBookActy
import org.valnerex.mobile.app.acty.PopularChannelsActy

/** Chat tab: the contact book, popular channels. */
class ChatTabPage : TabPage() {
    override fun entries(): List<Pair<String, () -> Unit>> = listOf(
        getString(R.string.contact_book) to {
            ContactBookActy.launch(requireContext(), Intent(requireContext(), ContactBookActy::class.java))
        },
        getString(R.string.popular_channels) to {
            PopularChannelsActy.openScreen(this, Intent(requireContext(), PopularChannelsActy::class.java), false, 0)
        },
    )
}
