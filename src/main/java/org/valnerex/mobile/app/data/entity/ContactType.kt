/*
 * Maps each contact kind to the string stored for it, which value() returns.
 */
package org.valnerex.mobile.app.data.entity

/** A contact's kind, stored as `contact.type`; the account's own profile is the Me row. */
enum class ContactType(private val value: String) {
    Me("me"), Stranger("stranger"), Friend("friend");

    fun value(): String = value
}
