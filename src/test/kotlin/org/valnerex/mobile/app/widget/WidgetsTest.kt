/*
 * Robolectric tests of the app's custom views: the arc progress clock, the side-slide view, the
 * snapping horizontal news list and the width of a news item. Views are sized with layOut and
 * touched with drag, which feed exact measure specs and synthetic MotionEvents straight to the
 * view. Animations and flings are run by advancing the main looper's clock with idleFor. Each test
 * then checks positions or listener calls after the motion has settled.
 */
package org.valnerex.mobile.app.widget

import android.app.Activity
import android.graphics.Color
import android.graphics.RectF
import android.os.Looper.getMainLooper
import android.os.SystemClock
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.View.MeasureSpec
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import hobby.wei.c.widget.PathProgressView
import hobby.wei.c.widget.SideSlideView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.valnerex.mobile.app.R
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class WidgetsTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Measures with EXACTLY specs so the view takes exactly w by h, then places it at the origin;
     * no parent is needed.
     */
    private fun layOut(view: View, w: Int, h: Int) {
        view.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY))
        view.layout(0, 0, w, h)
    }

    /**
     * Sends one gesture along y = 50: the first x is ACTION_DOWN, the last ACTION_UP and the rest
     * ACTION_MOVE, all sharing one down time and spaced 10 ms apart. Repeating the last x, as the
     * tests do, makes the UP land where the final MOVE did. For example, drag(list, 300F, 250F,
     * 250F) is DOWN at 300, MOVE to 250, UP at 250.
     */
    private fun drag(view: View, vararg xs: Float) {
        val t = SystemClock.uptimeMillis()
        xs.forEachIndexed { i, x ->
            val action = when (i) { 0 -> MotionEvent.ACTION_DOWN; xs.size - 1 -> MotionEvent.ACTION_UP; else -> MotionEvent.ACTION_MOVE }
            val ev = MotionEvent.obtain(t, t + i * 10L, action, x, 50F, 0)
            view.dispatchTouchEvent(ev)
            ev.recycle()
        }
    }

    /**
     * setProgress reports each new value once to onProgressChanged and each animation frame to
     * onProgressAnimated, and the arc grows with the value.
     */
    @Test
    fun burnClockArcGrowsToTheTargetAndTellsItsListener() {
        val clock = PathProgressView(app).apply { path = ArcProgressPath(8F, Color.RED) }
        layOut(clock, 100, 100)
        val animated = mutableListOf<Float>()
        val changed = mutableListOf<Float>()
        clock.listener = object : PathProgressView.ProgressListener {
            override fun onProgressChanged(progress: Float) { changed += progress }
            override fun onProgressAnimated(progress: Float) { animated += progress }
        }
        fun arcBounds() = RectF().also { clock.path.computeBounds(it, true) }

        // A new value returns true; the same value again returns false and adds no
        // onProgressChanged call.
        assertTrue(clock.setProgress(0.25F))
        // One second of looper time lets the animation finish.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(listOf(0.25F), changed)
        assertEquals(0.25F, animated.last())
        val quarter = arcBounds()
        assertFalse(clock.setProgress(0.25F))

        animated.clear()
        assertTrue(clock.setProgress(0.75F))
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(listOf(0.25F, 0.75F), changed)
        // The frames from 0.25 to 0.75 only ascend.
        assertEquals(animated.sorted(), animated)
        assertEquals(0.75F, animated.last())
        val threeQuarters = arcBounds()
        // A longer arc spans more of the circle, so its bounds are wider and taller.
        assertTrue("$quarter -> $threeQuarters", threeQuarters.width() > quarter.width() && threeQuarters.height() > quarter.height())
    }

    /**
     * The content stays open only when the drag covers the whole side view's width; otherwise it
     * slides back.
     */
    @Test
    fun sideSlideViewRevealsTheSideOnlyAfterAFullSlide() {
        // Names the left and right side views by id; they sit in the first child, and the content
        // is the second.
        val attrs = Robolectric.buildAttributeSet()
            .addAttribute(R.attr.ssv01_leftViewId, "@android:id/text1")
            .addAttribute(R.attr.ssv04_rightViewId, "@android:id/text2")
            .build()
        val slide = SideSlideView(app, attrs)
        val left = View(app).apply { id = android.R.id.text1 }
        val right = View(app).apply { id = android.R.id.text2 }
        slide.addView(FrameLayout(app).apply {
            addView(left, FrameLayout.LayoutParams(100, 100, Gravity.START))
            addView(right, FrameLayout.LayoutParams(100, 100, Gravity.END))
        })
        val content = View(app)
        slide.addView(content)
        // 400 px wide, with each side view 100 px wide.
        layOut(slide, 400, 100)

        fun settle() {
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2))
            slide.computeScroll()
        }
        // A 110 px drag to the right (50 to 160) is more than the left view's 100 px, so it opens.
        // The content moves to 100, the left view shows and the right stays hidden.
        drag(slide, 50F, 70F, 110F, 160F, 160F)
        settle()
        assertEquals(100, content.left)
        assertEquals(View.VISIBLE, left.visibility)
        assertEquals(View.INVISIBLE, right.visibility)
        // a layout that a child asks for keeps the open side open
        content.requestLayout()
        // A relayout after requestLayout keeps the content at 100.
        layOut(slide, 400, 100)
        assertEquals(100, content.left)

        // Short of the side's full width the content goes back.
        drag(slide, 300F, 280F, 250F, 250F)
        // Only 50 px to the left (300 to 250) of the 100 px needed, so the content returns to 0
        // and the left view hides.
        settle()
        assertEquals(0, content.left)
        assertEquals(View.INVISIBLE, left.visibility)
    }

    /**
     * After a drag in either direction, the list snaps so that an item's left edge meets the
     * list's left edge.
     */
    @Test
    fun newsListSnapsToTheEdgeItemAfterADrag() {
        // A real activity gives the list a window, so it lays out and scrolls.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val list = NewsHrzRecyclerView(activity, null)
        list.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
        // The list is 320 by 100 px.
        activity.setContentView(list, ViewGroup.LayoutParams(320, 100))
        // a drag before the items are there finds no child to snap to
        drag(list, 300F, 250F, 250F)
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3))
        // Five NewsItemHrzLayout items with WRAP_CONTENT width, so each item's own measure sets
        // it.
        list.adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun getItemCount() = 5
            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {}
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
                object : RecyclerView.ViewHolder(NewsItemHrzLayout(activity, null).apply {
                    layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 100)
                }) {}
        }
        // Lets the list lay out its first items.
        shadowOf(getMainLooper()).idle()
        val lm = list.layoutManager as LinearLayoutManager

        // A 200 px drag to the left leaves item 1 at the left edge.
        drag(list, 300F, 250F, 200F, 150F, 100F, 100F)
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals(0, lm.findViewByPosition(1)!!.left)

        // Dragging back to the right brings item 0 to the edge again.
        drag(list, 50F, 100F, 150F, 200F, 250F, 250F)
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals(0, lm.findViewByPosition(0)!!.left)

        // A touch that finds the list between two items (as during a snap) snaps by its own direction.
        list.scrollBy(100, 0)
        drag(list, 250F, 200F, 150F, 100F, 100F)
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals(0, lm.findViewByPosition(1)!!.left)
    }

    /**
     * On a 360dp xxhdpi screen, 1080 px wide, an item is 311/375 of the screen width, whatever the
     * parent offers.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    fun newsItemIsAFixedShareOfTheScreenWidth() {
        val item = NewsItemHrzLayout(app, null)
        // The AT_MOST 100 limit is not applied: the width comes from the screen alone.
        item.measure(MeasureSpec.makeMeasureSpec(100, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(50, MeasureSpec.EXACTLY))
        // 1080 px * 311 / 375 = 895.68
        assertEquals(896, item.measuredWidth)
    }
}
