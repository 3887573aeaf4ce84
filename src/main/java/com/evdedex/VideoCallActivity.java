package com.evdedex;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import org.webrtc.EglBase;
import org.webrtc.MediaStream;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoTrack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Video call screen for P2PVideoCallManager, the video twin of VoiceCallActivity: the primary
 * peer's video fills the screen, the own camera sits in a corner, further participants get tiles,
 * and the controls pick up, hang up, mute, turn the camera off, switch camera, change the audio
 * route and share the screen.
 */
public class VideoCallActivity extends AppCompatActivity {
    private static final String TAG = "VideoCallActivity";
    private static final int PERMISSION_REQUEST_CODE = 202;
    private static final int SCREEN_CAPTURE_REQUEST_CODE = 203;

    public static VideoCallActivity activeVideoActivityInstance = null;

    /** Overlay over other apps while the own screen is shared (only with the overlay permission). */
    private static View floatingStopShareButton = null;

    private String peerId;
    private String peerName;
    private String peerPhone;
    private boolean isIncoming;

    private P2PVideoCallManager callManager;
    private SurfaceViewRenderer remoteRenderer;
    private SurfaceViewRenderer localRenderer;
    private HorizontalScrollView tilesScroll;
    private LinearLayout tilesRow;
    /** Tiles of the participants other than the primary peer, keyed by lowercased raw UUID. */
    private final Map<String, SurfaceViewRenderer> tileRenderers = new HashMap<>();
    private final Map<String, VideoTrack> tileTracks = new HashMap<>();

    private TextView tvStatus;
    private TextView tvTimer;
    private ImageView btnPickUpCall;
    private ImageView btnAudioRoute;
    private ImageView btnMute;
    private ImageView btnVideo;
    private ImageView btnSwitchCamera;
    private ImageView btnScreenShare;
    private android.os.PowerManager.WakeLock wakeLock;

    private final Handler hangupWatchdogHandler = new Handler(Looper.getMainLooper());
    /** Same 2000 ms poll as VoiceCallActivity: closes once the active manager reports the call ended. */
    private final Runnable hangupWatchdogRunnable = new Runnable() {
        @Override
        public void run() {
            P2PVideoCallManager activeMgr = P2PVideoCallManager.getActiveVideoCallInstance();
            if (activeMgr != null && activeMgr.isCallEnded()) {
                if (!isFinishing()) finishAndClose();
            } else if (activeMgr != null) {
                hangupWatchdogHandler.postDelayed(this, 2000);
            }
        }
    };

    private final BroadcastReceiver hangupReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("CM_CALL_HANGUP".equals(intent.getAction())) {
                new Handler(Looper.getMainLooper()).post(() -> finishAndClose());
            }
        }
    };

    private void finishAndClose() {
        try {
            if (!isFinishing()) {
                finishAndRemoveTask();
                overridePendingTransition(0, 0);
            }
        } catch (Exception ignored) {
            try {
                finish();
            } catch (Exception ignored2) {
            }
        }
    }

    public static void forceFinishActivity() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (activeVideoActivityInstance != null && !activeVideoActivityInstance.isFinishing()) {
                activeVideoActivityInstance.finishAndClose();
            }
        });
    }

    /** Main thread only (P2PVideoCallManager posts it there). */
    public static void removeFloatingStopShareButton() {
        if (floatingStopShareButton == null) return;
        try {
            WindowManager wm = (WindowManager) floatingStopShareButton.getContext().getSystemService(Context.WINDOW_SERVICE);
            if (wm != null) wm.removeView(floatingStopShareButton);
        } catch (Exception ignored) {
        }
        floatingStopShareButton = null;
    }

    public void updateCallStatus(String status) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (tvStatus != null) tvStatus.setText(status);
        });
    }

    /** Each tick also hides the pick-up button, as in VoiceCallActivity. */
    public void updateCallTimer(String timeText) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (tvTimer != null) {
                tvTimer.setVisibility(View.VISIBLE);
                tvTimer.setText(timeText);
            }
            if (btnPickUpCall != null) btnPickUpCall.setVisibility(View.GONE);
        });
    }

    public void updateScreenShareButtonState() {
        runOnUiThread(() -> {
            if (callManager == null || btnScreenShare == null) return;
            boolean sharing = callManager.isLocalScreenSharing();
            boolean locked = callManager.isScreenShareLockedByOther();
            btnScreenShare.setImageDrawable(P2PVideoCallManager.getCustomScreenShareIcon(this, sharing, locked));
            btnScreenShare.setAlpha(callManager.isCallActive() && !locked ? 1f : 0.5f);
            if (btnSwitchCamera != null) btnSwitchCamera.setAlpha(sharing ? 0.5f : 1f);
            if (sharing) {
                showFloatingStopShareButton();
            } else {
                removeFloatingStopShareButton();
            }
        });
    }

    /** Keeps one tile per participant other than the primary peer; the strip shows only when there are any. */
    public void refreshVideoTilesLayout() {
        runOnUiThread(() -> {
            if (callManager == null || tilesRow == null || isFinishing()) return;
            String primaryId = cleanId(peerId);
            Map<String, String> others = new LinkedHashMap<>();
            for (HashMap<String, String> p : callManager.getParticipantsList()) {
                String id = cleanId(p.get("id"));
                if (!id.isEmpty() && !id.equals(primaryId)) others.put(id, p.get("name"));
            }
            for (String id : new ArrayList<>(tileRenderers.keySet())) {
                if (!others.containsKey(id)) removeTile(id);
            }
            for (Map.Entry<String, String> e : others.entrySet()) {
                ensureTile(e.getKey(), e.getValue());
            }
            tilesScroll.setVisibility(others.isEmpty() ? View.GONE : View.VISIBLE);
        });
    }

    /** The primary peer's client draws into the full-screen renderer itself; others go to their tiles. */
    public void onRemoteStreamForPeer(String streamPeerId, MediaStream stream) {
        runOnUiThread(() -> {
            if (stream == null || stream.videoTracks.isEmpty() || tilesRow == null || isFinishing()) return;
            String id = cleanId(streamPeerId);
            if (id.isEmpty() || id.equals(cleanId(peerId))) return;
            SurfaceViewRenderer renderer = ensureTile(id, participantName(id));
            VideoTrack track = stream.videoTracks.get(0);
            VideoTrack previous = tileTracks.put(id, track);
            if (previous != null) previous.removeSink(renderer);
            track.addSink(renderer);
            tilesScroll.setVisibility(View.VISIBLE);
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HelpFloatingButtonManager.register(getApplication());
        CustomKeyboardManager.closeActiveKeyboard();
        getOnBackPressedDispatcher().addCallback(this, new androidx.activity.OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                handleBackPressed();
            }
        });

        // Set before any early return, so forceFinishActivity can reach this screen while it closes.
        activeVideoActivityInstance = this;

        try {
            android.os.PowerManager powerManager = (android.os.PowerManager) getSystemService(Context.POWER_SERVICE);
            if (powerManager != null) {
                wakeLock = powerManager.newWakeLock(
                        android.os.PowerManager.ON_AFTER_RELEASE |
                                android.os.PowerManager.FULL_WAKE_LOCK |
                                android.os.PowerManager.ACQUIRE_CAUSES_WAKEUP, "EvdeDex::VideoCallScreenWakeLock");
                wakeLock.acquire(10000);
            }
        } catch (Exception ignored) {
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        }
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setTheme(androidx.appcompat.R.style.Theme_AppCompat_NoActionBar);

        Intent intent = getIntent();
        if (intent != null) {
            peerId = intent.getStringExtra("call_peer_id");
            peerName = intent.getStringExtra("call_peer_name");
            peerPhone = intent.getStringExtra("call_peer_phone");
            isIncoming = intent.getBooleanExtra("is_incoming", false);
        }

        callManager = P2PVideoCallManager.getActiveVideoCallInstance();
        if (peerId == null || callManager == null) {
            finishAndClose();
            return;
        }

        IntentFilter filter = new IntentFilter("CM_CALL_HANGUP");
        filter.setPriority(1000);
        ContextCompat.registerReceiver(this, hangupReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA}, PERMISSION_REQUEST_CODE);
        }

        buildUi();
        // For an outgoing call this also sends the offer.
        callManager.attachRenderers(localRenderer, remoteRenderer);
        refreshVideoTilesLayout();
        updateScreenShareButtonState();
        hangupWatchdogHandler.postDelayed(hangupWatchdogRunnable, 2000);
    }

    private void buildUi() {
        android.content.SharedPreferences prefs = getSharedPreferences("ThemePrefs", MODE_PRIVATE);
        boolean isDark = prefs.getBoolean("isDark", false);
        float density = getResources().getDisplayMetrics().density;
        final int detectedNavBarBottom = CustomKeyboardManager.getBottomNavigationInset(this);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        root.setPadding(0, 0, 0, detectedNavBarBottom);

        remoteRenderer = new SurfaceViewRenderer(this);
        root.addView(remoteRenderer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        localRenderer = new SurfaceViewRenderer(this);
        localRenderer.setZOrderMediaOverlay(true);
        FrameLayout.LayoutParams localLp = new FrameLayout.LayoutParams((int) (110 * density), (int) (160 * density), Gravity.TOP | Gravity.END);
        localLp.topMargin = (int) (48 * density);
        localLp.rightMargin = (int) (16 * density);
        root.addView(localRenderer, localLp);

        LinearLayout info = new LinearLayout(this);
        info.setOrientation(LinearLayout.VERTICAL);

        TextView tvName = new TextView(this);
        tvName.setText(GroupManager.sanitizeDisplayText(peerName));
        tvName.setTextSize(20f);
        tvName.setTextColor(Color.WHITE);
        tvName.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        tvName.setShadowLayer(4f, 0f, 1f, Color.BLACK);
        info.addView(tvName);

        TextView tvPhone = new TextView(this);
        tvPhone.setText(peerPhone);
        tvPhone.setTextSize(13f);
        tvPhone.setTextColor(Color.parseColor("#CBD5E1"));
        info.addView(tvPhone);

        tvStatus = new TextView(this);
        tvStatus.setText(isIncoming ? "Incoming Video Call..." : "Calling...");
        tvStatus.setTextSize(12f);
        tvStatus.setTextColor(Color.parseColor("#00D2C4"));
        info.addView(tvStatus);

        tvTimer = new TextView(this);
        tvTimer.setText("00:00");
        tvTimer.setTextSize(14f);
        tvTimer.setTypeface(Typeface.DEFAULT_BOLD);
        tvTimer.setTextColor(Color.WHITE);
        tvTimer.setVisibility(callManager.isCallActive() ? View.VISIBLE : View.GONE);
        info.addView(tvTimer);

        FrameLayout.LayoutParams infoLp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.START);
        infoLp.leftMargin = (int) (20 * density);
        infoLp.topMargin = (int) (48 * density);
        root.addView(info, infoLp);

        tilesScroll = new HorizontalScrollView(this);
        tilesScroll.setHorizontalScrollBarEnabled(false);
        tilesScroll.setVisibility(View.GONE);
        tilesRow = new LinearLayout(this);
        tilesRow.setOrientation(LinearLayout.HORIZONTAL);
        tilesScroll.addView(tilesRow);
        FrameLayout.LayoutParams tilesLp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        tilesLp.leftMargin = (int) (12 * density);
        tilesLp.bottomMargin = (int) (150 * density);
        root.addView(tilesScroll, tilesLp);

        LinearLayout controls = new LinearLayout(this);
        controls.setOrientation(LinearLayout.VERTICAL);
        controls.setGravity(Gravity.CENTER_HORIZONTAL);
        int pad = (int) (12 * density);
        controls.setPadding(pad, pad, pad, pad);
        GradientDrawable controlsBg = new GradientDrawable();
        controlsBg.setColor(Color.parseColor("#99000000"));
        controlsBg.setCornerRadius(24 * density);
        controls.setBackground(controlsBg);

        int toggleSize = (int) (44 * density);
        int mainSize = (int) (58 * density);

        LinearLayout toggleRow = new LinearLayout(this);
        toggleRow.setOrientation(LinearLayout.HORIZONTAL);
        toggleRow.setGravity(Gravity.CENTER);
        btnAudioRoute = addButton(toggleRow, P2PVoiceCallManager.getCustomAudioRouteIcon(this, callManager.getAudioRouteState()), ThemeHelper.get3DBlueCircleDrawable(this, isDark), toggleSize);
        btnMute = addButton(toggleRow, P2PVoiceCallManager.getCustomMicIcon(this, callManager.isAudioMuted()), ThemeHelper.get3DBlueCircleDrawable(this, isDark), toggleSize);
        btnVideo = addButton(toggleRow, ContextCompat.getDrawable(this, android.R.drawable.ic_menu_camera), ThemeHelper.get3DBlueCircleDrawable(this, isDark), toggleSize);
        btnVideo.setAlpha(callManager.isVideoMuted() ? 0.45f : 1f);
        btnSwitchCamera = addButton(toggleRow, ContextCompat.getDrawable(this, android.R.drawable.ic_menu_rotate), ThemeHelper.get3DBlueCircleDrawable(this, isDark), toggleSize);
        btnScreenShare = addButton(toggleRow, P2PVideoCallManager.getCustomScreenShareIcon(this, false, false), ThemeHelper.get3DBlueCircleDrawable(this, isDark), toggleSize);
        controls.addView(toggleRow);

        LinearLayout mainRow = new LinearLayout(this);
        mainRow.setOrientation(LinearLayout.HORIZONTAL);
        mainRow.setGravity(Gravity.CENTER);
        mainRow.setPadding(0, (int) (12 * density), 0, 0);
        btnPickUpCall = addButton(mainRow, P2PVoiceCallManager.getCustomPickUpPhoneIcon(this), P2PVideoCallManager.get3DGreenPickUpButtonDrawable(this), mainSize);
        btnPickUpCall.setVisibility((isIncoming && !callManager.isCallActive()) ? View.VISIBLE : View.GONE);
        GradientDrawable gdRed = new GradientDrawable();
        gdRed.setShape(GradientDrawable.OVAL);
        gdRed.setColor(Color.parseColor("#EF4444"));
        ImageView btnHangUpCall = addButton(mainRow, P2PVoiceCallManager.getCustomHangUpPhoneIcon(this), gdRed, mainSize);
        controls.addView(mainRow);

        FrameLayout.LayoutParams controlsLp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        controlsLp.bottomMargin = (int) (16 * density);
        root.addView(controls, controlsLp);

        btnAudioRoute.setOnClickListener(v -> {
            callManager.cycleAudioRoute();
            btnAudioRoute.setImageDrawable(P2PVoiceCallManager.getCustomAudioRouteIcon(this, callManager.getAudioRouteState()));
        });
        btnMute.setOnClickListener(v -> {
            callManager.toggleAudioMute();
            btnMute.setImageDrawable(P2PVoiceCallManager.getCustomMicIcon(this, callManager.isAudioMuted()));
        });
        btnVideo.setOnClickListener(v -> {
            callManager.toggleVideoMute();
            btnVideo.setAlpha(callManager.isVideoMuted() ? 0.45f : 1f);
        });
        btnSwitchCamera.setOnClickListener(v -> callManager.switchCamera());
        btnScreenShare.setOnClickListener(v -> onScreenShareClicked());
        btnHangUpCall.setOnClickListener(v -> {
            finishAndClose();
            callManager.endCallAndCleanup("Call ended.", true);
        });
        btnPickUpCall.setOnClickListener(v -> {
            callManager.acceptIncomingVideoCall();
            btnPickUpCall.setVisibility(View.GONE);
            updateScreenShareButtonState();
        });

        setContentView(root);

        androidx.core.view.ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            int rawNavBottom = insets.getInsets(androidx.core.view.WindowInsetsCompat.Type.navigationBars()).bottom;
            int rawGestureBottom = insets.getInsets(androidx.core.view.WindowInsetsCompat.Type.systemGestures()).bottom;
            v.setPadding(0, 0, 0, Math.max(detectedNavBarBottom, Math.max(rawNavBottom, rawGestureBottom)));
            return insets;
        });
        androidx.core.view.ViewCompat.requestApplyInsets(root);
    }

    private ImageView addButton(LinearLayout row, Drawable icon, Drawable background, int size) {
        float density = getResources().getDisplayMetrics().density;
        ImageView b = new ImageView(this);
        b.setImageDrawable(icon);
        b.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        b.setBackground(background);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
        lp.leftMargin = (int) (5 * density);
        lp.rightMargin = (int) (5 * density);
        row.addView(b, lp);
        return b;
    }

    private void onScreenShareClicked() {
        if (callManager.isLocalScreenSharing()) {
            callManager.stopLocalScreenShare();
            return;
        }
        if (callManager.isScreenShareLockedByOther()) {
            GlassDialog.showTransientInfo(this, callManager.getActiveScreenSharerName() + " is currently sharing their screen. Please wait until they finish.");
            return;
        }
        if (!callManager.isCallActive()) {
            GlassDialog.showTransientInfo(this, "Screen sharing starts once the call is connected.");
            return;
        }
        MediaProjectionManager mpm = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        if (mpm != null) startActivityForResult(mpm.createScreenCaptureIntent(), SCREEN_CAPTURE_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != SCREEN_CAPTURE_REQUEST_CODE || callManager == null) return;
        if (resultCode != RESULT_OK || data == null) {
            GlassDialog.showTransientInfo(this, "Screen sharing was not allowed.");
            return;
        }
        // At most 720 px wide, keeping the screen's proportions.
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int width = Math.min(720, dm.widthPixels);
        int height = (int) ((long) width * dm.heightPixels / Math.max(1, dm.widthPixels));
        callManager.requestStartScreenShare(data, width, height, 20);
    }

    private void showFloatingStopShareButton() {
        if (floatingStopShareButton != null || !Settings.canDrawOverlays(this)) return;
        Context app = getApplicationContext();
        float density = getResources().getDisplayMetrics().density;
        TextView stop = new TextView(app);
        stop.setText("Stop sharing");
        stop.setTextColor(Color.WHITE);
        stop.setTypeface(Typeface.DEFAULT_BOLD);
        stop.setPadding((int) (16 * density), (int) (10 * density), (int) (16 * density), (int) (10 * density));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.parseColor("#EF4444"));
        bg.setCornerRadius(22 * density);
        stop.setBackground(bg);
        stop.setOnClickListener(v -> {
            P2PVideoCallManager mgr = P2PVideoCallManager.getActiveVideoCallInstance();
            if (mgr != null) mgr.stopLocalScreenShare();
            removeFloatingStopShareButton();
        });
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        lp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        lp.y = (int) (48 * density);
        try {
            WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
            wm.addView(stop, lp);
            floatingStopShareButton = stop;
        } catch (Exception e) {
            Log.w(TAG, "Floating stop-share button notice: " + e.getMessage());
        }
    }

    private SurfaceViewRenderer ensureTile(String id, String name) {
        SurfaceViewRenderer renderer = tileRenderers.get(id);
        if (renderer != null) return renderer;
        float density = getResources().getDisplayMetrics().density;

        FrameLayout tile = new FrameLayout(this);
        tile.setTag(id);
        tile.setBackground(ThemeHelper.getDynamicGlowingBorder(this, Color.parseColor("#10B981")));
        int pad = (int) (2 * density);
        tile.setPadding(pad, pad, pad, pad);

        renderer = new SurfaceViewRenderer(this);
        renderer.setZOrderMediaOverlay(true);
        WebRtcMediaProvider provider = WebRtcMediaProvider.getExistingInstance();
        EglBase egl = provider != null ? provider.getEglBase() : null;
        if (egl != null) renderer.init(egl.getEglBaseContext(), null);
        renderer.setEnableHardwareScaler(true);
        tile.addView(renderer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        TextView label = new TextView(this);
        label.setText(name);
        label.setTextSize(10f);
        label.setTextColor(Color.WHITE);
        label.setSingleLine(true);
        label.setTypeface(Typeface.DEFAULT_BOLD);
        label.setShadowLayer(3f, 0f, 1f, Color.BLACK);
        FrameLayout.LayoutParams labelLp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        labelLp.bottomMargin = (int) (4 * density);
        tile.addView(label, labelLp);

        LinearLayout.LayoutParams tileLp = new LinearLayout.LayoutParams((int) (96 * density), (int) (128 * density));
        tileLp.rightMargin = (int) (8 * density);
        tilesRow.addView(tile, tileLp);
        tileRenderers.put(id, renderer);
        return renderer;
    }

    private void removeTile(String id) {
        SurfaceViewRenderer renderer = tileRenderers.remove(id);
        VideoTrack track = tileTracks.remove(id);
        if (renderer == null) return;
        if (track != null) track.removeSink(renderer);
        renderer.release();
        View tile = tilesRow.findViewWithTag(id);
        if (tile != null) tilesRow.removeView(tile);
    }

    private String participantName(String cleanPeerId) {
        for (HashMap<String, String> p : callManager.getParticipantsList()) {
            if (cleanPeerId.equals(cleanId(p.get("id")))) return p.get("name");
        }
        return "Peer Friend";
    }

    private static String cleanId(String id) {
        return id == null ? "" : SecurityHelper.getRawStaticUUID(id).toLowerCase();
    }

    private void handleBackPressed() {
        finishAndClose();
        if (callManager != null) {
            callManager.endCallAndCleanup("Call ended.", true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        activeVideoActivityInstance = this;
    }

    @Override
    protected void onDestroy() {
        if (wakeLock != null && wakeLock.isHeld()) {
            try {
                wakeLock.release();
            } catch (Exception ignored) {
            }
        }
        activeVideoActivityInstance = null;
        hangupWatchdogHandler.removeCallbacks(hangupWatchdogRunnable);
        try {
            unregisterReceiver(hangupReceiver);
        } catch (Exception ignored) {
        }
        for (String id : new ArrayList<>(tileRenderers.keySet())) removeTile(id);
        if (remoteRenderer != null) remoteRenderer.release();
        if (localRenderer != null) localRenderer.release();
        super.onDestroy();
    }
}
