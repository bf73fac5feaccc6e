/*
 * Chooses and applies the phone's audio output route for a call through the system AudioManager.
 * determineAudioRouting only reads the connected outputs and returns a route picked by priority;
 * it changes nothing. applyAudioRouting, or forceAudioRouting, which logs and then delegates to
 * it, sets the speakerphone flag, Bluetooth SCO and the audio mode, and only then records the
 * route in currentRouting. audioDeviceChangesFlow emits a bare signal whenever outputs are added
 * or removed, so a collector can run determine and then apply again. applyAudioRouting and close
 * lock on the instance, and close returns the AudioManager to speaker off, SCO stopped and
 * MODE_NORMAL.
 */
package com.example.oriondating.components.messaging.sdk.media

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import androidx.core.content.ContextCompat
import java.io.Closeable
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.Flow
import timber.log.Timber

/**
 * Audio routing manager with:
 * - Callback-based device detection
 * - Synchronized state management
 * - Error handling
 * - Resource cleanup
 */
class AudioRoutingManager(private val context: Context) :Closeable {

    /**
     * Tag shared by every Timber log line in this class.
     */
    companion object {
        private const val TAG = "AudioRoutingManager"
    }

    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager


    /**
     * Declaration order sets no priority; the priority lives only in the when of
     * determineAudioRouting.
     */
    enum class AudioRouting {
        WIRED_HEADSET,
        BLUETOOTH,
        SPEAKERPHONE,
        EARPIECE,
        USB_HEADSET,
        HDMI
    }

    /**
     * Stays EARPIECE until the first successful apply, and a failed apply leaves the previous
     * value in place.
     */
    private var currentRouting = AudioRouting.EARPIECE

    // Audio device detection flow
    val audioDeviceChangesFlow: Flow<Unit> = callbackFlow {
        // Each collector of this cold callbackFlow registers its own callback, and awaitClose
        // unregisters it when that collector is cancelled. The signal carries no device list, so
        // the collector must query again. The result of trySend is ignored, so an emission that
        // cannot be buffered is lost.
        val audioDeviceCallback = object : AudioDeviceCallback() {
            override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>) {
                Timber.tag(TAG).d("Audio device added: ${addedDevices.joinToString { it.productName }}")
                trySend(Unit)
            }

            override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>) {
                Timber.tag(TAG).d("Audio device removed: ${removedDevices.joinToString { it.productName }}")
                trySend(Unit)
            }
        }

        audioManager.registerAudioDeviceCallback(audioDeviceCallback, null)

        awaitClose {
            audioManager.unregisterAudioDeviceCallback(audioDeviceCallback)
        }
    }

    /**
     * Determine optimal audio routing based on connected devices
     */
    fun determineAudioRouting(): AudioRouting {
        // On API 26 and above, connected outputs are inspected directly. Below that, only the
        // legacy wired, SCO and speaker flags are read.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val devices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)

            val hasWiredHeadset = devices.any {
                it.type == AudioDeviceInfo.TYPE_WIRED_HEADSET ||
                        it.type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
            }

            val hasBluetooth = devices.any {
                it.type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP ||
                        it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
            }

            val hasUsb = devices.any {
                it.type == AudioDeviceInfo.TYPE_USB_HEADSET
            }

            val hasHdmi = devices.any {
                it.type == AudioDeviceInfo.TYPE_HDMI ||
                        it.type == AudioDeviceInfo.TYPE_HDMI_ARC
            }

            when {
                // Priority runs wired, Bluetooth, USB, HDMI, then the speaker flag, then earpiece.
                // For example, wired headphones plus an A2DP headset give WIRED_HEADSET. With a
                // Bluetooth device connected and the speaker on, the result is still BLUETOOTH.
                hasWiredHeadset -> AudioRouting.WIRED_HEADSET
                hasBluetooth -> AudioRouting.BLUETOOTH
                hasUsb -> AudioRouting.USB_HEADSET
                hasHdmi -> AudioRouting.HDMI
                audioManager.isSpeakerphoneOn -> AudioRouting.SPEAKERPHONE
                else -> AudioRouting.EARPIECE
            }
        } else {
            // Fallback for older devices
            when {
                // This branch cannot detect USB or HDMI, so those outputs resolve to SPEAKERPHONE
                // or EARPIECE.
                audioManager.isWiredHeadsetOn -> AudioRouting.WIRED_HEADSET
                audioManager.isBluetoothScoOn -> AudioRouting.BLUETOOTH
                audioManager.isSpeakerphoneOn -> AudioRouting.SPEAKERPHONE
                else -> AudioRouting.EARPIECE
            }
        }
    }

    /**
     * Apply audio routing with proper synchronization
     */
    @Synchronized
    @Throws(AudioRoutingException::class)
    fun applyAudioRouting(audioRouting: AudioRouting) {
        try {
            // Wired, USB and HDMI use MODE_NORMAL, while Bluetooth, speaker and earpiece use
            // MODE_IN_COMMUNICATION. Only BLUETOOTH starts SCO; every other route stops it.
            when (audioRouting) {
                AudioRouting.WIRED_HEADSET -> {
                    audioManager.isSpeakerphoneOn = false
                    stopBluetoothScoIfNeeded()
                    audioManager.mode = AudioManager.MODE_NORMAL
                }

                AudioRouting.BLUETOOTH -> {
                    audioManager.isSpeakerphoneOn = false
                    // SCO starts before the mode is set. If it throws, the speaker is already off
                    // but the mode is unchanged.
                    startBluetoothScoIfNeeded()
                    audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
                }

                AudioRouting.SPEAKERPHONE -> {
                    audioManager.isSpeakerphoneOn = true
                    stopBluetoothScoIfNeeded()
                    audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
                }

                AudioRouting.EARPIECE -> {
                    audioManager.isSpeakerphoneOn = false
                    stopBluetoothScoIfNeeded()
                    audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
                }

                AudioRouting.USB_HEADSET -> {
                    audioManager.isSpeakerphoneOn = false
                    stopBluetoothScoIfNeeded()
                    audioManager.mode = AudioManager.MODE_NORMAL
                }

                AudioRouting.HDMI -> {
                    audioManager.isSpeakerphoneOn = false
                    stopBluetoothScoIfNeeded()
                    audioManager.mode = AudioManager.MODE_NORMAL
                }
            }

            // Reached only when every step above succeeded.
            currentRouting = audioRouting
            Timber.tag(TAG).d("Applied audio routing: $audioRouting")

        } catch (e: Exception) {
            // Any exception, including the SecurityException from the SCO start, is wrapped with
            // its cause. The lock is released as the exception leaves the method.
            Timber.tag(TAG).e(e, "Failed to apply audio routing: $audioRouting")
            throw AudioRoutingException("Failed to apply audio routing", e)
        }
    }

    /**
     * Start Bluetooth SCO if needed
     */
    private fun startBluetoothScoIfNeeded() {
        // Without BLUETOOTH_CONNECT on API 31+, SCO can't start: that fails the routing, which the
        // caller reports as an AudioRoutingException without recording BLUETOOTH.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // For Android 12+ (API 31+), check for BLUETOOTH_CONNECT permission
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                audioManager.startBluetoothSco()
            } else {
                // Missing BLUETOOTH_CONNECT permission
                Timber.tag(TAG).e("Missing Bluetooth permissions for Android 12+")
                throw SecurityException("Missing Bluetooth permissions for Android 12+")
            }
        } else {
            // For older devices, no need for BLUETOOTH_CONNECT permission
            audioManager.startBluetoothSco()
        }
    }

    /**
    * Stop Bluetooth SCO if needed
    */
    private fun stopBluetoothScoIfNeeded() {
        // Unlike the start path, a missing permission here is only logged. Routes away from
        // Bluetooth therefore still complete.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // For Android 12+ (API 31+), check for BLUETOOTH_CONNECT permission
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                audioManager.stopBluetoothSco()
            } else {
                // Missing BLUETOOTH_CONNECT permission, only log it
                Timber.tag(TAG).e("Missing Bluetooth permissions for Android 12+")
            }
        } else {
            // For older devices, no need for BLUETOOTH_CONNECT permission
            audioManager.stopBluetoothSco()
        }
    }

    /**
     * Force audio routing
     */
    @Throws(AudioRoutingException::class)
    fun forceAudioRouting(audioRouting: AudioRouting) {
        // Skips determineAudioRouting, so the given route is applied even if that output is not
        // connected.
        Timber.tag(TAG).d("Forcing audio routing: $audioRouting")
        applyAudioRouting(audioRouting)
    }

    /**
     * Get currently applied audio routing
     */
    fun getCurrentRouting(): AudioRouting = currentRouting

    /**
     * Get currently active audio device info
     */
    fun getActiveAudioDevice(): AudioDeviceInfo? {
        // Returns the first output in the order getDevices lists that reports isSink, or null when
        // the list is empty.
        val devices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
        return devices.find { it.isSink }.also {
            Timber.tag(TAG).d("Active audio device: ${it?.productName}")
        }
    }

    /**
     * Clean up resources
     */
    @Synchronized
    override fun close() {
        // All steps share one try, so a failure skips the later steps. It is logged and not
        // rethrown, which means close never throws.
        try {
            stopBluetoothScoIfNeeded()
            audioManager.isSpeakerphoneOn = false
            audioManager.mode = AudioManager.MODE_NORMAL
            Timber.tag(TAG).d("AudioRoutingManager closed and reset to normal mode")
        } catch (e: Exception) {
            Timber.tag(TAG).e(e, "Error closing AudioRoutingManager")
        }
    }
}
