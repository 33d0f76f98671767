/*
 * Drives one row's burn clock on the given handler. The constructor fixes the arc's width and
 * colour. start runs the first tick at once, and each tick reschedules itself until the time is
 * up; reset cancels whichever tick is pending. Each timer has at most one pending countdown,
 * because start and showIdle both reset first.
 */
package org.valnerex.mobile.app.chat

import android.app.Activity
import android.os.Handler
import android.view.View
import hobby.wei.c.widget.PathProgressView
import org.valnerex.mobile.app.R
import org.valnerex.mobile.app.util.DimensionUtils
import org.valnerex.mobile.app.widget.ArcProgressPath

/**
 * The burn-after-reading countdown of one chat row, drawn on its clock: the arc shows the time
 * left, and [start]'s callback runs once the time is up.
 */
class BurnTimer(activity: Activity, private val handler: Handler, private val clock: PathProgressView, isMine: Boolean) {
    private var tick: Runnable? = null

    init {
        clock.path = ArcProgressPath(
            DimensionUtils.dp2px(activity, 2F).toFloat(),
            activity.getColor(if (isMine) R.color.blue_0f else R.color.green_26)
        )
        clock.animated = false
    }

    /** Stops any countdown and hides the clock. */
    fun reset() {
        tick?.let { handler.removeCallbacks(it) }
        tick = null
        clock.visibility = View.GONE
    }

    /** Counts down from [startAt] over [durationMs], then hands [item] to [onBurned]. */
    fun <T> start(startAt: Long, durationMs: Long, item: T, onBurned: (T) -> Unit) {
        reset()
        clock.visibility = View.VISIBLE
        val runnable = object : Runnable {
            override fun run() {
                // Example: with startAt 10 000, duration 5 000 and now 12 000, 3 000 ms are left,
                // the arc is at 0.6 and the next tick comes in 250 ms.
                val left = startAt + durationMs - System.currentTimeMillis()
                clock.setProgress(left.coerceAtLeast(0L).toFloat() / durationMs)
                if (left <= 0L) {
                    // Cleared before onBurned, so a reset made from the callback finds nothing
                    // stale to remove.
                    tick = null
                    onBurned(item)
                } else {
                    // Capped at TICK_MS; when less than 250 ms remain, the last tick lands right
                    // at the end.
                    handler.postDelayed(this, left.coerceAtMost(TICK_MS))
                }
            }
        }
        tick = runnable
        runnable.run()
    }

    /** A clock that does not run yet: the whole time left. */
    fun showIdle(startAt: Long, durationMs: Long) {
        reset()
        clock.visibility = View.VISIBLE
        // A startAt of zero or less means not started and gives a full clock; otherwise the clock
        // shows the same fraction start would draw, without ticking.
        clock.setProgress(if (startAt <= 0L) 1F else (startAt + durationMs - System.currentTimeMillis()).coerceAtLeast(0L).toFloat() / durationMs)
    }

    companion object {
        private const val TICK_MS = 250L
    }
}
