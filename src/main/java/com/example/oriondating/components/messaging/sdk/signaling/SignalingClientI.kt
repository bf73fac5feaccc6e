package com.example.oriondating.components.messaging.sdk.signaling

import org.webrtc.IceCandidate
import org.webrtc.SessionDescription

interface SignalingClientI {
    // registers the receiver of remote session descriptions and ice candidates
    fun init(events: SignalingEventsI)

    // simple function accepting an id to set the recipient
    fun setRecipient(recipientId: String)

    // take sessiondescriptions and ice candidates to send them over the signaling server

    fun sendOffer(sessionDescription: SessionDescription)

    /**
     * Sends the local answer, the WebRTC reply to a remote offer.
     */
    fun sendAnswer(sessionDescription: SessionDescription)

    /**
     * Sends one local candidate; each is sent on its own as it is gathered.
     */
    fun sendIceCandidate(iceCandidate: IceCandidate)
}
