/*
 * Completion callbacks for importing a wallet by keystore or by seed. Both pass the wallet to
 * importDone, which saves it under the chosen name on the calling thread. It then posts the screen
 * update to the main thread, because the callbacks are told off it.
 */
package org.valnerex.mobile.app.ui

import nkn.Wallet
import org.valnerex.mobile.app.App
import org.valnerex.mobile.app.R
import org.valnerex.mobile.app.acty.ImportWalletActy
import org.valnerex.mobile.app.model.ExportWalletArgs

/** Told by ImportKeystoreTask (off the main thread) which wallet the keystore opened, null when none. */
class KeystoreImportCallback(private val acty: ImportWalletActy, private val name: String, val password: String, keystore: String) {
    fun onResult(wallet: Wallet?) = importDone(acty, name, wallet)
}

/** Told by ImportSeedTask (off the main thread) which wallet the seed made, null when none. */
class SeedImportCallback(private val acty: ImportWalletActy, private val name: String, password: String, seed: String) {
    fun onResult(wallet: Wallet?) = importDone(acty, name, wallet)
}

/** Keeps the imported wallet and closes the screen, or refuses the input and gives the button back. */
private fun importDone(acty: ImportWalletActy, name: String, wallet: Wallet?) {
    // A null wallet skips the save, so info stays null and the screen shows the invalid-input
    // message.
    val info = wallet?.let { ExportWalletArgs.save(name, it, false) }
    // Views may only be changed on the main thread, so the update is posted there.
    App.mainHandler().post {
        endWalletScreen(acty, info != null, R.string.import_wallet) { acty.getString(R.string.input_invalid_html) }
    }
}
