/*
 * Draws a pill-shaped bar of call buttons for mic, camera, camera flip, speaker and hang-up. Each
 * button's icon and shading follow the control state read from the CallViewModel supplied through
 * LocalCallViewModel. Clicks go only to the lambdas the caller passes in, so the icons change only
 * when the view model's state changes. ControlButton picks each button's fill by priority and
 * animates changes between fills.
 */
package com.example.oriondating.components.messaging.src.call

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.FlipCameraAndroid
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.filled.VideocamOff
import androidx.compose.material.icons.filled.VolumeOff
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.example.oriondating.components.messaging.compositionLocals.LocalCallViewModel
import com.example.oriondating.components.messaging.viewmodels.CallViewModel

/**
 * Pink80 fills any ControlButton marked highlighted.
 */
val Pink80 = Color(0xFFEF476F)
val Purple80 = Color(0xFF7B2CBF)
@Composable
fun CallControls(
    onToggleAudio: () -> Unit,
    onToggleVideo: () -> Unit,
    onSwitchCamera: () -> Unit,
    onToggleSpeaker: () -> Unit,
    onEndCall: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The view model is read from a composition local, so a provider for LocalCallViewModel must
    // sit above this composable.
    val viewModel: CallViewModel = LocalCallViewModel.current

    // collectAsState recomposes the bar each time currentControlState emits; the click handlers
    // never write it here, so a toggle shows only after the caller's handler leads to a new
    // emitted state.
    val controlState by viewModel.currentControlState.collectAsState()

    Column(
        modifier = modifier.fillMaxWidth().padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {

        // The row is 72.dp tall (a 48.dp button plus 12.dp padding on each side), so the 50.dp
        // corner radius exceeds half the height and the ends come out fully round.
        Row(
            modifier = Modifier
                .background(
                    Color.Black.copy(alpha = 0.6f),
                    RoundedCornerShape(50.dp)
                )
                .padding(12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {

            // The icon and the active flag both come from controlState.audio; for example, audio =
            // false shows MicOff on the dimmer 0.5-alpha fill.
            ControlButton(
                icon = if (controlState.audio) Icons.Default.Mic else Icons.Default.MicOff,
                contentDescription = "Toggle Audio",
                onClick = onToggleAudio,
                active = controlState.audio
            )


            ControlButton(
                icon = if (controlState.video) Icons.Default.Videocam else Icons.Default.VideocamOff,
                contentDescription = "Toggle Video",
                onClick = onToggleVideo,
                active = controlState.video
            )


            // Switch Camera has no on/off state, and highlighted = true keeps it pink whatever the
            // control state is.
            ControlButton(
                icon = Icons.Default.FlipCameraAndroid,
                contentDescription = "Switch Camera",
                onClick = onSwitchCamera,
                highlighted = true
            )


            ControlButton(
                icon = if (controlState.speaker) Icons.Default.VolumeUp else Icons.Default.VolumeOff,
                contentDescription = "Toggle Speaker",
                onClick = onToggleSpeaker,
                active = controlState.speaker
            )


            // destructive is checked first in ControlButton's colour choice, so End Call is always
            // red.
            ControlButton(
                icon = Icons.Default.CallEnd,
                contentDescription = "End Call",
                onClick = onEndCall,
                destructive = true
            )
        }
    }
}

/**
 * Draws one round 48.dp icon button whose fill is chosen from its flags; the flags affect only
 * colour, and onClick is passed through unchanged.
 */
@Composable
private fun ControlButton(
    icon: ImageVector,
    contentDescription: String,
    onClick: () -> Unit,
    active: Boolean = true,
    highlighted: Boolean = false,
    destructive: Boolean = false,
    modifier: Modifier = Modifier
) {
    var isPressed by remember { mutableStateOf(false) }
    val scale by animateFloatAsState(if (isPressed) 0.9f else 1f, label = "")
    // The when checks the flags in the order destructive, highlighted, active. animateColorAsState
    // fades to the new colour, so switching audio off moves the fill from 0.8 to 0.5 alpha.
    val backgroundColor by animateColorAsState(
        when {
            destructive -> Color.Red
            highlighted -> Pink80
            active -> Color.DarkGray.copy(alpha = 0.8f)
            else -> Color.DarkGray.copy(alpha = 0.5f)
        },
        label = ""
    )

    // Scale comes before clip and background, so the circular fill shrinks together with the
    // button instead of keeping a fixed square.
    IconButton(
        onClick = onClick,
        modifier = modifier
            .size(48.dp)
            .scale(scale)
            .clip(CircleShape)
            .background(backgroundColor),
    ) {
        // The white tint at 24.dp stays the same on every fill colour.
        Icon(
            imageVector = icon,
            contentDescription = contentDescription,
            modifier = Modifier.size(24.dp),
            tint = Color.White
        )
    }
}

/**
 * The preview passes empty handlers but still reads LocalCallViewModel inside CallControls.
 */
@Preview(showBackground = true)
@Composable
fun PreviewCallControls() {
    CallControls(
        onToggleAudio = {},
        onToggleVideo = {},
        onSwitchCamera = {},
        onToggleSpeaker = {},
        onEndCall = {}
    )
}
