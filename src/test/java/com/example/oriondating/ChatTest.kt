/*
 * Runs the app's chat flows under Robolectric, with the test playing ann's side. Each test signs
 * the user in through Host, opens the inbox or the conversation with ann, and acts for ann through
 * StandIn's HTTP calls or a socket of hers. The tests then check the screen, the message view
 * model's state, counters and system services, and what ann's side received. matched creates the
 * match before every test, and closeApp finishes the activities afterwards. openChat signs in and
 * waits until the conversation header shows ann's presence.
 */
package com.example.oriondating

import org.robolectric.Shadows.shadowOf
import org.robolectric.Robolectric
import com.example.oriondating.libs.SecureTokenStorage
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.onAllNodesWithContentDescription
import android.os.Environment
import android.content.Intent
import android.app.DownloadManager
import android.app.Activity
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.hasScrollToIndexAction
import com.example.oriondating.components.feed.services.SocketManager
import com.example.oriondating.components.feed.src.FeedActivity
import com.example.oriondating.components.feed.src.RealTimeCountersManager
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The chat jobs between the app's user and ann, whose client the test plays through the stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h960dp")
// Drawn for real, so a test can see what a tile shows (one mode for all: a sandbox each would start the stand-in twice).
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ChatTest {
    /**
     * An empty rule launches no activity of its own; the tree it inspects belongs to whichever
     * activity Host has started.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var ann: String
    private lateinit var myId: String
    private lateinit var annId: String

    @Before
    fun matched() {
        // The triple gives ann's token, the user's id and ann's id, in that order.
        StandIn.meMatchedWithAnn().let { (annToken, me, annUserId) -> ann = annToken; myId = me; annId = annUserId }
    }

    @After
    fun closeApp() = Host.finishAll()

    /**
     * Needs an exact whole-text match, unlike CallTest's substring search; "ann" does not match
     * "hi ann".
     */
    private fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    private fun await(condition: () -> Boolean) = Host.await(compose = compose, condition = condition)
    /**
     * The conversation with the given user, as seen by the token's owner, limited to 50 messages;
     * the tests read index 0 as the newest message.
     */
    private fun conversation(token: String, with: String) = StandIn.call("GET", "message/messages/$with?limit=50", token = token).getJSONArray("messages")

    /**
     * A heading of Online or Offline shows that the conversation screen has loaded.
     */
    private fun openChat(): FeedActivity {
        val home = Host.signIn(compose, "me@example.com", "pw") as FeedActivity
        compose.onNodeWithContentDescription("MailOutline").performClick()
        await { shows("ann") }
        compose.onNodeWithText("ann").performClick()
        await { shows("Online") || shows("Offline") }
        return home
    }

    @Test
    fun inboxListsMatchesWithTheirLastMessageAndSearches() {
        StandIn.send(ann, myId, "hi there")
        Host.signIn(compose, "me@example.com", "pw")
        compose.onNodeWithContentDescription("MailOutline").performClick()
        await { shows("ann") && shows("hi there") }
        // "zz" matches no match name, so the empty-result text shows.
        compose.onNode(hasSetTextAction()).performTextInput("zz")
        await { shows("No messages found") }
        compose.onNode(hasSetTextAction()).performTextReplacement("an")
        await { shows("ann") }
        // With the server stopped, the next search fails: neither the match nor the empty-result
        // text shows.
        StandIn.stop()
        compose.onNode(hasSetTextAction()).performTextReplacement("a")
        await { !shows("ann") && !shows("No messages found") }
    }

    @Test
    fun inboxCountHoldsUnreadMessagesFromMatchesUntilEachIsRead() {
        val me = StandIn.login("me@example.com")
        // Matches a new user with the user through requests in both directions and returns that
        // user's token and id.
        fun match(email: String): Pair<String, String> {
            val token = StandIn.signUp(email, "pw")
            StandIn.call("POST", "feed/match/request", JSONObject().put("recipientId", myId), token)
            StandIn.call("POST", "feed/match/request", JSONObject().put("recipientId", StandIn.idOf(token)), me)
            return token to StandIn.idOf(token)
        }
        val bob = match("bob@example.com").first
        val catId = match("cat@example.com").second
        StandIn.send(ann, myId, "from ann")
        StandIn.send(bob, myId, "from bob")
        // The user's own last message, which cat has not read yet, is not one the user has to see.
        StandIn.send(me, catId, "to cat")
        val home = Host.signIn(compose, "me@example.com", "pw") as FeedActivity
        await { home.messageViewModel.uiState.value.matchedUsers.getOrNull()?.size == 3 }
        // 2 counts ann's and bob's unread messages. Cat's thread ends with the user's own message,
        // so it adds nothing.
        assertEquals(2, RealTimeCountersManager.inboxMessageCount.value)
        // Opening the inbox clears the badge; reading ann's message counts bob's again.
        compose.onNodeWithContentDescription("MailOutline").performClick()
        await { shows("from ann") }
        compose.onNodeWithText("ann").performClick()
        // Opening ann's thread has to mark her last message as read in the view model.
        await { home.messageViewModel.uiState.value.matchedUsers.getOrNull()!!.single { it.matchId == annId }.lastMessage!!.read }
        // Only bob's message remains unread.
        assertEquals(1, RealTimeCountersManager.inboxMessageCount.value)
    }

    @Test
    fun leavingTheHomeScreenForGoodClosesTheSocketAndTheDownloadReceiver() {
        val home = openChat()
        // Counts the receivers registered for download-complete broadcasts.
        val downloads = { shadowOf(home.application).registeredReceivers.count { it.intentFilter.hasAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE) } }
        assertEquals(1, downloads())
        await { SocketManager.isConnected.value }
        // What Android does once the activity is finished: its view models are cleared.
        home.viewModelStore.clear()
        await { !SocketManager.isConnected.value }
        assertEquals(0, downloads())
    }

    @Test
    fun historyLoadsOlderPagesAndOpeningMarksTheLastMessageRead() {
        (1..15).forEach { StandIn.send(ann, myId, "m$it") }
        val home = openChat()
        await { shows("m15") }
        // Opening the chat has to mark the newest message as read on the server.
        await { conversation(ann, myId).getJSONObject(0).getBoolean("read") }
        // The first page holds the ten newest, all shown on this screen: the older page loads as the top shows.
        await { home.messageViewModel.uiState.value.messages.size == 15 }
        // The scroll is retried until the list accepts index 14, the oldest message, and m1 shows.
        await { runCatching { compose.onNode(hasScrollToIndexAction()).performScrollToIndex(14) }.isSuccess && shows("m1") }
    }

    @Test
    fun sentTextShowsAtOnceFollowsTheAckAndBothSidesSeeTheirMessages() {
        val (annClient, received) = StandIn.socket(ann, "chat-message", "typing")
        val home = openChat()
        compose.onNode(hasSetTextAction()).performTextInput("hello ann")
        // Typing alone has to send ann a typing event with isTyping true from the user.
        await { received.any { it.first == "typing" && it.second.getBoolean("isTyping") && it.second.getString("from") == myId } }
        compose.onNodeWithContentDescription("Send").performClick()
        await { shows("hello ann") }
        await { received.any { it.first == "chat-message" && it.second.getString("text") == "hello ann" } }
        val viewModel = home.messageViewModel
        // The message is shown at once and becomes SENT after the server acknowledges it.
        await { viewModel.uiState.value.messages.first().status.name == "SENT" }
        // The local message takes the id the server stored.
        assertEquals(conversation(ann, myId).getJSONObject(0).getString("_id"), viewModel.uiState.value.messages.first()._id)

        annClient.emit("typing", JSONObject().put("to", myId).put("isTyping", true))
        // Ann's typing events turn the indicator on and off.
        await { shows("typing…") }
        annClient.emit("typing", JSONObject().put("to", myId).put("isTyping", false))
        await { !shows("typing…") }
        StandIn.send(ann, myId, "yes I am")
        await { shows("yes I am") }
        // The header follows ann's presence.
        assertTrue(shows("Online"))
        // Ann's socket disconnecting turns the header to Offline.
        annClient.disconnect()
        await { shows("Offline") }
    }

    @Test
    fun longPressUnsendsOwnMessageAfterConfirming() {
        // Sent with the user's token, so it is the user's own message and can be unsent.
        StandIn.send(StandIn.login("me@example.com"), annId, "oops")
        openChat()
        await { shows("oops") }
        compose.onNodeWithText("oops").performTouchInput { longClick() }
        // Cancel leaves the message in place.
        compose.onNodeWithText("Cancel").performClick()
        assertTrue(shows("oops"))
        compose.onNodeWithText("oops").performTouchInput { longClick() }
        // Unsend removes the message from the screen and from ann's conversation on the server.
        compose.onNodeWithText("Unsend").performClick()
        await { !shows("oops") }
        assertEquals(0, conversation(ann, myId).length())
    }

    @Test
    fun emojiPickerAddsTheEmojiToTheInput() {
        openChat()
        compose.onNodeWithContentDescription("Emoji").performClick()
        // The picker is open once both checked emoji show.
        await { shows("\uD83D\uDE00") && shows("\uD83D\uDC36") }
        compose.onNodeWithText("\uD83D\uDE02").performClick()
        // The picked emoji shows and the other is gone, so the picker has closed.
        await { compose.onAllNodesWithText("\uD83D\uDE02").fetchSemanticsNodes().any { true } && !shows("\uD83D\uDC36") }
        compose.onNode(hasSetTextAction()).assertExists()
        // The text field's semantics hold the picked emoji.
        assertTrue(compose.onNode(hasSetTextAction()).fetchSemanticsNode().config.toString().contains("\uD83D\uDE02"))
    }

    @Test
    fun pickedImagesGoWithTheMessageShowOnBothSidesAndDownload() {
        // Registers the PickedDocuments provider under its authority, so that the picked uri
        // resolves.
        Robolectric.setupContentProvider(PickedDocuments::class.java, PickedDocuments.AUTHORITY)
        val (annClient, received) = StandIn.socket(ann, "chat-message")
        val home = openChat()
        compose.onNodeWithContentDescription("Attach").performClick()
        // Waits for the Attach button to start its picker, then returns pixel.png from it as the
        // result.
        Host.await(compose = compose) { shadowOf(home).peekNextStartedActivityForResult() != null }
        val request = shadowOf(home).nextStartedActivityForResult
        shadowOf(home).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(PickedDocuments.uri("pixel.png")))
        // One attachment preview shows before sending.
        await { compose.onAllNodesWithContentDescription("Attachment").fetchSemanticsNodes().size == 1 }

        compose.onNode(hasSetTextAction()).performTextInput("look")
        compose.onNodeWithContentDescription("Send").performClick()
        await { compose.onAllNodesWithContentDescription("pixel.png").fetchSemanticsNodes().isNotEmpty() }
        // Ann receives the text together with one media item.
        await { received.any { it.second.getJSONArray("media").length() == 1 && it.second.getString("text") == "look" } }
        assertEquals("pixel.png", received.last().second.getJSONArray("media").getJSONObject(0).getString("originalFileName"))
        // The tile shows the picture itself (solid red), loaded from the server.
        await { Host.colourIn(compose, home.window, hasContentDescription("pixel.png")) == android.graphics.Color.rgb(200, 40, 40) }

        compose.onNodeWithContentDescription("pixel.png").performClick()
        // Tapping the tile makes one download request, which has to carry the stored token and
        // target the downloads folder.
        val downloads = shadowOf(home.getSystemService(DownloadManager::class.java))
        await { downloads.requestCount == 1 }
        val download = shadowOf(downloads.getRequest((home as FeedActivity).downloadViewModel.downloadId.value))
        assertTrue(download.requestHeaders.any { it.first == "Authorization" && it.second == SecureTokenStorage.getToken() })
        assertTrue(download.destination.toString().contains(Environment.DIRECTORY_DOWNLOADS))

        // Five pictures show four tiles, the last one counting the fifth.
        StandIn.send(ann, myId, "five", *Array(5) { java.io.File("src/test/resources/pixel.png") })
        // Four tiles show, the last one labelled "+1" for the fifth picture.
        await { shows("five") && shows("+1") }
        // Only one node contains "+", so no other tile carries a count.
        assertEquals(1, compose.onAllNodesWithText("+", substring = true).fetchSemanticsNodes().size)
        annClient.disconnect()
    }
}
