/*
 * Serializable reply that carries a session id and a success flag.
 */
package com.example.oriondating.components.messaging.utils

import kotlinx.serialization.Serializable

@Serializable
data class SessionStartResponse(
    val sessionId: String,
    val success: Boolean
)
