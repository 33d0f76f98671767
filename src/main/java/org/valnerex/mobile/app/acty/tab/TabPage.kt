/*
 * Shows the actions a subclass supplies as a vertical column of buttons in a scroll view, and
 * rebuilds them on every resume. The page's pager position is read from its arguments. From
 * onCreate until onDestroy, that position is the key under which the page's child fragment manager
 * is registered as a back stack in the activity's TabViewModel. Pages are made through create,
 * which sets that argument; a page built any other way throws when position is read, because
 * requireArguments finds none.
 */
package org.valnerex.mobile.app.acty.tab

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.fragment.app.Fragment
import org.valnerex.mobile.app.model.ServiceLocator
import org.valnerex.mobile.app.model.TabViewModel

/**
 * A page of the home screen's tabs: a list of entries, each a label and what a tap opens (the
 * screens reached from that tab). The page's child fragments are its tab's back stack.
 */
abstract class TabPage : Fragment() {

    /** The page's entries, read again each time the page becomes the current one. */
    abstract fun entries(): List<Pair<String, () -> Unit>>

    /**
     * Set in onCreateView, so showEntries may only run once the view exists.
     */
    private lateinit var list: LinearLayout

    private val position: Int
        get() = requireArguments().getInt(POSITION_KEY)

    /**
     * Looked up again on every read rather than stored.
     */
    private val tabs: TabViewModel
        get() = ServiceLocator.provider(requireActivity()).get(TabViewModel::class.java)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered here and cleared in onDestroy, so the back stack stays known for the
        // fragment's whole life, including while its view is gone.
        tabs.setBackStack(position, childFragmentManager)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        list = LinearLayout(requireContext()).apply { orientation = LinearLayout.VERTICAL }
        return ScrollView(requireContext()).apply { addView(list) }
    }

    override fun onResume() {
        super.onResume()
        showEntries()
    }

    /** Lists the page's entries afresh. */
    protected fun showEntries() {
        // Cleared first, so repeated calls replace the buttons instead of adding another set.
        list.removeAllViews()
        for ((label, open) in entries()) {
            list.addView(Button(requireContext()).apply {
                text = label
                isAllCaps = false
                setOnClickListener { open() }
            })
        }
    }

    override fun onDestroy() {
        tabs.setBackStack(position, null)
        super.onDestroy()
    }

    companion object {
        private const val POSITION_KEY = "position"

        /** The page at [position] of the home pager for [tab]: 0 chat, 1 news, 2 wallets, 3 settings. */
        fun create(position: Int, tab: Int): Fragment {
            // Example: create(1, 3) gives a SettingsTabPage at position 1. Tab 1 and any unknown
            // tab get a plain Fragment with no arguments and no back stack.
            val page = when (tab) {
                0 -> ChatTabPage()
                2 -> WalletsTabPage()
                3 -> SettingsTabPage()
                else -> return Fragment()
            }
            page.arguments = Bundle().apply { putInt(POSITION_KEY, position) }
            return page
        }
    }
}
