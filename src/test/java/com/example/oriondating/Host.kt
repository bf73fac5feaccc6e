package com.example.oriondating

import android.app.Activity
import android.graphics.Bitmap
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.core.view.drawToBitmap
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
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

    fun launch(): Activity = Robolectric.buildActivity(LauncherActivity::class.java).setup().get().also { idle() }

    /** Starts the activity that [from] asked for last, or returns null when it asked for none. */
    @Suppress("UNCHECKED_CAST")
    fun next(from: Activity): Activity? {
        idle()
        val intent = shadowOf(from).nextStartedActivity ?: return null
        val cls = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(cls, intent).setup().get().also { idle() }
    }

    /** Launcher, then every activity started from it in turn: the list ends with the screen that stays. */
    fun startApp(): List<Activity> = generateSequence(launch()) { next(it) }.toList()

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

    init {
        val port = URI(url).port
        if (runCatching { Socket("127.0.0.1", port).close() }.isFailure) {
            val process = ProcessBuilder("node", "stubs/server/server.js").inheritIO()
                .apply { environment()["PORT"] = "$port"; environment()["OUTBOX"] = outbox.absolutePath; environment()["MEDIA"] = File("target/media").absolutePath }.start()
            Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
            var tries = 100
            while (runCatching { Socket("127.0.0.1", port).close() }.isFailure) {
                check(--tries > 0) { "server stand-in did not start" }
                Thread.sleep(100)
            }
        }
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

    /** Signs a new user up through the stand-in's API, as another device would; returns the session token. */
    fun signUp(email: String, password: String, username: String = email.substringBefore('@')): String {
        call("POST", "auth/otp/send", JSONObject().put("email", email))
        return call("POST", "auth/signup", JSONObject().put("username", username).put("email", email)
            .put("password", password).put("confirmPassword", password).put("authProvider", "local")
            .put("gender", "FEMALE").put("dateOfBirth", "1995-05-05T00:00:00.000+0000").put("otp", otp(email)))
            .getString("token")
    }
}
