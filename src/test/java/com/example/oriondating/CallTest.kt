/*
 * Runs the app's call flows end to end under Robolectric, with the test playing ann's side. Each
 * test signs the user in through Host, makes ann emit signalling events on a socket opened through
 * StandIn, and checks several things: the events the app sent back (kept in received), the
 * screen's texts and content descriptions, the call view model's state, the media state held in
 * GlobalStateContainer, and which ringtone player is started. matched sets up the match and the
 * listeners before every test, and closeApp tears them down afterwards. callAnn and acceptAnnsCall
 * bring the app into an outgoing ringing call or a connected call.
 */
package com.example.oriondating

import android.content.pm.PackageManager
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.platform.app.InstrumentationRegistry
import com.example.oriondating.components.feed.src.FeedActivity
import com.example.oriondating.components.messaging.sdk.ConnectionQualityManager
import com.example.oriondating.components.messaging.sdk.call.CallState
import com.example.oriondating.components.messaging.sdk.media.GlobalStateContainer
import io.socket.client.Socket
import com.example.oriondating.components.feed.services.SocketManager
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowMediaPlayer
import org.webrtc.PeerConnection
import org.webrtc.SurfaceViewRenderer
import java.time.Duration

/** The call jobs between the app's user and ann, whose client the test plays through the stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h960dp")
class CallTest {
    /**
     * An empty rule launches no activity of its own; the tree it inspects belongs to whichever
     * activity Host has started.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var ann: String
    private lateinit var myId: String
    private lateinit var annId: String
    private lateinit var annClient: Socket
    /**
     * Each event ann's socket got, as its name and body, in arrival order; got reads it under a
     * lock on the list itself.
     */
    private lateinit var received: MutableList<Pair<String, JSONObject>>
    /**
     * Shadows of every media player created during the test, appended by the create listener and
     * read only under a lock on this list.
     */
    private val players = mutableListOf<ShadowMediaPlayer>()
    /**
     * Kept synchronized because uncaught exceptions can arrive from any thread.
     */
    private val crashes = java.util.Collections.synchronizedList(mutableListOf<Throwable>())

    @Before
    fun matched() {
        // The triple gives ann's token, the user's id and ann's id, in that order.
        StandIn.meMatchedWithAnn().let { (annToken, me, annUserId) -> ann = annToken; myId = me; annId = annUserId }
        // Only the events named here are recorded into received, so got returns an empty list for
        // any other name.
        StandIn.socket(ann, "call-request", "call-accept", "call-reject", "call-busy", "call-missed", "call-end", "offer", "answer", "ice-candidate")
            .let { (socket, events) -> annClient = socket; received = events }
        // The ringtones play as a phone would play them; the players are kept to see which one sounds.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
        ShadowMediaPlayer.setCreateListener { _, shadow -> synchronized(players) { players += shadow } }
        // What Android would end the app for: an exception that no one catches, on any thread.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes += e }
    }

    @After
    fun closeApp() {
        // Ann disconnects first, then the activities finish. The crash list is checked last, so an
        // exception thrown while closing also fails the test.
        annClient.disconnect()
        Host.finishAll()
        assertEquals(emptyList<Throwable>(), crashes.toList())
    }

    /**
     * Matches on a substring, so "Calling ann" also finds a longer text that contains it.
     */
    private fun shows(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    private fun await(condition: () -> Boolean) = Host.await(compose = compose, condition = condition)
    /**
     * The End Call button is taken as the sign that the call screen is showing.
     */
    private fun callScreenShown() = compose.onAllNodesWithContentDescription("End Call").fetchSemanticsNodes().isNotEmpty()
    private fun press(text: String) = compose.onNodeWithText(text).performClick()
    /**
     * Returns the bodies of one event in arrival order, so its size counts how often that event
     * came.
     */
    private fun got(event: String) = synchronized(received) { received.filter { it.first == event }.map { it.second } }
    /**
     * Each call gets a fresh default body asking for video. The JSONObject.put call adds "to" to
     * whatever body is passed in, which routes the event to the user.
     */
    private fun annSends(event: String, body: JSONObject = JSONObject().put("mode", "VIDEO")) = annClient.emit(event, body.put("to", myId))
    /**
     * True only if a started player's source ends with raw/ followed by the tone's name, such as
     * raw/incoming_ringtone; a player that has been stopped does not count.
     */
    private fun ringing(tone: String) = synchronized(players) {
        players.any { it.state == ShadowMediaPlayer.State.STARTED && it.sourceUri.toString().endsWith("raw/$tone") }
    }

    /** What ann's peer answers or offers: one video and one audio track. */
    private fun annSdp(type: String) = "v=0\r\no=- 7 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n" +
        "m=video 9 UDP/TLS/RTP/SAVPF 96\r\na=msid:stream ann_video\r\nm=audio 9 UDP/TLS/RTP/SAVPF 96\r\na=msid:stream ann_audio\r\na=type:$type\r\n"

    private fun annSendsCandidate() = annSends("ice-candidate", JSONObject().put("candidate",
        JSONObject().put("sdpMid", "0").put("sdpMLineIndex", 0).put("candidate", "candidate:2 1 udp 1 127.0.0.1 9 typ host")))

    /**
     * Reads a private field by reflection. getDeclaredField looks only at the runtime class
     * itself, so a field declared in a superclass is not found.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T> Any.field(name: String): T = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this) as T

    /**
     * Host.signIn returns the activity reached after signing in, which is cast to the home screen.
     */
    private fun signIn() = Host.signIn(compose, "me@example.com", "pw") as FeedActivity

    private fun callAnn(): FeedActivity {
        val home = signIn()
        compose.onNodeWithContentDescription("MailOutline").performClick()
        await { shows("ann") }
        press("ann")
        await { shows("Online") || shows("Offline") }
        compose.onNodeWithContentDescription("Call").performClick()
        // Waits until the requests outnumber the calls already ended or missed, so a request is
        // still open. For a second call after one has ended, that is 2 > 1 + 0.
        await { got("call-request").size > got("call-end").size + got("call-missed").size }
        return home
    }

    /** Ann calls, the user accepts, and ann's peer answers the offer: the call is connected. */
    private fun acceptAnnsCall(): FeedActivity {
        val home = signIn()
        annSends("call-request")
        await { shows("You have an incoming call from ann.") }
        press("Accept")
        // After accepting, it is the app that creates the offer; ann only answers it.
        await { got("offer").isNotEmpty() }
        annSends("answer", JSONObject().put("answer", annSdp("answer")))
        annSendsCandidate()
        // The call counts as connected once isOnCall is set and the placeholder for the remote
        // video is gone.
        await { GlobalStateContainer.isOnCall.value && !shows("Waiting for remote video") }
        return home
    }

    @Test
    fun callButtonRingsAnnAndAnnsCallRingsHere() {
        val home = callAnn()
        // single fails unless exactly one request was sent.
        assertEquals(myId, got("call-request").single().getString("from"))
        await { shows("Calling ann") && ringing("outgoing_ringtone") }
        press("Cancel call")
        // Cancelling sends call-end, shows the ended dialog and stops the outgoing tone.
        await { got("call-end").size == 1 && shows("Call Ended") && !ringing("outgoing_ringtone") }
        press("OK")

        // The connection drops and comes back before ann calls: her call is taken once, with no busy reply.
        val socket = runBlocking { SocketManager.getSocket() }
        // The app's own socket drops and then reconnects; each await waits until isConnected has
        // flipped.
        socket.disconnect()
        await { !SocketManager.isConnected.value }
        socket.connect()
        await { SocketManager.isConnected.value }
        annSends("call-request")
        // The incoming call has to reach Ringing after the reconnect.
        await { home.callViewModel.currentState.value == CallState.Ringing }
        await { shows("You have an incoming call from ann.") && ringing("incoming_ringtone") }
        // The sleep gives any busy reply time to arrive before the test checks that none was sent.
        Thread.sleep(500)
        assertEquals(0, got("call-busy").size)

        // Ann gives up before the user answers: the ringing ends.
        annSends("call-missed")
        // A missed call from ann ends the ringing and removes the incoming prompt.
        await { shows("Call Ended") && !ringing("incoming_ringtone") && !shows("You have an incoming call from ann.") }
    }

    @Test
    fun acceptedCallNegotiatesThroughTheServerAndShowsTheCallScreen() {
        val home = acceptAnnsCall()
        // single fails unless the app accepted exactly once.
        assertEquals(myId, got("call-accept").single().getString("from"))
        assertTrue(got("offer").single().getString("offer").contains("m=video"))
        assertTrue(got("ice-candidate").isNotEmpty())
        assertEquals(CallState.Connected, home.callViewModel.currentState.value)
        assertTrue(callScreenShown())
        await { !ringing("incoming_ringtone") }
        // The remote track's id is "remote-" followed by the track id that annSdp gives ann's
        // video.
        assertEquals("remote-ann_video", GlobalStateContainer.observeRemoteVideoTrack().value!!.id())

        // The connection's quality is rated from its statistics and the video sender follows it.
        val sdk = home.callViewModel.field<Any>("videoCallSDK")
        // connectionQualityManager and peerConnection are private fields of the view model's
        // videoCallSDK object, reached through field.
        val quality = sdk.field<ConnectionQualityManager>("connectionQualityManager").connectionQuality
        val video = sdk.field<PeerConnection>("peerConnection").senders.first { it.track()!!.kind() == "video" }
        // Once quality is rated EXCELLENT, the video sender is expected to be capped at 3,000,000
        // bps and 30 frames per second.
        Host.await(15_000, compose) { quality.value == ConnectionQualityManager.ConnectionQuality.EXCELLENT }
        assertEquals(3_000_000, video.parameters.encodings[0].maxBitrateBps)
        assertEquals(30, video.parameters.encodings[0].maxFramerate)
    }

    @Test
    fun rejectedBusyAndUnansweredCallsEndAndLeaveBothSidesIdle() {
        // In turn, ann rejects the user's call and then answers a second call with busy; each ends
        // with its own dialog.
        val home = callAnn()
        annSends("call-reject")
        await { shows("The call from ann was rejected.") }
        press("OK")
        compose.onNodeWithContentDescription("Call").performClick()
        // A count of 2 confirms the second request went out.
        await { got("call-request").size == 2 }
        annSends("call-busy")
        await { shows("ann is currently busy.") }
        press("OK")
        await { home.callViewModel.currentState.value == CallState.Idle }

        // Nobody answers: after the outgoing timeout the call is missed.
        compose.onNodeWithContentDescription("Call").performClick()
        await { got("call-request").size == 3 }
        // Advances the main looper's clock by 31 seconds, so delayed work due within that time
        // runs without any real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        await { got("call-missed").size == 1 && shows("Call Ended") }
        press("OK")

        // While the user is being called, a third user gets busy; declined calls end, unanswered ones time out.
        annSends("call-request")
        await { shows("You have an incoming call from ann.") }
        // Bob is matched with the user through requests in both directions, then calls the user
        // while ann's call is ringing.
        val bob = StandIn.signUp(StandIn.email(), "pw", "bob")
        StandIn.call("POST", "feed/match/request", JSONObject().put("recipientId", myId), bob)
        StandIn.call("POST", "feed/match/request", JSONObject().put("recipientId", StandIn.idOf(bob)), StandIn.login("me@example.com"))
        val (bobClient, bobGot) = StandIn.socket(bob, "call-busy")
        bobClient.emit("call-request", JSONObject().put("to", myId).put("mode", "VIDEO"))
        // The busy reply has to come from the user's id.
        await { bobGot.any { it.first == "call-busy" && it.second.getString("from") == myId } }
        bobClient.disconnect()
        press("Decline")
        // Declining sends call-reject and shows the ended dialog.
        await { got("call-reject").size == 1 && shows("Call Ended") }
        press("OK")
        annSends("call-request")
        await { shows("You have an incoming call from ann.") }
        // The same clock jump lets the incoming call time out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        await { shows("Call Ended") && !ringing("incoming_ringtone") }
        press("OK")
        await { home.callViewModel.currentState.value == CallState.Idle }
    }

    @Test
    fun inCallControlsReachTheMediaAndTheirIconsFollow() {
        // The shadow audio manager lists an earpiece and a speaker, so the speaker toggle has a
        // device to switch to.
        val audio = shadowOf(InstrumentationRegistry.getInstrumentation().targetContext.getSystemService(AudioManager::class.java))
        audio.setAvailableCommunicationDevices(listOf(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)
            .map { AudioDeviceInfoBuilder.newBuilder().setType(it).build() })
        val home = acceptAnnsCall()
        val controls = home.callViewModel.currentControlState
        val micTrack = GlobalStateContainer.observeLocalAudioTrack().value!!
        val cameraTrack = GlobalStateContainer.observeLocalVideoTrack().value!!
        // The call opens the back camera, the first the device lists: only the front one's preview is mirrored.
        val preview = cameraTrack.sinks().single() as SurfaceViewRenderer
        assertFalse(preview.isMirrored)

        compose.onNodeWithContentDescription("Toggle Audio").performClick()
        // Each toggle has to change both the media track and the control state that the icons
        // read.
        await { !micTrack.enabled() && !controls.value.audio }
        compose.onNodeWithContentDescription("Toggle Audio").performClick()
        await { micTrack.enabled() && controls.value.audio }
        compose.onNodeWithContentDescription("Toggle Video").performClick()
        await { !cameraTrack.enabled() && !controls.value.video }
        compose.onNodeWithContentDescription("Toggle Speaker").performClick()
        // Turning the speaker on has to set the speaker as the communication device.
        await { controls.value.speaker && home.getSystemService(AudioManager::class.java)!!.communicationDevice?.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
        compose.onNodeWithContentDescription("Switch Camera").performClick()
        // Switching to the front camera turns mirroring on.
        await { !controls.value.frontCamera && preview.isMirrored }
        // The mic is still on after the video and camera changes.
        assertTrue(micTrack.enabled())
    }

    @Test
    fun eitherSideEndingTearsDownTheCallOnBoth() {
        val home = callAnn()
        // Here ann accepts the user's outgoing call and then sends the offer herself, the reverse
        // of acceptAnnsCall.
        annSends("call-accept")
        // Until ann's video comes, the call screen shows no preview of the user's own, and no button without an action.
        await { callScreenShown() && shows("Waiting for remote video") }
        val cameraTrack = GlobalStateContainer.observeLocalVideoTrack().value!!
        assertTrue(cameraTrack.sinks().isEmpty())
        assertTrue(compose.onAllNodesWithContentDescription("Open chat").fetchSemanticsNodes().isEmpty())
        assertTrue(compose.onAllNodesWithContentDescription("Send heart").fetchSemanticsNodes().isEmpty())
        annSends("offer", JSONObject().put("offer", annSdp("offer")))
        // The peers connect once ann's candidate has crossed, as the app's own candidate did.
        await { got("answer").isNotEmpty() && got("ice-candidate").isNotEmpty() }
        // The app has already answered and sent a candidate, but it is not on the call until ann's
        // candidate arrives.
        assertFalse(GlobalStateContainer.isOnCall.value)
        annSendsCandidate()
        await { GlobalStateContainer.isOnCall.value && callScreenShown() && cameraTrack.sinks().isNotEmpty() }
        compose.onNodeWithContentDescription("End Call").performClick()
        await { got("call-end").size == 1 && shows("The call with ann has ended.") }
        // Ending the call disposes the local camera track, clears isOnCall and drops the remote
        // video track.
        await { cameraTrack.isDisposed && !GlobalStateContainer.isOnCall.value && GlobalStateContainer.observeRemoteVideoTrack().value == null }
        // Ann's own end crosses it: a call that has ended already has nothing to end.
        annSends("call-end")
        Thread.sleep(500)
        // After ann's late call-end and a short pause, the state is still Ended.
        await { home.callViewModel.currentState.value == CallState.Ended }
        press("OK")

        // A second call after the first has ended has to work the same way.
        compose.onNodeWithContentDescription("Call").performClick()
        await { got("call-request").size == 2 }
        annSends("call-accept")
        annSends("offer", JSONObject().put("offer", annSdp("offer")))
        annSendsCandidate()
        await { got("answer").size == 2 && GlobalStateContainer.isOnCall.value }
        // A new local video track is created for the second call; it is disposed when ann ends
        // that call.
        val secondTrack = GlobalStateContainer.observeLocalVideoTrack().value!!
        annSends("call-end")
        await { shows("The call with ann has ended.") && secondTrack.isDisposed && !GlobalStateContainer.isOnCall.value }
        press("OK")
        await { home.callViewModel.currentState.value == CallState.Idle }
    }

    @Test
    fun leavingTheAppDuringACallEntersPictureInPicture() {
        // Picture-in-picture is only entered when the package manager reports the feature, so the
        // test turns it on.
        shadowOf(InstrumentationRegistry.getInstrumentation().targetContext.packageManager)
            .setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true)
        val home = acceptAnnsCall()
        assertFalse(home.isInPictureInPictureMode)
        // Sends the user-leaving callback that Android issues when the user leaves the app for the
        // home screen.
        InstrumentationRegistry.getInstrumentation().callActivityOnUserLeaving(home)
        await { home.isInPictureInPictureMode }
    }
}
