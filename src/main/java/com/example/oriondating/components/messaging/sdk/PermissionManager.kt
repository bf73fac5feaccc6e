package com.example.oriondating.components.messaging.sdk

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat

/**
 * Asks for the permissions that calls and location need. Must be constructed before the activity
 * is started, since it registers for the permission result then.
 */
class PermissionManager(private val activity: ComponentActivity) {
    private var onResult: (Boolean) -> Unit = {}

    private val launcher = activity.registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { results ->
        onResult(results.values.all { it })
    }

    /**
     * Calls onResult with true at once when every permission is held; otherwise asks for the
     * missing ones and reports whether all were granted.
     */
    fun initialize(onResult: (Boolean) -> Unit) {
        this.onResult = onResult
        val missing = PERMISSIONS.filter {
            ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED
        }
        if (missing.isEmpty()) onResult(true) else launcher.launch(missing.toTypedArray())
    }

    companion object {
        val PERMISSIONS = listOf(
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        )
    }
}
