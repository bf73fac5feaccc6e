/*
 * Handles a thrown failure while fetching the user by logging it. It sets the user state, not the
 * auth state, to Error with the message, or a fixed fallback when that is null.
 */
package com.example.oriondating.components.authentication.viewmodels

import com.example.oriondating.components.authentication.repositories.AuthResult
import com.example.oriondating.components.authentication.services.UserResponse
import kotlinx.coroutines.flow.FlowCollector
import timber.log.Timber

internal class GetUserOnError(private val viewModel: AuthViewModel) {
    suspend operator fun invoke(
        collector: FlowCollector<AuthResult<UserResponse>>,
        e: Throwable,
    ) {
        Timber.e(e, "Failed to get user")
        viewModel._userState.value = UserState.Error(e.message ?: "An error occurred")
    }
}
