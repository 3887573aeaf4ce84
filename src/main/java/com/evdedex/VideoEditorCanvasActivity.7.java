package com.evdedex;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.TextureView;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import java.io.File;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoEditorCanvasActivity extends AppCompatActivity {
    private ImageButton menuSandwichTriggerButton;
    private TextureView videoRendererTextureView;
    private FrameLayout masterVideoRootLayout;
    private View cropBlackPaddingOverlayView = null;
    private static class OverlayStickerMetadata { final File file; final boolean isGif; final View childView; OverlayStickerMetadata(File f, boolean g, View v){file=f;isGif=g;childView=v;} }
    /**
     * Iterators see a snapshot, so stickers can be added while the list is being iterated.
     */
    private final CopyOnWriteArrayList<View> stickerElementList = new CopyOnWriteArrayList<>();
    private FrameLayout stickerPlaneLayout;
    private FrameLayout textPlaneLayout;
    private FreehandDrawingView freelineOverlayLayer;
    private float videoFramingScaleRatio = 1.0f;
    private int videoNativeWidthPx = 720;
    private int videoNativeHeightPx = 1280;
    private RectF normalizedCropRect = new RectF(0.0f, 0.0f, 1.0f, 1.0f);
    private ImageEditorCanvasActivity.CropOverlay4HandleView boundaryCropOverlay;
    private boolean isCropModeEngaged = false;
    private boolean isPinchFramingEngaged = false;
    private long previousTouchDragTime = 0L;
    private TextView framingIndicatorLabel = null;
    private LinearLayout framingControlActionRow = null;
    private LinearLayout cropControlActionRow = null;

    public void spawnDraggableOverlayImage(File overlayFile) {
        if (stickerPlaneLayout == null || overlayFile == null || !overlayFile.exists()) return;
        final DisplayMetrics dm = getResources().getDisplayMetrics();
        final float density = dm.density;
        final float touchSlop = ViewConfiguration.get(this).getScaledTouchSlop();
        final FrameLayout stickerContainer = new FrameLayout(this);
        stickerContainer.setBackground(null);
        stickerContainer.setClipChildren(false); stickerContainer.setClipToPadding(false);
        // A GIF is detected by file extension only, ignoring case.
        final boolean isFileGif = overlayFile.getName().toLowerCase().endsWith(".gif");
        final Bitmap[] staticStickerBitmapRef = { null };
        // The initial width is a third of the screen width, or 240 px when the metrics report zero
        // width. GIF stickers stay square at this size.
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
            // The first decode reads only the image bounds, so the sample size can be chosen
            // before any pixels are allocated.
            BitmapFactory.Options opts = new BitmapFactory.Options(); opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(overlayFile.getAbsolutePath(), opts);
            // The sample size is computed against an 800 × 800 target to limit the bitmap's
            // memory.
            opts.inSampleSize = MemorySafetyChecker.calculateInSampleSize(opts, 800, 800); opts.inJustDecodeBounds = false; opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
            Bitmap overlayBmp = BitmapFactory.decodeFile(overlayFile.getAbsolutePath(), opts);
            if (overlayBmp == null) { GlassDialog.showTransientInfo(this, "Failed to decode overlay image."); return; }
            // Zero dimensions fall back to the initial width, which avoids dividing by zero below.
            int bmpW = overlayBmp.getWidth() > 0 ? overlayBmp.getWidth() : initWidth;
            int bmpH = overlayBmp.getHeight() > 0 ? overlayBmp.getHeight() : initWidth;
            // Height follows the bitmap's aspect ratio. For example, a width of 360 with an 800 ×
            // 400 bitmap gives a height of 180.
            initHeight = (int) ((float) initWidth * ((float) bmpH / (float) bmpW));
            staticStickerBitmapRef[0] = overlayBmp; ivOverlay.setImageBitmap(staticStickerBitmapRef[0]);
            FrameLayout.LayoutParams childParams = new FrameLayout.LayoutParams(initWidth, initHeight); childParams.gravity = Gravity.CENTER;
            ivOverlay.setLayoutParams(childParams); stickerContainer.addView(ivOverlay);
            overlayChildTarget = ivOverlay; ivOverlayRef = ivOverlay;
        }
        // The tag carries the source file, the GIF flag and the child view, so they can be
        // recovered from the container later.
        stickerContainer.setTag(new OverlayStickerMetadata(overlayFile, isFileGif, overlayChildTarget));
        FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        containerParams.gravity = Gravity.CENTER; stickerContainer.setLayoutParams(containerParams);
        // These are single-element arrays because the anonymous listeners may only capture
        // effectively final locals yet must update this state.
        final float[] initialFingerAngle = { 0f }; final boolean[] isMultiTouchActive = { false };
        final boolean[] isStickerDragging = { false }; final float[] touchDownX = { 0f }, touchDownY = { 0f };
        final long[] touchDownTimeMs = { 0L };
        final ScaleGestureDetector scaleDetector = new ScaleGestureDetector(this, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override public boolean onScale(ScaleGestureDetector detector) {
                float factor = detector.getScaleFactor(); stickerContainer.setPivotX((float) stickerContainer.getWidth() / 2f); stickerContainer.setPivotY((float) stickerContainer.getHeight() / 2f);
                // Scale stays within 0.4 to 3.5. For example, 3.0 × 1.25 = 3.75 is clamped to 3.5.
                float targetScale = Math.max(0.4f, Math.min(3.5f, stickerContainer.getScaleX() * factor));
                stickerContainer.setScaleX(targetScale); stickerContainer.setScaleY(targetScale); return true;
            }
        });
        stickerContainer.setOnTouchListener(new View.OnTouchListener() {
            private float dX, dY;
            @Override public boolean onTouch(View v, MotionEvent event) {
                // Every event goes to the scale detector before the switch, so pinch scaling runs
                // alongside the two-finger rotation below.
                scaleDetector.onTouchEvent(event); int action = event.getActionMasked();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        // Offsets use raw screen coordinates because the container moves under the
                        // finger, and local coordinates would shift with it.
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
                            // Only the change since the previous move is added, because the
                            // reference angle is reset to the current angle after each update.
                            float angleDelta = currentAngle - initialFingerAngle[0];
                            // The modulo keeps the stored rotation within (-360, 360).
                            stickerContainer.setRotation((stickerContainer.getRotation() + angleDelta) % 360f);
                            initialFingerAngle[0] = currentAngle;
                        } else if (event.getPointerCount() == 1 && !isMultiTouchActive[0]) {
                            float moveDist = (float) Math.hypot(event.getRawX() - touchDownX[0], event.getRawY() - touchDownY[0]);
                            // Dragging begins only once the finger passes the system touch slop,
                            // and the haptic pulse fires once per drag.
                            if (moveDist > touchSlop && !isStickerDragging[0]) {
                                isStickerDragging[0] = true;
                                stickerContainer.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                            }
                            if (isStickerDragging[0]) {
                                long now = System.currentTimeMillis();
                                // Position updates are throttled to one per 16 ms, about 60 per
                                // second. The timestamp is an activity field, so all stickers
                                // share this throttle.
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
                        // getRawX() and getRawY() report pointer index 0 only, so the remaining
                        // finger's screen position is pointer 0's raw position plus the remaining
                        // finger's local offset from pointer 0. For example, raw 500, local 100
                        // for pointer 0 and local 160 for the remaining finger gives 560.
                        float remainingRawX = event.getRawX() + (event.getX(remainingIdx) - event.getX(0));
                        float remainingRawY = event.getRawY() + (event.getY(remainingIdx) - event.getY(0));
                        // Rebasing the grab offset on the remaining finger keeps the next
                        // one-finger move from snapping the sticker to pointer 0's old grab point.
                        dX = stickerContainer.getX() - remainingRawX;
                        dY = stickerContainer.getY() - remainingRawY;
                        isMultiTouchActive[0] = false;
                        break;
                    case MotionEvent.ACTION_UP:
                        // A tap is a gesture with no drag and no active multi-touch that ends
                        // within touch slop and within 400 ms. Only a tap reopens editing mode.
                        if (!isStickerDragging[0] && !isMultiTouchActive[0]) {
                            float dist = (float) Math.hypot(event.getRawX() - touchDownX[0], event.getRawY() - touchDownY[0]);
                            long elapsed = System.currentTimeMillis() - touchDownTimeMs[0];
                            if (dist < touchSlop && elapsed <= 400L) startStickerEditingMode(stickerContainer, ivOverlayRef, staticStickerBitmapRef);
                        }
                        isMultiTouchActive[0] = false; isStickerDragging[0] = false;
                        break;
                    case MotionEvent.ACTION_CANCEL: isMultiTouchActive[0] = false; isStickerDragging[0] = false; break;
                }
                // Consuming every event keeps the rest of the gesture stream coming to this
                // container.
                return true;
            }
        });
        // The sticker is registered in both the layout and the list, then opened straight into
        // editing mode.
        stickerPlaneLayout.addView(stickerContainer); stickerElementList.add(stickerContainer);
        startStickerEditingMode(stickerContainer, ivOverlayRef, staticStickerBitmapRef);
    }

    private void activateFramingResizeMode() {
        // Each entry into framing mode starts again from a ratio of 1.0, whatever was applied
        // before.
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
        // The output size is the native size times the ratio. For example, 720 × 1280 at 1.5 gives
        // 1080 × 1920.
        int targetW = (int)((float)videoNativeWidthPx * videoFramingScaleRatio); int targetH = (int)((float)videoNativeHeightPx * videoFramingScaleRatio);
        framingIndicatorLabel.setText(String.format(Locale.US, "Framing Scale: %.2f× (%d × %d px)", videoFramingScaleRatio, targetW, targetH));
    }

    private void deactivateFramingResizeMode(boolean applyChanges) {
        // Cancel restores the texture view to a scale of 1. Apply leaves the view's current scale
        // and ratio in place.
        if (!applyChanges) { videoFramingScaleRatio = 1.0f; videoRendererTextureView.setScaleX(1.0f); videoRendererTextureView.setScaleY(1.0f); } else { GlassDialog.showTransientInfo(this, "Framing scale applied: " + String.format(Locale.US, "%.2f×", videoFramingScaleRatio)); }
        isPinchFramingEngaged = false; if (framingIndicatorLabel != null) { masterVideoRootLayout.removeView(framingIndicatorLabel); framingIndicatorLabel = null; }
        if (framingControlActionRow != null) { masterVideoRootLayout.removeView(framingControlActionRow); framingControlActionRow = null; }
        menuSandwichTriggerButton.setVisibility(View.VISIBLE);
    }

    private void activateQuadCropMode() {
        isCropModeEngaged = true; menuSandwichTriggerButton.setVisibility(View.GONE);
        float density = getResources().getDisplayMetrics().density; int viewW = videoRendererTextureView.getWidth(); int viewH = videoRendererTextureView.getHeight();
        float left = 0f, top = 0f, right = (float) viewW, bottom = (float) viewH;
        // The selection starts at the full texture view bounds on every entry.
        boundaryCropOverlay.initBounds(left, top, right, bottom); boundaryCropOverlay.setVisibility(View.VISIBLE); boundaryCropOverlay.bringToFront();
        cropControlActionRow = new LinearLayout(this); cropControlActionRow.setOrientation(LinearLayout.HORIZONTAL); cropControlActionRow.setGravity(Gravity.CENTER); cropControlActionRow.setPadding(0, 0, 0, (int)(20 * density));
        FrameLayout.LayoutParams rowParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); rowParams.gravity = Gravity.BOTTOM; cropControlActionRow.setLayoutParams(rowParams);
        Button btnCancelCrop = new Button(this); btnCancelCrop.setText("Cancel"); btnCancelCrop.setTextColor(Color.WHITE); btnCancelCrop.setBackground(GlassDialog.get3DBlueButtonDrawable(this, true));
        LinearLayout.LayoutParams cancelParams = new LinearLayout.LayoutParams((int)(110*density), (int)(44*density)); cancelParams.rightMargin = (int)(12 * density); btnCancelCrop.setLayoutParams(cancelParams);
        btnCancelCrop.setOnClickListener(v -> deactivateQuadCropMode(false)); cropControlActionRow.addView(btnCancelCrop);
        Button btnApplyCrop = new Button(this); btnApplyCrop.setText("Apply Crop"); btnApplyCrop.setTextColor(Color.WHITE); btnApplyCrop.setTypeface(Typeface.create("sans-serif", Typeface.BOLD)); btnApplyCrop.setBackground(GlassDialog.get3DBlueButtonDrawable(this, true));
        btnApplyCrop.setLayoutParams(new LinearLayout.LayoutParams((int)(130*density), (int)(44*density))); btnApplyCrop.setOnClickListener(v -> deactivateQuadCropMode(true)); cropControlActionRow.addView(btnApplyCrop);
        // The button row is brought to the front so it sits above the crop overlay that was just
        // raised.
        masterVideoRootLayout.addView(cropControlActionRow); cropControlActionRow.bringToFront();
    }

    private void deactivateQuadCropMode(boolean applyChanges) {
        if (applyChanges) {
            showApplyingEffectDialog(() -> {
                RectF sel = boundaryCropOverlay.cropRect; RectF bounds = boundaryCropOverlay.imageBoundsRect;
                // With zero-sized bounds, normalizedCropRect keeps its previous value, but
                // playback is still restarted.
                if (bounds.width() > 0 && bounds.height() > 0) {
                    // The selection is normalized against the image bounds and clamped to 0..1.
                    // For example, bounds from 0 to 1000 with a selection left edge of 250 give
                    // 0.25.
                    float relLeft = Math.max(0.0f, (sel.left - bounds.left) / bounds.width());
                    float relTop = Math.max(0.0f, (sel.top - bounds.top) / bounds.height());
                    float relRight = Math.min(1.0f, (sel.right - bounds.left) / bounds.width());
                    float relBottom = Math.min(1.0f, (sel.bottom - bounds.top) / bounds.height());
                    normalizedCropRect.set(relLeft, relTop, relRight, relBottom);
                    // bringToFront order decides stacking: the padding overlay, then stickers,
                    // then drawing, then text. Each later call lands on top, so text ends
                    // uppermost and the padding overlay ends beneath all three layers.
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
}
