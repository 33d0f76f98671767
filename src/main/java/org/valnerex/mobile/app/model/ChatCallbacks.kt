/*
 * Wraps chat send results as function objects. ImageSendCallback sends a compressed image's path
 * as media through the model, and the SendResultCallback it builds turns the service's answer into
 * onSent or onFailed; a null path fails at once.
 */
package org.valnerex.mobile.app.model

import org.valnerex.mobile.app.data.entity.ContentType

/** Told whether a message was handed to the messaging service. */
class SendResultCallback(private val onResult: (Boolean) -> Unit) : (Boolean) -> Unit {
    override fun invoke(sent: Boolean) = onResult(sent)
}

/** Sends a compressed image (its file path; null when compressing failed) through [model]. */
class ImageSendCallback(
    private val model: BaseChatModel,
    private val onSent: () -> Unit,
    private val onFailed: () -> Unit
) : (String?) -> Unit {
    override fun invoke(path: String?) {
        if (path == null) {
            onFailed()
            return
        }
        model.send(path, ContentType.Media, SendResultCallback { if (it) onSent() else onFailed() })
    }
}
