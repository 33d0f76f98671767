/*
 * Adapts a Handler to Executor, so APIs that take an executor run their tasks on that handler's
 * thread.
 */
package org.valnerex.mobile.app.util

import android.os.Handler
import java.util.concurrent.Executor

object Schedulers {
    /** Runs tasks on the handler's thread, in order. */
    class HandlerScheduler(private val handler: Handler) : Executor {
        override fun execute(command: Runnable) {
            handler.post(command)
        }
    }
}
