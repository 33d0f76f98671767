package org.valnerex.mobile.app.data.entity

import java.io.Serializable

/** A channel as the chat screens show it. */
data class ChannelTopic(
    val id: String,
    val memberCount: Int = 0,
    val avatarUri: String? = null,
    val themeId: Int = 0,
    val description: String? = null
) : Serializable
