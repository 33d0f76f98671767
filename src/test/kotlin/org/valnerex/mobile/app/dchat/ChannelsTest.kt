/*
 * Tests the channel screens against a DChatMessagingService that is created, bound through the
 * Robolectric shadow and started with startKey, with extra MultiClient peers subscribed to the
 * channel topic as its other members. start() makes WalletGate.account, the saved chat wallet and
 * me all come from one seed, so the screens and the assertions share one key. stop() clears the
 * account, closes every peer in peers and destroys the service. Each test opens a screen by
 * intent, acts on its views and then polls with waitFor until the service's work reaches the UI or
 * a peer.
 */
package org.valnerex.mobile.app.dchat

import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import nkn.ClientConfig
import nkn.MessageConfig
import nkn.MultiClient
import nkn.Nkn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.valnerex.mobile.app.R
import org.valnerex.mobile.app.TestKit.waitFor
import org.valnerex.mobile.app.acty.ContactDetailActy
import org.valnerex.mobile.app.acty.PopularChannelsActy
import org.valnerex.mobile.app.chat.ChatUtils
import org.valnerex.mobile.app.chat.WalletGate
import org.valnerex.mobile.app.model.ExportWalletArgs
import org.valnerex.mobile.app.data.StandardMessage
import org.valnerex.mobile.app.data.entity.ChannelTopic
import org.valnerex.mobile.app.data.entity.ContentType
import org.valnerex.mobile.app.model.ContactViewModel.ContactDataHelper
import org.valnerex.mobile.app.model.TopicIntents
import org.valnerex.mobile.app.util.ExecutorHolder
import org.valnerex.mobile.app.util.JsonCodec
import org.valnerex.mobile.app.util.PubKeys
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * The channel screens on the running messaging service (started as the home screen starts it; the
 * screens hand it the unlocked chat account); peers are other clients of the network stand-in,
 * subscribed to the channel.
 */
@RunWith(RobolectricTestRunner::class)
class ChannelsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A new service is built for each test, because JUnit creates a fresh instance of the class
     * per test method.
     */
    private val service = Robolectric.buildService(DChatMessagingService::class.java).create()
    /**
     * One seed feeds WalletGate.account, the saved wallet and me, so the pubkey the tests expect
     * equals the one the service joins with.
     */
    private val seed = Nkn.randomBytes(32)
    private val me = PubKeys.encode(Nkn.newAccount(seed).pubKey())
    /**
     * subscriber adds every peer here, so stop() can close all of them even when an assertion
     * fails partway.
     */
    private val peers = mutableListOf<MultiClient>()

    @Before
    fun start() {
        // Registering this binder with the shadow makes a screen's bindService reach this same
        // service instance rather than leaving the bind unanswered.
        val binder = service.get().onBind(Intent(app, DChatMessagingService::class.java))
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, DChatMessagingService::class.java), binder)
        // The startKey extra starts the service the way the home screen does, before any screen
        // binds to it.
        service.withIntent(Intent().putExtra(DChatMessagingService.startKey, true)).startCommand(0, 1)
        WalletGate.account = Nkn.newAccount(seed)
        // the chat wallet it was unlocked from
        ExportWalletArgs.save("chat", Nkn.newWallet(Nkn.newAccount(seed), "pw"), false)
    }

    @After
    fun stop() {
        // WalletGate.account is a shared holder, so it is cleared here to keep one test's account
        // out of the next.
        WalletGate.account = null
        peers.forEach { it.close() }
        service.destroy()
    }

    /** A peer subscribed to [topic]. */
    private fun subscriber(topic: String): MultiClient = Nkn.newMultiClient(Nkn.newAccount(Nkn.randomBytes(32)), null, 3,
        true, ClientConfig()).also { it.subscribe("", ChatUtils.subscriptionTopicName(topic), 100, "", null); peers.add(it) }

    /**
     * Publishes to the subscription topic name of topic, so every subscriber gets it, including
     * the screen's account. id and time go into the StandardMessage as given, and the tests use
     * time to order rows.
     */
    private fun MultiClient.publish(topic: String, id: String, text: String, time: Long) = publishText(
        ChatUtils.subscriptionTopicName(topic),
        JsonCodec.toJson(StandardMessage(id, ContentType.Text.value(), text, topic, time)), MessageConfig())

    /** The next text to this peer; other messages before it (a join notice) are passed over. */
    private fun MultiClient.reads(): StandardMessage = waitFor("message to $address") {
        // Each poll takes one message with a 10 ms timeout. A non-text message maps to null and is
        // consumed, so waitFor keeps polling until a text arrives.
        onMessage.nextWithTimeout(10)?.let { JsonCodec.fromJson(String(it.data), StandardMessage::class.java) }
            ?.takeIf { it.contentType() == ContentType.Text.value() }
    }

    /**
     * The ChannelTopic extra is the one the channel screens read back with
     * TopicIntents.Extras.topicFrom.
     */
    private fun chatIntent(cls: Class<*>, topic: String) =
        Intent(app, cls).also { TopicIntents.Extras.putTopic(it, ChannelTopic(topic)) }

    /**
     * Reads only the children that are laid out. A row that lacks the view yields the string
     * "null", because toString is called on a null text.
     */
    private fun RecyclerView.texts(id: Int) = (0 until childCount).map { getChildAt(it).findViewById<TextView>(id)?.text.toString() }

    /**
     * Builds a new activity on each call, so a later call shows counts pulled since the earlier
     * one.
     */
    private fun popularGrid(): RecyclerView {
        val acty = Robolectric.buildActivity(PopularChannelsActy::class.java, Intent(app, PopularChannelsActy::class.java)).setup().get()
        val grid = acty.findViewById<RecyclerView>(R.id.recycler_view)
        // Returns only after at least one row is laid out, so texts() never reads an empty grid.
        waitFor("grid") { grid.childCount.takeIf { it > 0 } }
        return grid
    }

    @Test
    fun aChosenPopularChannelIsJoinedItsFirstTextReachesTheMembersAndTheirMessagesShow() {
        // Both members subscribe before the grid opens, so the pull that the chat starts later
        // finds them.
        val members = List(2) { subscriber("nkn") }
        val grid = popularGrid()
        // The grid lists six fixed channels in this order before anything has been pulled.
        assertEquals(listOf("#nkn", "#general", "#news", "#developers", "#trading", "#random"), grid.texts(R.id.text_title))
        // "--" fills each count until a channel's members have been pulled.
        assertEquals(List(6) { "--" }, grid.texts(R.id.text_num))

        // Row 0 is #nkn, so the chat opens on the topic "nkn".
        grid.getChildAt(0).performClick()
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(DChatChannelMessagingActy::class.java.name, opened.component!!.className)
        assertEquals(ChannelTopic("nkn"), TopicIntents.Extras.topicFrom(opened))

        // the chat hands the service the account and joins: the members hear of it, and the first text reaches them
        val chat = Robolectric.buildActivity(DChatChannelMessagingActy::class.java, opened).setup().get()
        chat.findViewById<EditText>(R.id.edit).setText("hello channel 1")
        chat.findViewById<View>(R.id.btn_send).performClick()
        for (peer in members) {
            // Each member gets exactly two messages in either order, the subscribe event and the
            // text. They are compared as a set of (content type, content) pairs.
            val got = List(2) { waitFor("message to ${peer.address}") { peer.onMessage.nextWithTimeout(10) } }
                .map { JsonCodec.fromJson(String(it.data), StandardMessage::class.java)!!.let { m -> m.contentType() to m.content() } }
            assertEquals(setOf(ContentType.eventSubscribe().value() to "nkn", ContentType.Text.value() to "hello channel 1"), got.toSet())
        }

        // what a member publishes shows; the members pulled are counted in the title and the grid
        members[0].publish("nkn", "p1", "welcome", System.currentTimeMillis())
        waitFor("published text shown") { chat.messagesSnapshot.firstOrNull { it.content == "welcome" } }
        // 3 counts the two members plus this account, which joined when the chat opened.
        waitFor("member count") { chat.titleBar.titleView.text.toString().takeIf { it == "nkn (3)" } }
        // A fresh grid reads the count that the chat's pull stored for #nkn.
        assertEquals("3", popularGrid().texts(R.id.text_num).first())
    }

    @Test
    fun channelChatShowsGroupedMessagesPublishesSentTextsAndItsMenuActs() {
        // The nanoTime suffix gives a topic that no other test subscribes to, so the counts stay
        // exact.
        val topic = "chat" + System.nanoTime()
        val (bob, carol) = List(2) { subscriber(topic) }
        val acty = Robolectric.buildActivity(DChatChannelMessagingActy::class.java,
            chatIntent(DChatChannelMessagingActy::class.java, topic)).setup().get()
        val list = acty.findViewById<RecyclerView>(R.id.recycler_view)
        // the screen joins the channel: the members pulled then go into the title
        waitFor("member count") { acty.titleBar.titleView.text.toString().takeIf { it == "$topic (3)" } }

        // the peers' messages appear, grouped by sender
        val now = System.currentTimeMillis()
        // Timestamps now, now+1 and now+2 keep bob's three texts in order, with carol's at now+3
        // after them.
        listOf("b1", "b2", "b3").forEachIndexed { i, id -> bob.publish(topic, id, "bob $i", now + i) }
        carol.publish(topic, "c1", "carol", now + 3)
        // Four published messages produce five adapter items, and the view types asserted next fix
        // how they are grouped.
        waitFor("peer messages") { list.adapter?.itemCount?.takeIf { it == 5 } }
        assertEquals(listOf(0, 5, 6, 7, 8), (0 until 5).map { list.adapter!!.getItemViewType(it) })
        // Position 1 holds bob's first row. Its avatar opens a contact screen whose chatId is
        // bob's address.
        waitFor("bob's row") { list.findViewHolderForAdapterPosition(1) }.itemView.findViewById<View>(R.id.text_avatar).performClick()
        assertEquals(bob.address, ContactDataHelper.fromIntent(shadowOf(app).nextStartedActivity).chatId)

        // a text sent reaches the other members and shows as this account's bubble
        listOf(bob, carol).forEach { generateSequence { it.onMessage.nextWithTimeout(10) }.count() }
        // The padding is there to check trimming, since the peers must receive "hello channel".
        acty.findViewById<EditText>(R.id.edit).setText("  hello channel ")
        acty.findViewById<View>(R.id.btn_send).performClick()
        // The edit box is emptied as soon as send is clicked.
        assertEquals("", acty.findViewById<EditText>(R.id.edit).text.toString())
        for (peer in listOf(bob, carol)) {
            val got = peer.reads()
            assertEquals("hello channel", got.content())
            assertEquals(topic, got.topic())
        }
        waitFor("own bubble") { list.adapter?.itemCount?.takeIf { it == 6 } }
        // The sixth item, at position 5, is this account's own bubble, with a view type unlike the
        // peers' rows.
        assertEquals(4, list.adapter!!.getItemViewType(5))

        // the menu copies the channel name and opens the members
        acty.findViewById<View>(R.id.menu_3_dot).performClick()
        val menu = shadowOf(app).latestPopupWindow!!
        assertTrue(menu.isShowing)
        // A public channel's menu has no permissions entry; only the owned private channel below
        // shows one.
        assertNull(menu.contentView.findViewById<View>(R.id.text_permissions))
        menu.contentView.findViewById<View>(R.id.text_copy).performClick()
        // "Copy" puts the bare topic name on the system clipboard.
        assertEquals(topic, app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
        menu.contentView.findViewById<View>(R.id.text_members).performClick()
        val members = shadowOf(app).nextStartedActivity
        assertEquals(DChatChannelMembersActy::class.java.name, members.component!!.className)
        assertEquals(topic, TopicIntents.Extras.topicFrom(members).name)

        // the owner of a private channel gets the private menu; its pull keeps the subscribers that no
        // uploaded page holds, and "Update member permissions" uploads them in a page
        val club = "club.$me"
        // Subscribing dave to "club.$me" puts a second member in a channel whose name ends in this
        // account's key.
        val dave = subscriber(club)
        val own = Robolectric.buildActivity(DChatChannelMessagingActy::class.java,
            chatIntent(DChatChannelMessagingActy::class.java, club)).setup().get()
        // The title shows "club" without the key suffix, and "(2)" counts dave and this account.
        waitFor("members of the own channel") { own.titleBar.titleView.text.toString().takeIf { it == "club (2)" } }
        own.findViewById<View>(R.id.menu_3_dot).performClick()
        shadowOf(app).latestPopupWindow!!.contentView.findViewById<View>(R.id.text_permissions).performClick()
        // Polls dave's view of the topic's subscribers with metadata until the page key indexed 0
        // for this owner appears. The range callback returns true to keep iterating.
        val page = waitFor("permission page") {
            var meta: String? = null
            dave.getSubscribers(ChatUtils.subscriptionTopicName(club), 0, 100, true, false).subscribers
                .range { key, value -> if (key == "__0__.__permission__.$me") meta = value; true }
            meta
        }
        // The uploaded page accepts exactly this account and dave, matched by the pubkey of each
        // entry.
        assertEquals(setOf(me, dave.address), org.json.JSONObject(page).getJSONArray("accept")
            .let { a -> List(a.length()) { a.getJSONObject(it).getString("pubkey") }.toSet() })
    }

    @Test
    fun channelMembersListsTheSubscribersAndOpensDetailOrChat() {
        // A unique topic keeps bob as the channel's only subscriber.
        val topic = "members" + System.nanoTime()
        val bob = subscriber(topic)
        // the screen asks for the members before the client is connected (the connecting worker is held
        // until the pull has been tried): they are pulled once it is connected
        val held = CountDownLatch(1)
        // Occupies the background executor for up to 5 s, so the service's connecting work waits
        // behind it.
        ExecutorHolder.background.post { held.await(5, TimeUnit.SECONDS) }
        val acty = Robolectric.buildActivity(DChatChannelMembersActy::class.java,
            chatIntent(DChatChannelMembersActy::class.java, topic)).setup().get()
        val list = acty.findViewById<RecyclerView>(R.id.recycler_view)
        // Runs the screen's startup on the main looper while the connection is still held back.
        shadowOf(Looper.getMainLooper()).idle()
        // A marker posted to pullSubscribersHandler runs only after the pull queued before it, so
        // the blocked pull has been tried before release.
        CountDownLatch(1).also { tried -> service.get().pullSubscribersHandler.post { tried.countDown() } }.await(5, TimeUnit.SECONDS)
        // Releasing the latch lets the client connect, and the members must then arrive without a
        // new request from the screen.
        held.countDown()
        waitFor("members") { list.childCount.takeIf { it == 1 } }
        // The count text reads "1 members"; the word is not made singular for one member.
        assertEquals("1 members", acty.findViewById<TextView>(R.id.text_num).text.toString())
        assertEquals(listOf(bob.address), list.texts(R.id.text_addr))

        val row = list.getChildAt(0)
        // Clicking the row body opens the contact detail for bob.
        row.performClick()
        val detail = shadowOf(app).nextStartedActivity
        assertEquals(ContactDetailActy::class.java.name, detail.component!!.className)
        assertEquals(bob.address, ContactDataHelper.fromIntent(detail).chatId)

        // The chat button opens a private chat instead of the detail.
        row.findViewById<View>(R.id.btn_chat).performClick()
        // The chat start is polled for because it is not launched synchronously with the click.
        val chat = waitFor("private chat") { shadowOf(app).nextStartedActivity }
        assertEquals(DChatPrivateMessagingActy::class.java.name, chat.component!!.className)
        assertEquals(bob.address, ContactDataHelper.fromIntent(chat).chatId)
    }
}
