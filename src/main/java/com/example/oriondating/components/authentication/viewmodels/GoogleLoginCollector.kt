/*
 * Turns each Google login result into the auth state, just as the Facebook login does. A success
 * saves the token from the response and reports Authenticated with it, and an error reports its
 * message or a fallback.
 */
package com.example.oriondating.components.authentication.viewmodels

import com.example.oriondating.components.authentication.data.LoginResponse
import com.example.oriondating.components.authentication.repositories.AuthResult
import kotlinx.coroutines.flow.FlowCollector

internal class GoogleLoginCollector(private val viewModel: AuthViewModel) : FlowCollector<AuthResult<LoginResponse>> {
    override suspend fun emit(result: AuthResult<LoginResponse>) {
        // The token is saved before the assignment, since the when runs first, and any result
        // other than Success or Error sets the state to Idle.
        viewModel._authState.value = when (result) {
            is AuthResult.Success -> {
                val token = result.data.token
                viewModel.storeToken(token, true)
                AuthState.Authenticated(token)
            }
            is AuthResult.Error -> AuthState.Error(result.exception.message ?: "An error occurred")
            else -> AuthState.Idle
        }
    }
}
