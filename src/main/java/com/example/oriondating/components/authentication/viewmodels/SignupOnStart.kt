/*
 * Sets the auth state to Loading when the signup flow starts. This happens before any result is
 * collected.
 */
package com.example.oriondating.components.authentication.viewmodels

import com.example.oriondating.components.authentication.data.SignupResponse
import com.example.oriondating.components.authentication.repositories.AuthResult
import kotlinx.coroutines.flow.FlowCollector

internal class SignupOnStart(private val viewModel: AuthViewModel) {
    suspend operator fun invoke(collector: FlowCollector<AuthResult<SignupResponse>>) {
        viewModel._authState.value = AuthState.Loading
    }
}
