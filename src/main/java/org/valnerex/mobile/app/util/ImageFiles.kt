/*
 * Reads an image's size from its header without decoding pixels. A failed decode leaves -1, which
 * is clamped to 0.
 */
package org.valnerex.mobile.app.util

import android.graphics.BitmapFactory

object ImageFiles {
    /** Width and height of the image file at [path] (0 and 0 when it is not one). */
    fun readSize(path: String): IntArray {
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        BitmapFactory.decodeFile(path, options)
        return intArrayOf(options.outWidth.coerceAtLeast(0), options.outHeight.coerceAtLeast(0))
    }
}
