/*
 * Tests the D-Chat settings screen on the chat account of the wallet saved first. Two wallets are
 * saved for every test, Main and then Spare, and the profile row is read from Main's account
 * database through me() on the background executor. open() builds the screen, types the password
 * only when asked to, and flushes the worker so its reads are done. Closing the keyboard is
 * simulated by growing and then restoring the decor view and firing global layout, which is when a
 * typed name is committed. The @After step relocks the chat account so the next test must unlock
 * again.
 */
package org.valnerex.mobile.app.acty

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.TextView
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
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import org.valnerex.mobile.app.App
import org.valnerex.mobile.app.R
import org.valnerex.mobile.app.TestKit.enterPassword
import org.valnerex.mobile.app.TestKit.flush
import org.valnerex.mobile.app.TestKit.waitFor
import org.valnerex.mobile.app.chat.ChatRoute
import org.valnerex.mobile.app.chat.WalletGate
import org.valnerex.mobile.app.data.ContactStore
import org.valnerex.mobile.app.dchat.DChatMessagingService
import org.valnerex.mobile.app.dchat.DChatPrivateMessagingActy
import org.valnerex.mobile.app.model.BaseChatModel
import org.valnerex.mobile.app.model.ContactViewModel.ContactDataHelper
import org.valnerex.mobile.app.model.ContactViewModel.ContactInfo
import org.valnerex.mobile.app.model.ExportWalletArgs
import org.valnerex.mobile.app.model.db.Contact
import org.valnerex.mobile.app.util.ExecutorHolder
import org.valnerex.mobile.app.util.PubKeys
import java.io.ByteArrayInputStream
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** D-Chat settings on the unlocked chat account, with wallets kept by the wallet code. */
@RunWith(RobolectricTestRunner::class)
class DChatSettingsActyTest {
    private val app = RuntimeEnvironment.getApplication()
    private val account = Nkn.newAccount(Nkn.randomBytes(32))
    /**
     * Saved in this order, which is the order the change dialog lists them in. The screen takes
     * the first one by default.
     */
    private val first = ExportWalletArgs.save("Main", Nkn.newWallet(account, "pw"), false)
    private val second = ExportWalletArgs.save("Spare", Nkn.newWallet(Nkn.newAccount(Nkn.randomBytes(32)), "pw"), false)
    /**
     * Opened on first use, which happens inside me() on the worker.
     */
    private val store by lazy { ContactStore(BaseChatModel.database(app, account).contactDao()) }

    @After
    fun reset() {
        WalletGate.account = null
        App.cachedWallet = null
    }

    /** The kept own profile, read on the worker (the database is not read on the main thread). */
    private fun me(): Contact? {
        var me: Contact? = null
        val done = CountDownLatch(1)
        // A latch instead of flush: only the worker has to run, and the value is read after
        // countDown.
        ExecutorHolder.background.post { me = store.currentUser(); done.countDown() }
        done.await(5, TimeUnit.SECONDS)
        return me
    }

    /** Opens the screen; with no chat account unlocked yet ([unlock]), its wallet's password is asked first. */
    private fun open(unlock: Boolean = false): DChatSettingsActy {
        val acty = Robolectric.buildActivity(DChatSettingsActy::class.java, Intent(app, DChatSettingsActy::class.java)).setup().get()
        // Only the first open in a test needs the password, since the unlocked account stays in
        // WalletGate until reset.
        if (unlock) enterPassword("pw")
        flush()
        return acty
    }

    /** The keyboard opens (the window's root grows past what is visible) and closes again. */
    private fun keyboardOpensAndCloses(acty: Activity) {
        val root = acty.window.decorView
        val (w, h) = root.width to root.height
        // Doubling the height and then restoring it gives the screen one layout change in each
        // direction. dispatchOnGlobalLayout fires the listeners that a real layout pass would.
        root.layout(0, 0, w, h * 2)
        root.viewTreeObserver.dispatchOnGlobalLayout()
        root.layout(0, 0, w, h)
        root.viewTreeObserver.dispatchOnGlobalLayout()
        flush()
    }

    @Test
    fun firstWalletIsTakenAndANameTypedIsCommittedWhenTheKeyboardCloses() {
        val acty = open(unlock = true)
        fun text(id: Int) = acty.findViewById<TextView>(id).text.toString()
        assertEquals("Main", text(R.id.text_title_wallet))
        // A new wallet that was never credited shows a zero balance.
        assertEquals("0 NKN", text(R.id.text_balance))
        assertEquals(first.address, text(R.id.text_address))
        // The topic line shows the wallet's public key.
        assertEquals(first.pubkey, text(R.id.text_topic))
        // No profile row exists until a name is committed.
        assertNull(me())
        // no name yet: the editor is open
        val edit = acty.findViewById<EditText>(R.id.edit_name)
        assertEquals(View.VISIBLE, edit.visibility)

        edit.setText("  Ann  Marie.Lee ")
        keyboardOpensAndCloses(acty)
        // Extra spaces are dropped and the dot becomes a space. The first word is the first name
        // and the rest the last name, so "  Ann  Marie.Lee " gives Ann and Marie Lee.
        assertEquals("Ann" to "Marie Lee", me()!!.firstName() to me()!!.lastName())
        // The profile is stored under the chosen wallet's public key.
        assertEquals(first.pubkey, me()!!.chatId())
        assertEquals("Ann Marie Lee", text(R.id.text_name))
        assertEquals(View.GONE, edit.visibility)

        // tapping the name opens the editor; an unchanged name is not saved again
        acty.findViewById<View>(R.id.text_name).performClick()
        assertEquals(View.VISIBLE, edit.visibility)
        // The toast count is the probe here: it stays the same across a close with an unchanged
        // name.
        val toasts = ShadowToast.shownToastCount()
        keyboardOpensAndCloses(acty)
        assertEquals(toasts, ShadowToast.shownToastCount())
        assertEquals(View.GONE, edit.visibility)

        acty.onBackPressed()
        // Back after a change returns RESULT_OK, with the profile carried as a contact.
        assertEquals(Activity.RESULT_OK, shadowOf(acty).resultCode)
        assertEquals("Ann", ContactDataHelper.fromIntent(shadowOf(acty).resultIntent).nameFirst)
    }

    @Test
    fun walletIsChangedChatIdCopiedAvatarSavedAndBackWithoutChangeSetsNoResult() {
        val unchanged = open(unlock = true)
        unchanged.onBackPressed()
        // Back with nothing changed leaves RESULT_CANCELED and no result data.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(unchanged).resultCode)
        assertNull(shadowOf(unchanged).resultIntent)

        // The account is already unlocked from the first open, so no password is asked.
        val acty = open()
        acty.findViewById<View>(R.id.text_change).performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        // Each item shows the name and the address on two lines, in save order.
        assertEquals(listOf("Main\n${first.address}", "Spare\n${second.address}"),
            shadowOf(dialog).items.map { it.toString() })
        // Index 1 picks Spare, and the profile's chat id moves to Spare's public key.
        shadowOf(dialog).clickOnItem(1)
        flush()
        assertEquals(second.pubkey, me()!!.chatId())
        assertEquals("Spare", acty.findViewById<TextView>(R.id.text_title_wallet).text.toString())

        acty.findViewById<View>(R.id.text_copy).performClick()
        val clip = app.getSystemService(ClipboardManager::class.java).primaryClip!!
        assertEquals(second.pubkey, clip.getItemAt(0).text.toString())

        // Granted beforehand, so the camera button goes straight to the image picker.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        acty.findViewById<View>(R.id.btn_camera).performClick()
        val pick = shadowOf(acty).nextStartedActivityForResult
        val image = Uri.parse("content://media/image/1")
        // The picked image is a three-byte stream, so the copy kept must be three bytes long.
        shadowOf(app.contentResolver).registerInputStream(image, ByteArrayInputStream(byteArrayOf(1, 2, 3)))
        shadowOf(acty).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(image))
        // The avatar is saved off the main thread, so it is polled for up to 5 s, flushing each
        // round.
        val end = System.currentTimeMillis() + 5000
        while (me()!!.avatar() == null && System.currentTimeMillis() < end) {
            Thread.sleep(10)
            flush()
        }
        assertTrue(me()!!.avatar()!!.contains("me.profile_"))
        assertEquals(3L, java.io.File(me()!!.avatar()!!).length())

        // the chat's next unlock opens the chosen wallet, and the messaging service gets its account
        val service = Robolectric.buildService(DChatMessagingService::class.java).create()
        // The service is created directly and its binder registered, so a bindService from the
        // chat screen reaches it.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, DChatMessagingService::class.java),
            service.get().onBind(Intent(app, DChatMessagingService::class.java)))
        val route = ChatRoute(acty)
        DChatPrivateMessagingActy.startChat(app, route, route, ContactInfo("Bob", "", null, PubKeys.encode(Nkn.randomBytes(32)), "", null)) {}
        // The account was relocked by then, so starting the chat asks for the password first.
        enterPassword("pw")
        Robolectric.buildActivity(DChatPrivateMessagingActy::class.java, shadowOf(app).nextStartedActivity).setup()
        // Waits up to the 10 s default until the service reports Spare's public key as its current
        // account hash.
        waitFor("the chosen account handed to the service") { service.get().currentAccountHash?.takeIf { it == second.pubkey } }
        service.destroy()

        // after the app starts again, the chosen wallet is the one unlocked and shown
        WalletGate.account = null
        // Clearing the gate and the cached wallet imitates an app restart. Unlocking again still
        // picks Spare, so the choice outlives memory.
        App.cachedWallet = null
        assertEquals("Spare", open(unlock = true).findViewById<TextView>(R.id.text_title_wallet).text.toString())
        assertEquals(second.pubkey, PubKeys.encode(WalletGate.account!!.pubKey()))
    }
}
