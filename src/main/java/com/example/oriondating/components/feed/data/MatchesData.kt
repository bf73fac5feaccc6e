/*
 * Holds one serializable page of users, plus a nullable cursor for the next page that callers must
 * always pass.
 */
package com.example.oriondating.components.feed.data

import com.example.oriondating.components.profile.data.User
import kotlinx.serialization.Serializable

@Serializable
data class MatchesData(
    val data: List<User> = emptyList(),
    val nextCursor: String?,
)
