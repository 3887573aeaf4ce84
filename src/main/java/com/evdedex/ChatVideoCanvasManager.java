/*
 * Builds a full-screen video editor over a chat activity and sends the edited clip as a chat media
 * message. openVideoEditor stacks a TextureView preview, a sticker layer, a freehand drawing layer
 * and a text layer under two toolbars, attaches the stack after a short delay, and the texture
 * listener then prepares a MediaPlayer on a single-thread render executor while a main-thread loop
 * keeps playback inside the trim window. Text boxes and stickers are gesture-driven views; tapping
 * one opens a floating edit bar, and static fields hold at most one bar of each kind. All editor
 * state is static, so only one editor exists at a time, and openVideoEditor always calls
 * closeVideoCanvas before building a new one. Sending stores and broadcasts a placeholder message
 * and closes the editor, then the render executor copies, trims or transcodes the clip, scans the
 * result and publishes a ready payload under the same message id.
 */
package com.evdedex;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.TextureView;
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

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileInputStream;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class ChatVideoCanvasManager {

    private static final String TAG = "ChatVideoCanvasMgr";

    // =========================================================================
    // SINGLE-THREAD EXECUTORS FOR RENDERING AND MEDIA CLEANUP
    // =========================================================================
    private static final ExecutorService videoRenderExecutor = Executors.newSingleThreadExecutor();
    /**
     * Second single thread, used only to release an old MediaPlayer, FileInputStream and Surface
     * after close. Because closeVideoCanvas submits that work here and does not wait, a long
     * render or metadata job queued on videoRenderExecutor does not hold up the teardown, and
     * teardown does not queue behind it.
     */
    private static final ExecutorService mediaCleanupExecutor = Executors.newSingleThreadExecutor();

    // =========================================================================
    // FULL-SCREEN VIDEO CANVAS STATE
    // =========================================================================
    public static FrameLayout videoCanvasOverlayView = null;
    /**
     * Full-screen parent of the four render layers. At send time its measured size is the
     * on-screen frame the overlay bitmap is mapped from; display metrics stand in while it has no
     * size or is null.
     */
    public static FrameLayout videoCanvasRenderWrapper = null;
    private static TextureView tvBaseVideo = null;
    /**
     * Wraps the TextureView's current SurfaceTexture. It is replaced on each
     * onSurfaceTextureAvailable, released when the texture is destroyed, and handed to the cleanup
     * executor when the editor closes.
     */
    private static Surface videoPlayerSurface = null;
    private static MediaPlayer videoPlayer = null;
    /**
     * Volatile because it is written on the render executor, in the player's callbacks and on the
     * main thread, and read by the main-thread loop. It is set only in the prepared listener and
     * cleared on error, on surface loss, at send and at close; the loop and the mode-switch
     * methods check it before calling the player.
     */
    private static volatile boolean isVideoPlayerPrepared = false;
    /**
     * Source of the file descriptor given to the player, so it has to stay open while the player
     * reads from it; it is closed only when a new player opens a new stream or by the cleanup
     * executor on close.
     */
    private static FileInputStream currentVideoFis = null;
    private static FreehandDrawingView videoDrawingView = null;
    private static FrameLayout videoTextCanvasArea = null;
    /**
     * Children of the render wrapper from bottom to top are video, sticker area, drawing view and
     * text area; the send path draws the last three in that same order into one bitmap, so text
     * ends up above drawings and drawings above stickers.
     */
    private static FrameLayout videoOverlayImageCanvasArea = null;

    /**
     * A floating bar exists only while its edit mode is active. Each start method removes any
     * earlier bar of its kind before adding a new one, and handleBackOrEscape uses whether a bar
     * is attached to decide which mode to leave.
     */
    private static LinearLayout floatingDrawingBar = null;
    private static LinearLayout floatingTextBar = null;
    private static LinearLayout floatingStickerBar = null;
    /**
     * Hidden while any floating bar is shown and made visible again by each stop method;
     * closeVideoCanvas nulls both so a later stop call finds nothing to restore.
     */
    private static LinearLayout videoEditorTopToolbar = null;
    private static LinearLayout videoEditorBottomTray = null;

    private static File currentSourceVideoFile = null;
    /**
     * Trim window in milliseconds. The playback loop keeps the position inside it and the send
     * path captures it. The end is set when the editor opens and set again after the background
     * metadata read.
     */
    private static long videoStartTrimMs = 0;
    private static long videoEndTrimMs = 30000;
    /**
     * Placeholder buffer size and rotation, used until the metadata read or the prepared player
     * supplies real values, and restored if the metadata read throws.
     */
    private static int nativeVideoWidth = 720;
    private static int nativeVideoHeight = 1280;
    private static int nativeVideoRotation = 0;
    private static boolean isForVideoChatMode = true;

    /**
     * Live text-box and sticker containers. They are copy-on-write so the send loop can remove
     * blank text boxes while iterating. Their sizes enforce the per-device limits and decide
     * whether the clip has annotations.
     */
    private static final CopyOnWriteArrayList<View> textBoxes = new CopyOnWriteArrayList<>();
    private static final CopyOnWriteArrayList<View> overlayImageBoxes = new CopyOnWriteArrayList<>();
    /**
     * Set by the compareAndSet at the start of the send method, so a second tap on send returns
     * early; it is released after the editor closes and reset again whenever a new editor opens.
     */
    private static final AtomicBoolean isProcessing = new AtomicBoolean(false);
    /**
     * Main-thread handler used only by the playback loop, which lets stopVideoPlaybackLoop clear
     * it with a null token without touching other callbacks.
     */
    private static final Handler loopHandler = new Handler(Looper.getMainLooper());
    private static Runnable loopRunnable = null;

    /**
     * Counts as open only while the overlay has a parent, so an overlay that is built but still
     * waiting for its delayed addView reports closed.
     */
    public static boolean isVideoCanvasOpen() {
        return videoCanvasOverlayView != null && videoCanvasOverlayView.getParent() != null;
    }

    /**
     * Back handling steps out one level at a time: drawing mode first, then the text bar, then the
     * sticker bar, and the editor itself only when no mode is active. It returns true whenever the
     * editor was open, so the caller should then skip its own back behaviour. Text and sticker
     * modes are left with a null holder, so the box or sticker being edited stays in place.
     */
    public static boolean handleBackOrEscape(ChatActivity activity) {
        if (!isVideoCanvasOpen()) return false;
        if (videoDrawingView != null && videoDrawingView.isDrawingEnabled()) {
            stopFreelineDrawingMode(activity, false);
            return true;
        } else if (floatingTextBar != null && floatingTextBar.getParent() != null) {
            stopTextEditingMode(activity, false, null);
            return true;
        } else if (floatingStickerBar != null && floatingStickerBar.getParent() != null) {
            stopStickerEditingMode(activity, false, null);
            return true;
        } else {
            closeVideoCanvas(activity);
            return true;
        }
    }

    /**
     * A TextureView stretches the frame to its full size, so this method letterboxes the video by
     * scaling the view's transform instead of changing its layout. Until the view has been
     * measured it reposts itself to the view's queue and tries again.
     */
    public static void adjustVideoPreviewMatrix(TextureView tv, int rawW, int rawH, int rotation) {
        if (tv == null || rawW <= 0 || rawH <= 0) return;
        int viewW = tv.getWidth();
        int viewH = tv.getHeight();
        if (viewW <= 0 || viewH <= 0) {
            tv.post(() -> adjustVideoPreviewMatrix(tv, rawW, rawH, rotation));
            return;
        }
        // Brings any rotation, including negative values, into 0..359; for example -90 becomes 270
        // and 450 becomes 90.
        int cleanRot = ((rotation % 360) + 360) % 360;
        // At 90 or 270 the shorter side is divided by the longer, treating the picture as
        // portrait; a 1920x1080 buffer at 90 gives 1080/1920 = 0.5625. At other angles it is plain
        // width over height.
        float contentAspect = (cleanRot == 90 || cleanRot == 270) ? (float) Math.min(rawW, rawH) / Math.max(rawW, rawH) : (float) rawW / rawH;
        float viewAspect = (float) viewW / viewH;
        float targetW, targetH;
        // Fit rule: a view wider than the content keeps its full height and narrows the width,
        // otherwise it keeps the full width. Example: a 1080x2400 view (0.45) with 0.5625 content
        // takes the else branch, giving 1080x1920, so the scale is 1.0 across and 0.8 down around
        // the centre.
        if (viewAspect > contentAspect) { targetH = viewH; targetW = viewH * contentAspect; }
        else { targetW = viewW; targetH = viewW / contentAspect; }
        float px = viewW / 2f, py = viewH / 2f;
        Matrix matrix = new Matrix();
        matrix.setScale(targetW / viewW, targetH / viewH, px, py);
        // Only 180 degrees is turned here; for 90 and 270 the aspect above is the only adjustment.
        if (cleanRot == 180) matrix.postRotate(180f, px, py);
        tv.setTransform(matrix);
        tv.invalidate();
    }

    // =========================================================================
    // OPEN VIDEO EDITOR
    // =========================================================================
    public static void openVideoEditor(ChatActivity activity, File sourceVideoFile, boolean isVideoChat, String targetId, String targetName) {
        // Returns without doing anything, and without closing an editor that is already open, when
        // the activity is finishing or destroyed or the source file is missing.
        if (activity == null || activity.isFinishing() || sourceVideoFile == null || !sourceVideoFile.exists()) return;
        if (activity.isDestroyed()) return;
        // Every view and player field is static, so the previous editor is torn down before these
        // fields are overwritten.
        closeVideoCanvas(activity);
        // Clears a send guard left over from an earlier editor so the new send button works.
        isProcessing.set(false);

        currentSourceVideoFile = sourceVideoFile;
        isForVideoChatMode = isVideoChat;
        videoStartTrimMs = 0;
        // This duration, read on the calling thread, gives a first trim end; the background
        // metadata read further down computes it again. Example: a 45 000 ms clip in video chat
        // mode gets 30 000; a read of 0 or less falls back to 30 000 for chat and 60 000
        // otherwise.
        long detectedDur = CameraRecorder.dapatkanDurasiVideoMs(sourceVideoFile);
        if (detectedDur > 0) {
            // Video chat clips are capped at 30 seconds
            videoEndTrimMs = isVideoChat ? Math.min(detectedDur, 30000L) : detectedDur;
        } else {
            videoEndTrimMs = isVideoChat ? 30000L : 60000L;
        }
        isVideoPlayerPrepared = false;
        // Resets the size fields to the defaults so values from the previous video are not used
        // before the new metadata arrives.
        nativeVideoWidth = 720; nativeVideoHeight = 1280; nativeVideoRotation = 0;

        final float density = activity.getResources().getDisplayMetrics().density;
        // The theme flag only picks the send button's background; every toolbar button uses the
        // dark variant.
        final SharedPreferences sp = activity.getSharedPreferences("ThemePrefs", Context.MODE_PRIVATE);
        final boolean isDark = sp.getBoolean("isDark", false);

        // Black cover shown at once while the editor overlay is being prepared
        final ViewGroup activityRootContent = activity.findViewById(android.R.id.content);
        final View quickBlackCover = new View(activity);
        quickBlackCover.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        quickBlackCover.setBackgroundColor(0xFF000000);
        if (activityRootContent != null) {
            activityRootContent.addView(quickBlackCover);
            quickBlackCover.bringToFront();
        }

        FrameLayout rootOverlay = new FrameLayout(activity);
        rootOverlay.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        rootOverlay.setBackgroundColor(0xFF000000);
        // Clickable and focusable so the overlay takes touches on its empty areas instead of
        // letting them reach the chat screen below.
        rootOverlay.setClickable(true); rootOverlay.setFocusable(true);
        // Set before the overlay is attached. The delayed attach compares this field with its own
        // overlay, so a close or a newer open in the meantime makes it skip the attach.
        videoCanvasOverlayView = rootOverlay;

        // =========================================================================
        // RENDER WRAPPER: VIDEO, STICKERS, DRAWING AND TEXT LAYERS
        // =========================================================================
        FrameLayout renderWrapper = new FrameLayout(activity);
        renderWrapper.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        videoCanvasRenderWrapper = renderWrapper; // Wrapper fills the entire screen

        tvBaseVideo = new TextureView(activity);
        FrameLayout.LayoutParams tvLp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        tvLp.gravity = Gravity.CENTER;
        tvBaseVideo.setLayoutParams(tvLp);
        // Marked opaque so the TextureView is composited without blending; the overlay behind it
        // is black anyway.
        tvBaseVideo.setOpaque(true);
        renderWrapper.addView(tvBaseVideo);

        videoOverlayImageCanvasArea = new FrameLayout(activity);
        videoOverlayImageCanvasArea.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        renderWrapper.addView(videoOverlayImageCanvasArea);

        videoDrawingView = new FreehandDrawingView(activity);
        videoDrawingView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Drawing stays off until startFreelineDrawingMode turns it on.
        videoDrawingView.setDrawingEnabled(false);
        renderWrapper.addView(videoDrawingView);

        // Added last so text boxes sit above drawings and stickers, both on screen and in the
        // bitmap flattened at send time.
        videoTextCanvasArea = new FrameLayout(activity);
        videoTextCanvasArea.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        renderWrapper.addView(videoTextCanvasArea);

        rootOverlay.addView(renderWrapper);

        // Hardware layer for the drawing view where the device supports it
        try { if (videoDrawingView != null) { if(DeviceCapabilityHelper.shouldUseHardwareLayer(activity)){videoDrawingView.setLayerType(View.LAYER_TYPE_HARDWARE, null);}else{videoDrawingView.setLayerType(View.LAYER_TYPE_NONE, null);} } } catch (Throwable ignored) {}

        // --- TOP TOOLBAR ---
        final LinearLayout topToolbar = new LinearLayout(activity);
        topToolbar.setOrientation(LinearLayout.HORIZONTAL);
        topToolbar.setGravity(Gravity.CENTER_VERTICAL);
        topToolbar.setPadding((int)(12 * density), (int)(14 * density), (int)(12 * density), (int)(8 * density));
        topToolbar.setBackground(AppPanels.getFlatGlass(activity, true));
        FrameLayout.LayoutParams topLp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        topLp.gravity = Gravity.TOP; topToolbar.setLayoutParams(topLp);
        videoEditorTopToolbar = topToolbar;

        // Sizes are converted from dp to pixels; at a density of 2.0 the buttons are 80 px square
        // with 23 px of inner padding.
        int iconBtnDim = (int)(40 * density);
        int padInner = (int)(11.5f * density);

        // One LayoutParams object is shared by all four toolbar buttons, so a change to it affects
        // each of them.
        LinearLayout.LayoutParams btnLp = new LinearLayout.LayoutParams(iconBtnDim, iconBtnDim);
        btnLp.setMargins((int)(3.5f * density), 0, (int)(3.5f * density), 0);

        // Close button
        ImageButton btnCancel = new ImageButton(activity);
        btnCancel.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        btnCancel.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        btnCancel.setBackground(GlassDialog.get3DBlueButtonDrawable(activity, true));
        btnCancel.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        btnCancel.setPadding(padInner, padInner, padInner, padInner);
        btnCancel.setLayoutParams(btnLp);
        btnCancel.setOnClickListener(v -> closeVideoCanvas(activity));
        topToolbar.addView(btnCancel);

        View spacerTop = new View(activity);
        // A zero-width spacer with weight 1 takes the free space, pushing the close button to the
        // left edge and the edit buttons to the right.
        topToolbar.addView(spacerTop, new LinearLayout.LayoutParams(0, 1, 1f));

        // Add text button
        ImageButton btnAddText = new ImageButton(activity);
        btnAddText.setImageResource(android.R.drawable.ic_menu_edit);
        btnAddText.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        btnAddText.setBackground(ThemeHelper.get3DBlueCircleDrawable(activity, true));
        btnAddText.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        btnAddText.setPadding(padInner, padInner, padInner, padInner);
        btnAddText.setLayoutParams(btnLp);
        // Each tap tries to add one more text box, which is refused with a notice at the
        // per-device limit, and opens text editing for it.
        btnAddText.setOnClickListener(v -> spawnDraggableText(activity));
        topToolbar.addView(btnAddText);

        // Freeline drawing button
        ImageButton btnAddFreeline = new ImageButton(activity);
        btnAddFreeline.setImageDrawable(StatusCanvasDialogHelper.getAddFreelineVectorDrawable(activity, Color.WHITE));
        btnAddFreeline.setBackground(ThemeHelper.get3DBlueCircleDrawable(activity, true));
        btnAddFreeline.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        btnAddFreeline.setPadding(padInner, padInner, padInner, padInner);
        btnAddFreeline.setLayoutParams(btnLp);
        btnAddFreeline.setOnClickListener(v -> {
            // The drawing view's current settings seed the dialog; if it is gone, 1 dp, a fixed
            // fallback colour and pattern 0 are used instead.
            final float curWidth = videoDrawingView != null ? videoDrawingView.getStrokeWidth() : 1.0f * density;
            final int curColor = videoDrawingView != null ? videoDrawingView.getStrokeColor() : 0xFFFF0000;
            final int curPattern = videoDrawingView != null ? videoDrawingView.getPatternType() : 0;
            // The dialog's callback enters drawing mode with the chosen width in pixels, colour
            // and pattern; the top toolbar is passed in so drawing mode can hide it and restore it
            // later.
            StatusCanvasDialogHelper.showFreelineConfigDialog(activity, curWidth, curColor, curPattern, (widthPx, color, patternType) -> {
                startFreelineDrawingMode(activity, topToolbar, widthPx, color, patternType);
            });
        });
        topToolbar.addView(btnAddFreeline);

        // Overlay image button
        ImageButton btnAddOverlayImage = new ImageButton(activity);
        btnAddOverlayImage.setImageDrawable(StatusCanvasDialogHelper.getAddPhotoVectorDrawable(activity, Color.WHITE));
        btnAddOverlayImage.setBackground(ThemeHelper.get3DBlueCircleDrawable(activity, true));
        btnAddOverlayImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        btnAddOverlayImage.setPadding(padInner, padInner, padInner, padInner);
        btnAddOverlayImage.setLayoutParams(btnLp);
        btnAddOverlayImage.setOnClickListener(v -> {
            // Flag raised while the file picker is open; the callback lowers it before it looks at
            // the result, so a null or missing file still clears it.
            ChatActivity.isExternalIntentActive = true;
            UIManager.openFilePicker(activity, "IMAGE", "Select Image to Add as Overlay", imgFile -> {
                ChatActivity.isExternalIntentActive = false;
                if (imgFile != null && imgFile.exists()) {
                    spawnDraggableOverlayImage(activity, imgFile);
                }
            });
        });
        topToolbar.addView(btnAddOverlayImage);

        rootOverlay.addView(topToolbar);

        // --- BOTTOM TRAY ---
        final LinearLayout bottomTray = new LinearLayout(activity);
        bottomTray.setOrientation(LinearLayout.HORIZONTAL);
        bottomTray.setGravity(Gravity.CENTER_VERTICAL);
        bottomTray.setPadding((int)(12 * density), (int)(10 * density), (int)(12 * density), (int)(10 * density));
        bottomTray.setBackground(AppPanels.getShadowGlassMenuBg(activity, true));
        FrameLayout.LayoutParams botLp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        botLp.gravity = Gravity.BOTTOM; bottomTray.setLayoutParams(botLp);
        videoEditorBottomTray = bottomTray;

        final EditText etCaption = new EditText(activity);
        etCaption.setHint("Add a caption (optional)...");
        etCaption.setTextColor(Color.WHITE);
        etCaption.setHintTextColor(Color.parseColor("#94A3B8"));
        etCaption.setTextSize(14f);
        etCaption.setMaxLines(3);
        etCaption.setBackground(null);
        etCaption.setPadding((int)(8 * density), (int)(6 * density), (int)(8 * density), (int)(6 * density));
        // Enable copy/format actions on the caption
        ChatDialogManager.enableRichTextContextActions(activity, etCaption);
        // Zero width with weight 1 makes the caption take all the space to the left of the send
        // button.
        bottomTray.addView(etCaption, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

        final ImageButton btnSendVideo = new ImageButton(activity);
        btnSendVideo.setImageResource(android.R.drawable.ic_menu_send);
        btnSendVideo.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        btnSendVideo.setBackground(ThemeHelper.get3DBlueCircleDrawable(activity, isDark));
        btnSendVideo.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        btnSendVideo.setPadding((int)(11 * density), (int)(11 * density), (int)(11 * density), (int)(11 * density));

        int sendDim = (int)(44 * density);
        btnSendVideo.setLayoutParams(new LinearLayout.LayoutParams(sendDim, sendDim));
        btnSendVideo.setOnClickListener(v -> {
            // Ignores taps while a send is being set up; the send method claims the guard itself.
            if (isProcessing.get()) return;
            // The caption goes through ChatTextHelper.toHtmlSafe and is trimmed; the result
            // becomes the caption field in every payload of this message.
            String captionText = ChatTextHelper.toHtmlSafe(etCaption.getText()).trim();
            executeInstantBackgroundTransmitVideo(activity, sourceVideoFile, isVideoChat, targetId, captionText, etCaption);
        });
        bottomTray.addView(btnSendVideo);

        rootOverlay.addView(bottomTray);

        final ViewGroup rootContent = activity.findViewById(android.R.id.content);
        if (rootContent != null) {
            // Attach the overlay after a short delay; the black cover is removed either way
            rootContent.postDelayed(() -> {
                try {
                    // The overlay is attached only if it is still the current one and the activity
                    // is alive, so a close or a second open during the 150 ms delay drops this
                    // overlay. The video surface is wired only after attachment, because a
                    // TextureView gets its SurfaceTexture only once it is attached to a window.
                    if (videoCanvasOverlayView == rootOverlay && !activity.isFinishing() && !activity.isDestroyed()) {
                        rootContent.addView(rootOverlay);
                        rootOverlay.bringToFront();
                        setupBaseVideoSurface(activity);
                    }
                } catch (Throwable th) {
                    Log.e("ChatVideoCanvas", "addView failed: " + th.getMessage(), th);
                } finally {
                    try {
                        // Runs in finally, so the cover is removed whether the attach happened,
                        // was skipped or threw, and it cannot stay over the chat.
                        if (quickBlackCover != null && quickBlackCover.getParent() != null) {
                            ((ViewGroup) quickBlackCover.getParent()).removeView(quickBlackCover);
                        }
                    } catch (Throwable ignored) {}
                }
            }, 150L);
        } else {
            // Clean up immediately if rootContent is missing
            try {
                if (quickBlackCover != null && quickBlackCover.getParent() != null) {
                    ((ViewGroup) quickBlackCover.getParent()).removeView(quickBlackCover);
                }
            } catch (Throwable ignored) {}
        }

        // Read video metadata in the background and adjust the preview afterwards
        videoRenderExecutor.submit(() -> {
            // Duration defaults to 30 000 ms when the key is missing. If anything throws, the size
            // fields fall back to their defaults but whatever duration was already read is kept.
            long detectedDuration = 30000L;
            android.media.MediaMetadataRetriever retriever = null;
            FileInputStream fisMeta = null;
            try {
                retriever = new android.media.MediaMetadataRetriever();
                // Reads through a FileInputStream's descriptor; the retriever and the stream are
                // both released in finally on every outcome.
                fisMeta = new FileInputStream(sourceVideoFile);
                retriever.setDataSource(fisMeta.getFD());
                String durStr = retriever.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_DURATION);
                if (durStr != null) detectedDuration = Long.parseLong(durStr);
                String wStr = retriever.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                String hStr = retriever.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                String rotStr = retriever.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
                nativeVideoWidth = wStr != null ? Integer.parseInt(wStr) : 720;
                nativeVideoHeight = hStr != null ? Integer.parseInt(hStr) : 1280;
                // Rotation is normalised into 0..359, the range the preview matrix and the
                // send-side checks compare against.
                nativeVideoRotation = rotStr != null ? ((Integer.parseInt(rotStr) % 360) + 360) % 360 : 0;
            } catch (Throwable ignored) {
                nativeVideoWidth = 720; nativeVideoHeight = 1280; nativeVideoRotation = 0;
            } finally {
                if (retriever != null) {
                    try { retriever.release(); } catch (Throwable ignored) {}
                }
                if (fisMeta != null) {
                    try { fisMeta.close(); } catch (Throwable ignored) {}
                }
            }
            
            if (isVideoChat) {
                // Recomputes the trim end from the duration just read, overwriting the value set
                // on the calling thread. Example: 45 000 ms in chat mode gives min(45 000, 30 000)
                // = 30 000; an unknown duration keeps 30 000.
                videoEndTrimMs = Math.min(detectedDuration > 0 ? detectedDuration : 30000L, 30000L);
            } else {
                videoEndTrimMs = detectedDuration > 0 ? detectedDuration : 60000L;
            }
            // Final copies for the UI lambda. The matrix is applied here only if the surface
            // already exists; otherwise the surface listener applies it from the same fields once
            // the texture appears.
            final int finalNativeW = nativeVideoWidth, finalNativeH = nativeVideoHeight, finalRotation = nativeVideoRotation;
            activity.runOnUiThread(() -> {
                if (tvBaseVideo != null && tvBaseVideo.isAvailable() && finalNativeW > 0 && finalNativeH > 0) {
                    adjustVideoPreviewMatrix(tvBaseVideo, finalNativeW, finalNativeH, finalRotation);
                }
            });
        });
    }

    /**
     * Links the TextureView to a MediaPlayer and starts the trim loop; it is called from the
     * delayed attach on the main thread. When the texture appears for the first time, a player is
     * created and prepared on the render executor. When it is recreated later, the existing player
     * only gets the new output surface.
     */
    private static void setupBaseVideoSurface(ChatActivity activity) {
        if (tvBaseVideo == null || currentSourceVideoFile == null) return;
        tvBaseVideo.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                // A new SurfaceTexture makes any earlier Surface wrapper useless, so that wrapper
                // is released before the new one is made.
                if (videoPlayerSurface != null) {
                    try { videoPlayerSurface.release(); } catch (Throwable ig) {}
                    videoPlayerSurface = null;
                }
                videoPlayerSurface = new Surface(surface);
                // Runs on the render executor behind the metadata task submitted earlier in
                // openVideoEditor, so the rotation and size fields from the metadata read are
                // filled by the time this player is built.
                videoRenderExecutor.submit(() -> {
                    // Player is set up on the render executor and prepared asynchronously
                    if (videoPlayer == null) {
                        videoPlayer = new MediaPlayer();
                        try {
                            // Close any stale stream before opening a new one
                            if (currentVideoFis != null) {
                                try { currentVideoFis.close(); } catch (Throwable ignored) {}
                                currentVideoFis = null;
                            }
                            // The stream stays open after setDataSource and is kept in a field so
                            // its descriptor stays valid after this task ends.
                            currentVideoFis = new FileInputStream(currentSourceVideoFile);
                            videoPlayer.setDataSource(currentVideoFis.getFD());
                            videoPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                            // The surface may already be released or invalid
                            if (videoPlayerSurface != null && videoPlayerSurface.isValid()) {
                                videoPlayer.setSurface(videoPlayerSurface);
                            }
                            // On prepare it marks the player ready, adopts the decoder's frame
                            // size when positive (rotation still comes from metadata), refits the
                            // preview on the view's thread, then seeks to the trim start and plays
                            // once without looping; the loop handles repetition.
                            videoPlayer.setOnPreparedListener(mp -> {
                                try {
                                    isVideoPlayerPrepared = true;
                                    int vw = mp.getVideoWidth(), vh = mp.getVideoHeight();
                                    if (vw > 0 && vh > 0) { nativeVideoWidth = vw; nativeVideoHeight = vh; }
                                    tvBaseVideo.post(() -> adjustVideoPreviewMatrix(tvBaseVideo, nativeVideoWidth, nativeVideoHeight, nativeVideoRotation));
                                    mp.setLooping(false); mp.seekTo((int) videoStartTrimMs); mp.start();
                                } catch (Throwable ignored) {}
                            });
                            // Returning true marks the error as handled, so the player does not
                            // also report completion; clearing readiness makes the loop and mode
                            // switches leave the player alone.
                            videoPlayer.setOnErrorListener((mp, what, extra) -> {
                                isVideoPlayerPrepared = false;
                                Log.e(TAG, "MediaPlayer error: what=" + what + ", extra=" + extra);
                                return true;
                            });
                            // Preparation runs asynchronously, so this task ends here and the
                            // prepared listener finishes the setup.
                            videoPlayer.prepareAsync();
                        } catch (Throwable t) {
                            Log.e(TAG, "Video player init error: " + t.getMessage());
                            isVideoPlayerPrepared = false;
                        }
                    } else {
                        // Existing player after the texture was recreated: only the output surface
                        // is swapped and the preview refitted; readiness and playback position are
                        // left as they are.
                        try {
                            if (videoPlayerSurface != null && videoPlayerSurface.isValid()) {
                                videoPlayer.setSurface(videoPlayerSurface);
                            }
                            tvBaseVideo.post(() -> adjustVideoPreviewMatrix(tvBaseVideo, nativeVideoWidth, nativeVideoHeight, nativeVideoRotation));
                        } catch (Throwable ig) {}
                    }
                });
            }
            @Override public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                // Refits whenever the view changes size, using the latest size and rotation
                // fields.
                tvBaseVideo.post(() -> adjustVideoPreviewMatrix(tvBaseVideo, nativeVideoWidth, nativeVideoHeight, nativeVideoRotation));
            }
            @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                // Readiness is cleared and the player detached before the Surface it draws into is
                // released. Returning true tells the TextureView to release the SurfaceTexture
                // itself.
                isVideoPlayerPrepared = false;
                if (videoPlayer != null) { try { videoPlayer.setSurface(null); } catch (Throwable ig) {} }
                if (videoPlayerSurface != null) { try { videoPlayerSurface.release(); } catch (Throwable ig) {} videoPlayerSurface = null; }
                return true;
            }
            @Override public void onSurfaceTextureUpdated(SurfaceTexture surface) {}
        });
        // The loop starts at once; until the player is prepared and playing, each tick only
        // reschedules itself.
        startVideoPlaybackLoop();
    }

    /**
     * Polls every 350 ms on the main thread and jumps back to the trim start when the position is
     * past the trim end or before the start, which replays the trimmed window in a loop. Example:
     * with a 2 000 to 8 000 ms window, a position of 8 100 seeks to 2 000 and starts again.
     * Because of the polling interval, playback can run up to about 350 ms past the end.
     */
    private static void startVideoPlaybackLoop() {
        // Stopping first ensures that only one loop runnable is queued.
        stopVideoPlaybackLoop();
        loopRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    if (isVideoPlayerPrepared && videoPlayer != null && videoPlayer.isPlaying()) {
                        int curPos = videoPlayer.getCurrentPosition();
                        if (curPos >= videoEndTrimMs || curPos < videoStartTrimMs) {
                            videoPlayer.seekTo((int) videoStartTrimMs);
                            videoPlayer.start();
                        }
                    }
                } catch (Throwable ignored) {}
                // Reschedules even after an exception, so the loop keeps running until
                // stopVideoPlaybackLoop clears the handler.
                loopHandler.postDelayed(this, 350L);
            }
        };
        loopHandler.post(loopRunnable);
    }

    private static void stopVideoPlaybackLoop() {
        // A null token removes every callback and message on this handler, including the tick
        // already scheduled.
        loopHandler.removeCallbacksAndMessages(null);
        loopRunnable = null;
    }

    // =========================================================================
    // EDITING CONTROLS
    // =========================================================================
    private static void startFreelineDrawingMode(ChatActivity activity, LinearLayout topToolbar, float widthPx, int color, int patternType) {
        // Drawing mode hides both main toolbars, pauses playback, applies the stroke settings,
        // turns drawing on and shows a bar with undo, clear, cancel and done. Any earlier drawing
        // bar is removed first, so only one exists.
        if (videoDrawingView == null || videoCanvasOverlayView == null) return;
        final float density = activity.getResources().getDisplayMetrics().density;
        if (topToolbar != null) topToolbar.setVisibility(View.GONE);
        if (videoEditorBottomTray != null) videoEditorBottomTray.setVisibility(View.GONE);
        if (isVideoPlayerPrepared && videoPlayer != null && videoPlayer.isPlaying()) { try { videoPlayer.pause(); } catch (Throwable ignored){} }
        videoDrawingView.setStrokeConfig(widthPx, color, patternType);
        videoDrawingView.setDrawingEnabled(true);
        if (floatingDrawingBar != null && floatingDrawingBar.getParent() != null) { ((ViewGroup)floatingDrawingBar.getParent()).removeView(floatingDrawingBar); floatingDrawingBar = null; }
        final LinearLayout drawingBar = new LinearLayout(activity);
        drawingBar.setOrientation(LinearLayout.HORIZONTAL);
        drawingBar.setGravity(Gravity.CENTER_VERTICAL);
        drawingBar.setPadding((int)(14 * density), (int)(10 * density), (int)(14 * density), (int)(10 * density));
        drawingBar.setBackground(AppPanels.getFlatGlass(activity, true));
        FrameLayout.LayoutParams barLp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        barLp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL; barLp.bottomMargin = (int)(22 * density);
        drawingBar.setLayoutParams(barLp);
        int iconBtnDim = (int)(42 * density);
        // The four buttons are 42 dp square with 5 dp side margins and share one LayoutParams
        // object.
        LinearLayout.LayoutParams btnLp = new LinearLayout.LayoutParams(iconBtnDim, iconBtnDim);
        btnLp.setMargins((int)(5 * density), 0, (int)(5 * density), 0);
        Button btnUndo = new Button(activity);
        btnUndo.setText("↺"); btnUndo.setTextSize(18f); btnUndo.setTypeface(Typeface.DEFAULT_BOLD); btnUndo.setTextColor(Color.WHITE);
        btnUndo.setBackground(ThemeHelper.get3DBlueCircleDrawable(activity, true)); btnUndo.setLayoutParams(btnLp);
        btnUndo.setOnClickListener(vUndo -> { if (videoDrawingView != null) videoDrawingView.undoLastStroke(); });
        drawingBar.addView(btnUndo);
        Button btnClear = new Button(activity);
        btnClear.setText("🗑"); btnClear.setTextSize(16f); btnClear.setTextColor(Color.WHITE);
        btnClear.setBackground(ThemeHelper.get3DBlueCircleDrawable(activity, true)); btnClear.setLayoutParams(btnLp);
        btnClear.setOnClickListener(vClear -> { if (videoDrawingView != null) videoDrawingView.clearAllStrokes(); });
        drawingBar.addView(btnClear);
        Button btnCancelDraw = new Button(activity);
        btnCancelDraw.setText("✕"); btnCancelDraw.setTextSize(16f); btnCancelDraw.setTypeface(Typeface.DEFAULT_BOLD); btnCancelDraw.setTextColor(Color.WHITE);
        btnCancelDraw.setBackground(ContactPanelManager.get3DRedCircleDrawable(activity)); btnCancelDraw.setLayoutParams(btnLp);
        // Leaves drawing mode, which removes the bar and resumes a prepared player, then shows the
        // main toolbars again.
        btnCancelDraw.setOnClickListener(vCancel -> {
            stopFreelineDrawingMode(activity, false); if (topToolbar != null) topToolbar.setVisibility(View.VISIBLE); if (videoEditorBottomTray != null) videoEditorBottomTray.setVisibility(View.VISIBLE);
        });
        drawingBar.addView(btnCancelDraw);
        Button btnDoneDraw = new Button(activity);
        btnDoneDraw.setText("✓"); btnDoneDraw.setTextSize(18f); btnDoneDraw.setTypeface(Typeface.DEFAULT_BOLD); btnDoneDraw.setTextColor(Color.WHITE);
        btnDoneDraw.setBackground(ContactPanelManager.get3DGreenCircleDrawable(activity)); btnDoneDraw.setLayoutParams(btnLp);
        btnDoneDraw.setOnClickListener(vDone -> {
            stopFreelineDrawingMode(activity, true); if (topToolbar != null) topToolbar.setVisibility(View.VISIBLE); if (videoEditorBottomTray != null) videoEditorBottomTray.setVisibility(View.VISIBLE);
        });
        drawingBar.addView(btnDoneDraw);
        floatingDrawingBar = drawingBar;
        // The bar is added to the root overlay rather than the render wrapper, so the send path
        // never draws it into the clip.
        videoCanvasOverlayView.addView(drawingBar);
        drawingBar.bringToFront();
        GlassDialog.showTransientInfo(activity, "Freeline active. Draw freely on your video.");
    }

    /**
     * Turns drawing off, removes the drawing bar, shows the main toolbars and resumes playback.
     * Strokes drawn so far are kept; only undo and clear remove them.
     */
    private static void stopFreelineDrawingMode(ChatActivity activity, boolean commitChanges) {
        if (videoDrawingView != null) videoDrawingView.setDrawingEnabled(false);
        if (floatingDrawingBar != null && floatingDrawingBar.getParent() != null) { ((ViewGroup)floatingDrawingBar.getParent()).removeView(floatingDrawingBar); floatingDrawingBar = null; }
        if (videoCanvasOverlayView != null) { if (videoEditorTopToolbar != null) videoEditorTopToolbar.setVisibility(View.VISIBLE); if (videoEditorBottomTray != null) videoEditorBottomTray.setVisibility(View.VISIBLE); }
        // Playback resumes whenever the player is prepared and not playing, whether or not it was
        // playing before the mode began.
        if (isVideoPlayerPrepared && videoPlayer != null && !videoPlayer.isPlaying()) { try { videoPlayer.start(); } catch (Throwable ignored){} }
    }

    /**
     * Text editing for one box hides the main toolbars, pauses playback and shows a bar with
     * alignment, background, format, cancel and done. currentTextBgColor is the box's one-element
     * holder, also captured by the box's touch handler, so the background chosen here carries over
     * to later edit sessions of the same box.
     */
    private static void startTextEditingMode(ChatActivity activity, FrameLayout textBoxHolder, StatusCanvasDialogHelper.StoryHighlightEditText et, int[] currentTextBgColor) {
        if (videoCanvasOverlayView == null) return;
        final float density = activity.getResources().getDisplayMetrics().density;
        SharedPreferences sp = activity.getSharedPreferences("ThemePrefs", Context.MODE_PRIVATE);
        boolean isDark = sp.getBoolean("isDark", false);

        if (videoEditorTopToolbar != null) videoEditorTopToolbar.setVisibility(View.GONE);
        if (videoEditorBottomTray != null) videoEditorBottomTray.setVisibility(View.GONE);
        if (isVideoPlayerPrepared && videoPlayer != null && videoPlayer.isPlaying()) { try { videoPlayer.pause(); } catch (Throwable ignored){} }
        if (floatingTextBar != null && floatingTextBar.getParent() != null) { ((ViewGroup)floatingTextBar.getParent()).removeView(floatingTextBar); floatingTextBar = null; }

        final LinearLayout textBar = new LinearLayout(activity);
        textBar.setOrientation(LinearLayout.HORIZONTAL);
        textBar.setGravity(Gravity.CENTER_VERTICAL);
        textBar.setPadding((int)(10 * density), (int)(8 * density), (int)(10 * density), (int)(8 * density));
        textBar.setBackground(AppPanels.getFlatGlass(activity, true));

        FrameLayout.LayoutParams barLp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        barLp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        barLp.bottomMargin = (int)(22 * density);
        textBar.setLayoutParams(barLp);

        int iconBtnDim = (int)(38 * density);
        int padBtn = (int)(7.5f * density);
        LinearLayout.LayoutParams btnLp = new LinearLayout.LayoutParams(iconBtnDim, iconBtnDim);
        btnLp.setMargins((int)(3.5f * density), 0, (int)(3.5f * density), 0);

        final int[] currentAlignmentState = { 1 };
        // The starting alignment comes from the horizontal gravity bits (mask 0x7): left gives 0,
        // right gives 2, and anything else, including centre, gives 1.
        final int currentGravity = et.getGravity() & 0x00000007;
        if (currentGravity == Gravity.LEFT || currentGravity == Gravity.START) {
            currentAlignmentState[0] = 0;
        } else if (currentGravity == Gravity.RIGHT || currentGravity == Gravity.END) {
            currentAlignmentState[0] = 2;
        } else {
            currentAlignmentState[0] = 1;
        }

        // 1. Alignment button, cycles left -> center -> right
        ImageButton btnAlignCycle = new ImageButton(activity);
        btnAlignCycle.setImageDrawable(MediaEditingIcons.getTextAlignCycleVectorDrawable(activity, Color.WHITE, currentAlignmentState[0]));
        btnAlignCycle.setBackground(ThemeHelper.get3DBlueCircleDrawable(activity, true));
        btnAlignCycle.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        btnAlignCycle.setPadding(padBtn, padBtn, padBtn, padBtn);
        btnAlignCycle.setLayoutParams(btnLp);
        btnAlignCycle.setOnClickListener(v -> {
            // Cycles 0, 1, 2, 0; gravity and text alignment are set together so the whole field
            // and its lines both follow the new state.
            currentAlignmentState[0] = (currentAlignmentState[0] + 1) % 3;
            if (currentAlignmentState[0] == 0) {
                et.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                et.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
            } else if (currentAlignmentState[0] == 1) {
                et.setGravity(Gravity.CENTER);
                et.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            } else {
                et.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                et.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
            }
            btnAlignCycle.setImageDrawable(MediaEditingIcons.getTextAlignCycleVectorDrawable(activity, Color.WHITE, currentAlignmentState[0]));
            et.requestLayout();
            et.invalidate();
        });
        textBar.addView(btnAlignCycle);

        // 2. Text background button: tap cycles presets, long press opens a color picker
        ImageButton btnTextBg = new ImageButton(activity);
        btnTextBg.setImageDrawable(MediaEditingIcons.getTextBackgroundVectorDrawable(activity, Color.WHITE));
        btnTextBg.setBackground(ThemeHelper.get3DBlueCircleDrawable(activity, true));
        btnTextBg.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        btnTextBg.setPadding(padBtn, padBtn, padBtn, padBtn);
        btnTextBg.setLayoutParams(btnLp);
        btnTextBg.setOnClickListener(v -> {
            // A tap moves to the preset after the current colour; when the current colour is not a
            // preset, such as one from the long-press picker, it starts again at index 0, the
            // transparent entry. From the last preset, (6 + 1) % 7 wraps back to 0.
            int[] bgPresets = {
                0x00000000,
                Color.parseColor("#FF000000"),
                Color.parseColor("#FFFFFFFF"),
                Color.parseColor("#FFEF4444"),
                Color.parseColor("#FF10B981"),
                Color.parseColor("#FF0070F3"),
                Color.parseColor("#FF8B5CF6")
            };
            int nextIdx = 0;
            for (int i = 0; i < bgPresets.length; i++) {
                if (bgPresets[i] == currentTextBgColor[0]) {
                    nextIdx = (i + 1) % bgPresets.length;
                    break;
                }
            }
            currentTextBgColor[0] = bgPresets[nextIdx];
            // The white preset switches the text to black; any other preset turns black text back
            // to white and leaves other text colours alone.
            if (currentTextBgColor[0] == Color.parseColor("#FFFFFFFF")) {
                et.setTextColor(Color.BLACK);
            } else if (et.getCurrentTextColor() == Color.BLACK) {
                et.setTextColor(Color.WHITE);
            }
            et.setStoryHighlightColor(currentTextBgColor[0]);
        });
        btnTextBg.setOnLongClickListener(v -> {
            StatusCanvasDialogHelper.showRGBColorPickerDialog(activity, "Pick Text Background Color", color -> {
                // The picked colour is rebuilt from its RGB parts so it is fully opaque, except 0,
                // which stays transparent. Unlike the presets, it does not change the text colour.
                final int solidColor = (color != 0) ? Color.rgb(Color.red(color), Color.green(color), Color.blue(color)) : 0;
                currentTextBgColor[0] = solidColor;
                et.setStoryHighlightColor(solidColor);
            });
            return true;
        });
        textBar.addView(btnTextBg);

        // 3. Text format button
        ImageButton btnFormat = new ImageButton(activity);
        // Tries AppCompatResources first, then ContextCompat if that throws, and finally lets the
        // ImageButton resolve the resource id itself.
        Drawable sandwichDrawable = null;
        try {
            sandwichDrawable = AppCompatResources.getDrawable(activity, R.drawable.ic_sandwich);
        } catch (Throwable e) {
            try {
                sandwichDrawable = ContextCompat.getDrawable(activity, R.drawable.ic_sandwich);
            } catch (Throwable e2) {}
        }
        if (sandwichDrawable != null) {
            btnFormat.setImageDrawable(sandwichDrawable);
        } else {
            btnFormat.setImageResource(R.drawable.ic_sandwich);
        }
        btnFormat.setBackground(ThemeHelper.get3DBlueCircleDrawable(activity, true));
        btnFormat.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        btnFormat.setPadding(padBtn, padBtn, padBtn, padBtn);
        btnFormat.setLayoutParams(btnLp);
        btnFormat.setOnClickListener(v -> {
            StatusCanvasDialogHelper.showTextFormatCustomDialog(activity, et, null);
        });
        textBar.addView(btnFormat);

        // Cancel & Done Buttons
        ImageButton btnCancel = new ImageButton(activity);
        btnCancel.setImageDrawable(MediaEditingIcons.getActionCloseVectorDrawable(activity, Color.WHITE));
        btnCancel.setBackground(ContactPanelManager.get3DRedCircleDrawable(activity));
        btnCancel.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        btnCancel.setPadding(padBtn, padBtn, padBtn, padBtn);
        btnCancel.setLayoutParams(btnLp);
        // Cancel removes the box only when its text is blank; done keeps the box even when it is
        // blank.
        btnCancel.setOnClickListener(v -> stopTextEditingMode(activity, false, textBoxHolder));
        textBar.addView(btnCancel);

        ImageButton btnDone = new ImageButton(activity);
        btnDone.setImageDrawable(MediaEditingIcons.getActionCheckVectorDrawable(activity, Color.WHITE));
        btnDone.setBackground(ContactPanelManager.get3DGreenCircleDrawable(activity));
        btnDone.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        btnDone.setPadding(padBtn, padBtn, padBtn, padBtn);
        btnDone.setLayoutParams(btnLp);
        btnDone.setOnClickListener(v -> stopTextEditingMode(activity, true, textBoxHolder));
        textBar.addView(btnDone);

        floatingTextBar = textBar;
        videoCanvasOverlayView.addView(textBar);
        textBar.bringToFront();
        // Editing is switched on, the field takes focus and the soft keyboard is requested
        // implicitly.
        et.setEditingActive(true);
        et.requestFocus();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (imm != null) imm.showSoftInput(et, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Leaving text editing hides the keyboard, takes the field out of editing, removes the box
     * when cancelled with blank text, removes the text bar, shows the main toolbars and resumes a
     * prepared, paused player. A null holder, as passed by back handling, skips the per-box step.
     */
    private static void stopTextEditingMode(ChatActivity activity, boolean commit, FrameLayout textBoxHolder) {
        try {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            if (imm != null && activity.getCurrentFocus() != null) imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        } catch (Throwable ignored) {}
        if (textBoxHolder != null) {
            // Finds the field by the tag spawnDraggableText gives it.
            View etView = textBoxHolder.findViewWithTag("tag_edittext");
            if (etView instanceof StatusCanvasDialogHelper.StoryHighlightEditText) {
                StatusCanvasDialogHelper.StoryHighlightEditText et = (StatusCanvasDialogHelper.StoryHighlightEditText) etView;
                et.setEditingActive(false); et.clearFocus();
                // The box is removed from both the layer and textBoxes so the count used for the
                // limit and for hasText matches the screen.
                if (!commit && et.getText().toString().trim().isEmpty()) { if (videoTextCanvasArea != null) videoTextCanvasArea.removeView(textBoxHolder); textBoxes.remove(textBoxHolder); }
            }
        }
        if (floatingTextBar != null && floatingTextBar.getParent() != null) { ((ViewGroup)floatingTextBar.getParent()).removeView(floatingTextBar); floatingTextBar = null; }
        if (videoCanvasOverlayView != null) { if (videoEditorTopToolbar != null) videoEditorTopToolbar.setVisibility(View.VISIBLE); if (videoEditorBottomTray != null) videoEditorBottomTray.setVisibility(View.VISIBLE); }
        if (isVideoPlayerPrepared && videoPlayer != null && !videoPlayer.isPlaying()) { try { videoPlayer.start(); } catch (Throwable ignored){} }
    }

    /**
     * Adds a centred text box that opens for editing straight away and has its own gestures: pinch
     * scales it between 0.4 and 3.5, two fingers rotate it, a 400 ms long press arms dragging, and
     * a plain tap reopens the editor. The limit is 3 boxes when isLowEndDevice reports true and 8
     * otherwise.
     */
    private static void spawnDraggableText(ChatActivity activity) {
        if (videoTextCanvasArea == null) return;
        int maxTexts = DeviceCapabilityHelper.isLowEndDevice(activity) ? 3 : 8;
        if (textBoxes.size() >= maxTexts) { GlassDialog.showTransientInfo(activity, "Maximum " + maxTexts + " texts reached on this device."); return; }
        float density = activity.getResources().getDisplayMetrics().density;
        // The system touch slop is the distance under which a movement still counts as a tap; here
        // it both cancels a pending long press and tells taps apart from drags.
        float touchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();
        final FrameLayout box = new FrameLayout(activity);
        box.setBackground(null); box.setClipChildren(false); box.setClipToPadding(false);
        // One-element arrays give the lambdas and the anonymous listener mutable state that
        // belongs to this box only.
        final int[] currentTextBgColor = {0x00000000};
        final StatusCanvasDialogHelper.StoryHighlightEditText et = new StatusCanvasDialogHelper.StoryHighlightEditText(activity);
        et.setTag("tag_edittext"); et.setHint("Type text..."); et.setTextColor(Color.WHITE); et.setTextSize(22f);
        et.setSingleLine(false); et.setMaxLines(8); et.setGravity(Gravity.CENTER); et.setStoryHighlightColor(currentTextBgColor[0]);
        et.setPadding((int)(12 * density), (int)(8 * density), (int)(12 * density), (int)(8 * density));
        FrameLayout.LayoutParams etParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        etParams.gravity = Gravity.CENTER; et.setLayoutParams(etParams); box.addView(et);
        FrameLayout.LayoutParams boxLp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        boxLp.gravity = Gravity.CENTER; box.setLayoutParams(boxLp);
        
        // Two-finger rotation state
        final float[] initialFingerAngle = {0f};
        // True while a second finger is down; it blocks the long-press drag and the tap, and is
        // reset by the next down, by a pointer lift, by the final lift or by cancel.
        final boolean[] isMultiTouchActive = {false};
        
        // Long-press drag state
        final boolean[] isLongPressDragging = {false};
        final float[] touchDownX = {0f};
        final float[] touchDownY = {0f};
        
        final Handler longPressHandler = new Handler(Looper.getMainLooper());
        // Fires 400 ms after the first finger goes down unless movement beyond slop, a second
        // finger, the lift or a cancel removes it first; it then arms dragging and gives haptic
        // feedback.
        final Runnable longPressRunnable = () -> {
            if (!isMultiTouchActive[0]) {
                isLongPressDragging[0] = true;
                box.performHapticFeedback(android.view.HapticFeedbackConstants.LONG_PRESS);
                GlassDialog.showTransientInfo(activity, "Drag to reposition text");
            }
        };

        // Pinch scales the text box
        final ScaleGestureDetector textScaleDetector = new ScaleGestureDetector(activity, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override public boolean onScale(ScaleGestureDetector detector) {
                float factor = detector.getScaleFactor();
                box.setPivotX(box.getWidth() / 2f); box.setPivotY(box.getHeight() / 2f);
                // Scale is held within 0.4 to 3.5; a box at 3.2 pinched by 1.25 would reach 4.0
                // and stays at 3.5. Both axes take the X scale, so the box stays in proportion.
                float targetScale = Math.max(0.4f, Math.min(3.5f, box.getScaleX() * factor));
                box.setScaleX(targetScale); box.setScaleY(targetScale);
                return true;
            }
        });

        box.setOnTouchListener(new View.OnTouchListener() {
            private float dX, dY;
            @Override public boolean onTouch(View v, MotionEvent event) {
                // The scale detector sees every event first, and the switch below then handles
                // drag, rotation and tap from the same stream.
                textScaleDetector.onTouchEvent(event);
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        // Offset from the finger to the box position in raw screen coordinates;
                        // adding it to later raw positions moves the box without a jump.
                        dX = box.getX() - event.getRawX(); dY = box.getY() - event.getRawY();
                        touchDownX[0] = event.getRawX(); touchDownY[0] = event.getRawY();
                        isLongPressDragging[0] = false;
                        isMultiTouchActive[0] = false; box.setPivotX(box.getWidth() / 2f); box.setPivotY(box.getHeight() / 2f);
                        // A long press enables dragging
                        longPressHandler.postDelayed(longPressRunnable, 400L);
                        break;
                    case MotionEvent.ACTION_POINTER_DOWN:
                        longPressHandler.removeCallbacks(longPressRunnable);
                        // Rotation tracking starts only when exactly two fingers are down.
                        if (event.getPointerCount() == 2) {
                            isMultiTouchActive[0] = true; isLongPressDragging[0] = false;
                            box.setPivotX(box.getWidth() / 2f); box.setPivotY(box.getHeight() / 2f);
                            // Angle of the line between the first two pointers, in degrees from
                            // atan2, measured in the box's own coordinates.
                            double deltaX = event.getX(0) - event.getX(1); double deltaY = event.getY(0) - event.getY(1);
                            initialFingerAngle[0] = (float) Math.toDegrees(Math.atan2(deltaY, deltaX));
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (event.getPointerCount() == 2) {
                            double deltaX = event.getX(0) - event.getX(1); double deltaY = event.getY(0) - event.getY(1);
                            float currentAngle = (float) Math.toDegrees(Math.atan2(deltaY, deltaX));
                            // Only the change since the last move is added before the new angle is
                            // stored, so rotation builds up step by step; going from 10 to 25
                            // degrees adds 15. The modulo keeps the value within plus or minus
                            // 360.
                            float angleDelta = currentAngle - initialFingerAngle[0];
                            box.setRotation((box.getRotation() + angleDelta) % 360);
                            initialFingerAngle[0] = currentAngle;
                        } else if (event.getPointerCount() == 1 && !isMultiTouchActive[0]) {
                            // Distance from the touch-down point; once it passes slop before the
                            // long press has fired, the pending long press is removed and dragging
                            // stays off for the rest of this gesture.
                            float moveDist = (float) Math.hypot(event.getRawX() - touchDownX[0], event.getRawY() - touchDownY[0]);
                            if (moveDist > touchSlop && !isLongPressDragging[0]) {
                                longPressHandler.removeCallbacks(longPressRunnable);
                            }
                            if (isLongPressDragging[0]) {
                                // Throttle position updates to about 60 fps
                                long now = System.currentTimeMillis();
                                // lastDragUpdateTime is one static field, so the 16 ms gap is
                                // shared by all text boxes and stickers.
                                if (now - lastDragUpdateTime >= 16L) {
                                    lastDragUpdateTime = now;
                                    box.setX(event.getRawX() + dX); box.setY(event.getRawY() + dY);
                                }
                            }
                        }
                        break;
                    case MotionEvent.ACTION_POINTER_UP:
                        // When one of two fingers lifts, the drag offset is rebased on the finger
                        // that stays, so a following drag does not jump. Its raw position is
                        // estimated as the event's raw position plus the local offset between the
                        // remaining pointer and pointer 0.
                        int liftedIndex = event.getActionIndex(); int remainingIndex = (liftedIndex == 0) ? 1 : 0;
                        float remainingRawX = event.getRawX() + (event.getX(remainingIndex) - event.getX(0));
                        float remainingRawY = event.getRawY() + (event.getY(remainingIndex) - event.getY(0));
                        dX = box.getX() - remainingRawX; dY = box.getY() - remainingRawY;
                        isMultiTouchActive[0] = false;
                        break;
                    case MotionEvent.ACTION_UP:
                        longPressHandler.removeCallbacks(longPressRunnable);
                        // Open the editor only on a plain tap, not after drag/rotate/scale
                        if (!isLongPressDragging[0] && !isMultiTouchActive[0] && !textScaleDetector.isInProgress()) {
                            // A tap is a movement under slop; with a slop of 24 px, a 10 px wobble
                            // reopens the editor and a 30 px movement does not.
                            float dist = (float) Math.hypot(event.getRawX() - touchDownX[0], event.getRawY() - touchDownY[0]);
                            if (dist < touchSlop) {
                                startTextEditingMode(activity, box, et, currentTextBgColor);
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
                }
                // Always consumes the event so the box keeps getting the rest of the gesture.
                return true;
            }
        });
        videoTextCanvasArea.addView(box);
        textBoxes.add(box);
        // The new box is registered and opened for editing at once, so the keyboard comes up for
        // it.
        startTextEditingMode(activity, box, et, currentTextBgColor);
    }

    /**
     * Sticker mode shows a bar with flip horizontal, flip vertical, crop, cancel and done for one
     * sticker. Unlike text and drawing modes it does not pause playback. The bitmap holder is
     * passed through so crop can swap the sticker bitmap in place.
     */
    private static void startStickerEditingMode(ChatActivity activity, FrameLayout imgBox, ImageView ivOverlay, Bitmap[] currentOverlayBitmapHolder) {
        if (videoCanvasOverlayView == null || imgBox == null) return;
        float density = activity.getResources().getDisplayMetrics().density;
        if (videoEditorTopToolbar != null) videoEditorTopToolbar.setVisibility(View.GONE);
        if (videoEditorBottomTray != null) videoEditorBottomTray.setVisibility(View.GONE);
        if (floatingStickerBar != null && floatingStickerBar.getParent() != null) { ((ViewGroup)floatingStickerBar.getParent()).removeView(floatingStickerBar); floatingStickerBar = null; }

        final LinearLayout stickerBar = new LinearLayout(activity);
        stickerBar.setOrientation(LinearLayout.HORIZONTAL); stickerBar.setGravity(Gravity.CENTER_VERTICAL);
        stickerBar.setPadding((int)(10 * density), (int)(8 * density), (int)(10 * density), (int)(8 * density));
        stickerBar.setBackground(AppPanels.getFlatGlass(activity, true));
        FrameLayout.LayoutParams barLp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        barLp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL; barLp.bottomMargin = (int)(22 * density); stickerBar.setLayoutParams(barLp);

        int iconBtnDim = (int)(38 * density); int padBtn = (int)(7.5f * density);
        LinearLayout.LayoutParams btnLp = new LinearLayout.LayoutParams(iconBtnDim, iconBtnDim);
        btnLp.setMargins((int)(3.5f * density), 0, (int)(3.5f * density), 0);

        // Flip horizontal / vertical buttons
        ImageButton btnFlipH = new ImageButton(activity);
        btnFlipH.setImageDrawable(MediaEditingIcons.getFlipHorizontalVectorDrawable(activity, Color.WHITE));
        btnFlipH.setBackground(ThemeHelper.get3DBlueCircleDrawable(activity, true));
        btnFlipH.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        btnFlipH.setPadding(padBtn, padBtn, padBtn, padBtn);
        btnFlipH.setLayoutParams(btnLp);
        // Flips mirror only the inner ImageView by negating its scale, so the container's pinch
        // scale and rotation stay as they are; a second tap undoes the flip.
        btnFlipH.setOnClickListener(v -> ivOverlay.setScaleX(ivOverlay.getScaleX() * -1f));
        stickerBar.addView(btnFlipH);

        ImageButton btnFlipV = new ImageButton(activity);
        btnFlipV.setImageDrawable(MediaEditingIcons.getFlipVerticalVectorDrawable(activity, Color.WHITE));
        btnFlipV.setBackground(ThemeHelper.get3DBlueCircleDrawable(activity, true));
        btnFlipV.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        btnFlipV.setPadding(padBtn, padBtn, padBtn, padBtn);
        btnFlipV.setLayoutParams(btnLp);
        btnFlipV.setOnClickListener(v -> ivOverlay.setScaleY(ivOverlay.getScaleY() * -1f));
        stickerBar.addView(btnFlipV);

        // Crop button
        ImageButton btnCrop = new ImageButton(activity);
        btnCrop.setImageDrawable(MediaEditingIcons.getCrop4HandleVectorDrawable(activity, Color.WHITE));
        btnCrop.setBackground(ThemeHelper.get3DBlueCircleDrawable(activity, true));
        btnCrop.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        btnCrop.setPadding(padBtn, padBtn, padBtn, padBtn);
        btnCrop.setLayoutParams(btnLp);
        btnCrop.setOnClickListener(v -> {
            activateStickerCropMode(activity, imgBox, ivOverlay, currentOverlayBitmapHolder);
        });
        stickerBar.addView(btnCrop);

        // Cancel & Done Buttons
        ImageButton btnCancel = new ImageButton(activity);
        btnCancel.setImageDrawable(MediaEditingIcons.getActionCloseVectorDrawable(activity, Color.WHITE));
        btnCancel.setBackground(ContactPanelManager.get3DRedCircleDrawable(activity));
        btnCancel.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        btnCancel.setPadding(padBtn, padBtn, padBtn, padBtn);
        btnCancel.setLayoutParams(btnLp);
        // Cancel deletes this sticker from the layer and from overlayImageBoxes, even one placed
        // in an earlier session; done keeps it with its flips and crop.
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
        videoCanvasOverlayView.addView(stickerBar);
        stickerBar.bringToFront();
    }

    /**
     * Removes the sticker when cancelling, then the sticker bar, and shows the main toolbars;
     * playback is not touched because sticker mode never paused it.
     */
    private static void stopStickerEditingMode(ChatActivity activity, boolean commit, FrameLayout imgBox) {
        if (!commit && imgBox != null) { if (videoOverlayImageCanvasArea != null) videoOverlayImageCanvasArea.removeView(imgBox); overlayImageBoxes.remove(imgBox); }
        if (floatingStickerBar != null && floatingStickerBar.getParent() != null) { ((ViewGroup)floatingStickerBar.getParent()).removeView(floatingStickerBar); floatingStickerBar = null; }
        if (videoCanvasOverlayView != null) { if (videoEditorTopToolbar != null) videoEditorTopToolbar.setVisibility(View.VISIBLE); if (videoEditorBottomTray != null) videoEditorBottomTray.setVisibility(View.VISIBLE); }
    }

    // Crop mode for an overlay sticker, using the image editor's crop overlay
    private static void activateStickerCropMode(ChatActivity activity, FrameLayout imgBox, ImageView ivOverlay, Bitmap[] currentOverlayBitmapHolder) {
        // Crop needs a live bitmap; with a missing or recycled one it does nothing.
        if (imgBox == null || currentOverlayBitmapHolder[0] == null || currentOverlayBitmapHolder[0].isRecycled()) return;
        if (videoCanvasOverlayView == null) return;

        final float density = activity.getResources().getDisplayMetrics().density;
        // The container's rotation and scale are saved and reset to identity so the ImageView's
        // on-screen rectangle matches its plain layout; cancel and apply both restore the saved
        // values.
        final float backupRotation = imgBox.getRotation();
        final float backupScaleX = imgBox.getScaleX();
        final float backupScaleY = imgBox.getScaleY();

        // Reset the transform so the crop bounds line up with the unrotated sticker
        imgBox.setRotation(0f);
        imgBox.setScaleX(1f);
        imgBox.setScaleY(1f);

        if (floatingStickerBar != null) {
            floatingStickerBar.setVisibility(View.GONE);
        }

        final ImageEditorCanvasActivity.CropOverlay4HandleView cropOverlay = new ImageEditorCanvasActivity.CropOverlay4HandleView(activity);
        cropOverlay.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        
        // Screen positions of the overlay and the ImageView give the ImageView's offset inside the
        // overlay, the coordinate space the crop view works in.
        int[] rootLoc = new int[2];
        videoCanvasOverlayView.getLocationOnScreen(rootLoc);
        int[] ivLoc = new int[2];
        ivOverlay.getLocationOnScreen(ivLoc);

        // Fit-center bounds of the bitmap inside the ImageView
        float viewW = ivOverlay.getWidth();
        float viewH = ivOverlay.getHeight();
        android.graphics.Bitmap currentBmp = currentOverlayBitmapHolder[0];
        float bmpW = currentBmp.getWidth();
        float bmpH = currentBmp.getHeight();
        
        // Recomputes FIT_CENTER placement. A 400x300 bitmap in a 240x240 view scales by min(0.6,
        // 0.8) = 0.6 to 240x180, leaving 30 px above and below.
        float scale = Math.min(viewW / bmpW, viewH / bmpH);
        float actualBmpDispW = bmpW * scale;
        float actualBmpDispH = bmpH * scale;
        
        // Letterbox offsets inside the ImageView
        float bmpLeftOffset = (viewW - actualBmpDispW) / 2f;
        float bmpTopOffset = (viewH - actualBmpDispH) / 2f;
        
        // Sticker bounds relative to the canvas overlay
        float stickerLeft = (ivLoc[0] - rootLoc[0]) + bmpLeftOffset;
        float stickerTop = (ivLoc[1] - rootLoc[1]) + bmpTopOffset;
        float stickerRight = stickerLeft + actualBmpDispW;
        float stickerBottom = stickerTop + actualBmpDispH;

        // The crop handles start on the rectangle where the bitmap is visible.
        cropOverlay.initBounds(stickerLeft, stickerTop, stickerRight, stickerBottom);
        videoCanvasOverlayView.addView(cropOverlay);
        cropOverlay.bringToFront();

        // Crop action bar
        final LinearLayout cropBar = new LinearLayout(activity);
        cropBar.setOrientation(LinearLayout.HORIZONTAL);
        cropBar.setGravity(Gravity.CENTER_VERTICAL);
        cropBar.setPadding((int)(14 * density), (int)(8 * density), (int)(14 * density), (int)(8 * density));
        cropBar.setBackground(AppPanels.getFlatGlass(activity, true));
        FrameLayout.LayoutParams barLp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        barLp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL; 
        barLp.bottomMargin = (int)(22 * density); 
        cropBar.setLayoutParams(barLp);

        int iconBtnDim = (int)(38 * density); int padBtn = (int)(7.5f * density);
        LinearLayout.LayoutParams btnLp = new LinearLayout.LayoutParams(iconBtnDim, iconBtnDim);
        btnLp.setMargins((int)(5 * density), 0, (int)(5 * density), 0);

        ImageButton btnCancelCrop = new ImageButton(activity);
        btnCancelCrop.setImageDrawable(MediaEditingIcons.getActionCloseVectorDrawable(activity, Color.WHITE));
        btnCancelCrop.setBackground(ContactPanelManager.get3DRedCircleDrawable(activity));
        btnCancelCrop.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        btnCancelCrop.setPadding(padBtn, padBtn, padBtn, padBtn);
        btnCancelCrop.setLayoutParams(btnLp);
        btnCancelCrop.setOnClickListener(v -> {
            videoCanvasOverlayView.removeView(cropOverlay);
            imgBox.setRotation(backupRotation);
            imgBox.setScaleX(backupScaleX);
            imgBox.setScaleY(backupScaleY);
            videoCanvasOverlayView.removeView(cropBar);
            if (floatingStickerBar != null) {
                floatingStickerBar.setVisibility(View.VISIBLE);
            }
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
                // cropRect is the user's selection and imageBoundsRect the bitmap area, both read
                // straight from the crop view's fields in overlay coordinates.
                RectF sel = cropOverlay.cropRect;
                RectF bounds = cropOverlay.imageBoundsRect;
                
                // The selection becomes fractions of the bitmap area, clamped so left and top are
                // not negative and width and height stop at the far edges. Bounds 100 to 340 wide
                // with a selection from 160 to 280 give relLeft 0.25 and relW 0.5.
                float relLeft = Math.max(0, (sel.left - bounds.left) / bounds.width());
                float relTop = Math.max(0, (sel.top - bounds.top) / bounds.height());
                float relW = Math.min(1.0f - relLeft, sel.width() / bounds.width());
                float relH = Math.min(1.0f - relTop, sel.height() / bounds.height());
                
                android.graphics.Bitmap orig = currentOverlayBitmapHolder[0];
                // Fractions are turned into bitmap pixels, at least 1x1 and never past the edge;
                // for an 800 px wide bitmap the example above gives startX 200 and cropW 400.
                int startX = Math.max(0, (int) (orig.getWidth() * relLeft));
                int startY = Math.max(0, (int) (orig.getHeight() * relTop));
                int cropW = Math.max(1, Math.min(orig.getWidth() - startX, (int) (orig.getWidth() * relW)));
                int cropH = Math.max(1, Math.min(orig.getHeight() - startY, (int) (orig.getHeight() * relH)));
                
                android.graphics.Bitmap cropped = android.graphics.Bitmap.createBitmap(orig, startX, startY, cropW, cropH);
                // createBitmap can return the source itself for a full-size crop, so the original
                // is recycled only when a different bitmap came back.
                if (cropped != orig && !orig.isRecycled()) {
                    orig.recycle();
                }
                
                currentOverlayBitmapHolder[0] = cropped;
                ivOverlay.setImageBitmap(cropped);
                
                // Resize the sticker view to the crop selection
                float newW = sel.width();
                // The ImageView is resized to the selection's on-screen size and set to FIT_XY so
                // the cropped bitmap fills it exactly, then the container is moved to the
                // selection's top-left corner.
                float newH = sel.height();
                android.view.ViewGroup.LayoutParams lp = ivOverlay.getLayoutParams();
                lp.width = (int) newW;
                lp.height = (int) newH;
                ivOverlay.setLayoutParams(lp);
                ivOverlay.setScaleType(android.widget.ImageView.ScaleType.FIT_XY);
                
                imgBox.setX(sel.left);
                imgBox.setY(sel.top);
                
            } catch (Throwable t) {
                Log.e(TAG, "Sticker crop error: " + t.getMessage());
            } finally {
                // Runs in finally, so the saved transform comes back and the crop UI is removed
                // even when cropping threw, returning to the sticker bar.
                videoCanvasOverlayView.removeView(cropOverlay);
                imgBox.setRotation(backupRotation);
                imgBox.setScaleX(backupScaleX);
                imgBox.setScaleY(backupScaleY);
                videoCanvasOverlayView.removeView(cropBar);
                if (floatingStickerBar != null) {
                    floatingStickerBar.setVisibility(View.VISIBLE);
                }
            }
        });
        cropBar.addView(btnApplyCrop);

        videoCanvasOverlayView.addView(cropBar);
        cropBar.bringToFront();
    }

    private static void spawnDraggableOverlayImage(ChatActivity activity, File overlayFile) {
        // Decodes an image file and adds it as a sticker with the same gestures as a text box; a
        // plain tap opens the sticker bar, which also opens right after adding. The limit is 2
        // stickers when isLowEndDevice reports true and 6 otherwise.
        if (videoOverlayImageCanvasArea == null || overlayFile == null || !overlayFile.exists()) return;
        int maxStickers = DeviceCapabilityHelper.isLowEndDevice(activity) ? 2 : 6;
        if (overlayImageBoxes.size() >= maxStickers) { GlassDialog.showTransientInfo(activity, "Maximum " + maxStickers + " stickers reached on this device."); return; }
        final android.util.DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        float density = dm.density;
        float touchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();
        final FrameLayout imgBox = new FrameLayout(activity);
        imgBox.setBackground(null); imgBox.setClipChildren(false); imgBox.setClipToPadding(false);

        final ImageView ivOverlay = new ImageView(activity);
        ivOverlay.setScaleType(ImageView.ScaleType.FIT_CENTER);

        final BitmapFactory.Options opts = new BitmapFactory.Options();
        // Two-pass decode: the first pass reads only the bounds so a sample size for about 800x800
        // can be chosen, and the second decodes with RGB_565 requested, which takes half the
        // memory per pixel of ARGB_8888.
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(overlayFile.getAbsolutePath(), opts);
        opts.inSampleSize = MemorySafetyChecker.calculateInSampleSize(opts, 800, 800);
        opts.inJustDecodeBounds = false;
        opts.inPreferredConfig = android.graphics.Bitmap.Config.RGB_565;
        final android.graphics.Bitmap overlayBmp = BitmapFactory.decodeFile(overlayFile.getAbsolutePath(), opts);
        // An undecodable file shows a notice and adds nothing.
        if (overlayBmp == null) { GlassDialog.showTransientInfo(activity, "Failed to decode overlay image."); return; }

        // Holder for the current sticker bitmap, replaced when the sticker is cropped
        final android.graphics.Bitmap[] currentOverlayBitmapHolder = {overlayBmp};
        ivOverlay.setImageBitmap(currentOverlayBitmapHolder[0]);

        // Default size: a third of the screen width, keeping the aspect ratio
        int screenWidth = dm.widthPixels > 0 ? dm.widthPixels : 720;
        int initWidth = screenWidth / 3;
        int bmpW = overlayBmp.getWidth() > 0 ? overlayBmp.getWidth() : initWidth;
        int bmpH = overlayBmp.getHeight() > 0 ? overlayBmp.getHeight() : initWidth;
        int initHeight = (int)(initWidth * ((float)bmpH / bmpW));

        FrameLayout.LayoutParams ivLp = new FrameLayout.LayoutParams(initWidth, initHeight);
        ivLp.gravity = Gravity.CENTER;
        imgBox.addView(ivOverlay, ivLp);
        FrameLayout.LayoutParams boxLp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        boxLp.gravity = Gravity.CENTER; imgBox.setLayoutParams(boxLp);

        // Two-finger rotation state
        final float[] initialFingerAngle = {0f};
        final boolean[] isMultiTouchActive = {false};

        // Long-press drag state
        final boolean[] isLongPressDragging = {false};
        final float[] touchDownX = {0f};
        final float[] touchDownY = {0f};

        final Handler longPressHandler = new Handler(Looper.getMainLooper());
        final Runnable longPressRunnable = () -> {
            if (!isMultiTouchActive[0]) {
                isLongPressDragging[0] = true;
                imgBox.performHapticFeedback(android.view.HapticFeedbackConstants.LONG_PRESS);
                GlassDialog.showTransientInfo(activity, "Drag to reposition sticker");
            }
        };

        // Pinch scales the sticker
        final ScaleGestureDetector scaleDetector = new ScaleGestureDetector(activity, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override public boolean onScale(ScaleGestureDetector detector) {
                float factor = detector.getScaleFactor();
                imgBox.setPivotX(imgBox.getWidth() / 2f); imgBox.setPivotY(imgBox.getHeight() / 2f);
                float targetScale = Math.max(0.4f, Math.min(3.5f, imgBox.getScaleX() * factor));
                imgBox.setScaleX(targetScale); imgBox.setScaleY(targetScale);
                return true;
            }
        });

        imgBox.setOnTouchListener(new View.OnTouchListener() {
            private float dX, dY;
            @Override public boolean onTouch(View v, MotionEvent event) {
                // The scale detector sees every event before the drag, rotation and tap handling
                // below, exactly as for text boxes.
                scaleDetector.onTouchEvent(event);
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        dX = imgBox.getX() - event.getRawX(); dY = imgBox.getY() - event.getRawY();
                        touchDownX[0] = event.getRawX(); touchDownY[0] = event.getRawY();
                        isLongPressDragging[0] = false;
                        isMultiTouchActive[0] = false; imgBox.setPivotX(imgBox.getWidth() / 2f); imgBox.setPivotY(imgBox.getHeight() / 2f);
                        // A long press enables dragging
                        longPressHandler.postDelayed(longPressRunnable, 400L);
                        break;
                    case MotionEvent.ACTION_POINTER_DOWN:
                        longPressHandler.removeCallbacks(longPressRunnable);
                        if (event.getPointerCount() == 2) {
                            isMultiTouchActive[0] = true; isLongPressDragging[0] = false;
                            imgBox.setPivotX(imgBox.getWidth() / 2f); imgBox.setPivotY(imgBox.getHeight() / 2f);
                            double deltaX = event.getX(0) - event.getX(1); double deltaY = event.getY(0) - event.getY(1);
                            initialFingerAngle[0] = (float) Math.toDegrees(Math.atan2(deltaY, deltaX));
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (event.getPointerCount() == 2) {
                            double deltaX = event.getX(0) - event.getX(1); double deltaY = event.getY(0) - event.getY(1);
                            float currentAngle = (float) Math.toDegrees(Math.atan2(deltaY, deltaX));
                            float angleDelta = currentAngle - initialFingerAngle[0];
                            // Adds only the angle change since the last move, then stores the
                            // current angle, so rotation builds up step by step.
                            imgBox.setRotation((imgBox.getRotation() + angleDelta) % 360);
                            initialFingerAngle[0] = currentAngle;
                        } else if (event.getPointerCount() == 1 && !isMultiTouchActive[0]) {
                            float moveDist = (float) Math.hypot(event.getRawX() - touchDownX[0], event.getRawY() - touchDownY[0]);
                            if (moveDist > touchSlop && !isLongPressDragging[0]) {
                                longPressHandler.removeCallbacks(longPressRunnable);
                            }
                            if (isLongPressDragging[0]) {
                                // Throttle position updates to about 60 fps
                                long now = System.currentTimeMillis();
                                // Shares the throttle timestamp with the text boxes, so moving any
                                // one of them advances the same clock.
                                if (now - lastDragUpdateTime >= 16L) {
                                    lastDragUpdateTime = now;
                                    imgBox.setX(event.getRawX() + dX); imgBox.setY(event.getRawY() + dY);
                                }
                            }
                        }
                        break;
                    case MotionEvent.ACTION_POINTER_UP:
                        int liftedIdx = event.getActionIndex(); int remainingIdx = (liftedIdx == 0) ? 1 : 0;
                        float remainingRawX = event.getRawX() + (event.getX(remainingIdx) - event.getX(0));
                        float remainingRawY = event.getRawY() + (event.getY(remainingIdx) - event.getY(0));
                        // The offset is rebased on the finger that stays down, so one-finger
                        // dragging after a pinch or rotation continues without a jump.
                        dX = imgBox.getX() - remainingRawX; dY = imgBox.getY() - remainingRawY;
                        isMultiTouchActive[0] = false;
                        break;
                    case MotionEvent.ACTION_UP:
                        longPressHandler.removeCallbacks(longPressRunnable);
                        // A plain tap opens the sticker toolbar
                        if (!isLongPressDragging[0] && !isMultiTouchActive[0] && !scaleDetector.isInProgress()) {
                            float dist = (float) Math.hypot(event.getRawX() - touchDownX[0], event.getRawY() - touchDownY[0]);
                            if (dist < touchSlop) {
                                // A tap under slop opens the sticker bar again for this sticker
                                // with its current bitmap holder.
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
                }
                return true;
            }
        });
        videoOverlayImageCanvasArea.addView(imgBox);
        overlayImageBoxes.add(imgBox);
        
        // Open the sticker toolbar right after the sticker is added
        startStickerEditingMode(activity, imgBox, ivOverlay, currentOverlayBitmapHolder);
    }

    // =========================================================================
    // BACKGROUND TRANSMIT PIPELINE: CLOSE THE EDITOR AT ONCE, RENDER AND SEND LATER
    // =========================================================================
    private static void executeInstantBackgroundTransmitVideo(ChatActivity activity, File sourceFile, boolean isVideoChat, String targetId, String captionText, EditText etCaptionInput) {
        // Sending runs in two stages. On the main thread it freezes the editor, flattens the
        // annotation layers into one bitmap, stores and broadcasts a not-ready placeholder and
        // closes the editor. The render executor then either sends the source as it is, or copies,
        // trims or transcodes it into Downloads, scans the result and publishes a ready payload.
        // The compareAndSet claims the send guard so a second tap returns at once.
        if (!isProcessing.compareAndSet(false, true)) return;
        try {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            if (imm != null) {
                View curFocus = activity.getCurrentFocus();
                if (curFocus != null && curFocus.getWindowToken() != null) imm.hideSoftInputFromWindow(curFocus.getWindowToken(), 0);
                if (etCaptionInput != null && etCaptionInput.getWindowToken() != null) imm.hideSoftInputFromWindow(etCaptionInput.getWindowToken(), 0);
            }
        } catch (Throwable ignored) {}
        if (etCaptionInput != null) etCaptionInput.clearFocus();
        // Open text and sticker bars are dropped without their stop methods, so a blank box still
        // being edited is handled by the loop below.
        if (floatingTextBar != null && floatingTextBar.getParent() != null) { ((ViewGroup)floatingTextBar.getParent()).removeView(floatingTextBar); floatingTextBar = null; }
        if (floatingStickerBar != null && floatingStickerBar.getParent() != null) { ((ViewGroup)floatingStickerBar.getParent()).removeView(floatingStickerBar); floatingStickerBar = null; }
        // The loop stops and readiness is cleared before the player is stopped, so nothing touches
        // the player while rendering is set up.
        stopVideoPlaybackLoop(); isVideoPlayerPrepared = false;
        if (videoPlayer != null) { try { if (videoPlayer.isPlaying()) videoPlayer.stop(); } catch (Throwable ignored) {} }
        // Every text box leaves editing and loses focus so no cursor or edit styling gets drawn;
        // boxes with blank text are taken off the layer and out of the list, which is allowed
        // during the loop because the list is copy-on-write.
        for (View box : textBoxes) { if (box != null) { box.setBackground(null); View etView = box.findViewWithTag("tag_edittext"); if (etView instanceof StatusCanvasDialogHelper.StoryHighlightEditText) { StatusCanvasDialogHelper.StoryHighlightEditText et = (StatusCanvasDialogHelper.StoryHighlightEditText) etView; et.setEditingActive(false); et.clearFocus(); if (et.getText().toString().trim().isEmpty()) { if (videoTextCanvasArea != null) videoTextCanvasArea.removeView(box); textBoxes.remove(box); } } } }
        for (View imgBox : overlayImageBoxes) { if (imgBox != null) imgBox.setBackground(null); }

        // Any stroke, remaining text box or sticker counts as an annotation and sends the clip
        // through the transcode path with the overlay.
        final boolean hasDrawing = videoDrawingView != null && videoDrawingView.hasStrokes();
        final boolean hasText = textBoxes.size() > 0;
        final boolean hasSticker = overlayImageBoxes.size() > 0;
        final boolean hasAnnotations = hasDrawing || hasText || hasSticker;

        // Falls back to 720x1280 when the size fields are not positive.
        final int rawW = (nativeVideoWidth > 0) ? nativeVideoWidth : 720;
        final int rawH = (nativeVideoHeight > 0) ? nativeVideoHeight : 1280;
        final int naturalRotation = ((nativeVideoRotation % 360) + 360) % 360;

        // Width and height are swapped only for a landscape buffer rotated 90 or 270: 1920x1080 at
        // 90 displays as 1080x1920, while a 1080x1920 buffer at 90 stays as it is.
        boolean isBufferLandscape = rawW > rawH;
        boolean hasRot90or270 = (naturalRotation == 90 || naturalRotation == 270);
        int displayWidth, displayHeight;
        if (isBufferLandscape && hasRot90or270) {
            displayWidth = rawH;
            displayHeight = rawW;
        } else {
            displayWidth = rawW;
            displayHeight = rawH;
        }

        // A square video counts as portrait.
        final boolean isPortrait = displayHeight >= displayWidth;
        final float displayAspect = (float) displayWidth / displayHeight;

        // Target encode size and bitrate; smaller when annotations must be rendered in
        int reqTargetW = 720;
        int reqTargetH = 1280;
        int renderBitrate = 3500000;

        if (hasAnnotations) {
            if (isVideoChat) { reqTargetW = 576; reqTargetH = 1024; renderBitrate = 900000; }
            else { reqTargetW = 640; reqTargetH = 1136; renderBitrate = 1100000; }
        }

        int encW, encH;
        // The short side is fixed to the smaller target and the long side follows the aspect, each
        // passed through make16Aligned. For a 1080x1920 portrait clip with annotations in chat
        // mode, encW starts from 576 and encH from 576 / 0.5625 = 1024.
        if (isPortrait) {
            encW = StatusVideoEngine.make16Aligned(Math.min(reqTargetW, reqTargetH));
            encH = StatusVideoEngine.make16Aligned((int) (encW / displayAspect));
        } else {
            encH = StatusVideoEngine.make16Aligned(Math.min(reqTargetW, reqTargetH));
            encW = StatusVideoEngine.make16Aligned((int) (encH * displayAspect));
        }
        encW = StatusVideoEngine.make16Aligned(encW);
        encH = StatusVideoEngine.make16Aligned(encH);
        final int finalEncW = encW;
        final int finalEncH = encH;
        final int finalRenderBitrate = renderBitrate;

        final DisplayMetrics dmOverlay = activity.getResources().getDisplayMetrics();
        // The on-screen frame comes from the render wrapper when measured, otherwise from display
        // metrics; the video box inside it is found with the same fit rule as the preview, giving
        // its size and its left and top offsets.
        final int viewW = (videoCanvasRenderWrapper != null && videoCanvasRenderWrapper.getWidth() > 0) ? videoCanvasRenderWrapper.getWidth() : (dmOverlay != null ? dmOverlay.widthPixels : encW);
        final int viewH = (videoCanvasRenderWrapper != null && videoCanvasRenderWrapper.getHeight() > 0) ? videoCanvasRenderWrapper.getHeight() : (dmOverlay != null ? dmOverlay.heightPixels : encH);
        final float contentAspect = displayAspect;
        final float viewAspect = (float) viewW / viewH;
        float videoBoxW, videoBoxH;
        // A 1080x2400 frame with 0.5625 content gives a 1080x1920 box with videoTop 240 and
        // videoLeft 0.
        if (viewAspect > contentAspect) { videoBoxH = viewH; videoBoxW = viewH * contentAspect; }
        else { videoBoxW = viewW; videoBoxH = viewW / contentAspect; }
        final float videoLeft = (viewW - videoBoxW) / 2f;
        final float videoTop = (viewH - videoBoxH) / 2f;

        // Drop layer types before drawing the views into a bitmap
        try {
            if (videoOverlayImageCanvasArea != null) videoOverlayImageCanvasArea.setLayerType(View.LAYER_TYPE_NONE, null);
            if (videoDrawingView != null) videoDrawingView.setLayerType(View.LAYER_TYPE_NONE, null);
            if (videoTextCanvasArea != null) videoTextCanvasArea.setLayerType(View.LAYER_TYPE_NONE, null);
        } catch (Throwable ignored) {}

        // Build the overlay bitmap at encode size, mapped from the on-screen video box
        Bitmap overlayForVideoBmp = null;
        if (hasAnnotations) {
            try {
                // The canvas is scaled from the on-screen video box to the encode size and shifted
                // by the box offset, so annotations outside the video box fall off the bitmap.
                // With a 1080x1920 box at top 240 and a 576x1024 encode, both scales are 0.533 and
                // screen y 1200 lands at (1200 - 240) x 0.533 = 512.
                overlayForVideoBmp = Bitmap.createBitmap(finalEncW, finalEncH, Bitmap.Config.ARGB_8888);
                Canvas ovCanvas = new Canvas(overlayForVideoBmp);
                float scaleX = finalEncW / videoBoxW;
                float scaleY = finalEncH / videoBoxH;
                ovCanvas.save();
                ovCanvas.scale(scaleX, scaleY);
                ovCanvas.translate(-videoLeft, -videoTop);
                Paint bp = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG | Paint.FILTER_BITMAP_FLAG);
                
                // Sticker, drawing and text layers flattened into one overlay
                if (videoOverlayImageCanvasArea != null) videoOverlayImageCanvasArea.draw(ovCanvas);
                if (videoDrawingView != null) videoDrawingView.draw(ovCanvas);
                if (videoTextCanvasArea != null) videoTextCanvasArea.draw(ovCanvas);
                
                ovCanvas.restore();
            } catch (Throwable tOv) {
                // On failure the partial bitmap is recycled and dropped; the transcode path then
                // still runs, with a null overlay.
                Log.w(TAG, "Video overlay direct bitmap build failed: " + tOv.getMessage());
                if (overlayForVideoBmp != null && !overlayForVideoBmp.isRecycled()) overlayForVideoBmp.recycle();
                overlayForVideoBmp = null;
            }
        }
        final Bitmap finalOverlayBmp = overlayForVideoBmp;

        // The file name is a mode-dependent prefix plus the current time in milliseconds, and the
        // file goes into the public Downloads directory.
        final String prefix = isVideoChat ? "EvdeDex_VC_" : "EvdeDex_Med_";
        final long timestamp = System.currentTimeMillis();
        final String originalName = prefix + timestamp + ".mp4";
        final String cleanBaseName = ChatImageHelper.getCleanFileName(originalName);
        final File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        if (!downloadsDir.exists()) downloadsDir.mkdirs();
        final File targetStorageVideoFile = new File(downloadsDir, originalName);
        // Source size taken before any render; it is the size shown in the early payloads.
        final long originalFileSize = sourceFile.length();
        final LocalRepo repo = LocalRepo.getInstance(activity);
        final String myDeviceId = DeviceHelper.getDeviceID(activity);

        // The first payload is not ready and has no thumbnail, marks is_rendering only when
        // annotations need burning in, and includes the caption only when it is not blank.
        final JSONObject phase0JsonObj = new JSONObject();
        try {
            phase0JsonObj.put("original_name", originalName); phase0JsonObj.put("compressed_name", originalName);
            phase0JsonObj.put("thumb_base64", ""); phase0JsonObj.put("file_size", originalFileSize); phase0JsonObj.put("original_size", originalFileSize);
            phase0JsonObj.put("is_video", true); phase0JsonObj.put("is_video_chat", isVideoChat); phase0JsonObj.put("is_ready", false); phase0JsonObj.put("is_rendering", hasAnnotations);
            if (captionText != null && !captionText.trim().isEmpty()) phase0JsonObj.put("caption", captionText.trim());
        } catch (Exception ignored) {}

        String phase0JsonPayload = "[JSON_MED]:" + phase0JsonObj.toString();
        // When a reply is in progress its prefix goes in front of the placeholder payload and the
        // reply preview is cleared, so the reply is used by this message.
        if (activity.isReplying()) {
            phase0JsonPayload = activity.getReplyPayloadPrefix() + phase0JsonPayload;
            activity.clearReplyPreview();
        }

        // The trim window is captured into finals here, before the editor closes, for use by the
        // background task.
        final long sendStartTrimMs = videoStartTrimMs;
        final long sendEndTrimMs = videoEndTrimMs;
        final long sendDurationMs = CameraRecorder.dapatkanDurasiVideoMs(sourceFile);
        // A new file is needed for annotations, a start trim, or an end more than 100 ms before
        // the real duration. For a 20 000 ms clip, an end of 19 950 does not count as a trim and
        // 15 000 does. When none applies, the stored attachment path starts empty.
        final boolean needsRenderBeforeSave = hasAnnotations || sendStartTrimMs > 0 || (sendDurationMs > 0 && sendEndTrimMs < sendDurationMs - 100L);
        final String initialAttachmentPath = needsRenderBeforeSave ? targetStorageVideoFile.getAbsolutePath() : "";

        // The placeholder is saved with status 0 and broadcast before any rendering, so it shows
        // up at once; its id ties together every later payload update and the task registration.
        final long localMsgId = repo.saveChatWithStatus(targetId, myDeviceId, "MEDIA", phase0JsonPayload, initialAttachmentPath, 0);
        ChatTransmissionManager.broadcastChatMessageToTarget(activity, repo, myDeviceId, targetId, "MEDIA", phase0JsonPayload, null, localMsgId);

        // The editor closes before rendering starts, since the task needs only the overlay bitmap
        // and the captured values. The guard is released at once because the editor it protected
        // is gone.
        closeVideoCanvas(activity);
        isProcessing.set(false);

        activity.runOnUiThread(() -> {
            activity.loadChatHistory();
            // The inspection dialog appears for annotations, a start trim or a trim end below 30
            // 000 ms, judged from the live trim fields rather than the captured copies.
            if (hasAnnotations || videoStartTrimMs > 0 || videoEndTrimMs < 30000L) {
                MediaSafetyEngine.showInspectionDialog(activity);
            }
        });

        // Queued on the single render executor, so it runs after any task already waiting there,
        // such as an earlier send.
        Future<?> renderFuture = videoRenderExecutor.submit(() -> {
            try {
                // If Future.cancel(true) has interrupted the task before it starts work, the
                // overlay is recycled and the dialog dismissed.
                if (Thread.currentThread().isInterrupted()) {
                    if (finalOverlayBmp != null && !finalOverlayBmp.isRecycled()) finalOverlayBmp.recycle();
                    MediaSafetyEngine.dismissInspectionDialog(); return;
                }

                // Without annotations, publish an early thumbnail while the video is prepared
                String earlyThumbBase64 = "";
                // Runs only without annotations: a thumbnail taken at the trim start from the
                // source, if it is not empty, goes into a second not-ready payload that replaces
                // the stored one and is broadcast again under the same message id.
                if (!hasAnnotations) {
                    File thumbFile = new File(activity.getFilesDir(), "thumb_" + cleanBaseName);
                    earlyThumbBase64 = StatusVideoEngine.generateEarlyMuseThumbnail16k(sourceFile, sendStartTrimMs, null, thumbFile);
                    if (earlyThumbBase64 != null && !earlyThumbBase64.isEmpty()) {
                        JSONObject phase1JsonObj = new JSONObject();
                        phase1JsonObj.put("original_name", originalName); phase1JsonObj.put("compressed_name", originalName); phase1JsonObj.put("thumb_base64", earlyThumbBase64);
                        phase1JsonObj.put("file_size", originalFileSize); phase1JsonObj.put("original_size", originalFileSize);
                        phase1JsonObj.put("is_video", true); phase1JsonObj.put("is_video_chat", isVideoChat); phase1JsonObj.put("is_ready", false); phase1JsonObj.put("is_rendering", false);
                        if (captionText != null && !captionText.trim().isEmpty()) { phase1JsonObj.put("caption", captionText.trim()); }
                        String phase1JsonPayload = "[JSON_MED]:" + phase1JsonObj.toString();
                        repo.updateLocalChatPayloadOnly(localMsgId, phase1JsonPayload);
                        activity.runOnUiThread(activity::loadChatHistory);
                        ChatTransmissionManager.broadcastChatMessageToTarget(activity, repo, myDeviceId, targetId, "MEDIA", phase1JsonPayload, null, localMsgId);
                    }
                }

                // The duration is read again here. durationSec falls back to 30 s when unknown,
                // and in chat mode both it and the trim end are capped at 30 s, with an unset end
                // becoming 30 000. Otherwise an end that is unset or before the start becomes the
                // full duration, or 60 000 ms when unknown.
                final long vidDuration = CameraRecorder.dapatkanDurasiVideoMs(sourceFile);
                double durationSec = vidDuration > 0 ? vidDuration / 1000.0 : 30.0;
                long actualEndTrimMs = sendEndTrimMs;
                if (isVideoChat) { actualEndTrimMs = Math.min(sendEndTrimMs > 0 ? sendEndTrimMs : 30000L, 30000L); durationSec = Math.min(durationSec, 30.0); }
                else { if (actualEndTrimMs <= 0 || actualEndTrimMs < sendStartTrimMs) { actualEndTrimMs = vidDuration > 0 ? vidDuration : 60000L; } }

                // Rendering is needed for annotations, a start trim or an end trim shorter than the video
                boolean needsRender = hasAnnotations || sendStartTrimMs > 0
                        || (vidDuration > 0 && actualEndTrimMs < vidDuration - 100L);

                // Judged on the adjusted end, so it can differ from the earlier check that set the
                // stored path. When nothing has changed, the source file itself is sent with its
                // own size, the attachment path is cleared, and the file is handed to
                // broadcastMediaReadyAfterUpload.
                if (!needsRender) {
                    if (earlyThumbBase64 == null || earlyThumbBase64.isEmpty()) {
                        File thumbFileOut = new File(activity.getFilesDir(), "thumb_" + cleanBaseName);
                        earlyThumbBase64 = StatusVideoEngine.generateVideoChatThumbnail4k(activity, sourceFile, thumbFileOut);
                    }
                    long trueFileSize = sourceFile.length();
                    JSONObject readyJsonObj = new JSONObject();
                    readyJsonObj.put("original_name", originalName); readyJsonObj.put("compressed_name", originalName); readyJsonObj.put("thumb_base64", earlyThumbBase64 != null ? earlyThumbBase64 : "");
                    readyJsonObj.put("file_size", trueFileSize); readyJsonObj.put("original_size", trueFileSize);
                    readyJsonObj.put("is_video", true); readyJsonObj.put("is_video_chat", isVideoChat); readyJsonObj.put("is_ready", true); readyJsonObj.put("is_rendering", false);
                    if (captionText != null && !captionText.trim().isEmpty()) { readyJsonObj.put("caption", captionText.trim()); }
                    String readyJsonPayload = "[JSON_MED]:" + readyJsonObj.toString();
                    repo.updateLocalChatPayloadOnly(localMsgId, readyJsonPayload);
                    // No separate copy was written, so the attachment path for this name is
                    // cleared.
                    repo.updateAttachmentPath(targetId, originalName, "");
                    // Cache entries under the cleaned and the original name are invalidated, and
                    // any active-download entry for the name is removed, so the chat list reloads
                    // the new state.
                    ChatHistoryHelper.invalidateFileCache(cleanBaseName); ChatHistoryHelper.invalidateFileCache(originalName); ChatActivity.activeImageDownloads.remove(originalName);
                    activity.runOnUiThread(activity::loadChatHistory);
                    ChatTransmissionManager.broadcastChatMessageToTarget(activity, repo, myDeviceId, targetId, "MEDIA", readyJsonPayload, null, localMsgId);
                    Runnable runnable = () -> { Log.d(TAG, "Original video uploaded without re-saving: " + originalName); };
                    ChatTransmissionManager.broadcastMediaReadyAfterUpload(activity, repo, myDeviceId, targetId, sourceFile, originalName, originalName, originalName, trueFileSize, trueFileSize, "MEDIA", captionText, runnable);
                    MediaSafetyEngine.dismissInspectionDialog();
                    return;
                }

                // Copy, trim or transcode into the target file
                boolean renderSuccess = false;
                // Without annotations the source is either copied whole or passed to
                // VideoCutterEngine.potongVideoPresisi with the start and end. An output of 1 KB
                // or less is deleted and an exception is thrown, which ends in the catch below
                // with no ready payload.
                if (!hasAnnotations) {
                    // The copy or trim counts as a success only when the output is larger than 1 KB.
                    if (sendStartTrimMs <= 0 && actualEndTrimMs >= vidDuration) {
                        ThemeHelper.copyFile(sourceFile, targetStorageVideoFile);
                        if (targetStorageVideoFile.exists() && targetStorageVideoFile.length() > 1024) {
                            renderSuccess = true;
                        }
                    } else {
                        VideoCutterEngine.potongVideoPresisi(sourceFile, targetStorageVideoFile, sendStartTrimMs, actualEndTrimMs, false, null);
                        if (targetStorageVideoFile.exists() && targetStorageVideoFile.length() > 1024) {
                            renderSuccess = true;
                        }
                    }
                    if (!renderSuccess) {
                        if (targetStorageVideoFile.exists()) targetStorageVideoFile.delete();
                        throw new Exception("Trimmed or copied video is missing or unusable.");
                    }
                } else {
                    // With annotations the source is transcoded at the encode size and bitrate
                    // with the overlay bitmap passed in.
                    renderSuccess = StatusVideoEngine.transcodeVideoWithEglSurface(sourceFile, sendStartTrimMs, actualEndTrimMs, false, durationSec,
                            finalEncW, finalEncH, finalRenderBitrate, isVideoChat, finalOverlayBmp, null, 0, targetStorageVideoFile);

                    // Fall back to a direct copy when the render failed or its output is unusable
                    if (!renderSuccess || !targetStorageVideoFile.exists() || targetStorageVideoFile.length() < 1024) {
                        Log.w(TAG, "EGL transcode fallback to direct copy for video safety.");
                        ThemeHelper.copyFile(sourceFile, targetStorageVideoFile);
                    } else {
                        // A reported success is still checked by reading the output's duration; a
                        // missing or non-positive duration, or any read error, replaces the output
                        // with a plain copy of the source, which has neither trim nor annotations.
                        MediaMetadataRetriever checkRetriever = null;
                        try {
                            checkRetriever = new MediaMetadataRetriever();
                            checkRetriever.setDataSource(targetStorageVideoFile.getAbsolutePath());
                            String testDurStr = checkRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                            if (testDurStr == null || Long.parseLong(testDurStr) <= 0L) {
                                throw new Exception("Rendered video duration invalid.");
                            }
                        } catch (Exception err) {
                            Log.w(TAG, "Validation failed: Rendered video might be corrupt. " + err.getMessage());
                            ThemeHelper.copyFile(sourceFile, targetStorageVideoFile);
                        } finally {
                            if (checkRetriever != null) {
                                try { checkRetriever.release(); } catch (Throwable ignored) {}
                            }
                        }
                    }
                }

                // Check for interruption before the safety scan and finalisation
                if (Thread.currentThread().isInterrupted()) {
                    // When cancelled at this point, the partial output is deleted instead of
                    // published.
                    if (targetStorageVideoFile.exists()) targetStorageVideoFile.delete();
                    MediaSafetyEngine.dismissInspectionDialog();
                    return;
                }

                // Scan the rendered output before sending it
                MediaSafetyEngine.Verdict renderVerdict = MediaSafetyEngine.scan(activity, targetStorageVideoFile);

                // For any verdict other than SAFE the output is deleted, the stored message
                // becomes a warning text, its attachment path is cleared and the blocking dialog
                // is shown; no ready payload or upload follows, and no further broadcast updates
                // the placeholder the target already received.
                if (renderVerdict != MediaSafetyEngine.Verdict.SAFE) {
                    if (targetStorageVideoFile.exists()) {
                        try { targetStorageVideoFile.delete(); } catch (Throwable ignore) {}
                    }
                    String deletedPayload = "<font color='#EF4444'><i>[Security Warning: Transmission Intercepted]</i></font>";
                    repo.updateLocalChatPayloadOnly(localMsgId, deletedPayload);
                    repo.updateAttachmentPath(targetId, originalName, "");
                    activity.runOnUiThread(activity::loadChatHistory);
                    
                    MediaSafetyEngine.dismissInspectionDialog();
                    
                    String blockMsg = MediaSafetyEngine.getMessage(renderVerdict);
                    activity.runOnUiThread(() -> {
                        MediaSafetyEngine.showProhibitedContentDialog(activity, targetStorageVideoFile, blockMsg, null);
                    });
                    return; // Blocked output is not uploaded
                }

                // Size of the output when it exists, otherwise the original source size.
                final long trueFileSize = targetStorageVideoFile.exists() ? targetStorageVideoFile.length() : originalFileSize;
                String finalThumbB64 = "";
                // In chat mode the source recording is deleted once the output has passed the
                // scan, leaving the file in Downloads as the copy that is kept.
                if (isVideoChat && sourceFile != null && sourceFile.exists()) { try { sourceFile.delete(); } catch (Throwable ignored) {} }
                File thumbFileOut = new File(activity.getFilesDir(), "thumb_" + cleanBaseName);
                // The thumbnail comes from the output when it is over 512 bytes; otherwise the
                // early thumbnail is used, which is empty on the annotation path.
                if (targetStorageVideoFile.exists() && targetStorageVideoFile.length() > 512) { finalThumbB64 = StatusVideoEngine.generateVideoChatThumbnail4k(activity, targetStorageVideoFile, thumbFileOut); }
                if (finalThumbB64 == null || finalThumbB64.isEmpty()) { finalThumbB64 = earlyThumbBase64; }

                JSONObject readyJsonObj = new JSONObject();
                readyJsonObj.put("original_name", originalName); readyJsonObj.put("compressed_name", originalName); readyJsonObj.put("thumb_base64", finalThumbB64);
                readyJsonObj.put("file_size", trueFileSize); readyJsonObj.put("original_size", trueFileSize);
                readyJsonObj.put("is_video", true); readyJsonObj.put("is_video_chat", isVideoChat); readyJsonObj.put("is_ready", true); readyJsonObj.put("is_rendering", false);
                if (captionText != null && !captionText.trim().isEmpty()) { readyJsonObj.put("caption", captionText.trim()); }

                String readyJsonPayload = "[JSON_MED]:" + readyJsonObj.toString();
                repo.updateLocalChatPayloadOnly(localMsgId, readyJsonPayload);
                // The attachment path now points at the file in Downloads.
                repo.updateAttachmentPath(targetId, originalName, targetStorageVideoFile.getAbsolutePath());

                // Record the sent video in the local downloads table so it shows up in the media list
                repo.recordDownloadedMedia(targetId, originalName, targetStorageVideoFile.getAbsolutePath(), "VIDEO", trueFileSize);

                ChatHistoryHelper.invalidateFileCache(cleanBaseName); ChatHistoryHelper.invalidateFileCache(originalName); ChatActivity.activeImageDownloads.remove(originalName);
                final String rName = originalName;
                MediaSafetyEngine.dismissInspectionDialog();
                activity.runOnUiThread(activity::loadChatHistory);
                // The ready payload is broadcast under the same message id, then the output file
                // goes to broadcastMediaReadyAfterUpload with the logging runnable as its
                // callback.
                ChatTransmissionManager.broadcastChatMessageToTarget(activity, repo, myDeviceId, targetId, "MEDIA", readyJsonPayload, null, localMsgId);
                Runnable runnable = () -> { Log.d(TAG, "Rendered video file pushed to Channel 2 stream successfully: " + rName); };
                ChatTransmissionManager.broadcastMediaReadyAfterUpload(activity, repo, myDeviceId, targetId, targetStorageVideoFile, originalName, originalName, originalName, trueFileSize, trueFileSize, "MEDIA", captionText, runnable);

            } catch (Throwable t) {
                // Any failure is logged and the dialog dismissed; the stored message keeps its
                // last payload, which is still marked not ready.
                Log.e(TAG, "Background video rendering error: " + t.getMessage(), t);
                MediaSafetyEngine.dismissInspectionDialog();
            } finally {
                // Runs in finally, so the overlay bitmap is recycled and the task unregistered on
                // every path, including the early returns.
                if (finalOverlayBmp != null && !finalOverlayBmp.isRecycled()) finalOverlayBmp.recycle();
                ChatImageHelper.unregisterCompressionTask(localMsgId);
            }
        });
        // The future is registered with ChatImageHelper under the message id and file name.
        ChatImageHelper.registerCompressionTask(localMsgId, originalName, renderFuture);
    }

    // Releases the player and views and removes the editor overlay
    public static synchronized void closeVideoCanvas(ChatActivity activity) {
        // Does nothing for a null or finishing activity, leaving the static editor state as it is.
        // The method is synchronized on the class, so two closes cannot run their teardown at the
        // same time.
        if (activity == null || activity.isFinishing()) return;
        try {
            // The loop stops first so it cannot reach the player once it has been detached.
            stopVideoPlaybackLoop(); isVideoPlayerPrepared = false;

            // Detach player resources here and release them on the cleanup executor
            final MediaPlayer oldVidPlayer = videoPlayer; final Surface oldSurface = videoPlayerSurface; final FileInputStream oldFis = currentVideoFis;
            // The fields are cleared at once so a new editor can create its own player while the
            // old one is still being released on the cleanup thread.
            videoPlayer = null; videoPlayerSurface = null; currentVideoFis = null;

            mediaCleanupExecutor.submit(() -> {
                if (oldVidPlayer != null) {
                    try { oldVidPlayer.stop(); oldVidPlayer.setSurface(null); oldVidPlayer.reset(); oldVidPlayer.release(); } catch (Throwable ignored) {}
                }
                if (oldFis != null) {
                    try { oldFis.close(); } catch (Throwable ignored) {}
                }
                if (oldSurface != null) {
                    try { oldSurface.release(); } catch (Throwable ignored) {}
                }
            });

            // Strokes are cleared and drawing turned off before the drawing view reference is
            // dropped.
            if (videoDrawingView != null) { videoDrawingView.clearAllStrokes(); videoDrawingView.setDrawingEnabled(false); }
            if (floatingDrawingBar != null && floatingDrawingBar.getParent() != null) { ((ViewGroup)floatingDrawingBar.getParent()).removeView(floatingDrawingBar); floatingDrawingBar = null; }
            if (floatingTextBar != null && floatingTextBar.getParent() != null) { ((ViewGroup)floatingTextBar.getParent()).removeView(floatingTextBar); floatingTextBar = null; }
            if (floatingStickerBar != null && floatingStickerBar.getParent() != null) { ((ViewGroup)floatingStickerBar.getParent()).removeView(floatingStickerBar); floatingStickerBar = null; }
            videoEditorTopToolbar = null; videoEditorBottomTray = null;
            // Layer children are removed and both lists emptied, so the next editor starts its
            // text and sticker limits from zero.
            if (videoTextCanvasArea != null) videoTextCanvasArea.removeAllViews();
            if (videoOverlayImageCanvasArea != null) videoOverlayImageCanvasArea.removeAllViews();
            textBoxes.clear(); overlayImageBoxes.clear();
            videoCanvasRenderWrapper = null; tvBaseVideo = null; videoDrawingView = null; videoTextCanvasArea = null; videoOverlayImageCanvasArea = null;
            currentSourceVideoFile = null;
            // With no overlay there is nothing to detach.
            if (videoCanvasOverlayView == null) return;
            // Clearing the field before removal also makes a pending delayed attach of this
            // overlay skip itself, since it compares against this field.
            final View overlayToRemove = videoCanvasOverlayView; videoCanvasOverlayView = null;
            // Views must be removed on the main thread, so a call from another thread posts the
            // removal to the UI thread and returns.
            if (Looper.myLooper() != Looper.getMainLooper()) { activity.runOnUiThread(() -> { try { ViewGroup rootContent = activity.findViewById(android.R.id.content); if (rootContent != null && overlayToRemove != null) rootContent.removeView(overlayToRemove); } catch (Throwable ignore) {} }); return; }
            try { ViewGroup rootContent = activity.findViewById(android.R.id.content); if (rootContent != null && overlayToRemove != null) rootContent.removeView(overlayToRemove); } catch (Throwable ignore) {}
        } catch (Throwable t) { Log.e(TAG, "Close video canvas notice: " + t.getMessage()); }
    }

    // Time of the last drag position update, used to throttle drags to about 60 fps
    private static long lastDragUpdateTime = 0L;
}
