/*
 * Holds the home screen's selected tab index and a map from tab index to the FragmentManager that
 * each tab page registers.
 */
package org.valnerex.mobile.app.model

import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModel

/** The home screen's current tab, and the back stacks of the tab pages. */
class TabViewModel : ViewModel() {

    var currentTab = 0
        private set

    /**
     * backStack is looked up by currentTab, so it is null when the selected page has not
     * registered or has removed itself.
     */
    private val backStacks = HashMap<Int, FragmentManager>()

    /** The current tab page's back stack, when the page is there. */
    val backStack: FragmentManager?
        get() = backStacks[currentTab]

    fun setCurrentTab(index: Int, userInteracted: Boolean) {
        currentTab = index
    }

    /** A tab page registers its back stack while it exists (null removes it). */
    fun setBackStack(index: Int, manager: FragmentManager?) {
        if (manager == null) backStacks.remove(index) else backStacks[index] = manager
    }
}
