package com.example.oriondating.components.authentication.services

data class ChangePasswordRequest(
    val token: String,
    val email: String,
    val currentPassword: String,
    val newPassword: String
)
