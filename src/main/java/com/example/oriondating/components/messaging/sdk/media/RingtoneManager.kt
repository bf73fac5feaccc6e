/*
 * Forwards ringtone play and stop requests to a RingtonePlayer, running each one as a coroutine on
 * a one-at-a-time IO dispatcher. Every play first cancels the previous play job and queues a
 * player stop, so a stop always sits in the queue ahead of the new play. Errors from the player
 * are logged, not rethrown.
 */
package com.example.oriondating.components.messaging.sdk.media

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import timber.log.Timber

class RingtoneManager(
    private val coroutineScope: CoroutineScope,
    private val ringtonePlayer: RingtonePlayer
) {
    /**
     * Holds the latest play launch; cancelling it keeps a play that has not started yet from ever
     * reaching the player.
     */
    private var ringtoneJob: Job? = null
    // One ringtone operation at a time, in the order asked: a stop never overtakes the play before it.
    private val ringtoneDispatcher = Dispatchers.IO.limitedParallelism(1)

    fun playOutgoingRingtone() {
        playRingtone {
            ringtonePlayer.playOutgoingRingtone()
        }
    }

    fun playIncomingRingtone() {
        playRingtone {
            ringtonePlayer.playIncomingRingtone()
        }
    }

    private fun playRingtone(playFunction: suspend () -> Unit) {
        // Queuing the stop before launching puts it ahead of this play on the single-lane
        // dispatcher.
        stopRingtone()
        ringtoneJob = coroutineScope.launch(ringtoneDispatcher) {
            // Catching here keeps a player failure from propagating out of the launched coroutine.
            try {
                playFunction()
            } catch (e: Exception) {
                Timber.tag(TAG).e(e, "Error playing ringtone")
            }
        }
    }

    fun stopRingtone() {
        // Cancel comes first so a queued play is dropped instead of starting after the stop.
        ringtoneJob?.cancel()
        coroutineScope.launch(ringtoneDispatcher) {
            try {
                ringtonePlayer.stopRingtone()
            } catch (e: Exception) {
                Timber.tag(TAG).e(e, "Error stopping ringtone")
            }
        }
    }

    companion object {
        private const val TAG = "RingtoneManager"
    }
}
