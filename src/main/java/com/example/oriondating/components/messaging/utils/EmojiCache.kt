/*
 * Caches emoji categories as one Gson JSON string in private SharedPreferences, with a version
 * string under a second key. Every method runs on the IO dispatcher. The read methods return null
 * when nothing has been saved yet. getEmojiData also returns null when the stored JSON fails to
 * parse.
 */
package com.example.oriondating.components.messaging.utils

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

object EmojiCache {
    private const val EMOJI_PREFS = "emoji_prefs"
    private const val EMOJI_DATA_KEY = "emoji_data_key"
    private const val EMOJI_VERSION_KEY = "emoji_version_key"
    private val gson = Gson()

    private fun getSharedPreferences(context: Context): SharedPreferences {
        return context.getSharedPreferences(EMOJI_PREFS, Context.MODE_PRIVATE)
    }

    suspend fun saveEmojiData(
        context: Context,
        emojiCategories: List<EmojiCategory>,
        version: String
    ) {
        // The data and its version are written together, so the saved version always describes the
        // saved data.
        withContext(Dispatchers.IO) {
            val prefs = getSharedPreferences(context)
            val emojiJson = gson.toJson(emojiCategories)

            Timber.tag("EmojiCache").d("Emoji JSON length: %s", emojiJson.length)

            // Ensure commit on a background thread
            try {
                // Both values are put in one editor. commit then writes them in one synchronous
                // step and returns false if the write fails; blocking is acceptable here because
                // this runs on the IO dispatcher.
                prefs.edit().apply {
                    putString(EMOJI_DATA_KEY, emojiJson)
                    putString(EMOJI_VERSION_KEY, version)
                }.apply {
                    // Use commit to ensure immediate write
                    if (commit()) {
                        Timber.tag("EmojiCache").d("Emoji data saved successfully")
                    } else {
                        Timber.tag("EmojiCache").e("Failed to save emoji data")
                    }
                }
            } catch (e: Exception) {
                // Failures are only logged and not rethrown, so the caller gets no sign that the
                // save failed.
                Timber.tag("EmojiCache").e(e, "Error saving emoji data")
            }
        }
    }

    suspend fun getEmojiData(context: Context): List<EmojiCategory>? {
        return withContext(Dispatchers.IO) {
            val prefs = getSharedPreferences(context)
            val emojiJson = prefs.getString(EMOJI_DATA_KEY, null)

            emojiJson?.let {
                try {
                    // The TypeToken keeps the element type, so Gson builds EmojiCategory objects
                    // rather than plain maps.
                    val type = object : TypeToken<List<EmojiCategory>>() {}.type
                    gson.fromJson<List<EmojiCategory>>(it, type)
                } catch (e: Exception) {
                    Timber.tag("EmojiCache").e(e, "Error parsing emoji data")
                    null
                }
            }
        }
    }

    suspend fun getSavedVersion(context: Context): String? {
        return withContext(Dispatchers.IO) {
            getSharedPreferences(context).getString(EMOJI_VERSION_KEY, null)
        }
    }
}
