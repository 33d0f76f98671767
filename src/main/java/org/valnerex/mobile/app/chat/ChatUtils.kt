package org.valnerex.mobile.app.chat

import android.content.Context
import android.net.Uri
import android.text.format.DateUtils
import nkn.Account
import nkn.Nkn
import org.valnerex.mobile.app.model.ContactViewModel.ContactInfo
import java.io.File

object ChatUtils {
    fun avatarUri(contact: ContactInfo): Uri? = imageUri(contact.avatarUri)

    /** A file path as a Uri; null for none. */
    fun imageUri(path: String?): Uri? = if (path.isNullOrBlank()) null else Uri.fromFile(File(path))

    /** A channel's name as shown: a private channel's name without its owner's key. */
    fun topicName(topic: String): String = topic.replace(Regex("\\.[0-9a-fA-F]{64}$"), "")

    /** The wallet address of the key a chat id ("name." and the public key in hex) holds. */
    fun addressFromChatId(chatId: String): String =
        Nkn.pubKeyToWalletAddr(chatId.substringAfterLast('.').chunked(2).map { it.toInt(16).toByte() }.toByteArray())

    fun formatDuration(context: Context, millis: Long): String = DateUtils.formatElapsedTime(millis / 1000)

    fun accountKey(account: Account): ByteArray = account.seed()
}
