// Stand-in for org.webrtc.DefaultVideoDecoderFactory (the served AAR is a native engine that runs
// on Android only).
package org.webrtc;

public class DefaultVideoDecoderFactory implements VideoDecoderFactory {

    public DefaultVideoDecoderFactory(EglBase.Context eglContext) {
    }
}
