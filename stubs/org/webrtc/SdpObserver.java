// Stand-in for org.webrtc.SdpObserver (the served AAR is a native engine that runs on Android only).
package org.webrtc;

public interface SdpObserver {
    void onCreateSuccess(SessionDescription sdp);

    void onSetSuccess();

    void onCreateFailure(String error);

    void onSetFailure(String error);
}
