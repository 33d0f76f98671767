/*
 * Builds a one-button alert from the seed string kept in the fragment arguments; as a
 * DialogFragment it is rebuilt from the same arguments after a configuration change.
 */
package org.valnerex.mobile.app.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import org.valnerex.mobile.app.App
import org.valnerex.mobile.app.R

/** Shows the wallet seed passed in its arguments under [seedKey], for the user to write down. */
class SeedDialog : DialogFragment() {

    /**
     * requireArguments throws when no arguments were set, while a missing seed string only leaves
     * the message empty.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.seed)
            .setMessage(requireArguments().getString(seedKey))
            .setPositiveButton(android.R.string.ok, null)
            .create()

    companion object {
        val seedKey = App.scopedName("key.seed_dialog_seed")
    }
}
