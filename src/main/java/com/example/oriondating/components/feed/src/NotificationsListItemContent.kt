package com.example.oriondating.components.feed.src

class NotificationsListItemContent(
    private val items: List<com.example.oriondating.components.feed.data.Notification>,
    private val onNotificationClick: (String) -> Unit
) {
    @androidx.compose.runtime.Composable
    operator fun invoke(
        scope: androidx.compose.foundation.lazy.LazyItemScope,
        index: Int
    ) {
        // The index must fall within items, or this lookup throws before the row is drawn.
        val notification = items[index]
        NotificationItem(
            notification = notification,
            onClick = onNotificationClick
        )
    }
}
