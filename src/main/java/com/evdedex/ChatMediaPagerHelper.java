/*
 * Shows a full-screen pager dialog that steps through the items of a multi-media chat payload one
 * page at a time. Each page shows an image, a document, a looping video, an audio track, or a
 * thumbnail with download progress. showMultiMediaPagerDialog parses the payload, builds every
 * view once, and keeps per-dialog state in one-element arrays captured by lambdas. A single
 * refreshPage runnable renders items[pageInd]; it runs on first show, in the middle of each
 * book-style page flip, and whenever a download or message broadcast arrives. Static fields hold
 * the current dialog, player and ticker so that closeAndStopPager can tear down whichever pager is
 * open before another starts. The dialog's dismiss listener then releases that pager's receiver,
 * surface and bitmap.
 */
package com.evdedex;

import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Has only static members: helpers, a hint view class, and the one entry point that builds and
 * owns the pager dialog.
 */
public class ChatMediaPagerHelper {
    private static final String TAG = "ChatMediaPagerHelper";
    private static final ExecutorService mediaCleanupExecutor = Executors.newSingleThreadExecutor();

    /**
     * Tears down the pager that is currently open, from outside the dialog's own closures. It
     * works through the static references in a fixed order: cancel the progress ticker, release
     * the player, dismiss the dialog. Dismissing runs the dialog's dismiss listener, which does
     * the per-dialog cleanup (receiver, surface, bitmap). It is also called at the start of
     * showMultiMediaPagerDialog, so a new pager never overlaps an older one.
     */
    public static void closeAndStopPager() {
        try {
            // The ticker is removed first so it cannot query a player that is being released a few
            // lines later.
            if (activePlaybackHandler != null && activePlaybackRunnable != null) {
                activePlaybackHandler.removeCallbacks(activePlaybackRunnable);
            }
        } catch (Throwable ignored) {}
        // Cleared even if removeCallbacks threw, so a later call never tries to cancel a runnable
        // that belongs to a closed pager.
        activePlaybackRunnable = null;

        // The static field is nulled before any release step. Prepared and completion callbacks
        // compare their player with activePagerPlayer, so they treat this player as stale and do
        // not restart it.
        MediaPlayer mp = activePagerPlayer;
        activePagerPlayer = null;
        // Listeners are detached before pause and stop so that no completion callback loops the
        // video back to the start during teardown. Each call has its own try so that an
        // IllegalStateException from one step (for example stop on an unprepared player) does not
        // skip release.
        if (mp != null) {
            try { mp.setOnPreparedListener(null); } catch (Throwable ignored) {}
            try { mp.setOnCompletionListener(null); } catch (Throwable ignored) {}
            try { mp.setOnErrorListener(null); } catch (Throwable ignored) {}
            try { mp.pause(); } catch (Throwable ignored) {}
            try { mp.stop(); } catch (Throwable ignored) {}
            try { mp.setSurface(null); } catch (Throwable ignored) {}
            try { mp.reset(); } catch (Throwable ignored) {}
            try { mp.release(); } catch (Throwable ignored) {}
        }

        // Dismissed last, after playback is gone, so the dismiss listener finds no running player
        // to fight with.
        Dialog d = activeMultiMediaPagerDialog;
        activeMultiMediaPagerDialog = null;
        if (d != null) {
            try { d.dismiss(); } catch (Throwable ignored) {}
        }
    }

    /**
     * The pager that is showing now, or null. Listeners compare their own dialog against it, so a
     * pager that has been replaced ignores late media callbacks.
     */
    public static Dialog activeMultiMediaPagerDialog = null;

    /**
     * The player of the showing pager, mirrored from the dialog-local activeMediaPlayer holder.
     * Callbacks check both references before they play.
     */
    private static MediaPlayer activePagerPlayer = null;
    /**
     * The main-thread handler of the open pager. It is kept so closeAndStopPager can remove the
     * ticker without access to the dialog's locals.
     */
    private static Handler activePlaybackHandler = null;
    private static Runnable activePlaybackRunnable = null;

    /**
     * The accent used for both the progress ring and the percentage text.
     */
    private static final int COLOR_DOWNLOAD_ORANGE = Color.parseColor("#EA580C");
    /**
     * Hit-tests a touch against a view's on-screen rectangle using raw screen coordinates, so the
     * root can route touches without converting between parent coordinate spaces. Edges count as
     * inside. A null view, or one that is INVISIBLE or GONE, never matches, so hidden controls do
     * not swallow page swipes.
     */
    private static boolean isTouchInsideView(View v, MotionEvent ev) {
        if (v == null || v.getVisibility() != View.VISIBLE) return false;
        int[] loc = new int[2];
        v.getLocationOnScreen(loc);
        float rawX = ev.getRawX();
        float rawY = ev.getRawY();
        // For example, a view at screen (40, 1800) that is 1000 by 200 px matches raw points from
        // x 40 to 1040 and y 1800 to 2000 inclusive.
        return (rawX >= loc[0] && rawX <= loc[0] + v.getWidth() &&
                rawY >= loc[1] && rawY <= loc[1] + v.getHeight());
    }

    /**
     * Decides whether a file on disk is complete enough to display. refreshPage uses it to choose
     * between the real media and the download placeholder. Files under 512 bytes are always
     * rejected. The type is taken from mediaType or from the file extension, and the video test is
     * tried before the image test.
     */
    private static boolean isValidMediaFile(File f, String mediaType) {
        // A file must have at least 512 bytes to count, so every later size check in this method
        // works on a file of 512 bytes or more.
        if (f == null || !f.exists() || f.length() < 512) return false;
        
        String lowerName = f.getName().toLowerCase();
        // The stated type and the extension are OR-ed. A ".mp4" file listed as IMAGE is therefore
        // checked as a video, because this branch runs first.
        boolean isVideoType = "VIDEO".equalsIgnoreCase(mediaType) || 
                             lowerName.endsWith(".mp4") || 
                             lowerName.endsWith(".3gp") || 
                             lowerName.endsWith(".mkv");
        
        boolean isImageType = "IMAGE".equalsIgnoreCase(mediaType) || 
                             lowerName.endsWith(".jpg") || 
                             lowerName.endsWith(".jpeg") || 
                             lowerName.endsWith(".png") || 
                             lowerName.endsWith(".webp");
        
        // For videos the container must report a positive duration. If the retriever throws (for
        // example on a truncated file), control leaves through the finally block and falls to the
        // size test below, where more than 4096 bytes is accepted.
        if (isVideoType) {
            MediaMetadataRetriever mmr = null;
            try {
                mmr = new MediaMetadataRetriever();
                mmr.setDataSource(f.getAbsolutePath()); 
                String durStr = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                // A readable file with no duration tag is rejected outright. Only a read failure
                // reaches the size fallback.
                if (durStr != null) {
                    long duration = Long.parseLong(durStr);
                    return duration > 0;
                }
                return false;
            } catch (Throwable e) {
            } finally {
                try { if (mmr != null) mmr.release(); } catch (Throwable ignored) {}
            }
            // Metadata could not be read: accept any file of reasonable size
            return f.length() > 4096;
        } else if (isImageType) {
            // Decodes only the image header: inJustDecodeBounds fills outWidth and outHeight
            // without allocating pixels. A corrupt or partial image leaves them at zero or below
            // and is rejected.
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(f.getAbsolutePath(), opts);
            return opts.outWidth > 0 && opts.outHeight > 0;
        }
        
        // Used for AUDIO, DOCUMENT and unknown types. The 512-byte check above already holds, so
        // any such file still on disk passes here.
        return f.length() > 0;
    }

    /**
     * A pill-shaped overlay with two white chevrons pointing outward from its centre. The chevrons
     * sway left and right until a timeout, then the view fades out and calls back so its owner can
     * remove it. The pager shows it for a few seconds to suggest horizontal swiping.
     */
    public static class VectorSwipeHintView extends View {
        private final float density;
        private final Paint bgPaint;
        private final Paint arrowPaint;
        private final Path leftArrowPath = new Path();
        private final Path rightArrowPath = new Path();
        private final RectF bgRect = new RectF();
        private ValueAnimator swayAnimator;
        private float currentSwayOffset = 0f;
        private boolean isFinished = false;

        /**
         * displayDurationMs is the time before the fade starts. The fade itself takes another 350
         * ms, and onFinishCallback runs after it, on the end action of the alpha animation.
         */
        public VectorSwipeHintView(Context ctx, long displayDurationMs, Runnable onFinishCallback) {
            super(ctx);
            this.density = ctx.getResources().getDisplayMetrics().density;
            
            // Not clickable or focusable, so a touch on the hint is not consumed by it and goes on
            // to the pager's gesture handling.
            setClickable(false);
            setFocusable(false);
            
            bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            bgPaint.setColor(Color.parseColor("#66000000"));
            bgPaint.setStyle(Paint.Style.FILL);
            
            arrowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            arrowPaint.setColor(Color.WHITE);
            arrowPaint.setStyle(Paint.Style.STROKE);
            arrowPaint.setStrokeWidth(3f * density);
            arrowPaint.setStrokeCap(Paint.Cap.ROUND);
            arrowPaint.setStrokeJoin(Paint.Join.ROUND);
            
            // A hardware layer makes the later alpha fade a composite of a cached texture instead
            // of a redraw of the paths on every frame.
            setLayerType(View.LAYER_TYPE_HARDWARE, null);
            
            // The offset sweeps from -10 dp to +10 dp in 450 ms and reverses forever. At density 3
            // that is -30 px to +30 px, redrawn on every animation frame until the view finishes.
            float maxSwayPx = 10f * density;
            swayAnimator = ValueAnimator.ofFloat(-maxSwayPx, maxSwayPx);
            swayAnimator.setDuration(450);
            swayAnimator.setRepeatMode(ValueAnimator.REVERSE);
            swayAnimator.setRepeatCount(ValueAnimator.INFINITE);
            swayAnimator.setInterpolator(new LinearInterpolator());
            swayAnimator.addUpdateListener(animation -> {
                if (!isFinished) {
                    currentSwayOffset = (float) animation.getAnimatedValue();
                    invalidate();
                }
            });
            swayAnimator.start();
            
            // isFinished is set before the fade, so the update listener stops invalidating and the
            // arrows freeze where they are while they fade.
            postDelayed(() -> {
                if (isFinished) return;
                isFinished = true;
                // The animator is cancelled only at the end of the fade. If the view is detached
                // first, onDetachedFromWindow cancels it instead, and the null check here stops a
                // second cancel.
                animate().alpha(0f).setDuration(350).withEndAction(() -> {
                    if (swayAnimator != null) {
                        swayAnimator.cancel();
                        swayAnimator = null;
                    }
                    if (onFinishCallback != null) {
                        onFinishCallback.run();
                    }
                }).start();
            }, displayDurationMs);
        }

        /**
         * Stops the infinite animator when the view leaves the window, so it does not keep running
         * and calling invalidate on a detached view.
         */
        @Override
        protected void onDetachedFromWindow() {
            super.onDetachedFromWindow();
            if (swayAnimator != null) {
                swayAnimator.cancel();
                swayAnimator = null;
            }
        }

        /**
         * Draws the background once, then draws both chevrons inside a translated canvas. The sway
         * moves the arrows but not the pill.
         */
        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            int w = getWidth();
            int h = getHeight();
            if (w <= 0 || h <= 0) return;
            
            bgRect.set(0, 0, w, h);
            // A corner radius of half the height gives the background fully round ends. At 40 dp
            // and density 3, h is 120 px and the radius is 60 px.
            float cornerRadius = h * 0.5f;
            canvas.drawRoundRect(bgRect, cornerRadius, cornerRadius, bgPaint);
            
            canvas.save();
            canvas.translate(currentSwayOffset, 0f);
            
            // Both chevrons are built around the centre. With density 3 the gap is 24 px, the span
            // 33 px and the half-height 27 px. In a 252 px wide view, cx is 126, so the left tip
            // sits at 126 - 24 - 33 = 69 and the right tip at 183, before the sway offset.
            float cx = w * 0.5f;
            float cy = h * 0.5f;
            float arrowSpan = 11f * density;
            float arrowH = 9f * density;
            float gap = 8f * density;
            
            // The paths are member fields and are reset on each frame instead of being allocated,
            // because onDraw runs for every sway tick.
            leftArrowPath.reset();
            leftArrowPath.moveTo(cx - gap, cy - arrowH);
            leftArrowPath.lineTo(cx - gap - arrowSpan, cy);
            leftArrowPath.lineTo(cx - gap, cy + arrowH);
            canvas.drawPath(leftArrowPath, arrowPaint);
            
            rightArrowPath.reset();
            rightArrowPath.moveTo(cx + gap, cy - arrowH);
            rightArrowPath.lineTo(cx + gap + arrowSpan, cy);
            rightArrowPath.lineTo(cx + gap, cy + arrowH);
            canvas.drawPath(rightArrowPath, arrowPaint);
            
            canvas.restore();
        }
    }

    /**
     * Animates a page turn on a single view and swaps its content at the midpoint. The view turns
     * away about one edge, onPageSwitch runs while it is rotated and faded, and the view then
     * swings back in from the opposite edge. A positive slideDirection means next page and a
     * negative one means previous. onComplete runs only after the incoming animation ends, which
     * is when callers clear their flipping flag.
     */
    private static void performBookPageFlip(final View pageView, final int slideDirection, final Runnable onPageSwitch, final Runnable onComplete) {
        // Without a view there is nothing to animate, but both callbacks still run. The page index
        // still changes and the caller's isPageFlipping flag is cleared, so further swipes are not
        // blocked.
        if (pageView == null) {
            if (onPageSwitch != null) onPageSwitch.run();
            if (onComplete != null) onComplete.run();
            return;
        }

        float viewW = pageView.getWidth();
        float viewH = pageView.getHeight();
        // A view that has not been laid out has zero size. Its rotation pivots and translations
        // would be meaningless, so the content switches at once without animation.
        if (viewW <= 0 || viewH <= 0) {
            if (onPageSwitch != null) onPageSwitch.run();
            if (onComplete != null) onComplete.run();
            return;
        }

        float density = pageView.getResources().getDisplayMetrics().density;
        // A large camera distance flattens the perspective of the Y rotation, so the 38 degree
        // turn does not throw the far edge toward the viewer.
        pageView.setCameraDistance(10000f * density);

        // For next (direction > 0) the page hinges on its left edge and swings left. For previous
        // it hinges on the right edge.
        float pivotX = (slideDirection > 0) ? 0f : viewW;
        float pivotY = viewH * 0.5f;
        
        pageView.setPivotX(pivotX);
        pageView.setPivotY(pivotY);

        // The outgoing targets for a 1080 px wide page going forward are -38 degrees, -345.6 px of
        // translation (32 percent of the width), scale 0.93 and alpha 0.35, reached in 160 ms with
        // acceleration.
        float targetOutRotY = (slideDirection > 0) ? -38f : 38f;
        float targetOutTransX = (slideDirection > 0) ? -viewW * 0.32f : viewW * 0.32f;
        float scaleDown = 0.93f;

        ViewPropertyAnimator outAnim = pageView.animate()
                .rotationY(targetOutRotY)
                .translationX(targetOutTransX)
                .scaleX(scaleDown)
                .scaleY(scaleDown)
                .alpha(0.35f)
                .setDuration(160)
                .setInterpolator(new AccelerateInterpolator());

        // The end action is where the real content changes. The caller's onPageSwitch bumps the
        // index and re-renders while the page is turned and dim, so the viewer never sees the
        // swap.
        outAnim.withEndAction(() -> {
            if (onPageSwitch != null) {
                onPageSwitch.run();
            }

            // The incoming page starts mirrored to where the outgoing one stopped. Going forward
            // it hinges on the right edge, starts at +38 degrees and +345.6 px, and then settles
            // to rest in 210 ms with deceleration.
            float incomingPivotX = (slideDirection > 0) ? viewW : 0f;
            float incomingStartRotY = (slideDirection > 0) ? 38f : -38f;
            float incomingStartTransX = (slideDirection > 0) ? viewW * 0.32f : -viewW * 0.32f;

            pageView.setPivotX(incomingPivotX);
            pageView.setPivotY(pivotY);
            pageView.setRotationY(incomingStartRotY);
            pageView.setTranslationX(incomingStartTransX);
            pageView.setScaleX(scaleDown);
            pageView.setScaleY(scaleDown);
            pageView.setAlpha(0.35f);

            ViewPropertyAnimator inAnim = pageView.animate()
                    .rotationY(0f)
                    .translationX(0f)
                    .scaleX(1f)
                    .scaleY(1f)
                    .alpha(1f)
                    .setDuration(210)
                    .setInterpolator(new DecelerateInterpolator());

            // The properties are written again after the animation in case it ended early. The
            // page is then left exactly at rest before onComplete lets the next flip begin.
            inAnim.withEndAction(() -> {
                pageView.setRotationY(0f);
                pageView.setTranslationX(0f);
                pageView.setScaleX(1f);
                pageView.setScaleY(1f);
                pageView.setAlpha(1f);
                if (onComplete != null) {
                    onComplete.run();
                }
            });
            inAnim.start();
        });
        outAnim.start();
    }

    /**
     * Formats milliseconds as zero-padded minutes and seconds. For example, 125000 ms gives 125 s,
     * so m = 2 and s = 5, giving "02:05". The minute field is taken modulo 60. Locale.US keeps the
     * digits ASCII.
     */
    private static String formatTimeSimple(int ms) {
        int s = (ms / 1000) % 60;
        int m = (ms / (1000 * 60)) % 60;
        return String.format(Locale.US, "%02d:%02d", m, s);
    }

    /**
     * Opens the pager on the first item.
     */
    public static void showMultiMediaPagerDialog(final ChatActivity activity, final String fullPayload, final String targetId, final String targetName) {
        showMultiMediaPagerDialog(activity, fullPayload, targetId, targetName, 0);
    }

    /**
     * Builds and shows the pager for the items in fullPayload and starts on initialPageIndex.
     * targetId and targetName are passed on to the report button and to the original-file request.
     * Any exception while parsing or building is caught at the end, which clears the static dialog
     * reference and shows a short failure message.
     */
    public static void showMultiMediaPagerDialog(final ChatActivity activity, final String fullPayload, final String targetId, final String targetName, int initialPageIndex) {
        // Nothing is built for an activity that is finishing or destroyed, because a dialog cannot
        // be attached to its window.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;
        // Any pager that is already open is closed first, so at most one pager owns the static
        // player and ticker references.
        closeAndStopPager();
        try {
            SyncService.notifyUserInteraction();
            // Group payloads carry a "[GRP_ID]:" header. Everything up to the first "|||" after it
            // is dropped; for example "[GRP_ID]:g1|||[JSON_MULTI_MED]:{..}" becomes
            // "[JSON_MULTI_MED]:{..}". With the header but no "|||", the payload is left as it is.
            String cleanPayload = fullPayload;
            if (cleanPayload.contains("[GRP_ID]:")) {
                int ix = cleanPayload.indexOf("[GRP_ID]:");
                String sub = cleanPayload.substring(ix + 9);
                if (sub.contains("|||")) cleanPayload = sub.split("\\|\\|\\|", 2)[1];
            }
            cleanPayload = com.evdedex.ChatTextHelper.stripBroadcastRefTag(cleanPayload);
            cleanPayload = com.evdedex.ChatTextHelper.stripForwardRefTag(cleanPayload);
            // After the broadcast, forward and reply tags are stripped, the length of the
            // "[JSON_MULTI_MED]:" marker (17 characters) is cut from the front, and the rest is
            // parsed as a JSON object with an "items" array.
            String jsonStr = com.evdedex.ChatTextHelper.stripReplyRefTag(cleanPayload).substring("[JSON_MULTI_MED]:".length());
            JSONObject mObj = new JSONObject(jsonStr);
            final JSONArray items = mObj.getJSONArray("items");

            // An empty item list returns before any dialog exists, so no static state has been
            // touched yet.
            if (items == null || items.length() == 0) return;

            // The dialog is recorded as the active pager right away. Every later identity check in
            // the player callbacks compares against this object.
            final Dialog pagerDialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            activeMultiMediaPagerDialog = pagerDialog;
            pagerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // Not cancelable: the back key and outside taps do not close it. The Close button and
            // closeAndStopPager both dismiss it explicitly.
            pagerDialog.setCancelable(false);
            pagerDialog.setCanceledOnTouchOutside(false);
            if (pagerDialog.getWindow() != null) {
                pagerDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
            }

            final float density = activity.getResources().getDisplayMetrics().density;
            final DisplayMetrics dm = activity.getResources().getDisplayMetrics();

            // The start index is clamped into the item range. With 3 items, an index of 7 becomes
            // 2 and -1 becomes 0.
            final int[] pageInd = { Math.max(0, Math.min(initialPageIndex, items.length() - 1)) };
            // Set for the whole of a page-flip animation, so swipes that arrive during a flip are
            // dropped instead of stacking index changes.
            final boolean[] isPageFlipping = {false};

            final RelativeLayout mediaPageContainer = new RelativeLayout(activity);
            mediaPageContainer.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

            final TextureView tvVideo = new TextureView(activity);
            RelativeLayout.LayoutParams tvLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            tvLp.addRule(RelativeLayout.CENTER_IN_PARENT);
            tvVideo.setLayoutParams(tvLp);
            tvVideo.setVisibility(View.GONE);

            // One-element arrays act as mutable variables that the lambdas and anonymous classes
            // below can capture, since Java lets them capture only effectively final locals.
            final MediaPlayer[] activeMediaPlayer = {null};
            final Surface[] videoSurface = {null};
            final File[] pendingVideoToPlay = {null};
            final int[] pendingVideoRotation = {0};
            final Handler playbackHandler = new Handler(Looper.getMainLooper());
            final Runnable[] playbackRunnable = {null};
            // The handler is published statically at once. The ticker runnable is published later,
            // when a media page starts its progress updates.
            activePlaybackHandler = playbackHandler;
            activePlaybackRunnable = null;

            final ImageView ivDisplay = new ImageView(activity);
            RelativeLayout.LayoutParams ivLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            ivDisplay.setLayoutParams(ivLp);
            ivDisplay.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // Holds the last full-size bitmap shown, so it can be recycled when the next image
            // replaces it or when the dialog is dismissed.
            final Bitmap[] currentDisplayedBitmap = {null};

            final LinearLayout centerDownloadProgressWrapper = new LinearLayout(activity);
            centerDownloadProgressWrapper.setOrientation(LinearLayout.VERTICAL);
            centerDownloadProgressWrapper.setGravity(Gravity.CENTER_HORIZONTAL);
            RelativeLayout.LayoutParams cWrapLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            cWrapLp.addRule(RelativeLayout.CENTER_IN_PARENT);
            centerDownloadProgressWrapper.setLayoutParams(cWrapLp);
            centerDownloadProgressWrapper.setVisibility(View.GONE);

            // A 90 dp square holds the progress ring, with the percentage text centred on top of
            // it.
            final int progSize = (int)(90 * density);
            final RelativeLayout layoutProgress = new RelativeLayout(activity);
            LinearLayout.LayoutParams pBoxLp = new LinearLayout.LayoutParams(progSize, progSize);
            layoutProgress.setLayoutParams(pBoxLp);

            final ImageView ivProgressCircle = new ImageView(activity);
            ivProgressCircle.setLayoutParams(new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            // The initial ring. refreshPage creates a fresh drawable with the current fraction
            // each time it shows a pending download.
            final MusePanelManager.DynamicCircularProgressDrawable dCircle = new MusePanelManager.DynamicCircularProgressDrawable(density, COLOR_DOWNLOAD_ORANGE);
            ivProgressCircle.setImageDrawable(dCircle);
            layoutProgress.addView(ivProgressCircle);

            final TextView tvProgressText = new TextView(activity);
            tvProgressText.setTextColor(COLOR_DOWNLOAD_ORANGE);
            tvProgressText.setTextSize(15);
            tvProgressText.setTypeface(Typeface.DEFAULT_BOLD);
            tvProgressText.setShadowLayer(0f, 0f, 0f, 0);
            RelativeLayout.LayoutParams tvPLp = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            tvPLp.addRule(RelativeLayout.CENTER_IN_PARENT);
            tvProgressText.setLayoutParams(tvPLp);
            layoutProgress.addView(tvProgressText);

            centerDownloadProgressWrapper.addView(layoutProgress);

            mediaPageContainer.addView(tvVideo);
            mediaPageContainer.addView(ivDisplay);
            mediaPageContainer.addView(centerDownloadProgressWrapper);

            // Volume and brightness setup
            final AudioManager am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
            LinearLayout leftVolLayout = new LinearLayout(activity);
            leftVolLayout.setOrientation(LinearLayout.VERTICAL);
            leftVolLayout.setGravity(Gravity.CENTER_HORIZONTAL);
            // The side columns are 40 by 180 dp. They are shown only for video and audio pages,
            // and only while the overlay controls are visible.
            RelativeLayout.LayoutParams leftLp = new RelativeLayout.LayoutParams((int)(40 * density), (int)(180 * density));
            leftLp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            leftLp.addRule(RelativeLayout.CENTER_VERTICAL);
            leftLp.leftMargin = (int)(14 * density);
            leftVolLayout.setLayoutParams(leftLp);

            TextView tvVolIcon = new TextView(activity);
            tvVolIcon.setText("🔊");
            tvVolIcon.setTextSize(16);
            tvVolIcon.setGravity(Gravity.CENTER);
            leftVolLayout.addView(tvVolIcon);

            // The volume slider maps directly onto the music stream's steps. Its maximum is the
            // stream's maximum index and its start value the current index.
            SeekBar sbVolume = new SeekBar(activity);
            if (am != null) {
                int maxVol = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                int curVol = am.getStreamVolume(AudioManager.STREAM_MUSIC);
                sbVolume.setMax(maxVol);
                sbVolume.setProgress(curVol);
            }
            // A rotation of 270 degrees turns the horizontal slider into a vertical one with its
            // minimum at the bottom. Its 120 dp length then runs along the 180 dp column, and the
            // 50 dp top margin offsets it below the icon.
            sbVolume.setRotation(270);
            LinearLayout.LayoutParams sbVolLp = new LinearLayout.LayoutParams((int)(120 * density), ViewGroup.LayoutParams.WRAP_CONTENT);
            sbVolLp.topMargin = (int)(50 * density);
            sbVolume.setLayoutParams(sbVolLp);
            // Only user drags change the volume, so setting the progress from code does not write
            // back. Flag 0 changes the stream level without showing the system volume panel.
            sbVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && am != null) {
                        am.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
                    }
                }
                @Override public void onStartTrackingTouch(SeekBar seekBar) {}
                @Override public void onStopTrackingTouch(SeekBar seekBar) {}
            });
            leftVolLayout.addView(sbVolume);

            LinearLayout rightBrightLayout = new LinearLayout(activity);
            rightBrightLayout.setOrientation(LinearLayout.VERTICAL);
            rightBrightLayout.setGravity(Gravity.CENTER_HORIZONTAL);
            RelativeLayout.LayoutParams rightLp = new RelativeLayout.LayoutParams((int)(40 * density), (int)(180 * density));
            rightLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            rightLp.addRule(RelativeLayout.CENTER_VERTICAL);
            rightLp.rightMargin = (int)(14 * density);
            rightBrightLayout.setLayoutParams(rightLp);

            TextView tvBrightIcon = new TextView(activity);
            tvBrightIcon.setText("☀️");
            tvBrightIcon.setTextSize(16);
            tvBrightIcon.setGravity(Gravity.CENTER);
            rightBrightLayout.addView(tvBrightIcon);

            // The brightness slider runs from 0 to 100 and controls only this dialog's window
            // through screenBrightness. The system brightness setting is never written.
            SeekBar sbBrightness = new SeekBar(activity);
            sbBrightness.setMax(100);
            // A window's screenBrightness is negative when it does not override the system, so the
            // start value falls back to the system setting on its 0 to 255 scale. For example, 128
            // gives 0.502 and a slider position of 50. If the setting cannot be read, the slider
            // starts at 50.
            float curBright = -1f;
            if (pagerDialog.getWindow() != null) {
                curBright = pagerDialog.getWindow().getAttributes().screenBrightness;
            }
            if (curBright < 0) {
                try {
                    int sysBright = Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
                    curBright = sysBright / 255f;
                } catch (Exception e) {
                    curBright = 0.5f;
                }
            }
            sbBrightness.setProgress((int)(curBright * 100));
            sbBrightness.setRotation(270);
            LinearLayout.LayoutParams sbBrightLp = new LinearLayout.LayoutParams((int)(120 * density), ViewGroup.LayoutParams.WRAP_CONTENT);
            sbBrightLp.topMargin = (int)(50 * density);
            sbBrightness.setLayoutParams(sbBrightLp);
            // The slider position is converted to the window's 0 to 1 range.
            sbBrightness.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        if (pagerDialog.getWindow() != null) {
                            WindowManager.LayoutParams lp = pagerDialog.getWindow().getAttributes();
                            // Position 0 is raised to 1, so the window is set to 0.01 instead of
                            // 0, which would darken the screen completely. Position 60 gives 0.6.
                            lp.screenBrightness = (progress > 0 ? progress : 1) / 100.0f;
                            pagerDialog.getWindow().setAttributes(lp);
                        }
                    }
                }
                @Override public void onStartTrackingTouch(SeekBar seekBar) {}
                @Override public void onStopTrackingTouch(SeekBar seekBar) {}
            });
            rightBrightLayout.addView(sbBrightness);

            // Three centred lines sit in this panel: "Item n of m", the shortened file name, and
            // the size.
            final LinearLayout topInfoLayout = new LinearLayout(activity);
            topInfoLayout.setOrientation(LinearLayout.VERTICAL);
            topInfoLayout.setGravity(Gravity.CENTER_HORIZONTAL);
            topInfoLayout.setPadding((int)(14 * density), (int)(12 * density), (int)(14 * density), (int)(12 * density));
            topInfoLayout.setBackground(AppPanels.getFlatGlass(activity, true));
            RelativeLayout.LayoutParams topLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            topLp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            topLp.topMargin = (int)(22 * density);
            topLp.leftMargin = (int)(16 * density);
            topLp.rightMargin = (int)(16 * density);
            topInfoLayout.setLayoutParams(topLp);

            TextView tvHeaderInfo = new TextView(activity);
            tvHeaderInfo.setTextColor(Color.WHITE);
            tvHeaderInfo.setTextSize(16);
            tvHeaderInfo.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
            tvHeaderInfo.setGravity(Gravity.CENTER);
            topInfoLayout.addView(tvHeaderInfo);

            TextView tvFileName = new TextView(activity);
            tvFileName.setTextColor(Color.WHITE);
            tvFileName.setTextSize(13.5f);
            tvFileName.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
            tvFileName.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams fnLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            fnLp.topMargin = (int)(2 * density);
            tvFileName.setLayoutParams(fnLp);
            topInfoLayout.addView(tvFileName);

            TextView tvSubInfo = new TextView(activity);
            tvSubInfo.setTextColor(Color.parseColor("#94A3B8"));
            tvSubInfo.setTextSize(12);
            tvSubInfo.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams subLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            subLp.topMargin = (int)(2 * density);
            tvSubInfo.setLayoutParams(subLp);
            topInfoLayout.addView(tvSubInfo);

            // Every button is 40 dp tall with equal weight 1, except Close at 1.2, so Close is
            // slightly wider. refreshPage hides the media buttons on image and document pages.
            final int btnHeight = (int)(40 * density);

            Button btnPlayPause = new Button(activity);
            btnPlayPause.setText("▶");
            btnPlayPause.setTextColor(Color.WHITE);
            btnPlayPause.setTextSize(14);
            btnPlayPause.setBackground(GlassDialog.get3DBlueButtonDrawable(activity, true));
            LinearLayout.LayoutParams playLp = new LinearLayout.LayoutParams(0, btnHeight, 1f);
            playLp.setMargins((int)(2*density), 0, (int)(2*density), 0);
            btnPlayPause.setLayoutParams(playLp);

            final LinearLayout controlBar = new LinearLayout(activity);
            controlBar.setOrientation(LinearLayout.VERTICAL);
            controlBar.setGravity(Gravity.CENTER);
            controlBar.setPadding((int)(14 * density), (int)(10 * density), (int)(14 * density), (int)(12 * density));
            controlBar.setBackground(AppPanels.getFlatGlass(activity, true));
            RelativeLayout.LayoutParams barLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            barLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            barLp.bottomMargin = (int)(20 * density);
            barLp.leftMargin = (int)(16 * density);
            barLp.rightMargin = (int)(16 * density);
            controlBar.setLayoutParams(barLp);

            LinearLayout durBarLayout = new LinearLayout(activity);
            durBarLayout.setOrientation(LinearLayout.HORIZONTAL);
            durBarLayout.setGravity(Gravity.CENTER_VERTICAL);
            LinearLayout.LayoutParams dLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            dLp.bottomMargin = (int)(8 * density);
            durBarLayout.setLayoutParams(dLp);

            TextView tvCurrentTime = new TextView(activity);
            tvCurrentTime.setText("00:00");
            tvCurrentTime.setTextColor(Color.WHITE);
            tvCurrentTime.setTextSize(11);
            durBarLayout.addView(tvCurrentTime);

            SeekBar seekBar = new SeekBar(activity);
            LinearLayout.LayoutParams sbLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            sbLp.setMargins((int)(8*density), 0, (int)(8*density), 0);
            seekBar.setLayoutParams(sbLp);
            durBarLayout.addView(seekBar);

            TextView tvTotalTime = new TextView(activity);
            tvTotalTime.setText("00:00");
            tvTotalTime.setTextColor(Color.WHITE);
            tvTotalTime.setTextSize(11);
            durBarLayout.addView(tvTotalTime);

            controlBar.addView(durBarLayout);

            LinearLayout buttonsLayout = new LinearLayout(activity);
            buttonsLayout.setOrientation(LinearLayout.HORIZONTAL);
            buttonsLayout.setGravity(Gravity.CENTER);
            buttonsLayout.addView(btnPlayPause);

            Button btnRewind = new Button(activity);
            btnRewind.setText("◄◄");
            btnRewind.setTextColor(Color.WHITE);
            btnRewind.setTextSize(12);
            btnRewind.setBackground(GlassDialog.get3DBlueButtonDrawable(activity, true));
            LinearLayout.LayoutParams frLp = new LinearLayout.LayoutParams(0, btnHeight, 1f);
            frLp.setMargins((int)(2*density), 0, (int)(2*density), 0);
            btnRewind.setLayoutParams(frLp);
            buttonsLayout.addView(btnRewind);

            Button btnFastFwd = new Button(activity);
            btnFastFwd.setText("►►");
            btnFastFwd.setTextColor(Color.WHITE);
            btnFastFwd.setTextSize(12);
            btnFastFwd.setBackground(GlassDialog.get3DBlueButtonDrawable(activity, true));
            LinearLayout.LayoutParams ffLp = new LinearLayout.LayoutParams(0, btnHeight, 1f);
            ffLp.setMargins((int)(2*density), 0, (int)(2*density), 0);
            btnFastFwd.setLayoutParams(ffLp);
            buttonsLayout.addView(btnFastFwd);

            Button btnStop = new Button(activity);
            btnStop.setText("■");
            btnStop.setTextColor(Color.WHITE);
            btnStop.setTextSize(12);
            btnStop.setBackground(GlassDialog.get3DBlueButtonDrawable(activity, true));
            LinearLayout.LayoutParams stopLp = new LinearLayout.LayoutParams(0, btnHeight, 1f);
            stopLp.setMargins((int)(2*density), 0, (int)(2*density), 0);
            btnStop.setLayoutParams(stopLp);
            buttonsLayout.addView(btnStop);

            Button btnClose = new Button(activity);
            btnClose.setText("Close");
            btnClose.setTextColor(Color.WHITE);
            btnClose.setTextSize(11);
            btnClose.setBackground(GlassDialog.get3DBlueButtonDrawable(activity, true));
            LinearLayout.LayoutParams closeLp = new LinearLayout.LayoutParams(0, btnHeight, 1.2f);
            closeLp.setMargins((int)(2*density), 0, (int)(2*density), 0);
            btnClose.setLayoutParams(closeLp);
            btnClose.setOnClickListener(v -> pagerDialog.dismiss());
            buttonsLayout.addView(btnClose);

            controlBar.addView(buttonsLayout);

            // areControlsVisible is switched by a single tap. mediaHasVolumeControls is set by
            // refreshPage and decides whether the side sliders may be shown at all.
            final boolean[] areControlsVisible = {true};
            final boolean[] mediaHasVolumeControls = {false};
            final Handler uiUpdateHandler = new Handler(Looper.getMainLooper());
            final Runnable[] uiUpdateRunnables = new Runnable[1];
            // Index 0 holds the next-page action and index 1 the previous-page action. The gesture
            // detector and the root's touch fallback both call through this array.
            final Runnable[] triggerPageTransition = new Runnable[2];

            final float[] touchStartX = {0f};
            final float[] touchStartY = {0f};
            final boolean[] isSwipeExecuted = {false};

            final ImageButton[] btnReportIllegalHolder = new ImageButton[1];

            // Moves forward one item with a page-flip animation. The index is incremented and
            // refreshPage runs inside the flip's midpoint callback. On the last item it shows a
            // transient notice instead.
            final Runnable nextPageRunnable = () -> {
                if (isPageFlipping[0]) return;
                if (pageInd[0] < items.length() - 1) {
                    isPageFlipping[0] = true;
                    performBookPageFlip(mediaPageContainer, 1, () -> {
                        pageInd[0]++;
                        if(uiUpdateRunnables[0] != null) uiUpdateRunnables[0].run();
                    }, () -> {
                        isPageFlipping[0] = false;
                    });
                } else {
                    GlassDialog.showTransientInfo(activity, "Last item reached.");
                }
            };
            triggerPageTransition[0] = nextPageRunnable;

            // The mirror image of nextPageRunnable: it flips backward, decrements the index at the
            // midpoint and shows a notice on the first item.
            final Runnable prevPageRunnable = () -> {
                if (isPageFlipping[0]) return;
                if (pageInd[0] > 0) {
                    isPageFlipping[0] = true;
                    performBookPageFlip(mediaPageContainer, -1, () -> {
                        pageInd[0]--;
                        if(uiUpdateRunnables[0] != null) uiUpdateRunnables[0].run();
                    }, () -> {
                        isPageFlipping[0] = false;
                    });
                } else {
                    GlassDialog.showTransientInfo(activity, "First item reached.");
                }
            };
            triggerPageTransition[1] = prevPageRunnable;

            // Interprets the touches that reach it from the root's dispatchTouchEvent. A single
            // tap toggles the overlays, and a mostly horizontal fling turns the page. The 35 dp
            // distance is scaled by density at use, while the velocity limit of 30 is in raw
            // pixels per second.
            final GestureDetector horizontalGestureDetector = new GestureDetector(activity,
                new GestureDetector.SimpleOnGestureListener() {
                    private static final int SWIPE_THRESHOLD_DP = 35;
                    private static final int SWIPE_VELOCITY_THRESHOLD = 30;

                    // Returning true makes the detector report ACTION_DOWN as handled, so the root
                    // consumes the down event. The detector then keeps receiving the rest of the
                    // gesture through dispatchTouchEvent.
                    @Override
                    public boolean onDown(MotionEvent e) {
                        return true;
                    }

                    // Shows or hides the top panel and control bar together. The side sliders
                    // follow only on video or audio pages and otherwise stay hidden.
                    @Override
                    public boolean onSingleTapConfirmed(MotionEvent e) {
                        areControlsVisible[0] = !areControlsVisible[0];
                        int vis = areControlsVisible[0] ? View.VISIBLE : View.GONE;
                        topInfoLayout.setVisibility(vis);
                        controlBar.setVisibility(vis);
                        
                        if (mediaHasVolumeControls[0]) {
                            leftVolLayout.setVisibility(vis);
                            rightBrightLayout.setVisibility(vis);
                        } else {
                            leftVolLayout.setVisibility(View.GONE);
                            rightBrightLayout.setVisibility(View.GONE);
                        }
                        // The report button follows the toggle only when refreshPage has tagged it
                        // "VISIBLE_ALLOWED". When the tag is "HIDDEN_MINE" it stays hidden
                        // whatever the tap does.
                        if (btnReportIllegalHolder[0] != null && btnReportIllegalHolder[0].getTag() != null) {
                            if ("VISIBLE_ALLOWED".equals(btnReportIllegalHolder[0].getTag())) {
                                btnReportIllegalHolder[0].setVisibility(vis);
                            }
                        }
                        return true;
                    }

                    // e1 can be null when the detector lost the down event, so the start point
                    // falls back to the coordinates that dispatchTouchEvent recorded on
                    // ACTION_DOWN.
                    @Override
                    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                        float startX = (e1 != null) ? e1.getX() : touchStartX[0];
                        float startY = (e1 != null) ? e1.getY() : touchStartY[0];
                        if (e2 == null) return false;
                        float endX = e2.getX();
                        float endY = e2.getY();
                        float diffX = endX - startX;
                        float diffY = endY - startY;
                        
                        // The movement must be more horizontal than vertical, and then either far
                        // enough or fast enough. At density 2.75, 35 dp is 96.25 px. A leftward
                        // move (negative diffX) goes to the next item and a rightward one to the
                        // previous.
                        if (Math.abs(diffX) > Math.abs(diffY)) {
                            if (Math.abs(diffX) > density * SWIPE_THRESHOLD_DP || Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                                isSwipeExecuted[0] = true;
                                if (diffX < 0) {
                                    triggerPageTransition[0].run();
                                } else {
                                    triggerPageTransition[1].run();
                                }
                                return true;
                            }
                        }
                        return false;
                    }
                }
            );

            // The root routes every touch. Touches over a visible overlay control go straight to
            // normal view dispatch, so seek bars and buttons work without turning pages.
            // Everywhere else it runs a distance-based swipe check and then the gesture detector.
            RelativeLayout root = new RelativeLayout(activity) {
                @Override
                public boolean dispatchTouchEvent(MotionEvent ev) {
                    SyncService.notifyUserInteraction();
                    
                    // Each hit test is skipped for a hidden or null view, so a hidden control bar
                    // does not block swipes over the area it would cover.
                    if (isTouchInsideView(controlBar, ev) ||
                        isTouchInsideView(topInfoLayout, ev) ||
                        isTouchInsideView(leftVolLayout, ev) ||
                        isTouchInsideView(rightBrightLayout, ev) ||
                        isTouchInsideView(btnReportIllegalHolder[0], ev) ||
                        isTouchInsideView(centerDownloadProgressWrapper, ev)) {
                        return super.dispatchTouchEvent(ev);
                    }

                    // On ACTION_UP or ACTION_CANCEL, a horizontal move of more than 45 dp (123.75
                    // px at density 2.75) turns the page directly and consumes the event. The
                    // detector never sees that UP, so its fling path only handles shorter moves or
                    // quick flicks. isSwipeExecuted is reset on each DOWN and set by onFling.
                    switch (ev.getActionMasked()) {
                        case MotionEvent.ACTION_DOWN:
                            touchStartX[0] = ev.getX();
                            touchStartY[0] = ev.getY();
                            isSwipeExecuted[0] = false;
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            float diffX = ev.getX() - touchStartX[0];
                            float diffY = ev.getY() - touchStartY[0];
                            if (!isSwipeExecuted[0]) {
                                if (Math.abs(diffX) > Math.abs(diffY) && Math.abs(diffX) > density * 45) {
                                    if (diffX < 0) {
                                        triggerPageTransition[0].run();
                                        return true;
                                    } else {
                                        triggerPageTransition[1].run();
                                        return true;
                                    }
                                }
                            }
                            break;
                    }
                    
                    // Events that no earlier rule consumed go to the detector. Anything it does
                    // not claim falls through to the normal dispatch to child views.
                    if (horizontalGestureDetector != null && horizontalGestureDetector.onTouchEvent(ev)) {
                        return true;
                    }
                    
                    return super.dispatchTouchEvent(ev);
                }
            };
            root.setBackgroundColor(Color.BLACK);
            
            // Pauses the current player only if it is playing, and resets the button icon. It is
            // handed to the report-button helper together with the root view.
            final Runnable pauseRunnable = () -> {
                if (activeMediaPlayer[0] != null && activeMediaPlayer[0].isPlaying()) {
                    try {
                        activeMediaPlayer[0].pause();
                        btnPlayPause.setText("▶");
                    } catch (Throwable ignored) {}
                }
            };
            
            // The helper may return null, so every later use of the button checks for null first.
            final ImageButton btnReportIllegal = com.evdedex.ChatActionMenuHelper.createReportIllegalFloatingButton(activity, targetId, targetName, root, pauseRunnable, null);
            btnReportIllegalHolder[0] = btnReportIllegal;
            
            // Views are added from bottom to top. The media container comes first, so the info
            // panel, sliders and control bar all draw above the picture or video.
            root.addView(mediaPageContainer);
            root.addView(topInfoLayout);
            root.addView(leftVolLayout);
            root.addView(rightBrightLayout);
            root.addView(controlBar);
            
            // Apply margins to the control bar using the nav bar inset helper
            com.evdedex.UIManager.applyBottomMarginsForNavBar(activity, root, (int)(20 * density), new View[]{controlBar});
            
            // The report button is added after the control bar and brought to front, so it stays
            // above every overlay.
            if (btnReportIllegal != null) {
                root.addView(btnReportIllegal);
                btnReportIllegal.bringToFront();
            }

            // Stops this pager's playback and forgets the player. pendingVideoToPlay is cleared
            // first, so a surface that becomes ready later cannot start the old file. The static
            // references are cleared only when they still point to this pager's ticker and player.
            // The release sequence matches closeAndStopPager, with each step in its own try.
            final Runnable stopCurrentMediaPlayback = () -> {
                pendingVideoToPlay[0] = null;
                if (playbackRunnable[0] != null) {
                    try { playbackHandler.removeCallbacks(playbackRunnable[0]); } catch (Throwable ignored) {}
                }
                // Compares identity, so a ticker published by a different pager is left alone.
                if (activePlaybackRunnable == playbackRunnable[0]) activePlaybackRunnable = null;

                MediaPlayer mp = activeMediaPlayer[0];
                activeMediaPlayer[0] = null;
                if (activePagerPlayer == mp) activePagerPlayer = null;

                // Each step has its own try so that a player in a state that rejects pause or stop
                // is still reset and released.
                if (mp != null) {
                    try { mp.setOnPreparedListener(null); } catch (Throwable ignored) {}
                    try { mp.setOnCompletionListener(null); } catch (Throwable ignored) {}
                    try { mp.setOnErrorListener(null); } catch (Throwable ignored) {}
                    try { mp.pause(); } catch (Throwable ignored) {}
                    try { mp.stop(); } catch (Throwable ignored) {}
                    try { mp.setSurface(null); } catch (Throwable ignored) {}
                    try { mp.reset(); } catch (Throwable ignored) {}
                    try { mp.release(); } catch (Throwable ignored) {}
                }
            };

            // Starts the pending video only when both a file and a valid surface exist. It is
            // called from refreshPage when the surface is already up, and otherwise from
            // onSurfaceTextureAvailable. Preparation is asynchronous, and the prepared listener
            // checks that this pager and this player are still current before it starts playback.
            final Runnable startPendingVideoPlayback = () -> {
                final File vFile = pendingVideoToPlay[0];
                // Either missing piece makes this a silent no-op. The pending file stays recorded
                // until the other piece arrives.
                if (vFile == null || !vFile.exists()) return;
                if (videoSurface[0] == null || !videoSurface[0].isValid()) return;
                try {
                    final MediaPlayer mp = new MediaPlayer();
                    activeMediaPlayer[0] = mp;
                    activePagerPlayer = mp;
                    
                    mp.setDataSource(vFile.getAbsolutePath());
                    mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    mp.setSurface(videoSurface[0]);

                    final int rot = pendingVideoRotation[0];
                    
                    // By the time preparation finishes, the user may have flipped pages or closed
                    // the pager. The player must still be the current one in both the local holder
                    // and the static field, and the dialog must still be the showing active pager.
                    // Otherwise the player is torn down here instead of playing into a hidden
                    // view.
                    mp.setOnPreparedListener(prepMp -> {
                        try {
                            boolean canPlay = pagerDialog.isShowing() && activeMultiMediaPagerDialog == pagerDialog && 
                                    activeMediaPlayer[0] == prepMp && activePagerPlayer == prepMp && !activity.isFinishing();
                            if (!canPlay || activity.isDestroyed()) {
                                try { prepMp.setOnCompletionListener(null); } catch (Throwable ignored) {}
                                try { prepMp.pause(); } catch (Throwable ignored) {}
                                try { prepMp.stop(); } catch (Throwable ignored) {}
                                try { prepMp.setSurface(null); } catch (Throwable ignored) {}
                                try { prepMp.reset(); } catch (Throwable ignored) {}
                                try { prepMp.release(); } catch (Throwable ignored) {}
                                if (activeMediaPlayer[0] == prepMp) activeMediaPlayer[0] = null;
                                if (activePagerPlayer == prepMp) activePagerPlayer = null;
                                return;
                            }

                            // The video size and the rotation read earlier are handed to
                            // adjustTextureViewWithMatrix, posted to the TextureView's own queue.
                            int vw = prepMp.getVideoWidth();
                            int vh = prepMp.getVideoHeight();
                            tvVideo.post(() -> {
                                try {
                                    com.evdedex.ChatDialogManager.adjustTextureViewWithMatrix(tvVideo, vw, vh, rot);
                                } catch (Throwable ignored) {}
                            });

                            // The seek bar's maximum is the duration in milliseconds, so its
                            // progress is the playback position in milliseconds. For example, a 90
                            // s clip gives a maximum of 90000.
                            int durMs = prepMp.getDuration();
                            seekBar.setMax(durMs);
                            tvTotalTime.setText(formatTimeSimple(durMs));
                            prepMp.start();
                            btnPlayPause.setText("❚❚");
                        } catch (Throwable ignored) {}
                    });

                    // Videos loop: at the end they restart from 0 and keep the pause icon. The
                    // same staleness checks as in preparation apply, so a stale player is released
                    // instead of looped.
                    mp.setOnCompletionListener(compMp -> {
                        try {
                            if (!pagerDialog.isShowing() || activeMultiMediaPagerDialog != pagerDialog || 
                                    activeMediaPlayer[0] != compMp || activePagerPlayer != compMp || activity.isFinishing()) {
                                try { compMp.stop(); } catch (Throwable ignored) {}
                                try { compMp.setSurface(null); } catch (Throwable ignored) {}
                                try { compMp.reset(); } catch (Throwable ignored) {}
                                try { compMp.release(); } catch (Throwable ignored) {}
                                if (activeMediaPlayer[0] == compMp) activeMediaPlayer[0] = null;
                                if (activePagerPlayer == compMp) activePagerPlayer = null;
                                return;
                            }
                            compMp.seekTo(0);
                            compMp.start();
                            btnPlayPause.setText("❚❚");
                        } catch (Throwable ex) {
                            btnPlayPause.setText("▶");
                        }
                    });

                    // Returning true marks the error as handled, so MediaPlayer does not call the
                    // completion listener after an error.
                    mp.setOnErrorListener((errorMp, what, extra) -> {
                        return true;
                    });

                    mp.prepareAsync();
                } catch (Throwable t) {
                    Log.e(TAG, "Video player error: " + t.getMessage());
                }
            };

            // renderedPageInd is the index last drawn (-1 before the first render).
            // docOpenedOnPage records whether the current page's document has already been opened.
            final int[] renderedPageInd = {-1};
            final boolean[] docOpenedOnPage = {false};
            // Rebuilds the current page from items[pageInd]. It runs on first show, in the middle
            // of each page flip and on every matching broadcast, and starts by stopping the
            // previous page's playback, except when the same page already has a player running.
            final Runnable refreshPage = new Runnable() {
                @Override
                public void run() {
                    try {
                        // A refresh can arrive from a broadcast after the activity has begun
                        // finishing, and then it must not touch views or start players.
                        boolean canRun = !activity.isFinishing() && !activity.isDestroyed();
                        if (!canRun) return;
                        // A broadcast refresh of the page that is already playing returns at once,
                        // so a download update for another item does not restart running video or
                        // audio.
                        if (activeMediaPlayer[0] != null && renderedPageInd[0] == pageInd[0]) return;
                        if (renderedPageInd[0] != pageInd[0]) docOpenedOnPage[0] = false;
                        renderedPageInd[0] = pageInd[0];
                        stopCurrentMediaPlayback.run();

                        // Each item supplies its name (original_name, then compressed_name, then
                        // empty), file size (file_size, then original_size, then 0), an optional
                        // base64 thumbnail, and a media type that defaults to IMAGE.
                        JSONObject itemObj = items.getJSONObject(pageInd[0]);
                        String origRawName = itemObj.optString("original_name", itemObj.optString("compressed_name", ""));
                        String tB64 = itemObj.optString("thumb_base64", "");
                        long fSize = itemObj.optLong("file_size", itemObj.optLong("original_size", 0L));
                        String mType = itemObj.optString("media_type", "IMAGE");

                        // baseClean drops any run of "original_" or "compressed_" prefixes. For
                        // example, "compressed_original_a.jpg" becomes "original_a.jpg" on the
                        // first pass and "a.jpg" on the second. Lookups try the cleaned name first
                        // and the bare one second.
                        final String cleanOrigName = com.evdedex.ChatImageHelper.getCleanFileName(origRawName);
                        String baseClean = cleanOrigName;
                        while (baseClean.startsWith("original_") || baseClean.startsWith("compressed_")) {
                            if (baseClean.startsWith("original_")) baseClean = baseClean.substring("original_".length());
                            if (baseClean.startsWith("compressed_")) baseClean = baseClean.substring("compressed_".length());
                        }

                        // An item counts as the user's own when the first chat row whose payload
                        // contains the bare name has a sender whose raw UUID matches this
                        // device's, ignoring case. Any database error leaves it false.
                        boolean isMine = false;
                        String myDeviceId = DeviceHelper.getDeviceID(activity);
                        if (myDeviceId != null && !myDeviceId.isEmpty()) {
                            String cleanMyId = SecurityHelper.getRawStaticUUID(myDeviceId).toLowerCase();
                            Cursor cCheck = null;
                            try {
                                SQLiteDatabase dbR = LocalRepo.getInstance(activity).getReadableDatabase();
                                if (dbR != null) {
                                    // The name is bound as a parameter with % on both sides, so it
                                    // is matched as a substring of the payload.
                                    cCheck = dbR.rawQuery("SELECT sender_id FROM chats WHERE payload LIKE ? LIMIT 1", new String[] { "%" + baseClean + "%" });
                                    if (cCheck != null && cCheck.moveToFirst()) {
                                        String sId = cCheck.getString(0);
                                        if (sId != null && SecurityHelper.getRawStaticUUID(sId).equalsIgnoreCase(cleanMyId)) isMine = true;
                                    }
                                }
                            } catch (Throwable ignored) {} finally { if (cCheck != null) cCheck.close(); }
                        }

                        // The tag records whether reporting is allowed for this page.
                        // onSingleTapConfirmed reads it back when it toggles the overlays.
                        if (btnReportIllegalHolder[0] != null) {
                            if (isMine) {
                                btnReportIllegalHolder[0].setTag("HIDDEN_MINE");
                                btnReportIllegalHolder[0].setVisibility(View.GONE);
                            } else {
                                btnReportIllegalHolder[0].setTag("VISIBLE_ALLOWED");
                                btnReportIllegalHolder[0].setVisibility(areControlsVisible[0] ? View.VISIBLE : View.GONE);
                                btnReportIllegalHolder[0].bringToFront();
                            }
                        }

                        // Four locations are tried in order, each only if the previous result is
                        // null or fails isValidMediaFile: incoming folders by cleaned name, then
                        // by bare name, then local history by cleaned name, then by bare name.
                        File targetStorageFile = com.evdedex.ChatFileStorageHelper.findInIncomingDirs(cleanOrigName);
                        if (targetStorageFile == null || !isValidMediaFile(targetStorageFile, mType)) {
                            targetStorageFile = com.evdedex.ChatFileStorageHelper.findInIncomingDirs(baseClean);
                        }
                        if (targetStorageFile == null || !isValidMediaFile(targetStorageFile, mType)) {
                            targetStorageFile = com.evdedex.ChatHistoryHelper.findLocalFile(activity, null, cleanOrigName);
                        }
                        if (targetStorageFile == null || !isValidMediaFile(targetStorageFile, mType)) {
                            targetStorageFile = com.evdedex.ChatHistoryHelper.findLocalFile(activity, null, baseClean);
                        }

                        boolean isFileDownloaded = (targetStorageFile != null && isValidMediaFile(targetStorageFile, mType));
                        
                        // Download progress is looked up only for items that are neither on disk
                        // nor the user's own. The cleaned name is tried before the bare one, and 0
                        // is used when neither key is present.
                        int pct = 0;
                        if (!isFileDownloaded && !isMine) {
                            Integer activePct = com.evdedex.ChatActivity.activeImageDownloads.get(cleanOrigName);
                            if (activePct == null) activePct = com.evdedex.ChatActivity.activeImageDownloads.get(baseClean);
                            pct = (activePct != null) ? activePct : 0;
                        }

                        // The header is 1-based, so index 1 of 5 items reads "Item 2 of 5".
                        tvHeaderInfo.setText("Item " + (pageInd[0] + 1) + " of " + items.length());
                        tvFileName.setText(com.evdedex.ChatHistoryHelper.formatTruncatedFileName(origRawName));
                        String sizeText = "";
                        // Sizes under 0.1 MB are shown in whole KB, larger ones in MB with one
                        // decimal. 52428 bytes is 0.05 MB, so it shows "51 KB", and 3670016 bytes
                        // shows "3.5 MB". A size of 0 leaves the line empty.
                        if (fSize > 0) {
                            double mb = fSize / 1048576.0;
                            if (mb < 0.1) {
                                long kb = fSize / 1024;
                                sizeText = String.format(Locale.US, "%d KB", kb);
                            } else {
                                sizeText = String.format(Locale.US, "%.1f MB", mb);
                            }
                        }
                        tvSubInfo.setText(sizeText);

                        final File finalTargetPlayFile = targetStorageFile;
                        boolean isVideoType = "VIDEO".equalsIgnoreCase(mType);
                        boolean isAudioType = "AUDIO".equalsIgnoreCase(mType);
                        boolean isDocType = "DOCUMENT".equalsIgnoreCase(mType);
                        
                        // Recomputed on every page, so moving from a video to an image hides the
                        // side sliders even while the overlays are shown.
                        mediaHasVolumeControls[0] = isVideoType || isAudioType;
                        int vis = (mediaHasVolumeControls[0] && areControlsVisible[0]) ? View.VISIBLE : View.GONE;
                        leftVolLayout.setVisibility(vis);
                        rightBrightLayout.setVisibility(vis);
                        
                        // The duration bar and transport buttons exist only for playable media.
                        // Image and document pages show just Close.
                        if (isVideoType || isAudioType) {
                            durBarLayout.setVisibility(View.VISIBLE);
                            btnPlayPause.setVisibility(View.VISIBLE);
                            btnRewind.setVisibility(View.VISIBLE);
                            btnFastFwd.setVisibility(View.VISIBLE);
                            btnStop.setVisibility(View.VISIBLE);
                        } else {
                            durBarLayout.setVisibility(View.GONE);
                            btnPlayPause.setVisibility(View.GONE);
                            btnRewind.setVisibility(View.GONE);
                            btnFastFwd.setVisibility(View.GONE);
                            btnStop.setVisibility(View.GONE);
                        }

                        // A valid local file is shown directly and the progress ring is hidden.
                        // Otherwise the else branch shows a thumbnail and download progress.
                        if (isFileDownloaded && finalTargetPlayFile != null) {
                            centerDownloadProgressWrapper.setVisibility(View.GONE);
                            
                            if (isVideoType) {
                                ivDisplay.setVisibility(View.GONE);
                                tvVideo.setVisibility(View.VISIBLE);
                                
                                // The rotation tag is read in degrees, and 0 is used if the
                                // retriever fails. It travels through pendingVideoRotation to the
                                // prepared listener, which passes it to the texture transform.
                                int videoRotation = 0;
                                MediaMetadataRetriever retriever = null;
                                try {
                                    retriever = new MediaMetadataRetriever();
                                    retriever.setDataSource(finalTargetPlayFile.getAbsolutePath());
                                    String rotStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
                                    if (rotStr != null) videoRotation = Integer.parseInt(rotStr);
                                } catch (Throwable ignored) {} finally { 
                                    try { if (retriever != null) retriever.release(); } catch (Throwable ignored) {} 
                                }
                                
                                // The file is recorded as pending in both cases. If the surface is
                                // not ready yet, onSurfaceTextureAvailable starts it later.
                                pendingVideoToPlay[0] = finalTargetPlayFile;
                                pendingVideoRotation[0] = videoRotation;
                                if (videoSurface[0] != null && videoSurface[0].isValid()) {
                                    startPendingVideoPlayback.run();
                                }
                            } else if (isAudioType) {
                                tvVideo.setVisibility(View.GONE);
                                ivDisplay.setVisibility(View.VISIBLE);
                                ivDisplay.setImageResource(android.R.drawable.ic_media_play);
                                
                                // Audio plays without a surface and shows a play icon. Unlike the
                                // video player, its completion does not loop; it only resets the
                                // button and fills the seek bar.
                                final MediaPlayer mp = new MediaPlayer();
                                activeMediaPlayer[0] = mp;
                                activePagerPlayer = mp;
                                try {
                                    mp.setDataSource(finalTargetPlayFile.getAbsolutePath());
                                    mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
                                    
                                    mp.setOnPreparedListener(prepMp -> {
                                        try {
                                            boolean canPlay = pagerDialog.isShowing() && activeMultiMediaPagerDialog == pagerDialog && 
                                                    activeMediaPlayer[0] == prepMp && activePagerPlayer == prepMp && !activity.isFinishing();
                                            if (!canPlay || activity.isDestroyed()) {
                                                try { prepMp.setOnCompletionListener(null); } catch (Throwable ignored) {}
                                                try { prepMp.pause(); } catch (Throwable ignored) {}
                                                try { prepMp.stop(); } catch (Throwable ignored) {}
                                                try { prepMp.reset(); } catch (Throwable ignored) {}
                                                try { prepMp.release(); } catch (Throwable ignored) {}
                                                if (activeMediaPlayer[0] == prepMp) activeMediaPlayer[0] = null;
                                                if (activePagerPlayer == prepMp) activePagerPlayer = null;
                                                return;
                                            }
                                            int durMs = prepMp.getDuration();
                                            seekBar.setMax(durMs);
                                            tvTotalTime.setText(formatTimeSimple(durMs));
                                            prepMp.start();
                                            btnPlayPause.setText("❚❚");
                                        } catch (Throwable ignored) {}
                                    });
                                    
                                    // The seek bar is set to its maximum so the last ticker update
                                    // before the end does not leave it short.
                                    mp.setOnCompletionListener(compMp -> {
                                        btnPlayPause.setText("▶");
                                        seekBar.setProgress(seekBar.getMax());
                                    });
                                    
                                    mp.setOnErrorListener((errorMp, what, extra) -> {
                                        return true;
                                    });
                                    
                                    mp.prepareAsync();
                                } catch (Throwable t) {
                                    Log.e(TAG, "Audio player error: " + t.getMessage());
                                }
                            } else if ("IMAGE".equalsIgnoreCase(mType)) {
                                tvVideo.setVisibility(View.GONE);
                                ivDisplay.setVisibility(View.VISIBLE);
                                try {
                                    // The image is decoded in two passes. The first reads only its
                                    // size, so that calculateInSampleSize can choose a downscale
                                    // factor for the screen's pixel size before the real decode.
                                    BitmapFactory.Options opts = new BitmapFactory.Options();
                                    opts.inJustDecodeBounds = true;
                                    BitmapFactory.decodeFile(finalTargetPlayFile.getAbsolutePath(), opts);
                                    opts.inSampleSize = MemorySafetyChecker.calculateInSampleSize(opts, dm.widthPixels, dm.heightPixels);
                                    opts.inJustDecodeBounds = false;
                                    // RGB_565 stores 2 bytes per pixel instead of 4. A 4000 by
                                    // 3000 image would take 24,000,000 bytes instead of 48,000,000
                                    // before any sampling.
                                    opts.inPreferredConfig = Bitmap.Config.RGB_565;
                                    
                                    Bitmap fullBmp = BitmapFactory.decodeFile(finalTargetPlayFile.getAbsolutePath(), opts);
                                    if (fullBmp != null) {
                                        Bitmap rotatedBmp = com.evdedex.ChatImageHelper.rotateBitmapIfRequired(fullBmp, finalTargetPlayFile);
                                        // The previous full-size bitmap is recycled only when it
                                        // is a different object from the new one, so the bitmap
                                        // being displayed is never recycled.
                                        if (currentDisplayedBitmap[0] != null && !currentDisplayedBitmap[0].isRecycled() && currentDisplayedBitmap[0] != rotatedBmp) {
                                            currentDisplayedBitmap[0].recycle();
                                        }
                                        currentDisplayedBitmap[0] = rotatedBmp;
                                        ivDisplay.setImageBitmap(currentDisplayedBitmap[0]);
                                    }
                                } catch (OutOfMemoryError oom) {
                                    // On OutOfMemoryError the image view keeps whatever it showed
                                    // before, and a garbage collection is requested.
                                    System.gc();
                                }
                            } else if (isDocType) {
                                tvVideo.setVisibility(View.GONE);
                                ivDisplay.setVisibility(View.VISIBLE);
                                // The document icon is looked up by name at runtime. A zero result
                                // means it is not present, and a system icon is used instead.
                                int docResId = activity.getResources().getIdentifier("ic_doc_vec", "drawable", activity.getPackageName());
                                if (docResId != 0) ivDisplay.setImageResource(docResId);
                                else ivDisplay.setImageResource(android.R.drawable.ic_menu_save);
                                
                                // Opens the document once each time its page is shown, not again
                                // on refreshes triggered by broadcasts.
                                if (!docOpenedOnPage[0]) {
                                    docOpenedOnPage[0] = true;
                                    com.evdedex.ChatHistoryHelper.openDocumentFile(activity, finalTargetPlayFile);
                                }
                            }
                            
                            if (isVideoType || isAudioType) {
                                // The ticker reads the position every 250 ms while the player is
                                // playing and reschedules itself while the pager is active. When
                                // the checks fail, it calls stopCurrentMediaPlayback and stops
                                // rescheduling.
                                playbackRunnable[0] = new Runnable() {
                                    @Override
                                    public void run() {
                                        boolean run = true;
                                        try {
                                            // These are the same identity checks as in the player
                                            // callbacks: the dialog is still showing and active,
                                            // and the local and static players are the same
                                            // object.
                                            run = pagerDialog.isShowing() && activeMultiMediaPagerDialog == pagerDialog && 
                                                    activeMediaPlayer[0] != null && activePagerPlayer == activeMediaPlayer[0] && !activity.isFinishing();
                                            if (!run || activity.isDestroyed()) run = false;
                                        } catch (Throwable ignored) { run = false; }

                                        if (!run) {
                                            stopCurrentMediaPlayback.run();
                                            return;
                                        }

                                        if (activeMediaPlayer[0] != null) {
                                            try {
                                                if (activeMediaPlayer[0].isPlaying()) {
                                                    int cur = activeMediaPlayer[0].getCurrentPosition();
                                                    seekBar.setProgress(cur);
                                                    tvCurrentTime.setText(formatTimeSimple(cur));
                                                }
                                            } catch (Throwable ignored) {}
                                        }
                                        
                                        if (run) {
                                            // Reposting this runnable keeps the loop going.
                                            // Removing its callbacks, as seek-bar touches and
                                            // dismissal do, stops it.
                                            try { playbackHandler.postDelayed(this, 250); } catch (Throwable ignored) {}
                                        }
                                    }
                                };
                                // The ticker is published so that closeAndStopPager can cancel it
                                // from outside.
                                activePlaybackRunnable = playbackRunnable[0];
                                playbackHandler.post(playbackRunnable[0]);
                            }
                        } else {
                            tvVideo.setVisibility(View.GONE);
                            ivDisplay.setVisibility(View.VISIBLE);

                            Bitmap thumbBmp = null;
                            // For a file that is not on disk, a cached "thumb_" file in app
                            // storage is preferred. If there is none, the item's base64 thumbnail
                            // is used, and if that fails, the app icon.
                            File localThumbFile = new File(activity.getFilesDir(), "thumb_" + cleanOrigName);
                            if (localThumbFile.exists() && localThumbFile.length() > 0) {
                                BitmapFactory.Options tOpts = new BitmapFactory.Options();
                                tOpts.inPreferredConfig = Bitmap.Config.RGB_565;
                                thumbBmp = BitmapFactory.decodeFile(localThumbFile.getAbsolutePath(), tOpts);
                                if (thumbBmp != null) thumbBmp = com.evdedex.ChatImageHelper.rotateBitmapIfRequired(thumbBmp, localThumbFile);
                            }
                            if (thumbBmp == null && !tB64.isEmpty()) {
                                try {
                                    // The base64 alphabet contains '+' but never a space, so
                                    // spaces in the stored text are read back as '+' before
                                    // decoding.
                                    byte[] b = Base64.decode(tB64.trim().replace(" ", "+"), Base64.NO_WRAP);
                                    BitmapFactory.Options bOpts = new BitmapFactory.Options();
                                    bOpts.inPreferredConfig = Bitmap.Config.RGB_565;
                                    thumbBmp = BitmapFactory.decodeByteArray(b, 0, b.length, bOpts);
                                } catch (Exception ignored) {}
                            }
                            if (thumbBmp != null) ivDisplay.setImageBitmap(thumbBmp);
                            else ivDisplay.setImageResource(android.R.drawable.sym_def_app_icon);

                            if (!isMine) {
                                centerDownloadProgressWrapper.setVisibility(View.VISIBLE);
                                centerDownloadProgressWrapper.bringToFront();
                                // The ring and text show at least 1 percent. A download that has
                                // not reported progress yet shows "1%" instead of "0%".
                                int p = Math.max(1, pct);
                                tvProgressText.setText(p + "%");
                                tvProgressText.setTextColor(COLOR_DOWNLOAD_ORANGE);
                                MusePanelManager.DynamicCircularProgressDrawable dr = new MusePanelManager.DynamicCircularProgressDrawable(density, COLOR_DOWNLOAD_ORANGE);
                                dr.setProgress(p / 100.0f);
                                ivProgressCircle.setImageDrawable(dr);

                                // The original is requested only when no download for this name is
                                // already running. Repeated refreshes from progress broadcasts
                                // therefore do not start duplicate requests.
                                if (!com.evdedex.ChatImageHelper.isDownloadInProgress(cleanOrigName)) {
                                    com.evdedex.ChatImageHelper.requestOriginalImage(activity, cleanOrigName, targetId, targetName);
                                }
                            } else {
                                centerDownloadProgressWrapper.setVisibility(View.GONE);
                            }
                        }
                    } catch (Exception e) {}
                }
            };
            uiUpdateRunnables[0] = refreshPage;

            // Toggles the current player. Resuming posts the ticker again, so the position display
            // moves on from where it stopped.
            btnPlayPause.setOnClickListener(v -> {
                if (activeMediaPlayer[0] != null) {
                    try {
                        if (activeMediaPlayer[0].isPlaying()) {
                            activeMediaPlayer[0].pause();
                            btnPlayPause.setText("▶");
                        } else {
                            activeMediaPlayer[0].start();
                            btnPlayPause.setText("❚❚");
                            // The ticker is posted only when the current page created one, which
                            // happens on video and audio pages.
                            if (playbackRunnable[0] != null) playbackHandler.post(playbackRunnable[0]);
                        }
                    } catch (Throwable ignored) {}
                }
            });

            // Jumps back 5 seconds, clamped at 0: at 3200 ms it goes to 0. The seek bar and label
            // are updated right away instead of waiting for the next tick.
            btnRewind.setOnClickListener(v -> {
                if (activeMediaPlayer[0] != null) {
                    try {
                        int pos = activeMediaPlayer[0].getCurrentPosition();
                        int newPos = Math.max(pos - 5000, 0);
                        activeMediaPlayer[0].seekTo(newPos);
                        seekBar.setProgress(newPos);
                        tvCurrentTime.setText(formatTimeSimple(newPos));
                    } catch (Throwable ignored) {}
                }
            });

            btnFastFwd.setOnClickListener(v -> {
                if (activeMediaPlayer[0] != null) {
                    try {
                        int pos = activeMediaPlayer[0].getCurrentPosition();
                        int dur = activeMediaPlayer[0].getDuration();
                        // Jumps forward 5 seconds, clamped at the duration: at 58000 ms of a 60000
                        // ms clip it goes to 60000.
                        int newPos = Math.min(pos + 5000, dur);
                        activeMediaPlayer[0].seekTo(newPos);
                        seekBar.setProgress(newPos);
                        tvCurrentTime.setText(formatTimeSimple(newPos));
                    } catch (Throwable ignored) {}
                }
            });

            // Stop pauses and rewinds to 0 but keeps the player prepared, so Play starts again
            // without a new preparation.
            btnStop.setOnClickListener(v -> {
                if (activeMediaPlayer[0] != null) {
                    try {
                        activeMediaPlayer[0].pause();
                        activeMediaPlayer[0].seekTo(0);
                        btnPlayPause.setText("▶");
                        seekBar.setProgress(0);
                        tvCurrentTime.setText("00:00");
                    } catch (Throwable ignored) {}
                }
            });

            // While the thumb is dragged, the label follows it but the player does not seek. The
            // seek happens once, when the thumb is released.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
                    if (fromUser) {
                        tvCurrentTime.setText(formatTimeSimple(progress));
                    }
                }
                // The ticker is suspended during a drag so it does not move the thumb back to the
                // playing position.
                @Override public void onStartTrackingTouch(SeekBar sb) {
                    if (playbackRunnable[0] != null) playbackHandler.removeCallbacks(playbackRunnable[0]);
                }
                // The progress is the seek target in milliseconds, because the bar's maximum was
                // set to the duration.
                @Override public void onStopTrackingTouch(SeekBar sb) {
                    if (activeMediaPlayer[0] != null) {
                        try { activeMediaPlayer[0].seekTo(sb.getProgress()); } catch (Throwable ignored) {}
                    }
                    if (playbackRunnable[0] != null) playbackHandler.post(playbackRunnable[0]);
                }
            });

            // Links the TextureView's surface lifecycle to playback. A new surface starts a
            // pending video or is given to an existing player. A destroyed surface is detached
            // from the player and released.
            tvVideo.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                    // Any earlier Surface wrapper is released before a new one is made for the new
                    // SurfaceTexture.
                    if (videoSurface[0] != null) {
                        try { videoSurface[0].release(); } catch (Throwable ignored) {}
                    }
                    videoSurface[0] = new Surface(surface);
                    // A pending file takes priority and starts a new player through
                    // startPendingVideoPlayback. With nothing pending, a running player is just
                    // pointed at the new surface.
                    if (pendingVideoToPlay[0] != null) {
                        startPendingVideoPlayback.run();
                    } else if (activeMediaPlayer[0] != null) {
                        try { activeMediaPlayer[0].setSurface(videoSurface[0]); } catch (Throwable ignored) {}
                    }
                }
                @Override public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {}
                @Override
                public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                    if (activeMediaPlayer[0] != null) {
                        try { activeMediaPlayer[0].setSurface(null); } catch (Throwable ignored) {}
                    }
                    if (videoSurface[0] != null) {
                        try { videoSurface[0].release(); } catch (Throwable ignored) {}
                        videoSurface[0] = null;
                    }
                    // Returning true lets the TextureView release the SurfaceTexture itself now
                    // that nothing renders into it.
                    return true;
                }
                @Override public void onSurfaceTextureUpdated(SurfaceTexture surface) {}
            });

            // A one-element holder lets the finish callback remove the hint and clear the
            // reference after it has been created.
            final VectorSwipeHintView[] swipeHintRef = new VectorSwipeHintView[1];
            float hintWidthDp = 84;
            float hintHeightDp = 40;
            int hW = (int)(hintWidthDp * density);
            int hH = (int)(hintHeightDp * density);
            // The hint stays for 3000 ms, fades for 350 ms and is then removed from the root on
            // the UI thread. The null check means it is removed at most once.
            swipeHintRef[0] = new VectorSwipeHintView(activity, 3000, () -> {
                activity.runOnUiThread(() -> {
                    if (swipeHintRef[0] != null) {
                        try { root.removeView(swipeHintRef[0]); } catch (Throwable ignored) {}
                        swipeHintRef[0] = null;
                    }
                });
            });
            RelativeLayout.LayoutParams hintLp = new RelativeLayout.LayoutParams(hW, hH);
            hintLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            hintLp.addRule(RelativeLayout.CENTER_HORIZONTAL);
            int safeBottInset = com.evdedex.UIManager.getSafeBottomInset(activity, null);
            // The hint sits 85 dp above the bottom plus the navigation-bar inset, which places it
            // above the control bar.
            hintLp.bottomMargin = (int)(85 * density) + safeBottInset;
            swipeHintRef[0].setLayoutParams(hintLp);
            // The high elevation puts the hint above sibling views in drawing order, including the
            // report button.
            swipeHintRef[0].setElevation(30f * density);
            root.addView(swipeHintRef[0]);
            swipeHintRef[0].bringToFront();

            // Re-renders the current page when a download or message broadcast arrives. This is
            // how a placeholder turns into the real image or media once the file lands. Because of
            // the early return in refreshPage, a refresh during playback of the same page does
            // nothing.
            final BroadcastReceiver chunkProgressReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context ctx, Intent intent) {
                    String action = intent.getAction();
                    if ("CM_ORIGINAL_IMAGE_CHUNK_RECEIVED".equals(action) || 
                        "CM_ORIGINAL_IMAGE_RECEIVED".equals(action) || 
                        "CM_NEW_MESSAGE".equals(action)) {
                        // A missing extra reads as 0 and takes the immediate-refresh path. That is
                        // always the case for new-message broadcasts that carry no progress.
                        int pctChunk = intent.getIntExtra("progress_pct", 0);
                        if (pctChunk >= 100) {
                            String incomingName = intent.getStringExtra("original_name");
                            String cleanIncoming = com.evdedex.ChatImageHelper.getCleanFileName(incomingName);
                            com.evdedex.ChatImageHelper.clearAllDownloadKeys(cleanIncoming);
                            // On completion, the name's download keys are cleared and the refresh
                            // waits 100 ms before it is posted.
                            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                                if (uiUpdateRunnables[0] != null) uiUpdateHandler.post(uiUpdateRunnables[0]);
                            }, 100);
                        } else {
                            if (uiUpdateRunnables[0] != null) uiUpdateHandler.post(uiUpdateRunnables[0]);
                        }
                    }
                }
            };

            // The same three actions are checked again inside onReceive.
            IntentFilter chunkFilter = new IntentFilter();
            chunkFilter.addAction("CM_ORIGINAL_IMAGE_CHUNK_RECEIVED");
            chunkFilter.addAction("CM_ORIGINAL_IMAGE_RECEIVED");
            chunkFilter.addAction("CM_NEW_MESSAGE");
            // Registered against the activity, not the dialog, so the dismiss listener must
            // unregister it or it would outlive the pager.
            ContextCompat.registerReceiver(activity, chunkProgressReceiver, chunkFilter, ContextCompat.RECEIVER_EXPORTED);

            // Runs however the dialog is dismissed, whether through Close or closeAndStopPager.
            // The static dialog reference is cleared only when it still points to this pager, so
            // one opened in the meantime is not forgotten.
            pagerDialog.setOnDismissListener(dialog -> {
                if (activeMultiMediaPagerDialog == pagerDialog) activeMultiMediaPagerDialog = null;
                // Removes every message on this pager's playback handler, including ticker posts
                // queued by the play button or seek bar.
                try { playbackHandler.removeCallbacksAndMessages(null); } catch (Throwable ignored) {}
                // The static ticker reference is cleared only when it belongs to this pager.
                if (activePlaybackRunnable == playbackRunnable[0]) activePlaybackRunnable = null;
                
                // Unregistering can throw if the receiver is already gone, which is ignored.
                try { activity.unregisterReceiver(chunkProgressReceiver); } catch (Exception ignored) {}
                stopCurrentMediaPlayback.run();
                
                if (videoSurface[0] != null) {
                    try { videoSurface[0].release(); } catch (Throwable ignored) {}
                    videoSurface[0] = null;
                }
                // Only the full-size bitmap kept in the holder is recycled. Thumbnails set on
                // placeholder pages are not tracked here.
                if (currentDisplayedBitmap[0] != null && !currentDisplayedBitmap[0].isRecycled()) {
                    currentDisplayedBitmap[0].recycle();
                    currentDisplayedBitmap[0] = null;
                }
            });

            // The content is set and shown before the first render, so that the views have a
            // window and performBookPageFlip later finds laid-out sizes.
            pagerDialog.setContentView(root);
            pagerDialog.show();
            com.evdedex.UIManager.requestNavBarInsets(root);
            // The first page is rendered directly rather than through a flip, which starts the
            // first item's playback or placeholder.
            uiUpdateRunnables[0].run();
        } catch (Exception e) {
            // Reached on JSON errors or any other failure during setup. The static reference is
            // cleared so that later identity checks do not treat a dialog that was never fully
            // built as active.
            activeMultiMediaPagerDialog = null;
            GlassDialog.showTransientInfo(activity, "Failed to open multi-media viewer.");
        }
    }
}
