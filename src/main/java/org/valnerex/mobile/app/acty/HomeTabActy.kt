/*
 * Hosts the main screen's tabs: a RadioGroup of tab buttons kept in step with a ViewPager2 of
 * fragment pages, while the TabViewModel records the current index. Taps and page swipes both go
 * through selectTab, which checks the button, stores the index and moves the pager. Whether the
 * news tab exists changes the page count and every index mapping: chat, news, wallets and settings
 * sit at 0 to 3, or chat, wallets and settings at 0 to 2. onStart starts the messaging service,
 * and back either pops the view model's back stack or sends the app to the background.
 */
package org.valnerex.mobile.app.acty

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Space
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import org.valnerex.mobile.app.App
import org.valnerex.mobile.app.R
import org.valnerex.mobile.app.acty.tab.TabPage
import org.valnerex.mobile.app.dchat.DChatMessagingService
import org.valnerex.mobile.app.model.ServiceLocator
import org.valnerex.mobile.app.model.TabViewModel
import org.valnerex.mobile.app.base.ActivityLauncher
import org.valnerex.mobile.app.base.BaseActy
import org.valnerex.mobile.app.base.TabNamed
import java.util.Locale

class HomeTabActy : BaseActy() {

    companion object : ActivityLauncher, TabNamed {

        /**
         * Intent extra key scoped through App.scopedName; when the launching intent holds true
         * under it, onCreate switches to the settings tab.
         */
        val settingsTabKey: String = App.scopedName("key.to_settings_tab")

        val defaultTabKey: Lazy<String>

        init {
            // Computed from tag() on first use only.
            defaultTabKey = lazy { tag() }
        }

        // whether the news tab is shown
        val isNewsEnabled: Boolean
            get() = "googleplay".startsWith("showNews", ignoreCase = true)

        override fun tabName(): String = tag()

        /**
         * Maps a tab button id to its pager index for the current layout; for example tab_wallets
         * gives 1 with news off and 2 with news on. Smooth scrolling is passed as !userInteracted,
         * so a tap jumps straight to the page while a call from code animates. An id outside the
         * current set, such as tab_news with news off, only checks the button.
         */
        fun selectTab(acty: HomeTabActy, id: Int, userInteracted: Boolean) {
            acty.findViewById<RadioGroup>(R.id.l_tabs).check(id)
            if (isNewsEnabled) {
                when (id) {
                    R.id.tab_d_chat -> {
                        acty.viewModel.setCurrentTab(0, userInteracted)
                        acty.findViewById<ViewPager2>(R.id.view_pager).setCurrentItem(0, !userInteracted)
                    }
                    R.id.tab_news -> {
                        acty.viewModel.setCurrentTab(1, userInteracted)
                        acty.findViewById<ViewPager2>(R.id.view_pager).setCurrentItem(1, !userInteracted)
                    }
                    R.id.tab_wallets -> {
                        acty.viewModel.setCurrentTab(2, userInteracted)
                        acty.findViewById<ViewPager2>(R.id.view_pager).setCurrentItem(2, !userInteracted)
                    }
                    R.id.tab_settings -> {
                        acty.viewModel.setCurrentTab(3, userInteracted)
                        acty.findViewById<ViewPager2>(R.id.view_pager).setCurrentItem(3, !userInteracted)
                    }
                }
            } else {
                when (id) {
                    R.id.tab_d_chat -> {
                        acty.viewModel.setCurrentTab(0, userInteracted)
                        acty.findViewById<ViewPager2>(R.id.view_pager).setCurrentItem(0, !userInteracted)
                    }
                    R.id.tab_wallets -> {
                        acty.viewModel.setCurrentTab(1, userInteracted)
                        acty.findViewById<ViewPager2>(R.id.view_pager).setCurrentItem(1, !userInteracted)
                    }
                    R.id.tab_settings -> {
                        acty.viewModel.setCurrentTab(2, userInteracted)
                        acty.findViewById<ViewPager2>(R.id.view_pager).setCurrentItem(2, !userInteracted)
                    }
                }
            }
        }
    }

    /**
     * Created on first use; holds the current tab index and an optional back stack that
     * onBackPressed consults.
     */
    val viewModel: TabViewModel by lazy { ServiceLocator.provider(this).get(TabViewModel::class.java) }

    override fun onBackPressed() {
        // A null back stack counts as empty, so back then falls through to the background branch.
        if ((viewModel.backStack?.backStackEntryCount ?: 0) > 0) {
            viewModel.backStack?.popBackStack()
        } else {
            DChatMessagingService.enterBackground(this)
            // The service is told first, then moveTaskToBack(true) sends the whole task back
            // without finishing this activity.
            moveTaskToBack(true)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.m_a_home_tab)

        val layout = findViewById<ConstraintLayout>(R.id.layout)
        applyInsets(layout)
        currentTabKey()

        // tabs pager

        val pager: ViewPager2 = findViewById(R.id.view_pager)

        // Swipes report a page position, which is mapped back to a tab id and run through
        // selectTab with userInteracted false, so the view model records the change as not user
        // driven.
        pager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                val defaultKey = defaultTabKey.value
                if (isNewsEnabled) {
                    when (position) {
                        0 -> selectTab(this@HomeTabActy, R.id.tab_d_chat, false)
                        1 -> selectTab(this@HomeTabActy, R.id.tab_news, false)
                        2 -> selectTab(this@HomeTabActy, R.id.tab_wallets, false)
                        3 -> selectTab(this@HomeTabActy, R.id.tab_settings, false)
                        else -> TODO("no more")
                    }
                } else {
                    when (position) {
                        0 -> selectTab(this@HomeTabActy, R.id.tab_d_chat, false)
                        1 -> selectTab(this@HomeTabActy, R.id.tab_wallets, false)
                        2 -> selectTab(this@HomeTabActy, R.id.tab_settings, false)
                        else -> TODO("no more")
                    }
                }
            }
        })

        // With at most four pages, a limit of 3 on each side keeps every page created once loaded.
        pager.offscreenPageLimit = 3   // keep offscreen tabs loaded

        pager.adapter = TabsPagerAdapter(this)

        // The chat button starts checked, matching the pager's initial item 0.
        findViewById<RadioGroup>(R.id.l_tabs).check(R.id.tab_d_chat)
        // The news button and its spacer are hidden when news is off, so the three visible buttons
        // line up with the three pages.
        if (!isNewsEnabled) {
            findViewById<RadioButton>(R.id.tab_news).visibility = View.GONE
            findViewById<Space>(R.id.tab_news_space).visibility = View.GONE
        } else {
            findViewById<RadioButton>(R.id.tab_news).visibility = View.VISIBLE
            findViewById<Space>(R.id.tab_news_space).visibility = View.VISIBLE
        }
        arrayOf<View>(
            findViewById(R.id.tab_wallets),
            findViewById(R.id.tab_d_chat),
            findViewById(R.id.tab_news),
            findViewById(R.id.tab_settings)
        ).forEach { v ->
            v.setOnClickListener { selectTab(this, v.id, true) }
        } // bind onClick to each tab

        // open the settings tab when the intent asks for it

        val callback: () -> Unit = {
            if (intent.getBooleanExtra(settingsTabKey, false)) {
                // The extra is removed after use so the switch to settings happens once for this
                // intent.
                selectTab(this, R.id.tab_settings, true)
                intent.removeExtra(settingsTabKey)
            }
        }

        // Posted through App.runInUi on the activity's UI scope, so the switch runs after the
        // pager and buttons set up above.
        App.runInUi(uiScope(), block = callback)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        val tabState = Bundle()
        tabState.putString("key", "value")
        outState.putParcelable("app:${currentTabKey()}", tabState)
        outState.putString("app:${currentTabKey().lowercase(Locale.US)}:key", "value")
    }

    override fun onStart() {
        super.onStart()

        // Started on every onStart with startKey set to true.
        val intent = Intent(this, DChatMessagingService::class.java)
        intent.putExtra(DChatMessagingService.startKey, true)
        startService(intent)
    }

    class TabsPagerAdapter(activity: FragmentActivity) : FragmentStateAdapter(activity) {

        /**
         * Page count matches the number of visible tab buttons.
         */
        override fun getItemCount(): Int = if (isNewsEnabled) 4 else 3

        /**
         * The second argument always uses four-tab numbering: with news off, position 1 becomes 2
         * and position 2 becomes 3, skipping the news slot, while position 0 stays 0; with news on
         * both arguments are equal.
         */
        override fun createFragment(position: Int): Fragment =
            TabPage.create(position, if (isNewsEnabled || position == 0) position else position + 1)
    }
}
