/*
 * Declares the Retrofit HTTP endpoints for the feed: sending, accepting, rejecting and disliking
 * matches, paging match requests and notifications, counting and clearing unread notifications,
 * and fetching candidate users. Each method is a suspend function, so callers run it inside a
 * coroutine. Retrofit decodes the JSON reply into the declared return type and throws when the
 * response status is not 2xx or the network fails. All but fetchMatchingUsers send the token
 * string as the Authorization header exactly as passed, so any scheme prefix must already be part
 * of it.
 */
package com.example.oriondating.components.feed.services

import com.example.oriondating.components.feed.data.DislikeRequest
import com.example.oriondating.components.feed.data.DislikeResponse
import com.example.oriondating.components.feed.data.MarkAllReadRequest
import com.example.oriondating.components.feed.data.MarkAllReadResponse
import com.example.oriondating.components.feed.data.MatchRequestBody
import com.example.oriondating.components.feed.data.MatchRequestIdBody
import com.example.oriondating.components.feed.data.MatchRequestResponse
import com.example.oriondating.components.feed.data.MatchRequestsData
import com.example.oriondating.components.feed.data.MatchUsersRequest
import com.example.oriondating.components.feed.data.MatchesData
import com.example.oriondating.components.feed.data.Notification
import com.example.oriondating.components.feed.data.NotificationsData
import com.example.oriondating.components.feed.data.UnreadNotificationCountResponse

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface FeedService {

    /**
     * Accept and reject below share MatchRequestIdBody and this MatchRequestResponse type, so one
     * decoder handles all three outcomes.
     */
    @POST("feed/match/request")
    suspend fun sendMatchRequest(
        @Header("Authorization") jwtToken: String,
        @Body request: MatchRequestBody
    ): MatchRequestResponse


    @POST("feed/match/accept")
    suspend fun acceptMatchRequest(
        @Header("Authorization") jwtToken: String,
        @Body request: MatchRequestIdBody
    ): MatchRequestResponse


    @POST("feed/match/reject")
    suspend fun rejectMatchRequest(
        @Header("Authorization") jwtToken: String,
        @Body request: MatchRequestIdBody
    ): MatchRequestResponse

    /**
     * A null cursor (the first page) leaves the parameter out of the query.
     */
    @GET("feed/match-requests")
    suspend fun fetchMatchRequests(
        @Header("Authorization") jwtToken: String,
        @Query("cursor") cursor: String?
    ): MatchRequestsData

    /**
     * Pages the same way as fetchMatchRequests: the cursor from one reply is passed back to get
     * the next page.
     */
    @GET("feed/notifications")
    suspend fun fetchNotifications(
        @Header("Authorization") jwtToken: String,
        @Query("cursor") cursor: String?
    ): NotificationsData

    /**
     * Takes no cursor or body, so only the token decides whose count comes back.
     */
    @GET("feed/notifications/unread-count")
    suspend fun getUnreadNotificationCount(
        @Header("Authorization") jwtToken: String
    ): UnreadNotificationCountResponse

    /**
     * Unlike markNotificationAsRead, this call carries a request body alongside the token.
     */
    @POST("feed/notifications/mark-all-read")
    suspend fun markAllNotificationsAsRead(
        @Header("Authorization") jwtToken: String,
        @Body request: MarkAllReadRequest
    ): MarkAllReadResponse

    /**
     * Retrofit URL-encodes notificationId into the path segment, and the reply is decoded as a
     * single Notification.
     */
    @POST("feed/notifications/{notificationId}/read")
    suspend fun markNotificationAsRead(
        @Header("Authorization") jwtToken: String,
        @Path("notificationId") notificationId: String
    ): Notification

    @POST("feed/match/dislike")
    suspend fun dislikeUser(
        @Header("Authorization") jwtToken: String,
        @Body request: DislikeRequest
    ): DislikeResponse

    /**
     * No Authorization header is sent here, so everything the server receives comes from the
     * request body.
     */
    @POST("feed/match-users")
    suspend fun fetchMatchingUsers(
        @Body request: MatchUsersRequest
    ): MatchesData
}
