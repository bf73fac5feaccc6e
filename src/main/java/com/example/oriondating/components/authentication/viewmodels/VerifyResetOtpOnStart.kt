/*
 * Sets the forgot-password state to Loading when OTP verification starts, before any result
 * arrives.
 */
package com.example.oriondating.components.authentication.viewmodels

import com.example.oriondating.components.authentication.repositories.AuthResult
import kotlinx.coroutines.flow.FlowCollector

internal class VerifyResetOtpOnStart(private val viewModel: AuthViewModel) {
    suspend operator fun invoke(collector: FlowCollector<AuthResult<Boolean>>) {
        viewModel._forgotPasswordState.value = ForgotPasswordState.Loading
    }
}
