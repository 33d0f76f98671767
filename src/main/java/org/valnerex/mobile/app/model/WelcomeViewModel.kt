/*
 * Makes sure the accounts directory exists, once per view-model instance, by posting the work to
 * the background executor from init.
 */
package org.valnerex.mobile.app.model

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import org.valnerex.mobile.app.App
import org.valnerex.mobile.app.util.ExecutorHolder
import java.io.IOException

/** The app's start-up work, done off the main thread; [result] reports it once, with the error if any. */
class WelcomeViewModel : ViewModel() {

    /** [errorMsg] is blank when the start-up work succeeded. */
    data class State(val errorMsg: String)

    private val state = MutableLiveData<State>()
    val result: LiveData<State> = state

    init {
        ExecutorHolder.background.post {
            val error = try {
                val dir = App.Paths.accountsDir()
                // Either an existing directory or a successful mkdirs passes; otherwise the
                // IOException's text becomes the error.
                if (!dir.isDirectory && !dir.mkdirs()) throw IOException("cannot create ${dir.path}")
                ""
            } catch (e: Exception) {
                e.message ?: e.toString()
            }
            // Uses postValue because this runs off the main thread; observers attached later still
            // receive the last State.
            state.postValue(State(error))
        }
    }
}
