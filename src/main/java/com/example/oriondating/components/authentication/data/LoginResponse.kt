/*
 * Serializable login reply: a token plus names of incomplete fields, empty when the payload omits
 * them.
 */
package com.example.oriondating.components.authentication.data

import kotlinx.serialization.Serializable

@Serializable
data class LoginResponse(
    val token: String,
    val incompleteFields : List<String> = emptyList()
)
