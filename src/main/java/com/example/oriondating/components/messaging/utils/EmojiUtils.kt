package com.example.oriondating.components.messaging.utils

import android.content.Context
import com.example.oriondating.AppConfig
import com.example.oriondating.libs.SecureTokenStorage
import com.example.oriondating.libs.SslRetrofitGenerator
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import timber.log.Timber
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The emoji list: AppConfig.emojiUrl, or the one on the server that the system property
 * oriondating.server names, as for the API.
 */
private val emojiTestUrl: String
    get() = System.getProperty("oriondating.server")?.let { it.trimEnd('/') + "/emoji-test.txt" } ?: AppConfig.emojiUrl

suspend fun fetchEmojiVersion(context: Context): String = withContext(Dispatchers.IO) {
    try {
        Timber.tag("EmojiUtils").d("Fetching emoji version")
        SecureTokenStorage.getToken()
        val request = Request.Builder()
            .url(emojiTestUrl)
            .build()

        val okHttpClient = SslRetrofitGenerator.generateSecureOkHttpClient(context, false)
        okHttpClient.newCall(request).execute().use { response ->
            if (response.isSuccessful) {
                Timber.tag("EmojiUtils").d("Version test %s", response.message)
            }
            if (!response.isSuccessful) throw IOException("Unexpected code $response")

            // Extract the version from the "# Date:" line of emoji-test.txt
            val lines = response.body?.string()?.lineSequence() ?: emptySequence()
            val versionLine = lines.firstOrNull { it.startsWith("# Date:") }
            // Returns the text after the first ": " on the first "# Date:" line; a missing line
            // falls through to the date fallback.
            versionLine?.substringAfter(": ")?.trim()?.let { return@withContext it }
        }
    } catch (e: Exception) {
        Timber.d("Error ${e.message}")
        Timber.tag("EmojiUtils").e(e.message.toString())
    }
    // Fall back to today's date when no version could be read
    SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
}

suspend fun updateEmojisIfNecessary(context: Context) {
    val savedVersion = EmojiCache.getSavedVersion(context)
    val currentVersion = fetchEmojiVersion(context)

    // A failed fetch yields the local date, so the comparison can still differ and start a full
    // download.
    if (savedVersion == currentVersion) return

    // Fetch new emojis and update cache. A failed download keeps the cached list and its version,
    // so the next start tries again.
    val newEmojis = runCatching { parseEmojiTestFile(context) }.getOrElse { return }
    Timber.tag("EmojiUtils").d(newEmojis.toString())
    EmojiCache.saveEmojiData(context, newEmojis, currentVersion)
}

suspend fun parseEmojiTestFile(context: Context): List<EmojiCategory> =
    withContext(Dispatchers.IO) {
    SecureTokenStorage.getToken()
    val request = Request.Builder()
        .url(emojiTestUrl)
        .build()

    val okHttpClient = SslRetrofitGenerator.generateSecureOkHttpClient(context, false)
    val categoryMap = mutableMapOf<String, MutableList<String>>()
    // Emoji lines before the first group header use key "", which has no list, so they are
    // dropped.
    var currentCategory = ""

    try {
        okHttpClient.newCall(request).execute().use { response ->
            if (response.isSuccessful) {
                Timber.tag("EmojiUtils").d("Parsing emojis %s", response.message)
            }
            if (!response.isSuccessful) throw IOException("Unexpected code $response")

            val lines = response.body?.string()?.lineSequence() ?: emptySequence()
            lines.forEach { line ->
                when {
                    // category
                    line.startsWith("# group: ") -> {
                        currentCategory = line.substringAfter(": ").trim()
                        // A repeated group header keeps adding to the existing list.
                        if (categoryMap[currentCategory] == null) {
                            categoryMap[currentCategory] = mutableListOf()
                        }
                    }
                    // skip
                    line.isBlank() || line.startsWith("#") -> {}

                    // Parse emoji lines
                    else -> {
                        // The first field holds space-separated hex code points.
                        val emojiCode = line.substringBefore(";").trim()
                        val emoji = emojiCodePointToEmoji(emojiCode)
                        categoryMap[currentCategory]?.add(emoji)
                    }
                }
            }
        }
    } catch (e: Exception) {
        // A failed or cut download is no list: it goes to the caller, which keeps its cache.
        Timber.tag("EmojiUtils").e(e.message.toString())
        throw e
    }

    // Map categories to EmojiCategory type
    val categories = categoryMap.map { (category, emojis) ->
        EmojiCategory(name = category, icon = emojis.firstOrNull() ?: "", emojis = emojis)
    }

    categories
}

// Helper function to convert emoji code points to actual emoji
fun emojiCodePointToEmoji(codePoint: String): String {
    fun String.toEmoji(): String {
        return this
            .split(" ")
            .map {
                // Values above 0xFFFF become a surrogate pair; a non-hex token throws and ends
                // parsing in the catch below.
                val codePoint = Character.toChars(it.toInt(16))
                String(codePoint)
            }
            .joinToString("")
    }

    val emoji = codePoint.toEmoji()
    return emoji
}
