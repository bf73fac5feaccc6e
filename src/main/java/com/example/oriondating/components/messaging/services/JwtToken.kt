/*
 * Holds a single token string, serializable with kotlinx.serialization.
 */
package com.example.oriondating.components.messaging.services

import kotlinx.serialization.Serializable

@Serializable
data class JwtToken(val token: String)
