package com.example.oriondating.components.messaging.sdk.call

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Менеджер таймаутов для управления временными ограничениями при вызовах
 * 
 * Одновременно активен не более одного таймаута: запуск нового отменяет предыдущий.
 */
class TimeoutManager(private val coroutineScope: CoroutineScope) {
    private var timeoutJob: Job? = null
    
    /**
     * Запускает таймаут определенного типа с переданным действием
     * 
     * @param type Тип таймаута
     * @param onTimeout Действие, которое будет выполнено по истечении таймаута
     */
    fun startTimeout(type: TimeoutType, onTimeout: () -> Unit) {
        // Cancel the previous job first, so only the latest timeout can fire.
        timeoutJob?.cancel()
        timeoutJob = coroutineScope.launch {
            // delay is cancellable, so cancelling before it expires means onTimeout is never
            // called.
            delay(type.duration)
            onTimeout()
        }
    }
    
    /**
     * Отменяет текущий активный таймаут
     */
    fun cancelTimeout() {
        // Safe to call when nothing is pending. The job is cleared so a later startTimeout has
        // nothing left to cancel.
        timeoutJob?.cancel()
        timeoutJob = null
    }
}
