/*
 * Opens a camera preview that scans inside the on-screen hollow frame and returns the first
 * result's content to the caller under RESULT_CONTENT_KEY with RESULT_OK. Setup waits for the
 * first layout of hollow_view, because it needs the frame rectangle and the measured sizes.
 * configureScanner then maps the frame into preview coordinates, sets the framing rect, registers
 * a ScanResultReceiver and starts the preview. layoutReady records that setup has run, so onPause
 * and onResume only stop or restart a camera that has been configured.
 */
package org.valnerex.mobile.app.acty

import android.app.Activity
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.view.View
import org.valnerex.mobile.app.base.BaseActy
import kotlinx.android.synthetic.main.m_a_camera_scanning.*
import org.valnerex.mobile.app.qrcode.ScanSession
import org.valnerex.mobile.app.qrcode.ScanResult
import org.valnerex.mobile.app.App
import org.valnerex.mobile.app.R

class CameraScanningActy : BaseActy() {
    companion object {
        val RESULT_CONTENT_KEY = App.scopedName("result_content")

        private fun configureScanner(activity: CameraScanningActy) {
            // Works on a copy, so the offset below does not move the hollow view's own frameRect.
            // For example, a preview 1080 px wide around a hollow view 1000 px wide shifts the
            // frame (1080-1000)/2 = 40 px right.
            val scanningRect = Rect(activity.hollow_view.frameRect!!)
            // Move the hollow frame into the camera preview's coordinates
            scanningRect.offset(
                (activity.camera_preview.measuredWidth - activity.hollow_view.measuredWidth) / 2,
                (activity.camera_preview.measuredHeight - activity.hollow_view.measuredHeight) / 2
            )
            val hollowView = activity.hollow_view
            // The state is written only when it differs, and the view is refreshed only when it
            // has a frame.
            if (hollowView.state != 1) {
                hollowView.state = 1
                if (hollowView.frameRect != null) hollowView.refresh()
            }
            // Only the width, height and top of the mapped frame are passed. The left offset is
            // not used.
            activity.camera_preview.camera?.setFramingRect(scanningRect.width(), scanningRect.height(), scanningRect.top)
            val receiver = ScanResultReceiver(activity)
            // One receiver is set both on the preview and on any current session.
            activity.camera_preview.scanCallback = receiver
            activity.camera_preview.session?.callback = receiver
            activity.camera_preview.startPreview()
        }
    }

    private var layoutReady = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTheme(R.style.AppTheme_NoActionBar)
        setContentView(R.layout.m_a_camera_scanning)
        applyInsets(layout)
        hollow_view.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            override fun onLayoutChange(
                v: View?,
                left: Int,
                top: Int,
                right: Int,
                bottom: Int,
                oldLeft: Int,
                oldTop: Int,
                oldRight: Int,
                oldBottom: Int
            ) {
                // Runs on the first layout change only, since the listener removes itself straight
                // after.
                configureScanner(this@CameraScanningActy)

                layoutReady = true

                hollow_view.removeOnLayoutChangeListener(this)
            }
        })
    }

    override fun onPause() {
        // Before the first layout nothing was configured, so nothing is stopped or released.
        if (layoutReady) {
            val preview = camera_preview
            preview.state = 0
            preview.camera?.release()
            val session = preview.session
            if (session != null) {
                session.quit()
                preview.session = null
            }
        }

        super.onPause()
    }

    override fun onResume() {
        super.onResume()

        // The first start comes from the layout listener. This restarts the preview only after
        // configureScanner has run.
        if (layoutReady) camera_preview.startPreview()
    }

    private class ScanResultReceiver(private val activity: Activity) : ScanSession.ScanCallback {
        /**
         * The first result delivered ends the screen, returning RESULT_OK and the scanned content.
         */
        override fun onResult(result: ScanResult) {
            Intent().apply {
                putExtra(RESULT_CONTENT_KEY, result.content)
                activity.setResult(Activity.RESULT_OK, this)
                activity.finish()
            }
        }

        /**
         * Does nothing, so a failed scan neither sets a result nor finishes the activity.
         */
        override fun onFailed() {
        }
    }
}
