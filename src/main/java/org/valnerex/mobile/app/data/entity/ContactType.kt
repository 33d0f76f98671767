package org.valnerex.mobile.app.data.entity

/** A stored contact's type: the account's own profile, a saved contact, or someone who wrote first. */
enum class ContactType(private val value: String) {
    Me("me"),
    Friend("friend"),
    Stranger("stranger");

    fun value(): String = value
}
