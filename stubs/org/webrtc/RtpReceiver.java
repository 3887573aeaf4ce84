// Stand-in for org.webrtc.RtpReceiver (the served AAR is a native engine that runs on Android only).
package org.webrtc;

public class RtpReceiver {

    private final MediaStreamTrack track;

    RtpReceiver(MediaStreamTrack track) {
        this.track = track;
    }

    public MediaStreamTrack track() {
        return track;
    }
}
