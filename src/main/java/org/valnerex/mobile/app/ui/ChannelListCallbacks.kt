/*
 * Callbacks for the popular-channels screen. The observer pushes each new channel list into the
 * activity's grid section, and the select handler turns a tapped channel into a chat-screen
 * launch.
 */
package org.valnerex.mobile.app.ui

import android.content.Intent
import androidx.lifecycle.Observer
import org.valnerex.mobile.app.acty.PopularChannelsActy
import org.valnerex.mobile.app.data.entity.ChannelTopic
import org.valnerex.mobile.app.dchat.DChatChannelMessagingActy
import org.valnerex.mobile.app.model.ChannelViewModel.ChannelItem
import org.valnerex.mobile.app.model.TopicIntents

/** The popular channels go into the grid. */
class ChannelListObserver(private val acty: PopularChannelsActy) : Observer<List<ChannelItem>> {
    override fun onChanged(value: List<ChannelItem>) {
        acty.channelsSection.setItems(value)
    }
}

/** A chosen channel opens its chat. */
class ChannelSelectHandler(private val acty: PopularChannelsActy) : (ChannelItem) -> Unit {
    override fun invoke(item: ChannelItem) {
        val intent = Intent(acty, DChatChannelMessagingActy::class.java)
        // The topic is built from the item's title and count and stored in the intent's extras
        // before the launch.
        TopicIntents.Extras.putTopic(intent, ChannelTopic(item.title, item.count))
        DChatChannelMessagingActy.launch(acty, intent)
    }
}
