/*
 * Runs the SDP offer/answer exchange for a WebRTC PeerConnection using perfect-negotiation rules,
 * with politeness read from GlobalStateContainer. The two public entry points, initiateNegotiation
 * and handleRemoteSession, switch to Dispatchers.Default and take one shared Mutex, so outgoing
 * offers and incoming descriptions are handled one at a time, each bounded by
 * negotiationTimeoutMs. The private helpers turn the callback-style SdpObserver APIs into
 * suspending calls that resume with a value or throw. Most failures trigger a rollback of the
 * local description and are reported as NegotiationResult.Error. resetNegotiationState returns
 * this side to the polite role with cleared flags.
 */
package com.example.oriondating.components.messaging.sdk.connection

import com.example.oriondating.components.messaging.sdk.config.mediaConstraintsConfig
import com.example.oriondating.components.messaging.sdk.media.GlobalStateContainer
import com.example.oriondating.components.messaging.sdk.signaling.SignalingClientI
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import timber.log.Timber

/**
 * negotiationTimeoutMs bounds each public call separately and defaults to 10000 ms; every call on
 * the handler goes through one signalingClient.
 */
class NegotiationHandler(
    private val signalingClient: SignalingClientI,
    private val negotiationTimeoutMs: Long = 10000
) {

    /**
     * Shared by both public entry points so that offer creation and remote-description handling
     * never interleave on the same connection; Mutex is not reentrant, so code run while it is
     * held must not call either entry point again.
     */
    private val negotiationLock = Mutex()

    // Perfect-negotiation flags: the polite peer rolls back on collision, the impolite peer ignores the remote offer.
    private val isMakingOffer = AtomicBoolean(false)
    /**
     * Recomputed from scratch for every incoming offer in handleRemoteOffer and cleared by
     * resetNegotiationState.
     */
    private val shouldIgnoreOffer = AtomicBoolean(false)

    /**
     * A null connection yields an Error result instead of an exception, so callers only need to
     * inspect the returned NegotiationResult.
     */
    suspend fun initiateNegotiation(peerConnection: PeerConnection?): NegotiationResult = withContext(Dispatchers.Default) {
        if (peerConnection == null) {
            Timber.tag(TAG).e("PeerConnection is null")
            return@withContext NegotiationResult.Error(IllegalStateException("PeerConnection is null"))
        }
        Timber.tag(TAG).d("Starting the negotiation: Negotiation Handler")
        negotiationLock.withLock {
            // If negotiate is still suspended when the timeout expires (for example, a createOffer
            // callback that never fires), the block returns null after 10000 ms by default. The
            // elvis branch then rolls back and reports a TimeoutException; that rollback runs
            // outside the timeout.
            withTimeoutOrNull(negotiationTimeoutMs) {
                negotiate(peerConnection)
            } ?: run {
                Timber.tag(TAG).e("Negotiation timed out")
                rollback(peerConnection)
                NegotiationResult.Error(TimeoutException("Negotiation timed out"))
            }
        }
    }

    private suspend fun negotiate(pc: PeerConnection): NegotiationResult {
        // Held true for the whole offer attempt and cleared in finally, which runs on every exit
        // path, including the early returns below.
        isMakingOffer.set(true)
        try {
            val offer = createOffer(pc, mediaConstraintsConfig)
            // The state is checked after the offer exists and just before it is applied. An
            // impolite peer drops its own offer and still reports Success, so nothing is sent. A
            // polite peer first rolls back to STABLE and then applies the new offer.
            if (pc.signalingState() != PeerConnection.SignalingState.STABLE) {
                if (!GlobalStateContainer.isPolite.value) {
                    Timber.tag(TAG).d("Impolite peer ignoring own offer due to unstable state.")
                    return NegotiationResult.Success
                } else {
                    Timber.tag(TAG).d("Polite peer detected unstable state, rolling back.")
                    if (!rollback(pc)) {
                        return NegotiationResult.Error(IllegalStateException("Rollback failed"))
                    }
                }
            }
            // The local description is set before sending, so the connection is already in
            // HAVE_LOCAL_OFFER when the answer arrives; handleRemoteAnswer requires that state.
            setLocalDescription(pc, offer)
            signalingClient.sendOffer(offer)
            Timber.tag(TAG).d("Offer sent successfully")
            return NegotiationResult.Success
        } catch (e: Exception) {
            Timber.tag(TAG).e(e, "Error during negotiation")
            // The rollback result is ignored here; the exception that caused the failure is what
            // gets returned.
            rollback(pc)
            return NegotiationResult.Error(e)
        } finally {
            isMakingOffer.set(false)
        }
    }

    /**
     * Only OFFER and ANSWER are handled; any other type, such as PRANSWER or ROLLBACK, is returned
     * as an Error. Unlike initiateNegotiation, a timeout here does not roll back.
     */
    suspend fun handleRemoteSession(peerConnection: PeerConnection?, sessionDescription: SessionDescription): NegotiationResult = withContext(Dispatchers.Default) {
        if (peerConnection == null) {
            Timber.tag(TAG).e("PeerConnection is null")
            return@withContext NegotiationResult.Error(IllegalStateException("PeerConnection is null"))
        }
        Timber.tag(TAG).d("Handling remote session: ${sessionDescription.type}")
        negotiationLock.withLock {
            withTimeoutOrNull(negotiationTimeoutMs) {
                try {
                    when (sessionDescription.type) {
                        SessionDescription.Type.OFFER -> handleRemoteOffer(peerConnection, sessionDescription)
                        SessionDescription.Type.ANSWER -> handleRemoteAnswer(peerConnection, sessionDescription)
                        else -> {
                            Timber.tag(TAG).w("Unsupported SDP type: ${sessionDescription.type}")
                            NegotiationResult.Error(IllegalArgumentException("Unsupported SDP type: ${sessionDescription.type}"))
                        }
                    }
                } catch (e: Exception) {
                    Timber.tag(TAG).e(e, "Error handling remote session")
                    NegotiationResult.Error(e)
                }
            } ?: run {
                Timber.tag(TAG).e("Handling remote session timed out")
                NegotiationResult.Error(TimeoutException("Handling remote session timed out"))
            }
        }
    }

    private suspend fun handleRemoteOffer(pc: PeerConnection, offer: SessionDescription): NegotiationResult {
        Timber.tag(TAG).d("Received remote offer")
        // Example: this side has sent an offer, so the state is HAVE_LOCAL_OFFER, and a remote
        // offer arrives. That is a collision. An impolite peer ignores the offer and returns
        // Success; a polite peer rolls back and accepts it.
        val offerCollision = isMakingOffer.get() || pc.signalingState() != PeerConnection.SignalingState.STABLE
        shouldIgnoreOffer.set(!GlobalStateContainer.isPolite.value && offerCollision)
        if (shouldIgnoreOffer.get()) {
            Timber.tag(TAG).d("Ignoring offer due to collision and impolite peer")
            return NegotiationResult.Success
        }
        if (offerCollision) {
            Timber.tag(TAG).d("Offer collision detected. Attempting rollback.")
            if (!rollback(pc)) {
                return NegotiationResult.Error(IllegalStateException("Rollback failed"))
            }
        }
        // The steps must run in this order: the remote offer has to be applied before an answer
        // can be created, and the answer has to be set locally before it is sent.
        return try {
            setRemoteDescription(pc, offer)
            val answer = createAnswer(pc, mediaConstraintsConfig)
            setLocalDescription(pc, answer)
            signalingClient.sendAnswer(answer)
            Timber.tag(TAG).d("Answer sent successfully")
            NegotiationResult.Success
        } catch (e: Exception) {
            Timber.tag(TAG).e(e, "Error handling remote offer")
            rollback(pc)
            NegotiationResult.Error(e)
        }
    }

    private suspend fun handleRemoteAnswer(pc: PeerConnection, answer: SessionDescription): NegotiationResult {
        Timber.d("Received remote answer")
        // An answer is only meaningful while this side's offer is pending. A stale answer, for
        // example one arriving after a rollback, is dropped and reported as Success rather than as
        // an error.
        if (pc.signalingState() != PeerConnection.SignalingState.HAVE_LOCAL_OFFER) {
            Timber.tag(TAG).w("Received answer while not in HAVE_LOCAL_OFFER state, ignoring")
            return NegotiationResult.Success
        }
        return try {
            setRemoteDescription(pc, answer)
            Timber.tag(TAG).d("Remote answer set successfully")
            NegotiationResult.Success
        } catch (e: Exception) {
            Timber.tag(TAG).e(e, "Error handling remote answer")
            rollback(pc)
            NegotiationResult.Error(e)
        }
    }

    /**
     * Only the create callbacks resume the continuation; the set callbacks are left empty because
     * createOffer never reports through them. A create failure surfaces as an Exception that the
     * callers catch.
     */
    private suspend fun createOffer(pc: PeerConnection, constraints: MediaConstraints): SessionDescription = suspendCancellableCoroutine { continuation ->
        pc.createOffer(object : SdpObserver {
            override fun onCreateSuccess(sessionDescription: SessionDescription) {
                Timber.tag(TAG).d("Offer created successfully")
                continuation.resume(sessionDescription)
            }
            override fun onCreateFailure(error: String) {
                Timber.tag(TAG).e("Error creating offer: $error")
                continuation.resumeWithException(Exception("Error creating offer: $error"))
            }
            override fun onSetSuccess() {}
            override fun onSetFailure(error: String) {}
        }, constraints)
    }

    /**
     * Mirrors createOffer but for the answer; it must run after the remote offer has been applied.
     */
    private suspend fun createAnswer(pc: PeerConnection, constraints: MediaConstraints): SessionDescription = suspendCancellableCoroutine { continuation ->
        pc.createAnswer(object : SdpObserver {
            override fun onCreateSuccess(sessionDescription: SessionDescription) {
                Timber.tag(TAG).d("Answer created successfully")
                continuation.resume(sessionDescription)
            }
            override fun onCreateFailure(error: String) {
                Timber.tag(TAG).e("Error creating answer: $error")
                continuation.resumeWithException(Exception("Error creating answer: $error"))
            }
            override fun onSetSuccess() {}
            override fun onSetFailure(error: String) {}
        }, constraints)
    }

    /**
     * Only the set callbacks resume the continuation. This helper also applies the ROLLBACK
     * description used by rollback.
     */
    private suspend fun setLocalDescription(pc: PeerConnection, sessionDescription: SessionDescription) {
        suspendCancellableCoroutine<Unit> { continuation ->
            pc.setLocalDescription(object : SdpObserver {
                override fun onSetSuccess() {
                    Timber.tag(TAG).d("Local description set successfully")
                    continuation.resume(Unit)
                }
                override fun onSetFailure(error: String) {
                    Timber.tag(TAG).e("Error setting local description: $error")
                    continuation.resumeWithException(Exception("Error setting local description: $error"))
                }
                override fun onCreateSuccess(sdp: SessionDescription?) {}
                override fun onCreateFailure(error: String) {}
            }, sessionDescription)
        }
    }

    /**
     * Failures resume with an Exception, which handleRemoteOffer and handleRemoteAnswer catch and
     * follow with a rollback.
     */
    private suspend fun setRemoteDescription(pc: PeerConnection, sessionDescription: SessionDescription)  {
        suspendCancellableCoroutine<Unit> { continuation ->
            pc.setRemoteDescription(object : SdpObserver {
                override fun onSetSuccess() {
                    Timber.tag(TAG).d("Remote description set successfully")
                    continuation.resume(Unit)
                }
                override fun onSetFailure(error: String) {
                    Timber.tag(TAG).e("Error setting remote description: $error")
                    continuation.resumeWithException(Exception("Error setting remote description: $error"))
                }
                override fun onCreateSuccess(sdp: SessionDescription?) {}
                override fun onCreateFailure(error: String) {}
            }, sessionDescription)
        }
    }

    /**
     * Restores the previous signaling state by applying a ROLLBACK local description. Failure is
     * returned as false instead of thrown, so callers decide whether a failed rollback ends the
     * negotiation.
     */
    private suspend fun rollback(pc: PeerConnection): Boolean = withContext(Dispatchers.Default) {
        try {
            setLocalDescription(pc, SessionDescription(SessionDescription.Type.ROLLBACK, ""))
            Timber.tag(TAG).d("Local description rolled back successfully")
            true
        } catch (e: Exception) {
            Timber.e(e, "Error during rollback")
            false
        }
    }

    /**
     * Only the flags and the polite role are reset; the connection is not touched, and the Mutex
     * is not taken.
     */
    fun resetNegotiationState() {
        GlobalStateContainer.updateIsPolite(true)
        isMakingOffer.set(false)
        shouldIgnoreOffer.set(false)
        Timber.d("Negotiation state reset")
    }

    companion object {
        private const val TAG = "NegotiationHandler"
    }
}
