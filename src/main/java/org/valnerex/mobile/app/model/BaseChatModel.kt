package org.valnerex.mobile.app.model

import android.app.Activity
import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import nkn.Account
import org.valnerex.mobile.app.chat.ChatBaseActivity
import org.valnerex.mobile.app.chat.ChatUtils
import org.valnerex.mobile.app.data.MessageStore
import org.valnerex.mobile.app.data.entity.DeliveryStatus
import org.valnerex.mobile.app.data.entity.ContentType
import org.valnerex.mobile.app.data.entity.SendStatus
import org.valnerex.mobile.app.model.db.DChatDatabase
import org.valnerex.mobile.app.util.ExecutorHolder
import org.valnerex.mobile.app.util.PubKeys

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
        Time(0), MineText(1), MineImage(1), OtherText(2), OtherImage(2),
        BurnSetByMe(3), BurnSetByOther(3), InviteByMe(4), InviteByOther(4)
    }

    protected lateinit var context: Context
    protected var account: Account? = null
    protected var host: ChatBaseActivity? = null
    protected val messages = MutableLiveData<List<ChatMessage>>()

    fun bindAccount(activity: Activity, account: Account) {
        context = activity.applicationContext
        this.account = account
        host = activity as? ChatBaseActivity
    }

    fun appContext(): Context = context

    /** The account's chat id, which also names its media folder. */
    fun accountInfo(): String = PubKeys.encode(account!!.pubKey())

    fun messageData(): LiveData<List<ChatMessage>> = messages

    abstract fun load()

    abstract fun send(text: String, type: ContentType, callback: SendResultCallback)

    /** A message was shown (its burn countdown starts) or has burned. */
    fun markRead(msgId: String, burned: Boolean) {
        val account = account ?: return
        val store = MessageStore(database(context, account).messageDao())
        val now = System.currentTimeMillis()
        ExecutorHolder.background.post {
            if (burned) store.markBurned(msgId) else store.markRead(msgId, now)
        }
    }

    protected fun statusOf(sendState: Int) = when (sendState) {
        DeliveryStatus.Received.code() -> SendStatus.Received
        DeliveryStatus.Sent.code() -> SendStatus.Sent
        DeliveryStatus.Failed.code() -> SendStatus.Failed
        else -> SendStatus.Pending
    }

    override fun onCleared() {
        host = null
    }

    companion object {
        private val dbScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

        /** The account's chat database, as the messaging service opens it. */
        fun database(context: Context, account: Account): DChatDatabase =
            DChatDatabase.getDatabase(context, PubKeys.encode(account.pubKey()), ChatUtils.accountKey(account), dbScope)
    }
}
