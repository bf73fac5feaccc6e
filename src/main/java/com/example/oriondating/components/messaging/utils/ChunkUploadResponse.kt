package com.example.oriondating.components.messaging.utils

/**
 * Data class representing a chunk upload response
 */
data class ChunkUploadResponse(
    val sessionId: String,
    val fileId: String,
    val chunkNumber: Int,
    val totalChunks: Int,
    val success: Boolean
)
