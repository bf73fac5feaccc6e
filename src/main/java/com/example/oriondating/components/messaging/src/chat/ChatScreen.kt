/*
 * Renders a chat with the current match partner from the ui state of MessageViewModel: a header,
 * the message list, a typing indicator, attachment previews, an optional emoji picker and the
 * input bar. The message draft and the picker's visibility are local Compose state, while
 * messages, attachments, typing status and the partner come from the view model. User actions go
 * back to the view model, or to the call view model from the composition local, and suspending
 * calls run in the composition's coroutine scope.
 */
package com.example.oriondating.components.messaging.src.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavController
import com.example.oriondating.components.messaging.compositionLocals.LocalCallViewModel
import com.example.oriondating.components.messaging.sdk.call.enums.CallMode
import com.example.oriondating.components.messaging.src.animated.TypingIndicator
import com.example.oriondating.components.messaging.src.attachments.AttachmentPreview
import com.example.oriondating.components.messaging.viewmodels.MessageViewModel
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * Wraps the typing indicator in a full-width padded box and pins it to the bottom-start corner.
 */
@Composable
private fun StatusIndicators(
    isTyping: Boolean,
    flag: Boolean,
    modifier: Modifier = Modifier
) {
    Box(modifier = modifier
        .fillMaxWidth()
        .padding(horizontal = 12.dp, vertical = 6.dp)) {
        TypingIndicator(isTyping, Modifier.align(Alignment.BottomStart))
    }
}
@Composable
fun MessengerScreen(
    viewModel: MessageViewModel,
    navController: NavController,
) {
    // The application context, not the activity, is what gets passed to the file picker launcher.
    val context = LocalContext.current.applicationContext
    val callViewModel = LocalCallViewModel.current
    val coroutineScope = rememberCoroutineScope()
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    // The draft is a TextFieldValue so that both the text and the cursor position can be set when
    // an emoji is inserted; remember keeps it across recompositions only.
    var messageText by remember { mutableStateOf(TextFieldValue("")) }
    var showEmojiPicker by remember { mutableStateOf(false) }

    // The callback receives the URIs that the launcher accepted and adds them to the view model's
    // selected attachments.
    val launcher =
        rememberFilePickerLauncher(context) { validUris -> viewModel.addAttachment(validUris) }
    val currentChatPartner = uiState.currentChatPartner

    // Keyed on the match id, so messages are fetched once per partner change, not on every ui
    // state update; no fetch happens while no partner is set.
    LaunchedEffect(currentChatPartner?.matchId) {
        uiState.currentChatPartner?.let { partner ->
            viewModel.fetchMessages(partner.matchId)
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
    ) {
        // The header and the message list appear only once a partner is known, while the input bar
        // below is always shown.
        if (currentChatPartner != null) {
            ChatHeader(
                userProfile = currentChatPartner,
                onBackClick = { navController.navigate("messages") },
                onInfoClick = { },
                onCallClick = {
                    coroutineScope.launch {
                        // The call is started as a video call for this match, inside the screen's
                        // coroutine scope.
                        callViewModel.initiateCall(currentChatPartner.matchId, CallMode.VIDEO)
                    }
                }
            )
        }

        // weight(1f) gives the list all the height left over, which keeps the indicators, previews
        // and input at the bottom.
        Box(modifier = Modifier
            .weight(1f)
            .fillMaxWidth()
        ) {
            if (currentChatPartner != null) {
                MessageList(
                    messages = uiState.messages,
                    chatPartner = currentChatPartner,
                    isLoading = uiState.isFetchingMessages
                )
            }
        }

        StatusIndicators(uiState.isOtherUserTyping, false)

        AttachmentPreview(uiState.selectedAttachments) { uri ->
            viewModel.removeAttachment(uri)
        }
        if (showEmojiPicker) {
            Timber.tag("ChatScreen").d("Showing Emoji Picker")
            // Selecting an emoji appends it to the end of the draft and moves the cursor to the
            // new end. For example, "hi" plus an emoji string of length 2 gives selection 4. The
            // picker then closes.
            EmojiPicker(
                onEmojiSelected = { emoji ->
                    messageText = messageText.copy(
                        text = messageText.text + emoji,
                        selection = TextRange(messageText.text.length + emoji.length)
                    )
                    showEmojiPicker = false
                },
                onDismiss = { showEmojiPicker = false },
                categories = uiState.emojiCategories
            )
        }

        // Focusing the input reports that typing started for the partner's match id, and losing
        // focus reports that it stopped.
        MessageInput(
            message = messageText,
            onMessageChange = { messageText = it },
            onSendMessage = {
                if (messageText.text.isNotEmpty() || uiState.selectedAttachments.isNotEmpty()) {
                    coroutineScope.launch {
                        Timber.tag("MessengerScreen").d("Sending Message")
                        uiState.currentChatPartner?.matchId?.let { matchId ->
                            viewModel.sendMessage(
                                matchId,
                                messageText.text,
                                uiState.selectedAttachments
                            )
                            messageText = TextFieldValue("")
                        }
                    }
                }
            },
            onEmojiClick = {
                showEmojiPicker = !showEmojiPicker
            },
            onAttachClick = { launcher.launch(arrayOf("image/*")) },
            onMessageFocus = {
                uiState.currentChatPartner?.matchId?.let { matchId ->
                    viewModel.startedTypingMessage(matchId)
                }
            },
            onMessageUnfocus = {
                uiState.currentChatPartner?.matchId?.let { matchId ->
                    viewModel.stoppedTypingMessage(matchId)
                }
            }
        )
    }
}
