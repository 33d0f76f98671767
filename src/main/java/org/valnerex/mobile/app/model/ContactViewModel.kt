package org.valnerex.mobile.app.model

import android.content.Intent
import androidx.lifecycle.ViewModel
import org.valnerex.mobile.app.App
import java.io.Serializable

/** The contacts of the current chat account (contact book, contact detail, chats). */
class ContactViewModel : ViewModel() {

    /** One contact: the contact book row, the detail screen and the chat partner. */
    data class ContactInfo(
        val nameFirst: String,
        val nameLast: String,
        val address: String?,
        val chatId: String,
        val notes: String,
        val avatarUri: String?
    ) : Serializable {
        var themeId: Int = 0
        var privateChannelIsInviting: Boolean = false

        val title: String get() = displayName()
        val avatarText: String get() = displayName().take(1).uppercase()

        fun displayName(): String {
            val name = "$nameFirst $nameLast".trim()
            return if (name.isNotEmpty()) name else chatId
        }
    }

    /** The one set of intent keys under which every screen writes and reads a contact. */
    object ContactDataHelper {
        private val CONTACT_KEY = App.keyOf("key.contact_info")

        fun setData(intent: Intent, info: ContactInfo) {
            intent.putExtra(CONTACT_KEY, info)
        }

        fun fromIntent(intent: Intent): ContactInfo {
            @Suppress("DEPRECATION")
            return intent.getSerializableExtra(CONTACT_KEY) as ContactInfo
        }
    }
}
