/*
 * Holds app-wide constants: a test-mode flag, the API version, the base API URL and the emoji list
 * URL.
 */
package com.example.oriondating

object AppConfig {
    const val testMode = false
    const val API_VERSION = "1.0.0"

    const val BASE_API_URL ="https://api.dating-service.example"
    const val emojiUrl = "https://unicode.org/Public/emoji/latest/emoji-test.txt"

}
