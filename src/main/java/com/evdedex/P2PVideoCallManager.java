/*
 * Runs one peer-to-peer video call at a time, possibly with several participants, from ringing
 * through connection to teardown. The static entry points initiateVideoCall and
 * receiveIncomingVideoCall build the instance held in activeVideoCallInstance. That instance
 * creates one WebRtcClient per remote peer, keyed by the lower-cased
 * SecurityHelper.getRawStaticUUID form of the peer id, and receives every client's callbacks
 * through WebRtcListener. The participant list, client map, screen-share lock and call flags are
 * read by VideoCallActivity and changed from both the main thread and background threads.
 * endCallAndCleanup runs at most once per instance: it logs the call, hangs up and closes every
 * client, and clears the static instance so a new call can start.
 */
package com.evdedex;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import org.webrtc.MediaStream;
import org.webrtc.SurfaceViewRenderer;

/**
 * Serves as the WebRtcListener for every client it creates, so one set of callbacks handles all
 * peer connections and the peerId argument tells which connection fired.
 */
public class P2PVideoCallManager implements SensorEventListener, WebRtcClient.WebRtcListener {
    private static final String TAG = "P2PVideoCallManager";
    
    private final Context context;
    private final String peerId;
    private final String peerName;
    private final String peerPhone;
    private final boolean isIncoming;

    /**
     * Each entry maps "id", "name" and "phone" for a remote peer. The constructor adds the first
     * peer, and this device is not added. Iteration must hold the list's own lock, as
     * getParticipantsList and removeParticipantById do, because synchronizedList only guards
     * single calls.
     */
    private final java.util.List<java.util.HashMap<String, String>> participantsList = java.util.Collections.synchronizedList(new java.util.ArrayList<>());

    /**
     * Stored under client.getClientPeerId(), but getPeerClientFor and removePeerClient look up the
     * lower-cased getRawStaticUUID form, so the two must produce the same key for lookups and
     * removals to work. A concurrent map lets callbacks add or remove clients while other threads
     * iterate.
     */
    private final java.util.Map<String, WebRtcClient> peerClients = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * The client for the peer given to the constructor; it is also an entry in peerClients.
     * attachRenderers binds the activity's views to it, and it becomes null when that peer leaves
     * or cleanup runs.
     */
    private WebRtcClient primaryClient;
    
    /**
     * True on the side that placed the call; it selects the hangup flags in endCallAndCleanup and
     * stops a CASCADE end from shutting down the caller.
     */
    private boolean sessionInitiator = false;
    /**
     * On the receiving side this is the caller's normalized id, and onPeerCallEnded compares it
     * with the id of a leaving peer; on the calling side it stays null.
     */
    private String myInviterId = null;
    /**
     * Normalized ids of peers that this device added through invitePeerToOngoingVideoCall; a
     * non-initiator sets the notify-host flag on the hangup it sends to these peers.
     */
    private final java.util.HashSet<String> invitedByMePeers = new java.util.HashSet<>();
    
    /**
     * The one current call, set by the two static entry points and cleared as the last step of
     * endCallAndCleanup; the ringback and timeout runnables check it to see that the call still
     * exists.
     */
    private static P2PVideoCallManager activeVideoCallInstance = null;

    
    private android.media.AudioManager audioManager;
    private Sensor proximitySensor;
    private SensorManager sensorManager;
    private PowerManager.WakeLock proximityWakeLock;
    
    private ToneGenerator toneGenerator;
    /**
     * Each timer uses its own main-looper Handler, so removeCallbacksAndMessages(null) on one
     * cancels only that timer's pending runnables.
     */
    private final Handler outgoingRingbackHandler = new Handler(android.os.Looper.getMainLooper());
    private Runnable outgoingRingbackRunnable;
    private final Handler outgoingTimeoutHandler = new Handler(android.os.Looper.getMainLooper());
    private Runnable outgoingTimeoutRunnable;
    
    private boolean isCallActive = false;
    /**
     * Stays false until cleanup, so the entry points treat any instance that is active or not yet
     * ended as a busy line.
     */
    private boolean isCallEnded = false;
    /**
     * Volatile because callbacks on other threads read it as an early exit before they reach the
     * synchronized endCallAndCleanup, which sets it first.
     */
    private volatile boolean cleanupDone = false;
    private boolean isAudioMuted = false;
    private boolean isVideoMuted = false;
    /**
     * 0 means speakerphone on and 1 means off, because every route call passes audioRouteState ==
     * 0 to setSpeakerphoneOn; starting at 1 keeps the speaker off once a call is in communication
     * mode.
     */
    private int audioRouteState = 1;
    
    // Host-wide screen-share lock. Only one participant may share their screen at a time.
    // Holds the deviceID of the peer currently sharing (null when nobody is sharing).
    private String activeScreenSharerId = null;
    /**
     * Read through getActiveScreenSharerName, which supplies a fallback label while this is null.
     */
    private String activeScreenSharerName = null;
    
    public static final String VIDEO_CALL_CHANNEL_ID = "CM_Video_Call_Channel_V24";
    
    private final Handler callTimerHandler = new Handler(android.os.Looper.getMainLooper());
    private Runnable callTimerRunnable;
    /**
     * Recomputed on each tick from callStartTimeStamp, not incremented, so a late tick does not
     * make the shown time drift.
     */
    private int callDurationSeconds = 0;
    /**
     * Set only when it is 0, so a repeated startCallTimer keeps counting from the first
     * connection; cleanup puts it back to 0.
     */
    private long callStartTimeStamp = 0;

    private boolean isPowerReceiverRegistered = false;
    /**
     * Turning the screen off ends the call and notifies peers only while isCallActive is true, so
     * a ringing, unanswered call is left alone.
     */
    private final android.content.BroadcastReceiver powerButtonReceiver = new android.content.BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent i) {
            if (android.content.Intent.ACTION_SCREEN_OFF.equals(i.getAction())) {
                if (isCallActive) {
                    endCallAndCleanup("Video Call ended by Power button", true);
                }
            }
        }
    };


    /**
     * Only the static entry points build an instance. The state flags, participant entry, sensor
     * and audio setup are prepared before the primary client is created, and the screen-off
     * receiver is registered last.
     */
    private P2PVideoCallManager(Context context, String peerId, String peerName, String peerPhone, boolean isIncoming) {
        this.context = context.getApplicationContext();
        this.peerId = peerId;
        this.peerName = peerName;
        this.peerPhone = peerPhone;
        this.isIncoming = isIncoming;

        this.isCallEnded = false;
        this.isCallActive = false;
        // The receiving side is never the initiator, and the caller's normalized id becomes its
        // inviter for CASCADE handling.
        this.sessionInitiator = !isIncoming;
        this.myInviterId = isIncoming ? SecurityHelper.getRawStaticUUID(peerId).toLowerCase() : null;

        // Despite the name, this entry holds the remote peer's details; the local device is not
        // added to participantsList here.
        java.util.HashMap<String, String> me = new java.util.HashMap<>();
        me.put("id", peerId);
        me.put("name", peerName);
        me.put("phone", peerPhone);
        participantsList.add(me);

        setupProximitySensor();
        setupAudioHardware();

        // Create the primary WebRTC client; outgoing calls act as initiator
        primaryClient = createPeerClient(peerId, !isIncoming, null);

        // If registration throws, isPowerReceiverRegistered stays false, so cleanup does not try
        // to unregister a receiver that was never registered.
        try {
            android.content.IntentFilter filter = new android.content.IntentFilter(android.content.Intent.ACTION_SCREEN_OFF);
            // Registered on the application context so endCallAndCleanup can unregister it
            androidx.core.content.ContextCompat.registerReceiver(this.context, powerButtonReceiver, filter, androidx.core.content.ContextCompat.RECEIVER_NOT_EXPORTED);
            isPowerReceiverRegistered = true;
        } catch (Exception ignored) {}
    }

    /**
     * Draws a monitor with an upward arrow. Every size is a fraction of 85% of the bounds, so the
     * icon scales with its view. The colour is chosen with locked first, then sharing, then white;
     * for example, a locked icon that is also sharing is still gray.
     */
    public static Drawable getCustomScreenShareIcon(Context ctx, boolean isSharing, boolean isLocked) {
        final float density = ctx.getResources().getDisplayMetrics().density;
        return new Drawable() {
            @Override
            public void draw(@NonNull Canvas canvas) {
                Rect b = getBounds();
                // A zero-width or zero-height bounds draws nothing, which avoids degenerate shapes
                // before layout has sized the view.
                if (b.width() <= 0 || b.height() <= 0) return;
                float cx = b.exactCenterX();
                float cy = b.exactCenterY();
                
                // For example, 48 px square bounds give w = h = 40.8, so the screen outline runs
                // about 15.5 px left and right of the centre.
                float w = b.width() * 0.85f;
                float h = b.height() * 0.85f;
                
                Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
                if (isLocked) {
                    p.setColor(Color.parseColor("#94A3B8")); // Muted slate gray
                } else if (isSharing) {
                    p.setColor(Color.parseColor("#10B981")); // Emerald Green when active
                } else {
                    p.setColor(Color.WHITE);
                }
                p.setStyle(Paint.Style.STROKE);
                // Stroke widths are scaled by density so they stay the same physical thickness on
                // every screen.
                p.setStrokeWidth(2.2f * density);
                
                android.graphics.RectF screenRect = new android.graphics.RectF(
                    cx - w * 0.38f, cy - h * 0.36f,
                    cx + w * 0.38f, cy + h * 0.18f
                );
                canvas.drawRoundRect(screenRect, 3.5f * density, 3.5f * density, p);
                
                // The two lines draw the stand below the screen outline and its base, both using
                // the stroke paint.
                canvas.drawLine(cx, cy + h * 0.18f, cx, cy + h * 0.34f, p);
                canvas.drawLine(cx - w * 0.20f, cy + h * 0.34f, cx + w * 0.20f, cy + h * 0.34f, p);
                
                p.setStyle(Paint.Style.FILL);
                // Filled seven-point arrow: its tip sits 0.18h above cloudCenterY, its head is
                // 0.28w wide and its shaft is 0.10w wide.
                android.graphics.Path triangle = new android.graphics.Path();
                float cloudCenterY = cy - h * 0.08f;
                triangle.moveTo(cx, cloudCenterY - h * 0.18f);
                triangle.lineTo(cx - w * 0.14f, cloudCenterY - h * 0.02f);
                triangle.lineTo(cx - w * 0.05f, cloudCenterY - h * 0.02f);
                triangle.lineTo(cx - w * 0.05f, cloudCenterY + h * 0.14f);
                triangle.lineTo(cx + w * 0.05f, cloudCenterY + h * 0.14f);
                triangle.lineTo(cx + w * 0.05f, cloudCenterY - h * 0.02f);
                triangle.lineTo(cx + w * 0.14f, cloudCenterY - h * 0.02f);
                triangle.close();
                canvas.drawPath(triangle, p);
                
                if (isLocked) {
                    // Draw tiny red padlock marker
                    Paint lockP = new Paint(Paint.ANTI_ALIAS_FLAG);
                    lockP.setColor(Color.parseColor("#EF4444"));
                    lockP.setStyle(Paint.Style.FILL);
                    // The padlock is placed near the upper right of the screen outline, with its
                    // body 10 dp wide and 8 dp tall.
                    float lockX = cx + w * 0.28f;
                    float lockY = cy - h * 0.24f;
                    android.graphics.RectF lockBody = new android.graphics.RectF(lockX - 5f * density, lockY, lockX + 5f * density, lockY + 8f * density);
                    canvas.drawRoundRect(lockBody, 2f * density, 2f * density, lockP);
                    lockP.setStyle(Paint.Style.STROKE);
                    lockP.setStrokeWidth(1.8f * density);
                    android.graphics.RectF lockShackle = new android.graphics.RectF(lockX - 3.5f * density, lockY - 5f * density, lockX + 3.5f * density, lockY + 1f * density);
                    // An arc that starts at 180 degrees and sweeps 180 degrees draws the top half
                    // of the oval, which forms the shackle over the body.
                    canvas.drawArc(lockShackle, 180f, 180f, false, lockP);
                }
            }
            // Alpha and colour filters are ignored, and TRANSLUCENT is reported because only parts
            // of the bounds are painted.
            @Override public void setAlpha(int alpha) {}
            @Override public void setColorFilter(@Nullable android.graphics.ColorFilter colorFilter) {}
            @Override public int getOpacity() { return android.graphics.PixelFormat.TRANSLUCENT; }
        };
    }

    /**
     * Builds a round answer button from three stacked ovals: a translucent halo, a top-to-bottom
     * gradient disc with a light rim, and a fading highlight.
     */
    public static Drawable get3DGreenPickUpButtonDrawable(Context ctx) {
        final float density = ctx.getResources().getDisplayMetrics().density;
        
        // Layer 1: Glow halo
        android.graphics.drawable.GradientDrawable glowLayer = new android.graphics.drawable.GradientDrawable();
        glowLayer.setShape(android.graphics.drawable.GradientDrawable.OVAL);
        glowLayer.setColor(Color.parseColor("#3310B981")); // soft emerald halo
        
        // Layer 2: Main Frontal Circle with Depth Gradient
        android.graphics.drawable.GradientDrawable circleLayer = new android.graphics.drawable.GradientDrawable();
        circleLayer.setShape(android.graphics.drawable.GradientDrawable.OVAL);
        int[] colors = {Color.parseColor("#10B981"), Color.parseColor("#047857")};
        circleLayer.setColors(colors);
        circleLayer.setStroke((int)(1.2f * density), Color.parseColor("#80FFFFFF")); // subtle glass rim
        circleLayer.setOrientation(android.graphics.drawable.GradientDrawable.Orientation.TOP_BOTTOM);
        
        // Layer 3: Highlight spot to create light source reflectivity
        android.graphics.drawable.GradientDrawable glassSpotLayer = new android.graphics.drawable.GradientDrawable();
        glassSpotLayer.setShape(android.graphics.drawable.GradientDrawable.OVAL);
        int[] spotColors = {Color.parseColor("#40FFFFFF"), Color.parseColor("#00FFFFFF")};
        glassSpotLayer.setColors(spotColors);
        glassSpotLayer.setOrientation(android.graphics.drawable.GradientDrawable.Orientation.TOP_BOTTOM);
        
        android.graphics.drawable.Drawable[] layers = new android.graphics.drawable.Drawable[]{
            glowLayer, circleLayer, glassSpotLayer
        };
        android.graphics.drawable.LayerDrawable ld = new android.graphics.drawable.LayerDrawable(layers);
        
        // Glow fills the bounds, main circle is padded inside it, highlight spot sits toward the top
        ld.setLayerInset(0, 0, 0, 0, 0);                          // Glow fills bounds
        // With density 2, pad is 8 px, so the disc sits 8 px inside the halo on every side.
        int pad = (int)(4f * density);
        ld.setLayerInset(1, pad, pad, pad, pad);                  // Main circle sits centered
        // The bottom inset is twice the others (16 dp against 8 dp), which keeps the highlight in
        // the upper part of the disc.
        ld.setLayerInset(2, (int)(8f * density), (int)(8f * density), (int)(8f * density), (int)(16f * density)); // Spot sits on top
        
        return ld;
    }

    /**
     * Static and synchronized so it cannot interleave with receiveIncomingVideoCall when replacing
     * the shared instance. The guards run in order: busy line, suspension, blocked peer, then
     * permissions, and each one returns before any call state is built.
     */
    public static synchronized void initiateVideoCall(AppCompatActivity activity, String peerId, String peerName) {
        CustomKeyboardManager.closeActiveKeyboard();
        // An instance that is connected, or still ringing and not yet ended, blocks a second call.
        if (activeVideoCallInstance != null && (activeVideoCallInstance.isCallActive || !activeVideoCallInstance.isCallEnded)) {
            GlassDialog.showTransientInfo(activity, "A call is already in progress.");
            return;
        }

        LocalRepo repo = LocalRepo.getInstance(activity);

        // Suspension guard — a suspended user cannot place a Video Call.
        if (ChatTransmissionManager.checkSelfSuspendedAndNotify(activity)) return;

        if (repo.isPeerBlocked(peerId)) {
            GlassDialog.show(activity, "Peer Friend Blocked", "You cannot make video calls to a blocked peer friend. Unblock them first in Peer Friends list.", null, false, true, (yes, input) -> {});
            return;
        }

        // Any instance left over after the busy check is torn down without notifying peers;
        // endCallAndCleanup returns at once if that instance already ran.
        if (activeVideoCallInstance != null) {
            activeVideoCallInstance.endCallAndCleanup(null, false);
        }

        // Permissions handled first
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // When a permission is missing, the system dialog is requested and no call starts
            // here; the result comes back to the activity under request code 202, and the call has
            // to be placed again after the grant.
            MainActivity.isRequestingPermission = true;
            MainActivity.isSwitchingActivity = true;
            ActivityCompat.requestPermissions(
                activity,
                new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA},
                202
            );
            return;
        }

        String peerPhone = repo.getContactPhoneById(peerId);
        if (peerPhone == null || peerPhone.isEmpty()) peerPhone = "08xxxx";

        try {
            ChatActivity.isExternalIntentActive = true;
            MainActivity.isSwitchingActivity = true;

            // The instance and its ringback start before the call screen opens. The outgoing offer
            // itself is sent later from attachRenderers, once the activity has its views.
            activeVideoCallInstance = new P2PVideoCallManager(activity, peerId, peerName, peerPhone, false);
            activeVideoCallInstance.playRingtoneSound(false);

            Intent intent = new Intent(activity, VideoCallActivity.class);
            intent.putExtra("call_peer_id", peerId);
            intent.putExtra("call_peer_name", GroupManager.sanitizeDisplayText(peerName));
            intent.putExtra("call_peer_phone", peerPhone);
            intent.putExtra("is_incoming", false);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            activity.startActivity(intent);

            // Armed after startActivity; if the call has not connected within 25 seconds, it ends
            // as unreachable.
            activeVideoCallInstance.startOutgoingTimeout(activity);
        } catch (Exception e) {
            Log.e(TAG, "Error initiating video call: " + e.getMessage());
        }
    }

    /**
     * Blocked callers are dropped silently. While busy, only peers already known to this call are
     * passed on, and everything else is ignored.
     */
    public static synchronized void receiveIncomingVideoCall(Context ctx, String peerId, String peerName, String peerPhone) {
        CustomKeyboardManager.closeActiveKeyboard();

        // Enforce blocked peers check before accepting incoming calls
        LocalRepo repo = LocalRepo.getInstance(ctx);
        if (repo != null && repo.isPeerBlocked(peerId)) {
            Log.d(TAG, "Incoming video call rejected from blocked peer: " + peerId);
            return;
        }

        if (activeVideoCallInstance != null && (activeVideoCallInstance.isCallActive || !activeVideoCallInstance.isCallEnded)) {
            // Already in an active call - only a peer already introduced to this call is accepted
            if (activeVideoCallInstance.getPeerClientFor(peerId) != null) {
                // addParticipantAndCreateClient returns without change when this id is already in
                // the participant list.
                activeVideoCallInstance.addParticipantAndCreateClient(peerId, peerName, peerPhone, false);
            }
            return;
        }

        if (activeVideoCallInstance != null) {
            activeVideoCallInstance.endCallAndCleanup(null, false);
        }

        // The new instance starts ringing before any screen is shown, so the ringtone does not
        // wait for the activity to launch.
        activeVideoCallInstance = new P2PVideoCallManager(ctx, peerId, peerName, peerPhone, true);
        activeVideoCallInstance.playRingtoneSound(true);

        // The pending call is stored statically and on a running MainActivity, so the call panel
        // appears whether MainActivity is starting fresh or already open.
        MainActivity.setStaticPendingIncomingCall("VIDEO_CALL", peerId, peerName, peerPhone);

        Intent loginIntent = new Intent(ctx, MainActivity.class);
        // The timestamp makes each call's action unique, so the intent differs from the one used
        // for any earlier call.
        loginIntent.setAction("ACTION_VIDEO_CALL_" + System.currentTimeMillis());
        loginIntent.putExtra("target_panel", "VIDEO_CALL");
        loginIntent.putExtra("call_peer_id", peerId);
        loginIntent.putExtra("call_peer_name", GroupManager.sanitizeDisplayText(peerName));
        loginIntent.putExtra("call_peer_phone", peerPhone);
        loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        if (MainActivity.activeMainActivityInstance != null) {
            MainActivity.activeMainActivityInstance.setPendingIncomingCall("VIDEO_CALL", peerId, peerName, peerPhone);
        }

        // The full-screen notification plus a 15-second wake lock are the main way the incoming
        // call reaches the user when the app is in the background.
        launchFullScreenCallNotification(ctx, loginIntent, peerName, true);
        wakeUpDeviceScreen(ctx);

        // Direct background startActivity fallback (on API 29+ only with overlay permission)
        new Handler(android.os.Looper.getMainLooper()).post(() -> {
            try {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && !android.provider.Settings.canDrawOverlays(ctx)) {
                        return;
                    }
                }
                ctx.startActivity(loginIntent);
            } catch (Throwable t) {
                android.util.Log.w(TAG, "Direct background startActivity notice: " + t.getMessage());
            }
        });
    }

    /** The incoming-call notification, 9901 for voice and 9902 for video, that the dismiss code cancels. */
    static PendingIntent launchFullScreenCallNotification(Context ctx, Intent targetIntent, String callerName, boolean isVideo) {
        // The notification id also serves as the PendingIntent request code. FLAG_UPDATE_CURRENT
        // replaces the extras of an existing PendingIntent that matches, and FLAG_IMMUTABLE is
        // required on newer Android versions.
        int notificationId = isVideo ? 9902 : 9901;
        PendingIntent pi = PendingIntent.getActivity(ctx, notificationId, targetIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Ongoing until dismissCallNotification cancels the id when the call is answered or ends.
        android.app.Notification notification = new androidx.core.app.NotificationCompat.Builder(ctx, isVideo ? VIDEO_CALL_CHANNEL_ID : P2PVoiceCallManager.VOICE_CALL_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_small_logo)
                .setContentTitle(isVideo ? "Incoming Video Call" : "Incoming Voice Call")
                .setContentText(GroupManager.sanitizeDisplayText(callerName))
                .setPriority(androidx.core.app.NotificationCompat.PRIORITY_MAX)
                .setCategory(androidx.core.app.NotificationCompat.CATEGORY_CALL)
                .setVisibility(androidx.core.app.NotificationCompat.VISIBILITY_PUBLIC)
                .setOngoing(true)
                .setContentIntent(pi)
                .setFullScreenIntent(pi, true)
                .build();
        // Without a NotificationManager nothing is posted, but the PendingIntent is still
        // returned.
        android.app.NotificationManager nm = (android.app.NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) nm.notify(notificationId, notification);
        return pi;
    }

    public static P2PVideoCallManager getActiveVideoCallInstance() { return activeVideoCallInstance; }
    /**
     * Returns null once the first peer has left or cleanup has run.
     */
    public WebRtcClient getWebRtcClient() { return primaryClient; }

    /**
     * Look up the WebRTC client for a specific peer id. Each peer has its own
     * RTCPeerConnection. Returns null if the id is null or has no client.
     */
    public WebRtcClient getPeerClientFor(String peerId) {
        // Any failure while normalizing the id is treated as no client.
        if (peerId == null) return null;
        try {
            String clean = SecurityHelper.getRawStaticUUID(peerId).toLowerCase();
            return peerClients.get(clean);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /** Exposes the full peerId → client map. */
    public java.util.Map<String, WebRtcClient> getPeerClients() {
        // Returns the live map, not a copy, so callers see later additions and removals.
        return peerClients;
    }
    public String getPeerId() { return peerId; }
    public String getPeerName() { return peerName; }
    public String getPeerPhone() { return peerPhone; }
    public boolean isCallActive() { return isCallActive; }
    public boolean isCallEnded() { return isCallEnded; }
    public boolean isAudioMuted() { return isAudioMuted; }
    public boolean isVideoMuted() { return isVideoMuted; }
    public int getAudioRouteState() { return audioRouteState; }
    
    public java.util.ArrayList<java.util.HashMap<String, String>> getParticipantsList() {
        // The copy is made under the list lock, so callers can iterate the snapshot freely without
        // holding that lock.
        synchronized (participantsList) {
            return new java.util.ArrayList<>(participantsList);
        }
    }

    // ===== Screen Sharing (single-sharer lock) =====

    public boolean isScreenSharingActive() {
        // True when this device is sharing, according to the media provider, or when any
        // participant holds the lock.
        WebRtcMediaProvider mp = WebRtcMediaProvider.getExistingInstance();
        return (mp != null && mp.isScreenSharing()) || (activeScreenSharerId != null);
    }

    public boolean isLocalScreenSharing() {
        WebRtcMediaProvider mp = WebRtcMediaProvider.getExistingInstance();
        return mp != null && mp.isScreenSharing();
    }

    /** True only if someone ELSE (a peer) is currently sharing. */
    public boolean isScreenShareLockedByOther() {
        // This device's id is normalized the same way as the id it broadcasts when it starts
        // sharing, and the comparison ignores case, so its own lock entry does not count as held
        // by someone else.
        String myDevId = SecurityHelper.getRawStaticUUID(DeviceHelper.getDeviceID(context)).toLowerCase();
        return activeScreenSharerId != null && !activeScreenSharerId.equalsIgnoreCase(myDevId);
    }

    public String getActiveScreenSharerName() {
        return activeScreenSharerName != null ? activeScreenSharerName : "Another participant";
    }

    /**
     * Initiate screen share locally. Broadcasts a SYS_SCREEN_SHARE_START signal to all peers.
     * Returns true if the share was started.
     * Returns false if the call is not active, another participant is currently sharing,
     * or no media provider exists.
     */
    public synchronized boolean requestStartScreenShare(android.content.Intent mediaProjectionData, int width, int height, int fps) {
        // Sharing is allowed only in a connected call that has not ended.
        if (!isCallActive || isCallEnded) return false;

        // Suspension guard — a suspended user cannot start a screen share.
        if (ChatTransmissionManager.checkSelfSuspendedAndNotify(context)) return false;

        // Deny if someone else is already sharing.
        if (isScreenShareLockedByOther()) {
            GlassDialog.showTransientInfo(context, getActiveScreenSharerName() + " is currently sharing their screen. Please wait until they finish.");
            return false;
        }

        WebRtcMediaProvider mp = WebRtcMediaProvider.getExistingInstance();
        if (mp == null) return false;
        // Capture starts before the lock is set and announced, so peers hear about the share only
        // after the provider has been asked to start it.
        mp.startScreenShare(mediaProjectionData, width, height, fps);

        // Update lock state locally + notify peers.
        String myDevId = SecurityHelper.getRawStaticUUID(DeviceHelper.getDeviceID(context)).toLowerCase();
        String myName = DeviceHelper.getDeviceName(context);
        activeScreenSharerId = myDevId;
        activeScreenSharerName = myName;
        broadcastScreenShareStatus("SYS_SCREEN_SHARE_START", myDevId, myName);
        if (VideoCallActivity.activeVideoActivityInstance != null) {
            VideoCallActivity.activeVideoActivityInstance.updateScreenShareButtonState();
        }
        return true;
    }

    /** Stop local screen share and release the lock. */
    public synchronized void stopLocalScreenShare() {
        // Releases the lock and broadcasts a stop with this device's id and an empty name, whoever
        // held the lock at that moment.
        WebRtcMediaProvider mp = WebRtcMediaProvider.getExistingInstance();
        if (mp != null) mp.stopScreenShare();
        String myDevId = SecurityHelper.getRawStaticUUID(DeviceHelper.getDeviceID(context)).toLowerCase();
        activeScreenSharerId = null;
        activeScreenSharerName = null;
        broadcastScreenShareStatus("SYS_SCREEN_SHARE_STOP", myDevId, "");
        if (VideoCallActivity.activeVideoActivityInstance != null) {
            VideoCallActivity.activeVideoActivityInstance.updateScreenShareButtonState();
        }
    }

    /** Called when a remote peer reports they started sharing. Updates local lock state. */
    public void onRemoteScreenShareStarted(String sharerId, String sharerName) {
        // The last start report wins, and an empty or null name falls back to "Peer". The UI
        // update is posted because signals arrive off the main thread.
        activeScreenSharerId = sharerId;
        activeScreenSharerName = (sharerName == null || sharerName.isEmpty()) ? "Peer" : sharerName;
        new Handler(android.os.Looper.getMainLooper()).post(() -> {
            GlassDialog.showTransientInfo(context, getActiveScreenSharerName() + " started sharing their screen.");
            if (VideoCallActivity.activeVideoActivityInstance != null) {
                VideoCallActivity.activeVideoActivityInstance.updateScreenShareButtonState();
            }
        });
    }

    public void onRemoteScreenShareStopped(String sharerId) {
        // A stop clears the lock only when it comes from the current sharer. For example, a late
        // stop from peer A after peer B started sharing leaves B's lock in place.
        if (activeScreenSharerId == null || !activeScreenSharerId.equalsIgnoreCase(sharerId)) return;
        activeScreenSharerId = null;
        activeScreenSharerName = null;
        new Handler(android.os.Looper.getMainLooper()).post(() -> {
            GlassDialog.showTransientInfo(context, "Screen sharing ended. You can now share your screen.");
            if (VideoCallActivity.activeVideoActivityInstance != null) {
                VideoCallActivity.activeVideoActivityInstance.updateScreenShareButtonState();
            }
        });
    }

    /**
     * Sends to each entry in a snapshot of participantsList on a new thread. The payload joins the
     * id and name with "|||"; for example, id abc and name Tab produce "abc|||Tab".
     */
    private void broadcastScreenShareStatus(String type, String sharerId, String sharerName) {
        new Thread(() -> {
            try {
                String payload = sharerId + "|||" + sharerName;
                for (java.util.HashMap<String, String> map : getParticipantsList()) {
                    String pId = map.get("id");
                    if (pId != null) NetworkHelper.sendSystemMsgAES(context, pId, type, payload);
                }
            } catch (Exception ignored) {}
        }).start();
    }

    public void invitePeerToOngoingVideoCall(String newPeerId, String newPeerName, String newPeerPhone) {
        // participantsList holds only remote peers, so seven entries plus this device make the
        // eight-person limit shown in the message.
        if (participantsList.size() >= 7) {
            GlassDialog.showTransientInfo(context, "Maximum 8 participants reached in this video call.");
            return;
        }

        LocalRepo repo = LocalRepo.getInstance(context);
        if (ChatTransmissionManager.checkSelfSuspendedAndNotify(context)) return;
        if (repo != null && repo.isPeerBlocked(newPeerId)) {
            GlassDialog.showTransientInfo(context, "Cannot add blocked peer friend to video call.");
            return;
        }

        // Snapshot existing participants before the new one is added
        java.util.ArrayList<java.util.HashMap<String, String>> existingParticipants = new java.util.ArrayList<>(participantsList);

        // Register the new participant, then in the background send the call request
        // and introduce the new peer and the existing participants to each other.
        addParticipantAndCreateClient(newPeerId, newPeerName, newPeerPhone, true);
        // Recorded after the client exists, so endCallAndCleanup can tell this peer to notify the
        // host when this device leaves.
        invitedByMePeers.add(SecurityHelper.getRawStaticUUID(newPeerId).toLowerCase());

        final String fNewPeerPhone = newPeerPhone;
        // First the new peer receives the call request. Then every existing participant is told to
        // initiate toward the new peer, and the new peer is told to wait for each of them, so
        // exactly one side of each new pair sends the offer.
        new Thread(() -> {
            NetworkHelper.sendSystemMsgAES(context, newPeerId, "SYS_VIDEO_CALL_REQUEST", "");
            try {
                String cleanNew = SecurityHelper.getRawStaticUUID(newPeerId).toLowerCase();
                org.json.JSONObject newObj = new org.json.JSONObject();
                newObj.put("peer_id", newPeerId); newObj.put("peer_name", newPeerName); newObj.put("peer_phone", fNewPeerPhone);
                newObj.put("is_video", true); newObj.put("should_initiate", true);
                String joinNewPayload = newObj.toString();
                for (java.util.HashMap<String, String> p : existingParticipants) {
                    String pId = p.get("id"); if (pId == null) continue;
                    String cleanP = SecurityHelper.getRawStaticUUID(pId).toLowerCase();
                    // Skips the new peer if it was already in the snapshot, so it is not
                    // introduced to itself.
                    if (cleanNew.equals(cleanP)) continue;
                    NetworkHelper.sendSystemMsgAES(context, pId, "SYS_CALL_PARTICIPANT_JOINED", joinNewPayload);
                }
                for (java.util.HashMap<String, String> p : existingParticipants) {
                    String pId = p.get("id"); if (pId == null) continue;
                    String cleanP = SecurityHelper.getRawStaticUUID(pId).toLowerCase();
                    if (cleanNew.equals(cleanP)) continue;
                    org.json.JSONObject exObj = new org.json.JSONObject();
                    exObj.put("peer_id", pId); exObj.put("peer_name", p.get("name")); exObj.put("peer_phone", p.get("phone"));
                    exObj.put("is_video", true); exObj.put("should_initiate", false);
                    // One message per existing participant, each carrying should_initiate false so
                    // that the new peer answers instead of offering.
                    NetworkHelper.sendSystemMsgAES(context, newPeerId, "SYS_CALL_PARTICIPANT_JOINED", exObj.toString());
                }
            } catch (Throwable ignored) {}
        }).start();

        // The tiles are refreshed right away, because the new client and participant entry were
        // added synchronously above.
        if (VideoCallActivity.activeVideoActivityInstance != null) {
            VideoCallActivity.activeVideoActivityInstance.refreshVideoTilesLayout();
        }
    }

    public void onRemoteParticipantJoined(String newPeerId, String newPeerName, String newPeerPhone) {
        // Defaults to initiating, so a caller that does not say otherwise sends the offer to the
        // new peer.
        onRemoteParticipantJoined(newPeerId, newPeerName, newPeerPhone, true);
    }

    public void onRemoteParticipantJoined(String newPeerId, String newPeerName, String newPeerPhone, boolean shouldInitiate) {
        try {
            // Joins that arrive after cleanup, or for a peer that already has a client, are
            // ignored, so repeated join messages create only one connection.
            if (newPeerId == null || cleanupDone) return;
            String cleanId = SecurityHelper.getRawStaticUUID(newPeerId).toLowerCase();
            if (peerClients.containsKey(cleanId)) return;

            addParticipantAndCreateClient(newPeerId, newPeerName, newPeerPhone, shouldInitiate);

            if (VideoCallActivity.activeVideoActivityInstance != null) {
                VideoCallActivity.activeVideoActivityInstance.refreshVideoTilesLayout();
            }
        } catch (Throwable t) {
            android.util.Log.w(TAG, "onRemoteParticipantJoined notice: " + t.getMessage());
        }
    }

    /**
     * Synchronized so that concurrent joins cannot both pass the duplicate check. An initiator
     * offers at once; a receiver answers only if the call is already connected, and otherwise
     * acceptIncomingVideoCall answers it on accept.
     */
    private synchronized void addParticipantAndCreateClient(String newPeerId, String newPeerName, String newPeerPhone, boolean asInitiator) {
        String cleanId = SecurityHelper.getRawStaticUUID(newPeerId).toLowerCase();
        synchronized (participantsList) {
            for (java.util.HashMap<String, String> map : participantsList) {
                if (cleanId.equals(SecurityHelper.getRawStaticUUID(map.get("id")).toLowerCase())) return;
            }
        }

        java.util.HashMap<String, String> participant = new java.util.HashMap<>();
        participant.put("id", newPeerId);
        participant.put("name", newPeerName);
        participant.put("phone", newPeerPhone);
        participantsList.add(participant);

        WebRtcClient client = createPeerClient(newPeerId, asInitiator, null);
        if (asInitiator) {
            client.startCallAsInitiator();
        } else if (isCallActive) {
            client.setAutoAnswer(true);
            client.answerCallAsReceiver();
        }
    }

    /**
     * Every client is registered in peerClients under its own normalized id as soon as it is
     * built, before it sends or answers anything.
     */
    private WebRtcClient createPeerClient(String targetPeerId, boolean isInitiator, SurfaceViewRenderer remoteRenderer) {
        WebRtcClient client = new WebRtcClient(context, targetPeerId, true, isInitiator, this);
        String cleanId = client.getClientPeerId();
        peerClients.put(cleanId, client);
        if (remoteRenderer != null) client.setRenderers(null, remoteRenderer);
        return client;
    }

    /**
     * The activity calls this once its views exist. On the outgoing side, the primary client's
     * first offer is sent here, so it waits until rendering is ready.
     */
    public void attachRenderers(SurfaceViewRenderer local, SurfaceViewRenderer remote) {
        WebRtcMediaProvider mp = WebRtcMediaProvider.getExistingInstance();
        if (mp != null) {
            mp.setLocalRenderer(local);
        }
        if (primaryClient != null) {
            primaryClient.setRenderers(local, remote);
            if (!isIncoming) {
                primaryClient.applyInitialAudioMode();
                primaryClient.startCallAsInitiator();
            }
        }
    }

    /**
     * Outgoing calls go straight into communication mode with the speaker set from audioRouteState
     * (off at the initial 1). Incoming calls ring in ringtone mode on the speaker until they are
     * answered.
     */
    private void setupAudioHardware() {
        try {
            audioManager = (android.media.AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null) {
                if (!isIncoming) {
                    audioManager.setMode(android.media.AudioManager.MODE_IN_COMMUNICATION);
                    audioManager.setSpeakerphoneOn(audioRouteState == 0);
                    audioManager.setMicrophoneMute(false);
                } else {
                    audioManager.setMode(android.media.AudioManager.MODE_RINGTONE);
                    audioManager.setSpeakerphoneOn(true);
                }
            }
        } catch (Exception ignored) {}
    }

    /**
     * Failures are swallowed, so on devices without a proximity sensor or power service these
     * fields stay null.
     */
    private void setupProximitySensor() {
        try {
            sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            if (sensorManager != null) {
                proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
            }
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                proximityWakeLock = pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "EvdeDex::VideoCallProximity");
            }
        } catch (Exception ignored) {}
    }

    /**
     * Marks the call active and starts the timer before answering, so peers that join from this
     * point are answered immediately by addParticipantAndCreateClient. The loop runs over a copy
     * because callbacks can change the map while it is iterating.
     */
    public void acceptIncomingVideoCall() {
        stopRingtoneSound();
        dismissCallNotification();
        isCallActive = true;
        startCallTimer();
        if (audioManager != null) {
            try {
                audioManager.setMode(android.media.AudioManager.MODE_IN_COMMUNICATION);
                audioManager.setSpeakerphoneOn(audioRouteState == 0);
                audioManager.setMicrophoneMute(false);
            } catch (Exception ignored) {}
        }
        
        for (WebRtcClient client : new java.util.ArrayList<>(peerClients.values())) {
            client.applyInitialAudioMode();
            client.setAutoAnswer(true);
            client.answerCallAsReceiver();
        }
    }

    /**
     * Cancels the no-answer timeout first, then sets the active state on the main thread. This can
     * run more than once for one call; startCallTimer keeps the first start time, so the shown
     * duration is not reset.
     */
    public void onVideoCallAcceptedByPeer() {
        stopRingtoneSound();
        dismissCallNotification();
        outgoingTimeoutHandler.removeCallbacksAndMessages(null);
        new Handler(android.os.Looper.getMainLooper()).post(() -> {
            isCallActive = true;
            startCallTimer();
            if (audioManager != null) {
                try {
                    audioManager.setMode(android.media.AudioManager.MODE_IN_COMMUNICATION);
                    audioManager.setSpeakerphoneOn(audioRouteState == 0);
                    audioManager.setMicrophoneMute(false);
                } catch (Exception ignored) {}
            }
            if (VideoCallActivity.activeVideoActivityInstance != null) {
                VideoCallActivity.activeVideoActivityInstance.updateCallStatus("Connected...");
                VideoCallActivity.activeVideoActivityInstance.updateScreenShareButtonState();
            }
        });
    }

    @Override public void onCallReady() {}
    @Override
    public void onStatusChanged(String status) {
        // Any status containing "Connected" acts as acceptance once: isCallActive is set before
        // onVideoCallAcceptedByPeer is called, so later status updates skip that step.
        new Handler(android.os.Looper.getMainLooper()).post(() -> {
            if (VideoCallActivity.activeVideoActivityInstance != null) {
                VideoCallActivity.activeVideoActivityInstance.updateCallStatus(status);
            }
            if (status.contains("Connected")) {
                stopRingtoneSound();
                dismissCallNotification();
                if (!isCallActive) {
                    isCallActive = true;
                    onVideoCallAcceptedByPeer();
                }
            }
        });
    }
    @Override
    public void onRemoteStreamAdded(String peerId, MediaStream stream) {
        android.util.Log.d(TAG, "Remote WebRTC Stream Added from " + peerId + ": " + (stream != null ? stream.getId() : "null"));
        stopRingtoneSound();
        dismissCallNotification();
        if (VideoCallActivity.activeVideoActivityInstance != null) {
            VideoCallActivity.activeVideoActivityInstance.onRemoteStreamForPeer(peerId, stream);
        }
        // Outgoing side treats a remote stream as acceptance (incoming side is handled in acceptIncomingVideoCall)
        if (!isIncoming) {
            new Handler(android.os.Looper.getMainLooper()).post(this::onVideoCallAcceptedByPeer);
        }
    }
    @Override public void onRemoteStreamRemoved(String peerId) {}

    @Override public void onCallEnded(String peerId, String reason) { onPeerCallEnded(peerId, reason); }

    /**
     * END_ALL ends the whole call without sending hangups. A CASCADE from the peer who invited
     * this non-initiating device ends the call and sends hangups to the rest. Any other end
     * removes just that peer, and the call ends only when no clients remain.
     */
    public void onPeerCallEnded(String peerId, String reason) {
        try {
            if (peerId == null || cleanupDone) return;
            
            if ("END_ALL".equals(reason)) {
                endCallAndCleanup("Call ended by host", false);
                return;
            }
            String cleanPid = SecurityHelper.getRawStaticUUID(peerId).toLowerCase();
            
            if ("CASCADE".equals(reason) && !sessionInitiator && myInviterId != null && cleanPid.equals(myInviterId)) {
                removePeerClient(peerId);
                removeParticipantById(cleanPid);
                endCallAndCleanup("Call ended", true);
            } else {
                removePeerClient(peerId);
                removeParticipantById(cleanPid);
                invitedByMePeers.remove(cleanPid);
                
                if (peerClients.isEmpty()) {
                    endCallAndCleanup(reason, false);
                } else {
                    // Safely refresh video tiles layout
                    new Handler(android.os.Looper.getMainLooper()).post(() -> {
                        try {
                            if (VideoCallActivity.activeVideoActivityInstance != null) {
                                VideoCallActivity.activeVideoActivityInstance.refreshVideoTilesLayout();
                            }
                        } catch (Throwable ignored) {}
                    });
                }
            }
        } catch (Throwable t) {
            // If an error occurs while handling one peer leaving, the call is still ended when no
            // clients remain, so it is not left open with nobody on it.
            android.util.Log.w(TAG, "onPeerCallEnded notice: " + t.getMessage());
            try {
                if (peerClients.isEmpty()) {
                    endCallAndCleanup("Call ended", false);
                }
            } catch (Throwable ignored) {}
        }
    }

    /**
     * Ids are compared in normalized form, so entries stored under a differently formatted id are
     * still removed.
     */
    private void removeParticipantById(String cleanPid) {
        if (cleanPid == null) return;
        synchronized (participantsList) {
            java.util.Iterator<java.util.HashMap<String, String>> it = participantsList.iterator();
            while (it.hasNext()) {
                java.util.HashMap<String, String> p = it.next();
                String id = p != null ? p.get("id") : null;
                if (id != null && cleanPid.equals(SecurityHelper.getRawStaticUUID(id).toLowerCase())) it.remove();
            }
        }
    }

    /**
     * The leaving peer's client is closed, and primaryClient is cleared if it was the primary, so
     * getWebRtcClient returns null afterwards.
     */
    private synchronized void removePeerClient(String peerId) {
        if (peerId == null) return;
        String cleanId = SecurityHelper.getRawStaticUUID(peerId).toLowerCase();
        WebRtcClient c = peerClients.remove(cleanId);
        if (c != null && c != primaryClient) c.close();
        else if (c == primaryClient && primaryClient != null) {
            primaryClient.close();
            primaryClient = null;
        }
    }

    /**
     * The flag flips even when no media provider exists, so it can differ from the real track
     * state.
     */
    public void toggleAudioMute() {
        isAudioMuted = !isAudioMuted;
        WebRtcMediaProvider mp = WebRtcMediaProvider.getExistingInstance();
        if (mp != null) mp.setAudioEnabled(!isAudioMuted);
    }

    public void toggleVideoMute() {
        isVideoMuted = !isVideoMuted;
        WebRtcMediaProvider mp = WebRtcMediaProvider.getExistingInstance();
        if (mp != null) mp.setVideoEnabled(!isVideoMuted);
    }

    public void switchCamera() {
        // Camera switching is refused while any screen share is active, including one held by a
        // remote peer.
        if (isScreenSharingActive()) return;
        WebRtcMediaProvider mp = WebRtcMediaProvider.getExistingInstance();
        if (mp != null) mp.switchCamera();
    }

    /**
     * Toggles between 0 and 1; for example, going from 1 to 0 turns the speakerphone on.
     */
    public void cycleAudioRoute() {
        if (audioManager == null) return;
        int nextState = (audioRouteState == 0) ? 1 : 0;
        audioRouteState = nextState;
        audioManager.setSpeakerphoneOn(nextState == 0);
    }

    /**
     * Ticks once a second and formats whole elapsed seconds as mm:ss; for example, 125 seconds
     * shows "02:05". The tick stops rescheduling itself once isCallActive turns false.
     */
    private void startCallTimer() {
        callTimerHandler.removeCallbacksAndMessages(null);
        if (callStartTimeStamp == 0) {
            callStartTimeStamp = System.currentTimeMillis();
        }
        callDurationSeconds = 0;
        callTimerRunnable = new Runnable() {
            @Override
            public void run() {
                if (isCallActive) {
                    long currentTime = System.currentTimeMillis();
                    callDurationSeconds = (int) ((currentTime - callStartTimeStamp) / 1000);
                    int minutes = callDurationSeconds / 60;
                    int seconds = callDurationSeconds % 60;
                    String formatted = String.format(java.util.Locale.US, "%02d:%02d", minutes, seconds);
                    if (VideoCallActivity.activeVideoActivityInstance != null) {
                        VideoCallActivity.activeVideoActivityInstance.updateCallTimer(formatted);
                    }
                    callTimerHandler.postDelayed(this, 1000);
                }
            }
        };
        callTimerHandler.post(callTimerRunnable);
    }

    /**
     * After 25 seconds the call ends as unreachable only if it is still an outgoing, unconnected
     * call that has not been cleaned up.
     */
    private void startOutgoingTimeout(AppCompatActivity activity) {
        outgoingTimeoutHandler.removeCallbacksAndMessages(null);
        outgoingTimeoutRunnable = () -> {
            if (!isCallActive && activeVideoCallInstance != null && !isIncoming) {
                endCallAndCleanup("User Unreachable", true);
            }
        };
        outgoingTimeoutHandler.postDelayed(outgoingTimeoutRunnable, 25000L);
    }

    /**
     * Runs on a new thread and first stops any previous sound, so a repeated call does not stack
     * tones. Outgoing ringback plays a one-second tone every three seconds until the call connects
     * or the instance is cleared.
     */
    private void playRingtoneSound(boolean isIncomingCall) {
        new Thread(() -> {
            try {
                stopRingtoneSound();
            if (isIncomingCall) {
                if (audioManager != null) {
                    audioManager.setMode(android.media.AudioManager.MODE_RINGTONE);
                    audioManager.setSpeakerphoneOn(true);
                }
                SoundManager.playVideoCallSound(context);
            } else {
                if (audioManager != null) {
                    audioManager.setMode(android.media.AudioManager.MODE_IN_COMMUNICATION);
                    audioManager.setSpeakerphoneOn(audioRouteState == 0);
                }
                // ToneGenerator volume runs from 0 to 100, so 80 is fairly loud on the voice-call
                // stream.
                toneGenerator = new ToneGenerator(android.media.AudioManager.STREAM_VOICE_CALL, 80);
                outgoingRingbackRunnable = new Runnable() {
                    @Override
                    public void run() {
                        if (!isCallActive && activeVideoCallInstance != null && toneGenerator != null) {
                            toneGenerator.startTone(ToneGenerator.TONE_SUP_RINGTONE, 1000);
                            outgoingRingbackHandler.postDelayed(this, 3000);
                        }
                    }
                };
                outgoingRingbackHandler.post(outgoingRingbackRunnable);
            }
            } catch (Exception ignored) {}
        }).start();
    }

    /**
     * Stops the sounds only. The outgoing no-answer timeout is cancelled where the call connects or
     * ends: playRingtoneSound calls this on its own thread and may do so after the timer is armed.
     */
    public void stopRingtoneSound() {
        // Pending ringback repeats are removed before the generator is released, so no queued tick
        // can call startTone on a released generator.
        outgoingRingbackHandler.removeCallbacksAndMessages(null);
        SoundManager.stopRingtoneSound();
        if (toneGenerator != null) {
            try {
                toneGenerator.stopTone();
                toneGenerator.release();
            } catch (Exception ignored) {}
            toneGenerator = null;
        }
    }

    /**
     * Cancels 9902, the incoming video call notification posted by
     * launchFullScreenCallNotification, together with id 1088.
     */
    private void dismissCallNotification() {
        try {
            android.app.NotificationManager nm = (android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) { nm.cancel(9902); nm.cancel(1088); }
        } catch (Exception ignored) {}
    }

    /**
     * The 15-second timeout releases the lock by itself, and ON_AFTER_RELEASE keeps the screen on
     * briefly after that.
     */
    private static void wakeUpDeviceScreen(Context ctx) {
        try {
            PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                int flags = PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE;
                PowerManager.WakeLock wl = pm.newWakeLock(flags, "EvdeDex::IncomingVideoCallWakeLock");
                wl.acquire(15 * 1000L);
            }
        } catch (Exception ignored) {}
    }

    /**
     * The one-argument form always notifies peers.
     */
    public void endCallAndCleanup(String reason) { endCallAndCleanup(reason, true); }

    /**
     * Runs once: cleanupDone is set before anything else, so concurrent or later calls return
     * immediately. The call log is written before the state is reset, because it reads
     * isCallActive and callDurationSeconds.
     */
    public synchronized void endCallAndCleanup(String reason, boolean notifyPeer) {
        if (cleanupDone) return;
        cleanupDone = true;

        try {
            // An incoming call that was never answered is logged as MISSED with 0 seconds, and an
            // unanswered outgoing call is logged as OUTGOING with 0 seconds. The duration comes
            // from the last tick, so it can be up to about a second short.
            int finalDuration = isCallActive ? callDurationSeconds : 0;
            String callDirection;
            if (isIncoming) {
                callDirection = isCallActive ? "INCOMING" : "MISSED";
            } else {
                callDirection = "OUTGOING";
            }
            if (context != null && peerId != null && !peerId.isEmpty()) {
                LocalRepo.getInstance(context).recordCallLog(peerId, "VIDEO", callDirection, finalDuration);
                // The broadcast is limited to this app's package, so only its own receivers
                // refresh the call log.
                Intent logUpdateIntent = new Intent("CM_CALL_LOGS_UPDATE");
                logUpdateIntent.setPackage(context.getPackageName());
                context.sendBroadcast(logUpdateIntent);
            }
        } catch (Throwable t) {
            android.util.Log.e(TAG, "Error recording video call log: " + t.getMessage());
        }

        // State is reset before clients close, so callbacks triggered by the close see an ended
        // call.
        isCallActive = false;
        isCallEnded = true;
        callStartTimeStamp = 0;
        activeScreenSharerId = null;
        activeScreenSharerName = null;
        stopRingtoneSound();
        dismissCallNotification();
        callTimerHandler.removeCallbacksAndMessages(null);
        outgoingTimeoutHandler.removeCallbacksAndMessages(null);
        new Handler(android.os.Looper.getMainLooper()).post(() -> {
            try { VideoCallActivity.removeFloatingStopShareButton(); } catch (Throwable ignored) {}
        });
        if (isPowerReceiverRegistered) {
            try { context.unregisterReceiver(powerButtonReceiver); } catch (Exception ignored) {}
            isPowerReceiverRegistered = false;
        }
        // Hangup signals go out before the clients close. An initiator sends every client (true,
        // false); any other participant sends (false, notifyHost), where notifyHost is true only
        // for peers it invited.
        if (notifyPeer) {
            if (sessionInitiator) {
                for (WebRtcClient c : peerClients.values()) c.sendHangupSignal(true, false);
            } else {
                for (java.util.Map.Entry<String, WebRtcClient> e : peerClients.entrySet()) {
                    boolean notifyHost = invitedByMePeers.contains(e.getKey());
                    e.getValue().sendHangupSignal(false, notifyHost);
                }
            }
        }
        // Closes clients from a copy, then clears the map and primaryClient so no closed client
        // can be reached again.
        for (WebRtcClient c : new java.util.ArrayList<>(peerClients.values())) c.close();
        peerClients.clear();
        invitedByMePeers.clear();
        primaryClient = null;
        if (audioManager != null) {
            try {
                audioManager.setMode(AudioManager.MODE_NORMAL);
                audioManager.setSpeakerphoneOn(false);
            } catch (Exception ignored) {}
        }
        // Tells app components the call is over, finishes the call screen on the main thread, and
        // shows the reason only when it is non-empty; the entry points pass null to stay silent.
        Intent hangup = new Intent("CM_CALL_HANGUP");
        hangup.setPackage(context.getPackageName());
        context.sendBroadcast(hangup);
        new Handler(android.os.Looper.getMainLooper()).post(() -> VideoCallActivity.forceFinishActivity());
        if (reason != null && !reason.isEmpty()) {
            new Handler(android.os.Looper.getMainLooper()).post(() -> GlassDialog.showTransientInfo(context, reason));
        }
        // Cleared last, so the busy checks in the entry points keep refusing new calls until
        // teardown has finished.
        activeVideoCallInstance = null;
    }

    @Override public void onSensorChanged(SensorEvent event) {}
    @Override public void onAccuracyChanged(Sensor sensor, int accuracy) {}
}
