/*
 * Serializable reply linking a message job id to the resulting message and its status.
 */
package com.example.oriondating.components.messaging.data

import kotlinx.serialization.Serializable

@Serializable
data class MessageACK(
    val success: Boolean,
    val messageJobId: String,
    val message: Message,
    val status: MessageStatus
)
