/*
 * Runs a portrait video editor whose whole view tree is built in code, with screenshots blocked: a
 * TextureView playing the current source, a crop mask, layers for stickers, freehand strokes and
 * text, a tool tray and a seek row. initiatePlaybackPipeline rebuilds a MediaPlayer, plus a second
 * player for a replacement soundtrack, with a live Equalizer and EnvironmentalReverb.
 * haltPlaybackProcesses tears all of this down, and edit handlers call the pipeline again after
 * they change state. Effect dialogs render previews or new cache-file sources on worker threads,
 * and effectPreviewToken lets only the newest render change state. Saving draws the overlays into
 * one bitmap, transcodes with every setting and muxes in the processed soundtrack.
 */
package com.evdedex;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Movie;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.audiofx.EnvironmentalReverb;
import android.media.audiofx.Equalizer;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The editor finishes itself in onPause, so nothing survives a trip to the background; edit state
 * lives in these fields and in the overlay views until Save or exit.
 */
public class VideoEditorCanvasActivity extends AppCompatActivity {

    private static final String ENGINE_TAG = "VideoEditorCanvas";

    /**
     * Root of the window. It holds the composition stack and, above it, the crop overlay, tray,
     * menu button, seek row and whatever floating bars the tool modes add. Its touch listener
     * drives pinch framing and closes the tray or keyboard on outside taps.
     */
    private FrameLayout masterVideoRootLayout;
    /**
     * Stacks the video texture, the crop mask, stickers, freehand strokes and text, from bottom to
     * top; assembleMasterCompositeOverlay scales from this holder's on-screen size to the export
     * size.
     */
    private FrameLayout compositionLayerHolder;
    /**
     * Shows the decoded video. Pinch framing scales it, refreshLiveColorFilters puts the colour
     * filter on its hardware layer paint, and its SurfaceTexture supplies activePlaybackSurface.
     */
    private TextureView videoRendererTextureView;
    /**
     * Parent of every sticker container created by spawnDraggableOverlayImage; its draw output
     * goes into the export overlay.
     */
    private FrameLayout stickerPlaneLayout;
    // --- Drawing Tools Elements ---
    private FreehandDrawingView freelineOverlayLayer;
    /**
     * Topmost composition layer, parent of the draggable text boxes listed in textElementList.
     */
    private FrameLayout textPlaneLayout;
    /**
     * Crop handles for the whole video, added to the root above the composition holder and shown
     * only while crop mode is engaged.
     */
    private ImageEditorCanvasActivity.CropOverlay4HandleView boundaryCropOverlay;
    /**
     * Opens the tool tray. Tool modes hide it while their own action bar is up, and the matching
     * stop or deactivate method shows it again.
     */
    private ImageButton menuSandwichTriggerButton;
    private LinearLayout toolSelectorTray;

    /**
     * Progress and max are both in milliseconds, because startVideoSeekUiUpdates sets max to the
     * player's duration.
     */
    private SeekBar sbVideoPlayback;
    private TextView tvVideoCurrent, tvVideoTotal;
    private Button btnVideoPlayPause;

    // Video Source Assets
    private File videoSourceAssetFile = null; // Raw local video locator
    /**
     * Tracked so that a newer committed render can delete the one it replaces; the file the editor
     * was opened with is never stored here, so it is not deleted.
     */
    private File lastGeneratedVideoSource = null; // Last generated playback source
    // Short rendered sample that playback uses instead of the source while an effect is previewed.
    private File previewVideoSampleFile = null; // Looping preview clip
    /**
     * When set, currentPlaybackSourceFile, the trim helpers and the speed helper switch playback
     * to the sample, which plays from 0 to its own duration at 1x.
     */
    private boolean isVideoSamplePreviewActive = false;
    /** True once the preview clip already contains mixed-in audio. */
    private boolean isVideoSampleAudioMuxed = false;
    /**
     * Duration of the loop preview clip when it was built, in ms.
     * Used as the playback trim end while a sample preview is active.
     */
    private long activeVideoSampleDurationMs = 0L;
    /**
     * Numbers committed video renders. It is incremented on preview renders too, so the numbers in
     * commit file names can skip values.
     */
    private int editedVideoSourceSequence = 0; // Sequence counter for edited video sources
    /**
     * Wraps the TextureView's SurfaceTexture. It is replaced when a new texture becomes available
     * and set to null when the texture is destroyed; while it is null a new player is prepared
     * without a surface.
     */
    private Surface activePlaybackSurface = null; // Rendering surface
    /**
     * Video player for the current playback source. initiatePlaybackPipeline creates a new one on
     * each call and haltPlaybackProcesses releases it; a player is never reused for another
     * source.
     */
    private MediaPlayer videoPlaybackEngine = null; // Separate decoder engine instance
    /**
     * Kept open while the player reads through its file descriptor, and closed only after the
     * player is released.
     */
    private FileInputStream videoInputStreamRef = null; // Open stream of the video source

    // Custom Audio stream management
    private File customSoundtrackFile = null;
    /**
     * Last soundtrack file rendered by applyAudioEffectAsNewSource; the next apply deletes it when
     * it replaces it.
     */
    private File lastGeneratedAudioSource = null;
    /**
     * Stays on disk after playback stops; the next audio preview replaces it and onDestroy deletes
     * it.
     */
    private File previewAudioSampleFile = null;       // Audio preview clip
    private MediaPlayer previewAudioSamplePlayer = null; // Player for the audio preview clip
    private FileInputStream previewAudioSampleStream = null;
    /**
     * Plays the replacement soundtrack next to a muted video player, and is restarted from 0
     * whenever the video loops back to the trim start.
     */
    private MediaPlayer customAudioEngine = null;
    private FileInputStream audioInputStreamRef = null; // Open stream of the audio source
    /**
     * Names applied soundtrack renders edited_audio_source_N.m4a, so each apply writes a fresh
     * file instead of overwriting the one currently playing.
     */
    private int editedAudioSourceSequence = 0;
    /**
     * Id of the current effect preview.
     * Generation counter for effect previews. Each cancel increments it, and results tagged with
     * an older value are treated as stale.
     * Every render request increments this token. A worker whose token is no longer current
     * deletes its output and only dismisses its busy dialog, so only the newest request can change
     * editor state.
     */
    private final AtomicInteger effectPreviewToken = new AtomicInteger();
    /** Worker thread of the current effect preview. */
    private Thread activeEffectPreviewThread = null;

    // Video audio effect processors (EQ & Echo/Reverb) live during video playback
    private Equalizer videoLiveEqualizer = null;
    /**
     * The reverb and the equalizer above sit on whichever audio session was attached last: first
     * the video player's, then the soundtrack player's once that player is prepared.
     */
    private EnvironmentalReverb videoLiveReverb = null;

    /**
     * Draws black bands over the video outside normalizedCropRect; stays GONE until a crop is
     * applied.
     */
    private View cropBlackPaddingOverlayView = null;

    /**
     * Undo, clear, cancel and done bar of freehand mode; non-null only while that mode is active.
     */
    private LinearLayout drawingControlPalette = null;
    /**
     * Action bar of the text box being edited. dispatchKeyEvent and handleBackPressed treat an
     * attached bar as meaning that text editing is open.
     */
    private LinearLayout floatingTextActionBar = null;
    // --- Per-Sticker Pro Controls Elements ---
    private LinearLayout floatingStickerActionBar = null;

    /**
     * Copy-on-write lists let the touch listener iterate over a snapshot while elements are added
     * or removed, without throwing ConcurrentModificationException.
     * Copy-on-write lists let the export loops iterate over a snapshot, so adding or removing
     * elements during iteration does not throw.
     */
    private final CopyOnWriteArrayList<View> textElementList = new CopyOnWriteArrayList<>();
    /**
     * Sticker containers in creation order. Entries leave the list only through
     * stopStickerEditingMode with cancel, or in onDestroy.
     */
    private final CopyOnWriteArrayList<View> stickerElementList = new CopyOnWriteArrayList<>();

    /**
     * In-app keyboard for the text boxes, whose system keyboard is switched off in
     * spawnDraggableText.
     */
    private CustomKeyboardManager inCanvasCustomKeyboard = null;

    /**
     * Filter thumbnail bar while it is open; removed by hideAllActiveToolPalettes.
     */
    private View activeFilterPaletteView = null;
    /**
     * Blur or block-size slider card. At most one exists, because showDynamicEffectSlider removes
     * the previous card first.
     */
    private LinearLayout activeAdjustmentSliderBar = null;

    /**
     * Source duration from the probe. It is 0 until the probe finishes, or if the metadata has
     * none, and several render windows then fall back to 10000 ms.
     */
    private long totalMediaDurationMs = 0L;
    private long trimRangeStartMs = 0L;
    /**
     * An end that is not after the start means the whole clip in renderVideoEffect, the trim
     * dialog and the export.
     */
    private long trimRangeEndMs = 0L;

    /**
     * Brightness 0 and contrast 1 are neutral, and renderVideoEffect tests against these values.
     * Brightness 0 and contrast 1.0 are the neutral values. The brightness dialog keeps brightness
     * within -100..+100 and contrast within 0.5..2.0.
     */
    private float currentBrightnessLevel = 0.0f;
    private float currentContrastLevel = 1.0f;
    /**
     * Filter ids 10 and 16 get an extra colour-matrix stage and a slider, driven by the two fields
     * below.
     */
    private int selectedFilterStyleId = 0;

    // Live Custom Filter Constraints (different for blur/pixel)
    private int customBlurIntensityRadius = 8;
    /**
     * Both start at 8; the blur radius slider spans 1..25 and the block size slider 2..30.
     */
    private int customPixelateBlockDimension = 8;

    // ---- Video Playback & Framing States ----
    private float videoFramingScaleRatio = 1.0f;
    /**
     * Defaults used until the probe or the prepared player reports the real size; the export and
     * preview render sizes fall back to the same numbers when these are not positive.
     */
    private int videoNativeWidthPx = 720;
    private int videoNativeHeightPx = 1280;
    /**
     * Kept within 0..359 by the modulo in the probe and in rotateVideo90Degrees.
     */
    private int videoNativeRotationDeg = 0;

    // ---- Audio Settings mapped to EQs & Volume ----
    private float audioVolumeMultiplier = 1.0f;
    /**
     * Echo delay in ms, 0..500 from its dialog; 0 switches the live reverb off.
     */
    private int audioEchoDelayMs = 0;
    /**
     * Echo feedback of 0.0..0.8, from the dialog's 0..80 slider divided by 100.
     */
    private float audioEchoDecayFactor = 0.0f;
    /**
     * The five band gains all start at 0, which is a flat response.
     * Five EQ gains, index 0..4 mapped to the 60 Hz, 250 Hz, 1 kHz, 4 kHz and 12 kHz bands in
     * buildDspParamsFromEditorState.
     */
    private final int[] graphicEqBandGains = new int[]{0, 0, 0, 0, 0};

    // ---- Active Speed Multiplier ----
    private float videoPlaybackSpeedMultiplier = 1.0f;

    // ---- Crop Coordinate States ----
    private RectF normalizedCropRect = new RectF(0.0f, 0.0f, 1.0f, 1.0f);

    /**
     * Crop and framing modes take over the screen: while either flag is set, the menu button
     * ignores clicks.
     */
    private boolean isCropModeEngaged = false;
    /**
     * While set, the root touch listener passes every touch to the pinch detector and consumes it.
     */
    private boolean isPinchFramingEngaged = false;
    /**
     * Set in onPrepared and cleared in haltPlaybackProcesses. Seek, toggle and speed calls check
     * it so they do not reach a player that is not prepared.
     */
    private boolean isPlaybackEngineReady = false;

    // Live Scrubbing and Playback Loop States
    private final Handler videoSeekUiHandler = new Handler(Looper.getMainLooper());
    /**
     * Repeating 250 ms task that copies the player's position and duration to the seek row.
     */
    private Runnable videoSeekUiRunnable = null;
    /**
     * True while the user drags the seek bar, so the periodic updater does not move the thumb out
     * from under the finger.
     */
    private boolean isVideoSeekTracking = false;
    /**
     * volatile lets a write made on one thread be seen by reads on other threads.
     * Volatile because it may be read off the main thread while the UI thread sets it.
     */
    private volatile boolean isVideoPausedByUser = false;
    /**
     * Shared by all text and sticker drag listeners: a move is applied only if 16 ms have passed
     * since the last applied move of any of them.
     */
    private long previousTouchDragTime = 0L;
    /** Launched from the chat flow or started for a result. */
    private boolean isLaunchedFromChat = false;

    /**
     * Shows the live framing scale and the resulting pixel size; non-null only in framing mode.
     */
    private TextView framingIndicatorLabel = null;

    /** Action row shown while the framing editor is engaged. */
    private LinearLayout framingControlActionRow = null;
    /** Action row shown while crop is engaged. */
    private LinearLayout cropControlActionRow = null;
    /** Main-thread handler for the playback loop. */
    private final Handler playbackWatchdogTimer = new Handler(Looper.getMainLooper());
    /**
     * Watchdog task posted every 300 ms on playbackWatchdogTimer; commenceLoopMonitor describes
     * what it does.
     */
    private Runnable playbackLoopRunnable = null;
    /**
     * Trim-preview timer.
     * Bound to the main looper so that the posted preview runnables run on the UI thread, where
     * the views and the player are touched.
     */
    private final Handler trimPreviewHandler = new Handler(Looper.getMainLooper());
    /**
     * Poll started by previewTrimRangePlayback. The trim dialog's Cancel button removes it, and
     * the next preview replaces it.
     */
    private Runnable trimPreviewStopRunnable = null;

    /**
     * An invalid source ends the launch before any keyboard or view is created. Otherwise the
     * keyboard is set up before the layout, because every text box attaches to it when it is
     * spawned.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        HelpFloatingButtonManager.register(getApplication());
        // Back navigation that reaches this dispatcher goes to handleBackPressed, which closes an
        // open text, sticker or drawing tool before it asks to exit.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                handleBackPressed();
            }
        });

        // Block screenshots of the editor
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

        // Portrait only
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Set before initializeCanvasLayout creates the views, because widgets take the context
        // theme when they are constructed.
        setTheme(androidx.appcompat.R.style.Theme_AppCompat_NoActionBar);

        Intent startIntent = getIntent();
        if (startIntent != null) {
            // The extra must name a local file; a missing extra or a path that does not exist ends
            // the launch below.
            String path = startIntent.getStringExtra("video_file_path");
            if (path != null) {
                videoSourceAssetFile = new File(path);
            }
            // Decides where Save and Exit lead: a result for the caller, or a plain finish.
            isLaunchedFromChat = startIntent.getBooleanExtra("from_chat", false)
                    || getCallingActivity() != null;
        }

        // Checked before any view is built, so an invalid launch finishes with no player or
        // layout; haltPlaybackProcesses checks each field for null and so copes with the fields
        // that were never set.
        if (videoSourceAssetFile == null || !videoSourceAssetFile.exists()) {
            GlassDialog.showTransientInfo(this, "No valid video file loaded.");
            terminateAndReturnToSettings();
            return;
        }

        inCanvasCustomKeyboard = new CustomKeyboardManager(this);
        // Sticker input from the keyboard is switched off, yet the listener below is still
        // installed and would add a picked file as an overlay.
        inCanvasCustomKeyboard.setStickerAllowed(false);
        inCanvasCustomKeyboard.setStickerActionLabel("Add");
        inCanvasCustomKeyboard.setOnStickerSelectedListener((stickerFile, isGif) -> {
            if (stickerFile != null && stickerFile.exists()) {
                spawnDraggableOverlayImage(stickerFile);
            }
        });

        // Layout comes first so the SurfaceTexture listener can start playback as soon as the
        // texture exists, while the probe thread fills in the duration and size at the same time.
        initializeCanvasLayout();
        probeVideoCharacteristics();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Players and effects are stopped before the activity finishes, so no audio keeps playing
        // once the editor has left the foreground.
        haltPlaybackProcesses();
        // Finish the instance whenever the editor leaves the foreground
        if (!isFinishing()) {
            finish();
        }
    }

    /**
     * Builds the composition stack, crop overlay, tray, menu button and seek row in code, then
     * installs the root touch handling and sets the content view.
     */
    private void initializeCanvasLayout() {
        float density = getResources().getDisplayMetrics().density;
        android.content.SharedPreferences prefs = getSharedPreferences("ThemePrefs", Context.MODE_PRIVATE);
        // The theme preference only changes the styling of the tray and the menu button; the other
        // panels are built with the dark variant.
        boolean isDark = prefs.getBoolean("isDark", false);

        masterVideoRootLayout = new FrameLayout(this);
        masterVideoRootLayout.setBackgroundColor(Color.BLACK);

        compositionLayerHolder = new FrameLayout(this);
        compositionLayerHolder.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        videoRendererTextureView = new TextureView(this);
        FrameLayout.LayoutParams tvParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        tvParams.gravity = Gravity.CENTER;
        videoRendererTextureView.setLayoutParams(tvParams);
        // Marked opaque because the video covers the whole view, so nothing behind it needs
        // blending.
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
                if (normalizedCropRect != null && (normalizedCropRect.left != 0.0f
                        || normalizedCropRect.top != 0.0f
                        || normalizedCropRect.right != 1.0f
                        || normalizedCropRect.bottom != 1.0f)) {

                    int w = getWidth();
                    int h = getHeight();
                    // A view that is not yet laid out would turn the fractions into zero-size
                    // rects, so drawing is skipped.
                    if (w <= 0 || h <= 0) return;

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
        // deactivateQuadCropMode makes it visible when a crop is applied and hides it again when a
        // crop is cancelled.
        cropBlackPaddingOverlayView.setVisibility(View.GONE);
        compositionLayerHolder.addView(cropBlackPaddingOverlayView);

        // Added after the mask, so stickers, strokes and text draw over the black bands instead of
        // under them.
        stickerPlaneLayout = new FrameLayout(this);
        stickerPlaneLayout.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        compositionLayerHolder.addView(stickerPlaneLayout);

        freelineOverlayLayer = new FreehandDrawingView(this);
        freelineOverlayLayer.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Drawing stays off until activateFreelineMode enables it with the chosen stroke.
        freelineOverlayLayer.setDrawingEnabled(false);
        compositionLayerHolder.addView(freelineOverlayLayer);

        textPlaneLayout = new FrameLayout(this);
        textPlaneLayout.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        compositionLayerHolder.addView(textPlaneLayout);

        masterVideoRootLayout.addView(compositionLayerHolder);

        // Lives on the root rather than in the composition holder, so it is not part of the export
        // overlay, which is drawn only from the three content planes.
        boundaryCropOverlay = new ImageEditorCanvasActivity.CropOverlay4HandleView(this);
        boundaryCropOverlay.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        boundaryCropOverlay.setVisibility(View.GONE);
        masterVideoRootLayout.addView(boundaryCropOverlay);

        // Hidden until the menu button opens it; the root touch listener closes it on a tap
        // outside its screen rect.
        toolSelectorTray = assembleToolSelectorTray(isDark, density);
        toolSelectorTray.setVisibility(View.GONE);
        masterVideoRootLayout.addView(toolSelectorTray);

        menuSandwichTriggerButton = new ImageButton(this);
        Drawable iconSandwich = null;
        // The AppCompat lookup can load vector drawables on older platforms. If it throws or
        // returns null, the plain resource setter is tried.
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
        // Ignored during crop and framing, which have their own Cancel and Apply rows. Otherwise
        // any filter palette and the keyboard are closed before the tray toggles.
        menuSandwichTriggerButton.setOnClickListener(v -> {
            if (isCropModeEngaged || isPinchFramingEngaged) return;
            hideAllActiveToolPalettes();
            if (inCanvasCustomKeyboard != null) inCanvasCustomKeyboard.hideKeyboard();
            if (toolSelectorTray.getVisibility() == View.VISIBLE) {
                toolSelectorTray.setVisibility(View.GONE);
            } else {
                toolSelectorTray.setVisibility(View.VISIBLE);
                // Brought to the front so bars and palettes added later cannot cover it.
                toolSelectorTray.bringToFront();
            }
        });
        masterVideoRootLayout.addView(menuSandwichTriggerButton);

        LinearLayout seekBarRow = new LinearLayout(this);
        seekBarRow.setOrientation(LinearLayout.VERTICAL);
        seekBarRow.setGravity(Gravity.CENTER_HORIZONTAL);
        seekBarRow.setPadding((int) (16 * density), (int) (8 * density), (int) (16 * density), (int) (8 * density));
        seekBarRow.setBackgroundColor(Color.parseColor("#66000000"));

        // The row spans 75% of the screen width and sits at the bottom end, leaving the
        // bottom-start corner to the menu button.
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

        // Only the time label follows the thumb while it is dragged; the player seeks once, on
        // release, instead of once per progress step.
        sbVideoPlayback.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    if (tvVideoCurrent != null) tvVideoCurrent.setText(formatVideoTime(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                isVideoSeekTracking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                isVideoSeekTracking = false;
                // The progress is already in ms, because the updater sets max to the player's
                // duration.
                if (videoPlaybackEngine != null && isPlaybackEngineReady) {
                    try {
                        videoPlaybackEngine.seekTo(seekBar.getProgress());
                    } catch (Throwable e) {}
                }
            }
        });

        masterVideoRootLayout.addView(seekBarRow);

        // Posted so the navigation bar height is applied after the row is attached. The bottom
        // margin is 8 dp plus that height; at density 2.75, 8 dp is 22 px, so a 126 px bar gives
        // 148 px.
        seekBarRow.post(() -> {
            int nav = getNavigationBarHeightPx();
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) seekBarRow.getLayoutParams();
            lp.bottomMargin = (int) (8 * density) + nav;
            seekBarRow.setLayoutParams(lp);
        });

        // Acts only in framing mode. The scale compounds at each gesture step and is clamped to
        // 0.4..2.5, so 2.4 * 1.1 = 2.64 is stored as 2.5. The pivot is reset to the centre on
        // every step so the zoom stays centred.
        ScaleGestureDetector videoFramingScaleDetector = new ScaleGestureDetector(this, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                if (!isPinchFramingEngaged) return false;
                float scaleFactor = detector.getScaleFactor();
                videoRendererTextureView.setPivotX(videoRendererTextureView.getWidth() / 2.0f);
                videoRendererTextureView.setPivotY(videoRendererTextureView.getHeight() / 2.0f);

                videoFramingScaleRatio = Math.max(0.4f, Math.min(2.5f, videoFramingScaleRatio * scaleFactor));
                videoRendererTextureView.setScaleX(videoFramingScaleRatio);
                videoRendererTextureView.setScaleY(videoFramingScaleRatio);
                refreshFramingResolutionLabel();
                return true;
            }
        });

        // Touches arrive here only when no child consumed them. In framing mode every event goes
        // to the pinch detector and true is returned, which keeps the MOVE events coming.
        // Otherwise ACTION_DOWN closes the tray on an outside tap and hides the keyboard if the
        // tap hit no text box, and false is returned.
        masterVideoRootLayout.setOnTouchListener((v, ev) -> {
            if (isPinchFramingEngaged) {
                videoFramingScaleDetector.onTouchEvent(ev);
                return true;
            }
            if (ev.getAction() == android.view.MotionEvent.ACTION_DOWN) {
                if (toolSelectorTray.getVisibility() == View.VISIBLE) {
                    int[] trayCoords = new int[2];
                    toolSelectorTray.getLocationOnScreen(trayCoords);
                    // The tray bounds are taken in screen coordinates so they can be compared with
                    // the raw touch point.
                    Rect rectTray = new Rect(trayCoords[0], trayCoords[1], trayCoords[0] + toolSelectorTray.getWidth(), trayCoords[1] + toolSelectorTray.getHeight());
                    if (!rectTray.contains((int) ev.getRawX(), (int) ev.getRawY())) {
                        toolSelectorTray.setVisibility(View.GONE);
                    }
                }
                if (inCanvasCustomKeyboard != null && inCanvasCustomKeyboard.isKeyboardVisible()) {
                    boolean tapHitAnyText = false;
                    // The copy-on-write list is iterated as a snapshot, and null entries are
                    // skipped.
                    for (View box : textElementList) {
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
                    return false;
                }
            }
            return false;
        });

        // bindTextureSurfaceListener runs after setContentView; its callback starts playback once
        // the attached texture becomes available.
        setContentView(masterVideoRootLayout);
        bindTextureSurfaceListener();
    }

    /**
     * Covers the UI with a non-cancelable spinner, halts playback, then runs onEffectReady on the
     * main thread 350 ms later and dismisses the spinner. Used for soundtrack attach, rotation,
     * crop apply and filter selection, and each of those runnables ends by restarting playback
     * through initiatePlaybackPipeline.
     */
    private void showApplyingEffectDialog(Runnable onEffectReady) {
        // Marked as a user pause so the flag and the button agree while nothing plays;
        // initiatePlaybackPipeline clears it again.
        isVideoPausedByUser = true;
        haltPlaybackProcesses();
        if (btnVideoPlayPause != null) btnVideoPlayPause.setText("▶");

        Dialog busyDialog = new Dialog(this);
        busyDialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        busyDialog.setCancelable(false);
        busyDialog.setCanceledOnTouchOutside(false);

        float density = getResources().getDisplayMetrics().density;

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(android.view.Gravity.CENTER);
        layout.setPadding((int)(26 * density), (int)(24 * density), (int)(26 * density), (int)(24 * density));
        layout.setBackground(AppPanels.getFlatGlass(this, true));

        ProgressBar progressBar = new ProgressBar(this);
        LinearLayout.LayoutParams pbLp = new LinearLayout.LayoutParams((int)(46 * density), (int)(46 * density));
        pbLp.bottomMargin = (int)(14 * density);
        progressBar.setLayoutParams(pbLp);
        layout.addView(progressBar);

        TextView tvMsg = new TextView(this);
        tvMsg.setText("Applying effect, please wait...");
        tvMsg.setTextColor(Color.WHITE);
        tvMsg.setTextSize(14);
        tvMsg.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        tvMsg.setGravity(android.view.Gravity.CENTER);
        layout.addView(tvMsg);

        busyDialog.setContentView(layout);
        if (busyDialog.getWindow() != null) {
            busyDialog.getWindow().setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(Color.TRANSPARENT));
            busyDialog.getWindow().setLayout((int)(getResources().getDisplayMetrics().widthPixels * 0.8), FrameLayout.LayoutParams.WRAP_CONTENT);
        }
        try { busyDialog.show(); } catch (Throwable ignored) {}

        // Delay so the dialog is drawn before the effect runs on the main thread
        new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(() -> {
            if (onEffectReady != null) {
                try { onEffectReady.run(); } catch (Throwable ignored) {}
            }
            // Dismissed even when the effect threw, because the catch above swallows the
            // Throwable.
            try { busyDialog.dismiss(); } catch (Throwable ignored) {}
        }, 350);
    }

    /**
     * Builds the scrollable tool list. The click on each row hides the tray first and then opens
     * its tool, so a dialog or mode does not appear with the tray still over it.
     */
    private LinearLayout assembleToolSelectorTray(boolean isDark, float density) {
        LinearLayout trayContainer = new LinearLayout(this);
        trayContainer.setOrientation(LinearLayout.VERTICAL);

        trayContainer.setBackground(AppPanels.getFlatGlass(this, isDark));

        // Fixed size of 78% of the screen width by 72% of its height; the inner ScrollView handles
        // lists taller than that.
        int widthPx = (int)(getResources().getDisplayMetrics().widthPixels * 0.78);
        int maxTrayH = (int)(getResources().getDisplayMetrics().heightPixels * 0.72);

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(widthPx, maxTrayH);
        layoutParams.gravity = Gravity.START | Gravity.BOTTOM;
        // The 80 dp bottom margin clears the menu button, which is 56 dp tall with an 18 dp margin
        // and so reaches 74 dp from the bottom edge.
        layoutParams.setMargins((int)(18 * density), 0, 0, (int)(80 * density));
        trayContainer.setLayoutParams(layoutParams);

        ScrollView innerScrollView = new ScrollView(this);
        innerScrollView.setVerticalScrollBarEnabled(false);

        LinearLayout itemsLinearStack = new LinearLayout(this);
        itemsLinearStack.setOrientation(LinearLayout.VERTICAL);
        itemsLinearStack.setPadding((int)(16 * density), (int)(16 * density), (int)(16 * density), (int)(16 * density));

        TextView tvHeader = new TextView(this);
        tvHeader.setText("Video Editing Tools");
        tvHeader.setTextSize(16);
        tvHeader.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        tvHeader.setTextColor(isDark ? Color.WHITE : Color.parseColor("#0F172A"));
        tvHeader.setGravity(android.view.Gravity.CENTER);
        tvHeader.setPadding(0, 0, 0, (int)(12 * density));
        itemsLinearStack.addView(tvHeader);

        int accentColor = Color.parseColor("#0070F3");
        int rowHeight = (int)(46 * density);
        int iconDimension = (int)(22 * density);

        LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, rowHeight);
        itemParams.bottomMargin = (int)(5 * density);

        Drawable textIcon = AppCompatResources.getDrawable(this, android.R.drawable.ic_menu_edit);
        // mutate gives this drawable its own state, so the tint does not carry over to other users
        // of the same system icon.
        if (textIcon != null) textIcon.mutate().setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        LinearLayout btnAddText = buildToolMenuItem("Add Text", textIcon, isDark, itemParams, iconDimension);
        itemsLinearStack.addView(btnAddText);
        btnAddText.setOnClickListener(v -> { toolSelectorTray.setVisibility(View.GONE); spawnDraggableText(); });

        LinearLayout btnAddFreeline = buildToolMenuItem("Add Freeline", StatusCanvasDialogHelper.getAddFreelineVectorDrawable(this, accentColor), isDark, itemParams, iconDimension);
        itemsLinearStack.addView(btnAddFreeline);
        btnAddFreeline.setOnClickListener(v -> { 
            toolSelectorTray.setVisibility(View.GONE); 
            // The dialog opens with the layer's current stroke settings; the fallback values apply
            // only if the layer does not exist.
            float currentWidth = freelineOverlayLayer != null ? freelineOverlayLayer.getStrokeWidth() : 1f * density;
            int currentColor = freelineOverlayLayer != null ? freelineOverlayLayer.getStrokeColor() : Color.RED;
            int currentPattern = freelineOverlayLayer != null ? freelineOverlayLayer.getPatternType() : 0;
            StatusCanvasDialogHelper.showFreelineConfigDialog(this, currentWidth, currentColor, currentPattern, (strokeW, strokeC, strokeP) -> {
                activateFreelineMode(strokeW, strokeC, strokeP);
            });
        });

        LinearLayout btnAddOverlayImg = buildToolMenuItem("Add Image/GIF (Sticker)", StatusCanvasDialogHelper.getAddPhotoVectorDrawable(this, accentColor), isDark, itemParams, iconDimension);
        itemsLinearStack.addView(btnAddOverlayImg);
        btnAddOverlayImg.setOnClickListener(v -> {
            toolSelectorTray.setVisibility(View.GONE);
            // Set for the duration of the picker and cleared in its callback.
            ChatActivity.isExternalIntentActive = true;
            UIManager.openFilePicker(this, "STICKER", "Select Image or GIF as Overlay", overlayFile -> {
                ChatActivity.isExternalIntentActive = false;
                if (overlayFile != null && overlayFile.exists()) {
                    spawnDraggableOverlayImage(overlayFile);
                }
            });
        });

        Drawable audioIcon = AppCompatResources.getDrawable(this, android.R.drawable.ic_media_play);
        if (audioIcon != null) audioIcon.mutate().setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        LinearLayout btnAddAudio = buildToolMenuItem("Add Audio (Replace Sound)", audioIcon, isDark, itemParams, iconDimension);
        itemsLinearStack.addView(btnAddAudio);
        btnAddAudio.setOnClickListener(v -> {
            toolSelectorTray.setVisibility(View.GONE);
            ChatActivity.isExternalIntentActive = true;
            UIManager.openFilePicker(this, "AUDIO", "Select Audio File", audioFile -> {
                ChatActivity.isExternalIntentActive = false;
                if (audioFile != null && audioFile.exists()) {
                    // Only an existing file is attached; a cancelled pick leaves the soundtrack
                    // unchanged.
                    attachCustomSoundtrack(audioFile);
                }
            });
        });

        LinearLayout btnAudioBooster = buildToolMenuItem("Audio Volume Booster", MediaEditingIcons.getAudioAmplifyBoosterVectorDrawable(this, accentColor), isDark, itemParams, iconDimension);
        itemsLinearStack.addView(btnAudioBooster);
        btnAudioBooster.setOnClickListener(v -> { toolSelectorTray.setVisibility(View.GONE); displayAudioBoosterDialog(); });

        LinearLayout btnAudioEcho = buildToolMenuItem("Audio Echo & Reverb", MediaEditingIcons.getAudioEchoVectorDrawable(this, accentColor), isDark, itemParams, iconDimension);
        itemsLinearStack.addView(btnAudioEcho);
        btnAudioEcho.setOnClickListener(v -> { toolSelectorTray.setVisibility(View.GONE); displayAudioEchoDialog(); });

        LinearLayout btnGraphicEq = buildToolMenuItem("Graphic Equalizer (5-Band)", MediaEditingIcons.getGraphicEqualizerVectorDrawable(this, accentColor), isDark, itemParams, iconDimension);
        itemsLinearStack.addView(btnGraphicEq);
        btnGraphicEq.setOnClickListener(v -> { toolSelectorTray.setVisibility(View.GONE); displayGraphicEqualizerDialog(); });

        LinearLayout btnResize = buildToolMenuItem("Resize (Pinch Zoom)", MediaEditingIcons.getResizeVectorDrawable(this, accentColor), isDark, itemParams, iconDimension);
        itemsLinearStack.addView(btnResize);
        btnResize.setOnClickListener(v -> { toolSelectorTray.setVisibility(View.GONE); activateFramingResizeMode(); });

        LinearLayout btnCrop = buildToolMenuItem("Crop Video Area", MediaEditingIcons.getCrop4HandleVectorDrawable(this, accentColor), isDark, itemParams, iconDimension);
        itemsLinearStack.addView(btnCrop);
        btnCrop.setOnClickListener(v -> { toolSelectorTray.setVisibility(View.GONE); activateQuadCropMode(); });

        Drawable rotateIcon = AppCompatResources.getDrawable(this, android.R.drawable.ic_menu_rotate);
        if (rotateIcon != null) rotateIcon.mutate().setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        LinearLayout btnRotateVideo = buildToolMenuItem("Rotate Video 90°", rotateIcon, isDark, itemParams, iconDimension);
        itemsLinearStack.addView(btnRotateVideo);
        btnRotateVideo.setOnClickListener(v -> { toolSelectorTray.setVisibility(View.GONE); rotateVideo90Degrees(); });

        Drawable speedIcon = AppCompatResources.getDrawable(this, android.R.drawable.ic_media_ff);
        if (speedIcon != null) speedIcon.mutate().setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        LinearLayout btnSpeed = buildToolMenuItem("Video Speed (Slow/Fast)", speedIcon, isDark, itemParams, iconDimension);
        itemsLinearStack.addView(btnSpeed);
        btnSpeed.setOnClickListener(v -> { toolSelectorTray.setVisibility(View.GONE); displayVideoSpeedDialog(); });

        LinearLayout btnTrim = buildToolMenuItem("Video Cutting (Trim)", MediaEditingIcons.getVideoTrimVectorDrawable(this, accentColor), isDark, itemParams, iconDimension);
        itemsLinearStack.addView(btnTrim);
        btnTrim.setOnClickListener(v -> { toolSelectorTray.setVisibility(View.GONE); displayVideoTrimDialog(); });

        LinearLayout btnBC = buildToolMenuItem("Brightness & Contrast", MediaEditingIcons.getBrightnessContrastVectorDrawable(this, accentColor), isDark, itemParams, iconDimension);
        itemsLinearStack.addView(btnBC);
        btnBC.setOnClickListener(v -> { toolSelectorTray.setVisibility(View.GONE); displayBrightnessContrastDialog(); });

        LinearLayout btnFilter = buildToolMenuItem("Video Filters (20 Effects)", MediaEditingIcons.getFilter20VectorDrawable(this, accentColor), isDark, itemParams, iconDimension);
        itemsLinearStack.addView(btnFilter);
        btnFilter.setOnClickListener(v -> { toolSelectorTray.setVisibility(View.GONE); displayFilterPalette(); });

        Drawable saveIcon = AppCompatResources.getDrawable(this, android.R.drawable.ic_menu_save);
        if (saveIcon != null) saveIcon.mutate().setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        LinearLayout btnSave = buildToolMenuItem("Save Video (MP4)", saveIcon, isDark, itemParams, iconDimension);
        itemsLinearStack.addView(btnSave);
        btnSave.setOnClickListener(v -> { toolSelectorTray.setVisibility(View.GONE); requestStorageFilenamePrompt(); });

        Drawable cancelIcon = AppCompatResources.getDrawable(this, android.R.drawable.ic_menu_close_clear_cancel);
        if (cancelIcon != null) cancelIcon.mutate().setColorFilter(Color.parseColor("#EF4444"), android.graphics.PorterDuff.Mode.SRC_IN);
        LinearLayout btnCancel = buildToolMenuItem("Cancel & Exit", cancelIcon, isDark, itemParams, iconDimension);
        itemsLinearStack.addView(btnCancel);
        btnCancel.setOnClickListener(v -> { toolSelectorTray.setVisibility(View.GONE); displayExitConfirmationModal(); });

        innerScrollView.addView(itemsLinearStack);
        trayContainer.addView(innerScrollView);

        return trayContainer;
    }

    /**
     * Builds one tray row from a tinted icon, a bold label and a glass background. The exact label
     * "Cancel & Exit" selects red text, so renaming that label also changes its colour.
     */
    private LinearLayout buildToolMenuItem(String text, Drawable icon, boolean isDark, LinearLayout.LayoutParams lp, int iconSize) {
        LinearLayout itemLayout = new LinearLayout(this);
        itemLayout.setOrientation(LinearLayout.HORIZONTAL);
        itemLayout.setGravity(Gravity.CENTER_VERTICAL);
        // This padding is in raw pixels, unlike the dp-scaled sizes elsewhere in the layout.
        itemLayout.setPadding(16, 8, 16, 8);
        itemLayout.setBackground(AppPanels.getShadowGlassMenuBg(this, isDark));
        itemLayout.setLayoutParams(lp);

        ImageView iv = new ImageView(this);
        if (icon != null) iv.setImageDrawable(icon);
        itemLayout.addView(iv, new LinearLayout.LayoutParams(iconSize, iconSize));

        TextView tv = new TextView(this);
        tv.setText(text);
        if ("Cancel & Exit".equals(text)) {
            tv.setTextColor(Color.parseColor("#EF4444"));
        } else {
            tv.setTextColor(isDark ? Color.WHITE : Color.parseColor("#1F2937"));
        }
        tv.setTextSize(13.5f);
        tv.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        tv.setPadding(16, 0, 0, 0);
        itemLayout.addView(tv);

        return itemLayout;
    }

    /**
     * Reads duration, size and rotation on a background thread and resets the trim range to the
     * full clip. It runs at start and after each committed video render, so the trim and size
     * describe the newest source.
     */
    private void probeVideoCharacteristics() {
        new Thread(() -> {
            MediaMetadataRetriever metaProbe = null;
            try {
                metaProbe = new MediaMetadataRetriever();
                metaProbe.setDataSource(videoSourceAssetFile.getAbsolutePath());

                String strDur = metaProbe.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                // Without a duration, totalMediaDurationMs keeps its previous value and the trim
                // end copies it.
                if (strDur != null) totalMediaDurationMs = Long.parseLong(strDur);
                trimRangeStartMs = 0;
                trimRangeEndMs = totalMediaDurationMs;

                String strW = metaProbe.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                String strH = metaProbe.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                String strRot = metaProbe.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);

                videoNativeWidthPx = strW != null ? Integer.parseInt(strW) : 720;
                videoNativeHeightPx = strH != null ? Integer.parseInt(strH) : 1280;
                // Normalized to 0..359: for example, -90 gives (-90 % 360 + 360) % 360 = 270.
                videoNativeRotationDeg = strRot != null ? (Integer.parseInt(strRot) % 360 + 360) % 360 : 0;
            } catch (Throwable err) {
                Log.w("VideoEditorCanvas", "Probing video error: " + err.getMessage());
            } finally {
                // Released in finally, so a parse error does not leave the retriever open.
                if (metaProbe != null) { try { metaProbe.release(); } catch (Throwable ignored) {} }
            }
        }).start();
    }

    /**
     * A worker's result counts only while its token is still the newest and the activity is still
     * alive.
     */
    private boolean isEffectPreviewCurrent(int token) {
        return token == effectPreviewToken.get() && !isFinishing() && !isDestroyed();
    }

    /**
     * Shown immediately. A failure to show is ignored and the dialog is still returned, so callers
     * can dismiss it later.
     */
    private Dialog showEffectBusyDialog(String message) {
        Dialog dialog = StatusCanvasDialogHelper.showProcessingDialog(this, message);
        try { dialog.show(); } catch (Throwable ignored) {}
        return dialog;
    }

    /**
     * Dismisses only a dialog that is showing and swallows errors, because workers call it after
     * the activity may already have finished.
     */
    private void dismissDialogSafely(Dialog dialog) {
        if (dialog == null) return;
        try {
            if (dialog.isShowing()) dialog.dismiss();
        } catch (Throwable ignored) {}
    }

    /**
     * Stops and releases the audio preview player and closes its stream; the sample file itself
     * stays on disk.
     */
    private void stopPreviewAudioSample() {
        if (previewAudioSamplePlayer != null) {
            try {
                if (previewAudioSamplePlayer.isPlaying()) previewAudioSamplePlayer.stop();
                previewAudioSamplePlayer.reset();
                previewAudioSamplePlayer.release();
            } catch (Throwable ignored) {}
            previewAudioSamplePlayer = null;
        }
        if (previewAudioSampleStream != null) {
            try { previewAudioSampleStream.close(); } catch (Throwable ignored) {}
            previewAudioSampleStream = null;
        }
    }

    /**
     * Deletes the video sample and resets the flags that send playback to it; it does not restart
     * playback.
     */
    private void clearVideoEffectPreview() {
        if (previewVideoSampleFile != null && previewVideoSampleFile.exists()) {
            previewVideoSampleFile.delete();
        }
        previewVideoSampleFile = null;
        isVideoSamplePreviewActive = false;
        isVideoSampleAudioMuxed = false;
        activeVideoSampleDurationMs = 0;
    }

    /**
     * The token is bumped first, so a worker that finishes during the join below already sees
     * itself as stale and deletes its own output. The join waits at most 200 ms; a worker still
     * running after that is left to notice the token on its own.
     */
    private void cancelActiveVideoEffectPreview() {
        effectPreviewToken.incrementAndGet();
        if (activeEffectPreviewThread != null && activeEffectPreviewThread.isAlive()) {
            activeEffectPreviewThread.interrupt();
            try {
                activeEffectPreviewThread.join(200);
            } catch (InterruptedException ignored) {}
        }
        clearVideoEffectPreview();
    }

    /**
     * Plays a rendered audio sample in a loop on a player prepared asynchronously from an open
     * stream; any earlier sample player is stopped first.
     */
    private void playPreviewAudioSample(File sampleFile) {
        stopPreviewAudioSample();
        if (sampleFile == null || !sampleFile.exists()) return;
        try {
            previewAudioSamplePlayer = new MediaPlayer();
            previewAudioSampleStream = new FileInputStream(sampleFile);
            previewAudioSamplePlayer.setDataSource(previewAudioSampleStream.getFD());
            previewAudioSamplePlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            previewAudioSamplePlayer.setLooping(true);
            previewAudioSamplePlayer.setOnPreparedListener(mp -> { try { mp.start(); } catch (Throwable ignored) {} });
            // Returning true marks errors as handled, which keeps the player from also reporting
            // completion.
            previewAudioSamplePlayer.setOnErrorListener((mp, what, extra) -> true);
            previewAudioSamplePlayer.prepareAsync();
        } catch (Throwable t) {
            Log.e("VideoEditorCanvas", "Audio sample playback error: " + t.getMessage());
            stopPreviewAudioSample();
        }
    }

    /**
     * Copies the editor's audio settings into AudioDspEngine parameters; gains 0..4 go to the five
     * named bands.
     */
    private AudioDspEngine.AudioEditParams buildDspParamsFromEditorState() {
        AudioDspEngine.AudioEditParams params = new AudioDspEngine.AudioEditParams();
        params.amplifyGain = audioVolumeMultiplier;
        params.echoDelayMs = audioEchoDelayMs;
        params.echoDecay = audioEchoDecayFactor;
        params.eqBand1_60Hz = graphicEqBandGains[0];
        params.eqBand2_250Hz = graphicEqBandGains[1];
        params.eqBand3_1kHz = graphicEqBandGains[2];
        params.eqBand4_4kHz = graphicEqBandGains[3];
        params.eqBand5_12kHz = graphicEqBandGains[4];
        return params;
    }

    // Resets all audio DSP parameters to neutral.
    private void resetAudioEffectState() {
        // Called after an audio apply. The new soundtrack already carries the effect, so leaving
        // the volume at, say, 1.5 would boost it again in the live player, in the next preview and
        // in the export.
        audioVolumeMultiplier = 1.0f;
        audioEchoDelayMs = 0;
        audioEchoDecayFactor = 0f;
        for (int i = 0; i < graphicEqBandGains.length; i++) graphicEqBandGains[i] = 0;
    }

    // The custom soundtrack if one exists, otherwise the video's own audio.
    private File currentAudioEffectSourceFile() {
        // An apply stores its output as the soundtrack, so repeated applies stack on the previous
        // result rather than on the original audio.
        if (customSoundtrackFile != null && customSoundtrackFile.exists()) return customSoundtrackFile;
        return videoSourceAssetFile;
    }

    // Renders up to 10 seconds of the current audio with the current effect settings and plays it.
    private void previewAudioEffectSample(String busyMessage) {
        // A new token is taken first, so the worker started below is the only one whose result can
        // be used; the previous worker is interrupted but not joined.
        int token = effectPreviewToken.incrementAndGet();
        if (activeEffectPreviewThread != null && activeEffectPreviewThread.isAlive())
            activeEffectPreviewThread.interrupt();
        // Any video sample is dropped; otherwise the sample would play again the next time
        // playback restarts.
        isVideoSamplePreviewActive = false;
        if (previewVideoSampleFile != null && previewVideoSampleFile.exists()) previewVideoSampleFile.delete();
        previewVideoSampleFile = null;
        activeVideoSampleDurationMs = 0;
        stopPreviewAudioSample();
        // Playback stops while the sample renders. On success only the looping audio sample plays,
        // and the video stays halted until the dialog's Cancel or Apply restarts the pipeline.
        haltPlaybackProcesses();
        Dialog busyDialog = showEffectBusyDialog(busyMessage);
        // The token in the name keeps overlapping renders from writing the same file.
        final File renderOutputFile = new File(getCacheDir(), "video_audio_sample_" + token + ".m4a");
        activeEffectPreviewThread = new Thread(() -> {
            boolean rendered = false;
            try {
                // The settings are read on the worker thread, so slider moves made while it
                // renders may already be included.
                AudioDspEngine.AudioEditParams params = buildDspParamsFromEditorState();
                params.previewStartMs = 0;
                // The window is the first min(duration, 10 s): a 4200 ms clip gives 4200, and an
                // unknown duration of 0 gives 10000.
                params.previewEndMs = Math.min(totalMediaDurationMs > 0 ? totalMediaDurationMs : 10000, 10000);
                rendered = AudioDspEngine.createFastPreviewAudio(this, currentAudioEffectSourceFile(), params, renderOutputFile, null);
            } catch (Throwable t) {
                Log.e("VideoEditorCanvas", "Audio effect preview error: " + t.getMessage());
            }
            // Outputs of 512 bytes or less are treated as failed.
            final boolean finalRendered = rendered && renderOutputFile.exists() && renderOutputFile.length() > 512;
            // A superseded worker deletes its file and only closes its own dialog, leaving editor
            // state to the newer request.
            if (!isEffectPreviewCurrent(token)) {
                if (renderOutputFile.exists()) renderOutputFile.delete();
                runOnUiThread(() -> dismissDialogSafely(busyDialog));
                return;
            }
            runOnUiThread(() -> {
                dismissDialogSafely(busyDialog);
                // Checked again on the UI thread, because a newer request may start between the
                // post and this run.
                if (!isEffectPreviewCurrent(token)) return;
                if (finalRendered) {
                    // The previous sample is deleted unless it is the same file.
                    if (previewAudioSampleFile != null && !previewAudioSampleFile.equals(renderOutputFile))
                        previewAudioSampleFile.delete();
                    previewAudioSampleFile = renderOutputFile;
                    playPreviewAudioSample(renderOutputFile);
                } else {
                    GlassDialog.showTransientInfo(this, "No audio found to preview");
                    // With nothing to preview, normal playback resumes.
                    initiatePlaybackPipeline();
                }
            });
        });
        activeEffectPreviewThread.start();
    }

    // Renders the whole audio source with the current effect settings and makes it the new soundtrack.
    private void applyAudioEffectAsNewSource(String successMessage) {
        // Renders the whole audio source with the current effects into a new file, makes that file
        // the soundtrack, resets the effect settings to neutral and restarts playback. Token
        // handling is the same as in previewAudioEffectSample.
        int token = effectPreviewToken.incrementAndGet();
        // Shown as paused while rendering; initiatePlaybackPipeline clears the flag on either
        // outcome that is not stale.
        isVideoPausedByUser = true;
        if (btnVideoPlayPause != null) btnVideoPlayPause.setText("▶");
        if (activeEffectPreviewThread != null && activeEffectPreviewThread.isAlive())
            activeEffectPreviewThread.interrupt();
        stopPreviewAudioSample();
        haltPlaybackProcesses();
        Dialog busyDialog = showEffectBusyDialog("Applying audio effect, please wait...");
        // Captured on the UI thread before the worker starts, so later changes to the soundtrack
        // do not affect this render.
        File sourceFile = currentAudioEffectSourceFile();
        editedAudioSourceSequence++;
        final File renderOutputFile = new File(getCacheDir(), "edited_audio_source_" + editedAudioSourceSequence + ".m4a");
        activeEffectPreviewThread = new Thread(() -> {
            boolean rendered = false;
            try {
                AudioDspEngine.AudioEditParams params = buildDspParamsFromEditorState();
                // A start and end of 0 with preview bounds of -1 are what this full render passes,
                // in contrast with the 0..10000 window set by previewAudioEffectSample.
                params.startMs = 0;
                params.endMs = 0;
                params.previewStartMs = -1;
                params.previewEndMs = -1;
                rendered = AudioDspEngine.processAndSaveAudio(this, sourceFile, renderOutputFile, params, null);
            } catch (Throwable t) {
                Log.e("VideoEditorCanvas", "Audio effect apply error: " + t.getMessage());
            }
            final boolean finalRendered = rendered && renderOutputFile.exists() && renderOutputFile.length() > 512;
            if (!isEffectPreviewCurrent(token)) {
                if (renderOutputFile.exists()) renderOutputFile.delete();
                runOnUiThread(() -> dismissDialogSafely(busyDialog));
                return;
            }
            runOnUiThread(() -> {
                dismissDialogSafely(busyDialog);
                if (!isEffectPreviewCurrent(token)) return;
                if (!finalRendered) {
                    GlassDialog.showTransientInfo(this, "No audio found to apply effect");
                    initiatePlaybackPipeline();
                    return;
                }
                // Only generated soundtracks are deleted here; a file the user picked is never
                // stored in lastGeneratedAudioSource.
                if (lastGeneratedAudioSource != null && lastGeneratedAudioSource.exists() &&
                        !lastGeneratedAudioSource.equals(renderOutputFile))
                    lastGeneratedAudioSource.delete();
                lastGeneratedAudioSource = renderOutputFile;
                // From now on the video player is muted and this file plays on the soundtrack
                // player, even when it was rendered from the video's own audio.
                customSoundtrackFile = renderOutputFile;
                resetAudioEffectState();
                // Any video sample is dropped so that playback returns to the full source with the
                // new soundtrack.
                isVideoSamplePreviewActive = false;
                if (previewVideoSampleFile != null && previewVideoSampleFile.exists()) previewVideoSampleFile.delete();
                previewVideoSampleFile = null;
                activeVideoSampleDurationMs = 0;
                initiatePlaybackPipeline();
                GlassDialog.showTransientInfo(this, successMessage);
            });
        });
        activeEffectPreviewThread.start();
    }

    // Native video size scaled down so its long edge fits maxLongEdge, aligned to multiples of 16.
    private int[] buildVideoRenderResolution(int maxLongEdge) {
        // Sizes of 0 or less fall back to 720x1280. With maxLongEdge 720, a portrait 1080x1920
        // gets height 720 and width 720 * 0.5625 = 405; with 1280, a landscape 1920x1080 becomes
        // 1280x720. Sizes already within the limit keep their values until alignment.
        int width = videoNativeWidthPx > 0 ? videoNativeWidthPx : 720;
        int height = videoNativeHeightPx > 0 ? videoNativeHeightPx : 1280;
        if (maxLongEdge > 0) {
            int longEdge = Math.max(width, height);
            if (longEdge > maxLongEdge) {
                float aspect = width / (float) height;
                if (height >= width) {
                    height = maxLongEdge;
                    width = (int) (maxLongEdge * aspect);
                } else {
                    width = maxLongEdge;
                    height = (int) (maxLongEdge / aspect);
                }
            }
        }
        width = StatusVideoEngine.make16Aligned(width);
        height = StatusVideoEngine.make16Aligned(height);
        return new int[] {width, height};
    }

    // Renders either a short preview sample (commitAsNewSource=false) or the trimmed range
    // as a new source file (commitAsNewSource=true).
    private void renderVideoEffect(
            boolean commitAsNewSource,
            float speedMultiplier,
            float brightness,
            float contrast,
            String busyMessage,
            String successMessage) {
        // Takes a new token, marks playback paused, stops the previous worker (joined for up to
        // 200 ms), halts playback and shows a busy dialog. It then chooses the output file, source
        // window, resolution and bitrate on the UI thread and renders on a worker. The worker
        // tries the copy path, falls back to a transcode, muxes in a re-timed soundtrack when the
        // speed changed, and posts its result; only a token that is still current may install the
        // result as the preview sample or the new source.
        int token = effectPreviewToken.incrementAndGet();

        isVideoPausedByUser = true;
        if (btnVideoPlayPause != null) btnVideoPlayPause.setText("▶");
        if (activeEffectPreviewThread != null && activeEffectPreviewThread.isAlive()) {
            activeEffectPreviewThread.interrupt();
            try { activeEffectPreviewThread.join(200); } catch (InterruptedException ignored) {}
        }
        stopPreviewAudioSample();
        haltPlaybackProcesses();

        Dialog busyDialog = showEffectBusyDialog(busyMessage);

        // Renders from the current source and never from a preview sample, so previews of
        // successive settings do not stack.
        File sourceFile = videoSourceAssetFile;

        editedVideoSourceSequence++;
        // Commits get sequence-numbered names and previews get token-numbered ones.
        final File renderOutputFile = new File(getCacheDir(),
                commitAsNewSource ? "edited_video_source_" + editedVideoSourceSequence + ".mp4" : "video_effect_preview_" + token + ".mp4");

        // With a replacement soundtrack present, the source's own audio is left out of the render.
        boolean muteExisting = customSoundtrackFile != null && customSoundtrackFile.exists();
        boolean speedEffectActive = Math.abs(speedMultiplier - 1f) > 0.01f;
        // Only a speed change alters the soundtrack's timing, so only then is it re-timed and
        // muxed into the render; otherwise it keeps playing on its own player.
        boolean shouldMuxReplacementAudio = speedEffectActive && muteExisting;
        // A pure speed change can use the fast copy path; brightness or contrast need a full transcode.
        boolean useFastSpeedPath = speedEffectActive
                && Math.abs(brightness) <= 0.001f
                && Math.abs(contrast - 1f) <= 0.001f;

        // Previews start at 0 of the source and ignore the trim; commits start at the trim start.
        long sourceStartMs = Math.max(0, commitAsNewSource ? trimRangeStartMs : 0);
        long requestedEndMs;
        if (commitAsNewSource) {
            // A trim end that is not after the start means the whole clip.
            requestedEndMs = trimRangeEndMs > trimRangeStartMs ? trimRangeEndMs : totalMediaDurationMs;
        } else {
            // Previews read at most the first 10 s, and exactly 10 s when the duration is unknown.
            requestedEndMs = Math.min(totalMediaDurationMs > 0 ? totalMediaDurationMs : 10000, 10000);
        }
        // Slowed-down previews read less input so the rendered sample stays around 10 seconds.
        if (!commitAsNewSource && speedEffectActive && speedMultiplier < 1f) {
            // With speed 0.5 the preview reads 5000 ms of input, which plays for 10 s at half
            // speed; 0.25 reads 2500 ms. The floor of 0.25 matches the slowest multiplier the
            // speed slider produces.
            long previewInputBudgetMs = (long) (Math.max(0.25f, speedMultiplier) * 10000f);
            if (previewInputBudgetMs > 0) {
                requestedEndMs = Math.min(requestedEndMs, sourceStartMs + previewInputBudgetMs);
            }
        }
        // Guards an empty window. A commit with a trim start of 5000 ms while the duration is
        // still 0 gets an end of 5000 + 10000 = 15000.
        if (requestedEndMs <= sourceStartMs) {
            requestedEndMs = sourceStartMs + Math.min(totalMediaDurationMs > 0 ? totalMediaDurationMs : 10000, 10000);
        }
        final long sourceEndMs = requestedEndMs;
        // Length of the source window in seconds, at least 0.5, used for the bitrate estimate and
        // passed to the transcoder.
        final double renderDurationSec = Math.max(0.5, (sourceEndMs - sourceStartMs) / 1000.0);

        // Commits render with a long edge of up to 1280 and a 1.5 Mbit/s base rate, previews with
        // 720 and 800 kbit/s; the base is what calculateSmartTargetBitrate receives.
        int[] resolution = buildVideoRenderResolution(commitAsNewSource ? 1280 : 720);
        int targetBitrate = StatusVideoEngine.calculateSmartTargetBitrate(
                sourceFile,
                renderDurationSec,
                commitAsNewSource ? 1500000 : 800000);
        activeEffectPreviewThread = new Thread(() -> {
            boolean rendered = false;
            boolean speedMuxed = false;
            try {
                // A speed-only change tries the copy path first. If that returns false, or if
                // brightness or contrast changed, the full transcode runs instead, unless the
                // thread was interrupted.
                if (useFastSpeedPath) {
                    rendered = StatusVideoEngine.copyVideoWithSpeed(
                            sourceFile,
                            sourceStartMs,
                            sourceEndMs,
                            muteExisting,
                            speedMultiplier,
                            renderOutputFile);
                }
                if (!rendered && !Thread.currentThread().isInterrupted()) {
                    // Compared with the export call, this passes no overlay bitmap or GIFs, filter
                    // 0, a full-frame crop, volume 1 and no echo or EQ, so only speed, brightness
                    // and contrast are baked into the file.
                    rendered = StatusVideoEngine.transcodeVideoWithEglSurfaceFullDSP(
                            sourceFile,
                            sourceStartMs,
                            sourceEndMs,
                            muteExisting,
                            renderDurationSec,
                            resolution[0],
                            resolution[1],
                            targetBitrate,
                            false,
                            null,
                            null,
                            0,
                            speedMultiplier,
                            new RectF(0.0f, 0.0f, 1.0f, 1.0f),
                            1.0f,
                            0,
                            0.0f,
                            null,
                            brightness,
                            contrast,
                            renderOutputFile
                    );
                }

                // Checked before the slow soundtrack step, so a cancelled or superseded render
                // stops here and removes its file.
                if (Thread.currentThread().isInterrupted() || !isEffectPreviewCurrent(token)) {
                    if (renderOutputFile.exists()) renderOutputFile.delete();
                    runOnUiThread(() -> dismissDialogSafely(busyDialog));
                    return;
                }

                // A speed change also has to be applied to the custom soundtrack, which is then muxed in.
                if (rendered && shouldMuxReplacementAudio) {
                    // Token-named temporary files; both are deleted after this step whether or not
                    // the mux worked.
                    File tempAudio = new File(getCacheDir(), "speed_audio_" + token + ".m4a");
                    File tempMuxed = new File(getCacheDir(), "speed_muxed_" + token + ".mp4");
                    // The soundtrack is read from its own start for the same length as the video's
                    // source window and re-timed by the speed, with neutral volume and no echo or
                    // EQ.
                    boolean audioOk = StatusVideoEngine.processAudioTrackWithDSP(
                            customSoundtrackFile,
                            0,
                            sourceEndMs - sourceStartMs,
                            1.0f,
                            0,
                            0.0f,
                            null,
                            speedMultiplier,
                            tempAudio);
                    if (audioOk) {
                        boolean muxOk = StatusVideoEngine.muxProcessedAudioIntoVideo(
                                renderOutputFile, tempAudio, tempMuxed);
                        // The muxed file replaces the render under the same name. If muxing fails,
                        // the render has no replacement audio and finalMuxed stays false.
                        if (muxOk) {
                            if (renderOutputFile.exists()) renderOutputFile.delete();
                            tempMuxed.renameTo(renderOutputFile);
                            speedMuxed = true;
                        }
                    }
                    if (tempAudio.exists()) tempAudio.delete();
                    if (tempMuxed.exists()) tempMuxed.delete();
                }
            } catch (Throwable t) {
                Log.e("VideoEditorCanvas", "Video effect render error: " + t.getMessage());
            }
            
            // Renders of 1 KB or less count as failed.
            final boolean finalRendered = rendered && renderOutputFile.exists() && renderOutputFile.length() > 1024;
            final boolean finalMuxed = speedMuxed && finalRendered;
            // Expected output length is the source span divided by the speed, with the speed
            // floored at 0.25: 10000 ms at 2x gives 5000 ms, and 5000 ms at 0.5x gives 10000 ms.
            // The clamp below keeps it at least 500 ms.
            long finalDurationMs = (long) ((sourceEndMs - sourceStartMs) / Math.max(0.25f, speedMultiplier));
            final long clampedDurationMs = Math.max(500, finalDurationMs);
            
            // Same staleness rule as in the audio workers.
            if (!isEffectPreviewCurrent(token)) {
                if (renderOutputFile.exists()) renderOutputFile.delete();
                runOnUiThread(() -> dismissDialogSafely(busyDialog));
                return;
            }
            
            runOnUiThread(() -> {
                dismissDialogSafely(busyDialog);
                if (!isEffectPreviewCurrent(token)) return;
                if (!finalRendered) {
                    GlassDialog.showTransientInfo(this, "Failed to render effect preview");
                    initiatePlaybackPipeline();
                    return;
                }
                
                // Preview: the sample becomes the playback source, played from 0 to its expected
                // length at 1x, and the live colour filter skips brightness and contrast because
                // the sample already carries them.
                if (!commitAsNewSource) {
                    if (previewVideoSampleFile != null && !previewVideoSampleFile.equals(renderOutputFile))
                        previewVideoSampleFile.delete();
                    previewVideoSampleFile = renderOutputFile;
                    isVideoSamplePreviewActive = true;
                    isVideoSampleAudioMuxed = finalMuxed;
                    activeVideoSampleDurationMs = clampedDurationMs;
                    initiatePlaybackPipeline();
                } else {
                    // Commit: the previous generated source is deleted, but the file the editor
                    // was opened with stays, because it is never stored in
                    // lastGeneratedVideoSource.
                    if (lastGeneratedVideoSource != null && lastGeneratedVideoSource.exists() &&
                            !lastGeneratedVideoSource.equals(renderOutputFile))
                        lastGeneratedVideoSource.delete();
                    lastGeneratedVideoSource = renderOutputFile;
                    videoSourceAssetFile = renderOutputFile;
                    
                    // Once the soundtrack is inside the new source it is cleared, so the video
                    // player plays that track instead of muting itself for an external one.
                    if (finalMuxed) {
                        customSoundtrackFile = null;
                    }
                    
                    // The new file begins at the old trim start, so its own range is 0 to the
                    // expected length; the probe below then resets the range from the file's real
                    // duration.
                    trimRangeStartMs = 0;
                    trimRangeEndMs = clampedDurationMs;

                    // Settings that were baked into the file return to neutral, so playback and
                    // export do not apply them a second time.
                    if (Math.abs(speedMultiplier - 1f) > 0.01f) videoPlaybackSpeedMultiplier = 1f;
                    if (Math.abs(brightness) > 0.5f || Math.abs(contrast - 1f) > 0.01f) {
                        currentBrightnessLevel = 0f;
                        currentContrastLevel = 1f;
                    }
                    isVideoSamplePreviewActive = false;
                    isVideoSampleAudioMuxed = false;
                    if (previewVideoSampleFile != null && !previewVideoSampleFile.equals(renderOutputFile))
                        previewVideoSampleFile.delete();
                    previewVideoSampleFile = null;
                    activeVideoSampleDurationMs = 0;
                    
                    // Re-reads duration and size from the new source in the background.
                    probeVideoCharacteristics();
                    initiatePlaybackPipeline();
                    GlassDialog.showTransientInfo(this, successMessage);
                }
            });
        });
        activeEffectPreviewThread.start();
    }

    // While a video sample preview is active, playback uses the sample from its start, at normal speed.
    private File currentPlaybackSourceFile() {
        // Falls back to the source if the sample file is gone, even while the flag is still set.
        if (isVideoSamplePreviewActive && previewVideoSampleFile != null && previewVideoSampleFile.exists()) {
            return previewVideoSampleFile;
        }
        return videoSourceAssetFile;
    }

    /**
     * Sample previews play from their own start.
     */
    private long currentPlaybackTrimStartMs() {
        return isVideoSamplePreviewActive ? 0 : trimRangeStartMs;
    }

    /**
     * A sample ends at its expected length; otherwise the user trim end is used, which may be 0
     * and then disables the range check in commenceLoopMonitor.
     */
    private long currentPlaybackTrimEndMs() {
        if (isVideoSamplePreviewActive && activeVideoSampleDurationMs > 0) return activeVideoSampleDurationMs;
        return trimRangeEndMs;
    }

    /**
     * Sample previews already contain the speed change, so they play at 1x.
     */
    private float currentPlaybackSpeedMultiplier() {
        return isVideoSamplePreviewActive ? 1.0f : videoPlaybackSpeedMultiplier;
    }

    // The custom soundtrack plays separately unless the active preview sample already has it muxed in.
    private boolean shouldUseExternalSoundtrack() {
        // True when a soundtrack file exists and either no sample is active or the active sample
        // has no muxed audio; a speed preview with the soundtrack muxed in plays its own track
        // instead.
        return customSoundtrackFile != null
                && customSoundtrackFile.exists()
                && (!isVideoSamplePreviewActive || !isVideoSampleAudioMuxed);
    }

    // The speed slider value runs from -10 to 10, stored as seek bar progress 0 to 20.
    private float speedProgressToSliderValue(int progress) {
        // Progress outside 0..20 is clamped first; progress 3, for example, gives -7.
        return Math.max(0, Math.min(20, progress)) - 10;
    }

    private int speedSliderValueToProgress(float sliderValue) {
        // Rounds to a whole step: -6.67 rounds to -7, which is progress 3.
        int value = Math.max(-10, Math.min(10, Math.round(sliderValue)));
        return value + 10;
    }

    private float speedSliderValueToMultiplier(float sliderValue) {
        // Positive values rise linearly, so 5 gives 1.5x and 10 gives 2x. Negative values divide:
        // -5 gives 1 / 2.5 = 0.4x and -10 gives 1 / 4 = 0.25x, which is also the floor.
        float value = Math.max(-10f, Math.min(10f, sliderValue));
        if (value >= 0f) return 1f + value * 0.1f;
        return Math.max(0.25f, 1f / (1f + (-value) * 0.3f));
    }

    private float speedMultiplierToSliderValue(float multiplier) {
        // Inverse of the mapping above, clamped to 0.25..2: 0.4x gives -(1 / 0.4 - 1) / 0.3 = -5,
        // and 1.5x gives 5.
        float value = Math.max(0.25f, Math.min(2f, multiplier));
        if (value >= 1f) return Math.min(10f, (value - 1f) * 10f);
        return -Math.min(10f, (1f / value - 1f) / 0.3f);
    }

    // Keeps the playback surface in step with the texture view and restarts playback when it becomes available.
    private void bindTextureSurfaceListener() {
        videoRendererTextureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
                // The previous Surface is released before the new texture is wrapped, so the old
                // one is not left open.
                if (activePlaybackSurface != null) {
                    try { activePlaybackSurface.release(); } catch (Throwable ignored) {}
                }
                activePlaybackSurface = new Surface(surfaceTexture);
                // Playback is first started from here, once the texture exists; onCreate does not
                // start it.
                initiatePlaybackPipeline();
            }
            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
                // The display matrix depends on the view size, so it is recomputed whenever the
                // texture resizes.
                if (videoNativeWidthPx > 0 && videoNativeHeightPx > 0) {
                    ChatVideoCanvasManager.adjustVideoPreviewMatrix(
                        videoRendererTextureView,
                        videoNativeWidthPx,
                        videoNativeHeightPx,
                        videoNativeRotationDeg
                    );
                }
            }
            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
                // Playback is halted before the Surface is released, so the player is not drawing
                // into a released surface; returning true lets the TextureView release the
                // SurfaceTexture.
                haltPlaybackProcesses();
                if (activePlaybackSurface != null) {
                    try { activePlaybackSurface.release(); } catch (Throwable ignored) {}
                    activePlaybackSurface = null;
                }
                return true;
            }
            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {}
        });
    }

    /**
     * Pauses or resumes both players together and keeps the button glyph and the user-pause flag
     * in step; does nothing until the player is prepared.
     */
    private void toggleVideoPlayPause() {
        try {
            if (videoPlaybackEngine == null || !isPlaybackEngineReady) return;
            if (videoPlaybackEngine.isPlaying()) {
                // Set before pausing so the watchdog does not restart playback on its next tick.
                isVideoPausedByUser = true;
                videoPlaybackEngine.pause();
                if (customAudioEngine != null) { try { customAudioEngine.pause(); } catch (Throwable ignored) {} }
                if (btnVideoPlayPause != null) btnVideoPlayPause.setText("▶");
            } else {
                isVideoPausedByUser = false;
                videoPlaybackEngine.start();
                if (customAudioEngine != null) { try { customAudioEngine.start(); } catch (Throwable ignored) {} }
                if (btnVideoPlayPause != null) btnVideoPlayPause.setText("❚❚");
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Pauses both players and rewinds the video to the current trim start (0 for a sample) and the
     * soundtrack to 0. The seek row is updated at once instead of waiting for the 250 ms updater.
     */
    private void stopVideoPlaybackToStart() {
        try {
            isVideoPausedByUser = true;
            if (videoPlaybackEngine != null && isPlaybackEngineReady) {
                videoPlaybackEngine.pause();
                videoPlaybackEngine.seekTo((int) currentPlaybackTrimStartMs());
            }
            if (customAudioEngine != null) {
                try { customAudioEngine.pause(); customAudioEngine.seekTo(0); } catch (Throwable ignored) {}
            }
            if (btnVideoPlayPause != null) btnVideoPlayPause.setText("▶");
            if (sbVideoPlayback != null) sbVideoPlayback.setProgress((int) currentPlaybackTrimStartMs());
            if (tvVideoCurrent != null) tvVideoCurrent.setText(formatVideoTime((int) currentPlaybackTrimStartMs()));
        } catch (Throwable ignored) {}
    }

    private void initiatePlaybackPipeline() {
        // Cleared first: a restart counts as the user wanting playback, so the watchdog may resume
        // it.
        isVideoPausedByUser = false;
        haltPlaybackProcesses();
        // The player is built on the main thread, so MediaPlayer delivers its prepared,
        // completion and error callbacks on the main looper. They share that thread with the
        // handlers.
        {
            try {
                videoPlaybackEngine = new MediaPlayer();
                // The stream stays open in videoInputStreamRef while the player uses its
                // descriptor.
                videoInputStreamRef = new FileInputStream(currentPlaybackSourceFile());
                videoPlaybackEngine.setDataSource(videoInputStreamRef.getFD());
                videoPlaybackEngine.setAudioStreamType(AudioManager.STREAM_MUSIC);

                // Without a valid surface the player is still prepared, but its frames have
                // nowhere to go until a later restart from onSurfaceTextureAvailable.
                if (activePlaybackSurface != null && activePlaybackSurface.isValid()) {
                    videoPlaybackEngine.setSurface(activePlaybackSurface);
                }

                if (shouldUseExternalSoundtrack()) {
                    // Muted when the soundtrack player provides the audio.
                    videoPlaybackEngine.setVolume(0f, 0f);
                } else {
                    // Player volume cannot go above 1, so a booster above 100% is heard only in
                    // the rendered preview or after Apply; a multiplier of 2.5 plays at 1.0.
                    float vol = Math.min(1.0f, audioVolumeMultiplier);
                    videoPlaybackEngine.setVolume(vol, vol);
                }

                // Looping is off, so on completion this seeks back to the trim start and restarts
                // both players itself.
                videoPlaybackEngine.setOnCompletionListener(mp -> {
                    try {
                        mp.seekTo((int) currentPlaybackTrimStartMs());
                        mp.start();
                        if (customAudioEngine != null) {
                            customAudioEngine.seekTo(0);
                            customAudioEngine.start();
                        }
                    } catch (Throwable ignored) {}
                });

                videoPlaybackEngine.setOnPreparedListener(mp -> {
                    // Set first, because applyPlaybackSpeedToEngine below acts only on a ready
                    // player.
                    isPlaybackEngineReady = true;
                    int vw = mp.getVideoWidth();
                    int vh = mp.getVideoHeight();
                    // The size reported by the decoder replaces the probed size; the rotation
                    // stays as probed or as rotated by the user.
                    if (vw > 0 && vh > 0) { videoNativeWidthPx = vw; videoNativeHeightPx = vh; }

                    // Effects go on the video's session now. If a soundtrack is launched below,
                    // its prepare attaches them to the soundtrack's session instead.
                    attachLiveAudioEffects(mp.getAudioSessionId());
                    // Posted so the matrix and the filter use the view's laid-out size.
                    videoRendererTextureView.post(() -> {
                        ChatVideoCanvasManager.adjustVideoPreviewMatrix(videoRendererTextureView, videoNativeWidthPx, videoNativeHeightPx, videoNativeRotationDeg);
                        refreshLiveColorFilters();
                    });

                    applyPlaybackSpeedToEngine(currentPlaybackSpeedMultiplier());
                    mp.setLooping(false);
                    // Starts at the trim start, not at 0.
                    mp.seekTo((int) currentPlaybackTrimStartMs());
                    mp.start();
                    if (btnVideoPlayPause != null) btnVideoPlayPause.post(() -> btnVideoPlayPause.setText("❚❚"));
                    if (shouldUseExternalSoundtrack()) launchExternalAudioStream();
                    commenceLoopMonitor();
                });

                // Errors are swallowed and reported as handled, which leaves the player silent.
                videoPlaybackEngine.setOnErrorListener((mp, what, extra) -> true);
                videoPlaybackEngine.prepareAsync();
            } catch (Throwable t) {
                Log.e("VideoEditorCanvas", "Playback pipeline error: " + t.getMessage());
            }
        }
    }

    private void attachLiveAudioEffects(int audioSessionId) {
        // A session id of 0 or less gives no session to attach to.
        if (audioSessionId <= 0) return;
        try {
            if (videoLiveEqualizer != null) { try { videoLiveEqualizer.release(); } catch (Throwable ignored) {} videoLiveEqualizer = null; }
            // Priority 0 on the given session. Any previous instance is released first, so only
            // one equalizer exists at a time.
            videoLiveEqualizer = new Equalizer(0, audioSessionId);
            videoLiveEqualizer.setEnabled(true);
            applyEqualizerSettingsToLiveSession();
        } catch (Throwable t) { Log.w("VideoEditorCanvas", "Live Equalizer attach warning: " + t.getMessage()); }

        try {
            if (videoLiveReverb != null) { try { videoLiveReverb.release(); } catch (Throwable ignored) {} videoLiveReverb = null; }
            videoLiveReverb = new EnvironmentalReverb(0, audioSessionId);
            // The reverb starts disabled when there is no echo delay.
            videoLiveReverb.setEnabled(audioEchoDelayMs > 0);
            applyReverbSettingsToLiveSession();
        } catch (Throwable t) { Log.w("VideoEditorCanvas", "Live Reverb attach warning: " + t.getMessage()); }
    }

    private void applyEqualizerSettingsToLiveSession() {
        // Gains are in whole dB and levels in millibels, so +5 dB becomes 500, clamped into the
        // device's band level range. Device band i takes gain i for at most five bands; any
        // further device bands keep their level.
        if (videoLiveEqualizer == null) return;
        try {
            short bands = videoLiveEqualizer.getNumberOfBands();
            short[] range = videoLiveEqualizer.getBandLevelRange();
            if (range == null || range.length < 2) return;
            short minLevel = range[0], maxLevel = range[1];
            for (short i = 0; i < bands && i < 5; i++) {
                int gainDb = graphicEqBandGains[i];
                short targetLevel = (short) Math.max(minLevel, Math.min(maxLevel, gainDb * 100));
                videoLiveEqualizer.setBandLevel(i, targetLevel);
            }
        } catch (Throwable ignored) {}
    }

    private void applyReverbSettingsToLiveSession() {
        // Decay time is the decay factor * 4000 ms, at least 100 (0.4 gives 1600). Reverb level is
        // factor * 1000 mB (0.4 gives 400). Reverb delay is the echo delay capped at 100 ms (300
        // gives 100), and the room level is fixed at -1000 mB. A delay of 0 disables the reverb.
        if (videoLiveReverb == null) return;
        try {
            if (audioEchoDelayMs > 0) {
                videoLiveReverb.setEnabled(true);
                videoLiveReverb.setRoomLevel((short) -1000);
                videoLiveReverb.setDecayTime(Math.max(100, (int) (audioEchoDecayFactor * 4000)));
                videoLiveReverb.setReverbLevel((short) (audioEchoDecayFactor * 1000));
                videoLiveReverb.setReverbDelay(Math.min(100, audioEchoDelayMs));
            } else { videoLiveReverb.setEnabled(false); }
        } catch (Throwable ignored) {}
    }

    private void applyPlaybackSpeedToEngine(float speed) {
        // PlaybackParams exists from API 23; on older devices a speed change is heard only in
        // rendered files.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && videoPlaybackEngine != null && isPlaybackEngineReady) {
            try {
                android.media.PlaybackParams params = videoPlaybackEngine.getPlaybackParams();
                params.setSpeed(speed);
                videoPlaybackEngine.setPlaybackParams(params);
            } catch (Throwable ignored) {}
        }
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && customAudioEngine != null) {
            try {
                android.media.PlaybackParams p = customAudioEngine.getPlaybackParams();
                p.setSpeed(speed);
                customAudioEngine.setPlaybackParams(p);
            } catch (Throwable ignored) {}
        }
    }

    private void launchExternalAudioStream() {
        // Starts the soundtrack player from 0, looping through its completion listener, with the
        // same volume cap of 1 and the current playback speed; any previous soundtrack player and
        // stream are released first.
        if (customSoundtrackFile == null || !customSoundtrackFile.exists()) return;
        try {
            if (customAudioEngine != null) {
                try { customAudioEngine.stop(); customAudioEngine.reset(); customAudioEngine.release(); } catch (Throwable ignored) {}
                customAudioEngine = null;
            }
            if (audioInputStreamRef != null) { try { audioInputStreamRef.close(); } catch (Throwable ignored) {} audioInputStreamRef = null; }

            customAudioEngine = new MediaPlayer();
            audioInputStreamRef = new FileInputStream(customSoundtrackFile);
            customAudioEngine.setDataSource(audioInputStreamRef.getFD());
            customAudioEngine.setAudioStreamType(AudioManager.STREAM_MUSIC);
            float vol = Math.min(1.0f, audioVolumeMultiplier);
            customAudioEngine.setVolume(vol, vol);
            customAudioEngine.setOnCompletionListener(ap -> { try { ap.seekTo(0); ap.start(); } catch (Throwable ignored) {} });
            customAudioEngine.setOnPreparedListener(ap -> {
                // Attaches the live effects to this session, releasing the ones on the video
                // session.
                attachLiveAudioEffects(ap.getAudioSessionId());
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    try { android.media.PlaybackParams p = ap.getPlaybackParams(); p.setSpeed(currentPlaybackSpeedMultiplier()); ap.setPlaybackParams(p); } catch (Throwable ignored) {}
                }
                ap.seekTo(0);
                ap.start();
            });
            customAudioEngine.setOnErrorListener((mp, what, extra) -> true);
            customAudioEngine.prepareAsync();
        } catch (Throwable t) { Log.e("VideoEditorCanvas", "External audio error: " + t.getMessage()); }
    }

    private void attachCustomSoundtrack(File audioFile) {
        // Runs inside the busy dialog; initiatePlaybackPipeline then mutes the video and starts
        // this file on the soundtrack player.
        showApplyingEffectDialog(() -> {
            haltPlaybackProcesses();
            customSoundtrackFile = audioFile;
            if (videoPlaybackEngine != null) videoPlaybackEngine.setVolume(0f, 0f);
            initiatePlaybackPipeline();
            GlassDialog.showTransientInfo(this, "Audio added: " + audioFile.getName());
        });
    }

    private void rotateVideo90Degrees() {
        // Changes only the display rotation given to the preview matrix, stepping through 0, 90,
        // 180 and 270; a later probe of a new source overwrites it.
        showApplyingEffectDialog(() -> {
            haltPlaybackProcesses();
            videoNativeRotationDeg = (videoNativeRotationDeg + 90) % 360;
            ChatVideoCanvasManager.adjustVideoPreviewMatrix(videoRendererTextureView, videoNativeWidthPx, videoNativeHeightPx, videoNativeRotationDeg);
            initiatePlaybackPipeline();
            GlassDialog.showTransientInfo(this, "Video Rotated: " + videoNativeRotationDeg + "°");
        });
    }

    private void commenceLoopMonitor() {
        // Every 300 ms: if the video is playing outside [trimStart, trimEnd), it seeks to the
        // start and restarts the soundtrack from 0; if it has stopped without a user pause, it
        // resumes. A 5000 ms sample at position 5100 jumps back to 0. The range check is skipped
        // when the end is not after the start.
        terminateLoopMonitor();
        playbackLoopRunnable = new Runnable() {
            @Override public void run() {
                try {
                    if (isPlaybackEngineReady && videoPlaybackEngine != null && videoPlaybackEngine.isPlaying()) {
                        int currentPos = videoPlaybackEngine.getCurrentPosition();
                        long loopStartMs = currentPlaybackTrimStartMs();
                        long loopEndMs = currentPlaybackTrimEndMs();
                        if (loopEndMs > loopStartMs && (currentPos >= loopEndMs || currentPos < loopStartMs)) {
                            videoPlaybackEngine.seekTo((int) loopStartMs);
                            videoPlaybackEngine.start();
                            if (customAudioEngine != null) { customAudioEngine.seekTo(0); customAudioEngine.start(); }
                        }
                    } else if (!isVideoPausedByUser && isPlaybackEngineReady && videoPlaybackEngine != null && !videoPlaybackEngine.isPlaying()) {
                        videoPlaybackEngine.start();
                        if (btnVideoPlayPause != null) btnVideoPlayPause.setText("❚❚");
                    }
                } catch (Throwable ignored) {}
                // Reposted after every run, including runs that threw, until terminateLoopMonitor
                // clears the handler.
                playbackWatchdogTimer.postDelayed(this, 300);
            }
        };
        playbackWatchdogTimer.post(playbackLoopRunnable);
        startVideoSeekUiUpdates();
    }

    private void terminateLoopMonitor() {
        // Removes every pending callback on the watchdog handler, not just this runnable.
        playbackWatchdogTimer.removeCallbacksAndMessages(null);
        playbackLoopRunnable = null;
        stopVideoSeekUiUpdates();
    }

    private void startVideoSeekUiUpdates() {
        // Max follows the player's duration, so progress and labels are in ms; the thumb is left
        // alone while the user drags it.
        stopVideoSeekUiUpdates();
        videoSeekUiRunnable = new Runnable() {
            @Override public void run() {
                try {
                    if (videoPlaybackEngine != null && isPlaybackEngineReady) {
                        int pos = Math.max(0, videoPlaybackEngine.getCurrentPosition());
                        int dur = Math.max(0, videoPlaybackEngine.getDuration());
                        if (tvVideoTotal != null) tvVideoTotal.setText(formatVideoTime(dur));
                        if (sbVideoPlayback != null) {
                            sbVideoPlayback.setMax(Math.max(dur, 1));
                            if (!isVideoSeekTracking) sbVideoPlayback.setProgress(Math.min(pos, sbVideoPlayback.getMax()));
                        }
                        if (!isVideoSeekTracking && tvVideoCurrent != null) tvVideoCurrent.setText(formatVideoTime(pos));
                    }
                } catch (Throwable ignored) {}
                videoSeekUiHandler.postDelayed(this, 250);
            }
        };
        videoSeekUiHandler.post(videoSeekUiRunnable);
    }

    private void stopVideoSeekUiUpdates() {
        if (videoSeekUiRunnable != null) { videoSeekUiHandler.removeCallbacks(videoSeekUiRunnable); videoSeekUiRunnable = null; }
    }

    private int getNavigationBarHeightPx() {
        // Reads the platform's navigation bar height dimension, or returns 0 when it is missing.
        try { int id = getResources().getIdentifier("navigation_bar_height", "dimen", "android"); if (id > 0) return getResources().getDimensionPixelSize(id); } catch (Throwable ignored) {}
        return 0;
    }

    private String formatVideoTime(int ms) {
        // Minutes do not roll over into hours: 125000 ms gives 02:05, and 3725000 ms gives 62:05.
        int totalSec = Math.max(0, ms / 1000); int m = totalSec / 60, s = totalSec % 60;
        return String.format(Locale.US, "%02d:%02d", m, s);
    }

    private void previewTrimRangePlayback(long startMs, long endMs) {
        // Plays the chosen range from its start and polls every 60 ms. Within 40 ms of the end it
        // seeks back to the start once and stops polling. An empty range or a player that is not
        // prepared does nothing.
        if (endMs <= startMs) return;
        try {
            if (videoPlaybackEngine == null || !isPlaybackEngineReady) return;
            videoPlaybackEngine.seekTo((int) startMs);
            if (!videoPlaybackEngine.isPlaying()) videoPlaybackEngine.start();
            if (trimPreviewStopRunnable != null) trimPreviewHandler.removeCallbacks(trimPreviewStopRunnable);
            trimPreviewStopRunnable = new Runnable() {
                @Override public void run() {
                    try {
                        if (videoPlaybackEngine == null || !isPlaybackEngineReady) return;
                        int pos = videoPlaybackEngine.getCurrentPosition();
                        if (pos >= (int) endMs - 40) { videoPlaybackEngine.seekTo((int) startMs); return; }
                    } catch (Throwable ignored) {}
                    trimPreviewHandler.postDelayed(this, 60);
                }
            };
            trimPreviewHandler.postDelayed(trimPreviewStopRunnable, 60);
        } catch (Throwable ignored) {}
    }

    private void haltPlaybackProcesses() {
        // Stops the timers that touch the player, clears readiness and releases the effects; then
        // each player is stopped, detached and released before the stream it reads from is closed.
        terminateLoopMonitor();
        isPlaybackEngineReady = false;
        if (videoLiveEqualizer != null) { try { videoLiveEqualizer.release(); } catch (Throwable ignored) {} videoLiveEqualizer = null; }
        if (videoLiveReverb != null) { try { videoLiveReverb.release(); } catch (Throwable ignored) {} videoLiveReverb = null; }
        if (videoPlaybackEngine != null) {
            try { if (videoPlaybackEngine.isPlaying()) videoPlaybackEngine.stop(); videoPlaybackEngine.setSurface(null); videoPlaybackEngine.reset(); videoPlaybackEngine.release(); } catch (Throwable ignored) {}
            videoPlaybackEngine = null;
        }
        if (videoInputStreamRef != null) { try { videoInputStreamRef.close(); } catch (Throwable ignored) {} videoInputStreamRef = null; }
        if (customAudioEngine != null) {
            try { if (customAudioEngine.isPlaying()) customAudioEngine.stop(); customAudioEngine.reset(); customAudioEngine.release(); } catch (Throwable ignored) {}
            customAudioEngine = null;
        }
        if (audioInputStreamRef != null) { try { audioInputStreamRef.close(); } catch (Throwable ignored) {} audioInputStreamRef = null; }
    }

    /**
     * COMPOSES AND APPLIES A MASTER COLOR MATRIX STACK TO THE VIDEO SURFACE IN REAL-TIME
     * BIG O COMPLEXITY: O(1)
     */

    private void refreshLiveColorFilters() {
        // Builds the master matrix from the filter id and the levels and, for ids 10 and 16,
        // scales or offsets RGB further. It is applied as the paint of a hardware layer, so each
        // video frame is drawn through it without changing the decoder output.
        if (videoRendererTextureView == null) {
            return;
        }

        // A preview sample already carries its levels, so they are not applied a second time.
        ColorMatrix master = ImageFilterEngine.createMasterColorMatrix(
                selectedFilterStyleId,
                isVideoSamplePreviewActive ? 0.0f : currentBrightnessLevel,
                isVideoSamplePreviewActive ? 1.0f : currentContrastLevel, 0.0f, 1.0f
        );


        if (selectedFilterStyleId == 10 && customPixelateBlockDimension > 2) {
            // Scales RGB by 1 / (block * 0.45); a block of 8 gives about 0.278, and larger blocks
            // scale the colour values down further.
            float downFactor = 1.0f / (customPixelateBlockDimension * 0.45f);
            float[] fs = {
                    downFactor, 0, 0, 0, 0,
                    0, downFactor, 0, 0, 0,
                    0, 0, downFactor, 0, 0,
                    0, 0, 0, 1, 0
            };

            ColorMatrix pixMatrix = new ColorMatrix(fs);
            master.postConcat(pixMatrix);
        }


        if (selectedFilterStyleId == 16 && customBlurIntensityRadius > 1) {

            // Scales RGB by 1 - radius * 0.015 and adds radius * 1.5; radius 8 gives 0.88 and +12
            // on each channel.
            float blurSoft = 1.0f - (customBlurIntensityRadius * 0.015f);
            float[] fs = {
                    blurSoft, 0, 0, 0, customBlurIntensityRadius * 1.5f,
                    0, blurSoft, 0, 0, customBlurIntensityRadius * 1.5f,
                    0, 0, blurSoft, 0, customBlurIntensityRadius * 1.5f,
                    0, 0, 0, 1, 0
            };
            ColorMatrix blurMatrix = new ColorMatrix(fs);
            master.postConcat(blurMatrix);
        }

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        paint.setColorFilter(new ColorMatrixColorFilter(master));
        // Setting the layer type with a new paint replaces the previous filter.
        videoRendererTextureView.setLayerType(View.LAYER_TYPE_HARDWARE, paint);
    }

    /**
     * DISPLAYS THE IN-CANVAS TEXT ACTION BAR AND ACTIVATES EDITING MODE
     * BIG O COMPLEXITY: O(1)
     */

    private void startTextEditingMode(FrameLayout textBoxHolder, StatusCanvasDialogHelper.StoryHighlightEditText inputEditor, int[] currentTextBgColor) {
        // Hides the menu button, pauses playback, swaps in a fresh action bar, focuses the editor
        // and shows the in-app keyboard. currentTextBgColor is the box's one-element array from
        // spawnDraggableText, so the background chosen here persists between editing sessions of
        // that box.
        float density = getResources().getDisplayMetrics().density;

        menuSandwichTriggerButton.setVisibility(View.GONE);

        // Marked as a user pause so the watchdog leaves the video paused while typing.
        if (isPlaybackEngineReady && videoPlaybackEngine != null && videoPlaybackEngine.isPlaying()) {
            isVideoPausedByUser = true;
            try {
                videoPlaybackEngine.pause();
            } catch (Throwable ignored) {
            }
        }

        // A bar left from an earlier box is removed so that only one is attached.
        if (floatingTextActionBar != null && floatingTextActionBar.getParent() != null) {
            ((ViewGroup) floatingTextActionBar.getParent()).removeView(floatingTextActionBar);
            floatingTextActionBar = null;
        }


        LinearLayout textBar = new LinearLayout(this);
        textBar.setOrientation(LinearLayout.HORIZONTAL);
        textBar.setGravity(Gravity.CENTER_VERTICAL);
        textBar.setPadding((int) (10 * density), (int) (8 * density), (int) (10 * density), (int) (8 * density));
        textBar.setBackground(AppPanels.getFlatGlass(this, true));

        FrameLayout.LayoutParams barParams = new FrameLayout.LayoutParams(-2, -2);
        barParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        barParams.topMargin = (int) (14 * density);
        textBar.setLayoutParams(barParams);

        int iconBtnDim = (int) (38 * density);
        int padBtn = (int) (7.5f * density);

        LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(iconBtnDim, iconBtnDim);
        btnParams.setMargins((int) (3.5f * density), 0, (int) (3.5f * density), 0);


        final int[] currentAlignmentState = {1};
        // The starting state comes from the editor's horizontal gravity: 0 for left, 1 for centre,
        // 2 for right; any other value counts as centre.
        int currentGravity = inputEditor.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK;
        if (currentGravity == Gravity.START || currentGravity == Gravity.LEFT) {
            currentAlignmentState[0] = 0;
        } else if (currentGravity == Gravity.END || currentGravity == Gravity.RIGHT) {
            currentAlignmentState[0] = 2;
        } else {
            currentAlignmentState[0] = 1;
        }

        ImageButton btnAlignCycle = new ImageButton(this);
        btnAlignCycle.setImageDrawable(MediaEditingIcons.getTextAlignCycleVectorDrawable(this, Color.WHITE, currentAlignmentState[0]));
        btnAlignCycle.setBackground(ThemeHelper.get3DBlueCircleDrawable(this, true));
        btnAlignCycle.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        btnAlignCycle.setPadding(padBtn, padBtn, padBtn, padBtn);
        btnAlignCycle.setLayoutParams(btnParams);
        btnAlignCycle.setOnClickListener(v -> {
            // Cycles left, centre, right and back to left, setting both the gravity and the text
            // alignment.
            currentAlignmentState[0] = (currentAlignmentState[0] + 1) % 3;
            if (currentAlignmentState[0] == 0) {
                inputEditor.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                inputEditor.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
            } else if (currentAlignmentState[0] == 1) {
                inputEditor.setGravity(Gravity.CENTER);
                inputEditor.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            } else {
                inputEditor.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
                inputEditor.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
            }
            btnAlignCycle.setImageDrawable(MediaEditingIcons.getTextAlignCycleVectorDrawable(this, Color.WHITE, currentAlignmentState[0]));
            inputEditor.requestLayout();
            inputEditor.invalidate();
        });
        textBar.addView(btnAlignCycle);

        ImageButton btnTextBg = new ImageButton(this);
        btnTextBg.setImageDrawable(MediaEditingIcons.getTextBackgroundVectorDrawable(this, Color.WHITE));
        btnTextBg.setBackground(ThemeHelper.get3DBlueCircleDrawable(this, true));
        btnTextBg.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        btnTextBg.setPadding(padBtn, padBtn, padBtn, padBtn);
        btnTextBg.setLayoutParams(btnParams);
        btnTextBg.setOnClickListener(v -> {
            int[] bgPresets = {
                    Color.TRANSPARENT,
                    Color.parseColor("#FF000000"),
                    Color.parseColor("#FFFFFFFF"),
                    Color.parseColor("#FFEF4444"),
                    Color.parseColor("#FF10B981"),
                    Color.parseColor("#FF0070F3"),
                    Color.parseColor("#FF8B5CF6")
            };
            // Moves to the preset after the current colour. A colour picked by long press matches
            // no preset, so the next tap returns to transparent.
            int nextIdx = 0;
            for (int i = 0; i < bgPresets.length; i++) {
                if (bgPresets[i] == currentTextBgColor[0]) {
                    nextIdx = (i + 1) % bgPresets.length;
                    break;
                }
            }
            currentTextBgColor[0] = bgPresets[nextIdx];


            // A white background forces black text, and leaving white turns black text back to
            // white.
            if (currentTextBgColor[0] == Color.parseColor("#FFFFFFFF")) {
                inputEditor.setTextColor(Color.BLACK);
            } else if (inputEditor.getCurrentTextColor() == Color.BLACK) {
                inputEditor.setTextColor(Color.WHITE);
            }

            inputEditor.setStoryHighlightColor(currentTextBgColor[0]);
        });
        btnTextBg.setOnLongClickListener(v -> {
            StatusCanvasDialogHelper.showRGBColorPickerDialog(this, "Pick Text Background Color", color -> {
                // The alpha is dropped, so a picked colour is opaque; transparent stays
                // transparent.
                int solidColor = color != Color.TRANSPARENT ? Color.rgb(Color.red(color), Color.green(color), Color.blue(color)) : Color.TRANSPARENT;
                currentTextBgColor[0] = solidColor;
                inputEditor.setStoryHighlightColor(solidColor);
            });
            return true;
        });
        textBar.addView(btnTextBg);

        ImageButton btnFormat = new ImageButton(this);
        Drawable sandwichIcon = null;
        try {
            sandwichIcon = AppCompatResources.getDrawable(this, R.drawable.ic_sandwich);
        } catch (Throwable ignored) {
        }
        if (sandwichIcon != null) {
            btnFormat.setImageDrawable(sandwichIcon);
        } else {
            btnFormat.setImageResource(R.drawable.ic_sandwich);
        }
        btnFormat.setBackground(ThemeHelper.get3DBlueCircleDrawable(this, true));
        btnFormat.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        btnFormat.setPadding(padBtn, padBtn, padBtn, padBtn);
        btnFormat.setLayoutParams(btnParams);
        btnFormat.setOnClickListener(v -> StatusCanvasDialogHelper.showTextFormatCustomDialog(this, inputEditor, null));
        textBar.addView(btnFormat);

        ImageButton btnCancel = new ImageButton(this);
        btnCancel.setImageDrawable(MediaEditingIcons.getActionCloseVectorDrawable(this, Color.WHITE));
        btnCancel.setBackground(ContactPanelManager.get3DRedCircleDrawable(this));
        btnCancel.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        btnCancel.setPadding(padBtn, padBtn, padBtn, padBtn);
        btnCancel.setLayoutParams(btnParams);
        // Cancel removes the box only if its text is empty, while Done keeps it in any case.
        btnCancel.setOnClickListener(v -> stopTextEditingMode(false, textBoxHolder));
        textBar.addView(btnCancel);

        ImageButton btnDone = new ImageButton(this);
        btnDone.setImageDrawable(MediaEditingIcons.getActionCheckVectorDrawable(this, Color.WHITE));
        btnDone.setBackground(ContactPanelManager.get3DGreenCircleDrawable(this));
        btnDone.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        btnDone.setPadding(padBtn, padBtn, padBtn, padBtn);
        btnDone.setLayoutParams(btnParams);
        btnDone.setOnClickListener(v -> stopTextEditingMode(true, textBoxHolder));
        textBar.addView(btnDone);

        floatingTextActionBar = textBar;
        masterVideoRootLayout.addView(textBar);
        textBar.bringToFront();

        inputEditor.setEditingActive(true);
        inputEditor.requestFocus();

        if (inCanvasCustomKeyboard != null) {
            inCanvasCustomKeyboard.showKeyboard();
        }
    }

    /**
     * EXITS TEXT EDITING MODE, HIDES THE KEYBOARD, AND CLEANS UP EMPTY ENTRIES
     * BIG O COMPLEXITY: O(1)
     */

    private void stopTextEditingMode(boolean commit, FrameLayout textBoxHolder) {
        // Hides the keyboard, clears focus, removes the bar and restores the menu button. A null
        // holder, as the back handlers pass, leaves the box in place.
        if (inCanvasCustomKeyboard != null) {
            inCanvasCustomKeyboard.hideKeyboard();
        }

        if (textBoxHolder != null) {
            View etView = textBoxHolder.findViewWithTag("tag_edittext");
            if (etView instanceof StatusCanvasDialogHelper.StoryHighlightEditText) {
                StatusCanvasDialogHelper.StoryHighlightEditText et = (StatusCanvasDialogHelper.StoryHighlightEditText) etView;
                et.setEditingActive(false);
                et.clearFocus();

                if (!commit) {
                    // Cancel discards only a box whose trimmed text is empty; text already typed
                    // stays.
                    if (et.getText().toString().trim().isEmpty()) {
                        if (textPlaneLayout != null) textPlaneLayout.removeView(textBoxHolder);
                        textElementList.remove(textBoxHolder);
                    }
                }
            }
        }

        if (floatingTextActionBar != null && floatingTextActionBar.getParent() != null) {
            ((ViewGroup) floatingTextActionBar.getParent()).removeView(floatingTextActionBar);
            floatingTextActionBar = null;
        }

        menuSandwichTriggerButton.setVisibility(View.VISIBLE);

        // Playback resumes even if it was paused before editing began.
        if (isPlaybackEngineReady && videoPlaybackEngine != null && !videoPlaybackEngine.isPlaying()) {
            try {
                videoPlaybackEngine.start();
                isVideoPausedByUser = false;
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * CREATES AND ADDS A NEW WYSIWYG TEXT HIGHLIGHTER OVERLAY CONTAINER TO THE CANVAS
     * BIG O COMPLEXITY: O(1)
     */

    private void spawnDraggableText() {
        // Creates a centred text box with pinch scale, two-finger rotation, drag and tap-to-edit,
        // adds it to the text plane and the list, and opens editing on it straight away.
        if (textPlaneLayout == null) {
            return;
        }
        float density = getResources().getDisplayMetrics().density;
        // The scaled touch slop separates a tap from a drag.
        float touchSlop = ViewConfiguration.get(this).getScaledTouchSlop();

        FrameLayout textBoxContainer = new FrameLayout(this);
        textBoxContainer.setBackground(null);
        textBoxContainer.setClipChildren(false);
        textBoxContainer.setClipToPadding(false);

        // A one-element array, so the listener and later editing sessions share the chosen
        // background.
        final int[] currentTextBgColor = {Color.TRANSPARENT};

        StatusCanvasDialogHelper.StoryHighlightEditText inputEditor = new StatusCanvasDialogHelper.StoryHighlightEditText(this);

        inputEditor.setTag("tag_edittext");
        inputEditor.setHint("Type text...");
        inputEditor.setTextColor(Color.WHITE);
        inputEditor.setTextSize(22f);
        inputEditor.setSingleLine(false);
        inputEditor.setMaxLines(8);
        inputEditor.setGravity(Gravity.CENTER);
        inputEditor.setStoryHighlightColor(currentTextBgColor[0]);
        inputEditor.setPadding(
                (int) (12 * density),
                (int) (8 * density),
                (int) (12 * density),
                (int) (8 * density));

        // Input comes only from the in-app keyboard attached below.
        CustomKeyboardManager.disableSystemKeyboard(inputEditor);

        if (inCanvasCustomKeyboard != null) {
            inCanvasCustomKeyboard.attachToEditText(inputEditor, false, false);
        }

        FrameLayout.LayoutParams inputParams = new FrameLayout.LayoutParams(-2, -2);
        inputParams.gravity = Gravity.CENTER;
        inputEditor.setLayoutParams(inputParams);

        textBoxContainer.addView(inputEditor);

        FrameLayout.LayoutParams initialBoxParams = new FrameLayout.LayoutParams(-2, -2);
        initialBoxParams.gravity = Gravity.CENTER;

        textBoxContainer.setLayoutParams(initialBoxParams);

        // One-element arrays let the anonymous listener update state it shares with this method.
        final float[] initialFingerAngleDeg = {0.0f};
        final boolean[] isMultiTouchRotating = {false};
        final boolean[] isTextDragging = {false};
        final float[] touchDownX = {0.0f};
        final float[] touchDownY = {0.0f};
        final long[] touchDownTimeMs = {0};


        final ScaleGestureDetector textScaleDetector = new ScaleGestureDetector(this, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float factor = detector.getScaleFactor();
                textBoxContainer.setPivotX(textBoxContainer.getWidth() / 2.0f);
                textBoxContainer.setPivotY(textBoxContainer.getHeight() / 2.0f);
                // The scale compounds at each step and is clamped to 0.4..3.5 on both axes.
                float targetScale = Math.max(0.4f, Math.min(3.5f, textBoxContainer.getScaleX() * factor));
                textBoxContainer.setScaleX(targetScale);
                textBoxContainer.setScaleY(targetScale);
                return true;
            }
        });


        textBoxContainer.setOnTouchListener(new View.OnTouchListener() {
            private float dX;
            private float dY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Every event goes to the detector first, so pinches scale while the switch below
                // handles rotation and drag.
                textScaleDetector.onTouchEvent(event);
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        // Offset from the finger to the box origin, so dragging keeps the grab
                        // point under the finger.
                        dX = textBoxContainer.getX() - event.getRawX();
                        dY = textBoxContainer.getY() - event.getRawY();
                        touchDownX[0] = event.getRawX();
                        touchDownY[0] = event.getRawY();
                        touchDownTimeMs[0] = System.currentTimeMillis();
                        isTextDragging[0] = false;
                        isMultiTouchRotating[0] = false;

                        textBoxContainer.setPivotX(textBoxContainer.getWidth() / 2.0f);
                        textBoxContainer.setPivotY(textBoxContainer.getHeight() / 2.0f);
                        break;

                    case MotionEvent.ACTION_POINTER_DOWN:
                        // A second finger switches to rotation and records the starting angle of
                        // the line between the two pointers.
                        if (event.getPointerCount() == 2) {
                            isMultiTouchRotating[0] = true;
                            isTextDragging[0] = false;

                            textBoxContainer.setPivotX(textBoxContainer.getWidth() / 2.0f);
                            textBoxContainer.setPivotY(textBoxContainer.getHeight() / 2.0f);

                            double deltaX = event.getX(0) - event.getX(1);
                            double deltaY = event.getY(0) - event.getY(1);
                            initialFingerAngleDeg[0] = (float) Math.toDegrees(Math.atan2(deltaY, deltaX));
                        }
                        break;

                    case MotionEvent.ACTION_MOVE:
                        if (event.getPointerCount() == 2) {
                            double deltaX = event.getX(0) - event.getX(1);
                            double deltaY = event.getY(0) - event.getY(1);
                            float calculatedAngle = (float) Math.toDegrees(Math.atan2(deltaY, deltaX));

                            // Rotation is applied incrementally: a move from 30° to 40° adds 10°,
                            // and 40° becomes the new baseline.
                            float difference = calculatedAngle - initialFingerAngleDeg[0];
                            textBoxContainer.setRotation((textBoxContainer.getRotation() + difference) % 360f);
                            initialFingerAngleDeg[0] = calculatedAngle;
                        } else if (event.getPointerCount() == 1) {
                            if (!isMultiTouchRotating[0]) {
                                // Dragging starts once the finger has moved past the slop; the
                                // first crossing gives haptic feedback and hides the keyboard.
                                float moveDistance = (float) Math.hypot(event.getRawX() - touchDownX[0], event.getRawY() - touchDownY[0]);
                                if (moveDistance > touchSlop) {
                                    if (!isTextDragging[0]) {
                                        isTextDragging[0] = true;
                                        textBoxContainer.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);

                                        if (inCanvasCustomKeyboard != null) {
                                            inCanvasCustomKeyboard.hideKeyboard();
                                        }
                                    }
                                }

                                if (isTextDragging[0]) {
                                    long now = System.currentTimeMillis();
                                    // Limited to one position update per 16 ms across all
                                    // draggable boxes.
                                    if (now - previousTouchDragTime >= 16) {
                                        previousTouchDragTime = now;
                                        textBoxContainer.setX(event.getRawX() + dX);
                                        textBoxContainer.setY(event.getRawY() + dY);
                                    }
                                }
                            }
                        }
                        break;

                    case MotionEvent.ACTION_POINTER_UP:
                        // getRawX here belongs to the first pointer, so the remaining finger's raw
                        // position is that value plus the local difference between the two
                        // pointers. Resetting the offset from it keeps the box from jumping when
                        // one finger lifts.
                        int liftedIdx = event.getActionIndex();
                        int remainingIdx = liftedIdx == 0 ? 1 : 0;
                        float remainingRawX = event.getRawX() + (event.getX(remainingIdx) - event.getX(0));
                        float remainingRawY = event.getRawY() + (event.getY(remainingIdx) - event.getY(0));

                        dX = textBoxContainer.getX() - remainingRawX;
                        dY = textBoxContainer.getY() - remainingRawY;
                        isMultiTouchRotating[0] = false;
                        break;

                    case MotionEvent.ACTION_UP:
                        if (!isTextDragging[0] && !isMultiTouchRotating[0]) {
                            float dist = (float) Math.hypot(event.getRawX() - touchDownX[0], event.getRawY() - touchDownY[0]);
                            long elapsed = System.currentTimeMillis() - touchDownTimeMs[0];
                            // A tap stays under the slop and lasts at most 400 ms; it reopens
                            // editing on this box.
                            if (dist < touchSlop && elapsed <= 400) {
                                startTextEditingMode(textBoxContainer, inputEditor, currentTextBgColor);
                            }
                        }
                        isMultiTouchRotating[0] = false;
                        isTextDragging[0] = false;
                        break;

                    case MotionEvent.ACTION_CANCEL:
                        isMultiTouchRotating[0] = false;
                        isTextDragging[0] = false;
                        break;
                }
                // Consumes every event, so the root listener does not also act on touches on the
                // box.
                return true;
            }
        });

        textPlaneLayout.addView(textBoxContainer);
        textElementList.add(textBoxContainer);

        // A new box goes straight into editing, so cancelling while it is still empty removes it
        // again.
        startTextEditingMode(textBoxContainer, inputEditor, currentTextBgColor);
    }

    private void activateFreelineMode(float strokeWidth, int strokeColor, int patternStyle) {
        // Enables drawing on the stroke layer with the chosen settings and shows an undo, clear,
        // cancel and done bar. Cancel and Done both only leave drawing mode; strokes stay until
        // they are undone or cleared.
        if (freelineOverlayLayer == null) return;
        float density = getResources().getDisplayMetrics().density;

        menuSandwichTriggerButton.setVisibility(View.GONE);

        freelineOverlayLayer.setStrokeConfig(strokeWidth, strokeColor, patternStyle);
        freelineOverlayLayer.setDrawingEnabled(true);

        // Replaces a bar left from an earlier session.
        if (drawingControlPalette != null && drawingControlPalette.getParent() != null) {
            ((ViewGroup) drawingControlPalette.getParent()).removeView(drawingControlPalette);
            drawingControlPalette = null;
        }

        LinearLayout drawingBar = new LinearLayout(this);
        drawingBar.setOrientation(LinearLayout.HORIZONTAL);
        drawingBar.setGravity(android.view.Gravity.CENTER_VERTICAL);
        drawingBar.setPadding((int) (14 * density), (int) (10 * density), (int) (14 * density), (int) (10 * density));
        drawingBar.setBackground(AppPanels.getFlatGlass(this, true));
        
        FrameLayout.LayoutParams barParams = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        barParams.gravity = android.view.Gravity.BOTTOM | android.view.Gravity.CENTER_HORIZONTAL;
        barParams.bottomMargin = (int) (22 * density);
        drawingBar.setLayoutParams(barParams);

        int buttonDimension = (int) (42 * density);
        LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(buttonDimension, buttonDimension);
        btnParams.setMargins((int) (5 * density), 0, (int) (5 * density), 0);

        Button btnUndo = new Button(this);
        btnUndo.setText("↺");
        btnUndo.setTextSize(18);
        btnUndo.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        btnUndo.setTextColor(Color.WHITE);
        btnUndo.setBackground(ThemeHelper.get3DBlueCircleDrawable(this, true));
        btnUndo.setLayoutParams(btnParams);
        btnUndo.setOnClickListener(vUndo -> {
            if (freelineOverlayLayer != null) freelineOverlayLayer.undoLastStroke();
        });
        drawingBar.addView(btnUndo);

        Button btnClear = new Button(this);
        btnClear.setText("🗑");
        btnClear.setTextSize(16);
        btnClear.setTextColor(Color.WHITE);
        btnClear.setBackground(ThemeHelper.get3DBlueCircleDrawable(this, true));
        btnClear.setLayoutParams(btnParams);
        btnClear.setOnClickListener(vClear -> {
            if (freelineOverlayLayer != null) freelineOverlayLayer.clearAllStrokes();
        });
        drawingBar.addView(btnClear);

        Button btnCancel = new Button(this);
        btnCancel.setText("✕");
        btnCancel.setTextSize(16);
        btnCancel.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        btnCancel.setTextColor(Color.WHITE);
        btnCancel.setBackground(ContactPanelManager.get3DRedCircleDrawable(this));
        btnCancel.setLayoutParams(btnParams);
        btnCancel.setOnClickListener(vCancel -> deactivateFreelineMode());
        drawingBar.addView(btnCancel);

        Button btnDone = new Button(this);
        btnDone.setText("✓");
        btnDone.setTextSize(18);
        btnDone.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        btnDone.setTextColor(Color.WHITE);
        btnDone.setBackground(ContactPanelManager.get3DGreenCircleDrawable(this));
        btnDone.setLayoutParams(btnParams);
        btnDone.setOnClickListener(vDone -> deactivateFreelineMode());
        drawingBar.addView(btnDone);

        drawingControlPalette = drawingBar;
        masterVideoRootLayout.addView(drawingBar);
        drawingBar.bringToFront();
        
        GlassDialog.showTransientInfo(this, "Freeline active. Draw freely on your video.");
    }

    /**
     * Turns drawing off, removes the bar and restores the menu button; the strokes remain and are
     * later drawn into the export overlay.
     */
    private void deactivateFreelineMode() {
        if (freelineOverlayLayer != null) freelineOverlayLayer.setDrawingEnabled(false);
        if (drawingControlPalette != null && drawingControlPalette.getParent() != null) {
            ((ViewGroup) drawingControlPalette.getParent()).removeView(drawingControlPalette);
            drawingControlPalette = null;
        }
        menuSandwichTriggerButton.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the bar for one sticker: horizontal and vertical flip, crop for still images only,
     * cancel and done. Cancel removes the sticker entirely, including a sticker that was reopened
     * later by a tap.
     */
    private void startStickerEditingMode(FrameLayout imgBox, ImageView ivOverlay, Bitmap[] currentOverlayBitmapHolder) {
        if (masterVideoRootLayout == null || imgBox == null) return;
        float density = getResources().getDisplayMetrics().density;

        menuSandwichTriggerButton.setVisibility(View.GONE);

        if (floatingStickerActionBar != null && floatingStickerActionBar.getParent() != null) {
            ((ViewGroup) floatingStickerActionBar.getParent()).removeView(floatingStickerActionBar);
            floatingStickerActionBar = null;
        }

        LinearLayout stickerBar = new LinearLayout(this);
        stickerBar.setOrientation(LinearLayout.HORIZONTAL);
        stickerBar.setGravity(android.view.Gravity.CENTER_VERTICAL);
        stickerBar.setPadding((int) (10 * density), (int) (8 * density), (int) (10 * density), (int) (8 * density));
        stickerBar.setBackground(AppPanels.getFlatGlass(this, true));

        FrameLayout.LayoutParams barLp = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        barLp.gravity = android.view.Gravity.BOTTOM | android.view.Gravity.CENTER_HORIZONTAL;
        barLp.bottomMargin = (int) (22 * density);
        stickerBar.setLayoutParams(barLp);

        int iconBtnDim = (int) (38 * density);
        int padBtn = (int) (7.5f * density);
        LinearLayout.LayoutParams btnLp = new LinearLayout.LayoutParams(iconBtnDim, iconBtnDim);
        btnLp.setMargins((int) (3.5f * density), 0, (int) (3.5f * density), 0);

        // Btn 1: Flip Horizontal
        ImageButton btnFlipH = new ImageButton(this);
        btnFlipH.setImageDrawable(MediaEditingIcons.getFlipHorizontalVectorDrawable(this, Color.WHITE));
        btnFlipH.setBackground(ThemeHelper.get3DBlueCircleDrawable(this, true));
        btnFlipH.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        btnFlipH.setPadding(padBtn, padBtn, padBtn, padBtn);
        btnFlipH.setLayoutParams(btnLp);
        btnFlipH.setOnClickListener(v -> {
            if (ivOverlay != null) {
                // Flips negate the child's scale and leave the container's pinch scale untouched.
                ivOverlay.setScaleX(ivOverlay.getScaleX() * -1f);
            }
        });
        stickerBar.addView(btnFlipH);

        // Btn 2: Flip Vertical
        ImageButton btnFlipV = new ImageButton(this);
        btnFlipV.setImageDrawable(MediaEditingIcons.getFlipVerticalVectorDrawable(this, Color.WHITE));
        btnFlipV.setBackground(ThemeHelper.get3DBlueCircleDrawable(this, true));
        btnFlipV.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        btnFlipV.setPadding(padBtn, padBtn, padBtn, padBtn);
        btnFlipV.setLayoutParams(btnLp);
        btnFlipV.setOnClickListener(v -> {
            if (ivOverlay != null) {
                ivOverlay.setScaleY(ivOverlay.getScaleY() * -1f);
            }
        });
        stickerBar.addView(btnFlipV);

        // Btn 3: Crop (calls activateStickerCropMode)
        if (currentOverlayBitmapHolder != null && currentOverlayBitmapHolder[0] != null) {
            // GIF stickers have a null bitmap in the holder, so they get no crop button.
            ImageButton btnCrop = new ImageButton(this);
            btnCrop.setImageDrawable(MediaEditingIcons.getCrop4HandleVectorDrawable(this, Color.WHITE));
            btnCrop.setBackground(ThemeHelper.get3DBlueCircleDrawable(this, true));
            btnCrop.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            btnCrop.setPadding(padBtn, padBtn, padBtn, padBtn);
            btnCrop.setLayoutParams(btnLp);
            btnCrop.setOnClickListener(v -> activateStickerCropMode(imgBox, ivOverlay, currentOverlayBitmapHolder));
            stickerBar.addView(btnCrop);
        }

        // Btn 4: Cancel (X)
        ImageButton btnCancel = new ImageButton(this);
        btnCancel.setImageDrawable(MediaEditingIcons.getActionCloseVectorDrawable(this, Color.WHITE));
        btnCancel.setBackground(ContactPanelManager.get3DRedCircleDrawable(this));
        btnCancel.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        btnCancel.setPadding(padBtn, padBtn, padBtn, padBtn);
        btnCancel.setLayoutParams(btnLp);
        btnCancel.setOnClickListener(v -> stopStickerEditingMode(false, imgBox));
        stickerBar.addView(btnCancel);

        // Btn 5: Apply/Done (✓)
        ImageButton btnDone = new ImageButton(this);
        btnDone.setImageDrawable(MediaEditingIcons.getActionCheckVectorDrawable(this, Color.WHITE));
        btnDone.setBackground(ContactPanelManager.get3DGreenCircleDrawable(this));
        btnDone.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        btnDone.setPadding(padBtn, padBtn, padBtn, padBtn);
        btnDone.setLayoutParams(btnLp);
        btnDone.setOnClickListener(v -> stopStickerEditingMode(true, imgBox));
        stickerBar.addView(btnDone);

        floatingStickerActionBar = stickerBar;
        masterVideoRootLayout.addView(stickerBar);
        stickerBar.bringToFront();
    }

    private void stopStickerEditingMode(boolean saveChanges, FrameLayout imgBox) {
        // Only cancel with a non-null box removes it; Done and the back handlers, which pass a
        // null box, just close the bar.
        if (!saveChanges && imgBox != null) {
            if (stickerPlaneLayout != null) {
                stickerPlaneLayout.removeView(imgBox);
            }
            stickerElementList.remove(imgBox);
        }
        
        if (floatingStickerActionBar != null && floatingStickerActionBar.getParent() != null) {
            ((ViewGroup) floatingStickerActionBar.getParent()).removeView(floatingStickerActionBar);
            floatingStickerActionBar = null;
        }
        menuSandwichTriggerButton.setVisibility(View.VISIBLE);
    }

    private void activateStickerCropMode(FrameLayout imgBox, ImageView ivOverlay, Bitmap[] currentOverlayBitmapHolder) {
        // Cropping needs a live bitmap and laid-out views; a recycled bitmap ends it here.
        if (imgBox == null || currentOverlayBitmapHolder[0] == null || currentOverlayBitmapHolder[0].isRecycled() || masterVideoRootLayout == null || ivOverlay == null) return;
        float density = getResources().getDisplayMetrics().density;

        // Rotation and scale are cleared while cropping so the on-screen rect equals the layout
        // rect; they are restored on cancel or apply.
        float backupRotation = imgBox.getRotation();
        float backupScaleX = imgBox.getScaleX();
        float backupScaleY = imgBox.getScaleY();
        imgBox.setRotation(0f);
        imgBox.setScaleX(1f);
        imgBox.setScaleY(1f);

        if (floatingStickerActionBar != null) {
            floatingStickerActionBar.setVisibility(View.GONE);
        }

        ImageEditorCanvasActivity.CropOverlay4HandleView cropOverlay = new ImageEditorCanvasActivity.CropOverlay4HandleView(this);
        cropOverlay.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        int[] rootLoc = new int[2];
        masterVideoRootLayout.getLocationOnScreen(rootLoc);
        int[] ivLoc = new int[2];
        ivOverlay.getLocationOnScreen(ivLoc);

        // The image view is FIT_CENTER, so the bitmap occupies a centred sub-rect. A 300x300 view
        // with a 600x400 bitmap gives scale 0.5, a 300x200 image and a 50 px top offset.
        float viewW = ivOverlay.getWidth();
        float viewH = ivOverlay.getHeight();

        Bitmap currentBmp = currentOverlayBitmapHolder[0];
        float bmpW = (float) currentBmp.getWidth();
        float bmpH = (float) currentBmp.getHeight();
        float scale = Math.min(viewW / bmpW, viewH / bmpH);
        
        float actualBmpDispW = bmpW * scale;
        float actualBmpDispH = bmpH * scale;
        float bmpLeftOffset = (viewW - actualBmpDispW) / 2f;
        float bmpTopOffset = (viewH - actualBmpDispH) / 2f;

        // Converted to root coordinates, where the crop overlay is added.
        float stickerLeft = (float) (ivLoc[0] - rootLoc[0]) + bmpLeftOffset;
        float stickerTop = (float) (ivLoc[1] - rootLoc[1]) + bmpTopOffset;
        float stickerRight = stickerLeft + actualBmpDispW;
        float stickerBottom = stickerTop + actualBmpDispH;

        cropOverlay.initBounds(stickerLeft, stickerTop, stickerRight, stickerBottom);
        masterVideoRootLayout.addView(cropOverlay);
        cropOverlay.bringToFront();

        LinearLayout cropBar = new LinearLayout(this);
        cropBar.setOrientation(LinearLayout.HORIZONTAL);
        cropBar.setGravity(android.view.Gravity.CENTER_VERTICAL);
        cropBar.setPadding((int) (14 * density), (int) (8 * density), (int) (14 * density), (int) (8 * density));
        cropBar.setBackground(AppPanels.getFlatGlass(this, true));

        FrameLayout.LayoutParams barLp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        barLp.gravity = android.view.Gravity.BOTTOM | android.view.Gravity.CENTER_HORIZONTAL;
        barLp.bottomMargin = (int) (22 * density);
        cropBar.setLayoutParams(barLp);

        int iconBtnDim = (int) (38 * density);
        int padBtn = (int) (7.5f * density);
        LinearLayout.LayoutParams btnLp = new LinearLayout.LayoutParams(iconBtnDim, iconBtnDim);
        btnLp.setMargins((int) (5 * density), 0, (int) (5 * density), 0);

        ImageButton btnCancelCrop = new ImageButton(this);
        btnCancelCrop.setImageDrawable(MediaEditingIcons.getActionCloseVectorDrawable(this, Color.WHITE));
        btnCancelCrop.setBackground(ContactPanelManager.get3DRedCircleDrawable(this));
        btnCancelCrop.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        btnCancelCrop.setPadding(padBtn, padBtn, padBtn, padBtn);
        btnCancelCrop.setLayoutParams(btnLp);
        btnCancelCrop.setOnClickListener(v -> {
            masterVideoRootLayout.removeView(cropOverlay);
            imgBox.setRotation(backupRotation);
            imgBox.setScaleX(backupScaleX);
            imgBox.setScaleY(backupScaleY);
            masterVideoRootLayout.removeView(cropBar);
            if (floatingStickerActionBar != null) floatingStickerActionBar.setVisibility(View.VISIBLE);
        });
        cropBar.addView(btnCancelCrop);

        ImageButton btnApplyCrop = new ImageButton(this);
        btnApplyCrop.setImageDrawable(MediaEditingIcons.getActionCheckVectorDrawable(this, Color.WHITE));
        btnApplyCrop.setBackground(ContactPanelManager.get3DGreenCircleDrawable(this));
        btnApplyCrop.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        btnApplyCrop.setPadding(padBtn, padBtn, padBtn, padBtn);
        btnApplyCrop.setLayoutParams(btnLp);
        btnApplyCrop.setOnClickListener(v -> {
            try {
                RectF sel = cropOverlay.cropRect;
                RectF bounds = cropOverlay.imageBoundsRect;

                // The selection becomes fractions of the image bounds, clamped so that width and
                // height stay inside it.
                float relLeft = Math.max(0f, (sel.left - bounds.left) / bounds.width());
                float relTop = Math.max(0f, (sel.top - bounds.top) / bounds.height());
                float relW = Math.min(1f - relLeft, sel.width() / bounds.width());
                float relH = Math.min(1f - relTop, sel.height() / bounds.height());

                Bitmap orig = currentOverlayBitmapHolder[0];
                // The fractions become source pixels, so 0.25 of a 600 px wide bitmap starts at x
                // 150; width and height stay at least 1 and within the bitmap.
                int startX = Math.max(0, (int) (orig.getWidth() * relLeft));
                int startY = Math.max(0, (int) (orig.getHeight() * relTop));
                int cropW = Math.max(1, Math.min(orig.getWidth() - startX, (int) (orig.getWidth() * relW)));
                int cropH = Math.max(1, Math.min(orig.getHeight() - startY, (int) (orig.getHeight() * relH)));

                Bitmap cropped = Bitmap.createBitmap(orig, startX, startY, cropW, cropH);
                // createBitmap may return the source itself for a full-size subset, so the
                // original is recycled only when a different bitmap came back.
                if (cropped != orig && !orig.isRecycled()) {
                    orig.recycle();
                }

                currentOverlayBitmapHolder[0] = cropped;
                ivOverlay.setImageBitmap(cropped);

                // The view takes the selection's on-screen size and FIT_XY, so the cropped pixels
                // fill exactly the area the user framed.
                float newW = sel.width();
                float newH = sel.height();
                ViewGroup.LayoutParams lp = ivOverlay.getLayoutParams();
                lp.width = (int) newW;
                lp.height = (int) newH;
                ivOverlay.setLayoutParams(lp);
                ivOverlay.setScaleType(ImageView.ScaleType.FIT_XY);

                // Move the imgBox to the position of the crop selection
                imgBox.setX(sel.left);
                imgBox.setY(sel.top);
            } catch (Throwable t) {
                Log.e("VideoEditorCanvas", "Sticker crop error: " + t.getMessage());
            } finally {
                // Runs after success or failure alike, so the overlay and bar go away and the
                // box's rotation and scale come back.
                masterVideoRootLayout.removeView(cropOverlay);
                imgBox.setRotation(backupRotation);
                imgBox.setScaleX(backupScaleX);
                imgBox.setScaleY(backupScaleY);
                masterVideoRootLayout.removeView(cropBar);
                if (floatingStickerActionBar != null) floatingStickerActionBar.setVisibility(View.VISIBLE);
            }
        });
        cropBar.addView(btnApplyCrop);

        masterVideoRootLayout.addView(cropBar);
        cropBar.bringToFront();
    }

    public void spawnDraggableOverlayImage(File overlayFile) {
        // Adds a GIF or still image as a draggable sticker with the same gestures as the text
        // boxes, tags it with metadata for export, and opens its bar at once.
        if (stickerPlaneLayout == null || overlayFile == null || !overlayFile.exists()) return;
        final DisplayMetrics dm = getResources().getDisplayMetrics();
        final float density = dm.density;
        final float touchSlop = ViewConfiguration.get(this).getScaledTouchSlop();
        final FrameLayout stickerContainer = new FrameLayout(this);
        stickerContainer.setBackground(null);
        stickerContainer.setClipChildren(false); stickerContainer.setClipToPadding(false);
        // A .gif extension in any letter case selects the animated view; other files are decoded
        // as bitmaps.
        final boolean isFileGif = overlayFile.getName().toLowerCase().endsWith(".gif");
        final Bitmap[] staticStickerBitmapRef = { null };
        // Starts a third of the screen wide, or 240 px if the width is unknown; GIFs stay square.
        int initWidth = dm.widthPixels > 0 ? (dm.widthPixels / 3) : (720 / 3);
        int initHeight = initWidth;
        final View overlayChildTarget; final ImageView ivOverlayRef;
        if (isFileGif) {
            ContinuousGifView gifView = new ContinuousGifView(this, overlayFile);
            FrameLayout.LayoutParams childParams = new FrameLayout.LayoutParams(initWidth, initHeight); childParams.gravity = Gravity.CENTER;
            gifView.setLayoutParams(childParams); stickerContainer.addView(gifView);
            overlayChildTarget = gifView; ivOverlayRef = null;
        } else {
            ImageView ivOverlay = new ImageView(this); ivOverlay.setScaleType(ImageView.ScaleType.FIT_CENTER);
            BitmapFactory.Options opts = new BitmapFactory.Options(); opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(overlayFile.getAbsolutePath(), opts);
            // Decodes the bounds first, then subsamples toward 800x800 so large images are not
            // loaded at full size.
            opts.inSampleSize = MemorySafetyChecker.calculateInSampleSize(opts, 800, 800); opts.inJustDecodeBounds = false; opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
            Bitmap overlayBmp = BitmapFactory.decodeFile(overlayFile.getAbsolutePath(), opts);
            // A file that cannot be decoded adds nothing.
            if (overlayBmp == null) { GlassDialog.showTransientInfo(this, "Failed to decode overlay image."); return; }
            int bmpW = overlayBmp.getWidth() > 0 ? overlayBmp.getWidth() : initWidth;
            int bmpH = overlayBmp.getHeight() > 0 ? overlayBmp.getHeight() : initWidth;
            // The height keeps the bitmap's aspect: width 360 with an 800x400 bitmap gives 180.
            initHeight = (int) ((float) initWidth * ((float) bmpH / (float) bmpW));
            staticStickerBitmapRef[0] = overlayBmp; ivOverlay.setImageBitmap(staticStickerBitmapRef[0]);
            FrameLayout.LayoutParams childParams = new FrameLayout.LayoutParams(initWidth, initHeight); childParams.gravity = Gravity.CENTER;
            ivOverlay.setLayoutParams(childParams); stickerContainer.addView(ivOverlay);
            overlayChildTarget = ivOverlay; ivOverlayRef = ivOverlay;
        }
        // assembleMasterCompositeOverlay reads this tag to send GIFs to the encoder separately.
        stickerContainer.setTag(new OverlayStickerMetadata(overlayFile, isFileGif, overlayChildTarget));
        FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        containerParams.gravity = Gravity.CENTER; stickerContainer.setLayoutParams(containerParams);
        final float[] initialFingerAngle = { 0f }; final boolean[] isMultiTouchActive = { false };
        final boolean[] isStickerDragging = { false }; final float[] touchDownX = { 0f }, touchDownY = { 0f };
        final long[] touchDownTimeMs = { 0L };
        final ScaleGestureDetector scaleDetector = new ScaleGestureDetector(this, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override public boolean onScale(ScaleGestureDetector detector) {
                float factor = detector.getScaleFactor(); stickerContainer.setPivotX((float) stickerContainer.getWidth() / 2f); stickerContainer.setPivotY((float) stickerContainer.getHeight() / 2f);
                float targetScale = Math.max(0.4f, Math.min(3.5f, stickerContainer.getScaleX() * factor));
                stickerContainer.setScaleX(targetScale); stickerContainer.setScaleY(targetScale); return true;
            }
        });
        stickerContainer.setOnTouchListener(new View.OnTouchListener() {
            private float dX, dY;
            @Override public boolean onTouch(View v, MotionEvent event) {
                scaleDetector.onTouchEvent(event); int action = event.getActionMasked();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        dX = stickerContainer.getX() - event.getRawX(); dY = stickerContainer.getY() - event.getRawY();
                        touchDownX[0] = event.getRawX(); touchDownY[0] = event.getRawY(); touchDownTimeMs[0] = System.currentTimeMillis();
                        isStickerDragging[0] = false; isMultiTouchActive[0] = false;
                        stickerContainer.setPivotX((float) stickerContainer.getWidth() / 2f); stickerContainer.setPivotY((float) stickerContainer.getHeight() / 2f);
                        break;
                    case MotionEvent.ACTION_POINTER_DOWN:
                        if (event.getPointerCount() == 2) {
                            isMultiTouchActive[0] = true; isStickerDragging[0] = false;
                            stickerContainer.setPivotX((float) stickerContainer.getWidth() / 2f); stickerContainer.setPivotY((float) stickerContainer.getHeight() / 2f);
                            double deltaX = event.getX(0) - event.getX(1); double deltaY = event.getY(0) - event.getY(1);
                            initialFingerAngle[0] = (float) Math.toDegrees(Math.atan2(deltaY, deltaX));
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (event.getPointerCount() == 2) {
                            double deltaX = event.getX(0) - event.getX(1); double deltaY = event.getY(0) - event.getY(1);
                            float currentAngle = (float) Math.toDegrees(Math.atan2(deltaY, deltaX));
                            float angleDelta = currentAngle - initialFingerAngle[0];
                            stickerContainer.setRotation((stickerContainer.getRotation() + angleDelta) % 360f);
                            initialFingerAngle[0] = currentAngle;
                        } else if (event.getPointerCount() == 1 && !isMultiTouchActive[0]) {
                            // A single finger drags only if this gesture has not been a two-finger
                            // one.
                            float moveDist = (float) Math.hypot(event.getRawX() - touchDownX[0], event.getRawY() - touchDownY[0]);
                            if (moveDist > touchSlop && !isStickerDragging[0]) {
                                isStickerDragging[0] = true;
                                stickerContainer.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                            }
                            if (isStickerDragging[0]) {
                                long now = System.currentTimeMillis();
                                if (now - previousTouchDragTime >= 16) {
                                    previousTouchDragTime = now;
                                    stickerContainer.setX(event.getRawX() + dX);
                                    stickerContainer.setY(event.getRawY() + dY);
                                }
                            }
                        }
                        break;
                    case MotionEvent.ACTION_POINTER_UP:
                        // Capture drag coordinates for the remaining active pointer index to prevent jumps
                        int liftedIdx = event.getActionIndex();
                        int remainingIdx = (liftedIdx == 0) ? 1 : 0;
                        float remainingRawX = event.getRawX() + (event.getX(remainingIdx) - event.getX(0));
                        float remainingRawY = event.getRawY() + (event.getY(remainingIdx) - event.getY(0));
                        dX = stickerContainer.getX() - remainingRawX;
                        dY = stickerContainer.getY() - remainingRawY;
                        isMultiTouchActive[0] = false;
                        break;
                    case MotionEvent.ACTION_UP:
                        if (!isStickerDragging[0] && !isMultiTouchActive[0]) {
                            float dist = (float) Math.hypot(event.getRawX() - touchDownX[0], event.getRawY() - touchDownY[0]);
                            long elapsed = System.currentTimeMillis() - touchDownTimeMs[0];
                            // A short tap reopens the sticker bar. For GIFs ivOverlayRef is null,
                            // so the flip buttons do nothing and crop is not offered.
                            if (dist < touchSlop && elapsed <= 400L) startStickerEditingMode(stickerContainer, ivOverlayRef, staticStickerBitmapRef);
                        }
                        isMultiTouchActive[0] = false; isStickerDragging[0] = false;
                        break;
                    case MotionEvent.ACTION_CANCEL: isMultiTouchActive[0] = false; isStickerDragging[0] = false; break;
                }
                return true;
            }
        });
        stickerPlaneLayout.addView(stickerContainer); stickerElementList.add(stickerContainer);
        // A new sticker opens its bar at once, so cancelling right away removes it.
        startStickerEditingMode(stickerContainer, ivOverlayRef, staticStickerBitmapRef);
    }

    private void activateFramingResizeMode() {
        // Framing starts from 1.0 each time; the pinch then scales the texture view, and the ratio
        // sizes the export.
        isPinchFramingEngaged = true; videoFramingScaleRatio = 1.0f; menuSandwichTriggerButton.setVisibility(View.GONE);
        float density = getResources().getDisplayMetrics().density;
        framingIndicatorLabel = new TextView(this); framingIndicatorLabel.setTextColor(Color.WHITE); framingIndicatorLabel.setTextSize(14); framingIndicatorLabel.setTypeface(Typeface.DEFAULT_BOLD);
        framingIndicatorLabel.setBackground(AppPanels.getOpaqueGlass(VideoEditorCanvasActivity.this, true));
        framingIndicatorLabel.setPadding((int)(14*density), (int)(8*density), (int)(14*density), (int)(8*density));
        FrameLayout.LayoutParams indicatorParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        indicatorParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL; indicatorParams.topMargin = (int)(25 * density);
        framingIndicatorLabel.setLayoutParams(indicatorParams); masterVideoRootLayout.addView(framingIndicatorLabel);
        refreshFramingResolutionLabel();
        framingControlActionRow = new LinearLayout(this); framingControlActionRow.setOrientation(LinearLayout.HORIZONTAL); framingControlActionRow.setGravity(Gravity.CENTER); framingControlActionRow.setPadding(0, 0, 0, (int)(20 * density));
        FrameLayout.LayoutParams rowParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); rowParams.gravity = Gravity.BOTTOM; framingControlActionRow.setLayoutParams(rowParams);
        Button btnCancel = new Button(this); btnCancel.setText("Cancel"); btnCancel.setTextColor(Color.WHITE); btnCancel.setBackground(GlassDialog.get3DBlueButtonDrawable(this, true));
        LinearLayout.LayoutParams cancelParams = new LinearLayout.LayoutParams((int)(110*density), (int)(44*density)); cancelParams.rightMargin = (int)(12 * density); btnCancel.setLayoutParams(cancelParams);
        btnCancel.setOnClickListener(v -> deactivateFramingResizeMode(false)); framingControlActionRow.addView(btnCancel);
        Button btnApply = new Button(this); btnApply.setText("Apply Resize"); btnApply.setTextColor(Color.WHITE); btnApply.setTypeface(Typeface.create("sans-serif", Typeface.BOLD)); btnApply.setBackground(GlassDialog.get3DBlueButtonDrawable(this, true));
        btnApply.setLayoutParams(new LinearLayout.LayoutParams((int)(130*density), (int)(44*density))); btnApply.setOnClickListener(v -> deactivateFramingResizeMode(true)); framingControlActionRow.addView(btnApply);
        masterVideoRootLayout.addView(framingControlActionRow); GlassDialog.showTransientInfo(this, "Pinch with 2 fingers to zoom/crop video framing.");
    }

    private void refreshFramingResolutionLabel() {
        if (framingIndicatorLabel == null) return;
        // The target size is the native size times the ratio: 1080x1920 at 0.5 shows 540 x 960.
        int targetW = (int)((float)videoNativeWidthPx * videoFramingScaleRatio); int targetH = (int)((float)videoNativeHeightPx * videoFramingScaleRatio);
        framingIndicatorLabel.setText(String.format(Locale.US, "Framing Scale: %.2f× (%d × %d px)", videoFramingScaleRatio, targetW, targetH));
    }

    private void deactivateFramingResizeMode(boolean applyChanges) {
        // Cancel resets both the ratio and the view scale; Apply keeps them, and
        // executeVideoRenderAndExport multiplies the export size by the ratio.
        if (!applyChanges) { videoFramingScaleRatio = 1.0f; videoRendererTextureView.setScaleX(1.0f); videoRendererTextureView.setScaleY(1.0f); } else { GlassDialog.showTransientInfo(this, "Framing scale applied: " + String.format(Locale.US, "%.2f×", videoFramingScaleRatio)); }
        isPinchFramingEngaged = false; if (framingIndicatorLabel != null) { masterVideoRootLayout.removeView(framingIndicatorLabel); framingIndicatorLabel = null; }
        if (framingControlActionRow != null) { masterVideoRootLayout.removeView(framingControlActionRow); framingControlActionRow = null; }
        menuSandwichTriggerButton.setVisibility(View.VISIBLE);
    }

    private void activateQuadCropMode() {
        isCropModeEngaged = true; menuSandwichTriggerButton.setVisibility(View.GONE);
        // The crop handles start around the whole texture view, at its pixel size from the origin.
        float density = getResources().getDisplayMetrics().density; int viewW = videoRendererTextureView.getWidth(); int viewH = videoRendererTextureView.getHeight();
        float left = 0f, top = 0f, right = (float) viewW, bottom = (float) viewH;
        boundaryCropOverlay.initBounds(left, top, right, bottom); boundaryCropOverlay.setVisibility(View.VISIBLE); boundaryCropOverlay.bringToFront();
        cropControlActionRow = new LinearLayout(this); cropControlActionRow.setOrientation(LinearLayout.HORIZONTAL); cropControlActionRow.setGravity(Gravity.CENTER); cropControlActionRow.setPadding(0, 0, 0, (int)(20 * density));
        FrameLayout.LayoutParams rowParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); rowParams.gravity = Gravity.BOTTOM; cropControlActionRow.setLayoutParams(rowParams);
        Button btnCancelCrop = new Button(this); btnCancelCrop.setText("Cancel"); btnCancelCrop.setTextColor(Color.WHITE); btnCancelCrop.setBackground(GlassDialog.get3DBlueButtonDrawable(this, true));
        LinearLayout.LayoutParams cancelParams = new LinearLayout.LayoutParams((int)(110*density), (int)(44*density)); cancelParams.rightMargin = (int)(12 * density); btnCancelCrop.setLayoutParams(cancelParams);
        btnCancelCrop.setOnClickListener(v -> deactivateQuadCropMode(false)); cropControlActionRow.addView(btnCancelCrop);
        Button btnApplyCrop = new Button(this); btnApplyCrop.setText("Apply Crop"); btnApplyCrop.setTextColor(Color.WHITE); btnApplyCrop.setTypeface(Typeface.create("sans-serif", Typeface.BOLD)); btnApplyCrop.setBackground(GlassDialog.get3DBlueButtonDrawable(this, true));
        btnApplyCrop.setLayoutParams(new LinearLayout.LayoutParams((int)(130*density), (int)(44*density))); btnApplyCrop.setOnClickListener(v -> deactivateQuadCropMode(true)); cropControlActionRow.addView(btnApplyCrop);
        masterVideoRootLayout.addView(cropControlActionRow); cropControlActionRow.bringToFront();
    }

    private void deactivateQuadCropMode(boolean applyChanges) {
        if (applyChanges) {
            // Apply runs inside the busy dialog; the overlay and the row below are hidden at once,
            // before the delayed runnable reads the overlay's rects.
            showApplyingEffectDialog(() -> {
                RectF sel = boundaryCropOverlay.cropRect; RectF bounds = boundaryCropOverlay.imageBoundsRect;
                if (bounds.width() > 0 && bounds.height() > 0) {
                    // The selection as fractions of the bounds, clamped to 0..1; with bounds 1080
                    // wide, a selection starting at x 108 gives left 0.1.
                    float relLeft = Math.max(0.0f, (sel.left - bounds.left) / bounds.width());
                    float relTop = Math.max(0.0f, (sel.top - bounds.top) / bounds.height());
                    float relRight = Math.min(1.0f, (sel.right - bounds.left) / bounds.width());
                    float relBottom = Math.min(1.0f, (sel.bottom - bounds.top) / bounds.height());
                    normalizedCropRect.set(relLeft, relTop, relRight, relBottom);
                    // The mask is brought to the front, then the sticker, stroke and text layers
                    // after it, which puts them back above the mask.
                    if (cropBlackPaddingOverlayView != null) {
                        cropBlackPaddingOverlayView.setVisibility(View.VISIBLE); cropBlackPaddingOverlayView.invalidate(); cropBlackPaddingOverlayView.bringToFront();
                    }
                    if (stickerPlaneLayout != null) stickerPlaneLayout.bringToFront();
                    if (freelineOverlayLayer != null) freelineOverlayLayer.bringToFront();
                    if (textPlaneLayout != null) textPlaneLayout.bringToFront();
                }
                initiatePlaybackPipeline(); GlassDialog.showTransientInfo(this, "Video crop applied (black border padded).");
            });
        } else { normalizedCropRect.set(0.0f, 0.0f, 1.0f, 1.0f); if (cropBlackPaddingOverlayView != null) cropBlackPaddingOverlayView.setVisibility(View.GONE); boundaryCropOverlay.cropRect.set(boundaryCropOverlay.imageBoundsRect); }
        boundaryCropOverlay.setVisibility(View.GONE); isCropModeEngaged = false;
        if (cropControlActionRow != null) { masterVideoRootLayout.removeView(cropControlActionRow); cropControlActionRow = null; }
        menuSandwichTriggerButton.setVisibility(View.VISIBLE);
    }

    /**
     * Volume booster: the slider's 0..200 maps to 1.0..3.0x, so 150 shows 250%. Releasing the
     * slider renders a preview, Cancel restores the starting value and restarts playback, and
     * Apply renders a new soundtrack. The dialog is not cancelable, so only its buttons close it.
     */
    private void displayAudioBoosterDialog() {
        final Dialog d = new Dialog(this);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setCancelable(false);
        float m = getResources().getDisplayMetrics().density;
        final LinearLayout lay = new LinearLayout(this);
        lay.setOrientation(LinearLayout.VERTICAL);
        lay.setPadding((int)(20 * m), (int)(22 * m), (int)(20 * m), (int)(22 * m));
        lay.setBackground(AppPanels.getFlatGlass(this, true));

        TextView title = new TextView(this);
        title.setText("Audio Volume Booster");
        title.setTextSize(17f);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setTextColor(Color.WHITE);
        title.setGravity(Gravity.CENTER);
        lay.addView(title);

        final float initialVolMult = audioVolumeMultiplier;

        final TextView vt = new TextView(this);
        vt.setText(String.format(Locale.US, "Volume: %d%%", (int)(audioVolumeMultiplier * 100)));
        vt.setTextColor(Color.parseColor("#00D2C4"));
        vt.setTextSize(14f);
        vt.setGravity(Gravity.CENTER);
        vt.setPadding(0, (int)(12*m), 0, (int)(8*m));
        lay.addView(vt);

        final SeekBar sb = new SeekBar(this);
        sb.setMax(200);
        // Inverse of the mapping in the listener; after an apply the multiplier is reset to 1, so
        // the slider reopens at 0.
        sb.setProgress((int)((audioVolumeMultiplier - 1.0f) * 100));
        lay.addView(sb);

        sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar s, int p, boolean f) {
                audioVolumeMultiplier = 1.0f + (p / 100f);
                vt.setText(String.format(Locale.US, "Volume: %d%%", (int)(audioVolumeMultiplier * 100)));
            }
            @Override public void onStartTrackingTouch(SeekBar s) {}
            @Override public void onStopTrackingTouch(SeekBar s) {
                // Each release of the slider starts a new render, which supersedes any render
                // still running.
                previewAudioEffectSample("Rendering volume preview, please wait...");
            }
        });

        LinearLayout bRow = new LinearLayout(this);
        bRow.setOrientation(LinearLayout.HORIZONTAL);
        bRow.setGravity(Gravity.CENTER);
        bRow.setPadding(0, (int)(18*m), 0, 0);

        Button bCancel = new Button(this);
        bCancel.setText("Cancel");
        bCancel.setTextColor(Color.WHITE);
        bCancel.setBackground(GlassDialog.get3DBlueButtonDrawable(this, true));
        bCancel.setOnClickListener(v -> {
            // Restoring the value is enough, because the preview committed nothing.
            audioVolumeMultiplier = initialVolMult;
            d.dismiss();
            stopPreviewAudioSample();
            initiatePlaybackPipeline();
        });
        bRow.addView(bCancel, new LinearLayout.LayoutParams((int)(110 * m), (int)(44 * m)));

        View v = new View(this);
        bRow.addView(v, new LinearLayout.LayoutParams((int)(14 * m), 1));

        Button bDone = new Button(this);
        bDone.setText("Apply");
        bDone.setTextColor(Color.WHITE);
        bDone.setBackground(GlassDialog.get3DBlueButtonDrawable(this, true));
        bDone.setOnClickListener(v2 -> {
            d.dismiss();
            applyAudioEffectAsNewSource("Volume Booster Applied");
        });
        bRow.addView(bDone, new LinearLayout.LayoutParams((int)(110 * m), (int)(44 * m)));
        lay.addView(bRow);

        d.setContentView(lay);
        if (d.getWindow() != null) {
            d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            d.getWindow().setLayout((int) (getResources().getDisplayMetrics().widthPixels * 0.88), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        d.show();
    }

    /**
     * Echo delay 0..500 ms and feedback 0..80%, stored as 0.0..0.8. One listener reads both bars
     * and updates any live reverb, and releasing either bar renders a preview; Cancel restores
     * both values, and Apply renders a new soundtrack.
     */
    private void displayAudioEchoDialog() {
        final Dialog d = new Dialog(this);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setCancelable(false);
        float m = getResources().getDisplayMetrics().density;
        final LinearLayout lay = new LinearLayout(this);
        lay.setOrientation(LinearLayout.VERTICAL);
        lay.setPadding((int)(20 * m), (int)(22 * m), (int)(20 * m), (int)(22 * m));
        lay.setBackground(AppPanels.getFlatGlass(this, true));

        TextView title = new TextView(this);
        title.setText("Audio Echo & Reverb");
        title.setTextSize(17f);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setTextColor(Color.WHITE);
        title.setGravity(Gravity.CENTER);
        lay.addView(title);

        final int initialDms = audioEchoDelayMs;
        final float initialDf = audioEchoDecayFactor;

        final TextView dt = new TextView(this);
        dt.setText("Echo Delay: " + audioEchoDelayMs + " ms");
        dt.setTextColor(Color.WHITE);
        dt.setTextSize(13f);
        dt.setPadding(0, (int)(12*m), 0, (int)(4*m));
        lay.addView(dt);

        final SeekBar dsb = new SeekBar(this);
        dsb.setMax(500);
        dsb.setProgress(audioEchoDelayMs);
        lay.addView(dsb);

        final TextView ft = new TextView(this);
        ft.setText(String.format(Locale.US, "Decay Feedback: %d%%", (int)(audioEchoDecayFactor * 100)));
        ft.setTextColor(Color.WHITE);
        ft.setTextSize(13f);
        ft.setPadding(0, (int)(10*m), 0, (int)(4*m));
        lay.addView(ft);

        final SeekBar fsb = new SeekBar(this);
        fsb.setMax(80);
        fsb.setProgress((int)(audioEchoDecayFactor * 100));
        lay.addView(fsb);

        SeekBar.OnSeekBarChangeListener lis = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar s, int p, boolean f) {
                audioEchoDelayMs = dsb.getProgress();
                audioEchoDecayFactor = fsb.getProgress() / 100f;
                dt.setText("Echo Delay: " + audioEchoDelayMs + " ms");
                ft.setText(String.format(Locale.US, "Decay Feedback: %d%%", (int)(audioEchoDecayFactor * 100)));
                applyReverbSettingsToLiveSession();
            }
            @Override public void onStartTrackingTouch(SeekBar s) {}
            @Override public void onStopTrackingTouch(SeekBar s) {
                previewAudioEffectSample("Rendering echo preview, please wait...");
            }
        };
        dsb.setOnSeekBarChangeListener(lis);
        fsb.setOnSeekBarChangeListener(lis);

        LinearLayout bRow = new LinearLayout(this);
        bRow.setOrientation(LinearLayout.HORIZONTAL);
        bRow.setGravity(Gravity.CENTER);
        bRow.setPadding(0, (int)(18*m), 0, 0);

        Button bCancel = new Button(this);
        bCancel.setText("Cancel");
        bCancel.setTextColor(Color.WHITE);
        bCancel.setBackground(GlassDialog.get3DBlueButtonDrawable(this, true));
        bCancel.setOnClickListener(v -> {
            audioEchoDelayMs = initialDms;
            audioEchoDecayFactor = initialDf;
            d.dismiss();
            stopPreviewAudioSample();
            applyReverbSettingsToLiveSession();
            initiatePlaybackPipeline();
        });
        bRow.addView(bCancel, new LinearLayout.LayoutParams((int)(110 * m), (int)(44 * m)));

        View v = new View(this);
        bRow.addView(v, new LinearLayout.LayoutParams((int)(14 * m), 1));

        Button bDone = new Button(this);
        bDone.setText("Apply");
        bDone.setTextColor(Color.WHITE);
        bDone.setBackground(GlassDialog.get3DBlueButtonDrawable(this, true));
        bDone.setOnClickListener(v2 -> {
            d.dismiss();
            applyAudioEffectAsNewSource("Echo & Reverb Applied");
        });
        bRow.addView(bDone, new LinearLayout.LayoutParams((int)(110 * m), (int)(44 * m)));
        lay.addView(bRow);

        d.setContentView(lay);
        if (d.getWindow() != null) {
            d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            d.getWindow().setLayout((int) (getResources().getDisplayMetrics().widthPixels * 0.88), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        d.show();
    }

    /**
     * Five vertical faders, each 0..24 mapped to -12..+12 dB, so progress 17 shows +5dB. The
     * starting gains are copied for Cancel; each change updates any live equalizer and each
     * release renders a preview.
     */
    private void displayGraphicEqualizerDialog() {
        final Dialog d = new Dialog(this);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setCancelable(false);
        float m = getResources().getDisplayMetrics().density;
        final LinearLayout lay = new LinearLayout(this);
        lay.setOrientation(LinearLayout.VERTICAL);
        lay.setPadding((int)(12 * m), (int)(18 * m), (int)(12 * m), (int)(18 * m));
        lay.setBackground(AppPanels.getFlatGlass(this, true));

        TextView title = new TextView(this);
        title.setText("Graphic Equalizer (5-Band)");
        title.setTextSize(17f);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setTextColor(Color.WHITE);
        title.setGravity(Gravity.CENTER);
        lay.addView(title);

        final int[] initialGains = { graphicEqBandGains[0], graphicEqBandGains[1], graphicEqBandGains[2], graphicEqBandGains[3], graphicEqBandGains[4] };

        final String[] labels = {"60 Hz\nBass", "250 Hz\nLow-Mid", "1 kHz\nMid", "4 kHz\nHi-Mid", "12 kHz\nTreble"};
        final TextView[] gainLabels = new TextView[5];
        final SeekBar[] seekBars = new SeekBar[5];

        LinearLayout faderRow = new LinearLayout(this);
        faderRow.setOrientation(LinearLayout.HORIZONTAL);
        faderRow.setGravity(Gravity.CENTER);
        faderRow.setPadding(0, (int)(12*m), 0, (int)(4*m));

        for (int i = 0; i < 5; i++) {
            // Copy of the loop index for the listener.
            final int band = i;
            LinearLayout col = new LinearLayout(this);
            col.setOrientation(LinearLayout.VERTICAL);
            col.setGravity(Gravity.CENTER_HORIZONTAL);
            LinearLayout.LayoutParams colL = new LinearLayout.LayoutParams(0, (int)(220 * m), 1);
            col.setLayoutParams(colL);

            final TextView stv = new TextView(this);
            stv.setText(String.format(Locale.US, "%+ddB", graphicEqBandGains[i]));
            stv.setTextColor(Color.parseColor("#00D2C4"));
            stv.setTextSize(11f);
            stv.setTypeface(Typeface.DEFAULT_BOLD);
            stv.setGravity(Gravity.CENTER);
            gainLabels[i] = stv;
            col.addView(stv);

            // Fader range 0..24 maps to -12..+12 dB; rotated to stand vertically
            final SeekBar sb = new SeekBar(this);
            sb.setMax(24);
            sb.setProgress(graphicEqBandGains[i] + 12);
            // Rotation is a draw-time transform, so the 55 dp margins above and below reserve room
            // for the 130 dp bar once it stands upright in the 220 dp column.
            sb.setRotation(270f);
            seekBars[i] = sb;

            LinearLayout.LayoutParams l = new LinearLayout.LayoutParams((int)(130 * m), LinearLayout.LayoutParams.WRAP_CONTENT);
            l.topMargin = (int)(55 * m);
            l.bottomMargin = (int)(55 * m);
            sb.setLayoutParams(l);

            sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar s, int p, boolean f) {
                    int gainVal = p - 12;
                    graphicEqBandGains[band] = gainVal;
                    gainLabels[band].setText(String.format(Locale.US, "%+ddB", gainVal));
                    applyEqualizerSettingsToLiveSession();
                }
                @Override public void onStartTrackingTouch(SeekBar s) {}
                @Override public void onStopTrackingTouch(SeekBar s) {
                    previewAudioEffectSample("Rendering equalizer preview, please wait...");
                }
            });
            col.addView(sb);

            TextView ltv = new TextView(this);
            ltv.setText(labels[i]);
            ltv.setTextColor(Color.WHITE);
            ltv.setTextSize(9.5f);
            ltv.setGravity(Gravity.CENTER);
            col.addView(ltv);

            faderRow.addView(col);
        }
        lay.addView(faderRow);

        LinearLayout bRow = new LinearLayout(this);
        bRow.setOrientation(LinearLayout.HORIZONTAL);
        bRow.setGravity(Gravity.CENTER);
        bRow.setPadding(0, (int)(16*m), 0, 0);

        Button bCancel = new Button(this);
        bCancel.setText("Cancel");
        bCancel.setTextColor(Color.WHITE);
        bCancel.setBackground(GlassDialog.get3DBlueButtonDrawable(this, true));
        bCancel.setOnClickListener(v -> {
            // Cancel copies the saved gains back into the shared array.
            for (int i = 0; i < graphicEqBandGains.length; i++) graphicEqBandGains[i] = initialGains[i];
            d.dismiss();
            stopPreviewAudioSample();
            applyEqualizerSettingsToLiveSession();
            initiatePlaybackPipeline();
        });
        bRow.addView(bCancel, new LinearLayout.LayoutParams((int)(110 * m), (int)(44 * m)));

        View v = new View(this);
        bRow.addView(v, new LinearLayout.LayoutParams((int)(14 * m), 1));

        Button bDone = new Button(this);
        bDone.setText("Apply");
        bDone.setTextColor(Color.WHITE);
        bDone.setBackground(GlassDialog.get3DBlueButtonDrawable(this, true));
        bDone.setOnClickListener(v2 -> {
            d.dismiss();
            applyAudioEffectAsNewSource("Equalizer Settings Applied");
        });
        bRow.addView(bDone, new LinearLayout.LayoutParams((int)(110 * m), (int)(44 * m)));
        lay.addView(bRow);

        d.setContentView(lay);
        if (d.getWindow() != null) {
            d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            d.getWindow().setLayout((int) (getResources().getDisplayMetrics().widthPixels * 0.9), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        d.show();
    }

    /**
     * The slider runs -10..+10 and is shown together with the multiplier it maps to. Only user
     * drags change the stored multiplier, and releasing renders a speed preview with neutral
     * brightness and contrast. Cancel restores the multiplier and drops the preview; Apply commits
     * a new source at that speed.
     */
    private void displayVideoSpeedDialog() {
        Dialog speedDialog = new Dialog(this);
        speedDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        speedDialog.setCancelable(false);

        float density = getResources().getDisplayMetrics().density;
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding((int) (20 * density), (int) (22 * density), (int) (20 * density), (int) (22 * density));
        layout.setBackground(com.evdedex.AppPanels.getFlatGlass(this, true));

        TextView tvTitle = new TextView(this);
        tvTitle.setText("Video Playback Speed");
        tvTitle.setTextSize(17f);
        tvTitle.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        tvTitle.setTextColor(Color.WHITE);
        tvTitle.setGravity(Gravity.CENTER);
        layout.addView(tvTitle);

        final float initialSpeed = videoPlaybackSpeedMultiplier;
        final TextView tvSpeedVal = new TextView(this);
        float initialSliderValue = speedMultiplierToSliderValue(videoPlaybackSpeedMultiplier);
        // A stored 0.4x opens at slider value -5, shown as "Speed: -5 (Playback 0.40x)".
        tvSpeedVal.setText(String.format(Locale.US, "Speed: %s%.0f (Playback %.2fx)",
                initialSliderValue >= 0 ? "+" : "", initialSliderValue, videoPlaybackSpeedMultiplier));
        tvSpeedVal.setTextColor(Color.parseColor("#00D2C4"));
        tvSpeedVal.setTextSize(14f);
        tvSpeedVal.setGravity(Gravity.CENTER);
        tvSpeedVal.setPadding(0, (int) (14 * density), 0, (int) (6 * density));
        layout.addView(tvSpeedVal);

        SeekBar sbSpeed = new SeekBar(this);
        sbSpeed.setMax(20); // maps from -10 to +10
        sbSpeed.setProgress(speedSliderValueToProgress(speedMultiplierToSliderValue(videoPlaybackSpeedMultiplier)));
        sbSpeed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                float sliderValue = speedProgressToSliderValue(progress);
                float speedMultiplier = speedSliderValueToMultiplier(sliderValue);
                tvSpeedVal.setText(String.format(Locale.US, "Speed: %s%.0f (Playback %.2fx)",
                        sliderValue >= 0 ? "+" : "", sliderValue, speedMultiplier));
                // The initial setProgress does not come from the user, so it leaves the stored
                // multiplier alone.
                if (fromUser) {
                    videoPlaybackSpeedMultiplier = speedMultiplier;
                }
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override public void onStopTrackingTouch(SeekBar seekBar) {
                renderVideoEffect(false, videoPlaybackSpeedMultiplier, 0.0f, 1.0f, "Rendering speed preview, please wait...", null);
            }
        });
        layout.addView(sbSpeed);

        LinearLayout scaleRow = new LinearLayout(this);
        scaleRow.setOrientation(LinearLayout.HORIZONTAL);
        scaleRow.setPadding(0, (int) (4 * density), 0, 0);
        TextView tvSlow = new TextView(this); tvSlow.setText("Slow\n-10");
        TextView tvNormal = new TextView(this); tvNormal.setText("Normal\n0");
        TextView tvFast = new TextView(this); tvFast.setText("Fast\n+10");
        for (TextView tv : new TextView[]{tvSlow, tvNormal, tvFast}) {
            tv.setTextColor(Color.WHITE);
            tv.setTextSize(10f);
            tv.setGravity(Gravity.CENTER);
            scaleRow.addView(tv, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        }
        layout.addView(scaleRow);

        LinearLayout btnRow = new LinearLayout(this);
        btnRow.setOrientation(LinearLayout.HORIZONTAL);
        btnRow.setGravity(Gravity.CENTER);

        Button btnCancel = new Button(this);
        btnCancel.setText("Cancel");
        btnCancel.setTextColor(Color.WHITE);
        btnCancel.setBackground(com.evdedex.GlassDialog.get3DBlueButtonDrawable(this, true));
        btnCancel.setOnClickListener(v -> {
            videoPlaybackSpeedMultiplier = initialSpeed;
            speedDialog.dismiss();
            // Bumps the token so an unfinished preview is discarded, and deletes the sample.
            cancelActiveVideoEffectPreview();
            initiatePlaybackPipeline();
        });
        btnRow.addView(btnCancel, new LinearLayout.LayoutParams((int) (110 * density), (int) (44 * density)));

        View spacer = new View(this);
        btnRow.addView(spacer, new LinearLayout.LayoutParams((int) (14 * density), 1));

        Button btnDone = new Button(this);
        btnDone.setText("Apply");
        btnDone.setTextColor(Color.WHITE);
        btnDone.setBackground(com.evdedex.GlassDialog.get3DBlueButtonDrawable(this, true));
        btnDone.setOnClickListener(v -> {
            speedDialog.dismiss();
            renderVideoEffect(true, videoPlaybackSpeedMultiplier, 0.0f, 1.0f, "Applying video speed, please wait...", "Speed applied: " + videoPlaybackSpeedMultiplier + "x");
        });
        btnRow.addView(btnDone, new LinearLayout.LayoutParams((int) (110 * density), (int) (44 * density)));

        layout.addView(btnRow);
        speedDialog.setContentView(layout);
        if (speedDialog.getWindow() != null) {
            speedDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            speedDialog.getWindow().setLayout((int) (getResources().getDisplayMetrics().widthPixels * 0.88), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        speedDialog.show();
    }


    /**
     * A two-knob range slider over the clip. Dragging updates the label, and finishing a drag
     * plays the range after a 120 ms debounce. Apply stores the range, then either restarts
     * playback for a full range or commits a trimmed render that also bakes in the current speed,
     * brightness and contrast.
     */
    private void displayVideoTrimDialog() {
        Dialog modalDialog = new Dialog(this);
        modalDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        modalDialog.setCancelable(false);

        float density = getResources().getDisplayMetrics().density;
        LinearLayout contentStack = new LinearLayout(this);
        contentStack.setOrientation(LinearLayout.VERTICAL);
        contentStack.setPadding((int) (20 * density), (int) (22 * density), (int) (20 * density), (int) (22 * density));
        contentStack.setBackground(com.evdedex.AppPanels.getFlatGlass(this, true));

        TextView tvTitle = new TextView(this);
        tvTitle.setText("Trim Video (Single Slider)");
        tvTitle.setTextSize(17f); tvTitle.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        tvTitle.setTextColor(Color.WHITE); tvTitle.setGravity(Gravity.CENTER);
        contentStack.addView(tvTitle);

        // At least 1000 ms, matching the slider's own floor.
        long maxTotalDuration = Math.max(1000, totalMediaDurationMs);
        long[] selectedStart = {trimRangeStartMs};
        // An unset trim end opens at the full length.
        long[] selectedEnd = {(trimRangeEndMs > trimRangeStartMs) ? trimRangeEndMs : maxTotalDuration};

        TextView tvRange = new TextView(this);
        tvRange.setText(String.format(Locale.US, "Range: %.1fs - %.1fs (Durasi: %.1fs)", selectedStart[0] / 1000f, selectedEnd[0] / 1000f, (selectedEnd[0] - selectedStart[0]) / 1000f));
        tvRange.setTextColor(Color.parseColor("#00D2C4")); tvRange.setTextSize(13.5f);
        tvRange.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        tvRange.setGravity(Gravity.CENTER); tvRange.setPadding(0, (int) (12 * density), 0, (int) (14 * density));
        contentStack.addView(tvRange);

        Runnable[] previewSeekRunnable = {null};
        long[] selectedStart1 = selectedStart;
        long[] selectedEnd1 = selectedEnd;
        DualRangeSliderView rangeSlider = new DualRangeSliderView(this, maxTotalDuration, selectedStart[0], selectedEnd[0],
            (sMs, eMs) -> {
                selectedStart[0] = sMs; selectedEnd[0] = eMs;
                tvRange.setText(String.format(Locale.US, "Range: %.1fs - %.1fs (Durasi: %.1fs)", sMs / 1000f, eMs / 1000f, (eMs - sMs) / 1000f));
            },
            (sMs, eMs) -> {
                selectedStart[0] = sMs; selectedEnd[0] = eMs;
                tvRange.setText(String.format(Locale.US, "Range: %.1fs - %.1fs (Durasi: %.1fs)", sMs / 1000f, eMs / 1000f, (eMs - sMs) / 1000f));
                // Debounced: only the last commit within 120 ms starts a preview.
                if (previewSeekRunnable[0] != null) trimPreviewHandler.removeCallbacks(previewSeekRunnable[0]);
                previewSeekRunnable[0] = () -> previewTrimRangePlayback(sMs, eMs);
                trimPreviewHandler.postDelayed(previewSeekRunnable[0], 120L);
            });
        LinearLayout.LayoutParams sliderParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (52 * density));
        sliderParams.setMargins(0, 0, 0, (int) (18 * density));
        rangeSlider.setLayoutParams(sliderParams); contentStack.addView(rangeSlider);

        LinearLayout buttonRow = new LinearLayout(this);
        buttonRow.setOrientation(LinearLayout.HORIZONTAL); buttonRow.setGravity(Gravity.CENTER);
        Button btnCancel = new Button(this); btnCancel.setText("Cancel"); btnCancel.setTextColor(Color.WHITE);
        btnCancel.setBackground(com.evdedex.GlassDialog.get3DBlueButtonDrawable(this, true));
        // Cancel stops the range poll but leaves the stored trim unchanged.
        btnCancel.setOnClickListener(v -> { if (trimPreviewStopRunnable != null) { trimPreviewHandler.removeCallbacks(trimPreviewStopRunnable); trimPreviewStopRunnable = null; } modalDialog.dismiss(); });
        buttonRow.addView(btnCancel, new LinearLayout.LayoutParams((int) (110 * density), (int) (44 * density)));
        View spacer = new View(this); buttonRow.addView(spacer, new LinearLayout.LayoutParams((int) (14 * density), 1));

        Button btnApply = new Button(this); btnApply.setText("Apply Trim"); btnApply.setTextColor(Color.WHITE);
        btnApply.setTypeface(android.graphics.Typeface.create("sans-serif", android.graphics.Typeface.BOLD));
        btnApply.setBackground(com.evdedex.GlassDialog.get3DBlueButtonDrawable(this, true));
        final long maxTotalDurationFinal = maxTotalDuration;
        final long[] selectedStartFinal = selectedStart1;
        final long[] selectedEndFinal = selectedEnd1;
        btnApply.setOnClickListener(v -> {
            trimRangeStartMs = selectedStartFinal[0];
            trimRangeEndMs = selectedEndFinal[0];
            modalDialog.dismiss();
            haltPlaybackProcesses();
            if (btnVideoPlayPause != null) btnVideoPlayPause.setText("\u25B6");
            // A full range allows 50 ms of slack at the end: with a 12000 ms clip, 0..11960 counts
            // as unchanged and needs no render.
            boolean fullRange = (trimRangeStartMs <= 0 && trimRangeEndMs >= maxTotalDurationFinal - 50);
            if (fullRange) {
                initiatePlaybackPipeline();
                if (videoPlaybackEngine != null && isPlaybackEngineReady) {
                    try { videoPlaybackEngine.seekTo(0); videoPlaybackEngine.start(); if (btnVideoPlayPause != null) btnVideoPlayPause.setText("\u275A\u275A"); } catch (Throwable t) {}
                }
                GlassDialog.showTransientInfo(this, "Trim range unchanged");
                return;
            }
            // Passing the current speed and levels means a trim bakes them in as well;
            // renderVideoEffect then resets them to neutral.
            renderVideoEffect(true, videoPlaybackSpeedMultiplier, currentBrightnessLevel, currentContrastLevel,
                "Applying trim, please wait...", "Trim applied");
        });
        buttonRow.addView(btnApply, new LinearLayout.LayoutParams((int) (120 * density), (int) (44 * density)));
        contentStack.addView(buttonRow);

        modalDialog.setContentView(contentStack);
        if (modalDialog.getWindow() != null) { modalDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); modalDialog.getWindow().setLayout((int) (getResources().getDisplayMetrics().widthPixels * 0.90), ViewGroup.LayoutParams.WRAP_CONTENT); }
        modalDialog.show();
    }

    /**
     * Brightness slider 0..200 maps to -100..+100, contrast 0..150 to 0.5..2.0 (75 gives 1.25x).
     * Releasing renders a preview at 1x speed; Cancel restores both values, discards the preview
     * and reapplies the live filter; Apply commits a new source.
     */
    private void displayBrightnessContrastDialog() {
        Dialog modalDialog = new Dialog(this);
        modalDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        modalDialog.setCancelable(false);
        float density = getResources().getDisplayMetrics().density;
        LinearLayout contentStack = new LinearLayout(this);
        contentStack.setOrientation(LinearLayout.VERTICAL);
        contentStack.setPadding((int) (20 * density), (int) (22 * density), (int) (20 * density), (int) (22 * density));
        contentStack.setBackground(com.evdedex.AppPanels.getFlatGlass(this, true));

        TextView tvTitle = new TextView(this); tvTitle.setText("Video Brightness & Contrast"); tvTitle.setTextSize(17f); tvTitle.setTypeface(android.graphics.Typeface.DEFAULT_BOLD); tvTitle.setTextColor(Color.WHITE); tvTitle.setGravity(Gravity.CENTER); contentStack.addView(tvTitle);

        float backupBrightness = currentBrightnessLevel;
        float backupContrast = currentContrastLevel;

        final TextView tvBrightnessVal = new TextView(this); tvBrightnessVal.setText("Brightness: " + (int)currentBrightnessLevel); tvBrightnessVal.setTextColor(Color.WHITE); tvBrightnessVal.setTextSize(13f); tvBrightnessVal.setPadding(0, (int) (12 * density), 0, (int) (4 * density)); contentStack.addView(tvBrightnessVal);
        SeekBar sbBrightness = new SeekBar(this); sbBrightness.setMax(200); sbBrightness.setProgress((int) (currentBrightnessLevel + 100.0f)); contentStack.addView(sbBrightness);
        final TextView tvContrastVal = new TextView(this); tvContrastVal.setText(String.format(Locale.US, "Contrast: %.2fx", currentContrastLevel)); tvContrastVal.setTextColor(Color.WHITE); tvContrastVal.setTextSize(13f); tvContrastVal.setPadding(0, (int) (12 * density), 0, (int) (4 * density)); contentStack.addView(tvContrastVal);
        SeekBar sbContrast = new SeekBar(this); sbContrast.setMax(150); sbContrast.setProgress((int) ((currentContrastLevel - 0.5f) * 100.0f)); contentStack.addView(sbContrast);

        SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar s, int p, boolean fu) {
                // Both values are recomputed from both bars on every change.
                currentBrightnessLevel = sbBrightness.getProgress() - 100;
                currentContrastLevel = sbContrast.getProgress() / 100.0f + 0.5f;
                tvBrightnessVal.setText("Brightness: " + (int)currentBrightnessLevel);
                tvContrastVal.setText(String.format(Locale.US, "Contrast: %.2fx", currentContrastLevel));
            }
            @Override public void onStartTrackingTouch(SeekBar s) {}
            @Override public void onStopTrackingTouch(SeekBar s) {
                renderVideoEffect(false, 1.0f, currentBrightnessLevel, currentContrastLevel, "Rendering brightness preview, please wait...", null);
            }
        };
        sbBrightness.setOnSeekBarChangeListener(listener); sbContrast.setOnSeekBarChangeListener(listener);

        LinearLayout buttonRow = new LinearLayout(this); buttonRow.setOrientation(LinearLayout.HORIZONTAL); buttonRow.setGravity(Gravity.CENTER); buttonRow.setPadding(0, (int) (18 * density), 0, 0);
        Button btnCancel = new Button(this); btnCancel.setText("Cancel"); btnCancel.setTextColor(Color.WHITE); btnCancel.setBackground(com.evdedex.GlassDialog.get3DBlueButtonDrawable(this, true));
        // The filter is refreshed after the preview is cleared, so brightness and contrast return
        // to the live colour matrix.
        btnCancel.setOnClickListener(v -> { currentBrightnessLevel = backupBrightness; currentContrastLevel = backupContrast; cancelActiveVideoEffectPreview(); refreshLiveColorFilters(); modalDialog.dismiss(); initiatePlaybackPipeline(); });
        buttonRow.addView(btnCancel, new LinearLayout.LayoutParams((int) (110 * density), (int) (44 * density)));
        View spacer = new View(this); buttonRow.addView(spacer, new LinearLayout.LayoutParams((int) (14 * density), 1));

        Button btnApply = new Button(this); btnApply.setText("Apply"); btnApply.setTextColor(Color.WHITE); btnApply.setBackground(com.evdedex.GlassDialog.get3DBlueButtonDrawable(this, true));
        btnApply.setOnClickListener(v -> {
            modalDialog.dismiss();
            renderVideoEffect(true, 1.0f, currentBrightnessLevel, currentContrastLevel, "Applying brightness & contrast, please wait...", "Brightness & Contrast Applied");
        });
        buttonRow.addView(btnApply, new LinearLayout.LayoutParams((int) (110 * density), (int) (44 * density)));
        contentStack.addView(buttonRow);
        modalDialog.setContentView(contentStack);
        if (modalDialog.getWindow() != null) { modalDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); modalDialog.getWindow().setLayout((int) (getResources().getDisplayMetrics().widthPixels * 0.88), ViewGroup.LayoutParams.WRAP_CONTENT); }
        modalDialog.show();
    }

    private void displayFilterPalette() {
        // Opens the filter bar with a snapshot of the current frame for its thumbnails. Picking a
        // filter stores its id, shows the blur or block slider for ids 16 and 10, and restarts
        // playback with the new filter inside the busy dialog.
        hideAllActiveToolPalettes();
        Bitmap liveSampleBmp = null;
        try {
            if (videoRendererTextureView != null && videoRendererTextureView.isAvailable()) {
                // getBitmap copies the current frame; if it fails, the thumbnails are built
                // without a sample.
                liveSampleBmp = videoRendererTextureView.getBitmap();
            }
        } catch (Throwable ignored) {}

        float density = getResources().getDisplayMetrics().density;

        View filterPaletteView = ImageFilterEngine.buildFilterSelectionBar(this, liveSampleBmp, selectedFilterStyleId, (filterId, colorMat) -> {
            selectedFilterStyleId = filterId;
            if (filterId == 16) {
                showDynamicEffectSlider("Blur Radius", 1, 25, customBlurIntensityRadius, newValue -> {
                    customBlurIntensityRadius = newValue;
                    refreshLiveColorFilters();
                });
            } else if (filterId == 10) {
                showDynamicEffectSlider("Pixelate Block Size", 2, 30, customPixelateBlockDimension, newValue -> {
                    customPixelateBlockDimension = newValue;
                    refreshLiveColorFilters();
                });
            } else {
                hideEffectSlider();
            }
            showApplyingEffectDialog(() -> {
                refreshLiveColorFilters();
                initiatePlaybackPipeline();
            });
        });

        FrameLayout.LayoutParams paletteParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        paletteParams.gravity = Gravity.BOTTOM;
        paletteParams.bottomMargin = (int) (78 * density);
        filterPaletteView.setLayoutParams(paletteParams);

        activeFilterPaletteView = filterPaletteView;
        masterVideoRootLayout.addView(filterPaletteView);
        filterPaletteView.bringToFront();

        // Reopening the palette with 16 or 10 selected shows its slider straight away.
        if (selectedFilterStyleId == 16) {
            showDynamicEffectSlider("Blur Radius", 1, 25, customBlurIntensityRadius, newVal -> {
                customBlurIntensityRadius = newVal;
                refreshLiveColorFilters();
            });
        } else if (selectedFilterStyleId == 10) {
            showDynamicEffectSlider("Pixelate Block Size", 2, 30, customPixelateBlockDimension, newVal -> {
                customPixelateBlockDimension = newVal;
                refreshLiveColorFilters();
            });
        }
    }

    /**
     * Slider card whose seek bar runs 0..max-min and reports min + progress: blur 1..25 uses max
     * 24, so the value 8 is progress 7. Changes apply live through the listener.
     */
    private void showDynamicEffectSlider(String label, int min, int max, int curVal, OnSliderChange listener) {
        hideEffectSlider();
        float density = getResources().getDisplayMetrics().density;
        LinearLayout sliderCard = new LinearLayout(this);
        sliderCard.setOrientation(LinearLayout.VERTICAL);
        sliderCard.setPadding((int)(14 * density), (int)(8 * density), (int)(14 * density), (int)(8 * density));
        sliderCard.setBackground(AppPanels.getOpaqueGlass(this, true));

        FrameLayout.LayoutParams cardParams = new FrameLayout.LayoutParams((int)(260 * density), ViewGroup.LayoutParams.WRAP_CONTENT);
        cardParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        cardParams.bottomMargin = (int)(155 * density);
        sliderCard.setLayoutParams(cardParams);

        TextView labelView = new TextView(this);
        labelView.setText(label + ": " + curVal);
        labelView.setTextColor(0xFFFFFFFF);
        labelView.setTextSize(12.5f);
        labelView.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        labelView.setGravity(Gravity.CENTER);
        sliderCard.addView(labelView);

        SeekBar slider = new SeekBar(this);
        slider.setMax(max - min);
        slider.setProgress(curVal - min);
        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                int resolvedVal = min + progress;
                labelView.setText(label + ": " + resolvedVal);
                if (listener != null) listener.onChange(resolvedVal);
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override public void onStopTrackingTouch(SeekBar seekBar) {}
        });
        sliderCard.addView(slider);

        activeAdjustmentSliderBar = sliderCard;
        masterVideoRootLayout.addView(sliderCard);
        sliderCard.bringToFront();
    }

    private void hideEffectSlider() {
        if (activeAdjustmentSliderBar != null && activeAdjustmentSliderBar.getParent() != null) {
            masterVideoRootLayout.removeView(activeAdjustmentSliderBar);
            activeAdjustmentSliderBar = null;
        }
    }

    private void hideAllActiveToolPalettes() {
        hideEffectSlider();
        if (activeFilterPaletteView != null && activeFilterPaletteView.getParent() != null) {
            masterVideoRootLayout.removeView(activeFilterPaletteView);
            activeFilterPaletteView = null;
        }
    }

    /**
     * Draws stickers, strokes and text into one transparent bitmap at export size, or returns null
     * when none exist. GIF stickers go into the caller's list with scaled bounds and are hidden
     * during the draw, because the encoder animates them from their files. Text editing visuals
     * are turned off first so they are not baked in.
     */
    private Bitmap assembleMasterCompositeOverlay(int targetW, int targetH, java.util.List<StatusVideoEngine.GifOverlayItem> gatheredGifOverlays) {
        boolean hasDrawing = freelineOverlayLayer != null && freelineOverlayLayer.hasStrokes();
        boolean hasText = !textElementList.isEmpty();
        boolean hasStickers = !stickerElementList.isEmpty();

        if (!hasDrawing && !hasText && !hasStickers) {
            return null;
        }

        for (View box : textElementList) {
            if (box != null) {
                box.setBackground(null);
                View et = box.findViewWithTag("tag_edittext");
                if (et instanceof StatusCanvasDialogHelper.StoryHighlightEditText) {
                    StatusCanvasDialogHelper.StoryHighlightEditText storyEt = (StatusCanvasDialogHelper.StoryHighlightEditText) et;
                    storyEt.setEditingActive(false);
                    storyEt.clearFocus();
                }
            }
        }

        // Scale from the on-screen holder size to the export size: a 1080x2340 holder and a
        // 720x1280 target give 0.667 and 0.547. If the holder is not laid out, the scale is 1.
        int wrapperW = (compositionLayerHolder != null && compositionLayerHolder.getWidth() > 0) ? compositionLayerHolder.getWidth() : targetW;
        int wrapperH = (compositionLayerHolder != null && compositionLayerHolder.getHeight() > 0) ? compositionLayerHolder.getHeight() : targetH;
        float scaleX = (float) targetW / wrapperW;
        float scaleY = (float) targetH / wrapperH;

        // Animated GIF stickers are handed over separately and hidden while the static overlay is drawn
        java.util.List<View> hiddenGifElements = new ArrayList<>();
        for (View stickerBox : stickerElementList) {
            if (stickerBox != null) {
                stickerBox.setBackground(null);
                Object metadata = stickerBox.getTag();
                if (metadata instanceof OverlayStickerMetadata) {
                    OverlayStickerMetadata itemTag = (OverlayStickerMetadata) metadata;
                    if (itemTag.isGif && gatheredGifOverlays != null) {
                        // The position adds the child's offset to the container's, and the width
                        // and height include the container's pinch scale; the rotation is passed
                        // on unchanged.
                        float left = (stickerBox.getX() + itemTag.childView.getLeft()) * scaleX;
                        float top = (stickerBox.getY() + itemTag.childView.getTop()) * scaleY;
                        float width = itemTag.childView.getWidth() * scaleX * stickerBox.getScaleX();
                        float height = itemTag.childView.getHeight() * scaleY * stickerBox.getScaleY();
                        RectF boundary = new RectF(left, top, left + width, top + height);
                        gatheredGifOverlays.add(new StatusVideoEngine.GifOverlayItem(itemTag.file, boundary, stickerBox.getRotation(), 0L));
                        itemTag.childView.setVisibility(View.INVISIBLE);
                        hiddenGifElements.add(itemTag.childView);
                    }
                }
            }
        }

        // ARGB_8888 keeps the transparency between overlays.
        Bitmap overlayBitmap = Bitmap.createBitmap(targetW, targetH, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(overlayBitmap);
        
        canvas.save();
        // Drawing the planes under this scale maps screen pixels onto export pixels.
        canvas.scale(scaleX, scaleY);
        
        if (stickerPlaneLayout != null) stickerPlaneLayout.draw(canvas);
        if (freelineOverlayLayer != null && freelineOverlayLayer.hasStrokes()) freelineOverlayLayer.draw(canvas);
        if (textPlaneLayout != null) textPlaneLayout.draw(canvas);
        
        canvas.restore();

        // The hidden GIF views are shown again after the draw.
        for (View view : hiddenGifElements) {
            view.setVisibility(View.VISIBLE);
        }

        return overlayBitmap;
    }

    private void requestStorageFilenamePrompt() {
        // The default name carries a timestamp so repeated saves do not collide.
        String defaultName = "Edited_Video_" + System.currentTimeMillis() + ".mp4";
        File defaultDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        MediaPickerHelper.showFolderPickerDialog(this, defaultDir, selectedFolder -> {
            if (selectedFolder == null) return;
            GlassDialog.show(this, "Save Video", "Enter file name:", defaultName, true, false, (yes, inputName) -> {
                // A blank name cancels; a missing .mp4 extension, checked in any letter case, is
                // appended.
                if (yes && inputName != null && !inputName.trim().isEmpty()) {
                    String finalizedName = inputName.trim();
                    if (!finalizedName.toLowerCase().endsWith(".mp4")) {
                        finalizedName = finalizedName + ".mp4";
                    }
                    executeVideoRenderAndExport(selectedFolder, finalizedName);
                }
            });
        });
    }

    private void executeVideoRenderAndExport(File targetDir, String destinationFileName) {
        // Halts playback, works out the export size and builds the overlay on the UI thread, then
        // renders on a worker. The worker does a full transcode with every setting, a fallback cut
        // if that fails, and, with a soundtrack, a processed audio pass muxed in. It ends by
        // returning a result to the chat or finishing.
        haltPlaybackProcesses();
        // Falls back to 720x1280 when the native size is not known as a positive value. An applied
        // framing scale sizes the output as its label shows, for example 720x1280 at 1.5 gives
        // 1080x1920.
        int targetW = videoNativeWidthPx > 0 ? (int) (videoNativeWidthPx * videoFramingScaleRatio) : 720;
        int targetH = videoNativeHeightPx > 0 ? (int) (videoNativeHeightPx * videoFramingScaleRatio) : 1280;
        // API 22 and lower cap the long edge at 1280 while keeping the aspect, so 1080x1920
        // becomes 720x1280 before alignment.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1 && Math.max(targetW, targetH) > 1280) {
            float aspect = (float) targetW / targetH;
            if (targetH >= targetW) { targetH = 1280; targetW = (int) (targetH * aspect); }
            else { targetW = 1280; targetH = (int) (targetW / aspect); }
        }
        int exportResolutionW = StatusVideoEngine.make16Aligned(targetW);
        int exportResolutionH = StatusVideoEngine.make16Aligned(targetH);

        java.util.ArrayList<StatusVideoEngine.GifOverlayItem> animatedGifs = new java.util.ArrayList<>();
        // The overlay is drawn here rather than on the worker, because it reads live view state.
        Bitmap finalStaticOverlayBitmap = assembleMasterCompositeOverlay(exportResolutionW, exportResolutionH, animatedGifs);

        android.app.Dialog processingDialog = StatusCanvasDialogHelper.showProcessingDialog(this, "Rendering video with edits & audio DSP, please wait...");
        processingDialog.show();

        new Thread(() -> {
            try {
                File downloadsDir = targetDir != null ? targetDir : Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                if (!downloadsDir.exists()) downloadsDir.mkdirs();
                File outputFile = new File(downloadsDir, destinationFileName);

                long effectiveEndMs = (trimRangeEndMs > trimRangeStartMs) ? trimRangeEndMs : totalMediaDurationMs;
                // Length of the source window, at least 500 ms; the soundtrack pass below asks for
                // the same length.
                long mediaDurationMs = Math.max(500, effectiveEndMs - trimRangeStartMs);
                double durationSec = Math.max(0.5, mediaDurationMs / 1000.0);
                int chosenBitrate = StatusVideoEngine.calculateSmartTargetBitrate(videoSourceAssetFile, durationSec, 1500000);

                boolean hasAttachedSoundtrack = customSoundtrackFile != null && customSoundtrackFile.exists();
                // With a soundtrack attached, the source's own audio is dropped from the
                // transcode.
                boolean silenceBaseAudio = hasAttachedSoundtrack;

                boolean exportSuccessful = StatusVideoEngine.transcodeVideoWithEglSurfaceFullDSP(
                        videoSourceAssetFile,
                        trimRangeStartMs,
                        effectiveEndMs,
                        silenceBaseAudio,
                        durationSec,
                        exportResolutionW,
                        exportResolutionH,
                        chosenBitrate,
                        false,
                        finalStaticOverlayBitmap,
                        animatedGifs,
                        selectedFilterStyleId,
                        videoPlaybackSpeedMultiplier,
                        normalizedCropRect,
                        audioVolumeMultiplier,
                        audioEchoDelayMs,
                        audioEchoDecayFactor,
                        graphicEqBandGains,
                        currentBrightnessLevel,
                        currentContrastLevel,
                        outputFile
                );

                // A missing or tiny output falls back to VideoCutterEngine.potongVideoPresisi,
                // which receives the trim range and the mute flag but none of the visual or audio
                // effects.
                if (!exportSuccessful || !outputFile.exists() || outputFile.length() < 1024) {
                    android.util.Log.w("VideoEditorCanvas", "Falling back to precision lossless trimming.");
                    VideoCutterEngine.potongVideoPresisi(videoSourceAssetFile, outputFile, trimRangeStartMs, effectiveEndMs, silenceBaseAudio, null);
                }

                // The soundtrack pass runs only once a video file over 1 KB exists.
                if (outputFile.exists() && outputFile.length() > 1024 && hasAttachedSoundtrack) {
                    File cutAudioTemp = new File(downloadsDir, "temp_audio_track_" + System.currentTimeMillis() + ".m4a");
                    boolean audioCutOk = StatusVideoEngine.processAudioTrackWithDSP(
                            customSoundtrackFile, 0L, mediaDurationMs, audioVolumeMultiplier, audioEchoDelayMs, audioEchoDecayFactor, graphicEqBandGains, videoPlaybackSpeedMultiplier, cutAudioTemp);
                    if (audioCutOk && cutAudioTemp.exists() && cutAudioTemp.length() > 512) {
                        // Timestamped temporary names keep the output from being overwritten
                        // before the swap.
                        File remuxOutputFile = new File(downloadsDir, "muxed_" + System.currentTimeMillis() + "_" + destinationFileName);
                        boolean muxOk = StatusVideoEngine.renderSingleLayerMuseVideo(
                                outputFile,
                                0L,
                                mediaDurationMs,
                                cutAudioTemp,
                                0L,
                                mediaDurationMs,
                                null,
                                animatedGifs,
                                selectedFilterStyleId,
                                remuxOutputFile
                        );
                        // The muxed file replaces the output only when it is larger than 1 KB;
                        // otherwise the first output stays.
                        if (muxOk && remuxOutputFile.exists() && remuxOutputFile.length() > 1024) {
                            outputFile.delete();
                            remuxOutputFile.renameTo(outputFile);
                        }
                    }
                    if (cutAudioTemp.exists()) cutAudioTemp.delete();
                }

                // Recycled on both the success and the error path.
                if (finalStaticOverlayBitmap != null && !finalStaticOverlayBitmap.isRecycled()) {
                    finalStaticOverlayBitmap.recycle();
                }

                runOnUiThread(() -> {
                    try { processingDialog.dismiss(); } catch (Throwable ignored) {}
                    if (outputFile.exists() && outputFile.length() > 1024) {
                        GlassDialog.showTransientInfo(this, "Video saved successfully to Downloads:\n" + outputFile.getName());
                        // A chat launch gets the file back as the activity result; otherwise the
                        // editor just closes.
                        if (isLaunchedFromChat) {
                            returnEditedVideoToChat(outputFile);
                        } else {
                            terminateAndReturnToSettings();
                        }
                    } else {
                        GlassDialog.showTransientInfo(this, "Failed to render video edits.");
                        // On failure the editor stays open and playback restarts.
                        initiatePlaybackPipeline();
                    }
                });
            } catch (Throwable errorExport) {
                if (finalStaticOverlayBitmap != null && !finalStaticOverlayBitmap.isRecycled()) {
                    finalStaticOverlayBitmap.recycle();
                }
                runOnUiThread(() -> {
                    try { processingDialog.dismiss(); } catch (Throwable ignored) {}
                    GlassDialog.showTransientInfo(this, "Error saving video: " + errorExport.getMessage());
                    initiatePlaybackPipeline();
                });
            }
        }).start();
    }

    /**
     * Returns the saved file path and a media type to the caller as RESULT_OK, sets the same
     * MainActivity flags as terminateAndReturnToSettings, and finishes.
     */
    private void returnEditedVideoToChat(File editedFile) {
        android.content.Intent resultData = new android.content.Intent();
        resultData.putExtra("edited_file_path", editedFile.getAbsolutePath());
        resultData.putExtra("edited_media_type", "MEDIA");
        setResult(android.app.Activity.RESULT_OK, resultData);
        MainActivity.isSwitchingActivity = true;
        MainActivity.mustForceLoginOnResume = false;
        finish();
    }

    private void displayExitConfirmationModal() {
        // The confirmation text depends on how the editor was launched, and only a chat launch
        // sets RESULT_CANCELED before closing.
        String confirmMsg = isLaunchedFromChat ? "Discard all video changes and return to conversation?" : "Discard all changes and return to Settings?";
        GlassDialog.show(this, "Exit Editor", confirmMsg, "", false, false, (yes, in) -> {
            if (yes) {
                if (isLaunchedFromChat) {
                    setResult(android.app.Activity.RESULT_CANCELED);
                }
                terminateAndReturnToSettings();
            }
        });
    }

    private void terminateAndReturnToSettings() {
        // Sets the MainActivity flags, stops playback and finishes.
        com.evdedex.MainActivity.isSwitchingActivity = true;
        com.evdedex.MainActivity.mustForceLoginOnResume = false;
        haltPlaybackProcesses();
        finish();
    }

    /**
     * On release of Back or Escape, closes the innermost open tool in this order: text bar,
     * sticker bar, drawing, framing, crop, filter palette, tray; with none open it asks to exit.
     * The key-down half of the press goes to super.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back or Escape release closes the innermost active tool first
        if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK || event.getKeyCode() == KeyEvent.KEYCODE_ESCAPE) && event.getAction() == KeyEvent.ACTION_UP) {
            if (floatingTextActionBar != null && floatingTextActionBar.getParent() != null) {
                // A null holder means the text box stays and only editing closes.
                stopTextEditingMode(false, null);
                return true;
            }
            if (floatingStickerActionBar != null && floatingStickerActionBar.getParent() != null) {
                // A null box means the sticker stays and only its bar closes.
                stopStickerEditingMode(false, null);
                return true;
            }
            if (freelineOverlayLayer != null && freelineOverlayLayer.isDrawingEnabled()) {
                deactivateFreelineMode();
                return true;
            }
            if (isPinchFramingEngaged) { deactivateFramingResizeMode(false); return true; }
            if (isCropModeEngaged) { deactivateQuadCropMode(false); return true; }
            if (activeFilterPaletteView != null && activeFilterPaletteView.getVisibility() == View.VISIBLE) {
                hideAllActiveToolPalettes();
                return true;
            }
            if (toolSelectorTray != null && toolSelectorTray.getVisibility() == View.VISIBLE) {
                toolSelectorTray.setVisibility(View.GONE);
                return true;
            }
            displayExitConfirmationModal();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Covers the text, sticker and drawing tools; on this path other modes go straight to the exit
     * prompt.
     */
    private void handleBackPressed() {
        if (floatingTextActionBar != null && floatingTextActionBar.getParent() != null) {
            stopTextEditingMode(false, null);
            return;
        }
        if (floatingStickerActionBar != null && floatingStickerActionBar.getParent() != null) {
            stopStickerEditingMode(false, null);
            return;
        }
        if (freelineOverlayLayer != null && freelineOverlayLayer.isDrawingEnabled()) {
            deactivateFreelineMode();
            return;
        }
        displayExitConfirmationModal();
    }

    /**
     * Tag on each sticker container: the source file, whether it animates, and the child view
     * whose bounds the export uses.
     */
    private static class OverlayStickerMetadata {
        final File file;
        final boolean isGif;
        final View childView;
        OverlayStickerMetadata(File file, boolean isGif, View childView) {
            this.file = file;
            this.isGif = isGif;
            this.childView = childView;
        }
    }

    /**
     * Receives the resolved value of a dynamic effect slider.
     */
    private interface OnSliderChange {
        void onChange(int newValue);
    }

    @Override
    protected void onDestroy() {

        // The token bump makes any running worker delete its output instead of changing state.
        effectPreviewToken.incrementAndGet();
        if (activeEffectPreviewThread != null && activeEffectPreviewThread.isAlive()) {
            activeEffectPreviewThread.interrupt();
        }
        stopPreviewAudioSample();
        // Preview files are removed here; committed sources remain in the cache directory.
        if (previewVideoSampleFile != null && previewVideoSampleFile.exists()) {
            previewVideoSampleFile.delete();
        }
        if (previewAudioSampleFile != null && previewAudioSampleFile.exists()) {
            previewAudioSampleFile.delete();
        }
        haltPlaybackProcesses();
        textElementList.clear();
        stickerElementList.clear();
        super.onDestroy();
    }

    /**
     * Plays a GIF in a loop with android.graphics.Movie, scaled to fit and centred, and redraws
     * itself about every 35 ms.
     */
    public static class ContinuousGifView extends View {
        private Movie movieInstance;
        private long animStartTime = 0;
        private final Paint filterPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        public ContinuousGifView(Context ctx, File file) {
            super(ctx);
            // Movie draws through a software canvas, hence the software layer.
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            if (file != null && file.exists()) {
                // Reads the whole file into memory and then decodes it; on failure movieInstance
                // stays null and the view draws nothing.
                try (FileInputStream fis = new FileInputStream(file);
                     ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
                    byte[] buffer = new byte[8192];
                    int len;
                    while ((len = fis.read(buffer)) != -1) baos.write(buffer, 0, len);
                    byte[] bytes = baos.toByteArray();
                    movieInstance = Movie.decodeByteArray(bytes, 0, bytes.length);
                    // The animation clock starts when the file is decoded.
                    animStartTime = SystemClock.uptimeMillis();
                } catch (Throwable ignored) { }
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (movieInstance == null) return;
            int duration = movieInstance.duration();
            // A duration of zero becomes 1000 ms, so the modulo below never divides by zero.
            if (duration <= 0) duration = 1000;
            long now = SystemClock.uptimeMillis();
            // Elapsed time wraps by the duration: 2500 ms into a 1000 ms GIF shows frame time 500.
            int currentFrameTime = (int) ((now - animStartTime) % duration);
            movieInstance.setTime(currentFrameTime);

            int w = getWidth();
            int h = getHeight();
            int movieW = movieInstance.width() > 0 ? movieInstance.width() : w;
            int movieH = movieInstance.height() > 0 ? movieInstance.height() : h;

            if (w > 0 && h > 0) {
                canvas.save();

                // Fit-centre: a 300x300 view with a 200x100 GIF scales by 1.5 to 300x150 and
                // shifts down 75 px.
                float scale = Math.min((float) w / movieW, (float) h / movieH);

                float dx = (w - movieW * scale) / 2f;
                float dy = (h - movieH * scale) / 2f;

                canvas.translate(dx, dy);
                canvas.scale(scale, scale);

                movieInstance.draw(canvas, 0, 0, filterPaint);
                canvas.restore();
            }
            // Schedules the next frame even when nothing changed, which keeps the GIF animated.
            postInvalidateDelayed(35);
        }
    }

    /**
     * Two-knob range slider over a duration, stored as start and end ratios in 0..1. The knobs
     * move on their own with a 500 ms minimum gap, the selected window can be dragged or recentred
     * by tapping outside it, and the change listener fires on every move while the commit listener
     * fires once per gesture that moved.
     */
    public static class DualRangeSliderView extends View {

        /**
         * Called on every range change during a gesture.
         */
        public interface OnRangeChangeListener {
            void onRangeChanged(long startMs, long endMs);
        }

        /**
         * Called once when a gesture that moved something ends.
         */
        public interface OnRangeCommitListener {
            void onRangeCommitted(long startMs, long endMs);
        }

        /**
         * Fractions of totalDurationMs; endRatio stays at or above startRatio.
         */
        private float startRatio = 0f;
        private float endRatio = 1f;
        /**
         * At least 1000 ms once the constructor has set it.
         */
        private long totalDurationMs = 10000;

        private OnRangeChangeListener listener;
        private OnRangeCommitListener commitListener;

        private final Paint pTrack = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint pSelected = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint pKnob = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint pBorder = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint pCenterLine = new Paint(Paint.ANTI_ALIAS_FLAG);

        /**
         * Reused by onDraw so no rect is allocated for these on each frame.
         */
        private final RectF trackRect = new RectF();
        private final RectF selectedRect = new RectF();

        private final float density;
        // 0 = none, 1 = start knob, 2 = end knob, 3 = whole selected window
        private int activeTouch = 0;

        /**
         * Set by any move or recentring tap; a touch without it commits nothing.
         */
        private boolean hasMoved = false;

        public DualRangeSliderView(Context ctx, long durationMs, long initialStartMs, long initialEndMs, OnRangeChangeListener listener, OnRangeCommitListener commitListener) {
            super(ctx);
            this.density = ctx.getResources().getDisplayMetrics().density;
            // Durations under 1000 ms are widened to 1000.
            this.totalDurationMs = Math.max(durationMs, 1000);
            this.listener = listener;
            this.commitListener = commitListener;

            // The initial positions are clamped to 0..1, with the end no earlier than the start.
            this.startRatio = Math.max(0f, Math.min(1f, (float) initialStartMs / this.totalDurationMs));
            this.endRatio = Math.max(this.startRatio, Math.min(1f, (float) initialEndMs / this.totalDurationMs));

            pTrack.setColor(Color.parseColor("#334B5563"));
            pTrack.setStyle(Paint.Style.FILL);

            pSelected.setColor(Color.parseColor("#4D00D2C4"));
            pSelected.setStyle(Paint.Style.FILL);

            pKnob.setColor(Color.parseColor("#00D2C4"));
            pKnob.setStyle(Paint.Style.FILL);

            pBorder.setColor(Color.WHITE);
            pBorder.setStyle(Paint.Style.STROKE);
            pBorder.setStrokeWidth(2 * density);

            pCenterLine.setColor(Color.WHITE);
            pCenterLine.setStrokeWidth(2 * density);
            pCenterLine.setStrokeCap(Paint.Cap.ROUND);
        }

        public DualRangeSliderView(Context ctx, long durationMs, long initialStartMs, long initialEndMs, OnRangeChangeListener listener) {
            // Variant without a commit listener.
            this(ctx, durationMs, initialStartMs, initialEndMs, listener, null);
        }

        /**
         * Turns the ratio back into ms: 0.25 of 12000 gives 3000.
         */
        public long getStartMs() { return (long) (startRatio * totalDurationMs); }
        public long getEndMs() { return (long) (endRatio * totalDurationMs); }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            int w = getWidth(); int h = getHeight();
            if (w <= 0 || h <= 0) return;

            // The track is inset 12 dp on each side, takes 65% of the height and is centred
            // vertically; the knobs are 24 dp wide and extend 4 dp past the track.
            float paddingHorizontal = 24f * density;
            float lineHeight = h * 0.65f;
            float lineY = (h - lineHeight) / 2f;
            float lineYBottom = lineY + lineHeight;

            trackRect.set(paddingHorizontal / 2f, lineY, w - paddingHorizontal / 2f, lineYBottom);
            canvas.drawRoundRect(trackRect, 8f * density, 8f * density, pTrack);

            float availableWidth = w - paddingHorizontal;
            // Knob positions use the same inset and width as onTouchEvent, so touches and drawing
            // agree.
            float startX = (paddingHorizontal / 2f) + (startRatio * availableWidth);
            float endX = (paddingHorizontal / 2f) + (endRatio * availableWidth);

            selectedRect.set(startX, lineY, endX, lineYBottom);
            canvas.drawRect(selectedRect, pSelected);
            canvas.drawRect(selectedRect, pBorder);

            float knobWidth = paddingHorizontal;
            RectF knobLeft = new RectF(startX - knobWidth / 2f, lineY - (4f * density), startX + knobWidth / 2f, lineYBottom + (4f * density));
            canvas.drawRoundRect(knobLeft, 6f * density, 6f * density, pKnob);

            float linePadding = 4f * density;
            canvas.drawLine(startX, lineY + linePadding, startX, lineYBottom - linePadding, pCenterLine);

            RectF knobRight = new RectF(endX - knobWidth / 2f, lineY - (4f * density), endX + knobWidth / 2f, lineYBottom + (4f * density));
            canvas.drawRoundRect(knobRight, 6f * density, 6f * density, pKnob);

            canvas.drawLine(endX, lineY + linePadding, endX, lineYBottom - linePadding, pCenterLine);
        }

        @Override
        public boolean onTouchEvent(MotionEvent e) {
            // The touch x becomes a ratio over the inset track, clamped to 0..1.
            int w = getWidth();
            float paddingHorizontal = 24f * density;
            float availableWidth = w - paddingHorizontal;
            if (availableWidth <= 0) return false;

            float touchX = e.getX();
            float touchRatio = Math.max(0f, Math.min(1f, (touchX - (paddingHorizontal / 2f)) / availableWidth));

            float startX = (paddingHorizontal / 2f) + (startRatio * availableWidth);
            float endX = (paddingHorizontal / 2f) + (endRatio * availableWidth);
            // Each knob's hit zone reaches 36 dp to either side.
            float touchSlop = 36f * density;

            switch (e.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    hasMoved = false;
                    // When both knobs are in reach, a touch on or left of the start knob takes it,
                    // and any other touch takes the end knob.
                    if (Math.abs(touchX - startX) <= touchSlop && Math.abs(touchX - endX) <= touchSlop) {
                        activeTouch = touchX <= startX ? 1 : 2;
                    } else if (Math.abs(touchX - startX) <= touchSlop) {
                        activeTouch = 1;
                    } else if (Math.abs(touchX - endX) <= touchSlop) {
                        activeTouch = 2;
                    } else if (touchX > startX && touchX < endX) {
                        activeTouch = 3;
                    } else {
                        // Tap outside the selection: center the window on the touch point
                        float windowWidth = endRatio - startRatio;
                        // Recentres the window on the touch, clamped to the track, and counts as a
                        // move so the release commits it; a 0.2 window tapped at 0.95 becomes
                        // 0.8..1.0.
                        startRatio = Math.max(0f, Math.min(1f - windowWidth, touchRatio - (windowWidth / 2f)));
                        endRatio = startRatio + windowWidth;
                        activeTouch = 3;
                        hasMoved = true;
                        invalidate();
                        if (listener != null) listener.onRangeChanged(getStartMs(), getEndMs());
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    hasMoved = true;
                    // The 500 ms minimum window as a ratio: 0.05 for a 10000 ms clip.
                    float minDurationRatio = 500f / totalDurationMs;
                    if (activeTouch == 1) {
                        startRatio = Math.max(0f, Math.min(touchRatio, endRatio - minDurationRatio));
                    } else if (activeTouch == 2) {
                        endRatio = Math.min(1f, Math.max(touchRatio, startRatio + minDurationRatio));
                    } else if (activeTouch == 3) {
                        float windowWidth = endRatio - startRatio;
                        // The dragged window centres on the finger rather than keeping the grab
                        // offset, clamped to 0..1.
                        startRatio = Math.max(0f, Math.min(1f - windowWidth, touchRatio - (windowWidth / 2f)));
                        endRatio = startRatio + windowWidth;
                    }
                    invalidate();
                    if (listener != null) listener.onRangeChanged(getStartMs(), getEndMs());
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Up and cancel both end the gesture, and the range is committed only if
                    // something moved.
                    activeTouch = 0;
                    if (hasMoved && commitListener != null) {
                        commitListener.onRangeCommitted(getStartMs(), getEndMs());
                    }
                    hasMoved = false;
                    break;
            }
            return true;
        }
    }

}
