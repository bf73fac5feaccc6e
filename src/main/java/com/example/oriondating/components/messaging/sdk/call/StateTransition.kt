package com.example.oriondating.components.messaging.sdk.call

/**
 * Описывает переход между состояниями через определенное событие
 */
data class StateTransition(
    val fromState: CallState,
    val event: CallEvent,
    val toState: CallState
)
