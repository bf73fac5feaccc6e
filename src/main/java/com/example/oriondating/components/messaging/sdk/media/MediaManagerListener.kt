/*
 * Callbacks for media errors and for changes in mute, camera facing and speakerphone state.
 */
package com.example.oriondating.components.messaging.sdk.media

interface MediaManagerListener {
    fun onMediaError(error: MediaError)
    fun onAudioMuteChanged(isMuted: Boolean)
    fun onVideoMuteChanged(isMuted: Boolean)
    fun onCameraSwitched(isFrontFacing: Boolean)
    fun onSpeakerPhoneToggled(isEnabled: Boolean)
}
