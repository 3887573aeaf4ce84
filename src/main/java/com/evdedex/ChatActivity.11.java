package com.evdedex;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatActivity extends AppCompatActivity {
    private LocalRepo localRepo;
    public static ChatActivity activeChatActivityInstance = null;
    public static boolean isExternalIntentActive = false;
    private CustomKeyboardManager customKeyboard;
    public String targetId;
    private String myDeviceId;
    private ChatHistoryAdapter historyAdapter;
    private Dialog offlineDialog = null;
    private boolean lastNetworkState = true;
    private long lastIdentityWarnTime = 0L;
    private final ExecutorService historyExecutor = Executors.newSingleThreadExecutor();
    private long lastPeriodicCheckTime = 0L;
    private boolean keyboardPopupWindowNeedsRestore = false;
    private int autoDestroyDurationSeconds = 0;
    private final Handler autoDestroyWatcherHandler = new Handler(Looper.getMainLooper());

    private long lastPresenceRefreshMs = 0L;
    private final Handler livePresenceHandler = new Handler(Looper.getMainLooper());


    /**
     * Polls the moderation endpoint on a background thread and shows its notifications. With
     * isClosing true the activity is leaving, so an ILLEGAL_WARNING becomes a system alert, while
     * verdict and bug replies are skipped until the next resume. CASE_CLOSED is handled the same
     * way in both modes. All failures are swallowed.
     */
    private void checkModeratorNotifications(boolean isClosing) {
        // The request body is signed with the device id, so without one there is nothing to ask
        // for.
        if (myDeviceId == null || myDeviceId.isEmpty()) return;
        new Thread(() -> {
            try {
                RequestBody body = SecurityHelper.getSignedFormBodyBuilder(getApplicationContext(), myDeviceId)
                        .add("action", "check_notifications")
                        .add("dev_id", myDeviceId)
                        .build();
                Request req = new Request.Builder()
                        .url("https://reports.example/p2pchat/submit_report.php")
                        .post(body).build();
                Response res = NetworkHelper.getSecureOkHttpClient().newCall(req).execute();
                if (res.isSuccessful() && res.body() != null) {
                    String resBody = res.body().string();
                    // The body is read into a string before closing, because the response stream
                    // cannot be read after close.
                    res.close();
                    JSONObject root = new JSONObject(resBody);
                    // Status is matched case-insensitively. Any other status leaves all
                    // notifications untouched.
                    if ("SUCCESS".equalsIgnoreCase(root.optString("status"))) {
                        JSONArray notifs = root.optJSONArray("notifications");
                        if (notifs != null && notifs.length() > 0) {
                            SharedPreferences readNotifs = getSharedPreferences("ReadModeratorNotifs", android.content.Context.MODE_PRIVATE);
                            SharedPreferences bindingsPrefs = getSharedPreferences("ReportBindings", android.content.Context.MODE_PRIVATE);
                            for (int i = 0; i < notifs.length(); i++) {
                                JSONObject item = notifs.getJSONObject(i);
                                String type = item.optString("type");
                                if ("ILLEGAL_WARNING".equals(type)) {
                                    String repId = item.optString("report_id");
                                    String deadline = item.optString("deadline_at");
                                    if (isClosing) {
                                        SyncMessageHandler.showVisualAlert(getApplicationContext(), localRepo, "Compliance Warning", "You have pending illegal content to delete before " + deadline, "CHATS", null);
                                    } else {
                                        runOnUiThread(() -> showReportedIllegalWarningDialog(repId, deadline));
                                    }
                                } else if ("REPORT_VERDICT".equals(type)) {
                                    String repId = item.optString("report_id");
                                    String verdict = item.optString("verdict");
                                    String scrB64 = item.optString("screenshot_b64", "");
                                    // Read flags are keyed as "verdict_read_" plus the report id.
                                    // This method only reads them, so the dialog keeps reappearing
                                    // on each resume until something sets the flag.
                                    String readKey = "verdict_read_" + repId;
                                    if (!isClosing && !readNotifs.getBoolean(readKey, false)) {
                                        runOnUiThread(() -> showReporterVerdictDialog(repId, verdict, scrB64));
                                    }
                                } else if ("BUG_RESPONSE".equals(type)) {
                                    String bId = item.optString("bug_id");
                                    String replyText = item.optString("response");
                                    String readKey = "bug_read_" + bId;
                                    if (!isClosing && !readNotifs.getBoolean(readKey, false)) {
                                        runOnUiThread(() -> showBugModeratorResponseDialog(bId, replyText));
                                    }
                                } else if ("CASE_CLOSED".equals(type)) {
                                    String repId = item.optString("report_id");
                                    String role = item.optString("role", "");
                                    // The local report binding is dropped before the dialog, so it
                                    // is gone even if the acknowledgement below never reaches the
                                    // server.
                                    bindingsPrefs.edit().remove(repId).apply();
                                    runOnUiThread(() -> {
                                        String title = "Report Case Closed";
                                        String msg = "The report case (ID: " + repId + ") has been officially closed by evdeDex moderators. Thank you for your cooperation.";
                                        // Closing the dialog reloads the chat history without the
                                        // initial-load path.
                                        GlassDialog.show(this, title, msg, null, false, true, (yes, in) -> loadChatHistory(false));
                                        new Thread(() -> {
                                            try {
                                                // The acknowledgement type is "CASE_CLOSED_" plus
                                                // the role, e.g. role "REPORTER" sends
                                                // "CASE_CLOSED_REPORTER". An empty role sends just
                                                // "CASE_CLOSED_". Failures are ignored.
                                                RequestBody ackBody = SecurityHelper.getSignedFormBodyBuilder(this, myDeviceId)
                                                        .add("action", "ack_notification")
                                                        .add("dev_id", myDeviceId)
                                                        .add("notif_id", repId)
                                                        .add("notif_type", "CASE_CLOSED_" + role)
                                                        .build();
                                                Request ackReq = new Request.Builder()
                                                        .url("https://reports.example/p2pchat/submit_report.php")
                                                        .post(ackBody).build();
                                                NetworkHelper.getSecureOkHttpClient().newCall(ackReq).execute().close();
                                            } catch (Exception ignored) {}
                                        }).start();
                                    });
                                }
                            }
                        }
                    }
                } else if (res != null) {
                    res.close();
                }
            } catch (Throwable ignored) {}
        }).start();
    }

    private boolean historyLoadRequested = false;

    private boolean isFirstResume = true;

    @Override
    protected void onResume() {
        super.onResume();
        activeChatActivityInstance = this;

        // Never restore chat surfaces while the vault is locked or re-authentication is pending.
        if (AntiTamperManager.isVaultLocked(this)) {
            SecurityHelper.wipeSessionKeysImmediately();
            finish();
            return;
        }
        // Being registered but not authenticated means the session was dropped. The next resume of
        // the main screen must ask for login.
        if (!com.evdedex.MainActivity.isAuthenticated && DeviceHelper.isRegisteredLocally(this)) {
            com.evdedex.MainActivity.mustForceLoginOnResume = true;
            SecurityHelper.wipeSessionKeysImmediately();
            finish();
            return;
        }

        // Mark this peer as the active chat and the app as foreground for SyncService
        SyncService.activeChatPeerId = targetId;
        SyncService.setAppInForeground(true);
        SyncService.notifyUserInteraction();
        isFirstResume = true;

        isExternalIntentActive = false;

        // Restore keyboard window popup if it was open
        if (customKeyboard != null && keyboardPopupWindowNeedsRestore) {
            // The flag is cleared before posting, so a pause and resume pair restores the keyboard
            // at most once.
            keyboardPopupWindowNeedsRestore = false;
            View decor = getWindow() != null ? getWindow().getDecorView() : null;
            Runnable restoreKb = () -> {
                if (customKeyboard != null) customKeyboard.showKeyboard();
            };
            if (decor != null) {
                // Delayed 220 ms so the window is laid out before the keyboard popup is shown
                // again.
                decor.postDelayed(restoreKb, 220L);
            } else {
                runOnUiThread(restoreKb);
            }
        }

        // Apply the chat background image
        ImageView chatBgView = findViewById(R.id.chat_bg_view);
        if (chatBgView != null) {
            ThemeHelper.loadBackgroundImage(this, chatBgView);
        }

        updateBlockedUiState();

        // Refresh peer or group presence.
        if (targetId != null) {
            lastPresenceRefreshMs = System.currentTimeMillis();
            if (isGroupChat()) {
                ArrayList<String> members = localRepo != null ? localRepo.getGroupMembers(targetId) : null;
                PresenceSyncManager.refreshIdsNow(this, members, () -> {
                    if (historyAdapter != null) historyAdapter.notifyDataSetChanged();
                    // Retry delivery of pending chats
                    SyncRelayManager.forceAttemptDeliverPendingChats(getApplicationContext(), localRepo);
                });
            } else {
                PresenceSyncManager.refreshPeerNow(this, targetId, () -> {
                    updatePresenceTextOnly();
                    // Retry delivery of pending chats
                    SyncRelayManager.forceAttemptDeliverPendingChats(getApplicationContext(), localRepo);
                });
            }
        }

        startScreenshotFileObserver();

        // Warn about a changed peer identity key, at most once every two minutes.
        try {
            if (!isGroupChat() && localRepo != null && targetId != null && localRepo.isPeerIdentityChanged(targetId)) {
                long nowWarn = System.currentTimeMillis();
                // 120000 ms is two minutes. The timestamp lives on this instance, so a newly
                // created chat screen warns at once.
                if (nowWarn - lastIdentityWarnTime > 120000L) {
                    lastIdentityWarnTime = nowWarn;
                    String safetyCode = SecurityHelper.getSafetyCodeForPeer(this, targetId);
                    String msg = "<b><font color='#EF4444'>This peer's security key has changed.</font></b><br/>"
                            + "Their identity key differs from before. Verify the security code via a trusted channel before sharing sensitive info.<br/><br/>"
                            + (safetyCode == null || safetyCode.trim().isEmpty() ? "Security code unavailable." : safetyCode.replace("\n", "<br/>"))
                            + "<br/><br/>Use <b>Message Actions &gt; View Security Code</b> to verify and acknowledge.";
                    GlassDialog.show(this,
                            "Security Key Changed",
                            msg,
                            null,
                            false,
                            true,
                            null);
                }
            }
        } catch (Throwable ignored) {}

        // Mark received messages as read locally; read receipts are sent further below.
        String myId = DeviceHelper.getDeviceID(this);
        boolean hadUnreadIncoming = false;
        // Captured before markReceivedMessagesAsRead below clears the unread state. Otherwise no
        // read receipt would ever be sent.
        if (!isGroupChat() && targetId != null && localRepo.hasUnreadMessagesFromPeer(targetId, myId)) {
            hadUnreadIncoming = true;
        }
        List<String> groupReadRefs = null;
        if (isGroupChat()) {
            // Up to 100 recent group message refs are taken before marking, for the group read
            // receipt below.
            groupReadRefs = localRepo.getRecentGroupMessageRefs(targetId, myId, 100);
        }
        localRepo.markReceivedMessagesAsRead(targetId, myId);

        // Clear the unread indicator on the dashboard immediately
        if (com.evdedex.MainActivity.activeMainActivityInstance != null) {
            // Recomputed after marking, so the dashboard badge reflects this chat as read.
            com.evdedex.MainActivity.hasUnseenChats = localRepo.hasAnyUnreadPersonalChatsLocal(myId);
            com.evdedex.MainActivity.activeMainActivityInstance.calculateSidebarBadgeCounts();
            ChatPanelManager.renderConversations(com.evdedex.MainActivity.activeMainActivityInstance, localRepo);
        }

        historyExecutor.submit(() -> {
            try {
                if (localRepo != null && myDeviceId != null) {
                    // Runs on the single history thread, one task at a time, off the UI thread.
                    localRepo.cleanExpiredAutoDestroyMessages(myDeviceId);
                }
            } catch (Throwable ignored) {}
        });

        if (!historyLoadRequested) {
            loadChatHistory(true);
        }
        reloadHeader();
        updateMyProfileImage();

        // Cancel this chat's notification
        NotificationManager nm = (NotificationManager) getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        if (nm != null && targetId != null) {
            // The notification id is the peer id's hashCode, so it must match the id used when the
            // chat notification was posted.
            nm.cancel(targetId.hashCode());
        }
        
        // Send read receipt
        if (isGroupChat()) {
            final List<String> finalGroupReadRefs = groupReadRefs;
            if (finalGroupReadRefs != null && !finalGroupReadRefs.isEmpty()) {
                final String finalGroupId = targetId;
                new Thread(() -> ChatTransmissionManager.broadcastGroupReadReceipt(getApplicationContext(), localRepo, finalGroupId, finalGroupReadRefs)).start();
            }
        } else if (hadUnreadIncoming && !isTargetBlocked()) {
            new Thread(() -> NetworkHelper.sendReceiptFast(ChatActivity.this, targetId, "SYS_CHAT_READ", "")).start();
        }

        // Removing first keeps repeated resumes from stacking several presence loops on the same
        // handler.
        livePresenceHandler.removeCallbacks(livePresenceRunnable);
        livePresenceHandler.post(livePresenceRunnable);

        autoDestroyWatcherHandler.removeCallbacks(autoDestroyWatcherRunnable);
        // The first auto-destroy check runs 5 s after resume.
        autoDestroyWatcherHandler.postDelayed(autoDestroyWatcherRunnable, 5000L);

        lastPeriodicCheckTime = System.currentTimeMillis();
        checkModeratorNotifications(false);

        // Start actively observing real-time connectivity changes for as long as this chat view is active
        IntentFilter connFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
        // Registered on every resume and unregistered in onPause, so the receiver is only active
        // while the chat is in the foreground.
        ContextCompat.registerReceiver(ChatActivity.this, connectivityReceiver, connFilter, ContextCompat.RECEIVER_EXPORTED);
        
        // Re-sync the current network state once upon resume and show dialog if offline
        lastNetworkState = NetworkHelper.isNetworkAvailable(ChatActivity.this);
        if (!lastNetworkState) {
            offlineDialog = showPersistentOfflineDialog();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Recorded before hiding, because hiding makes isKeyboardVisible report false.
        keyboardPopupWindowNeedsRestore = (customKeyboard != null && customKeyboard.isKeyboardVisible());
        // Hide the keyboard before the activity is stopped.
        try {
            if (customKeyboard != null) customKeyboard.hideKeyboard();
            CustomKeyboardManager.closeActiveKeyboard();
        } catch (Throwable ignored) {}
        ChatMediaPlayerHelper.closeAndStopPlayer();
        ChatMediaPagerHelper.closeAndStopPager();
        // Cleared together with the active peer, so incoming messages are no longer treated as
        // seen in this chat.
        activeChatActivityInstance = null;
        SyncService.activeChatPeerId = null;
        autoDestroyWatcherHandler.removeCallbacks(autoDestroyWatcherRunnable);

        dispatchTypingSignal(false);
        stopTypingPulsingEffect();

        // Any auto-destroy duration in effect is reset whenever the chat leaves the foreground.
        if (autoDestroyDurationSeconds > 0) {
            setAutoDestroyDurationSeconds(0);
        }

        stopScreenshotFileObserver();
        livePresenceHandler.removeCallbacks(livePresenceRunnable);
        ChatMediaMenuManager.hideEmojiPanel(this);
        try {
            // unregisterReceiver throws when the receiver is not registered, e.g. if onResume
            // returned early.
            unregisterReceiver(connectivityReceiver);
        } catch (Exception ignored) {}

        if (offlineDialog != null && offlineDialog.isShowing()) {
            try { offlineDialog.dismiss(); } catch (Exception ignored) {}
            offlineDialog = null;
        }
        // Runs in closing mode: only compliance warnings are surfaced, as system alerts.
        checkModeratorNotifications(true);

        // Detect an active call or an open media canvas
        boolean isCallActive = P2PVideoCallManager.getActiveVideoCallInstance() != null ||
                               P2PVoiceCallManager.getActiveCallInstance() != null ||
                               VoiceCallActivity.activeVoiceActivityInstance != null ||
                               VideoCallActivity.activeVideoActivityInstance != null;
        boolean isCanvasActive = ChatPhotoCanvasManager.isPhotoCanvasOpen() || ChatVideoCanvasManager.isVideoCanvasOpen();

        if (isFinishing()) {
            // isSwitchingActivity makes onDestroy skip the key wipe, and no login is forced for a
            // deliberate close.
            com.evdedex.MainActivity.isSwitchingActivity = true;
            com.evdedex.MainActivity.mustForceLoginOnResume = false;
        } else if (!isExternalIntentActive && !isCallActive && !isCanvasActive && !com.evdedex.MainActivity.isRequestingPermission) {
            // Sent to the background: wipe the session keys from RAM and require login on return.
            com.evdedex.MainActivity.mustForceLoginOnResume = true;
            com.evdedex.MainActivity.isAuthenticated = false;
            SecurityHelper.wipeSessionKeysImmediately();

            SyncService.setAppInForeground(false);
            // Fully minimize the ChatActivity window directly without clearing chat or history
            moveTaskToBack(true);
            // finish runs after moveTaskToBack, so returning to the app goes through login rather
            // than back into this chat.
            finish();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        ChatMediaPlayerHelper.closeAndStopPlayer();
        ChatMediaPagerHelper.closeAndStopPager();
        autoDestroyWatcherHandler.removeCallbacks(autoDestroyWatcherRunnable);

        // Detect an active call or an open media canvas
        boolean isCallActive = P2PVideoCallManager.getActiveVideoCallInstance() != null ||
                               P2PVoiceCallManager.getActiveCallInstance() != null ||
                               VoiceCallActivity.activeVoiceActivityInstance != null ||
                               VideoCallActivity.activeVideoActivityInstance != null;
        boolean isCanvasActive = ChatPhotoCanvasManager.isPhotoCanvasOpen() || ChatVideoCanvasManager.isVideoCanvasOpen();

        // Same decision as in onPause, taken again with the call, canvas and permission state as
        // it stands at stop time.
        if (isFinishing()) {
            com.evdedex.MainActivity.isSwitchingActivity = true;
            com.evdedex.MainActivity.mustForceLoginOnResume = false;
        } else if (!isExternalIntentActive && !isCallActive && !isCanvasActive && !com.evdedex.MainActivity.isRequestingPermission) {
            // Sent to the background: wipe the session keys from RAM and require login on return.
            com.evdedex.MainActivity.mustForceLoginOnResume = true;
            com.evdedex.MainActivity.isAuthenticated = false;
            SecurityHelper.wipeSessionKeysImmediately();

            SyncService.setAppInForeground(false);
            // Fully minimize the ChatActivity window directly without clearing chat or history
            moveTaskToBack(true);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        ChatMediaPlayerHelper.closeAndStopPlayer();
        ChatMediaPagerHelper.closeAndStopPager();
        autoDestroyWatcherHandler.removeCallbacks(autoDestroyWatcherRunnable);

        ChatVideoCanvasManager.closeVideoCanvas(this);
        ChatPhotoCanvasManager.closePhotoCanvas(this);
        
        stopTypingPulsingEffect();
        dispatchTypingSignal(false);
        ChatMediaMenuManager.hideEmojiPanel(this);
        try {
            if (customKeyboard != null) customKeyboard.hideKeyboard();
            CustomKeyboardManager.closeActiveKeyboard();
        } catch (Throwable ignored) {}

        // Clear recent stickers cache from memory immediately after window destroyed
        com.evdedex.CustomKeyboardManager.clearSessionStickerCache();

        // Wipe the session keys from memory when the chat is destroyed,
        // unless we are intentionally switching activities
        if (!com.evdedex.MainActivity.isSwitchingActivity) {
            SecurityHelper.wipeSessionKeysImmediately();
        }

        try {
            // Wrapped because unregisterReceiver throws when the receiver is not currently
            // registered.
            unregisterReceiver(chatReceiver);
        } catch (Exception ignored) {}

        try {
            unregisterReceiver(screenOffReceiver);
        } catch (Exception ignored) {}

        // Called last, so all cleanup above runs while the activity is still intact.
        super.onDestroy();
    }

}
