// Stand-in for org.webrtc.CapturerObserver (the served AAR is a native engine that runs on Android
// only). Capturers produce no frames, so only start and stop are reported.
package org.webrtc;

public interface CapturerObserver {
    void onCapturerStarted(boolean success);

    void onCapturerStopped();
}
