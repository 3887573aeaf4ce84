package com.evdedex;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.audiofx.EnvironmentalReverb;
import android.media.audiofx.Equalizer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import java.io.File;
import java.io.FileInputStream;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class VideoEditorCanvasActivity extends AppCompatActivity {

    private static final String ENGINE_TAG = "VideoEditorCanvas";

    private FrameLayout masterVideoRootLayout;
    private FrameLayout compositionLayerHolder;
    private TextureView videoRendererTextureView;
    private FrameLayout stickerPlaneLayout;
    private FreehandDrawingView freelineOverlayLayer;
    private FrameLayout textPlaneLayout;
    private ImageEditorCanvasActivity.CropOverlay4HandleView boundaryCropOverlay;
    private ImageButton menuSandwichTriggerButton;
    private LinearLayout toolSelectorTray;

    private SeekBar sbVideoPlayback;
    private TextView tvVideoCurrent, tvVideoTotal;
    private Button btnVideoPlayPause;

    // Video Source Assets
    private File videoSourceAssetFile = null; // Raw local video locator
    private File lastGeneratedVideoSource = null; // Last generated playback source
    private File previewVideoSampleFile = null; // Looping preview clip
    private boolean isVideoSamplePreviewActive = false;
    /** True once the preview clip already contains mixed-in audio. */
    private boolean isVideoSampleAudioMuxed = false;
    /** Duration of the loop preview clip when it was built, in ms. */
    private long activeVideoSampleDurationMs = 0L;
    private int editedVideoSourceSequence = 0; // Sequence counter for edited video sources
    private Surface activePlaybackSurface = null; // Rendering surface
    private MediaPlayer videoPlaybackEngine = null; // Separate decoder engine instance
    private FileInputStream videoInputStreamRef = null; // Open stream of the video source

    // Custom Audio stream management
    private File customSoundtrackFile = null;
    private File lastGeneratedAudioSource = null;
    private File previewAudioSampleFile = null;       // Audio preview clip
    private MediaPlayer previewAudioSamplePlayer = null; // Player for the audio preview clip
    private FileInputStream previewAudioSampleStream = null;
    private MediaPlayer customAudioEngine = null;
    private FileInputStream audioInputStreamRef = null; // Open stream of the audio source
    private int editedAudioSourceSequence = 0;
    /** Id of the current effect preview. */
    private final AtomicInteger effectPreviewToken = new AtomicInteger();
    /** Worker thread of the current effect preview. */
    private Thread activeEffectPreviewThread = null;

    // Video audio effect processors (EQ & Echo/Reverb) live during video playback
    private Equalizer videoLiveEqualizer = null;
    private EnvironmentalReverb videoLiveReverb = null;

    private View cropBlackPaddingOverlayView = null;

    private LinearLayout drawingControlPalette = null;
    private LinearLayout floatingTextActionBar = null;
    private LinearLayout floatingStickerActionBar = null;

    /**
     * Copy-on-write lists let the touch listener iterate over a snapshot while elements are added
     * or removed, without throwing ConcurrentModificationException.
     */
    private final CopyOnWriteArrayList<View> textElementList = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<View> stickerElementList = new CopyOnWriteArrayList<>();

    private CustomKeyboardManager inCanvasCustomKeyboard = null;

    private View activeFilterPaletteView = null;
    private LinearLayout activeAdjustmentSliderBar = null;

    private long totalMediaDurationMs = 0L;
    private long trimRangeStartMs = 0L;
    private long trimRangeEndMs = 0L;

    private float currentBrightnessLevel = 0.0f;
    private float currentContrastLevel = 1.0f;
    private int selectedFilterStyleId = 0;

    // Live Custom Filter Constraints (different for blur/pixel)
    private int customBlurIntensityRadius = 8;
    private int customPixelateBlockDimension = 8;

    // ---- Video Playback & Framing States ----
    private float videoFramingScaleRatio = 1.0f;
    private int videoNativeWidthPx = 720;
    private int videoNativeHeightPx = 1280;
    private int videoNativeRotationDeg = 0;

    // ---- Audio Settings mapped to EQs & Volume ----
    private float audioVolumeMultiplier = 1.0f;
    private int audioEchoDelayMs = 0;
    private float audioEchoDecayFactor = 0.0f;
    /**
     * The five band gains all start at 0, which is a flat response.
     */
    private final int[] graphicEqBandGains = new int[]{0, 0, 0, 0, 0};

    // ---- Active Speed Multiplier ----
    private float videoPlaybackSpeedMultiplier = 1.0f;

    // ---- Crop Coordinate States ----
    private RectF normalizedCropRect = new RectF(0.0f, 0.0f, 1.0f, 1.0f);

    private boolean isCropModeEngaged = false;
    private boolean isPinchFramingEngaged = false;
    private boolean isPlaybackEngineReady = false;

    // Live Scrubbing and Playback Loop States
    private final Handler videoSeekUiHandler = new Handler(Looper.getMainLooper());
    private Runnable videoSeekUiRunnable = null;
    private boolean isVideoSeekTracking = false;
    /**
     * volatile lets a write made on one thread be seen by reads on other threads.
     */
    private volatile boolean isVideoPausedByUser = false;
    private long previousTouchDragTime = 0L;
    /** Launched from the chat flow or started for a result. */
    private boolean isLaunchedFromChat = false;

    private TextView framingIndicatorLabel = null;

    /** Action row shown while the framing editor is engaged. */
    private LinearLayout framingControlActionRow = null;
    /** Action row shown while crop is engaged. */
    private LinearLayout cropControlActionRow = null;
    /** Main-thread handler for the playback loop. */
    private final Handler playbackWatchdogTimer = new Handler(Looper.getMainLooper());
    private Runnable playbackLoopRunnable = null;
    /** Trim-preview timer. */
    private final Handler trimPreviewHandler = new Handler(Looper.getMainLooper());
    private Runnable trimPreviewStopRunnable = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        HelpFloatingButtonManager.register(getApplication());
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Back presses go through handleBackPressed instead of the default finish.
                handleBackPressed();
            }
        });

        // Block screenshots of the editor
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

        // Portrait only
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // The theme must be applied before setContentView, which runs later in
        // initializeCanvasLayout.
        setTheme(androidx.appcompat.R.style.Theme_AppCompat_NoActionBar);

        Intent startIntent = getIntent();
        if (startIntent != null) {
            String path = startIntent.getStringExtra("video_file_path");
            if (path != null) {
                videoSourceAssetFile = new File(path);
            }
            // getCallingActivity() is non-null only when the activity was started for a result.
            // That launch mode counts the same as the from_chat extra.
            isLaunchedFromChat = startIntent.getBooleanExtra("from_chat", false)
                    || getCallingActivity() != null;
        }

        // A missing path extra or a file that does not exist ends the activity here. The return
        // keeps the layout and the probe from running.
        if (videoSourceAssetFile == null || !videoSourceAssetFile.exists()) {
            GlassDialog.showTransientInfo(this, "No valid video file loaded.");
            terminateAndReturnToSettings();
            return;
        }

        inCanvasCustomKeyboard = new CustomKeyboardManager(this);
        inCanvasCustomKeyboard.setStickerAllowed(false);
        inCanvasCustomKeyboard.setStickerActionLabel("Add");
        // A sticker callback is acted on only when the file exists on disk. Null or missing files
        // are ignored.
        inCanvasCustomKeyboard.setOnStickerSelectedListener((stickerFile, isGif) -> {
            if (stickerFile != null && stickerFile.exists()) {
                spawnDraggableOverlayImage(stickerFile);
            }
        });

        // The layout is built before the video is probed, so the views already exist when the
        // probe runs.
        initializeCanvasLayout();
        probeVideoCharacteristics();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Playback is halted on every pause. The editor is then finished, so it never resumes from
        // the background.
        haltPlaybackProcesses();
        // Finish the instance whenever the editor leaves the foreground
        if (!isFinishing()) {
            finish();
        }
    }

    private void initializeCanvasLayout() {
        float density = getResources().getDisplayMetrics().density;
        android.content.SharedPreferences prefs = getSharedPreferences("ThemePrefs", Context.MODE_PRIVATE);
        boolean isDark = prefs.getBoolean("isDark", false);

        masterVideoRootLayout = new FrameLayout(this);
        masterVideoRootLayout.setBackgroundColor(Color.BLACK);

        // The holder's child order is its drawing order: video, crop mask, stickers, freehand
        // drawing, then text on top.
        compositionLayerHolder = new FrameLayout(this);
        compositionLayerHolder.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        videoRendererTextureView = new TextureView(this);
        FrameLayout.LayoutParams tvParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        tvParams.gravity = Gravity.CENTER;
        videoRendererTextureView.setLayoutParams(tvParams);
        videoRendererTextureView.setOpaque(true);
        compositionLayerHolder.addView(videoRendererTextureView);

        // Dedicated direct render overlay for black padding background bands outside the crop frame
        cropBlackPaddingOverlayView = new View(this) {
            private final Paint blackMaskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

            {
                blackMaskPaint.setColor(Color.BLACK);
                blackMaskPaint.setStyle(Paint.Style.FILL);
            }

            @Override
            protected void onDraw(Canvas canvas) {
                super.onDraw(canvas);
                // Masking runs only when the crop differs from the full frame (0,0,1,1). An
                // uncropped video draws nothing here, so the overlay costs nothing until a crop is
                // set.
                if (normalizedCropRect != null && (normalizedCropRect.left != 0.0f
                        || normalizedCropRect.top != 0.0f
                        || normalizedCropRect.right != 1.0f
                        || normalizedCropRect.bottom != 1.0f)) {

                    int w = getWidth();
                    int h = getHeight();
                    // Before the first layout the view may be 0x0. Returning here avoids painting
                    // bands from zero-sized edges.
                    if (w <= 0 || h <= 0) return;

                    // Crop edges are fractions of the view size. For example, left 0.1 on a 1000
                    // px wide view puts the left edge at x = 100.
                    float l = normalizedCropRect.left * w;
                    float t = normalizedCropRect.top * h;
                    float r = normalizedCropRect.right * w;
                    float b = normalizedCropRect.bottom * h;

                    // Paint 4 boundaries in solid black
                    canvas.drawRect(0.0f, 0.0f, w, t, blackMaskPaint); // Top band
                    canvas.drawRect(0.0f, b, w, h, blackMaskPaint);   // Bottom band
                    canvas.drawRect(0.0f, t, l, b, blackMaskPaint);   // Left band
                    canvas.drawRect(r, t, w, b, blackMaskPaint);      // Right band
                }
            }
        };
        cropBlackPaddingOverlayView.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        cropBlackPaddingOverlayView.setVisibility(View.GONE);
        compositionLayerHolder.addView(cropBlackPaddingOverlayView);

        stickerPlaneLayout = new FrameLayout(this);
        stickerPlaneLayout.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        compositionLayerHolder.addView(stickerPlaneLayout);

        freelineOverlayLayer = new FreehandDrawingView(this);
        freelineOverlayLayer.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        freelineOverlayLayer.setDrawingEnabled(false);
        compositionLayerHolder.addView(freelineOverlayLayer);

        textPlaneLayout = new FrameLayout(this);
        textPlaneLayout.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        compositionLayerHolder.addView(textPlaneLayout);

        masterVideoRootLayout.addView(compositionLayerHolder);

        // The crop handles and the tool tray are added to the root after the composition holder,
        // so they draw above all composed layers.
        boundaryCropOverlay = new ImageEditorCanvasActivity.CropOverlay4HandleView(this);
        boundaryCropOverlay.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        boundaryCropOverlay.setVisibility(View.GONE);
        masterVideoRootLayout.addView(boundaryCropOverlay);

        toolSelectorTray = assembleToolSelectorTray(isDark, density);
        toolSelectorTray.setVisibility(View.GONE);
        masterVideoRootLayout.addView(toolSelectorTray);

        menuSandwichTriggerButton = new ImageButton(this);
        Drawable iconSandwich = null;
        // Any failure while loading the drawable is swallowed. A null result falls back to
        // setImageResource with the same id.
        try { iconSandwich = AppCompatResources.getDrawable(this, R.drawable.ic_sandwich); } catch (Throwable e) {}
        if (iconSandwich != null) {
            menuSandwichTriggerButton.setImageDrawable(iconSandwich);
        } else {
            menuSandwichTriggerButton.setImageResource(R.drawable.ic_sandwich);
        }
        menuSandwichTriggerButton.setBackground(ThemeHelper.get3DBlueCircleDrawable(this, isDark));
        menuSandwichTriggerButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        menuSandwichTriggerButton.setPadding((int)(14*density), (int)(14*density), (int)(14*density), (int)(14*density));

        FrameLayout.LayoutParams sandwichParams = new FrameLayout.LayoutParams((int)(56*density), (int)(56*density));
        sandwichParams.gravity = Gravity.BOTTOM | Gravity.START;
        sandwichParams.setMargins((int)(18*density), 0, 0, (int)(18*density));
        menuSandwichTriggerButton.setLayoutParams(sandwichParams);
        menuSandwichTriggerButton.setOnClickListener(v -> {
            // The menu stays inert while crop or pinch framing is engaged, so the tool tray cannot
            // open over those editors.
            if (isCropModeEngaged || isPinchFramingEngaged) return;
            hideAllActiveToolPalettes();
            if (inCanvasCustomKeyboard != null) inCanvasCustomKeyboard.hideKeyboard();
            if (toolSelectorTray.getVisibility() == View.VISIBLE) {
                toolSelectorTray.setVisibility(View.GONE);
            } else {
                toolSelectorTray.setVisibility(View.VISIBLE);
                toolSelectorTray.bringToFront();
            }
        });
        masterVideoRootLayout.addView(menuSandwichTriggerButton);

        LinearLayout seekBarRow = new LinearLayout(this);
        seekBarRow.setOrientation(LinearLayout.VERTICAL);
        seekBarRow.setGravity(Gravity.CENTER_HORIZONTAL);
        seekBarRow.setPadding((int) (16 * density), (int) (8 * density), (int) (16 * density), (int) (8 * density));
        // 0x66 alpha gives black at about 40% opacity behind the controls.
        seekBarRow.setBackgroundColor(Color.parseColor("#66000000"));

        // The row width is 75% of the screen width. For example, a 1080 px wide screen gives 810
        // px.
        FrameLayout.LayoutParams seekRowLp = new FrameLayout.LayoutParams((int)(getResources().getDisplayMetrics().widthPixels * 0.75f), FrameLayout.LayoutParams.WRAP_CONTENT);
        seekRowLp.gravity = Gravity.BOTTOM | Gravity.END;
        seekRowLp.setMargins(0, 0, (int) (12 * density), 0);
        seekBarRow.setLayoutParams(seekRowLp);

        LinearLayout seekTop = new LinearLayout(this);
        seekTop.setOrientation(LinearLayout.HORIZONTAL);
        seekTop.setGravity(Gravity.CENTER_VERTICAL);

        tvVideoCurrent = new TextView(this);
        tvVideoCurrent.setText("00:00");
        tvVideoCurrent.setTextColor(Color.WHITE);
        tvVideoCurrent.setTextSize(12f);
        seekTop.addView(tvVideoCurrent);

        sbVideoPlayback = new SeekBar(this);
        LinearLayout.LayoutParams sbLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
        sbLp.setMargins((int) (10 * density), 0, (int) (10 * density), 0);
        sbVideoPlayback.setLayoutParams(sbLp);
        seekTop.addView(sbVideoPlayback);

        tvVideoTotal = new TextView(this);
        tvVideoTotal.setText("00:00");
        tvVideoTotal.setTextColor(Color.WHITE);
        tvVideoTotal.setTextSize(12f);
        seekTop.addView(tvVideoTotal);

        seekBarRow.addView(seekTop);

        LinearLayout playStopRow = new LinearLayout(this);
        playStopRow.setOrientation(LinearLayout.HORIZONTAL);
        playStopRow.setGravity(Gravity.CENTER);
        playStopRow.setPadding(0, (int) (6 * density), 0, 0);

        btnVideoPlayPause = new Button(this);
        btnVideoPlayPause.setText("\u25B6");
        btnVideoPlayPause.setTextColor(Color.WHITE);
        btnVideoPlayPause.setBackground(GlassDialog.get3DBlueButtonDrawable(this, true));
        LinearLayout.LayoutParams ppLp = new LinearLayout.LayoutParams((int)(52*density), (int)(40*density));
        ppLp.setMargins(0, 0, (int) (8 * density), 0);
        btnVideoPlayPause.setLayoutParams(ppLp);
        btnVideoPlayPause.setOnClickListener(v -> toggleVideoPlayPause());
        playStopRow.addView(btnVideoPlayPause);

        Button btnVideoStop = new Button(this);
        btnVideoStop.setText("\u25A0");
        btnVideoStop.setTextColor(Color.WHITE);
        btnVideoStop.setBackground(GlassDialog.get3DBlueButtonDrawable(this, true));
        btnVideoStop.setLayoutParams(new LinearLayout.LayoutParams((int)(52*density), (int)(40*density)));
        btnVideoStop.setOnClickListener(v -> stopVideoPlaybackToStart());
        playStopRow.addView(btnVideoStop);

        seekBarRow.addView(playStopRow);

        sbVideoPlayback.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags by the user update the time label. Progress changes set from code
                // leave the label alone.
                if (fromUser) {
                    if (tvVideoCurrent != null) tvVideoCurrent.setText(formatVideoTime(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // This flag stays true for as long as the user drags the seek bar.
                isVideoSeekTracking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Seeking happens once, on release, rather than for every progress step during the
                // drag. It is skipped when no engine exists or the engine is not ready.
                isVideoSeekTracking = false;
                if (videoPlaybackEngine != null && isPlaybackEngineReady) {
                    try {
                        videoPlaybackEngine.seekTo(seekBar.getProgress());
                    } catch (Throwable e) {}
                }
            }
        });

        masterVideoRootLayout.addView(seekBarRow);

        // Posting defers the margin update until the row is attached and laid out. The bottom
        // margin becomes 8 dp plus the navigation bar height, which keeps the controls above the
        // system bar.
        seekBarRow.post(() -> {
            int nav = getNavigationBarHeightPx();
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) seekBarRow.getLayoutParams();
            lp.bottomMargin = (int) (8 * density) + nav;
            seekBarRow.setLayoutParams(lp);
        });

        ScaleGestureDetector videoFramingScaleDetector = new ScaleGestureDetector(this, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                if (!isPinchFramingEngaged) return false;
                float scaleFactor = detector.getScaleFactor();
                // The pivot is set at the view's centre, so zooming grows or shrinks the video
                // around the middle instead of the top-left corner.
                videoRendererTextureView.setPivotX(videoRendererTextureView.getWidth() / 2.0f);
                videoRendererTextureView.setPivotY(videoRendererTextureView.getHeight() / 2.0f);

                // The zoom is clamped to the range 0.4 to 2.5. For example, a ratio of 2.0 pinched
                // by 1.5 gives 3.0, which is stored as 2.5.
                videoFramingScaleRatio = Math.max(0.4f, Math.min(2.5f, videoFramingScaleRatio * scaleFactor));
                videoRendererTextureView.setScaleX(videoFramingScaleRatio);
                videoRendererTextureView.setScaleY(videoFramingScaleRatio);
                refreshFramingResolutionLabel();
                return true;
            }
        });

        // While pinch framing is engaged, every touch is consumed and fed to the scale detector,
        // so overlays underneath get no events.
        masterVideoRootLayout.setOnTouchListener((v, ev) -> {
            if (isPinchFramingEngaged) {
                videoFramingScaleDetector.onTouchEvent(ev);
                return true;
            }
            if (ev.getAction() == android.view.MotionEvent.ACTION_DOWN) {
                if (toolSelectorTray.getVisibility() == View.VISIBLE) {
                    int[] trayCoords = new int[2];
                    toolSelectorTray.getLocationOnScreen(trayCoords);
                    // Screen-space bounds are compared with getRawX/getRawY because both use
                    // screen coordinates. View-local coordinates would misplace the hit test.
                    Rect rectTray = new Rect(trayCoords[0], trayCoords[1], trayCoords[0] + toolSelectorTray.getWidth(), trayCoords[1] + toolSelectorTray.getHeight());
                    if (!rectTray.contains((int) ev.getRawX(), (int) ev.getRawY())) {
                        toolSelectorTray.setVisibility(View.GONE);
                    }
                }
                if (inCanvasCustomKeyboard != null && inCanvasCustomKeyboard.isKeyboardVisible()) {
                    boolean tapHitAnyText = false;
                    for (View box : textElementList) {
                        // Entries can be null, and a null entry is skipped instead of failing the
                        // hit test.
                        if (box == null) continue;
                        int[] boxCoords = new int[2];
                        box.getLocationOnScreen(boxCoords);
                        Rect rectBox = new Rect(boxCoords[0], boxCoords[1], boxCoords[0] + box.getWidth(), boxCoords[1] + box.getHeight());
                        if (rectBox.contains((int) ev.getRawX(), (int) ev.getRawY())) {
                            tapHitAnyText = true;
                            break;
                        }
                    }
                    if (!tapHitAnyText) {
                        inCanvasCustomKeyboard.hideKeyboard();
                    }
                    // The listener returns false even after hiding the keyboard, so the same tap
                    // still reaches the text or sticker views below.
                    return false;
                }
            }
            return false;
        });

        setContentView(masterVideoRootLayout);
        // The surface listener is bound after setContentView, once the TextureView is part of the
        // attached hierarchy.
        bindTextureSurfaceListener();
    }
}
