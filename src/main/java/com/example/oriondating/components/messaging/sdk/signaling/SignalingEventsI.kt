/*
 * Callback contract through which signaling delivers the remote peer's session descriptions and
 * ICE candidates.
 */
package com.example.oriondating.components.messaging.sdk.signaling

import org.webrtc.IceCandidate
import org.webrtc.SessionDescription

interface SignalingEventsI {
    fun onRemoteSessionReceived(sessionDescription: SessionDescription)
    fun onRemoteIceCandidateReceived(iceCandidate: IceCandidate)
}
