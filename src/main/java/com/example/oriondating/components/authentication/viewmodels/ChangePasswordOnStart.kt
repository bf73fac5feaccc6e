/*
 * Puts the auth state into Loading for a password change; ChangePasswordCollector keeps that state
 * while the results are neither Success nor Error.
 */
package com.example.oriondating.components.authentication.viewmodels

import com.example.oriondating.components.authentication.repositories.AuthResult
import kotlinx.coroutines.flow.FlowCollector

internal class ChangePasswordOnStart(private val viewModel: AuthViewModel) {
    suspend operator fun invoke(
        collector: FlowCollector<AuthResult<Boolean>>,
    ) {
        viewModel._authState.value = AuthState.Loading
    }
}
