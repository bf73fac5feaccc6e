// Stand-in for WebRTC (org.webrtc), whose library is native Android code that cannot load here: only the
// members the app calls, doing the plain work they imply, with no camera, codec or network.
package org.webrtc;

public interface EglBase {
    interface Context {}

    Context getEglBaseContext();

    void release();

    static EglBase create() {
        Context context = new Context() {};
        return new EglBase() {
            public Context getEglBaseContext() { return context; }
            public void release() {}
        };
    }
}
