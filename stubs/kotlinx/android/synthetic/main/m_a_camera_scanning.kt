// Stands in for the kotlin-android-extensions synthetic views of layout m_a_camera_scanning (the compiler plugin is gone).
package kotlinx.android.synthetic.main.m_a_camera_scanning

import android.app.Activity
import android.view.View
import org.valnerex.mobile.app.qrcode.CameraPreviewView
import org.valnerex.mobile.app.qrcode.HollowView
import org.valnerex.mobile.app.R

/**
 * Each property calls findViewById on every read, while the plugin caches each view per id in the
 * activity after the first lookup.
 */
val Activity.layout: View get() = findViewById(R.id.layout)
val Activity.hollow_view: HollowView get() = findViewById(R.id.hollow_view)
val Activity.camera_preview: CameraPreviewView get() = findViewById(R.id.camera_preview)
