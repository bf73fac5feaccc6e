/*
 * Holds byte size limits and a cap on attachments per pick.
 */
package com.example.oriondating.components.messaging.src.chat

object FileConstants {
    const val MAX_IMAGE_SIZE = 20L * 1024 * 1024 // 20 MB
    const val MAX_VIDEO_SIZE = 50L * 1024 * 1024 // 50 MB
    const val MAX_ATTACHMENTS = 5
}
