package com.example.oriondating.components.profile.src

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.example.oriondating.components.authentication.compostionLocals.LocalJwtToken
import com.example.oriondating.components.profile.data.User
import com.example.oriondating.components.profile.viewmodels.ProfileViewModel
import com.example.oriondating.libs.FilePicker
import com.example.oriondating.libs.GetAsyncImage
import timber.log.Timber

/**
 * Composable function to display and manage the profile picture.
 *
 * This container handles rendering of the profile picture, provides options
 * to view or upload a profile picture, and displays the enlarged image in a dialog
 * when clicked. It integrates with a `ProfileViewModel` for profile picture updates
 * and retrieves user information from the provided `User` object.
 *
 *  @param user The current user whose profile picture is to be displayed.
 *  @param profileViewModel The view model for managing the profile picture upload
 * and retrieval logic.
 *
 * Behavior:
 * - Displays the profile picture of the user in their profile screen.
 * - Allows users to select a new profile picture via a file picker.
 * - Sends the new picture to the `ProfileViewModel` to update the user profile.
 * - Provides a modal dialog to show the user's profile picture in an enlarged view.
 */

@Composable
fun ProfilePictureContainer(user: User, profileViewModel: ProfileViewModel) {
  val token = LocalJwtToken.current
  // The application context is handed to the image loader, so the loader holds no reference to the
  // activity.
  val context = LocalContext.current.applicationContext
  val showPicker = remember { mutableStateOf(false) }
  var viewProfileDialog by remember { mutableStateOf(false) }
  // This is read on each recomposition, so the enlarged view shows the path of the latest user
  // passed in.
  val profilePictureUrl = user.profilePicturePath

  Box(
      modifier = Modifier.padding(16.dp).offset(y = 50.dp).clipToBounds(),
      contentAlignment = Alignment.TopStart,
  ) {
    ProfilePicture(
        user = user,
        onClick = { viewProfileDialog = true },
        onUploadClick = {
          Timber.tag("ProfileCoverComposable").d("onUploadClick")
          showPicker.value = true
        },
    )

    // FilePicker stays in the composition only while showPicker is true. It is reset only when a
    // file is chosen, so a cancelled pick leaves the picker composed.
    if (showPicker.value) {
      // This logs on every recomposition while the picker flag is set, not once per click.
      Timber.tag("ProfileCoverComposable").d("profileUpdateClicked")
      FilePicker(
          onFileSelected = { file ->
            Timber.tag("ProfileCoverComposable").d("profile file selected: %s", file)
            // The upload uses the token read from LocalJwtToken when this composition ran; the
            // view model fetches the profile again once the upload is done.
            profileViewModel.uploadProfilePicture(token.token, file)
            showPicker.value = false
          }
      )
    }
  }
  // Dialog opens in its own window, so the padding, offset and clip of the Box above do not affect
  // it.
  if (viewProfileDialog) {
    Dialog(onDismissRequest = { viewProfileDialog = false }) {
      Box(
          modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.9f)),
          contentAlignment = Alignment.TopStart,
      ) {
        // Fit scales the whole image into the screen and keeps its aspect ratio, so nothing is
        // cropped.
        GetAsyncImage(
            context = context,
            imagePath = profilePictureUrl,
            contentDescription = "Enlarged profile Picture",
            scale = ContentScale.Fit,
            modifier = Modifier.fillMaxSize(),
        )
        Row(
            modifier = Modifier.align(Alignment.TopEnd).padding(16.dp),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
          // Both this button and onDismissRequest clear the same flag to close the dialog.
          IconButton(onClick = { viewProfileDialog = false }) {
            Icon(
                imageVector = Icons.Default.Close,
                contentDescription = "Close",
                tint = Color.White,
            )
          }
        }
      }
    }
  }
}
