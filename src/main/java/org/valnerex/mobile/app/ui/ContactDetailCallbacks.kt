/*
 * Callbacks for the contact detail screen. The observers fill the name, notes, avatar and
 * burn-after-reading controls from the view-model. The runnables write the switch and the bar back
 * through saveBurnSetting, and the menu handler edits or deletes the contact. Every callback looks
 * up the view-model afresh through viewModelOf, which always asks for it under the chat id read
 * from the activity's intent.
 */
package org.valnerex.mobile.app.ui

import android.content.Intent
import android.view.View
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import androidx.lifecycle.Observer
import com.facebook.drawee.view.SimpleDraweeView
import org.valnerex.mobile.app.R
import org.valnerex.mobile.app.acty.AddNewContactActy
import org.valnerex.mobile.app.acty.ContactDetailActy
import org.valnerex.mobile.app.chat.ChatUtils
import org.valnerex.mobile.app.model.ContactViewModel
import org.valnerex.mobile.app.model.ContactViewModel.ContactDataHelper
import org.valnerex.mobile.app.model.ContactViewModel.ContactInfo
import org.valnerex.mobile.app.model.ServiceLocator

/** The detail screen's view-model: the one it obtained under the contact's chat id. */
private fun viewModelOf(acty: ContactDetailActy): ContactViewModel =
    ServiceLocator.obtain(acty, ContactViewModel::class.java, acty, ContactDataHelper.fromIntent(acty.intent).chatId, true)

/** Keeps the burn-after-reading time the switch and the bar show (off: -1). */
private fun saveBurnSetting(acty: ContactDetailActy) {
    val on = acty.findViewById<Switch>(R.id.switch_1).isChecked
    // With the switch off, -1 is saved whatever the bar shows; with it on, the bar's progress is
    // saved as it stands, so progress 30 saves 30.
    viewModelOf(acty).saveBurnAfterReading(if (on) acty.findViewById<SeekBar>(R.id.seek_bar).progress.toLong() else -1L)
}

/** The stored contact is shown once loaded. */
class ContactCallback(private val acty: ContactDetailActy) : Observer<ContactInfo> {
    override fun onChanged(value: ContactInfo) {
        acty.findViewById<TextView>(R.id.text_name).text = value.displayName()
        acty.findViewById<TextView>(R.id.text_notes).text =
            value.notes.takeIf { it.isNotBlank() } ?: acty.getString(R.string.none)
        acty.findViewById<SimpleDraweeView>(R.id.img_avatar).setImageURI(ChatUtils.avatarUri(value), null)
    }
}

/** The stored burn-after-reading time is shown on the switch and the bar. */
class ChannelCallback(private val acty: ContactDetailActy) : Observer<Long> {
    override fun onChanged(value: Long) {
        // Only a positive time counts as on. A stored 0 or -1 leaves the switch off and the bar
        // where it was, so a saved 0 reads back as off.
        acty.findViewById<Switch>(R.id.switch_1).isChecked = value > 0
        if (value > 0) acty.findViewById<SeekBar>(R.id.seek_bar).progress = value.toInt()
    }
}

/** Runs once the bar has been still for a moment: the time is kept. */
class ProgressRunnable(private val acty: ContactDetailActy) : Runnable {
    override fun run() {
        saveBurnSetting(acty)
    }
}

/** Runs when the screen is left, or a while after the last change: the setting is kept. */
class CloseRunnable(private val acty: ContactDetailActy) : Runnable {
    override fun run() {
        saveBurnSetting(acty)
    }
}

/** The menu is offered only for a contact that is stored. */
class ViewModelListener(private val acty: ContactDetailActy) : (Boolean) -> Unit {
    override fun invoke(stored: Boolean) {
        // GONE frees the button's space in the bar, while INVISIBLE would keep it.
        acty.findViewById<View>(R.id.menu_3_dot).visibility = if (stored) View.VISIBLE else View.GONE
    }
}

/** The detail menu: edit the contact (its result comes back as request 1), or delete it. */
class MenuItemCallback(private val acty: ContactDetailActy) : (View) -> Unit {
    override fun invoke(item: View) {
        val vm = viewModelOf(acty)
        when (item.id) {
            R.id.text_edit -> {
                val intent = Intent(acty, AddNewContactActy::class.java)
                intent.putExtra(AddNewContactActy.IS_FOR_EDIT_KEY, true)
                // While the live data has no value yet, the contact from the launching intent is
                // used, so editing works before the first load.
                ContactDataHelper.setData(intent, vm.contactLiveData.value ?: ContactDataHelper.fromIntent(acty.intent))
                AddNewContactActy.launch(acty, intent, true, 1)
            }
            R.id.text_delete -> {
                // finish() follows deleteContact() directly, with no check of its outcome.
                vm.deleteContact()
                acty.finish()
            }
        }
    }
}
