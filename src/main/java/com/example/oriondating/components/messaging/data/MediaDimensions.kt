/*
 * Holds a width and height pair that kotlinx.serialization can encode and decode.
 */
package com.example.oriondating.components.messaging.data

import kotlinx.serialization.Serializable

/**
 * Neither field has a default, so decoding fails if either is missing.
 */
@Serializable
data class MediaDimensions(val width: Int, val height: Int)
