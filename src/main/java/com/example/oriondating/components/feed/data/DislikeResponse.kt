/*
 * Kotlinx-serializable payload carrying a single message string and nothing else.
 */
package com.example.oriondating.components.feed.data

import kotlinx.serialization.Serializable

@Serializable
data class DislikeResponse(
    val message: String
)
