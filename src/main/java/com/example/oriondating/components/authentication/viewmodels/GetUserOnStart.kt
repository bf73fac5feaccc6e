/*
 * Marks the user state as Loading for a user fetch, and GetUserCollector and GetUserOnError are
 * what replace it with Loaded, NotLoggedIn or Error.
 */
package com.example.oriondating.components.authentication.viewmodels

import com.example.oriondating.components.authentication.repositories.AuthResult
import com.example.oriondating.components.authentication.services.UserResponse
import kotlinx.coroutines.flow.FlowCollector

internal class GetUserOnStart(private val viewModel: AuthViewModel) {
    suspend operator fun invoke(
        collector: FlowCollector<AuthResult<UserResponse>>,
    ) {
        viewModel._userState.value = UserState.Loading
    }
}
