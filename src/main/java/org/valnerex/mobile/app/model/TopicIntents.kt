/*
 * Puts and reads a ChannelTopic as a Serializable intent extra under one private key.
 */
package org.valnerex.mobile.app.model

import android.content.Intent
import org.valnerex.mobile.app.App
import org.valnerex.mobile.app.data.entity.ChannelTopic

/** The one intent key under which the channel screens pass a channel. */
object TopicIntents {
    object Extras {
        private val TOPIC_KEY = App.scopedName("key.channel_topic")

        fun putTopic(intent: Intent, topic: ChannelTopic) {
            intent.putExtra(TOPIC_KEY, topic)
        }

        /**
         * The intent must carry a topic; a missing extra makes the cast throw.
         */
        fun topicFrom(intent: Intent): ChannelTopic {
            @Suppress("DEPRECATION")
            return intent.getSerializableExtra(TOPIC_KEY) as ChannelTopic
        }
    }
}
