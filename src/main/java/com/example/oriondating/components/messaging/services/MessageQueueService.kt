/*
 * Queues outgoing chat messages in the message database and sends them through MessageRepository
 * in the background. Construction starts two coroutines in the given scope: one collects the flow
 * of PENDING rows and sends each one, and the other polls every ten seconds for RETRY_SCHEDULED
 * rows whose retry time has passed. processMessage marks a row SENDING, calls the repository, then
 * records SENT or passes the error to handleFailure. handleFailure either schedules a backoff
 * retry or marks the row FAILED. Callers add rows with enqueueMessage, and retryFailedMessage puts
 * a row back into PENDING.
 */
package com.example.oriondating.components.messaging.services

import android.content.Context
import com.example.oriondating.components.messaging.data.MessageStatus
import com.example.oriondating.components.messaging.data.room.Message
import com.example.oriondating.components.messaging.data.room.MessageDatabase
import com.example.oriondating.components.messaging.data.room.MessageQueueDao
import com.example.oriondating.components.messaging.repositories.MessageRepository
import java.io.File
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.util.Date
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import retrofit2.HttpException
import timber.log.Timber

class MessageQueueService(
    private val messageQueueDao: MessageQueueDao,
    private val messageRepository: MessageRepository,
    private val scope: CoroutineScope,
    private val token: String
) {
    companion object {
        private const val TAG = "MessageQueueService"

        /**
         * Volatile lets the unlocked first read in getInstance see an instance written by another
         * thread.
         */
        @Volatile
        private var INSTANCE: MessageQueueService? = null
        /**
         * The count is compared after it is incremented. Starting from a retryCount of 0, failures
         * 1 to 4 are rescheduled and failure 5 is marked FAILED, so a message gets five sends in
         * total.
         */
        private const val MAX_RETRY_ATTEMPTS = 5
        
        // Backoff delays in seconds (30s, 1m, 5m, 15m, 1h)
        private val RETRY_DELAYS = listOf(30L, 60L, 300L, 900L, 3600L)
        
        // Check for messages to retry every 10 seconds
        private const val RETRY_CHECK_INTERVAL = 10000L
        
        fun getInstance(
            context: Context,
            messageRepository: MessageRepository,
            scope: CoroutineScope,
            token: String
        ): MessageQueueService {
            // Only the first call's repository, scope and token are used. Later calls get the
            // existing instance and their arguments are ignored.
            return INSTANCE ?: synchronized(this) {
                val instance = MessageDatabase.getInstance(context)
                // Checked again under the lock, so two first callers get one service.
                INSTANCE ?: MessageQueueService(
                    instance.messageQueueDao(),
                    messageRepository,
                    scope,
                    token
                ).also { INSTANCE = it }
            }
        }
    }

    /**
     * Both processors run from construction until the scope is cancelled, so the scope must
     * outlive every use of the service.
     */
    init {
        startMessageProcessor()
        startRetryProcessor()
    }

    suspend fun enqueueMessage(
        senderId: String,
        recipientId: String,
        text: String,
        files: List<File> = emptyList(),
        id: String = UUID.randomUUID().toString()
    ): Message {
        val message = Message(
            id = id,
            senderId = senderId,
            recipientId = recipientId,
            text = text,
            files = files
        )
        // No send starts here. The background collectors deliver the row once it appears with a
        // status they query.
        messageQueueDao.insertMessage(message)
        return message
    }

    private fun startMessageProcessor() {
        scope.launch {
            // Each emission is handled in order inside collect. processMessage sets SENDING first,
            // so a handled row drops out of the next PENDING list.
            messageQueueDao.getMessagesByStatus(listOf(MessageStatus.PENDING))
                .collect { messages ->
                    messages.forEach { message ->
                        processMessage(message)
                    }
                }
        }
    }

    private fun startRetryProcessor() {
        scope.launch {
            while (true) {
                try {
                    val messagesToRetry = messageQueueDao.getMessagesForRetry(
                        MessageStatus.RETRY_SCHEDULED,
                        System.currentTimeMillis()
                    )
                    
                    if (messagesToRetry.isNotEmpty()) {
                        Timber.tag(TAG).d("Processing ${messagesToRetry.size} messages for retry")
                        // Each due message gets its own coroutine, so retries run side by side and
                        // the polling loop moves on to its delay without waiting for any send.
                        messagesToRetry.forEach { message ->
                            scope.launch {
                                Timber.tag(TAG).d("Retrying message ${message.id}, attempt ${message.retryCount + 1}/5")
                                processMessage(message)
                            }
                        }
                    }
                } catch (e: Exception) {
                    // Catching here keeps the loop alive after a DAO error. The next poll follows
                    // after the usual interval.
                    Timber.tag(TAG).e(e, "Error in retry processor")
                }
                delay(RETRY_CHECK_INTERVAL)
            }
        }
    }

    /**
     * The index is the number of earlier failures. For example, 0 gives 30 s and 2 gives 300 s,
     * while a negative index or an index of 5 or more falls back to 3600 s.
     */
    private fun calculateNextRetryTime(retryCount: Int): Long {
        val delaySeconds = if (retryCount >= 0 && retryCount < RETRY_DELAYS.size) {
            RETRY_DELAYS[retryCount]
        } else {
            RETRY_DELAYS.last()
        }
        return System.currentTimeMillis() + (delaySeconds * 1000)
    }

    /**
     * A failed Result and a thrown exception both end in handleFailure, so every attempt leaves
     * the row as SENT, RETRY_SCHEDULED or FAILED.
     */
    private suspend fun processMessage(message: Message) {
        try {
            messageQueueDao.updateMessageStatus(
                messageId = message.id,
                newStatus = MessageStatus.SENDING,
                errorMessage = null,
                attemptTime = System.currentTimeMillis(),
                nextRetryTime = null
            )

            val result = messageRepository.sendMessage(
                token = token,
                recipientId = message.recipientId,
                messageJobId = message.id,
                text = message.text,
                media = message.files
            )

            if (result.isSuccess) {
                messageQueueDao.updateMessageStatus(
                    messageId = message.id,
                    newStatus = MessageStatus.SENT,
                    errorMessage = null,
                    attemptTime = System.currentTimeMillis(),
                    nextRetryTime = null
                )
            } else {
                val error = result.exceptionOrNull()
                handleFailure(message, error!!)
            }
        } catch (e: Exception) {
            handleFailure(message, e)
        }
    }

    private suspend fun handleFailure(message: Message, error: Throwable) {
        // The count stored on the row covers failures up to and including this one.
        val retryCount = message.retryCount + 1
        val status = if (shouldRetry(error) && retryCount < MAX_RETRY_ATTEMPTS) {
            MessageStatus.RETRY_SCHEDULED
        } else {
            MessageStatus.FAILED
        }

        // Calculate next retry time with backoff
        val nextRetryDelay = if (status == MessageStatus.RETRY_SCHEDULED) {
            // The count from before the increment is used, so the first failure waits 30 s and the
            // fourth waits 900 s.
            calculateNextRetryTime(message.retryCount)
        } else {
            null // No more retries
        }

        Timber.tag(TAG).d(
            "Message ${message.id} failed (Attempt $retryCount/${MAX_RETRY_ATTEMPTS}). " +
                    "Next status: $status, Next retry: ${nextRetryDelay?.let { Date(it) }}"
        )
        
        // The whole row is written so that the new retry count is kept for the next failure.
        messageQueueDao.updateMessage(
            message.copy(
                retryCount = retryCount,
                status = status,
                errorMessage = error.message,
                lastAttemptTime = System.currentTimeMillis(),
                nextRetryTime = nextRetryDelay
            )
        )
    }
    
    /**
     * SocketTimeoutException and ConnectException are subclasses of IOException, so the
     * IOException branch already matches them. Any type not listed, such as NullPointerException,
     * is retried.
     */
    private fun shouldRetry(error: Throwable): Boolean {
        return when (error) {
            // Don't retry for invalid input or state
            is IllegalArgumentException, 
            is IllegalStateException -> false
            
            // Retry for network issues
            is IOException,
            is SocketTimeoutException,
            is ConnectException -> true
            
            // Retry for server errors (5xx)
            is HttpException -> {
                val code = error.code()
                // For example, 503 and 429 are retried, while 404 is marked FAILED at once.
                code in 500..599 || code == 429 // 429 Too Many Requests
            }
            
            // Retry for other errors
            else -> true
        }
    }

    fun getFailedMessages(): Flow<List<Message>> {
        // Only FAILED rows are returned, as a Flow that the DAO updates.
        return messageQueueDao.getMessagesByStatus(listOf(MessageStatus.FAILED))
    }

    fun getPendingMessages(): Flow<List<Message>> {
        // Rows in SENDING are not included, so a message being sent disappears from this list
        // until its attempt ends.
        return messageQueueDao.getMessagesByStatus(
            listOf(
                MessageStatus.PENDING,
                MessageStatus.PENDING,
                MessageStatus.RETRY_SCHEDULED
            )
        )
    }

    /**
     * retryCount is not reset here. A row that hit the limit goes straight back to FAILED after
     * one more failed send.
     */
    suspend fun retryFailedMessage(messageId: String) {
        messageQueueDao.updateMessageStatus(
            messageId = messageId,
            newStatus = MessageStatus.PENDING,
            errorMessage = null,
            attemptTime = System.currentTimeMillis(),
            nextRetryTime = null
        )
    }
}
