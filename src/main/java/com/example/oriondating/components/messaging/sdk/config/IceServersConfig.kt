/*
 * A single public STUN server used for ICE in every connection configuration.
 */
package com.example.oriondating.components.messaging.sdk.config

import org.webrtc.PeerConnection

val iceServers = listOf(
    PeerConnection.IceServer
        .builder("stun:stun.l.google.com:19302")
        .createIceServer()
)
