/*
 * Maps a list index to the key of the notification at that position; an out-of-range index throws.
 */
package com.example.oriondating.components.feed.src

import com.example.oriondating.components.feed.data.Notification

class NotificationsListKeyAt(
    private val key: (Notification) -> Any,
    private val items: List<Notification>
) : Function1<Int, Any> {
    override operator fun invoke(index: Int): Any {
        return key.invoke(items[index])
    }
}
