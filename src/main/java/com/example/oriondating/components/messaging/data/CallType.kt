/*
 * Signal kinds covering a call's start, acceptance, rejection, busy, missed and end.
 */
package com.example.oriondating.components.messaging.data

enum class CallType {
    CALL, ACCEPT, REJECT, BUSY, MISSED, END
}
