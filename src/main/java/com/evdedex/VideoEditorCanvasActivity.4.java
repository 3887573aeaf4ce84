package com.evdedex;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.EnvironmentalReverb;
import android.media.audiofx.Equalizer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import java.io.File;
import java.io.FileInputStream;
import java.util.Locale;

public class VideoEditorCanvasActivity extends AppCompatActivity {

    private TextureView videoRendererTextureView;
    private Button btnVideoPlayPause;
    private SeekBar sbVideoPlayback;
    private TextView tvVideoCurrent;
    private TextView tvVideoTotal;
    private Surface activePlaybackSurface = null;

    private MediaPlayer videoPlaybackEngine = null;
    private FileInputStream videoInputStreamRef = null;

    private File customSoundtrackFile = null;
    private MediaPlayer customAudioEngine = null;
    private FileInputStream audioInputStreamRef = null;

    private Equalizer videoLiveEqualizer = null;
    private EnvironmentalReverb videoLiveReverb = null;

    private int videoNativeWidthPx = 720;
    private int videoNativeHeightPx = 1280;
    private int videoNativeRotationDeg = 0;

    private float audioVolumeMultiplier = 1.0f;
    private int audioEchoDelayMs = 0;
    private float audioEchoDecayFactor = 0f;
    private final int[] graphicEqBandGains = {0, 0, 0, 0, 0};

    private boolean isPlaybackEngineReady = false;

    private final Handler videoSeekUiHandler = new Handler(Looper.getMainLooper());
    private Runnable videoSeekUiRunnable = null;
    private boolean isVideoSeekTracking = false;
    private volatile boolean isVideoPausedByUser = false;

    private final Handler playbackWatchdogTimer = new Handler(Looper.getMainLooper());
    private Runnable playbackLoopRunnable = null;

    private final Handler trimPreviewHandler = new Handler(Looper.getMainLooper());
    private Runnable trimPreviewStopRunnable = null;

    private void toggleVideoPlayPause() {
        try {
            // Toggles are ignored until the player has prepared.
            if (videoPlaybackEngine == null || !isPlaybackEngineReady) return;
            if (videoPlaybackEngine.isPlaying()) {
                // The flag is set before pausing so the loop monitor does not restart playback.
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

    private void stopVideoPlaybackToStart() {
        try {
            // The video returns to the trim start, while the soundtrack returns to 0.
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
        isVideoPausedByUser = false;
        // The previous players, streams, effects and monitors are released before new ones are
        // created. This also clears the ready flag until the new player prepares.
        haltPlaybackProcesses();
        // The player is built on a thread without a Looper, so MediaPlayer delivers its prepared,
        // completion and error callbacks on the main looper. They share that thread with the
        // handlers.
        new Thread(() -> {
            try {
                videoPlaybackEngine = new MediaPlayer();
                videoInputStreamRef = new FileInputStream(currentPlaybackSourceFile());
                videoPlaybackEngine.setDataSource(videoInputStreamRef.getFD());
                videoPlaybackEngine.setAudioStreamType(AudioManager.STREAM_MUSIC);

                if (activePlaybackSurface != null && activePlaybackSurface.isValid()) {
                    videoPlaybackEngine.setSurface(activePlaybackSurface);
                }

                if (shouldUseExternalSoundtrack()) {
                    // With an external soundtrack the video's own audio is muted, so only the
                    // soundtrack is heard.
                    videoPlaybackEngine.setVolume(0f, 0f);
                } else {
                    // MediaPlayer volume runs from 0 to 1, so a multiplier above 1 is capped at
                    // full volume.
                    float vol = Math.min(1.0f, audioVolumeMultiplier);
                    videoPlaybackEngine.setVolume(vol, vol);
                }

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
                    // The ready flag is set before the speed call, because
                    // applyPlaybackSpeedToEngine skips the video player while the flag is false.
                    isPlaybackEngineReady = true;
                    int vw = mp.getVideoWidth();
                    int vh = mp.getVideoHeight();
                    // The 720x1280 defaults are kept when the player reports no video size.
                    if (vw > 0 && vh > 0) { videoNativeWidthPx = vw; videoNativeHeightPx = vh; }

                    attachLiveAudioEffects(mp.getAudioSessionId());
                    videoRendererTextureView.post(() -> {
                        ChatVideoCanvasManager.adjustVideoPreviewMatrix(videoRendererTextureView, videoNativeWidthPx, videoNativeHeightPx, videoNativeRotationDeg);
                        refreshLiveColorFilters();
                    });

                    applyPlaybackSpeedToEngine(currentPlaybackSpeedMultiplier());
                    // Built-in looping stays off because looping has to respect the trim range.
                    // The completion listener and the loop monitor seek back to the trim start
                    // instead.
                    mp.setLooping(false);
                    mp.seekTo((int) currentPlaybackTrimStartMs());
                    mp.start();
                    if (btnVideoPlayPause != null) btnVideoPlayPause.post(() -> btnVideoPlayPause.setText("❚❚"));
                    if (shouldUseExternalSoundtrack()) launchExternalAudioStream();
                    commenceLoopMonitor();
                });

                // Returning true marks the error as handled, so MediaPlayer does not go on to call
                // the completion listener.
                videoPlaybackEngine.setOnErrorListener((mp, what, extra) -> true);
                videoPlaybackEngine.prepareAsync();
            } catch (Throwable t) {
                Log.e("VideoEditorCanvas", "Playback pipeline error: " + t.getMessage());
            }
        }).start();
    }

    private void attachLiveAudioEffects(int audioSessionId) {
        if (audioSessionId <= 0) return;
        try {
            // This runs once for the video session and again when the soundtrack prepares. Each
            // call releases the previous effect, so the equalizer and reverb end up on whichever
            // player prepared last.
            if (videoLiveEqualizer != null) { try { videoLiveEqualizer.release(); } catch (Throwable ignored) {} videoLiveEqualizer = null; }
            videoLiveEqualizer = new Equalizer(0, audioSessionId);
            videoLiveEqualizer.setEnabled(true);
            applyEqualizerSettingsToLiveSession();
        } catch (Throwable t) { Log.w("VideoEditorCanvas", "Live Equalizer attach warning: " + t.getMessage()); }

        try {
            if (videoLiveReverb != null) { try { videoLiveReverb.release(); } catch (Throwable ignored) {} videoLiveReverb = null; }
            videoLiveReverb = new EnvironmentalReverb(0, audioSessionId);
            // Reverb is enabled only when an echo delay is set.
            videoLiveReverb.setEnabled(audioEchoDelayMs > 0);
            applyReverbSettingsToLiveSession();
        } catch (Throwable t) { Log.w("VideoEditorCanvas", "Live Reverb attach warning: " + t.getMessage()); }
    }

    private void applyEqualizerSettingsToLiveSession() {
        if (videoLiveEqualizer == null) return;
        try {
            short bands = videoLiveEqualizer.getNumberOfBands();
            short[] range = videoLiveEqualizer.getBandLevelRange();
            if (range == null || range.length < 2) return;
            short minLevel = range[0], maxLevel = range[1];
            // Only as many bands are set as both the device and the five stored gains provide.
            for (short i = 0; i < bands && i < 5; i++) {
                int gainDb = graphicEqBandGains[i];
                // Band gains are whole decibels and Equalizer levels are millibels, so each gain
                // is multiplied by 100 and then clamped to the device's range. For example, +6 dB
                // becomes 600 mB, and +20 dB is cut down to the range maximum.
                short targetLevel = (short) Math.max(minLevel, Math.min(maxLevel, gainDb * 100));
                videoLiveEqualizer.setBandLevel(i, targetLevel);
            }
        } catch (Throwable ignored) {}
    }

    private void applyReverbSettingsToLiveSession() {
        if (videoLiveReverb == null) return;
        try {
            if (audioEchoDelayMs > 0) {
                videoLiveReverb.setEnabled(true);
                videoLiveReverb.setRoomLevel((short) -1000);
                // The decay factor scales both values. A factor of 0.5 gives a 2000 ms decay time
                // and a reverb level of 500 mB, with the room level fixed at -1000 mB.
                videoLiveReverb.setDecayTime((int) (audioEchoDecayFactor * 4000));
                videoLiveReverb.setReverbLevel((short) (audioEchoDecayFactor * 1000));
                videoLiveReverb.setReverbDelay(audioEchoDelayMs);
            } else { videoLiveReverb.setEnabled(false); }
        } catch (Throwable ignored) {}
    }

    private void applyPlaybackSpeedToEngine(float speed) {
        // PlaybackParams requires API 23. The video player is only adjusted once prepared, while
        // the soundtrack player is adjusted whenever it exists.
        if (android.os.Build.VERSION.SDK_INT >= 23 && videoPlaybackEngine != null && isPlaybackEngineReady) {
            try {
                android.media.PlaybackParams params = videoPlaybackEngine.getPlaybackParams();
                params.setSpeed(speed);
                videoPlaybackEngine.setPlaybackParams(params);
            } catch (Throwable ignored) {}
        }
        if (android.os.Build.VERSION.SDK_INT >= 23 && customAudioEngine != null) {
            try {
                android.media.PlaybackParams p = customAudioEngine.getPlaybackParams();
                p.setSpeed(speed);
                customAudioEngine.setPlaybackParams(p);
            } catch (Throwable ignored) {}
        }
    }

    private void launchExternalAudioStream() {
        if (customSoundtrackFile == null || !customSoundtrackFile.exists()) return;
        try {
            if (customAudioEngine != null) {
                // Any earlier soundtrack player and its stream are released before a new one is
                // opened.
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
            // The soundtrack loops on its own from 0, independent of the video trim range.
            customAudioEngine.setOnCompletionListener(ap -> { try { ap.seekTo(0); ap.start(); } catch (Throwable ignored) {} });
            customAudioEngine.setOnPreparedListener(ap -> {
                attachLiveAudioEffects(ap.getAudioSessionId());
                if (android.os.Build.VERSION.SDK_INT >= 23) {
                    try { android.media.PlaybackParams p = ap.getPlaybackParams(); p.setSpeed(currentPlaybackSpeedMultiplier()); ap.setPlaybackParams(p); } catch (Throwable ignored) {}
                }
                // The soundtrack always starts at 0, not at the video's trim start.
                ap.seekTo(0);
                ap.start();
            });
            customAudioEngine.setOnErrorListener((mp, what, extra) -> true);
            customAudioEngine.prepareAsync();
        } catch (Throwable t) { Log.e("VideoEditorCanvas", "External audio error: " + t.getMessage()); }
    }

    private void attachCustomSoundtrack(File audioFile) {
        showApplyingEffectDialog(() -> {
            haltPlaybackProcesses();
            customSoundtrackFile = audioFile;
            if (videoPlaybackEngine != null) videoPlaybackEngine.setVolume(0f, 0f);
            initiatePlaybackPipeline();
            GlassDialog.showTransientInfo(this, "Audio added: " + audioFile.getName());
        });
    }

    private void rotateVideo90Degrees() {
        showApplyingEffectDialog(() -> {
            haltPlaybackProcesses();
            // Rotation cycles through 0, 90, 180 and 270. The preview matrix updates right away,
            // before the pipeline is rebuilt.
            videoNativeRotationDeg = (videoNativeRotationDeg + 90) % 360;
            ChatVideoCanvasManager.adjustVideoPreviewMatrix(videoRendererTextureView, videoNativeWidthPx, videoNativeHeightPx, videoNativeRotationDeg);
            initiatePlaybackPipeline();
            GlassDialog.showTransientInfo(this, "Video Rotated: " + videoNativeRotationDeg + "°");
        });
    }

    private void commenceLoopMonitor() {
        terminateLoopMonitor();
        playbackLoopRunnable = new Runnable() {
            @Override public void run() {
                try {
                    if (isPlaybackEngineReady && videoPlaybackEngine != null && videoPlaybackEngine.isPlaying()) {
                        int currentPos = videoPlaybackEngine.getCurrentPosition();
                        long loopStartMs = currentPlaybackTrimStartMs();
                        long loopEndMs = currentPlaybackTrimEndMs();
                        // The loop only runs when the trim range is non-empty. A position at or
                        // past the end, or before the start, jumps back to the trim start. The
                        // soundtrack restarts from 0 so it stays aligned with the loop.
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
                // The monitor reposts itself every 300 ms whatever happened above. Exceptions are
                // swallowed so the loop keeps running.
                playbackWatchdogTimer.postDelayed(this, 300);
            }
        };
        playbackWatchdogTimer.post(playbackLoopRunnable);
        startVideoSeekUiUpdates();
    }

    private void terminateLoopMonitor() {
        // This clears every pending callback on the watchdog handler, not only the loop runnable.
        playbackWatchdogTimer.removeCallbacksAndMessages(null);
        playbackLoopRunnable = null;
        stopVideoSeekUiUpdates();
    }

    private void startVideoSeekUiUpdates() {
        stopVideoSeekUiUpdates();
        videoSeekUiRunnable = new Runnable() {
            @Override public void run() {
                try {
                    if (videoPlaybackEngine != null && isPlaybackEngineReady) {
                        int pos = Math.max(0, videoPlaybackEngine.getCurrentPosition());
                        int dur = Math.max(0, videoPlaybackEngine.getDuration());
                        if (tvVideoTotal != null) tvVideoTotal.setText(formatVideoTime(dur));
                        if (sbVideoPlayback != null) {
                            // The seek bar max is at least 1, even when the duration is unknown.
                            // Progress is capped at the max and is not overwritten while the user
                            // drags.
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
        // This reads the system navigation_bar_height dimension and returns 0 if it is absent.
        try { int id = getResources().getIdentifier("navigation_bar_height", "dimen", "android"); if (id > 0) return getResources().getDimensionPixelSize(id); } catch (Throwable ignored) {}
        return 0;
    }

    private String formatVideoTime(int ms) {
        // For example, 125000 ms shows as 02:05. Minutes do not wrap, so one hour shows as 60:00.
        int totalSec = Math.max(0, ms / 1000); int m = totalSec / 60, s = totalSec % 60;
        return String.format(Locale.US, "%02d:%02d", m, s);
    }

    private void previewTrimRangePlayback(long startMs, long endMs) {
        if (endMs <= startMs) return;
        try {
            if (videoPlaybackEngine == null || !isPlaybackEngineReady) return;
            videoPlaybackEngine.seekTo((int) startMs);
            if (!videoPlaybackEngine.isPlaying()) videoPlaybackEngine.start();
            // Only one preview poll is kept at a time, so a new range cancels the previous one.
            if (trimPreviewStopRunnable != null) trimPreviewHandler.removeCallbacks(trimPreviewStopRunnable);
            trimPreviewStopRunnable = new Runnable() {
                @Override public void run() {
                    try {
                        if (videoPlaybackEngine == null || !isPlaybackEngineReady) return;
                        int pos = videoPlaybackEngine.getCurrentPosition();
                        // Once playback is within 40 ms of the end, it seeks back to the start and
                        // stops polling, and playback continues from the start. Until then the
                        // check runs every 60 ms.
                        if (pos >= (int) endMs - 40) { videoPlaybackEngine.seekTo((int) startMs); return; }
                    } catch (Throwable ignored) {}
                    trimPreviewHandler.postDelayed(this, 60);
                }
            };
            trimPreviewHandler.postDelayed(trimPreviewStopRunnable, 60);
        } catch (Throwable ignored) {}
    }

    private void haltPlaybackProcesses() {
        terminateLoopMonitor();
        isPlaybackEngineReady = false;
        if (videoLiveEqualizer != null) { try { videoLiveEqualizer.release(); } catch (Throwable ignored) {} videoLiveEqualizer = null; }
        if (videoLiveReverb != null) { try { videoLiveReverb.release(); } catch (Throwable ignored) {} videoLiveReverb = null; }
        if (videoPlaybackEngine != null) {
            // The surface is detached before reset and release.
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

}
