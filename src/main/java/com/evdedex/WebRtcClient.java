package com.evdedex;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.google.firebase.database.FirebaseDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.AudioTrack;
import org.webrtc.DataChannel;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.RtpReceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoTrack;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * One peer connection of a voice or video call. Local media comes from the shared
 * WebRtcMediaProvider; offer, answer, ICE candidates and hangup travel as SYS_CALL_OFFER,
 * SYS_CALL_ANSWER, SYS_ICE_CANDIDATE and SYS_CALL_HANGUP system messages, which SyncRelayManager
 * hands back to the matching client on the other side; the first offer also waits in the realtime
 * database for SyncService.
 */
public class WebRtcClient {

    private static final String TAG = "WebRtcClient";
    private static final String STREAM_ID = "ARDAMS";
    // Local candidates gathered within this window go out as one SYS_ICE_CANDIDATE batch.
    private static final long ICE_BATCH_DELAY_MS = 200L;

    public interface WebRtcListener {
        void onCallReady();

        void onStatusChanged(String status);

        void onRemoteStreamAdded(String peerId, MediaStream stream);

        void onRemoteStreamRemoved(String peerId);

        void onCallEnded(String peerId, String reason);
    }

    // Peer-connection work runs in order on one thread; outgoing signals keep their order on
    // another, so an offer or answer always leaves before its candidates.
    private static final ExecutorService RTC_EXECUTOR = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "evdedex-call-rtc");
        t.setDaemon(true);
        return t;
    });
    private static final ScheduledExecutorService SIGNAL_EXECUTOR = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "evdedex-call-signal");
        t.setDaemon(true);
        return t;
    });

    private final Context context;
    private final String targetPeerId;
    private final String clientPeerId;
    private final String myPeerId;
    private final boolean isVideo;
    private final WebRtcListener listener;
    private final WebRtcMediaProvider mediaProvider;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private volatile boolean closed = false;
    private volatile boolean autoAnswer = false;

    // Touched only on RTC_EXECUTOR.
    private PeerConnection pc;
    private boolean answerRequested = false;
    private boolean answering = false;
    private boolean offerStarted = false;
    private boolean negotiated = false;
    private boolean remoteDescriptionSet = false;
    private boolean connectedReported = false;
    private String lastRemoteOfferSdp;
    private String lastRemoteAnswerSdp;
    private final List<IceCandidate> queuedRemoteCandidates = new ArrayList<>();
    private MediaStream remoteStream;
    private MediaStream heldRemoteStream; // the caller's, while its first offer waits for the user
    private VideoTrack remoteVideoTrack;
    private SurfaceViewRenderer remoteRenderer;

    private final List<IceCandidate> pendingLocalCandidates = new ArrayList<>();
    private boolean candidateFlushScheduled = false;

    public WebRtcClient(Context ctx, String peerId, boolean isVideo, boolean isInitiator, WebRtcListener listener) {
        this.context = ctx.getApplicationContext();
        this.targetPeerId = peerId;
        this.clientPeerId = SecurityHelper.getRawStaticUUID(peerId).toLowerCase();
        this.myPeerId = SecurityHelper.getRawStaticUUID(DeviceHelper.getDeviceID(context)).toLowerCase();
        this.isVideo = isVideo;
        this.listener = listener;
        this.mediaProvider = WebRtcMediaProvider.getInstance(context, isVideo);
        RTC_EXECUTOR.execute(this::initPeerConnection);
    }

    public String getClientPeerId() {
        return clientPeerId;
    }

    public void setAutoAnswer(boolean autoAnswer) {
        this.autoAnswer = autoAnswer;
    }

    /** Sends the offer once; later calls (a re-attached call screen) do nothing. */
    public void startCallAsInitiator() {
        RTC_EXECUTOR.execute(() -> {
            if (closed || pc == null || offerStarted) return;
            offerStarted = true;
            createAndSendOffer(true);
        });
    }

    /** Answers the offer if it is here, otherwise as soon as it arrives. */
    public void answerCallAsReceiver() {
        RTC_EXECUTOR.execute(() -> {
            answerRequested = true;
            maybeAnswer();
        });
    }

    public void applyInitialAudioMode() {
        try {
            AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (am == null) return;
            // Released by the call managers' abandonAudioFocus(null) at cleanup.
            am.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            am.setMode(AudioManager.MODE_IN_COMMUNICATION);
        } catch (Exception e) {
            Log.w(TAG, "Audio mode notice: " + e.getMessage());
        }
    }

    /**
     * The remote renderer shows this peer's video. The local preview belongs to the media provider,
     * which P2PVideoCallManager.attachRenderers hands it to.
     */
    public void setRenderers(SurfaceViewRenderer local, SurfaceViewRenderer remote) {
        if (remote == null) return;
        mainHandler.post(() -> {
            EglBase egl = mediaProvider.getEglBase();
            if (egl != null) {
                try {
                    remote.init(egl.getEglBaseContext(), null);
                } catch (IllegalStateException alreadyInitialized) {
                    // The screen may hand over the same renderer again.
                }
            }
            remote.setMirror(false);
            remote.setEnableHardwareScaler(true);
            RTC_EXECUTOR.execute(() -> {
                if (remoteVideoTrack != null && remoteRenderer != null) remoteVideoTrack.removeSink(remoteRenderer);
                remoteRenderer = remote;
                attachRemoteRenderer();
            });
        });
    }

    /** SYS_CALL_HANGUP as SyncRelayManager reads it: end_all ends the call for all, cascade for the inviter's branch. */
    public void sendHangupSignal(boolean endAll, boolean cascade) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("end_all", endAll);
            obj.put("cascade", cascade);
            obj.put("sender_id", myPeerId);
            sendSignal("SYS_CALL_HANGUP", obj.toString(), null);
        } catch (JSONException e) {
            Log.w(TAG, "Hangup signal notice: " + e.getMessage());
        }
    }

    public synchronized void close() {
        if (closed) return;
        closed = true;
        RTC_EXECUTOR.execute(() -> {
            if (remoteVideoTrack != null && remoteRenderer != null) {
                try { remoteVideoTrack.removeSink(remoteRenderer); } catch (Throwable ignored) {}
            }
            if (pc != null) {
                try {
                    pc.close();
                    pc.dispose();
                } catch (Throwable ignored) {}
                pc = null;
            }
            WebRtcMediaProvider.release();
        });
    }

    /** type is "SYS_CALL_OFFER" or "SYS_CALL_ANSWER"; a repeated description is ignored. */
    public void onRemoteSdpReceived(String type, String sdp) {
        if (sdp == null || sdp.trim().isEmpty()) return;
        RTC_EXECUTOR.execute(() -> {
            if (closed || pc == null) return;
            if ("SYS_CALL_OFFER".equals(type)) {
                applyRemoteOffer(sdp);
            } else if ("SYS_CALL_ANSWER".equals(type)) {
                applyRemoteAnswer(sdp);
            }
        });
    }

    /**
     * Takes a JSON array of candidates, an object with a "candidates" array, or one candidate
     * object, each {sdpMid, sdpMLineIndex, sdp, sender_id}, plain or Base64-wrapped. Candidates
     * wait until the remote description is set.
     */
    public void onRemoteIceCandidateBatchReceived(String json) {
        if (json == null || json.trim().isEmpty()) return;
        List<IceCandidate> candidates = parseCandidates(json);
        if (candidates.isEmpty()) return;
        RTC_EXECUTOR.execute(() -> {
            if (closed || pc == null) return;
            for (IceCandidate c : candidates) {
                if (remoteDescriptionSet) pc.addIceCandidate(c);
                else queuedRemoteCandidates.add(c);
            }
        });
    }

    /** After a network change: new ICE credentials and a fresh offer on an established call. */
    public void restartIce() {
        RTC_EXECUTOR.execute(() -> {
            if (closed || pc == null || !negotiated) return;
            pc.restartIce();
            if (pc.signalingState() == PeerConnection.SignalingState.STABLE) createAndSendOffer(false);
        });
    }

    private void initPeerConnection() {
        if (closed) return;
        try {
            PeerConnection.RTCConfiguration config = new PeerConnection.RTCConfiguration(CloudflareTurnManager.getIceServers(context));
            config.bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE;
            config.rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE;
            config.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY;
            config.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
            pc = mediaProvider.getPeerConnectionFactory().createPeerConnection(config, new PeerObserver());

            List<String> streamIds = Collections.singletonList(STREAM_ID);
            AudioTrack audio = mediaProvider.getLocalAudioTrack();
            if (audio != null) pc.addTrack(audio, streamIds);
            if (isVideo) {
                VideoTrack video = mediaProvider.getLocalVideoTrack();
                if (video != null) pc.addTrack(video, streamIds);
            }
            notifyListener(listener::onCallReady);
        } catch (Throwable t) {
            Log.e(TAG, "Peer connection setup failed: " + t.getMessage());
            notifyListener(() -> listener.onCallEnded(targetPeerId, "Call setup failed"));
        }
    }

    private MediaConstraints offerAnswerConstraints() {
        MediaConstraints constraints = new MediaConstraints();
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", String.valueOf(isVideo)));
        return constraints;
    }

    private void createAndSendOffer(boolean firstOffer) {
        pc.createOffer(new LoggingSdpObserver("createOffer") {
            @Override
            public void onCreateSuccess(SessionDescription offer) {
                RTC_EXECUTOR.execute(() -> {
                    if (closed || pc == null) return;
                    pc.setLocalDescription(new LoggingSdpObserver("setLocalOffer") {
                        @Override
                        public void onSetSuccess() {
                            String payload = sendDescription("SYS_CALL_OFFER", offer.description, firstOffer ? "Ringing..." : null);
                            if (firstOffer && payload != null) writeOfferForCallee(payload);
                        }
                    }, offer);
                });
            }
        }, offerAnswerConstraints());
    }

    private void maybeAnswer() {
        if (closed || pc == null || answering || !remoteDescriptionSet) return;
        if (pc.signalingState() != PeerConnection.SignalingState.HAVE_REMOTE_OFFER) return;
        // A first offer waits for the user to accept; later offers (ICE restarts) are answered at once.
        if (firstOfferWaits()) return;
        answering = true;
        if (heldRemoteStream != null) handOnRemoteStream(heldRemoteStream);
        heldRemoteStream = null;
        pc.createAnswer(new LoggingSdpObserver("createAnswer") {
            @Override
            public void onCreateSuccess(SessionDescription answer) {
                RTC_EXECUTOR.execute(() -> {
                    if (closed || pc == null) return;
                    pc.setLocalDescription(new LoggingSdpObserver("setLocalAnswer") {
                        @Override
                        public void onSetSuccess() {
                            RTC_EXECUTOR.execute(() -> negotiated = true);
                            sendDescription("SYS_CALL_ANSWER", answer.description, null);
                        }
                    }, answer);
                });
            }
        }, offerAnswerConstraints());
    }

    private void applyRemoteOffer(String sdp) {
        if (sdp.equals(lastRemoteOfferSdp)) return;
        if (pc.signalingState() == PeerConnection.SignalingState.HAVE_LOCAL_OFFER) {
            Log.w(TAG, "Remote offer ignored while the own offer to " + clientPeerId + " is pending");
            return;
        }
        lastRemoteOfferSdp = sdp;
        pc.setRemoteDescription(new LoggingSdpObserver("setRemoteOffer") {
            @Override
            public void onSetSuccess() {
                RTC_EXECUTOR.execute(() -> {
                    remoteDescriptionSet = true;
                    answering = false;
                    drainQueuedCandidates();
                    maybeAnswer();
                });
            }
        }, new SessionDescription(SessionDescription.Type.OFFER, sdp));
    }

    private void applyRemoteAnswer(String sdp) {
        if (sdp.equals(lastRemoteAnswerSdp)) return;
        if (pc.signalingState() != PeerConnection.SignalingState.HAVE_LOCAL_OFFER) return;
        lastRemoteAnswerSdp = sdp;
        pc.setRemoteDescription(new LoggingSdpObserver("setRemoteAnswer") {
            @Override
            public void onSetSuccess() {
                RTC_EXECUTOR.execute(() -> {
                    remoteDescriptionSet = true;
                    negotiated = true;
                    drainQueuedCandidates();
                });
            }
        }, new SessionDescription(SessionDescription.Type.ANSWER, sdp));
    }

    private void drainQueuedCandidates() {
        if (pc == null) return;
        for (IceCandidate c : queuedRemoteCandidates) pc.addIceCandidate(c);
        queuedRemoteCandidates.clear();
    }

    private List<IceCandidate> parseCandidates(String json) {
        List<IceCandidate> out = new ArrayList<>();
        try {
            String text = json.trim();
            if (!text.startsWith("{") && !text.startsWith("[")) {
                text = new String(Base64.decode(text, Base64.NO_WRAP), StandardCharsets.UTF_8).trim();
            }
            JSONArray list;
            if (text.startsWith("[")) {
                list = new JSONArray(text);
            } else {
                JSONObject obj = new JSONObject(text);
                list = obj.optJSONArray("candidates");
                if (list == null) list = new JSONArray().put(obj);
            }
            for (int i = 0; i < list.length(); i++) {
                JSONObject c = list.optJSONObject(i);
                if (c == null) continue;
                // A candidate from another call party must not reach this peer's connection.
                String sender = c.optString("sender_id", "");
                if (!sender.isEmpty() && !SecurityHelper.getRawStaticUUID(sender).toLowerCase().equals(clientPeerId)) continue;
                String sdp = c.optString("sdp", "");
                if (sdp.isEmpty()) continue;
                out.add(new IceCandidate(c.optString("sdpMid", "0"), c.optInt("sdpMLineIndex", 0), sdp));
            }
        } catch (Exception e) {
            Log.w(TAG, "Unreadable ICE candidate batch: " + e.getMessage());
        }
        return out;
    }

    /** Returns the signal's payload, or null if it could not be built. */
    private String sendDescription(String type, String sdp, String statusAfterSend) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("sdp", sdp);
            obj.put("sender_id", myPeerId);
            if ("SYS_CALL_OFFER".equals(type)) {
                obj.put("caller_id", myPeerId);
                obj.put("is_video", isVideo);
            }
            sendSignal(type, obj.toString(), statusAfterSend);
            return obj.toString();
        } catch (JSONException e) {
            Log.w(TAG, "Description signal notice: " + e.getMessage());
            return null;
        }
    }

    /**
     * The first offer also goes to webrtc_signaling/<callee>/offer, sealed to the callee, where
     * SyncService's global call listener reads it while the callee's relay poll is idle. The callee
     * still rings once: whichever copy, this or the relay's, comes second finds the call ringing.
     */
    private void writeOfferForCallee(String payload) {
        SIGNAL_EXECUTOR.execute(() -> {
            try {
                String sealed = SecurityHelper.encryptPayloadE2EE(context, payload, targetPeerId);
                if (sealed == null || sealed.isEmpty()) return;
                FirebaseAuthHelper.whenReady(() -> FirebaseDatabase.getInstance("https://sync-project.firebaseio.example/")
                        .getReference("webrtc_signaling").child(clientPeerId).child("offer").setValue(sealed));
            } catch (Throwable t) {
                Log.w(TAG, "Offer write failed: " + t.getMessage());
            }
        });
    }

    private void sendSignal(String type, String payload, String statusAfterSend) {
        SIGNAL_EXECUTOR.execute(() -> {
            try {
                NetworkHelper.sendSystemMsgAES(context, targetPeerId, type, payload);
                if (statusAfterSend != null) postStatus(statusAfterSend);
            } catch (Throwable t) {
                Log.w(TAG, type + " send failed: " + t.getMessage());
            }
        });
    }

    private void queueLocalCandidate(IceCandidate candidate) {
        synchronized (pendingLocalCandidates) {
            pendingLocalCandidates.add(candidate);
            if (candidateFlushScheduled) return;
            candidateFlushScheduled = true;
        }
        SIGNAL_EXECUTOR.schedule(this::flushLocalCandidates, ICE_BATCH_DELAY_MS, TimeUnit.MILLISECONDS);
    }

    private void flushLocalCandidates() {
        JSONArray batch = new JSONArray();
        try {
            synchronized (pendingLocalCandidates) {
                candidateFlushScheduled = false;
                for (IceCandidate c : pendingLocalCandidates) {
                    JSONObject obj = new JSONObject();
                    obj.put("sdpMid", c.sdpMid != null ? c.sdpMid : "0");
                    obj.put("sdpMLineIndex", c.sdpMLineIndex);
                    obj.put("sdp", c.sdp);
                    obj.put("sender_id", myPeerId);
                    batch.put(obj);
                }
                pendingLocalCandidates.clear();
            }
            if (closed || batch.length() == 0) return;
            NetworkHelper.sendSystemMsgAES(context, targetPeerId, "SYS_ICE_CANDIDATE", batch.toString());
        } catch (Throwable t) {
            Log.w(TAG, "ICE candidate send failed: " + t.getMessage());
        }
    }

    private void handleIceState(PeerConnection.IceConnectionState state) {
        if (closed) return;
        switch (state) {
            case CHECKING:
                postStatus("Connecting...");
                break;
            case CONNECTED:
            case COMPLETED:
                if (!connectedReported) {
                    connectedReported = true;
                    postStatus("Connected");
                }
                break;
            case DISCONNECTED:
                connectedReported = false;
                postStatus("Reconnecting...");
                break;
            case FAILED:
                notifyListener(() -> listener.onCallEnded(targetPeerId, "Connection lost"));
                break;
            default:
                break;
        }
    }

    private void handleRemoteTrack(RtpReceiver receiver, MediaStream[] streams) {
        if (closed) return;
        if (receiver != null && receiver.track() instanceof VideoTrack) {
            remoteVideoTrack = (VideoTrack) receiver.track();
            attachRemoteRenderer();
        }
        MediaStream stream = (streams != null && streams.length > 0) ? streams[0] : null;
        if (stream != null && stream != remoteStream) {
            remoteStream = stream;
            if (firstOfferWaits()) heldRemoteStream = stream;
            else handOnRemoteStream(stream);
        }
    }

    private boolean firstOfferWaits() {
        return lastRemoteOfferSdp != null && !autoAnswer && !answerRequested && !negotiated;
    }

    private void handOnRemoteStream(MediaStream stream) {
        notifyListener(() -> listener.onRemoteStreamAdded(targetPeerId, stream));
    }

    private void attachRemoteRenderer() {
        if (remoteVideoTrack == null || remoteRenderer == null) return;
        remoteVideoTrack.removeSink(remoteRenderer);
        remoteVideoTrack.addSink(remoteRenderer);
    }

    private void postStatus(String status) {
        notifyListener(() -> listener.onStatusChanged(status));
    }

    private void notifyListener(Runnable call) {
        mainHandler.post(() -> {
            if (!closed) call.run();
        });
    }

    private class PeerObserver implements PeerConnection.Observer {
        @Override public void onSignalingChange(PeerConnection.SignalingState newState) { }

        @Override
        public void onIceConnectionChange(PeerConnection.IceConnectionState newState) {
            RTC_EXECUTOR.execute(() -> handleIceState(newState));
        }

        @Override public void onIceConnectionReceivingChange(boolean receiving) { }
        @Override public void onIceGatheringChange(PeerConnection.IceGatheringState newState) { }

        @Override
        public void onIceCandidate(IceCandidate candidate) {
            if (!closed) queueLocalCandidate(candidate);
        }

        @Override public void onIceCandidatesRemoved(IceCandidate[] candidates) { }
        @Override public void onAddStream(MediaStream stream) { }

        @Override
        public void onRemoveStream(MediaStream stream) {
            notifyListener(() -> listener.onRemoteStreamRemoved(targetPeerId));
        }

        @Override public void onDataChannel(DataChannel dataChannel) { }
        @Override public void onRenegotiationNeeded() { }

        @Override
        public void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {
            RTC_EXECUTOR.execute(() -> handleRemoteTrack(receiver, mediaStreams));
        }
    }

    private static class LoggingSdpObserver implements SdpObserver {
        private final String step;

        LoggingSdpObserver(String step) {
            this.step = step;
        }

        @Override public void onCreateSuccess(SessionDescription sdp) { }
        @Override public void onSetSuccess() { }

        @Override
        public void onCreateFailure(String error) {
            Log.w(TAG, step + " failed: " + error);
        }

        @Override
        public void onSetFailure(String error) {
            Log.w(TAG, step + " failed: " + error);
        }
    }
}
