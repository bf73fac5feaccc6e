/*
 * Draws the in-call screen from the call view model and GlobalStateContainer. The remote and local
 * video tracks come as flows from the container, while the control state and EGL context come from
 * the view model. The layers are stacked in a Box by z-index: remote video at the bottom, then the
 * local preview, the optional chat and heart buttons, and the call controls on top. Nothing is
 * drawn until the view model has an EGL context.
 */
package com.example.oriondating.components.messaging.src.call

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import com.example.oriondating.components.messaging.compositionLocals.LocalCallViewModel
import com.example.oriondating.components.messaging.sdk.media.GlobalStateContainer

/**
 * The in-call screen: the remote video full screen, the local preview in a corner only while a
 * remote track exists (as VideoCallUI), and the call controls, which call the five actions given
 * first. The open-chat and heart buttons show only when their action is given.
 */
@Composable
fun VideoCallScreen(
    onToggleAudio: () -> Unit,
    onToggleVideo: () -> Unit,
    onSwitchCamera: () -> Unit,
    onToggleSpeaker: () -> Unit,
    onEndCall: () -> Unit,
    modifier: Modifier = Modifier,
    onOpenChat: (() -> Unit)? = null,
    onSendHeart: (() -> Unit)? = null
) {
    val viewModel = LocalCallViewModel.current
    // With no EGL context the function returns before drawing anything, so the black background
    // and the controls are missing too.
    val eglBaseContext = viewModel.eglBaseContext ?: return
    // Both tracks start as null and update as the container emits. A null remote track is still
    // passed to the full-screen display.
    val remoteVideoTrack by GlobalStateContainer.observeRemoteVideoTrack().collectAsState(initial = null)
    val localVideoTrack by GlobalStateContainer.observeLocalVideoTrack().collectAsState(initial = null)
    val controlState by viewModel.currentControlState.collectAsState()

    Box(modifier = modifier.fillMaxSize().background(Color.Black)) {
        RemoteVideoDisplay(track = remoteVideoTrack, eglBaseContext = eglBaseContext, modifier = Modifier.fillMaxSize())
        // The preview gets size before padding, so its 120 by 160dp box loses 16dp on each side
        // and leaves the video 88 by 128dp.
        if (remoteVideoTrack != null) LocalVideoDisplay(
            track = localVideoTrack,
            controlState = controlState,
            eglBaseContext = eglBaseContext,
            modifier = Modifier.size(width = 120.dp, height = 160.dp).align(Alignment.TopEnd).padding(16.dp).zIndex(1f)
        )
        // zIndex 2 places these buttons above the local preview, which is at 1.
        Row(modifier = Modifier.align(Alignment.TopStart).padding(16.dp).zIndex(2f)) {
            // A null action leaves its button out entirely, so the row can be empty.
            onOpenChat?.let { IconButton(onClick = it) { OpenChatIcon() } }
            onSendHeart?.let { IconButton(onClick = it) { SendHeartIcon() } }
        }
        // zIndex 3 keeps the controls above every other layer.
        CallControls(
            onToggleAudio = onToggleAudio,
            onToggleVideo = onToggleVideo,
            onSwitchCamera = onSwitchCamera,
            onToggleSpeaker = onToggleSpeaker,
            onEndCall = onEndCall,
            modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth().zIndex(3f)
        )
    }
}
