/*
 * Shows a user's cover picture with the profile picture hung over its bottom edge, and lets the
 * user view either image in a dialog or replace it with a picked file. Four remembered flags drive
 * the flow: clicks in CoverPicture and ProfilePicture set them, and on the next recomposition a
 * FilePicker or an AlertDialog enters the composition. A chosen file goes with the JWT from
 * LocalJwtToken to the view model's upload call, then the flag is cleared and the profile is
 * fetched again. The dialogs load images through Coil with an Authorization header read from
 * SecureTokenStorage.
 */
package com.example.oriondating.components.profile.src

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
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
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.example.oriondating.R
import com.example.oriondating.components.authentication.compostionLocals.LocalJwtToken
import com.example.oriondating.components.profile.data.User
import com.example.oriondating.components.profile.viewmodels.ProfileViewModel
import com.example.oriondating.libs.FilePicker
import com.example.oriondating.libs.SecureTokenStorage
import com.example.oriondating.libs.constructMediaUrl
import com.example.oriondating.libs.getImageLoader
import timber.log.Timber

/**
 * When model is null, picking a file only clears the picker flag, and nothing is uploaded or
 * fetched.
 */
@Composable
fun ProfileAndCoverComposable(user : User, model: ProfileViewModel?){
    // This token is used only for the upload and fetch calls. The dialog image requests read their
    // header from SecureTokenStorage instead.
    val token = LocalJwtToken.current
    val context = LocalContext.current
    // The dialogs build both the image request and the image loader from the application context,
    // not the activity context.
    val applicationContext = context.applicationContext

    // Remember keeps these flags across recompositions, but they reset to false when this
    // composable leaves the composition.
    var showProfilePicker by remember { mutableStateOf(false) }
    var showCoverPicker by remember { mutableStateOf(false) }

    // These dialog flags are held as MutableState and read and written through value, unlike the
    // delegated picker flags above.
    val showProfileDialog = remember { mutableStateOf(false) }
    val showCoverDialog = remember { mutableStateOf(false) }
    // These paths are read from the user given to this composition. The dialogs show these values
    // until a new user arrives. They are relative to the server, which serves them to signed-in
    // users, as GetAsyncImage loads them.
    val profilePicturePath = user.profilePicturePath
    val coverPicturePath = user.coverPicturePath

    Box(modifier = Modifier.padding(16.dp)) {
        // The view callback opens the cover dialog, and the change callback brings the cover
        // FilePicker into the composition.
        CoverPicture(user, onViewClick = { showCoverDialog.value = true }, onChangeClick = { showCoverPicker = true })
        Spacer(modifier = Modifier.height(16.dp))
        // This box is aligned to the bottom centre of the outer box and shifted 50dp down, so the
        // profile picture overlaps the cover's lower edge. clipToBounds clips its content to this
        // box.
        Box(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .offset(y = 50.dp)
                .clipToBounds()
        ) {
            ProfilePicture(user, onClick = { showProfileDialog.value = true },onUploadClick = {
                Timber.tag("ProfileCoverComposable").d("onUploadClick")
                showProfilePicker = true
            })
            // The picker stays in the composition while this flag is set. Only a chosen file clears
            // it, so a cancelled pick leaves the picker shown.
            if (showProfilePicker) {
                // This runs on every recomposition while the flag is set, so it can log more than
                // once per click.
                Timber.tag("ProfileCoverComposable").d("profileUpdateClicked")
                // After a file is chosen, the upload is called before the flag is cleared, and the
                // profile fetch is called last.
                FilePicker(
                    onFileSelected = { file ->
                        Timber.tag("ProfileCoverComposable").d("profile File selected: $file")
                        model?.uploadProfilePicture(token.token, file)
                        showProfilePicker = false
                        model?.fetchProfile(token.token)
                    }
                )
            }

            // This follows the same rules as the profile picker: the flag is cleared only on a
            // chosen file, and the profile is re-fetched after the upload.
            if (showCoverPicker) {
                // This uses the default Timber tag, unlike the profile branch, which tags its
                // logs.
                Timber.d("coverUpdateClicked")
                FilePicker(
                    onFileSelected = { file ->
                        Timber.d("cover File selected: $file")
                        model?.uploadCoverPicture(token.token, file)
                        showCoverPicker = false
                        model?.fetchProfile(token.token)
                    }
                )

            }
        }

    }
    // AlertDialog shows in its own window, so placing it outside the padded Box does not affect
    // the layout.
    if (showProfileDialog.value) {
        // Dismissing the dialog and pressing Close both clear the same flag.
        AlertDialog(
            onDismissRequest = { showProfileDialog.value = false },
            confirmButton = {
                Button(onClick = { showProfileDialog.value = false }) {
                    Text("Close")
                }
            },
            title = { Text("Profile Picture") },
            text = {
                AsyncImage(
                    model = ImageRequest.Builder(applicationContext)
                        .data(constructMediaUrl(profilePicturePath))
                        .addHeader("Authorization", SecureTokenStorage.token.toString())
                        .placeholder(R.drawable.profle_placeholder)
                        .build(),
                    contentDescription = "Profile Picture",
                    imageLoader = getImageLoader(applicationContext),
                    modifier = Modifier
                        .fillMaxSize()
                        .border(2.dp, Color.White, CircleShape),
                    contentScale = ContentScale.Crop
                )
            }
        )
    }
    // The cover path is nullable. orEmpty turns null into an empty string before the URL is built,
    // while the profile path is passed as it is.
    if (showCoverDialog.value) {
        AlertDialog(
            onDismissRequest = { showCoverDialog.value = false },
            confirmButton = {
                Button(onClick = { showCoverDialog.value = false }) {
                    Text("Close")
                }
            },
            title = { Text("Profile Picture") },
            text = {
                AsyncImage(
                    model = ImageRequest.Builder(applicationContext)
                        .data(constructMediaUrl(coverPicturePath.orEmpty()))
                        .addHeader("Authorization", SecureTokenStorage.token.toString())
                        .placeholder(R.drawable.profle_placeholder)
                        .build(),
                    contentDescription = "Profile Picture",
                    imageLoader = getImageLoader(applicationContext),
                    modifier = Modifier
                        .fillMaxSize()
                        .border(2.dp, Color.White, CircleShape),
                    contentScale = ContentScale.Crop
                )
            }
        )
    }
}
