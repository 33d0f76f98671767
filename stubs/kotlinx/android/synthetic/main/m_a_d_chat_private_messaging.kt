// Stands in for the kotlin-android-extensions synthetic views of layout m_a_d_chat_private_messaging.
package kotlinx.android.synthetic.main.m_a_d_chat_private_messaging

import android.app.Activity
import android.widget.EditText
import android.widget.ImageButton
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import org.valnerex.mobile.app.R

/**
 * Uncached: this stub looks up each view on every read, while the plugin keeps found views per
 * activity.
 */
val Activity.l_title_bar_d_chat: ConstraintLayout get() = findViewById(R.id.l_title_bar_d_chat)
val Activity.recycler_view: RecyclerView get() = findViewById(R.id.recycler_view)
val Activity.btn_send: ImageButton get() = findViewById(R.id.btn_send)
val Activity.btn_camera: ImageButton get() = findViewById(R.id.btn_camera)
val Activity.btn_emoji: ImageButton get() = findViewById(R.id.btn_emoji)
val Activity.edit: EditText get() = findViewById(R.id.edit)
