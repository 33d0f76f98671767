// Stands in for the kotlin-android-extensions synthetic views of layout m_a_receive_asset (the compiler plugin is gone).
package kotlinx.android.synthetic.main.m_a_receive_asset

import android.app.Activity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import org.valnerex.mobile.app.R

/**
 * Looked up on every read, not cached per activity as the plugin does.
 */
val Activity.layout: View get() = findViewById(R.id.layout)
val Activity.l_title_bar: View get() = findViewById(R.id.l_title_bar)
val Activity.text_addr: TextView get() = findViewById(R.id.text_addr)
val Activity.img_qrcode: ImageView get() = findViewById(R.id.img_qrcode)
val Activity.text_copy: TextView get() = findViewById(R.id.text_copy)
val Activity.btn_done: TextView get() = findViewById(R.id.btn_done)
