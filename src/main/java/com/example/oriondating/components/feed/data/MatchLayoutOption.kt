/*
 * Enumerates the two layout options that a caller can pick between.
 */
package com.example.oriondating.components.feed.data

enum class MatchLayoutOption {
    INFINITE_SCROLLING_LIST,
    SINGLE_ITEM_LIST
}
