/*
 * Runs the messaging screen of one channel. onCreate reads the topic from the intent into
 * topicSendTo, builds the title bar, menu, input buttons and message list, then gives the topic
 * name to the presenter, which loads and sends messages. Service callbacks for status, chat and
 * member updates refresh the list, the title, seenMemberCount and topicSendTo. The companion
 * object holds the list side: a controller that builds a MessageAdapter, which picks a bubble
 * layout for each message from its neighbours, and holders that render time, burn-setting, text
 * and image items and run burn-after-reading timers.
 */
package org.valnerex.mobile.app.dchat

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.graphics.Outline
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.os.Message
import android.text.Editable
import android.text.Html
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.text.style.URLSpan
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.viewModelScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.valnerex.mobile.app.chat.AvatarClickCallback
import org.valnerex.mobile.app.chat.ChatBaseActivity
import org.valnerex.mobile.app.chat.BurnSettingCallback
import org.valnerex.mobile.app.chat.BurnTimer
import org.valnerex.mobile.app.chat.ChannelMenuClickHandler
import org.valnerex.mobile.app.chat.ChannelStatusObserver
import org.valnerex.mobile.app.chat.RefreshTracker
import org.valnerex.mobile.app.chat.ChatUtils
import org.valnerex.mobile.app.chat.ContactColors
import org.valnerex.mobile.app.chat.MediaFiles
import org.valnerex.mobile.app.chat.MessageReadCallback
import org.valnerex.mobile.app.chat.MessageTouchCallback
import org.valnerex.mobile.app.chat.PrivateMenuClickHandler
import org.valnerex.mobile.app.model.BaseChatModel.ChatMessage
import org.valnerex.mobile.app.model.BaseChatModel.ChatMessageType
import org.valnerex.mobile.app.model.ChatChannelController
import org.valnerex.mobile.app.model.ImageSendCallback
import org.valnerex.mobile.app.model.SendResultCallback
import org.valnerex.mobile.app.model.TopicRefreshTask
import org.valnerex.mobile.app.model.ServiceLocator
import org.valnerex.mobile.app.model.TopicIntents
import org.valnerex.mobile.app.data.entity.ContentType
import org.valnerex.mobile.app.data.entity.SendStatus
import org.valnerex.mobile.app.data.entity.ChannelTopic
import org.valnerex.mobile.app.base.ActivityLauncher
import org.valnerex.mobile.app.base.ActivityLauncher2
import org.valnerex.mobile.app.base.list.adapter.AdapterFactoryBase
import org.valnerex.mobile.app.base.list.adapter.BaseAdapter
import org.valnerex.mobile.app.ui.MenuPopup
import org.valnerex.mobile.app.ui.ClickListener
import org.valnerex.mobile.app.ui.TitleBarController
import org.valnerex.mobile.app.util.DimensionUtils
import org.valnerex.mobile.app.util.ScreenSpec
import com.facebook.drawee.view.SimpleDraweeView
import hobby.wei.c.widget.PathProgressView
import kotlin.math.roundToInt
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener
import nkn.Account
import org.valnerex.mobile.app.App
import org.valnerex.mobile.app.R
import org.valnerex.mobile.app.util.ExecutorHolder
import org.valnerex.mobile.app.util.ToastHelper
import org.valnerex.mobile.app.util.ImageFiles
import java.io.File
import java.util.concurrent.TimeUnit

class DChatChannelMessagingActy : ChatBaseActivity() {

    /**
     * Highest member count seen on this screen. It starts at the intent topic's memberCount and
     * rises in onMembersUpdated when a larger total arrives. A completed topic refresh can set it
     * to the refreshed count, which may be lower. getSyncPair reports it next to the stored count.
     */
    var seenMemberCount: Int = 0

    /**
     * Assigned from the intent in onCreate and replaced when a TopicRefreshTask returns a topic.
     * The lazy members that read it (isPrivateChannel, isChannelOwner, menuPopup) must not be
     * first touched before onCreate assigns it.
     */
    lateinit var topicSendTo: ChannelTopic

    /**
     * Created on first access through ServiceLocator with this activity. onCreate sets topicName
     * and topicOwner before any load, and onAccount binds the account to it.
     */
    val presenter: ChatChannelController by lazy {
        ServiceLocator.obtain(this, ChatChannelController::class.java, this, null)
    }

    /**
     * Looks up recycler_view when first used, so its first access must come after setContentView.
     * Its four callback objects each wrap this activity.
     */
    override val messageListController: MessageListController by lazy {
        MessageListController(
                this,
                findViewById(R.id.recycler_view),
                MessageTouchCallback(this),
                BurnSettingCallback(this),
                MessageReadCallback(this),
                AvatarClickCallback(this))
    }

    /**
     * Computed once from the topic name at first access. A later replacement of topicSendTo does
     * not change it, whereas updateChannelView re-reads privacy from the current topic each time.
     */
    val isPrivateChannel: Boolean by lazy { ChatUtils.isPrivateTopic(topicSendTo.name) }

    val isChannelOwner: Boolean by lazy { ChatUtils.isTopicOwner(topicSendTo.name) }

    /**
     * Built at the first three-dot click. The private-channel layout, with its own height, is used
     * only when the channel is both private and owned by this user; every other case gets the
     * plain messaging layout. On compact screens 0 is passed in place of the width dimension
     * resource.
     */
    val menuPopup: MenuPopup by lazy {
        if (isPrivateChannel && isChannelOwner) {
            MenuPopup(null, this, R.layout.menu_m_a_d_chat_channel_private,
                    if (ScreenSpec().isCompact()) 0 else R.dimen.m_a_d_chat_channel_messaging_menu_width,
                    R.dimen.m_a_d_chat_channel_private_menu_height,
                    PrivateMenuClickHandler(this))
        } else {
            MenuPopup(null, this, R.layout.menu_m_a_d_chat_channel_messaging,
                    if (ScreenSpec().isCompact()) 0 else R.dimen.m_a_d_chat_channel_messaging_menu_width,
                    onItemClick = ChannelMenuClickHandler(this))
        }
    }

    /**
     * Sends the join request for this topic first, then refreshes the status, then sends a second
     * message that carries only what = 4 and no data.
     */
    override fun onServiceReady() {
        super.onServiceReady()
        // the channel chosen, or the invitation accepted, is joined (one already joined stays so)
        sendToService(Message.obtain(null, 14).apply { data = Bundle().apply { putString("key.topic_name", topicSendTo.name) } })
        refreshStatus()
        Message.obtain().let {
            it.what = 4
            sendToService(it)
        }
    }

    /**
     * The first value is the highest member count this screen has seen. The second is the member count stored on
     * the topic.
     */
    override fun getSyncPair(): Pair<Int, Int> {
        return seenMemberCount to topicSendTo.memberCount
    }

    /**
     * Shows the snapshot already held in memory at once, so the list is not empty while the
     * presenter loads.
     */
    override fun loadChat() {
        onMessageReceivedRefresh(messagesSnapshot)
        presenter.load()
    }

    /**
     * Redraws the title bar from the current topicSendTo. The avatar is set only when toUri yields
     * a URI, and the title's leading icon switches between the private and the public drawable.
     */
    fun updateChannelView() {
        val isPrivate = ChatUtils.isPrivateTopic(topicSendTo.name)
        ChatUtils.toUri(topicSendTo.avatarUri)?.let { titleBar.setAvatar(it) }
        titleBar.setTitle(
                ChatUtils.topicName(topicSendTo.name),
                isPrivate,
                true
        )
        titleBar.setSubtitle(topicSendTo.description)

        titleBar.titleView.setCompoundDrawablesRelativeWithIntrinsicBounds(
                if (isPrivate) R.drawable.icon_channel_private else R.drawable.icon_channel_public,
                0, 0, 0)
        refreshTitle()
    }

    /**
     * Binds the new account first, because the load that follows runs against it.
     */
    override fun onAccount(account: Account) {
        presenter.bindAccount(this, account)
        presenter.load()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // seenMemberCount starts from the count stored on the incoming topic, so getSyncPair
        // compares equal values until members are reported.
        TopicIntents.Extras.topicFrom(intent).also {
            topicSendTo = it
            seenMemberCount = it.memberCount
        }

        setContentView(R.layout.m_a_d_chat_channel_messaging)
        val titleBarRoot = findViewById<ConstraintLayout>(R.id.l_title_bar_d_chat)
        // The contact button is hidden and its click does nothing. The three-dot icon shows
        // menuPopup anchored to the menu_3_dot view.
        titleBar = TitleBarController(titleBarRoot, this, false).apply {
            setup()
            btnContact.visibility = View.GONE

            setOnContactClick { }
            menu3Dot.visibility = View.VISIBLE

            menu3Dot.setOnClickListener(ClickListener { _: View ->
                menuPopup
                        .show(findViewById<ImageView>(R.id.menu_3_dot))
            })
        }
        setupActions()

        // The presenter needs topicName before any load. The owner is derived from that same name.
        presenter.also {
            it.topicName = topicSendTo.name
            it.topicOwner = ChatUtils.topicOwner(it.topicName)
        }
        // Tied to this activity's lifecycle, so the observer stops when the activity is destroyed.
        presenter.channelStatus.observe(this, ChannelStatusObserver(this))
        initList()
        updateChannelView()

        findViewById<RecyclerView>(R.id.recycler_view).outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) {
                val right = view.width
                // extend below the view so only the top corners are rounded
                val bottom = view.height +
                        DimensionUtils.dp2px(
                                this@DChatChannelMessagingActy,
                                32f)


                // The corner radius equals the 32 dp extension, so the bottom curves fall below
                // the visible area. For example, a 1000 px tall list at density 2 gets an outline
                // bottom at 1064 px and a radius of 64 px, so only the top corners are rounded.
                outline.setRoundRect(0, 0, right, bottom,
                        TypedValue.applyDimension(
                                TypedValue.COMPLEX_UNIT_DIP, 32f, resources.displayMetrics))
            }

        }
        // Without this the outline is only a shape; clipping makes the list content follow the
        // rounded top.
        findViewById<RecyclerView>(R.id.recycler_view).clipToOutline = true


        // Any press on the list collapses the input panels. Returning false leaves the event to
        // the list, so scrolling and item clicks still work.
        findViewById<RecyclerView>(R.id.recycler_view).setOnTouchListener { _, motionEvent ->
            if (motionEvent.action == MotionEvent.ACTION_DOWN) {
                collapsePanels()
            }
            false
        }


        // The send button starts enabled only when the field already holds text. The watcher below
        // keeps it in step, and a null sequence disables it.
        findViewById<ImageButton>(R.id.btn_send).isEnabled =
                findViewById<EditText>(R.id.edit).text.isNotEmpty()
        findViewById<EditText>(R.id.edit).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                findViewById<ImageButton>(R.id.btn_send).isEnabled = s?.isNotEmpty() ?: false
            }
        })

        // One listener serves all three buttons and tells them apart by comparing the clicked view
        // with each looked-up button. The emoji branch has no action.
        arrayOf(
                findViewById<ImageButton>(R.id.btn_camera),
                findViewById<ImageButton>(R.id.btn_emoji),
                findViewById<ImageButton>(R.id.btn_send)).forEach {
            it.setOnClickListener { view ->
                when (view) {
                    findViewById<ImageButton>(R.id.btn_camera) -> {
                        // The picker launches only when permission is already granted; otherwise
                        // the click has no effect here.
                        if (imagePicker().hasPermission()) {
                            imagePicker().launch()
                        }
                    }
                    findViewById<ImageButton>(R.id.btn_emoji) -> {
                    }
                    findViewById<ImageButton>(R.id.btn_send) -> {
                        val text = findViewById<EditText>(R.id.edit).text.toString()
                        // A successful send refreshes the list, may ask for members and clears the
                        // field. A failure with no account opens the wallet and keeps the text. A
                        // failure with an account clears the field.
                        val onSent: (Boolean) -> Unit = { success ->
                            if (success) {
                                onMessageReceivedRefresh(messagesSnapshot)
                                promptIfStale()

                                findViewById<EditText>(R.id.edit).text.clear()
                            } else if (currentAccount == null) {
                                App.openWallet(this)
                            } else {
                                findViewById<EditText>(R.id.edit).text.clear()
                            }
                        }
                        // Input such as three spaces trims to empty and goes straight to
                        // onSent(false) without a send, so it is treated as a failed send.
                        val trimmed = text.trim()
                        if (trimmed.isBlank()) {
                            onSent(false)
                        } else {
                            // The trimmed text is sent, not the raw field content.
                            presenter.send(
                                    trimmed,
                                    ContentType.Text,
                                    callback = SendResultCallback(onSent))
                        }
                    }
                }
            }
        }
        // When the keyboard opens, the list jumps to its last item so the newest message stays
        // above the keyboard. With 5 items it scrolls to position 4; an empty list is left alone.
        KeyboardVisibilityEvent.setEventListener(this, object : KeyboardVisibilityEventListener {
            override fun onVisibilityChanged(isOpen: Boolean) {
                val count = messageListController.items.size
                if (isOpen && count > 0) {
                    findViewById<RecyclerView>(R.id.recycler_view).scrollToPosition(count - 1)
                }
            }
        })
        // Focus and the member prompt wait for the delayed run instead of happening inside
        // onCreate.
        app().runDelayed {
            focusEditText(findViewById<EditText>(R.id.edit))
            promptIfStale()
        }
    }

    /**
     * Looks the message up by msgId and does nothing if it is not in the list. If found, it
     * refreshes the status, marks the message Received and redraws only that row, which enables
     * its bubble and, for an image, brings it to full opacity.
     */
    override fun onMessageStatusChanged(msgId: String) {
        val list = messageListController.items
        list.find { it.msgId == msgId }?.let {
            val index = list.indexOf(it)
            refreshStatus()
            it.status = SendStatus.Received
            if (index >= 0) {
                messageListController.adapter
                        .notifyItemChanged(index)
            }
        }
    }

    /**
     * The status is refreshed for any chat, but messages are reloaded only when the update names
     * this topic.
     */
    override fun onChatUpdated(chatId: String) {
        refreshStatus()
        if (topicSendTo.name == chatId) {
            presenter.load()
        }
    }

    /**
     * Updates for other topics are ignored. lastUpdate is stamped here, and promptIfStale reads it
     * for its three-minute window.
     */
    override fun onMembersUpdated(sTopic: String, total: Int, complete: Boolean) {
        if (sTopic == topicSendTo.name) {
            RefreshTracker.lastUpdate = System.currentTimeMillis()
            // seenMemberCount only grows here. A later topic refresh may set it to the refreshed value
            // instead.
            if (total > seenMemberCount) {
                seenMemberCount = total
                refreshTitle()
            }

            // Once the member list is complete, the topic is re-read in the background. The
            // callback replaces topicSendTo and redraws the title bar only if the stored count
            // changed or the new count differs from seenMemberCount. Example: seen 12 and stored
            // 10; a refresh giving memberCount 10 and newCount 11 sets seenMemberCount to 11 and
            // redraws.
            if (complete) {
                lastMemberCount = total
                val topicName = topicSendTo.name
                ExecutorHolder.background.post(
                        TopicRefreshTask(presenter, topicName) { topic: ChannelTopic?, newCount: Int ->
                            if (topic != null) {
                                val lastCount = topicSendTo.memberCount
                                topicSendTo = topic
                                if (topic.memberCount != lastCount || newCount != seenMemberCount) {
                                    seenMemberCount = newCount
                                    updateChannelView()
                                }
                            }
                        })
            }
        }
    }

    /**
     * Prompts about the channel unless it was active in the last three minutes and already has a member count.
     */
    fun promptIfStale() {
        // Example: a last update 2 minutes ago and memberCount 5 returns without a request. 2
        // minutes ago with memberCount 0, or any update older than 3 minutes, reaches the member
        // request below.
        if (System.currentTimeMillis() <=
                RefreshTracker.lastUpdate + TimeUnit.MINUTES.toMillis(3)) {
            if (topicSendTo.memberCount > 0) {
                return
            }
        }
        // Passes a member request for this topic to addRequest.
        addRequest(requestMembers(topicSendTo.name))
    }

    /**
     * The picked image is compressed to the 750 × 1000 bounds and sent in the presenter's
     * viewModelScope. The list is refreshed when the image is saved, and the member prompt runs
     * once it is sent.
     */
    override fun onImagePicked(imageUri: Uri) {
        val onSaved = { onMessageReceivedRefresh(messagesSnapshot) }
        val onSent = { promptIfStale() }
        MediaFiles.compressAndSend(
                presenter.appContext(),
                imageUri, presenter.accountHash(), presenter.viewModelScope,
                maxWidth = 750, maxHeight = 1000,
                callback = ImageSendCallback(presenter, onSaved, onSent))
    }

    /**
     * A channel always counts as a group chat.
     */
    override fun isGroupChat(): Boolean {
        return true
    }

    companion object : ActivityLauncher, ActivityLauncher2 {

        /**
         * Builds the MessageAdapter with the activity's callbacks and gives the list a vertical
         * LinearLayoutManager. stackFromEnd makes a short list sit at the bottom, next to the
         * input.
         */
        class MessageListController(
                val acty: Activity,
                val recyclerView: RecyclerView,
                val onTouch: (MotionEvent, Pair<ChatMessage, Int>) -> Unit,
                val onBurnSet: () -> Unit,
                val onRead: (String, Boolean) -> Unit,
                val onAvatar: (ChatMessage, Boolean) -> Unit
        ) : AdapterFactoryBase<ChatMessage>() {

            override fun createAdapter(): BaseAdapter<ChatMessage> {
                return MessageAdapter(acty, recyclerView, onTouch, onBurnSet, onRead, onAvatar)
            }

            override fun setupRecyclerView(): RecyclerView {
                val manager = LinearLayoutManager(acty)
                manager.stackFromEnd = true
                recyclerView.layoutManager = manager
                return recyclerView
            }
        }

        /**
         * Holds the message rows. Its view type encodes both the kind of item and where the bubble
         * sits in a run of messages.
         */
        class MessageAdapter(
                val acty: Activity,
                val recyclerView: RecyclerView,
                val onTouch: (MotionEvent, Pair<ChatMessage, Int>) -> Unit,
                val onBurnSet: () -> Unit,
                val onRead: (String, Boolean) -> Unit,
                val onAvatar: (ChatMessage, Boolean) -> Unit
        ) : BaseAdapter<ChatMessage>(acty) {

            /**
             * Each holder receives the message together with its position.
             */
            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                (holder as BaseHolder).bind(Pair(mData.get(position), position))
            }

            /**
             * Own and other messages are grouped by side (and sender) into head, middle, tail or single bubbles.
             */
            override fun getItemViewType(position: Int): Int {
                // Codes: 0 is a time row and 17 or 18 is a burn setting by me or by another
                // member. Own messages are grouped by type group alone: text gives 1 head, 2
                // middle, 3 tail, 4 single, and images give 9 to 12. Other members' messages also
                // need the same senderName: text gives 5 to 8, images 13 to 16. Example: three own
                // texts at positions 4, 5 and 6 give 1, 2 and 3. An own text followed by an own
                // image gives 1 then 11.
                val item = mData.get(position)
                if (item.type == ChatMessageType.Time) {
                    return 0
                }
                if (item.type == ChatMessageType.BurnSetByMe) {
                    return 17
                }
                if (item.type == ChatMessageType.BurnSetByOther) {
                    return 18
                }
                // Membership is by group, so own text and own images count as one run.
                if (item.type.group == ChatMessageType.MineText.group) {
                    if (position > 0) {
                        val prev = getItem(position - 1)
                        if (position < itemCount - 1) {
                            val next = getItem(position + 1)
                            if (prev.type.group == item.type.group && next.type.group == item.type.group) {
                                return when (item.type) {
                                    ChatMessageType.MineText -> 2
                                    ChatMessageType.MineImage -> 10
                                    else -> TODO("Won't come to this case.")
                                }
                            }
                        }
                        if (prev.type.group == item.type.group) {
                            return when (item.type) {
                                ChatMessageType.MineText -> 3
                                ChatMessageType.MineImage -> 11
                                else -> TODO("Won't come to this case.")
                            }
                        }
                    }
                    if (position < itemCount - 1) {
                        if (getItem(position + 1).type.group == item.type.group) {
                            return when (item.type) {
                                ChatMessageType.MineText -> 1
                                ChatMessageType.MineImage -> 9
                                else -> TODO("Won't come to this case.")
                            }
                        }
                    }
                    return when (item.type) {
                        ChatMessageType.MineText -> 4
                        ChatMessageType.MineImage -> 12
                        else -> TODO("Won't come to this case.")
                    }
                }
                // Every item that is not a time row, a burn setting or an own message is handled
                // as another member's message from here on.
                if (position > 0) {
                    val prev = getItem(position - 1)
                    if (position < itemCount - 1) {
                        val next = getItem(position + 1)
                        if (prev.type.group == item.type.group && next.type.group == item.type.group
                                && prev.senderName == item.senderName
                                && next.senderName == item.senderName) {
                            return when (item.type) {
                                ChatMessageType.OtherText -> 6
                                ChatMessageType.OtherImage -> 14
                                else -> TODO("Won't come to this case.")
                            }
                        }
                    }
                    if (prev.type.group == item.type.group && prev.senderName == item.senderName) {
                        return when (item.type) {
                            ChatMessageType.OtherText -> 7
                            ChatMessageType.OtherImage -> 15
                            else -> TODO("Won't come to this case.")
                        }
                    }
                }
                if (position < itemCount - 1) {
                    val next = getItem(position + 1)
                    if (next.type.group == item.type.group && next.senderName == item.senderName) {
                        return when (item.type) {
                            ChatMessageType.OtherText -> 5
                            ChatMessageType.OtherImage -> 13
                            else -> TODO("Won't come to this case.")
                        }
                    }
                }
                return when (item.type) {
                    ChatMessageType.OtherText -> 8
                    ChatMessageType.OtherImage -> 16
                    else -> TODO("Won't come to this case.")
                }
            }

            /**
             * isContinued is true for the middle and tail layouts (2, 3, 6, 7, 10, 11, 14, 15) and
             * false for head and single ones. Continued rows from other members hide the avatar
             * and name when rendered. Both burn-setting types share one layout and differ only in
             * fromOther.
             */
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
                return when (viewType) {
                    0 -> TimeHolder(acty, false,
                            inflater.inflate(R.layout.i_m_a_d_chat_private_messaging_time, parent, false),
                            this, onTouch, onRead, onAvatar)
                    1 -> MineTextHolder(acty, false,
                            inflater.inflate(R.layout.i_m_a_d_chat_private_messaging_mine, parent, false),
                            this, onTouch, onRead, onAvatar)
                    2 -> MineTextHolder(acty, true,
                            inflater.inflate(R.layout.i_m_a_d_chat_private_messaging_mine_middle, parent, false),
                            this, onTouch, onRead, onAvatar)
                    3 -> MineTextHolder(acty, true,
                            inflater.inflate(R.layout.i_m_a_d_chat_private_messaging_mine_tail, parent, false),
                            this, onTouch, onRead, onAvatar)
                    4 -> MineTextHolder(acty, false,
                            inflater.inflate(R.layout.i_m_a_d_chat_private_messaging_mine_single, parent, false),
                            this, onTouch, onRead, onAvatar)
                    5 -> OtherTextHolder(acty, false,
                            inflater.inflate(R.layout.i_m_a_d_chat_private_messaging_other, parent, false),
                            this, onTouch, onRead, onAvatar)
                    6 -> OtherTextHolder(acty, true,
                            inflater.inflate(R.layout.i_m_a_d_chat_private_messaging_other_middle, parent, false),
                            this, onTouch, onRead, onAvatar)
                    7 -> OtherTextHolder(acty, true,
                            inflater.inflate(R.layout.i_m_a_d_chat_private_messaging_other_tail, parent, false),
                            this, onTouch, onRead, onAvatar)
                    8 -> OtherTextHolder(acty, false,
                            inflater.inflate(R.layout.i_m_a_d_chat_private_messaging_other_single, parent, false),
                            this, onTouch, onRead, onAvatar)
                    9 -> MineImageHolder(acty, false,
                            inflater.inflate(R.layout.i_m_a_d_chat_private_messaging_mine_img, parent, false),
                            this, onTouch, onRead, onAvatar)
                    10 -> MineImageHolder(acty, true,
                            inflater.inflate(R.layout.i_m_a_d_chat_private_messaging_mine_middle_img, parent, false),
                            this, onTouch, onRead, onAvatar)
                    11 -> MineImageHolder(acty, true,
                            inflater.inflate(R.layout.i_m_a_d_chat_private_messaging_mine_tail_img, parent, false),
                            this, onTouch, onRead, onAvatar)
                    12 -> MineImageHolder(acty, false,
                            inflater.inflate(R.layout.i_m_a_d_chat_private_messaging_mine_single_img, parent, false),
                            this, onTouch, onRead, onAvatar)
                    13 -> OtherImageHolder(acty, false,
                            inflater.inflate(R.layout.i_m_a_d_chat_private_messaging_other_img, parent, false),
                            this, onTouch, onRead, onAvatar)
                    14 -> OtherImageHolder(acty, true,
                            inflater.inflate(R.layout.i_m_a_d_chat_private_messaging_other_middle_img, parent, false),
                            this, onTouch, onRead, onAvatar)
                    15 -> OtherImageHolder(acty, true,
                            inflater.inflate(R.layout.i_m_a_d_chat_private_messaging_other_tail_img, parent, false),
                            this, onTouch, onRead, onAvatar)
                    16 -> OtherImageHolder(acty, false,
                            inflater.inflate(R.layout.i_m_a_d_chat_private_messaging_other_single_img, parent, false),
                            this, onTouch, onRead, onAvatar)
                    17 -> BurnSetHolder(false, acty, false,
                            inflater.inflate(R.layout.i_m_a_d_chat_private_messaging_burn_set, parent, false),
                            this, onTouch, onBurnSet, onRead, onAvatar)
                    18 -> BurnSetHolder(true, acty, false,
                            inflater.inflate(R.layout.i_m_a_d_chat_private_messaging_burn_set, parent, false),
                            this, onTouch, onBurnSet, onRead, onAvatar)
                    else -> TODO("Won't come to this case.")
                }
            }
        }

        /**
         * Shared base for every row. The subclasses shown override both bind, without calling
         * super, and current, each with its own pair field. The listeners therefore always ask
         * current() for the row's message and position, which can be null before the first bind.
         */
        abstract class BaseHolder(
                val acty: Activity,
                val isContinued: Boolean,
                view: View,
                val listAdapter: MessageAdapter,
                onTouch: (MotionEvent, Pair<ChatMessage, Int>) -> Unit,
                val onRead: (String, Boolean) -> Unit,
                onAvatar: (ChatMessage, Boolean) -> Unit
        ) : RecyclerView.ViewHolder(view) {
            var boundPair: Pair<ChatMessage, Int>? = null
            val layout1 = view.findViewById<ConstraintLayout>(R.id.layout_1)
            val textBurn = view.findViewById<TextView>(R.id.text_burn)
            val imgAvatar = view.findViewById<SimpleDraweeView>(R.id.img_avatar)
            val textAvatar = view.findViewById<TextView>(R.id.text_avatar)
            val textName = view.findViewById<TextView>(R.id.text_name)
            /**
             * Built during construction by the reset() call in init. It draws on the burn_clock
             * view of this row.
             */
            val burnTimer: BurnTimer by lazy {
                BurnTimer(acty, App.mainHandler(),
                        view.findViewById<PathProgressView>(R.id.burn_clock), isMine())
            }

            /**
             * layout1 is absent from some layouts, such as the time row, so these steps are
             * skipped there.
             */
            init {
                layout1?.let {
                    // bubbles take at most 72.5% of the screen width minus the avatar column
                    val maxWidth = (acty.resources.displayMetrics.widthPixels * 0.725f
                            - DimensionUtils.dp2px(acty, 36f)).roundToInt()
                    // Example: a 1080 px wide screen where dp2px(36) is 108 px gives 783 − 108 =
                    // 675 px.
                    it.maxWidth = maxWidth
                    it.requestLayout()
                    it.invalidate()
                }
                // Each touch is passed on with the bound pair. Returning false lets click and
                // long-click listeners still fire.
                view.setOnTouchListener { _, event ->
                    current()?.let { onTouch(event, it) }
                    false
                }
                burnTimer.reset()
                imgAvatar?.clipToOutline = true
                imgAvatar?.visibility = View.VISIBLE
                textAvatar?.visibility = View.VISIBLE
                textName?.visibility = View.VISIBLE
                // A click on the avatar image or letters calls onAvatar with false and a long
                // press calls it with true; the name answers only to clicks.
                imgAvatar?.setOnClickListener { current()?.let { onAvatar(it.first, false) } }
                imgAvatar?.setOnLongClickListener {
                    current()?.let { onAvatar(it.first, true) }
                    true
                }
                textAvatar?.setOnClickListener { current()?.let { onAvatar(it.first, false) } }
                textAvatar?.setOnLongClickListener {
                    current()?.let { onAvatar(it.first, true) }
                    true
                }
                textName?.setOnClickListener { current()?.let { onAvatar(it.first, false) } }
            }

            open fun bind(pair: Pair<ChatMessage, Int>?) {
                boundPair = pair
            }

            /**
             * True only for an unburned message with burnSeconds above 0 that is not itself a
             * burn-setting notice.
             */
            fun needsBurn(item: ChatMessage): Boolean {
                if (item.burnSeconds > 0 && item.type != ChatMessageType.BurnSetByMe
                        && item.type != ChatMessageType.BurnSetByOther) {
                    return !item.burned
                }
                return false
            }

            /**
             * Hides the bubble, shows the burned text, removes the item from the adapter's data
             * and reports it as read with true.
             */
            open fun showBurned(item: ChatMessage) {
                layout1?.visibility = View.GONE
                textBurn?.visibility = View.VISIBLE
                RemoveItemTask(listAdapter, item).run()
                onRead(item.msgId, true)
            }

            open fun current(): Pair<ChatMessage, Int>? {
                return boundPair
            }

            /**
             * A message that needs burning but has not started (burnStartAt ≤ 0) shows an idle
             * clock first. One second later the runnable reports it read, stamps burnStartAt and
             * starts the timer for burnSeconds × 1000 ms. Example: with burnSeconds 10 shown at
             * time t, the burn runs from t + 1 s to t + 11 s. A message that already started runs
             * the runnable at once and posts it again. An already burned message goes straight to
             * showBurned.
             */
            fun setupBurn(item: ChatMessage) {
                val runnable = Runnable {
                    // Holders are recycled, so by the time this runs the row may show another
                    // message. Work is done only if the msgId still matches.
                    if (item.msgId == current()?.first?.msgId) {
                        onRead(item.msgId, false)
                        if (item.burnStartAt <= 0L) {
                            item.burnStartAt = System.currentTimeMillis()
                        }
                        if (needsBurn(item)) {
                            burnTimer.start(item.burnStartAt, item.burnSeconds * 1000L, item) { burnedItem: ChatMessage ->
                                if (current()?.first?.msgId == burnedItem.msgId) {
                                    burnedItem.burned = true
                                    showBurned(burnedItem)
                                    render(burnedItem, true)
                                }
                            }
                        }
                    }
                }
                if (needsBurn(item)) {
                    if (item.burnStartAt <= 0L) {
                        burnTimer.showIdle(item.burnStartAt, item.burnSeconds * 1000L)
                    } else {
                        runnable.run()
                    }
                } else {
                    burnTimer.reset()
                }
                if (item.burned) {
                    showBurned(item)
                } else {
                    layout1?.visibility = View.VISIBLE
                    textBurn?.visibility = View.GONE
                    App.mainHandler().postDelayed(runnable, 1000L)
                }
            }

            /**
             * Subclasses draw the message here; the check on the bound msgId lets timer callbacks
             * call it safely for a rebound row.
             */
            open fun render(item: ChatMessage, burned: Boolean) {}

            /**
             * Own-message holders keep the default; the Other holders return false, which turns on
             * avatar and name handling.
             */
            open fun isMine(): Boolean {
                return true
            }

            /**
             * notifyItemRemoved during RecyclerView layout makes RecyclerView throw, so while
             * layout is being computed the task reposts itself to the main handler and tries
             * again. Once outside layout, it removes the item found by indexOf and skips removal
             * if the item is already gone.
             */
            class RemoveItemTask(val listAdapter: MessageAdapter, val item: ChatMessage) : Runnable {
                override fun run() {
                    if (listAdapter.recyclerView.isComputingLayout) {
                        App.mainHandler().post(this)
                    } else {
                        val data = listAdapter.mData
                        val index = data.indexOf(item)
                        if (index >= 0) {
                            data.removeAt(index)
                            listAdapter.notifyItemRemoved(index)
                        }
                    }
                }
            }
        }

        /**
         * Only sets the time text; time rows have no burn timer or avatar.
         */
        class TimeHolder(
                acty: Activity,
                isContinued: Boolean,
                view: View,
                listAdapter: MessageAdapter,
                onTouch: (MotionEvent, Pair<ChatMessage, Int>) -> Unit,
                onRead: (String, Boolean) -> Unit,
                onAvatar: (ChatMessage, Boolean) -> Unit
        ) : BaseHolder(acty, isContinued, view, listAdapter, onTouch, onRead, onAvatar) {
            var timePair: Pair<ChatMessage, Int>? = null
            val time = view.findViewById<TextView>(R.id.text_time)

            override fun bind(pair: Pair<ChatMessage, Int>?) {
                timePair = pair!!
                time.text = pair.first.time
            }

            override fun current(): Pair<ChatMessage, Int>? {
                return timePair
            }
        }

        /**
         * The message content holds the burn seconds as a number. A value of 0 or less shows the
         * closed notice and hides the time; a positive value shows the set notice with its time.
         * Another member's name is HTML-escaped because it is inserted into an HTML format; your
         * own notice uses the "you" string.
         */
        class BurnSetHolder(
                val fromOther: Boolean,
                acty: Activity,
                isContinued: Boolean,
                view: View,
                listAdapter: MessageAdapter,
                onTouch: (MotionEvent, Pair<ChatMessage, Int>) -> Unit,
                onBurnSet: () -> Unit,
                onRead: (String, Boolean) -> Unit,
                onAvatar: (ChatMessage, Boolean) -> Unit
        ) : BaseHolder(acty, isContinued, view, listAdapter, onTouch, onRead, onAvatar) {
            var burnPair: Pair<ChatMessage, Int>? = null
            val prefix = view.findViewById<TextView>(R.id.text_1)
            val time = view.findViewById<TextView>(R.id.text_time)
            val textSet = view.findViewById<TextView>(R.id.text_set)

            init {
                // Tapping the setting text opens the burn setting through onBurnSet.
                textSet.setOnClickListener { onBurnSet() }
            }

            override fun bind(pair: Pair<ChatMessage, Int>?) {
                burnPair = pair!!
                val res = prefix.resources
                if (pair.first.content.toInt() <= 0) {
                    time.visibility = View.GONE
                    prefix.text = Html.fromHtml(res.getString(R.string.burn_after_reading_closed_format_html,
                            if (fromOther) Html.escapeHtml(pair.first.senderName) else res.getString(R.string.you)))
                } else {
                    time.visibility = View.VISIBLE
                    prefix.text = Html.fromHtml(res.getString(R.string.burn_after_reading_set_format_html,
                            if (fromOther) Html.escapeHtml(pair.first.senderName) else res.getString(R.string.you)))
                    time.text = pair.first.time
                }
                // The notice is reported read with false as soon as it is bound.
                onRead(pair.first.msgId, false)
            }

            override fun current(): Pair<ChatMessage, Int>? {
                return burnPair
            }
        }

        /**
         * Long-pressing the bubble copies the displayed text, with its spans, to the clipboard
         * under a label made of the app name and the chat tab name, then shows a toast.
         */
        abstract class TextHolder(
                acty: Activity,
                isContinued: Boolean,
                view: View,
                listAdapter: MessageAdapter,
                onTouch: (MotionEvent, Pair<ChatMessage, Int>) -> Unit,
                onRead: (String, Boolean) -> Unit,
                onAvatar: (ChatMessage, Boolean) -> Unit
        ) : BaseHolder(acty, isContinued, view, listAdapter, onTouch, onRead, onAvatar) {
            var textPair: Pair<ChatMessage, Int>? = null
            val text = view.findViewById<TextView>(R.id.text)
            val time = view.findViewById<TextView>(R.id.text_time)
            /**
             * Mentions are coloured yellow in own bubbles and blue in others'.
             */
            val mineHighlightColor = acty.getColor(R.color.yellow_f0)
            val otherHighlightColor = acty.getColor(R.color.blue_0f)

            init {
                layout1?.setOnLongClickListener {
                    val label = acty.getString(R.string.app_name) + "." + acty.getString(R.string.mah_tab_d_chat)
                    val data = ClipData.newPlainText(label, text.text)
                    acty.getSystemService(ClipboardManager::class.java)?.setPrimaryClip(data)
                    ToastHelper.show(acty, acty.getString(R.string.copied_to_clipboard))
                    true
                }
            }

            /**
             * Plain text is used unless mentions or links are found. Each range's first and second
             * are the span start and end, so a mention found at 3 to 8 is coloured and bold italic
             * over those five characters. Links get a URLSpan, and LinkMovementMethod is set only
             * when at least one link exists.
             */
            override fun render(item: ChatMessage, burned: Boolean) {
                if (item.msgId == textPair?.first?.msgId) {
                    val content = item.content
                    var sequence: CharSequence = content
                    val highlightColor = if (isMine()) mineHighlightColor else otherHighlightColor
                    val mentions = ChatUtils.findRanges(content, ChatUtils.mentionRegex)
                    val links = ChatUtils.findRanges(content, ChatUtils.urlRegex)
                    if (mentions.isNotEmpty() || links.isNotEmpty()) {
                        val span = SpannableStringBuilder.valueOf(sequence)
                        for (range in mentions) {
                            // A colour of 0 is skipped, leaving only the bold italic style.
                            if (highlightColor != 0) {
                                span.setSpan(ForegroundColorSpan(highlightColor), range.first, range.second,
                                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                            }
                            span.setSpan(StyleSpan(Typeface.BOLD_ITALIC), range.first, range.second,
                                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                        }
                        for (range in links) {
                            val url = content.substring(range.first, range.second)
                            span.setSpan(URLSpan(url), range.first, range.second, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                        }
                        if (links.isEmpty()) {
                            text.movementMethod = null
                        } else {
                            text.movementMethod = LinkMovementMethod.getInstance()
                        }
                        sequence = SpannableString.valueOf(span)
                    }
                    text.text = sequence
                    time.text = item.time
                    // Own bubbles are enabled only once the status is Received. For others,
                    // continued rows make the avatar INVISIBLE, which keeps its space so bubbles
                    // stay aligned, and hide the name. The first row in a run shows letters on a
                    // coloured circle when avatarPath is null or blank, and the image otherwise.
                    if (isMine()) {
                        layout1.isEnabled = item.status == SendStatus.Received
                    } else {
                        layout1.isEnabled = true
                        if (isContinued) {
                            imgAvatar.visibility = View.INVISIBLE
                            textAvatar.visibility = View.GONE
                            textName.visibility = View.GONE
                        } else {
                            val avatarPath = item.avatarPath
                            if (avatarPath == null || avatarPath.isBlank()) {
                                imgAvatar.visibility = View.INVISIBLE
                                textAvatar.visibility = View.VISIBLE
                                textAvatar.text = ChatUtils.avatarLetters(item.senderName, false)
                                ContactColors.Default.applyAvatarColor(acty, item.colorIndex, textAvatar)
                            } else {
                                imgAvatar.visibility = View.VISIBLE
                                textAvatar.visibility = View.GONE
                                imgAvatar.setImageURI(ChatUtils.toUri(item.avatarPath), null)
                                ContactColors.Default.applyAvatarColor(acty, item.colorIndex, imgAvatar)
                            }
                            textName.text = item.senderName
                            textName.visibility = View.VISIBLE
                            ContactColors.Default.applyNameColor(true, acty, item.colorIndex, textName)
                        }
                    }
                }
            }

            override fun current(): Pair<ChatMessage, Int>? {
                return textPair
            }

            /**
             * setupBurn runs before render, so a message already burned is removed from the list
             * before its text is drawn.
             */
            override fun bind(pair: Pair<ChatMessage, Int>?) {
                textPair = pair!!
                setupBurn(pair.first)
                render(pair.first, false)
            }
        }

        /**
         * Rounds the picture's corners by 8 dp and sizes it to fit the bubble. It shares the
         * avatar, name and enable rules of TextHolder.
         */
        abstract class ImageHolder(
                acty: Activity,
                isContinued: Boolean,
                view: View,
                listAdapter: MessageAdapter,
                onTouch: (MotionEvent, Pair<ChatMessage, Int>) -> Unit,
                onRead: (String, Boolean) -> Unit,
                onAvatar: (ChatMessage, Boolean) -> Unit
        ) : BaseHolder(acty, isContinued, view, listAdapter, onTouch, onRead, onAvatar) {
            var imagePair: Pair<ChatMessage, Int>? = null
            val img = view.findViewById<ImageView>(R.id.img)
            val time = view.findViewById<TextView>(R.id.text_time)
            val imgMiss = view.findViewById<TextView>(R.id.img_miss)
            /**
             * The size and bottom padding of the placeholder shown when the image file is missing.
             */
            val emptySize: Int by lazy { DimensionUtils.dp2px(acty, 120f) }
            val emptyPadding: Int by lazy { DimensionUtils.dp2px(acty, 24f) }

            init {
                img.outlineProvider = object : ViewOutlineProvider() {
                    override fun getOutline(view: View, outline: Outline) {
                        outline.setRoundRect(0, 0, view.width, view.height,
                                DimensionUtils.dp2px(acty, 8f).toFloat())
                    }
                }
                img.clipToOutline = true
            }

            override fun render(item: ChatMessage, burned: Boolean) {
                if (item.msgId == imagePair?.first?.msgId) {
                    // A stored image keeps its own size when it fits maxWidth − 2. Otherwise it is
                    // scaled to that width with its aspect ratio kept: with maxWidth 675, a 1000 ×
                    // 500 image becomes 673 × 337, since 336.5 rounds to 337. A missing file shows
                    // a 120 dp square placeholder with 24 dp bottom padding and the missing label.
                    if (File(item.content).exists()) {
                        img.visibility = View.VISIBLE
                        imgMiss.visibility = View.GONE
                        val size = ImageFiles.readSize(item.content)
                        val layoutParams = img.layoutParams
                        // fit the image into the bubble width, keeping its aspect ratio
                        if (size[0] <= layout1.maxWidth - 2) {
                            layoutParams.width = size[0]
                            layoutParams.height = size[1]
                        } else {
                            layoutParams.width = layout1.maxWidth - 2
                            layoutParams.height = (layoutParams.width * 1.0f * size[1] / size[0]).roundToInt()
                        }
                        img.setPadding(0, 0, 0, 0)
                        img.setImageURI(ChatUtils.toUri(item.content))
                    } else {
                        img.visibility = View.VISIBLE
                        imgMiss.visibility = View.VISIBLE
                        val layoutParams = img.layoutParams
                        layoutParams.width = emptySize
                        layoutParams.height = emptySize
                        img.setPadding(0, 0, 0, emptyPadding)
                        img.setImageResource(R.drawable.icon_img_empty)
                    }
                    time.text = item.time
                    // Own images are half transparent until Received; others' images are always
                    // drawn at full opacity.
                    if (isMine()) {
                        layout1.isEnabled = item.status == SendStatus.Received
                        // Own images stay half transparent and their bubble stays disabled until
                        // the send status becomes Received.
                        img.alpha = if (item.status != SendStatus.Received) 0.5f else 1.0f
                    } else {
                        layout1.isEnabled = true
                        img.alpha = 1.0f
                        if (isContinued) {
                            imgAvatar.visibility = View.INVISIBLE
                            textAvatar.visibility = View.GONE
                            textName.visibility = View.GONE
                        } else {
                            val avatarPath = item.avatarPath
                            if (avatarPath == null || avatarPath.isBlank()) {
                                imgAvatar.visibility = View.INVISIBLE
                                textAvatar.visibility = View.VISIBLE
                                textAvatar.text = ChatUtils.avatarLetters(item.senderName, false)
                                ContactColors.Default.applyAvatarColor(acty, item.colorIndex, textAvatar)
                            } else {
                                imgAvatar.visibility = View.VISIBLE
                                textAvatar.visibility = View.GONE
                                imgAvatar.setImageURI(ChatUtils.toUri(item.avatarPath), null)
                                ContactColors.Default.applyAvatarColor(acty, item.colorIndex, imgAvatar)
                            }
                            textName.text = item.senderName
                            textName.visibility = View.VISIBLE
                            ContactColors.Default.applyNameColor(true, acty, item.colorIndex, textName)
                        }
                    }
                }
            }

            override fun current(): Pair<ChatMessage, Int>? {
                return imagePair
            }

            /**
             * Like TextHolder, setupBurn comes before render.
             */
            override fun bind(pair: Pair<ChatMessage, Int>?) {
                imagePair = pair!!
                setupBurn(pair.first)
                render(pair.first, false)
            }
        }

        /**
         * Own text row, using every default of TextHolder.
         */
        class MineTextHolder(
                acty: Activity,
                isContinued: Boolean,
                view: View,
                listAdapter: MessageAdapter,
                onTouch: (MotionEvent, Pair<ChatMessage, Int>) -> Unit,
                onRead: (String, Boolean) -> Unit,
                onAvatar: (ChatMessage, Boolean) -> Unit
        ) : TextHolder(acty, isContinued, view, listAdapter, onTouch, onRead, onAvatar)

        /**
         * Text row from another member; isMine false switches render to avatar and name handling
         * and the blue mention colour.
         */
        class OtherTextHolder(
                acty: Activity,
                isContinued: Boolean,
                view: View,
                listAdapter: MessageAdapter,
                onTouch: (MotionEvent, Pair<ChatMessage, Int>) -> Unit,
                onRead: (String, Boolean) -> Unit,
                onAvatar: (ChatMessage, Boolean) -> Unit
        ) : TextHolder(acty, isContinued, view, listAdapter, onTouch, onRead, onAvatar) {
            override fun isMine(): Boolean {
                return false
            }
        }

        /**
         * Own image row, faded and disabled until Received.
         */
        class MineImageHolder(
                acty: Activity,
                isContinued: Boolean,
                view: View,
                listAdapter: MessageAdapter,
                onTouch: (MotionEvent, Pair<ChatMessage, Int>) -> Unit,
                onRead: (String, Boolean) -> Unit,
                onAvatar: (ChatMessage, Boolean) -> Unit
        ) : ImageHolder(acty, isContinued, view, listAdapter, onTouch, onRead, onAvatar)

        /**
         * Image row from another member, with avatar and name shown on the first row of a run.
         */
        class OtherImageHolder(
                acty: Activity,
                isContinued: Boolean,
                view: View,
                listAdapter: MessageAdapter,
                onTouch: (MotionEvent, Pair<ChatMessage, Int>) -> Unit,
                onRead: (String, Boolean) -> Unit,
                onAvatar: (ChatMessage, Boolean) -> Unit
        ) : ImageHolder(acty, isContinued, view, listAdapter, onTouch, onRead, onAvatar) {
            override fun isMine(): Boolean {
                return false
            }
        }
    }
}
