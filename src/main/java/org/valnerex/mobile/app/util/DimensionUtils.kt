/*
 * Converts dp to pixels with rounding: 10dp at density 2.75 gives 27.5, which becomes 28.
 */
package org.valnerex.mobile.app.util

import android.content.Context
import kotlin.math.roundToInt

object DimensionUtils {
    /** dp to whole pixels for the context's display density. */
    fun dp2px(context: Context, dp: Float): Int = (dp * context.resources.displayMetrics.density).roundToInt()
}
