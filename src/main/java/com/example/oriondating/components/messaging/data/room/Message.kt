/*
 * Room row of the messagesInQueue table that holds an outgoing message together with its retry
 * state: status, attempt count, last and next attempt times, and the last error.
 */
package com.example.oriondating.components.messaging.data.room

import androidx.room.Entity
import androidx.room.PrimaryKey
import androidx.room.TypeConverters
import com.example.oriondating.components.messaging.data.MessageStatus
import java.io.File
import java.util.UUID

/**
 * id and createdAt are set when the object is built, so each new instance gets a fresh key and
 * timestamp. files is stored as a single column through FileListConverter.
 */
@Entity(tableName = "messagesInQueue")
@TypeConverters(FileListConverter::class)
data class Message(
    @PrimaryKey val id: String = UUID.randomUUID().toString(),
    val senderId: String,
    val recipientId: String,
    val text: String,
    val read: Boolean = false,
    val files: List<File> = emptyList(), // Pass files directly
    val retryCount: Int = 0,
    val status: MessageStatus = MessageStatus.PENDING,
    val createdAt: Long = System.currentTimeMillis(),
    val lastAttemptTime: Long? = null,
    val nextRetryTime: Long? = null,
    val errorMessage: String? = null

)
