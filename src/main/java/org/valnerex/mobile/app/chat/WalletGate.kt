/*
 * An implementation such as ChatRoute asks the Request for its host screen to show the password
 * prompt. It then keeps the result in the shared account.
 */
package org.valnerex.mobile.app.chat

import androidx.fragment.app.FragmentActivity
import nkn.Account

/** Unlocks the chat account: the wallet the chat runs on, opened with its password. */
interface WalletGate {

    /** Hands [onUnlocked] the chat account, unlocking it first when needed. */
    fun unlock(request: Request, onUnlocked: (Account) -> Unit)

    /** The screen that asks, where the password is asked for. */
    interface Request {
        fun host(): FragmentActivity
    }

    /**
     * The account field is volatile, so a value set on one thread is seen on others.
     * ChatBaseActivity reads it as its starting account.
     */
    companion object {
        /** The unlocked chat account, kept while the app runs. */
        @Volatile
        var account: Account? = null
    }
}
