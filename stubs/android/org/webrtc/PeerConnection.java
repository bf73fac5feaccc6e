// Stand-in for WebRTC (org.webrtc), whose library is native Android code that cannot load here: only the
// members the app calls, doing the plain work they imply, with no camera, codec or network.
package org.webrtc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Keeps the descriptions that are set and moves its signalling state as a peer does. Once a local
 * description is set it gathers one local candidate, after the call has returned, on its own signalling
 * thread; it connects once both descriptions are set and a remote candidate has been added. A remote
 * description that offers media brings the remote tracks (onTrack). Other callbacks come at once, on the
 * calling thread.
 */
public class PeerConnection {
    private static final ExecutorService SIGNALING_THREAD = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "webrtc-signaling");
        thread.setDaemon(true);
        return thread;
    });
    /** What a peer sends when no limit is set and no network holds it back, in bits per second. */
    private static final long VIDEO_RATE_BPS = 2_500_000, AUDIO_RATE_BPS = 64_000;
    private static final int FRAME_RATE = 30, PACKET_BYTES = 1200;

    public enum SdpSemantics { PLAN_B, UNIFIED_PLAN }
    public enum ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }
    public enum KeyType { RSA, ECDSA }
    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }
    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }
    public enum IceGatheringState { NEW, GATHERING, COMPLETE }
    public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }

    public static class IceServer {
        public final String uri;

        IceServer(String uri) { this.uri = uri; }

        public static Builder builder(String uri) { return new Builder(uri); }

        public static class Builder {
            private final String uri;

            Builder(String uri) { this.uri = uri; }

            public IceServer createIceServer() { return new IceServer(uri); }
        }
    }

    public static class RTCConfiguration {
        public final List<IceServer> iceServers;
        public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;
        public ContinualGatheringPolicy continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE;
        public KeyType keyType = KeyType.ECDSA;

        public RTCConfiguration(List<IceServer> iceServers) { this.iceServers = iceServers; }
    }

    public interface Observer {
        void onSignalingChange(SignalingState state);
        void onIceConnectionChange(IceConnectionState state);
        void onIceConnectionReceivingChange(boolean receiving);
        void onIceGatheringChange(IceGatheringState state);
        void onIceCandidate(IceCandidate candidate);
        void onIceCandidatesRemoved(IceCandidate[] candidates);
        void onAddStream(MediaStream stream);
        void onRemoveStream(MediaStream stream);
        void onDataChannel(DataChannel channel);
        void onRenegotiationNeeded();
        default void onConnectionChange(PeerConnectionState state) {}
        default void onTrack(RtpTransceiver transceiver) {}
    }

    private final Observer observer;
    private final List<RtpSender> senders = new ArrayList<>();
    private final List<IceCandidate> remoteCandidates = new ArrayList<>();
    private final List<MediaStreamTrack> remoteTracks = new ArrayList<>();
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private SignalingState signalingState = SignalingState.STABLE;
    private PeerConnectionState connectionState = PeerConnectionState.NEW;
    private boolean gathering;
    private long connectedAt;

    PeerConnection(Observer observer) { this.observer = observer; }

    /**
     * Writes only a version line, one m-line per sender with payload type 96 and its msid, and a
     * type line; the SDP that WebRTC builds also carries ICE credentials, a fingerprint and codec
     * lines.
     */
    private String sdp(SessionDescription.Type type) {
        StringBuilder sdp = new StringBuilder("v=0\r\no=- " + PeerConnectionFactory.newId() + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        for (RtpSender sender : senders) {
            sdp.append("m=").append(sender.track().kind()).append(" 9 UDP/TLS/RTP/SAVPF 96\r\n")
                .append("a=msid:stream ").append(sender.track().id()).append("\r\n");
        }
        return sdp.append("a=type:").append(type.name().toLowerCase()).append("\r\n").toString();
    }

    /**
     * The constraints are ignored here, whereas WebRTC reads them, for example to offer to receive
     * audio or video when no local track asks for it.
     */
    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp(SessionDescription.Type.OFFER)));
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        if (signalingState != SignalingState.HAVE_REMOTE_OFFER) {
            sdpObserver.onCreateFailure("CreateAnswer called without a remote offer");
            return;
        }
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp(SessionDescription.Type.ANSWER)));
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription description) {
        SignalingState next = next(description.type, true);
        if (next == null) {
            sdpObserver.onSetFailure("Cannot set local " + description.type + " in state " + signalingState);
            return;
        }
        localDescription = description;
        sdpObserver.onSetSuccess();
        moveTo(next);
        if (!gathering && description.type != SessionDescription.Type.ROLLBACK) {
            gathering = true;
            SIGNALING_THREAD.execute(() -> {
                if (signalingState == SignalingState.CLOSED) return;
                observer.onIceGatheringChange(IceGatheringState.GATHERING);
                // The one candidate is a fixed loopback host address whatever ICE servers were
                // configured; WebRTC gathers its candidates from the network and from its STUN or
                // TURN servers.
                observer.onIceCandidate(new IceCandidate("0", 0, "candidate:1 1 udp 2122260223 127.0.0.1 9 typ host"));
                observer.onIceGatheringChange(IceGatheringState.COMPLETE);
            });
        }
        connectIfReady();
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription description) {
        SignalingState next = next(description.type, false);
        if (next == null) {
            sdpObserver.onSetFailure("Cannot set remote " + description.type + " in state " + signalingState);
            return;
        }
        remoteDescription = description;
        sdpObserver.onSetSuccess();
        moveTo(next);
        // Every setting makes new remote tracks and calls onTrack again for each msid line, even
        // one seen before; WebRTC reports a remote track only when it first appears.
        for (String line : description.description.split("\r\n")) {
            if (line.startsWith("a=msid:stream ")) {
                String id = line.substring("a=msid:stream ".length());
                boolean video = description.description.contains("m=video 9 UDP/TLS/RTP/SAVPF 96\r\na=msid:stream " + id);
                MediaStreamTrack track = video ? new VideoTrack("remote-" + id) : new AudioTrack("remote-" + id);
                remoteTracks.add(track);
                observer.onTrack(new RtpTransceiver(new RtpReceiver(track)));
            }
        }
        connectIfReady();
    }

    private SignalingState next(SessionDescription.Type type, boolean local) {
        if (signalingState == SignalingState.CLOSED) return null;
        switch (type) {
            case OFFER:
                if (signalingState == SignalingState.STABLE || signalingState == (local ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.HAVE_REMOTE_OFFER)) {
                    return local ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.HAVE_REMOTE_OFFER;
                }
                return null;
            case ANSWER:
            // A provisional answer is taken as final and returns to STABLE; WebRTC moves to
            // HAVE_LOCAL_PRANSWER or HAVE_REMOTE_PRANSWER and waits for the final answer.
            case PRANSWER:
                return signalingState == (local ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.HAVE_LOCAL_OFFER) ? SignalingState.STABLE : null;
            default:
                return SignalingState.STABLE;
        }
    }

    private void moveTo(SignalingState state) {
        if (state == signalingState) return;
        signalingState = state;
        observer.onSignalingChange(state);
    }

    private void connectIfReady() {
        if (signalingState != SignalingState.STABLE || localDescription == null || remoteDescription == null
            || remoteCandidates.isEmpty() || connectionState == PeerConnectionState.CONNECTED) return;
        observer.onIceConnectionChange(IceConnectionState.CHECKING);
        connectionState = PeerConnectionState.CONNECTING;
        observer.onConnectionChange(connectionState);
        observer.onIceConnectionChange(IceConnectionState.CONNECTED);
        connectionState = PeerConnectionState.CONNECTED;
        connectedAt = System.currentTimeMillis();
        observer.onConnectionChange(connectionState);
    }

    public SignalingState signalingState() { return signalingState; }
    public PeerConnectionState connectionState() { return connectionState; }
    public SessionDescription getLocalDescription() { return localDescription; }
    public SessionDescription getRemoteDescription() { return remoteDescription; }

    public boolean addIceCandidate(IceCandidate candidate) {
        if (remoteDescription == null) return false;
        remoteCandidates.add(candidate);
        connectIfReady();
        return true;
    }

    public RtpSender addTrack(MediaStreamTrack track) {
        RtpSender sender = new RtpSender(track);
        senders.add(sender);
        // Renegotiation is asked for only once connected; WebRTC asks for it after any added track
        // while signalling is stable, even before a connection exists.
        if (connectionState == PeerConnectionState.CONNECTED) observer.onRenegotiationNeeded();
        return sender;
    }

    public List<RtpSender> getSenders() { return senders; }

    /**
     * What a peer's statistics tell, from this connection's own state since it connected: with no
     * network nothing is lost, nor is there jitter or a round trip. Each remote track brings its media at
     * the rate a peer sends when nothing limits it; each enabled local track sends at its encoding's
     * limits, or at that rate while none is set.
     */
    public void getStats(RTCStatsCollectorCallback callback) {
        Map<String, RTCStats> stats = new HashMap<>();
        long now = System.currentTimeMillis();
        double timestampUs = now * 1000.0;
        long connectedFor = connectionState == PeerConnectionState.CONNECTED ? now - connectedAt : 0;
        long bytesReceived = 0;
        for (MediaStreamTrack track : remoteTracks) {
            boolean video = track.kind().equals(MediaStreamTrack.VIDEO_TRACK_KIND);
            long bytes = connectedFor * (video ? VIDEO_RATE_BPS : AUDIO_RATE_BPS) / 8000;
            bytesReceived += bytes;
            Map<String, Object> inbound = new HashMap<>();
            inbound.put("bytesReceived", bytes);
            inbound.put("packetsReceived", bytes / PACKET_BYTES);
            inbound.put("packetsLost", 0L);
            inbound.put("jitter", 0.0);
            if (video) inbound.put("framesDecoded", connectedFor * FRAME_RATE / 1000);
            stats.put("inbound-" + track.id(), new RTCStats(timestampUs, "inbound-rtp", inbound));
        }
        Map<String, Object> receiving = new HashMap<>();
        receiving.put("bytesReceived", bytesReceived);
        stats.put("track-receiving", new RTCStats(timestampUs, "track", receiving));
        for (RtpSender sender : senders) {
            if (!sender.track().enabled()) continue;
            boolean video = sender.track().kind().equals(MediaStreamTrack.VIDEO_TRACK_KIND);
            RtpParameters.Encoding encoding = sender.getParameters().encodings.get(0);
            long rate = encoding.maxBitrateBps != null ? encoding.maxBitrateBps : video ? VIDEO_RATE_BPS : AUDIO_RATE_BPS;
            Map<String, Object> outbound = new HashMap<>();
            outbound.put("bytesSent", connectedFor * rate / 8000);
            if (video) outbound.put("framesEncoded", connectedFor * (encoding.maxFramerate != null ? encoding.maxFramerate : FRAME_RATE) / 1000);
            stats.put("outbound-" + sender.track().id(), new RTCStats(timestampUs, "outbound-rtp", outbound));
        }
        Map<String, Object> pair = new HashMap<>();
        pair.put("nominated", connectionState == PeerConnectionState.CONNECTED);
        pair.put("currentRoundTripTime", 0.0);
        stats.put("candidate-pair", new RTCStats(timestampUs, "candidate-pair", pair));
        callback.onStatsDelivered(new RTCStatsReport(stats));
    }

    public void close() {
        if (signalingState == SignalingState.CLOSED) return;
        moveTo(SignalingState.CLOSED);
        observer.onIceConnectionChange(IceConnectionState.CLOSED);
        connectionState = PeerConnectionState.CLOSED;
        observer.onConnectionChange(connectionState);
    }

    public void dispose() {
        close();
        senders.clear();
    }
}
