/*
 * Relays WebRTC signaling over the shared SocketManager socket. Incoming "offer", "answer" and
 * "ice-candidate" events are parsed from JSON into SessionDescription or IceCandidate objects and
 * passed to the sink given to init. The send methods build the matching JSON and emit it to the
 * peer set by setRecipient. Callers set both the sink and the recipient, and all socket work runs
 * in coroutines on the injected scope.
 */
package com.example.oriondating.components.messaging.services

import com.example.oriondating.components.feed.services.SocketManager
import com.example.oriondating.components.messaging.sdk.signaling.SignalingClientI
import com.example.oriondating.components.messaging.sdk.signaling.SignalingEventsI
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.webrtc.IceCandidate
import org.webrtc.SessionDescription
import timber.log.Timber

/*
 * Subscribes all the signaling data from your backend.
 * 1. SDP offer / answer
 * 2. ICE candidates
 */
class SignalingClient(
    private val coroutineScope: CoroutineScope
) : SignalingClientI {

    /**
     * Null until init is called, so the safe calls in the handlers discard any offer, answer or
     * candidate that arrives before then.
     */
    private var events: SignalingEventsI? = null
    /**
     * Read when each send coroutine builds its payload, so a change here affects sends that have
     * not run yet.
     */
    private var recipient: String = ""

    init {
        coroutineScope.launch {
            // SocketManager keeps the listeners and attaches them again on every connect, so they
            // are added once, at once, whether or not the socket is connected yet.
            setupSocketListeners()
        }
    }

    override fun setRecipient(recipientId: String) {
        recipient = recipientId
    }

    private fun setupSocketListeners() {
        coroutineScope.launch {
            // Each handler casts the first socket argument to JSONObject, so any other payload
            // type throws ClassCastException inside the listener.
            SocketManager.addListener("offer") { args ->
                handleOffer(args[0] as JSONObject)
            }

            SocketManager.addListener("answer") { args ->
                handleAnswer(args[0] as JSONObject)
            }

            SocketManager.addListener("ice-candidate") { args ->
                handleIceCandidate(args[0] as JSONObject)
            }
        }
    }

    override fun init(events: SignalingEventsI) {
        this.events = events
    }

    private fun handleOffer(data: JSONObject) {
        Timber.tag(TAG).d("Received offer: %s", data)
        // The SDP text sits under a key named after the message type, matching what
        // sendSessionDescription builds, for example {"to":"u1","offer":"<sdp>"}.
        val offerSdp = data.getString("offer")
        val sessionDescription = SessionDescription(SessionDescription.Type.OFFER, offerSdp)
        events?.onRemoteSessionReceived(sessionDescription)
    }

    private fun handleAnswer(data: JSONObject) {
        Timber.tag(TAG).d("Received answer: %s", data)
        val answerSdp = data.getString("answer")
        val sessionDescription = SessionDescription(SessionDescription.Type.ANSWER, answerSdp)
        events?.onRemoteSessionReceived(sessionDescription)
    }

    private fun handleIceCandidate(data: JSONObject) {
        Timber.tag(TAG).d("Received ice candidate: %s", data)
        // This call and the getters below throw JSONException if the nested candidate object or
        // any of its three fields is missing.
        val candidateJson = data.getJSONObject("candidate")
        val iceCandidate = IceCandidate(
            candidateJson.getString("sdpMid"),
            candidateJson.getInt("sdpMLineIndex"),
            candidateJson.getString("candidate")
        )
        events?.onRemoteIceCandidateReceived(iceCandidate)
    }

    override fun sendOffer(sessionDescription: SessionDescription) {
        sendSessionDescription("offer", sessionDescription)
    }

    override fun sendAnswer(sessionDescription: SessionDescription) {
        sendSessionDescription("answer", sessionDescription)
    }

    override fun sendIceCandidate(iceCandidate: IceCandidate) {
        coroutineScope.launch {
            // The connection is checked once, when the coroutine runs; if the socket is
            // disconnected, the candidate is only logged and is not queued.
            if (SocketManager.isConnected().value) {
                val data = JSONObject().apply {
                    put("to", recipient)
                    put("candidate", JSONObject().apply {
                        put("sdpMid", iceCandidate.sdpMid)
                        put("sdpMLineIndex", iceCandidate.sdpMLineIndex)
                        // IceCandidate.sdp goes under the key "candidate", which
                        // handleIceCandidate reads back as the constructor's third argument.
                        put("candidate", iceCandidate.sdp)
                    })
                }
                Timber.tag(TAG).d("Sending ice candidate: %s", data)
                SocketManager.emit("ice-candidate", data)
            } else {
                Timber.tag(TAG).e("Socket is not connected")
            }
        }
    }

    private fun sendSessionDescription(type: String, sessionDescription: SessionDescription) {
        coroutineScope.launch {
            if (SocketManager.isConnected().value) {
                val data = JSONObject().apply {
                    put("to", recipient)
                    // The type is both the event name and the payload key, so an answer is emitted
                    // on "answer" as {"to": recipient, "answer": sdp}.
                    put(type, sessionDescription.description)
                }
                Timber.tag(TAG).d("Sending %s: %s", type, data)
                SocketManager.emit(type, data)
            } else {
                Timber.tag(TAG).e("Socket is not connected")
            }
        }
    }

    companion object {
        private const val TAG = "SignalingClient"
    }
}
