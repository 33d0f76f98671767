/*
 * A Runnable posted on a Handler that aligns one RecyclerView item with the list's start padding,
 * and posts itself again while the user is still dragging.
 */
package org.valnerex.mobile.app.widget

import android.os.Handler
import androidx.recyclerview.widget.RecyclerView

/** Scrolls the list until the child at targetPosition starts at the list's start edge. */
class Scroller(private val recyclerView: RecyclerView, private val handler: Handler) : Runnable {
    /**
     * Read only when run() executes, so it must be set before the runnable is posted.
     */
    var targetPosition = 0

    override fun run() {
        if (recyclerView.scrollState == RecyclerView.SCROLL_STATE_DRAGGING) {
            // Run on release before the list has seen it: snap once the list has taken the release.
            handler.post(this)
            return
        }
        // Stops any fling first, so the smooth scroll starts from rest.
        recyclerView.stopScroll()
        val child = recyclerView.layoutManager?.findViewByPosition(targetPosition)
        if (child == null) {
            // The child is not laid out, so there is no pixel offset to measure and the list
            // scrolls by position.
            recyclerView.smoothScrollToPosition(targetPosition)
        } else {
            // Horizontal only: a child at left 240 with start padding 16 scrolls by 224.
            recyclerView.smoothScrollBy(child.left - recyclerView.paddingStart, 0)
        }
    }
}
