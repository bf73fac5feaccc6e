/*
 * Draws the bar above an open conversation: the partner's picture, name and online status from a
 * MatchedUser, with back, video call and info buttons that only call the actions passed in. It
 * keeps no state of its own, so the status text changes only when the caller passes a new
 * MatchedUser.
 */
package com.example.oriondating.components.messaging.src.chat

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.oriondating.components.messaging.data.MatchedUser
import com.example.oriondating.libs.GetAsyncImage

/** The open conversation's partner, with back, call and info buttons. */
@Composable
fun ChatHeader(userProfile: MatchedUser, onBackClick: () -> Unit, onInfoClick: () -> Unit, onCallClick: () -> Unit) {
    // tonalElevation tints the surface so the bar stands apart from the messages below.
    Surface(tonalElevation = 4.dp) {
        // The row runs back button, picture, name column, then the call and info buttons.
        Row(modifier = Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBackClick) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") }
            // The application context is given to the image loader, as in the other picture views.
            GetAsyncImage(
                context = LocalContext.current.applicationContext,
                imagePath = userProfile.profilePicturePath,
                contentDescription = "${userProfile.username}'s picture",
                modifier = Modifier.size(40.dp).clip(CircleShape)
            )
            // weight(1f) gives the name column all the leftover width, which pushes the call and
            // info buttons to the end.
            Column(modifier = Modifier.weight(1f).padding(start = 12.dp)) {
                Text(userProfile.username, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                // The label comes only from isOnline as passed in, and is read at composition
                // time.
                Text(if (userProfile.isOnline) "Online" else "Offline", style = MaterialTheme.typography.bodySmall)
            }
            // The video camera icon calls onCallClick; the header starts no call itself.
            IconButton(onClick = onCallClick) { Icon(Icons.Default.Videocam, contentDescription = "Call") }
            IconButton(onClick = onInfoClick) { Icon(Icons.Default.Info, contentDescription = "Info") }
        }
    }
}
