/*
 * Sets the forgot-password state to Loading when the reset-password flow starts. This happens
 * before any result is collected.
 */
package com.example.oriondating.components.authentication.viewmodels

import com.example.oriondating.components.authentication.repositories.AuthResult
import com.example.oriondating.components.authentication.services.PasswordResetResponse
import kotlinx.coroutines.flow.FlowCollector

internal class ResetPasswordOnStart(private val viewModel: AuthViewModel) {
    suspend operator fun invoke(collector: FlowCollector<AuthResult<PasswordResetResponse>>) {
        // Only the state is changed here; nothing is emitted to the collector.
        viewModel._forgotPasswordState.value = ForgotPasswordState.Loading
    }
}
