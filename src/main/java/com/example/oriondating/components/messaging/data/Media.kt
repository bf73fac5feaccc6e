/*
 * Serializable description of a media attachment: file and thumbnail paths, original name, MIME
 * type, size and dimensions; shouldCensor is optional in input and defaults to false.
 */
package com.example.oriondating.components.messaging.data

import kotlinx.serialization.Serializable

@Serializable
data class Media(
    val path: String,
    val thumbnailPath: String,
    val originalFileName: String,
    val mimetype: String,
    val size: Long,
    val dimensions: MediaDimensions,
    val shouldCensor: Boolean = false,
)
