/*
 * Keeps a set of 64-bit perceptual-hash values to block and a set to allow, stored in LocalRepo
 * and mirrored in static in-memory lists. Reads go through getBlacklistHashes and
 * getWhitelistHashes, which serve the cached list until the TTL passes; when the stored blacklist
 * is empty, they fall back to a bundled asset seed. syncHashBlacklistFromServer downloads a paged
 * feed on a background thread, checks each JSON page's signature, and writes to the repo only if
 * no page was rejected. Every write path either clears or patches the caches, and also calls
 * MediaSafetyEngine.clearCache so verdicts cached there are not reused.
 */
package com.evdedex;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class HashBlacklistManager {
    private static final String TAG = "HashBlacklistManager";
    private static final String HASH_SYNC_URL = "https://hashfeed.example/p2pchat/p2p_hash.php";
    /**
     * Sent as the limit field of each request and used as the default when a response omits limit;
     * with MAX_PAGES this allows at most 40 requests per sync.
     */
    private static final int PAGE_LIMIT = 25000;
    private static final int MAX_PAGES = 40;

    private static List<Long> inMemoryBlacklistCache = null;
    private static List<Long> inMemoryWhitelistCache = null;
    /**
     * Shared by both caches but only set by getBlacklistHashes, so while it is 0 the whitelist
     * getter reloads from the repo on each call.
     */
    private static long lastCacheTime = 0;
    private static final long CACHE_TTL_MS = 1000L * 60 * 60; // 60分キャッシュ
    /**
     * Caps each set that collectHash fills; values past this size are dropped without a log.
     */
    private static final int MAX_HASHES = 500_000;
    /**
     * Lets only one sync thread run at a time; it is claimed with compareAndSet and released in
     * the thread's finally block.
     */
    private static final AtomicBoolean syncInProgress = new AtomicBoolean(false);

    /**
     * Parses one hex string through PerceptualHashEngine and adds it to out. Null, malformed or
     * zero values are skipped, as is anything past MAX_HASHES, and the LinkedHashSet drops
     * duplicates while keeping first-seen order.
     */
    private static void collectHash(String raw, LinkedHashSet<Long> out) {
        if (raw == null || out.size() >= MAX_HASHES) return;
        if (!PerceptualHashEngine.isValidHexHash(raw)) return;
        Long v = PerceptualHashEngine.hexToHashOrNull(raw);
        if (v != null && v != 0L) out.add(v);
    }

    /**
     * Seeds only when the stored blacklist is null or empty, so a database that already holds
     * hashes, including synced ones, is never overwritten by the asset.
     */
    public static void loadInitialSeedFromAssetsIfEmpty(Context context) {
        if (context == null) return;
        LocalRepo repo = LocalRepo.getInstance(context);
        List<Long> existing = repo.getBlacklistHashes();
        if (existing != null && !existing.isEmpty()) {
            return;
        }
        
        // データベースが完全に空（初回起動）の場合のみ、アセットディレクトリの初期シードファイルを読み込む
        try {
            InputStream is = null;
            // Tries the .txt asset first and then the .dat one; if neither opens, is stays null
            // and nothing is loaded.
            try {
                is = context.getAssets().open("initial_blacklist.txt");
            } catch (Exception ignored) {
                try {
                    is = context.getAssets().open("initial_blacklist.dat");
                } catch (Exception ignored2) {
                }
            }
            if (is != null) {
                BufferedReader br = new BufferedReader(new InputStreamReader(is));
                String line;
                LinkedHashSet<Long> unique = new LinkedHashSet<>();
                // Each non-blank line that does not start with # is taken as one hex hash.
                while ((line = br.readLine()) != null) {
                    String trimmed = line.trim();
                    if (!trimmed.isEmpty() && !trimmed.startsWith("#")) {
                        collectHash(trimmed, unique);
                    }
                }
                br.close();
                // If the file yields no valid hash, the repo is left untouched, so the next read
                // with an empty store tries the seed again.
                if (!unique.isEmpty()) {
                    repo.replaceBlacklistHashes(new ArrayList<>(unique));
                    invalidateCache();
                    Log.d(TAG, "Loaded " + unique.size() + " initial seed blacklist hashes from assets.");
                }
            }
        } catch (Throwable t) {
            Log.w(TAG, "Notice reading seed assets: " + t.getMessage());
        }
    }

    /**
     * Returns the shared cached list itself, so callers see later in-place edits by
     * addLocalWhitelistHash. Within CACHE_TTL_MS the repo is not queried: with a load at minute 0,
     * a call at minute 59 returns the cache and a call at minute 61 reloads.
     */
    public static synchronized List<Long> getBlacklistHashes(Context context) {
        long now = System.currentTimeMillis();
        if (inMemoryBlacklistCache != null && (now - lastCacheTime) < CACHE_TTL_MS) {
            return inMemoryBlacklistCache;
        }

        LocalRepo repo = LocalRepo.getInstance(context);
        inMemoryBlacklistCache = repo.getBlacklistHashes();
        // An empty store triggers the asset seed, and the repo is then read again so the seeded
        // hashes are returned on this same call.
        if (inMemoryBlacklistCache == null || inMemoryBlacklistCache.isEmpty()) {
            loadInitialSeedFromAssetsIfEmpty(context);
            inMemoryBlacklistCache = repo.getBlacklistHashes();
        }
        // Stamped with the time captured on entry, before the repo reads.
        lastCacheTime = now;

        // A null from the repo becomes an empty list, so callers never receive null.
        if (inMemoryBlacklistCache == null) {
            inMemoryBlacklistCache = new ArrayList<>();
        }
        
        Log.d(TAG, "Loaded " + inMemoryBlacklistCache.size() + " blacklist hashes from local database.");
        return inMemoryBlacklistCache;
    }

    /**
     * Unlike the blacklist getter, this never falls back to a seed and never updates
     * lastCacheTime.
     */
    public static synchronized List<Long> getWhitelistHashes(Context context) {
        long now = System.currentTimeMillis();
        if (inMemoryWhitelistCache != null && (now - lastCacheTime) < CACHE_TTL_MS) {
            return inMemoryWhitelistCache;
        }

        LocalRepo repo = LocalRepo.getInstance(context);
        inMemoryWhitelistCache = repo.getWhitelistHashes();
        if (inMemoryWhitelistCache == null) {
            inMemoryWhitelistCache = new ArrayList<>();
        }
        return inMemoryWhitelistCache;
    }

    public static synchronized void addLocalWhitelistHash(Context context, long perceptualHash) {
        // Zero is rejected, matching collectHash, which never stores 0.
        if (context == null || perceptualHash == 0) return;
        LocalRepo repo = LocalRepo.getInstance(context);
        // The repo is written first, and the change is then mirrored into whichever caches are
        // loaded; a null cache stays null and picks up the change from the repo on its next load.
        repo.addSingleWhitelistHash(perceptualHash);
        repo.removeSingleBlacklistHash(perceptualHash);
        
        // インメモリのキャッシュも同期更新して、再起動なしに即時反映させる
        if (inMemoryWhitelistCache != null && !inMemoryWhitelistCache.contains(perceptualHash)) {
            inMemoryWhitelistCache.add(perceptualHash);
        }
        if (inMemoryBlacklistCache != null) {
            // The argument is a long rather than an int, so this resolves to remove(Object) and
            // deletes the first entry equal to the hash, not an index.
            inMemoryBlacklistCache.remove(perceptualHash);
        }
        MediaSafetyEngine.clearCache();
    }

    /**
     * Resetting lastCacheTime to 0 makes both getters miss the TTL check and reload from the repo.
     */
    public static synchronized void invalidateCache() {
        inMemoryBlacklistCache = null;
        inMemoryWhitelistCache = null;
        lastCacheTime = 0;
        MediaSafetyEngine.clearCache();
    }

    /**
     * Returns at once, without starting a thread, when context is null, the network is down, the
     * server is in cooldown or a sync is already running; the caller is never told the result.
     */
    public static void syncHashBlacklistFromServer(final Context context) {
        if (context == null) return;
        if (!NetworkHelper.isNetworkAvailable(context)) return;
        if (SslHelper.isServerInCooldown()) return;
        if (!syncInProgress.compareAndSet(false, true)) return;

        new Thread(() -> {
            try {
                String deviceId = DeviceHelper.getDeviceID(context);
                // Returning here still runs the finally block, which releases the sync flag.
                if (deviceId == null || deviceId.isEmpty()) return;

                OkHttpClient client = SslHelper.getSecureOkHttpClient();
                LinkedHashSet<Long> newBlacklist = new LinkedHashSet<>();
                LinkedHashSet<Long> whitelistUnion = new LinkedHashSet<>();
                boolean aborted = false;
                boolean gotServerData = false;

                // Paging stops after page 40, or once the blacklist set reaches MAX_HASHES.
                for (int page = 1; page <= MAX_PAGES && newBlacklist.size() < MAX_HASHES; page++) {
                    if (SslHelper.isServerInCooldown()) {
                        aborted = true;
                        break;
                    }

                    RequestBody body = SecurityHelper.getSignedFormBodyBuilder(context, deviceId)
                            .add("dev_id", deviceId)
                            .add("action", "get_hashes")
                            .add("page", String.valueOf(page))
                            .add("limit", String.valueOf(PAGE_LIMIT))
                            .build();
                    Request request = new Request.Builder().url(HASH_SYNC_URL).post(body).build();

                    try (Response response = client.newCall(request).execute()) {
                        // Any HTTP failure, empty body, non-SUCCESS status, unsupported algorithm,
                        // missing hashes array or failed signature sets aborted, which discards
                        // every page collected so far.
                        if (!response.isSuccessful() || response.body() == null) {
                            Log.e(TAG, "Hash feed HTTP error on page " + page + ": " + response.code());
                            aborted = true;
                            break;
                        }
                        String res = response.body().string().trim();
                        if (res.isEmpty()) {
                            Log.e(TAG, "Empty hash feed response on page " + page);
                            aborted = true;
                            break;
                        }

                        // A response that does not start with { is the unsigned form. It is
                        // rejected when a signing key is configured; otherwise it is parsed as a
                        // JSON array or as newline-separated lines and treated as the whole feed,
                        // which ends paging.
                        if (!res.startsWith("{")) {
                            if (FeedSignatureVerifier.isConfigured(context)) {
                                Log.e(TAG, "Unsigned legacy hash feed rejected.");
                                aborted = true;
                                break;
                            }
                            if (res.startsWith("[")) {
                                JSONArray arr = new JSONArray(res);
                                for (int i = 0; i < arr.length(); i++) {
                                    collectHash(arr.optString(i, null), newBlacklist);
                                }
                            } else {
                                for (String line : res.split("\\r?\\n")) {
                                    String trimmed = line.trim();
                                    if (!trimmed.isEmpty() && !trimmed.startsWith("#")) {
                                        collectHash(trimmed, newBlacklist);
                                    }
                                }
                            }
                            gotServerData = true;
                            break;
                        }

                        JSONObject feed = new JSONObject(res);
                        if (!"SUCCESS".equalsIgnoreCase(feed.optString("status"))) {
                            Log.e(TAG, "Hash feed status not SUCCESS on page " + page);
                            aborted = true;
                            break;
                        }
                        // A missing algo field counts as dhash64.
                        String algo = feed.optString("algo", "dhash64");
                        if (!"dhash64".equalsIgnoreCase(algo)) {
                            Log.e(TAG, "Unsupported hash algorithm: " + algo + "; keeping existing database.");
                            aborted = true;
                            break;
                        }

                        int version = feed.optInt("version", 0);
                        int pageInfo = feed.optInt("page", page);
                        int limit = feed.optInt("limit", PAGE_LIMIT);
                        int total = feed.optInt("total", -1);
                        JSONArray blacklist = feed.optJSONArray("hashes");
                        JSONArray whitelist = feed.optJSONArray("whitelist_hashes");
                        if (blacklist == null) {
                            Log.e(TAG, "Hash feed missing hashes array on page " + page);
                            aborted = true;
                            break;
                        }

                        // The hashes are trimmed, upper-cased with Locale.US and comma-joined in
                        // array order. For example, version 3, page 1, limit 25000, total 2 and
                        // hashes ["ab12"," CD34"] give "v3|p1|l25000|t2|AB12,CD34"; missing header
                        // fields use the defaults read above.
                        StringBuilder canonical = new StringBuilder();
                        for (int i = 0; i < blacklist.length(); i++) {
                            if (i > 0) canonical.append(',');
                            canonical.append(blacklist.optString(i, "").trim().toUpperCase(Locale.US));
                        }
                        String signed = "v" + version + "|p" + pageInfo + "|l" + limit + "|t" + total + "|" + canonical;
                        if (!FeedSignatureVerifier.verify(context, signed,
                                feed.optString("sig", null), feed.optString("key_id", null))) {
                            Log.e(TAG, "Invalid hash feed signature; keeping existing database.");
                            aborted = true;
                            break;
                        }

                        // The size is recorded before adding so that a page contributing nothing
                        // new can be detected.
                        int before = newBlacklist.size();
                        for (int i = 0; i < blacklist.length(); i++) {
                            collectHash(blacklist.optString(i, null), newBlacklist);
                        }
                        if (whitelist != null) {
                            for (int i = 0; i < whitelist.length(); i++) {
                                collectHash(whitelist.optString(i, null), whitelistUnion);
                            }
                        }
                        gotServerData = true;
                        // Paging continues only while has_more is true and the page added at least
                        // one new hash, so a server repeating the same page cannot use up all 40
                        // requests.
                        boolean hasMore = feed.optBoolean("has_more", false);
                        if (!hasMore) {
                            break;
                        }
                        if (newBlacklist.size() == before) {
                            Log.w(TAG, "Hash feed page " + page + " added no new hashes; stopping.");
                            break;
                        }
                        // Short pause between page requests; an interrupt is ignored.
                        try { Thread.sleep(80); } catch (InterruptedException ignored) { }
                    }
                }

                if (aborted) {
                    Log.w(TAG, "Hash feed sync aborted; existing database left unchanged.");
                    return;
                }
                if (!gotServerData) {
                    Log.w(TAG, "Hash feed sync produced no data; existing database left unchanged.");
                    return;
                }

                // The whitelist takes precedence: blacklist {A,B,C} with whitelist {B} is stored
                // as {A,C}.
                if (!whitelistUnion.isEmpty()) newBlacklist.removeAll(whitelistUnion);

                LocalRepo repo = LocalRepo.getInstance(context);
                // An empty set does not overwrite the stored list, so a feed without
                // whitelist_hashes keeps the existing whitelist.
                if (!newBlacklist.isEmpty()) repo.replaceBlacklistHashes(new ArrayList<>(newBlacklist));
                if (!whitelistUnion.isEmpty()) repo.replaceWhitelistHashes(new ArrayList<>(whitelistUnion));
                // The caches are cleared even when neither list was written.
                invalidateCache();

                Log.d(TAG, "Successfully synced " + newBlacklist.size() + " blacklist and " + whitelistUnion.size() + " whitelist hashes from server.");
            } catch (Exception e) {
                Log.e(TAG, "Hash sync execution error: " + e.getMessage());
            } finally {
                // Always releases the flag so that a later call can start a new sync.
                syncInProgress.set(false);
            }
        }).start();
    }
}
