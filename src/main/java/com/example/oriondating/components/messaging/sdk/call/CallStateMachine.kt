package com.example.oriondating.components.messaging.sdk.call

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Конечный автомат для управления жизненным циклом вызова
 */
class CallStateMachine private constructor() {
    private val transitions = mutableMapOf<Pair<CallState, CallEvent>, CallState>()
    /**
     * Every machine starts in Idle, whatever its transitions are.
     */
    private val _currentState = MutableStateFlow<CallState>(CallState.Idle)
    private val _currentEvent = MutableStateFlow<CallEvent>(CallEvent.NullEvent)
    val currentState: StateFlow<CallState> = _currentState.asStateFlow()
    
    /**
     * Обработает событие, изменив состояние машины на следующее согласно переходам
     * 
     * @param event Событие, которое нужно обработать
     * @return Обновленное состояние после обработки события
     * @throws IllegalStateException если переход для заданной пары состояние-событие не определен
     */
    fun process(event: CallEvent): CallState {
        // Stored before the lookup, so it keeps the last event even when the transition throws.
        _currentEvent.value = event
        
        // The lookup is keyed by the current state and the event. If the pair is missing, the
        // state stays as it was and the call throws.
        return transitions[_currentState.value to event]?.also {
            _currentState.value = it
        } ?: throw IllegalStateException(
            "Invalid transition: ${_currentState.value} + $event"
        )
    }
    
    /**
     * Билдер для создания конечного автомата
     */
    class Builder {
        private val transitions = mutableMapOf<Pair<CallState, CallEvent>, CallState>()
        
        fun addTransition(
            fromState: CallState,
            event: CallEvent,
            toState: CallState
        ) = apply {
            // A repeated state-event pair overwrites the earlier target, so the last one added
            // wins.
            transitions[fromState to event] = toState
        }
        
        /**
         * Same overwrite rule as addTransition. An empty call adds nothing.
         */
        fun addTransitions(vararg stateTransitions: StateTransition) = apply {
            stateTransitions.forEach { transition ->
                transitions[transition.fromState to transition.event] = transition.toState
            }
        }
        
        fun build(): CallStateMachine {
            return CallStateMachine().apply {
                // Entries are copied into the machine's own map. Later addTransition calls on this
                // builder don't change machines already built.
                transitions.putAll(this@Builder.transitions)
            }
        }
    }
    
    /**
     * In the default machine, Failed, Ended, Rejected and Busy return to Idle only on NullEvent. Any
     * other event in those states throws.
     */
    companion object {
        fun builder() = Builder()
        
        /**
         * Создает предопределенный конечный автомат с базовыми переходами для звонка
         */
        fun createDefault() = builder()
            // Входящий вызов
            .addTransition(CallState.Idle, CallEvent.IncomingCall, CallState.Ringing)
            .addTransition(CallState.Ringing, CallEvent.AcceptCall, CallState.Connected)
            .addTransition(CallState.Ringing, CallEvent.RejectCall, CallState.Ended)
            .addTransition(CallState.Ringing, CallEvent.IncomingCallMissed, CallState.Ended)
            .addTransition(CallState.Ringing, CallEvent.EndCall, CallState.Ended)
            
            // Исходящий вызов
            .addTransition(CallState.Idle, CallEvent.InitiateCall, CallState.Requested)
            .addTransition(CallState.Requested, CallEvent.CallAccepted, CallState.Connected)
            .addTransition(CallState.Requested, CallEvent.CallRejected, CallState.Rejected)
            .addTransition(CallState.Requested, CallEvent.CallBusy, CallState.Busy)
            .addTransition(CallState.Requested, CallEvent.OutgoingCallMissed, CallState.Ended)
            .addTransition(CallState.Requested, CallEvent.EndCall, CallState.Ended)
            
            // Действия во время соединения
            .addTransition(CallState.Connected, CallEvent.EndCall, CallState.Ended)
            .addTransition(CallState.Connected, CallEvent.CallFailed, CallState.Failed)
            .addTransition(CallState.Connected, CallEvent.CallReconnecting, CallState.Reconnecting)
            
            // Восстановление соединения
            .addTransition(CallState.Reconnecting, CallEvent.CallConnected, CallState.Connected)
            .addTransition(CallState.Reconnecting, CallEvent.CallFailed, CallState.Failed)
            .addTransition(CallState.Reconnecting, CallEvent.EndCall, CallState.Ended)
            
            // Состояния окончания
            .addTransition(CallState.Failed, CallEvent.NullEvent, CallState.Idle)
            .addTransition(CallState.Ended, CallEvent.NullEvent, CallState.Idle)
            .addTransition(CallState.Rejected, CallEvent.NullEvent, CallState.Idle)
            .addTransition(CallState.Busy, CallEvent.NullEvent, CallState.Idle)
            .build()
    }
}
