package org.valnerex.mobile.app.qrcode

import android.hardware.Camera
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import com.google.zxing.BinaryBitmap
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader

/**
 * One scan: takes preview frames from the camera one at a time, decodes the framing area with zxing
 * on a thread of its own, and reports on the main thread; after a frame without a code it asks for the next.
 */
@Suppress("DEPRECATION")
class ScanSession(private val camera: ScanCamera, var callback: ScanCallback?) : Camera.PreviewCallback {

    interface ScanCallback {
        fun onResult(result: ScanResult)
        fun onFailed()
    }

    private val thread = HandlerThread("qr-decode").apply { start() }
    private val decoder = Handler(thread.looper)
    private val main = Handler(Looper.getMainLooper())
    @Volatile
    private var quit = false

    fun start() {
        camera.requestFrame(this)
    }

    override fun onPreviewFrame(data: ByteArray, device: Camera) {
        val size = device.parameters.previewSize
        decoder.post { decode(data, size.width, size.height) }
    }

    private fun decode(data: ByteArray, width: Int, height: Int) {
        val area = camera.frameRect(width, height)
        val text = try {
            val source = PlanarYUVLuminanceSource(data, width, height, area.left, area.top, area.width(), area.height(), false)
            QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source))).text
        } catch (e: ReaderException) {
            null
        }
        main.post {
            if (quit) return@post
            if (text != null) {
                callback?.onResult(ScanResult(text))
            } else {
                callback?.onFailed()
                camera.requestFrame(this)
            }
        }
    }

    fun quit() {
        quit = true
        thread.quitSafely()
    }
}
