/*
 * Turns a picked image into a bounded JPEG on disk. compressAndSend reads the image size, decodes
 * it subsampled, scales it to fit, writes it under imageDir and reports the path. The file work
 * runs on Dispatchers.IO, and the callback runs back in the given scope's context.
 */
package org.valnerex.mobile.app.chat

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.valnerex.mobile.app.App
import org.valnerex.mobile.app.model.ImageSendCallback
import java.io.File
import java.util.UUID
import kotlin.math.min
import kotlin.math.roundToInt

object MediaFiles {
    /** Where an account's received images are kept. */
    fun imageDir(accountHash: String): File = File(App.Paths.accountDir(accountHash), "image")

    /**
     * Scales the picked image down to fit [maxWidth] x [maxHeight], keeps it as a JPEG among the
     * account's images and hands its path (null when it could not be read) to [callback].
     */
    fun compressAndSend(context: Context, uri: Uri, accountHash: String, scope: CoroutineScope,
                        maxWidth: Int, maxHeight: Int, callback: ImageSendCallback) {
        // Launched in the caller's scope, so cancelling that scope also drops the callback.
        scope.launch {
            val path = withContext(Dispatchers.IO) {
                try {
                    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                    // This first pass decodes only the bounds, filling outWidth and outHeight
                    // without allocating pixels. The stream is opened again for the real decode
                    // because one read uses it up.
                    context.contentResolver.openInputStream(uri)!!.use { BitmapFactory.decodeStream(it, null, bounds) }
                    var sample = 1
                    // The sample doubles while the next halving would still reach the limit.
                    // Example: 4000x3000 into 1000x1000 gives 2000 and then 1000, both still at
                    // least 1000, so the sample becomes 4. At 8 the sizes would be 500 and 375, so
                    // the decode is 1000x750.
                    while (bounds.outWidth / (sample * 2) >= maxWidth || bounds.outHeight / (sample * 2) >= maxHeight) {
                        sample *= 2
                    }
                    val options = BitmapFactory.Options().apply { inSampleSize = sample }
                    val bitmap = context.contentResolver.openInputStream(uri)!!.use { BitmapFactory.decodeStream(it, null, options) }!!
                    // Capped at 1, so an image is never enlarged. In the 1000x750 example both
                    // ratios are at least 1, and the bitmap is kept as decoded.
                    val scale = min(1F, min(maxWidth.toFloat() / bitmap.width, maxHeight.toFloat() / bitmap.height))
                    val scaled = if (scale < 1F) {
                        Bitmap.createScaledBitmap(bitmap, (bitmap.width * scale).roundToInt(), (bitmap.height * scale).roundToInt(), true)
                    } else {
                        bitmap
                    }
                    // A random name keeps images from overwriting each other.
                    val file = File(imageDir(accountHash), UUID.randomUUID().toString() + ".jpg")
                    // The image folder is created on first use.
                    file.parentFile!!.mkdirs()
                    file.outputStream().use { scaled.compress(Bitmap.CompressFormat.JPEG, 80, it) }
                    file.path
                } catch (e: Exception) {
                    null
                }
            }
            callback(path)
        }
    }
}
