// Stand-in for org.webrtc.ScreenCapturerAndroid (the served AAR is a native engine that runs on
// Android only): reports start and stop and captures nothing, so no MediaProjection is taken.
package org.webrtc;

import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;

public class ScreenCapturerAndroid implements VideoCapturer {

    private CapturerObserver capturerObserver;
    private boolean capturing = false;

    public ScreenCapturerAndroid(Intent mediaProjectionPermissionResultData, MediaProjection.Callback mediaProjectionCallback) {
    }

    @Override
    public synchronized void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext, CapturerObserver capturerObserver) {
        this.capturerObserver = capturerObserver;
    }

    @Override
    public synchronized void startCapture(int width, int height, int framerate) {
        if (capturerObserver == null) throw new IllegalStateException("ScreenCapturerAndroid is not initialized.");
        capturing = true;
        capturerObserver.onCapturerStarted(true);
    }

    @Override
    public synchronized void stopCapture() {
        if (!capturing) return;
        capturing = false;
        capturerObserver.onCapturerStopped();
    }

    @Override
    public void dispose() {
        stopCapture();
    }

    @Override
    public boolean isScreencast() {
        return true;
    }
}
