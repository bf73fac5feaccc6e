/*
 * Maps each handled MessageStatus value to an icon, a description for screen readers and a theme
 * tint, then draws it at a fixed 16 dp. Pending and sent use the muted onSurfaceVariant colour,
 * delivered and read use primary, and unsent and failed use error. Deleted reuses the failed glyph
 * and tells itself apart only through a half-transparent onSurfaceVariant tint. Callers can pass a
 * modifier, which is applied before the size.
 */
package com.example.oriondating.components.messaging.src.chat

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Error
import androidx.compose.material.icons.filled.HourglassEmpty
import androidx.compose.material.icons.filled.MarkChatRead
import androidx.compose.material.icons.filled.PauseCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.oriondating.components.messaging.data.MessageStatus

/**
 * Composable to display an icon representing the current message status.
 */
@Composable
fun MessageStatusIcon(status: MessageStatus, modifier: Modifier = Modifier) {
    // The when is used as an expression and destructured, so it must cover every enum value; the
    // Triple holds icon, description and colour in that order.
    val (icon, description, tint) = when (status) {
        MessageStatus.PENDING -> Triple(Icons.Default.HourglassEmpty, "Pending", MaterialTheme.colorScheme.onSurfaceVariant)
        MessageStatus.SENT -> Triple(Icons.AutoMirrored.Filled.Send, "Sent", MaterialTheme.colorScheme.onSurfaceVariant)
        MessageStatus.DELIVERED -> Triple(Icons.Default.CheckCircle, "Delivered", MaterialTheme.colorScheme.primary)
        MessageStatus.READ -> Triple(Icons.Default.MarkChatRead, "Read", MaterialTheme.colorScheme.primary)
        MessageStatus.UNSENT -> Triple(Icons.Default.PauseCircle, "Unsent", MaterialTheme.colorScheme.error)
        MessageStatus.FAILED -> Triple(Icons.Default.Error, "Failed", MaterialTheme.colorScheme.error)
        // Alpha 0.5 halves the opacity of the muted colour, which is the only visual difference
        // from FAILED.
        MessageStatus.DELETED -> Triple(Icons.Default.Error, "Deleted", MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.5f))
        MessageStatus.SENDING -> TODO()
        MessageStatus.RETRY_SCHEDULED -> TODO()
    }

    // The caller's modifier comes first in the chain, and the 16 dp size is added after it.
    Icon(
        imageVector = icon,
        contentDescription = description,
        modifier = modifier.size(16.dp),
        tint = tint
    )
}
