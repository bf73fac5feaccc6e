/*
 * Handles a thrown login failure by logging the throwable and then setting the view model's auth
 * state to an error that carries the exception's message.
 */
package com.example.oriondating.components.authentication.viewmodels

import com.example.oriondating.components.authentication.data.LoginResponse
import com.example.oriondating.components.authentication.repositories.AuthResult
import kotlinx.coroutines.flow.FlowCollector
import timber.log.Timber

internal class LoginErrorHandler(private val viewModel: AuthViewModel) {
    suspend operator fun invoke(collector: FlowCollector<AuthResult<LoginResponse>>, e: Throwable) {
        Timber.e(e, "Login failed")
        // If the throwable has no message, the state still becomes an error, using the generic
        // fallback text.
        viewModel._authState.value = AuthState.Error(e.message ?: "An error occurred")
    }
}
