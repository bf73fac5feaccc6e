/*
 * Serializable event payload identifying, by match ID, a match that has connected.
 */
package com.example.oriondating.components.messaging.data

import kotlinx.serialization.Serializable

@Serializable
data class MatchConnected(
    val matchId: String
)
