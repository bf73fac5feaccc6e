/*
 * Serializable reply to a mark-as-read request: a success flag plus a message.
 */
package com.example.oriondating.components.messaging.data

import kotlinx.serialization.Serializable

@Serializable
data class MarkMessageAsReadResponse(
    val success: Boolean,
    val message: String
)
