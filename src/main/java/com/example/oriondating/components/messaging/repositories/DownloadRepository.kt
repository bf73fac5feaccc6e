/*
 * Fulfils DownloadRepositoryI by delegating every download to one Downloader built from the given
 * context.
 */
package com.example.oriondating.components.messaging.repositories

import android.content.Context
import com.example.oriondating.components.messaging.utils.Downloader

class DownloadRepository (context: Context): DownloadRepositoryI {

    private val downloader: Downloader = Downloader(context)

    /**
     * The Long result passes through unchanged.
     */
    override suspend fun downloadFile(url: String, type: String): Long = downloader.downloadFile(url, type)
}
