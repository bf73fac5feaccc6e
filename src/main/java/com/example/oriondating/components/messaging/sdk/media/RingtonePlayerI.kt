/*
 * Suspend contract for starting and stopping incoming or outgoing ringtones, implemented by
 * RingtonePlayer.
 */
package com.example.oriondating.components.messaging.sdk.media

interface RingtonePlayerI {
    suspend fun playIncomingRingtone()
    suspend fun playOutgoingRingtone()
    suspend fun stopRingtone()
}
