/*
 * Receives system download-complete broadcasts and hands each one's download id to the supplied
 * callback. It ignores any other action and a null intent.
 */
package com.example.oriondating.components.messaging.utils

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class DownloadBroadcast(
    private val retrievedDownloadId:(Long) -> Unit
) : BroadcastReceiver() {


    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent == null) return
        when(intent.action) {
            DownloadManager.ACTION_DOWNLOAD_COMPLETE -> {
                // If the broadcast has no id extra, -1 is passed to the callback instead.
                val downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
                retrievedDownloadId(downloadId)
            }
        }
    }
}
