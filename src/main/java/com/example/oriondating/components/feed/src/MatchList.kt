/*
 * Lists the user's matches and opens a chat when one is tapped. MatchList reads the message view
 * model and the navigation controller from composition locals and builds a remembered click
 * handler for each row. MatchMessageItem draws the row and calls that handler. The handler sets
 * the recipient and marks the last message read before navigating to the messenger route, whose
 * destination also reads LocalMessageViewModel.
 */
package com.example.oriondating.components.feed.src

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.oriondating.components.feed.compositionLocals.LocalNavigationController
import com.example.oriondating.components.messaging.compositionLocals.LocalMessageViewModel
import com.example.oriondating.components.messaging.data.MatchedUser
import com.example.oriondating.libs.GetAsyncImage

/** The matches with their last message; a click opens the conversation in the messenger. */
@Composable
fun MatchList(matchedUsers: List<MatchedUser>) {
    // Both values are read once per composition of the list and captured by every row's click
    // handler.
    val messageViewModel = LocalMessageViewModel.current
    val navController = LocalNavigationController.current
    LazyColumn(modifier = Modifier.fillMaxSize()) {
        // The key lambda returns each MatchedUser's matchId, so a row keeps its remembered state
        // when the list changes order; each row looks its user up in matchedUsers by index.
        items(
            count = matchedUsers.size,
            key = MatchListItemKey({ (it as MatchedUser).matchId }, matchedUsers),
            contentType = MatchListItemContentType(MatchListNullContentType, matchedUsers)
        ) { index ->
            val user = matchedUsers[index]
            // Recreate the click handler only when one of its captured values changed. The String
            // argument is ignored; recipient and read state are set before navigating.
            val onClick = remember(messageViewModel, user, navController) {
                { _: String ->
                    messageViewModel.setRecipient(user)
                    // Nothing is marked read when the match has no last message.
                    user.lastMessage?.let { lastMessage -> messageViewModel.markMessageAsRead(lastMessage._id) }
                    navController.navigate("messenger")
                }
            }
            MatchMessageItem(user, onClick)
        }
    }
}

/** One match: picture, name and the last message of the conversation. */
@Composable
fun MatchMessageItem(user: MatchedUser, onClick: (String) -> Unit) {
    // Kept in a local so the null checks below can smart-cast it.
    val lastMessage = user.lastMessage
    Row(
        modifier = Modifier.fillMaxWidth().clickable { onClick(user.matchId) }.padding(16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        GetAsyncImage(
            context = LocalContext.current.applicationContext,
            imagePath = user.profilePicturePath,
            contentDescription = "${user.username}'s picture",
            modifier = Modifier.size(48.dp).clip(CircleShape)
        )
        Column(modifier = Modifier.padding(start = 12.dp)) {
            Text(user.username, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            // Text fallbacks: a missing last message or a null text shows "Say hi!", and an empty
            // text shows "Attachment". The line is bold only when the last message is unread and
            // its senderId equals the row's matchId.
            Text(
                text = lastMessage?.text?.ifEmpty { "Attachment" } ?: "Say hi!",
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = if (lastMessage != null && !lastMessage.read && lastMessage.senderId == user.matchId) FontWeight.Bold else FontWeight.Normal,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
    // Emitted after the row, so every entry ends with a divider.
    HorizontalDivider()
}
