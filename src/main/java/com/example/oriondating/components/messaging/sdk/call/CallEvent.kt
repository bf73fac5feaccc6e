/*
 * Defines a closed set of call signals with no payload. Each case is a singleton object, so a when
 * over CallEvent can be exhaustive and events compare by identity.
 */
package com.example.oriondating.components.messaging.sdk.call

sealed class CallEvent {
    data object NullEvent : CallEvent()
    data object InitiateCall : CallEvent()
    data object IncomingCall : CallEvent()
    data object AcceptCall : CallEvent()
    data object RejectCall : CallEvent()
    data object EndCall : CallEvent()
    data object CallConnected : CallEvent()
    data object OutgoingCallMissed : CallEvent()
    data object IncomingCallMissed : CallEvent()
    data object CallAccepted: CallEvent()
    data object CallFailed: CallEvent()
    data object CallRejected: CallEvent()
    data object CallBusy: CallEvent()
    data object CallReconnecting: CallEvent()
}
