/*
 * Sets up the process once at start and holds what the screens share: the image pipeline, one
 * main-thread handler, the key builder, kept preferences and file paths. onCreate stores the
 * instance before anything else, so helpers that read instance (prefs, Paths, runOn callers) work
 * only after the Application has been created. Wallet balances flow from the kept wallet list,
 * through the background executor, to the chain and back into the list, and the caller is told on
 * the main thread.
 */
package org.valnerex.mobile.app

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import androidx.annotation.ArrayRes
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.core.ImagePipelineConfig
import com.facebook.imagepipeline.core.ImageTranscoderType
import com.facebook.imagepipeline.core.MemoryChunkType
import nkn.Ledger
import org.valnerex.mobile.app.model.ExportWalletArgs
import org.valnerex.mobile.app.util.ExecutorHolder
import org.valnerex.mobile.app.chat.ChatBaseActivity
import org.valnerex.mobile.app.chat.ChatRoute
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.io.File

/**
 * The application: Fresco without native code, the main-thread handler, the key builder and the
 * preferences that the screens share.
 */
class App : Application() {

    override fun onCreate() {
        super.onCreate()
        // Assigned first because prefs, Paths and the other companion helpers read instance, and
        // reading a lateinit before it is set throws.
        instance = this
        // Buffer-backed memory chunks and the Java transcoder keep the image pipeline on its Java
        // paths, together with native code being disabled below.
        val config = ImagePipelineConfig.newBuilder(this)
            .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
            .setImageTranscoderType(ImageTranscoderType.JAVA_TRANSCODER)
        config.experiment().setNativeCodeDisabled(true)
        Fresco.initialize(this, config.build(), null, false)
    }

    /**
     * Both instance methods return the companion's single main-looper Handler.
     */
    fun handler(): Handler = mainHandler()

    fun mainHandler(): Handler = App.mainHandler()

    /** Runs the block on the main thread, after what is already queued there. */
    fun runDelayed(block: () -> Unit) {
        mainHandler().post(block)
    }

    /** Reads each kept wallet's balance from the chain and keeps it, then calls back on the main thread. */
    fun refresh(onDone: () -> Unit) {
        ExecutorHolder.background.post {
            // Each wallet is copied with only its balance replaced, and the whole list is kept in
            // one update. The balance is the chain's value as plain decimal text: toPlainString
            // writes 1E+3 as "1000". All of this runs off the main thread.
            ExportWalletArgs.update(ExportWalletArgs.all().map { it.copy(balance = Ledger.balanceOf(it.address).toPlainString()) })
            // Posted after the update, so onDone sees the new balances; it runs on the main thread
            // although the work did not.
            mainHandler().post(onDone)
        }
    }

    companion object {
        lateinit var instance: App
            private set

        /** The chat's wallet, once opened; cleared when the chat changes wallet. */
        var cachedWallet: ExportWalletArgs.WalletInfo? = null

        /**
         * Made on first use and shared by every caller of handler(), mainHandler() and runOn.
         */
        private val handler by lazy { Handler(Looper.getMainLooper()) }

        fun mainHandler(): Handler = handler

        /** The group whose popular channels are listed: a string array of their topics. */
        @ArrayRes
        var group: Int = R.array.popular_channels

        /** Builds the intent-extra, command and preference keys: one string for one name. */
        fun scopedName(name: String): String = "org.valnerex.mobile.app.$name"

        /** Posts the input-error highlight on the screen's handler after the toast has shown. */
        fun onInputError(host: Handler, callback: Runnable) {
            // Example: posted at time t, the callback runs on host's looper, not the caller's, no
            // earlier than t + 300 ms.
            host.postDelayed(callback, 300)
        }

        /** The app's kept settings. */
        fun prefs(): SharedPreferences = instance.getSharedPreferences("app", Context.MODE_PRIVATE)

        /** Reads a kept setting ("" when none). */
        fun pref(key: String): String = prefs().getString(key, "") ?: ""

        /** Runs the block on [host]'s main thread, after what is already queued there. */
        fun runOn(host: App, block: () -> Unit) {
            host.handler().post(block)
        }

        /** The chat has no account: the chat wallet is unlocked, a chat screen gets its account, then [onOpened] runs. */
        fun openWallet(activity: Activity, onOpened: () -> Unit = {}) {
            val route = ChatRoute(activity)
            // The route is both the receiver and the argument of unlock. The account goes to
            // setAccount only when the activity is a ChatBaseActivity, while onOpened runs either
            // way.
            route.unlock(route) { (activity as? ChatBaseActivity)?.setAccount(it); onOpened() }
        }

        /** Runs the block on the main thread in [scope], after what is already queued there. */
        fun runInUi(scope: CoroutineScope, block: () -> Unit) {
            // If scope is already cancelled, the block does not run.
            scope.launch(Dispatchers.Main) { block() }
        }
    }

    /** Where the app keeps its files. */
    object Paths {
        /** Where the chat accounts' directories are. */
        fun accountsDir(): File = File(instance.filesDir, "accounts")

        /** The chat account's own directory (received images, contact avatars). */
        fun accountDir(accountHash: String): File = File(accountsDir(), accountHash)
    }
}
