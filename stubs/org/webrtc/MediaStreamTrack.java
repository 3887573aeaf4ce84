// Stand-in for org.webrtc.MediaStreamTrack (the served AAR is a native engine that runs on Android
// only). Tracks carry no media.
package org.webrtc;

public abstract class MediaStreamTrack {

    private final String id;
    private volatile boolean enabled = true;

    MediaStreamTrack(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    public abstract String kind();

    public boolean enabled() {
        return enabled;
    }

    public boolean setEnabled(boolean enable) {
        enabled = enable;
        return true;
    }

    public void dispose() {
    }
}
