/*
 * Handles a thrown signup failure by logging it and setting the view model's auth state to an
 * error with the exception's message.
 */
package com.example.oriondating.components.authentication.viewmodels

import com.example.oriondating.components.authentication.data.SignupResponse
import com.example.oriondating.components.authentication.repositories.AuthResult
import kotlinx.coroutines.flow.FlowCollector
import timber.log.Timber

internal class SignupErrorHandler(private val viewModel: AuthViewModel) {
    suspend operator fun invoke(collector: FlowCollector<AuthResult<SignupResponse>>, e: Throwable) {
        Timber.e(e, "Signup failed")
        // A null message falls back to the generic text, so the error state always holds a
        // non-null message.
        viewModel._authState.value = AuthState.Error(e.message ?: "An error occurred")
    }
}
