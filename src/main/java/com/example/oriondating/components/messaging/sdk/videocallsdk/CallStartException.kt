/*
 * Exception for failures while starting a call, with an optional cause.
 */
package com.example.oriondating.components.messaging.sdk.videocallsdk

class CallStartException(message: String, cause: Throwable? = null) : Exception(message, cause)
