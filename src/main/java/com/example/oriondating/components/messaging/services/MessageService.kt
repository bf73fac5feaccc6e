/*
 * Declares Retrofit endpoints for messaging: listing matches with an optional search, sending a
 * message with optional file attachments, paging through one conversation, and marking or
 * unsending a single message. Every call is a suspend function that takes the Authorization header
 * value first. Each returns a Retrofit Response, so callers must check success and read the body
 * themselves.
 */
package com.example.oriondating.components.messaging.services

import com.example.oriondating.components.messaging.data.MarkMessageAsReadResponse
import com.example.oriondating.components.messaging.data.MatchedUsers
import com.example.oriondating.components.messaging.data.PaginatedMessages
import com.example.oriondating.components.messaging.data.UnsendMessageResponse
import kotlinx.serialization.json.JsonElement
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Retrofit builds the implementation at runtime. The token is sent exactly as given, so any scheme
 * prefix must already be part of the string.
 */
interface MessageService {
    /**
     * A null search leaves the search parameter out of the URL entirely.
     */
    @GET("message/matches")
    suspend fun getMatchMessages(
        @Header("Authorization") token: String,
        @Query("search") search: String?
    ): Response<MatchedUsers>

    /**
     * Each text field is its own multipart part. A null or empty files list sends no file parts.
     */
    @Multipart
    @POST("message/match/send")
    suspend fun sendMessage(
        @Header("Authorization") token: String,
        @Part("recipientId") recipientId: RequestBody,
        @Part("messageJobId") messageJobId: RequestBody,
        @Part("text") text: RequestBody,
        @Part files: List<MultipartBody.Part>?
    ): Response<JsonElement>

    /**
     * A null cursor (the newest page) is left out of the query. Omitting limit requests 10 messages.
     */
    @GET("message/messages/{recipientId}")
    suspend fun getMessages(
        @Header("Authorization") token: String,
        @Path("recipientId") recipientId: String,
        @Query("cursor") cursor: String?,
        @Query("limit") limit: Int = 10
    ): Response<PaginatedMessages>

    /**
     * messageId is URL-encoded into the path, and this PUT sends no request body.
     */
    @PUT("message/{messageId}/read")
    suspend fun markMessageAsRead(
        @Header("Authorization") token: String,
        @Path("messageId") messageId: String
    ): Response<MarkMessageAsReadResponse>

    /**
     * Uses the same per-message path as markMessageAsRead with a different last segment, and also
     * sends no body.
     */
    @PUT("message/{messageId}/unsend")
    suspend fun unsendMessage(
        @Header("Authorization") token: String,
        @Path("messageId") messageId: String
    ): Response<UnsendMessageResponse>


}
