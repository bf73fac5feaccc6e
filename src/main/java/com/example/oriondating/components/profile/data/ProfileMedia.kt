/*
 * Serializable media record for a profile, where size is optional and defaults to null.
 */
package com.example.oriondating.components.profile.data

import kotlinx.serialization.Serializable

@Serializable
data class ProfileMedia(
    val path: String,
    val mimetype: String,
    val thumbnailPath: String,
    val size: Long? = null
)
