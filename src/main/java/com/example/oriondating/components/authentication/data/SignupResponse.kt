/*
 * The body AuthService.signup returns, holding one token string.
 */
package com.example.oriondating.components.authentication.data

import kotlinx.serialization.Serializable

@Serializable
data class SignupResponse(val token: String)
