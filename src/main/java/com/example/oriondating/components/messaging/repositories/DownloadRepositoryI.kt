/*
 * Declares a suspending download that takes a url and type and returns a Long.
 */
package com.example.oriondating.components.messaging.repositories

interface DownloadRepositoryI {
    suspend fun downloadFile(url: String, type: String): Long
}
