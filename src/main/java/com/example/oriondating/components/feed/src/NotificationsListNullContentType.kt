package com.example.oriondating.components.feed.src

/**
 * Key function that returns null for every item.
 */
internal object NotificationsListNullKey : (Any?) -> Nothing? {
    override operator fun invoke(it: Any?): Nothing? = null
}
