/*
 * Keeps one WebRTC data channel per remote device, keyed by the normalized peer id, and uses one
 * Firebase Realtime Database node per device as the signaling mailbox. Each side listens on its
 * own node and writes offers, answers and ICE candidates, encrypted for the peer, into the other
 * side's node. Callers open a channel through getOrCreateChannel or the
 * sendDataViaTier2/sendBinaryViaTier2 helpers, which create an initiator-side helper and then
 * block until the channel opens or a timeout passes. A process-wide inbox listener creates
 * answerer-side helpers when an offer or candidate arrives from a peer that has no channel yet.
 * Signaling payloads are decoded on one shared background thread, and received text and binary
 * messages go to a single static callback.
 */
package com.evdedex;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.DataChannel;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpReceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

public class WebRtcDataChannelHelper {

    private static final String TAG = "WebRtcDataChannelHelper";

    /**
     * Live helpers keyed by normalized peer id: getOrCreateChannel adds them and close removes
     * them. At most one helper per peer is kept here, and a closed one is replaced on the next
     * lookup.
     */
    private static final java.util.concurrent.ConcurrentHashMap<String, WebRtcDataChannelHelper> activeChannels = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * One daemon thread runs peer-connection setup and every decoded signaling value. SDP and
     * candidate handling for all peers therefore happens one item at a time, in submission order,
     * and never on the main thread.
     */
    private static final ExecutorService WEBRTC_EXECUTOR = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "evdedex-webrtc");
        t.setDaemon(true);
        return t;
    });

    /**
     * Receives decoded data-channel traffic. senderId is always the helper's normalized target
     * peer id, not a value read from the message.
     */
    public interface DataChannelCallback {
        void onMessageReceived(String senderId, String message);
        void onBinaryChunkReceived(String senderId, byte[] binaryData);
        void onChannelReady(String senderId);
    }

    /**
     * Single receiver for every channel. While it is null, incoming messages and ready events are
     * dropped, and replacing it affects all open channels at once.
     */
    private static DataChannelCallback globalDataCallback = null;

    public static void setGlobalDataCallback(DataChannelCallback callback) {
        globalDataCallback = callback;
    }

    // Global inbox listener: allows a receiver who is NOT currently in a call screen
    // to still accept DataChannel (Tier 2) signaling and receive unicast/broadcast immediately.
    private static DatabaseReference globalInboxRef = null;
    /**
     * Set together with globalInboxRef. When both are non-null the inbox is attached, and a plain
     * start call returns without doing anything.
     */
    private static ValueEventListener globalInboxListener = null;
    /**
     * Retries are posted to the main looper, so reattach attempts run on the main thread.
     */
    private static final android.os.Handler globalInboxRetryHandler = new android.os.Handler(android.os.Looper.getMainLooper());
    private static Runnable globalInboxRetryRunnable = null;
    /**
     * Backoff step for the inbox. It is reset to 0 once the listener attaches or any data arrives.
     */
    private static int globalInboxRetryAttempt = 0;

    /**
     * Can be called repeatedly. A null context is ignored, attachment waits for the auth helper,
     * and once attached, later calls return early because forceReattach is false.
     */
    public static synchronized void startGlobalIncomingSignaling(Context ctx) {
        final Context app = (ctx != null) ? ctx.getApplicationContext() : null;
        if (app == null) return;
        FirebaseAuthHelper.whenReady(() -> attachGlobalIncomingSignaling(app, false));
    }

    private static synchronized void attachGlobalIncomingSignaling(Context app, boolean forceReattach) {
        try {
            if (!forceReattach && globalInboxListener != null && globalInboxRef != null) return;

            // Reached only on a forced retry. The old listener is detached first, so two listeners
            // never fire on the same node.
            if (globalInboxListener != null && globalInboxRef != null) {
                try { globalInboxRef.removeEventListener(globalInboxListener); } catch (Throwable ignored) {}
                globalInboxListener = null;
                globalInboxRef = null;
            }

            // Uses the same normalization as peer ids elsewhere (raw id, lower-cased, trimmed), so
            // the node path matches what peers write to. An empty id schedules a retry instead of
            // attaching.
            String myId = SecurityHelper.getRawStaticUUID(DeviceHelper.getDeviceID(app)).toLowerCase().trim();
            if (myId.isEmpty()) {
                scheduleGlobalInboxReattach(app);
                return;
            }

            globalInboxRef = FirebaseDatabase.getInstance("https://signaling-db.example/")
                    .getReference("dc_signaling")
                    .child(myId);

            globalInboxListener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    // Any delivery proves the listener works, so the backoff restarts from 1 s.
                    globalInboxRetryAttempt = 0;
                    if (snapshot == null || !snapshot.exists()) return;
                    // This listener only spawns helpers and never removes entries. The created
                    // helper's own listener later reads the same offer and candidates and deletes
                    // them.
                    for (DataSnapshot child : snapshot.getChildren()) {
                        String key = child.getKey();
                        Object v = child.getValue();
                        if (key == null || v == null) continue;

                        // Candidates are pushed under dc_candidates with generated keys. Each
                        // child is passed on separately as dc_candidate, so a sender can be read
                        // from any one of them.
                        if ("dc_candidates".equals(key)) {
                            if (child.hasChildren()) {
                                for (DataSnapshot cSnap : child.getChildren()) {
                                    Object cVal = cSnap.getValue();
                                    if (cVal == null) continue;
                                    final String encCand = String.valueOf(cVal);
                                    WEBRTC_EXECUTOR.execute(() -> ensureAnswererForGlobalSignal(app, "dc_candidate", encCand));
                                }
                                continue;
                            }
                        }

                        final String k = key;
                        final String enc = String.valueOf(v);
                        // Decryption and channel creation run on the WebRTC executor, off the main
                        // thread.
                        WEBRTC_EXECUTOR.execute(() -> ensureAnswererForGlobalSignal(app, k, enc));
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    // Cancellation ends delivery, so a forced reattach is scheduled with backoff.
                    scheduleGlobalInboxReattach(app);
                }
            };

            globalInboxRef.addValueEventListener(globalInboxListener);
            globalInboxRetryAttempt = 0;
        } catch (Throwable ignored) {
            scheduleGlobalInboxReattach(app);
        }
    }

    private static void scheduleGlobalInboxReattach(Context app) {
        // Only one retry is pending at a time: a newer schedule cancels the previous runnable.
        if (globalInboxRetryRunnable != null) {
            globalInboxRetryHandler.removeCallbacks(globalInboxRetryRunnable);
        }
        // Exponential backoff: attempts 0 to 4 wait 1, 2, 4, 8 and 16 s. Every later attempt stays
        // at 16 s because the shift is capped at 4.
        long delay = Math.min(30000L, (1L << Math.min(globalInboxRetryAttempt, 4)) * 1000L);
        globalInboxRetryAttempt++;
        globalInboxRetryRunnable = () -> attachGlobalIncomingSignaling(app, true);
        globalInboxRetryHandler.postDelayed(globalInboxRetryRunnable, delay);
    }

    private static void ensureAnswererForGlobalSignal(Context app, String key, String encPayload) {
        if (encPayload == null || key == null) return;
        // Answers are ignored here; only an offer or a candidate from an unknown peer leads to
        // creating an answerer.
        if (!"dc_offer".equals(key) && !"dc_candidate".equals(key) && !"dc_candidates".equals(key)) return;

        try {
            String payload = SecurityHelper.decryptPayloadE2EE(app, encPayload);
            if (payload == null || payload.isEmpty()) return;
            JSONObject obj = new JSONObject(payload);
            // The sender is read from sender_id, then caller_id, then peer_id. Helpers of this
            // class write sender_id.
            String sender = obj.optString("sender_id", obj.optString("caller_id", obj.optString("peer_id", "")));
            sender = SecurityHelper.getRawStaticUUID(sender).toLowerCase().trim();
            if (sender.isEmpty()) return;

            String myId = SecurityHelper.getRawStaticUUID(DeviceHelper.getDeviceID(app)).toLowerCase().trim();
            // The device's own entries are skipped, so it never opens a channel to itself.
            if (sender.equals(myId)) return;

            // An existing helper already has its own inbox listener, which processes this entry.
            if (activeChannels.containsKey(sender)) return;

            // Respect local blocking (no listener creation for blocked peers)
            try {
                // If the block lookup throws, the error is ignored and creation goes ahead.
                if (LocalRepo.getInstance(app).isPeerBlocked(sender)) return;
            } catch (Throwable ignored) {}

            // Created as answerer (isInitiator false), so there is no local data channel and no
            // offer. It waits for the remote offer and adopts the channel through onDataChannel.
            getOrCreateChannel(app, sender, false);
        } catch (Throwable ignored) {
            // ignore malformed/unbound signaling
        }
    }

    private final Context context;
    private final String targetPeerId;
    private final String myPeerId;
    /**
     * Volatile and mutable because glare handling switches it to false after construction.
     */
    private volatile boolean isInitiator;

    /**
     * Native WebRTC objects. They are replaced on a glare rebuild and disposed in close, so any of
     * them may be null at a given moment.
     */
    private volatile PeerConnectionFactory pcf;
    private volatile EglBase eglBase;
    private volatile PeerConnection pc;
    private volatile DataChannel dataChannel;

    /**
     * Set only by the data-channel state observer when the state is OPEN. It is cleared on ICE
     * disconnect or failure, on a rebuild and on close, and the send methods poll it.
     */
    private volatile boolean isChannelReady = false;
    private volatile boolean isClosed = false;

    // Remote candidates queued until the remote description is set
    private final List<IceCandidate> queuedRemoteCandidates = new ArrayList<>();
    /**
     * Set once a remote offer or answer is applied. Until then incoming candidates are queued,
     * because WebRTC cannot add them without a remote description.
     */
    private volatile boolean isRemoteDescriptionSet = false;

    // Dedupe remote SDP to prevent loops
    private volatile String lastRemoteOfferSdp = null;
    /**
     * Last applied SDP texts. The value listener re-delivers the whole node on every change, so an
     * offer or answer seen again is ignored.
     */
    private volatile String lastRemoteAnswerSdp = null;

    // Firebase signaling
    private DatabaseReference inboxRef;
    /**
     * inboxRef is this device's node and outboxRef is the peer's node, both under dc_signaling.
     */
    private DatabaseReference outboxRef;
    private ValueEventListener signalingListener;

    /**
     * Per-helper retry posting on the main looper, separate from the global inbox retry.
     */
    private final Handler signalingRetryHandler = new Handler(Looper.getMainLooper());
    private Runnable signalingRetryRunnable;
    private int signalingRetryAttempt = 0;

    /**
     * Order matters: refs come first so the listener and senders have paths, then the listener,
     * then peer-connection setup queued on the executor. The constructor returns without waiting
     * for any of it.
     */
    private WebRtcDataChannelHelper(Context ctx, String targetPeerId, boolean isInitiator) {
        this.context = ctx;
        this.targetPeerId = targetPeerId;
        this.myPeerId = SecurityHelper.getRawStaticUUID(DeviceHelper.getDeviceID(ctx)).toLowerCase().trim();
        this.isInitiator = isInitiator;

        initDatabaseRefs();
        setupFirebaseSignaling();
        WEBRTC_EXECUTOR.execute(this::initPeerConnection);
    }

    /**
     * Lookup and creation are synchronized, so two callers for the same peer share one helper.
     * isInitiator applies only when a helper is created; an existing open helper is returned
     * unchanged whatever role was asked for. Example: the global inbox created an answerer for
     * peer P, so a later sendDataViaTier2 for P gets that answerer instead of a new initiator.
     */
    public static synchronized WebRtcDataChannelHelper getOrCreateChannel(Context ctx, String targetPeerId, boolean isInitiator) {
        String cleanTarget = SecurityHelper.getRawStaticUUID(targetPeerId).toLowerCase().trim();
        WebRtcDataChannelHelper helper = activeChannels.get(cleanTarget);
        if (helper == null || helper.isClosed) {
            helper = new WebRtcDataChannelHelper(ctx.getApplicationContext(), cleanTarget, isInitiator);
            activeChannels.put(cleanTarget, helper);
        }
        return helper;
    }

    /**
     * Read-only check that never creates a helper, so it returns false for unknown peers.
     */
    public static boolean isChannelOpen(String targetPeerId) {
        if (targetPeerId == null) return false;
        String cleanTarget = SecurityHelper.getRawStaticUUID(targetPeerId).toLowerCase().trim();
        WebRtcDataChannelHelper helper = activeChannels.get(cleanTarget);
        return (helper != null && helper.isChannelReady && !helper.isClosed);
    }

    // Warmup: establish the Tier 2 channel ahead of use
    public static void warmupChannel(Context ctx, String targetPeerId) {
        // Null or blank ids are ignored. Otherwise a later send can find the channel already open
        // instead of waiting through setup.
        if (ctx == null || targetPeerId == null || targetPeerId.trim().isEmpty()) return;
        // initiator = true => this side creates the data channel and sends the offer
        getOrCreateChannel(ctx, targetPeerId, true);
    }

    public static boolean sendDataViaTier2(Context ctx, String targetPeerId, String payload) {
        // Defaults to a 2500 ms wait with extended waiting allowed.
        return sendDataViaTier2(ctx, targetPeerId, payload, 2500L);
    }

    public static boolean sendDataViaTier2(Context ctx, String targetPeerId, String payload, long waitTimeoutMs) {
        return sendDataViaTier2(ctx, targetPeerId, payload, waitTimeoutMs, true);
    }

    public static boolean sendDataViaTier2(Context ctx, String targetPeerId, String payload, long waitTimeoutMs, boolean allowExtendedWait) {
        if (targetPeerId == null || payload == null || payload.trim().isEmpty()) return false;
        String cleanTarget = SecurityHelper.getRawStaticUUID(targetPeerId).toLowerCase().trim();
        // Always asks for an initiator, so the first send to a peer without a helper starts the
        // offer. The call blocks the calling thread until sendMessage returns.
        WebRtcDataChannelHelper helper = getOrCreateChannel(ctx, cleanTarget, true);
        return helper.sendMessage(payload, waitTimeoutMs, allowExtendedWait);
    }

    // Binary DataChannel transfer (Tier 2), bounded wait.
    public static boolean sendBinaryViaTier2(Context ctx, String targetPeerId, byte[] binaryData) {
        if (targetPeerId == null || binaryData == null || binaryData.length == 0) return false;
        String cleanTarget = SecurityHelper.getRawStaticUUID(targetPeerId).toLowerCase().trim();
        WebRtcDataChannelHelper helper = getOrCreateChannel(ctx, cleanTarget, true);
        // Uses a fixed 3000 ms base wait, which sendBinary may raise to 4000 ms while ICE is still
        // progressing.
        return helper.sendBinary(binaryData, 3000L);
    }

    private void initDatabaseRefs() {
        // Both refs are built lazily and then reused. This is called from the constructor and
        // again on every listener reattach.
        if (inboxRef != null && outboxRef != null) return;
        FirebaseDatabase db = FirebaseDatabase.getInstance("https://signaling-db.example/");
        if (inboxRef == null) inboxRef = db.getReference("dc_signaling").child(myPeerId);
        if (outboxRef == null) outboxRef = db.getReference("dc_signaling").child(targetPeerId);
    }

    private void initPeerConnection() {
        initPeerConnectionOnly();

        // Only the initiator creates the channel and the offer; the answerer receives the channel
        // through onDataChannel. The channel is ordered, so messages arrive in send order.
        if (isInitiator && pc != null) {
            DataChannel.Init dcInit = new DataChannel.Init();
            dcInit.ordered = true;
            dataChannel = pc.createDataChannel("p2p_data_tier2", dcInit);
            setupDataChannelObserver(dataChannel);
            createAndSendOffer();
        }
    }

    private void setupDataChannelObserver(DataChannel dc) {
        // Stores the channel on the helper as well, because the observer reads dataChannel to
        // decide readiness and the answer side only learns of the channel through this call.
        this.dataChannel = dc;
        dc.registerObserver(new DataChannel.Observer() {
            @Override
            public void onBufferedAmountChange(long previousAmount) { }

            @Override
            public void onStateChange() {
                boolean wasReady = isChannelReady;
                // Readiness is recomputed from the live channel state. Ready fires only on a
                // false-to-true transition, so a repeated OPEN report does not notify twice.
                isChannelReady = (dataChannel != null && dataChannel.state() == DataChannel.State.OPEN);
                if (isChannelReady && !wasReady) {
                    if (globalDataCallback != null) {
                        final String peer = targetPeerId;
                        // onChannelReady is posted to the main thread, while the message callbacks
                        // below run directly on the thread that delivers them.
                        new Handler(Looper.getMainLooper()).post(() -> {
                            try { globalDataCallback.onChannelReady(peer); } catch (Throwable ignored) {}
                        });
                    }
                }
            }

            @Override
            public void onMessage(DataChannel.Buffer buffer) {
                try {
                    ByteBuffer data = buffer.data;
                    // Copies the remaining bytes into a fresh array before handing them to the
                    // callback.
                    byte[] bytes = new byte[data.remaining()];
                    data.get(bytes);

                    // binary flag
                    if (buffer.binary) {
                        // Binary frames are passed through unchanged. Text frames are decoded as
                        // UTF-8, matching how sendMessage encodes them.
                        if (globalDataCallback != null) {
                            globalDataCallback.onBinaryChunkReceived(targetPeerId, bytes);
                        }
                    } else {
                        String msg = new String(bytes, StandardCharsets.UTF_8);
                        if (globalDataCallback != null) {
                            globalDataCallback.onMessageReceived(targetPeerId, msg);
                        }
                    }
                } catch (Throwable t) {
                    Log.w(TAG, "Tier 2 onMessage notice: " + t.getMessage());
                }
            }
        });
    }

    /**
     * The local description is set before the offer is written out. The offer is therefore
     * published only once this side is in HAVE_LOCAL_OFFER, the state handleRemoteSdp checks for
     * answers and glare.
     */
    private void createAndSendOffer() {
        if (pc == null) return;
        MediaConstraints sdpConstraints = new MediaConstraints();
        pc.createOffer(new SdpObserver() {
            @Override
            public void onCreateSuccess(SessionDescription sessionDescription) {
                pc.setLocalDescription(new SdpObserver() {
                    @Override public void onCreateSuccess(SessionDescription sdp) { }
                    @Override public void onSetSuccess() {
                        sendSdpToSignaling("dc_offer", sessionDescription);
                    }
                    @Override public void onCreateFailure(String s) { Log.w(TAG, "offer setLocal createFail: " + s); }
                    @Override public void onSetFailure(String s) { Log.w(TAG, "offer setLocal fail: " + s); }
                }, sessionDescription);
            }
            @Override public void onSetSuccess() { }
            @Override public void onCreateFailure(String s) { Log.w(TAG, "createOffer fail: " + s); }
            @Override public void onSetFailure(String s) { }
        }, sdpConstraints);
    }

    /**
     * Called only after a remote offer is applied. The answer is written to the peer's dc_answer
     * once it has become the local description.
     */
    private void createAndSendAnswer() {
        if (pc == null) return;
        MediaConstraints sdpConstraints = new MediaConstraints();
        pc.createAnswer(new SdpObserver() {
            @Override
            public void onCreateSuccess(SessionDescription sessionDescription) {
                pc.setLocalDescription(new SdpObserver() {
                    @Override public void onCreateSuccess(SessionDescription sdp) { }
                    @Override public void onSetSuccess() {
                        sendSdpToSignaling("dc_answer", sessionDescription);
                    }
                    @Override public void onCreateFailure(String s) { Log.w(TAG, "answer setLocal createFail: " + s); }
                    @Override public void onSetFailure(String s) { Log.w(TAG, "answer setLocal fail: " + s); }
                }, sessionDescription);
            }
            @Override public void onSetSuccess() { }
            @Override public void onCreateFailure(String s) { Log.w(TAG, "createAnswer fail: " + s); }
            @Override public void onSetFailure(String s) { }
        }, sdpConstraints);
    }

    private void setupFirebaseSignaling() {
        // Attachment is deferred until the auth helper reports ready.
        FirebaseAuthHelper.whenReady(this::attachSignalingListenerWithRetry);
    }

    /**
     * Synchronized, so a retry and a first attach cannot add two listeners; any previous listener
     * is removed before the new one is added. Does nothing once the helper is closed.
     */
    private synchronized void attachSignalingListenerWithRetry() {
        if (isClosed) return;
        try {
            initDatabaseRefs();
            if (signalingListener != null && inboxRef != null) {
                try { inboxRef.removeEventListener(signalingListener); } catch (Throwable ignored) {}
            }
            signalingListener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    if (isClosed) return;
                    signalingRetryAttempt = 0;
                    if (snapshot == null || !snapshot.exists()) return;

                    for (DataSnapshot child : snapshot.getChildren()) {
                        String key = child.getKey();
                        Object valObj = child.getValue();
                        if (key == null || valObj == null) continue;
                        // Kept so the entry can be deleted after it is handled, which stops it
                        // from being reprocessed on the next node change.
                        final DatabaseReference signalRef = child.getRef();

                        if ("dc_candidates".equals(key)) {
                            if (child.hasChildren()) {
                                for (DataSnapshot cSnap : child.getChildren()) {
                                    Object cVal = cSnap.getValue();
                                    if (cVal == null) continue;
                                    final String encCand = String.valueOf(cVal);
                                    // Each pushed candidate is decoded on its own with no ref. The
                                    // whole dc_candidates node is deleted right after the tasks
                                    // are queued.
                                    WEBRTC_EXECUTOR.execute(() -> processSignalingValue("dc_candidate", encCand, null));
                                }
                                safeRemove(signalRef);
                                continue;
                            }
                        }

                        final String k = key;
                        final String enc = String.valueOf(valObj);
                        // Decoding moves to the executor, so decryption and WebRTC calls stay off
                        // the main thread.
                        WEBRTC_EXECUTOR.execute(() -> processSignalingValue(k, enc, signalRef));
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    if (isClosed) return;
                    Log.w(TAG, "DC signaling cancelled: " + (databaseError != null ? databaseError.getMessage() : "unknown"));
                    scheduleSignalingReattach();
                }
            };

            inboxRef.addValueEventListener(signalingListener);
            signalingRetryAttempt = 0;
        } catch (Throwable ignored) {
            Log.w(TAG, "DC signaling setup error, will retry");
            scheduleSignalingReattach();
        }
    }

    /**
     * Decrypts, then dispatches by key. Offers and answers delete their database entry after
     * handling. A single dc_candidate never does, because the listener has already removed its
     * parent node.
     */
    private void processSignalingValue(String key, String encPayload, DatabaseReference ref) {
        if (isClosed) return;
        try {
            String payload = SecurityHelper.decryptPayloadE2EE(context, encPayload);
            if (payload == null || payload.isEmpty()) return;

            if ("dc_offer".equals(key)) {
                handleRemoteSdp(SessionDescription.Type.OFFER, payload);
                safeRemove(ref);
                return;
            }
            if ("dc_answer".equals(key)) {
                handleRemoteSdp(SessionDescription.Type.ANSWER, payload);
                safeRemove(ref);
                return;
            }
            if ("dc_candidate".equals(key)) {
                handleRemoteCandidate(payload);
                return;
            }
            if ("dc_candidates".equals(key)) {
                // Payload is either a single candidate or an object holding candidate arrays / numbered entries
                JSONObject obj = new JSONObject(payload);
                if (obj.has("sdp") || obj.has("sdpMid") || obj.has("sdpMLineIndex")) {
                    handleRemoteCandidate(payload);
                    safeRemove(ref);
                } else {
                    String[] arrKeys = new String[]{"dc_candidate", "candidate", "ice"};
                    for (String ak : arrKeys) {
                        JSONArray arr = obj.optJSONArray(ak);
                        if (arr != null) {
                            for (int i = 0; i < arr.length(); i++) {
                                handleRemoteCandidate(String.valueOf(arr.opt(i)));
                            }
                        }
                    }
                    // Only keys 0 through 9 are checked, so at most ten numbered entries are read
                    // from a bundle.
                    String[] numericKeys = new String[]{"0","1","2","3","4","5","6","7","8","9"};
                    for (String nk : numericKeys) {
                        Object nv = obj.opt(nk);
                        if (nv != null) handleRemoteCandidate(String.valueOf(nv));
                    }
                    safeRemove(ref);
                }
            }
        } catch (Throwable ignored) {
            // ignore malformed/unbound signaling, but don't crash
            Log.w(TAG, "DC signaling key error: " + key);
        }
    }

    /**
     * Same backoff as the global inbox: 1, 2, 4 and 8 s, then 16 s. It is skipped once closed, and
     * the runnable checks isClosed again because close can happen while it waits.
     */
    private void scheduleSignalingReattach() {
        if (isClosed) return;
        if (signalingRetryRunnable != null) signalingRetryHandler.removeCallbacks(signalingRetryRunnable);
        long delay = Math.min(30000L, (1L << Math.min(signalingRetryAttempt, 4)) * 1000L);
        signalingRetryAttempt++;
        signalingRetryRunnable = () -> {
            if (isClosed) return;
            attachSignalingListenerWithRetry();
        };
        signalingRetryHandler.postDelayed(signalingRetryRunnable, delay);
    }

    /**
     * Accepts a payload only when its sender_id (or caller_id) normalizes to this helper's target.
     * This drops entries in the device's shared inbox that belong to another peer's channel. A
     * missing or blank sender means rejection.
     */
    private boolean isPayloadFromExpectedPeer(JSONObject obj) {
        if (obj == null) return false;
        try {
            String sender = obj.optString("sender_id", obj.optString("caller_id", ""));
            if (sender == null || sender.trim().isEmpty()) return false;
            sender = SecurityHelper.getRawStaticUUID(sender).toLowerCase().trim();
            return !sender.isEmpty() && sender.equals(targetPeerId);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Null refs are ignored. If the form with a callback throws, a plain removeValue is tried.
     */
    private void safeRemove(DatabaseReference ref) {
        if (ref == null) return;
        try {
            ref.removeValue((error, r) -> {
                if (error != null) Log.w(TAG, "DC remove failed: " + error.getMessage());
            });
        } catch (Throwable ignored) {
            try { ref.removeValue(); } catch (Throwable ignored2) {}
        }
    }

    /**
     * A failed write is retried once with a plain setValue on the same ref, unless the helper
     * closed in the meantime. No further retries follow.
     */
    private void safeWrite(DatabaseReference ref, Object value, String tag) {
        if (ref == null || value == null || isClosed) return;
        try {
            ref.setValue(value, (error, r) -> {
                if (error != null) {
                    Log.w(TAG, "DC write failed (" + tag + "): " + error.getMessage());
                    if (!isClosed) {
                        try { r.setValue(value); } catch (Throwable ignored) {}
                    }
                }
            });
        } catch (Throwable ignored) {
            Log.w(TAG, "DC write exception (" + tag + ")");
        }
    }

    /**
     * Every SDP must come from the expected peer and carry non-empty sdp text, and repeats of the
     * last offer or answer are dropped. An answer is applied only while a local offer is pending;
     * in any other state it is ignored.
     */
    private void handleRemoteSdp(SessionDescription.Type type, String sdpJson) {
        if (pc == null || isClosed) return;
        try {
            if (sdpJson == null || sdpJson.trim().isEmpty()) return;
            JSONObject obj = new JSONObject(sdpJson);
            if (!isPayloadFromExpectedPeer(obj)) {
                Log.w(TAG, "Dropped DC SDP: sender/format mismatch");
                return;
            }
            String sdp = obj.optString("sdp", "");
            if (sdp == null || sdp.trim().isEmpty()) return;

            if (type == SessionDescription.Type.OFFER) {
                if (sdp.equals(lastRemoteOfferSdp)) return;
                lastRemoteOfferSdp = sdp;

                // Glare handling ONLY if we'd set a local offer
                if (pc.signalingState() == PeerConnection.SignalingState.HAVE_LOCAL_OFFER) {
                    // Glare means both sides sent offers; the id that sorts lower is polite and
                    // yields. Example: my id ab12 and target cd34 give a negative compareTo, so
                    // this side rolls back and answers. The other side compares cd34 with ab12,
                    // gets a positive result and keeps its offer.
                    boolean polite = myPeerId.compareTo(targetPeerId) < 0;
                    if (!polite) return; // impolite ignores remote offer
                    rollbackAndAnswer(sdp);
                    return;
                }
            } else if (type == SessionDescription.Type.ANSWER) {
                if (sdp.equals(lastRemoteAnswerSdp)) return;
                lastRemoteAnswerSdp = sdp;
                if (pc.signalingState() != PeerConnection.SignalingState.HAVE_LOCAL_OFFER) return;
            }

            setRemoteDescriptionAndAnswer(type, sdp);
        } catch (Throwable t) {
            Log.w(TAG, "handleRemoteSdp notice: " + t.getMessage());
        }
    }

    /**
     * After the remote description is set, queued candidates are drained. An answer is created
     * only for an offer, because an applied answer completes the exchange.
     */
    private void setRemoteDescriptionAndAnswer(SessionDescription.Type type, String remoteSdp) {
        if (pc == null || isClosed) return;
        SessionDescription desc = new SessionDescription(type, remoteSdp);

        pc.setRemoteDescription(new SdpObserver() {
            @Override public void onCreateSuccess(SessionDescription sdp) { }

            @Override
            public void onSetSuccess() {
                isRemoteDescriptionSet = true;
                drainQueuedCandidates();
                if (type == SessionDescription.Type.OFFER) {
                    createAndSendAnswer();
                }
            }

            @Override public void onCreateFailure(String s) { Log.w(TAG, "setRemoteDescription createFail: " + s); }
            @Override public void onSetFailure(String s) { Log.w(TAG, "setRemoteDescription fail: " + s); }
        }, desc);
    }

    /**
     * Switches this side to answerer, rolls back the pending local offer, then applies the remote
     * offer. If the rollback fails or throws, the whole connection is rebuilt instead.
     */
    private void rollbackAndAnswer(String remoteSdp) {
        if (pc == null || isClosed) return;
        isInitiator = false;
        try {
            pc.setLocalDescription(new SdpObserver() {
                @Override public void onCreateSuccess(SessionDescription sdp) { }
                @Override
                public void onSetSuccess() {
                    setRemoteDescriptionAndAnswer(SessionDescription.Type.OFFER, remoteSdp);
                }
                @Override
                public void onCreateFailure(String s) {
                    Log.w(TAG, "rollback createFail: " + s);
                    recreateAsAnswererAndHandleOffer(remoteSdp);
                }
                @Override
                public void onSetFailure(String s) {
                    Log.w(TAG, "rollback fail: " + s);
                    recreateAsAnswererAndHandleOffer(remoteSdp);
                }
            }, new SessionDescription(SessionDescription.Type.ROLLBACK, ""));
        } catch (Throwable t) {
            Log.w(TAG, "rollback exception: " + t.getMessage());
            recreateAsAnswererAndHandleOffer(remoteSdp);
        }
    }

    /**
     * Discards the current channel and connection and builds a fresh answerer connection.
     * queuedRemoteCandidates is not cleared, so candidates received earlier are added once the new
     * remote offer is set.
     */
    private synchronized void recreateAsAnswererAndHandleOffer(String remoteSdp) {
        try {
            if (dataChannel != null) { try { dataChannel.close(); } catch (Throwable ignored) {} dataChannel = null; }
            if (pc != null) { try { pc.close(); } catch (Throwable ignored) {} pc = null; }
            isChannelReady = false;
            isRemoteDescriptionSet = false;
            isInitiator = false;

            // pc is assigned inside initPeerConnectionOnly before setRemoteDescription below uses
            // it.
            initPeerConnectionOnly();
            SessionDescription desc = new SessionDescription(SessionDescription.Type.OFFER, remoteSdp);
            pc.setRemoteDescription(new SdpObserver() {
                @Override public void onCreateSuccess(SessionDescription sdp) { }
                @Override
                public void onSetSuccess() {
                    isRemoteDescriptionSet = true;
                    drainQueuedCandidates();
                    createAndSendAnswer();
                }
                @Override public void onCreateFailure(String s) { Log.w(TAG, "glare recreate createFail: " + s); }
                @Override public void onSetFailure(String s) { Log.w(TAG, "glare recreate setFail: " + s); }
            }, desc);
        } catch (Throwable t) {
            Log.w(TAG, "recreateAsAnswerer failed: " + t.getMessage());
        }
    }

    /**
     * Builds the factory and connection only, with no data channel. The factory is initialized on
     * each call, and any earlier EglBase is released before a new one is made. Here EglBase is
     * used only for the video codec factories.
     */
    private void initPeerConnectionOnly() {
        PeerConnectionFactory.InitializationOptions initOptions = PeerConnectionFactory.InitializationOptions.builder(context)
                .setEnableInternalTracer(false)
                .createInitializationOptions();
        PeerConnectionFactory.initialize(initOptions);

        if (eglBase != null) {
            try { eglBase.release(); } catch (Throwable ignored) { }
        }
        eglBase = EglBase.create();
        PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();
        options.disableNetworkMonitor = false;

        pcf = PeerConnectionFactory.builder()
                .setOptions(options)
                .setVideoEncoderFactory(new DefaultVideoEncoderFactory(eglBase.getEglBaseContext(), true, true))
                .setVideoDecoderFactory(new DefaultVideoDecoderFactory(eglBase.getEglBaseContext()))
                .createPeerConnectionFactory();

        // ICE servers come from the app's TURN helper. All candidate types, including TCP
        // candidates, are allowed, and gathering continues so new network paths keep producing
        // candidates.
        List<PeerConnection.IceServer> iceServers = CloudflareTurnManager.getIceServers(context);
        PeerConnection.RTCConfiguration rtcConfig = new PeerConnection.RTCConfiguration(iceServers);
        rtcConfig.iceTransportsType = PeerConnection.IceTransportsType.ALL;
        rtcConfig.tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.ENABLED;
        rtcConfig.bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE;
        rtcConfig.rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE;
        rtcConfig.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY;
        rtcConfig.keyType = PeerConnection.KeyType.ECDSA;
        rtcConfig.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;

        pc = pcf.createPeerConnection(rtcConfig, new PeerConnection.Observer() {
            @Override public void onSignalingChange(PeerConnection.SignalingState signalingState) { }

            @Override
            public void onIceConnectionChange(PeerConnection.IceConnectionState state) {
                // Losing ICE marks the channel not ready, so sends wait or fail. Readiness returns
                // only through the data-channel OPEN callback.
                if (state == PeerConnection.IceConnectionState.DISCONNECTED ||
                        state == PeerConnection.IceConnectionState.FAILED) {
                    isChannelReady = false;
                }
            }

            @Override public void onIceConnectionReceivingChange(boolean b) { }
            @Override public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) { }

            @Override
            public void onIceCandidate(IceCandidate candidate) {
                // Each local candidate is sent as soon as it is gathered rather than waiting for
                // gathering to finish.
                sendIceCandidate(candidate);
            }

            @Override public void onIceCandidatesRemoved(IceCandidate[] iceCandidates) { }
            @Override public void onAddStream(MediaStream mediaStream) { }
            @Override public void onRemoveStream(MediaStream mediaStream) { }

            @Override
            public void onDataChannel(DataChannel dc) {
                // Answer side: the initiator's channel arrives here and is adopted as this
                // helper's channel.
                setupDataChannelObserver(dc);
            }

            @Override public void onRenegotiationNeeded() { }
            @Override public void onAddTrack(RtpReceiver rtpReceiver, MediaStream[] mediaStreams) { }
        });
    }

    /**
     * A missing sdpMid becomes "0" and a missing index becomes 0. Empty candidate text or a wrong
     * sender drops the candidate.
     */
    private void handleRemoteCandidate(String candidateJson) {
        try {
            if (candidateJson == null || candidateJson.trim().isEmpty()) return;
            JSONObject obj = new JSONObject(candidateJson);
            if (!isPayloadFromExpectedPeer(obj)) return;
            String sdpMid = obj.optString("sdpMid", "0");
            int sdpMLineIndex = obj.optInt("sdpMLineIndex", 0);
            String sdp = obj.optString("sdp", "");
            if (sdp == null || sdp.trim().isEmpty()) return;

            IceCandidate candidate = new IceCandidate(sdpMid, sdpMLineIndex, sdp);

            boolean queued = false;
            // The check and the enqueue share the list lock with drainQueuedCandidates, and the
            // flag is set before draining. A candidate is therefore either queued before the drain
            // or added directly after it, never lost in between.
            synchronized (queuedRemoteCandidates) {
                if (pc == null || !isRemoteDescriptionSet) {
                    queuedRemoteCandidates.add(candidate);
                    queued = true;
                }
            }
            if (!queued && pc != null) {
                pc.addIceCandidate(candidate);
            }
        } catch (Throwable ignored) {
            Log.w(TAG, "handleRemoteCandidate notice");
        }
    }

    /**
     * Adds every queued candidate in arrival order and empties the list. A failing candidate is
     * skipped without stopping the rest.
     */
    private synchronized void drainQueuedCandidates() {
        if (pc == null || !isRemoteDescriptionSet) return;
        synchronized (queuedRemoteCandidates) {
            for (IceCandidate c : queuedRemoteCandidates) {
                try { pc.addIceCandidate(c); } catch (Throwable ignored) { }
            }
            queuedRemoteCandidates.clear();
        }
    }

    /**
     * Writes {type, sdp, sender_id}, encrypted for the target, to the peer's node under key,
     * replacing any earlier value at that key.
     */
    private void sendSdpToSignaling(String key, SessionDescription sdp) {
        try {
            if (sdp == null || outboxRef == null || isClosed) return;
            JSONObject obj = new JSONObject();
            obj.put("type", sdp.type != null ? sdp.type.canonicalForm() : key);
            obj.put("sdp", sdp.description != null ? sdp.description : "");
            obj.put("sender_id", myPeerId);

            String enc = SecurityHelper.encryptPayloadE2EE(context, obj.toString(), targetPeerId);
            if (enc == null || enc.isEmpty()) return;

            final String finalEnc = enc;
            // The write is deferred until the auth helper is ready.
            FirebaseAuthHelper.whenReady(() -> safeWrite(outboxRef.child(key), finalEnc, key));
        } catch (Throwable ignored) {
            Log.w(TAG, "sendSdpToSignaling notice");
        }
    }

    /**
     * Each candidate goes to a new push child under the peer's dc_candidates, so candidates
     * accumulate instead of overwriting each other.
     */
    private void sendIceCandidate(IceCandidate candidate) {
        try {
            if (candidate == null || outboxRef == null || isClosed) return;
            JSONObject obj = new JSONObject();
            obj.put("sdpMid", candidate.sdpMid != null ? candidate.sdpMid : "0");
            obj.put("sdpMLineIndex", candidate.sdpMLineIndex);
            obj.put("sdp", candidate.sdp != null ? candidate.sdp : "");
            obj.put("sender_id", myPeerId);

            String enc = SecurityHelper.encryptPayloadE2EE(context, obj.toString(), targetPeerId);
            if (enc == null || enc.isEmpty()) return;

            final String finalEnc = enc;
            FirebaseAuthHelper.whenReady(() -> safeWrite(outboxRef.child("dc_candidates").push(), finalEnc, "dc_candidate"));
        } catch (Throwable ignored) {
            Log.w(TAG, "sendIceCandidate notice");
        }
    }

    public boolean sendMessage(String message, long waitTimeoutMs) {
        return sendMessage(message, waitTimeoutMs, true);
    }

    /**
     * Blocks the calling thread, polling every 40 ms until the channel is ready, the wait ends,
     * the helper closes, or ICE has failed or closed. With extended wait, an unready channel gets
     * at least 3000 ms when the connection is not built yet or its ICE state is NEW, CHECKING or
     * CONNECTED. Example: 2500 ms requested with ICE CHECKING allows up to 3000 ms.
     */
    public boolean sendMessage(String message, long waitTimeoutMs, boolean allowExtendedWait) {
        if (message == null || message.trim().isEmpty()) return false;

        long start = System.currentTimeMillis();
        long effectiveWait = waitTimeoutMs;
        if (allowExtendedWait) {
            try {
                if (!isChannelReady && !isClosed) {
                    if (pc == null) {
                        effectiveWait = Math.max(waitTimeoutMs, 3000L);
                    } else {
                        PeerConnection.IceConnectionState ice = pc.iceConnectionState();
                        if (ice == PeerConnection.IceConnectionState.NEW ||
                                ice == PeerConnection.IceConnectionState.CHECKING ||
                                ice == PeerConnection.IceConnectionState.CONNECTED) {
                            effectiveWait = Math.max(waitTimeoutMs, 3000L);
                        }
                    }
                }
            } catch (Throwable ignored) {}
        }

        while (!isChannelReady && (System.currentTimeMillis() - start) < effectiveWait) {
            if (isClosed) return false;
            // bail early if ICE already failed or closed
            try {
                if (pc != null) {
                    PeerConnection.IceConnectionState ice = pc.iceConnectionState();
                    if (ice == PeerConnection.IceConnectionState.FAILED) break;
                    if (ice == PeerConnection.IceConnectionState.CLOSED) break;
                }
            } catch (Throwable ignored) {}
            try { Thread.sleep(40); } catch (InterruptedException ignored) { }
        }

        if (!isChannelReady || dataChannel == null || dataChannel.state() != DataChannel.State.OPEN) return false;

        try {
            // With more than 1 MiB already buffered, it pauses once for 50 ms and then sends
            // regardless.
            if (dataChannel.bufferedAmount() > 1_048_576) {
                try { Thread.sleep(50); } catch (InterruptedException ignored) {}
            }
            byte[] bytes = message.getBytes(StandardCharsets.UTF_8);
            ByteBuffer buf = ByteBuffer.wrap(bytes);
            boolean sent = dataChannel.send(new DataChannel.Buffer(buf, false));
            Log.d(TAG, "Tier2 send ok peer=" + targetPeerId + " bytes=" + bytes.length + " at=" + System.currentTimeMillis() + " result=" + sent);
            return sent;
        } catch (Throwable ignored) {
            return false;
        }
    }

    // Binary send (bounded wait)
    public boolean sendBinary(byte[] binaryData, long waitTimeoutMs) {
        // Uses the same polling as sendMessage. The extension here is always considered, needs an
        // existing connection, and gives at least 4000 ms.
        if (binaryData == null || binaryData.length == 0) return false;
        long start = System.currentTimeMillis();
        long effectiveWait = waitTimeoutMs;
        try {
            if (!isChannelReady && pc != null) {
                PeerConnection.IceConnectionState ice = pc.iceConnectionState();
                if (ice == PeerConnection.IceConnectionState.NEW ||
                        ice == PeerConnection.IceConnectionState.CHECKING ||
                        ice == PeerConnection.IceConnectionState.CONNECTED) {
                    effectiveWait = Math.max(waitTimeoutMs, 4000L);
                }
            }
        } catch (Throwable ignored) {}

        while (!isChannelReady && (System.currentTimeMillis() - start) < effectiveWait) {
            if (isClosed) return false;
            try {
                if (pc != null) {
                    PeerConnection.IceConnectionState ice = pc.iceConnectionState();
                    if (ice == PeerConnection.IceConnectionState.FAILED) break;
                    if (ice == PeerConnection.IceConnectionState.CLOSED) break;
                }
            } catch (Throwable ignored) {}
            try { Thread.sleep(40); } catch (InterruptedException ignored) { }
        }
        if (!isChannelReady || dataChannel == null || dataChannel.state() != DataChannel.State.OPEN) return false;

        try {
            // Backpressure: wait while more than 2MB is buffered
            while (dataChannel.bufferedAmount() > 2_097_152 && (System.currentTimeMillis() - start) < waitTimeoutMs) {
                try { Thread.sleep(30); } catch (InterruptedException ignored) {}
            }
            ByteBuffer buf = ByteBuffer.wrap(binaryData);
            // binary=true
            return dataChannel.send(new DataChannel.Buffer(buf, true));
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Idempotent and synchronized. Flags are set first so listener callbacks, retries and waiting
     * senders stop. Native objects are then released in order (channel, connection, factory,
     * EglBase), and the helper leaves the map so the next lookup creates a fresh one.
     */
    public synchronized void close() {
        if (isClosed) return;
        isClosed = true;
        isChannelReady = false;

        if (signalingRetryRunnable != null) {
            signalingRetryHandler.removeCallbacks(signalingRetryRunnable);
            signalingRetryRunnable = null;
        }

        try {
            if (inboxRef != null && signalingListener != null) {
                inboxRef.removeEventListener(signalingListener);
            }
        } catch (Throwable ignored) {}

        // The signaling nodes are left: each device's node also holds other peers' pending
        // signals, and the entries this channel handled were removed as they came in.

        if (dataChannel != null) {
            try { dataChannel.close(); dataChannel.dispose(); } catch (Throwable ignored) { }
            dataChannel = null;
        }
        if (pc != null) {
            try { pc.close(); pc.dispose(); } catch (Throwable ignored) { }
            pc = null;
        }
        if (pcf != null) {
            try { pcf.dispose(); } catch (Throwable ignored) { }
            pcf = null;
        }
        if (eglBase != null) {
            try { eglBase.release(); } catch (Throwable ignored) { }
            eglBase = null;
        }
        activeChannels.remove(targetPeerId);
    }
}
