package com.example.oriondating.components.messaging.sdk.call

import android.content.Context

import com.example.oriondating.components.messaging.data.CallData
import com.example.oriondating.components.messaging.sdk.call.enums.CallMode
import com.example.oriondating.components.messaging.sdk.call.enums.MediaType
import com.example.oriondating.components.messaging.sdk.media.RingtoneManager
import com.example.oriondating.components.messaging.sdk.media.RingtonePlayer
import com.example.oriondating.components.messaging.sdk.videocallsdk.VideoCallSDKI
import com.example.oriondating.components.messaging.services.CallClient

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import org.webrtc.EglBase

class CallManager(context: Context, coroutineScope: CoroutineScope, videoCallSDK: VideoCallSDKI) {

    private val callClient = CallClient(coroutineScope)
    private val callStateMachine = CallStateMachine.createDefault()
    private val controlStateManager = ControlStateManager()
    private lateinit var videoCallSDK: VideoCallSDKI

    private var _controlState = MutableStateFlow(ControlState())

    val controlState: StateFlow<ControlState> = _controlState.asStateFlow()
    val callData: StateFlow<CallData?> get() = callClient.currentCallData
    val callState: StateFlow<CallState> get() = callStateMachine.currentState

    private lateinit var ringtoneManager: RingtoneManager
    private lateinit var timeoutManager:  TimeoutManager

    fun toggleControl(mediaType: MediaType) {
        controlStateManager.toggle(mediaType)
    }

    fun initiateCall(recipientId: String, callMode: CallMode) {
        videoCallSDK.setRecipient(recipientId)
        // Both the SDK and the call client get the recipient before either starts the call.
        callClient.setRecipient(recipientId)
        videoCallSDK.startCall(CallMode.VIDEO)
        callClient.initiateCall(CallMode.VIDEO)
        callStateMachine.process(CallEvent.InitiateCall)
    }

    fun acceptCall(recipientId: String) {
        videoCallSDK.setRecipient(recipientId)
        callClient.setRecipient(recipientId)
        callStateMachine.process(CallEvent.AcceptCall)
        videoCallSDK.acceptCall()
        callClient.acceptCall()
    }

    fun endCall() {
        videoCallSDK.endCall()
        callClient.endCall()
        callStateMachine.process(CallEvent.EndCall)
    }

    // Rejecting an incoming call
    fun rejectCall() {
        callClient.rejectCall()
        callStateMachine.process(CallEvent.RejectCall)
    }

    fun resetCall() {
        callStateMachine.process(CallEvent.NullEvent)
    }

    fun getEglbaseContext(): EglBase.Context {
        return videoCallSDK.getEglBaseContext()
    }

    private suspend fun observeCallStatus(callStateFlow: StateFlow<CallState>) {
        // StateFlow delivers the current state first and skips equal repeats, so each state change
        // starts its ringtone and timeout only once.
        callStateFlow.collect { state ->
            when (state) {
                is CallState.Ringing -> {
                    // Play incoming ringtone
                    ringtoneManager.playIncomingRingtone()
                    timeoutManager.startTimeout(TimeoutType.INCOMING_CALL) {
                        // onIncomingCall timeout
                        ringtoneManager.stopRingtone()
                        // An unanswered incoming call resets the machine with the same event that
                        // resetCall sends.
                        callStateMachine.process(CallEvent.NullEvent)
                    }
                }
                is CallState.Requested -> {
                    // Play outgoing ringtone
                    ringtoneManager.playOutgoingRingtone()
                    timeoutManager.startTimeout(TimeoutType.OUTGOING_CALL) {
                        // onOutgoingCall timeout
                        ringtoneManager.stopRingtone()

                        // Only an unanswered outgoing call reports a missed call, and the report
                        // goes out before the reset.
                        callClient.missedCall() // Notify missed call
                        callStateMachine.process(CallEvent.NullEvent)
                    }
                }

                else -> {
                    // Any other state, such as Connected or Ended, cancels the pending timeout and
                    // silences the ringtone.
                    timeoutManager.cancelTimeout()
                    ringtoneManager.stopRingtone()
                }
            }
        }
    }

    private suspend fun observeControlState(controlStateFlow: StateFlow<ControlState>) {
        // Every flag that is true in an emitted ControlState calls its toggle, so a flag left true
        // toggles again on the next emission.
        controlStateFlow.collect { controlState ->
            if (controlState.audio) {
                videoCallSDK.toggleAudio()
            }
            if (controlState.video) {
                videoCallSDK.toggleVideo()
            }
            if (controlState.speaker) {
                videoCallSDK.toggleSpeakerphone()
            }
            if (controlState.screencast) {
                videoCallSDK.toggleScreenCast()
            }
            if (controlState.frontCamera) {
                videoCallSDK.switchCamera()
            }
        }
    }

    /**
     * Init blocks run in textual order, so this runs before the block that assigns videoCallSDK.
     * The ringtone and timeout managers are created only when this coroutine runs, which is why
     * they are lateinit.
     */
    init {
        coroutineScope.launch {
            ringtoneManager = RingtoneManager(coroutineScope, RingtonePlayer(context,coroutineScope))
            timeoutManager = TimeoutManager(coroutineScope)

            observeCallStatus(callState)
            observeControlState(controlState)
        }
    }

    init {
        // Every public call method reads this property, so it must be set before any of them is
        // called.
        this.videoCallSDK = videoCallSDK
    }
}
