package com.example.oriondating.components.profile.services

/**
 * Body of a deleteAccount reply; Retrofit leaves it null on non-2xx statuses.
 */
data class DeleteUserResponse(
    val message: String,
    val success: Boolean
)
