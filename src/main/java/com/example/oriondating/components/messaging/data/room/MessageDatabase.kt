package com.example.oriondating.components.messaging.data.room

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters

@Database(
    entities = [Message::class], version = 1, exportSchema = false
)
@TypeConverters(FileListConverter::class)
abstract class MessageDatabase : RoomDatabase() {
    abstract fun messageQueueDao(): MessageQueueDao
    companion object {
        /**
         * Volatile so other threads see a built instance without taking the lock.
         */
        @Volatile private var INSTANCE: MessageDatabase? = null

        fun getInstance(context: Context): MessageDatabase {
            return INSTANCE ?: synchronized(this) {
                // Application context keeps an Activity from being held for the database's
                // lifetime. Destructive fallback means a schema change drops queued messages
                // rather than migrating them. Checked again under the lock, so two first callers
                // get one database.
                INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    MessageDatabase::class.java,
                    "message_database"
                )
                    .fallbackToDestructiveMigration()
                    .build()
                    .also { INSTANCE = it }
            }
        }
    }
}
