package com.evdedex;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import java.io.File;
import java.io.FileInputStream;
import java.util.concurrent.atomic.AtomicInteger;

public class VideoEditorCanvasActivity extends AppCompatActivity {

    /**
     * Volatile because it may be read off the main thread while the UI thread sets it.
     */
    private volatile boolean isVideoPausedByUser = false;
    private Button btnVideoPlayPause;

    private File videoSourceAssetFile = null;
    private File previewVideoSampleFile = null;
    private boolean isVideoSamplePreviewActive = false;
    private boolean isVideoSampleAudioMuxed = false;
    private long activeVideoSampleDurationMs = 0;
    private MediaPlayer previewAudioSamplePlayer = null;
    private FileInputStream previewAudioSampleStream = null;
    /**
     * Generation counter for effect previews. Each cancel increments it, and results tagged with
     * an older value are treated as stale.
     */
    private final AtomicInteger effectPreviewToken = new AtomicInteger();
    private Thread activeEffectPreviewThread = null;

    private long totalMediaDurationMs = 0;
    private long trimRangeStartMs = 0;
    private long trimRangeEndMs = 0;
    /**
     * Fallback size and rotation, used until probing succeeds or when metadata lacks these keys.
     */
    private int videoNativeWidthPx = 720;
    private int videoNativeHeightPx = 1280;
    private int videoNativeRotationDeg = 0;

    private float audioVolumeMultiplier = 1.0f;
    private int audioEchoDelayMs = 0;
    private float audioEchoDecayFactor = 0.0f;
    /**
     * Five EQ gains, index 0..4 mapped to the 60 Hz, 250 Hz, 1 kHz, 4 kHz and 12 kHz bands in
     * buildDspParamsFromEditorState.
     */
    private final int[] graphicEqBandGains = new int[]{0, 0, 0, 0, 0};

    private FreehandDrawingView freelineOverlayLayer;
    private LinearLayout toolSelectorTray;

    /**
     * Pauses playback, shows a blocking spinner, then runs onEffectReady on the main thread and
     * dismisses the spinner. onEffectReady may be null; the dialog is still shown and dismissed.
     */
    private void showApplyingEffectDialog(Runnable onEffectReady) {
        // The paused flag is set before playback is halted, and the button shows the play glyph,
        // so the player reads as paused while the effect runs.
        isVideoPausedByUser = true;
        haltPlaybackProcesses();
        if (btnVideoPlayPause != null) btnVideoPlayPause.setText("▶");

        Dialog busyDialog = new Dialog(this);
        busyDialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        // Neither back nor an outside touch can close the dialog; only the delayed task dismisses
        // it.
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
            // The dialog is 80% of the screen width, e.g. 864 px on a 1080 px wide screen.
            busyDialog.getWindow().setLayout((int)(getResources().getDisplayMetrics().widthPixels * 0.8), FrameLayout.LayoutParams.WRAP_CONTENT);
        }
        // show() can throw if the window is no longer valid. The failure is swallowed and the
        // delayed task still runs.
        try { busyDialog.show(); } catch (Throwable ignored) {}

        // Delay so the dialog is drawn before the effect runs on the main thread
        new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(() -> {
            if (onEffectReady != null) {
                // Any error from the effect is swallowed, so the dismiss below always runs and the
                // spinner cannot stay up.
                try { onEffectReady.run(); } catch (Throwable ignored) {}
            }
            try { busyDialog.dismiss(); } catch (Throwable ignored) {}
        }, 350);
    }

    /**
     * Builds the tool tray at 78% of screen width and 72% of height, anchored bottom-start above
     * an 80 dp margin. Every item hides the tray before acting.
     */
    private LinearLayout assembleToolSelectorTray(boolean isDark, float density) {
        LinearLayout trayContainer = new LinearLayout(this);
        trayContainer.setOrientation(LinearLayout.VERTICAL);

        trayContainer.setBackground(AppPanels.getFlatGlass(this, isDark));

        int widthPx = (int)(getResources().getDisplayMetrics().widthPixels * 0.78);
        int maxTrayH = (int)(getResources().getDisplayMetrics().heightPixels * 0.72);

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(widthPx, maxTrayH);
        layoutParams.gravity = Gravity.START | Gravity.BOTTOM;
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
        // mutate() gives this icon its own state, so the tint does not change other users of the
        // same resource drawable.
        if (textIcon != null) textIcon.mutate().setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        LinearLayout btnAddText = buildToolMenuItem("Add Text", textIcon, isDark, itemParams, iconDimension);
        itemsLinearStack.addView(btnAddText);
        btnAddText.setOnClickListener(v -> { toolSelectorTray.setVisibility(View.GONE); spawnDraggableText(); });

        LinearLayout btnAddFreeline = buildToolMenuItem("Add Freeline", StatusCanvasDialogHelper.getAddFreelineVectorDrawable(this, accentColor), isDark, itemParams, iconDimension);
        itemsLinearStack.addView(btnAddFreeline);
        btnAddFreeline.setOnClickListener(v -> { 
            toolSelectorTray.setVisibility(View.GONE); 
            // Without an overlay layer, the freeline dialog starts at 1 dp, red, pattern 0.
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
            // The flag is set before the picker opens and is cleared only when the picker callback
            // runs, whether or not a file was chosen.
            ChatActivity.isExternalIntentActive = true;
            UIManager.openFilePicker(this, "STICKER", "Select Image or GIF as Overlay", overlayFile -> {
                ChatActivity.isExternalIntentActive = false;
                // A null or deleted pick is ignored, and no overlay is added.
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
                // A null or deleted pick leaves the current soundtrack unchanged.
                if (audioFile != null && audioFile.exists()) {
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
     * Builds one tray row with icon and label, using the shared layout params passed in.
     */
    private LinearLayout buildToolMenuItem(String text, Drawable icon, boolean isDark, LinearLayout.LayoutParams lp, int iconSize) {
        LinearLayout itemLayout = new LinearLayout(this);
        itemLayout.setOrientation(LinearLayout.HORIZONTAL);
        itemLayout.setGravity(Gravity.CENTER_VERTICAL);
        // These paddings are raw pixels and are not scaled by density like the tray's spacing.
        itemLayout.setPadding(16, 8, 16, 8);
        itemLayout.setBackground(AppPanels.getShadowGlassMenuBg(this, isDark));
        itemLayout.setLayoutParams(lp);

        ImageView iv = new ImageView(this);
        if (icon != null) iv.setImageDrawable(icon);
        itemLayout.addView(iv, new LinearLayout.LayoutParams(iconSize, iconSize));

        TextView tv = new TextView(this);
        tv.setText(text);
        // The red text depends on this exact label, so renaming the cancel item drops its color.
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
     * Reads duration, size and rotation on a worker thread and writes the fields from that thread.
     * If videoSourceAssetFile is null or unreadable, the error is only logged. Fields not yet
     * reached keep their previous values.
     */
    private void probeVideoCharacteristics() {
        new Thread(() -> {
            MediaMetadataRetriever metaProbe = null;
            try {
                metaProbe = new MediaMetadataRetriever();
                metaProbe.setDataSource(videoSourceAssetFile.getAbsolutePath());

                String strDur = metaProbe.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                // If duration metadata is missing, the old total is kept and the trim range is
                // reset to span it.
                if (strDur != null) totalMediaDurationMs = Long.parseLong(strDur);
                trimRangeStartMs = 0;
                trimRangeEndMs = totalMediaDurationMs;

                String strW = metaProbe.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                String strH = metaProbe.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                String strRot = metaProbe.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);

                videoNativeWidthPx = strW != null ? Integer.parseInt(strW) : 720;
                videoNativeHeightPx = strH != null ? Integer.parseInt(strH) : 1280;
                // Normalizes any rotation into 0..359, e.g. -90 becomes (-90 + 360) % 360 = 270
                // and 450 becomes 90.
                videoNativeRotationDeg = strRot != null ? (Integer.parseInt(strRot) % 360 + 360) % 360 : 0;
            } catch (Throwable err) {
                Log.w("VideoEditorCanvas", "Probing video error: " + err.getMessage());
            } finally {
                // The retriever is released on every path, including after a failed setDataSource.
                if (metaProbe != null) { try { metaProbe.release(); } catch (Throwable ignored) {} }
            }
        }).start();
    }

    /**
     * A preview result applies only if its token is still the newest and the activity is neither
     * finishing nor destroyed.
     */
    private boolean isEffectPreviewCurrent(int token) {
        return token == effectPreviewToken.get() && !isFinishing() && !isDestroyed();
    }

    /**
     * Show errors are swallowed; the caller closes the returned dialog with dismissDialogSafely.
     */
    private Dialog showEffectBusyDialog(String message) {
        Dialog dialog = StatusCanvasDialogHelper.showProcessingDialog(this, message);
        try { dialog.show(); } catch (Throwable ignored) {}
        return dialog;
    }

    /**
     * Null-tolerant, and it dismisses only a showing dialog, so calling it twice or on a dead
     * window is harmless.
     */
    private void dismissDialogSafely(Dialog dialog) {
        if (dialog == null) return;
        try {
            if (dialog.isShowing()) dialog.dismiss();
        } catch (Throwable ignored) {}
    }

    /**
     * The player is stopped, reset and released before the stream it reads is closed. Both fields
     * are nulled, so calling this again does nothing.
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
     * Deletes the temporary preview file and resets every sample flag, so no stale duration or mux
     * state survives.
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
     * The token is bumped first, so a worker that ignores the interrupt still sees itself as stale
     * through isEffectPreviewCurrent. The join waits at most 200 ms on the calling thread. After
     * that the preview is cleared even if the worker is still alive.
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
     * Any previous sample is always stopped first, so at most one sample player exists. A null or
     * missing file leaves nothing playing.
     */
    private void playPreviewAudioSample(File sampleFile) {
        stopPreviewAudioSample();
        if (sampleFile == null || !sampleFile.exists()) return;
        try {
            previewAudioSamplePlayer = new MediaPlayer();
            // The stream stays open in a field because the player reads through its file
            // descriptor. It is closed only in stopPreviewAudioSample.
            previewAudioSampleStream = new FileInputStream(sampleFile);
            previewAudioSamplePlayer.setDataSource(previewAudioSampleStream.getFD());
            previewAudioSamplePlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            previewAudioSamplePlayer.setLooping(true);
            previewAudioSamplePlayer.setOnPreparedListener(mp -> { try { mp.start(); } catch (Throwable ignored) {} });
            // Returning true marks the error as handled, so MediaPlayer does not also report
            // completion.
            previewAudioSamplePlayer.setOnErrorListener((mp, what, extra) -> true);
            // Preparation is asynchronous, and playback starts in the prepared listener.
            previewAudioSamplePlayer.prepareAsync();
        } catch (Throwable t) {
            Log.e("VideoEditorCanvas", "Audio sample playback error: " + t.getMessage());
            // Releases a partly built player and stream after a failure.
            stopPreviewAudioSample();
        }
    }

    /**
     * Copies the current audio settings into a fresh params object, with EQ bands taken in array
     * order 0..4.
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
}
