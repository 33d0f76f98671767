package org.valnerex.mobile.app.model

import android.os.Bundle
import android.os.Message
import android.text.format.DateFormat
import com.google.gson.JsonParser
import org.valnerex.mobile.app.data.ContactStore
import org.valnerex.mobile.app.data.MessageOptions
import org.valnerex.mobile.app.data.MessageStore
import org.valnerex.mobile.app.data.StandardMessage
import org.valnerex.mobile.app.data.entity.ContentType
import org.valnerex.mobile.app.data.entity.DeliveryStatus
import org.valnerex.mobile.app.data.entity.SendStatus
import org.valnerex.mobile.app.util.ExecutorHolder
import org.valnerex.mobile.app.util.JsonCodec
import java.util.Date
import java.util.UUID
import java.util.concurrent.TimeUnit

/** The private chat with [chatId]: its messages, and sending to it (burning as the contact is set). */
class ChatModel : BaseChatModel() {
    var chatId: String = ""

    @Volatile private var burnSeconds = 0L

    override fun load() {
        val account = account ?: return
        val chatId = chatId
        val db = database(context, account)
        ExecutorHolder.background.post {
            val contact = ContactStore(db.contactDao()).byAddress(chatId)
            burnSeconds = ContactViewModel.burnSecondsOf(contact)
            val name = contact?.let { ContactViewModel.toInfo(it).displayName() } ?: chatId
            messages.postValue(toChat(MessageStore(db.messageDao()).chatMessages(accountInfo(), chatId), name))
        }
    }

    override fun send(text: String, type: ContentType, callback: SendResultCallback) {
        val host = host
        if (account == null || host == null) {
            callback(false)
            return
        }
        val burning = type == ContentType.Text && burnSeconds > 0
        val message = StandardMessage(
            UUID.randomUUID().toString(),
            (if (burning) ContentType.textExtension() else type).value(),
            text, null, System.currentTimeMillis(),
            if (burning) JsonParser.parseString(JsonCodec.toJson(MessageOptions(burnSeconds))) else null
        )
        callback(host.sendToService(Message.obtain().apply {
            what = 12
            data = Bundle().apply {
                putString("key.chat_id", chatId)
                putString("key.message_std", JsonCodec.toJson(message))
            }
        }))
    }

    private fun toChat(rows: List<org.valnerex.mobile.app.model.db.Message>, name: String): List<ChatMessage> {
        val list = ArrayList<ChatMessage>()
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
            if (type == null || m.isBurned()) continue
            // a time row heads the messages after a pause of five minutes
            if (m.timestamp() - last > TimeUnit.MINUTES.toMillis(5)) {
                list.add(ChatMessage("time:${m.timestamp()}", ChatMessageType.Time, name, "",
                    DateFormat.format("yyyy-MM-dd HH:mm", Date(m.timestamp())).toString(), 0, SendStatus.Received))
            }
            last = m.timestamp()
            val burn = JsonCodec.fromJson(m.options(), MessageOptions::class.java)?.deleteAfterSeconds() ?: 0L
            list.add(ChatMessage(m.msgId(), type, name, m.content(),
                DateFormat.format("HH:mm", Date(m.timestamp())).toString(),
                burn.toInt(), statusOf(m.sendState()), false, m.timeReaded()))
        }
        return list
    }
}
