package com.example.oriondating.components.messaging.utils

import android.app.Application
import android.content.Context
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import com.example.oriondating.components.messaging.repositories.MessageRepository
import com.example.oriondating.components.messaging.services.MessageService
import com.example.oriondating.components.messaging.viewmodels.MessageViewModel
import com.example.oriondating.components.messaging.viewmodels.MessageViewModelFactory
import com.example.oriondating.libs.SslRetrofitGenerator
import okhttp3.OkHttpClient

// Creates a MessageViewModel scoped to the given owner
fun createMessageViewModel(
    owner: ViewModelStoreOwner,
    context: Context,
    token: String,
    requestClient: OkHttpClient
): MessageViewModel {
    // Get the application context
    val application = context.applicationContext as Application

    // Create your MessageService
    val messageService = SslRetrofitGenerator
        .generateService(context)
        .create(MessageService::class.java)

    // Create your MessageRepository
    val messageRepository = MessageRepository(context, messageService)

    // Create the ViewModelFactory
    val factory = MessageViewModelFactory(
        application = application,
        messageRepository = messageRepository,
        token = token,
        requestClient = requestClient
    )

    // Create and return the ViewModel
    return ViewModelProvider(owner, factory)
        .get(MessageViewModel::class.java)
}
