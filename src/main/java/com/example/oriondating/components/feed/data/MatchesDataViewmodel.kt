/*
 * Pairs a page of users and its next-page cursor with a loading flag that defaults to false.
 */
package com.example.oriondating.components.feed.data

import com.example.oriondating.components.profile.data.User
import kotlinx.serialization.Serializable

@Serializable
data class MatchesDataViewmodel(
    val data: List<User> = emptyList(),
    val nextCursor: String?,
    val isLoading : Boolean = false,
)
