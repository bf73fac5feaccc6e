package com.example.oriondating.components.messaging.utils

import android.net.Uri
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * Tracks one file sent in chunks. s3Path stays null until it is set; the local uri is not sent.
 */
@Serializable
data class FileUpload(
    val fileId: String,
    val uploadProgress: Int = 0,
    @Transient val uri: Uri = Uri.EMPTY,
    val originalname: String,
    val s3Path: String? = null,
    val totalChunks: Int,
    val chunksUploaded: Int,
    val currentChunkId: Int,

    )
