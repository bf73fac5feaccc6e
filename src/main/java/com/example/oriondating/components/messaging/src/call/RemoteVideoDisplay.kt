/*
 * Shows the remote video filling the bounds given by the caller's modifier, or a dark gray panel
 * with centered waiting text while the track is null. Unlike the local view, it adds no border or
 * clipping.
 */
package com.example.oriondating.components.messaging.src.call

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import org.webrtc.EglBase
import org.webrtc.VideoTrack

@Composable
fun RemoteVideoDisplay(
    track: VideoTrack?,
    eglBaseContext: EglBase.Context,
    modifier: Modifier = Modifier
) {
    Box(modifier = modifier) {
        if (track != null) {
            // The mirror flag is fixed at false, so the remote picture is never flipped, whatever
            // controls the local side holds.
            VideoView(
                eglBaseContext = eglBaseContext,
                track = track,
                modifier = Modifier.fillMaxSize(),
                mirror = false
            )
        } else {
            // Show placeholder when no remote video
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.DarkGray)
            ) {
                Text(
                    text = "Waiting for remote video...",
                    modifier = Modifier.align(Alignment.Center),
                    color = Color.White
                )
            }
        }
    }
}
