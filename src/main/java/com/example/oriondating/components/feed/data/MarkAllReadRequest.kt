/*
 * Kotlinx-serializable payload carrying a list of notification ids, possibly empty.
 */
package com.example.oriondating.components.feed.data

import kotlinx.serialization.Serializable

@Serializable
data class MarkAllReadRequest(
    val notificationIds: List<String>
)
