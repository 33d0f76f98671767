package org.valnerex.mobile.app.chat

import android.app.Activity
import androidx.fragment.app.FragmentActivity
import nkn.Account

class ChatRoute(private val activity: Activity) : WalletGate, WalletGate.Request {
    override fun host(): FragmentActivity = activity as FragmentActivity
    override fun unlock(request: WalletGate.Request, onUnlocked: (Account) -> Unit) {
        WalletGate.account?.let(onUnlocked)
    }
}
