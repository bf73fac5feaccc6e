/*
 * Immutable playback snapshot whose defaults describe a paused, empty clip at full volume.
 */
package com.example.oriondating.components.messaging.data

data class VideoState(
    val isPlaying: Boolean = false,
    val showControls: Boolean = true,
    val currentPosition: Long = 0L,
    val duration: Long = 0L,
    val volume: Float = 1f,
    val bufferedPercentage: Int = 0
)
