/*
 * Signs in for real and checks the home screen: FeedActivity opens, each bar route shows its
 * screen, the account screen shows the username, and logout clears the token and asks for
 * LoginActivity. A random email keeps the user apart from earlier users, since the server is not
 * restarted here.
 */
package com.example.oriondating

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.example.oriondating.components.authentication.src.login.LoginActivity
import com.example.oriondating.components.feed.src.FeedActivity
import com.example.oriondating.libs.SecureTokenStorage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** After sign-in the home activity opens with its bar and routes. */
@RunWith(RobolectricTestRunner::class)
class HomeTest {
    /**
     * Host starts the activities; the rule only finds and drives their Compose content.
     */
    @get:Rule val compose = createEmptyComposeRule()

    @After
    fun closeApp() = Host.finishAll()

    @Test
    fun signInOpensTheFeedWithEachRouteAndLogoutReturnsToLogin() {
        // A random address keeps this user from clashing with users left on the server, which this
        // test does not restart.
        val email = StandIn.email()
        StandIn.signUp(email, "secret", "homer")
        val feed = Host.signIn(compose, email, "secret")
        assertEquals(FeedActivity::class.java, feed.javaClass)

        compose.onNodeWithContentDescription("Profile Matches Home").assertExists()
        // Each badge shows its count unchanged, 0 included.
        assertEquals(3, compose.onAllNodesWithText("0").fetchSemanticsNodes().size)
        compose.onNodeWithContentDescription("Person").performClick()
        compose.onNodeWithText("Match requests").assertExists()
        compose.onNodeWithContentDescription("MailOutline").performClick()
        compose.onNodeWithText("Messages").assertExists()
        compose.onNodeWithContentDescription("Notifications").performClick()
        compose.onNodeWithText("Notifications").assertExists()
        compose.onNodeWithContentDescription("Menu").performClick()
        compose.onNodeWithText("Go to Account").performClick()
        // The username may show only after the account screen has loaded, so it is awaited.
        Host.await(compose = compose) { compose.onAllNodesWithText("homer").fetchSemanticsNodes().isNotEmpty() }

        compose.onNodeWithContentDescription("Menu").performClick()
        compose.onNodeWithText("Logout").performClick()
        // Logout removes the stored token.
        assertNull(SecureTokenStorage.getToken())
        // Host.next starts the activity the feed asked for last, and it must be LoginActivity.
        assertEquals(LoginActivity::class.java, Host.next(feed)!!.javaClass)
    }
}
