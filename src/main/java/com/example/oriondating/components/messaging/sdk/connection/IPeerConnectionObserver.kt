/*
 * Extends the WebRTC peer connection observer with a connection-state update hook.
 */
package com.example.oriondating.components.messaging.sdk.connection

import org.webrtc.PeerConnection

interface IPeerConnectionObserver : PeerConnection.Observer {
    fun updateConnectionState(newState: PeerConnection.PeerConnectionState)
}
