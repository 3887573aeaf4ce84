/*
 * Keeps a lowercase list of prohibited keywords that is read from an app-private file and held in
 * a static in-memory set, which is reread after 30 minutes. syncKeywordsFromServer posts a signed
 * request on a background thread. A JSON reply has its feed signature checked, and a plain-text
 * reply is rejected whenever the verifier is configured. The accepted text is sanitized, written
 * to disk and the memory cache is cleared, so the next getProhibitedKeywords call reloads from the
 * new file. Both paths share sanitizeKeywords, whose comma-separated output is the format the
 * reader splits on. The shared static fields are guarded by the class monitor.
 */
package com.evdedex;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class KeywordBlacklistManager {

    private static final String TAG = "KeywordBlacklistMgr";
    private static final String KEYWORD_SYNC_URL = "https://chat-sync.example/p2pchat/p2p_keywords.php";
    private static final String LOCAL_FILE_NAME = "p2p_keywords_cache.txt";
    /**
     * 30 × 60 × 1000 gives 1,800,000 ms, so a set loaded at minute 0 is served until just before
     * minute 30.
     */
    private static final long CACHE_TTL_MS = 30 * 60 * 1000L; 

    /**
     * A null value means the set was never loaded or a successful sync cleared it. Both fields are
     * read and written only under the class lock.
     */
    private static HashSet<String> inMemoryKeywordCache = null;
    private static long lastCacheTime = 0;

    public static synchronized List<String> getProhibitedKeywords(Context ctx) {
        long now = System.currentTimeMillis();
        if (inMemoryKeywordCache != null && (now - lastCacheTime < CACHE_TTL_MS)) {
            // A copy is returned so callers cannot change the shared set.
            return new ArrayList<>(inMemoryKeywordCache);
        }

        // The set is rebuilt even when the file is missing or unreadable. An empty result is then
        // kept for the full TTL unless a sync clears it first.
        inMemoryKeywordCache = new HashSet<>();
        File localFile = new File(ctx.getFilesDir(), LOCAL_FILE_NAME);
        if (localFile.exists() && localFile.length() > 0) {
            try (FileInputStream fis = new FileInputStream(localFile)) {
                byte[] data = new byte[(int) localFile.length()];
                fis.read(data);
                String content = new String(data, StandardCharsets.UTF_8);
                // The file already holds sanitized text. Splitting on "," and trimming removes the
                // space that sanitizeKeywords puts after each comma.
                String[] words = sanitizeKeywords(content).split(",");
                for (String w : words) {
                    String clean = w.trim().toLowerCase();
                    if (!clean.isEmpty()) {
                        inMemoryKeywordCache.add(clean);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Error reading local keyword cache: " + e.getMessage());
            }
        }
        lastCacheTime = now;
        return new ArrayList<>(inMemoryKeywordCache);
    }

    public static void syncKeywordsFromServer(final Context ctx) {
        // When offline, the method returns without starting a thread.
        if (!NetworkHelper.isNetworkAvailable(ctx)) return;

        new Thread(() -> {
            try {
                String devId = DeviceHelper.getDeviceID(ctx);
                if (devId == null || devId.isEmpty()) return;

                RequestBody body = SecurityHelper.getSignedFormBodyBuilder()
                        .add("dev_id", SecurityHelper.encryptServer(devId))
                        .add("action", "get_keywords")
                        .build();

                Request request = new Request.Builder()
                        .url(KEYWORD_SYNC_URL)
                        .post(body)
                        .build();

                OkHttpClient client = SslHelper.getSecureOkHttpClient();
                // The outer thread only builds and enqueues the request. The response is handled
                // on OkHttp's callback thread.
                client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Log.e(TAG, "Failed to download keyword dictionary: " + e.getMessage());
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        try {
                            if (response.isSuccessful() && response.body() != null) {
                                String resStr = response.body().string().trim();
                                response.close();
                                String rawKeywordsText = "";
                                // A JSON reply is used only when status is SUCCESS. Any other
                                // status leaves rawKeywordsText empty, so nothing is written.
                                if (resStr.startsWith("{")) {
                                    JSONObject jsonObj = new JSONObject(resStr);
                                    if ("SUCCESS".equals(jsonObj.optString("status"))) {
                                        int version = jsonObj.optInt("version", 0);
                                        int count = jsonObj.optInt("count", 0);
                                        String keywordsRaw = jsonObj.optString("keywords", "");
                                        // The signature is checked over these exact fields. For
                                        // example, version 3, count 2 and keywords "a, b" give
                                        // "k|3|2|a, b". A failed check returns before the file or
                                        // cache is touched.
                                        String canonical = "k|" + version + "|" + count + "|" + keywordsRaw;
                                        if (!FeedSignatureVerifier.verify(
                                                ctx, canonical, jsonObj.optString("sig", null), jsonObj.optString("key_id", null))) {
                                            Log.e(TAG, "Invalid keyword feed signature; keeping existing cache.");
                                            return;
                                        }
                                        rawKeywordsText = keywordsRaw;
                                    }
                                } else {
                                    // Plain-text replies are accepted only when no signature
                                    // verifier is configured.
                                    if (FeedSignatureVerifier.isConfigured(ctx)) {
                                        Log.e(TAG, "Unsigned legacy keyword response rejected.");
                                        return;
                                    }
                                    rawKeywordsText = resStr;
                                }
                                if (!rawKeywordsText.isEmpty()) {
                                    String sanitized = sanitizeKeywords(rawKeywordsText);
                                    // The text is written only if sanitizing leaves at least one
                                    // keyword, so an empty or all-junk reply keeps the existing
                                    // file.
                                    if (!sanitized.isEmpty()) {
                                        File localFile = new File(ctx.getFilesDir(), LOCAL_FILE_NAME);
                                        // The data is first written to a temp file, so that when
                                        // the rename succeeds the cache file is replaced in one
                                        // step.
                                        File tempFile = new File(ctx.getFilesDir(), LOCAL_FILE_NAME + ".tmp");
                                        
                                        try (FileOutputStream fos = new FileOutputStream(tempFile)) {
                                            fos.write(sanitized.getBytes(StandardCharsets.UTF_8));
                                            fos.flush();
                                        }
                                        
                                        // If the rename fails, the same bytes are written straight
                                        // to the cache file and the temp file is removed.
                                        if (!tempFile.renameTo(localFile)) {
                                            // Rename failed: write the cache file directly
                                            try (FileOutputStream fos = new FileOutputStream(localFile)) {
                                                fos.write(sanitized.getBytes(StandardCharsets.UTF_8));
                                                fos.flush();
                                            }
                                            tempFile.delete();
                                        }
                                        
                                        // This takes the same class lock as getProhibitedKeywords,
                                        // so the invalidation cannot interleave with a reload.
                                        synchronized (KeywordBlacklistManager.class) {
                                            inMemoryKeywordCache = null;
                                            lastCacheTime = 0;
                                        }
                                        Log.d(TAG, "Successfully synced dynamic keyword dictionary from server.");
                                    }
                                }
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "Error parsing keyword dictionary response: " + e.getMessage());
                        } finally {
                            // The finally block closes the response on every path, including the
                            // early returns after a failed signature check.
                            if (response != null) response.close();
                        }
                    }
                });

            } catch (Exception e) {
                Log.e(TAG, "Keyword sync execution error: " + e.getMessage());
            }
        }).start();
    }

    /**
     * Turns raw text into lowercase, de-duplicated keywords joined by ", " in first-seen order.
     * For example, "Foo,\nfoo\r\nBar" becomes "foo, bar".
     */
    private static String sanitizeKeywords(String raw) {
        if (raw == null || raw.isEmpty()) return "";
        // Runs of commas, CR and LF count as one separator, so blank lines and doubled commas
        // produce no empty parts.
        String[] parts = raw.split("[,\\r\\n]+");
        LinkedHashSet<String> unique = new LinkedHashSet<>();
        for (String part : parts) {
            if (part == null) continue;
            StringBuilder clean = new StringBuilder(part.length());
            String lower = part.trim().toLowerCase();
            for (int i = 0; i < lower.length(); i++) {
                char c = lower.charAt(i);
                // The type is checked per UTF-16 char. Both halves of a surrogate pair are
                // dropped, so characters outside the Basic Multilingual Plane, such as emoji,
                // disappear completely.
                int type = Character.getType((int) c);
                if (type == Character.FORMAT
                        || type == Character.CONTROL
                        || type == Character.PRIVATE_USE
                        || type == Character.SURROGATE) {
                    continue;
                }
                clean.append(c);
            }
            String keyword = clean.toString().trim();
            // The length limit is applied after stripping. Parts that are longer than 100 chars
            // are skipped rather than truncated.
            if (!keyword.isEmpty() && keyword.length() <= 100) {
                unique.add(keyword);
                // Cap the number of keywords kept.
                if (unique.size() >= 20000) break;
            }
        }
        StringBuilder out = new StringBuilder();
        for (String keyword : unique) {
            if (out.length() > 0) out.append(", ");
            out.append(keyword);
        }
        return out.toString();
    }
}
