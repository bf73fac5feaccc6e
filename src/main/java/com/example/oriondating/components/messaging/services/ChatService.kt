/*
 * Connects chat socket events to the message view model. Once the socket first reports connected,
 * it registers six listeners. Each listener decodes the event's first argument from JSON into a
 * data class and passes it to the matching MessageViewModel handler. The only outgoing traffic is
 * typing start and stop events, which are emitted with an acknowledgement callback that prints
 * string errors. All of this runs on the caller-supplied coroutine scope, so the listeners are
 * only registered if that scope is still active when the connection comes up.
 */
package com.example.oriondating.components.messaging.services

import com.example.oriondating.components.feed.services.SocketManager
import com.example.oriondating.components.messaging.data.MatchConnected
import com.example.oriondating.components.messaging.data.MatchDisconnected
import com.example.oriondating.components.messaging.data.Message
import com.example.oriondating.components.messaging.data.MessageACK
import com.example.oriondating.components.messaging.data.MessageNACK
import com.example.oriondating.components.messaging.data.TypingEvent
import com.example.oriondating.components.messaging.viewmodels.MessageViewModel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

import org.json.JSONObject

import timber.log.Timber

/**
 * Holds no connection itself: the shared SocketManager supplies both the listener registry and the
 * socket, and every decoded event is forwarded to the injected view model.
 */
class ChatService(private val coroutineScope: CoroutineScope, private val messageViewModel: MessageViewModel) {

    /**
     * Lenient decoder shared by all listeners: payload fields without a matching property are
     * skipped, and a null or unknown enum value for a property with a default falls back to that
     * default instead of throwing.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        coerceInputValues = true
    }

    init {
        coroutineScope.launch {
            // SocketManager keeps the listeners and attaches them again on every connect, so they
            // are added once, on the first connect.
            SocketManager.isConnected().first { it }
            Timber.tag("ChatService").d("Socket connected")
            attachMessageListeners()
        }
    }

    private fun attachMessageListeners() {
        coroutineScope.launch {
            // Each listener stringifies and decodes only args[0] into the event's data class and
            // hands it to the handler of the same name; any further arguments are ignored.
            SocketManager.addListener("chat-message") { args ->
                val data = args[0].toString()
                val reply: Message = json.decodeFromString<Message>(data)
                handleIncomingMessage(reply)
            }
            SocketManager.addListener("chat-message-sent") { args ->
                val data = args[0].toString()
                val reply: MessageACK = json.decodeFromString<MessageACK>(data)
                handleMessageACK(reply)
            }

            SocketManager.addListener("chat-message-failed") { args ->
                val data = args[0].toString()
                val reply: MessageNACK = json.decodeFromString<MessageNACK>(data)
                handleMessageNACK(reply)
            }

            SocketManager.addListener("typing") { args ->
                val data = args[0].toString()
                val reply: TypingEvent = json.decodeFromString<TypingEvent>(data)
                handleTyping(reply)
            }

            SocketManager.addListener("match-connected") { args ->
                val data = args[0].toString()
                val reply: MatchConnected = json.decodeFromString<MatchConnected>(data)
                handleMatchConnected(reply)
            }

            SocketManager.addListener("match-disconnected") { args ->
                val data = args[0].toString()
                val reply: MatchDisconnected = json.decodeFromString<MatchDisconnected>(data)
                handleMatchDisconnected(reply)
            }
        }
    }

    /**
     * Sends a typing-started event to the given recipient with an acknowledgement callback;
     * stopTyping below is identical except that isTyping is false.
     */
    suspend fun startTyping(recipient: String) {
        // The TypingEvent is only used for the log line; the emitted payload is the JSONObject
        // built next.
        val event = TypingEvent(to = recipient, isTyping = true)
        val typingEvent = JSONObject().apply {
            put("from", "")
            put("to", recipient)
            put("isTyping", true)
        }
        Timber.tag("ChatService").d("Sending typing event: $event")
        SocketManager.getSocket().emit("typing", typingEvent, acknowledgeErrorHandler())
    }

    suspend fun stopTyping(recipient: String) {
        val event = TypingEvent(to = recipient, isTyping = false)
        val stopTypingEvent = JSONObject().apply {
            put("from", "")
            put("to", recipient)
            put("isTyping", false)
        }
        Timber.tag("ChatService").d("Sending typing event: $event")
        SocketManager.getSocket().emit("typing", stopTypingEvent, acknowledgeErrorHandler())
    }

    private fun handleTyping(typingEvent: TypingEvent) {
        Timber.tag("ChatService").d("Received typing event: $typingEvent")
        // Forwards the sender and the flag; the event's recipient field is not passed on.
        messageViewModel.setOtherUserTyping(typingEvent.from, typingEvent.isTyping)
    }

    private fun handleIncomingMessage(message: Message) {
        messageViewModel.handleIncomingMessage(message)
    }

    private fun handleMessageACK(messageACK: MessageACK) {
        messageViewModel.handleMessageACK(messageACK)
    }

    private fun handleMessageNACK(messageNACK: MessageNACK) {
        messageViewModel.handleMessageNACK(messageNACK)
    }

    private fun handleMatchConnected(matchConnected: MatchConnected) {
        Timber.tag("ChatService").d("Received match connected event: $matchConnected")
        messageViewModel.handleMatchConnected(matchConnected)
    }

    private fun handleMatchDisconnected(matchDisconnected: MatchDisconnected) {
        Timber.tag("ChatService").d("Received match disconnected event: $matchDisconnected")
        messageViewModel.handleMatchDisconnected(matchDisconnected)
    }

    /**
     * Builds the ack callback given to emit: when the acknowledgement's first argument is a
     * String, it is printed to stdout as an error; empty acks and non-string first arguments are
     * dropped without output.
     */
    private fun acknowledgeErrorHandler(): (Array<Any>) -> Unit = { args ->
        if (args.isNotEmpty()) {
            val error = args[0]
            if (error is String) {
                println("Socket error: $error")
            }
        }
    }
}
