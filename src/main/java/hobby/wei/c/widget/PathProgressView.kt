/*
 * Draws a progress shape that is kept in `path`, first its background path and then the progress
 * path itself. setProgress takes a new value and either rebuilds the path at once or restarts a
 * single reused 0-to-1 ValueAnimator whose listeners receive this view. onSizeChanged turns the
 * view's inner size into a scale matrix over the path's 100 by 100 bounds. onDraw applies that
 * scale after moving past the padding and half the stroke width. `path` must be assigned before
 * any of these run.
 */
package hobby.wei.c.widget

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import org.valnerex.mobile.app.widget.ArcProgressPath
import org.valnerex.mobile.app.widget.ProgressAnimatorListener
import org.valnerex.mobile.app.widget.ProgressUpdateListener

/**
 * @property path to setup progress shape.
 */
open class PathProgressView : View {
    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttrs: Int) : super(
        context, attrs, defStyleAttrs
    ) {
        setWillNotDraw(false)
    }

    /**
     * lateinit: reading it before assignment throws UninitializedPropertyAccessException, so
     * setProgress, onSizeChanged and onDraw all need it set first.
     */
    lateinit var path: ProgressPath
    internal var progress = 0F
    var fromProgress = 0F
    var animatedFraction = 0F
    var progressDelta = 0F
    var progressAnimator: ValueAnimator? = null
    var listener: ProgressListener? = null
    val transformMatrix = Matrix()
    var animated = true

    /** Returns false when the progress is NaN or unchanged. */
    open fun setProgress(targetProgress: Float): Boolean {
        if (targetProgress.isNaN()) {
            return false
        }

        // A NaN or unchanged target returns false without touching the animator or the path.
        if (targetProgress != progress) {
            // With a change still under way (fraction below 1), the new start is the point already
            // reached. For example, from 0 toward 0.5 at fraction 0.5, fromProgress becomes 0.25,
            // so a new target of 0.75 gives a delta of 0.5.
            if (animatedFraction >= 1) {
                fromProgress = progress
            } else {
                fromProgress += (progress - fromProgress) * animatedFraction
            }
            progressDelta = Math.abs(targetProgress - fromProgress)
            progress = targetProgress
            var updateAsync = false
            if (animated) {
                var animator = progressAnimator
                if (animator == null) {
                    animator = ValueAnimator.ofFloat(0F, 1F)
                    animator.addUpdateListener(ProgressUpdateListener(this))
                    animator.addListener(ProgressAnimatorListener(this))
                    progressAnimator = animator
                }
                // The duration scales with distance: a delta of 0.5 gives 150 + 10 = 160 ms. The
                // extra 10 ms keeps it above zero when the delta is 0, which happens when the
                // interrupted point already equals the new target.
                animator.duration = (progressDelta * 300).toInt() + 10L
                animator.start()
                updateAsync = true
            }

            // Without animation the path is rebuilt synchronously and a redraw is requested.
            // Otherwise the animator's listeners take over.
            if (!updateAsync) {
                path.updatePath(targetProgress)
                invalidate()
            }
            return true
        }
        return false
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The translate and concat below are undone by restoreToCount, so they never accumulate
        // across frames.
        val restoreCount = canvas.save()

        val padding = (path as ArcProgressPath).strokeWidth / 2
        canvas.translate(
            paddingLeft.toFloat() + padding,
            paddingTop.toFloat() + padding
        )
        canvas.concat(transformMatrix)

        path.apply {
            canvas.drawPath(backgroundPath, backgroundPaint)
            canvas.drawPath(this, progressPaint)
        }

        canvas.restoreToCount(restoreCount)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Each axis scales the inner size, without padding and stroke, onto bounds plus stroke.
        // For example, w = 220 with 10 px padding on each side and a stroke of 20 gives (220 - 20
        // - 20) / (100 + 20) = 1.5.
        transformMatrix.setScale(
            (w - paddingLeft - paddingRight - (path as ArcProgressPath).strokeWidth) / (path.bounds.width() + (path as ArcProgressPath).strokeWidth),
            (h - paddingTop - paddingBottom - (path as ArcProgressPath).strokeWidth) / (path.bounds.height() + (path as ArcProgressPath).strokeWidth)
        )
    }

    abstract class ProgressPath : Path() {
        val bounds = RectF(0F, 0F, 100F, 100F)
        /**
         * Computed once from the fixed 0..100 bounds, so both are 50.
         */
        val centerX = bounds.centerX()
        val centerY = bounds.centerY()
        val progressPaint = Paint()
        val backgroundPaint = Paint()
        val backgroundPath = Path()

        // Arc (or full circle) for the progress, plus a line from the centre to the arc's end.
        open fun updatePath(progress: Float) {
            reset()
            val arcPath = this as ArcProgressPath
            val sweepAngle = 360 * progress
            // At 1 or more a full circle is added instead of an arc.
            if (progress >= 1) {
                arcPath.addCircle(
                    arcPath.arcBounds.centerX(),
                    arcPath.arcBounds.centerY(),
                    arcPath.arcBounds.width() / 2,
                    Path.Direction.CCW
                )
            } else {
                arcPath.addArc(arcPath.arcBounds, -90F, sweepAngle)
            }
            arcPath.moveTo(arcPath.centerX + arcPath.offset, arcPath.offset + arcPath.centerY)
            // The arc starts at -90 degrees, so progress 0.25 sweeps 90 degrees and ends at angle
            // 0. The line is then drawn from the offset centre to the point that pointX and pointY
            // give for that angle.
            val endAngle = sweepAngle + -90F
            arcPath.lineTo(
                arcPath.pointX(endAngle, arcPath.centerX) + arcPath.offset,
                arcPath.pointY(endAngle, arcPath.centerY) + arcPath.offset
            )
            arcPath.close()
        }
    }

    interface ProgressListener {
        fun onProgressChanged(progress: Float)
        fun onProgressAnimated(progress: Float)
    }
}
