/*
 * Shows a chat media file in a full-screen dialog with its own playback, volume and brightness
 * controls, and tears that player down again. Each open first stops any previous dialog, picks the
 * best local copy of the file, builds the overlay views and then creates a MediaPlayer: audio
 * starts at once, video once its TextureView surface is ready. The static fields hold the one
 * active dialog and player, so a later open or closeAndStopPlayer can stop them. A main-looper
 * handler runs a 250 ms progress loop, and the dismiss listener releases the player on a single
 * background thread. Callers run it on the main thread, since it builds views and shows a dialog.
 */
package com.evdedex;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.Gravity;
import android.view.TextureView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.util.Locale;

/**
 * Holds only static state, so at most one dialog and one player are tracked at a time; each new
 * open overwrites the tracked pair after closing the previous one.
 */
public class ChatMediaPlayerHelper {

    private static final String TAG = "ChatMediaPlayerHelper";

    /**
     * Set as soon as a dialog is built, before it is shown; prepared listeners compare against it
     * to tell whether their dialog is still the current one.
     */
    public static android.app.Dialog activeMediaPlayerDialog = null;
    /**
     * The player that closeAndStopPlayer releases; callbacks reassign it to their own player
     * whenever that player becomes current again, and clear it only if it still points at the
     * player they are releasing.
     */
    public static android.media.MediaPlayer activeCurrentPlayer = null;
    /**
     * Bound to the main looper, so the progress loop, the duration retries and every seek bar
     * update run on the UI thread.
     */
    private static final android.os.Handler playbackProgressHandler = new android.os.Handler(android.os.Looper.getMainLooper());
    /**
     * Replaced on every open and set to null on dismiss or close; the seek bar and the prepared
     * listener post whatever instance it holds at that moment.
     */
    private static Runnable playbackProgressRunnable;
    /**
     * One worker thread, so released players are stopped and released one after another, in
     * dismissal order, away from the UI thread.
     */
    private static final java.util.concurrent.ExecutorService mediaCleanupExecutor = java.util.concurrent.Executors.newSingleThreadExecutor();

    /**
     * Accepts a video when its metadata reports a positive duration. A null or missing file, or
     * one under 1024 bytes, is rejected at once. A readable file whose duration is missing or zero
     * is rejected. Any error, including a duration string that fails to parse, accepts the file
     * only when it is over 4096 bytes: a 2,000-byte file is rejected, a 10 KB file accepted. The
     * retriever and stream are released in every case.
     */
    private static boolean isValidVideoFile(File file) {
        if (file == null || !file.exists() || file.length() < 1024) {
            return false;
        }
        android.media.MediaMetadataRetriever retriever = null;
        java.io.FileInputStream fis = null;
        try {
            retriever = new android.media.MediaMetadataRetriever();
            fis = new java.io.FileInputStream(file);
            // Reading through an open file descriptor hands the retriever the file's bytes
            // directly rather than a path.
            retriever.setDataSource(fis.getFD());
            String durationStr = retriever.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (durationStr != null && Long.parseLong(durationStr) > 0) {
                return true;
            }
            return false;
        } catch (Throwable t) {
            // Metadata could not be read; accept files that are large enough
            return file.length() > 4096;
        } finally {
            try { if (retriever != null) retriever.release(); } catch (Throwable ignore) {}
            try { if (fis != null) fis.close(); } catch (Throwable ignore) {}
        }
    }

    /**
     * Same as the three-argument form with isMine false, so the report button can appear when the
     * activity has a target id.
     */
    public static void showFullScreenMediaPlayer(ChatActivity activity, File mediaFile) {
        showFullScreenMediaPlayer(activity, mediaFile, false);
    }

    /**
     * Builds and shows the player for one file. A null activity or file returns silently. Any
     * exception while building is caught at the end and shown as a short message rather than
     * thrown to the caller.
     */
    public static void showFullScreenMediaPlayer(ChatActivity activity, File mediaFile, boolean isMine) {
        if (activity == null || mediaFile == null) {
            return;
        }

        try {
            // Only one player may exist at a time; the previous one is released synchronously here
            // before this dialog takes over the static fields.
            if (activeMediaPlayerDialog != null || activeCurrentPlayer != null) {
                closeAndStopPlayer();
            }
            SyncService.notifyUserInteraction();

            // 1. RESET AUDIO ROUTING TO NORMAL MODE WITH SPEAKERPHONE ON
            android.media.AudioManager audioManager = (android.media.AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null) {
                try {
                    // Puts audio back into normal mode with the loudspeaker on, so media is not
                    // routed as if a call were in progress.
                    audioManager.setMode(android.media.AudioManager.MODE_NORMAL);
                    // The speakerphone is turned off again in the dismiss listener at 874, or in closeAndStopPlayer.
                    audioManager.setSpeakerphoneOn(true);
                    audioManager.abandonAudioFocus(null);
                } catch (Exception ignore) {}
            }

            // 2. OPEN FULLSCREEN PLAYER DIALOG
            android.app.Dialog playerDialog = new android.app.Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            // Published before show(), so a prepared callback for an older player sees that its
            // dialog is no longer the active one.
            activeMediaPlayerDialog = playerDialog;
            playerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // Back cancels and so dismisses the dialog, which runs the full cleanup in the dismiss
            // listener; touches outside do not.
            playerDialog.setCancelable(true);
            playerDialog.setCanceledOnTouchOutside(false);
            if (playerDialog.getWindow() != null) {
                playerDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
            }

            RelativeLayout root = new RelativeLayout(activity);
            root.setLayoutParams(new RelativeLayout.LayoutParams(-1, -1));
            root.setBackgroundColor(Color.BLACK);
            // Clickable so a tap on the bare black background reaches the listener that toggles
            // the controls.
            root.setClickable(true);
            root.setFocusable(true);

            String absPath = mediaFile.getAbsolutePath() != null ? mediaFile.getAbsolutePath() : mediaFile.getName();
            // The extension alone decides the mode: only these six audio extensions play as audio,
            // and any other name, including one with no extension, is treated as video.
            String lowerName = absPath.toLowerCase();
            final boolean isAudio = lowerName.endsWith(".mp3") ||
                    lowerName.endsWith(".wav") ||
                    lowerName.endsWith(".m4a") ||
                    lowerName.endsWith(".flac") ||
                    lowerName.endsWith(".aac") ||
                    lowerName.endsWith(".ogg");
            final float density = activity.getResources().getDisplayMetrics().density;
            // Button height in pixels for the control row; at a density of 2.0 it is 84 px.
            int controlHeight = (int) (42 * density);

            // 3. RESOLVE THE BEST LOCAL FILE TO PLAY
            String rawOriginalName = mediaFile.getName();
            // Only one leading prefix is removed here, before the cleaned name is computed.
            if (rawOriginalName.startsWith("compressed_")) {
                rawOriginalName = rawOriginalName.substring("compressed_".length());
            }
            String cleanRawOrig = ChatImageHelper.getCleanFileName(rawOriginalName);

            // Strip recursive prefixes from cleanRawOrig to find the native file
            String baseClean = cleanRawOrig;
            // Each pass removes at most one of each prefix and the loop repeats until neither
            // leads the name, so "original_compressed_clip.mp4" becomes "clip.mp4" in one pass,
            // and "compressed_original_compressed_clip.mp4" takes two.
            while (baseClean.startsWith("original_") || baseClean.startsWith("compressed_")) {
                if (baseClean.startsWith("original_")) {
                    baseClean = baseClean.substring("original_".length());
                }
                if (baseClean.startsWith("compressed_")) {
                    baseClean = baseClean.substring("compressed_".length());
                }
            }

            // Looks up copies in order: the base name in the incoming folders, then the cleaned
            // name, then the passed file, then the chat history. A copy of 1024 bytes or less
            // found by the first lookup is kept unless the cleaned-name lookup finds one over 1024
            // bytes, and in that case the passed file is not tried.
            File currentPlayingFile = ChatFileStorageHelper.findInIncomingDirs(baseClean);
            if (currentPlayingFile == null || currentPlayingFile.length() <= 1024) {
                File fallback = ChatFileStorageHelper.findInIncomingDirs(cleanRawOrig);
                if (fallback != null && fallback.length() > 1024) currentPlayingFile = fallback;
            }
            // The passed file is only used here when it is over 1024 bytes; a smaller one is
            // reached only through the last fallback below.
            if (currentPlayingFile == null && mediaFile.exists() && mediaFile.length() > 1024) {
                currentPlayingFile = mediaFile;
            }
            if (currentPlayingFile == null) {
                // Fall back to the chat history lookup
                currentPlayingFile = ChatHistoryHelper.findLocalFile(activity, null, baseClean);
            }

            // Even when nothing better is found, the passed file is used, existing or not; the
            // playback paths then check existence again and do nothing if it is missing.
            if (currentPlayingFile == null || !currentPlayingFile.exists()) {
                currentPlayingFile = mediaFile; // final fallback
            }

            // Single-element arrays let the lambdas and listeners below read and replace these
            // values; they are private to this one dialog, unlike the static fields.
            final File[] finalPlayingFile = new File[]{currentPlayingFile};
            final MediaPlayer[] currentPlayer = new MediaPlayer[]{null};
            final android.view.Surface[] currentSurface = new android.view.Surface[]{null};
            final TextureView[] sharedVideoView = new TextureView[]{null};
            // -1 means the duration is not known yet; the prepared listeners, the retry loop and
            // the progress loop fill it in.
            final int[] totalDurationMs = new int[]{-1};

            // 4. EXTRACT VIDEO ROTATION
            int videoRotation = 0;
            // Rotation is only read for video; a missing tag or any read error leaves it at 0.
            if (!isAudio && finalPlayingFile[0] != null && finalPlayingFile[0].exists()) {
                android.media.MediaMetadataRetriever retriever = null;
                java.io.FileInputStream fis = null;
                try {
                    retriever = new android.media.MediaMetadataRetriever();
                    fis = new java.io.FileInputStream(finalPlayingFile[0]);
                    retriever.setDataSource(fis.getFD());
                    String rotStr = retriever.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
                    if (rotStr != null) {
                        videoRotation = Integer.parseInt(rotStr);
                    }
                } catch (Throwable t) {
                } finally {
                    try { if (retriever != null) retriever.release(); } catch (Throwable ignore) {}
                    try { if (fis != null) fis.close(); } catch (Throwable ignore) {}
                }
            }
            // Normalises the rotation into 0..359, so -90 becomes (-90 % 360 + 360) % 360 = 270
            // and 450 becomes 90.
            final int naturalRot = (videoRotation % 360 + 360) % 360;

            // 5. CONSTRUCT UI COMPONENTS
            SeekBar seekBar = new SeekBar(activity);
            TextView tvCurrentTime = new TextView(activity);
            TextView tvTotalTime = new TextView(activity);
            Button btnPlayPause = new Button(activity);

            // Top Info Panel
            final LinearLayout topInfoLayout = new LinearLayout(activity);
            topInfoLayout.setOrientation(LinearLayout.VERTICAL);
            topInfoLayout.setGravity(Gravity.CENTER_HORIZONTAL);
            topInfoLayout.setPadding((int)(14 * density), (int)(12 * density), (int)(14 * density), (int)(12 * density));
            topInfoLayout.setBackground(AppPanels.getFlatGlass(activity, true));
            RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(-1, -2);
            titleParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            titleParams.topMargin = (int)(22 * density);
            titleParams.leftMargin = (int)(16 * density);
            titleParams.rightMargin = (int)(16 * density);
            topInfoLayout.setLayoutParams(titleParams);

            TextView tvFileName = new TextView(activity);
            tvFileName.setText(ChatHistoryHelper.formatTruncatedFileName(finalPlayingFile[0].getName()));
            tvFileName.setTextColor(Color.WHITE);
            tvFileName.setTextSize(15);
            tvFileName.setTypeface(android.graphics.Typeface.create("sans-serif", android.graphics.Typeface.BOLD));
            tvFileName.setGravity(Gravity.CENTER);
            topInfoLayout.addView(tvFileName);

            TextView tvSenderInfo = new TextView(activity);
            // Falls back to a generic label when the activity has no target name.
            String senderDisplay = (activity.targetName != null && !activity.targetName.isEmpty()) ? activity.targetName : "Media Player";
            tvSenderInfo.setText(senderDisplay);
            tvSenderInfo.setTextColor(Color.parseColor("#94A3B8"));
            tvSenderInfo.setTextSize(12);
            tvSenderInfo.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams subLblParams = new LinearLayout.LayoutParams(-2, -2);
            subLblParams.topMargin = (int)(2 * density);
            tvSenderInfo.setLayoutParams(subLblParams);
            topInfoLayout.addView(tvSenderInfo);

            ImageButton btnReportIllegal = null;
            // The report button is offered only for media that is not the user's own and only when
            // the chat has a non-empty target id.
            if (!isMine && activity.targetId != null && !activity.targetId.isEmpty()) {
                final String targetId = activity.targetId;
                final String targetName = activity.targetName;
                // Handed to the report button so it can pause playback; the label it sets differs
                // by mode, "Play" for audio and "▶" for video.
                final Runnable pauseMedia = () -> {
                    if (currentPlayer[0] != null && currentPlayer[0].isPlaying()) {
                        try { currentPlayer[0].pause(); btnPlayPause.setText(isAudio ? "Play" : "▶"); } catch (Throwable ignore) {}
                    }
                };
                btnReportIllegal = ChatActionMenuHelper.createReportIllegalFloatingButton(
                        activity,
                        targetId,
                        targetName,
                        root,
                        pauseMedia,
                        null
                );
            }
            // Final copy so the visibility toggle and the overlay step below can use the button,
            // which stays null when no report button was made.
            final ImageButton finalBtnReportIllegal = btnReportIllegal;

            // Left Volume Side Bar
            final LinearLayout leftVolLayout = new LinearLayout(activity);
            leftVolLayout.setOrientation(LinearLayout.VERTICAL);
            leftVolLayout.setGravity(Gravity.CENTER_HORIZONTAL);
            RelativeLayout.LayoutParams lvParams = new RelativeLayout.LayoutParams((int)(40 * density), (int)(180 * density));
            lvParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            lvParams.addRule(RelativeLayout.CENTER_VERTICAL);
            lvParams.leftMargin = (int)(14 * density);
            leftVolLayout.setLayoutParams(lvParams);

            TextView tvVolIcon = new TextView(activity);
            tvVolIcon.setText("🔊");
            tvVolIcon.setTextSize(16);
            tvVolIcon.setGravity(Gravity.CENTER);
            leftVolLayout.addView(tvVolIcon);

            // Final alias so the volume listener can capture the same AudioManager that the
            // dismiss listener uses.
            final AudioManager volumeManager = audioManager;
            SeekBar sbVolume = new SeekBar(activity);
            // Without an AudioManager the bar keeps its default range and its listener changes
            // nothing.
            if (volumeManager != null) {
                int maxVol = volumeManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                int curVol = volumeManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                sbVolume.setMax(maxVol);
                sbVolume.setProgress(curVol);
            }
            // Turned 270 degrees so it reads as a vertical bar; its 120 dp width becomes its
            // visual height inside the 180 dp column.
            sbVolume.setRotation(270); // rotate vertical seekbar
            LinearLayout.LayoutParams sbVolLp = new LinearLayout.LayoutParams((int)(120 * density), -2);
            sbVolLp.topMargin = (int)(50 * density);
            sbVolume.setLayoutParams(sbVolLp);
            sbVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(SeekBar s, int p, boolean u) {
                    if (u && volumeManager != null) {
                        // Only user drags change the music stream volume; flags 0 shows no system
                        // volume panel. The bar runs from 0 to the stream's own maximum, so
                        // progress maps straight to volume steps.
                        volumeManager.setStreamVolume(AudioManager.STREAM_MUSIC, p, 0);
                    }
                }
                public void onStartTrackingTouch(SeekBar s) {}
                public void onStopTrackingTouch(SeekBar s) {}
            });
            leftVolLayout.addView(sbVolume);

            // Right Brightness Side Bar
            final LinearLayout rightBrightLayout = new LinearLayout(activity);
            rightBrightLayout.setOrientation(LinearLayout.VERTICAL);
            rightBrightLayout.setGravity(Gravity.CENTER_HORIZONTAL);
            RelativeLayout.LayoutParams rbParams = new RelativeLayout.LayoutParams((int)(40 * density), (int)(180 * density));
            rbParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            rbParams.addRule(RelativeLayout.CENTER_VERTICAL);
            rbParams.rightMargin = (int)(14 * density);
            rightBrightLayout.setLayoutParams(rbParams);

            TextView tvBrightIcon = new TextView(activity);
            tvBrightIcon.setText("☀️");
            tvBrightIcon.setTextSize(16);
            tvBrightIcon.setGravity(Gravity.CENTER);
            rightBrightLayout.addView(tvBrightIcon);

            SeekBar sbBrightness = new SeekBar(activity);
            sbBrightness.setMax(100);
            // A negative window brightness means no override is set, so the starting value then
            // comes from the system setting.
            float currentBrightness = -1.0f;
            if (playerDialog.getWindow() != null) {
                currentBrightness = playerDialog.getWindow().getAttributes().screenBrightness;
            }
            if (currentBrightness < 0) {
                try {
                    int sysBright = android.provider.Settings.System.getInt(activity.getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS);
                    // The system value is scaled from 0..255 to 0..1, so 128 gives about 0.502 and
                    // a progress of 50; if it cannot be read the bar starts at 50.
                    currentBrightness = sysBright / 255.0f;
                } catch (Exception ignore) {
                    currentBrightness = 0.5f;
                }
            }
            sbBrightness.setProgress((int)(currentBrightness * 100));
            sbBrightness.setRotation(270);
            LinearLayout.LayoutParams sbBrightLp = new LinearLayout.LayoutParams((int)(120 * density), -2);
            sbBrightLp.topMargin = (int)(50 * density);
            sbBrightness.setLayoutParams(sbBrightLp);
            sbBrightness.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(SeekBar s, int p, boolean u) {
                    if (u && playerDialog.getWindow() != null) {
                        WindowManager.LayoutParams lp = playerDialog.getWindow().getAttributes();
                        // The brightness override only applies to this dialog's window; clamping
                        // to at least 1 keeps it at 0.01 or more, so a progress of 0 gives 0.01,
                        // not 0.
                        lp.screenBrightness = Math.max(p, 1) / 100.0f;
                        playerDialog.getWindow().setAttributes(lp);
                    }
                }
                public void onStartTrackingTouch(SeekBar s) {}
                public void onStopTrackingTouch(SeekBar s) {}
            });
            rightBrightLayout.addView(sbBrightness);

            // 6. SETUP BOTTOM CONTROLS BAR
            LinearLayout controlBar = new LinearLayout(activity);
            controlBar.setOrientation(LinearLayout.VERTICAL);
            controlBar.setGravity(Gravity.CENTER);
            controlBar.setPadding((int)(14 * density), (int)(12 * density), (int)(14 * density), (int)(14 * density));
            controlBar.setBackground(AppPanels.getFlatGlass(activity, true));
            RelativeLayout.LayoutParams controlParams = new RelativeLayout.LayoutParams(-1, -2);
            controlParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            controlParams.bottomMargin = (int)(20 * density);
            controlParams.leftMargin = (int)(14 * density);
            controlParams.rightMargin = (int)(14 * density);
            controlBar.setLayoutParams(controlParams);

            // Use our helper to push bar above navigation keys
            UIManager.applyBottomMarginsForNavBar(activity, root, (int)(20 * density), new View[]{controlBar});

            // Timeline Row (CurrentTime - SeekBar - Total Time)
            LinearLayout durBarLayout = new LinearLayout(activity);
            durBarLayout.setOrientation(LinearLayout.HORIZONTAL);
            durBarLayout.setGravity(Gravity.CENTER_VERTICAL);
            LinearLayout.LayoutParams durRowLp = new LinearLayout.LayoutParams(-1, -2);
            durRowLp.bottomMargin = (int)(10 * density);
            durBarLayout.setLayoutParams(durRowLp);

            tvCurrentTime.setText("00:00");
            tvCurrentTime.setTextColor(Color.WHITE);
            tvCurrentTime.setTextSize(11);
            durBarLayout.addView(tvCurrentTime);

            // Zero width with weight 1 makes the seek bar take whatever width the two time labels
            // leave.
            LinearLayout.LayoutParams seekBarParams = new LinearLayout.LayoutParams(0, -2, 1.0f);
            seekBarParams.setMargins((int)(8 * density), 0, (int)(8 * density), 0);
            seekBar.setLayoutParams(seekBarParams);
            durBarLayout.addView(seekBar);

            tvTotalTime.setText("00:00");
            tvTotalTime.setTextColor(Color.WHITE);
            tvTotalTime.setTextSize(11);
            durBarLayout.addView(tvTotalTime);
            controlBar.addView(durBarLayout);

            // Buttons Row (Play, FR, FF, Stop, Close)
            LinearLayout buttonsLayout = new LinearLayout(activity);
            buttonsLayout.setOrientation(LinearLayout.HORIZONTAL);
            buttonsLayout.setGravity(Gravity.CENTER);

            // Video starts with the pause symbol because it begins playing on its own once the
            // surface is ready; audio shows "Play" until its prepared listener starts it.
            btnPlayPause.setText(isAudio ? "Play" : "❚❚");
            btnPlayPause.setTextColor(Color.WHITE);
            btnPlayPause.setTextSize(13);
            btnPlayPause.setBackground(GlassDialog.get3DBlueButtonDrawable(activity, true));
            LinearLayout.LayoutParams playLp = new LinearLayout.LayoutParams(0, controlHeight, 1.0f);
            playLp.setMargins((int)(2 * density), 0, (int)(2 * density), 0);
            btnPlayPause.setLayoutParams(playLp);

            // First run creates and prepares the player asynchronously; every later run only
            // toggles pause and play on that player. It returns early, creating nothing, when the
            // chosen file does not exist.
            final Runnable startPlaybackAction = () -> {
                if (finalPlayingFile[0] == null || !finalPlayingFile[0].exists()) return;
                if (currentPlayer[0] == null) {
                    currentPlayer[0] = new android.media.MediaPlayer();
                    // Registered at once so closeAndStopPlayer can release the player even while
                    // it is still preparing.
                    activeCurrentPlayer = currentPlayer[0];
                    java.io.FileInputStream localFis = null;
                    try {
                        localFis = new java.io.FileInputStream(finalPlayingFile[0]);
                        // The file descriptor may be closed as soon as setDataSource returns,
                        // which the finally block below does.
                        currentPlayer[0].setDataSource(localFis.getFD());
                        currentPlayer[0].setAudioStreamType(android.media.AudioManager.STREAM_MUSIC);
                        currentPlayer[0].setOnPreparedListener(mp -> {
                            // Delivered through the main looper, so it runs after this method has
                            // returned. The player is only kept when the dialog is showing, is
                            // still the active dialog, still holds this exact player, and the
                            // activity is neither finishing nor destroyed.
                            boolean dialogAllive = false;
                            try {
                                dialogAllive = playerDialog.isShowing()
                                        && activeMediaPlayerDialog == playerDialog
                                        && currentPlayer[0] == mp
                                        && !activity.isFinishing();
                                if (dialogAllive && activity.isDestroyed()) {
                                    dialogAllive = false;
                                }
                            } catch (Throwable ignore) {
                                dialogAllive = false;
                            }
                            try {
                                if (dialogAllive) {
                                    activeCurrentPlayer = mp;
                                }

                                // A zero or failed duration leaves the seek bar range untouched;
                                // the progress loop sets it once a positive duration appears.
                                int dur = 0;
                                try { dur = mp.getDuration(); } catch (Throwable ignore) {}
                                totalDurationMs[0] = dur;
                                if (dur > 0) {
                                    try {
                                        seekBar.setMax(dur);
                                        tvTotalTime.setText(formatMediaTime(dur));
                                    } catch (Throwable ignore) {}
                                }

                                // A stale prepare is stopped, reset and released here, and both
                                // references are cleared only if they still point to this player,
                                // so a newer player is never cleared by mistake.
                                if (dialogAllive) {
                                    mp.start();
                                    btnPlayPause.setText("❚❚");
                                } else {
                                    try { if (mp.isPlaying()) mp.pause(); } catch (Throwable ignore) {}
                                    try { mp.stop(); } catch (Throwable ignore) {}
                                    try { mp.reset(); } catch (Throwable ignore) {}
                                    try { mp.release(); } catch (Throwable ignore) {}
                                    if (currentPlayer[0] == mp) currentPlayer[0] = null;
                                    if (activeCurrentPlayer == mp) activeCurrentPlayer = null;
                                }
                            } catch (Throwable ignore) {
                            }
                        });
                        // The audio player does not loop, so completion resets the label and fills
                        // the seek bar.
                        currentPlayer[0].setOnCompletionListener(mp -> {
                            btnPlayPause.setText("▶");
                            seekBar.setProgress(seekBar.getMax());
                        });
                        // Preparation runs in the background; the button stays usable, and a
                        // second press before preparing finishes reaches the toggle branch.
                        currentPlayer[0].prepareAsync();
                    } catch (Exception e) {
                        android.util.Log.e(TAG, "Audio player init error: " + e.getMessage());
                    } finally {
                        try { if (localFis != null) localFis.close(); } catch (Throwable ignore) {}
                    }
                } else {
                    if (currentPlayer[0].isPlaying()) {
                        currentPlayer[0].pause();
                        btnPlayPause.setText("▶");
                    } else {
                        currentPlayer[0].start();
                        btnPlayPause.setText("❚❚");
                    }
                }
            };

            // Audio goes through startPlaybackAction, which can create the player; video only
            // toggles an existing player, because its player is created by the surface listener.
            btnPlayPause.setOnClickListener(v -> {
                if (isAudio) {
                    startPlaybackAction.run();
                } else {
                    if (currentPlayer[0] != null) {
                        // Registered again so closeAndStopPlayer still finds this player if the
                        // prepared listener had not registered it.
                        activeCurrentPlayer = currentPlayer[0];
                        try {
                            if (currentPlayer[0].isPlaying()) {
                                currentPlayer[0].pause();
                                btnPlayPause.setText("▶");
                            } else {
                                currentPlayer[0].start();
                                btnPlayPause.setText("❚❚");
                            }
                        } catch (Throwable ignore) {}
                    }
                }
            });
            buttonsLayout.addView(btnPlayPause);

            Button btnFR = new Button(activity);
            btnFR.setText("<<");
            btnFR.setTextColor(Color.WHITE);
            btnFR.setTextSize(12);
            btnFR.setBackground(GlassDialog.get3DBlueButtonDrawable(activity, true));
            LinearLayout.LayoutParams frLp = new LinearLayout.LayoutParams(0, controlHeight, 1.0f);
            frLp.setMargins((int)(2 * density), 0, (int)(2 * density), 0);
            btnFR.setLayoutParams(frLp);
            // Rewinds five seconds, clamped at zero, and moves the bar and label at once without
            // waiting for the progress loop: 3,200 ms becomes max(-1,800, 0) = 0.
            btnFR.setOnClickListener(v -> {
                if (currentPlayer[0] != null) {
                    try {
                        int pos = currentPlayer[0].getCurrentPosition();
                        pos = pos - 5000;
                        currentPlayer[0].seekTo(Math.max(pos, 0));
                        seekBar.setProgress(Math.max(pos, 0));
                        tvCurrentTime.setText(formatMediaTime(Math.max(pos, 0)));
                    } catch (Exception ignore) {}
                }
            });
            buttonsLayout.addView(btnFR);

            Button btnFF = new Button(activity);
            btnFF.setText(">>");
            btnFF.setTextColor(Color.WHITE);
            btnFF.setTextSize(12);
            btnFF.setBackground(GlassDialog.get3DBlueButtonDrawable(activity, true));
            LinearLayout.LayoutParams ffLp = new LinearLayout.LayoutParams(0, controlHeight, 1.0f);
            ffLp.setMargins((int)(2 * density), 0, (int)(2 * density), 0);
            btnFF.setLayoutParams(ffLp);
            // Jumps five seconds ahead and updates the bar and label immediately: 10,000 ms
            // becomes 15,000 ms.
            btnFF.setOnClickListener(v -> {
                if (currentPlayer[0] != null) {
                    try {
                        int pos = currentPlayer[0].getCurrentPosition();
                        pos = pos + 5000;
                        currentPlayer[0].seekTo(pos);
                        seekBar.setProgress(pos);
                        tvCurrentTime.setText(formatMediaTime(pos));
                    } catch (Exception ignore) {}
                }
            });
            buttonsLayout.addView(btnFF);

            Button btnStop = new Button(activity);
            btnStop.setText("■");
            btnStop.setTextColor(Color.WHITE);
            btnStop.setTextSize(12);
            btnStop.setBackground(GlassDialog.get3DBlueButtonDrawable(activity, true));
            LinearLayout.LayoutParams stopLp = new LinearLayout.LayoutParams(0, controlHeight, 1.0f);
            stopLp.setMargins((int)(2 * density), 0, (int)(2 * density), 0);
            btnStop.setLayoutParams(stopLp);
            // Pauses and rewinds to the start; the player stays prepared, so the next play resumes
            // from 0 without preparing again.
            btnStop.setOnClickListener(v -> {
                if (currentPlayer[0] != null) {
                    try {
                        currentPlayer[0].pause();
                        currentPlayer[0].seekTo(0);
                        btnPlayPause.setText("▶");
                        seekBar.setProgress(0);
                        tvCurrentTime.setText("00:00");
                    } catch (Exception ignore) {}
                }
            });
            buttonsLayout.addView(btnStop);

            Button btnClose = new Button(activity);
            btnClose.setText("Close");
            btnClose.setTextColor(Color.WHITE);
            btnClose.setTextSize(11);
            btnClose.setBackground(GlassDialog.get3DBlueButtonDrawable(activity, true));
            LinearLayout.LayoutParams closeLp = new LinearLayout.LayoutParams(0, controlHeight, 1.1f);
            closeLp.setMargins((int)(2 * density), 0, (int)(2 * density), 0);
            btnClose.setLayoutParams(closeLp);
            // Stops the progress loop first, then dismisses; the dismiss listener does the rest of
            // the cleanup.
            btnClose.setOnClickListener(v -> {
                playbackProgressHandler.removeCallbacks(playbackProgressRunnable);
                playerDialog.dismiss();
            });
            buttonsLayout.addView(btnClose);

            controlBar.addView(buttonsLayout);

            // Starts true because all overlays are visible when the dialog opens; each tap flips
            // every overlay together.
            final boolean[] areControlsVisible = new boolean[]{true};
            // Toggle controls visibility on clicking video or background
            View.OnClickListener toggleControlsListener = v -> {
                areControlsVisible[0] = !areControlsVisible[0];
                // GONE rather than INVISIBLE, so hidden overlays neither take space nor receive
                // touches.
                int vis = areControlsVisible[0] ? View.VISIBLE : View.GONE;
                if (topInfoLayout != null) topInfoLayout.setVisibility(vis);
                if (controlBar != null) controlBar.setVisibility(vis);
                if (leftVolLayout != null) leftVolLayout.setVisibility(vis);
                if (rightBrightLayout != null) rightBrightLayout.setVisibility(vis);
                if (finalBtnReportIllegal != null) finalBtnReportIllegal.setVisibility(vis);
            };
            root.setOnClickListener(toggleControlsListener);

            // 7. ATTACH AUDIO LOGO OR TEXTURE FOR VIDEO
            if (isAudio) {
                TextView tvAudioLogo = new TextView(activity);
                tvAudioLogo.setText("🎤");
                tvAudioLogo.setTextSize(130);
                tvAudioLogo.setGravity(Gravity.CENTER);
                tvAudioLogo.setClickable(true);
                // The large icon covers the middle of the screen, so it needs its own copy of the
                // toggle listener.
                tvAudioLogo.setOnClickListener(toggleControlsListener);
                RelativeLayout.LayoutParams logoParams = new RelativeLayout.LayoutParams(-2, -2);
                logoParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                tvAudioLogo.setLayoutParams(logoParams);
                root.addView(tvAudioLogo);
            } else {
                // A TextureView is used so the matrix helper can scale and rotate the picture to
                // fit the video's rotation.
                TextureView tvVideo = new TextureView(activity);
                sharedVideoView[0] = tvVideo;
                RelativeLayout.LayoutParams tvLp = new RelativeLayout.LayoutParams(-1, -1);
                tvLp.addRule(RelativeLayout.CENTER_IN_PARENT);
                tvVideo.setLayoutParams(tvLp);
                tvVideo.setOpaque(true);
                tvVideo.setClickable(true);
                tvVideo.setOnClickListener(toggleControlsListener);
                // Index 0 puts the video under every overlay added later.
                root.addView(tvVideo, 0); // Place it visually below controls

                tvVideo.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                    @Override
                    public void onSurfaceTextureAvailable(android.graphics.SurfaceTexture surfaceTexture, int width, int height) {
                        // Replace any previous surface
                        if (currentSurface[0] != null) {
                            try {
                                currentSurface[0].release();
                            } catch (Throwable ignore) {}
                        }
                        currentSurface[0] = new android.view.Surface(surfaceTexture);

                        // An invalid or missing file keeps the surface but creates no player, so
                        // the screen stays black behind the controls.
                        if (finalPlayingFile[0] == null || !finalPlayingFile[0].exists() || !isValidVideoFile(finalPlayingFile[0])) {
                            return;
                        }
                        if (currentPlayer[0] == null) {
                            currentPlayer[0] = new android.media.MediaPlayer();
                            activeCurrentPlayer = currentPlayer[0];
                            java.io.FileInputStream localFis = null;
                            try {
                                localFis = new java.io.FileInputStream(finalPlayingFile[0]);
                                currentPlayer[0].setDataSource(localFis.getFD());
                                currentPlayer[0].setAudioStreamType(android.media.AudioManager.STREAM_MUSIC);
                                currentPlayer[0].setSurface(currentSurface[0]);
                                // Looping means the video never completes, so no completion
                                // listener is set on this path.
                                currentPlayer[0].setLooping(true);
                                currentPlayer[0].setOnPreparedListener(mp -> {
                                    // Guard against using resources after the dialog or activity is gone
                                    boolean dialogAllive = false;
                                    try {
                                        // Same liveness test as the audio path: a prepare that
                                        // finishes after the dialog was closed, replaced or its
                                        // activity ended releases the player instead of starting
                                        // it.
                                        dialogAllive = playerDialog.isShowing() 
                                                       && activeMediaPlayerDialog == playerDialog 
                                                       && currentPlayer[0] == mp
                                                       && !activity.isFinishing();
                                        
                                        if (dialogAllive && activity.isDestroyed()) {
                                            dialogAllive = false;
                                        }
                                    } catch (Throwable ignore) {
                                        dialogAllive = false;
                                    }
                                    try {
                                        if (dialogAllive) {
                                            activeCurrentPlayer = mp;
                                        }

                                        int vw = 0, vh = 0, dur = 0;
                                        try {
                                            vw = mp.getVideoWidth();
                                            vh = mp.getVideoHeight();
                                            dur = mp.getDuration();
                                        } catch (Throwable ignore) {}
                                        
                                        final int finalVw = vw;
                                        final int finalVh = vh;
                                        final int finalDur = dur;

                                        // Posted so the scale and rotation matrix is computed on
                                        // the view's thread with the video's size and the
                                        // normalised rotation.
                                        tvVideo.post(() -> {
                                            try {
                                                ChatDialogManager.adjustTextureViewWithMatrix(tvVideo, finalVw, finalVh, naturalRot);
                                            } catch (Throwable ignore) {}
                                        });

                                        totalDurationMs[0] = finalDur;
                                        if (finalDur > 0) {
                                            try {
                                                seekBar.setMax(finalDur);
                                                tvTotalTime.setText(formatMediaTime(finalDur));
                                            } catch (Throwable ignore) {}
                                        }

                                        if (dialogAllive) {
                                            try {
                                                mp.start();
                                                btnPlayPause.setText("❚❚");
                                            } catch (Throwable ignore) {}
                                            // Launch progress tick loop for video
                                            try {
                                                // Removing before posting leaves a single chain of
                                                // the progress loop, which may already have stopped
                                                // after finding no player on its first run.
                                                playbackProgressHandler.removeCallbacks(playbackProgressRunnable);
                                                playbackProgressHandler.post(playbackProgressRunnable);
                                            } catch (Throwable ignore) {}

                                            // Late duration refresh in next few frames (bounded)
                                            final Dialog finalDialog = playerDialog;
                                            // Retries the duration when prepare reported none: the
                                            // first run is after 200 ms, then every 250 ms for at
                                            // most 20 runs, the last about 200 + 19 × 250 = 4,950
                                            // ms in. It stops early once a positive duration is
                                            // set, the dialog is hidden or a different player is
                                            // current.
                                            final Runnable refreshDur = new Runnable() {
                                                int tries = 0;
                                                @Override public void run() {
                                                    try {
                                                        if (finalDialog == null || !finalDialog.isShowing() || currentPlayer[0] != mp) return;
                                                        int d = mp.getDuration();
                                                        if (d > 0) {
                                                            totalDurationMs[0] = d;
                                                            seekBar.setMax(d);
                                                            tvTotalTime.setText(formatMediaTime(d));
                                                            return;
                                                        }
                                                    } catch (Throwable ignore) {}
                                                    if (++tries < 20) {
                                                        playbackProgressHandler.postDelayed(this, 250L);
                                                    }
                                                }
                                            };
                                            playbackProgressHandler.postDelayed(refreshDur, 200L);
                                        } else {
                                            // Looping is turned off before stopping so this stale
                                            // player cannot restart itself while it is being
                                            // released.
                                            try { mp.setLooping(false); } catch (Throwable ignore) {}
                                            try { if (mp.isPlaying()) mp.pause(); } catch (Throwable ignore) {}
                                            try { mp.stop(); } catch (Throwable ignore) {}
                                            try { mp.reset(); } catch (Throwable ignore) {}
                                            try { mp.release(); } catch (Throwable ignore) {}
                                            if (currentPlayer[0] == mp) currentPlayer[0] = null;
                                            if (activeCurrentPlayer == mp) activeCurrentPlayer = null;
                                        }
                                    } catch (Throwable ignore) {
                                    }
                                });
                                // Returning true marks every error as handled, so the player does
                                // not go on to call a completion listener.
                                currentPlayer[0].setOnErrorListener((mp, what, extra) -> true);
                                currentPlayer[0].prepareAsync();
                            } catch (Throwable t) {
                                android.util.Log.e(TAG, "Native video player error: " + t.getMessage());
                            } finally {
                                try { if (localFis != null) localFis.close(); } catch (Throwable ignore) {}
                            }
                        } else {
                            // Reuse the existing player with the new surface
                            try {
                                if (activeCurrentPlayer == null) activeCurrentPlayer = currentPlayer[0];
                                currentPlayer[0].setSurface(currentSurface[0]);
                                final int vw = currentPlayer[0].getVideoWidth();
                                final int vh = currentPlayer[0].getVideoHeight();
                                tvVideo.post(() -> ChatDialogManager.adjustTextureViewWithMatrix(tvVideo, vw, vh, naturalRot));
                            } catch (Throwable ignore) {}
                        }
                    }

                    @Override
                    public void onSurfaceTextureSizeChanged(android.graphics.SurfaceTexture surfaceTexture, int width, int height) {
                        if (currentPlayer[0] != null) {
                            try {
                                final int vw = currentPlayer[0].getVideoWidth();
                                final int vh = currentPlayer[0].getVideoHeight();
                                ChatDialogManager.adjustTextureViewWithMatrix(tvVideo, vw, vh, naturalRot);
                            } catch (Throwable ignore) {}
                        }
                    }

                    @Override
                    public boolean onSurfaceTextureDestroyed(android.graphics.SurfaceTexture surfaceTexture) {
                        if (currentPlayer[0] != null) {
                            try {
                                if (currentPlayer[0].isPlaying()) currentPlayer[0].pause();
                                currentPlayer[0].setSurface(null);
                            } catch (Throwable ignore) {}
                        }
                        if (currentSurface[0] != null) {
                            try {
                                currentSurface[0].release();
                            } catch (Throwable ignore) {}
                            currentSurface[0] = null;
                        }
                        // Returning true lets the TextureView release its SurfaceTexture itself.
                        return true;
                    }

                    @Override
                    public void onSurfaceTextureUpdated(android.graphics.SurfaceTexture s) {}
                });
            }

            // 8. ADD OVERLAY VIEWS
            root.addView(topInfoLayout);
            root.addView(leftVolLayout);
            root.addView(rightBrightLayout);
            root.addView(controlBar);
            if (finalBtnReportIllegal != null) {
                root.addView(finalBtnReportIllegal);
                finalBtnReportIllegal.bringToFront();
            }

            topInfoLayout.bringToFront();
            leftVolLayout.bringToFront();
            rightBrightLayout.bringToFront();
            controlBar.bringToFront();

            // Start audio playback right away
            if (isAudio && finalPlayingFile[0] != null && finalPlayingFile[0].exists()) {
                startPlaybackAction.run();
            }

            // 9. PLAYBACK PROGRESS LOOP
            final int[] lastReportedSecond = new int[]{-1};
            // Ticks every 250 ms while the dialog is showing and a player exists. Otherwise it
            // pauses any player and does not post itself again, which ends the loop; for video the
            // first run usually finds no player yet, and the prepared listener restarts it.
            playbackProgressRunnable = new Runnable() {
                @Override
                public void run() {
                    boolean dialogAllive = false;
                    try {
                        dialogAllive = playerDialog.isShowing();
                    } catch (Throwable ignore) {}

                    if (dialogAllive && currentPlayer[0] != null) {
                        try {
                            int current = currentPlayer[0].getCurrentPosition();
                            int total = currentPlayer[0].getDuration();

                            // Fills in the duration the prepared listener could not read, and
                            // keeps the bar's range matched to the player's current duration.
                            if (total > 0 && totalDurationMs[0] <= 0) {
                                totalDurationMs[0] = total;
                                seekBar.setMax(total);
                                tvTotalTime.setText(formatMediaTime(total));
                            }
                            if (total > 0 && seekBar.getMax() != total) {
                                seekBar.setMax(total);
                            }
                            // Clamps the position to 0..total, or to at least 0 when the total is
                            // unknown: a position of 12,345 ms in a 60,000 ms file gives progress
                            // 12,345, second 12 and the label "00:12".
                            int safeProgress = Math.max(0, Math.min(current, total > 0 ? total : current));
                            seekBar.setProgress(safeProgress);

                            int currentSecond = safeProgress / 1000;
                            if (currentSecond != lastReportedSecond[0]) {
                                lastReportedSecond[0] = currentSecond;
                                tvCurrentTime.setText(formatMediaTime(safeProgress));
                            }
                        } catch (Exception e) {
                        }
                        try {
                            // Reposted even after a failed read, so a momentary player error does
                            // not end the loop.
                            playbackProgressHandler.postDelayed(this, 250L);
                        } catch (Throwable ignore) {}
                    } else {
                        if (currentPlayer[0] != null) {
                            try {
                                if (currentPlayer[0].isPlaying()) currentPlayer[0].pause();
                            } catch (Throwable ignore) {}
                        }
                    }
                }
            };
            playbackProgressHandler.post(playbackProgressRunnable);

            // SeekBar scrubbing
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar s, int newProgress, boolean fromUser) {
                    // While dragging, only the time label follows the thumb; the player is not
                    // moved until the drag ends.
                    if (fromUser) {
                        tvCurrentTime.setText(formatMediaTime(newProgress));
                    }
                }
                @Override
                public void onStartTrackingTouch(SeekBar s) {
                    // Pausing the loop during a drag stops it from pulling the thumb back to the
                    // player's position.
                    playbackProgressHandler.removeCallbacks(playbackProgressRunnable);
                }
                @Override
                public void onStopTrackingTouch(SeekBar s) {
                    if (currentPlayer[0] != null) {
                        try {
                            // A single seek on release, to the bar's progress, which is in
                            // milliseconds because the bar's maximum is the duration.
                            currentPlayer[0].seekTo(s.getProgress());
                        } catch (Exception ignore) {}
                    }
                    // The loop restarts after the seek and picks up the new position on its next
                    // tick.
                    playbackProgressHandler.post(playbackProgressRunnable);
                }
            });

            // 10. DIALOG DISMISSAL AND PLAYER, SURFACE & AUDIO CLEANUP
            playerDialog.setOnDismissListener(dialog -> {
                // 1. Cancel pending progress callbacks
                try {
                    // Removes every pending post on the shared handler, including the progress
                    // loop and any duration retries.
                    playbackProgressHandler.removeCallbacksAndMessages(null);
                } catch (Throwable ignore) {}
                playbackProgressRunnable = null;

                // 2. Extract media player into a local variable, and immediately remove it from tracking
                MediaPlayer mp = currentPlayer[0];
                // The local reference is cleared first, so prepared listeners still pending see
                // that their player is no longer current and release it themselves.
                currentPlayer[0] = null;
                // Static fields are cleared only when they still point at this dialog's objects,
                // so a newer dialog opened meanwhile keeps its own state.
                if (activeCurrentPlayer == mp) {
                    activeCurrentPlayer = null;
                }
                if (activeMediaPlayerDialog == playerDialog) {
                    activeMediaPlayerDialog = null;
                }

                // 3. Release the surface
                if (currentSurface[0] != null) {
                    // The surface is released on the main thread right away; only the player's
                    // release is moved to the background.
                    try {
                        currentSurface[0].release();
                    } catch (Throwable ignore) {}
                    currentSurface[0] = null;
                }

                // 4. Stop, detach listeners, reset and release the captured player on a background thread
                mediaCleanupExecutor.submit(() -> {
                    if (mp != null) {
                        try { mp.setOnPreparedListener(null); } catch (Throwable ignore) {}
                        try { mp.setOnCompletionListener(null); } catch (Throwable ignore) {}
                        try { mp.setOnErrorListener(null); } catch (Throwable ignore) {}
                        try { mp.pause(); } catch (Throwable ignore) {}
                        try { mp.stop(); } catch (Throwable ignore) {}
                        try { mp.setSurface(null); } catch (Throwable ignore) {}
                        try { mp.reset(); } catch (Throwable ignore) {}
                        try { mp.release(); } catch (Throwable ignore) {}
                    }
                });

                // Undoes the loudspeaker switch made when the player opened.
                if (audioManager != null) {
                    try {
                        audioManager.setSpeakerphoneOn(false);
                    } catch (Exception ignore) {}
                }
            });

            playerDialog.setContentView(root);
            if (playerDialog.getWindow() != null) {
                // Black background and full size, so nothing of the activity shows around the
                // video.
                playerDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
                playerDialog.getWindow().setLayout(-1, -1);
                playerDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
            playerDialog.show();
            // Runs after show(), when the root is attached and insets can be applied.
            UIManager.requestNavBarInsets(root);

        } catch (Exception e) {
            // Any error while building is shown to the user as a short message instead of being
            // thrown to the caller.
            GlassDialog.showTransientInfo(activity, "Failed to open media player: " + e.getMessage());
        }
    }

    /**
     * Formats milliseconds as mm:ss with truncated seconds; minutes wrap at 60, so 3,725,000 ms
     * gives 62 minutes and 5 seconds and formats as "02:05". Locale.US keeps ASCII digits in every
     * locale.
     */
    private static String formatMediaTime(int ms) {
        int seconds = (ms / 1000) % 60;
        int minutes = (ms / (1000 * 60)) % 60;
        return String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }

    /**
     * Stops and releases the tracked player and dialog synchronously on the calling thread; it is
     * also called at the start of every new open. With nothing tracked, it only clears the
     * handler.
     */
    public static void closeAndStopPlayer() {
        try {
            // Clears every pending post on the shared handler, so no progress tick or duration
            // retry runs against a released player.
            playbackProgressHandler.removeCallbacksAndMessages(null);
        } catch (Throwable ignore) {}
        playbackProgressRunnable = null;

        // Reads then clears the static before releasing, so callbacks that run during the release
        // already see no active player.
        MediaPlayer mp = activeCurrentPlayer;
        activeCurrentPlayer = null;
        if (mp != null) {
            try { mp.setOnPreparedListener(null); } catch (Throwable ignore) {}
            try { mp.setOnCompletionListener(null); } catch (Throwable ignore) {}
            try { mp.setOnErrorListener(null); } catch (Throwable ignore) {}
            try { mp.pause(); } catch (Throwable ignore) {}
            try { mp.stop(); } catch (Throwable ignore) {}
            try { mp.reset(); } catch (Throwable ignore) {}
            try { mp.release(); } catch (Throwable ignore) {}
        }

        // The dialog is read and cleared the same way, so a listener that checks the static field
        // during dismissal sees that its dialog is no longer active.
        android.app.Dialog activeDialog = activeMediaPlayerDialog;
        activeMediaPlayerDialog = null;
        if (activeDialog != null) {
            // The dismiss listener is cleared first, so that listener's cleanup does not run for
            // this dialog. The player is released here, synchronously, on the calling thread, and
            // the speakerphone is switched off here as well.
            try { activeDialog.setOnDismissListener(null); } catch (Throwable ignore) {}
            try {
                // The AudioManager is taken from the dialog's own context, since this method has
                // no activity parameter.
                AudioManager am = (AudioManager) activeDialog.getContext().getSystemService(Context.AUDIO_SERVICE);
                if (am != null) am.setSpeakerphoneOn(false);
            } catch (Throwable ignore) {}
            try { activeDialog.dismiss(); } catch (Throwable ignore) {}
        }
    }

}
