/*
 * Builds two code-drawn dialogs, one for choosing files and one for choosing folders, plus the
 * helpers they share. showTabbedMediaPicker never lists a directory itself: it filters the
 * caller's scanned file list down to direct children of an active folder and sorts them by name
 * suffix into six tab lists on a background thread. It then shows them in a three-column grid
 * whose selection state lives in one-element arrays and sets captured by the listeners. The folder
 * button opens showFolderPickerDialog, whose callback swaps the active folder, clears the
 * selection and triggers a rebuild. Grid thumbnails go through a static two-thread pool and a
 * static 40-entry cache shared by every open picker, with view tags guarding against recycled
 * cells.
 */
package com.evdedex;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public class MediaPickerHelper {

    /**
     * The TAB_* values double as indexes into TAB_TITLES and into the six per-tab lists the picker
     * builds, so they must stay 0 through 5 in this order.
     */
    public static final int TAB_IMAGE = 0;
    public static final int TAB_GIF = 1;
    public static final int TAB_PNG = 2;
    public static final int TAB_VIDEO = 3;
    public static final int TAB_AUDIO = 4;
    public static final int TAB_DOCUMENT = 5;

    public static final String[] TAB_TITLES = {"Image", "GIF", "PNG (Sticker)", "Video", "Audio", "Document"};

    /**
     * Maps a file to a tab purely by its lower-cased, trimmed name suffix; the file's content and
     * existence are never checked. Order matters: .gif and .png are tested before the image
     * suffixes, so a PNG lands in TAB_PNG, not TAB_IMAGE. A null file and any unmatched name,
     * including one with no extension, fall to TAB_DOCUMENT. Example: "Clip.MP4" becomes
     * "clip.mp4" and returns TAB_VIDEO, while "notes.txt" returns TAB_DOCUMENT.
     */
    public static int getFileTabCategory(File f) {
        if (f == null) return TAB_DOCUMENT;
        String name = f.getName().toLowerCase().trim();
        if (name.endsWith(".gif")) return TAB_GIF;
        if (name.endsWith(".png")) return TAB_PNG;
        if (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".webp") || name.endsWith(".bmp") || name.endsWith(".heic")) return TAB_IMAGE;
        if (name.endsWith(".mp4") || name.endsWith(".3gp") || name.endsWith(".mkv") || name.endsWith(".webm") || name.endsWith(".avi") || name.endsWith(".mov")) return TAB_VIDEO;
        if (name.endsWith(".mp3") || name.endsWith(".wav") || name.endsWith(".m4a") || name.endsWith(".flac") || name.endsWith(".aac") || name.endsWith(".ogg")) return TAB_AUDIO;
        return TAB_DOCUMENT;
    }

    /**
     * Returns an outline folder icon drawn on demand from whatever bounds it is given, so it
     * scales to any size. The color and density are captured when it is created. setAlpha and
     * setColorFilter do nothing, so fading or tinting the drawable has no effect and another color
     * needs a new icon.
     */
    public static android.graphics.drawable.Drawable getFolderVectorIcon(android.content.Context ctx, int color) {
        float density = ctx.getResources().getDisplayMetrics().density;
        return new android.graphics.drawable.Drawable() {
            @Override
            public void draw(Canvas canvas) {
                android.graphics.Rect bounds = getBounds();
                // Empty bounds, for example before setBounds is called, would give a degenerate
                // path, so nothing is drawn.
                if (bounds.width() <= 0 || bounds.height() <= 0) return;
                Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
                p.setColor(color);
                p.setStyle(Paint.Style.STROKE);
                // Stroke width follows screen density, not the bounds, so the line stays about 2dp
                // thick whatever the icon's size.
                p.setStrokeWidth(density * 2.0f);
                p.setStrokeCap(Paint.Cap.ROUND);
                p.setStrokeJoin(Paint.Join.ROUND);
                // Insets are fractions of the bounds. For 100 by 100 bounds: left 12, right 88,
                // top 22, bottom 82, tab width 28, tab height 12.
                float left = bounds.left + bounds.width() * 0.12f;
                float right = bounds.right - bounds.width() * 0.12f;
                float top = bounds.top + bounds.height() * 0.22f;
                float bottom = bounds.bottom - bounds.height() * 0.18f;
                float notchW = bounds.width() * 0.28f;
                float notchH = bounds.height() * 0.12f;
                Path path = new Path();
                // Traced for 100 by 100 bounds, the outline runs from (12, 34) down to (12, 82),
                // across to (88, 82), up to (88, 34), back left to (48, 34), up the slanted tab
                // edge to (40, 22), then left to (12, 22). close joins that point back to the
                // start.
                path.moveTo(left, top + notchH);
                path.lineTo(left, bottom);
                path.lineTo(right, bottom);
                path.lineTo(right, top + notchH);
                path.lineTo(left + notchW + bounds.width() * 0.08f, top + notchH);
                path.lineTo(left + notchW, top);
                path.lineTo(left, top);
                path.close();
                canvas.drawPath(path, p);
                // The inner line sits 8 percent of the height below the tab shoulder and is inset
                // 4 percent of the width on each side; for 100 by 100 bounds it runs from (16, 42)
                // to (84, 42).
                canvas.drawLine(left + bounds.width() * 0.04f, top + notchH + bounds.height() * 0.08f, right - bounds.width() * 0.04f, top + notchH + bounds.height() * 0.08f, p);
            }
            @Override public void setAlpha(int alpha) {}
            @Override public void setColorFilter(android.graphics.ColorFilter colorFilter) {}
            @Override public int getOpacity() { return android.graphics.PixelFormat.TRANSLUCENT; }
        };
    }

    /**
     * Returns an upward arrow icon that behaves like the folder icon: it is drawn from its bounds,
     * its color is fixed at creation, and alpha and color filters are ignored.
     */
    public static android.graphics.drawable.Drawable getUpArrowVectorIcon(android.content.Context ctx, int color) {
        float density = ctx.getResources().getDisplayMetrics().density;
        return new android.graphics.drawable.Drawable() {
            @Override
            public void draw(Canvas canvas) {
                android.graphics.Rect bounds = getBounds();
                if (bounds.width() <= 0 || bounds.height() <= 0) return;
                Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
                p.setColor(color);
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(density * 2.2f);
                p.setStrokeCap(Paint.Cap.ROUND);
                p.setStrokeJoin(Paint.Join.ROUND);
                float cx = bounds.exactCenterX();
                float top = bounds.top + bounds.height() * 0.2f;
                float bottom = bounds.bottom - bounds.height() * 0.2f;
                // The head size depends on the width while the shaft depends on the height. For
                // 100 by 100 bounds the shaft runs from (50, 20) to (50, 80), and the two head
                // strokes end at (28, 42) and (72, 42).
                float arrowSize = bounds.width() * 0.22f;
                canvas.drawLine(cx, top, cx, bottom, p);
                canvas.drawLine(cx, top, cx - arrowSize, top + arrowSize, p);
                canvas.drawLine(cx, top, cx + arrowSize, top + arrowSize, p);
            }
            @Override public void setAlpha(int alpha) {}
            @Override public void setColorFilter(android.graphics.ColorFilter colorFilter) {}
            @Override public int getOpacity() { return android.graphics.PixelFormat.TRANSLUCENT; }
        };
    }

    /**
     * Receives the folder being viewed when the user presses Select; it is not called on Cancel or
     * on any other way the dialog closes.
     */
    public interface FolderPickCallback {
        void onFolderSelected(File folder);
    }

    /**
     * Shows a folder browser that moves one directory level per tap and reports the folder being
     * viewed. It returns without showing anything if the activity is null or finishing. The
     * dark-theme flag is read from the "ThemePrefs" preferences on each call.
     */
    public static void showFolderPickerDialog(final AppCompatActivity ctx, File initialFolder, final FolderPickCallback cb) {
        if (ctx == null || ctx.isFinishing()) return;

        boolean isDark = ctx.getSharedPreferences("ThemePrefs", android.content.Context.MODE_PRIVATE).getBoolean("isDark", false);
        float density = ctx.getResources().getDisplayMetrics().density;
        DisplayMetrics dm = ctx.getResources().getDisplayMetrics();

        // One-element arrays let the lambdas below reassign the folder. The start folder is
        // initialFolder only when it exists and is a directory, otherwise the external storage
        // root; if that is null or missing too, the app's private files directory is used.
        final File[] currentFolder = {initialFolder != null && initialFolder.exists() && initialFolder.isDirectory() ? initialFolder : Environment.getExternalStorageDirectory()};
        if (currentFolder[0] == null || !currentFolder[0].exists()) {
            currentFolder[0] = ctx.getFilesDir();
        }
        // reload resets this to the current folder on every navigation; the adapter compares each
        // row's path against it to choose bold text and a tinted background.
        final File[] selectedFolder = {currentFolder[0]};

        final Dialog folderDialog = new Dialog(ctx);
        folderDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Back press closes the dialog without calling the callback.
        folderDialog.setCancelable(true);

        LinearLayout root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding((int)(14 * density), (int)(16 * density), (int)(14 * density), (int)(16 * density));
        root.setBackground(AppPanels.getFlatGlass(ctx, isDark));

        TextView tvTitle = new TextView(ctx);
        tvTitle.setText("Select Folder");
        tvTitle.setTextColor(isDark ? Color.WHITE : Color.parseColor("#0F172A"));
        tvTitle.setTextSize(17);
        tvTitle.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        tvTitle.setGravity(Gravity.CENTER);
        root.addView(tvTitle);

        TextView tvPath = new TextView(ctx);
        tvPath.setTextColor(ThemeHelper.getDialogBodyTextColor(isDark));
        tvPath.setTextSize(12);
        tvPath.setSingleLine(true);
        tvPath.setEllipsize(android.text.TextUtils.TruncateAt.MIDDLE);
        tvPath.setPadding(0, (int)(4 * density), 0, (int)(10 * density));
        tvPath.setGravity(Gravity.CENTER);
        root.addView(tvPath);

        ListView folderList = new ListView(ctx);
        folderList.setDivider(null);
        folderList.setDividerHeight(0);
        // Width -1 is MATCH_PARENT; height 0 with weight 1 lets the list take the space left
        // between the path text and the button row.
        LinearLayout.LayoutParams lvLp = new LinearLayout.LayoutParams(-1, 0, 1f);
        root.addView(folderList, lvLp);

        final ArrayList<File> folders = new ArrayList<>();
        // Backed by the folders list, which reload refills in place; every position is shifted by
        // one whenever an up row is present.
        final BaseAdapter adapter = new BaseAdapter() {
            // The first row navigates to the parent folder when one exists
            private boolean hasUp() { return currentFolder[0].getParentFile() != null; }
            // hasUp is re-evaluated on every call, so the count and position mapping follow
            // currentFolder as soon as it changes. At a root, getParentFile is null and there is
            // no up row. Example: three subfolders under a non-root folder give a count of 4, and
            // position 2 maps to folders index 1.
            @Override public int getCount() { return (hasUp() ? 1 : 0) + folders.size(); }
            // The up row has no File behind it, so getItem returns null for it.
            @Override public Object getItem(int i) { return hasUp() && i == 0 ? null : folders.get(i - (hasUp() ? 1 : 0)); }
            @Override public long getItemId(int i) { return i; }
            @Override
            public View getView(int pos, View cv, android.view.ViewGroup p) {
                LinearLayout row;
                ImageView iv;
                TextView tv;
                // Rows built here carry their icon and label in a View[] tag, so the tag check
                // both recognizes a reusable row and avoids searching its children; any other
                // convertView is ignored and a new row is built.
                if (cv instanceof LinearLayout && cv.getTag() instanceof View[]) {
                    row = (LinearLayout) cv;
                    View[] tags = (View[]) cv.getTag();
                    iv = (ImageView) tags[0];
                    tv = (TextView) tags[1];
                } else {
                    row = new LinearLayout(ctx);
                    row.setOrientation(LinearLayout.HORIZONTAL);
                    row.setGravity(Gravity.CENTER_VERTICAL);
                    row.setPadding((int)(10 * density), (int)(8 * density), (int)(10 * density), (int)(8 * density));
                    iv = new ImageView(ctx);
                    LinearLayout.LayoutParams ivLp = new LinearLayout.LayoutParams((int)(28 * density), (int)(28 * density));
                    ivLp.rightMargin = (int)(10 * density);
                    iv.setLayoutParams(ivLp);
                    iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    tv = new TextView(ctx);
                    tv.setTextSize(14);
                    tv.setTextColor(isDark ? Color.WHITE : Color.parseColor("#0F172A"));
                    row.addView(iv);
                    row.addView(tv, new LinearLayout.LayoutParams(-1, -2));
                    row.setTag(new View[]{iv, tv});
                }

                // Both branches set the text, typeface, icon and background, so a recycled row
                // never keeps the up-row look or another row's highlight.
                boolean isUp = hasUp() && pos == 0;
                if (isUp) {
                    tv.setText(".. (Up)");
                    tv.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
                    iv.setImageDrawable(getUpArrowVectorIcon(ctx, isDark ? Color.WHITE : Color.parseColor("#0F172A")));
                    row.setBackgroundColor(Color.TRANSPARENT);
                } else {
                    File f = folders.get(pos - (hasUp() ? 1 : 0));
                    tv.setText(f.getName());
                    boolean isSelected = f.getAbsolutePath().equals(selectedFolder[0].getAbsolutePath());
                    tv.setTypeface(Typeface.create("sans-serif", isSelected ? Typeface.BOLD : Typeface.NORMAL));
                    // Folder icons are always drawn in black whatever the theme, while the up
                    // arrow follows the theme's text color.
                    iv.setImageDrawable(getFolderVectorIcon(ctx, Color.BLACK));
                    row.setBackgroundColor(isSelected ? (Color.parseColor(isDark ? "#330070F3" : "#1A0070F3")) : Color.TRANSPARENT);
                }
                return row;
            }
        };
        folderList.setAdapter(adapter);

        TextView tvEmpty = new TextView(ctx);
        tvEmpty.setText("No Folder inside");
        tvEmpty.setTextColor(ThemeHelper.getDialogBodyTextColor(isDark));
        tvEmpty.setTextSize(13);
        tvEmpty.setGravity(Gravity.CENTER);
        tvEmpty.setVisibility(View.GONE);
        tvEmpty.setPadding(0, (int)(18 * density), 0, (int)(18 * density));
        // The empty message shares the list's weighted slot; reload makes exactly one of the two
        // visible.
        root.addView(tvEmpty, new LinearLayout.LayoutParams(-1, 0, 1f));

        // Lists visible subfolders of the current folder, sorted by name
        Runnable reload = () -> {
            // The list is cleared first, so a folder that cannot be listed shows no entries
            // instead of the previous folder's.
            folders.clear();
            // listFiles returns null when the folder cannot be listed, in which case the folder
            // shows no subfolders.
            File[] children = currentFolder[0].listFiles();
            if (children != null) {
                for (File f : children) {
                    // Only directories are kept, and names starting with a dot are hidden.
                    // Example: children "b", "A", ".cache" and the file "x.txt" give the sorted
                    // list "A", "b".
                    if (f != null && f.isDirectory() && !f.getName().startsWith(".")) {
                        folders.add(f);
                    }
                }
                Collections.sort(folders, (a, b) -> a.getName().compareToIgnoreCase(b.getName()));
            }
            tvPath.setText(currentFolder[0].getAbsolutePath());
            selectedFolder[0] = currentFolder[0];

            boolean hasUp = currentFolder[0].getParentFile() != null;
            // The empty message appears only at a root with no subfolders; anywhere else the list
            // stays visible, because the up row alone keeps it non-empty.
            boolean showEmpty = !hasUp && folders.isEmpty();
            tvEmpty.setVisibility(showEmpty ? View.VISIBLE : View.GONE);
            folderList.setVisibility(showEmpty ? View.GONE : View.VISIBLE);
            // The notify comes after folders, the path text and selectedFolder are all updated, so
            // the list rebinds against the new folder in one pass.
            adapter.notifyDataSetChanged();
        };

        // Fills the list before the dialog is shown; the click listener below relies on folders
        // matching the rows on screen.
        reload.run();

        // Readability is checked again at tap time, so tapping an unreadable parent or subfolder
        // leaves the view where it is, with no message.
        folderList.setOnItemClickListener((ad, view, position, id) -> {
            boolean hasUp = currentFolder[0].getParentFile() != null;
            if (hasUp && position == 0) {
                File parent = currentFolder[0].getParentFile();
                if (parent != null && parent.canRead()) {
                    currentFolder[0] = parent;
                    reload.run();
                }
                return;
            }
            // Removing the up-row offset gives the folders index; with an up row, position 3 maps
            // to folders index 2.
            int idx = position - (hasUp ? 1 : 0);
            File f = folders.get(idx);
            if (f != null && f.exists() && f.isDirectory() && f.canRead()) {
                currentFolder[0] = f;
                reload.run();
            }
        });

        LinearLayout btnRow = new LinearLayout(ctx);
        btnRow.setOrientation(LinearLayout.HORIZONTAL);
        btnRow.setGravity(Gravity.CENTER);
        btnRow.setPadding(0, (int)(14 * density), 0, 0);

        final int btnH = (int)(42 * density);

        Button btnCancel = new Button(ctx);
        btnCancel.setText("Cancel");
        btnCancel.setTextColor(Color.WHITE);
        btnCancel.setTextSize(12);
        btnCancel.setBackground(GlassDialog.get3DBlueButtonDrawable(ctx, isDark));
        LinearLayout.LayoutParams cLp = new LinearLayout.LayoutParams(0, btnH, 1f);
        cLp.rightMargin = (int)(6 * density);
        btnCancel.setLayoutParams(cLp);

        Button btnSelect = new Button(ctx);
        btnSelect.setText("Select");
        btnSelect.setTextColor(Color.WHITE);
        btnSelect.setTextSize(12);
        btnSelect.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        btnSelect.setBackground(GlassDialog.get3DBlueButtonDrawable(ctx, isDark));
        btnSelect.setLayoutParams(new LinearLayout.LayoutParams(0, btnH, 1f));

        btnCancel.setOnClickListener(v -> folderDialog.dismiss());
        // The dialog is dismissed before the callback runs. The callback receives currentFolder,
        // the folder whose contents are displayed, not a tapped row.
        btnSelect.setOnClickListener(v -> {
            folderDialog.dismiss();
            if (cb != null) {
                cb.onFolderSelected(currentFolder[0]);
            }
        });

        btnRow.addView(btnCancel);
        btnRow.addView(btnSelect);
        root.addView(btnRow);

        folderDialog.setContentView(root);
        if (folderDialog.getWindow() != null) {
            folderDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // The window is sized to 92 percent of screen width and 75 percent of screen height;
            // the transparent window background lets the root's own background and padding define
            // the visible panel.
            folderDialog.getWindow().setLayout((int)(dm.widthPixels * 0.92), (int)(dm.heightPixels * 0.75));
        }
        UIManager.applyBottomPaddingForNavBar(ctx, root, (int)(16 * density));
        // Any exception from show is swallowed, so the caller gets neither a callback nor an
        // error.
        try {
            folderDialog.show();
        } catch (Exception ignored) {}
    }

    /**
     * Returns a camera icon made of a rounded body, a trapezoid bump on the body's top edge, a
     * ring lens with a filled center, and a small filled dot near the top-right corner. Like the
     * other icons, it ignores alpha and color filters.
     */
    public static android.graphics.drawable.Drawable getSelfieCameraVectorIcon(android.content.Context ctx, int color) {
        float density = ctx.getResources().getDisplayMetrics().density;
        return new android.graphics.drawable.Drawable() {
            @Override
            public void draw(Canvas canvas) {
                android.graphics.Rect bounds = getBounds();
                if (bounds.width() <= 0 || bounds.height() <= 0) return;
                float w = bounds.width();
                float h = bounds.height();
                float cx = bounds.exactCenterX();
                float cy = bounds.exactCenterY();
                float bodyW = w * 0.70f;
                float bodyH = h * 0.52f;
                Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
                p.setColor(color);
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(density * 2.2f);
                p.setStrokeCap(Paint.Cap.ROUND);
                p.setStrokeJoin(Paint.Join.ROUND);
                Paint fillP = new Paint(Paint.ANTI_ALIAS_FLAG);
                fillP.setColor(color);
                fillP.setStyle(Paint.Style.FILL);
                // The body is 70 percent of the width and 52 percent of the height, moved down 2dp
                // to leave room for the bump. For 100 by 100 bounds at density 1 it spans (15, 26)
                // to (85, 78).
                android.graphics.RectF body = new android.graphics.RectF(cx - bodyW / 2f, cy - bodyH / 2f + density * 2.0f, cx + bodyW / 2f, cy + bodyH / 2f + density * 2.0f);
                canvas.drawRoundRect(body, density * 4.0f, density * 4.0f, p);
                android.graphics.Path notch = new android.graphics.Path();
                // The bump is 35 percent of the body width and 3.5dp tall, and its top edge is
                // narrowed by 2dp on each side. For the same bounds its base runs from x 37.75 to
                // 62.25 at y 26, and its top is at y 22.5.
                float nw = bodyW * 0.35f, nh = density * 3.5f;
                notch.moveTo(cx - nw / 2f, body.top);
                notch.lineTo(cx - nw / 2f + density * 2f, body.top - nh);
                notch.lineTo(cx + nw / 2f - density * 2f, body.top - nh);
                notch.lineTo(cx + nw / 2f, body.top);
                notch.close();
                canvas.drawPath(notch, p);
                // The lens radius follows the body height; for the same bounds it is 19.76,
                // centered at (50, 52), the middle of the body.
                float lensR = bodyH * 0.38f;
                canvas.drawCircle(cx, cy + density * 2.0f, lensR, p);
                canvas.drawCircle(cx, cy + density * 2.0f, density * 2.2f, fillP);
                float dotR = density * 1.8f;
                // The dot's center is 5dp in from the body's top-right corner on both axes.
                canvas.drawCircle(body.right - density * 5.0f, body.top + density * 5.0f, dotR, fillP);
            }
            @Override public void setAlpha(int alpha) {}
            @Override public void setColorFilter(android.graphics.ColorFilter colorFilter) {}
            @Override public int getOpacity() { return android.graphics.PixelFormat.TRANSLUCENT; }
        };
    }

    /**
     * Two worker threads, shared by every picker, decode thumbnails, so at most two decodes run at
     * once and the rest of the grid's requests queue behind them. No code here shuts the pool
     * down.
     */
    private static final ExecutorService thumbExecutor = Executors.newFixedThreadPool(2);
    /**
     * The cache limit counts entries, not bytes, because sizeOf is not overridden. At most 40
     * thumbnails are kept. Removed bitmaps are not recycled here, because a grid cell may still
     * be drawing them; the garbage collector reclaims them once no view holds them.
     */
    private static final android.util.LruCache<String, Bitmap> staticThumbCache = new android.util.LruCache<String, Bitmap>(40) {
        @Override
        protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
            // Bitmaps are left to the garbage collector, since an ImageView may still show them.
        }
    };

    /**
     * Shows the main file picker. fileType picks a mode by case-insensitive name, and the mode
     * fixes the title, the tabs, which files appear and whether multi-select is allowed; an
     * unrecognized or null fileType gives the general picker with all six tabs. Files come only
     * from allScannedFiles. cb receives a list of chosen files, or null only when a backup pick is
     * cancelled.
     */
    public static void showTabbedMediaPicker(final AppCompatActivity ctx,
                                              final ArrayList<File> allScannedFiles,
                                              final String fileType,
                                              final String titleText,
                                              final boolean isMultiSelect,
                                              final UIManager.MultiFileCallback cb) {
        // Together these checks keep the dialog from being attached to an activity that is
        // finishing or already destroyed.
        if (ctx == null || ctx.isFinishing()) return;
        if (ctx.isDestroyed()) return;

        final boolean isBackupPicker = "BACKUP".equalsIgnoreCase(fileType);
        // Each flag calls equalsIgnoreCase on a constant, so a null fileType simply leaves every
        // flag false.
        final boolean isAvatarPicker = "AVATAR".equalsIgnoreCase(fileType) || "GROUP_AVATAR".equalsIgnoreCase(fileType);
        final boolean isBackgroundPicker = "BACKGROUND".equalsIgnoreCase(fileType);
        final boolean isImageEditOnly = "IMAGE_EDIT".equalsIgnoreCase(fileType);
        final boolean isVideoEditOnly = "VIDEO_EDIT".equalsIgnoreCase(fileType);
        final boolean isAudioEditOnly = "AUDIO_EDIT".equalsIgnoreCase(fileType);
        // AUDIO_EDIT counts as audio-only, so it shares the audio title, the audio tab and single
        // selection.
        final boolean isAudioOnly = "AUDIO".equalsIgnoreCase(fileType) || isAudioEditOnly;
        // "IMAGE" counts as a sticker pick, so it gets the Image, GIF and PNG tabs and single
        // selection.
        final boolean isStickerPicker = "STICKER".equalsIgnoreCase(fileType) || "IMAGE".equalsIgnoreCase(fileType);
        final boolean isMuseMedia = "MUSE_MEDIA".equalsIgnoreCase(fileType);
        final boolean isBroadcastMediaPicker = "BROADCAST_MEDIA".equalsIgnoreCase(fileType);
        final boolean isBroadcastDocumentPicker = "BROADCAST_DOCUMENT".equalsIgnoreCase(fileType);
        // Edit modes and avatar pickers hide the tab bar, so the user stays on the initial tab.
        final boolean hideTabBar = isImageEditOnly || isVideoEditOnly || isAudioEditOnly || isAvatarPicker;
        // Multi-select is turned off for backup, avatar, sticker and audio modes even when the
        // caller asks for it. The grid cells, item clicks and button row all branch on this value
        // rather than on isMultiSelect.
        final boolean effectiveMultiSelect = isMultiSelect && !isBackupPicker && !isAvatarPicker && !isStickerPicker && !isAudioOnly;

        final Dialog pickerDialog = new Dialog(ctx);
        pickerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Because the dialog is not cancelable, back press and outside taps do nothing; it closes
        // only through its own buttons or the selfie cell.
        pickerDialog.setCancelable(false);

        final boolean isDark = ctx.getSharedPreferences("ThemePrefs", android.content.Context.MODE_PRIVATE).getBoolean("isDark", false);
        final float density = ctx.getResources().getDisplayMetrics().density;
        final DisplayMetrics dm = ctx.getResources().getDisplayMetrics();

        LinearLayout root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding((int)(14 * density), (int)(16 * density), (int)(14 * density), (int)(16 * density));
        root.setBackground(AppPanels.getFlatGlass(ctx, isDark));

        // An explicit titleText wins. Otherwise the first matching mode picks the title, and the
        // edit, background, muse and broadcast modes fall through to "Select Media File".
        final String resolvedTitle = titleText != null ? titleText
                : (isBackupPicker ? "Select Vault Backup (.cmb)"
                : (isAvatarPicker ? "Choose Profile Picture"
                : (isAudioOnly ? "Select Audio File"
                : (isStickerPicker ? "Select Image / Sticker" : "Select Media File"))));

        // The picker starts on the public Downloads folder when it exists, otherwise on the
        // external storage root. Only scanned files whose parent is exactly this folder are shown,
        // not files in its subfolders.
        File defaultScanFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        final File[] activeFolder = new File[]{
                (defaultScanFolder != null && defaultScanFolder.exists()) ? defaultScanFolder : Environment.getExternalStorageDirectory()
        };

        LinearLayout titleRow = new LinearLayout(ctx);
        titleRow.setOrientation(LinearLayout.HORIZONTAL);
        titleRow.setGravity(Gravity.CENTER_VERTICAL);
        titleRow.setPadding(0, 0, 0, (int)(2 * density));

        TextView tvTitle = new TextView(ctx);
        tvTitle.setText(resolvedTitle);
        tvTitle.setTextColor(isDark ? Color.WHITE : Color.parseColor("#0F172A"));
        tvTitle.setTextSize(17);
        tvTitle.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        tvTitle.setGravity(Gravity.CENTER);

        LinearLayout.LayoutParams titleLp = new LinearLayout.LayoutParams(0, -2, 1f);
        tvTitle.setLayoutParams(titleLp);

        ImageView btnPickFolder = new ImageView(ctx);
        final int folderBtnSize = (int)(34 * density);
        LinearLayout.LayoutParams folderBtnLp = new LinearLayout.LayoutParams(folderBtnSize, folderBtnSize);
        btnPickFolder.setLayoutParams(folderBtnLp);
        btnPickFolder.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        btnPickFolder.setPadding((int)(6 * density), (int)(6 * density), (int)(6 * density), (int)(6 * density));
        btnPickFolder.setImageDrawable(getFolderVectorIcon(ctx, Color.WHITE));
        btnPickFolder.setBackground(ThemeHelper.get3DBlueCircleDrawable(ctx, isDark));

        titleRow.addView(tvTitle);
        titleRow.addView(btnPickFolder);
        root.addView(titleRow);

        final TextView tvActiveFolder = new TextView(ctx);
        tvActiveFolder.setText(activeFolder[0] != null ? activeFolder[0].getAbsolutePath() : "");
        tvActiveFolder.setTextColor(ThemeHelper.getDialogBodyTextColor(isDark));
        tvActiveFolder.setTextSize(12.5f);
        tvActiveFolder.setSingleLine(true);
        tvActiveFolder.setEllipsize(android.text.TextUtils.TruncateAt.MIDDLE);
        tvActiveFolder.setGravity(Gravity.CENTER);
        tvActiveFolder.setPadding(0, 0, 0, (int)(8 * density));
        root.addView(tvActiveFolder);

        // One list of files per tab, indexed by TAB_* constant
        final ArrayList<ArrayList<File>> categorizedLists = new ArrayList<>();
        // Six lists, one per TAB_* value. These list objects are never replaced: rebuilds clear
        // and refill them, so the adapter and the tab labels always read the current contents.
        for (int i = 0; i < 6; i++) {
            categorizedLists.add(new ArrayList<File>());
        }

        // This one-element holder lets the rebuild runnable start itself again from its UI-thread
        // completion, and lets listeners created before the runnable is assigned still reach it.
        final Runnable[] rebuildCategorizedListsRef = new Runnable[1];

        // Set while a rebuild is in flight; the rebuild runnable uses it to keep passes from
        // overlapping.
        final AtomicBoolean isRebuilding = new AtomicBoolean(false);

        // The branches are tested in order, so AUDIO_EDIT reaches the audio branch first. Every
        // mode not caught by the audio, document or video branches starts on TAB_IMAGE.
        final int initialTab;
        if (isAudioOnly) {
            initialTab = TAB_AUDIO;
        } else if (isBackupPicker || isBroadcastDocumentPicker || "DOCUMENT".equalsIgnoreCase(fileType)) {
            initialTab = TAB_DOCUMENT;
        } else if ("VIDEO".equalsIgnoreCase(fileType) || isVideoEditOnly) {
            initialTab = TAB_VIDEO;
        } else if (isStickerPicker) {
            initialTab = TAB_IMAGE;
        } else if (isBackgroundPicker) {
            initialTab = TAB_IMAGE;
        } else if (isAvatarPicker || "IMAGE".equalsIgnoreCase(fileType) || isImageEditOnly || isMuseMedia || isBroadcastMediaPicker) {
            initialTab = TAB_IMAGE;
        } else {
            initialTab = TAB_IMAGE;
        }

        // Mutable state read by the adapter and the listeners: the active tab, the paths ticked in
        // multi-select, and the single highlighted file otherwise. Selection is keyed by absolute
        // path, so it survives tab switches and the grid's recycling of cells.
        final int[] currentTab = {initialTab};
        final HashSet<String> selectedPaths = new HashSet<>();
        final File[] singleSelectedFile = {null};

        final HorizontalScrollView tabScrollView = new HorizontalScrollView(ctx);
        tabScrollView.setHorizontalScrollBarEnabled(false);
        tabScrollView.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
        if (hideTabBar) {
            tabScrollView.setVisibility(View.GONE);
        }

        final LinearLayout tabButtonsRow = new LinearLayout(ctx);
        tabButtonsRow.setOrientation(LinearLayout.HORIZONTAL);
        tabButtonsRow.setGravity(Gravity.CENTER_VERTICAL);
        tabButtonsRow.setPadding(0, 0, 0, (int)(10 * density));

        // These two lists are filled together, one entry per tab button, so index j in one matches
        // index j in the other; updateTabsUi relies on that pairing.
        final ArrayList<Button> tabButtonViews = new ArrayList<>();
        final ArrayList<Integer> availableTabIndices = new ArrayList<>();

        final GridView grid = new GridView(ctx);
        grid.setNumColumns(3);
        grid.setVerticalSpacing((int)(8 * density));
        grid.setHorizontalSpacing((int)(8 * density));
        grid.setGravity(Gravity.CENTER);
        grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);

        // The cell size comes from the full screen width minus the root's two 14dp side paddings
        // and two 8dp column gaps, split across three columns, with a floor of 95dp. Example: a
        // 1080-pixel-wide screen at density 3 gives 1080 minus 132, which is 948, and 948 divided
        // by 3 is 316. That beats the 285-pixel floor.
        final int totalMarginPx = (int)(28 * density) + (int)(16 * density);
        final int availableWidth = dm.widthPixels - totalMarginPx;
        final int itemDimPx = Math.max((int)(95 * density), availableWidth / 3);

        // Formats the last-modified time shown under .cmb backup names as day/month/year,
        // hours:minutes, in the device locale.
        final SimpleDateFormat sdfTimestamp = new SimpleDateFormat("dd/MM/yyyy, HH:mm", Locale.getDefault());

        // These holders let code written before the adapter and the tab updater exist, such as the
        // rebuild completion, reach them; both are filled before the first rebuild runs.
        final BaseAdapter[] gridAdapterRef = new BaseAdapter[1];
        final Runnable[] updateTabsUiRef = new Runnable[1];

        // Reads the current tab's list on every call, so switching tabs needs only a change to
        // currentTab and a notify.
        final BaseAdapter gridAdapter = new BaseAdapter() {
            // The avatar picker shows an extra "Take Selfie" cell at position 0
            @Override
            public int getCount() {
                ArrayList<File> currList = categorizedLists.get(currentTab[0]);
                // Example: an avatar picker with 5 images has 6 cells; getItem returns null for
                // cell 0 and list entry position minus one for the others.
                return isAvatarPicker ? (currList.size() + 1) : currList.size();
            }

            @Override
            public Object getItem(int position) {
                if (isAvatarPicker) {
                    return position == 0 ? null : categorizedLists.get(currentTab[0]).get(position - 1);
                }
                return categorizedLists.get(currentTab[0]).get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, android.view.ViewGroup parent) {
                android.widget.FrameLayout cell;
                ImageView ivThumb;
                TextView tvActionBadge;
                CheckBox chkSelect;
                View overlaySelected;
                TextView tvSizeBadge;
                TextView tvFileNameBanner;

                // A cell is built only when none is recycled. The six child views are stored in
                // the tag array in a fixed order, and the reuse branch reads them back by the same
                // indexes, so adding a child means updating both.
                if (convertView == null) {
                    cell = new android.widget.FrameLayout(ctx);
                    // Every cell is a fixed square of itemDimPx on both sides.
                    cell.setLayoutParams(new AbsListView.LayoutParams(itemDimPx, itemDimPx));

                    GradientDrawable cellBorder = new GradientDrawable();
                    cellBorder.setShape(GradientDrawable.RECTANGLE);
                    cellBorder.setCornerRadius(8 * density);
                    cellBorder.setColor(Color.parseColor("#26000000"));
                    cell.setBackground(cellBorder);

                    ivThumb = new ImageView(ctx);
                    ivThumb.setLayoutParams(new android.widget.FrameLayout.LayoutParams(-1, -1));
                    ivThumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    cell.addView(ivThumb);

                    overlaySelected = new View(ctx);
                    overlaySelected.setLayoutParams(new android.widget.FrameLayout.LayoutParams(-1, -1));
                    overlaySelected.setVisibility(View.GONE);
                    cell.addView(overlaySelected);

                    tvSizeBadge = new TextView(ctx);
                    tvSizeBadge.setTextColor(Color.WHITE);
                    tvSizeBadge.setTextSize(9.5f);
                    tvSizeBadge.setTypeface(Typeface.DEFAULT_BOLD);
                    tvSizeBadge.setGravity(Gravity.CENTER);
                    tvSizeBadge.setPadding((int)(5 * density), (int)(2 * density), (int)(5 * density), (int)(2 * density));
                    GradientDrawable bgSize = new GradientDrawable();
                    bgSize.setShape(GradientDrawable.RECTANGLE);
                    bgSize.setCornerRadius(4 * density);
                    bgSize.setColor(Color.parseColor("#B3000000"));
                    bgSize.setStroke((int)(1 * density), Color.parseColor("#40FFFFFF"));
                    tvSizeBadge.setBackground(bgSize);

                    android.widget.FrameLayout.LayoutParams sizeLp = new android.widget.FrameLayout.LayoutParams(-2, -2);
                    sizeLp.gravity = Gravity.TOP | Gravity.START;
                    sizeLp.setMargins((int)(4 * density), (int)(4 * density), 0, 0);
                    tvSizeBadge.setLayoutParams(sizeLp);
                    cell.addView(tvSizeBadge);

                    tvActionBadge = new TextView(ctx);
                    tvActionBadge.setTextColor(Color.WHITE);
                    tvActionBadge.setTextSize(13);
                    tvActionBadge.setTypeface(Typeface.DEFAULT_BOLD);
                    tvActionBadge.setGravity(Gravity.CENTER);
                    GradientDrawable bgBadge = new GradientDrawable();
                    bgBadge.setShape(GradientDrawable.OVAL);
                    bgBadge.setColor(Color.parseColor("#99000000"));
                    bgBadge.setStroke((int)(1 * density), Color.parseColor("#80FFFFFF"));
                    tvActionBadge.setBackground(bgBadge);

                    final int pSize = (int)(28 * density);
                    android.widget.FrameLayout.LayoutParams playLp = new android.widget.FrameLayout.LayoutParams(pSize, pSize);
                    playLp.gravity = Gravity.CENTER;
                    tvActionBadge.setLayoutParams(playLp);
                    cell.addView(tvActionBadge);

                    chkSelect = new CheckBox(ctx);
                    // The checkbox is neither clickable nor focusable, so taps pass through to the
                    // grid's item click, which owns the selection state.
                    chkSelect.setClickable(false);
                    chkSelect.setFocusable(false);
                    android.widget.FrameLayout.LayoutParams chkLp = new android.widget.FrameLayout.LayoutParams(-2, -2);
                    chkLp.gravity = Gravity.TOP | Gravity.END;
                    chkSelect.setLayoutParams(chkLp);
                    cell.addView(chkSelect);

                    tvFileNameBanner = new TextView(ctx);
                    tvFileNameBanner.setTextColor(Color.WHITE);
                    tvFileNameBanner.setTextSize(9f);
                    tvFileNameBanner.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
                    tvFileNameBanner.setSingleLine(false);
                    tvFileNameBanner.setMaxLines(2);
                    tvFileNameBanner.setEllipsize(android.text.TextUtils.TruncateAt.END);
                    tvFileNameBanner.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                    tvFileNameBanner.setPadding((int)(5 * density), (int)(3 * density), (int)(5 * density), (int)(3 * density));

                    GradientDrawable bgName = new GradientDrawable();
                    bgName.setShape(GradientDrawable.RECTANGLE);
                    float rad = 6 * density;
                    bgName.setCornerRadii(new float[]{0, 0, 0, 0, rad, rad, rad, rad});
                    bgName.setColor(Color.parseColor("#CC000000"));
                    tvFileNameBanner.setBackground(bgName);

                    android.widget.FrameLayout.LayoutParams nameLp = new android.widget.FrameLayout.LayoutParams(-1, -2);
                    nameLp.gravity = Gravity.BOTTOM;
                    tvFileNameBanner.setLayoutParams(nameLp);

                    cell.addView(tvFileNameBanner);
                    cell.setTag(new Object[]{ivThumb, tvActionBadge, chkSelect, overlaySelected, tvSizeBadge, tvFileNameBanner});
                } else {
                    cell = (android.widget.FrameLayout) convertView;
                    Object[] tags = (Object[]) cell.getTag();
                    ivThumb = (ImageView) tags[0];
                    tvActionBadge = (TextView) tags[1];
                    chkSelect = (CheckBox) tags[2];
                    overlaySelected = (View) tags[3];
                    tvSizeBadge = (TextView) tags[4];
                    tvFileNameBanner = (TextView) tags[5];
                }

                // The selfie cell hides the badges and checkbox and swaps the background, padding
                // and scale type. It also clears the thumbnail tag, so a thumbnail still loading
                // for this recycled view cannot replace the camera icon.
                if (isAvatarPicker && position == 0) {
                    chkSelect.setVisibility(View.GONE);
                    overlaySelected.setVisibility(View.GONE);
                    tvSizeBadge.setVisibility(View.GONE);
                    tvActionBadge.setVisibility(View.GONE);
                    GradientDrawable camBg = new GradientDrawable();
                    camBg.setShape(GradientDrawable.RECTANGLE);
                    camBg.setCornerRadius(8 * density);
                    camBg.setColor(Color.parseColor(isDark ? "#331E293B" : "#33CBD5E1"));
                    camBg.setStroke((int)(1.5f * density), Color.parseColor("#0070F3"));
                    cell.setBackground(camBg);
                    ivThumb.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    ivThumb.setTag(null);
                    ivThumb.setImageDrawable(getSelfieCameraVectorIcon(ctx, Color.parseColor("#0070F3")));
                    final int padCam = (int)(22 * density);
                    ivThumb.setPadding(padCam, padCam, padCam, (int)(10 * density) + padCam);
                    tvFileNameBanner.setText("Take Selfie");
                    tvFileNameBanner.setTextSize(10);
                    tvFileNameBanner.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
                    tvFileNameBanner.setGravity(Gravity.CENTER);
                    return cell;
                }

                // Subtracts the selfie cell, when present, to get the index into the tab list.
                final int actualPos = isAvatarPicker ? (position - 1) : position;
                final File file = categorizedLists.get(currentTab[0]).get(actualPos);
                final String path = file.getAbsolutePath();
                // The category is recomputed from the name here, so in background mode a GIF shown
                // in the image tab still gets the GIF thumbnail loader and the play badge.
                final int cat = getFileTabCategory(file);

                // The background and padding are reset on every bind because a recycled view may
                // have been the selfie cell.
                GradientDrawable bgBorder = new GradientDrawable();
                bgBorder.setShape(GradientDrawable.RECTANGLE);
                bgBorder.setCornerRadius(8 * density);
                bgBorder.setColor(Color.parseColor("#26000000"));
                cell.setBackground(bgBorder);
                ivThumb.setPadding(0, 0, 0, 0);

                String formattedName = com.evdedex.UIManager.formatFileNameWithExtension(file.getName());
                // Files with the .cmb suffix get their last-modified time as a second banner line;
                // other files show only the formatted name.
                if (cat == TAB_DOCUMENT && file.getName().toLowerCase().endsWith(".cmb")) {
                    String timeStr = sdfTimestamp.format(new java.util.Date(file.lastModified()));
                    tvFileNameBanner.setText(formattedName + "\n" + timeStr);
                } else {
                    tvFileNameBanner.setText(formattedName);
                }

                tvSizeBadge.setVisibility(View.VISIBLE);
                tvSizeBadge.setText(com.evdedex.UIManager.formatFileSizeShort(file.length()));

                // In multi-select, the checkbox and overlay follow selectedPaths. Otherwise the
                // checkbox is hidden and only the file whose path equals singleSelectedFile's is
                // overlaid. Both branches set the overlay's visibility, so a recycled cell never
                // keeps another file's highlight.
                if (effectiveMultiSelect) {
                    chkSelect.setVisibility(View.VISIBLE);
                    boolean isSelected = selectedPaths.contains(path);
                    chkSelect.setChecked(isSelected);
                    if (isSelected) {
                        GradientDrawable overlayBg = new GradientDrawable();
                        overlayBg.setShape(GradientDrawable.RECTANGLE);
                        overlayBg.setCornerRadius(8 * density);
                        overlayBg.setColor(Color.parseColor("#800070F3"));
                        overlaySelected.setBackground(overlayBg);
                        overlaySelected.setVisibility(View.VISIBLE);
                    } else {
                        overlaySelected.setVisibility(View.GONE);
                    }
                } else {
                    chkSelect.setVisibility(View.GONE);
                    if (singleSelectedFile[0] != null && singleSelectedFile[0].getAbsolutePath().equals(path)) {
                        GradientDrawable overlayBg = new GradientDrawable();
                        overlayBg.setShape(GradientDrawable.RECTANGLE);
                        overlayBg.setCornerRadius(8 * density);
                        overlayBg.setColor(Color.parseColor("#990070F3"));
                        overlaySelected.setBackground(overlayBg);
                        overlaySelected.setVisibility(View.VISIBLE);
                    } else {
                        overlaySelected.setVisibility(View.GONE);
                    }
                }

                // The center badge opens a preview suited to the file's kind. Setting a click
                // listener makes the badge clickable, so a tap on it previews the file instead of
                // selecting it. Compound drawables are cleared in every branch except audio,
                // because a recycled cell may still carry the music note.
                tvActionBadge.setVisibility(View.VISIBLE);
                if (cat == TAB_GIF) {
                    tvActionBadge.setCompoundDrawables(null, null, null, null);
                    tvActionBadge.setText("\u25B6");
                    tvActionBadge.setTextSize(12);
                    tvActionBadge.setOnClickListener(vPlayGif -> ChatHistoryActionHandler.showFullScreenGifPlayer(ctx, file));
                } else if (cat == TAB_VIDEO) {
                    tvActionBadge.setCompoundDrawables(null, null, null, null);
                    tvActionBadge.setText("\u25B6");
                    tvActionBadge.setTextSize(12);
                    tvActionBadge.setOnClickListener(vPlayVid -> com.evdedex.UIManager.showMiniVideoPlayerDialog(ctx, file, null, null));
                } else if (cat == TAB_AUDIO) {
                    android.graphics.drawable.Drawable musicIcon = PeerDialogs.getMusicNoteVectorDrawable(ctx, Color.WHITE);
                    int iconDim = (int)(16 * density);
                    musicIcon.setBounds(0, 0, iconDim, iconDim);
                    tvActionBadge.setCompoundDrawables(musicIcon, null, null, null);
                    tvActionBadge.setText("");
                    tvActionBadge.setOnClickListener(vPlayAud -> com.evdedex.UIManager.showMiniAudioPlayerDialog(ctx, file));
                } else if (cat == TAB_IMAGE || cat == TAB_PNG) {
                    tvActionBadge.setCompoundDrawables(null, null, null, null);
                    tvActionBadge.setText("💻");
                    tvActionBadge.setTextSize(14);
                    tvActionBadge.setOnClickListener(vPrevImg -> com.evdedex.UIManager.showFullScreenImagePreviewDialog(ctx, file));
                } else {
                    // .cmb documents get no badge; other documents open through
                    // ChatHistoryHelper.openDocumentFile.
                    if (file.getName().toLowerCase().endsWith(".cmb")) {
                        tvActionBadge.setVisibility(View.GONE);
                    } else {
                        tvActionBadge.setCompoundDrawables(null, null, null, null);
                        tvActionBadge.setText("📄");
                        tvActionBadge.setTextSize(13);
                        tvActionBadge.setOnClickListener(vDoc -> ChatHistoryHelper.openDocumentFile(ctx, file));
                    }
                }

                // The thumbnail loaders set the tag again for the categories they handle.
                ivThumb.setTag(null);
                // Audio and document cells use icons centered inside the cell. GIF, video and
                // image cells start asynchronous loaders, which set the tag back to the path.
                if (cat == TAB_AUDIO) {
                    ivThumb.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    ivThumb.setImageDrawable(PeerDialogs.getMusicNoteVectorDrawable(ctx, Color.parseColor("#0070F3")));
                } else if (cat == TAB_DOCUMENT) {
                    ivThumb.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    if (file.getName().toLowerCase().endsWith(".cmb")) {
                        ivThumb.setImageDrawable(SettingsPanelManager.getStorageVectorDrawable(ctx, Color.parseColor("#0070F3")));
                    } else {
                        // The document icon is looked up by name at runtime; getIdentifier returns
                        // 0 when no drawable with that name exists, and a platform icon is used
                        // instead.
                        int docResId = ctx.getResources().getIdentifier("ic_doc_vec", "drawable", ctx.getPackageName());
                        if (docResId != 0) {
                            ivThumb.setImageResource(docResId);
                        } else {
                            ivThumb.setImageResource(android.R.drawable.ic_menu_save);
                        }
                    }
                } else if (cat == TAB_GIF) {
                    ivThumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    loadStaticGifFrame1Thumbnail(file, path, ivThumb);
                } else if (cat == TAB_VIDEO) {
                    ivThumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    loadStaticMediaThumbnailAsync(file, path, ivThumb, true);
                } else {
                    // The remaining categories here are TAB_IMAGE and TAB_PNG, both decoded as
                    // still images.
                    ivThumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    loadStaticMediaThumbnailAsync(file, path, ivThumb, false);
                }

                return cell;
            }
        };

        // Refreshes tab labels with counts and highlights the active tab
        final Runnable updateTabsUi = () -> {
            // Rebuilds each tab button's label and pill background from scratch. Example: a video
            // tab holding 12 files reads "Video (12)", and it is bold on a filled background when
            // it is the current tab.
            for (int j = 0; j < tabButtonViews.size(); j++) {
                Button btn = tabButtonViews.get(j);
                int tabIdx = availableTabIndices.get(j);
                boolean isSelected = (tabIdx == currentTab[0]);
                int count = categorizedLists.get(tabIdx).size();
                btn.setText(TAB_TITLES[tabIdx] + " (" + count + ")");
                btn.setTypeface(Typeface.create("sans-serif", isSelected ? Typeface.BOLD : Typeface.NORMAL));
                btn.setTextColor(isSelected ? Color.WHITE : (isDark ? Color.WHITE : Color.parseColor("#1F2937")));

                GradientDrawable btnBg = new GradientDrawable();
                btnBg.setShape(GradientDrawable.RECTANGLE);
                btnBg.setCornerRadius(100 * density);
                if (isSelected) {
                    btnBg.setColor(Color.parseColor("#0070F3"));
                    btnBg.setStroke((int)(1.2f * density), Color.parseColor("#80FFFFFF"));
                } else {
                    btnBg.setColor(Color.parseColor(isDark ? "#331E293B" : "#33CBD5E1"));
                    btnBg.setStroke((int)(1 * density), Color.parseColor(isDark ? "#33FFFFFF" : "#33000000"));
                }
                btn.setBackground(btnBg);
            }
            // Also refreshes the grid, so a tab click needs only this one call.
            gridAdapter.notifyDataSetChanged();
        };

        updateTabsUiRef[0] = updateTabsUi;

        // Sorts the scanned files of the active folder into tabs on a background thread
        rebuildCategorizedListsRef[0] = () -> {
            // Only one rebuild runs at a time. A call made while a rebuild is still running
            // returns at once; if the folder changed meanwhile, the running pass starts a new one
            // when it ends. The flag is cleared only on the UI thread.
            if (isRebuilding.getAndSet(true)) return;
            // The snapshot is taken on the calling thread while holding the shared list's own
            // monitor, so the background loop iterates a private copy. Code elsewhere that writes
            // to that list must lock the same object for this copy to be consistent.
            final ArrayList<File> source = new ArrayList<>();
            if (allScannedFiles != null) {
                synchronized (allScannedFiles) {
                    source.addAll(allScannedFiles);
                }
            }

            // The folder is captured once, so the completion can tell whether the active folder
            // changed while this pass ran.
            final File folder = activeFolder[0];
            new Thread(() -> {
                final ArrayList<ArrayList<File>> next = new ArrayList<>();
                for (int i = 0; i < 6; i++) next.add(new ArrayList<>());

                for (File f : source) {
                    // Missing, empty and null entries are skipped, so the tab lists never hold
                    // null; the click handlers rely on this.
                    if (f == null || !f.exists() || f.length() <= 0) continue;
                    if (folder != null) {
                        // Only direct children pass: the file's parent must equal the active
                        // folder once both are made canonical, which resolves symbolic links and
                        // relative parts to one string. If canonicalization throws, the absolute
                        // path is compared instead. When the folder is null, every file passes.
                        File p = f.getParentFile();
                        String pPath = null;
                        if (p != null) {
                            try { pPath = p.getCanonicalPath(); } catch (Exception ex) { pPath = p.getAbsolutePath(); }
                        }
                        String fPath;
                        try { fPath = folder.getCanonicalPath(); } catch (Exception ex) { fPath = folder.getAbsolutePath(); }
                        if (pPath == null || fPath == null || !pPath.equals(fPath)) continue;
                    }

                    int cat = getFileTabCategory(f);
                    String nameLower = f.getName().toLowerCase().trim();

                    // Mode filters are tested in order, and each mode keeps only the categories it
                    // has tabs for. Example: in avatar mode a 3 MB "a.jpg" goes to TAB_IMAGE.
                    // "a.png" is dropped, and so is a 25 MB "b.jpg", because the limit is 20 MiB,
                    // which is 20,971,520 bytes.
                    if (isAvatarPicker) {
                        if (cat == TAB_IMAGE && f.length() <= 20 * 1024 * 1024 && !nameLower.endsWith(".png") && !nameLower.endsWith(".gif")) {
                            next.get(TAB_IMAGE).add(f);
                        }
                    } else if (isBackgroundPicker) {
                        // Background mode folds PNG and GIF files into the image tab, its only
                        // tab.
                        if (cat == TAB_IMAGE || cat == TAB_PNG || cat == TAB_GIF) {
                            next.get(TAB_IMAGE).add(f);
                        }
                    } else if (isAudioOnly) {
                        if (cat == TAB_AUDIO) {
                            next.get(TAB_AUDIO).add(f);
                        }
                    } else if (isStickerPicker) {
                        if (cat == TAB_IMAGE || cat == TAB_PNG || cat == TAB_GIF) {
                            next.get(cat).add(f);
                        }
                    } else if (isMuseMedia) {
                        // Muse mode keeps only TAB_IMAGE, TAB_VIDEO and TAB_AUDIO, so PNG and GIF
                        // files are left out.
                        if (cat == TAB_IMAGE || cat == TAB_VIDEO || cat == TAB_AUDIO) {
                            next.get(cat).add(f);
                        }
                    } else if (isBackupPicker || isBroadcastDocumentPicker) {
                        // Backup and broadcast-document modes take every TAB_DOCUMENT file, which
                        // means anything without a known media suffix, not only .cmb files.
                        if (cat == TAB_DOCUMENT) {
                            next.get(TAB_DOCUMENT).add(f);
                        }
                    } else if (isBroadcastMediaPicker) {
                        if (cat != TAB_DOCUMENT) {
                            next.get(cat).add(f);
                        }
                    } else {
                        // Every other mode, including the edit modes and the general picker, keeps
                        // all categories.
                        next.get(cat).add(f);
                    }
                }

                for (int i = 0; i < 6; i++) {
                    // Newest first: comparing b's time with a's reverses the usual order. Example:
                    // files modified at 200 and at 100 sort as 200, then 100.
                    Collections.sort(next.get(i), (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
                }

                // Results are applied on the UI thread, where the adapter reads categorizedLists.
                ctx.runOnUiThread(() -> {
                    // If the folder changed during this pass, the results are stale: they are
                    // discarded, the flag is cleared, and a fresh pass starts for the new folder.
                    // The reference comparison works because activeFolder is only ever reassigned.
                    if (activeFolder[0] != folder) {
                        isRebuilding.set(false);
                        rebuildCategorizedListsRef[0].run();
                        return;
                    }
                    // The existing lists are refilled rather than replaced, which keeps the
                    // adapter's references valid.
                    for (int i = 0; i < 6; i++) {
                        categorizedLists.get(i).clear();
                        categorizedLists.get(i).addAll(next.get(i));
                    }
                    // The flag is cleared on the UI thread, after the new lists are in place and
                    // before the views refresh.
                    isRebuilding.set(false);
                    if (gridAdapterRef[0] != null) {
                        gridAdapterRef[0].notifyDataSetChanged();
                    }
                    if (updateTabsUiRef[0] != null) {
                        updateTabsUiRef[0].run();
                    }
                });
            }).start();
        };

        // Picking a folder replaces activeFolder, clears both kinds of selection, and starts a
        // rebuild. updateTabsUi runs at once but still shows the old lists until the rebuild
        // finishes. If a rebuild is already running, that pass notices the changed folder and
        // starts again.
        View.OnClickListener folderListener = vFolder -> showFolderPickerDialog(ctx, activeFolder[0], f -> {
            activeFolder[0] = f;
            tvActiveFolder.setText(f != null ? f.getAbsolutePath() : "");
            selectedPaths.clear();
            singleSelectedFile[0] = null;
            rebuildCategorizedListsRef[0].run();
            updateTabsUi.run();
        });
        btnPickFolder.setOnClickListener(folderListener);

        // Builds one button for each tab the mode allows, in TAB_* order; modes not listed here,
        // such as the edit modes and the general picker, get all six. Example: a sticker picker
        // gets Image, GIF and PNG (Sticker) buttons.
        for (int i = 0; i < 6; i++) {
            if (isAudioOnly) {
                if (i != TAB_AUDIO) continue;
            } else if (isStickerPicker) {
                if (i != TAB_IMAGE && i != TAB_PNG && i != TAB_GIF) continue;
            } else if (isAvatarPicker || isBackgroundPicker) {
                if (i != TAB_IMAGE) continue;
            } else if (isMuseMedia) {
                if (i != TAB_IMAGE && i != TAB_VIDEO && i != TAB_AUDIO) continue;
            } else if (isBackupPicker) {
                if (i != TAB_DOCUMENT) continue;
            } else if (isBroadcastDocumentPicker) {
                if (i != TAB_DOCUMENT) continue;
            } else if (isBroadcastMediaPicker) {
                if (i == TAB_DOCUMENT) continue;
            }

            final int tabIdx = i;
            availableTabIndices.add(tabIdx);
            Button btnTab = new Button(ctx);
            btnTab.setTextSize(11.5f);
            btnTab.setSingleLine(true);
            btnTab.setGravity(Gravity.CENTER);
            btnTab.setPadding((int)(14 * density), (int)(4 * density), (int)(14 * density), (int)(4 * density));

            LinearLayout.LayoutParams tLp = new LinearLayout.LayoutParams(-2, (int)(34 * density));
            tLp.setMargins((int)(3 * density), 0, (int)(3 * density), 0);
            btnTab.setLayoutParams(tLp);

            // A tab click only changes currentTab and refreshes; selections made on other tabs are
            // kept, because they are stored by path.
            btnTab.setOnClickListener(vTab -> {
                currentTab[0] = tabIdx;
                updateTabsUi.run();
            });

            tabButtonViews.add(btnTab);
            tabButtonsRow.addView(btnTab);
        }

        // The tab bar is attached only when it is not hidden and has buttons; with it hidden,
        // currentTab stays at initialTab.
        if (!hideTabBar && tabButtonViews.size() > 0) {
            tabScrollView.addView(tabButtonsRow);
            root.addView(tabScrollView);
        }

        // The adapter holder is filled before the first rebuild starts, so that rebuild's
        // completion can notify the grid.
        gridAdapterRef[0] = gridAdapter;
        grid.setAdapter(gridAdapter);
        LinearLayout.LayoutParams gridLp = new LinearLayout.LayoutParams(-1, 0, 1f);
        root.addView(grid, gridLp);

        // The first rebuild runs in the background; updateTabsUi runs right after and shows zero
        // counts until the results arrive.
        rebuildCategorizedListsRef[0].run();
        updateTabsUi.run();

        final AdapterView.OnItemClickListener itemClickListener = (p, v, pos, id) -> {
            // The selfie cell stops inline audio, dismisses the picker and launches the front
            // camera. Group avatars get a unique name built from the current time in milliseconds,
            // while profile pictures always use "profile.jpg". The callback receives the saved
            // file as a one-item list.
            if (isAvatarPicker && pos == 0) {
                com.evdedex.UIManager.stopInlineAudio();
                pickerDialog.dismiss();
                final String targetName = "GROUP_AVATAR".equalsIgnoreCase(fileType) ? "group_avatar_" + System.currentTimeMillis() + ".jpg" : "profile.jpg";
                com.evdedex.UIManager.launchFrontCameraForAvatar(ctx, targetName, savedFile -> {
                    if (cb != null) {
                        ArrayList<File> singleList = new ArrayList<>();
                        singleList.add(savedFile);
                        cb.onFilesSelected(singleList);
                    }
                });
                return;
            }

            final int actualPos = isAvatarPicker ? pos - 1 : pos;
            ArrayList<File> currList = categorizedLists.get(currentTab[0]);
            // The bounds check covers taps on positions that no longer exist after a rebuild
            // shrank the list.
            if (actualPos < 0 || actualPos >= currList.size()) return;
            File selected = currList.get(actualPos);
            // Avatars are limited to 20 MiB and everything else to 50 MiB, which is 52,428,800
            // bytes. A tap on an oversize file shows an error dialog and changes no selection.
            final long MAX_SIZE_BYTES = isAvatarPicker ? (20 * 1024 * 1024) : (50 * 1024 * 1024);
            if (selected != null && selected.isFile() && selected.length() > MAX_SIZE_BYTES) {
                String limitMsg = isAvatarPicker
                        ? "Maximum profile picture size is 20MB."
                        : "Maximum file size is 50MB.";
                GlassDialog.show(ctx, "Error: File Exceeds Limit", limitMsg, null, false, true, (yes, input) -> {
                });
                return;
            }
            String path = selected.getAbsolutePath();
            // In multi-select the tap toggles the path, and the cap of 10 is checked only when
            // adding, so deselecting always works. In single-select the tap replaces the
            // highlighted file, and tapping the same file again keeps it selected.
            if (effectiveMultiSelect) {
                if (selectedPaths.contains(path)) {
                    selectedPaths.remove(path);
                } else {
                    if (selectedPaths.size() >= 10) {
                        GlassDialog.showTransientInfo(ctx, "Maximum 10 files limit per batch.");
                        return;
                    }
                    selectedPaths.add(path);
                }
                gridAdapter.notifyDataSetChanged();
            } else {
                singleSelectedFile[0] = selected;
                gridAdapter.notifyDataSetChanged();
            }
        };
        grid.setOnItemClickListener(itemClickListener);

        LinearLayout btnRow = new LinearLayout(ctx);
        btnRow.setOrientation(LinearLayout.HORIZONTAL);
        btnRow.setGravity(Gravity.CENTER);
        btnRow.setPadding(0, (int)(14 * density), 0, 0);

        final int btnH = (int)(42 * density);

        if (effectiveMultiSelect) {
            Button btnSelectAll = new Button(ctx);
            btnSelectAll.setText("Select All");
            btnSelectAll.setTextSize(10);
            btnSelectAll.setTextColor(Color.WHITE);
            btnSelectAll.setBackground(GlassDialog.get3DBlueButtonDrawable(ctx, isDark));
            LinearLayout.LayoutParams bLp1 = new LinearLayout.LayoutParams(0, btnH, 1f);
            bLp1.rightMargin = (int)(4 * density);
            btnSelectAll.setLayoutParams(bLp1);
            btnRow.addView(btnSelectAll);

            Button btnUnselect = new Button(ctx);
            btnUnselect.setText("Unselect");
            btnUnselect.setTextSize(10);
            btnUnselect.setTextColor(Color.WHITE);
            btnUnselect.setBackground(GlassDialog.get3DBlueButtonDrawable(ctx, isDark));
            LinearLayout.LayoutParams bLp2 = new LinearLayout.LayoutParams(0, btnH, 1f);
            bLp2.rightMargin = (int)(4 * density);
            btnUnselect.setLayoutParams(bLp2);
            btnRow.addView(btnUnselect);

            Button btnCancel = new Button(ctx);
            btnCancel.setText("Cancel");
            btnCancel.setTextSize(10);
            btnCancel.setTextColor(Color.WHITE);
            btnCancel.setBackground(GlassDialog.get3DBlueButtonDrawable(ctx, isDark));
            LinearLayout.LayoutParams bLp3 = new LinearLayout.LayoutParams(0, btnH, 1f);
            bLp3.rightMargin = (int)(4 * density);
            btnCancel.setLayoutParams(bLp3);
            btnRow.addView(btnCancel);

            Button btnOk = new Button(ctx);
            btnOk.setText("Ok");
            btnOk.setTextSize(10);
            btnOk.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
            btnOk.setTextColor(Color.WHITE);
            btnOk.setBackground(GlassDialog.get3DBlueButtonDrawable(ctx, isDark));
            LinearLayout.LayoutParams bLp4 = new LinearLayout.LayoutParams(0, btnH, 1f);
            btnOk.setLayoutParams(bLp4);
            btnRow.addView(btnOk);

            // Adds files from the current tab in display order until 10 paths are held, skipping
            // files over 50 MiB; earlier selections count toward the 10. Example: with 3 already
            // selected and 20 eligible new files, only the first 7 are added.
            btnSelectAll.setOnClickListener(v -> {
                ArrayList<File> currList = categorizedLists.get(currentTab[0]);
                final long MAX_SIZE_BYTES = 50 * 1024 * 1024;
                for (int i = 0; i < currList.size(); i++) {
                    if (selectedPaths.size() >= 10) {
                        break;
                    }
                    File f = currList.get(i);
                    if (f != null && f.isFile() && f.length() <= MAX_SIZE_BYTES) {
                        selectedPaths.add(f.getAbsolutePath());
                    }
                }
                gridAdapter.notifyDataSetChanged();
            });

            btnUnselect.setOnClickListener(v -> {
                selectedPaths.clear();
                gridAdapter.notifyDataSetChanged();
            });

            btnCancel.setOnClickListener(v -> {
                com.evdedex.UIManager.stopInlineAudio();
                pickerDialog.dismiss();
            });

            // Requires at least one selection. The result is rebuilt from the current tab lists,
            // in tab order and newest first within each tab, so a path whose file is no longer
            // listed is dropped; the contains check keeps a file from being added twice.
            View.OnClickListener confirmListener = v -> {
                if (selectedPaths.isEmpty()) {
                    GlassDialog.showTransientInfo(ctx, "Please select at least 1 file.");
                    return;
                }
                com.evdedex.UIManager.stopInlineAudio();
                pickerDialog.dismiss();
                ArrayList<File> finalSelected = new ArrayList<>();
                for (ArrayList<File> list : categorizedLists) {
                    for (File f : list) {
                        if (selectedPaths.contains(f.getAbsolutePath()) && !finalSelected.contains(f)) {
                            finalSelected.add(f);
                        }
                    }
                }
                if (cb != null) {
                    cb.onFilesSelected(finalSelected);
                }
            };

            btnOk.setOnClickListener(confirmListener);
        } else {
            // Background mode adds a Reset button that deletes the saved chat background files
            // from app storage, clears the theme's cached background, and asks MainActivity to
            // reload it when the host is that activity. Errors are swallowed, the dialog closes
            // either way, and the callback is not called.
            if (isBackgroundPicker) {
                Button btnReset = new Button(ctx);
                btnReset.setText("Reset");
                btnReset.setTextColor(Color.WHITE);
                btnReset.setTextSize(12);
                btnReset.setBackground(GlassDialog.get3DBlueButtonDrawable(ctx, isDark));
                LinearLayout.LayoutParams resetLp = new LinearLayout.LayoutParams(0, btnH, 1f);
                resetLp.rightMargin = (int)(6 * density);
                btnReset.setLayoutParams(resetLp);
                btnRow.addView(btnReset);

                btnReset.setOnClickListener(v -> {
                    try {
                        File filePng = new File(ctx.getFilesDir(), "bg_chat.png");
                        File fileJpg = new File(ctx.getFilesDir(), "bg_chat.jpg");
                        if (filePng.exists()) filePng.delete();
                        if (fileJpg.exists()) fileJpg.delete();
                        ThemeHelper.invalidateBackgroundCache();
                        if (ctx instanceof MainActivity) {
                            ((MainActivity) ctx).loadBackgroundImage();
                        }
                        GlassDialog.showTransientInfo(ctx, "Background reset to default.");
                    } catch (Throwable ignored) {}
                    com.evdedex.UIManager.stopInlineAudio();
                    pickerDialog.dismiss();
                });
            }

            Button btnCancel = new Button(ctx);
            btnCancel.setText("Cancel");
            btnCancel.setTextColor(Color.WHITE);
            btnCancel.setTextSize(12);
            btnCancel.setBackground(GlassDialog.get3DBlueButtonDrawable(ctx, isDark));

            // In background mode the three buttons share the row equally; otherwise Cancel and Ok
            // are fixed at 110dp each.
            if (isBackgroundPicker) {
                LinearLayout.LayoutParams cancelLp = new LinearLayout.LayoutParams(0, btnH, 1f);
                cancelLp.rightMargin = (int)(6 * density);
                btnCancel.setLayoutParams(cancelLp);
            } else {
                LinearLayout.LayoutParams cancelLp = new LinearLayout.LayoutParams((int)(110 * density), btnH);
                cancelLp.rightMargin = (int)(12 * density);
                btnCancel.setLayoutParams(cancelLp);
            }
            btnRow.addView(btnCancel);

            Button btnOk = new Button(ctx);
            btnOk.setText("Ok");
            btnOk.setTextColor(Color.WHITE);
            btnOk.setTextSize(12);
            btnOk.setTypeface(Typeface.DEFAULT_BOLD);
            btnOk.setBackground(GlassDialog.get3DBlueButtonDrawable(ctx, isDark));

            if (isBackgroundPicker) {
                btnOk.setLayoutParams(new LinearLayout.LayoutParams(0, btnH, 1f));
            } else {
                btnOk.setLayoutParams(new LinearLayout.LayoutParams((int)(110 * density), btnH));
            }
            btnRow.addView(btnOk);

            // Only backup pickers report a cancel, by passing null to the callback; every other
            // mode closes silently.
            btnCancel.setOnClickListener(v -> {
                com.evdedex.UIManager.stopInlineAudio();
                pickerDialog.dismiss();
                if (isBackupPicker && cb != null) {
                    cb.onFilesSelected(null);
                }
            });
            // Requires a highlighted file, then returns it as a one-item list after dismissing.
            btnOk.setOnClickListener(v -> {
                if (singleSelectedFile[0] == null) {
                    GlassDialog.showTransientInfo(ctx, "Please select a file first.");
                    return;
                }
                com.evdedex.UIManager.stopInlineAudio();
                pickerDialog.dismiss();
                ArrayList<File> singleList = new ArrayList<>();
                singleList.add(singleSelectedFile[0]);
                if (cb != null) {
                    cb.onFilesSelected(singleList);
                }
            });
        }
        root.addView(btnRow);

        // Stops inline audio on every dismissal, including the button and selfie paths, which also
        // stop it before dismissing.
        pickerDialog.setOnDismissListener(dialog -> com.evdedex.UIManager.stopInlineAudio());
        pickerDialog.setContentView(root);
        if (pickerDialog.getWindow() != null) {
            pickerDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // The window is 94 percent of screen width and 75 percent of screen height.
            pickerDialog.getWindow().setLayout((int)(dm.widthPixels * 0.94), (int)(dm.heightPixels * 0.75));
        }
        UIManager.applyBottomPaddingForNavBar(ctx, root, (int)(16 * density));
        // Any exception from show is swallowed, so a failed show gives the caller no callback.
        try {
            pickerDialog.show();
        } catch (Exception ignored) {}
    }

    /**
     * Loads a still thumbnail for a GIF into ivThumb. A cache hit is applied at once; otherwise a
     * placeholder is shown, the view is tagged with the path, and decoding moves to the thread
     * pool. The tag lets a late result be dropped if the cell was rebound to another file.
     */
    private static void loadStaticGifFrame1Thumbnail(File file, String path, ImageView ivThumb) {
        Bitmap cached = staticThumbCache.get(path);
        if (cached != null && !cached.isRecycled()) {
            ivThumb.setTag(path);
            ivThumb.setImageBitmap(cached);
            return;
        }
        ivThumb.setImageDrawable(new ColorDrawable(Color.parseColor("#334B5563")));
        ivThumb.setTag(path);
        thumbExecutor.submit(() -> {
            Bitmap bmp = null;
            try {
                // A bounds-only decode reads the dimensions first, so the sample size for a target
                // of about 140 by 140 can shrink the real decode. RGB_565 uses two bytes per pixel
                // instead of four.
                android.graphics.BitmapFactory.Options opts = new android.graphics.BitmapFactory.Options();
                opts.inJustDecodeBounds = true;
                android.graphics.BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
                opts.inSampleSize = com.evdedex.UIManager.calculateInSampleSize(opts, 140, 140);
                opts.inJustDecodeBounds = false;
                opts.inPreferredConfig = Bitmap.Config.RGB_565;
                bmp = android.graphics.BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
            } catch (Throwable ignored) {}
            // When BitmapFactory yields nothing, Movie renders frame zero at the GIF's full size
            // with no downsampling, so this path can produce a much larger bitmap.
            if (bmp == null) {
                // Fall back to rendering the first frame of the GIF
                try (FileInputStream fis = new FileInputStream(file)) {
                    android.graphics.Movie movie = android.graphics.Movie.decodeStream(fis);
                    if (movie != null && movie.width() > 0 && movie.height() > 0) {
                        bmp = Bitmap.createBitmap(movie.width(), movie.height(), Bitmap.Config.RGB_565);
                        Canvas canvas = new Canvas(bmp);
                        movie.setTime(0);
                        movie.draw(canvas, 0, 0);
                    }
                } catch (Throwable ignored) {}
            }
            if (bmp != null) {
                // Results are cached by path alone, so a file changed in place keeps its old
                // thumbnail while the entry stays in the cache. LruCache synchronizes internally,
                // so the worker thread can write to it.
                staticThumbCache.put(path, bmp);
                final Bitmap finalBmp = bmp;
                // The bitmap is applied on the main thread, and only if the view's tag still holds
                // this path.
                new Handler(Looper.getMainLooper()).post(() -> {
                    // Skip if the view has been recycled for another file
                    if (ivThumb.getTag() != null && ivThumb.getTag().equals(path)) {
                        ivThumb.setImageBitmap(finalBmp);
                    }
                });
            }
        });
    }

    /**
     * Uses the same cache, placeholder and tag handling as the GIF loader, for videos and still
     * images.
     */
    private static void loadStaticMediaThumbnailAsync(File file, String path, ImageView ivThumb, boolean isVideo) {
        Bitmap cached = staticThumbCache.get(path);
        if (cached != null && !cached.isRecycled()) {
            ivThumb.setTag(path);
            ivThumb.setImageBitmap(cached);
            return;
        }
        ivThumb.setImageDrawable(new ColorDrawable(Color.parseColor("#334B5563")));
        ivThumb.setTag(path);
        thumbExecutor.submit(() -> {
            Bitmap bmp = null;
            try {
                if (isVideo) {
                    // Videos use the platform's micro-kind video thumbnail; if it returns null,
                    // the placeholder stays.
                    bmp = android.media.ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MICRO_KIND);
                } else {
                    android.graphics.BitmapFactory.Options opts = new android.graphics.BitmapFactory.Options();
                    opts.inJustDecodeBounds = true;
                    android.graphics.BitmapFactory.decodeFile(path, opts);
                    // A file that cannot be read as an image leaves outWidth and outHeight
                    // non-positive, so no full decode is attempted and the placeholder stays.
                    if (opts.outWidth > 0 && opts.outHeight > 0) {
                        opts.inSampleSize = com.evdedex.UIManager.calculateInSampleSize(opts, 140, 140);
                        opts.inJustDecodeBounds = false;
                        opts.inPreferredConfig = Bitmap.Config.RGB_565;
                        bmp = android.graphics.BitmapFactory.decodeFile(path, opts);
                    }
                }
            } catch (Throwable ignored) {}
            // On failure nothing is cached, so the next bind of this file tries the decode again.
            if (bmp != null) {
                staticThumbCache.put(path, bmp);
                final Bitmap finalBmp = bmp;
                new Handler(Looper.getMainLooper()).post(() -> {
                    // Skip if the view has been recycled for another file
                    if (ivThumb.getTag() != null && ivThumb.getTag().equals(path)) {
                        ivThumb.setImageBitmap(finalBmp);
                    }
                });
            }
        });
    }
}
