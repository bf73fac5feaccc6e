/*
 * Turns two socket events into Kotlin flows. On construction it launches a coroutine in the given
 * scope, and that coroutine registers listeners with SocketManager for "notification" and
 * "match-request". Each listener reads the first event argument as a JSONObject and decodes it
 * with kotlinx.serialization, ignoring unknown keys. It then stores the result in a StateFlow for
 * collectors. Only the latest value is kept, and StateFlow does not re-emit a value that equals
 * the current one.
 */
package com.example.oriondating.components.feed.services

import com.example.oriondating.components.feed.data.MatchRequestsResponse
import com.example.oriondating.components.feed.data.Notification

import io.socket.emitter.Emitter

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

import org.json.JSONObject

import timber.log.Timber

class FeedSocket(private val coroutineScope: CoroutineScope) {
    /**
     * Holds null until the first notification event, so a new collector first receives null.
     */
    private val _notificationFlow = MutableStateFlow<Notification?>(null)
    val notificationFlow: StateFlow<Notification?> = _notificationFlow.asStateFlow()
    private val _matchRequestFlow = MutableStateFlow<MatchRequestsResponse?>(null)
    val matchRequestFlow: StateFlow<MatchRequestsResponse?> = _matchRequestFlow.asStateFlow()


    private suspend fun attachFeedListeners() {
        SocketManager.addListener("notification",onNotification)
        SocketManager.addListener("match-request",onMatchRequest)
    }


    private  val onNotification= Emitter.Listener { args ->
        val raw = (args[0] as JSONObject).toString()
        // If decoding fails, for example on a missing required field, the error is logged and the
        // event dropped, so the flow keeps its previous value.
        try {
            val json = Json { ignoreUnknownKeys = true }
            val notification = json.decodeFromString(Notification.serializer(), raw)

            _notificationFlow.value = notification

            Timber.tag("SocketManager").d("Notification received - Type: ${notification.type}, Content: ${notification.content}, Timestamp: ${notification.timestamp}, Read: ${notification.read}")
        } catch (e: Exception) {
            Timber.tag("SocketManager").e("Error parsing notification: ${e.message}")
        }
    }

    /**
     * Works like onNotification, but decodes MatchRequestsResponse into the match request flow.
     */
    private val onMatchRequest= Emitter.Listener { args ->
        val raw = (args[0] as JSONObject).toString()
        try {
            val json = Json { ignoreUnknownKeys = true }
            val response = json.decodeFromString(MatchRequestsResponse.serializer(), raw)

            _matchRequestFlow.value = response

            Timber.tag("SocketManager").d("Match Request received - Sender: ${response.senderId}, Recipient: ${response.recipientId}, Status: ${response.status}, UserPair: ${response.userPair}")
        } catch (e: Exception) {
            Timber.tag("SocketManager").e("Error parsing match request: ${e.message}")
        }
    }

    /**
     * Registration runs in a launched coroutine, so it never happens if coroutineScope is already
     * cancelled. It comes after the listeners: a scope that runs it at once (the main thread's)
     * must find them built, not null.
     */
    init {
        coroutineScope.launch {
            attachFeedListeners()
        }
    }

}
