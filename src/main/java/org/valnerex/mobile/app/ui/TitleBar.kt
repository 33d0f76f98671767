/*
 * Wraps the shared title bar layout. All views are looked up once at construction, so root must
 * contain every id. setup shows the bar and hides the optional icons, and a screen then shows the
 * icons it needs through the public fields. setupBack wires the back button to the activity's back
 * handling.
 */
package org.valnerex.mobile.app.ui

import android.app.Activity
import android.view.View
import android.widget.TextView
import androidx.annotation.StringRes
import org.valnerex.mobile.app.R

/**
 * The screens' title bar (layout l_title_bar): a back button, the title and optional icons, which
 * stay hidden until a screen shows them.
 */
class TitleBar(private val root: View, private val activity: Activity) {

    private val backButton: View = root.findViewById(R.id.btn_back)
    private val titleView: TextView = root.findViewById(R.id.text_title)
    val iconShare: View = root.findViewById(R.id.icon_share)
    val iconAddContact: View = root.findViewById(R.id.icon_add_contact)
    val qrCode: View = root.findViewById(R.id.icon_qr_code)
    private val menuButton: View = root.findViewById(R.id.menu_3_dot)

    /** Shows the bar with none of its optional icons. */
    fun setup() {
        // The back button is left alone here and only becomes visible through setupBack.
        root.visibility = View.VISIBLE
        for (icon in arrayOf(iconShare, iconAddContact, qrCode, menuButton)) {
            icon.visibility = View.GONE
        }
    }

    /** Shows the back button; it acts as the system back does. */
    fun setupBack() {
        backButton.visibility = View.VISIBLE
        backButton.setOnClickListener { activity.onBackPressed() }
    }

    fun setTitle(@StringRes title: Int) {
        titleView.setText(title)
    }

    fun titleText(): TextView = titleView

    fun menuButton(): View = menuButton

    fun hideMenuButton() {
        menuButton.visibility = View.GONE
    }
}
