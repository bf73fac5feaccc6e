/*
 * Kotlinx-serializable payload with one field, the disliked user's id string.
 */
package com.example.oriondating.components.feed.data

import kotlinx.serialization.Serializable

@Serializable
data class DislikeRequest(
    val dislikedUserId: String
)
