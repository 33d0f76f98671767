/*
 * Starts a screen from a context or from a fragment, for the screens' companion objects. The
 * context path asks for a result only when the context is an activity. The companion also
 * implements ActivityLauncher2, so its fragment methods forward to openScreen.
 */
package org.valnerex.mobile.app.base

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

/** Implemented by the screens' companion objects: starts a screen from a context. */
interface ActivityLauncher {

    fun launch(context: Context, intent: Intent) {
        launch(context, intent, false, 0)
    }

    /** For a result only when the context is an activity. */
    fun launch(context: Context, intent: Intent, forResult: Boolean, requestCode: Int) {
        // Example: forResult true from an application context takes the else branch, so the screen
        // starts in a new task and no result comes back.
        if (forResult && context is Activity) {
            context.startActivityForResult(intent, requestCode)
        } else {
            // A context that is not an activity has no task of its own, so Android needs
            // FLAG_ACTIVITY_NEW_TASK to start an activity from it.
            if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }

    companion object : ActivityLauncher2 {

        fun showDialog(activity: FragmentActivity, dialog: DialogFragment) {
            // The dialog's class name serves as its fragment tag.
            dialog.show(activity.supportFragmentManager, dialog.javaClass.name)
        }

        fun launch(fromFragment: Fragment?, intent: Intent?, forResult: Boolean, requestCode: Int, options: Bundle?) {
            openScreen(fromFragment, intent, forResult, requestCode, options)
        }

        fun launchFrom(launcher: ActivityLauncher2, fragment: Fragment, intent: Intent, forResult: Boolean, requestCode: Int) {
            launcher.openScreen(fragment, intent, forResult, requestCode)
        }
    }
}
