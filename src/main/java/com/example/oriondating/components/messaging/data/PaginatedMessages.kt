/*
 * Serializable page holding a list of Message values plus an optional nextCursor string.
 */
package com.example.oriondating.components.messaging.data

import kotlinx.serialization.Serializable

@Serializable
data class PaginatedMessages(
    val messages: List<Message>,
    val nextCursor: String?
)
