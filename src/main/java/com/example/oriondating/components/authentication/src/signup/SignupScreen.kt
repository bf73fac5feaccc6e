/*
 * Shows a two-step signup flow and leaves the screen through navigateToFeed once the view model
 * reports an authenticated user. The email step writes each edit into the view model's signup
 * state. Verifying sends an OTP and waits on forgotPasswordState before moving the step to SIGNUP.
 * The form then works on that same view model. Navigation is driven only by authState, so both
 * steps share one exit path.
 */
package com.example.oriondating.components.authentication.src.signup

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.example.oriondating.components.authentication.viewmodels.AuthState
import com.example.oriondating.components.authentication.viewmodels.AuthViewModel
import com.example.oriondating.components.authentication.viewmodels.ForgotPasswordState
import com.example.oriondating.components.authentication.viewmodels.SignupStep
import com.example.oriondating.components.reusables.EmailInput
import com.example.oriondating.ui.theme.logoText
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

@Composable
fun SignupScreen(
    viewModel : AuthViewModel,
    navigateToLogin: () -> Unit,
    navigateToFeed: () -> Unit
) {
    // collectAsState turns the flow into Compose state, so each emission recomposes the screen and
    // re-keys the effect below.
    val authState by viewModel.authState.collectAsState()
    // Coroutines launched in this scope are cancelled when the screen leaves composition, which
    // also stops a pending OTP wait.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val signupState by viewModel.signupState.collectAsState()
    var errorMessage by remember { mutableStateOf("") }
    // Runs on first composition and again on every authState change; any state other than
    // Authenticated overwrites errorMessage.
    LaunchedEffect(authState) {
        if (authState is AuthState.Authenticated) {
            Toast.makeText(context, "Signup successful!", Toast.LENGTH_SHORT).show()
            navigateToFeed()
        }else{
            errorMessage="Could not signup"
        }
    }


    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("SAATHI", modifier = Modifier.padding(bottom = 16.dp), style = logoText)
        Text("Signup your account", modifier = Modifier.padding(bottom = 16.dp), style = MaterialTheme.typography.titleMedium)
        // The step is held in the view model, not local state, so it decides which input is shown
        // for as long as that view model lives.
        when (signupState.step) {
            SignupStep.EMAIL -> {
                EmailInput(
                    email = signupState.email,
                    onEmailChange = { newEmail ->
                        viewModel.updateSignupState(signupState.copy(email = newEmail))
                    },
                    onVerify = {
                        scope.launch {
                            // The send only launches its request, so its outcome is awaited: the
                            // step advances once the code went out, and a failed send leaves the
                            // user on the EMAIL step.
                            viewModel.sendResetPasswordOTP(signupState.email)
                            val sent = viewModel.forgotPasswordState.first {
                                it is ForgotPasswordState.OtpSent || it is ForgotPasswordState.Error
                            }
                            if (sent is ForgotPasswordState.OtpSent)
                                // Because signupState is a delegated property, reading it here
                                // gets the current value, so the email typed so far is carried
                                // into the SIGNUP step.
                                viewModel.updateSignupState(signupState.copy(step = SignupStep.SIGNUP))
                        }
                    }
                )
            }
            // The form gets the same view model, so its submission can change authState and
            // trigger the effect above.
            SignupStep.SIGNUP -> SignupForm(viewModel)
        }
        Spacer(Modifier.height(16.dp))
        TextButton(onClick = navigateToLogin) {
            Text("Already have an account? Log in")
        }
    }
}
