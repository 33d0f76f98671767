/*
 * Ends the create-wallet screen. onCreated and the import callbacks both go through
 * endWalletScreen. It closes the activity with RESULT_OK when a wallet was kept; otherwise it
 * toasts an HTML error and makes Done usable again under the given label.
 */
package org.valnerex.mobile.app.ui

import android.app.Activity
import android.text.Html
import android.widget.TextView
import androidx.annotation.StringRes
import org.valnerex.mobile.app.R
import org.valnerex.mobile.app.acty.CreateWalletActy
import org.valnerex.mobile.app.model.ExportWalletArgs.WalletInfo
import org.valnerex.mobile.app.util.ToastHelper

/** Ends the create screen once the wallet is kept, or gives the button back when creating failed. */
class WalletCreateCallback(private val acty: CreateWalletActy, walletName: String) {

    fun onCreated(wallet: WalletInfo?) {
        // A null wallet counts as a failure, and the message is the generic something-went-wrong
        // text with unknown as its detail.
        endWalletScreen(acty, wallet != null, R.string.create_wallet) {
            acty.getString(R.string.something_went_wrong_format_html, acty.getString(R.string.unknown))
        }
    }
}

/** A wallet was kept: the screen ends with OK. Else the [error] (HTML) is shown and Done is given back as [doneText]. */
internal fun endWalletScreen(acty: Activity, kept: Boolean, @StringRes doneText: Int, error: () -> String) {
    if (kept) {
        acty.setResult(Activity.RESULT_OK)
        acty.finish()
    } else {
        // The error lambda is evaluated only on this failure path.
        ToastHelper.show(acty, Html.fromHtml(error()))
        acty.findViewById<TextView>(R.id.btn_done).apply {
            // Done comes back enabled with doneText, whatever state it was left in.
            isEnabled = true
            setText(doneText)
        }
    }
}
