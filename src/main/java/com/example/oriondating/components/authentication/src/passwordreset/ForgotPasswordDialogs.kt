/*
 * Draws the three dialogs of the password-reset flow on one private AlertDialog frame. Each public
 * dialog supplies only its title, confirm label, confirm callback and fields; the caller owns
 * every value and callback, so these composables keep no state and check no input. The error text
 * passed in sits under the fields, and closing the dialog by tapping outside it or pressing Back
 * calls the same onDismiss as Cancel.
 */
package com.example.oriondating.components.authentication.src.passwordreset

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import com.example.oriondating.components.reusables.OtpInput

/**
 * The frame the three steps share: a title, the step's fields, the flow's error message, a
 * confirm button and Cancel.
 */
@Composable
private fun ForgotPasswordDialog(
    title: String,
    confirmText: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    errorMessage: String,
    content: @Composable () -> Unit
) {
    // The confirm button is always enabled, so deciding whether the entered values are acceptable
    // is left to onConfirm.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column {
                content()
                if (errorMessage.isNotEmpty()) Text(errorMessage, color = MaterialTheme.colorScheme.error)
            }
        },
        confirmButton = { Button(onClick = onConfirm) { Text(confirmText) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } }
    )
}

/**
 * First step: a single email field; Send OTP calls onSendOtp, which takes no arguments and so must
 * read the email from the caller's state.
 */
@Composable
fun ForgotPasswordEmailDialog(
    email: String,
    onEmailChange: (String) -> Unit,
    onDismiss: () -> Unit,
    onSendOtp: () -> Unit,
    errorMessage: String
) = ForgotPasswordDialog("Forgot password", "Send OTP", onSendOtp, onDismiss, errorMessage) {
    OutlinedTextField(
        value = email,
        onValueChange = onEmailChange,
        label = { Text("Email") },
        singleLine = true,
        modifier = Modifier.fillMaxWidth()
    )
}

/**
 * Second step: tells the user which email the code went to, then shows the code field and a Resend
 * button. Resend has its own callback, separate from onVerify, and sits among the fields above any
 * error text.
 */
@Composable
fun OTPVerificationDialog(
    email: String,
    otp: String,
    onOtpChange: (String) -> Unit,
    onDismiss: () -> Unit,
    onVerify: () -> Unit,
    onResendOtp: () -> Unit,
    errorMessage: String
) = ForgotPasswordDialog("Verify OTP", "Verify", onVerify, onDismiss, errorMessage) {
    Text("Enter the code sent to $email")
    OtpInput(otp = otp, onOtpChange = onOtpChange)
    TextButton(onClick = onResendOtp) { Text("Resend OTP") }
}

/**
 * Last step: the two passwords are only passed through. Nothing here compares them;
 * onResetPassword takes no arguments, so any match check has to use the caller's own state.
 */
@Composable
fun NewPasswordDialog(
    newPassword: String,
    confirmPassword: String,
    onPasswordChange: (String) -> Unit,
    onConfirmPasswordChange: (String) -> Unit,
    onDismiss: () -> Unit,
    onResetPassword: () -> Unit,
    errorMessage: String
) = ForgotPasswordDialog("Choose a new password", "Reset password", onResetPassword, onDismiss, errorMessage) {
    OutlinedTextField(
        value = newPassword,
        onValueChange = onPasswordChange,
        label = { Text("New password") },
        visualTransformation = PasswordVisualTransformation(),
        singleLine = true,
        modifier = Modifier.fillMaxWidth()
    )
    OutlinedTextField(
        value = confirmPassword,
        onValueChange = onConfirmPasswordChange,
        label = { Text("Confirm password") },
        visualTransformation = PasswordVisualTransformation(),
        singleLine = true,
        modifier = Modifier.fillMaxWidth()
    )
}
