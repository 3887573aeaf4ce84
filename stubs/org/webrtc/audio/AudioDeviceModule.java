// Stand-in for org.webrtc.audio.AudioDeviceModule (the served AAR is a native engine that runs on
// Android only). Media is silent, so the module records and plays nothing.
package org.webrtc.audio;

public interface AudioDeviceModule {
    void release();
}
