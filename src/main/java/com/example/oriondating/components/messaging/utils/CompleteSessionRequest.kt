package com.example.oriondating.components.messaging.utils

import kotlinx.serialization.Serializable

/**
 * Data class representing a session completion request
 */
@Serializable
data class CompleteSessionRequest(
    val sessionId: String
)
