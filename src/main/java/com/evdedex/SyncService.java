/*
 * Keeps a foreground Android service running that syncs messages by pulling pending items from a
 * relay through a throttled, single-threaded poll path. The poll interval shrinks while the app is
 * visible, a chat is open, a transfer runs or a short burst window is open. onCreate builds the
 * repo and HTTP client on a background thread. onCoreInitialized and onStartCommand then route the
 * latest start intent either through a boot network gate or straight into handleStartIntent and a
 * one-time startup routine. Static fields hold foreground, call-signaling and burst state, so
 * other components steer polling through static methods that act on the single live instance. The
 * service also holds wake and Wi-Fi locks while busy, refreshes presence on a timer, listens on a
 * realtime database node for call offers and creates notification channels.
 */
package com.evdedex;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.OkHttpClient;

import org.json.JSONObject;

/**
 * onCreate stores the live object in the static instance field and onDestroy clears it. Each
 * static helper that needs it does nothing while it is null.
 */
public class SyncService extends Service {

    private static final String TAG = "SyncService";

    /**
     * Channel id for message and alert notifications. Because existing channels are never
     * modified, a new id is the only way new channel settings take effect.
     */
    public static final String CHANNEL_ID = "CM_Alerts_V24_PureSilent_HeadsUp";
    /**
     * Minimum-importance channel that carries the persistent foreground notification built in
     * ensureForeground and the media projection variants.
     */
    public static final String MONITOR_CHANNEL_ID = "CM_Monitor_Channel_V3";

    /**
     * Written by setAppInForeground and read by the poll loop, the wake lock check and the idle
     * alarm logic. Only while it is true can the loop pick its 1.2 s, 2.2 s and 9 s tiers.
     */
    public static boolean isAppInForeground = false;
    /**
     * Peer of the chat now on screen, or null. A non-empty value selects the 2.2 s foreground
     * tier, and the value is passed to every relay pull.
     */
    public static String activeChatPeerId = null;

    /**
     * Two minutes. isUserIdle reports idle once the last interaction is older than this, but only
     * in the background with no transfer running.
     */
    public static final long INACTIVITY_SLEEP_TIMEOUT_MS = 2 * 60_000L;

    /**
     * Both client and repo are assigned by the init thread started in onCreate and stay null until
     * it runs. Runnables copy them into locals and retry while either is still null.
     */
    private volatile OkHttpClient client;
    private volatile LocalRepo repo;
    private static SyncService instance = null;
    /**
     * Guards the one-time presence registration and direct P2P listener start at the end of
     * runOneTimeStartup. onDestroy resets it.
     */
    private volatile boolean isRunning = false;
    /**
     * Set at the end of the init thread. Until then onStartCommand only stores the intent and
     * returns.
     */
    private volatile boolean coreInitialized = false;
    /**
     * Set before the startup thread runs and cleared again by that thread when repo or client is
     * not ready. This lets the retry pass the guard.
     */
    private volatile boolean startupRoutineStarted = false;

    /**
     * Lets onCoreInitialized wait one extra 800 ms for a start intent, but only once per service
     * instance.
     */
    private boolean coreReadyCheckScheduled = false;
    private final Handler startupHandler = new Handler(Looper.getMainLooper());

    /**
     * Partial wake lock created in onCreate. It is acquired with a ten-minute timeout while
     * isBusyForWakeLock holds and released once it does not.
     */
    private PowerManager.WakeLock wakeLock;
    private WifiManager.WifiLock wifiLock;
    /**
     * Receives screen on and off broadcasts. It is registered once in onCreate and unregistered in
     * onDestroy.
     */
    private BroadcastReceiver screenOffReceiver = null;

    /**
     * Starts at class load time, so the idle timeout counts from then until the first
     * notifyUserInteraction call.
     */
    private static volatile long lastUserInteractionTime = System.currentTimeMillis();
    /**
     * notifyUserInteraction clears this flag and calls wakeUpFromIdleSleep only when the flag was
     * true.
     */
    private static volatile boolean isUserIdleSleeping = false;

    /**
     * Identity values taken from start intent extras. The id and phone are normalized with
     * normalizeId. getDevId falls back to DeviceHelper while the id is null.
     */
    private String devIdCached = null;
    private String devPhCached = null;
    private String devNameCached = null;

    /**
     * Time of the last poll request that passed the 350 ms throttle. Both triggerImmediatePoll and
     * executeDirectPollNow read and update it, and zeroing it lets the next request through at
     * once.
     */
    private static long lastPollTriggerTime = 0;
    /**
     * True between startCallSignalingFastPoll and stopCallSignalingFastPoll. While set, the 1.8 s
     * call loop replaces polling from the regular loop.
     */
    private static boolean isCallSignalingActive = false;
    private static final long BURST_WINDOW_MS = 45_000L;
    /**
     * Epoch millis until which burst mode lasts. The initial 0 means no burst is active.
     */
    private static volatile long fastBurstUntilMs = 0L;

    // Single-threaded worker for light tasks that must not block the main thread
    // (auto-destroy sweep, pending presence refresh).
    private static final ExecutorService autoDestroyCleanerExecutor = Executors.newSingleThreadExecutor();

    /**
     * Runs relay pulls one at a time, in the order they were requested. The isPollingActive flag
     * and the processed id map are passed along with each pull.
     */
    private static final ExecutorService pollExecutor = Executors.newSingleThreadExecutor();
    private final AtomicBoolean isPollingActive = new AtomicBoolean(false);
    /**
     * Shared by every pull and handed in each time. It is a concurrent map because pulls run on
     * the executor thread, not the main thread.
     */
    private final Map<String, Long> processedRelayFileIds = new ConcurrentHashMap<>();

    private final Random jitterRandom = new Random();
    /**
     * Throttle timestamps for the maintenance tasks in the poll loop. Starting at 0 makes each
     * task due on the loop's first tick.
     */
    private long lastPendingPresenceCheckMs = 0L;
    private long lastAutoDestroyCleanMs = 0L;
    private long lastReadinessAnnounceMs = 0L;
    private long lastWakePullCheckMs = 0L;

    private final Handler debounceHandler = new Handler(Looper.getMainLooper());
    /**
     * Performs one relay pull, and every poll request in this service ends here. It retries every
     * second while init is incomplete and every 10 s while the server is in cooldown. It copies
     * repo and client first so the executor task sees the same non-null pair it checked.
     */
    private final Runnable debounceRunnable = () -> {
        LocalRepo currentRepo = repo;
        OkHttpClient currentClient = client;
        if (currentRepo == null || currentClient == null) {
            debounceHandler.postDelayed(this.debounceRunnable, 1000);
            return;
        }
        if (SslHelper.isServerInCooldown()) {
            debounceHandler.postDelayed(this.debounceRunnable, 10_000);
            return;
        }
        // activeChatPeerId and getDevId are read now on the main thread, not later when the
        // executor task runs.
        pollExecutor.execute(() -> SyncRelayManager.pullPendingMessagesOnce(
                SyncService.this, currentRepo, currentClient, isPollingActive, 
                processedRelayFileIds, getDevId(), activeChatPeerId));
    };

    /**
     * One shared Runnable instance, so the single removeCallbacks in onDestroy clears both delayed
     * retries posted for a wake pull.
     */
    private final Runnable wakePullRetryRunnable = this::executeDirectPollNow;
    private final Runnable callSignalingStopRunnable = SyncService::stopCallSignalingFastPoll;

    private final Handler callSignalingHandler = new Handler(Looper.getMainLooper());
    /**
     * While call signaling is active, forces a pull about every 1.8 s by posting the debounce
     * runnable directly, which bypasses the 350 ms throttle. Once the flag drops, it removes
     * itself instead of reposting.
     */
    private final Runnable callSignalingRunnable = new Runnable() {
        @Override
        public void run() {
            if (isCallSignalingActive) {
                // Zeroed so that any throttled poll request made during the call also goes through
                // at once instead of being pushed back.
                lastPollTriggerTime = 0;

                debounceHandler.removeCallbacks(debounceRunnable);
                debounceHandler.post(debounceRunnable);
                callSignalingHandler.postDelayed(this, 1800);
            } else {
                callSignalingHandler.removeCallbacks(this);
            }
        }
    };

    private final Handler foregroundPollHandler = new Handler(Looper.getMainLooper());
    /**
     * Null until the first tick, so the first run of the loop always calls updateIdlePollAlarm.
     */
    private Boolean lastIdleAlarmScreenOn = null;
    /**
     * Self-rescheduling main-thread loop. Each tick runs maintenance, possibly polls, adjusts the
     * wake lock and posts itself again after a jittered interval. Only one copy is ever pending
     * because startForegroundPolling removes the runnable before posting it.
     */
    private final Runnable foregroundPollRunnable = new Runnable() {
        @Override
        public void run() {
            boolean isInActiveChatRoom = (activeChatPeerId != null && !activeChatPeerId.isEmpty());
            boolean isDownloadingChunks = isTransferOrChunkActive();
            boolean screenOn = isScreenOnNow();
            boolean burst = isFastBurstActive();
            boolean busy = isBusyForWakeLock();

            // Maintenance (auto-destroy sweep, presence refresh) runs regardless of
            // foreground or call-signaling state.
            long nowMs = System.currentTimeMillis();
            if (repo != null && nowMs - lastAutoDestroyCleanMs >= 60_000L) {
                lastAutoDestroyCleanMs = nowMs;
                final LocalRepo currentRepo = repo;
                final String currentDevId = getDevId();
                // Throttled to once per minute and run off the main thread.
                autoDestroyCleanerExecutor.submit(() -> {
                    try {
                        // A true result means messages were removed, so the live main activity, if
                        // any, recounts its sidebar badges.
                        boolean changed = currentRepo.cleanExpiredAutoDestroyMessages(currentDevId);
                        if (changed && MainActivity.activeMainActivityInstance != null) {
                            MainActivity.activeMainActivityInstance.calculateSidebarBadgeCounts();
                        }
                    } catch (Throwable ignored) {}
                });
            }

            // During call signaling the 1.8 s call loop already polls, so this tick does not add
            // pulls. Otherwise it polls when the app is visible, the screen is on, a transfer runs
            // or a burst window is open. In the background with the screen off it does not poll
            // here.
            if (!isCallSignalingActive && (isAppInForeground || screenOn || isDownloadingChunks || burst)) {
                executeDirectPollNow();
            }
            // Returns at once unless five minutes have passed since the last check, so calling it
            // on every tick is cheap.
            maybeRefreshPendingPresence();
            // At most once every two minutes.
            if (nowMs - lastWakePullCheckMs >= 2 * 60_000L) {
                lastWakePullCheckMs = nowMs;
                try {
                    PresenceGateManager.maybeSendStuckWakePulls(getApplicationContext());
                } catch (Throwable ignored) {}
            }
            // At most once every five minutes.
            if (nowMs - lastReadinessAnnounceMs >= 5 * 60_000L) {
                lastReadinessAnnounceMs = nowMs;
                try {
                    SignalProtocolManager.maybeAnnounceReadiness(getApplicationContext());
                } catch (Throwable ignored) {}
            }
            // Re-evaluated on every tick, so the lock is taken again after its ten-minute timeout
            // if the service is still busy, and dropped as soon as it is not.
            if (busy) acquireBusyWakeLock();
            else releaseIdleWakeLock();

            // Power-aware base interval: fastest while transferring or inside a chat room,
            // slowest when the app is in background and the screen is off.
            int baseInterval;
            // Example: in the background with the screen on and no transfer or burst, 30000 +
            // nextInt(15000) gives a delay of 30 to 45 s. With the screen off it gives 240 to 270
            // s. In the foreground on the chat list it gives 9 to 12 s.
            int maxJitter;
            if (isAppInForeground) {
                if (isDownloadingChunks) { baseInterval = 1200; maxJitter = 400; }
                else if (isInActiveChatRoom) { baseInterval = 2200; maxJitter = 600; }
                else { baseInterval = 9000; maxJitter = 3000; }
            } else if (isDownloadingChunks || burst) {
                baseInterval = 10000; maxJitter = 5000;
            } else if (screenOn) {
                baseInterval = 30000; maxJitter = 15000;
            } else {
                baseInterval = 240000; maxJitter = 30000;
            }

            // The alarm is rescheduled only when the screen state changes between ticks, not on
            // every tick.
            if (lastIdleAlarmScreenOn == null || lastIdleAlarmScreenOn != screenOn) {
                lastIdleAlarmScreenOn = screenOn;
                updateIdlePollAlarm();
            }
            // Math.max keeps the bound at least 1, because Random.nextInt throws for a zero bound.
            int calculatedInterval = baseInterval + jitterRandom.nextInt(Math.max(1, maxJitter));
            foregroundPollHandler.postDelayed(this, calculatedInterval);
        }
    };

    private final Handler keywordSyncHandler = new Handler(Looper.getMainLooper());
    /**
     * Hourly check that syncs the keyword list at most once every 24 h. The last sync time is kept
     * in SyncPrefs, so the limit survives service restarts.
     */
    private final Runnable keywordSyncRunnable = new Runnable() {
        @Override
        public void run() {
            // In the background the check is skipped, but the hourly chain continues.
            if (!isAppInForeground) {
                keywordSyncHandler.postDelayed(this, 1 * 60 * 60_000);
                return;
            }
            SharedPreferences sp = getSharedPreferences("SyncPrefs", MODE_PRIVATE);
            long lastKwSync = sp.getLong("last_kw_sync", 0L);
            long now = System.currentTimeMillis();
            if (now - lastKwSync > 24L * 60L * 60L * 1000L) {
                // The timestamp is written before the sync is started, so the next attempt waits a
                // full day whatever the outcome.
                sp.edit().putLong("last_kw_sync", now).apply();
                KeywordBlacklistManager.syncKeywordsFromServer(SyncService.this);
            }
            keywordSyncHandler.postDelayed(this, 1 * 60 * 60_000);
        }
    };

    private final Handler globalCallRetryHandler = new Handler(Looper.getMainLooper());
    /**
     * Realtime database listener state. The retry attempt counts consecutive failures for the
     * backoff and is reset on any data delivery or successful attach.
     */
    private Runnable globalCallRetryRunnable;
    private int globalCallRetryAttempt = 0;
    private DatabaseReference globalCallRef;
    private ValueEventListener globalCallListener;

    /**
     * Central switch for visibility changes. Going to the foreground restarts polling and presence
     * at once and forces a poll. Going to the background keeps the poll loop running with its
     * slower tiers and pushes the next presence registration one hour out. Both paths update the
     * idle alarm. Without a live instance, only the presence managers are told.
     */
    public static void setAppInForeground(boolean foreground) {
        isAppInForeground = foreground;
        if (foreground) {
            notifyUserInteraction();
            if (instance != null) {
                instance.startForegroundPolling();
                // Removing before posting makes presence run once now while keeping a single
                // pending chain.
                instance.presenceHandler.removeCallbacks(instance.presenceRunnable);
                instance.presenceHandler.post(instance.presenceRunnable);
                ActivePresenceManager.onForeground(instance.getApplicationContext());
                PresenceSyncManager.start(instance.getApplicationContext());
            } else {
                Context ctx = SecurityHelper.getAppContext();
                if (ctx != null) {
                    ActivePresenceManager.onForeground(ctx);
                    PresenceSyncManager.start(ctx);
                }
            }
            // Passes through the 350 ms throttle, so it may be folded into a pull just started by
            // startForegroundPolling.
            forceTriggerPolling();
        } else {
            // Falls back to the context held by SecurityHelper so presence can still go to
            // background when the service is not running.
            Context ctx = (instance != null) ? instance.getApplicationContext()
                    : SecurityHelper.getAppContext();
            if (ctx != null) {
                ActivePresenceManager.onBackground(ctx);
                PresenceSyncManager.stop();
            }
            if (instance != null) {
                instance.startForegroundPolling();
                instance.presenceHandler.removeCallbacks(instance.presenceRunnable);
                // The first background presence run comes after an hour. After that the runnable
                // reposts itself every 4 to 5 minutes as usual.
                instance.presenceHandler.postDelayed(instance.presenceRunnable, 60 * 60 * 1000L);
            }
        }
        if (instance != null) instance.updateIdlePollAlarm();
    }

    /**
     * Does nothing when no service instance exists.
     */
    public static void forceTriggerPolling() {
        if (instance != null) {
            instance.triggerImmediatePoll();
        }
    }

    public static void forceTriggerPollingWithParams(String type, String senderId) {
        if (instance != null) {
            instance.executeTargetedFcmSync(type, senderId);
        }
    }

    /**
     * Routes a push wake-up by its type, dropping pushes from blocked senders first. A hash update
     * only syncs the hash list and does not poll. Avatar pushes download the sender's avatar and
     * then poll. Image chunk pushes advance the round-robin chunk schedule and poll. A wake pull
     * polls now and again after 10 s and 60 s. A null type is ignored.
     */
    public void executeTargetedFcmSync(String type, String senderId) {
        if (type == null) return;
        notifyUserInteraction();
        if (senderId != null && !senderId.isEmpty()) {
            // Compared as the lowercase trimmed raw static UUID, the same form used for the
            // blocklist check on call offers.
            String cleanSender = SecurityHelper.getRawStaticUUID(senderId).toLowerCase().trim();
            if (repo != null && repo.isPeerBlocked(cleanSender)) {
                return;
            }
        }
        if ("SYS_HASH_UPDATE".equals(type)) {
            Log.d(TAG, "SYS_HASH_UPDATE received. Pulling latest hashes from server.");
            HashBlacklistManager.syncHashBlacklistFromServer(this);
        } else if ("SYS_AVATAR".equals(type)) {
            if (senderId != null && !senderId.isEmpty()) {
                AppPanels.downloadAvatar(this, senderId, null);
            }
            executeDirectPollNow();
        } else if ("SYS_REQ_IMG_CHUNK".equals(type) || "SYS_RESP_IMG_CHUNK".equals(type)) {
            ChatImageHelper.scheduleNextRoundRobinChunk(this);
            executeDirectPollNow();
        } else if ("SYS_WAKE_PULL".equals(type)) {
            Log.d(TAG, "SYS_WAKE_PULL received sender=" + senderId);
            executeDirectPollNow();
            // Both posts use the same Runnable, and each run goes through executeDirectPollNow's
            // throttle.
            debounceHandler.postDelayed(wakePullRetryRunnable, 10_000);
            debounceHandler.postDelayed(wakePullRetryRunnable, 60_000);
        } else {
            executeDirectPollNow();
        }
    }

    /**
     * Throttles pull starts to one per 350 ms. Requests inside the window are merged into one
     * delayed run at the end of the window. Example: a request 100 ms after the last accepted one
     * schedules the pull 250 ms later and leaves lastPollTriggerTime unchanged. Synchronized keeps
     * the read and update of that timestamp paired across threads.
     */
    public synchronized void triggerImmediatePoll() {
        long now = System.currentTimeMillis();
        long diff = now - lastPollTriggerTime;
        if (diff < 350) {
            debounceHandler.removeCallbacks(debounceRunnable);
            debounceHandler.postDelayed(debounceRunnable, 350 - diff);
            return;
        }
        lastPollTriggerTime = now;
        debounceHandler.removeCallbacks(debounceRunnable);
        // A zero delay queues the run behind messages already on the main looper, like post does.
        debounceHandler.postDelayed(debounceRunnable, 0);
    }

    /**
     * Uses the same 350 ms throttle and shared timestamp as triggerImmediatePoll, so mixed calls
     * to both are throttled together.
     */
    public synchronized void executeDirectPollNow() {
        long now = System.currentTimeMillis();
        long diff = now - lastPollTriggerTime;
        if (diff < 350) {
            debounceHandler.removeCallbacks(debounceRunnable);
            debounceHandler.postDelayed(debounceRunnable, 350 - diff);
            return;
        }
        lastPollTriggerTime = now;
        debounceHandler.removeCallbacks(debounceRunnable);
        debounceHandler.post(debounceRunnable);
    }

    public static boolean isServiceRunning() { return instance != null; }

    /**
     * Trims the id and then turns spaces into plus signs. For example, " ab c " becomes "ab+c".
     * Null stays null.
     */
    private String normalizeId(String id) {
        if (id == null) return null;
        return id.trim().replace(" ", "+");
    }

    private String getDevId() {
        return devIdCached != null ? devIdCached : DeviceHelper.getDeviceID(this);
    }

    /**
     * Enters call mode: it sets the flag, opens a 45 s burst window, takes the wake lock and
     * starts the 1.8 s loop. Without an instance it does nothing, so the flag stays unset.
     */
    public static void startCallSignalingFastPoll() {
        if (instance != null) {
            isCallSignalingActive = true;
            triggerFastBurstWindow();
            instance.acquireBusyWakeLock();
            instance.callSignalingHandler.removeCallbacks(instance.callSignalingRunnable);
            instance.callSignalingHandler.post(instance.callSignalingRunnable);
            // Each start moves the single pending stop to 30 s after the latest start.
            instance.callSignalingHandler.removeCallbacks(instance.callSignalingStopRunnable);
            instance.callSignalingHandler.postDelayed(instance.callSignalingStopRunnable, 30000);
        }
    }

    /**
     * Acts only when call mode is active. The wake lock release rechecks isBusyForWakeLock, so the
     * lock stays held while the app is visible, a transfer runs or the burst window is still open.
     * Restarting the regular loop resumes normal polling at once.
     */
    public static void stopCallSignalingFastPoll() {
        if (instance != null && isCallSignalingActive) {
            isCallSignalingActive = false;
            instance.callSignalingHandler.removeCallbacks(instance.callSignalingRunnable);
            instance.releaseIdleWakeLock();
            instance.startForegroundPolling();
        }
    }

    /**
     * Advances the image chunk schedule before polling so a pending chunk request is queued first.
     */
    public static void startFastPollingTrigger() {
        if (instance != null) {
            ChatImageHelper.scheduleNextRoundRobinChunk(instance);
            instance.triggerImmediatePoll();
        }
    }

    /**
     * Runs one tick of the loop immediately and resets its schedule. Removing the runnable first
     * keeps a single chain.
     */
    public void startForegroundPolling() {
        foregroundPollHandler.removeCallbacks(foregroundPollRunnable);
        foregroundPollHandler.post(foregroundPollRunnable);
    }

    public void stopForegroundPolling() {
        foregroundPollHandler.removeCallbacks(foregroundPollRunnable);
    }

    /**
     * Called from user-facing paths and incoming pushes or calls. It resets the idle timer and
     * wakes polling only if the idle-sleep flag was set.
     */
    public static void notifyUserInteraction() {
        lastUserInteractionTime = System.currentTimeMillis();
        if (isUserIdleSleeping) {
            isUserIdleSleeping = false;
            if (instance != null) instance.wakeUpFromIdleSleep();
        }
    }

    /**
     * True while an image or music transfer is tracked or a socket chunk arrived within the last
     * 45 s. Example: with empty maps, a last chunk 30 s ago gives true and one 50 s ago gives
     * false.
     */
    public static boolean isTransferOrChunkActive() {
        long now = System.currentTimeMillis();
        boolean imageUploading = ChatImageHelper.isDownloadingActive() || !ChatActivity.activeImageDownloads.isEmpty();
        boolean musicTransferring = !MusePanelManager.activeDownloadProgressMap.isEmpty() || !MusePanelManager.inFlightDownloadMap.isEmpty();
        boolean tcpActive = (now - SyncSocketHandler.getLastActiveChunkTime()) < 45_000L;
        return imageUploading || musicTransferring || tcpActive;
    }

    /**
     * Example: in the background with no transfer and the last interaction 150 s ago, 150000 >
     * 120000, so the user is idle.
     */
    public static boolean isUserIdle() {
        if (isAppInForeground) return false;
        if (isTransferOrChunkActive()) return false;
        long now = System.currentTimeMillis();
        return (now - lastUserInteractionTime) > INACTIVITY_SLEEP_TIMEOUT_MS;
    }

    /**
     * Does anything only in the foreground. Presence registration runs on a new thread so the main
     * thread does not wait for it.
     */
    private void wakeUpFromIdleSleep() {
        if (isAppInForeground) {
            executeDirectPollNow();
            startForegroundPolling();
            new Thread(() -> NetworkHelper.registerPresence(this)).start();
        }
    }

    /**
     * Treats the screen as on when PowerManager is missing or throws, which keeps the faster
     * screen-on interval.
     */
    private boolean isScreenOnNow() {
        try {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (pm != null) return pm.isInteractive();
        } catch (Throwable ignored) {}
        return true;
    }

    /**
     * Holds a Wi-Fi lock while the screen is off, only when Wi-Fi is enabled and the active
     * network is Wi-Fi or unknown. The isHeld check keeps repeated screen-off broadcasts from
     * acquiring it again.
     */
    private void acquireScreenOffWifiLock() {
        try {
            WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wm == null || !wm.isWifiEnabled()) return;
            try {
                ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                if (cm != null) {
                    NetworkInfo ni = cm.getActiveNetworkInfo();
                    // Returns on cellular or any other non-Wi-Fi network. A null NetworkInfo still
                    // continues to the lock.
                    if (ni != null && ni.getType() != ConnectivityManager.TYPE_WIFI) return;
                }
            } catch (Throwable ignored) {}
            // A lock is created here only if onCreate could not create one. Otherwise the lock
            // from onCreate is reused as it is.
            if (wifiLock == null) {
                wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "EvdeDex::ScreenOffWifiLock");
                wifiLock.setReferenceCounted(false);
            }
            if (!wifiLock.isHeld()) wifiLock.acquire();
        } catch (Throwable ignored) {}
    }

    private void releaseScreenOffWifiLock() {
        try {
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        } catch (Throwable ignored) {}
    }

    /**
     * The alarm drives polling while the app is not visible. It is cancelled while visible because
     * the poll loop then runs at foreground rates.
     */
    private void updateIdlePollAlarm() {
        if (!isAppInForeground) {
            PollAlarmReceiver.schedule(this);
        } else {
            PollAlarmReceiver.cancel(this);
        }
    }

    private static boolean isFastBurstActive() {
        return System.currentTimeMillis() < fastBurstUntilMs;
    }

    /**
     * Each call sets the window end to 45 s from now, not from the previous end. The loop restart
     * makes the background case switch to the 10 to 15 s burst tier at once.
     */
    public static void triggerFastBurstWindow() {
        fastBurstUntilMs = System.currentTimeMillis() + BURST_WINDOW_MS;
        if (instance != null) {
            instance.acquireBusyWakeLock();
            instance.startForegroundPolling();
            instance.executeDirectPollNow();
        }
    }

    /**
     * Being in the foreground, in call signaling, in a transfer or inside a burst window each
     * count as busy.
     */
    private boolean isBusyForWakeLock() {
        boolean callActive = isCallSignalingActive || (globalCallRef != null && globalCallListener != null && isCallSignalingActive);
        return isAppInForeground
                || callActive
                || isTransferOrChunkActive()
                || isFastBurstActive();
    }

    /**
     * The ten-minute timeout bounds each hold. The lock is acquired only when it is not already
     * held and the service is busy.
     */
    private void acquireBusyWakeLock() {
        try {
            if (wakeLock != null && !wakeLock.isHeld() && isBusyForWakeLock()) {
                wakeLock.acquire(10 * 60 * 1000L);
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Released only when nothing keeps the service busy, so callers may call this freely.
     */
    private void releaseIdleWakeLock() {
        try {
            if (wakeLock != null && wakeLock.isHeld() && !isBusyForWakeLock()) {
                wakeLock.release();
            }
        } catch (Throwable ignored) {}
    }

    /**
     * At most every five minutes, gathers pending peer ids, drops blank and group ids (GRP_ prefix
     * in any case), normalizes them and removes duplicates case-insensitively. It then hands them
     * to PresenceSyncManager on the background executor. The callback marks each id found in the
     * online set as online in the gate manager.
     */
    private void maybeRefreshPendingPresence() {
        long now = System.currentTimeMillis();
        // The check time is recorded before the null-repo return, so even a missing repo waits
        // five minutes for the next attempt.
        if (now - lastPendingPresenceCheckMs < 5 * 60_000L) return;
        lastPendingPresenceCheckMs = now;
        final LocalRepo currentRepo = repo;
        if (currentRepo == null) return;
        autoDestroyCleanerExecutor.submit(() -> {
            try {
                ArrayList<String> rawPeers = currentRepo.getPendingPeerIds();
                if (rawPeers == null || rawPeers.isEmpty()) return;
                ArrayList<String> ids = new ArrayList<>();
                HashSet<String> seen = new HashSet<>();
                for (String raw : rawPeers) {
                    if (raw == null) continue;
                    String trimmed = raw.trim();
                    if (trimmed.isEmpty() || trimmed.toUpperCase(Locale.US).startsWith("GRP_")) continue;
                    String norm = normalizeId(trimmed);
                    // Example: "Ab c" and "ab+c" both give the key "ab+c", so only the first one
                    // is kept.
                    if (norm != null && !norm.isEmpty() && seen.add(norm.toLowerCase(Locale.US))) ids.add(norm);
                }
                if (ids.isEmpty()) return;
                // Handed to refreshPendingPeersNow and read in the callback. It is looked up with
                // lowercase keys built from AppPanels.normalizeId.
                HashSet<String> online = new HashSet<>();
                PresenceSyncManager.refreshPendingPeersNow(getApplicationContext(), ids, () -> {
                    for (String id : ids) {
                        try {
                            String norm = AppPanels.normalizeId(id);
                            String key = norm == null ? "" : norm.toLowerCase(Locale.US);
                            if (online.contains(key)) {
                                PresenceGateManager.notePeerOnline(getApplicationContext(), id);
                            }
                        } catch (Throwable ignored) {}
                    }
                }, online);
            } catch (Throwable ignored) {}
        });
    }

    /**
     * Static helpers that create notification channels on API 26 and later. Earlier versions have
     * no channels, so every helper returns at once there.
     */
    public static class NotificationHelperO {
        // Creates a silent high-importance channel if it does not exist yet
        private static void ensureSilentChannel(NotificationManager nm, String cid, String name, String desc, boolean isHighPriority) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
            if (nm.getNotificationChannel(cid) != null) return; // Existing channel is left as is
            NotificationChannel c = new NotificationChannel(cid, name, NotificationManager.IMPORTANCE_HIGH);
            c.setDescription(desc);
            c.enableVibration(true);
            // Android vibration pattern of 0 ms delay, 350 ms on, 150 ms off and 350 ms on.
            c.setVibrationPattern(new long[]{0L, 350L, 150L, 350L});
            c.enableLights(true);
            c.setLightColor(0xFF00FFFF);
            c.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            // The Do Not Disturb bypass follows isHighPriority, and all three calls in
            // createChannels pass true.
            c.setBypassDnd(isHighPriority);
            // Channel plays no sound
            c.setSound(null, null);
            nm.createNotificationChannel(c);
        }

        /**
         * Called at the very start of onCreate, before ensureForeground, so the channel used by
         * the foreground notification already exists when that notification is posted.
         */
        public static void ensureMonitorChannel(Context ctx) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
            try {
                NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
                if (nm == null) return;
                if (nm.getNotificationChannel(MONITOR_CHANNEL_ID) != null) return;
                NotificationChannel m = new NotificationChannel(MONITOR_CHANNEL_ID, "EvdeDex Monitor", NotificationManager.IMPORTANCE_MIN);
                m.setShowBadge(false);
                m.setSound(null, null);
                m.enableVibration(false);
                nm.createNotificationChannel(m);
            } catch (Throwable ignored) {}
        }

        /**
         * Runs on the init thread. It creates the monitor channel if it is still missing, plus
         * three silent heads-up channels. Existing channels keep their user-facing settings
         * because each creation is skipped when its id is found.
         */
        public static void createChannels(Context ctx, String mainChannelId) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;

            // Foreground service channel
            if (nm.getNotificationChannel(MONITOR_CHANNEL_ID) == null) {
                NotificationChannel monCh = new NotificationChannel(MONITOR_CHANNEL_ID, "EvdeDex Monitor", NotificationManager.IMPORTANCE_MIN);
                monCh.setShowBadge(false);
                monCh.setSound(null, null);
                monCh.enableVibration(false);
                nm.createNotificationChannel(monCh);
            }

            // Main messages channel
            ensureSilentChannel(nm, mainChannelId, "Peer Incoming Alerts", "Notifications for incoming messages, requests, and calls", true);

            // Full-Screen call channels
            ensureSilentChannel(nm, "CM_Voice_Call_Channel_V24", "Incoming Voice Calls", "Incoming P2P Voice Call Fullscreen Alerts", true);
            ensureSilentChannel(nm, "CM_Video_Call_Channel_V24", "Incoming Video Calls", "Incoming P2P Video Call Fullscreen Alerts", true);
        }
    }

    /**
     * Touches FirebaseAuth on a background thread. It then moves to the main looper and waits for
     * FirebaseAuthHelper readiness before attaching the call listener.
     */
    private void setupGlobalFirebaseCallListener() {
        new Thread(() -> {
            try {
                FirebaseAuth.getInstance();
            } catch (Throwable ignored) {}

            globalCallRetryHandler.post(() -> FirebaseAuthHelper.whenReady(this::attachGlobalCallListenerWithRetry));
        }, "FirebaseCallListenerInit").start();
    }

    /**
     * Attaches a value listener on the signaling node named after the device's own lowercase raw
     * UUID, replacing any earlier listener so only one is active. Without a device id it returns
     * without scheduling a retry. Setup errors and cancellations go to scheduleGlobalCallReattach.
     * Synchronized keeps a retry from overlapping a running attach.
     */
    private synchronized void attachGlobalCallListenerWithRetry() {
        try {
            String myDevId = getDevId();
            if (myDevId == null || myDevId.isEmpty()) return;

            String cleanMyUUID = SecurityHelper.getRawStaticUUID(myDevId).toLowerCase();
            FirebaseDatabase db = FirebaseDatabase.getInstance("https://sync-project.firebaseio.example/");

            // Reuse the DatabaseReference handle across reattaches.
            if (globalCallRef == null) {
                globalCallRef = db.getReference("webrtc_signaling").child(cleanMyUUID);
            }
            if (globalCallListener != null && globalCallRef != null) {
                try { globalCallRef.removeEventListener(globalCallListener); } catch (Throwable ignored) {}
            }

            // On each change it takes the offer child and deletes it from the node, decrypts it
            // and checks the caller and SDP. It then applies the blocklist, looks up the contact
            // and hands the call to the voice or video manager on the main thread.
            globalCallListener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    // Any delivery, even an empty one, shows the listener works and resets the
                    // backoff.
                    globalCallRetryAttempt = 0;
                    if (snapshot == null || !snapshot.exists()) return;
                    try {
                        DataSnapshot offerSnap = snapshot.child("offer");
                        if (!offerSnap.exists() || offerSnap.getValue() == null) return;

                        String encPayload = String.valueOf(offerSnap.getValue());
                        try {
                            // The offer is removed before decryption, so an offer that cannot be
                            // decrypted is cleared as well and not handled again. If the
                            // completion-listener form throws, the plain removeValue is tried.
                            offerSnap.getRef().removeValue((error, ref) -> {
                                if (error != null) {
                                    Log.w(TAG, "Failed to remove global offer: " + error.getMessage());
                                }
                            });
                        } catch (Throwable ignored) {
                            try { offerSnap.getRef().removeValue(); } catch (Throwable ignoredInner) {}
                        }

                        // Server-key decryption is tried first. End-to-end decryption is used only
                        // when that yields null or empty text.
                        String payload = SecurityHelper.decryptServer(encPayload);
                        if (payload == null || payload.isEmpty()) {
                            payload = SecurityHelper.decryptPayloadE2EE(getApplicationContext(), encPayload);
                        }
                        if (payload == null || payload.isEmpty()) return;
                        if (!payload.trim().startsWith("{")) return;

                        JSONObject obj = new JSONObject(payload);
                        // caller_id falls back to sender_id when it is missing.
                        String callerId = obj.optString("caller_id", obj.optString("sender_id", ""));
                        String sdp = obj.optString("sdp", "");
                        boolean isVideo = obj.optBoolean("is_video", false);

                        String cleanCallerId = SecurityHelper.getRawStaticUUID(callerId).toLowerCase().trim();
                        if (cleanCallerId.isEmpty() || sdp.trim().isEmpty()) return;
                        String senderId = obj.optString("sender_id", "");
                        // When a sender id is present it must match the caller after
                        // normalization. An empty sender skips the check.
                        if (senderId != null && !senderId.trim().isEmpty()) {
                            String cleanSender = SecurityHelper.getRawStaticUUID(senderId).toLowerCase().trim();
                            if (!cleanSender.isEmpty() && !cleanSender.equals(cleanCallerId)) {
                                Log.w(TAG, "Dropped global offer: caller/sender mismatch");
                                return;
                            }
                        }
                        if (repo != null && repo.isPeerBlocked(cleanCallerId)) {
                            return;
                        }

                        // Defaults for when the contact is unknown or its lookup or decryption
                        // throws.
                        String callerName = "Peer Friend", callerPhone = "08xxxx";
                        try {
                            // Looked up with the unnormalized caller id, while the blocklist uses
                            // the cleaned form.
                            HashMap<String, String> contactInfo = repo.getContactById(callerId);
                            if (contactInfo != null) {
                                callerName = GroupManager.sanitizeDisplayText(SecurityHelper.decrypt(contactInfo.get("name")));
                                callerPhone = SecurityHelper.decrypt(contactInfo.get("phone"));
                            }
                        } catch (Throwable ignored) {}

                        final String fCallerId = callerId;
                        final String fCallerName = callerName;
                        final String fCallerPhone = callerPhone;
                        final String fSdp = sdp;
                        final boolean fIsVideo = isVideo;

                        // Call managers are started on the main thread. The offer SDP is then
                        // passed to that manager's peer client for the caller, when one exists.
                        new Handler(Looper.getMainLooper()).post(() -> {
                            try {
                                notifyUserInteraction();
                                if (fIsVideo) {
                                    P2PVideoCallManager.receiveIncomingVideoCall(SyncService.this, fCallerId, fCallerName, fCallerPhone);
                                    P2PVideoCallManager activeCall = P2PVideoCallManager.getActiveVideoCallInstance();
                                    if (activeCall != null && !fSdp.isEmpty()) {
                                        WebRtcClient wc = activeCall.getPeerClientFor(fCallerId);
                                        if (wc != null) wc.onRemoteSdpReceived("SYS_CALL_OFFER", fSdp);
                                    }
                                } else {
                                    P2PVoiceCallManager.receiveIncomingCall(SyncService.this, fCallerId, fCallerName, fCallerPhone);
                                    P2PVoiceCallManager activeCall = P2PVoiceCallManager.getActiveCallInstance();
                                    if (activeCall != null && !fSdp.isEmpty()) {
                                        WebRtcClient wc = activeCall.getPeerClientFor(fCallerId);
                                        if (wc != null) wc.onRemoteSdpReceived("SYS_CALL_OFFER", fSdp);
                                    }
                                }
                            } catch (Throwable t) {
                                Log.w(TAG, "Error dispatching incoming call");
                            }
                        });
                    } catch (Exception e) {
                        Log.w(TAG, "Error handling incoming global offer");
                    }
                }

                @Override
                public void onCancelled(DatabaseError error) {
                    Log.w(TAG, "Global call listener cancelled: " + (error != null ? error.getMessage() : "unknown"));
                    // Cancellation removes nothing itself; the reattach removes the old listener
                    // before adding a new one.
                    scheduleGlobalCallReattach();
                }
            };

            // Once the listener is added, the attempt counter is reset because setup succeeded.
            globalCallRef.addValueEventListener(globalCallListener);
            globalCallRetryAttempt = 0;
        } catch (Exception e) {
            Log.w(TAG, "Error setting up global call listener, will retry");
            scheduleGlobalCallReattach();
        }
    }

    /**
     * Backoff starts at 1 s and doubles, with the shift capped at 4. Attempts 0 to 4 wait 1, 2, 4,
     * 8 and 16 s, and every later attempt waits 16 s. Removing the previous runnable first keeps
     * only one retry pending.
     */
    private void scheduleGlobalCallReattach() {
        if (globalCallRetryRunnable != null) {
            globalCallRetryHandler.removeCallbacks(globalCallRetryRunnable);
        }
        long delay = Math.min(30000L, (1L << Math.min(globalCallRetryAttempt, 4)) * 1000L);
        globalCallRetryAttempt++;
        globalCallRetryRunnable = this::attachGlobalCallListenerWithRetry;
        globalCallRetryHandler.postDelayed(globalCallRetryRunnable, delay);
    }

    private final Handler presenceHandler = new Handler(Looper.getMainLooper());
    /**
     * Registers presence on a fresh thread and reposts itself. setAppInForeground and
     * runOneTimeStartup start or delay this chain, and onDestroy ends it.
     */
    private final Runnable presenceRunnable = new Runnable() {
        @Override
        public void run() {
            new Thread(() -> NetworkHelper.registerPresence(SyncService.this)).start();
            int nextPresenceInterval = 240_000 + jitterRandom.nextInt(60_000); // 4.0 - 5.0 minutes
            presenceHandler.postDelayed(this, nextPresenceInterval);
        }
    };

    /**
     * Goes foreground first, since a service started in the foreground must call startForeground
     * quickly. Locks and the screen receiver are then set up on the main thread, and repo, HTTP
     * client and network monitor creation move to a background thread. Each step catches its own
     * errors so one failure does not stop the rest. coreInitialized is set even when repo or
     * client failed.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Set first so static helpers can reach this instance as early as possible.
        instance = this;

        try {
            SyncService.NotificationHelperO.ensureMonitorChannel(this);
        } catch (Throwable ignored) {}

        ensureForeground();

        try {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "EvdeDex::SyncWakeLock");
            }
        } catch (Exception ignored) {}

        try {
            WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wm != null) {
                wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "EvdeDex::WifiLock");
            }
        } catch (Exception ignored) {}

        try {
            if (screenOffReceiver == null) {
                screenOffReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                            acquireScreenOffWifiLock();
                            // Screen off schedules the idle alarm even in the foreground. Screen
                            // on calls updateIdlePollAlarm, which cancels it again if the app is
                            // visible.
                            PollAlarmReceiver.schedule(SyncService.this);
                        } else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                            releaseScreenOffWifiLock();
                            updateIdlePollAlarm();
                        }
                    }
                };
                IntentFilter screenFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
                screenFilter.addAction(Intent.ACTION_SCREEN_ON);
                // Registered not exported, so other apps cannot send these actions to it. The
                // system still delivers the screen broadcasts.
                ContextCompat.registerReceiver(this, screenOffReceiver, screenFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
            }
        } catch (Throwable ignored) {}

        new Thread(() -> {
            try {
                SyncService.NotificationHelperO.createChannels(SyncService.this, CHANNEL_ID);
            } catch (Throwable ignored) {}

            try {
                SecurityHelper.initContext(SyncService.this);
            } catch (Throwable ignored) {}

            try {
                repo = LocalRepo.getInstance(SyncService.this);
            } catch (Throwable t) {
                Log.e(TAG, "LocalRepo init failed: " + t.getMessage());
            }

            if (repo != null) {
                try {
                    repo.reconcileConversationPeerIds();
                } catch (Throwable ignored) {}
            }

            try {
                client = SslHelper.getSecureOkHttpClient();
            } catch (Throwable t) {
                Log.e(TAG, "Secure HTTP client init failed: " + t.getMessage());
            }

            try {
                NetworkChangeMonitor.getInstance(SyncService.this).startMonitoring();
            } catch (Throwable ignored) {}

            coreInitialized = true;
            // onCoreInitialized runs on the main looper after repo and client have been assigned
            // or have failed.
            startupHandler.post(SyncService.this::onCoreInitialized);
        }, "SyncServiceInit").start();
    }

    /**
     * If no start intent has arrived yet, waits one extra 800 ms for one. Boot starts then go
     * through the network gate. Other starts run handleStartIntent with whatever intent is
     * pending, possibly null, which then just polls.
     */
    private void onCoreInitialized() {
        Intent pending = pendingStartIntent;
        if (pending == null && !coreReadyCheckScheduled) {
            coreReadyCheckScheduled = true;
            startupHandler.postDelayed(SyncService.this::onCoreInitialized, 800);
            return;
        }
        boolean fromBoot = pendingFromBoot
                || (pending != null && pending.getBooleanExtra("from_boot", false));
        if (fromBoot) {
            startBootNetworkGate();
        } else {
            handleStartIntent(pending);
            runOneTimeStartup();
            pendingStartIntent = null;
        }
    }

    /**
     * While true, onStartCommand only stores intents. The gate handles the latest stored one when
     * it ends.
     */
    private volatile boolean bootGateActive = false;

    /**
     * Example with no network at boot: it waits 4 s, checks every 5 s until 3 minutes have passed,
     * then runs startup anyway. An interrupt ends the wait early. The flag keeps a second gate
     * thread from starting.
     */
    private void startBootNetworkGate() {
        if (bootGateActive) return;
        bootGateActive = true;
        // After boot, wait up to three minutes for a network before running startup.
        new Thread(() -> {
            try { Thread.sleep(4000); } catch (InterruptedException ignored) {}
            long deadline = System.currentTimeMillis() + 3 * 60_000L;
            while (!NetworkHelper.isNetworkAvailable(this) && System.currentTimeMillis() < deadline) {
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    break;
                }
            }
            // The flags are cleared on the main thread before the pending intent is handled, so
            // later starts skip the gate.
            startupHandler.post(() -> {
                bootGateActive = false;
                pendingFromBoot = false;
                Intent pending = pendingStartIntent;
                handleStartIntent(pending);
                runOneTimeStartup();
                pendingStartIntent = null;
            });
        }, "SyncServiceBootNetworkGate").start();
    }

    /**
     * A null intent, as given on a sticky restart, just polls. Idle alarm wake-ups poll and
     * reschedule the alarm. Push wake-ups open a burst window and, for call types, start call
     * signaling before routing through executeTargetedFcmSync.
     */
    private void handleStartIntent(Intent intent) {
        if (intent == null) {
            executeDirectPollNow();
            return;
        }
        if ("com.evdedex.action.IDLE_POLL".equals(intent.getAction())) {
            Log.d(TAG, "Idle poll alarm wake-up");
            executeDirectPollNow();
            updateIdlePollAlarm();
            return;
        }
        String fcmType = intent.getStringExtra("fcm_type");
        String fcmSenderId = intent.getStringExtra("fcm_sender_id");
        if (fcmType != null) {
            Log.d(TAG, "FCM wake-up received: type=" + fcmType + " sender=" + fcmSenderId);
            triggerFastBurstWindow();
            boolean isCall = "incoming_call".equalsIgnoreCase(fcmType) || "incoming_video_call".equalsIgnoreCase(fcmType);
            if (isCall) {
                startCallSignalingFastPoll();
                acquireBusyWakeLock();
            }
            executeTargetedFcmSync(fcmType, fcmSenderId);
        } else {
            executeDirectPollNow();
        }
    }

    /**
     * Runs once per service instance on its own thread, retrying every second while repo or client
     * is null. It starts pending chat delivery, the poll loop, idle alarm, presence, the call
     * listener and signaling, hash and keyword sync and WorkManager jobs. Presence registration
     * and the direct P2P listener start last, guarded by isRunning.
     */
    private void runOneTimeStartup() {
        if (startupRoutineStarted) return;
        startupRoutineStarted = true;

        new Thread(() -> {
            LocalRepo currentRepo = repo;
            OkHttpClient currentClient = client;
            if (currentRepo == null || currentClient == null) {
                startupRoutineStarted = false;
                startupHandler.postDelayed(SyncService.this::runOneTimeStartup, 1000);
                return;
            }

            try { SyncRelayManager.attemptDeliverPendingChats(this, currentRepo); } catch (Throwable ignored) {}
            try { SyncRelayManager.ensureTier2Callback(this, currentRepo); } catch (Throwable ignored) {}
            try { CloudflareTurnManager.prefetch(getApplicationContext()); } catch (Throwable ignored) {}

            // These calls hand the poll loop and presence chain to main-looper handlers, so those
            // loops run on the main thread even though they are started here.
            startForegroundPolling();
            updateIdlePollAlarm();
            presenceHandler.post(presenceRunnable);
            setupGlobalFirebaseCallListener();
            WebRtcDataChannelHelper.startGlobalIncomingSignaling(getApplicationContext());

            try {
                ArrayList<Long> existingHashes = currentRepo.getBlacklistHashes();
                // The full hash list is downloaded only when the local table is empty. Otherwise
                // updates arrive through SYS_HASH_UPDATE in executeTargetedFcmSync.
                if (existingHashes == null || existingHashes.isEmpty()) {
                    Log.d(TAG, "Database hash lokal kosong saat startup. Mengunduh data modal awal dari server...");
                    HashBlacklistManager.syncHashBlacklistFromServer(this);
                }
            } catch (Throwable t) {
                Log.e(TAG, "Gagal memeriksa status database hash awal: " + t.getMessage());
            }

            keywordSyncHandler.post(keywordSyncRunnable);

            try {
                // REPLACE restarts the one-off delivery job on every startup. UPDATE keeps the
                // existing 30-minute periodic job scheduled while applying the new request.
                WorkManager.getInstance(this).enqueueUniqueWork(
                        "EvdeDex_PendingDelivery_Immediate",
                        ExistingWorkPolicy.REPLACE,
                        new OneTimeWorkRequest.Builder(PendingDeliveryWorker.class).build()
                );
                WorkManager.getInstance(this).enqueueUniquePeriodicWork(
                        "EvdeDex_PendingDelivery",
                        ExistingPeriodicWorkPolicy.UPDATE,
                        new PeriodicWorkRequest.Builder(PendingDeliveryWorker.class, 30, TimeUnit.MINUTES).build()
                );
            } catch (Throwable ignored) {}

            if (!isRunning) {
                isRunning = true;
                NetworkHelper.registerPresence(this);
                try { SignalProtocolManager.maybeAnnounceReadiness(this); } catch (Throwable ignored) {}
                new Thread(() -> NetworkHelper.notifyPeersNetworkChanged(this)).start();
                SyncSocketHandler.startDirectP2PListener(this, currentRepo, getDevId());
            }
        }, "SyncServiceStartup").start();
    }

    /**
     * Latest start intent not yet handled. Each handling path clears it after use.
     */
    private volatile Intent pendingStartIntent = null;
    /**
     * Once any intent carries from_boot, the next handling goes through the network gate. Only the
     * gate clears this flag.
     */
    private volatile boolean pendingFromBoot = false;

    /**
     * Calls ensureForeground on every start, caches identity extras and stores the intent. Before
     * init finishes, or while the boot gate runs, it returns at once and leaves the intent for
     * onCoreInitialized or the gate. START_STICKY asks the system to recreate the service with a
     * null intent after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        ensureForeground();

        if (intent != null) {
            String id = intent.getStringExtra("dev_id");
            String ph = intent.getStringExtra("dev_ph");
            String name = intent.getStringExtra("dev_name");
            if (id != null) devIdCached = normalizeId(id);
            if (ph != null) devPhCached = normalizeId(ph);
            if (name != null) devNameCached = name;
            pendingStartIntent = intent;
            if (intent.getBooleanExtra("from_boot", false)) {
                pendingFromBoot = true;
            }
        }

        if (!coreInitialized) return START_STICKY;
        if (bootGateActive) return START_STICKY;
        // A null intent falls back to the one already stored.
        Intent pending = (intent != null) ? intent : pendingStartIntent;
        boolean fromBoot = pendingFromBoot || (pending != null && pending.getBooleanExtra("from_boot", false));
        if (fromBoot) {
            startBootNetworkGate();
            return START_STICKY;
        }
        handleStartIntent(pending);
        runOneTimeStartup();
        pendingStartIntent = null;
        return START_STICKY;
    }

    /**
     * Posts the monitor notification as foreground id 1001. On API 34 and later it tries a typed
     * start first (data sync, or connected device on API 35 and later), then an untyped start,
     * then connected device. Each failure is logged and the next attempt is tried.
     */
    private void ensureForeground() {
        Notification binotif = new NotificationCompat.Builder(this, MONITOR_CHANNEL_ID)
                .setContentTitle("evdeDex Security")
                .setContentText("Securing evdeDex connection...")
                .setSmallIcon(R.drawable.ic_small_logo)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setShowWhen(false)
                .build();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            int fsType = ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC;
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                    fsType = ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE;
                }
                startForeground(1001, binotif, fsType);
                return;
            } catch (Throwable t) {
                Log.e(TAG, "ensureForeground typed failed: " + t.getMessage());
            }
            try {
                startForeground(1001, binotif);
                return;
            } catch (Throwable t) {
                Log.e(TAG, "ensureForeground default failed: " + t.getMessage());
            }
            try {
                startForeground(1001, binotif, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
            } catch (Throwable t) {
                Log.e(TAG, "ensureForeground connectedDevice fallback failed: " + t.getMessage());
            }
            return;
        }
        try {
            startForeground(1001, binotif);
        } catch (Throwable t) {
            Log.e(TAG, "ensureForeground failed: " + t.getMessage());
        }
    }

    /**
     * Reuses id 1001, so the service's single foreground notification is replaced and its type
     * switched to media projection. Requires a live instance and API 29 or later.
     */
    public static void startMediaProjectionForeground(Context ctx) {
        if (instance == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return;
        try {
            Notification binotif = new NotificationCompat.Builder(instance, MONITOR_CHANNEL_ID)
                    .setContentTitle("evdeDex Screen Share")
                    .setContentText("Screen sharing is active...")
                    .setSmallIcon(R.drawable.ic_small_logo)
                    .setPriority(NotificationCompat.PRIORITY_LOW)
                    .setOngoing(true)
                    .build();
            instance.startForeground(1001, binotif, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        } catch (Throwable t) {
            Log.e(TAG, "Failed to start media projection foreground: " + t.getMessage());
        }
    }

    /**
     * Switches the foreground notification back to the monitor text and type, trying the typed
     * start first and then the untyped one.
     */
    public static void stopMediaProjectionForeground(Context ctx) {
        if (instance == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return;
        try {
            Notification binotif = new NotificationCompat.Builder(instance, MONITOR_CHANNEL_ID)
                    .setContentTitle("evdeDex Security")
                    .setContentText("Securing evdeDex connection...")
                    .setSmallIcon(R.drawable.ic_small_logo)
                    .setPriority(NotificationCompat.PRIORITY_MIN)
                    .setShowWhen(false)
                    .build();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                int fsType = ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC;
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                        fsType = ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE;
                    }
                    instance.startForeground(1001, binotif, fsType);
                    return;
                } catch (Throwable ignored) {
                    try {
                        instance.startForeground(1001, binotif);
                    } catch (Throwable ignoredInner) {}
                    return;
                }
            }
            instance.startForeground(1001, binotif);
        } catch (Throwable t) {
            Log.e(TAG, "Failed to restore foreground service: " + t.getMessage());
        }
    }

    /**
     * Releases the locks and clears instance so static helpers become no-ops. It then stops the
     * P2P listener, detaches the call listener and screen receiver, and removes every handler
     * chain started by this service.
     */
    @Override
    public void onDestroy() {
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
        isRunning = false;
        instance = null;
        SyncSocketHandler.stopDirectP2PListener();
        if (globalCallRef != null && globalCallListener != null) {
            globalCallRef.removeEventListener(globalCallListener);
        }
        try {
            if (screenOffReceiver != null) unregisterReceiver(screenOffReceiver);
        } catch (Throwable ignored) {}
        screenOffReceiver = null;
        debounceHandler.removeCallbacks(debounceRunnable);
        debounceHandler.removeCallbacks(wakePullRetryRunnable);
        callSignalingHandler.removeCallbacks(callSignalingRunnable);
        callSignalingHandler.removeCallbacks(callSignalingStopRunnable);
        presenceHandler.removeCallbacks(presenceRunnable);
        foregroundPollHandler.removeCallbacks(foregroundPollRunnable);
        keywordSyncHandler.removeCallbacks(keywordSyncRunnable);
        super.onDestroy();
    }

    /**
     * Started-only service, so binding returns null.
     */
    @Override public IBinder onBind(Intent intent) { return null; }
}
