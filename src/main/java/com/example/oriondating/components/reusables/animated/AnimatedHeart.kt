/*
 * Draws a heart icon that pulses: a looping effect flips a remembered flag each second, and
 * animateFloatAsState turns each flip into a smooth scale between 1 and 1.2.
 */
package com.example.oriondating.components.reusables.animated

import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

@Composable
fun AnimatedHeart(size: Int = 64) {
    val isBeating = remember { mutableStateOf(true) }
    // Toggle the beat state once per second
    LaunchedEffect(Unit) {
        while (true) {
            delay(1000)
            // Each flip retargets the scale animation, so one grow-and-shrink cycle takes two
            // seconds.
            isBeating.value = !isBeating.value
        }
    }
    val scale by animateFloatAsState(
        targetValue = if (isBeating.value) 1.2f else 1f,
        label = ""
    )
    // Scale is applied after size, so it enlarges only the drawing while the layout stays square,
    // e.g. 64dp drawn at about 76.8dp at peak.
    Icon(
        imageVector = Icons.Default.Favorite,
        contentDescription = "Heart",
        tint = Color(0xFFFF4757),
        modifier = Modifier
            .size(size.dp)
            .animateContentSize()
            .scale(scale)
    )
}
