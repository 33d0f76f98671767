/*
 * Screen for sending an asset from one wallet: the wallet data comes from the launching intent,
 * and the user enters an amount, a fee and a recipient address, typed or scanned from a QR code.
 * The fee can be typed or set with a seek bar, and both routes recompute balance minus fee through
 * showAvailable. While maxSelected is set, showAvailable also copies that figure into the amount
 * field. On confirm the inputs are validated, the values are forwarded to SendAssetConfirmActy
 * under request code 3, and a RESULT_OK from that screen finishes this one too.
 */
package org.valnerex.mobile.app.acty

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.SeekBar
import org.valnerex.mobile.app.base.ActivityLauncher
import org.valnerex.mobile.app.base.BaseActy
import org.valnerex.mobile.app.format.AmountFormatter
import org.valnerex.mobile.app.ui.AmountTextWatcher
import org.valnerex.mobile.app.ui.ScanHelper
import org.valnerex.mobile.app.ui.TitleBar
import org.valnerex.mobile.app.model.ContactViewModel.ContactDataHelper
import org.valnerex.mobile.app.model.ExportWalletArgs
import org.valnerex.mobile.app.model.ExportWalletArgs.Validator
import org.valnerex.mobile.app.ui.WalletInfoBinder
import java.math.BigDecimal
import kotlinx.android.synthetic.main.m_a_send_asset.*
import org.valnerex.mobile.app.App
import org.valnerex.mobile.app.R
import org.valnerex.mobile.app.ui.InputErrorCallback
import org.valnerex.mobile.app.util.ToastHelper

class SendAssetActy : BaseActy() {

    /**
     * Read from the intent on first use. The balance is parsed with BigDecimal in several places,
     * so it must be a plain decimal string.
     */
    private val walletData by lazy {
        ExportWalletArgs.ArgKeys.walletInfoFrom(intent)
    }

    private val scanHelper by lazy { ScanHelper(this) }

    /**
     * Last figure passed to showAvailable. onCreate replaces the initial "0" with the balance and
     * then with balance minus the default fee.
     */
    private var availableAmount: String = "0"

    private val tokenName by lazy { getString(R.string.nkn) }

    /**
     * The icons are kept as fields because the miner-fee toggle compares the current end drawable
     * against triangleDownIcon, so the same instances must be reused for that check to match.
     */
    private val triangleUpIcon by lazy { getDrawable(R.drawable.icon_triangle_up_ll) }

    private val triangleDownIcon by lazy { getDrawable(R.drawable.icon_triangle_down_ll) }

    private val textWatcher by lazy { AmountTextWatcher(this) }

    /**
     * Set by tapping the max label and cleared by tapping the amount field; while true, every
     * showAvailable call overwrites the amount field.
     */
    private var maxSelected = false

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only a valid address is accepted from a scan. Other text is HTML-escaped before it goes
        // into the HTML toast, so it shows as literal characters.
        val scanResponse = fun(s: String) {
            if (Validator.isAddress(s)) {
                edit_send_to.setText(s)
            } else {
                ToastHelper.show(
                    this,
                    Html.fromHtml(getString(R.string.qrcode_invalid_format_html, TextUtils.htmlEncode(s))),
                    true
                )
            }
        }

        // scanHelper gets the result first; the request codes below are handled only when it does
        // not consume it.
        if (!scanHelper.handleActivityResult(requestCode, resultCode, data, scanResponse)) {
            when (requestCode) {
                2 -> if (resultCode == Activity.RESULT_OK) {
                    val contactData = ContactDataHelper.fromIntent(data!!)
                    val address = contactData.address

                    // A null or blank address leaves the recipient field as it was.
                    if (!address.isNullOrBlank()) {
                        edit_send_to.setText(address)
                    }
                }
                // Code 3 is the code btn_done uses to launch the confirmation screen, so a
                // successful send closes this screen as well.
                3 -> if (resultCode == Activity.RESULT_OK) {
                    finish()
                }
                else -> {
                    super.onActivityResult(requestCode, resultCode, data)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.m_a_send_asset)

        applyInsets(layout)

        TitleBar(l_title_bar, this).apply {
            setup()
            setupBack()
            hideMenuButton()

            setTitle(if (!walletData.isEth) R.string.send_nkn else R.string.send_ethereum)

            qrCode.apply {
                visibility = View.VISIBLE
                setOnClickListener {
                    // The scan starts only when ensureGranted returns true; permission results
                    // reach scanHelper through onRequestPermissionsResult.
                    if (scanHelper.permission.ensureGranted()) {
                        scanHelper.startScan()
                    }
                }
            }
        }

        WalletInfoBinder(this, layout).bind(walletData)

        edit_amount.addTextChangedListener(textWatcher)
        edit_send_to.addTextChangedListener(textWatcher)
        // Leaving the fee field or pressing Done refreshes only the available label, not the
        // amount, unless max is active.
        edit_amount_fee.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) {
                refreshAmount(false)
            }
        }
        edit_amount_fee.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                refreshAmount(false)
                true
            } else {
                false
            }
        }

        text_miner_fee.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, triangleDownIcon, null)

        // Progress maps to fee as progress / 100; with max 1000 the fee ranges from 0.0 to 10.0.
        // For example, a balance of "10" at progress 150 gives fee "1.5" and available 8.5.
        seek_bar.setOnSeekBarChangeListener(ProgressListener { progress: Int ->
            val feeStr = "" + progress.toFloat() / 100

            edit_amount_fee.setText(feeStr)
            edit_amount_fee.setSelection(edit_amount_fee.text.length)

            val balance = BigDecimal(walletData.balance)
            val fee = BigDecimal(feeStr)
            val balanceAfterFee = balance.subtract(fee)

            showAvailable(balanceAfterFee.toString())
        })

        icon_contact_book.visibility = View.GONE

        listOf(
            edit_amount,
            text_max,
            text_miner_fee,
            icon_contact_book,
            btn_done
        ).forEach { view ->
            view.setOnClickListener { view ->
                when (view) {
                    edit_amount -> {
                        maxSelected = false
                    }

                    text_max -> {
                        refreshAmount(true)
                        maxSelected =true
                    }

                    text_miner_fee -> {
                        // Index 2 of the relative drawables is the end icon. The arrow and the
                        // seek bar's visibility flip together.
                        if (text_miner_fee.getCompoundDrawablesRelative()[2] == triangleDownIcon) {
                            text_miner_fee.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, triangleUpIcon, null)
                            l_seek_bar.visibility = View.VISIBLE
                        } else {
                            text_miner_fee.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, triangleDownIcon, null)
                            l_seek_bar.visibility = View.GONE
                        }
                    }

                    icon_contact_book -> {
                        // The contact book icon is hidden and has no action.
                    }

                    // Checks run in a fixed order (amount, fee, address, then amount plus fee
                    // against balance), and only the first failure is reported, with index 0 to 3
                    // and focus on the relevant field.
                    btn_done -> {
                        val amountStr = edit_amount.text.toString()
                        val feeStr = edit_amount_fee.text.toString()
                        val sendTo = edit_send_to.text.toString()

                        if (!Validator.isAmount(amountStr)) {
                            ToastHelper.show(this, Html.fromHtml(getString(R.string.input_invalid_html)))

                            focusEditText(edit_amount)
                            App.onInputError(errorHost(), callback = InputErrorCallback(0, this))
                        } else if (!Validator.isAmount(feeStr)) {
                            Log.e(tag, feeStr)

                            ToastHelper.show(this, Html.fromHtml(getString(R.string.input_invalid_html)))

                            focusEditText(edit_amount_fee)
                            App.onInputError(errorHost(), callback = InputErrorCallback(1, this))
                        } else if (!Validator.isAddress(sendTo)) {
                            ToastHelper.show(this, Html.fromHtml(getString(R.string.input_invalid_html)))

                            focusEditText(edit_send_to)
                            App.onInputError(errorHost(), callback = InputErrorCallback(2, this))
                        } else {
                            val amount = BigDecimal(amountStr)
                            val fee = BigDecimal(feeStr)

                            // Equal to the balance is allowed. For example, a balance of 10 with
                            // amount 9 and fee 1.5 gives 10.5 and fails with code 3.
                            if (amount.add(fee) > BigDecimal(walletData.balance)) {
                                ToastHelper.show(this, Html.fromHtml(getString(R.string.input_invalid_html)))

                                focusEditText(edit_amount)

                                App.onInputError(errorHost(), callback = InputErrorCallback(3, this))
                            } else {
                                // Amount and fee are forwarded as the strings the user typed, not
                                // as the parsed BigDecimals.
                                val intent = Intent(this, SendAssetConfirmActy::class.java)
                                ExportWalletArgs.ArgKeys.putWalletInfo(intent, walletData)
                                intent.putExtra(ExportWalletArgs.ArgKeys.KEY_SEND_TO, sendTo)
                                intent.putExtra(ExportWalletArgs.ArgKeys.KEY_AMOUNT, amountStr)
                                intent.putExtra(ExportWalletArgs.ArgKeys.KEY_FEE, feeStr)
                                SendAssetConfirmActy.launch(this, intent, true, 3)
                            }
                        }
                    }
                }
            }
        }

        // The full balance is shown first. setMax must come before setProgress, because under the
        // default maximum of 100 the value 150 would be clamped. The progress change fires
        // ProgressListener, which sets fee 1.5 and available balance minus 1.5.
        focusEditText(edit_amount)

        showAvailable(walletData.balance)

        seek_bar.setMax(1000)
        seek_bar.setProgress(150)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Forwarded so scanHelper's permission object sees the outcome of its request.
        scanHelper.permission.onResult(requestCode, permissions, grantResults)
    }

    /**
     * With force, the amount field is overwritten with balance minus fee, or with the full balance
     * when the fee is empty or not a number. Without force, only the available label changes, and
     * only for a valid fee.
     */
    fun refreshAmount(force: Boolean) {
        val feeStr = edit_amount_fee.text.toString()

        if (Validator.isAmount(feeStr)) {
            val balance = BigDecimal(walletData.balance)
            val fee = BigDecimal(feeStr)

            // No lower bound is applied, so a fee above the balance gives a negative figure;
            // btn_done's balance check rejects such a send.
            val balanceAfterFee = balance.subtract(fee)

            if (force) {
                edit_amount.setText(balanceAfterFee.toString())
                edit_amount.setSelection(edit_amount.text.length)
            } else {
                showAvailable(balanceAfterFee.toString())
            }
        } else if (force) {
            // An invalid fee falls back to the whole balance, so max still fills the amount field.
            edit_amount.setText(walletData.balance)
            edit_amount.setSelection(edit_amount.text.length)
        }
    }

    /**
     * Called from the seek bar, from refreshAmount without force and from onCreate. The label uses
     * the formatted value, but the amount field receives the raw string.
     */
    fun showAvailable(amount: String) {
        availableAmount = amount

        text_available_value.text =
                getString(R.string.available_value_format, AmountFormatter.format(availableAmount), tokenName)

        if (maxSelected) {
            edit_amount.setText(availableAmount)
            edit_amount.setSelection(edit_amount.text.length)
        }
    }

    companion object : ActivityLauncher {
        /**
         * Packs the wallet info into the intent in the same form that walletData reads back.
         */
        fun launch(context: Context, walletData: ExportWalletArgs.WalletInfo) {
            val intent = Intent(context, SendAssetActy::class.java).apply {
                ExportWalletArgs.ArgKeys.putWalletInfo(this, walletData)
            }

            launch(context, intent)
        }

        /**
         * Forwards every progress change, whether from the user or from setProgress, because
         * fromUser is ignored; the touch-tracking callbacks do nothing.
         */
        class ProgressListener(val callback: (Int) -> Unit) : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                callback(progress)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}

            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        }
    }
}
