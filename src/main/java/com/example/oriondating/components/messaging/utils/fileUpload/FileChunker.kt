package com.example.oriondating.components.messaging.utils.fileUpload

import java.io.File
import java.io.IOException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlin.math.ceil
import kotlin.math.min

/**
 * FileChunker provides streaming file chunking capabilities.
 * It reads files in chunks without loading the entire file into memory, making it
 * suitable for processing large files.
 *
 * @property file The source file to be chunked
 * @property chunkSize Size of each chunk in bytes
 * @property bufferSize Size of the internal buffer for reading operations
 */
class FileChunker private constructor(
    private val file: File,
    private val chunkSize: Long,
    private val bufferSize: Int = DEFAULT_BUFFER_SIZE
) {
    /**
     * Represents a single chunk of the file with metadata.
     *
     * @property data The actual chunk data
     * @property index Zero-based index of this chunk
     * @property total Total number of chunks
     * @property isLastChunk Whether this is the final chunk
     * @property originalSize Size of the original file
     */
    data class FileChunk(
        val data: ByteArray,
        val index: Int,
        val total: Int,
        val isLastChunk: Boolean,
        val originalSize: Long
    ) {
        /**
         * ByteArray fields compare by reference in a generated data class, so bytes are compared
         * with contentEquals instead.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is FileChunk) return false
            if (!data.contentEquals(other.data)) return false
            if (index != other.index) return false
            if (total != other.total) return false
            if (isLastChunk != other.isLastChunk) return false
            if (originalSize != other.originalSize) return false
            return true
        }

        /**
         * Must stay consistent with equals, so the array contributes its content hash, not its
         * identity.
         */
        override fun hashCode(): Int {
            var result = data.contentHashCode()
            result = 31 * result + index
            result = 31 * result + total
            result = 31 * result + isLastChunk.hashCode()
            result = 31 * result + originalSize.hashCode()
            return result
        }
    }

    /**
     * Runs on create(), so bad arguments or an unreadable file fail before any chunks are
     * requested.
     */
    init {
        require(chunkSize > 0) { "Chunk size must be positive, got $chunkSize" }
        require(bufferSize > 0) { "Buffer size must be positive, got $bufferSize" }
        require(file.exists()) { "File ${file.absolutePath} does not exist" }
        require(file.isFile) { "Path ${file.absolutePath} is not a file" }
        require(file.canRead()) { "File ${file.absolutePath} is not readable" }
    }

    /**
     * Returns a Flow that emits FileChunk objects as they are read from the file.
     *
     * @return Flow of FileChunk objects
     * @throws IOException if there are issues reading the file
     */
    fun chunks(): Flow<FileChunk> = flow {
        val fileSize = file.length()
        // 1,200,000 bytes with 512,000-byte chunks gives ceil(2.34) = 3 chunks; an empty file
        // gives 0 and emits nothing.
        val totalChunks = ceil(fileSize.toDouble() / chunkSize).toInt()

        // The file is reopened on every collection, and use closes it even if the collector stops
        // early.
        file.inputStream().buffered(bufferSize).use { input ->

            // Number of bytes already consumed from the stream
            var position = 0L
            repeat(totalChunks) { index ->
                val offset = index * chunkSize
                // Only the last chunk is shorter: 1,200,000 − 2 × 512,000 = 176,000 bytes in the
                // example above.
                val bytesToRead = min(chunkSize, fileSize - offset).toInt()
                var buffer = ByteArray(bytesToRead)

                // Skip to the correct position if needed
                if (offset > position) {
                    // Reached only after an earlier short read; a short skip throws rather than
                    // producing misaligned chunks.
                    val skipped = input.skip(offset - position)
                    if (skipped != offset - position) {
                        throw IOException("Failed to skip to correct chunk position. Expected: $offset, Actual: ${position + skipped}")
                    }
                    position = offset
                }

                var bytesRead = 0
                // read may return fewer bytes than requested, so keep reading until the chunk is
                // full or the stream ends.
                while (bytesRead < bytesToRead) {
                    val read = input.read(buffer, bytesRead, bytesToRead - bytesRead)
                    if (read == -1) break
                    bytesRead += read
                }
                position += bytesRead

                // If the file shrank after length() was taken, a partial chunk is trimmed and an
                // empty one is skipped; total keeps the original count.
                if (bytesRead > 0) {
                    if (bytesRead != bytesToRead) {
                        buffer = buffer.copyOf(bytesRead)
                    }

                    emit(
                        FileChunk(
                            data = buffer,
                            index = index,
                            total = totalChunks,
                            isLastChunk = index == totalChunks - 1,
                            originalSize = fileSize
                        )
                    )
                }
            }
        }
    }

    companion object {
        private const val DEFAULT_BUFFER_SIZE = 8192 // 8KB default buffer

        /**
         * Creates a new FileChunker instance for the specified file.
         *
         * @param file The file to be chunked
         * @param chunkSize Size of each chunk in bytes
         * @param bufferSize Size of the internal buffer. Default is 8KB
         * @return A configured FileChunker instance
         * @throws IllegalArgumentException if parameters are invalid
         */
        fun create(
            file: File,
            chunkSize: Long,
            bufferSize: Int = DEFAULT_BUFFER_SIZE
        ): FileChunker {
            return FileChunker(file, chunkSize, bufferSize)
        }
    }
}
