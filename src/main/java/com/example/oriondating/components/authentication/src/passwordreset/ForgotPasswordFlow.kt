/*
 * Runs a password reset as three dialogs shown one at a time: email entry, OTP check, then new
 * password. Remembered state holds the typed values and the current step. Dialog buttons launch
 * view model calls in a scope tied to this composition, while a collector on the view model's
 * forgot-password state moves the step forward, shows errors, or ends the flow.
 */
package com.example.oriondating.components.authentication.src.passwordreset

import android.widget.Toast
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.example.oriondating.components.authentication.viewmodels.AuthViewModel
import com.example.oriondating.components.authentication.viewmodels.ForgotPasswordState
import kotlinx.coroutines.launch

@Composable
fun ForgotPasswordFlow(
    onDismiss: () -> Unit,
    viewModel: AuthViewModel,
) {
    // Starts at EMAIL and changes only from the state collector below, never directly from a
    // button callback.
    var currentStep by remember { mutableStateOf(ForgotPasswordStep.EMAIL) }
    var email by remember { mutableStateOf("") }
    var otp by remember { mutableStateOf("") }
    var newPassword by remember { mutableStateOf("") }
    var confirmPassword by remember { mutableStateOf("") }
    // One message is shared by all three dialogs and is only assigned from an Error state here.
    var errorMessage by remember { mutableStateOf("") }
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()

    // Keyed on viewModel, so collection restarts if a different instance is passed, and it stops
    // when this composable leaves.
    LaunchedEffect(viewModel) {
        // Any Loading emission shows the OTP dialog, including one caused by resending the OTP.
        viewModel.forgotPasswordState.collect { state ->
            when (state) {
                is ForgotPasswordState.Loading -> currentStep = ForgotPasswordStep.OTP
                is ForgotPasswordState.OtpVerified -> currentStep = ForgotPasswordStep.NEW_PASSWORD
                is ForgotPasswordState.PasswordReset -> {
                    Toast.makeText(context, "Password reset successfully", Toast.LENGTH_SHORT).show()
                    // After the toast, the whole flow closes through the caller's dismiss handler.
                    onDismiss()
                }
                is ForgotPasswordState.Error -> errorMessage = state.message
                else -> {}
            }
        }
    }

    when (currentStep) {
        ForgotPasswordStep.EMAIL -> ForgotPasswordEmailDialog(
            email = email,
            onEmailChange = { email = it },
            onDismiss = onDismiss,
            onSendOtp = {
                coroutineScope.launch { viewModel.sendResetPasswordOTP(email) }
            },
            errorMessage = errorMessage
        )
        // Email and otp stay in this function's state so the final reset call can send them along
        // with the new password.
        ForgotPasswordStep.OTP -> OTPVerificationDialog(
            email = email,
            otp = otp,
            onOtpChange = { otp = it },
            onDismiss = onDismiss,
            onVerify = {
                coroutineScope.launch { viewModel.verifyResetPasswordOTP(email, otp) }
            },
            onResendOtp = {
                coroutineScope.launch { viewModel.sendResetPasswordOTP(email) }
            },
            errorMessage = errorMessage
        )
        // confirmPassword is handed to the dialog, but only newPassword is passed to
        // resetPassword.
        ForgotPasswordStep.NEW_PASSWORD -> NewPasswordDialog(
            newPassword = newPassword,
            confirmPassword = confirmPassword,
            onPasswordChange = { newPassword = it },
            onConfirmPasswordChange = { confirmPassword = it },
            onDismiss = onDismiss,
            onResetPassword = {
                coroutineScope.launch { viewModel.resetPassword(email, otp, newPassword) }
            },
            errorMessage = errorMessage
        )
    }
}
