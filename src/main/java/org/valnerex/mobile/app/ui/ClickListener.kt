/*
 * Adapts a Kotlin lambda to View.OnClickListener and passes it the clicked view.
 */
package org.valnerex.mobile.app.ui

import android.view.View

class ClickListener(private val block: (View) -> Unit) : View.OnClickListener {
    override fun onClick(v: View) {
        block(v)
    }
}
