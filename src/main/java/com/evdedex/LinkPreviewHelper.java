package com.evdedex;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Helper untuk:
 * 1) Membuat thumbnail (screenshot) dari URL memakai WebView tersembunyi (offscreen)
 * 2) Meng-compress thumbnail sampai ukuran file <= 4KB (JPEG)
 * 3) Menyimpan thumbnail di cache memori dan disk
 *
 * Pemakaian: LinkPreviewHelper.loadPreview(ctx, url, key, cb)
 */
public class LinkPreviewHelper {

    public interface Callback { void onResult(android.graphics.Bitmap bmp); }

    /**
     * This is the target size for stored JPEGs. The final fallback in compressToMaxBytes can still
     * return more than this.
     */
    private static final int MAX_BYTES = 4096; // 4 KB target
    /**
     * A single thread runs all thumbnail disk reads, writes and compression in submission order.
     */
    private static final ExecutorService IO_EXECUTOR = Executors.newSingleThreadExecutor();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    // in-flight dedupe
    private static final Set<String> IN_FLIGHT = new HashSet<>();

    // small memory cache
    private static final LruCache<String, Bitmap> MEM_CACHE = new LruCache<String, Bitmap>(4 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value == null ? 1 : value.getByteCount();
        }
    };

    /**
     * Public: load preview for given URL.
     * Will return in callback: Bitmap (maybe null).
     */
    public static void loadPreview(Context ctx, String url, String bindKey, Callback cb) {
        // Every early exit still answers with null, unless cb itself is null.
        if (ctx == null || url == null || cb == null) { cbOnMain(cb, null); return; }
        // Uses the application context so the WebView and queued tasks never keep an Activity
        // alive.
        final Context appCtx = ctx.getApplicationContext();
        final String normUrl = normalizeUrl(url);
        // Empty here means the scheme was neither http nor https.
        if (normUrl.isEmpty()) { cbOnMain(cb, null); return; }

        // cache key is always derived from the normalized URL; bindKey is not used for it
        final String safeKey = safeKey(normUrl);
        // 1) mem cache
        Bitmap mem = MEM_CACHE.get(safeKey);
        // A memory hit answers synchronously on the caller's thread. All other paths answer on the
        // main thread.
        if (mem != null && !mem.isRecycled()) { cb.onResult(mem); return; }

        // 2) disk cache (check on IO thread)
        IO_EXECUTOR.execute(new Runnable() {
            @Override public void run() {
                try {
                    File f = thumbFile(appCtx, safeKey);
                    if (f.exists() && f.length() > 0) {
                        Bitmap bmp = decodeFile(f.getAbsolutePath());
                        if (bmp != null) {
                            MEM_CACHE.put(safeKey, bmp);
                            cbOnMain(cb, bmp);
                            return;
                        } else {
                            // An undecodable file is removed so the next request regenerates it.
                            f.delete(); // likely corrupted
                        }
                    }
                } catch (Exception ignored) {}
                // 3) schedule generation on main thread (WebView must be created there)
                MAIN.post(new Runnable() { @Override public void run() {
                    generateIfNeeded(appCtx, normUrl, safeKey, cb);
                }});
            }
        });
    }

    // ---------------- internal generation ----------------
    private static void generateIfNeeded(final Context appCtx, final String normUrl, final String key, final Callback cb) {
        // double-check mem / disk quickly
        Bitmap mem = MEM_CACHE.get(key);
        if (mem != null && !mem.isRecycled()) { cb.onResult(mem); return; }

        // Checks disk again because another capture may have written the file after the IO-thread
        // check.
        final File f = thumbFile(appCtx, key);
        if (f.exists() && f.length() > 0) {
            IO_EXECUTOR.execute(new Runnable() { @Override public void run() {
                Bitmap b = decodeFile(thumbFile(appCtx, key).getAbsolutePath());
                if (b != null) MEM_CACHE.put(key, b);
                cbOnMain(cb, b);
            }});
            return;
        }

        // dedupe in-flight: if already in-flight, wait a bit and retry
        synchronized (IN_FLIGHT) {
            if (IN_FLIGHT.contains(key)) {
                MAIN.postDelayed(new Runnable() { @Override public void run() {
                    loadPreview(appCtx, normUrl, key, cb);
                }}, 1200);
                return;
            } else {
                IN_FLIGHT.add(key);
            }
        }

        // perform capture on main thread
        captureWithHiddenWebView(appCtx, normUrl, key, new Callback() {
            @Override public void onResult(Bitmap bmp) {
                // remove from inflight
                synchronized (IN_FLIGHT) { IN_FLIGHT.remove(key); }
                cb.onResult(bmp);
            }
        });
    }

    /**
     * Capture visual of the given URL using a hidden offscreen WebView.
     * Must be called on main thread. cb called with the compressed thumbnail bitmap (or null).
     */
    private static void captureWithHiddenWebView(final Context appCtx, final String url, final String key, final Callback cb) {
        try {
            // fallback screen size
            int CAP_W = 720;
            int CAP_H = 1280;

            // Display metrics / screen size
            int screenWidth = appCtx.getResources().getDisplayMetrics().widthPixels;
            int screenHeight = appCtx.getResources().getDisplayMetrics().heightPixels;
            if (screenWidth <= 0) screenWidth = CAP_W;
            if (screenHeight <= 0) screenHeight = CAP_H;

            // reduce layout to 1/5 of screen
            final int captureW = Math.max(1, screenWidth / 5);
            final int captureH = Math.max(1, screenHeight / 5);

            // create an offscreen WebView (not attached to any window)
            final WebView webView = new WebView(appCtx);
            try { webView.setBackgroundColor(0xFFFFFFFF); } catch (Exception ignored) {}
            WebSettings s = webView.getSettings();
            s.setJavaScriptEnabled(true);          // enable JS
            s.setLoadsImagesAutomatically(true);   // load images
            s.setBlockNetworkImage(false);
            s.setDomStorageEnabled(true);
            s.setCacheMode(WebSettings.LOAD_DEFAULT);
            s.setUseWideViewPort(true);
            s.setLoadWithOverviewMode(true);

            // media playback requires a user gesture
            s.setMediaPlaybackRequiresUserGesture(true);

            // allow mixed content for http/https mix
            try {
                s.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            } catch (Throwable ignored) {}

            // try best-effort hints for rendering
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                try { s.setOffscreenPreRaster(true); } catch (Throwable ignored) {}
            }

            webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

            // Make it invisible
            webView.setVisibility(View.INVISIBLE);

            // measure and lay out explicitly at capture size
            int widthSpec = View.MeasureSpec.makeMeasureSpec(captureW, View.MeasureSpec.EXACTLY);
            int heightSpec = View.MeasureSpec.makeMeasureSpec(captureH, View.MeasureSpec.EXACTLY);
            webView.measure(widthSpec, heightSpec);
            webView.layout(0, 0, captureW, captureH);

            // The timeout and the page-finished task both run on MAIN, so a plain flag is enough
            // to ensure finalizeCapture runs only once.
            final boolean[] done = new boolean[] {false};

            final Runnable timeoutTask = new Runnable() {
                @Override public void run() {
                    if (done[0]) return;
                    done[0] = true;
                    finalizeCapture(appCtx, webView, captureW, captureH, key, cb);
                }
            };

            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String u) {
                    // allow http/https, block others
                    return !isHttpUrl(u);
                }

                @Override
                public void onPageFinished(WebView view, String u) {
                    // onPageFinished can fire more than once, for example on redirects. Each call
                    // schedules a task, but only the first one to run captures.
                    if (done[0]) return;
                    // small delay to allow fonts / trailing scripts to paint
                    MAIN.postDelayed(new Runnable() { @Override public void run() {
                        if (done[0]) return;
                        done[0] = true;
                        // cancel timeout callback
                        MAIN.removeCallbacks(timeoutTask);
                        finalizeCapture(appCtx, webView, captureW, captureH, key, cb);
                    }}, 1200);
                }
            });

            // load URL
            try {
                webView.loadUrl(url);
            } catch (Exception e) {
                if (!done[0]) { done[0] = true; cleanup(webView); cb.onResult(null); }
                return;
            }

            // fallback timeout (in case onPageFinished never fires)
            MAIN.postDelayed(timeoutTask, 8000); // 8s fallback
        } catch (Exception e) {
            cb.onResult(null);
        }
    }

    // capture bitmap, cleanup, crop, compress, cache and callback
    private static void finalizeCapture(final Context appCtx, final WebView webView, final int captureW, final int captureH, final String key, final Callback cb) {
        Bitmap shot = null;
        try {
            shot = drawWebView(webView, captureW, captureH);
        } catch (Throwable ignored) {}
        // cleanup WebView first
        cleanup(webView);

        if (shot == null) { cb.onResult(null); return; }
        // crop to top two-thirds for final thumbnail (so final compressed image focuses on top-most area)
        final Bitmap finalCropped = cropTopTwoThirds(shot);
        // recycle full-size shot if different
        try { if (shot != null && !shot.isRecycled() && shot != finalCropped) shot.recycle(); } catch (Exception ignored) {}

        // compress, save to disk and decode on IO executor
        IO_EXECUTOR.execute(new Runnable() { @Override public void run() {
            Bitmap result = null;
            try {
                byte[] jpg = compressToMaxBytes(finalCropped, MAX_BYTES);
                if (jpg != null && jpg.length > 0) {
                    File cacheF = thumbFile(appCtx, key);
                    File parent = cacheF.getParentFile();
                    if (parent != null && !parent.exists()) parent.mkdirs();
                    FileOutputStream fos = new FileOutputStream(cacheF);
                    try {
                        fos.write(jpg);
                        fos.flush();
                    } finally {
                        fos.close();
                    }
                    // Decodes from the JPEG bytes so the memory cache holds what is on disk, not
                    // the full crop.
                    result = BitmapFactory.decodeByteArray(jpg, 0, jpg.length);
                }
            } catch (Exception ignored) {}
            try { if (finalCropped != null && !finalCropped.isRecycled()) finalCropped.recycle(); } catch (Exception ignored) {}
            if (result != null) MEM_CACHE.put(key, result);
            cbOnMain(cb, result);
        }});
    }

    // ---------------- helpers: IO compress ----------------

    /**
     * Crop bitmap to top two-thirds of the image (keep aspect).
     * Returns a new bitmap (cropped). Caller continues to manage.
     */
    private static Bitmap cropTopTwoThirds(Bitmap src) {
        if (src == null) return null;
        int w = src.getWidth();
        int h = src.getHeight();
        if (w <= 0 || h <= 0) return null;
        // For example a height of 480 gives a crop height of 320.
        int cropH = Math.max(1, (int) (h * 2f / 3f));
        // create cropped region without scaling yet (we will scale during compression if needed)
        return Bitmap.createBitmap(src, 0, 0, w, cropH);
    }

/**
 * Caps width at 320 keeping the aspect ratio. It tries 6 sizes, each at quality 60 down to 5 in
 * steps of 5, then an 80 px wide fallback. Width and height shrink by 0.7 separately with an 80 px
 * floor, so 216x320 goes to 151x224, 105x156, 80x109, then 80x80 twice.
 */
private static byte[] compressToMaxBytes(Bitmap src, int maxBytes) {
    if (src == null) return null;
    try {
        int w = src.getWidth();
        int h = src.getHeight();
        if (w <= 0 || h <= 0) return null;
        int targetW = Math.min(w, 320); // small width baseline
        float aspect = h / (float) w;
        int targetH = Math.max(1, (int) (targetW * aspect));

        // Try up to 6 sizes, each with quality descending from 60 to 5
        for (int attempt = 0; attempt < 6; attempt++) {
            // scaled bitmap (if already small enough keep original)
            Bitmap toCompress = src;
            // When the target equals the source size, the source is compressed directly and is
            // never recycled here.
            if (targetW < w || targetH < h) {
                try {
                    toCompress = Bitmap.createScaledBitmap(src, targetW, targetH, true);
                } catch (Exception e) {
                    toCompress = src;
                }
            }

            for (int q = 60; q >= 5; q -= 5) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                toCompress.compress(Bitmap.CompressFormat.JPEG, q, baos);
                byte[] out = baos.toByteArray();
                if (out.length <= maxBytes) {
                    if (toCompress != src) {
                        try { toCompress.recycle(); } catch (Exception ignored) {}
                    }
                    return out;
                }
            }
            // if cannot fit, recycle scaled bitmap if created and continue smaller size
            if (toCompress != src) {
                try { toCompress.recycle(); } catch (Exception ignored) {}
            }
            // shrink by 30%, never below 80px
            targetW = Math.max(80, (int) (targetW * 0.7f));
            targetH = Math.max(80, (int) (targetH * 0.7f));
        }

        // final fallback: draw tiny bitmap (forced low res) with moderate-to-low q
        Bitmap tinyBmp;
        int tinyW = 80;
        // The height is floored at 80, so wide images get stretched vertically.
        int tinyH = Math.max(80, (int)(tinyW * aspect));
        tinyBmp = Bitmap.createScaledBitmap(src, tinyW, tinyH, true);
        // Tries quality 20, 16, 12, 8 and 4. At quality 4 the bytes are returned whatever their
        // size.
        for (int q = 20; q >= 1; q -= 4) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            tinyBmp.compress(Bitmap.CompressFormat.JPEG, q, baos);
            byte[] out = baos.toByteArray();
            if (out.length <= maxBytes || q <= 4) {
                try { tinyBmp.recycle(); } catch (Exception ignored) {}
                return out;
            }
        }

        try { tinyBmp.recycle(); } catch (Exception ignored) {}
        return null;
    } catch (Throwable t) {
        return null;
    }
}

    // draw webView into bitmap and return (on main thread)
    private static Bitmap drawWebView(WebView wv, int width, int height) {
        try {
            if (width <= 0 || height <= 0) return null;
            // Draws the detached WebView at the size it was laid out with.
            Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(b);
            wv.draw(c);
            return b;
        } catch (Throwable t) {
            return null;
        }
    }

    private static void cleanup(WebView wv) {
        try {
            wv.stopLoading();
            // Detaching the client first stops late page callbacks from reaching a destroyed view.
            wv.setWebViewClient(null);
            wv.loadUrl("about:blank");
            wv.clearHistory();
            wv.removeAllViews();
            wv.destroy();
        } catch (Throwable ignored) {}
    }

    // ---------------- small helpers ----------------
    private static void cbOnMain(final Callback cb, final Bitmap bmp) {
        if (cb == null) return;
        // Already on the main thread, so the callback runs inline.
        if (Looper.myLooper() == Looper.getMainLooper()) { cb.onResult(bmp); return; }
        MAIN.post(new Runnable() { @Override public void run() { cb.onResult(bmp); } });
    }

    private static String normalizeUrl(String u) {
        if (u == null) return "";
        u = u.trim();
        if (u.isEmpty()) return "";
        try {
            Uri parsed = Uri.parse(u);
            String scheme = parsed.getScheme();
            if (scheme == null) return "https://" + u;
            if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) return "";
            return u;
        } catch (Throwable ignored) {}
        return "https://" + u;
    }

    private static boolean isHttpUrl(String u) {
        if (u == null) return false;
        try {
            Uri parsed = Uri.parse(u.trim());
            String scheme = parsed.getScheme();
            return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
        } catch (Throwable ignored) {}
        return false;
    }

    private static Bitmap decodeFile(String path) {
        try { return BitmapFactory.decodeFile(path); } catch (Exception e) { return null; }
    }

    private static File thumbFile(Context ctx, String key) {
        // Thumbnails live under the files dir, not the cache dir.
        File dir = new File(ctx.getFilesDir(), "url_thumbs");
        if (!dir.exists()) dir.mkdirs();
        return new File(dir, key + ".jpg");
    }

    /**
     * The key is the MD5 of the normalized URL as 32 lowercase hex chars, used as the file name.
     * If that fails it falls back to the hex hashCode. URLs that differ in any char, such as http
     * vs https, get separate thumbnails.
     */
    private static String safeKey(String url) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] d = md.digest(url.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            return Integer.toHexString(url.hashCode());
        }
    }
}
