/*
 * Turns a list of message maps into chat rows. Each row uses either a "mine" or a "peer" layout,
 * its recycled views are reset, and text, media, poke, location, deleted and link-preview content
 * is handed to helper binders before status badges and clicks are wired. getView skips rebinding
 * when a row's signature string matches the one stored in its holder. The overridden
 * notifyDataSetChanged forces a run of full rebinds that gets past that shortcut. Static caches
 * shared by all adapter instances hold decoded GIF movies, GIF loop progress, media validity
 * results and which pokes have already auto-played.
 */
package com.evdedex;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Movie;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.LruCache;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class ChatHistoryAdapter extends BaseAdapter {
    /**
     * GifAnimationView construction and the link-preview loader both read this to skip heavy work.
     * It is volatile, so a write from any thread is seen by the next read without locking.
     */
    public static volatile boolean isScrollingFast = false;

    /**
     * Holds the animation keys whose GIF has played all its allowed loops. GifAnimationView adds a
     * key when it freezes on the last frame and removes it on restart, and the adapter constructor
     * clears the whole map.
     */
    public static final ConcurrentHashMap<String, Boolean> completedGifLoops = new ConcurrentHashMap<>();
    /**
     * Stores the uptime-millis start of each animation key. A GifAnimationView rebuilt for the
     * same key reuses it, so the animation continues from the same point instead of starting over.
     */
    private static final ConcurrentHashMap<String, Long> gifStartTimes = new ConcurrentHashMap<>();
    /**
     * Holds the message ids whose poke has already auto-played. Nothing here clears it, so each id
     * auto-plays once for as long as this static set lives in the process.
     */
    public static final Set<String> pokeAutoPlayedIds = Collections.synchronizedSet(new HashSet<>());
    /**
     * Stores the results of isValidMediaFastStatic, keyed by path, video flag and length. The
     * whole map is cleared once it holds more than 200 entries, so it never grows without bound.
     */
    private static final ConcurrentHashMap<String, Boolean> mediaValidCache = new ConcurrentHashMap<String, Boolean>(128);
    /**
     * Two worker threads decode GIF files away from the UI thread, so at most two decodes run at
     * the same time.
     */
    private static final ExecutorService imageDecodeExecutor = Executors.newFixedThreadPool(2);

    /**
     * Sets the cache budget in bytes to the larger of 8 MiB and a twelfth of the heap limit. With
     * a 256 MiB heap that gives 268435456 / 12 = 22369621 bytes. With a 64 MiB heap the twelfth is
     * below 8 MiB, so 8 MiB is used.
     */
    private static final int maxGifCacheBytes = Math.max(8 * 1024 * 1024, (int) (Runtime.getRuntime().maxMemory() / 12));
    /**
     * Holds decoded movies under keys from buildGifCacheKey. Each entry is weighed by the GIF
     * file's byte length, read back out of its key, not by the memory the decoded movie uses.
     */
    public static final LruCache<String, Movie> gifMovieCache = new LruCache<String, Movie>(maxGifCacheBytes) {
        @Override
        protected int sizeOf(String key, Movie value) {
            return gifCacheSizeForKey(key);
        }
    };

    /**
     * The host activity supplies forward-selection state, sticky flags, map opening and the
     * keyboard control used during binding.
     */
    private final ChatActivity activity;
    private final LocalRepo localRepo;
    private final LayoutInflater inflater;
    /**
     * Always a private copy of the caller's list. updateData replaces it whole and appendMessage
     * adds to its end.
     */
    private ArrayList<HashMap<String, String>> chatList;
    private final String targetId;
    /**
     * Trimmed and lower-cased in the constructor, and empty when none is given. An empty value
     * makes isMineFor return false for every row.
     */
    private final String myDeviceId;
    private final String targetName;
    private final boolean isGroupChat;
    /**
     * Counts how many upcoming getView calls must rebind even when the signature matches.
     * notifyDataSetChanged sets it to the row count, and each getView call lowers it by one
     * whatever position it binds.
     */
    private int forceRebindRemaining = 0;

    private final String cachedMyName;
    private final boolean isDark;
    /**
     * Colors are fixed at construction from the saved theme, so a theme change takes effect only
     * in a new adapter.
     */
    private final int myBubbleColor;
    private final int peerBubbleColor;
    private final int myTextColor;
    private final int peerTextColor;

    /**
     * A single thread shared by every instance, so sender-info prefetches from different adapters
     * or updates run one after another.
     */
    private static final ExecutorService senderCacheExecutor = Executors.newSingleThreadExecutor();
    /**
     * Maps sender ids to display names. Each name is stored twice: under the raw lower-cased id
     * and under the id as it appears in the member list.
     */
    private final ConcurrentHashMap<String, String> senderNameCache = new ConcurrentHashMap<String, String>();
    /**
     * Maps sender ids to admin flags, keyed the same two ways as the names. A flag is true only
     * for the member whose raw id equals the group's creator_id, ignoring case.
     */
    private final ConcurrentHashMap<String, Boolean> senderAdminCache = new ConcurrentHashMap<String, Boolean>();
    /**
     * The status badge drawables are created lazily the first time a row needs them, then shared
     * by every row this adapter binds.
     */
    private Drawable badgeUnsent = null;
    private Drawable badgeExpired = null;
    private Drawable badgeDelivered = null;
    private Drawable badgeRead = null;

    /**
     * A null key or a key that was never marked counts as not completed.
     */
    public static boolean isGifLoopCompleted(String key) {
        if (key == null) return false;
        return Boolean.TRUE.equals(completedGifLoops.get(key));
    }

    public static void markGifLoopCompleted(String key) {
        if (key != null) completedGifLoops.put(key, true);
    }

    /**
     * Removes both the completion mark and the saved start time, so the next view built with this
     * key plays from its first frame.
     */
    public static void resetGifLoop(String key) {
        if (key != null) {
            completedGifLoops.remove(key);
            gifStartTimes.remove(key);
        }
    }

    /**
     * Reads the middle field of a "path|length|modified" key and uses it as the entry weight. For
     * "/d/a.gif|52000|99" the last '|' comes before 99 and the previous one before 52000, giving
     * 52000. A null key, a key without two separators, an empty middle field or a parse error
     * weighs 1. Any other result is clamped to the range 1 to Integer.MAX_VALUE.
     */
    private static int gifCacheSizeForKey(String key) {
        if (key == null) return 1;
        try {
            int last = key.lastIndexOf('|');
            int prev = last > 0 ? key.lastIndexOf('|', last - 1) : -1;
            if (prev < 0 || last <= prev + 1) return 1;
            long length = Long.parseLong(key.substring(prev + 1, last));
            return (int) Math.max(1, Math.min(length, Integer.MAX_VALUE));
        } catch (Throwable ignored) {
            return 1;
        }
    }

    /**
     * Combines path, size and modification time, so a file rewritten in place gets a new key and
     * is decoded again. A null file gives an empty key, and the GifAnimationView constructor then
     * neither reads from nor writes to the cache.
     */
    public static String buildGifCacheKey(File gifFile) {
        if (gifFile == null) return "";
        return gifFile.getAbsolutePath() + "|" + gifFile.length() + "|" + gifFile.lastModified();
    }

    /**
     * Reads the whole file into memory in 16 KiB chunks and decodes it from that byte array. A
     * missing or zero-length file, or any Throwable thrown while reading or decoding
     * (out-of-memory included), returns null.
     */
    private static Movie decodeGifMovie(File gifFile) {
        if (gifFile == null || !gifFile.exists() || gifFile.length() == 0) return null;
        try (FileInputStream fis = new FileInputStream(gifFile); ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
            byte[] buf = new byte[16384];
            int r;
            while ((r = fis.read(buf)) != -1) {
                baos.write(buf, 0, r);
            }
            byte[] bytes = baos.toByteArray();
            return Movie.decodeByteArray(bytes, 0, bytes.length);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Draws a Movie scaled to fit and centered in the view. Frames follow the wall clock for a set
     * number of loops, then the view holds the last frame. Loop progress is copied into the static
     * maps under animationKey, so a recycled row rebuilt with the same key keeps its place.
     */
    public static class GifAnimationView extends View {
        private volatile Movie movie;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private long startTime = 0;
        /**
         * The constructors and restartAnimation clamp this to at least 1, so zero or negative loop
         * counts still play once.
         */
        private int maxLoops = 1;
        private String animationKey = null;
        private boolean isAnimating = true;

        /**
         * Starts playing immediately for one loop with no animation key, so its progress is not
         * shared with any other view.
         */
        public GifAnimationView(Context ctx, File gifFile) {
            this(ctx, gifFile, null, true, 1);
        }

        public GifAnimationView(Context ctx, File gifFile, String animKey, boolean startPlaying) {
            this(ctx, gifFile, animKey, startPlaying, 1);
        }

        /**
         * Looks for the movie in three steps. A cached movie is used at once. Otherwise nothing is
         * decoded while isScrollingFast is set or while the file is missing or empty, and the view
         * draws nothing and makes no further attempt. In every other case the file is decoded on
         * imageDecodeExecutor and the result is posted back to the UI thread.
         */
        public GifAnimationView(Context ctx, File gifFile, String animKey, boolean startPlaying, int loopCount) {
            super(ctx);
            this.animationKey = animKey;
            this.maxLoops = Math.max(1, loopCount);
            this.isAnimating = startPlaying;

            setLayerType(View.LAYER_TYPE_SOFTWARE, null);

            // A saved start time is reused only when the view is created playing, so a frozen view
            // never picks up a running clock.
            if (startPlaying && animKey != null) {
                Long savedStartTime = gifStartTimes.get(animKey);
                if (savedStartTime != null && savedStartTime > 0) {
                    this.startTime = savedStartTime;
                }
            }

            final String movieKey = buildGifCacheKey(gifFile);
            Movie cached = movieKey.isEmpty() ? null : gifMovieCache.get(movieKey);
            if (cached != null) {
                movie = cached;
                freezeAtLastFrameIfNeeded();
                return;
            }

            // Prevent starting new heavy GIF decodes when scrolling
            if (isScrollingFast) return;

            if (gifFile == null || !gifFile.exists() || gifFile.length() <= 0) {
                return;
            }

            imageDecodeExecutor.submit(() -> {
                Movie decoded = decodeGifMovie(gifFile);

                // The movie is cached before the post, so any view built for the same file while
                // the post is pending finds it without decoding again.
                if (decoded != null && !movieKey.isEmpty()) {
                    gifMovieCache.put(movieKey, decoded);
                }

                if (decoded != null) {
                    // The movie field is assigned and the view invalidated only inside post, on
                    // the UI thread that also runs onDraw.
                    post(() -> {
                        movie = decoded;
                        freezeAtLastFrameIfNeeded();
                        invalidate();
                    });
                }
            });
        }

        /**
         * A frozen view shows the final frame. When the movie reports a duration of 0, the 1000 ms
         * fallback places that frame at time 999.
         */
        private void freezeAtLastFrameIfNeeded() {
            if (!isAnimating && movie != null) {
                int duration = movie.duration();
                duration = duration > 0 ? duration : 1000;
                movie.setTime(duration - 1);
            }
        }

        /**
         * Plays the GIF again for loopCount loops starting now. The new start time is saved under
         * the key and the completion mark is removed, so views later built for the same key also
         * treat the animation as running.
         */
        public void restartAnimation(int loopCount) {
            maxLoops = Math.max(1, loopCount);
            startTime = SystemClock.uptimeMillis();
            isAnimating = true;
            if (animationKey != null) {
                completedGifLoops.remove(animationKey);
                gifStartTimes.put(animationKey, startTime);
            }
            postInvalidate();
        }

        // Stop animation invalidation when detached
        @Override
        protected void onDetachedFromWindow() {
            // Clearing the flag ends the 60 ms self-invalidation loop in onDraw once the view
            // leaves its window.
            isAnimating = false;
            super.onDetachedFromWindow();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Reads the volatile field once, so the whole draw below uses one movie.
            Movie currentMovie = movie;
            if (currentMovie == null) return;

            int duration = currentMovie.duration();
            duration = duration > 0 ? duration : 1000;

            // Chooses the frame from elapsed time. With a duration of 800 and maxLoops 1, 500 ms
            // after the start shows time 500. At 1000 ms, iterations is 1, which reaches maxLoops:
            // frame 799 is held, animation stops, the key is marked complete and its start time is
            // dropped.
            if (!isAnimating) {
                currentMovie.setTime(duration - 1);
            } else {
                long now = SystemClock.uptimeMillis();
                // A start time of zero means the first drawn frame starts the clock. That time is
                // saved under the key so a view that replaces this one continues from it.
                if (startTime == 0) {
                    startTime = now;
                    if (animationKey != null) {
                        gifStartTimes.put(animationKey, startTime);
                    }
                }

                long elapsed = now - startTime;
                int iterations = (int) (elapsed / duration);

                if (iterations >= maxLoops) {
                    currentMovie.setTime(duration - 1);
                    isAnimating = false;
                    if (animationKey != null) {
                        completedGifLoops.put(animationKey, true);
                        gifStartTimes.remove(animationKey);
                    }
                } else {
                    int relTime = (int)(elapsed % duration);
                    currentMovie.setTime(relTime);
                }
            }

            int w = getWidth();
            int h = getHeight();
            int mw = currentMovie.width();
            int mh = currentMovie.height();

            if (w > 0 && h > 0 && mw > 0 && mh > 0) {
                // Fits the movie inside the view. A 300x200 view and a 100x100 movie give scale
                // min(3, 2) = 2, so the movie is drawn at 200x200 with dx 50 and dy 0. Nothing is
                // drawn until both the view and the movie report positive sizes.
                float scale = Math.min((float) w / mw, (float) h / mh);
                float dx = (w - (mw * scale)) / 2f;
                float dy = (h - (mh * scale)) / 2f;

                canvas.save();
                canvas.translate(dx, dy);
                canvas.scale(scale, scale);
                currentMovie.draw(canvas, 0, 0, paint);
                canvas.restore();
            }

            // Schedules the next frame about 60 ms later. The loop ends when the loop count is
            // reached or the view is detached.
            if (isAnimating) {
                postInvalidateDelayed(60);
            }
        }
    }
    /**
     * Checks a media file quickly, without a full decode. Files under 256 bytes fail at once and
     * are not cached. A file with one of the listed video or audio extensions, or any file when
     * isVideo is set, passes only if it is larger than 1024 bytes, so an 800-byte .mp3 fails. Any
     * other file passes only if a bounds-only bitmap decode reports a positive width and height.
     */
    public static boolean isValidMediaFastStatic(File f, boolean isVideo) {
        if (f == null || !f.exists() || f.length() < 256) return false;

        // The length is part of the key, so a file that is still growing is checked again once its
        // size changes.
        String cacheKey = f.getAbsolutePath() + "|" + isVideo + "|" + f.length();
        Boolean cached = mediaValidCache.get(cacheKey);
        if (cached != null) return cached;

        boolean ok;
        String name = f.getName().toLowerCase();
        boolean looksVideo = isVideo || name.endsWith(".mp4") || name.endsWith(".3gp") || name.endsWith(".mkv") || name.endsWith(".webm");
        boolean looksAudio = name.endsWith(".mp3") || name.endsWith(".wav") || name.endsWith(".m4a") || name.endsWith(".flac") || name.endsWith(".aac") || name.endsWith(".ogg");
        if (looksVideo || looksAudio) {
            ok = f.length() > 1024;
        } else {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(f.getAbsolutePath(), opts);
            ok = opts.outWidth > 0 && opts.outHeight > 0;
        }
        if (mediaValidCache.size() > 200) mediaValidCache.clear();
        mediaValidCache.put(cacheKey, ok);
        return ok;
    }

    /**
     * Copies the list, normalizes the own id, treats a target id starting with GRP_ (any case) as
     * a group, and picks bubble and text colors from the saved theme. It also empties the shared
     * image cache, the GIF movie cache, the start times and the completion marks, so every
     * animation starts fresh for a new adapter. pokeAutoPlayedIds and mediaValidCache are left
     * intact. Sender prefetch starts last, once all fields it reads have been set.
     */
    public ChatHistoryAdapter(ChatActivity activity, ArrayList<HashMap<String, String>> chatList, String myDeviceId, String targetId, String targetName, LocalRepo localRepo) {
        this.activity = activity;
        this.inflater = LayoutInflater.from(activity);
        this.chatList = new ArrayList<>(chatList != null ? chatList : new ArrayList<>());
        this.myDeviceId = myDeviceId != null ? myDeviceId.trim().toLowerCase() : "";
        this.targetId = targetId;
        this.targetName = targetName;
        this.localRepo = localRepo;
        this.isGroupChat = targetId != null && targetId.toUpperCase().startsWith("GRP_");

        android.content.SharedPreferences prefs = activity.getSharedPreferences("ThemePrefs", Context.MODE_PRIVATE);
        isDark = prefs.getBoolean("isDark", false);

        if (isDark) {
            myBubbleColor = Color.parseColor("#E61F2937");
            peerBubbleColor = Color.parseColor("#E6374151");
            myTextColor = Color.WHITE;
            peerTextColor = Color.WHITE;
        } else {
            myBubbleColor = Color.parseColor("#E6E2E8F0");
            peerBubbleColor = Color.parseColor("#E6F1F5F9");
            myTextColor = Color.parseColor("#0F172A");
            peerTextColor = Color.parseColor("#0F172A");
        }

        String fetchedName = DeviceHelper.getDeviceName(activity);
        // Uses "User" when the device name is null or blank.
        cachedMyName = (fetchedName != null && !fetchedName.trim().isEmpty()) ? fetchedName : "User";

        ChatBubbleMediaBinder.clearImageCache();
        gifMovieCache.evictAll();
        gifStartTimes.clear();
        completedGifLoops.clear();
        preCacheSenderInfo();
    }

    /**
     * Runs only for group chats, on the background thread. It loads the member ids and the group's
     * creator id. For each member not yet cached it stores an admin flag and, when the contact has
     * a non-blank decrypted name, a sanitized display name, both under the raw lower-cased id and
     * under the stored id. Existing entries are kept, and any exception stops the loop silently.
     * Nothing here triggers a redraw: rows show new names on their next bind, where a changed name
     * also changes the signature.
     */
    private void preCacheSenderInfo() {
        if (!isGroupChat) return;
        senderCacheExecutor.submit(() -> {
            try {
                ArrayList<String> members = localRepo.getGroupMembers(targetId);
                String creatorId = null;
                HashMap<String, String> gInfo = localRepo.getGroupById(targetId);
                if (gInfo != null) creatorId = gInfo.get("creator_id");

                for (String mId : members) {
                    if (mId == null) continue;
                    String rawId = SecurityHelper.getRawStaticUUID(mId).toLowerCase();
                    if (!senderAdminCache.containsKey(rawId)) {
                        boolean isAdmin = (creatorId != null && creatorId.equalsIgnoreCase(rawId));
                        senderAdminCache.put(rawId, isAdmin);
                        senderAdminCache.put(mId, isAdmin);
                    }
                    if (!senderNameCache.containsKey(rawId)) {
                        HashMap<String, String> cInfo = localRepo.getContactById(mId);
                        if (cInfo != null) {
                            String dec = SecurityHelper.decrypt(cInfo.get("name"));
                            if (dec != null && !dec.trim().isEmpty()) {
                                String cleanName = GroupManager.sanitizeDisplayText(dec);
                                senderNameCache.put(rawId, cleanName);
                                senderNameCache.put(mId, cleanName);
                            }
                        }
                    }
                }
            } catch (Exception ignored) {}
        });
    }

    /**
     * Replaces the list with a copy and refreshes sender info for any new members. It then calls
     * the overridden notifyDataSetChanged, so every following getView up to the row count rebinds
     * in full.
     */
    public synchronized void updateData(ArrayList<HashMap<String, String>> newList) {
        this.chatList = new ArrayList<>(newList != null ? newList : new ArrayList<>());
        preCacheSenderInfo();
        notifyDataSetChanged();
    }

    /**
     * Ignores a message whose non-blank id matches one of the last 64 rows; older duplicates are
     * not detected. With 100 rows it scans indices 99 down to 36. It calls the base
     * notifyDataSetChanged, so existing rows keep their signature shortcut and are rebound only if
     * their signature changes.
     */
    public synchronized void appendMessage(HashMap<String, String> message) {
        if (message == null) return;
        String messageId = message.get("id");
        if (messageId != null && !messageId.trim().isEmpty()) {
            int startScan = Math.max(0, chatList.size() - 64);
            for (int i = chatList.size() - 1; i >= startScan; i--) {
                HashMap<String, String> existing = chatList.get(i);
                if (existing != null && messageId.equals(existing.get("id"))) return;
            }
        }
        chatList.add(message);
        super.notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetChanged() {
        // Sets the forced-rebind countdown to the current row count before notifying, so the next
        // getView calls ignore matching signatures until the count runs out.
        forceRebindRemaining = getCount();
        super.notifyDataSetChanged();
    }

    /**
     * Builds the string that getView compares with the holder's boundSignature to decide whether a
     * row can be left as it is. It covers the position, ownership, theme, chat and own ids,
     * resolved sender name and admin flag, twelve message fields, and the previous row's id and
     * creation time, which the daily header depends on. Activity state such as forward selection
     * or sticky pins is not included, so those changes appear only through a forced rebind.
     */
    private String messageBindingSignature(
            int position,
            ArrayList<HashMap<String, String>> data,
            HashMap<String, String> item,
            boolean isMine,
            String senderName,
            boolean isAdmin
    ) {
        StringBuilder sb = new StringBuilder(192);
        sb.append(position).append('|').append(isMine).append('|').append(isDark).append('|').append(isGroupChat)
                .append('|').append(targetId).append('|').append(myDeviceId).append('|').append(senderName)
                .append('|').append(isAdmin);

        String[] keys = new String[]{
                "sender_id", "msg_type", "payload", "attachment_path", "created_at", "is_sent",
                "read_at", "id", "is_edited", "auto_destroy_sec", "delivery_pending", "pending_expired"
        };
        for (String key : keys) {
            sb.append('|').append(item.get(key));
        }

        // The previous row is added only when it exists and is non-null; the first row has no
        // predecessor part.
        if (position > 0 && data != null && position - 1 < data.size()) {
            HashMap<String, String> prev = data.get(position - 1);
            if (prev != null) sb.append('|').append(prev.get("id")).append('|').append(prev.get("created_at"));
        }
        return sb.toString();
    }

    @Override public int getCount() { return chatList != null ? chatList.size() : 0; }
    @Override public Object getItem(int position) {
        return (chatList != null && position >= 0 && position < chatList.size()) ? chatList.get(position) : null;
    }
    /**
     * Uses the row position as the item id, so ids shift when rows are inserted before a position.
     */
    @Override public long getItemId(int position) { return position; }

    /**
     * Trimmed, case-insensitive comparison that accepts either id containing the other. Returns
     * false for a null item, an empty own id or an empty sender id.
     */
    private boolean isMineFor(HashMap<String, String> item) {
        if (item == null || myDeviceId.isEmpty()) return false;
        String senderId = item.get("sender_id");
        String s = senderId != null ? senderId.trim().toLowerCase() : "";
        if (s.isEmpty()) return false;
        // Matches when either id contains the other. An own id "abc" matches the sender ids "abc",
        // "x-abc" and "ab".
        return s.equals(myDeviceId) || s.contains(myDeviceId) || myDeviceId.contains(s);
    }

    /**
     * Type 0 is the mine layout and type 1 the peer layout. getView also checks the holder's
     * isMine, so a recycled view of the other kind is never rebound.
     */
    @Override public int getViewTypeCount() { return 2; }
    @Override public int getItemViewType(int position) {
        Object it = getItem(position);
        HashMap<String, String> item = it instanceof HashMap ? (HashMap<String, String>) it : null;
        return isMineFor(item) ? 0 : 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        final ArrayList<HashMap<String, String>> localList = chatList;

        // An out-of-range position or a null entry returns the recycled view unchanged, or a blank
        // mine row when there is nothing to recycle.
        if (localList == null || position >= localList.size()) {
            return convertView != null ? view : inflater.inflate(R.layout.item_chat_mine, parent, false);
        }

        final HashMap<String, String> m = localList.get(position);
        if (m == null) {
            return convertView != null ? view : inflater.inflate(R.layout.item_chat_mine, parent, false);
        }
        final String senderId = m.get("sender_id");
        final boolean isMine = isMineFor(m);
        // Uses the position as text when the message has no id.
        final String msgIdStr = m.get("id") != null ? m.get("id") : String.valueOf(position);

        final ChatViewHolder h;

        // Inflates a new view when there is nothing to recycle, when the tag is not a holder, or
        // when the holder belongs to the other side.
        if (convertView == null || !(convertView.getTag() instanceof ChatViewHolder) || ((ChatViewHolder) convertView.getTag()).isMine != isMine) {
            view = inflater.inflate(isMine ? R.layout.item_chat_mine : R.layout.item_chat_peer, parent, false);
            h = new ChatViewHolder();
            h.isMine = isMine;
            h.bubbleContainer = view.findViewById(R.id.chat_bubble_container);
            h.tv = view.findViewById(R.id.tv_msg_content);
            h.ivMedia = view.findViewById(R.id.iv_msg_media);
            h.mediaFrame = view.findViewById(R.id.media_frame);
            h.layoutProgress = view.findViewById(R.id.layout_bubble_progress);
            h.ivProgressCircle = view.findViewById(R.id.iv_bubble_progress_circle);
            h.tvProgressText = view.findViewById(R.id.tv_bubble_progress_text);
            h.layoutDailyHeader = view.findViewById(R.id.layout_daily_header);
            h.tvDailyHeaderText = view.findViewById(R.id.tv_daily_header_text);
            h.layoutGroupSenderInfo = view.findViewById(R.id.layout_group_sender_info);
            h.tvGroupSenderName = view.findViewById(R.id.tv_group_sender_name);
            h.ivGroupSenderAvatar = view.findViewById(R.id.iv_group_sender_avatar);
            h.layoutReplyQuote = view.findViewById(R.id.layout_reply_quote);
            h.replyQuoteBar = view.findViewById(R.id.reply_quote_bar);
            h.tvReplyQuoteTitle = view.findViewById(R.id.tv_reply_quote_title);
            h.tvReplyQuoteBody = view.findViewById(R.id.tv_reply_quote_body);
            h.tvChatActionTag = view.findViewById(R.id.tv_chat_action_tag);
            h.tvMsgTime = view.findViewById(R.id.tv_msg_time);
            h.tvExpiredStatus = view.findViewById(R.id.tv_expired_status);
            h.ivStatusBadge = view.findViewById(R.id.iv_chat_status_badge);
            h.tvGifTag = view.findViewById(R.id.tv_gif_tag);
            h.ivBubbleStickyPin = view.findViewById(R.id.iv_bubble_sticky_pin);
            h.linkPreviewContainer = view.findViewById(R.id.link_preview_container);
            h.ivLinkPreview = view.findViewById(R.id.iv_link_preview);
            h.tvLinkPreviewLabel = view.findViewById(R.id.tv_link_preview_label);
            h.cbForwardSelect = view.findViewById(R.id.cb_forward_select);
            h.boundLinkUrl = null;

            float density = parent.getContext().getResources().getDisplayMetrics().density;
            int strokeColor = isDark ? Color.parseColor("#CCFFFFFF") : Color.parseColor("#CCCCCC");
            // Both bubble drawables are built once per holder and swapped in by reference on each
            // bind, so binding never allocates them again.
            h.mineBubbleDrawable = new BubbleDrawable(myBubbleColor, true, density, 2.0f, strokeColor);
            h.peerBubbleDrawable = new BubbleDrawable(peerBubbleColor, false, density, 2.0f, strokeColor);

            view.setTag(h);
        } else {
            h = (ChatViewHolder) convertView.getTag();
            // Fills these fields when they are null on a holder reused from an earlier inflation.
            if (h.linkPreviewContainer == null) h.linkPreviewContainer = convertView.findViewById(R.id.link_preview_container);
            if (h.ivLinkPreview == null) h.ivLinkPreview = convertView.findViewById(R.id.iv_link_preview);
            if (h.tvLinkPreviewLabel == null) h.tvLinkPreviewLabel = convertView.findViewById(R.id.tv_link_preview_label);
            if (h.cbForwardSelect == null) h.cbForwardSelect = convertView.findViewById(R.id.cb_forward_select);
        }

        float density = parent.getContext().getResources().getDisplayMetrics().density;
        int imgMax = (int) (180 * density);

        if (h.layoutProgress != null) {
            h.layoutProgress.setClickable(false);
            h.layoutProgress.setFocusable(false);
            h.layoutProgress.setVisibility(View.GONE);
        }

        // In groups, file downloads are attributed to the message's sender rather than to the
        // group id.
        String fileDownloadTargetId = (isGroupChat && senderId != null) ? senderId : targetId;
        String senderDisplayName = isMine ? cachedMyName : targetName;
        String rawSender = SecurityHelper.getRawStaticUUID(senderId).toLowerCase();
        boolean isSenderAdmin = false;

        // In groups, peer names and admin flags come from the prefetch caches, tried first by raw
        // id and then by the stored id. Until a name is cached, the target name is shown.
        if (!isMine && isGroupChat && senderId != null) {
            String cachedName = senderNameCache.get(rawSender);
            if (cachedName == null) cachedName = senderNameCache.get(senderId);
            if (cachedName != null && !cachedName.trim().isEmpty()) senderDisplayName = cachedName;

            Boolean isAdminObj = senderAdminCache.get(rawSender);
            if (isAdminObj == null) isAdminObj = senderAdminCache.get(senderId);
            if (isAdminObj != null) isSenderAdmin = isAdminObj;
        }

        final String finalResolvedSenderName = senderDisplayName;
        // Each call uses up one unit of the countdown, even when the row's content did not change.
        final boolean forceBind = forceRebindRemaining > 0;
        if (forceBind) forceRebindRemaining--;

        final String bindingSignature = messageBindingSignature(position, localList, m, isMine, finalResolvedSenderName, isSenderAdmin);
        // If the row already shows exactly this content, the view is returned untouched and all
        // work below is skipped.
        if (!forceBind && bindingSignature.equals(h.boundSignature)) {
            return view;
        }
        h.boundSignature = bindingSignature;

        ChatHistoryAdapterBinder.bindDailyHeader(h, position, localList, m, isDark);

        final boolean forwardMode = activity.isForwardSelectionMode();
        final String mId = m.get("id");
        // Selection is only checked while forward mode is on, so it is false whenever forward mode
        // is off.
        final boolean selectedForForward = forwardMode && activity.isMessageSelectedForForward(mId);

        if (h.cbForwardSelect != null) {
            h.cbForwardSelect.setVisibility(forwardMode ? View.VISIBLE : View.GONE);
            h.cbForwardSelect.setChecked(selectedForForward);
            // The checkbox takes no taps itself. Taps fall through to the row, whose listener
            // toggles the selection in forward mode.
            h.cbForwardSelect.setClickable(false);
            h.cbForwardSelect.setFocusable(false);
            try {
                int[][] states = new int[][]{
                        new int[]{android.R.attr.state_checked},
                        new int[]{-android.R.attr.state_checked}
                };
                int checkColor = isDark ? Color.parseColor("#CCFFFFFF") : Color.parseColor("#CC000000");
                int[] colors = new int[]{ checkColor, Color.parseColor("#4B5563") };
                // The first color applies when checked and the gray when unchecked. An exception
                // here leaves the default tint.
                h.cbForwardSelect.setButtonTintList(new ColorStateList(states, colors));
            } catch (Exception ignored) {}
        }
        view.setActivated(selectedForForward);
        if (forwardMode) {
            view.setClickable(false);
            view.setFocusable(false);
        }

        if (h.tv != null) {
            // Hides the text and restores its default style. The type binders show it again and
            // restyle it when their message kind needs text.
            h.tv.setVisibility(View.GONE);
            h.tv.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            h.tv.setFocusable(false);
            h.tv.setFocusableInTouchMode(false);
            h.tv.setTypeface(Typeface.DEFAULT);
            h.tv.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 16);
            h.tv.setIncludeFontPadding(true);
            h.tv.setSingleLine(false);
        }
        if (h.ivMedia != null) {
            h.ivMedia.setVisibility(View.GONE);
        }
        if (h.layoutProgress != null) {
            h.layoutProgress.setVisibility(View.GONE);
        }
        if (h.tvGifTag != null) {
            h.tvGifTag.setVisibility(View.GONE);
        }

        if (h.layoutReplyQuote != null) {
            h.layoutReplyQuote.setOnClickListener(null);
            h.layoutReplyQuote.setOnLongClickListener(null);
            h.layoutReplyQuote.setClickable(false);
            h.layoutReplyQuote.setFocusable(false);
            h.layoutReplyQuote.setVisibility(View.GONE);
        }

        if (h.mediaFrame != null) {
            // The media frame is reused across message kinds, so children added by earlier binds
            // are found by tag and removed, and its size and click handler are reset.
            View oldPokeView = h.mediaFrame.findViewWithTag("poke_anim_view");
            if (oldPokeView != null) h.mediaFrame.removeView(oldPokeView);
            View oldGifView = h.mediaFrame.findViewWithTag("gif_anim_view");
            if (oldGifView != null) h.mediaFrame.removeView(oldGifView);
            View oldCollageView = h.mediaFrame.findViewWithTag("collage_grid_view");
            if (oldCollageView != null) h.mediaFrame.removeView(oldCollageView);
            View oldMuseReactView = h.mediaFrame.findViewWithTag("muse_react_thumb_view");
            if (oldMuseReactView != null) h.mediaFrame.removeView(oldMuseReactView);

            // Remove older positions
            View oldMyPosView = h.mediaFrame.findViewWithTag("my_position_view");
            if (oldMyPosView != null) h.mediaFrame.removeView(oldMyPosView);

            h.mediaFrame.setOnClickListener(null);
            h.mediaFrame.setClickable(false);
            ViewGroup.LayoutParams mediaFrameLp = h.mediaFrame.getLayoutParams();
            if (mediaFrameLp != null) {
                mediaFrameLp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                mediaFrameLp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                h.mediaFrame.setLayoutParams(mediaFrameLp);
            }
        }

        final String msgType = m.get("msg_type");
        String cleanPayload = m.get("payload") != null ? m.get("payload") : "";
        final String rawDbPayload = cleanPayload;

        // Strips the group-routing prefix. "[GRP_ID]:G1|||hello" skips the 9-character marker to
        // leave "G1|||hello". The separator is at index 2, which yields "hello". Without "|||" the
        // payload is kept whole, prefix included.
        if (cleanPayload.contains("[GRP_ID]:")) {
            int gIdx = cleanPayload.indexOf("[GRP_ID]:");
            String gPart = cleanPayload.substring(gIdx + 9);
            int sepIdx = gPart.indexOf("|||");
            if (sepIdx != -1) cleanPayload = gPart.substring(sepIdx + 3);
        }

        // Message kinds are detected from substrings of the cleaned payload, not only from
        // msg_type. A poke is recognized from either source.
        final boolean isPoke = "POKE".equalsIgnoreCase(msgType) || (cleanPayload != null && cleanPayload.contains("POKE_SIGNAL_"));
        final boolean isMyPosition = cleanPayload != null && cleanPayload.contains("[MY_POSITION]:");
        final boolean isDeletedMessage = cleanPayload != null && (cleanPayload.contains("Deleted Chat") || cleanPayload.contains("Message Deleted") || cleanPayload.contains("Deleted Message"));
        final boolean isTamperedMessage = cleanPayload != null && (cleanPayload.contains("Message integrity check failed") || cleanPayload.contains("Message Corrupted / Integrity Failed"));
        // An expired auto-destroy message needs both the "Auto Destroy" text and the red font tag.
        final boolean isAutoDestroyExpiredMessage = cleanPayload != null && cleanPayload.contains("Auto Destroy") && cleanPayload.contains("<font color='#EF4444'>");

        // The duration comes first from the auto_destroy_sec column. A missing, non-numeric or
        // non-positive value falls back to the duration the helper finds in the raw stored
        // payload.
        int parsedDestroyDuration = 0;
        try {
            if (m.containsKey("auto_destroy_sec") && m.get("auto_destroy_sec") != null) {
                parsedDestroyDuration = Integer.parseInt(m.get("auto_destroy_sec"));
            }
        } catch (Exception ignored) {}
        if (parsedDestroyDuration <= 0) {
            parsedDestroyDuration = ChatTextHelper.getAutoDestroyDurationSeconds(rawDbPayload);
        }
        final boolean hasAutoDestroyTag = parsedDestroyDuration > 0 || ChatTextHelper.isAutoDestroyMessage(rawDbPayload);
        final boolean hasBroadcastTag = ChatTextHelper.isBroadcastMessage(cleanPayload);
        final boolean hasForwardTag = cleanPayload != null && cleanPayload.contains("[FORWARD_REF]:");
        final boolean hasReplyTag = cleanPayload != null && cleanPayload.contains("[REPLY_REF]:");
        final boolean hasEditTag = (m.get("is_edited") != null && "1".equals(m.get("is_edited"))) ||
                (cleanPayload != null && cleanPayload.contains("[EDITED]:"));
        final boolean isMuseReaction = ChatTextHelper.isMuseReaction(cleanPayload);
        final String museReactJson = isMuseReaction ? ChatTextHelper.extractMuseReactJson(cleanPayload) : null;

        final String createdAt = m.get("created_at");
        final String readAt = m.get("read_at");

        // The action tag and reply quote binders receive the payload with its tags still present.
        // The message body below is bound from the stripped copy.
        ChatHistoryAdapterBinder.bindActionTag(
                h, hasBroadcastTag, hasForwardTag, hasReplyTag, hasEditTag, hasAutoDestroyTag,
                parsedDestroyDuration, createdAt, readAt, isMuseReaction,
                isPoke, isDeletedMessage, isTamperedMessage, isMine, isDark);

        ChatHistoryAdapterBinder.bindReplyQuote(
                activity, h, cleanPayload, myDeviceId, isMine, myTextColor, peerTextColor,
                localList, isDark, isPoke, isDeletedMessage, isTamperedMessage);

        final String forwardCaption = ChatTextHelper.extractForwardCaption(cleanPayload);
        
        // Strips the tags in this fixed order, with the muse-react tag removed last, to produce
        // the body text the type binders display.
        String processed = ChatTextHelper.stripAutoDestroyTag(cleanPayload);
        processed = ChatTextHelper.stripBroadcastRefTag(processed);
        processed = ChatTextHelper.stripForwardRefTag(processed);
        processed = ChatTextHelper.stripReplyRefTag(processed);

        final String finalCleanPayload = ChatTextHelper.stripMuseReactTag(processed);

        if (h.bubbleContainer != null) {
            // Sets mine bubbles to 14 dp on the left and 22 dp on the right, and peer bubbles the
            // other way round; at density 2 that is 28 and 44 px. These values are provisional:
            // the styling step after type binding sets them again.
            int pL = (int) (isMine ? 14 * density : 22 * density);
            int pR = (int) (isMine ? 22 * density : 14 * density);
            int pT = (int) (10 * density);
            int pB = (int) (10 * density);
            h.bubbleContainer.setPadding(pL, pT, pR, pB);
            h.bubbleContainer.setOnClickListener(null);
            h.bubbleContainer.setClickable(true);
            h.bubbleContainer.setFocusable(false);
            h.bubbleContainer.setBackground(isMine ? h.mineBubbleDrawable : h.peerBubbleDrawable);
        }
        view.setOnClickListener(null);
        view.setClickable(!forwardMode);

        DisplayMetrics dm = view.getContext().getResources().getDisplayMetrics();
        int screenW = dm.widthPixels;
        int screenH = dm.heightPixels;
        // Bounds bubble width by screen width. On a 1080 px screen, maxW is 720 and the minimum
        // bubble width is 360. At density 2 the text minimum becomes 360 − 64 = 296.
        int maxW = (int) (screenW * 2f / 3f);
        int maxH = (int) (screenH * 2f / 3f);

        // Minimum bubble width: a third of the screen width
        int forceMinW = (int) (screenW / 3f);

        if (h.bubbleContainer != null) {
            h.bubbleContainer.getLayoutParams().width = android.widget.FrameLayout.LayoutParams.WRAP_CONTENT;
            h.bubbleContainer.setMinimumWidth(forceMinW);
        }
        if (h.tv != null) {
            // Text minimum width follows the bubble minimum minus its horizontal padding
            h.tv.setMinimumWidth(Math.max(0, forceMinW - (int)(32 * density)));
            h.tv.setMaxWidth(maxW);
        }
        if (h.mediaFrame != null) {
            h.mediaFrame.setMinimumWidth(0);
        }

        if (h.ivBubbleStickyPin != null) {
            // The sticky flag is read from the activity on each full bind. bringToFront keeps the
            // pin above its sibling views.
            boolean isStickyBubble = m.get("id") != null && activity.isStickyMessage(m.get("id"));
            h.ivBubbleStickyPin.setVisibility(isStickyBubble ? View.VISIBLE : View.GONE);
            if (isStickyBubble) h.ivBubbleStickyPin.bringToFront();
        }

        if (h.tvMsgTime != null) {
            h.tvMsgTime.setText(ChatHistoryHelper.formatTimeOnly(createdAt));
            h.tvMsgTime.setTextColor(Color.parseColor(isDark ? "#B3FFFFFF" : "#B3333333"));
        }

        ChatHistoryAdapterBinder.bindGroupSenderInfo(activity, h, isGroupChat, isMine, senderId, senderDisplayName, isSenderAdmin, density);

        // These kinds never show a link preview or status badge. Both are hidden here because each
        // kind returns before the later steps that would set them.
        if (isPoke || isMyPosition || isDeletedMessage || isTamperedMessage || isAutoDestroyExpiredMessage) {
            if (h.linkPreviewContainer != null) {
                h.boundLinkUrl = null;
                h.linkPreviewContainer.setVisibility(View.GONE);
                h.linkPreviewContainer.setOnClickListener(null);
            }
            if (h.tvExpiredStatus != null) h.tvExpiredStatus.setVisibility(View.GONE);
            if (h.ivStatusBadge != null) h.ivStatusBadge.setVisibility(View.GONE);
        }
        if (isPoke) {
            // The first bind of a poke id auto-plays it. The id is recorded before binding, so
            // later binds show the poke without auto-play, and a blank id never auto-plays. The
            // branch returns at once, skipping badges, previews and click wiring.
            String pokeId = m.get("id");
            boolean autoPlayFirstOpen = false;
            if (pokeId != null && !pokeId.trim().isEmpty()) {
                if (!pokeAutoPlayedIds.contains(pokeId)) {
                    pokeAutoPlayedIds.add(pokeId);
                    autoPlayFirstOpen = true;
                }
            }
            ChatHistoryAdapterBinder.bindPoke(activity, h, isMine, density, autoPlayFirstOpen);
            return view;
        }

        // MY POSITION BINDING
        if (isMyPosition) {
            // The stripped payload is passed unchanged to the activity, which opens the map from
            // it.
            final String coords = (finalCleanPayload != null) ? finalCleanPayload : "";
            final View.OnClickListener openMap = v -> {
                try { activity.openMyPositionFromPayload(coords); } catch (Exception ignored) {}
            };

            if (h.tv != null) {
                h.tv.setVisibility(View.GONE);
                h.tv.setText("");
            }
            if (h.layoutProgress != null) {
                h.layoutProgress.setVisibility(View.GONE);
            }
            if (h.ivMedia != null) {
                h.ivMedia.setVisibility(View.GONE);
                h.ivMedia.setImageDrawable(null);
            }
            if (h.tvGifTag != null) h.tvGifTag.setVisibility(View.GONE);

            if (h.mediaFrame != null) {
                h.mediaFrame.setVisibility(View.VISIBLE);
                View oldPos = h.mediaFrame.findViewWithTag("my_position_view");
                if (oldPos != null) h.mediaFrame.removeView(oldPos);

                int posWidthDouble = (int) (screenW * 0.44f);
                int overlayPadding = (int) (10f * density);
                int innerGridWidth = Math.max(0, posWidthDouble - (overlayPadding * 2));

                android.widget.LinearLayout posBox = new android.widget.LinearLayout(activity);
                posBox.setTag("my_position_view");
                posBox.setOrientation(android.widget.LinearLayout.VERTICAL);
                posBox.setGravity(android.view.Gravity.CENTER_HORIZONTAL);

                FrameLayout.LayoutParams boxLp = new FrameLayout.LayoutParams(innerGridWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
                boxLp.gravity = android.view.Gravity.CENTER;
                posBox.setLayoutParams(boxLp);

                ImageView ivPos = new ImageView(activity);
                ivPos.setImageResource(R.drawable.ic_my_position_bubble_vec);
                int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
                int iconSizePx = screenWidth / 5;
                android.widget.LinearLayout.LayoutParams iconLp = new android.widget.LinearLayout.LayoutParams(iconSizePx, iconSizePx);
                iconLp.gravity = android.view.Gravity.CENTER_HORIZONTAL;
                ivPos.setLayoutParams(iconLp);
                ivPos.setScaleType(ImageView.ScaleType.FIT_CENTER);
                posBox.addView(ivPos);

                TextView tvPos = new TextView(activity);
                tvPos.setText("My Position");
                tvPos.setTextColor(android.graphics.Color.parseColor("#0070F3"));
                tvPos.setTextSize(12f);
                tvPos.setGravity(android.view.Gravity.CENTER);
                android.widget.LinearLayout.LayoutParams lblLp = new android.widget.LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lblLp.topMargin = (int)(4 * density);
                lblLp.gravity = android.view.Gravity.CENTER_HORIZONTAL;
                tvPos.setLayoutParams(lblLp);
                posBox.addView(tvPos);

                // None of the card's children take taps, so every tap reaches the bubble's
                // listener.
                posBox.setClickable(false);
                posBox.setFocusable(false);
                ivPos.setClickable(false);
                ivPos.setFocusable(false);
                tvPos.setClickable(false);
                tvPos.setFocusable(false);

                h.mediaFrame.addView(posBox);
                h.mediaFrame.setClickable(false);
                h.mediaFrame.setFocusable(false);
            }

            if (h.bubbleContainer != null) {
                h.bubbleContainer.setBackground(isMine ? h.mineBubbleDrawable : h.peerBubbleDrawable);
                int pH = (int) (10 * density);
                int pV = (int) (8 * density);
                h.bubbleContainer.setPadding(pH, pV, pH, pV);

                // Match chat bubble size to the My Position card width
                int dmWidth = view.getContext().getResources().getDisplayMetrics().widthPixels;
                int posWidthDouble = (int) (dmWidth * 0.44f);
                h.bubbleContainer.setMinimumWidth(posWidthDouble);
                if (h.mediaFrame != null) {
                    h.mediaFrame.setMinimumWidth(Math.max(0, posWidthDouble - (pH * 2)));
                }

                View meta = view.findViewById(R.id.layout_bubble_meta);
                if (meta != null) {
                    meta.setPadding(0, 0, (int) (6 * density), 0);
                }

                final boolean fForwardMode = forwardMode;
                final String fClickId = mId;
                // In forward mode a tap on the bubble toggles selection instead of opening the
                // map. Otherwise the custom keyboard is hidden before the map opens.
                View.OnClickListener guardedOpenMap = v -> {
                    if (fForwardMode) activity.toggleForwardSelection(fClickId);
                    else {
                        activity.hideCustomKeyboardIfVisible();
                        openMap.onClick(v);
                    }
                };
                h.bubbleContainer.setClickable(true);
                h.bubbleContainer.setFocusable(false);
                h.bubbleContainer.setOnClickListener(guardedOpenMap);
            }
            
            // Clear the meta row padding
            View meta = view.findViewById(R.id.layout_bubble_meta);
            if (meta != null) {
                meta.setPadding(0, 0, 0, 0);
            }

            // The row itself takes no taps; only the bubble reacts.
            view.setClickable(false);

            return view;
        }
        if (isDeletedMessage || isTamperedMessage || isAutoDestroyExpiredMessage) {
            // Deleted, tampered and expired messages are bound entirely by the helper, which also
            // receives the raw payload and attachment path. The method returns before badges and
            // click wiring.
            ChatHistoryAdapterBinder.bindDeletedOrTampered(
                    activity, h, view, m, isTamperedMessage, isMine, rawDbPayload,
                    msgIdStr, senderId, finalResolvedSenderName, m.get("attachment_path"),
                    maxW, density, h.mineBubbleDrawable, h.peerBubbleDrawable);
            return view;
        }

        // The reaction thumbnail is added to the media frame before the type binder runs.
        if (isMuseReaction && museReactJson != null && h.mediaFrame != null) {
            ChatHistoryAdapterBinder.bindMuseReactionThumbnail(activity, h, museReactJson, density);
        }

        // An IMAGE counts as a borderless sticker when its file name ends in .png or .gif or
        // passes isBorderlessStickerImage, and it has no caption, forward caption, reply or
        // forward tag, or muse reaction. JSON payloads skip the 11-character "[JSON_IMG]:" marker
        // and take original_name before compressed_name. Malformed JSON leaves the name empty.
        boolean isBorderlessSticker = false;
        if ("IMAGE".equals(msgType)) {
            String rawImageFileName = "";
            String imgCaption = "";
            if (finalCleanPayload.startsWith("[JSON_IMG]:")) {
                try {
                    JSONObject jo = new JSONObject(finalCleanPayload.substring(11));
                    rawImageFileName = jo.optString("original_name", jo.optString("compressed_name", ""));
                    imgCaption = jo.optString("caption", "");
                } catch (Exception ignored) {}
            } else {
                rawImageFileName = finalCleanPayload;
            }
            String rawLowerImg = rawImageFileName != null ? rawImageFileName.toLowerCase().trim() : "";
            boolean isPngOrGif = rawLowerImg.endsWith(".png") || rawLowerImg.endsWith(".gif") || isBorderlessStickerImage(rawImageFileName);
            if (isPngOrGif && imgCaption.trim().isEmpty() && (forwardCaption == null || forwardCaption.trim().isEmpty()) && !hasReplyTag && !hasForwardTag && !isMuseReaction) {
                isBorderlessSticker = true;
            }
        }

        if ("MULTI_MEDIA".equals(msgType)) {
            ChatHistoryAdapterMediaBinder.bindMultiMedia(
                    activity, h, finalCleanPayload, forwardCaption, msgIdStr, fileDownloadTargetId,
                    targetName, isMine, maxW, maxH, myTextColor, peerTextColor, density);
        } else if ("IMAGE".equals(msgType)) {
            ChatHistoryAdapterMediaBinder.bindImageMessage(
                    activity, h, m, finalCleanPayload, forwardCaption, msgIdStr, fileDownloadTargetId,
                    targetName, isMine, maxW, imgMax, myTextColor, peerTextColor, isDark, density);
        } else if ("MEDIA".equals(msgType)) {
            ChatHistoryAdapterMediaBinder.bindMediaMessage(
                    activity, h, m, finalCleanPayload, forwardCaption, msgIdStr, fileDownloadTargetId,
                    targetName, isMine, maxW, myTextColor, peerTextColor, isDark, density);
        } else if ("VOICE".equals(msgType)) {
            ChatHistoryAdapterMediaBinder.bindVoiceMessage(
                    activity, h, m, finalCleanPayload, forwardCaption, msgIdStr, isMine, maxW, myTextColor,
                    peerTextColor, isDark, density);
        } else if ("DOCUMENT".equals(msgType)) {
            ChatHistoryAdapterMediaBinder.bindDocumentMessage(
                    activity, h, m, finalCleanPayload, forwardCaption, msgIdStr, isMine, maxW, myTextColor,
                    peerTextColor, isDark, density);
        } else {
            // Any other msg_type, including TEXT and a missing type, is bound as text.
            ChatHistoryAdapterBinder.bindTextMessage(
                    activity, h, finalCleanPayload, forwardCaption, isMine, isMuseReaction,
                    myTextColor, peerTextColor, maxW);
        }

        // A row counts as a single emoji when its type is TEXT or missing, the body has at most 12
        // UTF-16 units, the helper counts exactly one emoji, and there is no caption, reply or
        // forward tag, or muse reaction.
        boolean isSingleEmoji = false;
        if (h.bubbleContainer != null) {
            if ("TEXT".equals(msgType) || msgType == null) {
                if (finalCleanPayload != null && finalCleanPayload.length() <= 12) {
                    if (ChatTextHelper.getEmojiCountIfOnlyEmojis(finalCleanPayload) == 1) {
                        if ((forwardCaption == null || forwardCaption.trim().isEmpty()) && !hasReplyTag && !hasForwardTag && !isMuseReaction) {
                            isSingleEmoji = true;
                        }
                    }
                }
            }

            // Single emojis and stickers are drawn without a bubble: no background, 4 dp padding
            // and zero minimum widths. A single emoji is also centered.
            if (isSingleEmoji || isBorderlessSticker) {
                h.bubbleContainer.setBackground(null);
                int emPad = (int) (4 * density);
                h.bubbleContainer.setPadding(emPad, emPad, emPad, emPad);
                h.bubbleContainer.setMinimumWidth(0);
                if (h.tv != null) {
                    h.tv.setMinimumWidth(0);
                    if (isSingleEmoji) {
                        h.tv.setGravity(Gravity.CENTER);
                    }
                }
                if (h.mediaFrame != null) {
                    h.mediaFrame.setMinimumWidth(0);
                }
            } else {
                h.bubbleContainer.setBackground(isMine ? h.mineBubbleDrawable : h.peerBubbleDrawable);
                // Media kinds get 16 dp sides and 12 dp top and bottom. Text keeps the side
                // asymmetry (18/26 dp for mine, reversed for peer) with a 10 dp top for mine and
                // 14 dp for peer.
                int pT = (int) (isMine ? 10 * density : 14 * density);
                int pB = (int) (10 * density);
                int pR, pL;
                if ("IMAGE".equals(msgType) || "MEDIA".equals(msgType) || "VOICE".equals(msgType) || "DOCUMENT".equals(msgType) || "MULTI_MEDIA".equals(msgType) || isMuseReaction) {
                    pL = (int) (16 * density);
                    pR = (int) (16 * density);
                    pT = (int) (12 * density);
                    pB = (int) (12 * density);
                } else {
                    pL = (int) (isMine ? 18 * density : 26 * density);
                    pR = (int) (isMine ? 26 * density : 18 * density);
                }
                h.bubbleContainer.setPadding(pL, pT, pR, pB);

                h.bubbleContainer.setMinimumWidth(forceMinW);
                if (h.tv != null) {
                    // Text minimum width follows the bubble minimum minus its horizontal padding
                    h.tv.setMinimumWidth(Math.max(0, forceMinW - pL - pR));
                }
            }

            // Both alignment rules are removed first because the params come from a recycled view;
            // mine rows are then aligned right and peer rows left.
            ViewGroup.LayoutParams bcGenLp = h.bubbleContainer.getLayoutParams();
            if (bcGenLp instanceof RelativeLayout.LayoutParams) {
                RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) bcGenLp;
                p.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
                p.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                if (isMine) p.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                else p.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                h.bubbleContainer.setLayoutParams(p);
            }
        }

        // Status Badges Binding
        final boolean pendingExpired = "1".equals(m.get("pending_expired"));
        if (h.tvExpiredStatus != null) {
            h.tvExpiredStatus.setVisibility(isMine && pendingExpired ? View.VISIBLE : View.GONE);
        }
        // Picks the badge for own messages in priority order: pending_expired is red, then
        // delivery_pending or is_sent 0 is gray, is_sent 1 is orange, and any other number shows
        // the read color. A missing is_sent counts as "1" and an unparseable one stays 1, so "2"
        // with nothing pending shows the read badge. Peer rows hide the badge.
        if (h.ivStatusBadge != null) {
            if (isMine) {
                h.ivStatusBadge.setVisibility(View.VISIBLE);
                int isSentState = 1;
                try {
                    isSentState = Integer.parseInt(m.get("is_sent") != null ? m.get("is_sent") : "1");
                } catch (Exception ignored) {}
                boolean isPengirimanPending = "1".equals(m.get("delivery_pending"));
                if (pendingExpired) {
                    if (badgeExpired == null) badgeExpired = ChatActivity.getChatBadgeDrawable(Color.parseColor("#EF4444"));
                    h.ivStatusBadge.setImageDrawable(badgeExpired);
                } else if (isPengirimanPending) {
                    if (badgeUnsent == null) badgeUnsent = ChatActivity.getChatBadgeDrawable(Color.parseColor("#94A3B8"));
                    h.ivStatusBadge.setImageDrawable(badgeUnsent);
                } else if (isSentState == 0) {
                    if (badgeUnsent == null) badgeUnsent = ChatActivity.getChatBadgeDrawable(Color.parseColor("#94A3B8"));
                    h.ivStatusBadge.setImageDrawable(badgeUnsent);
                } else if (isSentState == 1) {
                    if (badgeDelivered == null) badgeDelivered = ChatActivity.getChatBadgeDrawable(Color.parseColor("#FFA500"));
                    h.ivStatusBadge.setImageDrawable(badgeDelivered);
                } else {
                    if (badgeRead == null) badgeRead = ChatActivity.getChatBadgeDrawable(Color.parseColor("#005BDB"));
                    h.ivStatusBadge.setImageDrawable(badgeRead);
                }
            } else {
                h.ivStatusBadge.setVisibility(View.GONE);
            }
        }

        // Event interception overlays
        final HashMap<String, String> currentMessageMap = m;
        final boolean finalIsMine = isMine;
        final String finalMsgType = msgType;
        final String finalSenderId = senderId;
        final String finalRawDbPayload = rawDbPayload;
        final String resolvedSenderName = finalResolvedSenderName;
        final String forwardMsgId = mId;

        // The bubble, media and text accept long presses only when enableInnerClicks is true, and
        // the listener built below goes on the text under the same condition.
        boolean enableInnerClicks = false;
        View.OnLongClickListener listener = v -> {
            ChatActivityScrollHelper.playSystemClickSound(v);
            ChatHistoryActionHandler.handleBubbleLongClick(
                    activity, localRepo, currentMessageMap, finalRawDbPayload, finalMsgType,
                    finalSenderId, resolvedSenderName, finalIsMine);
            return true;
        };

        // Clears click handlers that a media binder or an earlier bind may have left on these
        // views.
        if (h.bubbleContainer != null) {
            h.bubbleContainer.setClickable(enableInnerClicks);
            h.bubbleContainer.setFocusable(enableInnerClicks);
            h.bubbleContainer.setLongClickable(enableInnerClicks);
            h.bubbleContainer.setOnClickListener(null);
            h.bubbleContainer.setOnLongClickListener(null);
        }
        if (h.mediaFrame != null) {
            h.mediaFrame.setClickable(false);
            h.mediaFrame.setFocusable(false);
            h.mediaFrame.setLongClickable(false);
            h.mediaFrame.setOnClickListener(null);
            h.mediaFrame.setOnLongClickListener(null);
        }
        if (h.ivMedia != null) {
            h.ivMedia.setClickable(false);
            h.ivMedia.setFocusable(false);
            h.ivMedia.setLongClickable(false);
            h.ivMedia.setOnClickListener(null);
            h.ivMedia.setOnLongClickListener(null);
        }

        // Peer-share payloads get no link preview and non-interactive text.
        boolean isPeerShare = finalCleanPayload != null && finalCleanPayload.contains("[JSON_PEER_SHARE]:");

        String payloadText = null;
        boolean tvHasLinks = false;
        try {
            // Reads the text back from the view after binding, so the preview uses what the binder
            // displayed. Only visible, non-blank text is linkified, and tvHasLinks is true when
            // linkify leaves a movement method set.
            if (h.tv != null && h.tv.getVisibility() == View.VISIBLE) {
                CharSequence cs = h.tv.getText();
                payloadText = cs != null ? cs.toString() : null;

                if (payloadText != null && !payloadText.trim().isEmpty()) {
                    ChatTextHelper.applyLinkify(h.tv, cs);
                    tvHasLinks = h.tv.getMovementMethod() != null;
                } else {
                    payloadText = null;
                }
            }

            if (h.linkPreviewContainer != null) {
                String pUrl = ChatTextHelper.extractFirstWebUrl(payloadText);
                boolean allowPreview = pUrl != null && !isPoke && !isMyPosition && !isPeerShare && !isDeletedMessage && !isTamperedMessage && !isAutoDestroyExpiredMessage;

                // When no preview is allowed, the container is hidden and the bubble and content
                // wrapper go back to wrap-content, undoing sizes left by a row that did show one.
                if (!allowPreview) {
                    h.boundLinkUrl = null;
                    h.linkPreviewContainer.setVisibility(View.GONE);
                    h.linkPreviewContainer.setOnClickListener(null);
                    // Force bubble height to wrap_content when no preview
                    if (h.bubbleContainer != null) {
                        h.bubbleContainer.setMinimumHeight(0);
                        ViewGroup.LayoutParams bclp = h.bubbleContainer.getLayoutParams();
                        if (bclp != null && bclp.height > 0) {
                            bclp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                            h.bubbleContainer.setLayoutParams(bclp);
                        }
                        View contentWrap = h.bubbleContainer.findViewById(R.id.layout_msg_content_wrap);
                        if (contentWrap != null) {
                            LinearLayout.LayoutParams cwl;
                            if (contentWrap.getLayoutParams() instanceof LinearLayout.LayoutParams) {
                                cwl = (LinearLayout.LayoutParams) contentWrap.getLayoutParams();
                            } else {
                                cwl = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            }
                            cwl.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                            cwl.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                            cwl.weight = 0f;
                            contentWrap.setLayoutParams(cwl);
                        }
                    }
                    if (h.tv != null) {
                        h.tv.setMaxWidth(maxW);
                    }
                } else if (h.boundLinkUrl == null || !pUrl.equals(h.boundLinkUrl) || h.linkPreviewContainer.getVisibility() != View.VISIBLE) {
                    h.boundLinkUrl = pUrl;

                    if (h.tvLinkPreviewLabel != null) h.tvLinkPreviewLabel.setVisibility(View.VISIBLE);
                    if (h.ivLinkPreview != null) {
                        h.ivLinkPreview.setImageDrawable(null);
                    }

                    final String bindUrl = pUrl;
                    final ImageView ivPrev = h.ivLinkPreview;
                    final TextView lbl = h.tvLinkPreviewLabel;
                    h.linkPreviewContainer.setOnClickListener(pv -> {
                        activity.hideCustomKeyboardIfVisible();
                        String u = bindUrl;
                        try {
                            if (!u.startsWith("http://") && !u.startsWith("https://")) u = "https://" + u;
                            Intent iv = new Intent(Intent.ACTION_VIEW, Uri.parse(u));
                            iv.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            ChatActivity.isExternalIntentActive = true;
                            MainActivity.isSwitchingActivity = true;
                            activity.startActivity(iv);
                        } catch (Exception ignored) {}
                    });

                    // Loads the preview only while not scrolling fast. The callback discards a
                    // result when the holder has since been bound to another URL. While scrolling
                    // fast, boundLinkUrl is cleared so the next bind tries again.
                    if (!isScrollingFast) {
                        LinkPreviewHelper.loadPreview(activity, pUrl, pUrl, bmp -> {
                            if (h.boundLinkUrl == null || !h.boundLinkUrl.equals(bindUrl)) return;
                            if (bmp != null && ivPrev != null) {
                                ivPrev.setImageBitmap(bmp);
                                if (lbl != null) lbl.setVisibility(View.GONE);
                            } else {
                                if (lbl != null) lbl.setVisibility(View.VISIBLE);
                            }
                        });
                    } else {
                        h.boundLinkUrl = null;
                    }
                }

                if (allowPreview) {
                    int sw = activity.getResources().getDisplayMetrics().widthPixels;
                    // The preview container is one fifth of the screen wide, at least 1 px, with
                    // its image filling that width.
                    int previewW = Math.max(1, sw / 5);
                    ViewGroup.LayoutParams plp = h.linkPreviewContainer.getLayoutParams();
                    if (plp != null) {
                        plp.width = previewW;
                        plp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                        h.linkPreviewContainer.setLayoutParams(plp);
                    }
                    if (h.ivLinkPreview != null) {
                        ViewGroup.LayoutParams ilp = h.ivLinkPreview.getLayoutParams();
                        if (ilp != null) {
                            ilp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                            ilp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                            h.ivLinkPreview.setLayoutParams(ilp);
                        }
                    }
                    h.linkPreviewContainer.setVisibility(View.VISIBLE);
                    h.linkPreviewContainer.setClickable(true);
                    if (h.bubbleContainer != null) {
                        h.bubbleContainer.setMinimumHeight(0);
                        ViewGroup.LayoutParams bclp = h.bubbleContainer.getLayoutParams();
                        if (bclp != null) {
                            bclp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                            h.bubbleContainer.setLayoutParams(bclp);
                        }
                        View contentWrap = h.bubbleContainer.findViewById(R.id.layout_msg_content_wrap);
                        if (contentWrap != null) {
                            LinearLayout.LayoutParams cwl;
                            if (contentWrap.getLayoutParams() instanceof LinearLayout.LayoutParams) {
                                cwl = (LinearLayout.LayoutParams) contentWrap.getLayoutParams();
                            } else {
                                cwl = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            }
                            cwl.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                            cwl.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                            cwl.weight = 0f;
                            contentWrap.setLayoutParams(cwl);
                        }
                    }
                }
            }
        } catch (Exception ignored) {}

        // Keep text bubble width aligned with media/voice rows to avoid left/right drift inside screen.
        if (h.tv != null) {
            // Sets the final text width bounds, overriding the minimums set in earlier branches:
            // zero for emojis and stickers, otherwise the bubble minimum less 32 dp, with maxW as
            // the upper limit.
            int textMin = (isSingleEmoji || isBorderlessSticker) ? 0 : Math.max(0, forceMinW - (int) (32 * density));
            h.tv.setMinimumWidth(textMin);
            h.tv.setMaxWidth(maxW);
            if (isPeerShare) {
                h.tv.setMovementMethod(null);
                h.tv.setLinksClickable(false);
                h.tv.setClickable(false);
                h.tv.setFocusable(false);
                h.tv.setOnClickListener(null);
            } else {
                // Text takes taps only when it has links and forward mode is off, so taps on plain
                // text fall through to the views beneath.
                h.tv.setClickable(!forwardMode && tvHasLinks);
                h.tv.setFocusable(!forwardMode && tvHasLinks);
                if (forwardMode || !tvHasLinks) h.tv.setOnClickListener(null);
            }
            h.tv.setLongClickable(enableInnerClicks);
            h.tv.setOnLongClickListener(enableInnerClicks ? listener : null);
        }

        if (h.bubbleContainer != null) {
            if (forwardMode) {
                h.bubbleContainer.setClickable(false);
                h.bubbleContainer.setFocusable(false);
                h.bubbleContainer.setOnClickListener(null);
            } else {
                h.bubbleContainer.setClickable(false);
                h.bubbleContainer.setFocusable(false);
                if (isPeerShare) h.bubbleContainer.setOnClickListener(null);
            }
        }
        if (h.mediaFrame != null && (forwardMode || isPeerShare)) {
            h.mediaFrame.setClickable(false);
            h.mediaFrame.setFocusable(false);
            h.mediaFrame.setOnClickListener(null);
        }
        View contentWrap = view.findViewById(R.id.layout_msg_content_wrap);
        if (contentWrap != null) {
            contentWrap.setClickable(false);
            contentWrap.setFocusable(false);
        }
        // Sets the row's final click behavior. In forward mode the whole row toggles selection by
        // message id. For own messages with pending_expired set, every part of the bubble, links
        // included, opens the resend dialog. Otherwise the row has no click listener.
        if (forwardMode) {
            view.setClickable(true);
            view.setFocusable(false);
            view.setOnClickListener(v -> {
                if (activity != null) activity.toggleForwardSelection(forwardMsgId);
            });
        } else if (pendingExpired && isMine) {
            // Click anywhere on an expired bubble to open the resend dialog.
            final View.OnClickListener expiredClick = v -> {
                if (activity != null) ChatHistoryActionHandler.showExpiredResendDialog(activity, currentMessageMap);
            };
            view.setClickable(true);
            view.setFocusable(false);
            view.setOnClickListener(expiredClick);
            if (h.bubbleContainer != null) {
                h.bubbleContainer.setClickable(true);
                h.bubbleContainer.setFocusable(false);
                h.bubbleContainer.setOnClickListener(expiredClick);
            }
            if (h.mediaFrame != null) {
                h.mediaFrame.setClickable(true);
                h.mediaFrame.setFocusable(false);
                h.mediaFrame.setOnClickListener(expiredClick);
            }
            if (h.ivMedia != null) {
                h.ivMedia.setClickable(true);
                h.ivMedia.setFocusable(false);
                h.ivMedia.setOnClickListener(expiredClick);
            }
            if (h.tv != null) {
                h.tv.setClickable(true);
                h.tv.setFocusable(false);
                h.tv.setLinksClickable(false);
                h.tv.setOnClickListener(expiredClick);
            }
            if (h.linkPreviewContainer != null) {
                h.linkPreviewContainer.setClickable(true);
                h.linkPreviewContainer.setFocusable(false);
                h.linkPreviewContainer.setOnClickListener(expiredClick);
            }
            if (h.layoutReplyQuote != null) {
                h.layoutReplyQuote.setClickable(true);
                h.layoutReplyQuote.setFocusable(false);
                h.layoutReplyQuote.setOnClickListener(expiredClick);
            }
        } else {
            view.setClickable(false);
            view.setFocusable(false);
            view.setOnClickListener(null);
        }
        // Long presses on the row are cleared on every full bind.
        view.setOnLongClickListener(null);

        return view;
    }

    /**
     * Strips any run of original_ and compressed_ prefixes before testing the name.
     * "compressed_original_a.PNG" lower-cases to "compressed_original_a.png", loses compressed_
     * and then original_, and leaves "a.png", which matches. A null or blank name returns false. A
     * name also matches when it starts with the fixed prefix checked on the last line.
     */
    public static boolean isBorderlessStickerImage(String rawFileName) {
        if (rawFileName == null || rawFileName.trim().isEmpty()) return false;
        String cleanName = ChatImageHelper.getCleanFileName(rawFileName);
        String base = cleanName.toLowerCase().trim();
        while (base.startsWith("original_") || base.startsWith("compressed_")) {
            if (base.startsWith("original_")) base = base.substring(9);
            if (base.startsWith("compressed_")) base = base.substring(11);
        }
        return base.endsWith(".png") || base.endsWith(".gif") || base.startsWith("stccnm");
    }

    /**
     * Passes construction straight through to com.evdedex.PokeAnimationView under a name nested in
     * this adapter.
     */
    public static class PokeAnimationView extends com.evdedex.PokeAnimationView {
        public PokeAnimationView(Context context, int pokeResId) { super(context, pokeResId); }
    }

    /**
     * Keeps the views found in one inflated row, plus the state of its last bind, so recycled rows
     * skip lookups and unchanged rows skip rebinding.
     */
    public static class ChatViewHolder {
        ViewGroup bubbleContainer;
        TextView tv, tvMsgTime, tvExpiredStatus, tvDailyHeaderText, tvGroupSenderName, tvProgressText, tvReplyQuoteTitle, tvReplyQuoteBody, tvChatActionTag, tvGifTag, tvLinkPreviewLabel;
        ImageView ivMedia, ivProgressCircle, ivStatusBadge, ivGroupSenderAvatar, ivBubbleStickyPin, ivLinkPreview;
        CheckBox cbForwardSelect;
        FrameLayout mediaFrame;
        RelativeLayout layoutProgress;
        View layoutDailyHeader, replyQuoteBar, linkPreviewContainer;
        LinearLayout layoutGroupSenderInfo, layoutReplyQuote;
        BubbleDrawable mineBubbleDrawable, peerBubbleDrawable;
        /**
         * Records which layout this holder was inflated from; getView re-inflates when a row of
         * the other side arrives.
         */
        boolean isMine;
        /**
         * Holds the signature of the last full bind. A null value never matches, so the row is
         * bound in full.
         */
        String boundSignature;
        /**
         * Holds the URL whose preview is shown or loading. Null means there is no preview, or a
         * load is still to be started on the next bind.
         */
        String boundLinkUrl;
    }
}
