/*
 * Serializable summary of a matched user's profile, online state and conversation, where the last
 * message may be null.
 */
package com.example.oriondating.components.messaging.data

import kotlinx.serialization.Serializable

@Serializable
data class MatchedUser(
    val matchId: String,
    val username: String,
    val profilePicturePath: String,
    val isOnline: Boolean,
    val conversationId: String,
    val lastMessage: Message?
)
