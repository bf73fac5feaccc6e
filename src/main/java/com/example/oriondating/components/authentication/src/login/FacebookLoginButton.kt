/*
 * Shows a full-width button that starts the Facebook SDK login flow and passes the resulting
 * access token to the shared authentication view model. The launcher's contract delivers the SDK
 * result to the callback manager, whose registered callback calls facebookLogin. Success reaches
 * the caller through the view model's auth state, not directly from the callback.
 */
package com.example.oriondating.components.authentication.src.login

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import com.example.oriondating.components.authentication.compostionLocals.LocalAuthenticationViewModel
import com.example.oriondating.components.authentication.viewmodels.AuthState
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import kotlinx.coroutines.launch
import timber.log.Timber

@Composable
fun FacebookLoginButton(onLoginSuccess: () -> Unit) {
    val context = LocalContext.current
    val authViewModel = LocalAuthenticationViewModel.current
    val scope = rememberCoroutineScope()

    // Remembered so one manager survives recompositions; the launcher contract and the registered
    // callback must share this instance, or results would arrive where no callback listens.
    val callbackManager = remember { CallbackManager.Factory.create() }
    val loginManager = LoginManager.getInstance()

    val loginLauncher = rememberLauncherForActivityResult(
        loginManager.createLogInActivityResultContract(callbackManager, null)
    ) { /* Intentionally empty: the result is handled by the callback registered on the LoginManager */ }

    val authState by authViewModel.authState.collectAsState()

    // Keyed on authState, so it reruns on each state change and calls onLoginSuccess whenever the
    // value is Authenticated, including on first composition if already signed in.
    LaunchedEffect(authState) {
        if (authState is AuthState.Authenticated) {
            onLoginSuccess()
        }
    }

    // Keyed on Unit, so the callback is registered once on entering composition and removed on
    // dispose, keeping recompositions from stacking duplicate callbacks.
    DisposableEffect(Unit) {
        loginManager.registerCallback(callbackManager, object : FacebookCallback<LoginResult> {
            override fun onSuccess(result: LoginResult) {
                // Only the token string is forwarded; the remembered scope is cancelled if the
                // button leaves composition.
                scope.launch {
                    val accessToken = result.accessToken
                    Timber.tag("LoginActivity").d("Facebook login successful")
                    authViewModel.facebookLogin(accessToken.token)
                }
            }

            override fun onCancel() {
                Timber.tag("LoginActivity").d("Facebook login cancelled")
            }

            override fun onError(error: FacebookException) {
                Timber.tag("LoginActivity").d(error.toString())
            }
        })

        onDispose {
            loginManager.unregisterCallback(callbackManager)
        }
    }

    Button(
        onClick = {
            scope.launch {
                // These two permission names are what the login dialog requests.
                loginLauncher.launch(listOf("email", "public_profile"))
            }
        },
        modifier = Modifier.fillMaxWidth(),
        colors = ButtonDefaults.buttonColors(
            containerColor = Color(0xFF1877F2)
        )
    ) {
        Text("Se connecter avec Facebook")
    }
}
