/*
 * Body of AuthService.resetPassword: the email, the code and the new password.
 */
package com.example.oriondating.components.authentication.services

import kotlinx.serialization.Serializable

@Serializable
data class PasswordResetRequest(val email: String, val otp: String, val newPassword: String)
