/*
 * Shows and edits a chat profile: its display name, its avatar and the wallet whose address and
 * public key back the chat identity. Contact data is observed through chatInfoLiveData with
 * ChatInfoObserver, and wallets through walletsLiveData with WalletListObserver. Every edit
 * follows the same steps: build a new ContactInfo, set changed, reload the view model, post an
 * UpdateContactTask on the background executor, rebind the views and show a toast. When changed is
 * set, going back returns the final ContactInfo as the activity result. Most handlers dereference
 * chatInfo with !!, so they expect it to be set before the user interacts.
 */
package org.valnerex.mobile.app.acty

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.facebook.drawee.view.SimpleDraweeView
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CoroutineScope
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener
import org.valnerex.mobile.app.chat.ChatUtils
import org.valnerex.mobile.app.chat.WalletGate
import org.valnerex.mobile.app.base.ActivityLauncher
import org.valnerex.mobile.app.base.ActivityLauncher2
import org.valnerex.mobile.app.base.BaseActy2
import org.valnerex.mobile.app.base.applyInsets
import org.valnerex.mobile.app.model.ContactViewModel
import org.valnerex.mobile.app.model.ContactViewModel.ContactDataHelper
import org.valnerex.mobile.app.model.ContactViewModel.ContactInfo
import org.valnerex.mobile.app.model.ExportWalletArgs
import org.valnerex.mobile.app.model.ExportWalletArgs.WalletInfo
import org.valnerex.mobile.app.model.ServiceLocator
import org.valnerex.mobile.app.model.UpdateContactTask
import org.valnerex.mobile.app.dialog.WalletSelector
import org.valnerex.mobile.app.format.AmountFormatter
import org.valnerex.mobile.app.ui.ChatInfoObserver
import org.valnerex.mobile.app.ui.TitleBar
import org.valnerex.mobile.app.ui.WalletListObserver
import org.valnerex.mobile.app.App
import org.valnerex.mobile.app.R
import org.valnerex.mobile.app.util.ExecutorHolder
import org.valnerex.mobile.app.util.ToastHelper

class DChatSettingsActy : BaseActy2() {

    /**
     * Created lazily on first use; scope() also hands out this view model's coroutine scope.
     */
    val chatViewModel: ContactViewModel by lazy {
        ServiceLocator.obtain(this, ContactViewModel::class.java, this, null, false)
    }

    private val walletViewModel: ExportWalletArgs by lazy {
        ServiceLocator.provider(this).get(ExportWalletArgs::class.java)
    }

    /**
     * The companion implements both launcher interfaces and holds a helper that is given the
     * activity explicitly.
     */
    companion object : ActivityLauncher, ActivityLauncher2 {

        /**
         * Returns at once if chatInfo is null. With a chatId, the wallet whose pubkey equals it is
         * chosen; if none matches, selectedWallet becomes null and the wallet section shows "--".
         * With a blank chatId, the first wallet is adopted and its address and pubkey are copied
         * into chatInfo. In that case changed is not set and no UpdateContactTask is posted, so
         * the change stays local. An empty wallet list leaves selectedWallet as it was.
         */
        fun selectWalletForChat(acty: DChatSettingsActy) {
            val chatInfo = acty.chatInfo ?: return
            if (chatInfo.chatId.isNotBlank()) {  // chat id set: find the wallet with that public key
                if (acty.wallets.isNotEmpty()) {
                    acty.selectedWallet = acty.wallets.firstOrNull { it.pubkey == chatInfo.chatId }
                }
            } else {  // no chat id yet: take the first wallet
                if (acty.wallets.isNotEmpty()) {
                    acty.selectedWallet = acty.wallets[0]
                    acty.chatInfo = ContactInfo(
                        chatInfo.nameFirst,
                        chatInfo.nameLast,
                        acty.selectedWallet!!.address,
                        acty.selectedWallet!!.pubkey,
                        chatInfo.notes,
                        chatInfo.avatarUri
                    )
                }
            }
            // Runs on every path except the early return, including when the wallet list is empty.
            acty.bindWallet()
        }

    }

    override fun pageTag() = "me.profile"

    override fun scope(): CoroutineScope {
        return chatViewModel.viewModelScope
    }

    var chatInfo: ContactInfo? = null
    var selectedWallet: WalletInfo? = null
    var wallets: List<WalletInfo> = emptyList()

    /**
     * Set by each saved edit; onBackPressed returns a result only when this is true.
     */
    var changed = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.m_a_d_chat_settings)

        val layout = findViewById<ConstraintLayout>(R.id.layout)
        applyInsets(this, layout)

        val titleBar = TitleBar(findViewById(R.id.l_title_bar), this)
        titleBar.setup()
        titleBar.setupBack()
        titleBar.setTitle(R.string.d_chat_settings)

        val imgAvatar = findViewById<SimpleDraweeView>(R.id.img_avatar)
        imgAvatar.setClipToOutline(true)

        // Hidden here, and its branch in the click handler below does nothing.
        findViewById<TextView>(R.id.text_edit).visibility = View.GONE

        val btn = arrayOf(
            findViewById<TextView>(R.id.text_name),
            findViewById<TextView>(R.id.text_edit),
            findViewById<TextView>(R.id.text_change),
            findViewById<TextView>(R.id.text_copy),
            findViewById<ImageButton>(R.id.btn_camera),
        )
        // One listener is shared by all five views; the when matches the clicked view against
        // fresh findViewById lookups of the same ids.
        btn.forEach {
            it.setOnClickListener { view ->
                when (view) {
                    // Switches to the editor only; the new name is saved when the keyboard closes.
                    findViewById<TextView>(R.id.text_name) -> {  // edit name
                        findViewById<TextView>(R.id.text_name).visibility = View.INVISIBLE
                        findViewById<EditText>(R.id.edit_name).visibility = View.VISIBLE
                        focusEditText(findViewById<EditText>(R.id.edit_name))
                    }
                    findViewById<TextView>(R.id.text_edit) -> {
                    }
                    findViewById<TextView>(R.id.text_change) -> {  // select wallet
                        WalletSelector.select(
                            this, R.string.select_wallet, wallets
                        ) { wallet ->
                            if (wallet.pubkey != chatInfo!!.chatId) {
                                // Only reached when the picked wallet's pubkey differs from
                                // chatId, so picking the current wallet saves nothing and shows no
                                // toast.
                                changed = true
                                selectedWallet = wallet
                                chatInfo = ContactInfo(
                                    chatInfo!!.nameFirst,
                                    chatInfo!!.nameLast,
                                    wallet.address,
                                    wallet.pubkey,
                                    chatInfo!!.notes,
                                    chatInfo!!.avatarUri
                                )
                                chatViewModel.reload()
                                ExecutorHolder.background.post(UpdateContactTask(chatViewModel, true, chatInfo!!))

                                bindChatInfo()
                                bindWallet()
                                // Cleared after every wallet switch.
                                App.cachedWallet = null

                                ToastHelper.show(this, getString(R.string.change_saved))
                            }
                        }
                    }
                    findViewById<TextView>(R.id.text_copy) -> {  // copy topic
                        // The label joins two strings with a dot. The copied content is
                        // text_topic, which bindWallet fills with the wallet pubkey, or with "--"
                        // when no wallet is selected.
                        val topicLabel = getString(R.string.app_name) + "." + getString(R.string.new_channel)
                        val clipData = ClipData.newPlainText(
                            topicLabel, findViewById<TextView>(R.id.text_topic).text
                        )
                        val clipboard = getSystemService(ClipboardManager::class.java)
                        // If the clipboard service is null, nothing is copied, but the toast below
                        // still shows.
                        clipboard?.setPrimaryClip(clipData)

                        ToastHelper.show(this, getString(R.string.copied_to_clipboard))
                    }
                    findViewById<ImageButton>(R.id.btn_camera) -> {
                        // Without permission, nothing is launched from this branch.
                        if (imagePicker().hasPermission()) {
                            imagePicker().launch()
                        }
                    }
                }
            }
        }

        KeyboardVisibilityEvent.setEventListener(this, object : KeyboardVisibilityEventListener {
            override fun onVisibilityChanged(visible: Boolean) {
                // Only the keyboard closing is handled; that is when the edited name is read and
                // saved.
                if (visible) return
                val text =
                    findViewById<EditText>(R.id.edit_name).text.toString()
                // first part is the first name, the rest joined is the last name
                val parts = text.trim().split("[.\\s]+".toRegex())
                // The flag makes joinToString emit "" for the first part only, so the joined
                // string has a leading space that the trim removes.
                var isFirst = true
                val (firstName, lastName) = parts.joinToString(" ") {
                    if (isFirst) {
                        isFirst = false
                        ""
                    } else it
                }.trim()
                    .let { Pair(parts[0], it) }
                // The edit is saved only when the parsed first or last name differs from the
                // stored one.
                if (firstName != chatInfo!!.nameFirst || lastName != chatInfo!!.nameLast) {
                    changed = true
                    chatInfo = ContactInfo(
                        firstName,
                        lastName,
                        chatInfo!!.address,
                        chatInfo!!.chatId,
                        chatInfo!!.notes,
                        chatInfo!!.avatarUri
                    )
                    chatViewModel.reload()
                    ExecutorHolder.background.post(UpdateContactTask(chatViewModel, true, chatInfo!!))

                    bindChatInfo()

                    ToastHelper.show(this@DChatSettingsActy, getString(R.string.change_saved))
                } else {
                    // No change is saved, but rebinding hides the editor again, or keeps it open
                    // and focused if the name is blank.
                    bindChatInfo()
                }
            }
        })

        // Both observers are bound to this activity's lifecycle.
        chatViewModel.chatInfoLiveData().observe(this, ChatInfoObserver(this))
        walletViewModel.walletsLiveData().observe(this, WalletListObserver(this))
        // no chat account unlocked yet: its wallet is unlocked first, then the profile is loaded
        if (WalletGate.account == null) App.openWallet(this) { chatViewModel.reload() }
    }

    /**
     * A failed pick is ignored. On success, the picked path becomes avatarUri, and the other
     * fields are copied from the current chatInfo.
     */
    override fun onAvatarPicked(
        success: Boolean, path: String?
    ) {
        if (success) {
            changed = true
            chatInfo = ContactInfo(
                chatInfo!!.nameFirst,
                chatInfo!!.nameLast,
                chatInfo!!.address,
                chatInfo!!.chatId,
                chatInfo!!.notes,
                path
            )
            chatViewModel.reload()
            ExecutorHolder.background.post(UpdateContactTask(chatViewModel, true, chatInfo!!))

            bindChatInfo()

            ToastHelper.show(this, getString(R.string.change_saved))
        }
    }

    /**
     * Without any saved edit, no result is set before the default back handling.
     */
    override fun onBackPressed() {
        if (changed) {
            val data = Intent()
            ContactDataHelper.setData(data, chatInfo!!)
            setResult(Activity.RESULT_OK, data)
        }
        super.onBackPressed()
    }

    /**
     * Writes the display name to the label, the header and the editor, then loads the avatar
     * through ChatUtils.avatarUri. A blank name forces edit mode with focus, so a profile without
     * a name opens ready for typing.
     */
    fun bindChatInfo() {
        val name = chatInfo!!.displayName()
        findViewById<TextView>(R.id.text_name_1).text = name
        findViewById<TextView>(R.id.text_name).text = name
        findViewById<EditText>(R.id.edit_name).setText(name)
        findViewById<SimpleDraweeView>(R.id.img_avatar)
            .setImageURI(ChatUtils.avatarUri(chatInfo!!), null)
        if (name.isBlank()) {
            findViewById<TextView>(R.id.text_name).visibility = View.INVISIBLE
            findViewById<EditText>(R.id.edit_name).visibility = View.VISIBLE
            focusEditText(findViewById<EditText>(R.id.edit_name))
        } else {
            findViewById<TextView>(R.id.text_name).visibility = View.VISIBLE
            findViewById<EditText>(R.id.edit_name).visibility = View.GONE
        }
    }

    /**
     * Exactly one of the two blocks runs, because selectedWallet is not changed between the
     * checks. The balance is formatted with AmountFormatter and shown with the unit string through
     * value_space_unit_format.
     */
    fun bindWallet() {
        if (selectedWallet != null) {
            findViewById<TextView>(R.id.text_title_wallet).text = selectedWallet!!.name
            findViewById<TextView>(R.id.text_balance).text = getString(
                R.string.value_space_unit_format,
                AmountFormatter.format(selectedWallet!!.balance),
                getString(R.string.nkn)
            )
            findViewById<TextView>(R.id.text_address).text = selectedWallet!!.address
            findViewById<TextView>(R.id.text_topic).text = selectedWallet!!.pubkey
        }

        if (selectedWallet == null) {
            findViewById<TextView>(R.id.text_title_wallet).text =
                getString(R.string.select_wallet)
            findViewById<TextView>(R.id.text_balance).text = "--"
            findViewById<TextView>(R.id.text_address).text = "--"
            findViewById<TextView>(R.id.text_topic).text = "--"
        }
    }

}
