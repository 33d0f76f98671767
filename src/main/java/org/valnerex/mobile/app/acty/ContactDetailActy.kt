/*
 * Shows one contact's name, chat id, address, notes and avatar, lets the user copy the address or
 * chat id to the clipboard or open a private chat, and holds a burn-after-reading switch and seek
 * bar. onCreate reads the contact from the launching Intent into contactData before the lazy
 * viewModel is first touched, because that model is keyed on contactData.chatId. It then observes
 * the model's live data and posts a LoadContactTask to a background executor. refreshViews redraws
 * the fields from contactData and runs again when request code 1 returns new data. exitTask and
 * progressTask are posted to App's shared handler and cancelled there by instance.
 */
package org.valnerex.mobile.app.acty

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import org.valnerex.mobile.app.ui.MenuPopup
import org.valnerex.mobile.app.chat.ChatRoute
import org.valnerex.mobile.app.chat.ChatUtils
import org.valnerex.mobile.app.chat.WalletGate
import org.valnerex.mobile.app.model.ChatModel
import org.valnerex.mobile.app.model.ContactViewModel
import org.valnerex.mobile.app.model.LoadContactTask
import org.valnerex.mobile.app.model.ServiceLocator
import org.valnerex.mobile.app.ui.ChannelCallback
import org.valnerex.mobile.app.ui.CloseRunnable
import org.valnerex.mobile.app.ui.ContactCallback
import org.valnerex.mobile.app.ui.MenuItemCallback
import org.valnerex.mobile.app.ui.ProgressRunnable
import org.valnerex.mobile.app.ui.TitleBar
import org.valnerex.mobile.app.ui.ViewModelListener
import org.valnerex.mobile.app.base.ActivityLauncher
import org.valnerex.mobile.app.base.BaseActy
import org.valnerex.mobile.app.base.applyInsets

import com.facebook.drawee.view.SimpleDraweeView

import java.util.concurrent.TimeUnit

import org.valnerex.mobile.app.App
import org.valnerex.mobile.app.R
import org.valnerex.mobile.app.dchat.DChatPrivateMessagingActy

import org.valnerex.mobile.app.util.ExecutorHolder
import org.valnerex.mobile.app.util.ToastHelper

class ContactDetailActy : BaseActy() {

    /**
     * Filled in onCreate from the Intent and replaced in onActivityResult; reading it before
     * either runs throws, since it is lateinit.
     */
    private lateinit var contactData: ContactViewModel.ContactInfo

    /**
     * Lazy so each runnable is a single instance per activity, which removeCallbacks needs in
     * order to cancel what was posted earlier.
     */
    private val exitTask by lazy { CloseRunnable(this) }
    private val progressTask by lazy { ProgressRunnable(this) }

    /**
     * Built on first access with contactData.chatId, so it must not be touched before contactData
     * is assigned.
     */
    private val viewModel by lazy {
        ServiceLocator.obtain(
            this,
            ContactViewModel::class.java,
            this,
            contactData.chatId,
            true
        )
    }

    private val chatModel by lazy {
        ServiceLocator.obtain(
            this,
            ChatModel::class.java,
            this,
            contactData.chatId,
            true
        )
    }

    /**
     * Created on the first tap of the title bar's menu button.
     */
    private val menuPopup by lazy {
        MenuPopup(
            null,
            this,
            R.layout.menu_m_a_contact_detail,
            onItemClick = MenuItemCallback(this)
        )
    }

    private var dirty = false

    /**
     * Topic and pubkey both show the chat id. A null or blank address falls back to one derived
     * from the chat id, and blank notes show R.string.none.
     */
    private fun refreshViews() {
        findViewById<TextView>(R.id.text_name).text = contactData.displayName()
        findViewById<TextView>(R.id.text_topic).text = contactData.chatId
        findViewById<TextView>(R.id.text_pubkey).text = contactData.chatId
        findViewById<TextView>(R.id.text_address).text =
            contactData.address.takeUnless { it.isNullOrBlank() } ?: ChatUtils.addressFromChatId(contactData.chatId)
        findViewById<TextView>(R.id.text_notes).text =
            contactData.notes.takeIf { it.isNotBlank() } ?: getString(R.string.none)

        findViewById<SimpleDraweeView>(R.id.img_avatar)
            .setImageURI(ChatUtils.avatarUri(contactData), null)
    }

    /**
     * Only request code 1 with RESULT_OK is handled here, and it needs a non-null Intent, since
     * data!! throws otherwise.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            1 -> {
                if (resultCode == Activity.RESULT_OK) {
                    contactData = ContactViewModel.ContactDataHelper.fromIntent(data!!)
                    refreshViews()
                }
            }
            else -> {
                super.onActivityResult(requestCode, resultCode, data)
            }
        }
    }

    /**
     * Cancels any pending exitTask and runs it at once, so its work happens here a single time
     * rather than again later.
     */
    override fun onBackPressed() {
        App.instance.handler().removeCallbacks(exitTask)
        exitTask.run()
        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.m_a_contact_detail)
        val layout = findViewById<ConstraintLayout>(R.id.layout)
        applyInsets(layout)

        // The title is left empty, and the menu popup is anchored to the three-dot view.
        TitleBar(findViewById<ConstraintLayout>(R.id.l_title_bar), this).apply {
            setup()
            titleText().text = ""
            menuButton().visibility = View.VISIBLE
            menuButton().setOnClickListener {
                menuPopup.show(findViewById<ImageView>(R.id.menu_3_dot))
            }
        }

        findViewById<SimpleDraweeView>(R.id.img_avatar).apply {
            clipToOutline = true
        }

        // One listener serves all three views and picks its branch by matching the clicked view
        // against each of them.
        arrayOf(
            findViewById<TextView>(R.id.text_copy),
            findViewById<TextView>(R.id.text_copy_1),
            findViewById<ImageButton>(R.id.btn_chat)
        ).forEach {
            it.setOnClickListener { view ->
                when (view) {
                    findViewById<TextView>(R.id.text_copy) -> {
                        // The label joins two strings with a dot. The copied text is the address
                        // as displayed, including the derived fallback.
                        val clip = ClipData.newPlainText(
                            "${getString(R.string.app_name)}.${getString(R.string.wallet_address)}",
                            findViewById<TextView>(R.id.text_address).text
                        )
                        getSystemService(ClipboardManager::class.java)?.setPrimaryClip(clip)

                        ToastHelper.show(this@ContactDetailActy, getString(R.string.copied_to_clipboard))
                    }
                    // Copies the pubkey field, which holds the chat id.
                    findViewById<TextView>(R.id.text_copy_1) -> {
                        val clip = ClipData.newPlainText(
                            "${getString(R.string.app_name)}.${getString(R.string.new_channel)}",
                            findViewById<TextView>(R.id.text_pubkey).text
                        )
                        getSystemService(ClipboardManager::class.java)?.setPrimaryClip(clip)

                        ToastHelper.show(this@ContactDetailActy, getString(R.string.copied_to_clipboard))
                    }
                    findViewById<ImageButton>(R.id.btn_chat) -> {
                        // Same cancel-then-run of exitTask as on back, so it is done before the
                        // chat opens.
                        App.instance.handler().removeCallbacks(exitTask)
                        exitTask.run()
                        ChatRoute(this@ContactDetailActy).apply {
                            // The ChatRoute is passed as both of the two middle arguments, and the
                            // lambda finishes this activity.
                            DChatPrivateMessagingActy.startChat(
                                this@ContactDetailActy,
                                this,
                                this,
                                contactData)
                            { this@ContactDetailActy.finish() }
                        }
                    }
                }
            }
        }

        // The switch starts off with the seek bar disabled, and turning the switch on or off
        // enables or disables the bar and sets dirty.
        findViewById<Switch>(R.id.switch_1).isChecked = false
        findViewById<SeekBar>(R.id.seek_bar).isEnabled = false
        findViewById<Switch>(R.id.switch_1).setOnCheckedChangeListener { _, isChecked ->
            dirty = true
            findViewById<SeekBar>(R.id.seek_bar).isEnabled = isChecked
        }
        // Burn-after-reading duration, progress in seconds
        findViewById<SeekBar>(R.id.seek_bar).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // Also fires for the programmatic progress = 30 below with fromUser false, so that
            // case only updates the label and reschedules progressTask.
            override fun onProgressChanged(seek: SeekBar?, progress: Int, fromUser: Boolean) {
                resetTimer()
                // Progress is in seconds, so 30 becomes 30000 ms before formatting.
                findViewById<TextView>(R.id.text_burn).text = getString(
                    R.string.burn_after_reading_format,
                    ChatUtils.formatDuration(this@ContactDetailActy, TimeUnit.SECONDS.toMillis(progress.toLong()))
                )

                // Removing and reposting on each change debounces progressTask: it runs once, 600
                // ms after the last change.
                App.instance.handler().removeCallbacks(progressTask)
                App.instance.handler().postDelayed(progressTask, 600)

                // Each user move restarts a 5-second countdown to exitTask, so dragging keeps
                // postponing it.
                if (fromUser) {
                    dirty = true
                    App.instance.handler().removeCallbacks(exitTask)
                    App.instance.handler().postDelayed(exitTask, TimeUnit.SECONDS.toMillis(5))
                }
            }

            override fun onStartTrackingTouch(seek: SeekBar?) { /** ignore **/ }

            override fun onStopTrackingTouch(seek: SeekBar?) { /** ignore **/ }
        })
        // The range is set to 0–60 seconds, and the default value of 30 is assigned after the
        // listener, so the label is filled in at once.
        findViewById<SeekBar>(R.id.seek_bar).max = TimeUnit.MINUTES.toSeconds(1).toInt()
        findViewById<SeekBar>(R.id.seek_bar).progress = 30

        // This has to come before the with block, whose first access builds viewModel from this
        // chat id.
        contactData = ContactViewModel.ContactDataHelper.fromIntent(intent)
        with(viewModel) {
            chatId = contactData.chatId
            // Both observers are tied to this activity's lifecycle.
            contactLiveData.observe(this@ContactDetailActy, ContactCallback(this@ContactDetailActy))
            burnSecondsLiveData.observe(this@ContactDetailActy, ChannelCallback(this@ContactDetailActy))
        }

        findViewById<TextView>(R.id.text_name_desc).visibility = View.GONE

        // The contact load runs off the main thread and reports through ViewModelListener.
        ExecutorHolder.background.post(LoadContactTask(
            viewModel,
            ViewModelListener(this)
        ))
        // no chat account unlocked yet: its wallet is unlocked first, then the contact is loaded again
        if (WalletGate.account == null) App.openWallet(this) { ExecutorHolder.background.post(LoadContactTask(viewModel, ViewModelListener(this))) }

        // Shows the Intent's data at once, without waiting for the background load.
        refreshViews()
    }

    companion object Launcher : ActivityLauncher {

        /**
         * Stores data in the Intent through setData, which onCreate reads back with fromIntent.
         */
        fun launch(context: Context, data: ContactViewModel.ContactInfo) {
            launch(
                context,
                Intent(context, ContactDetailActy::class.java).also {
                    ContactViewModel.ContactDataHelper.setData(it, data)
                }
            )
        }
    }
}
