// Stand-in for org.webrtc.MediaStream (the served AAR is a native engine that runs on Android
// only): the remote tracks a peer connection received under one stream id.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaStream {

    public final List<AudioTrack> audioTracks = new ArrayList<>();
    public final List<VideoTrack> videoTracks = new ArrayList<>();
    private final String id;

    MediaStream(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    void add(MediaStreamTrack track) {
        if (track instanceof AudioTrack) audioTracks.add((AudioTrack) track);
        else if (track instanceof VideoTrack) videoTracks.add((VideoTrack) track);
    }
}
