/*
 * Body of AuthService.changePassword: token and email, with the current and the new password.
 */
package com.example.oriondating.components.authentication.services

import kotlinx.serialization.Serializable

@Serializable
data class ChangePasswordRequest(
    val token: String,
    val email: String,
    val currentPassword: String,
    val newPassword: String
)
