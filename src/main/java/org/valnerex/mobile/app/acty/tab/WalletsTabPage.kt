package org.valnerex.mobile.app.acty.tab

/** Wallets tab: the wallets, create, import; each wallet's send, receive, export. */
class WalletsTabPage : TabPage() {
    override fun entries(): List<Pair<String, () -> Unit>> = listOf(
    )
}
