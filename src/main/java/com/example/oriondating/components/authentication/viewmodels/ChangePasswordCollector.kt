package com.example.oriondating.components.authentication.viewmodels

import com.example.oriondating.components.authentication.repositories.AuthResult
import kotlinx.coroutines.flow.FlowCollector
import timber.log.Timber

internal class ChangePasswordCollector(
    private val viewModel: AuthViewModel,
) : FlowCollector<AuthResult<Boolean>> {
    override suspend fun emit(result: AuthResult<Boolean>) {
        Timber.d("Password changed successfully")
        viewModel._authState.value = AuthState.PasswordChanged
        // Every emission sets PasswordChanged; the flag is true only when the result is Success.
        viewModel._isPasswordChanged.value = result is AuthResult.Success
    }
}
