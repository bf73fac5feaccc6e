/*
 * Starts file downloads and reports their state as flows for progress percent, completion, failure
 * and download id. On the main path the repository queues the download and returns its id, then a
 * coroutine on IO polls DownloadManager by that id to update the flows. A receiver for the
 * download-complete broadcast is registered at construction and only writes the id it gets into
 * downloadId. The second path, through CustomFileDownloader, feeds none of these flows, and
 * clearing the view model unregisters the receiver and cancels polling.
 */
package com.example.oriondating.components.messaging.viewmodels

import android.annotation.SuppressLint
import android.app.Application
import android.app.DownloadManager
import android.content.IntentFilter
import android.os.Build
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.oriondating.components.messaging.repositories.DownloadRepository
import com.example.oriondating.components.messaging.utils.CustomFileDownloader
import com.example.oriondating.components.messaging.utils.DownloadBroadcast
import kotlin.io.use
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class DownloadViewModel(
    application: Application,
    private val downloadRepository: DownloadRepository,
    token: String
): AndroidViewModel(application) {
    /**
     * Throws at construction if the DownloadManager service cannot be obtained.
     */
    private val downloadManager = application.getSystemService(DownloadManager::class.java)!!
    /**
     * Its completion callback does nothing, so downloads started with it never change progress or
     * the completion flags.
     */
    private val customFileDownloader = CustomFileDownloader(
        context = application,
        onDownloadComplete = {},
        resumeDownloads = true,
        connectTimeout = 30.toDuration(DurationUnit.SECONDS),
        readTimeout = 30.toDuration(DurationUnit.SECONDS)
    )

    /**
     * Percent in 0..100 when the total size is known; stays at its last value otherwise.
     */
    private val _progress = MutableStateFlow<Int>(0)
    val progress: StateFlow<Int> = _progress

    /**
     * Set to true by polling; nothing here sets it back to false.
     */
    private val _isDownloadCompleted = MutableStateFlow<Boolean>(false)
    val isDownloadCompleted: StateFlow<Boolean> = _isDownloadCompleted

    private val _isDownloadFailed = MutableStateFlow<Boolean>(false)
    val isDownloadFailed: StateFlow<Boolean> = _isDownloadFailed

    /**
     * Stays 0 until the repository or the broadcast receiver supplies an id.
     */
    private val _downloadId = MutableStateFlow<Long>(0L)
    val downloadId: StateFlow<Long> = _downloadId

    private fun updateProgress(value: Int) {
        _progress.value = value
    }

    private fun updateDownloadId(downloadId: Long) {
        _downloadId.value = downloadId
    }

    private val downloadBroadcastReceiver: DownloadBroadcast

    /**
     * The receiver must exist before registration, which uses it, so it is built first.
     */
    init {
        downloadBroadcastReceiver = DownloadBroadcast(
            retrievedDownloadId = { downloadId ->
                updateDownloadId(downloadId)
            }
        )
        registerDownloadBroadcastReceiver()
    }

    private fun registerDownloadBroadcastReceiver() {
        try {
            val filter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)

            // Only on API 34 and up is the receiver registered through ContextCompat with the
            // not-exported flag; older versions use the plain registration call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                ContextCompat.registerReceiver(
                    getApplication<Application>(),
                    downloadBroadcastReceiver,
                    filter,
                    ContextCompat.RECEIVER_NOT_EXPORTED
                )

                Log.d("DownloadViewModel", "Successfully registered download broadcast register")
            } else {
                getApplication<Application>().registerReceiver(downloadBroadcastReceiver, filter)
            }
        } catch (e: Exception) {
            // A failed registration is only logged; polling still reports progress without the
            // receiver.
            Log.d("DownloadViewModel", "Could not register download broadcast register ${e.message}")
        }

    }

    /** The receiver is registered on the application context, so it goes with the view model. */
    override fun onCleared() {
        // runCatching absorbs the exception unregisterReceiver throws when registration had
        // failed.
        runCatching { getApplication<Application>().unregisterReceiver(downloadBroadcastReceiver) }
        super.onCleared()
    }

    /**
     * The launched job is not returned, so callers cannot wait on or cancel this download except
     * by clearing the view model.
     */
    fun startDownloadWithCustomDownloader(url: String, type: String) {
        viewModelScope.launch(Dispatchers.IO) {
            customFileDownloader.downloadFile(
                url = url,
                fileExtension = type
            )
        }
    }

    /**
     * Runs on IO, where observeProgress polls until the download finishes, fails or goes away, or
     * the view model is cleared.
     */
    fun startDownload(url: String, type: String): Job {
        return viewModelScope.launch(Dispatchers.IO) {
            // The id is published before polling begins, so observers have it while the first
            // query runs.
            val downloadId = downloadRepository.downloadFile(url, type)
            updateDownloadId(downloadId)
            observeProgress(downloadId)
        }
    }

    // Function to observe download progress
    @SuppressLint("Range")
    private suspend fun observeProgress(downloadId: Long) {
        // Polls once per second until the status becomes successful or failed, or the download's
        // row is gone (the download was cancelled).
        var isDownloading = true

        val query = DownloadManager.Query().setFilterById(downloadId)

        while (isDownloading) {
            val cursor = downloadManager.query(query)
            // A null cursor skips this round; the loop keeps polling.
            cursor?.use {
                // No row means the id is no longer known to DownloadManager, which stops the loop.
                if (it.moveToFirst()) {
                    val statusColumnIndex =
                        it.getColumnIndex(DownloadManager.COLUMN_STATUS)
                    val downloadedBytesColumnIndex =
                        it.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)
                    val totalBytesColumnIndex =
                        it.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)

                    // A missing status column counts as failed, which ends polling.
                    val status = if (statusColumnIndex != -1) it.getInt(statusColumnIndex) else DownloadManager.STATUS_FAILED
                    val downloadedBytes = if (downloadedBytesColumnIndex != -1) it.getLong(downloadedBytesColumnIndex) else 0L
                    val totalBytes = if (totalBytesColumnIndex != -1) it.getLong(totalBytesColumnIndex) else 0L

                    // Pending, running and paused states keep the loop going; only the two final
                    // states stop it.
                    isDownloading = status != DownloadManager.STATUS_SUCCESSFUL && status != DownloadManager.STATUS_FAILED

                    if (status == DownloadManager.STATUS_SUCCESSFUL) {
                        _isDownloadCompleted.value = true
                    }

                    if (status == DownloadManager.STATUS_FAILED) {
                        _isDownloadFailed.value = true
                    }


                    // Skipping a zero total avoids division by zero; the product is computed in
                    // Long, e.g. 2,500,000 of 10,000,000 bytes gives 250,000,000 / 10,000,000 =
                    // 25.
                    if (totalBytes != 0L) {
                        val progress = (downloadedBytes * 100 / totalBytes).toInt()
                        updateProgress(progress)
                    }

                } else isDownloading = false
            }
            // Wait before checking again; the wait ends at once when the view model is cleared.
            delay(1000)
        }
    }
}
