/*
 * Small function objects that chat screens hand to their lists, observers and menus. Each keeps
 * the screen it was made for and forwards to it. Touches close the keyboard, and read marks go to
 * the chat model. Observed messages and contact changes update the list and the title bar, and
 * menu and invitation actions start other screens.
 */
package org.valnerex.mobile.app.chat

import android.app.Activity
import android.content.Intent
import android.view.MotionEvent
import android.view.View
import androidx.lifecycle.Observer
import org.valnerex.mobile.app.R
import org.valnerex.mobile.app.acty.ContactDetailActy
import org.valnerex.mobile.app.data.entity.ChannelTopic
import org.valnerex.mobile.app.dchat.DChatChannelMessagingActy
import org.valnerex.mobile.app.dchat.DChatPrivateMessagingActy
import org.valnerex.mobile.app.model.BaseChatModel.ChatMessage
import org.valnerex.mobile.app.model.ChatModel
import org.valnerex.mobile.app.model.ContactViewModel.ContactDataHelper
import org.valnerex.mobile.app.model.ContactViewModel.ContactInfo
import org.valnerex.mobile.app.model.ServiceLocator
import org.valnerex.mobile.app.model.TopicIntents

/** A touch on a message closes the keyboard. */
class MessageTouchCallback(private val acty: ChatBaseActivity) : (MotionEvent, Pair<ChatMessage, Int>) -> Unit {
    override fun invoke(event: MotionEvent, item: Pair<ChatMessage, Int>) {
        // Only the finger going down reacts.
        if (event.action == MotionEvent.ACTION_DOWN) acty.collapsePanels()
    }
}

/** "Set" on a burn-after-reading notice opens the contact's detail, where the time is set. */
class BurnSettingCallback(private val acty: Activity) : () -> Unit {
    override fun invoke() {
        // The contact is rebuilt from the extras of the intent that opened this screen.
        ContactDetailActy.launch(acty, ContactDataHelper.fromIntent(acty.intent))
    }
}

/** A message was shown (false) or burned (true): the chat keeps it. */
class MessageReadCallback(private val acty: ChatBaseActivity) : (String, Boolean) -> Unit {
    override fun invoke(msgId: String, burned: Boolean) {
        // A channel screen marks through its own presenter; any other screen gets a ChatModel from
        // ServiceLocator. The burned flag is passed on as is.
        val model = if (acty is DChatChannelMessagingActy) acty.presenter else ServiceLocator.obtain(acty, ChatModel::class.java, acty, null)
        model.markRead(msgId, burned)
    }
}

/** The chat's messages go into its list, which scrolls to the newest. */
class ChatModelObserver(private val acty: DChatPrivateMessagingActy) : Observer<List<ChatMessage>> {
    override fun onChanged(value: List<ChatMessage>) {
        // Uses adapterFactory directly, not messageListController, so the private screen needs no
        // override of that property.
        acty.showMessages(acty.adapterFactory, value)
    }
}

/** The contact of the chat changed (its profile arrived): the header shows it. */
class AccountObserver(private val acty: DChatPrivateMessagingActy) : Observer<ContactInfo> {
    override fun onChanged(value: ContactInfo) {
        // The avatar is set only when a URI exists, so a contact without one leaves the previous
        // image. The title and theme are always set.
        ChatUtils.avatarUri(value)?.let { acty.titleBar.setAvatar(it) }
        acty.titleBar.setTitle(value.displayName())
        acty.titleBar.setTheme(value.themeId)
    }
}

/** The private chat's menu. */
object MenuActionHandler : (View) -> Unit {
    override fun invoke(item: View) {
        // The view's context must be an Activity, or this cast throws.
        val acty = item.context as Activity
        // Every other menu view is ignored.
        if (item.id == R.id.text_contact) {
            ContactDetailActy.launch(acty, ContactDataHelper.fromIntent(acty.intent))
        }
    }
}

/** An invitation is accepted: the channel's chat opens (it joins the channel). */
class ChannelInviteHandler(private val acty: Activity) : (String, String) -> Unit {
    override fun invoke(sender: String, topic: String) {
        val intent = Intent(acty, DChatChannelMessagingActy::class.java)
        // The topic travels as a ChannelTopic extra.
        TopicIntents.Extras.putTopic(intent, ChannelTopic(topic))
        acty.startActivity(intent)
    }
}
