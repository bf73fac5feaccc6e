/*
 * Email and password sent as the JSON body of AuthService.login.
 */
package com.example.oriondating.components.authentication.data

import kotlinx.serialization.Serializable

@Serializable
data class LoginRequest(val email: String, val password: String)
