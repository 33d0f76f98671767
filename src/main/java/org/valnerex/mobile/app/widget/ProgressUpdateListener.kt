/*
 * A per-frame animator callback that moves a PathProgressView linearly from fromProgress toward
 * progress, rebuilds its path at that value, asks for a redraw and reports the value shown.
 */
package org.valnerex.mobile.app.widget

import android.animation.ValueAnimator
import hobby.wei.c.widget.PathProgressView

/** Redraws the view at the progress between its start and its target that the animation has reached. */
class ProgressUpdateListener(private val view: PathProgressView) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animation: ValueAnimator) {
        view.animatedFraction = animation.animatedFraction
        // Linear interpolation: from 20 to 80 at fraction 0.25 gives 20 + 60 × 0.25 = 35.
        val shown = view.fromProgress + (view.progress - view.fromProgress) * view.animatedFraction
        view.path.updatePath(shown)
        view.invalidate()
        view.listener?.onProgressAnimated(shown)
    }
}
