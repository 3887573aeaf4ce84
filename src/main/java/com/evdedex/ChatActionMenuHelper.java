/*
 * Builds the chat screen's dialogs, menus and icon drawables in code: the long-press message
 * action tray, the group call member picker, the security code view, the peer-friend share picker,
 * and simple info and progress dialogs. The action tray is the hub; each of its items dismisses
 * the tray, then hands off to ChatActivity methods, the share helper, the security code message or
 * the illegal-content report flow. The report flow is a chain: a warning dialog, then a
 * description dialog with a custom keyboard, then a screen capture with identity areas painted
 * over, JPEG and Base64 encoding and an HTTP form post, with one onDismissCallback passed down
 * every step. The static state is the open action tray and the image preview dialog; the capture
 * step reads the latter, along with other helpers' active dialogs, to choose what to capture. Each
 * dialog reads the theme from the ThemePrefs isDark flag when it is built, defaulting to light.
 */
package com.evdedex;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatActionMenuHelper {
    private static final String TAG = "ChatActionMenuHelper";
    /**
     * Holds the one action tray that may be open; showChatActionMenuTrayDialog dismisses any tray
     * still showing before opening a new one, and the tray's dismiss listener clears this field
     * only while it still points at that same dialog.
     */
    private static Dialog activeActionMenuDialog = null;
    /**
     * captureSanitizedScreen checks this first among the overlay dialogs; while it is non-null and
     * showing, its window's decor view is captured instead of the activity, and the chat header
     * and input redaction are skipped.
     */
    public static Dialog activeImagePreviewDialog = null;

    /**
     * Returns a two-square "copy" glyph drawn with paths instead of a resource, so any stroke
     * color can be used without tinting; the stroke width and corner radius scale with screen
     * density, and the squares scale with the bounds set on the drawable.
     */
    public static Drawable getCopyVectorDrawable(final Context ctx, final int iconColor) {
        final float density = ctx.getResources().getDisplayMetrics().density;
        return new Drawable() {
            @Override
            public void draw(@NonNull Canvas canvas) {
                Rect bounds = getBounds();
                int w = bounds.width();
                int h = bounds.height();
                if (w <= 0 || h <= 0) return;

                float cx = bounds.exactCenterX();
                float cy = bounds.exactCenterY();
                // The glyph spans 76 percent of the bounds on each axis, e.g. 100 by 100 px bounds
                // give s = sy = 76, so the outer edges sit 0.42 × 76 ≈ 31.9 px from the center.
                float s = w * 0.76f; 
                float sy = h * 0.76f;
 
                Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
                p.setColor(iconColor);
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(2.2f * density);
                p.setStrokeCap(Paint.Cap.ROUND);
                p.setStrokeJoin(Paint.Join.ROUND);

                // The back square runs from 0.42 left and up of center to 0.16 right and 0.18
                // down, so it is offset toward the top left and overlaps the front square near the
                // center.
                float r1Left = cx - s * 0.42f;
                float r1Top = cy - sy * 0.42f;
                float r1Right = cx + s * 0.16f;
                float r1Bottom = cy + sy * 0.18f;
                RectF r1 = new RectF(r1Left, r1Top, r1Right, r1Bottom);
                canvas.drawRoundRect(r1, 3.5f * density, 3.5f * density, p);

                // The front square mirrors the back one toward the bottom right; it is drawn
                // second, but with a stroke-only paint both outlines stay visible where they
                // cross.
                float r2Left = cx - s * 0.16f;
                float r2Top = cy - sy * 0.18f;
                float r2Right = cx + s * 0.42f;
                float r2Bottom = cy + sy * 0.42f;
                RectF r2 = new RectF(r2Left, r2Top, r2Right, r2Bottom);
                canvas.drawRoundRect(r2, 3.5f * density, 3.5f * density, p);
            }

            // Alpha and color filters are ignored here, so the only way to change the icon color
            // is to build a new drawable with a different iconColor.
            @Override
            public void setAlpha(int alpha) {}

            @Override
            public void setColorFilter(ColorFilter colorFilter) {}

            @Override
            public int getOpacity() {
                return PixelFormat.TRANSLUCENT;
            }
        };
    }

    /**
     * Returns an upward arrow with a vertical shaft, drawn on a 52 percent scale of the bounds
     * with a thicker 2.8 dp round stroke than the copy icon.
     */
    public static Drawable getGoToTopVectorDrawable(final Context ctx, final int iconColor) {
        final float density = ctx.getResources().getDisplayMetrics().density;
        return new Drawable() {
            @Override
            public void draw(@NonNull Canvas canvas) {
                Rect bounds = getBounds();
                int w = bounds.width();
                int h = bounds.height();
                if (w <= 0 || h <= 0) return;

                float cx = bounds.exactCenterX();
                float cy = bounds.exactCenterY();
                float s = w * 0.52f;
                float sy = h * 0.52f;

                Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
                p.setColor(iconColor);
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(2.8f * density);
                p.setStrokeCap(Paint.Cap.ROUND);
                p.setStrokeJoin(Paint.Join.ROUND);
 
                // The shaft runs from 0.42 below center to 0.38 above it, stopping short of the
                // tip so the round cap does not poke past the arrow head.
                canvas.drawLine(cx, cy + sy * 0.42f, cx, cy - sy * 0.38f, p);
 
                // The head is an open chevron: from 0.42 left and 0.05 up, to the tip 0.42 above
                // center, to 0.42 right; with 100 px bounds (scale 52) the tip is about 21.8 px
                // above center.
                Path arrowPath = new Path();
                arrowPath.moveTo(cx - s * 0.42f, cy - sy * 0.05f);
                arrowPath.lineTo(cx, cy - sy * 0.42f);
                arrowPath.lineTo(cx + s * 0.42f, cy - sy * 0.05f);
                canvas.drawPath(arrowPath, p);
            }

            @Override
            public void setAlpha(int alpha) {}

            @Override
            public void setColorFilter(ColorFilter colorFilter) {}

            @Override
            public int getOpacity() {
                return PixelFormat.TRANSLUCENT;
            }
        };
    }

    /**
     * Mirror image of getGoToTopVectorDrawable: every vertical offset has its sign flipped, so the
     * shaft and the chevron point down while sizes and stroke stay the same.
     */
    public static Drawable getGoToBottomVectorDrawable(final Context ctx, final int iconColor) {
        final float density = ctx.getResources().getDisplayMetrics().density;
        return new Drawable() {
            @Override
            public void draw(@NonNull Canvas canvas) {
                Rect bounds = getBounds();
                int w = bounds.width();
                int h = bounds.height();
                if (w <= 0 || h <= 0) return;

                float cx = bounds.exactCenterX();
                float cy = bounds.exactCenterY();
                float s = w * 0.52f;
                float sy = h * 0.52f;
 
                Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
                p.setColor(iconColor);
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(2.8f * density);
                p.setStrokeCap(Paint.Cap.ROUND);
                p.setStrokeJoin(Paint.Join.ROUND);
 
                canvas.drawLine(cx, cy - sy * 0.42f, cx, cy + sy * 0.38f, p);
 
                Path arrowPath = new Path();
                arrowPath.moveTo(cx - s * 0.42f, cy + sy * 0.05f);
                arrowPath.lineTo(cx, cy + sy * 0.42f);
                arrowPath.lineTo(cx + s * 0.42f, cy + sy * 0.05f);
                canvas.drawPath(arrowPath, p);
            }

            @Override
            public void setAlpha(int alpha) {}

            @Override
            public void setColorFilter(ColorFilter colorFilter) {}

            @Override
            public int getOpacity() {
                return PixelFormat.TRANSLUCENT;
            }
        };
    }

    /**
     * Returns a three-node "share" glyph: two strokes from a left node to upper and lower right
     * nodes, with filled circles of 3.5 dp radius at all three ends.
     */
    public static Drawable getShareVectorDrawable(final Context ctx, final int iconColor) {
        final float density = ctx.getResources().getDisplayMetrics().density;
        return new Drawable() {
            @Override
            public void draw(@NonNull Canvas canvas) {
                Rect bounds = getBounds();
                int w = bounds.width();
                int h = bounds.height();
                if (w <= 0 || h <= 0) return;

                float cx = bounds.exactCenterX();
                float cy = bounds.exactCenterY();
                // Every offset, vertical ones included, scales by width alone, so non-square
                // bounds keep the glyph's shape; 100 px wide bounds give s = 78, nodes 27.3 px
                // left and right of center and 23.4 px above and below.
                float s = w * 0.78f;

                Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
                p.setColor(iconColor);

                float nodeRadius = 3.5f * density;

                float leftX = cx - s * 0.35f;
                float leftY = cy;

                float rightTopX = cx + s * 0.35f;
                float rightTopY = cy - s * 0.30f;

                float rightBotX = cx + s * 0.35f;
                float rightBotY = cy + s * 0.30f;

                // The lines are stroked first and the circles filled afterward with the same
                // paint, so the nodes cover the line ends.
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(2.2f * density);
                canvas.drawLine(leftX, leftY, rightTopX, rightTopY, p);
                canvas.drawLine(leftX, leftY, rightBotX, rightBotY, p);
 
                p.setStyle(Paint.Style.FILL);
                canvas.drawCircle(leftX, leftY, nodeRadius, p);
                canvas.drawCircle(rightTopX, rightTopY, nodeRadius, p);
                canvas.drawCircle(rightBotX, rightBotY, nodeRadius, p);
            }

            @Override
            public void setAlpha(int alpha) {}

            @Override
            public void setColorFilter(ColorFilter colorFilter) {}

            @Override
            public int getOpacity() {
                return PixelFormat.TRANSLUCENT;
            }
        };
    }

    /**
     * Returns an oval with a semi-transparent fill and a light border, picking fill and border by
     * theme; the border width is truncated to whole pixels, e.g. density 2.625 gives (int)3.15 = 3
     * px, and density 0.75 gives 0.
     */
    public static Drawable getTranslucentFloatingCircleDrawable(Context ctx, boolean isDark) {
        float density = ctx.getResources().getDisplayMetrics().density;
        
        GradientDrawable gd = new GradientDrawable();
        gd.setShape(GradientDrawable.OVAL);
        if (isDark) {
                                
            gd.setColor(android.graphics.Color.parseColor("#B31E293B"));
            gd.setStroke((int)(1.2f * density), android.graphics.Color.parseColor("#55FFFFFF"));
        } else {
                                
            gd.setColor(android.graphics.Color.parseColor("#B30070F3"));
            gd.setStroke((int)(1.2f * density), android.graphics.Color.parseColor("#80FFFFFF"));
        }
        return gd;
    }

    /**
     * Stacks a faint dark rounded rectangle under a tinted rounded panel of the same 12 dp radius;
     * the dark theme gets a thinner 1 dp border, the light theme a 1.5 dp border.
     */
    public static Drawable getHighlyRoundedGlassHeader(Context ctx, boolean isDark) {
        float density = ctx.getResources().getDisplayMetrics().density;
        
        GradientDrawable shadow = new GradientDrawable();
        shadow.setShape(GradientDrawable.RECTANGLE);
        shadow.setColor(isDark ? Color.parseColor("#15000000") : Color.parseColor("#1F000000"));
        shadow.setCornerRadius(12f * density);

        GradientDrawable main = new GradientDrawable();
        main.setShape(GradientDrawable.RECTANGLE);
        if (isDark) {
            main.setColor(Color.parseColor("#B3121212")); 
            main.setStroke((int)(1f * density), Color.parseColor("#22FFFFFF"));
        } else {
            main.setColor(Color.parseColor("#B3EDF2F7")); 
            main.setStroke((int)(1.5f * density), Color.parseColor("#E2E8F0"));
        }
        main.setCornerRadius(12f * density);

        Drawable[] layers = new Drawable[2];
        layers[0] = shadow;
        layers[1] = main;

        LayerDrawable ld = new LayerDrawable(layers);
        ld.setLayerInset(0, 0, 0, 0, 0); 
        // Only the top layer is inset, at its bottom edge, so a strip of the shadow layer shows
        // below the panel; at density 2 the strip is (int)3.0 = 3 px tall.
        ld.setLayerInset(1, 0, 0, 0, (int)(1.5f * density));
        return ld;
    }

    /**
     * Ring-style progress indicator: a black disc, a full track circle, then an arc whose sweep
     * follows the progress value set by setProgress.
     */
    public static class CircularProgressDrawable extends Drawable {
        /**
         * pBlack fills the disc, pGray strokes the full track and pCore strokes the progress arc;
         * both strokes are 3.5 dp wide.
         */
        private final Paint pBlack, pGray, pCore;
        private final float density;
        private float progress = 0f;
        private final RectF rect = new RectF();

        public CircularProgressDrawable(float density) {
            this.density = density;
            pBlack = new Paint(Paint.ANTI_ALIAS_FLAG);
            pBlack.setColor(android.graphics.Color.BLACK);
            pBlack.setStyle(Paint.Style.FILL);

            pGray = new Paint(Paint.ANTI_ALIAS_FLAG);
            pGray.setColor(android.graphics.Color.parseColor("#3B82F6")); 
            pGray.setStyle(Paint.Style.STROKE);
            pGray.setStrokeWidth(3.5f * density);

            pCore = new Paint(Paint.ANTI_ALIAS_FLAG);
            pCore.setColor(android.graphics.Color.parseColor("#00D2C4"));
            pCore.setStyle(Paint.Style.STROKE);
            pCore.setStrokeWidth(3.5f * density);
        }

        /**
         * Expects a fraction where 1 means complete; invalidateSelf asks the host view to redraw,
         * so the arc updates without any other call.
         */
        public void setProgress(float progress) {
            this.progress = progress;
            invalidateSelf();
        }

        @Override
        public void draw(@NonNull Canvas canvas) {
            Rect bounds = getBounds();
            float padding = 4f * density;
            // The arc rectangle is the bounds inset by 4 dp on every side, and the disc uses the
            // same inset radius, so the strokes straddle the disc's edge.
            rect.set(bounds.left + padding, bounds.top + padding, bounds.right - padding, bounds.bottom - padding);
            canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), (bounds.width() / 2f) - padding, pBlack);
            // Sweeps start at -90 degrees, the 12 o'clock position, and run clockwise; the track
            // always sweeps a full 360.
            canvas.drawArc(rect, -90f, 360f, false, pGray);
            // Progress 0.25 sweeps 90 degrees, from 12 to 3 o'clock; 0 draws no visible arc and 1
            // covers the whole track.
            canvas.drawArc(rect, -90f, progress * 360f, false, pCore);
        }

        @Override public void setAlpha(int alpha) {}
        @Override public void setColorFilter(ColorFilter colorFilter) {}
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }

    /**
     * Builds but does not show a blocking "processing" dialog; the caller must call show and later
     * dismiss, because it cannot be cancelled by back or outside taps.
     */
    public static Dialog showThumbnailProgressDialog(Context ctx) {
        final Dialog d = new Dialog(ctx);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);

        d.setCancelable(false);
        d.setCanceledOnTouchOutside(false);

        // Theme comes from the isDark flag in the ThemePrefs preferences, read each time, so a
        // dialog built after a theme switch picks up the new colors.
        android.content.SharedPreferences prefs = ctx.getSharedPreferences("ThemePrefs", Context.MODE_PRIVATE);
        boolean isDark = prefs.getBoolean("isDark", false);
        float density = ctx.getResources().getDisplayMetrics().density;

        LinearLayout layout = new LinearLayout(ctx);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding((int)(30*density), (int)(30*density), (int)(30*density), (int)(30*density));
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.setBackground(AppPanels.getFlatGlass(ctx, isDark));

        ProgressBar pb = new ProgressBar(ctx);
        int pbSize = (int)(46 * density);
        LinearLayout.LayoutParams pbLp = new LinearLayout.LayoutParams(pbSize, pbSize);
        pbLp.bottomMargin = (int)(15 * density);
        pb.setLayoutParams(pbLp);
        layout.addView(pb);

        TextView tvMsg = new TextView(ctx);
        tvMsg.setText("Processing media, please wait...");
        tvMsg.setTextSize(14);
        tvMsg.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        tvMsg.setTextColor(isDark ? android.graphics.Color.WHITE : android.graphics.Color.parseColor("#0F172A"));
        tvMsg.setGravity(Gravity.CENTER);
        layout.addView(tvMsg);

        d.setContentView(layout);
        if (d.getWindow() != null) {
            d.getWindow().setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT));
            // The window is sized after setContentView: 80 percent of screen width, e.g. 1080 px
            // gives 864 px, and height wraps the content.
            d.getWindow().setLayout((int)(ctx.getResources().getDisplayMetrics().widthPixels * 0.8), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        return d;
    }

    /**
     * Shows a non-cancelable title, icon and body dialog whose only exit is the Ok button.
     */
    public static void showSingleOkMessageInfoDialog(Context ctx, String infoMsg) {
        final Dialog d = new Dialog(ctx);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);

        d.setCancelable(false);
        d.setCanceledOnTouchOutside(false);

        android.content.SharedPreferences prefs = ctx.getSharedPreferences("ThemePrefs", Context.MODE_PRIVATE);
        boolean isDark = prefs.getBoolean("isDark", false);
        float density = ctx.getResources().getDisplayMetrics().density;

        LinearLayout layout = new LinearLayout(ctx);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding((int)(25*density), (int)(30*density), (int)(25*density), (int)(30*density));
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.setBackground(AppPanels.getFlatGlass(ctx, isDark));

        ImageView ivLogo = new ImageView(ctx);
        LinearLayout.LayoutParams logoParams = new LinearLayout.LayoutParams((int)(90*density), (int)(90*density));
        logoParams.bottomMargin = (int)(14*density);
        ivLogo.setLayoutParams(logoParams);
        ivLogo.setImageDrawable(GlassDialog.getCustomProgrammaticInfoIcon(ctx));
        layout.addView(ivLogo);

        TextView tvTitle = new TextView(ctx);
        tvTitle.setText("Message Info");
        tvTitle.setTextSize(18);
        tvTitle.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        tvTitle.setTextColor(isDark ? android.graphics.Color.WHITE : android.graphics.Color.parseColor("#0F172A"));
        tvTitle.setGravity(Gravity.CENTER);
        layout.addView(tvTitle);

        TextView tvMsg = new TextView(ctx);
        // infoMsg is parsed as HTML, so callers can pass markup such as bold tags, and a literal
        // angle bracket in it must be escaped.
        tvMsg.setText(Html.fromHtml(infoMsg));
        tvMsg.setTextSize(14);
        tvMsg.setGravity(Gravity.CENTER);
        tvMsg.setTextColor(ThemeHelper.getDialogBodyTextColor(isDark));
        LinearLayout.LayoutParams lpMsg = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lpMsg.topMargin = (int)(10*density);
        lpMsg.bottomMargin = (int)(20*density);
        tvMsg.setLayoutParams(lpMsg);
        layout.addView(tvMsg);

        Button btnOk = new Button(ctx);
        btnOk.setText("Ok");
        btnOk.setTextColor(android.graphics.Color.WHITE);
        btnOk.setTextSize(13);
        btnOk.setBackground(GlassDialog.get3DBlueButtonDrawable(ctx, isDark));
        btnOk.setOnClickListener(v -> d.dismiss());
        layout.addView(btnOk, new LinearLayout.LayoutParams((int)(140*density), (int)(44*density)));

        d.setContentView(layout);
        if (d.getWindow() != null) {
            d.getWindow().setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT));
            d.getWindow().setWindowAnimations(R.style.DialogFadeAnimation);
            d.getWindow().setLayout((int)(ctx.getResources().getDisplayMetrics().widthPixels * 0.86), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        // Exceptions from show are swallowed, so a call made after the host activity has gone away
        // shows nothing instead of crashing.
        try {
            d.show();
        } catch (Exception ignored) {}
    }

    /**
     * Lets the user pick up to seven other group members and starts a voice or video call with one
     * of them, then invites the rest into that call.
     */
    public static void showGroupCallParticipantSelectionDialog(final androidx.appcompat.app.AppCompatActivity activity, final LocalRepo localRepo, String targetId, String targetName, String myDeviceId, final boolean isVideo) {
        java.util.ArrayList<String> groupMembers = localRepo.getGroupMembers(targetId);
        // With no members, a transient message replaces the dialog and nothing else is built.
        if (groupMembers == null || groupMembers.isEmpty()) {
            GlassDialog.showTransientInfo(activity, "No group members available.");
            return;
        }

        final Dialog d = new Dialog(activity);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setCancelable(true);
        d.setCanceledOnTouchOutside(true);

        final boolean isDark = activity.getSharedPreferences("ThemePrefs", Context.MODE_PRIVATE).getBoolean("isDark", false);
        float density = activity.getResources().getDisplayMetrics().density;

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding((int)(20 * density), (int)(22 * density), (int)(20 * density), (int)(22 * density));
        root.setBackground(AppPanels.getFlatGlass(activity, isDark));

        TextView tvTitle = new TextView(activity);
        tvTitle.setText(isVideo ? "Group Video Call" : "Group Voice Call");
        tvTitle.setTextSize(18);
        tvTitle.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        tvTitle.setTextColor(isDark ? Color.WHITE : Color.parseColor("#0F172A"));
        tvTitle.setGravity(Gravity.CENTER);
        root.addView(tvTitle);

        TextView tvSub = new TextView(activity);
        tvSub.setText("Select up to 7 other members (Max 8 total participants):");
        tvSub.setTextSize(12);
        tvSub.setTextColor(ThemeHelper.getDialogBodyTextColor(isDark));
        tvSub.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams subLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        subLp.topMargin = (int)(6 * density);
        subLp.bottomMargin = (int)(12 * density);
        tvSub.setLayoutParams(subLp);
        root.addView(tvSub);

        final java.util.ArrayList<java.util.HashMap<String, String>> selectionList = new java.util.ArrayList<>();
        final java.util.HashSet<String> selectedIds = new java.util.HashSet<>();

        // The local device, matched without regard to case, and any blocked member are left out of
        // the list, so they can never be selected.
        for (String memId : groupMembers) {
            if (memId.equalsIgnoreCase(myDeviceId)) continue;
            if (localRepo.isPeerBlocked(memId)) continue;

            java.util.HashMap<String, String> map = new java.util.HashMap<>();
            map.put("id", memId);
            java.util.HashMap<String, String> cInfo = localRepo.getContactById(memId);
            if (cInfo != null) {
                map.put("name", com.evdedex.GroupManager.sanitizeDisplayText(com.evdedex.SecurityHelper.decrypt(cInfo.get("name"))));
                map.put("phone", com.evdedex.SecurityHelper.decrypt(cInfo.get("phone")));
            } else {
                // Members without a contact entry are labeled with the first eight characters of
                // their id; Math.min keeps ids shorter than eight from throwing.
                map.put("name", "Group Member (" + memId.substring(0, Math.min(8, memId.length())) + ")");
                map.put("phone", "08xxxx");
            }
            selectionList.add(map);
        }

        ListView lv = new ListView(activity);
        lv.setDivider(null);
        lv.setDividerHeight(0);

        // The adapter reads selectionList for the rows and selectedIds for check state, so the
        // checks survive row recycling while scrolling.
        final BaseAdapter adapter = new BaseAdapter() {
            @Override public int getCount() { return selectionList.size(); }
            @Override public Object getItem(int pos) { return selectionList.get(pos); }
            @Override public long getItemId(int pos) { return pos; }
            @Override
            public View getView(int pos, View convertView, ViewGroup parent) {
                View v = convertView;
                if (v == null) {
                    v = activity.getLayoutInflater().inflate(R.layout.item_contact, parent, false);
                }
                final java.util.HashMap<String, String> item = selectionList.get(pos);
                TextView tN = v.findViewById(R.id.tv_contact_name);
                TextView tP = v.findViewById(R.id.tv_contact_phone);
                CheckBox cb = v.findViewById(R.id.cb_select_contact);
                ImageView ivAvatar = v.findViewById(R.id.iv_avatar);

                final String memId = item.get("id");
                if (tN != null) {
                    tN.setText(item.get("name"));
                    tN.setTextColor(isDark ? Color.WHITE : Color.parseColor("#0F172A"));
                }
                if (tP != null) tP.setText(item.get("phone"));
                if (ivAvatar != null) {
                    // Avatars are looked up as avatar_<lowercased raw id>.jpg in app storage; the
                    // cache key includes the file's last-modified time, so a replaced avatar gets
                    // a new cache entry instead of a stale bitmap.
                    String rawId = com.evdedex.SecurityHelper.getRawStaticUUID(memId).toLowerCase();
                    java.io.File avatarFile = new java.io.File(activity.getFilesDir(), "avatar_" + rawId + ".jpg");
                    if (avatarFile.exists() && avatarFile.length() > 0) {
                        Bitmap cBm = UIManager.getCachedCircularAvatar("group_mem_" + rawId + "_" + avatarFile.lastModified(), avatarFile);
                        if (cBm != null) {
                            ivAvatar.setImageBitmap(cBm);
                        } else {
                            ivAvatar.setImageResource(android.R.drawable.sym_def_app_icon);
                        }
                    } else {
                        ivAvatar.setImageResource(android.R.drawable.sym_def_app_icon);
                    }
                }
                if (cb != null) {
                    cb.setVisibility(View.VISIBLE);
                    // A recycled row may carry a checked-change listener from earlier use;
                    // removing it before setChecked keeps the state restore from firing selection
                    // logic.
                    cb.setOnCheckedChangeListener(null);
                    cb.setChecked(selectedIds.contains(memId));
                    try {
                        android.content.res.ColorStateList csl = new android.content.res.ColorStateList(
                            new int[][]{ new int[]{android.R.attr.state_checked}, new int[]{-android.R.attr.state_checked} },
                            new int[]{ Color.BLACK, Color.parseColor("#4B5563") }
                        );
                        cb.setButtonTintList(csl);
                    } catch (Exception ignored) {}

                    // Selection is tracked in a click listener rather than a checked-change
                    // listener, so only user taps change selectedIds, not the setChecked calls
                    // made when binding rows.
                    cb.setOnClickListener(cView -> {
                        boolean isChecked = ((CheckBox) cView).isChecked();
                        if (isChecked) {
                            // The cap is seven because the caller is the eighth participant; with
                            // seven already chosen, an eighth tap is rolled back by unchecking the
                            // box and a message is shown.
                            if (selectedIds.size() >= 7) {
                                ((CheckBox) cView).setChecked(false);
                                GlassDialog.showTransientInfo(activity, "Maximum 8 total participants allowed.");
                            } else {
                                selectedIds.add(memId);
                            }
                        } else {
                            selectedIds.remove(memId);
                        }
                    });
                }
                return v;
            }
        };
        lv.setAdapter(adapter);

        // The list has a fixed 220 dp height, so long member lists scroll inside the dialog
        // instead of growing it.
        LinearLayout.LayoutParams lvLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)(220 * density));
        root.addView(lv, lvLp);

        LinearLayout btnRow = new LinearLayout(activity);
        btnRow.setOrientation(LinearLayout.HORIZONTAL);
        btnRow.setGravity(Gravity.CENTER);
        btnRow.setPadding(0, (int)(14 * density), 0, 0);

        int bw = (int)(110 * density);
        int bh = (int)(44 * density);

        Button btnCancel = new Button(activity);
        btnCancel.setText("Cancel");
        btnCancel.setTextColor(Color.WHITE);
        btnCancel.setBackground(GlassDialog.get3DBlueButtonDrawable(activity, isDark));
        btnCancel.setOnClickListener(v -> d.dismiss());
        btnRow.addView(btnCancel, new LinearLayout.LayoutParams(bw, bh));

        View space = new View(activity);
        btnRow.addView(space, new LinearLayout.LayoutParams((int)(16*density), 1));

        Button btnStartCall = new Button(activity);
        btnStartCall.setText("Start Call");
        btnStartCall.setTextColor(Color.WHITE);
        btnStartCall.setBackground(GlassDialog.get3DBlueButtonDrawable(activity, isDark));
        // Starting needs at least one selection; the dialog is dismissed before the call manager
        // is invoked.
        btnStartCall.setOnClickListener(v -> {
            if (selectedIds.isEmpty()) {
                GlassDialog.showTransientInfo(activity, "Select at least 1 member.");
                return;
            }
            d.dismiss();
            // These static flags are raised before the call screen launches, ahead of the activity
            // switch.
            ChatActivity.isExternalIntentActive = true;
            MainActivity.isSwitchingActivity = true;

            // HashSet has no defined order, so the member chosen as the call's primary peer may be
            // any of the selected ones.
            java.util.Iterator<String> it = selectedIds.iterator();
            String primaryId = it.next();

            // Invitations go to the instance returned after initiateVideoCall; if none is active,
            // only the primary member is called. Failures reading a member's contact leave the
            // default name and an empty phone.
            if (isVideo) {
                P2PVideoCallManager.initiateVideoCall(activity, primaryId, com.evdedex.GroupManager.sanitizeDisplayText(targetName));
                P2PVideoCallManager vCall = P2PVideoCallManager.getActiveVideoCallInstance();
                if (vCall != null) {
                    for (String m : selectedIds) {
                        if (m == null || m.equalsIgnoreCase(primaryId)) continue;
                        String mName = "Peer Friend";
                        String mPhone = "";
                        try {
                            java.util.HashMap<String, String> cInfo = (localRepo != null) ? localRepo.getContactById(m) : null;
                            if (cInfo != null) {
                                mName = com.evdedex.GroupManager.sanitizeDisplayText(com.evdedex.SecurityHelper.decrypt(cInfo.get("name")));
                                mPhone = com.evdedex.SecurityHelper.decrypt(cInfo.get("phone"));
                            }
                        } catch (Throwable ignored) {}
                        vCall.invitePeerToOngoingVideoCall(m, mName, mPhone);
                    }
                }
            } else {
                // The voice path mirrors the video path, using the voice manager's initiate and
                // invite methods.
                P2PVoiceCallManager.initiateCall(activity, primaryId, com.evdedex.GroupManager.sanitizeDisplayText(targetName));
                P2PVoiceCallManager call = P2PVoiceCallManager.getActiveCallInstance();
                if (call != null) {
                    for (String m : selectedIds) {
                        if (m == null || m.equalsIgnoreCase(primaryId)) continue;
                        String mName = "Peer Friend";
                        String mPhone = "";
                        try {
                            java.util.HashMap<String, String> cInfo = (localRepo != null) ? localRepo.getContactById(m) : null;
                            if (cInfo != null) {
                                mName = com.evdedex.GroupManager.sanitizeDisplayText(com.evdedex.SecurityHelper.decrypt(cInfo.get("name")));
                                mPhone = com.evdedex.SecurityHelper.decrypt(cInfo.get("phone"));
                            }
                        } catch (Throwable ignored) {}
                        call.invitePeerToOngoingCall(m, mName, mPhone);
                    }
                }
            }
        });
        btnRow.addView(btnStartCall, new LinearLayout.LayoutParams(bw, bh));

        root.addView(btnRow);

        d.setContentView(root);
        if (d.getWindow() != null) {
            d.getWindow().setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(Color.TRANSPARENT));
            d.getWindow().setLayout((int)(activity.getResources().getDisplayMetrics().widthPixels * 0.9), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        d.show();
    }

    /**
     * Shows a peer's safety code with a verification status header; it does nothing for a null
     * activity or target.
     */
    public static void showSecurityCodeDialog(final Activity activity, final LocalRepo localRepo, final String activeTargetId) {
        if (activity == null || activeTargetId == null) return;
        // Ids starting with GRP_, in any case, are groups and have no single peer key, so the
        // dialog is not shown.
        if (activeTargetId.toUpperCase().startsWith("GRP_")) return;

        String safetyCode = com.evdedex.SecurityHelper.getSafetyCodeForPeer(activity, activeTargetId);

        boolean changed = false;
        try {
            if (localRepo != null && localRepo.isPeerIdentityChanged(activeTargetId)) changed = true;
        } catch (Throwable ignored) {}

        boolean verified = false;
        try {
            if (localRepo != null && localRepo.isPeerIdentityVerified(activeTargetId)) verified = true;
        } catch (Throwable ignored) {}

        // The header picks one of three states; a changed key takes precedence over verified, so a
        // peer whose key changed after verification shows the red warning.
        String msg = "";
        if (changed) {
            msg += "<b><font color='#EF4444'>Warning: this peer's security key has changed.</font></b><br/>Compare this code with your peer via a trusted channel before trusting this identity.<br/><br/>";
        } else if (verified) {
            msg += "<b><font color='#10B981'>Identity marked as verified.</font></b><br/>Re-verify if you have any doubt.<br/><br/>";
        } else {
            msg += "This identity is <b>not verified</b> yet. Compare this code with your peer via a trusted channel, then mark as verified.<br/><br/>";
        }
        // A null or blank code gets a notice instead; otherwise each newline becomes an HTML line
        // break so the code's line layout survives HTML rendering.
        if (safetyCode == null || safetyCode.trim().isEmpty()) {
            msg += "Security code is not available yet for this peer.";
        } else {
            msg += safetyCode.replace("\n", "<br/>");
        }

        // Only the affirmative answer calls acknowledgePeerIdentityChanged; errors from the
        // repository are swallowed, and the confirmation message still appears.
        GlassDialog.show(activity, "Security Code", msg, null, false, false, (yes, in) -> {
            if (!yes) return;
            try {
                if (localRepo != null) localRepo.acknowledgePeerIdentityChanged(activeTargetId);
            } catch (Throwable ignored) {}
            GlassDialog.showTransientInfo(activity, "Identity marked as verified.");
        });
    }

    /**
     * Builds the long-press menu for one message; items appear, grey out or disappear according to
     * message type, ownership, block state and the canDelete and isMineAndRecent flags the caller
     * passes.
     */
    public static void showChatActionMenuTrayDialog(final ChatActivity activity, final LocalRepo localRepo, final String myDeviceId, final String targetId, final String infoText, boolean isMineAndRecent, boolean canDelete, String currentPayload, final String msgIdStr, final String msgType, String senderId, String senderDisplayName, final String attachPath) {
        // Poke messages, by type or by a POKE_SIGNAL_ marker in the payload, get no menu at all.
        if ("POKE".equalsIgnoreCase(msgType) || (currentPayload != null && currentPayload.contains("POKE_SIGNAL_"))) {
            return;
        }

        // Closing any tray still open keeps only one on screen when long presses come quickly.
        if (activeActionMenuDialog != null && activeActionMenuDialog.isShowing()) {
            try { activeActionMenuDialog.dismiss(); } catch (Throwable ignored) {}
            activeActionMenuDialog = null;
        }

        final Dialog d = new Dialog(activity);
        activeActionMenuDialog = d;
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setCancelable(true);
        d.setCanceledOnTouchOutside(true);

        final boolean isDark = activity.getSharedPreferences("ThemePrefs", Context.MODE_PRIVATE).getBoolean("isDark", false);
        float density = activity.getResources().getDisplayMetrics().density;

        LinearLayout tray = new LinearLayout(activity);
        tray.setOrientation(LinearLayout.VERTICAL);
        tray.setPadding((int)(18 * density), (int)(20 * density), (int)(18 * density), (int)(20 * density));
        tray.setBackground(AppPanels.getFlatGlass(activity, isDark));

        TextView tvMenuTitle = new TextView(activity);
        tvMenuTitle.setText("Message Actions");
        tvMenuTitle.setTextSize(17);
        tvMenuTitle.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        tvMenuTitle.setTextColor(isDark ? Color.WHITE : Color.parseColor("#0F172A"));
        tvMenuTitle.setGravity(Gravity.CENTER_HORIZONTAL);
        tvMenuTitle.setPadding(0, 0, 0, (int)(16*density));
        tray.addView(tvMenuTitle);

        int iconBlueColor = Color.parseColor("#0070F3");
        int iconRedColor = Color.parseColor("#EF4444");
        int disabledGrayColor = Color.parseColor("#64748B");

        // Each item is 50 dp tall with a 7 dp gap below and a 22 dp icon; one LayoutParams object
        // is shared by all items.
        int itemHeightPx = (int)(50 * density);
        int iconSizePx = (int)(22 * density);
        LinearLayout.LayoutParams lpItem = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, itemHeightPx);
        lpItem.bottomMargin = (int)(7 * density);

        boolean isCurrentSticky = activity.isStickyMessage(msgIdStr);
        boolean isAnyActiveSticky = activity.hasStickyMessage();
        // Pinning needs a non-blank message id and either this message already pinned or no pinned
        // message at all; e.g. with another message pinned, the item shows at 40 percent opacity
        // and has no click listener.
        boolean stickyPinEnabled = (msgIdStr != null && !msgIdStr.trim().isEmpty()) && (isCurrentSticky || !isAnyActiveSticky);
        String stickyMenuText = isCurrentSticky ? "Unsticky Chat" : "Make Sticky Chat";
        Drawable pinIconDrawable = null;
        // The pin icon is tried through AppCompat, then ContextCompat, then a second resource; if
        // all three throw, the item is built with no icon.
        try {
            pinIconDrawable = androidx.appcompat.content.res.AppCompatResources.getDrawable(activity, R.drawable.pin_icon);
        } catch (Throwable ignored) {
            try {
                pinIconDrawable = androidx.core.content.ContextCompat.getDrawable(activity, R.drawable.pin_icon);
            } catch (Throwable ignored2) {
                try {
                    pinIconDrawable = androidx.appcompat.content.res.AppCompatResources.getDrawable(activity, R.drawable.ic_sticky_pin_vec);
                } catch (Throwable ignored3) {}
            }
        }
        // Whether the tap unpins or pins is fixed when the tray is built, not when it is tapped.
        final boolean actionIsUnsticky = isCurrentSticky;
        LinearLayout btnSticky = createActionMenuItem(activity, stickyMenuText, pinIconDrawable, iconBlueColor, isDark, lpItem, iconSizePx, false);
        if (!stickyPinEnabled) {
            btnSticky.setEnabled(false);
            btnSticky.setAlpha(0.4f);
        } else {
            btnSticky.setOnClickListener(vSticky -> {
                d.dismiss();
                if (actionIsUnsticky) {
                    activity.clearStickyMessage();
                } else {
                    activity.setStickyMessage(msgIdStr);
                }
            });
        }
        tray.addView(btnSticky);

        // Copy text is derived per type; MULTI_MEDIA never gets any, and other types get copy only
        // when plain text remains after trimming.
        String textToCopy = null;
        boolean showCopy = false;
        if ("TEXT".equalsIgnoreCase(msgType)) {
            String clean = ChatTextHelper.stripReplyRefTag(currentPayload);
            clean = ChatTextHelper.stripForwardRefTag(clean);
            clean = ChatTextHelper.stripBroadcastRefTag(clean);
            clean = ChatTextHelper.stripMuseReactTag(clean);
            // Group payloads look like [GRP_ID]:<group id>|||<body>; the 9 skips the tag and the 3
            // skips the separator, so "[GRP_ID]:G1|||hi" yields "hi". Without a separator the text
            // is kept as is.
            if (clean.contains("[GRP_ID]:")) {
                int tagIdx = clean.indexOf("[GRP_ID]:");
                String localPart = clean.substring(tagIdx + 9);
                int sepIdx = localPart.indexOf("|||");
                if (sepIdx != -1) clean = localPart.substring(sepIdx + 3);
            }
            // The HTML is reduced to plain characters, so copied text carries no markup.
            CharSequence plain = ChatTextHelper.fromHtmlSafe(clean);
            if (plain != null && plain.length() > 0) {
                String tr = plain.toString().trim();
                if (!tr.isEmpty()) {
                    textToCopy = tr;
                    showCopy = true;
                }
            }
        } else if (!"MULTI_MEDIA".equalsIgnoreCase(msgType)) {
            // For media and documents the forward caption wins; failing that, a [JSON_...]:
            // payload is parsed from just past its first colon and its caption field is used.
            String fwdCap = ChatTextHelper.extractForwardCaption(currentPayload);
            String captionText = fwdCap;
            if (captionText == null || captionText.trim().isEmpty()) {
                String clean = ChatTextHelper.stripBroadcastRefTag(currentPayload);
                clean = ChatTextHelper.stripForwardRefTag(clean);
                clean = ChatTextHelper.stripReplyRefTag(clean);
                if (clean.contains("[GRP_ID]:")) {
                    int tagIdx = clean.indexOf("[GRP_ID]:");
                    String localPart = clean.substring(tagIdx + 9);
                    int sepIdx = localPart.indexOf("|||");
                    if (sepIdx != -1) clean = localPart.substring(sepIdx + 3);
                }
                // This assumes the tag itself holds no colon; e.g. [JSON_X]:{"caption":"hi"} gives
                // "hi", and a parse failure leaves captionText empty.
                if (clean.startsWith("[JSON_")) {
                    int colon = clean.indexOf(":");
                    if (colon != -1) {
                        try {
                            JSONObject jObj = new JSONObject(clean.substring(colon + 1));
                            captionText = jObj.optString("caption", "");
                        } catch (Exception ignored) {}
                    }
                }
            }
            if (captionText != null && !captionText.trim().isEmpty()) {
                CharSequence plain = ChatTextHelper.fromHtmlSafe(captionText.trim());
                if (plain != null && plain.length() > 0) {
                    String tr = plain.toString().trim();
                    if (!tr.isEmpty()) {
                        textToCopy = tr;
                        showCopy = true;
                    }
                }
            }
        }

        final String finalCopyText = textToCopy;
        final boolean finalShowCopy = showCopy;
        // With nothing to copy, the icon is drawn grey and the item is dimmed and disabled rather
        // than removed, so the menu keeps the same layout.
        int copyIconColor = finalShowCopy ? iconBlueColor : disabledGrayColor;
        LinearLayout btnCopy = createActionMenuItem(activity, "Copy Chat's Text", getCopyVectorDrawable(activity, copyIconColor), copyIconColor, isDark, lpItem, iconSizePx, false);
        if (!finalShowCopy) {
            btnCopy.setEnabled(false);
            btnCopy.setAlpha(0.4f);
        } else {
            btnCopy.setEnabled(true);
            btnCopy.setAlpha(1.0f);
            btnCopy.setOnClickListener(vCopy -> {
                d.dismiss();
                try {
                    // The clip label is fixed; an exception here is shown to the user with its
                    // message instead of propagating.
                    android.content.ClipboardManager clipboard = (android.content.ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                    if (clipboard != null) {
                        android.content.ClipData clip = android.content.ClipData.newPlainText("Chat Message", finalCopyText);
                        clipboard.setPrimaryClip(clip);
                        GlassDialog.showTransientInfo(activity, "Text copied to clipboard");
                    }
                } catch (Throwable th) {
                    GlassDialog.showTransientInfo(activity, "Cannot copy text: " + th.getMessage());
                }
            });
        }
        tray.addView(btnCopy);

        // infoText is handed to the info dialog, which parses it as HTML.
        LinearLayout btnInfo = createActionMenuItem(activity, "Get Chat Info", R.drawable.ic_chat_info_vec, iconBlueColor, isDark, lpItem, iconSizePx, false);
        tray.addView(btnInfo);
        btnInfo.setOnClickListener(v -> { d.dismiss(); ChatActionMenuHelper.showSingleOkMessageInfoDialog(activity, infoText); });

        // Security code is offered only in one-to-one chats, using the same GRP_ prefix test as
        // showSecurityCodeDialog.
        if (targetId != null && !targetId.toUpperCase().startsWith("GRP_")) {
            LinearLayout btnSec = createActionMenuItem(activity, "View Security Code", R.drawable.ic_chat_info_vec, iconBlueColor, isDark, lpItem, iconSizePx, false);
            tray.addView(btnSec);
            // Builds the same status message as showSecurityCodeDialog, so edits to either text
            // need the same edit in the other for the two dialogs to match.
            btnSec.setOnClickListener(v -> {
                d.dismiss();
                String safetyCode = com.evdedex.SecurityHelper.getSafetyCodeForPeer(activity, targetId);
                boolean changed = false;
                boolean verified = false;
                try {
                    if (localRepo != null && localRepo.isPeerIdentityChanged(targetId)) changed = true;
                } catch (Throwable ignored) {}
                try {
                    if (localRepo != null && localRepo.isPeerIdentityVerified(targetId)) verified = true;
                } catch (Throwable ignored) {}

                String msg = "";
                if (changed) {
                    msg += "<b><font color='#EF4444'>Warning: this peer's security key has changed.</font></b><br/>Compare this code with your peer via a trusted channel before trusting this identity.<br/><br/>";
                } else if (verified) {
                    msg += "<b><font color='#10B981'>Identity marked as verified.</font></b><br/>Re-verify if you have any doubt.<br/><br/>";
                } else {
                    msg += "This identity is <b>not verified</b> yet. Compare this code with your peer via a trusted channel, then mark as verified.<br/><br/>";
                }
                if (safetyCode == null || safetyCode.trim().isEmpty()) {
                    msg += "Security code is not available yet for this peer.";
                } else {
                    msg += safetyCode.replace("\n", "<br/>");
                }

                GlassDialog.show(activity, "Security Code", msg, null, false, false, (yes, in) -> {
                    if (!yes) return;
                    try {
                        if (localRepo != null) localRepo.acknowledgePeerIdentityChanged(targetId);
                    } catch (Throwable ignored) {}
                    GlassDialog.showTransientInfo(activity, "Identity marked as verified.");
                });
            });
        }

        // Editing is offered only for the caller-flagged recent own messages, and only while the
        // chat target is not blocked.
        if (isMineAndRecent && !activity.isTargetBlocked()) {
            LinearLayout btnEdit = createActionMenuItem(activity, "Edit", R.drawable.ic_edit_vec, iconBlueColor, isDark, lpItem, iconSizePx, false);
            tray.addView(btnEdit);
            btnEdit.setOnClickListener(v -> { 
                d.dismiss(); 
                // A message id that does not parse as a long is passed to the edit dialog as -1.
                long parsedMsgId = -1; 
                try { parsedMsgId = Long.parseLong(msgIdStr); } catch (Exception ignored) {}
                ChatDialogManager.showEditInputDialog(activity, currentPayload, parsedMsgId, targetId, localRepo); 
            });
        }

        // Reply is hidden while the target is blocked; the preview summary is derived from the
        // payload and message type.
        if (!activity.isTargetBlocked()) {
            LinearLayout btnReply = createActionMenuItem(activity, "Reply", R.drawable.ic_reply_vec, iconBlueColor, isDark, lpItem, iconSizePx, false);
            tray.addView(btnReply);
            btnReply.setOnClickListener(v -> {
                d.dismiss();
                String cleanSummary = ChatTextHelper.stripReplyRefTag(currentPayload);
                cleanSummary = ChatTextHelper.stripForwardRefTag(cleanSummary);
                if ("TEXT".equalsIgnoreCase(msgType)) {
                    cleanSummary = ChatTextHelper.fromHtmlSafe(cleanSummary).toString().trim();
                    // Text summaries are capped at 60 characters: a 75-character text becomes its
                    // first 57 characters plus "...", exactly 60.
                    if (cleanSummary.length() > 60) cleanSummary = cleanSummary.substring(0, 57) + "...";
                } else if ("IMAGE".equalsIgnoreCase(msgType)) {
                    cleanSummary = "Photo";
                } else if ("MEDIA".equalsIgnoreCase(msgType)) {
                    String pLower = cleanSummary.toLowerCase();
                    // MEDIA is called Video when the payload ends in .mp4, .3gp or .mkv after
                    // lowercasing, otherwise Audio; other types get fixed labels, and unknown
                    // types keep the stripped payload.
                    cleanSummary = (pLower.endsWith(".mp4") || pLower.endsWith(".3gp") || pLower.endsWith(".mkv")) ? "Video" : "Audio";
                } else if ("VOICE".equalsIgnoreCase(msgType)) {
                    cleanSummary = "Voice Message";
                } else if ("DOCUMENT".equalsIgnoreCase(msgType)) {
                    cleanSummary = "Document";
                } else if ("MULTI_MEDIA".equalsIgnoreCase(msgType)) {
                    cleanSummary = "Multiple Media Files";
                }
                activity.setupReplyPreview(senderId, senderDisplayName, msgType, cleanSummary, msgIdStr);
            });
        }

        LinearLayout btnForward = createActionMenuItem(activity, "Forward", R.drawable.ic_forward_vec, iconBlueColor, isDark, lpItem, iconSizePx, false);
        tray.addView(btnForward);
        btnForward.setOnClickListener(v -> {
            d.dismiss();
            // Forward and Share both stop, after the tray is closed, when
            // checkSelfSuspendedAndNotify returns true.
            if (ChatTransmissionManager.checkSelfSuspendedAndNotify(activity)) return;
            activity.startForwardSelection(msgIdStr);
        });

        LinearLayout btnShare = createActionMenuItem(activity, "Share", getShareVectorDrawable(activity, iconBlueColor), iconBlueColor, isDark, lpItem, iconSizePx, false);
        tray.addView(btnShare);
        btnShare.setOnClickListener(v -> {
            d.dismiss(); 
            if (ChatTransmissionManager.checkSelfSuspendedAndNotify(activity)) return;
            ChatActionMenuHelper.executeShareChatMessage(activity, msgType, currentPayload, attachPath);
        });

        // Ownership compares the local device id with the sender's raw static id without regard to
        // case; a null device id counts as not mine.
        final boolean finalIsMine = (myDeviceId != null && myDeviceId.equalsIgnoreCase(com.evdedex.SecurityHelper.getRawStaticUUID(senderId)));

        // Reporting is offered only for messages from others; the target's name comes from the
        // activity, and no resume callback or player view is passed.
        if (!finalIsMine) {
            LinearLayout btnReportIllegal = createActionMenuItem(activity, "Report Illegal Content", android.R.drawable.ic_dialog_alert, iconRedColor, isDark, lpItem, iconSizePx, true);
            tray.addView(btnReportIllegal);
            btnReportIllegal.setOnClickListener(v -> {
                d.dismiss();
                promptReportIllegalContentWithPreview(activity, targetId, activity.targetName, msgIdStr, null, null);
            });
        }

        LinearLayout btnReportBug = createActionMenuItem(activity, "Report Bug", android.R.drawable.ic_dialog_info, iconBlueColor, isDark, lpItem, iconSizePx, false);
        tray.addView(btnReportBug);
        btnReportBug.setOnClickListener(v -> {
            d.dismiss();
            activity.promptReportBug();
        });

        // Delete only appears when the caller allows it; the confirmation text tells the user
        // whether it removes for everyone or only locally.
        if (canDelete) {
            LinearLayout btnDelete = createActionMenuItem(activity, "Delete", R.drawable.ic_delete_vec, iconRedColor, isDark, lpItem, iconSizePx, true);
            tray.addView(btnDelete);
            btnDelete.setOnClickListener(v -> {
                d.dismiss();
                long parsedMsgId = -1;
                try {
                    parsedMsgId = Long.parseLong(msgIdStr);
                } catch (Exception ignored) {}
                final long finalMsgId = parsedMsgId;
                // An unparsable id becomes -1, and that -1 is what the local delete and the
                // compression abort receive.
                String msgText = finalIsMine ? "Delete this message for everyone?" : "Delete this message from your device?";
                GlassDialog.show(activity, "Delete Message", msgText, "", false, false, (yes, in) -> {
                    if (yes) {
                        // Local cleanup runs in this order: stop any pending image compression for
                        // the message, delete the row, unpin it if pinned, then reload history so
                        // the bubble disappears.
                        final boolean isGroup = activity.isGroupChat();
                        ChatImageHelper.abortCompressionImmediately(activity, finalMsgId, currentPayload);
                        localRepo.deleteSingleChatMessage(finalMsgId);
                        activity.clearStickyMessageIfMatches(msgIdStr);
                        activity.loadChatHistory(false);
                        if (finalIsMine) {
                            // Only the sender's own deletions are announced to peers, on a
                            // background thread; any exception there is ignored, so the local
                            // delete stands even if notifying fails.
                            new Thread(() -> {
                                try {
                                    if (isGroup) {
                                        java.util.ArrayList<String> memberIds = localRepo.getGroupMembers(targetId);
                                        // Group deletes wrap the payload in the same
                                        // [GRP_ID]:<id>||| form used for group messages and send
                                        // it to each member except this device.
                                        String rawPayload = "[GRP_ID]:" + targetId + "|||" + currentPayload;
                                        for (String mid : memberIds) {
                                            if (mid.equalsIgnoreCase(myDeviceId)) continue;
                                            // When a peer address is known the delete goes as a
                                            // direct message; when the peer is offline it goes
                                            // through sendSystemMsgAES instead.
                                            NetworkHelper.getPeerIPAddress(activity, mid, new NetworkHelper.IPCallback() {
                                                @Override
                                                public void onIPReceived(String ip, int port) {
                                                    NetworkHelper.sendDirectP2PMsg(activity, ip, port, mid, "SYS_CHAT_DELETE", rawPayload, null, -1);
                                                }

                                                @Override
                                                public void onOffline() {
                                                    NetworkHelper.sendSystemMsgAES(activity, mid, "SYS_CHAT_DELETE", rawPayload);
                                                }
                                            });
                                        }
                                    } else {
                                        NetworkHelper.getPeerIPAddress(activity, targetId, new NetworkHelper.IPCallback() {
                                            @Override
                                            public void onIPReceived(String ip, int port) {
                                                NetworkHelper.sendDirectP2PMsg(activity, ip, port, targetId, "SYS_CHAT_DELETE", currentPayload, null, -1);
                                            }

                                            @Override
                                            public void onOffline() {
                                                NetworkHelper.sendSystemMsgAES(activity, targetId, "SYS_CHAT_DELETE", currentPayload);
                                            }
                                        });
                                    }
                                } catch (Exception ignored) {}
                            }).start();
                        }
                    }
                });
            });
        }

        // Clears the static only if it still points at this dialog, so a tray opened after this
        // one is not forgotten when this one closes.
        d.setOnDismissListener(dialog -> {
            if (activeActionMenuDialog == d) {
                activeActionMenuDialog = null;
            }
        });

        d.setContentView(tray);
        if (d.getWindow() != null) {
            d.getWindow().setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(Color.TRANSPARENT));
            d.getWindow().setWindowAnimations(R.style.DialogFadeAnimation);
            // Tray width is 82 percent of the screen, e.g. 886 px on a 1080 px screen.
            d.getWindow().setLayout((int)(activity.getResources().getDisplayMetrics().widthPixels * 0.82), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        d.show();
    }

    /**
     * Same as the full overload with no player view, so the report captures whatever overlay or
     * activity screen is found.
     */
    public static android.widget.ImageButton createReportIllegalFloatingButton(Activity activity, String targetPeerId, String targetPeerName, final Runnable onPreReportPauseAction, final Runnable onPostReportResumeAction) {
        return createReportIllegalFloatingButton(activity, targetPeerId, targetPeerName, null, onPreReportPauseAction, onPostReportResumeAction);
    }

    /**
     * Returns a red round alert button for media players, laid out for the top-right of a
     * RelativeLayout; it returns null for a null activity.
     */
    public static android.widget.ImageButton createReportIllegalFloatingButton(Activity activity, String targetPeerId, String targetPeerName, final android.view.View playerTargetView, final Runnable onPreReportPauseAction, final Runnable onPostReportResumeAction) {
        if (activity == null) return null;
        float density = activity.getResources().getDisplayMetrics().density;
        android.widget.ImageButton btn = new android.widget.ImageButton(activity);
        btn.setImageResource(android.R.drawable.ic_dialog_alert);
        btn.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        GradientDrawable redBg = new GradientDrawable();
        redBg.setShape(GradientDrawable.OVAL);
        redBg.setColors(new int[]{Color.parseColor("#EF4444"), Color.parseColor("#B91C1C")});
        redBg.setStroke((int)(1.5f * density), Color.parseColor("#80FFFFFF"));
        btn.setBackground(redBg);
        btn.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        int size = (int)(44 * density);
        int pad = (int)(9 * density);
        btn.setPadding(pad, pad, pad, pad);
        // Alignment rules and margins only apply when the button is added to a RelativeLayout.
        android.widget.RelativeLayout.LayoutParams lp = new android.widget.RelativeLayout.LayoutParams(size, size);
        lp.addRule(android.widget.RelativeLayout.ALIGN_PARENT_TOP);
        lp.addRule(android.widget.RelativeLayout.ALIGN_PARENT_RIGHT);
        lp.topMargin = (int)(24 * density);
        lp.rightMargin = (int)(20 * density);
        btn.setLayoutParams(lp);
        btn.setClickable(true);
        btn.setFocusable(true);
        // The high elevation lifts the button above player surfaces in the same parent.
        btn.setElevation(30f * density);
        // The pause action runs before the prompt and its errors are ignored; the resume action
        // becomes the report flow's dismiss callback, so it runs when that flow ends.
        btn.setOnClickListener(v -> {
            if (onPreReportPauseAction != null) {
                try { onPreReportPauseAction.run(); } catch (Throwable ignored) {}
            }
            ChatActionMenuHelper.promptReportIllegalContentWithPreview(activity, targetPeerId, targetPeerName, null, onPostReportResumeAction, playerTargetView);
        });
        return btn;
    }

    /**
     * Same flow with no player view, so captureSanitizedScreen picks a source itself.
     */
    public static void promptReportIllegalContentWithPreview(Activity activity, String targetId, String targetName, String localMsgId, final Runnable onDismissCallback) {
        promptReportIllegalContentWithPreview(activity, targetId, targetName, localMsgId, onDismissCallback, null);
    }

    /**
     * First step of the report flow: a warning dialog whose Report button opens the description
     * dialog, passing the callback and capture source along.
     */
    public static void promptReportIllegalContentWithPreview(Activity activity, String targetId, String targetName, String localMsgId, final Runnable onDismissCallback, final android.view.View playerViewSource) {
        if (activity == null || activity.isFinishing()) return;
        final Dialog d = new Dialog(activity);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Back and outside taps cannot close it, so Cancel and Report are its only exits.
        d.setCancelable(false);
        d.setCanceledOnTouchOutside(false);
        boolean isDark = activity.getSharedPreferences("ThemePrefs", Context.MODE_PRIVATE).getBoolean("isDark", false);
        float d_density = activity.getResources().getDisplayMetrics().density;

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding((int)(22*d_density), (int)(24*d_density), (int)(22*d_density), (int)(24*d_density));
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setBackground(AppPanels.getFlatGlass(activity, isDark));

        ImageView ivAlert = new ImageView(activity);
        LinearLayout.LayoutParams aLp = new LinearLayout.LayoutParams((int)(70 * d_density), (int)(70 * d_density));
        aLp.bottomMargin = (int)(12 * d_density);
        ivAlert.setLayoutParams(aLp);
        ivAlert.setImageDrawable(GlassDialog.getCustomRedInfoIcon(activity));
        root.addView(ivAlert);

        TextView tvTitle = new TextView(activity);
        tvTitle.setText("Report Illegal Content");
        tvTitle.setTextSize(17);
        tvTitle.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        tvTitle.setTextColor(isDark ? Color.WHITE : Color.parseColor("#0F172A"));
        tvTitle.setGravity(Gravity.CENTER);
        root.addView(tvTitle);

        TextView tvMsg = new TextView(activity);
        String descText = "You are about to report illegal content in the current conversation/media. evdeDex will transmit a screenshot of the current screen to human moderators without including the Name, Phone Number, and Profile Picture of both User and Peer Friend, but Device IDs will be included. evdeDex will review and take necessary actions in accordance with applicable rules and regulations, including temporary or permanent blocking of the evdeDex account. The reported Peer Friend will receive a warning notification regarding this report without revealing your Name, Phone Number, and Profile Picture as the reporter. The reported Peer Friend has 1x24 hours to delete the illegal chat (whether text or non-text, not limited to any file type) and file an appeal if human moderators at evdeDex determine that the content sent by the Peer Friend is indeed illegal under applicable regulations and laws. By clicking Report, you declare that you agree and consciously report this illegal content.";
        tvMsg.setText(descText);
        tvMsg.setTextSize(12.5f);
        tvMsg.setGravity(Gravity.CENTER_HORIZONTAL);
        tvMsg.setTextColor(ThemeHelper.getDialogBodyTextColor(isDark));
        LinearLayout.LayoutParams lpMsg = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lpMsg.topMargin = (int)(10 * d_density);
        lpMsg.bottomMargin = (int)(18 * d_density);
        tvMsg.setLayoutParams(lpMsg);
        root.addView(tvMsg);

        LinearLayout btnRow = new LinearLayout(activity);
        btnRow.setOrientation(LinearLayout.HORIZONTAL);
        btnRow.setGravity(Gravity.CENTER);

        int bw = (int)(110 * d_density);
        int bh = (int)(44 * d_density);

        Button btnCancel = new Button(activity);
        btnCancel.setText("Cancel");
        btnCancel.setTextColor(Color.WHITE);
        btnCancel.setTextSize(12);
        btnCancel.setBackground(GlassDialog.get3DBlueButtonDrawable(activity, isDark));
        btnCancel.setOnClickListener(v -> d.dismiss());
        btnRow.addView(btnCancel, new LinearLayout.LayoutParams(bw, bh));

        View divSpacer = new View(activity);
        btnRow.addView(divSpacer, new LinearLayout.LayoutParams((int)(14 * d_density), 1));

        Button btnReport = new Button(activity);
        btnReport.setText("Report");
        btnReport.setTextColor(Color.WHITE);
        btnReport.setTextSize(12);
        btnReport.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        GradientDrawable redBtn = new GradientDrawable();
        redBtn.setShape(GradientDrawable.RECTANGLE);
        redBtn.setCornerRadius(1000f);
        redBtn.setColors(new int[]{Color.parseColor("#EF4444"), Color.parseColor("#B91C1C")});
        btnReport.setBackground(redBtn);
        // A one-element array, since lambdas can only capture final variables, lets the Report
        // click tell the dismiss listener not to run the callback.
        final boolean[] reportChosen = {false};
        btnReport.setOnClickListener(v -> {
            reportChosen[0] = true;
            d.dismiss();
            showIllegalContentDescriptionDialog(activity, targetId, targetName, localMsgId, onDismissCallback, playerViewSource);
        });
        btnRow.addView(btnReport, new LinearLayout.LayoutParams(bw, bh));

        root.addView(btnRow);

        // Runs on every way this dialog closes except Report, whose description flow runs the
        // callback itself.
        d.setOnDismissListener(dialog -> {
            if (!reportChosen[0] && onDismissCallback != null) onDismissCallback.run();
        });

        d.setContentView(root);
        if (d.getWindow() != null) {
            d.getWindow().setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(Color.TRANSPARENT));
            d.getWindow().setLayout((int)(activity.getResources().getDisplayMetrics().widthPixels * 0.9), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        d.show();
    }

    /**
     * Second step: collects a required violation text with the in-app keyboard, then starts
     * capture and upload; Cancel and taps outside the card run the callback.
     */
    private static void showIllegalContentDescriptionDialog(Activity activity, String targetId, String targetName, String localMsgId, final Runnable onDismissCallback, final android.view.View playerViewSource) {
        if (activity == null || activity.isFinishing()) return;
        // Any custom keyboard still open elsewhere is closed before this dialog adds its own.
        com.evdedex.CustomKeyboardManager.closeActiveKeyboard();
        final Dialog d = new Dialog(activity);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setCancelable(false);
        d.setCanceledOnTouchOutside(false);
        boolean isDark = activity.getSharedPreferences("ThemePrefs", Context.MODE_PRIVATE).getBoolean("isDark", false);
        float cd = activity.getResources().getDisplayMetrics().density;

        android.util.DisplayMetrics dm = activity.getResources().getDisplayMetrics();

        // A full-screen transparent container hosts the centered card at 90 percent width, so taps
        // around the card reach the container's click handler.
        RelativeLayout fullScreenContainer = new RelativeLayout(activity);
        fullScreenContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding((int)(20 * cd), (int)(22 * cd), (int)(20 * cd), (int)(22 * cd));
        root.setBackground(AppPanels.getFlatGlass(activity, isDark));
        RelativeLayout.LayoutParams leafLp = new RelativeLayout.LayoutParams((int)(dm.widthPixels * 0.90), ViewGroup.LayoutParams.WRAP_CONTENT);
        leafLp.addRule(RelativeLayout.CENTER_IN_PARENT);
        root.setLayoutParams(leafLp);
        fullScreenContainer.addView(root);

        TextView tvTitle = new TextView(activity);
        tvTitle.setText("Describe Violation");
        tvTitle.setTextSize(16);
        tvTitle.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        tvTitle.setTextColor(isDark ? Color.WHITE : Color.parseColor("#0F172A"));
        tvTitle.setGravity(Gravity.CENTER);
        root.addView(tvTitle);

        final EditText etDesc = new EditText(activity);
        etDesc.setHint("State why this content violates rules or laws...");
        etDesc.setTextColor(Color.WHITE);
        etDesc.setHintTextColor(Color.parseColor("#88FFFFFF"));
        etDesc.setTextSize(14);
        etDesc.setSingleLine(false);
        etDesc.setMaxLines(5);
        etDesc.setVerticalScrollBarEnabled(true);
        etDesc.setBackground(AppPanels.getPillInputBg(activity, isDark));
        etDesc.setPadding((int)(18 * cd), (int)(10 * cd), (int)(18 * cd), (int)(10 * cd));
        
        // Sets the input background for one line before any text exists.
        com.evdedex.ChatMediaMenuManager.applyDynamicInputBackground(etDesc, activity, 1);
        
        // Let the field scroll its own text once it grows past the visible lines
        etDesc.setOnTouchListener((v, event) -> {
            // Past five lines the field scrolls itself; parents are told not to steal the touch
            // until the finger lifts, and returning false keeps normal editing.
            if (etDesc.getLineCount() > 5) {
                v.getParent().requestDisallowInterceptTouchEvent(true);
                if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
                    v.getParent().requestDisallowInterceptTouchEvent(false);
                }
            }
            return false;
        });
        
        etDesc.addTextChangedListener(new android.text.TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(android.text.Editable s) {
                // The background is resized at once from the current line count and again after a
                // post, since the count can change only after the next layout; a count of 0 is
                // treated as 1.
                int lc = etDesc.getLineCount();
                com.evdedex.ChatMediaMenuManager.applyDynamicInputBackground(etDesc, activity, (lc > 0) ? lc : 1);
                etDesc.post(() -> {
                    int newLc = etDesc.getLineCount();
                    com.evdedex.ChatMediaMenuManager.applyDynamicInputBackground(etDesc, activity, (newLc > 0) ? newLc : 1);
                });
            }
        });
        
        LinearLayout.LayoutParams enLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        enLp.topMargin = (int)(14 * cd);
        enLp.bottomMargin = (int)(16 * cd);
        etDesc.setLayoutParams(enLp);
        root.addView(etDesc);

        // The system keyboard is disabled for this field and the custom keyboard is attached to
        // both the field and the dialog, with stickers turned off.
        com.evdedex.CustomKeyboardManager.disableSystemKeyboard(etDesc);
        final com.evdedex.CustomKeyboardManager customKb = new com.evdedex.CustomKeyboardManager(activity);
        customKb.setStickerAllowed(false);
        customKb.attachToEditText(etDesc, false);
        customKb.attachToDialog(d, root);

        LinearLayout btnRow = new LinearLayout(activity);
        btnRow.setOrientation(LinearLayout.HORIZONTAL);
        btnRow.setGravity(Gravity.CENTER);

        int bw = (int)(110 * cd);
        int bh = (int)(42 * cd);

        Button btnCancel = new Button(activity);
        btnCancel.setText("Cancel");
        btnCancel.setTextColor(Color.WHITE);
        btnCancel.setTextSize(12);
        btnCancel.setBackground(GlassDialog.get3DBlueButtonDrawable(activity, isDark));
        btnCancel.setOnClickListener(v -> {
            customKb.hideKeyboard();
            d.dismiss();
            if (onDismissCallback != null) onDismissCallback.run();
        });
        btnRow.addView(btnCancel, new LinearLayout.LayoutParams(bw, bh));

        View divSpacer = new View(activity);
        btnRow.addView(divSpacer, new LinearLayout.LayoutParams((int)(12 * cd), 1));

        Button btnOk = new Button(activity);
        btnOk.setText("Submit Report");
        btnOk.setTextColor(Color.WHITE);
        btnOk.setTextSize(12);
        btnOk.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        GradientDrawable redBtn = new GradientDrawable();
        redBtn.setShape(GradientDrawable.RECTANGLE);
        redBtn.setCornerRadius(1000f);
        redBtn.setColors(new int[]{Color.parseColor("#EF4444"), Color.parseColor("#B91C1C")});
        btnOk.setBackground(redBtn);
        btnOk.setOnClickListener(v -> {
            // A blank or whitespace-only description keeps the dialog open with a hint.
            String desc = etDesc.getText().toString().trim();
            if (desc.isEmpty()) {
                GlassDialog.showTransientInfo(activity, "Please describe the violation first.");
                return;
            }
            customKb.hideKeyboard();
            d.dismiss();

            // Capture waits 250 ms on the main thread after the dismiss, letting the dialog and
            // keyboard close first.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                executeCaptureAndSendReport(activity, targetId, desc, localMsgId, onDismissCallback, playerViewSource);
            }, 250);
        });
        btnRow.addView(btnOk, new LinearLayout.LayoutParams(bw, bh));

        root.addView(btnRow);

        // This stands in for outside-touch cancel, which is turned off; it hides the keyboard,
        // closes and runs the callback.
        fullScreenContainer.setOnClickListener(v -> {
            customKb.hideKeyboard();
            d.dismiss();
            if (onDismissCallback != null) onDismissCallback.run();
        });
        // An empty click handler makes the card consume taps, so taps inside it do not reach the
        // container and close the dialog.
        root.setOnClickListener(v -> {});

        // Covers every way the dialog closes, so the custom keyboard never outlives it.
        d.setOnDismissListener(dialog -> customKb.hideKeyboard());

        d.setContentView(fullScreenContainer);
        if (d.getWindow() != null) {
            d.getWindow().setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(Color.TRANSPARENT));
            d.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // Keeps the system keyboard hidden, leaving the custom one as the only input surface.
            d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
        d.show();

        // Focus and keyboard wait 150 ms so the dialog's views are attached; errors here are
        // ignored.
        etDesc.postDelayed(() -> {
            try {
                etDesc.requestFocus();
                customKb.showKeyboard();
            } catch (Throwable ignored) {}
        }, 150);
    }

    /**
     * Final step: captures a redacted screenshot, posts it with the description, and on success
     * records which local message the server's report id belongs to.
     */
    private static void executeCaptureAndSendReport(Activity activity, String targetId, String reportDesc, String localMsgId, final Runnable onDismissCallback, final android.view.View playerViewSource) {
        if (activity == null) return;
        
        GlassDialog.showTransientInfo(activity, "Capturing sanitized evidence and transmitting...");

        // Capture runs on the calling thread, which is the main thread when reached from the
        // submit button; a null bitmap ends the flow and runs the callback.
        Bitmap sanitizedBitmap = captureSanitizedScreen(activity, playerViewSource);
        if (sanitizedBitmap == null) {
            GlassDialog.showTransientInfo(activity, "Failed to capture screen evidence.");
            if (onDismissCallback != null) onDismissCallback.run();
            return;
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // JPEG at quality 75 keeps the upload smaller; NO_WRAP keeps the Base64 as one line for
        // the form field.
        sanitizedBitmap.compress(Bitmap.CompressFormat.JPEG, 75, baos);
        String base64Screenshot = Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);

        // Network setup runs off the main thread; every UI call from here on goes back through
        // runOnUiThread.
        new Thread(() -> {
            try {
                String myDevId = DeviceHelper.getDeviceID(activity);
                // A null target is sent as an empty reported id; the form builder comes from
                // SecurityHelper for this device id.
                RequestBody body = SecurityHelper.getSignedFormBodyBuilder(activity, myDevId)
                        .add("action", "report_illegal")
                        .add("reporter_dev_id", myDevId)
                        .add("reported_dev_id", targetId != null ? targetId : "")
                        .add("report_desc", reportDesc)
                        .add("screenshot_data", base64Screenshot)
                        .build();

                Request req = new Request.Builder()
                        .url("https://reports.example/p2pchat/submit_report.php")
                        .post(body)
                        .build();

                // enqueue runs the request asynchronously; both callbacks arrive on the client's
                // worker thread.
                NetworkHelper.getSecureOkHttpClient().newCall(req).enqueue(new okhttp3.Callback() {
                    @Override
                    public void onFailure(okhttp3.Call call, java.io.IOException e) {
                        activity.runOnUiThread(() -> {
                            GlassDialog.showTransientInfo(activity, "Failed to submit report. Please check connection.");
                            if (onDismissCallback != null) onDismissCallback.run();
                        });
                    }

                    @Override
                    public void onResponse(okhttp3.Call call, okhttp3.Response response) throws java.io.IOException {
                        String respString;
                        try {
                            // A failed body read goes through onFailure, so the user sees the same
                            // failure message; finally closes the response on both paths.
                            respString = response.body().string();
                        } catch (java.io.IOException e) {
                            onFailure(call, e);
                            return;
                        } finally {
                            response.close();
                        }

                        boolean submitted = false;
                        try {
                            JSONObject respObj = new JSONObject(respString);
                            // Success needs a JSON body with status exactly SUCCESS; any other
                            // value, or a body that is not JSON, is treated as a failure.
                            if ("SUCCESS".equals(respObj.optString("status"))) {
                                submitted = true;
                                String reportIdFromServer = respObj.optString("report_id", "");
                                if (localMsgId != null && !localMsgId.isEmpty() && !reportIdFromServer.isEmpty()) {
                                    // ReportBindings maps server report id to local message id,
                                    // written only when both are non-empty.
                                    android.content.SharedPreferences prefs = activity.getSharedPreferences("ReportBindings", Context.MODE_PRIVATE);
                                    prefs.edit().putString(reportIdFromServer, localMsgId).apply();
                                }
                            }
                        } catch (Exception ignored) {}

                        // On success the callback runs when the user closes the confirmation, not
                        // when the response arrives.
                        final boolean finalSubmitted = submitted;
                        activity.runOnUiThread(() -> {
                            if (!finalSubmitted) {
                                GlassDialog.showTransientInfo(activity, "Failed to submit report. Please try again.");
                                if (onDismissCallback != null) onDismissCallback.run();
                                return;
                            }
                            GlassDialog.show(activity, "Report Submitted", "Your illegal content report and violation statement have been securely transmitted to evdeDex human moderators for compliance review.", null, false, true, (yes, in) -> {
                                if (onDismissCallback != null) onDismissCallback.run();
                            });
                        });
                    }
                });
            } catch (Throwable t) {
                // Errors before the request is queued are logged and still run the callback on the
                // main thread, so a paused player resumes.
                Log.e(TAG, "Submit illegal report error: " + t.getMessage());
                if (onDismissCallback != null) activity.runOnUiThread(onDismissCallback);
            }
        }).start();
    }

    /**
     * Draws a view tree into a software canvas by hand, placing each child at its layout position,
     * because TextureView content is not drawn by View.draw on such a canvas.
     */
    private static void drawViewHierarchyWithTextureViews(View v, Canvas canvas, int offsetX, int offsetY) {
        if (v == null || v.getVisibility() != View.VISIBLE) return;
        // A TextureView is copied with getBitmap at its own size; unavailable or zero-size
        // surfaces fall back to a plain draw.
        if (v instanceof android.view.TextureView) {
            android.view.TextureView tv = (android.view.TextureView) v;
            android.graphics.Bitmap tvBm = null;
            try {
                if (tv.isAvailable() && tv.getWidth() > 0 && tv.getHeight() > 0) {
                    tvBm = tv.getBitmap(tv.getWidth(), tv.getHeight());
                }
            } catch (Throwable t) {
                Log.w(TAG, "Failed to get TextureView bitmap: " + t.getMessage());
            }
            if (tvBm != null) {
                canvas.drawBitmap(tvBm, offsetX, offsetY, null);
                // The copied bitmap is recycled right after drawing, since it is no longer needed.
                tvBm.recycle();
            } else {
                canvas.save();
                canvas.translate(offsetX, offsetY);
                v.draw(canvas);
                canvas.restore();
            }
        } else if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup vg = (android.view.ViewGroup) v;
            // A ViewGroup contributes only its background, sized to its own bounds, and then its
            // children; nothing else of its own drawing is painted.
            if (vg.getBackground() != null) {
                canvas.save();
                canvas.translate(offsetX, offsetY);
                vg.getBackground().setBounds(0, 0, vg.getWidth(), vg.getHeight());
                vg.getBackground().draw(canvas);
                canvas.restore();
            }
            for (int i = 0; i < vg.getChildCount(); i++) {
                View child = vg.getChildAt(i);
                if (child != null && child.getVisibility() == View.VISIBLE) {
                    // Child origin is the parent offset plus the child's left and top minus the
                    // parent's scroll, e.g. offset 0, left 40 and scrollX 10 give x = 30.
                    int cx = offsetX + child.getLeft() - vg.getScrollX();
                    int cy = offsetY + child.getTop() - vg.getScrollY();
                    drawViewHierarchyWithTextureViews(child, canvas, cx, cy);
                }
            }
        } else {
            // Leaves are drawn whole after moving the canvas to their offset; save and restore
            // undo the move for the next sibling.
            canvas.save();
            canvas.translate(offsetX, offsetY);
            v.draw(canvas);
            canvas.restore();
        }
    }

    /**
     * Picks what to capture, draws it into an ARGB bitmap, and on the chat screen paints over the
     * header and input area; any error returns null.
     */
    private static Bitmap captureSanitizedScreen(Activity activity, View playerViewSource) {
        try {
            // An explicit player view wins; otherwise the first showing overlay in this order is
            // used: image preview, media player, multi-media pager, status dialog, then the status
            // viewer layout.
            View targetRoot = playerViewSource;
            if (targetRoot == null) {
                if (com.evdedex.ChatActionMenuHelper.activeImagePreviewDialog != null && com.evdedex.ChatActionMenuHelper.activeImagePreviewDialog.isShowing()) {
                    Window w = com.evdedex.ChatActionMenuHelper.activeImagePreviewDialog.getWindow();
                    if (w != null) targetRoot = w.getDecorView();
                } else if (com.evdedex.ChatMediaPlayerHelper.activeMediaPlayerDialog != null && com.evdedex.ChatMediaPlayerHelper.activeMediaPlayerDialog.isShowing()) {
                    Window w = com.evdedex.ChatMediaPlayerHelper.activeMediaPlayerDialog.getWindow();
                    if (w != null) targetRoot = w.getDecorView();
                } else if (com.evdedex.ChatMediaPagerHelper.activeMultiMediaPagerDialog != null && com.evdedex.ChatMediaPagerHelper.activeMultiMediaPagerDialog.isShowing()) {
                    Window w = com.evdedex.ChatMediaPagerHelper.activeMultiMediaPagerDialog.getWindow();
                    if (w != null) targetRoot = w.getDecorView();
                } else if (com.evdedex.StatusViewerManager.activeStatusDialog != null && com.evdedex.StatusViewerManager.activeStatusDialog.isShowing()) {
                    Window w = com.evdedex.StatusViewerManager.activeStatusDialog.getWindow();
                    if (w != null) targetRoot = w.getDecorView();
                } else if (com.evdedex.StatusViewerManager.activeViewerRootLayout != null && com.evdedex.StatusViewerManager.activeViewerRootLayout.isShown()) {
                    targetRoot = com.evdedex.StatusViewerManager.activeViewerRootLayout;
                }
            }

            // Any chosen overlay marks this as a player capture; without one the activity's root
            // view is used and the redaction below applies.
            boolean isPlayerCapture = (targetRoot != null);
            if (targetRoot == null) {
                targetRoot = activity.getWindow().getDecorView().getRootView();
            }

            int width = targetRoot.getWidth();
            int height = targetRoot.getHeight();

            // A root not yet laid out is measured at the full screen size; still zero in either
            // dimension means null.
            if (width <= 0 || height <= 0) {
                targetRoot.measure(
                        View.MeasureSpec.makeMeasureSpec(activity.getResources().getDisplayMetrics().widthPixels, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(activity.getResources().getDisplayMetrics().heightPixels, View.MeasureSpec.EXACTLY)
                );
                width = targetRoot.getMeasuredWidth();
                height = targetRoot.getMeasuredHeight();
            }

            if (width <= 0 || height <= 0) return null;

            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);

            // Overlay roots without a background get black behind them, so transparent regions do
            // not come out clear in the JPEG.
            if (isPlayerCapture && targetRoot.getBackground() == null) {
                canvas.drawColor(Color.BLACK);
            }

            drawViewHierarchyWithTextureViews(targetRoot, canvas, 0, 0);
 
            // On the chat screen, cover the header and the input area so names, phones and avatars are not sent
            if (!isPlayerCapture) {
                // The header's on-screen position is used as bitmap coordinates; the band from the
                // top of the bitmap to the header's bottom is filled.
                View chatHeader = activity.findViewById(R.id.chat_header);
                if (chatHeader != null) {
                    int[] loc = new int[2];
                    chatHeader.getLocationOnScreen(loc);
                    Paint sensorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    sensorPaint.setColor(Color.parseColor("#0F172A"));
                    sensorPaint.setStyle(Paint.Style.FILL);
                    // E.g. a header at y = 60 that is 140 px tall is covered from 0 to 200, and
                    // the label's baseline sits at y = 100.
                    Rect headerRect = new Rect(0, 0, width, loc[1] + chatHeader.getHeight());
                    canvas.drawRect(headerRect, sensorPaint);
 
                    Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    textPaint.setColor(Color.parseColor("#94A3B8"));
                    textPaint.setTextSize(14f * activity.getResources().getDisplayMetrics().density);
                    textPaint.setTextAlign(Paint.Align.CENTER);
                    // The label marks the covered band as intentionally blank in the image sent.
                    canvas.drawText("[Identity Protected - Header Redacted]", width / 2f, (loc[1] + chatHeader.getHeight()) / 2f, textPaint);
                }

                View bottomWrapper = activity.findViewById(R.id.layout_bottom_wrapper);
                if (bottomWrapper != null) {
                    int[] bLoc = new int[2];
                    bottomWrapper.getLocationOnScreen(bLoc);
                    Paint bPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    bPaint.setColor(Color.parseColor("#0F172A"));
                    bPaint.setStyle(Paint.Style.FILL);
                    // The input area is covered from its top edge to the bitmap's bottom.
                    Rect bRect = new Rect(0, bLoc[1], width, height);
                    canvas.drawRect(bRect, bPaint);
                }
            }

            return bitmap;
        } catch (Throwable t) {
            Log.e(TAG, "Error capturing sanitized screenshot: " + t.getMessage());
            return null;
        }
    }

    /**
     * Builds one tray row from an icon resource tinted to iconColor and a bold label; isDanger
     * turns the label red whatever the theme.
     */
    public static LinearLayout createActionMenuItem(Context ctx, String title, int iconResId, int iconColor, boolean isDark, LinearLayout.LayoutParams lp, int iconSizePx, boolean isDanger) {
        LinearLayout item = new LinearLayout(ctx);
        item.setOrientation(LinearLayout.HORIZONTAL);
        item.setGravity(Gravity.CENTER_VERTICAL);
        // This padding, and the label's 18 left padding, are raw pixels, not dp, so they look
        // smaller on dense screens.
        item.setPadding(20, 10, 20, 10);
        item.setBackground(AppPanels.getShadowGlassMenuBg(ctx, isDark));
        item.setLayoutParams(lp);

        ImageView iv = new ImageView(ctx);
        Drawable rawIcon = null;
        // AppCompat loading handles vector resources on older platforms; ContextCompat is the
        // fallback when it throws.
        try {
            rawIcon = androidx.appcompat.content.res.AppCompatResources.getDrawable(ctx, iconResId);
        } catch (Throwable ignored) {
            try {
                rawIcon = androidx.core.content.ContextCompat.getDrawable(ctx, iconResId);
            } catch (Throwable ignored2) {}
        }

        if (rawIcon != null) {
            // mutate gives this row its own drawable state, so the color filter does not tint
            // other users of the same resource.
            Drawable mutated = rawIcon.mutate();
            mutated.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
            iv.setImageDrawable(mutated);
        } else {
            // If both loaders fail, the ImageView loads the resource itself and is tinted at the
            // view level.
            iv.setImageResource(iconResId);
            iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        LinearLayout.LayoutParams lpIcon = new LinearLayout.LayoutParams(iconSizePx, iconSizePx);
        item.addView(iv, lpIcon);

        TextView tv = new TextView(ctx);
        tv.setText(title);
        tv.setTextColor(isDanger ? Color.parseColor("#EF4444") : (isDark ? Color.WHITE : Color.parseColor("#1F2937")));
        tv.setTextSize(13.5f);
        tv.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        tv.setPadding(18, 0, 0, 0);
        item.addView(tv);

        return item;
    }

    /**
     * Same row built around a ready drawable, used as given with no tint, so the color must
     * already be part of the drawable.
     */
    public static LinearLayout createActionMenuItem(Context ctx, String title, Drawable iconDrawable, int iconColor, boolean isDark, LinearLayout.LayoutParams lp, int iconSizePx, boolean isDanger) {
        LinearLayout item = new LinearLayout(ctx);
        item.setOrientation(LinearLayout.HORIZONTAL);
        item.setGravity(Gravity.CENTER_VERTICAL);
        item.setPadding(20, 10, 20, 10);
        item.setBackground(AppPanels.getShadowGlassMenuBg(ctx, isDark));
        item.setLayoutParams(lp);

        ImageView iv = new ImageView(ctx);
        if (iconDrawable != null) {
            iv.setImageDrawable(iconDrawable);
        }
        LinearLayout.LayoutParams lpIcon = new LinearLayout.LayoutParams(iconSizePx, iconSizePx);
        item.addView(iv, lpIcon);

        TextView tv = new TextView(ctx);
        tv.setText(title);
        tv.setTextColor(isDanger ? Color.parseColor("#EF4444") : (isDark ? Color.WHITE : Color.parseColor("#1F2937")));
        tv.setTextSize(13.5f);
        tv.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        tv.setPadding(18, 0, 0, 0);
        item.addView(tv);

        return item;
    }
    /**
     * Shares a message to other apps through a system chooser: text as plain text, one file as a
     * stream, or every file of a multi-media message at once.
     */
    public static void executeShareChatMessage(Activity activity, String msgType, String payload, String attachPath) {
        // A null activity or payload does nothing; any later error is logged and shown as a short
        // failure message.
        if (activity == null || payload == null) return;
        try {
            String clean = ChatTextHelper.stripReplyRefTag(payload);
            clean = ChatTextHelper.stripForwardRefTag(clean);
            clean = ChatTextHelper.stripBroadcastRefTag(clean);
            // Strips the group prefix the same way as the tray's copy logic, keeping the text
            // after ||| .
            if (clean.contains("[GRP_ID]:")) {
                int tagIdx = clean.indexOf("[GRP_ID]:");
                String localPart = clean.substring(tagIdx + 9);
                int sepIdx = localPart.indexOf("|||");
                if (sepIdx != -1) clean = localPart.substring(sepIdx + 3);
            }

            // The caption comes from the raw payload's forward caption first, then from the JSON
            // caption field when the stripped payload starts with [JSON_.
            String caption = ChatTextHelper.extractForwardCaption(payload);
            if ((caption == null || caption.trim().isEmpty()) && clean.startsWith("[JSON_")) {
                int colon = clean.indexOf(":");
                if (colon != -1) {
                    try { caption = new JSONObject(clean.substring(colon + 1)).optString("caption", ""); } catch (Exception ignored) {}
                }
            }

            if ("TEXT".equalsIgnoreCase(msgType)) {
                String plain = ChatTextHelper.fromHtmlSafe(clean).toString().trim();
                // Text that is empty after HTML removal is not shared and gives no message.
                if (plain.isEmpty()) return;
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, plain);
                // The external-intent flag is raised before each chooser launch.
                ChatActivity.isExternalIntentActive = true;
                activity.startActivity(Intent.createChooser(sendIntent, "Share text message via..."));
            } else if ("MULTI_MEDIA".equalsIgnoreCase(msgType)) {
                // 17 is the length of [JSON_MULTI_MED]:, so parsing starts at the JSON; other
                // payload forms for this type share nothing.
                if (clean.startsWith("[JSON_MULTI_MED]:")) {
                    JSONObject root = new JSONObject(clean.substring(17));
                    JSONArray arr = root.optJSONArray("items");
                    if (arr != null && arr.length() > 0) {
                        ArrayList<android.net.Uri> uris = new ArrayList<>();
                        for (int i = 0; i < arr.length(); i++) {
                            JSONObject item = arr.getJSONObject(i);
                            String oName = item.optString("original_name", "");
                            // Each item is looked up by its original_name with no attachment path.
                            File f = ChatHistoryHelper.findLocalFile(activity, null, oName);
                            if (f != null && f.exists() && f.length() > 0) {
                                android.net.Uri uri;
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    uri = androidx.core.content.FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", f);
                                } else {
                                    uri = android.net.Uri.fromFile(f);
                                }
                                uris.add(uri);
                            }
                        }
                        // All or nothing: e.g. three items with two on disk shows the download
                        // notice and shares none of them.
                        if (uris.size() < arr.length()) {
                            GlassDialog.show(activity, "Download Required", "Please download all media files to your device first before sharing to other apps.", null, false, true, (yes, in) -> {});
                        } else {
                            Intent sendIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                            sendIntent.setType("*/*");
                            sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                            if (caption != null && !caption.trim().isEmpty()) {
                                String plainCaption = ChatTextHelper.fromHtmlSafe(caption).toString().trim();
                                sendIntent.putExtra(Intent.EXTRA_TEXT, plainCaption);
                            }
                            // The read grant lets the receiving app open the content URIs.
                            sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            ChatActivity.isExternalIntentActive = true;
                            activity.startActivity(Intent.createChooser(sendIntent, "Share media files via..."));
                        }
                    }
                }
            } else {
                // One file is found from attachPath and the stripped payload; a missing or empty
                // file shows the download notice.
                File f = ChatHistoryHelper.findLocalFile(activity, attachPath, clean);
                if (f == null || !f.exists() || f.length() == 0) {
                    GlassDialog.show(activity, "Download Required", "Please download this media/document to your device first before sharing to other apps.", null, false, true, (yes, in) -> {});
                    return;
                }
                android.net.Uri uri;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    uri = androidx.core.content.FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", f);
                } else {
                    uri = android.net.Uri.fromFile(f);
                }
                String mime;
                String filenameLower = f.getName().toLowerCase();
                // The extension is the text after the last dot, lowercased; "clip.MKV" gives mkv,
                // and a name without a dot gives an empty extension.
                String fExt = filenameLower.contains(".") ? filenameLower.substring(filenameLower.lastIndexOf(".") + 1) : "";
                mime = android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(fExt);
                if (mime == null || mime.isEmpty()) {
                    if ("IMAGE".equalsIgnoreCase(msgType)) mime = "image/*";
                    else if ("MEDIA".equalsIgnoreCase(msgType)) mime = (filenameLower.endsWith(".mp4") || filenameLower.endsWith(".3gp") || filenameLower.endsWith(".mkv")) ? "video/*" : "audio/*";
                    else if ("VOICE".equalsIgnoreCase(msgType)) mime = "audio/*";
                    else if ("DOCUMENT".equalsIgnoreCase(msgType)) mime = "application/pdf";
                    else mime = "*/*";
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType(mime);
                sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
                if (caption != null && !caption.trim().isEmpty()) {
                    String plainCaption = ChatTextHelper.fromHtmlSafe(caption).toString().trim();
                    sendIntent.putExtra(Intent.EXTRA_TEXT, plainCaption);
                }
                sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                ChatActivity.isExternalIntentActive = true;
                activity.startActivity(Intent.createChooser(sendIntent, "Share via..."));
            }
        } catch (Throwable t) {
            Log.e(TAG, "Error sharing chat message: " + t.getMessage(), t);
            GlassDialog.showTransientInfo(activity, "Failed to share message.");
        }
    }
    /**
     * Public entry from chat options that forwards unchanged to the picker.
     */
    public static void showSharePeerFriendDialogFromChatOptions(final ChatActivity activity, final LocalRepo localRepo, final String myDeviceId, final String targetId) {
        showSharePeerFriendDialog(activity, localRepo, myDeviceId, targetId);
    }

    /**
     * Lists friend contacts with live search; tapping one asks for confirmation, then sends that
     * contact's name, phone and avatar to the current chat as a message.
     */
    private static void showSharePeerFriendDialog(final ChatActivity activity, final LocalRepo localRepo, final String myDeviceId, final String targetId) {
        if (activity == null || localRepo == null) return;
        final boolean isDark = activity.getSharedPreferences("ThemePrefs", Context.MODE_PRIVATE).getBoolean("isDark", false);
        float density = activity.getResources().getDisplayMetrics().density;

        final ArrayList<HashMap<String, String>> contacts = new ArrayList<>();
        ArrayList<HashMap<String, String>> rawContacts = localRepo.getAllContacts();
        if (rawContacts != null) {
            for (HashMap<String, String> c : rawContacts) {
                // Only entries whose type is exactly FRIEND are listed; names and phones are
                // decrypted once here, before any filtering.
                if ("FRIEND".equals(c.get("type"))) {
                    HashMap<String, String> dec = new HashMap<>();
                    dec.put("id", c.get("id"));
                    dec.put("name", com.evdedex.GroupManager.sanitizeDisplayText(com.evdedex.SecurityHelper.decrypt(c.get("name"))));
                    dec.put("phone", com.evdedex.SecurityHelper.decrypt(c.get("phone")));
                    contacts.add(dec);
                }
            }
        }

        // With no friends the picker is not built and a short message is shown.
        if (contacts.isEmpty()) {
            GlassDialog.showTransientInfo(activity, "No peer friends available.");
            return;
        }

        final Dialog d = new Dialog(activity);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding((int)(20 * density), (int)(20 * density), (int)(20 * density), (int)(20 * density));
        root.setBackground(AppPanels.getFlatGlass(activity, isDark));

        TextView tv = new TextView(activity);
        tv.setText("Share Peer Friend");
        tv.setTextSize(18);
        tv.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        tv.setTextColor(isDark ? Color.WHITE : Color.parseColor("#0F172A"));
        tv.setGravity(Gravity.CENTER);
        root.addView(tv);

        LinearLayout searchTray = new LinearLayout(activity);
        searchTray.setOrientation(LinearLayout.HORIZONTAL);
        searchTray.setGravity(Gravity.CENTER_VERTICAL);
        searchTray.setBackground(AppPanels.getPillInputBg(activity, isDark));
        searchTray.setPadding((int)(12 * density), (int)(6 * density), (int)(12 * density), (int)(6 * density));
        LinearLayout.LayoutParams stLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        stLp.topMargin = (int)(10 * density);
        stLp.bottomMargin = (int)(12 * density);
        searchTray.setLayoutParams(stLp);

        ImageView ivSearch = new ImageView(activity);
        LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams((int)(20 * density), (int)(20 * density));
        iconLp.leftMargin = (int)(6 * density);
        iconLp.rightMargin = (int)(8 * density);
        ivSearch.setLayoutParams(iconLp);
        ivSearch.setImageDrawable(ContextCompat.getDrawable(activity, android.R.drawable.ic_menu_search));
        ivSearch.setColorFilter(Color.parseColor("#88FFFFFF"), PorterDuff.Mode.SRC_IN);
        searchTray.addView(ivSearch);

        final EditText etSearch = new EditText(activity);
        etSearch.setHint("Search peer friend...");
        etSearch.setTextColor(Color.WHITE);
        etSearch.setHintTextColor(Color.parseColor("#88FFFFFF"));
        etSearch.setTextSize(14);
        etSearch.setBackground(null);
        etSearch.setSingleLine(true);
        etSearch.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            etSearch.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        }
        searchTray.addView(etSearch, new LinearLayout.LayoutParams(0, (int)(38 * density), 1.0f));

        // The clear control is a text cross, hidden until the query is non-empty.
        final TextView btnClear = new TextView(activity);
        btnClear.setText("\u2715");
        btnClear.setTextColor(Color.parseColor("#88FFFFFF"));
        btnClear.setTextSize(16);
        btnClear.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        btnClear.setGravity(Gravity.CENTER);
        btnClear.setVisibility(View.GONE);
        btnClear.setClickable(true);
        btnClear.setFocusable(true);
        // A borderless ripple from the theme gives tap feedback; the TypedArray is recycled right
        // after reading.
        int[] attrs = new int[]{android.R.attr.selectableItemBackgroundBorderless};
        android.content.res.TypedArray ta = activity.obtainStyledAttributes(attrs);
        Drawable selectBg = ta.getDrawable(0);
        ta.recycle();
        if (selectBg != null) btnClear.setBackground(selectBg);
        searchTray.addView(btnClear, new LinearLayout.LayoutParams((int)(32 * density), (int)(32 * density)));
        root.addView(searchTray);

        // displayed is a filtered copy of contacts, and the adapter always reads from it.
        final ArrayList<HashMap<String, String>> displayed = new ArrayList<>(contacts);
        final ListView lv = new ListView(activity);
        lv.setDivider(null);
        lv.setDividerHeight(0);
        final BaseAdapter adapter = new BaseAdapter() {
            @Override public int getCount() { return displayed.size(); }
            @Override public Object getItem(int pos) { return displayed.get(pos); }
            @Override public long getItemId(int pos) { return pos; }
            @Override
            public View getView(int pos, View convertView, ViewGroup parent) {
                View v = convertView;
                if (v == null) {
                    v = activity.getLayoutInflater().inflate(R.layout.item_contact, parent, false);
                }
                final HashMap<String, String> item = displayed.get(pos);
                TextView tN = v.findViewById(R.id.tv_contact_name);
                TextView tP = v.findViewById(R.id.tv_contact_phone);
                CheckBox cb = v.findViewById(R.id.cb_select_contact);
                ImageView ivAvatar = v.findViewById(R.id.iv_avatar);
                ImageView badgeG = v.findViewById(R.id.tv_badge_new);

                if (cb != null) cb.setVisibility(View.GONE);
                if (badgeG != null) badgeG.setVisibility(View.GONE);

                if (tN != null) {
                    tN.setText(item.get("name"));
                    tN.setTextColor(isDark ? Color.WHITE : Color.parseColor("#0F172A"));
                }
                if (tP != null) tP.setText(item.get("phone"));
                // Avatars are decoded from the file on each row bind; a row without one shows the
                // default icon and starts a download into that ImageView.
                if (ivAvatar != null) {
                    String rawId = com.evdedex.SecurityHelper.getRawStaticUUID(item.get("id")).toLowerCase();
                    File avatarFile = new File(activity.getFilesDir(), "avatar_" + rawId + ".jpg");
                    Bitmap bm = null;
                    if (avatarFile.exists() && avatarFile.length() > 0) {
                        bm = android.graphics.BitmapFactory.decodeFile(avatarFile.getAbsolutePath());
                    }
                    if (bm != null) {
                        ivAvatar.setImageBitmap(UIManager.getCircularBitmap(bm));
                    } else {
                        ivAvatar.setImageResource(android.R.drawable.sym_def_app_icon);
                        AppPanels.downloadAvatar(activity, item.get("id"), ivAvatar);
                    }
                    // The ring is green when online status is 1 and grey for any other value.
                    int online = AppPanels.getPeerOnlineStatus(item.get("id"));
                    int ringColor = Color.parseColor(online == 1 ? "#10B981" : "#4B5563");
                    ivAvatar.setBackground(ThemeHelper.getDynamicGlowingBorder(activity, ringColor));
                    int pad3_5 = (int)(3.5f * density);
                    ivAvatar.setPadding(pad3_5, pad3_5, pad3_5, pad3_5);
                }
                return v;
            }
        };
        lv.setAdapter(adapter);

        // Filtering is a case-insensitive substring match on name or phone after trimming; e.g.
        // "ann" matches "Joanne", and an empty query restores the full list.
        etSearch.addTextChangedListener(new android.text.TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int st, int c, int a) {}
            @Override public void onTextChanged(CharSequence s, int st, int b, int c) {}
            @Override
            public void afterTextChanged(android.text.Editable s) {
                String q = (s != null) ? s.toString().trim().toLowerCase() : "";
                btnClear.setVisibility(q.isEmpty() ? View.GONE : View.VISIBLE);
                displayed.clear();
                for (HashMap<String, String> c : contacts) {
                    String nameLower = (c.get("name") != null) ? c.get("name").toLowerCase() : "";
                    String phoneLower = (c.get("phone") != null) ? c.get("phone").toLowerCase() : "";
                    if (q.isEmpty() || nameLower.contains(q) || phoneLower.contains(q)) {
                        displayed.add(c);
                    }
                }
                adapter.notifyDataSetChanged();
            }
        });
        // Setting empty text triggers the watcher, which hides the button and restores every
        // contact.
        btnClear.setOnClickListener(v -> etSearch.setText(""));

        // Positions outside the current filtered list are ignored, so a tap during a list refresh
        // cannot index past the end.
        lv.setOnItemClickListener((parent, view, position, id) -> {
            if (position < 0 || position >= displayed.size()) return;
            final HashMap<String, String> item = displayed.get(position);
            String peerName = com.evdedex.GroupManager.sanitizeDisplayText(item.get("name"));
            String peerPhone = item.get("phone") != null ? item.get("phone") : "";
            String avatarB64 = "";
            try {
                String rawId = com.evdedex.SecurityHelper.getRawStaticUUID(item.get("id")).toLowerCase();
                File avatarFile = new File(activity.getFilesDir(), "avatar_" + rawId + ".jpg");
                if (avatarFile.exists() && avatarFile.length() > 0) {
                    android.graphics.Bitmap raw = android.graphics.BitmapFactory.decodeFile(avatarFile.getAbsolutePath());
                    if (raw != null) {
                        int online = com.evdedex.AppPanels.getPeerOnlineStatus(item.get("id"));
                        // The confirmation preview uses a ringed circular avatar encoded as JPEG
                        // at quality 85; any error just leaves the preview without an image.
                        android.graphics.Bitmap ring = createAvatarWithStatusRing(raw, online == 1, density);
                        java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
                        ring.compress(android.graphics.Bitmap.CompressFormat.JPEG, 85, baos);
                        avatarB64 = android.util.Base64.encodeToString(baos.toByteArray(), android.util.Base64.NO_WRAP);
                    }
                }
            } catch (Exception ignored) {}

            StringBuilder msg = new StringBuilder();
            msg.append("Do you want to send this peer friend information?<br/><br/>");
            if (!avatarB64.isEmpty()) {
                // The avatar is embedded inline as a data URI image at 96 by 96.
                msg.append("<img src='data:image/jpeg;base64,").append(avatarB64).append("' width='96' height='96'/><br/><br/>");
            }
            // Name and phone are HTML-escaped, so markup in contact data shows as text in the
            // confirmation.
            msg.append("<b>Name:</b> ").append(android.text.Html.escapeHtml(peerName)).append("<br/>");
            msg.append("<b>Phone:</b> ").append(android.text.Html.escapeHtml(peerPhone));

            // Cancel leaves the picker open for another choice; Send closes the picker and sends.
            GlassDialog.showConfirmation(activity, "Share Peer Friend", msg.toString(), "Cancel", "Send", (yes, in) -> {
                if (!yes) return;
                d.dismiss();
                sendPeerShareMessage(activity, localRepo, myDeviceId, targetId, item);
            });
        });
        root.addView(lv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)(300 * density)));

        Button btnCancel = new Button(activity);
        btnCancel.setText("Cancel");
        btnCancel.setTextColor(Color.WHITE);
        btnCancel.setBackground(GlassDialog.get3DBlueButtonDrawable(activity, isDark));
        btnCancel.setOnClickListener(v -> d.dismiss());
        LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams((int)(120 * density), (int)(44 * density));
        blp.gravity = Gravity.CENTER_HORIZONTAL;
        blp.topMargin = (int)(12 * density);
        root.addView(btnCancel, blp);

        d.setContentView(root);
        if (d.getWindow() != null) {
            d.getWindow().setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(Color.TRANSPARENT));
            d.getWindow().setLayout((int)(activity.getResources().getDisplayMetrics().widthPixels * 0.9), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        // show errors are swallowed, so a closing activity gets no picker instead of a crash.
        try { d.show(); } catch (Exception ignored) {}
    }

    /**
     * Returns a square copy of the avatar, made circular, with a status ring stroked inside its
     * edge; a null source returns null.
     */
    private static Bitmap createAvatarWithStatusRing(Bitmap src, boolean online, float density) {
        if (src == null) return null;
        Bitmap circular = UIManager.getCircularBitmap(src);
        // If the circular crop fails, the original bitmap is returned with no ring.
        if (circular == null) return src;

        // The square side is the larger dimension, so a non-square crop is drawn from the top-left
        // with empty space on one side.
        int size = Math.max(circular.getWidth(), circular.getHeight());
        Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(out);
        c.drawBitmap(circular, 0f, 0f, null);

        Paint ringP = new Paint(Paint.ANTI_ALIAS_FLAG);
        ringP.setStyle(Paint.Style.STROKE);
        ringP.setStrokeWidth(3.5f * density);
        ringP.setColor(Color.parseColor(online ? "#10B981" : "#4B5563"));
        // Insetting the oval by half the stroke keeps the whole ring inside the bitmap; density 2
        // gives a 7 px stroke, and the oval spans 3.5 to size minus 3.5.
        float half = ringP.getStrokeWidth() / 2f;
        c.drawOval(new RectF(half, half, size - half, size - half), ringP);
        return out;
    }

    /**
     * Packs a friend's name, phone and avatar into a [JSON_PEER_SHARE]: text message, saves it
     * locally, then transmits it to the chat target.
     */
    private static void sendPeerShareMessage(final ChatActivity activity, final LocalRepo localRepo, final String myDeviceId, final String targetId, HashMap<String, String> peer) {
        try {
            String peerId = peer.get("id");
            String peerName = com.evdedex.GroupManager.sanitizeDisplayText(peer.get("name"));
            String peerPhone = peer.get("phone") != null ? peer.get("phone") : "";
            String avatarB64 = "";

            String rawId = com.evdedex.SecurityHelper.getRawStaticUUID(peerId).toLowerCase();
            File avatarFile = new File(activity.getFilesDir(), "avatar_" + rawId + ".jpg");
            if (avatarFile.exists() && avatarFile.length() > 0) {
                // A compressed copy is preferred when one is produced; otherwise the original
                // avatar file is read.
                File compressed = com.evdedex.UIManager.createProfileAvatar32k(activity, avatarFile, "share_peer_" + rawId + ".jpg");
                File toRead = (compressed != null && compressed.exists()) ? compressed : avatarFile;
                // The whole file is read into an array sized to its length, which is then
                // Base64-encoded on one line.
                byte[] bytes = new byte[(int) toRead.length()];
                try (java.io.FileInputStream fis = new java.io.FileInputStream(toRead)) {
                    fis.read(bytes);
                }
                avatarB64 = android.util.Base64.encodeToString(bytes, android.util.Base64.NO_WRAP);
            }

            JSONObject obj = new JSONObject();
            obj.put("name", peerName);
            obj.put("phone", peerPhone);
            obj.put("avatar_b64", avatarB64);

            // avatar_b64 is an empty string when no avatar file exists.
            final String payload = "[JSON_PEER_SHARE]:" + obj.toString();
            // The local save comes first, so its row id can be passed to the broadcast and the
            // bubble appears before transmission; errors on this executor are silently dropped.
            activity.sendExecutor.submit(() -> {
                try {
                    long localId = localRepo.saveChatWithStatus(targetId, myDeviceId, "TEXT", payload, "", 0);
                    activity.runOnUiThread(() -> activity.loadChatHistory(true));
                    ChatTransmissionManager.broadcastChatMessageToTarget(activity, localRepo, myDeviceId, targetId, "TEXT", payload, null, localId);
                } catch (Exception ignored) {}
            });
        } catch (Exception e) {
            // Only errors while preparing the payload reach this message; failures on the executor
            // do not.
            GlassDialog.showTransientInfo(activity, "Failed to share peer friend.");
        }
    }

}
