/*
 * Builds and drives the contacts panel. It paints the white icons and glossy round backgrounds for
 * the selection action buttons, loads contacts from LocalRepo on a worker thread, and binds them
 * to a ListView with search, selection and per-row status colours. renderContacts is the hub:
 * every selection change, block, unblock or delete calls it again, and each call rebuilds the
 * buttons, adapter and listeners from fresh data. Selection mode exists whenever
 * AppPanels.selectedContactIds is non-empty, and the adapter, buttons and click handlers all read
 * that one shared set. After a render, performLazyCheckForContacts runs on idle scroll and on a
 * 60-second main-thread timer to fetch missing or stale avatars for visible rows, while
 * handleAddPeerRequest and processPeerAction post signed requests to the relay server and notify
 * peers directly or through encrypted system messages.
 */
package com.evdedex;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Holds only static members. The handler, periodic runnable and throttle map below are shared by
 * every render of the panel, so each new lazy check replaces the previous render's timer instead
 * of adding a second one.
 */
public class ContactPanelManager {
    private static final String TAG = "ContactPanel";

    /**
     * Returns a new padlock drawable for the unblock button. Nothing is cached: every draw()
     * recomputes the geometry from the current bounds. The drawable does not override
     * getIntrinsicWidth or getIntrinsicHeight, so its size comes entirely from the bounds its host
     * assigns.
     */
    public static Drawable getUnblockVectorDrawable(final Context ctx, final int iconColor) {
        final float scale = ctx.getResources().getDisplayMetrics().density;
        return new Drawable() {
            @Override
            public void draw(Canvas canvas) {
                Rect bounds = getBounds();
                int w = bounds.width();
                int h = bounds.height();
                // Empty or inverted bounds, such as before the first layout pass, paint nothing
                // instead of a degenerate shape.
                if (w <= 0 || h <= 0) return;
                float cx = bounds.exactCenterX();
                float cy = bounds.exactCenterY();
                
                // Every shape is placed as a fraction of 85% of the bounds, measured from the
                // centre. Example: 52 px square bounds give a width of 44.2 px, so the body spans
                // cx ± 12.4 px (0.28 × 44.2).
                float width = w * 0.85f;
                float height = h * 0.85f;
                
                Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
                p.setColor(iconColor);
                p.setStyle(Paint.Style.FILL);
                
                // Padlock Body (unlocked)
                android.graphics.RectF body = new android.graphics.RectF(
                    cx - width * 0.28f, cy - height * 0.05f, 
                    cx + width * 0.28f, cy + height * 0.38f);
                // The corner radius and the stroke widths are dp values multiplied by density, so
                // they keep the same physical size while the shape itself scales with the bounds.
                // At density 2 the corners are 6 px.
                canvas.drawRoundRect(body, 3 * scale, 3 * scale, p);
                
                // Keyhole inside body
                p.setColor(Color.parseColor("#047857"));
                // The keyhole dot is painted over the filled body in a fixed colour, not in
                // iconColor, so it stays visible against the body. This colour string matches the
                // dark stop of get3DGreenCircleDrawable.
                canvas.drawCircle(cx, cy + height * 0.1f, 2.5f * scale, p);
                // The same Paint switches to a round-capped stroke, which turns the slot under the
                // dot into a short rounded bar. The bar runs from 0.10 to 0.22 of the scaled
                // height below the centre.
                p.setStrokeWidth(2.0f * scale);
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeCap(Paint.Cap.ROUND);
                canvas.drawLine(cx, cy + height * 0.1f, cx, cy + height * 0.22f, p);
                
                // Padlock Shackle (Arched, unlocked slightly opened)
                p.setColor(iconColor);
                // The shackle reuses the Paint, so its colour, style and width are all reset here.
                // Without the colour reset the shackle would be drawn in the keyhole colour.
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(2.5f * scale);
                android.graphics.Path shackle = new android.graphics.Path();
                shackle.moveTo(cx - width * 0.18f, cy - height * 0.05f);
                shackle.lineTo(cx - width * 0.18f, cy - height * 0.25f);
                android.graphics.RectF shackleRect = new android.graphics.RectF(
                    cx - width * 0.18f, cy - height * 0.42f, 
                    cx + width * 0.18f, cy - height * 0.08f);
                // arcTo starts at 180° (the left edge of the rect) and sweeps 180° clockwise over
                // the top to the right edge. The rect's vertical centre is -(0.42 + 0.08) / 2 =
                // -0.25 of the height, exactly where the left leg ends. With forceMoveTo false the
                // path therefore continues without a gap.
                shackle.arcTo(shackleRect, 180, 180, false);
                // Short right leg that stops above the body
                shackle.lineTo(cx + width * 0.18f, cy - height * 0.18f);
                // The right leg ends at -0.18 of the height, while the body's top is at -0.05, so
                // an open gap remains between the right leg and the body.
                canvas.drawPath(shackle, p);
            }

            // Alpha and colour-filter requests are ignored, and every draw uses iconColor at full
            // opacity. Tinting or fading this drawable through the Drawable API does not change
            // the icon.
            @Override
            public void setAlpha(int alpha) {}

            @Override
            public void setColorFilter(ColorFilter colorFilter) {}

            // TRANSLUCENT is reported because only the shape pixels are painted and the rest of
            // the bounds stays transparent.
            @Override
            public int getOpacity() {
                return PixelFormat.TRANSLUCENT;
            }
        };
    }

    /**
     * Paints the padlock for the block button with exactly the same geometry as
     * getUnblockVectorDrawable, including the right leg that ends above the body. Only the keyhole
     * colour differs, and it matches the dark stop of get3DRedCircleDrawable, the background this
     * icon sits on.
     */
    public static Drawable getBlockVectorDrawable(final Context ctx, final int iconColor) {
        final float scale = ctx.getResources().getDisplayMetrics().density;
        return new Drawable() {
            @Override
            public void draw(Canvas canvas) {
                Rect bounds = getBounds();
                int w = bounds.width();
                int h = bounds.height();
                // Same guard as the other icons: nothing is painted until the host gives the
                // drawable a positive size.
                if (w <= 0 || h <= 0) return;
                float cx = bounds.exactCenterX();
                float cy = bounds.exactCenterY();
                
                float width = w * 0.85f;
                float height = h * 0.85f;
                
                Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
                p.setColor(iconColor);
                p.setStyle(Paint.Style.FILL);
                
                // Padlock Body
                android.graphics.RectF body = new android.graphics.RectF(
                    cx - width * 0.28f, cy - height * 0.05f, 
                    cx + width * 0.28f, cy + height * 0.38f);
                canvas.drawRoundRect(body, 3 * scale, 3 * scale, p);
                
                // Keyhole inside body
                p.setColor(Color.parseColor("#B91C1C"));
                canvas.drawCircle(cx, cy + height * 0.1f, 2.5f * scale, p);
                p.setStrokeWidth(2.0f * scale);
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeCap(Paint.Cap.ROUND);
                canvas.drawLine(cx, cy + height * 0.1f, cx, cy + height * 0.22f, p);
                
                // Padlock Shackle (Arched)
                p.setColor(iconColor);
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(2.5f * scale);
                android.graphics.Path shackle = new android.graphics.Path();
                shackle.moveTo(cx - width * 0.18f, cy - height * 0.05f);
                shackle.lineTo(cx - width * 0.18f, cy - height * 0.25f);
                android.graphics.RectF shackleRect = new android.graphics.RectF(
                    cx - width * 0.18f, cy - height * 0.42f, 
                    cx + width * 0.18f, cy - height * 0.08f);
                // Same construction as the unblock shackle: the 180° start and 180° sweep form a
                // continuous upper half-circle that joins the left leg at -0.25 of the height.
                shackle.arcTo(shackleRect, 180, 180, false);
                shackle.lineTo(cx + width * 0.18f, cy - height * 0.18f);
                canvas.drawPath(shackle, p);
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
     * Draws two overlapping check marks for the select-all button. Both are open polylines stroked
     * with round caps and joins.
     */
    public static Drawable getSelectAllVectorDrawable(final Context ctx, final int iconColor) {
        final float scale = ctx.getResources().getDisplayMetrics().density;
        return new Drawable() {
            @Override
            public void draw(Canvas canvas) {
                Rect bounds = getBounds();
                int w = bounds.width();
                int h = bounds.height();
                if (w <= 0 || h <= 0) return;
                float cx = bounds.exactCenterX();
                float cy = bounds.exactCenterY();
                float width = w * 0.85f;
                float height = h * 0.85f;
                
                Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
                p.setColor(iconColor);
                // Only the stroke style is used here. With FILL, Canvas would treat each open
                // check-mark path as closed and fill it as a triangle.
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(2.5f * scale);
                p.setStrokeCap(Paint.Cap.ROUND);
                p.setStrokeJoin(Paint.Join.ROUND);
                
                // First check mark
                android.graphics.Path chk1 = new android.graphics.Path();
                // The first tick's corner sits at -0.18 of the width and +0.20 of the height. At a
                // width of 44.2 px that is about 8 px left of the centre.
                chk1.moveTo(cx - width * 0.38f, cy - height * 0.02f);
                chk1.lineTo(cx - width * 0.18f, cy + height * 0.20f);
                chk1.lineTo(cx + width * 0.15f, cy - height * 0.25f);
                canvas.drawPath(chk1, p);
                
                // Second check mark
                android.graphics.Path chk2 = new android.graphics.Path();
                // The second tick is the first one moved right (corner at +0.08 instead of -0.18)
                // with a longer right arm reaching +0.40, so the two ticks overlap as a double
                // check.
                chk2.moveTo(cx - width * 0.10f, cy - height * 0.02f);
                chk2.lineTo(cx + width * 0.08f, cy + height * 0.20f);
                chk2.lineTo(cx + width * 0.40f, cy - height * 0.25f);
                canvas.drawPath(chk2, p);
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
     * Draws an open circular arrow for the clear-selection button: an arc plus a two-segment
     * arrowhead, both stroked at a slightly thicker 2.6 dp.
     */
    public static Drawable getUnselectVectorDrawable(final Context ctx, final int iconColor) {
        final float scale = ctx.getResources().getDisplayMetrics().density;
        return new Drawable() {
            @Override
            public void draw(Canvas canvas) {
                Rect bounds = getBounds();
                int w = bounds.width();
                int h = bounds.height();
                if (w <= 0 || h <= 0) return;
                float cx = bounds.exactCenterX();
                float cy = bounds.exactCenterY();
                float width = w * 0.85f;
                float height = h * 0.85f;
                
                Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
                p.setColor(iconColor);
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(2.6f * scale);
                p.setStrokeCap(Paint.Cap.ROUND);
                p.setStrokeJoin(Paint.Join.ROUND);
                
                // Draw open circular arrow (refresh/undo style)
                float arcR = width * 0.26f;
                // The arc is centred 0.03 of the height below the middle, with a radius of 0.26 of
                // the scaled width. At a width of 44.2 px the radius is about 11.5 px.
                float arcCy = cy + height * 0.03f;
                android.graphics.RectF arcRect = new android.graphics.RectF(cx - arcR, arcCy - arcR, cx + arcR, arcCy + arcR);
                
                // Arc sweeping counter-clockwise from 130 to 270 degrees
                canvas.drawArc(arcRect, 130f, -220f, false, p);
                
                // Arrow head near the top end of the arc
                float ax = cx - width * 0.16f;
                // The arrowhead's point is placed on the arc's top edge (arcCy - arcR), 0.16 of
                // the width left of the centre. Its two arms open to the right by 0.13 of each
                // dimension, forming a chevron.
                float ay = arcCy - arcR;
                android.graphics.Path arrow = new android.graphics.Path();
                arrow.moveTo(ax + width * 0.13f, ay - height * 0.13f);
                arrow.lineTo(ax, ay);
                arrow.lineTo(ax + width * 0.13f, ay + height * 0.13f);
                canvas.drawPath(arrow, p);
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
     * Draws an outlined trash can for the delete button. It scales its shapes to 80% of the
     * bounds, slightly less than the other icons, and strokes everything at 2 dp with round caps.
     */
    public static Drawable getDeleteVectorDrawable(final Context ctx, final int iconColor) {
        final float scale = ctx.getResources().getDisplayMetrics().density;
        return new Drawable() {
            @Override
            public void draw(Canvas canvas) {
                Rect bounds = getBounds();
                int w = bounds.width();
                int h = bounds.height();
                if (w <= 0 || h <= 0) return;
                float cx = bounds.exactCenterX();
                float cy = bounds.exactCenterY();
                
                float width = w * 0.8f;
                float height = h * 0.8f;
                
                Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
                p.setColor(iconColor);
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(2.0f * scale);
                p.setStrokeCap(Paint.Cap.ROUND);
                
                // Trash can lid
                canvas.drawLine(cx - width * 0.35f, cy - height * 0.30f, cx + width * 0.35f, cy - height * 0.30f, p);
                
                // Trash can handle
                canvas.drawLine(cx - width * 0.15f, cy - height * 0.30f, cx - width * 0.15f, cy - height * 0.42f, p);
                // The handle is drawn as three separate strokes that form an open box above the
                // lid, rising from -0.30 to -0.42 of the scaled height.
                canvas.drawLine(cx - width * 0.15f, cy - height * 0.42f, cx + width * 0.15f, cy - height * 0.42f, p);
                canvas.drawLine(cx + width * 0.15f, cy - height * 0.42f, cx + width * 0.15f, cy - height * 0.30f, p);
                
                // Trash can outer body
                android.graphics.Path body = new android.graphics.Path();
                // The body is an open path left unclosed at the top. Its sides taper from ±0.28 of
                // the width at -0.25 down to ±0.22 at the bottom, which gives the trapezoid shape.
                body.moveTo(cx - width * 0.28f, cy - height * 0.25f);
                body.lineTo(cx - width * 0.22f, cy + height * 0.40f);
                body.lineTo(cx + width * 0.22f, cy + height * 0.40f);
                body.lineTo(cx + width * 0.28f, cy - height * 0.25f);
                canvas.drawPath(body, p);
                
                // Vertical lines inside bin
                canvas.drawLine(cx - width * 0.08f, cy - height * 0.15f, cx - width * 0.08f, cy + height * 0.30f, p);
                // Two inner ribs at ±0.08 of the width, inset from both the top and the bottom of
                // the body.
                canvas.drawLine(cx + width * 0.08f, cy - height * 0.15f, cx + width * 0.08f, cy + height * 0.30f, p);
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
     * Builds the green round background for the unblock button from three stacked ovals: a faint
     * glow, a top-to-bottom gradient sphere with a thin light rim, and a fading highlight. Each
     * call builds a new LayerDrawable, so buttons never share drawable state.
     */
    public static Drawable get3DGreenCircleDrawable(Context ctx) {
        float scale = ctx.getResources().getDisplayMetrics().density;
        
        // 1. Outer glow (thin translucent emerald)
        GradientDrawable outerGlow = new GradientDrawable();
        outerGlow.setShape(GradientDrawable.OVAL);
        outerGlow.setColor(Color.parseColor("#3310B981")); // 20% opacity emerald
        
        // 2. Main 3D gradient sphere (Emerald to Dark Emerald)
        GradientDrawable mainCircle = new GradientDrawable();
        mainCircle.setShape(GradientDrawable.OVAL);
        mainCircle.setColors(new int[]{
            Color.parseColor("#10B981"), // main emerald green
            Color.parseColor("#047857")  // dark 3D shadow emerald
        });
        // The rim width is cast down to whole pixels, so at density 1 it is 1 px (1.2 truncated).
        mainCircle.setStroke((int)(1.2f * scale), Color.parseColor("#80FFFFFF")); // highlighted white-ish rim
        mainCircle.setOrientation(GradientDrawable.Orientation.TOP_BOTTOM);
        
        // 3. Glossy dome-sphere highlight on top half
        GradientDrawable glossyHighlight = new GradientDrawable();
        glossyHighlight.setShape(GradientDrawable.OVAL);
        glossyHighlight.setColors(new int[]{
            Color.parseColor("#40FFFFFF"), // glossy reflection at top
            Color.parseColor("#00FFFFFF")  // completely transparent at center/bottom
        });
        glossyHighlight.setOrientation(GradientDrawable.Orientation.TOP_BOTTOM);
        
        // Layer them
        Drawable[] layers = new Drawable[]{outerGlow, mainCircle, glossyHighlight};
        // Layer order is paint order: glow first, then the sphere over it, then the highlight
        // last. The indices passed to setLayerInset below rely on this order.
        LayerDrawable layerDrawable = new LayerDrawable(layers);
        
        // Define layer offsets/paddings
        // Outer glow fills the whole bounds
        layerDrawable.setLayerInset(0, 0, 0, 0, 0);
        
        // Main 3D sphere gap
        layerDrawable.setLayerInset(1, (int)(4 * scale), (int)(4 * scale), (int)(4 * scale), (int)(4 * scale));
        
        // Glossy highlight inset (top half styling)
        layerDrawable.setLayerInset(2, (int)(8 * scale), (int)(8 * scale), (int)(8 * scale), (int)(16 * scale));
        
        // Worked example at density 2 in a 42 dp (84 px) button: the glow fills all 84 px, and the
        // sphere is inset 8 px on each side to 68 px. The highlight is inset 16 px on three sides
        // and 32 px at the bottom, giving a 52 × 36 px oval in the upper part.
        return layerDrawable;
    }

    /**
     * Red counterpart of get3DGreenCircleDrawable, with identical layering, rim and insets. Only
     * the glow, sphere and shadow colours differ. renderContacts uses it behind both the block and
     * the delete buttons.
     */
    public static Drawable get3DRedCircleDrawable(Context ctx) {
        float scale = ctx.getResources().getDisplayMetrics().density;
        
        // 1. Outer glow (thin translucent red)
        GradientDrawable outerGlow = new GradientDrawable();
        outerGlow.setShape(GradientDrawable.OVAL);
        outerGlow.setColor(Color.parseColor("#33EF4444")); // 20% opacity red
        
        // 2. Main 3D gradient sphere (Red to Dark Red)
        GradientDrawable mainCircle = new GradientDrawable();
        mainCircle.setShape(GradientDrawable.OVAL);
        mainCircle.setColors(new int[]{
            Color.parseColor("#EF4444"), // main red
            Color.parseColor("#B91C1C")  // dark 3D shadow red
        });
        mainCircle.setStroke((int)(1.2f * scale), Color.parseColor("#80FFFFFF")); // highlighted white-ish rim
        mainCircle.setOrientation(GradientDrawable.Orientation.TOP_BOTTOM);
        
        // 3. Glossy dome-sphere highlight on top half
        GradientDrawable glossyHighlight = new GradientDrawable();
        glossyHighlight.setShape(GradientDrawable.OVAL);
        glossyHighlight.setColors(new int[]{
            Color.parseColor("#40FFFFFF"), // glossy reflection at top
            Color.parseColor("#00FFFFFF")  // completely transparent at center/bottom
        });
        glossyHighlight.setOrientation(GradientDrawable.Orientation.TOP_BOTTOM);
        
        // Layer them
        Drawable[] layers = new Drawable[]{outerGlow, mainCircle, glossyHighlight};
        LayerDrawable layerDrawable = new LayerDrawable(layers);
        
        // Define layer offsets/paddings
        // Outer glow fills the whole bounds
        layerDrawable.setLayerInset(0, 0, 0, 0, 0);
        
        // Main 3D sphere gap
        layerDrawable.setLayerInset(1, (int)(4 * scale), (int)(4 * scale), (int)(4 * scale), (int)(4 * scale));
        
        // Glossy highlight inset (top half styling)
        layerDrawable.setLayerInset(2, (int)(8 * scale), (int)(8 * scale), (int)(8 * scale), (int)(16 * scale));
        
        return layerDrawable;
    }

    /**
     * Main-looper handler that carries the periodic lazy check. Every caller of
     * performLazyCheckForContacts in this class runs on the main thread, so the map and the
     * runnable field below are only touched there.
     */
    private static final android.os.Handler lazyPresenceHandler = new android.os.Handler(android.os.Looper.getMainLooper());
    /**
     * The single pending periodic check. Each lazy check removes the previous runnable before
     * posting a new one, so at most one 60-second timer is queued through this field.
     */
    private static Runnable lazyPresenceRunnable = null;
    /**
     * Maps a lower-cased raw peer id to the time of its last avatar check, so peers checked within
     * the last 30 seconds are skipped. This class never removes entries from the map.
     */
    private static final java.util.HashMap<String, Long> lastLazyCheckMap = new java.util.HashMap<>();

    /**
     * Trigger lazy checking + sync profile icon change of visible peers
     */
    public static void performLazyCheckForContacts(final MainActivity activity, final LocalRepo repo, final ListView lv, final ArrayList<HashMap<String, String>> contacts) {
        // A null view or list, an empty list, or a finishing activity stops the check without
        // rescheduling. The periodic loop then waits for the next render or idle scroll to start
        // it again.
        if (lv == null || contacts == null || contacts.isEmpty() || activity == null || activity.isFinishing()) return;
        
        // Skip all background network checks while the server is in cooldown
        if (SslHelper.isServerInCooldown()) {
            // Cooldown also returns before rescheduling, so a timer-driven call that lands here
            // ends the periodic chain.
            return;
        }

        // Stop background checks if user is idle
        if (SyncService.isUserIdle()) {
            // While the user is idle, every pending callback on the shared handler is dropped,
            // including the queued periodic check. Avatar downloads already scheduled were posted
            // on separate handlers and still run.
            lazyPresenceHandler.removeCallbacksAndMessages(null);
            return;
        }
        
        // Visible positions come from the ListView and can run past a list that was shortened by
        // the search filter, so they are clamped to the contact list. If the first position is
        // past the end, the loop body never runs.
        int firstVisible = lv.getFirstVisiblePosition();
        int lastVisible = lv.getLastVisiblePosition();
        
        if (firstVisible < 0) firstVisible = 0;
        if (lastVisible >= contacts.size()) lastVisible = contacts.size() - 1;
        
        // Counts the downloads started in this pass, and also sets each one's delay: the first
        // runs after 800 ms and the second after 1600 ms.
        int downloadsReleased = 0;
        long nowMs = System.currentTimeMillis();
        
        for (int i = firstVisible; i <= lastVisible; i++) {
            HashMap<String, String> item = contacts.get(i);
            final String peerId = item.get("id");
            String isMe = item.get("is_me");
            // The user's own row is skipped, so no avatar is fetched for it here.
            if ("1".equals(isMe)) continue;
            
            // Ids starting with GRP_, in any letter case, are skipped, so only individual peers
            // are checked.
            if (peerId != null && !peerId.toUpperCase().startsWith("GRP_")) {
                // The raw, lower-cased, trimmed id is the key for both the throttle map and the
                // avatar file name, so different spellings of one id share a single entry.
                String rawPeerId = SecurityHelper.getRawStaticUUID(peerId).toLowerCase().trim();
                Long lastCheck = lastLazyCheckMap.get(rawPeerId);
                // Example: a peer checked at t = 10 000 ms is skipped at t = 35 000 ms (25 s
                // elapsed) and becomes eligible again from t = 40 000 ms.
                if (lastCheck != null && (nowMs - lastCheck) < 30000) {
                    continue; // Checked in last 30 seconds, skip
                }
                
                // Register this check to prevent spamming
                lastLazyCheckMap.put(rawPeerId, nowMs);
                
                // The timestamp is stored before the download decision. A peer that needs nothing,
                // or the third peer that ends the loop below, is therefore still skipped for the
                // next 30 seconds.
                long localVersion = repo.getLocalAvatarVersion(peerId);
                long serverVersion = 0;
                String verStr = item.get("avatar_version");
                try {
                    // A missing or malformed version leaves serverVersion at 0, which turns off
                    // the version comparison and leaves only the file checks. For lists built by
                    // renderContacts, this value was read from getLocalAvatarVersion at render
                    // time.
                    if (verStr != null) serverVersion = Long.parseLong(verStr);
                } catch (Exception ignored) {}
                
                File dest = new File(activity.getFilesDir(), "avatar_" + rawPeerId + ".jpg");
                // A download is needed when the avatar file is absent or empty, or when a positive
                // listed version is newer than the local one. Example: listed 5 against local 3
                // downloads; listed 0 against local 3 does not.
                boolean needsDownload = !dest.exists() || dest.length() == 0 || (serverVersion > 0 && serverVersion > localVersion);
                
                if (needsDownload) {
                    // Peers already marked in flight under either id form are passed over, and
                    // they do not count toward the two-download limit.
                    if (!MainActivity.inFlightDownloads.contains(peerId) && !MainActivity.inFlightDownloads.contains(rawPeerId)) {
                        // The third peer that needs a download stops the whole loop, so rows
                        // further down wait for the next pass even if they would have been skipped
                        // anyway.
                        if (downloadsReleased < 2) {
                            downloadsReleased++;
                            // Both id forms are marked, so any later check that looks up either
                            // form sees the download as running. This method never removes them.
                            MainActivity.inFlightDownloads.add(peerId);
                            MainActivity.inFlightDownloads.add(rawPeerId);
                            
                            final int finalI = i;
                            final long delayMs = downloadsReleased * 800L; 
                            
                            // The staggered downloads go through a new main-looper handler, not
                            // lazyPresenceHandler, so the idle branch's removeCallbacksAndMessages
                            // does not cancel them.
                            new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(() -> {
                                // The row is looked up again when the delay ends because the list
                                // may have scrolled in the meantime. If the position is now off
                                // screen, getChildAt returns null and the avatar is downloaded
                                // with no view to update.
                                View rView = lv.getChildAt(finalI - lv.getFirstVisiblePosition());
                                if (rView != null) {
                                    ImageView ivAvatar = rView.findViewById(R.id.iv_avatar);
                                    AppPanels.downloadAvatar(activity, peerId, ivAvatar);
                                } else {
                                    AppPanels.downloadAvatar(activity, peerId, null);
                                }
                            }, delayMs);
                        } else {
                            // At most two downloads per pass
                            break;
                        }
                    }
                }
            }
        }

        // Replace the pending runnable and schedule the next check in 60 seconds
        lazyPresenceHandler.removeCallbacks(lazyPresenceRunnable);
        // The queued runnable re-checks idleness when it fires and reuses the same ListView and
        // list reference. Any search filtering done in the meantime is therefore reflected in the
        // next check.
        lazyPresenceRunnable = () -> {
            if (!SyncService.isUserIdle()) {
                performLazyCheckForContacts(activity, repo, lv, contacts);
            }
        };
        lazyPresenceHandler.postDelayed(lazyPresenceRunnable, 60 * 1000);
    }

    /**
     * Rebuilds the whole contacts panel. Loading and decryption run on a new worker thread, and
     * all view work runs afterwards in runOnUiThread. Each call builds new buttons, a new adapter,
     * watcher and listeners, so callers re-render after any change to the contacts or to
     * AppPanels.selectedContactIds instead of patching rows.
     */
    public static void renderContacts(final MainActivity activity, final LocalRepo repo, final String devId, final String devName, final String devPh) {
        if (activity == null || activity.isFinishing()) return;
        
        // Every render is reported to SyncService as user interaction, before any view lookup.
        SyncService.notifyUserInteraction();
        
        FrameLayout container = activity.activityPanelContainer;
        // The list is located by resource name, first inside the panel container and otherwise
        // anywhere in the activity. If the id is unknown or no list is showing, the render stops
        // before any worker thread starts.
        final int resIdLvContacts = activity.getResources().getIdentifier("lv_contacts", "id", activity.getPackageName());
        ListView lv = (container != null && resIdLvContacts != 0) ? (ListView) container.findViewById(resIdLvContacts) : (resIdLvContacts != 0 ? (ListView) activity.findViewById(resIdLvContacts) : null);
        if (lv == null) return;
        
        // The theme is read once per render and captured by the buttons, the adapter and the
        // search colours, so a theme switch takes effect on the next render.
        SharedPreferences prefs = activity.getSharedPreferences("ThemePrefs", Context.MODE_PRIVATE);
        boolean isDarkTheme = prefs.getBoolean("isDark", false);
        final float scale = activity.getResources().getDisplayMetrics().density;

        // Repository reads and decryption stay off the main thread. The results reach the UI
        // thread only through the final copies made after the try block.
        new Thread(() -> {
            ArrayList<HashMap<String, String>> masterContacts = new ArrayList<>();
            int countPending = 0;
            int countAccepted = 0;
            int countBlocked = 0;
            boolean success = false;
            try {
                ArrayList<HashMap<String, String>> rawContacts = repo.getAllContacts();
                if (rawContacts != null) {
                    for (HashMap<String, String> c : rawContacts) {
                        String name = SecurityHelper.decrypt(c.get("name"));
                        String type = c.get("type");
                        String rawId = c.get("id");
                        // Ids are normalized here, so the blocked lookup, the selection set, the
                        // click handlers and the lazy checks all see the same form of each id.
                        String fId = AppPanels.normalizeId(rawId);
                        boolean isBlocked = repo.isPeerBlocked(fId);
                        // Names that decrypt to null, to blank text, or to the literal text null
                        // get a placeholder. Which placeholder depends on whether the entry is an
                        // outgoing invitation.
                        if (name == null || name.trim().isEmpty() || "null".equalsIgnoreCase(name)) {
                            if ("INVITED".equalsIgnoreCase(type)) {
                                name = "Invited Peer Friend (waiting for response)";
                            } else {
                                name = "Unknown Partner";
                            }
                        }
                        HashMap<String, String> item = new HashMap<>();
                        item.put("id", fId);
                        item.put("type", type);
                        // Display names are sanitized here, before they are stored, so the search
                        // watcher matches cleaned text. The adapter sanitizes them again when it
                        // binds a row.
                        item.put("name", GroupManager.sanitizeDisplayText(name));
                        item.put("phone", SecurityHelper.decrypt(c.get("phone")));
                        item.put("public_key", c.get("public_key"));
                        
                        // The local avatar version is stored as text and later becomes part of the
                        // avatar cache key. A version change therefore makes earlier cached
                        // bitmaps miss.
                        long version = repo.getLocalAvatarVersion(fId);
                        item.put("avatar_version", String.valueOf(version));
                        item.put("is_blocked", isBlocked ? "1" : "0");

                        // Blocked entries are counted whatever their type, so a blocked friend
                        // adds to both the Friends and the Blocked figures in the title.
                        if (isBlocked) countBlocked++;

                        // The counts compare types exactly, while sorting and row colouring ignore
                        // case. A type stored in another case is shown as pending but is not
                        // counted.
                        if ("PENDING".equals(type)) {
                            countPending++;
                        } else if ("FRIEND".equals(type)) {
                            countAccepted++;
                        }
                        
                        masterContacts.add(item);
                    }
                }
                
                // Sort contacts
                java.util.Collections.sort(masterContacts, (a, b) -> {
                    // Sort keys in order: pending first, then unblocked before blocked, then
                    // non-invited before invited, then name ignoring case. Example: pending Zed
                    // comes before friend Amy, and blocked friend Bob comes after invited Cat,
                    // because the blocked test runs before the invited test.
                    boolean aPending = "PENDING".equalsIgnoreCase(a.get("type"));
                    boolean bPending = "PENDING".equalsIgnoreCase(b.get("type"));
                    if (aPending && !bPending) return -1;
                    if (!aPending && bPending) return 1;

                    boolean aBlocked = "1".equals(a.get("is_blocked"));
                    boolean bBlocked = "1".equals(b.get("is_blocked"));
                    if (aBlocked && !bBlocked) return 1;
                    if (!aBlocked && bBlocked) return -1;

                    boolean aInvited = "INVITED".equalsIgnoreCase(a.get("type"));
                    boolean bInvited = "INVITED".equalsIgnoreCase(b.get("type"));
                    if (aInvited && !bInvited) return 1;
                    if (!aInvited && bInvited) return -1;

                    // Missing names compare as empty text, so they sort to the front of their
                    // group.
                    String nameA = a.get("name") != null ? a.get("name") : "";
                    String nameB = b.get("name") != null ? b.get("name") : "";
                    return nameA.compareToIgnoreCase(nameB);
                });
                // success becomes true only after loading and sorting both finish. On an exception
                // it stays false, and any items added before the failure are still shown,
                // unsorted, under the Load Error title.
                success = true;

            } catch (Exception e) {
                // Ignore
            }

            final ArrayList<HashMap<String, String>> finalMasterContacts = masterContacts;
            // displayedContacts is a separate copy that the search watcher clears and refills in
            // place. The adapter, select-all, the click handlers and the lazy checks all hold this
            // same reference, so list positions refer to the filtered rows.
            final ArrayList<HashMap<String, String>> displayedContacts = new ArrayList<>(finalMasterContacts);
            final int finalCountPending = countPending;
            final int finalCountAccepted = countAccepted;
            final int finalCountBlocked = countBlocked;
            final boolean finalSuccess = success;

            // Everything below touches views and runs on the UI thread. Any exception is
            // swallowed, which can leave the panel only partly updated.
            activity.runOnUiThread(() -> {
                try {
                    FrameLayout curContainer = activity.activityPanelContainer;
                    final int internalResId = activity.getResources().getIdentifier("lv_contacts", "id", activity.getPackageName());
                    // The list is looked up again because the panel may have changed while the
                    // worker thread ran. If the list is gone, the loaded results are dropped.
                    final ListView finalLv = (curContainer != null && internalResId != 0) ? (ListView) curContainer.findViewById(internalResId) : (internalResId != 0 ? (ListView) activity.findViewById(internalResId) : null);
                    if (finalLv == null) return;

                    finalLv.setDivider(new ColorDrawable(Color.parseColor("#22FFFFFF"))); 
                    finalLv.setDividerHeight((int)(1*scale));

                    // The sidebar badge flag is refreshed from the repository on each render; it
                    // does not use countPending.
                    MainActivity.hasUnseenContacts = repo.hasPendingRequests();
                    activity.refreshSidebarBadges();

                    // The action-button row is emptied and refilled on each render. Buttons
                    // therefore do not pile up, and each click handler captures this render's
                    // displayedContacts.
                    final View layoutDeleteControls = activity.findViewById(R.id.layout_delete_controls);
                    if (layoutDeleteControls instanceof ViewGroup) {
                        try {
                            ViewGroup vg = (ViewGroup) layoutDeleteControls;
                            vg.removeAllViews();
                            if (layoutDeleteControls instanceof LinearLayout) {
                                ((LinearLayout) layoutDeleteControls).setOrientation(LinearLayout.HORIZONTAL);
                                ((LinearLayout) layoutDeleteControls).setGravity(android.view.Gravity.END | android.view.Gravity.CENTER_VERTICAL);
                            }
                            // All five buttons are 42 dp squares with 3.5 dp side margins and 8 dp
                            // padding. At density 2 that is 84 px per button, leaving a 52 px icon
                            // area.
                            int btnDim = (int)(42 * scale);
                            int btnMargin = (int)(3.5f * scale);
                            LinearLayout.LayoutParams btnLp = new LinearLayout.LayoutParams(btnDim, btnDim);
                            btnLp.setMargins(btnMargin, 0, btnMargin, 0);
                            int padBtn = (int)(8 * scale);
                            
                            ImageView btnUnblock = new ImageView(activity);
                            btnUnblock.setImageDrawable(getUnblockVectorDrawable(activity, Color.WHITE));
                            btnUnblock.setBackground(get3DGreenCircleDrawable(activity));
                            btnUnblock.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                            btnUnblock.setPadding(padBtn, padBtn, padBtn, padBtn);
                            btnUnblock.setLayoutParams(btnLp);
                            vg.addView(btnUnblock);
                            // Unblock acts immediately, without the confirmation dialog that block
                            // and delete ask for.
                            btnUnblock.setOnClickListener(vUnblock -> {
                                SyncService.notifyUserInteraction();
                                if (AppPanels.selectedContactIds.isEmpty()) {
                                    GlassDialog.showTransientInfo(activity, "Select contacts to unblock.");
                                    return;
                                }
                                // Unblocking runs on the UI thread for each selected id. The
                                // selection is then cleared and the panel re-rendered, which also
                                // leaves selection mode.
                                for (String selId : AppPanels.selectedContactIds) {
                                    repo.unblockPeer(selId);
                                }
                                GlassDialog.showTransientInfo(activity, "Selected contacts unblocked.");
                                AppPanels.selectedContactIds.clear();
                                layoutDeleteControls.setVisibility(View.GONE);
                                renderContacts(activity, repo, devId, devName, devPh);
                            });

                            ImageView btnBlock = new ImageView(activity);
                            btnBlock.setImageDrawable(getBlockVectorDrawable(activity, Color.WHITE));
                            btnBlock.setBackground(get3DRedCircleDrawable(activity));
                            btnBlock.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                            btnBlock.setPadding(padBtn, padBtn, padBtn, padBtn);
                            btnBlock.setLayoutParams(btnLp);
                            vg.addView(btnBlock);
                            btnBlock.setOnClickListener(vBlock -> {
                                SyncService.notifyUserInteraction();
                                if (AppPanels.selectedContactIds.isEmpty()) {
                                    GlassDialog.showTransientInfo(activity, "Select contacts to block.");
                                    return;
                                }
                                // Blocking waits for the GlassDialog answer. Only a positive
                                // answer blocks the selected ids, clears the selection and
                                // re-renders.
                                GlassDialog.show(activity, "Block Peer Friends", "Are you sure you want to block the selected peer friends?<br/><br/>You will not receive any chats, calls, or muses from them.", "", false, false, (yes, input) -> {
                                    if (yes) {
                                        for (String selId : AppPanels.selectedContactIds) {
                                            repo.blockPeer(selId);
                                        }
                                        GlassDialog.showTransientInfo(activity, "Selected contacts blocked.");
                                        AppPanels.selectedContactIds.clear();
                                        layoutDeleteControls.setVisibility(View.GONE);
                                        renderContacts(activity, repo, devId, devName, devPh);
                                    }
                                });
                            });

                            ImageView btnSelectAll = new ImageView(activity);
                            btnSelectAll.setImageDrawable(getSelectAllVectorDrawable(activity, Color.WHITE));
                            btnSelectAll.setBackground(ThemeHelper.get3DBlueCircleDrawable(activity, isDarkTheme));
                            btnSelectAll.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                            btnSelectAll.setPadding(padBtn, padBtn, padBtn, padBtn);
                            btnSelectAll.setLayoutParams(btnLp);
                            vg.addView(btnSelectAll);
                            btnSelectAll.setOnClickListener(vSelectAll -> {
                                SyncService.notifyUserInteraction();
                                // Select-all walks only the rows currently displayed, which may be
                                // search-filtered, and adds FRIEND and INVITED entries. Pending
                                // requests and entries without an id are not added.
                                for (HashMap<String, String> m : displayedContacts) {
                                    String t = m.get("type");
                                    if (!"FRIEND".equals(t) && !"INVITED".equalsIgnoreCase(t)) continue;
                                    String fId = m.get("id");
                                    if (fId == null || fId.isEmpty()) continue;
                                    AppPanels.selectedContactIds.add(fId);
                                }
                                // The re-render shows checkboxes for the newly selected rows. If
                                // no row qualified, the selection stays empty and the controls
                                // stay hidden.
                                renderContacts(activity, repo, devId, devName, devPh);
                            });

                            ImageView btnUnselect = new ImageView(activity);
                            btnUnselect.setImageDrawable(getUnselectVectorDrawable(activity, Color.WHITE));
                            btnUnselect.setBackground(ThemeHelper.get3DBlueCircleDrawable(activity, isDarkTheme));
                            btnUnselect.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                            btnUnselect.setPadding(padBtn, padBtn, padBtn, padBtn);
                            btnUnselect.setLayoutParams(btnLp);
                            vg.addView(btnUnselect);
                            btnUnselect.setOnClickListener(vUnselect -> {
                                SyncService.notifyUserInteraction();
                                // Clearing the selection and re-rendering returns the panel to
                                // normal mode and hides every checkbox.
                                AppPanels.selectedContactIds.clear();
                                layoutDeleteControls.setVisibility(View.GONE);
                                renderContacts(activity, repo, devId, devName, devPh);
                            });

                            ImageView btnDelete = new ImageView(activity);
                            btnDelete.setImageDrawable(getDeleteVectorDrawable(activity, Color.WHITE));
                            btnDelete.setBackground(get3DRedCircleDrawable(activity));
                            btnDelete.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                            btnDelete.setPadding(padBtn, padBtn, padBtn, padBtn);
                            btnDelete.setLayoutParams(btnLp);
                            vg.addView(btnDelete);
                            btnDelete.setOnClickListener(delView -> {
                                SyncService.notifyUserInteraction();
                                // With nothing selected, the delete button does nothing and,
                                // unlike block and unblock, shows no hint.
                                if (AppPanels.selectedContactIds.isEmpty()) return;
                                GlassDialog.show(activity, "Delete Peer Friends", "Are you sure you want to delete the selected peer friends / requests?", "", false, false, (yes, input) -> {
                                    if (yes) {
                                        // Deletion and its network notices run on a worker thread.
                                        // The UI is updated once, after every selected id has been
                                        // processed.
                                        new Thread(() -> {
                                            // The device id is reduced to its raw form once and
                                            // reused for every server request in the loop.
                                            String cleanDevUUID = SecurityHelper.getRawStaticUUID(devId);
                                            for (String selId : AppPanels.selectedContactIds) {
                                                // Local cleanup for each id removes the contact and
                                                // its chats, any pending request and any block
                                                // entry, all before the peer is told.
                                                repo.deletePeerFriendAndChats(selId);
                                                repo.removePendingRequest(selId);
                                                repo.unblockPeer(selId);
                                                final String finalSelId = selId;
                                                // If the peer's address resolves, the deletion
                                                // notice is sent both directly and as an encrypted
                                                // system message. Otherwise only the system message
                                                // is sent.
                                                NetworkHelper.getPeerIPAddress(activity, finalSelId, new NetworkHelper.IPCallback() {
                                                    @Override public void onIPReceived(String ip, int port) {
                                                        NetworkHelper.sendDirectP2PMsg(activity, ip, port, finalSelId, "SYS_PEER_DELETED", "", null, -1L);
                                                        NetworkHelper.sendSystemMsgAES(activity, finalSelId, "SYS_PEER_DELETED", "");
                                                    }
                                                    @Override public void onOffline() {
                                                        NetworkHelper.sendSystemMsgAES(activity, finalSelId, "SYS_PEER_DELETED", "");
                                                    }
                                                });

                                                // A signed DELETE is also posted to the server for
                                                // each id. Responses are closed unread and failures
                                                // are ignored, so the local deletion stands whatever
                                                // the server replies.
                                                okhttp3.RequestBody body = SecurityHelper.getSignedFormBodyBuilder(activity, cleanDevUUID)
                                                    .add("dev_id", cleanDevUUID)
                                                    .add("target_id", selId)
                                                    .add("action", "DELETE")
                                                    .build();
                                                okhttp3.Request req = new okhttp3.Request.Builder().url("https://peer-relay.example/p2pchat/process_peer.php").post(body).build();
                                                NetworkHelper.getSecureOkHttpClient().newCall(req).enqueue(new okhttp3.Callback() {
                                                    @Override public void onFailure(okhttp3.Call call, IOException e) {}
                                                    @Override public void onResponse(okhttp3.Call call, okhttp3.Response response) throws IOException {
                                                        response.close();
                                                    }
                                                });
                                            }
                                            // Back on the UI thread, the selection is cleared and
                                            // the panel re-rendered. The success message is shown
                                            // whatever the network calls returned.
                                            activity.runOnUiThread(() -> {
                                                AppPanels.selectedContactIds.clear();
                                                if (layoutDeleteControls != null) layoutDeleteControls.setVisibility(View.GONE);
                                                renderContacts(activity, repo, devId, devName, devPh);
                                                GlassDialog.showTransientInfo(activity, "Selected contacts updated successfully.");
                                            });
                                        }).start();
                                    }
                                });
                            });
                        } catch (Exception e) {
                            // If building the buttons throws, the whole UI step returns here. The
                            // adapter, search and listeners below are then not installed for this
                            // render.
                            return;
                        }
                    } // end of if layoutDeleteControls is ViewGroup

                    // Control visibility follows the shared selection set, so a render that starts
                    // with a non-empty selection stays in selection mode.
                    if (AppPanels.selectedContactIds.isEmpty()) {
                        if (layoutDeleteControls != null) layoutDeleteControls.setVisibility(View.GONE);
                    } else {
                        if (layoutDeleteControls != null) layoutDeleteControls.setVisibility(View.VISIBLE);
                    }

                    if (!finalSuccess) {
                        activity.setFloatingTitle("PEER FRIENDS (Load Error)");
                    } else {
                        // Example: 2 pending, 5 friends, 1 blocked and own phone 0812 give PEER
                        // FRIENDS (2 Pending, 5 Friends, 1 Blocked) | My: 0812. The Blocked part
                        // is left out when the count is zero, and the phone part when the phone is
                        // empty.
                        String titleStr = "PEER FRIENDS (" + finalCountPending + " Pending, " + finalCountAccepted + " Friends" + 
                                            (finalCountBlocked > 0 ? ", " + finalCountBlocked + " Blocked" : "") + ")" + (devPh != null && !devPh.isEmpty() ? " | My: " + devPh : "");
                        activity.setFloatingTitle(titleStr);
                    }

                    // The adapter reads displayedContacts on every call, so notifyDataSetChanged
                    // after the search watcher refills the list is enough to update the rows.
                    BaseAdapter adapter = new BaseAdapter() {
                        @Override public int getCount() { return displayedContacts.size(); }
                        @Override public Object getItem(int i) { return displayedContacts.get(i); }
                        // Row ids are simply positions, so they change whenever the search filter
                        // changes.
                        @Override public long getItemId(int i) { return i; }
                        @Override
                        public View getView(int pos, View convertView, ViewGroup parent) {
                            View v = convertView;
                            try {
                                // Recycled rows are reused as they are. Every branch below
                                // therefore sets the same view properties, so a recycled row does
                                // not keep the previous contact's colours, checkbox or badge
                                // visibility.
                                if (v == null) {
                                    int layoutId = R.layout.item_contact;
                                    v = activity.getLayoutInflater().inflate(layoutId, parent, false);
                                }

                                HashMap<String, String> map = displayedContacts.get(pos);
                                TextView nameView = v.findViewById(R.id.tv_contact_name);
                                String contactType = map.get("type");
                                boolean isPending = "PENDING".equalsIgnoreCase(contactType);
                                boolean isInvited = "INVITED".equalsIgnoreCase(contactType);
                                String blockedStr = map.get("is_blocked");
                                boolean isBlocked = "1".equals(blockedStr);

                                if (nameView != null) {
                                    nameView.setText(GroupManager.sanitizeDisplayText(map.get("name")));
                                    nameView.setTextSize(16);
                                    nameView.setTypeface(android.graphics.Typeface.create("sans-serif", android.graphics.Typeface.BOLD));
                                    
                                    // Colour precedence is blocked, then pending, then invited,
                                    // then accepted, so a blocked pending request is shown in the
                                    // blocked colour.
                                    if (isBlocked) {
                                        nameView.setTextColor(Color.parseColor("#EF4444")); // Blocked Red Color
                                    } else if (isPending) {
                                        nameView.setTextColor(Color.parseColor("#F59E0B")); // Pending Amber Color
                                    } else if (isInvited) {
                                        nameView.setTextColor(Color.parseColor("#38BDF8")); // Invited sky blue color
                                    } else {
                                        nameView.setTextColor(isDarkTheme ? Color.WHITE : Color.parseColor("#0F172A")); // Accepted
                                    }
                                }

                                TextView phoneView = v.findViewById(R.id.tv_contact_phone);
                                if (phoneView != null) {
                                    String plainPhoneStr = map.get("phone");
                                    // The phone line carries the status as a suffix, while
                                    // accepted contacts show the plain phone. Because of Java
                                    // string concatenation, a null phone in a suffixed branch
                                    // appears as the text null followed by the suffix.
                                    if (isBlocked) {
                                        plainPhoneStr = map.get("phone") + " (Blocked)";
                                        phoneView.setTextColor(Color.parseColor("#EF4444")); // Blocked Red Text
                                    } else if (isPending) {
                                        plainPhoneStr = map.get("phone") + " (Pending Request - Tap to Accept/Reject)";
                                        phoneView.setTextColor(Color.parseColor("#F59E0B")); // Amber Description Text
                                    } else if (isInvited) {
                                        plainPhoneStr = map.get("phone") + " (Request Sent)";
                                        phoneView.setTextColor(Color.parseColor("#38BDF8")); // Invited sky blue text
                                    } else {
                                        phoneView.setTextColor(ThemeHelper.getDialogBodyTextColor(isDarkTheme));
                                    }
                                    phoneView.setText(plainPhoneStr);
                                    phoneView.setTextSize(13);
                                }

                                final String friendId = map.get("id");

                                // Setup select checkbox
                                CheckBox cb = v.findViewById(R.id.cb_select_contact);
                                if (cb != null) {
                                    // Checkboxes appear only in selection mode and only on friend,
                                    // invited or pending rows; blocked status alone does not hide
                                    // them.
                                    if (("FRIEND".equals(contactType) || isInvited || isPending) && !AppPanels.selectedContactIds.isEmpty()) {
                                        cb.setVisibility(View.VISIBLE);
                                        // The checked-change listener is cleared before
                                        // setChecked, so a listener left on a recycled view is not
                                        // fired by rebinding. Selection changes go through the
                                        // click listener instead.
                                        cb.setOnCheckedChangeListener(null);
                                        cb.setChecked(AppPanels.selectedContactIds.contains(friendId));
                                        // Tint failures are ignored, and the checkbox then keeps
                                        // its default colours.
                                        try {
                                            int[][] states = new int[][]{
                                                new int[]{ android.R.attr.state_checked },
                                                new int[]{ -android.R.attr.state_checked }
                                            };
                                            int[] colors = new int[]{
                                                Color.BLACK,
                                                Color.parseColor("#4B5563")
                                            };
                                            android.content.res.ColorStateList sl = new android.content.res.ColorStateList(states, colors);
                                            cb.setButtonTintList(sl);
                                        } catch (Exception e3) {}
                                        // The click listener is replaced on every bind, so on a
                                        // recycled view it captures this row's friendId.
                                        cb.setOnClickListener(cView -> {
                                            SyncService.notifyUserInteraction();
                                            boolean checked = ((CheckBox) cView).isChecked();
                                            if (checked) {
                                                AppPanels.selectedContactIds.add(friendId);
                                            } else {
                                                AppPanels.selectedContactIds.remove(friendId);
                                            }
                                            // Unchecking the last selected row re-renders to leave
                                            // selection mode. Other toggles only update the set,
                                            // because the checkbox already shows its new state.
                                            if (AppPanels.selectedContactIds.isEmpty()) {
                                                if (layoutDeleteControls != null) layoutDeleteControls.setVisibility(View.GONE);
                                                renderContacts(activity, repo, devId, devName, devPh);
                                            } else {
                                                if (layoutDeleteControls != null) layoutDeleteControls.setVisibility(View.VISIBLE);
                                            }
                                        });
                                    } else {
                                        cb.setVisibility(View.GONE);
                                    }
                                }

                                // Setup NEW badge for pending peers
                                View badge = v.findViewById(R.id.tv_badge_new);
                                // Only pending requests show the NEW badge.
                                if (badge != null) {
                                    if (isPending) {
                                        badge.setVisibility(View.VISIBLE);
                                    } else {
                                        badge.setVisibility(View.GONE);
                                    }
                                }

                                // Setup avatar
                                int resIdAvatar = activity.getResources().getIdentifier("iv_avatar", "id", activity.getPackageName());
                                // The avatar view id is resolved by name on every bind; if no such
                                // id exists, avatar setup is skipped for the row.
                                ImageView ivAvatar = resIdAvatar != 0 ? (ImageView) v.findViewById(resIdAvatar) : null;
                                if (ivAvatar != null) {
                                    String rawPeerId = SecurityHelper.getRawStaticUUID(friendId).toLowerCase().trim();
                                    String variantStr = map.get("avatar_version");
                                    File dest = new File(activity.getFilesDir(), "avatar_" + rawPeerId + ".jpg");
                                    // The cache key combines the raw id and the stored version.
                                    // Example: version 3 gives avatar_<raw id>_3, so once the
                                    // stored version becomes 4 the key changes and the old bitmap
                                    // is not reused.
                                    String cacheKey = "avatar_" + rawPeerId + "_" + variantStr;
                                    android.graphics.Bitmap cachedBmp = UIManager.getCachedCircularAvatar(cacheKey, dest);
                                    if (cachedBmp != null) {
                                        ivAvatar.setImageBitmap(cachedBmp);
                                    } else {
                                        // On a cache miss, a placeholder is shown and a download
                                        // starts from this bind. This path is not limited by the
                                        // lazy-check throttle map.
                                        ivAvatar.setImageResource(android.R.drawable.sym_def_app_icon);
                                        AppPanels.downloadAvatar(activity, friendId, ivAvatar);
                                    }

                                    // Online status only affects rows that are not blocked,
                                    // pending or invited, because those colours win first. Every
                                    // other case, including offline peers, uses the grey default.
                                    int activeStatus = AppPanels.getPeerActiveStatus(friendId);
                                    int glowColor = Color.parseColor("#4B5563");
                                    if (isBlocked) {
                                        glowColor = Color.parseColor("#EF4444"); // Blocked Red
                                    } else if (isPending) {
                                        glowColor = Color.parseColor("#F59E0B"); // Amber
                                    } else if (isInvited) {
                                        glowColor = Color.parseColor("#38BDF8"); // Sky blue
                                    } else if (activeStatus == 1) {
                                        glowColor = Color.parseColor("#10B981"); // Online
                                    }
                                    // A new glowing border is built for each bind, and the 3.5 dp
                                    // padding keeps the photo inside that border.
                                    ivAvatar.setBackground(ThemeHelper.getDynamicGlowingBorder(activity, glowColor));
                                    int pad = (int)(3.5f * scale);
                                    ivAvatar.setPadding(pad, pad, pad, pad);
                                }
                            } catch (Exception e) {
                            }
                            return v;
                        }
                    };

                    // Installing a new adapter replaces the previous render's rows with this
                    // render's list.
                    finalLv.setAdapter(adapter);

                    EditText etSearch = activity.findViewById(R.id.et_search_contacts);
                    TextView btnClear = activity.findViewById(R.id.btn_clear_search_contacts);

                    View layoutSearchTray = activity.findViewById(R.id.layout_search_tray_contacts);
                    // Images inside the search tray are tinted with SRC_IN, which keeps each
                    // icon's shape but replaces its colour.
                    if (layoutSearchTray != null) {
                        layoutSearchTray.setBackground(AppPanels.getPillInputBg(activity, isDarkTheme));
                        if (layoutSearchTray instanceof ViewGroup) {
                            ViewGroup vgTray = (ViewGroup) layoutSearchTray;
                            for (int i = 0; i < vgTray.getChildCount(); i++) {
                                View child = vgTray.getChildAt(i);
                                if (child instanceof ImageView) {
                                    ImageView iv = (ImageView) child;
                                    iv.setColorFilter(Color.parseColor("#88FFFFFF"), PorterDuff.Mode.SRC_IN);
                                }
                            }
                        }
                    }

                    if (etSearch != null) {
                        etSearch.setTextColor(Color.WHITE);
                        etSearch.setHintTextColor(Color.parseColor("#88FFFFFF"));
                        
                        // The system keyboard is disabled for this field and a custom keyboard
                        // without stickers is attached. A new keyboard manager is created on every
                        // render.
                        CustomKeyboardManager.disableSystemKeyboard(etSearch);
                        final CustomKeyboardManager contactKeyboard = new CustomKeyboardManager(activity);
                        contactKeyboard.setStickerAllowed(false); // disable stickers in contact panel
                        contactKeyboard.attachToEditText(etSearch, false);
                        
                        etSearch.setOnClickListener(vSearch -> {
                            if (contactKeyboard != null) contactKeyboard.showKeyboard();
                        });
                        // On touch release the field requests focus and shows the custom keyboard.
                        // Returning false lets the EditText still handle the touch itself.
                        etSearch.setOnTouchListener((vSearch, evSearch) -> {
                            if (evSearch.getAction() == android.view.MotionEvent.ACTION_UP) {
                                etSearch.requestFocus();
                                if (contactKeyboard != null) contactKeyboard.showKeyboard();
                            }
                            return false;
                        });

                        // The tag holds the current watcher. Each render replaces it, so renders do
                        // not stack watchers and the search filters this render's list.
                        if (etSearch.getTag() instanceof android.text.TextWatcher) {
                            etSearch.removeTextChangedListener((android.text.TextWatcher) etSearch.getTag());
                        }
                        {
                            android.text.TextWatcher searchWatcher = new android.text.TextWatcher() {
                                @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                                @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
                                @Override
                                public void afterTextChanged(android.text.Editable s) {
                                    SyncService.notifyUserInteraction();
                                    // The query is trimmed and lower-cased, so " Ann " and "ann"
                                    // filter the same rows. The clear button is visible only while
                                    // the query is non-empty.
                                    String query = s.toString().trim().toLowerCase();
                                    if (btnClear != null) btnClear.setVisibility(query.isEmpty() ? View.GONE : View.VISIBLE);
                                    
                                    // The list is rebuilt from finalMasterContacts on every
                                    // change, so filters do not stack. Matching is a substring
                                    // test on the lower-cased name or phone; for example, query
                                    // 812 matches phone 0812345.
                                    displayedContacts.clear();
                                    if (query.isEmpty()) {
                                        displayedContacts.addAll(finalMasterContacts);
                                    } else {
                                        for (HashMap<String, String> item : finalMasterContacts) {
                                            String name = item.get("name") != null ? item.get("name").toLowerCase() : "";
                                            String phone = item.get("phone") != null ? item.get("phone").toLowerCase() : "";
                                            if (name.contains(query) || phone.contains(query)) {
                                                displayedContacts.add(item);
                                            }
                                        }
                                    }
                                    adapter.notifyDataSetChanged();
                                }
                            };
                            etSearch.setTag(searchWatcher);
                            etSearch.addTextChangedListener(searchWatcher);
                            
                            if (btnClear != null) {
                                btnClear.setTextColor(Color.parseColor("#88FFFFFF"));
                                // Clearing the text fires the watcher, which restores the full
                                // list and hides the clear button.
                                btnClear.setOnClickListener(vClear -> {
                                    etSearch.setText("");
                                });
                            }
                        }
                    }

                    finalLv.setOnScrollListener(new AbsListView.OnScrollListener() {
                        @Override
                        public void onScrollStateChanged(AbsListView view, int scrollState) {
                            SyncService.notifyUserInteraction();
                            // Avatar checks run only once scrolling stops, not for rows that
                            // merely pass by during a fling.
                            if (scrollState == SCROLL_STATE_IDLE) {
                                performLazyCheckForContacts(activity, repo, finalLv, displayedContacts);
                            }
                        }
                        @Override
                        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}
                    });

                    // Perform initial check when list is loaded
                    finalLv.post(() -> performLazyCheckForContacts(activity, repo, finalLv, displayedContacts));

                    finalLv.setOnItemClickListener((ad, view, pos, id) -> {
                        SyncService.notifyUserInteraction();
                        // Positions beyond the displayed list are ignored.
                        if (pos >= displayedContacts.size()) return;
                        HashMap<String, String> map = displayedContacts.get(pos);
                        final String friendId = map.get("id");
                        String contactType = map.get("type");

                        // In selection mode a tap toggles the row instead of opening it. These
                        // type tests are case-sensitive, while the long-press test ignores case
                        // for INVITED and PENDING.
                        if (!AppPanels.selectedContactIds.isEmpty()) {
                            if ("FRIEND".equals(contactType) || "INVITED".equals(contactType) || "PENDING".equals(contactType)) {
                                if (AppPanels.selectedContactIds.contains(friendId)) {
                                    AppPanels.selectedContactIds.remove(friendId);
                                } else {
                                    AppPanels.selectedContactIds.add(friendId);
                                }
                                // If the toggle empties the selection, the controls are hidden and
                                // the re-render then removes the checkboxes.
                                if (AppPanels.selectedContactIds.isEmpty()) {
                                    if (layoutDeleteControls != null) layoutDeleteControls.setVisibility(View.GONE);
                                }
                                renderContacts(activity, repo, devId, devName, devPh);
                            }
                        } else {
                            // Outside selection mode, invitations show an information dialog and
                            // pending requests open accept/reject. Every other type, including
                            // blocked friends, opens the detail dialog.
                            if ("INVITED".equalsIgnoreCase(contactType)) {
                                GlassDialog.show(activity, "Request Pending", "Your peer friend request has been sent and is currently waiting for a response from the recipient.", null, false, true, (y, ip) -> {});
                            } else if ("PENDING".equals(contactType)) {
                                PeerDialogs.showAcceptRejectDialog(activity, map, repo, devId);
                            } else {
                                PeerDialogs.showPeerDetailDialog(activity, friendId, GroupManager.sanitizeDisplayText(map.get("name")), map.get("phone"), friendId);
                            }
                        }
                    });

                    // A long press on a friend, invited or pending row enters selection mode with
                    // that row already selected.
                    finalLv.setOnItemLongClickListener((ad, view, pos, id) -> {
                        SyncService.notifyUserInteraction();
                        if (pos >= displayedContacts.size()) return false;
                        HashMap<String, String> map = displayedContacts.get(pos);
                        String contactType = map.get("type");
                        if ("FRIEND".equals(contactType) || "INVITED".equalsIgnoreCase(contactType) || "PENDING".equalsIgnoreCase(contactType)) {
                            AppPanels.selectedContactIds.add(map.get("id"));
                            if (layoutDeleteControls != null) {
                                layoutDeleteControls.setVisibility(View.VISIBLE);
                            }
                            renderContacts(activity, repo, devId, devName, devPh);
                            // Returning true consumes the long press, so the item click listener
                            // does not also fire.
                            return true;
                        }
                        return false;
                    });
                } catch (Exception ex) {
                }
            });
        }).start();
    }

    // Helpers
    private static String phoneDigitsCore(final String normalizedPhone) {
        // Reduces a phone to its digits and drops one leading zero, so forms that differ only by
        // that zero compare equal. Example: 0812-3456-7890 becomes 81234567890, while +62 812 3456
        // 7890 becomes 6281234567890 and does not match it. Null gives an empty string.
        if (normalizedPhone == null) return "";
        String digits = normalizedPhone.replaceAll("[^0-9]", "");
        if (digits.startsWith("0")) digits = digits.substring(1);
        return digits;
    }

    /**
     * Standard edit distance: dp[i][j] is the fewest single-character insertions, deletions or
     * substitutions that turn the first i characters of a into the first j of b. Example: 81234567
     * against 81234568 gives 1. The table needs (len a + 1) × (len b + 1) ints.
     */
    private static int levenshtein(final String a, final String b) {
        int[][] dp = new int[a.length() + 1][b.length() + 1];
        for (int i = 0; i <= a.length(); i++) dp[i][0] = i;
        for (int j = 0; j <= b.length(); j++) dp[0][j] = j;
        for (int i = 1; i <= a.length(); i++) {
            for (int j = 1; j <= b.length(); j++) {
                int cost = (a.charAt(i - 1) == b.charAt(j - 1)) ? 0 : 1;
                dp[i][j] = Math.min(Math.min(dp[i - 1][j] + 1, dp[i][j - 1] + 1), dp[i - 1][j - 1] + cost);
            }
        }
        return dp[a.length()][b.length()];
    }

    /**
     * True when both digit cores have at least 8 digits, their lengths differ by at most one, and
     * they are within one edit. Example: 812345678 against 812345679 is near-self; 8123456 against
     * 81234567 is not, because the first core has fewer than 8 digits.
     */
    private static boolean isAlmostSelf(final String targetCore, final String myCore) {
        if (targetCore == null || myCore == null) return false;
        if (targetCore.length() < 8 || myCore.length() < 8) return false;
        if (Math.abs(targetCore.length() - myCore.length()) > 1) return false;
        return levenshtein(targetCore, myCore) <= 1;
    }

    /**
     * Convenience overload that opens the add dialog without a prefilled number.
     */
    public static void handleAddPeerRequest(final MainActivity activity, String devId, String devName, String devPh) {
        handleAddPeerRequest(activity, devId, devName, devPh, null);
    }

    /**
     * Asks for a peer's phone number and rejects own or already-known numbers locally. It then
     * posts a signed request and, on success, stores an outgoing request and tries to deliver it
     * directly to the peer. File reads and network calls run on worker threads, while the server
     * reply is handled on the UI thread.
     */
    public static void handleAddPeerRequest(final MainActivity activity, String devId, String devName, String devPh, final String prefillPhone) {
        if (activity == null || activity.isFinishing()) return;
        
        // Offline & Circuit Breaker Guard for Add Peer
        if (!NetworkHelper.isNetworkAvailable(activity)) {
            // Without a network, or during server cooldown, the method returns silently and no
            // dialog appears.
            return;
        }
        if (SslHelper.isServerInCooldown()) {
            return;
        }

        SyncService.notifyUserInteraction();
        // Null or empty session values fall back to what DeviceHelper reports, and these resolved
        // values are used for all later checks and for the request.
        final String myDevId = (devId != null && !devId.isEmpty()) ? devId : DeviceHelper.getDeviceID(activity);
        final String myDevName = (devName != null && !devName.isEmpty()) ? devName : DeviceHelper.getDeviceName(activity);
        final String myDevPh = (devPh != null && !devPh.isEmpty()) ? devPh : DeviceHelper.getDevicePhone(activity);

        String ownNumberHint = (myDevPh != null && !myDevPh.isEmpty()) ? "<br/>Your number: <b>" + myDevPh + "</b>" : "";
        // The dialog's input field receives the trimmed prefill number, or a placeholder when the
        // prefill is blank.
        String hint = (prefillPhone != null && !prefillPhone.trim().isEmpty()) ? prefillPhone.trim() : "08xxxx";
        // The callback runs when the dialog closes; cancelling, or submitting blank text, does
        // nothing further.
        GlassDialog.show(activity, "Add Peer", "Enter Peer Phone Number:" + ownNumberHint + "<br/><br/>Note: you cannot add your own number.", hint, true, false, (yes, peerPhone) -> {
            if (yes && peerPhone != null && !peerPhone.trim().isEmpty()) {
                // Input rule validation
                if (!SecurityHelper.isAllowedNameOrPhoneText(peerPhone)) {
                    // Invalid text shows an error, and acknowledging it reopens the add dialog
                    // with the original prefill, not the rejected input.
                    GlassDialog.show(activity, "Invalid Input", 
                        "<font color=\"#FF5252\"><b>Only letters, numbers, underscore (_) and dot (.) are allowed. Spaces and other symbols are not allowed.</b></font>", 
                        null, false, true, (y, ip) -> handleAddPeerRequest(activity, devId, devName, devPh, prefillPhone));
                    return;
                }
                String trimmedPhone = peerPhone.trim();
                // The typed number is kept as normalized text for exact comparison and as a hash,
                // which is the only form of the target number sent to the server.
                final String normalizedPeerPhone = SecurityHelper.normalizePhoneNumber(trimmedPhone);
                final String rPhHash = SecurityHelper.getPhoneHash(trimmedPhone);

                // Own-number checks compare against both the session phone and the phone the
                // device reports now, and a match with either one rejects the input.
                final String normalizedSessionPhone = SecurityHelper.normalizePhoneNumber(myDevPh);
                final String livePhone = DeviceHelper.getDevicePhone(activity);
                final String normalizedLivePhone = SecurityHelper.normalizePhoneNumber(livePhone);
                final String sessionPhoneHash = SecurityHelper.getPhoneHash(myDevPh != null ? myDevPh : "");
                final String livePhoneHash = SecurityHelper.getPhoneHash(livePhone != null ? livePhone : "");

                // Digit-core compare
                final String peerCore = phoneDigitsCore(normalizedPeerPhone);
                final String sessionCore = phoneDigitsCore(normalizedSessionPhone);
                final String liveCore = phoneDigitsCore(normalizedLivePhone);

                // There are four independent self-tests, and any one of them rejects the request.
                // Normalized and hash equality catch identical input, sameCore catches forms
                // differing by a leading zero (at least 8 digits), and nearSelf catches a
                // single-digit slip.
                final boolean sameNormalized =
                        (!normalizedPeerPhone.isEmpty() && (
                            (!normalizedSessionPhone.isEmpty() && normalizedPeerPhone.equals(normalizedSessionPhone)) ||
                            (!normalizedLivePhone.isEmpty() && normalizedPeerPhone.equals(normalizedLivePhone))
                        ));
                // sameHash requires a non-empty normalized peer phone, so input that normalizes to
                // nothing is never rejected by the hash test.
                final boolean sameHash =
                        (!normalizedPeerPhone.isEmpty() && (rPhHash.equals(sessionPhoneHash) || rPhHash.equals(livePhoneHash)));
                final boolean sameCore =
                        (!peerCore.isEmpty() && peerCore.length() >= 8 && (
                            (!sessionCore.isEmpty() && peerCore.equals(sessionCore)) ||
                            (!liveCore.isEmpty() && peerCore.equals(liveCore))
                        ));
                final boolean nearSelf = isAlmostSelf(peerCore, sessionCore) || isAlmostSelf(peerCore, liveCore);

                // Example: own phone 081234567890 and input 081234567891 have cores that differ in
                // one digit, so nearSelf rejects the input even though the other three tests pass.
                if (sameNormalized || sameHash || sameCore || nearSelf) {
                    // The error shows the session phone when it is known, and otherwise the live
                    // device phone.
                    String ownNumber = (myDevPh != null && !myDevPh.isEmpty()) ? myDevPh : livePhone;
                    String msg = "You cannot send a peer friend request to your own number!" +
                            (ownNumber != null && !ownNumber.isEmpty() ? "<br/><br/>Your number is: " + ownNumber : "");
                    GlassDialog.show(activity, "Add Peer Failed", msg, null, false, true, (y, ip) -> {});
                    return;
                }

                // The duplicate check compares the input with every entry returned by
                // getAllContacts, whatever its type.
                final LocalRepo repo = LocalRepo.getInstance(activity);
                ArrayList<HashMap<String, String>> existingContacts = repo.getAllContacts();
                if (existingContacts != null) {
                    for (final HashMap<String, String> c : existingContacts) {
                        String existingPhoneNormalized = SecurityHelper.normalizePhoneNumber(SecurityHelper.decrypt(c.get("phone")));
                        final String existingCore = phoneDigitsCore(existingPhoneNormalized);
                        // An existing contact matches on exact normalized text, or on equal digit
                        // cores when both have 8 or more digits. Unlike the self-check, one-digit
                        // differences are not rejected here.
                        final boolean sameExisting =
                                (!normalizedPeerPhone.isEmpty() && normalizedPeerPhone.equals(existingPhoneNormalized)) ||
                                (!peerCore.isEmpty() && peerCore.length() >= 8 && !existingCore.isEmpty() && existingCore.length() >= 8 && peerCore.equals(existingCore));
                        if (sameExisting) {
                            GlassDialog.show(activity, "Add Peer Failed", "The peer friend with this phone number is already in your contacts or pending list.", null, false, true, (y, ip) -> {});
                            return;
                        }
                    }
                }
                
                // Avatar encoding and the request run on a worker thread, keeping file I/O and the
                // network call off the dialog callback.
                new Thread(() -> {
                    String base64Avatar = "";
                    try {
                        File myProfile = new File(activity.getFilesDir(), "profile.jpg");
                        if (!myProfile.exists()) myProfile = new File(activity.getFilesDir(), "profile.png");
                        if (myProfile.exists() && myProfile.length() > 0) {
                            // Compress to 32 KB
                            File compressedAvatar = UIManager.createProfileAvatar32k(activity, myProfile, "profile_32k.jpg");
                            // The compressed file is preferred; if it could not be produced, the
                            // original profile file is read instead. Any read failure leaves the
                            // avatar empty, and the request goes ahead without it.
                            File fileToRead = (compressedAvatar != null && compressedAvatar.exists()) ? compressedAvatar : myProfile;
                            byte[] bytes = new byte[(int) fileToRead.length()];
                            try (FileInputStream fis = new FileInputStream(fileToRead)) {
                                fis.read(bytes);
                            }
                            // NO_WRAP produces the Base64 text as a single line with no line
                            // breaks.
                            base64Avatar = android.util.Base64.encodeToString(bytes, android.util.Base64.NO_WRAP);
                        }
                    } catch (Exception e) {}
                    
                    final String finalBase64Avatar = base64Avatar;
                    final String myPublicKeyPEM = SecurityHelper.getMyPublicKeyPEM(activity);
                    
                    try {
                        // Normalize UUID to raw form for server communication
                        String cleanMyUUID = SecurityHelper.getRawStaticUUID(myDevId);
                        // Both sender_id and dev_id carry the raw UUID, and SecurityHelper signs
                        // the form for that UUID. The receiver's number is sent only as its hash.
                        RequestBody body = SecurityHelper.getSignedFormBodyBuilder(activity, cleanMyUUID)
                            .add("sender_id", cleanMyUUID)
                            .add("dev_id", cleanMyUUID)
                            .add("sender_name", GroupManager.sanitizeDisplayText(myDevName))
                            .add("sender_phone", myDevPh)
                            .add("receiver_phone_hash", rPhHash)
                            .add("sender_avatar", finalBase64Avatar)
                            .add("sender_public_key", (myPublicKeyPEM != null) ? myPublicKeyPEM : "")
                            .build();
                        Request req = new Request.Builder().url("https://peer-relay.example/p2pchat/add_peer.php").post(body).build();
                        // The response is handled asynchronously. A failure only shows a transient
                        // network error; there is no retry.
                        NetworkHelper.getSecureOkHttpClient().newCall(req).enqueue(new okhttp3.Callback() {
                            @Override 
                            public void onFailure(okhttp3.Call call, IOException e) {
                                activity.runOnUiThread(() -> GlassDialog.showTransientInfo(activity, "Network error: " + e.getMessage()));
                            }
                            @Override 
                            public void onResponse(okhttp3.Call call, okhttp3.Response response) throws IOException {
                                // The body is read and closed on the callback thread, and parsing
                                // plus all UI and repository work move to the UI thread.
                                String res = response.body() != null ? response.body().string().trim() : "";
                                response.close();
                                final String finalRes = res;
                                activity.runOnUiThread(() -> {
                                    try {
                                        // The reply is parsed as JSON first. A plain-text reply
                                        // throws here and is handled by the catch below.
                                        org.json.JSONObject resObj = new org.json.JSONObject(finalRes);
                                        if ("SUCCESS".equals(resObj.optString("status"))) {
                                            String targetPeerId = resObj.optString("target_id", "");
                                            String targetPubKey = resObj.optString("public_key", "");

                                            // A success reply without target_id is treated as a
                                            // failure, and nothing is stored.
                                            if (targetPeerId.isEmpty()) {
                                                GlassDialog.show(activity, "Add Peer Failed", "The server is running an older version (add_peer.php did not return target_id). Please upload the latest add_peer.php to the server.", null, false, true, (y, ip) -> {});
                                                return;
                                            }

                                            // Self-adds are rejected twice more here: by the
                                            // server's is_self flag and by comparing raw,
                                            // lower-cased ids. This covers cases the phone checks
                                            // did not catch.
                                            boolean serverIsSelf = resObj.optBoolean("is_self", false);
                                            if (serverIsSelf) {
                                                GlassDialog.show(activity, "Add Peer Failed", "You cannot send a peer friend request to yourself!", null, false, true, (y, ip) -> {});
                                                return;
                                            }

                                            String cleanMy = SecurityHelper.getRawStaticUUID(myDevId).toLowerCase().trim();
                                            String cleanTargetId = SecurityHelper.getRawStaticUUID(targetPeerId).toLowerCase().trim();
                                            if (!targetPeerId.isEmpty() && !cleanMy.isEmpty() && cleanMy.equals(cleanTargetId)) {
                                                GlassDialog.show(activity, "Add Peer Failed", "You cannot send a peer friend request to yourself!", null, false, true, (y, ip) -> {});
                                                return;
                                            }

                                            String idToSave = !targetPeerId.isEmpty() ? targetPeerId : rPhHash;
                                            // The request is stored under the server's target id
                                            // together with the phone exactly as typed.
                                            repo.addOutgoingPeerRequest(idToSave, trimmedPhone);
                                            if (!targetPeerId.isEmpty() && !targetPubKey.isEmpty()) {
                                                // The peer's public key is saved only when the
                                                // server returned a non-empty one.
                                                repo.updatePeerPublicKey(targetPeerId, targetPubKey);
                                            }

                                            // Re-rendering with the resolved own identity shows
                                            // the new outgoing request at once.
                                            renderContacts(activity, repo, myDevId, myDevName, myDevPh);
                                            GlassDialog.showTransientInfo(activity, "Connection Request Sent!");

                                            // A direct SYS_PEER_REQUEST is also sent from a
                                            // separate worker thread, using only cached addresses.
                                            if (!targetPeerId.isEmpty()) {
                                                final String targetIdCopy = targetPeerId;
                                                new Thread(() -> {
                                                    // The payload joins name, phone, Base64 avatar and
                                                    // public key with |||, in that order. An empty
                                                    // avatar or key leaves an empty field, so there are
                                                    // still four fields.
                                                    String payload = myDevName + "|||" + myDevPh + "|||" + ((finalBase64Avatar.isEmpty()) ? "" : finalBase64Avatar) + "|||" + ((myPublicKeyPEM != null) ? myPublicKeyPEM : "");
                                                    String cleanTarget = SecurityHelper.getRawStaticUUID(targetIdCopy);
                                                    // The cached local-network address is preferred.
                                                    // Otherwise the public address is looked up by the
                                                    // raw id first and then by the id exactly as the
                                                    // server returned it.
                                                    String targetLocalIp = NetworkHelper.peerLocalIpCache.get(cleanTarget);
                                                    String targetIp = NetworkHelper.peerIpCache.get(cleanTarget);
                                                    if (targetIp == null || targetIp.isEmpty()) {
                                                        targetIp = NetworkHelper.peerIpCache.get(targetIdCopy);
                                                    }
                                                    // The port falls back to DIRECT_PORT unless a
                                                    // positive cached port exists under either id form.
                                                    int targetPort = NetworkHelper.DIRECT_PORT;
                                                    Integer cachedPort = NetworkHelper.peerPortCache.get(cleanTarget);
                                                    if (cachedPort == null) {
                                                        cachedPort = NetworkHelper.peerPortCache.get(targetIdCopy);
                                                    }
                                                    if (cachedPort != null && cachedPort > 0) {
                                                        targetPort = cachedPort;
                                                    }
                                                    // When no address is cached, an empty string is
                                                    // passed as the host.
                                                    String ipForSend = (targetLocalIp != null && !targetLocalIp.isEmpty()) ? targetLocalIp : (targetIp != null ? targetIp : "");
                                                    NetworkHelper.sendDirectP2PMsg(activity, ipForSend, targetPort, targetIdCopy, "SYS_PEER_REQUEST", payload, null, -1L);
                                                }).start();
                                            }
                                        } else {
                                            // Server errors are shown in a dialog, using the
                                            // server's message when present and the raw body
                                            // otherwise.
                                            String errorMsg = resObj.optString("message", finalRes);
                                            boolean serverIsSelf = resObj.optBoolean("is_self", false);
                                            // An is_self flag or a message mentioning the own
                                            // phone is replaced with the self-request text. The
                                            // not-registered message below is likewise replaced
                                            // with longer wording.
                                            if (serverIsSelf || errorMsg.contains("own phone")) {
                                                errorMsg = "You cannot send a peer friend request to yourself!";
                                            }
                                            // Replace the server's "not registered" message with a friendlier one
                                            if (errorMsg.contains("Target phone number is not registered")) {
                                                errorMsg = "The phone number you entered is not registered on the server or is invalid. Please verify and try again.";
                                            }
                                            GlassDialog.show(activity, "Add Peer Failed", "<b>Notification:</b><br/><br/>" + errorMsg, null, false, true, (y, ip) -> {});
                                        }
                                    } catch (Exception e) {
                                        // A plain-text SUCCESS is still accepted. The request is
                                        // stored under the phone hash, because no target id is
                                        // available, and the panel re-renders.
                                        if ("SUCCESS".equals(finalRes)) {
                                            repo.addOutgoingPeerRequest(rPhHash, trimmedPhone);
                                            renderContacts(activity, repo, myDevId, myDevName, myDevPh);
                                            GlassDialog.showTransientInfo(activity, "Connection Request Sent!");
                                        } else {
                                            // Any other non-JSON body is shown as-is as the
                                            // failure message.
                                            GlassDialog.show(activity, "Add Peer Failed", "<b>Notification:</b><br/><br/>" + finalRes, null, false, true, (y, ip) -> {});
                                        }
                                    }
                                });
                            }
                        });
                    } catch (Exception ex) {
                    }
                }).start();
            }
        });
    }

    /**
     * Sends ACCEPT, REJECT or DELETE for a peer. It first notifies the peer over a direct or
     * encrypted channel, then posts the signed action to the server, and runs onSuccess on the UI
     * thread only when the server replies with exactly SUCCESS. Everything after the cooldown
     * check runs on a single worker thread.
     */
    public static void processPeerAction(final MainActivity activity, final String devId, final String targetId, final String action, final String receiverAvatarB64, final Runnable onSuccess) {
        // During cooldown the action is dropped silently and onSuccess never runs.
        if (SslHelper.isServerInCooldown()) {
            return;
        }
        SyncService.notifyUserInteraction();
        new Thread(() -> {
            // A null or empty avatar argument is treated the same way. For ACCEPT the user's own
            // profile image is then read and encoded, as in handleAddPeerRequest.
            String base64Avatar = (receiverAvatarB64 != null) ? receiverAvatarB64 : "";
            if ("ACCEPT".equals(action) && base64Avatar.isEmpty()) {
                try {
                    File myProfile = new File(activity.getFilesDir(), "profile.jpg");
                    if (!myProfile.exists()) myProfile = new File(activity.getFilesDir(), "profile.png");
                    if (myProfile.exists() && myProfile.length() > 0) {
                        // Compress to 32 KB
                        File compressedAvatar = UIManager.createProfileAvatar32k(activity, myProfile, "profile_32k.jpg");
                        File fileToRead = (compressedAvatar != null && compressedAvatar.exists()) ? compressedAvatar : myProfile;
                        byte[] bytes = new byte[(int) fileToRead.length()];
                        try (FileInputStream fis = new FileInputStream(fileToRead)) {
                            fis.read(bytes);
                        }
                        base64Avatar = android.util.Base64.encodeToString(bytes, android.util.Base64.NO_WRAP);
                    }
                } catch (Exception e) {}
            }
            final String finalAvatarB64 = base64Avatar;
            final String myPublicKeyPEM = SecurityHelper.getMyPublicKeyPEM(activity);

            // The peer notice is sent before the server call and does not depend on the server's
            // result.
            if ("ACCEPT".equals(action)) {
                // Notify the target of the acceptance directly when it is on the same local subnet
                try {
                    final String myName = DeviceHelper.getDeviceName(activity);
                    final String myPhone = DeviceHelper.getDevicePhone(activity);
                    String cleanFriendUUID = SecurityHelper.getRawStaticUUID(targetId);
                    // Same four-field ||| layout as the add request: name, phone, avatar and
                    // public key.
                    String acceptPayload = myName + "|||" + myPhone + "|||" + (finalAvatarB64.isEmpty() ? "" : finalAvatarB64) + "|||" + (myPublicKeyPEM != null ? myPublicKeyPEM : "");

                    String myLocalIp = NetworkHelper.getLocalIpAddress();
                    String targetLocalIp = NetworkHelper.peerLocalIpCache.get(cleanFriendUUID);

                    // The direct accept goes only to a cached local address on the same subnet as
                    // this device. Otherwise no direct accept message is sent.
                    if (targetLocalIp != null && !targetLocalIp.isEmpty() && NetworkHelper.isSameLocalSubnet(myLocalIp, targetLocalIp)) {
                        NetworkHelper.sendDirectP2PMsg(activity.getApplicationContext(), targetLocalIp, NetworkHelper.DIRECT_PORT, targetId, "SYS_PEER_ACCEPTED", acceptPayload, null, -1L);
                    }

                    // Announce session readiness
                    try {
                        // Anything thrown by the readiness announcement, Errors included, is
                        // swallowed, so it cannot stop the status forwarding below.
                        SignalProtocolManager.maybeAnnounceReadiness(activity.getApplicationContext());
                    } catch (Throwable ignored) {}

                    // Send our active statuses to the new peer
                    final LocalRepo repo = LocalRepo.getInstance(activity);
                    // Each active status is forwarded to the new peer. Payloads tagged
                    // [JSON_STATUS_HEAD]: are sent whole, other rows send only their created_at
                    // value, and rows with neither are skipped.
                    ArrayList<HashMap<String, String>> activeStatuses = repo.getActiveStatuses(devId);
                    if (activeStatuses != null && !activeStatuses.isEmpty()) {
                        for (HashMap<String, String> st : activeStatuses) {
                            String payloadStr = st.get("payload");
                            String createdAt = st.get("created_at");
                            if (payloadStr != null && payloadStr.startsWith("[JSON_STATUS_HEAD]:")) {
                                NetworkHelper.sendSystemMsgAES(activity.getApplicationContext(), targetId, "SYS_PEER_CHANGE_STATUS", payloadStr);
                            } else if (createdAt != null) {
                                NetworkHelper.sendSystemMsgAES(activity.getApplicationContext(), targetId, "SYS_PEER_CHANGE_STATUS", createdAt);
                            }
                        }
                    }
                } catch (Exception e) {
                }
            } else if ("REJECT".equals(action) || "DELETE".equals(action)) {
                try {
                    final String myName = DeviceHelper.getDeviceName(activity);
                    final String myPhone = DeviceHelper.getDevicePhone(activity);
                    String rejectPayload = myName + "|||" + myPhone;
                    // REJECT and DELETE share one path and differ only in the system message name.
                    // Their payload is name and phone joined by |||.
                    String sysMsg = "DELETE".equals(action) ? "SYS_PEER_DELETED" : "SYS_PEER_REJECTED";
                    NetworkHelper.sendSystemMsgAES(activity.getApplicationContext(), targetId, sysMsg, rejectPayload);
                } catch (Exception e) {}
            }

        // Normalize UUIDs to raw form for server communication
        String cleanDevUUID = SecurityHelper.getRawStaticUUID(devId);
        // The server call is made for every action, whatever happened in the notification step
        // above.
        String cleanTargetUUID = SecurityHelper.getRawStaticUUID(targetId);
            // Name and phone are read from DeviceHelper at send time, not derived from devId, and
            // null values are sent as empty strings.
            RequestBody body = SecurityHelper.getSignedFormBodyBuilder(activity, cleanDevUUID)
            .add("dev_id", cleanDevUUID)
            .add("target_id", cleanTargetUUID)
                .add("action", action)
                .add("receiver_avatar", finalAvatarB64)
                .add("receiver_public_key", (myPublicKeyPEM != null) ? myPublicKeyPEM : "")
                .add("receiver_name", (DeviceHelper.getDeviceName(activity) != null) ? DeviceHelper.getDeviceName(activity) : "")
                .add("receiver_phone", (DeviceHelper.getDevicePhone(activity) != null) ? DeviceHelper.getDevicePhone(activity) : "")
                .build();
            Request req = new Request.Builder().url("https://peer-relay.example/p2pchat/process_peer.php").post(body).build();
            // Network failures are ignored. Only an exact SUCCESS body triggers onSuccess, so a
            // JSON or any other reply leaves the caller's follow-up unrun.
            NetworkHelper.getSecureOkHttpClient().newCall(req).enqueue(new okhttp3.Callback() {
                @Override public void onFailure(okhttp3.Call call, IOException e) {}
                @Override 
                public void onResponse(okhttp3.Call call, okhttp3.Response response) throws IOException {
                    String res = response.body() != null ? response.body().string().trim() : "";
                    response.close();
                    if ("SUCCESS".equals(res) && onSuccess != null) {
                        activity.runOnUiThread(onSuccess);
                    }
                }
            });
        }).start();
    }

    /**
     * Overload that passes an empty avatar, so for ACCEPT the user's own profile image is read
     * instead.
     */
    public static void processPeerAction(final MainActivity activity, final String devId, final String targetId, final String action, final Runnable onSuccess) {
        processPeerAction(activity, devId, targetId, action, "", onSuccess);
    }
}
