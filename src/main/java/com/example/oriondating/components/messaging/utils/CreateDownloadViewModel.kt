package com.example.oriondating.components.messaging.utils

import android.app.Application
import android.content.Context
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import com.example.oriondating.components.messaging.repositories.DownloadRepository
import com.example.oriondating.components.messaging.viewmodels.DownloadViewModel
import com.example.oriondating.components.messaging.viewmodels.DownloadViewModelFactory

// Creates a DownloadViewModel scoped to the given owner
fun createDownloadViewModel(
    owner: ViewModelStoreOwner,
    context: Context,
    token: String
): DownloadViewModel {
    // Get the application context
    val application = context.applicationContext as Application

    // Create your DownloadRepository
    val downloadRepository = DownloadRepository(context)

    // Create the ViewModelFactory
    val factory = DownloadViewModelFactory(
        application = application,
        downloadRepository = downloadRepository,
        token = token
    )

    // Create and return the ViewModel
    return ViewModelProvider(owner, factory)
        .get(DownloadViewModel::class.java)
}
