// Stand-in for org.webrtc.VideoDecoderFactory (the served AAR is a native engine that runs on
// Android only). Media is silent, so no decoder is ever asked for.
package org.webrtc;

public interface VideoDecoderFactory {
}
