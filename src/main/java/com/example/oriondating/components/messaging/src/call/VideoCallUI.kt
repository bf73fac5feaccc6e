/*
 * Builds the in-call video screen from the call view model in a composition local. It turns the
 * remote and local track flows and the control state into Compose state, then stacks the remote
 * video, a small local preview and the call controls in one Box. Control taps go straight to view
 * model methods.
 */
package com.example.oriondating.components.messaging.src.call

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex

import com.example.oriondating.components.messaging.compositionLocals.LocalCallViewModel
import com.example.oriondating.components.messaging.sdk.media.GlobalStateContainer

@Composable
fun VideoCallUI(modifier: Modifier = Modifier) {
    val viewModel = LocalCallViewModel.current
    // With a null EGL context the composable returns before emitting anything, so even the
    // controls and the end-call button are hidden.
    val eglBaseContext = viewModel.eglBaseContext ?: return

    // Both track flows start as null until they emit, so the first frame shows no video.
    val remoteVideoTrack by GlobalStateContainer.observeRemoteVideoTrack().collectAsState(initial = null)
    val localVideoTrack by GlobalStateContainer.observeLocalVideoTrack().collectAsState(initial = null)
    val uiState by viewModel.currentControlState.collectAsState()

    // A remote participant is assumed present while a remote video track exists
    val hasRemoteParticipant = remember(remoteVideoTrack) { mutableStateOf(remoteVideoTrack != null) }
    // The local preview appears only once a remote track exists; while no remote track is present
    // the user sees no preview of themselves.
    val showLocalVideo = hasRemoteParticipant.value

    Box(
        modifier = modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart
    ) {
        RemoteVideoDisplay(
            track = remoteVideoTrack,
            eglBaseContext = eglBaseContext,
            modifier = Modifier.fillMaxSize()
        )

        if (showLocalVideo) {
            // Padding comes after size, so the 16 dp inset is taken inside the 120x160 dp box and
            // the video itself is 88x128 dp. zIndex 1 keeps it above the remote video.
            LocalVideoDisplay(
                track = localVideoTrack,
                controlState = uiState,
                eglBaseContext = eglBaseContext,
                modifier = Modifier
                    .size(width = 120.dp, height = 160.dp)
                    .align(Alignment.TopEnd)
                    .padding(16.dp)
                    .zIndex(1f)
            )
        }

        // With zIndex 3, the controls sit above both videos.
        CallControls(
            onToggleAudio = viewModel::toggleAudio,
            onToggleVideo = viewModel::toggleVideo,
            onSwitchCamera = viewModel::switchCamera,
            onToggleSpeaker = viewModel::toggleSpeakerphone,
            onEndCall = { viewModel.endCall() },
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .padding(16.dp)
                .zIndex(3f)
        )
    }
}
