package com.example.oriondating.components.messaging.sdk.call.interfaces

import com.example.oriondating.components.messaging.sdk.call.enums.CallMode

/**
 * Interface for managing call operations within the CallSDK.
 */
interface CallClientI {
    /**
     * The current mode of the call (VIDEO or AUDIO).
     */
    val currentMode: CallMode

    /**
     * Initiates a call with the specified mode.
     * @param mode The mode of the call (VIDEO or AUDIO).
     */
    fun initiateCall(mode: CallMode)

    /**
     * Accepts an incoming call.
     */
    fun acceptCall()

    /**
     * Rejects an incoming call.
     */
    fun rejectCall()

    /**
     * Ends an ongoing call.
     */
    fun endCall()
    /**
     * Handles a missed call.
     */
    fun missedCall()
}
