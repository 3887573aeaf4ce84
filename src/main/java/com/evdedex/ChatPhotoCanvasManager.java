/*
 * Builds a full-screen photo editor overlay on top of a chat activity and sends the result. Before
 * sending, the user can rotate the photo, draw on it, add movable text boxes and add movable,
 * croppable image stickers. All state lives in static fields, so there is one editor's state at a
 * time: openPhotoEditor fills it and closePhotoCanvas clears it. Toolbar buttons and box gestures
 * switch between drawing, text and sticker modes; each mode hides the main toolbars and shows one
 * floating bar. Sending stores and broadcasts a placeholder message, closes the editor, then on a
 * single background thread either reuses the original file or burns the layer snapshots into a new
 * JPEG. It then scans that file and swaps in the ready payload before upload.
 */
package com.evdedex;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Photo editor canvas for chat: freehand drawing, draggable text boxes, sticker overlays
 * and the background send pipeline of the edited image.
 */
public class ChatPhotoCanvasManager {

    private static final String TAG = "ChatPhotoCanvasManager";

    /**
     * Root of the editor overlay. It is set when an editor opens and nulled by closePhotoCanvas,
     * and isPhotoCanvasOpen also requires it to have a parent.
     */
    public static FrameLayout photoCanvasOverlayView = null;
    /**
     * Holds the four content layers. Its laid-out size is what the send path treats as the screen
     * area when mapping overlay snapshots onto the photo.
     */
    public static FrameLayout photoCanvasRenderWrapper = null;

    /**
     * Shows basePhotoBitmap with FIT_CENTER. Its image matrix tells the send path where the photo
     * sat on screen.
     */
    private static ImageView ivBasePhoto = null;
    /**
     * Stroke surface that sits above the sticker layer and below the text layer.
     */
    private static FreehandDrawingView photoDrawingView = null;
    /**
     * Parent of every text box; it is snapshotted as one layer at send time.
     */
    private static FrameLayout photoTextCanvasArea = null;
    /**
     * Parent of every sticker box, stacked directly above the base photo.
     */
    private static FrameLayout photoOverlayImageCanvasArea = null;

    /**
     * Floating mode bars. Each is non-null only while its mode is open and is removed before a new
     * bar of the same kind is added.
     */
    private static LinearLayout floatingDrawingBar = null;
    private static LinearLayout floatingTextBar = null;
    private static LinearLayout floatingStickerBar = null;

    /**
     * Main toolbars. They are hidden while a mode bar is shown and made visible again whenever
     * that mode ends.
     */
    private static LinearLayout photoEditorTopToolbar = null;
    private static LinearLayout photoEditorBottomTray = null;

    /**
     * Preview bitmap owned by this class: a replaced one and the last one at close are recycled.
     */
    private static Bitmap basePhotoBitmap = null;
    /**
     * Source file of the open editor, set on open and cleared on close.
     */
    private static File currentSourcePhotoFile = null;
    /**
     * Quarter turns applied with the rotate button, always one of 0, 90, 180 or 270.
     */
    private static int userRotationAngle = 0;
    /**
     * Tells the send step whether the source is a temporary camera file that is copied for the
     * local message and deleted after use.
     */
    private static boolean isCurrentPhotoFromCamera = false;

    /**
     * Live text and sticker boxes in creation order. Copy-on-write lets the send loop remove empty
     * boxes while iterating over them.
     */
    private static final CopyOnWriteArrayList<View> textBoxes = new CopyOnWriteArrayList<>();
    private static final CopyOnWriteArrayList<View> overlayImageBoxes = new CopyOnWriteArrayList<>();

    /**
     * Guards the send button against a second tap while a send is being set up on the UI thread.
     */
    private static final AtomicBoolean isProcessing = new AtomicBoolean(false);

    // Single background thread for decoding and rendering photos
    private static final ExecutorService photoRenderExecutor = Executors.newSingleThreadExecutor();

    /**
     * Open means the overlay exists and is attached. During the 150 ms between building and
     * attaching it, this returns false.
     */
    public static boolean isPhotoCanvasOpen() {
        return (photoCanvasOverlayView != null && photoCanvasOverlayView.getParent() != null);
    }

    /**
     * Back handling steps out of the innermost mode first: drawing, then text, then sticker, and
     * only then closes the editor. It returns false only when no editor is attached, so the caller
     * can handle the key itself.
     */
    public static boolean handleBackOrEscape(ChatActivity activity) {
        if (!isPhotoCanvasOpen()) return false;
        
        // Leaving drawing mode by Back keeps the strokes already drawn.
        if (photoDrawingView != null && photoDrawingView.isDrawingEnabled()) {
            stopFreelineDrawingMode(activity, false);
            return true;
        }
        if (floatingTextBar != null && floatingTextBar.getParent() != null) {
            FrameLayout editingBox = null;
            for (View box : textBoxes) {
                View etView = box.findViewWithTag("tag_edittext");
                // Every box is checked, and the last one whose edit text has focus wins. When none
                // has focus, editingBox stays null, so only the bar is closed and no box is
                // dropped.
                if (etView != null && etView.hasFocus() && box instanceof FrameLayout) editingBox = (FrameLayout) box;
            }
            stopTextEditingMode(activity, false, editingBox);
            return true;
        }
        if (floatingStickerBar != null && floatingStickerBar.getParent() != null) {
            // Passing null keeps the sticker, because stopStickerEditingMode removes only a box it
            // is given. Back therefore acts like Done here, unlike the bar's cancel button, which
            // discards the sticker.
            stopStickerEditingMode(activity, false, null);
            return true;
        }
        
        closePhotoCanvas(activity);
        return true;
    }

    public static void openPhotoEditor(ChatActivity activity, File sourcePhotoFile, String targetId, String targetName) {
        // A file whose name contains temp_camera is treated as a camera capture. That later
        // decides whether the source is copied for the local message and deleted after sending.
        boolean autoDetectCamera = sourcePhotoFile != null && sourcePhotoFile.getName().contains("temp_camera");
        openPhotoEditor(activity, sourcePhotoFile, autoDetectCamera, targetId, targetName);
    }

    public static void openPhotoEditor(ChatActivity activity, File sourcePhotoFile, boolean isFromCamera, String targetId, String targetName) {
        // Nothing is shown for a null, finishing or destroyed activity, or for a file that is null
        // or does not exist.
        if (activity == null || activity.isFinishing() || sourcePhotoFile == null || !sourcePhotoFile.exists()) return;
        if (activity.isDestroyed()) return;

        // In case any lingering modal exists, remove it instantly
        closePhotoCanvas(activity);
        // Reset so the new editor's send button starts unlocked whatever an earlier editor left
        // behind.
        isProcessing.set(false);

        // Cover the screen with a black view until the editor overlay is attached
        final ViewGroup activityRootContent = activity.findViewById(android.R.id.content);
        // The black cover goes up at once and stays until the delayed attach below runs. This
        // hides the chat while the editor views are built and the photo starts decoding.
        final View quickBlackCover = new View(activity);
        quickBlackCover.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        quickBlackCover.setBackgroundColor(0xFF000000);
        if (activityRootContent != null) {
            activityRootContent.addView(quickBlackCover);
            quickBlackCover.bringToFront();
        }

        // These statics belong to the open editor and closePhotoCanvas resets them. The send path
        // reads the rotation angle so it can re-apply it at full resolution.
        currentSourcePhotoFile = sourcePhotoFile;
        isCurrentPhotoFromCamera = isFromCamera;
        userRotationAngle = 0;

        final float density = activity.getResources().getDisplayMetrics().density;
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        // Only the send button's background uses this theme flag; the other buttons pass true.
        boolean isDark = activity.getSharedPreferences("ThemePrefs", Context.MODE_PRIVATE).getBoolean("isDark", false);

        // Build full screen overlay layout
        FrameLayout rootOverlay = new FrameLayout(activity);
        rootOverlay.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        rootOverlay.setBackgroundColor(0xFF000000);
        // A clickable root consumes taps that hit no child, so they do not fall through to the
        // chat screen underneath.
        rootOverlay.setClickable(true);
        rootOverlay.setFocusable(true);
        
        // Published before the overlay is attached. The delayed attach compares against this
        // field, so a later open or close that replaces or nulls it keeps this overlay from being
        // added.
        photoCanvasOverlayView = rootOverlay;

        FrameLayout renderWrapper = new FrameLayout(activity);
        renderWrapper.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The wrapper holds only the content layers; toolbars and floating bars are siblings on
        // the root overlay.
        photoCanvasRenderWrapper = renderWrapper;

        // 1. Base Photo ImageView
        ivBasePhoto = new ImageView(activity);
        ivBasePhoto.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // FIT_CENTER matters when sending: the image matrix it produces is read later to locate
        // the photo, and the fallback math reproduces the same fit.
        ivBasePhoto.setScaleType(ImageView.ScaleType.FIT_CENTER);
        ivBasePhoto.setBackgroundColor(0xFF000000);
        renderWrapper.addView(ivBasePhoto);

        // 2. Overlay images/stickers layer, below drawings and texts
        photoOverlayImageCanvasArea = new FrameLayout(activity);
        photoOverlayImageCanvasArea.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Child order sets stacking: photo, stickers, drawing, then text. The send path composites
        // its snapshots in the same order.
        renderWrapper.addView(photoOverlayImageCanvasArea);

        // 3. Custom Freehand Drawing Surface
        photoDrawingView = new FreehandDrawingView(activity);
        photoDrawingView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Drawing starts off. Only startFreelineDrawingMode turns it on, and the stop path turns
        // it off again.
        photoDrawingView.setDrawingEnabled(false);
        renderWrapper.addView(photoDrawingView);

        // 4. Draggable Text Canvas Area
        photoTextCanvasArea = new FrameLayout(activity);
        photoTextCanvasArea.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        renderWrapper.addView(photoTextCanvasArea);

        rootOverlay.addView(renderWrapper);

        // Use a hardware layer or no layer depending on the device
        try {
            // DeviceCapabilityHelper chooses between a hardware layer and none; any failure keeps
            // the view's default layer.
            if (photoDrawingView != null) {
                if (DeviceCapabilityHelper.shouldUseHardwareLayer(activity)) {
                    photoDrawingView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                } else {
                    photoDrawingView.setLayerType(View.LAYER_TYPE_NONE, null);
                }
            }
        } catch (Throwable ignored) {}

        // ===== TOP TOOLBAR =====
        LinearLayout topToolbar = new LinearLayout(activity);
        topToolbar.setOrientation(LinearLayout.HORIZONTAL);
        topToolbar.setGravity(Gravity.CENTER_VERTICAL);
        // Padding values are dp multiplied by density and truncated: at density 2.75, 12 dp
        // becomes 33 px and 14 dp becomes 38 px.
        topToolbar.setPadding((int)(12*density), (int)(14*density), (int)(12*density), (int)(8*density));
        topToolbar.setBackground(AppPanels.getFlatGlass(activity, true));

        FrameLayout.LayoutParams topLp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        topLp.gravity = Gravity.TOP;
        topToolbar.setLayoutParams(topLp);
        photoEditorTopToolbar = topToolbar;

        // Sizes are dp times density. At density 3 the buttons are 120 px square and the inner
        // padding of 11.5 dp is 34 px, leaving a 52 px icon area.
        int iconBtnDim = (int)(40 * density);
        int padInner = (int)(11.5f * density);

        // One LayoutParams object is shared by all top-bar buttons, so changing it resizes every
        // one of them.
        LinearLayout.LayoutParams btnLp = new LinearLayout.LayoutParams(iconBtnDim, iconBtnDim);
        btnLp.setMargins((int)(3.5f * density), 0, (int)(3.5f * density), 0);

        ImageButton btnCancel = new ImageButton(activity);
        btnCancel.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        btnCancel.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        btnCancel.setBackground(GlassDialog.get3DBlueButtonDrawable(activity, true));
        btnCancel.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        btnCancel.setPadding(padInner, padInner, padInner, padInner);
        btnCancel.setLayoutParams(btnLp);
        // Cancel closes the editor without sending and leaves the source file as it is.
        btnCancel.setOnClickListener(v -> closePhotoCanvas(activity));
        topToolbar.addView(btnCancel);

        View spacerTop = new View(activity);
        // The zero-width spacer with weight 1 takes all spare width. That keeps cancel at the left
        // and pushes the action buttons to the right edge.
        topToolbar.addView(spacerTop, new LinearLayout.LayoutParams(0, 1, 1.0f));

        // Add Text
        ImageButton btnAddText = new ImageButton(activity);
        btnAddText.setImageResource(android.R.drawable.ic_menu_edit);
        btnAddText.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        btnAddText.setBackground(com.evdedex.ThemeHelper.get3DBlueCircleDrawable(activity, true));
        btnAddText.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        btnAddText.setPadding(padInner, padInner, padInner, padInner);
        btnAddText.setLayoutParams(btnLp);
        // Each press adds a new text box, subject to the per-device limit checked in
        // spawnDraggableText.
        btnAddText.setOnClickListener(v -> spawnDraggableText(activity));
        topToolbar.addView(btnAddText);

        // Add Freehand Drawing Stroke
        ImageButton btnAddFreeline = new ImageButton(activity);
        btnAddFreeline.setImageDrawable(StatusCanvasDialogHelper.getAddFreelineVectorDrawable(activity, Color.WHITE));
        btnAddFreeline.setBackground(com.evdedex.ThemeHelper.get3DBlueCircleDrawable(activity, true));
        btnAddFreeline.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        btnAddFreeline.setPadding(padInner, padInner, padInner, padInner);
        btnAddFreeline.setLayoutParams(btnLp);
        btnAddFreeline.setOnClickListener(v -> {
            // The dialog is seeded from the drawing view's current stroke, so reopening it shows
            // the last settings. The 1 dp, red, pattern 0 values apply only when the view is gone.
            final float curWidth = photoDrawingView != null ? photoDrawingView.getStrokeWidth() : 1.0f * density;
            final int curColor = photoDrawingView != null ? photoDrawingView.getStrokeColor() : Color.RED;
            final int curPattern = photoDrawingView != null ? photoDrawingView.getPatternType() : 0;
            
            // Drawing mode starts only when the dialog reports a choice through this callback.
            StatusCanvasDialogHelper.showFreelineConfigDialog(activity, curWidth, curColor, curPattern, (widthPx, color, patternType) -> {
                startFreelineDrawingMode(activity, topToolbar, widthPx, color, patternType);
            });
        });
        topToolbar.addView(btnAddFreeline);

        // Add Overlay Image/Sticker button
        ImageButton btnAddOverlayImage = new ImageButton(activity);
        btnAddOverlayImage.setImageDrawable(StatusCanvasDialogHelper.getAddPhotoVectorDrawable(activity, Color.WHITE));
        btnAddOverlayImage.setBackground(com.evdedex.ThemeHelper.get3DBlueCircleDrawable(activity, true));
        btnAddOverlayImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        btnAddOverlayImage.setPadding(padInner, padInner, padInner, padInner);
        btnAddOverlayImage.setLayoutParams(btnLp);
        btnAddOverlayImage.setOnClickListener(v -> {
            // The static flag on ChatActivity is raised before the picker opens and lowered in the
            // picker's callback, before the returned file is checked.
            ChatActivity.isExternalIntentActive = true;
            UIManager.openFilePicker(activity, "IMAGE", "Select Image to Add as Overlay", overlayFile -> {
                ChatActivity.isExternalIntentActive = false;
                // A sticker is spawned only for a non-null file that exists.
                if (overlayFile != null && overlayFile.exists()) {
                    spawnDraggableOverlayImage(activity, overlayFile);
                }
            });
        });
        topToolbar.addView(btnAddOverlayImage);

        // Rotate the base photo by 90 degrees
        ImageButton btnRotate = new ImageButton(activity);
        btnRotate.setImageResource(android.R.drawable.ic_menu_rotate);
        btnRotate.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        btnRotate.setBackground(com.evdedex.ThemeHelper.get3DBlueCircleDrawable(activity, true));
        btnRotate.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        btnRotate.setPadding(padInner, padInner, padInner, padInner);
        btnRotate.setLayoutParams(btnLp);
        // Rotation acts on the preview bitmap and counts quarter turns for the send step.
        btnRotate.setOnClickListener(v -> rotateBasePhoto(activity));
        topToolbar.addView(btnRotate);

        rootOverlay.addView(topToolbar);

        // ===== BOTTOM TRAY (CAPTIONS & SEND) =====
        LinearLayout bottomTray = new LinearLayout(activity);
        bottomTray.setOrientation(LinearLayout.HORIZONTAL);
        bottomTray.setGravity(Gravity.CENTER_VERTICAL);
        bottomTray.setPadding((int)(12*density), (int)(10*density), (int)(12*density), (int)(10*density));
        bottomTray.setBackground(AppPanels.getShadowGlassMenuBg(activity, true));

        FrameLayout.LayoutParams botLp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        botLp.gravity = Gravity.BOTTOM;
        bottomTray.setLayoutParams(botLp);
        photoEditorBottomTray = bottomTray;

        EditText etCaption = new EditText(activity);
        etCaption.setHint("Add a caption (optional)...");
        etCaption.setTextColor(0xFFFFFFFF);
        etCaption.setHintTextColor(Color.parseColor("#94A3B8"));
        etCaption.setTextSize(14);
        etCaption.setMaxLines(3);
        etCaption.setBackground(null);
        etCaption.setPadding((int)(8*density), (int)(6*density), (int)(8*density), (int)(6*density));
        // Rich text actions are enabled on the caption; its content is converted to HTML when the
        // photo is sent.
        ChatDialogManager.enableRichTextContextActions(activity, etCaption);
        bottomTray.addView(etCaption, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));

        ImageButton btnSendPhoto = new ImageButton(activity);
        btnSendPhoto.setImageResource(android.R.drawable.ic_menu_send);
        btnSendPhoto.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        btnSendPhoto.setBackground(com.evdedex.ThemeHelper.get3DBlueCircleDrawable(activity, isDark));
        btnSendPhoto.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        btnSendPhoto.setPadding((int)(11*density), (int)(11*density), (int)(11*density), (int)(11*density));
        int sendDim = (int)(44*density);
        btnSendPhoto.setLayoutParams(new LinearLayout.LayoutParams(sendDim, sendDim));
        // A send already being set up is ignored here and again by compareAndSet in the send
        // method. The caption is converted to HTML and trimmed. The camera flag is read from the
        // static field at click time.
        btnSendPhoto.setOnClickListener(v -> {
            if (isProcessing.get()) return;
            String captionText = ChatTextHelper.toHtmlSafe(etCaption.getText()).trim();
            executeInstantBackgroundTransmitPhoto(activity, sourcePhotoFile, isCurrentPhotoFromCamera, targetId, captionText, etCaption);
        });
        bottomTray.addView(btnSendPhoto);

        rootOverlay.addView(bottomTray);

        // Load the base photo asynchronously, bounded to the screen resolution
        loadBasePhotoAsync(activity, sourcePhotoFile);

        // Attach the overlay after a 150 ms delay, then remove the black cover
        final ViewGroup finalRootContent = activity.findViewById(android.R.id.content);
        if (finalRootContent != null) {
            // The overlay is attached 150 ms later on the content view's queue. If a second open
            // or a close has replaced or cleared photoCanvasOverlayView by then, this overlay is
            // skipped.
            finalRootContent.postDelayed(() -> {
                try {
                    if (photoCanvasOverlayView == rootOverlay && !activity.isFinishing() && !activity.isDestroyed()) {
                        finalRootContent.addView(rootOverlay);
                        rootOverlay.bringToFront();
                    }
                } catch (Throwable t) {
                    Log.e("ChatPhotoCanvas", "addView failed: " + t.getMessage(), t);
                } finally {
                    // The cover is removed in finally, whether the overlay was attached, skipped
                    // or failed, so no black screen is left behind.
                    if (quickBlackCover != null) {
                        try {
                            if (quickBlackCover.getParent() != null) {
                                ((ViewGroup) quickBlackCover.getParent()).removeView(quickBlackCover);
                            }
                        } catch (Throwable ignored) {}
                    }
                }
            }, 150);
        } else {
            // Fallback if parent is missing
            try {
                // With no content view nothing can be attached; the cover is removed only if it
                // has a parent.
                if (quickBlackCover.getParent() != null) {
                    ((ViewGroup) quickBlackCover.getParent()).removeView(quickBlackCover);
                }
            } catch (Throwable ignored) {}
        }
    }

    /**
     * Decodes the photo for display on the shared single-thread executor, sized to the screen and
     * turned upright from EXIF, then swaps it into the image view on the UI thread. Any failure is
     * logged and the view stays black.
     */
    private static void loadBasePhotoAsync(ChatActivity activity, File file) {
        photoRenderExecutor.submit(() -> {
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // A bounds-only pass reads width and height without allocating pixels, so the
                // sample size can be chosen before the real decode.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                
                DisplayMetrics dm = activity.getResources().getDisplayMetrics();
                // Fallback sizes guard against zero metrics, in which case 720 by 1280 becomes the
                // target.
                int screenW = dm.widthPixels > 0 ? dm.widthPixels : 720;
                int screenH = dm.heightPixels > 0 ? dm.heightPixels : 1280;
                
                // MemorySafetyChecker picks the sample size for the screen size. RGB_565 uses two
                // bytes per pixel instead of four, halving memory at the cost of alpha, which an
                // opaque photo does not need.
                options.inSampleSize = MemorySafetyChecker.calculateInSampleSize(options, screenW, screenH);
                options.inJustDecodeBounds = false;
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                
                Bitmap loadedBmp = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                
                // Read EXIF orientation
                int orientation = ExifInterface.ORIENTATION_NORMAL;
                try {
                    ExifInterface exif = new ExifInterface(file.getAbsolutePath());
                    // An unreadable EXIF block leaves the orientation at normal, so the photo is
                    // shown as decoded.
                    orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                } catch (Throwable ignored) {}
                
                // Only the three rotation values add a rotation; any other non-normal value, such
                // as a mirrored one, leaves the matrix as identity.
                if (loadedBmp != null && orientation != ExifInterface.ORIENTATION_NORMAL) {
                    Matrix rotMatrix = new Matrix();
                    if (orientation == ExifInterface.ORIENTATION_ROTATE_90) rotMatrix.postRotate(90f);
                    else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) rotMatrix.postRotate(180f);
                    else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) rotMatrix.postRotate(270f);
                    
                    Bitmap rotated = Bitmap.createBitmap(loadedBmp, 0, 0, loadedBmp.getWidth(), loadedBmp.getHeight(), rotMatrix, true);
                    // createBitmap can return its source when nothing changes, so the old bitmap
                    // is recycled only when a distinct one came back.
                    if (rotated != loadedBmp) {
                        loadedBmp.recycle();
                        loadedBmp = rotated;
                    }
                }
                
                final Bitmap finalBmp = loadedBmp;
                // The swap runs on the UI thread. The view is detached from the old bitmap before
                // that bitmap is recycled, so it never draws a recycled one. A null decode leaves
                // the view unchanged.
                activity.runOnUiThread(() -> {
                    if (finalBmp != null) {
                        if (ivBasePhoto != null) ivBasePhoto.setImageBitmap(null);
                        if (basePhotoBitmap != null && !basePhotoBitmap.isRecycled() && basePhotoBitmap != finalBmp) {
                            basePhotoBitmap.recycle();
                        }
                        basePhotoBitmap = finalBmp;
                        if (ivBasePhoto != null) {
                            ivBasePhoto.setImageBitmap(basePhotoBitmap);
                            ivBasePhoto.setColorFilter(null);
                        }
                    }
                });
            } catch (Throwable t) {
                Log.e(TAG, "Load base photo error: " + t.getMessage());
            }
        });
    }

    /**
     * Turns the preview 90 degrees clockwise and records the turn. The source file is not touched,
     * because the send path re-applies userRotationAngle to its own decode.
     */
    private static void rotateBasePhoto(ChatActivity activity) {
        if (basePhotoBitmap == null || basePhotoBitmap.isRecycled()) return;
        try {
            // The angle cycles 0, 90, 180, 270 and back to 0, so a fourth press removes the user
            // rotation as a reason to re-render.
            userRotationAngle = (userRotationAngle + 90) % 360;

            // Rotate the displayed bitmap in memory with a matrix
            Matrix m = new Matrix();
            m.postRotate(90f);

            Bitmap oldBmp = basePhotoBitmap;
            // The rotated copy is made before the old bitmap is released. If creating it throws,
            // the catch shows a message and the preview bitmap is left untouched.
            Bitmap rotated = Bitmap.createBitmap(oldBmp, 0, 0, oldBmp.getWidth(), oldBmp.getHeight(), m, true);

            // Detach, recycle, then reattach, in that order, so the view never holds a recycled
            // bitmap.
            if (ivBasePhoto != null) ivBasePhoto.setImageBitmap(null);
            if (oldBmp != rotated && !oldBmp.isRecycled()) {
                oldBmp.recycle();
            }
            basePhotoBitmap = rotated;
            if (ivBasePhoto != null) ivBasePhoto.setImageBitmap(basePhotoBitmap);
        } catch (Throwable t) {
            GlassDialog.showTransientInfo(activity, "Rotate failed: " + t.getMessage());
        }
    }

    /**
     * Enters drawing mode: hides the main toolbars, applies the chosen stroke, enables touch
     * drawing and shows a bottom bar with undo, clear, cancel and done. It does nothing once close
     * has nulled the drawing view or overlay.
     */
    private static void startFreelineDrawingMode(ChatActivity activity, LinearLayout topToolbar, float widthPx, int color, int patternType) {
        if (photoDrawingView == null || photoCanvasOverlayView == null) return;
        float density = activity.getResources().getDisplayMetrics().density;
        
        // Hide toolbars
        if (topToolbar != null) topToolbar.setVisibility(View.GONE);
        if (photoEditorBottomTray != null) photoEditorBottomTray.setVisibility(View.GONE);

        // Stroke settings are applied before drawing is enabled, so the first stroke already uses
        // them.
        photoDrawingView.setStrokeConfig(widthPx, color, patternType);
        photoDrawingView.setDrawingEnabled(true);

        // Floating Drawing Tools Dock
        if (floatingDrawingBar != null && floatingDrawingBar.getParent() != null) {
            ((ViewGroup) floatingDrawingBar.getParent()).removeView(floatingDrawingBar);
            floatingDrawingBar = null;
        }

        // Any earlier drawing bar was detached just above, so at most one is on screen.
        LinearLayout drawingBar = new LinearLayout(activity);
        drawingBar.setOrientation(LinearLayout.HORIZONTAL);
        drawingBar.setGravity(Gravity.CENTER_VERTICAL);
        drawingBar.setPadding((int)(14*density), (int)(10*density), (int)(14*density), (int)(10*density));
        drawingBar.setBackground(AppPanels.getFlatGlass(activity, true));

        FrameLayout.LayoutParams barLp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Bottom-centred with a 22 dp margin, the bar floats over the photo where the now hidden
        // bottom tray was.
        barLp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        barLp.bottomMargin = (int)(22 * density);
        drawingBar.setLayoutParams(barLp);

        int iconBtnDim = (int)(42 * density);
        LinearLayout.LayoutParams btnLp = new LinearLayout.LayoutParams(iconBtnDim, iconBtnDim);
        btnLp.setMargins((int)(5*density), 0, (int)(5*density), 0);

        // Undo Stroke
        Button btnUndo = new Button(activity);
        btnUndo.setText("↺"); // Curved arrow
        btnUndo.setTextSize(18);
        btnUndo.setTypeface(Typeface.DEFAULT_BOLD);
        btnUndo.setTextColor(Color.WHITE);
        btnUndo.setBackground(com.evdedex.ThemeHelper.get3DBlueCircleDrawable(activity, true));
        btnUndo.setLayoutParams(btnLp);
        btnUndo.setOnClickListener(vUndo -> {
            // Undo and clear act on strokes already made. Both check the view first, since close
            // may have nulled it.
            if (photoDrawingView != null) photoDrawingView.undoLastStroke();
        });
        drawingBar.addView(btnUndo);

        // Clear All Strokes
        Button btnClear = new Button(activity);
        btnClear.setText("🗑"); // Bin icon
        btnClear.setTextSize(16);
        btnClear.setTextColor(Color.WHITE);
        btnClear.setBackground(com.evdedex.ThemeHelper.get3DBlueCircleDrawable(activity, true));
        btnClear.setLayoutParams(btnLp);
        btnClear.setOnClickListener(vClear -> {
            if (photoDrawingView != null) photoDrawingView.clearAllStrokes();
        });
        drawingBar.addView(btnClear);

        // Cancel drawing
        Button btnCancelDraw = new Button(activity);
        btnCancelDraw.setText("✕");
        btnCancelDraw.setTextSize(16);
        btnCancelDraw.setTypeface(Typeface.DEFAULT_BOLD);
        btnCancelDraw.setTextColor(Color.WHITE);
        btnCancelDraw.setBackground(ContactPanelManager.get3DRedCircleDrawable(activity));
        btnCancelDraw.setLayoutParams(btnLp);
        // Cancel and done both leave the strokes on the drawing view. The stop call disables
        // drawing and removes this bar, and both toolbars are shown again.
        btnCancelDraw.setOnClickListener(vCancel -> {
            stopFreelineDrawingMode(activity, false);
            if (topToolbar != null) topToolbar.setVisibility(View.VISIBLE);
            if (photoEditorBottomTray != null) photoEditorBottomTray.setVisibility(View.VISIBLE);
        });
        drawingBar.addView(btnCancelDraw);

        // Apply strokes
        Button btnDoneDraw = new Button(activity);
        btnDoneDraw.setText("✓");
        btnDoneDraw.setTextSize(18);
        btnDoneDraw.setTypeface(Typeface.DEFAULT_BOLD);
        btnDoneDraw.setTextColor(Color.WHITE);
        btnDoneDraw.setBackground(ContactPanelManager.get3DGreenCircleDrawable(activity));
        btnDoneDraw.setLayoutParams(btnLp);
        btnDoneDraw.setOnClickListener(vDone -> {
            stopFreelineDrawingMode(activity, true);
            if (topToolbar != null) topToolbar.setVisibility(View.VISIBLE);
            if (photoEditorBottomTray != null) photoEditorBottomTray.setVisibility(View.VISIBLE);
        });
        drawingBar.addView(btnDoneDraw);

        // The bar is stored before being added, so stop, close and Back can find and remove it.
        floatingDrawingBar = drawingBar;
        photoCanvasOverlayView.addView(drawingBar);
        drawingBar.bringToFront();

        // The hint is a transient message only; drawing is already enabled when it appears.
        GlassDialog.showTransientInfo(activity, "Freeline active. Draw freely on your photo.");
    }

    /**
     * Turns drawing off, removes the drawing bar and shows the main toolbars again. Strokes made
     * so far remain on the drawing view.
     */
    private static void stopFreelineDrawingMode(ChatActivity activity, boolean commitChanges) {
        if (photoDrawingView != null) {
            photoDrawingView.setDrawingEnabled(false);
        }
        if (floatingDrawingBar != null && floatingDrawingBar.getParent() != null) {
            ((ViewGroup) floatingDrawingBar.getParent()).removeView(floatingDrawingBar);
            floatingDrawingBar = null;
        }
        if (photoCanvasOverlayView != null) {
            if (photoEditorTopToolbar != null) photoEditorTopToolbar.setVisibility(View.VISIBLE);
            if (photoEditorBottomTray != null) photoEditorBottomTray.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Opens the text bar for one box: hides the main toolbars, replaces any text bar with
     * alignment, background, format, cancel and done buttons, then focuses the edit text and asks
     * for the keyboard. currentTextBgColor is the box's own one-element holder, so a background
     * chosen here survives later edit sessions of that box.
     */
    private static void startTextEditingMode(ChatActivity activity, FrameLayout textBoxHolder, StatusCanvasDialogHelper.StoryHighlightEditText et, int[] currentTextBgColor) {
        if (photoCanvasOverlayView == null) return;
        float density = activity.getResources().getDisplayMetrics().density;
        boolean isDark = activity.getSharedPreferences("ThemePrefs", Context.MODE_PRIVATE).getBoolean("isDark", false);
        
        // Hide active top toolbar & bottom tray
        if (photoEditorTopToolbar != null) photoEditorTopToolbar.setVisibility(View.GONE);
        // Hiding the tray also hides the caption field and send button while a box is being
        // edited.
        if (photoEditorBottomTray != null) photoEditorBottomTray.setVisibility(View.GONE);
        
        // Remove existing
        if (floatingTextBar != null && floatingTextBar.getParent() != null) {
            ((ViewGroup) floatingTextBar.getParent()).removeView(floatingTextBar);
            floatingTextBar = null;
        }
        
        final LinearLayout textBar = new LinearLayout(activity);
        textBar.setOrientation(LinearLayout.HORIZONTAL);
        textBar.setGravity(Gravity.CENTER_VERTICAL);
        textBar.setPadding((int)(10*density), (int)(8*density), (int)(10*density), (int)(8*density));
        textBar.setBackground(AppPanels.getFlatGlass(activity, true));

        FrameLayout.LayoutParams barLp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        barLp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        barLp.bottomMargin = (int)(22 * density);
        textBar.setLayoutParams(barLp);

        int iconBtnDim = (int)(38 * density);
        int padBtn = (int)(7.5f * density);

        LinearLayout.LayoutParams btnLp = new LinearLayout.LayoutParams(iconBtnDim, iconBtnDim);
        btnLp.setMargins((int)(3.5f * density), 0, (int)(3.5f * density), 0);

        final int[] currentAlignmentState = new int[1];
        // Masking with 7 keeps the absolute horizontal gravity bits. Left or start reads 3 and
        // gives state 0, right or end reads 5 and gives state 2, and center or anything else gives
        // state 1.
        int currentGravity = et.getGravity() & 7;
        if (currentGravity == Gravity.LEFT || currentGravity == Gravity.START) {
            currentAlignmentState[0] = 0;
        } else if (currentGravity == Gravity.RIGHT || currentGravity == Gravity.END) {
            currentAlignmentState[0] = 2;
        } else {
            currentAlignmentState[0] = 1;
        }

        // 1. Alignment toggle
        ImageButton btnAlignCycle = new ImageButton(activity);
        btnAlignCycle.setImageDrawable(MediaEditingIcons.getTextAlignCycleVectorDrawable(activity, Color.WHITE, currentAlignmentState[0]));
        btnAlignCycle.setBackground(com.evdedex.ThemeHelper.get3DBlueCircleDrawable(activity, true));
        btnAlignCycle.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        btnAlignCycle.setPadding(padBtn, padBtn, padBtn, padBtn);
        btnAlignCycle.setLayoutParams(btnLp);
        btnAlignCycle.setOnClickListener(v -> {
            // Each tap advances the state 0, 1, 2 and back to 0. It sets both gravity and text
            // alignment to left, center or right, and redraws the icon for the new state.
            currentAlignmentState[0] = (currentAlignmentState[0] + 1) % 3;
            if (currentAlignmentState[0] == 0) {
                et.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                et.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
            } else if (currentAlignmentState[0] == 1) {
                et.setGravity(Gravity.CENTER);
                et.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            } else {
                et.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
                et.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
            }
            btnAlignCycle.setImageDrawable(MediaEditingIcons.getTextAlignCycleVectorDrawable(activity, Color.WHITE, currentAlignmentState[0]));
            // Layout is requested because a gravity change can move the text inside the view, not
            // just repaint it.
            et.requestLayout();
            et.invalidate();
        });
        textBar.addView(btnAlignCycle);

        // 2. Background color change
        ImageButton btnTextBg = new ImageButton(activity);
        btnTextBg.setImageDrawable(MediaEditingIcons.getTextBackgroundVectorDrawable(activity, Color.WHITE));
        btnTextBg.setBackground(com.evdedex.ThemeHelper.get3DBlueCircleDrawable(activity, true));
        btnTextBg.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        btnTextBg.setPadding(padBtn, padBtn, padBtn, padBtn);
        btnTextBg.setLayoutParams(btnLp);
        btnTextBg.setOnClickListener(v -> {
            // Index 0 is fully transparent, so the cycle includes having no background at all.
            int[] bgPresets = {0x00000000, 0xFF000000, 0xFFFFFFFF, 0xFFEF4444, 0xFF10B981, 0xFF0070F3, 0xFF8B5CF6};
            // The current color is looked up in the presets and the next one is taken. A color not
            // in the list, such as a custom pick, restarts at index 0. From transparent the next
            // tap gives black, and the last preset wraps back to transparent.
            int nextIdx = 0;
            for (int i = 0; i < bgPresets.length; i++) {
                if (bgPresets[i] == currentTextBgColor[0]) {
                    nextIdx = (i + 1) % bgPresets.length;
                    break;
                }
            }
            currentTextBgColor[0] = bgPresets[nextIdx];
            // On a white background the text turns black, and leaving white with black text turns
            // it white again, so the text stays readable. Other text colors are kept.
            if (currentTextBgColor[0] == 0xFFFFFFFF) {
                et.setTextColor(0xFF000000);
            } else if (et.getCurrentTextColor() == 0xFF000000) {
                et.setTextColor(0xFFFFFFFF);
            }
            et.setStoryHighlightColor(currentTextBgColor[0]);
        });

        // Long press the background button to pick a custom color
        btnTextBg.setOnLongClickListener(v -> {
            StatusCanvasDialogHelper.showRGBColorPickerDialog(activity, "Pick Text Background Color", color -> {
                // The picked color is made opaque by rebuilding it from its red, green and blue
                // parts; 0 stays 0, meaning no background.
                int solidColor = color != 0 ? Color.rgb(Color.red(color), Color.green(color), Color.blue(color)) : 0;
                currentTextBgColor[0] = solidColor;
                et.setStoryHighlightColor(solidColor);
            });
            return true;
        });

        textBar.addView(btnTextBg);

        // 5. Open Status Formatter Dialog (Sandwich icon)
        ImageButton btnFormat = new ImageButton(activity);
        Drawable sandwichDrawable = null;
        try {
            // The format icon is loaded through AppCompatResources first, falling back to
            // ContextCompat and finally to setImageResource.
            sandwichDrawable = androidx.appcompat.content.res.AppCompatResources.getDrawable(activity, R.drawable.ic_sandwich);
        } catch (Throwable t) {
            try {
                sandwichDrawable = ContextCompat.getDrawable(activity, R.drawable.ic_sandwich);
            } catch (Throwable ignored) {}
        }
        if (sandwichDrawable != null) {
            btnFormat.setImageDrawable(sandwichDrawable);
        } else {
            btnFormat.setImageResource(R.drawable.ic_sandwich);
        }
        btnFormat.setBackground(com.evdedex.ThemeHelper.get3DBlueCircleDrawable(activity, true));
        btnFormat.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        btnFormat.setPadding(padBtn, padBtn, padBtn, padBtn);
        btnFormat.setLayoutParams(btnLp);
        // The format dialog edits this same edit text in place.
        btnFormat.setOnClickListener(v ->
                StatusCanvasDialogHelper.showTextFormatCustomDialog(activity, et, null)
        );
        textBar.addView(btnFormat);

        // 3. Cancel custom text creation
        ImageButton btnCancel = new ImageButton(activity);
        btnCancel.setImageDrawable(MediaEditingIcons.getActionCloseVectorDrawable(activity, Color.WHITE));
        btnCancel.setBackground(ContactPanelManager.get3DRedCircleDrawable(activity));
        btnCancel.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        btnCancel.setPadding(padBtn, padBtn, padBtn, padBtn);
        btnCancel.setLayoutParams(btnLp);
        // Cancel removes the box only when its text is empty or blank; a box with text is kept.
        btnCancel.setOnClickListener(v -> stopTextEditingMode(activity, false, textBoxHolder));
        textBar.addView(btnCancel);

        // 4. Commit custom text creation
        ImageButton btnDone = new ImageButton(activity);
        btnDone.setImageDrawable(MediaEditingIcons.getActionCheckVectorDrawable(activity, Color.WHITE));
        btnDone.setBackground(ContactPanelManager.get3DGreenCircleDrawable(activity));
        btnDone.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        btnDone.setPadding(padBtn, padBtn, padBtn, padBtn);
        btnDone.setLayoutParams(btnLp);
        // Done ends editing and keeps the box, even an empty one; empty boxes are dropped later at
        // send time.
        btnDone.setOnClickListener(v -> stopTextEditingMode(activity, true, textBoxHolder));
        textBar.addView(btnDone);

        // Stored so Back and the send path can tell that text mode is open and remove the bar.
        floatingTextBar = textBar;
        photoCanvasOverlayView.addView(textBar);
        textBar.bringToFront();

        // Open mode
        et.setEditingActive(true);
        // Focus comes first, so the implicit keyboard request has a focused editor to attach to.
        et.requestFocus();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.showSoftInput(et, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Leaves text mode: hides the keyboard, ends editing on the given box, removes the text bar
     * and shows the toolbars. With commit false an empty box is removed from both its layer and
     * the list. A null holder skips all box handling.
     */
    private static void stopTextEditingMode(ChatActivity activity, boolean commit, FrameLayout textBoxHolder) {
        try {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            // The keyboard is hidden through whichever view holds focus; any failure here is
            // ignored.
            if (imm != null && activity.getCurrentFocus() != null) {
                imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
            }
        } catch (Throwable ignored) {}

        if (textBoxHolder != null) {
            View etView = textBoxHolder.findViewWithTag("tag_edittext");
            // The edit text is found by its tag, so callers only need to pass the box.
            if (etView instanceof StatusCanvasDialogHelper.StoryHighlightEditText) {
                StatusCanvasDialogHelper.StoryHighlightEditText et = (StatusCanvasDialogHelper.StoryHighlightEditText) etView;
                et.setEditingActive(false);
                et.clearFocus();

                if (!commit && et.getText().toString().trim().isEmpty()) {
                    if (photoTextCanvasArea != null) photoTextCanvasArea.removeView(textBoxHolder);
                    textBoxes.remove(textBoxHolder);
                }
            }
        }

        if (floatingTextBar != null && floatingTextBar.getParent() != null) {
            ((ViewGroup) floatingTextBar.getParent()).removeView(floatingTextBar);
            floatingTextBar = null;
        }

        if (photoCanvasOverlayView != null) {
            if (photoEditorTopToolbar != null) photoEditorTopToolbar.setVisibility(View.VISIBLE);
            if (photoEditorBottomTray != null) photoEditorBottomTray.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Creates a text box centred on the text layer and opens text mode for it at once. The box is
     * a frame around one tagged edit text. Its touch listener gives tap to edit, long press then
     * drag to move, pinch to scale and two-finger twist to rotate.
     */
    private static void spawnDraggableText(ChatActivity activity) {
        if (photoTextCanvasArea == null) return;

        // Low-end devices allow 3 boxes and others 8. At the limit a message is shown and nothing
        // is added.
        int maxTexts = DeviceCapabilityHelper.isLowEndDevice(activity) ? 3 : 8;
        if (textBoxes.size() >= maxTexts) {
            GlassDialog.showTransientInfo(activity, "Maximum " + maxTexts + " texts reached on this device.");
            return;
        }

        final float density = activity.getResources().getDisplayMetrics().density;

        final ViewConfiguration vc = ViewConfiguration.get(activity);
        // Touch slop is the scaled distance under which a finger counts as still. Lifts within it
        // are taps, and moves past it cancel a pending long press.
        final float touchSlop = vc.getScaledTouchSlop();

        FrameLayout box = new FrameLayout(activity);
        final FrameLayout finalBox = box;
        
        // Start with TRANSPARENT background by default
        box.setBackground(null);

        // Ensure children are not clipped and allows translation outside the strict bounds of the wrapper
        box.setClipChildren(false);
        // Unclipped children let the text and its highlight draw past the box bounds when it is
        // scaled or rotated.
        box.setClipToPadding(false);

        // Shared by this box's touch listener and every text bar opened for it, so the chosen
        // background persists between edits.
        final int[] currentTextBgColor = new int[]{0x00000000};

        StatusCanvasDialogHelper.StoryHighlightEditText et = new StatusCanvasDialogHelper.StoryHighlightEditText(activity);
        // The tag is how Back, stop and send find this edit text inside any box.
        et.setTag("tag_edittext");
        et.setHint("Type text...");
        et.setTextColor(0xFFFFFFFF);
        et.setTextSize(22);
        et.setSingleLine(false);
        et.setMaxLines(8);
        et.setGravity(Gravity.CENTER);
        
        // Apply the current highlight color
        et.setStoryHighlightColor(currentTextBgColor[0]);
        
        et.setPadding((int)(12*density), (int)(8*density), (int)(12*density), (int)(8*density));
        FrameLayout.LayoutParams etParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        etParams.gravity = Gravity.CENTER;
        et.setLayoutParams(etParams);
        box.addView(et);

        FrameLayout.LayoutParams boxLp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        boxLp.gravity = Gravity.CENTER;
        box.setLayoutParams(boxLp);

        // One-element arrays let the anonymous listener and the long-press runnable share mutable
        // gesture state.
        final float[] initialFingerAngle = {0f};
        final boolean[] isMultiTouchActive = {false};
        final boolean[] isLongPressDragging = {false};
        final float[] touchDownX = {0f};
        final float[] touchDownY = {0f};

        // The runnable fires 400 ms after a down unless a second finger, a move past slop, a lift
        // or a cancel removes it first. When it fires, it arms dragging with haptic feedback.
        final android.os.Handler longPressHandler = new android.os.Handler(android.os.Looper.getMainLooper());
        final Runnable longPressRunnable = () -> {
            if (!isMultiTouchActive[0]) {
                isLongPressDragging[0] = true;
                box.performHapticFeedback(android.view.HapticFeedbackConstants.LONG_PRESS);
                GlassDialog.showTransientInfo(activity, "Drag to reposition text");
            }
        };

        final ScaleGestureDetector textScaleDetector = new ScaleGestureDetector(activity, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float factor = detector.getScaleFactor();
                box.setPivotX(box.getWidth() / 2f);
                box.setPivotY(box.getHeight() / 2f);
                // Scale is clamped to 0.4 to 3.5 about the box centre. For example, at 3.2 a
                // factor of 1.2 gives 3.84, which is stored as 3.5.
                float targetScale = Math.max(0.4f, Math.min(3.5f, box.getScaleX() * factor));
                box.setScaleX(targetScale);
                box.setScaleY(targetScale);
                return true;
            }
        });

        box.setOnTouchListener(new View.OnTouchListener() {
            // dX and dY hold the offset between the box position and the raw finger position. A
            // move then places the box at finger plus offset, without a jump.
            private float dX, dY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Every event goes to the scale detector first; the switch then handles tap, drag
                // and rotation on the same event.
                textScaleDetector.onTouchEvent(event);

                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        // Down records the offset and start point, resets both flags, centres the
                        // pivot and schedules the long press.
                        dX = box.getX() - event.getRawX();
                        dY = box.getY() - event.getRawY();
                        touchDownX[0] = event.getRawX();
                        touchDownY[0] = event.getRawY();
                        isLongPressDragging[0] = false;
                        isMultiTouchActive[0] = false;
                        box.setPivotX(box.getWidth() / 2f);
                        box.setPivotY(box.getHeight() / 2f);
                        longPressHandler.postDelayed(longPressRunnable, 400);
                        break;

                    case MotionEvent.ACTION_POINTER_DOWN:
                        longPressHandler.removeCallbacks(longPressRunnable);
                        // A second finger cancels the long press and any drag, then records the
                        // starting angle of the line between the two fingers.
                        if (event.getPointerCount() == 2) {
                            isMultiTouchActive[0] = true;
                            isLongPressDragging[0] = false;
                            box.setPivotX(box.getWidth() / 2f);
                            box.setPivotY(box.getHeight() / 2f);
                            
                            double deltaX = event.getX(0) - event.getX(1);
                            double deltaY = event.getY(0) - event.getY(1);
                            initialFingerAngle[0] = (float) Math.toDegrees(Math.atan2(deltaY, deltaX));
                        }
                        break;

                    case MotionEvent.ACTION_POINTER_UP:
                        // Transition cleanly from 2 fingers to 1 finger without snapping to absolute coordinates
                        int liftedIndex = event.getActionIndex();
                        // When one finger lifts, the remaining finger's raw position is estimated
                        // from pointer 0's raw position plus the local x and y difference. The
                        // offsets are rebased on that point; when the remaining index is 0 the
                        // difference is zero.
                        int remainingIndex = liftedIndex == 0 ? 1 : 0;
                        float remX = event.getRawX() + (event.getX(remainingIndex) - event.getX(0));
                        float remY = event.getRawY() + (event.getY(remainingIndex) - event.getY(0));
                        dX = box.getX() - remX;
                        dY = box.getY() - remY;
                        isMultiTouchActive[0] = false;
                        break;

                    case MotionEvent.ACTION_UP:
                        longPressHandler.removeCallbacks(longPressRunnable);
                        // A tap opens text mode only if there was no drag, no second finger and no
                        // scale, and the lift is within slop of the down point.
                        if (!isLongPressDragging[0] && !isMultiTouchActive[0] && !textScaleDetector.isInProgress()) {
                            float dist = (float) Math.hypot(event.getRawX() - touchDownX[0], event.getRawY() - touchDownY[0]);
                            if (dist < touchSlop) {
                                startTextEditingMode(activity, finalBox, et, currentTextBgColor);
                            }
                        }
                        // Flags are cleared on every up, so the next gesture starts fresh.
                        isMultiTouchActive[0] = false;
                        isLongPressDragging[0] = false;
                        break;

                    case MotionEvent.ACTION_CANCEL:
                        longPressHandler.removeCallbacks(longPressRunnable);
                        isMultiTouchActive[0] = false;
                        isLongPressDragging[0] = false;
                        break;

                    case MotionEvent.ACTION_MOVE:
                        // Rotation is applied in steps: each move adds the angle change since the
                        // last move, then stores the new angle. Fingers going from 10 to 25
                        // degrees turn the box 15 degrees. The modulo keeps the total between -360
                        // and 360.
                        if (event.getPointerCount() == 2) {
                            double deltaX = event.getX(0) - event.getX(1);
                            double deltaY = event.getY(0) - event.getY(1);
                            float currentAngle = (float) Math.toDegrees(Math.atan2(deltaY, deltaX));
                            float angleDelta = currentAngle - initialFingerAngle[0];
                            
                            box.setRotation((box.getRotation() + angleDelta) % 360f);
                            initialFingerAngle[0] = currentAngle;
                        } else if (event.getPointerCount() == 1 && !isMultiTouchActive[0]) {
                            float moveDistance = (float) Math.hypot(event.getRawX() - touchDownX[0], event.getRawY() - touchDownY[0]);
                            // Moving past slop before the long press fires cancels it, so a quick
                            // swipe does not arm dragging.
                            if (moveDistance > touchSlop && !isLongPressDragging[0]) {
                                longPressHandler.removeCallbacks(longPressRunnable);
                            }

                            if (isLongPressDragging[0]) {
                                long now = System.currentTimeMillis();
                                // Moves are throttled to one per 16 ms using the static timestamp
                                // shared with all boxes; moves in between are dropped.
                                if (now - lastDragUpdateTime >= 16) { // ~60fps throttle
                                    lastDragUpdateTime = now;
                                    box.setX(event.getRawX() + dX);
                                    box.setY(event.getRawY() + dY);
                                }
                            }
                        }
                        break;
                }
                // Returning true claims the gesture, so the box keeps getting the moves and the up
                // that follow its down.
                return true;
            }
        });

        // The box joins its layer and the list before text mode opens, so cancelling an empty box
        // can remove it from both.
        photoTextCanvasArea.addView(box);
        textBoxes.add(box);

        startTextEditingMode(activity, box, et, currentTextBgColor);
    }

    /**
     * Opens the sticker bar for one overlay: hides the toolbars and replaces any sticker bar with
     * flip, crop, cancel and done buttons. The bitmap holder is passed on, so a crop can replace
     * the bitmap this box shows.
     */
    private static void startStickerEditingMode(ChatActivity activity, FrameLayout imgBox, ImageView ivOverlay, Bitmap[] currentOverlayBitmapHolder) {
        if (photoCanvasOverlayView == null || imgBox == null) return;
        float density = activity.getResources().getDisplayMetrics().density;

        if (photoEditorTopToolbar != null) photoEditorTopToolbar.setVisibility(View.GONE);
        if (photoEditorBottomTray != null) photoEditorBottomTray.setVisibility(View.GONE);

        if (floatingStickerBar != null && floatingStickerBar.getParent() != null) {
            ((ViewGroup) floatingStickerBar.getParent()).removeView(floatingStickerBar);
            floatingStickerBar = null;
        }

        final LinearLayout stickerBar = new LinearLayout(activity);
        stickerBar.setOrientation(LinearLayout.HORIZONTAL);
        stickerBar.setGravity(Gravity.CENTER_VERTICAL);
        stickerBar.setPadding((int)(10*density), (int)(8*density), (int)(10*density), (int)(8*density));
        stickerBar.setBackground(AppPanels.getFlatGlass(activity, true));

        FrameLayout.LayoutParams barLp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        barLp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        barLp.bottomMargin = (int)(22 * density);
        stickerBar.setLayoutParams(barLp);

        int iconBtnDim = (int)(38 * density);
        int padBtn = (int)(7.5f * density);

        LinearLayout.LayoutParams btnLp = new LinearLayout.LayoutParams(iconBtnDim, iconBtnDim);
        btnLp.setMargins((int)(3.5f * density), 0, (int)(3.5f * density), 0);

        // 1. Flip Horizontal
        ImageButton btnFlipH = new ImageButton(activity);
        btnFlipH.setImageDrawable(MediaEditingIcons.getFlipHorizontalVectorDrawable(activity, Color.WHITE));
        btnFlipH.setBackground(com.evdedex.ThemeHelper.get3DBlueCircleDrawable(activity, true));
        btnFlipH.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        btnFlipH.setPadding(padBtn, padBtn, padBtn, padBtn);
        btnFlipH.setLayoutParams(btnLp);
        btnFlipH.setOnClickListener(v -> {
            // Flipping negates the image view's own scale, which is separate from the box scale
            // used by pinch, so flips and zoom combine. Two taps restore the original.
            ivOverlay.setScaleX(ivOverlay.getScaleX() * -1f);
        });
        stickerBar.addView(btnFlipH);

        // 2. Flip Vertical
        ImageButton btnFlipV = new ImageButton(activity);
        btnFlipV.setImageDrawable(MediaEditingIcons.getFlipVerticalVectorDrawable(activity, Color.WHITE));
        btnFlipV.setBackground(com.evdedex.ThemeHelper.get3DBlueCircleDrawable(activity, true));
        btnFlipV.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        btnFlipV.setPadding(padBtn, padBtn, padBtn, padBtn);
        btnFlipV.setLayoutParams(btnLp);
        btnFlipV.setOnClickListener(v -> {
            ivOverlay.setScaleY(ivOverlay.getScaleY() * -1f);
        });
        stickerBar.addView(btnFlipV);

        // 3. Crop
        ImageButton btnCrop = new ImageButton(activity);
        btnCrop.setImageDrawable(MediaEditingIcons.getCrop4HandleVectorDrawable(activity, Color.WHITE));
        btnCrop.setBackground(com.evdedex.ThemeHelper.get3DBlueCircleDrawable(activity, true));
        btnCrop.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        btnCrop.setPadding(padBtn, padBtn, padBtn, padBtn);
        btnCrop.setLayoutParams(btnLp);
        // Crop works on whatever bitmap is in the holder, which may already be the result of an
        // earlier crop.
        btnCrop.setOnClickListener(v -> activateStickerCropMode(activity, imgBox, ivOverlay, currentOverlayBitmapHolder));
        stickerBar.addView(btnCrop);

        ImageButton btnCancel = new ImageButton(activity);
        btnCancel.setImageDrawable(MediaEditingIcons.getActionCloseVectorDrawable(activity, Color.WHITE));
        btnCancel.setBackground(ContactPanelManager.get3DRedCircleDrawable(activity));
        btnCancel.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        btnCancel.setPadding(padBtn, padBtn, padBtn, padBtn);
        btnCancel.setLayoutParams(btnLp);
        // Cancel discards the sticker entirely, while done keeps it.
        btnCancel.setOnClickListener(v -> stopStickerEditingMode(activity, false, imgBox));
        stickerBar.addView(btnCancel);

        ImageButton btnDone = new ImageButton(activity);
        btnDone.setImageDrawable(MediaEditingIcons.getActionCheckVectorDrawable(activity, Color.WHITE));
        btnDone.setBackground(ContactPanelManager.get3DGreenCircleDrawable(activity));
        btnDone.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        btnDone.setPadding(padBtn, padBtn, padBtn, padBtn);
        btnDone.setLayoutParams(btnLp);
        btnDone.setOnClickListener(v -> stopStickerEditingMode(activity, true, imgBox));
        stickerBar.addView(btnDone);

        floatingStickerBar = stickerBar;
        photoCanvasOverlayView.addView(stickerBar);
        stickerBar.bringToFront();
    }

    /**
     * Leaves sticker mode. With commit false and a box, the box is removed from its layer and the
     * list; the bar is then removed and the toolbars shown.
     */
    private static void stopStickerEditingMode(ChatActivity activity, boolean commit, FrameLayout imgBox) {
        if (!commit && imgBox != null) {
            if (photoOverlayImageCanvasArea != null) photoOverlayImageCanvasArea.removeView(imgBox);
            overlayImageBoxes.remove(imgBox);
        }

        if (floatingStickerBar != null && floatingStickerBar.getParent() != null) {
            ((ViewGroup) floatingStickerBar.getParent()).removeView(floatingStickerBar);
            floatingStickerBar = null;
        }

        if (photoCanvasOverlayView != null) {
            if (photoEditorTopToolbar != null) photoEditorTopToolbar.setVisibility(View.VISIBLE);
            if (photoEditorBottomTray != null) photoEditorBottomTray.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows a four-handle crop overlay over the spot where the sticker's bitmap is drawn, plus a
     * bar to cancel or apply. Apply cuts the bitmap to the selection, sizes the image view to the
     * selection and moves the box to the selection's corner. It needs a present, unrecycled bitmap
     * and an open overlay.
     */
    private static void activateStickerCropMode(ChatActivity activity, FrameLayout imgBox, ImageView ivOverlay, Bitmap[] currentOverlayBitmapHolder) {
        if (imgBox == null || currentOverlayBitmapHolder[0] == null || currentOverlayBitmapHolder[0].isRecycled() || photoCanvasOverlayView == null) return;

        final float density = activity.getResources().getDisplayMetrics().density;

        // Rotation and scale are saved and reset, so the box is measured upright and unscaled.
        // Both exits restore them.
        final float backupRotation = imgBox.getRotation();
        final float backupScaleX = imgBox.getScaleX();
        final float backupScaleY = imgBox.getScaleY();

        imgBox.setRotation(0f);
        imgBox.setScaleX(1.0f);
        imgBox.setScaleY(1.0f);

        // The sticker bar is hidden rather than removed, so either crop exit can show it again.
        if (floatingStickerBar != null) floatingStickerBar.setVisibility(View.GONE);

        final ImageEditorCanvasActivity.CropOverlay4HandleView cropOverlay = new ImageEditorCanvasActivity.CropOverlay4HandleView(activity);
        cropOverlay.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        int[] rootLoc = new int[2];
        // Screen positions of the overlay root and the image view give the view's offset inside
        // the overlay, the coordinate space the crop view uses.
        photoCanvasOverlayView.getLocationOnScreen(rootLoc);
        
        int[] ivLoc = new int[2];
        ivOverlay.getLocationOnScreen(ivLoc);
        
        float viewW = ivOverlay.getWidth();
        float viewH = ivOverlay.getHeight();
        
        Bitmap currentBmp = currentOverlayBitmapHolder[0];
        float bmpW = currentBmp.getWidth();
        float bmpH = currentBmp.getHeight();
        
        // FIT_CENTER math: the bitmap is shown at the smaller ratio and centred. A 360 by 300 view
        // and an 800 by 600 bitmap give scale 0.45, a 360 by 270 image, and offsets 0 and 15.
        float scale = Math.min(viewW / bmpW, viewH / bmpH);
        float actualBmpDispW = bmpW * scale;
        float actualBmpDispH = bmpH * scale;
        float bmpLeftOffset = (viewW - actualBmpDispW) / 2f;
        float bmpTopOffset = (viewH - actualBmpDispH) / 2f;
        
        float stickerLeft = (ivLoc[0] - rootLoc[0]) + bmpLeftOffset;
        float stickerTop = (ivLoc[1] - rootLoc[1]) + bmpTopOffset;
        float stickerRight = stickerLeft + actualBmpDispW;
        float stickerBottom = stickerTop + actualBmpDispH;
        
        // initBounds receives the drawn bitmap rectangle in overlay coordinates.
        cropOverlay.initBounds(stickerLeft, stickerTop, stickerRight, stickerBottom);
        photoCanvasOverlayView.addView(cropOverlay);
        cropOverlay.bringToFront();

        LinearLayout cropBar = new LinearLayout(activity);
        cropBar.setOrientation(LinearLayout.HORIZONTAL);
        cropBar.setGravity(Gravity.CENTER_VERTICAL);
        cropBar.setPadding((int)(14*density), (int)(8*density), (int)(14*density), (int)(8*density));
        cropBar.setBackground(AppPanels.getFlatGlass(activity, true));

        FrameLayout.LayoutParams barLp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        barLp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        barLp.bottomMargin = (int)(22 * density);
        cropBar.setLayoutParams(barLp);

        int iconBtnDim = (int)(38 * density);
        int padBtn = (int)(7.5f * density);
        LinearLayout.LayoutParams btnLp = new LinearLayout.LayoutParams(iconBtnDim, iconBtnDim);
        btnLp.setMargins((int)(5*density), 0, (int)(5*density), 0);

        ImageButton btnCancelCrop = new ImageButton(activity);
        btnCancelCrop.setImageDrawable(MediaEditingIcons.getActionCloseVectorDrawable(activity, Color.WHITE));
        btnCancelCrop.setBackground(ContactPanelManager.get3DRedCircleDrawable(activity));
        btnCancelCrop.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        btnCancelCrop.setPadding(padBtn, padBtn, padBtn, padBtn);
        btnCancelCrop.setLayoutParams(btnLp);
        // Cancel removes the crop view and bar, restores rotation and scale, and shows the sticker
        // bar again; the bitmap is untouched.
        btnCancelCrop.setOnClickListener(v -> {
            photoCanvasOverlayView.removeView(cropOverlay);
            imgBox.setRotation(backupRotation);
            imgBox.setScaleX(backupScaleX);
            imgBox.setScaleY(backupScaleY);
            photoCanvasOverlayView.removeView(cropBar);
            if (floatingStickerBar != null) floatingStickerBar.setVisibility(View.VISIBLE);
        });
        cropBar.addView(btnCancelCrop);

        ImageButton btnApplyCrop = new ImageButton(activity);
        btnApplyCrop.setImageDrawable(MediaEditingIcons.getActionCheckVectorDrawable(activity, Color.WHITE));
        btnApplyCrop.setBackground(ContactPanelManager.get3DGreenCircleDrawable(activity));
        btnApplyCrop.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        btnApplyCrop.setPadding(padBtn, padBtn, padBtn, padBtn);
        btnApplyCrop.setLayoutParams(btnLp);
        btnApplyCrop.setOnClickListener(v -> {
            try {
                RectF sel = cropOverlay.cropRect;
                RectF bounds = cropOverlay.imageBoundsRect;

                // The selection becomes fractions of the shown bitmap, clamped at 0 and to what is
                // left. With bounds from 100 to 500 (400 wide) and a selection starting at 200 and
                // 100 wide, relLeft and relW are both 0.25.
                float relLeft = Math.max(0f, (sel.left - bounds.left) / bounds.width());
                float relTop = Math.max(0f, (sel.top - bounds.top) / bounds.height());
                float relW = Math.min(1f - relLeft, sel.width() / bounds.width());
                float relH = Math.min(1f - relTop, sel.height() / bounds.height());

                Bitmap orig = currentOverlayBitmapHolder[0];
                // Fractions map to bitmap pixels: on an 800 px wide bitmap that gives a start of
                // 200 and a width of 200. Width and height stay at least 1 and inside the bitmap.
                int startX = Math.max(0, (int)(orig.getWidth() * relLeft));
                int startY = Math.max(0, (int)(orig.getHeight() * relTop));
                int cropW = Math.max(1, Math.min(orig.getWidth() - startX, (int)(orig.getWidth() * relW)));
                int cropH = Math.max(1, Math.min(orig.getHeight() - startY, (int)(orig.getHeight() * relH)));

                // The old bitmap is recycled only if createBitmap returned a new one. The holder
                // is updated so later crops use the cropped image.
                Bitmap cropped = Bitmap.createBitmap(orig, startX, startY, cropW, cropH);
                if (cropped != orig && !orig.isRecycled()) {
                    orig.recycle();
                }
                currentOverlayBitmapHolder[0] = cropped;
                ivOverlay.setImageBitmap(cropped);

                float newW = sel.width();
                float newH = sel.height();
                
                ViewGroup.LayoutParams lp = ivOverlay.getLayoutParams();
                // The image view takes the selection size in pixels, and FIT_XY stretches the
                // cropped bitmap to fill it.
                lp.width = (int) newW;
                lp.height = (int) newH;
                ivOverlay.setLayoutParams(lp);
                
                ivOverlay.setScaleType(ImageView.ScaleType.FIT_XY);
                
                imgBox.setX(sel.left);
                imgBox.setY(sel.top);

            } catch (Throwable t) {
                Log.e(TAG, "Sticker crop execution error: " + t.getMessage());
            } finally {
                // Cleanup runs in finally, so the crop view and bar go away and rotation and scale
                // come back even if cropping threw.
                photoCanvasOverlayView.removeView(cropOverlay);
                imgBox.setRotation(backupRotation);
                imgBox.setScaleX(backupScaleX);
                imgBox.setScaleY(backupScaleY);
                photoCanvasOverlayView.removeView(cropBar);
                if (floatingStickerBar != null) floatingStickerBar.setVisibility(View.VISIBLE);
            }
        });
        cropBar.addView(btnApplyCrop);

        photoCanvasOverlayView.addView(cropBar);
        cropBar.bringToFront();
    }

    /**
     * Decodes a picked image into a sticker box centred on the overlay layer and opens sticker
     * mode for it; its gestures match the text box. A decode that returns null shows a message and
     * adds nothing.
     */
    private static void spawnDraggableOverlayImage(ChatActivity activity, File overlayFile) {
        if (photoOverlayImageCanvasArea == null || overlayFile == null || !overlayFile.exists()) return;

        // Low-end devices allow 2 stickers and others 6; at the limit a message is shown instead.
        int maxStickers = DeviceCapabilityHelper.isLowEndDevice(activity) ? 2 : 6;
        if (overlayImageBoxes.size() >= maxStickers) {
            GlassDialog.showTransientInfo(activity, "Maximum " + maxStickers + " stickers reached on this device.");
            return;
        }

        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        final float density = dm.density;
        final float touchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();

        final FrameLayout imgBox = new FrameLayout(activity);
        // Start with TRANSPARENT background for stickers by default
        imgBox.setBackground(null);

        // Ensure children are not clipped and allows translation outside the strict bounds of the wrapper
        imgBox.setClipChildren(false);
        imgBox.setClipToPadding(false);

        final ImageView ivOverlay = new ImageView(activity);
        ivOverlay.setScaleType(ImageView.ScaleType.FIT_CENTER);

        // Bounds are read first, then MemorySafetyChecker picks a sample size for an 800 by 800
        // target. ARGB_8888 keeps transparency, which stickers may have. This decode runs on the
        // calling thread.
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(overlayFile.getAbsolutePath(), opts);
        opts.inSampleSize = MemorySafetyChecker.calculateInSampleSize(opts, 800, 800);
        opts.inJustDecodeBounds = false;
        opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
        final Bitmap overlayBmp = BitmapFactory.decodeFile(overlayFile.getAbsolutePath(), opts);

        if (overlayBmp == null) {
            GlassDialog.showTransientInfo(activity, "Failed to decode overlay image.");
            return;
        }

        // A one-element holder, so a crop can swap in a new bitmap that later crops and the
        // sticker bar both see.
        final Bitmap[] currentOverlayBitmapHolder = new Bitmap[]{overlayBmp};
        ivOverlay.setImageBitmap(currentOverlayBitmapHolder[0]);

        int screenWidth = dm.widthPixels > 0 ? dm.widthPixels : 720;
        // The initial width is a third of the screen and the height follows the bitmap aspect: a
        // 1080 px screen and an 800 by 600 bitmap give 360 by 270.
        int initWidth = screenWidth / 3;
        int bmpW = overlayBmp.getWidth() > 0 ? overlayBmp.getWidth() : initWidth;
        int bmpH = overlayBmp.getHeight() > 0 ? overlayBmp.getHeight() : initWidth;
        int initHeight = (int) (initWidth * ((float) bmpH / (float) bmpW));
        FrameLayout.LayoutParams ivLp = new FrameLayout.LayoutParams(initWidth, initHeight);
        ivLp.gravity = Gravity.CENTER;
        imgBox.addView(ivOverlay, ivLp);

        FrameLayout.LayoutParams boxLp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        boxLp.gravity = Gravity.CENTER;
        imgBox.setLayoutParams(boxLp);

        // The gesture state and touch listener below mirror the text box, except that a tap opens
        // sticker mode.
        final float[] initialFingerAngle = {0f};
        final boolean[] isMultiTouchActive = {false};
        final boolean[] isLongPressDragging = {false};
        final float[] touchDownX = {0f};
        final float[] touchDownY = {0f};

        final android.os.Handler longPressHandler = new android.os.Handler(android.os.Looper.getMainLooper());
        final Runnable longPressRunnable = () -> {
            if (!isMultiTouchActive[0]) {
                isLongPressDragging[0] = true;
                imgBox.performHapticFeedback(android.view.HapticFeedbackConstants.LONG_PRESS);
                GlassDialog.showTransientInfo(activity, "Drag to reposition sticker");
            }
        };

        final ScaleGestureDetector scaleDetector = new ScaleGestureDetector(activity, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float factor = detector.getScaleFactor();
                imgBox.setPivotX(imgBox.getWidth() / 2f);
                imgBox.setPivotY(imgBox.getHeight() / 2f);
                // Same 0.4 to 3.5 clamp as text boxes, about the box centre.
                float targetScale = Math.max(0.4f, Math.min(3.5f, imgBox.getScaleX() * factor));
                imgBox.setScaleX(targetScale);
                imgBox.setScaleY(targetScale);
                return true;
            }
        });

        imgBox.setOnTouchListener(new View.OnTouchListener() {
            private float dX, dY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                scaleDetector.onTouchEvent(event);
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        dX = imgBox.getX() - event.getRawX();
                        dY = imgBox.getY() - event.getRawY();
                        touchDownX[0] = event.getRawX();
                        touchDownY[0] = event.getRawY();
                        isLongPressDragging[0] = false;
                        isMultiTouchActive[0] = false;
                        imgBox.setPivotX(imgBox.getWidth() / 2f);
                        imgBox.setPivotY(imgBox.getHeight() / 2f);
                        longPressHandler.postDelayed(longPressRunnable, 400);
                        break;

                    case MotionEvent.ACTION_POINTER_DOWN:
                        longPressHandler.removeCallbacks(longPressRunnable);
                        if (event.getPointerCount() == 2) {
                            isMultiTouchActive[0] = true;
                            isLongPressDragging[0] = false;
                            imgBox.setPivotX(imgBox.getWidth() / 2f);
                            imgBox.setPivotY(imgBox.getHeight() / 2f);
                            
                            double deltaX = event.getX(0) - event.getX(1);
                            double deltaY = event.getY(0) - event.getY(1);
                            initialFingerAngle[0] = (float) Math.toDegrees(Math.atan2(deltaY, deltaX));
                        }
                        break;

                    case MotionEvent.ACTION_POINTER_UP:
                        int liftedIdx = event.getActionIndex();
                        // Offsets are rebased on the remaining finger when one lifts, as in the
                        // text box.
                        int remainingIdx = liftedIdx == 0 ? 1 : 0;
                        float remX = event.getRawX() + (event.getX(remainingIdx) - event.getX(0));
                        float remY = event.getRawY() + (event.getY(remainingIdx) - event.getY(0));
                        dX = imgBox.getX() - remX;
                        dY = imgBox.getY() - remY;
                        isMultiTouchActive[0] = false;
                        break;

                    case MotionEvent.ACTION_UP:
                        longPressHandler.removeCallbacks(longPressRunnable);
                        if (!isLongPressDragging[0] && !isMultiTouchActive[0] && !scaleDetector.isInProgress()) {
                            float dist = (float) Math.hypot(event.getRawX() - touchDownX[0], event.getRawY() - touchDownY[0]);
                            // A tap within slop, with no drag, second finger or scale, reopens the
                            // sticker bar for this box.
                            if (dist < touchSlop) {
                                startStickerEditingMode(activity, imgBox, ivOverlay, currentOverlayBitmapHolder);
                            }
                        }
                        isMultiTouchActive[0] = false;
                        isLongPressDragging[0] = false;
                        break;

                    case MotionEvent.ACTION_CANCEL:
                        longPressHandler.removeCallbacks(longPressRunnable);
                        isMultiTouchActive[0] = false;
                        isLongPressDragging[0] = false;
                        break;

                    case MotionEvent.ACTION_MOVE:
                        if (event.getPointerCount() == 2) {
                            double deltaX = event.getX(0) - event.getX(1);
                            double deltaY = event.getY(0) - event.getY(1);
                            float currentAngle = (float) Math.toDegrees(Math.atan2(deltaY, deltaX));
                            float angleDelta = currentAngle - initialFingerAngle[0];
                            
                            imgBox.setRotation((imgBox.getRotation() + angleDelta) % 360f);
                            initialFingerAngle[0] = currentAngle;
                        } else if (event.getPointerCount() == 1 && !isMultiTouchActive[0]) {
                            float moveDist = (float) Math.hypot(event.getRawX() - touchDownX[0], event.getRawY() - touchDownY[0]);
                            if (moveDist > touchSlop && !isLongPressDragging[0]) {
                                longPressHandler.removeCallbacks(longPressRunnable);
                            }

                            if (isLongPressDragging[0]) {
                                long now = System.currentTimeMillis();
                                // Uses the same static timestamp as the text boxes, so the
                                // throttle applies across all boxes.
                                if (now - lastDragUpdateTime >= 16) { // ~60fps throttle
                                    lastDragUpdateTime = now;
                                    imgBox.setX(event.getRawX() + dX);
                                    imgBox.setY(event.getRawY() + dY);
                                }
                            }
                        }
                        break;
                }
                return true;
            }
        });

        // Added to the layer and list before sticker mode opens, so cancel can remove it from
        // both.
        photoOverlayImageCanvasArea.addView(imgBox);
        overlayImageBoxes.add(imgBox);

        startStickerEditingMode(activity, imgBox, ivOverlay, currentOverlayBitmapHolder);
    }

    /**
     * Time of the last applied drag move. It is shared by every text and sticker box for the 16 ms
     * throttle.
     */
    private static long lastDragUpdateTime = 0;

    /**
     * Sends the edited photo. On the UI thread it ends editing, snapshots the drawing, text and
     * sticker layers, stores and broadcasts a placeholder message, and closes the editor. A task
     * on the shared executor then sends the original file or renders and scans a new JPEG, and
     * replaces the placeholder with the ready payload. If that task throws, the placeholder is
     * deleted here and at the peers.
     */
    private static void executeInstantBackgroundTransmitPhoto(ChatActivity activity, File sourceFile, boolean isFromCamera, String targetId, String captionText, EditText etCaptionInput) {
        // compareAndSet admits one send at a time. The flag is reset right after the editor
        // closes, so it covers only the UI-thread part.
        if (!isProcessing.compareAndSet(false, true)) return;

        // Force hide keyboard directly if focused
        try {
            // The keyboard is hidden for the focused view and for the caption, each only when it
            // has a window token.
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                View curFocus = activity.getCurrentFocus();
                if (curFocus != null && curFocus.getWindowToken() != null) {
                    imm.hideSoftInputFromWindow(curFocus.getWindowToken(), 0);
                }
                if (etCaptionInput != null && etCaptionInput.getWindowToken() != null) {
                    imm.hideSoftInputFromWindow(etCaptionInput.getWindowToken(), 0);
                }
            }
        } catch (Throwable ignored) {}

        // Clear focus, floating bars and editing state before taking snapshots
        if (etCaptionInput != null) {
            etCaptionInput.clearFocus();
        }
        // Open text and sticker bars are removed so no edit mode stays open once the editor
        // closes.
        if (floatingTextBar != null && floatingTextBar.getParent() != null) {
            ((ViewGroup) floatingTextBar.getParent()).removeView(floatingTextBar);
            floatingTextBar = null;
        }
        if (floatingStickerBar != null && floatingStickerBar.getParent() != null) {
            ((ViewGroup) floatingStickerBar.getParent()).removeView(floatingStickerBar);
            floatingStickerBar = null;
        }
        // The list is copy-on-write, so removing a box inside the loop is allowed and the loop
        // walks the old snapshot. Each box has its background cleared and editing ended. A box
        // whose text is empty or blank is dropped, so it does not count as an annotation.
        for (View box : textBoxes) {
            if (box != null) {
                box.setBackground(null);
                View etView = box.findViewWithTag("tag_edittext");
                if (etView instanceof StatusCanvasDialogHelper.StoryHighlightEditText) {
                    StatusCanvasDialogHelper.StoryHighlightEditText et = (StatusCanvasDialogHelper.StoryHighlightEditText) etView;
                    et.setEditingActive(false);
                    et.clearFocus();
                    if (et.getText().toString().trim().isEmpty()) {
                        if (photoTextCanvasArea != null) photoTextCanvasArea.removeView(box);
                        textBoxes.remove(box);
                    }
                }
            }
        }
        // Sticker boxes only have their background cleared; they are never removed here.
        for (View imgBox : overlayImageBoxes) {
            if (imgBox != null) {
                imgBox.setBackground(null);
            }
        }

        // Any stroke, remaining text box or sticker marks the photo as annotated, which forces a
        // render.
        final boolean hasDrawing = (photoDrawingView != null && photoDrawingView.hasStrokes());
        final boolean hasText = (textBoxes.size() > 0);
        final boolean hasSticker = (overlayImageBoxes.size() > 0);
        final boolean annotated = hasDrawing || hasText || hasSticker;

        final DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        // The render wrapper's laid-out size is the screen area for overlay mapping; display
        // metrics stand in when it has no size yet.
        final int screenW = (photoCanvasRenderWrapper != null && photoCanvasRenderWrapper.getWidth() > 0) 
            ? photoCanvasRenderWrapper.getWidth() : dm.widthPixels;
        final int screenH = (photoCanvasRenderWrapper != null && photoCanvasRenderWrapper.getHeight() > 0) 
            ? photoCanvasRenderWrapper.getHeight() : dm.heightPixels;

        // PHASE 1: Snapshot the overlay layers on the UI thread
        final ImageView savedIvBase = ivBasePhoto;
        Bitmap drawingSnap = null;
        Bitmap textSnap = null;
        Bitmap stickerSnap = null;

        // Snapshots are taken here because views must be drawn on the UI thread. A layer that
        // fails stays null and is skipped in the composite.
        try {
            if (photoDrawingView != null) {
                photoDrawingView.setDrawingCacheEnabled(true);
                photoDrawingView.buildDrawingCache(true);
                Bitmap cache = photoDrawingView.getDrawingCache();
                if (cache != null) {
                    // The drawing cache is copied because the view owns it and releases it when
                    // caching is turned off on the next line.
                    drawingSnap = Bitmap.createBitmap(cache);
                }
                photoDrawingView.setDrawingCacheEnabled(false);
            }
        } catch (Throwable ignored) {}

        try {
            // Text and sticker layers are drawn into ARGB_8888 bitmaps of their own size, so
            // transparent areas stay transparent when composited.
            if (photoTextCanvasArea != null && photoTextCanvasArea.getWidth() > 0 && photoTextCanvasArea.getHeight() > 0) {
                textSnap = Bitmap.createBitmap(photoTextCanvasArea.getWidth(), photoTextCanvasArea.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas tc = new Canvas(textSnap);
                photoTextCanvasArea.draw(tc);
            }
        } catch (Throwable ignored) {}

        try {
            if (photoOverlayImageCanvasArea != null && photoOverlayImageCanvasArea.getWidth() > 0 && photoOverlayImageCanvasArea.getHeight() > 0) {
                stickerSnap = Bitmap.createBitmap(photoOverlayImageCanvasArea.getWidth(), photoOverlayImageCanvasArea.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas sc = new Canvas(stickerSnap);
                photoOverlayImageCanvasArea.draw(sc);
            }
        } catch (Throwable ignored) {}

        final Bitmap savedDrawingSnap = drawingSnap;
        final Bitmap savedTextSnap = textSnap;
        final Bitmap savedStickerSnap = stickerSnap;

        final Bitmap finalOverlaySnapshot = null;
        // Captured now, because closePhotoCanvas resets the static angle before the background
        // task runs.
        final int finalUserRot = userRotationAngle;

        // Lightweight file naming and tracking metrics
        String picFileName = "EvdeDex_Img_" + System.currentTimeMillis() + ".jpg";
        // The name comes from the current time in milliseconds and serves as both original and
        // compressed name. cleanBaseName from ChatImageHelper is used for thumbnails and cache
        // invalidation.
        String cleanBaseName = ChatImageHelper.getCleanFileName(picFileName);

        // Output goes to the public Downloads folder, created when missing. Without a render this
        // file is written only for camera shots.
        File downloadsDir = android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS);
        if (!downloadsDir.exists()) downloadsDir.mkdirs();
        final File targetStorageFile = new File(downloadsDir, picFileName);

        // The placeholder reports the source size, since the rendered size is not known yet.
        long originalFileSize = sourceFile.length();

        final LocalRepo repo = LocalRepo.getInstance(activity);
        final String myDeviceId = DeviceHelper.getDeviceID(activity);

        // A render is needed for annotations, a user rotation or a non-zero EXIF rotation;
        // otherwise the original bytes are sent. The local message points at the future output
        // file when rendering and at the source otherwise.
        boolean needsRender = annotated || (finalUserRot != 0) || (com.evdedex.ChatImageHelper.getExifRotationDegrees(sourceFile) != 0);
        String initialAttachmentPath = needsRender ? targetStorageFile.getAbsolutePath() : sourceFile.getAbsolutePath();

        // Placeholder payload, sent before the image is ready
        String phase0JsonPayload;
        // The placeholder is the [JSON_IMG]: marker plus JSON with an empty thumbnail, is_ready
        // false, and is_rendering set to whether a render follows. The caption is added only when
        // it is not blank.
        JSONObject phase0JsonObj = new JSONObject();
        try {
            phase0JsonObj.put("original_name", picFileName);
            phase0JsonObj.put("compressed_name", picFileName);
            phase0JsonObj.put("thumb_base64", "");
            phase0JsonObj.put("file_size", originalFileSize);
            phase0JsonObj.put("original_size", originalFileSize);
            phase0JsonObj.put("is_ready", false);
            phase0JsonObj.put("is_rendering", needsRender);
            if (captionText != null && !captionText.trim().isEmpty()) {
                phase0JsonObj.put("caption", captionText.trim());
            }
        } catch (Exception ignored) {}
        phase0JsonPayload = "[JSON_IMG]:" + phase0JsonObj.toString();

        // Prepend the reply prefix when replying to a message
        try {
            // When replying, a prefix from getReplyPayloadPrefix is fetched by reflection and
            // prepended; any failure leaves the payload as it was. The reply preview is cleared
            // either way.
            if (activity.isReplying()) {
                try {
                    Object replyPrefixObj = ChatActivity.class.getMethod("getReplyPayloadPrefix").invoke(activity);
                    if (replyPrefixObj != null) {
                        String replyPrefix = replyPrefixObj.toString();
                        if (!replyPrefix.isEmpty()) {
                            phase0JsonPayload = replyPrefix + phase0JsonPayload;
                        }
                    }
                } catch (Throwable ignored) {}
                try { activity.clearReplyPreview(); } catch (Throwable ignored) {}
            }
        } catch (Throwable ignored) {}

        // Save the message locally right away
        final long localMsgId = repo.saveChatWithStatus(targetId, myDeviceId, "IMAGE", phase0JsonPayload, initialAttachmentPath, 0);

        // Broadcast the placeholder message
        ChatTransmissionManager.broadcastChatMessageToTarget(activity, repo, myDeviceId, targetId, "IMAGE", phase0JsonPayload, null, localMsgId);

        // Close the editor immediately
        closePhotoCanvas(activity);
        // Reset after the editor closes; the background task that follows is not covered by this
        // flag.
        isProcessing.set(false);

        // The chat list reloads so the placeholder shows. The inspection dialog appears only when
        // a render and scan follow, and the render path dismisses it.
        activity.runOnUiThread(() -> {
            activity.loadChatHistory();
            if (needsRender) {
                MediaSafetyEngine.showInspectionDialog(activity);
            }
        });

        // PHASE 2: Single-thread background render pipeline
        final String finalCleanBaseName = cleanBaseName;
        final String finalPicFileName = picFileName;
        final String finalTargetId = targetId;
        final String finalMyDeviceId = myDeviceId;
        final boolean isCurrentPhotoFromCameraFinal = isFromCamera;
        // Kept for comparison with the stored row on failure, which shows whether the placeholder
        // was ever replaced.
        final String finalPlaceholderPayload = phase0JsonPayload;

        // The single-thread executor runs this after any pending photo decode or earlier send, one
        // task at a time. Its Future is registered below so it can be cancelled. Each
        // isInterrupted check frees what it holds, closes the dialog and returns.
        Future<?> renderFuture = photoRenderExecutor.submit(() -> {
            try {
                if (Thread.currentThread().isInterrupted()) {
                    if (finalOverlaySnapshot != null && !finalOverlaySnapshot.isRecycled()) finalOverlaySnapshot.recycle();
                    MediaSafetyEngine.dismissInspectionDialog();
                    return;
                }

                // No-render branch: the original file is uploaded unchanged, with a thumbnail made
                // from it.
                if (!needsRender) {
                    // Send the original file with a generated thumbnail
                    File thumbFile = ChatImageHelper.compressImageToThumbnail(activity, sourceFile, finalCleanBaseName);
                    // Thumbnail bytes are read into one array and Base64-encoded without line
                    // breaks. A missing or empty thumbnail leaves the field empty.
                    String rawThumbBase64 = "";
                    if (thumbFile != null && thumbFile.exists() && thumbFile.length() > 0) {
                        try (java.io.FileInputStream fis = new java.io.FileInputStream(thumbFile)) {
                            byte[] b = new byte[(int)thumbFile.length()];
                            fis.read(b);
                            rawThumbBase64 = android.util.Base64.encodeToString(b, android.util.Base64.NO_WRAP);
                        } catch (Throwable ignored) {}
                    }

                    // Size is re-read at send time and used for both size fields of the ready
                    // payload.
                    long trueFileSize = sourceFile.length();
                    JSONObject readyJsonObj = new JSONObject();
                    readyJsonObj.put("original_name", finalPicFileName);
                    readyJsonObj.put("compressed_name", finalPicFileName);
                    readyJsonObj.put("thumb_base64", rawThumbBase64);
                    readyJsonObj.put("file_size", trueFileSize);
                    readyJsonObj.put("original_size", trueFileSize);
                    readyJsonObj.put("is_ready", true);
                    readyJsonObj.put("is_rendering", false);
                    if (captionText != null && !captionText.trim().isEmpty()) {
                        readyJsonObj.put("caption", captionText.trim());
                    }
                    String readyJsonPayload = "[JSON_IMG]:" + readyJsonObj.toString();

                    // The local payload is replaced before the attachment path is set and the
                    // ready message is broadcast.
                    repo.updateLocalChatPayloadOnly(localMsgId, readyJsonPayload);
                    // In the no-render branch the attachment points at the source file, since that
                    // exact file is uploaded. A camera temp file is deleted after upload, so a copy
                    // is kept for the local message.
                    String keptAttachmentPath = sourceFile.getAbsolutePath();
                    // A camera temp file is first copied to the Downloads target. The local
                    // message points at that copy only if it is non-empty, otherwise it keeps the
                    // source path.
                    if (isCurrentPhotoFromCameraFinal) {
                        try {
                            com.evdedex.ThemeHelper.copyFile(sourceFile, targetStorageFile);
                            if (targetStorageFile.exists() && targetStorageFile.length() > 0) keptAttachmentPath = targetStorageFile.getAbsolutePath();
                        } catch (Throwable ignored) {}
                    }
                    repo.updateAttachmentPath(targetId, finalPicFileName, keptAttachmentPath);

                    // Cached file lookups for both names are invalidated and any active-download
                    // entry is removed, so the chat list resolves the file afresh.
                    ChatHistoryHelper.invalidateFileCache(finalCleanBaseName);
                    ChatHistoryHelper.invalidateFileCache(finalPicFileName);
                    ChatActivity.activeImageDownloads.remove(finalPicFileName);

                    activity.runOnUiThread(activity::loadChatHistory);
                    ChatTransmissionManager.broadcastChatMessageToTarget(activity, repo, finalMyDeviceId, finalTargetId, "IMAGE", readyJsonPayload, null, localMsgId);
                    // The upload callback deletes the camera temp file once sent; picked files are
                    // kept.
                    ChatTransmissionManager.broadcastMediaReadyAfterUpload(
                        activity, repo, finalMyDeviceId, finalTargetId,
                        sourceFile, finalPicFileName, finalPicFileName, finalPicFileName,
                        trueFileSize, trueFileSize, "IMAGE", captionText, () -> {
                            if (isCurrentPhotoFromCameraFinal && sourceFile.exists()) {
                                try { sourceFile.delete(); } catch (Throwable ignored) {}
                            }
                            Log.d(TAG, "Original photo uploaded without re-saving: " + finalPicFileName);
                        }
                    );
                } else {
                    // Decode the source, burn in the overlays and write the result
                    BitmapFactory.Options decodeBoundsOptions = new BitmapFactory.Options();
                    // Render branch: bounds are read, then the photo is decoded as RGB_565 with a
                    // sample size MemorySafetyChecker picks for 1536 by 1536.
                    decodeBoundsOptions.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(sourceFile.getAbsolutePath(), decodeBoundsOptions);

                    BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
                    decodeOptions.inJustDecodeBounds = false;
                    decodeOptions.inPreferredConfig = Bitmap.Config.RGB_565;
                    decodeOptions.inSampleSize = MemorySafetyChecker.calculateInSampleSize(decodeBoundsOptions, 1536, 1536);
                    try {
                        // Purgeable and input-shareable decoding are requested inside a try, and a
                        // failure there is ignored.
                        decodeOptions.inPurgeable = true;
                        decodeOptions.inInputShareable = true;
                    } catch (Throwable ignored) {}

                    Bitmap decodedFullBmp = null;
                    try {
                        decodedFullBmp = BitmapFactory.decodeFile(sourceFile.getAbsolutePath(), decodeOptions);
                    } catch (Throwable oomDec) {
                        Log.w(TAG, "Decode OOM fallback, retrying with larger sample: " + oomDec.getMessage());
                        try {
                            System.gc();
                            // After a decode error and a GC hint, the sample size doubles with a
                            // minimum of 4: 1 becomes 4, 2 becomes 4 and 4 becomes 8. If the retry
                            // also fails, the bitmap stays null.
                            decodeOptions.inSampleSize = Math.max(decodeOptions.inSampleSize * 2, 4);
                            decodedFullBmp = BitmapFactory.decodeFile(sourceFile.getAbsolutePath(), decodeOptions);
                        } catch (Throwable ignored) {}
                    }
                    if (decodedFullBmp != null) {
                        // EXIF rotation is applied first, then the user's quarter turns, matching
                        // the order seen in the preview. A failed user rotation is logged and the
                        // photo is kept unrotated.
                        decodedFullBmp = ChatImageHelper.rotateBitmapIfRequired(decodedFullBmp, sourceFile);
                        if (finalUserRot != 0) {
                            try {
                                Matrix rotM = new Matrix();
                                rotM.postRotate(finalUserRot);
                                Bitmap userRotated = Bitmap.createBitmap(decodedFullBmp, 0, 0, decodedFullBmp.getWidth(), decodedFullBmp.getHeight(), rotM, true);
                                if (userRotated != decodedFullBmp) {
                                    decodedFullBmp.recycle();
                                    decodedFullBmp = userRotated;
                                }
                            } catch (Throwable rotErr) {
                                Log.w(TAG, "Rotation OOM skipped: " + rotErr.getMessage());
                            }
                        }
                    }

                    // A cancelled task stops here, before anything is written.
                    if (Thread.currentThread().isInterrupted()) {
                        if (decodedFullBmp != null && !decodedFullBmp.isRecycled()) decodedFullBmp.recycle();
                        if (finalOverlaySnapshot != null && !finalOverlaySnapshot.isRecycled()) finalOverlaySnapshot.recycle();
                        MediaSafetyEngine.dismissInspectionDialog();
                        return;
                    }

                    // Three outcomes follow. Nothing decoded sends a byte copy of the original. A
                    // decoded photo with no annotations is re-encoded as JPEG 90 with its
                    // rotation. An annotated photo is composited.
                    if (decodedFullBmp == null) {
                        // Decoding failed: send a copy of the original file
                        com.evdedex.ThemeHelper.copyFile(sourceFile, targetStorageFile);
                    } else if (!annotated && finalOverlaySnapshot == null) {
                        // Nothing to draw: re-encode the rotated photo
                        try (java.io.FileOutputStream fos = new java.io.FileOutputStream(targetStorageFile)) {
                            decodedFullBmp.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                            fos.flush();
                        }
                        decodedFullBmp.recycle();
                    } else {
                        // The composite matches the decoded size. RGB_565 is enough because the
                        // photo covers it fully.
                        int fullW = decodedFullBmp.getWidth();
                        int fullH = decodedFullBmp.getHeight();

                        // Allocate the composite bitmap, shrinking the photo if memory is short
                        Bitmap compositeBmp = null;
                        try {
                            compositeBmp = Bitmap.createBitmap(fullW, fullH, Bitmap.Config.RGB_565);
                        } catch (Throwable cbErr) {
                            Log.w(TAG, "Composite bitmap allocation failed, falling back: " + cbErr.getMessage());
                            try {
                                System.gc();
                            } catch (Throwable ignored) {}
                            
                            try {
                                // Fall back to scaled-down 0.7 dimensions
                                float fbScale = 0.7f;
                                // If the composite cannot be allocated, the photo is scaled to 70
                                // percent and allocation is tried again. For example, 1536 by 1152
                                // becomes 1075 by 806; both sides stay at least 1.
                                int fbW = Math.max(1, (int)(fullW * fbScale));
                                int fbH = Math.max(1, (int)(fullH * fbScale));
                                
                                // Scale decodedFullBmp down to match the fallback bounds
                                Bitmap downScaled = Bitmap.createScaledBitmap(decodedFullBmp, fbW, fbH, true);
                                if (downScaled != decodedFullBmp) {
                                    decodedFullBmp.recycle();
                                    decodedFullBmp = downScaled;
                                    fullW = decodedFullBmp.getWidth();
                                    fullH = decodedFullBmp.getHeight();
                                }
                                
                                compositeBmp = Bitmap.createBitmap(fullW, fullH, Bitmap.Config.RGB_565);
                            } catch (Throwable cbErr2) {
                                Log.w(TAG, "Composite fallback failed, saving decoded image directly: " + cbErr2.getMessage());
                                compositeBmp = null;
                            }
                        }

                        // Without a composite, the decoded photo is written at JPEG 85 without
                        // overlays, or the original is copied if the decode is gone.
                        if (compositeBmp == null) {
                            // If all composite bitmap allocations fail, write the decoded image (or the original) without overlays
                            try (java.io.FileOutputStream fos2 = new java.io.FileOutputStream(targetStorageFile)) {
                                if (decodedFullBmp != null && !decodedFullBmp.isRecycled()) {
                                    decodedFullBmp.compress(Bitmap.CompressFormat.JPEG, 85, fos2);
                                    fos2.flush();
                                } else {
                                    com.evdedex.ThemeHelper.copyFile(sourceFile, targetStorageFile);
                                }
                            } catch (Throwable ignored) {}
                            if (decodedFullBmp != null && !decodedFullBmp.isRecycled()) decodedFullBmp.recycle();
                            if (finalOverlaySnapshot != null && !finalOverlaySnapshot.isRecycled()) finalOverlaySnapshot.recycle();
                            compositeBmp = null;
                        } else {
                            // The photo is drawn at the origin and its bitmap recycled at once,
                            // freeing memory before the overlays are drawn.
                            Canvas compositeCanvas = new Canvas(compositeBmp);
                            if (decodedFullBmp != null && !decodedFullBmp.isRecycled()) {
                                compositeCanvas.drawBitmap(decodedFullBmp, 0, 0, null);
                                decodedFullBmp.recycle();
                            }

                            if (annotated && (savedDrawingSnap != null || savedTextSnap != null || savedStickerSnap != null)) {
                                try {
                                    // Where the photo was shown on screen, used to map the overlay snapshots
                                    RectF displayRect = null;
                                    // The on-screen photo rectangle is the drawable's intrinsic
                                    // size mapped through the image view's matrix, which
                                    // FIT_CENTER set.
                                    if (savedIvBase != null && savedIvBase.getDrawable() != null) {
                                        Matrix ivMat = savedIvBase.getImageMatrix();
                                        if (ivMat != null) {
                                            Drawable dr = savedIvBase.getDrawable();
                                            float cw = dr.getIntrinsicWidth() > 0 ? dr.getIntrinsicWidth() : screenW;
                                            float ch = dr.getIntrinsicHeight() > 0 ? dr.getIntrinsicHeight() : screenH;
                                            RectF drawRect = new RectF(0, 0, cw, ch);
                                            ivMat.mapRect(drawRect);
                                            displayRect = drawRect;
                                        }
                                    }
                                    // Fallback fit-center for when there is no usable matrix. With
                                    // a 1080 by 1920 wrapper and a 1536 by 1152 photo, the view is
                                    // taller than the image. The width becomes 1080, the height
                                    // 810, and the top (1920 - 810) / 2 = 555.
                                    if (displayRect == null || displayRect.width() <= 0 || displayRect.height() <= 0) {
                                        float imgAspect = (float)fullW / (float)(fullH > 0 ? fullH : 1);
                                        float viewAspect = (float)screenW / (float)(screenH > 0 ? screenH : 1);
                                        float dispW, dispH, dispX, dispY;
                                        if (viewAspect > imgAspect) {
                                            dispH = (float)screenH;
                                            dispW = dispH * imgAspect;
                                            dispX = (screenW - dispW) / 2f;
                                            dispY = 0;
                                        } else {
                                            dispW = (float)screenW;
                                            dispH = dispW / imgAspect;
                                            dispX = 0;
                                            dispY = (screenH - dispH) / 2f;
                                        }
                                        displayRect = new RectF(dispX, dispY, dispX + dispW, dispY + dispH);
                                    }

                                    // Scale then translate maps view coordinates to photo pixels,
                                    // so the display rect's top-left lands at 0,0. A 1080 px wide
                                    // rect over a 1536 px photo gives scaleX of about 1.42.
                                    compositeCanvas.save();
                                    float overlayBaseW = displayRect.width() > 0 ? displayRect.width() : fullW;
                                    float overlayBaseH = displayRect.height() > 0 ? displayRect.height() : fullH;
                                    float scaleX = (float)fullW / overlayBaseW;
                                    float scaleY = (float)fullH / overlayBaseH;
                                    compositeCanvas.scale(scaleX, scaleY);
                                    compositeCanvas.translate(-displayRect.left, -displayRect.top);

                                    // Filtering, anti-aliasing and dithering smooth the snapshots
                                    // as they are resampled to photo size.
                                    Paint pOv = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);

                                    // Layers are drawn in screen stacking order: stickers, then
                                    // strokes, then text. Each is drawn at its own view
                                    // coordinates under the transform and recycled right after.
                                    if (savedStickerSnap != null && !savedStickerSnap.isRecycled()) {
                                        Rect src = new Rect(0, 0, savedStickerSnap.getWidth(), savedStickerSnap.getHeight());
                                        int l = Math.round(displayRect.left);
                                        int t = Math.round(displayRect.top);
                                        int r = Math.round(displayRect.right);
                                        int b = Math.round(displayRect.bottom);
                                        Rect dst = new Rect(l, t, r, b);
                                        compositeCanvas.drawBitmap(savedStickerSnap, src, src, pOv);
                                        savedStickerSnap.recycle();
                                    }
                                    if (savedDrawingSnap != null && !savedDrawingSnap.isRecycled()) {
                                        Rect src = new Rect(0, 0, savedDrawingSnap.getWidth(), savedDrawingSnap.getHeight());
                                        int l = Math.round(displayRect.left);
                                        int t = Math.round(displayRect.top);
                                        int r = Math.round(displayRect.right);
                                        int b = Math.round(displayRect.bottom);
                                        Rect dst = new Rect(l, t, r, b);
                                        compositeCanvas.drawBitmap(savedDrawingSnap, src, src, pOv);
                                        savedDrawingSnap.recycle();
                                    }
                                    if (savedTextSnap != null && !savedTextSnap.isRecycled()) {
                                        Rect src = new Rect(0, 0, savedTextSnap.getWidth(), savedTextSnap.getHeight());
                                        int l = Math.round(displayRect.left);
                                        int t = Math.round(displayRect.top);
                                        int r = Math.round(displayRect.right);
                                        int b = Math.round(displayRect.bottom);
                                        Rect dst = new Rect(l, t, r, b);
                                        compositeCanvas.drawBitmap(savedTextSnap, src, src, pOv);
                                        savedTextSnap.recycle();
                                    }

                                    // Restore drops the overlay transform. A failure in any layer
                                    // is logged and the remaining layers are skipped, leaving the
                                    // photo plus whatever was drawn before.
                                    compositeCanvas.restore();
                                } catch (Throwable ovDraw) {
                                    Log.w(TAG, "Overlay snapshot draw skipped: " + ovDraw.getMessage());
                                }
                            }

                            if (finalOverlaySnapshot != null && !finalOverlaySnapshot.isRecycled()) {
                                finalOverlaySnapshot.recycle();
                            }

                            // Check cancellation just before heavy file stream write
                            if (Thread.currentThread().isInterrupted()) {
                                if (compositeBmp != null && !compositeBmp.isRecycled()) compositeBmp.recycle();
                                MediaSafetyEngine.dismissInspectionDialog();
                                return;
                            }

                            // The final JPEG at quality 90 overwrites whatever the target file
                            // held.
                            try (java.io.FileOutputStream fos = new java.io.FileOutputStream(targetStorageFile)) {
                                compositeBmp.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                                fos.flush();
                            }
                            compositeBmp.recycle();
                        }
                    }

                    // A cancel after writing deletes the output file before returning.
                    if (Thread.currentThread().isInterrupted()) {
                        if (targetStorageFile.exists()) targetStorageFile.delete();
                        MediaSafetyEngine.dismissInspectionDialog();
                        return;
                    }

                    // MediaSafetyEngine scans the rendered file. Any verdict other than SAFE
                    // deletes the file, replaces the local payload with a warning, clears the
                    // attachment path and shows the verdict's message instead of sending.
                    MediaSafetyEngine.Verdict renderVerdict = MediaSafetyEngine.scan(activity, targetStorageFile);
                    if (renderVerdict != MediaSafetyEngine.Verdict.SAFE) {
                        try { if (targetStorageFile.exists()) targetStorageFile.delete(); } catch (Throwable ignored) {}
                        String deletedPayload = "<font color='#EF4444'><i>[Security Warning: Transmission Intercepted]</i></font>";
                        repo.updateLocalChatPayloadOnly(localMsgId, deletedPayload);
                        repo.updateAttachmentPath(targetId, finalPicFileName, "");
                        activity.runOnUiThread(activity::loadChatHistory);
                        MediaSafetyEngine.dismissInspectionDialog();
                        String blockMsg = MediaSafetyEngine.getMessage(renderVerdict);
                        activity.runOnUiThread(() -> MediaSafetyEngine.showProhibitedContentDialog(activity, targetStorageFile, blockMsg, null));
                    } else {
                        // Thumbnail and size now come from the rendered file, not the source.
                        String finalRenderedThumbBase64 = "";
                        long finalRenderedFileSize = targetStorageFile.length();
                        File renderedThumbFile = ChatImageHelper.compressImageToThumbnail(activity, targetStorageFile, finalCleanBaseName);
                        if (renderedThumbFile != null && renderedThumbFile.exists() && renderedThumbFile.length() > 0) {
                            try (java.io.FileInputStream fis = new java.io.FileInputStream(renderedThumbFile)) {
                                byte[] b = new byte[(int)renderedThumbFile.length()];
                                fis.read(b);
                                finalRenderedThumbBase64 = android.util.Base64.encodeToString(b, android.util.Base64.NO_WRAP);
                            } catch (Throwable ignored) {}
                        }

                        // Clean up original temporary camera shot file after rendering is finished
                        if (isCurrentPhotoFromCameraFinal && sourceFile != null && sourceFile.exists()) {
                            // The camera temp file is deleted once the rendered file holds its
                            // content.
                            try { sourceFile.delete(); } catch (Throwable ignored) {}
                        }

                        JSONObject readyJsonObj = new JSONObject();
                        readyJsonObj.put("original_name", finalPicFileName);
                        readyJsonObj.put("compressed_name", finalPicFileName);
                        readyJsonObj.put("thumb_base64", finalRenderedThumbBase64);
                        readyJsonObj.put("file_size", finalRenderedFileSize);
                        readyJsonObj.put("original_size", finalRenderedFileSize);
                        readyJsonObj.put("is_ready", true);
                        readyJsonObj.put("is_rendering", false);
                        if (captionText != null && !captionText.trim().isEmpty()) {
                            readyJsonObj.put("caption", captionText.trim());
                        }
                        String readyJsonPayload = "[JSON_IMG]:" + readyJsonObj.toString();

                        // Local payload, attachment path and downloaded-media record all point at
                        // the rendered file before the ready message is broadcast and the upload
                        // starts.
                        repo.updateLocalChatPayloadOnly(localMsgId, readyJsonPayload);
                        repo.updateAttachmentPath(targetId, finalPicFileName, targetStorageFile.getAbsolutePath());
                        repo.recordDownloadedMedia(targetId, finalPicFileName, targetStorageFile.getAbsolutePath(), "IMAGE", finalRenderedFileSize);

                        ChatHistoryHelper.invalidateFileCache(finalCleanBaseName);
                        ChatHistoryHelper.invalidateFileCache(finalPicFileName);
                        ChatActivity.activeImageDownloads.remove(finalPicFileName);

                        MediaSafetyEngine.dismissInspectionDialog();
                        activity.runOnUiThread(activity::loadChatHistory);

                        ChatTransmissionManager.broadcastChatMessageToTarget(activity, repo, finalMyDeviceId, finalTargetId, "IMAGE", readyJsonPayload, null, localMsgId);
                        ChatTransmissionManager.broadcastMediaReadyAfterUpload(
                            activity, repo, finalMyDeviceId, finalTargetId,
                            targetStorageFile, finalPicFileName, finalPicFileName, finalPicFileName,
                            finalRenderedFileSize, finalRenderedFileSize, "IMAGE", captionText, () -> {
                                Log.d(TAG, "Full quality rendered photo pushed to Channel 2 stream: " + finalPicFileName);
                            }
                        );
                    }
                }
            } catch (Throwable t) {
                // Any error is logged and the dialog closed. If the stored payload still equals
                // the placeholder, no ready or warning payload was written. In that case the
                // message is deleted locally and a SYS_CHAT_DELETE carrying the placeholder is
                // sent to each peer.
                Log.e(TAG, "Background photo rendering error: " + t.getMessage(), t);
                MediaSafetyEngine.dismissInspectionDialog();
                if (finalOverlaySnapshot != null && !finalOverlaySnapshot.isRecycled()) finalOverlaySnapshot.recycle();
                // A placeholder that no file will follow is deleted here and at the peers, as the
                // message menu's delete for everyone does.
                java.util.HashMap<String, String> row = repo.getChatById(finalTargetId, String.valueOf(localMsgId));
                if (row != null && finalPlaceholderPayload.equals(row.get("payload"))) {
                    repo.deleteSingleChatMessage(localMsgId);
                    activity.runOnUiThread(() -> {
                        activity.loadChatHistory();
                        GlassDialog.showTransientInfo(activity, "The photo could not be sent.");
                    });
                    // A target starting with grp_, in any case, is a group. Every member except
                    // this device is told, with a [GRP_ID]: prefix followed by the target and |||;
                    // otherwise only the target is told. For grp_team the body is
                    // [GRP_ID]:grp_team||| followed by the placeholder.
                    boolean isGroup = finalTargetId.toLowerCase().startsWith("grp_");
                    for (String peer : isGroup ? repo.getGroupMembers(finalTargetId) : java.util.Collections.singletonList(finalTargetId)) {
                        if (!peer.equalsIgnoreCase(finalMyDeviceId)) NetworkHelper.sendSystemMsgAES(activity, peer, "SYS_CHAT_DELETE", (isGroup ? "[GRP_ID]:" + finalTargetId + "|||" : "") + finalPlaceholderPayload);
                    }
                }
            } finally {
                // Always unregister task from ChatImageHelper execution cache
                ChatImageHelper.unregisterCompressionTask(localMsgId);
            }
        });
        // Register the compression task so it can be cancelled
        ChatImageHelper.registerCompressionTask(localMsgId, finalPicFileName, renderFuture);
    }

    /**
     * Tears down the editor. It clears the layers, removes the floating bars, empties both box
     * lists, nulls the view fields, recycles the preview bitmap and resets the per-photo state.
     * Then it detaches the overlay on the UI thread. It is synchronized on the class and is also
     * called at the start of each open.
     */
    public static synchronized void closePhotoCanvas(ChatActivity activity) {
        // A null or finishing activity is left untouched, so no state is reset in that case.
        if (activity == null || activity.isFinishing()) return;
        try {
            // The view lets go of the bitmap before it is recycled further down.
            if (ivBasePhoto != null) {
                ivBasePhoto.setColorFilter(null);
                ivBasePhoto.setImageBitmap(null);
            }
            if (photoDrawingView != null) {
                photoDrawingView.clearAllStrokes();
                photoDrawingView.setDrawingEnabled(false);
            }
            if (photoTextCanvasArea != null) {
                photoTextCanvasArea.removeAllViews();
            }
            if (photoOverlayImageCanvasArea != null) {
                photoOverlayImageCanvasArea.removeAllViews();
            }
            // Each bar is removed only if attached, then forgotten, so a later mode builds a fresh
            // one.
            if (floatingDrawingBar != null && floatingDrawingBar.getParent() != null) {
                ((ViewGroup) floatingDrawingBar.getParent()).removeView(floatingDrawingBar);
                floatingDrawingBar = null;
            }
            if (floatingTextBar != null && floatingTextBar.getParent() != null) {
                ((ViewGroup) floatingTextBar.getParent()).removeView(floatingTextBar);
                floatingTextBar = null;
            }
            if (floatingStickerBar != null && floatingStickerBar.getParent() != null) {
                ((ViewGroup) floatingStickerBar.getParent()).removeView(floatingStickerBar);
                floatingStickerBar = null;
            }

            // Lists are cleared after the boxes have been removed from their layers.
            textBoxes.clear();
            overlayImageBoxes.clear();

            photoCanvasRenderWrapper = null;
            ivBasePhoto = null;
            photoDrawingView = null;
            photoTextCanvasArea = null;
            photoOverlayImageCanvasArea = null;
            photoEditorTopToolbar = null;
            photoEditorBottomTray = null;

            // The preview bitmap is recycled only after the view was detached from it above.
            if (basePhotoBitmap != null && !basePhotoBitmap.isRecycled()) {
                basePhotoBitmap.recycle();
                basePhotoBitmap = null;
            }
            currentSourcePhotoFile = null;
            userRotationAngle = 0;
            isCurrentPhotoFromCamera = false;

            // With no overlay, the state reset above is all that happens.
            if (photoCanvasOverlayView == null) return;

            final FrameLayout overlayToRemove = photoCanvasOverlayView;
            // The field is nulled before removal, so a pending delayed attach from open sees a
            // different value and skips its overlay.
            photoCanvasOverlayView = null;

            // Removal runs on the main thread, posted there when this is called from another
            // thread.
            if (Looper.myLooper() != Looper.getMainLooper()) {
                activity.runOnUiThread(() -> {
                    try {
                        ViewGroup rootContent = activity.findViewById(android.R.id.content);
                        if (rootContent != null && overlayToRemove != null) {
                            rootContent.removeView(overlayToRemove);
                        }
                    } catch (Throwable ignored) {}
                });
            } else {
                try {
                    ViewGroup rootContent = activity.findViewById(android.R.id.content);
                    if (rootContent != null && overlayToRemove != null) {
                        rootContent.removeView(overlayToRemove);
                    }
                } catch (Throwable ignored) {}
            }
        } catch (Throwable t) {
            Log.e(TAG, "Close photo canvas notice: " + t.getMessage());
        }
    }

}
