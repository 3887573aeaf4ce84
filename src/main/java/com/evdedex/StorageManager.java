/*
 * Builds the storage-management screens as a chain of dialogs. The first dialog lists each
 * conversation that has downloaded media, with its file count and size. Picking one starts a
 * background thread that fills a shared thumbnail cache, then opens a grid of that conversation's
 * files with category tabs and multi-select delete. A long press in the grid opens a tray for one
 * file: info, open, forward, delete and share, each with an icon drawn in code. The repository is
 * the record of what exists, so every delete path reloads the media list from it before redrawing
 * the grid.
 */
package com.evdedex;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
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
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.LruCache;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Every member is static and instances hold no state. The only state shared between dialogs and
 * threads is the thumbnail executor and the thumbnail cache below.
 */
public class StorageManager {
    private static final String TAG = "StorageManager";
    /**
     * Icon tint used by every tray item except delete.
     */
    private static final int BLUE_COLOR = Color.parseColor("#0070F3");
    /**
     * Used both for the delete icon's strokes and for the delete item's label text, so the two
     * always match.
     */
    private static final int DANGER_RED_COLOR = Color.parseColor("#EF4444");

    // Background executor and LRU cache for storage thumbnails
    private static final ExecutorService thumbExecutor = Executors.newFixedThreadPool(2);
    private static final int maxCacheMemory = Math.max(1024 * 1024 * 2, (int) (Runtime.getRuntime().maxMemory() / 16));
    /**
     * sizeOf is not overridden, so the capacity of 30 counts entries, not bytes: at most 30
     * thumbnails are kept, keyed by path, and the least recently used is dropped first. LruCache
     * synchronizes its own methods, so the pre-warm thread, the executor threads and the UI thread
     * can share this one instance.
     */
    private static final LruCache<String, Bitmap> thumbCache = new LruCache<String, Bitmap>(30) {
        @Override
        protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
            // Removed entries are not recycled, because a grid cell may still draw one or a
            // decoded result may still be posted to a view. They are freed by the garbage
            // collector once nothing references them.
        }
    };

    // --- Vector Drawables Helper Methods ---

    public static Drawable getFileInfoVectorDrawable(Context ctx, int iconColor) {
        // Density is read once when the drawable is created, so the stroke widths and corner radii
        // below are in dp and the lines keep the same thickness on every screen density.
        final float density = ctx.getResources().getDisplayMetrics().density;
        return new Drawable() {
            @Override
            public void draw(Canvas canvas) {
                Rect b = getBounds();
                // Bounds are zero-sized until a view calls setBounds; drawing then is skipped
                // instead of producing a degenerate shape.
                if (b.width() <= 0 || b.height() <= 0) return;
                float cx = b.exactCenterX();
                float cy = b.exactCenterY();
                // The glyph fills 85% of the bounds. At 24dp and density 3 the bounds are 72px, so
                // w = 61.2 and the page outline below is 0.7 × 61.2 ≈ 42.8px wide.
                float w = b.width() * 0.85f;
                float h = b.height() * 0.85f;

                Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
                p.setColor(iconColor);
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(2f * density);

                // Page outline centred on the bounds, spanning 70% of w horizontally and 90% of h
                // vertically.
                RectF rect = new RectF(cx - w * 0.35f, cy - h * 0.45f, cx + w * 0.35f, cy + h * 0.45f);
                canvas.drawRoundRect(rect, 3f * density, 3f * density, p);
                canvas.drawLine(cx - w * 0.2f, cy - h * 0.2f, cx + w * 0.2f, cy - h * 0.2f, p);
                canvas.drawLine(cx - w * 0.2f, cy, cx + w * 0.2f, cy, p);
                // The third text line stops at +0.05w instead of +0.2w, so the last line of the
                // page looks shorter than the two above it.
                canvas.drawLine(cx - w * 0.2f, cy + h * 0.2f, cx + w * 0.05f, cy + h * 0.2f, p);
            }
            // Alpha and colour filters are ignored: the colour is fixed by iconColor when the
            // drawable is built, and a tint on the ImageView has no effect.
            @Override public void setAlpha(int alpha) {}
            @Override public void setColorFilter(ColorFilter filter) {}
            // Reported as translucent because only the glyph's strokes are painted and the rest of
            // the bounds stays transparent.
            @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
        };
    }

    public static Drawable getPlayOpenVectorDrawable(Context ctx, int iconColor) {
        final float density = ctx.getResources().getDisplayMetrics().density;
        return new Drawable() {
            @Override
            public void draw(Canvas canvas) {
                Rect b = getBounds();
                if (b.width() <= 0 || b.height() <= 0) return;
                float cx = b.exactCenterX();
                float cy = b.exactCenterY();
                // The triangle is scaled from the width alone, so a non-square bounds box keeps
                // the glyph's proportions. With 72px bounds, size = 50.4: the triangle runs from
                // cx − 15.1 to cx + 22.7 and spans ±22.7px vertically.
                float size = b.width() * 0.7f;

                Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
                p.setColor(iconColor);
                p.setStyle(Paint.Style.FILL);

                Path path = new Path();
                path.moveTo(cx - size * 0.3f, cy - size * 0.45f);
                // The tip points right at the vertical centre, and close() adds the back edge
                // before the fill.
                path.lineTo(cx + size * 0.45f, cy);
                path.lineTo(cx - size * 0.3f, cy + size * 0.45f);
                path.close();
                canvas.drawPath(path, p);
            }
            @Override public void setAlpha(int alpha) {}
            @Override public void setColorFilter(ColorFilter filter) {}
            @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
        };
    }

    public static Drawable getForwardVectorDrawable(Context ctx, int iconColor) {
        final float density = ctx.getResources().getDisplayMetrics().density;
        return new Drawable() {
            @Override
            public void draw(Canvas canvas) {
                Rect b = getBounds();
                if (b.width() <= 0 || b.height() <= 0) return;
                float cx = b.exactCenterX();
                float cy = b.exactCenterY();
                // Every coordinate, vertical ones included, is scaled from the width, so the arrow
                // keeps its shape in non-square bounds.
                float w = b.width() * 0.85f;

                Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
                p.setColor(iconColor);
                p.setStyle(Paint.Style.STROKE);
                // Round caps and joins give the open curve and the chevron soft ends instead of
                // square stubs.
                p.setStrokeWidth(2.5f * density);
                p.setStrokeCap(Paint.Cap.ROUND);
                p.setStrokeJoin(Paint.Join.ROUND);

                Path curve = new Path();
                // The curve rises from the lower left and ends at (cx + 0.15w, cy − 0.1w), just
                // behind the chevron's tip.
                curve.moveTo(cx - w * 0.35f, cy + w * 0.3f);
                curve.quadTo(cx - w * 0.15f, cy - w * 0.1f, cx + w * 0.15f, cy - w * 0.1f);
                canvas.drawPath(curve, p);

                // The chevron is an open path with its tip at (cx + 0.25w, cy − 0.1w), level with
                // the curve's end, so the pair reads as one arrow pointing right.
                Path arrow = new Path();
                arrow.moveTo(cx + w * 0.05f, cy - w * 0.25f);
                arrow.lineTo(cx + w * 0.25f, cy - w * 0.1f);
                arrow.lineTo(cx + w * 0.05f, cy + w * 0.05f);
                canvas.drawPath(arrow, p);
            }
            @Override public void setAlpha(int alpha) {}
            @Override public void setColorFilter(ColorFilter filter) {}
            @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
        };
    }

    public static Drawable getDeleteVectorDrawable(Context ctx, int iconColor) {
        final float density = ctx.getResources().getDisplayMetrics().density;
        return new Drawable() {
            @Override
            public void draw(Canvas canvas) {
                Rect b = getBounds();
                if (b.width() <= 0 || b.height() <= 0) return;
                float cx = b.exactCenterX();
                float cy = b.exactCenterY();
                float w = b.width() * 0.8f;
                float h = b.height() * 0.8f;

                Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
                p.setColor(iconColor);
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(2f * density);
                p.setStrokeCap(Paint.Cap.ROUND);

                // Lid line across the top of the bin, 70% of w wide.
                canvas.drawLine(cx - w * 0.35f, cy - h * 0.3f, cx + w * 0.35f, cy - h * 0.3f, p);
                // These three segments draw the lid handle as a small bracket rising from the lid
                // line to −0.42h.
                canvas.drawLine(cx - w * 0.15f, cy - h * 0.3f, cx - w * 0.15f, cy - h * 0.42f, p);
                canvas.drawLine(cx - w * 0.15f, cy - h * 0.42f, cx + w * 0.15f, cy - h * 0.42f, p);
                canvas.drawLine(cx + w * 0.15f, cy - h * 0.42f, cx + w * 0.15f, cy - h * 0.3f, p);

                // The bin body is a trapezoid, wider at the top, that is never closed. Its open
                // top side lies under the lid line, so no double stroke is drawn there.
                Path binPath = new Path();
                binPath.moveTo(cx - w * 0.28f, cy - h * 0.25f);
                binPath.lineTo(cx - w * 0.22f, cy + h * 0.4f);
                binPath.lineTo(cx + w * 0.22f, cy + h * 0.4f);
                binPath.lineTo(cx + w * 0.28f, cy - h * 0.25f);
                canvas.drawPath(binPath, p);

                // Two ribs inside the body, symmetric about the centre.
                canvas.drawLine(cx - w * 0.08f, cy - h * 0.15f, cx - w * 0.08f, cy + h * 0.3f, p);
                canvas.drawLine(cx + w * 0.08f, cy - h * 0.15f, cx + w * 0.08f, cy + h * 0.3f, p);
            }
            @Override public void setAlpha(int alpha) {}
            @Override public void setColorFilter(ColorFilter filter) {}
            @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
        };
    }

    public static Drawable getShareVectorDrawable(Context ctx, int iconColor) {
        final float density = ctx.getResources().getDisplayMetrics().density;
        return new Drawable() {
            @Override
            public void draw(Canvas canvas) {
                Rect b = getBounds();
                if (b.width() <= 0 || b.height() <= 0) return;
                float cx = b.exactCenterX();
                float cy = b.exactCenterY();
                float w = b.width() * 0.75f;

                Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
                p.setColor(iconColor);

                // Node radius in dp, so the share nodes keep the same physical size on every
                // screen.
                float r = 3.5f * density;
                float x1 = cx - w * 0.35f;
                float x2 = cx + w * 0.35f;
                float y1 = cy - w * 0.3f;
                float y2 = cy;
                float y3 = cy + w * 0.3f;

                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(2.2f * density);
                // The connector lines are stroked first and the filled circles drawn after them,
                // so each circle covers the ends of the lines at its node.
                canvas.drawLine(x1, y2, x2, y1, p);
                canvas.drawLine(x1, y2, x2, y3, p);

                p.setStyle(Paint.Style.FILL);
                canvas.drawCircle(x1, y2, r, p);
                canvas.drawCircle(x2, y1, r, p);
                canvas.drawCircle(x2, y3, r, p);
            }
            @Override public void setAlpha(int alpha) {}
            @Override public void setColorFilter(ColorFilter filter) {}
            @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
        };
    }

    // --- Core Manage Storage Methods ---

    private static Dialog showLoadingMediaDialog(Context ctx) {
        // Returns null for a null context, and the one caller checks for null before dismissing.
        if (ctx == null) return null;
        Dialog d = new Dialog(ctx);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Neither back nor an outside touch can close this dialog; it stays until the caller
        // dismisses it once the background work ends.
        d.setCancelable(false);
        d.setCanceledOnTouchOutside(false);

        // The theme flag is read from shared preferences on every call, so a theme change applies
        // to the next dialog that opens.
        final boolean isDark = ctx.getSharedPreferences("ThemePrefs", Context.MODE_PRIVATE).getBoolean("isDark", false);
        final float density = ctx.getResources().getDisplayMetrics().density;

        LinearLayout layout = new LinearLayout(ctx);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setPadding((int)(30 * density), (int)(32 * density), (int)(30 * density), (int)(32 * density));
        layout.setBackground(AppPanels.getFlatGlass(ctx, isDark));

        ImageView ivIcon = new ImageView(ctx);
        ivIcon.setImageDrawable(GlassDialog.getCustomProgrammaticInfoIcon(ctx));
        LinearLayout.LayoutParams icLp = new LinearLayout.LayoutParams((int)(68 * density), (int)(68 * density));
        icLp.bottomMargin = (int)(16 * density);
        ivIcon.setLayoutParams(icLp);
        layout.addView(ivIcon);

        TextView tvMsg = new TextView(ctx);
        tvMsg.setText("Reading media files, please wait...");
        tvMsg.setTextColor(isDark ? Color.WHITE : Color.parseColor("#0F172A"));
        tvMsg.setTextSize(15);
        tvMsg.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        tvMsg.setGravity(Gravity.CENTER);
        layout.addView(tvMsg);

        d.setContentView(layout);
        if (d.getWindow() != null) {
            d.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            // The window is sized after setContentView, at 82% of the screen width with height
            // wrapping the content.
            d.getWindow().setLayout((int)(ctx.getResources().getDisplayMetrics().widthPixels * 0.82), WindowManager.LayoutParams.WRAP_CONTENT);
        }
        // A failure to show, for example while the activity is going away, is swallowed, and the
        // dialog is still returned so the caller's later dismiss has an object to act on.
        try { d.show(); } catch (Throwable ignored) {}
        return d;
    }

    /**
     * Shows the conversation picker. It looks up names and avatars synchronously for every row
     * before the dialog appears, and hands off to the grid through a loading dialog and a worker
     * thread.
     */
    public static void showStorageConversationListDialog(AppCompatActivity activity, LocalRepo localRepo) {
        // Nothing is built when the activity is finishing, since showing a dialog on it would
        // fail.
        if (activity == null || activity.isFinishing()) return;

        final Dialog d = new Dialog(activity);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setCancelable(true);
        d.setCanceledOnTouchOutside(true);

        final boolean isDark = activity.getSharedPreferences("ThemePrefs", Context.MODE_PRIVATE).getBoolean("isDark", false);
        final float density = activity.getResources().getDisplayMetrics().density;

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding((int)(18 * density), (int)(20 * density), (int)(18 * density), (int)(20 * density));
        root.setBackground(AppPanels.getFlatGlass(activity, isDark));

        TextView tvTitle = new TextView(activity);
        tvTitle.setText("Manage Storage");
        tvTitle.setTextSize(18);
        tvTitle.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        tvTitle.setTextColor(isDark ? Color.WHITE : Color.parseColor("#0F172A"));
        tvTitle.setGravity(Gravity.CENTER);
        root.addView(tvTitle);

        TextView tvSub = new TextView(activity);
        tvSub.setText("Select a chat or group to view downloaded media:");
        tvSub.setTextSize(12);
        tvSub.setTextColor(ThemeHelper.getDialogBodyTextColor(isDark));
        tvSub.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams subLp = new LinearLayout.LayoutParams(-1, -2);
        subLp.topMargin = (int)(4 * density);
        subLp.bottomMargin = (int)(12 * density);
        tvSub.setLayoutParams(subLp);
        root.addView(tvSub);

        // Each usage map comes from the repository with "peer_id", "file_count" and "total_bytes";
        // the adapter below depends on those keys and their types.
        final ArrayList<HashMap<String, Object>> storageUsage = localRepo.getMediaStorageUsagePerConversation();
        
        final ArrayList<HashMap<String, Object>> masterList = new ArrayList<>();
        for (HashMap<String, Object> item : storageUsage) {
            String pId = (String) item.get("peer_id");
            // Rows without a peer id are dropped, so they never reach the adapter or the click
            // handler.
            if (pId == null) continue;
            
            // Groups are told apart by a case-insensitive "GRP_" prefix: both "grp_x" and "GRP_x"
            // count as groups.
            boolean isGroup = pId.toUpperCase().startsWith("GRP_");
            // Fallback labels, kept when the repository has no group or contact record for the id.
            String displayName = isGroup ? "Group Chat" : "Peer Friend";
            String avatarPath = null;
            
            if (isGroup) {
                HashMap<String, String> gInfo = localRepo.getGroupById(pId);
                if (gInfo != null) {
                    displayName = GroupManager.sanitizeDisplayText(gInfo.get("name"));
                    avatarPath = gInfo.get("avatar_path");
                }
            } else {
                HashMap<String, String> cInfo = localRepo.getContactById(pId);
                if (cInfo != null) {
                    // Contact names are stored encrypted and are decrypted before sanitizing;
                    // group names are sanitized as stored.
                    displayName = GroupManager.sanitizeDisplayText(SecurityHelper.decrypt(cInfo.get("name")));
                }
            }
            
            // The extra keys are written into the repository's own maps, not copies, so the
            // adapter and click handler read everything from one map per row.
            item.put("display_name", displayName);
            item.put("is_group", isGroup);
            item.put("avatar_path", avatarPath);
            masterList.add(item);
        }

        // The adapter and the click handler both index this copy, so their positions always agree.
        final ArrayList<HashMap<String, Object>> displayedList = new ArrayList<>(masterList);

        final ListView lv = new ListView(activity);
        lv.setDivider(new ColorDrawable(Color.parseColor(isDark ? "#1AFFFFFF" : "#1A000000")));
        lv.setDividerHeight((int)(1 * density));
        
        BaseAdapter adapter = new BaseAdapter() {
            @Override
            public int getCount() { return displayedList.size(); }

            @Override
            public Object getItem(int i) { return displayedList.get(i); }

            @Override
            public long getItemId(int i) { return i; }

            @Override
            public View getView(int pos, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    // Rows reuse the contact-list item layout. Every view looked up below is
                    // null-checked, so the layout may omit any of them.
                    convertView = activity.getLayoutInflater().inflate(R.layout.item_contact, parent, false);
                }
                HashMap<String, Object> item = displayedList.get(pos);
                TextView nameView = convertView.findViewById(R.id.tv_contact_name);
                TextView phoneView = convertView.findViewById(R.id.tv_contact_phone);
                ImageView ivAvatar = convertView.findViewById(R.id.iv_avatar);
                ImageView badgeView = convertView.findViewById(R.id.tv_badge_new);

                String name = (String) item.get("display_name");
                boolean isGroup = (boolean) item.get("is_group");
                String pId = (String) item.get("peer_id");
                // These unboxing casts require file_count to be stored as an Integer and
                // total_bytes as a Long.
                int fileCount = (int) item.get("file_count");
                long bytes = (long) item.get("total_bytes");
                // Bytes are converted with 1024-based units: 5,242,880 bytes with 12 files shows
                // "12 files • 5.00 MB".
                double mb = bytes / (1024.0 * 1024.0);
                
                String usageStr = String.format(Locale.US, "%d files \u2022 %.2f MB", fileCount, mb);

                if (nameView != null) {
                    nameView.setText(name);
                    nameView.setTextColor(isDark ? Color.WHITE : Color.parseColor("#0F172A"));
                    nameView.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
                }
                if (phoneView != null) {
                    phoneView.setText(usageStr);
                    phoneView.setTextColor(ThemeHelper.getDialogBodyTextColor(isDark));
                    phoneView.setTextSize(12);
                }
                
                // The badge is set on every bind, including to GONE, because a recycled row may
                // still show the previous row's group badge.
                if (badgeView != null) {
                    if (isGroup) {
                        badgeView.setVisibility(View.VISIBLE);
                        badgeView.setImageDrawable(GroupManager.getGroupBadgeLetterG(activity));
                    } else {
                        badgeView.setVisibility(View.GONE);
                    }
                }
                
                if (ivAvatar != null) {
                    if (isGroup) {
                        String aPath = (String) item.get("avatar_path");
                        File f = null;
                        if (aPath != null && !aPath.isEmpty()) {
                            f = new File(aPath);
                        }
                        // A group avatar is shown only when its file exists, is non-empty and
                        // decodes. Every other case falls back to the default group image, so a
                        // recycled row never keeps a stale avatar.
                        if (f != null && f.exists() && f.length() > 0) {
                            Bitmap bmp = BitmapFactory.decodeFile(f.getAbsolutePath());
                            if (bmp != null) {
                                ivAvatar.setImageBitmap(UIManager.getCircularBitmap(bmp));
                            } else {
                                ivAvatar.setImageResource(R.drawable.ic_group_default_avatar);
                            }
                        } else {
                            ivAvatar.setImageResource(R.drawable.ic_group_default_avatar);
                        }
                    } else {
                        // A contact avatar is found by naming convention: "avatar_" plus the
                        // lower-cased raw id plus ".jpg" in the app's files directory.
                        String rawId = SecurityHelper.getRawStaticUUID(pId).toLowerCase();
                        File dest = new File(activity.getFilesDir(), "avatar_" + rawId + ".jpg");
                        if (dest.exists() && dest.length() > 0) {
                            Bitmap bmp = BitmapFactory.decodeFile(dest.getAbsolutePath());
                            if (bmp != null) {
                                ivAvatar.setImageBitmap(UIManager.getCircularBitmap(bmp));
                            } else {
                                ivAvatar.setImageResource(android.R.drawable.sym_def_app_icon);
                            }
                        } else {
                            ivAvatar.setImageResource(android.R.drawable.sym_def_app_icon);
                        }
                    }
                    // The border colour marks groups and contacts differently. The padding keeps
                    // the circular bitmap inside the border.
                    ivAvatar.setBackground(ThemeHelper.getDynamicGlowingBorder(activity, Color.parseColor(isGroup ? "#005BDB" : "#10B981")));
                    ivAvatar.setPadding((int)(2.5f * density), (int)(2.5f * density), (int)(2.5f * density), (int)(2.5f * density));
                }

                return convertView;
            }
        };
        lv.setAdapter(adapter);

        // With no rows, an empty-state message is added in place of the list, and the list is
        // never attached to the layout.
        if (displayedList.isEmpty()) {
            TextView tvEmpty = new TextView(activity);
            tvEmpty.setText("No downloaded media found yet.");
            tvEmpty.setTextColor(Color.GRAY);
            tvEmpty.setTextSize(14);
            tvEmpty.setGravity(Gravity.CENTER);
            tvEmpty.setPadding(0, (int)(30 * density), 0, (int)(30 * density));
            root.addView(tvEmpty);
        } else {
            // The list gets a fixed height of 320dp, so a long list scrolls inside the dialog
            // instead of growing it.
            LinearLayout.LayoutParams listLp = new LinearLayout.LayoutParams(-1, (int)(320 * density));
            root.addView(lv, listLp);
        }

        // A pick closes the picker, shows the loading dialog and starts a worker thread. The
        // thread queries the media and pre-decodes image and video thumbnails into the shared
        // cache, so the grid's first cells can be filled from memory.
        lv.setOnItemClickListener((parent, view, pos, id) -> {
            // Guards the index against the list, which is the same copy the adapter counted.
            if (pos >= displayedList.size()) return;
            HashMap<String, Object> chosen = displayedList.get(pos);
            String pId = (String) chosen.get("peer_id");
            String dName = (String) chosen.get("display_name");
            boolean isGroup = (boolean) chosen.get("is_group");
            d.dismiss();
            
            final Dialog loadingDialog = showLoadingMediaDialog(activity);
            new Thread(() -> {
                // The media query runs off the UI thread. The same list is passed to the grid so
                // the repository is not queried a second time.
                ArrayList<HashMap<String, Object>> mediaList = localRepo.getDownloadedMediaForPeer(pId);
                for (HashMap<String, Object> map : mediaList) {
                    String path = (String) map.get("file_path");
                    if (path == null) continue;
                    File f = new File(path);
                    // Missing or zero-length files get no thumbnail attempt, but they stay in
                    // mediaList and are still passed to the grid.
                    if (!f.exists() || f.length() <= 0) continue;
                    
                    String ext = path.toLowerCase();
                    // The pre-warm matches only these extensions. GIF is not in the list, so GIF
                    // cells decode on first display in the grid.
                    boolean isVid = ext.endsWith(".mp4") || ext.endsWith(".3gp") || ext.endsWith(".mkv") || ext.endsWith(".webm");
                    boolean isImg = ext.endsWith(".jpg") || ext.endsWith(".jpeg") || ext.endsWith(".png") || ext.endsWith(".bmp") || ext.endsWith(".webp");
                    if (isImg || isVid) {
                        generateAndCacheStorageThumbnail(f, isVid);
                    }
                }
                final boolean isGroupFinal = isGroup;
                // The dialogs must be touched on the main thread, so the loading dialog is
                // dismissed and the grid opened there.
                activity.runOnUiThread(() -> {
                    if (loadingDialog != null) {
                        try { loadingDialog.dismiss(); } catch (Throwable ignored) {}
                    }
                    StorageManager.showStorageMediaGridDialog(activity, localRepo, pId, dName, isGroupFinal, mediaList);
                });
            }).start();
        });

        Button btnClose = new Button(activity);
        btnClose.setText("Close");
        btnClose.setTextColor(Color.WHITE);
        btnClose.setBackground(GlassDialog.get3DBlueButtonDrawable(activity, isDark));
        LinearLayout.LayoutParams closeLp = new LinearLayout.LayoutParams((int)(130 * density), (int)(44 * density));
        closeLp.gravity = Gravity.CENTER_HORIZONTAL;
        closeLp.topMargin = (int)(12 * density);
        btnClose.setLayoutParams(closeLp);
        btnClose.setOnClickListener(v -> d.dismiss());
        root.addView(btnClose);

        d.setContentView(root);
        if (d.getWindow() != null) {
            d.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            d.getWindow().setLayout((int)(activity.getResources().getDisplayMetrics().widthPixels * 0.90), WindowManager.LayoutParams.WRAP_CONTENT);
        }
        d.show();
    }

    /**
     * Convenience overload that queries the media list on the caller's thread and then delegates
     * to the full overload.
     */
    public static void showStorageMediaGridDialog(AppCompatActivity activity, LocalRepo localRepo, String peerId, String peerDisplayName, boolean isGroup) {
        ArrayList<HashMap<String, Object>> mediaList = localRepo.getDownloadedMediaForPeer(peerId);
        showStorageMediaGridDialog(activity, localRepo, peerId, peerDisplayName, isGroup, mediaList);
    }

    /**
     * Builds the grid dialog for one conversation. allMedia is the full set, mediaList is the
     * filtered view the adapter reads, and selectedIds holds the ids of checked files.
     */
    public static void showStorageMediaGridDialog(AppCompatActivity activity, LocalRepo localRepo, String peerId, String peerDisplayName, boolean isGroup, ArrayList<HashMap<String, Object>> initialMediaList) {
        if (activity == null || activity.isFinishing()) return;

        final Dialog d = new Dialog(activity);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setCancelable(true);
        final boolean isDark = activity.getSharedPreferences("ThemePrefs", Context.MODE_PRIVATE).getBoolean("isDark", false);
        final float density = activity.getResources().getDisplayMetrics().density;
        final DisplayMetrics dm = activity.getResources().getDisplayMetrics();

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding((int)(14 * density), (int)(16 * density), (int)(14 * density), (int)(16 * density));
        root.setBackground(AppPanels.getFlatGlass(activity, isDark));

        TextView tvTitle = new TextView(activity);
        tvTitle.setText(peerDisplayName + " Media");
        tvTitle.setTextSize(17);
        tvTitle.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        tvTitle.setTextColor(isDark ? Color.WHITE : Color.parseColor("#0F172A"));
        tvTitle.setGravity(Gravity.CENTER);
        root.addView(tvTitle);

        // A private copy of the caller's list, later refilled from the repository after deletes
        // without touching the caller's list.
        final ArrayList<HashMap<String, Object>> allMedia = new ArrayList<>(initialMediaList);
        final ArrayList<HashMap<String, Object>> mediaList = new ArrayList<>();
        final Set<Long> selectedIds = new HashSet<>();
        // One-element holders let listeners built early, such as the tab clicks and cell
        // checkboxes, call runnables that are only defined further down.
        final Runnable[] refreshRef = new Runnable[1];
        final Runnable[] selectionUiRef = new Runnable[1];

        // Index into both tabTitles and tabCategories, which must stay the same length and in the
        // same order.
        final int[] activeTab = {0};
        final String[] tabTitles = {"All", "Image", "PNG", "GIF", "Video", "Audio", "Document"};
        // Category ids as returned by MediaPickerHelper.getFileTabCategory; -1 shows everything
        final int[] tabCategories = {-1, 0, 2, 1, 3, 4, 5};
        final TextView[] tabViews = new TextView[tabTitles.length];

        HorizontalScrollView tabScroll = new HorizontalScrollView(activity);
        tabScroll.setHorizontalScrollBarEnabled(false);
        LinearLayout tabRow = new LinearLayout(activity);
        tabRow.setOrientation(LinearLayout.HORIZONTAL);
        tabScroll.addView(tabRow);
        LinearLayout.LayoutParams tabScrollLp = new LinearLayout.LayoutParams(-1, -2);
        tabScrollLp.topMargin = (int)(10 * density);
        root.addView(tabScroll, tabScrollLp);

        for (int i = 0; i < tabTitles.length; i++) {
            final int idx = i;
            TextView tab = new TextView(activity);
            tab.setText(tabTitles[i]);
            tab.setTextSize(13);
            tab.setGravity(Gravity.CENTER);
            tab.setPadding((int)(12 * density), (int)(7 * density), (int)(12 * density), (int)(7 * density));
            LinearLayout.LayoutParams tabLp = new LinearLayout.LayoutParams(-2, -2);
            tabLp.rightMargin = (int)(6 * density);
            tab.setLayoutParams(tabLp);
            // Switching tabs clears the selection, so Delete never removes files the new tab does
            // not show.
            tab.setOnClickListener(v -> {
                activeTab[0] = idx;
                selectedIds.clear();
                if (refreshRef[0] != null) refreshRef[0].run();
            });
            tabViews[i] = tab;
            tabRow.addView(tab);
        }

        final GridView grid = new GridView(activity);
        // Three stretched columns; cell size is set explicitly below so the cells stay square.
        grid.setNumColumns(3);
        grid.setVerticalSpacing((int)(8 * density));
        grid.setHorizontalSpacing((int)(8 * density));
        grid.setGravity(Gravity.CENTER);
        grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        
        // Horizontal room taken by the root's 14dp padding on each side plus two 8dp column gaps.
        int totalMarginPx = (int)(14 * 2 * density) + (int)(8 * 2 * density);
        // Each cell gets a third of the remaining width, with an 80dp floor. At 1080px and density
        // 3: 84 + 48 = 132, (1080 − 132) / 3 = 316, and max(240, 316) = 316px.
        int itemDimPx = Math.max((int)(80 * density), (dm.widthPixels - totalMarginPx) / 3);
        final int itemSizePx = itemDimPx;

        final BaseAdapter gridAdapter = new BaseAdapter() {
            @Override
            public int getCount() { return mediaList.size(); }

            @Override
            public Object getItem(int i) { return mediaList.get(i); }

            @Override
            public long getItemId(int i) { return i; }

            @Override
            public View getView(int pos, View convertView, ViewGroup parent) {
                FrameLayout cell;
                ImageView ivThumb;
                TextView tvSizeBadge;
                CheckBox chkSelect;
                ImageView ivPlayBadge;
                View overlaySelected;
                // A new cell is built only when there is no view to recycle. The child views are
                // stored in the tag so a recycled cell skips building and lookup.
                if (convertView == null) {
                    cell = new FrameLayout(activity);
                    AbsListView.LayoutParams lp = new AbsListView.LayoutParams(itemSizePx, itemSizePx);
                    cell.setLayoutParams(lp);
                    GradientDrawable border = new GradientDrawable();
                    border.setShape(GradientDrawable.RECTANGLE);
                    border.setCornerRadius(8f * density);
                    border.setColor(Color.parseColor("#26000000"));
                    cell.setBackground(border);

                    ivThumb = new ImageView(activity);
                    ivThumb.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
                    ivThumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    cell.addView(ivThumb);

                    overlaySelected = new View(activity);
                    overlaySelected.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
                    overlaySelected.setVisibility(View.GONE);
                    cell.addView(overlaySelected);

                    tvSizeBadge = new TextView(activity);
                    tvSizeBadge.setTextColor(Color.WHITE);
                    tvSizeBadge.setTextSize(10);
                    tvSizeBadge.setTypeface(Typeface.DEFAULT_BOLD);
                    tvSizeBadge.setGravity(Gravity.CENTER);
                    tvSizeBadge.setPadding((int)(6 * density), (int)(2 * density), (int)(6 * density), (int)(2 * density));
                    GradientDrawable badgeBg = new GradientDrawable();
                    badgeBg.setShape(GradientDrawable.RECTANGLE);
                    badgeBg.setCornerRadius(4f * density);
                    badgeBg.setColor(Color.parseColor("#B3000000"));
                    tvSizeBadge.setBackground(badgeBg);
                    FrameLayout.LayoutParams badgeLp = new FrameLayout.LayoutParams(-2, -2);
                    badgeLp.gravity = Gravity.BOTTOM | Gravity.END;
                    badgeLp.setMargins(0, 0, (int)(4 * density), (int)(4 * density));
                    tvSizeBadge.setLayoutParams(badgeLp);
                    cell.addView(tvSizeBadge);

                    ivPlayBadge = new ImageView(activity);
                    int playSize = (int)(30 * density);
                    FrameLayout.LayoutParams playLp = new FrameLayout.LayoutParams(playSize, playSize);
                    playLp.gravity = Gravity.CENTER;
                    ivPlayBadge.setLayoutParams(playLp);
                    ivPlayBadge.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    ivPlayBadge.setImageResource(android.R.drawable.ic_media_play);
                    ivPlayBadge.setColorFilter(Color.WHITE);
                    GradientDrawable playBg = new GradientDrawable();
                    playBg.setShape(GradientDrawable.OVAL);
                    playBg.setColor(Color.parseColor("#B3000000"));
                    ivPlayBadge.setBackground(playBg);
                    int pp = (int)(7 * density);
                    ivPlayBadge.setPadding(pp, pp, pp, pp);
                    cell.addView(ivPlayBadge);

                    chkSelect = new CheckBox(activity);
                    chkSelect.setClickable(true);
                    chkSelect.setFocusable(false);
                    FrameLayout.LayoutParams chkLp = new FrameLayout.LayoutParams(-2, -2);
                    chkLp.gravity = Gravity.TOP | Gravity.END;
                    chkSelect.setLayoutParams(chkLp);
                    cell.addView(chkSelect);

                    // The array order here must match the indices read back when a cell is
                    // recycled.
                    cell.setTag(new Object[]{ivThumb, tvSizeBadge, chkSelect, ivPlayBadge, overlaySelected});
                } else {
                    cell = (FrameLayout) convertView;
                    Object[] tag = (Object[]) cell.getTag();
                    ivThumb = (ImageView) tag[0];
                    tvSizeBadge = (TextView) tag[1];
                    chkSelect = (CheckBox) tag[2];
                    ivPlayBadge = (ImageView) tag[3];
                    overlaySelected = (View) tag[4];
                }

                HashMap<String, Object> media = mediaList.get(pos);
                String path = (String) media.get("file_path");
                // file_size and id must be stored as Longs for these casts, and ids are later
                // compared as Long objects in selectedIds.
                long sizeBytes = (long) media.get("file_size");
                long mediaId = (long) media.get("id");

                // The extension is the lower-cased text after the last dot, for example
                // "/x/photo.JPG" gives "jpg". It is empty when the path has no dot or is null, and
                // then every type test below is false.
                String ext = "";
                if (path != null && path.contains(".")) {
                    ext = path.substring(path.lastIndexOf(".") + 1).toLowerCase();
                }

                double mb = sizeBytes / (1024.0 * 1024.0);
                // Sizes of 0.1 Mb (104,858 bytes) and up show one decimal in Mb: 3,500,000 bytes
                // shows "3.3 Mb". Smaller files show whole KB, truncated: 50,000 bytes shows "48
                // KB".
                if (mb >= 0.1) {
                    tvSizeBadge.setText(String.format(Locale.US, "%.1f Mb", mb));
                } else {
                    long kb = sizeBytes / 1024L;
                    tvSizeBadge.setText(kb + " KB");
                }

                boolean isImg = ext.endsWith("jpg") || ext.endsWith("jpeg") || ext.endsWith("png") || ext.endsWith("bmp") || ext.endsWith("webp") || ext.endsWith("gif");
                boolean isVid = ext.endsWith("mp4") || ext.endsWith("3gp") || ext.endsWith("mkv") || ext.endsWith("webm");
                boolean isAud = ext.endsWith("mp3") || ext.endsWith("wav") || ext.endsWith("m4a") || ext.endsWith("flac");

                // A recycled cell may still carry the previous item's background and tag. Clearing
                // the tag means a thumbnail decode still running for the old path will not be
                // applied to this cell.
                ivThumb.setBackgroundColor(Color.TRANSPARENT);
                ivThumb.setTag(null);
                if (isImg) {
                    ivThumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    // Images and videos get cropped thumbnails loaded off the UI thread; audio
                    // gets a plain dark tile and other files a generic icon.
                    loadAsyncStorageThumbnail(path, ivThumb, false);
                } else if (isVid) {
                    ivThumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    loadAsyncStorageThumbnail(path, ivThumb, true);
                } else if (isAud) {
                    ivThumb.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    ivThumb.setImageDrawable(null);
                    ivThumb.setBackgroundColor(Color.parseColor("#1F2937"));
                } else {
                    ivThumb.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    ivThumb.setImageResource(android.R.drawable.ic_menu_save);
                }

                // The play badge marks both video and audio, the two types that are played instead
                // of viewed.
                ivPlayBadge.setVisibility((isVid || isAud) ? View.VISIBLE : View.GONE);

                final long selectId = mediaId;
                boolean selected = selectedIds.contains(selectId);
                chkSelect.setVisibility(View.VISIBLE);
                chkSelect.setChecked(selected);
                if (selected) {
                    GradientDrawable selOverlay = new GradientDrawable();
                    selOverlay.setShape(GradientDrawable.RECTANGLE);
                    selOverlay.setCornerRadius(8f * density);
                    selOverlay.setColor(Color.parseColor("#800070F3"));
                    overlaySelected.setBackground(selOverlay);
                    overlaySelected.setVisibility(View.VISIBLE);
                } else {
                    overlaySelected.setVisibility(View.GONE);
                }
                // The listener is set again on every bind so it captures this cell's current id.
                // remove() returns false when the id was absent, which turns one call into a
                // toggle.
                chkSelect.setOnClickListener(vChk -> {
                    if (!selectedIds.remove(selectId)) {
                        selectedIds.add(selectId);
                    }
                    // Redraws all cells so the overlay and checkbox follow the new selection, then
                    // updates the buttons.
                    notifyDataSetChanged();
                    if (selectionUiRef[0] != null) selectionUiRef[0].run();
                });

                return cell;
            }
        };

        final TextView tvEmpty = new TextView(activity);
        tvEmpty.setText("No files in this category.");
        tvEmpty.setTextColor(Color.GRAY);
        tvEmpty.setTextSize(14);
        tvEmpty.setGravity(Gravity.CENTER);
        tvEmpty.setPadding(0, (int)(40 * density), 0, (int)(40 * density));
        // Hidden at first; refreshGrid swaps it with the grid whenever the current tab has no
        // files.
        tvEmpty.setVisibility(View.GONE);
        root.addView(tvEmpty);

        // The grid has a fixed height of 380dp and scrolls inside the dialog.
        LinearLayout.LayoutParams gridLp = new LinearLayout.LayoutParams(-1, (int)(380 * density));
        gridLp.topMargin = (int)(12 * density);
        gridLp.bottomMargin = (int)(12 * density);
        root.addView(grid, gridLp);
        grid.setAdapter(gridAdapter);

        LinearLayout btnRow = new LinearLayout(activity);
        btnRow.setOrientation(LinearLayout.HORIZONTAL);
        btnRow.setGravity(Gravity.CENTER);
        root.addView(btnRow);

        final Button btnSelectToggle = new Button(activity);
        btnSelectToggle.setText("Select All");
        btnSelectToggle.setTextColor(Color.WHITE);
        btnSelectToggle.setTextSize(13);
        btnSelectToggle.setBackground(GlassDialog.get3DBlueButtonDrawable(activity, isDark));
        LinearLayout.LayoutParams selToggleLp = new LinearLayout.LayoutParams(0, (int)(44 * density), 1f);
        selToggleLp.rightMargin = (int)(8 * density);
        btnSelectToggle.setLayoutParams(selToggleLp);
        btnRow.addView(btnSelectToggle);

        final Button btnDeleteSelected = new Button(activity);
        btnDeleteSelected.setText("Delete");
        btnDeleteSelected.setTextColor(Color.WHITE);
        btnDeleteSelected.setTextSize(13);
        btnDeleteSelected.setBackground(GlassDialog.getFlatPillButtonDrawable(activity, Color.parseColor("#EF4444"), Color.parseColor("#B91C1C")));
        // Hidden until at least one file is selected; updateSelectionUi controls it.
        btnDeleteSelected.setVisibility(View.GONE);
        LinearLayout.LayoutParams deleteLp = new LinearLayout.LayoutParams(0, (int)(44 * density), 1f);
        deleteLp.rightMargin = (int)(8 * density);
        btnDeleteSelected.setLayoutParams(deleteLp);
        btnRow.addView(btnDeleteSelected);

        Button btnCloseGrid = new Button(activity);
        btnCloseGrid.setText("Close");
        btnCloseGrid.setTextColor(Color.WHITE);
        btnCloseGrid.setTextSize(13);
        btnCloseGrid.setBackground(GlassDialog.get3DBlueButtonDrawable(activity, isDark));
        LinearLayout.LayoutParams closeLp = new LinearLayout.LayoutParams(0, (int)(44 * density), 1f);
        btnCloseGrid.setLayoutParams(closeLp);
        btnCloseGrid.setOnClickListener(v -> d.dismiss());
        btnRow.addView(btnCloseGrid);

        // Recomputes the controls from the current state. With 5 visible files and 5 selected ids
        // the toggle reads "Unselect"; with none selected Delete is hidden. It also repaints every
        // tab so only the active one is highlighted.
        final Runnable updateSelectionUi = () -> {
            boolean allSelected = !mediaList.isEmpty() && selectedIds.size() >= mediaList.size();
            btnSelectToggle.setText(allSelected ? "Unselect" : "Select All");
            btnDeleteSelected.setVisibility(selectedIds.isEmpty() ? View.GONE : View.VISIBLE);
            for (int tabIndex = 0; tabIndex < tabViews.length; tabIndex++) {
                boolean active = tabIndex == activeTab[0];
                GradientDrawable tabBg = new GradientDrawable();
                tabBg.setShape(GradientDrawable.RECTANGLE);
                tabBg.setCornerRadius(14f * density);
                tabBg.setColor(Color.parseColor(active ? "#005BDB" : "#22000000"));
                tabViews[tabIndex].setBackground(tabBg);
                tabViews[tabIndex].setTextColor(active ? Color.WHITE : Color.parseColor(isDark ? "#E2E8F0" : "#334155"));
            }
        };
        // This must be stored before refreshGrid first runs, because refreshGrid calls it without
        // a null check.
        selectionUiRef[0] = updateSelectionUi;

        // Rebuilds mediaList from allMedia for the active tab. Category -1 keeps every file; other
        // tabs keep files whose category from MediaPickerHelper equals the tab's id, and files
        // with a null path are dropped.
        final Runnable refreshGrid = () -> {
            mediaList.clear();
            int cat = tabCategories[activeTab[0]];
            for (HashMap<String, Object> media : allMedia) {
                String path = (String) media.get("file_path");
                if (cat == -1) {
                    mediaList.add(media);
                } else if (path != null && MediaPickerHelper.getFileTabCategory(new File(path)) == cat) {
                    mediaList.add(media);
                }
            }
            gridAdapter.notifyDataSetChanged();
            boolean empty = mediaList.isEmpty();
            tvEmpty.setVisibility(empty ? View.VISIBLE : View.GONE);
            grid.setVisibility(empty ? View.GONE : View.VISIBLE);
            selectionUiRef[0].run();
        };
        refreshRef[0] = refreshGrid;

        // If every visible file is selected, this clears the selection; otherwise it selects the
        // id of every visible file. The size comparison works because switching tabs clears
        // selectedIds, so they can only hold ids of visible files.
        btnSelectToggle.setOnClickListener(v -> {
            if (mediaList.isEmpty()) return;
            boolean allSelected = selectedIds.size() >= mediaList.size();
            selectedIds.clear();
            if (!allSelected) {
                for (HashMap<String, Object> map : mediaList) selectedIds.add((long) map.get("id"));
            }
            gridAdapter.notifyDataSetChanged();
            selectionUiRef[0].run();
        });

        // Deletes after confirmation. Each selected id is matched against allMedia, its file is
        // deleted if present, and its repository record is removed. allMedia is then reloaded from
        // the repository so the grid shows what is actually stored.
        btnDeleteSelected.setOnClickListener(v -> {
            if (selectedIds.isEmpty()) return;
            int count = selectedIds.size();
            String confirmMsg = "Delete " + count + " selected file(s) from device storage?";
            GlassDialog.showConfirmation(activity, "Delete Files", confirmMsg, "Cancel", "Delete", (yes, input) -> {
                if (!yes) return;
                // Iterates over a copy of the selection, so the set is not changed during the
                // loop.
                for (Long id : new ArrayList<>(selectedIds)) {
                    for (HashMap<String, Object> media : allMedia) {
                        // Long.equals matches only another Long, so ids stored as any other type
                        // are never found and nothing is deleted for them.
                        if (id.equals(media.get("id"))) {
                            String path = (String) media.get("file_path");
                            if (path != null) {
                                File f = new File(path);
                                if (f.exists()) f.delete();
                            }
                            // The record is removed even when the file was already gone, so stale
                            // entries are cleaned up as well.
                            localRepo.deleteDownloadedMediaRecord(id, path);
                            break;
                        }
                    }
                }
                selectedIds.clear();
                allMedia.clear();
                allMedia.addAll(localRepo.getDownloadedMediaForPeer(peerId));
                refreshRef[0].run();
                GlassDialog.showTransientInfo(activity, "Selected files deleted.");
            });
        });

        // A tap toggles selection instead of opening the file; opening goes through the long-press
        // tray.
        grid.setOnItemClickListener((parent, view, pos, id) -> {
            if (pos >= mediaList.size()) return;
            long mediaId = (long) mediaList.get(pos).get("id");
            if (!selectedIds.remove(mediaId)) {
                selectedIds.add(mediaId);
            }
            gridAdapter.notifyDataSetChanged();
            selectionUiRef[0].run();
        });

        // A long press opens the option tray for that file. Its callback runs only after a delete
        // there, dropping the id from the selection and reloading from the repository. Returning
        // true consumes the press so the tap handler does not also toggle the cell.
        grid.setOnItemLongClickListener((parent, view, pos, id) -> {
            if (pos >= mediaList.size()) return false;
            HashMap<String, Object> media = mediaList.get(pos);
            long mediaId = (long) media.get("id");
            showStorageOptionTrayDialog(activity, localRepo, media, () -> {
                selectedIds.remove(mediaId);
                allMedia.clear();
                allMedia.addAll(localRepo.getDownloadedMediaForPeer(peerId));
                refreshRef[0].run();
            });
            return true;
        });

        // The first fill runs before show, so the dialog opens with the "All" tab already
        // populated and highlighted.
        refreshRef[0].run();

        d.setContentView(root);
        if (d.getWindow() != null) {
            d.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            d.getWindow().setLayout((int)(dm.widthPixels * 0.94), WindowManager.LayoutParams.WRAP_CONTENT);
        }
        d.show();
    }

    // Thumbnail loaders
    private static Bitmap generateAndCacheStorageThumbnail(File file, boolean isVideo) {
        // Cache key is the absolute path. A cached bitmap is returned only if it has not been
        // recycled elsewhere.
        String path = file.getAbsolutePath();
        Bitmap cached = thumbCache.get(path);
        if (cached != null && !cached.isRecycled()) return cached;

        Bitmap bmp = null;
        try {
            if (isVideo) {
                // Videos use the platform's smallest thumbnail kind taken from a frame of the
                // file.
                bmp = ThumbnailUtils.createVideoThumbnail(path, android.provider.MediaStore.Images.Thumbnails.MICRO_KIND);
            } else {
                BitmapFactory.Options opts = new BitmapFactory.Options();
                // The first decode reads only the image size, so the sample size can be chosen
                // before any pixels are allocated. A file that is not a readable image leaves the
                // width and height at zero and is skipped.
                opts.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(path, opts);
                if (opts.outWidth > 0 && opts.outHeight > 0) {
                    // Downsampled toward a 140×140 target, and RGB_565 uses 2 bytes per pixel
                    // instead of 4, since grid thumbnails need no alpha.
                    opts.inSampleSize = UIManager.calculateInSampleSize(opts, 140, 140);
                    opts.inJustDecodeBounds = false;
                    opts.inPreferredConfig = Bitmap.Config.RGB_565;
                    bmp = BitmapFactory.decodeFile(path, opts);
                }
            }
            if (bmp != null) {
                thumbCache.put(path, bmp);
            }
        } catch (Throwable ignored) {}
        return bmp;
    }

    /**
     * Tags the view with the path it should show. A cache hit is applied at once; a miss shows a
     * placeholder and decodes on the executor.
     */
    private static void loadAsyncStorageThumbnail(String path, ImageView ivThumb, boolean isVideo) {
        ivThumb.setTag(path);
        Bitmap cached = thumbCache.get(path);
        if (cached != null && !cached.isRecycled()) {
            ivThumb.setImageBitmap(cached);
            return;
        }

        ivThumb.setImageDrawable(new ColorDrawable(Color.parseColor("#334B5563")));
        ivThumb.setTag(path);

        // Decoding runs on the two-thread pool, never on the UI thread.
        thumbExecutor.submit(() -> {
            File f = new File(path);
            // For a missing file nothing is posted and the placeholder stays.
            if (!f.exists()) return;
            Bitmap bmp = generateAndCacheStorageThumbnail(f, isVideo);
            if (bmp != null) {
                // The result is applied on the main thread only if the view's tag still equals
                // this path. A recycled view may have been re-bound to another file, or cleared,
                // while the decode ran.
                new Handler(Looper.getMainLooper()).post(() -> {
                    Object tag = ivThumb.getTag();
                    if (tag != null && tag.equals(path)) {
                        ivThumb.setImageBitmap(bmp);
                    }
                });
            }
        });
    }

    // --- Storage option tray for a single media file ---
    public static void showStorageOptionTrayDialog(AppCompatActivity activity, LocalRepo localRepo, HashMap<String, Object> media, Runnable onMediaDeleted) {
        // Shows the actions for one file; each action dismisses the tray before running.
        if (activity == null || activity.isFinishing()) return;

        final Dialog d = new Dialog(activity);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setCancelable(true);
        d.setCanceledOnTouchOutside(true);

        final boolean isDark = activity.getSharedPreferences("ThemePrefs", Context.MODE_PRIVATE).getBoolean("isDark", false);
        final float density = activity.getResources().getDisplayMetrics().density;

        LinearLayout tray = new LinearLayout(activity);
        tray.setOrientation(LinearLayout.VERTICAL);
        tray.setPadding((int)(18 * density), (int)(20 * density), (int)(18 * density), (int)(20 * density));
        tray.setBackground(AppPanels.getFlatGlass(activity, isDark));

        TextView tvTitle = new TextView(activity);
        tvTitle.setText("Storage Option");
        tvTitle.setTextSize(17);
        tvTitle.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        tvTitle.setTextColor(isDark ? Color.WHITE : Color.parseColor("#0F172A"));
        tvTitle.setGravity(Gravity.CENTER_HORIZONTAL);
        tvTitle.setPadding(0, 0, 0, (int)(14 * density));
        tray.addView(tvTitle);

        // Reads the media map's fields up front; id and file_size must be Longs.
        long mediaId = (long) media.get("id");
        String fileName = (String) media.get("file_name");
        String filePath = (String) media.get("file_path");
        String fileType = (String) media.get("file_type");
        long fileSize = (long) media.get("file_size");
        String downloadedAt = (String) media.get("downloaded_at");

        // The file is null when the record has no path; open, forward and share each check for
        // that themselves.
        File file = filePath != null ? new File(filePath) : null;

        int itemHeight = (int)(52 * density);
        int iconSize = (int)(24 * density);
        LinearLayout.LayoutParams itemLp = new LinearLayout.LayoutParams(-1, itemHeight);
        itemLp.bottomMargin = (int)(8 * density);

        // All items share one LayoutParams object. That is safe here because nothing changes it
        // after this point.
        LinearLayout btnInfo = createStorageMenuItem(activity, "File Info", getFileInfoVectorDrawable(activity, BLUE_COLOR), isDark, itemLp, iconSize, false);
        tray.addView(btnInfo);
        btnInfo.setOnClickListener(v -> {
            d.dismiss();
            showFileInfoDialog(activity, fileName, fileSize, downloadedAt, filePath);
        });

        LinearLayout btnOpen = createStorageMenuItem(activity, "Play / Open", getPlayOpenVectorDrawable(activity, BLUE_COLOR), isDark, itemLp, iconSize, false);
        tray.addView(btnOpen);
        btnOpen.setOnClickListener(v -> {
            d.dismiss();
            openMediaFile(activity, file, fileType);
        });

        LinearLayout btnForward = createStorageMenuItem(activity, "Forward", getForwardVectorDrawable(activity, BLUE_COLOR), isDark, itemLp, iconSize, false);
        tray.addView(btnForward);
        btnForward.setOnClickListener(v -> {
            d.dismiss();
            forwardMediaFile(activity, localRepo, file, fileType);
        });

        LinearLayout btnDelete = createStorageMenuItem(activity, "Delete", getDeleteVectorDrawable(activity, DANGER_RED_COLOR), isDark, itemLp, iconSize, true);
        tray.addView(btnDelete);
        btnDelete.setOnClickListener(v -> {
            d.dismiss();
            // The deletion callback is passed on, so the grid reloads only after a confirmed
            // delete.
            showDeleteConfirmationDialog(activity, localRepo, mediaId, filePath, onMediaDeleted);
        });

        LinearLayout btnShare = createStorageMenuItem(activity, "Share", getShareVectorDrawable(activity, BLUE_COLOR), isDark, itemLp, iconSize, false);
        tray.addView(btnShare);
        btnShare.setOnClickListener(v -> {
            d.dismiss();
            shareFileExternally(activity, file);
        });

        d.setContentView(tray);
        if (d.getWindow() != null) {
            d.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            d.getWindow().setLayout((int)(activity.getResources().getDisplayMetrics().widthPixels * 0.82), WindowManager.LayoutParams.WRAP_CONTENT);
        }
        d.show();
    }

    /**
     * Builds one tray row: an icon then a bold label. Danger rows get red text. Padding here is in
     * raw pixels, not dp.
     */
    private static LinearLayout createStorageMenuItem(Context ctx, String title, Drawable iconDrawable, boolean isDark, LinearLayout.LayoutParams lp, int iconSize, boolean isDanger) {
        LinearLayout item = new LinearLayout(ctx);
        item.setOrientation(LinearLayout.HORIZONTAL);
        item.setGravity(Gravity.CENTER_VERTICAL);
        item.setPadding(20, 10, 20, 10);
        item.setBackground(AppPanels.getShadowGlassMenuBg(ctx, isDark));
        item.setLayoutParams(lp);

        ImageView iv = new ImageView(ctx);
        iv.setImageDrawable(iconDrawable);
        LinearLayout.LayoutParams lpIv = new LinearLayout.LayoutParams(iconSize, iconSize);
        item.addView(iv, lpIv);

        TextView tv = new TextView(ctx);
        tv.setText(title);
        tv.setTextColor(isDanger ? DANGER_RED_COLOR : (isDark ? Color.WHITE : Color.parseColor("#1F2937")));
        tv.setTextSize(14);
        tv.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        tv.setPadding(20, 0, 0, 0);
        item.addView(tv);

        return item;
    }

    private static void showFileInfoDialog(AppCompatActivity activity, String fileName, long fileSize, String downloadedAt, String filePath) {
        // Both units use 1024: 1,572,864 bytes formats as "1.50 Mb (1536 KB)", with KB truncated.
        double mb = fileSize / (1024.0 * 1024.0);
        long kb = fileSize / 1024L;
        String sizeFormatted = String.format(Locale.US, "%.2f Mb (%d KB)", mb, kb);

        String dateFormatted = downloadedAt;
        try {
            // The stored timestamp is parsed as UTC and shown in the device's time zone and
            // locale. If downloadedAt is null or in another format, the raw string is shown
            // unchanged.
            SimpleDateFormat srcSdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            srcSdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date parsedDate = srcSdf.parse(downloadedAt);
            SimpleDateFormat destSdf = new SimpleDateFormat("HH:mm, d MMMM yyyy", Locale.getDefault());
            destSdf.setTimeZone(TimeZone.getDefault());
            dateFormatted = destSdf.format(parsedDate);
        } catch (Exception ignored) {}

        // The text uses HTML tags for bold labels and line breaks, and the file path is the last
        // entry.
        String infoMsg = "<b>File Name:</b><br/>" + fileName + "<br/><br/>"
                + "<b>File Size:</b><br/>" + sizeFormatted + "<br/><br/>"
                + "<b>Downloaded At:</b><br/>" + dateFormatted + "<br/><br/>"
                + "<b>Storage Path:</b><br/>" + filePath;

        GlassDialog.show(activity, "File Info", infoMsg, null, false, true, (yes, input) -> {});
    }

    private static void openMediaFile(AppCompatActivity activity, File file, String fileType) {
        // A missing file, or one under 1024 bytes, is reported as unusable and not opened.
        if (file == null || !file.exists() || file.length() < 1024) {
            GlassDialog.showTransientInfo(activity, "File does not exist or is corrupted.");
            return;
        }
        // Routes by extension on the file name: images to the full-screen preview, videos and
        // audio to the mini players, everything else to the document opener. Audio also matches
        // aac and ogg here, which the grid's audio test does not.
        String ext = file.getName().toLowerCase();
        boolean isImg = ext.endsWith("jpg") || ext.endsWith("jpeg") || ext.endsWith("png") || ext.endsWith("bmp") || ext.endsWith("webp") || ext.endsWith("gif");
        boolean isVid = ext.endsWith("mp4") || ext.endsWith("3gp") || ext.endsWith("mkv") || ext.endsWith("webm");
        boolean isAud = ext.endsWith("mp3") || ext.endsWith("wav") || ext.endsWith("m4a") || ext.endsWith("flac") || ext.endsWith("aac") || ext.endsWith("ogg");

        if (isImg) {
            UIManager.showFullScreenImagePreviewDialog(activity, file);
        } else if (isVid) {
            UIManager.showMiniVideoPlayerDialog(activity, file, null, null);
        } else if (isAud) {
            UIManager.showMiniAudioPlayerDialog(activity, file);
        } else {
            ChatHistoryHelper.openDocumentFile(activity, file);
        }
    }

    /**
     * Only a null file is rejected here; existence and size are not checked before the forward.
     */
    private static void forwardMediaFile(AppCompatActivity activity, LocalRepo repo, File file, String fileType) {
        if (file == null) {
            GlassDialog.showTransientInfo(activity, "File does not exist or is corrupted.");
            return;
        }
        String myDeviceId = DeviceHelper.getDeviceID(activity);
        // Records without a type are forwarded as "DOCUMENT".
        String typeName = fileType != null ? fileType : "DOCUMENT";
        ChatForwardManager.handleForwardAction(activity, repo, myDeviceId, typeName, file.getName(), file.getAbsolutePath());
    }

    private static void showDeleteConfirmationDialog(AppCompatActivity activity, LocalRepo localRepo, long mediaId, String filePath, Runnable onDeleted) {
        Dialog d = new Dialog(activity);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Back cannot dismiss it; only the two buttons close it.
        d.setCancelable(false);
        boolean isDark = activity.getSharedPreferences("ThemePrefs", Context.MODE_PRIVATE).getBoolean("isDark", false);
        float density = activity.getResources().getDisplayMetrics().density;

        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding((int)(20 * density), (int)(25 * density), (int)(20 * density), (int)(25 * density));
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.setBackground(AppPanels.getFlatGlass(activity, isDark));

        ImageView ivAlert = new ImageView(activity);
        LinearLayout.LayoutParams alertLp = new LinearLayout.LayoutParams((int)(75 * density), (int)(75 * density));
        alertLp.bottomMargin = (int)(15 * density);
        ivAlert.setLayoutParams(alertLp);
        ivAlert.setImageDrawable(GlassDialog.getCustomRedInfoIcon(activity));
        layout.addView(ivAlert);

        TextView title = new TextView(activity);
        title.setText("Delete File");
        title.setTextSize(18);
        title.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        title.setTextColor(isDark ? Color.WHITE : Color.parseColor("#0F172A"));
        title.setGravity(Gravity.CENTER);
        layout.addView(title);

        TextView msg = new TextView(activity);
        msg.setText("Are you sure you want to permanently delete this file from your device? It will also be removed from storage records.");
        msg.setTextSize(14);
        msg.setGravity(Gravity.CENTER);
        msg.setTextColor(ThemeHelper.getDialogBodyTextColor(isDark));
        LinearLayout.LayoutParams msgP = new LinearLayout.LayoutParams(-1, -2);
        msgP.topMargin = (int)(10 * density);
        msgP.bottomMargin = (int)(16 * density);
        msg.setLayoutParams(msgP);
        layout.addView(msg);

        LinearLayout btnRow = new LinearLayout(activity);
        btnRow.setOrientation(LinearLayout.HORIZONTAL);
        btnRow.setGravity(Gravity.CENTER);

        int minW = (int)(110 * density);
        int minH = (int)(44 * density);

        Button btnCancel = new Button(activity);
        btnCancel.setText("Cancel");
        btnCancel.setTextColor(Color.WHITE);
        btnCancel.setBackground(GlassDialog.get3DBlueButtonDrawable(activity, isDark));
        btnCancel.setOnClickListener(v -> d.dismiss());
        LinearLayout.LayoutParams cLp = new LinearLayout.LayoutParams(minW, minH);
        cLp.rightMargin = (int)(12 * density);
        btnCancel.setLayoutParams(cLp);
        btnRow.addView(btnCancel);

        Button btnDelete = new Button(activity);
        btnDelete.setText("Delete");
        btnDelete.setTextColor(Color.WHITE);
        btnDelete.setBackground(GlassDialog.get3DBlueButtonDrawable(activity, isDark));
        btnDelete.setLayoutParams(new LinearLayout.LayoutParams(minW, minH));
        // Dismisses first, deletes the file if it exists, removes the record even when the file
        // was already gone, then notifies the user and runs the callback so the grid can reload.
        btnDelete.setOnClickListener(v -> {
            d.dismiss();
            File file = filePath != null ? new File(filePath) : null;
            if (file != null && file.exists()) {
                file.delete();
            }
            localRepo.deleteDownloadedMediaRecord(mediaId, filePath);
            GlassDialog.showTransientInfo(activity, "File deleted from device storage.");
            if (onDeleted != null) onDeleted.run();
        });
        btnRow.addView(btnDelete);

        layout.addView(btnRow);

        d.setContentView(layout);
        if (d.getWindow() != null) {
            d.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            d.getWindow().setLayout((int)(activity.getResources().getDisplayMetrics().widthPixels * 0.88), WindowManager.LayoutParams.WRAP_CONTENT);
        }
        d.show();
    }

    private static void shareFileExternally(AppCompatActivity activity, File file) {
        // Applies the same rule as opening: missing or under 1024 bytes counts as unusable.
        if (file == null || !file.exists() || file.length() < 1024) {
            GlassDialog.showTransientInfo(activity, "File does not exist or is corrupted.");
            return;
        }
        try {
            // The authority must match a FileProvider declared as the package name plus
            // ".fileprovider". A file outside that provider's configured paths makes this throw,
            // which the catch below reports.
            Uri contentUri = FileProvider.getUriForFile(
                    activity,
                    activity.getPackageName() + ".fileprovider",
                    file
            );

            String ext = "";
            String name = file.getName().toLowerCase();
            if (name.contains(".")) {
                ext = name.substring(name.lastIndexOf(".") + 1);
            }
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
            if (mimeType == null || mimeType.isEmpty()) mimeType = "*/*";

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType(mimeType);
            shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
            // Lets the receiving app read the content URI without any storage permission of its
            // own.
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            // The flag is set before the chooser starts.
            ChatActivity.isExternalIntentActive = true;
            activity.startActivity(Intent.createChooser(shareIntent, "Share file via..."));

        } catch (Exception e) {
            // Any failure is shown to the user with the exception message.
            GlassDialog.showTransientInfo(activity, "Failed to share: " + e.getMessage());
        }
    }
}
