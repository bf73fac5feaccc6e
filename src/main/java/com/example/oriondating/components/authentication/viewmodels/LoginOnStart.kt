/*
 * Sets the auth state to Loading for a login whose results are LoginResponse values, which is the
 * same first step that the Google and Facebook logins take.
 */
package com.example.oriondating.components.authentication.viewmodels

import com.example.oriondating.components.authentication.data.LoginResponse
import com.example.oriondating.components.authentication.repositories.AuthResult
import kotlinx.coroutines.flow.FlowCollector

internal class LoginOnStart(private val viewModel: AuthViewModel) {
    suspend operator fun invoke(collector: FlowCollector<AuthResult<LoginResponse>>) {
        viewModel._authState.value = AuthState.Loading
    }
}
