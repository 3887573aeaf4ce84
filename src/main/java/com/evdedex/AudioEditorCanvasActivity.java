/*
 * Runs a single-screen audio editor. It loads the audio file named by the launching intent, plays
 * it through a MediaPlayer, and offers trim, amplify, echo and equalizer dialogs that all write
 * into one shared AudioDspEngine.AudioEditParams. Each adjustment goes through renderAudioPreview,
 * which renders a clip with AudioDspEngine on a worker thread and hands the result to the UI
 * thread for playback. The Apply buttons also copy the full render into the cache as the new
 * source file, so later edits build on it. Every playback or render request takes a fresh
 * previewSessionToken value, and asynchronous callbacks drop their results when the token has
 * moved on. Saving processes the current source into a chosen folder and then either returns the
 * path to the caller or closes the editor; the nested AudioWaveformView animates a 20-bar spectrum
 * from the playback position.
 */
package com.evdedex;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.concurrent.atomic.AtomicInteger;

public class AudioEditorCanvasActivity extends AppCompatActivity {

    private static final String TAG = "AudioEditorCanvas";

    /**
     * The file every render and save reads from. It starts as the intent's file and is replaced by
     * each committed edit in promotePreviewToSource, so later edits work on audio that already
     * carries the earlier ones.
     */
    private File sourceAudioFile = null;
    /**
     * Most recent render target. It starts as active_dsp_preview.m4a and is switched to each
     * dsp_preview_<token>.m4a by renderAudioPreview; it is the only preview file onDestroy
     * deletes.
     */
    private File activePreviewWavFile = null;
    /**
     * Holds only cache copies made by promotePreviewToSource. Deleting the superseded copy can
     * therefore never remove the file the intent pointed at.
     */
    private File lastGeneratedSourceFile = null;
    /**
     * Suffix counter for edited_source_<n>.m4a. It is incremented before each copy, so every
     * commit gets a new name.
     */
    private int editGeneration = 0;

    private MediaPlayer mediaPlayer = null;
    /**
     * Kept open for as long as the player reads from its file descriptor. stopPlayback closes it
     * after releasing the player.
     */
    private FileInputStream currentAudioFis = null;

    private final AudioDspEngine.AudioEditParams dspParams = new AudioDspEngine.AudioEditParams();
    /**
     * Length of the current source in ms. It is 0 if the metadata had no duration and 30000 if
     * reading the metadata threw.
     */
    private long totalDurationMs = 0;
    /**
     * -1 means the player holds the full source. A positive value is the length of a rendered
     * clip: playDirectMediaFile uses it first as the seek bar maximum, and it stops the full-file
     * spectrum load from replacing the clip's own spectrum.
     */
    private long activePreviewDurationMs = -1L;
    private AudioDspEngine.SpectrumData activeSpectrum = null;
    private boolean isPlayerPrepared = false;
    /**
     * Volatile because worker threads read it. Every teardown path sets it to false before bumping
     * the session token.
     */
    private volatile boolean isActivityAlive = true;
    // Incremented on every new playback/render request; stale callbacks compare against it and bail out.
    private final AtomicInteger previewSessionToken = new AtomicInteger(0);
    /**
     * Guards mediaPlayer and currentAudioFis. The progress tracker, the trim watcher and the
     * prepared listener all take it before touching the player.
     */
    private final Object playerLock = new Object();
    private Thread activePreviewThread = null;

    private final Handler playbackHandler = new Handler(Looper.getMainLooper());
    private Runnable playbackRunnable = null;

    private Dialog busyBoxDialog = null;
    /**
     * Decides whether a successful save returns a result to the caller or only finishes.
     */
    private boolean isLaunchedFromChat = false;

    private FrameLayout canvasRootLayout = null;
    private LinearLayout menuTray = null;
    private ImageButton btnSandwichMenu = null;
    private AudioWaveformView waveformView = null;

    private TextView tvDurationCurrent = null;
    private SeekBar sbPlayback = null;
    private TextView tvDurationTotal = null;
    private Button btnPlayPause = null;

    private TextView tvFileName = null;
    private TextView tvSub = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HelpFloatingButtonManager.register(getApplication());

        // Back requests from the dispatcher go to the same discard confirmation as the menu's
        // Cancel & Exit row.
        getOnBackPressedDispatcher().addCallback(this, new androidx.activity.OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                AudioEditorCanvasActivity.this.handleBackPressed();
            }
        });

        isActivityAlive = true;

        // FLAG_SECURE keeps the window contents out of screenshots and off non-secure displays.
        getWindow().setFlags(
                android.view.WindowManager.LayoutParams.FLAG_SECURE,
                android.view.WindowManager.LayoutParams.FLAG_SECURE
        );

        setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setTheme(androidx.appcompat.R.style.Theme_AppCompat_NoActionBar);

        Intent intent = getIntent();
        if (intent != null) {
            String path = intent.getStringExtra("audio_file_path");
            if (path != null) {
                sourceAudioFile = new File(path);
            }
            // Counts as launched from chat when the extra is set, or when the activity was started
            // for a result, because getCallingActivity is non-null only in that case.
            isLaunchedFromChat = intent.getBooleanExtra("from_chat", false) || (getCallingActivity() != null);
        }

        // Without a readable file nothing else can run, so the editor shows a notice and leaves
        // before any UI or player exists.
        if (sourceAudioFile == null || !sourceAudioFile.exists()) {
            GlassDialog.showTransientInfo(this, "No valid audio file loaded.");
            safeExitToSettings();
            return;
        }

        // The duration must be read before buildUi, because the total-time label and the trim
        // window (dspParams.endMs) both use it.
        readAudioDuration();
        buildUi();

        activePreviewWavFile = new File(getCacheDir(), "active_dsp_preview.m4a");
        activePreviewDurationMs = -1L;
        // prepareDirectMediaFile only prepares the player. The actual autoplay comes from
        // ensureSpectrumForCurrentSource: after its five-second notice it calls
        // playDirectMediaFile again with the same token, which replaces the prepared player with
        // one that starts at 0.
        int token = previewSessionToken.incrementAndGet();
        prepareDirectMediaFile(sourceAudioFile, 0, token);
        ensureSpectrumForCurrentSource(token, true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        hideBusyBox();
        stopPlayback();
        // Leaving the foreground ends the editing session. Renders and committed edits are not
        // kept across a pause.
        if (!isFinishing()) {
            finish();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Repeats the onPause cleanup. Both helpers check for null, so a second call does nothing.
        hideBusyBox();
        stopPlayback();
    }

    /**
     * Reads the duration with MediaMetadataRetriever and releases the retriever even on failure. A
     * missing duration key leaves totalDurationMs unchanged, while any exception falls back to
     * 30000 ms.
     */
    private void readAudioDuration() {
        MediaMetadataRetriever retriever = null;
        try {
            retriever = new MediaMetadataRetriever();
            retriever.setDataSource(sourceAudioFile.getAbsolutePath());
            String durStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (durStr != null) {
                totalDurationMs = Long.parseLong(durStr);
            }
        } catch (Throwable ignored) {
            totalDurationMs = 30000L;
        } finally {
            if (retriever != null) {
                try {
                    retriever.release();
                } catch (Throwable ignored) {}
            }
        }
        // The trim window starts as the whole file, e.g. 0..184000 for a 3:04 track.
        dspParams.startMs = 0L;
        dspParams.endMs = totalDurationMs;
    }

    /**
     * Commits a rendered clip. It copies previewFile to a new edited_source file, makes that copy
     * sourceAudioFile, resets the params and updates the labels. It returns the copy, or null when
     * the preview is missing or the copy fails or is too small; on null the caller keeps playing
     * the preview file itself.
     */
    private File promotePreviewToSource(File previewFile, long renderedDurationMs) {
        if (previewFile == null || !previewFile.exists()) return null;
        editGeneration++;
        File newSource = new File(getCacheDir(), "edited_source_" + editGeneration + ".m4a");
        try {
            // A leftover file with the same name is removed first. If that removal fails, the
            // commit is abandoned.
            if (newSource.exists() && !newSource.delete()) return null;
            try (FileInputStream input = new FileInputStream(previewFile);
                 FileOutputStream output = new FileOutputStream(newSource)) {
                byte[] buf = new byte[65536];
                int read;
                while ((read = input.read(buf)) > 0) {
                    output.write(buf, 0, read);
                }
            }
            // A copy of 512 bytes or less is treated as a failed render and discarded. Saving uses
            // the same size threshold.
            if (newSource.length() <= 512) {
                newSource.delete();
                return null;
            }
            // Only the previous generated copy is deleted, so at most one edited_source file is in
            // use at a time.
            if (lastGeneratedSourceFile != null && lastGeneratedSourceFile.exists() && !lastGeneratedSourceFile.equals(newSource)) {
                lastGeneratedSourceFile.delete();
            }
            lastGeneratedSourceFile = newSource;
            sourceAudioFile = newSource;
            // The new source already contains the rendered edit, so the params start over for the
            // next round of edits.
            dspParams.reset();
            // A full commit renders the trim window, e.g. 5000..15000 gives renderedDurationMs
            // 10000, so the new source is 10000 ms long and its trim window becomes 0..10000. A
            // non-positive value keeps the old total.
            totalDurationMs = renderedDurationMs > 0L ? renderedDurationMs : totalDurationMs;
            dspParams.endMs = totalDurationMs;
            // Cleared here, but renderAudioPreview writes the rendered duration back right after
            // this returns.
            activePreviewDurationMs = -1L;
            updateSourceInfoUi();
            Log.d(TAG, "promotePreviewToSource: source=" + newSource.getName() + ", size=" + newSource.length());
            return newSource;
        } catch (Throwable err) {
            Log.e(TAG, "promotePreviewToSource error: " + err.getMessage());
            if (newSource.exists()) newSource.delete();
            return null;
        }
    }

    /**
     * Called after each commit, so the sub-label switches from the original size to the edited
     * source's size in MB.
     */
    private void updateSourceInfoUi() {
        if (tvFileName != null && sourceAudioFile != null) {
            tvFileName.setText(UIManager.formatFileNameWithExtension(sourceAudioFile.getName()));
        }
        if (tvSub != null && sourceAudioFile != null) {
            tvSub.setText(String.format(java.util.Locale.US, "Edited Source Size: %.2f MB", (double) sourceAudioFile.length() / (1024.0 * 1024.0)));
        }
    }

    /**
     * Builds the whole screen in code. A centered column holds the logo, name, size, waveform,
     * time row and transport buttons; the hidden tools tray and the round menu button sit at the
     * bottom-left. Fields are assigned here that the playback code later updates.
     */
    private void buildUi() {
        float density = getResources().getDisplayMetrics().density;
        boolean isDark = getSharedPreferences("ThemePrefs", MODE_PRIVATE).getBoolean("isDark", false);

        canvasRootLayout = new FrameLayout(this);
        canvasRootLayout.setBackgroundColor(Color.BLACK);

        LinearLayout centerContainer = new LinearLayout(this);
        centerContainer.setOrientation(LinearLayout.VERTICAL);
        centerContainer.setGravity(Gravity.CENTER_HORIZONTAL);
        centerContainer.setPadding((int)(20 * density), (int)(40 * density), (int)(20 * density), (int)(40 * density));
        FrameLayout.LayoutParams cLp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cLp.gravity = Gravity.CENTER;
        centerContainer.setLayoutParams(cLp);

        ImageView ivAudioLogo = new ImageView(this);
        ivAudioLogo.setImageDrawable(MediaEditingIcons.getAudioEditingMenuIcon(this, Color.parseColor("#00D2C4")));
        int logoSize = (int)(90 * density);
        LinearLayout.LayoutParams logoLp = new LinearLayout.LayoutParams(logoSize, logoSize);
        logoLp.bottomMargin = (int)(18 * density);
        ivAudioLogo.setLayoutParams(logoLp);
        centerContainer.addView(ivAudioLogo);

        tvFileName = new TextView(this);
        tvFileName.setText(UIManager.formatFileNameWithExtension(sourceAudioFile.getName()));
        tvFileName.setTextColor(Color.WHITE);
        tvFileName.setTextSize(17f);
        tvFileName.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        tvFileName.setGravity(Gravity.CENTER);
        centerContainer.addView(tvFileName);

        tvSub = new TextView(this);
        tvSub.setText(String.format(java.util.Locale.US, "Original Size: %.2f MB", (double) sourceAudioFile.length() / (1024.0 * 1024.0)));
        tvSub.setTextColor(Color.parseColor("#94A3B8"));
        tvSub.setTextSize(12f);
        LinearLayout.LayoutParams subLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        subLp.topMargin = (int)(4 * density);
        subLp.bottomMargin = (int)(20 * density);
        tvSub.setLayoutParams(subLp);
        centerContainer.addView(tvSub);

        waveformView = new AudioWaveformView(this);
        LinearLayout.LayoutParams wfLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)(75 * density));
        wfLp.bottomMargin = (int)(25 * density);
        waveformView.setLayoutParams(wfLp);
        centerContainer.addView(waveformView);

        LinearLayout durRow = new LinearLayout(this);
        durRow.setOrientation(LinearLayout.HORIZONTAL);
        durRow.setGravity(Gravity.CENTER_VERTICAL);
        durRow.setPadding((int)(4 * density), 0, (int)(4 * density), 0);

        tvDurationCurrent = new TextView(this);
        tvDurationCurrent.setText("00:00");
        tvDurationCurrent.setTextColor(Color.WHITE);
        tvDurationCurrent.setTextSize(12f);
        durRow.addView(tvDurationCurrent);

        sbPlayback = new SeekBar(this);
        LinearLayout.LayoutParams sbLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
        sbLp.setMargins((int)(10 * density), 0, (int)(10 * density), 0);
        sbPlayback.setLayoutParams(sbLp);
        durRow.addView(sbPlayback);

        tvDurationTotal = new TextView(this);
        // Shows the source length until a prepared player replaces it with the clip or trim
        // length.
        tvDurationTotal.setText(formatTimeSimple((int) totalDurationMs));
        tvDurationTotal.setTextColor(Color.WHITE);
        tvDurationTotal.setTextSize(12f);
        durRow.addView(tvDurationTotal);

        centerContainer.addView(durRow);

        LinearLayout btnRow = new LinearLayout(this);
        btnRow.setOrientation(LinearLayout.HORIZONTAL);
        btnRow.setGravity(Gravity.CENTER);
        btnRow.setPadding(0, (int)(20 * density), 0, 0);

        int btnSize = (int)(46 * density);
        LinearLayout.LayoutParams bLp = new LinearLayout.LayoutParams(btnSize, btnSize);
        bLp.setMargins((int)(8 * density), 0, (int)(8 * density), 0);

        btnPlayPause = new Button(this);
        btnPlayPause.setText("▶");
        btnPlayPause.setTextSize(16f);
        btnPlayPause.setTextColor(Color.WHITE);
        btnPlayPause.setBackground(GlassDialog.get3DBlueButtonDrawable(this, true));
        btnPlayPause.setLayoutParams(bLp);
        btnPlayPause.setOnClickListener(v -> togglePlayPause());
        btnRow.addView(btnPlayPause);

        Button btnStop = new Button(this);
        btnStop.setText("■");
        btnStop.setTextSize(14f);
        btnStop.setTextColor(Color.WHITE);
        btnStop.setBackground(GlassDialog.get3DBlueButtonDrawable(this, true));
        btnStop.setLayoutParams(bLp);
        btnStop.setOnClickListener(v -> stopPlaybackToStart());
        btnRow.addView(btnStop);

        centerContainer.addView(btnRow);

        canvasRootLayout.addView(centerContainer);

        // The tray starts hidden, and the menu button toggles it.
        menuTray = buildEditingMenuTray(isDark, density);
        menuTray.setVisibility(View.GONE);
        canvasRootLayout.addView(menuTray);

        btnSandwichMenu = new ImageButton(this);
        Drawable sandwichDrawable = AppCompatResources.getDrawable(this, R.drawable.ic_sandwich);
        if (sandwichDrawable != null) {
            btnSandwichMenu.setImageDrawable(sandwichDrawable);
        } else {
            btnSandwichMenu.setImageResource(R.drawable.ic_sandwich);
        }
        btnSandwichMenu.setBackground(ThemeHelper.get3DBlueCircleDrawable(this, isDark));
        btnSandwichMenu.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        btnSandwichMenu.setPadding((int)(14 * density), (int)(14 * density), (int)(14 * density), (int)(14 * density));

        FrameLayout.LayoutParams sLp = new FrameLayout.LayoutParams((int)(56 * density), (int)(56 * density));
        sLp.gravity = Gravity.BOTTOM | Gravity.START;
        sLp.setMargins((int)(18 * density), 0, 0, (int)(18 * density));
        btnSandwichMenu.setLayoutParams(sLp);
        // Opening the tray stops playback, so no preview keeps playing behind the tools. Closing
        // the tray leaves the player as it is.
        btnSandwichMenu.setOnClickListener(v -> {
            if (menuTray.getVisibility() == View.VISIBLE) {
                menuTray.setVisibility(View.GONE);
            } else {
                stopPlayback();
                if (btnPlayPause != null) {
                    btnPlayPause.setText("▶");
                }
                menuTray.setVisibility(View.VISIBLE);
                menuTray.bringToFront();
            }
        });
        canvasRootLayout.addView(btnSandwichMenu);

        // Tapping outside the open menu tray closes it.
        canvasRootLayout.setOnTouchListener((v, ev) -> {
            // Compares raw screen coordinates with the tray's on-screen bounds, because the touch
            // and the tray are measured in different views. Returning false lets the touch
            // continue to its normal target.
            if (ev.getAction() == MotionEvent.ACTION_DOWN && menuTray.getVisibility() == View.VISIBLE) {
                int[] loc = new int[2];
                menuTray.getLocationOnScreen(loc);
                android.graphics.Rect r = new android.graphics.Rect(loc[0], loc[1], loc[0] + menuTray.getWidth(), loc[1] + menuTray.getHeight());
                if (!r.contains((int)ev.getRawX(), (int)ev.getRawY())) {
                    menuTray.setVisibility(View.GONE);
                }
            }
            return false;
        });

        sbPlayback.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags update the time label here. The progress tracker sets the
                // progress and the label itself.
                if (fromUser) {
                    tvDurationCurrent.setText(formatTimeSimple(progress));
                }
            }
            public void onStartTrackingTouch(SeekBar seekBar) {}
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Seeks once, on release, not on every change. Progress is in ms because
                // playDirectMediaFile sets the bar's maximum to the clip length in ms.
                if (mediaPlayer != null && isPlayerPrepared) {
                    mediaPlayer.seekTo(seekBar.getProgress());
                }
            }
        });

        setContentView(canvasRootLayout);
    }

    /**
     * Builds six rows. The trim row only opens its dialog; the amplify, echo and EQ rows also
     * render a ten-second sample right away with the current settings; save and cancel lead to the
     * save flow and the exit confirmation.
     */
    private LinearLayout buildEditingMenuTray(boolean isDark, float density) {
        LinearLayout tray = new LinearLayout(this);
        tray.setOrientation(LinearLayout.VERTICAL);
        tray.setPadding((int)(16 * density), (int)(16 * density), (int)(16 * density), (int)(16 * density));
        tray.setBackground(AppPanels.getFlatGlass(this, isDark));

        // The tray takes 78% of the screen width. The 80 dp bottom margin places it above the 56
        // dp menu button, which sits 18 dp from the bottom.
        int trayWidth = (int)(getResources().getDisplayMetrics().widthPixels * 0.78);
        FrameLayout.LayoutParams trayLp = new FrameLayout.LayoutParams(trayWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        trayLp.gravity = Gravity.BOTTOM | Gravity.START;
        trayLp.setMargins((int)(18 * density), 0, 0, (int)(80 * density));
        tray.setLayoutParams(trayLp);

        TextView tvTitle = new TextView(this);
        tvTitle.setText("Audio Editing Tools");
        tvTitle.setTextSize(16f);
        tvTitle.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        tvTitle.setTextColor(isDark ? Color.WHITE : Color.parseColor("#0F172A"));
        tvTitle.setGravity(Gravity.CENTER);
        tvTitle.setPadding(0, 0, 0, (int)(12 * density));
        tray.addView(tvTitle);

        int iconColor = Color.parseColor("#0070F3");
        int dangerColor = Color.parseColor("#EF4444");
        int itemH = (int)(46 * density);
        int iconSize = (int)(22 * density);

        LinearLayout.LayoutParams itemLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, itemH);
        itemLp.bottomMargin = (int)(5 * density);

        LinearLayout btnTrim = createMenuItem("Audio Cutting (Trim)", MediaEditingIcons.getVideoTrimVectorDrawable(this, iconColor), isDark, itemLp, iconSize, false);
        tray.addView(btnTrim);
        btnTrim.setOnClickListener(v -> {
            menuTray.setVisibility(View.GONE);
            showAudioTrimDialog();
        });

        LinearLayout btnAmplify = createMenuItem("Amplify / Booster", MediaEditingIcons.getAudioAmplifyBoosterVectorDrawable(this, iconColor), isDark, itemLp, iconSize, false);
        tray.addView(btnAmplify);
        btnAmplify.setOnClickListener(v -> {
            menuTray.setVisibility(View.GONE);
            showAmplifyDialog();
            previewEffectSample();
        });

        LinearLayout btnEcho = createMenuItem("Echo Effect", MediaEditingIcons.getAudioEchoVectorDrawable(this, iconColor), isDark, itemLp, iconSize, false);
        tray.addView(btnEcho);
        btnEcho.setOnClickListener(v -> {
            menuTray.setVisibility(View.GONE);
            showEchoDialog();
            previewEffectSample();
        });

        LinearLayout btnEq = createMenuItem("Tuning (Graphic EQ)", MediaEditingIcons.getGraphicEqualizerVectorDrawable(this, iconColor), isDark, itemLp, iconSize, false);
        tray.addView(btnEq);
        btnEq.setOnClickListener(v -> {
            menuTray.setVisibility(View.GONE);
            showEqualizerDialog();
            previewEffectSample();
        });

        // mutate gives this drawable its own state, so the tint does not reach other users of the
        // same system icon.
        Drawable saveIcon = AppCompatResources.getDrawable(this, android.R.drawable.ic_menu_save);
        if (saveIcon != null) saveIcon.mutate().setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        LinearLayout btnSave = createMenuItem("Save Audio", saveIcon, isDark, itemLp, iconSize, false);
        tray.addView(btnSave);
        btnSave.setOnClickListener(v -> {
            menuTray.setVisibility(View.GONE);
            promptSaveFileName();
        });

        Drawable cancelIcon = AppCompatResources.getDrawable(this, android.R.drawable.ic_menu_close_clear_cancel);
        if (cancelIcon != null) cancelIcon.mutate().setColorFilter(dangerColor, PorterDuff.Mode.SRC_IN);
        LinearLayout btnCancel = createMenuItem("Cancel & Exit", cancelIcon, isDark, itemLp, iconSize, true);
        tray.addView(btnCancel);
        btnCancel.setOnClickListener(v -> {
            menuTray.setVisibility(View.GONE);
            confirmCancelAndExit();
        });

        return tray;
    }

    private LinearLayout createMenuItem(String text, Drawable icon, boolean isDark, LinearLayout.LayoutParams lp, int iconSize, boolean isDanger) {
        LinearLayout item = new LinearLayout(this);
        item.setOrientation(LinearLayout.HORIZONTAL);
        item.setGravity(Gravity.CENTER_VERTICAL);
        // This padding is in raw pixels, not scaled by density like the rest of the layout.
        item.setPadding(16, 8, 16, 8);
        item.setBackground(AppPanels.getShadowGlassMenuBg(this, isDark));
        item.setLayoutParams(lp);

        ImageView iv = new ImageView(this);
        if (icon != null) iv.setImageDrawable(icon);
        item.addView(iv, new LinearLayout.LayoutParams(iconSize, iconSize));

        TextView tv = new TextView(this);
        tv.setText(text);
        if (isDanger) {
            tv.setTextColor(Color.parseColor("#EF4444"));
        } else {
            tv.setTextColor(isDark ? Color.WHITE : Color.parseColor("#1F2937"));
        }
        tv.setTextSize(13.5f);
        tv.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        tv.setPadding(16, 0, 0, 0);
        item.addView(tv);

        return item;
    }

    /**
     * Hides any earlier busy dialog first, so busyBoxDialog tracks at most one. Nothing is shown
     * once the activity is ending.
     */
    private void showBusyBox(String message) {
        hideBusyBox();
        if (!isActivityAlive || isFinishing() || isDestroyed()) return;
        busyBoxDialog = StatusCanvasDialogHelper.showProcessingDialog(
                this,
                message != null ? message : "Applying audio effect, wait..."
        );
        try {
            busyBoxDialog.show();
        } catch (Throwable ignored) {}
    }

    private void hideBusyBox() {
        if (busyBoxDialog != null) {
            try {
                if (busyBoxDialog.isShowing()) busyBoxDialog.dismiss();
            } catch (Throwable ignored) {}
            busyBoxDialog = null;
        }
    }

    /**
     * Runs after each render with the file about to be played as keepFile, so older dsp_preview_
     * renders are dropped. The edited_source copies and active_dsp_preview.m4a do not match these
     * name patterns and are left alone.
     */
    private void cleanupStalePreviewFiles(File keepFile) {
        File[] cacheFiles = getCacheDir().listFiles();
        if (cacheFiles == null) return;
        for (File file : cacheFiles) {
            if (file == null || file.equals(keepFile)) continue;
            String name = file.getName();
            if ((name.startsWith("dsp_preview_") && name.endsWith(".m4a"))) {
                try { file.delete(); } catch (Throwable ignored) {}
            }
            // Temporary PCM files are only removed once they are older than ten minutes.
            if ((name.startsWith("preview_raw_") || name.startsWith("preview_proc_") || name.startsWith("dsp_save_"))
                    && name.endsWith(".pcm")
                    && file.lastModified() < System.currentTimeMillis() - 10 * 60 * 1000L) {
                try { file.delete(); } catch (Throwable ignored) {}
            }
        }
    }

    /**
     * Overloads that never commit. They differ only in the busy message.
     */
    private void renderAudioPreview(long renderStartMs, long renderEndMs, boolean withBusyBox, boolean autoResume, int seekPositionMs) {
        renderAudioPreview(renderStartMs, renderEndMs, withBusyBox, false, "Applying audio effect, wait...", autoResume, seekPositionMs);
    }

    private void renderAudioPreview(long renderStartMs, long renderEndMs, boolean withBusyBox, String busyMessage, boolean autoResume, int seekPositionMs) {
        renderAudioPreview(renderStartMs, renderEndMs, withBusyBox, false, busyMessage, autoResume, seekPositionMs);
    }

    /**
     * Core render path. It stops playback, takes a new token, fixes the preview range in dspParams
     * and starts a worker that renders with AudioDspEngine.createFastPreviewAudio. The UI-thread
     * step then optionally promotes the result to the source, installs its spectrum and starts
     * playback. Any step finding a newer token stops without touching the player.
     */
    private void renderAudioPreview(long renderStartMs, long renderEndMs, boolean withBusyBox, boolean commitAsNewSource, String busyMessage, boolean autoResume, int seekPositionMs) {
        if (!isActivityAlive || isFinishing() || isDestroyed()) return;
        stopPlayback();
        if (withBusyBox) {
            showBusyBox(busyMessage);
        }

        int currentToken = previewSessionToken.incrementAndGet();
        long effectiveStart = renderStartMs;
        long effectiveEnd = renderEndMs;
        boolean finalCommitAsNewSource = commitAsNewSource;
        // Each render writes to a file named after its token. A superseded worker that is still
        // running therefore writes to a different file from the one a newer render will play.
        File renderOutputFile = new File(getCacheDir(), "dsp_preview_" + currentToken + ".m4a");
        activePreviewWavFile = renderOutputFile;
        // interrupt only asks the older worker to stop. Its result is also discarded by the token
        // check after rendering.
        if (activePreviewThread != null && activePreviewThread.isAlive()) {
            activePreviewThread.interrupt();
        }

        // An explicit range renders just that slice, e.g. previewEffectSample's 0..10000 gives a
        // 10000 ms clip. A range of -1,-1 renders the whole trim window, e.g. 5000..15000 gives
        // 10000, or the total length when the window is empty.
        if (effectiveStart >= 0L && effectiveEnd > effectiveStart) {
            dspParams.previewStartMs = effectiveStart;
            dspParams.previewEndMs = effectiveEnd;
            activePreviewDurationMs = effectiveEnd - effectiveStart;
        } else {
            dspParams.previewStartMs = -1L;
            dspParams.previewEndMs = -1L;
            activePreviewDurationMs = dspParams.endMs > dspParams.startMs ? dspParams.endMs - dspParams.startMs : totalDurationMs;
        }

        activePreviewThread = new Thread(() -> {
            // Bails out before the costly render if the token has already moved on.
            if (!isActivityAlive || currentToken != previewSessionToken.get()) return;
            File fallbackPlayFile = sourceAudioFile;
            AudioDspEngine.SpectrumData spectrumData = new AudioDspEngine.SpectrumData();

            boolean previewGenerated = AudioDspEngine.createFastPreviewAudio(
                    this,
                    sourceAudioFile,
                    dspParams,
                    renderOutputFile,
                    spectrumData
            );

            if (!isActivityAlive || currentToken != previewSessionToken.get() || Thread.currentThread().isInterrupted()) {
                return;
            }

            // If rendering failed, the untouched source is played instead and the spectrum is
            // cleared, so the user still hears audio.
            File renderedPlayFile = previewGenerated && renderOutputFile.exists() ? renderOutputFile : fallbackPlayFile;
            AudioDspEngine.SpectrumData finalSpectrum = previewGenerated ? spectrumData : null;
            // Captured now so the UI step can restore this value after promotePreviewToSource
            // resets the field.
            long finalDuration = activePreviewDurationMs;

            runOnUiThread(() -> {
                // The busy box is hidden before the staleness check, so it is dismissed whether or
                // not this result is still current.
                if (withBusyBox) {
                    hideBusyBox();
                }
                if (!isActivityAlive || currentToken != previewSessionToken.get() || isFinishing() || isDestroyed()) return;
                File targetPlayFile = renderedPlayFile;
                if (finalCommitAsNewSource && previewGenerated) {
                    File promoted = promotePreviewToSource(renderedPlayFile, finalDuration);
                    if (promoted != null) {
                        targetPlayFile = promoted;
                    }
                }
                activeSpectrum = finalSpectrum;
                activePreviewDurationMs = finalDuration;
                // The file being played is passed as keepFile, so only earlier renders are
                // deleted.
                cleanupStalePreviewFiles(renderOutputFile);
                if (waveformView != null) {
                    waveformView.setSpectrum(activeSpectrum);
                }
                // A commit that should play goes through prepare plus
                // ensureSpectrumForCurrentSource, so playback starts from 0 after the five-second
                // notice. Otherwise the file plays directly from seekPositionMs, left paused when
                // autoResume is false.
                if (finalCommitAsNewSource && autoResume) {
                    prepareDirectMediaFile(targetPlayFile, 0, currentToken);
                    ensureSpectrumForCurrentSource(currentToken, true);
                } else {
                    playDirectMediaFile(targetPlayFile, seekPositionMs, autoResume, currentToken);
                }
            });
        });
        activePreviewThread.start();
    }

    private void applyEffectWithBusyBox(int seekPositionMs) {
        // Renders the whole trim window, commits it as the new source and replays it from position
        // 0. This is what each dialog's Apply button runs.
        renderAudioPreview(-1, -1, true, true, "Applying audio effect, wait...", true, 0);
    }

    private void reloadDspPreviewAndPlay(int seekPositionMs, boolean autoResume) {
        // Re-renders the full trim window without committing. Cancel buttons and failed saves call
        // it with autoResume false, so the restored settings load paused.
        renderAudioPreview(-1, -1, true, "Rendering audio, please wait...", autoResume, seekPositionMs);
    }

    private void previewEffectSample() {
        // Renders only the first ten seconds, or the whole file if shorter; for a 30000 ms source,
        // min(30000, 10000) = 10000. A zero duration skips the render.
        long sampleEnd = Math.min(totalDurationMs, 10000L);
        if (sampleEnd <= 0L) return;
        renderAudioPreview(0, sampleEnd, true, "Rendering audio effect preview, please wait...", true, 0);
    }

    private void replayTrimRange(long startMs, long endMs) {
        // Renders just startMs..endMs without committing and plays the resulting clip from its
        // start. An empty or inverted range does nothing.
        if (endMs <= startMs) return;
        renderAudioPreview(startMs, endMs, true, "Rendering trimmed audio, please wait...", true, 0);
    }

    /**
     * Range watcher posted by previewTrimRangePlayback. Every stop, play/pause toggle and
     * stop-to-start clears it, so manual control is never paused back by an old range.
     */
    private Runnable trimPreviewStopRunnable = null;

    private void clearTrimPreviewStopRunnable() {
        if (trimPreviewStopRunnable != null) {
            playbackHandler.removeCallbacks(trimPreviewStopRunnable);
            trimPreviewStopRunnable = null;
        }
    }

    /**
     * Plays the chosen trim range from the current source without rendering, and arms a watcher
     * that pauses at the range end. A prepared player is reused; otherwise a new player is started
     * at the range start.
     */
    private void previewTrimRangePlayback(long startMs, long endMs) {
        if (endMs <= startMs) return;
        final long start = Math.max(0L, startMs);
        // Clamps the range so it starts at 0 or later and is at least 1 ms long.
        final long end = Math.max(start + 1L, endMs);
        // Held in an array so the watcher can be rebound to the new token if the slow path below
        // creates a new player.
        final int[] token = {previewSessionToken.get()};

        clearTrimPreviewStopRunnable();
        // Polls the player and pauses it back at the range start once playback leaves the selected range.
        trimPreviewStopRunnable = new Runnable() {
            @Override
            public void run() {
                synchronized (playerLock) {
                    // While the player is missing, not yet prepared, or from another token, the
                    // watcher retries every 80 ms instead of stopping. This covers the slow path,
                    // where preparation is still running when the watcher first fires.
                    if (!isActivityAlive || token[0] != previewSessionToken.get() || mediaPlayer == null || !isPlayerPrepared) {
                        playbackHandler.postDelayed(this, 80L);
                        return;
                    }
                    int pos;
                    try {
                        pos = mediaPlayer.getCurrentPosition();
                    } catch (Throwable ignored) {
                        pos = 0;
                    }
                    // For a 5000..8000 range, the watcher stops when the position reaches 7960 or
                    // drops below 4750, for example after a seek outside the range. It then seeks
                    // back to 5000 and stops polling.
                    if (pos >= (int) end - 40 || pos < (int) start - 250) {
                        try {
                            mediaPlayer.pause();
                            mediaPlayer.seekTo((int) start);
                        } catch (Throwable ignored) {}
                        if (btnPlayPause != null) btnPlayPause.setText("▶");
                        if (sbPlayback != null) sbPlayback.setProgress((int) start);
                        if (tvDurationCurrent != null) tvDurationCurrent.setText(formatTimeSimple((int) start));
                        if (waveformView != null) waveformView.setPlaying(false);
                        stopPlaybackProgressTracker();
                        return;
                    }
                }
                playbackHandler.postDelayed(this, 60L);
            }
        };

        synchronized (playerLock) {
            // Fast path: the current player is prepared, so seeking and starting is enough.
            if (mediaPlayer != null && isPlayerPrepared) {
                try {
                    mediaPlayer.seekTo((int) start);
                    if (!mediaPlayer.isPlaying()) {
                        mediaPlayer.start();
                    }
                    if (btnPlayPause != null) btnPlayPause.setText("❚❚");
                    if (waveformView != null) waveformView.setPlaying(true);
                    startPlaybackProgressTracker();
                    playbackHandler.postDelayed(trimPreviewStopRunnable, 60L);
                    return;
                } catch (Throwable ignored) {}
            }
        }

        // Slow path. playDirectMediaFile runs stopPlayback, which clears trimPreviewStopRunnable,
        // so the watcher is saved first and put back afterwards.
        int newToken = previewSessionToken.incrementAndGet();
        activePreviewDurationMs = -1L;
        Runnable rangeWatcher = trimPreviewStopRunnable;
        playDirectMediaFile(currentPlaybackSourceFile(), (int) start, true, newToken);
        token[0] = newToken;
        trimPreviewStopRunnable = rangeWatcher;
        // Loads the full-file spectrum without the autoplay flag, because playback has already
        // been requested above.
        ensureSpectrumForCurrentSource(newToken);
        // After 120 ms the watcher is posted, provided this request is still current. The watcher
        // then waits on its own until preparation finishes.
        playbackHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isActivityAlive || newToken != previewSessionToken.get()) return;
                if (trimPreviewStopRunnable != null) {
                    playbackHandler.postDelayed(trimPreviewStopRunnable, 60L);
                }
            }
        }, 120L);
    }

    private File currentPlaybackSourceFile() {
        // Prefers the current source. The last render target is used only when no source is set.
        return sourceAudioFile != null ? sourceAudioFile : activePreviewWavFile;
    }

    /**
     * Shows a non-cancelable "Reading audio data" notice and runs onDone after a fixed 5000 ms,
     * however long the spectrum actually takes. If the dialog cannot be shown, or the activity is
     * ending, onDone runs immediately.
     */
    private void showSpectrumLoadingNotice(Runnable onDone) {
        if (!isActivityAlive || isFinishing()) {
            if (onDone != null) onDone.run();
            return;
        }
        try {
            final Dialog d = new Dialog(this);
            d.requestWindowFeature(Window.FEATURE_NO_TITLE);
            d.setCancelable(false);
            d.setCanceledOnTouchOutside(false);
            float density = getResources().getDisplayMetrics().density;
            LinearLayout layout = new LinearLayout(this);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setPadding((int)(20 * density), (int)(18 * density), (int)(20 * density), (int)(18 * density));
            layout.setBackground(AppPanels.getFlatGlass(this, true));
            TextView tv = new TextView(this);
            tv.setText("Reading audio data...");
            tv.setTextColor(Color.WHITE);
            tv.setTextSize(14f);
            tv.setGravity(Gravity.CENTER);
            layout.addView(tv);
            d.setContentView(layout);
            if (d.getWindow() != null) {
                d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
            d.show();
            playbackHandler.postDelayed(() -> {
                try {
                    if (d.isShowing()) d.dismiss();
                } catch (Throwable ignored) {}
                if (onDone != null) onDone.run();
            }, 5000L);
        } catch (Throwable ignored) {
            if (onDone != null) onDone.run();
        }
    }

    private void ensureSpectrumForCurrentSource(int token) {
        ensureSpectrumForCurrentSource(token, false);
    }

    /**
     * Starts a background load of the full-file spectrum for the current source and shows the
     * loading notice. When autoPlayWhenReadyAfterDialog is set, playback from 0 begins once the
     * notice closes, provided the token still matches.
     */
    private void ensureSpectrumForCurrentSource(int token, boolean autoPlayWhenReadyAfterDialog) {
        File f = currentPlaybackSourceFile();
        // With no file, playback is still attempted when requested. The player setup then fails on
        // opening the file and resets the play button.
        if (f == null || !f.exists()) {
            if (autoPlayWhenReadyAfterDialog) {
                playDirectMediaFile(currentPlaybackSourceFile(), 0, true, token);
            }
            return;
        }

        // Makes sure the notice's callback can start playback at most once.
        final java.util.concurrent.atomic.AtomicBoolean started = new java.util.concurrent.atomic.AtomicBoolean(false);
        showSpectrumLoadingNotice(() -> {
            if (!isActivityAlive || token != previewSessionToken.get()) return;
            if (started.compareAndSet(false, true) && autoPlayWhenReadyAfterDialog) {
                playDirectMediaFile(currentPlaybackSourceFile(), 0, true, token);
            }
        });

        new Thread(() -> {
            // Reads the whole file (0 to Long.MAX_VALUE). A null result or a stale token leaves
            // the current waveform in place.
            AudioDspEngine.SpectrumData data = AudioDspEngine.buildSpectrumPreview(
                    getApplicationContext(),
                    f,
                    0L,
                    Long.MAX_VALUE
            );
            if (data == null || !isActivityAlive || token != previewSessionToken.get()) return;
            runOnUiThread(() -> {
                if (!isActivityAlive || token != previewSessionToken.get()) return;
                // While a rendered clip is active, it keeps the spectrum from its own render
                // instead of the full-file one.
                if (activePreviewDurationMs > 0L) return;
                activeSpectrum = data;
                if (waveformView != null) {
                    waveformView.setSpectrum(activeSpectrum);
                }
            });
        }, "AudioSpectrumLoad").start();
    }

    /**
     * Same as playDirectMediaFile but leaves the player paused once prepared.
     */
    private void prepareDirectMediaFile(File targetPlayFile, int seekPositionMs, int token) {
        playDirectMediaFile(targetPlayFile, seekPositionMs, false, token);
    }

    /**
     * Replaces the player with a new one reading targetPlayFile through a file descriptor,
     * prepares it asynchronously, and on preparation sets the seek bar range, seeks and optionally
     * starts. A stale token at entry or at preparation means no playback.
     */
    private void playDirectMediaFile(File targetPlayFile, int seekPositionMs, boolean autoResume, int token) {
        synchronized (playerLock) {
            // stopPlayback also locks playerLock. Java monitors are reentrant, so calling it while
            // holding the lock is allowed.
            stopPlayback();
            if (!isActivityAlive || token != previewSessionToken.get() || isFinishing() || isDestroyed()) return;
            try {
                mediaPlayer = new MediaPlayer();
                currentAudioFis = new FileInputStream(targetPlayFile);
                mediaPlayer.setDataSource(currentAudioFis.getFD());
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                // Checks the token again because preparation can finish after a newer request. A
                // stale player is released here instead of being installed.
                mediaPlayer.setOnPreparedListener(mp -> {
                    synchronized (playerLock) {
                        if (!isActivityAlive || token != previewSessionToken.get() || isFinishing() || isDestroyed()) {
                            try { mp.stop(); mp.release(); } catch (Throwable ignored) {}
                            mediaPlayer = null;
                            return;
                        }
                        isPlayerPrepared = true;
                        int dur = mp.getDuration();
                        // Picks the seek bar maximum in this order: rendered clip length, trim
                        // window, player duration, then source length. For example, a clip of
                        // 10000 wins over a trim window of 5000..25000.
                        long effectiveDur = activePreviewDurationMs > 0 ? activePreviewDurationMs :
                                (dspParams.endMs > dspParams.startMs ? (dspParams.endMs - dspParams.startMs) : (dur > 0 ? dur : totalDurationMs));
                        sbPlayback.setMax((int) effectiveDur);
                        tvDurationTotal.setText(formatTimeSimple((int) effectiveDur));

                        // Clamps the seek into the clip, e.g. a request of 12000 in a 10000 ms
                        // clip seeks to 10000, and a negative one to 0.
                        int targetSeek = Math.max(0, Math.min(seekPositionMs, (int) effectiveDur));
                        mp.seekTo(targetSeek);
                        if (autoResume) {
                            mp.start();
                            btnPlayPause.setText("❚❚");
                            if (waveformView != null) waveformView.setPlaying(true);
                            startPlaybackProgressTracker();
                        } else {
                            btnPlayPause.setText("▶");
                            if (waveformView != null) waveformView.setPlaying(false);
                        }
                    }
                });
                // The progress tracker ends by itself here, because it reposts only while the
                // player is playing.
                mediaPlayer.setOnCompletionListener(mp -> {
                    btnPlayPause.setText("▶");
                    if (waveformView != null) waveformView.setPlaying(false);
                });
                mediaPlayer.setOnErrorListener((mp, what, extra) -> {
                    Log.e(TAG, "playDirectMediaFile error: what=" + what + ", extra=" + extra + ", file=" + targetPlayFile.getName());
                    btnPlayPause.setText("▶");
                    // Returning true marks the error as handled, so MediaPlayer does not also
                    // report completion.
                    return true;
                });
                // prepareAsync keeps the UI thread free. Everything else waits until the prepared
                // listener sets isPlayerPrepared.
                mediaPlayer.prepareAsync();
            } catch (Throwable t) {
                Log.e(TAG, "playDirectMediaFile error: " + t.getMessage());
                btnPlayPause.setText("▶");
            }
        }
    }

    private void togglePlayPause() {
        // Manual play or pause drops any trim-range watcher first, so it cannot pause the user's
        // playback later.
        clearTrimPreviewStopRunnable();
        synchronized (playerLock) {
            if (mediaPlayer != null && isPlayerPrepared) {
                try {
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.pause();
                        btnPlayPause.setText("▶");
                        if (waveformView != null) waveformView.setPlaying(false);
                    } else {
                        mediaPlayer.start();
                        btnPlayPause.setText("❚❚");
                        if (waveformView != null) waveformView.setPlaying(true);
                        startPlaybackProgressTracker();
                    }
                } catch (Throwable ignored) {}
            } else {
                // With no prepared player, a new session plays the current source from 0 and
                // reloads its spectrum. Clearing activePreviewDurationMs makes the seek bar span
                // the full source again.
                int token = previewSessionToken.incrementAndGet();
                activePreviewDurationMs = -1L;
                playDirectMediaFile(currentPlaybackSourceFile(), 0, true, token);
                ensureSpectrumForCurrentSource(token);
            }
        }
    }

    /**
     * Pauses and rewinds a prepared player while keeping it loaded. With no prepared player, it
     * only clears the trim watcher.
     */
    private void stopPlaybackToStart() {
        clearTrimPreviewStopRunnable();
        synchronized (playerLock) {
            if (mediaPlayer != null && isPlayerPrepared) {
                try {
                    mediaPlayer.pause();
                    mediaPlayer.seekTo(0);
                    btnPlayPause.setText("▶");
                    sbPlayback.setProgress(0);
                    tvDurationCurrent.setText("00:00");
                    if (waveformView != null) waveformView.setPlaying(false);
                } catch (Throwable ignored) {}
            }
        }
    }

    /**
     * Polls the player every 16 ms and pushes the position to the seek bar, the time label and the
     * waveform. It stops on its own once the player is no longer playing.
     */
    private void startPlaybackProgressTracker() {
        stopPlaybackProgressTracker();
        playbackRunnable = new Runnable() {
            @Override
            public void run() {
                synchronized (playerLock) {
                    if (mediaPlayer != null && isPlayerPrepared && mediaPlayer.isPlaying()) {
                        try {
                            int pos = mediaPlayer.getCurrentPosition();
                            sbPlayback.setProgress(pos);
                            tvDurationCurrent.setText(formatTimeSimple(pos));
                            if (waveformView != null) {
                                waveformView.setProgressMs(pos);
                            }
                        } catch (Throwable ignored) {}
                        playbackHandler.postDelayed(this, 16L);
                    }
                }
            }
        };
        playbackHandler.post(playbackRunnable);
    }

    private void stopPlaybackProgressTracker() {
        if (playbackRunnable != null) {
            playbackHandler.removeCallbacks(playbackRunnable);
            playbackRunnable = null;
        }
    }

    /**
     * Tears down playback. Watchers and flags are cleared before taking the lock, so pending
     * callbacks see an unprepared player. The player is then stopped, reset and released, and
     * finally its input stream is closed.
     */
    private void stopPlayback() {
        clearTrimPreviewStopRunnable();
        stopPlaybackProgressTracker();
        isPlayerPrepared = false;
        if (waveformView != null) waveformView.setPlaying(false);
        synchronized (playerLock) {
            if (mediaPlayer != null) {
                try {
                    if (mediaPlayer.isPlaying()) mediaPlayer.stop();
                    mediaPlayer.reset();
                    mediaPlayer.release();
                } catch (Throwable ignored) {}
                mediaPlayer = null;
            }
            if (currentAudioFis != null) {
                try {
                    currentAudioFis.close();
                } catch (Throwable ignored) {}
                currentAudioFis = null;
            }
        }
    }

    /**
     * Trim dialog with a two-thumb slider. Dragging only updates the label; each release previews
     * the chosen range through previewTrimRangePlayback. Apply writes the range and commits a
     * render, while Cancel restores the range the dialog opened with.
     */
    private void showAudioTrimDialog() {
        Dialog d = new Dialog(this);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setCancelable(false);
        float density = getResources().getDisplayMetrics().density;

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding((int)(20 * density), (int)(22 * density), (int)(20 * density), (int)(22 * density));
        layout.setBackground(AppPanels.getFlatGlass(this, true));

        TextView tvTitle = new TextView(this);
        tvTitle.setText("Trim Audio (Single Slider)");
        tvTitle.setTextSize(17f);
        tvTitle.setTypeface(Typeface.DEFAULT_BOLD);
        tvTitle.setTextColor(Color.WHITE);
        tvTitle.setGravity(Gravity.CENTER);
        layout.addView(tvTitle);

        // A floor of 1000 ms keeps the slider's range non-zero when no duration could be read.
        long fTotal = Math.max(1000L, totalDurationMs);
        long initialStart = dspParams.startMs;
        // An empty trim window opens the dialog with the whole file selected.
        long initialEnd = dspParams.endMs > dspParams.startMs ? dspParams.endMs : fTotal;
        final long[] selStart = {initialStart};
        final long[] selEnd = {initialEnd};

        TextView tvRange = new TextView(this);
        tvRange.setText(String.format(java.util.Locale.US, "Range: %.1fs - %.1fs (Durasi: %.1fs)",
                selStart[0] / 1000f, selEnd[0] / 1000f, (selEnd[0] - selStart[0]) / 1000f));
        tvRange.setTextColor(Color.parseColor("#00D2C4"));
        tvRange.setTextSize(13.5f);
        tvRange.setTypeface(Typeface.DEFAULT_BOLD);
        tvRange.setGravity(Gravity.CENTER);
        tvRange.setPadding(0, (int)(12 * density), 0, (int)(14 * density));
        layout.addView(tvRange);

        final Runnable[] previewSeekRunnable = new Runnable[]{null};

        // The first callback fires while dragging and only updates the label. The second fires on
        // release and also schedules a range preview.
        DualRangeSliderView rangeSlider = new DualRangeSliderView(this, fTotal, selStart[0], selEnd[0],
                (sMs, eMs) -> {
                    selStart[0] = sMs;
                    selEnd[0] = eMs;
                    tvRange.setText(String.format(java.util.Locale.US, "Range: %.1fs - %.1fs (Durasi: %.1fs)",
                            sMs / 1000f, eMs / 1000f, (eMs - sMs) / 1000f));
                },
                (sMs, eMs) -> {
                    selStart[0] = sMs;
                    selEnd[0] = eMs;
                    tvRange.setText(String.format(java.util.Locale.US, "Range: %.1fs - %.1fs (Durasi: %.1fs)",
                            sMs / 1000f, eMs / 1000f, (eMs - sMs) / 1000f));
                    // Debounce the range preview so only the last slider release triggers playback.
                    if (previewSeekRunnable[0] != null) {
                        playbackHandler.removeCallbacks(previewSeekRunnable[0]);
                    }
                    previewSeekRunnable[0] = () -> previewTrimRangePlayback(sMs, eMs);
                    playbackHandler.postDelayed(previewSeekRunnable[0], 120L);
                });
        LinearLayout.LayoutParams sliderLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)(52 * density));
        sliderLp.setMargins(0, 0, 0, (int)(18 * density));
        rangeSlider.setLayoutParams(sliderLp);
        layout.addView(rangeSlider);

        LinearLayout btnRow = new LinearLayout(this);
        btnRow.setOrientation(LinearLayout.HORIZONTAL);
        btnRow.setGravity(Gravity.CENTER);

        Button btnCancel = new Button(this);
        btnCancel.setText("Cancel");
        btnCancel.setTextColor(Color.WHITE);
        btnCancel.setBackground(GlassDialog.get3DBlueButtonDrawable(this, true));
        btnCancel.setOnClickListener(v -> {
            // dspParams were not changed by dragging, because only Apply writes them. Restoring
            // them here and replaying the initial range returns the player to the pre-dialog
            // selection.
            dspParams.startMs = initialStart;
            dspParams.endMs = initialEnd;
            d.dismiss();
            previewTrimRangePlayback(initialStart, initialEnd);
        });
        btnRow.addView(btnCancel, new LinearLayout.LayoutParams((int)(110 * density), (int)(44 * density)));

        View sp = new View(this);
        btnRow.addView(sp, new LinearLayout.LayoutParams((int)(14 * density), 1));

        Button btnApply = new Button(this);
        btnApply.setText("Apply Trim");
        btnApply.setTextColor(Color.WHITE);
        btnApply.setBackground(GlassDialog.get3DBlueButtonDrawable(this, true));
        btnApply.setOnClickListener(v -> {
            // The range is committed into the source by rendering the full trim window through
            // applyEffectWithBusyBox.
            dspParams.startMs = selStart[0];
            dspParams.endMs = selEnd[0];
            d.dismiss();
            applyEffectWithBusyBox(0);
        });
        btnRow.addView(btnApply, new LinearLayout.LayoutParams((int)(120 * density), (int)(44 * density)));

        layout.addView(btnRow);
        d.setContentView(layout);
        if (d.getWindow() != null) {
            d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            d.getWindow().setLayout((int) (getResources().getDisplayMetrics().widthPixels * 0.9), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        d.show();
    }

    /**
     * Amplify dialog. The gain slider writes dspParams.amplifyGain live, each release renders a
     * ten-second sample, Cancel restores the opening gain and re-renders paused, and Apply
     * commits.
     */
    private void showAmplifyDialog() {
        Dialog d = new Dialog(this);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setCancelable(false);
        float density = getResources().getDisplayMetrics().density;

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding((int)(20 * density), (int)(22 * density), (int)(20 * density), (int)(22 * density));
        layout.setBackground(AppPanels.getFlatGlass(this, true));

        TextView tvTitle = new TextView(this);
        tvTitle.setText("Audio Amplify / Booster");
        tvTitle.setTextSize(17f);
        tvTitle.setTypeface(Typeface.DEFAULT_BOLD);
        tvTitle.setTextColor(Color.WHITE);
        tvTitle.setGravity(Gravity.CENTER);
        layout.addView(tvTitle);

        float initialGain = dspParams.amplifyGain;
        TextView tvGainLbl = new TextView(this);
        // The dB figure is computed from the gain, not measured. Gain 2.0 shows "200% (+6.0 dB)",
        // and gain 1.0 shows "100% (+0.0 dB)".
        tvGainLbl.setText(String.format(java.util.Locale.US, "Volume Boost: %d%% (+%.1f dB)", (int)(dspParams.amplifyGain * 100), (dspParams.amplifyGain - 1f) * 6f));
        tvGainLbl.setTextColor(Color.WHITE);
        tvGainLbl.setTextSize(14f);
        tvGainLbl.setPadding(0, (int)(16 * density), 0, (int)(6 * density));
        layout.addView(tvGainLbl);

        SeekBar sbGain = new SeekBar(this);
        sbGain.setMax(200);
        // Inverse of the listener's mapping, e.g. gain 1.5 opens the slider at 50.
        sbGain.setProgress((int)((dspParams.amplifyGain - 1f) * 100));
        layout.addView(sbGain);

        sbGain.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 0..200 maps to gain 1.0..3.0, e.g. 100 gives 2.0.
                dspParams.amplifyGain = 1.0f + (progress / 100f);
                tvGainLbl.setText(String.format(java.util.Locale.US, "Volume Boost: %d%% (+%.1f dB)", (int)(dspParams.amplifyGain * 100), (dspParams.amplifyGain - 1f) * 6f));
            }
            public void onStartTrackingTouch(SeekBar seekBar) {}
            public void onStopTrackingTouch(SeekBar seekBar) {
                previewEffectSample();
            }
        });

        LinearLayout btnRow = new LinearLayout(this);
        btnRow.setOrientation(LinearLayout.HORIZONTAL);
        btnRow.setGravity(Gravity.CENTER);
        btnRow.setPadding(0, (int)(20 * density), 0, 0);

        Button btnCancel = new Button(this);
        btnCancel.setText("Cancel");
        btnCancel.setTextColor(Color.WHITE);
        btnCancel.setBackground(GlassDialog.get3DBlueButtonDrawable(this, true));
        btnCancel.setOnClickListener(v -> {
            dspParams.amplifyGain = initialGain;
            d.dismiss();
            reloadDspPreviewAndPlay(0, false);
        });
        btnRow.addView(btnCancel, new LinearLayout.LayoutParams((int)(110 * density), (int)(44 * density)));

        View sp = new View(this);
        btnRow.addView(sp, new LinearLayout.LayoutParams((int)(14 * density), 1));

        Button btnApply = new Button(this);
        btnApply.setText("Apply");
        btnApply.setTextColor(Color.WHITE);
        btnApply.setBackground(GlassDialog.get3DBlueButtonDrawable(this, true));
        btnApply.setOnClickListener(v -> {
            d.dismiss();
            applyEffectWithBusyBox(sbPlayback.getProgress());
        });
        btnRow.addView(btnApply, new LinearLayout.LayoutParams((int)(110 * density), (int)(44 * density)));

        layout.addView(btnRow);
        d.setContentView(layout);
        if (d.getWindow() != null) {
            d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            d.getWindow().setLayout((int) (getResources().getDisplayMetrics().widthPixels * 0.88), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        d.show();
    }

    /**
     * Echo dialog with two sliders, delay and decay. It follows the same preview, Cancel and Apply
     * flow as the amplify dialog.
     */
    private void showEchoDialog() {
        Dialog d = new Dialog(this);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setCancelable(false);
        float density = getResources().getDisplayMetrics().density;

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding((int)(20 * density), (int)(22 * density), (int)(20 * density), (int)(22 * density));
        layout.setBackground(AppPanels.getFlatGlass(this, true));

        TextView tvTitle = new TextView(this);
        tvTitle.setText("Audio Echo Effect");
        tvTitle.setTextSize(17f);
        tvTitle.setTypeface(Typeface.DEFAULT_BOLD);
        tvTitle.setTextColor(Color.WHITE);
        tvTitle.setGravity(Gravity.CENTER);
        layout.addView(tvTitle);

        int initialDelay = dspParams.echoDelayMs;
        float initialDecay = dspParams.echoDecay;

        TextView tvDelayLbl = new TextView(this);
        // A delay of 0 is labelled as disabled.
        tvDelayLbl.setText(dspParams.echoDelayMs == 0 ? "Echo: Disabled (0 ms)" : "Echo Delay: " + dspParams.echoDelayMs + " ms");
        tvDelayLbl.setTextColor(Color.WHITE);
        tvDelayLbl.setTextSize(13f);
        tvDelayLbl.setPadding(0, (int)(14 * density), 0, (int)(4 * density));
        layout.addView(tvDelayLbl);

        SeekBar sbDelay = new SeekBar(this);
        // Delay is in ms, 0..600, and progress is used as is.
        sbDelay.setMax(600);
        sbDelay.setProgress(dspParams.echoDelayMs);
        layout.addView(sbDelay);

        TextView tvDecayLbl = new TextView(this);
        tvDecayLbl.setText(String.format(java.util.Locale.US, "Decay Feedback: %d%%", (int)(dspParams.echoDecay * 100)));
        tvDecayLbl.setTextColor(Color.WHITE);
        tvDecayLbl.setTextSize(13f);
        tvDecayLbl.setPadding(0, (int)(10 * density), 0, (int)(4 * density));
        layout.addView(tvDecayLbl);

        SeekBar sbDecay = new SeekBar(this);
        sbDecay.setMax(60);
        // Opens the decay slider from the current decay using the inverse of the mapping below.
        sbDecay.setProgress((int)((dspParams.echoDecay - 0.1f) * 100));
        layout.addView(sbDecay);

        SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // One listener serves both sliders and re-reads both. Decay is 0.1 + progress/100,
                // so 0..60 gives 0.10..0.70, e.g. progress 30 gives 0.40, shown as "40%".
                dspParams.echoDelayMs = sbDelay.getProgress();
                dspParams.echoDecay = 0.1f + (sbDecay.getProgress() / 100f);
                tvDelayLbl.setText(dspParams.echoDelayMs == 0 ? "Echo: Disabled (0 ms)" : "Echo Delay: " + dspParams.echoDelayMs + " ms");
                tvDecayLbl.setText(String.format(java.util.Locale.US, "Decay Feedback: %d%%", (int)(dspParams.echoDecay * 100)));
            }
            public void onStartTrackingTouch(SeekBar seekBar) {}
            public void onStopTrackingTouch(SeekBar seekBar) {
                previewEffectSample();
            }
        };
        sbDelay.setOnSeekBarChangeListener(seekListener);
        sbDecay.setOnSeekBarChangeListener(seekListener);

        LinearLayout btnRow = new LinearLayout(this);
        btnRow.setOrientation(LinearLayout.HORIZONTAL);
        btnRow.setGravity(Gravity.CENTER);
        btnRow.setPadding(0, (int)(18 * density), 0, 0);

        Button btnCancel = new Button(this);
        btnCancel.setText("Cancel");
        btnCancel.setTextColor(Color.WHITE);
        btnCancel.setBackground(GlassDialog.get3DBlueButtonDrawable(this, true));
        btnCancel.setOnClickListener(v -> {
            dspParams.echoDelayMs = initialDelay;
            dspParams.echoDecay = initialDecay;
            d.dismiss();
            reloadDspPreviewAndPlay(0, false);
        });
        btnRow.addView(btnCancel, new LinearLayout.LayoutParams((int)(110 * density), (int)(44 * density)));

        View sp = new View(this);
        btnRow.addView(sp, new LinearLayout.LayoutParams((int)(14 * density), 1));

        Button btnApply = new Button(this);
        btnApply.setText("Apply");
        btnApply.setTextColor(Color.WHITE);
        btnApply.setBackground(GlassDialog.get3DBlueButtonDrawable(this, true));
        btnApply.setOnClickListener(v -> {
            d.dismiss();
            applyEffectWithBusyBox(sbPlayback.getProgress());
        });
        btnRow.addView(btnApply, new LinearLayout.LayoutParams((int)(110 * density), (int)(44 * density)));

        layout.addView(btnRow);
        d.setContentView(layout);
        if (d.getWindow() != null) {
            d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            d.getWindow().setLayout((int) (getResources().getDisplayMetrics().widthPixels * 0.88), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        d.show();
    }

    /**
     * Five-band EQ dialog. Each vertical fader writes its band in dspParams and renders a sample
     * on release; three presets set all bands at once. Cancel restores the opening values and
     * Apply commits.
     */
    private void showEqualizerDialog() {
        Dialog d = new Dialog(this);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setCancelable(false);
        float density = getResources().getDisplayMetrics().density;

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding((int)(12 * density), (int)(18 * density), (int)(12 * density), (int)(18 * density));
        layout.setBackground(AppPanels.getFlatGlass(this, true));

        TextView tvTitle = new TextView(this);
        tvTitle.setText("5-Band Graphic Equalizer");
        tvTitle.setTextSize(17f);
        tvTitle.setTypeface(Typeface.DEFAULT_BOLD);
        tvTitle.setTextColor(Color.WHITE);
        tvTitle.setGravity(Gravity.CENTER);
        layout.addView(tvTitle);

        // Snapshot of the opening gains, restored by Cancel.
        float b1 = dspParams.eqBand1_60Hz;
        float b2 = dspParams.eqBand2_250Hz;
        float b3 = dspParams.eqBand3_1kHz;
        float b4 = dspParams.eqBand4_4kHz;
        float b5 = dspParams.eqBand5_12kHz;

        String[] bandLabels = {"60 Hz\nBass", "250 Hz\nLow-Mid", "1 kHz\nMid", "4 kHz\nHi-Mid", "12 kHz\nTreble"};
        float[] currentGains = {b1, b2, b3, b4, b5};
        TextView[] gainValueViews = new TextView[5];
        SeekBar[] faders = new SeekBar[5];

        LinearLayout eqRow = new LinearLayout(this);
        eqRow.setOrientation(LinearLayout.HORIZONTAL);
        eqRow.setGravity(Gravity.CENTER);
        eqRow.setPadding(0, (int)(12 * density), 0, (int)(4 * density));

        for (int i = 0; i < 5; i++) {
            final int bandIdx = i;
            LinearLayout faderCol = new LinearLayout(this);
            faderCol.setOrientation(LinearLayout.VERTICAL);
            faderCol.setGravity(Gravity.CENTER_HORIZONTAL);
            LinearLayout.LayoutParams fLp = new LinearLayout.LayoutParams(0, (int)(220 * density), 1.0f);
            faderCol.setLayoutParams(fLp);

            TextView tvGainVal = new TextView(this);
            tvGainVal.setText(String.format(java.util.Locale.US, "%+.0fdB", currentGains[i]));
            tvGainVal.setTextColor(Color.parseColor("#00D2C4"));
            tvGainVal.setTextSize(11f);
            tvGainVal.setTypeface(Typeface.DEFAULT_BOLD);
            tvGainVal.setGravity(Gravity.CENTER);
            gainValueViews[i] = tvGainVal;
            faderCol.addView(tvGainVal);

            // Vertical fader: progress 0..24 maps to -12..+12 dB.
            SeekBar sbFader = new SeekBar(this);
            sbFader.setMax(24);
            sbFader.setProgress((int)(currentGains[i] + 12));
            // Rotation does not change layout bounds, so the 55 dp top and bottom margins reserve
            // vertical room for the rotated 130 dp bar.
            sbFader.setRotation(270f);
            faders[i] = sbFader;

            LinearLayout.LayoutParams sbLp = new LinearLayout.LayoutParams((int)(130 * density), ViewGroup.LayoutParams.WRAP_CONTENT);
            sbLp.topMargin = (int)(55 * density);
            sbLp.bottomMargin = (int)(55 * density);
            sbFader.setLayoutParams(sbLp);

            sbFader.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Example: progress 18 gives +6 dB, written to the band this fader was built
                    // for.
                    float gainDb = (float)(progress - 12);
                    gainValueViews[bandIdx].setText(String.format(java.util.Locale.US, "%+.0fdB", gainDb));
                    if (bandIdx == 0) dspParams.eqBand1_60Hz = gainDb;
                    else if (bandIdx == 1) dspParams.eqBand2_250Hz = gainDb;
                    else if (bandIdx == 2) dspParams.eqBand3_1kHz = gainDb;
                    else if (bandIdx == 3) dspParams.eqBand4_4kHz = gainDb;
                    else if (bandIdx == 4) dspParams.eqBand5_12kHz = gainDb;
                }
                public void onStartTrackingTouch(SeekBar seekBar) {}
                public void onStopTrackingTouch(SeekBar seekBar) {
                    previewEffectSample();
                }
            });
            faderCol.addView(sbFader);

            TextView tvBandName = new TextView(this);
            tvBandName.setText(bandLabels[i]);
            tvBandName.setTextColor(Color.WHITE);
            tvBandName.setTextSize(9.5f);
            tvBandName.setGravity(Gravity.CENTER);
            faderCol.addView(tvBandName);
            eqRow.addView(faderCol);
        }
        layout.addView(eqRow);

        LinearLayout presetRow = new LinearLayout(this);
        presetRow.setOrientation(LinearLayout.HORIZONTAL);
        presetRow.setGravity(Gravity.CENTER);
        presetRow.setPadding(0, (int)(8 * density), 0, (int)(12 * density));

        // setProgress triggers each fader's listener. Those listeners write the same whole-dB
        // values back into dspParams, so the sliders, labels and params agree after a preset.
        Runnable applyPresetToUi = () -> {
            float[] newVals = {dspParams.eqBand1_60Hz, dspParams.eqBand2_250Hz, dspParams.eqBand3_1kHz, dspParams.eqBand4_4kHz, dspParams.eqBand5_12kHz};
            for (int j = 0; j < 5; j++) {
                faders[j].setProgress((int)(newVals[j] + 12));
                gainValueViews[j].setText(String.format(java.util.Locale.US, "%+.0fdB", newVals[j]));
            }
        };

        LinearLayout.LayoutParams presetBtnLp = new LinearLayout.LayoutParams(0, (int)(38 * density), 1.0f);
        presetBtnLp.setMargins((int)(4 * density), 0, (int)(4 * density), 0);

        Button btnVocBoost = new Button(this);
        btnVocBoost.setText("Vocal Boost");
        btnVocBoost.setTextColor(Color.WHITE);
        btnVocBoost.setTextSize(10f);
        btnVocBoost.setTypeface(Typeface.DEFAULT_BOLD);
        btnVocBoost.setBackground(GlassDialog.get3DBlueButtonDrawable(this, true));
        btnVocBoost.setLayoutParams(presetBtnLp);
        btnVocBoost.setOnClickListener(v -> {
            // Presets use whole dB values within ±12, so they map exactly onto fader steps, e.g.
            // -12 gives progress 0.
            dspParams.eqBand1_60Hz = -12f;
            dspParams.eqBand2_250Hz = -6f;
            dspParams.eqBand3_1kHz = 6f;
            dspParams.eqBand4_4kHz = 8f;
            dspParams.eqBand5_12kHz = -4f;
            applyPresetToUi.run();
            previewEffectSample();
        });
        presetRow.addView(btnVocBoost);

        Button btnVocRemove = new Button(this);
        btnVocRemove.setText("Vocal Cut");
        btnVocRemove.setTextColor(Color.WHITE);
        btnVocRemove.setTextSize(10f);
        btnVocRemove.setTypeface(Typeface.DEFAULT_BOLD);
        btnVocRemove.setBackground(GlassDialog.get3DBlueButtonDrawable(this, true));
        btnVocRemove.setLayoutParams(presetBtnLp);
        btnVocRemove.setOnClickListener(v -> {
            dspParams.eqBand1_60Hz = +4f;
            dspParams.eqBand2_250Hz = 0f;
            dspParams.eqBand3_1kHz = -12f;
            dspParams.eqBand4_4kHz = -12f;
            dspParams.eqBand5_12kHz = +4f;
            applyPresetToUi.run();
            previewEffectSample();
        });
        presetRow.addView(btnVocRemove);

        Button btnReset = new Button(this);
        btnReset.setText("Flat / Reset");
        btnReset.setTextColor(Color.WHITE);
        btnReset.setTextSize(10f);
        btnReset.setTypeface(Typeface.DEFAULT_BOLD);
        btnReset.setBackground(GlassDialog.get3DBlueButtonDrawable(this, true));
        btnReset.setLayoutParams(presetBtnLp);
        btnReset.setOnClickListener(v -> {
            dspParams.eqBand1_60Hz = 0f;
            dspParams.eqBand2_250Hz = 0f;
            dspParams.eqBand3_1kHz = 0f;
            dspParams.eqBand4_4kHz = 0f;
            dspParams.eqBand5_12kHz = 0f;
            applyPresetToUi.run();
            previewEffectSample();
        });
        presetRow.addView(btnReset);

        layout.addView(presetRow);

        LinearLayout btnRow = new LinearLayout(this);
        btnRow.setOrientation(LinearLayout.HORIZONTAL);
        btnRow.setGravity(Gravity.CENTER);
        btnRow.setPadding(0, (int)(4 * density), 0, 0);

        Button btnCancel = new Button(this);
        btnCancel.setText("Cancel");
        btnCancel.setTextColor(Color.WHITE);
        btnCancel.setBackground(GlassDialog.get3DBlueButtonDrawable(this, true));
        btnCancel.setOnClickListener(v -> {
            dspParams.eqBand1_60Hz = b1;
            dspParams.eqBand2_250Hz = b2;
            dspParams.eqBand3_1kHz = b3;
            dspParams.eqBand4_4kHz = b4;
            dspParams.eqBand5_12kHz = b5;
            d.dismiss();
            reloadDspPreviewAndPlay(0, false);
        });
        btnRow.addView(btnCancel, new LinearLayout.LayoutParams((int)(110 * density), (int)(44 * density)));

        View sp = new View(this);
        btnRow.addView(sp, new LinearLayout.LayoutParams((int)(14 * density), 1));

        Button btnApply = new Button(this);
        btnApply.setText("Apply");
        btnApply.setTextColor(Color.WHITE);
        btnApply.setBackground(GlassDialog.get3DBlueButtonDrawable(this, true));
        btnApply.setOnClickListener(v -> {
            d.dismiss();
            applyEffectWithBusyBox(sbPlayback.getProgress());
        });
        btnRow.addView(btnApply, new LinearLayout.LayoutParams((int)(110 * density), (int)(44 * density)));

        layout.addView(btnRow);
        d.setContentView(layout);
        if (d.getWindow() != null) {
            d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            d.getWindow().setLayout((int) (getResources().getDisplayMetrics().widthPixels * 0.94), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        d.show();
    }

    /**
     * Asks for a folder, then a file name, then starts the save. A dismissed picker or an empty
     * name ends the flow without saving.
     */
    private void promptSaveFileName() {
        String defaultName = "Edited_Audio_" + System.currentTimeMillis() + ".m4a";
        File defaultDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        MediaPickerHelper.showFolderPickerDialog(this, defaultDir, selectedFolder -> {
            if (selectedFolder == null) return;
            GlassDialog.show(this, "Save Audio", "Enter file name:", defaultName, true, false, (yes, inputName) -> {
                if (yes && inputName != null && !inputName.trim().isEmpty()) {
                    String finalName = inputName.trim();
                    // Names without .m4a, .wav or .mp3 get .m4a appended; the check ignores case.
                    // For example, "song" becomes "song.m4a", while "Mix.WAV" is kept as typed.
                    if (!finalName.toLowerCase().endsWith(".m4a") &&
                            !finalName.toLowerCase().endsWith(".wav") &&
                            !finalName.toLowerCase().endsWith(".mp3")) {
                        finalName += ".m4a";
                    }
                    executeSaveAudioToDownloads(selectedFolder, finalName);
                }
            });
        });
    }

    /**
     * Stops playback and runs AudioDspEngine.processAndSaveAudio on a worker thread with the
     * current source and params, under a processing dialog. Results are handled on the UI thread.
     */
    private void executeSaveAudioToDownloads(File targetDir, String fileName) {
        stopPlayback();
        Dialog progressDialog = StatusCanvasDialogHelper.showProcessingDialog(
                this,
                "Processing & saving audio DSP, please wait..."
        );
        progressDialog.show();

        new Thread(() -> {
            try {
                // A null folder falls back to the public Downloads directory, which is created if
                // missing.
                File downloadsDir = targetDir != null ? targetDir : Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                if (!downloadsDir.exists()) downloadsDir.mkdirs();
                File destFile = new File(downloadsDir, fileName);

                boolean success = AudioDspEngine.processAndSaveAudio(
                        this,
                        sourceAudioFile,
                        destFile,
                        dspParams,
                        pct -> {}
                );

                runOnUiThread(() -> {
                    try { progressDialog.dismiss(); } catch (Throwable ignored) {}
                    // The save counts as successful only if the engine reports success and the
                    // file exists and is larger than 512 bytes.
                    if (success && destFile.exists() && destFile.length() > 512L) {
                        GlassDialog.showTransientInfo(this, "Audio saved:\n" + destFile.getAbsolutePath());
                        if (isLaunchedFromChat) {
                            returnEditedAudioToChat(destFile);
                        } else {
                            safeExitToSettings();
                        }
                    } else {
                        GlassDialog.showTransientInfo(this, "Failed to save audio DSP.");
                        // On failure the editor stays open and reloads the preview paused, so the
                        // user can retry.
                        reloadDspPreviewAndPlay(0, false);
                    }
                });
            } catch (Throwable t) {
                runOnUiThread(() -> {
                    try { progressDialog.dismiss(); } catch (Throwable ignored) {}
                    GlassDialog.showTransientInfo(this, "Error saving audio: " + t.getMessage());
                    reloadDspPreviewAndPlay(0, false);
                });
            }
        }).start();
    }

    /**
     * Ends the session the same way as safeExitToSettings, but first sets RESULT_OK with the saved
     * path and the media type "VOICE" for the caller.
     */
    private void returnEditedAudioToChat(File editedFile) {
        isActivityAlive = false;
        previewSessionToken.incrementAndGet();
        if (activePreviewThread != null && activePreviewThread.isAlive()) {
            activePreviewThread.interrupt();
        }
        hideBusyBox();
        stopPlayback();
        Intent resultData = new Intent();
        resultData.putExtra("edited_file_path", editedFile.getAbsolutePath());
        resultData.putExtra("edited_media_type", "VOICE");
        setResult(RESULT_OK, resultData);
        MainActivity.isSwitchingActivity = true;
        MainActivity.mustForceLoginOnResume = false;
        finish();
    }

    /**
     * Asks before discarding. When launched from chat, RESULT_CANCELED is set before leaving; both
     * branches then exit through safeExitToSettings.
     */
    private void confirmCancelAndExit() {
        String confirmMsg = isLaunchedFromChat ? "Discard all audio changes and return to conversation?" : "Discard all audio changes and return to Settings?";
        GlassDialog.show(this, "Exit Editor", confirmMsg, "", false, false, (confirmed, input) -> {
            if (confirmed) {
                if (isLaunchedFromChat) {
                    setResult(RESULT_CANCELED);
                    safeExitToSettings();
                } else {
                    safeExitToSettings();
                }
            }
        });
    }

    /**
     * Shared exit path. Marking the activity dead and bumping the token makes every pending
     * render, prepare and spectrum callback drop its result. It then stops the worker, dialog and
     * player and finishes.
     */
    private void safeExitToSettings() {
        isActivityAlive = false;
        previewSessionToken.incrementAndGet();
        if (activePreviewThread != null && activePreviewThread.isAlive()) {
            activePreviewThread.interrupt();
        }
        hideBusyBox();
        stopPlayback();
        MainActivity.isSwitchingActivity = true;
        MainActivity.mustForceLoginOnResume = false;
        finish();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Handles back and escape on key release. An open tray is closed first, otherwise the exit
        // confirmation is shown; the event is consumed either way.
        if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK || event.getKeyCode() == KeyEvent.KEYCODE_ESCAPE) 
                && event.getAction() == KeyEvent.ACTION_UP) {
            if (menuTray.getVisibility() == View.VISIBLE) {
                menuTray.setVisibility(View.GONE);
                return true;
            }
            confirmCancelAndExit();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    private void handleBackPressed() {
        confirmCancelAndExit();
    }

    @Override
    protected void onDestroy() {
        // Mirrors safeExitToSettings so callbacks still pending fail their checks, then removes
        // the last render file.
        isActivityAlive = false;
        previewSessionToken.incrementAndGet();
        if (activePreviewThread != null && activePreviewThread.isAlive()) {
            activePreviewThread.interrupt();
        }
        hideBusyBox();
        stopPlayback();
        if (activePreviewWavFile != null && activePreviewWavFile.exists()) {
            try {
                activePreviewWavFile.delete();
            } catch (Throwable ignored) {}
        }
        super.onDestroy();
    }

    /**
     * Shows minutes and seconds only: 75000 ms gives "01:15", and minutes wrap at 60, so 3725000
     * ms gives "02:05".
     */
    private String formatTimeSimple(int ms) {
        int s = (ms / 1000) % 60;
        int m = (ms / (1000 * 60)) % 60;
        return String.format(java.util.Locale.US, "%02d:%02d", m, s);
    }

    /**
     * Bar-style level display with 20 bars. onDraw looks up the spectrum frame for the playback
     * position, blends it with the next frame and eases each bar toward that target. Smoothing
     * state persists in levels between frames.
     */
    public static class AudioWaveformView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final int bandCount = 20;
        /**
         * levels holds the displayed bar heights and is eased toward targets, the values read from
         * the spectrum for this frame. Both arrays are fractions of the maximum bar height.
         */
        private float[] levels = new float[bandCount];
        private float[] targets = new float[bandCount];
        private AudioDspEngine.SpectrumData spectrum = null;
        private LinearGradient barGradient = null;
        private int gradientHeight = -1;
        /**
         * Last position reported by the player. progressBaseWallMs is the uptime at which it was
         * reported, used to extrapolate between reports.
         */
        private long progressMs = 0L;
        private long progressBaseWallMs = 0L;
        private boolean isPlaying = false;
        private final float density;

        public AudioWaveformView(Context ctx) {
            super(ctx);
            this.density = ctx.getResources().getDisplayMetrics().density;
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2.8f * density);
            paint.setStrokeCap(Paint.Cap.ROUND);
            trackPaint.setColor(Color.parseColor("#26FFFFFF"));
            trackPaint.setStyle(Paint.Style.STROKE);
            trackPaint.setStrokeCap(Paint.Cap.ROUND);
        }

        /**
         * A null spectrum makes every target 0, so the bars fall to their minimum height.
         */
        public void setSpectrum(AudioDspEngine.SpectrumData data) {
            this.spectrum = data;
            if (targets == null || targets.length != bandCount) {
                targets = new float[bandCount];
            }
            if (levels == null || levels.length != bandCount) {
                levels = new float[bandCount];
            }
            invalidate();
        }

        /**
         * Resets the extrapolation base, so drawing restarts from the exact reported position.
         */
        public void setProgressMs(long ms) {
            this.progressMs = Math.max(0L, ms);
            this.progressBaseWallMs = SystemClock.uptimeMillis();
            invalidate();
        }

        /**
         * Starting playback schedules the redraw loop that onDraw keeps alive. Stopping draws once
         * more at the last reported position.
         */
        public void setPlaying(boolean playing) {
            this.isPlaying = playing;
            this.progressBaseWallMs = SystemClock.uptimeMillis();
            if (playing) {
                postInvalidateOnAnimation();
            } else {
                invalidate();
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            int w = getWidth();
            int h = getHeight();
            if (w <= 0 || h <= 0) return;

            // Extrapolate the position between player updates so the bars animate smoothly.
            long drawMs = progressMs;
            if (isPlaying) {
                long now = SystemClock.uptimeMillis();
                if (progressBaseWallMs > 0L) {
                    drawMs = progressMs + Math.max(0L, now - progressBaseWallMs);
                }
            }

            // The gradient depends only on the view height, so it is rebuilt only when the height
            // changes. It runs from the bottom (stop 0) to the top (stop 1).
            if (barGradient == null || gradientHeight != h) {
                barGradient = new LinearGradient(
                    0, h, 0, 0,
                    new int[] {
                        Color.parseColor("#22C55E"),
                        Color.parseColor("#FACC15"),
                        Color.parseColor("#EF4444")
                    },
                    new float[] { 0f, 0.55f, 1f },
                    Shader.TileMode.CLAMP
                );
                paint.setShader(barGradient);
                gradientHeight = h;
            }

            if (spectrum != null && spectrum.frames.length > 0) {
                int frameCount = spectrum.frames.length;
                int interval = Math.max(1, spectrum.frameIntervalMs);
                // With frameIntervalMs 50 and drawMs 1230, idx is 24 and mix is (1230 - 1200) / 50
                // = 0.6. Positions past the end hold the last frame, and an interval of 0 is
                // treated as 1.
                int idx = (int)(drawMs / interval);
                if (idx >= frameCount) idx = frameCount - 1;

                // Interpolate between the current and next spectrum frame.
                float[] frameA = spectrum.frames[idx];
                float[] frameB = spectrum.frames[Math.min(frameCount - 1, idx + 1)];
                float mix = frameA == frameB ? 0f : Math.max(0f, Math.min(1f, (drawMs - ((long) idx * interval)) / (float) interval));

                // Frames shorter than 20 bands leave the remaining bars at 0.
                int copy = Math.min(bandCount, frameA.length);
                for (int i = 0; i < copy; i++) {
                    float a = frameA[i];
                    float b = i < frameB.length ? frameB[i] : a;
                    targets[i] = a + (b - a) * mix;
                }
                for (int i = copy; i < bandCount; i++) targets[i] = 0f;
            } else {
                for (int i = 0; i < bandCount; i++) targets[i] = 0f;
            }

            float baseY = h - density * 3f;
            float maxBarH = h - density * 8f;
            float spacing = w / (float) bandCount;
            // Each bar's width is half its slot, but at least 2.2 dp. On a 300 px wide view, slots
            // are 15 px and bars 7.5 px wide.
            float strokeW = Math.max(density * 2.2f, spacing * 0.50f);
            paint.setStrokeWidth(strokeW);
            trackPaint.setStrokeWidth(strokeW);

            for (int i = 0; i < bandCount; i++) {
                // Bars rise faster than they fall. From level 0 toward target 1, one frame reaches
                // 0.92; from 1 toward 0, one frame drops to 0.28.
                float alpha = targets[i] > levels[i] ? 0.92f : 0.72f;
                levels[i] += (targets[i] - levels[i]) * alpha;

                float x = spacing / 2f + i * spacing;
                canvas.drawLine(x, baseY, x, baseY - maxBarH, trackPaint);
                // Bars keep a minimum height of 2 dp, so silent bands stay visible.
                float barHeight = Math.max(density * 2f, levels[i] * maxBarH);
                canvas.drawLine(x, baseY, x, baseY - barHeight, paint);
            }

            if (isPlaying) {
                // The 16 ms self-scheduling runs only while playing. It stops after
                // setPlaying(false) at the next frame.
                postInvalidateDelayed(16L);
            }
        }
    }
}
