package com.evdedex;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.PrintWriter;
import java.io.StringWriter;

public class OverlayManager {
    public static void showCrashScreen(Activity activity, Throwable t) {
        // The whole content view is replaced, and any failure while building it is swallowed, so
        // reporting a crash never throws again.
        try {
            LinearLayout l = new LinearLayout(activity);
            l.setOrientation(LinearLayout.VERTICAL);
            l.setBackgroundColor(android.graphics.Color.BLACK);
            l.setPadding(40, 40, 40, 40);
            
            TextView title = new TextView(activity);
            title.setText("EVDEDEX ERROR DETECTED");
            title.setTextColor(android.graphics.Color.RED);
            title.setTextSize(20);
            l.addView(title);
            
            ScrollView sv = new ScrollView(activity);
            TextView msg = new TextView(activity);
            StringWriter sw = new StringWriter();
            t.printStackTrace(new PrintWriter(sw));
            msg.setText(sw.toString());
            msg.setTextColor(android.graphics.Color.WHITE);
            msg.setTextSize(12);
            sv.addView(msg);
            l.addView(sv);
            
            activity.setContentView(l);
        } catch (Exception ignore) {}
    }


    public static void showSplashOverlay(MainActivity activity) {
        JitWarmupHelper.warmupInBackground(activity);
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        
        FrameLayout splash = new FrameLayout(activity);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        splash.setLayoutParams(lp);
        // Clickable and focusable, so touches are not passed to the views beneath and a tap
        // dismisses the splash early.
        splash.setClickable(true);
        splash.setFocusable(true);

        splash.setBackgroundColor(android.graphics.Color.BLACK);

        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(android.view.Gravity.CENTER);
        FrameLayout.LayoutParams cP = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        cP.gravity = android.view.Gravity.CENTER;
        content.setLayoutParams(cP);
        
        // 32 dp in pixels; at density 2.0 this is 64 px.
        int padH = (int) (32 * activity.getResources().getDisplayMetrics().density);
        content.setPadding(padH, 0, padH, 0);

        ImageView ivLogo = new ImageView(activity);
        // A square logo at half the screen width; a 1080 px wide screen gives 540 x 540 px.
        ivLogo.setLayoutParams(new LinearLayout.LayoutParams(
                activity.getResources().getDisplayMetrics().widthPixels / 2, 
                activity.getResources().getDisplayMetrics().widthPixels / 2));
        ivLogo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // getIdentifier returns 0 when no drawable is named app_logo, in which case the system
        // default icon is shown.
        int logoId = activity.getResources().getIdentifier("app_logo", "drawable", activity.getPackageName());
        ivLogo.setImageResource(logoId != 0 ? logoId : android.R.drawable.sym_def_app_icon);
        content.addView(ivLogo);

        TextView tvName = new TextView(activity);
        tvName.setText(Html.fromHtml("connect<b>Me</b>"));
        tvName.setTextColor(android.graphics.Color.WHITE);
        tvName.setTextSize(32);
        tvName.setGravity(android.view.Gravity.CENTER);
        LinearLayout.LayoutParams tvLp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tvLp.gravity = android.view.Gravity.CENTER_HORIZONTAL;
        tvName.setLayoutParams(tvLp);
        content.addView(tvName);
        
        splash.addView(content);
        ViewGroup rootLayout = activity.findViewById(android.R.id.content);
        // Without a content root the splash is never shown, but the timer still dismisses it and
        // moves on to the login check.
        if (rootLayout != null) {
            rootLayout.addView(splash);
            splash.bringToFront();
        }

        // A one-element array lets the lambda change the flag. The tap and the timer both run on
        // the main thread, so only the first call fades the splash and calls
        // checkRegistrationOrLogin().
        final boolean[] isDismissed = {false};
        Runnable dismissSplash = () -> {
            // When the activity is finishing, this returns without setting the flag, and
            // checkRegistrationOrLogin() is not called.
            if (isDismissed[0] || activity.isFinishing()) return;
            isDismissed[0] = true;
            splash.animate().alpha(0f).setDuration(350).withEndAction(() -> {
                if (rootLayout != null) {
                    try { rootLayout.removeView(splash); } catch (Throwable ignore) {}
                }
                activity.checkRegistrationOrLogin();
            }).start();
        };

        splash.setOnClickListener(v -> dismissSplash.run());

        // Legacy devices wait 1300 ms, the rest 700 ms, before the 350 ms fade.
        long autoDismissDelay = DeviceCapabilityHelper.isLegacyAndroid() ? 1300L : 700L;
        new Handler(Looper.getMainLooper()).postDelayed(dismissSplash, autoDismissDelay);
    }
}
