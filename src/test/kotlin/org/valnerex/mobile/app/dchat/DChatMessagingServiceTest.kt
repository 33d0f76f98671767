/*
 * Tests DChatMessagingService through its Messenger, with no screen in between. The test posts
 * numbered Messages carrying Bundles, a main-looper Handler registered through the companion
 * records every reply in toScreen, and a separate MultiClient acts as the peer. connect() must run
 * first in each test. It starts the service with startKey, registers the handler, sends the
 * account seed and waits for the reply with what 2. Assertions check both the peer's inbox and the
 * service's database through raw SQL, and they poll because work crosses threads.
 */
package org.valnerex.mobile.app.dchat

import android.app.NotificationManager
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import nkn.ClientConfig
import nkn.MessageConfig
import nkn.MultiClient
import nkn.Nkn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.valnerex.mobile.app.App
import org.valnerex.mobile.app.TestKit.io
import org.valnerex.mobile.app.acty.HomeTabActy
import org.valnerex.mobile.app.TestKit.waitFor
import org.valnerex.mobile.app.chat.ChatUtils
import org.valnerex.mobile.app.data.ContactMessage
import org.valnerex.mobile.app.data.ContactStore
import org.valnerex.mobile.app.data.ProfileContent
import org.valnerex.mobile.app.data.ReceiptMessage
import org.valnerex.mobile.app.data.StandardMessage
import org.valnerex.mobile.app.data.SubscriptionStore
import org.valnerex.mobile.app.data.entity.ContactType
import org.valnerex.mobile.app.data.entity.ContentType
import org.valnerex.mobile.app.data.entity.DeliveryStatus
import org.valnerex.mobile.app.model.NotificationPrefs
import org.valnerex.mobile.app.model.NotificationPrefs.NotificationMode
import org.valnerex.mobile.app.model.db.Contact
import org.valnerex.mobile.app.util.JsonCodec
import org.valnerex.mobile.app.util.PubKeys

/**
 * The service as the app runs it: started, bound, a screen registered through the companion; a
 * second client of the network stand-in is the peer.
 */
@RunWith(RobolectricTestRunner::class)
class DChatMessagingServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val controller = Robolectric.buildService(DChatMessagingService::class.java).create()
    private val service = controller.get()
    private val toScreen = mutableListOf<Message>()
    /**
     * Message.obtain(it) copies the message because the looper recycles the original after
     * handleMessage returns. Returning true marks it handled.
     */
    private val screen = Handler(Looper.getMainLooper()) { toScreen.add(Message.obtain(it)); true }
    /**
     * Wraps the binder from onBind, so send() talks to this service just as a bound screen does.
     */
    private val messenger = DChatMessagingService.messenger(service.onBind(Intent(app, DChatMessagingService::class.java)))
    private val seed = Nkn.randomBytes(32)
    private val me = PubKeys.encode(Nkn.newAccount(seed).pubKey())
    /**
     * The peer has its own random account, so its address differs from me.
     */
    private val peer: MultiClient = Nkn.newMultiClient(Nkn.newAccount(Nkn.randomBytes(32)), null, 3, true, ClientConfig())

    @After
    fun stop() {
        controller.destroy()
        peer.close()
    }

    /**
     * Returns the data of the first recorded reply with this what and, if a key is given, that key
     * equal to value. Matches are not removed, so the same reply can satisfy a later call unless
     * toScreen is cleared.
     */
    private fun told(what: Int, key: String? = null, value: Any? = null): Bundle = waitFor("what=$what $value") {
        toScreen.firstOrNull { it.what == what && (key == null || it.data.get(key) == value) }?.data
    }

    private fun send(what: Int, data: Bundle = Bundle()) = messenger.send(Message.obtain(null, what).also { it.data = data })

    /**
     * Sends the JSON as a direct text to this account's address, not to a topic.
     */
    private fun peerSends(json: String) = peer.sendText(Nkn.newStringArrayFromString(me), json, MessageConfig())

    /**
     * Idles the main looper on every pass, so service work posted there runs. It polls the peer in
     * 10 ms steps and returns null once the time runs out.
     */
    private fun peerReads(millis: Long = 10000): String? {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            peer.onMessage.nextWithTimeout(10)?.let { return String(it.data) }
        }
        return null
    }

    /**
     * topic stays null for direct texts; the topic tests pass a channel name.
     */
    private fun text(id: String, content: String, topic: String? = null) =
        JsonCodec.toJson(StandardMessage(id, ContentType.Text.value(), content, topic, System.currentTimeMillis()))

    /**
     * The SQL goes through the service's open database, so it works only after connect() has
     * opened it. The first column of each row comes back as a string.
     */
    private fun query(sql: String, vararg args: Any?): List<String> = io {
        service.database!!.openHelper.readableDatabase.query(sql, args).use { c ->
            List(c.count) { c.moveToPosition(it); c.getString(0) }
        }
    }

    private fun connect() {
        controller.withIntent(Intent().putExtra(DChatMessagingService.startKey, true)).startCommand(0, 1)
        assertTrue(DChatMessagingService.registerClient(messenger, screen))
        // Message 0 carries the raw seed under "key.nkn_account", and the service answers with
        // what 2 once it has taken it.
        send(0, Bundle().apply { putByteArray("key.nkn_account", seed) })
        told(2)
    }

    @Test
    fun accountConnectsThenTextsReceiptsAndProfilesTravelBetweenPeers() {
        connect()

        // a text from the peer is stored, the screens told, a receipt goes back once
        peerSends(text("m1", "hello"))
        // A reply with what 5 names the peer's address as chat id once the text is stored.
        told(5, "key.chat_id", peer.address)
        assertEquals(listOf("hello"), query("SELECT content FROM messages WHERE msg_id = ?", "m1"))
        // The service answers m1 with a receipt whose targetId is m1.
        assertEquals("m1", JsonCodec.fromJson(peerReads(), ReceiptMessage::class.java)!!.targetId())
        send(1)
        // After message 1, no second receipt arrives within 500 ms, so each text gets one receipt.
        assertNull(peerReads(500))
        // Incoming receipts are not kept as rows in messages.
        assertEquals(emptyList<String>(), query("SELECT msg_id FROM messages WHERE type = ?", ContentType.Receipt.value()))

        // a chat message sent through the service reaches the peer; its receipt marks it delivered
        send(12, Bundle().apply {
            putString("key.chat_id", peer.address)
            putString("key.message_std", text("m2", "hi there"))
        })
        val sent = JsonCodec.fromJson(peerReads(), StandardMessage::class.java)!!
        assertEquals("m2", sent.id())
        assertEquals("hi there", sent.content())
        peerSends(JsonCodec.toJson(ReceiptMessage("r2", ContentType.Receipt.value(), "m2", System.currentTimeMillis())))
        told(6, "key.receipt_msg_id", "m2")
        // The peer's receipt for m2 sets send_state to the Received code, stored as a number and
        // read back as text.
        assertEquals(listOf(DeliveryStatus.Received.code().toString()),
                query("SELECT send_state FROM messages WHERE msg_id = ?", "m2"))

        // the peer asks for the full profile and gets it
        val now = System.currentTimeMillis()
        // Inserts this account's own contact, so the profile request has "Alice" and version "v1"
        // to answer with.
        io { ContactStore(service.database!!.contactDao()).insert(Contact(0L, ContactType.Me.value(), null, me, "Alice",
                "Smith", null, null, null, null, "v1", now, now, 0L)) }
        peerSends(JsonCodec.toJson(ContactMessage("c1", ContactMessage.RequestType.Full.value(), null, "", 0L)))
        val profile = JsonCodec.fromJson(peerReads(), ContactMessage::class.java)!!
        assertEquals("Alice", profile.content()!!.firstName())
        assertEquals("v1", profile.version())

        // the peer's profile reply makes it a contact
        peerSends(JsonCodec.toJson(ContactMessage("c2", "", ProfileContent("Bob", "Brown", null), "p1", 3600000L)))
        told(9, "key.chat_id", peer.address)
        assertEquals("Bob", io { ContactStore(service.database!!.contactDao()).byAddress(peer.address) }!!.firstName())
    }

    @Test
    fun topicSubscribersArePulledMessagesPublishedAndPermissionPagesUploaded() {
        connect()
        // The peer subscribes with an empty identifier, so its bare address is the only member of
        // "news".
        peer.subscribe("", ChatUtils.subscriptionTopicName("news"), 1000L, "", null)
        send(10, Bundle().apply { putString("key.topic_name", "news") })
        // The reply with what 11 gives the count, 1, and a true "key.topic_count_final".
        val count = told(11, "key.topic_name", "news")
        assertEquals(1, count.getInt("key.topic_subscriber_count"))
        assertTrue(count.getBoolean("key.topic_count_final"))

        // Message 12 with a topic as chat id publishes to the topic, and the subscribed peer
        // receives it.
        send(12, Bundle().apply {
            putString("key.chat_id", "news")
            putString("key.message_std", text("t1", "to all", "news"))
        })
        assertEquals("to all", JsonCodec.fromJson(peerReads(), StandardMessage::class.java)!!.content())

        // 800 members of about 1 KB each do not fit one page of 768 KiB; the owner's pull keeps them pending
        val club = "club.$me"
        // Each identifier is "m<i>" plus 1000 'a's, and a member's address is that identifier, a
        // dot and the peer's address, so each entry is over 1 KB.
        val members = List(800) { "m$it" + "a".repeat(1000) }
            .onEach { peer.subscribe(it, ChatUtils.subscriptionTopicName(club), 1000L, "", null) }.map { "$it.${peer.address}" }
        send(10, Bundle().apply { putString("key.topic_name", club) })
        assertEquals(800, told(11, "key.topic_name", club).getInt("key.topic_subscriber_count"))
        // Message 13 with a miner fee asks the owner's service to upload the pending members as
        // permission pages.
        send(13, Bundle().apply {
            putString("key.topic_name", club)
            putFloat("key.miner_fee", 0.1f)
        })
        // Polls for up to 20 s, until every stored subscriber of club is marked uploaded.
        waitFor("pages uploaded", 20000) {
            io { SubscriptionStore(service.database!!.subscriberDao()).subscribers(club) }.all { it.isUploaded() }.takeIf { it }
        }
        val pages = HashMap<String, String>()
        // Only keys that start with "__" are kept, which are the page entries, not the members
        // themselves.
        peer.getSubscribers(ChatUtils.subscriptionTopicName(club), 0, 100, true, false).subscribers.range { key, meta ->
            if (key.startsWith("__")) pages[key] = meta
            true
        }
        // The members split into exactly two pages, indexed 0 and 1, each keyed by this owner's
        // key.
        assertEquals(setOf("__0__.__permission__.$me", "__1__.__permission__.$me"), pages.keys)
        // Neither page's metadata is over 786432 bytes.
        assertTrue(pages.values.all { it.toByteArray().size <= 786432 })
        val accepted = pages.values.flatMap { meta ->
            val accept = org.json.JSONObject(meta).getJSONArray("accept")
            List(accept.length()) { accept.getJSONObject(it).getString("addr") }
        }
        // Together the pages accept all 800 members, with none lost or added.
        assertEquals(members.toSet(), accepted.toSet())
    }

    @Test
    fun aMessageInTheBackgroundIsNotifiedByTheKeptModeAndNotWhenOff() {
        connect()
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // This start command tells the service the app is in the background, where messages may
        // raise a notification.
        controller.withIntent(Intent().putExtra(DChatMessagingService.startForegroundCmd(), true)).startCommand(0, 2)

        NotificationPrefs.saveMode(NotificationMode.SOUND)
        peerSends(text("n1", "ping"))
        // The service posts with the fixed id 88888888, and SOUND mode picks the app-scoped sound
        // channel.
        val shown = waitFor("notification") { notifications.getNotification(88888888) }
        assertEquals(App.scopedName("d_chat_notify_sound"), shown.channelId)

        // the app back in front: the home screen's start command clears it; then the app leaves again
        Robolectric.buildActivity(HomeTabActy::class.java).setup()
        // The start intent that the home screen launched is handed to the service by hand, because
        // the controller does not deliver it on its own.
        controller.withIntent(shadowOf(app).nextStartedService).startCommand(0, 3)
        waitFor("cleared") { (notifications.getNotification(88888888) == null).takeIf { it } }
        controller.withIntent(Intent().putExtra(DChatMessagingService.startForegroundCmd(), true)).startCommand(0, 4)
        NotificationPrefs.saveMode(NotificationMode.OFF)
        // Clearing toScreen makes told(5) wait for n2, not match the earlier reply for n1.
        toScreen.clear()
        peerSends(text("n2", "ping"))
        told(5, "key.chat_id", peer.address)
        // The sleep and idle give a notification time to be posted before checking that none was.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(notifications.activeNotifications.any { it.id == 88888888 })
    }
}
