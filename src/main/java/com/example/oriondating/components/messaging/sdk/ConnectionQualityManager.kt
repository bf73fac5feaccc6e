package com.example.oriondating.components.messaging.sdk

import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlin.coroutines.CoroutineContext
import org.webrtc.PeerConnection
import org.webrtc.RTCStatsReport
import org.webrtc.RtpSender
import timber.log.Timber

/**
 * Enhanced ConnectionQualityManager that monitors network quality and adjusts call quality
 * based on connection stats including jitter and round-trip time.
 */
class ConnectionQualityManager(private val updateInterval: Long = 2000) : CoroutineScope {

    // Job and coroutine scope
    private var monitoringJob: Job? = null
    /**
     * With no monitoring job, each access creates a new Job, so separately launched coroutines
     * share no parent.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Default + (monitoringJob

            ?: Job())

    // PeerConnection instance
    private lateinit var peerConnection: PeerConnection

    // StateFlows for exposing connection quality and stats
    private val _connectionQuality = MutableStateFlow(ConnectionQuality.UNKNOWN)
    val connectionQuality: StateFlow<ConnectionQuality> = _connectionQuality.asStateFlow()

    private val _stats = MutableStateFlow(ConnectionStats())
    val stats: StateFlow<ConnectionStats> = _stats.asStateFlow()

    // Cached values for tracking changes
    private var lastQuality = ConnectionQuality.UNKNOWN
    private val lastStatsTimestamp = AtomicReference<Long>(0L)
    private val lastBytesReceived = AtomicReference<Long>(0L)

    // Listeners for connection quality changes
    // Copy-on-write: the stats callback notifies them on the library's thread while the UI adds or
    // clears.
    private var connectionQualityListeners: MutableList<ConnectionQualityListener> = CopyOnWriteArrayList()

    fun addConnectionQualityListener(listener: ConnectionQualityListener) {
        connectionQualityListeners.add(listener)
    }

    private fun removeConnectionQualityListener() {
        connectionQualityListeners = CopyOnWriteArrayList()
    }


    /**
     * Set the PeerConnection instance for monitoring
     */
    fun setPeerConnection(peerConnection: PeerConnection?) {
        // A null value is ignored, so any earlier connection stays in use.
        if (peerConnection == null) {
            Timber.tag("ConnectionQualityManager").e("PeerConnection is null")
            return
        }
        this.peerConnection = peerConnection
    }

    fun startMonitoring() {
        // This prevents a second polling loop from running alongside an active one.
        if (monitoringJob?.isActive == true) {
            Timber.tag("ConnectionQualityManager").d("Monitoring is already active")
            return
        }

        monitoringJob = launch {
            Timber.tag("ConnectionQualityManager").d("Starting connection quality monitoring...")
            while (isActive) {
                try {
                    // If setPeerConnection was never given a non-null value, this throws and the
                    // catch below reports UNKNOWN. The loop then keeps polling.
                    if (peerConnection.connectionState() == PeerConnection.PeerConnectionState.CONNECTED) {
                        // processStatsReport runs inside the getStats callback, not directly in
                        // this try block.
                        peerConnection.getStats { report -> processStatsReport(report) }
                    } else {
                        Timber.tag("ConnectionQualityManager")
                            .w("PeerConnection is not in a connected state")
                    }
                } catch (e: Exception) {
                    // This resets lastQuality as well, so the next successful analysis counts as a
                    // change and notifies listeners again. Listeners are not told about this
                    // UNKNOWN state.
                    _connectionQuality.value = ConnectionQuality.UNKNOWN
                    lastQuality = ConnectionQuality.UNKNOWN
                    Timber.tag("ConnectionQualityManager")
                        .e("Error analyzing stats: ${e.message}")
                }
                delay(updateInterval)
            }
        }
    }


    private fun processStatsReport(report: RTCStatsReport) {
        // Initialize metrics
        var jitter = 0.0
        var roundTripTime = 0.0
        var packetLossRate = 0.0
        var bitrateKbps = 0.0
        var frameRateEncoded = 0L
        var frameRateDecoded = 0L

        // Process all stats
        for (stats in report.statsMap.values) {
            // When several entries share a type, the last one iterated overwrites the earlier
            // values.
            when (stats.type) {
                "inbound-rtp" -> {
                    // Calculate packet loss rate
                    val packetsLost = stats.members["packetsLost"] as? Long ?: 0
                    // Defaulting received packets to 1 keeps the total above zero. For example, 5
                    // lost and 95 received gives a loss rate of 0.05.
                    val packetsReceived = stats.members["packetsReceived"] as? Long ?: 1
                    val totalPackets = packetsReceived + packetsLost
                    if (totalPackets > 0) {
                        packetLossRate = packetsLost.toDouble() / totalPackets
                    }

                    // Get jitter value
                    jitter = stats.members["jitter"] as? Double ?: 0.0
                    // Get frame rate metrics
                    frameRateDecoded = stats.members["framesDecoded"] as? Long ?: 0
                }

                "outbound-rtp" -> {
                    // Get frame rate metrics
                    frameRateEncoded = stats.members["framesEncoded"] as? Long ?: 0
                }

                "track" -> {
                    // Calculate current bitrate
                    val bytesReceived = stats.members["bytesReceived"] as? Long ?: 0
                    // The time of a stats object is its timestampUs, in microseconds; no member holds it.
                    val timestamp = (stats.timestampUs / 1000).toLong()

                    // Get previous values
                    val currentTimestamp = lastStatsTimestamp.getAndSet(timestamp)
                    // Both values are swapped in at once, so each track sample becomes the
                    // baseline for the next one.
                    val prevBytes = lastBytesReceived.getAndSet(bytesReceived)

                    // The first sample (stored 0) and any non-increasing timestamp leave the
                    // bitrate at 0. Timestamps are treated as milliseconds: 250,000 bytes over
                    // 2000 ms gives 1000 kbps.
                    if (currentTimestamp > 0 && timestamp > currentTimestamp) {
                        // Calculate bitrate in kbps
                        val elapsedTimeInSeconds = ((timestamp - currentTimestamp) / 1000.0)
                        if (elapsedTimeInSeconds > 0) {
                            val bytesReceivedDelta = bytesReceived - prevBytes
                            bitrateKbps = (bytesReceivedDelta * 8.0) / elapsedTimeInSeconds / 1000.0
                        }
                    }
                }

                "candidate-pair" -> {
                    // Get round-trip time if active
                    if (stats.members["nominated"] == true) {
                        // Only the nominated candidate pair supplies the round-trip time.
                        roundTripTime = stats.members["currentRoundTripTime"] as? Double ?: 0.0
                    }
                }
            }
        }

        // Update the stats state flow
        _stats.value = ConnectionStats(
            packetLossRate = packetLossRate,
            roundTripTime = roundTripTime,
            bitrateKbps = bitrateKbps,
            jitter = jitter
        )

        // Analyze connection quality based on metrics and update if changed
        analyzeConnectionQuality(packetLossRate, roundTripTime, bitrateKbps, jitter)
    }


    /**
     * Analyze all provided metrics to determine overall connection quality
     */
    private fun analyzeConnectionQuality(
        packetLossRate: Double,
        roundTripTime: Double,
        bitrateKbps: Double,
        jitter: Double
    ) {
        // Calculate a composite quality score using ITU-T G.107 E-model simplified approach

        // The stats give the round trip and jitter in seconds and the loss as a fraction; the model
        // below reads milliseconds and percent.
        val roundTripTimeMs = roundTripTime * 1000
        val jitterMs = jitter * 1000
        val packetLossPercent = packetLossRate * 100

        // Effective latency (network latency + processing)
        val effectiveLatency = roundTripTimeMs + 2 * packetLossPercent + jitterMs


        // Simplified R-factor calculation (ITU-T G.107 based)
        val rFactor = if (effectiveLatency < 160) {
            // Example: rtt 50 ms, loss 2 % and jitter 10 ms give an effective value of 64. The
            // R-factor is then 91.6, and 86.6 after loss. MOS comes to about 4.25.
            93.2 - (effectiveLatency / 40)
        } else {
            93.2 - (effectiveLatency / 120) - jitterMs
        }

        val finalRFactor = rFactor - packetLossPercent * 2.5

        // Convert R-factor to MOS score (Mean Opinion Score)
        val mos =
            1 + (0.035 * finalRFactor) + (0.000007 * finalRFactor * (finalRFactor - 60) * (100 - finalRFactor))

        // Determine quality level based on MOS and bitrate
        val newQuality = when {
            // Each tier needs both the MOS and the bitrate threshold. A zero bitrate, as on the
            // first sample or when there is no track stat, always yields POOR.
            mos >= 4.3 && bitrateKbps >= 2000 -> ConnectionQuality.EXCELLENT
            mos >= 3.7 && bitrateKbps >= 1000 -> ConnectionQuality.GOOD
            mos >= 3.1 && bitrateKbps >= 500 -> ConnectionQuality.FAIR
            mos < 3.1 -> ConnectionQuality.POOR
            else -> ConnectionQuality.POOR
        }

        // Only update if quality has changed
        if (newQuality != lastQuality) {
            _connectionQuality.value = newQuality
            lastQuality = newQuality
            Timber.tag("ConnectionQualityManager").d("Connection quality changed: $newQuality")

            // Notify all listeners
            connectionQualityListeners.forEach {
                it.onConnectionQualityChanged(newQuality)
            }

            // Adjust media quality parameters based on new connection quality
            adjustMediaQuality(newQuality)
        }
    }

    private fun adjustMediaQuality(quality: ConnectionQuality) {
        when (quality) {
            // Width and height appear only in the log. Only bitrate and frame rate are applied to
            // the encoding.
            ConnectionQuality.EXCELLENT -> setVideoQuality(3000, 1280, 720, 30)
            ConnectionQuality.GOOD -> setVideoQuality(2000, 960, 540, 30)
            ConnectionQuality.FAIR -> setVideoQuality(1000, 640, 480, 24)
            ConnectionQuality.POOR -> setVideoQuality(500, 320, 240, 15)
            ConnectionQuality.UNKNOWN -> setVideoQuality(1000, 640, 480, 24)
        }
    }


    enum class ConnectionQuality {
        UNKNOWN, POOR, FAIR, GOOD, EXCELLENT
    }


    /**
     * Get the local video sender
     */
    private fun getLocalVideoSender(): RtpSender? {
        // Senders without a track are skipped, and the first video sender wins.
        return peerConnection.senders?.firstOrNull { it.track()?.kind() == "video" }
    }

    /**
     * Get the local audio sender
     */
    private fun getLocalAudioSender(): RtpSender? {
        return peerConnection.senders?.firstOrNull { it.track()?.kind() == "audio" }
    }

    private fun setVideoQuality(
        maxBitrateKbps: Int, width: Int, height: Int, frameRate: Int
    ) {
        // Set video sender parameters
        getLocalVideoSender()?.let { sender ->
            val parameters = sender.parameters
            // Only the first encoding is changed, and any others keep their settings.
            val encoding = parameters.encodings.firstOrNull()

            if (encoding != null) {
                // Set bitrate constraints
                encoding.maxBitrateBps = maxBitrateKbps * 1000 // Convert to bps
                encoding.maxFramerate = frameRate
            }

            // Apply the parameters
            val success = sender.setParameters(parameters)
            if (success) {
                Timber.tag("ConnectionQualityManager")
                    .d("Set video quality to ${maxBitrateKbps}kbps, ${width}x${height} @ ${frameRate}fps")
            } else {
                Timber.tag("ConnectionQualityManager").e("Failed to set video quality parameters")
            }
        }

        // For audio, adjust based on the overall quality rather than specific parameters
        getLocalAudioSender()?.let { sender ->
            val parameters = sender.parameters
            val encoding = parameters.encodings.firstOrNull()

            if (encoding != null) {
                // Basic audio quality adjustment based on overall connection quality
                val audioBitrate = when {
                    // EXCELLENT and GOOD map to 64 kbps audio, FAIR and UNKNOWN to 32 kbps, and
                    // POOR to 16 kbps.
                    maxBitrateKbps >= 2000 -> 64000   // High quality
                    maxBitrateKbps >= 1000 -> 32000   // Medium quality
                    else -> 16000                     // Low quality
                }

                encoding.maxBitrateBps = audioBitrate
            }

            val success = sender.setParameters(parameters)
            if (!success) {
                Timber.tag("ConnectionQualityManager").e("Failed to set audio quality parameters")
            }
        }
    }

    fun stopMonitoring() {
        // Clearing the job lets a later startMonitoring launch a new loop.
        monitoringJob?.cancel()
        monitoringJob = null
        // Listeners have to be registered again after a restart.
        connectionQualityListeners.clear()
        Timber.tag("ConnectionQualityManager").d("Stopped monitoring and cleared listeners")
    }

    interface ConnectionQualityListener {
        fun onConnectionQualityChanged(quality: ConnectionQuality)
    }

    data class ConnectionStats(
        val packetLossRate: Double = 0.0,
        val roundTripTime: Double = 0.0,
        val bitrateKbps: Double = 0.0,
        val jitter: Double = 0.0
    )
}
