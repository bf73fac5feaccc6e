package com.example.oriondating.components.authentication.data

/**
 * incompleteFields is an empty list when the constructor isn't given one.
 */
data class LoginResponse(
    val token: String,
    val incompleteFields : List<String> = emptyList()
)
