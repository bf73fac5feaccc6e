/*
 * Maps each send-OTP result emitted by a flow into the view model's forgot-password state.
 */
package com.example.oriondating.components.authentication.viewmodels

import com.example.oriondating.components.authentication.repositories.AuthResult
import kotlinx.coroutines.flow.FlowCollector

internal class SendResetOtpResultCollector(private val viewModel: AuthViewModel) :
    FlowCollector<AuthResult<Boolean>> {
    override suspend fun emit(result: AuthResult<Boolean>) {
        // Success becomes OtpSent whatever Boolean it carries, so a false payload is also reported
        // as sent. Results other than Success or Error give Idle.
        viewModel._forgotPasswordState.value = when (result) {
            is AuthResult.Success -> ForgotPasswordState.OtpSent
            is AuthResult.Error -> ForgotPasswordState.Error(result.exception.message ?: "An error occurred")
            else -> ForgotPasswordState.Idle
        }
    }
}
