/*
 * Single-method listener that receives the current CallData on each call event.
 */
package com.example.oriondating.components.messaging.services

import com.example.oriondating.components.messaging.data.CallData

interface CallEventsI {
    fun onCallEvent(currentCallData: CallData)
}
