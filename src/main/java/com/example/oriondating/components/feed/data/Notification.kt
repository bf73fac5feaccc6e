/*
 * Holds one notification from a sender to a recipient, serializable through kotlinx.serialization.
 */
package com.example.oriondating.components.feed.data

import kotlinx.serialization.Serializable

/**
 * If read or timestamp is absent on creation or decoding, read is false and timestamp is the
 * current epoch milliseconds as text.
 */
@Serializable

data class Notification(
    val _id :String,
    val senderId : String,
    val recipientId : String,
    val type : String,
    val content : String,
    var read : Boolean =false,
    val timestamp: String = System.currentTimeMillis().toString()
)
