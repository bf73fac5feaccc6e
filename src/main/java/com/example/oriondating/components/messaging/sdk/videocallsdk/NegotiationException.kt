/*
 * Exception for failures during session negotiation, with an optional cause.
 */
package com.example.oriondating.components.messaging.sdk.videocallsdk

class NegotiationException(message: String, cause: Throwable? = null) : Exception(message, cause)
