package com.example.oriondating

import android.app.Activity
import android.app.Application
import android.content.Intent
import com.example.oriondating.components.feed.services.SocketManager
import kotlinx.coroutines.runBlocking
import org.robolectric.android.controller.ActivityController
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.example.oriondating.components.messaging.sdk.PermissionManager
import android.graphics.Bitmap
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.core.view.drawToBitmap
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.Socket
import java.net.URI
import java.time.Duration
import java.util.UUID

/** Plays Android's part: starts the activity each activity asks for, as the system would. */
object Host {
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until [condition] holds, while the app's background work goes on. */
    fun await(timeoutMillis: Long = 10_000, compose: ComposeTestRule? = null, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (true) {
            // Compose's own clock drives recomposition and effects while a compose rule is active.
            compose?.waitForIdle()
            // Advances the main looper's clock too, so frames (and the effects they run) come.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (condition()) return
            check(System.currentTimeMillis() < end) { "condition not met in $timeoutMillis ms" }
            Thread.sleep(20)
        }
    }

    private val started = mutableListOf<ActivityController<out Activity>>()

    private fun <T : Activity> start(cls: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(cls, intent).also { started += it }.setup().get().also { idle() }

    fun launch(): Activity = start(LauncherActivity::class.java)

    /** Ends every activity started, as Android does when the app's task goes away; then the socket. */
    fun finishAll() {
        started.forEach { runCatching { it.pause().stop().destroy() } }
        started.clear()
        runBlocking { SocketManager.disconnect() }
        idle()
    }

    /** Starts the activity that [from] asked for last, or returns null when it asked for none. */
    @Suppress("UNCHECKED_CAST")
    fun next(from: Activity): Activity? {
        idle()
        val intent = shadowOf(from).nextStartedActivity ?: return null
        val cls = Class.forName(intent.component!!.className) as Class<Activity>
        return start(cls, intent).also {
            // An activity that finished itself goes away once the next one shows.
            if (from.isFinishing) started.find { it.get() === from }?.apply { pause().stop().destroy() }
        }
    }

    /**
     * Launcher, then every activity started from it in turn: the list ends with the screen that stays.
     * [show] sees each one while it is shown, before the next one starts.
     */
    fun startApp(show: (Activity) -> Unit = {}): List<Activity> = generateSequence(launch()) { show(it); next(it) }.toList()

    /**
     * Starts the app, signs in through its login screen and returns the activity that opens then
     * (the feed), with every permission the app asks for granted.
     */
    fun signIn(compose: ComposeTestRule, email: String, password: String): Activity {
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(*PermissionManager.PERMISSIONS.toTypedArray())
        val login = startApp().last()
        compose.onNodeWithText("Email").performTextInput(email)
        compose.onNodeWithText("Password").performTextInput(password)
        compose.onNodeWithText("Log in").performClick()
        var home: Activity? = null
        await(compose = compose) { next(login)?.also { home = it } != null }
        return home!!
    }

    fun texts(activity: Activity): List<String> {
        fun find(v: View): ViewRootForTest? = v as? ViewRootForTest
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        fun SemanticsNode.all(): List<SemanticsNode> = listOf(this) + children.flatMap { it.all() }
        val root = find(activity.window.decorView) ?: return emptyList()
        return root.semanticsOwner.unmergedRootSemanticsNode.all().flatMap { n ->
            n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
        }
    }

    /**
     * The colour in the middle of the first node that [node] matches (or on its top row), as [window]
     * draws it; null while no such node shows.
     */
    fun colourIn(compose: ComposeTestRule, window: Window, node: SemanticsMatcher, top: Boolean = false): Int? =
        compose.onAllNodes(node).fetchSemanticsNodes().firstOrNull()?.boundsInWindow?.let {
            window.decorView.drawToBitmap().getPixel(it.center.x.toInt(), if (top) it.top.toInt() + 1 else it.center.y.toInt())
        }

    fun screenshot(activity: Activity, name: String): File {
        val file = File("target/screenshots/$name.png").apply { parentFile!!.mkdirs() }
        file.outputStream().use { activity.window.decorView.drawToBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }
}

/** The server stand-in (stubs/server), started once for the test run at the address the app is set to. */
object StandIn {
    val url: String = System.getProperty("oriondating.server")
    private val outbox = File("target/outbox")
    private val http = OkHttpClient()

    private var process: Process? = null

    init {
        if (runCatching { Socket("127.0.0.1", URI(url).port).close() }.isFailure) start()
        Runtime.getRuntime().addShutdownHook(Thread { stop() })
    }

    private fun start() {
        val port = URI(url).port
        process = ProcessBuilder("node", "stubs/server/server.js").redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.appendTo(File("target/standin.log")))
            .apply { environment()["PORT"] = "$port"; environment()["OUTBOX"] = outbox.absolutePath; environment()["MEDIA"] = File("target/media").absolutePath }.start()
        var tries = 100
        while (runCatching { Socket("127.0.0.1", port).close() }.isFailure) {
            check(--tries > 0) { "server stand-in did not start" }
            Thread.sleep(100)
        }
    }

    fun stop() {
        process?.apply { destroy(); waitFor() }
        process = null
    }

    /** Stops answering while keeping its data, as a server that can't be reached; [resume] undoes it. */
    fun pause() = signal("STOP")

    fun resume() = signal("CONT")

    private fun signal(name: String) {
        ProcessBuilder("kill", "-$name", process!!.pid().toString()).start().waitFor()
    }

    /** A server with no data yet, for a test that needs to know everyone on it. */
    fun restart() {
        stop()
        start()
    }

    /** Another user's client: a socket connected as [token] that records the events it receives. */
    fun socket(token: String, vararg events: String): Pair<io.socket.client.Socket, MutableList<Pair<String, JSONObject>>> {
        val received = java.util.Collections.synchronizedList(mutableListOf<Pair<String, JSONObject>>())
        val socket = io.socket.client.IO.socket(url, io.socket.client.IO.Options().apply {
            transports = arrayOf("websocket"); query = "token=$token"
        })
        events.forEach { event -> socket.on(event) { args -> received += event to args[0] as JSONObject } }
        socket.connect()
        repeat(100) { if (!socket.connected()) Thread.sleep(50) }
        check(socket.connected()) { "socket did not connect" }
        return socket to received
    }

    fun email() = "u${UUID.randomUUID().toString().take(8)}@example.com"

    /** The code of the last OTP mail sent to [email]. */
    fun otp(email: String): String = outbox.listFiles()!!.filter { it.name.endsWith("-$email.txt") }.maxBy { it.name }
        .readText().substringAfter("Your OTP is ").trim()

    fun call(method: String, path: String, body: JSONObject? = null, token: String? = null): JSONObject {
        val request = Request.Builder().url("$url/$path")
            .method(method, body?.toString()?.toRequestBody("application/json".toMediaType()))
            .apply { token?.let { header("Authorization", it) } }.build()
        http.newCall(request).execute().use { response ->
            val text = response.body!!.string()
            check(response.isSuccessful) { "$method $path: ${response.code} $text" }
            return JSONObject(text.ifEmpty { "{}" })
        }
    }

    /** Sends a text message, with [pictures] (PNG files) if given, as the user of [token], as their own client would. */
    fun send(token: String, recipientId: String, text: String, vararg pictures: File): JSONObject {
        val body = okhttp3.MultipartBody.Builder().setType(okhttp3.MultipartBody.FORM)
            .addFormDataPart("recipientId", recipientId).addFormDataPart("messageJobId", UUID.randomUUID().toString())
            .addFormDataPart("text", text)
            .apply { pictures.forEach { addFormDataPart("files", it.name, it.asRequestBody("image/png".toMediaType())) } }.build()
        http.newCall(Request.Builder().url("$url/message/match/send").header("Authorization", token).post(body).build()).execute().use {
            check(it.isSuccessful) { "send: ${it.code}" }
            return JSONObject(it.body!!.string()).getJSONObject("message")
        }
    }

    /** Signs [email] in through the stand-in's API, as their own client would; returns the session token. */
    fun login(email: String, password: String = "pw"): String =
        call("POST", "auth/login", JSONObject().put("email", email).put("password", password)).getString("token")

    fun idOf(token: String): String = call("GET", "auth/user", token = token).getString("_id")

    /** Two new users who have matched: the first one's token and the second one's id. */
    fun matchedPair(first: String = email(), second: String = email(), password: String = "pw"): Pair<String, String> {
        val a = signUp(first, password)
        val b = signUp(second, password)
        call("POST", "feed/match/request", JSONObject().put("recipientId", idOf(b)), a)
        call("POST", "feed/match/request", JSONObject().put("recipientId", idOf(a)), b)
        return a to idOf(b)
    }

    /** A server with no data but "me" and ann, who have matched: ann's session token, my id and ann's id. */
    fun meMatchedWithAnn(): Triple<String, String, String> {
        restart()
        val (me, annId) = matchedPair("me@example.com", "ann@example.com")
        return Triple(login("ann@example.com"), idOf(me), annId)
    }

    /** Signs a new user up through the stand-in's API, as another device would; returns the session token. */
    fun signUp(email: String, password: String, username: String = email.substringBefore('@')): String {
        call("POST", "auth/otp/send", JSONObject().put("email", email))
        return call("POST", "auth/signup", JSONObject().put("username", username).put("email", email)
            .put("password", password).put("confirmPassword", password).put("authProvider", "local")
            .put("gender", "FEMALE").put("dateOfBirth", "1995-05-05T00:00:00.000+0000").put("otp", otp(email)))
            .getString("token")
    }
}
