package com.example.oriondating.components.authentication.data

import com.example.oriondating.components.profile.data.Gender
import java.util.Date

/**
 * Carries both password and confirmPassword; this class never compares them.
 */
data class SignupRequest(
    val username: String,
    val email: String,
    val password: String,
    val confirmPassword: String,
    val authProvider: String,
    val gender: Gender,
    val dateOfBirth: Date,
    val otp: String
)
