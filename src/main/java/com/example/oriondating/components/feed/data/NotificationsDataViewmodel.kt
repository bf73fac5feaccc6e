package com.example.oriondating.components.feed.data

import kotlinx.serialization.Serializable

/**
 * The notifications list as the screen shows it; error holds the text of the last failed fetch.
 */
@Serializable
data class NotificationsDataViewmodel(
    val data: List<Notification> = emptyList(),
    val nextCursor: String?,
    val isLoading: Boolean = false,
    val error: String? = null
)
