/*
 * The email that AuthService.sendOtp posts to request a code.
 */
package com.example.oriondating.components.authentication.data

import kotlinx.serialization.Serializable

@Serializable
data class OtpRequest(val email: String)
