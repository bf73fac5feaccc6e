package com.example.oriondating

import android.Manifest
import android.app.Activity
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.example.oriondating.components.authentication.src.login.LoginActivity
import com.example.oriondating.components.feed.src.FeedActivity
import com.example.oriondating.libs.SecureTokenStorage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** After sign-in the home activity opens with its bar and routes. */
@RunWith(RobolectricTestRunner::class)
class HomeTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun signInOpensTheFeedWithEachRouteAndLogoutReturnsToLogin() {
        shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>())
            .grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val email = StandIn.email()
        StandIn.signUp(email, "secret", "homer")
        val login = Host.startApp().last()
        compose.onNodeWithText("Email").performTextInput(email)
        compose.onNodeWithText("Password").performTextInput("secret")
        compose.onNodeWithText("Log in").performClick()
        var feed: Activity? = null
        Host.await(compose = compose) { Host.next(login)?.also { feed = it } != null }
        assertEquals(FeedActivity::class.java, feed!!.javaClass)

        compose.onNodeWithContentDescription("Profile Matches Home").assertExists()
        compose.onNodeWithContentDescription("Person").performClick()
        compose.onNodeWithText("Match requests").assertExists()
        compose.onNodeWithContentDescription("MailOutline").performClick()
        compose.onNodeWithText("Messages").assertExists()
        compose.onNodeWithContentDescription("Notifications").performClick()
        compose.onNodeWithText("Notifications").assertExists()
        compose.onNodeWithContentDescription("Menu").performClick()
        compose.onNodeWithText("Go to Account").performClick()
        Host.await(compose = compose) { compose.onAllNodesWithText("homer").fetchSemanticsNodes().isNotEmpty() }

        compose.onNodeWithContentDescription("Menu").performClick()
        compose.onNodeWithText("Logout").performClick()
        assertNull(SecureTokenStorage.getToken())
        assertEquals(LoginActivity::class.java, Host.next(feed!!)!!.javaClass)
    }
}
