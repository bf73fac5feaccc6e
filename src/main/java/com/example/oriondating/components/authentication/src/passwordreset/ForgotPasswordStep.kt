package com.example.oriondating.components.authentication.src.passwordreset

/**
 * The dialog ForgotPasswordFlow shows, in the order the steps are taken.
 */
enum class ForgotPasswordStep {
    EMAIL,
    OTP,
    NEW_PASSWORD
}
