/*
 * Renders a chat conversation. A non-empty message list goes to MessagingInfiniteScrollList, keyed
 * by each message's _id, with a loading row while isLoading is true. An empty list shows
 * NoMessagesFound instead. When the list asks for more, it calls fetchMoreMessages on the message
 * view model with the partner's matchId. Each row goes through MessageItemWrapper, which reads the
 * same view model from LocalMessageViewModel and wires unsending to unsendMessage.
 */
package com.example.oriondating.components.messaging.src.chat

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.example.oriondating.components.messaging.compositionLocals.LocalMessageViewModel
import com.example.oriondating.components.messaging.data.MatchedUser
import com.example.oriondating.components.messaging.data.Message
import com.example.oriondating.components.messaging.utils.MessagingInfiniteScrollList
import com.example.oriondating.gdata.ImmutableList
import com.example.oriondating.components.feed.src.NoMessagesFound

@Composable
fun MessageList(messages: List<Message>, chatPartner: MatchedUser, isLoading:Boolean) {
    val messageViewModel = LocalMessageViewModel.current
    // Keyed only on chatPartner, so it keeps the view model captured when the partner last
    // changed.
    val loadMoreMessage: () -> Unit = remember(chatPartner) {
        {
            messageViewModel.fetchMoreMessages(chatPartner.matchId)
        }
    }
    if (messages.isNotEmpty()) {
        val itemWrapper =
            @Composable { item: Message ->
                MessageItemWrapper(message = item, user = chatPartner)
            }
        // Uses the stable _id key so rows keep their identity when the list contents change.
        val itemKey: (Message) -> String = remember { { it._id } }
        val items = ImmutableList(messages)


        MessagingInfiniteScrollList(
            modifier = Modifier.fillMaxSize(),
            items = items,
            itemKey = itemKey,
            showLoadingItem = isLoading,
            itemContent = itemWrapper,
            loadMore = { loadMoreMessage() }
        )
    } else {
        NoMessagesFound()
    }
}


@Composable
private fun MessageItemWrapper(
    message: Message,
    user: MatchedUser?,
) {
    val viewModel = LocalMessageViewModel.current

    // When user is null, this row renders nothing.
    user?.let {
        // Unsends this message by its id once the unsend dialog confirms; the lambda is rebuilt
        // when the message or view model changes.
        val onUnsend = remember(viewModel, message) {
            { _: Message -> viewModel.unsendMessage(message._id) }
        }
        MessageItem(message = message, chatPartner = user, onUnsend = onUnsend)
    }

}
