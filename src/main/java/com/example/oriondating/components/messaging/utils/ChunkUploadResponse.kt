package com.example.oriondating.components.messaging.utils

import kotlinx.serialization.Serializable

/**
 * Data class representing a chunk upload response
 */
@Serializable
data class ChunkUploadResponse(
    val sessionId: String,
    val fileId: String,
    val chunkNumber: Int,
    val totalChunks: Int,
    val success: Boolean
)
