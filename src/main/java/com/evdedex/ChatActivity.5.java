package com.evdedex;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.FileObserver;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;

public class ChatActivity extends AppCompatActivity {
    public String targetId, targetName;

    private ListView lvHistory;
    private ImageView ivTargetProfile;

    private FileObserver screenshotFileObserver = null;

    private ImageView btnGoToTop = null;
    private ImageView btnGoToBottom = null;

    private ValueAnimator typingGlowAnimator = null;
    private GradientDrawable typingGlowDrawable = null;
    private final Handler typingSafetyWatchdogHandler = new Handler(Looper.getMainLooper());
    private Runnable typingSafetyWatchdogRunnable = null;
    private boolean isPeerCurrentlyTyping = false;


    /**
     * Does nothing for a blocked target. The check happens before the UI hop, so the blocked state
     * is read on the calling thread.
     */
    private void startTypingPulsingEffect() {
        // Do not show typing activity if the target is blocked
        if (isTargetBlocked()) return;

        runOnUiThread(() -> {
            if (ivTargetProfile == null) return;

            // Update typing activity state
            isPeerCurrentlyTyping = true;

            // Immediately mark the peer as online locally
            markPeerOnlineLocally();

            // Ignore if already pulsing
            if (typingGlowAnimator != null && typingGlowAnimator.isRunning()) {
                // A repeated typing signal while the glow runs only extends the timeout.
                // Restarting the animator here would make the color jump back to green.
                resetSafetyWatchdog();
                return;
            }

            // Multiplying by density converts dp values to pixels.
            float density = getResources().getDisplayMetrics().density;
            final int colorGreen = Color.parseColor("#00E676");
            final int colorYellow = Color.parseColor("#FFD600");

            // Initialize glowing background programmatically (no asset files needed)
            if (typingGlowDrawable == null) {
                // The drawable is built once and reused across pulses, and its stroke is rewritten
                // on every animation frame.
                typingGlowDrawable = new GradientDrawable();
                typingGlowDrawable.setShape(GradientDrawable.OVAL);
                typingGlowDrawable.setColor(Color.TRANSPARENT);
            }
            ivTargetProfile.setBackground(typingGlowDrawable);

            // Cycle every 550ms between green and yellow, reversing each time
            typingGlowAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), colorGreen, colorYellow);
            // This is 550 ms per direction, so one full green-yellow-green pulse takes 1100 ms.
            typingGlowAnimator.setDuration(550);
            typingGlowAnimator.setRepeatCount(ValueAnimator.INFINITE);
            typingGlowAnimator.setRepeatMode(ValueAnimator.REVERSE);
            typingGlowAnimator.addUpdateListener(anim -> {
                int currentColor = (int) anim.getAnimatedValue();
                float fraction = anim.getAnimatedFraction();
                // Stroke width expands and contracts slightly (3.2dp up to 4.8dp)
                float strokeWidth = (3.2f + fraction * 1.6f) * density;
                if (ivTargetProfile != null && typingGlowDrawable != null) {
                    typingGlowDrawable.setStroke((int) strokeWidth, currentColor);
                    ivTargetProfile.invalidate();
                }
            });

            typingGlowAnimator.start();

            // Reschedule the 15-second safety watchdog timeout
            resetSafetyWatchdog();
        });
    }

    /**
     * The timeout is removed first so it cannot fire again after an explicit stop. The header is
     * then rebuilt by reloadHeader.
     */
    private void stopTypingPulsingEffect() {
        runOnUiThread(() -> {
            isPeerCurrentlyTyping = false;

            // Stop and cleanup watchdog
            if (typingSafetyWatchdogRunnable != null) {
                typingSafetyWatchdogHandler.removeCallbacks(typingSafetyWatchdogRunnable);
                typingSafetyWatchdogRunnable = null;
            }

            if (typingGlowAnimator != null) {
                typingGlowAnimator.cancel();
                typingGlowAnimator = null;
            }

            // Restore the default header
            reloadHeader();
        });
    }

    /**
     * Keeps at most one pending timeout and pushes the automatic stop 15 s past the latest typing
     * signal. For example, signals at 0 s and 10 s stop the glow at 25 s unless a stop arrives
     * sooner. It is only called from inside runOnUiThread blocks.
     */
    private void resetSafetyWatchdog() {
        if (typingSafetyWatchdogRunnable != null) {
            typingSafetyWatchdogHandler.removeCallbacks(typingSafetyWatchdogRunnable);
        }
        // A new Runnable is created on every reset, and removeCallbacks matches by identity. The
        // field must therefore always hold the instance that was last posted, or an old timeout
        // would survive and stop the glow early.
        typingSafetyWatchdogRunnable = this::stopTypingPulsingEffect;
        // 15-second timeout
        typingSafetyWatchdogHandler.postDelayed(typingSafetyWatchdogRunnable, 15000);
    }

    private void markPeerOnlineLocally() {
        // Skipped when there is no target, for group chats, and for blocked targets.
        if (targetId == null || isGroupChat() || isTargetBlocked()) return;
        // Record the peer as online locally
        AppPanels.recordPeerOnline(targetId);
        
        // Update header last seen text if present
        TextView tvLastSeen = findViewById(R.id.tv_chat_last_seen);
        if (tvLastSeen != null && !isGroupChat()) {
            tvLastSeen.setTextColor(android.graphics.Color.parseColor("#0070F3"));
            tvLastSeen.setText("Status: Online");
        }
    }

    private void startScreenshotFileObserver() {
        // Only one observer is ever held at a time, and repeated calls are no-ops.
        if (screenshotFileObserver != null) return;
        try {
            // Pictures/Screenshots is preferred, with DCIM/Screenshots as the fallback. If neither
            // exists, no observer is made and the field stays null, so a later call tries again.
            java.io.File picturesDir = android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_PICTURES);
            java.io.File screenshotsDir = new java.io.File(picturesDir, "Screenshots");
            if (!screenshotsDir.exists()) {
                screenshotsDir = new java.io.File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DCIM), "Screenshots");
            }
            if (screenshotsDir.exists()) {
                screenshotFileObserver = new FileObserver(screenshotsDir.getAbsolutePath(), FileObserver.CREATE) {
                    @Override
                    public void onEvent(int event, String path) {
                        // onEvent is delivered on the FileObserver's own thread, so the dialog is
                        // posted to the main looper.
                        if (event == FileObserver.CREATE) {
                            new Handler(Looper.getMainLooper()).post(() -> {
                                // The activity may have finished between the file event and this
                                // post running.
                                if (isFinishing() || isDestroyed()) return;
                                GlassDialog.show(ChatActivity.this, "Security Notice",
                                        "For security reasons, taking screenshots is not allowed in EvdeDex.",
                                        null, false, true, (yes, input) -> {});
                            });
                        }
                    }
                };
                screenshotFileObserver.startWatching();
            }
        } catch (Throwable ignored) {}
    }

    private void stopScreenshotFileObserver() {
        if (screenshotFileObserver != null) {
            try {
                // Failures from stopWatching are ignored, but the field is cleared regardless so a
                // new observer can be started.
                screenshotFileObserver.stopWatching();
            } catch (Throwable ignored) {}
            screenshotFileObserver = null;
        }
    }

    public void showGoToTopButton() {
        if (btnGoToTop == null) return;
        
        // Cancelling first also drops a pending fade-out, whose end action runs only when the
        // animation ends normally. Without this, a hide in progress would still set the button
        // GONE after it has been shown again.
        btnGoToTop.animate().cancel();
        if (btnGoToTop.getVisibility() != android.view.View.VISIBLE) {
            btnGoToTop.setVisibility(android.view.View.VISIBLE);
            btnGoToTop.setAlpha(0f);
            btnGoToTop.animate().alpha(1.0f).setDuration(160).start();
        } else {
            btnGoToTop.setAlpha(1.0f);
        }
        try {
            btnGoToTop.bringToFront();
        } catch (Throwable ignored) {}
    }

    public void hideGoToTopButton() {
        if (btnGoToTop == null) return;
        // A button that is hidden or at near-zero alpha counts as already hidden, so a fade-out is
        // not restarted from scratch.
        if (btnGoToTop.getVisibility() != android.view.View.VISIBLE) return;
        if (btnGoToTop.getAlpha() <= 0.01f) return;

        btnGoToTop.animate().cancel();
        // The button becomes GONE only once the fade completes. If show cancels the fade, it stays
        // VISIBLE.
        btnGoToTop.animate().alpha(0f).setDuration(150).withEndAction(() -> {
            if (btnGoToTop != null) {
                btnGoToTop.setVisibility(android.view.View.GONE);
            }
        }).start();
    }

    public void showGoToBottomButton() {
        if (btnGoToBottom == null) return;
        
        btnGoToBottom.animate().cancel();
        if (btnGoToBottom.getVisibility() != android.view.View.VISIBLE) {
            btnGoToBottom.setVisibility(android.view.View.VISIBLE);
            btnGoToBottom.setAlpha(0f);
            btnGoToBottom.animate().alpha(1.0f).setDuration(160).start();
        } else {
            btnGoToBottom.setAlpha(1.0f);
        }
        try {
            btnGoToBottom.bringToFront();
        } catch (Throwable ignored) {}
    }

    public void hideGoToBottomButton() {
        if (btnGoToBottom == null) return;
        if (btnGoToBottom.getVisibility() != android.view.View.VISIBLE) return;
        if (btnGoToBottom.getAlpha() <= 0.01f) return;

        btnGoToBottom.animate().cancel();
        btnGoToBottom.animate().alpha(0f).setDuration(150).withEndAction(() -> {
            if (btnGoToBottom != null) {
                btnGoToBottom.setVisibility(android.view.View.GONE);
            }
        }).start();
    }

    public void updateGoToButtonsVisibility() {
        if (lvHistory == null || isFinishing()) {
            hideGoToTopButton();
            hideGoToBottomButton();
            return;
        }

        int totalItems = lvHistory.getCount();
        // Zero or one row leaves nothing to scroll to, so both buttons are hidden.
        if (totalItems <= 1) {
            hideGoToTopButton();
            hideGoToBottomButton();
            return;
        }

        int firstVisible = lvHistory.getFirstVisiblePosition();
        int lastVisible = lvHistory.getLastVisiblePosition();

        // For example, with 30 rows and rows 0..9 visible, only the bottom button shows. With rows
        // 20..29 visible, only the top button shows.
        boolean atTop = (firstVisible <= 0);
        boolean atBottom = (lastVisible >= totalItems - 1);

        if (atTop && atBottom) {
            hideGoToTopButton();
            hideGoToBottomButton();
        } else if (atTop) {
            hideGoToTopButton();
            showGoToBottomButton();
        } else if (atBottom) {
            showGoToTopButton();
            hideGoToBottomButton();
        } else {
            showGoToTopButton();
            showGoToBottomButton();
        }
        
        // Changing visibility can reorder drawing, so visible buttons are raised again to stay
        // above the list.
        try {
            if (btnGoToTop != null && btnGoToTop.getVisibility() == android.view.View.VISIBLE) {
                btnGoToTop.bringToFront();
            }
            if (btnGoToBottom != null && btnGoToBottom.getVisibility() == android.view.View.VISIBLE) {
                btnGoToBottom.bringToFront();
            }
        } catch (Throwable ignored) {}
    }

    public void promptReportIllegalContent() {
        ChatActionMenuHelper.promptReportIllegalContentWithPreview(this, targetId, targetName, null, null);
    }

    /**
     * This is the first of two steps: Report leads to the text input dialog. Because the dialog is
     * not cancelable, only its buttons can close it.
     */
    public void promptReportBug() {
        final Dialog reportDialog = new Dialog(this);
        reportDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        reportDialog.setCancelable(false);
        reportDialog.setCanceledOnTouchOutside(false);

        // A missing preference falls back to the light theme.
        SharedPreferences prefs = getSharedPreferences("ThemePrefs", MODE_PRIVATE);
        boolean isDark = prefs.getBoolean("isDark", false);

        float density = getResources().getDisplayMetrics().density;
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding((int)(22 * density), (int)(24 * density), (int)(22 * density), (int)(24 * density));
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setBackground(AppPanels.getFlatGlass(this, isDark));

        // 1. Programmatic Info icon on top
        ImageView ivAlert = new ImageView(this);
        LinearLayout.LayoutParams alertLp = new LinearLayout.LayoutParams((int)(70 * density), (int)(70 * density));
        alertLp.bottomMargin = (int)(12 * density);
        ivAlert.setLayoutParams(alertLp);
        ivAlert.setImageDrawable(GlassDialog.getCustomProgrammaticInfoIcon(this));
        root.addView(ivAlert);

        // 2. Title
        TextView title = new TextView(this);
        title.setText("Report Application Bug");
        title.setTextSize(17);
        title.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        title.setTextColor(isDark ? Color.WHITE : Color.parseColor("#0F172A"));
        title.setGravity(Gravity.CENTER);
        root.addView(title);

        // 3. Description
        TextView msg = new TextView(this);
        String bugNotice = "You are about to report a bug in the evdeDex application you are currently using. Please ensure that you describe clearly and completely the symptoms, chronology, and errors/bugs you encountered in the following Bug Report text input.";
        msg.setText(bugNotice);
        msg.setTextSize(13);
        msg.setGravity(Gravity.CENTER_HORIZONTAL);
        msg.setTextColor(ThemeHelper.getDialogBodyTextColor(isDark));
        LinearLayout.LayoutParams msgParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        msgParams.topMargin = (int)(10 * density);
        msgParams.bottomMargin = (int)(18 * density);
        msg.setLayoutParams(msgParams);
        root.addView(msg);

        // 4. Buttons row
        LinearLayout btnRow = new LinearLayout(this);
        btnRow.setOrientation(LinearLayout.HORIZONTAL);
        btnRow.setGravity(Gravity.CENTER);

        int btnWidth = (int)(110 * density);
        int btnHeight = (int)(44 * density);

        Button btnCancel = new Button(this);
        btnCancel.setText("Cancel");
        btnCancel.setTextColor(Color.WHITE);
        btnCancel.setTextSize(12);
        btnCancel.setBackground(GlassDialog.get3DBlueButtonDrawable(this, isDark));
        btnCancel.setOnClickListener(v -> reportDialog.dismiss());
        btnRow.addView(btnCancel, new LinearLayout.LayoutParams(btnWidth, btnHeight));

        // Spacer
        View spacer = new View(this);
        btnRow.addView(spacer, new LinearLayout.LayoutParams((int)(14 * density), 1));

        Button btnReport = new Button(this);
        btnReport.setText("Report");
        btnReport.setTextColor(Color.WHITE);
        btnReport.setTextSize(12);
        btnReport.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        btnReport.setBackground(GlassDialog.get3DBlueButtonDrawable(this, isDark));
        // This dialog is dismissed before the input dialog opens, so the two never stack.
        btnReport.setOnClickListener(v -> {
            reportDialog.dismiss();
            showBugTextInputDialog();
        });
        btnRow.addView(btnReport, new LinearLayout.LayoutParams(btnWidth, btnHeight));

        root.addView(btnRow);

        reportDialog.setContentView(root);
        if (reportDialog.getWindow() != null) {
            reportDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // The width is 90% of the screen, so 1080 px gives 972 px.
            reportDialog.getWindow().setLayout((int)(getResources().getDisplayMetrics().widthPixels * 0.90), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        reportDialog.show();
    }

    /**
     * Any other custom keyboard is closed first, since this dialog attaches its own.
     */
    private void showBugTextInputDialog() {
        CustomKeyboardManager.closeActiveKeyboard();
        final Dialog inputDialog = new Dialog(this);
        inputDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        inputDialog.setCancelable(false);
        inputDialog.setCanceledOnTouchOutside(false);

        SharedPreferences prefs = getSharedPreferences("ThemePrefs", MODE_PRIVATE);
        boolean isDark = prefs.getBoolean("isDark", false);

        float density = getResources().getDisplayMetrics().density;
        android.util.DisplayMetrics dm = getResources().getDisplayMetrics();

        RelativeLayout fullScreenContainer = new RelativeLayout(this);
        fullScreenContainer.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));

        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding((int)(20 * density), (int)(22 * density), (int)(20 * density), (int)(22 * density));
        panel.setBackground(AppPanels.getFlatGlass(this, isDark));

        RelativeLayout.LayoutParams panelLp = new RelativeLayout.LayoutParams(
                (int)(dm.widthPixels * 0.90),
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        panelLp.addRule(RelativeLayout.CENTER_IN_PARENT);
        panel.setLayoutParams(panelLp);
        fullScreenContainer.addView(panel);

        TextView title = new TextView(this);
        title.setText("Describe the Bug");
        title.setTextSize(16);
        title.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        title.setTextColor(isDark ? Color.WHITE : Color.parseColor("#0F172A"));
        title.setGravity(Gravity.CENTER);
        panel.addView(title);

        final EditText etBug = new EditText(this);
        etBug.setHint("Write symptoms, error messages, and chronology...");
        etBug.setTextColor(Color.WHITE);
        etBug.setHintTextColor(Color.parseColor("#88FFFFFF"));
        etBug.setTextSize(14);
        etBug.setSingleLine(false);
        etBug.setMaxLines(5);
        etBug.setVerticalScrollBarEnabled(true);
        etBug.setBackground(AppPanels.getPillInputBg(this, isDark));
        etBug.setPadding((int)(18 * density), (int)(10 * density), (int)(18 * density), (int)(10 * density));

        ChatMediaMenuManager.applyDynamicInputBackground(etBug, this, 1);

        // Beyond five lines the field scrolls inside itself, so the parent is told not to steal
        // the gesture until the finger lifts. Returning false leaves normal EditText handling
        // intact.
        etBug.setOnTouchListener((v, event) -> {
            if (etBug.getLineCount() > 5) {
                v.getParent().requestDisallowInterceptTouchEvent(true);
                if ((event.getAction() & android.view.MotionEvent.ACTION_MASK) == android.view.MotionEvent.ACTION_UP) {
                    v.getParent().requestDisallowInterceptTouchEvent(false);
                }
            }
            return false;
        });

        etBug.addTextChangedListener(new android.text.TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(android.text.Editable s) {
                int lc = etBug.getLineCount();
                // The line count may not reflect the new text until layout runs. The posted pass
                // repeats the measurement afterwards, and a count of 0 is treated as one line.
                ChatMediaMenuManager.applyDynamicInputBackground(etBug, ChatActivity.this, lc > 0 ? lc : 1);
                etBug.post(() -> {
                    int ln = etBug.getLineCount();
                    ChatMediaMenuManager.applyDynamicInputBackground(etBug, ChatActivity.this, ln > 0 ? ln : 1);
                });
            }
        });

        LinearLayout.LayoutParams etLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        etLp.topMargin = (int)(14 * density);
        etLp.bottomMargin = (int)(16 * density);
        etBug.setLayoutParams(etLp);
        panel.addView(etBug);

        // The system keyboard is disabled for this field, and input comes from the custom keyboard
        // with stickers turned off.
        CustomKeyboardManager.disableSystemKeyboard(etBug);
        final CustomKeyboardManager bugKeyboard = new CustomKeyboardManager(this);
        bugKeyboard.setStickerAllowed(false);
        bugKeyboard.attachToEditText(etBug, false);

        LinearLayout btnRow = new LinearLayout(this);
        btnRow.setOrientation(LinearLayout.HORIZONTAL);
        btnRow.setGravity(Gravity.CENTER);

        int btnWidth = (int)(105 * density);
        int btnHeight = (int)(42 * density);

        Button btnCancel = new Button(this);
        btnCancel.setText("Cancel");
        btnCancel.setTextColor(Color.WHITE);
        btnCancel.setTextSize(12);
        btnCancel.setBackground(GlassDialog.get3DBlueButtonDrawable(this, isDark));
        btnCancel.setOnClickListener(v -> {
            bugKeyboard.hideKeyboard();
            inputDialog.dismiss();
        });
        btnRow.addView(btnCancel, new LinearLayout.LayoutParams(btnWidth, btnHeight));

        View spacer = new View(this);
        btnRow.addView(spacer, new LinearLayout.LayoutParams((int)(12 * density), 1));

        Button btnOk = new Button(this);
        btnOk.setText("Ok");
        btnOk.setTextColor(Color.WHITE);
        btnOk.setTextSize(12);
        btnOk.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        btnOk.setBackground(GlassDialog.get3DBlueButtonDrawable(this, isDark));
        btnOk.setOnClickListener(v -> {
            // The text is trimmed, so whitespace-only input is rejected and the dialog stays open.
            String bugText = etBug.getText().toString().trim();
            if (bugText.isEmpty()) {
                GlassDialog.showTransientInfo(this, "Please describe the bug first.");
                return;
            }
            bugKeyboard.hideKeyboard();
            inputDialog.dismiss();
            submitBugReportToServer(bugText);
        });
        btnRow.addView(btnOk, new LinearLayout.LayoutParams(btnWidth, btnHeight));

        panel.addView(btnRow);

        // The container fills the window, so any tap outside the centered panel lands here and
        // closes the dialog. Outside-touch cancel on the Dialog itself is off, so this is the only
        // outside-dismiss path.
        fullScreenContainer.setOnClickListener(vOutside -> {
            bugKeyboard.hideKeyboard();
            inputDialog.dismiss();
        });
        // The empty listener makes the panel clickable so it consumes its own taps. Otherwise a
        // tap on the panel's padding would fall through to the container and dismiss the dialog.
        panel.setOnClickListener(vInside -> {});

        // Hides the keyboard on every dismissal path, including the outside tap.
        inputDialog.setOnDismissListener(dialog -> bugKeyboard.hideKeyboard());

        inputDialog.setContentView(fullScreenContainer);
        if (inputDialog.getWindow() != null) {
            inputDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            inputDialog.getWindow().setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            );
            // Keeps the system IME hidden, since the custom keyboard is used instead.
            inputDialog.getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
        inputDialog.show();
        try {
            // Attached only after show(). Any failure here is swallowed.
            bugKeyboard.attachToDialog(inputDialog, panel);
        } catch (Throwable ignored) {}

        // The 150 ms delay opens the keyboard only if the dialog is still showing by then.
        etBug.postDelayed(() -> {
            try {
                if (inputDialog.isShowing()) {
                    etBug.requestFocus();
                    bugKeyboard.showKeyboard();
                }
            } catch (Throwable ignored) {}
        }, 150);
    }

}
