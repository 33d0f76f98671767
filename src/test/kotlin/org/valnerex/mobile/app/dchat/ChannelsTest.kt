package org.valnerex.mobile.app.dchat

import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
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
import org.junit.Assert.assertNotNull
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
import org.valnerex.mobile.app.util.JsonCodec
import org.valnerex.mobile.app.util.PubKeys

/**
 * The channel screens on the running messaging service (already connected, as after the home
 * screen started it); peers are other clients of the network stand-in, subscribed to the channel.
 */
@RunWith(RobolectricTestRunner::class)
class ChannelsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val service = Robolectric.buildService(DChatMessagingService::class.java).create()
    private val seed = Nkn.randomBytes(32)
    private val me = PubKeys.encode(Nkn.newAccount(seed).pubKey())
    private val peers = mutableListOf<MultiClient>()
    private val toScreen = mutableListOf<Message>()

    @Before
    fun connect() {
        val binder = service.get().onBind(Intent(app, DChatMessagingService::class.java))
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, DChatMessagingService::class.java), binder)
        service.withIntent(Intent().putExtra(DChatMessagingService.startKey, true)).startCommand(0, 1)
        WalletGate.account = Nkn.newAccount(seed)
        // the chat wallet it was unlocked from
        ExportWalletArgs.save("chat", Nkn.newWallet(Nkn.newAccount(seed), "pw"), false)
        val messenger = DChatMessagingService.messenger(binder)
        DChatMessagingService.registerClient(messenger, Handler(Looper.getMainLooper()) { toScreen.add(Message.obtain(it)); true })
        messenger.send(Message.obtain(null, 0).apply { data = Bundle().apply { putByteArray("key.nkn_account", seed) } })
        waitFor("connected") { toScreen.firstOrNull { it.what == 2 } }
    }

    @After
    fun stop() {
        WalletGate.account = null
        peers.forEach { it.close() }
        service.destroy()
    }

    private fun <T> waitFor(what: String, probe: () -> T?): T {
        val end = System.currentTimeMillis() + 10000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            probe()?.let { return it }
            Thread.sleep(10)
        }
        throw AssertionError("timed out: $what")
    }

    /** A peer subscribed to [topic]. */
    private fun subscriber(topic: String): MultiClient = Nkn.newMultiClient(Nkn.newAccount(Nkn.randomBytes(32)), null, 3,
        true, ClientConfig()).also { it.subscribe("", ChatUtils.subscriptionTopicName(topic), 100, "", null); peers.add(it) }

    /** This account has joined [topic] before. */
    private fun joined(topic: String) {
        service.get().multiClient!!.subscribe("", ChatUtils.subscriptionTopicName(topic), 100, "", null)
    }

    private fun MultiClient.publish(topic: String, id: String, text: String, time: Long) = publishText(
        ChatUtils.subscriptionTopicName(topic),
        JsonCodec.toJson(StandardMessage(id, ContentType.Text.value(), text, topic, time)), MessageConfig())

    private fun MultiClient.reads(): StandardMessage = waitFor("message to $address") {
        onMessage.nextWithTimeout(10)?.let { JsonCodec.fromJson(String(it.data), StandardMessage::class.java) }
    }

    private fun chatIntent(cls: Class<*>, topic: String) =
        Intent(app, cls).also { TopicIntents.Extras.putTopic(it, ChannelTopic(topic)) }

    private fun RecyclerView.texts(id: Int) = (0 until childCount).map { getChildAt(it).findViewById<TextView>(id)?.text.toString() }

    @Test
    fun popularChannelsListsChannelsWithMemberCountsAndOpensTheChosenChat() {
        repeat(2) { subscriber("nkn") }
        service.get().pullSubscribers("nkn", true)
        waitFor("members pulled") { toScreen.firstOrNull { it.what == 11 && it.data.getString("key.topic_name") == "nkn" } }

        val acty = Robolectric.buildActivity(PopularChannelsActy::class.java, Intent(app, PopularChannelsActy::class.java)).setup().get()
        val grid = acty.findViewById<RecyclerView>(R.id.recycler_view)
        waitFor("grid") { grid.childCount.takeIf { it > 0 } }
        assertEquals(listOf("#nkn", "#general", "#news", "#developers", "#trading", "#random"), grid.texts(R.id.text_title))
        assertEquals(listOf("2", "--", "--", "--", "--", "--"), grid.texts(R.id.text_num))

        grid.getChildAt(0).performClick()
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(DChatChannelMessagingActy::class.java.name, opened.component!!.className)
        assertEquals(ChannelTopic("nkn", 2), TopicIntents.Extras.topicFrom(opened))
    }

    @Test
    fun channelChatShowsGroupedMessagesPublishesSentTextsAndItsMenuActs() {
        val topic = "chat" + System.nanoTime()
        joined(topic)
        val (bob, carol) = List(2) { subscriber(topic) }
        val acty = Robolectric.buildActivity(DChatChannelMessagingActy::class.java,
            chatIntent(DChatChannelMessagingActy::class.java, topic)).setup().get()
        val list = acty.findViewById<RecyclerView>(R.id.recycler_view)

        // the peers' messages appear, grouped by sender; the pulled members go into the title
        val now = System.currentTimeMillis()
        listOf("b1", "b2", "b3").forEachIndexed { i, id -> bob.publish(topic, id, "bob $i", now + i) }
        carol.publish(topic, "c1", "carol", now + 3)
        waitFor("peer messages") { list.adapter?.itemCount?.takeIf { it == 5 } }
        assertEquals(listOf(0, 5, 6, 7, 8), (0 until 5).map { list.adapter!!.getItemViewType(it) })
        list.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.text_avatar).performClick()
        assertEquals(bob.address, ContactDataHelper.fromIntent(shadowOf(app).nextStartedActivity).chatId)
        waitFor("member count") { acty.titleBar.titleView.text.toString().takeIf { it == "$topic (3)" } }

        // a text sent reaches the other members and shows as this account's bubble
        listOf(bob, carol).forEach { generateSequence { it.onMessage.nextWithTimeout(10) }.count() }
        acty.findViewById<EditText>(R.id.edit).setText("  hello channel ")
        acty.findViewById<View>(R.id.btn_send).performClick()
        assertEquals("", acty.findViewById<EditText>(R.id.edit).text.toString())
        for (peer in listOf(bob, carol)) {
            val got = peer.reads()
            assertEquals("hello channel", got.content())
            assertEquals(topic, got.topic())
        }
        waitFor("own bubble") { list.adapter?.itemCount?.takeIf { it == 6 } }
        assertEquals(4, list.adapter!!.getItemViewType(5))

        // the menu copies the channel name and opens the members
        acty.findViewById<View>(R.id.menu_3_dot).performClick()
        assertTrue(acty.menuPopup.window.isShowing)
        assertNull(acty.menuPopup.contentView.findViewById<View>(R.id.text_permissions))
        acty.menuPopup.contentView.findViewById<View>(R.id.text_copy).performClick()
        assertEquals(topic, app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
        acty.menuPopup.contentView.findViewById<View>(R.id.text_members).performClick()
        val members = shadowOf(app).nextStartedActivity
        assertEquals(DChatChannelMembersActy::class.java.name, members.component!!.className)
        assertEquals(topic, TopicIntents.Extras.topicFrom(members).name)

        // the owner of a private channel gets the private menu
        val own = Robolectric.buildActivity(DChatChannelMessagingActy::class.java,
            chatIntent(DChatChannelMessagingActy::class.java, "club.$me")).setup().get()
        assertNotNull(own.menuPopup.contentView.findViewById<View>(R.id.text_permissions))
    }

    @Test
    fun channelMembersListsTheSubscribersAndOpensDetailOrChat() {
        val topic = "members" + System.nanoTime()
        joined(topic)
        val bob = subscriber(topic)
        val acty = Robolectric.buildActivity(DChatChannelMembersActy::class.java,
            chatIntent(DChatChannelMembersActy::class.java, topic)).setup().get()
        val list = acty.findViewById<RecyclerView>(R.id.recycler_view)

        waitFor("members") { list.childCount.takeIf { it == 2 } }
        assertEquals("2 members", acty.findViewById<TextView>(R.id.text_num).text.toString())
        assertEquals(listOf(me, bob.address).sorted(), list.texts(R.id.text_addr).sorted())

        val row = (0 until 2).map { list.getChildAt(it) }.first { it.findViewById<TextView>(R.id.text_addr).text == bob.address }
        row.performClick()
        val detail = shadowOf(app).nextStartedActivity
        assertEquals(ContactDetailActy::class.java.name, detail.component!!.className)
        assertEquals(bob.address, ContactDataHelper.fromIntent(detail).chatId)

        row.findViewById<View>(R.id.btn_chat).performClick()
        val chat = waitFor("private chat") { shadowOf(app).nextStartedActivity }
        assertEquals(DChatPrivateMessagingActy::class.java.name, chat.component!!.className)
        assertEquals(bob.address, ContactDataHelper.fromIntent(chat).chatId)
    }
}
