package com.example.oriondating.components.messaging.utils

import com.example.oriondating.components.messaging.data.MessageStatus
import kotlinx.serialization.Serializable

/**
 * Data class representing a session completion response
 */
@Serializable
data class CompleteSessionResponse(
    val sessionId: String,
    val status: MessageStatus
)
