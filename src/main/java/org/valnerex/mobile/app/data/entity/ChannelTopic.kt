package org.valnerex.mobile.app.data.entity

import java.io.Serializable

/**
 * A channel as the channel screens show it: its topic [name], the member count [memberCount] known for it, its
 * avatar and theme, and a description. It travels in the screens' intents (TopicIntents).
 */
data class ChannelTopic(
    val name: String,
    val memberCount: Int = 0,
    val avatarUri: String? = null,
    val themeId: Int = name.hashCode(),
    val description: String? = null
) : Serializable
