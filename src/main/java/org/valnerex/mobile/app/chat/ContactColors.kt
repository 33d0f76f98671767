/*
 * Colours sender avatars and names in a channel from Default's six-colour palette. Default
 * inherits Theme's wrap-around lookup, so any colour index, including a negative one, maps to one
 * of the six.
 */
package org.valnerex.mobile.app.chat

import android.app.Activity
import android.view.View
import android.widget.TextView

/** Avatar and name colours of the senders in a channel, picked by colour index. */
object ContactColors {

    object Default : MessageStatus.Theme(intArrayOf(0xFF0F6EFF.toInt(), 0xFF26B35A.toInt(), 0xFFF08C00.toInt(), 0xFF8E44AD.toInt(), 0xFFE0245E.toInt(), 0xFF16A085.toInt())) {

        fun applyAvatarColor(activity: Activity, colorIndex: Int, view: View) {
            // Sets an oval of the indexed colour as the view's background, replacing the old one.
            // Index 6 gives the first colour again.
            applyBackground(colorIndex, view)
        }

        /** [colored] false leaves the name in the text's own colour. */
        fun applyNameColor(colored: Boolean, activity: Activity, colorIndex: Int, view: TextView) {
            if (colored) view.setTextColor(color(colorIndex))
        }
    }
}
