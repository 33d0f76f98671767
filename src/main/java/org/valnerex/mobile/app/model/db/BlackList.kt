/*
 * Holds one `blacklist` row as read by BlacklistDao_Impl, exposing the address, page and uploaded
 * flag.
 */
package org.valnerex.mobile.app.model.db

/** A row of `blacklist` (a topic's permission entries); the service calls it PermissionEntry. page() is `prm_p_i`. */
class BlackList(
    private val id: Long,
    private val topic: String,
    private val chatId: String,
    private val prmPI: Int,
    private val uploaded: Boolean
) {
    fun address() = chatId
    fun page() = prmPI
    fun isUploaded() = uploaded
}
