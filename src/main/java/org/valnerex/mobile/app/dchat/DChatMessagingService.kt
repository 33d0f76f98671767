/*
 * Runs as a started and bound Android service that owns one MultiClient connection for the current
 * account, the database-backed stores and three handler threads. It talks to bound screens through
 * Messenger messages keyed by integer codes. Requests arrive in handleMessage, which resets or
 * creates the client, schedules the send and receive tasks, or posts subscriber, join and
 * permission work. Send work runs in order on msgSendHandler, and subscriber and permission work
 * on pullSubscribersHandler. Incoming data goes through handleReceivedMessage, which decodes it by
 * content type, stores records, queues receipts and broadcasts chat updates. Outgoing records go
 * through sendMessages and sendText, and resetClient drops the client, the stores and the account
 * hash together.
 */
package org.valnerex.mobile.app.dchat

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Message
import android.os.Messenger
import android.os.PowerManager
import android.os.Process
import android.os.RemoteException
import android.util.Base64
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import org.valnerex.mobile.app.util.Schedulers
import org.valnerex.mobile.app.util.FileBytes
import org.valnerex.mobile.app.service.BaseMessengerService

import org.valnerex.mobile.app.service.ServiceBinder
import org.valnerex.mobile.app.util.JsonCodec
import org.valnerex.mobile.app.model.NotificationPrefs
import org.valnerex.mobile.app.model.NotificationPrefs.NotificationMode
import org.valnerex.mobile.app.data.ContactCard
import org.valnerex.mobile.app.model.db.Contact as ContactEntity
import org.valnerex.mobile.app.data.ContactMessage
import org.valnerex.mobile.app.data.ContactStore
import org.valnerex.mobile.app.data.entity.ContactType
import org.valnerex.mobile.app.data.entity.ContentType
import org.valnerex.mobile.app.data.entity.DeliveryStatus
import org.valnerex.mobile.app.data.ImageContent
import org.valnerex.mobile.app.data.MessageEnvelope
import org.valnerex.mobile.app.data.MessageOptions
import org.valnerex.mobile.app.model.db.Message as MessageRecord
import org.valnerex.mobile.app.data.MessageStore
import org.valnerex.mobile.app.data.OptionsMessage
import org.valnerex.mobile.app.model.db.BlackList as PermissionEntry
import org.valnerex.mobile.app.data.PermissionStore
import org.valnerex.mobile.app.data.ProfileContent
import org.valnerex.mobile.app.data.QueuedMessage
import org.valnerex.mobile.app.data.ReceiptMessage
import org.valnerex.mobile.app.data.StandardMessage
import org.valnerex.mobile.app.data.SubscriptionStore
import org.valnerex.mobile.app.model.db.Topic as TopicEntity
import org.valnerex.mobile.app.data.TopicStore
import org.valnerex.mobile.app.model.db.Subscriber as TopicSubscriber
import org.valnerex.mobile.app.chat.ChatUtils
import org.valnerex.mobile.app.service.ClientConnectAttempt
import org.valnerex.mobile.app.service.ConnectTask
import org.valnerex.mobile.app.service.ContactReplier
import org.valnerex.mobile.app.chat.MediaFiles
import org.valnerex.mobile.app.service.MediaMessageEncoder
import org.valnerex.mobile.app.service.MediaSaver
import org.valnerex.mobile.app.service.PermissionMetaBuilder
import org.valnerex.mobile.app.service.PermissionMetaSender
import org.valnerex.mobile.app.service.JoinTopicTask
import org.valnerex.mobile.app.service.PullSubscribersTask
import org.valnerex.mobile.app.service.ReceiveMessagesTask
import org.valnerex.mobile.app.service.ResendTask
import org.valnerex.mobile.app.service.SendChatMessageTask
import org.valnerex.mobile.app.service.SendMessagesTask
import org.valnerex.mobile.app.service.ServiceHost
import org.valnerex.mobile.app.service.SubscriberPuller
import org.valnerex.mobile.app.data.entity.TopicState
import org.valnerex.mobile.app.util.PubKeys

import nkn.Account
import nkn.ClientConfig
import nkn.MessageConfig
import nkn.MultiClient
import nkn.Nkn

import org.valnerex.mobile.app.App
import org.valnerex.mobile.app.R
import org.valnerex.mobile.app.acty.WelcomeActy
import org.valnerex.mobile.app.model.db.DChatDatabase

import org.valnerex.mobile.app.util.retry

import java.io.File
import java.util.LinkedList
import java.util.UUID
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.ConcurrentSkipListSet

/**
 * Passes itself as the host to every task it builds, such as SendMessagesTask, ConnectTask,
 * ResendTask and PullSubscribersTask, so each of those tasks holds the service instance and its
 * fields.
 */
class DChatMessagingService : BaseMessengerService(), ServiceHost {

    /**
     * Gives screens static helpers to start, bind and register with the service without holding an
     * instance of it.
     */
    companion object : ServiceBinder, ServiceHost {
        override fun <S : Service> startService(context: Context, serviceClass: Class<S>) {
            context.startService(Intent(context, serviceClass))
        }

        /**
         * These are the same strings the instance overrides return further down. Changing one set
         * without the other would make the intent extras built here stop matching the names the
         * service uses.
         */
        override fun stopServiceCmd(): String = App.scopedName("CMD_EXTRA_STOP_SERVICE")
        override fun startForegroundCmd(): String = App.scopedName("CMD_EXTRA_START_FOREGROUND")
        override fun stopForegroundCmd(): String = App.scopedName("CMD_EXTRA_STOP_FOREGROUND")

        override fun <S : Service> bindService(context: Context, connection: ServiceConnection,
                                               serviceClass: Class<S>) {
            // The service is started before it is bound, so it is both started and bound. Under
            // Android rules it then keeps running after the last unbind until it is stopped.
            startService(context, serviceClass)
            context.bindService(Intent(context, serviceClass), connection, Context.BIND_AUTO_CREATE)
        }

        override fun unbindService(context: Context, connection: ServiceConnection) {
            // Android throws IllegalArgumentException when a connection is not registered. Any
            // exception is dropped here, so a repeated unbind returns quietly.
            try {
                context.unbindService(connection)
            } catch (e: Exception) {
            }
        }

        override fun messenger(binder: IBinder): Messenger = Messenger(binder)

        /**
         * The message carries serviceId as its code and a reply Messenger on the caller's handler.
         * The method returns false when send throws RemoteException, for example after the service
         * process has died, and the caller should then treat registration as failed.
         */
        override fun registerClient(messenger: Messenger, handler: Handler): Boolean {
            val message = Message.obtain()
            message.what = serviceId()
            message.replyTo = Messenger(handler)
            var sent = false
            try {
                messenger.send(message)
                sent = true
            } catch (e: RemoteException) {
            }
            return sent
        }

        /**
         * From Android O on, startForegroundService obliges the service to call startForeground
         * shortly after it starts. Older versions use plain startService with the same extra.
         */
        fun startServiceForeground(context: Context) {
            val startIntent = Intent(context, DChatMessagingService::class.java)
            startIntent.putExtra(startForegroundCmd(), true)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(startIntent)
            } else {
                context.startService(startIntent)
            }
        }

        /**
         * Used as the code of the registration message sent by registerClient. A request code
         * handled in handleMessage must never take this value, or it would capture registrations.
         */
        override fun serviceId(): Int = 999999999

        /** The flag a visible screen starts the service with: the app is in front, the service leaves the foreground. */
        val startKey: String get() = stopForegroundCmd()

        /** The app went to the background: the service keeps running in the foreground. */
        fun enterBackground(context: Context) = startServiceForeground(context)
    }

    /**
     * Read and written from several handler threads, hence volatile. A null value means there is
     * no usable client, which connect and uploadPermissionMeta both check for.
     */
    @Volatile var multiClient: MultiClient? = null
    /**
     * Must be set before any require…Store call, because each of those dereferences it with !!.
     */
    @Volatile var database: DChatDatabase? = null

    /**
     * Cached stores built by the require…Store methods and cleared by resetClient. Code that reads
     * these fields directly with !! assumes a require call has already filled them.
     */
    @Volatile var messageStore: MessageStore? = null
    @Volatile var contactStore: ContactStore? = null
    @Volatile var topicStore: TopicStore? = null
    @Volatile var subscriptionStore: SubscriptionStore? = null
    @Volatile var permissionStore: PermissionStore? = null

    /**
     * Set back to false every time scheduleSend runs.
     */
    @Volatile var isConnecting = false
    /**
     * Only stored and handed back through holdWakeLock and heldWakeLock for the base class.
     */
    private var wakeLock: PowerManager.WakeLock? = null

    /**
     * Mirrors the flag passed to onForegroundChanged. handleReceivedMessage asks for an
     * unread-count notification only while it is true.
     */
    @Volatile var notifyOnReceive = false

    /**
     * resetClient broadcasts a state change only when this flag was true. A reset of a service
     * that is already disconnected therefore sends nothing.
     */
    @Volatile var isConnected = false
    /**
     * The encoded public key of the account the client belongs to. handleMessage compares against
     * it to tell a new account from a repeated one, and several methods read it with !!.
     */
    @Volatile var currentAccountHash: String? = null

    // first: request the full profile, second: chat id of the contact
    @Volatile var pendingChat: Pair<Boolean, String>? = null

    @Suppress("unused")
    val isSticky = true

    /**
     * Each handler owns its own HandlerThread, so tasks posted to it run one at a time in post
     * order. The thread starts on first access and is quit in onDestroy.
     */
    val msgSendHandler: Handler by lazy {
        HandlerThread("${javaClass.name}.msgSendHandler", Process.THREAD_PRIORITY_FOREGROUND).apply {
            start()
        }.let {
            Handler(it.looper)
        }
    }

    /**
     * Receive work runs on a thread separate from send work, so a long receive pass does not hold
     * back outgoing messages.
     */
    val msgReceiveHandler: Handler by lazy {
        HandlerThread("${javaClass.name}.msgReceiveHandler", Process.THREAD_PRIORITY_FOREGROUND).apply {
            start()
        }.let {
            Handler(it.looper)
        }
    }

    /**
     * Subscriber pulls, topic joins, ConnectTask and permission uploads all share this thread, so
     * they never run at the same time as one another.
     */
    val pullSubscribersHandler: Handler by lazy {
        HandlerThread("${javaClass.name}.pullSubscribersHandler", Process.THREAD_PRIORITY_FOREGROUND).apply {
            start()
        }.let {
            Handler(it.looper)
        }
    }

    /**
     * Wraps the subscriber handler for code that takes a scheduler, so that work runs on the same
     * thread as the posted tasks.
     */
    val pullSubscribersDispatcher by lazy {
        Schedulers.HandlerScheduler(pullSubscribersHandler)
    }

    val msgSendDispatcher by lazy {
        Schedulers.HandlerScheduler(msgSendHandler)
    }

    /**
     * Contacts waiting for a profile or version message. sendContactMessages removes an entry only
     * after its send succeeds, so a failed send stays queued for the next pass.
     */
    val pendingMessages = ConcurrentLinkedQueue<QueuedMessage>()

    // channel tasks asked for while no client is connected; ConnectTask runs them once one is
    val waitingForClient = ConcurrentLinkedQueue<Runnable>()

    /**
     * Concurrent sorted sets, because tasks on different handler threads add and remove names at
     * the same time.
     */
    val pendingKeySet by lazy {
        ConcurrentSkipListSet<String>()
    }

    /**
     * Holds topic names whose permission upload is queued or running. uploadPermissionMeta adds a
     * name before posting, and the task removes it when an attempt ends. While the client is
     * missing, the task reposts itself and the name stays in the set.
     */
    val uploadingTopics by lazy {
        ConcurrentSkipListSet<String>()
    }

    /**
     * A single shared instance, so removeCallbacks in scheduleSend can find and drop a queued copy
     * before posting again; the same holds for the receive task.
     */
    val sendMessagesTask: Runnable by lazy {
        SendMessagesTask(this)
    }

    val receiveMessagesTask: Runnable by lazy {
        ReceiveMessagesTask(this)
    }

    /**
     * Always true, so every message channel uses VISIBILITY_PRIVATE and NotificationTask always
     * attaches a public version.
     */
    private val showOnLockScreen = true
    private val NOTIFICATION_ID = 88888888
    /**
     * Uses the Android vibration format: a delay, then alternating on and off durations in
     * milliseconds. Here that means no delay, 30 ms on, 100 ms off and 30 ms on, so two short
     * pulses.
     */
    private val vibrationPattern = longArrayOf(0, 30, 100, 30)

    /**
     * One channel per notification mode. From Android O, sound and vibration belong to the channel
     * and cannot be changed per notification, so each mode needs its own channel.
     */
    private val muteChannelId = App.scopedName("d_chat_notify_mute")
    private val soundChannelId = App.scopedName("d_chat_notify_sound")
    private val vibrationChannelId = App.scopedName("d_chat_notify_vibration")
    private val soundVibrationChannelId = App.scopedName("d_chat_notify_sound_vibration")

    private val backgroundChannelId = App.scopedName("d_chat_background_service")

    /**
     * Built on first access, which also registers all channels. Below Android O every entry in the
     * list is null, because channels do not exist there.
     */
    val notificationManager: NotificationManagerCompat by lazy {
        val manager = NotificationManagerCompat.from(this)
        val notificationChannels = arrayListOf(
                createNotificationChannel(NotificationMode.MUTE),
                createNotificationChannel(NotificationMode.SOUND),
                createNotificationChannel(NotificationMode.VIBRATION),
                createNotificationChannel(NotificationMode.SOUND_VIBRATION),
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // With importance NONE, no badge and secret lock-screen visibility, the
                    // background connection channel stays as quiet and hidden as the platform
                    // allows.
                    NotificationChannel(backgroundChannelId, getString(R.string.d_chat_background_connection),
                            NotificationManager.IMPORTANCE_NONE).apply {
                        setShowBadge(false)
                        lockscreenVisibility = Notification.VISIBILITY_SECRET
                    }
                } else {
                    null
                }
        )
        manager.createNotificationChannels(notificationChannels)
        manager
    }

    /**
     * Must return the same strings as the companion, since the companion builds the intents these
     * names are meant to match.
     */
    override fun stopServiceCmd(): String = App.scopedName("CMD_EXTRA_STOP_SERVICE")
    override fun startForegroundCmd(): String = App.scopedName("CMD_EXTRA_START_FOREGROUND")
    override fun stopForegroundCmd(): String = App.scopedName("CMD_EXTRA_STOP_FOREGROUND")
    override fun serviceId(): Int = 999999999
    override fun heldWakeLock(): PowerManager.WakeLock? = wakeLock
    override fun holdWakeLock(lock: PowerManager.WakeLock) {
        this.wakeLock = lock
    }

    /**
     * The let call forces the lazy manager, and with it channel creation, before a notification is
     * built on backgroundChannelId. Tapping the notification opens WelcomeActy through
     * launchIntent.
     */
    override fun foregroundNotification(): Notification = notificationManager.let {
        NotificationCompat.Builder(this, backgroundChannelId).setSmallIcon(R.drawable.icon_logo)
                .setContentTitle(getString(R.string.mah_tab_d_chat)).setContentText(getString(R.string.d_chat_background_connection))
                .setContentIntent(launchIntent()).build()
    }

    // in the background, received messages are notified; back in front, the notification is cleared
    override fun onForegroundChanged(foreground: Boolean) {
        notifyOnReceive = foreground
        // The clear is posted to App.mainHandler, so the cancel happens after this method returns.
        if (!foreground) updateNotification(true)
    }

    /**
     * The client is closed and the stores dropped first. Each looper is then told to quit from
     * inside its own queue, so tasks already posted ahead of the quit still run, and quitSafely
     * lets messages that are already due finish.
     */
    override fun onDestroy() {
        resetClient()
        msgSendHandler.post { msgSendHandler.looper.quitSafely() }
        msgReceiveHandler.post { msgReceiveHandler.looper.quitSafely() }
        pullSubscribersHandler.post { pullSubscribersHandler.looper.quitSafely() }
        notificationManager.cancel(NOTIFICATION_ID)
        super.onDestroy()
    }

    /**
     * Removing before posting keeps at most one copy of the shared task queued, however often this
     * is called. A run already in progress is not affected, and the new copy runs after it.
     */
    fun scheduleReceive() {
        msgReceiveHandler.apply {
            removeCallbacks(receiveMessagesTask)
            post(receiveMessagesTask)
        }
    }

    fun scheduleSend() {
        msgSendHandler.apply {
            removeCallbacks(sendMessagesTask)
            post(sendMessagesTask)
        }
        isConnecting = false
    }

    /**
     * The check runs on the send thread, so it sees client changes made by earlier send tasks in
     * order. With no client, it broadcasts code 0, the same code that handleMessage treats as an
     * account arriving under key.nkn_account. With a client, all work is restarted.
     */
    fun connect() {
        msgSendHandler.post {
            if (multiClient == null) {
                // no client yet, ask the bound clients for the account
                val message = Message.obtain()
                message.what = 0
                broadcast(message)
            } else {
                restartAll()
            }
        }
    }

    /**
     * ResendTask is posted before scheduleSend, so on the single send thread it runs ahead of the
     * next send pass. ConnectTask goes to the subscriber thread and runs on its own.
     */
    private fun restartAll() {
        msgSendHandler.post(ResendTask(this))
        scheduleSend()
        scheduleReceive()
        pullSubscribersHandler.post(ConnectTask(this))
    }

    /**
     * Builds a broadcast payload. The code and the bundle key must match what bound screens read;
     * the same applies to the two builders below.
     */
    fun receiptMessage(receiptMsgId: String) = Message.obtain().apply {
        what = 6
        data = Bundle().apply {
            putString("key.receipt_msg_id", receiptMsgId)
        }
    }

    fun chatUpdatedMessage(chatId: String) = Message.obtain().apply {
        what = 5
        data = Bundle().apply {
            putString("key.chat_id", chatId)
        }
    }

    fun topicCountMessage(topicName: String, count: Int, isFinal: Boolean) = Message.obtain().apply {
        what = 11
        data = Bundle().apply {
            putString("key.topic_name", topicName)
            putInt("key.topic_subscriber_count", count)
            putBoolean("key.topic_count_final", isFinal)
        }
    }

    /**
     * ACTION_MAIN with CATEGORY_LAUNCHER opens the app the way the launcher icon does. Request
     * code 0 with FLAG_UPDATE_CURRENT means every call reuses and refreshes one PendingIntent.
     */
    fun launchIntent(): PendingIntent = Intent(this, WelcomeActy::class.java).run {
        action = Intent.ACTION_MAIN
        addCategory(Intent.CATEGORY_LAUNCHER)
        PendingIntent.getActivity(this@DChatMessagingService, 0, this,
                PendingIntent.FLAG_UPDATE_CURRENT)
    }

    /**
     * Errors from close are ignored, so the fields are always cleared. The stores are dropped too,
     * so the next require…Store call builds new ones. A second call finds isConnected false and
     * broadcasts nothing.
     */
    fun resetClient() {

        try {
            multiClient?.close()
        } catch (e: Exception) {
        }
        multiClient = null

        messageStore = null
        contactStore = null
        topicStore = null
        subscriptionStore = null
        permissionStore = null

        currentAccountHash = null

        if (isConnected) {
            isConnected = false
            notifyConnectionState()
        }
    }

    /**
     * Broadcasts 2 when connected and 3 otherwise, with no data. handleMessage code 4 lets a
     * screen ask for this broadcast again.
     */
    fun notifyConnectionState() {
        Message.obtain().apply {
            what = if (isConnected) 2 else 3
            broadcast(this)
        }
    }

    /**
     * Returns the existing client without locking. Otherwise it creates a MultiClient under the
     * service lock and stores it in multiClient. On failure the field is reset to null and the
     * error is logged, so the caller gets null rather than an exception.
     */
    fun genClient(account: Account): MultiClient? {
        var client = multiClient
        if (client == null) {
            synchronized(this) {
                client = null
                try {
                    multiClient = Nkn.newMultiClient(account, null, 3, true, ClientConfig())
                    client = multiClient!!
                } catch (e: Exception) {
                    try {
                        multiClient?.close()
                    } catch (ex: Exception) {
                    }
                    multiClient = null
                    Log.e(logTag(), "genClient", e)
                }
            }
        }

        return client
    }

    /**
     * The fast path returns the cached store without locking. Otherwise a store is built from
     * database under the service lock, and a NullPointerException is thrown if database is unset.
     */
    fun requirePermissionStore(): PermissionStore {
        val store = permissionStore
        if (store != null) {
            return store
        }
        synchronized(this) {
            permissionStore = PermissionStore(database!!.permissionDao())
            return permissionStore!!
        }
    }

    /**
     * Same pattern as requirePermissionStore, over contactDao.
     */
    fun requireContactStore(): ContactStore {
        val store = contactStore
        if (store != null) {
            return store
        }
        synchronized(this) {
            contactStore = ContactStore(database!!.contactDao())
            return contactStore!!
        }
    }

    /**
     * Same pattern as requirePermissionStore, over messageDao.
     */
    fun requireMessageStore(): MessageStore {
        val store = messageStore
        if (store != null) {
            return store
        }
        synchronized(this) {
            messageStore = MessageStore(database!!.messageDao())
            return messageStore!!
        }
    }

    /**
     * Same pattern as requirePermissionStore, over subscriberDao.
     */
    fun requireSubscriptionStore(): SubscriptionStore {
        val store = subscriptionStore
        if (store != null) {
            return store
        }
        synchronized(this) {
            subscriptionStore = SubscriptionStore(database!!.subscriberDao())
            return subscriptionStore!!
        }
    }

    /**
     * Same pattern as requirePermissionStore, over topicDao.
     */
    fun requireTopicStore(): TopicStore {
        val store = topicStore
        if (store != null) {
            return store
        }
        synchronized(this) {
            topicStore = TopicStore(database!!.topicDao())
            return topicStore!!
        }
    }

    /**
     * Dispatches on the message code. Codes not listed here are passed to BaseMessengerService.
     */
    override fun handleMessage(message: Message, replyHandler: Handler) {
        when (message.what) {
            0 -> {
                // A missing byte array means no account, so the client is reset and
                // currentAccountHash becomes null. For an account, the hash of its public key is
                // compared with the current one, and the client is reset only when they differ, so
                // a repeat of the same account keeps the live connection.
                val byteArray = message.data.getByteArray("key.nkn_account")
                val account = if (byteArray != null) Nkn.newAccount(byteArray) else null
                var accountHash: String? = null
                if (account == null) {
                    resetClient()
                } else {
                    accountHash = PubKeys.encode(account.pubKey())
                    if (currentAccountHash != accountHash) {
                        resetClient()
                    }
                }
                // Set only after the comparison, so the next account message is compared against
                // this one.
                currentAccountHash = accountHash
                if (account != null) {
                    val accountKey = ChatUtils.accountKey(account)
                    // Passes ClientConnectAttempt to retry with a 3000 ms timeout and a 2000 ms
                    // interval.
                    retry(this, timeoutMillis = 3000, intervalMillis = 2000,
                            block = ClientConnectAttempt(accountKey, this, account))
                }
            }
            1 -> connect()
            4 -> notifyConnectionState()
            // The !! reads throw NullPointerException when a sender leaves out the bundle key, and
            // handleMessage does not catch it.
            10 -> pullSubscribers(message.data.getString("key.topic_name")!!)
            7 -> updateNotification(true)
            // Records a profile request without the full profile, using false as the first value,
            // then reconnects. sendContactMessages later sends the request and clears pendingChat.
            8 -> {
                val chatId = message.data.getString("key.chat_id")!!
                pendingChat = Pair(false, chatId)
                connect()
            }
            12 -> {
                val chatId = message.data.getString("key.chat_id")!!
                val messageStd = message.data.getString("key.message_std")!!
                // Sending runs on the send thread, after any send pass already queued there.
                msgSendHandler.post(SendChatMessageTask(this, chatId, messageStd))
            }
            // Bundle.getFloat returns 0 when key.miner_fee is absent.
            13 -> uploadPermissionMeta(message.data.getString("key.topic_name")!!,
                    message.data.getFloat("key.miner_fee"))
            // Runs on the subscriber thread, so a join is ordered with pulls and permission
            // uploads.
            14 -> pullSubscribersHandler.post(JoinTopicTask(this, message.data.getString("key.topic_name")!!))
            else -> super.handleMessage(message, replyHandler)
        }
    }

    /**
     * With clear set, this only cancels the message notification on the main thread. Otherwise
     * nothing happens when the mode is OFF or chatId is null. The unread count comes from
     * messageStore when it exists and is 0 otherwise, and NotificationTask shows 0 as the plain
     * background text.
     */
    fun updateNotification(clear: Boolean, chatId: String? = null) {
        if (clear) {
            App.mainHandler().post {
                notificationManager.cancel(NOTIFICATION_ID)
            }
        } else {
            val mode = NotificationPrefs.currentMode()
            if (mode == NotificationMode.OFF) {
                return
            }
            if (chatId != null) {
                val accountHash = currentAccountHash
                val store = messageStore
                val unread = if (store != null) store.unreadCount(accountHash!!) else 0
                App.mainHandler().post(NotificationTask(unread, this, chatId, mode))
            }
        }
    }

    /**
     * handleReceivedMessage sets force when a topic message arrives from a sender it does not
     * know.
     */
    fun pullSubscribers(topicName: String, force: Boolean = false) {
        pullSubscribersHandler.post(PullSubscribersTask(this, topicName, force))
    }

    /**
     * Splits a topic owner's subscriber and permission lists into numbered pages and uploads each
     * page that still holds entries not yet uploaded. Pages below the highest stored page are
     * re-sent whole. Entries with no page, and those on the highest page, are packed into pages
     * starting at that index. Only one task per topic is posted at a time.
     */
    fun uploadPermissionMeta(topicName: String, minerFee: Float) {
        val task = object : Runnable {
            override fun run() {
                val client = multiClient
                if (client == null) {
                    // retry once the client is connected
                    pullSubscribersHandler.postDelayed(this, 3000)
                    return
                }
                val accountHash = currentAccountHash!!
                val subscriptions = subscriptionStore!!
                val permissionRules = permissionStore!!
                val service = this@DChatMessagingService
                try {
                    // require throws IllegalArgumentException when this account does not own the
                    // topic. The catch below logs it and nothing is uploaded.
                    require(ChatUtils.isTopicOwner(topicName, accountHash))
                    val buildMeta = PermissionMetaBuilder("accept", "pubkey", "addr", "reject", service)
                    val metaSender = PermissionMetaSender(minerFee, client, topicName, subscriptions,
                            permissionRules, service)
                    val subscribers = subscriptions.subscribers(topicName)
                    val permissions = permissionRules.permissions(topicName)
                    // The highest page stored on any subscriber or permission, or -1 when none has
                    // a page. Example: subscribers on pages 0 and 1 and a permission on page 2
                    // give maxPage 2. Pages 0 and 1 are checked below, and packing starts at page
                    // 2.
                    val maxPage = Math.max(subscribers.maxByOrNull { it.page() }?.page() ?: -1,
                            permissions.maxByOrNull { it.page() }?.page() ?: -1)
                    if (maxPage < 0) {
                    }

                    // re-upload the earlier pages that still hold entries not uploaded
                    var page = 0
                    // The bound is strictly below maxPage because the last page is rebuilt from
                    // pending entries further down, not re-sent as it stands.
                    while (page < maxPage) {
                        val pageSubscribers = subscribers.filter { it.page() == page }
                        val pagePermissions = permissions.filter { it.page() == page }
                        // A page is re-uploaded whole, including entries already uploaded, when
                        // any one of its entries is not uploaded. A page that is fully uploaded is
                        // skipped.
                        if (pageSubscribers.any { !it.isUploaded() } || pagePermissions.any { !it.isUploaded() }) {
                            val json = buildMeta.invoke(pageSubscribers, pagePermissions)
                            if (json != null) {
                                metaSender.upload(page, json.toString())
                            }
                        }
                        page++
                    }

                    // Entries with a negative page have never been placed. The entries of the last
                    // page are added to them, skipping any address already present, so new entries
                    // fill the last page before a new page is started.
                    var pendingSubscribers = subscribers.filter { it.page() < 0 }.toMutableList()
                    val lastPageSubscribers = subscribers.filter { it.page() == maxPage }
                    pendingSubscribers.addAll(lastPageSubscribers.filter { last ->
                        pendingSubscribers.none { it.address() == last.address() }
                    })

                    var pendingPermissions = permissions.filter { it.page() < 0 }.toMutableList()
                    val lastPagePermissions = permissions.filter { it.page() == maxPage }
                    pendingPermissions.addAll(lastPagePermissions.filter { last ->
                        pendingPermissions.none { it.address() == last.address() }
                    })

                    val overflowSubscribers = LinkedList<TopicSubscriber>()
                    val overflowPermissions = LinkedList<PermissionEntry>()
                    // Each pass either shrinks the candidate page or uploads it and moves on to
                    // what overflowed. The loop stops when nothing pending is left un-uploaded or
                    // the builder returns null.
                    while (true) {
                        // Checked before building, so a page whose entries are all uploaded is not
                        // sent again.
                        if (pendingSubscribers.none { !it.isUploaded() }
                                && pendingPermissions.none { !it.isUploaded() }) {
                            break
                        }
                        val json = buildMeta.invoke(pendingSubscribers, pendingPermissions) ?: break
                        val metaJson = json.toString()
                        // a page must stay within 768 KiB, move the last entries out until it fits
                        if (metaJson.toByteArray(Charsets.UTF_8).size > 786432) {
                            // Both lists lose their last element in the same pass, even if only
                            // one list made the page too big. Because the last element is taken
                            // each time, the overflow lists collect entries in reverse order.
                            if (pendingSubscribers.isNotEmpty()) {
                                overflowSubscribers.add(pendingSubscribers[pendingSubscribers.size - 1])
                                pendingSubscribers = pendingSubscribers.subList(0, pendingSubscribers.size - 1)
                            }
                            if (pendingPermissions.isNotEmpty()) {
                                overflowPermissions.add(pendingPermissions[pendingPermissions.size - 1])
                                pendingPermissions = pendingPermissions.subList(0, pendingPermissions.size - 1)
                            }
                            continue
                        }
                        // Entries are marked with this page number before metaSender.upload runs.
                        for (subscriber in pendingSubscribers) {
                            subscriptions.markUploaded(topicName, subscriber.address(), page)
                        }
                        for (permission in pendingPermissions) {
                            permissionRules.markUploaded(topicName, permission.address(), page)
                        }
                        metaSender.upload(page, metaJson)
                        // The next page starts with whatever overflowed from this one. An empty
                        // overflow leaves nothing un-uploaded, so the next check ends the loop.
                        page++
                        pendingSubscribers = overflowSubscribers.toMutableList()
                        pendingPermissions = overflowPermissions.toMutableList()
                        overflowSubscribers.clear()
                        overflowPermissions.clear()
                    }
                } catch (e: Exception) {
                    Log.e(logTag(), "uploadPermissionMeta. e:", e)
                }
                // Reached after success and after a caught exception alike, so a later call for
                // this topic can run again.
                uploadingTopics.remove(topicName)
            }
        }
        synchronized(topicName) {
            if (uploadingTopics.contains(topicName)) {
                return
            }
            uploadingTopics.add(topicName)
        }
        // A task is posted only after the name has been added. A call for a topic whose upload is
        // already queued or running returns before this line.
        pullSubscribersHandler.post(task)
    }

    /**
     * Runs two independent steps with the given client. First it sends a profile request for
     * pendingChat when that contact is missing or its profile has expired. Then it sends profile
     * or version replies to every queued contact. Each step clears its item only when sendText
     * returns true.
     */
    fun sendContactMessages(client: MultiClient, contactStore: ContactStore) {
        val chatId = pendingChat?.second
        val fullProfile = pendingChat?.first ?: false
        var versionMessage = ""
        if (chatId != null) {
            val contact = contactStore.byAddress(chatId)
            // A contact counts as fresh while updatedAt plus expiresIn is not earlier than now, in
            // milliseconds. Example: updatedAt 1000 and expiresIn 500 stay fresh until now passes
            // 1500. A fresh contact only clears pendingChat and sends no request.
            if (contact != null && contact.updatedAt() + contact.expiresIn() >= System.currentTimeMillis()) {
                pendingChat = null
            } else {
                val requestType = if (fullProfile) {
                    ContactMessage.RequestType.Full.value()
                } else {
                    ContactMessage.RequestType.Header.value()
                }
                val request = ContactMessage(UUID.randomUUID().toString(), requestType = requestType,
                        content = null, version = contact?.profileVersion() ?: "", expiresIn = 0)
                // sendText rethrows client errors. Such an error leaves this method and leaves
                // pendingChat and the queue untouched.
                if (sendText(client, Nkn.randomBytes(8), chatId, JsonCodec.toJson(request))) {
                    pendingChat = null
                }
            }
        }

        if (!pendingMessages.isEmpty()) {
            // ChatUtils.currentProfile().first must be non-null whenever anything is queued, or
            // the !! throws.
            val profile = ChatUtils.currentProfile().first!!
            var avatar: ImageContent? = null
            if (!profile.avatarUri.isNullOrBlank()) {
                val uri = ChatUtils.avatarUri(profile)!!
                val file = File(uri.path!!)
                if (file.exists()) {
                    // The whole avatar file is read and embedded as base64 text inside the profile
                    // JSON.
                    val bytes = FileBytes.read(file.path, 0, file.length().toInt())
                    avatar = ImageContent(data = Base64.encodeToString(bytes, Base64.NO_WRAP))
                }
            }
            val content = ProfileContent(profile.nameFirst, profile.nameLast, avatar)
            val me = contactStore.currentUser()
            val profileMessage = ContactMessage(UUID.randomUUID().toString(), requestType = "",
                    content = content, version = me?.profileVersion() ?: "",
                    expiresIn = me?.expiresIn() ?: 0)
            // Same version as the profile message but with no content. handleReceivedMessage
            // treats a message like this as a version check against the profile version it holds.
            val versionOnlyMessage = ContactMessage(UUID.randomUUID().toString(), requestType = "",
                    content = null, version = me?.profileVersion() ?: "",
                    expiresIn = me?.expiresIn() ?: 0)
            val profileJson = JsonCodec.toJson(profileMessage)
            // versionMessage stays empty when we have no profile version. In that case, queued
            // entries that only want the version are counted as sent and dropped without any
            // message.
            if (!versionOnlyMessage.version().isBlank()) {
                versionMessage = JsonCodec.toJson(versionOnlyMessage)
            }
            // Removing from a ConcurrentLinkedQueue while iterating over it is allowed, because
            // its iterator is weakly consistent and does not throw.
            for (queued in pendingMessages) {
                val sent = if (queued.wantsFullProfile()) {
                    sendText(client, Nkn.randomBytes(8), queued.address(), profileJson)
                } else if (!versionMessage.isBlank()) {
                    sendText(client, Nkn.randomBytes(8), queued.address(), versionMessage)
                } else {
                    true
                }
                if (sent) {
                    pendingMessages.remove(queued)
                }
            }
        }
    }

    /**
     * Picks one of three routes by topic. A public topic is published to dest, a private topic is
     * sent to every stored subscriber address, and no topic sends to dest alone. The method
     * returns false without sending when the topic has no subscribers, true once the client has
     * taken the text, and rethrows client errors after logging them.
     */
    fun sendText(client: MultiClient, msgId: ByteArray, dest: String, text: String,
                 topic: String? = null): Boolean {
        val config = MessageConfig()
        config.setMaxHoldingSeconds(Int.MAX_VALUE)
        // Using the record's pid as the message id ties both ends together. handleReceivedMessage
        // stores the received id base64-encoded as pid, the same form sendMessages decodes here.
        config.setMessageID(msgId)
        config.setNoReply(true)
        val privateTopic = ChatUtils.isPrivateTopic(topic)
        val publish = ChatUtils.isTopic(topic) && !privateTopic
        try {
            if (publish) {
                if (subscriptionStore!!.subscriberCount(topic!!) <= 0) {
                    return false
                }
                client.publishText(dest, text, config)
            } else {
                val destinations = if (privateTopic) {
                    val addresses = subscriptionStore!!.subscriberAddresses(topic!!)
                    if (addresses.isEmpty()) {
                        return false
                    }
                    // The addresses are passed as one space-separated string, trimmed at both
                    // ends.
                    Nkn.newStringArrayFromString(addresses.joinToString(" ") { it }.trim())
                } else {
                    Nkn.newStringArrayFromString(dest)
                }
                client.sendText(destinations, text, config)
            }
            return true
        } catch (e: Exception) {
            Log.e(logTag(), "sendMessages | client.${if (publish) "publishText" else "sendText"}() | error:", e)
            throw e
        }
    }

    /**
     * Returns the number SubscriberPuller reports for one page key, or 0 when there is no client
     * or any step throws. Private topics also need the owner key and whether this account owns the
     * topic. A missing owner key fails at owner!! and ends up as 0.
     */
    fun pullTopicSubscribers(topicName: String, pageKey: String, isFinal: Boolean): Int {
        val client = multiClient
        if (client != null) {
            try {
                val subscriptions = subscriptionStore!!
                val permissionRules = permissionStore!!
                val subscribeTopic = ChatUtils.subscriptionTopicName(topicName)
                val owner = TopicEntity.ownerPubKey(topicName)
                val privateTopic = ChatUtils.isPrivateTopic(topicName)
                val isOwner = ChatUtils.isTopicOwner(topicName, currentAccountHash!!)
                return if (privateTopic) {
                    SubscriberPuller.pullPrivateTopic(client, topicName, subscribeTopic, owner!!, isOwner,
                            pageKey, subscriptions, permissionRules, topicStore!!, this)
                } else {
                    SubscriberPuller.pullPublicTopic(client, topicName, subscribeTopic, pageKey,
                            subscriptions, topicStore!!, this)
                }
            } catch (e: Exception) {
                Log.e(logTag(), "pullSubscribers | e:", e)
                return 0
            }
        }
        return 0
    }

    /**
     * Parses the data once as MessageEnvelope to read the content type, then again as the concrete
     * type. Text, text extensions, media and subscribe events end in a stored record. Receipts,
     * contact and options messages are handled in place and return early, and other types are
     * dropped.
     */
    fun handleReceivedMessage(msgNkn: nkn.Message, messageStore: MessageStore, contactStore: ContactStore,
                              topicStore: TopicStore, accountHash: String) {
        val data = String(msgNkn.data, Charsets.UTF_8)
        // Data that does not parse throws here, before any branch runs.
        val envelope = JsonCodec.fromJson(data, MessageEnvelope::class.java)!!
        val contentType = envelope.contentType()
        val received: Pair<String, StandardMessage>
        if (contentType == ContentType.Text.value()) {
            val msg = JsonCodec.fromJson(data, StandardMessage::class.java)!!
            received = Pair(msg.content(), msg)
        } else if (contentType == ContentType.textExtension().value()) {
            val msg = JsonCodec.fromJson(data, StandardMessage::class.java)!!
            received = Pair(msg.content(), msg)
        } else if (contentType == ContentType.Media.value()) {
            val msg = JsonCodec.fromJson(data, StandardMessage::class.java)!!
            val dir = MediaFiles.imageDir(accountHash)
            val content = msg.content()
            // the payload sits between ";base64," and the closing character
            val marker = content.indexOf(";base64,")
            // Example: for "abc;base64,AAAA]", marker is 3, the slice runs from 11 up to the last
            // index 15, and the result is "AAAA". The check rejects content with no character left
            // after the marker.
            if (marker < 0 || marker + 8 > content.length - 1) {
                return
            }
            val base64 = content.substring(marker + 8, content.length - 1)
            val bytes = try {
                Base64.decode(base64, Base64.NO_WRAP)
            } catch (e: IllegalArgumentException) {
                Log.e(logTag(), "receiveMessages | media decode:", e)
                return
            }
            // The record stores the path of the saved file in place of the base64 text.
            val path = MediaSaver.save(dir, bytes, null, this).path
            received = Pair(path, msg)
        } else {
            if (contentType == ContentType.Receipt.value()) {
                val receipt = JsonCodec.fromJson(data, ReceiptMessage::class.java)!!
                // on the send thread, after the sent mark, which must not overwrite the delivered one
                msgSendHandler.post {
                    messageStore.markDelivered(receipt.targetId(), receipt.timestamp())
                    broadcast(receiptMessage(receipt.targetId()))
                }
                return
            }
            // A message with no request type carries the sender's profile or version. A message
            // with a request type asks for ours and is answered through ContactReplier, with 1 for
            // a full request and 0 otherwise.
            if (contentType == ContentType.Contact.value()) {
                val src = msgNkn.src
                val replier: (Int, String) -> Unit = ContactReplier(this)
                val contactMessage = JsonCodec.fromJson(data, ContactMessage::class.java)!!
                if (contactMessage.requestType().isNullOrBlank()) {
                    val contact = contactStore.byAddress(src)
                    if (contactMessage.content() == null) {
                        // A version equal to the stored profile version needs nothing; an unknown
                        // contact compares against "-1". A blank version is ignored. Any other
                        // version leads to replier code 2 for the sender.
                        if (!contactMessage.version().isBlank()
                                && contactMessage.version() == (contact?.profileVersion() ?: "-1")) {
                            return
                        }
                        if (contactMessage.version().isBlank()) {
                            return
                        }
                        replier.invoke(2, src)
                        return
                    }
                    val profile = contactMessage.content()!!
                    var path: String? = null
                    var profileJson: String? = null
                    if (profile.avatar() != null) {
                        val bytes = Base64.decode(profile.avatar()!!.data(), Base64.NO_WRAP)
                        if (bytes != null) {
                            val dir = App.Paths.accountDir(accountHash)
                            path = MediaSaver.save(File(dir, "contact"), bytes, null, this).path
                            // profileJson is built only when an avatar arrived, and it carries the
                            // saved avatar path.
                            profileJson = JsonCodec.toJson(ContactCard(profile.firstName() ?: "",
                                    profile.lastName(), path))
                        }
                    }
                    // An unknown sender becomes a Stranger contact with the received names, avatar
                    // path and version. An existing contact keeps its id, type, notes and options.
                    // It takes the new names only when the received first name is not blank, and a
                    // new avatar only when one was saved.
                    if (contact == null) {
                        contactStore.insert(ContactEntity(0L, ContactType.Stranger.value(), null, src,
                                profile.firstName() ?: "", profile.lastName(), path, null, null,
                                profileJson, contactMessage.version(), System.currentTimeMillis(),
                                System.currentTimeMillis(), contactMessage.expiresIn()))
                    } else {
                        contactStore.update(ContactEntity(contact.id(), contact.type(), contact.address(),
                                contact.chatId(),
                                if (profile.firstName().isNullOrBlank()) contact.firstName() else profile.firstName(),
                                if (profile.firstName().isNullOrBlank()) contact.lastName() else profile.lastName(),
                                if (path.isNullOrBlank()) contact.avatar() else path,
                                contact.notes(), contact.options(), profileJson, contactMessage.version(),
                                contact.createdAt(), System.currentTimeMillis(), contactMessage.expiresIn()))
                    }
                    // Code 9 is broadcast with the sender's address under key.chat_id.
                    val updated = Message.obtain()
                    updated.what = 9
                    updated.data = Bundle().apply {
                        putString("key.chat_id", src)
                    }
                    broadcast(updated)
                    return
                }
                val full = if (contactMessage.requestType() == ContactMessage.RequestType.Full.value()) 1 else 0
                replier.invoke(full, src)
                return
            }
            // Saves the sender's delete-after setting on the contact, or -1 when absent. It then
            // records the setting as a contactOptions message and answers with a receipt, as for
            // an ordinary message.
            if (contentType == OptionsMessage.type().value()) {
                val src = msgNkn.src
                val optionsMessage = JsonCodec.fromJson(data, OptionsMessage::class.java)!!
                contactStore.updateDeleteAfter(src, optionsMessage.options()?.deleteAfterSeconds() ?: -1L)
                val options = optionsMessage.options() ?: MessageOptions(-1L)
                val now = System.currentTimeMillis()
                val pid = Base64.encodeToString(msgNkn.messageID, Base64.NO_WRAP)
                messageStore.insert(MessageRecord(0L, pid, optionsMessage.id(), accountHash, msgNkn.src, null,
                        ContentType.contactOptions().value(), options.deleteAfterSeconds().toString(),
                        optionsMessage.timestamp(), JsonCodec.toJson(options), false,
                        DeliveryStatus.Received.code(), false, false, 0L, now))
                sendReceipt(optionsMessage.id(), messageStore, accountHash, msgNkn.src, now)
                broadcast(chatUpdatedMessage(msgNkn.src))
                return
            }
            // Only subscribe events reach the shared storing code below, so any other type ends
            // here.
            if (contentType != ContentType.eventSubscribe().value()) {
                return
            }
            val msg = JsonCodec.fromJson(data, StandardMessage::class.java)!!
            // keep only the text after the last colon, ASCII or full-width
            var index = msg.content().lastIndexOf(':')
            // When no ASCII colon is found, the full-width one is tried, and with neither the text
            // is kept whole. Example: "a:b:c" becomes "c".
            if (index < 0) {
                index = msg.content().lastIndexOf('\uff1a')
            }
            var content = msg.content()
            if (index >= 0) {
                content = content.substring(index + 1)
            }
            received = Pair(content, msg)
        }

        val msg = received.second
        // Options are stored serialised as JSON, or null when the message has none.
        val optionsJson = msg.options()?.let { JsonCodec.toJson(it) }
        try {
            val now = System.currentTimeMillis()
            val pid = Base64.encodeToString(msgNkn.messageID, Base64.NO_WRAP)
            val record = MessageRecord(0L, pid, msg.id() ?: "", accountHash, msgNkn.src, msg.topic(),
                    msg.contentType(), received.first, msg.timestamp(), optionsJson, false,
                    DeliveryStatus.Received.code(), false, false, 0L, now)
            // When saveTopicMessage returns true, a receipt broadcast goes to screens and no
            // network receipt is queued. When it returns false, the topic is inserted as JOINED
            // and screens are told the chat changed. A forced subscriber pull then starts if the
            // sender is not known for the topic.
            if (ChatUtils.isTopic(msg.topic())) {
                if (messageStore.saveTopicMessage(record)) {
                    broadcast(receiptMessage(record.msgId()))
                    return
                }
                val topic = msg.topic()!!
                topicStore.insert(TopicEntity(0L, topic, 0, null, TopicState.JOINED.code(),
                        System.currentTimeMillis(), -1))
                broadcast(chatUpdatedMessage(topic))
                val knownSender = messageStore.isTopicSender(topic, msgNkn.src, msg.id())
                if (!knownSender) {
                    pullSubscribers(topic, true)
                }
            } else {
                // A direct message is stored, announced to screens and answered with a receipt
                // queued through sendReceipt.
                messageStore.insert(record)
                broadcast(chatUpdatedMessage(msgNkn.src))
                sendReceipt(msg.id(), messageStore, accountHash, msgNkn.src, now)
            }
        } catch (e: IllegalArgumentException) {
            Log.e(logTag(), "receiveMessages | handleReceivedMessages:", e)
        }
        // Topic messages that saveTopicMessage accepted returned early above and never reach this
        // step.
        if (notifyOnReceive) {
            updateNotification(false, msgNkn.src)
        }
    }

    /**
     * Nothing is sent directly here. The method stores a pending outgoing receipt with a fresh
     * random pid and schedules a send pass. When sendMessages gets the record, it sends the
     * receipt and removes it with removeReceipt.
     */
    fun sendReceipt(msgId: String?, messageStore: MessageStore, accountHash: String, dest: String,
                    timestamp: Long) {
        val receipt = ReceiptMessage(UUID.randomUUID().toString(), ContentType.Receipt.value(), msgId, timestamp)
        val pid = Base64.encodeToString(Nkn.randomBytes(8), Base64.NO_WRAP)
        messageStore.insert(MessageRecord(0L, pid, receipt.id(), accountHash, dest, null,
                receipt.contentType(), receipt.targetId(), receipt.timestamp(), null, true,
                DeliveryStatus.Pending.code(), true, false, 0L, 0L))
        scheduleSend()
    }

    /**
     * Returns null below Android O, where channels do not exist. MUTE gets low importance and the
     * other modes high. Sound stays at the channel default except for VIBRATION, which removes it.
     */
    private fun createNotificationChannel(mode: NotificationMode): NotificationChannel? {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channelId = when (mode) {
                NotificationMode.MUTE -> muteChannelId
                NotificationMode.SOUND -> soundChannelId
                NotificationMode.VIBRATION -> vibrationChannelId
                NotificationMode.SOUND_VIBRATION -> soundVibrationChannelId
                NotificationMode.OFF -> TODO("Won't come to this case.")
            }
            val channelName = when (mode) {
                NotificationMode.MUTE -> "Mute"
                NotificationMode.SOUND -> "Sound"
                NotificationMode.VIBRATION -> "Vibration"
                NotificationMode.SOUND_VIBRATION -> "Sound Vibration"
                NotificationMode.OFF -> TODO("Won't come to this case.")
            }
            val importance = if (mode == NotificationMode.MUTE) {
                NotificationManager.IMPORTANCE_LOW
            } else {
                NotificationManager.IMPORTANCE_HIGH
            }
            val channel = NotificationChannel(channelId, channelName, importance)
            channel.setShowBadge(true)
            channel.enableLights(true)
            channel.lightColor = getColor(R.color.blue_0f)
            channel.lockscreenVisibility = if (showOnLockScreen) {
                Notification.VISIBILITY_PRIVATE
            } else {
                Notification.VISIBILITY_SECRET
            }
            when (mode) {
                NotificationMode.MUTE -> channel.enableVibration(false)
                NotificationMode.SOUND -> channel.enableVibration(false)
                NotificationMode.VIBRATION -> {
                    channel.enableVibration(true)
                    channel.vibrationPattern = vibrationPattern
                    channel.setSound(null, null)
                }
                NotificationMode.SOUND_VIBRATION -> {
                    channel.enableVibration(true)
                    channel.vibrationPattern = vibrationPattern
                }
                NotificationMode.OFF -> Unit
            }
            return channel
        }
        return null
    }

    /**
     * Serialises each record by content type, sends it with its stored pid as the message id and
     * records the outcome. Sent receipts are removed, other sent records are marked Sent and
     * unsent ones Failed. Media that fails to encode and text extensions without options are
     * deleted instead of sent. A client exception from sendText leaves the loop and skips the rest
     * of the batch.
     */
    fun sendMessages(client: MultiClient, messageStore: MessageStore, records: List<MessageRecord>) {
        for (record in records) {
            val type = record.contentType()
            val text: String
            if (type == ContentType.Receipt.value()) {
                text = JsonCodec.toJson(ReceiptMessage(record.msgId(), record.contentType(), record.content(),
                        record.timestamp()))
            } else if (type == ContentType.Media.value()) {
                text = try {
                    MediaMessageEncoder.encode(record, this)
                } catch (e: RuntimeException) {
                    messageStore.delete(record.msgId())
                    Log.e(logTag(), "sendMessages | Media, delete(${record.msgId()})", e)
                    continue
                }
            } else if (type == ContentType.contactOptions().value()) {
                text = JsonCodec.toJson(OptionsMessage(record.msgId(), options = record.options(),
                        timestamp = record.timestamp()))
            } else if (type == ContentType.textExtension().value()) {
                text = try {
                    JsonCodec.toJson(StandardMessage(record.msgId(), record.contentType(), record.content(),
                            record.topic(), record.timestamp(), record.options()!!))
                } catch (e: NullPointerException) {
                    messageStore.delete(record.msgId())
                    Log.e(logTag(), "sendMessages | TextExtension, delete(${record.msgId()})", e)
                    continue
                }
            } else {
                text = JsonCodec.toJson(StandardMessage(record.msgId(), record.contentType(), record.content(),
                        record.topic(), record.timestamp()))
            }
            val msgId = Base64.decode(record.pid(), Base64.NO_WRAP)
            if (sendText(client, msgId, record.destination(), text, record.topic())) {
                if (record.contentType() == ContentType.Receipt.value()) {
                    messageStore.removeReceipt(record.msgId())
                    continue
                }
                messageStore.updateStatus(record.msgId(), DeliveryStatus.Sent)
                continue
            }
            // Reached when sendText returns false, which happens for a topic with no subscribers.
            messageStore.updateStatus(record.msgId(), DeliveryStatus.Failed)
        }
    }

    /**
     * Posted to the main thread by updateNotification. It posts or replaces the single message
     * notification. A count of 0 or less shows the background connection text instead of a count.
     */
    private class NotificationTask(private val numMsgs: Int,
                                   private val service: DChatMessagingService,
                                   private val chatId: String,
                                   private val mode: NotificationMode) : Runnable {
        override fun run() {
            val manager = service.notificationManager
            val notifyMsg = if (numMsgs <= 0) {
                service.getString(R.string.d_chat_background_connection)
            } else {
                service.getString(R.string.d_chat_new_received_message_format, numMsgs.toString())
            }
            val channelId = when (mode) {
                NotificationMode.MUTE -> {
                    service.muteChannelId
                }
                NotificationMode.SOUND -> {
                    service.soundChannelId
                }
                NotificationMode.VIBRATION -> {
                    service.vibrationChannelId
                }
                NotificationMode.SOUND_VIBRATION -> {
                    service.soundVibrationChannelId
                }
                NotificationMode.OFF -> TODO("Won't come to this case.")
            }
            val builder = NotificationCompat.Builder(service, channelId).apply {
                setSmallIcon(R.drawable.icon_logo)
                setContentTitle(service.getString(R.string.mah_tab_d_chat))
                setContentIntent(service.launchIntent())
                setContentText(notifyMsg)
                setAutoCancel(false)
                setShowWhen(true)
                // Ongoing and not auto-cancelled, so it stays until updateNotification(true) or
                // onDestroy cancels it.
                setOngoing(true)
                setPriority(NotificationCompat.PRIORITY_HIGH)
                setCategory(NotificationCompat.CATEGORY_MESSAGE)
                setTicker(notifyMsg)
            }
            val ledArgb = service.getColor(R.color.blue_0f)
            builder.setLights(ledArgb, 1000, 3000)

            // These per-notification settings apply before Android O. From O on, the channel
            // chosen above decides sound and vibration.
            when (mode) {
                NotificationMode.MUTE -> {
                    builder.setDefaults(0)
                }
                NotificationMode.SOUND -> {
                    // mute vibration first
                    builder.setVibrate(longArrayOf(0))
                    builder.setDefaults(Notification.DEFAULT_SOUND)
                }
                NotificationMode.VIBRATION -> {
                    builder.setVibrate(service.vibrationPattern)
                    builder.setDefaults(0)
                }
                NotificationMode.SOUND_VIBRATION -> {
                    builder.setVibrate(service.vibrationPattern)
                    builder.setDefaults(Notification.DEFAULT_SOUND)
                }
                NotificationMode.OFF -> Unit
            }

            if (service.showOnLockScreen) {
                builder.setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                // The public version shown on a secure lock screen holds only the message text,
                // with no title or icon set.
                val publicVersion = NotificationCompat.Builder(service, service.soundChannelId)
                publicVersion.setContentText(notifyMsg)
                builder.setPublicVersion(publicVersion.build())
            }

            val notification = builder.build()
            // The same id is used every time, so a new message replaces the earlier notification
            // instead of adding another.
            manager.notify(service.NOTIFICATION_ID, notification)
        }
    }
}
