/*
 * Builds a complete call stack each time a CallViewModel is requested. A SignalingClient is made
 * on the given scope, then the video SDK is created and initialized with it, then CallManager
 * wraps that SDK. The view model receives the SDK, the manager and the scope.
 */
package com.example.oriondating.components.messaging.viewmodels

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.example.oriondating.components.messaging.sdk.call.CallManager
import com.example.oriondating.components.messaging.sdk.videocallsdk.OrionVideoSDK
import com.example.oriondating.components.messaging.services.SignalingClient
import kotlinx.coroutines.CoroutineScope

class CallViewModelFactory(
    val context: Context,
    val activity: ComponentActivity,
    val lifecycleOwner: LifecycleOwner,
    private val coroutineScope: CoroutineScope
): ViewModelProvider.Factory {

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Only CallViewModel or one of its supertypes is accepted; the instance is returned
        // through an unchecked cast to T.
        return if (modelClass.isAssignableFrom(CallViewModel::class.java)) {
            val signalingClient = SignalingClient(coroutineScope = coroutineScope)
            // initialize runs before CallManager receives the SDK, so the manager gets an SDK
            // already tied to the signaling client.
            val videoCallManager = OrionVideoSDK(context, activity, lifecycleOwner).apply {
                initialize(signalingClient)
            }
            val callManager = CallManager(context, coroutineScope, videoCallManager)
            CallViewModel(
                videoCallSDK = videoCallManager,
                callManager = callManager,
                coroutineScope = coroutineScope
            ) as T
        } else {
            // Any other requested class ends here.
            throw IllegalArgumentException("Unknown ViewModel class")
        }
    }

}
