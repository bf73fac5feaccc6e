/*
 * Draws the card used inside the call dialogs. The picture is loaded with Coil through the app's
 * image loader, with the stored token sent as the Authorization header, and the placeholder
 * drawable is shown while it loads and on error. Both the cancel button and the default confirm
 * label follow showCancelButton. Callers who set only that flag get Decline and Accept, and
 * callers without it get a single OK button.
 */
package com.example.oriondating.components.messaging.src

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.example.oriondating.R
import com.example.oriondating.libs.SecureTokenStorage
import com.example.oriondating.libs.getImageLoader

/**
 * The body of the call dialogs: the other user's picture, a title and a message, with a confirm
 * button and, when showCancelButton, a cancel button.
 */
@Composable
fun ElegantDialogContent(
    title: String,
    message: String,
    profilePicUrl: String,
    onClickConfirm: () -> Unit,
    onClickCancel: () -> Unit = {},
    showCancelButton: Boolean = false,
    confirmText: String = if (showCancelButton) "Accept" else "OK"
) {
    // The application context builds both the image request and the loader, so neither holds on to
    // the activity.
    val context = LocalContext.current.applicationContext
    Card(shape = RoundedCornerShape(24.dp), modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            // The token is read on each composition, so a newly stored token goes into the next
            // request that is built.
            AsyncImage(
                model = ImageRequest.Builder(context).data(profilePicUrl)
                    .addHeader("Authorization", SecureTokenStorage.getToken().orEmpty()).build(),
                contentDescription = "Profile picture",
                imageLoader = getImageLoader(context),
                placeholder = painterResource(R.drawable.profle_placeholder),
                error = painterResource(R.drawable.profle_placeholder),
                contentScale = ContentScale.Crop,
                modifier = Modifier.size(96.dp).clip(CircleShape)
            )
            Text(title, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 16.dp))
            Text(message, style = MaterialTheme.typography.bodyMedium, textAlign = TextAlign.Center, modifier = Modifier.padding(vertical = 8.dp))
            // When the cancel button is shown, it comes before the confirm button, so Decline sits
            // on the left.
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                // onClickCancel defaults to doing nothing, so a caller who shows the button must
                // also pass a handler for it to act.
                if (showCancelButton) OutlinedButton(onClick = onClickCancel) { Text("Decline") }
                Button(onClick = onClickConfirm) { Text(confirmText) }
            }
        }
    }
}
