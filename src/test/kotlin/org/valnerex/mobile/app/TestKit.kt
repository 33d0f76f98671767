/*
 * Holds helpers for the Robolectric screen tests. Work posted to the background executor and to
 * the main thread runs only when a test idles their loopers, so waitFor and flush drive both by
 * hand and in a fixed order. Screens are started as the app starts them: a hosted fragment or
 * activity records the intent, and started() builds the named activity from it. Wallets are made
 * with random seeds, credited on the Ledger and saved through ExportWalletArgs, so each test gets
 * fresh addresses.
 */
package org.valnerex.mobile.app

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.text.Html
import android.widget.EditText
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import java.math.BigDecimal
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import nkn.Ledger
import nkn.Nkn
import nkn.Wallet
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import org.valnerex.mobile.app.model.ExportWalletArgs
import org.valnerex.mobile.app.util.ExecutorHolder

/** What the screen tests share: the app, loopers, a kept wallet, launches as the app makes them. */
object TestKit {
    val app get() = RuntimeEnvironment.getApplication()

    /**
     * Fills the string's format args and then strips the HTML markup, so the result compares equal
     * to the plain text a toast shows.
     */
    fun html(id: Int, vararg args: Any): String = Html.fromHtml(app.getString(id, *args)).toString()

    /**
     * Null when no toast has been shown yet.
     */
    fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    /** Runs the background worker and the main thread until [done] (or about 5 s). */
    fun waitFor(done: () -> Boolean) {
        // 500 rounds with a 10 ms sleep give the roughly 5 s bound. Each round idles the worker
        // before the main thread, so results the worker posts run in the same round.
        repeat(500) {
            shadowOf(ExecutorHolder.background.looper).idle()
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(10)
        }
        throw AssertionError("timed out")
    }

    /** Runs the main thread until [probe] gives a value (or [millis] have passed). */
    fun <T> waitFor(what: String, millis: Long = 10000, probe: () -> T?): T {
        // Unlike the other waitFor, this one never idles the background looper, so [probe] must
        // depend only on main-thread work or on threads that run by themselves.
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            // The first non-null value ends the wait and becomes the result.
            probe()?.let { return it }
            Thread.sleep(10)
        }
        throw AssertionError("timed out: $what")
    }

    /** Runs what the background worker holds, then what it posted to the main thread. */
    fun flush() {
        // Two rounds. A latch task queued behind the worker's tasks shows those have run, and
        // idling the main thread then runs what they posted. The second round catches work that
        // this in turn handed back to the worker.
        repeat(2) {
            val done = CountDownLatch(1)
            ExecutorHolder.background.post { done.countDown() }
            done.await(5, TimeUnit.SECONDS)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /** Runs [block] on a thread of its own: Room refuses the main thread, which is the test's thread. */
    fun <T> io(block: () -> T): T {
        var result: Result<T>? = null
        // join() both waits and makes the result visible here. runCatching carries any exception
        // across the thread, so getOrThrow rethrows it in the test.
        Thread { result = runCatching(block) }.apply { start(); join() }
        return result!!.getOrThrow()
    }

    /** The screen refused its input for [field]: the toast, the focus and, after a moment, the highlight. */
    fun assertRefused(acty: Activity, field: Int) {
        val edit = acty.findViewById<EditText>(field)
        assertEquals(html(R.string.input_invalid_html), toast())
        assertTrue(edit.hasFocus())
        // The highlight comes later, so the main clock is moved on 1 s before checking it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // A selection from 0 to the length means the whole text is selected.
        assertEquals(0 to edit.text.length, edit.selectionStart to edit.selectionEnd)
    }

    /** Types [password] into the password dialog shown and confirms it. */
    fun enterPassword(password: String) {
        // The latest dialog must be a platform AlertDialog that contains edit_wallet_pwd, or the
        // cast or the lookup fails.
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        dialog.findViewById<EditText>(R.id.edit_wallet_pwd).setText(password)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** A wallet kept on the device (keystore sealed with [password]), holding [balance] on the ledger. */
    fun keptWallet(name: String, password: String, balance: String = "0"): Pair<ExportWalletArgs.WalletInfo, Wallet> {
        // Uses a fresh 32-byte random seed on each call, so no two kept wallets share an address.
        val wallet = Nkn.newWallet(Nkn.newAccount(Nkn.randomBytes(32)), password)
        // balance is a decimal string such as "1.5", and the default credits zero.
        Ledger.credit(wallet.address(), BigDecimal(balance))
        return ExportWalletArgs.save(name, wallet, false) to wallet
    }

    fun newAddress(): String = Nkn.newAccount(Nkn.randomBytes(32)).walletAddress()

    /** A fragment in a running host, as the home tabs hold. */
    fun fragment(): Fragment {
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // commitNow attaches the fragment at once, so requireActivity works as soon as this
        // returns.
        return Fragment().also { host.supportFragmentManager.beginTransaction().add(it, "tab").commitNow() }
    }

    /** Starts the screen that [intent] (sent by a screen's launcher) names. */
    fun <T : Activity> started(cls: Class<T>, intent: Intent?): T {
        requireNotNull(intent) { "nothing started" }
        // Fails with the component that was actually started, so a wrong screen shows up in the
        // message.
        require(intent.component?.className == cls.name) { "started ${intent.component}" }
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    fun nextStarted(): Intent? = shadowOf(app).nextStartedActivity

    /**
     * Null when nothing was started for a result. Only the intent is returned, without the request
     * code.
     */
    fun startedForResult(fragment: Fragment): Intent? = shadowOf(fragment.requireActivity()).nextStartedActivityForResult?.intent
}
