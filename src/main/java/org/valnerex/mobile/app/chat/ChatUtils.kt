package org.valnerex.mobile.app.chat

import android.content.Context
import android.net.Uri
import android.text.format.DateUtils
import nkn.Account
import nkn.Nkn
import org.valnerex.mobile.app.data.ContactStore
import org.valnerex.mobile.app.model.ContactViewModel.ContactInfo
import org.valnerex.mobile.app.model.db.Contact
import org.valnerex.mobile.app.model.db.DChatDatabase
import org.valnerex.mobile.app.model.db.Topic
import java.io.File
import java.security.MessageDigest

/**
 * Chat helpers. A topic (channel) is private when its name ends with "." and its owner's public
 * key (64 hex digits); its members are those the owner's permission pages accept.
 */
object ChatUtils {

    /** The chat account the messaging service connected (its public key in hex). */
    @Volatile var accountHash: String? = null

    val mentionRegex = Regex("@[^\\s@]+")
    val urlRegex = Regex("https?://[^\\s]+")

    fun avatarUri(contact: ContactInfo): Uri? = toUri(contact.avatarUri)

    /** A stored image path (or URI) as a URI; null when there is none. */
    fun toUri(path: String?): Uri? = when {
        path.isNullOrBlank() -> null
        path.contains("://") -> Uri.parse(path)
        else -> Uri.fromFile(File(path))
    }

    fun isTopic(topic: String?): Boolean = !topic.isNullOrBlank()

    fun isPrivateTopic(topic: String?): Boolean = topic != null && Topic.ownerPubKey(topic) != null

    /** The name shown for a topic: a private topic without its owner part. */
    fun topicName(topic: String): String = if (isPrivateTopic(topic)) topic.substringBeforeLast('.') else topic

    /** A private topic's owner (public key in hex); "" for a public topic. */
    fun topicOwner(topic: String): String = Topic.ownerPubKey(topic) ?: ""

    fun isTopicOwner(topic: String): Boolean = accountHash?.let { isTopicOwner(topic, it) } ?: false

    fun isTopicOwner(topic: String, accountHash: String): Boolean = topicOwner(topic).equals(accountHash, true)

    /** The letter an avatar without an image shows. */
    fun avatarLetters(name: String, isPrivate: Boolean): String =
        (if (isPrivate) topicName(name) else name).trim().take(1).uppercase()

    /** Start (inclusive) and end (exclusive) of each match. */
    fun findRanges(text: String, regex: Regex): List<Pair<Int, Int>> =
        regex.findAll(text).map { Pair(it.range.first, it.range.last + 1) }.toList()

    /** The wallet address of the public key a chat id ends with ("" when it ends with none). */
    fun addressFromChatId(chatId: String): String {
        val key = chatId.substringAfterLast('.')
        if (key.length != 64 || !key.all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' }) return ""
        return Nkn.pubKeyToWalletAddr(ByteArray(32) { key.substring(it * 2, it * 2 + 2).toInt(16).toByte() })
    }

    /** A duration as the clock shows it (m:ss or h:mm:ss). */
    fun formatDuration(context: Context, millis: Long): String = DateUtils.formatElapsedTime(millis / 1000)

    /** The key the account's chat database is encrypted with. */
    fun accountKey(account: Account): ByteArray = MessageDigest.getInstance("SHA-256").digest(account.seed())

    /** The account's own profile (a blank one with its chat id when none is kept) and its row. */
    fun currentProfile(): Pair<ContactInfo?, Contact?> {
        val me = DChatDatabase.INSTANCE?.let { ContactStore(it.contactDao()).currentUser() }
        val info = if (me != null) {
            ContactInfo(me.firstName() ?: "", me.lastName() ?: "", me.alias(), me.address(), me.options() ?: "", me.avatar())
        } else {
            accountHash?.let { ContactInfo("", "", null, it, "", null) }
        }
        return Pair(info, me)
    }

    /** The network topic a channel's members subscribe to. */
    fun subscriptionTopicName(topic: String): String =
        "dchat" + MessageDigest.getInstance("SHA-1").digest(topic.toByteArray()).joinToString("") { "%02x".format(it) }
}
