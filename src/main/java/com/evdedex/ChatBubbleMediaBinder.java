/*
 * Builds the media parts of chat bubbles on the UI thread and fills their images from a shared
 * background decoder. The poke binder turns a bubble into a replayable animation with a label. The
 * collage binder parses a JSON item list into a grid of cells, each showing a GIF, thumbnail, icon
 * or placeholder with per-cell and overall download rings, and it starts downloads for missing
 * received items. The three loaders (base64, image file and video frame) share one LRU bitmap
 * cache, keyed by caller-supplied strings, and a two-thread executor. Each loader tags the
 * ImageView before queuing work and applies the result only if the tag still matches, so a view
 * rebound to another item is left alone. Cache hits are applied at once, and while the history
 * scrolls fast the loaders show a placeholder and skip decoding.
 */
package com.evdedex;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.util.Base64;
import android.util.LruCache;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static-only helper, so the cache, the executor and the click debounce are shared by every bubble
 * in the process.
 */
public class ChatBubbleMediaBinder {

    private static final String TAG = "ChatBubbleMediaBinder";
    
    private static final int COLOR_PREPARING_BLUE = Color.parseColor("#0070F3");
    /**
     * Colour used by every per-cell ring, the overall ring and their percentage text.
     */
    private static final int COLOR_DOWNLOAD_BLUE = Color.parseColor("#0070F3");
    
    /**
     * Time of the last accepted collage cell tap, shared by all cells of all collages. Taps less
     * than 350 ms after it are dropped in the click listener, which reads and writes it on the UI
     * thread.
     */
    private static long lastCollageCellClickTime = 0;

    // Bitmap asynchronous UI caches
    private static final int maxCacheMemory = Math.max(8 * 1024 * 1024, (int) (Runtime.getRuntime().maxMemory() / 4));
    /**
     * The budget in bytes is a quarter of the heap limit, but never below 8 MiB, so a 256 MiB heap
     * gives 64 MiB. sizeOf reports each bitmap's byte count, so eviction follows pixel memory
     * rather than the number of entries.
     */
    private static final LruCache<String, Bitmap> imageCache = new LruCache<String, Bitmap>(maxCacheMemory) {
        @Override
        protected int sizeOf(String key, Bitmap bitmap) {
            // A null bitmap counts as one unit so an entry's size is always positive.
            return bitmap != null ? bitmap.getByteCount() : 1;
        }
    };
    /**
     * Two worker threads serve every async load in this class. At most two decodes run at once,
     * and the rest wait in submission order.
     */
    private static final ExecutorService imageDecodeExecutor = Executors.newFixedThreadPool(2);

    /**
     * Drops every cached bitmap. Views already showing one keep their own reference to it.
     */
    public static void clearImageCache() {
        imageCache.evictAll();
    }

    /**
     * Builds the receiver's download label from a byte total. Zero or a negative value gives a
     * bare label, 0.1 MB and up shows one decimal in MB, and smaller sizes show whole KB. For
     * example, 1,572,864 bytes gives "Download 1.5 MB..." and 51,200 bytes (about 0.049 MB) gives
     * "Download 50 KB...".
     */
    private static String formatDownloadLabelText(long sizeBytes) {
        if (sizeBytes <= 0L) return "Download...";
        double sizeMb = (double) sizeBytes / (1024.0 * 1024.0);
        if (sizeMb >= 0.1) {
            // Locale.US keeps the decimal separator a dot whatever the device language is.
            return String.format(Locale.US, "Download %.1f MB...", sizeMb);
        } else {
            // Integer division truncates, so a total under 1024 bytes reads "Download 0 KB...".
            long sizeKb = sizeBytes / 1024L;
            return "Download " + sizeKb + " KB...";
        }
    }

    /**
     * Replaces the bubble's media area with a poke animation and a label, aligned to the sender's
     * side. isFirstOpen decides whether the animation plays on attach or rests on its final frame.
     * Any later tap on the box or on the bubble restarts it for up to three loops and plays the
     * poke sound. Does nothing when mediaFrame is null.
     */
    public static void bindPokeAnimation(ChatActivity activity, FrameLayout mediaFrame, ViewGroup bubbleContainer, boolean isMe, float dp, boolean isFirstOpen) {
        if (mediaFrame == null) return;
        mediaFrame.setVisibility(View.VISIBLE);
        
        // Transparent key box without shadow or background fill
        mediaFrame.setBackground(null);

        // Animation width in pixels from 110 dp; for example, dp 2.0 gives 220 px. The height set
        // below is 85 dp.
        int widthPx = (int) (110 * dp);
        
        LinearLayout pokeAnimBox = new LinearLayout(activity);
        // The tag lets the bubble container's click listener find this box again with
        // findViewWithTag.
        pokeAnimBox.setTag("poke_anim_view");
        pokeAnimBox.setOrientation(LinearLayout.VERTICAL);
        pokeAnimBox.setGravity(Gravity.CENTER_HORIZONTAL);
        pokeAnimBox.setBackground(null);
        
        FrameLayout.LayoutParams boxLp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The box hugs the right edge for outgoing messages and the left edge for incoming ones.
        boxLp.gravity = isMe ? Gravity.RIGHT : Gravity.LEFT;
        pokeAnimBox.setLayoutParams(boxLp);
        
        // Looks up the animation by name at runtime, trying poke_cm and then poke, each first as a
        // drawable and then as a raw resource. getIdentifier returns 0 for an absent name, so the
        // first non-zero id wins, and 0 is passed on if none of the four exists.
        int pokeResId = activity.getResources().getIdentifier("poke_cm", "drawable", activity.getPackageName());
        if (pokeResId == 0) {
            pokeResId = activity.getResources().getIdentifier("poke_cm", "raw", activity.getPackageName());
        }
        if (pokeResId == 0) {
            pokeResId = activity.getResources().getIdentifier("poke", "drawable", activity.getPackageName());
        }
        if (pokeResId == 0) {
            pokeResId = activity.getResources().getIdentifier("poke", "raw", activity.getPackageName());
        }

        ChatHistoryAdapter.PokeAnimationView pokeView = new ChatHistoryAdapter.PokeAnimationView(activity, pokeResId);
        pokeView.setMaxLoops(3); // Permits 3 loops on auto-play and manual clicks
        
        // Play automatically only on first open, otherwise show the final frame
        pokeView.setAutoPlayOnAttach(isFirstOpen);
        if (!isFirstOpen) {
            pokeView.showFinalFrame();
        }

        LinearLayout.LayoutParams animLp = new LinearLayout.LayoutParams(widthPx, (int) (85 * dp));
        animLp.gravity = Gravity.CENTER_HORIZONTAL;
        pokeView.setLayoutParams(animLp);
        pokeView.setBackground(null);
        pokeAnimBox.addView(pokeView);

        // Display "Poke..." label under the animation (larger size)
        TextView tvPokeLabel = new TextView(activity);
        tvPokeLabel.setText("Poke...");
        tvPokeLabel.setTextColor(Color.parseColor("#EF4444"));
        tvPokeLabel.setTextSize(26);
        tvPokeLabel.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD_ITALIC));
        tvPokeLabel.setGravity(Gravity.CENTER);
        tvPokeLabel.setBackground(null);
        LinearLayout.LayoutParams labelLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, 
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        // The negative top margin pulls the label up into the bottom of the animation's 85 dp box.
        labelLp.topMargin = (int) (-4 * dp); // Tighter gap for the larger label
        labelLp.gravity = Gravity.CENTER_HORIZONTAL;
        tvPokeLabel.setLayoutParams(labelLp);
        pokeAnimBox.addView(tvPokeLabel);

        // Clicking the transparent box replays the animation
        pokeAnimBox.setOnClickListener(v -> {
            // Hiding the custom keyboard first means a tap on the animation also dismisses it. The
            // three-loop limit is set again before each restart.
            activity.hideCustomKeyboardIfVisible();
            pokeView.setMaxLoops(3);
            pokeView.restartAnimation();
            SoundManager.playPokeSound(activity);
        });

        mediaFrame.addView(pokeAnimBox);

        // Clear the container bubble background and padding, and align it to the sender's side
        if (bubbleContainer != null) {
            bubbleContainer.setBackground(null);
            bubbleContainer.setPadding(0, 0, 0, 0);
            // Only params from a RelativeLayout parent are re-aligned; any other layout type keeps
            // its existing placement.
            ViewGroup.LayoutParams bcGenLp = bubbleContainer.getLayoutParams();
            if (bcGenLp instanceof RelativeLayout.LayoutParams) {
                RelativeLayout.LayoutParams bcLp = (RelativeLayout.LayoutParams) bcGenLp;
                // Both alignment rules are removed first, so exactly one of them is present
                // afterwards, whatever the params held before.
                bcLp.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
                bcLp.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                if (isMe) {
                    bcLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                } else {
                    bcLp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                }
                bubbleContainer.setLayoutParams(bcLp);
            }
            // Taps on the wider bubble area are forwarded to the animation box's own listener
            // through performClick, so both kinds of tap replay in the same way.
            bubbleContainer.setOnClickListener(v -> {
                activity.hideCustomKeyboardIfVisible();
                // The box is looked up by tag at click time rather than captured, so the box
                // currently in mediaFrame is the one that replays.
                View pView = mediaFrame.findViewWithTag("poke_anim_view");
                if (pView != null) {
                    pView.performClick();
                }
            });
        }
    }

    /**
     * Builds a grid collage for a multi-media message from the JSON in finalCleanPayload and
     * writes a header, a status line and a caption into tv. For received items that are ready but
     * not on disk, it starts a download and shows a per-cell ring, plus an overall ring weighted
     * by file size. Any exception is swallowed, including a payload that is too short or is not
     * valid JSON; one thrown before the grid is attached leaves mediaFrame without a grid.
     */
    public static void bindMultiMediaCollage(ChatActivity activity, FrameLayout mediaFrame, TextView tv, ViewGroup bubbleContainer,
                                             String finalCleanPayload, String forwardCaption, String msgIdStr, String fileDownloadTargetId, String targetName,
                                             boolean isMe, int targetMaxBubbleWidthPx, int displayMaxBubbleHeightPx,
                                             int myTxColor, int peerTxColor, float dp) {
        if (mediaFrame == null) return;
        // Only the cells take taps, so clicks are turned off on the outer frame and the bubble.
        mediaFrame.setClickable(false);
        mediaFrame.setFocusable(false);
        mediaFrame.setLongClickable(false);
        
        if (bubbleContainer != null) {
            bubbleContainer.setClickable(false);
            bubbleContainer.setFocusable(false);
        }

        try {
            // The stored theme flag only picks the tint of the empty and loading placeholders.
            android.content.SharedPreferences sp = activity.getSharedPreferences("ThemePrefs", Context.MODE_PRIVATE);
            boolean isDarkMode = sp.getBoolean("isDark", false);

            // Parse multi-media JSON payload (after the 17-character prefix)
            String jsonStr = finalCleanPayload.substring(17);
            // substring throws when the payload is shorter than 17 characters, and JSONObject
            // throws on malformed text. Both end in the catch at the bottom.
            JSONObject obj = new JSONObject(jsonStr);
            JSONArray items = obj.optJSONArray("items");
            // count sets the grid shape and the header, while items sets how many cells are built.
            // When count is absent it defaults to the number of items.
            int totalCount = obj.optInt("count", items != null ? items.length() : 0);
            String origCaption = obj.optString("caption", "");
            // Batch-wide ready flag. Each item may override it with its own is_ready, but the
            // checks below need both flags to be true.
            boolean isBatchReady = obj.optBoolean("is_ready", true);

            // An absent or empty items array draws nothing, even when count is non-zero.
            if (items == null || items.length() <= 0) return;

            // Grid cells
            FrameLayout gridContainer = new FrameLayout(activity);
            gridContainer.setTag("collage_grid_view");
            gridContainer.setClickable(false);
            gridContainer.setFocusable(false);
            GridLayout collageGrid = new GridLayout(activity);
            collageGrid.setClickable(false);
            collageGrid.setFocusable(false);
            
            // Column count by item count
            int cols = (totalCount == 1) ? 1 : (totalCount <= 4 ? 2 : 3);
            int rows = (int) Math.ceil((double) totalCount / cols);
            collageGrid.setColumnCount(cols);

            // Width left for the grid after 10 dp of padding on each side. The height limit below
            // likewise removes 15 dp per side before sharing the rest among the rows.
            int collageWidthPx = targetMaxBubbleWidthPx - (int) (10 * dp * 2); // account for paddings
            int rawCellSize = collageWidthPx / cols;
            int maxAllowedCellHeight = (displayMaxBubbleHeightPx - (int) (15 * dp * 2)) / rows;
            // Square cells take the smaller of the width share and the height share, then are
            // raised to at least 50 dp. Example with dp 2.0, a 600 px width limit, an 800 px
            // height limit and 5 items: width 600 - 40 = 560 gives 560 / 3 = 186, the height share
            // is (800 - 60) / 2 = 370, so cells are 186 px. The 100 px floor is not reached.
            int cellSizePx = Math.min(rawCellSize, maxAllowedCellHeight);
            if (cellSizePx < (int) (50 * dp)) cellSizePx = (int) (50 * dp);

            // Byte totals that feed the overall ring and the download label. The expected total
            // covers every item, including items already local.
            long totalExpectedBytes = 0L;
            long totalCurrentDownloadedBytes = 0L;
            boolean anyDownloading = false;

            for (int i = 0; i < items.length(); i++) {
                JSONObject itemObj = items.getJSONObject(i);
                // Falls back to compressed_name when original_name is absent. If both are missing,
                // the name is empty.
                String origName = itemObj.optString("original_name", itemObj.optString("compressed_name", ""));
                String itemThumbB64 = itemObj.optString("thumb_base64", "");
                // The media type defaults to IMAGE and is compared case-insensitively, so an
                // unknown type matches none of the four flags.
                String mType = itemObj.optString("media_type", "IMAGE");

                // The size comes from file_size, else original_size, else 0; a size of 0 is later
                // counted as 1 MiB.
                long fs = itemObj.optLong("file_size", itemObj.optLong("original_size", 0L));
                boolean isReady = itemObj.optBoolean("is_ready", isBatchReady);
                boolean isImage = "IMAGE".equalsIgnoreCase(mType);
                boolean isVideo = "VIDEO".equalsIgnoreCase(mType);
                boolean isAudio = "AUDIO".equalsIgnoreCase(mType);
                boolean isDoc = "DOCUMENT".equalsIgnoreCase(mType);

                String cleanName = ChatImageHelper.getCleanFileName(origName);
                // Stripped name without any "original_" / "compressed_" prefixes
                String storedName = cleanName;
                // Strips any mix of repeated prefixes, so "original_compressed_photo.jpg" becomes
                // "photo.jpg". The loop stops once neither prefix leads. storedName is the second
                // name tried for file lookups and download state.
                while (storedName.startsWith("original_") || storedName.startsWith("compressed_")) {
                    if (storedName.startsWith("original_")) {
                        storedName = storedName.substring("original_".length());
                    }
                    if (storedName.startsWith("compressed_")) {
                        storedName = storedName.substring("compressed_".length());
                    }
                }
                // GIF and PNG are detected by extension on either name, whatever media_type says.
                // These flags choose the viewer on tap.
                boolean isGif = cleanName.toLowerCase().endsWith(".gif") || origName.toLowerCase().endsWith(".gif");
                boolean isPng = cleanName.toLowerCase().endsWith(".png") || origName.toLowerCase().endsWith(".png");
                // Unique per message, position and file, for example "42_0_photo.jpg". It serves
                // as both the view tag the async loaders check and the bitmap cache key.
                String cellUniqueKey = msgIdStr + "_" + i + "_" + cleanName;

                FrameLayout cell = new FrameLayout(activity);
                GridLayout.LayoutParams cellLp = new GridLayout.LayoutParams();
                cellLp.width = cellSizePx;
                cellLp.height = cellSizePx;
                cellLp.setMargins((int) (2 * dp), (int) (2 * dp), (int) (2 * dp), (int) (2 * dp));
                cell.setLayoutParams(cellLp);

                // Resolve actual file - verify > 256 bytes to avoid treating corrupt stubs as valid
                File cellFile = ChatFileStorageHelper.findInIncomingDirs(cleanName);
                // The first lookup and the local check below both need more than 256 bytes. A
                // file of exactly 256 bytes triggers the fallback lookup.
                if (cellFile == null || !cellFile.exists() || cellFile.length() <= 256L) {
                    cellFile = ChatFileStorageHelper.findInIncomingDirs(storedName);
                }
                // localExists decides the progress accounting, whether a download is requested and
                // whether a received cell opens at all.
                boolean localExists = cellFile != null && cellFile.exists() && cellFile.length() > 256L;

                ImageView ivCell = new ImageView(activity);
                // The image fills the cell. When an async file loader runs, it replaces these
                // params with the cell size and horizontal centring.
                ivCell.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
                ivCell.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // Tagged before any loader runs, so a late decode for a different key can be
                // recognised and discarded.
                ivCell.setTag(R.id.cb_select_contact, cellUniqueKey);

                // The thumbnail lookup is given both the clean name and the stripped name.
                File thumbFile = ChatHistoryHelper.findThumbnailFileFast(activity, cleanName, storedName);
                boolean hasDiskThumb = thumbFile != null && thumbFile.exists() && thumbFile.length() > 0;
                boolean hasEmbeddedThumb = itemThumbB64 != null && !itemThumbB64.trim().isEmpty();

                // A GIF file on disk takes precedence over any thumbnail. This existence check has
                // no 256-byte minimum, unlike localExists.
                if (isGif && cellFile != null && cellFile.exists()) {
                    String gifLoopCacheKey = "cell_gif_" + msgIdStr + "_" + i;
                    boolean gifCompleted = ChatHistoryAdapter.isGifLoopCompleted(gifLoopCacheKey);
                    // While scrolling fast, a GIF view is built only if its decoded movie is
                    // already cached under the file's key. Otherwise a tinted placeholder stands
                    // in until the next bind.
                    if (ChatHistoryAdapter.isScrollingFast) {
                        if (ChatHistoryAdapter.gifMovieCache.get(ChatHistoryAdapter.buildGifCacheKey(cellFile)) == null) {
                            ivCell.setImageDrawable(new ColorDrawable(isDarkMode ? Color.parseColor("#331E293B") : Color.parseColor("#33CBD5E1")));
                            cell.addView(ivCell);
                        } else {
                            // The cell's loop-state key goes to the view together with whether
                            // isGifLoopCompleted reported that loop unfinished.
                            ChatHistoryAdapter.GifAnimationView cellGifView = new ChatHistoryAdapter.GifAnimationView(activity, cellFile, gifLoopCacheKey, !gifCompleted, 1);
                            cellGifView.setTag("cell_gif_" + i);
                            cellGifView.setLayoutParams(new FrameLayout.LayoutParams(cellSizePx, cellSizePx));
                            cell.addView(cellGifView);
                        }
                    } else {
                        ChatHistoryAdapter.GifAnimationView cellGifView = new ChatHistoryAdapter.GifAnimationView(activity, cellFile, gifLoopCacheKey, !gifCompleted, 1);
                        cellGifView.setTag("cell_gif_" + i);
                        cellGifView.setLayoutParams(new FrameLayout.LayoutParams(cellSizePx, cellSizePx));
                        cell.addView(cellGifView);
                    }
                } else if (hasDiskThumb) {
                    // Disk thumbnails are decoded downsampled to the cell size, with the same key
                    // used as tag and cache key.
                    loadBitmapAsync(ivCell, cellUniqueKey, cellUniqueKey, thumbFile.getAbsolutePath(), cellSizePx, cellSizePx, dp);
                    cell.addView(ivCell);
                } else if (hasEmbeddedThumb) {
                    // The embedded thumbnail is decoded at its stored size and centre-cropped into
                    // the cell.
                    loadBase64ThumbnailDirect(ivCell, cellUniqueKey, cellUniqueKey, itemThumbB64);
                    cell.addView(ivCell);
                } else if (cellFile != null && cellFile.exists() && isImage) {
                    loadBitmapAsync(ivCell, cellUniqueKey, cellUniqueKey, cellFile.getAbsolutePath(), cellSizePx, cellSizePx, dp);
                    cell.addView(ivCell);
                } else if (isAudio) {
                    ivCell.setImageResource(android.R.drawable.ic_media_play);
                    ivCell.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    cell.addView(ivCell);
                } else if (isDoc) {
                    // A drawable named ic_doc_vec is used when it exists, with a system icon as
                    // the fallback.
                    int docIconRes = activity.getResources().getIdentifier("ic_doc_vec", "drawable", activity.getPackageName());
                    if (docIconRes != 0) {
                        ivCell.setImageResource(docIconRes);
                    } else {
                        ivCell.setImageResource(android.R.drawable.ic_menu_save);
                    }
                    ivCell.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    cell.addView(ivCell);
                } else {
                    GradientDrawable emptyPlaceholder = new GradientDrawable();
                    emptyPlaceholder.setShape(GradientDrawable.RECTANGLE);
                    emptyPlaceholder.setCornerRadius(6 * dp);
                    emptyPlaceholder.setColor(isDarkMode ? Color.parseColor("#331E293B") : Color.parseColor("#33CBD5E1"));
                    ivCell.setImageDrawable(emptyPlaceholder);
                    cell.addView(ivCell);
                }

                // The play badge is drawn only when a thumbnail or the file is available; a video
                // cell showing only the empty placeholder gets no badge.
                if (isVideo && (hasDiskThumb || hasEmbeddedThumb || (cellFile != null && cellFile.exists()))) {
                    TextView tvVideoBadge = new TextView(activity);
                    tvVideoBadge.setText("\u25B6");
                    tvVideoBadge.setTextColor(Color.WHITE);
                    tvVideoBadge.setTextSize(9);
                    tvVideoBadge.setTypeface(Typeface.DEFAULT_BOLD);
                    tvVideoBadge.setGravity(Gravity.CENTER);
                    android.graphics.drawable.GradientDrawable badgeBg = new android.graphics.drawable.GradientDrawable();
                    badgeBg.setShape(android.graphics.drawable.GradientDrawable.OVAL);
                    badgeBg.setColor(Color.parseColor("#99000000"));
                    badgeBg.setStroke((int)(1*dp), Color.parseColor("#80FFFFFF"));
                    tvVideoBadge.setBackground(badgeBg);
                    int bSize = (int) (18 * dp);
                    FrameLayout.LayoutParams btnLp = new FrameLayout.LayoutParams(bSize, bSize);
                    btnLp.gravity = Gravity.CENTER;
                    tvVideoBadge.setLayoutParams(btnLp);
                    cell.addView(tvVideoBadge);
                }

                // Track byte progress for the combined overall %, 1 MB when the size is unknown
                long itemExpectedBytes = (fs > 0L) ? fs : (1024L * 1024L);
                totalExpectedBytes += itemExpectedBytes;

                // A cell counts as downloading only for a received message whose file is not
                // local, when both ready flags hold and a download is in progress under either
                // name.
                boolean isDownloading = !isMe && !localExists && isReady && isBatchReady &&
                        (ChatImageHelper.isDownloadInProgress(cleanName) || ChatImageHelper.isDownloadInProgress(storedName));
                int dlPct = 0;
                if (isDownloading) {
                    // Progress is read under cleanName and then storedName. A missing or zero
                    // entry still shows 1%, so the ring is never empty.
                    Integer p = ChatActivity.activeImageDownloads.get(cleanName);
                    if (p == null) {
                        p = ChatActivity.activeImageDownloads.get(storedName);
                    }
                    dlPct = (p != null) ? Math.max(1, p) : 1;
                }
                
                // Starts a download for a ready received item that is missing, unless one is
                // already running under cleanName, and draws it at 1% at once. This in-progress
                // test checks cleanName only, while the test above also accepts storedName.
                if (!isMe && isBatchReady && isReady && !localExists && !ChatImageHelper.isDownloadInProgress(cleanName)) {
                    ChatImageHelper.requestOriginalImage(activity, cleanName, fileDownloadTargetId, targetName);
                    isDownloading = true;
                    dlPct = 1;
                }

                // A cell at 100% is treated as finished and gets no ring. Its bytes are added
                // below only if the file is already local.
                if (isDownloading && dlPct < 100) {
                    anyDownloading = true;
                    // Adds the downloaded share of this item; 50% of 2,097,152 bytes adds
                    // 1,048,576.
                    totalCurrentDownloadedBytes += ((long) dlPct * itemExpectedBytes / 100L);

                    RelativeLayout cellProgLayout = new RelativeLayout(activity);
                    int cimgSize = (int) (36 * dp);
                    FrameLayout.LayoutParams cProgLp = new FrameLayout.LayoutParams(cimgSize, cimgSize);
                    cProgLp.gravity = Gravity.CENTER;
                    cellProgLayout.setLayoutParams(cProgLp);

                    // 1. Circular Progress Ring for the cell
                    ImageView ivCellProgressCircle = new ImageView(activity);
                    ivCellProgressCircle.setLayoutParams(new RelativeLayout.LayoutParams(-1, -1));
                    MusePanelManager.DynamicCircularProgressDrawable dCircle = new MusePanelManager.DynamicCircularProgressDrawable(dp, COLOR_DOWNLOAD_BLUE);
                    // Clamped to the range 1 to 100 for both the ring fraction and the text.
                    int displayPct = Math.min(100, Math.max(1, dlPct));
                    dCircle.setProgress(displayPct / 100f);
                    ivCellProgressCircle.setImageDrawable(dCircle);
                    cellProgLayout.addView(ivCellProgressCircle);

                    // 2. Tiny Percentage text
                    TextView tvCellProgressText = new TextView(activity);
                    tvCellProgressText.setTextColor(COLOR_DOWNLOAD_BLUE);
                    tvCellProgressText.setTextSize(8.5f);
                    tvCellProgressText.setTypeface(Typeface.DEFAULT_BOLD);
                    tvCellProgressText.setText(displayPct + "%");
                    RelativeLayout.LayoutParams tvCPLp = new RelativeLayout.LayoutParams(-2, -2);
                    tvCPLp.addRule(RelativeLayout.CENTER_IN_PARENT);
                    tvCellProgressText.setLayoutParams(tvCPLp);
                    cellProgLayout.addView(tvCellProgressText);

                    cell.addView(cellProgLayout);
                    // bringToFront draws the ring above the image and any video badge in the cell.
                    cellProgLayout.bringToFront();
                } else if (localExists) {
                    totalCurrentDownloadedBytes += itemExpectedBytes; // fully downloaded
                }

                // Copied into effectively final locals so the click lambda captures this
                // iteration's values. The listener acts on the state at bind time, not at tap
                // time.
                int targetIndex = i;
                boolean capturedIsImage = isImage;
                boolean capturedIsVideo = isVideo;
                boolean capturedIsAudio = isAudio;
                boolean capturedIsDoc = isDoc;
                File finalCellFile = cellFile;
                boolean finalLocalExists = localExists;
                boolean finalIsGif = isGif;
                boolean finalIsPng = isPng;

                int capturedDlPct = dlPct;
                cell.setClickable(true);
                cell.setFocusable(true);
                cell.setOnClickListener(v -> {
                    activity.hideCustomKeyboardIfVisible();
                    long currentTime = System.currentTimeMillis();
                    // Taps less than 350 ms after the previous accepted tap on any collage cell
                    // are ignored, which stops a double tap from opening two viewers.
                    if (currentTime - lastCollageCellClickTime < 350L) {
                        return;
                    }
                    lastCollageCellClickTime = currentTime;

                    SyncService.notifyUserInteraction();
                    // Outgoing cells open once both ready flags are set. Incoming cells also need
                    // the local file and no download in progress at bind time.
                    if (isMe) {
                        if (!isReady || !isBatchReady) {
                            return;
                        }
                    } else {
                        if (!finalLocalExists || !isReady || !isBatchReady || (capturedDlPct > 0 && capturedDlPct < 100)) {
                            return;
                        }
                    }

                    // The viewer is chosen in a fixed order: GIF extension, PNG extension,
                    // document, audio, then image or video in the pager. A PNG marked VIDEO
                    // therefore opens the image preview. Each file-based viewer needs a non-empty
                    // file and otherwise shows a missing-file dialog.
                    if (finalIsGif) {
                        if (finalCellFile != null && finalCellFile.exists() && finalCellFile.length() > 0) {
                            ChatHistoryActionHandler.showFullScreenGifPlayer(activity, finalCellFile);
                        } else {
                            ChatHistoryActionHandler.showMissingFileDialog(activity, "GIF file", isMe);
                        }
                    } else if (finalIsPng) {
                        if (finalCellFile != null && finalCellFile.exists() && finalCellFile.length() > 0) {
                            UIManager.showFullScreenImagePreviewDialog(activity, finalCellFile);
                        } else {
                            ChatHistoryActionHandler.showMissingFileDialog(activity, "PNG image", isMe);
                        }
                    } else if (capturedIsDoc) {
                        if (finalCellFile != null && finalCellFile.exists() && finalCellFile.length() > 0) {
                            ChatHistoryHelper.openDocumentFile(activity, finalCellFile);
                        } else {
                            ChatHistoryActionHandler.showMissingFileDialog(activity, "document", isMe);
                        }
                    } else if (capturedIsAudio) {
                        if (finalCellFile != null && finalCellFile.exists() && finalCellFile.length() > 0) {
                            UIManager.showMiniAudioPlayerDialog(activity, finalCellFile);
                        } else {
                            ChatHistoryActionHandler.showMissingFileDialog(activity, "audio file", isMe);
                        }
                    } else if (capturedIsImage || capturedIsVideo) {
                        // Images and videos open the pager over the whole payload at this cell's
                        // index; no file check is made here.
                        ChatDialogManager.showMultiMediaPagerDialog(activity, finalCleanPayload, fileDownloadTargetId, targetName, targetIndex);
                    }
                });

                // Cells are added in item order. With only the column count set, GridLayout fills
                // them row by row.
                collageGrid.addView(cell);
            }

            // Overall combined collage progress, based on bytes
            gridContainer.addView(collageGrid, new FrameLayout.LayoutParams(-2, -2));

            // Overall percentage from bytes. max(1, ...) avoids dividing by zero, and the cast
            // truncates, so 66.67 becomes 66.
            int overallCombinedPct = (int) ((double) totalCurrentDownloadedBytes / (double) Math.max(1L, totalExpectedBytes) * 100.0);
            // True when nothing is downloading, even if some items are neither local nor
            // downloading.
            boolean isAllCellsCompleted = overallCombinedPct >= 100 || !anyDownloading;

            // The overall ring appears only on the receiving side while at least one cell is
            // mid-download.
            if (!isMe && anyDownloading && !isAllCellsCompleted) {
                // Clamped to the range 1 to 99, so the ring never reads empty or complete while
                // downloads remain.
                int displayOverallPct = Math.max(1, Math.min(99, overallCombinedPct));
                // Dark translucent overall circular progress ring
                RelativeLayout centerOverallProgressLayout = new RelativeLayout(activity);
                int centerBoxDim = (int) (56 * dp);
                FrameLayout.LayoutParams centerLp = new FrameLayout.LayoutParams(centerBoxDim, centerBoxDim);
                centerLp.gravity = Gravity.CENTER;
                centerOverallProgressLayout.setLayoutParams(centerLp);

                GradientDrawable centerCircleBg = new GradientDrawable();
                centerCircleBg.setShape(GradientDrawable.OVAL);
                centerCircleBg.setColor(Color.parseColor("#CC000000")); // Very dark background
                centerCircleBg.setStroke((int) (1.2f * dp), Color.parseColor("#80FFFFFF"));
                centerOverallProgressLayout.setBackground(centerCircleBg);

                // Center progress ring
                ImageView ivCenterCircle = new ImageView(activity);
                ivCenterCircle.setLayoutParams(new RelativeLayout.LayoutParams(-1, -1));
                MusePanelManager.DynamicCircularProgressDrawable centerCircleDrawable = new MusePanelManager.DynamicCircularProgressDrawable(dp, COLOR_DOWNLOAD_BLUE);
                centerCircleDrawable.setProgress(displayOverallPct / 100f);
                ivCenterCircle.setImageDrawable(centerCircleDrawable);
                centerOverallProgressLayout.addView(ivCenterCircle);

                // Center text percentage
                TextView tvOverallText = new TextView(activity);
                tvOverallText.setTextColor(COLOR_DOWNLOAD_BLUE);
                tvOverallText.setTextSize(11);
                tvOverallText.setTypeface(Typeface.DEFAULT_BOLD);
                tvOverallText.setText(displayOverallPct + "%");
                RelativeLayout.LayoutParams tLp = new RelativeLayout.LayoutParams(-2, -2);
                tLp.addRule(RelativeLayout.CENTER_IN_PARENT);
                tvOverallText.setLayoutParams(tLp);
                centerOverallProgressLayout.addView(tvOverallText);

                gridContainer.addView(centerOverallProgressLayout);
                centerOverallProgressLayout.bringToFront();
            }
            mediaFrame.addView(gridContainer);

            // Caption TextView below collage
            if (tv != null) {
                tv.setVisibility(View.VISIBLE);
                tv.setMaxWidth(targetMaxBubbleWidthPx);
                tv.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                
                // A non-blank forwardCaption replaces the caption from the JSON.
                String displayCaption = (forwardCaption != null && !forwardCaption.trim().isEmpty()) ? forwardCaption.trim() : origCaption.trim();
                // Status precedence: the sender sees a preparing notice until the batch is ready.
                // The receiver sees a waiting notice until the batch is ready, then the download
                // size while cells download, then the tap hint.
                String extraStatusLabel = "<i>Tap any item to view</i>";
                
                if (isMe) {
                    if (!isBatchReady) {
                        extraStatusLabel = "<font color='#0070F3'><i>Preparing media...</i></font>";
                    } else {
                        extraStatusLabel = "<i>Tap any item to view</i>";
                    }
                } else {
                    if (!isBatchReady) {
                        extraStatusLabel = "<font color='#0070F3'><i>Waiting for sender...</i></font>";
                    } else if (anyDownloading && !isAllCellsCompleted) {
                        // The label uses the expected bytes of all items, including 1 MiB for each
                        // item of unknown size and items already downloaded.
                        String downloadLabel = formatDownloadLabelText(totalExpectedBytes);
                        extraStatusLabel = "<font color='#0070F3'><b>" + downloadLabel + "</b></font>";
                    } else {
                        extraStatusLabel = "<i>Tap any item to view</i>";
                    }
                }

                // The header and status line are parsed as HTML, and so is the caption appended
                // below.
                Spanned initialSpanned = ChatTextHelper.fromHtmlSafe("<b>" + totalCount + " Media Files</b><br/>" + extraStatusLabel);
                SpannableStringBuilder finalBuilder = new SpannableStringBuilder();
                finalBuilder.append(initialSpanned);
                
                if (displayCaption != null && !displayCaption.isEmpty()) {
                    // A blank line separates the status line from the caption.
                    finalBuilder.append("\n\n");
                    finalBuilder.append(ChatTextHelper.fromHtmlSafe(displayCaption));
                }
                
                tv.setText(finalBuilder);
                tv.setTextSize(12);
                tv.setTextColor(isMe ? myTxColor : peerTxColor);
                tv.setClickable(false);
                // Clears any listener on the text, so taps there do nothing.
                tv.setOnClickListener(null);
            }

            // Bubble container takes no clicks, only the cells do
            if (bubbleContainer != null) {
                // Clears any listener left on the container, such as the one bindPokeAnimation
                // installs, so only the cells respond.
                bubbleContainer.setClickable(false);
                bubbleContainer.setOnClickListener(null);
            }
        } catch (Exception e) {
            // Ignore layout creation exceptions
        }
    }

    /**
     * Defaults to centre-crop and RGB_565 decoding, which has no alpha and uses two bytes per
     * pixel.
     */
    public static void loadBase64ThumbnailDirect(ImageView ivMedia, String tagKey, String uniqueCacheKey, String tB64) {
        loadBase64ThumbnailDirect(ivMedia, tagKey, uniqueCacheKey, tB64, ImageView.ScaleType.CENTER_CROP, Bitmap.Config.RGB_565);
    }

    /**
     * Shows a base64 thumbnail: straight from the cache if present; as a placeholder only while
     * scrolling fast; otherwise as a placeholder now and the decoded bitmap later. tagKey guards
     * the view and uniqueCacheKey indexes the cache; callers in this file pass the same string for
     * both. Blank input leaves the view and its tag untouched.
     */
    public static void loadBase64ThumbnailDirect(ImageView ivMedia, String tagKey, String uniqueCacheKey, String tB64, ImageView.ScaleType scaleType, Bitmap.Config decodeConfig) {
        if (tB64 == null || tB64.trim().isEmpty()) return;
        
        final ImageView.ScaleType finalScaleType = (scaleType != null) ? scaleType : ImageView.ScaleType.CENTER_CROP;
        
        Bitmap cachedBmp = imageCache.get(uniqueCacheKey);
        // A recycled bitmap in the cache is treated as a miss, since drawing it would fail.
        if (cachedBmp != null && !cachedBmp.isRecycled()) {
            ivMedia.setScaleType(finalScaleType);
            ivMedia.setImageBitmap(cachedBmp);
            ivMedia.setTag(R.id.cb_select_contact, tagKey);
            return;
        }

        // No decode is queued while scrolling fast, so the image appears only when the view is
        // bound again.
        if (ChatHistoryAdapter.isScrollingFast) {
            ivMedia.setImageDrawable(new ColorDrawable(Color.parseColor("#334B5563")));
            ivMedia.setTag(R.id.cb_select_contact, tagKey);
            return;
        }
        
        ivMedia.setImageDrawable(new ColorDrawable(Color.parseColor("#334B5563")));
        ivMedia.setTag(R.id.cb_select_contact, tagKey);
        
        // Trims the text and turns spaces back into '+', which can appear when base64 passes
        // through form or URL decoding.
        final String cleanB64 = tB64.trim().replace(" ", "+");
        final Bitmap.Config finalDecodeConfig = (decodeConfig != null) ? decodeConfig : Bitmap.Config.RGB_565;
        imageDecodeExecutor.submit(() -> {
            try {
                // Base64.decode throws IllegalArgumentException on bad input, which the catch
                // below ignores. decodeByteArray returns null for undecodable data, which simply
                // ends the task.
                byte[] b = Base64.decode(cleanB64, Base64.NO_WRAP);
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inPreferredConfig = finalDecodeConfig;
                Bitmap bmp = BitmapFactory.decodeByteArray(b, 0, b.length, opts);
                if (bmp == null) return;
                // Cached even if the view has moved on, so the next bind of this key is an
                // immediate hit.
                imageCache.put(uniqueCacheKey, bmp);
                // Only apply if the view was not recycled for another item meanwhile
                ivMedia.post(() -> {
                    Object currentTag = ivMedia.getTag(R.id.cb_select_contact);
                    if (currentTag != null && currentTag.equals(tagKey)) {
                        ivMedia.setScaleType(finalScaleType);
                        ivMedia.setImageBitmap(bmp);
                    }
                });
            } catch (Throwable tf) {
                // Ignore decode failures
            }
        });
    }

    /**
     * Full-size variant: centre-crop, resizes the view's params to the target box and uses the
     * tinted placeholder.
     */
    public static void loadBitmapAsync(ImageView ivMedia, String tagKey, String uniqueCacheKey, String imgPath, int maxW, int maxH, float dp) {
        loadBitmapAsyncInternal(ivMedia, tagKey, uniqueCacheKey, imgPath, maxW, maxH, dp, true, ImageView.ScaleType.CENTER_CROP, Color.parseColor("#334B5563"));
    }

    /**
     * Variant for fixed layouts: leaves the view's params alone and uses the given scale type. It
     * shows a transparent placeholder (colour 0) when asked. With dp fixed at 1, a non-positive
     * maxW falls back to 150 px.
     */
    public static void loadBitmapAsyncFit(ImageView ivMedia, String tagKey, String uniqueCacheKey, String imgPath, int maxW, int maxH, ImageView.ScaleType scaleType, boolean transparentPlaceholder) {
        loadBitmapAsyncInternal(ivMedia, tagKey, uniqueCacheKey, imgPath, maxW, maxH, 1.0f, false, scaleType, transparentPlaceholder ? 0 : Color.parseColor("#334B5563"));
    }

    /**
     * Shared image-file loader. Sizing, the cache check and the placeholder happen on the calling
     * thread, and file checks and decoding on the executor. The final update is posted back only
     * if the view's tag still equals tagKey. A null or empty path returns without touching the
     * view.
     */
    private static void loadBitmapAsyncInternal(ImageView ivMedia, String tagKey, String uniqueCacheKey, String imgPath, int maxW, int maxH, float dp, boolean applyLayout, ImageView.ScaleType scaleType, int placeholderColor) {
        if (imgPath == null || imgPath.isEmpty()) return;

        // Defaults when a size is not given: width 150 dp and height 1.55 times the width, so dp
        // 2.0 gives 300 by 465 px.
        final int targetW = (maxW > 0) ? maxW : (int) (150 * dp);
        final int targetH = (maxH > 0) ? maxH : (int) (targetW * 1.55f);
        final ImageView.ScaleType finalScaleType = (scaleType != null) ? scaleType : ImageView.ScaleType.CENTER_CROP;
        
        // Sizing the view before decoding makes the placeholder occupy the same box the bitmap
        // will.
        if (applyLayout) {
            ViewGroup.LayoutParams genericLp = ivMedia.getLayoutParams();
            if (genericLp instanceof FrameLayout.LayoutParams) {
                FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) genericLp;
                flp.width = targetW;
                flp.height = targetH;
                flp.gravity = Gravity.CENTER_HORIZONTAL;
                ivMedia.setLayoutParams(flp);
            } else if (genericLp != null) {
                genericLp.width = targetW;
                genericLp.height = targetH;
                ivMedia.setLayoutParams(genericLp);
            }
        }

        // Check bitmap memory cache
        Bitmap cachedBmp = imageCache.get(uniqueCacheKey);
        if (cachedBmp != null && !cachedBmp.isRecycled()) {
            ivMedia.setScaleType(finalScaleType);
            ivMedia.setImageBitmap(cachedBmp);
            ivMedia.setTag(R.id.cb_select_contact, tagKey);
            return;
        }

        if (ChatHistoryAdapter.isScrollingFast) {
            ivMedia.setImageDrawable(new ColorDrawable(placeholderColor));
            ivMedia.setTag(R.id.cb_select_contact, tagKey);
            return;
        }
        
        // Set temporary fast color placeholder
        ivMedia.setImageDrawable(new ColorDrawable(placeholderColor));
        ivMedia.setTag(R.id.cb_select_contact, tagKey);

        // Queue image decoding on the background executor
        final int finalTargetH = targetH;
        final ImageView.ScaleType postScaleType = finalScaleType;
        imageDecodeExecutor.submit(() -> {
            try {
                File imgFile = new File(imgPath);
                // A missing or empty file ends the task and leaves the placeholder in place.
                if (!imgFile.exists() || imgFile.length() == 0) return;

                BitmapFactory.Options opts = new BitmapFactory.Options();
                // The first pass reads only the dimensions into opts; calculateInSampleSize then
                // picks a downsampling factor for the target box from them.
                opts.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(imgPath, opts);

                boolean isPng = false;
                opts.inJustDecodeBounds = false;
                String lowerPath = imgPath.toLowerCase();
                // The format is chosen by extension: PNG and WebP decode as ARGB_8888 to keep
                // transparency.
                if (lowerPath.endsWith(".png") || lowerPath.endsWith(".webp")) {
                    isPng = true;
                }
                // Keep alpha for PNG/WebP, use the smaller RGB_565 format otherwise
                opts.inPreferredConfig = isPng ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;

                opts.inSampleSize = ChatHistoryHelper.calculateInSampleSize(opts, targetW, finalTargetH);

                // Legacy purgeable flags, set reflectively on old API levels
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
                    try {
                        opts.getClass().getField("inPurgeable").setBoolean(opts, true);
                        opts.getClass().getField("inInputShareable").setBoolean(opts, true);
                    } catch (Throwable ignored) {
                    }
                }

                Bitmap bmp = BitmapFactory.decodeFile(imgPath, opts);
                if (bmp != null) {
                    // Apply EXIF orientation
                    final Bitmap finalBmp = ChatImageHelper.rotateBitmapIfRequired(bmp, imgFile);
                    imageCache.put(uniqueCacheKey, finalBmp);

                    ivMedia.post(() -> {
                        Object currentTag = ivMedia.getTag(R.id.cb_select_contact);
                        if (currentTag != null && currentTag.equals(tagKey)) {
                            // Applies the target size again on the UI thread before showing the
                            // bitmap.
                            if (applyLayout) {
                                ViewGroup.LayoutParams glp = ivMedia.getLayoutParams();
                                if (glp instanceof FrameLayout.LayoutParams) {
                                    FrameLayout.LayoutParams flp1 = (FrameLayout.LayoutParams) glp;
                                    flp1.width = targetW;
                                    flp1.height = finalTargetH;
                                    flp1.gravity = Gravity.CENTER_HORIZONTAL;
                                    ivMedia.setLayoutParams(flp1);
                                } else if (glp != null) {
                                    glp.width = targetW;
                                    glp.height = finalTargetH;
                                    ivMedia.setLayoutParams(glp);
                                }
                            }
                            ivMedia.setScaleType(postScaleType);
                            ivMedia.setImageBitmap(finalBmp);
                        }
                    });
                }
            } catch (OutOfMemoryError oom) {
                // Running out of memory drops this load after requesting a collection, and the
                // view keeps its placeholder.
                System.gc();
            } catch (Exception ignored) {
                // Safe guard
            }
        });
    }

    /**
     * Same flow as the image loader, but for a video frame: the view is always resized to the
     * target box, shown centre-cropped and tagged. The frame comes from ThumbnailUtils first and
     * MediaMetadataRetriever second. It is capped at 320 px on its longer side and rotated
     * according to the video's metadata.
     */
    public static void loadVideoThumbnailAsync(ImageView ivMedia, String tagKey, String uniqueCacheKey, String videoPath, int maxW, int maxH, float dp) {
        if (videoPath == null || videoPath.isEmpty()) return;

        final int targetW = (maxW > 0) ? maxW : (int) (150 * dp);
        final int targetH = (maxH > 0) ? maxH : (int) (targetW * 1.55f);

        ViewGroup.LayoutParams genericLp = ivMedia.getLayoutParams();
        if (genericLp instanceof FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) genericLp;
            flp.width = targetW;
            flp.height = targetH;
            flp.gravity = Gravity.CENTER_HORIZONTAL;
            ivMedia.setLayoutParams(flp);
        } else if (genericLp != null) {
            genericLp.width = targetW;
            genericLp.height = targetH;
            ivMedia.setLayoutParams(genericLp);
        }

        Bitmap cachedBmp = imageCache.get(uniqueCacheKey);
        if (cachedBmp != null && !cachedBmp.isRecycled()) {
            ivMedia.setScaleType(ImageView.ScaleType.CENTER_CROP);
            ivMedia.setImageBitmap(cachedBmp);
            ivMedia.setTag(R.id.cb_select_contact, tagKey);
            return;
        }

        if (ChatHistoryAdapter.isScrollingFast) {
            ivMedia.setImageDrawable(new ColorDrawable(Color.parseColor("#334B5563")));
            ivMedia.setTag(R.id.cb_select_contact, tagKey);
            return;
        }
        
        ivMedia.setImageDrawable(new ColorDrawable(Color.parseColor("#334B5563")));
        ivMedia.setTag(R.id.cb_select_contact, tagKey);

        final int finalTargetH = targetH;
        imageDecodeExecutor.submit(() -> {
            try {
                File vidFile = new File(videoPath);
                // Files shorter than 1024 bytes are skipped and keep the placeholder.
                if (!vidFile.exists() || vidFile.length() < 1024) return;

                Bitmap rawThumb = null;

                // Method 1: ThumbnailUtils
                try {
                    rawThumb = ThumbnailUtils.createVideoThumbnail(videoPath, android.provider.MediaStore.Video.Thumbnails.MINI_KIND);
                } catch (Throwable ignored) {
                }

                // Method 2: MediaMetadataRetriever via FileDescriptor, also reading the rotation
                int videoRotation = 0;
                // The retriever path runs only when ThumbnailUtils returned nothing, and it is the
                // only place the rotation tag is read. A ThumbnailUtils frame is shown without
                // extra rotation.
                if (rawThumb == null) {
                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    FileInputStream fis = null;
                    try {
                        fis = new FileInputStream(vidFile);
                        // The stream must stay open while the retriever reads from its descriptor,
                        // so both are closed together in finally.
                        retriever.setDataSource(fis.getFD());
                        String rotateMeta = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
                        if (rotateMeta != null) {
                            // Integer.parseInt throws on a non-numeric value, which the catch
                            // below turns into an empty thumbnail.
                            videoRotation = Integer.parseInt(rotateMeta);
                        }
                        // Tries the nearest sync frame at time 0 first, then the default frame at
                        // time 0.
                        rawThumb = retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                        if (rawThumb == null) {
                            rawThumb = retriever.getFrameAtTime(0);
                        }
                    } catch (Throwable t) {
                        // Retriever failures leave the thumbnail empty
                    } finally {
                        // Release and close are wrapped separately, so a failure in one still runs
                        // the other.
                        try {
                            retriever.release();
                        } catch (Throwable ignored) {}
                        try {
                            if (fis != null) fis.close();
                        } catch (Throwable ignored) {}
                    }
                }

                if (rawThumb != null) {
                    // Downscale to at most 320px on the longer side
                    if (rawThumb.getWidth() > 320 || rawThumb.getHeight() > 320) {
                        // Uniform scale to fit within 320 px. A 1920 by 1080 frame gives
                        // min(0.1667, 0.2963), so 320 by 180. The max(1, ...) keeps very thin
                        // frames at least one pixel wide.
                        float scaleFactor = Math.min(320f / (float) rawThumb.getWidth(), 320f / (float) rawThumb.getHeight());
                        int scaledW = Math.max(1, (int) (rawThumb.getWidth() * scaleFactor));
                        int scaledH = Math.max(1, (int) (rawThumb.getHeight() * scaleFactor));
                        Bitmap scaled = Bitmap.createScaledBitmap(rawThumb, scaledW, scaledH, true);
                        // createScaledBitmap may return the same instance, so the source is
                        // recycled only when a new bitmap was made; the same holds for the
                        // rotation below.
                        if (scaled != rawThumb) {
                            rawThumb.recycle();
                            rawThumb = scaled;
                        }
                    }

                    // Normalises the angle into the range 0 to 359, so -90 becomes 270 and 450
                    // becomes 90.
                    final int naturalRotate = ((videoRotation % 360) + 360) % 360;
                    if (naturalRotate != 0) {
                        Matrix matrix = new Matrix();
                        matrix.postRotate(naturalRotate);
                        Bitmap rotated = Bitmap.createBitmap(rawThumb, 0, 0, rawThumb.getWidth(), rawThumb.getHeight(), matrix, true);
                        if (rotated != rawThumb) {
                            rawThumb.recycle();
                            rawThumb = rotated;
                        }
                    }
                }

                // Zero-sized bitmaps are neither cached nor shown.
                if (rawThumb != null && rawThumb.getWidth() > 0 && rawThumb.getHeight() > 0) {
                    final Bitmap finalBmp = rawThumb;
                    imageCache.put(uniqueCacheKey, finalBmp);

                    ivMedia.post(() -> {
                        Object currentTag = ivMedia.getTag(R.id.cb_select_contact);
                        if (currentTag != null && currentTag.equals(tagKey)) {
                            ViewGroup.LayoutParams genericLp2 = ivMedia.getLayoutParams();
                            if (genericLp2 instanceof FrameLayout.LayoutParams) {
                                FrameLayout.LayoutParams flp1 = (FrameLayout.LayoutParams) genericLp2;
                                flp1.width = targetW;
                                flp1.height = finalTargetH;
                                flp1.gravity = Gravity.CENTER_HORIZONTAL;
                                ivMedia.setLayoutParams(flp1);
                            } else if (genericLp2 != null) {
                                genericLp2.width = targetW;
                                genericLp2.height = finalTargetH;
                                ivMedia.setLayoutParams(genericLp2);
                            }
                            ivMedia.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            ivMedia.setImageBitmap(finalBmp);
                        }
                    });
                }
            } catch (OutOfMemoryError oom) {
                // As in the image loader, running out of memory drops the load and leaves the
                // placeholder.
                System.gc();
            } catch (Exception ignored) {}
        });
    }

}
