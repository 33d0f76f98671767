/*
 * Selects the text of a refused input field, choosing the set of fields by whether the screen has
 * an amount field.
 */
package org.valnerex.mobile.app.ui

import android.app.Activity
import android.widget.EditText
import org.valnerex.mobile.app.R

/** Highlights (selects) the refused field: on the send screen 0 amount, 1 fee, 2 address, 3 total
 *  (the amount); on the create screen 0 name, 1 password, 2 confirmation. */
class InputErrorCallback(private val fieldIndex: Int, private val activity: Activity) : Runnable {

    override fun run() {
        // Whether edit_amount is present tells the send screen from the create screen.
        val fields = if (activity.findViewById<EditText>(R.id.edit_amount) != null) {
            intArrayOf(R.id.edit_amount, R.id.edit_amount_fee, R.id.edit_send_to, R.id.edit_amount)
        } else {
            intArrayOf(R.id.edit_wallet_name, R.id.edit_wallet_pwd, R.id.edit_wallet_pwd_2)
        }
        // An index outside the chosen set throws ArrayIndexOutOfBoundsException, for example 3 on
        // the create screen.
        activity.findViewById<EditText>(fields[fieldIndex]).selectAll()
    }
}
