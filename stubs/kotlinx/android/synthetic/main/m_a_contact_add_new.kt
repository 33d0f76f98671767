// Stands in for the kotlin-android-extensions synthetic views of layout m_a_contact_add_new.
package kotlinx.android.synthetic.main.m_a_contact_add_new

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.facebook.drawee.view.SimpleDraweeView
import org.valnerex.mobile.app.R

/**
 * No cache: findViewById runs on every read, where the plugin keeps each found view per activity.
 */
val Activity.layout: View get() = findViewById(R.id.layout)
val Activity.l_title_bar: View get() = findViewById(R.id.l_title_bar)
val Activity.img_avatar: SimpleDraweeView get() = findViewById(R.id.img_avatar)
val Activity.edit_name_first: EditText get() = findViewById(R.id.edit_name_first)
val Activity.edit_name_last: EditText get() = findViewById(R.id.edit_name_last)
val Activity.edit_address: EditText get() = findViewById(R.id.edit_address)
val Activity.edit_pubkey: EditText get() = findViewById(R.id.edit_pubkey)
val Activity.edit_notes: EditText get() = findViewById(R.id.edit_notes)
val Activity.btn_camera: View get() = findViewById(R.id.btn_camera)
val Activity.btn_done: View get() = findViewById(R.id.btn_done)
val Activity.btn_done_text: TextView get() = findViewById(R.id.btn_done_text)
