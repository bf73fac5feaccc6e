/*
 * Lets a ViewModelProvider build FeedViewModel with a repository, an application context, a JWT
 * token and an HTTP client, all handed over when the factory is constructed.
 */
package com.example.oriondating.components.feed.viewmodels

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.example.oriondating.components.feed.repositories.FeedRepository
import okhttp3.OkHttpClient

/**
 * The token is captured here, so every view model this factory creates gets that same value.
 */
class FeedViewModelFactory(
    private val feedRepository: FeedRepository,
    private val appContext: Context,
    private val jwtToken: String,
    private val okHttpClient: OkHttpClient
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // The check passes when the requested class is FeedViewModel or one of its supertypes. Any
        // other class throws.
        if (modelClass.isAssignableFrom(FeedViewModel::class.java)) {
            // The cast cannot fail, because the check above has already matched the class.
            @Suppress("UNCHECKED_CAST")
            return FeedViewModel(feedRepository, appContext, jwtToken, okHttpClient) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
