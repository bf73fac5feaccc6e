package com.example.oriondating.components.authentication.services

import kotlinx.serialization.Serializable

/**
 * token signs the user in with the new password; an empty token means the reset failed.
 */
@Serializable
data class PasswordResetResponse(val token: String)
