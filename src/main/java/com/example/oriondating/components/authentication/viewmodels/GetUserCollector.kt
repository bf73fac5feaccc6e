/*
 * Maps each user-fetch result onto the view model's user state rather than the auth state. Fetched
 * data becomes Loaded, and an error becomes its message or a fixed fallback.
 */
package com.example.oriondating.components.authentication.viewmodels

import com.example.oriondating.components.authentication.repositories.AuthResult
import com.example.oriondating.components.authentication.services.UserResponse
import kotlinx.coroutines.flow.FlowCollector

internal class GetUserCollector(
    private val viewModel: AuthViewModel,
) : FlowCollector<AuthResult<UserResponse>> {
    override suspend fun emit(result: AuthResult<UserResponse>) {
        // Any other result counts as NotLoggedIn.
        viewModel._userState.value = when (result) {
            is AuthResult.Success -> UserState.Loaded(result.data)
            is AuthResult.Error -> UserState.Error(result.exception.message ?: "An error occurred")
            else -> UserState.NotLoggedIn
        }
    }
}
