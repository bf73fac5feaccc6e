/*
 * Serializable reply carrying a success flag, job id and status, but no message payload.
 */
package com.example.oriondating.components.messaging.data

import kotlinx.serialization.Serializable

@Serializable
data class MessageNACK(
    val success: Boolean,
    val messageJobId: String,
    val status: MessageStatus
)
