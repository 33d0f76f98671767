/*
 * Shows one wallet's name, address, seed and stored keystore text, and lets the user copy the
 * address and keystore to the clipboard. The companion's start packs the wallet info and the seed
 * into the launching intent, and the lazy properties read them back when onCreate first touches
 * them, so both extras must be present before the screen is built. The keystore text is looked up
 * by wallet address in a registry store. One click listener serves all four tappable views and
 * branches on which view was clicked.
 */
package org.valnerex.mobile.app.acty

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import org.valnerex.mobile.app.R
import org.valnerex.mobile.app.storage.StorageBinders
import org.valnerex.mobile.app.dialog.SeedDialog
import org.valnerex.mobile.app.model.ExportWalletArgs.ArgKeys
import org.valnerex.mobile.app.model.ExportWalletArgs.WalletInfo
import org.valnerex.mobile.app.base.ActivityLauncher
import org.valnerex.mobile.app.base.BaseActy
import org.valnerex.mobile.app.ui.TitleBar
import org.valnerex.mobile.app.storage.StorerRegistry
import org.valnerex.mobile.app.util.ToastHelper

class ExportWalletActy : BaseActy() {

    /**
     * Parsed from the launching intent on first access, which happens while onCreate fills the
     * views.
     */
    val wallet: WalletInfo by lazy { ArgKeys.walletInfoFrom(intent) }

    /**
     * A missing seed extra makes the first read throw, so the screen cannot open without a seed.
     */
    private val seed: Lazy<String> = lazy {
        intent.getStringExtra(ArgKeys.seedKey) ?: throw NullPointerException()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.m_a_export_wallet)

        val layout = findViewById<ConstraintLayout>(R.id.layout)
        applyInsets(layout)

        val titleBar = TitleBar(findViewById<ConstraintLayout>(R.id.l_title_bar), this)
        titleBar.setup()
        titleBar.setupBack()
        titleBar.setTitle(R.string.export_wallet)

        val imgEth = findViewById<ImageView>(R.id.img_eth)
        // The ETH icon is shown only for wallets flagged isEth, and with GONE it takes no space in
        // the layout.
        imgEth.visibility = if (wallet.isEth) {
            View.VISIBLE
        } else {
            View.GONE
        }

        findViewById<TextView>(R.id.text_wallet_name).text = wallet.name

        findViewById<TextView>(R.id.text_addr).text = wallet.address
        findViewById<TextView>(R.id.text_seed).text = seed.value
        // The keystore text comes from a registry store keyed by the same wallet address shown
        // above.
        val storer = StorerRegistry.get("no_user", "wallets_keystore", true, StorageBinders.keystore)
        findViewById<TextView>(R.id.text_keystore).text = storer.read(wallet.address)

        // click listeners
        val listener = object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Each branch compares the clicked view with a fresh lookup by id; the clipboard
                // label joins the app name and the field name with a dot.
                if (v == findViewById<TextView>(R.id.text_copy)) {
                    val label = "${getString(R.string.app_name)}.${getString(R.string.wallet_address)}"
                    val text = findViewById<TextView>(R.id.text_addr).text
                    val clipData = ClipData.newPlainText(label, text)
                    val clipboard = getSystemService(ClipboardManager::class.java)
                    // getSystemService may return null, in which case nothing is copied but the
                    // toast below still appears.
                    clipboard?.setPrimaryClip(clipData)

                    ToastHelper.show(this@ExportWalletActy, getString(R.string.copied_to_clipboard))
                } else if (v == findViewById<TextView>(R.id.text_copy_1)) {
                    // The seed's copy control writes nothing to the clipboard; it shows an
                    // HTML-formatted message in a toast instead.
                    val html = getString(R.string.seed_copy_prohibited_html)
                    ToastHelper.show(this@ExportWalletActy, Html.fromHtml(html), true)
                } else if (v == findViewById<TextView>(R.id.text_copy_2)) {
                    val label = "${getString(R.string.app_name)}.${getString(R.string.keystore)}"
                    val text = findViewById<TextView>(R.id.text_keystore).text
                    val clipData = ClipData.newPlainText(label, text)
                    val clipboard = getSystemService(ClipboardManager::class.java)
                    clipboard?.setPrimaryClip(clipData)

                    ToastHelper.show(this@ExportWalletActy, getString(R.string.copied_to_clipboard))
                } else if (v == findViewById<TextView>(R.id.btn_done)) {
                    // Done hands the seed to SeedDialog through its arguments bundle instead of
                    // finishing this screen.
                    val dialog = SeedDialog()
                    val bundle = Bundle()
                    bundle.putString(SeedDialog.seedKey, seed.value)
                    dialog.arguments = bundle
                    ActivityLauncher.showDialog(this@ExportWalletActy, dialog)
                }
            }
        }
        findViewById<TextView>(R.id.text_copy).setOnClickListener(listener)
        findViewById<TextView>(R.id.text_copy_1).setOnClickListener(listener)
        findViewById<TextView>(R.id.text_copy_2).setOnClickListener(listener)
        findViewById<TextView>(R.id.btn_done).setOnClickListener(listener)
    }

    companion object : ActivityLauncher {

        /**
         * Callers must pass both the wallet and the seed; launch comes from the ActivityLauncher
         * companion.
         */
        fun start(context: Context, wallet: WalletInfo, seed: String) {
            val intent = Intent(context, ExportWalletActy::class.java)
            ArgKeys.putWalletInfo(intent, wallet)
            intent.putExtra(ArgKeys.seedKey, seed)
            launch(context, intent)
        }
    }
}
