/*
 * Signs a fresh user up and in through StandIn and Host, drives the profile screens in Compose,
 * and checks each change both on screen and in the profile StandIn returns. The tests cover bio
 * and preference edits, picture uploads, location reporting and account deletion. Uploaded
 * pictures are checked by sampling the colours of rendered pixels, which is why the class runs in
 * NATIVE graphics mode on a tall fixed screen. Most checks poll with await, because saves and
 * loads finish asynchronously.
 */
package com.example.oriondating

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.webkit.MimeTypeMap
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.example.oriondating.components.authentication.src.login.LoginActivity
import com.example.oriondating.libs.SecureTokenStorage
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The profile jobs, from sign-in against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h960dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ProfileTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @After
    fun closeApp() = Host.finishAll()

    /**
     * Counting nodes instead of asserting lets this be polled repeatedly inside await without
     * throwing.
     */
    private fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    private fun await(condition: () -> Boolean) = Host.await(compose = compose, condition = condition)
    /**
     * Each call reads the profile again, so await conditions see changes on the server as soon as
     * they land.
     */
    private fun profileOf(token: String) = StandIn.call("POST", "profile", JSONObject().put("token", token))

    /**
     * Each test gets its own new account. Seeing the name on screen is taken as the sign that the
     * account page has loaded. The result carries the activity, the email and the token.
     */
    private fun openProfile(name: String): Triple<Activity, String, String> {
        val email = StandIn.email()
        val token = StandIn.signUp(email, "pw", name)
        val home = Host.signIn(compose, email, "pw")
        compose.onNodeWithContentDescription("Menu").performClick()
        compose.onNodeWithText("Go to Account").performClick()
        await { shows(name) }
        return Triple(home, email, token)
    }

    @Test
    fun profileShowsTheUserAndSavesEdits() {
        val (_, email, token) = openProfile("pat")
        compose.onNodeWithText(email).assertExists()
        compose.onNodeWithText("Preferences").assertExists()
        compose.onNodeWithContentDescription("Profile Picture").assertExists()

        compose.onNodeWithContentDescription("Edit").performScrollTo().performClick()
        compose.onNode(hasSetTextAction()).performTextInput("Likes hiking")
        // Several nodes can carry the text Save, so the first one is taken.
        compose.onAllNodesWithText("Save")[0].performClick()
        // Both halves must hold: the server has the bio and the screen shows it.
        await { profileOf(token).getString("bio") == "Likes hiking" && shows("Likes hiking") }
        // An emptied bio is saved too.
        compose.onNodeWithContentDescription("Edit").performScrollTo().performClick()
        compose.onNode(hasSetTextAction()).performTextClearance()
        compose.onAllNodesWithText("Save")[0].performClick()
        // Besides the saved empty string, the old text must be gone from the screen.
        await { profileOf(token).getString("bio") == "" && !shows("Likes hiking") }

        compose.onNodeWithText("Gender").performScrollTo().performClick()
        compose.onNodeWithText("FEMALE").performClick()
        await { profileOf(token).getJSONObject("preferences").getString("gender") == "FEMALE" }

        await { shows("Location range KM:") }
        // The first node with a SetProgress action is taken as the range slider. Setting it to 42f
        // must reach the server as the integer 42 after Save.
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))[0]
            .performScrollTo().performSemanticsAction(SemanticsActions.SetProgress) { it(42f) }
        compose.onAllNodesWithText("Save")[0].performClick()
        await { profileOf(token).getJSONObject("preferences").getInt("locationRangeKM") == 42 }
    }

    @Test
    fun pickedPicturesAreUploadedAndShown() {
        // A device knows the png type; Robolectric's MimeTypeMap starts empty.
        @Suppress("DEPRECATION") shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("png", "image/png")
        val (home, _, token) = openProfile("pia")
        // Copying pixel.png into cacheDir gives the picker result a file uri rather than one from
        // PickedDocuments.
        val picture = File(context.cacheDir, "me.png").apply { writeBytes(File("src/test/resources/pixel.png").readBytes()) }
        // Waits for the app to start an activity for a result, checks that it asks for
        // ACTION_GET_CONTENT, and answers RESULT_OK with the picture's uri, as a picker would.
        fun pick() {
            Host.await(compose = compose) { shadowOf(home).peekNextStartedActivityForResult() != null }
            val request = shadowOf(home).nextStartedActivityForResult
            assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
            shadowOf(home).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
        }

        compose.onNodeWithContentDescription("Change profile picture").performClick()
        pick()
        await { profileOf(token).getString("profilePicturePath").startsWith("media/") }
        val path = profileOf(token).getString("profilePicturePath")
        // Counts lines in target/standin.log of the form "media sent: <name>". For example, path
        // "media/abc.png" matches "media sent: abc.png". The count grows each time that file is
        // served.
        fun sent(path: String) = File("target/standin.log").readLines().count { it == "media sent: ${path.removePrefix("media/")}" }
        await { sent(path) > 0 }

        compose.onNodeWithContentDescription("Cover Photo Options").performClick()
        compose.onNodeWithText("Change Photo").performClick()
        pick()
        await { profileOf(token).getString("coverPicturePath").startsWith("media/") }
        // The cover is drawn in the picture's colour (solid red, 200 40 40), loaded from the server.
        // It is read on its top row, where the darkening gradient has barely begun; a dialog's
        // picture in its middle, clear of the round border.
        fun red(colour: Int?) = colour != null && Color.red(colour) in 190..200 && Color.green(colour) in 36..40 && Color.blue(colour) in 36..40
        await { red(Host.colourIn(compose, home.window, hasContentDescription("Cover Picture"), top = true)) }

        // Each view dialog asks the server for its picture again and shows it.
        val inDialog = hasContentDescription("Profile Picture") and hasAnyAncestor(isDialog())
        // Each pair links a profile field to a lambda that opens that picture's view dialog.
        for ((field, open) in listOf("profilePicturePath" to { compose.onAllNodesWithContentDescription("Profile Picture")[0].performClick() }, "coverPicturePath" to {
            compose.onNodeWithContentDescription("Cover Photo Options").performClick()
            compose.onNodeWithText("View Photo").performClick()
        })) {
            val shown = profileOf(token).getString(field)
            // Taking the count before opening means the check below needs a new fetch, not the one
            // from the earlier upload.
            val before = sent(shown)
            open()
            // The latest dialog's window is the one sampled, so the dialog from the previous loop
            // must already be closed.
            await { sent(shown) > before && red(Host.colourIn(compose, ShadowDialog.getLatestDialog().window!!, inDialog)) }
            compose.onNodeWithText("Close").performClick()
        }
    }

    @Test
    fun locationIsSentOnceThePermissionsAreAnswered() {
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // The provider is enabled and a fix is in place before sign-in, so it is already there
        // when the app asks for a location after signing in.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(locationManager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 27.7172; longitude = 85.324; time = System.currentTimeMillis()
        })
        val email = StandIn.email()
        val token = StandIn.signUp(email, "pw")
        Host.signIn(compose, email, "pw")
        // No screen is opened: signing in alone must lead to the location reaching the profile.
        await { profileOf(token).has("location") }
        val location = profileOf(token).getJSONObject("location")
        assertEquals(27.7172, location.getDouble("latitude"), 1e-9)
        assertEquals(85.324, location.getDouble("longitude"), 1e-9)
        await { ShadowToast.getTextOfLatestToast() == "Current Location Updated Successfully" }
    }

    @Test
    fun deletingTheAccountSignsOutAndTheUserCanNoLongerLogIn() {
        val (home, email, _) = openProfile("del")
        compose.onNodeWithText("Delete account").performScrollTo().performClick()
        // The first click opens the confirmation, and "Delete" confirms it.
        compose.onNodeWithText("Delete").performClick()
        await { SecureTokenStorage.getToken() == null }
        // Host.next(home) gives the activity started from home, which must be the login screen.
        assertEquals(LoginActivity::class.java, Host.next(home)!!.javaClass)
        val refused = runCatching { StandIn.login(email) }
        // The login attempt must throw, with 401 in its message.
        assertTrue(refused.exceptionOrNull()!!.message!!.contains("401"))
    }
}
