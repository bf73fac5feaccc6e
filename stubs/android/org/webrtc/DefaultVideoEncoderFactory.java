// Stand-in for WebRTC (org.webrtc), whose library is native Android code that cannot load here: only the
// members the app calls, doing the plain work they imply, with no camera, codec or network.
package org.webrtc;

public class DefaultVideoEncoderFactory implements VideoEncoderFactory {
    public DefaultVideoEncoderFactory(EglBase.Context context, boolean enableIntelVp8Encoder, boolean enableH264HighProfile) {}
}
