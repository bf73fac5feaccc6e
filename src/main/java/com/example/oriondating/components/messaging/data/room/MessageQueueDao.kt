/*
 * Reads and writes the messagesInQueue table. A message is inserted once, can be watched by
 * status, is picked up again once its retry time has come, and is then updated as attempts succeed
 * or fail.
 */
package com.example.oriondating.components.messaging.data.room

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.example.oriondating.components.messaging.data.MessageStatus
import kotlinx.coroutines.flow.Flow

@Dao
interface MessageQueueDao {

    /**
     * A second insert with an id that already exists is dropped, and the stored row stays as it
     * was.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertMessage(message: Message)

    @Query("SELECT * FROM messagesInQueue WHERE status IN (:statuses)")
    fun getMessagesByStatus(statuses: List<MessageStatus>): Flow<List<Message>>

    /**
     * A null nextRetryTime counts as due. With nextRetryTime 1000 and currentTime 1500 the row is
     * returned; with 2000 it is not.
     */
    @Query("""
    SELECT * FROM messagesInQueue 
    WHERE status = :status 
    AND (nextRetryTime IS NULL OR nextRetryTime <= :currentTime)
""")
    suspend fun getMessagesForRetry(
        status: MessageStatus = MessageStatus.RETRY_SCHEDULED,
        currentTime: Long
    ): List<Message>

    /**
     * All four columns are overwritten, so passing null for errorMessage or nextRetryTime clears
     * them.
     */
    @Query("""
    UPDATE messagesInQueue 
    SET status = :newStatus, 
        errorMessage = :errorMessage,
        lastAttemptTime = :attemptTime,
        nextRetryTime = :nextRetryTime
    WHERE id = :messageId
""")
    suspend fun updateMessageStatus(
        messageId: String,
        newStatus: MessageStatus,
        errorMessage: String?,
        attemptTime: Long,
        nextRetryTime: Long?
    )

    /**
     * Replaces every column of the row whose id matches.
     */
    @Update
    suspend fun updateMessage(message: Message)
}
