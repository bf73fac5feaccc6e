package com.example.oriondating.components.messaging.utils

/**
 * Pairs the session id with a success flag.
 */
data class SessionStartResponse(
    val sessionId: String,
    val success: Boolean
)
