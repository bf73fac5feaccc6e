/*
 * Holds mutable, serializable preference fields: gender and ageRange start null, and
 * locationRangeKM starts at 100.
 */
package com.example.oriondating.components.profile.data

import kotlinx.serialization.Serializable

@Serializable
data class Preferences(
    var gender: Gender? = null,
    var ageRange: AgeRange? = null,
    var locationRangeKM: Int? = 100
)
