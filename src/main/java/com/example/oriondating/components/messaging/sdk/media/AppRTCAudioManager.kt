package com.example.oriondating.components.messaging.sdk.media

import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.preference.PreferenceManager
import android.util.Log
import timber.log.Timber
import java.util.Collections

class AppRTCAudioManager(private val apprtcContext: Context) {
    private val TAG = "AppRTCAudioManager"
    private val SPEAKERPHONE_AUTO = "auto"
    private val SPEAKERPHONE_TRUE = "true"
    private val SPEAKERPHONE_FALSE = "false"

    private var amState: AudioManagerState = AudioManagerState.UNINITIALIZED
    private var savedAudioMode: Int = AudioManager.MODE_INVALID
    private var savedIsSpeakerPhoneOn: Boolean = false
    private var savedIsMicrophoneMute: Boolean = false
    private var hasWiredHeadset: Boolean = false

    // Default audio device, chosen from the speakerphone preference.
    private var defaultAudioDevice: AudioDevice = AudioDevice.SPEAKER_PHONE

    // Currently selected audio device.
    private var selectedAudioDevice: AudioDevice = AudioDevice.NONE

    // Contains the user selected audio device.
    private var userSelectedAudioDevice: AudioDevice = AudioDevice.NONE

    // Contains speakerphone setting: auto, true or false
    private var useSpeakerphone: String? = null

    // Contains the set of available audio devices.
    private val audioDevices: MutableSet<AudioDevice> = HashSet()

    // Broadcast receiver for wired headset intent broadcasts
    private lateinit var wiredHeadsetReceiver: BroadcastReceiver

    // Callback for changes of the available audio devices.
    private var audioManagerEvents: AudioManagerEvents? = null
    private var audioManager: AudioManager? = null
    private var hasBluetoothHeadset: Boolean = false
    private lateinit var bluetoothReceiver: BroadcastReceiver

    /** AudioDevice is the names of possible audio devices that we currently
     * support.
     */
    enum class AudioDevice {
        SPEAKER_PHONE,
        WIRED_HEADSET,
        EARPIECE,
        BLUETOOTH,
        NONE
    }

    /** AudioManager state. */
    enum class AudioManagerState {
        UNINITIALIZED,
        PREINITIALIZED,
        RUNNING
    }

    /** Selected audio device change event. */
    interface AudioManagerEvents {
        // Callback fired once audio device is changed or list of available audio devices changed.
        fun onAudioDeviceChanged(
            selectedAudioDevice: AudioDevice?, availableAudioDevices: Set<AudioDevice>?
        )
    }

    /** Construction.  */
    init {
        audioManager = apprtcContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager

        // Store speakerphone user preference if it exists, otherwise use auto
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(apprtcContext)
        useSpeakerphone = sharedPreferences.getString("pref_speakerphone_key", SPEAKERPHONE_AUTO)

        // Only the exact value "false" selects the earpiece; "auto", "true", any other string or
        // null fall through to the speakerphone.
        if (useSpeakerphone.equals(SPEAKERPHONE_FALSE)) {
            defaultAudioDevice = AudioDevice.EARPIECE
        } else {
            defaultAudioDevice = AudioDevice.SPEAKER_PHONE
        }
    }

    /**
     * start, stop and updateAudioDeviceState all lock this instance, so receiver callbacks cannot
     * interleave with a start or stop.
     */
    @Synchronized
    fun start(audioManagerEvents: AudioManagerEvents) {
        // A second start is ignored, so the values saved for stop are not overwritten by an
        // already altered audio state.
        if (amState == AudioManagerState.RUNNING) {
            Timber.tag(TAG).e("AudioManager is already active")
            return
        }

        // Store a reference to the provided callback interface
        this.audioManagerEvents = audioManagerEvents

        // Update state
        amState = AudioManagerState.RUNNING

        // Store current audio state so we can restore it when stop() is called
        savedAudioMode = audioManager?.mode ?: AudioManager.MODE_INVALID
        savedIsSpeakerPhoneOn = audioManager?.isSpeakerphoneOn ?: false
        savedIsMicrophoneMute = audioManager?.isMicrophoneMute ?: false
        // Initial headset presence is read once from AudioManager; after this the receivers keep
        // these flags current.
        hasWiredHeadset = hasWiredHeadset()
        hasBluetoothHeadset = hasBluetoothHeadset()

        // Register receiver for bluetooth and wired headset changes
        registerReceivers()

        // Initialize audio device state
        updateAudioDeviceState()

    }

    @Synchronized
    fun stop() {
        if (amState != AudioManagerState.RUNNING) {
            Timber.tag(TAG).e("Trying to stop AudioManager in incorrect state: $amState")
            return
        }
        amState = AudioManagerState.UNINITIALIZED

        // Receivers are removed before the saved state is restored, so a late broadcast cannot
        // re-route audio afterwards.
        unregisterReceivers()
        // SCO started for a Bluetooth headset ends with the call.
        enableBluetoothSco(false)

        // Restore previously stored audio states.
        setSpeakerphoneOn(savedIsSpeakerPhoneOn)
        setMicrophoneMute(savedIsMicrophoneMute)
        // The mode is restored last, after speakerphone and mute.
        audioManager?.mode = savedAudioMode

        // Drop the callback reference
        audioManagerEvents = null
        Timber.tag(TAG).d("AudioManager stopped")
    }

    private fun registerReceivers() {
        wiredHeadsetReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // ACTION_HEADSET_PLUG reports 1 for plugged and 0 for unplugged; a missing extra
                // counts as unplugged.
                val state = intent.getIntExtra("state", 0)
                hasWiredHeadset = state == 1
                updateAudioDeviceState()
            }
        }

        // ACTION_HEADSET_PLUG is sticky, so this receiver also fires right after registering, with
        // the last known state.
        apprtcContext.registerReceiver(
            wiredHeadsetReceiver,
            IntentFilter(Intent.ACTION_HEADSET_PLUG)
        )

        // Add Bluetooth receiver
        bluetoothReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // ACL events come for any Bluetooth device, not only headsets; other actions leave
                // the flag alone but still rebuild the device list.
                when (intent.action) {
                    BluetoothDevice.ACTION_ACL_CONNECTED -> {
                        hasBluetoothHeadset = true
                    }
                    BluetoothDevice.ACTION_ACL_DISCONNECTED -> {
                        hasBluetoothHeadset = false
                    }
                }
                updateAudioDeviceState()
            }
        }

        val bluetoothFilter = IntentFilter().apply {
            addAction(BluetoothDevice.ACTION_ACL_CONNECTED)
            addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED)
        }
        apprtcContext.registerReceiver(bluetoothReceiver, bluetoothFilter)
    }

    private fun unregisterReceivers() {
        // Both unregisters share one try; an IllegalArgumentException is logged instead of thrown.
        try {
            apprtcContext.unregisterReceiver(wiredHeadsetReceiver)
            apprtcContext.unregisterReceiver(bluetoothReceiver)
        } catch (e: IllegalArgumentException) {
            Timber.tag(TAG).w("Receiver not registered: ${e.message}")
        }
    }

    // Update the list of available audio devices based on connected hardware
    @Synchronized
    private fun updateAudioDeviceState() {
        // The set is exclusive by priority: Bluetooth present gives {BLUETOOTH}, else a wired
        // headset gives {WIRED_HEADSET}, else {SPEAKER_PHONE} plus EARPIECE when telephony exists.
        val newAudioDevices: MutableSet<AudioDevice> = HashSet()

        // Priority order: Bluetooth > Wired Headset > Speaker/Earpiece
        if (hasBluetoothHeadset) {
            Timber.tag(TAG).d("Bluetooth headset available")
            newAudioDevices.add(AudioDevice.BLUETOOTH)
            // Route audio to Bluetooth automatically
            enableBluetoothSco(true)
        } else {
            // Disable Bluetooth if previously enabled
            enableBluetoothSco(false)

            if (hasWiredHeadset) {
                newAudioDevices.add(AudioDevice.WIRED_HEADSET)
                Timber.tag(TAG).d("Wired headset available")
            } else {
                newAudioDevices.add(AudioDevice.SPEAKER_PHONE)
                if (hasEarpiece()) {
                    newAudioDevices.add(AudioDevice.EARPIECE)
                }
            }
        }

        // Listeners are notified only when the set actually changes, not on every broadcast.
        if (newAudioDevices != audioDevices) {
            audioDevices.clear()
            audioDevices.addAll(newAudioDevices)
            // A headset when there is one, else the default device when it is available; audio
            // goes to the speaker only when that is the device chosen.
            selectedAudioDevice = when {
                AudioDevice.BLUETOOTH in newAudioDevices -> AudioDevice.BLUETOOTH
                AudioDevice.WIRED_HEADSET in newAudioDevices -> AudioDevice.WIRED_HEADSET
                defaultAudioDevice in newAudioDevices -> defaultAudioDevice
                else -> AudioDevice.SPEAKER_PHONE
            }
            setSpeakerphoneOn(selectedAudioDevice == AudioDevice.SPEAKER_PHONE)
            // Listeners get an unmodifiable copy, so they cannot change audioDevices.
            audioManagerEvents?.onAudioDeviceChanged(
                selectedAudioDevice,
                Collections.unmodifiableSet(HashSet(audioDevices))
            )
            Timber.tag(TAG).d("Audio devices updated: $audioDevices")
        }
    }

    /**
     * The telephony feature is taken as the sign that an earpiece exists.
     */
    private fun hasEarpiece(): Boolean {
        return apprtcContext.packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)
    }

    private fun hasWiredHeadset(): Boolean {
        audioManager?.getDevices(AudioManager.GET_DEVICES_INPUTS or AudioManager.GET_DEVICES_OUTPUTS)
            ?.forEach {
                if (it.type == AudioDeviceInfo.TYPE_WIRED_HEADSET) {
                    return true
                }
            }
        return false
    }

    private fun hasBluetoothHeadset(): Boolean {
        audioManager?.getDevices(AudioManager.GET_DEVICES_INPUTS or AudioManager.GET_DEVICES_OUTPUTS)
            ?.forEach {
                // Both SCO and A2DP devices count as a Bluetooth headset.
                if (it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO ||
                    it.type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP) {
                    return true
                }
            }
        return false
    }

    private fun enableBluetoothSco(enable: Boolean) {
        // The explicit true/false comparisons make both branches no-ops when audioManager is null;
        // SCO is only toggled on a real state change.
        if (enable && audioManager?.isBluetoothScoOn == false) {
            audioManager?.startBluetoothSco()
            audioManager?.isBluetoothScoOn = true
            Log.d(TAG, "Bluetooth SCO started")
        } else if (!enable && audioManager?.isBluetoothScoOn == true) {
            audioManager?.stopBluetoothSco()
            audioManager?.isBluetoothScoOn = false
            Log.d(TAG, "Bluetooth SCO stopped")
        }
    }

    private fun setSpeakerphoneOn(on: Boolean) {
        audioManager?.isSpeakerphoneOn = on
    }

    private fun setMicrophoneMute(on: Boolean) {
        audioManager?.isMicrophoneMute = on
    }
}
