/*
 * Call kinds a call can be started in: video or audio.
 */
package com.example.oriondating.components.messaging.sdk.call.enums

enum class CallMode {
    VIDEO,
    AUDIO
}
