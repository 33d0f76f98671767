/*
 * Checks the add/edit contact form on every text change. Both Done views are enabled only when the
 * trimmed first name is non-empty, the chat id matches chatIdRegex, and the address is empty or
 * accepted by Nkn.verifyAddress.
 */
package org.valnerex.mobile.app.ui

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import nkn.Nkn
import org.valnerex.mobile.app.R
import org.valnerex.mobile.app.acty.AddNewContactActy

/**
 * Enables Done once the contact is valid: a first name, a chat id (a public key in hex, with an
 * optional "name." in front) and, when given, a valid wallet address.
 */
class ContactTextWatcher(private val acty: AddNewContactActy) : TextWatcher {
    /**
     * The pattern is one optional dot-free segment ending in a dot, then exactly 64 hex digits.
     * "bob." followed by 64 hex digits passes; "a.b." in front fails, and so do 63 digits.
     */
    private val chatIdRegex = Regex("^([^.]+\\.)?[0-9a-fA-F]{64}$")

    override fun afterTextChanged(s: Editable?) {
        val firstName = acty.findViewById<EditText>(R.id.edit_name_first).text.toString().trim()
        val address = acty.findViewById<EditText>(R.id.edit_address).text.toString().trim()
        val chatId = acty.findViewById<EditText>(R.id.edit_pubkey).text.toString().trim()
        val valid = firstName.isNotEmpty() && chatIdRegex.matches(chatId)
                && (address.isEmpty() || Nkn.verifyAddress(address))
        acty.findViewById<android.view.View>(R.id.btn_done).isEnabled = valid
        acty.findViewById<android.view.View>(R.id.btn_done_text).isEnabled = valid
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
}
