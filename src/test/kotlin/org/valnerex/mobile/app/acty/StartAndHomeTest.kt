/*
 * Covers start-up and the home screen. On welcome it checks the version and year, the move to home
 * and the error toast. On home it checks the pager and tabs, Back and the messaging service, and
 * the settings-tab extra. Welcome does its work off the main thread, so nextActivity polls for the
 * started intent instead of idling once. Home starts DChatMessagingService on creation and again
 * when Back leaves the app, and the tests read those service intents in order.
 */
package org.valnerex.mobile.app.acty

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.RadioGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.viewpager2.widget.ViewPager2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.valnerex.mobile.app.App
import org.valnerex.mobile.app.R
import org.valnerex.mobile.app.acty.tab.ChatTabPage
import org.valnerex.mobile.app.acty.tab.SettingsTabPage
import org.valnerex.mobile.app.acty.tab.WalletsTabPage
import org.valnerex.mobile.app.dchat.DChatMessagingService
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class StartAndHomeTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Welcome's start-up work runs on the background worker: waits for the screen it opens. */
    private fun nextActivity(): Intent {
        // Polls for up to five seconds, idling the main looper every 10 ms so work posted back
        // from the worker runs; fails if no activity starts.
        val end = System.currentTimeMillis() + 5000
        while (System.currentTimeMillis() < end) {
            idle()
            shadowOf(app).nextStartedActivity?.let { return it }
            Thread.sleep(10)
        }
        throw AssertionError("no activity started")
    }

    @Test
    fun welcomeShowsVersionAndYearThenOpensHomeAndFinishes() {
        val welcome = Robolectric.buildActivity(WelcomeActy::class.java).setup().get()
        assertEquals("Version 1.0.0 build 1931", welcome.findViewById<TextView>(R.id.version).text.toString())
        // Takes the year from the clock, so the check holds in any year.
        val year = Calendar.getInstance().get(Calendar.YEAR).toString()
        assertTrue(welcome.findViewById<TextView>(R.id.copyright).text.contains(year))

        assertEquals(HomeTabActy::class.java.name, nextActivity().component!!.className)
        assertTrue(welcome.isFinishing)
        // A clean start shows no toast.
        assertNull(ShadowToast.getLatestToast())
    }

    @Test
    fun startUpErrorIsToastedAndHomeStillOpens() {
        // the accounts directory cannot be made where a file stands
        App.Paths.accountsDir().apply { parentFile!!.mkdirs(); writeText("") }
        val welcome = Robolectric.buildActivity(WelcomeActy::class.java).setup().get()

        assertEquals(HomeTabActy::class.java.name, nextActivity().component!!.className)
        assertTrue(welcome.isFinishing)
        val toast = ShadowToast.getTextOfLatestToast().toString()
        // The toast text is the failure message, so a mismatch shows what was toasted.
        assertTrue(toast, toast.startsWith("Something went wrong") && toast.contains("accounts"))
    }

    @Test
    fun homeShowsPagesKeepsTabsAndPagerInStepAndBackGoesToTheService() {
        val home = Robolectric.buildActivity(HomeTabActy::class.java, Intent(app, HomeTabActy::class.java)).setup().get()
        idle()
        val started = shadowOf(app).nextStartedService
        assertEquals(DChatMessagingService::class.java.name, started.component!!.className)
        assertTrue(started.getBooleanExtra(DChatMessagingService.startKey, false))

        val pager = home.findViewById<ViewPager2>(R.id.view_pager)
        val tabs = home.findViewById<RadioGroup>(R.id.l_tabs)
        assertEquals(3, pager.adapter!!.itemCount)
        // The news tab is hidden and the pager holds three pages, tagged "f0" to "f2".
        assertEquals(View.GONE, home.findViewById<View>(R.id.tab_news).visibility)
        fun page(position: Int): Fragment = home.supportFragmentManager.findFragmentByTag("f$position")!!
        assertTrue(page(0) is ChatTabPage)
        assertTrue(page(1) is WalletsTabPage)
        assertTrue(page(2) is SettingsTabPage)

        // Tabs and pager stay in step both ways: clicking a tab moves the pager, and moving the
        // pager checks the tab.
        home.findViewById<View>(R.id.tab_settings).performClick()
        idle()
        assertEquals(2, pager.currentItem)
        assertEquals(R.id.tab_settings, tabs.checkedRadioButtonId)

        pager.setCurrentItem(1, false)
        idle()
        assertEquals(R.id.tab_wallets, tabs.checkedRadioButtonId)

        // Back first pops the current tab's back stack
        val stack = page(1).childFragmentManager
        // A fragment pushed on the wallets page's child stack makes the first Back pop it and
        // start no service.
        stack.beginTransaction().add(Fragment(), "pushed").addToBackStack(null).commit()
        idle()
        home.onBackPressed()
        idle()
        assertEquals(0, stack.backStackEntryCount)
        assertNull(shadowOf(app).nextStartedService)

        // then sends the app to the background and tells the service
        home.onBackPressed()
        val background = shadowOf(app).nextStartedService
        assertNotNull(background)
        assertTrue(background.getBooleanExtra(DChatMessagingService.startForegroundCmd(), false))
        assertFalse(home.isFinishing)
    }

    @Test
    fun settingsTabExtraOpensSettingsOnce() {
        val intent = Intent(app, HomeTabActy::class.java).putExtra(HomeTabActy.settingsTabKey, true)
        val home = Robolectric.buildActivity(HomeTabActy::class.java, intent).setup().get()
        idle()
        assertEquals(2, home.findViewById<ViewPager2>(R.id.view_pager).currentItem)
        assertEquals(R.id.tab_settings, home.findViewById<RadioGroup>(R.id.l_tabs).checkedRadioButtonId)
        // The extra is removed once applied, so it takes effect only once.
        assertFalse(home.intent.hasExtra(HomeTabActy.settingsTabKey))
    }
}
