/*
 * Shared base of the chat view-models, and bindAccount must be called first: it gives the
 * application context, the account and, when the activity is a ChatBaseActivity, the host that
 * relays sends. Subclasses implement load, which reads their rows off the main thread, passes them
 * through toChat and posts the result to LiveData. Their send builds a StandardMessage for the
 * protected send, which bundles it for the service. markRead writes read and burn state back to
 * the same database, opened through database().
 */
package org.valnerex.mobile.app.model

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.os.Message
import android.text.format.DateFormat
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import nkn.Account
import org.valnerex.mobile.app.chat.ChatBaseActivity
import org.valnerex.mobile.app.chat.ChatUtils
import org.valnerex.mobile.app.data.MessageOptions
import org.valnerex.mobile.app.data.MessageStore
import org.valnerex.mobile.app.data.StandardMessage
import org.valnerex.mobile.app.data.entity.DeliveryStatus
import org.valnerex.mobile.app.data.entity.ContentType
import org.valnerex.mobile.app.data.entity.SendStatus
import org.valnerex.mobile.app.model.ContactViewModel.ContactInfo
import org.valnerex.mobile.app.model.db.DChatDatabase
import org.valnerex.mobile.app.util.ExecutorHolder
import org.valnerex.mobile.app.util.JsonCodec
import org.valnerex.mobile.app.util.PubKeys
import java.util.Date
import java.util.concurrent.TimeUnit

/** A chat screen's messages, read from the account's chat database; sending goes through the service. */
abstract class BaseChatModel : ViewModel() {

    /** One row of a chat. [burnStartAt] stamps when it was first shown, which starts a burn countdown. */
    class ChatMessage(
        val msgId: String,
        val type: ChatMessageType,
        val senderName: String,
        val content: String,
        val time: String,
        val burnSeconds: Int,
        var status: SendStatus,
        var burned: Boolean = false,
        var burnStartAt: Long = 0L,
        val avatarPath: String? = null,
        val colorIndex: Int = 0
    )

    /** Rows of one [group] are drawn as one chain of bubbles. */
    enum class ChatMessageType(val group: Int) {
        /**
         * Time stands alone in group 0, mine and other rows split into groups 1 and 2, and the
         * notices take 3 and 4, which toChat drops unless notices is true.
         */
        Time(0), MineText(1), MineImage(1), OtherText(2), OtherImage(2),
        BurnSetByMe(3), BurnSetByOther(3), InviteByMe(4), InviteByOther(4)
    }

    /**
     * Set only by bindAccount, and reading it earlier throws; markRead and the subclasses' load
     * return on a null account before they touch it.
     */
    protected lateinit var context: Context
    protected var account: Account? = null
    /**
     * Null when the bound activity is not a ChatBaseActivity, or after onCleared; send then
     * reports false.
     */
    protected var host: ChatBaseActivity? = null
    protected val messages = MutableLiveData<List<ChatMessage>>()

    fun bindAccount(activity: Activity, account: Account) {
        context = activity.applicationContext
        this.account = account
        host = activity as? ChatBaseActivity
    }

    fun appContext(): Context = context

    /** The account's chat id, which also names its media folder. */
    fun accountHash(): String = PubKeys.encode(account!!.pubKey())

    fun messageData(): LiveData<List<ChatMessage>> = messages

    abstract fun load()

    abstract fun send(text: String, type: ContentType, callback: SendResultCallback)

    /** A message was shown (its burn countdown starts) or has burned. */
    fun markRead(msgId: String, burned: Boolean) {
        val account = account ?: return
        val store = MessageStore(database(context, account).messageDao())
        // The time is taken on the caller's thread, so the stored stamp is when the row was shown,
        // not when the worker gets to it.
        val now = System.currentTimeMillis()
        ExecutorHolder.background.post {
            // A burned row gets the burned mark instead of a read time.
            if (burned) store.markBurned(msgId) else store.markRead(msgId, now)
        }
    }

    /** Hands [message] for [chatId] (a contact's chat id or a channel's topic) to the messaging service. */
    protected fun send(chatId: String, message: StandardMessage, callback: SendResultCallback) {
        val host = host
        // If either is missing, nothing reaches the service and the callback gets false at once.
        if (account == null || host == null) {
            callback(false)
            return
        }
        // The message travels as JSON in the bundle next to the chat id, and the callback gets
        // whatever sendToService returns, on the caller's thread.
        callback(host.sendToService(Message.obtain().apply {
            what = 12
            data = Bundle().apply {
                putString("key.chat_id", chatId)
                putString("key.message_std", JsonCodec.toJson(message))
            }
        }))
    }

    /**
     * The stored rows as the chat shows them: burned rows and kinds it does not show are left out (the
     * burn-setting and invitation notices are shown only with [notices]), and a time row heads the messages
     * after a pause of five minutes. [sender] tells who sent a row (true: this account).
     */
    protected fun toChat(rows: List<org.valnerex.mobile.app.model.db.Message>, notices: Boolean,
                         sender: (org.valnerex.mobile.app.model.db.Message, Boolean) -> ContactInfo): List<ChatMessage> {
        val list = ArrayList<ChatMessage>()
        // Holds the time of the last row kept; starting at 0 gives the first shown row a time
        // header.
        var last = 0L
        for (m in rows) {
            val mine = m.forSend()
            val type = when (m.contentType()) {
                ContentType.Text.value(), ContentType.textExtension().value() ->
                    if (mine) ChatMessageType.MineText else ChatMessageType.OtherText
                ContentType.Media.value() -> if (mine) ChatMessageType.MineImage else ChatMessageType.OtherImage
                ContentType.contactOptions().value() -> if (mine) ChatMessageType.BurnSetByMe else ChatMessageType.BurnSetByOther
                ContentType.eventSubscribe().value() -> if (mine) ChatMessageType.InviteByMe else ChatMessageType.InviteByOther
                else -> null
            }
            // Skipped rows leave last unchanged, so a pause is measured only between rows that are
            // shown.
            if (type == null || (type.group > 2 && !notices) || m.isBurned()) continue
            // For example, shown rows at 10:00, 10:03 and 10:09 get headers before 10:00 and
            // before 10:09 (six minutes after 10:03), but not before 10:03.
            if (m.timestamp() - last > TimeUnit.MINUTES.toMillis(5)) {
                // The header row carries a full date, while message rows carry only hour and
                // minute.
                list.add(ChatMessage("time:${m.timestamp()}", ChatMessageType.Time, "", "",
                    DateFormat.format("yyyy-MM-dd HH:mm", Date(m.timestamp())).toString(), 0, SendStatus.Received))
            }
            last = m.timestamp()
            val from = sender(m, mine)
            // Options without deleteAfterSeconds, or no options at all, give 0, which means no
            // burn.
            val burn = JsonCodec.fromJson(m.options(), MessageOptions::class.java)?.deleteAfterSeconds() ?: 0L
            // burnStartAt comes from the stored read time, and the colour index from the sender's
            // chat id hash, so one sender always gets the same colour.
            list.add(ChatMessage(m.msgId(), type, from.displayName(), m.content(),
                DateFormat.format("HH:mm", Date(m.timestamp())).toString(), burn.toInt(), statusOf(m.sendState()),
                false, m.timeReaded(), from.avatarUri, from.chatId.hashCode()))
        }
        return list
    }

    /**
     * Any code other than Received, Sent or Failed, Pending's 0 included, shows as Pending.
     */
    private fun statusOf(sendState: Int) = when (sendState) {
        DeliveryStatus.Received.code() -> SendStatus.Received
        DeliveryStatus.Sent.code() -> SendStatus.Sent
        DeliveryStatus.Failed.code() -> SendStatus.Failed
        else -> SendStatus.Pending
    }

    override fun onCleared() {
        // After the host is dropped, later sends report false.
        host = null
    }

    companion object {
        /**
         * One IO scope is shared by every chat model for database work; its SupervisorJob stops
         * one failed child from cancelling the others.
         */
        private val dbScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

        /** The account's chat database, as the messaging service opens it. */
        fun database(context: Context, account: Account): DChatDatabase =
            DChatDatabase.getDatabase(context, PubKeys.encode(account.pubKey()), ChatUtils.accountKey(account), dbScope)
    }
}
