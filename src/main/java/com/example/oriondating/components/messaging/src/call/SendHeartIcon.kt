/*
 * Shows a white Material heart icon that screen readers read as "Send heart"; the operator invoke
 * lets callers write SendHeartIcon() directly.
 */
package com.example.oriondating.components.messaging.src.call

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal object SendHeartIcon {
    @Composable
    operator fun invoke() {
        Icon(
            imageVector = Icons.Default.Favorite,
            contentDescription = "Send heart",
            tint = Color.White
        )
    }
}
