/*
 * Maps each password-reset result emitted by a flow into the view model's forgot-password state. A
 * successful reset replaces the stored token with the returned one.
 */
package com.example.oriondating.components.authentication.viewmodels

import com.example.oriondating.components.authentication.repositories.AuthResult
import com.example.oriondating.components.authentication.services.PasswordResetResponse
import com.example.oriondating.libs.SecureTokenStorage
import kotlinx.coroutines.flow.FlowCollector

internal class ResetPasswordResultCollector(private val viewModel: AuthViewModel) :
    FlowCollector<AuthResult<PasswordResetResponse>> {
    override suspend fun emit(result: AuthResult<PasswordResetResponse>) {
        // Results other than Success or Error set the state back to Idle.
        viewModel._forgotPasswordState.value = when (result) {
            is AuthResult.Success -> {

                // Get the reset password token; if present, clear the stored one
                val token: String = result.data.token
                // A Success carrying an empty token is still treated as a failure and becomes an
                // error state. Nothing is cleared or stored in that case.
                if(token.isNotEmpty()) {
                    // The old token is cleared before the new one is stored, so for a non-empty
                    // token storage ends up holding only the returned value.
                    SecureTokenStorage.clearToken()
                    // Store the new token with remember-me enabled
                    viewModel.storeToken(result.data.token, true)
                    ForgotPasswordState.PasswordReset
                }
                else
                    ForgotPasswordState.Error("Failed to reset password")
            }
            is AuthResult.Error -> ForgotPasswordState.Error(result.exception.message ?: "An error occurred")
            else -> ForgotPasswordState.Idle
        }
    }
}
