package org.valnerex.mobile.app.model

import android.os.Bundle
import android.os.Message
import android.text.format.DateFormat
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import org.valnerex.mobile.app.data.ContactStore
import org.valnerex.mobile.app.data.MessageOptions
import org.valnerex.mobile.app.data.MessageStore
import org.valnerex.mobile.app.data.StandardMessage
import org.valnerex.mobile.app.data.SubscriptionStore
import org.valnerex.mobile.app.data.TopicStore
import org.valnerex.mobile.app.data.entity.ChannelTopic
import org.valnerex.mobile.app.data.entity.ContentType
import org.valnerex.mobile.app.model.ContactViewModel.ContactInfo
import org.valnerex.mobile.app.util.ExecutorHolder
import org.valnerex.mobile.app.util.JsonCodec
import java.util.Date
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

/**
 * The channel chat of [topicName] (owned by [topicOwner] when private): its messages and member
 * count from the account's chat database, and sending to its members through the messaging service.
 */
class ChatChannelController : BaseChatModel() {

    /** What the channel screen shows: the messages, and the members the account knows of. */
    class ChannelStatus(val messages: List<ChatMessage>, val memberCount: Int)

    var topicName: String = ""
    var topicOwner: String = ""

    private val status = MutableLiveData<ChannelStatus>()
    val channelStatus: LiveData<ChannelStatus> = status

    /** The sender of each message shown. */
    private val senders = ConcurrentHashMap<String, ContactInfo>()

    override fun load() {
        val account = account ?: return
        val topic = topicName
        val db = database(context, account)
        ExecutorHolder.background.post {
            val rows = MessageStore(db.messageDao()).topicMessages(accountInfo(), topic)
            val list = toChat(rows, ContactStore(db.contactDao()))
            status.postValue(ChannelStatus(list, SubscriptionStore(db.subscriberDao()).subscriberCount(topic)))
        }
    }

    /** Hands the message to the messaging service, which publishes it to the channel's members. */
    override fun send(text: String, type: ContentType, callback: SendResultCallback) {
        val host = host
        if (account == null || host == null) {
            callback(false)
            return
        }
        val message = StandardMessage(UUID.randomUUID().toString(), type.value(), text, topicName, System.currentTimeMillis())
        callback(host.sendToService(Message.obtain().apply {
            what = 12
            data = Bundle().apply {
                putString("key.chat_id", topicName)
                putString("key.message_std", JsonCodec.toJson(message))
            }
        }))
    }

    /** The channel as stored, with the members the account knows of; null without an account. */
    fun readTopic(topic: String): ChannelTopic? {
        val account = account ?: return null
        val db = database(context, account)
        val row = TopicStore(db.topicDao()).all().firstOrNull { it.topic() == topic }
        return ChannelTopic(topic, SubscriptionStore(db.subscriberDao()).subscriberCount(topic), row?.avatar())
    }

    /** The sender of message [msgId] as a contact (a bare chat id when not among the contacts). */
    fun senderInfo(msgId: String): ContactInfo = senders[msgId] ?: ContactInfo("", "", null, "", "", null)

    private fun toChat(rows: List<org.valnerex.mobile.app.model.db.Message>, contacts: ContactStore): List<ChatMessage> {
        val list = ArrayList<ChatMessage>()
        val names = HashMap<String, ContactInfo>()
        var last = 0L
        for (m in rows) {
            val mine = m.forSend()
            val type = when (m.contentType()) {
                ContentType.Text.value(), ContentType.textExtension().value() ->
                    if (mine) ChatMessageType.MineText else ChatMessageType.OtherText
                ContentType.Media.value() -> if (mine) ChatMessageType.MineImage else ChatMessageType.OtherImage
                else -> null
            }
            if (type == null || m.isBurned()) continue
            // a time row heads the messages after a pause of five minutes
            if (m.timestamp() - last > TimeUnit.MINUTES.toMillis(5)) {
                list.add(ChatMessage("time:${m.timestamp()}", ChatMessageType.Time, "", "",
                    DateFormat.format("yyyy-MM-dd HH:mm", Date(m.timestamp())).toString(), 0, statusOf(m.sendState())))
            }
            last = m.timestamp()
            val src = if (mine) accountInfo() else m.destination()
            val sender = names.getOrPut(src) {
                contacts.byAddress(src)?.let { ContactViewModel.toInfo(it) } ?: ContactInfo("", "", null, src, "", null)
            }
            senders[m.msgId()] = sender
            val burn = JsonCodec.fromJson(m.options(), MessageOptions::class.java)?.deleteAfterSeconds() ?: 0L
            list.add(ChatMessage(m.msgId(), type, sender.displayName(), m.content(),
                DateFormat.format("HH:mm", Date(m.timestamp())).toString(), burn.toInt(), statusOf(m.sendState()),
                false, m.timeReaded(), sender.avatarUri, src.hashCode()))
        }
        return list
    }
}
