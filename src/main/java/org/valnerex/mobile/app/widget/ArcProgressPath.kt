/*
 * Builds the burn clock's paths. init gives both paints the same round-jointed stroke and colour,
 * dims the background paint to alpha 0x40, adds the full ring and starts with updatePath(0F).
 * pointX and pointY give the point on the arc's ellipse for an angle in degrees.
 */
package org.valnerex.mobile.app.widget

import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import hobby.wei.c.widget.PathProgressView
import kotlin.math.cos
import kotlin.math.sin

/** The burn clock: a faint ring, and over it an arc from 12 o'clock with a hand from the centre to its end. */
class ArcProgressPath(val strokeWidth: Float, color: Int) : PathProgressView.ProgressPath() {
    /** Shift of the arc's centre from the box centre. */
    val offset = 0F
    /**
     * This is a copy of bounds taken at construction, so later changes to bounds do not reach it.
     */
    val arcBounds = RectF(bounds)

    init {
        for (paint in arrayOf(progressPaint, backgroundPaint)) {
            paint.isAntiAlias = true
            paint.style = Paint.Style.STROKE
            paint.strokeJoin = Paint.Join.ROUND
            paint.strokeWidth = strokeWidth
            paint.color = color
        }
        backgroundPaint.alpha = 0x40
        backgroundPath.addCircle(arcBounds.centerX(), arcBounds.centerY(), arcBounds.width() / 2, Path.Direction.CW)
        updatePath(0F)
    }

    /**
     * Angles run clockwise from 3 o'clock because y grows downward. An angle of -90 gives centerX,
     * with pointY giving centerY minus half the height, which is the top.
     */
    fun pointX(angleDeg: Float, centerX: Float): Float =
        centerX + arcBounds.width() / 2 * cos(Math.toRadians(angleDeg.toDouble())).toFloat()

    fun pointY(angleDeg: Float, centerY: Float): Float =
        centerY + arcBounds.height() / 2 * sin(Math.toRadians(angleDeg.toDouble())).toFloat()
}
