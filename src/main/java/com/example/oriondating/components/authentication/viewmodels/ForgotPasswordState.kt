/*
 * The states of the forgot-password flow as a closed set; only Error carries data.
 */
package com.example.oriondating.components.authentication.viewmodels

sealed class ForgotPasswordState {
    data object Idle : ForgotPasswordState()

    data object Loading : ForgotPasswordState()

    data object OtpSent : ForgotPasswordState()

    data object OtpVerified : ForgotPasswordState()

    data object PasswordReset : ForgotPasswordState()

    /**
     * Built from an exception message, with a fixed fallback text when that message is null.
     */
    data class Error(val message: String) : ForgotPasswordState()

}
