package com.evdedex;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Build;
import android.os.Environment;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import java.io.File;
import java.util.ArrayList;

public class VideoEditorCanvasActivity extends AppCompatActivity {

    private TextureView videoRendererTextureView;
    private FreehandDrawingView freelineOverlayLayer;
    private FrameLayout textPlaneLayout;
    private FrameLayout stickerPlaneLayout;
    private FrameLayout masterVideoRootLayout;
    private FrameLayout compositionLayerHolder;
    private LinearLayout toolSelectorTray;

    private File videoSourceAssetFile = null;
    private File customSoundtrackFile = null;
    private LinearLayout floatingTextActionBar = null;
    private LinearLayout floatingStickerActionBar = null;
    /**
     * Copy-on-write lists let the export loops iterate over a snapshot, so adding or removing
     * elements during iteration does not throw.
     */
    private final java.util.concurrent.CopyOnWriteArrayList<View> textElementList = new java.util.concurrent.CopyOnWriteArrayList<>();
    private final java.util.concurrent.CopyOnWriteArrayList<View> stickerElementList = new java.util.concurrent.CopyOnWriteArrayList<>();
    private View activeFilterPaletteView = null;
    private LinearLayout activeAdjustmentSliderBar = null;
    private long totalMediaDurationMs = 0;
    private long trimRangeStartMs = 0;
    private long trimRangeEndMs = 0;

    private float currentBrightnessLevel = 0.0f;
    private float currentContrastLevel = 1.0f;
    private int selectedFilterStyleId = 0;
    private int customBlurIntensityRadius = 8;
    private int customPixelateBlockDimension = 8;
    private int videoNativeWidthPx = 720;
    private int videoNativeHeightPx = 1280;
    private float audioVolumeMultiplier = 1.0f;
    private int audioEchoDelayMs = 0;
    private float audioEchoDecayFactor = 0.0f;
    /**
     * One gain per band, five bands, all starting at 0.
     */
    private final int[] graphicEqBandGains = {0, 0, 0, 0, 0};
    private float videoPlaybackSpeedMultiplier = 1.0f;
    /**
     * Crop is kept in 0..1 fractions of the frame. The default covers the whole frame.
     */
    private android.graphics.RectF normalizedCropRect = new android.graphics.RectF(0f, 0f, 1f, 1f);
    private boolean isCropModeEngaged = false;
    private boolean isPinchFramingEngaged = false;

    private boolean isLaunchedFromChat = false;

    /**
     * Shows the filter strip, using the current frame as a preview sample. The sample stays null
     * if the texture is not ready or capturing it throws.
     */
    private void displayFilterPalette() {
        hideAllActiveToolPalettes();
        Bitmap liveSampleBmp = null;
        try {
            if (videoRendererTextureView != null && videoRendererTextureView.isAvailable()) {
                liveSampleBmp = videoRendererTextureView.getBitmap();
            }
        } catch (Throwable ignored) {}

        float density = getResources().getDisplayMetrics().density;

        View filterPaletteView = ImageFilterEngine.buildFilterSelectionBar(this, liveSampleBmp, selectedFilterStyleId, (filterId, colorMat) -> {
            selectedFilterStyleId = filterId;
            // Filters 16 and 10 each get a parameter slider. Any other choice removes the slider.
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
            // The new filter is applied and playback restarted behind the "applying" dialog.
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
        // Sits 78 dp above the bottom edge, which is below the 155 dp margin used for the slider
        // card.
        paletteParams.bottomMargin = (int) (78 * density);
        filterPaletteView.setLayoutParams(paletteParams);

        activeFilterPaletteView = filterPaletteView;
        masterVideoRootLayout.addView(filterPaletteView);
        filterPaletteView.bringToFront();

        // When the palette is reopened with blur or pixelate already chosen, its slider shows
        // straight away.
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
     * Only one slider exists at a time; any previous slider is removed first. The listener
     * receives the value with min already added back.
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
        // The range is shifted to start at zero because the SeekBar here only counts up from 0.
        // For blur (1 to 25, current 8) the max becomes 24 and the progress becomes 7. Max is set
        // before progress so the progress is not clamped against the default max.
        slider.setMax(max - min);
        slider.setProgress(curVal - min);
        // The listener is attached after setProgress, so building the slider does not fire
        // onChange with the starting value.
        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Adds min back to the progress. Progress 7 on the blur slider gives radius 8, and
                // progress 0 on the pixelate slider gives block size 2.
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
        // The reference is cleared only when the view was still attached. A detached slider keeps
        // its reference.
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

    private Bitmap assembleMasterCompositeOverlay(int targetW, int targetH, java.util.List<StatusVideoEngine.GifOverlayItem> gatheredGifOverlays) {
        boolean hasDrawing = freelineOverlayLayer != null && freelineOverlayLayer.hasStrokes();
        boolean hasText = !textElementList.isEmpty();
        boolean hasStickers = !stickerElementList.isEmpty();

        // Returns null when there is nothing to draw, so the export gets no static overlay at all.
        if (!hasDrawing && !hasText && !hasStickers) {
            return null;
        }

        // Removes box backgrounds and ends text editing so selection frames and cursors are not
        // drawn into the export. None of this is restored afterwards.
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

        int wrapperW = (compositionLayerHolder != null && compositionLayerHolder.getWidth() > 0) ? compositionLayerHolder.getWidth() : targetW;
        int wrapperH = (compositionLayerHolder != null && compositionLayerHolder.getHeight() > 0) ? compositionLayerHolder.getHeight() : targetH;
        // Maps on-screen holder coordinates to export pixels. A 360x640 holder exported at
        // 720x1280 gives a scale of 2.0 on both axes. If the holder has not been laid out yet, the
        // target size is used and the scale is 1.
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
                        // Position is the box offset plus the child's offset inside the box,
                        // scaled to export pixels. Only the size also takes the box's own scale.
                        float left = (stickerBox.getX() + itemTag.childView.getLeft()) * scaleX;
                        float top = (stickerBox.getY() + itemTag.childView.getTop()) * scaleY;
                        float width = itemTag.childView.getWidth() * scaleX * stickerBox.getScaleX();
                        float height = itemTag.childView.getHeight() * scaleY * stickerBox.getScaleY();
                        RectF boundary = new RectF(left, top, left + width, top + height);
                        gatheredGifOverlays.add(new StatusVideoEngine.GifOverlayItem(itemTag.file, boundary, stickerBox.getRotation(), 0L));
                        // The GIF child is hidden so its frame is not drawn into the static
                        // bitmap. It is made visible again once drawing is done.
                        itemTag.childView.setVisibility(View.INVISIBLE);
                        hiddenGifElements.add(itemTag.childView);
                    }
                }
            }
        }

        Bitmap overlayBitmap = Bitmap.createBitmap(targetW, targetH, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(overlayBitmap);
        
        canvas.save();
        canvas.scale(scaleX, scaleY);
        
        // Draw order sets stacking: stickers at the bottom, freehand strokes in the middle, text
        // on top.
        if (stickerPlaneLayout != null) stickerPlaneLayout.draw(canvas);
        if (freelineOverlayLayer != null && freelineOverlayLayer.hasStrokes()) freelineOverlayLayer.draw(canvas);
        if (textPlaneLayout != null) textPlaneLayout.draw(canvas);
        
        canvas.restore();

        for (View view : hiddenGifElements) {
            view.setVisibility(View.VISIBLE);
        }

        return overlayBitmap;
    }

    private void requestStorageFilenamePrompt() {
        // The default name carries a millisecond timestamp. The ".mp4" check ignores case.
        String defaultName = "Edited_Video_" + System.currentTimeMillis() + ".mp4";
        File defaultDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        MediaPickerHelper.showFolderPickerDialog(this, defaultDir, selectedFolder -> {
            // A null folder means the picker was cancelled, so nothing is saved.
            if (selectedFolder == null) return;
            GlassDialog.show(this, "Save Video", "Enter file name:", defaultName, true, false, (yes, inputName) -> {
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
        // Playback is stopped before export starts. On failure, initiatePlaybackPipeline restarts
        // it.
        haltPlaybackProcesses();
        // Falls back to 720x1280 when the native size is not known as a positive value.
        int targetW = videoNativeWidthPx > 0 ? videoNativeWidthPx : 720;
        int targetH = videoNativeHeightPx > 0 ? videoNativeHeightPx : 1280;
        // On API 22 and below the longer side is capped at 1280 and the aspect ratio is kept. For
        // example, 1920x1080 becomes 1280x720.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1 && Math.max(targetW, targetH) > 1280) {
            float aspect = (float) targetW / targetH;
            if (targetH >= targetW) { targetH = 1280; targetW = (int) (targetH * aspect); }
            else { targetW = 1280; targetH = (int) (targetW / aspect); }
        }
        int exportResolutionW = StatusVideoEngine.make16Aligned(targetW);
        int exportResolutionH = StatusVideoEngine.make16Aligned(targetH);

        java.util.ArrayList<StatusVideoEngine.GifOverlayItem> animatedGifs = new java.util.ArrayList<>();
        // Built on the UI thread before the worker starts, because it reads and draws live views.
        // It uses the aligned size so the overlay matches the encoded frame size.
        Bitmap finalStaticOverlayBitmap = assembleMasterCompositeOverlay(exportResolutionW, exportResolutionH, animatedGifs);

        android.app.Dialog processingDialog = StatusCanvasDialogHelper.showProcessingDialog(this, "Rendering video with edits & audio DSP, please wait...");
        processingDialog.show();

        final String destinationFileName1 = destinationFileName;
        new Thread(() -> {
            try {
                // A null target directory falls back to the public Downloads folder, which is
                // created if missing.
                File downloadsDir = targetDir != null ? targetDir : Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                if (!downloadsDir.exists()) downloadsDir.mkdirs();
                File outputFile = new File(downloadsDir, destinationFileName1);

                // An end that is not past the start means no trim end was set, so the full
                // duration is used. For example, start 2000 and end 0 with a total of 10000 gives
                // end 10000 and a duration of 8000 ms.
                long effectiveEndMs = (trimRangeEndMs > trimRangeStartMs) ? trimRangeEndMs : totalMediaDurationMs;
                // Duration never drops below 500 ms, even for an empty or inverted range.
                long mediaDurationMs = Math.max(500, effectiveEndMs - trimRangeStartMs);
                double durationSec = Math.max(0.5, mediaDurationMs / 1000.0);
                int chosenBitrate = StatusVideoEngine.calculateSmartTargetBitrate(videoSourceAssetFile, durationSec, 1500000);

                boolean hasAttachedSoundtrack = customSoundtrackFile != null && customSoundtrackFile.exists();
                // With a soundtrack attached, the source audio is muted in the first pass because
                // the soundtrack is muxed in afterwards.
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

                // An output under 1024 bytes counts as a failed render. The fallback trim is given
                // none of the overlay, filter or audio-effect settings.
                if (!exportSuccessful || !outputFile.exists() || outputFile.length() < 1024) {
                    android.util.Log.w("VideoEditorCanvas", "Falling back to precision lossless trimming.");
                    VideoCutterEngine.potongVideoPresisi(videoSourceAssetFile, outputFile, trimRangeStartMs, effectiveEndMs, silenceBaseAudio, null);
                }

                if (outputFile.exists() && outputFile.length() > 1024 && hasAttachedSoundtrack) {
                    File cutAudioTemp = new File(downloadsDir, "temp_audio_track_" + System.currentTimeMillis() + ".m4a");
                    boolean audioCutOk = StatusVideoEngine.processAudioTrackWithDSP(
                            customSoundtrackFile, 0L, mediaDurationMs, audioVolumeMultiplier, audioEchoDelayMs, audioEchoDecayFactor, graphicEqBandGains, videoPlaybackSpeedMultiplier, cutAudioTemp);
                    if (audioCutOk && cutAudioTemp.exists() && cutAudioTemp.length() > 512) {
                        // The mux writes to a separate file because the video input is outputFile
                        // itself. The result replaces outputFile only when it is larger than 1024
                        // bytes.
                        File remuxOutputFile = new File(downloadsDir, "muxed_" + System.currentTimeMillis() + "_" + destinationFileName1);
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
                        if (muxOk && remuxOutputFile.exists() && remuxOutputFile.length() > 1024) {
                            outputFile.delete();
                            remuxOutputFile.renameTo(outputFile);
                        }
                    }
                    // The temporary audio file is removed whether or not the mux succeeded.
                    if (cutAudioTemp.exists()) cutAudioTemp.delete();
                }

                // The overlay is recycled only after both passes are done. The error path below
                // recycles it too.
                if (finalStaticOverlayBitmap != null && !finalStaticOverlayBitmap.isRecycled()) {
                    finalStaticOverlayBitmap.recycle();
                }

                final File file1 = outputFile;
                // Dialogs and navigation must run on the UI thread, not the render thread.
                runOnUiThread(() -> {
                    try { processingDialog.dismiss(); } catch (Throwable ignored) {}
                    if (file1.exists() && file1.length() > 1024) {
                        GlassDialog.showTransientInfo(this, "Video saved successfully to Downloads:\n" + file1.getName());
                        if (isLaunchedFromChat) {
                            returnEditedVideoToChat(file1);
                        } else {
                            terminateAndReturnToSettings();
                        }
                    } else {
                        GlassDialog.showTransientInfo(this, "Failed to render video edits.");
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

    private void returnEditedVideoToChat(File editedFile) {
        android.content.Intent resultData = new android.content.Intent();
        resultData.putExtra("edited_file_path", editedFile.getAbsolutePath());
        resultData.putExtra("edited_media_type", "MEDIA");
        setResult(android.app.Activity.RESULT_OK, resultData);
        // These are the same MainActivity flags that terminateAndReturnToSettings sets. Playback
        // was already halted when the export began.
        MainActivity.isSwitchingActivity = true;
        MainActivity.mustForceLoginOnResume = false;
        finish();
    }

    private void displayExitConfirmationModal() {
        String confirmMsg = isLaunchedFromChat ? "Discard all video changes and return to conversation?" : "Discard all changes and return to Settings?";
        GlassDialog.show(this, "Exit Editor", confirmMsg, "", false, false, (yes, in) -> {
            if (yes) {
                if (isLaunchedFromChat) {
                    // Only a chat caller gets an explicit cancelled result. Otherwise no result is
                    // set.
                    setResult(android.app.Activity.RESULT_CANCELED);
                }
                terminateAndReturnToSettings();
            }
        });
    }

    private void terminateAndReturnToSettings() {
        com.evdedex.MainActivity.isSwitchingActivity = true;
        com.evdedex.MainActivity.mustForceLoginOnResume = false;
        haltPlaybackProcesses();
        finish();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back or Escape release closes the innermost active tool first
        if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK || event.getKeyCode() == KeyEvent.KEYCODE_ESCAPE) && event.getAction() == KeyEvent.ACTION_UP) {
            if (floatingTextActionBar != null && floatingTextActionBar.getParent() != null) {
                stopTextEditingMode(false, null);
                return true;
            }
            if (floatingStickerActionBar != null && floatingStickerActionBar.getParent() != null) {
                stopStickerEditingMode(false, null);
                return true;
            }
            if (freelineOverlayLayer != null && freelineOverlayLayer.isDrawingEnabled()) {
                deactivateFreelineMode();
                return true;
            }
            // Framing and crop modes are left with false, the same argument that text and sticker
            // editing receive on back.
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
     * Checks fewer layers than dispatchKeyEvent: text, sticker and drawing only. It then goes
     * straight to the exit prompt.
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
     * Tag stored on each sticker box. childView is the inner view whose offset, size and
     * visibility the export uses.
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
     * Receives the slider value with min already added.
     */
    private interface OnSliderChange {
        void onChange(int newValue);
    }
}
