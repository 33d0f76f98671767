/*
 * Keeps the device's wallet list as JSON in the app preferences, and each wallet's keystore text
 * in a separate store keyed by address. The list is published through one LiveData held in the
 * companion, so every instance shares it. createWallet runs on the background executor and calls
 * save, which writes the keystore, rewrites the whole list through update, and hands the new
 * WalletInfo back on the main thread. walletsLiveData reloads the list with setValue, so it must
 * be called on the main thread.
 */
package org.valnerex.mobile.app.model

import android.content.Intent
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import java.io.Serializable
import nkn.Nkn
import nkn.Wallet
import org.valnerex.mobile.app.App
import org.valnerex.mobile.app.storage.StorageBinders
import org.valnerex.mobile.app.storage.StorerRegistry
import org.valnerex.mobile.app.ui.WalletCreateCallback
import org.valnerex.mobile.app.util.ExecutorHolder
import org.valnerex.mobile.app.util.JsonCodec
import org.valnerex.mobile.app.util.PubKeys

/**
 * The wallets kept on the device (a list of [WalletInfo] plus each one's keystore), and the intent
 * arguments the wallet screens pass each other.
 */
class ExportWalletArgs : ViewModel() {

    /** The kept wallets, read afresh; kept up to date as wallets are added and balances refreshed. */
    fun walletsLiveData(): LiveData<List<WalletInfo>> = wallets.also { it.value = all() }

    /**
     * Serializable so it can go in an intent extra; these fields are also what the JSON list
     * stores, with balance kept as the text read at save time.
     */
    data class WalletInfo(
        val name: String,
        val address: String,
        val pubkey: String,
        val balance: String,
        val isEth: Boolean
    ) : Serializable

    /** The one set of intent keys of the wallet screens. */
    object ArgKeys {
        val seedKey = App.scopedName("key.wallet_seed")
        val KEY_SEND_TO = App.scopedName("key.send_to")
        val KEY_AMOUNT = App.scopedName("key.amount")
        val KEY_FEE = App.scopedName("key.fee")
        private val WALLET_KEY = App.scopedName("key.wallet_info")

        fun putWalletInfo(intent: Intent, wallet: WalletInfo) {
            intent.putExtra(WALLET_KEY, wallet)
        }

        /**
         * The intent must carry a WalletInfo; when the extra is missing, casting null to the
         * non-null type throws.
         */
        fun walletInfoFrom(intent: Intent): WalletInfo {
            @Suppress("DEPRECATION")
            return intent.getSerializableExtra(WALLET_KEY) as WalletInfo
        }
    }

    /**
     * isAmount examples: "12", "12.5" and ".5" pass, while "12.", "-1" and "1e3" fail.
     */
    object Validator {
        fun isAddress(s: String): Boolean = Nkn.verifyAddress(s)

        /** A non-negative decimal number. */
        fun isAmount(s: String): Boolean = s.matches(Regex("\\d+(\\.\\d+)?|\\.\\d+"))
    }

    companion object {
        private const val LIST_KEY = "key.wallets"
        private val wallets = MutableLiveData<List<WalletInfo>>()

        private fun load(): List<WalletInfo> =
            JsonCodec.fromJson(App.prefs().getString(LIST_KEY, null), Array<WalletInfo>::class.java)?.toList() ?: emptyList()

        private fun keystores() = StorerRegistry.get("no_user", "wallets_keystore", true, StorageBinders.keystore)

        /** Creates a new wallet off the main thread, keeps it, and reports back on the main thread. */
        fun createWallet(name: String, password: String, isEth: Boolean, extra: Any?, callback: WalletCreateCallback) {
            ExecutorHolder.background.post {
                val info = try {
                    // Any exception from making or saving the wallet becomes a null info, so the
                    // callback must accept null.
                    save(name, Nkn.newWallet(Nkn.newAccount(Nkn.randomBytes(32)), password), isEth)
                } catch (e: Exception) {
                    null
                }
                App.mainHandler().post { callback.onCreated(info) }
            }
        }

        /** The kept wallet that [wallet] opens, if it is kept here. */
        fun from(wallet: Wallet?): WalletInfo? = wallet?.let { w -> all().firstOrNull { it.address == w.address() } }

        fun all(): List<WalletInfo> = synchronized(this) { load() }

        /** Keeps the wallet's keystore and lists it (replacing one with the same address). */
        fun save(name: String, wallet: Wallet, isEth: Boolean): WalletInfo {
            val info = WalletInfo(name, wallet.address(), PubKeys.encode(wallet.pubKey()),
                nkn.Ledger.balanceOf(wallet.address()).toPlainString(), isEth)
            keystores().write(info.address, wallet.toJSON())
            // Example: with [A, B] kept, saving A again gives [B, A], so a re-saved wallet moves
            // to the end of the list.
            update(all().filter { it.address != info.address } + info)
            return info
        }

        fun update(list: List<WalletInfo>) {
            // commit writes synchronously under the same companion lock that all() reads under;
            // postValue lets background callers such as createWallet reach observers.
            synchronized(this) { App.prefs().edit().putString(LIST_KEY, JsonCodec.toJson(list.toTypedArray())).commit() }
            wallets.postValue(list)
        }

        /** The kept keystore of [address], null when none. */
        fun keystoreOf(address: String): String? = keystores().read(address)
    }
}
