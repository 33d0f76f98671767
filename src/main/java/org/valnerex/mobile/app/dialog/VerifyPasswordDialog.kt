/*
 * Shows a masked password field in an alert and, on OK, tries to open the address's kept keystore
 * JSON with the typed text. An opened Wallet goes to onVerified, any failure shows an
 * invalid-input toast, and cancel calls onCancel.
 */
package org.valnerex.mobile.app.dialog

import android.app.Activity
import android.app.AlertDialog
import android.text.Html
import android.text.InputType
import android.widget.EditText
import nkn.Nkn
import nkn.Wallet
import org.valnerex.mobile.app.R
import org.valnerex.mobile.app.model.ExportWalletArgs
import org.valnerex.mobile.app.model.ExportWalletArgs.WalletInfo
import org.valnerex.mobile.app.util.ToastHelper

/** Asks for a wallet's password and opens its kept keystore with it; a wrong one is refused. */
object VerifyPasswordDialog {

    fun show(activity: Activity, wallet: WalletInfo, title: String, extra: Any?, onVerified: (Wallet) -> Unit, onCancel: () -> Unit) {
        val edit = EditText(activity).apply {
            id = R.id.edit_wallet_pwd
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        AlertDialog.Builder(activity)
            .setTitle(title)
            .setView(edit)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                val opened = try {
                    // Any exception, including the one from the !! when no keystore is kept for
                    // the address, ends as null and so shows the same toast as a refused password.
                    Nkn.walletFromJSON(ExportWalletArgs.keystoreOf(wallet.address)!!, edit.text.toString())
                } catch (e: Exception) {
                    null
                }
                // The alert closes after OK either way, so a failed attempt needs a new show().
                if (opened != null) {
                    onVerified(opened)
                } else {
                    ToastHelper.show(activity, Html.fromHtml(activity.getString(R.string.input_invalid_html)))
                }
            }
            .setNegativeButton(android.R.string.cancel) { _, _ -> onCancel() }
            .show()
    }
}
