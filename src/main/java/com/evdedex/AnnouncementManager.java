/*
 * Fetches announcements as JSON from a remote endpoint, keeps those whose expiry is still ahead,
 * sorts them oldest first and shows them one at a time in modal dialogs built in code. A static
 * AtomicBoolean serves as a queue lock. checkAndShowAnnouncements claims it, and it stays held
 * until the last dialog closes, the fetch fails or finds nothing, or the activity is destroyed, so
 * only one queue runs per process. Each dialog renders its HTML body through
 * parseRichAnnouncementHtml. That method pairs a SAX handler swapped into the Html reader with a
 * regex pass for font sizes. A dialog may also download an image or video on a shared
 * single-thread executor into the cache directory, with BlueCircularProgressDrawable showing
 * progress. Dismissing a dialog frees its player, surface and bitmap, then calls back into the
 * queue for the next item.
 */
package com.evdedex;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.TypefaceSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;

import java.io.File;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xml.sax.XMLReader;

/**
 * Announcement dispatcher.
 * 1. Fetches announcement configurations from the announcements endpoint.
 * 2. Filters out all announcements that have reached their expiration time.
 * 3. Supports rich HTML parsing with a regex-based fallback for font sizes.
 * 4. Renders media formats (IMAGE, VIDEO) via Bitmaps and TextureView.
 * 5. Queue system displays older notices first, with new ones later.
 */
public class AnnouncementManager {

    private static final String TAG = "AnnouncementManager";
    /**
     * Read with a plain GET; the body must be a JSON object with a "status" string and a "data"
     * array of announcement objects, as parsed in checkAndShowAnnouncements.
     */
    private static final String ANNOUNCEMENT_URL = "https://announcements.example/p2pchat/get_announcements.php";
    
    // Background executor for media downloading threads
    private static final ExecutorService downloadExecutor = Executors.newSingleThreadExecutor();

    // Lock to prevent multi-concurrent popups on any sequential queue
    private static final java.util.concurrent.atomic.AtomicBoolean isAnnouncementQueueRunning = new java.util.concurrent.atomic.AtomicBoolean(false);

    /**
     * Plain holder filled from one JSON object of the "data" array; each field copies one key,
     * with the defaults set in checkAndShowAnnouncements when a key is missing.
     */
    public static class AnnouncementItem {
        public String id;
        public String title;
        public String contentHtml;
        public String mediaType;
        public String mediaUrl;
        public String mediaFilename;
        /**
         * Both times are seconds since the epoch, because they are compared against
         * System.currentTimeMillis() / 1000 when filtering and again just before display.
         */
        public long createdAt;
        public long expiresAt;
    }

    /**
     * HTML logical font-size mapper:
     * Maps legacy HTML logical sizes 1-7 to absolute DP levels.
     */
    private static int mapFontSizeToDp(int sizeVal) {
        // Used by both the SAX handler and the regex pass, so both produce the same dp for the
        // same attribute. For example size="5" gives 22 dp and size="3" gives 15 dp.
        switch (sizeVal) {
            case 1: return 11;
            case 2: return 13;
            case 3: return 15; // Normal/Default body size
            case 4: return 18;
            case 5: return 22;
            case 6: return 26;
            case 7: return 32;
            default:
                // Values above 7 are used as dp directly, capped at 40.
                if (sizeVal > 7) {
                    // For example size="9" gives 9 dp and size="50" is capped to 40 dp.
                    return Math.min(40, sizeVal);
                }
                // Reached for zero and negative values, so size="0" renders at the 15 dp body
                // size.
                return 15; // Default fallback
        }
    }

    /**
     * Parses rich announcements containing HTML tags and font attributes.
     * Scrubs browser-only attributes (darkreader, caret-color) and div markup before rendering.
     * Uses a custom SAX ContentHandler to apply font size, color and face spans.
     */
    public static Spanned parseRichAnnouncementHtml(Context context, String html) {
        // Blank or whitespace-only input yields an empty Spanned rather than null, so callers can
        // wrap and linkify the result without a null check.
        if (html == null || html.trim().isEmpty()) {
            return new SpannableStringBuilder("");
        }

        // ── 1. Sanitize Bad CSS & Browser Artifacts ─────────────────
        String cleanHtml = html;
        // Each pattern is case-insensitive and also eats the whitespace before the attribute, so
        // no doubled spaces are left inside the tag. A style attribute is removed whole when it
        // contains either marker anywhere in its value.
        cleanHtml = cleanHtml.replaceAll("(?i)\\s*data-darkreader-[a-z0-9_-]+=\"[^\"]*\"", "");
        cleanHtml = cleanHtml.replaceAll("(?i)\\s*style=\"[^\"]*--darkreader-[^\"]*\"", "");
        cleanHtml = cleanHtml.replaceAll("(?i)\\s*style=\"[^\"]*caret-color:[^\"]*\"", "");
        // This must run before the generic div replacement. Otherwise "<div><br></div>" would
        // become "<br/><br>" and give two line breaks where the editor meant one empty line.
        cleanHtml = cleanHtml.replaceAll("(?i)<div><br\\s*/?></div>", "<br/>");
        cleanHtml = cleanHtml.replaceAll("(?i)<div>", "<br/>");
        cleanHtml = cleanHtml.replaceAll("(?i)</div>", "");
        // Only the exact form produced by the replacements above is stripped, and 5 is its length.
        // For example "<div>Hello</div>" becomes "<br/>Hello" and then "Hello", so the text does
        // not start with a blank line.
        if (cleanHtml.startsWith("<br/>")) {
            cleanHtml = cleanHtml.substring(5);
        }

        Spanned spanned;
        final String finalHtml = cleanHtml;
        try {
            // Install the custom SAX handler on first tag, or fall back to the simple html parser
            Html.TagHandler tagHandler = new Html.TagHandler() {
                // Html.fromHtml calls a TagHandler only for tags it does not handle itself. The
                // handler content swap therefore happens at the first such tag, and font tags
                // closed before that point get only the regex pass below.
                @Override
                public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
                    // Only opening tags trigger the swap, because by the closing tag the reader is
                    // already wired to the wrapper.
                    if (opening) {
                        try {
                            // Swap the reader's SAX ContentHandler via reflection to track <font> boundaries manually
                            java.lang.reflect.Field field = xmlReader.getClass().getDeclaredField("theContentHandler");
                            // The field is private inside the reader implementation, so access
                            // must be forced. Any failure here, such as a reader without this
                            // field, leaves the default handler in place and parsing continues.
                            field.setAccessible(true);
                            org.xml.sax.ContentHandler originalHandler = (org.xml.sax.ContentHandler) field.get(xmlReader);
                            // Later unknown tags reach this code again; the instanceof check keeps
                            // the handler from being wrapped a second time. A second wrapper would
                            // push and pop every font marker twice.
                            if (!(originalHandler instanceof AnnouncementTagHandler)) {
                                // The wrapper takes the Editable that Html is writing into, so
                                // span positions it records match the final text.
                                AnnouncementTagHandler customHandler = new AnnouncementTagHandler(originalHandler, output);
                                field.set(xmlReader, customHandler);
                            }
                        } catch (Throwable t) {
                            // Non-fatal if reflection fails
                        }
                    }
                }
            };

            // Legacy mode separates block elements the same way as the older single-argument
            // overload, so the output looks alike on every API level.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                spanned = Html.fromHtml(finalHtml, Html.FROM_HTML_MODE_LEGACY, null, tagHandler);
            } else {
                spanned = Html.fromHtml(finalHtml, null, tagHandler);
            }
        } catch (Throwable t) {
            // Parsing with the tag handler failed; parse without it
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // Parses the same cleaned HTML without any tag handler, so only the built-in tags
                // and the regex pass below affect styling.
                spanned = Html.fromHtml(finalHtml, Html.FROM_HTML_MODE_LEGACY);
            } else {
                spanned = Html.fromHtml(finalHtml);
            }
        }

        // ── 2. Post-Parse Regex Span Injector ─────────────
        // Secondary text-content resolver using Regular Expressions in case the tag handler did not apply sizes.
        // We look for raw "<font ... size='X'>TEXT</font>" and assign AbsoluteSizeSpans.
        SpannableStringBuilder ssb = new SpannableStringBuilder(spanned);
        // This pass reads the cleaned HTML source, not the rendered text. It maps each font tag's
        // inner text to where that text first appears in the output.
        try {
            // The lazy group stops at the first closing font tag. With nested tags such as "<font
            // size='6'><font size='2'>A</font>B</font>", the outer match ends after "A" and its
            // inner group still holds the inner opening tag.
            java.util.regex.Pattern pat = java.util.regex.Pattern.compile("<font([^>]*)>(.*?)</font>", java.util.regex.Pattern.DOTALL | java.util.regex.Pattern.CASE_INSENSITIVE);
            java.util.regex.Matcher matcher = pat.matcher(cleanHtml);
            
            while (matcher.find()) {
                String attrs = matcher.group(1);
                // Inner tags are removed so the text can be matched against the rendered string.
                // For example "<b>Hi</b> there" becomes "Hi there".
                String rawInner = matcher.group(2).replaceAll("<[^>]+>", "").trim();
                // Tags that wrap only markup or whitespace have nothing to locate and are skipped.
                if (rawInner.isEmpty()) continue;

                int sizeSpanVal = -1;
                
                // Extract numeric size attribute
                java.util.regex.Matcher spMatcher = java.util.regex.Pattern.compile("size=['\"]?([0-9]+)['\"]?", java.util.regex.Pattern.CASE_INSENSITIVE).matcher(attrs);
                // Quotes are optional, so size=4, size='4' and size="4" all match. A digit run too
                // long for an int makes parseInt throw, which ends the loop through the catch
                // below; spans already set are kept.
                if (spMatcher.find()) {
                    sizeSpanVal = mapFontSizeToDp(Integer.parseInt(spMatcher.group(1)));
                }

                // sizeSpanVal stays -1 when no size attribute was found, so color-only or
                // face-only font tags add nothing here.
                if (sizeSpanVal > 0) {
                    String ssbStr = ssb.toString();
                    // The text is located by its first occurrence in the rendered string, so
                    // repeated text is sized only at its first place. Inner text holding entities
                    // such as "&amp;" stays raw here and is not found.
                    int start = ssbStr.indexOf(rawInner);
                    if (start >= 0) {
                        int end = start + rawInner.length();
                        // Avoid overriding spans set by the tag handler
                        AbsoluteSizeSpan[] existing = ssb.getSpans(start, end, AbsoluteSizeSpan.class);
                        if (existing == null || existing.length == 0) {
                            // The true flag makes the size density-independent, so 22 means 22 dp
                            // and not 22 pixels.
                            ssb.setSpan(new AbsoluteSizeSpan(sizeSpanVal, true), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    }
                }
            }
        } catch (Throwable tt) {
            // Non-fatal error parsing span overrides
        }

        // Returns the mutable builder; the caller copies it again before adding links.
        return ssb;
    }

    /**
     * Fetches active announcements from the server and shows them one after another through a queue.
     */
    public static void checkAndShowAnnouncements(final AppCompatActivity activity) {
        // Nothing is claimed or fetched for a finishing or destroyed activity, so the lock is
        // never taken on behalf of a screen that cannot show the dialogs.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;

        // Queue lock to abort re-entry if a sequence is already running
        if (!isAnnouncementQueueRunning.compareAndSet(false, true)) {
            return;
        }

        // Skip the request when offline or while the server is in cooldown
        if (!NetworkHelper.isNetworkAvailable(activity) || SslHelper.isServerInCooldown()) {
            // The lock was claimed just above, so every early exit from here on must release it,
            // or no later call could ever show announcements.
            isAnnouncementQueueRunning.set(false);
            return;
        }

        // The thread only builds the request and enqueues it. enqueue returns at once, and both
        // callbacks run on OkHttp's own threads, not on this one.
        new Thread(() -> {
            try {
                Request request = new Request.Builder()
                        .url(ANNOUNCEMENT_URL)
                        .get()
                        .build();

                NetworkHelper.getSecureOkHttpClient().newCall(request).enqueue(new okhttp3.Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Log.w(TAG, "Failed to fetch announcements: " + e.getMessage());
                        // Every path that ends without handing a queue to the UI thread releases
                        // the lock, as here on a network failure.
                        isAnnouncementQueueRunning.set(false); // unlock queue lock if aborted
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        try {
                            // The body is read fully into a string before the response is closed.
                            // A non-2xx status skips straight to the unlock below.
                            if (response.isSuccessful() && response.body() != null) {
                                String resStr = response.body().string();
                                response.close();
                                
                                JSONObject root = new JSONObject(resStr);
                                // The status match ignores case, so "success" is accepted; any
                                // other value, or a missing key, leads to the unlock.
                                if ("SUCCESS".equalsIgnoreCase(root.optString("status"))) {
                                    JSONArray dataArr = root.optJSONArray("data");
                                    if (dataArr != null && dataArr.length() > 0) {
                                        ArrayList<AnnouncementItem> activeList = new ArrayList<>();
                                        // Taken once for the whole batch, so every item is judged
                                        // against the same moment.
                                        long nowSec = System.currentTimeMillis() / 1000;

                                        for (int i = 0; i < dataArr.length(); i++) {
                                            JSONObject obj = dataArr.getJSONObject(i);
                                            // A missing expires_at becomes 0, which is never
                                            // greater than nowSec, so announcements without an
                                            // expiry are dropped. For example, with nowSec 1000,
                                            // exp 1500 is kept and exp 1000 is skipped.
                                            long exp = obj.optLong("expires_at", 0);
                                            
                                            // Skip anything already expired on the client
                                            if (exp > nowSec) {
                                                AnnouncementItem item = new AnnouncementItem();
                                                item.id = obj.optString("id");
                                                item.title = obj.optString("title", "Notice");
                                                item.contentHtml = obj.optString("content_html", "");
                                                // Uppercased here so later checks see IMAGE, VIDEO
                                                // or NONE regardless of the server's casing; a
                                                // missing key gives NONE, which disables the media
                                                // panel.
                                                item.mediaType = obj.optString("media_type", "NONE").toUpperCase();
                                                item.mediaUrl = obj.optString("media_url", "");
                                                item.mediaFilename = obj.optString("media_filename", "");
                                                item.createdAt = obj.optLong("created_at", 0);
                                                item.expiresAt = exp;
                                                activeList.add(item);
                                            }
                                        }

                                        // Collections.sort is stable, so items with equal
                                        // created_at keep server order. Items without created_at
                                        // get 0 and come first. The queue is then handed to the UI
                                        // thread, and the early return keeps the lock held for the
                                        // queue loop.
                                        if (!activeList.isEmpty()) {
                                            // Sort announcements older first, new ones later
                                            Collections.sort(activeList, (a, b) -> Long.compare(a.createdAt, b.createdAt));

                                            // Create Queue
                                            final java.util.Queue<AnnouncementItem> announcementQueue = new java.util.LinkedList<>(activeList);

                                            // Launch first popup on UI Thread
                                            activity.runOnUiThread(() -> displayNextAnnouncementInQueue(activity, announcementQueue));
                                            // Return early because lock is now managed by Queue loop
                                            return;
                                        }
                                    }
                                }
                            }
                            // Unlock on Failure/Empty
                            isAnnouncementQueueRunning.set(false);
                        } catch (Throwable t) {
                            // Covers malformed JSON, such as a "data" element that is not an
                            // object, which getJSONObject rejects; the lock is released as on any
                            // failure.
                            Log.e(TAG, "Parse announcements error: " + t.getMessage());
                            isAnnouncementQueueRunning.set(false);
                        } finally {
                            // Runs after the early return as well, so the response is closed on
                            // every path; the earlier close after reading the body makes this
                            // second call harmless.
                            if (response != null) response.close();
                        }
                    }
                });

            } catch (Throwable t) {
                // Catches failures while building or enqueueing the request; the callbacks above
                // never ran, so the lock is released here.
                Log.e(TAG, "checkAndShowAnnouncements execution notice: " + t.getMessage());
                isAnnouncementQueueRunning.set(false);
            }
        }).start();
    }

    /**
     * Recursively takes and displays one announcement from the Queue, waiting for its OK before chaining to the next.
     * Verifies expiration time again right before display.
     */
    private static void displayNextAnnouncementInQueue(final AppCompatActivity activity, final java.util.Queue<AnnouncementItem> queue) {
        // Runs on the UI thread, first through runOnUiThread and later from the dialog's dismiss
        // listener, so the LinkedList is only touched from one thread. Each exit that shows
        // nothing releases the lock, which ends the queue.
        if (activity == null || activity.isFinishing() || queue.isEmpty()) {
            isAnnouncementQueueRunning.set(false);
            return;
        }
        if (activity.isDestroyed()) {
            isAnnouncementQueueRunning.set(false);
            return;
        }

        // poll removes the head, so each item is shown at most once even if the chain restarts.
        AnnouncementItem item = queue.poll();
        if (item == null) {
            isAnnouncementQueueRunning.set(false);
            return;
        }

        // Is it still unexpired at this moment?
        long nowSec = System.currentTimeMillis() / 1000;
        // Each expired item recurses once, so a run of expired items nests as deep as that run is
        // long. For example, if the head expired at 900 and now is 1000, it is skipped and the
        // next item is tried at once.
        if (item.expiresAt <= nowSec) {
            // Skip and move to the next one if this expired in the meantime
            displayNextAnnouncementInQueue(activity, queue);
            return;
        }

        // Display this announcement. On dismiss, trigger the item following in queue
        showSingleAnnouncementDialog(activity, item, () -> {
            // The dismiss listener runs this only when the activity was not destroyed, so the
            // chain stops with the screen.
            displayNextAnnouncementInQueue(activity, queue);
        });
    }

    /**
     * Render and display a single glassmorphism rich Notice/Announcement Dialog.
     * Supports media playback (Images & Video) downloaded from absolute URLs.
     * Sizes the dialog to 0.9 of screen width and 0.75 of screen height.
     */
    private static void showSingleAnnouncementDialog(final AppCompatActivity activity, final AnnouncementItem item, final Runnable onDismissCallback) {

        // The dialog is owned by the activity, and its cleanup and chaining all hang off the
        // dismiss listener set further down.
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false); // User must click OK, not dismissible by clicking outside
        dialog.setCanceledOnTouchOutside(false);

        // Every dp value below is multiplied by this factor to get pixels.
        float density = activity.getResources().getDisplayMetrics().density;

        // ── 1. Responsive layout scaling target dimensions ────────────────────
        android.util.DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
        int screenW = displayMetrics.widthPixels;
        int screenH = displayMetrics.heightPixels;

        // With a 1080x2400 pixel screen, the dialog is 972 pixels wide and the media panel is 864
        // pixels tall. The window itself is later set to 75% of the height, which is 1800 pixels.
        int targetW = (int) (screenW * 0.90); // Maximum 90% width
        int targetMaxMediaH = (int) (screenH * 0.36); // Maximum height for media panel, saving room for text details

        // ── 2. Glass panel background ──────────────
        GradientDrawable bgGlass = new GradientDrawable();
        bgGlass.setShape(GradientDrawable.RECTANGLE);
        bgGlass.setCornerRadius(20 * density); // Smooth modern corners
        // Neutral slate blue glass gradient
        bgGlass.setColors(new int[]{
            Color.parseColor("#EE0F172A"), // Slate 900/Navy with 93% opacity
            Color.parseColor("#F51E293B")  // Slate 800 with 96% opacity
        });
        bgGlass.setOrientation(GradientDrawable.Orientation.TOP_BOTTOM);
        bgGlass.setStroke((int) (1.2f * density), Color.parseColor("#4DFFFFFF")); // frosted light border highlight

        // Main inner content layout
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        // 18 dp left and right, 20 dp top and bottom, all turned into whole pixels by truncation.
        layout.setPadding((int) (18 * density), (int) (20 * density), (int) (18 * density), (int) (20 * density));
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.setBackground(bgGlass);

        // ── 3. Info icon at top ───────────────────────
        ImageView ivIcon = new ImageView(activity);
        LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams((int) (62 * density), (int) (62 * density));
        iconLp.bottomMargin = (int) (12 * density);
        ivIcon.setLayoutParams(iconLp);
        ivIcon.setImageDrawable(GlassDialog.getCustomProgrammaticInfoIcon(activity));
        layout.addView(ivIcon);

        // ── 4. Title ──────────────────────────────────────────────────────────
        TextView tvTitle = new TextView(activity);
        tvTitle.setText(item.title != null ? item.title : "Information");
        tvTitle.setTextSize(18);
        tvTitle.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        tvTitle.setTextColor(Color.WHITE);
        tvTitle.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams titleLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleLp.bottomMargin = (int) (10 * density);
        tvTitle.setLayoutParams(titleLp);
        layout.addView(tvTitle);

        // Holders so the media can be released when the dialog is dismissed
        final MediaPlayer[] mediaPlayerHolder = new MediaPlayer[]{null};
        final Surface[] surfaceHolder = new Surface[]{null};
        final Bitmap[] imageBitmapHolder = new Bitmap[]{null};

        // ── 5. Media Panels (Images / Videos) with Progress Indicator Overlay ──
        if (!"NONE".equalsIgnoreCase(item.mediaType) && item.mediaUrl != null && !item.mediaUrl.isEmpty()) {
            FrameLayout mediaContainer = new FrameLayout(activity);
            LinearLayout.LayoutParams mediaLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, targetMaxMediaH);
            // The panel has a fixed height of targetMaxMediaH, so the image or video is fitted
            // into it and the text area below gets the rest.
            mediaLp.bottomMargin = (int) (12 * density);
            mediaContainer.setLayoutParams(mediaLp);

            // Progress indicator wrapper
            LinearLayout downloadProgressContainer = new LinearLayout(activity);
            downloadProgressContainer.setOrientation(LinearLayout.VERTICAL);
            downloadProgressContainer.setGravity(Gravity.CENTER);
            FrameLayout.LayoutParams dpcLp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            downloadProgressContainer.setLayoutParams(dpcLp);

            // Custom circular progress loader
            int circleSize = (int) (85 * density);
            RelativeLayout circleWrapper = new RelativeLayout(activity);
            LinearLayout.LayoutParams cwLp = new LinearLayout.LayoutParams(
                    circleSize, circleSize);
            circleWrapper.setLayoutParams(cwLp);

            final ImageView ivProgressCircle = new ImageView(activity);
            ivProgressCircle.setLayoutParams(new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            
            // Thick blue progress arc
            final BlueCircularProgressDrawable progressDrawable = new BlueCircularProgressDrawable(density);
            // The same drawable instance is updated from the download task through runOnUiThread,
            // so all progress changes run on the UI thread.
            ivProgressCircle.setImageDrawable(progressDrawable);
            circleWrapper.addView(ivProgressCircle);

            // Progress percentage text
            final TextView tvPercent = new TextView(activity);
            // The label starts at 0% and changes only when the percentage moves, or jumps to 100%
            // for a cached file.
            tvPercent.setText("0%");
            tvPercent.setTextColor(Color.parseColor("#0070F3"));
            tvPercent.setTextSize(16);
            tvPercent.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
            RelativeLayout.LayoutParams tvpLp = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            tvpLp.addRule(RelativeLayout.CENTER_IN_PARENT);
            tvPercent.setLayoutParams(tvpLp);
            circleWrapper.addView(tvPercent);
            
            downloadProgressContainer.addView(circleWrapper);

            // Status caption text
            TextView tvStatusText = new TextView(activity);
            tvStatusText.setText("Downloading announcement media, please wait...");
            tvStatusText.setTextColor(Color.parseColor("#0070F3"));
            tvStatusText.setTextSize(13);
            tvStatusText.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
            tvStatusText.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams stLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            stLp.topMargin = (int) (14 * density);
            tvStatusText.setLayoutParams(stLp);
            downloadProgressContainer.addView(tvStatusText);

            // The overlay is the first child of the FrameLayout, so the image or texture added
            // later stacks over it once the overlay is set to GONE.
            mediaContainer.addView(downloadProgressContainer);
            layout.addView(mediaContainer);

            // Download the media file on the background executor
            downloadExecutor.submit(() -> {
                // The task runs on the single shared executor, so downloads for successive dialogs
                // run one after another in submit order.
                try {
                    File mediaDir = activity.getCacheDir();
                    // The name joins the announcement id and the server filename, so the same pair
                    // reuses one cache entry across app runs.
                    File mediaFile = new File(mediaDir, "ann_" + item.id + "_" + item.mediaFilename);
                    // Canonical paths resolve ".." and symbolic links, so an id or filename such
                    // as "../x" that climbs out of the cache directory is rejected before any file
                    // is written.
                    String mediaDirPath = mediaDir.getCanonicalPath();
                    // The trailing separator matters. Without it, a cache directory "/a/cache"
                    // would also accept "/a/cache2/f", because that string starts with "/a/cache".
                    if (!mediaDirPath.endsWith(File.separator)) {
                        mediaDirPath = mediaDirPath + File.separator;
                    }
                    if (!mediaFile.getCanonicalPath().startsWith(mediaDirPath)) {
                        throw new IOException("Media path outside cache directory: " + mediaFile.getName());
                    }
                    
                    // Check cached existence
                    if (mediaFile.exists() && mediaFile.length() > 0) {
                        // Fully cached local file, set 100% instantly.
                        activity.runOnUiThread(() -> {
                            // A cached file skips the network entirely; the overlay is hidden a
                            // moment later by the common render step below.
                            progressDrawable.setProgress(1.0f);
                            tvPercent.setText("100%");
                        });
                    } else {
                        // Perform Download with streaming progress
                        Request req = new Request.Builder().url(item.mediaUrl).build();
                        // Written beside the target and renamed once complete, so a cut download is never taken as cached.
                        File partFile = new File(mediaFile.getPath() + ".part");
                        // try-with-resources closes the response even when the body copy throws. A
                        // failed status writes nothing, so the existence check below finds no file
                        // and hides the overlay.
                        try (Response resp = NetworkHelper.getSecureOkHttpClient().newCall(req).execute()) {
                        
                        if (resp.isSuccessful() && resp.body() != null) {
                            // contentLength is -1 when the server sends no length. In that case
                            // the percentage block never runs and the ring stays at 0% until the
                            // media appears.
                            long totalBytes = resp.body().contentLength();
                            try (java.io.InputStream is = resp.body().byteStream();
                                 java.io.FileOutputStream fos = new java.io.FileOutputStream(partFile)) {

                            // Copies the body in 8 KB chunks, so memory use stays flat however
                            // large the media is.
                            byte[] buffer = new byte[8192];
                            int read;
                            long downloadedBytes = 0;
                            int lastPercent = 0;

                            while ((read = is.read(buffer)) != -1) {
                                fos.write(buffer, 0, read);
                                downloadedBytes += read;

                                if (totalBytes > 0) {
                                    // The product is computed in long before dividing. For example
                                    // 4,096 of 10,000 bytes gives 40, and downloadedBytes * 100
                                    // does not overflow for large files.
                                    int currentPercent = (int) ((downloadedBytes * 100) / totalBytes);
                                    // Update progress only when the percentage changes
                                    if (currentPercent != lastPercent) {
                                        // Updates are posted only when the whole percent changes,
                                        // so at most about 100 UI updates are posted per download
                                        // instead of one per chunk.
                                        lastPercent = currentPercent;
                                        // Update UI Thread
                                        final int fPercent = currentPercent;
                                        activity.runOnUiThread(() -> {
                                            progressDrawable.setProgress(fPercent / 100.0f);
                                            tvPercent.setText(fPercent + "%");
                                        });
                                    }
                                }
                            }
                            // The flush happens before the stream is closed by try-with-resources,
                            // so the complete bytes are on disk before the rename.
                            fos.flush();
                            }
                            // The rename runs only after both streams are closed and the copy loop
                            // reached end of stream. An exception mid-copy skips it and leaves
                            // only the .part file.
                            partFile.renameTo(mediaFile);
                        }
                        }
                    }

                    // Check if the downloaded file exists and is not empty
                    if (mediaFile.exists() && mediaFile.length() > 0) {
                        // Render on UI thread
                        activity.runOnUiThread(() -> {
                            // Hide Circular Progress Overlay
                            downloadProgressContainer.setVisibility(View.GONE);

                            // Rendering happens on the UI thread because it creates views. The
                            // checks use the mediaType stored on the item, uppercased at parse
                            // time.
                            if ("IMAGE".equalsIgnoreCase(item.mediaType)) {
                                ImageView ivImage = new ImageView(activity);
                                ivImage.setLayoutParams(new FrameLayout.LayoutParams(
                                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                                ivImage.setScaleType(ImageView.ScaleType.FIT_CENTER);

                                // Decode efficiently using memory-safe scaling factors
                                BitmapFactory.Options options = new BitmapFactory.Options();
                                // The first decode only reads the image size into options, without
                                // allocating pixels, so the sample size can be chosen first.
                                options.inJustDecodeBounds = true;
                                BitmapFactory.decodeFile(mediaFile.getAbsolutePath(), options);

                                // Safe target scale of container sizes
                                options.inSampleSize = MemorySafetyChecker.calculateInSampleSize(options, screenW, targetMaxMediaH);
                                // The second decode allocates the scaled bitmap. RGB_565 stores no
                                // alpha channel, so transparent areas of the image render opaque.
                                options.inJustDecodeBounds = false;
                                options.inPreferredConfig = Bitmap.Config.RGB_565; // 50% Less Memory Consumption

                                Bitmap bmp = BitmapFactory.decodeFile(mediaFile.getAbsolutePath(), options);
                                // A null result, for example from a file that is not a decodable
                                // image, adds no view; the overlay is already hidden, so the panel
                                // stays empty.
                                if (bmp != null) {
                                    // Stored so the dismiss listener can recycle the bitmap when
                                    // the dialog closes.
                                    imageBitmapHolder[0] = bmp;
                                    ivImage.setImageBitmap(bmp);
                                    mediaContainer.addView(ivImage);
                                }
                            } else if ("VIDEO".equalsIgnoreCase(item.mediaType)) {
                                // A TextureView is used so the video composes inside the dialog's
                                // view tree; playback can only start once its surface exists,
                                // hence the listener.
                                TextureView tvVideo = new TextureView(activity);
                                tvVideo.setLayoutParams(new FrameLayout.LayoutParams(
                                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                                mediaContainer.addView(tvVideo);

                                tvVideo.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                                    @Override
                                    public void onSurfaceTextureAvailable(SurfaceTexture st, int w, int h) {
                                        // The Surface wraps the view's SurfaceTexture and is kept
                                        // in the holder, so both the destroy callback and the
                                        // dismiss listener can release it.
                                        surfaceHolder[0] = new Surface(st);
                                        try {
                                            mediaPlayerHolder[0] = new MediaPlayer();
                                            mediaPlayerHolder[0].setDataSource(mediaFile.getAbsolutePath());
                                            mediaPlayerHolder[0].setSurface(surfaceHolder[0]);
                                            mediaPlayerHolder[0].setAudioStreamType(AudioManager.STREAM_MUSIC);
                                            // The clip loops until the dialog is dismissed, when
                                            // the listener stops and releases the player.
                                            mediaPlayerHolder[0].setLooping(true);
                                            // Video width and height are known only after
                                            // preparation, so the aspect correction and start both
                                            // wait for this callback.
                                            mediaPlayerHolder[0].setOnPreparedListener(mp -> {
                                                adjustTextureViewAspect(tvVideo, mp.getVideoWidth(), mp.getVideoHeight());
                                                mp.start();
                                            });
                                            // prepareAsync keeps file probing off the UI thread;
                                            // errors thrown while configuring the player are
                                            // logged and leave the panel blank.
                                            mediaPlayerHolder[0].prepareAsync();
                                        } catch (Throwable t) {
                                            Log.e(TAG, "Video preview error: " + t.getMessage());
                                        }
                                    }

                                    @Override
                                    public void onSurfaceTextureSizeChanged(SurfaceTexture st, int w, int h) {}

                                    @Override
                                    public boolean onSurfaceTextureDestroyed(SurfaceTexture st) {
                                        // The player is detached from the surface first, so it
                                        // does not render into a surface that is about to be
                                        // released.
                                        if (mediaPlayerHolder[0] != null) {
                                            try {
                                                mediaPlayerHolder[0].setSurface(null);
                                            } catch (Throwable t) {}
                                        }
                                        if (surfaceHolder[0] != null) {
                                            try { surfaceHolder[0].release(); } catch (Throwable t) {}
                                            surfaceHolder[0] = null;
                                        }
                                        // Returning true tells TextureView to release the
                                        // SurfaceTexture itself once this callback returns.
                                        return true;
                                    }

                                    @Override
                                    public void onSurfaceTextureUpdated(SurfaceTexture st) {}
                                });
                            }
                        });
                    } else {
                        // Errored or file empty: Hide container completely
                        activity.runOnUiThread(() -> downloadProgressContainer.setVisibility(View.GONE));
                    }
                } catch (Throwable t) {
                    // Any failure in the task, including the path check, hides the overlay so the
                    // panel does not show a spinner forever.
                    Log.w(TAG, "Load announcement media error: " + t.getMessage());
                    activity.runOnUiThread(() -> downloadProgressContainer.setVisibility(View.GONE));
                }
            });
        }

        // ── 6. Rich text announcement content box ─────────────────────────────
        ScrollView sv = new ScrollView(activity);
        // The scroll view wraps the body so long announcements scroll inside the fixed-height
        // dialog instead of pushing the OK button off screen.
        sv.setVerticalScrollBarEnabled(true);
        LinearLayout.LayoutParams svLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f); // weight 1.0 takes the leftover height
        svLp.bottomMargin = (int) (16 * density);
        sv.setLayoutParams(svLp);

        // Size 15 matches the default body size that mapFontSizeToDp returns for size 3, so
        // unsized text and size-3 text look alike.
        TextView tvContent = new TextView(activity);
        tvContent.setTextSize(15);
        tvContent.setLineSpacing(0f, 1.25f);
        tvContent.setTextColor(Color.parseColor("#E2E8F0"));
        
        // Font sizes, colors and faces come from the parser; links are layered on top in the steps
        // below.
        Spanned richSpanned = parseRichAnnouncementHtml(activity, item.contentHtml);
        SpannableStringBuilder ssb = new SpannableStringBuilder(richSpanned);
        // WEB_URLS finds text that looks like a web address and attaches URLSpans to it in place.
        Linkify.addLinks(ssb, Linkify.WEB_URLS);

        // Always link the service home page, even where Linkify left it unlinked
        String targetLink = "https://announcements.example";
        // A plain-text snapshot is enough because adding spans never changes the characters, so
        // indices in the snapshot stay valid for the builder.
        String plainText = ssb.toString();
        int searchIdx = plainText.indexOf(targetLink);
        while (searchIdx != -1) {
            int end = searchIdx + targetLink.length();
            URLSpan[] existingSpans = ssb.getSpans(searchIdx, end, URLSpan.class);
            // A range that Linkify already covered, even partly, is left alone, so the same text
            // never carries two URLSpans.
            if (existingSpans.length == 0) {
                // Add custom URL span here
                ssb.setSpan(new URLSpan(targetLink), searchIdx, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            // The search resumes after the current match, so back-to-back occurrences are each
            // linked and the loop always ends.
            searchIdx = plainText.indexOf(targetLink, end);
        }

        // Replace URL spans with styled clickable spans that open the browser
        URLSpan[] urls = ssb.getSpans(0, ssb.length(), URLSpan.class);
        // getSpans returns an array copy, so spans can be removed from the builder while iterating
        // over it.
        for (URLSpan span : urls) {
            int start = ssb.getSpanStart(span);
            int end = ssb.getSpanEnd(span);
            // The original start, end and flags are reused, so the clickable span covers exactly
            // the text the URLSpan did.
            int flags = ssb.getSpanFlags(span);
            final String url = span.getURL();
            ssb.removeSpan(span);
            ssb.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    try {
                        // Mark the app as switching to an external activity
                        ChatActivity.isExternalIntentActive = true;
                        MainActivity.isSwitchingActivity = true;
                        MainActivity.mustForceLoginOnResume = false;
                        
                        String finalUrl = url;
                        if (!finalUrl.startsWith("http://") && !finalUrl.startsWith("https://")) {
                            finalUrl = "https://" + finalUrl;
                        }
                        
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(finalUrl));
                        // The new-task flag lets the browser open as its own task instead of
                        // inside this app's back stack.
                        browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        activity.startActivity(browserIntent);
                    } catch (Throwable t) {
                        // Covers a missing browser or a malformed URI; the message shows the
                        // exception text.
                        GlassDialog.showTransientInfo(activity, "Cannot open browser: " + t.getMessage());
                    }
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    // The base class applies the default link color and underline first; the lines
                    // below then override the color.
                    super.updateDrawState(ds);
                    // Cyan highlight for links
                    ds.setColor(Color.parseColor("#00D2C4"));
                    ds.setUnderlineText(true);
                }
            }, start, end, flags);
        }

        tvContent.setText(ssb);
        // LinkMovementMethod routes taps to the ClickableSpans; without it the links would draw
        // but never respond.
        tvContent.setMovementMethod(LinkMovementMethod.getInstance());
        tvContent.setLinksClickable(true);
        // A transparent highlight stops the tapped link from getting a colored background while
        // pressed.
        tvContent.setHighlightColor(Color.TRANSPARENT);
        tvContent.setClickable(true);
        tvContent.setFocusable(true);
        // Focus in touch mode is turned off, so the first tap on a link opens it instead of only
        // focusing the text view.
        tvContent.setFocusableInTouchMode(false);
        sv.addView(tvContent);
        layout.addView(sv);

        // ── 7. OK Interaction Confirm Button ────────────────────────────────
        Button btnOk = new Button(activity);
        btnOk.setText("OK");
        btnOk.setSingleLine(true);
        btnOk.setGravity(Gravity.CENTER);
        btnOk.setTextColor(Color.WHITE);
        btnOk.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));

        GradientDrawable btn3d = new GradientDrawable();
        btn3d.setShape(GradientDrawable.RECTANGLE);
        // Any corner radius of at least half the button's height gives fully round ends. At
        // density 3 the 44 dp button is 132 pixels tall and needs only 66.
        btn3d.setCornerRadius(1000); // Pill shape
        // Royal blue gradient
        btn3d.setColors(new int[]{
            Color.parseColor("#0070F3"), // sky cyber blue
            Color.parseColor("#0051B3")  // darker bottom glow
        });
        btn3d.setOrientation(GradientDrawable.Orientation.TOP_BOTTOM);
        btn3d.setStroke((int)(1.2f * density), Color.parseColor("#80FFFFFF")); // frosted accents
        btnOk.setBackground(btn3d);

        // Fixed at 140 by 44 dp; the layout's horizontal centering keeps the button in the middle.
        int btnW = (int) (140 * density);
        int btnH = (int) (44 * density);
        LinearLayout.LayoutParams btnLp = new LinearLayout.LayoutParams(btnW, btnH);
        btnOk.setLayoutParams(btnLp);
        // Dismiss fires the listener below, which frees media and, unless the activity was
        // destroyed, shows the next item in the queue.
        btnOk.setOnClickListener(v -> {
            dialog.dismiss();
        });
        layout.addView(btnOk);

        // If the activity is destroyed while the dialog is open, its window goes without a dismiss,
        // so the queue lock is released here and the dialog dismissed to free its media.
        final boolean[] activityDestroyedHolder = new boolean[]{false};
        // This runs on the UI thread for the activity lifecycle. Releasing the lock here lets a
        // later activity start a new queue, while the flag stops this queue from chaining on.
        final LifecycleEventObserver destroyObserver = (source, event) -> {
            if (event == Lifecycle.Event.ON_DESTROY) {
                activityDestroyedHolder[0] = true;
                isAnnouncementQueueRunning.set(false);
                // Dismissing here runs the same listener as the OK button, so media are freed; the
                // flag set above keeps it from showing the next item.
                dialog.dismiss();
            }
        };

        // Cleanup on dismiss
        dialog.setOnDismissListener(dialogInterface -> {
            // The observer is removed on every dismiss, so a closed dialog does not react when the
            // activity is later destroyed.
            activity.getLifecycle().removeObserver(destroyObserver);
            if (mediaPlayerHolder[0] != null) {
                try {
                    // stop is called only while playing, so a player still preparing or never
                    // started is not stopped; reset and release follow in that order either way.
                    if (mediaPlayerHolder[0].isPlaying()) {
                        mediaPlayerHolder[0].stop();
                    }
                    mediaPlayerHolder[0].setSurface(null);
                    mediaPlayerHolder[0].reset();
                    mediaPlayerHolder[0].release();
                } catch (Throwable t) {}
                mediaPlayerHolder[0] = null;
            }
            if (surfaceHolder[0] != null) {
                try { surfaceHolder[0].release(); } catch (Throwable t) {}
                surfaceHolder[0] = null;
            }
            // Recycling frees the pixel memory at once instead of waiting for garbage collection;
            // the isRecycled check keeps it from running twice.
            if (imageBitmapHolder[0] != null && !imageBitmapHolder[0].isRecycled()) {
                imageBitmapHolder[0].recycle();
                imageBitmapHolder[0] = null;
            }
            // Trigger dismissal callback to move to next queue item
            if (onDismissCallback != null && !activityDestroyedHolder[0]) {
                // This callback is displayNextAnnouncementInQueue, so each OK press advances the
                // queue by one item.
                onDismissCallback.run();
            }
        });

        // The window layout is set after the content so the fixed size applies to the dialog
        // window holding this layout.
        dialog.setContentView(layout);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // A transparent window background lets the rounded glass drawable show its corners
            // instead of a square frame.
            dialog.getWindow().setLayout(targetW, (int) (screenH * 0.75)); // 75% of screen height
        }

        // The observer is registered before show, so a destroy during or right after showing is
        // still seen.
        activity.getLifecycle().addObserver(destroyObserver);
        try {
            // A failure to show is swallowed, so an activity whose window is gone does not crash
            // here.
            dialog.show();
        } catch (Throwable t) {
            // Ignore failures when the window can no longer be shown
        }
    }

    /**
     * Custom SAX content handler that applies size, color, and face attributes of font tags as spans
     */
    public static class AnnouncementTagHandler implements Html.TagHandler, org.xml.sax.ContentHandler {

        /**
         * One marker per open font tag. sizeDp -1, a null color or a null face each mean that
         * attribute was absent or could not be parsed.
         */
        private static class FontMarker {
            int start;
            int sizeDp = -1;
            Integer color = null;
            String face = null;
        }

        /**
         * Used as a stack, so nested font tags close in reverse order and each span gets its own
         * tag's range.
         */
        private final ArrayDeque<FontMarker> fontStack = new ArrayDeque<>();
        /**
         * Every SAX event is forwarded to this original handler, so Html still builds its normal
         * text and spans; the wrapper only adds font spans around it.
         */
        private final org.xml.sax.ContentHandler parentHandler;
        private final Editable output;

        public AnnouncementTagHandler(org.xml.sax.ContentHandler parent, Editable output) {
            this.parentHandler = parent;
            this.output = output;
        }

        public static Html.TagHandler create(Editable output) {
            return null;
        }

        @Override
        public void handleTag(boolean opening, String tag, Editable output, org.xml.sax.XMLReader xmlReader) {
            // Unused
        }

        @Override
        public void startElement(String uri, String localName, String qName, org.xml.sax.Attributes atts) throws org.xml.sax.SAXException {
            // The local name is preferred and qName is the fallback, so the tag is recognised
            // whichever of the two the reader fills in.
            String tag = localName != null && !localName.isEmpty() ? localName : qName;
            if ("font".equalsIgnoreCase(tag)) {
                FontMarker marker = new FontMarker();
                // The start is taken before the event is forwarded, so it marks where the tag's
                // text will begin in the Editable.
                marker.start = output.length();

                // Parse Size attribute
                String sizeStr = atts.getValue("", "size");
                // Only a plain integer is accepted. For example "5" gives 22 dp, while "5px" or
                // "+x" throw and leave the size unset.
                if (sizeStr != null && !sizeStr.trim().isEmpty()) {
                    try {
                        int sNum = Integer.parseInt(sizeStr.trim());
                        marker.sizeDp = mapFontSizeToDp(sNum);
                    } catch (Exception e) {}
                }

                // Parse Color attribute
                String colorStr = atts.getValue("", "color");
                if (colorStr != null && !colorStr.trim().isEmpty()) {
                    try {
                        // parseColor accepts hex forms and the color names Android knows; anything
                        // else throws and is ignored, so no color span is added.
                        marker.color = Color.parseColor(colorStr.trim());
                    } catch (Exception e) {}
                }

                // Parse Face attribute
                String faceStr = atts.getValue("", "face");
                if (faceStr != null && !faceStr.trim().isEmpty()) {
                    marker.face = faceStr.trim();
                }

                // The marker is pushed even when no attribute parsed, so closing tags still pop
                // the matching entry.
                fontStack.push(marker);
            }
            // Forwarding after the marker is set means the original handler's own processing of
            // this tag follows.
            parentHandler.startElement(uri, localName, qName, atts);
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws org.xml.sax.SAXException {
            // The original handler runs first, so any text or spans it writes when the tag closes
            // are included in the range measured next.
            parentHandler.endElement(uri, localName, qName);
            String tag = localName != null && !localName.isEmpty() ? localName : qName;
            if ("font".equalsIgnoreCase(tag)) {
                // A closing font tag with no open marker is ignored instead of throwing.
                if (!fontStack.isEmpty()) {
                    FontMarker marker = fontStack.pop();
                    int end = output.length();
                    // A tag with no text between its ends adds no spans, since an empty range
                    // would style nothing.
                    if (end > marker.start) {
                        if (marker.sizeDp > 0) {
                            // Each attribute gets its own span over the same range. For example
                            // "<font size='6' color='red'>Hi</font>" gets a 26 dp size span and a
                            // color span over "Hi".
                            output.setSpan(new AbsoluteSizeSpan(marker.sizeDp, true),
                                           marker.start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                        if (marker.color != null) {
                            output.setSpan(new ForegroundColorSpan(marker.color),
                                           marker.start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                        if (marker.face != null && !marker.face.isEmpty()) {
                            output.setSpan(new TypefaceSpan(marker.face),
                                           marker.start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    }
                }
            }
        }

        @Override
        public void characters(char[] ch, int start, int length) throws org.xml.sax.SAXException {
            // Text events are passed through unchanged; the Editable grows here, and the font
            // markers measure that growth.
            parentHandler.characters(ch, start, length);
        }

        @Override
        public void startDocument() throws org.xml.sax.SAXException {
            parentHandler.startDocument();
        }

        @Override
        public void endDocument() throws org.xml.sax.SAXException {
            parentHandler.endDocument();
        }

        @Override
        public void startPrefixMapping(String prefix, String uri) throws org.xml.sax.SAXException {
            parentHandler.startPrefixMapping(prefix, uri);
        }

        @Override
        public void endPrefixMapping(String prefix) throws org.xml.sax.SAXException {
            parentHandler.endPrefixMapping(prefix);
        }

        @Override
        public void ignorableWhitespace(char[] ch, int start, int length) throws org.xml.sax.SAXException {
            parentHandler.ignorableWhitespace(ch, start, length);
        }

        @Override
        public void processingInstruction(String target, String data) throws org.xml.sax.SAXException {
            parentHandler.processingInstruction(target, data);
        }

        @Override
        public void skippedEntity(String name) throws org.xml.sax.SAXException {
            parentHandler.skippedEntity(name);
        }

        @Override
        public void setDocumentLocator(org.xml.sax.Locator locator) {
            parentHandler.setDocumentLocator(locator);
        }
    }

    /**
     * Scales the TextureView content so the video keeps its aspect ratio
     */
    private static void adjustTextureViewAspect(TextureView textureView, int videoWidth, int videoHeight) {
        // Bad dimensions from the player leave the default transform, so the video simply fills
        // the view.
        if (textureView == null || videoWidth <= 0 || videoHeight <= 0) return;

        int viewWidth = textureView.getWidth();
        int viewHeight = textureView.getHeight();
        // A view not yet laid out has a zero size; the method then returns and the video stays
        // stretched to fill the view.
        if (viewWidth <= 0 || viewHeight <= 0) return;

        float viewAspect = (float) viewWidth / viewHeight;
        float videoAspect = (float) videoWidth / videoHeight;

        float scaleX = 1.0f;
        float scaleY = 1.0f;

        // For a 1000x500 view (aspect 2.0) and a 1920x1080 video (aspect about 1.78), scaleX
        // becomes about 0.89. The picture then fills the full height and about 889 pixels of the
        // width.
        if (videoAspect > viewAspect) {
            // Video is wider than the view: shrink the height
            scaleY = viewAspect / videoAspect;
        } else {
            // Video is narrower than the view: shrink the width
            scaleX = videoAspect / viewAspect;
        }

        Matrix matrix = new Matrix();
        // Scaling about the view's center keeps the video centered, with equal empty bands on both
        // sides of the shrunken axis.
        matrix.setScale(scaleX, scaleY, viewWidth / 2f, viewHeight / 2f);
        textureView.setTransform(matrix);
        textureView.invalidate();
    }

    /**
     * Circular progress arc drawing the download percentage as a blue sweep.
     */
    public static class BlueCircularProgressDrawable extends Drawable {
        /**
         * Always kept between 0 and 1 by setProgress and read by draw to size the sweep.
         */
        private float progress = 0.0f; // 0.0f to 1.0f
        private final Paint pTrack;
        private final Paint pProgress;
        private final RectF rect = new RectF();
        private final float density;

        public BlueCircularProgressDrawable(float density) {
            this.density = density;
            pTrack = new Paint(Paint.ANTI_ALIAS_FLAG);
            pTrack.setColor(Color.parseColor("#330070F3")); // faded blue track
            pTrack.setStyle(Paint.Style.STROKE);
            // Track and progress use the same 5.5 dp width so the blue arc covers the faded track
            // exactly.
            pTrack.setStrokeWidth(5.5f * density);

            pProgress = new Paint(Paint.ANTI_ALIAS_FLAG);
            pProgress.setColor(Color.parseColor("#0070F3")); // Bright blue
            pProgress.setStyle(Paint.Style.STROKE);
            pProgress.setStrokeWidth(5.5f * density); // Thick strokes
            pProgress.setStrokeCap(Paint.Cap.ROUND);
        }

        public void setProgress(float p) {
            // Out-of-range values are clamped, so 1.3 draws a full circle and -0.2 draws no arc,
            // and the drawable is asked to redraw.
            this.progress = Math.max(0f, Math.min(1f, p));
            invalidateSelf();
        }

        @Override
        public void draw(@NonNull Canvas canvas) {
            Rect b = getBounds();
            if (b.width() <= 0 || b.height() <= 0) return;

            // The stroke is centered on the arc path, so insetting by 4 dp keeps the 5.5 dp
            // stroke, which reaches 2.75 dp out, inside the bounds.
            float margin = 4.0f * density;
            rect.set(b.left + margin, b.top + margin, b.right - margin, b.bottom - margin);

            // start from top (-90 degrees)
            canvas.drawArc(rect, -90f, 360f, false, pTrack);
            if (progress > 0f) {
                // The sweep is clockwise from the top. For example a progress of 0.25 draws 90
                // degrees, ending at the right side of the circle.
                canvas.drawArc(rect, -90f, progress * 360f, false, pProgress);
            }
        }

        @Override
        public void setAlpha(int alpha) {
            // Alpha is applied to both paints, so the track and the arc fade together.
            pTrack.setAlpha(alpha);
            pProgress.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(@Nullable android.graphics.ColorFilter colorFilter) {
            pTrack.setColorFilter(colorFilter);
            // The filter is applied to both paints so tinting affects the whole ring.
            pProgress.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }
}
