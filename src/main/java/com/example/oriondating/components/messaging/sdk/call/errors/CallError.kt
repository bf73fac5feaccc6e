package com.example.oriondating.components.messaging.sdk.call.errors

/**
 * Represents errors that may occur during call operations.
 */
sealed class CallError {
    /**
     * Indicates that required permissions were denied.
     * @property permission The name of the denied permission (as per Android permission names).
     */
    data class PermissionDenied(val permission: String) : CallError()

    /**
     * Indicates that the network is unavailable.
     */
    data object NetworkUnavailable : CallError()

    /**
     * Indicates that the call service is unavailable.
     */
    data object ServiceUnavailable : CallError()

    /**
     * Indicates that the call was attempted in an invalid state.
     */
    data object InvalidState : CallError()

    /**
     * Indicates a technical error occurred.
     * @property code The error code.
     * @property message Human-readable description of the error.
     */
    data class Technical(val code: Int, val message: String) : CallError()
}
