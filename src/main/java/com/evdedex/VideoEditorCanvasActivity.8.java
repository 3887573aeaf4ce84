package com.evdedex;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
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

public class VideoEditorCanvasActivity extends AppCompatActivity {
    private float audioVolumeMultiplier = 1.0f;
    private int audioEchoDelayMs = 0;
    private float audioEchoDecayFactor = 0.0f;

    private final int[] graphicEqBandGains = {0, 0, 0, 0, 0};

    private void displayAudioBoosterDialog() {
        final Dialog d = new Dialog(this);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Not cancelable, so Back or an outside tap cannot close the dialog. The user must leave
        // through Cancel, which restores the snapshot, or through Apply.
        d.setCancelable(false);
        float m = getResources().getDisplayMetrics().density;
        final LinearLayout lay = new LinearLayout(this);
        lay.setOrientation(LinearLayout.VERTICAL);
        // Padding is in dp scaled by density. For example, at density 2.0, 20 dp becomes 40 px.
        lay.setPadding((int)(20 * m), (int)(22 * m), (int)(20 * m), (int)(22 * m));
        lay.setBackground(AppPanels.getFlatGlass(this, true));

        TextView title = new TextView(this);
        title.setText("Audio Volume Booster");
        title.setTextSize(17f);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setTextColor(Color.WHITE);
        title.setGravity(Gravity.CENTER);
        lay.addView(title);

        // Snapshot for Cancel. The slider writes straight into audioVolumeMultiplier, so this copy
        // is the only record of the value before editing.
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
        // The bar covers multipliers 1.0 to 3.0 in steps of 0.01. For example, 1.5 gives progress
        // 50. A multiplier below 1.0 cannot be shown on this bar.
        sb.setProgress((int)((audioVolumeMultiplier - 1.0f) * 100));
        lay.addView(sb);

        sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar s, int p, boolean f) {
                // Inverse of the setProgress mapping. For example, p = 150 gives 2.5, shown as
                // "Volume: 250%".
                audioVolumeMultiplier = 1.0f + (p / 100f);
                vt.setText(String.format(Locale.US, "Volume: %d%%", (int)(audioVolumeMultiplier * 100)));
            }
            @Override public void onStartTrackingTouch(SeekBar s) {}
            // Preview renders only when the finger lifts, not on every progress step.
            @Override public void onStopTrackingTouch(SeekBar s) {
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
            // Restore the field before restarting playback so the pipeline picks up the original
            // multiplier.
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
            // Apply commits whatever the fields hold now; nothing is restored.
            applyAudioEffectAsNewSource("Volume Booster Applied");
        });
        bRow.addView(bDone, new LinearLayout.LayoutParams((int)(110 * m), (int)(44 * m)));
        lay.addView(bRow);

        d.setContentView(lay);
        if (d.getWindow() != null) {
            d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // The dialog is 88% of the screen width and as tall as its content.
            d.getWindow().setLayout((int) (getResources().getDisplayMetrics().widthPixels * 0.88), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        d.show();
    }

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

        // Both echo values are snapshotted because both sliders write the fields live.
        final int initialDms = audioEchoDelayMs;
        final float initialDf = audioEchoDecayFactor;

        final TextView dt = new TextView(this);
        dt.setText("Echo Delay: " + audioEchoDelayMs + " ms");
        dt.setTextColor(Color.WHITE);
        dt.setTextSize(13f);
        dt.setPadding(0, (int)(12*m), 0, (int)(4*m));
        lay.addView(dt);

        final SeekBar dsb = new SeekBar(this);
        // Echo delay ranges from 0 to 500 ms, one millisecond per step.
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
        // Decay is capped at 80, so the factor stays between 0.0 and 0.8. For example, progress 35
        // gives 0.35, shown as 35%.
        fsb.setMax(80);
        fsb.setProgress((int)(audioEchoDecayFactor * 100));
        lay.addView(fsb);

        SeekBar.OnSeekBarChangeListener lis = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar s, int p, boolean f) {
                // One listener serves both bars, so it reads both of them whichever one moved.
                // That keeps both fields and labels in step.
                audioEchoDelayMs = dsb.getProgress();
                audioEchoDecayFactor = fsb.getProgress() / 100f;
                dt.setText("Echo Delay: " + audioEchoDelayMs + " ms");
                ft.setText(String.format(Locale.US, "Decay Feedback: %d%%", (int)(audioEchoDecayFactor * 100)));
                // Changes are pushed to the live session on every step; the rendered preview waits
                // for release.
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
            // Live settings were changed while dragging, so after restoring they are pushed again
            // before playback restarts.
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

        // Element-by-element copy, because the array is mutated in place. Keeping a reference
        // instead would leave Cancel nothing to restore.
        final int[] initialGains = { graphicEqBandGains[0], graphicEqBandGains[1], graphicEqBandGains[2], graphicEqBandGains[3], graphicEqBandGains[4] };

        final String[] labels = {"60 Hz\nBass", "250 Hz\nLow-Mid", "1 kHz\nMid", "4 kHz\nHi-Mid", "12 kHz\nTreble"};
        final TextView[] gainLabels = new TextView[5];
        final SeekBar[] seekBars = new SeekBar[5];

        LinearLayout faderRow = new LinearLayout(this);
        faderRow.setOrientation(LinearLayout.HORIZONTAL);
        faderRow.setGravity(Gravity.CENTER);
        faderRow.setPadding(0, (int)(12*m), 0, (int)(4*m));

        for (int i = 0; i < 5; i++) {
            // Final copy of the loop index so each listener writes its own band.
            final int band = i;
            LinearLayout col = new LinearLayout(this);
            col.setOrientation(LinearLayout.VERTICAL);
            col.setGravity(Gravity.CENTER_HORIZONTAL);
            // Zero width with weight 1 gives five equal columns, each 220 dp tall.
            LinearLayout.LayoutParams colL = new LinearLayout.LayoutParams(0, (int)(220 * m), 1);
            col.setLayoutParams(colL);

            final TextView stv = new TextView(this);
            // %+d always shows a sign. For example, 0 shows "+0dB" and -3 shows "-3dB".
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
            // Offset by 12 to fit the 0..24 range. For example, -3 dB gives progress 9.
            sb.setProgress(graphicEqBandGains[i] + 12);
            sb.setRotation(270f);
            seekBars[i] = sb;

            // Rotation does not change layout bounds. The track is laid out 130 dp wide, and the
            // 55 dp margins reserve vertical room for it once it stands upright.
            LinearLayout.LayoutParams l = new LinearLayout.LayoutParams((int)(130 * m), LinearLayout.LayoutParams.WRAP_CONTENT);
            l.topMargin = (int)(55 * m);
            l.bottomMargin = (int)(55 * m);
            sb.setLayoutParams(l);

            sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar s, int p, boolean f) {
                    // For example, p = 15 gives +3 dB.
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
            // Copy back every band so the live session and the restarted playback use the original
            // gains.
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
            // The equalizer is 90% of the screen width, a little wider than the other dialogs, to
            // fit five faders.
            d.getWindow().setLayout((int) (getResources().getDisplayMetrics().widthPixels * 0.9), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        d.show();
    }
}
