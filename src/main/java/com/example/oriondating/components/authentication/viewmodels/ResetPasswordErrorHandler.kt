/*
 * Handles a thrown password-reset failure by logging it and setting the view model's
 * forgot-password state to an error with the exception's message.
 */
package com.example.oriondating.components.authentication.viewmodels

import com.example.oriondating.components.authentication.repositories.AuthResult
import com.example.oriondating.components.authentication.services.PasswordResetResponse
import kotlinx.coroutines.flow.FlowCollector
import timber.log.Timber

internal class ResetPasswordErrorHandler(private val viewModel: AuthViewModel) {
    suspend operator fun invoke(collector: FlowCollector<AuthResult<PasswordResetResponse>>, e: Throwable) {
        Timber.e(e, "Error resetting password")
        // A throwable without a message falls back to the generic error text, so the state never
        // holds a null message.
        viewModel._forgotPasswordState.value = ForgotPasswordState.Error(e.message ?: "An error occurred")
    }
}
