/*
 * Shows a short toast by default, built on the application context so that no activity is held.
 */
package org.valnerex.mobile.app.util

import android.content.Context
import android.widget.Toast

object ToastHelper {
    fun show(context: Context, text: CharSequence) = show(context, text, false)

    fun show(context: Context, text: CharSequence, long: Boolean) {
        Toast.makeText(context.applicationContext, text, if (long) Toast.LENGTH_LONG else Toast.LENGTH_SHORT).show()
    }
}
