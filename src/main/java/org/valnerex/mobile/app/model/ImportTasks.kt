/*
 * Two Runnables open a wallet, one from keystore JSON and one from a hex seed. Each hands the
 * wallet to its callback on whichever thread runs it, and any exception in the work becomes a null
 * result.
 */
package org.valnerex.mobile.app.model

import nkn.Nkn
import org.valnerex.mobile.app.ui.KeystoreImportCallback
import org.valnerex.mobile.app.ui.SeedImportCallback
import org.valnerex.mobile.app.util.PubKeys

/** Opens keystore text with the password the callback holds. */
class ImportKeystoreTask(private val keystore: String, private val callback: KeystoreImportCallback) : Runnable {
    override fun run() {
        // The password is read from the callback only when the task runs.
        callback.onResult(try {
            Nkn.walletFromJSON(keystore, callback.password)
        } catch (e: Exception) {
            null
        })
    }
}

/** Makes the wallet of a 64-hex seed, its keystore sealed with [password]. */
class ImportSeedTask(private val seed: String, private val password: String, private val callback: SeedImportCallback) : Runnable {
    override fun run() {
        callback.onResult(try {
            Nkn.newWallet(Nkn.newAccount(PubKeys.decode(seed)), password)
        } catch (e: Exception) {
            null
        })
    }
}
