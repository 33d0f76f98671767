/*
 * Makes a screen draw under the system bars while keeping its content clear of them, by padding a
 * root view.
 */
package org.valnerex.mobile.app.base

import android.app.Activity
import android.view.View
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

/**
 * Draws the screen edge to edge and pads the root by the status and navigation bars, on top of the
 * padding the layout gives it.
 */
fun applyInsets(activity: Activity, root: View) {
    WindowCompat.setDecorFitsSystemWindows(activity.window, false)
    // Captured once, so every later insets pass adds the bars to the layout's own padding.
    // Example: a top padding of 8 and a 24 px status bar give 32 each time, not 56 on the second
    // pass.
    val top = root.paddingTop
    val bottom = root.paddingBottom
    ViewCompat.setOnApplyWindowInsetsListener(root) { v, insets ->
        val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
        v.setPadding(v.paddingLeft, top + bars.top, v.paddingRight, bottom + bars.bottom)
        // Returned unconsumed, so the root's children still receive the insets.
        insets
    }
    ViewCompat.requestApplyInsets(root)
}

/**
 * Without its own JVM name, the extension would compile to the same static signature as the
 * function above.
 */
@JvmName("applyInsetsTo")
fun Activity.applyInsets(root: View) {
    applyInsets(this, root)
}
