/*
 * Handles WebRTC peer-connection callbacks by sending each local ICE candidate to the signaling
 * client, putting remote audio and video tracks into GlobalStateContainer, and setting the shared
 * isOnCall flag from the connection state. ICE recovery depends on state. DISCONNECTED starts a
 * delayed restart. FAILED restarts at once. CONNECTED cancels any pending restart and removes the
 * IceRestart constraint. A restart adds that constraint to the shared media constraints, then
 * calls onNegotiationNeeded directly. Ordinary renegotiation requests pass through only while
 * isOnCall is true.
 */
package com.example.oriondating.components.messaging.sdk.connection

import android.util.Log
import com.example.oriondating.components.messaging.sdk.media.GlobalStateContainer
import com.example.oriondating.components.messaging.sdk.signaling.SignalingClientI
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.webrtc.AudioTrack
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection
import org.webrtc.RtpTransceiver
import org.webrtc.VideoTrack
import timber.log.Timber

/**
 * The onNegotiationNeeded callback is run inside coroutines launched on coroutineScope, both for
 * ICE restarts and for renegotiation while on a call.
 */
class PeerConnectionObserver(
    private val coroutineScope: CoroutineScope,
    private val onNegotiationNeeded: () -> Unit,
    private val signalingClient: SignalingClientI
) : IPeerConnectionObserver {

    /**
     * Holds at most one pending delayed restart. Scheduling replaces it and cancelling sets it to
     * null.
     */
    private var iceRestartTimer: Timer? = null
    private var renegotiationJob: Job? = null
    /**
     * Stays true from the moment a restart claims it until the coroutine that restart launched has
     * finished.
     */
    private val isRestartingIce = AtomicBoolean(false)

    companion object {

        private const val TAG = "PeerConnectionObserver"
        // Milliseconds a DISCONNECTED connection gets to recover on its own before the restart
        // runs.
        private const val ICE_RESTART_DELAY = 5000L // 5 seconds delay before ICE restart

    }

    override fun onIceCandidate(iceCandidate: IceCandidate) {
        Timber.tag(TAG).d("New ICE candidate: %s", iceCandidate.sdp)
        // Each candidate is sent as soon as it is gathered, with no buffering or batching.
        signalingClient.sendIceCandidate(iceCandidate)
    }

    override fun onConnectionChange(newState: PeerConnection.PeerConnectionState) {
        // Moves the isOnCall update onto the Main dispatcher, whatever thread delivered the
        // callback.
        coroutineScope.launch(Dispatchers.Main) {
            updateConnectionState(newState)

            Timber.tag(TAG).d("Connection state changed to: %s", newState)
        }
    }

    private fun updateRemoteMediaStateContainer(
        track: MediaStreamTrack,
        streamId: String
    ) {
        // Chooses by runtime track type. Video and audio tracks replace the remote track stored in
        // the shared container, and any other kind is only logged.
        when (track) {
            is VideoTrack -> {
                GlobalStateContainer.updateRemoteVideoTrack(track)
                Timber.tag(TAG).d("Added remote video track. Stream ID: %s", streamId)
            }

            is AudioTrack -> {
                GlobalStateContainer.updateRemoteAudioTrack(track)
                Timber.tag(TAG).d("Added remote audio track. Stream ID: %s", streamId)
            }

            else -> Timber.tag(TAG)
                .w("Received unknown or unsupported track type. Track ID: ${track.id()}, Stream ID: $streamId")
        }
    }

    override fun onTrack(transceiver: RtpTransceiver?) {
        // A null transceiver, receiver or track all end up in the warning branch.
        val track = transceiver?.receiver?.track()
        if (track != null) {
            // The receiver's id is what gets logged and passed on as the stream ID.
            val streamId = transceiver.receiver.id()
            Timber.tag(TAG)
                .d("onTrack: streamId $streamId, track kind: ${track.kind()}, track ID: ${track.id()}")
            updateRemoteMediaStateContainer(track, streamId)
        } else {
            Timber.tag(TAG).w("Received null track in onTrack")
        }
    }


    override fun onSignalingChange(state: PeerConnection.SignalingState?) {
        Timber.tag(TAG).d("Signaling state changed to: %s", state)
    }

    override fun onIceConnectionChange(state: PeerConnection.IceConnectionState?) {
        Timber.tag(TAG).d("ICE connection state changed to: %s", state)
        // The state also drives the restart policy, not just logging.
        handleIceConnectionStateChange(state)
    }

    override fun onIceConnectionReceivingChange(receiving: Boolean) {
        Timber.tag(TAG).d("ICE connection receiving changed to: %s", receiving)
    }

    override fun onIceGatheringChange(state: PeerConnection.IceGatheringState?) {
        Timber.tag(TAG).d("ICE gathering state changed to: %s", state)
    }

    override fun onIceCandidatesRemoved(candidates: Array<IceCandidate>?) {
        Log.d(TAG, "ICE candidates removed: ${candidates?.size ?: 0}")
    }

    override fun onAddStream(stream: MediaStream?) {
        Timber.tag(TAG).d("Stream added: %s", stream?.id)
    }

    override fun onRemoveStream(stream: MediaStream?) {
        Timber.tag(TAG).d("Stream removed: %s", stream?.id)
    }


    override fun onDataChannel(dataChannel: DataChannel?) {
        Timber.tag(TAG).d("Data channel added: %s", dataChannel?.label())
    }

    private fun handleIceConnectionStateChange(state: PeerConnection.IceConnectionState?) {
        // For example, DISCONNECTED followed by CONNECTED within 5 s cancels the timer and no
        // restart happens. If the connection stays disconnected, restartIce runs at 5 s. All other
        // states, including null, leave the timer and the constraint unchanged.
        when (state) {
            PeerConnection.IceConnectionState.DISCONNECTED -> {
                Timber.tag(TAG).w("ICE connection disconnected, scheduling restart")
                scheduleIceRestart()
            }

            PeerConnection.IceConnectionState.FAILED -> {
                Timber.tag(TAG).e("ICE connection failed, initiating immediate restart")
                restartIce()
            }

            PeerConnection.IceConnectionState.CONNECTED -> {
                Timber.tag(TAG).d("ICE connection restored")
                cancelIceRestart()
                // The restart's offer is out and ICE is back, so later offers are plain again.
                resetIceRestartConfig()
            }

            else -> {
            }
        }
    }

    private fun scheduleIceRestart() {
        // Cancelling first ensures a second DISCONNECTED restarts the 5 s countdown instead of
        // adding a second timer.
        cancelIceRestart() // Cancel any existing timer
        // Each schedule creates a new Timer, and with it a new background thread.
        iceRestartTimer = Timer().apply {
            schedule(object : TimerTask() {
                override fun run() {
                    restartIce()
                    // Its one task has run, so this timer's thread ends.
                    this@apply.cancel()
                }
            }, ICE_RESTART_DELAY)
        }
    }

    private fun cancelIceRestart() {
        // Cancelling a timer that has already run or been cancelled has no effect, so this is fine
        // to call at any time.
        iceRestartTimer?.cancel()
        iceRestartTimer = null
    }

    private fun restartIce() {
        // getAndSet checks and claims the flag in one step, so a FAILED callback and the timer
        // firing together start only one restart. The flag is cleared in finally even if
        // configuration throws. The IceRestart constraint stays until ICE is connected again, so
        // the offer that negotiation makes (after this returns) carries it.
        if (isRestartingIce.getAndSet(true)) {
            Timber.tag(TAG).d("ICE restart already in progress, skipping")
            return
        }

        // Runs on the scope's own dispatcher, and the flag is released only when this coroutine
        // ends.
        coroutineScope.launch {
            try {
                Timber.tag(TAG).d("Initiating ICE restart")
                configureIceRestart()
                onNegotiationNeeded()
                Timber.tag(TAG).d("ICE restart negotiation started")
            } catch (e: Exception) {
                Timber.tag(TAG).e(e, "Error during ICE restart")
                // On failure the constraint is removed, so later offers do not ask for a restart.
                resetIceRestartConfig()
            } finally {
                isRestartingIce.set(false)
            }
        }
    }

    private fun configureIceRestart() {
        // Changes the shared constraints object in place. If that value or its mandatory list is
        // null, nothing is added.
        GlobalStateContainer.observeMediaConstraints().value?.mandatory?.add(
            MediaConstraints.KeyValuePair(
                "IceRestart",
                "true"
            )
        )
    }

    private fun resetIceRestartConfig() {
        // removeAll drops every IceRestart entry, so duplicates left by repeated restarts are all
        // cleared.
        GlobalStateContainer.observeMediaConstraints().value?.mandatory?.removeAll {
            it.key == "IceRestart"
        }
    }

    override fun onRenegotiationNeeded() {
        Timber.tag(TAG).d("Renegotiation needed")


        // isOnCall becomes true only once the connection state reaches CONNECTED, so negotiation
        // requests before then are logged and dropped. ICE restarts skip this check because they
        // call onNegotiationNeeded themselves.
        if (GlobalStateContainer.isOnCall.value) {
            coroutineScope.launch {
                Timber.tag(TAG)
                    .d("Initiating renegotiation: PeerConnectionObserver")
                onNegotiationNeeded()
            }
        } else {
            coroutineScope.launch {
                Timber.tag(TAG).d("Not renegotiation since non in call: PeerConnectionObserver")
            }
        }

    }


    override fun updateConnectionState(newState: PeerConnection.PeerConnectionState) {
        // Every state other than CONNECTED sets the flag to false, DISCONNECTED included. This
        // also blocks ordinary renegotiation until the connection comes back.
        GlobalStateContainer.updateIsOnCall(newState == PeerConnection.PeerConnectionState.CONNECTED)
    }
}
