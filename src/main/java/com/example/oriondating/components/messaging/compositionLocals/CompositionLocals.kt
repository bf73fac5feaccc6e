/*
 * Declares composition locals through which the messaging screens reach the message, call and
 * download view models without passing them through every call.
 */
package com.example.oriondating.components.messaging.compositionLocals

import androidx.compose.runtime.compositionLocalOf
import com.example.oriondating.components.messaging.viewmodels.CallViewModel
import com.example.oriondating.components.messaging.viewmodels.DownloadViewModel
import com.example.oriondating.components.messaging.viewmodels.MessageViewModel

/**
 * Reading any of these without a provider above it throws; FeedActivity provides all three.
 */
val LocalMessageViewModel = compositionLocalOf<MessageViewModel> { error("MessageViewModel not provided") }

/**
 * compositionLocalOf tracks its readers, so only composables that read it recompose when a
 * different CallViewModel is provided.
 */
val LocalCallViewModel = compositionLocalOf<CallViewModel> { error("CallViewModel not provided") }

/**
 * Same lookup rule as the other two locals.
 */
val LocalDownloadViewModel = compositionLocalOf<DownloadViewModel> { error("DownloadViewModel not provided") }
