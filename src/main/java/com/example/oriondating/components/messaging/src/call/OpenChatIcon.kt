/*
 * Shows a white Material chat icon with an accessibility label; the operator invoke lets callers
 * write OpenChatIcon() like a composable function.
 */
package com.example.oriondating.components.messaging.src.call

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal object OpenChatIcon {
    @Composable
    operator fun invoke() {
        Icon(
            imageVector = Icons.Default.Chat,
            contentDescription = "Open chat",
            tint = Color.White
        )
    }
}
