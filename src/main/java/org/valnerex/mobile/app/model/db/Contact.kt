/*
 * Holds one `contact` row; ContactDao_Impl builds it from a cursor and writes its fields back in
 * this same order.
 */
package org.valnerex.mobile.app.model.db

/** A row of `contact`, in column order; the service calls it ContactEntity. */
class Contact(
    private val id: Long,
    private val type: String,
    private val address: String?,
    private val chatId: String,
    private val nameFirst: String?,
    private val nameLast: String?,
    private val avatar: String?,
    private val notes: String?,
    private val options: String?,
    private val original: String?,
    private val version: String,
    private val timeCreate: Long,
    private val timeUpdate: Long,
    private val timeExpire: Long
) {
    /**
     * An id of 0 makes ContactDao_Impl.insert bind NULL for the id column.
     */
    fun id() = id
    fun type() = type
    /**
     * address and the other nullable fields come from columns read as possibly NULL.
     */
    fun address() = address
    fun chatId() = chatId
    fun firstName() = nameFirst
    fun lastName() = nameLast
    fun avatar() = avatar
    fun notes() = notes
    fun options() = options
    fun original() = original
    fun profileVersion() = version
    fun createdAt() = timeCreate
    fun updatedAt() = timeUpdate
    fun expiresIn() = timeExpire
}
