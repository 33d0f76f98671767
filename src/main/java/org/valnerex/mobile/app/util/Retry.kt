/*
 * Retries a boolean task on the shared background handler until it succeeds or the next try would
 * fall outside the timeout. An exception is logged under the context's class name and counts as
 * failure.
 */
package org.valnerex.mobile.app.util

import android.content.Context
import android.os.SystemClock
import android.util.Log

/**
 * Runs [block] on the background worker until it returns true, trying again every
 * [intervalMillis] while [timeoutMillis] has not passed since the first try.
 */
fun retry(context: Context, timeoutMillis: Long = 3000, intervalMillis: Long = 2000, block: () -> Boolean) {
    val start = SystemClock.uptimeMillis()
    val attempt = object : Runnable {
        override fun run() {
            val done = try {
                block()
            } catch (e: Exception) {
                Log.e(context.javaClass.simpleName, "retry", e)
                false
            }
            // With the defaults, a failed first try gives 0 + 2000 ≤ 3000, so a second try is
            // scheduled. After that, 2000 + 2000 > 3000 and retrying stops.
            if (!done && SystemClock.uptimeMillis() - start + intervalMillis <= timeoutMillis) {
                ExecutorHolder.background.postDelayed(this, intervalMillis)
            }
        }
    }
    ExecutorHolder.background.post(attempt)
}
