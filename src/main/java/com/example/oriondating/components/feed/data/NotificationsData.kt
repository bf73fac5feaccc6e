package com.example.oriondating.components.feed.data

import kotlinx.serialization.Serializable

/**
 * data has no default and must be present; nextCursor may be null.
 */
@Serializable

data class NotificationsData (
    val data  : List<Notification>,
    val nextCursor : String? // cursor for fetching the next notifications
)
