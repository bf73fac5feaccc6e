package com.example.oriondating.components.messaging.utils

import android.net.Uri

/**
 * Tracks one file sent in chunks. s3Path stays null until it is set.
 */
data class FileUpload(
    val fileId: String,
    val uploadProgress: Int = 0,
    val uri: Uri,
    val originalname: String,
    val s3Path: String? = null,
    val totalChunks: Int,
    val chunksUploaded: Int,
    val currentChunkId: Int,

    )
