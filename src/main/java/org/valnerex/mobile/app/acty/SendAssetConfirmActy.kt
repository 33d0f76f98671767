/*
 * Shows a read-only summary of an outgoing transfer (recipient, amount, fee and their sum) taken
 * from the launching intent, and sends it only after the user confirms through a password dialog.
 * Two lazy properties read the recipient/amount/fee triple and the wallet info from the intent on
 * first use, which happens in onCreate. The done button opens VerifyPasswordDialog, whose success
 * callback gets an object whose transfer is called with the recipient, the amount and a
 * TransactionConfig carrying the fee. On success the activity sets RESULT_OK and finishes once
 * app().refresh calls back; on an exception it only shows a failure toast and stays open.
 */
package org.valnerex.mobile.app.acty

import android.os.Bundle
import android.text.Html
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import org.valnerex.mobile.app.base.ActivityLauncher
import org.valnerex.mobile.app.base.BaseActy
import org.valnerex.mobile.app.model.CurrencyPrefs
import org.valnerex.mobile.app.model.ExportWalletArgs
import org.valnerex.mobile.app.dialog.VerifyPasswordDialog
import org.valnerex.mobile.app.format.AmountFormatter
import org.valnerex.mobile.app.ui.TitleBar

import nkn.TransactionConfig

import org.valnerex.mobile.app.R

import org.valnerex.mobile.app.util.ToastHelper

class SendAssetConfirmActy : BaseActy() {
    companion object : ActivityLauncher

    /**
     * <TransferToAddr, Amount, NetworkFee>
     */
    private val sendToArgs: Triple<String, String, String> by lazy {
        with(ExportWalletArgs.ArgKeys) {
            with(intent) {
                // Each !! throws a NullPointerException in onCreate if the launcher left that
                // extra out, so all three must be supplied as strings.
                val to = getStringExtra(KEY_SEND_TO)!!
                val amount = getStringExtra(KEY_AMOUNT)!!
                val fee = getStringExtra(KEY_FEE)!!
                Triple(to, amount, fee)
            }
        }
    }

    private val walletData: ExportWalletArgs.WalletInfo by lazy {
        with(ExportWalletArgs.ArgKeys) { walletInfoFrom(intent) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.m_a_send_asset_confirm)
        with(findViewById<ConstraintLayout>(R.id.layout)) {
            applyInsets(this)
        }
        val titleBar = TitleBar(findViewById(R.id.l_title_bar), this).apply {
            setupBack()
            hideMenuButton()
            // The title depends only on isEth, while the amount and fee lines below always use the
            // nkn unit string.
            setTitle(if (!walletData.isEth) R.string.send_nkn else R.string.send_ethereum)
        }
        val textViewWalletName = findViewById<TextView>(R.id.text_wallet_name).apply {
            text = walletData.name
        }
        val textViewAddrFrom = findViewById<TextView>(R.id.text_addr_from).apply {
            text = walletData.address
        }
        val textViewAddrTo = findViewById<TextView>(R.id.text_addr_to).apply {
            text = sendToArgs.first
        }
        val textViewAmount = findViewById<TextView>(R.id.text_amount_value).apply {
            text = getString(R.string.value_space_unit_format, AmountFormatter.format(sendToArgs.second), getString(R.string.nkn))
        }
        val textViewNetworkFee = findViewById<TextView>(R.id.text_fee_value).apply {
            text = getString(R.string.value_space_unit_format, AmountFormatter.format(sendToArgs.third), getString(R.string.nkn))
        }
        val textViewTotal = findViewById<TextView>(R.id.text_total_value).apply {
            text = getString(
                R.string.value_format,
                AmountFormatter.format(sendToArgs.second.toBigDecimal() + sendToArgs.third.toBigDecimal())
            )
        }
        val textViewTotalEquivalent = findViewById<TextView>(R.id.text_total_value_equal).apply {
            // The equivalent value stays a dash; only the currency unit next to it is filled in,
            // from CurrencyPrefs.
            text = "--"
        }
        val textViewEquivalentUnit = findViewById<TextView>(R.id.text_total_value_equal_unit).apply {
            text = CurrencyPrefs.unit(this@SendAssetConfirmActy)
        }

        findViewById<FrameLayout>(R.id.btn_done).apply {
            setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    VerifyPasswordDialog.show(this@SendAssetConfirmActy, walletData, getString(R.string.verify_password), null, {
                        try {
                            val transactionConfig = TransactionConfig().apply {
                                // The fee goes into the config as the same string shown on screen,
                                // unparsed.
                                fee = sendToArgs.third
                            }
                            // If transfer throws, the catch below runs instead, so the success
                            // toast, RESULT_OK and finish are reached only after it returns
                            // normally.
                            it.transfer(sendToArgs.first, sendToArgs.second, transactionConfig)
                            ToastHelper.show(this@SendAssetConfirmActy, Html.fromHtml(getString(R.string.transfer_success_html)), true)
                            setResult(RESULT_OK)
                            // finish runs inside the refresh callback, so the screen closes only
                            // when that callback fires, not at once.
                            app().refresh { finish() }
                        } catch (fail: Exception) {
                            ToastHelper.show(this@SendAssetConfirmActy, Html.fromHtml(getString(R.string.transfer_failed_html)), true)
                        }
                    }) {}
                }
            })
        }
    }
}
