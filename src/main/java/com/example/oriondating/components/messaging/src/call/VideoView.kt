/*
 * Shows one WebRTC video track in Compose by wrapping a single remembered SurfaceViewRenderer in
 * an AndroidView. One effect follows the track and another releases the renderer when the view
 * leaves the composition.
 */
package com.example.oriondating.components.messaging.src.call

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView

import org.webrtc.EglBase
import org.webrtc.RendererCommon
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoTrack

import timber.log.Timber

@Composable
fun VideoView(
    eglBaseContext: EglBase.Context,
    track: VideoTrack?,
    modifier: Modifier,
    mirror: Boolean
) {
    val applicationContext = LocalContext.current.applicationContext
    // Remembered without keys, so an eglBaseContext passed on a later recomposition is not applied
    // to the existing renderer.
    val videoRenderer = remember {
        SurfaceViewRenderer(applicationContext).apply {
            init(eglBaseContext, null)
            setEnableHardwareScaler(true)
            setZOrderMediaOverlay(true)
        }
    }

    // Disposal runs before the effect restarts, so switching tracks removes the sink from the old
    // track before adding it to the new one.
    DisposableEffect(track) {
        if (track != null) {
            Timber.tag("OngoingCallUI").d("Adding sink to video track")
            track.addSink(videoRenderer)
        }
        onDispose {
            if (track != null) {
                Timber.tag("OngoingCallUI").d("Removing sink from video track")
                track.removeSink(videoRenderer)
            }
        }
    }

    // The renderer is released once, when the view leaves the composition; a new track reuses it.
    DisposableEffect(Unit) {
        onDispose {
            Timber.tag("OngoingCallUI").d("Releasing renderer")
            videoRenderer.release()
        }
    }

    // The factory returns the remembered renderer. Update reapplies mirroring and aspect-fit
    // scaling, so a changed mirror flag reaches the existing view.
    AndroidView(
        factory = { videoRenderer },
        modifier = modifier,
        update = { view ->
            view.setMirror(mirror)
            view.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT)
        }
    )
}
