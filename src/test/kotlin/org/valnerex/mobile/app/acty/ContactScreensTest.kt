/*
 * Tests the contact book, the add/edit contact screen and the contact detail screen against the
 * database of one chat account, made from a wallet saved under the name chat. Contacts are seeded
 * with keep(), which unlocks WalletGate only for the save. The screens therefore find the account
 * locked and ask for the password, and each test answers with enterPassword and then flush so the
 * unlock and the reads finish before views are checked. Database reads and writes run on the
 * background executor through io. The @After step relocks the account so no unlocked state carries
 * into the next test.
 */
package org.valnerex.mobile.app.acty

import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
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
import org.robolectric.shadows.ShadowToast
import org.valnerex.mobile.app.App
import org.valnerex.mobile.app.R
import org.valnerex.mobile.app.TestKit.enterPassword
import org.valnerex.mobile.app.TestKit.flush
import org.valnerex.mobile.app.chat.ChatUtils
import org.valnerex.mobile.app.chat.WalletGate
import org.valnerex.mobile.app.data.ContactStore
import org.valnerex.mobile.app.dchat.DChatPrivateMessagingActy
import org.valnerex.mobile.app.model.BaseChatModel
import org.valnerex.mobile.app.model.ContactViewModel
import org.valnerex.mobile.app.model.ContactViewModel.ContactDataHelper
import org.valnerex.mobile.app.model.ContactViewModel.ContactInfo
import org.valnerex.mobile.app.model.ExportWalletArgs
import org.valnerex.mobile.app.util.ExecutorHolder
import org.valnerex.mobile.app.util.PubKeys
import java.time.Duration

/** Contact book, add / edit contact and contact detail, on the unlocked chat account's database. */
@RunWith(RobolectricTestRunner::class)
class ContactScreensTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * "pw" is the password every enterPassword call in this class types.
     */
    private val wallet = Nkn.newWallet(Nkn.newAccount(Nkn.randomBytes(32)), "pw")
    /**
     * Built from the wallet's seed, so it matches the account that unlocking the saved wallet
     * yields. The chat-button check compares their public keys.
     */
    private val account = Nkn.newAccount(wallet.seed())
    /**
     * Created on first use, which happens inside io and so on the worker thread.
     */
    private val store by lazy { ContactStore(BaseChatModel.database(app, account).contactDao()) }
    private fun hex() = PubKeys.encode(Nkn.randomBytes(32))
    /**
     * Its chat id is random, and its notes are what the detail screen must show.
     */
    private val bob = ContactInfo("Bob", "Brown", null, hex(), "met at work", null)

    init {
        // Runs after the property initializers, so the wallet is saved under chat before any test
        // body runs.
        ExportWalletArgs.save("chat", wallet, false)
    }

    @After
    fun reset() {
        // Without this, an account unlocked in one test would spare the next test its password
        // dialog.
        WalletGate.account = null
        App.cachedWallet = null
    }

    /**
     * Unlike TestKit.io, this runs block on the background executor, the same thread the screens
     * use for the database, and flush drives it to completion. An exception thrown inside is
     * rethrown here.
     */
    private fun <T> io(block: () -> T): T {
        var result: Result<T>? = null
        ExecutorHolder.background.post { result = runCatching(block) }
        flush()
        return result!!.getOrThrow()
    }

    /** Contacts kept in the chat account's database beforehand; the account is locked again. */
    private fun keep(vararg contacts: ContactInfo) {
        // The save needs an unlocked account. Clearing it afterwards makes the screens go through
        // their own unlock path.
        WalletGate.account = account
        contacts.forEach { io { ContactViewModel().save(false, it) } }
        WalletGate.account = null
    }

    /**
     * Null when no contact with that chat id is stored, which the delete check relies on.
     */
    private fun stored(chatId: String) = io { store.byAddress(chatId) }

    @Test
    fun contactBookListsContactsAndItsAddIconOpensTheAddScreen() {
        // Amy has an empty last name, so her title is just "Amy", and she is listed before Bob.
        keep(bob, ContactInfo("Amy", "", null, hex(), "", null))
        // no chat account unlocked yet: the book asks the chat wallet's password, then lists
        val book = Robolectric.buildActivity(ContactBookActy::class.java, Intent(app, ContactBookActy::class.java)).setup()
        enterPassword("pw")
        flush()
        val list = book.get().findViewById<RecyclerView>(R.id.recycler_view)
        // The RecyclerView creates its rows only after measure and layout, and 1000 × 2000 leaves
        // room for both.
        list.measure(0, 0); list.layout(0, 0, 1000, 2000)
        assertEquals(listOf("Amy", "Bob Brown"), (0 until list.childCount).map {
            list.getChildAt(it).findViewById<TextView>(R.id.text_title).text.toString() })

        book.get().findViewById<View>(R.id.icon_add_contact).performClick()
        // Outside result mode, the book starts the add screen normally and finishes itself.
        assertEquals(AddNewContactActy::class.java.name, shadowOf(book.get()).nextStartedActivity.component!!.className)
        assertTrue(book.get().isFinishing)

        // for a result: the add screen is asked for one, and its contact goes back to the caller
        val picker = Robolectric.buildActivity(ContactBookActy::class.java,
            Intent(app, ContactBookActy::class.java).putExtra(ContactBookActy.IS_FOR_RESULT_KEY, true)).setup().get()
        picker.findViewById<View>(R.id.icon_add_contact).performClick()
        val request = shadowOf(picker).nextStartedActivityForResult
        // The book asks for the result with request code 1.
        assertEquals(1, request.requestCode)
        assertFalse(picker.isFinishing)
        // An add result carrying bob is handed back, and the picker then finishes with that same
        // contact as its own result.
        shadowOf(picker).receiveResult(request.intent, Activity.RESULT_OK, Intent().also { ContactDataHelper.setData(it, bob) })
        assertTrue(picker.isFinishing)
        assertEquals(bob, ContactDataHelper.fromIntent(shadowOf(picker).resultIntent))
    }

    @Test
    fun addingEnablesDoneOnlyForValidInputStoresAndOpensTheDetail() {
        val acty = Robolectric.buildActivity(AddNewContactActy::class.java, Intent(app, AddNewContactActy::class.java)).setup().get()
        val done = acty.findViewById<View>(R.id.btn_done)
        fun type(id: Int, text: String) = acty.findViewById<EditText>(id).setText(text)
        // Done needs a non-blank first name and a chat id. It is enabled with no address at all,
        // but a typed address must be valid.
        assertFalse(done.isEnabled)
        type(R.id.edit_name_first, "Carl")
        assertFalse(done.isEnabled)
        val chatId = hex()
        type(R.id.edit_pubkey, chatId)
        assertTrue(done.isEnabled)
        type(R.id.edit_address, "NKNnot-an-address")
        assertFalse(done.isEnabled)
        type(R.id.edit_address, wallet.address())
        // A first name of only spaces counts as blank.
        type(R.id.edit_name_first, " ")
        assertFalse(done.isEnabled)
        type(R.id.edit_name_first, "Carl")
        // The Done label's enabled state follows the button's.
        assertTrue(acty.findViewById<View>(R.id.btn_done_text).isEnabled)

        // no chat account unlocked yet: Done asks the chat wallet's password, then saves
        done.performClick()
        enterPassword("pw")
        flush()
        assertEquals("Carl", stored(chatId)!!.firstName())
        assertEquals(wallet.address(), stored(chatId)!!.address())
        // After saving, the add screen opens the detail for the new contact and finishes.
        val detail = shadowOf(acty).nextStartedActivity
        assertEquals(ContactDetailActy::class.java.name, detail.component!!.className)
        assertEquals(chatId, ContactDataHelper.fromIntent(detail).chatId)
        assertTrue(acty.isFinishing)
    }

    @Test
    fun detailShowsCopiesKeepsBurnSettingEditsThroughItsMenuAndOpensTheChat() {
        keep(bob)
        val controller = Robolectric.buildActivity(ContactDetailActy::class.java,
            Intent(app, ContactDetailActy::class.java).also { ContactDataHelper.setData(it, bob) }).setup()
        val acty = controller.get()
        enterPassword("pw")
        flush()
        // The three-dot menu is visible once the screen has unlocked and loaded the contact.
        assertEquals(View.VISIBLE, acty.findViewById<View>(R.id.menu_3_dot).visibility)
        fun text(id: Int) = acty.findViewById<TextView>(id).text.toString()
        assertEquals("Bob Brown", text(R.id.text_name))
        assertEquals("met at work", text(R.id.text_notes))
        // The address shown is derived from the chat id by ChatUtils.
        assertEquals(ChatUtils.addressFromChatId(bob.chatId), text(R.id.text_address))

        val clipboard = app.getSystemService(ClipboardManager::class.java)
        acty.findViewById<View>(R.id.text_copy).performClick()
        assertEquals(text(R.id.text_address), clipboard.primaryClip!!.getItemAt(0).text.toString())
        assertEquals(app.getString(R.string.copied_to_clipboard), ShadowToast.getTextOfLatestToast())
        // The second copy icon copies the chat id rather than the address.
        acty.findViewById<View>(R.id.text_copy_1).performClick()
        assertEquals(bob.chatId, clipboard.primaryClip!!.getItemAt(0).text.toString())

        // burn after reading: kept once the bar has been still for the debounce
        acty.findViewById<Switch>(R.id.switch_1).isChecked = true
        val bar = acty.findViewById<SeekBar>(R.id.seek_bar)
        bar.progress = 12
        // Setting progress in code does not count as a user change, so the change callback is
        // invoked with fromUser true by hand.
        shadowOf(bar).onSeekBarChangeListener.onProgressChanged(bar, 12, true)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        flush()
        // After 500 ms of stillness nothing is stored yet, and after 200 ms more (700 ms in all)
        // the value 12 is. The debounce is therefore over 500 ms and at most 700 ms.
        assertEquals(0L, ContactViewModel.burnSecondsOf(stored(bob.chatId)))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        flush()
        assertEquals(12L, ContactViewModel.burnSecondsOf(stored(bob.chatId)))

        // menu: edit opens the add screen in edit mode for a result, whose contact is shown
        acty.findViewById<View>(R.id.menu_3_dot).performClick()
        // The menu is a PopupWindow, and Robolectric keeps the latest one shown.
        val menu = shadowOf(app).latestPopupWindow!!.contentView
        menu.findViewById<View>(R.id.text_edit).performClick()
        val edit = shadowOf(acty).nextStartedActivityForResult
        assertEquals(1, edit.requestCode)
        val editor = Robolectric.buildActivity(AddNewContactActy::class.java, edit.intent).setup().get()
        assertEquals("Bob", editor.findViewById<EditText>(R.id.edit_name_first).text.toString())
        // In edit mode the address field is locked.
        assertFalse(editor.findViewById<EditText>(R.id.edit_address).isEnabled)
        editor.findViewById<EditText>(R.id.edit_name_first).setText("Robert")
        editor.findViewById<View>(R.id.btn_done).performClick()
        // No password is asked here, because the account is still unlocked from the detail screen.
        flush()
        assertEquals("Robert", stored(bob.chatId)!!.firstName())
        // The editor's result is delivered to the detail by hand, since no real activity stack
        // runs.
        shadowOf(acty).receiveResult(edit.intent, Activity.RESULT_OK, shadowOf(editor).resultIntent)
        assertEquals("Robert Brown", text(R.id.text_name))

        // the chat button asks the chat wallet's password once, then opens the chat with the contact
        WalletGate.account = null
        acty.findViewById<View>(R.id.btn_chat).performClick()
        enterPassword("pw")
        // enterPassword already idles the main looper, which is enough for the chat to start, so
        // no flush is needed.
        val chat = shadowOf(acty).nextStartedActivity
        assertEquals(DChatPrivateMessagingActy::class.java.name, chat.component!!.className)
        assertEquals(bob.chatId, ContactDataHelper.fromIntent(chat).chatId)
        // The account unlocked for the chat is the one derived from the saved wallet's seed.
        assertEquals(PubKeys.encode(account.pubKey()), PubKeys.encode(WalletGate.account!!.pubKey()))
        assertTrue(acty.isFinishing)

        // delete from the menu
        val again = Robolectric.buildActivity(ContactDetailActy::class.java,
            Intent(app, ContactDetailActy::class.java).also { ContactDataHelper.setData(it, bob) }).setup().get()
        // The account is still unlocked from the chat button, so this screen asks for no password.
        flush()
        again.findViewById<View>(R.id.menu_3_dot).performClick()
        shadowOf(app).latestPopupWindow!!.contentView.findViewById<View>(R.id.text_delete).performClick()
        flush()
        // Deleting removes the row and closes the detail screen.
        assertNull(stored(bob.chatId))
        assertTrue(again.isFinishing)
    }
}
