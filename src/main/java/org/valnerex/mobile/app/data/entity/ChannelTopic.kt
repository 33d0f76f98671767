package org.valnerex.mobile.app.data.entity

import java.io.Serializable

/**
 * A channel as the channel screens show it: its topic [id], the member count known for it, its
 * avatar and theme, and a description. It travels in the screens' intents (TopicIntents).
 */
data class ChannelTopic(
    val id: String,
    val memberCount: Int = 0,
    val avatarUri: String? = null,
    val themeId: Int = id.hashCode(),
    val description: String? = null
) : Serializable
