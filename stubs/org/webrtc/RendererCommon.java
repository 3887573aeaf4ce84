// Stand-in for org.webrtc.RendererCommon (the served AAR is a native engine that runs on Android
// only).
package org.webrtc;

public class RendererCommon {

    public interface RendererEvents {
        void onFirstFrameRendered();

        void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation);
    }

    private RendererCommon() {}
}
