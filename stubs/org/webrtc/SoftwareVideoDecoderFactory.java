// Stand-in for org.webrtc.SoftwareVideoDecoderFactory (the served AAR is a native engine that runs
// on Android only).
package org.webrtc;

public class SoftwareVideoDecoderFactory implements VideoDecoderFactory {
}
