/*
 * Runnables that call ContactViewModel's blocking methods, for posting to the background worker;
 * LoadContactTask also reports refresh's result on the main thread.
 */
package org.valnerex.mobile.app.model

import org.valnerex.mobile.app.App
import org.valnerex.mobile.app.model.ContactViewModel.ContactInfo

/** Reloads the contacts off the main thread. */
class ContactRefreshTask(private val vm: ContactViewModel) : Runnable {
    override fun run() {
        vm.refresh()
    }
}

class AddContactTask(private val vm: ContactViewModel, private val info: ContactInfo) : Runnable {
    override fun run() {
        // Always stores the contact as an ordinary one, never as the account's own profile.
        vm.save(false, info)
    }
}

/** Stores a changed contact, or with [isMe] the account's own profile. */
class UpdateContactTask(private val vm: ContactViewModel, private val isMe: Boolean, private val info: ContactInfo) : Runnable {
    override fun run() {
        vm.save(isMe, info)
    }
}

/** Loads the contact the view-model shows, then tells [listener] on the main thread whether it is stored. */
class LoadContactTask(private val vm: ContactViewModel, private val listener: (Boolean) -> Unit) : Runnable {
    override fun run() {
        val found = vm.refresh()
        // found is also false when there is no chat account to read from.
        App.mainHandler().post { listener(found) }
    }
}
