/*
 * Wraps a gallery pick in two steps that the screen runs itself: hasPermission first, then launch
 * once it returns true. One request code serves both the permission request and the pick. The
 * permission's answer arrives in the activity's own permission callback, not here. The pick's
 * result reaches onPicked only when the activity forwards onActivityResult.
 */
package org.valnerex.mobile.app.base

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri

/**
 * Picks an image from the device's gallery for the screen, once the storage permission is granted;
 * the chosen image (null when none) goes to [onPicked].
 */
class ImagePicker(private val activity: Activity, private val onPicked: (Uri?) -> Unit) {

    /** True when the permission is granted; otherwise asks for it. */
    fun hasPermission(): Boolean {
        if (activity.checkSelfPermission(PERMISSION) == PackageManager.PERMISSION_GRANTED) {
            return true
        }
        // The answer comes later, so false here means the permission was asked for, not refused.
        activity.requestPermissions(arrayOf(PERMISSION), REQUEST_CODE)
        return false
    }

    fun launch() {
        val intent = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        activity.startActivityForResult(intent, REQUEST_CODE)
    }

    /** Takes the picker's result; false for another request. */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        if (requestCode != REQUEST_CODE) return false
        // A cancelled pick, or one without data, reaches onPicked as null.
        onPicked(if (resultCode == Activity.RESULT_OK) data?.data else null)
        return true
    }

    companion object {
        const val REQUEST_CODE = 0x1a7
        private const val PERMISSION = Manifest.permission.READ_EXTERNAL_STORAGE
    }
}
