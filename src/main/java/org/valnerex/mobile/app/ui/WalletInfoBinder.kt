/*
 * Writes a wallet's name and balance into a header view. The balance string joins the formatted
 * amount and the nkn unit string through value_space_unit_format.
 */
package org.valnerex.mobile.app.ui

import android.app.Activity
import android.view.View
import android.widget.TextView
import org.valnerex.mobile.app.R
import org.valnerex.mobile.app.format.AmountFormatter
import org.valnerex.mobile.app.model.ExportWalletArgs.WalletInfo

/** Shows a wallet's name and balance in the wallet header of [root]. */
class WalletInfoBinder(private val activity: Activity, private val root: View) {

    fun bind(wallet: WalletInfo) {
        root.findViewById<TextView>(R.id.text_wallet_name).text = wallet.name
        root.findViewById<TextView>(R.id.text_balance).text = activity.getString(R.string.value_space_unit_format,
            AmountFormatter.format(wallet.balance), activity.getString(R.string.nkn))
    }
}
