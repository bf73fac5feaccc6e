/*
 * Contract for a component that suspends while watching a call's CallState flow.
 */
package com.example.oriondating.components.messaging.sdk.media

import com.example.oriondating.components.messaging.sdk.call.CallState
import kotlinx.coroutines.flow.StateFlow

interface RingToneManagerI {
    suspend fun observeCallStatus(callStateFlow: StateFlow<CallState>)
}
