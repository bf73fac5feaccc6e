// Stand-in for WebRTC (org.webrtc), whose library is native Android code that cannot load here: only the
// members the app calls, doing the plain work they imply, with no camera, codec or network.
package org.webrtc;

import android.content.Context;
import android.view.SurfaceView;

public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
    private boolean mirror;

    public SurfaceViewRenderer(Context context) { super(context); }

    public void init(EglBase.Context context, RendererCommon.RendererEvents events) {}
    public void setEnableHardwareScaler(boolean enabled) {}
    public void setMirror(boolean mirror) { this.mirror = mirror; }
    public boolean isMirrored() { return mirror; }
    public void setScalingType(RendererCommon.ScalingType type) {}
    public void release() {}
}
