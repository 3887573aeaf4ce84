/*
 * Runs a full-screen status viewer in a Dialog that shows one slide at a time, image or video,
 * from the list returned by LocalRepo.getActiveStatuses, with tap and swipe navigation, a
 * page-flip transition, a timed progress ring that moves on by itself, and pause, volume and
 * brightness controls. All viewer state lives in static fields: the slide list, current index,
 * media players, the overlay bitmap and the views built by showStatusViewerOverlay, so each new
 * viewer reuses and overwrites them. showStatusViewerOverlay builds the UI and calls
 * loadSingleSlide, which either plays a local file and starts the 20-second timer or shows a
 * download ring and polls on a background executor until the file is valid, then reloads the same
 * slide. stopAllPlayback runs before each slide is loaded so the previous players, streams and
 * bitmap are released. Dismissing the dialog unregisters the progress receiver, stops playback and
 * records the slides as seen.
 */
package com.evdedex;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StatusViewerManager {

    /**
     * Length of each slide's progress animator in startSlideTimer; when it runs out the viewer
     * calls advanceSlide, or dismisses on the last slide. One percent of the ring therefore takes
     * 200 ms.
     */
    public static final long SLIDE_DURATION_MS = 20000L; 
    private static final String TAG = "StatusViewerManager";
    private static final ExecutorService playerCleanupExecutor = Executors.newSingleThreadExecutor();
    /**
     * Runs the download polling loops from loadSingleSlide, two at a time. Each loop stops on its
     * next tick once activeDownloadingSlideIndex no longer equals its own index, so a loop left
     * behind by navigation ends on its own.
     */
    private static final ExecutorService downloadSlideExecutor = Executors.newFixedThreadPool(2);

    /**
     * The current viewer's full-screen dialog. Callbacks that fire late (timer end, flip end,
     * delayed reloads, download results) check that it is non-null and showing before acting, so
     * they do nothing after dismissal.
     */
    private static Dialog statusDialog;

    /**
     * Position in activeSlides. showStatusViewerOverlay clamps it into range and navigateSlide
     * rejects out-of-range targets; only advanceSlide may push it to size(), which it treats as
     * the end of the list.
     */
    private static int currentSlideIndex = 0;
    private static String currentFriendName = "";
    /**
     * Slides of one peer, each a map read by key: "peer_id", "created_at", "payload",
     * "local_file_path", "video_path" and "has_video". showStatusViewerOverlay keeps at most the
     * last ten.
     */
    private static ArrayList<HashMap<String, String>> activeSlides = new ArrayList<>();

    private static ImageView activePlayPauseButton = null;
    /**
     * True only after the user presses pause. Resume paths check it, so closing a dialog does not
     * restart playback the user paused; stopAllPlayback and startSlideTimer set it back to false
     * when a new slide loads.
     */
    private static boolean userPausedPlayback = false;

    private static RelativeLayout slidePageContainer = null;
    /**
     * Set for the whole out-and-in flip so navigateSlide ignores further taps and swipes until
     * performBookPageFlip reports completion.
     */
    private static boolean isSlideFlipping = false;

    /**
     * Wraps the TextureView's SurfaceTexture; it is recreated whenever the texture becomes
     * available and released when the texture is destroyed, so the video player is only ever given
     * a surface from the current texture.
     */
    private static Surface videoPlayerSurface = null;
    private static MediaPlayer mpVideo = null;
    /**
     * Kept open because mpVideo reads from this stream's file descriptor; stopAllPlayback closes
     * it after the player is released.
     */
    private static FileInputStream heldVideoFis = null;
    /**
     * Rotation from the video's metadata, normalised to 0 to 359; adjustVideoPlayerTextureView
     * uses it to swap width and height when the video is rotated by 90 or 270 degrees.
     */
    private static int currentVideoRotation = 0;
    private static int currentVideoNativeWidth = 0;
    private static int currentVideoNativeHeight = 0;

    private static MediaPlayer mpAudio = null;
    private static FileInputStream heldAudioFis = null;
    /**
     * Bitmap shown in ivOverlayImage; each path that replaces it recycles the old one first.
     */
    private static Bitmap currentOverlayBitmap = null;
    /**
     * Index of the slide whose download loop is meant to keep running, or -1 for none. Volatile
     * because the polling thread reads it while the UI thread changes it.
     */
    private static volatile int activeDownloadingSlideIndex = -1;
    /**
     * Cleared by stopAllPlayback and by the loop itself; a running poll loop returns as soon as it
     * reads false.
     */
    private static final java.util.concurrent.atomic.AtomicBoolean isSlideDownloading = new java.util.concurrent.atomic.AtomicBoolean(false);

    /**
     * Set while a viewer is showing and cleared on dismiss or in closeAndStopViewer;
     * triggerSwipeHintAnimationOnce uses the layout as the parent for its hint.
     */
    public static RelativeLayout activeViewerRootLayout = null;
    public static Dialog activeStatusDialog = null;

    /**
     * Hit-tests in screen coordinates: the view's on-screen origin from getLocationOnScreen is
     * compared with the event's raw position, edges included, so it works whichever parent
     * receives the event. A null view or one that is not VISIBLE never matches, so controls hidden
     * by toggleControls stop capturing touches.
     */
    private static boolean isTouchInsideView(View v, MotionEvent ev) {
        if (v == null || v.getVisibility() != View.VISIBLE) return false;
        int[] loc = new int[2];
        v.getLocationOnScreen(loc);
        float rawX = ev.getRawX();
        float rawY = ev.getRawY();
        return rawX >= loc[0] && rawX <= loc[0] + v.getWidth() && rawY >= loc[1] && rawY <= loc[1] + v.getHeight();
    }

    /**
     * Draws a reaction icon sized from the bounds: an outlined speech bubble with a tail and a
     * filled heart inside. Content spans 85% of the bounds, so 28 by 28 bounds give w and h of
     * 23.8 and a bubble from cx - 9.04 to cx + 9.04 wide. The stroke scales with density, and
     * setAlpha and setColorFilter do nothing, so tints applied to the icon have no effect.
     */
    public static Drawable getReactionVectorDrawable(Context ctx) {
        final float density = ctx.getResources().getDisplayMetrics().density;
        return new Drawable() {
            @Override public void draw(@NonNull Canvas canvas) {
                Rect b = getBounds();
                // Nothing is drawn before layout gives the drawable real bounds.
                if (b.width() <= 0 || b.height() <= 0) return;
                float cx = b.exactCenterX();
                float cy = b.exactCenterY();
                float w = b.width() * 0.85f;
                float h = b.height() * 0.85f;

                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setColor(Color.WHITE);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(2.2f * density);

                // The bubble sits higher than the centre, 0.38 of the height above and 0.22 below,
                // leaving room under it for the tail, which reaches down to 0.40.
                android.graphics.RectF bubbleRect = new android.graphics.RectF(
                    cx - (w * 0.38f), cy - (h * 0.38f),
                    cx + (w * 0.38f), cy + (h * 0.22f)
                );
                canvas.drawRoundRect(bubbleRect, 6f * density, 6f * density, paint);

                android.graphics.Path tail = new android.graphics.Path();
                tail.moveTo(cx - (w * 0.15f), cy + (h * 0.22f));
                tail.lineTo(cx - (w * 0.25f), cy + (h * 0.40f));
                tail.lineTo(cx - (w * 0.02f), cy + (h * 0.22f));
                canvas.drawPath(tail, paint);

                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Color.parseColor("#EF4444"));

                // The heart is centred horizontally and lifted by 8% of the height; two mirrored
                // cubic curves run from the bottom point at hy + 0.4hh up to the notch at hy -
                // 0.4hh.
                android.graphics.Path heart = new android.graphics.Path();
                float hx = cx;
                float hy = cy - (h * 0.08f);
                float hw = w * 0.22f;
                float hh = h * 0.22f;
                heart.moveTo(hx, hy + hh * 0.4f);
                heart.cubicTo(hx - hw, hy - hh * 0.2f, hx - hw * 0.6f, hy - hh, hx, hy - hh * 0.4f);
                heart.cubicTo(hx + hw * 0.6f, hy - hh, hx + hw, hy - hh * 0.2f, hx, hy + hh * 0.4f);
                canvas.drawPath(heart, paint);
            }
            @Override public void setAlpha(int alpha) { }
            @Override public void setColorFilter(@Nullable android.graphics.ColorFilter colorFilter) { }
            @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
        };
    }

    /**
     * Flips a page in two phases. For 160 ms, accelerating, the view turns about the edge it
     * leaves from, slides 32% of its width away, shrinks to 93% and fades to 0.35 alpha. Then
     * onPageSwitch swaps content while it is dim, the view jumps to the mirrored pose on the other
     * side, and it animates back to rest in 210 ms while decelerating. onComplete runs only after
     * both phases; a positive direction means forward.
     */
    private static void performBookPageFlip(View pageView, int direction, Runnable onPageSwitch, Runnable onComplete) {
        // With no view, or one not yet measured, both callbacks run at once and in order, so
        // callers still switch the slide and clear isSlideFlipping.
        if (pageView == null) {
            if (onPageSwitch != null) onPageSwitch.run();
            if (onComplete != null) onComplete.run();
            return;
        }
        final float w = pageView.getWidth();
        final float h = pageView.getHeight();
        if (w <= 0 || h <= 0) {
            if (onPageSwitch != null) onPageSwitch.run();
            if (onComplete != null) onComplete.run();
            return;
        }

        final float density = pageView.getResources().getDisplayMetrics().density;
        // Pushes the camera back, scaled by density, so the 38 degree Y rotation has mild
        // perspective instead of a large distorted edge.
        pageView.setCameraDistance(10000f * density);

        // Forward flips pivot on the left edge, turn to -38 degrees and slide left by 32% of the
        // width; for a 1080 px wide page that is -345.6 px. Backward flips mirror all three
        // values.
        float outPivotX = direction > 0 ? 0f : w;
        pageView.setPivotX(outPivotX);
        pageView.setPivotY(h * 0.5f);

        float targetOutRotY = direction > 0 ? -38f : 38f;
        float targetOutTransX = direction > 0 ? -w * 0.32f : w * 0.32f;

        pageView.animate()
            .rotationY(targetOutRotY)
            .translationX(targetOutTransX)
            .scaleX(0.93f)
            .scaleY(0.93f)
            .alpha(0.35f)
            .setDuration(160)
            .setInterpolator(new AccelerateInterpolator())
            .withEndAction(() -> {
                // The content swap happens here, at the dimmest point of the turn, so the new
                // slide is never seen in the outgoing pose.
                if (onPageSwitch != null) {
                    onPageSwitch.run();
                }

                // The incoming page starts on the opposite side from where the old one left: a
                // forward flip brings it in from the right edge at +38 degrees and +32% of the
                // width.
                float inPivotX = direction > 0 ? w : 0f;
                float inStartRotY = direction > 0 ? 38f : -38f;
                float inStartTransX = direction > 0 ? w * 0.32f : -w * 0.32f;

                pageView.setPivotX(inPivotX);
                pageView.setPivotY(h * 0.5f);
                pageView.setRotationY(inStartRotY);
                pageView.setTranslationX(inStartTransX);
                pageView.setScaleX(0.93f);
                pageView.setScaleY(0.93f);
                pageView.setAlpha(0.35f);

                pageView.animate()
                    .rotationY(0f)
                    .translationX(0f)
                    .scaleX(1.0f)
                    .scaleY(1.0f)
                    .alpha(1.0f)
                    .setDuration(210)
                    .setInterpolator(new DecelerateInterpolator())
                    .withEndAction(() -> {
                        // Every property is set back to its resting value so the container ends
                        // exactly unflipped before onComplete clears the flip flag.
                        pageView.setRotationY(0f);
                        pageView.setTranslationX(0f);
                        pageView.setScaleX(1.0f);
                        pageView.setScaleY(1.0f);
                        pageView.setAlpha(1.0f);
                        if (onComplete != null) {
                            onComplete.run();
                        }
                    }).start();
            }).start();
    }

    /**
     * Opens the viewer at the first slide.
     */
    public static void showStatusViewerOverlay(AppCompatActivity activity, String friendName, String friendId, String title) {
        showStatusViewerOverlay(activity, friendName, friendId, title, 0);
    }

    /**
     * Builds and shows the viewer. It loads the peer's slides, decides whether they are the user's
     * own, builds the slide container, gesture handling, top bar, buttons and sliders, registers
     * the download progress receiver, shows the dialog and only then loads the starting slide. Own
     * statuses get a delete button; other peers' get a report button and a reaction button.
     */
    public static void showStatusViewerOverlay(AppCompatActivity activity, String friendName, String friendId, String title, int startAtIndex) {
        // A finishing or destroyed activity cannot host a dialog, so nothing is built.
        if (activity == null || activity.isFinishing()) return;
        if (activity.isDestroyed()) return;
        // The players and timer are static, so anything still playing from an earlier viewer is
        // released before the fields are reused.
        stopAllPlayback();

        currentFriendName = friendName != null && !friendName.trim().isEmpty() ? friendName.trim() : "Peer Friend";
        LocalRepo repo = LocalRepo.getInstance(activity);
        // Expired statuses are removed before the list is read, so they never appear as slides.
        repo.cleanExpiredStatusesCaller();
        activeSlides = repo.getActiveStatuses(friendId);
        // With no active slides the method returns before any dialog exists, so no dismiss
        // listener or receiver is set up.
        if (activeSlides.isEmpty()) return;

        // Only the last ten entries of the list are kept; with 13 slides, indices 3 to 12 remain
        // and become 0 to 9.
        if (activeSlides.size() > 10) {
            ArrayList<HashMap<String, String>> trimmed = new ArrayList<>();
            for (int i = activeSlides.size() - 10; i < activeSlides.size(); i++) {
                trimmed.add(activeSlides.get(i));
            }
            activeSlides = trimmed;
        }

        final String myId = DeviceHelper.getDeviceID(activity);
        final String cleanMyUUID = SecurityHelper.getRawStaticUUID(myId).toLowerCase().trim();
        final String cleanTargetUUID = SecurityHelper.getRawStaticUUID(friendId).toLowerCase().trim();
        // Both ids are reduced to their raw UUID in lower case before comparing; an empty own UUID
        // never counts as a match, so a missing device id cannot turn a peer's status into an own
        // one.
        final boolean isOwnStatus = !cleanMyUUID.isEmpty() && cleanMyUUID.equalsIgnoreCase(cleanTargetUUID);

        statusDialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        activeStatusDialog = statusDialog;
        statusDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        statusDialog.setCancelable(true);
        if (statusDialog.getWindow() != null) {
            // The window is hardware accelerated because TextureView only renders in
            // hardware-accelerated windows.
            statusDialog.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
            );
        }

        final float density = activity.getResources().getDisplayMetrics().density;
        final DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        SharedPreferences prefs = activity.getSharedPreferences("ThemePrefs", Context.MODE_PRIVATE);
        final boolean isDark = prefs.getBoolean("isDark", false);

        // Holds the video view, the image view and the download ring stacked on each other; this
        // is the view that flips, so the controls added to the root layout stay still during a
        // flip.
        slidePageContainer = new RelativeLayout(activity);
        slidePageContainer.setLayoutParams(new RelativeLayout.LayoutParams(-1, -1));
        isSlideFlipping = false;

        // Starts hidden; loadSingleSlide shows it only for video slides.
        tvVideoPlayer = new TextureView(activity);
        RelativeLayout.LayoutParams tvLp = new RelativeLayout.LayoutParams(-1, -1);
        tvLp.addRule(RelativeLayout.CENTER_IN_PARENT);
        tvVideoPlayer.setLayoutParams(tvLp);
        tvVideoPlayer.setOpaque(true);
        tvVideoPlayer.setVisibility(View.GONE);
        // Keeps videoPlayerSurface in step with the texture's lifecycle, because a Surface built
        // from a destroyed texture cannot be drawn into.
        tvVideoPlayer.setSurfaceTextureListener(new android.view.TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(android.graphics.SurfaceTexture surfaceTexture, int width, int height) {
                // Any surface from an earlier texture is released before the new texture is
                // wrapped.
                if (videoPlayerSurface != null) {
                    try { videoPlayerSurface.release(); } catch (Throwable ignored) {}
                }
                videoPlayerSurface = new Surface(surfaceTexture);
                // When loadSingleSlide created the player before the texture was ready, the
                // surface is attached here and the view is rescaled to the video's size.
                if (mpVideo != null) {
                    try {
                        mpVideo.setSurface(videoPlayerSurface);
                        int vw = mpVideo.getVideoWidth();
                        int vh = mpVideo.getVideoHeight();
                        adjustVideoPlayerTextureView(tvVideoPlayer, vw, vh, currentVideoRotation);
                    } catch (Throwable ignored) {}
                }
            }

            @Override
            public void onSurfaceTextureSizeChanged(android.graphics.SurfaceTexture surfaceTexture, int width, int height) {
                // A size change alters the view's aspect ratio, so the fit-inside transform is
                // recomputed.
                if (mpVideo != null && tvVideoPlayer != null) {
                    try {
                        int vw = mpVideo.getVideoWidth();
                        int vh = mpVideo.getVideoHeight();
                        adjustVideoPlayerTextureView(tvVideoPlayer, vw, vh, currentVideoRotation);
                    } catch (Throwable ignored) {}
                }
            }

            @Override
            public boolean onSurfaceTextureDestroyed(android.graphics.SurfaceTexture surfaceTexture) {
                // The player is detached first so it never renders into a released surface.
                // Returning true lets the TextureView release the SurfaceTexture itself.
                if (mpVideo != null) {
                    try { mpVideo.setSurface(null); } catch (Throwable ignored) {}
                }
                if (videoPlayerSurface != null) {
                    try { videoPlayerSurface.release(); } catch (Throwable ignored) {}
                    videoPlayerSurface = null;
                }
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(android.graphics.SurfaceTexture surfaceTexture) { }
        });

        ivOverlayImage = new ImageView(activity);
        RelativeLayout.LayoutParams imgLp = new RelativeLayout.LayoutParams(-1, -1);
        ivOverlayImage.setLayoutParams(imgLp);
        // FIT_CENTER shows the whole image with bars on the short sides instead of cropping.
        ivOverlayImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        ivOverlayImage.setBackgroundColor(Color.TRANSPARENT);

        layoutDownloadProgress = new RelativeLayout(activity);
        // An 86 dp box centred in the container holding the ring and the percentage text; it stays
        // hidden until a slide has to be downloaded.
        int progBoxSize = (int)(86 * density);
        RelativeLayout.LayoutParams progBoxLp = new RelativeLayout.LayoutParams(progBoxSize, progBoxSize);
        progBoxLp.addRule(RelativeLayout.CENTER_IN_PARENT);
        layoutDownloadProgress.setLayoutParams(progBoxLp);
        layoutDownloadProgress.setVisibility(View.GONE);

        ivDownloadCircle = new ImageView(activity);
        ivDownloadCircle.setLayoutParams(new RelativeLayout.LayoutParams(-1, -1));
        downloadProgressDrawable = new DownloadCircularProgressDrawable(density);
        ivDownloadCircle.setImageDrawable(downloadProgressDrawable);
        layoutDownloadProgress.addView(ivDownloadCircle);

        tvDownloadPercent = new TextView(activity);
        // Text colour follows the stored theme flag; the download branch of loadSingleSlide and
        // its polling loop set the same colour again.
        tvDownloadPercent.setTextColor(isDark ? Color.WHITE : Color.parseColor("#0070F3"));
        tvDownloadPercent.setTextSize(14f);
        tvDownloadPercent.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        tvDownloadPercent.setShadowLayer(0, 0, 0, Color.TRANSPARENT);
        RelativeLayout.LayoutParams tvDLP = new RelativeLayout.LayoutParams(-2, -2);
        tvDLP.addRule(RelativeLayout.CENTER_IN_PARENT);
        tvDownloadPercent.setLayoutParams(tvDLP);
        layoutDownloadProgress.addView(tvDownloadPercent);

        // Adding order sets stacking: video at the bottom, image above it, download ring on top.
        slidePageContainer.addView(tvVideoPlayer);
        slidePageContainer.addView(ivOverlayImage);
        slidePageContainer.addView(layoutDownloadProgress);

        // One-element arrays let the gesture lambdas and the overridden dispatchTouchEvent reach
        // views that are created later in this method, since captured locals must be effectively
        // final.
        final ImageView[] btnDeleteStatusRef = new ImageView[1];
        final ImageView[] btnReactionRef = new ImageView[1];
        final android.widget.ImageButton[] btnReportStatusRef = new android.widget.ImageButton[1];
        final LinearLayout[] topBarRef = new LinearLayout[1];
        final LinearLayout[] volumeControlRef = new LinearLayout[1];
        final LinearLayout[] brightnessControlRef = new LinearLayout[1];
        final ImageView[] playPauseRef = new ImageView[1];
        final boolean[] controlsVisible = {true};

        // Shows or hides every control together. Hidden controls are GONE, which also makes
        // isTouchInsideView skip them, so touches there go to the gesture handling instead.
        Runnable toggleControls = () -> {
            controlsVisible[0] = !controlsVisible[0];
            int visibility = controlsVisible[0] ? View.VISIBLE : View.GONE;
            if (topBarRef[0] != null) topBarRef[0].setVisibility(visibility);
            if (btnDeleteStatusRef[0] != null) btnDeleteStatusRef[0].setVisibility(visibility);
            if (btnReactionRef[0] != null) btnReactionRef[0].setVisibility(visibility);
            if (btnReportStatusRef[0] != null) btnReportStatusRef[0].setVisibility(visibility);
            if (volumeControlRef[0] != null) volumeControlRef[0].setVisibility(visibility);
            if (brightnessControlRef[0] != null) brightnessControlRef[0].setVisibility(visibility);
            if (playPauseRef[0] != null) playPauseRef[0].setVisibility(visibility);
        };

        // Shared between dispatchTouchEvent and the gesture listener: the touch start point,
        // whether a fling acted on this gesture, and whether a finger is down.
        final float[] touchStartX = {0};
        final float[] touchStartY = {0};
        final boolean[] isFlingDetected = {false};
        final boolean[] isHoldingScreen = {false};

        final GestureDetector gestureDetector = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener() {
            // The distance threshold is multiplied by density when used, so it is 35 dp; the
            // velocity threshold is used as raw pixels per second.
            private static final int SWIPE_THRESHOLD = 35;
            private static final int SWIPE_VELOCITY_THRESHOLD = 30;

            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true from onDown is required for the detector to report the later taps
                // and flings of the same gesture.
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Splits the screen into thirds by width: the left quarter goes back, the right
                // quarter goes forward or closes on the last slide, and the middle toggles
                // controls. On a 1080 px wide screen that is x below 270, above 810, and
                // everything between.
                if (e == null) return false;
                float x = e.getX();
                float y = e.getY();

                int screenW = dm.widthPixels;
                int screenH = dm.heightPixels;

                // A 90 dp square in the bottom-right corner, where the delete or reaction button
                // sits, is excluded; at density 3 that is the last 270 px on both axes.
                boolean isBottomBtnTap = (y > screenH - 90 * density) && (x > screenW - 90 * density);
                if (isBottomBtnTap) return false;

                // On the first slide a left-edge tap falls through and returns false, doing
                // nothing.
                if (x < screenW * 0.25f) {
                    if (currentSlideIndex > 0) {
                        navigateSlide(activity, -1);
                        return true;
                    }
                } else if (x > screenW * 0.75f) {
                    if (currentSlideIndex < activeSlides.size() - 1) {
                        navigateSlide(activity, 1);
                        return true;
                    } else {
                        if (statusDialog != null && statusDialog.isShowing()) {
                            statusDialog.dismiss();
                            return true;
                        }
                    }
                } else {
                    toggleControls.run();
                    return true;
                }
                return false;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // The first event of a fling can arrive null, so the start point recorded in
                // dispatchTouchEvent stands in for it.
                float startX = e1 != null ? e1.getX() : touchStartX[0];
                float startY = e1 != null ? e1.getY() : touchStartY[0];
                if (e2 == null) return false;
                float diffX = e2.getX() - startX;
                float diffY = e2.getY() - startY;
                if (Math.abs(diffX) > Math.abs(diffY)) {
                    // A horizontal fling needs either enough distance or enough speed; at density
                    // 3 a 106 px drag qualifies. A leftward fling goes forward, or closes on the
                    // last slide; a rightward one goes back.
                    if (Math.abs(diffX) > (SWIPE_THRESHOLD * density) || Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                        // Records that a fling handled this gesture; dispatchTouchEvent reads the
                        // flag before running its own swipe test.
                        isFlingDetected[0] = true;
                        if (diffX < 0) {
                            if (currentSlideIndex < activeSlides.size() - 1) {
                                navigateSlide(activity, 1);
                                return true;
                            } else {
                                if (statusDialog != null && statusDialog.isShowing()) {
                                    statusDialog.dismiss();
                                    return true;
                                }
                            }
                        } else {
                            if (currentSlideIndex > 0) {
                                navigateSlide(activity, -1);
                                return true;
                            }
                        }
                    }
                } else {
                    // A vertical fling closes the viewer only when it moves downward, farther than
                    // 35 dp and faster than the velocity threshold; upward flings do nothing.
                    if (Math.abs(diffY) > Math.abs(diffX) && diffY > SWIPE_THRESHOLD * density && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
                        isFlingDetected[0] = true;
                        if (statusDialog != null && statusDialog.isShowing()) {
                            statusDialog.dismiss();
                            return true;
                        }
                    }
                }
                return false;
            }
        });

        // Root layout that takes over touch dispatch. Touches on a visible control go through
        // normal dispatch so the control gets its click; all others are handled here and always
        // consumed, so views under the controls never receive them.
        RelativeLayout layout = new RelativeLayout(activity) {
            @Override
            public boolean dispatchTouchEvent(MotionEvent ev) {
                if (isTouchInsideView(btnDeleteStatusRef[0], ev) || 
                    isTouchInsideView(btnReactionRef[0], ev) || 
                    isTouchInsideView(btnReportStatusRef[0], ev) ||
                    isTouchInsideView(topBarRef[0], ev) || 
                    isTouchInsideView(volumeControlRef[0], ev) || 
                    isTouchInsideView(brightnessControlRef[0], ev) || 
                    isTouchInsideView(playPauseRef[0], ev)) {
                    return super.dispatchTouchEvent(ev);
                }

                switch (ev.getActionMasked()) {
                    // A new gesture resets the fling flag and records where it started.
                    case MotionEvent.ACTION_DOWN:
                        touchStartX[0] = ev.getX();
                        touchStartY[0] = ev.getY();
                        isFlingDetected[0] = false;
                        isHoldingScreen[0] = true;
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // Manual swipe check on release: the move must be mostly horizontal and
                        // longer than 45 dp, about 124 px at density 2.75. When it navigates it
                        // returns before the detector sees the release, so no fling can act on the
                        // same gesture.
                        float deltaX = ev.getX() - touchStartX[0];
                        float deltaY = ev.getY() - touchStartY[0];
                        if (!isFlingDetected[0] && Math.abs(deltaX) > Math.abs(deltaY) && Math.abs(deltaX) > 45 * density) {
                            if (deltaX < 0) {
                                if (currentSlideIndex < activeSlides.size() - 1) {
                                    navigateSlide(activity, 1);
                                    isHoldingScreen[0] = false;
                                    return true;
                                } else {
                                    if (statusDialog != null && statusDialog.isShowing()) {
                                        statusDialog.dismiss();
                                        isHoldingScreen[0] = false;
                                        return true;
                                    }
                                }
                            } else {
                                if (currentSlideIndex > 0) {
                                    navigateSlide(activity, -1);
                                    isHoldingScreen[0] = false;
                                    return true;
                                }
                            }
                        }
                        if (isHoldingScreen[0]) isHoldingScreen[0] = false;
                        break;
                }
                // Every non-control event also goes to the detector, which turns it into taps and
                // flings.
                if (gestureDetector != null) gestureDetector.onTouchEvent(ev);
                return true;
            }

            @Override
            public boolean dispatchKeyEvent(KeyEvent event) {
                // Back and Escape close the viewer on key release; the press itself passes to
                // super.
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK || event.getKeyCode() == KeyEvent.KEYCODE_ESCAPE) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        if (statusDialog != null && statusDialog.isShowing()) statusDialog.dismiss();
                        return true;
                    }
                }
                return super.dispatchKeyEvent(event);
            }
        };
        layout.setBackgroundColor(Color.BLACK);
        // The root must be focusable in touch mode and take focus, otherwise dispatchKeyEvent here
        // never sees the Back key.
        layout.setFocusableInTouchMode(true);
        layout.requestFocus();
        activeViewerRootLayout = layout;
        layout.addView(slidePageContainer);

        // Top bar with the avatar, its timer ring and the display name; it is a toggled control,
        // so it is stored in topBarRef.
        LinearLayout topBar = new LinearLayout(activity);
        topBar.setOrientation(LinearLayout.HORIZONTAL);
        topBar.setGravity(Gravity.CENTER_VERTICAL);
        topBar.setPadding((int) (16 * density), (int) (20 * density), (int) (16 * density), (int) (16 * density));
        topBarRef[0] = topBar;

        RelativeLayout avWrapper = new RelativeLayout(activity);
        avWrapper.setClipChildren(false);
        avWrapper.setClipToPadding(false);

        android.widget.ImageView ivProfile = new android.widget.ImageView(activity);
        int avatarSize = (int) (42 * density);
        RelativeLayout.LayoutParams avLp = new RelativeLayout.LayoutParams(avatarSize, avatarSize);
        avLp.addRule(RelativeLayout.CENTER_IN_PARENT);
        ivProfile.setLayoutParams(avLp);

        int isOnline = AppPanels.getPeerOnlineStatus(friendId);
        // The avatar border uses one colour for an own status; for a peer it depends on whether
        // getPeerOnlineStatus returns 1.
        int colorVal = isOwnStatus ? Color.parseColor("#00D2C4") : Color.parseColor(isOnline == 1 ? "#10B981" : "#4B5563");
        ivProfile.setBackground(ThemeHelper.getDynamicGlowingBorder(activity, colorVal));
        int pad = (int) (3.5f * density);
        ivProfile.setPadding(pad, pad, pad, pad);

        final String rawFriendId = SecurityHelper.getRawStaticUUID(friendId).toLowerCase().trim();
        // Avatar lookup: an own status tries profile.jpg and then profile.png, a peer uses
        // avatar_<uuid>.jpg. A missing or empty file, or one that fails to decode, shows the
        // default icon; only a missing peer file also starts downloadAvatar into the same view.
        File destFile = isOwnStatus ? new File(activity.getFilesDir(), "profile.jpg") : new File(activity.getFilesDir(), "avatar_" + rawFriendId + ".jpg");
        if (isOwnStatus && (!destFile.exists() || destFile.length() == 0)) destFile = new File(activity.getFilesDir(), "profile.png");
        if (destFile.exists() && destFile.length() > 0) {
            android.graphics.Bitmap bmp = android.graphics.BitmapFactory.decodeFile(destFile.getAbsolutePath());
            if (bmp != null) {
                ivProfile.setImageBitmap(UIManager.getCircularBitmap(bmp));
            } else {
                ivProfile.setImageResource(android.R.drawable.sym_def_app_icon);
            }
        } else {
            ivProfile.setImageResource(android.R.drawable.sym_def_app_icon);
            if (!isOwnStatus) {
                AppPanels.downloadAvatar(activity, friendId, ivProfile);
            }
        }
        avWrapper.addView(ivProfile);

        android.widget.ImageView ivProgress = new android.widget.ImageView(activity);
        // A 52 dp ring drawn around the 42 dp avatar; progressDrawable is static so
        // startSlideTimer, navigateSlide and advanceSlide can reset and advance it.
        int progressSize = (int) (52 * density);
        RelativeLayout.LayoutParams progLp = new RelativeLayout.LayoutParams(progressSize, progressSize);
        progLp.addRule(RelativeLayout.CENTER_IN_PARENT);
        ivProgress.setLayoutParams(progLp);
        progressDrawable = new CircularProgressDrawable(density);
        ivProgress.setImageDrawable(progressDrawable);
        avWrapper.addView(ivProgress);

        LinearLayout.LayoutParams wrapperLp = new LinearLayout.LayoutParams(-2, -2);
        wrapperLp.rightMargin = (int) (15 * density);
        avWrapper.setLayoutParams(wrapperLp);
        topBar.addView(avWrapper);

        TextView tvName = new TextView(activity);
        tvName.setText(isOwnStatus ? "My Status" : GroupManager.sanitizeDisplayText(friendName));
        tvName.setTextColor(Color.WHITE);
        tvName.setTextSize(18f);
        tvName.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        topBar.addView(tvName);
        layout.addView(topBar);

        TextView tvCounter = new TextView(activity);
        tvCounter.setTextColor(Color.WHITE);
        tvCounter.setTextSize(15f);
        tvCounter.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        RelativeLayout.LayoutParams counterLp = new RelativeLayout.LayoutParams(-2, -2);
        counterLp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        counterLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        // The counter's right margin is 25 dp for an own status and 75 dp otherwise.
        counterLp.setMargins(0, (int) (25 * density), isOwnStatus ? (int) (25 * density) : (int) (75 * density), 0);
        tvCounter.setLayoutParams(counterLp);
        layout.addView(tvCounter);

        int btnSize, padBtn;

        // The corner button depends on ownership: own statuses get delete, peers get a report
        // button, when the helper returns one, and a reaction button. Both corner buttons are 52
        // dp, 20 dp from the right and 28 dp from the bottom.
        if (isOwnStatus) {
            ImageView btnDeleteStatus = new ImageView(activity);
            Drawable delIcon = MainActivity.getSafeVectorDrawable(activity, R.drawable.ic_delete_vec);
            if (delIcon != null) {
                Drawable mut = delIcon.mutate();
                mut.setColorFilter(Color.WHITE, android.graphics.PorterDuff.Mode.SRC_IN);
                btnDeleteStatus.setImageDrawable(mut);
            } else {
                btnDeleteStatus.setImageResource(android.R.drawable.ic_menu_delete);
            }
            
            GradientDrawable gdCircle = new GradientDrawable();
            gdCircle.setShape(GradientDrawable.OVAL);
            gdCircle.setColor(Color.parseColor("#D9EF4444"));
            gdCircle.setStroke((int)(1.8f * density), Color.WHITE);
            btnDeleteStatus.setBackground(gdCircle);

            btnSize = (int) (52 * density);
            padBtn = (int) (13 * density);
            btnDeleteStatus.setPadding(padBtn, padBtn, padBtn, padBtn);

            RelativeLayout.LayoutParams delLp = new RelativeLayout.LayoutParams(btnSize, btnSize);
            delLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            delLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            delLp.setMargins(0, 0, (int) (20 * density), (int) (28 * density));

            btnDeleteStatus.setLayoutParams(delLp);
            btnDeleteStatus.setClickable(true);
            btnDeleteStatus.setFocusable(true);
            btnDeleteStatus.setElevation(25 * density);
            btnDeleteStatusRef[0] = btnDeleteStatus;

            // Only the timer is paused while the confirmation shows. Confirming deletes the
            // current slide; declining resumes unless the user had paused.
            btnDeleteStatus.setOnClickListener(vDel -> {
                if (progressAnimator != null) {
                    try { progressAnimator.pause(); } catch (Throwable ignored) {}
                }

                GlassDialog.DialogCallback callback = (yes, input) -> {
                    if (yes) {
                        deleteCurrentOwnStatus(activity, repo, myId);
                    } else {
                        if (!userPausedPlayback) resumePlaybackAfterDialog();
                    }
                };

                GlassDialog.show(
                    activity,
                    "Delete Status",
                    "Are you sure you want to delete this status slide? It will be permanently removed for everyone.",
                    "",
                    false,
                    false,
                    callback
                );
            });

            layout.addView(btnDeleteStatus);
            btnDeleteStatus.bringToFront();
        } else {

            // Handed to the report button so the viewer stops the timer and players while its flow
            // is open and resumes afterwards, unless the user paused.
            Runnable pausePlayback = () -> {
                if (progressAnimator != null) try { progressAnimator.pause(); } catch (Throwable ignored) {}
                if (mpVideo != null && mpVideo.isPlaying()) try { mpVideo.pause(); } catch (Throwable ignored) {}
                if (mpAudio != null && mpAudio.isPlaying()) try { mpAudio.pause(); } catch (Throwable ignored) {}
            };
            Runnable resumePlayback = () -> {
                if (!userPausedPlayback) resumePlaybackAfterDialog();
            };

            android.widget.ImageButton btnReportStatus = ChatActionMenuHelper.createReportIllegalFloatingButton(
                    activity, friendId, friendName, layout, pausePlayback, resumePlayback);
            if (btnReportStatus != null) {
                btnReportStatusRef[0] = btnReportStatus;
                layout.addView(btnReportStatus);
                btnReportStatus.bringToFront();
            }

            ImageView btnReaction = new ImageView(activity);
            btnReaction.setImageDrawable(getReactionVectorDrawable(activity));
            
            GradientDrawable gdCircle = new GradientDrawable();
            gdCircle.setShape(GradientDrawable.OVAL);
            gdCircle.setColor(Color.parseColor("#E60070F3")); 
            gdCircle.setStroke((int)(1.8f * density), Color.WHITE);
            btnReaction.setBackground(gdCircle);

            btnSize = (int) (52 * density);
            padBtn = (int) (12 * density);
            btnReaction.setPadding(padBtn, padBtn, padBtn, padBtn);

            RelativeLayout.LayoutParams reactLp = new RelativeLayout.LayoutParams(btnSize, btnSize);
            reactLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            reactLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            reactLp.setMargins(0, 0, (int) (20 * density), (int) (28 * density));

            btnReaction.setLayoutParams(reactLp);
            btnReaction.setClickable(true);
            btnReaction.setFocusable(true);
            btnReaction.setElevation(25 * density);
            btnReactionRef[0] = btnReaction;

            btnReaction.setOnClickListener(vReact -> {
                // The index is checked against the list so a tap during a list change cannot read
                // past the end.
                if (currentSlideIndex < activeSlides.size()) {
                    showMuseReactionDialog(activity, activeSlides.get(currentSlideIndex), friendId, friendName);
                }
            });

            layout.addView(btnReaction);
            btnReaction.bringToFront();
        }

        // Vertical volume slider on the left edge, made from a SeekBar turned 270 degrees; it
        // drives the music stream.
        AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        LinearLayout volumeControl = new LinearLayout(activity);
        volumeControl.setOrientation(LinearLayout.VERTICAL);
        volumeControl.setGravity(Gravity.CENTER_HORIZONTAL);

        int volW = (int) (44 * density);
        int volH = (int) (190 * density);
        RelativeLayout.LayoutParams volumeLp = new RelativeLayout.LayoutParams(volW, volH);
        volumeLp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        volumeLp.addRule(RelativeLayout.CENTER_VERTICAL);
        volumeLp.leftMargin = (int) (12 * density);
        volumeControl.setLayoutParams(volumeLp);

        TextView volumeLabel = new TextView(activity);
        volumeLabel.setText("🔊");
        volumeLabel.setTextColor(Color.WHITE);
        volumeLabel.setTextSize(16f);
        volumeLabel.setGravity(Gravity.CENTER);
        volumeControl.addView(volumeLabel);

        SeekBar volumeSeekBar = new SeekBar(activity);
        if (audioManager != null) {
            // The slider's range and start value come from the music stream; when no AudioManager
            // is available the slider keeps its defaults and the listener writes nothing.
            volumeSeekBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
            volumeSeekBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        }
        volumeSeekBar.setRotation(270);
        LinearLayout.LayoutParams volumeSeekLp = new LinearLayout.LayoutParams((int) (130 * density), LinearLayout.LayoutParams.WRAP_CONTENT);
        volumeSeekLp.topMargin = (int) (48 * density);
        volumeSeekBar.setLayoutParams(volumeSeekLp);

        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only changes made by the user are written, so setting the initial progress does
                // not change the volume; flags 0 changes the volume without any system UI.
                if (fromUser && audioManager != null) audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }
        });

        volumeControl.addView(volumeSeekBar);
        volumeControlRef[0] = volumeControl;
        layout.addView(volumeControl);

        // Brightness slider on the right edge, 0 to 100, changing only this dialog's window
        // brightness.
        LinearLayout brightnessControl = new LinearLayout(activity);
        brightnessControl.setOrientation(LinearLayout.VERTICAL);
        brightnessControl.setGravity(Gravity.CENTER_HORIZONTAL);

        RelativeLayout.LayoutParams brightnessLp = new RelativeLayout.LayoutParams(volW, volH);
        brightnessLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        brightnessLp.addRule(RelativeLayout.CENTER_VERTICAL);
        brightnessLp.rightMargin = (int) (12 * density);
        brightnessControl.setLayoutParams(brightnessLp);

        TextView brightnessLabel = new TextView(activity);
        brightnessLabel.setText("☀️");
        brightnessLabel.setTextColor(Color.WHITE);
        brightnessLabel.setTextSize(16f);
        brightnessLabel.setGravity(Gravity.CENTER);
        brightnessControl.addView(brightnessLabel);

        SeekBar brightnessSeekBar = new SeekBar(activity);
        brightnessSeekBar.setMax(100);
        // The start value is the window's own override when it is 0 or above; a negative value
        // means no override, so the system setting divided by 255 is used, or 0.5 if that read
        // fails. A system value of 128 gives 0.502 and progress 50.
        float currentBrightness = -1f;
        if (statusDialog != null && statusDialog.getWindow() != null) {
            currentBrightness = statusDialog.getWindow().getAttributes().screenBrightness;
        }
        if (currentBrightness < 0) {
            try { currentBrightness = android.provider.Settings.System.getInt(activity.getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS) / 255f; } catch (Exception e) { currentBrightness = 0.5f; }
        }
        brightnessSeekBar.setProgress((int)(currentBrightness * 100));
        brightnessSeekBar.setRotation(270);
        LinearLayout.LayoutParams brightnessSeekLp = new LinearLayout.LayoutParams((int) (130 * density), LinearLayout.LayoutParams.WRAP_CONTENT);
        brightnessSeekLp.topMargin = (int) (48 * density);
        brightnessSeekBar.setLayoutParams(brightnessSeekLp);

        brightnessSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && statusDialog != null && statusDialog.getWindow() != null) {
                    WindowManager.LayoutParams lp = statusDialog.getWindow().getAttributes();
                    // Progress 0 is raised to 1, so the slider's lowest setting is 0.01 and it
                    // never sets 0.
                    lp.screenBrightness = Math.max(progress, 1) / 100.0f;
                    statusDialog.getWindow().setAttributes(lp);
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }
        });
        brightnessControl.addView(brightnessSeekBar);
        brightnessControlRef[0] = brightnessControl;
        layout.addView(brightnessControl);

        // Centred play/pause button at the bottom; its icon always shows the action the next press
        // will take.
        ImageView btnPlayPause = new ImageView(activity);
        Drawable ppBackground = ThemeHelper.get3DBlueCircleDrawable(activity, false);
        btnPlayPause.setBackground(ppBackground);
        btnPlayPause.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        int playPauseSize = (int) (56 * density);
        int ppPad = (int) (16 * density);
        btnPlayPause.setPadding(ppPad, ppPad, ppPad, ppPad);
        RelativeLayout.LayoutParams playPauseLp = new RelativeLayout.LayoutParams(playPauseSize, playPauseSize);
        playPauseLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        playPauseLp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        playPauseLp.bottomMargin = (int) (24 * density);
        btnPlayPause.setLayoutParams(playPauseLp);
        btnPlayPause.setClickable(true);
        btnPlayPause.setFocusable(true);
        btnPlayPause.setElevation(25 * density);

        btnPlayPause.setOnClickListener(v -> {
            // The flag is written before resuming because resumeMusePlayback returns early while
            // userPausedPlayback is true; the same call also swaps the icon.
            boolean nextPaused = !userPausedPlayback;
            setMusePlaylistPaused(nextPaused);
            if (nextPaused) {
                pauseMusePlayback();
            } else {
                resumeMusePlayback();
            }
            btnPlayPause.setImageDrawable(nextPaused ? getMusePlayIcon() : getMusePauseIcon());
        });

        playPauseRef[0] = btnPlayPause;

        // Base bottom margins in the same order as the view array, for delete, reaction and
        // play/pause; entries for a button that was not created are null.
        int[] baseMargins = { (int) (28 * density), (int) (28 * density), (int) (24 * density) };
        UIManager.applyBottomMarginsForNavBar(activity, layout, baseMargins, new View[]{
                btnDeleteStatusRef[0], btnReactionRef[0], playPauseRef[0]
        });

        // The button reference is set before setMusePlaylistPaused so the pause icon is drawn on
        // it right away.
        activePlayPauseButton = btnPlayPause;
        setMusePlaylistPaused(false);
        layout.addView(btnPlayPause);

        tvCounterRef = tvCounter;
        // Clamps the requested start into the list; startAtIndex 7 with 5 slides gives 4, and a
        // negative value gives 0.
        currentSlideIndex = Math.max(0, Math.min(startAtIndex, activeSlides.size() - 1));
        // Lets the swipe hint appear once for each opening of the viewer.
        hasShownSwipeHintThisSession = false;

        // Matches chunk broadcasts to the current slide by checking whether either file-name extra
        // contains the slide's created_at string. It shows at least 1%, and at 100% reloads the
        // slide after 150 ms if the dialog is still showing.
        slideProgressReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("CM_ORIGINAL_IMAGE_CHUNK_RECEIVED".equals(intent.getAction())) {
                    if (currentSlideIndex < activeSlides.size()) {
                        String sTime = activeSlides.get(currentSlideIndex).get("created_at");
                        String incOrig = intent.getStringExtra("original_name");
                        String incClean = intent.getStringExtra("clean_name");

                        if ((incOrig != null && incOrig.contains(sTime)) || (incClean != null && incClean.contains(sTime))) {
                            int pct = intent.getIntExtra("progress_pct", 0);
                            int displayPct = Math.max(1, pct);
                            if (layoutDownloadProgress != null) {
                                layoutDownloadProgress.setVisibility(View.VISIBLE);
                                layoutDownloadProgress.bringToFront();
                                if (tvDownloadPercent != null) {
                                    tvDownloadPercent.setText(displayPct + "%");
                                }
                                if (downloadProgressDrawable != null) {
                                    downloadProgressDrawable.setProgress(displayPct / 100f);
                                }
                            }
                            if (pct >= 100) {
                                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                                    if (statusDialog != null && statusDialog.isShowing()) {
                                        loadSingleSlide(activity, currentSlideIndex);
                                    }
                                }, 150);
                            }
                        }
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter("CM_ORIGINAL_IMAGE_CHUNK_RECEIVED");
        // Registered on the activity; it is unregistered and set to null on dismiss, or at once if
        // the dialog fails to show.
        ContextCompat.registerReceiver(activity, slideProgressReceiver, filter, ContextCompat.RECEIVER_EXPORTED);

        // Teardown order on dismiss: unregister the receiver, stop playback, clear the static view
        // references, then record the slides as seen and refresh the panels.
        statusDialog.setOnDismissListener(d -> {
            try {
                if (slideProgressReceiver != null) {
                    activity.unregisterReceiver(slideProgressReceiver);
                    slideProgressReceiver = null;
                }
            } catch (Exception ignored) {}
            stopAllPlayback();
            activePlayPauseButton = null;
            activeViewerRootLayout = null;
            activeStatusDialog = null;
            slidePageContainer = null;
            handleStatusSeen(activity);
        });

        statusDialog.setContentView(layout);
        if (statusDialog.getWindow() != null) {
            statusDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
            statusDialog.getWindow().setLayout(-1, -1);
        }
        // If showing fails, the receiver is unregistered and no slide is loaded, so no player or
        // download starts for a dialog that is not on screen.
        try {
            statusDialog.show();
            UIManager.requestNavBarInsets(layout);
        } catch (Exception e) {
            try {
                if (slideProgressReceiver != null) {
                    activity.unregisterReceiver(slideProgressReceiver);
                    slideProgressReceiver = null;
                }
            } catch (Exception ignored) {}
            return;
        }

        // The first slide loads only after show, so its video can attach to the TextureView once
        // the view has a window.
        loadSingleSlide(activity, currentSlideIndex);
        updateSlideCounter();
    }

    /**
     * A TextureView stretches video to fill itself, so this scales the view's transform about its
     * centre to bring back the video's aspect ratio and fit it inside the view. With a 1080 by
     * 2340 view and a 1920 by 1080 video at rotation 0, the content aspect of 1.778 is wider than
     * the view's 0.462, so the target is 1080 by 607.5, giving sx 1 and sy about 0.26. Rotation
     * only swaps the dimensions used for the aspect.
     */
    public static void adjustVideoPlayerTextureView(TextureView textureView, int videoWidth, int videoHeight, int rotation) {
        if (textureView == null || videoWidth <= 0 || videoHeight <= 0) return;
        int viewWidth = textureView.getWidth();
        int viewHeight = textureView.getHeight();
        // Before layout the view has no size, so the same call is posted to run again after the
        // next layout pass.
        if (viewWidth <= 0 || viewHeight <= 0) {
            textureView.post(() -> adjustVideoPlayerTextureView(textureView, videoWidth, videoHeight, rotation));
            return;
        }

        // Normalises any integer into 0 to 359, so -90 becomes 270.
        int cleanRot = ((rotation % 360) + 360) % 360;
        int dispW = (cleanRot == 90 || cleanRot == 270) ? videoHeight : videoWidth;
        int dispH = (cleanRot == 90 || cleanRot == 270) ? videoWidth : videoHeight;

        float viewAspect = (float) viewWidth / viewHeight;
        float contentAspect = (float) dispW / dispH;

        float targetW, targetH;
        if (viewAspect > contentAspect) {
            targetH = viewHeight;
            targetW = targetH * contentAspect;
        } else {
            targetW = viewWidth;
            targetH = targetW / contentAspect;
        }

        float pivotX = viewWidth / 2f;
        float pivotY = viewHeight / 2f;

        android.graphics.Matrix matrix = new android.graphics.Matrix();
        float sx = targetW / viewWidth;
        float sy = targetH / viewHeight;

        matrix.setScale(sx, sy, pivotX, pivotY);
        textureView.setTransform(matrix);
        textureView.invalidate();
    }

    /**
     * Ends everything tied to the current slide: clears the pause flag, cancels the timer, marks
     * no download so poll loops exit, tears down the video and any audio player, closes their
     * streams and recycles the overlay bitmap. Each step ignores its own errors so one failure
     * does not stop the rest.
     */
    private static void stopAllPlayback() {
        setMusePlaylistPaused(false);
        if (progressAnimator != null) {
            // Listeners are removed before cancel because cancelling an animator also calls
            // onAnimationEnd, which would otherwise advance or close the viewer.
            progressAnimator.removeAllListeners();
            progressAnimator.cancel();
            progressAnimator = null;
        }
        activeDownloadingSlideIndex = -1;
        isSlideDownloading.set(false);
        if (mpVideo != null) {
            try {
                if (mpVideo.isPlaying()) mpVideo.pause();
                // The video player is detached from its surface before stop, reset and release.
                mpVideo.setSurface(null);
                mpVideo.stop();
                mpVideo.reset();
                mpVideo.release();
            } catch (Throwable ignored) {}
            mpVideo = null;
        }
        if (heldVideoFis != null) {
            try { heldVideoFis.close(); } catch (Throwable ignored) {}
            heldVideoFis = null;
        }
        if (mpAudio != null) {
            try {
                if (mpAudio.isPlaying()) mpAudio.pause();
                mpAudio.stop();
                mpAudio.reset();
                mpAudio.release();
            } catch (Throwable ignored) {}
            mpAudio = null;
        }
        if (heldAudioFis != null) {
            try { heldAudioFis.close(); } catch (Throwable ignored) {}
            heldAudioFis = null;
        }
        if (currentOverlayBitmap != null && !currentOverlayBitmap.isRecycled()) {
            currentOverlayBitmap.recycle();
            currentOverlayBitmap = null;
        }
    }

    /**
     * Deletes the slide being shown from the user's own statuses. After removing it locally it
     * uploads the created_at of the newest remaining slide, or "0" when none are left, then on a
     * background thread tells each eligible friend about the deletion. Finally it shows a notice,
     * closes the viewer and records the slides as seen.
     */
    private static void deleteCurrentOwnStatus(AppCompatActivity activity, LocalRepo repo, String myId) {
        if (currentSlideIndex >= activeSlides.size()) return;
        stopAllPlayback();

        HashMap<String, String> curSlide = activeSlides.get(currentSlideIndex);
        String createdAtStr = curSlide.get("created_at");
        long createdAt = Long.parseLong(createdAtStr);
        repo.deleteSingleStatusByTimestamp(myId, createdAt);

        ArrayList<HashMap<String, String>> remaining = repo.getActiveStatuses(myId);
        String newServerStatus = "0";
        if (!remaining.isEmpty()) {
            newServerStatus = remaining.get(remaining.size() - 1).get("created_at");
        }
        NetworkHelper.uploadStatusToServer(activity.getApplicationContext(), newServerStatus);

        final String finalTimestampStr = String.valueOf(createdAt);
        final String cleanMyId = SecurityHelper.getRawStaticUUID(myId).toLowerCase().trim();
        new Thread(() -> {
            try {
                ArrayList<HashMap<String, String>> friends = repo.getAllContacts();
                if (friends == null || friends.isEmpty()) return;

                ArrayList<String> peerFriendUuids = new ArrayList<>();
                NetworkHelper.getLocalIpAddress();

                for (HashMap<String, String> f : friends) {
                    // A contact is told only when its type is FRIEND, it is not blocked under
                    // either id form, and its raw UUID is non-empty and not the user's own.
                    if (!"FRIEND".equals(f.get("type"))) continue;
                    String rawFriendUUID = SecurityHelper.getRawStaticUUID(f.get("id")).toLowerCase().trim();
                    if (repo.isPeerBlocked(rawFriendUUID) || repo.isPeerBlocked(f.get("id"))) continue;
                    if (rawFriendUUID.isEmpty() || rawFriendUUID.equalsIgnoreCase(cleanMyId)) continue;

                    peerFriendUuids.add(rawFriendUUID);
                    String targetLocalIp = NetworkHelper.peerLocalIpCache.get(rawFriendUUID);
                    if (targetLocalIp != null && !targetLocalIp.isEmpty()) {
                        // Friends with a cached local IP get a direct message; every collected
                        // friend also gets the batch message after the loop.
                        NetworkHelper.sendDirectP2PMsg(activity.getApplicationContext(), targetLocalIp, NetworkHelper.DIRECT_PORT, rawFriendUUID, "SYS_PEER_DELETE_STATUS", finalTimestampStr, null, -1L);
                    }
                }
                if (!peerFriendUuids.isEmpty()) {
                    NetworkHelper.sendBatchSystemMsgAES(activity.getApplicationContext(), peerFriendUuids, "SYS_PEER_DELETE_STATUS", finalTimestampStr, -1L);
                }
            } catch (Exception ex) {
                Log.e(TAG, "Delete status broadcast error: " + ex.getMessage());
            }
        }).start();

        GlassDialog.showTransientInfo(activity, "Status Deleted & Purged from Storage.");
        if (statusDialog != null && statusDialog.isShowing()) {
            try { statusDialog.dismiss(); } catch (Exception ignored) {}
        }
        handleStatusSeen(activity);
    }

    /**
     * Moves one slide in the given direction with a page flip. Calls during a flip and targets
     * outside the list are ignored. The slide being left is marked read and the ring reset; the
     * content swap, counter update and load happen at the flip's midpoint.
     */
    private static void navigateSlide(AppCompatActivity activity, int direction) {
        if (isSlideFlipping) return;

        int targetIndex = currentSlideIndex + direction;
        if (targetIndex < 0 || targetIndex >= activeSlides.size()) return;

        // Marked before the index changes, so the slide being left is the one recorded.
        markCurrentSlideRead(activity);

        if (progressDrawable != null) {
            progressDrawable.setProgress(0f);
        }

        if (slidePageContainer != null) {
            // Set before the animation and cleared only in onComplete, so navigation is blocked
            // for the whole 370 ms of the flip.
            isSlideFlipping = true;
            performBookPageFlip(slidePageContainer, direction, 
                () -> {
                    stopAllPlayback();
                    currentSlideIndex = targetIndex;
                    updateSlideCounter();
                    // The dialog may be dismissed during the first phase of the flip, so the load
                    // is skipped in that case.
                    if (statusDialog != null && statusDialog.isShowing()) {
                        loadSingleSlide(activity, currentSlideIndex);
                    }
                },
                () -> {
                    isSlideFlipping = false;
                }
            );
        } else {
            stopAllPlayback();
            currentSlideIndex = targetIndex;
            updateSlideCounter();
            // Without a container there is nothing to flip, so the slide switches at once and
            // loads after 80 ms.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                if (statusDialog != null && statusDialog.isShowing()) {
                    loadSingleSlide(activity, currentSlideIndex);
                }
            }, 80);
        }
    }

    private static void updateSlideCounter() {
        if (tvCounterRef == null || activeSlides == null) return;
        // Shows a one-based position; index 2 of 5 slides reads "3 / 5".
        int activeNum = currentSlideIndex + 1;
        int totalNum = activeSlides.size();
        tvCounterRef.setText(activeNum + " / " + totalNum);
    }

    private static boolean hasShownSwipeHintThisSession = false;

    /**
     * Non-clickable capsule with two chevrons pointing left and right that sway together. After
     * durationMs it fades out over 350 ms, stops the sway and runs the callback once.
     */
    public static class VectorSwipeHintView extends View {
        private final Paint bgPaint;
        private final Paint arrowPaint;
        private final Path leftArrowPath = new Path();
        private final Path rightArrowPath = new Path();
        private final RectF bgRect = new RectF();

        private float currentSwayOffset = 0f;
        private android.animation.ValueAnimator swayAnimator;
        private boolean isFinished = false;
        private final float density;

        public VectorSwipeHintView(Context context, long durationMs, Runnable onFinishCallback) {
            super(context);
            density = context.getResources().getDisplayMetrics().density;
            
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

            // A hardware layer lets the sway redraws and the fade-out run without redrawing the
            // parent.
            setLayerType(View.LAYER_TYPE_HARDWARE, null);

            // The offset runs from -10 dp to +10 dp in 450 ms and reverses forever, so one full
            // back-and-forth takes 900 ms.
            float maxSwayPx = 10f * density;
            swayAnimator = android.animation.ValueAnimator.ofFloat(-maxSwayPx, maxSwayPx);
            swayAnimator.setDuration(450);
            swayAnimator.setRepeatMode(android.animation.ValueAnimator.REVERSE);
            swayAnimator.setRepeatCount(android.animation.ValueAnimator.INFINITE);
            swayAnimator.setInterpolator(new android.view.animation.LinearInterpolator());
            swayAnimator.addUpdateListener(animation -> {
                if (isFinished) return;
                currentSwayOffset = (float) animation.getAnimatedValue();
                invalidate();
            });
            swayAnimator.start();

            // isFinished makes the fade run only once and stops the update listener from
            // invalidating during it.
            postDelayed(() -> {
                if (isFinished) return;
                isFinished = true;
                animate().alpha(0f).setDuration(350).withEndAction(() -> {
                    if (swayAnimator != null) {
                        swayAnimator.cancel();
                        swayAnimator = null;
                    }
                    if (onFinishCallback != null) {
                        onFinishCallback.run();
                    }
                }).start();
            }, durationMs);
        }

        @Override
        protected void onDetachedFromWindow() {
            super.onDetachedFromWindow();
            if (swayAnimator != null) {
                swayAnimator.cancel();
                swayAnimator = null;
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            int w = getWidth();
            int h = getHeight();
            if (w <= 0 || h <= 0) return;

            bgRect.set(0, 0, w, h);
            // A corner radius of half the height turns the background into a capsule.
            float corner = h * 0.5f;
            canvas.drawRoundRect(bgRect, corner, corner, bgPaint);

            canvas.save();
            // Both chevrons are shifted by the same sway offset, so they move as one.
            canvas.translate(currentSwayOffset, 0);

            float cx = w * 0.5f;
            float cy = h * 0.5f;
            // Each chevron is 11 dp deep and 18 dp tall, its open side 8 dp from the centre; at
            // density 3 the left tip sits at cx - 57 before the sway.
            float arrowSpan = 11f * density;
            float arrowH = 9f * density;
            float gap = 8f * density;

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
     * Adds the swipe hint once per viewer opening. The flag is set before posting, so later slide
     * loads do not add more hints. The hint is 84 by 40 dp, 80 dp plus the bottom inset above the
     * bottom edge, and removes itself after 3000 ms and its fade.
     */
    private static void triggerSwipeHintAnimationOnce(AppCompatActivity activity) {
        if (hasShownSwipeHintThisSession || statusDialog == null || !statusDialog.isShowing()) return;
        hasShownSwipeHintThisSession = true;

        activity.runOnUiThread(() -> {
            try {
                // The root layout is the preferred parent; otherwise the dialog's content view is
                // cast, and a failing cast is caught and logged.
                android.widget.RelativeLayout parent = activeViewerRootLayout != null 
                        ? activeViewerRootLayout 
                        : (android.widget.RelativeLayout) statusDialog.findViewById(android.R.id.content);
                if (parent == null) return;

                float density = activity.getResources().getDisplayMetrics().density;
                int hintW = (int) (84 * density);
                int hintH = (int) (40 * density);

                final VectorSwipeHintView[] hintViewRef = new VectorSwipeHintView[1];
                hintViewRef[0] = new VectorSwipeHintView(activity, 3000, () -> {
                    // Removal runs on the UI thread and clears the reference, so the view is
                    // removed at most once.
                    activity.runOnUiThread(() -> {
                        if (hintViewRef[0] != null) {
                            try {
                                parent.removeView(hintViewRef[0]);
                            } catch (Throwable ignored) {}
                            hintViewRef[0] = null;
                        }
                    });
                });

                android.widget.RelativeLayout.LayoutParams hintLp = new android.widget.RelativeLayout.LayoutParams(hintW, hintH);
                hintLp.addRule(android.widget.RelativeLayout.ALIGN_PARENT_BOTTOM);
                hintLp.addRule(android.widget.RelativeLayout.CENTER_HORIZONTAL);
                hintLp.bottomMargin = (int) (80 * density) + UIManager.getSafeBottomInset(activity, null);
                hintViewRef[0].setLayoutParams(hintLp);
                hintViewRef[0].setElevation(30 * density);
                parent.addView(hintViewRef[0]);
                hintViewRef[0].bringToFront();
            } catch (Throwable t) {
                Log.w(TAG, "Swipe hint trigger notice: " + t.getMessage());
            }
        });
    }

    /**
     * Stores the newest read created_at per peer in the MuseReads preferences and only moves it
     * forward: with 1000 stored, a slide at 900 changes nothing and one at 1200 stores 1200.
     * Missing fields or a parse failure leave it unchanged.
     */
    private static void markCurrentSlideRead(Context ctx) {
        if (ctx == null || activeSlides == null || currentSlideIndex >= activeSlides.size()) return;
        try {
            HashMap<String, String> curSlide = activeSlides.get(currentSlideIndex);
            String peerId = curSlide.get("peer_id");
            String createdAtStr = curSlide.get("created_at");
            if (peerId == null || createdAtStr == null) return;

            long slideTime = Long.parseLong(createdAtStr);
            SharedPreferences musePrefs = ctx.getSharedPreferences("MuseReads", 0);
            long lastRead = musePrefs.getLong("last_read_time_" + peerId, 0L);

            if (slideTime > lastRead) {
                musePrefs.edit().putLong("last_read_time_" + peerId, slideTime).apply();
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Loads slide index. It first finds a valid local file; if there is one it plays it as video
     * or image and starts the timer, otherwise it shows the thumbnail and download ring, requests
     * the file and polls until it is valid, then calls itself again for the same index. An index
     * past the end loads nothing.
     */
    private static void loadSingleSlide(AppCompatActivity activity, int index) {
        if (activity == null || activity.isFinishing()) return;
        if (index >= activeSlides.size()) {
            return;
        }

        HashMap<String, String> slide = activeSlides.get(index);
        final String peerId = slide.get("peer_id");
        final String createdAt = slide.get("created_at");
        final String rawPeer = SecurityHelper.getRawStaticUUID(peerId).toLowerCase().trim();
        // This key, raw peer UUID plus created_at, names the slide in MusePanelManager's progress
        // and in-flight maps.
        final String slideKey = rawPeer + "_" + createdAt;
        final String slidePayload = slide.get("payload");

        // The previous slide's players, timer and bitmap are released first, so only one slide
        // plays at a time.
        stopAllPlayback();
        markCurrentSlideRead(activity);

        final String myId = DeviceHelper.getDeviceID(activity);
        final boolean isOwnStatus = (myId != null && myId.equalsIgnoreCase(rawPeer));

        File fSlide = null;
        String filePath = slide.get("local_file_path");
        String vidPath = slide.get("video_path");

        final String vidFileName = "status_" + rawPeer + "_" + createdAt + ".mp4";
        final String imgFileName = "status_" + rawPeer + "_" + createdAt + ".jpg";

        // Video flag: has_video of "1" or a non-empty video_path sets it, and a payload starting
        // with the 19-character prefix "[JSON_STATUS_HEAD]:" can override it through its JSON
        // has_video field; substring(19) strips that prefix.
        boolean hasVideoFlag = "1".equals(slide.get("has_video"));
        if (!hasVideoFlag && vidPath != null && !vidPath.isEmpty()) hasVideoFlag = true;

        if (slidePayload != null && slidePayload.startsWith("[JSON_STATUS_HEAD]:")) {
            try {
                org.json.JSONObject head = new org.json.JSONObject(slidePayload.substring(19));
                hasVideoFlag = head.optBoolean("has_video", hasVideoFlag);
            } catch (Exception ignored) {}
        }
        final boolean finalHasVideoFlag = hasVideoFlag;

        // File lookup order: local_file_path checked against the flag, then status_<peer>_<ts>.mp4
        // and .jpg, then the status_vid_ .mp4 and status_img_ .png names. The first valid file
        // wins.
        if (filePath != null && !filePath.isEmpty()) {
            File fDirect = new File(filePath);
            if (MusePanelManager.isValidSlideFile(fDirect, finalHasVideoFlag)) fSlide = fDirect;
        }

        if (fSlide == null) {
            File fVid = new File(activity.getFilesDir(), vidFileName);
            File fImg = new File(activity.getFilesDir(), imgFileName);
            if (MusePanelManager.isValidSlideFile(fVid, true)) fSlide = fVid;
            else if (MusePanelManager.isValidSlideFile(fImg, false)) fSlide = fImg;
        }

        if (fSlide == null) {
            File fVidOld = new File(activity.getFilesDir(), "status_vid_" + rawPeer + "_" + createdAt + ".mp4");
            File fImgOld = new File(activity.getFilesDir(), "status_img_" + rawPeer + "_" + createdAt + ".png");
            if (MusePanelManager.isValidSlideFile(fVidOld, true)) fSlide = fVidOld;
            else if (MusePanelManager.isValidSlideFile(fImgOld, false)) fSlide = fImgOld;
        }

        final File finalFileToPlay = fSlide;
        // Playback also needs a file, so an own status with no file found still goes to the
        // download branch.
        final boolean isDownloaded = isOwnStatus || (finalFileToPlay != null && MusePanelManager.isValidSlideFile(finalFileToPlay, finalHasVideoFlag));

        if (isDownloaded && finalFileToPlay != null) {
            // The file is present, so this slide's progress and in-flight entries are dropped.
            MusePanelManager.activeDownloadProgressMap.remove(slideKey);
            MusePanelManager.inFlightDownloadMap.remove(slideKey);

            if (layoutDownloadProgress != null) layoutDownloadProgress.setVisibility(View.GONE);

            // Video or image is decided by the .mp4 extension, and the path that was found is
            // saved back to the repository for this slide.
            boolean isVideo = finalFileToPlay.getName().endsWith(".mp4");
            LocalRepo.getInstance(activity).saveSingleStatusSlide(peerId, finalFileToPlay.getAbsolutePath(), Long.parseLong(createdAt), isVideo, slidePayload);

            if (isVideo && tvVideoPlayer != null) {
                tvVideoPlayer.setVisibility(View.VISIBLE);
                if (ivOverlayImage != null) ivOverlayImage.setVisibility(View.GONE);

                // Rotation is read from metadata; an unreadable value leaves 0, and the retriever
                // is released in finally either way.
                int videoRotation = 0;
                android.media.MediaMetadataRetriever retriever = null;
                try {
                    retriever = new android.media.MediaMetadataRetriever();
                    retriever.setDataSource(finalFileToPlay.getAbsolutePath());
                    String rotStr = retriever.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
                    if (rotStr != null) {
                        videoRotation = Integer.parseInt(rotStr);
                        videoRotation = ((videoRotation % 360) + 360) % 360;
                    }
                } catch (Throwable ignored) {
                } finally {
                    if (retriever != null) {
                        try { retriever.release(); } catch (Throwable ignored) {}
                    }
                }
                currentVideoRotation = videoRotation;

                // The existing surface is reused while valid; otherwise one is built from the
                // texture if it is ready, and if not, onSurfaceTextureAvailable attaches the
                // player later.
                if (videoPlayerSurface == null || !videoPlayerSurface.isValid()) {
                    if (tvVideoPlayer.isAvailable() && tvVideoPlayer.getSurfaceTexture() != null) {
                        videoPlayerSurface = new Surface(tvVideoPlayer.getSurfaceTexture());
                    }
                }

                mpVideo = new MediaPlayer();
                try {
                    // The player reads from this descriptor, so the stream is held in a static
                    // field until stopAllPlayback closes it.
                    if (heldVideoFis != null) { try { heldVideoFis.close(); } catch (Throwable ignored) {} }
                    heldVideoFis = new FileInputStream(finalFileToPlay);
                    mpVideo.setDataSource(heldVideoFis.getFD());
                    mpVideo.setAudioStreamType(android.media.AudioManager.STREAM_MUSIC);
                    // The video loops, so a clip shorter than the slide repeats until the timer
                    // ends the slide.
                    mpVideo.setLooping(true);

                    if (videoPlayerSurface != null && videoPlayerSurface.isValid()) {
                        mpVideo.setSurface(videoPlayerSurface);
                    }

                    // Runs on the UI thread once the player is ready: records the native size,
                    // rescales the view, and starts playback unless the user paused, in which case
                    // it seeks to the start and stays paused.
                    mpVideo.setOnPreparedListener(mp -> activity.runOnUiThread(() -> {
                            try {
                                currentVideoNativeWidth = mp.getVideoWidth();
                                currentVideoNativeHeight = mp.getVideoHeight();
                                if (tvVideoPlayer != null) {
                                    adjustVideoPlayerTextureView(tvVideoPlayer, currentVideoNativeWidth, currentVideoNativeHeight, currentVideoRotation);
                                    tvVideoPlayer.setVisibility(View.VISIBLE);
                                }
                                mp.setVolume(1.0f, 1.0f);
                                if (!userPausedPlayback) {
                                    mp.start();
                                } else {
                                    try { mp.seekTo(0); } catch (Throwable ignored3) {}
                                    try { mp.pause(); } catch (Throwable ignored2) {}
                                }
                            } catch (Throwable ignored) {}
                        })
                    );
                    // Returning true marks the error as handled, so the player does not go on to
                    // call a completion listener.
                    mpVideo.setOnErrorListener((mp, what, extra) -> {
                        Log.e(TAG, "mpVideo in Muse onError what=" + what + " extra=" + extra);
                        return true;
                    });
                    mpVideo.prepareAsync();
                } catch (Throwable t) {
                    Log.e(TAG, "Native video player error in Muse: " + t.getMessage());
                }

            } else if (ivOverlayImage != null) {
                if (tvVideoPlayer != null) tvVideoPlayer.setVisibility(View.GONE);
                if (currentOverlayBitmap != null && !currentOverlayBitmap.isRecycled()) {
                    currentOverlayBitmap.recycle();
                    currentOverlayBitmap = null;
                }
                try {
                    DisplayMetrics dm = activity.getResources().getDisplayMetrics();
                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    // Two-pass decode: the first pass reads only the bounds, a sample size is
                    // computed against the screen size, then the real decode uses RGB_565, two
                    // bytes per pixel instead of four.
                    opts.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(finalFileToPlay.getAbsolutePath(), opts);

                    opts.inSampleSize = MemorySafetyChecker.calculateInSampleSize(opts, dm.widthPixels, dm.heightPixels);
                    opts.inJustDecodeBounds = false;
                    opts.inPreferredConfig = Bitmap.Config.RGB_565;

                    // The purgeable options are set by reflection only on API 22 and below; if
                    // either field is missing the decode goes ahead without them.
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
                        try {
                            opts.getClass().getField("inPurgeable").setBoolean(opts, true);
                            opts.getClass().getField("inInputShareable").setBoolean(opts, true);
                        } catch (Throwable ignored) {}
                    }

                    Bitmap bmp = BitmapFactory.decodeFile(finalFileToPlay.getAbsolutePath(), opts);
                    if (bmp != null) {
                        currentOverlayBitmap = ChatImageHelper.rotateBitmapIfRequired(bmp, finalFileToPlay);
                        ivOverlayImage.setImageBitmap(currentOverlayBitmap);
                        ivOverlayImage.setVisibility(View.VISIBLE);
                    } else {
                        ivOverlayImage.setImageBitmap(null);
                        ivOverlayImage.setVisibility(View.GONE);
                    }
                } catch (OutOfMemoryError e) {
                    // On running out of memory the image is hidden; the timer still starts below,
                    // so the slide still advances.
                    System.gc();
                    ivOverlayImage.setImageBitmap(null);
                    ivOverlayImage.setVisibility(View.GONE);
                }
            }
            // The timer starts for every local slide, including one whose image failed to decode,
            // and the swipe hint is offered once.
            startSlideTimer(activity);
            triggerSwipeHintAnimationOnce(activity);
        } else {
            // Marks this index as the download to watch; stopAllPlayback or a later load clears or
            // changes it, which stops the loop below.
            activeDownloadingSlideIndex = index;
            isSlideDownloading.set(true);

            if (tvVideoPlayer != null) tvVideoPlayer.setVisibility(View.GONE);
            if (ivOverlayImage != null) {
                ivOverlayImage.setImageBitmap(null);
                ivOverlayImage.setVisibility(View.GONE);
            }
            if (currentOverlayBitmap != null && !currentOverlayBitmap.isRecycled()) {
                currentOverlayBitmap.recycle();
                currentOverlayBitmap = null;
            }

            // While the full file downloads, the slide's thumbnail is shown if one is stored.
            File thumbFile = new File(activity.getFilesDir(), "thumb_status_" + rawPeer + "_" + createdAt + ".jpg");
            if (thumbFile.exists() && thumbFile.length() > 0 && ivOverlayImage != null) {
                try {
                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    opts.inPreferredConfig = Bitmap.Config.RGB_565;
                    Bitmap bmp = BitmapFactory.decodeFile(thumbFile.getAbsolutePath(), opts);
                    if (bmp != null) {
                        currentOverlayBitmap = ChatImageHelper.rotateBitmapIfRequired(bmp, thumbFile);
                        ivOverlayImage.setImageBitmap(currentOverlayBitmap);
                        ivOverlayImage.setVisibility(View.VISIBLE);
                    }
                } catch (OutOfMemoryError e) {
                    System.gc();
                }
            }

            // The starting percentage comes from the progress map for this slide, else from
            // ChatActivity's download table under the target name, and is at least 1.
            int currentPct = 1;
            Integer downloadPct = MusePanelManager.activeDownloadProgressMap.get(slideKey);
            if (downloadPct != null) {
                currentPct = Math.max(1, downloadPct);
            } else if (ChatActivity.activeImageDownloads.containsKey(finalHasVideoFlag ? vidFileName : imgFileName)) {
                currentPct = Math.max(1, ChatActivity.activeImageDownloads.get(finalHasVideoFlag ? vidFileName : imgFileName));
            }

            SharedPreferences prefs = activity.getSharedPreferences("ThemePrefs", Context.MODE_PRIVATE);
            final boolean isDark = prefs.getBoolean("isDark", false);

            if (layoutDownloadProgress != null) {
                layoutDownloadProgress.setVisibility(View.VISIBLE);
                layoutDownloadProgress.bringToFront();
                if (tvDownloadPercent != null) {
                    tvDownloadPercent.setText(currentPct + "%");
                    tvDownloadPercent.setTextColor(isDark ? Color.WHITE : Color.parseColor("#0070F3"));
                    tvDownloadPercent.setShadowLayer(0, 0, 0, 0);
                }
                if (downloadProgressDrawable != null) {
                    downloadProgressDrawable.setProgress(currentPct / 100f);
                }
            }

            SyncService.startFastPollingTrigger();

            final String targetFileName = finalHasVideoFlag ? vidFileName : imgFileName;
            final File targetDownloadFile = new File(activity.getFilesDir(), targetFileName);

            // An existing file that fails validation is deleted before the request, so a partial
            // file is not mistaken for a finished one.
            if (targetDownloadFile.exists() && !MusePanelManager.isValidSlideFile(targetDownloadFile, finalHasVideoFlag)) {
                targetDownloadFile.delete();
            }

            String peerDisplayName = (currentFriendName != null && !currentFriendName.isEmpty()) 
                    ? currentFriendName : "Peer";

            ChatImageHelper.requestOriginalImage(activity, targetFileName, peerId, peerDisplayName);

            // Poll the download until it completes, stalls or times out
            downloadSlideExecutor.submit(() -> {
                // Polls every 60 ms for at most 3000 ticks, about 180 s, or 1500 ticks without
                // progress, about 90 s. Every 6 ticks it re-triggers fast polling. The slide
                // counts as done when its name is in the completed map, or no download is in
                // progress and the file is valid, which reports 100.
                int lastProgress = -1;
                int idleTicks = 0;
                int totalTicks = 0;

                while (totalTicks < 3000 && idleTicks < 1500) {
                    if (activeDownloadingSlideIndex != index || !isSlideDownloading.get()) return;
                    try { Thread.sleep(60); } catch (Exception ignored) {}
                    totalTicks++;

                    if (totalTicks % 6 == 0) SyncService.startFastPollingTrigger();

                    boolean slideDone = ChatImageHelper.completedDownloadsMap.containsKey(targetFileName)
                            || (!ChatImageHelper.isDownloadInProgress(targetFileName)
                            && MusePanelManager.isValidSlideFile(targetDownloadFile, finalHasVideoFlag));

                    int currentPctVal = slideDone ? 100 : (ChatActivity.activeImageDownloads.containsKey(targetFileName)
                            ? ChatActivity.activeImageDownloads.get(targetFileName) : 1);

                    // Any increase resets the idle count; stuck at 40% it ends after 1500 idle
                    // ticks, and every 10th idle tick below 100 it asks for the next chunk.
                    if (currentPctVal > lastProgress) {
                        lastProgress = currentPctVal; idleTicks = 0;
                    } else {
                        idleTicks++;
                        if (idleTicks % 10 == 0 && currentPctVal < 100) {
                            ChatImageHelper.scheduleNextRoundRobinChunk(activity);
                        }
                    }

                    // The shown value is held to 1 to 100 and stored under the slide key, so a
                    // later load of this slide starts from it.
                    int displayPct = Math.max(1, Math.min(100, currentPctVal));
                    MusePanelManager.activeDownloadProgressMap.put(slideKey, displayPct);

                    activity.runOnUiThread(() -> {
                            // UI updates apply only while this slide is still the watched one and
                            // the dialog is showing.
                            if (activeDownloadingSlideIndex == index && statusDialog != null && statusDialog.isShowing()) {
                                if (layoutDownloadProgress != null && layoutDownloadProgress.getVisibility() != View.VISIBLE) {
                                    layoutDownloadProgress.setVisibility(View.VISIBLE);
                                    layoutDownloadProgress.bringToFront();
                                }
                                if (tvDownloadPercent != null) {
                                    tvDownloadPercent.setText(displayPct + "%");
                                    tvDownloadPercent.setTextColor(isDark ? Color.WHITE : Color.parseColor("#0070F3"));
                                    tvDownloadPercent.setShadowLayer(0, 0, 0, Color.TRANSPARENT);
                                }
                                if (downloadProgressDrawable != null) {
                                    downloadProgressDrawable.setProgress(displayPct / 100f);
                                }
                            }
                        });

                    if (currentPctVal >= 100) break;
                }

                // The final result comes from checking the file itself, however the loop ended.
                final boolean finalSlideDone = MusePanelManager.isValidSlideFile(targetDownloadFile, finalHasVideoFlag);

                MusePanelManager.activeDownloadProgressMap.remove(slideKey);
                MusePanelManager.inFlightDownloadMap.remove(slideKey);
                isSlideDownloading.set(false);

                activity.runOnUiThread(() -> {
                        if (activeDownloadingSlideIndex == index && statusDialog != null && statusDialog.isShowing()) {
                            // On success the ring shows 100%, the path is saved and the same index
                            // reloads, now finding the file; on failure the ring is hidden and a
                            // timeout notice shown.
                            if (finalSlideDone) {
                                if (tvDownloadPercent != null) {
                                    tvDownloadPercent.setText("100%");
                                    tvDownloadPercent.setTextColor(isDark ? Color.WHITE : Color.parseColor("#0070F3"));
                                    tvDownloadPercent.setShadowLayer(0, 0, 0, Color.TRANSPARENT);
                                }
                                if (downloadProgressDrawable != null) {
                                    downloadProgressDrawable.setProgress(1.0f);
                                }
                                LocalRepo.getInstance(activity).saveSingleStatusSlide(peerId, targetDownloadFile.getAbsolutePath(), Long.parseLong(createdAt), targetFileName.endsWith(".mp4"), slidePayload);
                                loadSingleSlide(activity, index);
                            } else {
                                if (layoutDownloadProgress != null) layoutDownloadProgress.setVisibility(View.GONE);
                                GlassDialog.showTransientInfo(activity, "Download connection timed out.");
                            }
                        }
                    });
            });
        }
    }

    /**
     * Moves to the next slide when the timer ends, without a flip. It cancels the timer with its
     * listeners removed first, resets the ring and marks the slide read; stepping past the last
     * slide closes the viewer and records the slides as seen.
     */
    private static void advanceSlide(AppCompatActivity activity) {
        if (progressAnimator != null) {
            progressAnimator.removeAllListeners();
            progressAnimator.cancel();
            progressAnimator = null;
        }
        if (progressDrawable != null) {
            progressDrawable.setProgress(0f);
        }

        markCurrentSlideRead(activity);
        currentSlideIndex++;

        if (currentSlideIndex >= activeSlides.size()) {
            if (statusDialog != null && statusDialog.isShowing()) {
                statusDialog.dismiss();
            }
            handleStatusSeen(activity);
        } else {
            loadSingleSlide(activity, currentSlideIndex);
            updateSlideCounter();
        }
    }

    /**
     * Records every slide as read by storing the last slide's created_at under the first slide's
     * peer_id, then recomputes unseen counts. On the UI thread it refreshes the sidebar badges and
     * re-renders the muses panel if that layout is showing, using the static MainActivity instance
     * when the caller is another activity. Errors are logged, not thrown.
     */
    private static void handleStatusSeen(AppCompatActivity activity) {
        if (activity == null) return;
        try {
            if (activeSlides != null && !activeSlides.isEmpty()) {
                long latestTime = Long.parseLong(activeSlides.get(activeSlides.size() - 1).get("created_at"));
                String peerId = activeSlides.get(0).get("peer_id");
                activity.getSharedPreferences("MuseReads", 0).edit()
                        .putLong("last_read_time_" + peerId, latestTime).apply();
            }
            LocalRepo repo = LocalRepo.getInstance(activity);
            MusePanelManager.recalculateUnseenMuses(activity, repo);
            activity.runOnUiThread(() -> {
                    if (activity instanceof MainActivity) {
                        MainActivity mainAct = (MainActivity) activity;
                        mainAct.refreshSidebarBadges();
                        if (mainAct.currentLayoutId == R.layout.layout_muse) {
                            AppPanels.renderMuses(mainAct, repo);
                        }
                    } else if (MainActivity.activeMainActivityInstance != null) {
                        MainActivity.activeMainActivityInstance.refreshSidebarBadges();
                        if (MainActivity.activeMainActivityInstance.currentLayoutId == R.layout.layout_muse) {
                            AppPanels.renderMuses(MainActivity.activeMainActivityInstance, repo);
                        }
                    }
                });
        } catch (Throwable t) {
            Log.w(TAG, "handleStatusSeen error: " + t.getMessage());
        }
    }

    /**
     * The one slide timer; startSlideTimer replaces it, pause paths pause it, and stopAllPlayback
     * and advanceSlide cancel it.
     */
    private static ValueAnimator progressAnimator;

    /**
     * Starts a fresh 20 s linear timer for the current slide after cancelling any old one,
     * resetting the ring and clearing the pause flag. It also sets the pause icon because playback
     * is running.
     */
    private static void startSlideTimer(AppCompatActivity activity) {
        if (progressAnimator != null) {
            progressAnimator.removeAllListeners();
            progressAnimator.cancel();
            progressAnimator = null;
        }
        if (progressDrawable != null) {
            progressDrawable.setProgress(0f);
        }
        setMusePlaylistPaused(false);

        progressAnimator = ValueAnimator.ofFloat(0f, 1f);
        progressAnimator.setDuration(SLIDE_DURATION_MS);
        progressAnimator.setInterpolator(new LinearInterpolator());

        // The ring is redrawn only when the whole-number percent changes, about every 200 ms for a
        // 20 s slide, instead of on every frame.
        final int[] lastReportedPercent = {-1};
        progressAnimator.addUpdateListener((ValueAnimator animation) -> {
                float val = (float) animation.getAnimatedValue();
                int pct = (int) (val * 100f);
                if (pct != lastReportedPercent[0]) {
                    lastReportedPercent[0] = pct;
                    if (progressDrawable != null) {
                        progressDrawable.setProgress(val);
                    }
                }
            });

        // Runs only when the timer finishes on its own, since every cancel path removes the
        // listeners first. It advances when slides remain, otherwise closes and records the slides
        // as seen.
        progressAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    if (currentSlideIndex < activeSlides.size() - 1 && statusDialog != null && statusDialog.isShowing()) {
                        advanceSlide(activity);
                    } else if (currentSlideIndex >= activeSlides.size() - 1 && statusDialog != null && statusDialog.isShowing()) {
                        statusDialog.dismiss();
                        handleStatusSeen(activity);
                    }
                }
            });
        progressAnimator.start();
        if (activePlayPauseButton != null) activePlayPauseButton.setImageDrawable(getMusePauseIcon());
    }


/**
 * Closes the viewer from outside: stops playback, dismisses the dialog, which runs its dismiss
 * listener, then nulls the static dialog and views so late callbacks find nothing to act on.
 */
public static void closeAndStopViewer() {
	stopAllPlayback(); // Ensure all running Videos and Bitmaps are safely recycled
	if (statusDialog != null) {
		try {
			if (statusDialog.isShowing()) statusDialog.dismiss();
		} catch (Throwable ignored) {
		}
		statusDialog = null;
	}
	activeStatusDialog = null;
	activeViewerRootLayout = null;
	slidePageContainer = null;
}

    /**
     * Opens a reply card over the viewer with the slide's thumbnail, a title, a multi-line input
     * and Cancel, Format and Send buttons. The timer and players are paused first, and closing the
     * card resumes them unless the user paused.
     */
    private static void showMuseReactionDialog(AppCompatActivity activity, HashMap<String, String> currentSlide, String targetPeerId, String targetPeerName) {
        if (activity == null || activity.isFinishing() || currentSlide == null) return;
        if (progressAnimator != null) try { progressAnimator.pause(); } catch (Throwable ignored) { }
        if (mpVideo != null && mpVideo.isPlaying()) try { mpVideo.pause(); } catch (Throwable ignored) { }
        if (mpAudio != null && mpAudio.isPlaying()) try { mpAudio.pause(); } catch (Throwable ignored) { }
        
        Dialog d = new Dialog(activity);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The card cannot be cancelled by Back or outside taps, so it only closes through its
        // buttons.
        d.setCancelable(false); 
        d.setCanceledOnTouchOutside(false);
        
        SharedPreferences prefs = activity.getSharedPreferences("ThemePrefs", Context.MODE_PRIVATE);
        final boolean isDark = prefs.getBoolean("isDark", false);
        final float density = activity.getResources().getDisplayMetrics().density;
        final DisplayMetrics dm = activity.getResources().getDisplayMetrics();

        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding((int) (18 * density), (int) (20 * density), (int) (18 * density), (int) (18 * density));
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.setBackground(AppPanels.getFlatGlass(activity, isDark));

        String createdAt = currentSlide.get("created_at");
        final String rawPeerUUID = SecurityHelper.getRawStaticUUID(targetPeerId).toLowerCase().trim();

        android.widget.ImageView ivThumbPlaceholder = new android.widget.ImageView(activity);
        int thumbSize = (int)(78 * density);
        LinearLayout.LayoutParams thumbLp = new LinearLayout.LayoutParams(thumbSize, thumbSize);
        thumbLp.bottomMargin = (int)(12 * density);
        ivThumbPlaceholder.setLayoutParams(thumbLp);
        ivThumbPlaceholder.setScaleType(android.widget.ImageView.ScaleType.CENTER_CROP);
        ivThumbPlaceholder.setBackground(ThemeHelper.getDynamicGlowingBorder(activity, Color.parseColor("#00D2C4")));
        ivThumbPlaceholder.setPadding((int)(3.5f * density), (int)(3.5f * density), (int)(3.5f * density), (int)(3.5f * density));

        // The thumbnail comes from thumb_status_<peer>_<ts>.jpg, rotated as needed and cropped to
        // a circle; without one a gallery icon is shown.
        File thumbFile = new File(activity.getFilesDir(), "thumb_status_" + rawPeerUUID + "_" + createdAt + ".jpg");
        android.graphics.Bitmap thumbBmp = null;
        if (thumbFile.exists() && thumbFile.length() > 0) {
            android.graphics.BitmapFactory.Options opts = new android.graphics.BitmapFactory.Options();
            opts.inPreferredConfig = android.graphics.Bitmap.Config.RGB_565;
            thumbBmp = android.graphics.BitmapFactory.decodeFile(thumbFile.getAbsolutePath(), opts);
            if (thumbBmp != null) {
                thumbBmp = ChatImageHelper.rotateBitmapIfRequired(thumbBmp, thumbFile);
            }
        }
        if (thumbBmp != null) {
            ivThumbPlaceholder.setImageBitmap(UIManager.getCircularBitmap(thumbBmp));
        } else {
            ivThumbPlaceholder.setImageResource(android.R.drawable.ic_menu_gallery);
        }
        layout.addView(ivThumbPlaceholder);

        TextView tvTitle = new TextView(activity);
        tvTitle.setText("Reply to " + GroupManager.sanitizeDisplayText(targetPeerName) + "'s Muse");
        tvTitle.setTextSize(15f);
        tvTitle.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        tvTitle.setTextColor(isDark ? Color.WHITE : Color.parseColor("#0F172A"));
        tvTitle.setGravity(Gravity.CENTER);
        tvTitle.setPadding(0, 0, 0, (int)(12 * density));
        layout.addView(tvTitle);

        final EditText et = new EditText(activity);
        et.setHint("Write a reaction...");
        et.setSingleLine(false);
        et.setMaxLines(4);
        et.setTextSize(14f);
        et.setPadding((int)(14 * density), (int)(10 * density), (int)(14 * density), (int)(10 * density));
        et.setTextColor(isDark ? Color.WHITE : Color.parseColor("#0F172A"));
        et.setHintTextColor(Color.parseColor("#94A3B8"));
        et.setBackground(AppPanels.getShadowGlassMenuBg(activity, isDark)); 
        ChatDialogManager.enableRichTextContextActions(activity, et);

        LinearLayout.LayoutParams etParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        etParams.bottomMargin = (int)(16 * density);
        et.setLayoutParams(etParams);
        layout.addView(et);

        LinearLayout btnLayout = new LinearLayout(activity);
        btnLayout.setOrientation(LinearLayout.HORIZONTAL);
        btnLayout.setGravity(Gravity.CENTER);
        int btnWidth = (int)(72 * density);
        LinearLayout.LayoutParams btnLp = new LinearLayout.LayoutParams(btnWidth, (int)(42 * density));

        Button btnCancel = new Button(activity);
        btnCancel.setText("Cancel");
        btnCancel.setTextColor(Color.WHITE); 
        btnCancel.setTextSize(12f);
        btnCancel.setBackground(GlassDialog.get3DBlueButtonDrawable(activity, isDark));
        btnCancel.setOnClickListener(v -> {
            d.dismiss();
            resumePlaybackAfterDialog();
        });
        btnLayout.addView(btnCancel, btnLp);

        View spacer1 = new View(activity);
        spacer1.setLayoutParams(new LinearLayout.LayoutParams((int)(6 * density), 1));
        btnLayout.addView(spacer1);

        Button btnFormat = new Button(activity);
        btnFormat.setText("Format");
        btnFormat.setTextColor(Color.WHITE);
        btnFormat.setTextSize(11f);
        btnFormat.setBackground(GlassDialog.get3DBlueButtonDrawable(activity, isDark));
        btnFormat.setOnClickListener(v -> {
            int start = et.getSelectionStart();
            int end = et.getSelectionEnd();
            // With no selection the formatting applies to the whole text; a cursor at 5 in 12
            // characters gives the range 0 to 12.
            if (start == end) { start = 0; end = et.getText().length(); }
            ChatDialogManager.showFormattingDialog(activity, et, start, end);
        });
        btnLayout.addView(btnFormat, btnLp);

        View spacer2 = new View(activity);
        spacer2.setLayoutParams(new LinearLayout.LayoutParams((int)(6 * density), 1));
        btnLayout.addView(spacer2);

        Button btnSend = new Button(activity);
        btnSend.setText("Send");
        btnSend.setTextColor(Color.WHITE);
        btnSend.setTextSize(12f);
        btnSend.setTypeface(Typeface.DEFAULT_BOLD);
        btnSend.setBackground(GlassDialog.get3DBlueButtonDrawable(activity, isDark));
        btnSend.setOnClickListener(vSend -> {
            SyncService.notifyUserInteraction();
            String rawInput = et.getText().toString();
            // The HTML form is used only when it starts with "[RICH_TXT]:"; otherwise the plain
            // trimmed text is sent, and empty text shows a prompt and sends nothing.
            String formattedInputText = ChatTextHelper.toHtmlSafe(et.getText()).trim();
            if (!formattedInputText.startsWith("[RICH_TXT]:")) formattedInputText = rawInput.trim();
            if (formattedInputText.isEmpty()) {
                GlassDialog.showTransientInfo(activity, "Type a reaction message first.");
                return;
            }

            // The stored thumbnail is embedded as Base64 without line breaks; a missing file or
            // read error leaves it empty.
            String thumbB64 = "";
            File thumbSourceFile = new File(activity.getFilesDir(), "thumb_status_" + rawPeerUUID + "_" + createdAt + ".jpg");
            if (thumbSourceFile.exists() && thumbSourceFile.length() > 0) {
                try (java.io.FileInputStream fis = new java.io.FileInputStream(thumbSourceFile)) {
                    byte[] b = new byte[(int)thumbSourceFile.length()];
                    fis.read(b);
                    thumbB64 = android.util.Base64.encodeToString(b, android.util.Base64.NO_WRAP);
                } catch (Exception ignored) { }
            }

            org.json.JSONObject reactObj = new org.json.JSONObject();
            try {
                reactObj.put("target_id", rawPeerUUID);
                reactObj.put("timestamp", createdAt);
                reactObj.put("thumb_b64", thumbB64);
            } catch (Exception ignored) { }

            // Payload format: "[MUSE_REACT]:", a JSON object with target_id, timestamp and
            // thumb_b64, then "|||" and the text. It is saved to local chat first so its id
            // travels with the send.
            String finalReactionPayload = "[MUSE_REACT]:" + reactObj.toString() + "|||" + formattedInputText;
            final String myDevId = DeviceHelper.getDeviceID(activity);
            LocalRepo repo = LocalRepo.getInstance(activity);
            final long localId = repo.saveChatWithStatus(targetPeerId, myDevId, "TEXT", finalReactionPayload, "", 0);

            new Thread(() -> {
                String myLocalIp = NetworkHelper.getLocalIpAddress();
                String targetLocalIp = NetworkHelper.peerLocalIpCache.get(rawPeerUUID);
                // Sends directly when the peer's cached local IP is on the same subnet, otherwise
                // as an AES system message; this runs off the UI thread.
                if (targetLocalIp != null && !targetLocalIp.isEmpty() && NetworkHelper.isSameLocalSubnet(myLocalIp, targetLocalIp)) {
                    NetworkHelper.sendDirectP2PMsg(activity.getApplicationContext(), targetLocalIp, NetworkHelper.DIRECT_PORT, targetPeerId, "TEXT", finalReactionPayload, null, localId);
                } else {
                    NetworkHelper.sendSystemMsgAES(activity.getApplicationContext(), targetPeerId, "TEXT", finalReactionPayload, localId);
                }
            }).start();

            d.dismiss();
            GlassDialog.showTransientInfo(activity, "Reaction sent!");
            // When the viewer sits over a chat screen, that chat reloads so the new reaction
            // appears.
            if (activity instanceof ChatActivity) ((ChatActivity) activity).loadChatHistory(true);

            resumePlaybackAfterDialog();
        });
        btnLayout.addView(btnSend, btnLp);
        layout.addView(btnLayout);

        // The app's own keyboard is attached to the input; the window's soft input is forced
        // hidden below, so the system keyboard stays closed.
        CustomKeyboardManager reactionKeyboard = new CustomKeyboardManager(activity);
        reactionKeyboard.attachToEditText(et, false);
        d.setOnDismissListener(dialog -> {
            reactionKeyboard.hideKeyboard();
            resumePlaybackAfterDialog();
        });

        FrameLayout fullScreenContainer = new FrameLayout(activity);
        fullScreenContainer.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));

        // The card is 92% of the screen width, centred; on a 1080 px screen that is 993 px.
        FrameLayout.LayoutParams cardLp = new FrameLayout.LayoutParams(
                (int)(dm.widthPixels * 0.92),
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER
        );
        layout.setLayoutParams(cardLp);
        fullScreenContainer.addView(layout);

        d.setContentView(fullScreenContainer);
        if (d.getWindow() != null) {
            d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            d.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
        d.show(); 
        reactionKeyboard.attachToDialog(d, layout);

        // Focus and the custom keyboard are requested 180 ms after show, once the card is
        // attached.
        et.postDelayed(() -> {
            try {
                et.requestFocus(); 
                reactionKeyboard.showKeyboard(); 
            } catch (Throwable ignored) { }
        }, 180);
    }

    /**
     * Draws a play triangle: the flat side sits 18% of the width in from the left and the tip 0.7
     * of that padding in from the right. For 24 px bounds the edge is at x 4.32 and the tip at
     * 20.98, with 3.36 px top and bottom.
     */
    private static Drawable getMusePlayIcon() {
        return new Drawable() {
            @Override public void draw(@NonNull Canvas canvas) {
                Rect b = getBounds();
                if (b.width() <= 0 || b.height() <= 0) return;
                Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
                p.setColor(Color.WHITE);
                p.setStyle(Paint.Style.FILL);
                android.graphics.Path path = new android.graphics.Path();
                float padX = b.width() * 0.18f;
                float padY = b.height() * 0.14f;
                path.moveTo(b.left + padX, b.top + padY);
                path.lineTo(b.right - padX * 0.7f, b.exactCenterY());
                path.lineTo(b.left + padX, b.bottom - padY);
                path.close();
                canvas.drawPath(path, p);
            }
            @Override public void setAlpha(int alpha) { }
            @Override public void setColorFilter(@Nullable android.graphics.ColorFilter cf) { }
            @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
        };
    }

    /**
     * Draws two rounded pause bars, each 18% of the width, 14% apart and centred; for 24 px bounds
     * they span cx - 6.0 to cx - 1.68 and cx + 1.68 to cx + 6.0.
     */
    private static Drawable getMusePauseIcon() {
        return new Drawable() {
            @Override public void draw(@NonNull Canvas canvas) {

                Rect b = getBounds();
                if (b.width() <= 0 || b.height() <= 0) return;
                Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
                p.setColor(Color.WHITE);
                p.setStyle(Paint.Style.FILL);
                float w = b.width();
                float h = b.height();
                float barW = w * 0.18f;
                float gap = w * 0.14f;
                float top = b.top + h * 0.14f;
                float bottom = b.bottom - h * 0.14f;
                float left1 = b.exactCenterX() - gap / 2f - barW;
                float left2 = b.exactCenterX() + gap / 2f;
                canvas.drawRoundRect(new android.graphics.RectF(left1, top, left1 + barW, bottom), barW * 0.2f, barW * 0.2f, p);
                canvas.drawRoundRect(new android.graphics.RectF(left2, top, left2 + barW, bottom), barW * 0.2f, barW * 0.2f, p);
            }
            @Override public void setAlpha(int alpha) { }
            @Override public void setColorFilter(@Nullable android.graphics.ColorFilter cf) { }
            @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
        };
    }

    /**
     * Records the user's pause choice and swaps the button icon; it does not pause or resume
     * anything itself.
     */
    private static void setMusePlaylistPaused(boolean paused) {
        userPausedPlayback = paused;
        if (activePlayPauseButton != null) activePlayPauseButton.setImageDrawable(paused ? getMusePlayIcon() : getMusePauseIcon());
    }

    private static void pauseMusePlayback() {
        // Each item is paused only if it is running, so calling this twice has no further effect.
        if (progressAnimator != null && progressAnimator.isRunning()) try { progressAnimator.pause(); } catch (Throwable ignored) { }
        if (mpVideo != null && mpVideo.isPlaying()) try { mpVideo.pause(); } catch (Throwable ignored) { }
        if (mpAudio != null && mpAudio.isPlaying()) try { mpAudio.pause(); } catch (Throwable ignored) { }
    }

    private static void resumeMusePlayback() {
        // Nothing resumes while the user has paused; the timer resumes only if it is in the paused
        // state.
        if (userPausedPlayback) return;
        if (progressAnimator != null && progressAnimator.isPaused()) try { progressAnimator.resume(); } catch (Throwable ignored) { }
        if (mpVideo != null) try { mpVideo.start(); } catch (Throwable ignored) { }
        if (mpAudio != null) try { mpAudio.start(); } catch (Throwable ignored) { }
    }

    private static void resumePlaybackAfterDialog() {
        resumeMusePlayback(); 
    }

	/**
	 * Views built by showStatusViewerOverlay and used by loadSingleSlide, the download receiver
	 * and the counter update.
	 */
	private static TextView tvCounterRef;
	private static ImageView ivOverlayImage;
	private static TextureView tvVideoPlayer;
	private static android.widget.RelativeLayout layoutDownloadProgress;
	private static android.widget.ImageView ivDownloadCircle;
	private static DownloadCircularProgressDrawable downloadProgressDrawable;
	private static TextView tvDownloadPercent;
	/**
	 * Set to null once unregistered, so the dismiss listener and the show-failure path never
	 * unregister it twice.
	 */
	private static BroadcastReceiver slideProgressReceiver;
	private static CircularProgressDrawable progressDrawable;

	/**
	 * Timer ring around the avatar: a full faint track plus an arc starting at 12 o'clock and
	 * sweeping clockwise by 360 times progress. The rectangle is inset 2 dp so the 3 dp stroke is
	 * not clipped at the edges.
	 */
	public static class CircularProgressDrawable extends Drawable {
		private final Paint pGray, pCore;
		private final RectF rect = new RectF();
		private float progress = 0f;
		private final float density;

		public CircularProgressDrawable(float density) {
			this.density = density;
			pGray = new Paint(Paint.ANTI_ALIAS_FLAG);
			pGray.setColor(Color.parseColor("#44FFFFFF"));
			pGray.setStyle(Paint.Style.STROKE);
			pGray.setStrokeWidth(3f * density);

			pCore = new Paint(Paint.ANTI_ALIAS_FLAG);
			pCore.setColor(Color.parseColor("#00D2C4"));
			pCore.setStyle(Paint.Style.STROKE);
			pCore.setStrokeWidth(3f * density);
			pCore.setStrokeCap(Paint.Cap.ROUND);
		}

		/**
		 * Callers pass 0 to 1, from the timer animator or as resets; the value is not clamped, so
		 * 0.25 draws a 90 degree arc.
		 */
		public void setProgress(float progress) {
			this.progress = progress;
			invalidateSelf();
		}

		@Override
		public void draw(@NonNull Canvas canvas) {
			Rect b = getBounds();
			float margin = 2f * density;
			rect.set(b.left + margin, b.top + margin, b.right - margin, b.bottom - margin);
			canvas.drawArc(rect, -90, 360, false, pGray);
			// At zero progress only the track is drawn, so the rounded cap does not leave a dot at
			// the top.
			if (progress > 0) {
				canvas.drawArc(rect, -90, 360 * progress, false, pCore);
			}
		}

		@Override
		public void setAlpha(int alpha) {
			pGray.setAlpha(alpha);
			pCore.setAlpha(alpha);
		}

		@Override
		public void setColorFilter(@Nullable ColorFilter colorFilter) {
			pGray.setColorFilter(colorFilter);
			pCore.setColorFilter(colorFilter);
		}

		@Override
		public int getOpacity() {
			return PixelFormat.TRANSLUCENT;
		}
	}

	/**
	 * Download ring in the centre of the slide: a thicker 5 dp track and arc inset 4 dp, with the
	 * arc drawn even at zero progress. setAlpha and setColorFilter do nothing.
	 */
	public static class DownloadCircularProgressDrawable extends Drawable {
		private final Paint pGray, pCore;
		private final RectF rect = new RectF();
		private float progress = 0f;
		private final float density;

		public DownloadCircularProgressDrawable(float density) {
			this.density = density;
			pGray = new Paint(Paint.ANTI_ALIAS_FLAG);
			pGray.setColor(Color.parseColor("#4B5563"));
			pGray.setStyle(Paint.Style.STROKE);
			pGray.setStrokeWidth(5f * density);

			pCore = new Paint(Paint.ANTI_ALIAS_FLAG);
			pCore.setColor(Color.parseColor("#0070F3"));
			pCore.setStyle(Paint.Style.STROKE);
			pCore.setStrokeWidth(5f * density);
		}

		/**
		 * Receives percent divided by 100 from the receiver, the polling loop and the download
		 * branch of loadSingleSlide, so it stays between 0.01 and 1.
		 */
		public void setProgress(float progress) {
			this.progress = progress;
			invalidateSelf();
		}

		@Override
		public void draw(@NonNull Canvas canvas) {
			Rect b = getBounds();
			float margin = 4f * density;
			rect.set(b.left + margin, b.top + margin, b.right - margin, b.bottom - margin);
			canvas.drawArc(rect, -90, 360, false, pGray);
			canvas.drawArc(rect, -90, 360 * progress, false, pCore);
		}

		@Override
		public void setAlpha(int alpha) { }
		@Override
		public void setColorFilter(@Nullable ColorFilter colorFilter) { }
		@Override
		public int getOpacity() {
			return PixelFormat.TRANSLUCENT;
		}
	}
}
