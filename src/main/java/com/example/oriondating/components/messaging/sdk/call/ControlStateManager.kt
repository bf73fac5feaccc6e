package com.example.oriondating.components.messaging.sdk.call

import com.example.oriondating.components.messaging.sdk.call.enums.MediaType
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Менеджер для управления состоянием контролов
 * 
 * Обрабатывает переключение аудио/видео и реакцию на нестабильную сеть.
 */
class ControlStateManager {
    private val _controlState = MutableStateFlow(ControlState())
    val controlState: StateFlow<ControlState> = _controlState.asStateFlow()
    
    /**
     * Переключает состояние указанного типа медиа и возвращает обновленное состояние контролов
     */
    fun toggle(type: MediaType): ControlState {
        val currentState = _controlState.value
        // Each type flips exactly one flag. Camera switches frontCamera, not video.
        val newState = when (type) {
            MediaType.Audio -> currentState.copy(audio = !currentState.audio)
            MediaType.Video -> currentState.copy(video = !currentState.video)
            MediaType.Screencast -> currentState.copy(screencast = !currentState.screencast)
            MediaType.Camera -> currentState.copy(frontCamera = !currentState.frontCamera)
            MediaType.Speaker -> currentState.copy(speaker = !currentState.speaker)
        }
        
        _controlState.value = newState
        return newState
    }
    
    /**
     * Обработчик события нестабильной сети - возвращает состояние контролов с отключенным видео,
     * не изменяя текущее состояние
     */
    fun handleNetworkUnstable(): ControlState {
        // Only a copy changes: the stored state keeps its video flag. Observers of controlState
        // see no change, and the next toggle(Video) flips the stored value.
        val newState = _controlState.value.copy(
            video = false
        )
        return newState
    }
    
    /**
     * Обработчик восстановления сети - возвращает текущее состояние контролов без изменений
     */
    fun handleNetworkRestored(): ControlState {
        // Since handleNetworkUnstable never stores its result, this gives back the state from
        // before the instability.
        return _controlState.value
    }
    
    /**
     * Сбрасывает состояние к начальному
     */
    fun reset() {
        _controlState.value = ControlState()
    }
}
