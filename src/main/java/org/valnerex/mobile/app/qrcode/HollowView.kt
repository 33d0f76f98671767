package org.valnerex.mobile.app.qrcode

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import org.valnerex.mobile.app.R
import org.valnerex.mobile.app.util.DimensionUtils

/** The viewfinder: the screen dimmed around a clear square where the code is to be held. */
class HollowView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    /** The clear square in this view's pixels; null until laid out. */
    var frameRect: Rect? = null
        private set

    /** 1 while scanning (the square is outlined), 0 before. */
    var state = 0

    private val mask = Paint().apply { color = 0x99000000.toInt() }
    private val outline = Paint().apply {
        color = context.getColor(R.color.blue_0f)
        style = Paint.Style.STROKE
        strokeWidth = DimensionUtils.dp2px(context, 2f).toFloat()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        val side = minOf(w, h) * 2 / 3
        val left = (w - side) / 2
        val top = (h - side) / 2
        frameRect = Rect(left, top, left + side, top + side)
    }

    /** Redraws the square for the current state. */
    fun refresh() {
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val f = frameRect ?: return
        canvas.drawRect(0f, 0f, width.toFloat(), f.top.toFloat(), mask)
        canvas.drawRect(0f, f.top.toFloat(), f.left.toFloat(), f.bottom.toFloat(), mask)
        canvas.drawRect(f.right.toFloat(), f.top.toFloat(), width.toFloat(), f.bottom.toFloat(), mask)
        canvas.drawRect(0f, f.bottom.toFloat(), width.toFloat(), height.toFloat(), mask)
        if (state == 1) canvas.drawRect(f, outline)
    }
}
