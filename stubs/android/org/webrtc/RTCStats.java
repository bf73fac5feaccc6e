// Stand-in for WebRTC (org.webrtc), whose library is native Android code that cannot load here: only the
// members the app calls, doing the plain work they imply, with no camera, codec or network.
package org.webrtc;

import java.util.Map;

public class RTCStats {
    private final double timestampUs;
    private final String type;
    private final Map<String, Object> members;

    RTCStats(double timestampUs, String type, Map<String, Object> members) {
        this.timestampUs = timestampUs;
        this.type = type;
        this.members = members;
    }

    /** When the statistics were taken, in microseconds. */
    public double getTimestampUs() { return timestampUs; }
    public String getType() { return type; }
    public Map<String, Object> getMembers() { return members; }
}
