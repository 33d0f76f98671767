/*
 * Shows a one-to-one chat with a single contact and renders its messages in a RecyclerView. The
 * activity reads the contact from its launch intent in onCreate, points ChatModel and
 * ContactViewModel at that chat id and observes their LiveData, while ChatAdapter turns each
 * ChatMessage into one of 21 view types. The view type depends on the message type and on whether
 * the neighbouring rows share its group, and each type gets its own holder class. Every holder
 * derives from BaseMessageHolder, which runs the burn-after-reading countdown through BurnTimer
 * and drops burned rows with MessageRemover. Sending text posts a shared ResendTask after 8 s, and
 * onMessageStatusChanged cancels it when a Received status arrives.
 */
package org.valnerex.mobile.app.dchat

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Outline
import android.net.Uri
import android.os.Bundle
import android.os.Message
import android.text.Editable
import android.text.Html
import android.text.TextUtils
import android.text.TextWatcher
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.viewModelScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import hobby.wei.c.widget.PathProgressView
import java.io.File
import java.util.concurrent.TimeUnit
import kotlin.math.roundToInt
import kotlinx.android.synthetic.main.m_a_d_chat_private_messaging.*
import nkn.Account
import org.valnerex.mobile.app.App
import org.valnerex.mobile.app.R
import org.valnerex.mobile.app.acty.ContactDetailActy
import org.valnerex.mobile.app.util.ExecutorHolder
import org.valnerex.mobile.app.util.ToastHelper
import org.valnerex.mobile.app.model.BaseChatModel.ChatMessage
import org.valnerex.mobile.app.model.BaseChatModel.ChatMessageType
import org.valnerex.mobile.app.model.ChatModel
import org.valnerex.mobile.app.model.ContactRefreshTask
import org.valnerex.mobile.app.model.ContactViewModel
import org.valnerex.mobile.app.model.ContactViewModel.ContactInfo
import org.valnerex.mobile.app.model.ImageSendCallback
import org.valnerex.mobile.app.model.SendResultCallback
import org.valnerex.mobile.app.model.ServiceLocator
import org.valnerex.mobile.app.ui.MenuPopup
import org.valnerex.mobile.app.data.entity.ContentType
import org.valnerex.mobile.app.data.entity.SendStatus
import org.valnerex.mobile.app.base.ActivityLauncher
import org.valnerex.mobile.app.base.ActivityLauncher2
import org.valnerex.mobile.app.base.list.adapter.AdapterFactoryBase
import org.valnerex.mobile.app.base.list.adapter.BaseAdapter
import org.valnerex.mobile.app.chat.AccountObserver
import org.valnerex.mobile.app.chat.ChatBaseActivity
import org.valnerex.mobile.app.chat.BurnSettingCallback
import org.valnerex.mobile.app.chat.BurnTimer
import org.valnerex.mobile.app.chat.ChannelInviteHandler
import org.valnerex.mobile.app.chat.ChatModelObserver
import org.valnerex.mobile.app.chat.ChatUtils
import org.valnerex.mobile.app.chat.MediaFiles
import org.valnerex.mobile.app.chat.MenuActionHandler
import org.valnerex.mobile.app.chat.MessageTouchCallback
import org.valnerex.mobile.app.chat.MessageReadCallback
import org.valnerex.mobile.app.chat.ResendTask
import org.valnerex.mobile.app.chat.WalletGate
import org.valnerex.mobile.app.util.DimensionUtils
import org.valnerex.mobile.app.util.ImageFiles
import org.valnerex.mobile.app.ui.TitleBarController
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener

/**
 * contactSendTo is lateinit and assigned first thing in onCreate. Any callback that reads it
 * before then (onChatDeleted, onChatUpdated, onServiceReady, setupHeader) throws
 * UninitializedPropertyAccessException.
 */
class DChatPrivateMessagingActy : ChatBaseActivity() {

  /**
   * Lazy, so ServiceLocator.obtain runs on first use rather than during construction. By that
   * point the activity can be passed as both context and owner.
   */
  private val contactViewModel by lazy { contactViewModelOf() }
  private lateinit var contactSendTo: ContactInfo
  /**
   * adapterOf passes recycler_view, so the first access to adapterFactory has to come after
   * setContentView has inflated the layout.
   */
  val adapterFactory by lazy { adapterOf() }
  private val chatModel by lazy { chatModelOf() }

  private val menuMore by lazy {
    MenuPopup(
      null,
      this,
      R.layout.menu_m_a_d_chat_private_messaging,
      onItemClick = MenuActionHandler
    )
  }
  // posted after sending; cancelled once a status update for a message arrives
  private val resendTask by lazy {
    // One lazily created instance is both posted by the send handler and passed to
    // removeCallbacks, which matches by identity. It must stay a single object, or the cancel in
    // onMessageStatusChanged would miss the posted task.
    ResendTask(this)
  }

  /**
   * Binds both models to the account before loading, so the load and reload calls that follow run
   * against this account.
   */
  override fun onAccount(account: Account) {
    chatModel.bindAccount(this, account)
    contactViewModel.loadAccount(this, account)
    chatModel.load()
    contactViewModel.reload()
  }

  /**
   * Refreshes the status, queues a ContactRefreshTask on the background executor, then reloads
   * contact and messages on the calling thread. The background refresh and these reloads are not
   * ordered against each other.
   */
  override fun loadChat() {
    refreshStatus()
    ExecutorHolder.background.post(ContactRefreshTask(contactViewModel))
    contactViewModel.reload()
    chatModel.load()
  }

  /**
   * The four callbacks are passed in the positions ChatAdapterFactory expects: touch, burn-setting
   * action, read/burn state and channel-invite accept. Each callback receives this activity.
   */
  private fun adapterOf() = ChatAdapterFactory(
    this,
    recycler_view,
    MessageTouchCallback(this),
    BurnSettingCallback(this),
    MessageReadCallback(this),
    ChannelInviteHandler(this)
  )

  /**
   * The result of obtain is cast with as, so a wrong type from the locator throws
   * ClassCastException here on first use.
   */
  private fun chatModelOf() =
    ServiceLocator.obtain(this, ChatModel::class.java, this, null) as ChatModel

  private fun contactViewModelOf() =
    ServiceLocator.obtain(this, ContactViewModel::class.java, this, null) as ContactViewModel

  /**
   * Hands the picked image to MediaFiles with a 750 by 1000 size bound and the chat model's
   * viewModelScope. Success refreshes the status. Failure shows the generic error toast with the
   * "unknown" string as its detail.
   */
  override fun onImagePicked(uri: Uri) {
    val model = chatModel
    val onSent: () -> Unit = {
      refreshStatus()
    }
    val onFailed: () -> Unit = {
      ToastHelper.show(
        this,
        Html.fromHtml(
          getString(
            R.string.something_went_wrong_format_html,
            getString(R.string.unknown)
          )
        )
      )
    }
    MediaFiles.compressAndSend(
      model.appContext(),
      uri,
      model.accountHash(),
      model.viewModelScope,
      maxWidth = 750,
      maxHeight = 1000,
      callback = ImageSendCallback(model, onSent, onFailed)
    )
  }

  /**
   * Marks the first row whose msgId matches as Received, cancels the pending resend, shows the
   * contact as online and redraws only that row. If no row has the id, nothing changes and the
   * resend task stays posted.
   */
  override fun onMessageStatusChanged(msgId: String) {
    val list = adapterFactory.items
    val item = list.firstOrNull { it.msgId == msgId }
    if (item != null) {
      val index = list.indexOf(item)
      item.status = SendStatus.Received
      if (index >= 0) {
        app().handler().removeCallbacks(resendTask)
        titleBar.setStatus(R.string.online_now, getColor(R.color.green_26))
        adapterFactory.adapter.notifyItemChanged(index)
      }
    }
  }

  /**
   * Deletions of other chats are ignored. For this chat the messages are reloaded before
   * onChatReset runs.
   */
  override fun onChatDeleted(chatId: String) {
    if (chatId == contactSendTo.chatId) {
      chatModel.load()
      onChatReset()
    }
  }

  /**
   * Only this chat's updates trigger a contact reload. The message list is left to its own
   * observer.
   */
  override fun onChatUpdated(chatId: String) {
    if (contactSendTo.chatId == chatId) {
      contactViewModel.reload()
    }
  }

  /**
   * Order matters here: contactSendTo must be read before the title click, the chatId assignments
   * and setupHeader use it. setContentView must also run before any synthetic view such as
   * recycler_view or edit is touched.
   */
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    /*
      retrieve data from receiving intent
     */
    contactSendTo = ContactViewModel.ContactDataHelper.fromIntent(intent)

    setContentView(R.layout.m_a_d_chat_private_messaging)
    // The title bar hides its contact button and three-dot menu. Tapping the title opens the
    // contact detail screen for contactSendTo.
    titleBar = TitleBarController(
      l_title_bar_d_chat,
      this
    ).apply {
      setup()
      btnContact.visibility = View.GONE
      menu3Dot.visibility = View.GONE
      setOnTitleClick {
        ContactDetailActy.launch(
          this@DChatPrivateMessagingActy,
          contactSendTo
        )
      }
    }
    setupActions()
    /*
      observe messages and contact data of this chat
     */
    chatModel.chatId = contactSendTo.chatId
    // Both observers are registered with this activity as lifecycle owner, so LiveData stops
    // delivering to them once the activity is destroyed. Each observer also gets the activity
    // itself to update.
    chatModel.messageData().observe(this, ChatModelObserver(this))
    contactViewModel.chatId = contactSendTo.chatId
    contactViewModel.contactLiveData.observe(this, AccountObserver(this))
    // Runs after contactSendTo is set and the title bar exists, since it writes avatar, title and
    // theme into titleBar.
    setupHeader()
    /*
      widget global customization
     */
    recycler_view.outlineProvider = object : ViewOutlineProvider() {
      override fun getOutline(v: View, outline: Outline) {
        val width = v.width
        val height = v.height
        // extend the outline below the view so only the top corners are rounded
        val bottom = DimensionUtils.dp2px(this@DChatPrivateMessagingActy, 32F) + height
        // Worked example at density 2 with a 1000 px tall list: the radius is 32 dp = 64 px and
        // bottom = 64 + 1000 = 1064 px. The rounded bottom edge lies 64 px below the view, so only
        // the top corners are clipped.
        outline.setRoundRect(
          0, 0, width, bottom, TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 32F,
            resources.displayMetrics
          )
        )
      }
    }
    // Without clipToOutline the outline would only shape the shadow, and the list content would
    // not be clipped to the rounded top.
    recycler_view.clipToOutline = true
    // Returns false so the RecyclerView still handles the touch and scrolls. Only ACTION_DOWN
    // collapses the panels, so a drag collapses them once.
    recycler_view.setOnTouchListener { _, motionEvent ->
      if (motionEvent.action == MotionEvent.ACTION_DOWN) {
        collapsePanels()
      }
      false
    }
    // Sets the initial state before the watcher is attached. Whitespace-only input still enables
    // the button and is rejected later at send time.
    btn_send.isEnabled = edit.text.length > 0
    edit.addTextChangedListener(object : TextWatcher {
      override fun afterTextChanged(editable: Editable) {
      }

      override fun beforeTextChanged(
        charSequence: CharSequence,
        start: Int,
        count: Int,
        after: Int
      ) {
      }

      override fun onTextChanged(
        charSequence: CharSequence,
        start: Int,
        before: Int,
        count: Int
      ) {
        // Length is the only test. "  " enables the button, just as it does in the initial check
        // above.
        btn_send.isEnabled = charSequence.length > 0
      }
    })
    // A single listener is shared by the three buttons and dispatches on view identity. The emoji
    // branch is empty, so that button does nothing here.
    setOf(btn_camera, btn_emoji, btn_send).forEach { button ->
      button.setOnClickListener { v ->
        when (v) {
          btn_camera -> {
            // The picker opens only when the permission is already held. Without it the tap does
            // nothing in this handler.
            if (imagePicker().hasPermission()) {
              imagePicker().launch()
            }
          }
          btn_emoji -> {
          }
          btn_send -> {
            val model = chatModel
            val content = edit.text.toString()
            // On success the status is refreshed, the input cleared and resendTask posted to run
            // 8000 ms later unless a Received status cancels it. On failure with no current
            // account the wallet is opened and the text kept; with an account the input is just
            // cleared.
            val onResult: (Boolean) -> Unit = {
              if (it) {
                refreshStatus()
                edit.text.clear()
                app().handler().postDelayed(resendTask, 8000L)
              } else {
                if (currentAccount == null) {
                  App.openWallet(this@DChatPrivateMessagingActy)
                } else {
                  edit.text.clear()
                }
              }
            }
            // The text is trimmed before sending. An input of "   " counts as a failed send, so
            // onResult(false) clears the box when an account exists, or opens the wallet when none
            // does.
            val text = content.trim()
            if (text.isBlank()) {
              onResult(false)
            } else {
              // Only the trimmed text is sent. SendResultCallback adapts onResult so the model's
              // result goes through the same success/failure branches.
              model.send(text, ContentType.Text, callback = SendResultCallback(onResult))
            }
          }
        }
      }
    }
    // scroll to the newest message when the soft keyboard opens
    KeyboardVisibilityEvent.setEventListener(this, object : KeyboardVisibilityEventListener {
      // Scrolls only when the keyboard opens and the list is non-empty. With 5 items it jumps to
      // position 4; with 0 items nothing happens.
      override fun onVisibilityChanged(isOpen: Boolean) {
        val count = adapterFactory.items.size
        if (isOpen && count > 0) {
          recycler_view.scrollToPosition(count - 1)
        }
      }
    })
    App.runOn(app()) {
      focusEditText(edit)
    }
  }

  /**
   * After the base class reacts, two messages go to the service in this order: what 8 carrying
   * this chat's id under "key.chat_id", then what 4 with no data.
   */
  override fun onServiceReady() {
    super.onServiceReady()
    val chatId = contactSendTo.chatId
    val msg = Message.obtain()
    msg.what = 8
    val bundle = Bundle()
    bundle.putString("key.chat_id", chatId)
    msg.data = bundle
    sendToService(msg)
    val msg2 = Message.obtain()
    msg2.what = 4
    sendToService(msg2)
  }

  /**
   * The avatar is set only when ChatUtils.toUri yields a non-null Uri. Title and theme are always
   * applied from contactSendTo.
   */
  private fun setupHeader() {
    //
    // load avatar
    //
    val uri = ChatUtils.toUri(contactSendTo.avatarUri)
    if (uri != null) {
      titleBar.setAvatar(
        uri
      )
    }
    //
    // render header UI
    //
    titleBar.setTitle(contactSendTo.displayName())
    titleBar.setTheme(
      contactSendTo.themeId
    )
  }

  /**
   * Renders a channel-invitation notice. isFromOther swaps the two names: from the other side the
   * format gets (sender, you), from this user (you, sender). The topic name is HTML-escaped before
   * going into the HTML format string.
   */
  class ChannelInviteMessageHolder(
    private val isFromOther: Boolean,
    activity: Activity, itemView: View, adapter: ChatAdapter,
    onTouch: (MotionEvent, Pair<ChatMessage, Int>) -> Unit,
    onBurnState: (String, Boolean) -> Unit,
    onAccept: (String, String) -> Unit
  ) : BaseMessageHolder(
    activity, itemView, adapter, onTouch,
    onBurnState
  ) {
    private var invitePair: Pair<ChatMessage, Int>? = null
    private val infoText = itemView.findViewById<TextView>(R.id.text_1)
    private val acceptText = itemView.findViewById<TextView>(R.id.text_set)

    override fun bind(pair: Pair<ChatMessage, Int>?) {
      // The pair is non-null here because ChatAdapter.onBindViewHolder always passes a new Pair.
      val p = pair!!
      invitePair = p
      val res = infoText.resources
      val you = res.getString(R.string.you)
      val sender = TextUtils.htmlEncode(p.first.senderName)
      infoText.text = Html
        .fromHtml(
          res.getString(
            R.string.channel_invitation_format_html,
            if (isFromOther) sender else you,
            if (!isFromOther) sender else you,
            TextUtils.htmlEncode(ChatUtils.topicName(p.first.content).toString())
          )
        )
      // Only an invite received from the other side shows the accept link.
      acceptText.visibility =
        if (isFromOther) View.VISIBLE else View.GONE
      // Reports the notice as not burned; invite notices never start a burn countdown.
      onBurn(
        p.first.msgId, false
      )
    }

    override fun currentPair() = invitePair

    /**
     * The accept click reads the message bound at click time, passing its sender name and raw
     * content to onAccept.
     */
    init {
      acceptText.setOnClickListener {
        onAccept(
          invitePair!!.first.senderName, invitePair!!.first.content
        )
      }
    }
  }

  /**
   * Renders the notice that burn-after-reading was switched on or off. isFromOther picks between
   * the escaped sender name and "you".
   */
  class BurnSetMessageHolder(
    private val isFromOther: Boolean, activity: Activity,
    itemView: View, adapter: ChatAdapter, onTouch: (MotionEvent, Pair<ChatMessage, Int>) -> Unit,
    onSet: () -> Unit,
    onBurnState: (String, Boolean) -> Unit
  ) : BaseMessageHolder(activity, itemView, adapter, onTouch, onBurnState) {
    private var burnPair: Pair<ChatMessage, Int>? = null
    private val prefixText = itemView.findViewById<TextView>(R.id.text_1)
    private val timeText = itemView.findViewById<TextView>(R.id.text_time)
    private val setText = itemView.findViewById<TextView>(R.id.text_set)

    override fun bind(pair: Pair<ChatMessage, Int>?) {
      // The content is read as whole seconds twice: parseInt decides on or off, and toLong feeds
      // the duration. For example, "30" shows the set message with 30000 ms formatted by
      // ChatUtils.formatDuration, while "0" or "-1" hides the time and shows the closed message.
      val p = pair!!
      burnPair = p
      val res = prefixText.resources
      // the content holds the burn time; zero or less means burning was switched off
      if (Integer.parseInt(p.first.content) <= 0) {
        timeText.visibility = View.GONE
        prefixText.text = Html
          .fromHtml(
            res.getString(
              R.string.burn_after_reading_closed_format_html,
              if (isFromOther) TextUtils.htmlEncode(p.first.senderName) else res.getString(R.string.you)
            )
          )
      } else {
        timeText.visibility = View.VISIBLE
        prefixText.text =
          Html.fromHtml(
            res.getString(
              R.string.burn_after_reading_set_format_html,
              if (isFromOther) TextUtils.htmlEncode(p.first.senderName) else res.getString(R.string.you)
            )
          )
        // the burn time the notice sets, in seconds
        timeText.text = ChatUtils.formatDuration(activity, TimeUnit.SECONDS.toMillis(p.first.content.toLong()))
      }
      onBurn(p.first.msgId, false)
    }

    override fun currentPair() = burnPair

    init {
      // The set link runs onSet, which ChatAdapter wires to the activity's burn-setting callback.
      setText.setOnClickListener { onSet() }
    }
  }

  /**
   * Shows only the message's time text. It never calls bindMessage, so no countdown is started for
   * time separators.
   */
  class TimeMessageHolder(
    activity: Activity, itemView: View, adapter: ChatAdapter,
    onTouch: (MotionEvent, Pair<ChatMessage, Int>) -> Unit, onBurnState: (String, Boolean) -> Unit
  ) : BaseMessageHolder(activity, itemView, adapter, onTouch, onBurnState) {
    private val timeText = itemView.findViewById<TextView>(R.id.text_time)
    private var timePair: Pair<ChatMessage, Int>? = null
    override fun currentPair() = timePair
    override fun bind(pair: Pair<ChatMessage, Int>?) {
      val p = pair!!
      timePair = p
      timeText.text =
        p.first.time
    }
  }

  /**
   * Removes one message row from the adapter. Structural changes during a layout pass are not
   * allowed, so while isComputingLayout is true it reposts itself to the main handler and retries
   * later.
   */
  class MessageRemover(
    private val adapter: ChatAdapter,
    private val message: ChatMessage
  ) : Runnable {
    override fun run() {
      if (adapter.recyclerView.isComputingLayout) {
        App.mainHandler().post(this)
      } else {
        val list = adapter.mData
        // indexOf compares with equals. A message already removed gives -1 and the run does
        // nothing, so a repeated removal is harmless.
        val pos = list.indexOf(message)
        if (pos >= 0) {
          list.removeAt(pos)
          adapter.notifyItemRemoved(pos)
        }
      }
    }
  }

  /**
   * Shows an image message whose content is a local file path. A missing file gets a 100 dp
   * placeholder icon with 16 dp bottom padding and the miss label in place of the picture.
   */
  abstract class ImageMessageHolder(
    activity: Activity,
    itemView: View, adapter: ChatAdapter,
    onTouch: (MotionEvent, Pair<ChatMessage, Int>) -> Unit, onBurnState: (String, Boolean) -> Unit
  ) : BaseMessageHolder(
    activity, itemView, adapter, onTouch,
    onBurnState
  ) {
    private var imagePair: Pair<ChatMessage, Int>? = null
    private val imageView = itemView.findViewById<ImageView>(R.id.img)
    private val timeText = itemView.findViewById<TextView>(R.id.text_time)
    private val missText = itemView.findViewById<TextView>(R.id.img_miss)
    private val placeholderSize by lazy {
      DimensionUtils.dp2px(activity, 100F)
    }
    private val placeholderPadding by lazy {
      DimensionUtils.dp2px(activity, 16F)
    }

    override fun bindState(m: ChatMessage, burning: Boolean) {
      // Holders are recycled, so a state update for a message this holder no longer shows is
      // ignored.
      if (m.msgId == imagePair?.first?.msgId) {
        val exists = File(
          m.content
        ).exists()
        val scale = 1f
        if (exists) {
          imageView.visibility = View.VISIBLE
          missText.visibility = View.GONE
          // wh is read as [width, height], matching how the branches below compare wh[0] to the
          // bubble width.
          val wh = ImageFiles.readSize(m.content)
          val lp = imageView.layoutParams
          // fit the image into the bubble's maximum width, keeping its aspect ratio
          if (wh[0] <= contentLayout.maxWidth - 2) {
            lp.width = wh[0]
            lp.height = wh[1]
          } else {
            // Worked example on a 1080 px screen: maxWidth = 783, so the limit is 781. A 1200x900
            // image gets width 781 and height round(781 * 900 / 1200) = round(585.75) = 586. A
            // 600x400 image keeps 600x400.
            lp.width = contentLayout.maxWidth - 2
            lp.height = (lp.width * 1f * wh[1] / wh[0]).roundToInt()
          }
          imageView.setPadding(0, 0, 0, 0)
          val uri = ChatUtils.toUri(
            m.content
          )
          imageView.setImageURI(uri)
        } else {
          imageView.visibility = View.VISIBLE
          missText.visibility = View.VISIBLE
          val lp = imageView.layoutParams
          lp.width = placeholderSize
          lp.height = placeholderSize
          imageView.setPadding(0, 0, 0, placeholderPadding)
          imageView.setImageResource(
            R.drawable.icon_img_empty
          )
        }
        timeText.text =
          m.time
        // Own images, which are burnable, are dimmed to 0.5 and disabled until they reach
        // Received. The other side's images are always enabled at full alpha.
        if (isBurnable()) {
          contentLayout.isEnabled =
            m.status == SendStatus.Received
          imageView.alpha =
            if (m.status != SendStatus.Received) 0.5f else scale
        } else {
          contentLayout.isEnabled = true
          imageView.alpha = 1f
        }
      }
    }

    /**
     * imagePair is stored before bindMessage and bindState so their msgId checks match the new
     * message.
     */
    override fun bind(pair: Pair<ChatMessage, Int>?) {
      val p = pair!!
      imagePair = p
      bindMessage(
        p.first
      )
      bindState(
        p.first, false
      )
    }

    override fun currentPair() = imagePair

    init {
      // Clips the image to 12 dp rounded corners, computed from the view's current size each time
      // the outline is queried.
      imageView.outlineProvider = object : ViewOutlineProvider() {
        override fun getOutline(v: View, outline: Outline) {
          val width = v.width
          val height = v.height
          outline.setRoundRect(
            0, 0, width, height, TypedValue.applyDimension(
              TypedValue.COMPLEX_UNIT_DIP, 12F,
              activity.resources.displayMetrics
            )
          )
        }
      }
      imageView.clipToOutline = true
    }
  }

  /**
   * Shared base for every row. It sets the bubble width limit, forwards touches with the bound
   * pair and runs the burn countdown for text and image rows through bindMessage.
   */
  abstract class BaseMessageHolder(
    activity: Activity, itemView: View,
    val adapter: ChatAdapter, onTouch: (MotionEvent, Pair<ChatMessage, Int>) -> Unit,
    onBurnState: (String, Boolean) -> Unit
  ) :
    RecyclerView.ViewHolder(itemView) {
    /**
     * Backs only the default bind and currentPair. The subclasses here keep their own pair field
     * and override both.
     */
    private var currentItem: Pair<ChatMessage, Int>? = null
    protected val activity: Activity = activity
    protected val onBurn: (String, Boolean) -> Unit = onBurnState
    protected val contentLayout = itemView.findViewById<ConstraintLayout>(R.id.layout_1)
    protected val burnText = itemView.findViewById<TextView>(R.id.text_burn)
    /**
     * isBurnable is read while the base constructor runs, because init calls burnTimer.reset().
     * The overrides here only return constants, so the subclass value is already correct.
     */
    private val burnTimer by lazy {
      BurnTimer(
        this.activity, App.mainHandler(),
        itemView.findViewById<PathProgressView>(R.id.burn_clock), isBurnable()
      )
    }

    init {
      val layout = contentLayout
      if (layout != null) {
        val metrics = this.activity.resources.displayMetrics
        // a bubble takes at most 72.5% of the screen width
        layout.maxWidth = (metrics.widthPixels * 0.725f).roundToInt()
        // Example: a 1080 px wide screen gives a maxWidth of round(1080 * 0.725) = 783 px. Rows
        // without layout_1 skip this.
        layout.requestLayout()
        layout.invalidate()
      }
      // Touches are forwarded only when a pair is bound. Returning false leaves the event to the
      // view, so long-click and click listeners still fire.
      itemView.setOnTouchListener { _, motionEvent ->
        val pair = currentPair()
        if (pair != null) {
          onTouch(motionEvent, pair)
        }
        false
      }
      burnTimer.reset()
    }

    /**
     * Hides the bubble, shows the burned text, removes the row from the adapter and reports the id
     * as burned through onBurn.
     */
    open fun showBurned(m: ChatMessage) {
      contentLayout?.visibility = View.GONE
      burnText?.visibility = View.VISIBLE
      MessageRemover(adapter, m).run()
      onBurn(m.msgId, true)
    }

    /**
     * Example: a text message with burnSeconds 30 that is not yet burned is burnable. Burn-setting
     * notices and messages with burnSeconds 0 are not.
     */
    fun canBurn(m: ChatMessage) =
      m.burnSeconds > 0 && m.type != ChatMessageType.BurnSetByMe
          && m.type != ChatMessageType.BurnSetByOther && !m.burned

    open fun isBurnable() = true
    open fun bindState(m: ChatMessage, burning: Boolean) {}
    /**
     * The default only records the pair. Subclasses that override it must also override
     * currentPair.
     */
    open fun bind(pair: Pair<ChatMessage, Int>?) {
      currentItem = pair
    }

    open fun currentPair(): Pair<ChatMessage, Int>? = currentItem

    /**
     * runnable only acts while this holder is still bound to the same message, because holders are
     * recycled. The first run that finds burnStartAt unset stamps it with the current time, and the
     * countdown runs from burnStartAt over burnSeconds * 1000 ms, so 30 s gives 30000 ms.
     */
    fun bindMessage(message: ChatMessage) {
      val runnable = Runnable {
        if (message.msgId == currentPair()?.first?.msgId) {
          onBurn(message.msgId, false)
          if (message.burnStartAt <= 0L) {
            message.burnStartAt = System.currentTimeMillis()
          }
          if (canBurn(message)) {
            burnTimer.start(
              message.burnStartAt, message.burnSeconds * 1000L, message
            ) { m ->
              if (currentPair()?.first?.msgId == m.msgId) {
                m.burned = true
                showBurned(
                  m
                )
                bindState(
                  m, true
                )
              }
            }
          }
        }
      }
      // An unread message only gets a static clock. Its countdown starts from the delayed run
      // below, so it must stay bound for one second before burnStartAt is stamped.
      if (canBurn(message)) {
        if (message.burnStartAt <= 0L) {
          burnTimer.showIdle(message.burnStartAt, message.burnSeconds * 1000L)
        } else {
          runnable.run()
        }
      } else {
        burnTimer.reset()
      }
      // An already burned message is removed straight away. Otherwise the bubble is shown and the
      // runnable is posted after 1000 ms even when canBurn is false; it then only reports the
      // state and stamps burnStartAt.
      if (message.burned) {
        showBurned(message)
      } else {
        contentLayout?.visibility = View.VISIBLE
        burnText?.visibility = View.GONE
        App.mainHandler().postDelayed(
          runnable, 1000L
        )
      }
    }
  }

  /**
   * Own text bubble. It keeps the default isBurnable of true, so it stays disabled until the
   * message is Received.
   */
  class MineTextMessageHolder(
    activity: Activity, itemView: View, adapter: ChatAdapter,
    onTouch: (MotionEvent, Pair<ChatMessage, Int>) -> Unit, onBurnState: (String, Boolean) -> Unit
  ) : TextMessageHolder(
    activity, itemView, adapter, onTouch,
    onBurnState
  )

  class MineImageMessageHolder(
    activity: Activity, itemView: View, adapter: ChatAdapter,
    onTouch: (MotionEvent, Pair<ChatMessage, Int>) -> Unit, onBurnState: (String, Boolean) -> Unit
  ) : ImageMessageHolder(activity, itemView, adapter, onTouch, onBurnState)

  /**
   * Shows a text bubble with its time. Long-pressing the bubble copies the text to the clipboard.
   */
  abstract class TextMessageHolder(
    activity: Activity, itemView: View, adapter: ChatAdapter,
    onTouch: (MotionEvent, Pair<ChatMessage, Int>) -> Unit, onBurnState: (String, Boolean) -> Unit
  ) : BaseMessageHolder(
    activity, itemView, adapter, onTouch,
    onBurnState
  ) {
    private var textPair: Pair<ChatMessage, Int>? = null
    private val bodyText = itemView.findViewById<TextView>(R.id.text)
    private val timeText = itemView.findViewById<TextView>(R.id.text_time)

    override fun bindState(m: ChatMessage, burning: Boolean) {
      if (m.msgId == textPair?.first?.msgId) {
        bodyText.text = m.content
        timeText.text = m.time
        if (isBurnable()) {
          // For burnable (own) messages the bubble is disabled until the status is Received. Other
          // messages are always enabled.
          contentLayout.isEnabled =
            m.status == SendStatus.Received
        } else {
          contentLayout.isEnabled = true
        }
      }
    }

    override fun bind(pair: Pair<ChatMessage, Int>?) {
      val p = pair!!
      textPair = p
      bindMessage(
        p.first
      )
      bindState(
        p.first, false
      )
    }

    override fun currentPair() = textPair

    init {
      // long press copies the message text
      contentLayout?.setOnLongClickListener {
        // The clip label joins the app name and the chat tab name with a dot; the clip text is
        // whatever the body view currently shows.
        val title =
          this.activity.getString(R.string.app_name) + "." + this.activity.getString(R.string.mah_tab_d_chat)
        val clipData = ClipData.newPlainText(
          title,
          bodyText.text
        )
        val clipboard = this.activity.getSystemService(
          ClipboardManager::class.java
        )
        // getSystemService can return null, so the copy is skipped in that case, but the toast is
        // still shown.
        clipboard?.setPrimaryClip(clipData)
        ToastHelper.show(this.activity, this.activity.getString(R.string.copied_to_clipboard))
        true
      }
    }
  }

  /**
   * Images from the other side are never dimmed or disabled by status.
   */
  class OtherImageMessageHolder(
    activity: Activity, itemView: View, adapter: ChatAdapter,
    onTouch: (MotionEvent, Pair<ChatMessage, Int>) -> Unit, onBurnState: (String, Boolean) -> Unit
  ) : ImageMessageHolder(activity, itemView, adapter, onTouch, onBurnState) {
    override fun isBurnable() = false
  }

  /**
   * Text from the other side is always enabled, whatever its status.
   */
  class OtherTextMessageHolder(
    activity: Activity, itemView: View, adapter: ChatAdapter,
    onTouch: (MotionEvent, Pair<ChatMessage, Int>) -> Unit, onBurnState: (String, Boolean) -> Unit
  ) :
    TextMessageHolder(activity, itemView, adapter, onTouch, onBurnState) {
    override fun isBurnable() = false
  }

  /**
   * Builds ChatAdapter with the activity's callbacks and sets up the list's layout manager.
   */
  class ChatAdapterFactory(
    private val host: Activity, private val recyclerView: RecyclerView,
    private val onMessageTouch: (MotionEvent, Pair<ChatMessage, Int>) -> Unit,
    private val onBurnSetting: () -> Unit,
    private val onReadState: (String, Boolean) -> Unit,
    private val onChannelAccept: (String, String) -> Unit
  ) :
    AdapterFactoryBase<ChatMessage>() {
    override fun createAdapter(): BaseAdapter<ChatMessage> = ChatAdapter(
      host,
      recyclerView,
      onMessageTouch,
      onBurnSetting,
      onReadState,
      onChannelAccept
    )

    override fun setupRecyclerView(): RecyclerView {
      val layoutManager = LinearLayoutManager(host)
      // stackFromEnd anchors the content to the bottom, so a short chat sits just above the input
      // field.
      layoutManager.stackFromEnd = true
      recyclerView.layoutManager = layoutManager
      return recyclerView
    }
  }

  /**
   * onReadState is handed to every holder as its onBurnState. onBurnSetting becomes the set action of
   * burn-setting notices.
   */
  class ChatAdapter(
    private val activity: Activity,
    val recyclerView: RecyclerView,

    private val onMessageTouch: (MotionEvent, Pair<ChatMessage, Int>) -> Unit,

    private val onBurnSetting: () -> Unit,

    private val onReadState: (String, Boolean) -> Unit,

    private val onChannelAccept: (String, String) -> Unit
  ) :
    BaseAdapter<ChatMessage>(activity) {
    /**
     * The cast holds because every branch of onCreateViewHolder returns a BaseMessageHolder
     * subclass.
     */
    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
      val holder = viewHolder as BaseMessageHolder
      val message = mData[position]
      holder.bind(
        Pair(
          message, position
        )
      )
    }

    /**
     * View type table: 0 time; 1 to 4 own text head, middle, tail, single; 5 to 8 other text in
     * the same order; 9 to 12 own image; 13 to 16 other image; 17 and 18 burn notice by me and by
     * other; 19 and 20 invite by me and by other.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
      return when (viewType) {
        0 -> {
          val view = inflater.inflate(
            R.layout.i_m_a_d_chat_private_messaging_time,
            parent, false
          )
          TimeMessageHolder(
            activity, view, this,
            onMessageTouch, onReadState
          )
        }
        1 -> {
          val view = inflater.inflate(
            R.layout.i_m_a_d_chat_private_messaging_mine,
            parent, false
          )
          MineTextMessageHolder(
            activity, view, this,
            onMessageTouch, onReadState
          )
        }
        2 -> {
          val view = inflater.inflate(
            R.layout.i_m_a_d_chat_private_messaging_mine_middle,
            parent, false
          )
          MineTextMessageHolder(
            activity, view, this,
            onMessageTouch, onReadState
          )
        }
        3 -> {
          val view = inflater.inflate(
            R.layout.i_m_a_d_chat_private_messaging_mine_tail,
            parent, false
          )
          MineTextMessageHolder(
            activity, view, this,
            onMessageTouch, onReadState
          )
        }
        4 -> {
          val view = inflater.inflate(
            R.layout.i_m_a_d_chat_private_messaging_mine_single,
            parent, false
          )
          MineTextMessageHolder(
            activity, view, this,
            onMessageTouch, onReadState
          )
        }
        5 -> {
          val view = inflater.inflate(
            R.layout.i_m_a_d_chat_private_messaging_other,
            parent, false
          )
          OtherTextMessageHolder(
            activity, view, this,
            onMessageTouch, onReadState
          )
        }
        6 -> {
          val view = inflater.inflate(
            R.layout.i_m_a_d_chat_private_messaging_other_middle,
            parent, false
          )
          OtherTextMessageHolder(
            activity, view, this,
            onMessageTouch, onReadState
          )
        }
        7 -> {
          val view = inflater.inflate(
            R.layout.i_m_a_d_chat_private_messaging_other_tail,
            parent, false
          )
          OtherTextMessageHolder(
            activity, view, this,
            onMessageTouch, onReadState
          )
        }
        8 -> {
          val view = inflater.inflate(
            R.layout.i_m_a_d_chat_private_messaging_other_single,
            parent, false
          )
          OtherTextMessageHolder(
            activity, view, this,
            onMessageTouch, onReadState
          )
        }
        9 -> {
          val view = inflater.inflate(
            R.layout.i_m_a_d_chat_private_messaging_mine_img,
            parent, false
          )
          MineImageMessageHolder(
            activity, view, this,
            onMessageTouch, onReadState
          )
        }
        10 -> {
          val view = inflater.inflate(
            R.layout.i_m_a_d_chat_private_messaging_mine_middle_img,
            parent, false
          )
          MineImageMessageHolder(
            activity, view, this,
            onMessageTouch, onReadState
          )
        }
        11 -> {
          val view = inflater.inflate(
            R.layout.i_m_a_d_chat_private_messaging_mine_tail_img,
            parent, false
          )
          MineImageMessageHolder(
            activity, view, this,
            onMessageTouch, onReadState
          )
        }
        12 -> {
          val view = inflater.inflate(
            R.layout.i_m_a_d_chat_private_messaging_mine_single_img,
            parent, false
          )
          MineImageMessageHolder(
            activity, view, this,
            onMessageTouch, onReadState
          )
        }
        13 -> {
          val view = inflater.inflate(
            R.layout.i_m_a_d_chat_private_messaging_other_img,
            parent, false
          )
          OtherImageMessageHolder(
            activity, view, this,
            onMessageTouch, onReadState
          )
        }
        14 -> {
          val view = inflater.inflate(
            R.layout.i_m_a_d_chat_private_messaging_other_middle_img,
            parent, false
          )
          OtherImageMessageHolder(
            activity, view, this,
            onMessageTouch, onReadState
          )
        }
        15 -> {
          val view = inflater.inflate(
            R.layout.i_m_a_d_chat_private_messaging_other_tail_img,
            parent, false
          )
          OtherImageMessageHolder(
            activity, view, this,
            onMessageTouch, onReadState
          )
        }
        16 -> {
          val view = inflater.inflate(
            R.layout.i_m_a_d_chat_private_messaging_other_single_img,
            parent, false
          )
          OtherImageMessageHolder(
            activity, view, this,
            onMessageTouch, onReadState
          )
        }
        17 -> {
          val view = inflater.inflate(
            R.layout.i_m_a_d_chat_private_messaging_burn_set,
            parent, false
          )
          BurnSetMessageHolder(
            false, activity, view, this,
            onMessageTouch, onBurnSetting, onReadState
          )
        }
        18 -> {
          val view = inflater.inflate(
            R.layout.i_m_a_d_chat_private_messaging_burn_set,
            parent, false
          )
          BurnSetMessageHolder(
            true, activity, view, this,
            onMessageTouch, onBurnSetting, onReadState
          )
        }
        19 -> {
          val view = inflater.inflate(
            R.layout.i_m_a_d_chat_private_messaging_channel_invite,
            parent, false
          )
          ChannelInviteMessageHolder(
            false, activity, view, this,
            onMessageTouch, onReadState, onChannelAccept
          )
        }
        20 -> {
          val view = inflater.inflate(
            R.layout.i_m_a_d_chat_private_messaging_channel_invite,
            parent, false
          )
          ChannelInviteMessageHolder(
            true, activity, view, this,
            onMessageTouch, onReadState, onChannelAccept
          )
        }
        else -> {
          // An unlisted view type throws NotImplementedError; getItemViewType only returns 0 to
          // 20.
          TODO("Won't come to this case.")
        }
      }
    }

    /*
      consecutive messages of the same group are drawn as one bubble chain:
      middle (both neighbours match), tail (only the previous one matches),
      head (only the next one matches) or single
     */
    override fun getItemViewType(position: Int): Int {
      // Example with three own text messages in a row: position 0 has only a matching next item
      // and gets 1 (head), position 1 gets 2 (middle) and position 2 gets 3 (tail). A lone message
      // gets 4.
      val chatItem = mData[position]
      if (chatItem.type == ChatMessageType.Time) {
        return 0
      } else if (chatItem.type == ChatMessageType.BurnSetByMe) {
        return 17
      } else if (chatItem.type == ChatMessageType.BurnSetByOther) {
        return 18
      } else if (chatItem.type == ChatMessageType.InviteByMe) {
        return 19
      } else if (chatItem.type == ChatMessageType.InviteByOther) {
        return 20
      } else if (chatItem.type.group == ChatMessageType.MineText.group) {
        if (position > 0) {
          val prev = getItem(position - 1)
          if (position < itemCount
              - 1
          ) {
            val next = getItem(position + 1)
            if (prev.type.group == chatItem.type.group
              && next.type.group == chatItem.type.group
            ) {
              return when (chatItem.type) { ChatMessageType.MineText -> 2
                ChatMessageType.MineImage -> 10
                else -> TODO("Won't come to this case.")
              }
            }
          }
          if (prev.type.group == chatItem.type.group) {
            return when (chatItem.type) { ChatMessageType.MineText -> 3
              ChatMessageType.MineImage -> 11
              else -> TODO("Won't come to this case.")
            }
          }
        }
        return if (position < itemCount
          - 1) {
          if (getItem(position + 1).type.group == chatItem.type.group) {
            when (chatItem.type) { ChatMessageType.MineText -> 1
              ChatMessageType.MineImage -> 9
              else -> TODO("Won't come to this case.")
            }
          } else when (chatItem.type) { ChatMessageType.MineText -> 4
            ChatMessageType.MineImage -> 12
            else -> TODO("Won't come to this case.")
          }
        } else when (chatItem.type) { ChatMessageType.MineText -> 4
          ChatMessageType.MineImage -> 12
          else -> TODO("Won't come to this case.")
        }
      } else {
        // Every type not matched above is treated as the other side's message. Only OtherText and
        // OtherImage are mapped; any other type reaching here throws.
        if (position > 0) {
          val prev = getItem(position - 1)
          if (position < itemCount
              - 1
          ) {
            val next = getItem(position + 1)
            if (prev.type.group == chatItem.type.group
              && next.type.group == chatItem.type.group
            ) {
              return when (chatItem.type) { ChatMessageType.OtherText -> 6
                ChatMessageType.OtherImage -> 14
                else -> TODO("Won't come to this case.")
              }
            }
          }
          if (prev.type.group == chatItem.type.group) {
            return when (chatItem.type) { ChatMessageType.OtherText -> 7
              ChatMessageType.OtherImage -> 15
              else -> TODO("Won't come to this case.")
            }
          }
        }
        // At the last position there is no next item, so the row can only be single (8 or 16)
        // unless the previous row matched above.
        return if (position < itemCount
          - 1) {
          if (getItem(position + 1).type.group == chatItem.type.group) when (chatItem.type) { ChatMessageType.OtherText -> 5
            ChatMessageType.OtherImage -> 13
            else -> TODO("Won't come to this case.")
          } else when (chatItem.type) { ChatMessageType.OtherText -> 8
            ChatMessageType.OtherImage -> 16
            else -> TODO("Won't come to this case.")
          }
        } else when (chatItem.type) { ChatMessageType.OtherText -> 8
          ChatMessageType.OtherImage -> 16
          else -> TODO("Won't come to this case.")
        }
      }
    }
  }

  /**
   * The launchers give the companion the launch helper that startChat calls.
   */
  companion object : ActivityLauncher, ActivityLauncher2 {
    // opens the chat with the given contact once the wallet is unlocked
    fun startChat(
      context: Context, walletGate: WalletGate, request: WalletGate.Request,
      contact: ContactInfo, onStarted: () -> Unit
    ) {
      // The activity is started, and onStarted called, only from the unlock callback, so nothing
      // opens until walletGate invokes it.
      walletGate.unlock(request) { _ ->
        val intent = Intent(context, DChatPrivateMessagingActy::class.java)
        // This is the contact onCreate reads back with ContactDataHelper.fromIntent.
        ContactViewModel.ContactDataHelper.setData(intent, contact)
        launch(context, intent)
        onStarted()
      }
    }
  }
}
