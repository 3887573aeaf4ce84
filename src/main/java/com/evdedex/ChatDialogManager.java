/*
 * Builds the chat screen's dialogs and view helpers. The first image preview shows a thumbnail
 * with a progress ring, asks for the original image, and listens for chunk broadcasts; at 100% it
 * finds the finished file and hands off to a zoomable full-image dialog. The formatting dialog
 * adds styling spans to a range of an EditText. The edit dialog strips the payload's prefixes,
 * edits the caption or text, rebuilds the payload in the same order, saves it locally, then sends
 * the edit to peers on a background thread. Both preview dialogs set and clear the shared
 * ChatActionMenuHelper.activeImagePreviewDialog, and each recycles its bitmap on dismiss.
 */
package com.evdedex;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ChatDialogManager {

    private static final String TAG = "ChatDialogManager";

    /**
     * A static single-thread pool, so any task submitted to it runs one after another on one
     * background thread shared by all callers of this class.
     */
    private static final ExecutorService decodeExecutor = Executors.newSingleThreadExecutor();

    /**
     * Checks that a file holds a decodable image without loading its pixels. Files that are null,
     * missing or under 256 bytes are rejected before any decoding. The bounds-only decode reads
     * just the header. When BitmapFactory cannot parse the file it leaves outWidth and outHeight
     * at -1, so the result is false.
     */
    private static boolean isValidImageFile(File f) {
        if (f == null || !f.exists() || f.length() < 256) return false;
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(f.getAbsolutePath(), opts);
        return opts.outWidth > 0 && opts.outHeight > 0;
    }


    /**
     * A null name answers false at once. Any other name is looked up through
     * ChatImageHelper.isDownloadInProgress, so the queue and the in-progress check share the same
     * key.
     */
    public static boolean isItemQueued(String cleanName) {
        if (cleanName == null) {
            return false;
        }
        return ChatImageHelper.isDownloadInProgress(cleanName);
    }

    /**
     * A null name is a no-op. Any other name goes straight to ChatImageHelper.removeFromQueue.
     */
    public static void removeFromDownloadQueue(String cleanName) {
        if (cleanName == null) {
            return;
        }
        ChatImageHelper.removeFromQueue(cleanName);
    }

    /**
     * Builds a fresh oval background for the round format toggles, with one fill and stroke pair
     * for the active state and another for the inactive one. The stroke width is 1dp cast to int,
     * so it truncates: at density 1.5 it is 1px, at 2.75 it is 2px. A new drawable is returned on
     * each call, so toggles never share state.
     */
    public static Drawable getCircularFormatButtonDrawable(android.content.Context ctx, boolean isActive) {
        float dens = ctx.getResources().getDisplayMetrics().density;
        GradientDrawable gd = new GradientDrawable();
        gd.setShape(GradientDrawable.OVAL);
        if (isActive) {
            gd.setColor(Color.parseColor("#00D2C4")); 
            gd.setStroke((int) (1.0f * dens), Color.parseColor("#80FFFFFF"));
        } else {
            gd.setColor(Color.parseColor("#9A000000"));
            gd.setStroke((int) (1.0f * dens), Color.parseColor("#A7FFFFFF"));
        }
        return gd;
    }

    /**
     * Fits video content into the TextureView while keeping its aspect ratio, centred in the view.
     * Worked example: view 1080x1920 and video 1920x1080 at rotation 0 give content aspect 1.778.
     * The view aspect of 0.5625 is smaller, so the width fills: targetW=1080, targetH=607.5,
     * scaleX=1, scaleY=0.316. Invalid sizes or a null view return without any change.
     */
    public static void adjustTextureViewWithMatrix(TextureView tv, int videoW, int videoH, int rotation) {
        if (tv == null || videoW <= 0 || videoH <= 0) return;

        int viewW = tv.getWidth();
        int viewH = tv.getHeight();

        // Before layout the view reports zero size. The call is reposted to the view's message
        // queue, so it runs again after a layout pass with the same arguments.
        if (viewW <= 0 || viewH <= 0) {
            tv.post(() -> adjustTextureViewWithMatrix(tv, videoW, videoH, rotation));
            return;
        }

        // Normalises any integer rotation into 0..359, including negative values: -90 gives ((-90
        // % 360) + 360) % 360 = 270, and 450 gives 90.
        int cleanRot = ((rotation % 360) + 360) % 360;
        float videoContentAspect;

        // For a quarter turn the aspect is short side over long side, whichever of videoW and
        // videoH is larger. Example: 1920x1080 at 90 gives 1080/1920 = 0.5625. A square video
        // gives 1 in both branches.
        if (cleanRot == 90 || cleanRot == 270) {
            videoContentAspect = (float) Math.min(videoW, videoH) / Math.max(videoW, videoH);
        } else {
            videoContentAspect = (float) videoW / videoH;
        }

        float viewAspect = (float) viewW / viewH;
        float targetW, targetH;

        // A view wider than the content keeps full height and shrinks the width, leaving bars at
        // the sides. Otherwise it keeps full width and shrinks the height, leaving bars above and
        // below. Equal aspects take the second branch, giving scale 1 on both axes.
        if (viewAspect > videoContentAspect) {
            targetH = viewH;
            targetW = targetH * videoContentAspect;
        } else {
            targetW = viewW;
            targetH = targetW / videoContentAspect;
        }

        float pivotX = viewW / 2f;
        float pivotY = viewH / 2f;

        // TextureView stretches its content to the view's bounds. Scaling that view-sized image by
        // target/view about the centre brings it back to the computed box, so only one axis ends
        // up below 1.
        android.graphics.Matrix matrix = new android.graphics.Matrix();
        float scaleX = targetW / (float) viewW;
        float scaleY = targetH / (float) viewH;

        matrix.setScale(scaleX, scaleY, pivotX, pivotY);

        // Only a half turn is put into the matrix, rotating about the same centre after the scale.
        // Rotations of 90 and 270 change only the aspect computed above and add no rotation here.
        if (cleanRot == 180) {
            matrix.postRotate(180f, pivotX, pivotY);
        }

        // setTransform replaces any earlier matrix outright, so repeated calls with new sizes do
        // not stack. invalidate asks for a redraw with the new transform.
        tv.setTransform(matrix);
        tv.invalidate();
    }

    /**
     * isVideoChat does not change the result. The three adjustTextureViewAspectRatio overloads all
     * end in adjustTextureViewWithMatrix, and the two-size form passes rotation 0.
     */
    public static void adjustTextureViewAspectRatio(TextureView textureView, int videoWidth, int videoHeight, int rotation, boolean isVideoChat) {
        adjustTextureViewWithMatrix(textureView, videoWidth, videoHeight, rotation);
    }

    public static void adjustTextureViewAspectRatio(TextureView textureView, int videoWidth, int videoHeight, int rotation) {
        adjustTextureViewWithMatrix(textureView, videoWidth, videoHeight, rotation);
    }

    public static void adjustTextureViewAspectRatio(TextureView textureView, int videoWidth, int videoHeight) {
        adjustTextureViewWithMatrix(textureView, videoWidth, videoHeight, 0);
    }


    /**
     * Opens the media pager at the first item, index 0.
     */
    public static void showMultiMediaPagerDialog(ChatActivity activity, String payload, String targetUUID, String targetName) {
        showMultiMediaPagerDialog(activity, payload, targetUUID, targetName, 0);
    }

    /**
     * Passes everything straight to ChatMediaPagerHelper; initIdx picks which item of the payload
     * is shown first.
     */
    public static void showMultiMediaPagerDialog(ChatActivity activity, String payload, String targetUUID, String targetName, int initIdx) {
        ChatMediaPagerHelper.showMultiMediaPagerDialog(activity, payload, targetUUID, targetName, initIdx);
    }

    /**
     * Passes the file to ChatMediaPlayerHelper for full-screen playback.
     */
    public static void showFullScreenMediaPlayer(ChatActivity activity, File mediaFile) {
        ChatMediaPlayerHelper.showFullScreenMediaPlayer(activity, mediaFile);
    }

    /**
     * Shows the best thumbnail on hand over a percentage ring, and starts the original-image
     * request unless one is already running for this name. A receiver updates the ring from chunk
     * broadcasts. After 100% it finds a valid file, dismisses this dialog and opens
     * showFullScreenOriginalImageOnly. The whole body sits in a try with an empty catch, so any
     * failure opens no dialog and shows nothing.
     */
    public static void showFullScreenImagePreview(ChatActivity activity, File thumbFile, String base64Thumb, String displayQuality, String copyQuality, String targetUUID, String targetName) {
        try {
            SyncService.notifyUserInteraction();

            Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            // Registers this dialog as the active preview. The dismiss listener clears the field
            // only while it still points here, so a newer preview's registration is not wiped.
            ChatActionMenuHelper.activeImagePreviewDialog = dialog;
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(true);
            // The back button can close the preview, but taps on the black area around the image
            // cannot.
            dialog.setCanceledOnTouchOutside(false);
            if (dialog.getWindow() != null) dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));

            float d = activity.getResources().getDisplayMetrics().density;
            SharedPreferences prefs = activity.getSharedPreferences("ThemePrefs", Context.MODE_PRIVATE);
            boolean isDark = prefs.getBoolean("isDark", false);

            RelativeLayout container = new RelativeLayout(activity);
            container.setBackgroundColor(Color.BLACK);

            ImageView imgView = new ImageView(activity);
            RelativeLayout.LayoutParams imgParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            imgView.setLayoutParams(imgParams);
            imgView.setScaleType(ImageView.ScaleType.FIT_CENTER);

            Bitmap thumbBmp = null;

            // The thumbnail file is the first source. RGB_565 uses 2 bytes per pixel against 4 for
            // ARGB_8888 and drops alpha. The bitmap then goes through
            // ChatImageHelper.rotateBitmapIfRequired with the same file.
            if (thumbFile != null && thumbFile.exists() && thumbFile.length() > 0) {
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inPreferredConfig = Bitmap.Config.RGB_565; 
                thumbBmp = BitmapFactory.decodeFile(thumbFile.getAbsolutePath(), opts);
                if (thumbBmp != null) thumbBmp = ChatImageHelper.rotateBitmapIfRequired(thumbBmp, thumbFile);
            }

            // The Base64 string is used only if the file gave nothing. Spaces are turned back into
            // '+', which is a valid Base64 character that does not survive some text handling. Bad
            // input or a failed decode is swallowed and leaves thumbBmp null.
            if (thumbBmp == null && base64Thumb != null && !base64Thumb.isEmpty()) {
                try {
                    byte[] b = android.util.Base64.decode(base64Thumb.trim().replace(" ", "+"), android.util.Base64.NO_WRAP);
                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    opts.inPreferredConfig = Bitmap.Config.RGB_565; 
                    thumbBmp = BitmapFactory.decodeByteArray(b, 0, b.length, opts);
                } catch (Exception ignored) {}
            }

            // A one-element array lets the dismiss listener lambda recycle the bitmap and null the
            // reference after the dialog closes.
            final Bitmap[] finalThumb = new Bitmap[]{thumbBmp};

            if (finalThumb[0] != null) imgView.setImageBitmap(finalThumb[0]);
            else imgView.setImageResource(android.R.drawable.sym_def_app_icon);
            container.addView(imgView);

            // An 86dp square centred over the image holds the ring drawable and the percentage
            // label stacked on top of each other.
            int boxSize = (int) (86 * d); 
            RelativeLayout progressBox = new RelativeLayout(activity);
            RelativeLayout.LayoutParams pBoxLp = new RelativeLayout.LayoutParams(boxSize, boxSize);
            pBoxLp.addRule(RelativeLayout.CENTER_IN_PARENT);
            progressBox.setLayoutParams(pBoxLp);

            ImageView circleView = new ImageView(activity);
            circleView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            MusePanelManager.DynamicCircularProgressDrawable progressDrawable = new MusePanelManager.DynamicCircularProgressDrawable(d, Color.parseColor("#EA580C"));
            circleView.setImageDrawable(progressDrawable);
            progressBox.addView(circleView);

            TextView txtPct = new TextView(activity);
            txtPct.setTextColor(Color.parseColor("#EA580C"));
            txtPct.setShadowLayer(0, 0, 0, Color.TRANSPARENT);
            txtPct.setTextSize(14f);
            txtPct.setTypeface(Typeface.DEFAULT_BOLD);
            RelativeLayout.LayoutParams pctLp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            pctLp.addRule(RelativeLayout.CENTER_IN_PARENT);
            txtPct.setLayoutParams(pctLp);

            // The ring starts from any percentage already recorded for this file in
            // activeImageDownloads. It is clamped to at least 1, so a stored 0 shows as 1% and 42
            // shows as 42%. A missing entry starts at 1%.
            String cleanKey = ChatImageHelper.getCleanFileName(displayQuality);
            int startPct = 1;
            if (ChatActivity.activeImageDownloads.containsKey(cleanKey)) {
                startPct = Math.max(1, ChatActivity.activeImageDownloads.get(cleanKey));
            }
            txtPct.setText(startPct + "%");
            progressDrawable.setProgress(startPct / 100f);
            progressBox.addView(txtPct);
            container.addView(progressBox);

            // A request goes out only when no download is running for this key. This way,
            // reopening the preview during a download joins the running transfer.
            if (!ChatImageHelper.isDownloadInProgress(cleanKey)) {
                ChatImageHelper.requestOriginalImage(activity, cleanKey, targetUUID, targetName);
            }

            String myUuid = DeviceHelper.getDeviceID(activity);
            // The image counts as the user's own when the device ID matches the target's raw
            // static UUID, ignoring case. The report button is added only for other senders with a
            // non-blank target ID, and bringToFront keeps it above the image and progress box.
            boolean isMine = (myUuid != null && targetUUID != null) && myUuid.equalsIgnoreCase(SecurityHelper.getRawStaticUUID(targetUUID));
            if (!isMine && targetUUID != null && !targetUUID.trim().isEmpty()) {
                ImageButton illegalBtn = ChatActionMenuHelper.createReportIllegalFloatingButton(activity, targetUUID, targetName, container, null, null);
                if (illegalBtn != null) {
                    container.addView(illegalBtn);
                    illegalBtn.bringToFront(); 
                }
            }

            // Listens for chunk-progress broadcasts and ignores any whose file name does not match
            // this preview.
            BroadcastReceiver chunkReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if ("CM_ORIGINAL_IMAGE_CHUNK_RECEIVED".equals(intent.getAction())) {
                        String rawIncomingKey = intent.getStringExtra("original_name");
                        String recClean = ChatImageHelper.getCleanFileName(rawIncomingKey);
                        String cleanKeyNoPrefix = recClean;
                        // Strips any run of leading "original_" and "compressed_" prefixes in any
                        // order, so "compressed_original_a.jpg" becomes "a.jpg". Each pass removes
                        // at least one prefix, so the loop ends.
                        while (cleanKeyNoPrefix.startsWith("original_") || cleanKeyNoPrefix.startsWith("compressed_")) {
                            if (cleanKeyNoPrefix.startsWith("original_")) cleanKeyNoPrefix = cleanKeyNoPrefix.substring("original_".length());
                            if (cleanKeyNoPrefix.startsWith("compressed_")) cleanKeyNoPrefix = cleanKeyNoPrefix.substring("compressed_".length());
                        }

                        // The preview's own key is stripped the same way, so a chunk for the
                        // original still matches a preview opened from the compressed name.
                        String targetKeyNoPrefix = cleanKey; 
                        while (targetKeyNoPrefix.startsWith("original_") || targetKeyNoPrefix.startsWith("compressed_")) {
                            if (targetKeyNoPrefix.startsWith("original_")) targetKeyNoPrefix = targetKeyNoPrefix.substring("original_".length());
                            if (targetKeyNoPrefix.startsWith("compressed_")) targetKeyNoPrefix = targetKeyNoPrefix.substring("compressed_".length());
                        }

                        // The chunk matches on either the bare names or the full cleaned names,
                        // ignoring case.
                        if (cleanKeyNoPrefix.equalsIgnoreCase(targetKeyNoPrefix) || recClean.equalsIgnoreCase(cleanKey)) {
                            int pct = intent.getIntExtra("progress_pct", 0);
                            // As with the starting value, the shown percentage never drops below
                            // 1. The raw pct still decides completion below.
                            int displayPct = Math.max(1, pct);
                            txtPct.setText(displayPct + "%");
                            txtPct.setTextColor(Color.parseColor("#EA580C"));
                            progressDrawable.setProgress(displayPct / 100f);

                            // At 100% the file lookup is posted 150 ms later on the main looper.
                            // It does nothing if the activity is finishing or destroyed by then,
                            // so no dialog opens on a dead window.
                            if (pct >= 100) {
                                String finalTargetKey = targetKeyNoPrefix;
                                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                                    if (activity.isFinishing() || activity.isDestroyed()) return;

                                    // Candidates are tried in order: incoming folders by full
                                    // cleaned key, then by bare key, then
                                    // ChatHistoryHelper.findLocalFile. Each must pass
                                    // isValidImageFile. If none does, this preview stays open
                                    // showing 100%.
                                    File finalFile = ChatFileStorageHelper.findInIncomingDirs(cleanKey);
                                    if (finalFile == null || !isValidImageFile(finalFile)) {
                                        finalFile = ChatFileStorageHelper.findInIncomingDirs(finalTargetKey);
                                    }
                                    if (finalFile == null || !finalFile.exists() || !isValidImageFile(finalFile)) {
                                        finalFile = ChatHistoryHelper.findLocalFile(activity, null, cleanKey);
                                    }

                                    if (finalFile != null && isValidImageFile(finalFile)) {
                                        // Dismissing first runs the dismiss listener, which
                                        // unregisters this receiver and recycles the thumbnail,
                                        // before the full-quality dialog opens. displayQuality is
                                        // passed as both display and copy names.
                                        try { dialog.dismiss(); } catch(Throwable t) {}
                                        ChatDialogManager.showFullScreenOriginalImageOnly(
                                                activity, finalFile,
                                                displayQuality, displayQuality,
                                                base64Thumb, targetUUID, targetName, true
                                        );
                                    }
                                }, 150);
                            }
                        }
                    }
                }
            };
            IntentFilter filter = new IntentFilter("CM_ORIGINAL_IMAGE_CHUNK_RECEIVED");
            // RECEIVER_NOT_EXPORTED limits the receiver to broadcasts sent from within this app.
            ContextCompat.registerReceiver(activity, chunkReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

            // The dismiss listener is the only place the receiver is unregistered, so every way of
            // closing the dialog runs it. An exception from an already-removed receiver is
            // ignored, and the thumbnail is recycled once the dialog is gone.
            dialog.setOnDismissListener(dlg -> {
                if (ChatActionMenuHelper.activeImagePreviewDialog == dialog) ChatActionMenuHelper.activeImagePreviewDialog = null;
                try { activity.unregisterReceiver(chunkReceiver); } catch (Exception ignored) {}
                if (finalThumb[0] != null && !finalThumb[0].isRecycled()) finalThumb[0].recycle();
                finalThumb[0] = null;
            });

            Button closeBtn = new Button(activity);
            closeBtn.setText("Close");
            closeBtn.setTextColor(Color.WHITE);
            closeBtn.setBackground(GlassDialog.get3DBlueButtonDrawable(activity, true));
            RelativeLayout.LayoutParams btnLp = new RelativeLayout.LayoutParams((int) (130 * d), (int) (44 * d));
            btnLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            btnLp.addRule(RelativeLayout.CENTER_HORIZONTAL);
            btnLp.bottomMargin = (int) (25 * d);
            closeBtn.setLayoutParams(btnLp);

            // The close button sits 25dp above the bottom, and that same base margin goes to
            // UIManager together with the button. Insets are requested on the container after
            // show(), once it is part of the dialog window.
            UIManager.applyBottomMarginsForNavBar(activity, container, (int) (25 * d), new View[]{closeBtn});
            closeBtn.setOnClickListener(v -> dialog.dismiss());
            container.addView(closeBtn);
            dialog.setContentView(container);
            dialog.show();
            UIManager.requestNavBarInsets(container);

        } catch (Exception e) { }
    }

    /**
     * thumbFile must be non-null, since its name is read before any check. Dropping the
     * six-character "thumb_" prefix gives the display name: "thumb_abc.jpg" becomes "abc.jpg". It
     * is passed with an empty Base64 string for both quality names.
     */
    public static void showFullScreenImagePreview(ChatActivity activity, File thumbFile, String targetUUID, String targetName) {
        String displayName = thumbFile.getName();
        if (displayName.startsWith("thumb_")) displayName = displayName.substring(6);
        showFullScreenImagePreview(activity, thumbFile, "", displayName, displayName, targetUUID, targetName);
    }


    /**
     * Any context that is not an AppCompatActivity does nothing. The file name serves as both
     * quality names, and the empty target UUID means no report button is added.
     */
    public static void showFullScreenOriginalImageOnly(Context context, File imgFile) {
        if (context instanceof AppCompatActivity) {
            showFullScreenOriginalImageOnly((AppCompatActivity) context, imgFile, imgFile.getName(), imgFile.getName(), "", "", "", true);
        }
    }


    /**
     * Opens a decoded image with pinch zoom from 0.8x to 5x of the initial fit, and dragging while
     * zoomed in. It returns at once if the activity is finishing or destroyed, or the file is null
     * or missing. GIFs are sent to a separate player. Errors thrown while building the dialog
     * appear as a transient message.
     */
    public static void showFullScreenOriginalImageOnly(AppCompatActivity activity, File imgFile, String displayQuality, String copyQuality, String base64Thumb, String targetUUID, String targetName, boolean fullQuality) {
        if (activity == null || activity.isFinishing() || imgFile == null || !imgFile.exists()) return;
        if (activity.isDestroyed()) return;

        try {
            SyncService.notifyUserInteraction();

            // Lower-casing makes the extension check ignore case, so ".GIF" also goes to the GIF
            // player and no dialog is built here.
            String fileName = imgFile.getName().toLowerCase();
            if (fileName.endsWith(".gif")) {
                ChatHistoryActionHandler.showFullScreenGifPlayer(activity, imgFile);
                return;
            }

            Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            ChatActionMenuHelper.activeImagePreviewDialog = dialog;
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(false); 
            if (dialog.getWindow() != null) dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));

            float d = activity.getResources().getDisplayMetrics().density;
            android.util.DisplayMetrics dm = activity.getResources().getDisplayMetrics();

            RelativeLayout container = new RelativeLayout(activity);
            container.setBackgroundColor(Color.BLACK);

            final ImageView imgView = new ImageView(activity);
            RelativeLayout.LayoutParams imgParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            imgView.setLayoutParams(imgParams);

            // PNGs keep ARGB_8888 so transparency survives. Other formats decode as RGB_565 at
            // half the memory per pixel.
            boolean isPngFile = imgFile.getName().toLowerCase().endsWith(".png");

            final Bitmap[] currentLoadedBmp = new Bitmap[]{null};

            container.addView(imgView);

            System.gc();

            // A two-pass decode. The first pass reads only the bounds, and MemorySafetyChecker
            // turns them and the screen size into inSampleSize. A sample size of 2 halves each
            // side, so a 4000x3000 file would decode as 2000x1500, a quarter of the pixels.
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true; BitmapFactory.decodeFile(imgFile.getAbsolutePath(), opts);
            opts.inSampleSize = MemorySafetyChecker.calculateInSampleSize(opts, dm.widthPixels, dm.heightPixels);
            opts.inJustDecodeBounds = false; 
            opts.inPreferredConfig = isPngFile ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;

            Bitmap bmp = null;
            // An OutOfMemoryError while decoding is caught and leaves bmp null. The null check
            // below then shows "Failed to load image." and returns before the dialog is shown.
            try {
                bmp = BitmapFactory.decodeFile(imgFile.getAbsolutePath(), opts);
                if (bmp != null) bmp = ChatImageHelper.rotateBitmapIfRequired(bmp, imgFile);
            } catch (OutOfMemoryError oom) {
                System.gc();
            }

            currentLoadedBmp[0] = bmp;

            if (currentLoadedBmp[0] == null) {
                GlassDialog.showTransientInfo(activity, "Failed to load image.");
                return;
            }
            imgView.setImageBitmap(currentLoadedBmp[0]);

            // MATRIX scale type lets the touch code below move and scale the bitmap freely. The
            // first matrix has to be computed by hand once the view has a size.
            imgView.setScaleType(ImageView.ScaleType.MATRIX);
            final android.graphics.Matrix currentMatrix = new android.graphics.Matrix();
            final float[] currentScale = new float[]{1.0f};

            // Fit-centre by hand. Worked example: view 1080x1920 and bitmap 2000x1500 give scale
            // min(0.54, 1.28) = 0.54, a drawn size of 1080x810, transX 0 and transY (1920-810)/2 =
            // 555. It returns without change if either size is still zero.
            Runnable applyInitialMatrix = () -> {
                if (currentLoadedBmp[0] == null) return;
                float vW = imgView.getWidth();
                float vH = imgView.getHeight();
                float bW = currentLoadedBmp[0].getWidth();
                float bH = currentLoadedBmp[0].getHeight();
                if (vW <= 0 || vH <= 0 || bW <= 0 || bH <= 0) return;

                float scale = Math.min(vW / bW, vH / bH);
                currentMatrix.setScale(scale, scale);
                float transX = (vW - bW * scale) / 2f;
                float transY = (vH - bH * scale) / 2f;
                currentMatrix.postTranslate(transX, transY);
                imgView.setImageMatrix(currentMatrix);
            };

            // Posted to the view's queue because getWidth and getHeight are zero until the view
            // has been laid out.
            imgView.post(applyInitialMatrix);

            // currentScale holds the zoom relative to the initial fit, starting at 1.0. A step is
            // applied only if the running product stays within 0.8 to 5.0: at 4.8 a factor of 1.1
            // gives 5.28 and is dropped. Returning true keeps the detector using each event's
            // factor as the next increment.
            android.view.ScaleGestureDetector scaleDetector = new android.view.ScaleGestureDetector(activity, new android.view.ScaleGestureDetector.SimpleOnScaleGestureListener() {
                @Override
                public boolean onScale(android.view.ScaleGestureDetector detector) {
                    float sFactor = detector.getScaleFactor();
                    float nextScale = currentScale[0] * sFactor;

                    if (nextScale >= 0.8f && nextScale <= 5.0f) {
                        currentScale[0] = nextScale;
                        currentMatrix.postScale(sFactor, sFactor, detector.getFocusX(), detector.getFocusY());
                        imgView.setImageMatrix(currentMatrix);
                    }
                    return true;
                }
            });

            // Every event goes to the scale detector first. Panning is handled only while no pinch
            // is in progress and the zoom is above 1, so a fitted or shrunk image cannot be
            // dragged. Returning true consumes the whole gesture stream.
            imgView.setOnTouchListener(new View.OnTouchListener() {
                private PointF lastPoint = new PointF();

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    SyncService.notifyUserInteraction();
                    scaleDetector.onTouchEvent(event);

                    if (!scaleDetector.isInProgress()) {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                // The anchor point is reset on each new touch, so the first move
                                // measures its offset from where the finger went down.
                                lastPoint.set(event.getX(), event.getY());
                                break;
                            case MotionEvent.ACTION_MOVE:
                                if (currentScale[0] > 1.0f) {
                                    float dx = event.getX() - lastPoint.x;
                                    float dy = event.getY() - lastPoint.y;
                                    // The move offset is added after the existing scale in screen
                                    // pixels. Updating lastPoint afterwards keeps each step
                                    // relative to the last event.
                                    currentMatrix.postTranslate(dx, dy);
                                    imgView.setImageMatrix(currentMatrix);
                                    lastPoint.set(event.getX(), event.getY());
                                }
                                break;
                        }
                    }
                    return true;
                }
            });

            Button closeBtn = new Button(activity);
            closeBtn.setText("Close");
            closeBtn.setTextColor(Color.WHITE);
            closeBtn.setTextSize(12.5f);
            closeBtn.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
            closeBtn.setBackground(GlassDialog.get3DBlueButtonDrawable(activity, true)); 
            RelativeLayout.LayoutParams btnLp = new RelativeLayout.LayoutParams((int) (130 * d), (int) (44 * d));
            btnLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            btnLp.addRule(RelativeLayout.CENTER_HORIZONTAL);
            btnLp.bottomMargin = (int) (25 * d); 
            closeBtn.setLayoutParams(btnLp);

            UIManager.applyBottomMarginsForNavBar(activity, container, (int) (25 * d), new View[]{closeBtn});
            closeBtn.setOnClickListener(v -> dialog.dismiss());
            container.addView(closeBtn);

            // Same ownership check as the thumbnail preview: the report button appears only for a
            // non-blank target whose raw UUID differs from this device's ID.
            boolean isMine = false;
            String myUuid = DeviceHelper.getDeviceID(activity);
            if (myUuid != null && targetUUID != null) {
                isMine = myUuid.equalsIgnoreCase(SecurityHelper.getRawStaticUUID(targetUUID));
            }

            if (!isMine && targetUUID != null && !targetUUID.trim().isEmpty()) {
                ImageButton illegalBtn = ChatActionMenuHelper.createReportIllegalFloatingButton(
                        activity, targetUUID, targetName, container, null, null);

                if (illegalBtn != null) {
                    container.addView(illegalBtn);
                    illegalBtn.bringToFront();
                }
            }

            // Releases the active-preview slot only if it still points at this dialog, then
            // recycles the full bitmap. Nulling the array leaves nothing else pointing at it.
            dialog.setOnDismissListener(dlg -> {
                if (ChatActionMenuHelper.activeImagePreviewDialog == dialog) {
                    ChatActionMenuHelper.activeImagePreviewDialog = null;
                }
                if (currentLoadedBmp[0] != null && !currentLoadedBmp[0].isRecycled()) {
                    currentLoadedBmp[0].recycle();
                }
                currentLoadedBmp[0] = null;
            });

            dialog.setContentView(container);
            dialog.show();

            UIManager.requestNavBarInsets(container);
        } catch (Exception e) {
            GlassDialog.showTransientInfo(activity, "Failed to open preview: " + e.getMessage());
        }
    }


    /**
     * Shows four style toggles, a font family spinner, a size spinner and a colour swatch. Apply
     * adds the chosen spans to the selected range of the EditText. Back and outside taps are both
     * turned off, so only Cancel or Apply close the dialog. Errors while building it are shown as
     * a transient message.
     */
    public static void showFormattingDialog(AppCompatActivity activity, EditText targetEditText, int currentStart, int currentEnd) {
        try {
            SyncService.notifyUserInteraction();

            Dialog d = new Dialog(activity);
            d.requestWindowFeature(Window.FEATURE_NO_TITLE);
            d.setCancelable(false);
            d.setCanceledOnTouchOutside(false); 

            SharedPreferences prefs = activity.getSharedPreferences("ThemePrefs", Context.MODE_PRIVATE);
            boolean isDark = prefs.getBoolean("isDark", false);
            float d_f = activity.getResources().getDisplayMetrics().density;

            LinearLayout layout = new LinearLayout(activity);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setPadding((int) (20 * d_f), (int) (25 * d_f), (int) (20 * d_f), (int) (25 * d_f));

            layout.setBackground(AppPanels.getFlatGlass(activity, isDark));

            TextView title = new TextView(activity);
            title.setText("Format Selected Text");
            title.setTextSize(18);
            title.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
            title.setTextColor(isDark ? Color.WHITE : Color.BLACK);
            title.setGravity(Gravity.CENTER);
            title.setPadding(0, 0, 0, (int) (15 * d_f));
            layout.addView(title);

            LinearLayout rowStyles = new LinearLayout(activity);
            rowStyles.setOrientation(LinearLayout.HORIZONTAL);
            rowStyles.setGravity(Gravity.CENTER);
            rowStyles.setPadding(0, (int) (15 * d_f), 0, (int) (15 * d_f));

            // All four toggles share one 44dp square layout-params object with 6dp side margins,
            // and they start with the inactive circle background.
            int btnSizeActual = (int) (44 * d_f);
            LinearLayout.LayoutParams btnLp = new LinearLayout.LayoutParams(btnSizeActual, btnSizeActual);
            btnLp.setMargins((int) (6 * d_f), 0, (int) (6 * d_f), 0);

            ToggleButton btnBold = new ToggleButton(activity);
            btnBold.setText("B");
            btnBold.setTextOn("B");
            btnBold.setTextOff("B");
            btnBold.setTypeface(Typeface.DEFAULT_BOLD);
            btnBold.setTextColor(Color.WHITE);
            btnBold.setBackground(getCircularFormatButtonDrawable(activity, false));
            btnBold.setLayoutParams(btnLp);

            ToggleButton btnItalic = new ToggleButton(activity);
            btnItalic.setText("I");
            btnItalic.setTextOn("I");
            btnItalic.setTextOff("I");
            btnItalic.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.ITALIC));
            btnItalic.setTextColor(Color.WHITE);
            btnItalic.setBackground(getCircularFormatButtonDrawable(activity, false));
            btnItalic.setLayoutParams(btnLp);

            ToggleButton btnUnderline = new ToggleButton(activity);
            btnUnderline.setText("U");
            btnUnderline.setTextOn("U");
            btnUnderline.setTextOff("U");
            btnUnderline.setPaintFlags(btnUnderline.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            btnUnderline.setTextColor(Color.WHITE);
            btnUnderline.setBackground(getCircularFormatButtonDrawable(activity, false));
            btnUnderline.setLayoutParams(btnLp);

            ToggleButton btnStrike = new ToggleButton(activity);
            btnStrike.setText("S");
            btnStrike.setTextOn("S");
            btnStrike.setTextOff("S");
            btnStrike.setPaintFlags(btnStrike.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            btnStrike.setTextColor(Color.WHITE);
            btnStrike.setBackground(getCircularFormatButtonDrawable(activity, false));
            btnStrike.setLayoutParams(btnLp);

            // One listener serves all four toggles and swaps the pressed one's background to the
            // active or inactive circle drawable.
            CompoundButton.OnCheckedChangeListener listener = (buttonView, isChecked) -> {
                SyncService.notifyUserInteraction();
                buttonView.setBackground(getCircularFormatButtonDrawable(activity, isChecked));
            };
            btnBold.setOnCheckedChangeListener(listener);
            btnItalic.setOnCheckedChangeListener(listener);
            btnUnderline.setOnCheckedChangeListener(listener);
            btnStrike.setOnCheckedChangeListener(listener);

            rowStyles.addView(btnBold);
            rowStyles.addView(btnItalic);
            rowStyles.addView(btnUnderline);
            rowStyles.addView(btnStrike);
            layout.addView(rowStyles);

            TextView lblFont = new TextView(activity);
            lblFont.setText("Font Family:");
            lblFont.setTextColor(isDark ? Color.WHITE : Color.BLACK);
            layout.addView(lblFont);

            Spinner spinnerFont = new Spinner(activity);
            String[] fonts = {"sans-serif", "serif", "monospace", "cursive", "fantasy", "casual", "sans-serif-light", "sans-serif-condensed", "sans-serif-medium", "serif-monospace"};
            // Each entry is shown in the typeface of the family it names, both in the closed
            // spinner and in the dropdown. Dropdown rows get theme-dependent colours and 14dp
            // vertical padding.
            ArrayAdapter<String> fontAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, fonts) {
                @NonNull
                @Override
                public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                    TextView v = (TextView) super.getView(position, convertView, parent);
                    v.setTextColor(isDark ? Color.WHITE : Color.BLACK);
                    v.setTypeface(Typeface.create(fonts[position], Typeface.NORMAL));
                    return v;
                }
                @Override
                public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {
                    TextView v = (TextView) super.getDropDownView(position, convertView, parent);
                    v.setTextColor(isDark ? Color.WHITE : Color.BLACK);
                    v.setBackgroundColor(isDark ? Color.parseColor("#1E2937") : Color.WHITE);
                    v.setTypeface(Typeface.create(fonts[position], Typeface.NORMAL));
                    int p = (int) (14 * d_f);
                    v.setPadding(v.getPaddingLeft(), p, v.getPaddingRight(), p);
                    return v;
                }
            };
            spinnerFont.setAdapter(fontAdapter);
            layout.addView(spinnerFont);

            TextView lblSize = new TextView(activity);
            lblSize.setText("Font Size (12 - 30):");
            lblSize.setTextColor(isDark ? Color.WHITE : Color.BLACK);
            lblSize.setPadding(0, (int) (10 * d_f), 0, 0);
            layout.addView(lblSize);

            Spinner spinnerSize = new Spinner(activity);
            ArrayList<Integer> sizes = new ArrayList<>();
            // Sizes run from 12 to 30, nineteen values. Index 4 is the default selection, which is
            // 16.
            for (int i = 12; i <= 30; i++) sizes.add(i);
            ArrayAdapter<Integer> sizeAdapter = new ArrayAdapter<Integer>(activity, android.R.layout.simple_spinner_item, sizes) {
                @NonNull
                @Override
                public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                    TextView v = (TextView) super.getView(position, convertView, parent);
                    v.setTextColor(isDark ? Color.WHITE : Color.BLACK);
                    return v;
                }
                @Override
                public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {
                    TextView v = (TextView) super.getDropDownView(position, convertView, parent);
                    v.setTextColor(isDark ? Color.WHITE : Color.BLACK);
                    v.setBackgroundColor(isDark ? Color.parseColor("#1E2937") : Color.WHITE);
                    int p = (int) (14 * d_f);
                    v.setPadding(v.getPaddingLeft(), p, v.getPaddingRight(), p);
                    return v;
                }
            };
            spinnerSize.setAdapter(sizeAdapter);
            spinnerSize.setSelection(4); 
            layout.addView(spinnerSize);

            TextView lblColor = new TextView(activity);
            lblColor.setText("Font Color (Click to Open Picker):");
            lblColor.setTextColor(isDark ? Color.WHITE : Color.BLACK);
            lblColor.setPadding(0, (int) (8 * d_f), 0, 0);
            layout.addView(lblColor);

            // The colour starts from the theme default. For a non-empty range it is taken instead
            // from the first ForegroundColorSpan that getSpans returns over that range.
            int defaultColor = isDark ? Color.WHITE : Color.parseColor("#0F172A");
            Spannable spannable = targetEditText.getText();
            int start = Math.min(currentStart, currentEnd);
            int end = Math.max(currentStart, currentEnd);
            if (start >= 0 && end >= 0 && start != end) {
                ForegroundColorSpan[] fSpans = spannable.getSpans(start, end, ForegroundColorSpan.class);
                if (fSpans != null && fSpans.length > 0) {
                    defaultColor = fSpans[0].getForegroundColor();
                }
            }

            final View colorIndicator = new View(activity);
            // A one-element array lets the picker callback update the chosen colour that the Apply
            // lambda later reads.
            final int[] finSelColor = new int[]{defaultColor};
            colorIndicator.setBackgroundColor(finSelColor[0]);

            LinearLayout.LayoutParams ciParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (30 * d_f));
            ciParams.setMargins(0, (int) (5 * d_f), 0, (int) (15 * d_f));
            colorIndicator.setLayoutParams(ciParams);

            // Tapping the swatch opens the RGB picker, and the chosen colour both repaints the
            // swatch and becomes the colour Apply will use.
            colorIndicator.setOnClickListener(vColor -> {
                SyncService.notifyUserInteraction();
                StatusCanvasManager.showRGBColorPickerDialog(activity, "Select Text Color", colorInt -> {
                    finSelColor[0] = colorInt;
                    colorIndicator.setBackgroundColor(colorInt);
                });
            });
            layout.addView(colorIndicator);

            LinearLayout rowActions = new LinearLayout(activity);
            rowActions.setOrientation(LinearLayout.HORIZONTAL);
            rowActions.setGravity(Gravity.CENTER);

            Button btnCancel = new Button(activity);
            btnCancel.setText("Cancel");
            btnCancel.setBackground(GlassDialog.get3DBlueButtonDrawable(activity, isDark));
            btnCancel.setOnClickListener(v -> d.dismiss());
            rowActions.addView(btnCancel, new LinearLayout.LayoutParams((int) (110 * d_f), (int) (45 * d_f)));

            View spacer = new View(activity);
            rowActions.addView(spacer, new LinearLayout.LayoutParams((int) (15 * d_f), 1));

            Button btnApply = new Button(activity);
            btnApply.setText("Apply");
            btnApply.setBackground(GlassDialog.get3DBlueButtonDrawable(activity, isDark));
            btnApply.setOnClickListener(v -> {
                SyncService.notifyUserInteraction();

                // The text is read again on Apply and the range clamped to 0..length, then
                // ordered. Worked example: start 8, end 3 on a 5-character text gives s=3, ed=8,
                // then ed is clamped to 5, so the range is [3,5).
                Spannable spannableApply = targetEditText.getText();
                int s = Math.min(currentStart, currentEnd);
                int ed = Math.max(currentStart, currentEnd);
                if (s < 0) s = 0;
                if (ed < 0) ed = 0;
                if (s > spannableApply.length()) s = spannableApply.length();
                if (ed > spannableApply.length()) ed = spannableApply.length();
                if (s > ed) {
                    int temp = s; s = ed; ed = temp;
                }

                // Checked toggles add spans; unchecked ones remove nothing already on the text.
                // EXCLUSIVE_EXCLUSIVE means text typed at either edge of the range does not pick
                // up the style.
                if (btnBold.isChecked()) {
                    spannableApply.setSpan(new StyleSpan(Typeface.BOLD), s, ed, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                if (btnItalic.isChecked()) {
                    spannableApply.setSpan(new StyleSpan(Typeface.ITALIC), s, ed, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                if (btnUnderline.isChecked()) {
                    spannableApply.setSpan(new UnderlineSpan(), s, ed, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                if (btnStrike.isChecked()) {
                    spannableApply.setSpan(new StrikethroughSpan(), s, ed, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                // The spinners always have a selection, so font and size spans are added on every
                // Apply, even if the user left them alone. The size is in dp because the second
                // argument is true, so 16 means 16dp.
                int fPos = spinnerFont.getSelectedItemPosition();
                if (fPos >= 0 && fPos < fonts.length) {
                    String selFont = fonts[fPos];
                    spannableApply.setSpan(new TypefaceSpan(selFont), s, ed, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                int sPos = spinnerSize.getSelectedItemPosition();
                if (sPos >= 0 && sPos < sizes.size()) {
                    int sVal = sizes.get(sPos);
                    spannableApply.setSpan(new AbsoluteSizeSpan(sVal, true), s, ed, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                // Colour is also added on every Apply, using the initial colour when the picker
                // was never opened.
                spannableApply.setSpan(new ForegroundColorSpan(finSelColor[0]), s, ed, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                d.dismiss();
            });
            rowActions.addView(btnApply, new LinearLayout.LayoutParams((int) (110 * d_f), (int) (45 * d_f)));
            layout.addView(rowActions);

            d.setContentView(layout);
            // The transparent window background lets the panel's glass drawable show, and the
            // width is set to 85% of the screen.
            if (d.getWindow() != null) {
                d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                d.getWindow().setLayout((int) (activity.getResources().getDisplayMetrics().widthPixels * 0.85), ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            d.show();
        } catch (Exception e) {
            GlassDialog.showTransientInfo(activity, "Formatting window failed: " + e.getMessage());
        }
    }


    /**
     * Splits off the group, broadcast, forward and reply prefixes, in that order, to get the core
     * payload, and edits its caption or text. Save rebuilds the payload in the same order, keeps
     * any message ref, updates the local row, reloads history and sends a SYS_CHAT_EDIT to peers
     * on a new thread. Failures while building the dialog are swallowed.
     */
    public static void showEditInputDialog(ChatActivity activity, String oldPayload, long messageId, String targetId, LocalRepo localRepo) {
        try {
            SyncService.notifyUserInteraction();

            // Any open custom keyboard is closed before this dialog sets up its own.
            CustomKeyboardManager.closeActiveKeyboard();

            Dialog d = new Dialog(activity);
            d.requestWindowFeature(Window.FEATURE_NO_TITLE);
            d.setCancelable(false);
            d.setCanceledOnTouchOutside(false); 

            boolean isDark = activity.getSharedPreferences("ThemePrefs", Context.MODE_PRIVATE).getBoolean("isDark", false);
            float d_f = activity.getResources().getDisplayMetrics().density;
            android.util.DisplayMetrics dm = activity.getResources().getDisplayMetrics();

            // A full-screen transparent layer holds the centred panel, which is 90% of the screen
            // width. Taps on the layer outside the panel close the dialog.
            RelativeLayout fullScreenContainer = new RelativeLayout(activity);
            fullScreenContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            LinearLayout layout = new LinearLayout(activity);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setPadding((int) (18 * d_f), (int) (22 * d_f), (int) (18 * d_f), (int) (18 * d_f));
            layout.setGravity(Gravity.CENTER_HORIZONTAL);

            layout.setBackground(AppPanels.getFlatGlass(activity, isDark));

            RelativeLayout.LayoutParams panelLp = new RelativeLayout.LayoutParams((int) (dm.widthPixels * 0.90), ViewGroup.LayoutParams.WRAP_CONTENT);
            panelLp.addRule(RelativeLayout.CENTER_IN_PARENT);
            layout.setLayoutParams(panelLp);

            fullScreenContainer.addView(layout);

            String rawWorkingPayload = oldPayload != null ? oldPayload : "";

            String groupPrefixForSave = "";
            // Takes everything after "[GRP_ID]:" up to the first "|||" as group metadata. Example:
            // "[GRP_ID]:GRP_7|||hello" keeps "[GRP_ID]:GRP_7|||" for saving and leaves "hello".
            // Without a separator, nothing is stripped and the prefix stays empty.
            if (rawWorkingPayload.contains("[GRP_ID]:")) {
                int idx = rawWorkingPayload.indexOf("[GRP_ID]:");
                String actualPayloadPart = rawWorkingPayload.substring(idx + "[GRP_ID]:".length());
                int sepIndex = actualPayloadPart.indexOf("|||");
                if (sepIndex != -1) {
                    String metaPart = actualPayloadPart.substring(0, sepIndex);
                    groupPrefixForSave = "[GRP_ID]:" + metaPart + "|||";
                    rawWorkingPayload = actualPayloadPart.substring(sepIndex + "|||".length());
                }
            }

            String broadcastPrefixForSave = "";
            // The broadcast reference is split off the same way from what remains, and kept
            // verbatim for the rebuild.
            if (rawWorkingPayload.contains("[BC_REF]:")) {
                int bIdx = rawWorkingPayload.indexOf("[BC_REF]:");
                String bPayloadPart = rawWorkingPayload.substring(bIdx + "[BC_REF]:".length());
                int bSep = bPayloadPart.indexOf("|||");
                if (bSep != -1) {
                    broadcastPrefixForSave = "[BC_REF]:" + bPayloadPart.substring(0, bSep) + "|||";
                    rawWorkingPayload = bPayloadPart.substring(bSep + "|||".length());
                }
            }

            boolean hasForwardRef = rawWorkingPayload.contains("[FORWARD_REF]:");
            boolean hasReplyRef = rawWorkingPayload.contains("[REPLY_REF]:");
            String forwardPrefixForSave = "";
            String replyPrefixForSave = "";
            String extractedForwardCaption = null;

            // The forward block is kept verbatim. Its JSON is parsed only to read the caption, so
            // bad JSON leaves the caption null but still strips the prefix.
            if (hasForwardRef) {
                int fIdx = rawWorkingPayload.indexOf("[FORWARD_REF]:");
                String fPayloadPart = rawWorkingPayload.substring(fIdx + "[FORWARD_REF]:".length());
                int fSep = fPayloadPart.indexOf("|||");
                if (fSep != -1) {
                    String jsonStr = fPayloadPart.substring(0, fSep);
                    try {
                        org.json.JSONObject fObj = new org.json.JSONObject(jsonStr);
                        extractedForwardCaption = fObj.optString("caption", "");
                    } catch (Exception ignored) {}
                    forwardPrefixForSave = "[FORWARD_REF]:" + jsonStr + "|||";
                    rawWorkingPayload = fPayloadPart.substring(fSep + "|||".length());
                }
            }

            // The reply block is split off last and kept verbatim. What remains after it is the
            // core payload.
            if (hasReplyRef) {
                int rIdx = rawWorkingPayload.indexOf("[REPLY_REF]:");
                String rPayloadPart = rawWorkingPayload.substring(rIdx + "[REPLY_REF]:".length());
                int rSep = rPayloadPart.indexOf("|||");
                if (rSep != -1) {
                    replyPrefixForSave = "[REPLY_REF]:" + rPayloadPart.substring(0, rSep) + "|||";
                    rawWorkingPayload = rPayloadPart.substring(rSep + "|||".length());
                }
            }

            String corePayload = rawWorkingPayload;

            // The core counts as media only when it starts with one of these five type tags. For
            // media, the caption is edited instead of the whole text.
            boolean isMediaPayload = corePayload.startsWith("[JSON_IMG]:") || corePayload.startsWith("[JSON_MED]:") ||
                    corePayload.startsWith("[JSON_VOICE]:") || corePayload.startsWith("[JSON_DOC]:") ||
                    corePayload.startsWith("[JSON_MULTI_MED]:");

            String rawTextToEdit = "";
            String dialogHeaderTitle = "Edit Message";

            // The text to edit depends on the payload. For media, a non-blank forward caption wins
            // over the caption in the core JSON. For a forward without media it is the forward
            // caption, or empty. Otherwise it is the whole core. Example:
            // [JSON_IMG]:{"caption":"hi"} gives "hi".
            if (isMediaPayload) {
                dialogHeaderTitle = "Edit Caption";
                if (extractedForwardCaption != null && !extractedForwardCaption.trim().isEmpty()) {
                    rawTextToEdit = extractedForwardCaption;
                } else {
                    try {
                        String jsonStr = corePayload.substring(corePayload.indexOf(":") + 1);
                        org.json.JSONObject mediaObj = new org.json.JSONObject(jsonStr);
                        rawTextToEdit = mediaObj.optString("caption", "");
                    } catch (Exception ignored) {}
                }
            } else if (hasForwardRef) {
                dialogHeaderTitle = "Edit Forward Caption";
                rawTextToEdit = extractedForwardCaption != null ? extractedForwardCaption : "";
            } else {
                rawTextToEdit = corePayload;
            }

            TextView title = new TextView(activity);
            title.setText(dialogHeaderTitle);
            title.setTextSize(17);
            title.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
            title.setTextColor(isDark ? Color.WHITE : Color.parseColor("#0F172A"));
            title.setGravity(Gravity.CENTER);
            title.setPadding(0, 0, 0, (int) (12 * d_f));
            layout.addView(title);

            String safeTextToEdit = rawTextToEdit;
            // Strings starting with a JSON tag or an E2EE marker are left unsanitized. All other
            // text goes through GroupManager.sanitizeDisplayText.
            if (safeTextToEdit != null && !safeTextToEdit.startsWith("[JSON_") && !safeTextToEdit.startsWith("[E2EE]:") && !safeTextToEdit.startsWith("[E2EE_V2]:")) {
                safeTextToEdit = GroupManager.sanitizeDisplayText(safeTextToEdit);
            }

            EditText et = new EditText(activity);
            et.setSingleLine(false);
            et.setMaxLines(5);
            et.setVerticalScrollBarEnabled(true);
            et.setTextSize(14);
            et.setTextColor(Color.WHITE);
            et.setHintTextColor(Color.parseColor("#88FFFFFF"));
            et.setBackground(AppPanels.getPillInputBg(activity, isDark));
            et.setPadding((int) (18 * d_f), (int) (10 * d_f), (int) (18 * d_f), (int) (10 * d_f));

            // The input gets its one-line background first, before any text is set.
            ChatMediaMenuManager.applyDynamicInputBackground(et, activity, 1);

            // The system keyboard is turned off for this field so the custom keyboard below
            // handles input.
            CustomKeyboardManager.disableSystemKeyboard(et);

            // Past five lines the field scrolls itself. The parent is told not to take the gesture
            // until the finger lifts, and returning false still lets the EditText handle the
            // event.
            et.setOnTouchListener((vT, eventT) -> {
                if (et.getLineCount() > 5) {
                    vT.getParent().requestDisallowInterceptTouchEvent(true);
                    if ((eventT.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
                        vT.getParent().requestDisallowInterceptTouchEvent(false);
                    }
                }
                return false;
            });

            // The background is recomputed for the line count on each change, and again after a
            // post. The line count read right after an edit can be stale until the next layout,
            // and zero is treated as one line.
            et.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
                @Override
                public void afterTextChanged(Editable s) {
                    int lines = et.getLineCount();
                    ChatMediaMenuManager.applyDynamicInputBackground(et, activity, lines > 0 ? lines : 1);
                    et.post(() -> {
                        int currentLines = et.getLineCount();
                        ChatMediaMenuManager.applyDynamicInputBackground(et, activity, currentLines > 0 ? currentLines : 1);
                    });
                }
            });

            // The watcher is already attached, so loading the HTML-decoded text here also sizes
            // the background.
            et.setText(ChatTextHelper.fromHtmlSafe(safeTextToEdit));

            // For non-empty text the cursor goes to the end and the background is sized once more
            // for the initial line count.
            if (et.getText().length() > 0) {
                et.setSelection(et.getText().length());
                int initialLines = et.getLineCount();
                ChatMediaMenuManager.applyDynamicInputBackground(et, activity, initialLines > 0 ? initialLines : 1);
            }

            enableRichTextContextActions(activity, et);

            LinearLayout.LayoutParams etParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            etParams.bottomMargin = (int) (16 * d_f);
            et.setLayoutParams(etParams);
            layout.addView(et);

            // This dialog's own keyboard instance, with stickers off, is bound to the field and to
            // the dialog panel. Every close path below calls hideKeyboard on it.
            CustomKeyboardManager editKeyboard = new CustomKeyboardManager(activity);
            editKeyboard.setStickerAllowed(false);
            editKeyboard.attachToEditText(et, false);
            editKeyboard.attachToDialog(d, layout);

            LinearLayout btnLayout = new LinearLayout(activity);
            btnLayout.setOrientation(LinearLayout.HORIZONTAL);
            btnLayout.setGravity(Gravity.CENTER);

            // The three actions share one 75dp by 42dp layout-params object, split by 10dp
            // spacers.
            int btnWidthThreeSections = (int) (75 * d_f);
            LinearLayout.LayoutParams btnLp = new LinearLayout.LayoutParams(btnWidthThreeSections, (int) (42 * d_f));

            Button btnCancel = new Button(activity);
            btnCancel.setText("Cancel");
            btnCancel.setTextColor(Color.WHITE);
            btnCancel.setTextSize(12);
            btnCancel.setBackground(GlassDialog.get3DBlueButtonDrawable(activity, isDark));
            btnCancel.setOnClickListener(v -> {
                editKeyboard.hideKeyboard();
                d.dismiss();
            });
            btnLayout.addView(btnCancel, btnLp);

            View spacer1 = new View(activity);
            btnLayout.addView(spacer1, new LinearLayout.LayoutParams((int) (10 * d_f), 1));

            Button btnFormat = new Button(activity);
            btnFormat.setText("Format");
            btnFormat.setTextColor(Color.WHITE);
            btnFormat.setTextSize(11.5f);
            btnFormat.setBackground(GlassDialog.get3DBlueButtonDrawable(activity, isDark));
            // With no selection, Format applies to the whole text. Example: a caret at 4 in a
            // 10-character text opens the dialog for 0..10.
            btnFormat.setOnClickListener(v -> {
                editKeyboard.hideKeyboard();
                int s = et.getSelectionStart();
                int ed = et.getSelectionEnd();
                if (s == ed) {
                    s = 0;
                    ed = et.getText().length();
                }
                showFormattingDialog(activity, et, s, ed);
            });
            btnLayout.addView(btnFormat, btnLp);

            View spacer2 = new View(activity);
            btnLayout.addView(spacer2, new LinearLayout.LayoutParams((int) (10 * d_f), 1));

            Button btnOk = new Button(activity);
            btnOk.setText("Save");
            btnOk.setTextColor(Color.WHITE);
            btnOk.setTextSize(12);
            btnOk.setBackground(GlassDialog.get3DBlueButtonDrawable(activity, isDark));

            // Effectively-final copies that the Save lambda captures.
            final String groupPrefixForSaving = groupPrefixForSave;
            final String broadcastPrefixForSaving = broadcastPrefixForSave;
            final String forwardPrefixForSaving = forwardPrefixForSave;
            final String replyPrefixForSaving = replyPrefixForSave;
            final boolean isMediaBound = isMediaPayload;
            final boolean hasForwardBound = hasForwardRef;
            final boolean hasReplyBound = hasReplyRef;
            final String coreBasePayloadBound = corePayload;

            btnOk.setOnClickListener(vOk -> {
                SyncService.notifyUserInteraction();

                editKeyboard.hideKeyboard();
                // HTML output is used only when it carries the [RICH_TXT]: marker. Otherwise the
                // trimmed plain text is saved.
                String newTextRaw = et.getText().toString();
                String formattedText = ChatTextHelper.toHtmlSafe(et.getText()).trim();
                if (!formattedText.startsWith("[RICH_TXT]:")) {
                    formattedText = newTextRaw.trim();
                }

                String combinedPayload;

                // For media, the new text becomes the core JSON's caption. The forward prefix, if
                // there was one, is replaced with a new object whose only key is caption. A JSON
                // error falls back to oldPayload, which saves the message unchanged.
                if (isMediaBound) {
                    try {
                        int colonIndex = coreBasePayloadBound.indexOf(":");
                        String typeHeader = coreBasePayloadBound.substring(0, colonIndex);
                        String jsonStr = coreBasePayloadBound.substring(colonIndex + 1);
                        org.json.JSONObject mediaObj = new org.json.JSONObject(jsonStr);
                        mediaObj.put("caption", formattedText);
                        String updatedJson = typeHeader + ":" + mediaObj.toString();

                        String currentFwdPrefix = forwardPrefixForSaving;
                        if (hasForwardBound) {
                            org.json.JSONObject fObj = new org.json.JSONObject();
                            fObj.put("caption", formattedText);
                            currentFwdPrefix = "[FORWARD_REF]:" + fObj.toString() + "|||";
                        }
                        // Reassembly follows the stripping order: group, broadcast, forward,
                        // reply, then the core payload.
                        combinedPayload = groupPrefixForSaving + broadcastPrefixForSaving + currentFwdPrefix + replyPrefixForSaving + updatedJson;
                    } catch (Exception e) {
                        combinedPayload = oldPayload;
                    }
                } else if (hasForwardBound) {
                    try {
                        org.json.JSONObject fObj = new org.json.JSONObject();
                        fObj.put("caption", formattedText);
                        String currentFwdPrefix = "[FORWARD_REF]:" + fObj.toString() + "|||";
                        combinedPayload = groupPrefixForSaving + broadcastPrefixForSaving + currentFwdPrefix + replyPrefixForSaving + coreBasePayloadBound;
                    } catch (Exception e) {
                        combinedPayload = oldPayload;
                    }
                } else if (hasReplyBound) {
                    // For a reply, the reply prefix is kept and the new text replaces the core.
                    // The forward prefix is empty on this path.
                    combinedPayload = groupPrefixForSaving + broadcastPrefixForSaving + forwardPrefixForSaving + replyPrefixForSaving + formattedText;
                } else {
                    // For plain text, only the group and broadcast prefixes come before the new
                    // text.
                    combinedPayload = groupPrefixForSaving + broadcastPrefixForSaving + formattedText;
                }

                // The message keeps its [MSG_REF] tag, by which the peer finds the row to rewrite.
                String msgRef = ChatTextHelper.extractMessageRef(oldPayload);
                // The ref goes on the front only when the old payload had one and the rebuilt one
                // lacks it. The result looks like "[MSG_REF]:<ref>|||" followed by the rest.
                if (!msgRef.isEmpty() && !combinedPayload.contains("[MSG_REF]:")) combinedPayload = "[MSG_REF]:" + msgRef + "|||" + combinedPayload;

                final String finalPayloadToSend = combinedPayload;

                // The local row is updated and history reloaded before the dialog closes and
                // before any send, so the edit shows locally whatever happens on the network.
                localRepo.updateLocalChatMessage(messageId, finalPayloadToSend);
                activity.loadChatHistory();

                d.dismiss();

                // Sending runs on a new thread so network work stays off the main thread. Any
                // exception inside it is swallowed.
                new Thread(() -> {
                    try {
                        String myDeviceId = DeviceHelper.getDeviceID(activity);
                        String myLocalIp = NetworkHelper.getLocalIpAddress();

                        // A target ID whose upper-cased form starts with "GRP_" is treated as a
                        // group.
                        boolean isGroupCall = targetId != null && targetId.toUpperCase().startsWith("GRP_");

                        if (isGroupCall) {
                            ArrayList<String> members = localRepo.getGroupMembers(targetId);
                            // Group edits carry the group marker, then the old payload and the new
                            // one joined by "|||". Both payloads may themselves contain "|||".
                            String rawPayloadToSync = "[GRP_ID]:" + targetId + "|||" + oldPayload + "|||" + finalPayloadToSend;
                            ArrayList<String> offlineMembers = new ArrayList<>();

                            // This device is skipped. A member with a cached LAN IP on the same
                            // subnet gets a direct P2P message. All others are collected for one
                            // batched AES send after the loop.
                            for (String mId : members) {
                                if (mId.equalsIgnoreCase(myDeviceId)) continue;

                                String cleanMem = SecurityHelper.getRawStaticUUID(mId);
                                String memIp = NetworkHelper.peerLocalIpCache.get(cleanMem);

                                if (memIp != null && !memIp.isEmpty() && NetworkHelper.isSameLocalSubnet(myLocalIp, memIp)) {
                                    NetworkHelper.sendDirectP2PMsg(activity.getApplicationContext(), memIp, NetworkHelper.DIRECT_PORT, mId, "SYS_CHAT_EDIT", rawPayloadToSync, null, -1);
                                } else {
                                    offlineMembers.add(mId);
                                }
                            }

                            if (!offlineMembers.isEmpty()) {
                                NetworkHelper.sendBatchSystemMsgAES(activity.getApplicationContext(), offlineMembers, "SYS_CHAT_EDIT", rawPayloadToSync, -1);
                            }
                        } else {
                            // A one-to-one edit sends the old and new payloads joined by "|||". It
                            // goes direct when the target's cached IP is on the same subnet, and
                            // through the AES system message otherwise.
                            String rawPayloadToSync = oldPayload + "|||" + finalPayloadToSend;

                            String cleanTarget = SecurityHelper.getRawStaticUUID(targetId);
                            String targetIp = NetworkHelper.peerLocalIpCache.get(cleanTarget);

                            if (targetIp != null && !targetIp.isEmpty() && NetworkHelper.isSameLocalSubnet(myLocalIp, targetIp)) {
                                NetworkHelper.sendDirectP2PMsg(activity.getApplicationContext(), targetIp, NetworkHelper.DIRECT_PORT, targetId, "SYS_CHAT_EDIT", rawPayloadToSync, null, -1);
                            } else {
                                NetworkHelper.sendSystemMsgAES(activity.getApplicationContext(), targetId, "SYS_CHAT_EDIT", rawPayloadToSync, -1);
                            }
                        }
                    } catch (Exception ignored) {}
                }).start();
            });
            btnOk.setLayoutParams(btnLp);
            btnLayout.addView(btnOk);

            layout.addView(btnLayout);

            // Tapping outside the panel hides the keyboard and closes the dialog. The panel's own
            // empty click handler keeps its taps from reaching here.
            fullScreenContainer.setOnClickListener(vOutside -> {
                editKeyboard.hideKeyboard();
                d.dismiss();
            });

            // Consume taps on the panel so they don't reach the outside-dismiss handler
            layout.setOnClickListener(vCard -> {

            });

            // Every dismiss path hides the custom keyboard, including Save, which calls dismiss
            // directly.
            d.setOnDismissListener(dialog -> editKeyboard.hideKeyboard());

            d.setContentView(fullScreenContainer);
            if (d.getWindow() != null) {
                d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                d.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                // The system soft keyboard is always kept hidden for this window, since input
                // comes from the custom keyboard.
                d.getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            }
            d.show();

            // Focus and the custom keyboard come 150 ms after show(). Errors here are ignored,
            // which leaves the dialog open without the keyboard.
            et.postDelayed(() -> {
                try {
                    et.requestFocus();
                    editKeyboard.showKeyboard();
                } catch (Throwable ignored) {}
            }, 150);

        } catch (Exception e) { }
    }

    /**
     * Replaces the EditText's selection menu with Select all, Cut, Copy, Paste and a Format item
     * with ID 999. Format opens showFormattingDialog for the current selection, and the standard
     * IDs go back to the EditText's built-in handling.
     */
    public static void enableRichTextContextActions(AppCompatActivity activity, EditText et) {
        et.setCustomSelectionActionModeCallback(new android.view.ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(android.view.ActionMode mode, android.view.Menu menu) {
                try {
                    // Each label comes from the platform string resources, with an English
                    // fallback if the lookup throws. The third argument sets the menu order from 0
                    // to 4.
                    menu.add(0, android.R.id.selectAll, 0, activity.getString(android.R.string.selectAll));
                } catch (Throwable t) {
                    menu.add(0, android.R.id.selectAll, 0, "Select all");
                }
                
                try {
                    menu.add(0, android.R.id.cut, 1, activity.getString(android.R.string.cut));
                } catch (Throwable t) {
                    menu.add(0, android.R.id.cut, 1, "Cut");
                }
                
                try {
                    menu.add(0, android.R.id.copy, 2, activity.getString(android.R.string.copy));
                } catch (Throwable t) {
                    menu.add(0, android.R.id.copy, 2, "Copy");
                }
                
                try {
                    menu.add(0, android.R.id.paste, 3, activity.getString(android.R.string.paste));
                } catch (Throwable t) {
                    menu.add(0, android.R.id.paste, 3, "Paste");
                }
                
                menu.add(0, 999, 4, "Format");
                return true;
            }

            @Override
            public boolean onPrepareActionMode(android.view.ActionMode mode, android.view.Menu menu) {
                // Gray out Cut/Copy when nothing is selected
                try {
                    // Runs each time the menu is refreshed. Cut and Copy are enabled only while
                    // text is selected, and Paste and Select all stay enabled.
                    boolean hasSelection = et.hasSelection();
                    android.view.MenuItem cutItem = menu.findItem(android.R.id.cut);
                    android.view.MenuItem copyItem = menu.findItem(android.R.id.copy);
                    
                    if (cutItem != null) {
                        cutItem.setEnabled(hasSelection);
                    }
                    if (copyItem != null) {
                        copyItem.setEnabled(hasSelection);
                    }
                } catch (Throwable ignored) {}
                return true;
            }

            @Override
            public boolean onActionItemClicked(android.view.ActionMode mode, android.view.MenuItem item) {
                int id = item.getItemId();
                if (id == 999) { // Formatting option
                    // The selection is read before the mode is finished, so the dialog gets the
                    // range the menu was opened on.
                    int s = et.getSelectionStart();
                    int ed = et.getSelectionEnd();
                    mode.finish();
                    ChatDialogManager.showFormattingDialog(activity, et, s, ed);
                    return true;
                }
                
                // Standard fallback to EditText default implementation to execute cut, copy, paste, and selectAll
                try {
                    // Cut, copy, paste and select all go to the EditText's own handler. If that
                    // throws, false is returned, meaning the item was not handled.
                    return et.onTextContextMenuItem(id);
                } catch (Throwable ignored) {
                    return false;
                }
            }

            @Override
            public void onDestroyActionMode(android.view.ActionMode mode) {}
        });
    }

}
