/*
 * Shared static helpers for the main screen: peer presence tracking, themed drawables, panel
 * rendering wrappers and avatar upload and download. Presence is written by the record* methods
 * into MainActivity.onlinePeers and two timestamp maps, each keyed by both the raw peer ID and its
 * lowercased, trimmed clean UUID; the get* methods read those maps and expire stale entries as
 * they go. The render and setup wrappers set the sidebar add button's state, hand off to a panel
 * manager, and then restyle that panel's search tray. Avatar upload runs on a new thread and
 * notifies contacts when the server answers, while downloads run on a two-thread pool and write
 * the image into the app's files directory.
 */
package com.evdedex;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class AppPanels {
    private static final String TAG = "AppPanels";

    // Thread pool executor khusus untuk download avatar (maksimal 2 unduhan bersamaan)
    private static final ExecutorService avatarDownloadExecutor = Executors.newFixedThreadPool(2);

    /**
     * Every presence method below lowercases and trims this result to build its second map key, so
     * the same peer is reachable by raw ID or by clean UUID.
     */
    public static String getRawStaticUUID(String rawId) {
        return SecurityHelper.getRawStaticUUID(rawId);
    }
    
    /**
     * Trims the ID, then turns every remaining space into '+': " ab c " becomes "ab+c". A null ID
     * stays null.
     */
    public static String normalizeId(String id) {
        if (id == null) return null;
        return id.trim().replace(" ", "+");
    }

    /**
     * Shared selection sets. HashSet is not synchronized, unlike the ConcurrentHashMap maps below.
     */
    public static final HashSet<String> selectedContactIds = new HashSet<>();
    public static final HashSet<String> selectedChatIds = new HashSet<>();

    // Map to track whether a status download is currently running for a specific peerId
    public static final java.util.concurrent.ConcurrentHashMap<String, Boolean> activeStatusDownloads = new java.util.concurrent.ConcurrentHashMap<>();
    
    // TTL Cache for online status (75 seconds timeout)
    public static final long ONLINE_STATUS_TTL_MS = 75000L;
    /**
     * Holds the time of the last recordPeerOnline call for each key. getPeerOnlineStatus compares
     * that time against ONLINE_STATUS_TTL_MS and deletes the entry once it is older.
     */
    public static final java.util.concurrent.ConcurrentHashMap<String, Long> onlinePeerTimestamps = new java.util.concurrent.ConcurrentHashMap<>();
    
    // TTL Cache for active status (4 minutes = 240 seconds timeout)
    public static final long ACTIVE_STATUS_TTL_MS = 240000L;
    /**
     * Written by recordPeerOnline and recordPeerActive, cleared by recordPeerInactive and by
     * expiry in getPeerActiveStatus. recordPeerOffline leaves it untouched, so a peer can read as
     * offline yet still active for up to 240 seconds.
     */
    public static final java.util.concurrent.ConcurrentHashMap<String, Long> activePeerTimestamps = new java.util.concurrent.ConcurrentHashMap<>();

    // Marks a peer as online now, under both its raw ID and its clean UUID
    public static void recordPeerOnline(String peerId) {
        // Null or blank IDs are dropped before getRawStaticUUID is reached, so no empty key ever
        // enters the maps.
        if (peerId == null || peerId.trim().isEmpty()) return;
        String cleanUUID = getRawStaticUUID(peerId).toLowerCase().trim();
        long now = System.currentTimeMillis();
        
        // Value 1 means online and 0 means offline; getPeerOnlineStatus only treats exactly 1 as
        // online.
        MainActivity.onlinePeers.put(peerId, 1);
        MainActivity.onlinePeers.put(cleanUUID, 1);
        onlinePeerTimestamps.put(peerId, now);
        onlinePeerTimestamps.put(cleanUUID, now);
        
        // Recording online also marks the peer as active
        activePeerTimestamps.put(peerId, now);
        activePeerTimestamps.put(cleanUUID, now);
    }

    /**
     * Writes 0 instead of removing the key, so a later lookup finds an explicit offline flag under
     * either key. The timestamps are removed so no expiry check is left pending.
     */
    public static void recordPeerOffline(String peerId) {
        if (peerId == null || peerId.trim().isEmpty()) return;
        String cleanUUID = getRawStaticUUID(peerId).toLowerCase().trim();
        MainActivity.onlinePeers.put(peerId, 0);
        MainActivity.onlinePeers.put(cleanUUID, 0);
        onlinePeerTimestamps.remove(peerId);
        onlinePeerTimestamps.remove(cleanUUID);
    }

    /**
     * Returns 1 or 0. The clean-UUID key is tried before the raw ID, for both the flag and the
     * timestamp. A stale online flag is rewritten to 0 during the read itself.
     */
    public static int getPeerOnlineStatus(String peerId) {
        if (peerId == null) return 0;
        String cleanUUID = getRawStaticUUID(peerId).toLowerCase().trim();
        // Try matching by cleanUUID first, then fall back to peerId
        Integer status = MainActivity.onlinePeers.get(cleanUUID);
        if (status == null) {
            status = MainActivity.onlinePeers.get(peerId);
        }
        // The null check must come first, because the comparison unboxes the Integer. A flag of 1
        // with no timestamp at all, for example one set directly on onlinePeers, stays online with
        // no expiry.
        if (status != null && status == 1) {
            // Treat the peer as offline once the last seen time is older than 75 seconds
            Long lastSeen = onlinePeerTimestamps.get(cleanUUID);
            if (lastSeen == null) {
                lastSeen = onlinePeerTimestamps.get(peerId);
            }
            if (lastSeen != null) {
                long diff = System.currentTimeMillis() - lastSeen;
                // Example: recorded at t=0 and read at t=80000 gives diff 80000 > 75000, so both
                // keys are set to 0 and the method returns 0. Read at t=75000 instead, the diff is
                // not greater than the TTL and the result is still 1.
                if (diff > ONLINE_STATUS_TTL_MS) {
                    MainActivity.onlinePeers.put(cleanUUID, 0);
                    MainActivity.onlinePeers.put(peerId, 0);
                    onlinePeerTimestamps.remove(cleanUUID);
                    onlinePeerTimestamps.remove(peerId);
                    return 0;
                }
            }
            return 1;
        }
        return 0;
    }

    // Marks a peer as active now; the mark expires after ACTIVE_STATUS_TTL_MS.
    public static void recordPeerActive(String peerId) {
        if (peerId == null || peerId.trim().isEmpty()) return;
        String cleanUUID = getRawStaticUUID(peerId).toLowerCase().trim();
        long now = System.currentTimeMillis();
        activePeerTimestamps.put(peerId, now);
        activePeerTimestamps.put(cleanUUID, now);
    }

    public static void recordPeerInactive(String peerId) {
        if (peerId == null || peerId.trim().isEmpty()) return;
        String cleanUUID = getRawStaticUUID(peerId).toLowerCase().trim();
        activePeerTimestamps.remove(peerId);
        activePeerTimestamps.remove(cleanUUID);
    }

    /**
     * Returns 1 only when a timestamp exists and is at most ACTIVE_STATUS_TTL_MS old. Example:
     * active at t=0 and read at t=240001 gives 0, and both keys are removed so later reads take
     * the null path.
     */
    public static int getPeerActiveStatus(String peerId) {
        if (peerId == null) return 0;
        String cleanUUID = getRawStaticUUID(peerId).toLowerCase().trim();
        // Check first by cleanUUID, fall back to raw ID for compatibility
        Long lastActive = activePeerTimestamps.get(cleanUUID);
        if (lastActive == null) {
            lastActive = activePeerTimestamps.get(peerId);
        }
        if (lastActive == null) return 0;
        if (System.currentTimeMillis() - lastActive > ACTIVE_STATUS_TTL_MS) {
            activePeerTimestamps.remove(cleanUUID);
            activePeerTimestamps.remove(peerId);
            return 0;
        }
        return 1;
    }

    // Red dot indicator with a white outline
    public static android.graphics.drawable.Drawable getRedDotIndicator(Context ctx) {
        float density = ctx.getResources().getDisplayMetrics().density;
        android.graphics.drawable.GradientDrawable gd = new android.graphics.drawable.GradientDrawable();
        gd.setShape(android.graphics.drawable.GradientDrawable.OVAL);
        gd.setColor(android.graphics.Color.parseColor("#EF4444")); // Red
        gd.setStroke(
                (int)(1.2f * density),
                android.graphics.Color.WHITE
        );
        return gd;
    }

    public static android.graphics.drawable.Drawable getGlowingProfileBorder(Context ctx) {
        return ThemeHelper.getGlowingProfileBorder(ctx);
    }

    public static android.graphics.drawable.Drawable getFlatGlass(Context ctx, boolean isDark) {
        // The low-end branch returns a single uniform corner radius with no stroke, and its light
        // fill differs from the light fill used in the full branch below.
        if (DeviceCapabilityHelper.isLowEndDevice(ctx)) {
            android.graphics.drawable.GradientDrawable gd = new android.graphics.drawable.GradientDrawable();
            gd.setShape(android.graphics.drawable.GradientDrawable.RECTANGLE);
            // Plain rounded fill without stroke on low-end devices
            gd.setColor(android.graphics.Color.parseColor(isDark ? "#E6121212" : "#E6EDF2F7"));
            float radius = 12f * ctx.getResources().getDisplayMetrics().density;
            gd.setCornerRadius(radius);
            return gd;
        }

        android.graphics.drawable.GradientDrawable gd = new android.graphics.drawable.GradientDrawable();
        if (isDark) {
            gd.setColor(android.graphics.Color.parseColor("#E6121212")); // Glass Surface Card Dark
            gd.setStroke((int)(1.2f * ctx.getResources().getDisplayMetrics().density), android.graphics.Color.parseColor("#22FFFFFF"));
        } else {
            gd.setColor(android.graphics.Color.parseColor("#E6CBD2D7")); // Glass Surface Card Light
            gd.setStroke((int)(1.2f * ctx.getResources().getDisplayMetrics().density), android.graphics.Color.parseColor("#E2E8F0"));
        }
        float radius = 12f * ctx.getResources().getDisplayMetrics().density;
        // The eight values are x/y radius pairs for the four corners. All are equal, so every
        // corner gets the same 12 dp rounding.
        gd.setCornerRadii(new float[]{radius, radius, radius, radius, radius, radius, radius, radius});
        return gd;
    }

    /**
     * Shaped like the full branch of getFlatGlass, but with a higher-alpha fill and no low-end
     * branch.
     */
    public static android.graphics.drawable.Drawable getOpaqueGlass(Context ctx, boolean isDark) {
        android.graphics.drawable.GradientDrawable gd = new android.graphics.drawable.GradientDrawable();
        if (isDark) {
            gd.setColor(android.graphics.Color.parseColor("#F2121212")); // Overlay Bg Dark
            gd.setStroke((int)(1.2f * ctx.getResources().getDisplayMetrics().density), android.graphics.Color.parseColor("#22FFFFFF"));
        } else {
            gd.setColor(android.graphics.Color.parseColor("#F2EDF2F7")); // Overlay Bg Light
            gd.setStroke((int)(1.2f * ctx.getResources().getDisplayMetrics().density), android.graphics.Color.parseColor("#E2E8F0"));
        }
        float radius = 12f * ctx.getResources().getDisplayMetrics().density;
        gd.setCornerRadii(new float[]{radius, radius, radius, radius, radius, radius, radius, radius});
        return gd;
    }

    public static android.graphics.drawable.Drawable getFlatGlassCircle(Context ctx, boolean isDark) {
        // Both colors are fixed, so the drawable is the same for dark and light themes.
        return ThemeHelper.getFlatCircleButtonDrawable(ctx, android.graphics.Color.parseColor("#005BDB"), android.graphics.Color.parseColor("#0048AE"));
    }

    /**
     * Returns exactly what getFlatGlass returns, including its low-end branch.
     */
    public static android.graphics.drawable.Drawable getPatternedGlass(Context ctx, boolean isDark) {
        return getFlatGlass(ctx, isDark);
    }

    public static android.graphics.drawable.Drawable getShadowGlassMenuBg(Context ctx, boolean isDark) {
        return ThemeHelper.getShadowGlassMenuBg(ctx, isDark);
    }

    /**
     * Walks the view tree depth-first, restyling children before their parent. Only plain
     * TextViews are touched: Button and EditText are subclasses of TextView and are excluded
     * explicitly.
     */
    public static void applyDynamicTheme(android.view.View root, boolean isDark) {
        if (root == null)
            return;
        Context ctx = root.getContext();
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup vg = (android.view.ViewGroup) root;
            for (int i = 0; i < vg.getChildCount(); i++) {
                applyDynamicTheme(vg.getChildAt(i), isDark);
            }
        }
        if (root instanceof TextView && !(root instanceof Button) && !(root instanceof EditText)) {
            TextView tv = (TextView) root;
            int id = tv.getId();
            // Both IDs are looked up by name through getIdentifier once for every TextView
            // visited. A name that does not exist resolves to 0.
            int nameId = ctx.getResources().getIdentifier("tv_contact_name", "id", ctx.getPackageName());
            int phoneId = ctx.getResources().getIdentifier("tv_contact_phone", "id", ctx.getPackageName());
            if (id == nameId) {
                tv.setTextColor(isDark ? android.graphics.Color.WHITE : android.graphics.Color.parseColor("#0F172A"));
            } else if (id == phoneId) {
                tv.setTextColor(ThemeHelper.getDialogBodyTextColor(isDark));
            }
        }
    }

    /**
     * Parses a UTC "yyyy-MM-dd HH:mm:ss" string and reformats it in the device zone and locale; a
     * value at 14:05:00 UTC shows as "21:05, …" in a UTC+7 zone. Null or blank input gives
     * "Offline", and unparseable input is returned unchanged.
     */
    public static String formatLastSeenDate(String lastSeenDateStr) {
        if (lastSeenDateStr == null || lastSeenDateStr.trim().isEmpty())
            return "Offline";
        try {
            // Both formatters are created per call, so no SimpleDateFormat instance, which is not
            // thread-safe, is ever shared between callers.
            java.text.SimpleDateFormat srcSdf = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            srcSdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date d = srcSdf.parse(lastSeenDateStr);
            if (d == null)
                return "Offline";
            
            // Format to: HH:mm, d MMM yyyy in the local time zone
            java.text.SimpleDateFormat destSdf = new java.text.SimpleDateFormat("HH:mm, d MMM yyyy", Locale.getDefault());
            destSdf.setTimeZone(TimeZone.getDefault());
            return destSdf.format(d);
        } catch (Exception e) {
            return lastSeenDateStr;
        }
    }

    /**
     * Prefers the app's ic_voice_call_vec drawable tinted with iconColor; if that resource is
     * missing or fails to load, it falls back to an inline path drawn in code. A null context
     * returns null.
     */
    public static android.graphics.drawable.Drawable getCallHistoryVectorDrawable(Context ctx, int iconColor) {
        if (ctx == null) return null;

        // 1. Coba ambil resource ic_voice_call_vec jika tersedia
        int resId = ctx.getResources().getIdentifier("ic_voice_call_vec", "drawable", ctx.getPackageName());
        if (resId != 0) {
            try {
                android.graphics.drawable.Drawable d = androidx.core.content.ContextCompat.getDrawable(ctx, resId);
                if (d != null) {
                    // mutate gives this drawable its own state, so the color filter does not tint
                    // other users of the same resource.
                    android.graphics.drawable.Drawable mut = d.mutate();
                    mut.setColorFilter(iconColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    return mut;
                }
            } catch (Throwable t) {
                // Lanjut ke fallback di bawah jika gagal dimuat
            }
        }

        // 2. Fallback: gambar ikon gagang telepon dari path data
        return new android.graphics.drawable.Drawable() {
            private final android.graphics.Paint paint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
            // Stays null if path parsing throws, in which case draw paints nothing.
            private android.graphics.Path path = null;
            {
                paint.setColor(iconColor);
                paint.setStyle(android.graphics.Paint.Style.FILL);
                try {
                    // Path gagang telepon (viewport 24x24)
                    String pathData = "M6.62,10.79c1.44,2.83 3.76,5.14 6.59,6.59l2.2,-2.2c0.27,-0.27 0.67,-0.36 1.02,-0.24 1.12,0.37 2.33,0.57 3.57,0.57 0.55,0 1,0.45 1,1V20c0,0.55 -0.45,1 -1,1 -9.39,0 -17,-7.61 -17,-17 0,-0.55 0.45,-1 1,-1h3.5c0.55,0 1,0.45 1,1 0,1.25 0.2,2.45 0.57,3.57 0.11,0.35 0.03,0.74 -0.25,1.02l-2.2,2.2z";
                    path = androidx.core.graphics.PathParser.createPathFromPathData(pathData);
                } catch (Exception ignored) {}
            }
            @Override
            public void draw(android.graphics.Canvas canvas) {
                if (path == null) return;
                android.graphics.Rect b = getBounds();
                if (b.width() <= 0 || b.height() <= 0) return;
                // Berikan padding 15% di sekeliling ikon di dalam kontainer
                float iconWidth = b.width() * 0.7f;
                float iconHeight = b.height() * 0.7f;
                float scaleX = iconWidth / 24f;
                float scaleY = iconHeight / 24f;
                float dx = b.left + (b.width() - iconWidth) / 2f;
                float dy = b.top + (b.height() - iconHeight) / 2f;
                canvas.save();
                canvas.translate(dx, dy);
                canvas.scale(scaleX, scaleY);
                canvas.drawPath(path, paint);
                canvas.restore();
            }
            // These overrides are no-ops, so the only color is the iconColor captured when the
            // drawable is built.
            @Override public void setAlpha(int alpha) {}
            @Override public void setColorFilter(android.graphics.ColorFilter colorFilter) {}
            @Override public int getOpacity() { return android.graphics.PixelFormat.TRANSLUCENT; }
        };
    }

    /**
     * Draws a warning triangle with an exclamation mark in a fixed red; iconColor is not read
     * while drawing. ctx must be non-null, since density is read before any check.
     */
    public static android.graphics.drawable.Drawable getIllegalReportsVectorDrawable(Context ctx, int iconColor) {
        float density = ctx.getResources().getDisplayMetrics().density;
        return new android.graphics.drawable.Drawable() {
            @Override
            public void draw(android.graphics.Canvas canvas) {
                android.graphics.Rect b = getBounds();
                if (b.width() <= 0 || b.height() <= 0) return;
                // Example: 40x40 bounds give r=20 and s=15. The apex sits 15 px above center, the
                // base 11.25 px below, and the base is 14.25 px to each side.
                float cx = b.exactCenterX();
                float cy = b.exactCenterY();
                float r = Math.min(b.width(), b.height()) / 2f;
                float s = r * 0.75f; // padding dalam kontainer agar tidak terlalu menempel ke tepi

                // A new Paint is built on every draw; stroke widths scale with the density
                // captured when the drawable was created.
                android.graphics.Paint p = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
                
                // Warna merah bahaya (#EF4444)
                int dangerRed = android.graphics.Color.parseColor("#EF4444");
                p.setColor(dangerRed);
                
                // Segitiga peringatan (warning triangle) bergaya outline
                p.setStyle(android.graphics.Paint.Style.STROKE);
                p.setStrokeWidth(density * 2.6f);
                p.setStrokeCap(android.graphics.Paint.Cap.ROUND);
                p.setStrokeJoin(android.graphics.Paint.Join.ROUND);
                
                android.graphics.Path tri = new android.graphics.Path();
                tri.moveTo(cx, cy - s);
                tri.lineTo(cx + s * 0.95f, cy + s * 0.75f);
                tri.lineTo(cx - s * 0.95f, cy + s * 0.75f);
                tri.close();
                canvas.drawPath(tri, p);
                
                // Tanda seru / exclamation di dalamnya
                p.setStyle(android.graphics.Paint.Style.STROKE);
                p.setStrokeWidth(density * 2.8f);
                // Garis vertikal !
                canvas.drawLine(cx, cy - s * 0.35f, cx, cy + s * 0.2f, p);
                // Titik !
                p.setStyle(android.graphics.Paint.Style.FILL);
                canvas.drawCircle(cx, cy + s * 0.48f, density * 1.8f, p);
            }
            @Override public void setAlpha(int alpha) {}
            @Override public void setColorFilter(android.graphics.ColorFilter colorFilter) {}
            @Override public int getOpacity() { return android.graphics.PixelFormat.TRANSLUCENT; }
        };
    }

    /**
     * Posts the work to the UI thread, so background threads may call it. The isFinishing check
     * happens before posting, not inside the posted task.
     */
    public static void updateSidebarAddButtonState(MainActivity activity, boolean isAllowed) {
        if (activity == null || activity.isFinishing()) return;
        activity.runOnUiThread(() -> {
            View btnAdd = activity.findViewById(R.id.btn_sidebar_add_action);
            if (btnAdd != null) {
                float density = activity.getResources().getDisplayMetrics().density;
                // The enabled state uses the blue button resource; the disabled state swaps in a
                // grey oval with a thin outline and 35% alpha.
                if (isAllowed) {
                    btnAdd.setEnabled(true);
                    btnAdd.setAlpha(1.0f);
                    btnAdd.setBackground(androidx.core.content.ContextCompat.getDrawable(activity, R.drawable.bg_flat_blue_button));
                } else {
                    btnAdd.setEnabled(false);
                    btnAdd.setAlpha(0.35f);
                    android.graphics.drawable.GradientDrawable gdDisabled = new android.graphics.drawable.GradientDrawable();
                    gdDisabled.setShape(android.graphics.drawable.GradientDrawable.OVAL);
                    gdDisabled.setColor(android.graphics.Color.parseColor("#4B5563"));
                    gdDisabled.setStroke((int)(1.2f * density), android.graphics.Color.parseColor("#40FFFFFF"));
                    btnAdd.setBackground(gdDisabled);
                }
            }
        });
    }

    /**
     * Reads isDark from the ThemePrefs preferences (default false) for the tray background only.
     * Only direct ImageView children of the tray are tinted, not nested ones, and the text colors
     * are the same in both themes. Any Throwable is swallowed, so a missing view or wrong cast
     * leaves the panel partly styled.
     */
    public static void applyOmniboxPillTheme(MainActivity activity, int layoutTrayId, int etSearchId, int btnClearId) {
        if (activity == null || activity.isFinishing()) return;
        activity.runOnUiThread(() -> {
            try {
                android.content.SharedPreferences themePrefs = activity.getSharedPreferences("ThemePrefs", Context.MODE_PRIVATE);
                boolean isDark = themePrefs.getBoolean("isDark", false);

                // 1. Terapkan latar pill pada tray layout utama
                View tray = activity.findViewById(layoutTrayId);
                if (tray != null) {
                    tray.setBackground(getPillInputBg(activity, isDark));
                    // Terapkan tint putih lembut pada ikon di dalam tray
                    if (tray instanceof ViewGroup) {
                        ViewGroup vg = (ViewGroup) tray;
                        for (int i = 0; i < vg.getChildCount(); i++) {
                            View child = vg.getChildAt(i);
                            if (child instanceof android.widget.ImageView) {
                                ((android.widget.ImageView) child).setColorFilter(android.graphics.Color.parseColor("#88FFFFFF"), android.graphics.PorterDuff.Mode.SRC_IN);
                            }
                        }
                    }
                }

                // 2. Teks putih dan hint putih lembut pada EditText
                EditText et = activity.findViewById(etSearchId);
                if (et != null) {
                    et.setTextColor(android.graphics.Color.WHITE);
                    et.setHintTextColor(android.graphics.Color.parseColor("#88FFFFFF"));
                }

                // 3. Atur warna tombol clear search (teks X)
                android.widget.TextView btnClear = activity.findViewById(btnClearId);
                if (btnClear != null) {
                    btnClear.setTextColor(android.graphics.Color.parseColor("#88FFFFFF"));
                }
            } catch (Throwable t) {
                // Abaikan kesalahan saat menerapkan tema
            }
        });
    }

    /**
     * runOnUiThread runs at once when already on the UI thread, so from there the order is button
     * state, panel render, then tray theme. The tray styling is therefore applied last.
     */
    public static void renderConversations(MainActivity activity, LocalRepo localRepo) {
        updateSidebarAddButtonState(activity, true);
        ChatPanelManager.renderConversations(activity, localRepo);
        applyOmniboxPillTheme(activity, R.id.layout_search_tray_chats, R.id.et_search_chats, R.id.btn_clear_search_chats);
    }

    public static void renderContacts(MainActivity activity, LocalRepo localRepo, String devId, String devName, String devPh) {
        updateSidebarAddButtonState(activity, true);
        ContactPanelManager.renderContacts(activity, localRepo, devId, devName, devPh);
        applyOmniboxPillTheme(activity, R.id.layout_search_tray_contacts, R.id.et_search_contacts, R.id.btn_clear_search_contacts);
    }

    public static void handleAddPeerRequest(MainActivity activity, String devId, String devName, String devPh) {
        ContactPanelManager.handleAddPeerRequest(activity, devId, devName, devPh);
    }

    public static void renderMuses(MainActivity activity, LocalRepo localRepo) {
        updateSidebarAddButtonState(activity, true);
        MusePanelManager.renderMuses(activity, localRepo);
        applyOmniboxPillTheme(activity, R.id.layout_search_tray_muses, R.id.et_search_muses, R.id.btn_clear_search_muses);
    }

    /**
     * Takes any AppCompatActivity, but only a MainActivity gets its add button disabled.
     */
    public static void setupSettings(AppCompatActivity activity, String currentPin) {
        if (activity instanceof MainActivity) {
            updateSidebarAddButtonState((MainActivity) activity, false);
        }
        SettingsPanelManager.setupSettings(activity, currentPin);
    }

    public static void setupMiscellaneous(AppCompatActivity activity) {
        if (activity instanceof MainActivity) {
            updateSidebarAddButtonState((MainActivity) activity, false);
        }
        MiscellaneousPanelManager.setupMiscellaneous(activity);
    }

    /**
     * Unlike the other render wrappers, no search tray theme is applied here.
     */
    public static void renderCallHistory(MainActivity activity, LocalRepo localRepo) {
        updateSidebarAddButtonState(activity, true);
        CallHistoryPanelManager.renderCallHistory(activity, localRepo);
    }

    public static void refreshMiscellaneousReports(MainActivity activity, LocalRepo localRepo) {
        MiscellaneousPanelManager.refreshReports(activity, localRepo);
    }

    /**
     * Returns silently when the file is missing, the network is down, the server is in cooldown,
     * or no device ID can be found even after falling back to DeviceHelper. The compress, encode
     * and post steps run on a new thread, and the request itself is enqueued asynchronously.
     */
    public static void uploadProfileToServer(Context context, File photoFile, String devId) {
        if (context == null || photoFile == null || !photoFile.exists()) return;
        if (!NetworkHelper.isNetworkAvailable(context) || SslHelper.isServerInCooldown()) {
            return;
        }
        if (devId == null || devId.trim().isEmpty()) {
            devId = DeviceHelper.getDeviceID(context);
        }
        if (devId == null || devId.trim().isEmpty()) {
            return;
        }
        final String finalDevId = devId;
        new Thread(() -> {
            try {
                File compFile = UIManager.createProfileAvatar32k(context, photoFile, "profile_32k.jpg");
                // Falls back to the original photo when compression gives no file.
                File fileToUpload = (compFile != null && compFile.exists()) ? compFile : photoFile;
                // The buffer is sized from the file length cast to int and filled by a single read
                // call.
                byte[] bytes = new byte[(int) fileToUpload.length()];
                try (java.io.FileInputStream fis = new java.io.FileInputStream(fileToUpload)) {
                    fis.read(bytes);
                }
                String base64Image = android.util.Base64.encodeToString(bytes, android.util.Base64.NO_WRAP);
 
                // dev_id yang dikirim selalu raw static UUID
                String cleanId = getRawStaticUUID(finalDevId);
                RequestBody formBody = SecurityHelper.getSignedFormBodyBuilder(context, cleanId)
                        .add("dev_id", cleanId).add("avatar_base64", base64Image).build();
                Request request = new Request.Builder()
                        .url("https://chat-server.example/p2pchat/update_avatar_version.php").post(formBody).build();
                NetworkHelper.getSecureOkHttpClient().newCall(request).enqueue(new okhttp3.Callback() {
                    @Override public void onFailure(okhttp3.Call call, java.io.IOException e) {
                        Log.w(TAG, "Failed to upload avatar to server: " + e.getMessage());
                    }
                    // OkHttp calls onResponse for every HTTP response whatever its status code;
                    // only transport errors reach onFailure.
                    @Override public void onResponse(okhttp3.Call call, okhttp3.Response response) throws java.io.IOException {
                        response.close();
                        // Once the server responds, increment local version immediately
                        LocalRepo repo = LocalRepo.getInstance(context);
                        int currentVer = repo.getLocalAvatarVersion(cleanId);
                        // Raises the stored version by exactly one, for example 3 to 4, for the
                        // clean ID.
                        repo.updateLocalAvatarVersion(cleanId, currentVer + 1);

                        // Notify all contacts with SYS_PEER_CHANGE_AVATAR: direct P2P on the same subnet, relay batch otherwise
                        java.util.ArrayList<HashMap<String, String>> friends = repo.getAllContacts();
                        if (friends != null) {
                            String myLocalIp = NetworkHelper.getLocalIpAddress();
                            java.util.ArrayList<String> relayFriends = new java.util.ArrayList<>();
                            // Each contact with a cached local IP on the same subnet gets a direct
                            // P2P message; all others are gathered into one relay batch. Example:
                            // three contacts with one on the subnet gives one direct send and one
                            // batch of two IDs.
                            for (HashMap<String, String> map : friends) {
                                String fId = map.get("id");
                                // Contacts without an "id" entry are skipped, and so receive
                                // neither a direct nor a relayed notice.
                                if (fId == null) continue;
                                String cleanTarget = SecurityHelper.getRawStaticUUID(fId);
                                String targetLocalIp = NetworkHelper.peerLocalIpCache.get(cleanTarget);
                                if (targetLocalIp != null && !targetLocalIp.isEmpty() && NetworkHelper.isSameLocalSubnet(myLocalIp, targetLocalIp)) {
                                    NetworkHelper.sendDirectP2PMsg(context, targetLocalIp, NetworkHelper.DIRECT_PORT, fId, "SYS_PEER_CHANGE_AVATAR", base64Image, null, -1L);
                                } else {
                                    relayFriends.add(fId);
                                }
                            }
                            if (!relayFriends.isEmpty()) {
                                NetworkHelper.sendBatchSystemMsgAES(context, relayFriends, "SYS_PEER_CHANGE_AVATAR", base64Image, -1L);
                            }
                        }
                    }
                });
            } catch (Exception e) {
                // Ignore - non-fatal
            }
        }).start();
    }

    /**
     * Fetches another device's avatar and writes it to avatar_<id>.jpg in the files directory,
     * replacing any earlier copy. The ImageView is updated only when ctx is an Activity and the
     * file decodes; ctx itself is kept for runOnUiThread while the worker uses the application
     * context.
     */
    public static void downloadAvatar(Context ctx, String targetDevId, android.widget.ImageView targetIv) {
        if (ctx == null || targetDevId == null || targetDevId.trim().isEmpty()) return;
        
        // Abaikan group ID; avatar grup tidak diunduh dari server
        if (targetDevId.toUpperCase().startsWith("GRP_")) return;
        
        if (!NetworkHelper.isNetworkAvailable(ctx) || SslHelper.isServerInCooldown()) {
            return;
        }

        // Lowercased and trimmed, so IDs that differ only in case or surrounding spaces share one
        // file and one cache key.
        final String rawTargetId = getRawStaticUUID(targetDevId).toLowerCase().trim();
        final Context appCtx = ctx.getApplicationContext();

        // Submit task to the shared avatar download executor
        avatarDownloadExecutor.submit(() -> {
            try {
                String myDevId = DeviceHelper.getDeviceID(appCtx);
                // Sends an empty ID when the device ID is null.
                final String safeMyDevId = myDevId != null ? getRawStaticUUID(myDevId) : "";
                
                RequestBody formBody = SecurityHelper.getSignedFormBodyBuilder(appCtx, safeMyDevId).add("dev_id", safeMyDevId).add("target_id", rawTargetId).build();
                Request request = new Request.Builder().url("https://chat-server.example/p2pchat/get_avatar.php").post(formBody).build();
                
                // The call is synchronous here because it already runs on a pool thread;
                // try-with-resources closes the response on every path.
                try (Response response = NetworkHelper.getSecureOkHttpClient().newCall(request).execute()) {
                if (response.isSuccessful() && response.body() != null) {
                    String resStr = response.body().string().trim();
                    response.close();
                    
                    // Bodies that do not start with "{", and any status other than SUCCESS in any
                    // case, end the task without writing a file.
                    if (resStr.startsWith("{")) {
                        JSONObject obj = new JSONObject(resStr);
                        if ("SUCCESS".equalsIgnoreCase(obj.optString("status"))) {
                            String b64 = obj.optString("avatar_base64", "");
                            if (!b64.isEmpty()) {
                                byte[] imgBytes = android.util.Base64.decode(b64, android.util.Base64.NO_WRAP);
                                File dest = new File(appCtx.getFilesDir(), "avatar_" + rawTargetId + ".jpg");
                                
                                try (java.io.FileOutputStream fos = new java.io.FileOutputStream(dest)) {
                                    fos.write(imgBytes);
                                    fos.flush();
                                }
                                // The cached avatar for this key is invalidated only after the new
                                // file is written, so the next load reads the fresh image.
                                UIManager.invalidateAvatarCache("avatar_" + rawTargetId);
                                
                                if (targetIv != null && ctx instanceof android.app.Activity) {
                                    Bitmap rawBmp = android.graphics.BitmapFactory.decodeFile(dest.getAbsolutePath());
                                    if (rawBmp != null) {
                                        // The circular crop is made on the worker thread; only
                                        // setImageBitmap runs on the UI thread.
                                        Bitmap circ = UIManager.getCircularBitmap(rawBmp);
                                        ((android.app.Activity) ctx).runOnUiThread(() -> {
                                            targetIv.setImageBitmap(circ);
                                        });
                                    }
                                }
                            }
                        }
                    }
                }
                }
            } catch (Exception e) {
                // Ignore - non-fatal
            }
        });
    }

    /**
     * A 1000 px corner radius fully rounds both ends of any view shorter than 2000 px. The dark
     * variant is a translucent slate fill, the light one a translucent grey.
     */
    public static android.graphics.drawable.Drawable getPillInputBg(Context ctx, boolean isDark) {

        float density = ctx.getResources().getDisplayMetrics().density;
        android.graphics.drawable.GradientDrawable gd = new android.graphics.drawable.GradientDrawable();
        gd.setShape(android.graphics.drawable.GradientDrawable.RECTANGLE);
        gd.setCornerRadius(1000f); // Pill shape
        if (isDark) {
            gd.setColor(android.graphics.Color.parseColor("#991E293B")); // 60% Dark Slate
            gd.setStroke((int)(1.2f * density), android.graphics.Color.parseColor("#33FFFFFF")); // Translucent White Stroke
        } else {
            gd.setColor(android.graphics.Color.parseColor("#AD626262")); // 68% Grey
            gd.setStroke((int)(1.2f * density), android.graphics.Color.parseColor("#33E2E8F0")); // Soft Slate stroke
        }
        return gd;
    }

    /**
     * The fills are reversed from getPillInputBg: dark mode gets the lighter fill, and light mode
     * gets a fully opaque stroke.
     */
    public static android.graphics.drawable.Drawable getPillSidebarTrayBg(Context ctx, boolean isDark) {
        float density = ctx.getResources().getDisplayMetrics().density;
        android.graphics.drawable.GradientDrawable gd = new android.graphics.drawable.GradientDrawable();
        gd.setShape(android.graphics.drawable.GradientDrawable.RECTANGLE);
        gd.setCornerRadius(1000f); // Pill shape
        if (isDark) {
            gd.setColor(android.graphics.Color.parseColor("#ADDADADA")); // Light translucent for dark
            gd.setStroke((int)(1.2f * density), android.graphics.Color.parseColor("#33E2E8F0")); // Soft light slate stroke
        } else {
            gd.setColor(android.graphics.Color.parseColor("#ADC9C9C9"));
            gd.setStroke((int)(1.2f * density), android.graphics.Color.parseColor("#E2E8F0")); // Soft Slate stroke
        }
        return gd;
    }
}
