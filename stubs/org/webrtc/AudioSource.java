// Stand-in for org.webrtc.AudioSource (the served AAR is a native engine that runs on Android only):
// silent.
package org.webrtc;

public class AudioSource {

    AudioSource() {}

    public void dispose() {
    }
}
