package com.example.oriondating.components.feed.services

import io.socket.client.IO
import io.socket.client.Socket
import io.socket.emitter.Emitter
import java.net.URISyntaxException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.OkHttpClient
import timber.log.Timber

object SocketManager {
    private lateinit var jwtToken: String
    private lateinit var okHttpClient: OkHttpClient
    private lateinit var url: String
    private var socket: Socket? = null
    // Concurrent: the socket's event thread reads it on every connect while a coroutine changes it.
    private val listeners = ConcurrentHashMap<String, MutableList<Emitter.Listener>>()
    private val mutex = Mutex()
    private val _isConnected = MutableStateFlow(false)
    @get:JvmName("isConnectedFlow")
    val isConnected = _isConnected

    /**
     * Must run before getSocket(), emit() or updateJwtToken() build a socket; until then the
     * lateinit fields throw UninitializedPropertyAccessException. The system property
     * oriondating.server points the socket at another server, as it does the API.
     */
    fun configure(jwtToken: String, okHttpClient: OkHttpClient) {
        this.url = System.getProperty("oriondating.server") ?: "https://www.socketserver.example"
        this.jwtToken = jwtToken
        this.okHttpClient = okHttpClient
    }

    suspend fun getSocket(): Socket {
        mutex.withLock {
            // A socket that exists but is not connected is closed and replaced by a fresh one, so it
            // does not go on reconnecting beside it; the lock keeps concurrent callers from building
            // two.
            if (socket == null || !socket!!.connected()) {
                socket?.disconnect()
                initSocket()
            }
            // initSocket() leaves socket untouched on URISyntaxException, so a first failed build
            // ends here with an exception.
            return socket ?: throw IllegalStateException("Socket initialization failed")
        }
    }

    private fun initSocket() {
        try {
            val options = IO.Options().apply {
                transports = arrayOf("websocket")
                reconnection = true
                reconnectionDelay = 1000 // milliseconds
                reconnectionDelayMax = 5000 // Max delay cap at 5000ms
                // Integer.MAX_VALUE attempts means reconnecting never stops on its own.
                reconnectionAttempts = Integer.MAX_VALUE // Retry indefinitely
                timeout = 10000 // connection timeout in milliseconds
                query = "token=$jwtToken"
                // A new manager each time, so the token of this socket is the one sent.
                forceNew = true
            }
            val fullUrl = "$url/socket.io?${options.query}"
            Timber.tag("SocketManager").d("Initializing socket connection to: $fullUrl")

            socket = IO.socket(url, options).apply {
                on(Socket.EVENT_CONNECT) {
                    _isConnected.value = true
                    Timber.tag("SocketManager").d("Connected to socket at: $fullUrl")
                    // EVENT_CONNECT fires on every reconnect as well, so the handlers stored in
                    // the map are reattached each time.
                    attachAllListeners()
                }
                on(Socket.EVENT_DISCONNECT) {
                    _isConnected.value = false
                    Timber.tag("SocketManager").d("Disconnected from socket at: $fullUrl")
                }
                on(Socket.EVENT_CONNECT_ERROR) { args ->
                    _isConnected.value = false
                    if (args.isNotEmpty()) {
                        args.forEach { arg ->
                            Timber.tag("SocketManager").e("Connection error at $fullUrl: $arg")
                        }
                    } else {
                        Timber.tag("SocketManager").e("Connection error at $fullUrl: Unknown error")
                    }
                }
                connect()
            }
        } catch (e: URISyntaxException) {
            Timber.e(e, "Failed to initialize socket connection")
        }
    }

    /**
     * Yields null when no socket exists, Unit otherwise.
     */
    suspend fun addListener(event: String, listener: Emitter.Listener): Unit? =
        mutex.withLock {
            // Stored even with no socket, so the handler is attached on the next connect.
            listeners.getOrPut(event) { CopyOnWriteArrayList() }.add(listener)
            socket?.let { s ->
                if (s.connected()) {
                    // Clearing the event before re-adding its list keeps a handler from being
                    // attached twice.
                    s.off(event)  // Remove all listeners for event
                    listeners[event]?.forEach { s.on(event, it) }  // Re-add all for this event
                }
            }
        }

    suspend fun removeListener(event: String, listener: Emitter.Listener): Unit? =
        mutex.withLock {
            listeners[event]?.remove(listener)
            socket?.let { s ->
                if (s.connected()) {
                    s.off(event)  // Remove all listeners for event
                    listeners[event]?.forEach { s.on(event, it) }  // Re-add remaining for this event
                }
            }
        }

    private fun attachAllListeners() {
        val currentSocket = socket
        if (currentSocket == null) {
            Timber.tag("SocketManager").e("Cannot attach listeners: socket is null")
            return
        }
        listeners.forEach { (event, handlers) ->
            currentSocket.off(event)  // Remove all listeners for event
            handlers.forEach { listener ->
                try {
                    currentSocket.on(event, listener)  // Re-add persistent listener
                } catch (e: Exception) {
                    Timber.e(e, "Failed to attach listener for event: $event")
                }
            }
        }
    }

    // getSocket() takes the lock itself; the mutex is not reentrant
    suspend fun emit(event: String, vararg args: Any): Emitter =
        getSocket().emit(event, *args)

    suspend fun disconnect() {
        mutex.withLock {
            socket?.disconnect()
            // The next getSocket() builds a new socket.
            socket = null
        }
    }

    /** The same flow as the isConnected property, for the callers that ask for it by call. */
    fun isConnected(): StateFlow<Boolean> = _isConnected

    // Call this method whenever the JWT token is refreshed
    suspend fun updateJwtToken(newToken: String) {
        mutex.withLock {
            // Kept whatever the socket's state, so the next socket built connects with it.
            jwtToken = newToken
            // Checked on the socket itself, which is what the lock guards
            if (socket?.connected() == true) {
                socket?.disconnect()
                // The lock is held through this delay, so every other locked call waits at least
                // one second.
                delay(1000)
                initSocket()  // Reinitialize with new token; auto-connect
            }
        }
    }
}
