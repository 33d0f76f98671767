/*
 * Shows popular channels in a three-column grid. onCreate sets the layout, insets and title bar,
 * then fetches ChannelViewModel, sets its group to App.group and subscribes ChannelListObserver to
 * its items. ListSection pairs a GridLayoutManager with a ChannelAdapter. Each row shows the
 * channel logo, the title prefixed with #, and a member count, and a click passes the bound
 * ChannelItem to ChannelSelectHandler.
 */
package org.valnerex.mobile.app.acty

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.valnerex.mobile.app.chat.MessageStatus
import org.valnerex.mobile.app.model.ChannelViewModel
import org.valnerex.mobile.app.model.ServiceLocator
import org.valnerex.mobile.app.ui.ChannelListObserver
import org.valnerex.mobile.app.ui.ChannelSelectHandler
import org.valnerex.mobile.app.ui.TitleBar
import org.valnerex.mobile.app.base.ActivityLauncher
import org.valnerex.mobile.app.base.ActivityLauncher2
import org.valnerex.mobile.app.base.BaseActy
import org.valnerex.mobile.app.base.list.adapter.AdapterFactoryBase
import org.valnerex.mobile.app.base.list.adapter.BaseAdapter
import org.valnerex.mobile.app.App
import org.valnerex.mobile.app.R

class PopularChannelsActy : BaseActy() {

    /**
     * Lazy so that findViewById runs only after setContentView in onCreate; built any earlier, it
     * would find no recycler view.
     */
    val channelsSection by lazy {
        ListSection(this, findViewById(R.id.recycler_view), ChannelSelectHandler(this))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.m_a_popular_channels)
        applyInsets(findViewById<ConstraintLayout>(R.id.layout))

        TitleBar(findViewById<ConstraintLayout>(R.id.l_title_bar), this).let {
            it.setup()
            it.setupBack()
            it.setTitle(R.string.popular_channels)
        }

        // group is assigned before items() is called, so the observed list is requested with
        // App.group already in place.
        val viewModel = ServiceLocator.provider(this).get(ChannelViewModel::class.java).also {
            it.group = App.group
        }
        // The activity is both the lifecycle owner and the argument to the observer, so list
        // updates reach this screen through ChannelListObserver.
        viewModel.items().observe(this, ChannelListObserver(this))
    }

    companion object : ActivityLauncher2 {
        override fun openScreen(
            fromFragment: Fragment?,
            intent: Intent?,
            forResult: Boolean,
            requestCode: Int,
            options: Bundle?
        ) {
            // Forwards every argument to ActivityLauncher.launch unchanged.
            ActivityLauncher.launch(
                fromFragment,
                intent,
                forResult,
                requestCode,
                options
            )
        }

        class ListSection(
            private val activity: Activity,
            private val recyclerView: RecyclerView,
            private val onSelect: (ChannelViewModel.ChannelItem) -> Unit
        ) : AdapterFactoryBase<Any>() {
            override fun createAdapter(): BaseAdapter<Any> {
                return ChannelAdapter(activity, onSelect)
            }

            override fun setupRecyclerView(): RecyclerView {
                // A span count of 3 puts three channels on each row; for example, seven channels
                // fill three rows, with one channel on the last.
                recyclerView.layoutManager = GridLayoutManager(activity, 3)
                return recyclerView
            }
        }

        class ChannelAdapter(
            activity: Activity,
            private val onSelect: (ChannelViewModel.ChannelItem) -> Unit
        ) : BaseAdapter<Any>(activity) {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
                // Every view type inflates the same item layout.
                val view = inflater.inflate(R.layout.i_m_a_popular_channels, parent, false)
                return ItemHolder(view, onSelect)
            }

            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                holder as ItemHolder
                // mData is typed Any, so any element that is not a ChannelItem fails this cast
                // with ClassCastException.
                val item: ChannelViewModel.ChannelItem = mData[position] as ChannelViewModel.ChannelItem
                // Stored on the holder so a click reports the item currently bound to this
                // recycled row.
                holder.selectedItem = item
                holder.textAvatar.text = item.logo
                holder.topicName.text = "#" + item.title
                // Zero or negative counts show "--"; for example, 0 shows "--" and 12 shows "12".
                holder.textNum.text =
                    if (item.count <= 0) "--" else item.count.toString()
                // Hands the channel's iconRes and the logo TextView to MessageStatus.helper.show,
                // after the logo text has been set.
                MessageStatus.helper.show(false, holder.textAvatar.context, item.iconRes, holder.textAvatar, true)
            }
        }

        class ItemHolder(
            itemView: View,
            onSelect: (ChannelViewModel.ChannelItem) -> Unit
        ) : RecyclerView.ViewHolder(itemView) {
            val textAvatar: TextView = itemView.findViewById(R.id.text_logo)
            val topicName: TextView = itemView.findViewById(R.id.text_title)
            val textNum: TextView = itemView.findViewById(R.id.text_num)
            var selectedItem: ChannelViewModel.ChannelItem? = null

            init {
                itemView.setOnClickListener {
                    // Assumes a bind has already set selectedItem; a click on a row that was never
                    // bound throws NullPointerException at the !!.
                    onSelect(selectedItem!!)
                }
            }
        }
    }
}
