/*
 * Handles a thrown failure while sending the reset OTP by logging it and setting the
 * forgot-password state to an error with its message.
 */
package com.example.oriondating.components.authentication.viewmodels

import com.example.oriondating.components.authentication.repositories.AuthResult
import kotlinx.coroutines.flow.FlowCollector
import timber.log.Timber

internal class SendResetOtpErrorHandler(private val viewModel: AuthViewModel) {
    suspend operator fun invoke(collector: FlowCollector<AuthResult<Boolean>>, e: Throwable) {
        Timber.e(e, "Error sending OTP")
        // A missing exception message is replaced by the generic fallback text.
        viewModel._forgotPasswordState.value = ForgotPasswordState.Error(e.message ?: "An error occurred")
    }
}
