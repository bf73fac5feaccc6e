package com.example.oriondating.components.feed.data

import kotlinx.serialization.Serializable

/**
 * Response from marking everything as read
 */
@Serializable
data class MarkAllReadResponse(
    val message: String,
    val modifiedCount: Int
)
