package com.evdedex;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import java.util.Locale;

/**
 * Editor screen that keeps the current trim range, speed and color settings and opens a modal
 * dialog to edit each of them. Every dialog previews on release and renders for real only on
 * Apply.
 */
public class VideoEditorCanvasActivity extends AppCompatActivity {

    private Button btnVideoPlayPause;

    private MediaPlayer videoPlaybackEngine = null;
    private long totalMediaDurationMs = 0;
    private long trimRangeStartMs = 0;
    /**
     * A value not greater than trimRangeStartMs means no end has been chosen, and the trim dialog
     * then uses the full duration.
     */
    private long trimRangeEndMs = 0;

    /**
     * Brightness 0 and contrast 1.0 are the neutral values. The brightness dialog keeps brightness
     * within -100..+100 and contrast within 0.5..2.0.
     */
    private float currentBrightnessLevel = 0.0f;
    private float currentContrastLevel = 1.0f;
    private float videoPlaybackSpeedMultiplier = 1.0f;

    private boolean isPlaybackEngineReady = false;

    /**
     * Bound to the main looper so that the posted preview runnables run on the UI thread, where
     * the views and the player are touched.
     */
    private final Handler trimPreviewHandler = new Handler(Looper.getMainLooper());
    private Runnable trimPreviewStopRunnable = null;

    private void displayVideoSpeedDialog() {
        Dialog speedDialog = new Dialog(this);
        speedDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Not cancelable, so the dialog closes only through Cancel or Apply. Those buttons restore
        // or commit the state, and a back press would skip both.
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

        // Taken before any drag so that Cancel can put the speed back. The listener below writes
        // the field live.
        final float initialSpeed = videoPlaybackSpeedMultiplier;
        final TextView tvSpeedVal = new TextView(this);
        float initialSliderValue = speedMultiplierToSliderValue(videoPlaybackSpeedMultiplier);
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
                // Only user drags write the field. Programmatic progress changes update the label
                // only.
                if (fromUser) {
                    videoPlaybackSpeedMultiplier = speedMultiplier;
                }
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override public void onStopTrackingTouch(SeekBar seekBar) {
                // Brightness and contrast are passed as neutral 0 and 1.0, so the preview shows
                // the speed change alone. It runs once per release, not once per progress step.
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
        // Order matters here. The speed is restored first, then any running preview is cancelled,
        // and only then is normal playback rebuilt.
        btnCancel.setOnClickListener(v -> {
            videoPlaybackSpeedMultiplier = initialSpeed;
            speedDialog.dismiss();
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
            // Renders with neutral brightness and contrast. The trim apply, in contrast, passes
            // the current levels.
            renderVideoEffect(true, videoPlaybackSpeedMultiplier, 0.0f, 1.0f, "Applying video speed, please wait...", "Speed applied: " + videoPlaybackSpeedMultiplier + "x");
        });
        btnRow.addView(btnDone, new LinearLayout.LayoutParams((int) (110 * density), (int) (44 * density)));

        layout.addView(btnRow);
        speedDialog.setContentView(layout);
        if (speedDialog.getWindow() != null) {
            speedDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Uses 88% of the screen width. getWindow() is checked for null before use.
            speedDialog.getWindow().setLayout((int) (getResources().getDisplayMetrics().widthPixels * 0.88), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        speedDialog.show();
    }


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

        // Floors the slider span at one second so it still has a usable range when the duration is
        // 0. For example, a duration of 0 gives a slider of 0..1000 ms.
        long maxTotalDuration = Math.max(1000, totalMediaDurationMs);
        // One-element arrays let the lambdas below change values that must stay effectively final.
        long[] selectedStart = {trimRangeStartMs};
        // With no valid end stored, the selection opens covering the whole clip.
        long[] selectedEnd = {(trimRangeEndMs > trimRangeStartMs) ? trimRangeEndMs : maxTotalDuration};

        TextView tvRange = new TextView(this);
        tvRange.setText(String.format(Locale.US, "Range: %.1fs - %.1fs (Durasi: %.1fs)", selectedStart[0] / 1000f, selectedEnd[0] / 1000f, (selectedEnd[0] - selectedStart[0]) / 1000f));
        tvRange.setTextColor(Color.parseColor("#00D2C4")); tvRange.setTextSize(13.5f);
        tvRange.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        tvRange.setGravity(Gravity.CENTER); tvRange.setPadding(0, (int) (12 * density), 0, (int) (14 * density));
        contentStack.addView(tvRange);

        Runnable[] previewSeekRunnable = {null};
        // These are the same arrays under other names, so slider updates are visible to the Apply
        // handler.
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
                // Debounce: a pending preview is dropped and a new one is posted 120 ms later.
                // Only the last range given within 120 ms reaches previewTrimRangePlayback.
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
        // Trim fields are written only on Apply, so Cancel has nothing to restore. It only drops a
        // pending preview stop.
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
            // The selection is committed to the fields only at this point.
            trimRangeStartMs = selectedStartFinal[0];
            trimRangeEndMs = selectedEndFinal[0];
            modalDialog.dismiss();
            // Playback is halted and the play glyph shown before either branch, so both branches
            // start from a stopped state.
            haltPlaybackProcesses();
            if (btnVideoPlayPause != null) btnVideoPlayPause.setText("\u25B6");
            // Allows 50 ms of slack at the end. For a 12000 ms clip, an end of 11960 still counts
            // as the full range and skips rendering.
            boolean fullRange = (trimRangeStartMs <= 0 && trimRangeEndMs >= maxTotalDurationFinal - 50);
            if (fullRange) {
                if (videoPlaybackEngine != null && isPlaybackEngineReady) {
                    // Any failure while restarting is ignored, which leaves the player stopped
                    // with the play glyph shown.
                    try { videoPlaybackEngine.seekTo(0); videoPlaybackEngine.start(); if (btnVideoPlayPause != null) btnVideoPlayPause.setText("\u275A\u275A"); } catch (Throwable t) {}
                }
                GlassDialog.showTransientInfo(this, "Trim range unchanged");
                return;
            }
            // Keeps the current speed and color levels so that the trim render does not reset
            // them.
            renderVideoEffect(true, videoPlaybackSpeedMultiplier, currentBrightnessLevel, currentContrastLevel,
                "Applying trim, please wait...", "Trim applied");
        });
        buttonRow.addView(btnApply, new LinearLayout.LayoutParams((int) (120 * density), (int) (44 * density)));
        contentStack.addView(buttonRow);

        modalDialog.setContentView(contentStack);
        if (modalDialog.getWindow() != null) { modalDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); modalDialog.getWindow().setLayout((int) (getResources().getDisplayMetrics().widthPixels * 0.90), ViewGroup.LayoutParams.WRAP_CONTENT); }
        modalDialog.show();
    }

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

        // Copies kept so that Cancel can undo the live edits made by the listener.
        float backupBrightness = currentBrightnessLevel;
        float backupContrast = currentContrastLevel;

        final TextView tvBrightnessVal = new TextView(this); tvBrightnessVal.setText("Brightness: " + (int)currentBrightnessLevel); tvBrightnessVal.setTextColor(Color.WHITE); tvBrightnessVal.setTextSize(13f); tvBrightnessVal.setPadding(0, (int) (12 * density), 0, (int) (4 * density)); contentStack.addView(tvBrightnessVal);
        // Progress 0..200 maps to brightness -100..+100, so progress equals level + 100. For
        // example, 0 maps to 100.
        SeekBar sbBrightness = new SeekBar(this); sbBrightness.setMax(200); sbBrightness.setProgress((int) (currentBrightnessLevel + 100.0f)); contentStack.addView(sbBrightness);
        final TextView tvContrastVal = new TextView(this); tvContrastVal.setText(String.format(Locale.US, "Contrast: %.2fx", currentContrastLevel)); tvContrastVal.setTextColor(Color.WHITE); tvContrastVal.setTextSize(13f); tvContrastVal.setPadding(0, (int) (12 * density), 0, (int) (4 * density)); contentStack.addView(tvContrastVal);
        // Progress 0..150 maps to contrast 0.5..2.0, so progress equals (level - 0.5) * 100. For
        // example, 1.0 maps to 50.
        SeekBar sbContrast = new SeekBar(this); sbContrast.setMax(150); sbContrast.setProgress((int) ((currentContrastLevel - 0.5f) * 100.0f)); contentStack.addView(sbContrast);

        SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
            // One listener serves both bars, so both levels are re-read from both bars whichever
            // one moved. There is no fromUser check, so programmatic changes also write the
            // fields.
            @Override public void onProgressChanged(SeekBar s, int p, boolean fu) {
                currentBrightnessLevel = sbBrightness.getProgress() - 100;
                currentContrastLevel = sbContrast.getProgress() / 100.0f + 0.5f;
                tvBrightnessVal.setText("Brightness: " + (int)currentBrightnessLevel);
                tvContrastVal.setText(String.format(Locale.US, "Contrast: %.2fx", currentContrastLevel));
            }
            @Override public void onStartTrackingTouch(SeekBar s) {}
            @Override public void onStopTrackingTouch(SeekBar s) {
                // Speed is fixed at 1.0 so that the preview shows only the color change.
                renderVideoEffect(false, 1.0f, currentBrightnessLevel, currentContrastLevel, "Rendering brightness preview, please wait...", null);
            }
        };
        sbBrightness.setOnSeekBarChangeListener(listener); sbContrast.setOnSeekBarChangeListener(listener);

        LinearLayout buttonRow = new LinearLayout(this); buttonRow.setOrientation(LinearLayout.HORIZONTAL); buttonRow.setGravity(Gravity.CENTER); buttonRow.setPadding(0, (int) (18 * density), 0, 0);
        Button btnCancel = new Button(this); btnCancel.setText("Cancel"); btnCancel.setTextColor(Color.WHITE); btnCancel.setBackground(com.evdedex.GlassDialog.get3DBlueButtonDrawable(this, true));
        // Values are restored first, then the preview is cancelled and the live filters are
        // reapplied with the restored values, before playback is rebuilt.
        btnCancel.setOnClickListener(v -> { currentBrightnessLevel = backupBrightness; currentContrastLevel = backupContrast; cancelActiveVideoEffectPreview(); refreshLiveColorFilters(); modalDialog.dismiss(); initiatePlaybackPipeline(); });
        buttonRow.addView(btnCancel, new LinearLayout.LayoutParams((int) (110 * density), (int) (44 * density)));
        View spacer = new View(this); buttonRow.addView(spacer, new LinearLayout.LayoutParams((int) (14 * density), 1));

        Button btnApply = new Button(this); btnApply.setText("Apply"); btnApply.setTextColor(Color.WHITE); btnApply.setBackground(com.evdedex.GlassDialog.get3DBlueButtonDrawable(this, true));
        btnApply.setOnClickListener(v -> {
            modalDialog.dismiss();
            // Renders at speed 1.0 rather than at videoPlaybackSpeedMultiplier.
            renderVideoEffect(true, 1.0f, currentBrightnessLevel, currentContrastLevel, "Applying brightness & contrast, please wait...", "Brightness & Contrast Applied");
        });
        buttonRow.addView(btnApply, new LinearLayout.LayoutParams((int) (110 * density), (int) (44 * density)));
        contentStack.addView(buttonRow);
        modalDialog.setContentView(contentStack);
        if (modalDialog.getWindow() != null) { modalDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); modalDialog.getWindow().setLayout((int) (getResources().getDisplayMetrics().widthPixels * 0.88), ViewGroup.LayoutParams.WRAP_CONTENT); }
        modalDialog.show();
    }
}
