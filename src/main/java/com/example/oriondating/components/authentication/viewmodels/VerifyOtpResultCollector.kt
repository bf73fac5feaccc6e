/*
 * Writes each OTP verification result straight into the view model's shared _forgotPasswordState,
 * so the most recent emission sets the state.
 */
package com.example.oriondating.components.authentication.viewmodels

import com.example.oriondating.components.authentication.repositories.AuthResult
import kotlinx.coroutines.flow.FlowCollector

// Maps each OTP verification result onto the forgot-password state.
internal class VerifyOtpResultCollector(private val model: AuthViewModel) : FlowCollector<AuthResult<Boolean>> {

    override suspend fun emit(value: AuthResult<Boolean>) {
        // Only the result type is checked, not its Boolean value; a result that is neither Success
        // nor Error falls back to Idle.
        model._forgotPasswordState.value = when (value) {
            is AuthResult.Success -> ForgotPasswordState.OtpVerified
            is AuthResult.Error -> ForgotPasswordState.Error(value.exception.message ?: "An error occurred")
            else -> ForgotPasswordState.Idle
        }
    }
}
