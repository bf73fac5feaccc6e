/*
 * Serializable typing-status event; decoding may omit from, which has a default, but to and
 * isTyping are required.
 */
package com.example.oriondating.components.messaging.data

import kotlinx.serialization.Serializable

@Serializable
data class TypingEvent(
    val from: String = "",
    val to: String,
    val isTyping: Boolean
)
