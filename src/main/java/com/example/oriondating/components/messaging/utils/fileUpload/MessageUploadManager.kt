/*
 * Uploads a chat message and its attached files through a start, chunk and complete exchange with
 * the server. enqueueMessage builds a session with fresh random ids and registers it with the
 * local session tracker. performUpload then opens the session, streams each file chunk by chunk
 * through FileChunker and ChunkUploader, and closes the session, strictly in that order; a failing
 * step stops the rest. Progress and the final SENT or FAILED status are stored in the tracker
 * under the session id.
 */
package com.example.oriondating.components.messaging.utils.fileUpload

import android.content.Context
import com.example.oriondating.components.messaging.data.MessageStatus
import com.example.oriondating.components.messaging.services.UploadService
import com.example.oriondating.components.messaging.utils.CompleteSessionRequest
import com.example.oriondating.components.messaging.utils.ChunkUploadRequest
import com.example.oriondating.components.messaging.utils.FileUpload
import com.example.oriondating.components.messaging.utils.MessageUploadRequest
import com.example.oriondating.components.messaging.utils.MessageUploadSession
import com.example.oriondating.libs.SslRetrofitGenerator
import com.example.oriondating.libs.getFileFromUri
import com.google.gson.Gson
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.UUID
import java.util.zip.GZIPOutputStream
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import timber.log.Timber

class MessageUploadManager(
    private val context: Context,
    private val authToken: String,
    private val config: MessageUploadConfig = MessageUploadConfig(),
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO
) {
    private val gson = Gson()
    // Every upload call carries the session token, so the server knows whose message it is.
    private val uploadService = SslRetrofitGenerator.generateService(context).let { retrofit ->
        val client = (retrofit.callFactory() as OkHttpClient).newBuilder()
            .addInterceptor { it.proceed(it.request().newBuilder().header("Authorization", authToken).build()) }
            .build()
        // Rebuilding from the generated Retrofit keeps its base URL and converters but swaps in
        // the client with the Authorization header; the cast requires that Retrofit's call factory
        // to be an OkHttpClient.
        retrofit.newBuilder().client(client).build()
    }.create(UploadService::class.java)
    /**
     * Each session is added here before any status or progress update names its sessionId.
     */
    private val sessionManager = UploadSessionManager()

    /**
     * Runs on ioDispatcher and returns the session id on success, or the error from building,
     * uploading or completing the session.
     */
    suspend fun enqueueMessage(request: MessageUploadRequest): Result<String> = withContext(ioDispatcher) {
        try {
            val messageData = request.toString()
            Timber.tag("MessageUploadManager").d("Sending message %s", messageData)
            val session = createUploadSession(request)

            sessionManager.addSession(session)

            val result = performUpload(session)

            // performUpload wraps its own errors, so an upload failure arrives here as a Result
            // and is recorded as FAILED.
            if (result.isFailure) {
                sessionManager.updateSessionStatus(session.sessionId, MessageStatus.FAILED)
                return@withContext Result.failure(result.exceptionOrNull() ?: Exception("Upload failed"))
            }

            Result.success(session.sessionId)
        } catch (e: Exception) {
            Timber.tag("MessageUploadManager").e(e, "Failed to enqueue message")
            Result.failure(e)
        }
    }

    private fun createUploadSession(request: MessageUploadRequest): MessageUploadSession {
        val sessionId = UUID.randomUUID().toString()
        val recipientId = request.recipientId

        // Each file gets its own random fileId and a chunk count by ceiling division: 1,200,000
        // bytes at 512,000 per chunk gives (1,200,000 + 511,999) / 512,000 = 3, and an empty file
        // gives 0.
        val fileUploads = request.files.map { uri ->
            val file = getFileFromUri(context, uri)
            FileUpload(
                fileId = UUID.randomUUID().toString(),
                uri = uri,
                originalname = file.name,
                totalChunks = ((file.length() + config.chunkSize - 1) / config.chunkSize).toInt(),
                chunksUploaded = 0,
                uploadProgress = 0,
                currentChunkId = 0
            )
        }

        return MessageUploadSession(
            sessionId = sessionId,
            recipientId = recipientId,
            fileUploads = fileUploads,
            text = request.text,
            status = MessageStatus.PENDING
        )
    }

    /**
     * getOrThrow turns a failed step into an exception that runCatching catches, so later files
     * and completeSession are skipped.
     */
    private suspend fun performUpload(session: MessageUploadSession): Result<Unit> = runCatching {
        startSession(session).getOrThrow()
        Timber.tag("MessageUploadManager").d("Started Upload Session")

        // Files go one after another, each finished before the next starts.
        session.fileUploads.forEach { fileUpload ->
            val file = getFileFromUri(context, fileUpload.uri)
            uploadFileWithProgress(session.sessionId, file, fileUpload).getOrThrow()
        }
        Timber.tag("MessageUploadManager").d("Files Uploaded successfully!!")

        completeSession(session.sessionId).getOrThrow()
        Timber.tag("MessageUploadManager").d("Upload Session Completed")

        sessionManager.updateSessionStatus(session.sessionId, MessageStatus.SENT)
    }

    private suspend fun startSession(session: MessageUploadSession): Result<Unit> = withContext(ioDispatcher) {
        runCatching {
            val response = uploadService.startSession(session)
            // Both a 2xx status and success == true are required, so a null body is treated as a
            // failure.
            if (!response.isSuccessful || response.body()?.success != true) {
                Timber.tag("MessageUploadManager").e("Failed to Start Upload Session!%s", response.body()?.sessionId)
                throw SessionStartException("Failed to start upload session")
            }

        }
    }

    /**
     * The chunk flow reads the next chunk only after the previous upload returns, so only one
     * chunk's bytes are held at a time.
     */
    private suspend fun uploadFileWithProgress(
        sessionId: String,
        file: File,
        fileUpload: FileUpload
    ): Result<Unit> = withContext(ioDispatcher) {
        runCatching {
            val chunker = FileChunker.create(file, config.chunkSize)
            val uploader = ChunkUploader(uploadService)

            chunker.chunks().collect { chunk ->
                val chunkRequest = ChunkUploadRequest(
                    sessionId = sessionId,
                    fileId = fileUpload.fileId,
                    originalname = file.name,
                    chunk = chunk.data,
                    chunkNumber = chunk.index,
                    totalChunks = chunk.total
                )
                Timber.tag("MessageUploadManager").d(chunkRequest.toString())
                // Rethrowing ends collect, which closes the file stream opened inside the chunk
                // flow, and runCatching makes it this method's failure.
                uploader.uploadChunk(chunkRequest).getOrElse { error ->
                    Timber.tag("MessageUploadManager").e("Chunk upload failed!!")
                    throw error
                }

                updateUploadProgress(sessionId, fileUpload.fileId, chunk.index, chunk.total)
            }
        }
    }

    private suspend fun completeSession(sessionId: String): Result<Unit> = withContext(ioDispatcher) {
        runCatching {
            val request = CompleteSessionRequest(sessionId)
            val response = uploadService.completeSession(request)

            // Unlike startSession, only a non-2xx response or an explicit FAILED status fails
            // here; a null body is accepted.
            if (!response.isSuccessful || response.body()?.status == MessageStatus.FAILED) {
                Timber.tag("MessageUploadManager").e("Failed to Complete Upload Session!")
                throw SessionCompleteException("Failed to complete session")
            }
        }
    }

    private fun updateUploadProgress(
        sessionId: String,
        fileId: String,
        chunksUploaded: Int,
        totalChunks: Int
    ) {
        // Integer percentage, truncated: chunksUploaded 2 with totalChunks 3 gives 200 / 3 = 66.
        val progress = (chunksUploaded * 100) / totalChunks
        sessionManager.updateFileUploadProgress(sessionId, fileId, chunksUploaded, progress)
    }
}

private fun ByteArray.compress(): ByteArray = ByteArrayOutputStream().use { byteOut ->
    GZIPOutputStream(byteOut).use { gzipOut ->
        gzipOut.write(this)
    }
    byteOut.toByteArray()
}
