package com.example.oriondating.components.feed.data

/**
 * What each FeedRepository flow emits: Loading first, then Success with the body or Failure with
 * the error that the call threw.
 */
sealed class RequestStatus<out T> {
    data object Loading : RequestStatus<Nothing>()
    data class Success<T>(val data: T) : RequestStatus<T>()
    data class Failure(val error: Throwable) : RequestStatus<Nothing>()
}
