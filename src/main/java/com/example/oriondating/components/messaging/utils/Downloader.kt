/*
 * Queues an attachment download with the system DownloadManager and returns its id. The file goes
 * to the public Downloads folder and the system shows a notification; finishing is reported by
 * broadcast, not by this call.
 */
package com.example.oriondating.components.messaging.utils

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.webkit.MimeTypeMap
import com.example.oriondating.libs.SecureTokenStorage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class Downloader(
    context: Context
): DownloaderI {
    /**
     * The !! throws at construction if the system returns no DownloadManager.
     */
    private val downloadManager = context.getSystemService(DownloadManager::class.java)!!
    override suspend fun downloadFile(
        url: String,
        type: String
    ): Long {
        // Building and queuing the request runs on the IO dispatcher, and its result is what
        // downloadFile returns.
        return withContext(Dispatchers.IO) {
            // The file name comes from the current time plus the extension mapped from the MIME
            // type, or "file" when the type has no known extension. For example, "image/png" gives
            // Attachment_<millis>.png.
            val request = DownloadManager.Request(Uri.parse(url))
                .setTitle("Downloading attachment")
                .setDescription("Downloading...")
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalPublicDir(
                    Environment.DIRECTORY_DOWNLOADS,
                    "Attachment_${System.currentTimeMillis()}.${MimeTypeMap.getSingleton().getExtensionFromMimeType(type) ?: "file"}"
                )
                // Attachments are served to signed-in users only.
                .addRequestHeader("Authorization", SecureTokenStorage.getToken().orEmpty())
                .setAllowedOverMetered(true)
                .setAllowedOverRoaming(true)

            // enqueue returns the id that a download-complete broadcast later carries.
            downloadManager.enqueue(request)
        }
    }
}
