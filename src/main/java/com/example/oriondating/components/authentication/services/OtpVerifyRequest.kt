/*
 * The email and the entered code that AuthService.verifyOtp posts.
 */
package com.example.oriondating.components.authentication.services

import kotlinx.serialization.Serializable

@Serializable
data class OtpVerifyRequest(val email: String, val otp: String)
