/*
 * The user record AuthService.getUser returns, with _id, email and username.
 */
package com.example.oriondating.components.authentication.services

import kotlinx.serialization.Serializable

@Serializable
data class UserResponse(val _id: String, val email: String, val username: String)
