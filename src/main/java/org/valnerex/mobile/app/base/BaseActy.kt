/*
 * The base of every screen: it applies the chosen locale, window insets, keyboard helpers, and
 * handles for the screen's handler and scope. attachBaseContext wraps the context before onCreate,
 * so the screen's resources load in the kept language. The helpers are independent of one another
 * and need no call order beyond the activity existing.
 */
package org.valnerex.mobile.app.base

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.CoroutineScope
import org.valnerex.mobile.app.App
import org.valnerex.mobile.app.R
import org.valnerex.mobile.app.model.LanguageViewModel

/**
 * The base of every screen: edge-to-edge insets, keyboard helpers, the screen's handler and scope.
 */
open class BaseActy : AppCompatActivity() {

    /**
     * Separate from App's shared handler, and made only when errorHost is first called.
     */
    private val errorHandler by lazy { Handler(Looper.getMainLooper()) }

    /** Log tag of the screen. */
    val tag: String
        get() = javaClass.simpleName

    /** The screen is made in the language the user chose, when one is kept. */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LanguageViewModel.wrap(newBase))
    }

    fun app(): App = application as App

    fun applyInsets(root: View) {
        applyInsets(this, root)
    }

    /** Focuses the field and shows the soft keyboard for it. */
    fun focusEditText(edit: EditText) {
        edit.requestFocus()
        // SHOW_IMPLICIT is a request the system may decline; focusing first gives the keyboard its
        // target.
        getSystemService(InputMethodManager::class.java).showSoftInput(edit, InputMethodManager.SHOW_IMPLICIT)
    }

    /** A one-line search box whose search action closes the keyboard. */
    fun setupEditText(edit: EditText) {
        edit.setSingleLine()
        edit.imeOptions = EditorInfo.IME_ACTION_SEARCH
        edit.setOnEditorActionListener { v, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                getSystemService(InputMethodManager::class.java).hideSoftInputFromWindow(v.windowToken, 0)
                true
            } else {
                false
            }
        }
    }

    /** Hides the screen's loading view, when its layout has one. */
    fun hideLoading() {
        // In a layout without R.id.loading, findViewById returns null and the call does nothing.
        findViewById<View>(R.id.loading)?.visibility = View.GONE
    }

    /** The handler that input-error highlights are posted on. */
    fun errorHost(): Handler = errorHandler

    /** Key under which the screen keeps the state of its current tab. */
    fun currentTabKey(): String = javaClass.simpleName

    /**
     * lifecycleScope is cancelled when the activity is destroyed, so work launched in it stops
     * with the screen.
     */
    fun uiScope(): CoroutineScope = lifecycleScope

    /** Hook for a screen that keeps a timer of its own; the base keeps none. */
    open fun resetTimer() {
    }
}
