/*
 * Serializable age bounds; either end may be null, its default.
 */
package com.example.oriondating.components.profile.data

import kotlinx.serialization.Serializable

@Serializable
data class AgeRange(
    val min: Int? = null,
    val max: Int? = null
)
