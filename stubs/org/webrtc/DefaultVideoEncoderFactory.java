// Stand-in for org.webrtc.DefaultVideoEncoderFactory (the served AAR is a native engine that runs
// on Android only).
package org.webrtc;

public class DefaultVideoEncoderFactory implements VideoEncoderFactory {

    public DefaultVideoEncoderFactory(EglBase.Context eglContext, boolean enableIntelVp8Encoder, boolean enableH264HighProfile) {
    }
}
