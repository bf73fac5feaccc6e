/*
 * Serializable record of a user's id, username and profile picture path.
 */
package com.example.oriondating.components.feed.data

import kotlinx.serialization.Serializable

@Serializable
data class UserInfo(
    val _id: String,
    val username: String,
    val profilePicturePath: String,
)
