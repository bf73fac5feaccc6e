/*
 * Renders one chat bubble. Its side, color and status icon depend on whether the sender is the
 * partner. The bubble stacks any media grid, the text and a timestamp row. A click on media starts
 * a download through the view model taken from the composition local. A long press on an own
 * message sets a local flag that drives UnsendDialog.
 */
package com.example.oriondating.components.messaging.src.chat

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.example.oriondating.components.messaging.compositionLocals.LocalDownloadViewModel
import com.example.oriondating.components.messaging.data.MatchedUser
import com.example.oriondating.components.messaging.data.Message
import com.example.oriondating.components.messaging.src.attachments.ChatMediaGrid
import com.example.oriondating.components.messaging.utils.formatTimestamp
import com.example.oriondating.libs.constructMediaUrl

/**
 * One message: the partner's on the left, the user's own on the right with its status. A long
 * press on an own message asks whether to unsend it.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun MessageItem(message: Message, chatPartner: MatchedUser, onUnsend: (Message) -> Unit) {
    // Any sender other than the partner's matchId counts as mine, so an unknown sender id is drawn
    // on the right as the user's own.
    val isMine = message.senderId != chatPartner.matchId
    val downloadViewModel = LocalDownloadViewModel.current
    // Per-item state that lives only while this item stays in the composition.
    var showUnsend by remember { mutableStateOf(false) }
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
        horizontalArrangement = if (isMine) Arrangement.End else Arrangement.Start
    ) {
        // Bubble width is capped at 280 dp. onClick is empty because combinedClickable needs one.
        // The long press only opens the dialog when the message is mine.
        Column(
            modifier = Modifier
                .widthIn(max = 280.dp)
                .background(
                    if (isMine) MaterialTheme.colorScheme.primary else Color(0xFFF0F2F5),
                    RoundedCornerShape(16.dp)
                )
                .combinedClickable(onClick = {}, onLongClick = { if (isMine) showUnsend = true })
                .padding(10.dp),
            horizontalAlignment = if (isMine) Alignment.End else Alignment.Start
        ) {
            // A click on an attachment downloads it.
            if (message.media.isNotEmpty()) ChatMediaGrid(
                media = message.media,
                onItemClick = { downloadViewModel.startDownload(constructMediaUrl(it.path), it.mimetype) }
            )
            // Empty text is skipped, so a media-only message shows just the grid and the
            // timestamp.
            if (message.text.isNotEmpty()) {
                Text(message.text, color = if (isMine) Color.White else Color.Black)
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    formatTimestamp(message.timestamp),
                    style = MaterialTheme.typography.labelSmall,
                    color = if (isMine) Color.White.copy(alpha = 0.8f) else Color.Gray
                )
                // Only own messages show a delivery status icon.
                if (isMine) MessageStatusIcon(message.status, Modifier.padding(start = 4.dp).size(14.dp))
            }
        }
    }
    // The dialog sits outside the Row and is driven by the flag. Dismissing it resets the flag.
    // Confirming resets the flag before calling onUnsend, so the dialog closes even if the
    // callback removes this item.
    UnsendDialog(
        visible = showUnsend,
        onDismiss = { showUnsend = false },
        onUnsend = {
            showUnsend = false
            onUnsend(message)
        }
    )
}
