/*
 * Starts the app from a plain main without a device by having JUnitCore run a Robolectric test
 * class. Launch resolves the launcher activity from the manifest and builds it with its intent. It
 * drains the main looper and prints the visible texts, then polls for the next started activity
 * for up to 3 s and repeats with that intent. Failures are printed, and the exit code reports
 * whether the run passed.
 */
package org.valnerex.mobile.app

import android.app.Activity
import android.content.Intent
import android.graphics.Rect
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.TextView
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import kotlin.system.exitProcess

/**
 * Starts the app as a launcher does, with Robolectric as the host: the manifest's MAIN/LAUNCHER
 * activity, then each activity it starts, printing what each resumed screen shows (the README's
 * start command; not a test).
 */
object StartApp {
    @JvmStatic
    fun main(args: Array<String>) {
        val result = JUnitCore().run(Launch::class.java)
        result.failures.forEach { println(it.trace) }
        // Exit status 0 only when every test passed, so a calling script can tell.
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }

    @RunWith(RobolectricTestRunner::class)
    class Launch {
        @Test
        fun launch() {
            val app = RuntimeEnvironment.getApplication()
            val main = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
            // first() throws when the manifest has no launcher activity, which fails the run.
            val launcher = app.packageManager.queryIntentActivities(main, 0).first().activityInfo.name
            var intent: Intent? = main.setClassName(app, launcher)
            while (intent != null) {
                @Suppress("UNCHECKED_CAST")
                val cls = Class.forName(intent.component!!.className) as Class<Activity>
                val activity = Robolectric.buildActivity(cls, intent).setup().get()
                shadowOf(Looper.getMainLooper()).idle()
                println("== ${cls.simpleName}")
                show(activity.window.decorView)
                // Cleared so the loop ends unless a new start is seen.
                intent = null
                val end = System.currentTimeMillis() + 3000
                // Polls every 20 ms, idling the looper so posted starts run, and stops early once
                // the activity is finishing.
                while (intent == null && !activity.isFinishing && System.currentTimeMillis() < end) {
                    Thread.sleep(20)
                    shadowOf(Looper.getMainLooper()).idle()
                    intent = shadowOf(app).nextStartedActivity
                }
                // Catches a start made by an activity that finished during setup, where the
                // polling loop never ran.
                if (intent == null) intent = shadowOf(app).nextStartedActivity
            }
        }

        /** Prints the texts on screen: each shown TextView (buttons with their checked state). */
        private fun show(view: View) {
            // A hidden view or one with no visible area is skipped along with its whole subtree.
            if (!view.isShown || !view.getGlobalVisibleRect(Rect())) return
            if (view is TextView && view.text.isNotBlank()) {
                // "(*) " marks a checked CompoundButton, "( ) " an unchecked one, and other
                // TextViews get no prefix.
                val check = if (view is CompoundButton) (if (view.isChecked) "(*) " else "( ) ") else ""
                println("$check${view.text}")
            }
            if (view is ViewGroup) {
                for (i in 0 until view.childCount) show(view.getChildAt(i))
            }
        }
    }
}
