/*
 * Reply body of deleteAccount: a server message and a success flag.
 */
package com.example.oriondating.components.profile.services

import kotlinx.serialization.Serializable

@Serializable
data class DeleteUserResponse(
    val message: String,
    val success: Boolean
)
