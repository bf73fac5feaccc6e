/*
 * Holds the signup form's values as immutable data, with step recording the current SignupStep,
 * which starts at EMAIL.
 */
package com.example.oriondating.components.authentication.data

import com.example.oriondating.components.authentication.viewmodels.SignupStep
import com.example.oriondating.components.profile.data.Gender
import java.util.Date

/**
 * Text fields start empty, dateOfBirth defaults to the moment the state is created, and gender
 * defaults to MALE.
 */
data class SignupState(
    val email: String = "",
    val otp: String = "",
    val username: String = "",
    val password: String = "",
    val confirmPassword: String = "",
    val dateOfBirth: Date = Date(),
    val gender: Gender = Gender.MALE,
    val step: SignupStep = SignupStep.EMAIL
)
