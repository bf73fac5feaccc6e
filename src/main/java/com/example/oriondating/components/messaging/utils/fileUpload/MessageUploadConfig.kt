/*
 * Holds upload tuning values; the default chunk size is 500 × 1024 = 512,000 bytes.
 */
package com.example.oriondating.components.messaging.utils.fileUpload

data class MessageUploadConfig(
    val chunkSize: Long = 500 * 1024, // 500KB chunks
    val maxConcurrentUploads: Int = 4,
    val maxRetries: Int = 3,
    val baseRetryDelay: Long = 1000
)
