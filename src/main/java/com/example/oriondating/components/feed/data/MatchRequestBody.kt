package com.example.oriondating.components.feed.data

import kotlinx.serialization.Serializable

/**
 * Request body for sending a match request
 */
@Serializable
data class MatchRequestBody(
    val recipientId: String
)
