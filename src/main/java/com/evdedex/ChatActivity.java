/*
 * Runs one chat screen for a peer or a GRP_ group. onCreate resolves the target from the launch
 * intent, wraps the input with overlay icons, and binds the keyboard and receivers; onResume marks
 * messages read, sends receipts and starts the 30-second presence and 5-second auto-destroy loops.
 * Text sends save a row through LocalRepo on a one-thread executor, redraw the list, then pass the
 * row to ChatTransmissionManager, while history and header reads run on their own executors and
 * post results to the UI thread. Leaving the app without a call, canvas, permission prompt or
 * external intent wipes session keys and finishes the screen.
 */
package com.evdedex;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.FileObserver;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import okhttp3.Call;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Chat activity for one-on-one and group messaging.
 * Chat screen for one conversation. It resolves the peer from the launch intent, builds the input
 * row with its overlay icons, binds the custom keyboard, and wires sending, calling and history
 * interaction.
 */
public class ChatActivity extends AppCompatActivity {

    /**
     * Download progress per file name, as a percent from 1 to 100. The
     * CM_ORIGINAL_IMAGE_CHUNK_RECEIVED branch of chatReceiver writes it under several name
     * variants of one file, so a row can look it up by its bare, original_ or compressed_ name.
     * The map is static and concurrent, so it outlives this screen and can be read from other
     * threads; nothing in this class removes entries.
     */
    public static final ConcurrentHashMap<String, Integer> activeImageDownloads = new ConcurrentHashMap<>();

    private ListView lvHistory;
    private EditText etInput;
    private ImageButton btnSend;
    private ImageButton btnChatAdd;
    /**
     * Assigned in onCreate from LocalRepo.getInstance and then read by the background tasks here.
     * Many paths call it without a null check, so nothing that sends, loads or refreshes the
     * header may run before that assignment.
     */
    private LocalRepo localRepo;
    private ChatHistoryAdapter historyAdapter;
    private String myDeviceId;
    /**
     * targetId is the conversation id returned by LocalRepo.resolveConversationPeerId, which need
     * not equal the raw peer_id extra; a GRP_ prefix in any case marks a group (see isGroupChat).
     * targetName falls back to "Chat" when the intent carries no name. Both are public so helper
     * classes that receive this activity can read them.
     */
    public String targetId, targetName;

    /**
     * This is read in onUserLeaveHint to keep the session when leaving for an external intent.
     * Process-wide static flag. It is set to true right before a 1:1 voice or video call is
     * started from this screen.
     */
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
     * Points at this screen only between onResume and onPause. The presence and auto-destroy loops
     * stop rescheduling when they find it null, in addition to the callbacks that onPause removes,
     * so a callback that was already queued also ends the loop.
     */
    public static ChatActivity activeChatActivityInstance = null;
    // The default handler in place before this screen installed its own, and that own handler.
    private Thread.UncaughtExceptionHandler handlerBeforeThisScreen;
    /**
     * The uncaught-exception handler this screen installs in onCreate. onDestroy compares the
     * current default against it and restores handlerBeforeThisScreen only when they are the same
     * object, so a handler installed later by another screen is left in place.
     */
    private Thread.UncaughtExceptionHandler ownUncaughtHandler;
    /**
     * Uptime in milliseconds of the last adapter refresh made by notifyHistoryChangedThrottled,
     * which ignores further calls for 300 ms after it.
     */
    private long lastHistoryNotifyMs = 0L;

    private CustomKeyboardManager customKeyboard;
    /**
     * Line count last passed to applyDynamicInputBackground. The inputBgDebounce runnable compares
     * its own count against this and redraws the input background only when the count changes, so
     * ordinary keystrokes inside one line cost no redraw.
     */
    private int lastInputLineCount = 1;
    /**
     * Whether the input held text after the last edit. The text watcher acts on the transition
     * between empty and non-empty only, so the clear button's margin is recomputed and the button
     * raised once per transition instead of on each keystroke.
     */
    private boolean hasInputText = false;

    /**
     * Set by every loadChatHistory call and not cleared in this class. onResume loads history
     * itself only while it is still false, so the load already queued from onCreate is not
     * repeated on the first resume.
     */
    private boolean historyLoadRequested = false;

    /**
     * UI-thread copy of the rows last loaded, indexed like the ListView positions; item clicks,
     * the sticky lookup, forward selection and progress updates read it by position.
     * loadChatHistory replaces its contents wholesale and appendMessageToVisibleHistory adds to
     * it, both inside runOnUiThread blocks.
     */
    private final ArrayList<HashMap<String, String>> chatList = new ArrayList<>();
    private boolean isFirstResume = true;

    /**
     * The last non-empty selection in etInput, stored with start below end. The key and touch
     * listeners update it only when the selection is non-empty, so the range survives after the
     * selection collapses or focus leaves the field, and the public getters still return it. Both
     * stay 0 until a range is first selected.
     */
    private int lastSelectionStart = 0;
    private int lastSelectionEnd = 0;

    /**
     * The blocking offline dialog while it is shown, otherwise null. connectivityReceiver
     * dismisses and clears it on reconnect, onPause dismisses it, and onResume shows a new one
     * when the network is down at that moment.
     */
    private Dialog offlineDialog = null;
    /**
     * Last connectivity state seen. connectivityReceiver acts only on broadcasts that change it,
     * and onResume resets it from the live network state each time the screen comes back, so the
     * first broadcast after a resume is compared against a fresh value.
     */
    private boolean lastNetworkState = true;

    // =====================================================================
    // EXTERNAL (FORWARD) SELECTION MODE STATE
    // =====================================================================
    private boolean forwardSelectionMode = false;
    /**
     * Ids of messages picked for forwarding. Although the set keeps click order,
     * proceedForwardSelection walks chatList, so messages are forwarded in conversation order:
     * picking the rows at positions 9, 2 and 5 forwards them as 2, 5, 9.
     */
    private final LinkedHashSet<String> selectedForwardIds = new LinkedHashSet<>();

    // Multi-message forward selection UI.
    private View forwardSelectionBar;
    /**
     * Shows "<n> selected" while the selection bar is visible; updateForwardSelectionUI rewrites
     * it after each change to the set.
     */
    private TextView tvForwardSelectionCount;

    /**
     * Wall-clock time of the last key-change dialog shown from onResume. Another is suppressed for
     * 120000 ms after it, so resuming twice within two minutes warns once.
     */
    private long lastIdentityWarnTime = 0;
    // Identity-change safety guard: allows the user to explicitly continue sending
    // (exactly once) after acknowledging the peer key change warning.
    private boolean bypassIdentityWarningOnce = false;

    private long lastVolumeDownTime = 0;
    private boolean isVolumeDownPressed = false;

    /**
     * Watcher on the system screenshots folder, non-null only between startScreenshotFileObserver
     * in onResume and stopScreenshotFileObserver in onPause. The null check at the start of the
     * starter keeps a second resume from creating a second watcher.
     */
    private FileObserver screenshotFileObserver = null;

    /**
     * Background send executor to keep the UI thread non-blocking.
     * One worker thread, so sends run their save-and-broadcast steps one at a time in submission
     * order.
     */
    public final ExecutorService sendExecutor = idleExitingPool(1);
    /**
     * Two workers, so two file sends may run at the same time. It is passed to
     * ChatTransmissionManager for each single file or batch, and onActivityResult also uses it to
     * rotate and re-encode a captured photo away from the UI thread.
     */
    private final ExecutorService mediaSendExecutor = idleExitingPool(2);

    /**
     * Single-thread executors run their tasks one at a time in submission order; the media send
     * pool allows two at once.
     */
    private final ExecutorService historyExecutor = idleExitingPool(1);
    /**
     * Runs header, presence-text and own-avatar reads one at a time, so a slow avatar decode
     * delays the next presence update instead of racing it. Each task posts its view changes back
     * with runOnUiThread, and those posts reach the UI in submission order.
     */
    private final ExecutorService headerExecutor = idleExitingPool(1);

    /**
     * A pool of a fixed size whose threads end after 30 seconds without work, so a closed chat
     * leaves no threads behind, while tasks posted after it closed still run.
     */
    private static ExecutorService idleExitingPool(int threads) {
        // Core and maximum size are equal and the queue is unbounded, so a busy pool queues extra
        // tasks instead of adding threads or rejecting them.
        ThreadPoolExecutor pool = new ThreadPoolExecutor(threads, threads, 30L, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
        // Without this call the 30-second keep-alive would apply to no thread, because it only
        // covers threads above the core size and this pool has none.
        pool.allowCoreThreadTimeOut(true);
        return pool;
    }

    /**
     * Reply state for the next text send. setupReplyPreview fills these fields,
     * getReplyPayloadPrefix turns them into the [REPLY_REF] prefix, and clearReplyPreview resets
     * them after the send or when the bar's close button is tapped. Empty strings and TEXT are the
     * reset values.
     */
    private boolean isReplying = false;
    private String replySenderId = "";
    private String replySenderName = "";
    private String replyMsgType = "TEXT";
    private String replySummaryText = "";
    private String replySourceMsgId = "";

    // Set while location permission is being requested for a position send
    private boolean pendingSendMyPosition = false;

    private ImageView btnGoToTop = null;
    private ImageView btnGoToBottom = null;

    /**
     * While true, scrollToBottomDirect does nothing, including the two scroll steps it has already
     * posted, because each step checks the flag again. This keeps an automatic jump to the bottom
     * from undoing a jump to a replied message. volatile makes a write from any thread visible to
     * those posted steps.
     */
    private volatile boolean pendingReplyJump = false;

    private ValueAnimator typingGlowAnimator = null;
    private GradientDrawable typingGlowDrawable = null;

    /**
     * Main-looper handler for the 15-second typing watchdog; resetSafetyWatchdog keeps one pending
     * runnable on it and stopTypingPulsingEffect removes that runnable.
     */
    private final Handler typingSafetyWatchdogHandler = new Handler(Looper.getMainLooper());
    private Runnable typingSafetyWatchdogRunnable = null;
    /**
     * True while the typing glow runs. The presence loop skips its refresh, and reloadHeader and
     * updatePresenceTextOnly leave the profile border alone, so they do not replace the animated
     * ring with a static one.
     */
    private boolean isPeerCurrentlyTyping = false;

    // Per-member typing state map for group chats (memberId -> isTyping)
    private final ConcurrentHashMap<String, Boolean> groupTypingPeerStateMap = new ConcurrentHashMap<>();

    /**
     * Time of the last typing-start signal; dispatchTypingSignal sends at most one start per 4000
     * ms.
     */
    private long lastTypingSignalSentTime = 0L;

    /**
     * Time of the last accepted scrollToBottomDirect call, used for its 250 ms debounce.
     */
    private long lastScrollToBottomMs = 0L;

    /**
     * True after a typing-start was sent and before the matching stop. A stop is sent only while
     * it is true, so the stops requested from clear, send, pause and destroy produce one network
     * message.
     */
    private boolean isLocalUserTyping = false;

    /**
     * Time of the last moderator notification check. onResume resets it when it runs its own
     * check, and the presence loop runs the next check once 3600000 ms have passed since then.
     */
    private long lastPeriodicCheckTime = 0L;

    private GradientDrawable chatInputDynamicBg = null;

    /**
     * Set in onPause when the custom keyboard was open; onResume consumes it and reopens the
     * keyboard 220 ms after the window is back.
     */
    private boolean keyboardPopupWindowNeedsRestore = false;

    // Auto-destroy-on-read duration in seconds.
    private int autoDestroyDurationSeconds = 0; // 0 means OFF
    /**
     * Timer icon overlaid on the input's right edge. It exists only when onCreate wraps the input,
     * shows while the footer is expanded, and opens the duration picker when tapped; its tint
     * shows whether a duration is armed.
     */
    private ImageView autoDestroyIconView = null;

    private ImageView chatSearchIconView = null;

    private TextView btnClearInput = null;

    /**
     * True while a panel has lifted the footer. It decides the clear button margin, the input's
     * end padding and which of the own-profile picture and the timer icon is shown.
     * setFooterExpanded returns early when the value does not change.
     */
    private boolean isFooterExpanded = false;

    /**
     * Id of the pinned message for this conversation, or null. It is kept per target in the
     * StickyChatPrefs file under getStickyChatKey, so it survives restarts until cleared by the
     * user or dropped when a history load no longer contains it.
     */
    private String stickyMessageId = null;
    private SharedPreferences stickyChatPrefs = null;

    private ImageView ivHeaderSticky = null;
    private ImageView ivHeaderEncryptionIndicator = null;

    /**
     * Row id to scroll to after the next history load, or -1 for none. It comes from the
     * target_msg_id launch extra or from a search result, and loadChatHistory consumes it once,
     * resetting it before scheduling the scroll.
     */
    private long pendingScrollToMsgId = -1L;

    private final Handler autoDestroyWatcherHandler = new Handler(Looper.getMainLooper());
    /**
     * Every 5 seconds while this screen is active, deletes expired auto-destroy rows on
     * historyExecutor and reloads the list only when the cleanup reports a change. onResume posts
     * it 5 s after resuming; onPause, onStop and onDestroy remove it.
     */
    private final Runnable autoDestroyWatcherRunnable = new Runnable() {
        @Override
        public void run() {
            // Once the active instance is cleared or the screen is finishing, the runnable neither
            // cleans nor reschedules, which ends the loop until onResume posts it again.
            if (ChatActivity.activeChatActivityInstance != null && !isFinishing()) {
                historyExecutor.submit(() -> {
                    boolean hasDestroyedChanges = false;
                    try {
                        // Expired auto-destroy messages are cleaned off the main thread
                        if (localRepo != null && myDeviceId != null) {
                            // Returns true only when rows were removed, so a quiet tick costs a
                            // query but no redraw.
                            hasDestroyedChanges = localRepo.cleanExpiredAutoDestroyMessages(myDeviceId);
                        }
                        
                        final boolean fHasChanges = hasDestroyedChanges;
                        runOnUiThread(() -> {
                            // The screen may have closed while the cleanup ran on the worker
                            // thread.
                            if (isFinishing() || isDestroyed()) return;
                            if (fHasChanges) {
                                loadChatHistory(false);
                            }
                        });
                    } catch (Throwable ignored) {}
                });
                // The next tick is scheduled right away on the main thread, not after the cleanup
                // completes, so ticks stay 5 s apart however long the cleanup takes, and their
                // cleanups run one after another on historyExecutor.
                autoDestroyWatcherHandler.postDelayed(this, 5000L);
            }
        }
    };

    /**
     * Registered in onCreate and unregistered in onDestroy. When the screen turns off it stops
     * media, marks the session unauthenticated, wipes session keys and leaves, without the call
     * and permission exceptions that onUserLeaveHint and onPause make.
     */
    private final BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {

                ChatMediaPlayerHelper.closeAndStopPlayer();
                ChatMediaPagerHelper.closeAndStopPager();

                // With isAuthenticated false, onResume here finishes the screen for a locally
                // registered device, so coming back into this chat requires logging in again.
                MainActivity.mustForceLoginOnResume = true;
                MainActivity.isAuthenticated = false;

                SecurityHelper.wipeSessionKeysImmediately();

                SyncService.setAppInForeground(false);

                moveTaskToBack(true);
                finish();
            }
        }
    };

    /**
     * Time of the last accepted poke, used for the 2-second debounce. sendPokeMessage resets it to
     * 0 when the identity warning defers the poke, so the confirmed retry is not dropped as a
     * duplicate.
     */
    private long lastPokeSentMs = 0L;

    /**
     * Shared by the peer and group refresh paths. onResume stamps it after starting its own fetch,
     * so the loop's ticks during the next three minutes reuse that result instead of fetching
     * again.
     */
    private long lastPresenceRefreshMs = 0L;

    private final Handler livePresenceHandler = new Handler(Looper.getMainLooper());
    /**
     * Posted at once by onResume and then every 30000 ms while the screen is active. For a peer it
     * fetches presence at most every 180000 ms and otherwise redraws the text from cached status:
     * after a resume, ticks at 0, 30 and up to 150 s only redraw and the tick at 180 s fetches.
     * For a group it refreshes the members' presence and redraws the rows. It also runs the hourly
     * moderator check.
     */
    private final Runnable livePresenceRunnable = new Runnable() {
        @Override
        public void run() {
            // The whole presence step is skipped while the typing glow runs; the moderator check
            // and the rescheduling below still happen.
            if (!isPeerCurrentlyTyping && activeChatActivityInstance != null && !isFinishing()) {
                long tNow = System.currentTimeMillis();
                if (isGroupChat()) {
                    // Group members' presence is refreshed at most every 3 minutes
                    if (targetId != null && localRepo != null && tNow - lastPresenceRefreshMs >= 180000L) {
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
                        // The fetch's callback redraws the text only after the result arrives;
                        // ticks in between redraw from whatever AppPanels already holds.
                        PresenceSyncManager.refreshPeerNow(ChatActivity.this, targetId, () -> updatePresenceTextOnly());
                    } else {
                        updatePresenceTextOnly();
                    }
                }
            }
            // Rescheduling depends only on the screen being active and not finishing, so the loop
            // keeps running while the peer types.
            if (activeChatActivityInstance != null && !isFinishing()) {
                // Hourly moderator notification check
                long now = System.currentTimeMillis();
                if (now - lastPeriodicCheckTime >= 3600000L) {
                    lastPeriodicCheckTime = now;
                    checkModeratorNotifications(false);
                }
                // onPause removes this pending callback and onResume removes it before posting
                // again, so at most one copy of the loop is scheduled.
                livePresenceHandler.postDelayed(this, 30000L);
            }
        }
    };

    /**
     * Registered in onCreate as not exported and unregistered in onDestroy. Each branch handles
     * one action family and returns; actions without a branch of their own, such as CM_NEW_MESSAGE
     * and CM_ORIGINAL_IMAGE_RECEIVED, fall through to the message handling at the end.
     */
    private final BroadcastReceiver chatReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String act = intent.getAction();
            if (act == null) return;

            // All handling moves to the UI thread and rechecks finishing there, since the post can
            // run after the screen has closed.
            runOnUiThread(() -> {
                if (isFinishing() || isDestroyed()) return;

                // A permanent block ignores which conversation is open and replaces the screen
                // with the purge dialog.
                if ("CM_ACCOUNT_BLOCKED_PERM".equals(act)) {
                    showPermanentBlockedScreenAndPurge();
                    return;
                }

                // Temporary 3x24 hour suspension
                if ("CM_ACCOUNT_BLOCKED_TEMP".equals(act)) {
                    // Stores a suspension end 72 hours from now, 259200000 ms, in LocalRepo;
                    // updateBlockedUiState then disables the input and the send and add buttons.
                    if (localRepo != null) {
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

                // Groups redraw the rows for either action. For a peer, only a CM_PRESENCE_UPDATE
                // whose peer_id normalizes to the target changes the local online record; the
                // status text is redrawn afterwards for either action, whichever peer it
                // concerned.
                if ("CM_PRESENCE_UPDATE".equals(act) || "CM_PRESENCE_BULK_UPDATED".equals(act)) {
                    if (isGroupChat()) {
                        if (historyAdapter != null) {
                            historyAdapter.notifyDataSetChanged();
                        }
                    } else if (targetId != null) {
                        if ("CM_PRESENCE_UPDATE".equals(act)) {
                            String pid = intent.getStringExtra("peer_id");
                            // A missing is_online extra counts as online.
                            boolean online = intent.getBooleanExtra("is_online", true);
                            String normId = "";
                            if (pid != null) {
                                normId = getRawStaticUUID(pid);
                            }
                            String nTarget = getRawStaticUUID(targetId);

                            // Ids are compared after SecurityHelper normalization and without
                            // regard to case, so two spellings of the same id match.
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

                // Reloads header and history when the status update concerns this chat. An
                // explicit target_id must match the target; without one, a peer chat matches on
                // the sender and a group chat does not match on the sender. A missing sender
                // reloads whatever the target. Example: a group chat receiving a sender but no
                // target_id does not reload.
                if ("CM_CHAT_STATUS_UPDATE".equals(act)) {
                    if (targetId != null) {
                        String sid = intent.getStringExtra("sender_id");
                        String normSid = sid != null ? getRawStaticUUID(sid) : "";
                        String nTarget = getRawStaticUUID(targetId);
                        String statusTarget = intent.getStringExtra("target_id");
                        boolean targetMatches = false;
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

                // Closes the screen when the current target is gone: the deleted_id matches it,
                // or, failing that, the group no longer exists or the peer is no longer a friend.
                // Otherwise it only refreshes block state, header and own avatar. The mute toggle
                // in reloadHeader also sends CM_CONTACTS_UPDATE, so muting runs these checks too.
                if ("CM_CONTACTS_UPDATE".equals(act) || "CM_CHAT_TARGET_DELETED".equals(act)) {
                    final String deletedId = intent.getStringExtra("deleted_id");
                    String normTarget = getRawStaticUUID(targetId);
                    String normDeleted = deletedId != null ? getRawStaticUUID(deletedId) : "";

                    boolean isCurrentTargetDeleted = false;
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

                    // A short notice, worded for a group or a peer, is shown before the screen
                    // finishes.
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

                // Typing from a blocked peer is ignored. A group event matches when target_id
                // equals the group id, and its sender's state is then stored in
                // groupTypingPeerStateMap under the normalized lower-case id; a peer event matches
                // on the normalized sender. Matching events mark the peer online and start or stop
                // the glow.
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
                            if (isGroupChat()) groupTypingPeerStateMap.put(getRawStaticUUID(senderId).toLowerCase().trim(), true);
                        } else {
                            stopTypingPulsingEffect();
                            if (isGroupChat()) groupTypingPeerStateMap.put(getRawStaticUUID(senderId).toLowerCase().trim(), false);
                        }
                    }
                    return;
                }

                // Updates download progress for the image's name variants and the visible rows
                // without reloading history. Without a progress_pct extra the percent is derived
                // from chunk_index and total_chunks: chunk 4 of 10 gives (5/10)*100 = 50, and
                // chunk 0 of 200 gives 0.5, truncated to 0 and raised to 1.
                if ("CM_ORIGINAL_IMAGE_CHUNK_RECEIVED".equals(act)) {
                    String originalName = intent.getStringExtra("original_name");
                    int progressPct = intent.getIntExtra("progress_pct", -1);
                    if (progressPct < 0) {
                        int rIdx = intent.getIntExtra("chunk_index", 0);
                        int rTotal = intent.getIntExtra("total_chunks", 1);
                        progressPct = Math.min(100, Math.max(1, (int) (((float) (rIdx + 1) / rTotal) * 100)));
                    }
                    
                    String cleanName = ChatImageHelper.getCleanFileName(originalName);
                    String baseClean = cleanName;
                    // Strip stacked original_/compressed_ prefixes
                    while (baseClean.startsWith("original_") || baseClean.startsWith("compressed_")) {
                        if (baseClean.startsWith("original_")) baseClean = baseClean.substring("original_".length());
                        if (baseClean.startsWith("compressed_")) baseClean = baseClean.substring("compressed_".length());
                    }
                    
                    // Clamped again because a sent progress_pct is used without a range check
                    // above; 0 becomes 1 and 150 becomes 100.
                    int safePct = Math.min(100, Math.max(1, progressPct));
                    // Keys are the cleaned name, the bare name, its compressed_ and original_
                    // forms and the raw original_name, so a row finds the progress whichever of
                    // these forms it stores.
                    activeImageDownloads.put(cleanName, safePct);
                    activeImageDownloads.put(baseClean, safePct);
                    activeImageDownloads.put("compressed_" + baseClean, safePct);
                    activeImageDownloads.put("original_" + baseClean, safePct);
                    if (originalName != null) activeImageDownloads.put(originalName, safePct);

                    updateVisibleImageProgress(cleanName, baseClean, safePct);
                    return;
                }

                // Message path for CM_NEW_MESSAGE, CM_ORIGINAL_IMAGE_RECEIVED and any other
                // registered action without its own branch above.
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
                // A group message matches when the sender id or the target_id extra equals the
                // group id, ignoring case.
                if (isGroupChat()) {
                    if (targetId != null && targetId.equalsIgnoreCase(senderId) || targetId != null && targetId.equalsIgnoreCase(intent.getStringExtra("target_id"))) {
                        isMatchingConversation = true;
                    }
                    if (!isMatchingConversation && normSender != null && !normSender.isEmpty()) {
                        isMatchingConversation = (targetId.equalsIgnoreCase(senderId));
                    }
                } else {
                    // A peer message matches only when the normalized sender equals the normalized
                    // target; a sender that normalizes to an empty string never matches.
                    if (!normSender.isEmpty() && normSender.equalsIgnoreCase(normTarget)) {
                        isMatchingConversation = true;
                    }
                }

                // Only an incoming message that is already saved and belongs to this chat stops
                // the glow, plays a sound, marks rows read and sends a receipt; everything else
                // refreshes header and list without those effects.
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
                    // The group refs are read before markReceivedMessagesAsRead, the same order
                    // onResume uses.
                    List<String> groupReadRefs = null;
                    if (isGroupChat()) {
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
                        // Group receipts go out only when there are refs to acknowledge; a peer
                        // gets a SYS_CHAT_READ receipt with an empty payload. Both run on plain
                        // threads so this UI handler returns at once.
                        final List<String> finalGroupReadRefs = groupReadRefs;
                        final String finalGroupId = targetId;
                        if (finalGroupReadRefs != null && !finalGroupReadRefs.isEmpty()) {
                            new Thread(() -> ChatTransmissionManager.broadcastGroupReadReceipt(getApplicationContext(), localRepo, finalGroupId, finalGroupReadRefs)).start();
                        }
                    } else {
                        new Thread(() -> NetworkHelper.sendReceiptFast(ChatActivity.this, targetId, "SYS_CHAT_READ", "")).start();
                    }

                } else {
                    // With the keyboard open, the list is only redrawn from the rows it already
                    // holds, so rows not yet in chatList appear with the next full load.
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

    /**
     * Last selection captured from etInput by the key and touch listeners set up in onCreate.
     */
    public int getLastSelectionStart() { return lastSelectionStart; }
    public int getLastSelectionEnd() { return lastSelectionEnd; }
    public boolean isForwardSelectionMode() {
        return forwardSelectionMode;
    }

    public boolean isMessageSelectedForForward(String msgId) {
        return msgId != null && selectedForwardIds.contains(msgId);
    }

    public int getSelectedForwardCount() {
        return selectedForwardIds.size();
    }

    /**
     * Enters forward mode with a fresh selection, seeded with initialMsgId when it is not blank.
     * With a blank id the mode opens with nothing selected and stays open until the user cancels,
     * or picks and then unpicks a message.
     */
    public void startForwardSelection(String initialMsgId) {
        forwardSelectionMode = true;
        selectedForwardIds.clear();

        if (initialMsgId != null && !initialMsgId.trim().isEmpty()) {
            selectedForwardIds.add(initialMsgId);
        }

        updateForwardSelectionUI();

        if (historyAdapter != null) {
            historyAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Adds or removes one id; calls outside forward mode or with a blank id are ignored. Removing
     * the last id leaves the mode, so after a toggle the bar never stays up with nothing selected.
     */
    public void toggleForwardSelection(String msgId) {
        if (!forwardSelectionMode || msgId == null || msgId.trim().isEmpty()) {
            return;
        }

        if (selectedForwardIds.contains(msgId)) {
            selectedForwardIds.remove(msgId);
        } else {
            selectedForwardIds.add(msgId);
        }

        updateForwardSelectionUI();

        if (historyAdapter != null) {
            historyAdapter.notifyDataSetChanged();
        }

        if (selectedForwardIds.isEmpty()) {
            exitForwardSelectionMode();
        }
    }

    /**
     * Leaves forward mode, drops the selection, and through updateForwardSelectionUI restores the
     * input area and, if a reply is pending, the reply bar.
     */
    public void exitForwardSelectionMode() {
        forwardSelectionMode = false;
        selectedForwardIds.clear();

        updateForwardSelectionUI();

        if (historyAdapter != null) {
            historyAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Keeps the views consistent with forward mode: the selection bar and the input area swap
     * visibility, the reply bar hides during the mode and otherwise follows isReplying, and the
     * list's bottom padding makes room for the bar.
     */
    private void updateForwardSelectionUI() {
        if (forwardSelectionBar != null) {
            forwardSelectionBar.setVisibility(forwardSelectionMode ? View.VISIBLE : View.GONE);
        }

        if (tvForwardSelectionCount != null) {
            tvForwardSelectionCount.setText(selectedForwardIds.size() + " selected");
        }

        View inputArea = findViewById(R.id.input_area);

        if (inputArea != null) {
            inputArea.setVisibility(forwardSelectionMode ? View.GONE : View.VISIBLE);
        }

        View replyBar = findViewById(R.id.layout_reply_preview_bar);

        if (replyBar != null) {
            if (forwardSelectionMode) {
                replyBar.setVisibility(View.GONE);
            } else {
                if (isReplying) {
                    replyBar.setVisibility(View.VISIBLE);
                } else {
                    replyBar.setVisibility(View.GONE);
                }
            }
        }

        if (lvHistory != null) {
            int extraBottomPadding = 0;

            // The bar is measured directly because it may not have been laid out yet; before the
            // list's first layout its width is 0, so the screen width is used. Example: a bar
            // measuring 56 px at density 2 gives 56 + 16 = 72 px of bottom padding.
            if (forwardSelectionMode && forwardSelectionBar != null) {
                int widthSpec = View.MeasureSpec.makeMeasureSpec(
                        lvHistory.getWidth() > 0 ? lvHistory.getWidth() : getResources().getDisplayMetrics().widthPixels,
                        View.MeasureSpec.EXACTLY
                );
                int heightSpec = View.MeasureSpec.makeMeasureSpec(
                        0,
                        View.MeasureSpec.UNSPECIFIED
                );

                forwardSelectionBar.measure(widthSpec, heightSpec);
                extraBottomPadding = forwardSelectionBar.getMeasuredHeight() + (int) (8 * getResources().getDisplayMetrics().density);
            }

            lvHistory.setPadding(
                    lvHistory.getPaddingLeft(),
                    lvHistory.getPaddingTop(),
                    lvHistory.getPaddingRight(),
                    extraBottomPadding
            );
            // Rows may draw into the padded area, so they scroll under the bar instead of being
            // cut at its edge.
            lvHistory.setClipToPadding(false);
        }
    }

    /**
     * Collects the selected rows from chatList in list order. Ids no longer in chatList, for
     * example after an auto-destroy reload removed them, are dropped, and if none remain the user
     * is asked to select again.
     */
    private void proceedForwardSelection() {
        if (selectedForwardIds.isEmpty()) {
            GlassDialog.showTransientInfo(this, "Please select at least one message.");
            return;
        }

        ArrayList<HashMap<String, String>> selectedMessages = new ArrayList<>();

        for (HashMap<String, String> msg : chatList) {
            if (msg == null) continue;

            String msgId = msg.get("id");

            if (msgId != null && selectedForwardIds.contains(msgId)) {
                selectedMessages.add(msg);
            }
        }

        if (selectedMessages.isEmpty()) {
            GlassDialog.showTransientInfo(this, "Please select at least one message.");
            return;
        }

        // Forward mode is left as it is here; ChatForwardManager receives the same row maps that
        // chatList holds.
        ChatForwardManager.handleForwardMultipleAction(
                this,
                localRepo,
                myDeviceId,
                selectedMessages
        );
    }

    public void hideCustomKeyboardIfVisible() {
        try {
            if (customKeyboard != null) {
                customKeyboard.hideKeyboard();
            }
        } catch (Throwable ignored) {}
    }

    public int getAutoDestroyDurationSeconds() {
        return autoDestroyDurationSeconds;
    }

    /**
     * Negative values become 0, which means off; the icon tint is then updated on the UI thread.
     */
    public void setAutoDestroyDurationSeconds(int seconds) {
        this.autoDestroyDurationSeconds = Math.max(0, seconds);
        updateAutoDestroyIconState();
    }

    /**
     * Posts to the UI thread so sends running on worker threads can call it; the icon is redrawn
     * with the accent tint while a duration is armed and with the dimmed tint at 0.
     */
    private void updateAutoDestroyIconState() {
        runOnUiThread(() -> {
            if (autoDestroyIconView == null) return;

            int targetColor = autoDestroyDurationSeconds > 0 ?
                    Color.parseColor("#0070F3") :
                    Color.parseColor("#88FFFFFF");

            autoDestroyIconView.setImageDrawable(
                    MediaEditingIcons.getAutoDestroyVectorDrawable(this, targetColor)
            );
        });
    }

    /**
     * Moves the clear button left while the footer is expanded so it sits beside the timer icon:
     * that icon spans 10 to 38 dp from the right edge, so a 46 dp margin leaves an 8 dp gap;
     * collapsed, the margin is 10 dp. At density 3 these are 138 and 30 px. Only RelativeLayout
     * and FrameLayout params are changed; other parent types keep their margin.
     */
    private void updateClearButtonMargin() {
        if (btnClearInput == null) return;

        ViewGroup.LayoutParams clp = btnClearInput.getLayoutParams();
        float d = getResources().getDisplayMetrics().density;

        int targetRightMargin = (int) ((isFooterExpanded ? 46f : 10f) * d);

        if (clp instanceof RelativeLayout.LayoutParams) {
            RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) clp;
            rlp.rightMargin = targetRightMargin;
            btnClearInput.setLayoutParams(rlp);
        } else if (clp instanceof FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) clp;
            flp.rightMargin = targetRightMargin;
            btnClearInput.setLayoutParams(flp);
        }
    }

    /**
     * One preference key per conversation; with a null target the key is just the prefix.
     */
    private String getStickyChatKey() {
        return "sticky_chat_" + (targetId != null ? targetId : "");
    }

    /**
     * Loads the pinned id for this conversation and binds the header pin icon, which scrolls to
     * the pinned message; updateStickyHeaderIcon shows the icon only while an id is set.
     */
    private void initStickyChatState() {
        if (stickyChatPrefs == null) stickyChatPrefs = getSharedPreferences("StickyChatPrefs", Context.MODE_PRIVATE);

        stickyMessageId = stickyChatPrefs.getString(getStickyChatKey(), null);

        ivHeaderSticky = findViewById(R.id.iv_header_sticky_chat);

        if (ivHeaderSticky != null) {
            ivHeaderSticky.setOnClickListener(v -> scrollToStickyMessage());
        }

        updateStickyHeaderIcon();
    }

    /**
     * A blank stored id counts as no pin.
     */
    public boolean hasStickyMessage() {
        return stickyMessageId != null && !stickyMessageId.trim().isEmpty();
    }

    public boolean isStickyMessage(String msgId) {
        return msgId != null && hasStickyMessage() && stickyMessageId.equals(msgId);
    }

    /**
     * Blank ids are ignored. One message per conversation can be pinned, so this replaces any
     * earlier pin; apply writes the preference asynchronously.
     */
    public void setStickyMessage(String msgId) {
        if (msgId == null || msgId.trim().isEmpty()) return;
        if (stickyChatPrefs == null) stickyChatPrefs = getSharedPreferences("StickyChatPrefs", Context.MODE_PRIVATE);

        stickyMessageId = msgId;
        stickyChatPrefs.edit().putString(getStickyChatKey(), stickyMessageId).apply();

        updateStickyHeaderIcon();
        GlassDialog.showTransientInfo(this, "Sticky Chat set");
    }

    /**
     * Removes the pin for this conversation and tells the user; clearStickyMessageIfMatches calls
     * it only when the given id is the pinned one.
     */
    public void clearStickyMessage() {
        if (stickyChatPrefs == null) stickyChatPrefs = getSharedPreferences("StickyChatPrefs", Context.MODE_PRIVATE);

        stickyMessageId = null;
        stickyChatPrefs.edit().remove(getStickyChatKey()).apply();

        updateStickyHeaderIcon();
        GlassDialog.showTransientInfo(this, "Sticky Chat removed");
    }

    public void clearStickyMessageIfMatches(String msgId) {
        if (isStickyMessage(msgId)) clearStickyMessage();
    }

    /**
     * Finds the header icon if it has not been bound yet, shows it only while a pin is set, and
     * syncs the pins on the visible rows, all on the UI thread.
     */
    private void updateStickyHeaderIcon() {
        runOnUiThread(() -> {
            if (ivHeaderSticky == null) ivHeaderSticky = findViewById(R.id.iv_header_sticky_chat);
            if (ivHeaderSticky == null) return;

            ivHeaderSticky.setVisibility(hasStickyMessage() ? View.VISIBLE : View.GONE);
            refreshVisibleStickyPins();
        });
    }

    /**
     * Child i of the ListView shows list position first + i, so with the first visible position at
     * 40, child 3 is chatList row 43. Only on-screen rows are updated here; rows scrolled in later
     * are bound by the adapter.
     */
    private void refreshVisibleStickyPins() {
        if (lvHistory == null) return;

        int first = lvHistory.getFirstVisiblePosition();

        for (int i = 0; i < lvHistory.getChildCount(); i++) {
            View row = lvHistory.getChildAt(i);
            if (row == null) continue;

            int listPos = first + i;
            if (listPos < 0 || listPos >= chatList.size()) continue;

            HashMap<String, String> msg = chatList.get(listPos);
            View pin = row.findViewById(R.id.iv_bubble_sticky_pin);

            if (pin == null) continue;

            boolean sticky = msg != null && isStickyMessage(msg.get("id"));

            pin.setVisibility(sticky ? View.VISIBLE : View.GONE);

            if (sticky) {
                pin.bringToFront();
            }
        }
    }

    /**
     * Drops the pin when the pinned id is not among the freshly loaded rows, for example after the
     * message expired or was deleted, and removes it from the preferences as well.
     */
    private void validateStickyMessage(List<HashMap<String, String>> loaded) {
        if (!hasStickyMessage() || loaded == null) return;

        boolean found = false;

        for (HashMap<String, String> msg : loaded) {
            if (msg != null && stickyMessageId.equals(msg.get("id"))) {
                found = true;
                break;
            }
        }

        if (!found) {
            if (stickyChatPrefs == null) stickyChatPrefs = getSharedPreferences("StickyChatPrefs", Context.MODE_PRIVATE);
            stickyMessageId = null;
            stickyChatPrefs.edit().remove(getStickyChatKey()).apply();
            updateStickyHeaderIcon();
        }
    }

    /**
     * Finds the pinned row by a linear search of chatList; a pin whose row is gone is cleared
     * instead. The selection is set three times, now, on the next frame and on the frame after, so
     * the jump holds through a pending layout pass, and then the bubble flash is attempted.
     */
    public void scrollToStickyMessage() {
        if (!hasStickyMessage() || lvHistory == null) return;

        int targetPosition = -1;

        for (int i = 0; i < chatList.size(); i++) {
            HashMap<String, String> msg = chatList.get(i);

            if (msg != null && stickyMessageId.equals(msg.get("id"))) {
                targetPosition = i;
                break;
            }
        }

        if (targetPosition < 0) {
            clearStickyMessage();
            return;
        }

        final int finalTargetPosition = targetPosition;
        lvHistory.clearFocus();
        lvHistory.setSelection(finalTargetPosition);

        lvHistory.post(() -> {
            lvHistory.setSelection(finalTargetPosition);
            lvHistory.smoothScrollToPosition(finalTargetPosition);

            lvHistory.post(() -> {
                lvHistory.setSelection(finalTargetPosition);
                tryAnimateStickyBubble(finalTargetPosition, 0);
            });
        });
    }

    /**
     * Flashes the row's bubble from 25% to full opacity over 500 ms once the row is on screen. If
     * it is not there yet, it retries every 80 ms, re-selecting the row on attempts 0, 5, 10 and
     * 15; after 20 misses, about 1.6 s, it selects once more and makes a last attempt 120 ms
     * later.
     */
    private void tryAnimateStickyBubble(int targetPosition, int attempt) {
        if (lvHistory == null) return;

        int first = lvHistory.getFirstVisiblePosition();
        int index = targetPosition - first;

        if (index >= 0 && index < lvHistory.getChildCount()) {
            View row = lvHistory.getChildAt(index);

            if (row != null) {
                View bubble = row.findViewById(R.id.chat_bubble_container);

                if (bubble != null) {
                    bubble.animate().cancel();
                    bubble.setAlpha(0.25f);
                    bubble.animate().alpha(1f).setDuration(500).start();
                    return;
                }
            }
        }

        if (attempt >= 20) {
            lvHistory.setSelection(targetPosition);

            lvHistory.postDelayed(() -> {
                lvHistory.setSelection(targetPosition);
                int f = lvHistory.getFirstVisiblePosition();
                int i = targetPosition - f;

                if (i >= 0 && i < lvHistory.getChildCount()) {
                    View row = lvHistory.getChildAt(i);
                    View bubble = row != null ? row.findViewById(R.id.chat_bubble_container) : null;

                    if (bubble != null) {
                        bubble.animate().cancel();
                        bubble.setAlpha(0.25f);
                        bubble.animate().alpha(1f).setDuration(500).start();
                    }
                }
            }, 120);

            return;
        }

        if (attempt % 5 == 0) {
            lvHistory.setSelection(targetPosition);
        }

        lvHistory.postDelayed(() -> tryAnimateStickyBubble(targetPosition, attempt + 1), 80);
    }

    /**
     * Switches the footer between its collapsed and lifted forms on the UI thread: the timer icon
     * replaces the own-profile picture, the clear button moves, and the input's end padding grows
     * from 36 to 78 dp to leave room for the overlay icons. Calls with the current value do
     * nothing.
     */
    public void setFooterExpanded(boolean expanded) {
        runOnUiThread(() -> {
            if (isFooterExpanded == expanded) return;
            isFooterExpanded = expanded;

            float d = getResources().getDisplayMetrics().density;

            if (ivMyProfile != null) {
                ivMyProfile.setVisibility(expanded ? View.GONE : View.VISIBLE);
            }

            if (autoDestroyIconView != null) {
                autoDestroyIconView.setVisibility(expanded ? View.VISIBLE : View.GONE);
            }

            updateClearButtonMargin();

            if (etInput != null) {
                int targetPadEnd = (int) ((expanded ? 78f : 36f) * d);

                etInput.setPadding(
                        etInput.getPaddingLeft(),
                        etInput.getPaddingTop(),
                        targetPadEnd,
                        etInput.getPaddingBottom()
                );
            }
        });
    }

    private String getRawStaticUUID(String hexStr) {
        return SecurityHelper.getRawStaticUUID(hexStr);
    }

    /**
     * Leaves the chat without locking the session: isSwitchingActivity keeps onDestroy from wiping
     * session keys, and the force-login flag is cleared.
     */
    public void handleChatBackNavigation() {
        MainActivity.isSwitchingActivity = true;
        MainActivity.mustForceLoginOnResume = false;

        finish();
    }

    /**
     * Back closes the innermost layer first, in this order: forward selection, any keyboard that
     * intercepts back, this chat's keyboard, the photo canvas, the video canvas and the emoji
     * panel. Only when none of them is open does it leave the chat.
     */
    private void handleBackPressed() {
        if (forwardSelectionMode) {
            exitForwardSelectionMode();
            return;
        }
        if (CustomKeyboardManager.interceptBackOrEscape()) return;

        if (customKeyboard != null && customKeyboard.isKeyboardVisible()) {
            customKeyboard.hideKeyboard();
            return;
        }

        if (ChatPhotoCanvasManager.isPhotoCanvasOpen()) {
            ChatPhotoCanvasManager.handleBackOrEscape(this);
            return;
        }

        if (ChatVideoCanvasManager.isVideoCanvasOpen()) {
            ChatVideoCanvasManager.handleBackOrEscape(this);
            return;
        }

        if (ChatMediaMenuManager.isEmojiPanelShowing()) {
            ChatMediaMenuManager.hideEmojiPanel(this);
            return;
        }

        handleChatBackNavigation();
    }

    /**
     * Back and Escape are consumed on both the down and the up event, so they never reach the
     * framework's own back handling; the action runs once, on an up event that was not cancelled.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();

        if (keyCode == KeyEvent.KEYCODE_ESCAPE ||
                keyCode == KeyEvent.KEYCODE_BACK) {

            if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
                if (CustomKeyboardManager.interceptBackOrEscape()) return true;

                handleBackPressed();
            }

            return true;
        }

        return super.dispatchKeyEvent(event);
    }

    // Leaving the app (outside calls, permission prompts and external intents) locks the session.
    @Override
    protected void onUserLeaveHint() {
        // Media stops on any leave hint. The lock below is skipped while an external intent such
        // as a call started from this screen is active, while either call manager or call activity
        // is live, and during a permission prompt.
        super.onUserLeaveHint();

        ChatMediaPlayerHelper.closeAndStopPlayer();
        ChatMediaPagerHelper.closeAndStopPager();
        boolean isCallActive = P2PVideoCallManager.getActiveVideoCallInstance() != null ||
                P2PVoiceCallManager.getActiveCallInstance() != null ||
                VoiceCallActivity.activeVoiceActivityInstance != null ||
                VideoCallActivity.activeVideoActivityInstance != null;

        if (!isExternalIntentActive && !isCallActive && !MainActivity.isRequestingPermission) {
            MainActivity.mustForceLoginOnResume = true;
            MainActivity.isAuthenticated = false;
            SecurityHelper.wipeSessionKeysImmediately();

            SyncService.setAppInForeground(false);

            moveTaskToBack(true);
            finish();
        }
    }

    /**
     * Registered in onResume and unregistered in onPause. On reconnect it closes the offline
     * dialog, clears network caches, re-registers presence on a worker thread and triggers
     * polling; on loss it shows the blocking dialog unless one is already showing.
     */
    private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isConnected = NetworkHelper.isNetworkAvailable(context);

            if (isConnected != lastNetworkState) {
                lastNetworkState = isConnected;

                if (isConnected) {
                    if (offlineDialog != null) {
                        try {
                            if (offlineDialog.isShowing()) offlineDialog.dismiss();
                        } catch (Exception ignored) {}

                        offlineDialog = null;
                    }

                    NetworkHelper.clearAllCaches();

                    new Thread(() -> NetworkHelper.registerPresence(ChatActivity.this)).start();

                    SyncService.forceTriggerPolling();
                } else {
                    if (offlineDialog == null || !offlineDialog.isShowing()) {
                        offlineDialog = showPersistentOfflineDialog();
                    }
                }
            }
        }
    };

    public ListView getListView() {
        return lvHistory;
    }

    public boolean isReplying() {
        return isReplying;
    }

    public ArrayList<HashMap<String, String>> getChatList() {
        return chatList;
    }

    public String getMyDeviceId() {
        return myDeviceId;
    }

    public LocalRepo getLocalRepo() {
        return localRepo;
    }

    /**
     * Builds a new oval on each call, so callers can resize or tint it without affecting other
     * badges.
     */
    public static Drawable getChatBadgeDrawable(int color) {
        GradientDrawable gd = new GradientDrawable();
        gd.setShape(GradientDrawable.OVAL);
        gd.setColor(color);

        return gd;
    }

    /**
     * Touch routing, in order: open canvases get raw events; a tap outside the footer and keyboard
     * closes the keyboard and still passes through; touches on the forward bar and on the header
     * or footer skip the scroll helper; everything else goes to the scroll helper first, which may
     * consume it.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every touch counts as user activity for SyncService, including those consumed below.
        SyncService.notifyUserInteraction();

        if (ChatPhotoCanvasManager.isPhotoCanvasOpen() ||
                ChatVideoCanvasManager.isVideoCanvasOpen()) {
            return super.dispatchTouchEvent(ev);
        }

        // Only the down event is checked, so a drag that starts on the keyboard and ends outside
        // it does not close it.
        if (ev != null &&
                ev.getActionMasked() == MotionEvent.ACTION_DOWN &&
                customKeyboard != null &&
                customKeyboard.isKeyboardVisible()) {

            View footer = findViewById(R.id.input_area);

            boolean touchedFooter = isTouchInsideView(ev.getRawX(), ev.getRawY(), footer);
            boolean touchedCustomKeyboard = customKeyboard.isTouchInsideKeyboard(ev.getRawX(), ev.getRawY());

            if (!touchedFooter && !touchedCustomKeyboard) {
                hideCustomKeyboardIfVisible();
                return super.dispatchTouchEvent(ev);
            }
        }

        if (ev != null &&
                ev.getActionMasked() == MotionEvent.ACTION_DOWN &&
                forwardSelectionMode &&
                forwardSelectionBar != null &&
                forwardSelectionBar.getVisibility() == View.VISIBLE &&
                isTouchInsideView(ev.getRawX(), ev.getRawY(), forwardSelectionBar)) {
            return super.dispatchTouchEvent(ev);
        }

        if (scrollHelper != null && scrollHelper.isTouchOnHeaderOrFooter(ev.getRawX(), ev.getRawY())) {
            return super.dispatchTouchEvent(ev);
        }

        if (scrollHelper != null && scrollHelper.dispatchTouchEvent(ev, btnGoToTop, btnGoToBottom, lvHistory)) {
            return true;
        }

        return super.dispatchTouchEvent(ev);
    }

    /**
     * Groups are never reported as blocked; a peer is blocked when LocalRepo says so.
     */
    public boolean isTargetBlocked() {
        if (isGroupChat()) return false;
        return localRepo != null && targetId != null && localRepo.isPeerBlocked(targetId);
    }

    /**
     * Reads the block and suspension flags on the calling thread and applies them on the UI
     * thread. Suspension wins over a block for the hint text; either one disables the input, the
     * send button and the add button, and dims both buttons to 40%.
     */
    private void updateBlockedUiState() {
        final boolean blocked = isTargetBlocked();
        final boolean selfSuspended = localRepo != null && localRepo.isSelfTempBlocked();
        runOnUiThread(() -> {
            if (etInput != null) {
                if (selfSuspended) {
                    etInput.setEnabled(false);
                    etInput.setHint("Your account is suspended. Messaging is disabled.");
                } else if (blocked) {
                    etInput.setEnabled(false);
                    etInput.setHint("This peer friend is blocked. Unblock to send messages.");
                } else {
                    etInput.setEnabled(true);
                    etInput.setHint("Type message...");
                }
            }
            if (btnSend != null) {
                boolean enable = !blocked && !selfSuspended;
                btnSend.setEnabled(enable);
                btnSend.setAlpha(enable ? 1.0f : 0.4f);
            }
            if (btnChatAdd != null) {
                boolean enable = !blocked && !selfSuspended;
                btnChatAdd.setEnabled(enable);
                btnChatAdd.setAlpha(enable ? 1.0f : 0.4f);
            }
        });
    }

    /**
     * Uses raw screen coordinates and inclusive edges; null or non-visible views never match.
     */
    private boolean isTouchInsideView(float rawX, float rawY, View v) {
        if (v == null || v.getVisibility() != View.VISIBLE) return false;
        int[] loc = new int[2];
        v.getLocationOnScreen(loc);
        return rawX >= loc[0] && rawX <= loc[0] + v.getWidth() && rawY >= loc[1] && rawY <= loc[1] + v.getHeight();
    }

    /**
     * Raises the footer by the panel height less the content view's bottom padding, which on
     * VANILLA_ICE_CREAM and later holds the system bar inset applied in onCreate, so the footer
     * lands on the panel's top edge. Example: a panel of 800 px with 48 px of padding gives a 752
     * px margin; a panel shorter than the padding gives 0.
     */
    public void liftChatFooterPosition(int panelHeightPx) {
        runOnUiThread(() -> {
            setFooterExpanded(true);
            View bottomWrapper = findViewById(R.id.layout_bottom_wrapper);
            if (bottomWrapper != null) {
                ViewGroup.LayoutParams lp = bottomWrapper.getLayoutParams();
                if (lp instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
                    View contentView = findViewById(android.R.id.content);
                    int contentBottomPadding = contentView != null ? contentView.getPaddingBottom() : 0;
                    int adjustedMargin = Math.max(0, panelHeightPx - contentBottomPadding);
                    mlp.bottomMargin = adjustedMargin;
                    bottomWrapper.setLayoutParams(mlp);
                }
            }
            if (lvHistory != null) scrollToBottomDirect();
        });
    }

    /**
     * Undoes liftChatFooterPosition: the footer collapses and the bottom margin returns to 0.
     */
    public void restoreChatFooterPosition() {
        runOnUiThread(() -> {
            setFooterExpanded(false);
            View bottomWrapper = findViewById(R.id.layout_bottom_wrapper);
            if (bottomWrapper != null) {
                ViewGroup.LayoutParams lp = bottomWrapper.getLayoutParams();
                if (lp instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
                    mlp.bottomMargin = 0;
                    bottomWrapper.setLayoutParams(mlp);
                }
            }
        });
    }

    public void setPendingReplyJump(boolean pending) { pendingReplyJump = pending; }

    public boolean isPendingReplyJump() { return pendingReplyJump; }

    /**
     * Scrolls to the last row twice, on the next frame and again 100 ms later, so rows from a data
     * change that is still being laid out are reached. Calls within 250 ms of an accepted one are
     * dropped: calls at 0 and 100 ms scroll once. Both steps hide the go-to-bottom button and stop
     * if a reply jump is pending.
     */
    public void scrollToBottomDirect() {
        if (lvHistory == null || pendingReplyJump) return;
        final long now = System.currentTimeMillis();
        if (now - lastScrollToBottomMs < 250L) return;
        lastScrollToBottomMs = now;
        lvHistory.post(() -> {
            try {
                if (pendingReplyJump) return;
                int count = lvHistory.getCount();
                if (count > 0) { lvHistory.setSelection(count - 1); hideGoToBottomButton(); }
            } catch (Throwable ignored) {}
        });
        lvHistory.postDelayed(() -> {
            try {
                if (pendingReplyJump) return;
                int count = lvHistory.getCount();
                if (count > 0) { lvHistory.setSelection(count - 1); hideGoToBottomButton(); }
            } catch (Throwable ignored) {}
        }, 100L);
    }

    /**
     * Sets the accessory icons from three facts: text present, keyboard open and input focused.
     * The search icon needs all three to be false, the clear button needs text, and the cursor
     * shows when any of them holds.
     */
    private void updateChatInputAccessoryIcons() {
        if (etInput == null) return;

        CharSequence txtSequence = etInput.getText();
        boolean hasText = txtSequence != null && txtSequence.length() > 0;
        boolean keyboardActive = customKeyboard != null && customKeyboard.isKeyboardVisible();
        boolean inputFocused = etInput.hasFocus();

        // 1. Search icon only shows while the input is empty, unfocused and the keyboard is closed
        if (chatSearchIconView != null) {
            chatSearchIconView.setVisibility(!hasText && !keyboardActive && !inputFocused ? View.VISIBLE : View.GONE);
        }

        // 2. Clear button shows whenever the input has text
        if (btnClearInput != null) {
            if (hasText) {
                updateClearButtonMargin();
                btnClearInput.setVisibility(View.VISIBLE);
                btnClearInput.bringToFront();
            } else {
                btnClearInput.setVisibility(View.GONE);
            }
        }

        etInput.setCursorVisible(keyboardActive || hasText || inputFocused);
    }

    /**
     * Shows a full-screen transparent dialog with a centred panel 92% wide and 50% high. Typing is
     * debounced by 250 ms, each search runs LocalRepo on a new thread, and results apply only if
     * the field still holds the same query. Choosing a result sets pendingScrollToMsgId and
     * reloads history, which then scrolls to that row.
     */
    private void showChatSearchDialog() {
        if (isFinishing()) return;
        // The chat's keyboard is closed first, because the dialog binds a second
        // CustomKeyboardManager to its own search field.
        CustomKeyboardManager.closeActiveKeyboard();
        Dialog dialog = new Dialog(ChatActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        // Outside taps are handled by the container's click listener below, not by the dialog
        // itself.
        dialog.setCanceledOnTouchOutside(false);

        SharedPreferences prefs = getSharedPreferences("ThemePrefs", MODE_PRIVATE);
        final boolean isDark = prefs.getBoolean("isDark", false);
        float density = getResources().getDisplayMetrics().density;
        DisplayMetrics dm = getResources().getDisplayMetrics();

        RelativeLayout fullScreenContainer = new RelativeLayout(ChatActivity.this);
        fullScreenContainer.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));

        LinearLayout root = new LinearLayout(ChatActivity.this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding((int) (16f * density), (int) (16f * density), (int) (16f * density), (int) (16f * density));
        root.setBackground(AppPanels.getFlatGlass(ChatActivity.this, isDark));

        RelativeLayout.LayoutParams panelLp = new RelativeLayout.LayoutParams((int) (dm.widthPixels * 0.92), (int) (dm.heightPixels * 0.50f));
        panelLp.addRule(RelativeLayout.CENTER_IN_PARENT);
        root.setLayoutParams(panelLp);
        fullScreenContainer.addView(root);

        TextView tvTitle = new TextView(ChatActivity.this);
        tvTitle.setText("Search in chat");
        tvTitle.setTextSize(17f);
        tvTitle.setTypeface(Typeface.DEFAULT_BOLD);
        tvTitle.setTextColor(isDark ? Color.WHITE : Color.parseColor("#0F172A"));
        tvTitle.setGravity(Gravity.CENTER);
        root.addView(tvTitle);

        EditText etSearch = new EditText(ChatActivity.this);
        etSearch.setHint("Type keyword...");
        etSearch.setSingleLine(true);
        etSearch.setTextColor(isDark ? Color.WHITE : Color.parseColor("#0F172A"));
        etSearch.setHintTextColor(Color.parseColor("#88FFFFFF"));
        etSearch.setBackground(AppPanels.getPillInputBg(ChatActivity.this, isDark));
        etSearch.setPadding((int) (12f * density), (int) (12f * density), (int) (12f * density), (int) (12f * density));
        LinearLayout.LayoutParams searchLp = new LinearLayout.LayoutParams(-1, -2);
        searchLp.topMargin = (int) (12f * density);
        root.addView(etSearch, searchLp);

        CustomKeyboardManager.disableSystemKeyboard(etSearch);
        CustomKeyboardManager searchKeyboard = new CustomKeyboardManager(ChatActivity.this);
        searchKeyboard.setStickerAllowed(false);
        searchKeyboard.attachToEditText(etSearch, false);

        ArrayList<HashMap<String, String>> results = new ArrayList<>();

        FrameLayout listContainer = new FrameLayout(ChatActivity.this);
        ListView lvResults = new ListView(ChatActivity.this);
        lvResults.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
        
        listContainer.addView(lvResults);

        TextView tvEmpty = new TextView(ChatActivity.this);
        tvEmpty.setText("No messages found.");
        tvEmpty.setTextColor(Color.GRAY);
        tvEmpty.setTextSize(13f);
        tvEmpty.setGravity(Gravity.CENTER);
        tvEmpty.setVisibility(View.GONE);
        FrameLayout.LayoutParams emptyLp = new FrameLayout.LayoutParams(-1, -1);
        emptyLp.gravity = Gravity.CENTER;
        tvEmpty.setLayoutParams(emptyLp);
        listContainer.addView(tvEmpty);

        LinearLayout.LayoutParams listLp = new LinearLayout.LayoutParams(-1, 0, 1f);
        listLp.topMargin = (int) (10f * density);
        root.addView(listContainer, listLp);

        // Rows reuse their two TextViews through an Object[] tag. The head shows You for own
        // messages and the sanitized target name otherwise, followed by the formatted time when it
        // parses.
        android.widget.BaseAdapter adapter = new android.widget.BaseAdapter() {
            @Override public int getCount() { return results.size(); }
            @Override public Object getItem(int i) { return results.get(i); }
            @Override public long getItemId(int i) { return i; }
            @Override public View getView(int pos, View cv, ViewGroup parent) {
                LinearLayout row;
                TextView tvHead;
                TextView tvSnippet;
                if (cv == null) {
                    row = new LinearLayout(ChatActivity.this);
                    row.setOrientation(LinearLayout.VERTICAL);
                    int rp = (int) (10f * density);
                    row.setPadding(rp, rp, rp, rp);

                    tvHead = new TextView(ChatActivity.this);
                    tvHead.setTextSize(12f);
                    tvHead.setTypeface(Typeface.DEFAULT_BOLD);
                    tvHead.setTextColor(Color.parseColor(isDark ? "#93C5FD" : "#005BDB"));
                    row.addView(tvHead);

                    tvSnippet = new TextView(ChatActivity.this);
                    tvSnippet.setTextSize(14f);
                    tvSnippet.setTextColor(isDark ? Color.WHITE : Color.parseColor("#0F172A"));
                    tvSnippet.setMaxLines(2);
                    tvSnippet.setEllipsize(TextUtils.TruncateAt.END);
                    row.addView(tvSnippet);

                    row.setTag(new Object[]{tvHead, tvSnippet});
                } else {
                    row = (LinearLayout) cv;
                    Object[] tag = (Object[]) row.getTag();
                    tvHead = (TextView) tag[0];
                    tvSnippet = (TextView) tag[1];
                }

                HashMap<String, String> m = results.get(pos);
                String senderId = m.get("sender_id");
                boolean mine = myDeviceId != null && myDeviceId.equalsIgnoreCase(senderId);
                String head = mine ? "You" : GroupManager.sanitizeDisplayText(targetName);
                String created = formatSearchResultTimestamp(m.get("created_at"));
                if (created != null && !created.isEmpty()) {
                    head += " · " + created;
                }
                tvHead.setText(head);
                String payload = m.get("payload");
                tvSnippet.setText(payload == null ? "" : payload);
                return row;
            }
        };
        lvResults.setAdapter(adapter);

        android.os.Handler searchHandler = new android.os.Handler(android.os.Looper.getMainLooper());
        // A one-slot array gives the TextWatcher a final reference to the runnable, so it can
        // remove the pending copy before posting a new one.
        Runnable[] runnables = new Runnable[1];
        runnables[0] = () -> {
            String q = etSearch.getText().toString().trim();
            if (q.isEmpty()) {
                results.clear();
                adapter.notifyDataSetChanged();
                tvEmpty.setVisibility(View.GONE);
                return;
            }
            // A new thread runs each query, so an older query's thread may finish after a newer
            // one; the check below handles that.
            new Thread(() -> {
                ArrayList<HashMap<String, String>> found = localRepo.searchMessagesInConversation(targetId, q);
                runOnUiThread(() -> {
                    // Drops results that belong to a query the user has since changed and results
                    // arriving after the screen closed.
                    if (isFinishing() || !q.equals(etSearch.getText().toString().trim())) return;
                    results.clear();
                    results.addAll(found);
                    adapter.notifyDataSetChanged();
                    tvEmpty.setVisibility(results.isEmpty() ? View.VISIBLE : View.GONE);
                });
            }).start();
        };

        etSearch.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            // Each edit cancels the pending search and reschedules it, so typing "abc" quickly
            // runs one search, 250 ms after the c. An empty query clears the list without
            // searching.
            @Override public void afterTextChanged(Editable s) {
                searchHandler.removeCallbacks(runnables[0]);
                searchHandler.postDelayed(runnables[0], 250L);
            }
        });

        lvResults.setOnItemClickListener((ad, view, pos, id) -> {
            if (pos >= results.size()) return;
            long msgId = -1L;
            // A non-numeric id leaves -1, so the dialog closes without scrolling.
            try { msgId = Long.parseLong(results.get(pos).get("id")); } catch (Throwable ignored) {}
            try { searchKeyboard.hideKeyboard(); } catch (Throwable ignored) {}
            dialog.dismiss();
            if (msgId > 0L) {
                pendingScrollToMsgId = msgId;
                loadChatHistory(false);
            }
        });

        Button btnClose = new Button(ChatActivity.this);
        btnClose.setText("Close");
        btnClose.setTextColor(Color.WHITE);
        btnClose.setBackground(GlassDialog.get3DBlueButtonDrawable(ChatActivity.this, isDark));
        LinearLayout.LayoutParams closeLp = new LinearLayout.LayoutParams((int) (140f * density), (int) (44f * density));
        closeLp.gravity = Gravity.CENTER_HORIZONTAL;
        closeLp.topMargin = (int) (12f * density);
        btnClose.setLayoutParams(closeLp);
        btnClose.setOnClickListener(v -> {
            try { searchKeyboard.hideKeyboard(); } catch (Throwable ignored) {}
            dialog.dismiss();
        });

        root.addView(btnClose);

        // The panel's empty listener consumes taps inside it, so only taps on the surrounding area
        // reach the container and dismiss the dialog.
        fullScreenContainer.setOnClickListener(vOutside -> {
            try { searchKeyboard.hideKeyboard(); } catch (Throwable ignored) {}
            dialog.dismiss();
        });
        root.setOnClickListener(vInside -> {});

        // Every way of closing the dialog, Back included, hides the search keyboard.
        dialog.setOnDismissListener(d -> {
            try { searchKeyboard.hideKeyboard(); } catch (Throwable ignored) {}
        });

        dialog.setContentView(fullScreenContainer);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().setLayout(-1, -1);
            // Keeps the system keyboard from appearing over the dialog, since its field is typed
            // on the custom keyboard.
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
        // If the window cannot be shown, the keyboard is never attached to it.
        try {
            dialog.show();
        } catch (Exception e) {
            return;
        }

        try { searchKeyboard.attachToDialog(dialog, root); } catch (Throwable ignored) {}

        // The keyboard opens 180 ms after show, and only if the dialog is still showing then.
        etSearch.postDelayed(() -> {
            if (dialog.isShowing() && !isFinishing()) {
                etSearch.requestFocus();
                searchKeyboard.showKeyboard();
            }
        }, 180);
    }
    /**
     * Puts the row with the given id near the bottom: its top sits 120 dp above the list's bottom
     * edge, for example 1600 - 300 = 1300 px from the top at density 2.5. 200 ms later the row
     * blinks three times, 450 ms per blink. Ids that do not parse or are not in chatList are
     * skipped.
     */
    private void scrollToMessageIdAtBottom(long msgId) {
        if (lvHistory == null || msgId <= 0L) return;
        lvHistory.post(() -> {
            try {
                int pos = -1;
                for (int i = 0; i < chatList.size(); i++) {
                    HashMap<String, String> m = chatList.get(i);
                    if (m == null) continue;
                    String idStr = m.get("id");
                    if (idStr == null) continue;
                    try {
                        if (Long.parseLong(idStr) == msgId) { pos = i; break; }
                    } catch (Throwable ignored) {}
                }
                if (pos < 0) return;
                int offset = Math.max(0, lvHistory.getHeight() - (int) (120f * getResources().getDisplayMetrics().density));
                lvHistory.setSelectionFromTop(pos, offset);

                hideGoToBottomButton();
                final int targetPos = pos;
                lvHistory.postDelayed(() -> {
                    try {
                        int first = lvHistory.getFirstVisiblePosition();
                        int child = targetPos - first;
                        View v = lvHistory.getChildAt(child);
                        if (v == null) return;
                        android.animation.ObjectAnimator anim = android.animation.ObjectAnimator.ofFloat(v, "alpha", 1f, 0.15f, 1f);
                        anim.setDuration(450);
                        anim.setRepeatCount(2);
                        anim.setRepeatMode(android.animation.ObjectAnimator.RESTART);
                        anim.start();
                    } catch (Throwable ignored) {}
                }, 200);
            } catch (Throwable ignored) {}
        });
    }

    public String getReplyPayloadPrefix() {
        if (!isReplying) return "";
        try {
            JSONObject obj = new JSONObject();
            obj.put("sender_id", replySenderId); obj.put("sender_name", replySenderName); obj.put("type", replyMsgType); obj.put("summary", replySummaryText); obj.put("msg_id", replySourceMsgId);
            // Produces [REPLY_REF]: followed by the JSON of the five reply fields and |||, which
            // the send path puts in front of the message HTML. A JSON failure yields an empty
            // prefix, so the message goes out without the reference.
            return "[REPLY_REF]:" + obj.toString() + "|||";
        } catch (Exception e) { return ""; }
    }
    
    /**
     * Sets up the interactive reply preview bar.
     */
    public void setupReplyPreview(String senderId, String senderName, String msgType, String payloadSummary, String sourceMsgId) {
        // Fields are set on the calling thread before the UI work, so getReplyPayloadPrefix sees
        // them at once; null arguments become empty strings, User or TEXT.
        isReplying = true;
        replySenderId = senderId != null ? senderId : "";
        replySenderName = senderName != null ? senderName : "User";
        replyMsgType = msgType != null ? msgType : "TEXT";
        replySummaryText = payloadSummary != null ? payloadSummary : "";
        replySourceMsgId = sourceMsgId != null ? sourceMsgId : "";
        
        runOnUiThread(() -> {
            SharedPreferences prefs = getSharedPreferences("ThemePrefs", Context.MODE_PRIVATE);
            boolean isDark = prefs.getBoolean("isDark", false);
            
            if (layoutReplyPreviewBar != null) {
                layoutReplyPreviewBar.setVisibility(View.VISIBLE);
                layoutReplyPreviewBar.setBackground(AppPanels.getShadowGlassMenuBg(this, isDark));
                if (replyAccentBar != null) {
                    replyAccentBar.setBackgroundColor(isDark ? Color.parseColor("#00D2C4") : Color.parseColor("#0369A1"));
                }
                if (tvReplySenderTitle != null) {
                    String titleLabel;
                    // The sender id is normalized before comparing it with this device's id, so a
                    // reply to one's own message is labelled "Reply to You".
                    if (myDeviceId != null && myDeviceId.equalsIgnoreCase(getRawStaticUUID(replySenderId))) {
                        titleLabel = "Reply to You";
                    } else {
                        titleLabel = "Reply to " + replySenderName;
                    }
                    tvReplySenderTitle.setText(titleLabel);
                    tvReplySenderTitle.setTextColor(isDark ? Color.parseColor("#00D2C4") : Color.parseColor("#0369A1"));
                }
                if (tvReplyMessagePreview != null) {
                    tvReplyMessagePreview.setText(replySummaryText);
                    tvReplyMessagePreview.setTextColor(isDark ? Color.WHITE : Color.parseColor("#0F172A"));
                }
            }
            
            // Request focus on edit text and show keyboard after a short delay
            if (etInput != null) {
                // Focus and the custom keyboard follow 150 ms later, once the bar is shown.
                etInput.postDelayed(() -> {
                    try {
                        etInput.requestFocus();
                        if (customKeyboard != null) {
                            customKeyboard.showKeyboard();
                        }
                    } catch (Exception ignored) {}
                }, 150);
            }
        });
    }
    
    /**
     * Clears reply preview parameters.
     */
    public void clearReplyPreview() {
        isReplying = false;
        replySenderId = "";
        replySenderName = "";
        replyMsgType = "TEXT";
        replySummaryText = "";
        replySourceMsgId = "";
        
        runOnUiThread(() -> {
            if (layoutReplyPreviewBar != null) {
                layoutReplyPreviewBar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Case-insensitive, so "grp_7" and "GRP_7" are both groups; a null id is not.
     */
    public boolean isGroupChat() {
        return targetId != null && targetId.toUpperCase().startsWith("GRP_");
    }

    /**
     * Shows a warning dialog when the peer's security key has changed. Returns true
     * when the send must wait for the user's answer; onContinue runs if the user
     * chooses to send anyway.
     */
    private boolean warnIfPeerIdentityChangedBeforeSend(Runnable onContinue) {
        // A pending one-time bypass is consumed first and lets the send through; groups, missing
        // data and unchanged keys also pass. Otherwise the dialog opens and the caller must stop.
        // Answering yes arms the bypass and reruns onContinue, which then passes on its first
        // check; answering no drops the send.
        try {
            if (bypassIdentityWarningOnce) {
                bypassIdentityWarningOnce = false;
                return false;
            }
            if (isGroupChat() || localRepo == null || targetId == null || !localRepo.isPeerIdentityChanged(targetId)) {
                return false;
            }
            // The peer's safety code, with line breaks turned into <br/>, goes into the HTML body;
            // a blank code shows a fixed notice instead.
            String code = SecurityHelper.getSafetyCodeForPeer(this, targetId);
            String msg = "<b><font color='#EF4444'>Peer security key has changed.</font></b><br/>" +
                    "Verify the new security code before sending sensitive information.<br/><br/>" +
                    (code != null && !code.trim().isEmpty() ? code.replace("\n", "<br/>") : "Security code unavailable.") +
                    "<br/><br/>Send anyway?";
            GlassDialog.show(this, "Security Warning", msg, null, false, false, (yes, in) -> {
                if (yes && onContinue != null) {
                    bypassIdentityWarningOnce = true;
                    onContinue.run();
                }
            });
            return true;
        } catch (Throwable ignored) {
            // On any error the bypass is cleared and the send goes ahead.
            bypassIdentityWarningOnce = false;
            return false;
        }
    }

    /**
     * Sends a POKE to a peer; groups are ignored. Order: the 2-second debounce, suspension, block,
     * identity warning, the sent sound, then save and broadcast on sendExecutor.
     */
    public void sendPokeMessage() {
        if (isGroupChat()) return;
        long now = System.currentTimeMillis();
        // Debounce: drop duplicate poke clicks fired within 2s
        if (now - lastPokeSentMs < 2000) {
            return;
        }
        lastPokeSentMs = now;
        if (ChatTransmissionManager.checkSelfSuspendedAndNotify(this)) return;
        if (isTargetBlocked()) {
            GlassDialog.showTransientInfo(this, "Unblock this peer friend to send a poke.");
            return;
        }
        // The identity warning reruns this method when confirmed, and resetting the debounce lets
        // that run through. Example: a click at 5000 ms raises the warning; confirming at 6000 ms
        // gives 6000 - 0, which passes, whereas 6000 - 5000 would not.
        if (warnIfPeerIdentityChangedBeforeSend(this::sendPokeMessage)) { lastPokeSentMs = 0; return; }

        // Play the sent sound before handing the task to the executor
        SoundManager.playChatSentSound(this);

        // The send time plus six random characters make each poke payload distinct.
        String pokePayload = "POKE_SIGNAL_" + now + "_" + UUID.randomUUID().toString().substring(0, 6);
        
        sendExecutor.submit(() -> {
            try {
                // Saved with status 0, shown in the list, then transmitted, so the row appears
                // before any network work; failures here are swallowed.
                long localId = localRepo.saveChatWithStatus(targetId, myDeviceId, "POKE", pokePayload, "", 0);
                refreshAfterLocalSend(localId);
                
                ChatTransmissionManager.broadcastChatMessageToTarget(this, localRepo, myDeviceId, targetId, "POKE", pokePayload, null, localId);
            } catch (Throwable ignored) {}
        });
    }

    /**
     * Sends the device's current location as a tagged message in chat.
     * On Android 6+ runtime permission is requested first, then location fetch begins.
     */
    public void sendMyPositionMessage() {
        if (isGroupChat()) return;
        if (ChatTransmissionManager.checkSelfSuspendedAndNotify(this)) return;
        if (isTargetBlocked()) {
            GlassDialog.showTransientInfo(this, "Unblock this peer friend to send your position.");
            return;
        }
        if (warnIfPeerIdentityChangedBeforeSend(this::sendMyPositionMessage)) return;

        // Before API level M permissions are granted at install time, so no check is made. Without
        // either location permission, the request sets pendingSendMyPosition and
        // isRequestingPermission, which keeps onPause from locking the session while the prompt
        // shows; onRequestPermissionsResult with code 112 then reruns this method and every check
        // above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean fineGranted = ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            boolean coarseGranted = ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            if (!fineGranted && !coarseGranted) {
                pendingSendMyPosition = true;
                MainActivity.isRequestingPermission = true;
                ActivityCompat.requestPermissions(this, new String[]{
                        android.Manifest.permission.ACCESS_FINE_LOCATION,
                        android.Manifest.permission.ACCESS_COARSE_LOCATION
                }, 112);
                return;
            }
        }

        pendingSendMyPosition = false;
        fetchAndSendMyPosition();
    }

    /**
     * Checks the permission again because it is reached after the prompt as well. Takes the newest
     * last-known fix across enabled providers, so a network fix one minute old wins over a GPS fix
     * ten minutes old; with no fix at all it asks the best fine provider, or the network provider,
     * for a single update.
     */
    private void fetchAndSendMyPosition() {
        final LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            GlassDialog.showTransientInfo(this, "Location service unavailable.");
            return;
        }

        // Check the permission again before reading locations
        boolean fineGranted = ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean coarseGranted = ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        if (!fineGranted && !coarseGranted) {
            GlassDialog.showTransientInfo(this, "Location permission is required to share your position.");
            return;
        }

        Location best = null;
        try {
            List<String> providers = locationManager.getProviders(true);
            if (providers != null) {
                for (String provider : providers) {
                    Location l = null;
                    try {
                        l = locationManager.getLastKnownLocation(provider);
                    } catch (SecurityException ignored) {
                    }
                    if (l != null) {
                        if (best == null || l.getTime() > best.getTime()) {
                            best = l;
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        }

        if (best != null) {
            dispatchMyPositionMessage(best.getLatitude(), best.getLongitude());
            return;
        }

        // If no recently known location is available, request a single fresh update
        GlassDialog.showTransientInfo(this, "Detecting location...");
        try {
            Criteria criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_FINE);
            String provider = locationManager.getBestProvider(criteria, true);
            // With no enabled provider matching the fine criteria, the network provider is
            // requested.
            if (provider == null) provider = LocationManager.NETWORK_PROVIDER;
            
            final String chosenProvider = provider;
            LocationListener listener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    try {
                        locationManager.removeUpdates(this);
                    } catch (Exception ignored) {}
                    if (location != null) {
                        dispatchMyPositionMessage(location.getLatitude(), location.getLongitude());
                    } else {
                        GlassDialog.showTransientInfo(ChatActivity.this, "Unable to get current location.");
                    }
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {}
                @Override
                public void onProviderEnabled(String provider) {}
                @Override
                public void onProviderDisabled(String provider) {}
            };
            // The single update arrives on the main looper, so the listener can show dialogs and
            // send directly.
            locationManager.requestSingleUpdate(chosenProvider, listener, Looper.getMainLooper());
        } catch (Exception e) {
            GlassDialog.showTransientInfo(this, "Unable to get current location.");
        }
    }

    /**
     * Builds "[MY_POSITION]:lat,lng" from the doubles' default string form, for example
     * [MY_POSITION]:12.5,-3.25, prefixes the auto-destroy tag when a duration is armed and disarms
     * it, and sends the result as TEXT through sendExecutor.
     */
    private void dispatchMyPositionMessage(double myLat, double myLng) {
        String basePayload = "[MY_POSITION]:" + myLat + "," + myLng;
        final int adSec = getAutoDestroyDurationSeconds();
        final String finalPayload;
        if (adSec > 0) {
            finalPayload = ChatTextHelper.buildAutoDestroyTag(adSec) + basePayload;
            runOnUiThread(() -> {
                autoDestroyDurationSeconds = 0;
                updateAutoDestroyIconState();
            });
        } else {
            finalPayload = basePayload;
        }

        sendExecutor.submit(() -> {
            try {
                long localId = localRepo.saveChatWithStatus(targetId, myDeviceId, "TEXT", finalPayload, "", 0);
                refreshAfterLocalSend(localId);

                ChatTransmissionManager.broadcastChatMessageToTarget(ChatActivity.this, localRepo, myDeviceId, targetId, "TEXT", finalPayload, null, localId);
            } catch (Throwable t) {
                Log.e("ChatActivity", "Error in sendExecutor: " + t.getMessage());
            }
        });
    }

    /**
     * Shows a dialog asking the user whether to send a peer friend request to a shared contact.
     */
    public void showPeerShareConfirmDialog(final String originalPayload) {
        // Treats the message as someone else's, so the prompt may be shown.
        showPeerShareConfirmDialog(originalPayload, false);
    }

    /**
     * Own messages never prompt. Reply, forward and broadcast tags are stripped, then the JSON
     * after [JSON_PEER_SHARE]: is parsed; a missing phone ends here. The dialog body is HTML, so
     * name and phone are escaped and the avatar is embedded only when it consists of base64
     * characters. Any parse error ends quietly.
     */
    public void showPeerShareConfirmDialog(final String originalPayload, final boolean isMine) {
        if (isMine) {
            return; // Never ask the user to add / create themselves as a peer friend.
        }
        try {
            String cleanPayload = ChatTextHelper.stripReplyRefTag(originalPayload);
            cleanPayload = ChatTextHelper.stripForwardRefTag(cleanPayload);
            cleanPayload = ChatTextHelper.stripBroadcastRefTag(cleanPayload);
            
            int tagIdx = cleanPayload.indexOf("[JSON_PEER_SHARE]:");
            if (tagIdx < 0) return;
            
            String jsonStr = cleanPayload.substring(tagIdx + "[JSON_PEER_SHARE]:".length());
            JSONObject json = new JSONObject(jsonStr);
            
            final String name = GroupManager.sanitizeDisplayText(json.optString("name", "Peer Friend"));
            final String phone = json.optString("phone", "").trim();
            final String avatarB64 = json.optString("avatar_b64", "");

            if (phone.isEmpty()) return;

            StringBuilder msg = new StringBuilder();
            msg.append("<b>Peer Friend Information:</b><br/><br/>");
            String avatarData = avatarB64 != null ? avatarB64.replaceAll("\\s+", "") : "";
            if (!avatarData.isEmpty() && avatarData.matches("[A-Za-z0-9+/=_-]+")) {
                msg.append("<img src='data:image/jpeg;base64,").append(avatarData).append("' width='96' height='96'/><br/><br/>");
            }
            msg.append("<b>Name:</b> ").append(Html.escapeHtml(name)).append("<br/>");
            msg.append("<b>Phone:</b> ").append(Html.escapeHtml(phone)).append("<br/><br/>");
            msg.append("Do you want to send a peer friend request to this contact?");

            GlassDialog.show(this, "Peer Friend Information", msg.toString(), null, false, false, (yes, in) -> {
                if (!yes) return;
                
                // Send a peer friend request from this device
                String myDevId = DeviceHelper.getDeviceID(this);
                String myDevName = DeviceHelper.getDeviceName(this);
                String myDevPh = DeviceHelper.getDevicePhone(this);
                
                // A live main screen handles the request directly; otherwise the main screen is
                // started with the phone number as an extra.
                if (MainActivity.activeMainActivityInstance != null && !MainActivity.activeMainActivityInstance.isFinishing()) {
                    ContactPanelManager.handleAddPeerRequest(MainActivity.activeMainActivityInstance, myDevId, myDevName, myDevPh, phone);
                } else {
                    Intent i = new Intent(ChatActivity.this, MainActivity.class);
                    i.putExtra("open_add_peer_phone", phone);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(i);
                }
            });
            
        } catch (Exception ignored) {
        }
    }

    /**
     * Parses a [MY_POSITION]:lat,lng payload from a chat message and opens it in a
     * map app picked from a chooser.
     */
    public void openMyPositionFromPayload(String payload) {
        // Takes the first line after the marker, splits it at the first comma and opens a geo URI
        // through a chooser. Example: "hi [MY_POSITION]:12.5,-3.25\nok" gives
        // geo:12.5,-3.25?q=12.5,-3.25(My+Position), since URLEncoder turns the space into a plus.
        // A missing comma, or one at index 0, aborts.
        if (payload == null) return;
        try {
            int markerIdx = payload.indexOf("[MY_POSITION]:");
            if (markerIdx < 0) return;
            String coordPart = payload.substring(markerIdx + "[MY_POSITION]:".length()).trim();
            // Keep only the first line (drop anything after a newline)
            int nl = coordPart.indexOf('\n');
            if (nl >= 0) coordPart = coordPart.substring(0, nl).trim();

            int commaIdx = coordPart.indexOf(",");
            if (commaIdx <= 0) return;

            String latStr = coordPart.substring(0, commaIdx).trim();
            String lngStr = coordPart.substring(commaIdx + 1).trim();

            // Preferred format: geo: URI with a "My Position" query marker
            String label = URLEncoder.encode("My Position", "UTF-8");
            // Format: geo:<lat>,<lng>?q=<lat>,<lng>(<label>)
            Uri uri = Uri.parse("geo:" + latStr + "," + lngStr + "?q=" + latStr + "," + lngStr + "(" + label + ")");
            Intent mapIntent = new Intent(Intent.ACTION_VIEW, uri);
            // Let the user pick the app to open the location with
            Intent chooser = Intent.createChooser(mapIntent, "Open location with");
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(chooser);
        } catch (Exception e) {
            // Fallback: Google Maps web URL
            try {
                // On any error while building or starting the geo intent, the coordinates are
                // parsed again and offered as a web map search URL through a chooser.
                int markerIdx = payload.indexOf("[MY_POSITION]:");
                if (markerIdx >= 0) {
                    String coordPart = payload.substring(markerIdx + "[MY_POSITION]:".length()).trim();
                    int nl = coordPart.indexOf('\n');
                    if (nl >= 0) coordPart = coordPart.substring(0, nl).trim();
                    int commaIdx = coordPart.indexOf(",");
                    if (commaIdx > 0) {
                        String latStr = coordPart.substring(0, commaIdx).trim();
                        String lngStr = coordPart.substring(commaIdx + 1).trim();
                        Uri webUri = Uri.parse("https://www.google.com/maps/search/?api=1&query=" + latStr + "," + lngStr);
                        Intent webIntent = new Intent(Intent.ACTION_VIEW, webUri);
                        Intent webChooser = Intent.createChooser(webIntent, "Open location with");
                        webChooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(webChooser);
                    }
                }
            } catch (Exception ignored) {}
        }
    }

    /**
     * At most one start per 4000 ms, and a stop only after a start. Example: starts at 0 and 3 s
     * send once; a stop at 5 s sends and clears the flag; a second stop is dropped. The flags
     * change before the worker thread checks block and suspension, so a skipped start still counts
     * as sent here.
     */
    public void dispatchTypingSignal(boolean isTyping) {
        long now = System.currentTimeMillis();
        if (isTyping) {
            if (now - lastTypingSignalSentTime < 4000) return; // Throttle to 1 request per 4 seconds
        } else {
            if (!isLocalUserTyping) return;
        }

        if (isTyping) {
            lastTypingSignalSentTime = now;
            isLocalUserTyping = true;
        } else {
            isLocalUserTyping = false;
        }

        final String typeToSend = isTyping ? "SYS_TYPING_START" : "SYS_TYPING_STOP";
        new Thread(() -> {
            try {
                if (isTargetBlocked()) return;
                if (localRepo != null && localRepo.isSelfTempBlocked()) return;
                
                String myName = DeviceHelper.getDeviceName(this);
                String payload;
                // Group payloads are [GRP_ID]:<group>|||<name>; peer payloads are the device name,
                // or User when it is null.
                if (isGroupChat()) {
                    payload = "[GRP_ID]:" + targetId + "|||" + myName;
                } else {
                    payload = myName != null ? myName : "User";
                }
                
                if (!isGroupChat()) {
                    String cleanTarget = getRawStaticUUID(targetId);
                    String myLocalIp = NetworkHelper.getLocalIpAddress();
                    String targetLocalIp = NetworkHelper.peerLocalIpCache.get(cleanTarget);
                    
                    // A peer whose cached local IP is on our subnet gets the signal directly on
                    // DIRECT_PORT; otherwise it goes through sendSystemMsgAES.
                    boolean isNearby = false;
                    if (targetLocalIp != null && !targetLocalIp.isEmpty()) {
                        if (NetworkHelper.isSameLocalSubnet(myLocalIp, targetLocalIp)) {
                            isNearby = true;
                        }
                    }
                    
                    if (isNearby) {
                        NetworkHelper.sendDirectP2PMsg(
                                this,
                                targetLocalIp,
                                NetworkHelper.DIRECT_PORT,
                                targetId,
                                typeToSend,
                                payload,
                                null,
                                -1L
                        );
                    } else {
                        NetworkHelper.sendSystemMsgAES(this, targetId, typeToSend, payload, -1L);
                    }
                    return;
                }
                
                // Group signals go in one batch to every member except this device; a group with
                // no members sends nothing.
                ArrayList<String> members = localRepo.getGroupMembers(targetId);
                if (members == null || members.isEmpty()) return;
                
                List<String> targetMembers = new ArrayList<>();
                for (String mId : members) {
                    if (!mId.equalsIgnoreCase(myDeviceId)) {
                        targetMembers.add(mId);
                    }
                }
                if (!targetMembers.isEmpty()) {
                    NetworkHelper.sendBatchSystemMsgAES(this, targetMembers, typeToSend, payload, -1L);
                }
            } catch (Exception ignored) {}
        }).start();
    }

    /**
     * Runs on the UI thread. A typing event marks the peer online and either extends a running
     * glow or starts one: the border colour cycles between the two colours every 550 ms,
     * reversing, while its stroke grows from 3.2 to 4.8 dp. The 15-second watchdog stops the glow
     * if no stop event arrives.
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
                // A repeated start only moves the watchdog deadline, so the glow lasts until 15 s
                // after the latest start event.
                resetSafetyWatchdog();
                return;
            }

            float density = getResources().getDisplayMetrics().density;
            final int colorGreen = Color.parseColor("#00E676");
            final int colorYellow = Color.parseColor("#FFD600");

            // Initialize glowing background programmatically (no asset files needed)
            if (typingGlowDrawable == null) {
                typingGlowDrawable = new GradientDrawable();
                typingGlowDrawable.setShape(GradientDrawable.OVAL);
                typingGlowDrawable.setColor(Color.TRANSPARENT);
            }
            ivTargetProfile.setBackground(typingGlowDrawable);

            // Cycle every 550ms between green and yellow, reversing each time
            typingGlowAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), colorGreen, colorYellow);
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
     * Clears the typing flag, the watchdog and the animator, then reloadHeader redraws the normal
     * presence border.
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

    private void resetSafetyWatchdog() {
        if (typingSafetyWatchdogRunnable != null) {
            typingSafetyWatchdogHandler.removeCallbacks(typingSafetyWatchdogRunnable);
        }
        // One pending runnable at a time; each call moves the stop 15000 ms into the future.
        typingSafetyWatchdogRunnable = this::stopTypingPulsingEffect;
        // 15-second timeout
        typingSafetyWatchdogHandler.postDelayed(typingSafetyWatchdogRunnable, 15000);
    }

    /**
     * Records the peer as online locally and updates the header text; groups and blocked peers are
     * skipped.
     */
    private void markPeerOnlineLocally() {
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

    /**
     * Watches Pictures/Screenshots, or DCIM/Screenshots when the first is missing, for new files
     * and shows a notice for each one. FileObserver reports on its own thread, so the dialog is
     * posted to the main looper. Without either folder nothing is watched.
     */
    private void startScreenshotFileObserver() {
        if (screenshotFileObserver != null) return;
        try {
            java.io.File picturesDir = android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_PICTURES);
            java.io.File screenshotsDir = new java.io.File(picturesDir, "Screenshots");
            if (!screenshotsDir.exists()) {
                screenshotsDir = new java.io.File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DCIM), "Screenshots");
            }
            if (screenshotsDir.exists()) {
                screenshotFileObserver = new FileObserver(screenshotsDir.getAbsolutePath(), FileObserver.CREATE) {
                    @Override
                    public void onEvent(int event, String path) {
                        if (event == FileObserver.CREATE) {
                            new Handler(Looper.getMainLooper()).post(() -> {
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
                screenshotFileObserver.stopWatching();
            } catch (Throwable ignored) {}
            screenshotFileObserver = null;
        }
    }

    /**
     * Cancels any fade in progress; a hidden button fades in from transparent over 160 ms, while a
     * visible one snaps to full opacity in case a fade-out was cut short.
     */
    public void showGoToTopButton() {
        if (btnGoToTop == null) return;
        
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

    /**
     * Buttons already hidden or fully faded are left alone; otherwise the button fades out over
     * 150 ms and is then removed from layout.
     */
    public void hideGoToTopButton() {
        if (btnGoToTop == null) return;
        if (btnGoToTop.getVisibility() != android.view.View.VISIBLE) return;
        if (btnGoToTop.getAlpha() <= 0.01f) return;

        btnGoToTop.animate().cancel();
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

    /**
     * Shows a button for each direction the list can still scroll: at the top only go-to-bottom,
     * at the bottom only go-to-top, in between both, and neither when everything fits or the list
     * has at most one row. Example: 50 rows with 10 to 20 visible shows both.
     */
    public void updateGoToButtonsVisibility() {
        if (lvHistory == null || isFinishing()) {
            hideGoToTopButton();
            hideGoToBottomButton();
            return;
        }

        int totalItems = lvHistory.getCount();
        if (totalItems <= 1) {
            hideGoToTopButton();
            hideGoToBottomButton();
            return;
        }

        int firstVisible = lvHistory.getFirstVisiblePosition();
        int lastVisible = lvHistory.getLastVisiblePosition();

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
     * A confirmation that Back and outside taps cannot close; Report opens the text input and
     * Cancel closes it.
     */
    public void promptReportBug() {
        final Dialog reportDialog = new Dialog(this);
        reportDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        reportDialog.setCancelable(false);
        reportDialog.setCanceledOnTouchOutside(false);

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
        btnReport.setOnClickListener(v -> {
            reportDialog.dismiss();
            showBugTextInputDialog();
        });
        btnRow.addView(btnReport, new LinearLayout.LayoutParams(btnWidth, btnHeight));

        root.addView(btnRow);

        reportDialog.setContentView(root);
        if (reportDialog.getWindow() != null) {
            reportDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            reportDialog.getWindow().setLayout((int)(getResources().getDisplayMetrics().widthPixels * 0.90), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        reportDialog.show();
    }

    /**
     * Full-screen dialog with a centred panel and a five-line field typed on its own custom
     * keyboard without stickers. Only the buttons and taps outside the panel close it; Ok requires
     * non-blank text, then closes and submits.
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

        // With more than five lines the parent is told not to intercept until the finger lifts, so
        // the field scrolls its own text; returning false keeps the normal touch handling.
        etBug.setOnTouchListener((v, event) -> {
            if (etBug.getLineCount() > 5) {
                v.getParent().requestDisallowInterceptTouchEvent(true);
                if ((event.getAction() & android.view.MotionEvent.ACTION_MASK) == android.view.MotionEvent.ACTION_UP) {
                    v.getParent().requestDisallowInterceptTouchEvent(false);
                }
            }
            return false;
        });

        // The background is recomputed now and again after layout, since the line count may
        // reflect the new text only after the next layout pass.
        etBug.addTextChangedListener(new android.text.TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(android.text.Editable s) {
                int lc = etBug.getLineCount();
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

        fullScreenContainer.setOnClickListener(vOutside -> {
            bugKeyboard.hideKeyboard();
            inputDialog.dismiss();
        });
        panel.setOnClickListener(vInside -> {});

        // Every way of closing the dialog hides its keyboard.
        inputDialog.setOnDismissListener(dialog -> bugKeyboard.hideKeyboard());

        inputDialog.setContentView(fullScreenContainer);
        if (inputDialog.getWindow() != null) {
            inputDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            inputDialog.getWindow().setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            );
            inputDialog.getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
        inputDialog.show();
        try {
            bugKeyboard.attachToDialog(inputDialog, panel);
        } catch (Throwable ignored) {}

        etBug.postDelayed(() -> {
            try {
                if (inputDialog.isShowing()) {
                    etBug.requestFocus();
                    bugKeyboard.showKeyboard();
                }
            } catch (Throwable ignored) {}
        }, 150);
    }

    /**
     * Builds a signed form on a worker thread and queues the request asynchronously; the response
     * body is not read. Errors before the request is queued are only logged.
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
                Request req = new Request.Builder().url("https://chatservice.example/p2pchat/submit_report.php").post(body).build();
                NetworkHelper.getSecureOkHttpClient().newCall(req).enqueue(new okhttp3.Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        runOnUiThread(() -> GlassDialog.showTransientInfo(ChatActivity.this, "Failed to submit bug report."));
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // The body is never read, so it is closed at once. Only a successful HTTP
                        // status shows the "received" dialog; any other status reports a failure.
                        boolean ok = response.isSuccessful();
                        response.close();
                        if (!ok) {
                            runOnUiThread(() -> GlassDialog.showTransientInfo(ChatActivity.this, "Failed to submit bug report."));
                            return;
                        }
                        runOnUiThread(() -> GlassDialog.show(ChatActivity.this,
                                "Bug Report Received",
                                "Thank you! Your bug report has been securely registered. Our developer team will review it and send a response directly to your app.",
                                null, false, true, (yes, in) -> {}));
                    }
                });
            } catch (Throwable t) {
                Log.e("ChatActivity", "Submit bug error: " + t.getMessage());
            }
        }).start();
    }

    /**
     * Warning shown to the user whose content was reported, with the option to appeal.
     */
    private void showReportedIllegalWarningDialog(String reportId, String deadline) {
        Dialog d = new Dialog(this);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Only the two buttons close this dialog.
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
        // The deadline is inserted exactly as the server sent it.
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
            d.dismiss();
            showAppealTextInputDialog(reportId);
        });
        btnRow.addView(btnAppeal, new LinearLayout.LayoutParams(btnWidth, btnHeight));

        root.addView(btnRow);

        d.setContentView(root);
        if (d.getWindow() != null) {
            d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            d.getWindow().setLayout((int) (getResources().getDisplayMetrics().widthPixels * 0.9), LinearLayout.LayoutParams.WRAP_CONTENT);
        }
        d.show();
    }

    /**
     * Full-screen glass overlay where the reported user types and submits an appeal.
     */
    private void showAppealTextInputDialog(String reportId) {
        // Works like the bug report input: Submit requires non-blank text, then posts a signed
        // submit_appeal form carrying the report id and reports the outcome as a short message or
        // a dialog.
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
        ChatMediaMenuManager.applyDynamicInputBackground(etAppeal, this, 1);

        // Let the field scroll its own text once it holds more lines than it shows
        etAppeal.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, android.view.MotionEvent event) {
                if (etAppeal.getLineCount() > 5) {
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    if ((event.getAction() & android.view.MotionEvent.ACTION_MASK) == android.view.MotionEvent.ACTION_UP) {
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                    }
                }
                return false;
            }
        });
        etAppeal.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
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
            String appealText = etAppeal.getText().toString().trim();
            if (appealText.isEmpty()) {
                GlassDialog.showTransientInfo(this, "Please enter your appeal statement.");
                return;
            }
            appealKeyboard.hideKeyboard();
            appealDialog.dismiss();

            new Thread(() -> {
                try {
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
                            // As with bug reports, only a successful HTTP status counts as success.
                            boolean ok = response.isSuccessful();
                            response.close();
                            if (!ok) {
                                runOnUiThread(() -> GlassDialog.showTransientInfo(ChatActivity.this, "Failed to submit appeal."));
                                return;
                            }
                            runOnUiThread(() -> GlassDialog.show(ChatActivity.this, "Appeal Submitted", "Your appeal statement has been registered and forwarded to human moderators for comprehensive review.", null, false, true, (yes, in) -> {}));
                        }
                    });
                } catch (Throwable ignored) {}
            }).start();
        });
        btnRow.addView(btnSend, new LinearLayout.LayoutParams(btnWidth, btnHeight));

        panel.addView(btnRow);

        fullScreenContainer.setOnClickListener(vOutside -> { 
            appealKeyboard.hideKeyboard();
            appealDialog.dismiss(); 
        });
        panel.setOnClickListener(vInside -> {});

        appealDialog.setOnDismissListener(dialog -> appealKeyboard.hideKeyboard());
        appealDialog.setContentView(fullScreenContainer);
        if (appealDialog.getWindow() != null) {
            appealDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            appealDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            appealDialog.getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
        appealDialog.show();
        try { appealKeyboard.attachToDialog(appealDialog, panel); } catch (Throwable ignored) {}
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
        // Only the word VALID, in any case, counts as a valid verdict; any other value shows the
        // invalid version without the verify button.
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
                // The screenshot is base64 without line wrapping; a decode failure or an
                // unreadable image leaves the thumbnail out.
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
                    thumbView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    thumbView.setImageBitmap(bmp);

                    GradientDrawable border = new GradientDrawable();
                    border.setShape(GradientDrawable.RECTANGLE);
                    border.setCornerRadius(8 * density);
                    border.setStroke((int)(1.5f * density), Color.parseColor("#0070F3"));
                    thumbView.setBackground(border);
                    // Tapping the thumbnail opens the same bitmap full screen.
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
            // Verify closes this dialog without marking the verdict read;
            // executeVerificationAction marks it read once its server call returns.
            btnVerify.setOnClickListener(v -> {
                d.dismiss();
                verifyDeletionLocalBinding(reportId);
            });
            LinearLayout.LayoutParams btnLp = new LinearLayout.LayoutParams((int) (180 * density), (int) (44 * density));
            root.addView(btnVerify, btnLp);

            View sp = new View(this);
            root.addView(sp, new LinearLayout.LayoutParams(-1, (int)(10 * density)));
        }

        Button btnOk = new Button(this);
        btnOk.setText("Dismiss");
        btnOk.setTextColor(Color.WHITE);
        btnOk.setTextSize(12);
        btnOk.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        btnOk.setBackground(GlassDialog.get3DBlueButtonDrawable(this, isDark));
        // The read flag keeps checkModeratorNotifications from showing this verdict again.
        btnOk.setOnClickListener(v -> {
            // Mark this verdict as read
            SharedPreferences notifPrefs = getSharedPreferences("ReadModeratorNotifs", MODE_PRIVATE);
            notifPrefs.edit().putBoolean("verdict_read_" + reportId, true).apply();
            d.dismiss();
        });
        LinearLayout.LayoutParams btnOkLp = new LinearLayout.LayoutParams((int) (140 * density), (int) (44 * density));
        root.addView(btnOk, btnOkLp);

        d.setContentView(root);
        if (d.getWindow() != null) {
            d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            d.getWindow().setLayout((int) (getResources().getDisplayMetrics().widthPixels * 0.9), LinearLayout.LayoutParams.WRAP_CONTENT);
        }
        d.show();
    }

    // ─────────────────────────────────────────────────────────────────
    // Report deletion verification & feedback binding
    // ─────────────────────────────────────────────────────────────────
    private void verifyDeletionLocalBinding(String reportId) {
        // ReportBindings maps a report id to the local message id it concerns. Without a binding
        // the user must type YES or NO; any other answer is rejected and nothing is sent. With a
        // binding, the message being absent from LocalRepo counts as deleted.
        android.content.SharedPreferences prefs = getSharedPreferences("ReportBindings", MODE_PRIVATE);
        String localMsgIdStr = prefs.getString(reportId, null);
        boolean isDeleted = false;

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
            long msgId = Long.parseLong(localMsgIdStr);
            isStillPresent = localRepo.isMessageExistsById(msgId);
        } catch (Exception ignored) {
        }

        if (!isStillPresent) {
            isDeleted = true;
        }

        executeVerificationAction(reportId, isDeleted);
    }

    /**
     * Sends resolve_report when deleted and escalate_report otherwise, blocking a worker thread;
     * once the call returns, the verdict is marked read and a result dialog shows. Any exception
     * shows a network error and leaves the verdict unread.
     */
    private void executeVerificationAction(String reportId, boolean isDeleted) {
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
                runOnUiThread(() -> GlassDialog.showTransientInfo(this, "Verification failed due to network error."));
            }
        }).start();
    }

    /**
     * Full-screen black dialog showing the whole screenshot fitted to the screen, with a close
     * button at the top right; Back also closes it.
     */
    public void showEvidenceScreenshotMiniPlayer(android.graphics.Bitmap screenshotBmp) {
        if (screenshotBmp == null) return;

        android.app.Dialog viewerDialog = new android.app.Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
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

    /**
     * The bug reply is marked read from the dialog's callback, keyed by its bug id.
     */
    private void showBugModeratorResponseDialog(String bugId, String replyText) {
        GlassDialog.show(this, "Bug Report Response", "<b>Message from evdeDex Developer Team:</b><br><br>" + android.text.Html.fromHtml(replyText), null, false, true, (y, in) -> {
            getSharedPreferences("ReadModeratorNotifs", MODE_PRIVATE).edit().putBoolean("bug_read_" + bugId, true).apply();
        });
    }

    // ─────────────────────────────────────────────────────────────────
    // PERMANENT ACCOUNT BLOCK SCREEN
    // ─────────────────────────────────────────────────────────────────
    public static Drawable getBoldRedCrossIcon(android.content.Context ctx) {
        // Draws a red disc with a white cross: the radius is half the shorter side minus 4 dp, and
        // the arms reach 0.45 of the radius from the centre. Example: a 150 px box at density 2
        // gives r = 75 - 8 = 67 px and arms of about 30 px. setAlpha and setColorFilter have no
        // effect.
        float density = ctx.getResources().getDisplayMetrics().density;
        return new Drawable() {
            @Override
            public void draw(Canvas canvas) {
                Rect b = getBounds();
                float cx = b.exactCenterX();
                float cy = b.exactCenterY();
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
                float offset = r * 0.45f;
                canvas.drawLine(cx - offset, cy - offset, cx + offset, cy + offset, pCross);
                canvas.drawLine(cx + offset, cy - offset, cx - offset, cy + offset, pCross);
            }
            @Override public void setAlpha(int alpha) {}
            @Override public void setColorFilter(android.graphics.ColorFilter cf) {}
            @Override public int getOpacity() { return android.graphics.PixelFormat.TRANSLUCENT; }
        };
    }

    /**
     * Shows a dialog that cannot be dismissed except by OK. OK asks the server to delete the
     * account, ignoring failures, then wipes local data and crypto material regardless, and
     * restarts the main screen in a cleared task.
     */
    public void showPermanentBlockedScreenAndPurge() {
        runOnUiThread(() -> {
            Dialog d = new Dialog(this);
            d.requestWindowFeature(Window.FEATURE_NO_TITLE);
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
            redBtn.setCornerRadius(1000f);
            redBtn.setColors(new int[]{Color.parseColor("#EF4444"), Color.parseColor("#B91C1C")});
            btnOk.setBackground(redBtn);
            btnOk.setOnClickListener(v -> {
                d.dismiss();
                // Call delete_account.php sequentially
                new Thread(() -> {
                    // The deletion request blocks this worker thread, so the local wipe starts
                    // only after it returns or fails.
                    try {
                        String uid = DeviceHelper.getDeviceID(this);
                        okhttp3.RequestBody b = SecurityHelper.getSignedFormBodyBuilder(this, uid)
                                .add("dev_id", uid)
                                .build();
                        okhttp3.Request req = new okhttp3.Request.Builder().url("https://chat-backend.example/p2pchat/delete_account.php").post(b).build();
                        NetworkHelper.getSecureOkHttpClient().newCall(req).execute().close();
                    } catch (Throwable ignored) {}

                    localRepo.wipeAllData();
                    SecurityHelper.wipeAllCryptoMaterial(this);

                    runOnUiThread(() -> {
                        Intent mainIntent = new Intent(this, MainActivity.class);
                        // Clearing the task removes this chat and every screen below it.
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

    /**
     * Cannot be cancelled and has no buttons, sized in raw pixels rather than dp; it stays until
     * connectivityReceiver or onPause dismisses it. Returns null when the screen is closing or
     * show fails, which callers treat as no dialog.
     */
    private Dialog showPersistentOfflineDialog() {
        if (isFinishing() || isDestroyed()) return null;

        android.app.Dialog d = new android.app.Dialog(this);
        d.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        d.setCancelable(false);
        d.setCanceledOnTouchOutside(false);

        android.content.SharedPreferences themePrefs = getSharedPreferences("ThemePrefs", MODE_PRIVATE);
        boolean isDark = themePrefs.getBoolean("isDark", false);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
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
        ChatActionMenuHelper.showChatActionMenuTrayDialog(this, localRepo, myDeviceId, targetId,
                infoText, isMineAndRecent, canDelete, currentPayload, msgIdStr, msgType,
                senderId, senderDisplayName, attachPath);
    }

    /**
     * Returns Offline for blank, "0", tagged or longer than 30 characters. A run of 10 to 13
     * digits is epoch time: 10 digits are seconds and multiplied by 1000, 11 to 13 digits are
     * taken as milliseconds. Anything else is parsed as a UTC yyyy-MM-dd HH:mm:ss string. Output
     * is in local time; a parse failure gives Offline.
     */
    public String formatLastSeenDate(String dateOrEpochStr) {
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
                if (clean.length() == 10) epochMs *= 1000L;
                java.text.SimpleDateFormat sdfDest = new java.text.SimpleDateFormat("HH:mm, d MMM yyyy", java.util.Locale.getDefault());
                sdfDest.setTimeZone(java.util.TimeZone.getDefault());
                return sdfDest.format(new java.util.Date(epochMs));
            } catch (Exception ignored) {}
        }
        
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

    /**
     * Like formatLastSeenDate but for search rows: 12-hour output in US format, milliseconds
     * accepted when the text contains a dot, and the raw text returned instead of Offline when
     * parsing fails. Null or blank input gives an empty string.
     */
    private String formatSearchResultTimestamp(String raw) {
        if (raw == null) return "";

        String clean = raw.trim();
        if (clean.isEmpty()) return "";

        try {
            if (clean.matches("^[0-9]{10,13}$")) {
                long epochMs = Long.parseLong(clean);
                if (clean.length() == 10) {
                    epochMs *= 1000L;
                }

                java.text.SimpleDateFormat out =
                        new java.text.SimpleDateFormat(
                                "dd MMM yyyy, hh:mm:ss a",
                                java.util.Locale.US
                        );
                out.setTimeZone(java.util.TimeZone.getDefault());

                return out.format(new java.util.Date(epochMs));
            }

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
                            "dd MMM yyyy, hh:mm:ss a",
                            java.util.Locale.US
                    );
            out.setTimeZone(java.util.TimeZone.getDefault());

            return out.format(date);
        } catch (Throwable ignored) {
            return clean;
        }
    }

    /**
     * Peers only. Reads block state and cached online status on headerExecutor and, only when
     * neither applies, the last-seen value from LocalRepo, then paints border and text on the UI
     * thread.
     */
    private void updatePresenceTextOnly() {
        if (isGroupChat()) return;
        headerExecutor.submit(() -> {
            boolean isBlocked = isTargetBlocked();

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
                // The border is left alone while the typing glow owns the background.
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
                if (tvLastSeen == null) return;

                if (fIsBlocked) {
                    tvLastSeen.setTextColor(android.graphics.Color.parseColor("#EF4444"));
                    tvLastSeen.setText("Status: Blocked");
                } else if (fIsTargetOnline == 1) {
                    tvLastSeen.setTextColor(android.graphics.Color.parseColor("#0070F3"));
                    tvLastSeen.setText("Status: Online");
                } else {
                    tvLastSeen.setTextColor(android.graphics.Color.parseColor("#4B5563"));
                    // Stored values of "0", blank or starting with [ are not timestamps, so they
                    // show Offline directly.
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
        if (memberId == null) return false;
        // The typing branch of chatReceiver stores keys in this same normalized, lower-case,
        // trimmed form.
        String clean = getRawStaticUUID(memberId).toLowerCase().trim();
        Boolean val = groupTypingPeerStateMap.get(clean);
        return val != null && val;
    }

    /**
     * Shield icon when a double ratchet session is active, lock otherwise; mutate gives this view
     * its own drawable state.
     */
    private void refreshEncryptionIndicator(boolean doubleRatchetActive) {
        try {
            if (ivHeaderEncryptionIndicator == null) {
                ivHeaderEncryptionIndicator = findViewById(R.id.iv_header_encryption_indicator);
            }
            if (ivHeaderEncryptionIndicator == null) return;
            int iconRes;
            if (doubleRatchetActive) iconRes = R.drawable.ic_shield_check_solid_vec;
            else iconRes = R.drawable.ic_lock_solid_vec;
            android.graphics.drawable.Drawable icon = androidx.core.content.ContextCompat.getDrawable(this, iconRes);
            if (icon != null) icon = icon.mutate();
            ivHeaderEncryptionIndicator.setImageDrawable(icon);
            ivHeaderEncryptionIndicator.setVisibility(View.VISIBLE);
            ivHeaderEncryptionIndicator.bringToFront();
        } catch (Throwable ignored) {}
    }

    /**
     * On headerExecutor reads group info or the peer avatar, the encryption state and online
     * status; then on the UI thread rebinds header views, click handlers, mute badge and text.
     * Avatar cache keys include the file's modification time, so a replaced file misses the cache.
     * A peer without an avatar file triggers a download, and this call shows the default icon.
     */
    public void reloadHeader() {
        headerExecutor.submit(() -> {
            SharedPreferences sharePrefs = getSharedPreferences("ThemePrefs", MODE_PRIVATE);
            boolean isDark = sharePrefs.getBoolean("isDark", false);

            boolean isGroup = isGroupChat();
            boolean isBlocked = isTargetBlocked();
            String resolvedGroupName = targetName;
            String desc = null, avatarPath = null, createdAt = null;

            if (isGroup) {
                HashMap<String, String> groupInfo = localRepo.getGroupById(targetId);
                if (groupInfo != null) {
                    if (groupInfo.get("name") != null && !groupInfo.get("name").isEmpty()) {
                        resolvedGroupName = groupInfo.get("name");
                    }
                    desc = groupInfo.get("description");
                    avatarPath = groupInfo.get("avatar_path");
                    createdAt = groupInfo.get("created_at");
                }
            }

            final String fResolvedGroupName = resolvedGroupName;
            final String fDesc = desc;
            final String fCreatedAt = createdAt;
            final boolean finalIsBlocked = isBlocked;
            // A group checks for its local sender key, a peer asks SignalProtocolManager; the
            // result selects the shield or lock icon.
            final boolean doubleRatchetActive = isGroup
                    ? GroupSenderKeyManager.hasActiveLocalKey(getApplicationContext(), targetId)
                    : SignalProtocolManager.canUseSignalForChat(getApplicationContext(), targetId, "");

            Bitmap targetAvatarBmp = null;
            if (isGroup) {
                File gFile = (avatarPath != null && !avatarPath.isEmpty()) ? new File(avatarPath) : null;
                if (gFile != null && gFile.exists() && gFile.length() > 0) {
                    targetAvatarBmp = UIManager.getCachedCircularAvatar("group_" + targetId + "_" + gFile.lastModified(), gFile);
                }
            } else {
                String rawTargetId = getRawStaticUUID(targetId).toLowerCase();
                File targetFile = new File(getFilesDir(), "avatar_" + rawTargetId + ".jpg");
                if (targetFile.exists() && targetFile.length() > 0) {
                    targetAvatarBmp = UIManager.getCachedCircularAvatar("avatar_" + rawTargetId + "_" + targetFile.lastModified(), targetFile);
                } else {
                    AppPanels.downloadAvatar(this, targetId, null);
                }
            }
            final Bitmap fTargetAvatarBmp = targetAvatarBmp;
            // Groups count as online, so no peer status is looked up for them.
            final int isTargetOnline = isGroup ? 1 : AppPanels.getPeerOnlineStatus(targetId);

            runOnUiThread(() -> { 
                View chatHeader = findViewById(R.id.chat_header);
                if (chatHeader != null) {
                    chatHeader.setClickable(true);
                    chatHeader.setFocusable(true);
                    chatHeader.bringToFront();
                }
                TextView tvTarget = findViewById(R.id.tv_chat_target_name);

                TextView tvGroupDesc = findViewById(R.id.tv_chat_group_desc);
                TextView tvLastSeen = findViewById(R.id.tv_chat_last_seen);

                ImageButton btnHeaderVoice = findViewById(R.id.btn_header_voice_call);
                ImageButton btnHeaderVideo = findViewById(R.id.btn_header_video_call);

                ivHeaderSticky = findViewById(R.id.iv_header_sticky_chat);
                if (ivHeaderSticky != null) {
                    ivHeaderSticky.setOnClickListener(v -> scrollToStickyMessage());
                    ivHeaderSticky.setVisibility(hasStickyMessage() ? View.VISIBLE : View.GONE);
                }

                refreshEncryptionIndicator(doubleRatchetActive);
                if (btnHeaderVoice != null) btnHeaderVoice.setVisibility(View.VISIBLE);
                if (btnHeaderVideo != null) btnHeaderVideo.setVisibility(View.VISIBLE);

                float density = getResources().getDisplayMetrics().density;
                android.graphics.drawable.Drawable baseAvatarDrawable;
                if (fTargetAvatarBmp != null) {
                    baseAvatarDrawable = new android.graphics.drawable.BitmapDrawable(getResources(), fTargetAvatarBmp);
                } else {
                    baseAvatarDrawable = androidx.appcompat.content.res.AppCompatResources.getDrawable(this, isGroup ? R.drawable.ic_group_default_avatar : android.R.drawable.sym_def_app_icon);
                }
                
                if (ivTargetProfile != null) {
                    ivTargetProfile.setClickable(true); ivTargetProfile.setFocusable(true); ivTargetProfile.bringToFront();
                    ivTargetProfile.setImageDrawable(baseAvatarDrawable);
                    // The border is skipped while the typing glow runs; otherwise it takes the
                    // group, blocked, online or offline colour, in that order of priority.
                    if (!isPeerCurrentlyTyping) {
                        int colorVal = isGroup ? android.graphics.Color.parseColor("#005BDB") : 
                                       isBlocked ? android.graphics.Color.parseColor("#EF4444") : 
                                       isTargetOnline == 1 ? android.graphics.Color.parseColor("#10B981") : android.graphics.Color.parseColor("#4B5563");
                        ivTargetProfile.setBackground(ThemeHelper.getDynamicGlowingBorder(this, colorVal));
                    }
                    int padTarget = (int) (3.5f * density);
                    ivTargetProfile.setPadding(padTarget, padTarget, padTarget, padTarget);
                    ivTargetProfile.setOnClickListener(vClick -> {
                        if (isGroup) {
                            GroupManager.showGroupMemberListDialog(this, targetId, fResolvedGroupName);
                        } else {
                            String phone = localRepo.getContactPhoneById(targetId);
                            if (phone == null || phone.isEmpty()) phone = "08xxxx";
                            PeerDialogs.showPeerDetailDialog(this, targetId, GroupManager.sanitizeDisplayText(targetName), phone, getRawStaticUUID(targetId).toLowerCase(), true);
                        }
                    });
                }

                if (ivHeaderEncryptionIndicator != null) {
                    ivHeaderEncryptionIndicator.bringToFront();
                }

                ImageView ivHeaderMute = findViewById(R.id.iv_header_mute_badge);
                if (ivHeaderMute != null) {
                    boolean muted = localRepo.isMuted(targetId);
                    ivHeaderMute.setVisibility(muted ? View.VISIBLE : View.GONE);
                    ivHeaderMute.setColorFilter(android.graphics.Color.parseColor("#EF4444"));
                    // A tap on the badge unmutes by setting the mute end to 0, or, when not muted,
                    // opens the duration picker and mutes until now plus the chosen span.
                    ivHeaderMute.setOnClickListener(v -> {
                        if (localRepo.isMuted(targetId)) {
                            localRepo.setMuteUntil(targetId, 0L);
                            ivHeaderMute.setVisibility(View.GONE);
                            GlassDialog.showTransientInfo(this, "Notifications unmuted.");
                            try {
                                // Scoped to this package; this screen's own receiver reacts as
                                // well, rechecking that the target still exists and redrawing the
                                // header.
                                Intent ui = new Intent("CM_CONTACTS_UPDATE");
                                ui.setPackage(getPackageName());
                                sendBroadcast(ui);
                            } catch (Throwable ignored) {}
                        } else {
                            PeerDialogs.showMuteDurationDialog(this, isDark, density, (durationMs, label) -> {
                                localRepo.setMuteUntil(targetId, System.currentTimeMillis() + durationMs);
                                ivHeaderMute.setVisibility(View.VISIBLE);
                                GlassDialog.showTransientInfo(this, "Muted for " + label + ".");
                                try {
                                    Intent ui = new Intent("CM_CONTACTS_UPDATE");
                                    ui.setPackage(getPackageName());
                                    sendBroadcast(ui);
                                } catch (Throwable ignored) {}
                            });
                        }
                    });
                    // Place the mute badge right before the sticky icon when it is visible,
                    // otherwise right before the voice call button.
                    LinearLayout callsHeader = findViewById(R.id.layout_calls_header);
                    // The badge is removed and re-inserted just before the sticky pin when that is
                    // visible, otherwise before the voice button, at index 0 when the anchor is
                    // not in the row.
                    if (callsHeader != null) {
                        callsHeader.removeView(ivHeaderMute);
                        boolean stickyVisible = ivHeaderSticky != null && ivHeaderSticky.getVisibility() == View.VISIBLE;
                        int insertIndex;
                        if (stickyVisible) {
                            int stickyIdx = callsHeader.indexOfChild(ivHeaderSticky);
                            insertIndex = stickyIdx >= 0 ? stickyIdx : 0;
                        } else {
                            int voiceIdx = callsHeader.indexOfChild(btnHeaderVoice);
                            insertIndex = voiceIdx >= 0 ? voiceIdx : 0;
                        }
                        callsHeader.addView(ivHeaderMute, insertIndex);
                    }
                }

                if (isGroup) {
                    if (tvTarget != null) { 
                        tvTarget.setText(GroupManager.sanitizeDisplayText(fResolvedGroupName)); 
                        tvTarget.setTextColor(isDark ? Color.WHITE : Color.BLACK);
                    }
                    if (tvGroupDesc != null) { 
                        // A description of "..." is treated like an empty one.
                        if (fDesc == null || fDesc.trim().isEmpty() || "...".equals(fDesc)) {
                            tvGroupDesc.setVisibility(View.GONE);
                        } else {
                            tvGroupDesc.setVisibility(View.VISIBLE);
                            tvGroupDesc.setText(GroupManager.sanitizeDisplayText(fDesc)); 
                        }
                    }
                    if (tvLastSeen != null) {
                        tvLastSeen.setTextColor(ThemeHelper.getDialogBodyTextColor(isDark)); 
                        if (fCreatedAt != null && !fCreatedAt.isEmpty()) { tvLastSeen.setText("Created: " + formatLastSeenDate(fCreatedAt)); } 
                        else { tvLastSeen.setText("Group Chat"); }
                    }
                } else {
                    if (tvGroupDesc != null) tvGroupDesc.setVisibility(View.GONE);
                    if (tvTarget != null) {
                        tvTarget.setText(GroupManager.sanitizeDisplayText(targetName)); 
                        tvTarget.setTextColor(isBlocked ? android.graphics.Color.parseColor("#EF4444") : (isDark ? Color.WHITE : Color.BLACK));
                    }
                    if (tvLastSeen != null) {
                        if (isBlocked) { tvLastSeen.setTextColor(android.graphics.Color.parseColor("#EF4444")); tvLastSeen.setText("Status: Blocked"); } 
                        else if (isTargetOnline == 1) { tvLastSeen.setTextColor(android.graphics.Color.parseColor("#0070F3")); tvLastSeen.setText("Status: Online"); } 
                        else {
                            tvLastSeen.setTextColor(android.graphics.Color.parseColor("#4B5563"));
                            HashMap<String, String> contactInfo = localRepo.getContactById(targetId);
                            String dbStatus = contactInfo != null ? contactInfo.get("status") : null;
                            if (dbStatus != null && !dbStatus.equals("0") && !dbStatus.trim().isEmpty() && !dbStatus.startsWith("[")) {
                                String formattedTime = formatLastSeenDate(dbStatus);
                                if (!"Offline".equalsIgnoreCase(formattedTime)) tvLastSeen.setText("Last seen: " + formattedTime);
                                else tvLastSeen.setText("Last seen: Offline");
                            } else {
                                tvLastSeen.setText("Last seen: Offline");
                            }
                        }
                    }
                }
            });
        });
    }

    /**
     * Prefers profile.png, then profile.jpg; the cache key includes the modification time, so a
     * new picture is decoded fresh. Without a file the default app icon is shown.
     */
    public void updateMyProfileImage() {
        headerExecutor.submit(() -> {
            File myFile = new File(getFilesDir(), "profile.png"); if (!myFile.exists()) myFile = new File(getFilesDir(), "profile.jpg");
            Bitmap bmp = null; if (myFile.exists() && myFile.length() > 0) { String cacheKey = "my_profile_chat_" + myFile.lastModified(); bmp = UIManager.getCachedCircularAvatar(cacheKey, myFile); }
            final Bitmap finalBmp = bmp;
            runOnUiThread(() -> { if (ivMyProfile != null) { if (finalBmp != null) { ivMyProfile.setImageBitmap(finalBmp); } else { ivMyProfile.setImageResource(android.R.drawable.sym_def_app_icon); } ivMyProfile.postInvalidate(); } });
        });
    }

    private void showGroupCallParticipantSelectionDialog(boolean isVideo) {
        ChatActionMenuHelper.showGroupCallParticipantSelectionDialog(this, localRepo, targetId, targetName, myDeviceId, isVideo);
    }

    /**
     * Stores the line count so the input watcher can skip redraws while it stays the same.
     */
    private void applyDynamicInputBackground(int lineCount) {
        lastInputLineCount = lineCount;
        ChatMediaMenuManager.applyDynamicInputBackground(etInput, this, lineCount);
    }

    /**
     * Builds the whole screen: window flags, the uncaught handler, target resolution, the wrapped
     * input, keyboard, list and header wiring, the first header and history load, and the
     * broadcast receivers. Setup errors inside the try block show the crash screen instead of
     * closing the app.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HelpFloatingButtonManager.register(getApplication());
        // Route system back through the activity's own handler.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                handleBackPressed();
            }
        });
        SecurityHelper.initContext(this);
        // Process-wide uncaught exception handler installed by this activity.
        MainActivity.keepSystemUncaughtHandler();
        // Saved so onDestroy can put it back.
        handlerBeforeThisScreen = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(ownUncaughtHandler = (t, e) -> {
            // While this screen lives, this handler replaces the process-wide default. Finalizer
            // timeouts are only logged, main-thread failures go to the handler installed before,
            // since that looper can no longer run, OutOfMemoryError triggers a GC hint and is
            // dropped, and anything else shows the crash screen on the UI thread.
            if (e instanceof java.util.concurrent.TimeoutException) {
                // A TimeoutException on a finalizer thread, recognised by its thread name, is only
                // logged.
                if (t != null) {
                    String name = t.getName();
                    if (name != null && (name.contains("Finalizer") || "FinalizerDaemon".equals(name) || "FinalizerWatchdogDaemon".equals(name))) {
                        android.util.Log.w("FinalizerWatchdog", "Suppressed Android 5.0 Finalizer TimeoutException in ChatActivity: " + e.getMessage());
                        return;
                    }
                }
            }
            if (MainActivity.handOnMainThreadFailure(t, e)) return;
            if (e instanceof OutOfMemoryError) {
                System.gc();
                Log.e("ChatActivity", "OutOfMemory caught in ChatActivity, skipping crash screen");
                return;
            }
            // Other errors go to the crash screen; a failure to post it is dropped.
            try {
                runOnUiThread(() -> OverlayManager.showCrashScreen(this, e));
            } catch (Throwable ignored) {

            }
        });

        // FLAG_SECURE blocks screenshots and blanks the window in the recents list.
        getWindow().setFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE, android.view.WindowManager.LayoutParams.FLAG_SECURE);
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Keep the system keyboard hidden; the custom keyboard handles input.
        getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setTheme(androidx.appcompat.R.style.Theme_AppCompat_NoActionBar);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
        // Allow vector drawables to be loaded from resources.
        androidx.appcompat.app.AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        try {
            setContentView(R.layout.activity_chat);

            
            // On VANILLA_ICE_CREAM and later the content view is padded by the system bar insets;
            // liftChatFooterPosition subtracts this bottom padding.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                androidx.core.view.ViewCompat.setOnApplyWindowInsetsListener(findViewById(android.R.id.content), (v, insets) -> {
                    androidx.core.graphics.Insets bars = insets.getInsets(androidx.core.view.WindowInsetsCompat.Type.systemBars());
                    v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
                    return insets;
                });
            }

            // target_msg_id defaults to -1, meaning no jump.
            String rawPeerId = getIntent().getStringExtra("peer_id");
            targetName = getIntent().getStringExtra("peer_name");
            pendingScrollToMsgId = getIntent().getLongExtra("target_msg_id", -1);

            if (rawPeerId == null) rawPeerId = "";
            if (targetName == null) targetName = "Chat";

            localRepo = LocalRepo.getInstance(this);
            // The conversation id may differ from the raw extra, and everything below uses
            // targetId.
            targetId = localRepo.resolveConversationPeerId(rawPeerId);

            myDeviceId = DeviceHelper.getDeviceID(this);

            // For a peer, a presence refresh and the data channel warm-up start at once; groups
            // and an empty id skip both.
            if (!isGroupChat() && !targetId.isEmpty()) {
                NetworkHelper.refreshPeerPresenceAsync(this, targetId, null);
                try {
                    WebRtcDataChannelHelper.warmupChannel(this, targetId);
                } catch (Throwable ignored) {

                }
            }

            scrollHelper = new ChatActivityScrollHelper(this);
            initStickyChatState();

            ImageView chatBgView = findViewById(R.id.chat_bg_view);
            if (chatBgView != null) {
                ThemeHelper.loadBackgroundImage(this, chatBgView);
            }

            chatRootView = findViewById(R.id.chat_overlay_view);

            lvHistory = findViewById(R.id.lv_chat_history);
            etInput = findViewById(R.id.et_chat_input);

            
            // Wraps the input in a FrameLayout tagged input_wrapper at the same index and with the
            // same layout params, so icons can overlay its right edge. The tag check skips
            // wrapping when the parent already is such a wrapper; the timer and search icons are
            // then not created and stay null.
            ViewGroup parentEt = (ViewGroup) etInput.getParent();
            if (parentEt != null && !(parentEt instanceof android.widget.FrameLayout && "input_wrapper".equals(parentEt.getTag()))) {
                int index = parentEt.indexOfChild(etInput);
                ViewGroup.LayoutParams originalLp = etInput.getLayoutParams();

                parentEt.removeView(etInput);

                android.widget.FrameLayout wrapper = new android.widget.FrameLayout(this);
                wrapper.setTag("input_wrapper");
                wrapper.setLayoutParams(originalLp);

                // The input fills the wrapper width; accessory icons overlay its right edge.
                android.widget.FrameLayout.LayoutParams etLp = new android.widget.FrameLayout.LayoutParams(
                        android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                        android.view.ViewGroup.LayoutParams.WRAP_CONTENT
                );
                etLp.gravity = android.view.Gravity.CENTER_VERTICAL;
                wrapper.addView(etInput, etLp);

                float density = getResources().getDisplayMetrics().density;
                autoDestroyIconView = new ImageView(this);
                autoDestroyIconView.setTag("auto_destroy_icon");
                int iconDim = (int) (28 * density);
                android.widget.FrameLayout.LayoutParams iconLp = new android.widget.FrameLayout.LayoutParams(iconDim, iconDim);
                iconLp.gravity = android.view.Gravity.RIGHT | android.view.Gravity.CENTER_VERTICAL;
                iconLp.rightMargin = (int) (10 * density);
                autoDestroyIconView.setLayoutParams(iconLp);
                autoDestroyIconView.setImageDrawable(com.evdedex.MediaEditingIcons.getAutoDestroyVectorDrawable(this, android.graphics.Color.parseColor("#88FFFFFF")));
                autoDestroyIconView.setVisibility(android.view.View.GONE);
                autoDestroyIconView.setClickable(true);
                autoDestroyIconView.setFocusable(true);
                autoDestroyIconView.setBackgroundResource(android.R.drawable.list_selector_background);
                autoDestroyIconView.setOnClickListener(vIcon -> {
                    com.evdedex.ChatMediaMenuManager.showAutoDestroyTimerSelectionDialog(this);
                });
                wrapper.addView(autoDestroyIconView);

                // The search icon sits at the same spot as the timer icon; they show at different
                // times, search while the input is idle and the timer while the footer is
                // expanded.
                chatSearchIconView = new android.widget.ImageView(this);
                chatSearchIconView.setTag("chat_search_icon");
                android.widget.FrameLayout.LayoutParams searchLp = new android.widget.FrameLayout.LayoutParams(iconDim, iconDim);
                searchLp.gravity = android.view.Gravity.RIGHT | android.view.Gravity.CENTER_VERTICAL;
                searchLp.rightMargin = (int) (10 * density);
                chatSearchIconView.setLayoutParams(searchLp);
                chatSearchIconView.setImageResource(R.drawable.ic_search_msg_vec);
                chatSearchIconView.setColorFilter(android.graphics.Color.parseColor("#88FFFFFF"));
                chatSearchIconView.setVisibility(android.view.View.GONE);
                chatSearchIconView.setClickable(true);
                chatSearchIconView.setFocusable(true);
                chatSearchIconView.setBackgroundResource(android.R.drawable.list_selector_background);
                chatSearchIconView.setOnClickListener(vSearch -> {
                    try {
                        CustomKeyboardManager.closeActiveKeyboard();
                    } catch (Throwable ignored) {}
                    showChatSearchDialog();
                });
                wrapper.addView(chatSearchIconView);

                parentEt.addView(wrapper, index);
            }

            SharedPreferences tPrefs = getSharedPreferences("ThemePrefs", 0);
            boolean isChatDark = tPrefs.getBoolean("isDark", false);

            etInput.setBackground(AppPanels.getPillInputBg(this, isChatDark));
            etInput.setMaxLines(5);
            etInput.setVerticalScrollBarEnabled(true);

            applyDynamicInputBackground(1);

            float density = getResources().getDisplayMetrics().density;
            // 36 dp is the collapsed end padding, the same value setFooterExpanded sets when the
            // footer collapses.
            etInput.setPadding(
                    etInput.getPaddingLeft(),
                    etInput.getPaddingTop(),
                    (int) (36 * density),
                    etInput.getPaddingBottom()
            );

            btnSend = findViewById(R.id.btn_send_text);
            btnChatAdd = findViewById(R.id.btn_chat_add);
            ivTargetProfile = findViewById(R.id.iv_chat_target_profile);
            ivMyProfile = findViewById(R.id.iv_my_profile_chat);

            layoutReplyPreviewBar = findViewById(R.id.layout_reply_preview_bar);
            replyAccentBar = findViewById(R.id.reply_accent_bar);
            tvReplySenderTitle = findViewById(R.id.tv_reply_sender_title);
            tvReplyMessagePreview = findViewById(R.id.tv_reply_message_preview);
            btnCloseReplyPreview = findViewById(R.id.btn_close_reply_preview);

            // The system keyboard is disabled for the input; this screen's CustomKeyboardManager,
            // with stickers allowed, types into it.
            CustomKeyboardManager.disableSystemKeyboard(etInput);

            customKeyboard = new CustomKeyboardManager(this);
            customKeyboard.setStickerAllowed(true); 
            customKeyboard.attachToEditText(etInput, false);

            // When the keyboard hides over an empty input, focus and cursor are dropped so the
            // search icon can come back.
            customKeyboard.setOnVisibilityChangedListener(isVisible -> {
                if (!isVisible && etInput != null) {
                    CharSequence t = etInput.getText();
                    if (t == null || t.length() == 0) {
                        etInput.clearFocus();
                        try {
                            etInput.setCursorVisible(false);
                        } catch (Throwable ignored) {
                        }
                    }
                }
                updateChatInputAccessoryIcons();
            });

            // Stickers, animated or not, are sent as IMAGE files with an empty caption.
            customKeyboard.setOnStickerSelectedListener((stickerFile, isGif) -> {
                transmitFileMsgWithCaption(stickerFile, "IMAGE", "");
            });

            if (btnCloseReplyPreview != null) {
                btnCloseReplyPreview.setOnClickListener(v -> clearReplyPreview());
            }

            View chatHeader = findViewById(R.id.chat_header);
            if (chatHeader != null) {
                chatHeader.setClickable(true); chatHeader.setFocusable(true);
                chatHeader.bringToFront();
            }

            // The back button is looked up by resource name, trying btn_chat_back, btn_back and
            // iv_back in turn; with none present the header has no back button handler, while Back
            // keys still work.
            View btnBackHeader = null;
            int resBackId = getResources().getIdentifier("btn_chat_back", "id", getPackageName());
            if (resBackId == 0) resBackId = getResources().getIdentifier("btn_back", "id", getPackageName());
            if (resBackId == 0) resBackId = getResources().getIdentifier("iv_back", "id", getPackageName());
            if (resBackId != 0) btnBackHeader = findViewById(resBackId);

            if (btnBackHeader != null) {
                btnBackHeader.setClickable(true);
                btnBackHeader.setFocusable(true);
                btnBackHeader.bringToFront();
                btnBackHeader.setOnClickListener(vBack -> handleBackPressed());
            }

            // Anchors the clear button at the right, vertically centred, 10 dp in;
            // updateClearButtonMargin moves it when the footer expands.
            btnClearInput = findViewById(R.id.btn_clear_chat_input);
            if (btnClearInput != null) {
                ViewGroup.LayoutParams clp = btnClearInput.getLayoutParams();
                if (clp instanceof android.widget.RelativeLayout.LayoutParams) {
                    android.widget.RelativeLayout.LayoutParams rlp = (android.widget.RelativeLayout.LayoutParams) clp;
                    rlp.addRule(android.widget.RelativeLayout.ALIGN_PARENT_RIGHT);
                    rlp.addRule(android.widget.RelativeLayout.CENTER_VERTICAL);
                    rlp.rightMargin = (int) (density * 10);
                    btnClearInput.setLayoutParams(rlp);
                } else if (clp instanceof android.widget.FrameLayout.LayoutParams) {
                    android.widget.FrameLayout.LayoutParams flp = (android.widget.FrameLayout.LayoutParams) clp;
                    flp.gravity = android.view.Gravity.RIGHT | android.view.Gravity.CENTER_VERTICAL;
                    flp.rightMargin = (int) (density * 10);
                    btnClearInput.setLayoutParams(flp);
                }
                btnClearInput.bringToFront();

                // Clearing also ends the typing signal and resets the background to one line; with
                // the keyboard closed it also hides the timer icon and drops focus.
                btnClearInput.setOnClickListener(vClear -> {
                    etInput.setText("");
                    dispatchTypingSignal(false);
                    applyDynamicInputBackground(1);
                    
                    boolean isKeyboardOpen = (customKeyboard != null && customKeyboard.isKeyboardVisible());
                    if (!isKeyboardOpen) {
                        if (autoDestroyIconView != null) autoDestroyIconView.setVisibility(View.GONE);
                        if (etInput != null) {
                            etInput.clearFocus();
                            try {
                                etInput.setCursorVisible(false);
                            } catch (Throwable ignored) {
                            }
                        }
                    }
                    updateChatInputAccessoryIcons();
                });
            }

            // Counts newline characters and stops at four, so the result is 1 to 5 lines, matching
            // setMaxLines(5): "a\nb\nc" gives 3, ten newlines give 5. Only explicit breaks count,
            // not wrapped lines.
            final Runnable inputBgDebounce = new Runnable() {
                @Override
                public void run() {
                    if (etInput == null) return;

                    CharSequence s = etInput.getText();
                    int len = (s == null) ? 0 : s.length();

                    int nl = 0;
                    for (int i = 0; i < len; i++) {
                        if (s.charAt(i) == '\n' && ++nl >= 4) break;
                    }

                    int lineCount = nl + 1;
                    if (lineCount != lastInputLineCount) {
                        applyDynamicInputBackground(lineCount);
                    }
                }
            };

            etInput.setOnFocusChangeListener((v, hasFocus) -> {
                updateChatInputAccessoryIcons();

                // Show the search bubble only while the input is not focused.
                if (com.evdedex.ChatPanelManager.searchBubble != null) {
                    com.evdedex.ChatPanelManager.searchBubble.setVisibility(hasFocus ? android.view.View.GONE : android.view.View.VISIBLE);
                }
            });

            etInput.addTextChangedListener(new android.text.TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
                // Redraws the input background at once for texts under 120 characters; longer ones
                // queue a 350 ms redraw only when the length is a multiple of 24, so at 130
                // characters nothing happens and at 144 one is queued. A typing start is attempted
                // at lengths 8, 16, 24 and so on, further limited to one per 4 s.
                @Override public void afterTextChanged(android.text.Editable s) {
                    boolean hasText = s.length() > 0;
                    if (hasText != hasInputText) {
                        hasInputText = hasText;
                        if (hasText && btnClearInput != null) {
                            updateClearButtonMargin();
                            btnClearInput.bringToFront();
                        }
                    }

                    updateChatInputAccessoryIcons();

                    int len = s.length();

                    // Update the input background at once for short texts, debounced for long ones.
                    if (len < 120) {
                        etInput.removeCallbacks(inputBgDebounce);
                        inputBgDebounce.run();
                    } else if (len % 24 == 0) {
                        etInput.removeCallbacks(inputBgDebounce);
                        etInput.postDelayed(inputBgDebounce, 350);
                    }

                    if (hasText && len % 8 == 0) {
                        dispatchTypingSignal(true);
                    }
                }
            });

            updateChatInputAccessoryIcons();

            // Records the selection on key events without consuming them.
            etInput.setOnKeyListener((v, keyCode, eventK) -> {
                int sStart = etInput.getSelectionStart();
                int sEnd = etInput.getSelectionEnd();
                if (sStart >= 0 && sEnd >= 0 && sStart != sEnd) {
                    lastSelectionStart = Math.min(sStart, sEnd);
                    lastSelectionEnd = Math.max(sStart, sEnd);
                }
                return false;
            });

            // Lets a field taller than five lines scroll its own text, forwards the touch to the
            // custom keyboard, closes the emoji panel on a tap without a selection, and rereads
            // the selection 100 ms later once the framework has updated it. The touch is never
            // consumed.
            etInput.setOnTouchListener((v, event) -> {
                if (etInput.getLineCount() > 5) {
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    // 0xFF is MotionEvent.ACTION_MASK.
                    if ((event.getAction() & 0xFF) == android.view.MotionEvent.ACTION_UP) {
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                    }
                }

                if (customKeyboard != null) {
                    customKeyboard.handleEditTextTouch(event);
                }

                if (event.getAction() == android.view.MotionEvent.ACTION_UP) {
                    if (!etInput.hasSelection() && ChatMediaMenuManager.isEmojiPanelShowing()) {
                        ChatMediaMenuManager.hideEmojiPanel(this);
                    }
                }

                etInput.postDelayed(() -> {
                    int sStart = etInput.getSelectionStart();
                    int sEnd = etInput.getSelectionEnd();
                    if (sStart >= 0 && sEnd >= 0 && sStart != sEnd) {
                        lastSelectionStart = Math.min(sStart, sEnd);
                        lastSelectionEnd = Math.max(sStart, sEnd);
                    }
                }, 100);

                return false;
            });

            SharedPreferences prefs = getSharedPreferences("ThemePrefs", 0);
            boolean isDark = prefs.getBoolean("isDark", false);
            float density1 = getResources().getDisplayMetrics().density;

            if (chatHeader != null) {
                chatHeader.setBackground(ChatActionMenuHelper.getHighlyRoundedGlassHeader(this, isDark));
            }
            if (lvHistory != null) {
                lvHistory.setBackground(AppPanels.getFlatGlass(this, isDark));
                // Rows stack from the bottom, and TRANSCRIPT_MODE_NORMAL follows new rows only
                // when the last row is already visible, so reading older messages is not
                // interrupted.
                lvHistory.setStackFromBottom(true); lvHistory.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
                lvHistory.setClipToPadding(false);
                lvHistory.setPadding(lvHistory.getPaddingLeft(), lvHistory.getPaddingTop(), lvHistory.getPaddingRight(), (int) (8 * density1));

                // The static fast-scroll flag pauses throttled adapter refreshes while the list
                // moves; when it settles, one refresh runs 120 ms later unless scrolling has
                // started again.
                lvHistory.setOnScrollListener(new android.widget.AbsListView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(android.widget.AbsListView view, int scrollState) {
                        updateGoToButtonsVisibility();
                        if (scrollState == SCROLL_STATE_IDLE) {
                            ChatHistoryAdapter.isScrollingFast = false;
                            if (lvHistory != null) {
                                lvHistory.postDelayed(() -> {
                                    if (!ChatHistoryAdapter.isScrollingFast) {
                                        notifyHistoryChangedThrottled();
                                    }
                                }, 120);
                            }
                        } else {
                            ChatHistoryAdapter.isScrollingFast = true;
                        }
                    }

                    @Override
                    public void onScroll(android.widget.AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                        updateGoToButtonsVisibility();
                    }
                });

                // Taps by priority: in forward mode a tap toggles the row's selection; an own
                // pending-expired row offers a resend; a [MY_POSITION] payload opens a map; a
                // [JSON_PEER_SHARE] payload opens the contact prompt, which does nothing for own
                // messages. Errors are swallowed.
                lvHistory.setOnItemClickListener((parent, view, position, id) -> {
                    SyncService.notifyUserInteraction();
                    try {
                        if (chatList != null && position >= 0 && position < chatList.size()) {
                            HashMap<String, String> m = chatList.get(position);

                            if (forwardSelectionMode) {
                                toggleForwardSelection(m != null ? m.get("id") : null);
                                return;
                            }

                            if (m != null && "1".equals(m.get("pending_expired")) && myDeviceId != null
                                    && myDeviceId.equalsIgnoreCase(getRawStaticUUID(m.get("sender_id")))) {
                                ChatHistoryActionHandler.showExpiredResendDialog(this, m);
                                return;
                            }
                            String payload = (m != null) ? m.get("payload") : null;

                            if (payload != null && payload.contains("[MY_POSITION]:")) {
                                openMyPositionFromPayload(payload);
                                return;
                            }

                            if (payload != null && payload.contains("[JSON_PEER_SHARE]:")) {
                                boolean isOutMsg = false;
                                if (myDeviceId != null && m != null && myDeviceId.equalsIgnoreCase(getRawStaticUUID(m.get("sender_id")))) {
                                    isOutMsg = true;
                                }
                                showPeerShareConfirmDialog(payload, isOutMsg);
                            }
                        }
                    } catch (Exception e) {
                    }
                });
            }

            
            btnGoToTop = findViewById(R.id.btn_floating_go_top);
            btnGoToBottom = findViewById(R.id.btn_floating_go_bottom);
            if (scrollHelper != null) {
                scrollHelper.initFloatingButtons(btnGoToTop, btnGoToBottom, isDark, density);
            }

            // Bind the forward-selection action bar.
            forwardSelectionBar = findViewById(R.id.layout_forward_selection_bar);
            tvForwardSelectionCount = findViewById(R.id.tv_forward_selection_count);
            View btnForwardCancel = findViewById(R.id.btn_forward_selection_cancel);
            View btnForwardNext = findViewById(R.id.btn_forward_selection_next);
            if (btnForwardCancel != null) btnForwardCancel.setOnClickListener(v -> exitForwardSelectionMode());
            if (btnForwardNext != null) btnForwardNext.setOnClickListener(v -> proceedForwardSelection());

            btnChatAdd.setBackground(ThemeHelper.get3DBlueCircleDrawable(this, isDark));
            btnSend.setBackground(ThemeHelper.get3DBlueCircleDrawable(this, isDark));

            ImageButton btnHeaderVoice = findViewById(R.id.btn_header_voice_call);
            ImageButton btnHeaderVideo = findViewById(R.id.btn_header_video_call);

            if (btnHeaderVoice != null) {
                btnHeaderVoice.setClickable(true); btnHeaderVoice.setFocusable(true);
                btnHeaderVoice.setBackground(ThemeHelper.get3DBlueCircleDrawable(this, isDark));
                // Voice call: suspension and block checks, then microphone permission with request
                // code 115. With it, a group opens the participant picker, and a peer call starts
                // with isExternalIntentActive set so leaving for the call screen does not lock the
                // session.
                btnHeaderVoice.setOnClickListener(v -> {
                    if (ChatTransmissionManager.checkSelfSuspendedAndNotify(this)) return;
                    if (isTargetBlocked()) {
                        GlassDialog.show(this, "Peer Friend Blocked", "You cannot make voice calls to a blocked peer friend. Unblock them first.", null, false, true, (yes, in) -> {});
                        return;
                    }
                    if (androidx.core.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                        MainActivity.isRequestingPermission = true;
                        MainActivity.isSwitchingActivity = true;
                        androidx.core.app.ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.RECORD_AUDIO}, 115);
                        return;
                    }

                    if (isGroupChat()) {
                        showGroupCallParticipantSelectionDialog(false);
                    } else {
                        isExternalIntentActive = true;
                        MainActivity.isSwitchingActivity = true;
                        P2PVoiceCallManager.initiateCall(this, targetId, GroupManager.sanitizeDisplayText(targetName));
                    }
                });
            }
            if (btnHeaderVideo != null) {
                btnHeaderVideo.setVisibility(View.VISIBLE);
                btnHeaderVideo.setClickable(true); btnHeaderVideo.setFocusable(true);
                btnHeaderVideo.setBackground(ThemeHelper.get3DBlueCircleDrawable(this, isDark));
                // Video calls follow the voice flow but need camera and microphone with request
                // code 116; onRequestPermissionsResult starts the call after a grant.
                btnHeaderVideo.setOnClickListener(v -> {
                    if (ChatTransmissionManager.checkSelfSuspendedAndNotify(this)) return;
                    if (isTargetBlocked()) {
                        GlassDialog.show(this, "Peer Friend Blocked", "You cannot make video calls to a blocked peer friend. Unblock them first.", null, false, true, (yes, in) -> {});
                        return;
                    }
                    if (androidx.core.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) != android.content.pm.PackageManager.PERMISSION_GRANTED ||
                            androidx.core.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                        MainActivity.isRequestingPermission = true;
                        MainActivity.isSwitchingActivity = true;
                        androidx.core.app.ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.CAMERA, android.Manifest.permission.RECORD_AUDIO}, 116);
                        return;
                    }

                    if (isGroupChat()) {
                        showGroupCallParticipantSelectionDialog(true);
                    } else {
                        isExternalIntentActive = true;
                        MainActivity.isSwitchingActivity = true;
                        P2PVideoCallManager.initiateVideoCall(this, targetId, GroupManager.sanitizeDisplayText(targetName));
                    }
                });
            }

            btnChatAdd.setOnClickListener(v -> ChatMediaMenuManager.showAddMoreMenu(this, etInput));

            if (ivMyProfile != null) {
                updateMyProfileImage();
                ivMyProfile.setBackground(ThemeHelper.getDynamicGlowingBorder(this, Color.parseColor("#005BDB")));
                int pad = (int) (3.5f * density);
                ivMyProfile.setPadding(pad, pad, pad, pad);

                // Opens this device's own profile dialog.
                ivMyProfile.setOnClickListener(vClick -> {
                    String mName = DeviceHelper.getDeviceName(this);
                    String mPhone = DeviceHelper.getDevicePhone(this);
                    PeerDialogs.showPeerDetailDialog(this, myDeviceId, mName, mPhone, "profile");
                });
            }

            updateBlockedUiState();

            // The first header and history load; history scrolls to the bottom unless a
            // target_msg_id jump is pending.
            reloadHeader(); loadChatHistory(true);

            // The send pipeline: checks first, then the HTML is wrapped from the inside out with
            // the reply prefix, the auto-destroy tag and the message reference tag, so the stored
            // payload reads ref tag, auto-destroy tag, reply prefix, text. The input is cleared
            // before the background save, and the header reloads after the broadcast.
            btnSend.setOnClickListener(v -> {
                if (ChatTransmissionManager.checkSelfSuspendedAndNotify(this)) return;
                if (isTargetBlocked()) {
                    GlassDialog.showTransientInfo(this, "Unblock this peer friend to send messages.");
                    return;
                }
                // The identity dialog retries the whole click, so every check above runs again.
                if (warnIfPeerIdentityChangedBeforeSend(() -> {
                    if (btnSend != null) btnSend.performClick();
                })) return;

                // Whitespace-only input is not sent, but non-blank text keeps its surrounding
                // spaces.
                String rawInputText = etInput.getText().toString(); if (rawInputText.trim().isEmpty()) return;

                dispatchTypingSignal(false);

                // The shift state is refreshed now and again after the input clears.
                if (customKeyboard != null) {
                    customKeyboard.refreshAutoShiftState();
                    etInput.post(() -> {
                        if (customKeyboard != null) customKeyboard.refreshAutoShiftState();
                    });
                }

                // Moderation sees the raw text; a blocked message stays in the input so it can be
                // edited.
                TextModerator.ModerationResult modResult = TextModerator.analyzeText(this, rawInputText);
                if (modResult.isBlocked) {
                    GlassDialog.show(this, "Security Notice", "Message Blocked: Prohibited content detected (" + modResult.category + "). Transmission cancelled.", null, false, true, (yes, input) -> {});
                    return;
                }

                String msgHtml = ChatTextHelper.toHtmlSafe(etInput.getText());

                if (isReplying) {
                    msgHtml = getReplyPayloadPrefix() + msgHtml;
                    clearReplyPreview();
                }

                // The timer is one-shot and resets after tagging this message.
                if (autoDestroyDurationSeconds > 0) {
                    msgHtml = ChatTextHelper.buildAutoDestroyTag(autoDestroyDurationSeconds) + msgHtml;
                    autoDestroyDurationSeconds = 0;
                    updateAutoDestroyIconState();
                }

                etInput.setText(""); applyDynamicInputBackground(1);

                SoundManager.playChatSentSound(this);

                final String finalMsgHtml = ChatTextHelper.buildMessageRefTag() + msgHtml;

                sendExecutor.submit(() -> {
                    try {
                        long finalId = localRepo.saveChatWithStatus(targetId, myDeviceId, "TEXT", finalMsgHtml, "", 0);
                        refreshAfterLocalSend(finalId);
                        ChatTransmissionManager.broadcastChatMessageToTarget(this, localRepo, myDeviceId, targetId, "TEXT", finalMsgHtml, null, finalId);
                        runOnUiThread(() -> reloadHeader());
                    } catch (Throwable th) {
                        android.util.Log.e("ChatActivity", "Error in sendExecutor: " + th.getMessage());
                    }
                });
            });

            // Actions for chatReceiver; the two added last drive the suspension and purge flows.
            android.content.IntentFilter filter = new android.content.IntentFilter();
            filter.addAction("CM_NEW_MESSAGE");
            filter.addAction("CM_CHAT_STATUS_UPDATE");
            filter.addAction("CM_ORIGINAL_IMAGE_RECEIVED");
            filter.addAction("CM_ORIGINAL_IMAGE_CHUNK_RECEIVED");
            filter.addAction("CM_CONTACTS_UPDATE");
            filter.addAction("CM_CHAT_TARGET_DELETED");
            filter.addAction("CM_PEER_TYPING");
            filter.addAction("CM_PRESENCE_UPDATE");
            filter.addAction("CM_PRESENCE_BULK_UPDATED");
            filter.addAction("CM_PROFILE_CHANGED");

            // Account suspension notices.
            filter.addAction("CM_ACCOUNT_BLOCKED_PERM");
            filter.addAction("CM_ACCOUNT_BLOCKED_TEMP");

            androidx.core.content.ContextCompat.registerReceiver(this, chatReceiver, filter, androidx.core.content.ContextCompat.RECEIVER_NOT_EXPORTED);

            android.content.IntentFilter screenOffFilter = new android.content.IntentFilter(android.content.Intent.ACTION_SCREEN_OFF);
            androidx.core.content.ContextCompat.registerReceiver(this, screenOffReceiver, screenOffFilter, androidx.core.content.ContextCompat.RECEIVER_NOT_EXPORTED);

        } catch (Exception t) {
            OverlayManager.showCrashScreen(this, t);
        }
    }

    private static final String TAG = "ChatActivity";

    /**
     * Runs after any prompt this screen started. Code 116 needs every permission granted, 112 any
     * one location permission, 110 the camera for a selfie or a queued photo, the video chat code
     * every permission, and 102 every permission before the avatar picker opens. UIManager handles
     * media picker codes first.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Clearing both flags lets the next pause lock the session again.
        MainActivity.isRequestingPermission = false;
        isExternalIntentActive = false;

        if (UIManager.handleMediaPickerPermissionResult(this, requestCode)) {
            return;
        }

        if (requestCode == 116) {
            // An empty result, as when the prompt is interrupted, counts as denied.
            boolean cameraMicGranted = grantResults.length > 0;
            for (int res : grantResults) {
                if (res != PackageManager.PERMISSION_GRANTED) {
                    cameraMicGranted = false;
                    break;
                }
            }
            // The block is checked again because it may have changed while the prompt was up.
            if (cameraMicGranted && targetId != null) {
                if (isTargetBlocked()) {
                    GlassDialog.showTransientInfo(ChatActivity.this, "Unblock this peer friend to make video calls.");
                    return;
                }
                if (isGroupChat()) {
                    showGroupCallParticipantSelectionDialog(true);
                } else {
                    isExternalIntentActive = true;
                    MainActivity.isSwitchingActivity = true;
                    P2PVideoCallManager.initiateVideoCall(ChatActivity.this, targetId, GroupManager.sanitizeDisplayText(targetName));
                }
            } else {
                GlassDialog.showTransientInfo(ChatActivity.this, "Camera and Audio permissions are required for Video Call.");
            }
        } else if (requestCode == 112) {
            boolean locationGranted = false;
            if (grantResults != null) {
                for (int res : grantResults) {
                    if (res == PackageManager.PERMISSION_GRANTED) {
                        locationGranted = true;
                        break;
                    }
                }
            }

            // Rerunning sendMyPositionMessage repeats its checks, finds the permission and sends.
            // A grant without a pending send does nothing.
            if (locationGranted && pendingSendMyPosition) {
                pendingSendMyPosition = false;
                sendMyPositionMessage();
            } else {
                pendingSendMyPosition = false;
                if (!locationGranted) {
                    GlassDialog.showTransientInfo(ChatActivity.this, "Location permission is required to send My Position.");
                }
            }
        } else if (requestCode == 110) {
            boolean cameraGranted = grantResults.length > 0;
            for (int res : grantResults) {
                if (res != PackageManager.PERMISSION_GRANTED) {
                    cameraGranted = false;
                    break;
                }
            }
            if (cameraGranted && UIManager.pendingSelfieCallback != null) {
                UIManager.launchFrontCameraForAvatar(this, UIManager.pendingSelfieOutputName, UIManager.pendingSelfieCallback);
            } else if (cameraGranted && ChatMediaMenuManager.pendingCameraPhoto) {
                ChatMediaMenuManager.launchCameraPhoto(this);
            }
            // The pending photo flag is cleared whatever the outcome, so a later grant does not
            // open the camera.
            ChatMediaMenuManager.pendingCameraPhoto = false;
        } else if (requestCode == CameraRecorder.REQ_VIDEO_CHAT_RECORD) {
            boolean cameraMicGranted = grantResults.length > 0;
            for (int res : grantResults) {
                if (res != PackageManager.PERMISSION_GRANTED) {
                    cameraMicGranted = false;
                    break;
                }
            }
            if (cameraMicGranted) {
                ChatMediaMenuManager.launchVideoChatRecorder(this);
            } else {
                dispatchTypingSignal(false);
                GlassDialog.showTransientInfo(ChatActivity.this, "Camera and Audio permissions are required for Video Chat.");
            }
        } else if (requestCode == 102) {
            boolean readGranted = grantResults.length > 0;
            for (int res : grantResults) {
                if (res != PackageManager.PERMISSION_GRANTED) {
                    readGranted = false;
                    break;
                }
            }
            if (readGranted) {
                // The chosen picture refreshes the footer avatar and is uploaded.
                UIManager.openFilePicker(this, "AVATAR", "Choose Profile Picture", savedFile -> {
                    updateMyProfileImage();
                    AppPanels.uploadProfileToServer(getApplicationContext(), savedFile, myDeviceId);
                });
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The new intent replaces getIntent, but only its target_panel extra is acted on; the open
        // conversation stays the same.
        setIntent(intent);
        handleNotificationRouting(intent);
    }

    /**
     * A notification meant for another panel hands all its extras to the main screen and closes
     * this chat.
     */
    private void handleNotificationRouting(Intent intent) {
        if (intent == null) return;
        String targetPanel = intent.getStringExtra("target_panel");
        if (targetPanel != null) {
            Intent mainIntent = new Intent(ChatActivity.this, MainActivity.class);
            mainIntent.putExtras(intent);
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(mainIntent);
            finish();
        }
    }

    /**
     * Checks suspension and block, ends the typing signal, prefixes the caption with the
     * auto-destroy tag when a duration is armed and disarms it, then passes the file to
     * ChatTransmissionManager with the media pool.
     */
    public void transmitFileMsgWithCaption(File file, String type, String caption) {
        if (ChatTransmissionManager.checkSelfSuspendedAndNotify(ChatActivity.this)) return;
        if (isTargetBlocked()) {
            GlassDialog.showTransientInfo(ChatActivity.this, "Unblock this peer friend to send files.");
            return;
        }
        dispatchTypingSignal(false);

        String finalCaption = caption != null ? caption : "";
        if (autoDestroyDurationSeconds > 0) {
            String tag = ChatTextHelper.buildAutoDestroyTag(autoDestroyDurationSeconds);
            finalCaption = tag + finalCaption;
            autoDestroyDurationSeconds = 0;
            updateAutoDestroyIconState();
        }

        ChatTransmissionManager.transmitFileMsg(ChatActivity.this, localRepo, myDeviceId, targetId, mediaSendExecutor, file, type, null, finalCaption);
    }

    /**
     * Same as transmitFileMsgWithCaption for a batch; a null or empty list sends nothing, and the
     * tag is applied once to the shared caption.
     */
    public void transmitMultipleMediaFilesWithCaption(ArrayList<File> files, String caption) {
        if (ChatTransmissionManager.checkSelfSuspendedAndNotify(ChatActivity.this)) return;
        if (isTargetBlocked()) {
            GlassDialog.showTransientInfo(ChatActivity.this, "Unblock this peer friend to send media.");
            return;
        }
        if (files == null || files.isEmpty()) return;
        dispatchTypingSignal(false);

        String finalCaption = caption != null ? caption : "";
        if (autoDestroyDurationSeconds > 0) {
            String tag = ChatTextHelper.buildAutoDestroyTag(autoDestroyDurationSeconds);
            finalCaption = tag + finalCaption;
            autoDestroyDurationSeconds = 0;
            updateAutoDestroyIconState();
        }

        ChatTransmissionManager.transmitMultipleMediaFiles(ChatActivity.this, localRepo, myDeviceId, targetId, mediaSendExecutor, files, null, finalCaption);
    }

    /**
     * Removes stacked original_ and compressed_ prefixes one per pass: "original_compressed_a.jpg"
     * becomes "compressed_a.jpg" and then "a.jpg". Null gives an empty string.
     */
    private static String stripDownloadPrefixes(String name) {
        if (name == null) return "";
        String out = name.trim();
        while (out.startsWith("original_") || out.startsWith("compressed_")) {
            if (out.startsWith("original_")) {
                out = out.substring("original_".length());
            } else {
                out = out.substring("compressed_".length());
            }
        }
        return out;
    }

    /**
     * Picks the file name a row's progress is keyed by, for media types only: original_name from a
     * [JSON_...] payload, a payload that is itself a media file name, or the last path segment of
     * attachment_path. Other rows return null and never match.
     */
    private static String progressFileNameFromItem(HashMap<String, String> item) {
        if (item == null) return null;
        String msgType = item.get("msg_type");
        if (msgType == null) return null;

        String t = msgType.toUpperCase(Locale.ROOT);
        boolean mediaCapable = "IMAGE".equals(t)
                || "MEDIA".equals(t)
                || "VIDEO".equals(t)
                || "VOICE".equals(t)
                || "DOCUMENT".equals(t)
                || "MULTI_MEDIA".equals(t);
        if (!mediaCapable) return null;

        String payload = item.get("payload");
        if (payload != null && !payload.trim().isEmpty()) {
            String p = payload.trim();
            if (p.startsWith("[JSON_")) {
                int closeIdx = p.indexOf(']');
                if (closeIdx > 0 && closeIdx + 1 < p.length()) {
                    try {
                        JSONObject json = new JSONObject(p.substring(closeIdx + 1));
                        String original = json.optString("original_name", "");
                        if (!original.trim().isEmpty()) return original;
                    } catch (Throwable ignored) {
                    }
                }
            } else if (p.toLowerCase(Locale.ROOT).matches(".*\\.(jpg|jpeg|png|gif|webp|mp4|3gp|mkv|webm|mp3|m4a|aac|ogg|wav|pdf|doc|docx|txt)$")) {
                return p;
            }
        }

        String attach = item.get("attachment_path");
        if (attach != null && !attach.trim().isEmpty()) {
            return new java.io.File(attach).getName();
        }
        return null;
    }

    private static boolean progressNameMatches(String candidate, String cleanName, String baseClean) {
        if (candidate == null || candidate.trim().isEmpty()) return false;
        String candClean = ChatImageHelper.getCleanFileName(candidate);
        String candBase = stripDownloadPrefixes(candClean);
        String cleanNorm = ChatImageHelper.getCleanFileName(cleanName);
        String baseNorm = stripDownloadPrefixes(baseClean);

        // When the bare target is empty, the prefix-free form of the cleaned name is used instead.
        if (baseNorm.isEmpty()) {
            baseNorm = stripDownloadPrefixes(cleanNorm);
        }
        if (baseNorm.isEmpty()) return false;

        // A candidate matches when its cleaned name equals the cleaned target, their prefix-free
        // forms are equal, or either candidate form starts with the prefix-free target, ignoring
        // case. Example: "compressed_img_1.jpg" matches the target "img_1.jpg".
        return candClean.equalsIgnoreCase(cleanNorm)
                || candBase.equalsIgnoreCase(baseNorm)
                || candClean.toLowerCase(Locale.ROOT).startsWith(baseNorm.toLowerCase(Locale.ROOT))
                || candBase.toLowerCase(Locale.ROOT).startsWith(baseNorm.toLowerCase(Locale.ROOT));
    }

    /**
     * Updates only rows on screen whose tag is a ChatViewHolder and whose file name matches; the
     * loop runs on the list's next frame.
     */
    private void updateVisibleImageProgress(String cleanName, String baseClean, int safePct) {
        if (lvHistory == null || chatList.isEmpty()) return;
        lvHistory.post(() -> {
            try {
                int first = lvHistory.getFirstVisiblePosition();
                float density = getResources().getDisplayMetrics().density;
                for (int i = 0; i < lvHistory.getChildCount(); i++) {
                    View child = lvHistory.getChildAt(i);
                    if (child == null) continue;
                    Object tag = child.getTag();
                    if (!(tag instanceof ChatHistoryAdapter.ChatViewHolder)) continue;

                    int pos = first + i;
                    if (pos < 0 || pos >= chatList.size()) continue;
                    HashMap<String, String> item = chatList.get(pos);
                    String itemName = progressFileNameFromItem(item);
                    if (!progressNameMatches(itemName, cleanName, baseClean)) continue;

                    ChatHistoryAdapter.ChatViewHolder holder = (ChatHistoryAdapter.ChatViewHolder) tag;
                    ChatHistoryAdapterMediaBinder.updateVisibleProgress(holder, safePct, density);
                }
            } catch (Throwable ignored) {
            }
        });
    }

    /**
     * Searches only the last 64 rows, newest first; in a 200-row list that is indices 199 down to
     * 136.
     */
    private static boolean listContainsMessageId(List<HashMap<String, String>> list, String id) {
        if (list == null || id == null || id.trim().isEmpty()) return false;
        int start = Math.max(0, list.size() - 64);
        for (int i = list.size() - 1; i >= start; i--) {
            HashMap<String, String> item = list.get(i);
            if (item != null && id.equals(item.get("id"))) return true;
        }
        return false;
    }

    /**
     * Adds the row to chatList unless its id is already among the last 64, then hands it to the
     * adapter and scrolls down; before the adapter exists a full load runs instead.
     */
    private void appendMessageToVisibleHistory(final HashMap<String, String> msg) {
        if (msg == null || isFinishing()) return;
        runOnUiThread(() -> {
            if (isFinishing()) return;
            String id = msg.get("id");
            if (!listContainsMessageId(chatList, id)) {
                chatList.add(msg);
            }
            if (historyAdapter == null) {
                loadChatHistory(false);
                return;
            }
            historyAdapter.appendMessage(msg);
            scrollToBottomDirect();
        });
    }

    /**
     * Captures the target before queuing, then reads the newest row of the conversation on
     * historyExecutor and appends it, so the list is not rebuilt while the keyboard is open.
     */
    private void appendLatestIncomingMessage() {
        final String peerId = targetId;
        historyExecutor.submit(() -> {
            try {
                final HashMap<String, String> lastIncomingMsg = (localRepo != null && peerId != null) ? localRepo.getLastChat(peerId) : null;
                appendMessageToVisibleHistory(lastIncomingMsg);
            } catch (Throwable ignored) {
            }
        });
    }

    /**
     * Runs on the send worker: reads the saved row there, then on the UI thread appends it when
     * the keyboard was open and the row was found, or reloads and scrolls down otherwise. An id of
     * 0 or less skips the read.
     */
    private void refreshAfterLocalSend(final long localMsgId) {
        final HashMap<String, String> sentRow = (localMsgId > 0) ? localRepo.getChatById(targetId, String.valueOf(localMsgId)) : null;
        final boolean keyboardShown = customKeyboard != null && customKeyboard.isKeyboardVisible();
        runOnUiThread(() -> {
            if (keyboardShown && sentRow != null) {
                appendMessageToVisibleHistory(sentRow);
            } else {
                loadChatHistory(true);
                scrollToBottomDirect();
            }
        });
    }

    /**
     * Redraws at most once per 300 ms of uptime and not during fast scrolling. Dropped calls are
     * not retried, so a call 100 ms after another leaves the screen unchanged until the next
     * refresh.
     */
    private void notifyHistoryChangedThrottled() {
        if (isFinishing() || historyAdapter == null) return;
        if (ChatHistoryAdapter.isScrollingFast) return;

        long now = android.os.SystemClock.uptimeMillis();
        if (now - lastHistoryNotifyMs < 300L) return;
        lastHistoryNotifyMs = now;
        historyAdapter.notifyDataSetChanged();
    }

    public void loadChatHistory() {
        loadChatHistory(false);
    }

    /**
     * Queues a full reload: expired auto-destroy rows are removed and all rows read, then on the
     * UI thread chatList and the adapter are replaced, the pin is validated, and the view scrolls
     * to a pending message, to the bottom when asked, or only updates the go-to buttons.
     */
    public void loadChatHistory(boolean shouldScrollToBottom) {
        // Set before queuing so onResume treats the load as already requested.
        historyLoadRequested = true;

        historyExecutor.submit(() -> {
            try {
                if (localRepo != null && myDeviceId != null) {
                    localRepo.cleanExpiredAutoDestroyMessages(myDeviceId);
                }
                ArrayList<HashMap<String, String>> chatListData = localRepo.getAllChats(targetId);
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed()) return;

                    chatList.clear();
                    chatList.addAll(chatListData);

                    if (historyAdapter == null) {
                        // The adapter is created on the first load; later loads only swap its
                        // data.
                        historyAdapter = new ChatHistoryAdapter(ChatActivity.this, chatListData, myDeviceId, targetId, GroupManager.sanitizeDisplayText(targetName), localRepo);
                        lvHistory.setAdapter(historyAdapter);
                    } else {
                        historyAdapter.updateData(chatListData);
                    }

                    validateStickyMessage(chatListData);
                    updateStickyHeaderIcon();

                    // Handle targeted message scroll
                    if (pendingScrollToMsgId > 0 && chatList.size() > 0) {
                        final long scrollTargetId = pendingScrollToMsgId;
                        pendingScrollToMsgId = -1L; // Reset
                        // The 120 ms delay lets the new rows lay out before the position is looked
                        // up.
                        lvHistory.postDelayed(() -> scrollToMessageIdAtBottom(scrollTargetId), 120L);
                    } else if (shouldScrollToBottom && chatList.size() > 0) {
                        scrollToBottomDirect();
                    } else {
                        // With nothing to scroll to, only the go-to buttons are updated, 200 ms
                        // later, once the new rows are laid out.
                        lvHistory.postDelayed(ChatActivity.this::updateGoToButtonsVisibility, 200L);
                    }
                });
            } catch (Throwable t) {
                android.util.Log.e(TAG, "Error loading chat history: " + t.getMessage());
            }
        });
    }

    /**
     * Handles returns from editors and cameras: code 119 brings an edited file, 110 a camera
     * photo, and the video chat code a recording. Each opens the caption prompt 250 ms later, and
     * a confirmed caption sends the file.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The returning intent is over, so the next pause may lock the session again.
        isExternalIntentActive = false;

        if (UIManager.handleSelfieCameraResult(this, requestCode, resultCode, data)) {
            return;
        }

        if (requestCode == 119 && resultCode == android.app.Activity.RESULT_OK && data != null) {
            String editedPath = data.getStringExtra("edited_file_path");
            String mediaType = data.getStringExtra("edited_media_type");
            if (editedPath != null && !editedPath.trim().isEmpty()) {
                File editedFile = new File(editedPath);
                if (editedFile.exists() && editedFile.length() > 0L) {
                    String safeMediaType = (mediaType != null && !mediaType.isEmpty()) ? mediaType : "IMAGE";
                    // MEDIA is labelled Video, VOICE or AUDIO Audio, anything else Photo / Image;
                    // a missing type is treated as IMAGE.
                    String previewLabel = "MEDIA".equalsIgnoreCase(safeMediaType) ? "Video" : ("VOICE".equalsIgnoreCase(safeMediaType) || "AUDIO".equalsIgnoreCase(safeMediaType) ? "Audio" : "Photo / Image");
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        if (!isFinishing() && !isDestroyed()) {
                            ChatMediaMenuManager.promptMediaCaptionWithEditOption(ChatActivity.this, previewLabel, editedFile, caption -> {
                                transmitFileMsgWithCaption(editedFile, safeMediaType, caption);
                            }, null);
                        }
                    }, 250L);
                    return;
                }
            }
        }

        if (requestCode == 110 && resultCode == android.app.Activity.RESULT_OK) {
            File tempPhotoFile = new File(getCacheDir(), "temp_camera.jpg");
            if (tempPhotoFile.exists() && tempPhotoFile.length() > 0) {
                // The photo is normalized on the media pool: bounds are read first, a sample size
                // for a 1280 by 1280 target is applied, it is decoded as RGB_565, rotated upright
                // and written back over the temp file as JPEG at quality 90. A failure leaves the
                // file as captured and still opens the prompt.
                mediaSendExecutor.submit(() -> {
                    try {
                        // Decode with downsample limits (1280x1280) to keep memory use low
                        android.graphics.BitmapFactory.Options options = new android.graphics.BitmapFactory.Options();
                        options.inJustDecodeBounds = true;
                        android.graphics.BitmapFactory.decodeFile(tempPhotoFile.getAbsolutePath(), options);
                        
                        options.inSampleSize = MemorySafetyChecker.calculateInSampleSize(options, 1280, 1280);
                        options.inJustDecodeBounds = false;
                        options.inPreferredConfig = android.graphics.Bitmap.Config.RGB_565; // Minimal RAM safe config

                        android.graphics.Bitmap rawBmp = android.graphics.BitmapFactory.decodeFile(tempPhotoFile.getAbsolutePath(), options);
                        if (rawBmp != null) {
                            android.graphics.Bitmap uprightBmp = ChatImageHelper.rotateBitmapIfRequired(rawBmp, tempPhotoFile);
                            if (uprightBmp != null) {
                                try (java.io.FileOutputStream fos = new java.io.FileOutputStream(tempPhotoFile)) {
                                    uprightBmp.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, fos);
                                    fos.flush();
                                }
                                // The rotated copy is recycled only when it is a separate bitmap,
                                // then the decoded one, so neither stays in memory after encoding.
                                if (uprightBmp != rawBmp && !uprightBmp.isRecycled()) {
                                    uprightBmp.recycle();
                                }
                            }
                            if (rawBmp != null && !rawBmp.isRecycled()) {
                                rawBmp.recycle();
                            }
                        }
                    } catch (Throwable t) {
                        Log.w(TAG, "Failed to normalize camera rotation: " + t.getMessage());
                    }
                    final File fPhotoToOpen = tempPhotoFile;
                    new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(() -> {
                        if (!isFinishing() && !isDestroyed()) {
                            ChatMediaMenuManager.promptMediaCaptionWithEditOption(ChatActivity.this, "Photo", fPhotoToOpen, caption -> {
                                transmitFileMsgWithCaption(fPhotoToOpen, "IMAGE", caption);
                            }, () -> {
                                // Cancelling the caption prompt deletes the temp photo.
                                try { fPhotoToOpen.delete(); } catch (Throwable ignored) {}
                            });
                        }
                    }, 250L);
                });
            }
        } else if (requestCode == CameraRecorder.REQ_VIDEO_CHAT_RECORD && resultCode == android.app.Activity.RESULT_OK) {
            new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(() -> {
                if (!isFinishing() && !isDestroyed()) {
                    // The recording is fetched only after the delay and only while the screen is
                    // open; cancelling the prompt deletes it.
                    File rawVideoFile = CameraRecorder.dapatkanFileHasilRekam(ChatActivity.this, requestCode, resultCode, data);
                    if (rawVideoFile != null && rawVideoFile.exists() && rawVideoFile.length() > 0) {
                        final File fVideoToOpen = rawVideoFile;
                        ChatMediaMenuManager.promptMediaCaptionWithEditOption(ChatActivity.this, "Video", fVideoToOpen, caption -> {
                            transmitFileMsgWithCaption(fVideoToOpen, "MEDIA", caption);
                        }, () -> {
                            try { fVideoToOpen.delete(); } catch (Throwable ignored) {}
                        });
                    }
                }
            }, 250L);
        } else {
            // Any other result, including a cancelled capture or an unhandled code, clears the
            // typing signal. A cancelled video capture also drops its empty media entry.
            if (requestCode == CameraRecorder.REQ_VIDEO_CHAT_RECORD) CameraRecorder.dapatkanFileHasilRekam(this, requestCode, resultCode, data);
            dispatchTypingSignal(false);
        }
    }

    /**
     * Fetches moderator notifications on a worker thread. While open, illegal-content warnings,
     * unread verdicts and unread bug replies appear as dialogs; when closing, only warnings are
     * raised, as system alerts. Warnings carry no read flag, so they appear on every check.
     * CASE_CLOSED removes the report binding, shows a notice whose callback reloads history, and
     * acknowledges it to the server.
     */
    private void checkModeratorNotifications(boolean isClosing) {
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
                // The body is read once and then closed; a failed response is only closed.
                if (res.isSuccessful() && res.body() != null) {
                    String resBody = res.body().string();
                    res.close();
                    JSONObject root = new JSONObject(resBody);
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
                                    bindingsPrefs.edit().remove(repId).apply();
                                    runOnUiThread(() -> {
                                        String title = "Report Case Closed";
                                        String msg = "The report case (ID: " + repId + ") has been officially closed by evdeDex moderators. Thank you for your cooperation.";
                                        GlassDialog.show(this, title, msg, null, false, true, (yes, in) -> loadChatHistory(false));
                                        new Thread(() -> {
                                            try {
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

    /**
     * Sets itself as the active instance, then finishes at once when the vault is locked or a
     * registered device is not authenticated; only after those checks is the peer reported to
     * SyncService and the app marked foreground.
     */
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

        // Any external intent is over once the screen is back.
        isExternalIntentActive = false;

        // Restore keyboard window popup if it was open
        if (customKeyboard != null && keyboardPopupWindowNeedsRestore) {
            keyboardPopupWindowNeedsRestore = false;
            View decor = getWindow() != null ? getWindow().getDecorView() : null;
            Runnable restoreKb = () -> {
                if (customKeyboard != null) customKeyboard.showKeyboard();
            };
            if (decor != null) {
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
            // Stamped so the presence loop does not fetch again for three minutes; after each
            // fetch, delivery of pending chats is retried.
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
        // Checked before marking rows read, since afterwards none would be unread; the result
        // decides whether a peer receipt is sent below.
        if (!isGroupChat() && targetId != null && localRepo.hasUnreadMessagesFromPeer(targetId, myId)) {
            hadUnreadIncoming = true;
        }
        List<String> groupReadRefs = null;
        if (isGroupChat()) {
            groupReadRefs = localRepo.getRecentGroupMessageRefs(targetId, myId, 100);
        }
        localRepo.markReceivedMessagesAsRead(targetId, myId);

        // Clear the unread indicator on the dashboard immediately
        if (com.evdedex.MainActivity.activeMainActivityInstance != null) {
            // Refreshes the main screen's unread state, sidebar badges and conversation list when
            // that screen is alive.
            com.evdedex.MainActivity.hasUnseenChats = localRepo.hasAnyUnreadPersonalChatsLocal(myId);
            com.evdedex.MainActivity.activeMainActivityInstance.calculateSidebarBadgeCounts();
            ChatPanelManager.renderConversations(com.evdedex.MainActivity.activeMainActivityInstance, localRepo);
        }

        historyExecutor.submit(() -> {
            try {
                if (localRepo != null && myDeviceId != null) {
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
            // Cancels the notification whose id is the hashCode of the target id.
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
            // Peer receipts go out only when something was unread, and never to a blocked peer.
            new Thread(() -> NetworkHelper.sendReceiptFast(ChatActivity.this, targetId, "SYS_CHAT_READ", "")).start();
        }

        // Removing first keeps repeated resumes from scheduling a second loop.
        livePresenceHandler.removeCallbacks(livePresenceRunnable);
        livePresenceHandler.post(livePresenceRunnable);

        autoDestroyWatcherHandler.removeCallbacks(autoDestroyWatcherRunnable);
        autoDestroyWatcherHandler.postDelayed(autoDestroyWatcherRunnable, 5000L);

        lastPeriodicCheckTime = System.currentTimeMillis();
        checkModeratorNotifications(false);

        // Start actively observing real-time connectivity changes for as long as this chat view is active
        IntentFilter connFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
        // Registered on each resume and unregistered in onPause, so it listens only while the
        // screen is resumed.
        ContextCompat.registerReceiver(ChatActivity.this, connectivityReceiver, connFilter, ContextCompat.RECEIVER_EXPORTED);
        
        // Re-sync the current network state once upon resume and show dialog if offline
        lastNetworkState = NetworkHelper.isNetworkAvailable(ChatActivity.this);
        if (!lastNetworkState) {
            offlineDialog = showPersistentOfflineDialog();
        }
    }

    /**
     * Records whether the keyboard was open, hides it, stops media and both loops, ends typing,
     * disarms the timer, stops screenshot watching and connectivity, closes the offline dialog and
     * runs the moderator check in closing mode. Then, when not finishing and no call, canvas,
     * external intent or permission prompt is active, it locks the session and leaves.
     */
    @Override
    protected void onPause() {
        super.onPause();
        keyboardPopupWindowNeedsRestore = (customKeyboard != null && customKeyboard.isKeyboardVisible());
        // Hide the keyboard before the activity is stopped.
        try {
            if (customKeyboard != null) customKeyboard.hideKeyboard();
            CustomKeyboardManager.closeActiveKeyboard();
        } catch (Throwable ignored) {}
        ChatMediaPlayerHelper.closeAndStopPlayer();
        ChatMediaPagerHelper.closeAndStopPager();
        activeChatActivityInstance = null;
        SyncService.activeChatPeerId = null;
        autoDestroyWatcherHandler.removeCallbacks(autoDestroyWatcherRunnable);

        dispatchTypingSignal(false);
        stopTypingPulsingEffect();

        // An armed timer does not survive a pause.
        if (autoDestroyDurationSeconds > 0) {
            setAutoDestroyDurationSeconds(0);
        }

        stopScreenshotFileObserver();
        livePresenceHandler.removeCallbacks(livePresenceRunnable);
        ChatMediaMenuManager.hideEmojiPanel(this);
        try {
            // Unregistering a receiver that was never registered throws, which is ignored.
            unregisterReceiver(connectivityReceiver);
        } catch (Exception ignored) {}

        if (offlineDialog != null && offlineDialog.isShowing()) {
            try { offlineDialog.dismiss(); } catch (Exception ignored) {}
            offlineDialog = null;
        }
        checkModeratorNotifications(true);

        // Detect an active call or an open media canvas
        boolean isCallActive = P2PVideoCallManager.getActiveVideoCallInstance() != null ||
                               P2PVoiceCallManager.getActiveCallInstance() != null ||
                               VoiceCallActivity.activeVoiceActivityInstance != null ||
                               VideoCallActivity.activeVideoActivityInstance != null;
        boolean isCanvasActive = ChatPhotoCanvasManager.isPhotoCanvasOpen() || ChatVideoCanvasManager.isVideoCanvasOpen();

        // A finishing screen is leaving on purpose, so onDestroy does not wipe the keys and no
        // forced login is requested.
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

    /**
     * Repeats onPause's lock decision and stops media and the auto-destroy loop again, so a stop
     * reached after a pause that did not lock is still checked.
     */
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
        // The handler from before this screen takes over again, so a later failure is not shown
        // on this closed screen.
        if (Thread.getDefaultUncaughtExceptionHandler() == ownUncaughtHandler) Thread.setDefaultUncaughtExceptionHandler(handlerBeforeThisScreen);
        ChatMediaPlayerHelper.closeAndStopPlayer();
        ChatMediaPagerHelper.closeAndStopPager();
        autoDestroyWatcherHandler.removeCallbacks(autoDestroyWatcherRunnable);

        // Open canvases are closed so they do not outlive the screen.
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

        // Each receiver is unregistered in its own try block, because a setup failure in onCreate
        // may have prevented its registration.
        try {
            unregisterReceiver(chatReceiver);
        } catch (Exception ignored) {}

        try {
            unregisterReceiver(screenOffReceiver);
        } catch (Exception ignored) {}

        super.onDestroy();
    }

}
