/*
 * Binds each started chat screen to DChatMessagingService through a pair of Messengers. The
 * service's Messenger is kept in service, and the service's replies arrive on clientHandler on the
 * main thread, where onServiceMessage turns each code into a hook call. Binding follows onStart
 * and onStop. Only after registerClient succeeds does onServiceReady send the account and flush
 * the requests that addRequest queued while unbound. The connected flag is set only by service
 * messages, and it drives the title bar status through refreshStatus.
 */
package org.valnerex.mobile.app.chat

import android.content.ComponentName
import android.content.ServiceConnection
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.RemoteException
import android.view.inputmethod.InputMethodManager
import androidx.recyclerview.widget.RecyclerView
import nkn.Account
import org.valnerex.mobile.app.R
import org.valnerex.mobile.app.base.BaseActy2
import org.valnerex.mobile.app.base.list.adapter.AdapterFactoryBase
import org.valnerex.mobile.app.dchat.DChatMessagingService
import org.valnerex.mobile.app.model.BaseChatModel.ChatMessage
import org.valnerex.mobile.app.ui.TitleBarController

/**
 * The chat screens' base: bound to DChatMessagingService as a Messenger client while started. It
 * hands the service the chat account when asked, and turns the service's messages into the hooks
 * the screens override.
 */
open class ChatBaseActivity : BaseActy2() {

    /**
     * refreshStatus returns early while this is unset, but refreshTitle reads it unchecked, so a
     * group chat screen must assign it first.
     */
    lateinit var titleBar: TitleBarController

    /**
     * Taken from WalletGate.account when the screen object is created, handed to onAccount in
     * onPostCreate, and replaced by setAccount. While it is null, sendAccount sends nothing.
     */
    var currentAccount: Account? = WalletGate.account

    var lastMemberCount: Int = 0

    /**
     * The bound service's Messenger. It is null before connection, after a lost connection and
     * after onStop, and sendToService returns false while it is null.
     */
    private var service: Messenger? = null
    /**
     * Starts false and changes only on service messages 2 (true) and 3 (false), so a new screen
     * shows the connecting status until the service reports 2.
     */
    private var connected = false
    /**
     * Whether the connecting status is on the title bar now, so that after connecting the subtitle
     * is cleared once and not on every refresh.
     */
    private var showsConnecting = false

    /**
     * Runs on the main looper, so every hook below is called on the UI thread. Returning true
     * marks the message handled.
     */
    private val clientHandler = Handler(Looper.getMainLooper()) { msg ->
        onServiceMessage(msg)
        true
    }

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder) {
            val messenger = DChatMessagingService.messenger(binder)
            service = messenger
            // The Messenger is kept even if registration fails, so sends still go out. Only a true
            // result from registerClient runs onServiceReady with the account and the queued
            // requests.
            if (DChatMessagingService.registerClient(messenger, clientHandler)) {
                onServiceReady()
            }
        }

        // Only a lost service ends here. With service null, addRequest queues again until the next
        // connection.
        override fun onServiceDisconnected(name: ComponentName?) {
            service = null
        }
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // Runs after onCreate has finished, so a subclass's onAccount can use the views built
        // there. A null account is not reported.
        currentAccount?.let { onAccount(it) }
    }

    override fun onStart() {
        super.onStart()
        // Paired with the unbind in onStop: the screen is a service client only while started, and
        // each restart binds and registers anew.
        DChatMessagingService.bindService(this, connection, DChatMessagingService::class.java)
    }

    override fun onStop() {
        DChatMessagingService.unbindService(this, connection)
        // Android does not call onServiceDisconnected on a normal unbind, so the Messenger is
        // dropped here. Without this, sends would still reach the service after the screen
        // stopped.
        service = null
        super.onStop()
    }

    /** The service is bound and this screen is one of its clients: the message notification is cleared. */
    open fun onServiceReady() {
        // Message 7 goes out before the account and before the queued requests.
        sendToService(Message.obtain(null, 7))
        sendAccount()
        // The queue is copied and cleared before resending, because addRequest puts a request back
        // when its send fails. Requests go out in the order they were queued.
        pendingRequests.toList().also { pendingRequests.clear() }.forEach { addRequest(it) }
    }

    /**
     * Called from onPostCreate with the account present at creation, and from setAccount each time
     * the account changes.
     */
    open fun onAccount(account: Account) {}

    /** Messages or the connection changed: the screen reloads what it shows. */
    open fun loadChat() {}

    /**
     * Called for service message 5, which is followed by loadChat, and for message 9, which is
     * not.
     */
    open fun onChatUpdated(chatId: String) {}

    open fun onChatDeleted(chatId: String) {}

    /**
     * Called for message 6 with the id found under "key.receipt_msg_id".
     */
    open fun onMessageStatusChanged(msgId: String) {}

    /**
     * Called for message 11 until cancelRequests has run.
     */
    open fun onMembersUpdated(topic: String, total: Int, complete: Boolean) {}

    /**
     * Reached only through onImageChosen, with a non-null URI.
     */
    open fun onImagePicked(uri: Uri) {}

    /**
     * Only re-applies the connection status to the title bar.
     */
    fun onChatReset() {
        refreshStatus()
    }

    /**
     * Returns false when unbound, or when the send throws RemoteException, for example because the
     * service's process died. addRequest queues a message on false; other callers drop it.
     */
    fun sendToService(msg: Message): Boolean {
        val messenger = service ?: return false
        return try {
            messenger.send(msg)
            true
        } catch (e: RemoteException) {
            false
        }
    }

    /** Wires the screen's parts once its title bar is built. */
    fun setupActions() {
        // Must follow the titleBar assignment, since before it refreshStatus returns without
        // showing anything.
        refreshStatus()
    }

    /** The status line tells while the chat client is not connected. */
    fun refreshStatus() {
        if (!::titleBar.isInitialized) return
        // Example: a new screen has connected false, so the grey connecting status is set and
        // showsConnecting becomes true. When message 2 arrives, the subtitle is cleared and the
        // flag is reset. Later calls while connected change nothing.
        if (!connected) {
            titleBar.setStatus(R.string.connecting, getColor(android.R.color.darker_gray))
            showsConnecting = true
        } else if (showsConnecting) {
            titleBar.setSubtitle(null)
            showsConnecting = false
        }
    }

    /** Closes the keyboard when the list is touched. */
    fun collapsePanels() {
        // With no focused view there is no window token to close the keyboard from, so nothing
        // happens.
        currentFocus?.let {
            getSystemService(InputMethodManager::class.java).hideSoftInputFromWindow(it.windowToken, 0)
        }
    }

    /** The chat account was unlocked: the service gets it too. */
    fun setAccount(account: Account) {
        // The field is set first because sendAccount reads it. When the service is not bound the
        // send is dropped, and onServiceReady sends the account again on the next connection.
        currentAccount = account
        onAccount(account)
        sendAccount()
    }

    /** The messages last loaded, shown at once when the list is refreshed. */
    var messagesSnapshot: List<ChatMessage> = emptyList()

    /** The screen's message list, for a screen whose messages go through [onMessageReceivedRefresh]. */
    open val messageListController: AdapterFactoryBase<ChatMessage>? get() = null

    /** A group chat's member counts: the one the screen has seen and the one stored. */
    open fun getSyncPair(): Pair<Int, Int> = Pair(0, 0)

    /**
     * refreshTitle updates the count only when this returns true.
     */
    open fun isGroupChat(): Boolean = false

    /** Builds the message list. */
    fun initList() {
        // Only reads the controller's adapter property. With the default null controller it does
        // nothing.
        messageListController?.adapter
    }

    /** Shows [snapshot] in the message list, scrolled to the newest. */
    fun onMessageReceivedRefresh(snapshot: List<ChatMessage>) {
        // Does nothing when the screen has no controller.
        showMessages(messageListController ?: return, snapshot)
    }

    /** Shows [snapshot] in [list], scrolled to the newest. */
    fun showMessages(list: AdapterFactoryBase<ChatMessage>, snapshot: List<ChatMessage>) {
        list.setItems(snapshot)
        // Skipped for an empty list, where size - 1 would be -1. For example, 12 messages scroll
        // to index 11. The layout must contain a RecyclerView with id recycler_view.
        if (snapshot.isNotEmpty()) findViewById<RecyclerView>(R.id.recycler_view).scrollToPosition(snapshot.size - 1)
    }

    /** A group chat's title tells its member count once one is known. */
    fun refreshTitle() {
        // Shows the first value of getSyncPair, the count the screen has seen.
        if (isGroupChat()) titleBar.setCount(getSyncPair().first)
    }

    /**
     * Requests that addRequest could not send. onServiceReady flushes them in order, and
     * clearPending drops them.
     */
    private val pendingRequests = ArrayList<Message>()
    /**
     * Once cancelRequests sets this, member counts (message 11) are ignored. Nothing here sets it
     * back to false.
     */
    private var requestsCancelled = false

    /** Asks the service to pull the subscribers of [topic]; the count comes back in onMembersUpdated. */
    fun requestMembers(topic: String): Message = Message.obtain().apply {
        what = 10
        data = Bundle().apply { putString("key.topic_name", topic) }
    }

    /** Sends [request] to the service now, or once it is bound. */
    fun addRequest(request: Message) {
        // There is no duplicate check, so the same request queued twice is sent twice.
        if (!sendToService(request)) pendingRequests.add(request)
    }

    /** Drops the requests not sent yet. */
    fun clearPending() {
        pendingRequests.clear()
    }

    /** Drops the requests not sent yet; answers to those sent are not taken any more. */
    fun cancelRequests() {
        clearPending()
        requestsCancelled = true
    }

    private fun sendAccount() {
        // Without an account nothing is sent. The service can ask again with message 0.
        val account = currentAccount ?: return
        sendToService(Message.obtain().apply {
            what = 0
            // The account's seed goes to the service as a byte array under "key.nkn_account".
            data = Bundle().apply { putByteArray("key.nkn_account", account.seed()) }
        })
    }

    override fun onImageChosen(uri: Uri?) {
        // A null URI (nothing chosen) is ignored.
        if (uri != null) onImagePicked(uri)
    }

    private fun onServiceMessage(msg: Message) {
        // Codes not listed are ignored. The string keys read with !! must be present in the
        // message, or the handler throws.
        when (msg.what) {
            0 -> sendAccount()
            2, 3 -> {
                // Messages 2 and 3 share this branch: 2 sets connected, 3 clears it, and then the
                // status and the chat are refreshed.
                connected = msg.what == 2
                refreshStatus()
                loadChat()
            }
            5 -> {
                onChatUpdated(msg.data.getString("key.chat_id")!!)
                loadChat()
            }
            6 -> onMessageStatusChanged(msg.data.getString("key.receipt_msg_id")!!)
            9 -> onChatUpdated(msg.data.getString("key.chat_id")!!)
            11 -> if (!requestsCancelled) onMembersUpdated(msg.data.getString("key.topic_name")!!,
                msg.data.getInt("key.topic_subscriber_count"), msg.data.getBoolean("key.topic_count_final"))
        }
    }
}
