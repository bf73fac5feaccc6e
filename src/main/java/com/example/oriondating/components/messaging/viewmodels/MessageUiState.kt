/*
 * Immutable snapshot of the messaging screen: the open chat partner, loaded messages with paging
 * cursor and fetch flags, the typing indicator, picked attachments, emoji categories, and matched
 * users wrapped in a Result.
 */
package com.example.oriondating.components.messaging.viewmodels

import android.net.Uri
import com.example.oriondating.components.messaging.data.MatchedUser
import com.example.oriondating.components.messaging.data.Message
import com.example.oriondating.components.messaging.utils.EmojiCategory

/**
 * hasMoreMessages starts true so paging may begin, and matchedUsers starts as a successful empty
 * list rather than a failure.
 */
data class MessageUiState(
    val currentChatPartner: MatchedUser? = null,
    val messages: List<Message> = emptyList(),
    val nextCursor: String = "",
    val isFetchingMessages: Boolean = false,
    val isFetchingMatchMessages: Boolean = false,
    val isOtherUserTyping: Boolean = false,
    val selectedAttachments: List<Uri> = emptyList(),
    val hasMoreMessages: Boolean = true,
    val emojiCategories: List<EmojiCategory> = emptyList(),
    val matchedUsers: Result<List<MatchedUser>> = Result.success(emptyList()),
)
