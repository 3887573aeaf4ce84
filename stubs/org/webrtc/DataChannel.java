// Stand-in for org.webrtc.DataChannel (the served AAR is a native engine that runs on Android
// only): what one end sends reaches the end it is paired with in this process, on the signaling
// thread.
package org.webrtc;

import java.nio.ByteBuffer;

public class DataChannel {

    public static class Init {
        public boolean ordered = true;
    }

    public static class Buffer {
        public final ByteBuffer data;
        public final boolean binary;

        public Buffer(ByteBuffer data, boolean binary) {
            this.data = data;
            this.binary = binary;
        }
    }

    public interface Observer {
        void onBufferedAmountChange(long previousAmount);

        void onStateChange();

        void onMessage(Buffer buffer);
    }

    public enum State { CONNECTING, OPEN, CLOSING, CLOSED }

    private final String label;
    private volatile State state = State.CONNECTING;
    private volatile Observer observer;
    volatile DataChannel partner;

    DataChannel(String label) {
        this.label = label;
    }

    public String label() {
        return label;
    }

    public void registerObserver(Observer observer) {
        this.observer = observer;
    }

    public State state() {
        return state;
    }

    public long bufferedAmount() {
        return 0L;
    }

    public boolean send(Buffer buffer) {
        DataChannel to = partner;
        if (state != State.OPEN || to == null) return false;
        ByteBuffer src = buffer.data.duplicate();
        byte[] bytes = new byte[src.remaining()];
        src.get(bytes);
        boolean binary = buffer.binary;
        PeerConnection.runOnSignalingThread(() -> {
            Observer o = to.observer;
            if (to.state == State.OPEN && o != null) o.onMessage(new Buffer(ByteBuffer.wrap(bytes), binary));
        });
        return true;
    }

    public void close() {
        PeerConnection.runOnSignalingThread(this::closeBothEnds);
    }

    public void dispose() {
        observer = null;
    }

    void closeBothEnds() {
        setState(State.CLOSED);
        DataChannel to = partner;
        if (to != null) to.setState(State.CLOSED);
    }

    void setState(State newState) {
        if (state == newState) return;
        state = newState;
        Observer o = observer;
        if (o != null) o.onStateChange();
    }
}
