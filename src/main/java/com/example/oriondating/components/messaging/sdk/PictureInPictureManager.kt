/*
 * Tracks and drives picture-in-picture mode for one activity. It registers itself as a lifecycle
 * observer of that activity, publishes the current mode through a read-only StateFlow and passes
 * enter and exit notices to registered listeners. Entry runs as a coroutine on the main
 * dispatcher: it checks device support, builds the params and changes state only after the system
 * accepts, and turns any failure into the Error state. Exit, resume and mode-change handling set
 * the state and notify listeners directly. The scope's job is cancelled when the activity is
 * destroyed, so entry requests made after that never run.
 */
package com.example.oriondating.components.messaging.sdk

import android.app.PictureInPictureParams
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Rect
import android.os.Build
import android.util.Rational

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

import timber.log.Timber

class PictureInPictureManager(
    private val activity: AppCompatActivity,
) : DefaultLifecycleObserver {

    /**
     * Cancelled in onDestroy, which also drops any entry request still queued on coroutineScope.
     */
    private val job = SupervisorJob()
    private val coroutineScope = CoroutineScope(Dispatchers.Main + job)

    // PiP State
    sealed class PipState {
        data object NotInPip : PipState()
        data object InPip : PipState()
        data class Error(val message: String) : PipState()
    }

    /**
     * Starts as NotInPip, and only this class writes it.
     */
    private val _pipState = MutableStateFlow<PipState>(PipState.NotInPip)
    val pipState: StateFlow<PipState> = _pipState

    // Listeners
    interface PictureInPictureListener {
        fun onEnterPictureInPictureMode()
        fun onExitPictureInPictureMode()
    }

    /**
     * Listeners are called in the order they were added. Adding the same listener twice makes it
     * receive each event twice, and one remove call drops only the first copy.
     */
    private val pipListeners = mutableListOf<PictureInPictureListener>()

    init {
        // Registering here means onResume and onDestroy arrive without any extra wiring by the
        // caller.
        activity.lifecycle.addObserver(this)
    }

    fun addPictureInPictureListener(listener: PictureInPictureListener) {
        pipListeners.add(listener)
    }

    fun removePictureInPictureListener(listener: PictureInPictureListener) {
        pipListeners.remove(listener)
    }

    /**
     * Returns at once and reports its outcome only through pipState. A null sourceRectHint leaves
     * the hint unset, and the default ratio is 16:9.
     */
    fun enterPictureInPictureMode(aspectRatio: Rational = Rational(16, 9), sourceRectHint: Rect? = null) {
        coroutineScope.launch {
            try {
                // Throwing here sends an unsupported device into the same catch, which yields
                // Error("Failed to enter PiP mode: PiP is not supported on this device").
                if (!activity.packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) {
                    throw UnsupportedOperationException("PiP is not supported on this device")
                }

                val params = PictureInPictureParams.Builder()
                    .setAspectRatio(aspectRatio)
                    .apply {
                        if (sourceRectHint != null) {
                            setSourceRectHint(sourceRectHint)
                        }
                    }
                    .build()

                // The system may refuse, e.g. when the activity is not resumed: that is an error too.
                check(activity.enterPictureInPictureMode(params)) { "The system refused PiP" }
                // State and listeners change only after the system call enters PiP.
                _pipState.value = PipState.InPip
                pipListeners.forEach { it.onEnterPictureInPictureMode() }
            } catch (e: Exception) {
                // check throws IllegalStateException when the system refuses, so a refusal is also
                // caught here.
                Timber.tag(TAG).e(e, "Error entering PiP mode")
                _pipState.value = PipState.Error("Failed to enter PiP mode: ${e.message}")
            }
        }
    }

    /**
     * Sets NotInPip and notifies listeners without checking the activity's current mode.
     */
    fun exitPictureInPictureMode() {
        activity.moveTaskToBack(false)
        _pipState.value = PipState.NotInPip
        pipListeners.forEach { it.onExitPictureInPictureMode() }
    }

    private fun isPictureInPictureMode(): Boolean {
        return activity.isInPictureInPictureMode
    }

    /**
     * Does nothing unless the activity is already in PiP, so it cannot be used to set params
     * before entering.
     */
    fun updatePictureInPictureParams(aspectRatio: Rational = Rational(16, 9), sourceRectHint: Rect? = null) {
        if (isPictureInPictureMode()) {
            val params = PictureInPictureParams.Builder()
                .setAspectRatio(aspectRatio)
                .apply {
                    if (sourceRectHint != null) {
                        setSourceRectHint(sourceRectHint)
                    }
                }
                .build()
            activity.setPictureInPictureParams(params)
        }
    }

    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)
        // This runs on every resume outside PiP, even when the state is already NotInPip, so
        // listeners can receive repeated exit calls.
        if (!isPictureInPictureMode()) {
            _pipState.value = PipState.NotInPip
            pipListeners.forEach { it.onExitPictureInPictureMode() }
        }
    }

    /**
     * This is not a lifecycle override and runs only when called. It first forwards the flag to
     * the activity's own method, then sets the state and notifies listeners to match the flag.
     */
    fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            activity.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
            _pipState.value = if (isInPictureInPictureMode) {
                PipState.InPip
            } else {
                PipState.NotInPip
            }
            if (isInPictureInPictureMode) {
                pipListeners.forEach { it.onEnterPictureInPictureMode() }
            } else {
                pipListeners.forEach { it.onExitPictureInPictureMode() }
            }
        } else {
            // PiP is not supported below API 26, only log a warning
            Timber.tag(TAG).w("onPictureInPictureModeChanged is not supported on this device (API < 26)")
        }
    }

    override fun onDestroy(owner: LifecycleOwner) {
        super.onDestroy(owner)
        job.cancel()
    }

    companion object {
        private const val TAG = "PictureInPictureManager"
    }
}
