/*
 * Gives a screen a WalletGate whose unlock picks the chat wallet and reuses WalletGate.account
 * when it already belongs to that wallet. Otherwise it asks for the password in a dialog on the
 * request's host, then stores the new account for the whole app.
 */
package org.valnerex.mobile.app.chat

import android.app.Activity
import androidx.fragment.app.FragmentActivity
import nkn.Account
import nkn.Nkn
import org.valnerex.mobile.app.App
import org.valnerex.mobile.app.R
import org.valnerex.mobile.app.dialog.VerifyPasswordDialog
import org.valnerex.mobile.app.model.ExportWalletArgs
import org.valnerex.mobile.app.util.PubKeys

/**
 * The way into a chat from a screen: the chat wallet (the one the chat settings chose, kept under
 * [CHAT_ID_KEY], else the first) is opened with its password once; then its account is kept for the chat.
 */
class ChatRoute(private val activity: Activity) : WalletGate, WalletGate.Request {

    /**
     * The activity must be a FragmentActivity, or this cast throws.
     */
    override fun host(): FragmentActivity = activity as FragmentActivity

    override fun unlock(request: WalletGate.Request, onUnlocked: (Account) -> Unit) {
        val wallets = ExportWalletArgs.all()
        // The wallet is the cached one, else the one whose pubkey matches the saved chat id, else
        // the first. With no wallets, onUnlocked is never called.
        val wallet = App.cachedWallet ?: wallets.firstOrNull { it.pubkey == App.pref(CHAT_ID_KEY) } ?: wallets.firstOrNull() ?: return
        val account = WalletGate.account
        // An account already unlocked for this wallet is reused without a password prompt.
        if (account != null && PubKeys.encode(account.pubKey()) == wallet.pubkey) {
            onUnlocked(account)
            return
        }
        val host = request.host()
        VerifyPasswordDialog.show(host, wallet, host.getString(R.string.verify_password), null, { opened ->
            val unlocked = Nkn.newAccount(opened.seed())
            WalletGate.account = unlocked
            App.cachedWallet = wallet
            onUnlocked(unlocked)
        }, {})
    }

    companion object {
        /** The chat id (the chat wallet's public key) of the profile last saved in the chat settings. */
        const val CHAT_ID_KEY = "key.chat_wallet"
    }
}
