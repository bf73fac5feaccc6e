/*
 * Holds one user's profile as a kotlinx-serializable record, with the birth date converted through
 * DateSerializer.
 */
package com.example.oriondating.components.profile.data

import com.example.oriondating.components.messaging.utils.DateSerializer
import kotlinx.serialization.Serializable
import java.util.Date

/**
 * Decoding fails if _id, email, username, dateOfBirth or gender is missing; absent optional keys
 * take their defaults, and preferences alone stays reassignable.
 */
@Serializable
data class User(
    val _id: String,
    val email: String,
    val username: String,
    @Serializable(with = DateSerializer::class)
    val dateOfBirth: Date,
    val gender: Gender,
    val address: String? = "Not Specified",
    var preferences: Preferences? = null,
    val bio: String = "",
    val interests: List<String>? = null,
    val photos: List<ProfileMedia>? = null,
    val thumbnailPicturePath: String = "",
    val profilePicturePath: String = "",
    val coverPicturePath: String? = "",
    val profileCompleteness: Int? = null,
)
