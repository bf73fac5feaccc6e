/*
 * Creates DownloadViewModel from the application, repository and token the factory was given, and
 * throws for any other requested class.
 */
package com.example.oriondating.components.messaging.viewmodels

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.example.oriondating.components.messaging.repositories.DownloadRepository

class DownloadViewModelFactory(
    private val application: Application,
    private val downloadRepository: DownloadRepository,
    val token: String
): ViewModelProvider.Factory{
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // The returned instance is cast to T without a check once the class test passes.
        return if (modelClass.isAssignableFrom(DownloadViewModel::class.java)) {
            DownloadViewModel(application, downloadRepository, token) as T
        } else {
            throw IllegalArgumentException("Unknown ViewModel class")
        }
    }
}
