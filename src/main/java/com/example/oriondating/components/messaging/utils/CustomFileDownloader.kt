/*
 * Implements CustomDownloaderI by streaming a URL's body into a file in the app's external
 * Downloads directory on the IO dispatcher, then calling onDownloadComplete with that file. The
 * Call that was started is stored in a field so that cancelDownload can cancel it. Each new
 * download overwrites that field, so only the latest call can be cancelled.
 */
package com.example.oriondating.components.messaging.utils

import android.content.Context
import android.os.Environment
import com.example.oriondating.libs.SecureTokenStorage
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlin.time.Duration
import kotlin.time.toJavaDuration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Downloads a file itself, with OkHttp, into the app's download folder, sending the session token.
 * With resumeDownloads a partly downloaded file is continued with a Range request.
 */
class CustomFileDownloader(
    private val context: Context,
    private val onDownloadComplete: (File) -> Unit,
    private val resumeDownloads: Boolean,
    connectTimeout: Duration,
    readTimeout: Duration
) : CustomDownloaderI {
    private val client = OkHttpClient.Builder()
        .connectTimeout(connectTimeout.toJavaDuration())
        .readTimeout(readTimeout.toJavaDuration())
        .build()
    private var call: Call? = null

    /**
     * Returns the size of the downloaded file in bytes.
     */
    override suspend fun downloadFile(url: String, fileExtension: String): Long = withContext(Dispatchers.IO) {
        val name = url.substringBefore('?').substringAfterLast('/').substringBeforeLast('.')
        val file = File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "Attachment_$name.$fileExtension")
        // A download resumes only when resuming is enabled and a file with that name exists. The
        // file's length is then the byte offset.
        val offset = if (resumeDownloads && file.exists()) file.length() else 0L
        val request = Request.Builder().url(url)
            .header("Authorization", SecureTokenStorage.getToken().orEmpty())
            .apply { if (offset > 0) header("Range", "bytes=$offset-") }
            .build()
        client.newCall(request).also { call = it }.execute().use { response ->
            if (!response.isSuccessful) throw IOException("Download failed: ${response.code}")
            // Appends only on 206 Partial Content. Any other success code overwrites the file from
            // the start, so a server that ignores Range still yields one whole copy.
            FileOutputStream(file, response.code == 206).use { response.body!!.byteStream().copyTo(it) }
        }
        onDownloadComplete(file)
        // Returns the file's total length, including bytes from an earlier partial download.
        file.length()
    }

    override fun cancelDownload() {
        call?.cancel()
    }
}
