package com.example.oriondating.components.messaging.utils

/**
 * Interface for handling file downloads
 */
interface CustomDownloaderI {
    /**
     * Download a file from the given URL
     * @param url The URL to download the file from
     */
    suspend fun downloadFile(url: String, type: String): Long

    /**
     * Cancel an ongoing download
     */
    fun cancelDownload()
}
