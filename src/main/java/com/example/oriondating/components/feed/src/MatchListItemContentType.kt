package com.example.oriondating.components.feed.src

/** Maps an item index to the content type of the item at that index. */
class MatchListItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * Index must lie within items; null content types are allowed.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
