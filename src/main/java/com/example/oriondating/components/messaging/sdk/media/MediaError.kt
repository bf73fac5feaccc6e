/*
 * Closed set of media failure kinds, each carrying only a message.
 */
package com.example.oriondating.components.messaging.sdk.media

sealed class MediaError(val message: String) {
    class InitializationError(message: String) : MediaError(message)
    class CaptureError(message: String) : MediaError(message)
    class SwitchError(message: String) : MediaError(message)
}
