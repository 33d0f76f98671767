/*
 * Contact data for the screens, read from the chat account's database. refresh fills the contact
 * list, the account's own profile, the members of topic, and the single contact chatId with its
 * burn time. save and the burn-time change write back and then refresh. The public entry points
 * post work to the background worker, while refresh and save block on the thread that calls them,
 * which is the worker when they run through ContactTasks. The chatId, topic and account set
 * beforehand decide what a load reads.
 */
package org.valnerex.mobile.app.model

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Base64
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import nkn.Account
import nkn.Nkn
import org.valnerex.mobile.app.App
import org.valnerex.mobile.app.chat.ChatRoute
import org.valnerex.mobile.app.chat.ChatUtils
import org.valnerex.mobile.app.chat.WalletGate
import org.valnerex.mobile.app.data.ContactStore
import org.valnerex.mobile.app.data.MessageOptions
import org.valnerex.mobile.app.data.MessageStore
import org.valnerex.mobile.app.data.SubscriptionStore
import org.valnerex.mobile.app.data.entity.ContactType
import org.valnerex.mobile.app.data.entity.ContentType
import org.valnerex.mobile.app.data.entity.DeliveryStatus
import org.valnerex.mobile.app.model.db.Contact
import org.valnerex.mobile.app.model.db.Message
import org.valnerex.mobile.app.util.ExecutorHolder
import org.valnerex.mobile.app.util.JsonCodec
import org.valnerex.mobile.app.util.PubKeys
import java.io.Serializable
import java.util.UUID

/**
 * The contacts of the chat account (the one bound with [loadAccount], else the unlocked chat
 * account), kept in its chat database. Reads and writes run on the background worker.
 */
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
        /**
         * Body properties stay out of the data class's equals, hashCode and copy, but
         * serialization still carries them in the intent extra.
         */
        var themeId: Int = 0
        var privateChannelIsInviting: Boolean = false

        val title: String get() = displayName()
        /**
         * Empty when both names and the chat id are empty.
         */
        val avatarText: String get() = displayName().take(1).uppercase()

        /**
         * For example, "Ann" and "" trim to "Ann", and two blank names give the chat id.
         */
        fun displayName(): String {
            val name = "$nameFirst $nameLast".trim()
            return if (name.isNotEmpty()) name else chatId
        }
    }

    /** The one set of intent keys under which every screen writes and reads a contact. */
    object ContactDataHelper {
        private val CONTACT_KEY = App.scopedName("key.contact_info")

        fun setData(intent: Intent, info: ContactInfo) {
            intent.putExtra(CONTACT_KEY, info)
        }

        /**
         * An intent without the extra throws on the cast, so only intents written by setData
         * should be read here.
         */
        fun fromIntent(intent: Intent): ContactInfo {
            @Suppress("DEPRECATION")
            return intent.getSerializableExtra(CONTACT_KEY) as ContactInfo
        }
    }

    /** The contact this screen shows. */
    var chatId: String = ""

    private var account: Account? = null
    /**
     * The application stays in use until loadAccount swaps in the activity's application context.
     */
    private var context: Context = App.instance

    val contactLiveData = MutableLiveData<ContactInfo>()

    /** The burn-after-reading seconds set for [chatId] (0 or less: off). */
    val burnSecondsLiveData = MutableLiveData<Long>()

    /** The channel whose members [members] lists ("" for none). */
    var topic: String = ""

    val members = MutableLiveData<List<ContactInfo>>()

    private val contacts = MutableLiveData<List<ContactInfo>>()
    private val chatInfo = MutableLiveData<ContactInfo?>()

    fun loadAccount(activity: Activity, account: Account) {
        context = activity.applicationContext
        this.account = account
    }

    /** The contacts, loaded on first request. */
    fun contactList(): LiveData<List<ContactInfo>> {
        // Loads only while nothing has been posted yet; after that, calls return the posted list
        // until reload runs.
        if (contacts.value == null) reload()
        return contacts
    }

    /** The account's own profile, loaded on first request; a blank one (the chat id last chosen) when none is kept. */
    fun chatInfoLiveData(): LiveData<ContactInfo?> {
        // refresh never posts null here, so this loads again only while no account has been found.
        if (chatInfo.value == null) reload()
        return chatInfo
    }

    fun reload() {
        ExecutorHolder.background.post(ContactRefreshTask(this))
    }

    /** Drops the contact [chatId]. */
    fun deleteContact() {
        val chatId = chatId
        // chatId is captured first, so a later change cannot redirect the delete.
        ExecutorHolder.background.post { store()?.delete(chatId) }
    }

    /**
     * Looked up on every call, so an account unlocked later is picked up without binding.
     */
    private fun account(): Account? = account ?: WalletGate.account

    private fun store(): ContactStore? = account()?.let { ContactStore(BaseChatModel.database(context, it).contactDao()) }

    /** Reads the contacts on the background worker; false when [chatId] is not among them. */
    fun refresh(): Boolean {
        // Without any account, nothing is posted and the result is false.
        val store = store() ?: return false
        contacts.postValue(store.contacts().map { toInfo(it) })
        // none kept in this account's database: a blank one on the chat id last chosen ("" when none)
        chatInfo.postValue(store.currentUser()?.let { toInfo(it) } ?: ContactInfo("", "", null, App.pref(ChatRoute.CHAT_ID_KEY), "", null))
        val topic = topic
        if (topic.isNotEmpty()) {
            // a member not among the contacts shows its chat id; one of a private channel whose
            // permission is not uploaded yet is being invited
            val subscribers = SubscriptionStore(BaseChatModel.database(context, account()!!).subscriberDao()).subscribers(topic)
            // The themeId apply binds only to the bare fallback, because a known contact already
            // got it from toInfo (both use the address or chat id hash). The inviting flag then
            // goes on every member.
            members.postValue(subscribers.map { s ->
                (store.byAddress(s.address())?.let { toInfo(it) } ?: ContactInfo("", "", null, s.address(), "", null)
                    .apply { themeId = s.address().hashCode() })
                    .apply { privateChannelIsInviting = ChatUtils.isPrivateTopic(topic) && !s.isUploaded() }
            })
        }
        // The lists are already posted, so a missing chatId still refreshes them and only skips
        // the contact and burn values.
        val contact = store.byAddress(chatId) ?: return false
        contactLiveData.postValue(toInfo(contact))
        burnSecondsLiveData.postValue(burnSecondsOf(contact))
        return true
    }

    /** Stores [info] as the account's own profile ([isMe]) or as a contact, new or changed. */
    fun save(isMe: Boolean, info: ContactInfo) {
        val store = store() ?: return
        // The own profile is matched as the current-user row, and a contact by its chat id.
        val old = if (isMe) store.currentUser() else store.byAddress(info.chatId)
        val now = System.currentTimeMillis()
        // An existing row keeps its id, options, original, profile version, creation time and
        // expiry; a new one gets id 0, a fresh UUID version and now as creation time. The type is
        // always Me or Friend, so saving a stranger turns it into a friend.
        val row = Contact(old?.id() ?: 0L, if (isMe) ContactType.Me.value() else ContactType.Friend.value(),
            info.address, info.chatId, info.nameFirst, info.nameLast, info.avatarUri, info.notes,
            old?.options(), old?.original(), old?.profileVersion() ?: UUID.randomUUID().toString(),
            old?.createdAt() ?: now, now, old?.expiresIn() ?: 0L)
        if (old == null) store.insert(row) else store.update(row)
        // Saving the own profile also remembers its chat id, which refresh falls back to when no
        // profile row exists.
        if (isMe) App.prefs().edit().putString(ChatRoute.CHAT_ID_KEY, info.chatId).apply()
        // Runs after the write on the same thread, so the posted lists include the change.
        refresh()
    }

    /**
     * Keeps a changed burn-after-reading time for [chatId] and queues the options message that
     * tells the contact, for the messaging service to send.
     */
    fun saveBurnAfterReading(seconds: Long) {
        val account = account() ?: return
        val chatId = chatId
        ExecutorHolder.background.post {
            val db = BaseChatModel.database(context, account)
            val store = ContactStore(db.contactDao())
            val old = burnSecondsOf(store.byAddress(chatId))
            // Equal values, or two values that are both off (for example 0 and -1), write nothing
            // and queue no message.
            if (old == seconds || (old <= 0 && seconds <= 0)) return@post
            store.updateDeleteAfter(chatId, seconds)
            val now = System.currentTimeMillis()
            // The notice row carries the contact-options type, the seconds as text, the
            // MessageOptions JSON for the same seconds, and the Pending code.
            MessageStore(db.messageDao()).insert(Message(0L, Base64.encodeToString(Nkn.randomBytes(8), Base64.NO_WRAP),
                UUID.randomUUID().toString(), PubKeys.encode(account.pubKey()), chatId, null,
                ContentType.contactOptions().value(), seconds.toString(), now, JsonCodec.toJson(MessageOptions(seconds)),
                true, DeliveryStatus.Pending.code(), true, false, 0L, 0L))
            // Posted only after both writes, so the screen shows the new time once it is stored.
            burnSecondsLiveData.postValue(seconds)
        }
    }

    /**
     * toInfo turns null names and notes into empty strings. burnSecondsOf gives 0, meaning off,
     * when there is no contact or JsonCodec yields no object for its options.
     */
    companion object {
        /** The contact's row as the screens show it. */
        fun toInfo(contact: Contact) = ContactInfo(contact.firstName() ?: "", contact.lastName() ?: "",
            contact.address(), contact.chatId(), contact.notes() ?: "", contact.avatar()).apply {
            // The theme follows the chat id hash, matching the members list's fallback for
            // addresses not among the contacts.
            themeId = contact.chatId().hashCode()
        }

        /** The burn-after-reading seconds kept in the row's options column. */
        fun burnSecondsOf(contact: Contact?): Long =
            JsonCodec.fromJson(contact?.options(), MessageOptions::class.java)?.deleteAfterSeconds() ?: 0L
    }
}
