/*
 * Declares Retrofit endpoints to start an upload session, post one file chunk as a multipart
 * request with its session, file, position and total-count metadata, and complete the session.
 * Every call suspends and returns the raw Response, so HTTP error statuses reach the caller
 * instead of being thrown.
 */
package com.example.oriondating.components.messaging.services

import com.example.oriondating.components.messaging.utils.ChunkUploadResponse
import com.example.oriondating.components.messaging.utils.CompleteSessionRequest
import com.example.oriondating.components.messaging.utils.CompleteSessionResponse
import com.example.oriondating.components.messaging.utils.MessageUploadSession
import com.example.oriondating.components.messaging.utils.SessionStartResponse
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part

interface UploadService {
    /**
     * The text fields are separate RequestBody parts, so callers wrap numbers such as chunkNumber
     * as text bodies.
     */
    @Multipart
    @POST("message/upload-chunk")
    suspend fun uploadChunk(
        @Part("sessionId") sessionId: RequestBody,
        @Part("fileId") fileId: RequestBody,
        @Part("chunkNumber") chunkNumber: RequestBody,
        @Part("originalname") originalname: RequestBody,
        @Part("totalChunks") totalChunks: RequestBody,
        @Part chunk: MultipartBody.Part
    ): Response<ChunkUploadResponse>

    @POST("message/start-session")
    suspend fun startSession(@Body session: MessageUploadSession): Response<SessionStartResponse>

    @POST("message/complete-session")
    suspend fun completeSession(@Body completeSessionRequest: CompleteSessionRequest): Response<CompleteSessionResponse>
}
