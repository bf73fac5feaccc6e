/*
 * Starts the app at LauncherActivity before each test and drives the login screens in Compose. The
 * AuthViewModel is read through ViewModelProvider on the last started activity, and the saved
 * token through SecureTokenStorage. Results are checked against StandIn: codes come from
 * StandIn.otp and accounts from auth/user. The tests cover the start-up chain, sign-up with OTP,
 * password login with remember me, password reset, Facebook and Google sign-in through
 * LocalIdentity, and direct view-model calls for changing a password and loading the user.
 */
package com.example.oriondating

import android.app.Activity
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.example.oriondating.components.authentication.src.login.LoginActivity
import com.example.oriondating.components.authentication.viewmodels.AuthState
import com.example.oriondating.components.authentication.viewmodels.AuthViewModel
import com.example.oriondating.components.authentication.viewmodels.ForgotPasswordState
import com.example.oriondating.components.authentication.viewmodels.UserState
import com.example.oriondating.libs.SecureTokenStorage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import standin.LocalIdentity

/** The sign-in jobs, each from the app's start (LauncherActivity) against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class SignInTest {
    @get:Rule val compose = createEmptyComposeRule()

    @After
    fun closeApp() = Host.finishAll()
    /**
     * Host.startApp returns the started activities in order, and the last one is taken as the
     * login screen.
     */
    private lateinit var screens: List<Activity>
    private val login get() = screens.last() as ComponentActivity
    /**
     * ViewModelProvider on the live login activity returns the AuthViewModel instance that its
     * screen already uses, so the tests read the same state the UI shows.
     */
    private val viewModel get() = ViewModelProvider(login)[AuthViewModel::class.java]

    @Before
    fun start() {
        StandIn.url
        screens = Host.startApp()
    }

    /**
     * With inDialog the label match is limited to nodes inside a dialog, because the screen behind
     * it has fields with the same labels, such as Email.
     */
    private fun type(label: String, text: String, inDialog: Boolean = false) =
        compose.onNode(hasText(label).let { if (inDialog) it and hasAnyAncestor(isDialog()) else it }).performTextInput(text)

    /**
     * Scrolling is tried first, and its failure is ignored for nodes that are not in a scrollable
     * container, before the click.
     */
    private fun click(text: String) = compose.onNodeWithText(text).apply { runCatching { performScrollTo() } }.performClick()

    /**
     * Polls until a token is stored and returns it. Tests that expect a fresh token clear the old
     * one first.
     */
    private fun awaitToken(): String {
        Host.await { SecureTokenStorage.getToken() != null }
        return SecureTokenStorage.getToken()!!
    }

    @Test
    fun startShowsLoginScreenAfterLauncherAndMain() {
        assertEquals(listOf(LauncherActivity::class.java, MainActivity::class.java, LoginActivity::class.java), screens.map { it.javaClass })
        // Launcher must already be finishing when login shows.
        assertTrue(screens[0].isFinishing)
        // Main hands over to login and goes too, so Back from login leaves the app.
        assertTrue(screens[1].isFinishing)
        compose.onNodeWithText("Log in").assertExists()
        assertTrue(Host.texts(login).contains("company logo"))
    }

    @Test
    @Config(qualifiers = "w411dp-h960dp") // the sign-up form is taller than the default screen
    fun signUpWithEmailOtpAndForm() {
        val email = StandIn.email()
        click("Don't have an account? Sign up")
        click("Send OTP")
        // Pressing Send OTP with no email entered fails validation on the screen.
        compose.onNodeWithText("Please enter a valid email").assertExists()
        // An address the server refuses sends no code, so the form does not open.
        type("Email", "a b@example.com")
        click("Send OTP")
        // The sign-up OTP request reports its failure through forgotPasswordState, not authState.
        Host.await { viewModel.forgotPasswordState.value is ForgotPasswordState.Error }
        compose.onNodeWithText("Username").assertDoesNotExist()
        // The field is found by the text it now holds, and the valid address replaces it.
        compose.onNodeWithText("a b@example.com").performTextReplacement(email)
        click("Send OTP")
        // Polls until StandIn holds a code for the address, which means the request reached the
        // server.
        Host.await { runCatching { StandIn.otp(email) }.isSuccess }
        type("Username", "alice")
        type("Password", "secret1")
        type("ConfirmPassword", "secret1")
        // A code the server rejects must produce the error toast and store no token.
        type("Enter OTP", "000000")
        click("Request OTP")
        Host.await { viewModel.authState.value is AuthState.Error }
        assertEquals("Error: During Signup Failed to sign up", ShadowToast.getTextOfLatestToast())
        assertNull(SecureTokenStorage.getToken())

        // The real code is taken from StandIn, and the same form is sent again.
        compose.onNodeWithText("000000").performTextReplacement(StandIn.otp(email))
        click("Request OTP")
        val token = awaitToken()
        assertEquals(email, StandIn.call("GET", "auth/user", token = token).getString("email"))
    }

    @Test
    fun logInWithPasswordAndRememberMe() {
        val email = StandIn.email()
        StandIn.signUp(email, "right")
        type("Email", email)
        type("Password", "wrong")
        click("Log in")
        Host.await { viewModel.authState.value is AuthState.Error }
        compose.onNodeWithText("Failed to login").assertExists()

        compose.onNodeWithText("Password").performTextReplacement("right")
        // The remember-me box is taken to be the only toggleable node on the screen.
        compose.onNode(isToggleable()).performClick()
        click("Log in")
        val token = awaitToken()
        assertEquals(AuthState.Authenticated(token), viewModel.authState.value)
        // Remember me must be saved as true under "remember_me" in the "secure_token_storage"
        // preferences.
        val preferences = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("secure_token_storage", 0)
        assertTrue(preferences.getBoolean("remember_me", false))
    }

    @Test
    fun forgotPasswordResetsItAndTheNewOneLogsIn() {
        val email = StandIn.email()
        StandIn.signUp(email, "old-password")
        click("Forgot password?")
        type("Email", email, inDialog = true)
        click("Send OTP")
        // Each dialog step is awaited before typing, because the next fields appear only after the
        // server answers.
        Host.await { compose.onAllNodesWithText("Verify OTP").fetchSemanticsNodes().isNotEmpty() }
        type("Enter OTP", StandIn.otp(email), inDialog = true)
        click("Verify")
        Host.await { compose.onAllNodesWithText("Reset password").fetchSemanticsNodes().isNotEmpty() }
        type("New password", "new-password", inDialog = true)
        type("Confirm password", "new-password", inDialog = true)
        click("Reset password")
        // A successful reset also signs the user in and stores a token.
        awaitToken()
        assertEquals("Password reset successfully", ShadowToast.getTextOfLatestToast())

        // Clearing the token makes the login below produce a new one, which awaitToken can then
        // wait for.
        SecureTokenStorage.clearToken()
        type("Email", email)
        type("Password", "new-password")
        click("Log in")
        assertEquals(AuthState.Authenticated(awaitToken()), viewModel.authState.value)
    }

    @Test
    fun facebookAndGoogleSignInReachTheServer() {
        val facebookUser = StandIn.email()
        // LocalIdentity.email is set before the click, so the sign-in is made as this address.
        LocalIdentity.email = facebookUser
        click("Se connecter avec Facebook")
        assertEquals(facebookUser, StandIn.call("GET", "auth/user", token = awaitToken()).getString("email"))

        SecureTokenStorage.clearToken()
        val googleUser = StandIn.email()
        // For Google, getCredential in androidx.credentials builds its ID token from
        // LocalIdentity, so this address becomes the signed-in user.
        LocalIdentity.email = googleUser
        click("Sign in with Google")
        Host.await { SecureTokenStorage.getToken() != null }
        assertEquals(googleUser, StandIn.call("GET", "auth/user", token = SecureTokenStorage.getToken()).getString("email"))
    }

    @Test
    fun changePasswordAndGetUserReachTheServer() {
        val email = StandIn.email()
        val token = StandIn.signUp(email, "first")
        // The view model is called directly, bypassing the UI, first with a wrong old password.
        viewModel.changePassword(token, email, "wrong", "second")
        Host.await { viewModel.authState.value is AuthState.Error }
        // After the refusal, the changed flag must still be false.
        assertTrue(!viewModel.isPasswordChanged.value)
        viewModel.changePassword(token, email, "first", "second")
        Host.await { viewModel.isPasswordChanged.value }
        // Logging in with the new password throws unless the change reached the server.
        StandIn.login(email, "second")

        // getUser is given the token issued before the password change.
        viewModel.getUser(token)
        Host.await { viewModel.userState.value is UserState.Loaded }
        assertEquals(email, (viewModel.userState.value as UserState.Loaded).user.email)
    }
}
