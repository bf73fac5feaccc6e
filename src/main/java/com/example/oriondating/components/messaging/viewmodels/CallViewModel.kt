/*
 * Gives the call screen a view model that forwards each user action to CallManager and reads call
 * state straight from it. State, control state and call data are the manager's own flows, so the
 * UI sees whatever the manager publishes. The four toggle methods differ only in the MediaType
 * they pass, and the EGL context is fetched from the manager on each read.
 */
package com.example.oriondating.components.messaging.viewmodels

import androidx.lifecycle.ViewModel
import com.example.oriondating.components.messaging.data.CallData
import com.example.oriondating.components.messaging.sdk.call.CallManager
import com.example.oriondating.components.messaging.sdk.call.CallState
import com.example.oriondating.components.messaging.sdk.call.ControlState
import com.example.oriondating.components.messaging.sdk.call.enums.CallMode
import com.example.oriondating.components.messaging.sdk.call.enums.MediaType
import com.example.oriondating.components.messaging.sdk.videocallsdk.OrionVideoSDK
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import org.webrtc.EglBase

class CallViewModel(
    private val videoCallSDK: OrionVideoSDK,
    private val callManager: CallManager,
    private val coroutineScope: CoroutineScope
): ViewModel() {

    /**
     * These are the manager's flows, not copies, so this view model holds no call state of its
     * own.
     */
    val currentState: StateFlow<CallState> = callManager.callState
    val currentControlState: StateFlow<ControlState> = callManager.controlState
    val callData: StateFlow<CallData?> = callManager.callData

    fun initiateCall(recipient: String, mode: CallMode) {
        callManager.initiateCall(recipient, mode)
    }

    fun acceptCall(recipient: String) {
        callManager.acceptCall(recipient)
    }

    fun rejectCall() {
        callManager.rejectCall()
    }

    fun endCall() {
        callManager.endCall()
    }

    /**
     * Audio, video, speaker and camera switching all go through one toggleControl call, chosen by
     * MediaType.
     */
    fun toggleAudio() {
        callManager.toggleControl(MediaType.Audio)
    }

    fun toggleVideo() {
        callManager.toggleControl(MediaType.Video)
    }

    fun toggleSpeakerphone() {
        callManager.toggleControl(MediaType.Speaker)
    }

    fun switchCamera() {
        callManager.toggleControl(MediaType.Camera)
    }

    fun resetCall() {
        callManager.resetCall()
    }

    /**
     * A getter rather than a stored value, so each read asks the manager again and may be null.
     */
    val eglBaseContext: EglBase.Context?
        get() = callManager.getEglBaseContext()

}
