/*
 * Exception type that always wraps a non-null cause with a message.
 */
package com.example.oriondating.components.messaging.sdk.media

/**
 * Message and cause pass straight to Exception's constructor.
 */
class AudioRoutingException(message: String, cause: Throwable) : Exception(message, cause)
