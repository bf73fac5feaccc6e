/*
 * Exception raised when the server rejects a single file chunk upload.
 */
package com.example.oriondating.components.messaging.utils.fileUpload

class ChunkUploadException(message: String) : Exception(message)
