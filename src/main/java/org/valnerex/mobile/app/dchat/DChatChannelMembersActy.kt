/*
 * Shows the members of one chat channel topic: a header with the topic name, a private or public
 * icon, the member count and an avatar, above a list of member rows. The topic arrives in the
 * launch intent built by launchMembers, and onCreate reads it back before anything else uses
 * targetTopic. Member updates arrive through onMembersUpdated, which updates the count and the
 * loading state and posts a contact refresh on a background executor, while the presenter's
 * members data is observed with ChannelMembersObserver. RefreshTracker.lastUpdate holds the time
 * of the last member update, and a reopen within a minute of it skips the member request.
 */
package org.valnerex.mobile.app.dchat

import android.app.Activity
import android.content.Intent
import android.graphics.Outline
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import org.valnerex.mobile.app.chat.ChatBaseActivity
import org.valnerex.mobile.app.chat.ChatUtils
import org.valnerex.mobile.app.chat.ChannelMembersObserver
import org.valnerex.mobile.app.chat.MemberSelectionHandler
import org.valnerex.mobile.app.chat.MessageStatus
import org.valnerex.mobile.app.chat.RefreshTracker
import org.valnerex.mobile.app.model.ContactViewModel
import org.valnerex.mobile.app.model.ContactViewModel.ContactInfo
import org.valnerex.mobile.app.model.ContactRefreshTask
import org.valnerex.mobile.app.model.ServiceLocator
import org.valnerex.mobile.app.model.TopicIntents
import org.valnerex.mobile.app.ui.TitleBar
import org.valnerex.mobile.app.util.DimensionUtils
import org.valnerex.mobile.app.base.ActivityLauncher
import org.valnerex.mobile.app.base.TabNamed
import org.valnerex.mobile.app.base.applyInsets
import org.valnerex.mobile.app.base.list.adapter.AdapterFactoryBase
import org.valnerex.mobile.app.base.list.adapter.BaseAdapter
import org.valnerex.mobile.app.data.entity.ChannelTopic

import com.facebook.drawee.view.SimpleDraweeView

import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.m_a_d_chat_channel_members.*

import nkn.Account

import org.valnerex.mobile.app.util.ExecutorHolder

import org.valnerex.mobile.app.R

class DChatChannelMembersActy : ChatBaseActivity() {

    companion object : ActivityLauncher {

        /**
         * Puts the topic into the intent extras so that onCreate can read it back with topicFrom.
         */
        fun launchMembers(activity: Activity, topic: ChannelTopic) {
            val intent = Intent(activity, DChatChannelMembersActy::class.java)
            TopicIntents.Extras.putTopic(intent, topic)
            launch(activity, intent)
        }

        /**
         * Binds member rows; the backing list is typed Any, so each item is cast to ContactInfo
         * when it is bound.
         */
        class MemberAdapter(
            activity: Activity,
            private val onItemClick: (item: ContactInfo, isChat: Boolean) -> Unit
        ) : BaseAdapter<Any>(activity) {

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
                val view = inflater.inflate(R.layout.i_l_fa_contact_book_list, parent, false)
                return MemberViewHolder(view, onItemClick)
            }

            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                holder as MemberViewHolder
                val item = mData[position] as ContactInfo
                holder.item = item
                holder.avatarImage.setImageURI(ChatUtils.avatarUri(item), null)
                holder.titleText.text = item.title
                holder.addressText.text = item.chatId
                // Each branch sets the visibility of both the image and the letter avatar, because
                // a recycled holder still carries the previous row's state.
                if (item.avatarUri != null) {
                    holder.avatarImage.visibility = View.VISIBLE
                    holder.avatarText.visibility = View.GONE
                } else {
                    holder.avatarImage.visibility = View.INVISIBLE
                    holder.avatarText.visibility = View.VISIBLE
                    holder.avatarText.text = item.avatarText
                    MessageStatus.ContactTheme.applyTheme(holder.avatarText.context, item.themeId, holder.avatarText)
                }
                // Members still being invited to a private channel are dimmed and labelled. The
                // else branch restores full opacity, so a recycled row that last showed an invitee
                // does not stay faded.
                if (item.privateChannelIsInviting) {
                    holder.invitingText.visibility = View.VISIBLE
                    holder.avatarImage.alpha = 0.3f
                    holder.avatarText.alpha = 0.3f
                    holder.titleText.alpha = 0.2f
                    holder.addressText.alpha = 0.3f
                    holder.chatButton.alpha = 0.3f
                } else {
                    holder.invitingText.visibility = View.GONE
                    holder.avatarImage.alpha = 1.0f
                    holder.avatarText.alpha = 1.0f
                    holder.titleText.alpha = 1.0f
                    holder.addressText.alpha = 1.0f
                    holder.chatButton.alpha = 1.0f
                }

            }
        }

        /**
         * Holds the row views and reports clicks with the bound item: a tap on the row passes
         * isChat as false, and a tap on the chat button passes true.
         */
        class MemberViewHolder(
            view: View,
            onItemClick: (item: ContactInfo, isChat: Boolean) -> Unit
        ) : RecyclerView.ViewHolder(view), TabNamed {
            val avatarImage: SimpleDraweeView = view.findViewById(R.id.img_avatar)
            val avatarText: TextView = view.findViewById(R.id.text_avatar)
            val titleText: TextView = view.findViewById(R.id.text_title)
            val addressText: TextView = view.findViewById(R.id.text_addr)
            val chatButton: ImageView = view.findViewById(R.id.btn_chat)
            val invitingText: TextView = view.findViewById(R.id.text_private_channel_inviting)

            /**
             * Set on each bind by onBindViewHolder; the click listeners read it when the click
             * happens, so they report the row currently shown.
             */
            var item: ContactInfo? = null

            init {
                // Clip the avatar to its outline
                avatarImage.setClipToOutline(true)
                view.setOnClickListener { onItemClick(item!!, false) }
                chatButton.setOnClickListener { onItemClick(item!!, true) }
                chatButton.visibility = View.VISIBLE
            }
        }

        /**
         * Supplies the member adapter and a vertical linear layout for the given RecyclerView, and
         * passes the same click callback to every row.
         */
        class MembersListConfig(
            private val activity: Activity,
            private val recyclerView: RecyclerView,
            private val onItemClick: (item: ContactInfo, isChat: Boolean) -> Unit
        ) : AdapterFactoryBase<Any>() {

            override fun createAdapter() = MemberAdapter(activity, onItemClick)

            override fun setupRecyclerView() = recyclerView.apply {
                layoutManager = LinearLayoutManager(activity)
            }
        }
    }

    /**
     * Filled from the launch intent at the start of onCreate; because it is lateinit, reading it
     * before then throws.
     */
    private lateinit var targetTopic: ChannelTopic

    /**
     * The presenter is created on the first access to presenter, which happens in onCreate or in
     * onAccount.
     */
    private val presenterLazy = lazy {
        ServiceLocator.obtain(this, ContactViewModel::class.java, this, null, true)
    }
    val presenter by presenterLazy

    /**
     * Uses the synthetic recycler_view, so it should only be resolved after setContentView has
     * inflated the layout.
     */
    val adapterLazy = lazy { MembersListConfig(this, recycler_view, MemberSelectionHandler(this)) }

    /**
     * Passes the account on to the presenter, together with this activity.
     */
    override fun onAccount(account: Account) {
        presenter.loadAccount(this, account)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        targetTopic = TopicIntents.Extras.topicFrom(intent)

        setContentView(R.layout.m_a_d_chat_channel_members)
        applyInsets(layout)
        val titleBar = TitleBar(l_title_bar, this)
        titleBar.setupBack()
        titleBar.setup()
        titleBar.setTitle(R.string.channel_members)
        setupActions()

        val context = this

        // Clip the avatar to its outline
        img_avatar.setClipToOutline(true)

        // Update the header info
        text_topic.text = "#" + ChatUtils.topicName(targetTopic.name)
        // Private topics get the private channel icon at the start edge; the zeros leave the other
        // three compound drawables empty.
        text_topic.setCompoundDrawablesRelativeWithIntrinsicBounds(
            if (ChatUtils.isPrivateTopic(targetTopic.name)) R.drawable.icon_channel_private
            else R.drawable.icon_channel_public
         ,0 ,0 ,0)
        // Cached member count; replaced when the member list is updated
        text_num.text = getString(R.string.members_format, targetTopic.memberCount)

        // Without a topic avatar, letters taken from the topic name are shown, themed by the
        // topic's themeId. The image becomes INVISIBLE rather than GONE, so it keeps its space in
        // the header.
        if (targetTopic.avatarUri != null) {
            img_avatar.visibility = View.VISIBLE
            text_avatar.visibility = View.GONE
            img_avatar.setImageURI(ChatUtils.toUri(targetTopic.avatarUri), null)
        } else {
            img_avatar.visibility = View.INVISIBLE
            text_avatar.visibility = View.VISIBLE
            text_avatar.text = ChatUtils.avatarLetters(targetTopic.name, ChatUtils.isPrivateTopic(targetTopic.name))
            MessageStatus.TopicTheme.applyTheme(this, targetTopic.themeId, text_avatar)
        }

        // The outline reaches past the bottom edge, so only the top corners of the list are rounded
        recycler_view.outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) {
                val left = 0
                val top = 0
                val right = view.width
                // The bottom edge moves down by the same 32 dp that is used as the corner radius,
                // so the bottom arcs start at or below the view's real bottom edge.
                val bottom = view.height + DimensionUtils.dp2px(context, 32f)
                outline.setRoundRect(left, top, right, bottom, TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 32f, context.resources.displayMetrics))
            }
        }

        // Without clipping, the outline would only shape the view's shadow; clipping is what cuts
        // the list's children to the rounded top.
        recycler_view.setClipToOutline(true)

        presenter.topic = targetTopic.name

        // Observe the member list
        presenter.members.observe(this, ChannelMembersObserver(context))

        // Skip the refresh if the members were updated within the last minute and a count is known
        if (System.currentTimeMillis() <= RefreshTracker.lastUpdate + TimeUnit.MINUTES.toMillis(1) &&
            targetTopic.memberCount > 0) {
            // For example, if the last update was 40 seconds ago and the cached count is 25, the
            // request is skipped and the spinner hidden. With a cached count of 0, a request is
            // made even right after an update.
            loading.hide()
            return
        }
        // The spinner stays on until onMembersUpdated receives a complete update for this topic.
        loading.show()
        addRequest(requestMembers(targetTopic.name))
    }

    /**
     * Called for member updates of any topic. clearPending runs on every call, but only updates
     * for targetTopic change this screen.
     */
    override fun onMembersUpdated(topic: String, total: Int, complete: Boolean) {
        clearPending()
        if (topic == targetTopic.name) {
            // Remember when the members were last updated
            RefreshTracker.lastUpdate = System.currentTimeMillis()
            // Show the member count of a partial update
            if (!complete && (total != targetTopic.memberCount || targetTopic.memberCount <= 0)) {
                // For example, with a cached count of 30, a partial total of 18 shows 18 members
                // and keeps the spinner on. A partial total equal to a positive cached count
                // leaves the header text as it is.
                text_num.text = getString(R.string.members_format, total)
                loading.show()
            }
            if (complete) {
                loading.hide()
            }
            // Reload the contacts once the list is complete or at least 12 more members have joined
            if (complete || total >= lastMemberCount + 12) {
                // For example, after a reload at lastMemberCount 20, a partial total of 31 does
                // nothing, while 32 posts a refresh and raises the next threshold to 44. A
                // complete update always refreshes.
                lastMemberCount = total
                clearPending()
                // The contact refresh runs on the background executor, not on the main thread.
                ExecutorHolder.background.post(ContactRefreshTask(presenter))
            }
        }
    }

    /**
     * Cancels pending requests before the activity is destroyed.
     */
    override fun onDestroy() {
        cancelRequests()
        super.onDestroy()
    }

}
