package org.valnerex.mobile.app.acty.tab

/** Chat tab: the contact book, popular channels. */
class ChatTabPage : TabPage() {
    override fun entries(): List<Pair<String, () -> Unit>> = listOf(
    )
}
