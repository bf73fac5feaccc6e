/*
 * Serializable coordinate pair plus a success flag, all three fields required.
 */
package com.example.oriondating.components.profile.data

import kotlinx.serialization.Serializable

@Serializable
data class LocationUpdateResult(
    val longitude: Double,
    val latitude: Double,
    val success: Boolean
)
