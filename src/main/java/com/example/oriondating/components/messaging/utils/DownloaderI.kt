/*
 * Lets callers queue a file download by URL and MIME type and get an id back.
 */
package com.example.oriondating.components.messaging.utils

interface DownloaderI {
    suspend fun downloadFile(url:String,type:String):Long
}
