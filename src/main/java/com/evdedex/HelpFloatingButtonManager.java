/*
 * Keeps one draggable help button on top of whichever activity is resumed. It adds the button to
 * that activity's window decor view and removes it when the activity pauses or is destroyed. The
 * lifecycle callbacks set up by register feed onActivityResumed, onActivityPaused and
 * onActivityDestroyed, which call attach and detach. Static fields hold the single button, the
 * activity showing it and an optional settings switch. The position is stored in SharedPreferences
 * as the button's left and top margins and is saved on detach, after clamping and after each
 * touch. A tap opens the help page, and a press of 500 ms or more without dragging turns the
 * button off.
 */
package com.evdedex;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.appcompat.widget.SwitchCompat;

/**
 * Handles a draggable help floating button attached to the currently resumed activity.
 */
public final class HelpFloatingButtonManager {
    private static final String HELP_URL = "https://help.example/p2pchat/user-manual/index.html";
    private static final String PREFS = "HelpButtonPrefs";
    /**
     * Read with a default of true, so the button shows until it is switched off; the X and Y keys
     * hold margins in pixels.
     */
    private static final String KEY_ENABLED = "help_button_enabled";
    private static final String KEY_X = "help_button_x";
    private static final String KEY_Y = "help_button_y";

    /**
     * At most one button exists at a time; it is non-null only while it is attached to a decor
     * view.
     */
    private static ImageButton floatingButton;
    private static Activity currentActivity;
    private static SwitchCompat helpSwitch;
    /**
     * Makes register take effect once per process; later calls add no second set of callbacks.
     */
    private static boolean lifecycleRegistered;

    private HelpFloatingButtonManager() {}

    public static void register(Application application) {
        if (application == null || lifecycleRegistered) return;
        lifecycleRegistered = true;
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

            @Override
            public void onActivityStarted(Activity activity) {}

            @Override
            public void onActivityResumed(Activity activity) {
                HelpFloatingButtonManager.onActivityResumed(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {
                HelpFloatingButtonManager.onActivityPaused(activity);
            }

            @Override
            public void onActivityStopped(Activity activity) {}

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

            @Override
            public void onActivityDestroyed(Activity activity) {
                HelpFloatingButtonManager.onActivityDestroyed(activity);
            }
        });
    }

    public static boolean isEnabled(Context context) {
        return prefs(context).getBoolean(KEY_ENABLED, true);
    }

    public static void setEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean(KEY_ENABLED, enabled).apply();
        // attach returns at once when no activity is resumed, so enabling only stores the flag
        // until the next resume; disabling removes the button after saving its position.
        if (enabled) attach(currentActivity);
        else detach();
    }

    public static void setHelpSwitch(SwitchCompat sw) {
        // Kept so a long press on the button can also uncheck this switch.
        helpSwitch = sw;
    }

    public static void onActivityResumed(Activity activity) {
        currentActivity = activity;
        attach(activity);
    }

    public static void onActivityPaused(Activity activity) {
        // Only the tracked activity clears state, so a late pause from an activity replaced by a
        // newer one leaves the newer button alone.
        if (currentActivity == activity) {
            detach();
            currentActivity = null;
        }
    }

    public static void onActivityDestroyed(Activity activity) {
        if (currentActivity == activity) {
            detach();
            currentActivity = null;
        }
    }

    private static SharedPreferences prefs(Context context) {
        // Uses the application context so every activity shares one preferences file.
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static void attach(Activity activity) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed() || !isEnabled(activity)) return;
        View decor = activity.getWindow() != null ? activity.getWindow().getDecorView() : null;
        if (!(decor instanceof ViewGroup)) return;
        ViewGroup parent = (ViewGroup) decor;
        // Resuming the same activity again reuses its button and brings it to the front instead of
        // adding a second one.
        if (floatingButton != null && floatingButton.getParent() == parent) {
            floatingButton.bringToFront();
            return;
        }
        // Removes any button still in another activity's window, saving its position first.
        detach();

        float density = activity.getResources().getDisplayMetrics().density;
        // 56 dp square with 4 dp padding; at density 2 that is 112 px and 8 px.
        int size = Math.round(56f * density);
        int iconPadding = Math.round(4f * density);

        ImageButton button = new ImageButton(activity);
        button.setContentDescription("Help");
        button.setImageResource(R.drawable.ic_help_button_vec);
        button.setBackgroundResource(R.drawable.bg_help_floating_button);
        button.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        button.setPadding(iconPadding, iconPadding, iconPadding, iconPadding);
        button.setElevation(density * 10f);
        button.setTranslationZ(10f * density);

        // Defaults to 20 dp from the right edge and 120 dp from the top; for example, width 1080
        // at density 2.75 gives size 154 and x = 1080 − 154 − 55 = 871, y = 330.
        int defaultX = Math.round(activity.getResources().getDisplayMetrics().widthPixels - size - (20f * density));
        int defaultY = Math.round(120f * density);
        SharedPreferences p = prefs(activity);
        int savedX = p.getInt(KEY_X, defaultX);
        int savedY = p.getInt(KEY_Y, defaultY);

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(size, size);
        lp.gravity = Gravity.TOP | Gravity.START;
        // Only negative margins are fixed here; the upper bounds need the measured size and are
        // applied by the posted clamp.
        lp.leftMargin = Math.max(0, savedX);
        lp.topMargin = Math.max(0, savedY);
        parent.addView(button, lp);

        floatingButton = button;
        currentActivity = activity;
        // Stores the defaults on first attach so later attaches reuse the same spot even if the
        // screen width changes.
        if (!p.contains(KEY_X) || !p.contains(KEY_Y)) {
            p.edit().putInt(KEY_X, lp.leftMargin).putInt(KEY_Y, lp.topMargin).apply();
        }
        // Posted because the button's width and height are 0 until layout; the clamp then pulls a
        // stale saved position inside the current window and stores it.
        button.post(() -> clampIntoWindow(button, parent));
        button.setOnTouchListener(new DragTouchListener(activity, button, parent));
    }

    private static void detach() {
        if (floatingButton != null) {
            // Saves before removal so the next attach restores the same spot.
            savePosition(floatingButton);
            if (floatingButton.getParent() instanceof ViewGroup)
                ((ViewGroup) floatingButton.getParent()).removeView(floatingButton);
        }
        floatingButton = null;
    }

    private static void savePosition(View view) {
        if (view == null || !(view.getLayoutParams() instanceof FrameLayout.LayoutParams)) return;
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) view.getLayoutParams();
        prefs(view.getContext()).edit()
                .putInt(KEY_X, lp.leftMargin)
                .putInt(KEY_Y, lp.topMargin)
                .apply();
    }

    private static void moveTo(View view, ViewGroup parent, int x, int y) {
        if (!(view.getLayoutParams() instanceof FrameLayout.LayoutParams)) return;
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) view.getLayoutParams();
        Rect visible = new Rect();
        parent.getWindowVisibleDisplayFrame(visible);
        int[] parentLocation = new int[2];
        parent.getLocationOnScreen(parentLocation);

        // x ranges over [0, parent width − button width]; y runs from the visible frame's top,
        // relative to the parent, down to the lower of the parent bottom and visible bottom minus
        // button height. maxY is never below minY. For example, top 63, bottom 1900, parent at 0
        // with height 2000 and button 154 give y in [63, 1746].
        int maxX = Math.max(0, parent.getWidth() - view.getWidth());
        int minY = Math.max(0, visible.top - parentLocation[1]);
        int maxY = Math.max(minY, Math.min(parent.getHeight(), visible.bottom - parentLocation[1]) - view.getHeight());
        lp.leftMargin = Math.max(0, Math.min(x, maxX));
        lp.topMargin = Math.max(minY, Math.min(y, maxY));
        view.setLayoutParams(lp);
    }

    private static void clampIntoWindow(View view, ViewGroup parent) {
        if (!(view.getLayoutParams() instanceof FrameLayout.LayoutParams)) return;
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) view.getLayoutParams();
        moveTo(view, parent, lp.leftMargin, lp.topMargin);
        savePosition(view);
    }

    private static void openHelp(Activity activity) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(HELP_URL));
            activity.startActivity(intent);
        } catch (Exception ignored) {
            GlassDialog.showTransientInfo(activity, "Unable to open browser.");
        }
    }

    private static final class DragTouchListener implements View.OnTouchListener {
        private final Activity activity;
        private final ViewGroup parent;
        private final int touchSlop;
        /**
         * Raw screen coordinates and starting margins of the current gesture; moves are measured
         * from these rather than added up step by step.
         */
        private final float[] down = new float[2];
        private final int[] start = new int[2];
        private long downTime;
        private boolean dragged;

        DragTouchListener(Activity activity, View view, ViewGroup parent) {
            this.activity = activity;
            this.parent = parent;
            // Movement within this distance still counts as a tap.
            this.touchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Returns false for other layout params so the event is not consumed.
            if (!(v.getLayoutParams() instanceof FrameLayout.LayoutParams)) return false;
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) v.getLayoutParams();
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downTime = event.getEventTime();
                    // Raw coordinates are used because the view itself moves during a drag, which
                    // would shift view-relative coordinates.
                    down[0] = event.getRawX();
                    down[1] = event.getRawY();
                    start[0] = lp.leftMargin;
                    start[1] = lp.topMargin;
                    dragged = false;
                    v.setPressed(true);
                    v.animate().scaleX(1.06f).scaleY(1.06f).setDuration(80).start();
                    return true;
                case MotionEvent.ACTION_MOVE:
                    float dx = event.getRawX() - down[0];
                    float dy = event.getRawY() - down[1];
                    // Once past the slop, dragged stays true for the rest of the gesture, so small
                    // jitter never moves the button and a drag never counts as a tap.
                    if (!dragged && (Math.abs(dx) > touchSlop || Math.abs(dy) > touchSlop))
                        dragged = true;
                    // For example, start margins (800, 300) and dx −50.4 move the button to x 750
                    // before clamping.
                    if (dragged) moveTo(v, parent, start[0] + Math.round(dx), start[1] + Math.round(dy));
                    return true;
                case MotionEvent.ACTION_UP:
                    v.setPressed(false);
                    v.animate().scaleX(1f).scaleY(1f).setDuration(80).start();
                    if (!dragged) {
                        // A long press hides the button, a short tap opens the help page.
                        if (event.getEventTime() - downTime >= 500L) {
                            // This detaches the button and saves its position during the touch;
                            // the clamp and save below then act on the removed view and the parent
                            // the listener holds.
                            setEnabled(activity, false);
                            if (helpSwitch != null) helpSwitch.setChecked(false);
                        } else {
                            openHelp(activity);
                        }
                    }
                    clampIntoWindow(v, parent);
                    savePosition(v);
                    return true;
                // A cancelled gesture restores scale and position but never opens help or hides
                // the button.
                case MotionEvent.ACTION_CANCEL:
                    v.setPressed(false);
                    v.animate().scaleX(1f).scaleY(1f).setDuration(80).start();
                    clampIntoWindow(v, parent);
                    savePosition(v);
                    return true;
            }
            return false;
        }
    }
}
