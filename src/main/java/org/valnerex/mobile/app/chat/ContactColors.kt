package org.valnerex.mobile.app.chat

import android.app.Activity
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.TextView

/** Avatar and name colours of the senders in a channel, picked by colour index. */
object ContactColors {

    object Default {
        private val colors = intArrayOf(0xFF0F6EFF.toInt(), 0xFF26B35A.toInt(), 0xFFF08C00.toInt(), 0xFF8E44AD.toInt(), 0xFFE0245E.toInt(), 0xFF16A085.toInt())

        private fun color(index: Int) = colors[Math.floorMod(index, colors.size)]

        fun applyAvatarColor(activity: Activity, colorIndex: Int, view: View) {
            val shape = GradientDrawable()
            shape.shape = GradientDrawable.OVAL
            shape.setColor(color(colorIndex))
            view.background = shape
        }

        /** [colored] false leaves the name in the text's own colour. */
        fun applyNameColor(colored: Boolean, activity: Activity, colorIndex: Int, view: TextView) {
            if (colored) view.setTextColor(color(colorIndex))
        }
    }
}
