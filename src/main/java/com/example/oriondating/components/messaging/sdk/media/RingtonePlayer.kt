/*
 * Plays looping raw-resource ringtones through one MediaPlayer kept in a field. A play releases
 * any current player, then builds a new one that prepares asynchronously and, once prepared, sets
 * its volume from the AudioManager mode and starts. Constructing the class switches the device
 * audio mode to MODE_RINGTONE. The mediaPlayer field has no locking of its own; RingtoneManager's
 * single-lane dispatcher keeps calls from overlapping.
 */
package com.example.oriondating.components.messaging.sdk.media

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import kotlinx.coroutines.CoroutineScope

class RingtonePlayer(
    private val context: Context,
    private val coroutineScope: CoroutineScope
) : RingtonePlayerI {

    private var mediaPlayer: MediaPlayer? = null
    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    init {
        // Set at construction, so the volume lookup reads this mode unless something changes it
        // later.
        audioManager.mode = AudioManager.MODE_RINGTONE
    }

    private suspend fun createMediaPlayer(ringtoneUri: Uri): MediaPlayer {
        return MediaPlayer().apply {
            setAudioAttributes(
                AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .build()
            )
            setDataSource(context, ringtoneUri)
            // Playback starts only when asynchronous preparation finishes, so createMediaPlayer
            // returns before any sound plays.
            setOnPreparedListener {
                adjustVolumeBasedOnAudioMode()
                start()
            }
            isLooping = true
            prepareAsync()
        }
    }

    private suspend fun playRingtone(ringtoneUri: Uri) {
        // Releasing the old player first means at most one MediaPlayer is held.
        stopRingtone()
        mediaPlayer = createMediaPlayer(ringtoneUri)
    }

    override suspend fun playIncomingRingtone() {
        val ringtoneUri = getRingtoneUri(RingtoneType.INCOMING)
        playRingtone(ringtoneUri)
    }

    override suspend fun playOutgoingRingtone() {
        val ringtoneUri = getRingtoneUri(RingtoneType.OUTGOING)
        playRingtone(ringtoneUri)
    }

    override suspend fun stopRingtone() {
        mediaPlayer?.apply {
            // Only a playing player is stopped; reset and release run in every case, including a
            // player still preparing.
            if (isPlaying) {
                stop()
            }
            reset()
            release()
        }
        // Clearing the field makes a repeated stop a no-op.
        mediaPlayer = null
    }

    private fun adjustVolumeBasedOnAudioMode() {
        // With MODE_RINGTONE, as set in init, both channels get 0.7.
        val volume = when (audioManager.mode) {
            AudioManager.MODE_NORMAL -> 1.0f
            AudioManager.MODE_RINGTONE -> 0.7f
            AudioManager.MODE_IN_CALL -> 0.3f
            else -> 0.5f
        }
        mediaPlayer?.setVolume(volume, volume)
    }

    private fun getRingtoneUri(type: RingtoneType): Uri {
        // For INCOMING this names the raw resource incoming_ringtone in the app's own package.
        return Uri.parse("android.resource://${context.packageName}/raw/${type.fileName}")
    }

    /**
     * Each fileName must match a resource in res/raw.
     */
    enum class RingtoneType(val fileName: String) {
        INCOMING("incoming_ringtone"),
        OUTGOING("outgoing_ringtone")
    }

    companion object {
        private const val TAG = "DefaultRingtonePlayer"
    }
}
