// Stand-in for org.webrtc.AudioTrack (the served AAR is a native engine that runs on Android only):
// silent.
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {

    AudioTrack(String id) {
        super(id);
    }

    @Override
    public String kind() {
        return "audio";
    }
}
