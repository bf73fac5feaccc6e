/*
 * Turns a per-notification content-type function into an index-based one by looking up
 * items[index]; an index outside items throws.
 */
package com.example.oriondating.components.feed.src

import com.example.oriondating.components.feed.data.Notification

class NotificationsListContentTypeAt(
    private val contentType: (Notification) -> Any?,
    private val items: List<Notification>
) : Function1<Int, Any?> {
    override operator fun invoke(index: Int): Any? {
        return contentType.invoke(items[index])
    }
}
