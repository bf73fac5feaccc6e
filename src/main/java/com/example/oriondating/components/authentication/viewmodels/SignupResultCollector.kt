/*
 * Maps each signup result emitted by a flow into the view model's auth state. On success it saves
 * the token and turns remember-me on. On error it shows a short toast through the view model's app
 * context.
 */
package com.example.oriondating.components.authentication.viewmodels

import android.widget.Toast
import com.example.oriondating.components.authentication.data.SignupResponse
import com.example.oriondating.components.authentication.repositories.AuthResult
import com.example.oriondating.libs.SecureTokenStorage
import kotlinx.coroutines.flow.FlowCollector

internal class SignupResultCollector(private val viewModel: AuthViewModel) :
    FlowCollector<AuthResult<SignupResponse>> {
    override suspend fun emit(result: AuthResult<SignupResponse>) {
        viewModel._authState.value = when (result) {
            is AuthResult.Success -> {
                val token = result.data.token
                // Storage is written directly here rather than through the view model's
                // storeToken, and remember-me is always set to true.
                SecureTokenStorage.storeToken(token)
                SecureTokenStorage.storeRememberState(true)
                AuthState.Authenticated(token)
            }
            is AuthResult.Error -> {
                // If the message is null, string concatenation shows the literal text null in the
                // toast, while the state below uses the generic fallback instead.
                Toast.makeText(
                    viewModel.appContext,
                    "Error: During Signup " + result.exception.message,
                    Toast.LENGTH_SHORT
                ).show()
                AuthState.Error(result.exception.message ?: "An error occurred")
            }
            else -> AuthState.Idle
        }
    }
}
