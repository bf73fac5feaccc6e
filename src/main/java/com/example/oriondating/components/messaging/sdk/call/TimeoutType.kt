package com.example.oriondating.components.messaging.sdk.call

/**
 * How long each side waits for an answer before the call counts as missed, in milliseconds.
 */
enum class TimeoutType(val duration: Long) {
    INCOMING_CALL(30_000L),
    OUTGOING_CALL(30_000L)
}
