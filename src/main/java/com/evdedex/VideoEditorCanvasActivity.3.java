package com.evdedex;

import android.app.Dialog;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.widget.Button;
import androidx.appcompat.app.AppCompatActivity;
import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

public class VideoEditorCanvasActivity extends AppCompatActivity {

    private File videoSourceAssetFile = null;
    private File lastGeneratedVideoSource = null;

    // Short rendered sample that playback uses instead of the source while an effect is previewed.
    private File previewVideoSampleFile = null;
    private boolean isVideoSamplePreviewActive = false;
    private boolean isVideoSampleAudioMuxed = false;
    /**
     * Used as the playback trim end while a sample preview is active.
     */
    private long activeVideoSampleDurationMs = 0;

    private int editedVideoSourceSequence = 0;

    private Surface activePlaybackSurface = null;

    private TextureView videoRendererTextureView;
    private Button btnVideoPlayPause;

    private File customSoundtrackFile = null;
    private File lastGeneratedAudioSource = null;
    private File previewAudioSampleFile = null;

    private int editedAudioSourceSequence = 0;

    /**
     * Every render request increments this token. A worker whose token is no longer current
     * deletes its output and only dismisses its busy dialog, so only the newest request can change
     * editor state.
     */
    private final AtomicInteger effectPreviewToken = new AtomicInteger();
    private Thread activeEffectPreviewThread = null;

    private long totalMediaDurationMs = 0;
    private long trimRangeStartMs = 0;
    private long trimRangeEndMs = 0;

    /**
     * Brightness 0 and contrast 1 are neutral, and renderVideoEffect tests against these values.
     */
    private float currentBrightnessLevel = 0.0f;
    private float currentContrastLevel = 1.0f;
    private int videoNativeWidthPx = 720;
    private int videoNativeHeightPx = 1280;
    private int videoNativeRotationDeg = 0;

    private float audioVolumeMultiplier = 1.0f;
    private int audioEchoDelayMs = 0;
    private float audioEchoDecayFactor = 0f;
    /**
     * Five equalizer bands, where 0 is neutral.
     */
    private final int[] graphicEqBandGains = new int[] {0, 0, 0, 0, 0};

    private float videoPlaybackSpeedMultiplier = 1.0f;

    private volatile boolean isVideoPausedByUser = false;

    // Resets all audio DSP parameters to neutral.
    private void resetAudioEffectState() {
        audioVolumeMultiplier = 1.0f;
        audioEchoDelayMs = 0;
        audioEchoDecayFactor = 0f;
        for (int i = 0; i < graphicEqBandGains.length; i++) graphicEqBandGains[i] = 0;
    }

    // The custom soundtrack if one exists, otherwise the video's own audio.
    private File currentAudioEffectSourceFile() {
        // The exists check falls back to the video's own audio if the soundtrack file has been
        // removed.
        if (customSoundtrackFile != null && customSoundtrackFile.exists()) return customSoundtrackFile;
        return videoSourceAssetFile;
    }

    // Renders up to 10 seconds of the current audio with the current effect settings and plays it.
    private void previewAudioEffectSample(String busyMessage) {
        int token = effectPreviewToken.incrementAndGet();
        if (activeEffectPreviewThread != null && activeEffectPreviewThread.isAlive())
            activeEffectPreviewThread.interrupt();
        // Leaving any video sample preview makes playback return to the source file.
        isVideoSamplePreviewActive = false;
        previewVideoSampleFile = null;
        activeVideoSampleDurationMs = 0;
        stopPreviewAudioSample();
        haltPlaybackProcesses();
        Dialog busyDialog = showEffectBusyDialog(busyMessage);
        final File renderOutputFile = new File(getCacheDir(), "video_audio_sample_" + token + ".m4a");
        activeEffectPreviewThread = new Thread(() -> {
            boolean rendered = false;
            try {
                AudioDspEngine.AudioEditParams params = buildDspParamsFromEditorState();
                params.previewStartMs = 0;
                // Takes the first 10 s at most. With an unknown duration (0) it asks for 10000 ms,
                // and a 4200 ms clip gives 4200.
                params.previewEndMs = Math.min(totalMediaDurationMs > 0 ? totalMediaDurationMs : 10000, 10000);
                rendered = AudioDspEngine.createFastPreviewAudio(this, currentAudioEffectSourceFile(), params, renderOutputFile, null);
            } catch (Throwable t) {
                Log.e("VideoEditorCanvas", "Audio effect preview error: " + t.getMessage());
            }
            // Output of 512 bytes or less counts as a failed render, even when the engine reported
            // success.
            final boolean finalRendered = rendered && renderOutputFile.exists() && renderOutputFile.length() > 512;
            // This request has been superseded, so its file is discarded rather than left in the
            // cache.
            if (!isEffectPreviewCurrent(token)) {
                if (renderOutputFile.exists()) renderOutputFile.delete();
                runOnUiThread(() -> dismissDialogSafely(busyDialog));
                return;
            }
            runOnUiThread(() -> {
                dismissDialogSafely(busyDialog);
                // Checked again on the UI thread because a newer request can start between posting
                // this runnable and running it.
                if (!isEffectPreviewCurrent(token)) return;
                if (finalRendered) {
                    if (previewAudioSampleFile != null && !previewAudioSampleFile.equals(renderOutputFile))
                        previewAudioSampleFile.delete();
                    previewAudioSampleFile = renderOutputFile;
                    playPreviewAudioSample(renderOutputFile);
                } else {
                    GlassDialog.showTransientInfo(this, "No audio found to preview");
                    initiatePlaybackPipeline();
                }
            });
        });
        activeEffectPreviewThread.start();
    }

    // Renders the whole audio source with the current effect settings and makes it the new soundtrack.
    private void applyAudioEffectAsNewSource(String successMessage) {
        int token = effectPreviewToken.incrementAndGet();
        isVideoPausedByUser = true;
        if (btnVideoPlayPause != null) btnVideoPlayPause.setText("▶");
        if (activeEffectPreviewThread != null && activeEffectPreviewThread.isAlive())
            activeEffectPreviewThread.interrupt();
        stopPreviewAudioSample();
        haltPlaybackProcesses();
        Dialog busyDialog = showEffectBusyDialog("Applying audio effect, please wait...");
        // Captured on the UI thread before the worker starts.
        File sourceFile = currentAudioEffectSourceFile();
        // Incremented even when the render fails, so each apply writes a new file name.
        editedAudioSourceSequence++;
        final File renderOutputFile = new File(getCacheDir(), "edited_audio_source_" + editedAudioSourceSequence + ".m4a");
        activeEffectPreviewThread = new Thread(() -> {
            boolean rendered = false;
            try {
                AudioDspEngine.AudioEditParams params = buildDspParamsFromEditorState();
                params.startMs = 0;
                // Start and end of 0 with preview bounds of -1 are what this path passes for a
                // full render, unlike the 0 to 10 s window of the preview.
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
                // Only the previously generated file is deleted, and only after the new one
                // exists. A user-picked soundtrack is never removed here.
                if (lastGeneratedAudioSource != null && lastGeneratedAudioSource.exists() &&
                        !lastGeneratedAudioSource.equals(renderOutputFile))
                    lastGeneratedAudioSource.delete();
                lastGeneratedAudioSource = renderOutputFile;
                customSoundtrackFile = renderOutputFile;
                // The effect is now part of the new soundtrack, so neutral parameters keep it from
                // being applied a second time.
                resetAudioEffectState();
                // Any video sample may carry the old audio, so playback goes back to the source.
                isVideoSamplePreviewActive = false;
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
        // Non-positive dimensions fall back to 720x1280. A maxLongEdge of 0 or less disables
        // scaling, and sizes are never scaled up.
        int width = videoNativeWidthPx > 0 ? videoNativeWidthPx : 720;
        int height = videoNativeHeightPx > 0 ? videoNativeHeightPx : 1280;
        if (maxLongEdge > 0) {
            int longEdge = Math.max(width, height);
            if (longEdge > maxLongEdge) {
                // For example, 1080x1920 with a limit of 720 gives an aspect of 0.5625, a height
                // of 720 and a width of 405 before alignment. 1920x1080 with a limit of 1280 gives
                // 1280x720.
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
        int token = effectPreviewToken.incrementAndGet();

        isVideoPausedByUser = true;
        if (btnVideoPlayPause != null) btnVideoPlayPause.setText("▶");
        if (activeEffectPreviewThread != null && activeEffectPreviewThread.isAlive()) {
            activeEffectPreviewThread.interrupt();
            // Waits at most 200 ms for the old worker to stop. It may still be running afterwards,
            // and its stale token keeps it from touching state.
            try { activeEffectPreviewThread.join(200); } catch (InterruptedException ignored) {}
        }
        stopPreviewAudioSample();
        haltPlaybackProcesses();

        Dialog busyDialog = showEffectBusyDialog(busyMessage);

        File sourceFile = videoSourceAssetFile;

        // Incremented for previews too, although preview files are named by token.
        editedVideoSourceSequence++;
        final File renderOutputFile = new File(getCacheDir(),
                commitAsNewSource ? "edited_video_source_" + editedVideoSourceSequence + ".mp4" : "video_effect_preview_" + token + ".mp4");

        // With a custom soundtrack present, the source's own audio is passed as muted.
        boolean muteExisting = customSoundtrackFile != null && customSoundtrackFile.exists();
        boolean speedEffectActive = Math.abs(speedMultiplier - 1f) > 0.01f;
        boolean shouldMuxReplacementAudio = speedEffectActive && muteExisting;
        // A pure speed change can use the fast copy path; brightness or contrast need a full transcode.
        boolean useFastSpeedPath = speedEffectActive
                && Math.abs(brightness) <= 0.001f
                && Math.abs(contrast - 1f) <= 0.001f;

        // Previews always start at 0 of the source and ignore the trim range.
        long sourceStartMs = Math.max(0, commitAsNewSource ? trimRangeStartMs : 0);
        long requestedEndMs;
        if (commitAsNewSource) {
            // The trim end is used only if it lies after the trim start. Otherwise the whole
            // duration is used.
            requestedEndMs = trimRangeEndMs > trimRangeStartMs ? trimRangeEndMs : totalMediaDurationMs;
        } else {
            requestedEndMs = Math.min(totalMediaDurationMs > 0 ? totalMediaDurationMs : 10000, 10000);
        }
        // Slowed-down previews read less input so the rendered sample stays around 10 seconds.
        if (!commitAsNewSource && speedEffectActive && speedMultiplier < 1f) {
            // For example, at 0.5x the budget is 5000 ms of input, which renders to about 10 s.
            // Speeds under 0.25 are treated as 0.25, giving 2500 ms.
            long previewInputBudgetMs = (long) (Math.max(0.25f, speedMultiplier) * 10000f);
            if (previewInputBudgetMs > 0) {
                requestedEndMs = Math.min(requestedEndMs, sourceStartMs + previewInputBudgetMs);
            }
        }
        // Covers a missing or inverted range, such as an unknown duration with no trim end, by
        // falling back to a window of at most 10 s.
        if (requestedEndMs <= sourceStartMs) {
            requestedEndMs = sourceStartMs + Math.min(totalMediaDurationMs > 0 ? totalMediaDurationMs : 10000, 10000);
        }
        final long sourceEndMs = requestedEndMs;
        // Floored at 0.5 s so the bitrate calculation never receives a zero or negative duration.
        final double renderDurationSec = Math.max(0.5, (sourceEndMs - sourceStartMs) / 1000.0);

        // Commits render with a 1280 px long edge and the 1500000 bitrate argument. Previews use
        // 720 px and 800000.
        int[] resolution = buildVideoRenderResolution(commitAsNewSource ? 1280 : 720);
        int targetBitrate = StatusVideoEngine.calculateSmartTargetBitrate(
                sourceFile,
                renderDurationSec,
                commitAsNewSource ? 1500000 : 800000);
        activeEffectPreviewThread = new Thread(() -> {
            boolean rendered = false;
            boolean speedMuxed = false;
            try {
                if (useFastSpeedPath) {
                    rendered = StatusVideoEngine.copyVideoWithSpeed(
                            sourceFile,
                            sourceStartMs,
                            sourceEndMs,
                            muteExisting,
                            speedMultiplier,
                            renderOutputFile);
                }
                // The full transcode runs when the fast path was not taken or failed, unless the
                // worker has been interrupted.
                if (!rendered && !Thread.currentThread().isInterrupted()) {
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

                if (Thread.currentThread().isInterrupted() || !isEffectPreviewCurrent(token)) {
                    if (renderOutputFile.exists()) renderOutputFile.delete();
                    runOnUiThread(() -> dismissDialogSafely(busyDialog));
                    return;
                }

                // A speed change also has to be applied to the custom soundtrack, which is then muxed in.
                if (rendered && shouldMuxReplacementAudio) {
                    // Temp names carry the token so concurrent workers never share files. Both
                    // temp files are deleted whether or not muxing succeeds.
                    File tempAudio = new File(getCacheDir(), "speed_audio_" + token + ".m4a");
                    File tempMuxed = new File(getCacheDir(), "speed_muxed_" + token + ".mp4");
                    // The soundtrack is read from its own start for the length of the source
                    // range, with the same speed applied as the video.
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
                        if (muxOk) {
                            // The old output is removed first so the muxed file can take its name.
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
            
            // Video output must exceed 1024 bytes to count as rendered. A failed rename above
            // leaves no file, so it is reported as a failure here.
            final boolean finalRendered = rendered && renderOutputFile.exists() && renderOutputFile.length() > 1024;
            final boolean finalMuxed = speedMuxed && finalRendered;
            // Output length is the input range divided by the speed, with the speed floored at
            // 0.25. For example, 10000 ms at 2x gives 5000 ms, and at 0.5x gives 20000 ms. The
            // result is never below 500 ms.
            long finalDurationMs = (long) ((sourceEndMs - sourceStartMs) / Math.max(0.25f, speedMultiplier));
            final long finalDurationMs2 = Math.max(500, finalDurationMs);
            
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
                
                if (!commitAsNewSource) {
                    if (previewVideoSampleFile != null && !previewVideoSampleFile.equals(renderOutputFile))
                        previewVideoSampleFile.delete();
                    previewVideoSampleFile = renderOutputFile;
                    isVideoSamplePreviewActive = true;
                    isVideoSampleAudioMuxed = finalMuxed;
                    activeVideoSampleDurationMs = finalDurationMs2;
                    initiatePlaybackPipeline();
                } else {
                    if (lastGeneratedVideoSource != null && lastGeneratedVideoSource.exists() &&
                            !lastGeneratedVideoSource.equals(renderOutputFile))
                        lastGeneratedVideoSource.delete();
                    lastGeneratedVideoSource = renderOutputFile;
                    videoSourceAssetFile = renderOutputFile;
                    
                    // The soundtrack is dropped only when it was muxed into the new source.
                    // Otherwise it keeps playing separately.
                    if (finalMuxed) {
                        customSoundtrackFile = null;
                    }
                    
                    // The new file starts at its own zero, so the trim range now spans all of it.
                    trimRangeStartMs = 0;
                    trimRangeEndMs = finalDurationMs2;

                    // The speed is now baked into the file, so playback returns to normal speed to
                    // avoid applying it twice.
                    if (Math.abs(speedMultiplier - 1f) > 0.01f) videoPlaybackSpeedMultiplier = 1f;
                    if (Math.abs(brightness) > 0.5f || Math.abs(contrast - 1f) > 0.01f) {
                        currentBrightnessLevel = 0f;
                        currentContrastLevel = 1f;
                    }
                    isVideoSamplePreviewActive = false;
                    isVideoSampleAudioMuxed = false;
                    previewVideoSampleFile = null;
                    activeVideoSampleDurationMs = 0;
                    
                    // Re-probed because the committed file may have a different size and rotation.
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
        if (isVideoSamplePreviewActive && previewVideoSampleFile != null && previewVideoSampleFile.exists()) {
            return previewVideoSampleFile;
        }
        return videoSourceAssetFile;
    }

    private long currentPlaybackTrimStartMs() {
        return isVideoSamplePreviewActive ? 0 : trimRangeStartMs;
    }

    private long currentPlaybackTrimEndMs() {
        // During a sample preview the trim end is the sample's duration.
        if (isVideoSamplePreviewActive && activeVideoSampleDurationMs > 0) return activeVideoSampleDurationMs;
        return trimRangeEndMs;
    }

    private float currentPlaybackSpeedMultiplier() {
        return isVideoSamplePreviewActive ? 1.0f : videoPlaybackSpeedMultiplier;
    }

    // The custom soundtrack plays separately unless the active preview sample already has it muxed in.
    private boolean shouldUseExternalSoundtrack() {
        return customSoundtrackFile != null
                && customSoundtrackFile.exists()
                && (!isVideoSamplePreviewActive || !isVideoSampleAudioMuxed);
    }

    // The speed slider value runs from -10 to 10, stored as seek bar progress 0 to 20.
    private float speedProgressToSliderValue(int progress) {
        return Math.max(0, Math.min(20, progress)) - 10;
    }

    private int speedSliderValueToProgress(float sliderValue) {
        int value = Math.max(-10, Math.min(10, Math.round(sliderValue)));
        return value + 10;
    }

    private float speedSliderValueToMultiplier(float sliderValue) {
        float value = Math.max(-10f, Math.min(10f, sliderValue));
        // Positive values add 0.1x per step, so 10 gives 2.0x. Negative values divide, so -5 gives
        // 1/2.5 = 0.4x and -10 gives 0.25x.
        if (value >= 0f) return 1f + value * 0.1f;
        return Math.max(0.25f, 1f / (1f + (-value) * 0.3f));
    }

    private float speedMultiplierToSliderValue(float multiplier) {
        float value = Math.max(0.25f, Math.min(2f, multiplier));
        if (value >= 1f) return Math.min(10f, (value - 1f) * 10f);
        // Inverse of the mapping above, clamped to 0.25x to 2x. For example, 0.4x gives -(2.5 - 1)
        // / 0.3 = -5.
        return -Math.min(10f, (1f / value - 1f) / 0.3f);
    }

    // Keeps the playback surface in step with the texture view and restarts playback when it becomes available.
    private void bindTextureSurfaceListener() {
        videoRendererTextureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
                // Releases the previous surface before wrapping the new texture so it is not
                // leaked.
                if (activePlaybackSurface != null) {
                    try { activePlaybackSurface.release(); } catch (Throwable ignored) {}
                }
                activePlaybackSurface = new Surface(surfaceTexture);
                initiatePlaybackPipeline();
            }
            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
                // The matrix is only adjusted once both native dimensions are known.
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
                // Playback is halted before the surface is released so nothing keeps drawing into
                // it.
                haltPlaybackProcesses();
                if (activePlaybackSurface != null) {
                    try { activePlaybackSurface.release(); } catch (Throwable ignored) {}
                    activePlaybackSurface = null;
                }
                // Returning true lets the TextureView release the SurfaceTexture itself.
                return true;
            }
            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {}
        });
    }
}
