package com.example.oriondating.components.messaging.utils

/**
 * Data class representing a session completion request
 */
data class CompleteSessionRequest(
    val sessionId: String
)
