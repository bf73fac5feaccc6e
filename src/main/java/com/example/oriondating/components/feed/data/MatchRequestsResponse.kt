/*
 * Holds one match request from sender to recipient, with both users' info, its status and its
 * timestamps.
 */
package com.example.oriondating.components.feed.data

import kotlinx.serialization.Serializable

/**
 * When decoded input lacks these fields, status becomes PENDING and the timestamps become the
 * current epoch milliseconds as strings.
 */
@Serializable
data class MatchRequestsResponse(
    val _id: String,
    val senderId: String,
    val recipientId: String,
    val userPair: String,
    val status: MatchRequestStatus = MatchRequestStatus.PENDING,
    val createdAt: String = System.currentTimeMillis().toString(),
    val updatedAt: String = System.currentTimeMillis().toString(),
    val senderInfo: UserInfo,
    val recipientInfo: UserInfo
)
