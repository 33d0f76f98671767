/*
 * Keeps the send screen's Done button enabled only while both the amount field and the recipient
 * field hold text.
 */
package org.valnerex.mobile.app.ui

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import org.valnerex.mobile.app.R
import org.valnerex.mobile.app.acty.SendAssetActy

/** Enables Send while both the amount and the address hold text. */
class AmountTextWatcher(private val activity: SendAssetActy) : TextWatcher {

    override fun afterTextChanged(s: Editable?) {
        // Both fields are read afresh on each change and s is ignored, so one watcher can sit on
        // either field; spaces alone count as text.
        activity.findViewById<View>(R.id.btn_done).isEnabled =
            activity.findViewById<EditText>(R.id.edit_amount).text.isNotEmpty() &&
                activity.findViewById<EditText>(R.id.edit_send_to).text.isNotEmpty()
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
}
