/*
 * Drives the profile screen from the view model in LocalProfileViewModel. It fetches the profile
 * whenever the token changes and renders the loading, error or loaded-user state. Every edit goes
 * to updateProfile with the same token. Account deletion goes through a confirm dialog to
 * deleteAccount. Once the view model's isDeleted flag turns true, the stored token is cleared and
 * the login activity opens in a fresh task.
 */
package com.example.oriondating.components.profile.src

import android.content.Intent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.oriondating.components.authentication.compostionLocals.LocalJwtToken
import com.example.oriondating.components.authentication.src.login.LoginActivity
import com.example.oriondating.components.feed.src.ErrorState
import com.example.oriondating.components.feed.src.LoadingState
import com.example.oriondating.components.profile.compostionLocals.LocalProfileViewModel
import com.example.oriondating.components.profile.viewmodels.ProfileState
import com.example.oriondating.libs.SecureTokenStorage

/**
 * The signed-in user's profile: pictures, name, bio and preferences, which are saved as they are
 * changed, and the deletion of the account.
 */
@Composable
fun ProfileScreen() {
    val profileViewModel = LocalProfileViewModel.current
    // The token comes from the composition local, and every view model call below uses this value.
    val token = LocalJwtToken.current.token
    val profileState by profileViewModel.profileState.collectAsState()
    val isDeleted by profileViewModel.isDeleted.collectAsState()
    val context = LocalContext.current.applicationContext
    var confirmDelete by remember { mutableStateOf(false) }

    // Re-runs when the token value changes, so a new token fetches the profile again.
    LaunchedEffect(token) { profileViewModel.fetchProfile(token) }
    // A deleted account is signed out, as logout does.
    LaunchedEffect(isDeleted) {
        // The effect also runs with false on the first composition; this check makes it do nothing
        // then.
        if (isDeleted) {
            SecureTokenStorage.clearToken()
            context.startActivity(Intent(context, LoginActivity::class.java).apply {
                // NEW_TASK is needed because an application context starts the activity.
                // CLEAR_TASK removes the existing activities, so Back cannot return to this
                // screen.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            })
        }
    }

    // The state is bound to a local so that the smart casts to Error and Success work on the
    // delegated property.
    when (val state = profileState) {
        is ProfileState.Loading -> LoadingState()
        is ProfileState.Error -> ErrorState(state.error.message ?: "Could not load the profile")
        is ProfileState.Success -> Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            val user = state.user
            // Receives the view model so the picture pickers can upload and then fetch the profile
            // again.
            ProfileAndCoverComposable(user, profileViewModel)
            // Leaves room for the profile picture, which is drawn 50 dp below the cover's bottom
            // edge.
            Spacer(Modifier.height(60.dp))
            Text(user.username, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
            Text(user.email, style = MaterialTheme.typography.bodyMedium)
            Spacer(Modifier.height(16.dp))
            Column(modifier = Modifier.padding(horizontal = 16.dp)) {
                // Saves a copy of the loaded user with only the bio changed. validate accepts any
                // text.
                EditablePreference(
                    title = "Bio",
                    initialValue = user.bio,
                    onSave = { profileViewModel.updateProfile(token, user.copy(bio = it)) },
                    validate = { true }
                )
            }
            Spacer(Modifier.height(16.dp))
            // ProfilePreferences returns a whole updated user, which is passed to updateProfile as
            // it is.
            ProfilePreferences(user) { profileViewModel.updateProfile(token, it) }
            Button(
                onClick = { confirmDelete = true },
                colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error),
                modifier = Modifier.padding(24.dp)
            ) { Text("Delete account") }
        }
    }

    // Confirming closes the dialog first and then requests deletion. Leaving the screen waits for
    // isDeleted.
    if (confirmDelete) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            title = { Text("Delete account?") },
            text = { Text("Your profile, matches and messages will be deleted.") },
            confirmButton = {
                Button(onClick = {
                    confirmDelete = false
                    profileViewModel.deleteAccount(token)
                }) { Text("Delete") }
            },
            dismissButton = { TextButton(onClick = { confirmDelete = false }) { Text("Cancel") } }
        )
    }
}
