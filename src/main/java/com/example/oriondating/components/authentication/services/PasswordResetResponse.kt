package com.example.oriondating.components.authentication.services

/**
 * token signs the user in with the new password; an empty token means the reset failed.
 */
data class PasswordResetResponse(val token: String)
