/*
 * Wraps ContactDao with contact-level calls. Rows are found by chat address, and the user's own
 * profile and added contacts are told apart by ContactType.
 */
package org.valnerex.mobile.app.data

import org.valnerex.mobile.app.data.entity.ContactType
import org.valnerex.mobile.app.model.db.Contact
import org.valnerex.mobile.app.model.db.dao.ContactDao
import org.valnerex.mobile.app.util.JsonCodec

/** Contacts by chat address (`chat_id`). */
class ContactStore(private val dao: ContactDao) {
    /**
     * Null when no contact has this address.
     */
    fun byAddress(address: String): Contact? = dao.byChatId(address)

    /** The account's own profile row. */
    fun currentUser(): Contact? = dao.byType(ContactType.Me.value())

    /** The contacts the user added, by name. */
    fun contacts(): List<Contact> = dao.allOfType(ContactType.Friend.value())

    fun delete(address: String) {
        dao.delete(address)
    }

    /** A row that a unique index refuses is not stored. */
    fun insert(contact: Contact) {
        dao.insert(contact)
    }

    fun update(contact: Contact) {
        dao.update(contact)
    }

    /** Keeps the burn-after-reading time the contact asked for in its options JSON. */
    fun updateDeleteAfter(address: String, seconds: Long) {
        // The JSON written is an object with this one key; for example, 30 seconds gives
        // deleteAfterSeconds 30.
        dao.updateOptions(address, JsonCodec.toJson(mapOf("deleteAfterSeconds" to seconds)))
    }
}
