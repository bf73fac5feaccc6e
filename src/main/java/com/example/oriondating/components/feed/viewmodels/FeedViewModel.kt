/*
 * Holds the feed screen's state as StateFlows: the matches list, match requests and notifications,
 * plus the last request status for sending a match request and for a dislike. Each public action
 * launches a coroutine in viewModelScope, collects a Flow of RequestStatus from FeedRepository and
 * folds every emitted status into the matching state. Socket events from FeedSocket are collected
 * from init; they append to the lists and bump counters in RealTimeCountersManager. Fetches with a
 * null cursor replace a list and fetches with a cursor append to it. Counters are set after
 * fetches, decremented on accept or reject, and zeroed after marking all notifications read.
 */
package com.example.oriondating.components.feed.viewmodels

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.oriondating.components.feed.data.DislikeResponse
import com.example.oriondating.components.feed.data.MatchRequestBody
import com.example.oriondating.components.feed.data.MatchRequestIdBody
import com.example.oriondating.components.feed.data.MatchRequestResponse
import com.example.oriondating.components.feed.data.MatchRequestsDataViewModel
import com.example.oriondating.components.feed.data.MatchesDataViewmodel
import com.example.oriondating.components.feed.data.NotificationsDataViewmodel
import com.example.oriondating.components.feed.data.RequestStatus
import com.example.oriondating.components.feed.repositories.FeedRepository
import com.example.oriondating.components.feed.services.FeedSocket
import com.example.oriondating.components.feed.src.RealTimeCountersManager
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import timber.log.Timber

/**
 * Only feedRepository is kept as a property; every request method takes its own jwtToken argument
 * and passes it to the repository.
 */
class FeedViewModel(
    private val feedRepository: FeedRepository,
    appContext: Context,
    jwtToken: String,
    okHttpClient: OkHttpClient

) : ViewModel() {


    /**
     * Starts empty, with no cursor and isLoading true, so an observer sees a loading state before
     * the first fetchMatches call completes.
     */
    private val _matchesStateFlow = MutableStateFlow(MatchesDataViewmodel(
        data = emptyList(),
        nextCursor = null,
        isLoading = true
    ))
    /**
     * This is a read-only view of the state; all writes go through _matchesStateFlow inside this
     * class.
     */
    val matchesStateFlow: StateFlow<MatchesDataViewmodel> = _matchesStateFlow

    /**
     * Stays null until the first sendMatchRequest call; after that it holds Loading, then each
     * status the repository emits.
     */
    private val _matchRequestResponseStateFlow = MutableStateFlow<RequestStatus<MatchRequestResponse>?>(null)
    val matchRequestResponseStateFlow: StateFlow<RequestStatus<MatchRequestResponse>?> = _matchRequestResponseStateFlow

    /**
     * Follows the same null-then-Loading-then-status pattern, driven by dislikeUser.
     */
    private val _dislikeResponseStateFlow = MutableStateFlow<RequestStatus<DislikeResponse>?>(null)
    val dislikeResponseStateFlow: StateFlow<RequestStatus<DislikeResponse>?> = _dislikeResponseStateFlow

    /**
     * This list is filled by fetchMatchRequests, appended to by socket events and pruned by
     * acceptMatchRequest and rejectMatchRequest.
     */
    private val _matchRequestsStateFlow = MutableStateFlow(MatchRequestsDataViewModel(
        data = emptyList(),
        nextCursor = null,
        isLoading = true
    ))
    val matchRequestsStateFlow: StateFlow<MatchRequestsDataViewModel> = _matchRequestsStateFlow

    /**
     * This list is filled by fetchNotifications and appended to by socket events;
     * markAllNotificationsAsRead flips every entry's read flag.
     */
    private val _notificationsStateFlow = MutableStateFlow(NotificationsDataViewmodel(
        data = emptyList(),
        nextCursor = null,
        isLoading = true
    ))
    val notificationsStateFlow: StateFlow<NotificationsDataViewmodel> = _notificationsStateFlow

    /**
     * It is created at construction with viewModelScope; its matchRequestFlow and notificationFlow
     * are consumed by collectSocketFlows.
     */
    private val feedSocket: FeedSocket = FeedSocket(viewModelScope)
    // Define an exception handler
    private val exceptionHandler = CoroutineExceptionHandler { _, exception ->
        Timber.tag("FeedViewModel").e("Unhandled exception: %s", exception.localizedMessage)
    }

    /**
     * Collection starts at construction, so socket events that arrive before any fetch are
     * appended to the empty initial lists.
     */
    init {
        collectSocketFlows()
    }

    /**
     * collect suspends for as long as its flow runs, so each socket flow needs its own launched
     * coroutine; a single coroutine would never reach the second collect.
     */
    private fun collectSocketFlows() {
        viewModelScope.launch(exceptionHandler) {
            // filterNotNull drops null values, so only real match requests are appended, at the
            // end of the list. No _id check is made, so a request delivered twice appears twice.
            feedSocket.matchRequestFlow.filterNotNull().collect { matchRequest ->
                _matchRequestsStateFlow.update { currentState ->
                    currentState.copy(
                        data = currentState.data + matchRequest
                    )
                }
                // This increments once per socket event, regardless of list size. A later
                // successful fetchMatchRequests overwrites the counter with the list size.
                RealTimeCountersManager.incrementMatchRequestCount()

            }
        }

        viewModelScope.launch(exceptionHandler) {
            // Notifications from the socket are appended as they come; the counter below goes up
            // for each one whatever its read flag.
            feedSocket.notificationFlow.filterNotNull().collect { notification ->
                _notificationsStateFlow.update { currentState ->
                    currentState.copy(
                        data = currentState.data + notification
                    )
                }
                RealTimeCountersManager.incrementNotificationCount()

            }
        }
    }

    /**
     * Pass null for the first page. To get the next page, pass the nextCursor held in
     * matchesStateFlow.
     */
    fun fetchMatches(jwtToken: String, nextCursor: String?) {
        Timber.tag("FeedViewModel").d("Fetching matches")

        viewModelScope.launch(exceptionHandler) {


            // Setting isLoading here means the UI shows loading even if the repository flow never
            // emits Loading.
            _matchesStateFlow.update { currentState ->
                currentState.copy(
                    isLoading = true
                )
            }

            feedRepository.getMatchingUsers(jwtToken, nextCursor).collect { status ->
                when (status) {
                    is RequestStatus.Loading -> {
                        _matchesStateFlow.update { currentState ->
                            currentState.copy(
                                isLoading = true
                            )
                        }
                    }
                    is RequestStatus.Success -> {
                        // The append-or-replace choice is based on the nextCursor argument, not on
                        // the state. Example: the state holds 10 matches; calling with "c1" and
                        // getting a page of 5 leaves 15 matches and stores the page's cursor,
                        // while calling with null leaves 5.
                        _matchesStateFlow.update { currentState ->
                            Timber.tag("FeedViewModel").d("Fetched matches: %s", status.data)
                            currentState.copy(
                                data = if (nextCursor == null) {
                                    status.data.data // Initial load, overwrite the list.
                                } else {
                                    currentState.data + status.data.data // Pagination, append data.
                                },
                                nextCursor = status.data.nextCursor,
                                isLoading = false
                            )
                        }
                    }
                    is RequestStatus.Failure -> {
                        // On failure, the existing data and cursor are kept; only the loading flag
                        // is cleared.
                        Timber.tag("FeedViewModel").e(status.error, "Error fetching matches")
                        _matchesStateFlow.update { currentState ->
                            currentState.copy(
                                isLoading = false
                            )
                        }
                    }
                }
            }
        }
    }


    /**
     * _id is the user removed from the matches list. Removal runs for every emitted status,
     * Loading and Failure included. Repeating it is harmless, because filtering an id that is
     * already gone leaves the list unchanged.
     */
    fun sendMatchRequest(jwtToken: String, request: MatchRequestBody, _id: String) {
        Timber.tag("FeedViewModel").d("Sending match request")

        viewModelScope.launch(exceptionHandler) {
            // This is set before collecting, so observers see Loading even before the repository
            // emits anything.
            _matchRequestResponseStateFlow.value = RequestStatus.Loading
            feedRepository.sendMatchRequest(jwtToken, request).collect { status ->
                _matchRequestResponseStateFlow.value = status
                removeMatchFromState(_id)
            }
        }

    }


    /**
     * Unlike sendMatchRequest, the user is removed from matches only on Success; after a Failure
     * the entry stays in the list.
     */
    fun dislikeUser(jwtToken: String, dislikedUserId: String) {
        Timber.tag("FeedViewModel").d("Disliking user with ID: $dislikedUserId")

        viewModelScope.launch(exceptionHandler) {
            _dislikeResponseStateFlow.value = RequestStatus.Loading
            feedRepository.dislikeUser(jwtToken, dislikedUserId).collect { status ->
                _dislikeResponseStateFlow.value = status
                when (status) {
                    is RequestStatus.Success -> {
                        removeMatchFromState(dislikedUserId)
                        Timber.tag("FeedViewModel").d("Successfully disliked user: ${status.data.message}")
                    }
                    is RequestStatus.Failure -> {
                        Timber.tag("FeedViewModel").e(status.error, "Error disliking user")
                    }
                    else -> {}
                }
            }
        }

    }


    /**
     * The filter keeps every entry whose _id differs. An unknown id leaves the list as it was, and
     * every entry sharing the id is removed.
     */
    private fun removeMatchFromState(potentialMatchId: String) {
        _matchesStateFlow.update { currentState ->
            currentState.copy(
                data = currentState.data.filter { it._id != potentialMatchId }
            )
        }
    }

    /**
     * This matches on the request's own _id, which must equal MatchRequestIdBody.requestId for
     * acceptMatchRequest and rejectMatchRequest to remove anything.
     */
    private fun removeMatchRequestFromState(requestId: String) {
        _matchRequestsStateFlow.update { currentState ->
            currentState.copy(
                data = currentState.data.filter { it._id != requestId }
            )
        }
    }

    /**
     * The counter decrement and removal run once, when the server has taken the answer.
     */
    fun acceptMatchRequest(jwtToken: String, request: MatchRequestIdBody) {
        Timber.tag("FeedViewModel").d("Accepting match request")

        viewModelScope.launch(exceptionHandler) {
            // return@collect skips Loading and Failure, so on failure neither the counter nor the
            // list changes. No status flow is exposed to report the outcome.
            feedRepository.acceptMatchRequest(jwtToken, request).collect { status ->
                if (status !is RequestStatus.Success) return@collect
                RealTimeCountersManager.decrementMatchRequestCount()
                removeMatchRequestFromState(request.requestId)
            }
        }
    }

    /**
     * This follows the same path as acceptMatchRequest; only the repository call differs.
     */
    fun rejectMatchRequest(jwtToken: String, request: MatchRequestIdBody) {
        Timber.tag("FeedViewModel").d("Rejecting match request")

        viewModelScope.launch(exceptionHandler) {
            feedRepository.rejectMatchRequest(jwtToken, request).collect { status ->
                if (status !is RequestStatus.Success) return@collect
                RealTimeCountersManager.decrementMatchRequestCount()
                removeMatchRequestFromState(request.requestId)
            }
        }
    }

    /**
     * Pagination works the same way as in fetchMatches: a null cursor replaces the list and a
     * non-null cursor appends the page.
     */
    fun fetchMatchRequests(jwtToken: String, nextCursor: String?) {
        Timber.tag("FeedViewModel").d("Fetching match requests")

        viewModelScope.launch(exceptionHandler) {
            _matchRequestsStateFlow.update { currentState ->
                currentState.copy(isLoading = true)
            }

            feedRepository.getMatchRequests(jwtToken, nextCursor).collect { status ->
                when (status) {
                    is RequestStatus.Loading -> {
                        _matchRequestsStateFlow.update { currentState ->
                            currentState.copy(
                                isLoading = true
                            )
                        }
                    }
                    is RequestStatus.Success -> {

                        _matchRequestsStateFlow.update { currentState ->
                            currentState.copy(
                                // Handle pagination by appending or replacing data
                                data = if (nextCursor == null) {
                                    status.data.data // Initial load, overwrite the list.
                                } else {
                                    currentState.data + status.data.data // Pagination, append data.
                                },
                                nextCursor = status.data.nextCursor,
                                isLoading = false
                            )
                        }

                        // Reading .value after update gives the merged list. Example: 3 requests
                        // already held plus a page of 2 sets the counter to 5, which overrides any
                        // earlier socket increments.
                        RealTimeCountersManager.setMatchRequestCount(_matchRequestsStateFlow.value.data.size)
                    }
                    is RequestStatus.Failure -> {
                        Timber.tag("FeedViewModel").e(status.error, "Error fetching match requests")
                        _matchRequestsStateFlow.update { currentState ->
                            currentState.copy(isLoading = false)
                        }
                    }
                }
            }
        }
    }


    /**
     * Unlike the other fetches, isLoading is not set before collecting, so the flag changes only
     * if the repository emits Loading.
     */
    fun fetchNotifications(jwtToken: String , nextCursor: String?) {
        Timber.tag("FeedViewModel").d("Fetching notifications")

        viewModelScope.launch(exceptionHandler) {
            feedRepository.getNotifications(jwtToken, nextCursor).collect { status ->
                when (status) {
                    is RequestStatus.Loading -> {
                        _notificationsStateFlow.update { currentState ->
                            currentState.copy(isLoading = true)
                        }
                    }
                    is RequestStatus.Success -> {
                        _notificationsStateFlow.update { currentState ->
                            currentState.copy(
                                // Handle pagination by appending or replacing data
                                data = if (nextCursor == null) {
                                    status.data.data // Initial load, overwrite the list.
                                } else {
                                    currentState.data + status.data.data // Pagination, append data.
                                },
                                nextCursor = status.data.nextCursor,
                                isLoading = false
                            )
                        }

                        // Unread entries are counted across the whole merged list. Example: 4
                        // notifications with 1 read sets the counter to 3.
                        RealTimeCountersManager.setNotificationCount(_notificationsStateFlow.value.data.count { !it.read })



                    }
                    is RequestStatus.Failure -> {
                        // Failure also fills the state's error text; the data and cursor stay as
                        // they were.
                        _notificationsStateFlow.update { currentState ->
                            currentState.copy(
                                isLoading = false,
                                error = "Error fetching notifications"
                            )
                        }
                        Timber.tag("FeedViewModel").e(status.error, "Error fetching notifications")
                    }
                }
            }
        }
    }


    /**
     * The local entry's read flag is not changed here; on Success the counter is refreshed from
     * the server instead.
     */
    fun markNotificationAsRead(jwtToken: String, notificationId: String) {
        Timber.tag("FeedViewModel").d("Marking notification as read")

        viewModelScope.launch(exceptionHandler) {
            feedRepository.markNotificationAsRead(jwtToken, notificationId).collect { status ->
                when (status) {
                    is RequestStatus.Success -> {
                        fetchUnreadNotificationCount(jwtToken)

                    }
                    is RequestStatus.Failure -> {
                        Timber.tag("FeedViewModel").e(status.error, "Error marking notification as read")
                    }
                    else -> {}
                }
            }
        }
    }



    /**
     * The server's count replaces the local counter, which can differ from the number of unread
     * entries held in notificationsStateFlow.
     */
    private fun fetchUnreadNotificationCount(jwtToken: String) {
        Timber.tag("FeedViewModel").d("Fetching unread notification count")

        viewModelScope.launch(exceptionHandler) {
            feedRepository.getUnreadNotificationCount(jwtToken).collect { status ->
                when (status) {
                    is RequestStatus.Success -> {
                        Timber.tag("FeedViewModel").d("Fetched unread notification count: %s", status.data.count)
                        RealTimeCountersManager.setNotificationCount(status.data.count)
                    }
                    is RequestStatus.Failure -> {
                        Timber.tag("FeedViewModel").e(status.error, "Error fetching unread notification count")
                    }

                    else -> {}
                }
            }
        }
    }


    fun markAllNotificationsAsRead(jwtToken: String) {
        viewModelScope.launch(exceptionHandler) {

            // The ids are taken before the local update below, because afterwards every entry is
            // read and this list would be empty.
            val unreadNotificationIds = _notificationsStateFlow.value.data.filter { !it.read }.map { it._id }
            // log the unread notification ids
            Timber.tag("FeedViewModel").d ("Marking all notifications as read %s", unreadNotificationIds)
            // With nothing unread, no request is sent and the counter is left untouched.
            if (unreadNotificationIds.isEmpty()) return@launch



            _notificationsStateFlow.update { currentState ->

                Timber.tag("FeedViewModel").d("Marking notifications as read %s", currentState)
                // Every entry is marked read locally before the server answers. A later Failure
                // does not restore the old flags.
                currentState.copy(data = currentState.data.map { it.copy(read = true) })
            }


            feedRepository.markAllNotificationsAsRead(jwtToken, unreadNotificationIds).collect { status ->
                when (status) {
                    is RequestStatus.Loading -> {


                        Timber.tag("FeedViewModel").d ("marking notifications as read")

                    }
                    is RequestStatus.Success -> {

                        // The counter is zeroed only on Success. After a Failure the list already
                        // shows every entry as read, but the counter keeps its old value.
                        RealTimeCountersManager.setNotificationCount(0)


                    }
                    is RequestStatus.Failure -> {
                        Timber.tag("FeedViewModel").e(status.error, "Error marking all notifications as read")

                    }

                }
            }
        }

    }
}
