/*
 * A Runnable that reads a channel through ChatChannelController on the thread that runs it, then
 * posts the result to the main thread.
 */
package org.valnerex.mobile.app.model

import org.valnerex.mobile.app.App
import org.valnerex.mobile.app.data.entity.ChannelTopic

/** Reads the channel [topicName] as stored; [onDone] gets it and its member count on the main thread. */
class TopicRefreshTask(
    private val presenter: ChatChannelController,
    private val topicName: String,
    private val onDone: (ChannelTopic?, Int) -> Unit
) : Runnable {
    override fun run() {
        val topic = presenter.readTopic(topicName)
        // A topic that was not found reports a member count of 0.
        App.mainHandler().post { onDone(topic, topic?.memberCount ?: 0) }
    }
}
