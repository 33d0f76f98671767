/*
 * Holds one lazily started HandlerThread whose Handler runs posted work one task at a time, off
 * the main thread.
 */
package org.valnerex.mobile.app.util

import android.os.Handler
import android.os.HandlerThread

/** The app's one background worker: tasks posted here run in order, off the main thread. */
object ExecutorHolder {
    val background: Handler by lazy {
        Handler(HandlerThread("background").apply { start() }.looper)
    }
}
