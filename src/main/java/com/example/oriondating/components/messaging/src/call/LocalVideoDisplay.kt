/*
 * Draws the local camera preview inside a white-bordered, rounded, black frame. When a video track
 * is present, it is handed to VideoView along with the shared EGL context. When the track is null,
 * a dark gray panel with a crossed-out camera icon takes its place, so the frame keeps its size
 * either way.
 */
package com.example.oriondating.components.messaging.src.call

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.VideocamOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.example.oriondating.components.messaging.sdk.call.ControlState
import org.webrtc.EglBase
import org.webrtc.VideoTrack

@Composable
fun LocalVideoDisplay(
    track: VideoTrack?,
    controlState: ControlState,
    eglBaseContext: EglBase.Context,
    modifier: Modifier = Modifier
) {
    // The border comes before clip in the chain, so the outline is drawn at the box edge. Clip
    // then rounds the black background and the child content to the same 8dp corners.
    Box(
        modifier = modifier
            .border(2.dp, Color.White, RoundedCornerShape(8.dp))
            .clip(RoundedCornerShape(8.dp))
            .background(Color.Black)
    ) {
        if (track != null) {
            // Mirroring depends only on controlState.frontCamera. A true value gives an unmirrored
            // view and false gives a mirrored one.
            VideoView(
                eglBaseContext = eglBaseContext,
                track = track,
                modifier = Modifier.fillMaxSize(),
                mirror = !controlState.frontCamera
            )
        } else {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.DarkGray),
            ) {
                Icon(
                    imageVector = Icons.Default.VideocamOff,
                    contentDescription = "No Local Video",
                    modifier = Modifier.align(Alignment.Center),
                    tint = Color.White
                )
            }
        }
    }
}
