// Stand-in for org.webrtc.VideoSource (the served AAR is a native engine that runs on Android only):
// capturers report to it, but no frames flow.
package org.webrtc;

public class VideoSource {

    private final CapturerObserver capturerObserver = new CapturerObserver() {
        @Override
        public void onCapturerStarted(boolean success) {
        }

        @Override
        public void onCapturerStopped() {
        }
    };

    VideoSource(boolean isScreencast) {
    }

    public CapturerObserver getCapturerObserver() {
        return capturerObserver;
    }

    public void setIsScreencast(boolean isScreencast) {
    }

    public void dispose() {
    }
}
