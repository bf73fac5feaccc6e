/*
 * Bundles a list of match requests with a nullable cursor and loading flag.
 */
package com.example.oriondating.components.feed.data

import kotlinx.serialization.Serializable

/**
 * Decoding needs all three keys, since no property has a default.
 */
@Serializable
data class MatchRequestsDataViewModel(
    val data: List<MatchRequestsResponse>,
    val nextCursor: String?,
    val isLoading: Boolean
)
