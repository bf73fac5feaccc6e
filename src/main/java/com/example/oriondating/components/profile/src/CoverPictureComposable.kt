/*
 * Shows the user's cover image as a 200 dp banner with rounded bottom corners and a darkening
 * gradient. The image is loaded through Coil, with the stored token sent as an Authorization
 * header. Tapping the banner or its edit icon sets a local showDialog flag, which brings up a
 * dialog. Each of the dialog's two buttons clears the flag and then hands control to the caller's
 * onViewClick or onChangeClick.
 */
package com.example.oriondating.components.profile.src

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.compose.rememberAsyncImagePainter
import coil.request.ImageRequest
import com.example.oriondating.R
import com.example.oriondating.components.profile.data.User
import com.example.oriondating.libs.SecureTokenStorage
import com.example.oriondating.libs.constructMediaUrl
import com.example.oriondating.libs.getImageLoader

/**
 * The caller decides what viewing and changing mean; this composable only chooses which callback
 * to run.
 */
@Composable
fun CoverPicture(
    user: User,
    onViewClick: () -> Unit,
    onChangeClick: () -> Unit
) {
    // remember keeps the flag across recompositions but not across configuration changes, since it
    // isn't rememberSaveable, so a rotation with the dialog open closes it.
    var showDialog by remember { mutableStateOf(false) }
    // Needed by ImageRequest.Builder and getImageLoader, which both take an Android Context.
    val context = LocalContext.current
    
    // The clickable is on the outer Box, so a tap anywhere on the banner, not only on the icon,
    // opens the dialog. clip comes before clickable so the ripple follows the rounded corners.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(200.dp)
            .clip(RoundedCornerShape(topStart = 0.dp, topEnd = 0.dp, bottomEnd = 16.dp, bottomStart = 16.dp))
            .clickable { showDialog = true }
    ) {
        // The server's path is relative and served to signed-in users, as GetAsyncImage loads it.
        val imageRequest = ImageRequest.Builder(context)
            .data(constructMediaUrl(user.coverPicturePath.orEmpty()))
            .addHeader("Authorization", SecureTokenStorage.token.toString())
            .crossfade(true)
            .build()

        // Uses the loader from getImageLoader instead of Coil's default, and passes it to
        // AsyncImage below.
        val imageLoader = getImageLoader(context)
        
        // Shown while the request is in flight. Both painters use the same drawable, so loading
        // and failure look the same.
        val placeholderPainter = rememberAsyncImagePainter(
            model = R.drawable.profle_placeholder
        )

        // Used when the request fails for any reason, such as an HTTP error or an unreadable
        // image.
        val errorPainter = rememberAsyncImagePainter(
            model = R.drawable.profle_placeholder
        )

        // Crop fills the whole 200 dp box while keeping the image's aspect ratio, cutting off
        // whatever overflows. The parent's clip then trims the bottom corners.
        AsyncImage(
            model = imageRequest,
            contentDescription = "Cover Picture",
            imageLoader = imageLoader,
            modifier = Modifier.fillMaxSize(),
            placeholder = placeholderPainter,
            error = errorPainter,
            contentScale = ContentScale.Crop
        )
        
        // Semi-transparent gradient overlay
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        colors = listOf(
                            Color.Transparent,
                            Color.Black.copy(alpha = 0.5f)
                        ),
                        startY = 0f,
                        endY = Float.POSITIVE_INFINITY
                    )
                )
        )
        
        // Options button in bottom right corner
        IconButton(
            onClick = { showDialog = true },
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(16.dp)
        ) {
            // The IconButton handles its own taps, so pressing it opens the dialog just as tapping
            // the banner does.
            Icon(
                imageVector = Icons.Filled.Edit,
                contentDescription = "Cover Photo Options",
                tint = Color.White
            )
        }
    }
    
    // AlertDialog for Cover Photo options
    if (showDialog) {
        // Dismissing by tapping outside or pressing back only clears the flag and calls neither
        // callback.
        AlertDialog(
            onDismissRequest = { showDialog = false },
            confirmButton = {
                Button(
                    onClick = {
                        showDialog = false
                        onViewClick()
                    },
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = MaterialTheme.colorScheme.primary
                    )
                ) {
                    // The flag is cleared before onViewClick runs, so the dialog is gone on the
                    // next recomposition whatever the callback does.
                    Text("View Photo")
                }
            },
            dismissButton = {
                OutlinedButton(
                    onClick = {
                        showDialog = false
                        onChangeClick()
                    },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    // The dismiss slot holds the second action, so cancelling is left to
                    // onDismissRequest.
                    Text("Change Photo")
                }
            },
            title = {
                Text("Cover Photo")
            },
            text = {
                Text("Choose an option for your cover photo")
            },
            shape = RoundedCornerShape(24.dp),
            containerColor = MaterialTheme.colorScheme.surface,
            tonalElevation = 8.dp
        )
    }
}
