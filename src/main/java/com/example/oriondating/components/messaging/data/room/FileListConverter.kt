/*
 * Room converters that store a list of files as one comma-joined string of absolute paths, and
 * turn that string back into files.
 */
package com.example.oriondating.components.messaging.data.room

import androidx.room.TypeConverter
import java.io.File

class FileListConverter {
    @TypeConverter
    fun fromString(value: String): List<File> {
        // An empty string gives an empty list, which matches what an empty list writes.
        return if (value.isEmpty()) emptyList() else value.split(",").map { File(it) }
    }

    @TypeConverter
    fun toString(files: List<File>): String {
        return files.joinToString(",") { it.absolutePath }
    }
}
