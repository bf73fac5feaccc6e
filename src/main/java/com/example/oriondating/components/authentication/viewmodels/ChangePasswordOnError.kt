/*
 * Handles a failed password change, reached from a thrown error or from ChangePasswordCollector on
 * AuthResult.Error, by logging it and showing the message in an auth Error state.
 */
package com.example.oriondating.components.authentication.viewmodels

import com.example.oriondating.components.authentication.repositories.AuthResult
import kotlinx.coroutines.flow.FlowCollector
import timber.log.Timber

internal class ChangePasswordOnError(private val viewModel: AuthViewModel) {
    suspend operator fun invoke(
        collector: FlowCollector<AuthResult<Boolean>>,
        e: Throwable,
    ) {
        Timber.e(e, "Error changing password")
        viewModel._authState.value = AuthState.Error("Error Changing Password " + e.message)
        // The changed flag is cleared here as well, so an error never leaves it true.
        viewModel._isPasswordChanged.value = false
    }
}
