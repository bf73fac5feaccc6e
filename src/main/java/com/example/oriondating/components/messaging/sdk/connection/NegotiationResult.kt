/*
 * Outcome of a negotiation: success, or an error carrying the thrown cause.
 */
package com.example.oriondating.components.messaging.sdk.connection

sealed class NegotiationResult {
    data object Success : NegotiationResult()
    data class Error(val exception: Throwable) : NegotiationResult()
}
