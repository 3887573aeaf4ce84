// Stand-in for org.webrtc.EglBase (the served AAR is a native engine that runs on Android only):
// renderers draw nothing, so no EGL context is made.
package org.webrtc;

public class EglBase {

    public interface Context {
    }

    private final Context eglBaseContext = new Context() {};

    private EglBase() {}

    public static EglBase create() {
        return new EglBase();
    }

    public Context getEglBaseContext() {
        return eglBaseContext;
    }

    public void release() {
    }
}
