// Stand-in for org.webrtc.VideoEncoderFactory (the served AAR is a native engine that runs on
// Android only). Media is silent, so no encoder is ever asked for.
package org.webrtc;

public interface VideoEncoderFactory {
}
