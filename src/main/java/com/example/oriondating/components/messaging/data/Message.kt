/*
 * Holds one serializable chat message that links a conversation, sender and recipient, and carries
 * text, media, a timestamp, a status, and an optional call mode and call status.
 */
package com.example.oriondating.components.messaging.data

import com.example.oriondating.components.messaging.sdk.call.enums.CallMode
import com.example.oriondating.components.messaging.utils.DateSerializer
import java.util.Date
import kotlinx.serialization.Serializable

/**
 * Besides the IDs, read is the only field without a default, so callers must pass it; timestamp
 * defaults to construction time and is serialized through DateSerializer.
 */
@Serializable
data class Message(
    val _id: String,
    val conversationId: String,
    val senderId: String,
    val recipientId: String,
    val text: String = "",
    val media: List<Media> = emptyList(),
    @Serializable(with = DateSerializer::class)
    val timestamp: Date = Date(),
    val status: MessageStatus = MessageStatus.PENDING,
    val read: Boolean,
    val callMode:CallMode? = null,
    val callStatus: CallStatus? = null
)
