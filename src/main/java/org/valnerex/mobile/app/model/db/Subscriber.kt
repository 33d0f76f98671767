/*
 * Holds one `subscriber` row as SubscriberDao_Impl.byTopic reads it, exposing the address, page
 * and uploaded flag.
 */
package org.valnerex.mobile.app.model.db

/** A row of `subscriber`, in column order; the service calls it TopicSubscriber. page() is `prm_p_i`. */
class Subscriber(
    private val id: Long,
    private val topic: String,
    private val chatId: String,
    private val prmPI: Int,
    private val timeCreate: Long,
    private val expireAt: Long,
    private val uploaded: Boolean,
    private val subscribed: Boolean
) {
    fun address() = chatId
    fun page() = prmPI
    fun isUploaded() = uploaded
}
