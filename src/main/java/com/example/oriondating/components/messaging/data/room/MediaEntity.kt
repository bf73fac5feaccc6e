/*
 * Room row in the media table that ties a URL and type to a parent message through messageId.
 * Deleting that message also deletes its rows through the cascading foreign key, and the index
 * lets lookups by messageId avoid a full scan.
 */
package com.example.oriondating.components.messaging.data.room

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "media",
    foreignKeys = [ForeignKey(
        entity = Message::class,
        parentColumns = ["id"],
        childColumns = ["messageId"],
        onDelete = ForeignKey.CASCADE
    )],
    indices = [Index(value = ["messageId"])]
)
data class MediaEntity(
    @PrimaryKey val id: String,
    val messageId: String,
    val url: String,
    val type: String
)
