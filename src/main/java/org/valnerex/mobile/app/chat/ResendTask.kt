/*
 * Runs as a delayed Runnable and holds the screen it was posted for.
 */
package org.valnerex.mobile.app.chat

import android.os.Message

/** Posted after sending: with no receipt in time, the service is asked to reconnect and resend. */
class ResendTask(private val acty: ChatBaseActivity) : Runnable {
    override fun run() {
        // Message 1 is dropped, not queued, when the screen is not bound.
        acty.sendToService(Message.obtain().apply { what = 1 })
    }
}
