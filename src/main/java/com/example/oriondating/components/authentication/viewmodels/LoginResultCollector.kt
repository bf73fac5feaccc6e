/*
 * Maps each login result emitted by a flow into the view model's auth state. On success it also
 * saves the token, using the remember-me choice fixed when the collector was built.
 */
package com.example.oriondating.components.authentication.viewmodels

import com.example.oriondating.components.authentication.data.LoginResponse
import com.example.oriondating.components.authentication.repositories.AuthResult
import kotlinx.coroutines.flow.FlowCollector

internal class LoginResultCollector(
    private val viewModel: AuthViewModel,
    private val rememberMe: Boolean
) : FlowCollector<AuthResult<LoginResponse>> {
    override suspend fun emit(result: AuthResult<LoginResponse>) {
        // Any result that is neither Success nor Error resets the state to Idle.
        viewModel._authState.value = when (result) {
            is AuthResult.Success -> {
                val token = result.data.token
                // The token is handed to storage before Authenticated is assigned below.
                viewModel.storeToken(token, rememberMe)
                AuthState.Authenticated(token)
            }
            is AuthResult.Error -> AuthState.Error(result.exception.message ?: "An error occurred")
            else -> AuthState.Idle
        }
    }
}
