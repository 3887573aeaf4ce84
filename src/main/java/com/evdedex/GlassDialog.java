/*
 * Builds themed modal dialogs in code: a progress notice, an auto-dismissing notice, a two-button
 * confirmation and a general dialog with optional text input, along with the round icons and pill
 * or circle button backgrounds they use. Every dialog first passes isSafeToDisplayDialog, reads
 * the dark-mode flag from the "ThemePrefs" preferences, and stacks an icon, a bold title and a
 * message inside a panel on a transparent window. Message text goes through setupClickableMessage,
 * which turns web addresses into links that open a browser. The static activeProgressNotice field
 * tracks at most one progress notice, which showProgressNotice replaces and dismissProgressNotice
 * clears. Button results reach callers through DialogCallback as a confirmed flag and the entered
 * text.
 */
package com.evdedex;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * All members are static, so callers use the class without creating an instance.
 */
public class GlassDialog {
    /**
     * The progress notice last shown by showProgressNotice. It is cleared when that dialog is
     * dismissed, when a newer notice replaces it, or when show() throws. Being static, it is
     * shared across every context that calls in.
     */
    private static Dialog activeProgressNotice = null;

    /**
     * Returns false for a null context or for an Activity that is finishing or destroyed. Any
     * non-Activity context passes, and callers still wrap show() in a try block.
     */
    private static boolean isSafeToDisplayDialog(Context context) {
        if (context == null) return false;
        if (context instanceof android.app.Activity) {
            android.app.Activity activity = (android.app.Activity) context;
            if (activity.isFinishing()) return false;
            if (activity.isDestroyed()) return false;
        }
        return true;
    }

    /**
     * Processes plain text strings or HTML to convert web URLs into clickable links.
     */
    public static void setupClickableMessage(TextView tv, String message, Context context) {
        // A null or empty message returns early and leaves the TextView's current text as it is,
        // so a freshly created view stays blank.
        if (tv == null || message == null || message.isEmpty()) return;

        SpannableStringBuilder ssb;
        // Text containing both '<' and '>' anywhere is parsed as HTML. A plain message such as "a
        // < b > c" therefore also takes the HTML path.
        if (message.contains("<") && message.contains(">")) {
            ssb = new SpannableStringBuilder(ChatTextHelper.fromHtmlSafe(message));
        } else {
            ssb = new SpannableStringBuilder(message);
        }
        // Linkify adds a URLSpan for each web address it recognizes. The conversion loop below
        // only picks up URLSpans, so links must be in that form.
        Linkify.addLinks(ssb, Linkify.WEB_URLS);

        // The fixed site address is linked by hand in case Linkify skipped it. plainText is a
        // snapshot of the same characters, and adding spans never changes the text, so offsets
        // found in it are valid in ssb.
        String targetUrl = "https://app-site.example";
        String plainText = ssb.toString();
        int idx = plainText.indexOf(targetUrl);
        while (idx != -1) {
            int end = idx + targetUrl.length();
            boolean alreadyLinked = false;
            // Any URLSpan overlapping the match, even one covering only part of it, counts as
            // already linked, so no second span is stacked on the range.
            URLSpan[] spans = ssb.getSpans(idx, end, URLSpan.class);
            if (spans.length > 0) {
                alreadyLinked = true;
            }

            if (!alreadyLinked) {
                ssb.setSpan(new URLSpan(targetUrl), idx, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            // Searching resumes at the end of the previous match, so overlapping occurrences are
            // not matched twice. The loop ends when indexOf returns -1.
            idx = plainText.indexOf(targetUrl, end);
        }

        // Every URLSpan, whether from Linkify or added by hand, is replaced by a ClickableSpan
        // with the same start, end and flags. Taps then run the handler below rather than
        // URLSpan's own click handling.
        URLSpan[] spans = ssb.getSpans(0, ssb.length(), URLSpan.class);
        for (URLSpan span : spans) {
            int start = ssb.getSpanStart(span);
            int end = ssb.getSpanEnd(span);
            int flags = ssb.getSpanFlags(span);
            String url = span.getURL();

            // The old span is removed before the new one is set, so each range ends up with
            // exactly one clickable span.
            ssb.removeSpan(span);
            ssb.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    try {
                        // These static flags on ChatActivity and MainActivity are set before the
                        // launch. They stay set even when startActivity then throws.
                        ChatActivity.isExternalIntentActive = true;
                        MainActivity.isSwitchingActivity = true;
                        MainActivity.mustForceLoginOnResume = false;
                        String finalUrl = url;
                        if (!finalUrl.startsWith("http://") && !finalUrl.startsWith("https://")) {
                            finalUrl = "https://" + finalUrl;
                        }
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(finalUrl));
                        // NEW_TASK lets startActivity work when the context is not an Activity,
                        // such as an application context.
                        browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(browserIntent);
                    } catch (Throwable t) {
                        // Any failure, for example no app able to handle the intent, is shown as a
                        // 3-second notice with the throwable's message.
                        showTransientInfo(context, "Cannot open browser: " + t.getMessage());
                    }
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    // The color and underline are applied after super sets its defaults, so they
                    // override the TextView's own link color.
                    ds.setColor(android.graphics.Color.parseColor("#00D2C4"));
                    ds.setUnderlineText(true);
                }
            }, start, end, flags);
        }

        tv.setText(ssb);
        // LinkMovementMethod is what routes taps to ClickableSpan.onClick. Without it the links
        // would draw but never respond.
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        tv.setLinksClickable(true);
        // A highlight color of 0 is fully transparent, so a tapped link gets no pressed
        // background.
        tv.setHighlightColor(0);
        tv.setClickable(true);
        tv.setFocusable(true);
        tv.setFocusableInTouchMode(false);
    }



    
    /**
     * Returns a LayerDrawable with a filled oval underneath and a hand-drawn white mark on top.
     * The mark is sized from its bounds, so it scales to whatever size the ImageView gives it. The
     * ring width is 1.2 dp cast to int: 3 px at density 2.625 and 2 px at density 2.0.
     */
    public static android.graphics.drawable.Drawable getCustomProgrammaticInfoIcon(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        android.graphics.drawable.GradientDrawable circleBg = new android.graphics.drawable.GradientDrawable();
        circleBg.setShape(android.graphics.drawable.GradientDrawable.OVAL);
        circleBg.setColor(android.graphics.Color.parseColor("#005BDB")); // Professional Theme Blue
        circleBg.setStroke((int) (1.2f * density), android.graphics.Color.parseColor("#80FFFFFF")); // Subtle white edge ring
        
        android.graphics.drawable.Drawable infoSymbol = new android.graphics.drawable.Drawable() {
            @Override
            public void draw(android.graphics.Canvas canvas) {
                // A new Paint is allocated on every draw call.
                android.graphics.Paint paint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
                paint.setColor(android.graphics.Color.WHITE);
                android.graphics.Rect bounds = getBounds();
                float cx = bounds.exactCenterX();
                float cy = bounds.exactCenterY();
                // All geometry is a fraction of the width w, and the height is not used. For a 70
                // dp icon at density 3 (w = 210 px), the stroke is 18.9 px, the stem runs from
                // cy-46.2 to cy+23.1, and the dot has radius 11.55 px centered at cy+50.4.
                float w = bounds.width();
                
                // Draw minimalist info symbol using geometric lines
                paint.setStrokeWidth(w * 0.09f);
                // Round caps extend each end by half the stroke (0.045w). The stem therefore
                // reaches 0.155w below center, leaving a 0.03w gap above the dot, whose top is at
                // 0.185w.
                paint.setStrokeCap(android.graphics.Paint.Cap.ROUND);
                paint.setStyle(android.graphics.Paint.Style.STROKE);
                // Vertical neck stem
                canvas.drawLine(cx, cy - w * 0.22f, cx, cy + w * 0.11f, paint);
                // Round bottom dot
                paint.setStyle(android.graphics.Paint.Style.FILL);
                // The style switches to FILL so the dot is a solid disc rather than a ring.
                canvas.drawCircle(cx, cy + w * 0.24f, w * 0.055f, paint);
            }
            // Alpha and color filter are ignored here, so fading or tinting the LayerDrawable
            // affects only the circle layer and never the white mark.
            @Override public void setAlpha(int alpha) {}
            @Override public void setColorFilter(android.graphics.ColorFilter colorFilter) {}
            // TRANSLUCENT is reported because the mark covers only part of its bounds.
            @Override public int getOpacity() { return android.graphics.PixelFormat.TRANSLUCENT; }
        };
        
        return new android.graphics.drawable.LayerDrawable(new android.graphics.drawable.Drawable[]{circleBg, infoSymbol});
    }

    /**
     * Built the same way as the info icon, but with a red circle and a mark drawn as an
     * exclamation. The stroke is thicker (0.11w), the stem starts higher and the dot is larger.
     */
    public static android.graphics.drawable.Drawable getCustomRedInfoIcon(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        android.graphics.drawable.GradientDrawable circleBg = new android.graphics.drawable.GradientDrawable();
        circleBg.setShape(android.graphics.drawable.GradientDrawable.OVAL);
        circleBg.setColor(android.graphics.Color.parseColor("#EF4444")); // Red 500
        circleBg.setStroke((int) (1.2f * density), android.graphics.Color.parseColor("#80FFFFFF"));
        
        android.graphics.drawable.Drawable exclamationSymbol = new android.graphics.drawable.Drawable() {
            @Override
            public void draw(android.graphics.Canvas canvas) {
                android.graphics.Paint paint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
                paint.setColor(android.graphics.Color.WHITE);
                android.graphics.Rect bounds = getBounds();
                float cx = bounds.exactCenterX();
                float cy = bounds.exactCenterY();
                float w = bounds.width();
                
                // Draw minimalist geometric exclamation symbol '!'
                paint.setStrokeWidth(w * 0.11f);
                paint.setStrokeCap(android.graphics.Paint.Cap.ROUND);
                paint.setStyle(android.graphics.Paint.Style.STROKE);
                // Upper exclamation stroke
                canvas.drawLine(cx, cy - w * 0.24f, cx, cy + w * 0.08f, paint);
                // Round base bottom dot
                paint.setStyle(android.graphics.Paint.Style.FILL);
                // With round caps the stem ends at 0.08w + 0.055w = 0.135w below center, and the
                // dot's top sits at 0.24w - 0.065w = 0.175w, leaving a 0.04w gap.
                canvas.drawCircle(cx, cy + w * 0.24f, w * 0.065f, paint);
            }
            @Override public void setAlpha(int alpha) {}
            @Override public void setColorFilter(android.graphics.ColorFilter colorFilter) {}
            @Override public int getOpacity() { return android.graphics.PixelFormat.TRANSLUCENT; }
        };
        
        return new android.graphics.drawable.LayerDrawable(new android.graphics.drawable.Drawable[]{circleBg, exclamationSymbol});
    }

    /**
     * Returns a StateListDrawable holding a pressed and a default pill. The two differ only in
     * fill color and the opacity of the white border.
     */
    public static android.graphics.drawable.Drawable getFlatPillButtonDrawable(Context context, int baseColor, int pressedColor) {
        float density = context.getResources().getDisplayMetrics().density;
        android.graphics.drawable.GradientDrawable normal = new android.graphics.drawable.GradientDrawable();
        normal.setShape(android.graphics.drawable.GradientDrawable.RECTANGLE);
        // A 1000 px corner radius is larger than half of any normal button height, so
        // GradientDrawable draws fully rounded ends.
        normal.setCornerRadius(1000f);
        normal.setColor(baseColor);
        normal.setStroke((int) (1.2f * density), android.graphics.Color.parseColor("#80FFFFFF")); // Subtle white border
        
        android.graphics.drawable.GradientDrawable pressed = new android.graphics.drawable.GradientDrawable();
        pressed.setShape(android.graphics.drawable.GradientDrawable.RECTANGLE);
        pressed.setCornerRadius(1000f);
        pressed.setColor(pressedColor);
        pressed.setStroke((int) (1.2f * density), android.graphics.Color.parseColor("#B3FFFFFF")); // Brighter white border on click
        
        android.graphics.drawable.StateListDrawable sld = new android.graphics.drawable.StateListDrawable();
        // StateListDrawable uses the first entry whose states match, and the empty set matches
        // everything. The pressed entry must therefore come first, or it would never be chosen.
        sld.addState(new int[]{android.R.attr.state_pressed}, pressed);
        sld.addState(new int[]{}, normal);
        return sld;
    }

    /**
     * Oval counterpart of the pill pair. A view that is not square gets an ellipse rather than a
     * circle.
     */
    public static android.graphics.drawable.Drawable getFlatCircleButtonDrawable(Context context, int baseColor, int pressedColor) {
        float density = context.getResources().getDisplayMetrics().density;
        android.graphics.drawable.GradientDrawable normal = new android.graphics.drawable.GradientDrawable();
        normal.setShape(android.graphics.drawable.GradientDrawable.OVAL);
        normal.setColor(baseColor);
        normal.setStroke((int) (1.2f * density), android.graphics.Color.parseColor("#80FFFFFF"));
        
        android.graphics.drawable.GradientDrawable pressed = new android.graphics.drawable.GradientDrawable();
        pressed.setShape(android.graphics.drawable.GradientDrawable.OVAL);
        pressed.setColor(pressedColor);
        pressed.setStroke((int) (1.2f * density), android.graphics.Color.parseColor("#B3FFFFFF"));
        
        android.graphics.drawable.StateListDrawable sld = new android.graphics.drawable.StateListDrawable();
        sld.addState(new int[]{android.R.attr.state_pressed}, pressed);
        sld.addState(new int[]{}, normal);
        return sld;
    }

    /**
     * Returns the fixed blue pill with a darker blue pressed state, used by most buttons in these
     * dialogs.
     */
    public static android.graphics.drawable.Drawable get3DBlueButtonDrawable(Context context, boolean isDark) {
        int cBlue = android.graphics.Color.parseColor("#005BDB"); // Modern Professional Light Blue
        int cPressBlue = android.graphics.Color.parseColor("#0048AE");
        return getFlatPillButtonDrawable(context, cBlue, cPressBlue);
    }


    /**
     * Returns a round button with a cross glyph that only dismisses the given dialog. It calls no
     * DialogCallback, so a dialog closed this way reports no result. It has no layout params, so
     * the caller sets its size and position.
     */
    public static Button createCircularCancelButton(Context context, Dialog dialog) {
        Button btn = new Button(context);
        btn.setText("\u2715");
        btn.setTextColor(android.graphics.Color.WHITE);
        btn.setTextSize(18);
        btn.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        android.graphics.drawable.Drawable crossBg = getFlatCircleButtonDrawable(context,
                android.graphics.Color.parseColor("#005BDB"), // Professional Blue
                android.graphics.Color.parseColor("#0048AE"));
        btn.setBackground(crossBg);

        btn.setOnClickListener(v -> {
            // The isShowing check and the catch keep a repeated tap, or a dialog whose window is
            // gone, from throwing.
            try { if (dialog.isShowing()) dialog.dismiss(); } catch (Throwable ignored) {}
        });

        return btn;
    }

    /**
     * Shows a notice with no buttons that stays until dismissProgressNotice runs or the returned
     * dialog is dismissed. It returns null when the context fails the check or show() throws.
     */
    public static Dialog showProgressNotice(Context context, String title, String msg) {
        if (!isSafeToDisplayDialog(context)) return null;
        // Any previous notice is closed first, so only one is ever tracked.
        dismissProgressNotice();

        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Neither the back key nor a tap outside closes the notice.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        // A missing preference falls back to the light theme.
        SharedPreferences themePrefs = context.getSharedPreferences("ThemePrefs", Context.MODE_PRIVATE);
        boolean isDark = themePrefs.getBoolean("isDark", false);
        float density = context.getResources().getDisplayMetrics().density;

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        // Padding is given in dp and converted: at density 2 it is 40 px on the sides and 50 px
        // top and bottom.
        layout.setPadding((int) (20 * density), (int) (25 * density), (int) (20 * density), (int) (25 * density));
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.setBackground(com.evdedex.AppPanels.getFlatGlass(context, isDark));

        ImageView iconView = new ImageView(context);
        LinearLayout.LayoutParams ivParams = new LinearLayout.LayoutParams((int) (70 * density), (int) (70 * density));
        ivParams.bottomMargin = (int) (14 * density);
        iconView.setLayoutParams(ivParams);
        iconView.setImageDrawable(getCustomProgrammaticInfoIcon(context));
        layout.addView(iconView);



        TextView tvTitle = new TextView(context);
        tvTitle.setText(title != null ? title : "Please Wait");
        tvTitle.setTextSize(18);
        tvTitle.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        tvTitle.setTextColor(isDark ? Color.WHITE : Color.parseColor("#0F172A"));
        tvTitle.setGravity(Gravity.CENTER);
        layout.addView(tvTitle);

        TextView tvMsg = new TextView(context);
        // The text is set first, and the size, gravity and color set afterwards form the base
        // style under any link spans. An empty msg leaves the view blank, but it still takes its
        // margins.
        setupClickableMessage(tvMsg, msg, context);
        tvMsg.setTextSize(14);
        tvMsg.setGravity(Gravity.CENTER);
        tvMsg.setTextColor(ThemeHelper.getDialogBodyTextColor(isDark));
        LinearLayout.LayoutParams msgParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        msgParams.topMargin = (int) (10 * density);
        msgParams.bottomMargin = (int) (10 * density);
        tvMsg.setLayoutParams(msgParams);
        layout.addView(tvMsg);

        // The field is cleared only if it still points at this dialog. Dismissing an older notice
        // after a newer one replaced it therefore leaves the newer reference intact.
        dialog.setOnDismissListener(d -> {
            if (activeProgressNotice == d) {
                activeProgressNotice = null;
            }
        });

        dialog.setContentView(layout);
        if (dialog.getWindow() != null) {
            // The transparent window background lets the panel's own background and shape show
            // instead of the default dialog frame.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            // The window is 85% of the screen width, for example 918 px on a 1080 px wide screen.
            int width = (int) (context.getResources().getDisplayMetrics().widthPixels * 0.85);
            dialog.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        try {
            // The field is set before show() so the dismiss listener's comparison already matches.
            // If show() throws, the field is reset.
            activeProgressNotice = dialog;
            dialog.show();
            return dialog;
        } catch (Exception e) {
            activeProgressNotice = null;
            return null;
        }
    }

    /**
     * The field is read and cleared before dismissing, so the dismiss listener finds no match. A
     * call with no notice showing does nothing.
     */
    public static void dismissProgressNotice() {
        Dialog dialogToDismiss = activeProgressNotice;
        activeProgressNotice = null;
        if (dialogToDismiss != null) {
            try {
                if (dialogToDismiss.isShowing()) dialogToDismiss.dismiss();
            } catch (Throwable ignored) {}
        }
    }

    /**
     * Shows an info notice, closes it after the delay, then runs onComplete. onComplete runs once
     * on every path: at once if the context fails the check or show() throws, and otherwise after
     * the delay even if the dialog was already closed. These notices are not tracked in
     * activeProgressNotice.
     */
    public static void showAutoDismiss(Context context, String title, String msg, long delayMs, Runnable onComplete) {
        if (!isSafeToDisplayDialog(context)) {
            if (onComplete != null) onComplete.run();
            return;
        }
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        SharedPreferences themePrefs = context.getSharedPreferences("ThemePrefs", Context.MODE_PRIVATE);
        boolean isDark = themePrefs.getBoolean("isDark", false);
        float density = context.getResources().getDisplayMetrics().density;

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding((int) (20 * density), (int) (25 * density), (int) (20 * density), (int) (25 * density));
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.setBackground(com.evdedex.AppPanels.getFlatGlass(context, isDark));

        ImageView iconView = new ImageView(context);
        LinearLayout.LayoutParams ivParams = new LinearLayout.LayoutParams((int) (70 * density), (int) (70 * density));
        ivParams.bottomMargin = (int) (14 * density);
        iconView.setLayoutParams(ivParams);
        iconView.setImageDrawable(getCustomProgrammaticInfoIcon(context));
        layout.addView(iconView);



        TextView tvTitle = new TextView(context);
        tvTitle.setText(title != null ? title : "Notice");
        tvTitle.setTextSize(18);
        tvTitle.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        tvTitle.setTextColor(isDark ? Color.WHITE : Color.parseColor("#0F172A"));
        tvTitle.setGravity(Gravity.CENTER);
        layout.addView(tvTitle);

        TextView tvMsg = new TextView(context);
        setupClickableMessage(tvMsg, msg, context);
        tvMsg.setTextSize(14);
        tvMsg.setGravity(Gravity.CENTER);
        tvMsg.setTextColor(ThemeHelper.getDialogBodyTextColor(isDark));
        LinearLayout.LayoutParams msgParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        msgParams.topMargin = (int) (10 * density);
        msgParams.bottomMargin = (int) (10 * density);
        tvMsg.setLayoutParams(msgParams);
        layout.addView(tvMsg);

        dialog.setContentView(layout);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            int width = (int) (context.getResources().getDisplayMetrics().widthPixels * 0.85);
            dialog.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        try {
            dialog.show();
        } catch (Exception e) {
            if (onComplete != null) onComplete.run();
            return;
        }

        // The delay is floored at 100 ms, so 0 or a negative value becomes 100 while 3000 stays
        // 3000. The runnable is posted to the main looper, so onComplete runs on the main thread.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            try {
                // If the context has since become unusable, the dialog is left alone, but
                // onComplete still runs.
                if (dialog.isShowing() && isSafeToDisplayDialog(context)) {
                    dialog.dismiss();
                }
            } catch (Throwable ignored) {}
            if (onComplete != null) onComplete.run();
        }, Math.max(100, delayMs));
    }

    /**
     * Shows a 3-second notice titled "Notice" with no completion action.
     */
    public static void showTransientInfo(Context context, String msg) {
        showAutoDismiss(context, "Notice", msg, 3000, null);
    }

    /**
     * Shows a single "Ok" dialog without input through show. The icon color comes from show's
     * keyword check on the title and message, so a custom title with none of those words gets the
     * blue icon.
     */
    public static void showRedNotice(Context context, String title, String message, DialogCallback callback) {
        show(context, title != null ? title : "File Error: Not Found", message, null, false, true, callback);
    }

    /**
     * Differs from showRedNotice only in its fallback title.
     */
    public static void showBlueNotice(Context context, String title, String message, DialogCallback callback) {
        show(context, title != null ? title : "Notice", message, null, false, true, callback);
    }

    /**
     * Overload without the corner close button.
     */
    public static void showConfirmation(Context context, String title, String message, String cancelText, String confirmText, DialogCallback callback) {
        showConfirmation(context, title, message, cancelText, confirmText, false, callback);
    }

    /**
     * Builds a two-button dialog: cancel reports false and confirm reports true, both with empty
     * text. The optional close button dismisses it without calling back, and the back key and
     * outside taps do nothing.
     */
    public static void showConfirmation(Context context, String title, String message, String cancelText, String confirmText, boolean showCloseButton, DialogCallback callback) {
        if (!isSafeToDisplayDialog(context)) return;
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        SharedPreferences themePrefs = context.getSharedPreferences("ThemePrefs", Context.MODE_PRIVATE);
        boolean isDark = themePrefs.getBoolean("isDark", false);
        float density = context.getResources().getDisplayMetrics().density;

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        // With the close button, the top padding grows to 50 dp. This matches the 42 dp button
        // placed 8 dp from the top (8 + 42 = 50), so it does not overlap the icon.
        layout.setPadding((int) (20 * density), (int) ((showCloseButton ? 50 : 25) * density), (int) (20 * density), (int) (25 * density));
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.setBackground(com.evdedex.AppPanels.getFlatGlass(context, isDark));

        ImageView iconView = new ImageView(context);
        LinearLayout.LayoutParams ivParams = new LinearLayout.LayoutParams((int) (75 * density), (int) (75 * density));
        ivParams.bottomMargin = (int) (15 * density);
        iconView.setLayoutParams(ivParams);
        // Lowercased copies make the keyword checks case-insensitive. A null title or message
        // matches nothing.
        String tLower = title != null ? title.toLowerCase() : "";
        String mLower = message != null ? message.toLowerCase() : "";
        // The red icon appears when the title contains any of these words or the message contains
        // either phrase. For example, "Delete chat?" gets red and "Log out?" gets blue.
        if (tLower.contains("wipe") || tLower.contains("unregister") || tLower.contains("delete") || 
            tLower.contains("reset") || tLower.contains("error") || tLower.contains("not found") ||
            mLower.contains("permanently") || mLower.contains("cannot be undone")) {
            iconView.setImageDrawable(getCustomRedInfoIcon(context));
        } else {
            iconView.setImageDrawable(getCustomProgrammaticInfoIcon(context));
        }
        layout.addView(iconView);



        TextView tvTitle = new TextView(context);
        tvTitle.setText(title != null ? title : "Notice");
        tvTitle.setTextSize(18);
        tvTitle.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        tvTitle.setTextColor(isDark ? Color.WHITE : Color.parseColor("#0F172A"));
        tvTitle.setGravity(Gravity.CENTER);
        layout.addView(tvTitle);

        TextView tvMsg = new TextView(context);
        setupClickableMessage(tvMsg, message, context);
        tvMsg.setTextSize(14);
        tvMsg.setGravity(Gravity.CENTER);
        tvMsg.setTextColor(ThemeHelper.getDialogBodyTextColor(isDark));
        LinearLayout.LayoutParams msgParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        msgParams.topMargin = (int) (10 * density);
        msgParams.bottomMargin = (int) (18 * density);
        tvMsg.setLayoutParams(msgParams);
        layout.addView(tvMsg);

        LinearLayout btnLayout = new LinearLayout(context);
        btnLayout.setOrientation(LinearLayout.HORIZONTAL);
        btnLayout.setGravity(Gravity.CENTER_VERTICAL);
        // Baseline alignment is turned off so buttons whose text wraps differently are not shifted
        // against each other vertically.
        btnLayout.setBaselineAligned(false);

        // Minimum sizes are in dp converted to pixels: at density 3, 330 by 135 px.
        int minWidth = (int) (110 * density);
        int minHeight = (int) (45 * density);

        Button btnCancel = new Button(context);
        btnCancel.setText(cancelText != null ? cancelText : "Cancel");
        btnCancel.setSingleLine(true);
        btnCancel.setGravity(Gravity.CENTER);
        btnCancel.setTextColor(Color.WHITE);
        btnCancel.setBackground(get3DBlueButtonDrawable(context, isDark));
        btnCancel.setMinimumWidth(minWidth);
        btnCancel.setMinimumHeight(minHeight);
        // The dialog is dismissed before the callback runs, so the callback sees it closed and can
        // open another dialog.
        btnCancel.setOnClickListener(v -> {
            dialog.dismiss();
            if (callback != null) callback.onResult(false, "");
        });
        // Zero width with weight 1 on both buttons splits the row evenly, after cancel's 12 dp
        // right margin is taken out.
        LinearLayout.LayoutParams cancelParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        cancelParams.rightMargin = (int) (12 * density);
        cancelParams.gravity = Gravity.FILL_VERTICAL;
        btnCancel.setLayoutParams(cancelParams);
        btnLayout.addView(btnCancel);

        Button btnConfirm = new Button(context);
        btnConfirm.setText(confirmText != null ? confirmText : "Confirm");
        btnConfirm.setSingleLine(true);
        btnConfirm.setGravity(Gravity.CENTER);
        btnConfirm.setTextColor(Color.WHITE);
        btnConfirm.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        // Only "wipe", "unregister" or "delete" in the title turn the confirm button red. A title
        // with "reset" or "error" gets the red icon but a blue button.
        if (tLower.contains("wipe") || tLower.contains("unregister") || tLower.contains("delete")) {
            int cRed = android.graphics.Color.parseColor("#EF4444");
            int cPressRed = android.graphics.Color.parseColor("#DC2626");
            btnConfirm.setBackground(getFlatPillButtonDrawable(context, cRed, cPressRed));
        } else {
            btnConfirm.setBackground(get3DBlueButtonDrawable(context, isDark));
        }
        btnConfirm.setMinimumWidth(minWidth);
        btnConfirm.setMinimumHeight(minHeight);
        btnConfirm.setOnClickListener(v -> {
            dialog.dismiss();
            if (callback != null) callback.onResult(true, "");
        });
        LinearLayout.LayoutParams confirmParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        confirmParams.gravity = Gravity.FILL_VERTICAL;
        btnConfirm.setLayoutParams(confirmParams);
        btnLayout.addView(btnConfirm);

        layout.addView(btnLayout);

        // A FrameLayout root lets the close button sit over the panel's top-right corner.
        FrameLayout rootLayout = new FrameLayout(context);
        rootLayout.addView(layout, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        if (showCloseButton) {
            Button closeButton = createCircularCancelButton(context, dialog);
            FrameLayout.LayoutParams closeParams = new FrameLayout.LayoutParams(
                    (int) (42 * density), (int) (42 * density));
            // END follows layout direction, so in right-to-left layouts the button moves to the
            // top-left.
            closeParams.gravity = Gravity.TOP | Gravity.END;
            closeParams.setMargins(0, (int) (8 * density), (int) (8 * density), 0);
            closeButton.setLayoutParams(closeParams);
            rootLayout.addView(closeButton);
        }

        dialog.setContentView(rootLayout);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            // The window is 88% of the screen width, slightly wider than the 85% used by the
            // notices.
            int width = (int) (context.getResources().getDisplayMetrics().widthPixels * 0.88);
            dialog.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        try {
            // If show() throws, the failure is swallowed: no dialog appears and the callback is
            // never invoked.
            dialog.show();
        } catch (Exception ignored) {}
    }

    /**
     * General dialog with an optional single-line field and either one "Ok" button or Cancel and
     * Ok. Ok reports true with the field's text, or "" when hasInput is false. Cancel reports
     * false with "". Typing goes through CustomKeyboardManager rather than the system keyboard.
     */
    public static void show(Context context, String title, String message, String inputHint, boolean hasInput, boolean isSingleButton, DialogCallback callback) {
        if (!isSafeToDisplayDialog(context)) return;
        
        CustomKeyboardManager.closeActiveKeyboard();

        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        SharedPreferences themePrefs = context.getSharedPreferences("ThemePrefs", Context.MODE_PRIVATE);
        boolean isDark = themePrefs.getBoolean("isDark", false);
        float density = context.getResources().getDisplayMetrics().density;
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();

        // Unlike the other dialogs, the window fills the screen and this RelativeLayout centers
        // the panel at 88% of the screen width.
        RelativeLayout rootLayout = new RelativeLayout(context);
        rootLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding((int) (20 * density), (int) (25 * density), (int) (20 * density), (int) (25 * density));
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.setBackground(com.evdedex.AppPanels.getFlatGlass(context, isDark));

        RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams((int) (metrics.widthPixels * 0.88), ViewGroup.LayoutParams.WRAP_CONTENT);
        rlParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        layout.setLayoutParams(rlParams);
        rootLayout.addView(layout);

        ImageView iconView = new ImageView(context);
        LinearLayout.LayoutParams ivParams = new LinearLayout.LayoutParams((int) (75 * density), (int) (75 * density));
        ivParams.bottomMargin = (int) (15 * density);
        iconView.setLayoutParams(ivParams);
        String tLowerLocal = title != null ? title.toLowerCase() : "";
        String mLowerLocal = message != null ? message.toLowerCase() : "";
        // This keyword list is broader than showConfirmation's. It also checks the message for
        // words such as "screenshots" and "resend".
        if (tLowerLocal.contains("failed") || tLowerLocal.contains("error") || tLowerLocal.contains("alert") ||
            tLowerLocal.contains("blocked") || tLowerLocal.contains("prohibited") || tLowerLocal.contains("delete") ||
            tLowerLocal.contains("wipe") || tLowerLocal.contains("unregister") || tLowerLocal.contains("unauthorized") ||
            tLowerLocal.contains("not found") || mLowerLocal.contains("unauthorized") || mLowerLocal.contains("screenshots") ||
            mLowerLocal.contains("resend")) {
            iconView.setImageDrawable(getCustomRedInfoIcon(context));
        } else {
            iconView.setImageDrawable(getCustomProgrammaticInfoIcon(context));
        }
        layout.addView(iconView);



        TextView tvTitle = new TextView(context);
        tvTitle.setText(title != null ? title : "Notice");
        tvTitle.setTextSize(18);
        tvTitle.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        tvTitle.setTextColor(isDark ? Color.WHITE : Color.parseColor("#0F172A"));
        tvTitle.setGravity(Gravity.CENTER);
        layout.addView(tvTitle);

        TextView tvMsg = new TextView(context);
        setupClickableMessage(tvMsg, message, context);
        tvMsg.setTextSize(14);
        tvMsg.setGravity(Gravity.CENTER);
        tvMsg.setTextColor(ThemeHelper.getDialogBodyTextColor(isDark));
        LinearLayout.LayoutParams msgParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        msgParams.topMargin = (int) (10 * density);
        msgParams.bottomMargin = (int) (12 * density);
        tvMsg.setLayoutParams(msgParams);
        layout.addView(tvMsg);

        // The EditText is created even without input so the button lambdas can read a final
        // variable, but it is only added to the layout when hasInput is true. The one-element
        // array lets those lambdas read a manager assigned later inside the if.
        final EditText editText = new EditText(context);
        final CustomKeyboardManager[] kmHolder = new CustomKeyboardManager[] { null };
        if (hasInput) {
            editText.setSingleLine(true);
            editText.setTextSize(14);
            editText.setPadding((int) (18 * density), (int) (12 * density), (int) (18 * density), (int) (12 * density));
            editText.setTextColor(Color.WHITE);
            editText.setHintTextColor(Color.parseColor("#88FFFFFF"));
            // A title containing "Edit" or "Modify" (case-sensitive) puts inputHint in as initial
            // text with the cursor at the end. Otherwise inputHint is used as the hint.
            if (title != null && (title.contains("Edit") || title.contains("Modify"))) {
                editText.setText(inputHint);
                if (inputHint != null) {
                    editText.setSelection(editText.getText().length());
                }
            } else {
                editText.setHint(inputHint);
                // A hint made of an optional '+', a digit, then only digits, spaces or hyphens,
                // such as "12-34", is also filled in as text with the cursor at the end.
                if (inputHint != null && inputHint.matches("^\\+?[0-9][0-9\\s\\-]*$") && !inputHint.equalsIgnoreCase("08xxxx")) {
                    editText.setText(inputHint.trim());
                    editText.setSelection(editText.getText().length());
                }
            }

            String tLower = title != null ? title.toLowerCase() : "";
            String mLower = message != null ? message.toLowerCase() : "";
            String hLower = inputHint != null ? inputHint.toLowerCase() : "";

            // The field counts as a file name when the title mentions save or file, or the hint
            // ends in one of these extensions. That rules out both phone and code input modes.
            boolean isFileEdit = tLower.contains("save") || tLower.contains("file") || 
                                 hLower.endsWith(".jpg") || hLower.endsWith(".mp4") || hLower.endsWith(".m4a") || 
                                 hLower.endsWith(".png") || hLower.endsWith(".wav") || hLower.endsWith(".cmb") || hLower.endsWith(".bak");
            // Phone mode comes from the hint's prefix, phone-related words in the title, or "phone
            // number" in the message. A hint such as "0812" selects it.
            boolean isPhoneInput = !isFileEdit && ((inputHint != null && (inputHint.startsWith("08") || inputHint.startsWith("+62") || hLower.equals("08xxxx"))) ||
                                                   (title != null && (tLower.contains("phone") || title.contains("Step 1/3") || tLower.contains("add peer"))) ||
                                                   (message != null && mLower.contains("phone number")));

            // A "Step 1/3" title clears any text filled in above and keeps inputHint only as the
            // placeholder.
            if (title != null && title.contains("Step 1/3")) {
                editText.setText("");
                editText.setHint(inputHint);
            }
            // Code mode uses a numeric input type, and LengthFilter(6) drops any characters past
            // six, so pasting eight digits keeps only what fits.
            boolean isOtpInput = !isFileEdit && (hLower.contains("6-digit") || hLower.contains("6 digit") || hLower.contains("otp") || 
                                 tLower.contains("reset code") || tLower.contains("verification code"));

            if (isOtpInput) {
                editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(6) });
            } else {
                editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            }
            // kmHolder stays null for a non-Activity context, and every later hideKeyboard or
            // showKeyboard call is then skipped. The second argument to attachToEditText is true
            // for phone or code input.
            CustomKeyboardManager.disableSystemKeyboard(editText);

            if (context instanceof android.app.Activity) {
                kmHolder[0] = new CustomKeyboardManager((android.app.Activity) context);
                kmHolder[0].setStickerAllowed(false);
                kmHolder[0].attachToEditText(editText, (isPhoneInput || isOtpInput));
                kmHolder[0].attachToDialog(dialog, layout);
            }
            editText.setBackground(com.evdedex.AppPanels.getPillInputBg(context, isDark));
            LinearLayout.LayoutParams etParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            etParams.bottomMargin = (int) (15 * density);
            editText.setLayoutParams(etParams);
            layout.addView(editText);
        }

        LinearLayout btnLayout = new LinearLayout(context);
        btnLayout.setOrientation(LinearLayout.HORIZONTAL);
        btnLayout.setGravity(Gravity.CENTER_VERTICAL);

        int minWidth = (int) (110 * density);
        int minHeight = (int) (45 * density);

        if (isSingleButton) {
            Button btnDismiss = new Button(context);
            btnDismiss.setText("Ok");
            btnDismiss.setTextColor(Color.WHITE);
            btnDismiss.setBackground(get3DBlueButtonDrawable(context, isDark));
            btnDismiss.setMinimumWidth(minWidth);
            btnDismiss.setMinimumHeight(minHeight);
            btnDismiss.setOnClickListener(v -> {
                if (kmHolder[0] != null) kmHolder[0].hideKeyboard();
                dialog.dismiss();
                if (callback != null) callback.onResult(true, hasInput ? editText.getText().toString() : "");
            });
            LinearLayout.LayoutParams dismissParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            dismissParams.gravity = Gravity.FILL_VERTICAL;
            btnDismiss.setLayoutParams(dismissParams);
            btnLayout.addView(btnDismiss);
        } else {
            Button btnCancel = new Button(context);
            btnCancel.setText("Cancel");
            btnCancel.setTextColor(Color.WHITE);
            btnCancel.setBackground(get3DBlueButtonDrawable(context, isDark));
            btnCancel.setMinimumWidth(minWidth);
            btnCancel.setMinimumHeight(minHeight);
            btnCancel.setOnClickListener(v -> {
                if (kmHolder[0] != null) kmHolder[0].hideKeyboard();
                dialog.dismiss();
                if (callback != null) callback.onResult(false, "");
            });
            LinearLayout.LayoutParams cancelParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            cancelParams.rightMargin = (int) (12 * density);
            cancelParams.gravity = Gravity.FILL_VERTICAL;
            btnCancel.setLayoutParams(cancelParams);
            btnLayout.addView(btnCancel);

            Button btnConfirm = new Button(context);
            btnConfirm.setText("Ok");
            btnConfirm.setTextColor(Color.WHITE);
            btnConfirm.setBackground(get3DBlueButtonDrawable(context, isDark));
            btnConfirm.setMinimumWidth(minWidth);
            btnConfirm.setMinimumHeight(minHeight);
            btnConfirm.setOnClickListener(v -> {
                if (kmHolder[0] != null) kmHolder[0].hideKeyboard();
                dialog.dismiss();
                if (callback != null) callback.onResult(true, hasInput ? editText.getText().toString() : "");
            });
            LinearLayout.LayoutParams confirmParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            confirmParams.gravity = Gravity.FILL_VERTICAL;
            btnConfirm.setLayoutParams(confirmParams);
            btnLayout.addView(btnConfirm);
        }

        layout.addView(btnLayout);

        // An empty listener makes the panel clickable, so taps on its blank areas are consumed by
        // the panel itself.
        layout.setOnClickListener(v -> {});

        // Every close path hides the keyboard here, in addition to the button handlers hiding it
        // before they dismiss.
        dialog.setOnDismissListener(dInside -> {
            if (kmHolder[0] != null) {
                kmHolder[0].hideKeyboard();
            }
        });

        dialog.setContentView(rootLayout);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            // Matches the full-screen RelativeLayout root, which needs the whole window to center
            // the panel.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            if (hasInput) {
                // ALWAYS_HIDDEN keeps the system input method from appearing when the field takes
                // focus.
                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            }
        }
        
        try {
            dialog.show();
            if (hasInput) {
                if (context instanceof android.app.Activity && kmHolder[0] != null) {
                    // Focus and the keyboard come 100 ms after show(), and only while the dialog
                    // is still showing, so a dialog closed in that window does not bring up a
                    // keyboard.
                    editText.postDelayed(() -> {
                        if (dialog.isShowing()) {
                            editText.requestFocus();
                            kmHolder[0].showKeyboard();
                        }
                    }, 100);
                }
            }
        } catch (Exception ignored) {}
    }

    /**
     * isConfirmed is true for Ok or confirm and false for Cancel. inputText is the field's text,
     * or "" when there is no field or the user cancelled.
     */
    public interface DialogCallback {
        void onResult(boolean isConfirmed, String inputText);
    }
}
