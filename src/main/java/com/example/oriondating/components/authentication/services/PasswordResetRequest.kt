package com.example.oriondating.components.authentication.services

data class PasswordResetRequest(val email: String, val otp: String, val newPassword: String)
