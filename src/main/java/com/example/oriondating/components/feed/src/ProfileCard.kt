/*
 * Draws the feed's profile card and its end-of-list message. ProfileCard shows the user's picture
 * across the top, then the name, the bio only when it is not empty, and pass and match buttons.
 * Both buttons hand the whole User back to the caller, so the caller decides what each choice
 * does. EmptyProfileList fills the space the cards would take with one centred line of text.
 */
package com.example.oriondating.components.feed.src

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.oriondating.components.profile.data.User
import com.example.oriondating.libs.GetAsyncImage

/**
 * One profile in the feed: picture, name and bio, with buttons to match or pass.
 */
@Composable
fun ProfileCard(user: User, onMatch: (User) -> Unit, onDontMatch: (User) -> Unit) {
    // The 16dp corner radius here matches the clip on the picture's top corners below.
    Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp)) {
        Column {
            // The picture is 280dp tall. Only its top corners are rounded, so it follows the
            // card's outline while its bottom edge meets the text square.
            GetAsyncImage(
                context = LocalContext.current.applicationContext,
                imagePath = user.profilePicturePath,
                contentDescription = "${user.username}'s picture",
                modifier = Modifier.fillMaxWidth().height(280.dp).clip(RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp))
            )
            Column(modifier = Modifier.padding(16.dp)) {
                Text(user.username, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
                // An empty bio adds no Text at all, so no blank line is left under the name.
                if (user.bio.isNotEmpty()) Text(user.bio, style = MaterialTheme.typography.bodyMedium)
                // SpaceEvenly spreads the two buttons with equal gaps around them across the
                // card's width.
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                    // The pass button comes first, so it sits on the left and the match button on
                    // the right.
                    IconButton(onClick = { onDontMatch(user) }) {
                        Icon(Icons.Default.Close, contentDescription = "Pass", tint = Color.Gray)
                    }
                    IconButton(onClick = { onMatch(user) }) {
                        Icon(Icons.Default.Favorite, contentDescription = "Match", tint = Color(0xFFEF476F))
                    }
                }
            }
        }
    }
}

/**
 * Shown when the feed has no profile left to show.
 */
@Composable
fun EmptyProfileList() {
    // The box fills the whole available space so the message is centred where the cards would be.
    Box(modifier = Modifier.fillMaxSize().padding(16.dp), contentAlignment = Alignment.Center) {
        Text(
            text = "No more profiles to show",
            style = MaterialTheme.typography.bodyLarge,
            color = MaterialTheme.colorScheme.onSurface
        )
    }
}
