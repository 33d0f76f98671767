/*
 * Turns a topic string-array resource into channel rows with member counts. items() reads the
 * array on the calling thread, counts subscribers on the background worker and posts the finished
 * list.
 */
package org.valnerex.mobile.app.model

import androidx.annotation.ArrayRes
import androidx.annotation.DrawableRes
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import org.valnerex.mobile.app.App
import org.valnerex.mobile.app.R
import org.valnerex.mobile.app.chat.ChatUtils
import org.valnerex.mobile.app.chat.WalletGate
import org.valnerex.mobile.app.data.SubscriptionStore
import org.valnerex.mobile.app.util.ExecutorHolder

/**
 * The popular channels of a [group] (a string array of topics), each with the member count the
 * chat account knows for it (0 when it knows none).
 */
class ChannelViewModel : ViewModel() {

    class ChannelItem(val title: String, val count: Int) {
        val logo: String = ChatUtils.avatarLetters(title, false)

        @DrawableRes
        val iconRes: Int = if (ChatUtils.isPrivateTopic(title)) R.drawable.icon_channel_private else R.drawable.icon_channel_public
    }

    /**
     * Must name a real array resource before items() is called, because getStringArray throws for
     * an id it cannot find, such as the default 0.
     */
    @ArrayRes
    var group: Int = 0

    private val items = MutableLiveData<List<ChannelItem>>()

    /** Loads the group's channels off the main thread. */
    fun items(): LiveData<List<ChannelItem>> {
        val topics = App.instance.resources.getStringArray(group)
        // Each call posts a fresh load, so calling items() again refreshes the counts.
        ExecutorHolder.background.post {
            // With no unlocked chat account, every count is 0.
            val subscriptions = WalletGate.account?.let {
                SubscriptionStore(BaseChatModel.database(App.instance, it).subscriberDao())
            }
            items.postValue(topics.map { ChannelItem(it, subscriptions?.subscriberCount(it) ?: 0) })
        }
        return items
    }
}
