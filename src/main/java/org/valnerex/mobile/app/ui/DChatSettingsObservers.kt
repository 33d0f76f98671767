/*
 * Observers for the chat settings screen. Each stores its own piece of data on the activity and
 * then calls selectWalletForChat, so the wallet is chosen again whichever of the profile and the
 * wallet list arrives last.
 */
package org.valnerex.mobile.app.ui

import androidx.lifecycle.Observer
import org.valnerex.mobile.app.acty.DChatSettingsActy
import org.valnerex.mobile.app.model.ContactViewModel.ContactInfo
import org.valnerex.mobile.app.model.ExportWalletArgs.WalletInfo

/** The own profile arrived: the screen shows it and picks the wallet that goes with its chat id. */
class ChatInfoObserver(private val acty: DChatSettingsActy) : Observer<ContactInfo?> {
    override fun onChanged(value: ContactInfo?) {
        acty.chatInfo = value
        // A null profile is still stored and replaces the old one, but nothing is bound.
        if (value != null) acty.bindChatInfo()
        DChatSettingsActy.selectWalletForChat(acty)
    }
}

/** The wallets arrived: the screen keeps them and picks the one for the chat. */
class WalletListObserver(private val acty: DChatSettingsActy) : Observer<List<WalletInfo>> {
    override fun onChanged(value: List<WalletInfo>) {
        acty.wallets = value
        DChatSettingsActy.selectWalletForChat(acty)
    }
}
