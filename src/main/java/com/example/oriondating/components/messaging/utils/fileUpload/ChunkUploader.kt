/*
 * Sends one file chunk to the server as a multipart request and reports the outcome as a Result
 * instead of throwing.
 */
package com.example.oriondating.components.messaging.utils.fileUpload

import com.example.oriondating.components.messaging.services.UploadService
import com.example.oriondating.components.messaging.utils.ChunkUploadRequest
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

class ChunkUploader(
    val uploadService: UploadService,
) {
    /**
     * Network errors, HTTP failures and a rejected reply all become Result.failure.
     */
    suspend fun uploadChunk(chunkUploadRequest: ChunkUploadRequest): Result<Unit> = runCatching {
        // Each metadata field is its own text/plain part, and the bytes go in a part named chunk
        // with file name chunk_N, e.g. chunk_2 for chunkNumber 2.
        val response = uploadService.uploadChunk(
            sessionId = chunkUploadRequest.sessionId.toRequestBody("text/plain".toMediaType()),
            fileId = chunkUploadRequest.fileId.toRequestBody("text/plain".toMediaType()),
            chunkNumber = chunkUploadRequest.chunkNumber.toString().toRequestBody("text/plain".toMediaType()),
            totalChunks = chunkUploadRequest.totalChunks.toString().toRequestBody("text/plain".toMediaType()),
            originalname = chunkUploadRequest.originalname.toRequestBody("text/plain".toMediaType()),
            chunk = MultipartBody.Part.createFormData(
                "chunk",
                "chunk_${chunkUploadRequest.chunkNumber}",
                chunkUploadRequest.chunk.toRequestBody("application/octet-stream".toMediaType())
            )
        )

        // A 2xx status is not enough on its own: a missing body, or success other than true, also
        // counts as failure.
        if (!response.isSuccessful || response.body()?.success != true) {
            throw ChunkUploadException("Chunk upload failed")
        }
    }
}
