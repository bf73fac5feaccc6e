/*
 * Defines the states CallManager observes from the state machine; Ringing and Requested start a
 * ringtone and a timeout, and every other state stops both.
 */
package com.example.oriondating.components.messaging.sdk.call

/**
 * Represents the current state of a media (video/audio) call.
 */
sealed class CallState {
    data object Idle : CallState()
    data object Requested : CallState()
    data object Ringing : CallState()
    data object Connected : CallState()
    data object Reconnecting : CallState()
    data object Busy : CallState()
    data object Rejected : CallState()
    data object Ended : CallState()
    data object Failed : CallState()
}
