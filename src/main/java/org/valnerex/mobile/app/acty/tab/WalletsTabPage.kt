/*
 * Lists the wallet actions: three fixed buttons, then send, receive and export for each kept
 * wallet, labelled with the wallet's name. On each resume the list is shown at once from the kept
 * wallets, then shown again after App.refresh has read fresh balances.
 */
package org.valnerex.mobile.app.acty.tab

import org.valnerex.mobile.app.App
import org.valnerex.mobile.app.R
import org.valnerex.mobile.app.acty.CreateWalletActy
import org.valnerex.mobile.app.acty.ExportWalletActy
import org.valnerex.mobile.app.acty.ImportWalletActy
import org.valnerex.mobile.app.acty.ReceiveAssetActy
import org.valnerex.mobile.app.acty.SendAssetActy
import org.valnerex.mobile.app.dialog.VerifyPasswordDialog
import org.valnerex.mobile.app.model.ExportWalletArgs
import org.valnerex.mobile.app.util.PubKeys

/** Wallets tab: the wallets, create, import; each wallet's send, receive, export. */
class WalletsTabPage : TabPage() {

    /** Shown: the balances are read from the chain, then the entries listed again. */
    override fun onResume() {
        super.onResume()
        // The refreshed list is shown only if the page is still resumed when the main-thread
        // callback runs, so a page the user has left in the meantime is not touched.
        App.instance.refresh { if (isResumed) showEntries() }
    }

    /**
     * Example: with two kept wallets the page shows 3 + 2 × 3 = 9 buttons.
     */
    override fun entries(): List<Pair<String, () -> Unit>> = listOf(
        getString(R.string.create_mainnet_wallet) to { CreateWalletActy.launch(this, true) },
        getString(R.string.create_ethereum_wallet) to { CreateWalletActy.launch(this, false) },
        getString(R.string.import_mainnet_wallet) to { ImportWalletActy.start(this) },
    ) + ExportWalletArgs.all().flatMap { wallet ->
        listOf(
            "${wallet.name}: ${getString(R.string.send_nkn)}" to { SendAssetActy.launch(requireContext(), wallet) },
            "${wallet.name}: ${getString(R.string.receive_nkn)}" to { ReceiveAssetActy.startWithWallet(requireContext(), wallet) },
            "${wallet.name}: ${getString(R.string.export_wallet)}" to {
                // Export starts only from the dialog's callback, with the wallet and
                // PubKeys.encode of it.seed(); the last block given to show is empty.
                VerifyPasswordDialog.show(requireActivity(), wallet, getString(R.string.verify_password), null, {
                    ExportWalletActy.start(requireContext(), wallet, PubKeys.encode(it.seed()))
                }) {}
            },
        )
    }
}
