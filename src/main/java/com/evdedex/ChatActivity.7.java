package com.evdedex;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;

public class ChatActivity extends AppCompatActivity {

    private String myDeviceId;
    public String targetId;
    private ImageView ivTargetProfile;

    private LocalRepo localRepo;

    /**
     * One thread serialises header work such as presence refreshes.
     */
    private final java.util.concurrent.ExecutorService headerExecutor = java.util.concurrent.Executors.newSingleThreadExecutor();

    /**
     * When true, presence refreshes keep the avatar border unchanged.
     */
    private boolean isPeerCurrentlyTyping = false;

    // Per-member typing state map for group chats (memberId -> isTyping)
    private final java.util.concurrent.ConcurrentHashMap<String, Boolean> groupTypingPeerStateMap = new java.util.concurrent.ConcurrentHashMap<>();

    // ─────────────────────────────────────────────────────────────────
    // Report deletion verification & feedback binding
    // ─────────────────────────────────────────────────────────────────
    private void verifyDeletionLocalBinding(String reportId) {
        // ReportBindings maps a report id to the local message id it was filed against, stored as
        // a string.
        android.content.SharedPreferences prefs = getSharedPreferences("ReportBindings", MODE_PRIVATE);
        String localMsgIdStr = prefs.getString(reportId, null);
        boolean isDeleted = false;

        // Without a binding the user decides: only YES or NO, trimmed and in any case, sends a
        // verdict; any other reply shows a hint and sends nothing, and a dismissal does nothing.
        if (localMsgIdStr == null) {
            // No local binding for this report. Ask user manually.
            GlassDialog.show(this, "Manual Verification", "We couldn't automatically locate the message in your local database. Has the reported user deleted the illegal content?", "Type YES if deleted, NO if still exists", true, true, (yes, input) -> {
                if (yes && input != null) {
                    if (input.trim().equalsIgnoreCase("YES")) {
                        executeVerificationAction(reportId, true);
                    } else if (input.trim().equalsIgnoreCase("NO")) {
                        executeVerificationAction(reportId, false);
                    } else {
                        GlassDialog.showTransientInfo(this, "Invalid input. Type YES or NO.");
                    }
                }
            });
            return;
        }

        // Check database
        boolean isStillPresent = false;
        try {
            // The stored id must parse as a long; the message counts as deleted once the
            // repository no longer finds it.
            long msgId = Long.parseLong(localMsgIdStr);
            isStillPresent = localRepo.isMessageExistsById(msgId);
        } catch (Exception ignored) {
        }

        if (!isStillPresent) {
            isDeleted = true;
        }

        executeVerificationAction(reportId, isDeleted);
    }

    private void executeVerificationAction(String reportId, boolean isDeleted) {
        // The verdict travels as the action name: deleted resolves the report, still present
        // escalates it.
        String action = isDeleted ? "resolve_report" : "escalate_report";
        GlassDialog.showTransientInfo(this, "Verifying deletion status...");

        new Thread(() -> {
            try {
                String uid = DeviceHelper.getDeviceID(this);
                okhttp3.RequestBody body = SecurityHelper.getSignedFormBodyBuilder(this, uid)
                        .add("action", action)
                        .add("report_id", reportId)
                        .build();

                okhttp3.Request req = new okhttp3.Request.Builder()
                        .url("https://chat-backend.example/p2pchat/submit_report.php")
                        .post(body)
                        .build();

                okhttp3.Response res = NetworkHelper.getSecureOkHttpClient().newCall(req).execute();
                // The verdict is marked read only after the call returns without throwing; a
                // network error leaves it unread.
                res.close();

                // Mark verdict read
                getSharedPreferences("ReadModeratorNotifs", MODE_PRIVATE).edit().putBoolean("verdict_read_" + reportId, true).apply();

                runOnUiThread(() -> {
                    if (isDeleted) {
                        GlassDialog.show(this, "Case Resolved", "Verification complete. The reported content has been successfully deleted from your device. The case is now closed.", null, false, true, (y, in) -> {
                        });
                    } else {
                        GlassDialog.show(this, "Escalation Sent", "Verification complete. The content is STILL PRESENT on your device. The case has been escalated to the Administrator for final review.", null, false, true, (y, in) -> {
                        });
                    }
                });
            } catch (Throwable e) {
                // Any exception, including one raised while building the signed body, ends up
                // here.
                runOnUiThread(() -> GlassDialog.showTransientInfo(this, "Verification failed due to network error."));
            }
        }).start();
    }

    public void showEvidenceScreenshotMiniPlayer(android.graphics.Bitmap screenshotBmp) {
        // A null bitmap shows nothing.
        if (screenshotBmp == null) return;

        android.app.Dialog viewerDialog = new android.app.Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        // The title feature must be requested before setContentView; Android rejects the request
        // afterwards.
        viewerDialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        viewerDialog.setCancelable(true);

        float density = getResources().getDisplayMetrics().density;
        android.widget.RelativeLayout root = new android.widget.RelativeLayout(this);
        root.setBackgroundColor(android.graphics.Color.parseColor("#E60B0F19")); // 90% dark transparent

        android.widget.ImageView ivFull = new android.widget.ImageView(this);
        android.widget.RelativeLayout.LayoutParams fullLp = new android.widget.RelativeLayout.LayoutParams(
                android.widget.RelativeLayout.LayoutParams.MATCH_PARENT,
                android.widget.RelativeLayout.LayoutParams.MATCH_PARENT
        );
        ivFull.setLayoutParams(fullLp);
        ivFull.setScaleType(android.widget.ImageView.ScaleType.FIT_CENTER);
        ivFull.setImageBitmap(screenshotBmp);
        root.addView(ivFull);

        android.widget.TextView btnClose = new android.widget.TextView(this);
        btnClose.setText("✕ Close");
        btnClose.setTextSize(14.0f);
        btnClose.setTypeface(android.graphics.Typeface.create("sans-serif", android.graphics.Typeface.BOLD));
        btnClose.setTextColor(android.graphics.Color.WHITE);
        btnClose.setBackground(com.evdedex.GlassDialog.get3DBlueButtonDrawable(this, true));
        btnClose.setGravity(android.view.Gravity.CENTER);
        // Padding is converted from dp: at density 2.0, 16dp becomes 32px and 8dp becomes 16px.
        int padH = (int) (16 * density);
        int padV = (int) (8 * density);
        btnClose.setPadding(padH, padV, padH, padV);
        android.widget.RelativeLayout.LayoutParams closeLp = new android.widget.RelativeLayout.LayoutParams(
                android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT,
                android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        closeLp.addRule(android.widget.RelativeLayout.ALIGN_PARENT_TOP);
        closeLp.addRule(android.widget.RelativeLayout.ALIGN_PARENT_RIGHT);
        closeLp.setMargins(0, (int) (24 * density), (int) (20 * density), 0);
        btnClose.setLayoutParams(closeLp);
        btnClose.setOnClickListener(v -> viewerDialog.dismiss());
        root.addView(btnClose);

        viewerDialog.setContentView(root);
        if (viewerDialog.getWindow() != null) {
            viewerDialog.getWindow().setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(android.graphics.Color.BLACK));
        }
        viewerDialog.show();
    }

    private void showBugModeratorResponseDialog(String bugId, String replyText) {
        // String concatenation turns the parsed reply back into plain text before it reaches the
        // dialog.
        GlassDialog.show(this, "Bug Report Response", "<b>Message from evdeDex Developer Team:</b><br><br>" + android.text.Html.fromHtml(replyText), null, false, true, (y, in) -> {
            // The bug reply is marked read only when GlassDialog invokes this callback.
            getSharedPreferences("ReadModeratorNotifs", MODE_PRIVATE).edit().putBoolean("bug_read_" + bugId, true).apply();
        });
    }

    // ─────────────────────────────────────────────────────────────────
    // PERMANENT ACCOUNT BLOCK SCREEN
    // ─────────────────────────────────────────────────────────────────
    public static Drawable getBoldRedCrossIcon(android.content.Context ctx) {
        float density = ctx.getResources().getDisplayMetrics().density;
        return new Drawable() {
            @Override
            public void draw(Canvas canvas) {
                Rect b = getBounds();
                float cx = b.exactCenterX();
                float cy = b.exactCenterY();
                // The radius is half the shorter side minus a 4dp margin, so the circle stays
                // inside the bounds; at 150px bounds and density 2.0, r = 75 - 8 = 67px.
                float r = Math.min(b.width(), b.height()) / 2f - (4.0f * density);
                
                Paint pCircle = new Paint(Paint.ANTI_ALIAS_FLAG);
                pCircle.setColor(Color.parseColor("#EF4444"));
                pCircle.setStyle(Paint.Style.FILL);
                canvas.drawCircle(cx, cy, r, pCircle);
                
                Paint pCross = new Paint(Paint.ANTI_ALIAS_FLAG);
                pCross.setColor(Color.WHITE);
                pCross.setStrokeWidth(4.5f * density);
                pCross.setStrokeCap(Paint.Cap.ROUND);
                pCross.setStyle(Paint.Style.STROKE);
                // The cross arms reach 45% of the radius from the centre, about 30px for r = 67.
                float offset = r * 0.45f;
                canvas.drawLine(cx - offset, cy - offset, cx + offset, cy + offset, pCross);
                canvas.drawLine(cx + offset, cy - offset, cx - offset, cy + offset, pCross);
            }
            // Alpha and colour filters are ignored; the icon always draws in its fixed colours.
            @Override public void setAlpha(int alpha) {}
            @Override public void setColorFilter(android.graphics.ColorFilter cf) {}
            // Translucent because the area outside the circle is left transparent.
            @Override public int getOpacity() { return android.graphics.PixelFormat.TRANSLUCENT; }
        };
    }

    public void showPermanentBlockedScreenAndPurge() {
        // Posted to the UI thread so this can be called from a background thread.
        runOnUiThread(() -> {
            Dialog d = new Dialog(this);
            d.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // Neither Back nor an outside touch closes this dialog; OK is the only way out, and it
            // starts the purge.
            d.setCancelable(false);
            d.setCanceledOnTouchOutside(false);

            boolean isDark = getSharedPreferences("ThemePrefs", MODE_PRIVATE).getBoolean("isDark", false);
            float density = getResources().getDisplayMetrics().density;

            LinearLayout root = new LinearLayout(this);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setPadding((int) (24 * density), (int) (28 * density), (int) (24 * density), (int) (28 * density));
            root.setGravity(Gravity.CENTER_HORIZONTAL);
            root.setBackground(com.evdedex.AppPanels.getFlatGlass(this, isDark));
            
            android.widget.ImageView ivX = new android.widget.ImageView(this);
            LinearLayout.LayoutParams ivLp = new LinearLayout.LayoutParams((int) (75 * density), (int) (75 * density));
            ivLp.bottomMargin = (int) (14 * density);
            ivX.setLayoutParams(ivLp);
            ivX.setImageDrawable(getBoldRedCrossIcon(this));
            root.addView(ivX);

            TextView title = new TextView(this);
            title.setText("Account Permanently Blocked");
            title.setTextSize(18);
            title.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
            title.setTextColor(Color.parseColor("#EF4444"));
            title.setGravity(Gravity.CENTER);
            root.addView(title);

            TextView msg = new TextView(this);
            msg.setText("Your evdeDex account has been permanently blocked due to confirmed severe regulatory violations.\n\nAll account credentials and access have been revoked. You cannot access this application again unless performing a brand new registration.");
            msg.setTextSize(13);
            msg.setGravity(Gravity.CENTER_HORIZONTAL);
            msg.setTextColor(ThemeHelper.getDialogBodyTextColor(isDark));
            LinearLayout.LayoutParams msgParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            msgParams.topMargin = (int) (10 * density);
            msgParams.bottomMargin = (int) (20 * density);
            msg.setLayoutParams(msgParams);
            root.addView(msg);

            Button btnOk = new Button(this);
            btnOk.setText("OK");
            btnOk.setTextColor(Color.WHITE);
            btnOk.setTextSize(13);
            btnOk.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
            GradientDrawable redBtn = new GradientDrawable();
            redBtn.setShape(GradientDrawable.RECTANGLE);
            // A radius far beyond half the 44dp height gives fully rounded ends.
            redBtn.setCornerRadius(1000f);
            redBtn.setColors(new int[]{Color.parseColor("#EF4444"), Color.parseColor("#B91C1C")});
            btnOk.setBackground(redBtn);
            btnOk.setOnClickListener(v -> {
                d.dismiss();
                // Call delete_account.php sequentially
                new Thread(() -> {
                    try {
                        // Runs on a plain thread because execute() blocks; the request goes out
                        // before either local wipe below.
                        String uid = DeviceHelper.getDeviceID(this);
                        okhttp3.RequestBody b = SecurityHelper.getSignedFormBodyBuilder(this, uid)
                                .add("dev_id", uid)
                                .build();
                        okhttp3.Request req = new okhttp3.Request.Builder().url("https://chat-backend.example/p2pchat/delete_account.php").post(b).build();
                        NetworkHelper.getSecureOkHttpClient().newCall(req).execute().close();
                    } catch (Throwable ignored) {}

                    // The server call above swallows every failure, so the local data and crypto
                    // wipe runs whether or not the remote delete succeeded.
                    localRepo.wipeAllData();
                    SecurityHelper.wipeAllCryptoMaterial(this);

                    runOnUiThread(() -> {
                        Intent mainIntent = new Intent(this, MainActivity.class);
                        // CLEAR_TASK with NEW_TASK drops every activity in the task, so Back
                        // cannot return to this chat after the wipe.
                        mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(mainIntent);
                        finish();
                    });
                }).start();
            });
            root.addView(btnOk, new LinearLayout.LayoutParams((int) (140 * density), (int) (44 * density)));

            d.setContentView(root);
            if (d.getWindow() != null) {
                d.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                // The dialog spans 90% of the screen width, e.g. 972px on a 1080px screen.
                d.getWindow().setLayout((int) (getResources().getDisplayMetrics().widthPixels * 0.9), WindowManager.LayoutParams.WRAP_CONTENT);
            }
            d.show();
        });
    }

    private void playActiveIncomingSound() {
        if (isGroupChat()) {
            SoundManager.playGroupChatSound(this);
        } else {
            SoundManager.playNewChatSound(this);
        }
    }

    private Dialog showPersistentOfflineDialog() {
        // Returns null when the activity is closing or show() throws, so callers must handle a
        // null dialog.
        if (isFinishing() || isDestroyed()) return null;

        android.app.Dialog d = new android.app.Dialog(this);
        d.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        // The user cannot dismiss this dialog; the caller holds the returned dialog and must
        // dismiss it.
        d.setCancelable(false);
        d.setCanceledOnTouchOutside(false);

        android.content.SharedPreferences themePrefs = getSharedPreferences("ThemePrefs", MODE_PRIVATE);
        boolean isDark = themePrefs.getBoolean("isDark", false);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        // These sizes are raw pixels, not dp, unlike the other dialogs here.
        layout.setPadding(40, 50, 40, 50);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.setBackground(com.evdedex.AppPanels.getFlatGlass(this, isDark));

        android.widget.ImageView ivLogo = new android.widget.ImageView(this);
        LinearLayout.LayoutParams logoParams = new LinearLayout.LayoutParams(150, 150);
        logoParams.bottomMargin = 25;
        ivLogo.setLayoutParams(logoParams);
        ivLogo.setImageDrawable(GlassDialog.getCustomProgrammaticInfoIcon(this));
        layout.addView(ivLogo);

        TextView title = new TextView(this);
        title.setText("Connection Lost");
        title.setTextSize(18);
        title.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        title.setTextColor(isDark ? Color.WHITE : Color.parseColor("#0F172A"));
        title.setGravity(Gravity.CENTER);
        layout.addView(title);

        TextView msg = new TextView(this);
        msg.setText("No internet connection detected. This application is locked until a secure connection is restored.");
        msg.setTextSize(14);
        msg.setGravity(Gravity.CENTER);
        msg.setTextColor(com.evdedex.ThemeHelper.getDialogBodyTextColor(isDark));
        LinearLayout.LayoutParams msgParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        msgParams.topMargin = 15;
        msg.setLayoutParams(msgParams);
        layout.addView(msg);

        d.setContentView(layout);
        if (d.getWindow() != null) {
            d.getWindow().setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(Color.TRANSPARENT));
            d.getWindow().setLayout((int) (getResources().getDisplayMetrics().widthPixels * 0.85), android.view.WindowManager.LayoutParams.WRAP_CONTENT);
        }
        // show() can throw once the activity window is no longer valid; that case returns null
        // instead of crashing.
        try {
            d.show();
            return d;
        } catch (Exception e) {
            return null;
        }
    }

    public android.app.Dialog showThumbnailProgressDialog() {
        return ChatActionMenuHelper.showThumbnailProgressDialog(this);
    }

    public void showSingleOkMessageInfoDialog(String infoText) {
        ChatActionMenuHelper.showSingleOkMessageInfoDialog(this, infoText);
    }

    public void showChatActionMenuTrayDialog(String infoText, boolean isMineAndRecent, boolean canDelete,
                                                String currentPayload, String msgIdStr, String msgType,
                                                String senderId, String senderDisplayName, String attachPath) {
        // Passes this activity's repository and both ids along with the message details.
        ChatActionMenuHelper.showChatActionMenuTrayDialog(this, localRepo, myDeviceId, targetId,
                infoText, isMineAndRecent, canDelete, currentPayload, msgIdStr, msgType,
                senderId, senderDisplayName, attachPath);
    }

    public String formatLastSeenDate(String dateOrEpochStr) {
        // Every unusable input returns the literal "Offline"; updatePresenceTextOnly compares
        // against that string, so the two must change together.
        if (dateOrEpochStr == null || dateOrEpochStr.trim().isEmpty() || "0".equals(dateOrEpochStr.trim())) {
            return "Offline";
        }
        String clean = dateOrEpochStr.trim();
        
        // Reject raw array payloads and overly long strings
        if (clean.startsWith("[") || clean.contains("|||") || clean.length() > 30) {
            return "Offline";
        }

        if (clean.matches("^[0-9]{10,13}$")) {
            try {
                long epochMs = Long.parseLong(clean);
                // Ten digits are read as epoch seconds and scaled to milliseconds, e.g. 1700000000
                // becomes 1700000000000; 11 to 13 digits are taken as milliseconds already.
                if (clean.length() == 10) epochMs *= 1000L;
                java.text.SimpleDateFormat sdfDest = new java.text.SimpleDateFormat("HH:mm, d MMM yyyy", java.util.Locale.getDefault());
                sdfDest.setTimeZone(java.util.TimeZone.getDefault());
                return sdfDest.format(new java.util.Date(epochMs));
            } catch (Exception ignored) {}
        }
        
        // Text timestamps are read as UTC in "yyyy-MM-dd HH:mm:ss" and shown in the device's time
        // zone; anything that does not parse yields "Offline".
        try {
            java.text.SimpleDateFormat sdfSource = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.US);
            sdfSource.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
            java.util.Date date = sdfSource.parse(clean);
            java.text.SimpleDateFormat sdfDest = new java.text.SimpleDateFormat("HH:mm, d MMM yyyy", java.util.Locale.getDefault());
            sdfDest.setTimeZone(java.util.TimeZone.getDefault());
            return sdfDest.format(date);
        } catch (Exception e) {
            return "Offline";
        }
    }

    private String formatSearchResultTimestamp(String raw) {
        // Null and blank input give an empty string; text that does not parse is returned trimmed
        // but otherwise unchanged.
        if (raw == null) return "";

        String clean = raw.trim();
        if (clean.isEmpty()) return "";

        try {
            // Same rule as formatLastSeenDate: ten digits are seconds, 11 to 13 are milliseconds.
            if (clean.matches("^[0-9]{10,13}$")) {
                long epochMs = Long.parseLong(clean);
                if (clean.length() == 10) {
                    epochMs *= 1000L;
                }

                java.text.SimpleDateFormat out =
                        new java.text.SimpleDateFormat(
                                "dd MMM yyyy, hh:mm:ss",
                                java.util.Locale.US
                        );
                out.setTimeZone(java.util.TimeZone.getDefault());

                return out.format(new java.util.Date(epochMs));
            }

            // Values with fractional seconds after a dot use the .SSS pattern; both patterns are
            // read as UTC.
            java.text.SimpleDateFormat src =
                    new java.text.SimpleDateFormat(
                            clean.contains(".")
                                    ? "yyyy-MM-dd HH:mm:ss.SSS"
                                    : "yyyy-MM-dd HH:mm:ss",
                            java.util.Locale.US
                    );

            src.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));

            java.util.Date date = src.parse(clean);
            if (date == null) return clean;

            java.text.SimpleDateFormat out =
                    new java.text.SimpleDateFormat(
                            "dd MMM yyyy, hh:mm:ss",
                            java.util.Locale.US
                    );
            out.setTimeZone(java.util.TimeZone.getDefault());

            return out.format(date);
        } catch (Throwable ignored) {
            return clean;
        }
    }

    private void updatePresenceTextOnly() {
        // Group chats have no single peer presence to show.
        if (isGroupChat()) return;
        // Runs on the single header thread, so lookups stay off the UI thread and finish in the
        // order they were submitted.
        headerExecutor.submit(() -> {
            boolean isBlocked = isTargetBlocked();

            // Only 1 counts as online; every other value falls through to the last-seen display.
            int isTargetOnline = com.evdedex.AppPanels.getPeerOnlineStatus(targetId);

            String dbStatus = null;
            // Only fetch from DB if NOT blocked AND NOT currently online.
            // If the target is blocked, or if they are online, skip loading the database
            // entirely to prevent unnecessary local DB hits.
            if (!isBlocked && isTargetOnline != 1) {
                java.util.HashMap<String, String> contactInfo = localRepo.getContactById(targetId);
                dbStatus = contactInfo != null ? contactInfo.get("status") : null;
            }

            final String fDbStatus = dbStatus;
            final int fIsTargetOnline = isTargetOnline;
            final boolean fIsBlocked = isBlocked;

            runOnUiThread(() -> {
                // While the peer is typing, this refresh leaves the avatar border as it is; the
                // status text below still updates.
                if (ivTargetProfile != null && !isPeerCurrentlyTyping) {
                    int colorVal;
                    if (fIsBlocked) {
                        colorVal = android.graphics.Color.parseColor("#EF4444");
                    } else if (fIsTargetOnline == 1) {
                        colorVal = android.graphics.Color.parseColor("#10B981");
                    } else {
                        colorVal = android.graphics.Color.parseColor("#4B5563");
                    }
                    ivTargetProfile.setBackground(ThemeHelper.getDynamicGlowingBorder(this, colorVal));
                }

                TextView tvLastSeen = findViewById(R.id.tv_chat_last_seen);
                // Layouts without the last-seen view still get the border update above.
                if (tvLastSeen == null) return;

                // Blocked takes precedence over online, and online over last seen.
                if (fIsBlocked) {
                    tvLastSeen.setTextColor(android.graphics.Color.parseColor("#EF4444"));
                    tvLastSeen.setText("Status: Blocked");
                } else if (fIsTargetOnline == 1) {
                    tvLastSeen.setTextColor(android.graphics.Color.parseColor("#0070F3"));
                    tvLastSeen.setText("Status: Online");
                } else {
                    tvLastSeen.setTextColor(android.graphics.Color.parseColor("#4B5563"));
                    // Filters "0", blank and array-like values before formatting, in line with the
                    // checks inside formatLastSeenDate.
                    if (fDbStatus != null && !fDbStatus.equals("0") && !fDbStatus.trim().isEmpty() && !fDbStatus.startsWith("[")) {
                        String formattedTime = formatLastSeenDate(fDbStatus);
                        if (!"Offline".equalsIgnoreCase(formattedTime)) {
                            tvLastSeen.setText("Last seen: " + formattedTime);
                        } else {
                            tvLastSeen.setText("Last seen: Offline");
                        }
                    } else {
                        tvLastSeen.setText("Last seen: Offline");
                    }
                }
            });
        });
    }

    // ─────────────────────────────────────────────────────────────────
    // PER-MEMBER GROUP TYPING STATE — map getters for adapter binding
    // ─────────────────────────────────────────────────────────────────

    /**
     * Returns true if the given group member (by canonical device ID) is currently typing.
     */
    public boolean isGroupMemberTyping(String memberId) {
        // Null is rejected before normalising; ConcurrentHashMap also refuses null keys.
        if (memberId == null) return false;
        // Lookups use getRawStaticUUID followed by lowercasing and trimming, so writers must store
        // keys in that same form; a missing entry means not typing.
        String clean = getRawStaticUUID(memberId).toLowerCase().trim();
        Boolean val = groupTypingPeerStateMap.get(clean);
        return val != null && val;
    }

}
