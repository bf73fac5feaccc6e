package com.example.oriondating.components.authentication.viewmodels

import com.example.oriondating.components.authentication.repositories.AuthResult
import kotlinx.coroutines.flow.FlowCollector
import timber.log.Timber

internal class ChangePasswordCollector(
    private val viewModel: AuthViewModel,
) : FlowCollector<AuthResult<Boolean>> {
    override suspend fun emit(result: AuthResult<Boolean>) {
        // Only Success sets PasswordChanged; an Error goes the way a thrown one does, and Loading
        // keeps the state that onStart set.
        when (result) {
            is AuthResult.Success -> {
                Timber.d("Password changed successfully")
                viewModel._authState.value = AuthState.PasswordChanged
            }
            is AuthResult.Error -> ChangePasswordOnError(viewModel)(this, result.exception)
            else -> {}
        }
        viewModel._isPasswordChanged.value = result is AuthResult.Success
    }
}
