// Stand-in for org.webrtc.PeerConnection (the served AAR is a native engine that runs on Android
// only). Offers and answers are SDP text made from the connection's tracks and data channels; once
// both descriptions are set the connection reports connected and pairs with the connection in this
// process that holds the matching descriptions, so their data channels reach each other. Media is
// silent. Like the real engine, all work and every observer callback runs on one signaling thread.
package org.webrtc;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class PeerConnection {

    public enum IceTransportsType { NONE, RELAY, NOHOST, ALL }

    public enum TcpCandidatePolicy { ENABLED, DISABLED }

    public enum BundlePolicy { BALANCED, MAXBUNDLE, MAXCOMPAT }

    public enum RtcpMuxPolicy { NEGOTIATE, REQUIRE }

    public enum ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }

    public enum KeyType { RSA, ECDSA }

    public enum SdpSemantics { PLAN_B, UNIFIED_PLAN }

    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public static class IceServer {
        public final List<String> urls;
        public final String username;
        public final String password;

        private IceServer(List<String> urls, String username, String password) {
            this.urls = urls;
            this.username = username;
            this.password = password;
        }

        public static Builder builder(String url) {
            return new Builder(Collections.singletonList(url));
        }

        public static Builder builder(List<String> urls) {
            return new Builder(urls);
        }

        public static class Builder {
            private final List<String> urls;
            private String username = "";
            private String password = "";

            private Builder(List<String> urls) {
                this.urls = new ArrayList<>(urls);
            }

            public Builder setUsername(String username) {
                this.username = username;
                return this;
            }

            public Builder setPassword(String password) {
                this.password = password;
                return this;
            }

            public IceServer createIceServer() {
                return new IceServer(urls, username, password);
            }
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public IceTransportsType iceTransportsType = IceTransportsType.ALL;
        public TcpCandidatePolicy tcpCandidatePolicy = TcpCandidatePolicy.ENABLED;
        public BundlePolicy bundlePolicy = BundlePolicy.BALANCED;
        public RtcpMuxPolicy rtcpMuxPolicy = RtcpMuxPolicy.REQUIRE;
        public ContinualGatheringPolicy continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE;
        public KeyType keyType = KeyType.ECDSA;
        public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        default void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {}
    }

    private static volatile Thread signalingThread;
    private static final ExecutorService SIGNALING_THREAD = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "signaling_thread");
        t.setDaemon(true);
        signalingThread = t;
        return t;
    });
    private static final List<PeerConnection> LIVE = new ArrayList<>();
    private static final SecureRandom RANDOM = new SecureRandom();

    /** One m-line: a local sender and/or a receiver of one kind, or the data-channel association. */
    private static final class Section {
        final String kind;
        String mid;
        MediaStreamTrack track;
        List<String> streamIds = Collections.emptyList();
        String remoteDirection;
        String remoteStreamId;
        String remoteTrackId;
        MediaStreamTrack remoteTrack;

        Section(String kind) {
            this.kind = kind;
        }
    }

    private static final class ParsedSection {
        String kind;
        String mid;
        String direction = "sendrecv";
        String streamId;
        String trackId;
    }

    private final Observer observer;
    private final long sessionId = RANDOM.nextLong() & Long.MAX_VALUE;
    private final String fingerprint = randomFingerprint();
    private long sessionVersion = 1;
    private String iceUfrag = randomToken(8);
    private String icePwd = randomToken(24);
    private String gatheredUfrag;
    private boolean iceRestartPending = false;
    private List<Section> sections = new ArrayList<>();
    private final List<DataChannel> dataChannels = new ArrayList<>();
    private final Map<String, MediaStream> remoteStreams = new HashMap<>();
    private SessionDescription localDescription;
    private SessionDescription stableLocalDescription;
    private SessionDescription remoteDescription;
    private String remoteUfrag;
    private PeerConnection partner;
    private boolean closed = false;
    private volatile SignalingState signalingState = SignalingState.STABLE;
    private volatile IceConnectionState iceConnectionState = IceConnectionState.NEW;

    PeerConnection(Observer observer) {
        this.observer = observer;
        synchronized (LIVE) {
            LIVE.add(this);
        }
    }

    static void runOnSignalingThread(Runnable task) {
        SIGNALING_THREAD.execute(task);
    }

    /** Runs a call on the signaling thread and waits for it, as the real engine's proxies do. */
    static <T> T callOnSignalingThread(Callable<T> task) {
        if (Thread.currentThread() == signalingThread) {
            try {
                return task.call();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        Future<T> f = SIGNALING_THREAD.submit(task);
        try {
            return f.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RuntimeException(e);
        } catch (ExecutionException e) {
            throw new RuntimeException(e.getCause());
        }
    }

    public SignalingState signalingState() {
        return signalingState;
    }

    public IceConnectionState iceConnectionState() {
        return iceConnectionState;
    }

    public RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
        return callOnSignalingThread(() -> {
            Section target = null;
            for (Section s : sections) {
                if (s.kind.equals(track.kind()) && s.track == null && s.mid != null) {
                    target = s;
                    break;
                }
            }
            if (target == null) {
                target = new Section(track.kind());
                sections.add(target);
            }
            target.track = track;
            target.streamIds = new ArrayList<>(streamIds);
            return new RtpSender(track);
        });
    }

    public DataChannel createDataChannel(String label, DataChannel.Init init) {
        return callOnSignalingThread(() -> {
            DataChannel dc = new DataChannel(label);
            dataChannels.add(dc);
            if (findKind("application") == null) sections.add(new Section("application"));
            if (isConnected() && partner != null && partner.isConnected()) openChannels();
            return dc;
        });
    }

    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        runOnSignalingThread(() -> {
            if (closed) {
                sdpObserver.onCreateFailure("PeerConnection is closed.");
                return;
            }
            if (wants(constraints, "OfferToReceiveAudio") && findKind("audio") == null) sections.add(new Section("audio"));
            if (wants(constraints, "OfferToReceiveVideo") && findKind("video") == null) sections.add(new Section("video"));
            if (iceRestartPending) {
                iceUfrag = randomToken(8);
                icePwd = randomToken(24);
                iceRestartPending = false;
            }
            int nextMid = 0;
            for (Section s : sections) {
                if (s.mid != null && s.mid.matches("\\d+")) nextMid = Math.max(nextMid, Integer.parseInt(s.mid) + 1);
            }
            for (Section s : sections) {
                if (s.mid == null) s.mid = String.valueOf(nextMid++);
            }
            StringBuilder sdp = new StringBuilder(sessionHeader(sections));
            for (Section s : sections) {
                sdp.append(mediaSection(s, s.track != null ? "sendrecv" : "recvonly", "actpass"));
            }
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp.toString()));
        });
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        runOnSignalingThread(() -> {
            if (closed || signalingState != SignalingState.HAVE_REMOTE_OFFER) {
                sdpObserver.onCreateFailure("PeerConnection cannot create an answer in a state other than have-remote-offer or have-local-pranswer.");
                return;
            }
            List<Section> negotiated = new ArrayList<>();
            for (Section s : sections) {
                if (s.mid != null && s.remoteDirection != null) negotiated.add(s);
            }
            StringBuilder sdp = new StringBuilder(sessionHeader(negotiated));
            for (Section s : negotiated) {
                boolean remoteSends = s.remoteDirection.equals("sendrecv") || s.remoteDirection.equals("sendonly");
                boolean remoteReceives = s.remoteDirection.equals("sendrecv") || s.remoteDirection.equals("recvonly");
                boolean send = s.track != null && remoteReceives;
                String direction = send && remoteSends ? "sendrecv" : send ? "sendonly" : remoteSends ? "recvonly" : "inactive";
                sdp.append(mediaSection(s, direction, "active"));
            }
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp.toString()));
        });
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription desc) {
        runOnSignalingThread(() -> {
            SignalingState from = signalingState;
            if (closed) {
                sdpObserver.onSetFailure("PeerConnection is closed.");
                return;
            }
            if (desc.type == SessionDescription.Type.ROLLBACK) {
                if (from != SignalingState.HAVE_LOCAL_OFFER) {
                    sdpObserver.onSetFailure("Called in wrong state: " + from);
                    return;
                }
                localDescription = stableLocalDescription;
                changeSignalingState(SignalingState.STABLE);
                sdpObserver.onSetSuccess();
                return;
            }
            if (desc.type == SessionDescription.Type.OFFER && (from == SignalingState.STABLE || from == SignalingState.HAVE_LOCAL_OFFER)) {
                localDescription = desc;
                changeSignalingState(SignalingState.HAVE_LOCAL_OFFER);
            } else if (desc.type == SessionDescription.Type.ANSWER && from == SignalingState.HAVE_REMOTE_OFFER) {
                localDescription = desc;
                stableLocalDescription = desc;
                changeSignalingState(SignalingState.STABLE);
            } else {
                sdpObserver.onSetFailure("Called in wrong state: " + from);
                return;
            }
            sdpObserver.onSetSuccess();
            gatherCandidates();
            maybeConnect();
        });
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription desc) {
        runOnSignalingThread(() -> {
            SignalingState from = signalingState;
            List<ParsedSection> parsed = closed ? null : parse(desc.description);
            if (parsed == null) {
                sdpObserver.onSetFailure(closed ? "PeerConnection is closed." : "Failed to parse SessionDescription.");
                return;
            }
            if (desc.type == SessionDescription.Type.OFFER && (from == SignalingState.STABLE || from == SignalingState.HAVE_REMOTE_OFFER)) {
                associate(parsed);
                changeSignalingState(SignalingState.HAVE_REMOTE_OFFER);
            } else if (desc.type == SessionDescription.Type.ANSWER && from == SignalingState.HAVE_LOCAL_OFFER) {
                for (ParsedSection p : parsed) {
                    Section s = findMid(p.mid);
                    if (s != null) applyRemote(s, p);
                }
                stableLocalDescription = localDescription;
                changeSignalingState(SignalingState.STABLE);
            } else {
                sdpObserver.onSetFailure("Called in wrong state: " + from);
                return;
            }
            remoteDescription = desc;
            remoteUfrag = parseUfrag(desc.description);
            addRemoteTracks();
            sdpObserver.onSetSuccess();
            maybeConnect();
        });
    }

    public boolean addIceCandidate(IceCandidate candidate) {
        return callOnSignalingThread(() -> !closed && remoteDescription != null && candidate.sdp != null);
    }

    /** New ICE credentials go into the next offer. */
    public void restartIce() {
        runOnSignalingThread(() -> iceRestartPending = true);
    }

    public void close() {
        callOnSignalingThread(() -> {
            if (closed) return null;
            closed = true;
            for (DataChannel dc : dataChannels) dc.closeBothEnds();
            synchronized (LIVE) {
                LIVE.remove(this);
            }
            changeSignalingState(SignalingState.CLOSED);
            changeIceState(IceConnectionState.CLOSED);
            return null;
        });
    }

    public void dispose() {
        close();
    }

    private boolean isConnected() {
        return iceConnectionState == IceConnectionState.CONNECTED || iceConnectionState == IceConnectionState.COMPLETED;
    }

    private void changeSignalingState(SignalingState state) {
        if (signalingState == state) return;
        signalingState = state;
        observer.onSignalingChange(state);
    }

    private void changeIceState(IceConnectionState state) {
        if (iceConnectionState == state) return;
        iceConnectionState = state;
        observer.onIceConnectionChange(state);
    }

    private void maybeConnect() {
        if (closed || localDescription == null || remoteDescription == null || signalingState != SignalingState.STABLE) return;
        if (!isConnected()) {
            changeIceState(IceConnectionState.CHECKING);
            changeIceState(IceConnectionState.CONNECTED);
        }
        if (partner == null) {
            synchronized (LIVE) {
                for (PeerConnection other : LIVE) {
                    if (other != this && other.partner == null && Objects.equals(remoteUfrag, other.iceUfrag)
                            && Objects.equals(other.remoteUfrag, iceUfrag)) {
                        partner = other;
                        other.partner = this;
                        break;
                    }
                }
            }
        }
        if (partner != null && partner.isConnected()) {
            openChannels();
            partner.openChannels();
        }
    }

    /** Gives each local data channel a twin on the paired connection, then opens both. */
    private void openChannels() {
        for (DataChannel dc : new ArrayList<>(dataChannels)) {
            if (dc.partner != null || dc.state() == DataChannel.State.CLOSED) continue;
            DataChannel twin = new DataChannel(dc.label());
            twin.partner = dc;
            dc.partner = twin;
            partner.dataChannels.add(twin);
            partner.observer.onDataChannel(twin);
            dc.setState(DataChannel.State.OPEN);
            twin.setState(DataChannel.State.OPEN);
        }
    }

    private void gatherCandidates() {
        if (iceUfrag.equals(gatheredUfrag)) return;
        gatheredUfrag = iceUfrag;
        Section first = null;
        for (Section s : sections) {
            if (s.mid != null) {
                first = s;
                break;
            }
        }
        observer.onIceGatheringChange(IceGatheringState.GATHERING);
        if (first != null) {
            int port = 49152 + RANDOM.nextInt(16384);
            observer.onIceCandidate(new IceCandidate(first.mid, 0, "candidate:" + (RANDOM.nextInt(Integer.MAX_VALUE))
                    + " 1 udp 2122260223 127.0.0.1 " + port + " typ host generation 0 ufrag " + iceUfrag + " network-id 1"));
        }
        observer.onIceGatheringChange(IceGatheringState.COMPLETE);
    }

    /** Matches the remote offer's m-lines to local sections, in the offer's order. */
    private void associate(List<ParsedSection> parsed) {
        List<Section> ordered = new ArrayList<>();
        for (ParsedSection p : parsed) {
            Section s = findMid(p.mid);
            if (s == null) {
                for (Section c : sections) {
                    if (c.mid == null && c.kind.equals(p.kind) && !ordered.contains(c)) {
                        s = c;
                        break;
                    }
                }
            }
            if (s == null) s = new Section(p.kind);
            s.mid = p.mid;
            applyRemote(s, p);
            ordered.add(s);
        }
        for (Section s : sections) {
            if (!ordered.contains(s)) ordered.add(s);
        }
        sections = ordered;
    }

    private static void applyRemote(Section s, ParsedSection p) {
        s.remoteDirection = p.direction;
        s.remoteStreamId = p.streamId;
        s.remoteTrackId = p.trackId;
    }

    private void addRemoteTracks() {
        List<RtpReceiver> receivers = new ArrayList<>();
        List<MediaStream[]> streams = new ArrayList<>();
        for (Section s : sections) {
            boolean sends = "sendrecv".equals(s.remoteDirection) || "sendonly".equals(s.remoteDirection);
            if (!sends || s.remoteTrack != null || s.kind.equals("application")) continue;
            String id = s.remoteTrackId != null ? s.remoteTrackId : "remote_" + s.kind + "_" + s.mid;
            s.remoteTrack = s.kind.equals("audio") ? new AudioTrack(id) : new VideoTrack(id);
            MediaStream[] ofTrack = new MediaStream[0];
            if (s.remoteStreamId != null) {
                MediaStream stream = remoteStreams.get(s.remoteStreamId);
                if (stream == null) {
                    stream = new MediaStream(s.remoteStreamId);
                    remoteStreams.put(s.remoteStreamId, stream);
                }
                stream.add(s.remoteTrack);
                ofTrack = new MediaStream[]{stream};
            }
            receivers.add(new RtpReceiver(s.remoteTrack));
            streams.add(ofTrack);
        }
        for (int i = 0; i < receivers.size(); i++) {
            observer.onAddTrack(receivers.get(i), streams.get(i));
        }
    }

    private Section findMid(String mid) {
        for (Section s : sections) {
            if (s.mid != null && s.mid.equals(mid)) return s;
        }
        return null;
    }

    private Section findKind(String kind) {
        for (Section s : sections) {
            if (s.kind.equals(kind)) return s;
        }
        return null;
    }

    private static boolean wants(MediaConstraints constraints, String key) {
        if (constraints == null) return false;
        for (MediaConstraints.KeyValuePair kv : constraints.mandatory) {
            if (kv.getKey().equals(key) && "true".equals(kv.getValue())) return true;
        }
        return false;
    }

    private String sessionHeader(List<Section> included) {
        StringBuilder bundle = new StringBuilder("a=group:BUNDLE");
        Set<String> streamIds = new LinkedHashSet<>();
        for (Section s : included) {
            bundle.append(' ').append(s.mid);
            if (s.track != null) streamIds.addAll(s.streamIds);
        }
        return "v=0\r\n"
                + "o=- " + sessionId + " " + (sessionVersion++) + " IN IP4 127.0.0.1\r\n"
                + "s=-\r\n"
                + "t=0 0\r\n"
                + bundle + "\r\n"
                + "a=extmap-allow-mixed\r\n"
                + "a=msid-semantic: WMS" + (streamIds.isEmpty() ? "" : " " + String.join(" ", streamIds)) + "\r\n";
    }

    private String mediaSection(Section s, String direction, String setup) {
        StringBuilder m = new StringBuilder();
        switch (s.kind) {
            case "audio":
                m.append("m=audio 9 UDP/TLS/RTP/SAVPF 111\r\n");
                break;
            case "video":
                m.append("m=video 9 UDP/TLS/RTP/SAVPF 96\r\n");
                break;
            default:
                m.append("m=application 9 UDP/DTLS/SCTP webrtc-datachannel\r\n");
                break;
        }
        m.append("c=IN IP4 0.0.0.0\r\n");
        m.append("a=ice-ufrag:").append(iceUfrag).append("\r\n");
        m.append("a=ice-pwd:").append(icePwd).append("\r\n");
        m.append("a=ice-options:trickle\r\n");
        m.append("a=fingerprint:sha-256 ").append(fingerprint).append("\r\n");
        m.append("a=setup:").append(setup).append("\r\n");
        m.append("a=mid:").append(s.mid).append("\r\n");
        if (s.kind.equals("application")) {
            m.append("a=sctp-port:5000\r\n");
            m.append("a=max-message-size:262144\r\n");
            return m.toString();
        }
        m.append("a=").append(direction).append("\r\n");
        if (s.track != null && direction.startsWith("send")) {
            String streamId = s.streamIds.isEmpty() ? "-" : s.streamIds.get(0);
            m.append("a=msid:").append(streamId).append(' ').append(s.track.id()).append("\r\n");
        }
        m.append("a=rtcp-mux\r\n");
        if (s.kind.equals("audio")) {
            m.append("a=rtpmap:111 opus/48000/2\r\n");
            m.append("a=fmtp:111 minptime=10;useinbandfec=1\r\n");
        } else {
            m.append("a=rtpmap:96 VP8/90000\r\n");
            m.append("a=rtcp-fb:96 nack\r\n");
        }
        return m.toString();
    }

    /** The m-lines of an SDP text, or null when it is not SDP. */
    private static List<ParsedSection> parse(String sdp) {
        if (sdp == null || !sdp.startsWith("v=0")) return null;
        List<ParsedSection> out = new ArrayList<>();
        ParsedSection current = null;
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith("m=")) {
                current = new ParsedSection();
                int space = line.indexOf(' ');
                current.kind = line.substring(2, space > 0 ? space : line.length());
                current.mid = String.valueOf(out.size());
                out.add(current);
            } else if (current != null && line.startsWith("a=mid:")) {
                current.mid = line.substring(6).trim();
            } else if (current != null && line.startsWith("a=msid:")) {
                String[] parts = line.substring(7).trim().split(" ");
                current.streamId = parts[0].equals("-") ? null : parts[0];
                current.trackId = parts.length > 1 ? parts[1] : null;
            } else if (current != null && (line.equals("a=sendrecv") || line.equals("a=sendonly")
                    || line.equals("a=recvonly") || line.equals("a=inactive"))) {
                current.direction = line.substring(2);
            }
        }
        return out;
    }

    private static String parseUfrag(String sdp) {
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith("a=ice-ufrag:")) return line.substring(12).trim();
        }
        return null;
    }

    private static String randomToken(int length) {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) sb.append(chars.charAt(RANDOM.nextInt(chars.length())));
        return sb.toString();
    }

    private static String randomFingerprint() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 32; i++) {
            if (i > 0) sb.append(':');
            sb.append(String.format("%02X", RANDOM.nextInt(256)));
        }
        return sb.toString();
    }
}
