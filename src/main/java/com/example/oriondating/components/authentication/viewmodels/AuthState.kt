/*
 * Sealed set of authentication UI states. Authenticated carries the token string, Error carries a
 * message, and every other state carries no data.
 */
package com.example.oriondating.components.authentication.viewmodels

sealed class AuthState {
    data object Idle : AuthState()
    data object Loading : AuthState()
    data class Authenticated(val token: String) : AuthState()

    data class Error(val message: String) : AuthState()

    data object OtpVerified : AuthState()

    data object OtpSent : AuthState()
    data object PasswordChanged : AuthState()
    data object PasswordReset: AuthState()
}
