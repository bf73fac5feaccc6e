/*
 * Serializable page of match request entries; data defaults to an empty list when absent, and
 * nextCursor may be null.
 */
package com.example.oriondating.components.feed.data

import kotlinx.serialization.Serializable

@Serializable
data class MatchRequestsData(
    val data: List<MatchRequestsResponse> = emptyList(),
    val nextCursor: String?
)
