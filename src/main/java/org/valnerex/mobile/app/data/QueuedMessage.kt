/*
 * Holds an address and a flag that chooses between the full profile and its version only.
 */
package org.valnerex.mobile.app.data

/** A profile to send to [address] once connected: the full profile, or only its version. */
class QueuedMessage(private val address: String, private val wantsFullProfile: Boolean) {
    fun address(): String = address
    fun wantsFullProfile(): Boolean = wantsFullProfile
}
