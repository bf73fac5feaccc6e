/*
 * Wraps each call on the feed service in a cold Flow of RequestStatus values: Loading first, then
 * Success carrying the service result, or Failure carrying the thrown exception. Each method
 * writes a debug log when it is called, builds a flow that emits Loading before the suspending
 * service call, and adds a catch step that logs the error and emits it as a Failure. The service
 * is not contacted until a collector subscribes, and each new collection repeats the request. The
 * JWT token is forwarded unchanged, and paging methods forward a nullable cursor as given.
 */
package com.example.oriondating.components.feed.repositories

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
import com.example.oriondating.components.feed.data.RequestStatus
import com.example.oriondating.components.feed.data.UnreadNotificationCountResponse
import com.example.oriondating.components.feed.services.FeedService

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow

import timber.log.Timber

/**
 * Keeps only the FeedService reference and has no mutable state, so flows returned by different
 * calls are independent of each other.
 */
class FeedRepository(private val feedService: FeedService) {

    fun getMatchingUsers(
        jwtToken: String, nextCursor: String?
    ): Flow<RequestStatus<MatchesData>> {
        Timber.tag("FeedRepository").d("fetching matching users")
        // The explicit type argument matches the declared return type; methods without it rely on
        // that return type for inference.
        return flow<RequestStatus<MatchesData>> {
            // Loading goes out before the suspending call, so a collector can show progress first;
            // if the call throws, the collector sees Loading followed by Failure.
            emit(RequestStatus.Loading)
            // This is the only method here that packs the token into the request object together
            // with the cursor; a null nextCursor is passed on as null.
            val data = feedService.fetchMatchingUsers(MatchUsersRequest(jwtToken, nextCursor))
            emit(RequestStatus.Success(data))
        }.catch { e ->
            Timber.tag("FeedRepository").e(e.message.toString())
            // catch handles only exceptions thrown upstream in the flow block, not ones thrown by
            // the collector; after Failure is emitted the flow completes normally instead of
            // throwing.
            emit(RequestStatus.Failure(e))
        }
    }

    fun sendMatchRequest(
        jwtToken: String, request: MatchRequestBody
    ): Flow<RequestStatus<MatchRequestResponse>> {
        Timber.tag("FeedRepository").d("sending match request")
        return flow<RequestStatus<MatchRequestResponse>> {
            emit(RequestStatus.Loading)
            // Here the token goes as a separate argument next to the caller-built body, a pattern
            // shared by accept and reject.
            val response = feedService.sendMatchRequest(jwtToken, request)
            emit(RequestStatus.Success(response))
        }.catch { e ->
            Timber.tag("FeedRepository").e("Error sending match request: %s", e.message)
            emit(RequestStatus.Failure(e))
        }
    }

    fun acceptMatchRequest(
        jwtToken: String, request: MatchRequestIdBody
    ): Flow<RequestStatus<MatchRequestResponse>> {
        Timber.tag("FeedRepository").d("accepting match request")
        return flow {
            emit(RequestStatus.Loading)
            val response = feedService.acceptMatchRequest(jwtToken, request)
            emit(RequestStatus.Success(response))
        }.catch { e ->
            Timber.tag("FeedRepository").e("Error accepting match request: %s", e.message)
            emit(RequestStatus.Failure(e))
        }
    }

    fun rejectMatchRequest(
        jwtToken: String, request: MatchRequestIdBody
    ): Flow<RequestStatus<MatchRequestResponse>> {
        Timber.tag("FeedRepository").d("rejecting match request")
        return flow {
            emit(RequestStatus.Loading)
            val response = feedService.rejectMatchRequest(jwtToken, request)
            emit(RequestStatus.Success(response))
        }.catch { e ->
            Timber.tag("FeedRepository").e("Error rejecting match request: %s", e.message)
            emit(RequestStatus.Failure(e))
        }
    }

    /**
     * The caller supplies only the ID; the request body is assembled here.
     */
    fun dislikeUser(jwtToken: String, dislikedUserId: String): Flow<RequestStatus<DislikeResponse>> {
        Timber.tag("FeedRepository").d("Disliking user with ID: $dislikedUserId")
        return flow<RequestStatus<DislikeResponse>> {
            emit(RequestStatus.Loading)
            // Built inside the flow block, so a fresh DislikeRequest is created on each
            // collection.
            val request = DislikeRequest(dislikedUserId = dislikedUserId)
            val response = feedService.dislikeUser(jwtToken, request)
            emit(RequestStatus.Success(response))
        }.catch { e ->
            Timber.tag("FeedRepository").e("Error disliking user: ${e.message}")
            emit(RequestStatus.Failure(e))
        }
    }

    fun getMatchRequests(
        jwtToken: String,
        nextCursor: String?
    ): Flow<RequestStatus<MatchRequestsData>> {
        Timber.tag("FeedRepository").d("fetching match requests")
        return flow {
            emit(RequestStatus.Loading)
            val data = feedService.fetchMatchRequests(jwtToken, nextCursor)
            // Logs the whole response through its toString at debug level, on top of the Success
            // emission.
            Timber.tag("FeedRepository").d(data.toString())
            emit(RequestStatus.Success(data))
        }.catch { e ->
            Timber.tag("FeedRepository").e("Error fetching match requests: %s", e.message)
            emit(RequestStatus.Failure(e))
        }
    }

    fun getNotifications(
        jwtToken: String,
        cursor: String?
    ): Flow<RequestStatus<NotificationsData>> {
        Timber.tag("FeedRepository").d("fetching notifications")
        return flow {
            emit(RequestStatus.Loading)
            val data = feedService.fetchNotifications(jwtToken, cursor)
            emit(RequestStatus.Success(data))
        }.catch { e ->
            Timber.tag("FeedRepository").e(e.message.toString())
            emit(RequestStatus.Failure(e))
        }
    }

    /**
     * On success the collector receives the Notification object returned by the service.
     */
    fun markNotificationAsRead(
        jwtToken: String,
        notificationId: String
    ): Flow<RequestStatus<Notification>> {
        Timber.tag("FeedRepository").d("marking notification as read")
        return flow {
            emit(RequestStatus.Loading)
            val notification = feedService.markNotificationAsRead(jwtToken, notificationId)
            emit(RequestStatus.Success(notification))
        }.catch { e ->
            Timber.tag("FeedRepository").e(e.message.toString())
            emit(RequestStatus.Failure(e))
        }
    }

    /**
     * Takes no cursor or body; the token alone identifies the request.
     */
    fun getUnreadNotificationCount(
        jwtToken: String
    ): Flow<RequestStatus<UnreadNotificationCountResponse>> {
        Timber.tag("FeedRepository").d("getting unread notification count")
        return flow {
            emit(RequestStatus.Loading)
            val response = feedService.getUnreadNotificationCount(jwtToken)
            emit(RequestStatus.Success(response))
        }.catch { e ->
            Timber.tag("FeedRepository").e(e.message.toString())
            emit(RequestStatus.Failure(e))
        }
    }

    fun markAllNotificationsAsRead(
        jwtToken: String,
        notificationsIds: List<String>,
    ): Flow<RequestStatus<MarkAllReadResponse>> {
        // Interpolates the full ID list into the log, so long lists produce long log lines.
        Timber.tag("FeedRepository").d("Marking all notifications as read for IDs: $notificationsIds")
        // Built once at call time, outside the flow, so repeated collections send this same
        // request object; an empty list is passed through without a check.
        val request = MarkAllReadRequest(notificationIds = notificationsIds)
        return flow {
            emit(RequestStatus.Loading)
            val response = feedService.markAllNotificationsAsRead(jwtToken, request)
            // Failures from this call are logged with their message and then emitted as Failure,
            // the same as in every other method here.
            emit(RequestStatus.Success(response))
        }.catch { e ->
            Timber.tag("FeedRepository").e("Error marking notifications as read: ${e.message}")
            emit(RequestStatus.Failure(e))
        }
    }

}
