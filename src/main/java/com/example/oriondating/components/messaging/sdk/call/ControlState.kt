/*
 * Immutable call control flags; defaults turn audio, video and front camera on, and screencast and
 * speaker off.
 */
package com.example.oriondating.components.messaging.sdk.call

data class ControlState(
    val audio: Boolean = true,
    val video: Boolean = true,
    val screencast: Boolean = false,
    val frontCamera: Boolean = true,
    val speaker: Boolean = false
)
