/*
 * Contract for a component that owns the WebRTC factory and connection for a call. It covers setup
 * from an EGL context, adding and removing media and screen-sharing tracks, applying remote ICE
 * candidates and descriptions, starting negotiation, and releasing resources per call or in full.
 */
package com.example.oriondating.components.messaging.sdk.connection

import com.example.oriondating.components.messaging.sdk.ConnectionQualityManager

import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpSender
import org.webrtc.SessionDescription
import org.webrtc.VideoTrack

interface IPeerConnectionManager {

    fun setPolite(isPolite: Boolean)

    fun initialize(eglBaseContext: EglBase.Context)

    fun getPeerConnectionFactory(): PeerConnectionFactory

    fun releaseResources()

    fun updateConnectionState(newState: PeerConnection.PeerConnectionState)

    fun addConnectionQualityListener(listener: ConnectionQualityManager.ConnectionQualityListener)

    fun checkAndCreatePeerConnection()

    fun releaseForCall()

    /**
     * The returned sender is the handle that removeTrack later needs to detach the same track.
     */
    fun addTrack(track: MediaStreamTrack): RtpSender

    fun removeTrack(sender: RtpSender)

    fun addScreenSharingTrack(track: VideoTrack)

    fun removeScreenSharingTrack()

    fun addIceCandidate(iceCandidate: IceCandidate)

    fun handleRemoteDescription(sessionDescription: SessionDescription)

    fun startNegotiation()

}
