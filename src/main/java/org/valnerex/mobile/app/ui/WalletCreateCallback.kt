package org.valnerex.mobile.app.ui

import android.app.Activity
import android.text.Html
import android.widget.TextView
import org.valnerex.mobile.app.R
import org.valnerex.mobile.app.acty.CreateWalletActy
import org.valnerex.mobile.app.model.ExportWalletArgs.WalletInfo
import org.valnerex.mobile.app.util.ToastHelper

/** Ends the create screen once the wallet is kept, or gives the button back when creating failed. */
class WalletCreateCallback(private val acty: CreateWalletActy, walletName: String) {

    fun onCreated(wallet: WalletInfo?) {
        if (wallet != null) {
            acty.setResult(Activity.RESULT_OK)
            acty.finish()
        } else {
            ToastHelper.show(acty, Html.fromHtml(acty.getString(R.string.something_went_wrong_format_html, acty.getString(R.string.unknown))))
            acty.findViewById<TextView>(R.id.btn_done).apply {
                isEnabled = true
                setText(R.string.create_wallet)
            }
        }
    }
}
