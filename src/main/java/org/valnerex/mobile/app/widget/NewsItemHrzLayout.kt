/*
 * Item layout whose width is forced to 311/375 of the screen width, whatever width the parent
 * offers, with its content clipped to its outline.
 */
package org.valnerex.mobile.app.widget

import android.content.Context
import android.util.AttributeSet
import androidx.constraintlayout.widget.ConstraintLayout
import kotlin.math.roundToInt

class NewsItemHrzLayout: ConstraintLayout {

    constructor(context: Context, attrs: AttributeSet?): this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int): super(context, attrs, defStyleAttr) {
        clipToOutline = true
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {

        // On a screen 1080 px wide: 1080 * 311 / 375 = 895.68, rounded to 896 px.
        val width = resources.displayMetrics.widthPixels * 311F / 375
        val widthMeasure = MeasureSpec.makeMeasureSpec(width.roundToInt(), MeasureSpec.EXACTLY)
        super.onMeasure(widthMeasure, heightMeasureSpec)
    }

}
