/*
 * Walks the send flow: a wallet credited on the ledger, the form's checks, the fee slider and max
 * button, the confirm screen's totals, and the transfer behind a password. refused fills the three
 * fields, presses Done, and asserts that the named field is flagged and nothing was started.
 * confirmWith presses Done on the confirm screen and answers the verify-password dialog. The send
 * screen starts the confirm screen for a result and finishes only when that result comes back, so
 * the test hands the result over by hand at the end.
 */
package org.valnerex.mobile.app.acty

import android.app.Activity
import android.app.AlertDialog
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import java.math.BigDecimal
import nkn.Ledger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.valnerex.mobile.app.App
import org.valnerex.mobile.app.R
import org.valnerex.mobile.app.TestKit
import org.valnerex.mobile.app.TestKit.app
import org.valnerex.mobile.app.TestKit.assertRefused
import org.valnerex.mobile.app.TestKit.html
import org.valnerex.mobile.app.TestKit.toast
import org.valnerex.mobile.app.model.ExportWalletArgs

@RunWith(RobolectricTestRunner::class)
class SendAssetTest {

    private fun Activity.edit(id: Int) = findViewById<EditText>(id)
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun available(amount: String) = app.getString(R.string.available_value_format, amount, app.getString(R.string.nkn))

    private fun SendAssetActy.refused(amount: String, fee: String, to: String, field: Int) {
        edit(R.id.edit_amount).setText(amount)
        edit(R.id.edit_amount_fee).setText(fee)
        edit(R.id.edit_send_to).setText(to)
        findViewById<View>(R.id.btn_done).performClick()
        assertRefused(this, field)
        // Only valid if earlier started activities were cleared, which the test does right after
        // the send screen opens.
        assertEquals(null, shadowOf(this).nextStartedActivityForResult)
    }

    private fun confirmWith(confirm: SendAssetConfirmActy, password: String) {
        confirm.findViewById<View>(R.id.btn_done).performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals(app.getString(R.string.verify_password), shadowOf(dialog).title.toString())
        TestKit.enterPassword(password)
    }

    @Test
    fun sendChecksTheFormConfirmsTheTotalsAndTransfersWithTheRightPasswordOnly() {
        // created with nothing; the chain credits it from elsewhere; the wallets tab reads the balance when shown
        val (info, _) = TestKit.keptWallet("Main", "pw")
        Ledger.credit(info.address, BigDecimal("10"))
        val to = TestKit.newAddress()
        val home = Robolectric.buildActivity(HomeTabActy::class.java).setup().get()
        home.findViewById<View>(R.id.tab_wallets).performClick()
        // The wallets tab refreshes the stored balance off the main path, so the test polls until
        // the credit of 10 appears.
        TestKit.waitFor { ExportWalletArgs.all().single().balance == "10" }
        // Clears what was started so far, so the send screen is the next one taken.
        shadowOf(app).clearNextStartedActivities()
        home.supportFragmentManager.findFragmentByTag("f1")!!.requireView().touchables.filterIsInstance<Button>()
            .single { it.text == "Main: " + app.getString(R.string.send_nkn) }.performClick()
        val send = TestKit.started(SendAssetActy::class.java, TestKit.nextStarted())
        shadowOf(send).clearNextStartedActivities()
        // The form starts with a fee of 1.5, so the available value is 10 minus 1.5, that is 8.5.
        assertEquals("1.5", send.text(R.id.edit_amount_fee))
        assertEquals(available("8.5"), send.text(R.id.text_available_value))

        // amount, fee, address, then the total against the balance
        send.refused("abc", "1.5", to, R.id.edit_amount)
        send.refused("1", "x", to, R.id.edit_amount_fee)
        // Done on a fee that is no number leaves the available value as it was
        send.edit(R.id.edit_amount_fee).onEditorAction(EditorInfo.IME_ACTION_DONE)
        assertEquals(available("8.5"), send.text(R.id.text_available_value))
        send.refused("1", "1.5", "NKNnot-an-address", R.id.edit_send_to)
        send.refused("9", "1.5", to, R.id.edit_amount)

        // the slider sets the fee and the available value; max fills balance minus fee and follows the fee
        val seek = send.findViewById<SeekBar>(R.id.seek_bar)
        // Progress is the fee in hundredths: 200 gives 2.0 and available 8; max fills 10 minus 2,
        // that is 8.0, and progress 100 makes the fee 1.0 and the amount 9.0.
        seek.progress = 200
        assertEquals("2.0" to available("8"), send.text(R.id.edit_amount_fee) to send.text(R.id.text_available_value))
        send.findViewById<View>(R.id.text_max).performClick()
        assertEquals("8.0", send.text(R.id.edit_amount))
        seek.progress = 100
        assertEquals("1.0" to "9.0", send.text(R.id.edit_amount_fee) to send.text(R.id.edit_amount))

        // The currency stored before Done is shown beside the total on the confirm screen.
        App.prefs().edit().putString("key.currency_name", "EUR").commit()
        send.findViewById<View>(R.id.btn_done).performClick()
        val started = shadowOf(send).nextStartedActivityForResult
        assertEquals(3, started.requestCode)
        val confirm = TestKit.started(SendAssetConfirmActy::class.java, started.intent)
        fun unit(v: String) = app.getString(R.string.value_space_unit_format, v, app.getString(R.string.nkn))
        // Amount 9 and fee 1 carry the unit, while the total of 10 does not.
        assertEquals(listOf("Main", info.address, to, unit("9"), unit("1"), app.getString(R.string.value_format, "10"), "EUR"),
            listOf(R.id.text_wallet_name, R.id.text_addr_from, R.id.text_addr_to, R.id.text_amount_value, R.id.text_fee_value,
                R.id.text_total_value, R.id.text_total_value_equal_unit).map { confirm.text(it) })

        // A wrong password only toasts and leaves both balances as they were.
        confirmWith(confirm, "wrong")
        assertEquals(html(R.string.input_invalid_html), toast())
        assertEquals(BigDecimal("10") to BigDecimal.ZERO, Ledger.balanceOf(info.address) to Ledger.balanceOf(to))

        confirmWith(confirm, "pw")
        assertEquals(html(R.string.transfer_success_html), toast())
        TestKit.waitFor { confirm.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(confirm).resultCode)
        // compareTo ignores scale, so "9" equals "9.00"; all zeros means the sender has 0, the
        // receiver 9 and the stored balance 0, after the fee of 1.
        assertEquals(listOf(0, 0, 0), listOf(Ledger.balanceOf(info.address) to "0", Ledger.balanceOf(to) to "9",
            BigDecimal(ExportWalletArgs.all().single().balance) to "0").map { (v, want) -> v.compareTo(BigDecimal(want)) })
        // The send screen finishes only once the confirm screen's OK result arrives.
        shadowOf(send).receiveResult(started.intent, Activity.RESULT_OK, null)
        assertTrue(send.isFinishing)
    }
}
