/*
 * Serializable pairing of a token with a cursor string that may be null.
 */
package com.example.oriondating.components.feed.data

import kotlinx.serialization.Serializable

@Serializable
data class MatchUsersRequest(
    val token: String,
    val nextCursor: String?
)
