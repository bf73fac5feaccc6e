/*
 * Drives one ExoPlayer per video and mirrors its playing flag, position, duration, volume and
 * control visibility into a StateFlow for the UI. Player-driven calls do nothing until
 * initializePlayer runs, though volume and control changes still update the state. Reinitializing
 * releases the previous player, and onCleared releases the last one.
 */
package com.example.oriondating.components.messaging.viewmodels

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.example.oriondating.components.messaging.data.VideoState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class VideoPlayerViewModel : ViewModel() {
    private var player: ExoPlayer? = null

    private val _videoState = MutableStateFlow(VideoState())
    val videoState: StateFlow<VideoState> = _videoState.asStateFlow()

    fun onPlayPause() {
        player?.let {
            if (it.isPlaying) it.pause() else it.play()
            // The flag is read back from the player rather than flipped locally;
            // onIsPlayingChanged also updates it when playback starts or stops by itself.
            _videoState.update { state -> state.copy(isPlaying = it.isPlaying) }
        }
    }

    fun onSeek(forward: Boolean) {
        player?.let {
            // Steps ten seconds either way, clamped to the clip. At 4000 ms, a backward seek lands
            // on 0. While the duration is unknown (negative) only the start bounds the step.
            val newPosition = it.currentPosition + (if (forward) 10000 else -10000)
            it.seekTo(if (it.duration < 0) newPosition.coerceAtLeast(0) else newPosition.coerceIn(0, it.duration))
            updateState()
        }
    }

    fun onVolumeChange(volume: Float) {
        player?.volume = volume
        _videoState.update { it.copy(volume = volume) }
    }

    fun toggleControls() {
        _videoState.update { it.copy(showControls = !it.showControls) }
    }

    fun initializePlayer(context: Context, url: String) {
        // Releasing first keeps a repeated call from leaving an earlier player alive.
        releasePlayer()
        player = ExoPlayer.Builder(context).build().apply {
            setMediaItem(MediaItem.fromUri(url))
            prepare()
            addListener(object : Player.Listener {
                // Position and duration refresh only here and after seeks, not continuously during
                // playback.
                override fun onPlaybackStateChanged(state: Int) {
                    updateState()
                }

                override fun onIsPlayingChanged(isPlaying: Boolean) {
                    _videoState.update { it.copy(isPlaying = isPlaying) }
                }
            })
        }
    }

    private fun updateState() {
        player?.let {
            _videoState.update { state ->
                state.copy(currentPosition = it.currentPosition, duration = it.duration)
            }

        }
    }

    override fun onCleared() {
        releasePlayer()
        super.onCleared()
    }

    private fun releasePlayer() {
        player?.release()
        player = null
    }

    /**
     * Returns the live instance, or null before initialization and after release.
     */
    fun getPlayer() = player
}
