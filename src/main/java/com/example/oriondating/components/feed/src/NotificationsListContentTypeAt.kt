package com.example.oriondating.components.feed.src

/**
 * Index-based form of contentType over items. A null result passes through unchanged.
 */
class NotificationsListContentTypeAt(
    private val contentType: (com.example.oriondating.components.feed.data.Notification) -> Any?,
    private val items: List<com.example.oriondating.components.feed.data.Notification>
) : Function1<Int, Any?> {
    override operator fun invoke(index: Int): Any? {
        return contentType.invoke(items[index])
    }
}
