package com.example.oriondating.components.messaging.viewmodels

import android.app.Application
import android.net.Uri
import androidx.emoji2.text.EmojiCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.oriondating.components.feed.services.SocketManager
import com.example.oriondating.components.feed.src.RealTimeCountersManager
import com.example.oriondating.components.messaging.data.MatchConnected
import com.example.oriondating.components.messaging.data.MatchDisconnected
import com.example.oriondating.components.messaging.data.MatchedUser
import com.example.oriondating.components.messaging.data.Media
import com.example.oriondating.components.messaging.data.MediaDimensions
import com.example.oriondating.components.messaging.data.Message
import com.example.oriondating.components.messaging.data.MessageACK
import com.example.oriondating.components.messaging.data.MessageNACK
import com.example.oriondating.components.messaging.repositories.MessageRepository
import com.example.oriondating.components.messaging.utils.fileUpload.MessageUploadManager
import com.example.oriondating.components.messaging.utils.MessageUploadRequest
import com.example.oriondating.components.messaging.services.ChatService
import com.example.oriondating.components.messaging.services.MessageQueueService
import com.example.oriondating.components.messaging.utils.EmojiCache
import com.example.oriondating.components.messaging.utils.EmojiProcessor
import com.example.oriondating.components.messaging.utils.updateEmojisIfNecessary
import com.example.oriondating.libs.getFileFromUri
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import timber.log.Timber

class MessageViewModel(
    application: Application,
    private val messageRepository: MessageRepository,
    private val token: String,
    requestClient: OkHttpClient
) : AndroidViewModel(application) {
    companion object {
        private const val TAG = "MessageViewModel"
    }

    private val _uiState = MutableStateFlow(MessageUiState())
    val uiState: StateFlow<MessageUiState> = _uiState.asStateFlow()

    private val messageQueueService = MessageQueueService.getInstance(
        application,
        messageRepository,
        viewModelScope,
        token
    )
    private val emojiProcessor: EmojiProcessor =
        EmojiProcessor(EmojiCompat.init(application.applicationContext))
    private val chatService: ChatService


    init {
        chatService = ChatService(viewModelScope, this)
        // Initialize emoji categories
        initializeEmojiCategories()
    }

    private fun initializeEmojiCategories() {
        viewModelScope.launch {
            try {

                Timber.tag(TAG).d("Starting emoji initialization")
                // The emoji cache is refreshed before it is read, so the read sees any update.
                updateEmojisIfNecessary(getApplication())

                // Load the emoji data from the cache
                val emojiCategories = EmojiCache.getEmojiData(getApplication())

                // A missing cache leaves emojiCategories at its default. Errors are only logged.
                if (emojiCategories == null) {
                    Timber.tag(TAG).w("Retrieved emojis are null")
                    return@launch
                }
                Timber.tag(TAG).d("Retrieved ${emojiCategories.size} emoji categories")

                // Process the emoji categories
                val processedCategories = emojiCategories.map { category ->
                    category.copy(
                        emojis = emojiProcessor.processEmojiList(category.emojis)
                    )
                }

                // Update the UI state
                _uiState.update { state ->
                    state.copy(emojiCategories = processedCategories)
                }

            } catch (e: Exception) {
                Timber.tag(TAG).e(e,  "Failed to load emojis")
            }
        }
    }

    fun setRecipient(recipient: MatchedUser) {
        viewModelScope.launch {
            // Stop typing for current chat partner if exists
            _uiState.value.currentChatPartner?.let { currentPartner ->
                stoppedTypingMessage(currentPartner.matchId)
            }

            // Update UI state with new recipient and reset message list/cursor
            _uiState.update { currentState ->
                currentState.copy(
                    currentChatPartner = recipient,
                    messages = emptyList(),
                    nextCursor = "",
                    hasMoreMessages = true
                )
            }

            // Fetch initial messages for the new recipient. A page of the previous chat may still be
            // loading: its end is awaited (the page itself is dropped), so this fetch is not refused.
            val partnerId = recipient.matchId
            _uiState.first { !it.isFetchingMessages }
            fetchMessages(
                recipientId = partnerId
                // Default limit will be used
            )
            // Mark the last message as read if it came from the recipient
            recipient.lastMessage?.let { lastMsg ->
                if (!lastMsg.read && lastMsg.senderId == partnerId) {
                    markMessageAsRead(lastMsg._id)
                }
            }
        }
    }

    fun handleIncomingMessage(messageSocketData: Message) {
        viewModelScope.launch {
            // The match list's last message is updated before branching, so the inbox preview
            // changes whether or not that chat is open.
            updateMatchedUserLastMessage(messageSocketData)
            // If message is not for the current chat, increment the inbox message count
            if (messageSocketData.senderId != (_uiState.value.currentChatPartner?.matchId)
                && messageSocketData.recipientId != (_uiState.value.currentChatPartner?.matchId)
            ) {
                RealTimeCountersManager.incrementInboxMessageCount()
            } else {
                addMessage(messageSocketData)
                // This only marks the message read if updateMatchedUserLastMessage just stored it
                // as a match's last message, meaning its conversationId matched a listed user.
                markMessageAsRead(messageSocketData._id)
            }
        }
    }

    private fun addMessage(message: Message) {
        // The message list is kept newest first. Live messages go to the front, and older pages
        // from fetchMessages go to the end.
        _uiState.update { it.copy(messages = listOf(message) + it.messages) }
    }

    fun fetchMatchedUsers(search: String? = null) {
        // Prevent multiple concurrent fetches
        if (_uiState.value.isFetchingMatchMessages) {
            return
        }

        viewModelScope.launch {
            setFetchingMatchMessages(true)

            try {
                val result = messageRepository.getMatchedUsers(
                    token = token,
                    search = search
                )

                // A failed fetch is kept as a failure, so the inbox shows its error.
                val matchMessages = result.getOrNull()?.matches ?: emptyList()

                _uiState.update { it.copy(matchedUsers = result.map { users -> users.matches }) }

                updateUnseenMessagesCount(matchMessages)


            } catch (e: Exception) {
                // Log error
                Timber.tag(TAG).e(e, "Error fetching match messages")
                _uiState.update { it.copy(matchedUsers = Result.failure(e)) }
            } finally {
                setFetchingMatchMessages(false)
            }
        }
    }

    /**
     * Fetches messages for the current conversation
     * @param recipientId ID of the chat partner
     * @param cursor Optional cursor for pagination
     * @param limit Number of messages to fetch
     */
    fun fetchMessages(recipientId: String, cursor: String? = null, limit: Int = 10) {
        // Prevent multiple concurrent fetches: the flag is set before the launch, so a second
        // call made meanwhile (the chat opening fetches the first page twice) is refused.
        if (_uiState.value.isFetchingMessages) {
            return
        }
        setFetchingMessages(true)

        viewModelScope.launch {
            try {
                val result = messageRepository.getMessages(
                    token = token,
                    recipientId = recipientId,
                    cursor = cursor,
                    limit = limit
                )

                if (result.isSuccess) {
                    val paginatedResponse = result.getOrThrow()

                    // A null cursor replaces the list; any other cursor, including "", appends the
                    // page after the messages already held. A missing server cursor is stored as
                    // "", and paging stops when the cursor is missing or a page comes back empty.
                    _uiState.update { currentState ->
                        // A page of a chat that is no longer open is dropped.
                        if (currentState.currentChatPartner?.matchId != recipientId) return@update currentState
                        currentState.copy(
                            // If cursor is null, it's a new conversation, otherwise append
                            messages = if (cursor == null) {
                                paginatedResponse.messages
                            } else {
                                currentState.messages + paginatedResponse.messages
                            },
                            nextCursor = paginatedResponse.nextCursor ?: "",
                            hasMoreMessages = paginatedResponse.nextCursor != null &&
                                    paginatedResponse.messages.isNotEmpty()
                        )
                    }
                }

            } catch (e: Exception) {
                // Log error
                Timber.tag(TAG).e(e, "Error fetching messages")
            } finally {
                setFetchingMessages(false)
            }
        }
    }

    /**
     * Fetches more messages when user scrolls up
     * @param limit Number of messages to fetch
     */
    fun fetchMoreMessages(recipientId: String, limit: Int = 10) {
        // Only fetch if there are more messages and not already fetching
        if (!_uiState.value.hasMoreMessages || _uiState.value.isFetchingMessages) {
            return
        }

        fetchMessages(
            recipientId = recipientId,
            cursor = _uiState.value.nextCursor,
            limit = limit
        )
    }

    /**
     * Marks a message as read
     * @param messageId ID of the message to mark as read
     */
    fun markMessageAsRead(messageId: String) {
        viewModelScope.launch {
            try {
                // Find the conversation that contains this message
                val conversationId =
                    _uiState.value.matchedUsers.getOrNull()?.find { it.lastMessage?._id == messageId }
                        ?: return@launch
                // Find the specific message and check if current user is the recipient
                val message = conversationId.lastMessage
                // The match's own id must be the sender. Any other sender, or no last message at
                // all, is treated as sent by the current user and skipped.
                if (message == null || message.senderId != conversationId.matchId) {
                    // Current user is the sender, don't mark as read
                    Timber.tag(TAG).d("Current user is the sender of the message")
                    return@launch
                }

                // If we get here, current user is the recipient, proceed with marking as read
                Timber.tag(TAG).d("Marking message $messageId as read")
                val result = messageRepository.markMessageAsRead(token, messageId)

                if (result.isSuccess) {
                    // Update local state
                    updateMatchMessagesAfterRead(messageId)
                    // Update inbox message count: the other conversations' unread messages stay
                    // counted.
                    updateUnseenMessagesCount(_uiState.value.matchedUsers.getOrNull() ?: emptyList())
                    Timber.tag(TAG).d("Message marked as read successfully")
                } else {
                    Timber.tag(TAG)
                        .e("Error marking message as read: ${result.exceptionOrNull()?.message}")
                }
            } catch (e: Exception) {
                Timber.tag(TAG).e(e, "Exception marking message as read")
            }
        }
    }

    /**
     * Generates a unique ID for an outgoing message
     */
    internal fun generateMessageId(): String {
        // Ids look like "msg_<epoch millis>_<0..9999>", for example "msg_1000_42". Two ids made in
        // the same millisecond differ only when the random part does, so each such pair has a 1 in
        // 10,000 chance of matching.
        return "msg_${System.currentTimeMillis()}_${(0..9999).random()}"
    }

    /**
     * Convert attachments to metadata objects
     */
    private fun mapAttachmentsToMetadata(attachments: List<File>): List<Media> {
        // Each local file's path serves as both path and thumbnail, its name as the original file
        // name, and its size as file.length(). Dimensions are fixed at 0 by 0, and the type is always
        // image/jpeg.
        return attachments.map { file ->
            Media(
                path = file.path,
                thumbnailPath = file.path,
                originalFileName = file.name,
                mimetype = "image/jpeg",
                size = file.length(),
                dimensions = MediaDimensions(height = 0, width = 0)
            )
        }
    }

    /**
     * Sends a message to the recipient
     * @param recipientId ID of the recipient
     * @param text Content of the message
     * @param attachments List of file URIs to be sent as attachments
     */
    fun sendMessage(
        recipientId: String,
        text: String,
        attachments: List<Uri>
    ) {
        viewModelScope.launch {
            // The blank check comes first so an empty send leaves the selected attachments in
            // place.
            if (text.isBlank() && attachments.isEmpty()) {
                return@launch
            }
            val files = attachments.map { uri -> getFileFromUri(getApplication(), uri) }
            // Clear the attachments
            clearAttachments()

            try {
                // Generate a job ID for the message
                val messageJobId = generateMessageId()

                // Attachments go through an upload session, whose acknowledgement brings the
                // message in; a text alone shows at once under its job id until the server's
                // acknowledgement replaces it.
                val result = if (files.isNotEmpty()) {
                    MessageUploadManager(getApplication(), token).enqueueMessage(
                        MessageUploadRequest(text = text, files = attachments, recipientId = recipientId)
                    )
                } else {
                    addMessage(
                        Message(
                            _id = messageJobId,
                            conversationId = _uiState.value.currentChatPartner?.conversationId ?: "",
                            senderId = "",
                            recipientId = recipientId,
                            text = text,
                            read = false
                        )
                    )
                    messageRepository.sendMessage(
                        token = token,
                        recipientId = recipientId,
                        messageJobId = messageJobId,
                        text = text
                    )
                }
                // A message the server did not take is kept in the queue, which sends it again
                // under the bubble's id, so the acknowledgement replaces the bubble.
                if (result.isFailure) messageQueueService.enqueueMessage("", recipientId, text, files, messageJobId)
            } catch (e: Exception) {
                Timber.tag(TAG).e("${e.message}")
            }

        }
    }

    /**
     * Unsends a message by its ID
     * @param messageId ID of the message to unsend
     */
    fun unsendMessage(messageId: String) {
        viewModelScope.launch {
            try {
                val result = messageRepository.unsendMessage(token, messageId)

                // The message leaves the local list only after the server reports success. On
                // failure the list is unchanged.
                if (result.isSuccess) {
                    // Remove from the local list
                    _uiState.update { currentState ->
                        val updatedMessages =
                            currentState.messages.filter { it._id != messageId }
                        currentState.copy(messages = updatedMessages)
                    }
                    Timber.tag(TAG).d("Message $messageId unsent successfully")
                } else {
                    Timber.tag(TAG).e("Error unsending message: ${result.exceptionOrNull()?.message}")
                }
            } catch (e: Exception) {
                Timber.tag(TAG).e(e, "Exception while unsending message")
            }
        }
    }

    /**
     * Notifies the recipient that the user started typing
     * @param recipientId ID of the recipient
     */
    fun startedTypingMessage(recipientId: String) {
        viewModelScope.launch {
            chatService.startTyping(recipientId)
        }
    }

    /**
     * Notifies the recipient that the user stopped typing
     * @param recipientId ID of the recipient
     */
    fun stoppedTypingMessage(recipientId: String) {
        viewModelScope.launch {
            chatService.stopTyping(recipientId)
        }
    }

    /**
     * Adds an attachment to the message composer
     */
    fun addAttachment(uris: List<Uri>) {
        _uiState.update { currentState ->
            val updatedAttachments = currentState.selectedAttachments + uris
            currentState.copy(selectedAttachments = updatedAttachments)
        }
    }

    /**
     * Removes an attachment from the message composer
     */
    fun removeAttachment(uri: Uri) {
        _uiState.update { currentState ->
            val updatedAttachments = currentState.selectedAttachments - uri
            currentState.copy(selectedAttachments = updatedAttachments)
        }
    }

    /**
     * Clears all attachments from the message composer
     */
    internal fun clearAttachments() {
        _uiState.update { currentState ->
            currentState.copy(selectedAttachments = emptyList())
        }
    }

    /**
     * Handles successful message acknowledgment
     * @param messageACK The MessageACK data received from the socket
     */
    fun handleMessageACK(messageACK: MessageACK) {
        // An ACK is for the user's own message, so it is applied when that message went to the
        // open chat's partner; one with no local message under its job id is added.
        if (messageACK.message.recipientId != uiState.value.currentChatPartner?.matchId) {
            return // Ignore ACKs for messages not in the current chat
        }
        viewModelScope.launch {
            _uiState.update { currentState ->
                // An ack that comes twice (listeners re-added on a reconnect) adds its message once.
                if (currentState.messages.any { it._id == messageACK.message._id }) return@update currentState
                val known = currentState.messages.any { it._id == messageACK.messageJobId }
                val updatedMessages = currentState.messages.map { msg ->
                    if (msg._id == messageACK.messageJobId)
                        messageACK.message  // Update with server-provided message
                    else msg
                }
                currentState.copy(
                    messages = if (known) updatedMessages else listOf(messageACK.message) + updatedMessages
                )
            }

            if (messageACK.success) {
                Timber.tag(TAG).d(
                    "Message %s ACK received, status updated to %s",
                    messageACK.message._id,
                    messageACK.status
                )
            } else {
                Timber.tag(TAG).e("Message %s ACK failed", messageACK.message._id)
            }
        }
    }

    /**
     * Handles message negative acknowledgment (send failed)
     * @param messageNACK The MessageNACK data received from the socket
     */
    fun handleMessageNACK(messageNACK: MessageNACK) {
        viewModelScope.launch {
            _uiState.update { currentState ->
                val updatedMessages = currentState.messages.map { msg ->
                    if (msg._id == messageNACK.messageJobId) {
                        // A NACK keeps the local message and changes only its status, so the entry
                        // stays under its job id.
                        msg.copy(status = messageNACK.status)
                    } else msg
                }
                currentState.copy(
                    messages = updatedMessages
                )
            }
            if (!messageNACK.success) {
                Timber.tag(TAG).e(
                    "Message %s NACK received, status updated to %s",
                    messageNACK.messageJobId,
                    messageNACK.status
                )
            } else {
                Timber.tag(TAG).d(
                    "Unexpected success for NACK of message %s",
                    messageNACK.messageJobId
                )
            }
        }
    }

    /**
     * Handles connection status updates
     * @param matchConnected The MatchConnected data received from the socket
     */
    fun handleMatchConnected(matchConnected: MatchConnected) {
        updateMatchOnlineStatus(matchConnected.matchId, isOnline = true)
    }

    /**
     * Handles disconnection status updates
     * @param matchDisconnected The disconnection event data
     */
    fun handleMatchDisconnected(matchDisconnected: MatchDisconnected) {
        updateMatchOnlineStatus(matchDisconnected.matchId, isOnline = false)
    }

    private fun updateMatchOnlineStatus(matchId: String, isOnline: Boolean) {
        // If matchedUsers holds a failure, this replaces it with an empty success list. The same
        // holds in updateMatchedUserLastMessage and updateMatchMessagesAfterRead.
        _uiState.update { currentState ->
            val updatedMatchedUsers = currentState.matchedUsers.getOrNull()
                ?.map { matchedUser ->
                    if (matchedUser.matchId == matchId) matchedUser.copy(isOnline = isOnline)
                    else matchedUser
                } ?: emptyList()
            // The open chat's partner is a copy, so its header follows the presence too.
            val partner = currentState.currentChatPartner
                ?.let { if (it.matchId == matchId) it.copy(isOnline = isOnline) else it }
            currentState.copy(matchedUsers = Result.success(updatedMatchedUsers), currentChatPartner = partner)
        }
    }

    /**
     * Sets the typing status of the other user
     * @param from Sender ID
     * @param isTyping Boolean indicating if the other user is typing
     */
    fun setOtherUserTyping(from: String, isTyping: Boolean) {
        // partnerId is null when no chat is open. Since from is non-null, no typing update happens
        // then.
        _uiState.value.currentChatPartner?.matchId.let { partnerId ->
            if (from == partnerId) {
                _uiState.update { currentState ->
                    currentState.copy(isOtherUserTyping = isTyping)
                }
            }
        }
    }

    private fun updateUnseenMessagesCount(matchMessages: List<MatchedUser>) {
        // Counts at most one per match, namely an unread last message that the match sent; the
        // user's own message that the match has not read yet is not unseen. For example, last
        // messages unread from the match, read and null give 1.
        val unseenMessagesCount = matchMessages.count { it.lastMessage?.let { m -> !m.read && m.senderId == it.matchId } == true }
        RealTimeCountersManager.setInboxMessageCount(unseenMessagesCount)
    }

    private fun updateMatchedUserLastMessage(newMessage: Message) {
        _uiState.update { currentState ->
            val updatedMatchedUsers = currentState.matchedUsers.getOrNull()
                ?.map { matchedUser ->
                    if (matchedUser.conversationId == newMessage.conversationId)
                        matchedUser.copy(lastMessage = newMessage)
                    else matchedUser
                } ?: emptyList()
            currentState.copy(matchedUsers = Result.success(updatedMatchedUsers))
        }
    }

    private fun updateMatchMessagesAfterRead(messageId: String) {
        _uiState.update { currentState ->
            val updatedMatchedUsers = currentState.matchedUsers.getOrNull()
                ?.map { matchedUser ->
                    if (matchedUser.lastMessage != null && matchedUser.lastMessage._id == messageId)
                        // Only read changes; the sender and other fields keep their values.
                        matchedUser.copy(
                            lastMessage = matchedUser.lastMessage.copy(
                                senderId = matchedUser.lastMessage.senderId,
                                read = true
                            )
                        )
                    else matchedUser
                } ?: emptyList()
            currentState.copy(matchedUsers = Result.success(updatedMatchedUsers))
        }
    }

    /**
     * Sets the fetching status for messages
     * @param isFetching Boolean indicating if messages are being fetched
     */
    private fun setFetchingMessages(isFetching: Boolean) {
        _uiState.update { currentState ->
            currentState.copy(isFetchingMessages = isFetching)
        }
    }

    /**
     * Sets the fetching status for matched messages
     * @param isFetching Boolean indicating if matched messages are being fetched
     */
    private fun setFetchingMatchMessages(isFetching: Boolean) {
        _uiState.update { currentState ->
            currentState.copy(isFetchingMatchMessages = isFetching)
        }
    }

    override fun onCleared() {
        // viewModelScope is cancelled by now, so this runs in a scope of its own.
        CoroutineScope(Dispatchers.IO).launch {
            _uiState.value.currentChatPartner?.let {
                chatService.stopTyping(it.matchId)
            }
            SocketManager.disconnect()
        }
        super.onCleared()
    }
}
