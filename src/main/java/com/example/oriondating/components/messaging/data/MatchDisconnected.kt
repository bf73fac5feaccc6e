/*
 * Serializable event payload identifying, by match ID, a match that has disconnected.
 */
package com.example.oriondating.components.messaging.data

import kotlinx.serialization.Serializable

@Serializable
data class MatchDisconnected(
    val matchId: String
)
