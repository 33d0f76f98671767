/*
 * The contact-table operations that ContactDao_Impl runs; update and delete return the number of
 * rows changed.
 */
package org.valnerex.mobile.app.model.db.dao

import org.valnerex.mobile.app.model.db.Contact

interface ContactDao {
    /**
     * Null when no contact has this chat id.
     */
    fun byChatId(chatId: String): Contact?

    fun byType(type: String): Contact?

    fun allOfType(type: String): List<Contact>

    fun delete(chatId: String): Int

    /** Returns the new row id, or -1 when a unique index refuses the row. */
    fun insert(contact: Contact): Long

    fun update(contact: Contact): Int

    fun updateOptions(chatId: String, options: String?): Int
}
