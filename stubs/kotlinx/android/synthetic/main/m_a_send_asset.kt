// Stands in for the kotlin-android-extensions synthetic views of layout m_a_send_asset (the compiler plugin is gone).
package kotlinx.android.synthetic.main.m_a_send_asset

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import org.valnerex.mobile.app.R

/**
 * These look up the view on every read; the plugin caches each one per activity after the first
 * find.
 */
val Activity.layout: View get() = findViewById(R.id.layout)
val Activity.l_title_bar: View get() = findViewById(R.id.l_title_bar)
val Activity.edit_send_to: EditText get() = findViewById(R.id.edit_send_to)
val Activity.edit_amount: EditText get() = findViewById(R.id.edit_amount)
val Activity.edit_amount_fee: EditText get() = findViewById(R.id.edit_amount_fee)
val Activity.text_miner_fee: TextView get() = findViewById(R.id.text_miner_fee)
val Activity.seek_bar: SeekBar get() = findViewById(R.id.seek_bar)
val Activity.icon_contact_book: ImageView get() = findViewById(R.id.icon_contact_book)
val Activity.text_max: TextView get() = findViewById(R.id.text_max)
val Activity.btn_done: TextView get() = findViewById(R.id.btn_done)
val Activity.l_seek_bar: View get() = findViewById(R.id.l_seek_bar)
val Activity.text_available_value: TextView get() = findViewById(R.id.text_available_value)
