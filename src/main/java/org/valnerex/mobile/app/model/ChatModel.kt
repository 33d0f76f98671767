/*
 * Private-chat model. load reads the contact and the messages with it on the background worker and
 * keeps the contact's burn time; send marks plain text as burning when that time is set.
 */
package org.valnerex.mobile.app.model

import com.google.gson.JsonParser
import org.valnerex.mobile.app.data.ContactStore
import org.valnerex.mobile.app.data.MessageOptions
import org.valnerex.mobile.app.data.MessageStore
import org.valnerex.mobile.app.data.StandardMessage
import org.valnerex.mobile.app.data.entity.ContentType
import org.valnerex.mobile.app.model.ContactViewModel.ContactInfo
import org.valnerex.mobile.app.util.ExecutorHolder
import org.valnerex.mobile.app.util.JsonCodec
import java.util.UUID

/** The private chat with [chatId]: its messages, and sending to it (burning as the contact is set). */
class ChatModel : BaseChatModel() {
    var chatId: String = ""

    /**
     * Written by load on the worker and read by send on the caller's thread; until a load finishes
     * it is 0, so texts go out without burning.
     */
    @Volatile private var burnSeconds = 0L

    override fun load() {
        val account = account ?: return
        val chatId = chatId
        val db = database(context, account)
        ExecutorHolder.background.post {
            val contact = ContactStore(db.contactDao()).byAddress(chatId)
            burnSeconds = ContactViewModel.burnSecondsOf(contact)
            val info = contact?.let { ContactViewModel.toInfo(it) } ?: ContactInfo("", "", null, chatId, "", null)
            // One ContactInfo serves every row, since the sender lambda ignores the row it is
            // given.
            messages.postValue(toChat(MessageStore(db.messageDao()).chatMessages(accountHash(), chatId), true) { _, _ -> info })
        }
    }

    override fun send(text: String, type: ContentType, callback: SendResultCallback) {
        // Only plain text burns, and media and other types go out unchanged. For example, with 30
        // seconds set, text goes out as the text-extension type carrying the options JSON for 30.
        val burning = type == ContentType.Text && burnSeconds > 0
        send(chatId, StandardMessage(
            UUID.randomUUID().toString(),
            (if (burning) ContentType.textExtension() else type).value(),
            text, null, System.currentTimeMillis(),
            if (burning) JsonParser.parseString(JsonCodec.toJson(MessageOptions(burnSeconds))) else null
        ), callback)
    }
}
