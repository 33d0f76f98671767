/*
 * Checks the settings screens, the browser and a news article under Robolectric. The language and
 * currency lists are checked with search and kept choices, the push mode with its delayed save,
 * and the settings tab with its links. rows lays the RecyclerView out by hand so its children
 * exist, then reads each row's name and whether img_dui_gou is visible. click picks a row only
 * from those laid-out children, so rows must run after any change to the list. Choices are checked
 * both on the open screen and on a freshly started one, which sees only what was stored.
 */
package org.valnerex.mobile.app.acty

import android.app.Activity
import android.content.Intent
import android.os.Looper.getMainLooper
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.valnerex.mobile.app.R
import org.valnerex.mobile.app.model.NotificationPrefs
import org.valnerex.mobile.app.model.NotificationPrefs.NotificationMode
import org.valnerex.mobile.app.model.news.NewsExtras
import java.time.Duration
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class SettingsScreensTest {
    private val app get() = RuntimeEnvironment.getApplication()

    private fun <T : Activity> start(cls: Class<T>, intent: Intent = Intent(app, cls)): T =
        Robolectric.buildActivity(cls, intent).setup().get()

    /** The rows the list shows: name and whether its check mark is shown. */
    private fun rows(acty: Activity): List<Pair<String, Boolean>> {
        // Idling first lets the adapter data and any filter land before layout.
        shadowOf(getMainLooper()).idle()
        val list = acty.findViewById<RecyclerView>(R.id.recycler_view)
        // A RecyclerView creates row views only during layout, and only as many as fit the 1000 by
        // 10000 bounds.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(10000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1000, 10000)
        return (0 until list.childCount).map { list.getChildAt(it) }.map {
            it.findViewById<TextView>(R.id.text_name).text.toString() to
                (it.findViewById<View>(R.id.img_dui_gou).visibility == View.VISIBLE)
        }
    }

    private fun click(acty: Activity, name: String) {
        val list = acty.findViewById<RecyclerView>(R.id.recycler_view)
        (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.text_name).text == name }.performClick()
        shadowOf(getMainLooper()).idle()
    }

    @Test
    fun languageListedInOwnLanguageFilteredAppliedAndKept() {
        val acty = start(LanguageLocaleActy::class.java)
        val shown = rows(acty)
        // Each language is listed in its own name, with the current one, English, checked.
        assertEquals(listOf("English" to true, "Deutsch" to false), shown)

        // Lower-case "deu" still keeps Deutsch, so the search ignores case.
        acty.findViewById<EditText>(R.id.edit_search).setText("deu")
        assertEquals(listOf("Deutsch" to false), rows(acty))

        click(acty, "Deutsch")
        // A new screen proves the locale is both applied to resources and kept, and another
        // screen's title comes out in German.
        val next = start(LanguageLocaleActy::class.java)
        assertEquals(Locale.GERMAN, next.resources.configuration.locales[0])
        assertEquals(listOf("Deutsch"), rows(next).filter { it.second }.map { it.first })
        val currency = start(PreferredCurrencyActy::class.java)
        assertEquals("Bevorzugte Währung", currency.findViewById<TextView>(R.id.text_title).text.toString())
    }

    @Test
    fun currencyListedFilteredAndChoiceKept() {
        val acty = start(PreferredCurrencyActy::class.java)
        // containsAll because more currencies are listed than these three; USD is the starting
        // choice.
        assertTrue(rows(acty).containsAll(listOf("USD" to true, "EUR" to false, "JPY" to false)))

        acty.findViewById<EditText>(R.id.edit_search).setText("eu")
        assertEquals(listOf("EUR" to false), rows(acty))
        click(acty, "EUR")
        // Tapping a filtered row checks it at once on the same screen.
        assertEquals(listOf("EUR" to true), rows(acty))
        assertEquals(listOf("EUR"), rows(start(PreferredCurrencyActy::class.java)).filter { it.second }.map { it.first })
    }

    @Test
    fun pushModeSavedThreeSecondsAfterLastChange() {
        val looper = shadowOf(getMainLooper())
        val acty = start(PushNotificationSettingsActy::class.java)
        val switches = listOf(R.id.switch_1, R.id.switch_2, R.id.switch_3).map { acty.findViewById<Switch>(it) }
        assertTrue(switches.all { it.isChecked && it.isEnabled })

        // Each change restarts a three-second timer and only the end state is saved. The sound
        // toggle at 0 ms is overtaken by the enable toggle at 2000 ms. At 4999 ms nothing is
        // stored and no toast is shown; at 5000 ms the mode becomes OFF with one toast.
        acty.findViewById<View>(R.id.item_sound).performClick()
        looper.idleFor(Duration.ofMillis(2000))
        acty.findViewById<View>(R.id.item_enabled).performClick()
        assertFalse(switches[0].isChecked)
        // Turning notifications off disables the sound and vibration rows and their switches at
        // once, before any save.
        assertTrue(listOf(R.id.item_sound, R.id.item_vibration).none { acty.findViewById<View>(it).isEnabled })
        assertFalse(switches[1].isEnabled || switches[2].isEnabled)
        looper.idleFor(Duration.ofMillis(2999))
        assertNull(ShadowToast.getTextOfLatestToast())
        assertEquals(NotificationMode.SOUND_VIBRATION, NotificationPrefs.currentMode())
        looper.idleFor(Duration.ofMillis(1))
        assertEquals(NotificationMode.OFF, NotificationPrefs.currentMode())
        assertEquals(app.getString(R.string.change_saved), ShadowToast.getTextOfLatestToast())

        // Ending on the stored mode saves nothing and says nothing.
        acty.findViewById<View>(R.id.item_enabled).performClick()
        acty.findViewById<View>(R.id.item_enabled).performClick()
        looper.idleFor(Duration.ofMillis(3000))
        assertEquals(1, ShadowToast.shownToastCount())

        // A new screen reads the stored OFF mode, showing the first switch off and vibration
        // disabled; opening it shows no toast.
        val next = start(PushNotificationSettingsActy::class.java)
        assertFalse(next.findViewById<Switch>(R.id.switch_1).isChecked)
        assertFalse(next.findViewById<View>(R.id.item_vibration).isEnabled)
        assertEquals(1, ShadowToast.shownToastCount())
    }

    @Test
    fun browserLoadsTitlesSharesAndGoesBackThroughHistory() {
        val url = "https://example.org/a"
        val intent = Intent(app, BrowserActy::class.java).putExtra(BrowserActy.BROWSER_URL_KEY, url)
        val acty = start(BrowserActy::class.java, intent)
        val web = acty.findViewById<WebView>(R.id.web_view)
        val refresh = acty.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)
        // Loading turns on the swipe-refresh spinner, and the page-finished callback turns it off.
        assertEquals(url, shadowOf(web).lastLoadedUrl)
        assertTrue(refresh.isRefreshing)
        shadowOf(web).webViewClient.onPageFinished(web, url)
        assertFalse(refresh.isRefreshing)

        shadowOf(web).webChromeClient.onReceivedTitle(web, "Page A")
        assertEquals("Page A", acty.findViewById<TextView>(R.id.text_title).text.toString())

        // Share puts the current URL in a chooser as the text extra.
        acty.findViewById<View>(R.id.icon_share).performClick()
        val chooser = shadowOf(acty).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        assertEquals(url, (chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))!!.getStringExtra(Intent.EXTRA_TEXT))

        // A link followed from the first page.
        shadowOf(web).pushEntryToHistory(url)
        shadowOf(web).pushEntryToHistory("https://example.org/b")
        @Suppress("DEPRECATION")
        acty.onBackPressed()
        assertEquals(url, web.url)
        assertFalse(acty.isFinishing)
        @Suppress("DEPRECATION")
        acty.onBackPressed()
        assertTrue(acty.isFinishing)
    }

    @Test
    fun newsArticleLoadsForumPageOfItsSlug() {
        val intent = Intent(app, NewsDetailActy::class.java)
            .putExtra(NewsExtras.TITLE_KEY, "Release notes")
            .putExtra(NewsExtras.SLUG_KEY, "release-notes")
            .putExtra(NewsExtras.SUMMARY_KEY, "What is new")
            .putExtra(NewsExtras.DATE_KEY, Date())
        val acty = start(NewsDetailActy::class.java, intent)
        // The web view loads the forum page whose path ends with the slug; title, summary and date
        // do not appear in the URL.
        assertEquals("https://forum.example/t/news/release-notes",
            shadowOf(acty.findViewById<WebView>(R.id.web_view)).lastLoadedUrl)
    }

    @Test
    fun settingsTabOpensTheSettingsScreens() {
        val intent = Intent(app, HomeTabActy::class.java).putExtra(HomeTabActy.settingsTabKey, true)
        val home = Robolectric.buildActivity(HomeTabActy::class.java, intent).setup().get()
        shadowOf(getMainLooper()).idle()
        // The settings tab extra opens home on the "f2" page, the settings page.
        val page = home.supportFragmentManager.findFragmentByTag("f2")!!.requireView()
        mapOf(R.string.change_language to LanguageLocaleActy::class.java,
            R.string.preferred_currency to PreferredCurrencyActy::class.java,
            R.string.push_notifications to PushNotificationSettingsActy::class.java).forEach { (label, screen) ->
            val views = ArrayList<View>()
            // Collects views whose text matches the label; single demands exactly one, and its
            // click must start the matching screen.
            page.findViewsWithText(views, app.getString(label), View.FIND_VIEWS_WITH_TEXT)
            views.single().performClick()
            assertEquals(screen.name, shadowOf(app).nextStartedActivity.component!!.className)
        }
    }
}
