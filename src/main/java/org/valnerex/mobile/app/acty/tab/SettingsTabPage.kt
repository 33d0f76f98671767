package org.valnerex.mobile.app.acty.tab

/** Settings tab: language, currency, push notifications, D-Chat settings, contact book. */
class SettingsTabPage : TabPage() {
    override fun entries(): List<Pair<String, () -> Unit>> = listOf(
    )
}
