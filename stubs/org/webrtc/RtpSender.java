// Stand-in for org.webrtc.RtpSender (the served AAR is a native engine that runs on Android only).
package org.webrtc;

public class RtpSender {

    private final MediaStreamTrack track;

    RtpSender(MediaStreamTrack track) {
        this.track = track;
    }

    public MediaStreamTrack track() {
        return track;
    }
}
