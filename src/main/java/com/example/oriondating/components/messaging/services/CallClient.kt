/*
 * Signalling for one-to-one calls over the shared socket: outgoing actions emit JSON events naming
 * the peer and mode, and incoming events are decoded into CallData and forwarded to the listener.
 * Request, reject, busy and end payloads are also published on currentCallData. A single isBusy
 * flag gates both directions; initiateCall and an accepted incoming request set it, and only reset
 * clears it. recipient and currentCallMode hold the current peer and mode, and later emits reuse
 * them. setListener must run before any socket event arrives, since every handler calls events
 * directly.
 */
package com.example.oriondating.components.messaging.services

import com.example.oriondating.components.feed.services.SocketManager
import com.example.oriondating.components.messaging.data.CallData
import com.example.oriondating.components.messaging.sdk.call.enums.CallMode
import com.example.oriondating.components.messaging.sdk.call.interfaces.CallClientI
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import org.json.JSONObject
import timber.log.Timber

/**
 * Listener registration and every emit are launched in this scope, so cancelling it drops pending
 * sends.
 */
class CallClient(private val coroutineScope: CoroutineScope) : CallClientI {
    companion object {
        private const val TAG = "CallClient"
    }

    private var recipient: String = ""
    /**
     * Read without an initialization check by every handler, so an event before setListener throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var events: CallEventsI

    fun setListener(events: CallEventsI) {
        this.events = events
    }

    fun setRecipient(recipient: String){
        this.recipient = recipient
    }

    /**
     * Set by an outgoing call or an incoming request and cleared by reset(). While it is false,
     * accept, reject, missed and end do nothing; while it is true, initiateCall does nothing.
     */
    private var isBusy: Boolean = false
    /**
     * Stays VIDEO until initiateCall or an incoming request replaces it. Busy, missed, reject and
     * end replies send whatever value it holds.
     */
    private var currentCallMode: CallMode = CallMode.VIDEO

    /**
     * Stays null until a request, reject, busy or end payload arrives; an accept payload does not
     * change it.
     */
    private val _currentCallData = MutableStateFlow<CallData?>(null)
    val currentCallData: StateFlow<CallData?> = _currentCallData.asStateFlow()

    init {
        coroutineScope.launch {
            // SocketManager keeps the listeners and attaches them again on every connect, so they
            // are added once, at once, whether or not the socket is connected yet.
            Timber.tag(TAG).d("Attaching Call Listeners")
            attachCallListeners()
        }
    }

    internal fun attachCallListeners() {
        Timber.tag("CallClient").d("Attaching Call Listeners")

        coroutineScope.launch {
            // Only this handler launches a coroutine, because handleCallRequest suspends to emit a
            // busy reply. Each handler reads the first socket argument as the JSON payload.
            SocketManager.addListener("call-request") {data ->
                coroutineScope.launch {

                    handleCallRequest(data[0] as JSONObject)
                }
            }
            SocketManager.addListener("call-accept") {data ->
                handleCallAccept(data[0] as JSONObject)
            }
            SocketManager.addListener("call-reject") {data ->
                handleCallReject(data[0] as JSONObject)
            }
            SocketManager.addListener("call-end") {data ->
                handleCallEnd(data[0] as JSONObject)
            }
            SocketManager.addListener("call-busy") {data ->
                handleCallBusy(data[0] as JSONObject)
            }
            // A caller who gave up (its outgoing timeout) reports the call missed.
            SocketManager.addListener("call-missed") {data ->
                handleCallEnd(data[0] as JSONObject)
            }
        }
    }

    /**
     * isBusy is set before the emit is launched, so a second call made right away returns without
     * sending. Example: two taps on call send one request until reset runs.
     */
    override fun initiateCall(mode: CallMode) {
        if(isBusy){
            return
        }
        currentCallMode = mode
        isBusy = true
        coroutineScope.launch {
            sendCallRequest(recipient, mode)
        }
    }

    /**
     * currentCallMode was copied from the incoming request, so the callee answers in the caller's
     * mode.
     */
    override fun acceptCall() {
        if(!isBusy){
            return
        }
        coroutineScope.launch {
            sendCallAccept(recipient, currentCallMode)
        }
    }

    override fun rejectCall() {
        if(!isBusy){
            return
        }
        coroutineScope.launch {
            sendCallReject(recipient)
        }
    }

    override fun missedCall() {
        if(!isBusy){
            return
        }
        coroutineScope.launch {
            sendCallMissed(recipient)
        }
    }

    override fun endCall() {
        if(!isBusy){
            return
        }
        coroutineScope.launch {
            sendCallEnd(recipient)
        }
    }

    /** The call is over: the next request is answered, and no call data is shown any more. */
    fun reset() {
        isBusy = false
        _currentCallData.value = null
    }

    override val currentMode: CallMode
        get() = currentCallMode



    /**
     * Stores the peer again so later replies target it, even though initiateCall already passes
     * the stored recipient.
     */
    private suspend fun sendCallRequest(recipient: String, callMode: CallMode){
        this.recipient = recipient
        val data = JSONObject().apply {
            put("to", recipient)
            put("mode", callMode)
        }
        Timber.tag(TAG).d("Sending call request: %s", data)
        SocketManager.emit("call-request", data)
    }

    private suspend fun sendCallBusy(recipientId: String){
        val data = JSONObject().apply {
            put("to", recipientId)
            put("mode", currentCallMode)
        }
        Timber.tag(TAG).d("Sending call busy: %s", data)
        SocketManager.emit("call-busy", data)
    }

    suspend fun sendCallMissed(recipientId: String){
        val data = JSONObject().apply {
            put("to", recipientId)
            put("mode", currentCallMode)
        }
        Timber.tag(TAG).d("Sending call missed: %s", data)
        SocketManager.emit("call-missed", data)
    }

    private suspend fun sendCallAccept(recipientId: String, callMode: CallMode){
        val data = JSONObject().apply {
            put("to", recipientId)
            put("mode", callMode)
        }
        Timber.tag(TAG).d("Sending call accept: %s", data)
        SocketManager.emit("call-accept", data)
    }

    private suspend fun sendCallReject(recipientId: String){
        val data = JSONObject().apply {
            put("to", recipientId)
            put("mode", currentCallMode)

        }
        Timber.tag(TAG).d("Sending call reject: %s", data)
        SocketManager.emit("call-reject", data)
    }


    private suspend fun sendCallEnd(recipientId: String){
        val data = JSONObject().apply {
            put("to", recipientId)
            put("mode", currentCallMode)

        }
        Timber.tag(TAG).d("Sending call end: %s", data)
        SocketManager.emit("call-end", data)
    }



    /**
     * When already busy, the new caller gets call-busy, and the current call's recipient, mode and
     * data stay unchanged. Example: A is in a call with B, then C calls; C receives call-busy
     * carrying A's mode, and recipient stays B. Otherwise the caller becomes the recipient, its
     * mode is adopted, and the client turns busy before the listener runs.
     */
    internal suspend fun handleCallRequest(data: JSONObject){
        Timber.tag(TAG).d("Received call request: %s", data)

        data.toString().let{
            // With the default Json configuration, an unknown key or a missing required field
            // throws here, so none of the steps below run.
            val callData = Json.decodeFromString<CallData>(it)
            if(isBusy){
                sendCallBusy(callData.from)
                return
            }
            _currentCallData.value = callData
            recipient = callData.from
            currentCallMode = callData.mode

            isBusy = true
            events.onCallEvent(callData)
        }
    }


    /**
     * Forwards the payload to the listener only; isBusy and currentCallData keep their values.
     */
    private fun handleCallAccept(data: JSONObject){
        Timber.tag(TAG).d("Received call accept: %s", data)
        data.toString().let{
            val callData = Json.decodeFromString<CallData>(it)
           events.onCallEvent(callData)
        }
    }

    private fun handleCallReject(data: JSONObject){
        Timber.tag(TAG).d("Received call reject: %s", data)

        data.toString().let{
            val callData = Json.decodeFromString<CallData>(it)
            // Reject, busy and end publish the payload and pass it on; isBusy, recipient and mode
            // keep their values until reset().
            _currentCallData.value = callData
            events.onCallEvent(callData)
        }
    }

    private fun handleCallBusy(data: JSONObject){
        Timber.tag(TAG).d("Received call BUSY: %s", data)

        data.toString().let{
            val callData = Json.decodeFromString<CallData>(it)
            _currentCallData.value = callData
            events.onCallEvent(callData)
        }
    }

    /**
     * Handles both call-end and call-missed, so the listener can tell them apart only from the
     * payload.
     */
    private fun handleCallEnd(data: JSONObject){
        Timber.tag(TAG).d("Received call end: %s", data)

        data.toString().let{
            val callData = Json.decodeFromString<CallData>(it)
            _currentCallData.value = callData
            events.onCallEvent(callData)
        }
    }


    /**
     * Returns a callback that prints the first argument when it is a String and ignores any other
     * argument list.
     */
    private fun acknowledgeErrorHandler() = { args: Array<Any> ->
        if (args.isNotEmpty() && args[0] is String) {
            println("Socket error: ${args[0]}")
        }
    }

}
