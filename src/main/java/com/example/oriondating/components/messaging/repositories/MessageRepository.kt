/*
 * Wraps each messaging call on MessageService (match list, send, page of messages, mark read,
 * unsend) so that it runs on the IO dispatcher and returns a Kotlin Result instead of throwing.
 * Every method follows the same path: call the service, turn a successful response into
 * Result.success with a fallback when the body is null, turn a non-successful response into
 * Result.failure carrying the HTTP status message, and catch any exception as a failure. Each
 * outcome is logged under TAG. The methods share no mutable state and can be called in any order.
 */
package com.example.oriondating.components.messaging.repositories

import android.content.Context
import android.webkit.MimeTypeMap
import com.example.oriondating.components.messaging.data.MarkMessageAsReadResponse
import com.example.oriondating.components.messaging.data.MatchedUsers
import com.example.oriondating.components.messaging.data.PaginatedMessages
import com.example.oriondating.components.messaging.data.UnsendMessageResponse
import com.example.oriondating.components.messaging.services.MessageService
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import timber.log.Timber

/**
 * Holds no state of its own beyond the constructor values, so one instance can serve concurrent
 * calls as far as MessageService allows.
 */
class MessageRepository(val context: Context, private val messageService: MessageService) {

    companion object {
        /**
         * Used as the Timber tag for every log line, so all output from this class can be filtered
         * together.
         */
        const val TAG = "MessageRepository"
    }

    // Fetch match messages (matched users) from the backend
    suspend fun getMatchedUsers(token: String, search: String? = null): Result<MatchedUsers> {
        // The service call runs on Dispatchers.IO, so callers may invoke this from the main thread
        // and simply suspend until the response arrives.
        return withContext(Dispatchers.IO) {
            try {
                val response = messageService.getMatchMessages(token, search)
                if (response.isSuccessful) {
                    Timber.tag(TAG).d("Fetched match messages: %s", response.body())
                    // A successful response with no body becomes an empty MatchedUsers, so a
                    // success never carries null.
                    Result.success(response.body() ?: MatchedUsers(emptyList()))
                } else {
                    Timber.tag(TAG).e("Error fetching match messages: %s", response.message())
                    // A non-2xx status is not thrown. It becomes a failure whose message holds the
                    // HTTP status text.
                    Result.failure(Exception("Error fetching match messages: ${response.message()}"))
                }
            } catch (e: Exception) {
                Timber.tag(TAG).e("Error fetching match messages: %s", e.message)
                Result.failure(e)
            }
        }
    }

    /**
     * Builds a multipart request from the recipient, the message job id, the text and any files.
     */
    suspend fun sendMessage(
        token: String,
        recipientId: String,
        messageJobId: String,
        text: String = "",
        media: List<File> = emptyList() // Optional media files
    ): Result<Any> {
        return withContext(Dispatchers.IO) {
            try {
                // Prepare request bodies
                val recipientIdBody = recipientId.toRequestBody("text/plain".toMediaType())
                val messageJobIdBody = messageJobId.toRequestBody("text/plain".toMediaType())
                // The text part is always sent, so the default empty text goes out as a
                // zero-length part rather than being left out.
                val contentBody = text.toRequestBody("text/plain".toMediaType())
                // Each file becomes one part under the same field name "files". Its type comes
                // from the extension: "photo.jpg" gives image/jpeg, and an extension MimeTypeMap
                // does not know falls back to application/octet-stream.
                val mediaFilesParts = media.map { file ->
                    val mimeType = MimeTypeMap.getSingleton()
                        .getMimeTypeFromExtension(file.extension) ?: "application/octet-stream"
                    val requestFile = file.asRequestBody(mimeType.toMediaType())
                    // The upload filename is the file's own name without its directory, taken from
                    // File.name.
                    MultipartBody.Part.createFormData("files", file.name, requestFile)
                }.takeIf { it.isNotEmpty() } // Only include the "files" part if there are files

                // Pass the filtered list of file parts to the service method
                val response = messageService.sendMessage(
                    token,
                    recipientIdBody,
                    messageJobIdBody,
                    contentBody,
                    mediaFilesParts
                )

                if (response.isSuccessful) {
                    Timber.tag(TAG).d("Message sent successfully: %s", response.body())
                    // Because the result type is Any, a missing body on success is replaced with a
                    // bare Any() object. Callers cannot read fields from that value.
                    Result.success(response.body() ?: Any())
                } else {
                    val errorMessage = "Error sending message: ${response.message()}"
                    Timber.tag(TAG).e(errorMessage)
                    Result.failure(Exception(errorMessage))
                }
            } catch (e: Exception) {
                // Unlike the other methods, this one passes the exception itself to Timber, so the
                // stack trace is logged along with the message.
                Timber.tag(TAG).e(e, "Error sending message")
                Result.failure(e)
            }
        }
    }

    // Fetch messages between two users (with optional pagination)
    suspend fun getMessages(
        token: String,
        recipientId: String,
        cursor: String? = null,
        limit: Int = 10
    ): Result<PaginatedMessages> {
        return withContext(Dispatchers.IO) {
            try {
                // The cursor is passed through unchanged, including null, and limit defaults to 10
                // items per request.
                val response = messageService.getMessages(token, recipientId, cursor, limit)
                if (response.isSuccessful) {
                    Timber.tag(TAG).d("Fetched messages: %s", response.body())
                    // A missing body becomes an empty page whose second field is null.
                    Result.success(response.body() ?: PaginatedMessages(emptyList(), null))
                } else {
                    Timber.tag(TAG).e("Error fetching messages: %s", response.message())
                    Result.failure(Exception("Error fetching messages: ${response.message()}"))
                }
            } catch (e: Exception) {
                Timber.tag(TAG).e("Error fetching messages: %s", e.message)
                Result.failure(e)
            }
        }
    }

    // Mark a message as read
    suspend fun markMessageAsRead(
        token: String,
        messageId: String
    ): Result<MarkMessageAsReadResponse> {
        return withContext(Dispatchers.IO) {
            try {
                Timber.tag(TAG).d("Marking message as read ${messageId}")
                val response = messageService.markMessageAsRead(token, messageId)
                if (response.isSuccessful) {
                    Timber.tag(TAG).d("Message marked as read: %s", response.body())
                    // A success with a null body still yields Result.success, but with a false
                    // flag and an explanatory message. Callers must check the flag, not just
                    // isSuccess.
                    Result.success(
                        response.body()
                            ?: MarkMessageAsReadResponse(false, "Could not marks message as read")
                    )
                } else {
                    Timber.tag(TAG)
                        .e("Failure Error marking message as read: %s", response.message())
                    Result.failure(Exception("Error marking message as read: ${response.message()}"))
                }
            } catch (e: Exception) {
                Timber.tag(TAG).e("Exception Error marking message as read: %s", e.message)
                Result.failure(e)
            }
        }
    }

    suspend fun unsendMessage(token: String, messageId: String): Result<UnsendMessageResponse> {
        return withContext(Dispatchers.IO) {
            try {
                Timber.tag(TAG).d("Unsend message request: %s", messageId)
                val response = messageService.unsendMessage(token, messageId)
                if (response.isSuccessful) {
                    Timber.tag(TAG).d("Message unsent successfully: %s", response.body())
                    // A success with a null body is wrapped as a response that only carries a text
                    // message, so success alone does not show the message was removed.
                    Result.success(
                        response.body() ?: UnsendMessageResponse("Could not unsend the message")
                    )
                } else {
                    Timber.tag(TAG).e("Error unsending message: %s", response.message())
                    Result.failure(Exception("Error unsending message: ${response.message()}"))
                }
            } catch (e: Exception) {
                Timber.tag(TAG).e("Exception when unsending message: %s", e.message)
                Result.failure(e)
            }
        }
    }
}
