/*
 * Handles a Google login flow that throws by logging the throwable and putting its message into an
 * auth Error state. A null message is replaced by a fixed fallback text.
 */
package com.example.oriondating.components.authentication.viewmodels

import com.example.oriondating.components.authentication.data.LoginResponse
import com.example.oriondating.components.authentication.repositories.AuthResult
import kotlinx.coroutines.flow.FlowCollector
import timber.log.Timber

internal class GoogleLoginOnError(private val viewModel: AuthViewModel) {
    suspend operator fun invoke(collector: FlowCollector<AuthResult<LoginResponse>>, e: Throwable) {
        Timber.e(e, "Google login failed")
        viewModel._authState.value = AuthState.Error(e.message ?: "An error occurred")
    }
}
