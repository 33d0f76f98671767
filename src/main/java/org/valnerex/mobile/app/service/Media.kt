package org.valnerex.mobile.app.service

import android.content.Context
import android.util.Base64
import org.valnerex.mobile.app.data.StandardMessage
import org.valnerex.mobile.app.dchat.DChatMessagingService
import org.valnerex.mobile.app.model.db.Message
import org.valnerex.mobile.app.util.JsonCodec
import java.io.File
import java.util.UUID

/** Keeps a received image (or avatar) in [dir], under [name] or a new name with the image's extension. */
object MediaSaver {
    fun save(dir: File, bytes: ByteArray, name: String?, context: Context): File {
        dir.mkdirs()
        val file = File(dir, name ?: (UUID.randomUUID().toString() + extension(bytes)))
        file.writeBytes(bytes)
        return file
    }

    private fun extension(bytes: ByteArray): String = when {
        bytes.size > 3 && bytes[0] == 0x89.toByte() && bytes[1] == 'P'.code.toByte() -> ".png"
        bytes.size > 3 && bytes[0] == 'G'.code.toByte() && bytes[1] == 'I'.code.toByte() -> ".gif"
        else -> ".jpg"
    }
}

/**
 * The wire text of a stored image message: its content is the image's path, sent as
 * "![image](data:<mime>;base64,<data>)". Throws when the image cannot be read.
 */
object MediaMessageEncoder {
    fun encode(record: Message, service: DChatMessagingService): String {
        val file = File(record.content())
        if (!file.isFile) throw IllegalStateException("image missing: ${file.path}")
        val mime = when (file.extension.lowercase()) {
            "png" -> "image/png"
            "gif" -> "image/gif"
            else -> "image/jpeg"
        }
        val data = Base64.encodeToString(file.readBytes(), Base64.NO_WRAP)
        return JsonCodec.toJson(StandardMessage(record.msgId(), record.contentType(), "![image](data:$mime;base64,$data)",
                record.topic(), record.timestamp()))
    }
}
