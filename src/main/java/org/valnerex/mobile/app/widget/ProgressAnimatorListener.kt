/*
 * An animator end callback that passes a PathProgressView's progress field to its listener, and
 * reports nothing when no listener is set.
 */
package org.valnerex.mobile.app.widget

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import hobby.wei.c.widget.PathProgressView

/** Tells the view's listener the target once the animation has reached it. */
class ProgressAnimatorListener(private val view: PathProgressView) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        view.listener?.onProgressChanged(view.progress)
    }
}
