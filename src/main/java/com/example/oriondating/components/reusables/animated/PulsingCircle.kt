/*
 * Draws a small circle in the theme's primary color that pulses forever. An infinite transition
 * drives a scale float, and the Box applies it at draw time, so the pulse never changes the layout
 * size.
 */
package com.example.oriondating.components.reusables.animated

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.unit.dp

@Composable
fun PulsingCircle() {
    val infiniteTransition = rememberInfiniteTransition(label = "")
    // Each leg runs from 0.8 to 1.2 in 1000 ms, and Reverse plays it back, so one full pulse takes
    // 2000 ms.
    val scale by infiniteTransition.animateFloat(
        initialValue = 0.8f,
        targetValue = 1.2f,
        animationSpec = infiniteRepeatable(
            animation = tween(1000),
            repeatMode = RepeatMode.Reverse
        ),
        label = ""
    )

    // With a 10dp base, the drawn diameter swings between 8dp and 12dp while the slot stays 10dp.
    Box(
        modifier = Modifier
            .size(10.dp) // Circle size
            .scale(scale) // Apply scaling animation
            .clip(CircleShape)
            .background(MaterialTheme.colorScheme.primary)
    )
}
