/*
 * Serializable response carrying a single message string field.
 */
package com.example.oriondating.components.messaging.data

import kotlinx.serialization.Serializable

@Serializable
data class UnsendMessageResponse(
    val message: String
)
