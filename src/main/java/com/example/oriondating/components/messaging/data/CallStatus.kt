/*
 * Two recorded outcomes of a call: missed or ended.
 */
package com.example.oriondating.components.messaging.data

enum class CallStatus {
    CALL_MISSED, CALL_ENDED,
}
