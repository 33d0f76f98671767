/*
 * Holds the Theme base, which maps any integer theme id onto its colour array. ContactTheme and
 * TopicTheme are palettes built on it, and ContactColors.Default also extends it. LogoHelper
 * paints a channel logo from TopicTheme using a hash of the view's text.
 */
package org.valnerex.mobile.app.chat

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.TextView
import androidx.annotation.DrawableRes

/** Colour themes of the letter avatars of contacts and channels, picked by theme id. */
object MessageStatus {

    open class Theme(private val colors: IntArray) {
        /**
         * floorMod keeps negative ids, such as text hash codes, in range. With five colours, -7
         * gives index 3.
         */
        fun color(themeId: Int): Int = colors[Math.floorMod(themeId, colors.size)]

        /** An oval of the theme's colour behind [view]. */
        fun applyBackground(themeId: Int, view: View) {
            // A new drawable is made on each call and replaces the view's background.
            val shape = GradientDrawable()
            shape.shape = GradientDrawable.OVAL
            shape.setColor(color(themeId))
            view.background = shape
        }

        fun applyTheme(context: Context, themeId: Int, view: TextView) {
            applyBackground(themeId, view)
            // The text is white on the coloured oval.
            view.setTextColor(Color.WHITE)
        }
    }

    object ContactTheme : Theme(intArrayOf(0xFF0F6EFF.toInt(), 0xFF26B35A.toInt(), 0xFFF08C00.toInt(), 0xFF8E44AD.toInt(), 0xFFE0245E.toInt()))

    /** A channel logo: its letter on a colour picked from the letter, the channel-kind icon below. */
    class LogoHelper {
        fun show(isPrivate: Boolean, context: Context, @DrawableRes iconRes: Int, view: TextView, withIcon: Boolean) {
            // The id is the hash of the view's current text, plus 1 for a private channel, so the
            // text must be set before show. The same letter can get the neighbouring colour when
            // the channel is private.
            TopicTheme.applyTheme(context, view.text.toString().hashCode() + if (isPrivate) 1 else 0, view)
            // The icon goes in the bottom slot; 0 removes it when withIcon is false.
            view.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, if (withIcon) iconRes else 0)
        }
    }

    /**
     * One shared instance is used, since LogoHelper keeps no state.
     */
    val helper = LogoHelper()

    object TopicTheme : Theme(intArrayOf(0xFF2C3E50.toInt(), 0xFF16A085.toInt(), 0xFFD35400.toInt(), 0xFF2980B9.toInt(), 0xFF7F8C8D.toInt()))
}
