package org.valnerex.mobile.app.ui

import android.app.Activity
import android.text.Html
import android.widget.TextView
import nkn.Wallet
import org.valnerex.mobile.app.App
import org.valnerex.mobile.app.R
import org.valnerex.mobile.app.acty.ImportWalletActy
import org.valnerex.mobile.app.model.ExportWalletArgs
import org.valnerex.mobile.app.util.ToastHelper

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
    val info = wallet?.let { ExportWalletArgs.save(name, it, false) }
    App.mainHandler().post {
        if (info != null) {
            acty.setResult(Activity.RESULT_OK)
            acty.finish()
        } else {
            ToastHelper.show(acty, Html.fromHtml(acty.getString(R.string.input_invalid_html)))
            acty.findViewById<TextView>(R.id.btn_done).apply {
                isEnabled = true
                setText(R.string.import_wallet)
            }
        }
    }
}
