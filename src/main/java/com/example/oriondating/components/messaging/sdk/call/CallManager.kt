/*
 * Coordinates a call across the media SDK, the signalling CallClient and a state machine whose
 * StateFlow drives ringtones and timeouts. Local actions call the SDK and the client, then pass an
 * event to the state machine. Remote events arrive through onCallEvent, which CallClient is given
 * as its listener. At construction a coroutine creates the ringtone and timeout managers. It then
 * collects the call state and the control state for as long as the scope lives, turning each state
 * into ringtone and timeout actions and each changed control flag into one SDK toggle.
 */
package com.example.oriondating.components.messaging.sdk.call

import android.content.Context

import com.example.oriondating.components.messaging.data.CallData
import com.example.oriondating.components.messaging.data.CallType
import com.example.oriondating.components.messaging.sdk.call.enums.CallMode
import com.example.oriondating.components.messaging.sdk.call.enums.MediaType
import com.example.oriondating.components.messaging.sdk.media.RingtoneManager
import com.example.oriondating.components.messaging.sdk.media.RingtonePlayer
import com.example.oriondating.components.messaging.sdk.videocallsdk.VideoCallSDKI
import com.example.oriondating.components.messaging.services.CallClient
import com.example.oriondating.components.messaging.services.CallEventsI

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import org.webrtc.EglBase

class CallManager(context: Context, coroutineScope: CoroutineScope, private val videoCallSDK: VideoCallSDKI) : CallEventsI {

    private val callClient = CallClient(coroutineScope)
    private val callStateMachine = CallStateMachine.createDefault()
    private val controlStateManager = ControlStateManager()

    /**
     * toggleControl only changes this flow; the SDK hears of a change only through
     * observeControlState.
     */
    val controlState: StateFlow<ControlState> = controlStateManager.controlState
    val callData: StateFlow<CallData?> get() = callClient.currentCallData
    val callState: StateFlow<CallState> get() = callStateMachine.currentState

    /**
     * Both are assigned inside the init coroutine before either collector starts, so the
     * collectors never read them unassigned.
     */
    private lateinit var ringtoneManager: RingtoneManager
    private lateinit var timeoutManager:  TimeoutManager

    fun toggleControl(mediaType: MediaType) {
        controlStateManager.toggle(mediaType)
    }

    /**
     * The recipient is set on the SDK and the client before media and signalling start, and the
     * state machine is told last, so Requested is reached only after both have started.
     */
    fun initiateCall(recipientId: String, callMode: CallMode) {
        videoCallSDK.setRecipient(recipientId)
        callClient.setRecipient(recipientId)
        videoCallSDK.startCall(callMode)
        callClient.initiateCall(callMode)
        callStateMachine.process(CallEvent.InitiateCall)
    }

    /**
     * Unlike initiateCall, the state machine moves before the SDK and the client accept.
     */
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
        // The SDK is not touched here, since an incoming call has not started media.
        callClient.rejectCall()
        callStateMachine.process(CallEvent.RejectCall)
    }

    fun resetCall() {
        // If reset changes any control flag, observeControlState sees the difference and calls the
        // matching SDK toggle once.
        callClient.reset()
        controlStateManager.reset()
        callStateMachine.process(CallEvent.NullEvent)
    }

    /**
     * The other side's call events, as CallClient receives them. An event that comes when the call
     * has no transition for it, such as an end crossing the local one, changes nothing.
     */
    override fun onCallEvent(currentCallData: CallData) {
        val event = when (currentCallData.type) {
            CallType.CALL -> CallEvent.IncomingCall
            CallType.ACCEPT -> CallEvent.CallAccepted
            CallType.REJECT -> CallEvent.CallRejected
            CallType.BUSY -> CallEvent.CallBusy
            CallType.MISSED -> CallEvent.IncomingCallMissed
            CallType.END -> CallEvent.EndCall
            else -> return
        }
        // When the transition fails, the SDK is left untouched too.
        if (runCatching { callStateMachine.process(event) }.isFailure) return
        // Only CALL and ACCEPT keep media running; for example, a BUSY reply to a Requested call
        // that the state machine accepts also ends the SDK call.
        if (event != CallEvent.IncomingCall && event != CallEvent.CallAccepted) {
            videoCallSDK.endCall()
        }
    }

    fun getEglBaseContext(): EglBase.Context {
        return videoCallSDK.getEglBaseContext()
    }

    private suspend fun observeCallStatus(callStateFlow: StateFlow<CallState>) {
        // StateFlow conflates, so a state that is replaced before the collector runs is never
        // seen.
        callStateFlow.collect { state ->
            when (state) {
                is CallState.Ringing -> {
                    // Play incoming ringtone
                    ringtoneManager.playIncomingRingtone()
                    // The incoming timeout only stops the ringtone and moves the state; it neither
                    // sends a report nor ends the SDK call.
                    timeoutManager.startTimeout(TimeoutType.INCOMING_CALL) {
                        // onIncomingCall timeout
                        ringtoneManager.stopRingtone()
                        callStateMachine.process(CallEvent.IncomingCallMissed)
                    }
                }
                is CallState.Requested -> {
                    // Play outgoing ringtone
                    ringtoneManager.playOutgoingRingtone()
                    timeoutManager.startTimeout(TimeoutType.OUTGOING_CALL) {
                        // onOutgoingCall timeout
                        ringtoneManager.stopRingtone()

                        // Only an unanswered outgoing call reports a missed call, and the report
                        // goes out before the call ends.
                        callClient.missedCall() // Notify missed call
                        videoCallSDK.endCall()
                        callStateMachine.process(CallEvent.OutgoingCallMissed)
                    }
                }

                else -> {
                    // Every state other than Ringing and Requested stops both, so Requested moving
                    // to Connected silences the outgoing ringtone.
                    timeoutManager.cancelTimeout()
                    ringtoneManager.stopRingtone()
                }
            }
        }
    }

    private suspend fun observeControlState(controlStateFlow: StateFlow<ControlState>) {
        // Each flag that differs from the previous ControlState calls its toggle once.
        var previous = controlStateFlow.value
        // The first value collected equals previous and toggles nothing, and two opposite toggles
        // conflated into one unchanged value also call nothing.
        controlStateFlow.collect { controlState ->
            if (controlState.audio != previous.audio) {
                videoCallSDK.toggleAudio()
            }
            if (controlState.video != previous.video) {
                videoCallSDK.toggleVideo()
            }
            if (controlState.speaker != previous.speaker) {
                videoCallSDK.toggleSpeakerphone()
            }
            if (controlState.screencast != previous.screencast) {
                videoCallSDK.toggleScreenCast()
            }
            if (controlState.frontCamera != previous.frontCamera) {
                videoCallSDK.switchCamera()
            }
            previous = controlState
        }
    }

    init {
        // The launched coroutine may run after the second init block, but StateFlow hands the
        // collector the current state, so a state reached earlier is still handled.
        coroutineScope.launch {
            ringtoneManager = RingtoneManager(coroutineScope, RingtonePlayer(context,coroutineScope))
            timeoutManager = TimeoutManager(coroutineScope)

            // Both collect for as long as the scope lives, so each has its own coroutine.
            launch { observeControlState(controlState) }
            // This runs in the outer coroutine, after both managers exist.
            observeCallStatus(callState)
        }
    }

    init {
        // This registers the manager as the receiver of remote events.
        callClient.setListener(this)
    }
}
