/*
 * Draws a 120 dp circular profile picture through GetAsyncImage with a white ring, and overlays a
 * small edit button at its bottom-right corner. The button is placed after the image in the Box,
 * so it is drawn on top and takes taps in that corner.
 */
package com.example.oriondating.components.profile.src

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.example.oriondating.components.profile.data.User
import com.example.oriondating.libs.GetAsyncImage

/**
 * The round profile picture (the placeholder while there is none); a click on it calls onClick,
 * and the edit button onUploadClick.
 */
@Composable
fun ProfilePicture(user: User, onClick: () -> Unit, onUploadClick: () -> Unit) {
    Box(modifier = Modifier.size(120.dp)) {
        // clip comes before border, so the picture is cut to a circle and the 3 dp white ring
        // follows that circle.
        GetAsyncImage(
            context = LocalContext.current.applicationContext,
            imagePath = user.profilePicturePath,
            contentDescription = "Profile Picture",
            modifier = Modifier.size(120.dp).clip(CircleShape).border(3.dp, Color.White, CircleShape).clickable(onClick = onClick)
        )
        // A 36 dp button with a primary-colored circle background, aligned BottomEnd so it
        // overlaps the picture's edge.
        IconButton(
            onClick = onUploadClick,
            modifier = Modifier.align(Alignment.BottomEnd).size(36.dp).background(MaterialTheme.colorScheme.primary, CircleShape)
        ) {
            Icon(Icons.Filled.Edit, contentDescription = "Change profile picture", tint = Color.White)
        }
    }
}
