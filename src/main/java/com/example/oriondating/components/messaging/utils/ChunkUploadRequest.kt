package com.example.oriondating.components.messaging.utils

/**
 * Data class representing a chunk upload request
 */
data class ChunkUploadRequest(
    val sessionId: String,
    val fileId: String,
    val originalname: String,
    val chunk: ByteArray,
    val chunkNumber: Int,
    val totalChunks: Int
)
