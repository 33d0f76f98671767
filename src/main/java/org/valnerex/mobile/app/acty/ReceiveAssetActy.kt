/*
 * Shows the receive screen for one wallet: its address as text and as a QR image, with a title
 * chosen by wallet type. The wallet data is read lazily from the launch intent, whose extras
 * startWithWallet writes through the same ExportWalletArgs keys. The copy and done views share one
 * click handler that dispatches by view identity. Copy puts the address on the clipboard, shows a
 * toast and then opens a share chooser; done closes the screen.
 */
package org.valnerex.mobile.app.acty

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.TextView
import android.widget.Toast
import org.valnerex.mobile.app.base.ActivityLauncher
import org.valnerex.mobile.app.base.BaseActy
import org.valnerex.mobile.app.model.ExportWalletArgs
import org.valnerex.mobile.app.util.DimensionUtils
import org.valnerex.mobile.app.ui.WalletInfoBinder
import org.valnerex.mobile.app.ui.TitleBar
import kotlinx.android.synthetic.main.m_a_receive_asset.*
import org.valnerex.mobile.app.R
import org.valnerex.mobile.app.qrcode.EncodeUtils

class ReceiveAssetActy : BaseActy() {

    /**
     * Lazy, so the intent is read on first use in onCreate.
     */
    val walletData by lazy { ExportWalletArgs.ArgKeys.walletInfoFrom(intent) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The layout must be set before any synthetic view reference such as layout or text_addr
        // is touched.
        setContentView(R.layout.m_a_receive_asset)
        applyInsets(layout)
        layout.requestApplyInsets()

        // Description of the launch data; built but not emitted anywhere.
        val launchDescription = "walletData: $walletData, intent.extras: ${intent.extras}."
        TitleBar(l_title_bar, this@ReceiveAssetActy).apply {
            setup()
            setupBack()
            // The Ethereum title is used when isEth is true; every other wallet gets the NKN
            // title.
            setTitle(if (walletData.isEth) {
                R.string.receive_ethereum
            } else {
                R.string.receive_nkn
            })
        }
        WalletInfoBinder(this, layout).bind(walletData)
        text_addr.text = walletData.address

        // The QR side is 259dp converted to pixels for this screen's density.
        img_qrcode.setImageBitmap(EncodeUtils.createQRImage(walletData.address,
                DimensionUtils.dp2px(this@ReceiveAssetActy, 259f),
                getColor(R.color.light_fb)))
        // Both views get the same listener, and handleClick tells them apart.
        for (clickableView in arrayOf<TextView>(text_copy, btn_done)) {
            clickableView.setOnClickListener { view ->
                handleClick(view)
            }
        }
    }

    private fun handleClick(view: View) {
        when (view) {
            text_copy -> {
                // The clip label joins the app name and the wallet address string with a dot.
                val label = getString(R.string.app_name) + "." + getString(R.string.wallet_address)
                val data = ClipData.newPlainText(label, text_addr.text)
                getSystemService(ClipboardManager::class.java)?.setPrimaryClip(data)
                Toast.makeText(
                        this@ReceiveAssetActy,
                        R.string.copied_to_clipboard,
                        Toast.LENGTH_LONG).apply {
                    setGravity(Gravity.CENTER, 0, 0)
                }.show()

                // Sharing follows the copy in the same tap, so the toast and the chooser appear
                // together.
                val share = Intent(Intent.ACTION_SEND)
                share.type = "text/plain"
                share.putExtra(Intent.EXTRA_TEXT, text_addr.text)
                startActivity(Intent.createChooser(share, getString(R.string.share_with)))

            }
            btn_done -> {
                finish()
            }
        }
    }

    companion object : ActivityLauncher {
        /**
         * Writes the extras that walletData later reads back.
         */
        fun startWithWallet(context: Context, walletInfo: ExportWalletArgs.WalletInfo) {
            launch(context, Intent(context, ReceiveAssetActy::class.java).apply {
                ExportWalletArgs.ArgKeys.putWalletInfo(this, walletInfo)
            })
        }
    }
}
