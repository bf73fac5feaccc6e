// Stand-in for WebRTC (org.webrtc), whose library is native Android code that cannot load here: only the
// members the app calls, doing the plain work they imply, with no camera, codec or network.
package org.webrtc;

import android.content.Context;

/** Two cameras, "0" at the back and "1" at the front, as on a common phone. */
public class Camera2Enumerator {
    public Camera2Enumerator(Context context) {}

    public String[] getDeviceNames() { return new String[] {"0", "1"}; }
    public boolean isFrontFacing(String name) { return "1".equals(name); }
    public boolean isBackFacing(String name) { return "0".equals(name); }

    public CameraVideoCapturer createCapturer(String name, CameraVideoCapturer.CameraEventsHandler events) {
        return new CameraVideoCapturer() {
            private boolean front = isFrontFacing(name);
            private boolean capturing;

            public void initialize(SurfaceTextureHelper helper, Context context, CapturerObserver observer) {}
            public void startCapture(int width, int height, int framerate) { capturing = true; }
            public void stopCapture() { capturing = false; }
            public void dispose() { capturing = false; }

            public void switchCamera(CameraSwitchHandler handler) {
                front = !front;
                if (handler != null) handler.onCameraSwitchDone(front);
            }
        };
    }
}
