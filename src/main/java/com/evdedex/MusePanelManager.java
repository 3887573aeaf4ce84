/*
 * Builds and keeps current the "Muses" status panel. A single background executor gathers the
 * user's own active statuses and those of unblocked friends, then the UI thread builds a ListView
 * adapter whose cards show an avatar, a name and a horizontal strip of slide thumbnails.
 * Thumbnails are decoded on a separate three-thread pool and cached in memory. Static maps keyed
 * by "<raw peer UUID>_<created_at>" carry render and download progress, which the cards read to
 * draw progress rings. Tapping a slide opens the status viewer when the file is local, or a
 * full-screen dialog that polls the download until the file validates, while a 25-second handler
 * loop reruns expiry cleanup and rebuilds the list as long as the Muse layout is showing.
 */
package com.evdedex;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class MusePanelManager {
    private static final String TAG = "MusePanelManager";

    // Thumbnail cache and background executors
    private static final ConcurrentHashMap<String, Bitmap> thumbCache = new ConcurrentHashMap<>();
    /**
     * Three worker threads let up to three thumbnails decode in parallel. Because this pool is
     * separate from museBgExecutor, thumbnail decoding never queues behind list building or
     * download polling.
     */
    private static final ExecutorService thumbExecutor = Executors.newFixedThreadPool(3);
    /**
     * Being single-threaded, this executor runs list building, unseen recalculation, expiry
     * cleanup and the download polling loop one at a time in submission order. Any task submitted
     * while a polling loop is running (up to 1800 ticks of 60 ms, about 108 s) waits until that
     * loop returns.
     */
    private static final ExecutorService museBgExecutor = Executors.newSingleThreadExecutor();

    // Progress and state maps keyed by slide
    public static final ConcurrentHashMap<String, Integer> activeDownloadProgressMap = new ConcurrentHashMap<>();
    /**
     * Only read and removed here. The presence of a key marks the slide as being rendered locally:
     * its card shows a ring with the stored percentage and a tap shows the "being prepared" dialog
     * instead of opening it.
     */
    public static final ConcurrentHashMap<String, Integer> activeRenderProgressMap = new ConcurrentHashMap<>();
    /**
     * A TRUE value marks a peer's slide as still rendering on the peer side. It is consulted only
     * when a slide that is not yet downloaded is tapped, and it is cleared once the slide file is
     * local or the payload reports "is_rendering":false.
     */
    public static final ConcurrentHashMap<String, Boolean> peerStatusRenderingMap = new ConcurrentHashMap<>();
    /**
     * Entries are only removed in this class, whenever a slide turns out to be downloaded or its
     * download dialog closes.
     */
    public static final ConcurrentHashMap<String, Boolean> inFlightDownloadMap = new ConcurrentHashMap<>();

    /**
     * The most recently built adapter. The download loop calls notifyDataSetChanged on it so card
     * rings follow progress; each renderMuses call replaces it.
     */
    private static BaseAdapter activeMusesAdapter = null;
    /**
     * The watcher currently attached to the search box. It is removed before a new one is added,
     * so rebuilding the list does not stack watchers that filter older lists.
     */
    private static TextWatcher activeSearchWatcher = null;

    // Periodic expiry refresh loop
    private static final Handler expiryTimerHandler = new Handler(Looper.getMainLooper());
    /**
     * Null whenever no expiry loop is scheduled; startPeriodicExpiryCheck and
     * stopPeriodicExpiryCheck are the only writers.
     */
    private static Runnable expiryTimerRunnable = null;

    /**
     * Any file under 2048 bytes is rejected outright. Images (hasVideo false and a name not ending
     * in .mp4) pass when a bounds-only decode reports positive width and height, which reads the
     * header without allocating pixels. Everything else must report a positive duration through
     * MediaMetadataRetriever. If the retriever throws, or the duration is not a number, size alone
     * decides: a 5000-byte clip fails and a 10000-byte clip passes the 8192-byte fallback.
     */
    public static boolean isValidSlideFile(File f, boolean hasVideo) {
        if (f == null || !f.exists() || f.length() < 2048) return false;
        // A .mp4 name sends the file down the video path even when the caller passed hasVideo
        // false.
        if (!hasVideo && !f.getName().toLowerCase().endsWith(".mp4")) {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(f.getAbsolutePath(), opts);
            return opts.outWidth > 0 && opts.outHeight > 0;
        } else {
            // Declared outside the try so the finally block can release it even when setDataSource
            // throws.
            MediaMetadataRetriever retriever = null;
            try {
                retriever = new MediaMetadataRetriever();
                retriever.setDataSource(f.getAbsolutePath());
                String durStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                // A non-numeric duration makes parseLong throw, which lands in the catch and falls
                // back to the size test.
                return durStr != null && Long.parseLong(durStr) > 0;
            } catch (Throwable e) {
                return f.length() > 8192;
            } finally {
                if (retriever != null) {
                    try { retriever.release(); } catch (Throwable ignored) {}
                }
            }
        }
    }

    /**
     * Works in two steps: it draws an opaque rounded rectangle as a mask, then draws the source
     * with SRC_IN so source pixels survive only where the mask was painted. This leaves the
     * corners transparent. Returns null for a null or recycled input, and returns the input object
     * itself if anything fails, such as running out of memory. Callers therefore compare
     * identities before recycling (see loadMuseThumbnailAsync).
     */
    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, float cornerRadius) {
        if (bitmap == null || bitmap.isRecycled()) return null;
        try {
            // ARGB_8888 is needed because the transparent corners require an alpha channel, even
            // when the source is RGB_565.
            Bitmap output = Bitmap.createBitmap(
                bitmap.getWidth(),
                bitmap.getHeight(),
                Bitmap.Config.ARGB_8888
            );
            Canvas canvas = new Canvas(output);
            final Paint paint = new Paint();
            final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            final RectF rectF = new RectF(rect);
            paint.setAntiAlias(true);
            // Only the mask's alpha matters under SRC_IN. An opaque colour keeps the source pixels
            // fully visible inside the rounded shape.
            paint.setColor(0xFF424242);
            // Starts from fully transparent pixels, so everything outside the rounded rectangle
            // stays see-through.
            canvas.drawARGB(0, 0, 0, 0);
            canvas.drawRoundRect(rectF, cornerRadius, cornerRadius, paint);
            // SRC_IN keeps the destination's coverage and takes its colour from the bitmap drawn
            // next.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(bitmap, rect, rect, paint);
            return output;
        } catch (Throwable t) {
            return bitmap;
        }
    }

    /**
     * Shows a notice, with no action attached, saying the named peer's status is still being
     * prepared. A null or blank peer name falls back to "Peer Friend". The name is trimmed and
     * wrapped in bold markup inside the message text.
     */
    public static void showMusePreparingDialog(Context ctx, String peerName) {
        if (ctx == null) return;
        String safeName = (peerName != null && !peerName.trim().isEmpty()) ? peerName.trim() : "Peer Friend";
        String message = "<b>" + safeName + "</b>'s status is currently being prepared and rendered.<br/><br/>Please wait a moment and try opening again.";
        GlassDialog.show(ctx, "Status Being Prepared", message, null, false, true, (yes, input) -> {});
    }

    /**
     * Cancels any existing loop first, so at most one chain is pending, and schedules the first
     * run 25 s later. Each run hands cleanup, unseen recalculation and a rebuild to the background
     * executor, then reposts itself. Because the rebuild calls renderMuses, which calls this
     * method again, the pending repost is removed and a fresh runnable is scheduled 25 s after
     * each rebuild. When the activity is finishing or shows another layout, the run returns
     * without reposting and the chain ends until renderMuses is called again.
     */
    private static void startPeriodicExpiryCheck(MainActivity activity, LocalRepo localRepo) {
        stopPeriodicExpiryCheck();
        expiryTimerRunnable = new Runnable() {
            @Override
            public void run() {
                if (activity == null || activity.isFinishing() || activity.currentLayoutId != R.layout.layout_muse) return;
                // recalculateUnseenMuses submits its own task to the same single-thread executor,
                // so that task runs only after this one finishes.
                museBgExecutor.submit(() -> {
                    localRepo.cleanExpiredStatusesCaller();
                    recalculateUnseenMuses(activity, localRepo);
                    activity.runOnUiThread(() -> {
                        // Checked again on the UI thread, since the user may have left the Muse
                        // layout while the background work ran.
                        if (activity != null && !activity.isFinishing() && activity.currentLayoutId == R.layout.layout_muse) {
                            renderMuses(activity, localRepo);
                        }
                    });
                });
                expiryTimerHandler.postDelayed(this, 25000); // Refresh every 25 seconds
            }
        };
        expiryTimerHandler.postDelayed(expiryTimerRunnable, 25000);
    }

    /**
     * Does nothing when no loop is scheduled. Otherwise it removes the pending post, which ends
     * the chain because a run that never executes cannot repost itself.
     */
    public static void stopPeriodicExpiryCheck() {
        if (expiryTimerRunnable != null) {
            expiryTimerHandler.removeCallbacks(expiryTimerRunnable);
            expiryTimerRunnable = null;
        }
    }

    public static void copyMuseLayersToDownloads(File fVid, File fAud, File fImg) {
    }

    /**
     * Every caller shown here calls this on the UI thread, since it sets the title and looks up
     * views directly. It first finds the list by resource name: "lv_muse_updates", falling back to
     * "lv_contacts", each looked up inside the panel container when there is one. If neither
     * exists it returns without cleanup or a timer. Otherwise it cleans expired statuses, restarts
     * the expiry loop, groups statuses on the background executor, and finally builds and attaches
     * the adapter and search watcher on the UI thread.
     */
    public static void renderMuses(MainActivity activity, LocalRepo localRepo) {
        if (activity == null || activity.isFinishing()) return;
        FrameLayout container = activity.activityPanelContainer;
        // getIdentifier returns 0 for an unknown name, which is why each lookup is guarded by a
        // non-zero check.
        int resIdLvMuses = activity.getResources().getIdentifier("lv_muse_updates", "id", activity.getPackageName());
        ListView lv = (container != null && resIdLvMuses != 0) ? container.findViewById(resIdLvMuses) : (resIdLvMuses != 0 ? activity.findViewById(resIdLvMuses) : null);

        if (lv == null) {
            int resIdLvContacts = activity.getResources().getIdentifier("lv_contacts", "id", activity.getPackageName());
            if (resIdLvContacts != 0) lv = (ListView) (container != null ? container.findViewById(resIdLvContacts) : activity.findViewById(resIdLvContacts));
        }
        if (lv == null) return;

        activity.setFloatingTitle("MUSES");

        // Clear expired trace right away before building layout cards!
        localRepo.cleanExpiredStatusesCaller();
        
        // Start live ticking expiration loop
        startPeriodicExpiryCheck(activity, localRepo);

        SharedPreferences prefs = activity.getSharedPreferences("ThemePrefs", Context.MODE_PRIVATE);
        boolean isDark = prefs.getBoolean("isDark", false);
            // Theme and display metrics are captured here, on the calling thread, and reused by
            // the background task and by every getView call.
            DisplayMetrics dm = activity.getResources().getDisplayMetrics();
            int screenWidth = dm.widthPixels;
            float density = dm.density;

            museBgExecutor.submit(() -> {
            final ArrayList<HashMap<String, Object>> masterMusesGrouped = new ArrayList<>();
            String myId = DeviceHelper.getDeviceID(activity);
            String myName = DeviceHelper.getDeviceName(activity);
            if (myName == null || myName.trim().isEmpty()) myName = "Me";

            // 1. MY OWN STATUSES (My Status Section)
            ArrayList<HashMap<String, String>> myActiveStats = localRepo.getActiveStatuses(myId);
            if (!myActiveStats.isEmpty()) {
                HashMap<String, Object> myItem = new HashMap<>();
                myItem.put("id", myId);
                myItem.put("name", "My Status (" + myName + ")");
                // The "phone" slot of the own card holds a count label: 1 slide gives "1 Active
                // Status" and 3 give "3 Active Statuses". The search filter also matches against
                // this text.
                myItem.put("phone", myActiveStats.size() + " Active Status" + (myActiveStats.size() > 1 ? "es" : ""));
                myItem.put("is_me", "1");
                myItem.put("slides", myActiveStats);
                masterMusesGrouped.add(myItem);
            }

            // 2. FRIENDS' STATUSES
            ArrayList<HashMap<String, String>> friends = localRepo.getAllContacts();
            if (friends != null) {
                for (HashMap<String, String> f : friends) {
                    if ("FRIEND".equals(f.get("type"))) {
                        String id = AppPanels.normalizeId(f.get("id"));
                        if (localRepo.isPeerBlocked(id)) continue;
                        ArrayList<HashMap<String, String>> activeStats = localRepo.getActiveStatuses(id);
                        if (activeStats == null || activeStats.isEmpty()) continue;

                        HashMap<String, Object> item = new HashMap<>();
                        item.put("id", id);
                        item.put("name", SecurityHelper.decrypt(f.get("name")));
                        item.put("phone", SecurityHelper.decrypt(f.get("phone")));
                        item.put("is_me", "0");
                        item.put("slides", activeStats);
                        masterMusesGrouped.add(item);
                    }
                }
            }

            // A separate working copy: the search watcher clears and refills this list, while
            // masterMusesGrouped keeps the full set to filter from.
            final ArrayList<HashMap<String, Object>> displayedMusesGrouped = new ArrayList<>(masterMusesGrouped);

            activity.runOnUiThread(() -> {
                try {
                    if (activity.isFinishing() || activity.isDestroyed()) return;
                    FrameLayout curContainer = activity.activityPanelContainer;
                    int resIdLvMusesInner = activity.getResources().getIdentifier("lv_muse_updates", "id", activity.getPackageName());
                    // The list is looked up again because the panel may have changed while the
                    // background grouping ran. The earlier lookup only decided whether to start at
                    // all.
                    ListView tempLv = (curContainer != null && resIdLvMusesInner != 0) ? curContainer.findViewById(resIdLvMusesInner) : (resIdLvMusesInner != 0 ? activity.findViewById(resIdLvMusesInner) : null);

                    if (tempLv == null) {
                        int resIdLvContactsInner = activity.getResources().getIdentifier("lv_contacts", "id", activity.getPackageName());
                        if (resIdLvContactsInner != 0) tempLv = (ListView) (curContainer != null ? curContainer.findViewById(resIdLvContactsInner) : activity.findViewById(resIdLvContactsInner));
                    }
                    if (tempLv == null) return;
                    final ListView finalLv = tempLv;

                    finalLv.setDivider(null);
                    // The divider drawable is removed but the divider height kept, so the 18dp
                    // becomes empty spacing between cards.
                    finalLv.setDividerHeight((int)(18 * density));

                    // Only queues background work and returns at once; the sidebar badge updates
                    // later.
                    recalculateUnseenMuses(activity, localRepo);

                    // Subtracts 28dp plus 30dp of horizontal padding and gives each thumbnail a
                    // fifth of the rest, never less than 56dp, at 1.55 times that height. For a
                    // 1080 px screen at density 3: 174 px of padding leaves 906, 906/5 = 181 beats
                    // the 168 px minimum, the height is 280 px and the corner radius is 30 px.
                    int horizontalPaddingTotal = (int)(28 * density) + (int)(30 * density);
                    int availableWidthForSlides = screenWidth - horizontalPaddingTotal;
                    int thumbWidthPx = Math.max((int)(56 * density), availableWidthForSlides / 5);
                    int thumbHeightPx = (int)(thumbWidthPx * 1.55f);
                    float cornerRadiusPx = 10.0f * density;

                    // getView ignores convertView and builds a new card tree on every call. No
                    // view state carries over between rows, and the avatar file is decoded again
                    // each time a row is bound; thumbnails come from thumbCache once loaded.
                    BaseAdapter adapter = new BaseAdapter() {
                        @Override public int getCount() { return displayedMusesGrouped.size(); }
                        @Override public Object getItem(int i) { return displayedMusesGrouped.get(i); }
                        // The id is the position, so it refers to a different card after the
                        // search filter changes the list.
                        @Override public long getItemId(int i) { return i; }

                        @Override
                        public View getView(int pos, View cv, ViewGroup parent) {
                            LinearLayout cardRoot = new LinearLayout(activity);
                            cardRoot.setOrientation(LinearLayout.VERTICAL);
                            cardRoot.setPadding((int)(14 * density), (int)(14 * density), (int)(14 * density), (int)(14 * density));

                            GradientDrawable glassCard = new GradientDrawable();
                            glassCard.setShape(GradientDrawable.RECTANGLE);
                            glassCard.setCornerRadius(14 * density);
                            glassCard.setColor(Color.parseColor(isDark ? "#15FFFFFF" : "#1F000000"));
                            glassCard.setStroke((int)(1.2f * density), Color.parseColor(isDark ? "#33FFFFFF" : "#33005BDB"));
                            cardRoot.setBackground(glassCard);

                            HashMap<String, Object> map = displayedMusesGrouped.get(pos);
                            String peerId = (String) map.get("id");
                            String nameStr = (String) map.get("name");
                            // is_me is stored as the string "1" or "0", not as a boolean.
                            boolean isMe = "1".equals(map.get("is_me"));
                            @SuppressWarnings("unchecked")
                            ArrayList<HashMap<String, String>> slides = (ArrayList<HashMap<String, String>>) map.get("slides");

                            LinearLayout topRow = new LinearLayout(activity);
                            topRow.setOrientation(LinearLayout.HORIZONTAL);
                            topRow.setGravity(Gravity.CENTER_VERTICAL);

                            ImageView ivAvatar = new ImageView(activity);
                            int avSize = (int)(42 * density);
                            ivAvatar.setLayoutParams(new LinearLayout.LayoutParams(avSize, avSize));
                            // This lowercased, trimmed raw ID names the peer's avatar and slide
                            // files and forms slide keys of the shape "<rawId>_<created_at>", the
                            // same shape the progress maps use.
                            String rawId = AppPanels.getRawStaticUUID(peerId).toLowerCase().trim();
                            File dest;
                            // The own avatar is profile.jpg, with profile.png used when the jpg is
                            // missing or empty. A peer's avatar is avatar_<rawId>.jpg.
                            if (isMe) {
                                dest = new File(activity.getFilesDir(), "profile.jpg");
                                if (!dest.exists() || dest.length() == 0) dest = new File(activity.getFilesDir(), "profile.png");
                            } else {
                                dest = new File(activity.getFilesDir(), "avatar_" + rawId + ".jpg");
                            }

                            if (dest.exists() && dest.length() > 0) {
                                Bitmap bmp = BitmapFactory.decodeFile(dest.getAbsolutePath());
                                if (bmp != null) ivAvatar.setImageBitmap(UIManager.getCircularBitmap(bmp));
                                else ivAvatar.setImageResource(android.R.drawable.sym_def_app_icon);
                            } else {
                                // A missing peer avatar shows the default icon and asks AppPanels
                                // to download into this same ImageView; no download is requested
                                // for the own avatar.
                                ivAvatar.setImageResource(android.R.drawable.sym_def_app_icon);
                                if (!isMe) AppPanels.downloadAvatar(activity, peerId, ivAvatar);
                            }

                            // The own card is always treated as online and gets a teal ring. Peers
                            // get green only when the status value is 1 and grey otherwise.
                            int isOnline = isMe ? 1 : AppPanels.getPeerOnlineStatus(peerId);
                            int colorVal = isMe ? Color.parseColor("#00D2C4") : Color.parseColor(isOnline == 1 ? "#10B981" : "#4B5563");
                            ivAvatar.setBackground(ThemeHelper.getDynamicGlowingBorder(activity, colorVal));
                            ivAvatar.setPadding((int)(3 * density), (int)(3 * density), (int)(3 * density), (int)(3 * density));
                            topRow.addView(ivAvatar);

                            LinearLayout textCol = new LinearLayout(activity);
                            textCol.setOrientation(LinearLayout.VERTICAL);
                            textCol.setPadding((int)(12 * density), 0, 0, 0);

                            TextView tvName = new TextView(activity);
                            tvName.setText(GroupManager.sanitizeDisplayText(nameStr));
                            tvName.setTextSize(15.0f);
                            tvName.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
                            tvName.setTextColor(isDark ? Color.WHITE : Color.parseColor("#0F172A"));
                            textCol.addView(tvName);

                            TextView tvSub = new TextView(activity);
                            // A null slides list counts as zero, which shows the "Tap to view
                            // status" text and leaves the strip empty.
                            int slideCount = slides != null ? slides.size() : 0;
                            tvSub.setText(slideCount > 0 ? slideCount + " Active Status" + (slideCount > 1 ? "es" : "") : "Tap to view status");
                            tvSub.setTextSize(11.0f);
                            tvSub.setTextColor(ThemeHelper.getDialogBodyTextColor(isDark));
                            textCol.addView(tvSub);

                            // Zero width with weight 1 makes the text column take all the width
                            // the avatar leaves in the row.
                            topRow.addView(textCol, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
                            cardRoot.addView(topRow);

                            HorizontalScrollView hScrollView = new HorizontalScrollView(activity);
                            hScrollView.setHorizontalScrollBarEnabled(false);
                            hScrollView.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
                            hScrollView.setPadding(0, (int)(10 * density), 0, (int)(4 * density));

                            LinearLayout slidesRow = new LinearLayout(activity);
                            slidesRow.setOrientation(LinearLayout.HORIZONTAL);
                            slidesRow.setGravity(Gravity.CENTER_VERTICAL);

                            if (slides != null && !slides.isEmpty()) {
                                for (int sIdx = 0; sIdx < slides.size(); sIdx++) {
                                    final int currentSlideIdx = sIdx;
                                    HashMap<String, String> slideData = slides.get(sIdx);
                                    String filePath = slideData.get("local_file_path");
                                    String vidPath = slideData.get("video_path");
                                    String createdAt = slideData.get("created_at");
                                    String slidePayload = slideData.get("payload");
                                    // Must match the key format used by the progress maps and the
                                    // download dialog; otherwise the rings and the "preparing"
                                    // checks never find this slide.
                                    String slideKey = rawId + "_" + createdAt;

                                    // Any one signal marks the slide as video: has_video of "1" or
                                    // "true" (any case), a non-empty video_path, a local path
                                    // ending in .mp4, or a payload holding the [MUSE_VID] marker
                                    // or a JSON "has_video":true with or without a space. A slide
                                    // with only "has_video":"0" and a .jpg path stays an image.
                                    boolean hasVideoFlag = "1".equals(slideData.get("has_video")) || "true".equalsIgnoreCase(slideData.get("has_video"))
                                            || (vidPath != null && !vidPath.isEmpty()) || (filePath != null && filePath.toLowerCase().endsWith(".mp4"))
                                            || (slidePayload != null && (slidePayload.contains("[MUSE_VID]") || slidePayload.contains("\"has_video\":true") || slidePayload.contains("\"has_video\": true")));

                                    FrameLayout thumbFrame = new FrameLayout(activity);
                                    LinearLayout.LayoutParams fLp = new LinearLayout.LayoutParams(thumbWidthPx, thumbHeightPx);
                                    fLp.setMargins((int)(3 * density), 0, (int)(3 * density), 0);
                                    thumbFrame.setLayoutParams(fLp);

                                    GradientDrawable cardBorder = new GradientDrawable();
                                    cardBorder.setShape(GradientDrawable.RECTANGLE);
                                    cardBorder.setCornerRadius(cornerRadiusPx);
                                    cardBorder.setStroke((int)(1.5f * density), Color.parseColor("#00D2C4"));
                                    cardBorder.setColor(Color.parseColor("#26000000"));
                                    thumbFrame.setBackground(cardBorder);

                                    ImageView ivThumb = new ImageView(activity);
                                    ivThumb.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                                    ivThumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                    thumbFrame.addView(ivThumb);

                                    // A 34dp progress ring sits in the thumbnail's top-right
                                    // corner, hidden unless this slide is rendering or
                                    // downloading.
                                    int progressSizePx = (int)(34 * density);
                                    RelativeLayout progressContainer = new RelativeLayout(activity);
                                    FrameLayout.LayoutParams pLp = new FrameLayout.LayoutParams(progressSizePx, progressSizePx);
                                    pLp.gravity = Gravity.TOP | Gravity.RIGHT;
                                    pLp.setMargins(0, (int)(4 * density), (int)(4 * density), 0);
                                    progressContainer.setLayoutParams(pLp);

                                    ImageView ivProgCircle = new ImageView(activity);
                                    ivProgCircle.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                                    progressContainer.addView(ivProgCircle);

                                    TextView tvProgPercent = new TextView(activity);
                                    tvProgPercent.setTextColor(isDark ? Color.WHITE : Color.parseColor("#0070F3"));
                                    tvProgPercent.setTextSize(9.5f);
                                    tvProgPercent.setTypeface(Typeface.DEFAULT_BOLD);
                                    tvProgPercent.setShadowLayer(0, 0, 0, Color.TRANSPARENT);
                                    RelativeLayout.LayoutParams tvPLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                                    tvPLp.addRule(RelativeLayout.CENTER_IN_PARENT);
                                    tvProgPercent.setLayoutParams(tvPLp);
                                    progressContainer.addView(tvProgPercent);

                                    // Resolves the slide file in order: the stored local path,
                                    // then status_<rawId>_<created_at>.mp4, then the matching .jpg
                                    // in the app files directory. Each candidate must exist and
                                    // exceed 512 bytes.
                                    File fSlide = null;
                                    if (filePath != null && !filePath.isEmpty()) {
                                        File fDirect = new File(filePath);
                                        if (fDirect.exists() && fDirect.length() > 512) fSlide = fDirect;
                                    }
                                    if (fSlide == null) {
                                        File fVid = new File(activity.getFilesDir(), "status_" + rawId + "_" + createdAt + ".mp4");
                                        File fImg = new File(activity.getFilesDir(), "status_" + rawId + "_" + createdAt + ".jpg");
                                        if (fVid.exists() && fVid.length() > 512) fSlide = fVid;
                                        else if (fImg.exists() && fImg.length() > 512) fSlide = fImg;
                                    }

                                    // Own slides always count as downloaded. For any downloaded
                                    // slide the tracker entries are dropped, so a finished
                                    // download no longer shows a ring.
                                    boolean isAlreadyDownloaded = isMe || (fSlide != null && fSlide.exists() && fSlide.length() > 512);
                                    if (isAlreadyDownloaded) {
                                        activeDownloadProgressMap.remove(slideKey);
                                        inFlightDownloadMap.remove(slideKey);
                                        peerStatusRenderingMap.remove(slideKey);
                                    }

                                    // Local rendering is checked before download progress, so when
                                    // both exist the render percentage is shown. Own slides never
                                    // show download progress. A stored 0 displays as 1%, so the
                                    // ring never looks empty while active.
                                    Integer renderPct = activeRenderProgressMap.get(slideKey);
                                    boolean isLocalRendering = renderPct != null;
                                    Integer peerDownloadPct = isMe ? null : activeDownloadProgressMap.get(slideKey);
                                    boolean isPeerDownloading = peerDownloadPct != null;

                                    if (isLocalRendering) {
                                        progressContainer.setVisibility(View.VISIBLE);
                                        int pct = renderPct;
                                        tvProgPercent.setText(Math.max(1, pct) + "%");
                                        tvProgPercent.setTextColor(isDark ? Color.WHITE : Color.parseColor("#0070F3"));
                                        DynamicCircularProgressDrawable dCircle = new DynamicCircularProgressDrawable(density, Color.parseColor("#0070F3"));
                                        dCircle.setProgress(Math.max(1, pct) / 100.0f);
                                        ivProgCircle.setImageDrawable(dCircle);
                                    } else if (isPeerDownloading) {
                                        progressContainer.setVisibility(View.VISIBLE);
                                        int pct = peerDownloadPct;
                                        tvProgPercent.setText(Math.max(1, pct) + "%");
                                        tvProgPercent.setTextColor(isDark ? Color.WHITE : Color.parseColor("#0070F3"));
                                        DynamicCircularProgressDrawable dCircle = new DynamicCircularProgressDrawable(density, Color.parseColor("#0070F3"));
                                        dCircle.setProgress(Math.max(1, pct) / 100.0f);
                                        ivProgCircle.setImageDrawable(dCircle);
                                    } else {
                                        progressContainer.setVisibility(View.GONE);
                                    }
                                    thumbFrame.addView(progressContainer);

                                    // Passes null as the path when no local file was found; the
                                    // thumbnail can then still come from a saved thumb file or the
                                    // payload's embedded image.
                                    loadMuseThumbnailAsync(activity, peerId, createdAt, fSlide != null ? fSlide.getAbsolutePath() : null, slidePayload, ivThumb, cornerRadiusPx, thumbWidthPx, thumbHeightPx);

                                    // Effectively-final copies captured by the click listener, one
                                    // set per slide.
                                    final File finalSlideFile = fSlide;
                                    final String nameStrFinal = nameStr;
                                    final String createdAtFinal = createdAt;
                                    final MainActivity activityFinal = activity;
                                    final LocalRepo repo = localRepo;
                                    final String slidePayloadFinal = slidePayload;
                                    final boolean isMeFinal = isMe;
                                    final boolean isDownloadedFinal = isAlreadyDownloaded;
                                    final String peerIdFinal = peerId;
                                    final String slideKeyFinal = slideKey;
                                    final boolean hasVideoFinal = hasVideoFlag;

                                    // Order of checks on tap. First, a slide being rendered
                                    // locally shows the preparing dialog. Next, for a peer slide
                                    // flagged in peerStatusRenderingMap, a payload reporting
                                    // "is_rendering":false clears the flag; otherwise an
                                    // undownloaded slide counts as still rendering. Last, a
                                    // downloaded slide with a resolved file opens the viewer, and
                                    // anything else shows either the preparing dialog or the
                                    // download dialog.
                                    thumbFrame.setOnClickListener(vClick -> {
                                        if (activeRenderProgressMap.containsKey(slideKeyFinal)) {
                                            showMusePreparingDialog(activityFinal, nameStrFinal);
                                            return;
                                        }
                                        boolean isCurrentlyRendering = false;
                                        if (!isMeFinal) {
                                            if (Boolean.TRUE.equals(peerStatusRenderingMap.get(slideKeyFinal))) {
                                                if (slidePayloadFinal != null && slidePayloadFinal.contains("\"is_rendering\":false")) {
                                                    peerStatusRenderingMap.remove(slideKeyFinal);
                                                } else if (!isDownloadedFinal) {
                                                    isCurrentlyRendering = true;
                                                }
                                            }
                                        }

                                        if (isDownloadedFinal && finalSlideFile != null) {
                                            peerStatusRenderingMap.remove(slideKeyFinal);
                                            activeDownloadProgressMap.remove(slideKeyFinal);
                                            // Records the resolved file path for this slide before
                                            // the viewer opens it.
                                            repo.saveSingleStatusSlide(peerIdFinal, finalSlideFile.getAbsolutePath(), Long.parseLong(createdAtFinal), hasVideoFinal, slidePayloadFinal);
                                            SharedPreferences musePrefs = activityFinal.getSharedPreferences("MuseReads", Context.MODE_PRIVATE);
                                            // Stores "now" as this peer's last read time.
                                            // recalculateUnseenMuses then treats every slide of
                                            // this peer created at or before this moment as seen.
                                            musePrefs.edit().putLong("last_read_time_" + peerIdFinal, System.currentTimeMillis()).apply();
                                            recalculateUnseenMuses(activityFinal, repo);
                                            // The viewer opens at the tapped slide's position
                                            // within this peer's list.
                                            StatusViewerManager.showStatusViewerOverlay(activityFinal, nameStrFinal, peerIdFinal, "Status Updates", currentSlideIdx);
                                        } else {
                                            if (isCurrentlyRendering) showMusePreparingDialog(activityFinal, nameStrFinal);
                                            else showFullScreenSingleFileDownloadLoading(activityFinal, repo, peerIdFinal, nameStrFinal, createdAtFinal, currentSlideIdx, hasVideoFinal, slidePayloadFinal);
                                        }
                                    });
                                    slidesRow.addView(thumbFrame);
                                }
                            }
                            hScrollView.addView(slidesRow);
                            cardRoot.addView(hScrollView);
                            return cardRoot;
                        }
                    };
                    // Published so the download polling loop can refresh the visible rings.
                    activeMusesAdapter = adapter;
                    finalLv.setAdapter(adapter);

                    EditText etSearch = activity.findViewById(R.id.et_search_muses);
                    TextView btnClear = activity.findViewById(R.id.btn_clear_search_muses);
                    if (etSearch != null) {
                        if (activeSearchWatcher != null) etSearch.removeTextChangedListener(activeSearchWatcher);
                        // Case-insensitive substring match of the trimmed query against each
                        // card's name and "phone" text, which for the own card is its count label.
                        // An empty query restores the full list, and the clear button is shown
                        // only while the query is non-empty.
                        activeSearchWatcher = new TextWatcher() {
                            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
                            @Override
                            public void afterTextChanged(Editable s) {
                                String query = s.toString().trim().toLowerCase();
                                if (btnClear != null) btnClear.setVisibility(query.isEmpty() ? View.GONE : View.VISIBLE);
                                // The adapter reads this same list object, so the adapter sees the
                                // refilled contents after notifyDataSetChanged.
                                displayedMusesGrouped.clear();
                                if (query.isEmpty()) displayedMusesGrouped.addAll(masterMusesGrouped);
                                else {
                                    for (HashMap<String, Object> item : masterMusesGrouped) {
                                        String name = item.get("name") != null ? ((String) item.get("name")).toLowerCase() : "";
                                        String phone = item.get("phone") != null ? ((String) item.get("phone")).toLowerCase() : "";
                                        if (name.contains(query) || phone.contains(query)) displayedMusesGrouped.add(item);
                                    }
                                }
                                adapter.notifyDataSetChanged();
                            }
                        };
                        etSearch.addTextChangedListener(activeSearchWatcher);
                        // Setting empty text fires afterTextChanged, which restores the full list
                        // and hides the button.
                        if (btnClear != null) btnClear.setOnClickListener(vClear -> etSearch.setText(""));
                    }
                } catch (Exception e) {
                    // A failure while building leaves the list showing whatever adapter it had
                    // before.
                    Log.w(TAG, "Muse list build failed", e);
                }
            });
        });
    }

    /**
     * On a cache hit the cached bitmap is set synchronously. Otherwise a grey placeholder is shown
     * and a background task tries, in order: a saved thumb file under the raw UUID name, then
     * under the peer ID as given; the base64 thumb embedded in a [JSON_STATUS_HEAD] payload; and
     * finally the slide file itself. The first bitmap found is centre-cropped to the target size,
     * its corners rounded, cached and posted to the view. If every source fails, the placeholder
     * stays.
     */
    private static void loadMuseThumbnailAsync(Context ctx, final String peerId, final String createdAt, final String slideFilePath, final String slidePayload, final ImageView ivThumb, final float cornerRadiusPx, final int targetW, final int targetH) {
        final String rawPeer = SecurityHelper.getRawStaticUUID(peerId).toLowerCase().trim();
        // Uses the same "<raw UUID>_<created_at>" key shape as the progress maps, so one slide has
        // one cache entry whatever form of the peer ID is passed in.
        final String cacheKey = rawPeer + "_" + createdAt;

        if (thumbCache.containsKey(cacheKey)) {
            ivThumb.setImageBitmap(thumbCache.get(cacheKey));
            return;
        }
        ivThumb.setImageDrawable(new ColorDrawable(Color.parseColor("#334B5563")));
        thumbExecutor.submit(() -> {
            Bitmap bmp = null;
            try {
                File thumbFile = new File(ctx.getFilesDir(), "thumb_status_" + rawPeer + "_" + createdAt + ".jpg");
                if (!thumbFile.exists() || thumbFile.length() == 0) thumbFile = new File(ctx.getFilesDir(), "thumb_status_" + peerId + "_" + createdAt + ".jpg");
                if (thumbFile.exists() && thumbFile.length() > 0) {
                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    // RGB_565 halves memory per pixel; alpha is added only later, by the rounding
                    // step.
                    opts.inPreferredConfig = Bitmap.Config.RGB_565;
                    bmp = BitmapFactory.decodeFile(thumbFile.getAbsolutePath(), opts);
                    // Apply EXIF orientation
                    if (bmp != null) bmp = ChatImageHelper.rotateBitmapIfRequired(bmp, thumbFile);
                }
                if (bmp == null && slidePayload != null && slidePayload.startsWith("[JSON_STATUS_HEAD]:")) {
                    try {
                        // 19 is the length of the "[JSON_STATUS_HEAD]:" prefix, so the substring
                        // is the JSON text that follows it.
                        JSONObject jHead = new JSONObject(slidePayload.substring(19));
                        String thumbB64 = jHead.optString("thumb_b64", "");
                        if (!thumbB64.isEmpty()) {
                            // Each space is turned back into '+' before decoding, since standard
                            // Base64 uses '+' and never a space.
                            byte[] thumbBytes = Base64.decode(thumbB64.trim().replace(" ", "+"), Base64.NO_WRAP);
                            if (thumbBytes != null && thumbBytes.length > 0) {
                                BitmapFactory.Options opts = new BitmapFactory.Options();
                                opts.inPreferredConfig = Bitmap.Config.RGB_565;
                                bmp = BitmapFactory.decodeByteArray(thumbBytes, 0, thumbBytes.length, opts);
                                // The raw bytes are saved under the raw-UUID thumb name, so the
                                // first source in this method finds them next time without parsing
                                // the payload.
                                File localThumbFile = new File(ctx.getFilesDir(), "thumb_status_" + rawPeer + "_" + createdAt + ".jpg");
                                try (FileOutputStream fos = new FileOutputStream(localThumbFile)) {
                                    fos.write(thumbBytes);
                                    fos.flush();
                                }
                            }
                        }
                    } catch (Exception ignored) {}
                }
                if (bmp == null && slideFilePath != null && !slideFilePath.isEmpty()) {
                    File targetFile = new File(slideFilePath);
                    if (targetFile.exists() && targetFile.length() > 512) {
                        if (slideFilePath.toLowerCase().endsWith(".mp4")) {
                            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                            FileInputStream fis = null;
                            try {
                                fis = new FileInputStream(targetFile);
                                retriever.setDataSource(fis.getFD());
                                // 500000 microseconds takes the sync frame nearest 0.5 s into the
                                // clip. If none is returned, the very first frame is tried.
                                bmp = retriever.getFrameAtTime(500000L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                                if (bmp == null) bmp = retriever.getFrameAtTime(0L);
                            } catch (Throwable e) {
                                // safe skip
                            } finally {
                                try { retriever.release(); } catch (Throwable ignored) {}
                                if (fis != null) try { fis.close(); } catch (Throwable ignored) {}
                            }
                        } else {
                            BitmapFactory.Options opts = new BitmapFactory.Options();
                            opts.inPreferredConfig = Bitmap.Config.RGB_565;
                            bmp = BitmapFactory.decodeFile(targetFile.getAbsolutePath(), opts);
                            // Apply EXIF orientation
                            if (bmp != null) bmp = ChatImageHelper.rotateBitmapIfRequired(bmp, targetFile);
                        }
                    }
                }
                // Uses cover scaling: the larger of the two ratios fills the target, and the
                // overflow is centred off-canvas. With a 181x280 target and a 720x1280 frame, the
                // scale is max(0.251, 0.219) = 0.251, giving 181x321.8 drawn at top -20.9, so
                // about 21 px are trimmed from top and bottom. A non-positive target size falls
                // back to 160x240.
                if (bmp != null && bmp.getWidth() > 0 && bmp.getHeight() > 0) {
                    int reqW = (targetW > 0) ? targetW : 160;
                    int reqH = (targetH > 0) ? targetH : 240;
                    float scale = Math.max((float) reqW / (float) bmp.getWidth(), (float) reqH / (float) bmp.getHeight());
                    float scaledW = bmp.getWidth() * scale;
                    float scaledH = bmp.getHeight() * scale;
                    float left = (reqW - scaledW) / 2.0f;
                    float top = (reqH - scaledH) / 2.0f;
                    Bitmap cropBmp = Bitmap.createBitmap(reqW, reqH, Bitmap.Config.RGB_565);
                    Canvas canvas = new Canvas(cropBmp);
                    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
                    RectF dstRect = new RectF(left, top, left + scaledW, top + scaledH);
                    canvas.drawBitmap(bmp, null, dstRect, paint);
                    // Recycle the un-cropped source bitmap
                    bmp.recycle(); 
                    Bitmap roundedBmp = getRoundedCornerBitmap(cropBmp, cornerRadiusPx);
                    // Recycled only when rounding produced a new bitmap; on failure
                    // getRoundedCornerBitmap returns cropBmp itself, and that is what gets cached.
                    if (roundedBmp != cropBmp) cropBmp.recycle();
                    // Bounds memory by emptying the whole cache once it holds more than 40
                    // entries, rather than evicting single entries. Views already showing a
                    // cleared bitmap keep it.
                    if (thumbCache.size() > 40) thumbCache.clear();
                    thumbCache.put(cacheKey, roundedBmp);
                    // Posted to the main looper because ImageView may only be touched on the UI
                    // thread.
                    new Handler(Looper.getMainLooper()).post(() -> ivThumb.setImageBitmap(roundedBmp));
                }
            } catch (Throwable t) {
                Log.w(TAG, "Thumbnail async decode notice: " + t.getMessage());
            }
        });
    }

    /**
     * Opens a full-screen black dialog with the slide's saved thumbnail behind a progress ring. It
     * asks the network layer for the slide file, then polls on the background executor every 60
     * ms. Polling stops at 100%, after 1800 ticks (about 108 s), after 500 ticks without a new
     * high (about 30 s), or when the dialog closes. After that it waits up to 60 more ticks for
     * the file to validate. On success it records the slide, rebuilds the list and opens the
     * viewer; on failure it shows a notice if the dialog was still up.
     */
    private static void showFullScreenSingleFileDownloadLoading(final MainActivity activity, final LocalRepo repo, final String peerId, final String peerName, final String createdAt, final int slideIndex, boolean hasVideo, String slidePayload) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;
        final Dialog loadingDialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Back closes the dialog, but touches outside it are ignored.
        loadingDialog.setCancelable(true);
        loadingDialog.setCanceledOnTouchOutside(false);
        float density = activity.getResources().getDisplayMetrics().density;
        SharedPreferences prefs = activity.getSharedPreferences("ThemePrefs", Context.MODE_PRIVATE);
        boolean isDark = prefs.getBoolean("isDark", false);
        RelativeLayout root = new RelativeLayout(activity);
        root.setBackgroundColor(Color.BLACK);
        ImageView ivBgThumb = new ImageView(activity);
        ivBgThumb.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        ivBgThumb.setScaleType(ImageView.ScaleType.FIT_CENTER);
        final String rawPeerUUID = SecurityHelper.getRawStaticUUID(peerId).toLowerCase().trim();
        final String slideKey = rawPeerUUID + "_" + createdAt;
        // Only the raw-UUID thumb name is tried here; without that file the background stays
        // black.
        File thumbFile = new File(activity.getFilesDir(), "thumb_status_" + rawPeerUUID + "_" + createdAt + ".jpg");
        if (thumbFile.exists() && thumbFile.length() > 0) {
            Bitmap bmp = BitmapFactory.decodeFile(thumbFile.getAbsolutePath());
            if (bmp != null) {
                bmp = ChatImageHelper.rotateBitmapIfRequired(bmp, thumbFile);
                ivBgThumb.setImageBitmap(bmp);
            }
        }
        root.addView(ivBgThumb);
        int progBoxSize = (int)(90 * density);
        RelativeLayout progressBox = new RelativeLayout(activity);
        RelativeLayout.LayoutParams pBoxLp = new RelativeLayout.LayoutParams(progBoxSize, progBoxSize);
        pBoxLp.addRule(RelativeLayout.CENTER_IN_PARENT);
        progressBox.setLayoutParams(pBoxLp);
        ImageView ivProgCircle = new ImageView(activity);
        ivProgCircle.setLayoutParams(new RelativeLayout.LayoutParams(-1, -1));
        final DynamicCircularProgressDrawable dCircle = new DynamicCircularProgressDrawable(density, Color.parseColor("#0070F3"));
        ivProgCircle.setImageDrawable(dCircle);
        progressBox.addView(ivProgCircle);
        final TextView tvPercent = new TextView(activity);
        Integer downloadPct = activeDownloadProgressMap.get(slideKey);
        // Starts from any progress already tracked for this slide, so reopening after a cancel
        // resumes from the last percentage shown. It is never lower than 1%.
        int initialPct = downloadPct != null ? Math.max(1, downloadPct) : 1;
        tvPercent.setText(initialPct + "%");
        dCircle.setProgress(initialPct / 100.0f);
        tvPercent.setTextColor(isDark ? Color.WHITE : Color.parseColor("#0070F3"));
        tvPercent.setTextSize(16.0f);
        tvPercent.setTypeface(Typeface.DEFAULT_BOLD);
        tvPercent.setShadowLayer(0, 0, 0, Color.TRANSPARENT);
        RelativeLayout.LayoutParams tvLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        tvLp.addRule(RelativeLayout.CENTER_IN_PARENT);
        tvPercent.setLayoutParams(tvLp);
        progressBox.addView(tvPercent);
        root.addView(progressBox);
        TextView tvLoadingLabel = new TextView(activity);
        tvLoadingLabel.setText("Downloading Muse Status...");
        tvLoadingLabel.setTextColor(Color.WHITE);
        tvLoadingLabel.setTextSize(14.0f);
        tvLoadingLabel.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        tvLoadingLabel.setGravity(Gravity.CENTER);
        RelativeLayout.LayoutParams labelLp = new RelativeLayout.LayoutParams(-1, -2);
        // The generated id must be set before the BELOW rule is added, because the rule stores the
        // anchor id.
        progressBox.setId(View.generateViewId());
        labelLp.addRule(RelativeLayout.BELOW, progressBox.getId() != 0 ? progressBox.getId() : -1);
        labelLp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        labelLp.topMargin = (int)(15 * density);
        tvLoadingLabel.setLayoutParams(labelLp);
        root.addView(tvLoadingLabel);
        // The extension follows hasVideo. This exact name is also the key looked up in
        // ChatImageHelper.completedDownloadsMap and ChatActivity.activeImageDownloads, so all
        // three must agree.
        final String slideFileName = "status_" + rawPeerUUID + "_" + createdAt + (hasVideo ? ".mp4" : ".jpg");
        final File fSlide = new File(activity.getFilesDir(), slideFileName);
        final AtomicBoolean isDialogCancelled = new AtomicBoolean(false);
        // Runs on every dismissal, including the programmatic one on the success path. It sets the
        // cancel flag the polling loop checks, drops this slide's trackers and queues a rebuild so
        // the card's ring disappears.
        loadingDialog.setOnDismissListener(dialog -> {
            isDialogCancelled.set(true);
            activeDownloadProgressMap.remove(slideKey);
            inFlightDownloadMap.remove(slideKey);
            activity.runOnUiThread(() -> renderMuses(activity, repo));
        });
        // Back or Escape closes the dialog on key release and consumes the event. Every other key
        // returns false and keeps its default handling.
        loadingDialog.setOnKeyListener((dialogInterface, keyCode, keyEvent) -> {
            if ((keyCode == android.view.KeyEvent.KEYCODE_BACK || keyCode == android.view.KeyEvent.KEYCODE_ESCAPE) && keyEvent.getAction() == android.view.KeyEvent.ACTION_UP) {
                loadingDialog.dismiss();
                return true;
            }
            return false;
        });
        loadingDialog.setContentView(root);
        // If showing fails, the method returns before any file is deleted or requested.
        try { loadingDialog.show(); } catch (Exception ignored) { return; }
        
        // Delete an incomplete slide file before polling
        if (fSlide.exists() && !isValidSlideFile(fSlide, hasVideo)) {
            fSlide.delete();
        }
        
        // A request is sent only when no valid copy is already on disk.
        if (!isValidSlideFile(fSlide, hasVideo)) ChatImageHelper.requestOriginalImage(activity, slideFileName, peerId, peerName);
        museBgExecutor.submit(() -> {
            int lastAggregatedProgress = -1;
            int idleTicks = 0;
            int totalTicks = 0;
            // Kept in a one-element array so the lambda posted to the UI thread can read it. That
            // lambda reads the value when it runs, which may be newer than the tick that posted
            // it.
            int[] highestProgress = {initialPct};
            while (totalTicks < 1800 && idleTicks < 500 && !isDialogCancelled.get() && loadingDialog.isShowing()) {
                try { Thread.sleep(60); } catch (Exception ignored) {}
                totalTicks++;
                // Every 6th tick, about every 360 ms, the sync service is nudged to poll quickly.
                if (totalTicks % 6 == 0) SyncService.startFastPollingTrigger();
                // The slide counts as done when ChatImageHelper marks it completed, or when no
                // download is running and the file on disk validates.
                boolean slideDone = ChatImageHelper.completedDownloadsMap.containsKey(slideFileName) || (!ChatImageHelper.isDownloadInProgress(slideFileName) && isValidSlideFile(fSlide, hasVideo));
                // Falls back to 1% when the chat layer tracks no download under this file name.
                int currentPct = slideDone ? 100 : (ChatActivity.activeImageDownloads.containsKey(slideFileName) ? ChatActivity.activeImageDownloads.get(slideFileName) : 1);
                // Idle ticks count only ticks where progress fails to beat the highest value seen.
                // Each new high resets the 500-tick idle limit.
                if (currentPct > lastAggregatedProgress) {
                    lastAggregatedProgress = currentPct;
                    idleTicks = 0;
                } else {
                    idleTicks++;
                    // After every 10 idle ticks below 100%, about 0.6 s without progress, the next
                    // download chunk is scheduled.
                    if (idleTicks % 10 == 0 && currentPct < 100) ChatImageHelper.scheduleNextRoundRobinChunk(activity);
                }
                // Clamps to 1..100 and never decreases: a reading of 0 shows 1, a reading of 130
                // shows 100, and a drop from 60 to 40 keeps 60.
                highestProgress[0] = Math.max(highestProgress[0], Math.min(100, Math.max(1, currentPct)));
                // Published so the card for this slide shows the same percentage while the dialog
                // is open.
                activeDownloadProgressMap.put(slideKey, highestProgress[0]);
                activity.runOnUiThread(() -> {
                    if (loadingDialog.isShowing()) updateDownloadProgressUi(activity, dCircle, tvPercent, highestProgress[0]);
                    if (activeMusesAdapter != null) activeMusesAdapter.notifyDataSetChanged();
                });
                if (currentPct >= 100) break;
            }
            // A cancelled dialog cleared the trackers in its dismiss listener, but a tick already
            // under way may have put the progress back, so it is dropped again here.
            if (isDialogCancelled.get()) {
                activeDownloadProgressMap.remove(slideKey);
                return;
            }
            int waitAssemblyTicks = 0;
            // Up to 60 ticks (about 3.6 s) are allowed for the finished file to become valid on
            // disk before success is judged.
            while (waitAssemblyTicks < 60 && !isValidSlideFile(fSlide, hasVideo)) {
                try { Thread.sleep(60); } catch (Exception ignored) {}
                waitAssemblyTicks++;
            }
            final boolean downloadSuccess = isValidSlideFile(fSlide, hasVideo);
            
            // Clear the progress trackers for this slide
            activeDownloadProgressMap.remove(slideKey);
            inFlightDownloadMap.remove(slideKey);
            peerStatusRenderingMap.remove(slideKey);
            
            // Whether the dialog was still showing decides both the failure notice and, below,
            // whether the viewer may open.
            activity.runOnUiThread(() -> {
                final boolean wasShowing = loadingDialog.isShowing();
                if (wasShowing) {
                    try { loadingDialog.dismiss(); } catch (Exception ignored) {}
                }
                // On failure a notice appears only if the dialog was still up; the list is rebuilt
                // either way so the card drops its ring.
                if (!downloadSuccess) {
                    if (wasShowing) {
                        GlassDialog.show(activity, "Status Incomplete", "Download timed out or status file is missing on peer device.", null, false, true, (yes, input) -> {});
                    }
                    renderMuses(activity, repo);
                    return;
                }
                // Persist the downloaded slide's local path
                repo.saveSingleStatusSlide(peerId, fSlide.getAbsolutePath(), Long.parseLong(createdAt), hasVideo, slidePayload);
                renderMuses(activity, repo);
                
                // Open the viewer only if the dialog was showing or the Muse panel is still active
                boolean panelActive = (wasShowing && !activity.isFinishing()) || (activity.currentLayoutId == R.layout.layout_muse && !activity.isFinishing());
                if (panelActive && !activity.isDestroyed()) {
                    StatusViewerManager.showStatusViewerOverlay(activity, peerName, peerId, "Status Updates", slideIndex);
                }
            });
        });
    }

    // Circular progress ring drawable
    public static class DynamicCircularProgressDrawable extends Drawable {
        /**
         * A fraction where 1.0 means a full ring; values above 1 still draw a single full circle.
         */
        private float progress = 0.0f;
        private final Paint pGray;
        private final Paint pCore;
        private final RectF rect = new RectF();
        private final float density;

        public DynamicCircularProgressDrawable(float density, int activeColor) {
            this.density = density;
            pGray = new Paint(Paint.ANTI_ALIAS_FLAG);
            pGray.setColor(Color.parseColor("#4B5563"));
            pGray.setStyle(Paint.Style.STROKE);
            // Both paints use a 4dp stroke, so the coloured arc exactly covers the track beneath
            // it.
            pGray.setStrokeWidth(4 * density);

            pCore = new Paint(Paint.ANTI_ALIAS_FLAG);
            pCore.setColor(activeColor);
            pCore.setStyle(Paint.Style.STROKE);
            pCore.setStrokeWidth(4 * density);
        }

        public void setProgress(float p) {
            this.progress = p;
            // invalidateSelf makes the hosting ImageView redraw, which is how progress updates
            // become visible without replacing the drawable.
            invalidateSelf();
        }

        @Override
        public void draw(Canvas canvas) {
            Rect b = getBounds();
            // A 3dp inset keeps the 4dp stroke, half of which lies outside the arc path, from
            // being clipped at the bounds.
            float margin = 3 * density;
            rect.set(b.left + margin, b.top + margin, b.right - margin, b.bottom - margin);
            // -90 degrees is the top of the circle in Canvas angle terms, where 0 points right.
            canvas.drawArc(rect, -90, 360, false, pGray);
            canvas.drawArc(rect, -90, progress * 360f, false, pCore);
        }

        @Override public void setAlpha(int alpha) {}
        @Override public void setColorFilter(ColorFilter colorFilter) {}
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }

    /**
     * Always posts to the UI thread, even when called from it, and reads the theme flag on each
     * call. The displayed text and ring are floored at 1%.
     */
    private static void updateDownloadProgressUi(final MainActivity activity, final DynamicCircularProgressDrawable dCircle, final TextView tvPercent, final int pct) {
        activity.runOnUiThread(() -> {
            SharedPreferences prefs = activity.getSharedPreferences("ThemePrefs", Context.MODE_PRIVATE);
            boolean isDark = prefs.getBoolean("isDark", false);
            if (tvPercent != null) {
                int displayPct = Math.max(1, pct);
                tvPercent.setText(displayPct + "%");
                tvPercent.setTextColor(isDark ? Color.WHITE : Color.parseColor("#0070F3"));
            }
            if (dCircle != null) dCircle.setProgress(Math.max(1, pct) / 100.0f);
        });
    }

    /**
     * On the background executor it cleans expired statuses. It then checks each unblocked FRIEND
     * with active statuses, comparing the created_at of the last entry in that list with the
     * last_read_time_<id> stored in "MuseReads". The first peer whose slide is newer sets the flag
     * and ends the scan. Own statuses are not considered. The result goes to
     * MainActivity.hasUnseenMuses, and badges are refreshed only when ctx is a MainActivity.
     */
    public static void recalculateUnseenMuses(Context ctx, LocalRepo localRepo) {
        museBgExecutor.submit(() -> {
            localRepo.cleanExpiredStatusesCaller();
            ArrayList<HashMap<String, String>> friends = localRepo.getAllContacts();
            boolean hasUnseen = false;
            SharedPreferences musePrefs = ctx.getSharedPreferences("MuseReads", Context.MODE_PRIVATE);
            if (friends != null) {
                for (HashMap<String, String> f : friends) {
                    if ("FRIEND".equals(f.get("type"))) {
                        String id = AppPanels.normalizeId(f.get("id"));
                        if (localRepo.isPeerBlocked(id)) continue;
                        ArrayList<HashMap<String, String>> activeStats = localRepo.getActiveStatuses(id);
                        if (!activeStats.isEmpty()) {
                            try {
                                // A created_at that is missing or not a number is skipped for that
                                // peer, without marking the peer unseen.
                                long statusTime = Long.parseLong(activeStats.get(activeStats.size() - 1).get("created_at"));
                                long lastRead = musePrefs.getLong("last_read_time_" + id, 0L);
                                // With no stored read time the default is 0, so any positive
                                // created_at, for example 1000, counts as unseen.
                                if (statusTime > lastRead) { hasUnseen = true; break; }
                            } catch (Exception ignored) {}
                        }
                    }
                }
            }
            // Written from the background thread; readers see it only after this task has run.
            MainActivity.hasUnseenMuses = hasUnseen;
            if (ctx instanceof MainActivity) ((MainActivity) ctx).refreshSidebarBadges();
        });
    }
}
