/*
 * Runs one WebRTC video call over a signaling client, tied to an Android lifecycle. initialize
 * registers this object as the signaling client's event sink. It then builds the peer connection
 * factory, media, negotiation and connection-quality components in a background coroutine, and the
 * call methods pass ensureInitialized only after that finishes. startCall and acceptCall create
 * the peer connection and local media, endCall tears them down, and remote descriptions and ICE
 * candidates arrive through the SignalingEventsI callbacks. Work on the peer connection runs in
 * coroutines ordered by one mutex, and the owner's onDestroy releases everything and cancels the
 * scope.
 */
package com.example.oriondating.components.messaging.sdk.videocallsdk

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.example.oriondating.components.messaging.sdk.ConnectionQualityManager
import com.example.oriondating.components.messaging.sdk.PermissionManager
import com.example.oriondating.components.messaging.sdk.call.enums.CallMode
import com.example.oriondating.components.messaging.sdk.config.getIceServers
import com.example.oriondating.components.messaging.sdk.connection.NegotiationHandler
import com.example.oriondating.components.messaging.sdk.connection.PeerConnectionObserver
import com.example.oriondating.components.messaging.sdk.media.AudioRoutingManager
import com.example.oriondating.components.messaging.sdk.media.GlobalStateContainer
import com.example.oriondating.components.messaging.sdk.media.MediaManager
import com.example.oriondating.components.messaging.sdk.signaling.SignalingClientI
import com.example.oriondating.components.messaging.sdk.signaling.SignalingEventsI
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.SessionDescription
import timber.log.Timber

/**
 * Acts as the signaling event sink, a lifecycle observer of lifecycleOwner and the public call API
 * at once; the activity is used only to build the permission manager.
 */
class OrionVideoSDK(
    private val context: Context,
    private val activity: ComponentActivity,
    private val lifecycleOwner: LifecycleOwner
) : SignalingEventsI, DefaultLifecycleObserver, VideoCallSDKI {

    // Component declarations
    private lateinit var mediaManager: MediaManager
    private lateinit var signalingClient: SignalingClientI
    /**
     * Null until startCall or acceptCall creates it, and null again after endCall; every use goes
     * through ?., so a call that arrives with no connection leaves it untouched.
     */
    private var peerConnection: PeerConnection? = null
    private lateinit var peerConnectionFactory: PeerConnectionFactory
    private lateinit var negotiationHandler: NegotiationHandler
    /**
     * Stored here and passed on to the signaling client by setRecipient; nothing else in this
     * class reads it.
     */
    private var recipientId: String = ""

    private lateinit var permissionManager: PermissionManager
    private lateinit var connectionQualityManager: ConnectionQualityManager
    private lateinit var audioRoutingManager: AudioRoutingManager

    /**
     * One EGL context is shared by the encoder and decoder factories, the media manager and,
     * through getEglBaseContext, any renderer; only releaseResources frees it.
     */
    private val eglBase = EglBase.create()

    /**
     * SupervisorJob keeps an exception thrown in one launched block from cancelling the other
     * coroutines in this scope. The handler reports such an exception (a failed setup, start,
     * negotiation or end), which would otherwise end the app.
     */
    private val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default +
        CoroutineExceptionHandler { _, e -> Timber.tag(TAG).e(e, "Video call SDK failure") })
    /**
     * Set to true only as the last step of initializeComponents, after every lateinit component is
     * assigned, so passing ensureInitialized means those fields can be read.
     */
    private val isInitialized = AtomicBoolean(false)
    /**
     * Orders setup, call start, accept, end, negotiation and remote signaling handling; the media
     * toggles and releaseResources do not take it.
     */
    private val sdkMutex = Mutex()

    /**
     * Returns before setup completes, because the components are built in a launched coroutine. A
     * call method used before then throws IllegalStateException from ensureInitialized.
     */
    override fun initialize(signalingClient: SignalingClientI) {
        this.signalingClient = signalingClient
        signalingClient.init(this)

        // Initialize core components
        permissionManager = PermissionManager(activity).apply {
            initialize { _ -> }
        }

        // Register lifecycle observer
        lifecycleOwner.lifecycle.addObserver(this)

        // Initialize rest of components
        coroutineScope.launch {
            try {
                initializeComponents()
                Timber.tag(TAG).d("SDK initialized successfully")
            } catch (e: Exception) {
                Timber.tag(TAG).e(e, "Failed to initialize SDK")
                throw SDKInitializationException("Failed to initialize SDK", e)
            }
        }
    }

    /**
     * Holds the mutex for the whole setup, so a remote event that passes ensureInitialized cannot
     * overlap the assignment of these fields.
     */
    private suspend fun initializeComponents() = withContext(Dispatchers.Default) {
        sdkMutex.withLock {
            connectionQualityManager = ConnectionQualityManager()
            audioRoutingManager = AudioRoutingManager(context)

            initializePeerConnectionFactory(eglBase.eglBaseContext)
            mediaManager = MediaManager(context, eglBase.eglBaseContext, peerConnectionFactory)
            negotiationHandler = NegotiationHandler(signalingClient)
            isInitialized.set(true)
        }
    }

    private fun initializePeerConnectionFactory(eglBaseContext: EglBase.Context) {
        // This guard means the factory is built at most once per instance, even if setup runs
        // again.
        if (::peerConnectionFactory.isInitialized) return

        val options = PeerConnectionFactory.InitializationOptions
            .builder(context.applicationContext)
            .setEnableInternalTracer(true)
            .setFieldTrials("WebRTC-H264HighProfile/Enabled/")
            .createInitializationOptions()

        // The static initialize must come before the builder is used, so the field trial set above
        // is in force when the factory is made.
        PeerConnectionFactory.initialize(options)
        peerConnectionFactory = PeerConnectionFactory.builder()
            .setOptions(PeerConnectionFactory.Options())
            .setVideoEncoderFactory(DefaultVideoEncoderFactory(eglBaseContext, true, true))
            .setVideoDecoderFactory(DefaultVideoDecoderFactory(eglBaseContext))
            .createPeerConnectionFactory()
    }

    /**
     * Unified Plan is the SDP format in use. Continual gathering keeps collecting candidates after
     * the first set, and ECDSA is the certificate key type for DTLS.
     */
    private fun createRTCConfiguration() = PeerConnection.RTCConfiguration(getIceServers()).apply {
        sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
        continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY
        keyType = PeerConnection.KeyType.ECDSA
    }

    private fun createPeerConnection() {
        try {
            val rtcConfig = createRTCConfiguration()
            // The lambda is a callback the observer can invoke to start negotiation. It launches
            // startNegotiation, which then waits for sdkMutex.
            val observer = PeerConnectionObserver(coroutineScope,
                { coroutineScope.launch { startNegotiation() } },
                signalingClient
            )
            peerConnection = peerConnectionFactory.createPeerConnection(
                rtcConfig,
                observer
            )?.also { attachConnectionQualityManager(it) }

        } catch (e: Exception) {
            // The failure is only logged, and peerConnection keeps its earlier value, so callers
            // reach it through ?.let.
            Timber.tag(TAG).e("Could not create peer connection")
        }
    }

    private fun attachConnectionQualityManager(peerConnection: PeerConnection) {
        connectionQualityManager.setPeerConnection(peerConnection)
        // Monitoring runs in its own coroutine, so the caller, which holds sdkMutex, is not held
        // up by it.
        coroutineScope.launch {
            connectionQualityManager.startMonitoring()
            Timber.tag(TAG).d("Connection quality monitoring started")
        }
    }


    /**
     * Creates the connection and local media but sends no offer itself; here, negotiation starts
     * only from the observer's callback or from the remote side.
     */
    override fun startCall(callMode : CallMode) {
        ensureInitialized()
        coroutineScope.launch {
            sdkMutex.withLock {
                try {
                    createPeerConnection()
                    peerConnection?.let { mediaManager.initializeLocalMedia(it) }
                } catch (e: Exception) {
                    Timber.tag(TAG).e(e,"Error starting call")
                    throw CallStartException("Failed to start call", e)
                }
            }
        }
    }
    override fun acceptCall() {
        ensureInitialized()
        coroutineScope.launch {
            sdkMutex.withLock {
                try {
                    createPeerConnection()
                    peerConnection?.let { mediaManager.initializeLocalMedia(it) }
                    Timber.tag(TAG).d("Starting webrtc negotiation")
                    // The accepting side sets the polite flag to false before negotiating, and
                    // endCall sets it back to true.
                    GlobalStateContainer.updateIsPolite(false)
                    // startNegotiation only launches a coroutine, and that coroutine waits on the
                    // sdkMutex held here. The offer is therefore made after this block releases
                    // the lock.
                    startNegotiation()
                } catch (e: Exception) {
                    Timber.tag(TAG).e(e,"Error starting call")
                    throw CallStartException("Failed to start call", e)
                }
            }
        }
    }


    override fun endCall() {
        ensureInitialized()
        coroutineScope.launch {
            sdkMutex.withLock {
                try {
                    // Monitoring stops before the connection closes, so the quality manager does
                    // not poll a closed connection.
                    connectionQualityManager.stopMonitoring()
                    peerConnection?.close()
                    // Closing stops the connection; disposing frees its native side.
                    peerConnection?.dispose()
                    // Cleared so later signaling events skip the old connection and the next start
                    // or accept builds a new one.
                    peerConnection = null
                    mediaManager.releaseResources()
                    // Resetting negotiation state and the shared container lets the next call
                    // begin from a fresh state.
                    negotiationHandler.resetNegotiationState()
                    GlobalStateContainer.updateIsPolite(true)
                    GlobalStateContainer.releaseResources()
                    Timber.tag(TAG).d("Call ended successfully")
                } catch (e: Exception) {
                    Timber.tag(TAG).e(e, "Error ending call")
                    throw CallEndException("Failed to end call", e)
                }
            }
        }
    }


    /**
     * Suspend only by signature: it returns once the launch is queued, without waiting for the
     * negotiation or for the lock.
     */
    override suspend fun startNegotiation() {
        ensureInitialized()
        coroutineScope.launch {
            sdkMutex.withLock {
                try {
                    Timber.tag(TAG).d("Attempting to initiate negotiation")
                    negotiationHandler.initiateNegotiation(peerConnection)
                    Timber.tag(TAG).d("Negotiation initiated successfully")
                } catch (e: Exception) {
                    Timber.tag(TAG).e(e, "Error initiating negotiation")
                    throw NegotiationException("Failed to start negotiation", e)
                }
            }
        }
    }

    /**
     * The toggles do not take sdkMutex, so they can run alongside a start or an end.
     */
    override fun toggleAudio() {
        ensureInitialized()
        coroutineScope.launch {
            mediaManager.toggleAudioMute()
        }
    }

    override fun toggleVideo() {
        ensureInitialized()
        coroutineScope.launch {
            mediaManager.toggleVideoMute()
        }
    }

    override fun switchCamera() {
        ensureInitialized()
        coroutineScope.launch {
            mediaManager.switchCamera()
        }
    }

    override fun toggleScreenCast() {
    }

    override fun toggleSpeakerphone() {
        ensureInitialized()
        coroutineScope.launch {
            mediaManager.toggleSpeakerPhone()
        }
    }

    /**
     * Does not call ensureInitialized, but it reads the lateinit signalingClient, so calling it
     * before initialize throws UninitializedPropertyAccessException.
     */
    override fun setRecipient(recipientId: String) {
        this.recipientId = recipientId
        signalingClient.setRecipient(recipientId)
    }

    override fun getEglBaseContext(): EglBase.Context {
        return eglBase.eglBaseContext
    }

    /**
     * Takes no mutex, so it can run while a call or negotiation block is still in progress.
     */
    override fun releaseResources() {
        coroutineScope.launch {
            // An owner destroyed before setup finished, or after it failed, has no media manager
            // nor factory yet.
            if (::mediaManager.isInitialized) mediaManager.releaseResources()
            // The shared container is released here as well as in endCall, in case the owner is
            // destroyed during a call.
            GlobalStateContainer.releaseResources()
            peerConnection?.dispose()
            if (::peerConnectionFactory.isInitialized) peerConnectionFactory.dispose()
            eglBase.release()
            // The cancel comes last because this block runs in the same scope. After it, any
            // coroutine this object launches is cancelled before its body runs.
            coroutineScope.cancel()
            Timber.tag(TAG).d("All resources released")
        }
    }

    // SignalingEvents implementation
    // Each handler asks for the mutex at once (UNDISPATCHED), on the thread that delivers the events,
    // so a candidate that follows a description is added after it, as the peer sent them.
    override fun onRemoteSessionReceived(sessionDescription: SessionDescription) {
        ensureInitialized()
        coroutineScope.launch(start = CoroutineStart.UNDISPATCHED) {
            sdkMutex.withLock {
                Timber.tag(TAG).d("Handling remote description: %s", sessionDescription.type)
                // This block has no try, so a failure here goes to the scope's exception handler.
                negotiationHandler.handleRemoteSession(peerConnection, sessionDescription)
                Timber.tag(TAG).d("Remote description handled")
            }
        }
    }

    override fun onRemoteIceCandidateReceived(iceCandidate: IceCandidate) {
        ensureInitialized()
        coroutineScope.launch(start = CoroutineStart.UNDISPATCHED) {
            sdkMutex.withLock {
                try {
                    // A candidate that arrives while there is no peer connection is dropped.
                    peerConnection?.addIceCandidate(iceCandidate)

                    Timber.tag(TAG).d("ICE candidate added successfully")
                } catch (e: Exception) {
                    Timber.tag(TAG).e(e, "Error adding ICE candidate")
                    throw IceCandidateException("Failed to add ICE candidate", e)
                }
            }
        }
    }


    /**
     * Ties cleanup to the lifecycle owner registered in initialize, so destroying the activity
     * frees the native WebRTC and EGL resources.
     */
    override fun onDestroy(owner: LifecycleOwner) {
        super.onDestroy(owner)
        releaseResources()
    }
    /**
     * Throws on the caller's thread before anything is launched, so the failure reaches the caller
     * and not the scope's handler.
     */
    private fun ensureInitialized() {
        if (!isInitialized.get()) {
            Timber.tag(TAG).e("SDK is not initialized. Call initialize first")
            throw IllegalStateException("SDK is not initialized. Call initialize() first.")
        }
    }

    companion object {
        private const val TAG = "OrionVideoSDK"
    }
}
