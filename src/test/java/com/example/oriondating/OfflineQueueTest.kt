/*
 * Drives a chat through the Compose UI, pauses StandIn before a message is sent, and follows that
 * message through the Room message queue until it is delivered. The test first waits for a
 * RETRY_SCHEDULED row with the text, then resumes StandIn and waits for a SENT row. It then reads
 * the conversation as the recipient, through StandIn.call, to check the text and recipient id the
 * server holds. Last, it checks that the FeedActivity view model lists the message once, as SENT.
 */
package com.example.oriondating

import android.content.Context
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.example.oriondating.components.feed.src.FeedActivity
import com.example.oriondating.components.messaging.data.MessageStatus
import com.example.oriondating.components.messaging.data.room.MessageDatabase
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A message that can't be sent waits in the Room queue and goes once the server answers again. */
@RunWith(RobolectricTestRunner::class)
class OfflineQueueTest {
    /**
     * The rule opens no activity itself; it only finds and drives whatever Compose content
     * Host.signIn has put on screen.
     */
    @get:Rule val compose = createEmptyComposeRule()

    @After
    fun closeApp() {
        // Resuming here as well means a test that fails while paused does not leave StandIn paused
        // for the tests after it.
        StandIn.resume()
        Host.finishAll()
    }

    @Test
    fun unsentMessageIsQueuedAndSentWhenTheServerIsBack() {
        // ann is later passed as the token, so the delivered message is read from the recipient's
        // side.
        val (ann, myId, annId) = StandIn.meMatchedWithAnn()
        val home = Host.signIn(compose, "me@example.com", "pw") as FeedActivity
        compose.onNodeWithContentDescription("MailOutline").performClick()
        Host.await(compose = compose) { compose.onAllNodesWithText("ann").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("ann").performClick()

        // Pausing only once the chat is open lets the conversation list and chat load normally, so
        // only the send itself meets the paused server.
        StandIn.pause()
        compose.onNode(hasSetTextAction()).performTextInput("still there?")
        compose.onNodeWithContentDescription("Send").performClick()
        val queue = MessageDatabase.getInstance(ApplicationProvider.getApplicationContext<Context>()).messageQueueDao()
        // The DAO call is wrapped in runBlocking so it can be polled from await, and the text
        // filter ignores every other queued row.
        fun queued(status: MessageStatus) = runBlocking { queue.getMessagesForRetry(status, Long.MAX_VALUE) }.filter { it.text == "still there?" }
        // The longer bound gives the failed send time to be put in the queue and scheduled for
        // retry.
        Host.await(90_000, compose) { queued(MessageStatus.RETRY_SCHEDULED).isNotEmpty() }

        StandIn.resume()
        Host.await(90_000, compose) { queued(MessageStatus.SENT).isNotEmpty() }
        val delivered = StandIn.call("GET", "message/messages/$myId", token = ann).getJSONArray("messages")
        // Index 0 is read as this message, since this test sends nothing else.
        assertEquals("still there?", delivered.getJSONObject(0).getString("text"))
        assertEquals(annId, delivered.getJSONObject(0).getString("recipientId"))
        // The chat shows it once, as sent: the acknowledgement replaced its bubble.
        Host.await(compose = compose) {
            // Comparing against a one-element list fails on a duplicate bubble as well as on a
            // bubble in any other status.
            home.messageViewModel.uiState.value.messages.filter { it.text == "still there?" }.map { it.status } == listOf(MessageStatus.SENT)
        }
    }
}
