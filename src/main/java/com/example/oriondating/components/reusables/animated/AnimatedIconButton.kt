/*
 * Shows an icon button that scales down while held. The button and the scale animation share one
 * interaction source, so the button's press events drive the scale.
 */
package com.example.oriondating.components.reusables.animated

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp

/**
 * An icon button that shrinks a little while it is pressed.
 */
@Composable
fun AnimatedIconButton(size: Dp, icon: ImageVector, contentDescription: String, onClick: () -> Unit) {
    val interactionSource = remember { MutableInteractionSource() }
    // Becomes true while a press is in progress and false again on release or cancel.
    val pressed by interactionSource.collectIsPressedAsState()
    // Animates to 0.85 while pressed and back to 1 afterwards, rather than jumping between the
    // two.
    val scale by animateFloatAsState(if (pressed) 0.85f else 1f, label = "press scale")
    IconButton(onClick = onClick, modifier = Modifier.size(size).scale(scale), interactionSource = interactionSource) {
        Icon(icon, contentDescription = contentDescription)
    }
}
