/*
 * Serializable state of one outgoing message: its session, recipient, text, status and per-file
 * chunk progress. DateSerializer handles the timestamp, since Date has no built-in serializer.
 */
package com.example.oriondating.components.messaging.utils

import com.example.oriondating.components.messaging.data.MessageStatus
import java.util.Date
import kotlinx.serialization.Serializable

@Serializable
data class MessageUploadSession(
    val sessionId: String,
    val recipientId: String,
    val fileUploads: List<FileUpload> = emptyList(),
    val text: String,
    val status: MessageStatus,
    @Serializable(with = DateSerializer::class)
    val timestamp: Date = Date()
)
