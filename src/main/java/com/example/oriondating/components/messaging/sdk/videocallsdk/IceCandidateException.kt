/*
 * Exception for failures handling ICE candidates, with an optional cause.
 */
package com.example.oriondating.components.messaging.sdk.videocallsdk

class IceCandidateException(message: String, cause: Throwable? = null) : Exception(message, cause)
