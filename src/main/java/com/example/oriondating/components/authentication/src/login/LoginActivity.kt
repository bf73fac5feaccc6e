/*
 * Runs the sign-in screen inside a ComponentActivity. The activity builds the AuthViewModel over
 * an AuthService, hands it down through LocalAuthenticationViewModel and passes navigateToFeed
 * into LoginScreen. LoginScreen keeps the form fields and two flags in local state: the signup
 * flag swaps the whole screen for SignupScreen, while the forgot-password flag draws
 * ForgotPasswordFlow on top of the form. The email button, the Facebook button and the Google
 * button each start sign-in through the view model or hand navigateToFeed on, and any
 * AuthState.Error from the view model shows under the form.
 */
package com.example.oriondating.components.authentication.src.login

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.example.oriondating.R
import com.example.oriondating.components.authentication.compostionLocals.LocalAuthenticationViewModel
import com.example.oriondating.components.authentication.repositories.AuthRepository
import com.example.oriondating.components.authentication.services.AuthService
import com.example.oriondating.components.authentication.src.passwordreset.ForgotPasswordFlow
import com.example.oriondating.components.authentication.src.signup.SignupScreen
import com.example.oriondating.components.authentication.utils.GoogleSignInManager
import com.example.oriondating.components.authentication.viewmodels.AuthState
import com.example.oriondating.components.authentication.viewmodels.AuthViewModel
import com.example.oriondating.components.authentication.viewmodels.AuthViewModelFactory
import com.example.oriondating.components.feed.src.FeedActivity
import com.example.oriondating.libs.SslRetrofitGenerator
import com.example.oriondating.ui.theme.SaathiTheme
import com.example.oriondating.ui.theme.logoText
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * Hosts sign-in: the email form, Facebook and Google sign-in, the forgot-password flow and sign-up.
 * Once the user is authenticated it opens the feed.
 */
class LoginActivity : ComponentActivity() {
    /**
     * The factory block runs only on the first read of authViewModel, which happens inside
     * setContent; a recreated activity gets the stored ViewModel back and the block does not run
     * again. applicationContext, not the activity, goes to the factory, so the ViewModel does not
     * hold on to a destroyed activity.
     */
    private val authViewModel: AuthViewModel by viewModels {
        val authService = SslRetrofitGenerator.generateService(this).create(AuthService::class.java)
        AuthViewModelFactory(AuthRepository(authService), applicationContext)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            SaathiTheme {
                // LoginScreen reads the view model through LocalAuthenticationViewModel instead of
                // taking it as a parameter.
                CompositionLocalProvider(LocalAuthenticationViewModel provides authViewModel) {
                    Surface(modifier = Modifier.fillMaxSize()) { LoginScreen(::navigateToFeed) }
                }
            }
        }
    }

    private fun navigateToFeed() {
        Timber.tag("LoginActivity").d("Authenticated, opening the feed")
        startActivity(Intent(this, FeedActivity::class.java))
        // finish() takes the login screen off the back stack, so Back from the feed does not
        // return here.
        finish()
    }
}

@Composable
fun LoginScreen(navigateToFeed: () -> Unit) {
    val viewModel = LocalAuthenticationViewModel.current
    val authState by viewModel.authState.collectAsState()
    val context = LocalContext.current
    // Coroutines started in this scope are cancelled when LoginScreen leaves the composition,
    // which also cancels a Google sign-in still in progress.
    val scope = rememberCoroutineScope()
    // These values use remember, not rememberSaveable, so the typed text and the flags reset when
    // the activity is recreated, for example on rotation.
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var rememberMe by remember { mutableStateOf(false) }
    var showSignup by remember { mutableStateOf(false) }
    var showForgotPassword by remember { mutableStateOf(false) }

    // The early return means the login form is not composed at all while sign-up is open;
    // navigateToLogin clears the flag to bring the form back.
    if (showSignup) {
        SignupScreen(viewModel, navigateToLogin = { showSignup = false }, navigateToFeed = navigateToFeed)
        return
    }
    // There is no return here: the flow is drawn on top of the login form, which stays composed
    // behind it.
    if (showForgotPassword) {
        ForgotPasswordFlow(onDismiss = { showForgotPassword = false }, viewModel = viewModel)
    }
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Image(
            painter = painterResource(R.drawable.saathi_logo),
            contentDescription = "company logo",
            modifier = Modifier.size(120.dp).clip(CircleShape)
        )
        Text("SAATHI", style = logoText)
        Spacer(Modifier.height(16.dp))
        OutlinedTextField(
            value = email,
            onValueChange = { email = it },
            label = { Text("Email") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        OutlinedTextField(
            value = password,
            onValueChange = { password = it },
            label = { Text("Password") },
            visualTransformation = PasswordVisualTransformation(),
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
            Checkbox(checked = rememberMe, onCheckedChange = { rememberMe = it })
            Text("Remember me")
        }
        (authState as? AuthState.Error)?.let { Text(it.message, color = MaterialTheme.colorScheme.error) }
        // The typed values are passed as they stand, with no checks in this screen. If the call
        // fails, the AuthState.Error text appears just above this button.
        Button(onClick = { viewModel.login(email, password, rememberMe) }, modifier = Modifier.fillMaxWidth()) {
            Text("Log in")
        }
        TextButton(onClick = { showForgotPassword = true }) { Text("Forgot password?") }
        Spacer(Modifier.height(8.dp))
        // Facebook sign-in calls navigateToFeed itself on success; it does not go through
        // authState.
        FacebookLoginButton(onLoginSuccess = navigateToFeed)
        OutlinedButton(
            onClick = {
                scope.launch {
                    // Launched in scope because the sign-in call runs as a coroutine. The server
                    // client id comes from string resources; on success the ID token goes to
                    // viewModel.googleLogin, and on failure a short toast shows the exception's
                    // message.
                    GoogleSignInManager.googleSignIn(
                        context,
                        context.getString(R.string.google_server_client_id),
                        filterByAuthorizedAccounts = true,
                        doOnSuccess = { idToken -> viewModel.googleLogin(idToken) },
                        doOnError = { e -> Toast.makeText(context, "Google sign-in failed: ${e.message}", Toast.LENGTH_SHORT).show() }
                    )
                }
            },
            modifier = Modifier.fillMaxWidth()
        ) { Text("Sign in with Google") }
        TextButton(onClick = { showSignup = true }) { Text("Don't have an account? Sign up") }
    }
}
