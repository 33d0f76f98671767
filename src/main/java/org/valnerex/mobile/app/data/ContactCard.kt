package org.valnerex.mobile.app.data

/** The profile a contact sent, as kept in its "original" column. */
class ContactCard(
    private val firstName: String,
    private val lastName: String?,
    private val avatarPath: String?
)
