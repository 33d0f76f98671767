/*
 * Runs a screen for adding a new contact or editing an existing one. The Launcher companion starts
 * it either plainly or for a result, and the flags it puts in the intent are read back lazily.
 * onCreate builds the title bar, attaches one shared text watcher to the five input fields, starts
 * with Done disabled and, in edit mode, fills the fields from the intent's contact. Done first
 * requires an unlocked chat account. It then builds a ContactInfo, posts a background add or
 * update task, returns a result or opens the contact's detail screen, and finishes. A picked
 * avatar arrives through onAvatarPicked and is stored in avatarUri.
 */
package org.valnerex.mobile.app.acty

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.lifecycle.viewModelScope
import org.valnerex.mobile.app.base.ActivityLauncher
import org.valnerex.mobile.app.base.BaseActy2
import org.valnerex.mobile.app.base.applyInsets
import org.valnerex.mobile.app.chat.ChatUtils
import org.valnerex.mobile.app.chat.WalletGate
import org.valnerex.mobile.app.model.AddContactTask
import org.valnerex.mobile.app.model.ContactViewModel
import org.valnerex.mobile.app.model.ServiceLocator
import org.valnerex.mobile.app.model.UpdateContactTask
import org.valnerex.mobile.app.ui.ContactTextWatcher
import org.valnerex.mobile.app.ui.TitleBar
import kotlinx.android.synthetic.main.m_a_contact_add_new.*
import kotlinx.coroutines.CoroutineScope
import org.valnerex.mobile.app.util.ExecutorHolder
import org.valnerex.mobile.app.App
import org.valnerex.mobile.app.R
import java.io.File

class AddNewContactActy : BaseActy2() {

    companion object Launcher : ActivityLauncher {
        val IS_FOR_EDIT_KEY = App.scopedName("key.is_for_edit")

        fun launch(context: Context) {
            launch(context, Intent(context, AddNewContactActy::class.java))
        }

        /**
         * Marks the intent with the contact book's for-result key and passes the request code on
         * to launch.
         */
        fun launchForResult(context: Context,
                          requestCode: Int,) {
            val intent = Intent(context, AddNewContactActy::class.java)
            intent.putExtra(ContactBookActy.IS_FOR_RESULT_KEY, true)
            launch(context, intent, true, requestCode)
        }
    }

    /**
     * Set by launchForResult through the contact book's for-result key.
     */
    private val isForResult: Boolean by lazy {
        intent.getBooleanExtra(ContactBookActy.IS_FOR_RESULT_KEY, false)
    }
    private val isForEdit: Boolean by lazy {
        intent.getBooleanExtra(IS_FOR_EDIT_KEY, false)
    }
    /**
     * Stays null until an avatar is picked or edit mode loads the existing contact's value. It is
     * passed into ContactInfo as it stands.
     */
    private var avatarUri: String? = null
    /**
     * Created lazily on first use. In edit mode its chatId is set from the loaded contact before
     * Done can run.
     */
    private val contactService: ContactViewModel by lazy {
        ServiceLocator.obtain(this, ContactViewModel::class.java, this, null, true)
    }
    /**
     * A single watcher instance is shared by all five edit fields.
     */
    private val textWatcher: ContactTextWatcher by lazy {
        ContactTextWatcher(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.m_a_contact_add_new)
        applyInsets(layout)

        TitleBar(l_title_bar, this).apply {
            setupBack()
            hideMenuButton()
            setTitle(if (isForEdit) R.string.edit_contact_details else R.string.add_new_contact)
        }

        img_avatar.clipToOutline = true
        edit_name_first.addTextChangedListener(textWatcher)
        edit_name_last.addTextChangedListener(textWatcher)
        edit_address.addTextChangedListener(textWatcher)
        edit_pubkey.addTextChangedListener(textWatcher)
        edit_notes.addTextChangedListener(textWatcher)
        btn_camera.setOnClickListener {
            pickAvatar()
        }
        btn_done.setOnClickListener {
            // no chat account unlocked yet: its wallet is unlocked first, then Done runs again
            if (WalletGate.account == null) return@setOnClickListener App.openWallet(this) { btn_done.performClick() }
            // First name, address and public key read text directly. Last name and notes fall back
            // to an empty string when text is null. Every value is trimmed, so "  Ann " becomes
            // "Ann".
            val firstName = edit_name_first.text.toString().trim()
            val lastName = edit_name_last.text?.toString()?.trim() ?: ""
            val address = edit_address.text.toString().trim()
            val pubKey = edit_pubkey.text.toString().trim()
            val notes = edit_notes.text?.toString()?.trim() ?: ""
            val contact = ContactViewModel.ContactInfo(
                firstName, lastName, address, pubKey, notes, avatarUri
            )

            // Each branch only posts its task to the background executor. The result intent or
            // detail launch therefore goes ahead without waiting for the save, and finish() ends
            // the screen in every branch.
            if(isForResult){
                ExecutorHolder.background.post(AddContactTask(contactService, contact))
                val intent = Intent()
                ContactViewModel.ContactDataHelper.setData(intent, contact)
                setResult(Activity.RESULT_OK, intent)
            }
            else{
                if (isForEdit) {
                    // Edit mode calls deleteContact on the service, whose chatId was set in
                    // onCreate, before posting the update task.
                    contactService.deleteContact()
                    ExecutorHolder.background.post(UpdateContactTask(contactService, false, contact))
                    val intent = Intent()
                    ContactViewModel.ContactDataHelper.setData(intent, contact)
                    setResult(Activity.RESULT_OK, intent)
                }
                else{
                    ExecutorHolder.background.post(AddContactTask(contactService, contact))
                    ContactDetailActy.launch(this, contact)
                }
            }
            finish()
        }
        
        // btn_done_text copies the button's state only once here; a later change to btn_done is
        // not mirrored by this line.
        with(btn_done) {
            isEnabled = false
        }
        btn_done_text.isEnabled = btn_done.isEnabled

        // The watchers were attached above, so these setText calls already reach them. The address
        // field is disabled, and the public key field is filled from chatId.
        if (isForEdit) {
            val contact = ContactViewModel.ContactDataHelper.fromIntent(intent)
            contactService.chatId = contact.chatId
            edit_name_first.setText(contact.nameFirst)
            edit_name_last.setText(contact.nameLast)
            edit_address.setText(contact.address)
            edit_pubkey.setText(contact.chatId)
            edit_notes.setText(contact.notes)
            img_avatar.setImageURI(ChatUtils.avatarUri(contact), null)
            avatarUri = contact.avatarUri

            with(edit_address) {
                isEnabled = false
            }
        }

        focusEditText(edit_name_first)
    }

    private fun pickAvatar() {
        // Without permission this does nothing here; the picker launches only when hasPermission
        // is true.
        if (imagePicker().hasPermission())
            imagePicker().launch()
    }

    override fun onAvatarPicked(success: Boolean, path: String?) {
    if (success) {
        avatarUri = path
        // A true success with a null path makes the !! throw.
        img_avatar.setImageURI(Uri.fromFile(File(path!!)), null)
    }
    }

    /**
     * Coroutine work for this screen uses the contact service's viewModelScope.
     */
    override fun scope(): CoroutineScope = contactService.viewModelScope

    override fun pageTag() = "contact"
}
