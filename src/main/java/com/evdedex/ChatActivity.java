package com.evdedex;

import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.os.FileObserver;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ChatActivity extends AppCompatActivity {

    /**
     * Shared by all instances. Maps each file name variant to its download progress, 1..100.
     */
    public static final ConcurrentHashMap<String, Integer> activeImageDownloads = new ConcurrentHashMap<>();

    private ListView lvHistory;
    private EditText etInput;
    private ImageButton btnSend;
    private ImageButton btnChatAdd;
    private LocalRepo localRepo;
    private ChatHistoryAdapter historyAdapter;
    private String myDeviceId;
    public String targetId, targetName;

    public static boolean isExternalIntentActive = false;

    private View chatRootView;
    private ImageView ivMyProfile;
    private ImageView ivTargetProfile;
    private ChatActivityScrollHelper scrollHelper;

    private View replyAccentBar;
    private TextView tvReplySenderTitle;
    private TextView tvReplyMessagePreview;
    private RelativeLayout layoutReplyPreviewBar;
    private TextView btnCloseReplyPreview;

    /**
     * The runnables below keep rescheduling only while this is non-null.
     */
    public static ChatActivity activeChatActivityInstance = null;
    private long lastHistoryNotifyMs = 0L;

    private CustomKeyboardManager customKeyboard;
    private int lastInputLineCount = 1;
    private boolean hasInputText = false;

    private boolean historyLoadRequested = false;

    private final ArrayList<HashMap<String, String>> chatList = new ArrayList<>();
    private boolean isFirstResume = true;

    private int lastSelectionStart = 0;
    private int lastSelectionEnd = 0;

    private Dialog offlineDialog = null;
    private boolean lastNetworkState = true;

    // =====================================================================
    // EXTERNAL (FORWARD) SELECTION MODE STATE
    // =====================================================================
    private boolean forwardSelectionMode = false;
    /**
     * Keeps selection order and ignores a repeated id.
     */
    private final LinkedHashSet<String> selectedForwardIds = new LinkedHashSet<>();

    private View forwardSelectionBar;
    private TextView tvForwardSelectionCount;

    private long lastIdentityWarnTime = 0;
    private boolean bypassIdentityWarningOnce = false;

    private long lastVolumeDownTime = 0;
    private boolean isVolumeDownPressed = false;

    private FileObserver screenshotFileObserver = null;

    public final ExecutorService sendExecutor = Executors.newFixedThreadPool(2);
    private final ExecutorService mediaSendExecutor = Executors.newFixedThreadPool(2);

    /**
     * Single-thread executors run their tasks one at a time in submission order; each send pool
     * allows two at once.
     */
    private final ExecutorService historyExecutor = Executors.newSingleThreadExecutor();
    private final ExecutorService headerExecutor = Executors.newSingleThreadExecutor();

    private boolean isReplying = false;
    private String replySenderId = "";
    private String replySenderName = "";
    private String replyMsgType = "TEXT";
    private String replySummaryText = "";
    private String replySourceMsgId = "";

    private boolean pendingSendMyPosition = false;

    private ImageView btnGoToTop = null;
    private ImageView btnGoToBottom = null;

    private volatile boolean pendingReplyJump = false;

    private ValueAnimator typingGlowAnimator = null;
    private GradientDrawable typingGlowDrawable = null;

    private final Handler typingSafetyWatchdogHandler = new Handler(Looper.getMainLooper());
    private Runnable typingSafetyWatchdogRunnable = null;
    private boolean isPeerCurrentlyTyping = false;

    private final ConcurrentHashMap<String, Boolean> groupTypingPeerStateMap = new ConcurrentHashMap<>();

    private long lastTypingSignalSentTime = 0L;

    private long lastScrollToBottomMs = 0L;

    private boolean isLocalUserTyping = false;

    private long lastPeriodicCheckTime = 0L;

    private GradientDrawable chatInputDynamicBg = null;

    private boolean keyboardPopupWindowNeedsRestore = false;

    private int autoDestroyDurationSeconds = 0;
    private ImageView autoDestroyIconView = null;

    private ImageView chatSearchIconView = null;

    private TextView btnClearInput = null;

    private boolean isFooterExpanded = false;

    private String stickyMessageId = null;
    private SharedPreferences stickyChatPrefs = null;

    private ImageView ivHeaderSticky = null;
    private ImageView ivHeaderEncryptionIndicator = null;

    private long pendingScrollToMsgId = -1L;

    private final Handler autoDestroyWatcherHandler = new Handler(Looper.getMainLooper());
    private final Runnable autoDestroyWatcherRunnable = new Runnable() {
        @Override
        public void run() {
            if (ChatActivity.activeChatActivityInstance != null && !isFinishing()) {
                // historyExecutor has a single thread, so the cleanup runs in order with other
                // history work. Any Throwable is swallowed inside the task.
                historyExecutor.submit(() -> {
                    boolean hasDestroyedChanges = false;
                    try {
                        // Expired auto-destroy messages are cleaned off the main thread
                        if (localRepo != null && myDeviceId != null) {
                            hasDestroyedChanges = localRepo.cleanExpiredAutoDestroyMessages(myDeviceId);
                        }
                        
                        final boolean fHasChanges = hasDestroyedChanges;
                        runOnUiThread(() -> {
                            // The activity can finish while the cleanup is running; in that case
                            // no reload is done.
                            if (isFinishing() || isDestroyed()) return;
                            if (fHasChanges) {
                                loadChatHistory(false);
                            }
                        });
                    } catch (Throwable ignored) {}
                });
                // The next sweep is posted every 5 s, whatever the background cleanup returned.
                // Once the instance is cleared or the activity is finishing, the loop stops and
                // has to be posted again to resume.
                autoDestroyWatcherHandler.postDelayed(this, 5000L);
            }
        }
    };

    private final BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Screen off ends the session. Media is stopped, a fresh login is forced, session keys
            // are wiped and the app is marked as background. Only after that is the task sent back
            // and the activity finished.
            if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {

                ChatMediaPlayerHelper.closeAndStopPlayer();
                ChatMediaPagerHelper.closeAndStopPager();

                MainActivity.mustForceLoginOnResume = true;
                MainActivity.isAuthenticated = false;

                SecurityHelper.wipeSessionKeysImmediately();

                SyncService.setAppInForeground(false);

                moveTaskToBack(true);
                finish();
            }
        }
    };

    private long lastPokeSentMs = 0L;

    private long lastPresenceRefreshMs = 0L;

    private final Handler livePresenceHandler = new Handler(Looper.getMainLooper());
    private final Runnable livePresenceRunnable = new Runnable() {
        @Override
        public void run() {
            // While the peer is typing, presence is left untouched. The hourly check and the 30 s
            // reschedule below still run.
            if (!isPeerCurrentlyTyping && activeChatActivityInstance != null && !isFinishing()) {
                long tNow = System.currentTimeMillis();
                if (isGroupChat()) {
                    // Group members' presence is refreshed at most every 3 minutes
                    if (targetId != null && localRepo != null && tNow - lastPresenceRefreshMs >= 180000L) {
                        // This stamp starts at 0, so the first tick refreshes at once. The group
                        // and 1:1 paths share it.
                        lastPresenceRefreshMs = tNow;
                        ArrayList<String> members = localRepo.getGroupMembers(targetId);
                        PresenceSyncManager.refreshIdsNow(ChatActivity.this, members, () -> {
                            if (historyAdapter != null) historyAdapter.notifyDataSetChanged();
                        });
                    }
                } else if (targetId != null) {
                    // Peer presence is refreshed at most every 3 minutes; otherwise only the text is updated
                    if (tNow - lastPresenceRefreshMs >= 180000L) {
                        lastPresenceRefreshMs = tNow;
                        PresenceSyncManager.refreshPeerNow(ChatActivity.this, targetId, () -> updatePresenceTextOnly());
                    } else {
                        updatePresenceTextOnly();
                    }
                }
            }
            if (activeChatActivityInstance != null && !isFinishing()) {
                // Hourly moderator notification check
                long now = System.currentTimeMillis();
                // lastPeriodicCheckTime starts at 0, so the first tick runs the check immediately.
                // 3,600,000 ms is one hour.
                if (now - lastPeriodicCheckTime >= 3600000L) {
                    lastPeriodicCheckTime = now;
                    checkModeratorNotifications(false);
                }
                // The runnable is rescheduled only while the instance is set and the activity is
                // not finishing; otherwise the loop ends.
                livePresenceHandler.postDelayed(this, 30000L);
            }
        }
    };

    private final BroadcastReceiver chatReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action is read on the receiving thread. All handling happens on the UI thread
            // and is skipped if the activity is closing by then.
            final String act = intent.getAction();
            if (act == null) return;

            runOnUiThread(() -> {
                if (isFinishing() || isDestroyed()) return;

                if ("CM_ACCOUNT_BLOCKED_PERM".equals(act)) {
                    showPermanentBlockedScreenAndPurge();
                    return;
                }

                // Temporary 3x24 hour suspension
                if ("CM_ACCOUNT_BLOCKED_TEMP".equals(act)) {
                    if (localRepo != null) {
                        // 72 hours is 72 * 3,600,000 = 259,200,000 ms from now. The dialog text
                        // below says "3x24 hours", so the two must stay in step.
                        long suspendUntil = System.currentTimeMillis() + (72L * 3600000L);
                        localRepo.setSelfTempBlocked(suspendUntil, "Account suspended by moderator.");
                    }
                    GlassDialog.show(ChatActivity.this, "Account Suspended",
                            "Your account is currently suspended for 3x24 hours due to compliance review. Messaging and calling features are restricted.",
                            null, false, true, (confirmed, ignored) -> {});
                    updateBlockedUiState();
                    return;
                }

                if ("CM_PROFILE_CHANGED".equals(act)) {
                    updateMyProfileImage();
                    return;
                }

                if ("CM_PRESENCE_UPDATE".equals(act) || "CM_PRESENCE_BULK_UPDATED".equals(act)) {
                    if (isGroupChat()) {
                        if (historyAdapter != null) {
                            historyAdapter.notifyDataSetChanged();
                        }
                    } else if (targetId != null) {
                        if ("CM_PRESENCE_UPDATE".equals(act)) {
                            String pid = intent.getStringExtra("peer_id");
                            boolean online = intent.getBooleanExtra("is_online", true);
                            String normId = "";
                            if (pid != null) {
                                normId = getRawStaticUUID(pid);
                            }
                            String nTarget = getRawStaticUUID(targetId);

                            // Ids are normalized and compared ignoring case. Only an event for
                            // this peer changes its online state, but the presence text is
                            // refreshed for any event.
                            if (pid != null && normId != null && normId.equalsIgnoreCase(nTarget)) {
                                if (online) {
                                    markPeerOnlineLocally();
                                } else {
                                    AppPanels.recordPeerOffline(targetId);
                                }
                            }
                        }
                        updatePresenceTextOnly();
                    }
                    return;
                }

                if ("CM_CHAT_STATUS_UPDATE".equals(act)) {
                    if (targetId != null) {
                        String sid = intent.getStringExtra("sender_id");
                        String normSid = sid != null ? getRawStaticUUID(sid) : "";
                        String nTarget = getRawStaticUUID(targetId);
                        String statusTarget = intent.getStringExtra("target_id");
                        boolean targetMatches = false;
                        // A non-empty target_id decides the match. Without it, only a 1:1 chat can
                        // match on the sender. A broadcast with no sender reloads whatever chat is
                        // open.
                        if (statusTarget != null && !statusTarget.trim().isEmpty()) {
                            targetMatches = getRawStaticUUID(statusTarget).equalsIgnoreCase(nTarget);
                        } else if (!isGroupChat()) {
                            targetMatches = normSid.equalsIgnoreCase(nTarget);
                        }
                        if (normSid.isEmpty() || targetMatches) {
                            reloadHeader();
                            loadChatHistory(false);
                        }
                    }
                    return;
                }

                if ("CM_CONTACTS_UPDATE".equals(act) || "CM_CHAT_TARGET_DELETED".equals(act)) {
                    final String deletedId = intent.getStringExtra("deleted_id");
                    String normTarget = getRawStaticUUID(targetId);
                    String normDeleted = deletedId != null ? getRawStaticUUID(deletedId) : "";

                    boolean isCurrentTargetDeleted = false;
                    // The chat closes when the broadcast names this target as deleted, or when the
                    // group no longer exists or the peer is no longer a friend in the repo.
                    if (!normDeleted.isEmpty() && normDeleted.equalsIgnoreCase(normTarget)) {
                        isCurrentTargetDeleted = true;
                    } else if (isGroupChat()) {
                        if (localRepo.getGroupById(targetId) == null) {
                            isCurrentTargetDeleted = true;
                        }
                    } else {
                        if (!localRepo.isPeerFriend(targetId)) {
                            isCurrentTargetDeleted = true;
                        }
                    }

                    if (isCurrentTargetDeleted) {
                        GlassDialog.showTransientInfo(ChatActivity.this,
                                isGroupChat() ? "This group was deleted." : "This connection was deleted.");
                        finish();
                        return;
                    }

                    updateBlockedUiState();
                    reloadHeader();
                    updateMyProfileImage();
                    return;
                }

                if ("CM_PEER_TYPING".equals(act)) {
                    if (isTargetBlocked()) return;

                    String senderId = intent.getStringExtra("sender_id");
                    String targetGroup = intent.getStringExtra("target_id");
                    boolean isTyping = intent.getBooleanExtra("is_typing", false);

                    boolean isMatchingConversation = false;
                    String normSender = getRawStaticUUID(senderId);
                    String normTarget = getRawStaticUUID(targetId);

                    if (isGroupChat()) {
                        if (targetId != null && targetId.equalsIgnoreCase(targetGroup)) {
                            isMatchingConversation = true;
                        }
                    } else {
                        // Yalnızca 1 Vs 1 sohbette gönderen kişinin hedefimiz (targetId) olduğuna bakılır.
                        if (normSender != null && normSender.equalsIgnoreCase(normTarget)) {
                            isMatchingConversation = true;
                        }
                    }

                    if (isMatchingConversation) {
                        markPeerOnlineLocally();
                        if (isTyping) {
                            startTypingPulsingEffect();
                            // Group typing state is keyed by the normalized sender id, lower-cased
                            // and trimmed. Stopping stores false rather than removing the key.
                            if (isGroupChat()) groupTypingPeerStateMap.put(getRawStaticUUID(senderId).toLowerCase().trim(), true);
                        } else {
                            stopTypingPulsingEffect();
                            if (isGroupChat()) groupTypingPeerStateMap.put(getRawStaticUUID(senderId).toLowerCase().trim(), false);
                        }
                    }
                    return;
                }

                if ("CM_ORIGINAL_IMAGE_CHUNK_RECEIVED".equals(act)) {
                    String originalName = intent.getStringExtra("original_name");
                    int progressPct = intent.getIntExtra("progress_pct", -1);
                    if (progressPct < 0) {
                        int rIdx = intent.getIntExtra("chunk_index", 0);
                        int rTotal = intent.getIntExtra("total_chunks", 1);
                        // Without a percentage the chunk position is used: chunk index 4 of 10
                        // gives (5 / 10) * 100 = 50, and the result is clamped to 1..100. A zero
                        // total makes the float division infinite, which the cast and the clamp
                        // turn into 100.
                        progressPct = Math.min(100, Math.max(1, (int) (((float) (rIdx + 1) / rTotal) * 100)));
                    }
                    
                    String cleanName = ChatImageHelper.getCleanFileName(originalName);
                    String baseClean = cleanName;
                    // Strip stacked original_/compressed_ prefixes
                    while (baseClean.startsWith("original_") || baseClean.startsWith("compressed_")) {
                        if (baseClean.startsWith("original_")) baseClean = baseClean.substring("original_".length());
                        if (baseClean.startsWith("compressed_")) baseClean = baseClean.substring("compressed_".length());
                    }
                    
                    // An explicitly sent percentage is clamped as well, so every stored value lies
                    // in 1..100.
                    int safePct = Math.min(100, Math.max(1, progressPct));
                    // The same progress is stored under the cleaned name, the bare name, both
                    // prefixed forms and the raw name. A row can then find it under whichever of
                    // these names it holds.
                    activeImageDownloads.put(cleanName, safePct);
                    activeImageDownloads.put(baseClean, safePct);
                    activeImageDownloads.put("compressed_" + baseClean, safePct);
                    activeImageDownloads.put("original_" + baseClean, safePct);
                    if (originalName != null) activeImageDownloads.put(originalName, safePct);

                    updateVisibleImageProgress(cleanName, baseClean, safePct);
                    return;
                }

                boolean isIncoming = intent.getBooleanExtra("is_incoming", false);
                boolean isIncomingSaved = intent.getBooleanExtra("incoming_saved", false);
                String senderId = intent.getStringExtra("sender_id");
                String msgType = intent.getStringExtra("msg_type");

                // 🟢 MANUEL ENGEL FİLTRESİ (RECEIVE SIDE ÇATI)
                if (localRepo != null && localRepo.isPeerBlocked(senderId)) {
                    return; // Bloklu kişinin paketleri yok sayılır.
                }

                String normSender = getRawStaticUUID(senderId);
                String normTarget = getRawStaticUUID(targetId);

                boolean isMatchingConversation = false;
                if (isGroupChat()) {
                    // In a group the broadcast belongs here when either sender_id or target_id
                    // equals the group id, ignoring case. Raw ids are compared here, not
                    // normalized ones.
                    if (targetId != null && targetId.equalsIgnoreCase(senderId) || targetId != null && targetId.equalsIgnoreCase(intent.getStringExtra("target_id"))) {
                        isMatchingConversation = true;
                    }
                    if (!isMatchingConversation && normSender != null && !normSender.isEmpty()) {
                        isMatchingConversation = (targetId.equalsIgnoreCase(senderId));
                    }
                } else {
                    if (!normSender.isEmpty() && normSender.equalsIgnoreCase(normTarget)) {
                        isMatchingConversation = true;
                    }
                }

                // Only an incoming message that was already saved and belongs to this chat plays a
                // sound, marks messages read and sends a read receipt.
                if (isIncoming && isIncomingSaved && isMatchingConversation) {
                    stopTypingPulsingEffect();
                    markPeerOnlineLocally();
                    // POKE plays the poke sound instead of the message sound
                    if ("POKE".equalsIgnoreCase(msgType)) {
                        SoundManager.playPokeSound(ChatActivity.this);
                    } else {
                        playActiveIncomingSound();
                    }
                    String myId = DeviceHelper.getDeviceID(ChatActivity.this);
                    List<String> groupReadRefs = null;
                    if (isGroupChat()) {
                        // Refs of up to 100 recent group messages are taken before the messages
                        // are marked read. A group receipt is sent only if at least one ref was
                        // found.
                        groupReadRefs = localRepo.getRecentGroupMessageRefs(targetId, myId, 100);
                    }

                    localRepo.markReceivedMessagesAsRead(targetId, myId);

                    reloadHeader();

                    // Klavye açıkken listeyi baştan yüklemeyip sadece geleni ekler
                    if (customKeyboard != null && customKeyboard.isKeyboardVisible()) {
                        appendLatestIncomingMessage(); // Sadece yeni baloncuğu yerleştir
                    } else {
                        loadChatHistory(true);
                    }

                    // ==========================================
                    // 🟢 ARKA PLANDA KARŞI TARAFA OKUNDU BİLGİSİ GÖNDER.
                    // ==========================================
                    if (isGroupChat()) {
                        final List<String> finalGroupReadRefs = groupReadRefs;
                        // The group id is copied so the receipt thread uses the id from when the
                        // message arrived.
                        final String finalGroupId = targetId;
                        if (finalGroupReadRefs != null && !finalGroupReadRefs.isEmpty()) {
                            new Thread(() -> ChatTransmissionManager.broadcastGroupReadReceipt(getApplicationContext(), localRepo, finalGroupId, finalGroupReadRefs)).start();
                        }
                    } else {
                        new Thread(() -> NetworkHelper.sendReceiptFast(ChatActivity.this, targetId, "SYS_CHAT_READ", "")).start();
                    }

                } else {
                    reloadHeader();
                    // While the keyboard is visible the list is only notified instead of reloaded
                    if (customKeyboard != null && customKeyboard.isKeyboardVisible()) {
                        notifyHistoryChangedThrottled();
                    } else {
                        loadChatHistory(false);
                    }
                }
            });
        }
    };

}
