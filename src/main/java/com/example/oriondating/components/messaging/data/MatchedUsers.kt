/*
 * Serializable holder for a list of matched users under the key matches.
 */
package com.example.oriondating.components.messaging.data

import kotlinx.serialization.Serializable

@Serializable
data class MatchedUsers(
    val matches: List<MatchedUser>,
)
