package com.evdedex;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import androidx.appcompat.app.AppCompatActivity;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoEditorCanvasActivity extends AppCompatActivity {

    private final CopyOnWriteArrayList<View> stickerElementList = new CopyOnWriteArrayList<>();
    private FrameLayout stickerPlaneLayout;
    private FrameLayout masterVideoRootLayout;
    private ImageButton menuSandwichTriggerButton;

    // --- Drawing Tools Elements ---
    private FreehandDrawingView freelineOverlayLayer;
    private LinearLayout drawingControlPalette = null;

    // --- Per-Sticker Pro Controls Elements ---
    private LinearLayout floatingStickerActionBar = null;

    /**
     * Freeline mode and its palette replace the menu button until deactivateFreelineMode shows it
     * again.
     */
    private void activateFreelineMode(float strokeWidth, int strokeColor, int patternStyle) {
        if (freelineOverlayLayer == null) return;
        float density = getResources().getDisplayMetrics().density;

        menuSandwichTriggerButton.setVisibility(View.GONE);

        freelineOverlayLayer.setStrokeConfig(strokeWidth, strokeColor, patternStyle);
        freelineOverlayLayer.setDrawingEnabled(true);

        // Any earlier palette is removed first, so at most one drawing bar is attached to the
        // root.
        if (drawingControlPalette != null && drawingControlPalette.getParent() != null) {
            ((ViewGroup) drawingControlPalette.getParent()).removeView(drawingControlPalette);
            drawingControlPalette = null;
        }

        LinearLayout drawingBar = new LinearLayout(this);
        drawingBar.setOrientation(LinearLayout.HORIZONTAL);
        drawingBar.setGravity(android.view.Gravity.CENTER_VERTICAL);
        // Sizes are in dp and multiplied by density; at density 2.0, 14 dp becomes 28 px.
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
        // Cancel and Done both only disable drawing and remove the bar; neither clears strokes
        // here.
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
        // The bar is raised above the drawing layer and stickers so it stays tappable.
        drawingBar.bringToFront();
        
        GlassDialog.showTransientInfo(this, "Freeline active. Draw freely on your video.");
    }

    private void deactivateFreelineMode() {
        if (freelineOverlayLayer != null) freelineOverlayLayer.setDrawingEnabled(false);
        if (drawingControlPalette != null && drawingControlPalette.getParent() != null) {
            ((ViewGroup) drawingControlPalette.getParent()).removeView(drawingControlPalette);
            drawingControlPalette = null;
        }
        menuSandwichTriggerButton.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the per-sticker action bar in place of the menu button. imgBox is the sticker
     * container and ivOverlay its image.
     */
    private void startStickerEditingMode(FrameLayout imgBox, ImageView ivOverlay, Bitmap[] currentOverlayBitmapHolder) {
        if (masterVideoRootLayout == null || imgBox == null) return;
        float density = getResources().getDisplayMetrics().density;

        menuSandwichTriggerButton.setVisibility(View.GONE);

        // Any earlier sticker bar is removed first, so editing a second sticker never stacks two
        // bars.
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
        // The float factor allows half-dp spacing; the int cast truncates, so 7.5 dp at density
        // 1.5 gives 11 px.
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
                // Multiplying by -1 toggles the mirror and keeps any existing scale magnitude.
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

    /**
     * Discarding (saveChanges false) removes the sticker from both the plane and the element list.
     * Saving keeps it where it is.
     */
    private void stopStickerEditingMode(boolean saveChanges, FrameLayout imgBox) {
        if (!saveChanges && imgBox != null) {
            if (stickerPlaneLayout != null) {
                stickerPlaneLayout.removeView(imgBox);
            }
            // CopyOnWriteArrayList allows this removal even while another part of the code is
            // iterating the list.
            stickerElementList.remove(imgBox);
        }
        
        if (floatingStickerActionBar != null && floatingStickerActionBar.getParent() != null) {
            ((ViewGroup) floatingStickerActionBar.getParent()).removeView(floatingStickerActionBar);
            floatingStickerActionBar = null;
        }
        menuSandwichTriggerButton.setVisibility(View.VISIBLE);
    }

    private void activateStickerCropMode(FrameLayout imgBox, ImageView ivOverlay, Bitmap[] currentOverlayBitmapHolder) {
        // Crop mode works on an unrotated, unscaled box so the on-screen location of ivOverlay
        // matches its layout size; the saved rotation and scale are put back on both Cancel and
        // Apply.
        if (imgBox == null || currentOverlayBitmapHolder[0] == null || currentOverlayBitmapHolder[0].isRecycled() || masterVideoRootLayout == null || ivOverlay == null) return;
        float density = getResources().getDisplayMetrics().density;

        float backupRotation = imgBox.getRotation();
        float backupScaleX = imgBox.getScaleX();
        float backupScaleY = imgBox.getScaleY();
        imgBox.setRotation(0f);
        imgBox.setScaleX(1f);
        imgBox.setScaleY(1f);

        // The sticker bar is hidden, not removed, so crop Cancel and Apply can show it again.
        if (floatingStickerActionBar != null) {
            floatingStickerActionBar.setVisibility(View.GONE);
        }

        ImageEditorCanvasActivity.CropOverlay4HandleView cropOverlay = new ImageEditorCanvasActivity.CropOverlay4HandleView(this);
        cropOverlay.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        int[] rootLoc = new int[2];
        masterVideoRootLayout.getLocationOnScreen(rootLoc);
        int[] ivLoc = new int[2];
        ivOverlay.getLocationOnScreen(ivLoc);

        float viewW = ivOverlay.getWidth();
        float viewH = ivOverlay.getHeight();

        Bitmap currentBmp = currentOverlayBitmapHolder[0];
        float bmpW = (float) currentBmp.getWidth();
        float bmpH = (float) currentBmp.getHeight();
        // Fit-centre scale, as the image view shows it. Example: view 300x200, bitmap 600x200
        // gives scale min(0.5, 1.0) = 0.5, so the bitmap shows at 300x100 with a 50 px top offset.
        float scale = Math.min(viewW / bmpW, viewH / bmpH);
        
        float actualBmpDispW = bmpW * scale;
        float actualBmpDispH = bmpH * scale;
        float bmpLeftOffset = (viewW - actualBmpDispW) / 2f;
        float bmpTopOffset = (viewH - actualBmpDispH) / 2f;

        // The overlay is a child of masterVideoRootLayout, so screen positions become
        // root-relative before the letterbox offset is added.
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
            // Cancel undoes only the temporary transform reset; the bitmap is left untouched.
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

                // Convert the selection to fractions of the shown image, clamped to [0, 1].
                // Example: bounds 0..300, selection 75..225 gives relLeft 0.25 and relW 0.5.
                float relLeft = Math.max(0f, (sel.left - bounds.left) / bounds.width());
                float relTop = Math.max(0f, (sel.top - bounds.top) / bounds.height());
                float relW = Math.min(1f - relLeft, sel.width() / bounds.width());
                float relH = Math.min(1f - relTop, sel.height() / bounds.height());

                Bitmap orig = currentOverlayBitmapHolder[0];
                // Scale the fractions back to bitmap pixels. A 600 px wide bitmap with relLeft
                // 0.25 and relW 0.5 gives startX 150 and cropW 300.
                int startX = Math.max(0, (int) (orig.getWidth() * relLeft));
                int startY = Math.max(0, (int) (orig.getHeight() * relTop));
                // The width and height are at least 1 and never run past the bitmap edge, because
                // createBitmap throws on an empty or out-of-range region.
                int cropW = Math.max(1, Math.min(orig.getWidth() - startX, (int) (orig.getWidth() * relW)));
                int cropH = Math.max(1, Math.min(orig.getHeight() - startY, (int) (orig.getHeight() * relH)));

                Bitmap cropped = Bitmap.createBitmap(orig, startX, startY, cropW, cropH);
                // createBitmap can return the source itself when the region covers all of it, and
                // recycling it then would destroy the image still being shown.
                if (cropped != orig && !orig.isRecycled()) {
                    orig.recycle();
                }

                // The one-slot array is shared with the caller, so the cropped bitmap replaces the
                // original for later crops too.
                currentOverlayBitmapHolder[0] = cropped;
                ivOverlay.setImageBitmap(cropped);

                float newW = sel.width();
                float newH = sel.height();
                ViewGroup.LayoutParams lp = ivOverlay.getLayoutParams();
                // The view takes the selection's on-screen size, and FIT_XY then stretches the
                // cropped bitmap to fill it exactly.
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
                // Always runs, so the overlay and bar go away and the box gets its transform back
                // even when cropping fails.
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

}
