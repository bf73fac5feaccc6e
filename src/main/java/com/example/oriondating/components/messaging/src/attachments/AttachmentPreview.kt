/*
 * Shows the picked attachment URIs as a horizontal strip of 72dp thumbnails loaded by Coil. Each
 * thumbnail has a small close button in its corner that hands that URI to onRemove. The caller
 * owns the list and must drop the URI itself for the thumbnail to go.
 */
package com.example.oriondating.components.messaging.src.attachments

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage

/** The attachments picked for the next message, each with a button that removes it. */
@Composable
fun AttachmentPreview(attachments: List<Uri>, onRemove: (Uri) -> Unit) {
    // An empty list draws nothing, not even the row's padding, so the composer does not grow.
    if (attachments.isEmpty()) return
    LazyRow(
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Items have no key, so they are tracked by position. Removing one moves the later
        // thumbnails into earlier slots.
        items(attachments) { uri ->
            Box(modifier = Modifier.size(72.dp)) {
                // background comes after clip, so a rounded grey box shows while the image loads
                // or if it fails.
                AsyncImage(
                    model = uri,
                    contentDescription = "Attachment",
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.size(72.dp).clip(RoundedCornerShape(8.dp)).background(Color.LightGray)
                )
                // Declared after the image inside the Box, so the button is drawn on top of it in
                // the top-end corner.
                IconButton(
                    onClick = { onRemove(uri) },
                    modifier = Modifier.align(Alignment.TopEnd).size(24.dp).background(Color.Black.copy(alpha = 0.5f), CircleShape)
                ) {
                    Icon(Icons.Default.Close, contentDescription = "Remove attachment", tint = Color.White)
                }
            }
        }
    }
}
