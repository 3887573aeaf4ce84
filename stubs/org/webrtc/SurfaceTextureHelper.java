// Stand-in for org.webrtc.SurfaceTextureHelper (the served AAR is a native engine that runs on
// Android only). No frames pass through it.
package org.webrtc;

public class SurfaceTextureHelper {

    private SurfaceTextureHelper() {}

    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        return new SurfaceTextureHelper();
    }

    public void dispose() {
    }
}
