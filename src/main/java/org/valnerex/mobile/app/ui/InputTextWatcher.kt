/*
 * Enables Done while every wallet input that the current screen has is non-empty. Fields the
 * layout lacks are skipped.
 */
package org.valnerex.mobile.app.ui

import android.app.Activity
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import org.valnerex.mobile.app.R

/** Enables the screen's Done button while every one of its wallet fields holds text. */
class InputTextWatcher(private val activity: Activity) : TextWatcher {

    override fun afterTextChanged(s: Editable?) {
        val fields = listOf(R.id.edit_keystore_seed, R.id.edit_wallet_name, R.id.edit_wallet_pwd, R.id.edit_wallet_pwd_2)
            .mapNotNull { activity.findViewById<EditText>(it) }
        activity.findViewById<View>(R.id.btn_done).isEnabled = fields.all { it.text.isNotEmpty() }
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
}
