/*
 * Ties a scan session to the life of the view's drawing surface. startPreview records the wish to
 * run; whichever comes last, that call or surfaceCreated, opens the camera at the view's size and
 * starts a ScanSession. When the surface is destroyed, the session quits and the camera is
 * released while state stays 1, so a re-created surface starts a fresh session.
 */
package org.valnerex.mobile.app.qrcode

import android.content.Context
import android.util.AttributeSet
import android.view.SurfaceHolder
import android.view.SurfaceView

/** Shows the camera preview and runs a scan session over it once its surface exists. */
class CameraPreviewView(context: Context, attrs: AttributeSet?) : SurfaceView(context, attrs), SurfaceHolder.Callback {

    val camera: ScanCamera? = ScanCamera()

    /** The running scan; null while stopped. */
    var session: ScanSession? = null

    /** Where the scan's results go. */
    var scanCallback: ScanSession.ScanCallback? = null

    /** 1 while the preview should run, 0 when stopped. */
    var state = 0

    private var surfaceReady = false

    init {
        holder.addCallback(this)
    }

    /** Starts the preview and a scan, now or as soon as the surface is created. */
    fun startPreview() {
        state = 1
        val cam = camera ?: return
        // The session == null check stops a repeated call from starting a second session.
        if (surfaceReady && session == null && cam.open(holder, width, height)) {
            session = ScanSession(cam, scanCallback).also { it.start() }
        }
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        surfaceReady = true
        if (state == 1) startPreview()
    }

    /**
     * Size changes after creation do not reopen the camera.
     */
    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        surfaceReady = false
        session?.quit()
        session = null
        camera?.release()
    }
}
