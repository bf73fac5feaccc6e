/*
 * Builds the local microphone and camera tracks for a WebRTC call, attaches them to a given
 * PeerConnection, and then lets the UI mute them, flip the camera and move audio between speaker
 * and earpiece. initializeLocalMedia creates the audio track first, then picks a camera, wires it
 * through a SurfaceTextureHelper and a video source, and starts capture; each new track is also
 * handed to GlobalStateContainer. One Mutex orders initialization, mute toggles, camera switches,
 * lifecycle pause and resume, and release, which all touch the shared LocalTracks holder and
 * capturer fields. Errors these paths catch are logged and passed to every registered
 * MediaManagerListener as a MediaError, as are mute, speaker and camera changes. As a lifecycle
 * observer it stops capture on pause, restarts it on resume and frees everything on destroy.
 */
package com.example.oriondating.components.messaging.sdk.media

import android.annotation.SuppressLint
import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import androidx.annotation.RequiresApi
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.example.oriondating.components.messaging.sdk.config.mediaConstraints
import java.util.concurrent.CopyOnWriteArraySet
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.EglBase
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpSender
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoCapturer
import org.webrtc.VideoSource
import org.webrtc.VideoTrack
import timber.log.Timber

/**
 * Lint's missing-permission checks are silenced for the whole class, so the camera and audio calls
 * below assume the needed permissions were granted before initializeLocalMedia or the speaker
 * toggles run.
 */
@SuppressLint("MissingPermission")
class MediaManager(
    private val context: Context,
    private val eglBaseContext: EglBase.Context,
    private val peerConnectionFactory: PeerConnectionFactory
) : DefaultLifecycleObserver {

    /**
     * A SupervisorJob keeps one failed coroutine launched from coroutineScope, such as a lifecycle
     * release, from cancelling the others.
     */
    private val job = SupervisorJob()
    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    /**
     * Scope used for the lifecycle launches; most suspend methods below switch to
     * Dispatchers.Default themselves, so their work runs there whichever scope calls them.
     */
    val coroutineScope: CoroutineScope = CoroutineScope(Dispatchers.IO + job)

    /**
     * Mutable holder for everything made during initialization; one instance is changed in place,
     * filled by the init methods and cleared by releaseResources.
     */
    private data class LocalTracks(
        var videoSource: VideoSource? = null,
        var videoTrack: VideoTrack? = null,
        var audioSource: AudioSource? = null,
        var audioTrack: AudioTrack? = null,
        var videoSender: RtpSender? = null,
        var audioSender: RtpSender? = null
    )

    private val localTracks = LocalTracks()

    /**
     * Set by initializeVideoTrack and cleared in releaseResources; onResume and switchCamera do
     * nothing while it is null.
     */
    private var videoCapturer: VideoCapturer? = null
    /**
     * Created in startCaptureInternal and passed to the capturer's initialize; disposed last
     * during release, after the capturer.
     */
    private var surfaceTextureHelper: SurfaceTextureHelper? = null

    /**
     * Kotlin's Mutex is not reentrant: helpers called while it is held (initializeAudioTrack,
     * initializeVideoTrack, stopCaptureInternal) must not take it again, or the caller suspends
     * forever.
     */
    private val mediaManagerMutex = Mutex()

    /**
     * Listeners are notified in insertion order. Adding the same listener twice returns false and
     * leaves one entry. Copy-on-write, since camera and error callbacks iterate it on their own
     * threads while the UI adds or removes.
     */
    private val mediaManagerListeners: MutableSet<MediaManagerListener> = CopyOnWriteArraySet()

    /**
     * Returns the set's add result, false when the listener was already registered.
     */
    fun addMediaManagerListener(listener: MediaManagerListener) = mediaManagerListeners.add(listener)

    fun removeMediaManagerListener(listener: MediaManagerListener) = mediaManagerListeners.remove(listener)


    /**
     * An exception from the audio step skips video entirely and becomes an InitializationError;
     * capture failures are caught inside startCaptureInternal and never reach this catch, so audio
     * stays set up when the camera fails.
     */
    suspend fun initializeLocalMedia(peerConnection: PeerConnection): Unit =
        withContext(Dispatchers.Default) {
            mediaManagerMutex.withLock {
                try {
                    // Initialize audio first
                    initializeAudioTrack(peerConnection)
                    // Then initialize video
                    initializeVideoTrack(peerConnection)
                } catch (e: Exception) {
                    Timber.tag(TAG).e(e, "Could not initialize the local media")
                    handleError(MediaError.InitializationError("Failed to initialize local media: ${e.message}"))
                }
            }
        }

    private suspend fun initializeAudioTrack(peerConnection: PeerConnection) =
        withContext(Dispatchers.Default) {
            localTracks.apply {
                // Shared config constraints shape the microphone source.
                audioSource = peerConnectionFactory.createAudioSource(mediaConstraints)
                audioTrack = peerConnectionFactory.createAudioTrack("audio_track", audioSource)

                // Nulls from the factory or addTrack become exceptions so the caller's catch
                // reports them; audioSource and audioTrack stay assigned in that case.
                val track = audioTrack ?: throw IllegalStateException("Failed to create audio track")
                track.setEnabled(true)
                val sender = peerConnection.addTrack(track)
                    ?: throw IllegalStateException("Failed to add audio track to peer connection")
                audioSender = sender
                updateMediaStateContainer(track)

                Timber.tag(TAG).d("Added local audio track to peer connection")
            }
        }

    private suspend fun initializeVideoTrack(peerConnection: PeerConnection) =
        withContext(Dispatchers.Default) {
            // The capturer is stored on the field before use so onResume, switchCamera and release
            // can reach it; a null result becomes an InitializationError and leaves the audio
            // track in place.
            videoCapturer = createCameraCapturer()
            Timber.tag(TAG).d("Created video capturer for local video track %s", videoCapturer)
            videoCapturer?.let { capturer ->
                startCaptureInternal(capturer, peerConnection)
            } ?: handleError(MediaError.InitializationError("Failed to create video capturer"))
        }

    /**
     * Walks devices in the enumerator's order and returns the first one that is front- or
     * back-facing and yields a capturer; devices of neither facing are skipped, and an empty list
     * returns null. E.g. with devices listed as [back, front], the back camera is taken.
     */
    private fun createCameraCapturer(): CameraVideoCapturer? {
        val enumerator = Camera2Enumerator(context)
        val deviceNames = enumerator.deviceNames

        for (deviceName in deviceNames) {
            when {
                enumerator.isFrontFacing(deviceName) ->
                    enumerator.createCapturer(deviceName, null)?.let {
                        return it
                    }
                enumerator.isBackFacing(deviceName) ->
                    enumerator.createCapturer(deviceName, null)?.let {
                        return it
                    }
            }
        }
        return null
    }

    /**
     * Publishes the track to GlobalStateContainer by its type; any other MediaStreamTrack subtype
     * is only logged.
     */
    private fun updateMediaStateContainer(track: MediaStreamTrack) {
        when (track) {
            is VideoTrack -> GlobalStateContainer.updateLocalVideoTrack(track)
            is AudioTrack -> GlobalStateContainer.updateLocalAudioTrack(track)
        }
        Timber.tag(TAG).d("Local ${track.kind()} track added")

    }

    /**
     * The helper and video source must exist before initialize, since the capturer is given both
     * the helper and the source's capturerObserver. The track is published to GlobalStateContainer
     * before addTrack, so a failed add still leaves it there. Any exception becomes a CaptureError
     * for listeners instead of propagating.
     */
    private fun startCaptureInternal(
        capturer: VideoCapturer,
        peerConnection: PeerConnection
    ) {
        try {
            // Initialize SurfaceTextureHelper
            surfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread", eglBaseContext)

            // Create VideoSource and get CapturerObserver
            localTracks.videoSource = peerConnectionFactory.createVideoSource(false)

            // Initialize the camera
            capturer.initialize(
                surfaceTextureHelper,
                context,
                localTracks.videoSource?.capturerObserver
            )
            // Requests 1280x720 at 30 fps; onResume restarts with the same values.
            capturer.startCapture(1280, 720, 30)

            localTracks.videoTrack = peerConnectionFactory.createVideoTrack("video_track", localTracks.videoSource)
            localTracks.videoTrack!!.let { track ->
                updateMediaStateContainer(track)
                localTracks.videoSender = peerConnection.addTrack(track)
                    ?: throw IllegalStateException("Failed to add video track to peer connection")
            }
            Timber.tag(TAG).d("Started video capture with ${capturer.javaClass.simpleName}")
        } catch (e: Exception) {
            handleError(MediaError.CaptureError("Failed to start video capture: ${e.message}"))
        }
    }

    /**
     * Logs, then calls each listener synchronously on the current thread, which may be a coroutine
     * worker or a camera callback thread.
     */
    private fun handleError(error: MediaError) {
        Timber.tag(TAG).e(error.message)
        mediaManagerListeners.forEach {
            it.onMediaError(error)
        }
    }

    //SPEAKER PHONE

    suspend fun toggleSpeakerPhone() = withContext(Dispatchers.Default) {
        // communicationDevice APIs exist from Android 12 (API 31, S); older versions fall back to
        // the deprecated speakerphone flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            toggleModernSpeakerPhone()
        } else {
            toggleLegacySpeakerPhone()
        }
    }

    @RequiresApi(Build.VERSION_CODES.S)
    private suspend fun toggleModernSpeakerPhone() = withContext(Dispatchers.Default) {

        if (audioManager.mode != AudioManager.MODE_IN_COMMUNICATION) {
            audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
        }

        val currentDevice = audioManager.communicationDevice
        // Speaker goes to earpiece; anything else, including a headset or no current device, goes
        // to speaker. E.g. a current TYPE_BUILTIN_SPEAKER targets the earpiece and listeners get
        // false.
        val targetDeviceType = if (currentDevice?.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
            AudioDeviceInfo.TYPE_BUILTIN_EARPIECE
        } else {
            AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
        }

        val targetDevice = audioManager
            .availableCommunicationDevices
            .firstOrNull { it.type == targetDeviceType }

        // With no device of the target type available, the route is unchanged and listeners are
        // not notified.
        if (targetDevice != null) {
            audioManager.setCommunicationDevice(targetDevice)
            Timber.tag(TAG).d("Speakerphone toggled: ${targetDevice.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER}")
            mediaManagerListeners.forEach { it.onSpeakerPhoneToggled(targetDevice.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) }
        } else {
            Timber.tag(TAG).e("Failed to toggle speakerphone")
        }
    }

    @Suppress("DEPRECATION")
    private suspend fun toggleLegacySpeakerPhone() = withContext(Dispatchers.Default) {
        // The flag is read back after setting, so the log and listeners see the value AudioManager
        // reports, not the requested one.
        audioManager.isSpeakerphoneOn = !audioManager.isSpeakerphoneOn
        Timber.tag(TAG).d("Speakerphone toggled: ${audioManager.isSpeakerphoneOn}")
        mediaManagerListeners.forEach { it.onSpeakerPhoneToggled(audioManager.isSpeakerphoneOn) }
    }

    suspend fun toggleAudioMute() = withContext(Dispatchers.Default) {
        // Listeners receive isMuted, the opposite of the track's new enabled state.
        toggleTrackState(localTracks.audioTrack) { isMuted ->
            mediaManagerListeners.forEach { it.onAudioMuteChanged(isMuted) }
        }
    }

    suspend fun toggleVideoMute() = withContext(Dispatchers.Default) {
        toggleTrackState(localTracks.videoTrack) { isMuted ->
            mediaManagerListeners.forEach { it.onVideoMuteChanged(isMuted) }
        }
    }


    /**
     * Under the mutex, flips enabled and reports the muted state: an enabled track becomes
     * disabled and the callback gets true. A null track, before initialization or after release,
     * is reported as a CaptureError and nothing else happens.
     */
    private suspend fun toggleTrackState(
        track: MediaStreamTrack?,
        listenerCallback: (Boolean) -> Unit
    ) = withContext(Dispatchers.Default) {
        mediaManagerMutex.withLock {
            if (track == null) {
                handleError(MediaError.CaptureError("Unknown track is not initialized"))
                // withLock is inline, so this return leaves withContext directly while withLock's
                // finally still releases the lock.
                return@withContext Unit
            }
            val newState = !track.enabled()
            // setEnabled reports whether the state changed, not the new state
            val changed = track.setEnabled(newState)
            // Runs even when changed is false, so listeners hear the intended state either way.
            listenerCallback(!newState)
            Timber.tag(TAG).d("${track.kind()} mute toggled: $changed")
            changed
        }

    }

    /**
     * Acts only when the stored capturer is a CameraVideoCapturer; with none, nothing happens and
     * no error is raised. The outcome comes only through the handler, not from switchCamera's
     * return, so the catch here covers just exceptions thrown while asking for the switch.
     */
    suspend fun switchCamera() =
        withContext(Dispatchers.Default) {
            mediaManagerMutex.withLock {
                try {
                    if (videoCapturer is CameraVideoCapturer) {
                        val cameraCapturer = videoCapturer as CameraVideoCapturer
                        val handler = object : CameraVideoCapturer.CameraSwitchHandler {
                            override fun onCameraSwitchDone(isFrontFacing: Boolean) {
                                mediaManagerListeners.forEach {
                                    it.onCameraSwitched(isFrontFacing)
                                }
                                Timber.tag(TAG).d("Camera switched: Front facing = $isFrontFacing")
                            }

                            override fun onCameraSwitchError(error: String?) {
                                handleError(MediaError.SwitchError("Camera switch failed: $error"))
                            }
                        }
                        cameraCapturer.switchCamera(handler)
                    }
                } catch (e: Exception) {
                    handleError(MediaError.SwitchError("Failed to switch camera: ${e.message}"))
                }
            }
        }

    /**
     * Pausing stops capture but keeps tracks and senders, so onResume can restart the same source.
     * Each asks for the mutex at once, on the lifecycle's thread, and the mutex serves in order, so
     * a quick pause and resume stop and then restart, never the other way round.
     */
    override fun onPause(owner: LifecycleOwner) {
        super.onPause(owner)
        coroutineScope.launch(start = CoroutineStart.UNDISPATCHED) {
            mediaManagerMutex.withLock { stopCaptureInternal() }
        }
    }

    /**
     * Restarts only when a capturer and video source exist, that is after initialization and
     * before release; otherwise resume does nothing.
     */
    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)
        coroutineScope.launch(start = CoroutineStart.UNDISPATCHED) {
            mediaManagerMutex.withLock {
                if (videoCapturer != null && localTracks.videoSource != null) {
                    videoCapturer?.startCapture(1280, 720, 30)
                }
            }
        }
    }

    /**
     * Release is launched with the default start, but it still waits for the mutex, so it comes
     * after any pause or resume already holding it.
     */
    override fun onDestroy(owner: LifecycleOwner) {
        super.onDestroy(owner)
        coroutineScope.launch {
            releaseResources()
        }
    }

    /**
     * Stops capture without touching tracks or senders; callers must already hold the mutex. An
     * error from stopCapture becomes a CaptureError instead of stopping the caller.
     */
    private suspend fun stopCaptureInternal() = withContext(Dispatchers.Default) {
        try {
            videoCapturer?.stopCapture()
            Timber.tag(TAG).d("Stopped video capture")
        } catch (e: Exception) {
            handleError(MediaError.CaptureError("Failed to stop capture: ${e.message}"))
        }
    }

    /**
     * Stops capture, disposes each track before its source, clears them, then disposes the
     * capturer and finally the helper it was initialized with. An exception partway through
     * reports a CaptureError and leaves the later fields as they were. After a full release,
     * onResume finds nothing to restart and mute toggles report an uninitialized track.
     */
    suspend fun releaseResources() =
        withContext(Dispatchers.Default) {
            mediaManagerMutex.withLock {
                try {
                    stopCaptureInternal()

                    // Dispose of media tracks and sources
                    localTracks.audioTrack?.dispose()
                    localTracks.audioSource?.dispose()
                    localTracks.videoTrack?.dispose()
                    localTracks.videoSource?.dispose()

                    localTracks.apply {
                        audioTrack = null
                        audioSource = null
                        videoTrack = null
                        videoSource = null
                    }

                    videoCapturer?.dispose()
                    videoCapturer = null

                    surfaceTextureHelper?.dispose()
                    surfaceTextureHelper = null

                    Timber.tag(TAG).d("All media resources released")
                } catch (e: Exception) {
                    Timber.tag(TAG).e("Failed to release resources: ${e.message}")
                    handleError(MediaError.CaptureError("Failed to release resources: ${e.message}"))
                }
            }
        }

    companion object {
        private const val TAG = "MediaManager"
    }
}
