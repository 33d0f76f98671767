/*
 * Carries a profile's names and an optional avatar image. The names are stored non-null even
 * though their accessors return nullable types.
 */
package org.valnerex.mobile.app.data

/** A contact's profile in a ContactMessage. */
class ProfileContent(
    private val firstName: String,
    private val lastName: String,
    private val avatar: ImageContent?
) {
    fun firstName(): String? = firstName
    fun lastName(): String? = lastName
    fun avatar(): ImageContent? = avatar
}
