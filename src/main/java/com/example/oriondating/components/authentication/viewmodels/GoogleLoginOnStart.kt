/*
 * Sets the auth state to Loading for a Google login, and GoogleLoginCollector later replaces it
 * with Authenticated, Error or Idle for each result.
 */
package com.example.oriondating.components.authentication.viewmodels

import com.example.oriondating.components.authentication.data.LoginResponse
import com.example.oriondating.components.authentication.repositories.AuthResult
import kotlinx.coroutines.flow.FlowCollector

internal class GoogleLoginOnStart(private val viewModel: AuthViewModel) {
    suspend operator fun invoke(collector: FlowCollector<AuthResult<LoginResponse>>) {
        viewModel._authState.value = AuthState.Loading
    }
}
