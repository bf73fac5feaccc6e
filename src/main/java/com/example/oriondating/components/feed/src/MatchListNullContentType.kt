package com.example.oriondating.components.feed.src

/** Default contentType: every item gets a null content type. */
object MatchListNullContentType : (Any?) -> Any? {
    /**
     * Ignores the item; every item gets the same null type.
     */
    override fun invoke(item: Any?): Any? = null
}
