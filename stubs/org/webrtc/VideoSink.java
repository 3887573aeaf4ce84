// Stand-in for org.webrtc.VideoSink (the served AAR is a native engine that runs on Android only).
// No frames are produced, so it declares nothing.
package org.webrtc;

public interface VideoSink {
}
