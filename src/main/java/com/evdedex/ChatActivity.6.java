package com.evdedex;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class ChatActivity extends AppCompatActivity {

    /**
     * Looks up the device ID and builds the signed form on a worker thread. OkHttp callbacks also
     * arrive off the UI thread, so every dialog is posted back with runOnUiThread.
     */
    private void submitBugReportToServer(String bugText) {
        GlassDialog.showTransientInfo(this, "Transmitting bug report...");
        new Thread(() -> {
            try {
                String myDevId = DeviceHelper.getDeviceID(this);
                RequestBody body = SecurityHelper.getSignedFormBodyBuilder(this, myDevId)
                        .add("action", "report_bug")
                        .add("reporter_dev_id", myDevId)
                        .add("bug_text", bugText)
                        .build();
                // The appeal flow posts to the same endpoint. The server tells the two apart only
                // by the "action" field.
                Request req = new Request.Builder().url("https://chatservice.example/p2pchat/submit_report.php").post(body).build();
                NetworkHelper.getSecureOkHttpClient().newCall(req).enqueue(new okhttp3.Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        runOnUiThread(() -> GlassDialog.showTransientInfo(ChatActivity.this, "Failed to submit bug report."));
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // The body is never read, so it is closed at once. Any response, whatever
                        // its HTTP status, shows the "received" dialog; only a transport failure
                        // reaches onFailure.
                        response.close();
                        runOnUiThread(() -> GlassDialog.show(ChatActivity.this,
                                "Bug Report Received",
                                "Thank you! Your bug report has been securely registered. Our developer team will review it and send a response directly to your app.",
                                null, false, true, (yes, in) -> {}));
                    }
                });
            } catch (Throwable t) {
                // Failures before enqueue, such as device ID or signing errors, are only logged.
                // The user gets no message for these.
                Log.e("ChatActivity", "Submit bug error: " + t.getMessage());
            }
        }).start();
    }

    /**
     * Warning shown to the user whose content was reported, with the option to appeal.
     */
    private void showReportedIllegalWarningDialog(String reportId, String deadline) {
        // The dialog cannot be cancelled by back or by an outside tap. Its two buttons are the
        // only way out.
        Dialog d = new Dialog(this);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setCancelable(false);
        d.setCanceledOnTouchOutside(false);

        boolean isDark = getSharedPreferences("ThemePrefs", MODE_PRIVATE).getBoolean("isDark", false);
        float density = getResources().getDisplayMetrics().density;

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // Dimensions are given in dp and converted to pixels by truncating. For example, 22 dp at
        // density 2.0 gives 44 px, and at 1.5 gives 33 px.
        root.setPadding((int) (22 * density), (int) (24 * density), (int) (22 * density), (int) (24 * density));
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setBackground(AppPanels.getFlatGlass(this, isDark));

        ImageView iv = new ImageView(this);
        LinearLayout.LayoutParams ivLp = new LinearLayout.LayoutParams((int) (70 * density), (int) (70 * density));
        ivLp.bottomMargin = (int) (12 * density);
        iv.setLayoutParams(ivLp);
        iv.setImageDrawable(GlassDialog.getCustomRedInfoIcon(this));
        root.addView(iv);

        TextView title = new TextView(this);
        title.setText("Illegal Content Warning");
        title.setTextSize(17);
        title.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        title.setTextColor(Color.parseColor("#EF4444")); // Warning Red
        title.setGravity(Gravity.CENTER);
        root.addView(title);

        TextView msg = new TextView(this);
        // deadline is inserted verbatim. Whatever format the caller passes is what the user sees.
        msg.setText("A report has been filed against content sent from your device and verified by moderators.\n\nYou have 1x24 hours (until " + deadline + ") to delete the reported content from your conversation. Failure to comply will escalate this case to the Administrator for final review, which may result in permanent account termination.\n\nIf you believe this is an error, you may submit an appeal to human moderators.");
        msg.setTextSize(13);
        msg.setGravity(Gravity.CENTER_HORIZONTAL);
        msg.setTextColor(ThemeHelper.getDialogBodyTextColor(isDark));

        LinearLayout.LayoutParams msgParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        msgParams.topMargin = (int) (10 * density);
        msgParams.bottomMargin = (int) (18 * density);
        msg.setLayoutParams(msgParams);
        root.addView(msg);

        LinearLayout btnRow = new LinearLayout(this);
        btnRow.setOrientation(LinearLayout.HORIZONTAL);
        btnRow.setGravity(Gravity.CENTER);

        int btnWidth = (int) (110 * density);
        int btnHeight = (int) (44 * density);

        Button btnDismiss = new Button(this);
        btnDismiss.setText("I Understand");
        btnDismiss.setTextColor(Color.WHITE);
        btnDismiss.setTextSize(12);
        btnDismiss.setBackground(GlassDialog.get3DBlueButtonDrawable(this, isDark));
        btnDismiss.setOnClickListener(v -> d.dismiss());

        LinearLayout.LayoutParams btnDp = new LinearLayout.LayoutParams(btnWidth, btnHeight);
        btnRow.addView(btnDismiss, btnDp);

        View spacer = new View(this);
        btnRow.addView(spacer, new LinearLayout.LayoutParams((int)(14 * density), 1));

        Button btnAppeal = new Button(this);
        btnAppeal.setText("Appeal");
        btnAppeal.setTextColor(Color.WHITE);
        btnAppeal.setTextSize(12);
        btnAppeal.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        btnAppeal.setBackground(GlassDialog.get3DBlueButtonDrawable(this, isDark));
        btnAppeal.setOnClickListener(v -> {
            // Dismiss this dialog before opening the appeal so the two never stack.
            d.dismiss();
            showAppealTextInputDialog(reportId);
        });
        btnRow.addView(btnAppeal, new LinearLayout.LayoutParams(btnWidth, btnHeight));

        root.addView(btnRow);

        d.setContentView(root);
        if (d.getWindow() != null) {
            d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Set after setContentView so the window keeps this width. It is 90% of the screen
            // width, e.g. 1080 px becomes 972 px.
            d.getWindow().setLayout((int) (getResources().getDisplayMetrics().widthPixels * 0.9), LinearLayout.LayoutParams.WRAP_CONTENT);
        }
        d.show();
    }

    /**
     * Full-screen glass overlay where the reported user types and submits an appeal.
     */
    private void showAppealTextInputDialog(String reportId) {
        // Closes any custom keyboard still attached elsewhere before this dialog creates its own.
        CustomKeyboardManager.closeActiveKeyboard();
        Dialog appealDialog = new Dialog(this);
        appealDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        appealDialog.setCancelable(false);
        appealDialog.setCanceledOnTouchOutside(false);

        boolean isDark = getSharedPreferences("ThemePrefs", MODE_PRIVATE).getBoolean("isDark", false);
        float density = getResources().getDisplayMetrics().density;
        DisplayMetrics dm = getResources().getDisplayMetrics();

        RelativeLayout fullScreenContainer = new RelativeLayout(this);
        fullScreenContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding((int) (20 * density), (int) (22 * density), (int) (20 * density), (int) (22 * density));
        panel.setBackground(AppPanels.getFlatGlass(this, isDark));

        RelativeLayout.LayoutParams panelLp = new RelativeLayout.LayoutParams((int) (dm.widthPixels * 0.9), ViewGroup.LayoutParams.WRAP_CONTENT);
        panelLp.addRule(RelativeLayout.CENTER_IN_PARENT);
        panel.setLayoutParams(panelLp);
        fullScreenContainer.addView(panel);

        TextView title = new TextView(this);
        title.setText("Submit Content Appeal");
        title.setTextSize(16);
        title.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        title.setTextColor(isDark ? Color.WHITE : Color.parseColor("#0F172A"));
        title.setGravity(Gravity.CENTER);
        panel.addView(title);

        final EditText etAppeal = new EditText(this);
        etAppeal.setHint("State your explanation and reasons why the content is not illegal...");
        etAppeal.setTextColor(Color.WHITE);
        etAppeal.setHintTextColor(Color.parseColor("#88FFFFFF"));
        etAppeal.setTextSize(14);
        etAppeal.setSingleLine(false);
        etAppeal.setMaxLines(5);
        etAppeal.setVerticalScrollBarEnabled(true);
        etAppeal.setBackground(AppPanels.getPillInputBg(this, isDark));
        etAppeal.setPadding((int) (18 * density), (int) (10 * density), (int) (18 * density), (int) (10 * density));
        // Starts with the one-line background. The text watcher updates it as the line count
        // changes.
        ChatMediaMenuManager.applyDynamicInputBackground(etAppeal, this, 1);

        // Let the field scroll its own text once it holds more lines than it shows
        etAppeal.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, android.view.MotionEvent event) {
                // Past maxLines (5) the field scrolls its own content. The parent is told not to
                // intercept, so a vertical drag moves the text instead of the container.
                if (etAppeal.getLineCount() > 5) {
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    // ACTION_MASK strips the pointer-index bits, so a multi-touch up still
                    // matches. Interception is handed back on release.
                    if ((event.getAction() & android.view.MotionEvent.ACTION_MASK) == android.view.MotionEvent.ACTION_UP) {
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                    }
                }
                // Returns false so the EditText still handles the event itself, for cursor
                // placement and the scroll.
                return false;
            }
        });
        etAppeal.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                // getLineCount() can be 0 or stale before layout, so 0 is clamped to 1. The
                // background is applied once now and again after the next layout pass through
                // post().
                int lc = etAppeal.getLineCount();
                ChatMediaMenuManager.applyDynamicInputBackground(etAppeal, ChatActivity.this, lc > 0 ? lc : 1);
                etAppeal.post(() -> { int lines = etAppeal.getLineCount(); ChatMediaMenuManager.applyDynamicInputBackground(etAppeal, ChatActivity.this, lines > 0 ? lines : 1); });
            }
        });
        LinearLayout.LayoutParams etLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        etLp.topMargin = (int) (14 * density);
        etLp.bottomMargin = (int) (16 * density);
        etAppeal.setLayoutParams(etLp);
        panel.addView(etAppeal);

        // Disable standard keyboard
        CustomKeyboardManager.disableSystemKeyboard(etAppeal);
        final CustomKeyboardManager appealKeyboard = new CustomKeyboardManager(this);
        appealKeyboard.setStickerAllowed(false); // No stickers in the appeal text
        appealKeyboard.attachToEditText(etAppeal, false);

        LinearLayout btnRow = new LinearLayout(this);
        btnRow.setOrientation(LinearLayout.HORIZONTAL);
        btnRow.setGravity(Gravity.CENTER);

        int btnWidth = (int) (105 * density);
        int btnHeight = (int) (42 * density);

        Button btnCancel = new Button(this);
        btnCancel.setText("Cancel");
        btnCancel.setTextColor(Color.WHITE);
        btnCancel.setTextSize(12);
        btnCancel.setBackground(GlassDialog.get3DBlueButtonDrawable(this, isDark));
        btnCancel.setOnClickListener(v -> {
            appealKeyboard.hideKeyboard();
            appealDialog.dismiss();
        });
        btnRow.addView(btnCancel, new LinearLayout.LayoutParams(btnWidth, btnHeight));

        View spacer = new View(this);
        btnRow.addView(spacer, new LinearLayout.LayoutParams((int)(12 * density), 1));

        Button btnSend = new Button(this);
        btnSend.setText("Submit");
        btnSend.setTextColor(Color.WHITE);
        btnSend.setTextSize(12);
        btnSend.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        btnSend.setBackground(GlassDialog.get3DBlueButtonDrawable(this, isDark));
        btnSend.setOnClickListener(v -> {
            // Whitespace-only input counts as empty. The dialog then stays open with the text
            // kept.
            String appealText = etAppeal.getText().toString().trim();
            if (appealText.isEmpty()) {
                GlassDialog.showTransientInfo(this, "Please enter your appeal statement.");
                return;
            }
            // Hide the keyboard before dismissing so it does not outlive the dialog.
            appealKeyboard.hideKeyboard();
            appealDialog.dismiss();

            new Thread(() -> {
                try {
                    // reportId is sent back unchanged so the server can link the appeal to that
                    // report. reported_dev_id is always this device.
                    String myDevId = DeviceHelper.getDeviceID(this);
                    RequestBody body = SecurityHelper.getSignedFormBodyBuilder(this, myDevId)
                            .add("action", "submit_appeal")
                            .add("reported_dev_id", myDevId)
                            .add("report_id", reportId)
                            .add("appeal_text", appealText)
                            .build();
                    Request req = new Request.Builder().url("https://chatservice.example/p2pchat/submit_report.php").post(body).build();
                    NetworkHelper.getSecureOkHttpClient().newCall(req).enqueue(new okhttp3.Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            runOnUiThread(() -> GlassDialog.showTransientInfo(ChatActivity.this, "Failed to submit appeal."));
                        }
                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            // As with bug reports, any HTTP response is treated as success.
                            response.close();
                            runOnUiThread(() -> GlassDialog.show(ChatActivity.this, "Appeal Submitted", "Your appeal statement has been registered and forwarded to human moderators for comprehensive review.", null, false, true, (yes, in) -> {}));
                        }
                    });
                } catch (Throwable ignored) {}
            }).start();
        });
        btnRow.addView(btnSend, new LinearLayout.LayoutParams(btnWidth, btnHeight));

        panel.addView(btnRow);

        // A tap on the dimmed area outside the panel closes the dialog, even though
        // setCancelable(false) blocks back and the window's outside-touch cancel.
        fullScreenContainer.setOnClickListener(vOutside -> { 
            appealKeyboard.hideKeyboard();
            appealDialog.dismiss(); 
        });
        // The empty listener consumes taps inside the panel, so they never reach the container and
        // close the dialog.
        panel.setOnClickListener(vInside -> {});

        // Covers every dismiss path, including ones that skip the explicit hideKeyboard calls.
        appealDialog.setOnDismissListener(dialog -> appealKeyboard.hideKeyboard());
        appealDialog.setContentView(fullScreenContainer);
        if (appealDialog.getWindow() != null) {
            appealDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            appealDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // Keeps the system IME from appearing when the window gains focus. Input comes only
            // from the custom keyboard.
            appealDialog.getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
        appealDialog.show();
        // Runs after show(). A failure here is swallowed so the dialog still appears.
        try { appealKeyboard.attachToDialog(appealDialog, panel); } catch (Throwable ignored) {}
        // Waits 150 ms before focusing the field and opening the keyboard. The isShowing check
        // skips this if the dialog was closed during the delay.
        etAppeal.postDelayed(() -> { 
            try { 
                if (appealDialog.isShowing()) { 
                    etAppeal.requestFocus(); 
                    appealKeyboard.showKeyboard();
                } 
            } catch (Throwable ignored) {} 
        }, 150);
    }

    /**
     * Moderator verdict shown to the user who filed the report.
     */
    private void showReporterVerdictDialog(String reportId, String verdict, String screenshotB64) {
        // The check is case-insensitive and null-safe. Null, or any value other than "VALID",
        // takes the invalid branch.
        boolean isValid = "VALID".equalsIgnoreCase(verdict);
        Dialog d = new Dialog(this);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setCancelable(false);
        d.setCanceledOnTouchOutside(false);

        boolean isDark = getSharedPreferences("ThemePrefs", MODE_PRIVATE).getBoolean("isDark", false);
        float density = getResources().getDisplayMetrics().density;

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding((int) (22 * density), (int) (24 * density), (int) (22 * density), (int) (24 * density));
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setBackground(AppPanels.getFlatGlass(this, isDark));

        ImageView iv = new ImageView(this);
        LinearLayout.LayoutParams ivLp = new LinearLayout.LayoutParams((int) (70 * density), (int) (70 * density));
        ivLp.bottomMargin = (int) (12 * density);
        iv.setLayoutParams(ivLp);
        iv.setImageDrawable(isValid ? GlassDialog.getCustomProgrammaticInfoIcon(this) : GlassDialog.getCustomRedInfoIcon(this));
        root.addView(iv);

        TextView title = new TextView(this);
        title.setText(isValid ? "Report Validated by Moderator" : "Report Deemed Invalid");
        title.setTextSize(17);
        title.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        title.setTextColor(Color.parseColor(isValid ? "#10B981" : "#EF4444")); // Green or Warning Red
        title.setGravity(Gravity.CENTER);
        root.addView(title);

        TextView msg = new TextView(this);
        String desc = isValid
                ? "Your illegal content report has been reviewed and verified as VALID by evdeDex human moderators.\n\nPlease check if the reported content has been deleted by the user from your conversation. Click 'Verify Deletion Now' to confirm the deletion status."
                : "Your report has been reviewed and determined to be INVALID or insufficient to constitute a violation of our terms.";
        msg.setText(desc);
        msg.setTextSize(13);
        msg.setGravity(Gravity.CENTER_HORIZONTAL);
        msg.setTextColor(ThemeHelper.getDialogBodyTextColor(isDark));

        LinearLayout.LayoutParams msgParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        msgParams.topMargin = (int) (10 * density);
        msgParams.bottomMargin = (int) (12 * density);
        msg.setLayoutParams(msgParams);
        root.addView(msg);

        // Render Base64 screenshot thumb preview for immediate visual check
        if (screenshotB64 != null && !screenshotB64.trim().isEmpty()) {
            try {
                byte[] imgBytes = Base64.decode(screenshotB64.trim(), Base64.NO_WRAP);
                Bitmap bmp = BitmapFactory.decodeByteArray(imgBytes, 0, imgBytes.length);
                if (bmp != null) {
                    TextView tvHint = new TextView(this);
                    tvHint.setText("Click evidence screenshot to view full:");
                    tvHint.setTextSize(11);
                    tvHint.setTextColor(Color.parseColor("#94A3B8"));
                    root.addView(tvHint);

                    ImageView thumbView = new ImageView(this);
                    int thumbW = (int) (160 * density);
                    int thumbH = (int) (100 * density);
                    LinearLayout.LayoutParams thumbLp = new LinearLayout.LayoutParams(thumbW, thumbH);
                    thumbLp.topMargin = (int) (4 * density);
                    thumbLp.bottomMargin = (int) (14 * density);
                    thumbView.setLayoutParams(thumbLp);
                    // The thumbnail box is fixed at 160×100 dp. CENTER_CROP fills it and trims the
                    // overflow.
                    thumbView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    thumbView.setImageBitmap(bmp);

                    GradientDrawable border = new GradientDrawable();
                    border.setShape(GradientDrawable.RECTANGLE);
                    border.setCornerRadius(8 * density);
                    border.setStroke((int)(1.5f * density), Color.parseColor("#0070F3"));
                    thumbView.setBackground(border);
                    // The viewer gets the full decoded bitmap; only the on-screen preview is
                    // cropped.
                    thumbView.setOnClickListener(vClick -> showEvidenceScreenshotMiniPlayer(bmp));
                    root.addView(thumbView);
                }
            } catch (Throwable ignored) {}
        }

        if (isValid) {
            // 1 single button to check if deletion was done
            Button btnVerify = new Button(this);
            btnVerify.setText("Verify Deletion Now");
            btnVerify.setTextColor(Color.WHITE);
            btnVerify.setTextSize(12);
            btnVerify.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
            btnVerify.setBackground(ContactPanelManager.get3DRedCircleDrawable(this)); // Red badge style
            btnVerify.setOnClickListener(v -> {
                // This path does not set the read flag. Only Dismiss records it, so closing
                // through Verify leaves the verdict unread.
                d.dismiss();
                verifyDeletionLocalBinding(reportId);
            });
            LinearLayout.LayoutParams btnLp = new LinearLayout.LayoutParams((int) (180 * density), (int) (44 * density));
            root.addView(btnVerify, btnLp);

            View sp = new View(this);
            // -1 is MATCH_PARENT. This adds a 10 dp gap between the two stacked buttons.
            root.addView(sp, new LinearLayout.LayoutParams(-1, (int)(10 * density)));
        }

        Button btnOk = new Button(this);
        btnOk.setText("Dismiss");
        btnOk.setTextColor(Color.WHITE);
        btnOk.setTextSize(12);
        btnOk.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        btnOk.setBackground(GlassDialog.get3DBlueButtonDrawable(this, isDark));
        btnOk.setOnClickListener(v -> {
            // Mark this verdict as read
            SharedPreferences notifPrefs = getSharedPreferences("ReadModeratorNotifs", MODE_PRIVATE);
            // The flag is keyed per report, so each verdict is tracked on its own. apply() writes
            // asynchronously.
            notifPrefs.edit().putBoolean("verdict_read_" + reportId, true).apply();
            d.dismiss();
        });
        LinearLayout.LayoutParams btnOkLp = new LinearLayout.LayoutParams((int) (140 * density), (int) (44 * density));
        root.addView(btnOk, btnOkLp);

        d.setContentView(root);
        if (d.getWindow() != null) {
            d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Sized after setContentView to 90% of the screen width. The height wraps, so the
            // optional thumbnail can grow the dialog.
            d.getWindow().setLayout((int) (getResources().getDisplayMetrics().widthPixels * 0.9), LinearLayout.LayoutParams.WRAP_CONTENT);
        }
        d.show();
    }
}
