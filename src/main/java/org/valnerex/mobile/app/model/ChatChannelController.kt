/*
 * Channel chat model. load reads the topic's messages and member count on the background worker
 * and posts them together as a ChannelStatus, remembering each shown message's sender for
 * senderInfo. send wraps text as a StandardMessage addressed to the topic and hands it to the base
 * send. readTopic builds a ChannelTopic from the stored topic row and the subscriber count.
 */
package org.valnerex.mobile.app.model

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import org.valnerex.mobile.app.data.ContactStore
import org.valnerex.mobile.app.data.MessageStore
import org.valnerex.mobile.app.data.StandardMessage
import org.valnerex.mobile.app.data.SubscriptionStore
import org.valnerex.mobile.app.data.TopicStore
import org.valnerex.mobile.app.data.entity.ChannelTopic
import org.valnerex.mobile.app.data.entity.ContentType
import org.valnerex.mobile.app.model.ContactViewModel.ContactInfo
import org.valnerex.mobile.app.util.ExecutorHolder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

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
        // The topic is captured before posting, so changing topicName afterwards does not affect
        // this load.
        val topic = topicName
        val db = database(context, account)
        ExecutorHolder.background.post {
            val rows = MessageStore(db.messageDao()).topicMessages(accountHash(), topic)
            val contacts = ContactStore(db.contactDao())
            // A cache for this load only, so each distinct sender is looked up in the contacts
            // once.
            val names = HashMap<String, ContactInfo>()
            // Passing false drops the burn-setting and invitation notices from the channel view.
            val list = toChat(rows, false) { m, mine ->
                val src = if (mine) accountHash() else m.destination()
                // A sender missing from the contacts becomes a bare ContactInfo, whose display
                // name falls back to its chat id.
                names.getOrPut(src) {
                    contacts.byAddress(src)?.let { ContactViewModel.toInfo(it) } ?: ContactInfo("", "", null, src, "", null)
                }.also { senders[m.msgId()] = it }
            }
            // Messages and member count are posted as one value, so the screen never shows one
            // without the other.
            status.postValue(ChannelStatus(list, SubscriptionStore(db.subscriberDao()).subscriberCount(topic)))
        }
    }

    /** Hands the message to the messaging service, which publishes it to the channel's members. */
    override fun send(text: String, type: ContentType, callback: SendResultCallback) {
        // The topic name serves both as the chat id handed to the service and as the message's
        // topic field.
        send(topicName, StandardMessage(UUID.randomUUID().toString(), type.value(), text, topicName, System.currentTimeMillis()), callback)
    }

    /** The channel as stored, with the members the account knows of; null without an account. */
    fun readTopic(topic: String): ChannelTopic? {
        val account = account ?: return null
        val db = database(context, account)
        // The queries run on the caller's thread; with no stored row, the avatar is null.
        val row = TopicStore(db.topicDao()).all().firstOrNull { it.topic() == topic }
        return ChannelTopic(topic, SubscriptionStore(db.subscriberDao()).subscriberCount(topic), row?.avatar())
    }

    /** The sender of message [msgId] as a contact (a bare chat id when not among the contacts). */
    fun senderInfo(msgId: String): ContactInfo = senders[msgId] ?: ContactInfo("", "", null, "", "", null)
}
