/*
 * Callbacks for the channel and member screens, each holding its screen and acting on that
 * screen's views and fields. The status observer puts the newest messages on the screen and
 * refreshes the title only when the member count grows. The click handlers open details, mention
 * senders, copy the channel name, or send the owner's permissions message to the service. The
 * members observer fills the list and its count.
 */
package org.valnerex.mobile.app.chat

import android.content.ClipData
import android.content.ClipboardManager
import android.os.Bundle
import android.os.Message
import android.view.View
import android.widget.EditText
import androidx.lifecycle.Observer
import kotlinx.android.synthetic.main.m_a_d_chat_channel_members.text_num
import org.valnerex.mobile.app.R
import org.valnerex.mobile.app.acty.ContactDetailActy
import org.valnerex.mobile.app.dchat.DChatChannelMembersActy
import org.valnerex.mobile.app.dchat.DChatChannelMessagingActy
import org.valnerex.mobile.app.dchat.DChatPrivateMessagingActy
import org.valnerex.mobile.app.model.BaseChatModel.ChatMessage
import org.valnerex.mobile.app.model.ChatChannelController.ChannelStatus
import org.valnerex.mobile.app.model.ContactViewModel.ContactInfo
import org.valnerex.mobile.app.util.ToastHelper

/** The channel's messages go into its list; a larger member count goes into its title. */
class ChannelStatusObserver(private val acty: DChatChannelMessagingActy) : Observer<ChannelStatus> {
    override fun onChanged(value: ChannelStatus) {
        // The screen keeps the latest messages in messagesSnapshot as well as showing them.
        acty.messagesSnapshot = value.messages
        acty.onMessageReceivedRefresh(value.messages)
        // Example: with 5 members seen, counts of 7 and then 6 arrive; the title refreshes for 7
        // only.
        if (value.memberCount > acty.seenMemberCount) {
            acty.seenMemberCount = value.memberCount
            acty.refreshTitle()
        }
    }
}

/** A tap on a sender's avatar or name opens the sender's detail; a long press mentions the sender. */
class AvatarClickCallback(private val acty: DChatChannelMessagingActy) : (ChatMessage, Boolean) -> Unit {
    override fun invoke(item: ChatMessage, isLongClick: Boolean) {
        if (isLongClick) {
            // Appends to what is already typed and ends with a space, so typing can go on.
            acty.findViewById<EditText>(R.id.edit).text.append("@${item.senderName} ")
        } else {
            // The sender's details come from the presenter, looked up by message id.
            ContactDetailActy.launch(acty, acty.presenter.senderInfo(item.msgId))
        }
    }
}

/** The channel menu: its members, or its name copied. */
class ChannelMenuClickHandler(private val acty: DChatChannelMessagingActy) : (View) -> Unit {
    override fun invoke(item: View) {
        when (item.id) {
            R.id.text_members -> DChatChannelMembersActy.launchMembers(acty, acty.topicSendTo)
            R.id.text_copy -> {
                // The clip's label joins the app name and the tab name with a dot; the clip's text
                // is the topic's name.
                val label = acty.getString(R.string.app_name) + "." + acty.getString(R.string.mah_tab_d_chat)
                acty.getSystemService(ClipboardManager::class.java)
                    ?.setPrimaryClip(ClipData.newPlainText(label, acty.topicSendTo.name))
                ToastHelper.show(acty, acty.getString(R.string.copied_to_clipboard))
            }
        }
    }
}

/** The menu of a private channel's owner: the channel menu, and the members' permissions uploaded. */
class PrivateMenuClickHandler(private val acty: DChatChannelMessagingActy) : (View) -> Unit {
    override fun invoke(item: View) {
        // Every other item goes to a fresh ChannelMenuClickHandler, so members and copy work as
        // they do in the plain channel menu.
        if (item.id != R.id.text_permissions) {
            ChannelMenuClickHandler(acty)(item)
            return
        }
        acty.sendToService(Message.obtain().apply {
            // The message carries the topic's name and a zero miner fee.
            what = 13
            data = Bundle().apply {
                putString("key.topic_name", acty.topicSendTo.name)
                putFloat("key.miner_fee", 0F)
            }
        })
    }
}

/** The channel's members go into the list, their number into the header. */
class ChannelMembersObserver(private val acty: DChatChannelMembersActy) : Observer<List<ContactInfo>> {
    override fun onChanged(value: List<ContactInfo>) {
        acty.adapterLazy.value.setItems(value)
        // The header is filled from members_format with the list's size.
        acty.text_num.text = acty.getString(R.string.members_format, value.size)
    }
}

/** A member's row opens the member's detail, its chat button the private chat with the member. */
class MemberSelectionHandler(private val acty: DChatChannelMembersActy) : (ContactInfo, Boolean) -> Unit {
    override fun invoke(item: ContactInfo, isChat: Boolean) {
        if (isChat) {
            val route = ChatRoute(acty)
            // The same route is passed twice, and the trailing callback does nothing.
            DChatPrivateMessagingActy.startChat(acty, route, route, item) {}
        } else {
            ContactDetailActy.launch(acty, item)
        }
    }
}
