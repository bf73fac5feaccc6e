/*
 * Exception for failures while initializing the SDK, with an optional cause.
 */
package com.example.oriondating.components.messaging.sdk.videocallsdk

class SDKInitializationException(message: String, cause: Throwable? = null) : Exception(message, cause)
