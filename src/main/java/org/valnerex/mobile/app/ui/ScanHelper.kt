/*
 * Runs the QR scan flow for an activity. The activity calls permission.ensureGranted first and
 * calls startScan itself when that returns true. Otherwise it must forward
 * onRequestPermissionsResult to permission.onResult, which starts the scan once the camera is
 * granted. The scanner's reply must likewise be forwarded from onActivityResult to
 * handleActivityResult.
 */
package org.valnerex.mobile.app.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import org.valnerex.mobile.app.acty.CameraScanningActy

/** Starts the QR scanner for a result and hands its text back; asks for the camera first. */
class ScanHelper(private val activity: Activity) {

    val permission = CameraPermission()

    inner class CameraPermission {
        /** True when the camera may be used; otherwise asks for it and the answer comes to [onResult]. */
        fun ensureGranted(): Boolean {
            if (activity.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) return true
            activity.requestPermissions(arrayOf(Manifest.permission.CAMERA), REQUEST_CAMERA)
            return false
        }

        /** Starts the scan once the camera is granted. */
        fun onResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
            // A denied prompt, or one with empty results, starts nothing.
            if (requestCode == REQUEST_CAMERA && grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) startScan()
        }
    }

    fun startScan() {
        activity.startActivityForResult(Intent(activity, CameraScanningActy::class.java), REQUEST_SCAN)
    }

    /** True when the result is the scanner's; its text, if any, goes to [onText]. */
    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?, onText: (String) -> Unit): Boolean {
        // A scanner result counts as handled even when it was cancelled or has no text. onText
        // runs only for RESULT_OK with a non-null string.
        if (requestCode != REQUEST_SCAN) return false
        if (resultCode == Activity.RESULT_OK) data?.getStringExtra(CameraScanningActy.RESULT_CONTENT_KEY)?.let(onText)
        return true
    }

    companion object {
        /**
         * The two codes keep the permission reply and the activity result apart.
         */
        const val REQUEST_SCAN = 0x51
        const val REQUEST_CAMERA = 0x52
    }
}
