/*
 * Holds the signup fields, including confirmation password and OTP, as one kotlinx-serializable
 * request.
 */
package com.example.oriondating.components.authentication.data

import com.example.oriondating.components.profile.data.Gender
import java.util.Date
import kotlinx.serialization.Serializable
import com.example.oriondating.components.messaging.utils.DateSerializer

/**
 * java.util.Date has no built-in kotlinx.serialization serializer, so dateOfBirth is encoded
 * through DateSerializer.
 */
@Serializable
data class SignupRequest(
    val username: String,
    val email: String,
    val password: String,
    val confirmPassword: String,
    val authProvider: String,
    val gender: Gender,
    @Serializable(with = DateSerializer::class)
    val dateOfBirth: Date,
    val otp: String
)
