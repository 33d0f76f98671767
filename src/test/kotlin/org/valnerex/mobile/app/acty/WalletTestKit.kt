package org.valnerex.mobile.app.acty

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.text.Html
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import java.math.BigDecimal
import nkn.Ledger
import nkn.Nkn
import nkn.Wallet
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.valnerex.mobile.app.model.ExportWalletArgs
import org.valnerex.mobile.app.util.ExecutorHolder

/** What the wallet screen tests share: the app, loopers, a kept wallet, launches as the app makes them. */
object WalletTestKit {
    val app get() = RuntimeEnvironment.getApplication()

    fun html(id: Int, vararg args: Any): String = Html.fromHtml(app.getString(id, *args)).toString()

    fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    /** Runs the background worker and the main thread until [done] (or about 5 s). */
    fun waitFor(done: () -> Boolean) {
        repeat(500) {
            shadowOf(ExecutorHolder.background.looper).idle()
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(10)
        }
        throw AssertionError("timed out")
    }

    /** A wallet kept on the device (keystore sealed with [password]), holding [balance] on the ledger. */
    fun keptWallet(name: String, password: String, balance: String = "0"): Pair<ExportWalletArgs.WalletInfo, Wallet> {
        val wallet = Nkn.newWallet(Nkn.newAccount(Nkn.randomBytes(32)), password)
        Ledger.credit(wallet.address(), BigDecimal(balance))
        return ExportWalletArgs.save(name, wallet, false) to wallet
    }

    fun newAddress(): String = Nkn.newAccount(Nkn.randomBytes(32)).walletAddress()

    /** A fragment in a running host, as the home tabs hold. */
    fun fragment(): Fragment {
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        return Fragment().also { host.supportFragmentManager.beginTransaction().add(it, "tab").commitNow() }
    }

    /** The screen the intent that [launch] sent starts. */
    fun <T : Activity> started(cls: Class<T>, intent: Intent?): T {
        requireNotNull(intent) { "nothing started" }
        require(intent.component?.className == cls.name) { "started ${intent.component}" }
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    fun nextStarted(): Intent? = shadowOf(app).nextStartedActivity

    fun startedForResult(fragment: Fragment): Intent? = shadowOf(fragment.requireActivity()).nextStartedActivityForResult?.intent
}
