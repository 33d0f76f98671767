/*
 * Tests DChatPrivateMessagingActy end to end. The service is started and bound through the shadow,
 * a received text is seeded into the account's database, and the chat is opened the way contact
 * detail opens it: startChat launches an intent, and the activity is built from that intent. One
 * test then runs in order through history, sending, receipts, images, burn-after-reading and an
 * invitation, each step waiting for rows in the adapter. The local waitFor moves the main looper's
 * clock forward on each pass so delayed posts can fire. peerReads skips the receipts and contact
 * messages the screen sends on its own.
 */
package org.valnerex.mobile.app.dchat

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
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
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.valnerex.mobile.app.App
import org.valnerex.mobile.app.R
import org.valnerex.mobile.app.chat.ChatRoute
import org.valnerex.mobile.app.chat.MediaFiles
import org.valnerex.mobile.app.chat.WalletGate
import org.valnerex.mobile.app.data.MessageOptions
import org.valnerex.mobile.app.data.MessageStore
import org.valnerex.mobile.app.data.OptionsMessage
import org.valnerex.mobile.app.data.ReceiptMessage
import org.valnerex.mobile.app.data.StandardMessage
import org.valnerex.mobile.app.data.entity.ContentType
import org.valnerex.mobile.app.data.entity.DeliveryStatus
import org.valnerex.mobile.app.data.entity.SendStatus
import org.valnerex.mobile.app.model.BaseChatModel
import org.valnerex.mobile.app.model.BaseChatModel.ChatMessageType
import org.valnerex.mobile.app.model.ContactViewModel.ContactInfo
import org.valnerex.mobile.app.model.ExportWalletArgs
import org.valnerex.mobile.app.model.TopicIntents
import org.valnerex.mobile.app.model.db.Message
import org.valnerex.mobile.app.util.JsonCodec
import org.valnerex.mobile.app.util.PubKeys
import java.io.File

/** The private chat with the messaging service bound as the app binds it, and a peer on the network stand-in. */
// real image decoding for the picked, compressed and shown image
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner::class)
class DChatPrivateMessagingActyTest {
    private val app = RuntimeEnvironment.getApplication()
    private val service = Robolectric.buildService(DChatMessagingService::class.java).create()
    private val wallet = Nkn.newWallet(Nkn.newAccount(Nkn.randomBytes(32)), "pw")
    /**
     * The account comes from the wallet's seed, so the saved wallet, WalletGate.account and me all
     * name one key.
     */
    private val account = Nkn.newAccount(wallet.seed())
    private val me = PubKeys.encode(account.pubKey())
    private val peer: MultiClient = Nkn.newMultiClient(Nkn.newAccount(Nkn.randomBytes(32)), null, 3, true, ClientConfig())

    @After
    fun stop() {
        service.destroy()
        peer.close()
        WalletGate.account = null
        // Both holders are static, so they are cleared here to keep this account out of other
        // tests.
        App.cachedWallet = null
    }

    private fun <T> waitFor(what: String, probe: () -> T?): T {
        val end = System.currentTimeMillis() + 8000
        while (System.currentTimeMillis() < end) {
            // idleFor moves the looper clock forward 50 ms on each pass, unlike idle(), so timed
            // posts such as a burn countdown run while this waits. The deadline is 8 s.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50))
            probe()?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("timed out: $what")
    }

    private fun peerReads(millis: Long = 5000): StandardMessage? {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            val m = peer.onMessage.nextWithTimeout(10) ?: continue
            val msg = JsonCodec.fromJson(String(m.data), StandardMessage::class.java)!!
            // Receipts and contact messages are skipped, so the caller sees only the chat content
            // the screen sent.
            if (msg.contentType() != ContentType.Receipt.value() && msg.contentType() != ContentType.Contact.value()) return msg
        }
        return null
    }

    /**
     * The options are serialized and parsed back into a Gson JSON tree, so they sit as nested JSON
     * inside the StandardMessage, not as a string.
     */
    private fun peerSends(type: ContentType, id: String, content: String, options: MessageOptions? = null) =
        peer.sendText(Nkn.newStringArrayFromString(me), JsonCodec.toJson(StandardMessage(id, type.value(), content, null,
            System.currentTimeMillis(), options?.let { com.google.gson.JsonParser.parseString(JsonCodec.toJson(it)) })), MessageConfig())

    @Test
    fun chatShowsHistorySendsAndReceivesImagesBurnsAndAcceptsAnInvitation() {
        service.withIntent(Intent().putExtra(DChatMessagingService.startKey, true)).startCommand(0, 1)
        // Binding comes after the start command, so the screen binds to a service that has already
        // started.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, DChatMessagingService::class.java),
            service.get().onBind(Intent(app, DChatMessagingService::class.java)))
        // history kept from before
        val db = BaseChatModel.database(app, account)
        // The insert runs on its own thread and is joined, because Room rejects queries on the
        // main thread by default.
        Thread { MessageStore(db.messageDao()).insert(Message(0L, "p0", "old", me, peer.address, null, ContentType.Text.value(),
            "earlier", System.currentTimeMillis() - 60000, null, false, DeliveryStatus.Received.code(), true, false, 1L, 0L)) }
            .apply { start(); join() }

        // the chat as the contact detail opens it: the chat wallet is unlocked already
        ExportWalletArgs.save("chat", wallet, false)
        WalletGate.account = account
        val bob = ContactInfo("Bob", "", null, peer.address, "", null)
        // A plain activity backs the ChatRoute passed to startChat, and the chat it starts is
        // picked up from the shadow.
        val route = ChatRoute(Robolectric.buildActivity(Activity::class.java).get())
        DChatPrivateMessagingActy.startChat(app, route, route, bob) {}
        val acty = Robolectric.buildActivity(DChatPrivateMessagingActy::class.java,
            shadowOf(app).nextStartedActivity).setup().get()
        val list = acty.findViewById<RecyclerView>(R.id.recycler_view)
        // Reads the adapter's items, not the views, so rows that are scrolled off screen still
        // count.
        fun rows() = acty.adapterFactory.items
        fun row(type: ChatMessageType, content: String) = rows().firstOrNull { it.type == type && it.content == content }
        waitFor("history") { row(ChatMessageType.OtherText, "earlier") }

        // a text reaches the peer; blank text is not sent
        val edit = acty.findViewById<EditText>(R.id.edit)
        edit.setText("   ")
        acty.findViewById<View>(R.id.btn_send).performClick()
        // A whitespace-only text sends nothing, and the peer sees nothing within 300 ms.
        assertNull(peerReads(300))
        edit.setText(" hello Bob ")
        acty.findViewById<View>(R.id.btn_send).performClick()
        // The edit box empties once a real text is sent, and the peer receives it trimmed.
        assertEquals("", edit.text.toString())
        val sent = peerReads()!!
        assertEquals("hello Bob", sent.content())
        val mine = waitFor("sent row") { row(ChatMessageType.MineText, "hello Bob") }

        // its receipt marks it received; the peer's text appears
        peer.sendText(Nkn.newStringArrayFromString(me), JsonCodec.toJson(ReceiptMessage("r1", ContentType.Receipt.value(),
            sent.id(), System.currentTimeMillis())), MessageConfig())
        // The row is found again by msgId, and its status becomes Received after the peer's
        // receipt.
        waitFor("received") { (rows().first { it.msgId == mine.msgId }.status == SendStatus.Received).takeIf { it } }
        // The peer's receipt also sets the subtitle to "online now".
        assertEquals(app.getString(R.string.online_now), acty.findViewById<TextView>(R.id.text_subtitle).text.toString())
        peerSends(ContentType.Text, "m1", "hi there")
        waitFor("peer text") { row(ChatMessageType.OtherText, "hi there") }

        // an image is picked, compressed among the account's images and sent
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        // A 2000x1500 PNG is written to the cache dir, and the picker result hands its Uri back to
        // the screen.
        val picture = File(app.cacheDir, "pic.png").apply {
            outputStream().use { Bitmap.createBitmap(2000, 1500, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        acty.findViewById<View>(R.id.btn_camera).performClick()
        val pick = shadowOf(acty).nextStartedActivityForResult
        shadowOf(acty).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
        // peerReads(50) runs inside waitFor, so the clock keeps moving while compression and
        // sending finish.
        assertEquals(ContentType.Media.value(), waitFor("image sent") { peerReads(50) }.contentType())
        // The compressed copy is written under this account's image directory.
        assertTrue(MediaFiles.imageDir(me).listFiles()!!.isNotEmpty())

        // a burn-after-reading text counts down once shown, then disappears
        peerSends(ContentType.textExtension(), "b1", "secret", MessageOptions(1))
        waitFor("burn row") { row(ChatMessageType.OtherText, "secret") }
        waitFor("burned") { (row(ChatMessageType.OtherText, "secret") == null).takeIf { it } }

        // the peer's burn-after-reading notice shows the time it sets
        peer.sendText(Nkn.newStringArrayFromString(me), JsonCodec.toJson(OptionsMessage("o1", MessageOptions(30),
            System.currentTimeMillis())), MessageConfig())
        // An OptionsMessage with 30 shows as a row whose content is "30" and whose time view reads
        // "00:30".
        val notice = waitFor("burn notice") { row(ChatMessageType.BurnSetByOther, "30") }
        // Scrolling first makes the row bound, so a view holder exists for its position.
        list.scrollToPosition(rows().indexOf(notice))
        val noticeRow = waitFor("notice row") { list.findViewHolderForAdapterPosition(rows().indexOf(notice)) }
        assertEquals("00:30", noticeRow.itemView.findViewById<TextView>(R.id.text_time).text.toString())

        // a channel invitation is accepted: the channel's chat opens
        peerSends(ContentType.eventSubscribe(), "i1", "Join my channel:club")
        // The invitation text "Join my channel:club" shows as an invite row whose content is
        // "club".
        val invite = waitFor("invite") { row(ChatMessageType.InviteByOther, "club") }
        list.scrollToPosition(rows().indexOf(invite))
        val holder = waitFor("invite row") { list.findViewHolderForAdapterPosition(rows().indexOf(invite)) }
        // Accepting the invitation starts the channel chat for "club" from this activity.
        holder.itemView.findViewById<View>(R.id.text_set).performClick()
        val channel = shadowOf(acty).nextStartedActivity
        assertEquals("org.valnerex.mobile.app.dchat.DChatChannelMessagingActy", channel.component!!.className)
        assertEquals("club", TopicIntents.Extras.topicFrom(channel).name)
    }
}
