package com.example.oriondating.components.messaging.sdk.config

import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection

/**
 * Constraints for offers and answers: receive audio and video. One instance, so a flag that is
 * added to it (an ICE restart) reaches the next offer.
 */
val mediaConstraintsConfig = MediaConstraints().apply {
    mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))
    mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"))
}

@JvmName("sharedMediaConstraintsConfig")
fun getMediaConstraintsConfig(): MediaConstraints = mediaConstraintsConfig

/**
 * Constraints for the microphone's audio source.
 */
val mediaConstraints = MediaConstraints().apply {
    mandatory.add(MediaConstraints.KeyValuePair("googEchoCancellation", "true"))
    mandatory.add(MediaConstraints.KeyValuePair("googNoiseSuppression", "true"))
}

fun getIceServers(): List<PeerConnection.IceServer> = iceServers
