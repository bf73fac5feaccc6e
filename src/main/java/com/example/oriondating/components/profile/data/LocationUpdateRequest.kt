/*
 * Serializable pair of coordinates, longitude declared before latitude, both required.
 */
package com.example.oriondating.components.profile.data

import kotlinx.serialization.Serializable

@Serializable
data class LocationUpdateRequest(
    val longitude: Double,
    val latitude: Double
)
