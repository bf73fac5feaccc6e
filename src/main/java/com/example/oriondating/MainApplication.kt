/*
 * Does process-wide setup and teardown. On creation it initialises secure token storage and plants
 * a release logging tree. On termination it disconnects the socket manager in a background
 * coroutine, logging the result either way.
 */
package com.example.oriondating

import android.app.Application
import com.example.oriondating.components.feed.services.SocketManager
import com.example.oriondating.libs.SecureTokenStorage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import timber.log.Timber

class MainApplication : Application() {


    override fun onCreate() {
        super.onCreate()
        // Application onCreate runs before any activity is created, so token storage is ready
        // first.
        SecureTokenStorage.init(this)


        Timber.plant(ReleaseTree()) // Always use ReleaseTree

    }

    override fun onTerminate() {
        super.onTerminate()
        // The new scope is not awaited, so onTerminate returns before the disconnect finishes.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                SocketManager.disconnect()
                Timber.tag("MainApplication").d("SocketManager disconnected at Main Application")
            } catch (e: Exception) {
                // A failed disconnect is logged and swallowed rather than rethrown.
                Timber.tag("MainApplication").e("Error Disconnecting SocketManager: ${e.message}")
            }
        }
    }

}
