/*
 * Process-wide singleton holding call state as StateFlows: the polite flag, the on-call and busy
 * flags, media constraints, and the local and remote audio and video tracks. Writers call the
 * update methods, and readers collect the public flows or the observe accessors, getting the
 * latest value at once. StateFlow skips equal values, so setting the same flag or track twice
 * emits only once. releaseResources nulls the four track flows only, leaving the flags and
 * constraints as they were.
 */
package com.example.oriondating.components.messaging.sdk.media

import com.example.oriondating.components.messaging.sdk.config.getMediaConstraintsConfig
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.webrtc.AudioTrack
import org.webrtc.MediaConstraints
import org.webrtc.VideoTrack
import timber.log.Timber

object GlobalStateContainer {
    private const val TAG = "MediaStateContainer"

    // Perfect Negotiation state
    private val _isPolite = MutableStateFlow(true)
    val isPolite: StateFlow<Boolean> = _isPolite.asStateFlow()

    private val _isOnCall = MutableStateFlow(false)
    val isOnCall: StateFlow<Boolean> = _isOnCall.asStateFlow()

    private val _isBusy = MutableStateFlow(false)
    val isBusy: StateFlow<Boolean> = _isBusy.asStateFlow()

    /**
     * Built once, when the object is initialized, from getMediaConstraintsConfig. No method here
     * replaces it, so it keeps that value for the life of the process.
     */
    private val _mediaConstraintsFlow = MutableStateFlow<MediaConstraints>(getMediaConstraintsConfig())
    private val mediaConstraintsFlow: StateFlow<MediaConstraints> = _mediaConstraintsFlow.asStateFlow()

    private val _remoteVideoTrackFlow = MutableStateFlow<VideoTrack?>(null)
    private val remoteVideoTrackFlow: StateFlow<VideoTrack?> = _remoteVideoTrackFlow.asStateFlow()

    private val _remoteAudioTrackFlow = MutableStateFlow<AudioTrack?>(null)
    private val remoteAudioTrackFlow: StateFlow<AudioTrack?> = _remoteAudioTrackFlow.asStateFlow()

    private val _localVideoTrackFlow = MutableStateFlow<VideoTrack?>(null)
    private val localVideoTrackFlow: StateFlow<VideoTrack?> = _localVideoTrackFlow.asStateFlow()

    private val _localAudioTrackFlow = MutableStateFlow<AudioTrack?>(null)
    private val localAudioTrackFlow: StateFlow<AudioTrack?> = _localAudioTrackFlow.asStateFlow()

    fun observeRemoteVideoTrack(): StateFlow<VideoTrack?> = remoteVideoTrackFlow
    fun observeRemoteAudioTrack(): StateFlow<AudioTrack?> = remoteAudioTrackFlow
    fun observeLocalVideoTrack(): StateFlow<VideoTrack?> = localVideoTrackFlow
    fun observeLocalAudioTrack(): StateFlow<AudioTrack?> = localAudioTrackFlow

    /**
     * Remote setters take non-null tracks, so only releaseResources can clear the remote flows.
     */
    fun updateRemoteVideoTrack(track: VideoTrack) {
        _remoteVideoTrackFlow.value = track
        Timber.tag(TAG).d("Update Remote Video Track")
    }

    fun updateRemoteAudioTrack(track: AudioTrack) {
        _remoteAudioTrackFlow.value = track
    }

    fun updateLocalVideoTrack(track: VideoTrack?) {
        _localVideoTrackFlow.value = track
        Timber.tag(TAG).d("Update Local Video Track")
    }

    fun updateLocalAudioTrack(track: AudioTrack?) {
        _localAudioTrackFlow.value = track
    }

    fun updateIsPolite(isPolite: Boolean) {
        _isPolite.value = isPolite
    }

    fun updateIsOnCall(isOnCall: Boolean) {
        _isOnCall.value = isOnCall
    }

    fun updateIsBusy(isBusy: Boolean) {
        _isBusy.value = isBusy
    }

    fun observeMediaConstraints(): StateFlow<MediaConstraints> = mediaConstraintsFlow

    /**
     * Calls nothing on the tracks themselves; it only drops the references held here.
     */
    fun releaseResources() {

        // Limpar os valores
        _remoteVideoTrackFlow.value = null
        _remoteAudioTrackFlow.value = null
        _localVideoTrackFlow.value = null
        _localAudioTrackFlow.value = null
    }
}
