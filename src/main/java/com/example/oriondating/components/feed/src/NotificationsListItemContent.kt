/*
 * Renders the notification at a lazy-list index as a NotificationItem, passing the click handler
 * through. The list is fixed at construction, so indices must come from that list's size.
 */
package com.example.oriondating.components.feed.src

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.example.oriondating.components.feed.data.Notification

class NotificationsListItemContent(
    private val items: List<Notification>,
    private val onNotificationClick: (String) -> Unit
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // An index outside the captured list throws here.
        val notification = items[index]
        NotificationItem(
            notification = notification,
            onClick = onNotificationClick
        )
    }
}
