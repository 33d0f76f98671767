/*
 * Horizontal RecyclerView that decides, for each touch gesture, whether it or its parent handles
 * the drag, and snaps to an edge child when the finger lifts. dispatchTouchEvent stores the down
 * x. On each move it checks the drag direction and whether the first child sits at the start
 * padding or the last child runs past the end padding. From that it grants or refuses the parent's
 * interception and sets isIntercepting. On up or cancel it picks an edge child through
 * getEdgeChildPosition, and scrollToChild aims the Scroller at it and runs it.
 */
package org.valnerex.mobile.app.widget

import android.content.Context
import android.graphics.Rect
import android.os.Handler
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import org.valnerex.mobile.app.util.DimensionUtils

class NewsHrzRecyclerView : RecyclerView {
    /**
     * X of the latest ACTION_DOWN; every direction test in the gesture subtracts it from the
     * current x.
     */
    private var touchStartX: Float = 0.0f
    /**
     * Set once this view claims the gesture and reset on each ACTION_DOWN; while it is true, moves
     * skip the edge checks.
     */
    private var isIntercepting = false
    private var autoScrollEnabled = false

    /**
     * Both lazies delay creation until first use, so declaration order does not matter as long as
     * scroller is not touched during construction.
     */
    private val lazyScroller: Lazy<Scroller> = lazy { Scroller(this, lazyHandler.value) }
    val scroller get() = lazyScroller.value

    /**
     * getHandler() is null while the view is detached; the fallback Handler uses the calling
     * thread's looper, and because this is lazy, whichever handler is chosen first is kept.
     */
    private val lazyHandler = lazy { getHandler() ?: Handler() }

    constructor(context: Context, attrs: AttributeSet?): this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int): super(context, attrs, defStyleAttr){
        addItemDecoration(SpacingDecoration(context))
        autoScrollEnabled = true
    }

    /**
     * get the adapter position of the first child, or of the last child if the finger moved to the left
     */
    private fun getEdgeChildPosition(releaseX: Float): Int {
        // A release left of the down point picks the last child, and anything else picks the
        // first: down at 300 and up at 200 gives index childCount - 1.
        val position = if (releaseX - touchStartX < 0) childCount - 1
        else 0
        // With no child, as before the data is loaded, there is no position to snap to.
        val view: View = getChildAt(position) ?: return RecyclerView.NO_POSITION

        return (view.layoutParams as LayoutParams).viewAdapterPosition
    }

    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        when (ev?.action) {
            MotionEvent.ACTION_DOWN -> {
                // Removes any queued run of the scroller from this handler, so pressing stops a
                // pending scroll.
                lazyHandler.value.removeCallbacks(scroller)
                isIntercepting = false
                val firstItem = getChildAt(0)
                if (firstItem == null || firstItem.left >= paddingStart){
                    touchStartX = ev.x
                }else  {
                    val lastItem = getChildAt(childCount - 1)
                    // The list is scrolled past its start and the last item still overflows the
                    // end, so it can scroll either way and claims the gesture at once.
                    if (lastItem.right > right - paddingEnd) {
                        parent.requestDisallowInterceptTouchEvent(true)
                        isIntercepting = true
                        touchStartX = ev.x
                    }else{
                        touchStartX = ev.x
                    }
                }
            }
            MotionEvent.ACTION_MOVE ->{
                if (!isIntercepting) {
                    when {
                        // A rightward drag with the first item already at the start edge cannot
                        // scroll further, so the parent gets the gesture and this pass returns
                        // early.
                        ev.x - touchStartX > 0 -> {
                            val firstItem = getChildAt(0)
                            if (firstItem == null || firstItem.left >= paddingStart){
                                //let the parent intercept the touch events
                                parent.requestDisallowInterceptTouchEvent(false)
                                //go to the default dispatchTouchEvent(event)
                                return super.dispatchTouchEvent(ev) || isIntercepting
                            }
                        }
                    }

                    //move to left
                    when {
                        (ev.x - touchStartX) < 0 -> {
                            val lastItem = getChildAt(childCount - 1)
                            when {
                                // A leftward drag with the last item fully inside the end padding,
                                // or with no items, leaves the gesture to the parent.
                                lastItem == null || lastItem.right <= right - paddingEnd -> parent.requestDisallowInterceptTouchEvent(false)
                                else -> {
                                    parent.requestDisallowInterceptTouchEvent(true)
                                    isIntercepting = true
                                }
                            }
                        }
                        else -> {
                            // Reached on zero movement, or on a rightward drag while the first
                            // item is scrolled past the start; either one claims the gesture.
                            parent.requestDisallowInterceptTouchEvent(true)
                            isIntercepting = true
                        }
                    }
                }
            }
            MotionEvent.ACTION_UP ->
                scrollToChild(getEdgeChildPosition(ev.x ))
            MotionEvent.ACTION_CANCEL ->
                scrollToChild(getEdgeChildPosition(ev.x ))
        }
        // Reports the event as handled once the gesture is claimed, even if the default dispatch
        // declined it.
        return super.dispatchTouchEvent(ev) || isIntercepting
    }

    fun scrollToChild(position:Int){
        // NO_POSITION keeps the previous target, and the scroller still runs.
        if (position != RecyclerView.NO_POSITION)        {
            scroller.targetPosition = position
        }

        if (autoScrollEnabled) {
            scroller.run()
        }
    }

    class SpacingDecoration(private val context: Context): RecyclerView.ItemDecoration() {

        override fun getItemOffsets(outRect: Rect, itemPosition: Int, parent: RecyclerView) {
            outRect.set(0, 0, 0, 0)
            // Gives every item but the last a gap; with no adapter the count falls back to 1, so
            // only position 0 gets none. With 5 items, positions 0 to 3 get a 16 dp right gap.
            if (itemPosition != (parent.adapter?.itemCount ?: 1) - 1) {
                outRect.right = DimensionUtils.dp2px(context, 16.0F)
            }
        }

    }
}
