/*
 * Shows a small italic typing label for the chat in the theme's muted onSurfaceVariant colour.
 */
package com.example.oriondating.components.messaging.src.animated

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontStyle

/** Shows that the other user is typing, fading in and out with isTyping. */
@Composable
fun TypingIndicator(isTyping: Boolean, modifier: Modifier = Modifier) {
    // The text stays composed while it fades out and takes no space once it has gone. The caller's
    // modifier is applied to the animated container.
    AnimatedVisibility(visible = isTyping, enter = fadeIn(), exit = fadeOut(), modifier = modifier) {
        Text(
            text = "typing…",
            style = MaterialTheme.typography.bodySmall,
            fontStyle = FontStyle.Italic,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}
