package org.valnerex.mobile.app.qrcode

import android.graphics.Rect
import android.hardware.Camera
import android.view.SurfaceHolder

/** The device's camera (platform Camera API) that the preview shows and the scan reads frames from. */
@Suppress("DEPRECATION")
class ScanCamera {
    var device: Camera? = null
        private set
    private var viewWidth = 0
    private var viewHeight = 0
    private var framing: IntArray? = null

    /** Opens the camera (once) and previews on [holder]; false when there is no camera. */
    fun open(holder: SurfaceHolder, viewWidth: Int, viewHeight: Int): Boolean {
        if (device == null) {
            device = try {
                Camera.open()
            } catch (e: RuntimeException) {
                null
            }
        }
        val camera = device ?: return false
        this.viewWidth = viewWidth
        this.viewHeight = viewHeight
        camera.setPreviewDisplay(holder)
        camera.startPreview()
        return true
    }

    /** The area to decode, in the preview view's pixels: [width] x [height], centred across, [top] down. */
    fun setFramingRect(width: Int, height: Int, top: Int) {
        framing = intArrayOf(width, height, top)
    }

    /** The framing area in a frame's own pixels; the whole frame when none is set. */
    fun frameRect(frameWidth: Int, frameHeight: Int): Rect {
        val whole = Rect(0, 0, frameWidth, frameHeight)
        val (w, h, top) = framing ?: return whole
        val sx = frameWidth.toFloat() / viewWidth
        val sy = frameHeight.toFloat() / viewHeight
        val left = (viewWidth - w) / 2
        val area = Rect((left * sx).toInt(), (top * sy).toInt(), ((left + w) * sx).toInt(), ((top + h) * sy).toInt())
        return if (area.intersect(whole)) area else whole
    }

    fun requestFrame(callback: Camera.PreviewCallback) {
        device?.setOneShotPreviewCallback(callback)
    }

    fun release() {
        device?.apply {
            setOneShotPreviewCallback(null)
            stopPreview()
            release()
        }
        device = null
    }
}
