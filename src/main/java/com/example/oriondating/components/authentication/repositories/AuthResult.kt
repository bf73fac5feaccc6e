package com.example.oriondating.components.authentication.repositories

/**
 * What each AuthRepository flow emits: Loading first, then Success with the body or Error.
 */
sealed class AuthResult<out T> {
    data object Loading : AuthResult<Nothing>()
    data class Success<T>(val data: T) : AuthResult<T>()
    data class Error(val exception: Exception) : AuthResult<Nothing>()
}
