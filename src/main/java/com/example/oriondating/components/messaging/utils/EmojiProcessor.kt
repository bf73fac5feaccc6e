package com.example.oriondating.components.messaging.utils

import androidx.emoji2.text.EmojiCompat
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * emojiCompat is null on a device with no emoji font provider; emojis then pass through as they are.
 */
class EmojiProcessor(private val emojiCompat: EmojiCompat?) {
    // Concurrent, since processEmoji (under the mutex) and processEmojiSync and clear (under this
    // object's monitor) hold different locks.
    private val cache = ConcurrentHashMap<String, String>()
    private val mutex = Mutex()

    suspend fun processEmoji(emoji: String): String {
        return withContext(Dispatchers.Default) {
            mutex.withLock {
                // Each distinct input is processed once; the string result stays cached until
                // clear().
                cache[emoji] ?: (emojiCompat?.process(emoji) ?: emoji).toString().also {
                    cache[emoji] = it
                }
            }
        }
    }

    fun processEmojiSync(emoji: String): String {
        return synchronized(this) {
            cache[emoji] ?: (emojiCompat?.process(emoji) ?: emoji).toString().also {
                cache[emoji] = it
            }
        }
    }

    suspend fun processEmojiList(emojis: List<String>): List<String> {
        return withContext(Dispatchers.Default) {
            // Inputs are processed one at a time, each taking the lock separately; output order
            // matches input order.
            emojis.map { processEmoji(it) }
        }
    }

    fun clear() {
        synchronized(this) {
            cache.clear()
        }
    }
}
