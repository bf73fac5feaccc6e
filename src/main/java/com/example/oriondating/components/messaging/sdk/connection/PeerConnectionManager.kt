/*
 * Lazily builds one WebRTC peer connection factory, with video encoders and decoders bound to the
 * given EGL context. It hands out new peer connections configured for unified plan, continual ICE
 * gathering and ECDSA certificates. Both public getters run the factory setup first, so callers
 * need no separate init step. Every connection shares one observer, which also receives the
 * signaling client.
 */
package com.example.oriondating.components.messaging.sdk.connection

import android.content.Context

import com.example.oriondating.components.messaging.sdk.config.iceServers
import com.example.oriondating.components.messaging.sdk.signaling.SignalingClientI

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory

class PeerConnectionManager(
    private val context: Context,
    private val signalingClient: SignalingClientI,
    private val eglBaseContext: EglBase.Context,
) {

    private var _peerConnectionFactory: PeerConnectionFactory? = null

    private val coroutineScope =
        CoroutineScope(Dispatchers.Default + SupervisorJob())

    /**
     * Built with an empty callback, and one instance is shared by every connection that
     * getPeerConnection creates.
     */
    private val peerConnectionObserver =
        PeerConnectionObserver(coroutineScope, {}, signalingClient)

    private fun initializePeerConnectionFactory(eglBaseContext: EglBase.Context) {
        // This guard makes setup run once, so the global initialize call happens only on first use
        // and later calls reuse the existing factory.
        if (_peerConnectionFactory != null) return

        // The field trial turns on H264 high profile, matching the final true flag passed to the
        // encoder factory below.
        val options = PeerConnectionFactory.InitializationOptions
            .builder(context.applicationContext)
            .setEnableInternalTracer(true)
            .setFieldTrials("WebRTC-H264HighProfile/Enabled/")
            .createInitializationOptions()

        PeerConnectionFactory.initialize(options)

        _peerConnectionFactory = PeerConnectionFactory
            .builder()
            .setOptions(PeerConnectionFactory.Options())
            .setVideoEncoderFactory(
                DefaultVideoEncoderFactory(eglBaseContext, true, true)
            )
            .setVideoDecoderFactory(
                DefaultVideoDecoderFactory(eglBaseContext)
            )
            .createPeerConnectionFactory()
    }

    fun getPeerConnectionFactory(): PeerConnectionFactory {
        initializePeerConnectionFactory(eglBaseContext)
        return _peerConnectionFactory
            ?: throw UninitializedPropertyAccessException("peerConnectionFactory")
    }

    /**
     * A fresh connection is created on every call and not cached; any exception during
     * configuration or creation yields null instead of propagating.
     */
    fun getPeerConnection(): PeerConnection? {
        return try {
            val configuration = createRTCConfiguration()
            initializePeerConnectionFactory(eglBaseContext)
            _peerConnectionFactory!!.createPeerConnection(
                configuration,
                peerConnectionObserver
            )
        } catch (e: Exception) {
            null
        }
    }

    private fun createRTCConfiguration(): PeerConnection.RTCConfiguration {
        return PeerConnection.RTCConfiguration(iceServers).apply {
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
            continualGatheringPolicy =
                PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY
            keyType = PeerConnection.KeyType.ECDSA
        }
    }

    companion object {
        private const val TAG = "PeerConnectionManager"
    }
}
