/*
 * Runs one peer-to-peer voice call at a time, including group calls, and builds the drawables its
 * call screen uses. The static entry points initiateCall and receiveIncomingCall create the single
 * activeCallInstance. That instance keeps one WebRtcClient per remote party in peerClients,
 * alongside a parallel participantsList of id/name/phone maps. WebRtcClient callbacks for status,
 * streams and call end come back into this instance, which marks the call active, starts the
 * on-screen timer and updates VoiceCallActivity on the main thread. Ringing, audio routing, the
 * proximity wake lock and a screen-off receiver are torn down in endCallAndCleanup, which runs at
 * most once per instance and then clears activeCallInstance.
 */
package com.evdedex;

import android.Manifest;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.Collections;
import java.util.Map;

/**
 * Receives proximity sensor events and the per-peer WebRtcClient callbacks; every client created
 * here is given this instance as its listener.
 */
public class P2PVoiceCallManager implements SensorEventListener, WebRtcClient.WebRtcListener {
    private static final String TAG = "P2PVoiceCallManager";

    public static final String VOICE_CALL_CHANNEL_ID = "CM_Voice_Call_Channel_V24";



    /**
     * Builds the audio-route button icon as a Drawable. Every coordinate is a fraction of the
     * bounds width w around the centre, so the shape scales with the view, while stroke widths
     * scale with screen density. A state equal to AUDIO_EARPIECE draws a filled box, a cone and
     * one arc; any other value, including AUDIO_SPEAKER, draws a rounded outline with a dot. For
     * 100 px bounds, the cone's right edge sits at cx+15 px and spans 50 px vertically.
     */
    public static Drawable getCustomAudioRouteIcon(final Context ctx, final int state) {
        final float density = ctx.getResources().getDisplayMetrics().density;
        return new Drawable() {
            @Override
            public void draw(@NonNull Canvas canvas) {
                // A new Paint on each draw keeps the drawable free of shared state; the colour is
                // fixed white.
                Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
                p.setColor(Color.WHITE);
                Rect b = getBounds();
                float cx = b.exactCenterX();
                float cy = b.exactCenterY();
                float w = b.width();

                if (state == AUDIO_EARPIECE) {
                    // Speaker cone with a sound wave arc
                    p.setStyle(Paint.Style.FILL);
                    RectF r = new RectF(cx - w * 0.2f, cy - w * 0.12f, cx - w * 0.05f, cy + w * 0.12f);
                    canvas.drawRect(r, p);
                    Path cone = new Path();
                    cone.moveTo(cx - w * 0.05f, cy - w * 0.12f);
                    cone.lineTo(cx + w * 0.15f, cy - w * 0.25f);
                    cone.lineTo(cx + w * 0.15f, cy + w * 0.25f);
                    cone.lineTo(cx - w * 0.05f, cy + w * 0.12f);
                    cone.close();
                    canvas.drawPath(cone, p);
                    p.setStyle(Paint.Style.STROKE);
                    p.setStrokeWidth(2.5f * density);
                    RectF a = new RectF(cx + w * 0.05f, cy - w * 0.18f, cx + w * 0.28f, cy + w * 0.18f);
                    // The 90-degree sweep from -45 degrees opens to the right of the cone, centred
                    // on the horizontal axis.
                    canvas.drawArc(a, -45f, 90f, false, p);
                } else {
                    // Rounded handset outline with an earpiece dot
                    p.setStyle(Paint.Style.STROKE);
                    p.setStrokeWidth(3f * density);
                    p.setStrokeCap(Paint.Cap.ROUND);
                    RectF bandArc = new RectF(cx - w * 0.18f, cy - w * 0.25f, cx + w * 0.18f, cy + w * 0.25f);
                    // A 0.36w by 0.5w rectangle with a 0.15w corner radius gives the rounded
                    // outline; for 100 px bounds that is 36 by 50 px with 15 px corners.
                    canvas.drawRoundRect(bandArc, w * 0.15f, w * 0.15f, p);
                    p.setStyle(Paint.Style.FILL);
                    canvas.drawCircle(cx, cy - w * 0.1f, w * 0.04f, p);
                }
            }

            // Alpha and colour filters are ignored, so callers cannot tint or fade these icons;
            // getOpacity reports TRANSLUCENT because only the drawn shapes cover the canvas.
            @Override
            public void setAlpha(int alpha) {
            }

            @Override
            public void setColorFilter(ColorFilter cf) {
            }

            @Override
            public int getOpacity() {
                return PixelFormat.TRANSLUCENT;
            }
        };
    }

    /**
     * Mic button icon, built the same way as the route icon: a filled rounded capsule for the
     * body, an open arc beneath it and a short stem. Only when muted is true is a thicker red
     * diagonal drawn over the rest.
     */
    public static Drawable getCustomMicIcon(final Context ctx, final boolean muted) {
        final float density = ctx.getResources().getDisplayMetrics().density;
        return new Drawable() {
            @Override
            public void draw(@NonNull Canvas canvas) {
                Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
                p.setColor(Color.WHITE);
                Rect b = getBounds();
                float cx = b.exactCenterX();
                float cy = b.exactCenterY();
                float w = b.width();
                
                // Body of the mic
                p.setStyle(Paint.Style.FILL);
                RectF micBody = new RectF(cx - w * 0.14f, cy - w * 0.28f, cx + w * 0.14f, cy + w * 0.08f);
                // A corner radius of half the 0.28w body width makes the top and bottom of the
                // capsule fully round.
                canvas.drawRoundRect(micBody, w * 0.14f, w * 0.14f, p);
                
                // U-shaped Support Stand & Base
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(2.5f * density);
                p.setStrokeCap(Paint.Cap.ROUND);
                RectF standU = new RectF(cx - w * 0.2f, cy - w * 0.08f, cx + w * 0.2f, cy + w * 0.16f);
                // Sweeping 0 to 180 degrees in Android's clockwise angle convention draws the
                // lower half of the oval, giving the U under the body.
                canvas.drawArc(standU, 0f, 180f, false, p);
                
                // Stem Line
                canvas.drawLine(cx, cy + w * 0.16f, cx, cy + w * 0.26f, p);
                
                if (muted) {
                    // Bold red slash for the muted state
                    p.setColor(Color.parseColor("#EF4444"));
                    p.setStrokeWidth(3.5f * density);
                    // The slash runs from lower left to upper right across half the width; for 100
                    // px bounds it goes from (cx-25, cy+25) to (cx+25, cy-25).
                    canvas.drawLine(cx - w * 0.25f, cy + w * 0.25f, cx + w * 0.25f, cy - w * 0.25f, p);
                }
            }

            @Override
            public void setAlpha(int alpha) {
            }

            @Override
            public void setColorFilter(ColorFilter cf) {
            }

            @Override
            public int getOpacity() {
                return PixelFormat.TRANSLUCENT;
            }
        };
    }

    /**
     * Accept-call handset icon. The vector path is parsed once, when the drawable is created, and
     * reused on each draw.
     */
    public static Drawable getCustomPickUpPhoneIcon(final Context ctx) {
        return new Drawable() {
            private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            private android.graphics.Path path = null;
            {
                p.setColor(Color.WHITE);
                p.setStyle(Paint.Style.FILL);
                // If parsing throws, path stays null and draw renders nothing instead of failing.
                try {
                    // Phone handset SVG path in a 24x24 viewport
                    path = androidx.core.graphics.PathParser.createPathFromPathData("M6.62,10.79c1.44,2.83 3.76,5.14 6.59,6.59l2.2,-2.2c0.27,-0.27 0.67,-0.36 1.02,-0.24 1.12,0.37 2.33,0.57 3.57,0.57 0.55,0 1,0.45 1,1V20c0,0.55 -0.45,1 -1,1 -9.39,0 -17,-7.61 -17,-17 0,-0.55 0.45,-1 1,-1h3.5c0.55,0 1,0.45 1,1 0,1.25 0.2,2.45 0.57,3.57 0.11,0.35 0.03,0.74 -0.25,1.02l-2.2,2.2z");
                } catch (Exception ignored) {}
            }

            @Override
            public void draw(@NonNull Canvas canvas) {
                if (path != null) {
                    Rect b = getBounds();
                    // Icon takes half of the bounds
                    float targetSize = b.width() * 0.5f;
                    float targetHeight = b.height() * 0.5f;
                    // Path coordinates lie in a 24-unit box, so dividing the target size by 24
                    // maps them to pixels. For example, 96x96 bounds give a 48 px target, a scale
                    // of 2.0 and a 24 px offset from the left and top edges.
                    float scaleX = targetSize / 24f;
                    float scaleY = targetHeight / 24f;
                    // Center the icon within the bounds
                    float centerX = b.left + (b.width() - targetSize) / 2f;
                    float centerY = b.top + (b.height() - targetHeight) / 2f;

                    // save and restore bracket the translate and scale, so the canvas transform is
                    // unchanged for whatever is drawn after this icon.
                    canvas.save();
                    canvas.translate(centerX, centerY);
                    canvas.scale(scaleX, scaleY);
                    canvas.drawPath(path, p);
                    canvas.restore();
                }
            }

            @Override
            public void setAlpha(int alpha) {
            }

            @Override
            public void setColorFilter(ColorFilter cf) {
            }

            @Override
            public int getOpacity() {
                return PixelFormat.TRANSLUCENT;
            }
        };
    }

    /**
     * Layered call button. A glow oval fills the full bounds, the gradient main circle with a thin
     * light border is inset by 4dp, and a top-to-bottom fading highlight is drawn on top.
     */
    public static Drawable get3DGreenPickUpButtonDrawable(final Context ctx) {
        final float density = ctx.getResources().getDisplayMetrics().density;
        GradientDrawable glow = new GradientDrawable();
        glow.setShape(GradientDrawable.OVAL);
        glow.setColor(Color.parseColor("#3310B981"));

        GradientDrawable mainCircle = new GradientDrawable();
        mainCircle.setShape(GradientDrawable.OVAL);
        mainCircle.setColors(new int[]{Color.parseColor("#10B981"), Color.parseColor("#047857")});
        // The 1.2dp stroke is truncated to whole pixels: at density 2.0 it is 2 px, and at density
        // 1.5 the value 1.8 becomes 1 px.
        mainCircle.setStroke((int)(1.2f * density), Color.parseColor("#80FFFFFF"));
        mainCircle.setOrientation(GradientDrawable.Orientation.TOP_BOTTOM);

        GradientDrawable highlight = new GradientDrawable();
        highlight.setShape(GradientDrawable.OVAL);
        highlight.setColors(new int[]{Color.parseColor("#40FFFFFF"), Color.parseColor("#00FFFFFF")});
        highlight.setOrientation(GradientDrawable.Orientation.TOP_BOTTOM);

        // Layer order is draw order: the glow is drawn first and the highlight last, so the
        // highlight lies over the main circle.
        Drawable[] layers = {glow, mainCircle, highlight};
        LayerDrawable ld = new LayerDrawable(layers);

        ld.setLayerInset(0, 0, 0, 0, 0);
        ld.setLayerInset(1, (int)(4f * density), (int)(4f * density), (int)(4f * density), (int)(4f * density)); // 4dp margin
        // The highlight's bottom inset is double its other insets, so it covers the upper part of
        // the circle. At density 2.0 it is inset 16 px on the left, top and right, and 32 px at
        // the bottom.
        ld.setLayerInset(2, (int)(8f * density), (int)(8f * density), (int)(8f * density), (int)(16f * density));

        return ld;
    }

    /**
     * Hang-up icon, drawn the same way as getCustomPickUpPhoneIcon: parsed once, scaled from its
     * 24-unit box to half the bounds and centred; a parse failure leaves it blank.
     */
    public static Drawable getCustomHangUpPhoneIcon(final Context ctx) {
        return new Drawable() {
            private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            private android.graphics.Path path = null;
            {
                p.setColor(Color.WHITE);
                p.setStyle(Paint.Style.FILL);
                try {
                    // Hang-up handset SVG path in a 24x24 viewport
                    path = androidx.core.graphics.PathParser.createPathFromPathData("M12,9c-3.87,0 -7.42,1.21 -10.36,3.27 -0.56,0.39 -0.71,1.16 -0.32,1.72l1.6,2.28c0.34,0.48 0.98,0.61 1.48,0.3l2.84,-1.82c0.35,-0.22 0.56,-0.61 0.56,-1.02v-2.03c1.33,-0.41 2.74,-0.64 4.2,-0.64s2.87,0.23 4.2,0.64v2.03c0,0.41 0.21,0.8 0.56,1.02l2.84,1.82c0.5,0.32 1.14,0.18 1.48,-0.3l1.6,-2.28c0.39,-0.56 0.24,-1.33 -0.32,-1.72C19.42,10.21 15.87,9 12,9z");
                } catch (Exception ignored) {}
            }

            @Override
            public void draw(@NonNull Canvas canvas) {
                if (path != null) {
                    Rect b = getBounds();
                    // Icon takes half of the bounds
                    float targetSize = b.width() * 0.5f;
                    float targetHeight = b.height() * 0.5f;
                    float scaleX = targetSize / 24f;
                    float scaleY = targetHeight / 24f;
                    // Center the icon within the bounds
                    float centerX = b.left + (b.width() - targetSize) / 2f;
                    float centerY = b.top + (b.height() - targetHeight) / 2f;

                    canvas.save();
                    canvas.translate(centerX, centerY);
                    canvas.scale(scaleX, scaleY);
                    canvas.drawPath(path, p);
                    canvas.restore();
                }
            }

            @Override
            public void setAlpha(int alpha) {
            }

            @Override
            public void setColorFilter(ColorFilter cf) {
            }

            @Override
            public int getOpacity() {
                return PixelFormat.TRANSLUCENT;
            }
        };
    }

    /**
     * The single call this process tracks. The static entry points refuse or replace calls based
     * on it, and endCallAndCleanup resets it to null as its last step.
     */
    private static P2PVoiceCallManager activeCallInstance = null;

    /**
     * Holds the application context, so the manager can outlive the activity that started the call
     * without holding that activity.
     */
    private final Context context;
    private final String peerId;
    private final String peerName;
    private final String peerPhone;
    private final boolean isIncoming;

    /**
     * Holds remote parties only; the local user is never added. Each entry is a map with id, name
     * and phone keys. The list is synchronized, so code that iterates it locks on it.
     */
    private final java.util.List<java.util.HashMap<String, String>> participantsList = Collections.synchronizedList(new java.util.ArrayList<>());
    /**
     * One WebRtcClient per remote party, keyed by the id each client reports; lookups elsewhere
     * use the lowercased getRawStaticUUID form of a peer id.
     */
    private final Map<String, WebRtcClient> peerClients = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * True on the side that placed the call; it decides whether hanging up ends the session for
     * everyone or only for this participant.
     */
    private boolean sessionInitiator = false;
    /**
     * Normalized id of the peer who rang us, set only for incoming calls; a CASCADE end from this
     * peer ends our call as well.
     */
    private String myInviterId = null;
    /**
     * Normalized ids of peers this device added mid-call. When a non-initiator hangs up, each
     * hangup signal is told whether its peer is in this set.
     */
    private final java.util.HashSet<String> invitedByMePeers = new java.util.HashSet<>();

    /**
     * The ringback, timeout and timer handlers all post to the main looper, so their runnables run
     * on the same thread as the UI updates.
     */
    private final android.os.Handler outgoingRingbackHandler = new android.os.Handler(android.os.Looper.getMainLooper());
    private android.media.ToneGenerator toneGenerator;
    private Runnable outgoingRingbackRunnable;

    private final android.os.Handler outgoingTimeoutHandler = new android.os.Handler(android.os.Looper.getMainLooper());
    private Runnable outgoingTimeoutRunnable;

    private boolean isCallActive = false;
    private boolean isCallEnded = false;
    /**
     * Volatile because it is read outside any lock in callbacks. Once it is true, the instance
     * ignores further peer events.
     */
    private volatile boolean cleanupDone = false;
    private WebRtcClient primaryClient;
    private boolean isMuted = false;
    /**
     * Calls start routed to the earpiece; cycleAudioRoute flips between the two constants below.
     */
    private int audioRouteState = AUDIO_EARPIECE;

    private static final int AUDIO_SPEAKER = 0;
    private static final int AUDIO_EARPIECE = 1;

    private final Handler callTimerHandler = new Handler(Looper.getMainLooper());
    private Runnable callTimerRunnable;
    private int callDurationSeconds = 0;
    /**
     * Wall-clock start of the connected call in milliseconds. Zero means not started yet, which
     * lets startCallTimer keep the original start when it runs again.
     */
    private long callStartTimeStamp = 0;

    private SensorManager sensorManager;
    private Sensor proximitySensor;
    /**
     * Proximity wake lock that turns the screen off while an object is near the sensor.
     */
    private PowerManager.WakeLock proximityWakeLock;

    private AudioManager audioManager;

    private boolean isPowerReceiverRegistered = false;
    /**
     * Hangs up and notifies peers when the screen turns off while the call is connected; a call
     * that is still ringing is not ended this way.
     */
    private final BroadcastReceiver powerButtonReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                if (isCallActive) {
                    endCallAndCleanup("Call ended by Power button", true);
                }
            }
        }
    };

    /**
     * Private, so instances come only from initiateCall and receiveIncomingCall. The caller side
     * is the session initiator, and the callee records its inviter's normalized id. The remote
     * party is added to participantsList before its WebRtcClient is created. The client is created
     * but not started: outgoing signaling begins in startOutgoingCallSignaling, and incoming
     * answering waits for acceptIncomingCall.
     */
    private P2PVoiceCallManager(Context context, String peerId, String peerName, String peerPhone, boolean isIncoming) {
        this.context = context.getApplicationContext();
        this.peerId = peerId;
        this.peerName = peerName;
        this.peerPhone = peerPhone;
        this.isIncoming = isIncoming;
        this.isCallEnded = false;
        this.isCallActive = false;
        this.sessionInitiator = !isIncoming; // if we are outgoing, we are the session initiator
        if (isIncoming) {
            this.myInviterId = com.evdedex.SecurityHelper.getRawStaticUUID(peerId).toLowerCase();
        }
        java.util.HashMap<String, String> primary = new java.util.HashMap<>();
        primary.put("id", peerId);
        primary.put("name", peerName);
        primary.put("phone", peerPhone);
        participantsList.add(primary);

        setupProximitySensor();
        setupAudioHardware();

        // Create primary WebRTC peer client session
        primaryClient = createPeerClient(peerId, !isIncoming);

        // If registration fails, isPowerReceiverRegistered stays false and cleanup does not try to
        // unregister. Because the receiver is not exported, other apps cannot send to it.
        try {
            IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
            ContextCompat.registerReceiver(this.context, powerButtonReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
            isPowerReceiverRegistered = true;
        } catch (Exception ignored) {}
    }

    /**
     * Places an outgoing call. Checks run in this order: no live call, the local account not
     * suspended, peer not blocked, microphone permission granted. Any failure returns without
     * creating a call. Because it is synchronized on the class together with receiveIncomingCall,
     * an outgoing and an incoming call cannot create instances at the same moment.
     */
    public static synchronized void initiateCall(AppCompatActivity activity, String peerId, String peerName) {
        CustomKeyboardManager.closeActiveKeyboard();
        
        // A call counts as live if it is connected or has not ended yet; an ended instance falls
        // through and is cleaned up further down.
        if (activeCallInstance != null && (activeCallInstance.isCallActive || !activeCallInstance.isCallEnded)) {
            GlassDialog.showTransientInfo(activity, "A call is already in progress.");
            return;
        }

        LocalRepo repo = LocalRepo.getInstance(activity);
        if (ChatTransmissionManager.checkSelfSuspendedAndNotify(activity)) return;

        if (repo.isPeerBlocked(peerId)) {
            GlassDialog.show(activity, "Peer Friend Blocked", "You cannot make voice calls to a blocked peer friend. Unblock them first in Peer Friends list.", null, false, true, (confirmed, input) -> {
            });
            return;
        }

        // Any instance left at this point has already ended. Cleanup returns at once if it already
        // ran; otherwise it runs with notifyPeer false, so nothing is signaled.
        if (activeCallInstance != null) {
            activeCallInstance.endCallAndCleanup(null, false);
        }

        // 1. Check microphone permissions first
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            // Without RECORD_AUDIO the call is not placed. Permission is requested with request
            // code 115 and the method returns; nothing in this method resumes the call afterwards.
            MainActivity.isRequestingPermission = true;
            MainActivity.isSwitchingActivity = true;
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.RECORD_AUDIO}, 115);
            return;
        }

        // Uses a fixed display string when the repository has no phone number for this peer.
        String peerPhone = repo.getContactPhoneById(peerId);
        if (peerPhone == null || peerPhone.isEmpty()) {
            peerPhone = "08xxxx";
        }

        final String finalPhone = peerPhone;
        ChatActivity.isExternalIntentActive = true;
        MainActivity.isSwitchingActivity = true;

        // The instance is stored before ringback starts, because the ringback runnable stops as
        // soon as activeCallInstance is null.
        activeCallInstance = new P2PVoiceCallManager(activity, peerId, peerName, finalPhone, false);
        activeCallInstance.playRingtoneSound(false);

        // Launch VoiceCallActivity immediately so the user sees the active calling interface right away
        Intent vcIntentUi = new Intent(activity, VoiceCallActivity.class);
        vcIntentUi.putExtra("call_peer_id", peerId);
        vcIntentUi.putExtra("call_peer_name", GroupManager.sanitizeDisplayText(peerName));
        vcIntentUi.putExtra("call_peer_phone", finalPhone);
        vcIntentUi.putExtra("is_incoming", false);
        vcIntentUi.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(vcIntentUi);

        // Start WebRTC signaling after the call screen has been launched
        activeCallInstance.startOutgoingCallSignaling();

        // Arms the 25-second no-answer timer last. stopRingtoneSound does not cancel it; only
        // connection or cleanup does.
        activeCallInstance.startOutgoingTimeout(activity);
    }

    /**
     * Handles a call invite from a peer. Invites from blocked peers are dropped silently. If a
     * call is live, the invite either joins an incoming call that is still ringing or is ignored.
     * Otherwise a new incoming instance starts ringing, and the UI is reached three ways: a
     * pending-call record on MainActivity, a full-screen notification, and a direct activity start
     * where the platform allows it.
     */
    public static synchronized void receiveIncomingCall(Context context, String peerId, String peerName, String peerPhone) {
        CustomKeyboardManager.closeActiveKeyboard();
        
        LocalRepo repo = LocalRepo.getInstance(context);
        if (repo != null && repo.isPeerBlocked(peerId)) {
            android.util.Log.d("P2PVoiceCallManager", "Incoming voice call rejected from blocked peer: " + peerId);
            return;
        }

        // While an incoming call is pending, a second invite joins it as a non-initiating client
        // that is answered together on accept. Once connected, or while an outgoing call is
        // still ringing, new invites are dropped here.
        if (activeCallInstance != null && (activeCallInstance.isCallActive || !activeCallInstance.isCallEnded)) {
            // For example, while a call from A is ringing, an invite from B adds B with a
            // non-initiating client, and accepting then answers A and B together. If we are
            // calling out, or the call has connected, B's invite is ignored.
            if (activeCallInstance.isCallActive || !activeCallInstance.isIncoming) {
                // A connected call only takes new parties through participant announcements
                android.util.Log.d("P2PVoiceCallManager", "Incoming voice call ignored during connected call from: " + peerId);
                return;
            }
            // Add second/third party to the pending group voice call; answered together on accept
            activeCallInstance.addParticipantAndCreateClient(peerId, peerName, peerPhone, false);
            return;
        }
        if (activeCallInstance != null) {
            activeCallInstance.endCallAndCleanup(null, false);
        }

        activeCallInstance = new P2PVoiceCallManager(context, peerId, peerName, peerPhone, true);
        activeCallInstance.playRingtoneSound(true);

        // 1. Set static pending state for immediate launches
        MainActivity.setStaticPendingIncomingCall("VOICE_CALL", peerId, peerName, peerPhone);

        Intent loginIntent = new Intent(context, MainActivity.class);
        // The timestamp gives each call's intent its own action, so intents for successive calls
        // are not treated as the same intent.
        loginIntent.setAction("ACTION_VOICE_CALL_" + System.currentTimeMillis());
        loginIntent.putExtra("target_panel", "VOICE_CALL");
        loginIntent.putExtra("call_peer_id", peerId);
        loginIntent.putExtra("call_peer_name", GroupManager.sanitizeDisplayText(peerName));
        loginIntent.putExtra("call_peer_phone", peerPhone);
        loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        // Also hands the pending call to a MainActivity instance that is already alive.
        if (MainActivity.activeMainActivityInstance != null) {
            MainActivity.activeMainActivityInstance.setPendingIncomingCall("VOICE_CALL", peerId, peerName, peerPhone);
        }

        launchFullScreenVoiceCallNotification(context, loginIntent, peerName);

        // Wakes the screen so the incoming call is visible.
        wakeUpDeviceScreen(context);

        // Also try a direct startActivity on the main thread; allowed below Android 10
        // or when the app may draw overlays.
        android.os.Handler mainHandler = new android.os.Handler(android.os.Looper.getMainLooper());
        mainHandler.post(() -> {
            try {
                // On API 28 the start is always attempted; on API 30 it is attempted only if
                // overlay permission is granted. Failures are only logged, leaving the
                // notification as the way in.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || 
                    (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && android.provider.Settings.canDrawOverlays(context))) {
                    context.startActivity(loginIntent);
                }
            } catch (Throwable t) {
                android.util.Log.w("P2PVoiceCallManager", "Direct background startActivity notice: " + t.getMessage());
            }
        });
    }

    /**
     * Delegates to P2PVideoCallManager's shared full-screen notification helper, passing false for
     * its final flag.
     */
    private static PendingIntent launchFullScreenVoiceCallNotification(Context context, Intent intent, String callerName) {
        return P2PVideoCallManager.launchFullScreenCallNotification(context, intent, callerName, false);
    }

    public static P2PVoiceCallManager getActiveCallInstance() {
        return activeCallInstance;
    }

    public WebRtcClient getWebRtcClient() {
        return primaryClient;
    }

    /**
     * Normalizes the id the same way as the other lookups before reading peerClients; null input,
     * or any exception during normalization, returns null.
     */
    public WebRtcClient getPeerClientFor(String peerId) {
        if (peerId == null) return null;
        try {
            String cleanId = com.evdedex.SecurityHelper.getRawStaticUUID(peerId).toLowerCase();
            return peerClients.get(cleanId);
        } catch (Throwable t) {
            return null;
        }
    }

    public java.util.Map<String, WebRtcClient> getPeerClients() {
        return peerClients;
    }

    /**
     * Called by NetworkChangeMonitor after a network change: every peer connection restarts ICE,
     * so the call moves to the new network's addresses.
     */
    public void onNetworkChangedRebindSockets() {
        if (cleanupDone) return;
        // Iterates a copy, so clients removed by concurrent hangups do not disturb the loop.
        for (WebRtcClient client : new java.util.ArrayList<>(peerClients.values())) {
            client.restartIce();
        }
    }

    public String getPeerId() {
        return peerId;
    }

    public String getPeerName() {
        return peerName;
    }

    public String getPeerPhone() {
        return peerPhone;
    }

    public boolean isCallActive() {
        return isCallActive;
    }

    public boolean isCallEnded() {
        return isCallEnded;
    }

    public boolean isMuted() {
        return isMuted;
    }

    public int getAudioRouteState() {
        return audioRouteState;
    }

    /**
     * Returns a copy taken under the list's lock, so callers can iterate or change it without
     * racing participant updates.
     */
    public java.util.ArrayList<java.util.HashMap<String, String>> getParticipantsList() {
        synchronized (participantsList) {
            return new java.util.ArrayList<>(participantsList);
        }
    }

    // Dynamically invite a new peer to the active call
    public void invitePeerToOngoingCall(String newPeerId, String newPeerName, String newPeerPhone) {
        // participantsList counts remote parties only, so 7 entries plus the local user make 8.
        // With 7 remote parties already present, the invite is refused.
        if (participantsList.size() >= 7) {
            GlassDialog.showTransientInfo(context, "Maximum 8 total participants reached in this call.");
            return;
        }
        LocalRepo repo = LocalRepo.getInstance(context);
        if (ChatTransmissionManager.checkSelfSuspendedAndNotify(context)) return;

        if (repo != null && repo.isPeerBlocked(newPeerId)) {
            GlassDialog.showTransientInfo(context, "Cannot add blocked peer friend to call.");
            return;
        }

        // Snapshot current participants list before adding new one
        final java.util.ArrayList<java.util.HashMap<String, String>> existingParticipants = new java.util.ArrayList<>(participantsList);

        // 1. Add and setup local WebRTC client as initiator and host for newPeerId
        addParticipantAndCreateClient(newPeerId, newPeerName, newPeerPhone, true);
        // This device created the client toward the new peer as initiator, so the peer is recorded
        // as invited by us for later hangup signals.
        invitedByMePeers.add(com.evdedex.SecurityHelper.getRawStaticUUID(newPeerId).toLowerCase());

        // 2. Broadcast invites to all peers in the channel
        new Thread(() -> {
            // Ring newPeerId
            NetworkHelper.sendSystemMsgAES(context, newPeerId, "SYS_VOICE_CALL_REQUEST", "");
            
            // Runs on a new thread because it sends several network messages, and errors are
            // swallowed. For example, with existing participants A and B, inviting C sends C a
            // call request and tells A and B to connect to C as initiators. It also tells C about
            // A and B with should_initiate false, so in each new pair only the existing member is
            // told to initiate.
            try {
                String cleanNew = com.evdedex.SecurityHelper.getRawStaticUUID(newPeerId).toLowerCase();
                // Announce newPeerId to existing peers, so they connect to it as initiators
                org.json.JSONObject newObj = new org.json.JSONObject();
                newObj.put("peer_id", newPeerId);
                newObj.put("peer_name", newPeerName);
                newObj.put("peer_phone", newPeerPhone);
                newObj.put("is_video", false);
                newObj.put("should_initiate", true);
                String joinNewPayload = newObj.toString();
                
                for (java.util.HashMap<String, String> p : existingParticipants) {
                    String pId = p.get("id");
                    if (pId == null) continue;
                    String cleanP = com.evdedex.SecurityHelper.getRawStaticUUID(pId).toLowerCase();
                    // Skips any snapshot entry whose normalized id matches the new peer.
                    if (cleanNew.equals(cleanP)) continue;
                    NetworkHelper.sendSystemMsgAES(context, pId, "SYS_CALL_PARTICIPANT_JOINED", joinNewPayload);
                }

                // Also announce existing participants to newPeerId, without initiating offers (shouldInitiate = false)
                for (java.util.HashMap<String, String> p : existingParticipants) {
                    String pId = p.get("id");
                    if (pId == null) continue;
                    String cleanP = com.evdedex.SecurityHelper.getRawStaticUUID(pId).toLowerCase();
                    if (cleanNew.equals(cleanP)) continue;
                    org.json.JSONObject exObj = new org.json.JSONObject();
                    exObj.put("peer_id", pId);
                    exObj.put("peer_name", p.get("name"));
                    exObj.put("peer_phone", p.get("phone"));
                    exObj.put("is_video", false);
                    exObj.put("should_initiate", false); // Existing peers initiate towards newPeerId, not the other way round
                    NetworkHelper.sendSystemMsgAES(context, newPeerId, "SYS_CALL_PARTICIPANT_JOINED", exObj.toString());
                }
            } catch (Throwable ignored) {}
        }).start();

        // The grid refresh runs on the calling thread, without waiting for the background
        // announcements.
        if (VoiceCallActivity.activeVoiceActivityInstance != null) {
            VoiceCallActivity.activeVoiceActivityInstance.refreshParticipantsGrid();
        }
    }

    /**
     * The default overload treats the announced peer as one we should offer to.
     */
    public void onRemoteParticipantJoined(String newPeerId, String newPeerName, String newPeerPhone) {
        onRemoteParticipantJoined(newPeerId, newPeerName, newPeerPhone, true);
    }

    /**
     * Adds a peer announced by another participant. Announcements for a peer that already has a
     * client, or that arrive after cleanup, are dropped, so repeated announcements are harmless.
     * Exceptions are logged, not thrown.
     */
    public void onRemoteParticipantJoined(String newPeerId, String newPeerName, String newPeerPhone, boolean shouldInitiate) {
        try {
            if (newPeerId == null || cleanupDone) return;
            String cleanId = com.evdedex.SecurityHelper.getRawStaticUUID(newPeerId).toLowerCase();
            if (peerClients.containsKey(cleanId)) return;
            
            addParticipantAndCreateClient(newPeerId, newPeerName, newPeerPhone, shouldInitiate);
            
            if (VoiceCallActivity.activeVoiceActivityInstance != null) {
                VoiceCallActivity.activeVoiceActivityInstance.refreshParticipantsGrid();
            }
        } catch (Throwable t) {
            android.util.Log.w("P2PVoiceCallManager", "onRemoteParticipantJoined notice: " + t.getMessage());
        }
    }

    /**
     * Synchronized on this, so two joins of the same peer cannot both pass the duplicate check; a
     * peer already in participantsList is skipped entirely. An initiator client sends its offer at
     * once. A non-initiator answers at once only if the call is already connected; otherwise it
     * waits for acceptIncomingCall, which answers every client.
     */
    private synchronized void addParticipantAndCreateClient(String newPeerId, String newPeerName, String newPeerPhone, boolean asInitiator) {
        String cleanId = com.evdedex.SecurityHelper.getRawStaticUUID(newPeerId).toLowerCase();
        synchronized (participantsList) {
            for (java.util.HashMap<String, String> p : participantsList) {
                if (cleanId.equals(com.evdedex.SecurityHelper.getRawStaticUUID(p.get("id")).toLowerCase())) {
                    return;
                }
            }
        }

        java.util.HashMap<String, String> data = new java.util.HashMap<>();
        data.put("id", newPeerId);
        data.put("name", newPeerName);
        data.put("phone", newPeerPhone);
        participantsList.add(data);

        WebRtcClient client = createPeerClient(newPeerId, asInitiator);
        if (asInitiator) {
            client.startCallAsInitiator();
        } else if (isCallActive) {
            client.setAutoAnswer(true);
            client.answerCallAsReceiver();
        }
    }

    /**
     * Registers the new client in peerClients under the id the client itself reports, replacing
     * any earlier client under that key.
     */
    private WebRtcClient createPeerClient(String targetPeerId, boolean isInitiator) {
        WebRtcClient client = new WebRtcClient(context, targetPeerId, false, isInitiator, this);
        String cleanId = client.getClientPeerId();
        peerClients.put(cleanId, client);
        return client;
    }

    /**
     * Only looks up the sensor and creates the wake lock; listening starts in
     * registerProximitySensor. Any failure leaves the fields null, and the other proximity methods
     * check for that.
     */
    private void setupProximitySensor() {
        try {
            sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            if (sensorManager != null) {
                proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
            }
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                proximityWakeLock = pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "EvdeDex::VoiceCallProximity");
            }
        } catch (Exception ignored) {}
    }

    /**
     * The callee starts in ringtone mode with the speaker on, so the ring is audible. The caller
     * starts in communication mode on the current route with the microphone unmuted.
     * acceptIncomingCall and onCallAcceptedByPeer later switch both sides to communication mode.
     */
    private void setupAudioHardware() {
        try {
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null) {
                if (!isIncoming) {
                    // Caller side configuration - default to IN_COMMUNICATION mode
                    audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                    audioManager.setSpeakerphoneOn(audioRouteState == AUDIO_SPEAKER);
                    audioManager.setMicrophoneMute(false);
                } else {
                    // Receiver side configuration - default to RINGTONE mode
                    audioManager.setMode(AudioManager.MODE_RINGTONE);
                    audioManager.setSpeakerphoneOn(true);
                }
            }
        } catch (Exception ignored) {}
    }

    /**
     * initiateCall calls this after launching the call screen. Only the primary client starts
     * here; parties added later start in addParticipantAndCreateClient.
     */
    public void startOutgoingCallSignaling() {
        if (primaryClient != null) {
            primaryClient.applyInitialAudioMode();
            primaryClient.startCallAsInitiator();
        }
    }

    /**
     * Answers on the callee side. The call is marked active before the clients answer, so any
     * client added later answers immediately. Every pending client answers, including extra
     * parties that invited us while the call was ringing.
     */
    public void acceptIncomingCall() {
        stopRingtoneSound();
        dismissVoiceCallNotification();
        isCallActive = true;
        startCallTimer();

        if (audioManager != null) {
            try {
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                audioManager.setSpeakerphoneOn(audioRouteState == AUDIO_SPEAKER);
                audioManager.setMicrophoneMute(false);
            } catch (Exception ignored) {}
        }

        // Iterates a copy, so clients added or removed while answering do not disturb the loop.
        for (WebRtcClient client : new java.util.ArrayList<>(peerClients.values())) {
            client.applyInitialAudioMode();
            client.setAutoAnswer(true);
            client.answerCallAsReceiver();
        }
    }

    // Called by Caller when Receiver accepts the call & establishes connection
    public void onCallAcceptedByPeer() {
        // Clears the no-answer timer at once, then marks the call active and restarts the timer on
        // the main thread. This can run several times per call, from status changes and stream
        // arrivals; startCallTimer keeps the first start time, so the shown duration does not
        // reset.
        stopRingtoneSound();
        dismissVoiceCallNotification();
        outgoingTimeoutHandler.removeCallbacksAndMessages(null);
        new Handler(Looper.getMainLooper()).post(() -> {
            isCallActive = true;
            startCallTimer();

            if (audioManager != null) {
                try {
                    audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                    audioManager.setSpeakerphoneOn(audioRouteState == AUDIO_SPEAKER);
                    audioManager.setMicrophoneMute(false);
                } catch (Exception ignored) {}
            }

            if (VoiceCallActivity.activeVoiceActivityInstance != null) {
                VoiceCallActivity.activeVoiceActivityInstance.updateCallStatus("Connected...");
            }
        });
    }

    @Override
    public void onCallReady() {
    }

    /**
     * Forwards every status to the call screen on the main thread. Any status containing Connected
     * also marks the call active and runs onCallAcceptedByPeer, on either side of the call.
     */
    @Override
    public void onStatusChanged(String status) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (VoiceCallActivity.activeVoiceActivityInstance != null) {
                VoiceCallActivity.activeVoiceActivityInstance.updateCallStatus(status);
            }
            if (status.contains("Connected")) {
                stopRingtoneSound();
                dismissVoiceCallNotification();
                isCallActive = true;
                onCallAcceptedByPeer();
            }
        });
    }

    /**
     * On the caller side, the first remote audio stream counts as the peer accepting; the callee
     * only stops its ringing here.
     */
    @Override
    public void onRemoteStreamAdded(String peerId, org.webrtc.MediaStream stream) {
        android.util.Log.d(TAG, "Remote Audio Stream Connected from " + peerId + ": " + (stream != null ? stream.getId() : "null"));
        stopRingtoneSound();
        dismissVoiceCallNotification();
        if (!isIncoming) {
            new Handler(Looper.getMainLooper()).post(this::onCallAcceptedByPeer);
        }
    }

    @Override
    public void onRemoteStreamRemoved(String peerId) {
    }

    /**
     * WebRtcClient's end callback follows the same path as ends reported by peers.
     */
    @Override
    public void onCallEnded(String peerId, String reason) {
        onPeerCallEnded(peerId, reason);
    }

    // Remote peer closed connection
    public void onPeerCallEnded(String peerId, String reason) {
        // END_ALL ends the whole call without signaling back. CASCADE from the peer who invited
        // us, when we are not the initiator, ends our call and notifies the remaining peers. Any
        // other end removes only that peer, and the call ends once no client is left. For example,
        // in a call with A and B, B leaving keeps the call going with A; A leaving then ends it.
        try {
            if (peerId == null || cleanupDone) return;
            if ("END_ALL".equals(reason)) {
                endCallAndCleanup("Call ended by host", false);
                return;
            }

            String cleanPid = com.evdedex.SecurityHelper.getRawStaticUUID(peerId).toLowerCase();

            if ("CASCADE".equals(reason) && !sessionInitiator && myInviterId != null && cleanPid.equals(myInviterId)) {
                // Host dropped! Clean up and hang up self.
                removePeerClient(peerId);
                removeParticipantById(cleanPid);
                endCallAndCleanup("Call ended", true);
                return;
            }

            removePeerClient(peerId);
            removeParticipantById(cleanPid);
            invitedByMePeers.remove(cleanPid);

            // With no client left there is no one to notify, so cleanup runs with notifyPeer false
            // and shows the peer's reason if it is not empty.
            if (peerClients.isEmpty()) {
                endCallAndCleanup(reason, false);
            } else {
                new Handler(Looper.getMainLooper()).post(() -> {
                    try {
                        if (VoiceCallActivity.activeVoiceActivityInstance != null) {
                            VoiceCallActivity.activeVoiceActivityInstance.refreshParticipantsGrid();
                        }
                    } catch (Throwable t) {}
                });
            }
        } catch (Throwable t) {
            android.util.Log.w("P2PVoiceCallManager", "onPeerCallEnded notice: " + t.getMessage());
            // If handling failed, the call still ends once no clients remain, so a bad event
            // cannot leave an empty call open.
            try {
                if (peerClients.isEmpty()) {
                    endCallAndCleanup("Call ended", false);
                }
            } catch (Throwable tt) {}
        }
    }

    /**
     * Removes, under the list lock, every entry whose id normalizes to cleanPid; entries with a
     * null map or a null id are kept.
     */
    private void removeParticipantById(String cleanPid) {
        if (cleanPid == null) return;
        synchronized (participantsList) {
            java.util.Iterator<java.util.HashMap<String, String>> it = participantsList.iterator();
            while (it.hasNext()) {
                java.util.HashMap<String, String> p = it.next();
                String pId = p != null ? p.get("id") : null;
                if (pId != null && cleanPid.equals(com.evdedex.SecurityHelper.getRawStaticUUID(pId).toLowerCase())) {
                    it.remove();
                }
            }
        }
    }

    /**
     * Closes the removed client. When it is the primary client, the field is cleared too, so
     * getWebRtcClient then returns null. An unknown id removes nothing.
     */
    private synchronized void removePeerClient(String peerId) {
        if (peerId == null) return;
        String cleanId = com.evdedex.SecurityHelper.getRawStaticUUID(peerId).toLowerCase();
        WebRtcClient client = peerClients.remove(cleanId);
        if (client != null && client != primaryClient) {
            client.close();
        } else if (client == primaryClient && primaryClient != null) {
            primaryClient.close();
            primaryClient = null;
        }
    }

    /**
     * Cancels any earlier tick, keeps the original start time if one is set, and ticks once a
     * second while isCallActive. Elapsed time comes from the wall clock, not a counter: 125 s
     * after the start it shows 02:05 even if some ticks were late.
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
                    callDurationSeconds = (int) ((System.currentTimeMillis() - callStartTimeStamp) / 1000);
                    int mins = callDurationSeconds / 60;
                    int secs = callDurationSeconds % 60;
                    String timeStr = String.format(java.util.Locale.US, "%02d:%02d", mins, secs);

                    if (VoiceCallActivity.activeVoiceActivityInstance != null) {
                        VoiceCallActivity.activeVoiceActivityInstance.updateCallTimer(timeStr);
                    }
                    // Rescheduling stops on its own once isCallActive is false; cleanup also
                    // removes any pending tick.
                    callTimerHandler.postDelayed(this, 1000);
                }
            }
        };
        callTimerHandler.post(callTimerRunnable);
    }

    /**
     * Flips the local flag and, when the media provider exists, enables or disables outgoing audio
     * to match; without a provider only the flag changes.
     */
    public void toggleMute() {
        isMuted = !isMuted;
        WebRtcMediaProvider provider = WebRtcMediaProvider.getExistingInstance();
        if (provider != null) {
            provider.setAudioEnabled(!isMuted);
        }
    }

    /**
     * Toggles between earpiece and speaker; does nothing while audioManager is null.
     */
    public void cycleAudioRoute() {
        if (audioManager == null) return;
        audioRouteState = (audioRouteState == AUDIO_EARPIECE) ? AUDIO_SPEAKER : AUDIO_EARPIECE;
        audioManager.setSpeakerphoneOn(audioRouteState == AUDIO_SPEAKER);
    }

    /**
     * Runs on a new thread and first stops any earlier sound. An incoming call plays the app
     * ringtone on the speaker. An outgoing call plays a ringback tone at volume 80 on the
     * voice-call stream, posted through the main-looper handler: a 1000 ms tone every 3000 ms, so
     * 1 s on and 2 s off. The ringback stops once the call is active, the instance is gone or the
     * tone generator is released.
     */
    private void playRingtoneSound(boolean isIncomingCall) {
        new Thread(() -> {
            try {
                stopRingtoneSound();

                if (isIncomingCall) {
                    if (audioManager != null) {
                        audioManager.setMode(AudioManager.MODE_RINGTONE);
                        audioManager.setSpeakerphoneOn(true);
                    }
                    SoundManager.playVoiceCallSound(context);
                } else {
                    if (audioManager != null) {
                        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                        audioManager.setSpeakerphoneOn(audioRouteState == AUDIO_SPEAKER);
                    }
                    toneGenerator = new android.media.ToneGenerator(android.media.AudioManager.STREAM_VOICE_CALL, 80);
                    outgoingRingbackRunnable = new Runnable() {
                        @Override
                        public void run() {
                            if (!isCallActive && activeCallInstance != null && toneGenerator != null) {
                                toneGenerator.startTone(android.media.ToneGenerator.TONE_SUP_RINGTONE, 1000);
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
        outgoingRingbackHandler.removeCallbacksAndMessages(null);
        SoundManager.stopRingtoneSound();
        // The generator is released and set to null, so a ringback tick that still runs finds no
        // generator and does not reschedule.
        if (toneGenerator != null) {
            try {
                toneGenerator.stopTone();
                toneGenerator.release();
            } catch (Exception ignored) {}
            toneGenerator = null;
        }
    }

    /**
     * Cancels the call notification by its fixed id; errors are swallowed.
     */
    private void dismissVoiceCallNotification() {
        try {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) {
                nm.cancel(9901);
            }
        } catch (Exception ignored) {}
    }

    /**
     * Ends an unanswered outgoing call after 25 seconds with the reason User Unreachable,
     * signaling peers. When the timer fires, the checks inside confirm that the call is still an
     * unconnected outgoing one.
     */
    private void startOutgoingTimeout(AppCompatActivity activity) {
        outgoingTimeoutHandler.removeCallbacksAndMessages(null);
        outgoingTimeoutRunnable = () -> {
            if (!isCallActive && activeCallInstance != null && !isIncoming) {
                endCallAndCleanup("User Unreachable", true);
            }
        };
        outgoingTimeoutHandler.postDelayed(outgoingTimeoutRunnable, 25000);
    }

    /**
     * Acquires a screen-waking lock with a 15-second timeout, so it releases itself without a
     * matching release call; ON_AFTER_RELEASE keeps the screen on briefly after that.
     */
    private static void wakeUpDeviceScreen(Context context) {
        try {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                PowerManager.WakeLock wakeLock = pm.newWakeLock(
                        PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE,
                        "EvdeDex::IncomingVoiceCallWakeLock");
                wakeLock.acquire(15000);
            }
        } catch (Exception ignored) {}
    }

    /**
     * Starts delivering proximity readings to onSensorChanged; does nothing on devices without the
     * sensor.
     */
    public void registerProximitySensor() {
        if (sensorManager != null && proximitySensor != null) {
            sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    /**
     * Stops the readings and releases the wake lock if it is held, so the screen is not left off
     * after the call.
     */
    public void unregisterProximitySensor() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
        if (proximityWakeLock != null && proximityWakeLock.isHeld()) {
            try {
                proximityWakeLock.release();
            } catch (Exception ignored) {}
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // A reading below the sensor's maximum range counts as near. For a sensor with a 5 cm
        // range, a reading of 0 acquires the screen-off lock and a reading of 5 releases it. The
        // isHeld checks keep acquire and release paired, since wake locks are reference counted by
        // default.
        if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
            float distance = event.values[0];
            float maxRange = proximitySensor.getMaximumRange();
            if (distance < maxRange) {
                if (proximityWakeLock != null && !proximityWakeLock.isHeld()) {
                    try {
                        proximityWakeLock.acquire();
                    } catch (Exception ignored) {}
                }
            } else {
                if (proximityWakeLock != null && proximityWakeLock.isHeld()) {
                    try {
                        proximityWakeLock.release();
                    } catch (Exception ignored) {}
                }
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * The one-argument form notifies peers when it hangs up.
     */
    public void endCallAndCleanup(String reason) {
        endCallAndCleanup(reason, true);
    }

    /**
     * Tears the call down once: after cleanupDone is set, later calls return at once. The steps
     * run in order: log the call, mark it ended, silence sounds and cancel timers, unregister the
     * receiver and sensor, signal peers, close clients, reset audio, broadcast CM_CALL_HANGUP,
     * close the call screen, show the reason, and finally free the static slot.
     */
    public synchronized void endCallAndCleanup(String reason, boolean notifyPeer) {
        if (cleanupDone) return;
        cleanupDone = true;

        // Log the incoming / outgoing / missed call to history.
        try {
            // This runs before isCallActive is cleared below; otherwise every call would be logged
            // as missed or zero-length. An incoming call that connected is logged INCOMING, one
            // that never connected is MISSED, and an outgoing call is OUTGOING whether answered or
            // not. Duration is the value from the last timer tick, so it can be up to a second
            // short.
            int durationSeconds = isCallActive ? callDurationSeconds : 0;
            String direction = isIncoming ? (isCallActive ? "INCOMING" : "MISSED") : "OUTGOING";
            if (context != null && peerId != null && !peerId.isEmpty()) {
                LocalRepo repo = LocalRepo.getInstance(context);
                repo.recordCallLog(peerId, "VOICE", direction, durationSeconds);
                
                Intent refreshL = new Intent("CM_CALL_LOGS_UPDATE");
                // setPackage limits the refresh broadcast to this app.
                refreshL.setPackage(context.getPackageName());
                context.sendBroadcast(refreshL);
            }
        } catch (Throwable t) {
            android.util.Log.e(TAG, "Error recording call log: " + t.getMessage());
        }

        isCallActive = false;
        isCallEnded = true;
        // Reset so a later startCallTimer on this instance would not reuse the old start time.
        callStartTimeStamp = 0;

        stopRingtoneSound();
        dismissVoiceCallNotification();
        callTimerHandler.removeCallbacksAndMessages(null);
        outgoingTimeoutHandler.removeCallbacksAndMessages(null);

        if (isPowerReceiverRegistered) {
            try {
                context.unregisterReceiver(powerButtonReceiver);
                isPowerReceiverRegistered = false;
            } catch (Exception ignored) {}
        }

        unregisterProximitySensor();

        if (notifyPeer) {
            // An initiator's hangup sets the first flag for every client; a participant passes
            // false and whether it invited that peer.
            if (sessionInitiator) {
                // Host hangs up: Terminate all sessions for all peers
                for (WebRtcClient client : peerClients.values()) {
                    client.sendHangupSignal(true, false);
                }
            } else {
                // Participant hangs up
                for (java.util.Map.Entry<String, WebRtcClient> e : peerClients.entrySet()) {
                    boolean invitedByMe = invitedByMePeers.contains(e.getKey());
                    e.getValue().sendHangupSignal(false, invitedByMe);
                }
            }
        }

        // Closes clients from a copy and then clears the map; the primary client is in the map, so
        // it is closed here too.
        for (WebRtcClient client : new java.util.ArrayList<>(peerClients.values())) {
            client.close();
        }
        peerClients.clear();
        invitedByMePeers.clear();
        primaryClient = null;

        // Returns the device to normal mode with the speaker off.
        if (audioManager != null) {
            try {
                audioManager.setSpeakerphoneOn(false);
                audioManager.setMode(AudioManager.MODE_NORMAL);
                audioManager.abandonAudioFocus(null);
            } catch (Exception ignored) {}
        }

        // Notify in-app listeners that the call has been hung up
        Intent hangupIntent = new Intent("CM_CALL_HANGUP");
        hangupIntent.setPackage(context.getPackageName());
        context.sendBroadcast(hangupIntent);

        // Activity and dialog work is posted to the main thread because cleanup may be called from
        // other threads.
        new Handler(Looper.getMainLooper()).post(() -> VoiceCallActivity.forceFinishActivity());

        if (reason != null && !reason.isEmpty()) {
            new Handler(Looper.getMainLooper()).post(() -> GlassDialog.showTransientInfo(context, reason));
        }

        // Cleared last, after all other resources are released; initiateCall and
        // receiveIncomingCall check it to decide whether a call is live.
        activeCallInstance = null;
    }
}
