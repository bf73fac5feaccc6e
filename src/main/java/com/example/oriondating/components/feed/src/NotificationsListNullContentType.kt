package com.example.oriondating.components.feed.src

/**
 * Content type function that gives every item a null content type.
 */
internal object NotificationsListNullContentType : (Any?) -> Nothing? {
    override operator fun invoke(it: Any?): Nothing? = null
}
