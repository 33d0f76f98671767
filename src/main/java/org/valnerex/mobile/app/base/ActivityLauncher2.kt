/*
 * Starts a screen from a fragment, with or without a result and with optional options. A null
 * fragment or a null intent makes the call do nothing.
 */
package org.valnerex.mobile.app.base

import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment

/** Implemented by the screens' companion objects: starts a screen from a fragment. */
interface ActivityLauncher2 {

    fun openScreen(fromFragment: Fragment?, intent: Intent?, forResult: Boolean, requestCode: Int, options: Bundle? = null) {
        if (fromFragment == null || intent == null) return
        if (forResult) {
            fromFragment.startActivityForResult(intent, requestCode, options)
        } else {
            fromFragment.startActivity(intent, options)
        }
    }
}
