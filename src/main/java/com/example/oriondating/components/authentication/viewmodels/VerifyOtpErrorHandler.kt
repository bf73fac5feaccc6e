package com.example.oriondating.components.authentication.viewmodels

import timber.log.Timber

// Catch handler for the OTP verification flow of the reset-password process.
internal class VerifyOtpErrorHandler(private val model: AuthViewModel) {

    suspend fun handle(e: Throwable) {
        Timber.e(e, "Error verifying OTP")
        // A null exception message falls back to generic text, so Error never gets null.
        model._forgotPasswordState.value = ForgotPasswordState.Error(e.message ?: "An error occurred")
    }
}
