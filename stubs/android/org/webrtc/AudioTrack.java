// Stand-in for WebRTC (org.webrtc), whose library is native Android code that cannot load here: only the
// members the app calls, doing the plain work they imply, with no camera, codec or network.
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    AudioTrack(String id) { super(id, AUDIO_TRACK_KIND); }
}
