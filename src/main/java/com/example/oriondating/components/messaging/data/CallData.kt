/*
 * Serializable call signal between two users, with call mode, optional payload and type, and the
 * caller's name and picture path.
 */
package com.example.oriondating.components.messaging.data

import com.example.oriondating.components.messaging.sdk.call.enums.CallMode
import kotlinx.serialization.Serializable

/**
 * When omitted during decoding, mode becomes VIDEO and type stays null.
 */
@Serializable
data class CallData(
    val from: String,
    val to: String,
    val mode: CallMode = CallMode.VIDEO,
    val payload: String = "",
    val type: CallType? = null,
    val username: String,
    val profilePicturePath: String,
)
