package com.example.oriondating.components.feed.data

import kotlinx.serialization.Serializable

/**
 * Generic request body for operations that only need a requestId
 */
@Serializable
data class MatchRequestIdBody(
    val requestId: String
)
