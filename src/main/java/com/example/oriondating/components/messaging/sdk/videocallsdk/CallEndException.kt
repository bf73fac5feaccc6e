/*
 * Exception for failures while ending a call, with an optional cause.
 */
package com.example.oriondating.components.messaging.sdk.videocallsdk

class CallEndException(message: String, cause: Throwable? = null) : Exception(message, cause)
