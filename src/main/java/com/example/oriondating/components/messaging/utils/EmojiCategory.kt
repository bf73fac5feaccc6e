/*
 * One named emoji group with its icon and its emoji strings, kept in JSON form by EmojiCache.
 */
package com.example.oriondating.components.messaging.utils

data class EmojiCategory(
    val name: String,
    val icon: String,
    val emojis: List<String>
)
