package com.example.oriondating.components.messaging.utils

import com.example.oriondating.components.messaging.data.MessageStatus

/**
 * Data class representing a session completion response
 */
data class CompleteSessionResponse(
    val sessionId: String,
    val status: MessageStatus
)
