// Stand-in for WebRTC (org.webrtc), whose library is native Android code that cannot load here: only the
// members the app calls, doing the plain work they imply, with no camera, codec or network.
package org.webrtc;

public interface CameraVideoCapturer extends VideoCapturer {
    interface CameraSwitchHandler {
        void onCameraSwitchDone(boolean isFrontCamera);
        void onCameraSwitchError(String error);
    }

    interface CameraEventsHandler {}

    void switchCamera(CameraSwitchHandler handler);
}
