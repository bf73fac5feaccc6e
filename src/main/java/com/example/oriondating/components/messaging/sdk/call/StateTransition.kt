package com.example.oriondating.components.messaging.sdk.call

/**
 * Describes a transition from one state to another through a given event
 */
data class StateTransition(
    val fromState: CallState,
    val event: CallEvent,
    val toState: CallState
)
