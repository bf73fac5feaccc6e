/*
 * Creates MessageViewModel for a ViewModelProvider, handing it the application, repository, token
 * and OkHttp client this factory holds; any other requested class is rejected.
 */
package com.example.oriondating.components.messaging.viewmodels

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.example.oriondating.components.messaging.repositories.MessageRepository
import okhttp3.OkHttpClient

class MessageViewModelFactory(
    private val application: Application,
    private val messageRepository: MessageRepository,
    private val token: String,
    private val requestClient: OkHttpClient
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // isAssignableFrom also matches a supertype such as ViewModel itself, so such requests
        // receive a MessageViewModel too.
        return if (modelClass.isAssignableFrom(MessageViewModel::class.java)) {
            MessageViewModel(application, messageRepository, token, requestClient) as T
        } else {
            // Fails fast, naming the requested class.
            throw IllegalArgumentException("Unknown ViewModel class: ${modelClass.name}")
        }
    }
}
