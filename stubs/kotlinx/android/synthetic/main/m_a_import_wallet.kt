// Stands in for the kotlin-android-extensions synthetic views of layout m_a_import_wallet (the compiler plugin is gone).
package kotlinx.android.synthetic.main.m_a_import_wallet

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.ToggleButton
import org.valnerex.mobile.app.R

/**
 * Every read repeats findViewById, whereas the plugin caches each found view per activity.
 */
val Activity.layout: View get() = findViewById(R.id.layout)
val Activity.l_title_bar: View get() = findViewById(R.id.l_title_bar)
val Activity.l_radio_group: RadioGroup get() = findViewById(R.id.l_radio_group)
val Activity.text_import_title: TextView get() = findViewById(R.id.text_import_title)
val Activity.text_import_desc: TextView get() = findViewById(R.id.text_import_desc)
val Activity.text_keystore_seed: TextView get() = findViewById(R.id.text_keystore_seed)
val Activity.edit_keystore_seed: EditText get() = findViewById(R.id.edit_keystore_seed)
val Activity.icon_eye: ToggleButton get() = findViewById(R.id.icon_eye)
val Activity.btn_done: TextView get() = findViewById(R.id.btn_done)
val Activity.edit_wallet_pwd: EditText get() = findViewById(R.id.edit_wallet_pwd)
val Activity.edit_wallet_name: EditText get() = findViewById(R.id.edit_wallet_name)
