/*
 * A single unread-notification count, decoded from a count field.
 */
package com.example.oriondating.components.feed.data

import kotlinx.serialization.Serializable

@Serializable
data class UnreadNotificationCountResponse(val count: Int)
