/*
 * Declares the video call operations a caller drives: wiring in a signaling client, choosing a
 * recipient, starting, accepting and ending calls, toggling media and camera, and releasing
 * resources. startNegotiation is the only suspending member.
 */
package com.example.oriondating.components.messaging.sdk.videocallsdk

import com.example.oriondating.components.messaging.sdk.call.enums.CallMode
import com.example.oriondating.components.messaging.sdk.signaling.SignalingClientI

import org.webrtc.EglBase

interface VideoCallSDKI {
    fun getEglBaseContext(): EglBase.Context  // Accessor for EglBase context

    fun initialize(signalingClient: SignalingClientI)
    fun setRecipient(recipientId: String)
    fun releaseResources()
    suspend fun startNegotiation()
    fun startCall(callMode: CallMode)
    fun endCall()
    fun acceptCall()
    fun toggleScreenCast()
    fun toggleVideo()
    fun toggleAudio()
    fun toggleSpeakerphone()
    fun switchCamera()
}
