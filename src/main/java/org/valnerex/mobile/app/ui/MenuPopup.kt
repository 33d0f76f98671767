/*
 * Wraps a PopupWindow around an inflated menu layout. At construction, each direct child of the
 * layout's root that has an id gets a click listener. The listener first dismisses the window and
 * then passes the child to onItemClick. show drops the window below an anchor view.
 */
package org.valnerex.mobile.app.ui

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import androidx.annotation.DimenRes
import androidx.annotation.LayoutRes

/**
 * A drop-down menu inflated from [layout]; a tap on any of its items that has an id dismisses it
 * and hands the item view to [onItemClick].
 */
class MenuPopup(
    anchor: View?,
    private val activity: Activity,
    @LayoutRes layout: Int,
    @DimenRes width: Int = 0,
    @DimenRes height: Int = 0,
    private val onItemClick: (View) -> Unit
) {
    /**
     * The layout's root must be a ViewGroup because init casts it; inflating without a parent
     * ignores the root's layout_ attributes.
     */
    private val contentView: View = activity.layoutInflater.inflate(layout, null)
    private val window = PopupWindow(
        contentView,
        if (width == 0) ViewGroup.LayoutParams.WRAP_CONTENT else activity.resources.getDimensionPixelSize(width),
        if (height == 0) ViewGroup.LayoutParams.WRAP_CONTENT else activity.resources.getDimensionPixelSize(height),
        true
    )

    init {
        val root = contentView as ViewGroup
        for (i in 0 until root.childCount) {
            val item = root.getChildAt(i)
            // Children without an id get no listener and do not close the menu; nested views are
            // not walked.
            if (item.id != View.NO_ID) {
                item.setOnClickListener {
                    window.dismiss()
                    onItemClick(it)
                }
            }
        }
    }

    fun show(anchor: View) {
        window.showAsDropDown(anchor)
    }
}
