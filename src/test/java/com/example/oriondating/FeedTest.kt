/*
 * Drives the signed-in feed under Robolectric against the StandIn server, which each test restarts
 * empty so every user the feed can show is one the test signed up itself. Users and requests are
 * made through StandIn's API, the app is signed in through Host, and each step waits on what the
 * screen or the shared counters show before checking the server's own answers. After each test
 * every started activity is ended and the socket is disconnected, and the test waits until
 * SocketManager reports it down, so no connection carries over to the next test's empty server.
 */
package com.example.oriondating

import android.content.Context
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.test.core.app.ApplicationProvider
import com.example.oriondating.components.feed.data.MatchLayoutOption
import com.example.oriondating.components.feed.services.SocketManager
import com.example.oriondating.components.feed.src.RealTimeCountersManager
import com.example.oriondating.libs.SecureUserPreferences
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The feed jobs, from sign-in against a server stand-in that holds only this test's users. */
@RunWith(RobolectricTestRunner::class)
class FeedTest {
    /**
     * An empty rule launches no activity: Host starts the activities, and the rule only finds and
     * drives the Compose content they show.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val me = "me@example.com"

    @Before
    fun freshServer() {
        // Restarting gives an empty server, so the feed holds only this test's users, which the
        // exact-list checks below rely on.
        StandIn.restart()
        // Sends Robolectric's log output to standard output, so the app's logs show with the
        // test's output.
        org.robolectric.shadows.ShadowLog.stream = System.out
    }

    @After
    fun closeApp() {
        Host.finishAll()
        // Waiting for the disconnect to land keeps a later test's wait on isConnected from passing
        // on this test's socket.
        Host.await { !SocketManager.isConnected.value }
    }

    /**
     * True when at least one node carries the text; unlike onNodeWithText it neither fails when
     * the text is missing nor when it shows more than once.
     */
    private fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    /**
     * Passing the rule lets recomposition run between checks; Host's default timeout of 10 000 ms
     * applies.
     */
    private fun await(condition: () -> Boolean) = Host.await(compose = compose, condition = condition)
    /**
     * Returns the objects of the answer's "data" array in order; an empty array gives an empty
     * list.
     */
    private fun idsOf(list: JSONObject) = (0 until list.getJSONArray("data").length()).map { list.getJSONArray("data").getJSONObject(it) }

    /** Drags the card of [name] across the screen, right for a positive distance. */
    private fun swipe(name: String, dx: Float) = compose.onNodeWithContentDescription("$name's picture").performTouchInput {
        // Starts 5 px inside the edge opposite the drag, so a swipe of 280 begins at the card's
        // left edge and moves right, and one of -280 begins at the right edge.
        val start = if (dx > 0) centerLeft + Offset(5f, 0f) else centerRight - Offset(5f, 0f)
        // The gesture lasts 400 ms.
        swipe(start, start + Offset(dx, 0f), 400)
    }

    @Test
    fun feedShowsOtherUsersAndSwipesActOnTheCardShown() {
        // The three users are signed up before me, and the feed is expected to show them in this
        // order.
        val ann = StandIn.signUp("ann@example.com", "pw", "ann")
        StandIn.signUp("bob@example.com", "pw", "bob")
        StandIn.signUp("cat@example.com", "pw", "cat")
        val token = StandIn.signUp(me, "pw", "me")
        val home = Host.signIn(compose, me, "pw")
        await { shows("ann") }

        // A right swipe sends ann a match request and the left swipe on bob passes him; each swipe
        // brings the next card.
        swipe("ann", 280f)
        await { shows("bob") }
        swipe("bob", -280f)
        await { shows("cat") }
        // The hint shows only in the single-card layout, which is the one shown before any choice.
        compose.onNodeWithText("Swipe right to match").assertExists()

        // ann got the request, bob was passed: only cat is left to see.
        assertEquals("me", idsOf(StandIn.call("GET", "feed/match-requests", token = ann)).single().getJSONObject("senderInfo").getString("username"))
        // match-users answers the users still left for this token: with ann requested and bob
        // passed, only cat.
        val left = idsOf(StandIn.call("POST", "feed/match-users", JSONObject().put("token", token)))
        assertEquals(listOf("cat"), left.map { it.getString("username") })
    }

    /** Chooses the feed's layout [label] through its "Select Layout" button. */
    private fun chooseLayout(label: String) {
        compose.onNodeWithContentDescription("Select Layout").performClick()
        compose.onNodeWithText(label).performClick()
        // Closing the dialog lets the next checks see the feed again.
        compose.onNodeWithText("Close").performClick()
    }

    @Test
    fun layoutChosenInTheFeedAndEmptyFeed() {
        StandIn.signUp("ann@example.com", "pw", "ann")
        StandIn.signUp(me, "pw", "me")
        Host.signIn(compose, me, "pw")
        // Both must show before choosing: ann as the only card, and the hint of the single-card
        // layout.
        await { shows("ann") && shows("Swipe right to match") }
        chooseLayout("Infinite scrolling list")
        await { !shows("Swipe right to match") && shows("ann") }
        // The choice is stored through SecureUserPreferences under the enum constant's name.
        assertEquals(MatchLayoutOption.INFINITE_SCROLLING_LIST.name,
            SecureUserPreferences.getMatchLayoutPreference(ApplicationProvider.getApplicationContext<Context>()))
        chooseLayout("Single item list")
        await { shows("Swipe right to match") }
        chooseLayout("Infinite scrolling list")
        await { !shows("Swipe right to match") }
        // Passing ann, the only user, leaves the feed empty.
        compose.onNodeWithContentDescription("Pass").performClick()
        await { shows("No more profiles to show") }
    }

    @Test
    fun matchRequestsSentBackToBackAllShowAndAcceptingMakesAMatch() {
        val token = StandIn.signUp(me, "pw", "me")
        val ann = StandIn.signUp("ann@example.com", "pw", "ann")
        val bob = StandIn.signUp("bob@example.com", "pw", "bob")
        Host.signIn(compose, me, "pw")
        // Waits for the app's socket so the live events caused by the requests below reach it.
        await { SocketManager.isConnected.value }
        // My id on the server, the recipient of both requests.
        val myId = StandIn.call("GET", "auth/user", token = token).getString("_id")
        // ann and bob send with no wait in between; both requests must still show.
        StandIn.call("POST", "feed/match/request", JSONObject().put("recipientId", myId), ann)
        StandIn.call("POST", "feed/match/request", JSONObject().put("recipientId", myId), bob)
        // At least 1, since the count may already have reached 2 when it is read.
        await { RealTimeCountersManager.matchRequestCount.value >= 1 }

        compose.onNodeWithContentDescription("Notifications").performClick()
        await { shows("ann sent you a match request") && shows("bob sent you a match request") }
        compose.onNodeWithContentDescription("Person").performClick()
        // The requests screen lists both, and the counter has caught up with the second request.
        await { shows("ann") && shows("bob") && RealTimeCountersManager.matchRequestCount.value == 2 }
        // The first Accept is ann's, whose request came first; accepting lowers the count from 2
        // to 1.
        compose.onAllNodesWithText("Accept")[0].performClick()
        await { !shows("ann") }
        assertEquals(1, RealTimeCountersManager.matchRequestCount.value)
        // Only bob's Reject is left, so onNodeWithText finds a single node.
        compose.onNodeWithText("Reject").performClick()
        await { !shows("bob") }
        assertEquals(0, RealTimeCountersManager.matchRequestCount.value)

        // The messages list shows ann, now a match, and not bob, who was rejected.
        compose.onNodeWithContentDescription("MailOutline").performClick()
        await { shows("ann") }
        compose.onNodeWithText("bob").assertDoesNotExist()
    }

    @Test
    fun notificationsArriveLiveAndAreMarkedRead() {
        val token = StandIn.signUp(me, "pw", "me")
        val ann = StandIn.signUp("ann@example.com", "pw", "ann")
        Host.signIn(compose, me, "pw")
        await { SocketManager.isConnected.value }
        val myId = StandIn.call("GET", "auth/user", token = token).getString("_id")
        StandIn.call("POST", "feed/match/request", JSONObject().put("recipientId", myId), ann)
        // The counter reaches 1 from the live event alone, before any list is opened.
        await { RealTimeCountersManager.notificationCount.value == 1 }

        compose.onNodeWithContentDescription("Notifications").performClick()
        await { shows("ann sent you a match request") }
        // Opening the list marks its notifications read on the server; the server's count is
        // polled until it drops to 0.
        await { StandIn.call("GET", "feed/notifications/unread-count", token = token).getInt("count") == 0 }
        assertEquals(0, RealTimeCountersManager.notificationCount.value)

        // One that arrives while the list is open is marked read by a click.
        val bob = StandIn.signUp("bob@example.com", "pw", "bob")
        // bob's request comes while the list is open: it shows live, but it stays unread until it
        // is clicked.
        StandIn.call("POST", "feed/match/request", JSONObject().put("recipientId", myId), bob)
        await { shows("bob sent you a match request") }
        assertEquals(1, StandIn.call("GET", "feed/notifications/unread-count", token = token).getInt("count"))
        compose.onNodeWithText("bob sent you a match request").performClick()
        await { StandIn.call("GET", "feed/notifications/unread-count", token = token).getInt("count") == 0 }
    }

    @Test
    fun notificationsShowTheirErrorWhenTheServerFails() {
        StandIn.signUp(me, "pw", "me")
        val home = Host.signIn(compose, me, "pw")
        // With the server stopped, the fetch below fails.
        StandIn.stop()
        (home as com.example.oriondating.components.feed.src.FeedActivity).feedViewModel.fetchNotifications(
            com.example.oriondating.libs.SecureTokenStorage.getToken()!!, null)
        // Opening the notifications screen shows the failure of that fetch.
        compose.onNodeWithContentDescription("Notifications").performClick()
        await { shows("Error fetching notifications") }
    }
}
