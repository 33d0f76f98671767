/*
 * Lists each wallet as its name over its address in an alert and passes the tapped one back.
 */
package org.valnerex.mobile.app.dialog

import android.app.Activity
import android.app.AlertDialog
import androidx.annotation.StringRes
import org.valnerex.mobile.app.model.ExportWalletArgs.WalletInfo

/** A dialog listing the wallets (name and address); the one tapped is handed to the callback. */
object WalletSelector {

    fun select(activity: Activity, @StringRes title: Int, wallets: List<WalletInfo>, onSelected: (WalletInfo) -> Unit) {
        // The rows keep the wallets' order, so the tapped index which picks the matching
        // WalletInfo.
        val rows = wallets.map { "${it.name}\n${it.address}" }.toTypedArray()
        AlertDialog.Builder(activity)
            .setTitle(title)
            .setItems(rows) { _, which -> onSelected(wallets[which]) }
            .show()
    }
}
