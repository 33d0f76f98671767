package org.valnerex.mobile.app.service

import android.util.Base64
import android.util.Log
import nkn.Nkn
import org.valnerex.mobile.app.chat.ChatUtils
import org.valnerex.mobile.app.data.QueuedMessage
import org.valnerex.mobile.app.data.StandardMessage
import org.valnerex.mobile.app.data.entity.DeliveryStatus
import org.valnerex.mobile.app.dchat.DChatMessagingService
import org.valnerex.mobile.app.model.db.Message
import org.valnerex.mobile.app.util.JsonCodec

/** Sends the queued profile messages, then every stored message still waiting to be sent. */
class SendMessagesTask(private val service: DChatMessagingService) : Runnable {
    override fun run() {
        val client = service.multiClient ?: return
        val accountHash = service.currentAccountHash ?: return
        try {
            service.sendContactMessages(client, service.requireContactStore())
            val store = service.requireMessageStore()
            service.sendMessages(client, store, store.outgoing(accountHash, DeliveryStatus.Pending))
        } catch (e: Exception) {
            Log.e(service.logTag(), "sendMessages", e)
        }
    }
}

/** Reads the client's messages and hands each to the service, until the client changes. */
class ReceiveMessagesTask(private val service: DChatMessagingService) : Runnable {
    override fun run() {
        val client = service.multiClient ?: return
        val accountHash = service.currentAccountHash ?: return
        while (service.multiClient === client) {
            val message = client.onMessage.nextWithTimeout(500) ?: continue
            try {
                service.handleReceivedMessage(message, service.requireMessageStore(), service.requireContactStore(),
                        service.requireTopicStore(), accountHash)
            } catch (e: Exception) {
                Log.e(service.logTag(), "receiveMessages", e)
            }
        }
    }
}

/**
 * Stores a chat message a screen sends (what = 12; [messageStd] is a StandardMessage's JSON) as
 * waiting to be sent to [chatId], a contact's chat id or a channel's topic, and starts sending.
 */
class SendChatMessageTask(
    private val service: DChatMessagingService,
    private val chatId: String,
    private val messageStd: String
) : Runnable {
    override fun run() {
        val accountHash = service.currentAccountHash ?: return
        try {
            val msg = JsonCodec.fromJson(messageStd, StandardMessage::class.java)!!
            val topic = msg.topic()
            val dest = if (ChatUtils.isTopic(topic) && !ChatUtils.isPrivateTopic(topic)) {
                ChatUtils.subscriptionTopicName(topic!!)
            } else {
                chatId
            }
            val pid = Base64.encodeToString(Nkn.randomBytes(8), Base64.NO_WRAP)
            service.requireMessageStore().insert(Message(0L, pid, msg.id()!!, accountHash, dest, topic,
                    msg.contentType(), msg.content(), msg.timestamp(), msg.options()?.toString(), true,
                    DeliveryStatus.Pending.code(), true, false, 0L, 0L))
            service.broadcast(service.chatUpdatedMessage(chatId))
            service.scheduleSend()
        } catch (e: Exception) {
            Log.e(service.logTag(), "sendChatMessage", e)
        }
    }
}

/**
 * Answers a contact's profile request: 0 only the profile version, 1 the full profile (both
 * queued for the next send); 2: the contact's profile changed, ask it for the full profile.
 */
class ContactReplier(private val service: DChatMessagingService) : (Int, String) -> Unit {
    override fun invoke(request: Int, address: String) {
        if (request == 2) {
            service.pendingChat = Pair(true, address)
        } else {
            service.pendingMessages.add(QueuedMessage(address, request == 1))
        }
        service.scheduleSend()
    }
}
