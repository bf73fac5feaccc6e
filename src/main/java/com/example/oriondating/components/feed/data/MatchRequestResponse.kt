/*
 * Serializable record of one match request from a sender to a recipient, with its status and
 * timestamps kept as strings.
 */
package com.example.oriondating.components.feed.data

import kotlinx.serialization.Serializable

@Serializable
data class MatchRequestResponse(
    val _id: String,
    val senderId: String,
    val recipientId: String,
    val userPair: String,
    val status : MatchRequestStatus,
    val createdAt: String,
    val updatedAt: String
)
