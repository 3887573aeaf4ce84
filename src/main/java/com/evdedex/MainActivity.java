/*
 * Runs the app's main screen. A PIN gate covers everything until login succeeds. Behind it, a
 * horizontal sidebar swaps the chats, muses, groups, call-history, contacts, miscellaneous and
 * settings panels into one container. Static fields shared with other screens carry the session
 * state (isAuthenticated, mustForceLoginOnResume, isSwitchingActivity, currentPin), a cached
 * incoming call and the unread badge counts. The lifecycle callbacks, a screen-off receiver and
 * the Home hint lock the session and wipe in-memory keys, unless isSwitchingActivity marks a move
 * to one of the app's own screens; onResume then reopens the gate. An incoming call is held until
 * the PIN is accepted, after which enterMainPanel opens its call screen.
 */
package com.evdedex;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.FileObserver;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.Html;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Panel drawing is handed to static helpers (AppPanels, GroupManager, ThemeHelper, AuthManager)
 * that take this activity as an argument. currentLayoutId names the visible panel, and it is the
 * value every refresh path below routes on.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * This class only ever resets the flag: on every onResume and when any permission result
     * arrives.
     */
    public static boolean isRequestingPermission = false;
    public static final ConcurrentHashMap<String, Integer> activeImageDownloads = new ConcurrentHashMap<>();
    /**
     * Base of every backend request in this class. Each call appends a script name such as
     * sync_contacts.php, delete_account.php or submit_report.php.
     */
    public static final String API_URL = "https://chat-backend.example/p2pchat/";
    /**
     * Panel id of the call-history panel, which is never inflated: switchPanel renders it straight
     * through AppPanels.renderCallHistory. It must differ from every R.layout value used in the
     * routing checks, or two panels would share branches.
     */
    public static final int LAYOUT_CALL_HISTORY_ID = 9002;
    /**
     * Set in onResume and cleared in onPause and onDestroy, so static entry points such as
     * setStaticPendingIncomingCall reach an instance only while it is in front.
     */
    public static MainActivity activeMainActivityInstance = null;
    public static final HashMap<String, Integer> onlinePeers = new HashMap<>();
    // RUNTIME LOGOUT FLAG + CACHED PIN
    public static String currentPin = ""; // Cached authenticated PIN
    /**
     * Starts true, so the first onResume of a registered device always shows the PIN screen. Only
     * enterMainPanel and the overlay-permission flow set it to false.
     */
    public static boolean mustForceLoginOnResume = true;
    /**
     * Set to true only by enterMainPanel. showLoginScreen, onPause, onStop and onUserLeaveHint set
     * it to false. The delayed add-peer runnable in onCreate polls it until login.
     */
    public static volatile boolean isAuthenticated = false; // Authentication state flag
    // STATIC CALL OVERLAY CACHE
    public static String staticPendingCallType = null;
    /**
     * The call data is kept at class level so it survives when no instance is resumed. Where both
     * copies are read, the instance fields pendingCall* win and these are the fallback. A call
     * counts as pending only through its peer id.
     */
    public static String staticPendingCallPeerId = null;
    public static String staticPendingCallPeerName = null;
    public static String staticPendingCallPeerPhone = null;

    // PUBLIC UNREAD STATICS
    public static int unreadChatsCount = 0;
    /**
     * Written by the badge worker thread in calculateSidebarBadgeCounts and read on the UI thread
     * by refreshSidebarBadges. The hasUnseen* flags are derived from these counts in the same
     * step.
     */
    public static int unseenMusesCount = 0;
    public static int unreadGroupsCount = 0;
    public static int pendingContactsCount = 0;

    // ASYNC BADGE COUNT CALCULATOR THREAD
    private static final ExecutorService badgeExecutor = Executors.newSingleThreadExecutor();
    // The default handler in place before the activities first installed their own.
    private static Thread.UncaughtExceptionHandler systemUncaughtHandler = null;

    /** Keeps the current default handler, unless one was kept before. */
    static void keepSystemUncaughtHandler() {
        // Only the first handler seen is kept. If an activity called this after onCreate had
        // already replaced the default, it would otherwise store that replacement as the fallback,
        // and main-thread failures would be forwarded back into the same lambda.
        if (systemUncaughtHandler == null) {
            systemUncaughtHandler = Thread.getDefaultUncaughtExceptionHandler();
        }
    }

    /**
     * A failure on the main thread, whose looper can no longer run, goes to the kept handler, or
     * ends the process when none was kept. Returns false for any other thread.
     */
    static boolean handOnMainThreadFailure(Thread thread, Throwable throwable) {
        // Failures on any other thread are left for the caller to handle.
        if (thread != Looper.getMainLooper().getThread()) return false;
        if (systemUncaughtHandler != null) {
            systemUncaughtHandler.uncaughtException(thread, throwable);
        } else {
            // With no earlier handler to take the failure, the process is ended rather than left
            // running with a dead main looper.
            android.os.Process.killProcess(android.os.Process.myPid());
        }
        return true;
    }

    /**
     * Time of the last illegal-content warning received by executePostLoginModeratorChecks. The
     * hourly timer polls again only once an hour has passed since then. Zero means no warning yet,
     * so every tick polls.
     */
    private static long lastHourlyWarningShownTime = 0;
    public static final HashSet<String> inFlightDownloads = new HashSet<>();
    public static boolean hasUnseenMuses = false;
    public static boolean hasUnseenContacts = false;
    public static boolean hasUnseenChats = false;
    public static boolean hasUnseenGroups = false;
    /**
     * Set to true just before this app opens another of its own screens or a settings page, so
     * that onPause, onStop and onUserLeaveHint keep the session open. onResume resets it, and so
     * does a permission result or a cancelled capture.
     */
    public static boolean isSwitchingActivity = false;
    /**
     * Lets only one badge calculation run at a time. badgeRecalcPending records a request that
     * arrived while a run was busy, so exactly one more run follows.
     */
    private final AtomicBoolean isCalculatingBadges = new AtomicBoolean(false);
    private final AtomicBoolean badgeRecalcPending = new AtomicBoolean(false);
    /**
     * Runs hourlyWarningRunnable on the main thread; onDestroy removes its callbacks.
     */
    private final Handler hourlyWarningHandler = new Handler(Looper.getMainLooper());
    private Runnable hourlyWarningRunnable = null;
    // SECURE SCREENSHOT DETECTION
    private long lastVolumeDownTime = 0;
    /**
     * lastVolumeDownTime holds the time of the last volume-down press or release.
     * onWindowFocusChanged treats focus coming back within 1.5 s of that time as a likely
     * screenshot key combination.
     */
    private boolean isVolumeDownPressed = false;
    /**
     * Watches the public Screenshots folder while the screen is resumed. It is started in onResume
     * and stopped in onPause.
     */
    private FileObserver screenshotFileObserver = null;

    /**
     * Works without a resumed instance. The statics are written first so the call is not lost,
     * then a resumed instance mirrors them and shows the PIN prompt for the call.
     */
    public static void setStaticPendingIncomingCall(String type, String peerId, String peerName, String peerPhone) {
        staticPendingCallType = type;
        staticPendingCallPeerId = peerId;
        staticPendingCallPeerName = peerName;
        staticPendingCallPeerPhone = peerPhone;
        if (activeMainActivityInstance != null) {
            activeMainActivityInstance.setPendingIncomingCall(type, peerId, peerName, peerPhone);
        }
    }

    /**
     * A call counts as pending only through its peer id. A type without an id, or an empty id,
     * does not count.
     */
    public boolean hasPendingIncomingCall() {
        return (pendingCallPeerId != null && !pendingCallPeerId.isEmpty()) ||
                (staticPendingCallPeerId != null && !staticPendingCallPeerId.isEmpty());
    }

    /**
     * Clears both copies so that neither hasPendingIncomingCall nor showLoginScreen still sees the
     * call. With no resumed instance, only the statics are cleared.
     */
    public static void clearPendingCall() {
        staticPendingCallType = null;
        staticPendingCallPeerId = null;
        staticPendingCallPeerName = null;
        staticPendingCallPeerPhone = null;
        if (activeMainActivityInstance != null) {
            activeMainActivityInstance.pendingCallType = null;
            activeMainActivityInstance.pendingCallPeerId = null;
            activeMainActivityInstance.pendingCallPeerName = null;
            activeMainActivityInstance.pendingCallPeerPhone = null;
        }
    }

    /**
     * Draws a solid oval; its size comes from the bounds the caller sets.
     */
    public static Drawable getChatBadgeDrawable(int color) {
        GradientDrawable gd = new GradientDrawable();
        gd.setShape(GradientDrawable.OVAL);
        gd.setColor(color);
        return gd;
    }

    /**
     * setShowWhenLocked and setTurnScreenOn exist from API 27 on. The window flags are added on
     * every version as well. Any error is swallowed, so this step never stops a launch.
     */
    private void unlockAndWakeScreenFlags() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                setShowWhenLocked(true);
                setTurnScreenOn(true);
            }
            if (getWindow() != null) {
                getWindow().addFlags(
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                );
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Can be called from any thread. The fields are set directly and the screen work is posted to
     * the UI thread, which shows the PIN screen with the caller's name instead of opening the
     * call.
     */
    public void setPendingIncomingCall(String type, String peerId, String peerName, String peerPhone) {
        this.pendingCallType = type;
        this.pendingCallPeerId = peerId;
        this.pendingCallPeerName = peerName;
        this.pendingCallPeerPhone = peerPhone;

        // Mirror to static variables
        staticPendingCallType = type;
        staticPendingCallPeerId = peerId;
        staticPendingCallPeerName = peerName;
        staticPendingCallPeerPhone = peerPhone;

        runOnUiThread(() -> {
            unlockAndWakeScreenFlags();
            showLoginScreen();
            if (tvWelcomeLabel != null) {
                tvWelcomeLabel.setVisibility(View.VISIBLE);
                // Any type other than VIDEO_CALL, including null, is labelled as a voice call.
                String label = "VIDEO_CALL".equals(type) ? "Incoming Video Call" : "Incoming Voice Call";
                tvWelcomeLabel.setText(label + " from " + GroupManager.sanitizeDisplayText(peerName) + "\nEnter PIN to answer:");
            }
        });
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The window exists only once the view is attached, so the wake and lock-screen flags are
        // applied again here.
        unlockAndWakeScreenFlags();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back and Escape are consumed on both press and release, and handled only at the end of a
        // press that was not cancelled. The custom keyboard is asked first, then an open status
        // canvas, then handleBackPressed.
        int keyCode = event.getKeyCode();
        if (keyCode == KeyEvent.KEYCODE_ESCAPE || keyCode == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
                if (CustomKeyboardManager.interceptBackOrEscape()) return true;
                if (StatusCanvasManager.isCanvasOpen()) {
                    StatusCanvasManager.handleBackOrEscape(this);
                    return true;
                }
                handleBackPressed();
                return true;
            }
            // The key-down half is consumed too, so the framework never starts its own default
            // back handling for these keys.
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_ESCAPE || keyCode == KeyEvent.KEYCODE_BACK) {
            if (CustomKeyboardManager.interceptBackOrEscape()) return true;
            if (StatusCanvasManager.isCanvasOpen()) return true;
        }
        // Volume-down records its press time for the screenshot heuristic. The event still goes on
        // to super, so the volume changes as usual.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            lastVolumeDownTime = System.currentTimeMillis();
            isVolumeDownPressed = true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back and Escape follow the same order as in dispatchKeyEvent: keyboard, canvas, then
        // handleBackPressed.
        if (keyCode == KeyEvent.KEYCODE_ESCAPE || keyCode == KeyEvent.KEYCODE_BACK) {
            if (CustomKeyboardManager.interceptBackOrEscape()) return true;
            if (StatusCanvasManager.isCanvasOpen()) {
                StatusCanvasManager.handleBackOrEscape(this);
                return true;
            }
            handleBackPressed();
            return true;
        }
        // The release time of volume-down also opens the 1.5 s window. SYSRQ is the print-screen
        // key; its release is consumed and answered with the notice.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            lastVolumeDownTime = System.currentTimeMillis();
            isVolumeDownPressed = false;
        } else if (keyCode == KeyEvent.KEYCODE_SYSRQ) {
            GlassDialog.show(this, "Security Notice", "For security reasons, taking screenshots is not allowed in EvdeDex.", null, false, true, (yes, in) -> {
            });
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // The window is already marked FLAG_SECURE in onCreate, so this check only tells the user
        // about a screenshot attempt.
        super.onWindowFocusChanged(hasFocus);
        long now = System.currentTimeMillis();
        // Focus regained shortly after a volume-down press suggests a screenshot key combo
        if (hasFocus && now - lastVolumeDownTime < 1500) {
            // Resetting the time to 0 means one press gives at most one notice. Example: a press
            // at 10 000 ms and focus back at 10 900 ms gives 900 < 1500, so the notice shows; the
            // next focus change compares against 0 and fails.
            lastVolumeDownTime = 0;
            GlassDialog.show(this, "Security Notice", "For security reasons, taking screenshots is not allowed in EvdeDex.", null, false, true, (yes, in) -> {
            });
        }
    }

    /**
     * Watches only the first folder that exists: Pictures/Screenshots, otherwise DCIM/Screenshots.
     * If neither exists, nothing is watched until a later onResume tries again. Storage errors are
     * swallowed.
     */
    private void startScreenshotFileObserver() {
        // onResume calls this on every resume, so an observer that is already running is kept.
        if (screenshotFileObserver != null) return;
        try {
            File picturesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            File screenshotsDir = new File(picturesDir, "Screenshots");
            if (!screenshotsDir.exists()) {
                screenshotsDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Screenshots");
            }
            if (screenshotsDir.exists()) {
                screenshotFileObserver = new FileObserver(screenshotsDir.getAbsolutePath(), FileObserver.CREATE) {
                    @Override
                    public void onEvent(int event, String path) {
                        // FileObserver reports events on its own thread, so the dialog is posted
                        // to the main looper and skipped if the activity is closing.
                        if (event == FileObserver.CREATE) {
                            new Handler(Looper.getMainLooper()).post(() -> {
                                if (!isFinishing() && !isDestroyed()) {
                                    GlassDialog.show(MainActivity.this, "Security Notice", "For security reasons, taking screenshots is not allowed in EvdeDex.", null, false, true, (yes, in) -> {
                                    });
                                }
                            });
                        }
                    }
                };
                screenshotFileObserver.startWatching();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Setting the field to null lets startScreenshotFileObserver create a fresh observer on the
     * next resume.
     */
    private void stopScreenshotFileObserver() {
        if (screenshotFileObserver != null) {
            try {
                screenshotFileObserver.stopWatching();
            } catch (Exception ignored) {
            }
            screenshotFileObserver = null;
        }
    }

    /**
     * The one offline dialog currently shown, or null. connectivityReceiver and onPause dismiss
     * it.
     */
    private Dialog offlineDialog = null;

    /**
     * Builds a blocking dialog that back and outside taps cannot cancel. It stays until
     * connectivityReceiver sees the network come back, or until onPause dismisses it. Returns null
     * when the activity is closing or show() throws.
     */
    private Dialog showPersistentOfflineDialog(Context ctx) {
        if (isFinishing() || isDestroyed()) return null;
        Dialog d = new Dialog(ctx);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setCancelable(false);
        d.setCanceledOnTouchOutside(false);

        SharedPreferences prefs = ctx.getSharedPreferences("ThemePrefs", Context.MODE_PRIVATE);
        boolean isDark = prefs.getBoolean("isDark", false);

        LinearLayout layout = new LinearLayout(ctx);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(40, 50, 40, 50);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.setBackground(AppPanels.getFlatGlass(ctx, isDark));

        ImageView ivLogo = new ImageView(ctx);
        LinearLayout.LayoutParams lpLogo = new LinearLayout.LayoutParams(150, 150);
        lpLogo.bottomMargin = 25;
        ivLogo.setLayoutParams(lpLogo);
        ivLogo.setImageDrawable(GlassDialog.getCustomProgrammaticInfoIcon(ctx));
        layout.addView(ivLogo);

        TextView title = new TextView(ctx);
        title.setText("Connection Lost");
        title.setTextSize(18);
        title.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        title.setTextColor(isDark ? Color.WHITE : Color.parseColor("#0F172A"));
        title.setGravity(Gravity.CENTER);
        layout.addView(title);

        TextView msg = new TextView(ctx);
        msg.setText("No internet connection detected. This application is locked until a secure connection is restored.");
        msg.setTextSize(14);
        msg.setGravity(Gravity.CENTER);
        msg.setTextColor(ThemeHelper.getDialogBodyTextColor(isDark));
        LinearLayout.LayoutParams lpMsg = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lpMsg.topMargin = 15;
        msg.setLayoutParams(lpMsg);
        layout.addView(msg);

        d.setContentView(layout);
        if (d.getWindow() != null) {
            d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // The dialog is 85 % of the screen width; its height follows the content.
            d.getWindow().setLayout((int) (ctx.getResources().getDisplayMetrics().widthPixels * 0.85), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        try {
            d.show();
            return d;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Handles the app-internal broadcasts registered in onCreate. Each special action returns
     * after its own work; contact and message actions go through the final if/else chain.
     */
    private BroadcastReceiver peerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts can arrive while the activity is finishing, and touching its views then
            // would fail.
            if (isFinishing() || isDestroyed()) return;
            String act = intent.getAction();
            if (act == null) return;

            if ("CM_ACCOUNT_BLOCKED_PERM".equals(act)) {
                showPermanentBlockedScreenAndPurge();
                return;
            }

            if ("CM_ACCOUNT_BLOCKED_TEMP".equals(act)) {
                if (localRepo != null) {
                    // Suspended for 3x24 hours
                    long rel = System.currentTimeMillis() + 259200000L;
                    // The release time is now + 259 200 000 ms, which is 3 × 24 × 3 600 000 ms, or
                    // three days.
                    localRepo.setSelfTempBlocked(rel, "Account suspended by moderator.");
                }
                GlassDialog.show(MainActivity.this, "Account Suspended", "Your account is currently suspended for 3x24 hours due to compliance review. Messaging and calling features are restricted.", null, false, true, (yes, in) -> {
                });
                return;
            }

            // The cached profile data is invalidated first, so the avatar, the badges and the
            // visible list are redrawn from fresh data.
            if ("CM_PROFILE_CHANGED".equals(act)) {
                ThemeHelper.invalidateProfileCache();
                loadProfileImage();
                calculateSidebarBadgeCounts();

                // REFRESH ACTIVE PANEL DYNAMICALLY ON PEER PROFILE CHANGE
                if (currentLayoutId == R.layout.layout_chats || currentLayoutId == -1) {
                    // -1 means no panel has been opened yet. The chats list is the default view,
                    // so it is refreshed in that case too.
                    AppPanels.renderConversations(MainActivity.this, localRepo);
                } else if (currentLayoutId == R.layout.layout_contacts) {
                    AppPanels.renderContacts(MainActivity.this, localRepo, devId, devName, devPh);
                } else if (currentLayoutId == R.layout.layout_muse) {
                    AppPanels.renderMuses(MainActivity.this, localRepo);
                }
                return;
            }

            // Call logs are redrawn only when the call-history panel is visible; otherwise the
            // next switchPanel renders current data.
            if ("CM_CALL_LOGS_UPDATE".equals(act)) {
                if (currentLayoutId == LAYOUT_CALL_HISTORY_ID) {
                    AppPanels.renderCallHistory(MainActivity.this, localRepo);
                }
                return;
            }

            if ("CM_REPORTS_UPDATE".equals(act)) {
                if (currentLayoutId == R.layout.layout_miscellaneous) {
                    AppPanels.refreshMiscellaneousReports(MainActivity.this, localRepo);
                }
                return;
            }

            // CAPTURE PRESENCE BROADCASTS
            if ("CM_PRESENCE_UPDATE".equals(act) || "CM_PRESENCE_BULK_UPDATED".equals(act)) {
                // Goes through refreshPresenceUi, so a burst of presence broadcasts causes one
                // redraw.
                refreshPresenceUi();
                return;
            }

            if (act.equals("CM_ORIGINAL_IMAGE_CHUNK_RECEIVED")) {
                if (currentLayoutId == R.layout.layout_muse) {
                    AppPanels.renderMuses(MainActivity.this, localRepo);
                }
                return;
            }

            // Any contact change reloads the avatar and the badges. A sync trigger or peer request
            // also asks the server, subject to the 12 s throttle in syncContactsFromServer. The
            // visible panel is redrawn from local data at once, and again when the sync response
            // arrives.
            if (act.equals("CM_CONTACTS_UPDATE") ||
                    act.equals("CM_CONTACTS_SYNC_TRIGGER") ||
                    act.equals("CM_PEER_REQUEST")) {
                loadProfileImage();
                if (act.equals("CM_CONTACTS_SYNC_TRIGGER") || act.equals("CM_PEER_REQUEST")) {
                    syncContactsFromServer(false);
                }
                calculateSidebarBadgeCounts();

                // REFRESH ACTIVE PANEL BY CURRENT ROUTING
                if (currentLayoutId == R.layout.layout_contacts) {
                    AppPanels.renderContacts(MainActivity.this, localRepo, devId, devName, devPh);
                } else if (currentLayoutId == R.layout.layout_muse) {
                    AppPanels.renderMuses(MainActivity.this, localRepo);
                } else if (currentLayoutId == R.layout.layout_groups) {
                    GroupManager.renderGroups(MainActivity.this, localRepo);
                } else if (currentLayoutId == LAYOUT_CALL_HISTORY_ID) {
                    AppPanels.renderCallHistory(MainActivity.this, localRepo);
                } else if (currentLayoutId == R.layout.layout_chats || currentLayoutId == -1) {
                    AppPanels.renderConversations(MainActivity.this, localRepo);
                }
            } else if (act.equals("CM_NEW_MESSAGE")) {
                // Recalculate unread chat + group badge counts immediately
                calculateSidebarBadgeCounts();
                // A new message redraws only the chat and group lists; other panels are left as
                // they are.
                if (currentLayoutId == R.layout.layout_chats || currentLayoutId == -1) {
                    AppPanels.renderConversations(MainActivity.this, localRepo);
                } else if (currentLayoutId == R.layout.layout_groups) {
                    GroupManager.renderGroups(MainActivity.this, localRepo);
                }
            }
        }
    };

    /**
     * presenceUiPending is read and written only on the main thread (by the receiver and by the
     * posted runnable), so a plain boolean needs no locking.
     */
    private final Handler presenceUiHandler = new Handler(Looper.getMainLooper());
    private boolean presenceUiPending = false;

    // Coalesces presence broadcasts into a single panel refresh
    private void refreshPresenceUi() {
        // Example: five presence broadcasts within 300 ms schedule one refresh, 800 ms after the
        // first. The flag is cleared before the redraw, so a broadcast after that starts a new
        // window.
        if (presenceUiPending) return;
        presenceUiPending = true;
        presenceUiHandler.postDelayed(() -> {
            presenceUiPending = false;
            if (isFinishing() || isDestroyed()) return;
            refreshCurrentPanelForPresence();
        }, 800);
    }

    /**
     * Muse, miscellaneous and settings panels are not redrawn for presence. Rendering errors are
     * swallowed so that a failing row cannot stop later broadcasts.
     */
    private void refreshCurrentPanelForPresence() {
        try {
            // Rebuild list dynamically based on current active routing panel
            if (currentLayoutId == R.layout.layout_contacts) {
                AppPanels.renderContacts(MainActivity.this, localRepo, devId, devName, devPh);
            } else if (currentLayoutId == R.layout.layout_chats || currentLayoutId == -1) {
                AppPanels.renderConversations(MainActivity.this, localRepo);
            } else if (currentLayoutId == R.layout.layout_groups) {
                GroupManager.renderGroups(MainActivity.this, localRepo);
            } else if (currentLayoutId == LAYOUT_CALL_HISTORY_ID) {
                AppPanels.renderCallHistory(MainActivity.this, localRepo);
            }
        } catch (Throwable ignored) {
        }
    }

    // INTERNET CONNECTIVITY MONITORING
    private boolean lastNetworkState = true;

    /**
     * Registered in onResume and unregistered in onPause, so it runs only while this screen is in
     * front. It acts only when the state differs from lastNetworkState, so repeated broadcasts for
     * the same state do nothing.
     */
    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (isFinishing() || isDestroyed()) return;
            boolean isConnected = NetworkHelper.isNetworkAvailable(context);
            if (isConnected != lastNetworkState) {
                lastNetworkState = isConnected;
                if (isConnected) {
                    if (offlineDialog != null) {
                        try {
                            if (offlineDialog.isShowing()) offlineDialog.dismiss();
                        } catch (Exception ignored) {
                        }
                        offlineDialog = null;
                    }
                    // CLEAR NETWORK CACHES EXPLICITLY UPON CONNECTIVITY RECOVERY
                    NetworkHelper.clearAllCaches();

                    // Re-validate credentials
                    if (panelAuth != null && panelAuth.getVisibility() == View.VISIBLE) {
                        AuthManager.verifyCredentialsWithServer(MainActivity.this);
                        // While the PIN screen is up, credentials are checked again. 2.5 s later
                        // the post-offline warm-up runs, but only if the PIN screen is still
                        // showing. Inside the app, contacts are synced with the forced 5 s
                        // throttle on a new thread, which keeps the repository read that builds
                        // the request off the UI thread.
                        new Handler(Looper.getMainLooper()).postDelayed(() -> {
                            if (panelAuth != null && panelAuth.getVisibility() == View.VISIBLE) {
                                maybeRunPostOfflineWarmup();
                            }
                        }, 2500);
                    } else {
                        new Thread(() -> MainActivity.this.syncContactsFromServer(true)).start();
                    }
                } else {
                    // Only one offline dialog exists at a time; a new one is shown only when none
                    // is visible.
                    if (offlineDialog == null || !offlineDialog.isShowing()) {
                        offlineDialog = showPersistentOfflineDialog(MainActivity.this);
                    }
                }
            }
        }
    };

    /**
     * Tries AppCompat loading first, which can inflate vector drawables on older versions, then
     * ContextCompat. Returns null for a null context, an id of 0, or when both loaders fail; badge
     * builders such as getBadgeIcon then return null too.
     */
    public static Drawable getSafeVectorDrawable(Context ctx, int resId) {
        if (ctx == null || resId == 0) return null;
        try {
            return AppCompatResources.getDrawable(ctx, resId);
        } catch (Throwable ignored) {
        }
        try {
            return ContextCompat.getDrawable(ctx, resId);
        } catch (Throwable ignored) {
        }
        return null;
    }

    public void loadProfileImage() {
        ThemeHelper.loadProfileImage(this, ivProfile);
    }

    public void loadBackgroundImage() {
        ThemeHelper.loadBackgroundImage(this, bgView);
    }

    public static File getFilesDirCaller(Context ctx) {
        return ctx.getFilesDir();
    }

    public static Drawable getKeypadStateListDrawable(Context ctx, boolean isDark) {
        return ThemeHelper.getKeypadStateListDrawable(ctx, isDark);
    }

    public static Drawable get3DBlueCircleDrawable(Context ctx, boolean isDark) {
        return ThemeHelper.get3DBlueCircleDrawable(ctx, isDark);
    }

    /**
     * Trims the id and turns every inner space into '+'. Example: " ab cd " gives "ab+cd". null
     * stays null.
     */
    private String normalizeId(String id) {
        if (id == null) return null;
        return id.trim().replace(" ", "+");
    }

    /**
     * Created on the first switchPanel that inflates a layout, then reused for the search fields
     * of every later panel.
     */
    private CustomKeyboardManager searchKeyboard;

    /**
     * Order: a custom keyboard that claims the key, then the search keyboard, then an open status
     * canvas, then the panels. On chats, or before any panel is shown, the activity finishes. From
     * any other panel it returns to chats, moving the indicator first.
     */
    private void handleBackPressed() {
        if (CustomKeyboardManager.interceptBackOrEscape()) return;
        if (searchKeyboard != null && searchKeyboard.isKeyboardVisible()) {
            searchKeyboard.hideKeyboard();
            return;
        }
        if (StatusCanvasManager.isCanvasOpen()) {
            StatusCanvasManager.handleBackOrEscape(MainActivity.this);
            return;
        }
        if (currentLayoutId == R.layout.layout_chats || currentLayoutId == -1) {
            finish();
        } else {
            if (sideChat != null && sideIndicator != null) {
                ThemeHelper.moveFloatingIndicator(MainActivity.this, sideChat, sideIndicator);
            }
            switchPanel("CHATS", R.layout.layout_chats, sideChat);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The first two request codes chain permission prompts: after the exact-alarm screen the
        // battery exemption is asked for, and after that the battery and auto-start steps follow.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PermissionManager.REQ_EXACT_ALARM) {
            PermissionManager.requestBatteryOptimizationExemptionIfRequired(MainActivity.this);
            return;
        }
        if (requestCode == PermissionManager.REQ_BATTERY_OPTIMIZATION) {
            PermissionManager.requestBatteryAndAutoStartSequentially(MainActivity.this);
            return;
        }

        // A selfie result is consumed by UIManager first. Code 301 is the muse photo capture. A
        // cancelled photo or video capture resets isSwitchingActivity, so the next pause locks the
        // session again.
        if (UIManager.handleSelfieCameraResult(MainActivity.this, requestCode, resultCode, data)) return;

        if (requestCode == 301) {
            if (resultCode == Activity.RESULT_OK) {
                StatusCanvasManager.handleCameraPhotoResult(MainActivity.this, data);
            } else {
                isSwitchingActivity = false;
            }
        } else if (requestCode == CameraRecorder.REQ_MUSE_VIDEO_RECORD) {
            if (resultCode == Activity.RESULT_OK) {
                StatusCanvasManager.handleCameraVideoResult(MainActivity.this, data);
            } else {
                isSwitchingActivity = false;
                CameraRecorder.dapatkanFileHasilRekam(this, requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Every permission prompt ends here with both flags reset. Codes 110 and 111 count as
        // granted only when the result array is non-empty and every entry is granted; an empty
        // array, which the platform sends when a request is interrupted, counts as denied.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        isRequestingPermission = false;
        isSwitchingActivity = false;  // RESET: Permission dialog triggered backgrounding
        if (UIManager.handleMediaPickerPermissionResult(MainActivity.this, requestCode)) {
            return;
        }
        // The storage result (109) moves on to the overlay request whether or not it was granted.
        if (requestCode == 109) {
            boolean granted = PermissionManager.isStoragePermissionGranted(MainActivity.this);
            if (granted) {
                PermissionManager.requestOverlayPermissionIfRequired(MainActivity.this);
            } else {
                PermissionManager.requestOverlayPermissionIfRequired(MainActivity.this);
            }
        } else if (requestCode == 110) {
            boolean granted = grantResults.length > 0;
            for (int res : grantResults) if (res != android.content.pm.PackageManager.PERMISSION_GRANTED) granted = false;
            if (granted) {
                // With a pending selfie callback, the front camera opens for the avatar; otherwise
                // the grant was for a muse photo.
                if (UIManager.pendingSelfieCallback != null) {
                    UIManager.launchFrontCameraForAvatar(MainActivity.this, UIManager.pendingSelfieOutputName, UIManager.pendingSelfieCallback);
                } else {
                    StatusCanvasManager.capturePhotoForMuse(MainActivity.this);
                }
            } else {
                GlassDialog.showTransientInfo(MainActivity.this, "Camera permission is required to take photos.");
            }
        } else if (requestCode == 111) {
            boolean granted = grantResults.length > 0;
            for (int res : grantResults) if (res != android.content.pm.PackageManager.PERMISSION_GRANTED) granted = false;
            if (granted) StatusCanvasManager.recordVideoForMuse(MainActivity.this);
            else
                GlassDialog.showTransientInfo(MainActivity.this, "Camera and Audio permissions are required to record video.");
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The wake flags are set before super so the window can show over the lock screen at once.
        // The back callback, the crash handler, FLAG_SECURE, the portrait lock and the theme all
        // come before setContentView.
        unlockAndWakeScreenFlags();
        super.onCreate(savedInstanceState);

        // GLOBAL FLOATING HELP BUTTON HOOK
        HelpFloatingButtonManager.register(getApplication());

        // Gesture back is routed to the same handleBackPressed as the hardware keys.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                handleBackPressed();
            }
        });

        try {
            UIManager.stopFinalizerWatchdogDaemon();
        } catch (Throwable ignored) {
        }

        SecurityHelper.initContext(MainActivity.this);
        // This replaces the process-wide default handler, so it covers every thread, not just this
        // activity. Main-thread failures go to the handler installed before, since that looper can
        // no longer run. Off the main thread, finalizer-thread TimeoutExceptions and
        // OutOfMemoryError are swallowed, and everything else goes to the crash screen on the UI
        // thread.
        keepSystemUncaughtHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            if (throwable instanceof TimeoutException &&
                    thread != null &&
                    (thread.getName().contains("Finalizer") || "FinalizerDaemon".equals(thread.getName()) || "FinalizerWatchdogDaemon".equals(thread.getName()))) {
                Log.w("FinalizerWatchdog", "Suppressed Android 5.0 Finalizer TimeoutException: " + throwable.getMessage());
                return;
            }

            if (handOnMainThreadFailure(thread, throwable)) return;

            // Returning from the handler without passing the error on ends only the failing worker
            // thread and keeps the process alive. System.gc() is a hint to free memory before the
            // next allocation.
            if (throwable instanceof OutOfMemoryError) {
                System.gc();
                Log.e("MainActivity", "OutOfMemory caught at runtime, skipping crash overlay");
                return;
            }
            try {
                // The crash overlay must be built on the UI thread. If posting it fails, nothing
                // else is attempted.
                runOnUiThread(() -> showCrashScreen(throwable));
            } catch (Throwable ignored) {
            }
        });

        // 1. SCREENSHOT PROTECTION ACTS IMMEDIATELY
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        // PREVENTING LAYOUT AUTO-ROTATION
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // 2. SET APP THEMES BEFORE SETCONTENTVIEW RUNS
        setTheme(R.style.Theme_EvdeDex_NoActionBar);
        // The black window background shows behind the content until the layout draws over it.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        // SECURE DEFAULT THEMES
        SharedPreferences themeInit = getSharedPreferences("ThemePrefs", Context.MODE_PRIVATE);
        // On first run only, isDark and is3D are stored as false, so every later read of these
        // flags finds a stored value.
        if (!themeInit.contains("isDark")) {
            themeInit.edit().putBoolean("isDark", false).putBoolean("is3D", false).apply();
        }

        Intent currentIntent;
        boolean isCallIntent;
        try {
            // Everything up to the sidebar setup sits in one try block. Any exception shows the
            // crash screen and ends onCreate before the receivers are registered.
            setContentView(R.layout.activity_main);
            // ANDROID 15 (API 35) EDGE-TO-EDGE CONTENT PADDING
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                ViewCompat.setOnApplyWindowInsetsListener(findViewById(android.R.id.content), (v, insets) -> {
                    Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                    // From API 35 apps draw edge to edge, so the content root is padded by the
                    // system-bar insets to keep views out from under the bars.
                    v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
                    return insets;
                });
            }
            // Ensure the DB key is available before creating any repository/database
            if (!ensureDbKeyAvailable()) {
                // Returning here skips the repository, UI binding and receivers. The key dialog
                // opened by ensureDbKeyAvailable decides what happens next.
                return;
            }

            // The repository is opened only after the key check has passed, because the database
            // needs that key.
            localRepo = LocalRepo.getInstance(MainActivity.this);
            bindUI();
            loadProfileImage();
            loadBackgroundImage();

            // CLICK TOP RIGHT HEADER PROFILE IMAGE FOR DETAILS
            if (ivProfile != null) {
                ivProfile.setVisibility(View.VISIBLE);
                ivProfile.setAlpha(1.0f);
                // The tap opens this device's own detail dialog. The cached ids are used when set,
                // otherwise DeviceHelper is asked, since devId is filled only by
                // checkRegistrationOrLogin and enterMainPanel.
                ivProfile.setOnClickListener(v -> {
                    String myId = devId != null ? devId : DeviceHelper.getDeviceID(MainActivity.this);
                    String myName = devName != null ? devName : DeviceHelper.getDeviceName(MainActivity.this);
                    String myPh = devPh != null ? devPh : DeviceHelper.getDevicePhone(MainActivity.this);
                    PeerDialogs.showPeerDetailDialog(MainActivity.this, myId, myName, myPh, "profile");
                });
            }

            fetchAndRegisterFcmToken();

            // ── REAL-TIME NETWORK CHANGE MONITOR ──────────────────────────────
            NetworkChangeMonitor.getInstance(this).startMonitoring();

            // Detect incoming-call launch intent
            currentIntent = getIntent();
            // A launch counts as an incoming call when target_panel is VOICE_CALL or VIDEO_CALL.
            // This flag decides below whether the splash is shown.
            isCallIntent = currentIntent != null &&
                    ("VOICE_CALL".equals(currentIntent.getStringExtra("target_panel")) ||
                            "VIDEO_CALL".equals(currentIntent.getStringExtra("target_panel")));

            setupNumericKeypad();
            setSidebarLogic();

            // The sidebar tray stays visible; toggleSidebar can only open it.
            isSidebarOpen = true;
            if (sidebarTray != null) {
                sidebarTray.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            showCrashScreen(e);
            return;
        }

        // Auto-open Peer Friends and let the add-peer dialog (ContactPanelManager.handleAddPeerRequest) carry the request phone.
        try {
            // The extra is removed so recreation and later routing do not replay it. Until the
            // user has logged in, the check repeats every 500 ms. A further 350 ms lets the
            // contacts panel switch finish before the add-peer dialog opens.
            String addPeerPhoneCreate = getIntent() != null ? getIntent().getStringExtra("open_add_peer_phone") : null;
            // A blank phone is ignored, and the extra stays in the intent.
            if (addPeerPhoneCreate != null && !addPeerPhoneCreate.trim().isEmpty()) {
                getIntent().removeExtra("open_add_peer_phone");
                final String fPhone = addPeerPhoneCreate.trim();
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (isFinishing() || isDestroyed()) return;
                        if (!isAuthenticated) {
                            // The same runnable posts itself again every 500 ms until login. It
                            // stops only once the activity is finishing or destroyed.
                            new Handler(Looper.getMainLooper()).postDelayed(this, 500);
                            return;
                        }
                        openAddPeerRequest(fPhone);
                    }
                }, 500);
            }
        } catch (Exception ignored) {
        }

        try {
            // 3. WIRE TOP HEADER CUSTOM CENTERED ADD BUTTON
            View btnSidebarAdd = findViewById(R.id.btn_sidebar_add_action);
            if (btnSidebarAdd != null) {
                // The centred add button acts on the visible panel. On miscellaneous and settings
                // it does nothing, and refreshSidebarBadges disables it there.
                btnSidebarAdd.setOnClickListener(v -> {
                    if (currentLayoutId == R.layout.layout_chats || currentLayoutId == -1) {
                        PeerDialogs.showSelectChatPartnerDialog(MainActivity.this, localRepo);
                    } else if (currentLayoutId == R.layout.layout_muse) {
                        StatusCanvasManager.showCreateStatusBaki(MainActivity.this);
                    } else if (currentLayoutId == R.layout.layout_groups) {
                        GroupManager.showGroupMenuBaki(MainActivity.this);
                    } else if (currentLayoutId == R.layout.layout_contacts) {
                        AppPanels.handleAddPeerRequest(MainActivity.this, devId, devName, devPh);
                    } else if (currentLayoutId == LAYOUT_CALL_HISTORY_ID) {
                        CallHistoryPanelManager.showStartCallDialog(MainActivity.this, localRepo);
                    }
                });
            }

            // Connect submits the digits in currentPin; see handleConnectButton.
            findViewById(R.id.btn_connect).setOnClickListener(v -> handleConnectButton());

            IntentFilter f = new IntentFilter();
            f.addAction("CM_PEER_REQUEST");
            f.addAction("CM_CONTACTS_UPDATE");
            f.addAction("CM_NEW_MESSAGE");
            f.addAction("CM_CONTACTS_SYNC_TRIGGER");
            f.addAction("CM_ORIGINAL_IMAGE_CHUNK_RECEIVED");
            f.addAction("CM_PROFILE_CHANGED");
            f.addAction("CM_ACCOUNT_BLOCKED_PERM");
            f.addAction("CM_ACCOUNT_BLOCKED_TEMP");
            f.addAction("CM_CALL_LOGS_UPDATE");
            f.addAction("CM_PRESENCE_UPDATE");
            f.addAction("CM_PRESENCE_BULK_UPDATED");

            // RECEIVER_NOT_EXPORTED means only broadcasts from this app reach the receiver.
            ContextCompat.registerReceiver(this, peerReceiver, f, ContextCompat.RECEIVER_NOT_EXPORTED);

            // IMMEDIATE SESSION WIPE ON POWER BUTTON PUSH (SCREEN OFF)
            IntentFilter screenOffFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
            // A screen-off event locks the session even while this activity stays resumed.
            ContextCompat.registerReceiver(this, screenOffReceiver, screenOffFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

            // Only play the splash overlay if launching normally (not for an incoming call).
            if (isCallIntent || hasPendingIncomingCall()) {
                // handleNotificationRouting performs all call-target logic (pendingCall caching, show login, etc.).
                handleNotificationRouting(currentIntent);
                // After routing, checkRegistrationOrLogin fills the device ids and keeps the PIN
                // keypad up, with the caller label preserved.
                checkRegistrationOrLogin();
            } else {
                showSplashOverlay();
            }
        } catch (Exception e) {
            showCrashScreen(e);
        }
    }

    /**
     * Fetch the FCM registration token on startup, store it and register presence asynchronously.
     */
    private void fetchAndRegisterFcmToken() {
        try {
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(task -> {
                        // A failed or empty token result stores nothing and skips presence
                        // registration.
                        if (!task.isSuccessful() || task.getResult() == null) return;
                        String token = task.getResult();
                        SharedPreferences vault = getSharedPreferences("CM_Vault", Context.MODE_PRIVATE);
                        // The token is stored in the CM_Vault preferences before presence
                        // registration, which uses the network and so runs on its own thread.
                        vault.edit().putString("fcm_token", token).apply();
                        new Thread(() -> NetworkHelper.registerPresence(MainActivity.this)).start();
                    });
        } catch (Exception ignored) {
        }
    }

    /**
     * Shows Peer Friends, then opens the add-peer dialog with the phone. The 350 ms let the
     * contacts panel switch finish first.
     */
    private void openAddPeerRequest(String phone) {
        focusSidebarButton(sideContacts, "PEER FRIENDS", R.layout.layout_contacts);
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (!isFinishing()) {
                // Device data is read fresh from DeviceHelper rather than from the dev* fields,
                // which may still be null at this point.
                ContactPanelManager.handleAddPeerRequest(
                        MainActivity.this,
                        DeviceHelper.getDeviceID(MainActivity.this),
                        DeviceHelper.getDeviceName(MainActivity.this),
                        DeviceHelper.getDevicePhone(MainActivity.this),
                        phone
                );
            }
        }, 350);
    }

    /**
     * Checks in order: a pending add-peer phone wins once logged in; then target_panel, falling
     * back to a cached call type. A non-call target before login only shows the PIN screen. A call
     * target is cached and shown on the PIN screen. Any other target opens its panel.
     */
    private void handleNotificationRouting(Intent intent) {
        String addPeerPhone = intent != null ? intent.getStringExtra("open_add_peer_phone") : null;
        if (addPeerPhone != null && !addPeerPhone.trim().isEmpty() && isAuthenticated) {
            openAddPeerRequest(addPeerPhone.trim());
            return;
        }

        String target = intent != null ? intent.getStringExtra("target_panel") : null;
        // With no target in the intent, a call cached by setStaticPendingIncomingCall still routes
        // here, for example from onResume.
        if (target == null && staticPendingCallType != null) {
            target = staticPendingCallType;
        }
        boolean isCallTarget = "VOICE_CALL".equals(target) || "VIDEO_CALL".equals(target);

        // Panel routing before auth only shows the login screen
        if (target != null && !isCallTarget && !isAuthenticated && DeviceHelper.isRegisteredLocally(MainActivity.this)) {
            showLoginScreen();
            return;
        }

        if (target != null) {
            if ("VOICE_CALL".equals(target) || "VIDEO_CALL".equals(target)) {
                // Cache incoming call params — only launch call surface once user authenticates
                this.pendingCallType = target;
                // Each call field prefers the intent extra and falls back to the static copy, so
                // an intent without call extras keeps a caller set earlier.
                this.pendingCallPeerId = (intent != null && intent.getStringExtra("call_peer_id") != null) ? intent.getStringExtra("call_peer_id") : staticPendingCallPeerId;
                this.pendingCallPeerName = (intent != null && intent.getStringExtra("call_peer_name") != null) ? intent.getStringExtra("call_peer_name") : staticPendingCallPeerName;
                this.pendingCallPeerPhone = (intent != null && intent.getStringExtra("call_peer_phone") != null) ? intent.getStringExtra("call_peer_phone") : staticPendingCallPeerPhone;

                // Wake up screen explicitly via window flags
                unlockAndWakeScreenFlags();

                // Ensure PIN login screen: never opens call surface before PIN passes
                showLoginScreen();
                if (tvWelcomeLabel != null) {
                    tvWelcomeLabel.setVisibility(View.VISIBLE);
                    String label = "VIDEO_CALL".equals(target) ? "Incoming Video Call" : "Incoming Voice Call";
                    tvWelcomeLabel.setText(label + " from " +
                            GroupManager.sanitizeDisplayText(pendingCallPeerName) + "\nEnter PIN to answer:");
                }
            } else if ("CONTACTS".equals(target)) {
                focusSidebarButton(sideContacts, "PEER FRIENDS", R.layout.layout_contacts);
            } else if ("CHATS".equals(target)) {
                focusSidebarButton(sideChat, "CHATS", R.layout.layout_chats);
            } else if ("MUSES".equals(target)) {
                focusSidebarButton(sideMuse, "MUSES", R.layout.layout_muse);
            } else if ("GROUPS".equals(target)) {
                focusSidebarButton(sideGroup, "GROUPS", R.layout.layout_groups);
            } else if ("BROADCAST".equals(target)) {
                // Both BROADCAST and REPORTS open the miscellaneous panel.
                focusSidebarButton(sideMiscellaneous, "MISCELLANEOUS", R.layout.layout_miscellaneous);
            } else if ("CALL_HISTORY".equals(target)) {
                focusSidebarButton(sideCallHistory, "CALL HISTORY", LAYOUT_CALL_HISTORY_ID);
            } else if ("REPORTS".equals(target)) {
                focusSidebarButton(sideMiscellaneous, "MISCELLANEOUS", R.layout.layout_miscellaneous);
            }
        }
    }

    /**
     * The work is posted to the button so it runs after layout, when the button's position is
     * known for the indicator and the scroll. It does nothing when the button or the indicator is
     * missing.
     */
    private void focusSidebarButton(ImageView btn, String title, int layoutId) {
        if (btn != null && sideIndicator != null) {
            btn.post(() -> {
                ThemeHelper.moveFloatingIndicator(MainActivity.this, btn, sideIndicator);
                scrollSidebarToChild(btn);
                switchPanel(title, layoutId, btn);
            });
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls, in onResume and enterMainPanel, see this intent's
        // extras.
        setIntent(intent);
        // Wake up screen when subsequent incoming call intents arrive on the single-top instance
        unlockAndWakeScreenFlags();
        handleNotificationRouting(intent);
    }

    // SIDE BAR AND PANEL STATE HOLDERS
    public FrameLayout activityPanelContainer;
    public View activityPanelWrapper;
    public View bgView;
    public View darkOverlay;
    /**
     * -1 until the first panel is shown; every routing check treats -1 like the chats panel.
     */
    public int currentLayoutId = -1;
    /**
     * Cached device id, phone and name. They are null until checkRegistrationOrLogin or
     * enterMainPanel fills them, and the wipe methods set them back to null.
     */
    public String devId, devPh, devName;
    public View bottomControlsArea;

    public ImageView sideChat, sideMuse, sideGroup, sideCallHistory, sideContacts, sideMiscellaneous, sideSetting;
    public View sidebarTray;
    public TextView tvFloatingTitle;
    public ImageView ivProfile;
    public View sideIndicator;
    public HorizontalScrollView hsvSidebarMenu;
    public View panelKeypadContainer, panelAuth;
    public TextView tvAppNameLabel, tvWelcomeLabel;
    public LocalRepo localRepo;
    /**
     * Start time of the last contacts sync request, used by the throttle in
     * syncContactsFromServer.
     */
    private long lastContactsSyncTime = 0;
    public View mainContentArea;
    // INCOMING CALL PERSISTENCE DURING AUTH GATE
    public String pendingCallType = null;     // "VOICE_CALL" or "VIDEO_CALL" when set
    public String pendingCallPeerId = null;     // Caller's UUID
    public String pendingCallPeerName = null;     // Caller's display name
    public String pendingCallPeerPhone = null;     // Caller's phone
    public Button btnForgetPin;
    public int pinRetryCount = 0;
    public boolean isSidebarOpen = true;
    /**
     * While this is true, the entered PIN is sent to AuthManager.registerOnServer instead of being
     * verified. showLoginScreen then shows the step label and hides Forget PIN.
     */
    public boolean isRegisteringMode = false;
    /**
     * The panel settings was opened from. switchPanel writes these three fields when it enters
     * settings from another panel.
     */
    public int previousLayoutId = R.layout.layout_chats;
    public String previousTitle = "CHATS";
    public ImageView previousSelectedView = null;
    private long backgroundTimestamp = 0;
    // CUSTOM KEYPAD COMPONENT
    public TextView[] pinBoxes = new TextView[6];
    private boolean wasInBackground = false;
    // SCREEN OFF RECEIVER: SESSION WIPE
    private final BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                StatusViewerManager.closeAndStopViewer();
                UIManager.stopInlineAudio();
                wasInBackground = true;
                // Unlike onPause, this locks even when isSwitchingActivity was set, and it clears
                // that flag.
                MainActivity.mustForceLoginOnResume = true;
                MainActivity.isSwitchingActivity = false;
                currentPin = "";

                // WIPE ALL IN-MEMORY CRYPTO KEYS IMMEDIATELY
                SecurityHelper.wipeSessionKeysImmediately();

                SyncService.setAppInForeground(false);

                // The PIN screen is shown and the task is sent to the back on the UI thread.
                // Unregistered devices are left as they are.
                runOnUiThread(() -> {
                    if (DeviceHelper.isRegisteredLocally(MainActivity.this)) {
                        showLoginScreen();
                        moveTaskToBack(true);
                    }
                });
            }
        }
    };

    /**
     * Centres the chosen button. Example: button left 400 px, button width 60 px, scroll view
     * width 300 px gives 400 − 150 + 30 = 280. A negative result near the start is clamped to 0.
     */
    private void scrollSidebarToChild(View child) {
        if (hsvSidebarMenu != null && child != null) {
            hsvSidebarMenu.post(() -> {
                // Center the selected button in the horizontal menu
                int scrollX = child.getLeft() - hsvSidebarMenu.getWidth() / 2 + child.getWidth() / 2;
                hsvSidebarMenu.smoothScrollTo(Math.max(0, scrollX), 0);
            });
        }
    }

    @Override
    protected void onUserLeaveHint() {
        // Called when the user leaves by Home or recents. It locks the session unless the app is
        // moving to one of its own screens.
        super.onUserLeaveHint();
        if (!isSwitchingActivity) {
            mustForceLoginOnResume = true;
            isAuthenticated = false;
            currentPin = "";
            SecurityHelper.wipeSessionKeysImmediately();
            SyncService.setAppInForeground(false);
            if (DeviceHelper.isRegisteredLocally(MainActivity.this)) {
                showLoginScreen();
            }
        }
    }

    @Override
    protected void onStop() {
        // Applies the same lock as onUserLeaveHint for any other way the activity stops being
        // visible.
        super.onStop();
        if (!isSwitchingActivity) {
            mustForceLoginOnResume = true;
            isAuthenticated = false;
            currentPin = "";
            SecurityHelper.wipeSessionKeysImmediately();
            SyncService.setAppInForeground(false);
            if (DeviceHelper.isRegisteredLocally(MainActivity.this)) {
                showLoginScreen();
            }
        }
    }

    @Override
    protected void onResume() {
        // Order matters. A waiting call is handled before the vault check and the lock check, so
        // its PIN prompt always shows. A locked vault comes before the normal login, so the keypad
        // stays hidden.
        if (isRequestingPermission) {
            isRequestingPermission = false;
        }
        super.onResume();
        activeMainActivityInstance = this;
        try {
            PermissionManager.applyWifiSleepPolicyIfPermitted(MainActivity.this);
        } catch (Throwable ignored) {
        }
        startScreenshotFileObserver();
        loadProfileImage();
        // The receiver is registered again on every resume; onPause unregisters it, so the two
        // calls stay paired.
        IntentFilter connFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
        ContextCompat.registerReceiver(this, connectivityReceiver, connFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        // Read again so that a change which happened while paused is not reported later as a
        // transition.
        lastNetworkState = NetworkHelper.isNetworkAvailable(MainActivity.this);

        // A live call keeps the session unlocked when the user returns.
        boolean isCallActive = (P2PVideoCallManager.getActiveVideoCallInstance() != null
                && P2PVideoCallManager.getActiveVideoCallInstance().isCallActive())
                || (P2PVoiceCallManager.getActiveCallInstance() != null
                && P2PVoiceCallManager.getActiveCallInstance().isCallActive())
                || VoiceCallActivity.activeVoiceActivityInstance != null
                || VideoCallActivity.activeVideoActivityInstance != null;

        if (hasPendingIncomingCall()) {
            unlockAndWakeScreenFlags();
            handleNotificationRouting(getIntent());
            return;
        }

        if (AntiTamperManager.isVaultLocked(MainActivity.this)) {
            SecurityHelper.wipeSessionKeysImmediately();
            showVaultLockedStateDialog();
            return;
        }

        if (DeviceHelper.isRegisteredLocally(MainActivity.this)) {
            // The session locks unless all three hold: the user is coming back from one of the
            // app's own screens, is still authenticated, and no login is forced. An active call
            // also prevents the lock. Example: after launchChatActivity, switching is true,
            // authenticated is true and forced is false, so the panels stay open.
            if ((mustForceLoginOnResume || !isSwitchingActivity || !isAuthenticated) && !isCallActive) {
                isSwitchingActivity = false;
                currentPin = "";
                for (int i = 0; i < 6; i++) {
                    if (pinBoxes[i] != null) pinBoxes[i].setText("");
                }
                AuthManager.updatePinDisplay(MainActivity.this);
                showLoginScreen();
                return;
            }
            isSwitchingActivity = false;
            // Staying unlocked: the auth panel is hidden and the panels are shown again.
            if (panelAuth != null) panelAuth.setVisibility(View.GONE);
            if (mainContentArea != null) mainContentArea.setVisibility(View.VISIBLE);
            if (bottomControlsArea != null) bottomControlsArea.setVisibility(View.VISIBLE);
            if (tvFloatingTitle != null) tvFloatingTitle.setVisibility(View.VISIBLE);
        }

        isSwitchingActivity = false;
        SyncService.setAppInForeground(true);
        PresenceSyncManager.requestImmediate(MainActivity.this);

        // The refresh work runs only when the main content is visible, that is, when the session
        // is unlocked.
        if (DeviceHelper.isRegisteredLocally(MainActivity.this) && mainContentArea != null && mainContentArea.getVisibility() == View.VISIBLE) {
            String myId = devId != null ? devId : DeviceHelper.getDeviceID(MainActivity.this);
            if (localRepo != null && myId != null) {
                // Messages whose self-destruct time has passed are removed before the lists are
                // redrawn.
                localRepo.cleanExpiredAutoDestroyMessages(myId);
            }
            calculateSidebarBadgeCounts();
            syncContactsFromServer(false);

            if (currentLayoutId == R.layout.layout_chats || currentLayoutId == -1) {
                AppPanels.renderConversations(MainActivity.this, localRepo);
            } else if (currentLayoutId == R.layout.layout_muse) {
                AppPanels.renderMuses(MainActivity.this, localRepo);
            } else if (currentLayoutId == R.layout.layout_groups) {
                GroupManager.renderGroups(MainActivity.this, localRepo);
            } else if (currentLayoutId == LAYOUT_CALL_HISTORY_ID) {
                AppPanels.renderCallHistory(MainActivity.this, localRepo);
            }

            // On the first unlock with no panel yet, chats opens once the button has been laid
            // out.
            if (sideChat != null && sideIndicator != null && currentLayoutId == -1) {
                sideChat.post(() -> {
                    ThemeHelper.moveFloatingIndicator(MainActivity.this, sideChat, sideIndicator);
                    switchPanel("CHATS", R.layout.layout_chats, sideChat);
                });
            }

            // These three run on every unlocked resume as well as after login.
            // startHourlyReportedWarningTimer removes its earlier runnable, so timers do not pile
            // up.
            executePostLoginModeratorChecks();
            startHourlyReportedWarningTimer();
            AntiTamperManager.runTamperScanAsync(MainActivity.this, result -> {
                if (result != null && result.isCompromised) {
                    AntiTamperManager.showTamperWarningDialog(MainActivity.this, result, () -> showVaultLockedStateDialog());
                }
            });
        }
    }

    /**
     * Locks the UI: the PIN screen is shown with the keypad hidden, and a dialog that only Unlock
     * Vault can close. After a successful unlock, checkRegistrationOrLogin shows the keypad again.
     */
    private void showVaultLockedStateDialog() {
        runOnUiThread(() -> {
            showLoginScreen();
            if (tvWelcomeLabel != null) {
                tvWelcomeLabel.setVisibility(View.VISIBLE);
                tvWelcomeLabel.setText("\ud83d\udd12 DATA VAULT LOCKED\nTampering or debugger detected.\nUnlock required to restore data.");
            }
            if (panelKeypadContainer != null) {
                panelKeypadContainer.setVisibility(View.GONE);
            }

            Dialog d = new Dialog(MainActivity.this);
            d.requestWindowFeature(Window.FEATURE_NO_TITLE);
            d.setCancelable(false);
            d.setCanceledOnTouchOutside(false);

            boolean isDark = getSharedPreferences("ThemePrefs", Context.MODE_PRIVATE).getBoolean("isDark", false);
            float density = getResources().getDisplayMetrics().density;

            LinearLayout root = new LinearLayout(MainActivity.this);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setPadding((int) (24 * density), (int) (28 * density), (int) (24 * density), (int) (28 * density));
            root.setGravity(Gravity.CENTER_HORIZONTAL);
            root.setBackground(AppPanels.getFlatGlass(MainActivity.this, isDark));

            ImageView ivLock = new ImageView(MainActivity.this);
            LinearLayout.LayoutParams ivLp = new LinearLayout.LayoutParams((int) (70 * density), (int) (70 * density));
            ivLp.bottomMargin = (int) (14 * density);
            ivLock.setLayoutParams(ivLp);
            ivLock.setImageDrawable(GlassDialog.getCustomRedInfoIcon(MainActivity.this));
            root.addView(ivLock);

            TextView title = new TextView(MainActivity.this);
            title.setText("Data Vault Locked");
            title.setTextSize(18);
            title.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
            title.setTextColor(Color.parseColor("#EF4444"));
            title.setGravity(Gravity.CENTER);
            root.addView(title);

            TextView msg = new TextView(MainActivity.this);
            msg.setText("Your local database and cryptographic keys are locked to prevent memory inspection by external debuggers.\n\nTap 'Unlock Vault' below to verify your PIN and registered Phone Number to restore access.");
            msg.setTextSize(13);
            msg.setGravity(Gravity.CENTER_HORIZONTAL);
            msg.setTextColor(ThemeHelper.getDialogBodyTextColor(isDark));
            LinearLayout.LayoutParams msgParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            msgParams.topMargin = (int) (10 * density);
            msgParams.bottomMargin = (int) (20 * density);
            msg.setLayoutParams(msgParams);
            root.addView(msg);

            Button btnUnlock = new Button(MainActivity.this);
            btnUnlock.setText("Unlock Vault");
            btnUnlock.setTextColor(Color.WHITE);
            btnUnlock.setTextSize(13);
            btnUnlock.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
            btnUnlock.setBackground(GlassDialog.get3DBlueButtonDrawable(MainActivity.this, isDark));
            btnUnlock.setOnClickListener(v -> {
                d.dismiss();
                AntiTamperManager.promptUnlockVaultDialog(MainActivity.this, () -> checkRegistrationOrLogin());
            });
            root.addView(btnUnlock, new LinearLayout.LayoutParams((int) (150 * density), (int) (44 * density)));

            d.setContentView(root);
            if (d.getWindow() != null) {
                d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                // The dialog is 88 % of the screen width.
                d.getWindow().setLayout((int) (getResources().getDisplayMetrics().widthPixels * 0.88), ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            d.show();
        });
    }

    @Override
    protected void onPause() {
        // Undoes what onResume set up (the resumed instance, the screenshot watcher, the
        // connectivity receiver), then locks the session. The PIN screen itself is shown later by
        // onStop or onResume.
        activeMainActivityInstance = null;
        stopScreenshotFileObserver();
        try {
            // A receiver that is not registered makes unregisterReceiver throw, so the error is
            // ignored.
            unregisterReceiver(connectivityReceiver);
        } catch (Exception ignored) {
        }
        if (offlineDialog != null && offlineDialog.isShowing()) {
            try {
                offlineDialog.dismiss();
            } catch (Exception ignored) {
            }
            offlineDialog = null;
        }
        StatusViewerManager.closeAndStopViewer();
        UIManager.stopInlineAudio();
        if (!isSwitchingActivity) {
            mustForceLoginOnResume = true;
            isAuthenticated = false;
            currentPin = "";
            SecurityHelper.wipeSessionKeysImmediately();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The receivers are unregistered inside try blocks because onCreate may return before
        // registering them (missing database key or crash screen), and unregistering an unknown
        // receiver throws.
        activeMainActivityInstance = null;
        NetworkChangeMonitor.getInstance(this).stopMonitoring();
        if (hourlyWarningRunnable != null) {
            hourlyWarningHandler.removeCallbacks(hourlyWarningRunnable);
        }
        try {
            unregisterReceiver(peerReceiver);
        } catch (Exception ignored) {
        }
        try {
            unregisterReceiver(screenOffReceiver);
        } catch (Exception ignored) {
        }
        super.onDestroy();
    }

    /**
     * Counts run on badgeExecutor under the repository lock. Unread chats are distinct non-group
     * peers with incoming messages whose is_sent is below 2; groups count the same way for GRP_
     * peers, plus PENDING groups. Pending contacts are counted too, and peers whose newest muse in
     * the last 24 h is newer than their stored read time. Each query that fails counts as 0.
     */
    public void calculateSidebarBadgeCounts() {
        // Only one calculation at a time; a request during a run schedules one more run
        if (!isCalculatingBadges.compareAndSet(false, true)) {
            badgeRecalcPending.set(true);
            return;
        }
        badgeExecutor.submit(() -> {
            try {
                String myId = devId != null ? devId : DeviceHelper.getDeviceID(MainActivity.this);
                // Without a repository or id nothing is counted, but the finally block still
                // releases the guard.
                if (localRepo == null || myId == null) return;
                // Both the raw and the given id are excluded as senders, so this device's own
                // messages never count, whichever id form they were stored with.
                String rawMyId = SecurityHelper.getRawStaticUUID(myId);
                int chatCount = 0;
                int groupCount = 0;
                int pendingCount = 0;
                int museCount = 0;
                LocalRepo repo = localRepo;
                // Holds the repository's monitor for all five queries; any code that synchronizes
                // on the same LocalRepo waits until they finish.
                synchronized (repo) {
                    SQLiteDatabase db = localRepo.getReadableDatabase();

                    Cursor cChats = null;
                    try {
                        cChats = db.rawQuery("SELECT COUNT(DISTINCT peer_id) FROM chats WHERE (sender_id != ? AND sender_id != ?) AND is_sent < 2 AND NOT (peer_id LIKE 'GRP_%')",
                                new String[]{rawMyId, myId});
                        if (cChats != null && cChats.moveToFirst()) {
                            chatCount = cChats.getInt(0);
                        }
                    } catch (Throwable ignored) {
                    } finally {
                        if (cChats != null) cChats.close();
                    }

                    Cursor cGroups = null;
                    try {
                        cGroups = db.rawQuery("SELECT COUNT(DISTINCT peer_id) FROM chats WHERE (sender_id != ? AND sender_id != ?) AND is_sent < 2 AND (peer_id LIKE 'GRP_%')",
                                new String[]{rawMyId, myId});
                        if (cGroups != null && cGroups.moveToFirst()) {
                            groupCount = cGroups.getInt(0);
                        }
                    } catch (Throwable ignored) {
                    } finally {
                        if (cGroups != null) cGroups.close();
                    }

                    Cursor cPendingGroups = null;
                    try {
                        // Each group whose status is PENDING also adds one to the group count.
                        cPendingGroups = db.rawQuery("SELECT COUNT(*) FROM groups WHERE status = 'PENDING'", null);
                        if (cPendingGroups != null && cPendingGroups.moveToFirst()) {
                            groupCount += cPendingGroups.getInt(0);
                        }
                    } catch (Throwable ignored) {
                    } finally {
                        if (cPendingGroups != null) cPendingGroups.close();
                    }

                    Cursor cPendingPeers = null;
                    try {
                        cPendingPeers = db.rawQuery("SELECT COUNT(*) FROM peers WHERE type = 'PENDING'", null);
                        if (cPendingPeers != null && cPendingPeers.moveToFirst()) {
                            pendingCount = cPendingPeers.getInt(0);
                        }
                    } catch (Throwable ignored) {
                    } finally {
                        if (cPendingPeers != null) cPendingPeers.close();
                    }

                    SharedPreferences musePrefs = getSharedPreferences("MuseReads", Context.MODE_PRIVATE);
                    // Muses from the last 24 hours
                    long limitTime = System.currentTimeMillis() - 86400000L;
                    // The cutoff is 86 400 000 ms, or 24 h, before now; older muses never count.
                    Cursor cMuses = null;
                    try {
                        cMuses = db.rawQuery("SELECT peer_id, MAX(created_at) FROM statuses WHERE created_at >= ? GROUP BY peer_id",
                                new String[]{String.valueOf(limitTime)});
                        if (cMuses != null && cMuses.moveToFirst()) {
                            do {
                                String pId = cMuses.getString(0);
                                long maxCreated = cMuses.getLong(1);
                                // Null ids, this device's own muses and blocked peers are skipped.
                                if (pId == null || pId.equalsIgnoreCase(rawMyId) || localRepo.isPeerBlocked(pId)) {
                                    continue;
                                }
                                // A peer that was never read has 0 stored, so any recent muse from
                                // it counts. Example: latest muse at 5 000, read at 4 000, so the
                                // peer is counted.
                                long lastRead = musePrefs.getLong("last_read_time_" + pId, 0L);
                                if (maxCreated > lastRead) {
                                    museCount++;
                                }
                            } while (cMuses.moveToNext());
                        }
                    } catch (Throwable ignored) {
                    } finally {
                        if (cMuses != null) cMuses.close();
                    }
                }
                // The counts are published only after all queries finish; refreshSidebarBadges
                // below reads them on the UI thread.
                unreadChatsCount = chatCount;
                unreadGroupsCount = groupCount;
                pendingContactsCount = pendingCount;
                unseenMusesCount = museCount;
                hasUnseenChats = unreadChatsCount > 0;
                hasUnseenGroups = unreadGroupsCount > 0;
                hasUnseenContacts = pendingContactsCount > 0;
                hasUnseenMuses = unseenMusesCount > 0;
                refreshSidebarBadges();
            } catch (Exception ignored) {
            } finally {
                isCalculatingBadges.set(false);
                // Example: three requests during one run all set the same flag, so exactly one
                // more run follows, and it picks up every change.
                if (badgeRecalcPending.compareAndSet(true, false)) {
                    calculateSidebarBadgeCounts();
                }
            }
        });
    }

    /**
     * Redraws the icons on the UI thread from the static counts. It skips the work when the
     * activity is closing or any of the five required icons is missing. The visible panel's icon
     * is white and the others are #0070F3 blue; miscellaneous and settings never show a count.
     */
    public void refreshSidebarBadges() {
        runOnUiThread(() -> {
            try {
                if (isFinishing() || isDestroyed()) return;
                if (sideChat == null || sideMuse == null || sideContacts == null || sideGroup == null || sideSetting == null) {
                    return;
                }
                int blueColor = Color.parseColor("#0070F3");
                // Selected panel icon is white, others blue
                int chatColor = (currentLayoutId == R.layout.layout_chats || currentLayoutId == -1) ? Color.WHITE : blueColor;
                int museColor = currentLayoutId == R.layout.layout_muse ? Color.WHITE : blueColor;
                int groupColor = currentLayoutId == R.layout.layout_groups ? Color.WHITE : blueColor;
                int callHistColor = currentLayoutId == LAYOUT_CALL_HISTORY_ID ? Color.WHITE : blueColor;
                int contactsColor = currentLayoutId == R.layout.layout_contacts ? Color.WHITE : blueColor;
                int miscColor = currentLayoutId == R.layout.layout_miscellaneous ? Color.WHITE : blueColor;
                int settingColor = currentLayoutId == R.layout.layout_settings ? Color.WHITE : blueColor;

                sideChat.setImageDrawable(getBadgeIcon(getSafeVectorDrawable(MainActivity.this, R.drawable.ic_chat_vec), unreadChatsCount, chatColor));
                sideMuse.setImageDrawable(getBadgeIcon(getSafeVectorDrawable(MainActivity.this, R.drawable.ic_muses_vec), unseenMusesCount, museColor));
                sideGroup.setImageDrawable(getGroupSidebarIconWithWhiteG(MainActivity.this,
                        getSafeVectorDrawable(MainActivity.this, R.drawable.ic_group_vec), unreadGroupsCount, groupColor));
                if (sideCallHistory != null) {
                    sideCallHistory.setImageDrawable(AppPanels.getCallHistoryVectorDrawable(MainActivity.this, callHistColor));
                }
                sideContacts.setImageDrawable(getBadgeIcon(getSafeVectorDrawable(MainActivity.this, R.drawable.ic_contacts_vec), pendingContactsCount, contactsColor));
                if (sideMiscellaneous != null) {
                    sideMiscellaneous.setImageDrawable(getBadgeIcon(getSafeVectorDrawable(MainActivity.this, R.drawable.ic_miscellaneous_vec), 0, miscColor));
                }
                sideSetting.setImageDrawable(getBadgeIcon(getSafeVectorDrawable(MainActivity.this, R.drawable.ic_settings_vec), 0, settingColor));

                // The add button is enabled on chats, muses, groups, contacts and call history,
                // which are the panels its click handler serves.
                boolean allowAdd = currentLayoutId == R.layout.layout_chats || currentLayoutId == -1
                        || currentLayoutId == R.layout.layout_muse || currentLayoutId == R.layout.layout_groups
                        || currentLayoutId == R.layout.layout_contacts || currentLayoutId == LAYOUT_CALL_HISTORY_ID;
                AppPanels.updateSidebarAddButtonState(MainActivity.this, allowAdd);
            } catch (Exception ignored) {
            }
        });
    }

    /**
     * Returns the tinted group icon with a blue "G" disc in the top-left corner and, for a
     * positive count, the red count pill in the top-right corner. Returns null when the icon
     * failed to load.
     */
    private Drawable getGroupSidebarIconWithWhiteG(Context ctx, Drawable baseIcon, int badgeCount, int iconColor) {
        if (baseIcon == null) return null;
        // mutate gives this icon its own state, so the tint does not spread to other drawables
        // loaded from the same resource.
        baseIcon.mutate().setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        float d = ctx.getResources().getDisplayMetrics().density;

        // Small blue circle with a white "G" in the top-left corner
        Drawable gBadge = new Drawable() {
            @Override
            public void draw(Canvas canvas) {
                Rect b = getBounds();
                // Empty bounds draw nothing, which avoids a zero radius and zero text size.
                if (b.width() <= 0 || b.height() <= 0) return;
                float cx = b.exactCenterX();
                float cy = b.exactCenterY();
                // Taking the radius from the smaller side keeps the disc round in bounds that are
                // not square.
                float radius = Math.min(b.width(), b.height()) / 2f;
                Paint pBg = new Paint(Paint.ANTI_ALIAS_FLAG);
                pBg.setColor(Color.parseColor("#005BDB"));
                pBg.setStyle(Paint.Style.FILL);
                Paint pText = new Paint(Paint.ANTI_ALIAS_FLAG);
                pText.setColor(Color.WHITE);
                pText.setTextSize(radius * 1.45f);
                pText.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
                pText.setTextAlign(Paint.Align.CENTER);
                canvas.drawCircle(cx, cy, radius, pBg);
                // Subtracting half of descent + ascent (ascent is negative) moves the baseline so
                // the glyph is centred vertically on cy.
                canvas.drawText("G", cx, cy - (pText.descent() + pText.ascent()) / 2f, pText);
            }

            @Override
            public void setAlpha(int alpha) {
            }

            @Override
            public void setColorFilter(ColorFilter filter) {
            }

            @Override
            public int getOpacity() {
                return android.graphics.PixelFormat.TRANSLUCENT;
            }
        };

        // Icons without an intrinsic size are laid out as 28 dp squares.
        int w = baseIcon.getIntrinsicWidth() <= 0 ? (int) (28 * d) : baseIcon.getIntrinsicWidth();
        int h = baseIcon.getIntrinsicHeight() <= 0 ? (int) (28 * d) : baseIcon.getIntrinsicHeight();
        int gBadgeSize = (int) (14 * d);

        if (badgeCount > 0) {
            // Counts above 99 are shown as "99+".
            final String badgeText = badgeCount > 99 ? "99+" : String.valueOf(badgeCount);
            Drawable numberBadge = new Drawable() {
                @Override
                public void draw(Canvas canvas) {
                    Rect b = getBounds();
                    if (b.width() <= 0 || b.height() <= 0) return;
                    Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    bgPaint.setColor(Color.parseColor("#EF4444"));
                    bgPaint.setStyle(Paint.Style.FILL);
                    Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    borderPaint.setColor(Color.WHITE);
                    borderPaint.setStyle(Paint.Style.STROKE);
                    borderPaint.setStrokeWidth(1.2f * d);
                    Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    textPaint.setColor(Color.WHITE);
                    textPaint.setTextSize((badgeText.length() > 2 ? 8f : 9.5f) * d);
                    textPaint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
                    textPaint.setTextAlign(Paint.Align.CENTER);
                    RectF rect = new RectF(b);
                    float radius = rect.height() / 2f;
                    // Draws the fill, then a 1.2 dp white outline on the same rounded rectangle,
                    // then the centred text.
                    canvas.drawRoundRect(rect, radius, radius, bgPaint);
                    canvas.drawRoundRect(rect, radius, radius, borderPaint);
                    float yPos = rect.centerY() - (textPaint.descent() + textPaint.ascent()) / 2f;
                    canvas.drawText(badgeText, rect.centerX(), yPos, textPaint);
                }

                @Override
                public void setAlpha(int alpha) {
                }

                @Override
                public void setColorFilter(ColorFilter colorFilter) {
                }

                @Override
                public int getOpacity() {
                    return android.graphics.PixelFormat.TRANSLUCENT;
                }
            };
            // Text of two or more characters gets an 18 dp wide pill, a single character 14 dp;
            // the height is always 14 dp.
            int badgeW = (int) (badgeText.length() > 1 ? 18 * d : 14 * d);
            int badgeH = (int) (14 * d);
            LayerDrawable ld = new LayerDrawable(new Drawable[]{baseIcon, gBadge, numberBadge});
            // The insets push the G disc into the top-left corner. Example: density 2 and icon
            // width 56 px give a 28 px disc, a right inset of 28 and a bottom inset of h − 28.
            ld.setLayerInset(1, 0, 0, Math.max(0, w - gBadgeSize), Math.max(0, h - gBadgeSize));
            // A left inset of w − badgeW + 3 dp leaves the pill badgeW − 3 dp wide, flush with the
            // right edge. Example: density 2, w 48, count 5 gives badgeW 28 and a left inset of 48
            // − 28 + 6 = 26, so the pill spans x 26..48 over the top 28 px.
            ld.setLayerInset(2, Math.max(0, w - badgeW + (int) (3 * d)), 0, 0, Math.max(0, h - badgeH));
            return ld;
        }
        LayerDrawable ld = new LayerDrawable(new Drawable[]{baseIcon, gBadge});
        ld.setLayerInset(1, 0, 0, Math.max(0, w - gBadgeSize), Math.max(0, h - gBadgeSize));
        return ld;
    }

    /**
     * Tints the icon and, for a positive count, lays the red pill over its top-right corner. A
     * zero or negative count returns the tinted icon alone. The default size here is 24 dp, unlike
     * the 28 dp used for the group icon.
     */
    private Drawable getBadgeIcon(Drawable originalIcon, int badgeCount, int iconColor) {
        if (originalIcon == null) return null;
        originalIcon.mutate().setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        if (badgeCount <= 0) return originalIcon;
        float d = getResources().getDisplayMetrics().density;
        final String badgeText = badgeCount > 99 ? "99+" : String.valueOf(badgeCount);
        Drawable numberBadge = new Drawable() {
            @Override
            public void draw(Canvas canvas) {
                Rect b = getBounds();
                if (b.width() <= 0 || b.height() <= 0) return;
                Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                bgPaint.setColor(Color.parseColor("#EF4444"));
                bgPaint.setStyle(Paint.Style.FILL);
                Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                borderPaint.setColor(Color.WHITE);
                borderPaint.setStyle(Paint.Style.STROKE);
                borderPaint.setStrokeWidth(1.2f * d);
                Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                textPaint.setColor(Color.WHITE);
                // The three-character "99+" uses 8 dp text and shorter text uses 9.5 dp, so the
                // text fits the pill.
                textPaint.setTextSize((badgeText.length() > 2 ? 8f : 9.5f) * d);
                textPaint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
                textPaint.setTextAlign(Paint.Align.CENTER);
                RectF rect = new RectF(b);
                float radius = rect.height() / 2f;
                canvas.drawRoundRect(rect, radius, radius, bgPaint);
                canvas.drawRoundRect(rect, radius, radius, borderPaint);
                float yPos = rect.centerY() - (textPaint.descent() + textPaint.ascent()) / 2f;
                canvas.drawText(badgeText, rect.centerX(), yPos, textPaint);
            }

            @Override
            public void setAlpha(int alpha) {
            }

            @Override
            public void setColorFilter(ColorFilter colorFilter) {
            }

            @Override
            public int getOpacity() {
                return android.graphics.PixelFormat.TRANSLUCENT;
            }
        };
        int w = originalIcon.getIntrinsicWidth() <= 0 ? (int) (24 * d) : originalIcon.getIntrinsicWidth();
        int h = originalIcon.getIntrinsicHeight() <= 0 ? (int) (24 * d) : originalIcon.getIntrinsicHeight();
        int badgeW = (int) (badgeText.length() > 1 ? 18 * d : 14 * d);
        int badgeH = (int) (14 * d);
        LayerDrawable ld = new LayerDrawable(new Drawable[]{originalIcon, numberBadge});
        ld.setLayerInset(1, Math.max(0, w - badgeW + (int) (3 * d)), 0, 0, Math.max(0, h - badgeH));
        return ld;
    }

    public void showCrashScreen(Throwable t) {
        OverlayManager.showCrashScreen(this, t);
    }

    public void showSplashOverlay() {
        OverlayManager.showSplashOverlay(this);
    }

    /**
     * Returns true only when the Keystore-held key can be read. Otherwise it opens either the PIN
     * recovery dialog or a final dialog whose button closes all the app's activities. It returns
     * false so that onCreate stops before the encrypted database is opened.
     */
    private boolean ensureDbKeyAvailable() {
        if (LocalDbKeyManager.isKeystoreKeyAvailable(MainActivity.this)) {
            return true;
        }
        if (LocalDbKeyManager.hasPinProtectedKey(MainActivity.this)) {
            showDbKeyRecoveryDialog();
        } else {
            GlassDialog.show(MainActivity.this, "Vault Locked",
                    "The database key stored in Android Keystore cannot be read and no PIN recovery copy is available.<br/><br/>Please restore from a <b>.cmb</b> vault backup or reinstall the app.",
                    null, false, true, (yes, input) -> finishAffinity());
        }
        return false;
    }

    /**
     * Repeats until it succeeds: a wrong PIN or a corrupt copy shows a notice and the dialog
     * again. On success the key is put back into the Keystore and recreate() runs onCreate again,
     * where ensureDbKeyAvailable now passes. An empty entry just returns.
     */
    private void showDbKeyRecoveryDialog() {
        UIManager.showCustomPinKeypadDialog(MainActivity.this, "Unlock Vault", "", enteredPin -> {
            if (enteredPin == null || enteredPin.trim().isEmpty()) return;
            try {
                String dbKey = LocalDbKeyManager.recoverDbKeyWithPin(MainActivity.this, enteredPin);
                LocalDbKeyManager.storeDbKeyWithKeystore(MainActivity.this, dbKey);
                GlassDialog.showTransientInfo(MainActivity.this, "Vault recovered. Restarting...");
                recreate();
            } catch (Exception e) {
                GlassDialog.showTransientInfo(MainActivity.this, "Incorrect PIN or corrupted recovery key");
                showDbKeyRecoveryDialog();
            }
        });
    }

    /**
     * For a registered device, it caches the ids, leaves registration mode and shows the PIN
     * keypad, keeping the call label if a call is waiting. Otherwise registration starts. Any
     * error shows the crash screen.
     */
    public void checkRegistrationOrLogin() {
        try {
            if (DeviceHelper.isRegisteredLocally(MainActivity.this)) {
                devId = DeviceHelper.getDeviceID(MainActivity.this);
                devPh = DeviceHelper.getDevicePhone(MainActivity.this);
                devName = DeviceHelper.getDeviceName(MainActivity.this);
                isRegisteringMode = false;
                if (panelAuth != null) panelAuth.setVisibility(View.VISIBLE);
                if (panelKeypadContainer != null) panelKeypadContainer.setVisibility(View.VISIBLE);
                if (tvWelcomeLabel != null && !hasPendingIncomingCall()) {
                    tvWelcomeLabel.setVisibility(View.GONE);
                }
                if (btnForgetPin != null) btnForgetPin.setVisibility(View.VISIBLE);
                showLoginScreen();
            } else {
                AuthManager.startNewRegistration(MainActivity.this);
            }
        } catch (Throwable t) {
            showCrashScreen(t);
        }
    }

    /**
     * The overlay prompt is only shown; the PIN submission carries on regardless.
     */
    public void handleConnectButton() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(MainActivity.this)) {
            checkOverlayPermissionOnLogin();
        }
        // currentPin holds the keypad digits. With fewer than six, nothing happens.
        if (currentPin.length() != 6) return;

        // The button is disabled with a busy label. Only the call-rejection path below re-enables
        // it here; enterMainPanel does so after a login.
        View bConnect = findViewById(R.id.btn_connect);
        if (bConnect != null) {
            bConnect.setEnabled(false);
            if (bConnect instanceof Button) ((Button) bConnect).setText("Connecting...");
        }

        // A wrong PIN while a call is waiting rejects the call
        if (hasPendingIncomingCall()) {
            String localPass = DeviceHelper.getLocalPass(MainActivity.this);
            // Checked locally against the stored pass before any server call; with no stored pass,
            // the normal login below decides. Example: stored 123456, typed 654321: the call ends
            // with Unauthorized Access and the peer gets SYS_CALL_HANGUP with UNAUTHORIZED.
            if (localPass != null && !currentPin.equals(localPass)) {
                // The id is read before clearPendingCall wipes it.
                final String targetCallId = pendingCallPeerId != null ? pendingCallPeerId : staticPendingCallPeerId;
                clearPendingCall();
                if (P2PVoiceCallManager.getActiveCallInstance() != null) {
                    P2PVoiceCallManager.getActiveCallInstance().endCallAndCleanup("Unauthorized Access", true);
                }
                if (P2PVideoCallManager.getActiveVideoCallInstance() != null) {
                    P2PVideoCallManager.getActiveVideoCallInstance().endCallAndCleanup("Unauthorized Access", true);
                }
                if (targetCallId != null) {
                    // The network send runs on its own thread.
                    new Thread(() -> NetworkHelper.sendSystemMsgAES(MainActivity.this, targetCallId, "SYS_CALL_HANGUP", "UNAUTHORIZED")).start();
                }
                currentPin = "";
                AuthManager.updatePinDisplay(MainActivity.this);
                if (bConnect != null) {
                    bConnect.setEnabled(true);
                    if (bConnect instanceof Button) ((Button) bConnect).setText("Connect");
                }
                GlassDialog.show(MainActivity.this, "Access Denied",
                        "Unauthorized Access: Incorrect PIN entered. You are not authorized to receive this call.",
                        null, false, true, (yes, input) -> showLoginScreen());
                return;
            }
        }

        // In registration mode the six digits become the new PIN on the server; otherwise
        // AuthManager.verifyLogin checks them.
        if (isRegisteringMode) {
            AuthManager.registerOnServer(MainActivity.this, currentPin);
        } else {
            AuthManager.verifyLogin(MainActivity.this, currentPin);
        }
    }

    /**
     * Stops sync and direct listening first. With an id and a repository, the signed body is built
     * on the calling thread. A background thread then tells each contact that this peer is gone,
     * asks the server to delete the account, and finally wipes locally on the UI thread. The
     * contacts are read before the wipe, which is why the wipe waits for that thread. Network
     * errors are ignored.
     */
    public void wipeAllLocalDataAndRegister() {
        try {
            stopService(new Intent(MainActivity.this, SyncService.class));
            SyncSocketHandler.stopDirectP2PListener();
        } catch (Throwable ignored) {
        }
        String currentDevId = devId != null ? devId : DeviceHelper.getDeviceID(MainActivity.this);
        if (currentDevId != null && !currentDevId.isEmpty() && localRepo != null) {
            String cleanUUID = SecurityHelper.getRawStaticUUID(currentDevId);
            try {
                RequestBody body = SecurityHelper.getSignedFormBodyBuilder(MainActivity.this, cleanUUID)
                        .add("dev_id", cleanUUID)
                        .build();
                new Thread(() -> {
                    // Notify every contact that this peer is gone
                    try {
                        ArrayList<HashMap<String, String>> friends = localRepo.getAllContacts();
                        if (friends != null) {
                            for (HashMap<String, String> map : friends) {
                                String fId = map.get("id");
                                if (fId != null) {
                                    NetworkHelper.sendSystemMsgAES(getApplicationContext(), fId, "SYS_PEER_DELETED", cleanUUID);
                                }
                            }
                        }
                    } catch (Throwable ignored) {
                    }
                    try {
                        Request req = new Request.Builder()
                                .url(API_URL + "delete_account.php")
                                .post(body).build();
                        Response r = NetworkHelper.getSecureOkHttpClient().newCall(req).execute();
                        r.close();
                    } catch (Exception ignored) {
                    }
                    runOnUiThread(this::performLocalWipeAndGoToRegister);
                }).start();
                return;
            } catch (Exception ignored) {
            }
        }
        // Reached when there is no id or repository, or when building the body failed: the local
        // wipe runs at once and no one is notified.
        performLocalWipeAndGoToRegister();
    }

    /**
     * Clears every listed preferences file, the repository, the stored database key and the
     * database file, the profile images, the avatar cache and the crypto material. It then resets
     * the server cooldown and the cached ids, and starts registration again.
     */
    private void performLocalWipeAndGoToRegister() {
        DeviceHelper.clearLocalVault(MainActivity.this);
        getSharedPreferences("ThemePrefs", Context.MODE_PRIVATE).edit().clear().apply();
        getSharedPreferences("SoundPrefs", Context.MODE_PRIVATE).edit().clear().apply();
        getSharedPreferences("SyncPrefs", Context.MODE_PRIVATE).edit().clear().apply();
        getSharedPreferences("CameraPrefs", Context.MODE_PRIVATE).edit().clear().apply();
        getSharedPreferences("MuseReads", Context.MODE_PRIVATE).edit().clear().apply();
        getSharedPreferences("ChatReads", Context.MODE_PRIVATE).edit().clear().apply();
        getSharedPreferences("CM_Statuses", Context.MODE_PRIVATE).edit().clear().apply();
        getSharedPreferences("ReadModeratorNotifs", Context.MODE_PRIVATE).edit().clear().apply();
        getSharedPreferences("ReportBindings", Context.MODE_PRIVATE).edit().clear().apply();
        getSharedPreferences("CM_AntiTamperPrefs", Context.MODE_PRIVATE).edit().clear().apply();
        if (localRepo != null) localRepo.wipeAllData();
        LocalDbKeyManager.clearStoredKey(MainActivity.this);
        deleteDatabase("EvdeDex_Vault_encrypted.db");
        for (String name : new String[]{"profile.png", "profile.jpg"}) {
            File f = new File(getFilesDir(), name);
            if (f.exists()) f.delete();
        }
        UIManager.clearAllAvatarCache();
        SecurityHelper.wipeAllCryptoMaterial(MainActivity.this);
        SslHelper.serverCooldownUntilMs = 0L;
        devId = null;
        devPh = null;
        devName = null;
        currentPin = "";
        GlassDialog.showTransientInfo(MainActivity.this, "Device unregistered. Service and storage cleared.");
        AuthManager.startNewRegistration(MainActivity.this);
    }

    /**
     * Does the same local wipe as performLocalWipeAndGoToRegister, but sends no server request.
     * After 1.5 s, time for the notice to show, all activities finish and the process exits.
     */
    public void wipeAllLocalDataAndExit() {
        try {
            stopService(new Intent(MainActivity.this, SyncService.class));
            SyncSocketHandler.stopDirectP2PListener();
        } catch (Throwable ignored) {
        }
        DeviceHelper.clearLocalVault(MainActivity.this);
        getSharedPreferences("ThemePrefs", Context.MODE_PRIVATE).edit().clear().apply();
        getSharedPreferences("SoundPrefs", Context.MODE_PRIVATE).edit().clear().apply();
        getSharedPreferences("SyncPrefs", Context.MODE_PRIVATE).edit().clear().apply();
        getSharedPreferences("CameraPrefs", Context.MODE_PRIVATE).edit().clear().apply();
        getSharedPreferences("MuseReads", Context.MODE_PRIVATE).edit().clear().apply();
        getSharedPreferences("ChatReads", Context.MODE_PRIVATE).edit().clear().apply();
        getSharedPreferences("CM_Statuses", Context.MODE_PRIVATE).edit().clear().apply();
        getSharedPreferences("ReadModeratorNotifs", Context.MODE_PRIVATE).edit().clear().apply();
        getSharedPreferences("ReportBindings", Context.MODE_PRIVATE).edit().clear().apply();
        getSharedPreferences("CM_AntiTamperPrefs", Context.MODE_PRIVATE).edit().clear().apply();
        if (localRepo != null) localRepo.wipeAllData();
        LocalDbKeyManager.clearStoredKey(MainActivity.this);
        deleteDatabase("EvdeDex_Vault_encrypted.db");
        for (String name : new String[]{"profile.png", "profile.jpg"}) {
            File f = new File(getFilesDir(), name);
            if (f.exists()) f.delete();
        }
        UIManager.clearAllAvatarCache();
        SecurityHelper.wipeAllCryptoMaterial(MainActivity.this);
        SslHelper.serverCooldownUntilMs = 0L;
        devId = null;
        devPh = null;
        devName = null;
        currentPin = "";
        GlassDialog.showTransientInfo(MainActivity.this, "Device unregistered. Application will now close.");
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            finishAffinity();
            System.exit(0);
        }, 1500);
    }

    /**
     * Called once the PIN is accepted. It marks the session open, shows the panels, fills missing
     * device fields (the name falls back to the argument) and starts the background checks. It
     * then routes to the target panel or opens a waiting call, starts SyncService and asks for
     * missing permissions. panelAuth, bgView, mainContentArea, bottomControlsArea and
     * tvFloatingTitle must have been found by bindUI.
     */
    public void enterMainPanel(String name) {
        isRegisteringMode = false;
        mustForceLoginOnResume = false;
        isAuthenticated = true;
        panelAuth.setVisibility(View.GONE);
        bgView.setVisibility(View.VISIBLE);
        if (darkOverlay != null) darkOverlay.setVisibility(View.VISIBLE);
        mainContentArea.setVisibility(View.VISIBLE);
        bottomControlsArea.setVisibility(View.VISIBLE);
        tvFloatingTitle.setVisibility(View.VISIBLE);

        if (devId == null || devId.isEmpty()) devId = DeviceHelper.getDeviceID(MainActivity.this);
        if (devPh == null || devPh.isEmpty()) devPh = DeviceHelper.getDevicePhone(MainActivity.this);
        if (devName == null || devName.isEmpty()) {
            devName = DeviceHelper.getDeviceName(MainActivity.this);
            if (devName == null || devName.isEmpty()) devName = name;
        }

        loadProfileImage();
        syncContactsFromServer(true);
        calculateSidebarBadgeCounts();
        executePostLoginModeratorChecks();
        startHourlyReportedWarningTimer();
        AntiTamperManager.runTamperScanAsync(MainActivity.this, result -> {
            if (result != null && result.isCompromised) {
                AntiTamperManager.showTamperWarningDialog(MainActivity.this, result, () -> showVaultLockedStateDialog());
            }
        });

        // Any existing call manager or call screen counts here, so panel routing is skipped while
        // one exists.
        boolean isCallActive = P2PVideoCallManager.getActiveVideoCallInstance() != null
                || P2PVoiceCallManager.getActiveCallInstance() != null
                || VoiceCallActivity.activeVoiceActivityInstance != null
                || VideoCallActivity.activeVideoActivityInstance != null;
        Intent launchIntent = getIntent();
        String targetPanel = launchIntent != null ? launchIntent.getStringExtra("target_panel") : null;
        // With no call, the panel from target_panel opens, otherwise chats. switchPanel is called
        // directly only when the indicator or the chats button is missing.
        if (!isCallActive && !hasPendingIncomingCall()) {
            if ("CONTACTS".equals(targetPanel)) {
                focusSidebarButton(sideContacts, "PEER FRIENDS", R.layout.layout_contacts);
            } else if ("MUSES".equals(targetPanel)) {
                focusSidebarButton(sideMuse, "MUSES", R.layout.layout_muse);
            } else if ("GROUPS".equals(targetPanel)) {
                focusSidebarButton(sideGroup, "GROUPS", R.layout.layout_groups);
            } else if ("BROADCAST".equals(targetPanel)) {
                focusSidebarButton(sideMiscellaneous, "MISCELLANEOUS", R.layout.layout_miscellaneous);
            } else if ("CALL_HISTORY".equals(targetPanel)) {
                focusSidebarButton(sideCallHistory, "CALL HISTORY", LAYOUT_CALL_HISTORY_ID);
            } else if ("REPORTS".equals(targetPanel)) {
                focusSidebarButton(sideMiscellaneous, "MISCELLANEOUS", R.layout.layout_miscellaneous);
            } else if (sideChat != null && sideIndicator != null) {
                focusSidebarButton(sideChat, "CHATS", R.layout.layout_chats);
            } else {
                switchPanel("CHATS", R.layout.layout_chats, sideChat);
            }
        }

        View bConnect = findViewById(R.id.btn_connect);
        if (bConnect != null) {
            bConnect.setEnabled(true);
            if (bConnect instanceof Button) ((Button) bConnect).setText("Connect");
        }

        // WHEN AUTHENTICATED WITH A WAITING CALL, LAUNCH THE CACHED CALL SURFACE
        if (hasPendingIncomingCall()) {
            String savedCallType = pendingCallType != null ? pendingCallType : staticPendingCallType;
            String savedPeerId = pendingCallPeerId != null ? pendingCallPeerId : staticPendingCallPeerId;
            String savedPeerName = pendingCallPeerName != null ? pendingCallPeerName : staticPendingCallPeerName;
            String savedPeerPhone = pendingCallPeerPhone != null ? pendingCallPeerPhone : staticPendingCallPeerPhone;
            // Cleared before the launch, so a later resume or login does not open the same call
            // again.
            clearPendingCall();
            // Keeps this screen's onPause and onStop from locking the session while the call
            // screen comes up.
            isSwitchingActivity = true;
            if ("VOICE_CALL".equals(savedCallType)) {
                Intent voiceIntent = new Intent(MainActivity.this, VoiceCallActivity.class);
                voiceIntent.putExtra("call_peer_id", savedPeerId);
                voiceIntent.putExtra("call_peer_name", GroupManager.sanitizeDisplayText(savedPeerName));
                voiceIntent.putExtra("call_peer_phone", savedPeerPhone);
                voiceIntent.putExtra("is_incoming", true);
                // CLEAR_TOP with SINGLE_TOP reuses an existing call screen instead of stacking a
                // new one.
                voiceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(voiceIntent);
            } else if ("VIDEO_CALL".equals(savedCallType)) {
                Intent videoIntent = new Intent(MainActivity.this, VideoCallActivity.class);
                videoIntent.putExtra("call_peer_id", savedPeerId);
                videoIntent.putExtra("call_peer_name", GroupManager.sanitizeDisplayText(savedPeerName));
                videoIntent.putExtra("call_peer_phone", savedPeerPhone);
                videoIntent.putExtra("is_incoming", true);
                videoIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(videoIntent);
            }
        }

        Intent si = new Intent(MainActivity.this, SyncService.class);
        si.putExtra("dev_id", devId);
        si.putExtra("dev_ph", devPh);
        si.putExtra("dev_name", devName);
        try {
            // From API 26 the service is started with startForegroundService. If that throws,
            // plain startService is tried once more, and any failure is ignored.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(si);
            } else {
                startService(si);
            }
        } catch (Exception e) {
            try {
                startService(si);
            } catch (Exception ignored) {
            }
        }
        SyncService.setAppInForeground(true);

        // Without storage permission the combined permission dialog shows. Otherwise the
        // background reliability prompt runs, and the Wi-Fi sleep prompt runs only for users who
        // had already seen that reliability prompt.
        if (!PermissionManager.isStoragePermissionGranted(MainActivity.this)) {
            PermissionManager.showUnifiedPermissionsDialog(MainActivity.this);
        } else {
            // Read before maybeRequestBackgroundReliability runs, so the value reflects what was
            // stored before this login.
            boolean bgSeenBefore = getSharedPreferences("ThemePrefs", Context.MODE_PRIVATE)
                    .getBoolean("has_seen_background_reliability", false);
            PermissionManager.maybeRequestBackgroundReliability(MainActivity.this);
            if (bgSeenBefore) {
                PermissionManager.maybeRequestWifiSleepPolicy(MainActivity.this);
            }
        }
        AnnouncementManager.checkAndShowAnnouncements(MainActivity.this);
    }

    public void startNewRegistration() {
        AuthManager.startNewRegistration(this);
    }

    public void askForNameDuringReg() {
        AuthManager.askForNameDuringReg(this);
    }

    /**
     * Locks the UI: clears authentication, forces login on the next resume, shows the keypad and
     * hides the panels. The label shows the registration step, a waiting caller, or nothing. It
     * ends by running the post-offline warm-up if one is pending.
     */
    public void showLoginScreen() {
        GlassDialog.dismissProgressNotice();
        isAuthenticated = false;
        mustForceLoginOnResume = true;
        if (panelAuth != null) panelAuth.setVisibility(View.VISIBLE);
        if (panelKeypadContainer != null) panelKeypadContainer.setVisibility(View.VISIBLE);
        if (mainContentArea != null) mainContentArea.setVisibility(View.GONE);
        if (bottomControlsArea != null) bottomControlsArea.setVisibility(View.GONE);
        if (tvWelcomeLabel != null) {
            if (isRegisteringMode) {
                tvWelcomeLabel.setVisibility(View.VISIBLE);
                tvWelcomeLabel.setText("Step 3/3: Set 6-Digit PIN");
            } else if (hasPendingIncomingCall()) {
                tvWelcomeLabel.setVisibility(View.VISIBLE);
                String callType = pendingCallType != null ? pendingCallType : staticPendingCallType;
                String label = "VIDEO_CALL".equals(callType) ? "Incoming Video Call" : "Incoming Voice Call";
                String callerName = pendingCallPeerName != null ? pendingCallPeerName : staticPendingCallPeerName;
                tvWelcomeLabel.setText(label + " from " + GroupManager.sanitizeDisplayText(callerName) + "\nEnter PIN to answer:");
            } else {
                tvWelcomeLabel.setVisibility(View.GONE);
                tvWelcomeLabel.setText("");
            }
        }
        if (btnForgetPin != null) {
            btnForgetPin.setVisibility(isRegisteringMode ? View.GONE : View.VISIBLE);
        }
        currentPin = "";
        AuthManager.updatePinDisplay(MainActivity.this);
        maybeRunPostOfflineWarmup();
    }

    /**
     * The message replaces the label only when it is not blank; otherwise the label chosen by
     * showLoginScreen stays.
     */
    public void showLoginScreen(String message) {
        showLoginScreen();
        if (tvWelcomeLabel != null && message != null && !message.trim().isEmpty()) {
            tvWelcomeLabel.setVisibility(View.VISIBLE);
            tvWelcomeLabel.setText(message);
        }
    }

    /**
     * Runs only when NetworkChangeMonitor.consumeWarmupPending returns true, and only while the
     * activity is alive. It shows a 5 s notice, then starts a background thread.
     */
    private void maybeRunPostOfflineWarmup() {
        if (!NetworkChangeMonitor.consumeWarmupPending(MainActivity.this)) return;
        if (isFinishing()) return;
        if (isDestroyed()) return;
        GlassDialog.showAutoDismiss(MainActivity.this, "Notice", "Restoring secure session after a long offline period...", 5000L, null);
        Context appCtx = getApplicationContext();
        // The thread is given the application context, and each step has its own try block, so one
        // failure does not skip the steps after it.
        new Thread(() -> {
            try {
                SecurityHelper.initContext(appCtx);
            } catch (Throwable ignored) {
            }
            try {
                LocalDbKeyManager.isKeystoreKeyAvailable(appCtx);
            } catch (Throwable ignored) {
            }
            try {
                LocalRepo repo = LocalRepo.getInstance(appCtx);
                repo.getReadableDatabase();
            } catch (Throwable ignored) {
            }
            try {
                SyncService.forceTriggerPolling();
            } catch (Throwable ignored) {
            }
        }, "PostOfflineWarmup").start();
    }

    /**
     * Both choices set isSwitchingActivity and clear the forced login, so leaving for a settings
     * page does not lock the session. true opens the app details page, falling back to the overlay
     * permission page if that fails; false opens the overlay page directly.
     */
    public void checkOverlayPermissionOnLogin() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(MainActivity.this)) {
            String title = "Display Permission";
            String msg = "To receive incoming calls when your screen is locked, please enable <b>'Display over other apps'</b>.<br/><br/><b>Note for Android 13 - 16:</b><br/>If the switch is disabled/grayed out:<br/>1. Tap <b>'Open App Info'</b> below.<br/>2. Tap the <b>three dots (\u22ee)</b> in the top-right corner.<br/>3. Select <b>'Allow restricted settings'</b> and enter your device PIN.<br/>4. Then enable 'Display over other apps'.";
            GlassDialog.showConfirmation(MainActivity.this, title, msg, "Later", "Open App Info", (isAppInfo, unused) -> {
                isSwitchingActivity = true;
                mustForceLoginOnResume = false;
                if (isAppInfo) {
                    try {
                        Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        startActivity(intent);
                    } catch (Exception e) {
                        try {
                            Intent intent = new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION",
                                    Uri.parse("package:" + getPackageName()));
                            startActivity(intent);
                        } catch (Exception ignored) {
                        }
                    }
                } else {
                    try {
                        Intent intent = new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION",
                                Uri.parse("package:" + getPackageName()));
                        startActivity(intent);
                    } catch (Exception ignored) {
                    }
                }
            });
        }
    }

    public void syncContactsFromServer() {
        syncContactsFromServer(false);
    }

    /**
     * Needs a device id and a network, and is throttled per instance: forced calls at most every 5
     * s, others every 12 s. Example: a regular sync at 0 s, another regular one at 8 s is skipped,
     * a forced one at 6 s goes ahead. The time is stored before the request, so a failed request
     * still counts.
     */
    public void syncContactsFromServer(boolean force) {
        if (devId == null || devId.isEmpty()) return;
        if (!NetworkHelper.isNetworkAvailable(MainActivity.this)) return;
        long now = System.currentTimeMillis();
        // Throttle: forced syncs every 5 s at most, regular ones every 12 s
        long minInterval = force ? 5000L : 12000L;
        if (now - lastContactsSyncTime < minInterval) return;
        lastContactsSyncTime = now;

        String cleanMyDevId = SecurityHelper.getRawStaticUUID(devId);
        // The known contact UUIDs are sent as contact_ids, alongside the signed device id.
        String localContactUuids = localRepo.getContactUUIDsCsv();
        RequestBody body = SecurityHelper.getSignedFormBodyBuilder(MainActivity.this, cleanMyDevId)
                .add("dev_id", cleanMyDevId)
                .add("contact_ids", localContactUuids)
                .build();
        Request req = new Request.Builder()
                .url(API_URL + "sync_contacts.php")
                .post(body)
                .header("Connection", "close")
                .build();
        // The call is asynchronous and the callback runs on an OkHttp thread. Repository writes
        // happen there, and view work is posted to the UI thread. Failures are silent, and the
        // response is closed in finally.
        NetworkHelper.getSecureOkHttpClient().newCall(req).enqueue(new okhttp3.Callback() {
            @Override
            public void onResponse(Call c, Response r) throws IOException {
                try {
                    if (r.isSuccessful() && r.body() != null) {
                        JSONObject res = new JSONObject(r.body().string());
                        if ("SUCCESS".equals(res.optString("status"))) {
                            JSONArray data = res.optJSONArray("data");
                            ArrayList<HashMap<String, String>> tempContacts = new ArrayList<>();
                            if (data != null) {
                                for (int i = 0; i < data.length(); i++) {
                                    JSONObject obj = data.getJSONObject(i);
                                    // Each entry updates presence and the peer IP cache at once,
                                    // and adds a row with id, key, avatar version and status. The
                                    // whole list is then written in one repository transaction.
                                    String rawFriendId = normalizeId(obj.getString("id"));
                                    SecurityHelper.getRawStaticUUID(rawFriendId).toLowerCase();
                                    String pubKey = obj.optString("public_key", "");
                                    String status = obj.optString("status", "0");
                                    long serverVer = obj.optLong("avatar_version", 0L);
                                    // An is_online of 1 means online; anything else, including a
                                    // missing value, means offline.
                                    if (obj.optInt("is_online", 0) == 1) {
                                        AppPanels.recordPeerOnline(rawFriendId);
                                    } else {
                                        AppPanels.recordPeerOffline(rawFriendId);
                                    }
                                    String rawLocalIp = obj.optString("local_ip", "");
                                    // A missing port falls back to NetworkHelper.DIRECT_PORT; an
                                    // empty IP leaves the cache as it is.
                                    int rawPort = obj.optInt("port", NetworkHelper.DIRECT_PORT);
                                    if (!rawLocalIp.isEmpty()) {
                                        NetworkHelper.updatePeerIpCache(rawFriendId, rawLocalIp, rawPort);
                                    }
                                    HashMap<String, String> contactMap = new HashMap<>();
                                    contactMap.put("id", rawFriendId);
                                    contactMap.put("public_key", pubKey);
                                    contactMap.put("avatar_version", String.valueOf(serverVer));
                                    contactMap.put("status", status);
                                    tempContacts.add(contactMap);
                                }
                            }
                            localRepo.transactionUpdateContacts(tempContacts);
                            calculateSidebarBadgeCounts();
                            runOnUiThread(() -> {
                                if (isFinishing() || isDestroyed()) return;
                                loadProfileImage();
                                // The contacts panel is redrawn only if an lv_contacts id exists
                                // among the resources.
                                int resIdLvContacts = getResources().getIdentifier("lv_contacts", "id", getPackageName());
                                if (currentLayoutId == R.layout.layout_contacts && resIdLvContacts != 0) {
                                    AppPanels.renderContacts(MainActivity.this, localRepo, devId, devName, devPh);
                                } else if (currentLayoutId == R.layout.layout_muse) {
                                    AppPanels.renderMuses(MainActivity.this, localRepo);
                                } else if (currentLayoutId == R.layout.layout_groups) {
                                    GroupManager.renderGroups(MainActivity.this, localRepo);
                                } else if (currentLayoutId == LAYOUT_CALL_HISTORY_ID) {
                                    AppPanels.renderCallHistory(MainActivity.this, localRepo);
                                } else if (currentLayoutId == R.layout.layout_chats || currentLayoutId == -1) {
                                    AppPanels.renderConversations(MainActivity.this, localRepo);
                                }
                            });
                        }
                    }
                } catch (Exception ignored) {
                } finally {
                    r.close();
                }
            }

            @Override
            public void onFailure(Call c, IOException e) {
            }
        });
    }

    /**
     * There is no closed state: this always shows the tray.
     */
    public void toggleSidebar() {
        isSidebarOpen = true;
        if (sidebarTray != null) sidebarTray.setVisibility(View.VISIBLE);
    }

    /**
     * Runs on the UI thread, so callers on any thread may use it. Steps: record where settings was
     * opened from, fade the title, clear the container, inflate (call history is rendered
     * instead), set currentLayoutId, recount badges, pad the list, render, request presence.
     * Errors are swallowed midway.
     */
    public void switchPanel(String title, int layoutId, ImageView selected) {
        runOnUiThread(() -> {
            try {
                if (isFinishing() || isDestroyed()) return;
                // Remember where settings was opened from
                if (currentLayoutId != -1 && currentLayoutId != R.layout.layout_settings && layoutId == R.layout.layout_settings) {
                    // Recorded only when entering settings from another real panel; going from
                    // settings to settings keeps the earlier origin.
                    previousLayoutId = currentLayoutId;
                    previousTitle = tvFloatingTitle != null && tvFloatingTitle.getText() != null
                            ? tvFloatingTitle.getText().toString() : "CHATS";
                    previousSelectedView = selected;
                }
                // The contacts panel always shows PEER FRIENDS, whatever title the caller passed.
                String finalTitle = layoutId == R.layout.layout_contacts ? "PEER FRIENDS" : title;
                if (tvFloatingTitle != null) {
                    // 200 ms fade out, text swap, then 200 ms fade in.
                    tvFloatingTitle.animate().alpha(0f).setDuration(200).withEndAction(() -> {
                        if (finalTitle != null) tvFloatingTitle.setText(finalTitle);
                        tvFloatingTitle.animate().alpha(1f).setDuration(200).start();
                    }).start();
                }
                boolean isDark = getSharedPreferences("ThemePrefs", Context.MODE_PRIVATE).getBoolean("isDark", false);
                // Cleared before inflating so the container holds only the new panel; the
                // getChildAt(0) calls rely on that.
                activityPanelContainer.removeAllViews();
                View listView = null;
                if (layoutId == LAYOUT_CALL_HISTORY_ID) {
                    AppPanels.renderCallHistory(MainActivity.this, localRepo);
                } else {
                    getLayoutInflater().inflate(layoutId, activityPanelContainer, true);
                    View panelRoot = activityPanelContainer.getChildAt(0);
                    if (panelRoot != null) {
                        // Panel backgrounds are removed so the container's glass background shows
                        // through.
                        panelRoot.setBackground(null);
                        AppPanels.applyDynamicTheme(panelRoot, isDark);
                    }
                    if (searchKeyboard == null) {
                        searchKeyboard = new CustomKeyboardManager(MainActivity.this);
                        searchKeyboard.setStickerAllowed(false);
                    }
                    // Looked up on the whole activity. Only the bars in the new panel are found;
                    // the others are null and skipped.
                    EditText[] searchBars = {
                            (EditText) findViewById(R.id.et_search_chats),
                            (EditText) findViewById(R.id.et_search_contacts),
                            (EditText) findViewById(R.id.et_search_groups),
                            (EditText) findViewById(R.id.et_search_muses)};
                    for (EditText sb : searchBars) {
                        if (sb != null) {
                            sb.clearFocus();
                            searchKeyboard.attachToEditText(sb, false);
                        }
                    }
                }
                activityPanelContainer.setPadding(0, 0, 0, 0);
                // Set after inflating so the badge colours and the add button follow the new
                // panel.
                currentLayoutId = layoutId;
                calculateSidebarBadgeCounts();
                loadProfileImage();

                View panelRoot = activityPanelContainer.getChildCount() > 0 ? activityPanelContainer.getChildAt(0) : null;
                int resIdLvContacts = getResources().getIdentifier("lv_contacts", "id", getPackageName());
                // Lists are searched by resource name in the order contacts, muses, groups, chats;
                // the first one found gets the padding.
                if (panelRoot != null && resIdLvContacts != 0) {
                    listView = panelRoot.findViewById(resIdLvContacts);
                }
                if (listView == null && panelRoot != null) {
                    int lvMusesId = getResources().getIdentifier("lv_muse_updates", "id", getPackageName());
                    if (lvMusesId != 0) listView = panelRoot.findViewById(lvMusesId);
                }
                if (listView == null && panelRoot != null) {
                    int lvGroupsId = getResources().getIdentifier("lv_groups", "id", getPackageName());
                    if (lvGroupsId != 0) listView = panelRoot.findViewById(lvGroupsId);
                }
                if (listView == null && panelRoot != null) {
                    int lvChatsId = getResources().getIdentifier("lv_chats", "id", getPackageName());
                    if (lvChatsId != 0) listView = panelRoot.findViewById(lvChatsId);
                }
                // Keep the last list rows clear of the bottom controls
                if (listView instanceof ListView) {
                    ListView lv = (ListView) listView;
                    lv.setClipToPadding(false);
                    // A bottom padding of 100 dp with clipToPadding off lets rows scroll under the
                    // bottom controls yet come to rest above them. At density 2.75 that is 275 px.
                    lv.setPadding(lv.getPaddingLeft(), lv.getPaddingTop(), lv.getPaddingRight(),
                            (int) (getResources().getDisplayMetrics().density * 100));
                }

                if (layoutId == R.layout.layout_contacts) {
                    AppPanels.renderContacts(MainActivity.this, localRepo, devId, devName, devPh);
                } else if (layoutId == R.layout.layout_muse) {
                    AppPanels.renderMuses(MainActivity.this, localRepo);
                } else if (layoutId == R.layout.layout_groups) {
                    GroupManager.renderGroups(MainActivity.this, localRepo);
                } else if (layoutId == LAYOUT_CALL_HISTORY_ID) {
                    AppPanels.renderCallHistory(MainActivity.this, localRepo);
                } else if (layoutId == R.layout.layout_miscellaneous) {
                    AppPanels.setupMiscellaneous(MainActivity.this);
                } else if (layoutId == R.layout.layout_settings) {
                    AppPanels.setupSettings(MainActivity.this, currentPin);
                } else if (layoutId == R.layout.layout_chats) {
                    AppPanels.renderConversations(MainActivity.this, localRepo);
                }
                // Presence is requested at once for chats, contacts, groups and call history.
                if (layoutId == R.layout.layout_chats || layoutId == R.layout.layout_contacts
                        || layoutId == R.layout.layout_groups || layoutId == LAYOUT_CALL_HISTORY_ID) {
                    PresenceSyncManager.requestImmediate(MainActivity.this);
                }
            } catch (Throwable ignored) {
            }
        });
    }

    /**
     * One listener serves all seven buttons. It moves the indicator, centres the button, maps it
     * to a title and layout id, recounts badges, and switches panels 200 ms later.
     */
    private void setSidebarLogic() {
        View.OnClickListener listener = clicked -> {
            ThemeHelper.moveFloatingIndicator(MainActivity.this, clicked, sideIndicator);
            scrollSidebarToChild(clicked);
            String title = "";
            int lId = -1;
            if (clicked == sideChat) {
                title = "CHATS";
                lId = R.layout.layout_chats;
            } else if (clicked == sideMuse) {
                title = "MUSES";
                lId = R.layout.layout_muse;
            } else if (clicked == sideGroup) {
                title = "GROUPS";
                lId = R.layout.layout_groups;
            } else if (clicked == sideCallHistory) {
                title = "CALL HISTORY";
                lId = LAYOUT_CALL_HISTORY_ID;
            } else if (clicked == sideContacts) {
                title = "PEER FRIENDS";
                lId = R.layout.layout_contacts;
            } else if (clicked == sideMiscellaneous) {
                title = "MISCELLANEOUS";
                lId = R.layout.layout_miscellaneous;
            } else if (clicked == sideSetting) {
                title = "SETTINGS";
                lId = R.layout.layout_settings;
            }
            // Set right away so the badge recount colours the chosen icon before the delayed
            // switch. Settings is left to switchPanel, which records the panel it was opened from.
            if (lId != R.layout.layout_settings) currentLayoutId = lId;
            calculateSidebarBadgeCounts();
            String fTitle = title;
            int fLId = lId;
            ImageView fSelected = (ImageView) clicked;
            // A view that matches no button leaves lId at -1, so no switch is scheduled.
            if (fLId != -1) {
                // Let the indicator animation start before the panel swap
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    if (!isFinishing() && !isDestroyed()) {
                        switchPanel(fTitle, fLId, fSelected);
                    }
                }, 200);
            }
        };
        View[] views = {sideChat, sideMuse, sideGroup, sideCallHistory, sideContacts, sideMiscellaneous, sideSetting};
        for (View v : views) {
            if (v != null) v.setOnClickListener(listener);
        }
    }

    public void setFloatingTitle(String title) {
        if (tvFloatingTitle != null) tvFloatingTitle.setText(title);
    }

    public void updatePinDisplay() {
        AuthManager.updatePinDisplay(this);
    }

    public void setupNumericKeypad() {
        AuthManager.setupNumericKeypad(this);
    }

    public void refreshThemeWithoutLogin() {
        ThemeHelper.refreshThemeWithoutLogin(this);
    }

    /**
     * After a theme change, reapplies backgrounds and colours to the fixed views and to the
     * current panel, then redraws the badges and the avatar.
     */
    public void refreshThemeUI(boolean isDark) {
        if (sideIndicator != null) {
            sideIndicator.setBackground(ThemeHelper.getSidebarSelectorBlueDrawable(MainActivity.this));
            sideIndicator.setAlpha(0.7f);
        }
        if (sidebarTray != null) {
            sidebarTray.setBackground(ContextCompat.getDrawable(MainActivity.this, R.drawable.bg_sidebar_tray));
        }
        View btnSidebarAdd = findViewById(R.id.btn_sidebar_add_action);
        if (btnSidebarAdd != null) {
            btnSidebarAdd.setBackground(ContextCompat.getDrawable(MainActivity.this, R.drawable.bg_flat_blue_button));
        }
        if (tvAppNameLabel != null) {
            tvAppNameLabel.setText(Html.fromHtml("connect<b>Me</b>"));
            tvAppNameLabel.setTextColor(Color.WHITE);
        }
        if (tvWelcomeLabel != null) {
            tvWelcomeLabel.setTextColor(ThemeHelper.getDialogBodyTextColor(isDark));
        }
        if (panelKeypadContainer != null) {
            panelKeypadContainer.setBackground(ThemeHelper.getShadowGlassMenuBg(MainActivity.this, isDark));
        }
        Button btnConnect = (Button) findViewById(R.id.btn_connect);
        if (btnConnect != null) {
            btnConnect.setBackground(GlassDialog.get3DBlueButtonDrawable(MainActivity.this, isDark));
            btnConnect.setTextColor(Color.WHITE);
        }
        if (activityPanelWrapper != null) {
            activityPanelWrapper.setBackground(AppPanels.getPatternedGlass(MainActivity.this, isDark));
        }
        if (activityPanelContainer != null) {
            activityPanelContainer.setBackground(AppPanels.getFlatGlass(MainActivity.this, isDark));
        }
        View panelRoot = activityPanelContainer.getChildCount() > 0 ? activityPanelContainer.getChildAt(0) : null;
        if (panelRoot != null) {
            AppPanels.applyDynamicTheme(panelRoot, isDark);
        }
        if (ivProfile != null) {
            ivProfile.setBackground(ThemeHelper.get3DBlueCircleDrawable(MainActivity.this, isDark));
            float density = getResources().getDisplayMetrics().density;
            int pad = (int) (6 * density);
            ivProfile.setPadding(pad, pad, pad, pad);
        }
        calculateSidebarBadgeCounts();
        loadProfileImage();
    }

    /**
     * Binds all fixed views once after setContentView, and runs right after the repository opens.
     * The sidebar icons start untinted; the badge pass at the end tints them.
     */
    private void bindUI() {
        pinBoxes[0] = (TextView) findViewById(R.id.pin_box_1);
        pinBoxes[1] = (TextView) findViewById(R.id.pin_box_2);
        pinBoxes[2] = (TextView) findViewById(R.id.pin_box_3);
        pinBoxes[3] = (TextView) findViewById(R.id.pin_box_4);
        pinBoxes[4] = (TextView) findViewById(R.id.pin_box_5);
        pinBoxes[5] = (TextView) findViewById(R.id.pin_box_6);
        tvAppNameLabel = (TextView) findViewById(R.id.tv_app_name_label);
        tvWelcomeLabel = (TextView) findViewById(R.id.tv_welcome_label);
        tvFloatingTitle = (TextView) findViewById(R.id.tv_floating_title);
        panelAuth = findViewById(R.id.panel_auth);
        panelKeypadContainer = findViewById(R.id.panel_keypad_container);
        bgView = findViewById(R.id.bg_view);
        darkOverlay = findViewById(R.id.dark_overlay);
        // Swallow clicks so they don't reach views underneath
        if (darkOverlay != null) darkOverlay.setOnClickListener(v -> {
        });
        mainContentArea = findViewById(R.id.main_content_area);
        if (mainContentArea != null) mainContentArea.setOnClickListener(v -> {
        });
        activityPanelWrapper = findViewById(R.id.activity_panel_wrapper);
        sideIndicator = findViewById(R.id.side_selection_indicator);
        sidebarTray = findViewById(R.id.sidebar_tray);
        if (sidebarTray != null) {
            boolean isDark = getSharedPreferences("ThemePrefs", Context.MODE_PRIVATE).getBoolean("isDark", false);
            sidebarTray.setBackground(AppPanels.getPillSidebarTrayBg(MainActivity.this, isDark));
        }
        hsvSidebarMenu = (HorizontalScrollView) findViewById(R.id.hsv_sidebar_menu);
        bottomControlsArea = findViewById(R.id.bottom_controls_area);
        ivProfile = (ImageView) findViewById(R.id.iv_profile_placeholder);
        sideChat = (ImageView) findViewById(R.id.side_chat);
        sideMuse = (ImageView) findViewById(R.id.side_new);
        sideGroup = (ImageView) findViewById(R.id.side_group);
        sideCallHistory = (ImageView) findViewById(R.id.side_call_history);
        sideContacts = (ImageView) findViewById(R.id.side_contacts);
        sideMiscellaneous = (ImageView) findViewById(R.id.side_miscellaneous);
        sideSetting = (ImageView) findViewById(R.id.side_setting);
        activityPanelContainer = (FrameLayout) findViewById(R.id.activity_panel_container);
        btnForgetPin = (Button) findViewById(R.id.btn_forget_pin);
        if (btnForgetPin != null) {
            // Underlined like a link and hidden until checkRegistrationOrLogin or showLoginScreen
            // shows it.
            btnForgetPin.setPaintFlags(btnForgetPin.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            btnForgetPin.setVisibility(View.GONE);
            btnForgetPin.setOnClickListener(v -> PinResetManager.startForgetPin(MainActivity.this));
        }
        SharedPreferences initPrefs = getSharedPreferences("ThemePrefs", Context.MODE_PRIVATE);
        boolean isDarkInit = initPrefs.getBoolean("isDark", false);
        if (tvAppNameLabel != null) {
            tvAppNameLabel.setText(Html.fromHtml("connect<b>Me</b>"));
            tvAppNameLabel.setTextColor(Color.WHITE);
        }
        View bConnect = findViewById(R.id.btn_connect);
        if (bConnect != null) {
            bConnect.setBackground(GlassDialog.get3DBlueButtonDrawable(MainActivity.this, isDarkInit));
        }
        if (ivProfile != null) {
            ivProfile.setBackground(ThemeHelper.get3DBlueCircleDrawable(MainActivity.this, isDarkInit));
            float density = getResources().getDisplayMetrics().density;
            int pad = (int) (6 * density);
            ivProfile.setPadding(pad, pad, pad, pad);
        }
        if (sideChat != null) sideChat.setImageDrawable(getSafeVectorDrawable(MainActivity.this, R.drawable.ic_chat_vec));
        if (sideMuse != null) sideMuse.setImageDrawable(getSafeVectorDrawable(MainActivity.this, R.drawable.ic_muses_vec));
        if (sideGroup != null) sideGroup.setImageDrawable(getSafeVectorDrawable(MainActivity.this, R.drawable.ic_group_vec));
        if (sideCallHistory != null) {
            sideCallHistory.setImageDrawable(AppPanels.getCallHistoryVectorDrawable(MainActivity.this, Color.parseColor("#0070F3")));
        }
        if (sideContacts != null) sideContacts.setImageDrawable(getSafeVectorDrawable(MainActivity.this, R.drawable.ic_contacts_vec));
        if (sideMiscellaneous != null) sideMiscellaneous.setImageDrawable(getSafeVectorDrawable(MainActivity.this, R.drawable.ic_miscellaneous_vec));
        if (sideSetting != null) sideSetting.setImageDrawable(getSafeVectorDrawable(MainActivity.this, R.drawable.ic_settings_vec));
        if (sideIndicator != null) {
            sideIndicator.setBackground(ThemeHelper.getSidebarSelectorBlueDrawable(MainActivity.this));
            sideIndicator.setAlpha(0.7f);
        }
        if (panelKeypadContainer != null) {
            panelKeypadContainer.setBackground(ThemeHelper.getShadowGlassMenuBg(MainActivity.this, isDarkInit));
        }
        if (activityPanelWrapper != null) {
            activityPanelWrapper.setBackground(AppPanels.getPatternedGlass(MainActivity.this, isDarkInit));
        }
        // Block touches from passing through the auth panel
        if (panelAuth != null) {
            panelAuth.setOnTouchListener((v, ev) -> true);
        }
        calculateSidebarBadgeCounts();
    }

    /**
     * Same as the long form, with no target message.
     */
    public static void launchChatActivity(Activity activity, String peerId, String peerName) {
        launchChatActivity(activity, peerId, peerName, -1L);
    }

    /**
     * Marks a switch first, so this screen's onPause and onStop do not lock the session while the
     * chat opens. The target message id is sent only when it is positive.
     */
    public static void launchChatActivity(Activity activity, String peerId, String peerName, long targetMsgId) {
        isSwitchingActivity = true;
        Intent intent = new Intent(activity, ChatActivity.class);
        intent.putExtra("peer_id", peerId);
        intent.putExtra("peer_name", GroupManager.sanitizeDisplayText(peerName));
        if (targetMsgId > 0L) {
            intent.putExtra("target_msg_id", targetMsgId);
        }
        activity.startActivity(intent);
    }

    public boolean isSidebarOpen() {
        return isSidebarOpen;
    }

    /**
     * Polls the backend for moderator notifications (warnings, verdicts, bug replies, closed cases)
     * and shows the matching dialogs.
     */
    public void executePostLoginModeratorChecks() {
        // Falls back to DeviceHelper and stores the result, since this can run before devId has
        // been cached.
        if (devId == null || devId.trim().isEmpty()) {
            devId = DeviceHelper.getDeviceID(MainActivity.this);
        }
        if (devId == null || devId.trim().isEmpty()) return;

        // The whole poll runs on one background thread. Any failure is swallowed, and the next
        // tick of the hourly timer tries again.
        new Thread(() -> {
            try {
                RequestBody body = SecurityHelper.getSignedFormBodyBuilder(MainActivity.this, devId)
                        .add("action", "check_notifications")
                        .add("dev_id", devId)
                        .build();
                Request req = new Request.Builder()
                        .url(API_URL + "submit_report.php")
                        .post(body).build();

                Response res = NetworkHelper.getSecureOkHttpClient().newCall(req).execute();
                if (res.isSuccessful() && res.body() != null) {
                    String json = res.body().string();
                    // The response is closed right after its body is read, before the JSON is
                    // parsed.
                    res.close();

                    JSONObject root = new JSONObject(json);
                    if ("SUCCESS".equalsIgnoreCase(root.optString("status"))) {
                        JSONArray notifs = root.optJSONArray("notifications");
                        if (notifs != null && notifs.length() > 0) {
                            SharedPreferences readNotifs =
                                    getSharedPreferences("ReadModeratorNotifs", Context.MODE_PRIVATE);
                            SharedPreferences bindingsPrefs =
                                    getSharedPreferences("ReportBindings", Context.MODE_PRIVATE);

                            for (int i = 0; i < notifs.length(); i++) {
                                JSONObject item = notifs.getJSONObject(i);
                                String type = item.optString("type");

                                // Warnings have no read flag and show on every poll that returns
                                // them.
                                if ("ILLEGAL_WARNING".equals(type)) {
                                    String repId = item.optString("report_id");
                                    String deadline = item.optString("deadline_at");
                                    String scrB64 = item.optString("screenshot_b64", "");

                                    // Stamping the time makes the hourly timer wait an hour before
                                    // polling again.
                                    MainActivity.lastHourlyWarningShownTime = System.currentTimeMillis();

                                    runOnUiThread(() ->
                                            showReportedIllegalWarningDialog(repId, deadline, scrB64));
                                } else if ("REPORT_VERDICT".equals(type)) {
                                    String repId = item.optString("report_id");
                                    String verdict = item.optString("verdict");
                                    String scrB64 = item.optString("screenshot_b64", "");

                                    // A verdict keeps showing on each poll until OK in
                                    // showReporterVerdictDialog stores verdict_read_<id>.
                                    if (!readNotifs.getBoolean("verdict_read_" + repId, false)) {
                                        runOnUiThread(() ->
                                                showReporterVerdictDialog(repId, verdict, scrB64));
                                    }
                                } else if ("BUG_RESPONSE".equals(type)) {
                                    String bId = item.optString("bug_id");
                                    String replyText = item.optString("response");

                                    // bug_read_<id> is stored when the response dialog's callback
                                    // runs.
                                    if (!readNotifs.getBoolean("bug_read_" + bId, false)) {
                                        runOnUiThread(() ->
                                                showBugModeratorResponseDialog(bId, replyText));
                                    }
                                } else if ("CASE_CLOSED".equals(type)) {
                                    String repId = item.optString("report_id");
                                    String role = item.optString("role", "");
                                    // A closed case is marked read before its dialog, so a poll
                                    // that runs while the dialog is up cannot show it twice.
                                    if (repId != null && !repId.trim().isEmpty() && !readNotifs.getBoolean("case_closed_read_" + repId, false)) {
                                        // Mark as read immediately in prefs to block duplicates
                                        readNotifs.edit().putBoolean("case_closed_read_" + repId, true).apply();

                                        // Wipe stored screenshot binding
                                        bindingsPrefs.edit().remove(repId).apply();

                                        // Send async ACK back to server to clean up the role-specific flag
                                        new Thread(() -> {
                                            try {
                                                // Example: role "X" gives notif_type CASE_CLOSED_X;
                                                // an empty role gives CASE_CLOSED.
                                                String ackRoleType = (role != null && !role.isEmpty()) ? ("CASE_CLOSED_" + role) : "CASE_CLOSED";
                                                RequestBody ackBody = SecurityHelper.getSignedFormBodyBuilder(MainActivity.this, devId)
                                                        .add("action", "ack_notification")
                                                        .add("dev_id", devId)
                                                        .add("notif_id", repId)
                                                        .add("notif_type", ackRoleType)
                                                        .build();
                                                Request ackReq = new Request.Builder()
                                                        .url(API_URL + "submit_report.php")
                                                        .post(ackBody).build();
                                                Response ackResp = NetworkHelper.getSecureOkHttpClient().newCall(ackReq).execute();
                                                ackResp.close();
                                            } catch (Exception ignored) {}
                                        }).start();

                                        // Show informational dialog
                                        runOnUiThread(() -> {
                                            String title = "Report Case Closed";
                                            String msg = "The report case (ID: " + repId + ") has been officially closed by evdeDex moderators. Thank you for your cooperation.";
                                            GlassDialog.show(MainActivity.this, title, msg, null, false, true, (yes, in) -> {
                                                // Refresh the visible panel
                                                if (currentLayoutId == R.layout.layout_chats || currentLayoutId == -1) {
                                                    AppPanels.renderConversations(MainActivity.this, localRepo);
                                                } else if (currentLayoutId == R.layout.layout_miscellaneous) {
                                                    AppPanels.refreshMiscellaneousReports(MainActivity.this, localRepo);
                                                }
                                            });
                                        });
                                    }
                                }
                            }
                        }
                    }
                } else {
                    if (res != null) res.close();
                }
            } catch (Throwable ignored) {
            }
        }).start();
    }

    /**
     * The first tick comes 60 s after start, then one every 10 min; a tick polls only when an hour
     * has passed since the last warning. Example: a warning at minute 0 means the ticks at minutes
     * 1, 11 … 51 skip and the tick at minute 61 polls. Restarting removes the old runnable first.
     */
    private void startHourlyReportedWarningTimer() {
        if (hourlyWarningRunnable != null) {
            hourlyWarningHandler.removeCallbacks(hourlyWarningRunnable);
        }
        hourlyWarningRunnable = new Runnable() {
            @Override
            public void run() {
                // Re-check at most once an hour after the last warning was shown
                long now = System.currentTimeMillis();
                if (now - MainActivity.lastHourlyWarningShownTime >= 3600000L) {
                    executePostLoginModeratorChecks();
                }
                // Poll again in 10 minutes
                hourlyWarningHandler.postDelayed(this, 600000L);
            }
        };
        hourlyWarningHandler.postDelayed(hourlyWarningRunnable, 60000L);
    }

    /**
     * Shows a moderator verdict on a report this device filed. The dialog cannot be cancelled; OK
     * stores the read flag so later polls stop showing it.
     */
    public void showReporterVerdictDialog(String reportId, String verdict, String screenshotB64) {
        Dialog d = new Dialog(MainActivity.this);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setCancelable(false);
        d.setCanceledOnTouchOutside(false);

        boolean isDark = getSharedPreferences("ThemePrefs", Context.MODE_PRIVATE).getBoolean("isDark", false);
        float density = getResources().getDisplayMetrics().density;

        LinearLayout root = new LinearLayout(MainActivity.this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding((int) (22 * density), (int) (24 * density), (int) (22 * density), (int) (24 * density));
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setBackground(AppPanels.getFlatGlass(MainActivity.this, isDark));

        // Only VALID, in any case, counts as valid; any other verdict shows the invalid version.
        boolean isValid = "VALID".equalsIgnoreCase(verdict);

        // Icon
        ImageView iv = new ImageView(MainActivity.this);
        LinearLayout.LayoutParams ivLp = new LinearLayout.LayoutParams((int) (70 * density), (int) (70 * density));
        ivLp.bottomMargin = (int) (12 * density);
        iv.setLayoutParams(ivLp);
        iv.setImageDrawable(isValid ? GlassDialog.getCustomProgrammaticInfoIcon(MainActivity.this) : GlassDialog.getCustomRedInfoIcon(MainActivity.this));
        root.addView(iv);

        // Title
        TextView title = new TextView(MainActivity.this);
        title.setText(isValid ? "Report Validated by Moderator" : "Report Deemed Invalid");
        title.setTextSize(17);
        title.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        title.setTextColor(Color.parseColor(isValid ? "#10B981" : "#EF4444"));
        title.setGravity(Gravity.CENTER);
        root.addView(title);

        // Descriptive instructions
        TextView msg = new TextView(MainActivity.this);
        String desc = isValid ?
                "Your illegal content report has been reviewed and verified as VALID by evdeDex human moderators.\n\nPlease check within 1x24 hours from receiving this notice whether the reported content has been deleted by the user from your conversation." :
                "Your report has been reviewed and determined to be INVALID or insufficient to constitute a violation of our terms.";
        msg.setText(desc);
        msg.setTextSize(13);
        msg.setGravity(Gravity.CENTER_HORIZONTAL);
        msg.setTextColor(ThemeHelper.getDialogBodyTextColor(isDark));
        LinearLayout.LayoutParams msgParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        msgParams.topMargin = (int) (10 * density);
        msgParams.bottomMargin = (int) (12 * density);
        msg.setLayoutParams(msgParams);
        root.addView(msg);

        // TAPPABLE EVIDENCE THUMBNAIL (Only if screenshotB64 is present)
        if (screenshotB64 != null && !screenshotB64.trim().isEmpty()) {
            try {
                // Bad Base64 throws, and non-image bytes leave bmp null; either way the thumbnail
                // is simply left out.
                byte[] imgBytes = Base64.decode(screenshotB64.trim(), Base64.NO_WRAP);
                Bitmap bmp = BitmapFactory.decodeByteArray(imgBytes, 0, imgBytes.length);
                if (bmp != null) {
                    TextView tvHint = new TextView(MainActivity.this);
                    tvHint.setText("Click evidence screenshot to view full:");
                    tvHint.setTextSize(11);
                    tvHint.setTextColor(Color.parseColor("#94A3B8"));
                    root.addView(tvHint);

                    ImageView thumbView = new ImageView(MainActivity.this);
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
                    border.setStroke((int) (1.5f * density), Color.parseColor("#0070F3"));
                    thumbView.setBackground(border);

                    // The full-screen viewer reuses the same decoded bitmap.
                    thumbView.setOnClickListener(vClick -> showEvidenceScreenshotMiniPlayer(bmp));
                    root.addView(thumbView);
                }
            } catch (Throwable ignored) {
            }
        }

        // OK Button
        Button btnOk = new Button(MainActivity.this);
        btnOk.setText("OK");
        btnOk.setTextColor(Color.WHITE);
        btnOk.setTextSize(12);
        btnOk.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        btnOk.setBackground(GlassDialog.get3DBlueButtonDrawable(MainActivity.this, isDark));
        btnOk.setOnClickListener(v -> {
            // Remember the verdict as read locally
            getSharedPreferences("ReadModeratorNotifs", Context.MODE_PRIVATE)
                    .edit().putBoolean("verdict_read_" + reportId, true).apply();
            d.dismiss();
        });

        root.addView(btnOk, new LinearLayout.LayoutParams((int) (140 * density), (int) (44 * density)));

        d.setContentView(root);
        if (d.getWindow() != null) {
            d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // The dialog is 90 % of the screen width.
            d.getWindow().setLayout((int) (getResources().getDisplayMetrics().widthPixels * 0.90), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        d.show();
    }

    // ILLEGAL CONTENT WARNING DIALOG
    public void showReportedIllegalWarningDialog(String reportId, String deadline, String screenshotB64) {
        // Shown on every poll that returns the warning, since there is no read flag. It cannot be
        // cancelled, and Appeal replaces it with the appeal form.
        Dialog d = new Dialog(MainActivity.this);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setCancelable(false);
        d.setCanceledOnTouchOutside(false);

        boolean isDark = getSharedPreferences("ThemePrefs", Context.MODE_PRIVATE).getBoolean("isDark", false);
        float density = getResources().getDisplayMetrics().density;

        LinearLayout root = new LinearLayout(MainActivity.this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding((int) (22 * density), (int) (24 * density), (int) (22 * density), (int) (24 * density));
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setBackground(AppPanels.getFlatGlass(MainActivity.this, isDark));

        // Exclamation mark icon
        ImageView iv = new ImageView(MainActivity.this);
        LinearLayout.LayoutParams ivLp = new LinearLayout.LayoutParams((int) (70 * density), (int) (70 * density));
        ivLp.bottomMargin = (int) (12 * density);
        iv.setLayoutParams(ivLp);
        iv.setImageDrawable(GlassDialog.getCustomRedInfoIcon(MainActivity.this));
        root.addView(iv);

        // Heading Title
        TextView title = new TextView(MainActivity.this);
        title.setText("Illegal Content Warning");
        title.setTextSize(17);
        title.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        title.setTextColor(Color.parseColor("#EF4444"));
        title.setGravity(Gravity.CENTER);
        root.addView(title);

        // Main description
        TextView msg = new TextView(MainActivity.this);
        // The deadline string is shown exactly as the server sent it.
        msg.setText("A report has been filed against content sent from your device and verified by moderators.\n\n" +
                "You have 1x24 hours (until " + deadline + ") to delete the reported content from your conversation. Failure to comply will escalate this case to the Administrator for final review, which may result in temporary or permanent suspension of your evdeDex account.\n\n" +
                "Review the reported evidence screenshot below. If you believe this is an error, tap 'Appeal' to submit your explanation.");
        msg.setTextSize(12.5f);
        msg.setGravity(Gravity.CENTER_HORIZONTAL);
        msg.setTextColor(ThemeHelper.getDialogBodyTextColor(isDark));
        LinearLayout.LayoutParams msgParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        msgParams.topMargin = (int) (10 * density);
        msgParams.bottomMargin = (int) (10 * density);
        msg.setLayoutParams(msgParams);
        root.addView(msg);

        // TAPPABLE EVIDENCE THUMBNAIL (Only if screenshotB64 is present)
        if (screenshotB64 != null && !screenshotB64.trim().isEmpty()) {
            try {
                byte[] imgBytes = Base64.decode(screenshotB64.trim(), Base64.NO_WRAP);
                Bitmap bmp = BitmapFactory.decodeByteArray(imgBytes, 0, imgBytes.length);
                if (bmp != null) {
                    TextView tvHint = new TextView(MainActivity.this);
                    tvHint.setText("Click to inspect reported chat evidence:");
                    tvHint.setTextSize(11);
                    tvHint.setTextColor(Color.parseColor("#F87171")); // Warning red
                    root.addView(tvHint);

                    ImageView thumbView = new ImageView(MainActivity.this);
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
                    border.setStroke((int) (1.5f * density), Color.parseColor("#EF4444"));
                    thumbView.setBackground(border);

                    thumbView.setOnClickListener(vClick -> showEvidenceScreenshotMiniPlayer(bmp));
                    root.addView(thumbView);
                }
            } catch (Throwable ignored) {
            }
        }

        // Buttons Layout
        LinearLayout btnRow = new LinearLayout(MainActivity.this);
        btnRow.setOrientation(LinearLayout.HORIZONTAL);
        btnRow.setGravity(Gravity.CENTER);

        int btnWidth = (int) (110 * density);
        int btnHeight = (int) (44 * density);

        // I Understand Button
        Button btnDismiss = new Button(MainActivity.this);
        btnDismiss.setText("I Understand");
        btnDismiss.setTextColor(Color.WHITE);
        btnDismiss.setTextSize(12);
        btnDismiss.setBackground(GlassDialog.get3DBlueButtonDrawable(MainActivity.this, isDark));
        btnDismiss.setOnClickListener(v -> d.dismiss());
        btnRow.addView(btnDismiss, new LinearLayout.LayoutParams(btnWidth, btnHeight));

        // Spacer
        View spacer = new View(MainActivity.this);
        btnRow.addView(spacer, new LinearLayout.LayoutParams((int) (14 * density), 1));

        // Appeal Button
        Button btnAppeal = new Button(MainActivity.this);
        btnAppeal.setText("Appeal");
        btnAppeal.setTextColor(Color.WHITE);
        btnAppeal.setTextSize(12);
        btnAppeal.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        btnAppeal.setBackground(GlassDialog.get3DBlueButtonDrawable(MainActivity.this, isDark));
        // The warning is dismissed before the form opens, so only one dialog is on screen.
        btnAppeal.setOnClickListener(v -> {
            d.dismiss();
            showAppealTextInputDialog(reportId);
        });
        btnRow.addView(btnAppeal, new LinearLayout.LayoutParams(btnWidth, btnHeight));

        root.addView(btnRow);

        d.setContentView(root);
        if (d.getWindow() != null) {
            d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            d.getWindow().setLayout((int) (getResources().getDisplayMetrics().widthPixels * 0.90), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        d.show();
    }

    /**
     * Full-screen black viewer for a decoded evidence bitmap; back or the close button dismisses
     * it. A null bitmap does nothing.
     */
    public void showEvidenceScreenshotMiniPlayer(Bitmap screenshotBmp) {
        if (screenshotBmp == null) return;
        Dialog viewerDialog = new Dialog(MainActivity.this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        viewerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        viewerDialog.setCancelable(true);

        float density = getResources().getDisplayMetrics().density;

        RelativeLayout root = new RelativeLayout(MainActivity.this);
        root.setBackgroundColor(Color.parseColor("#E60B0F19"));

        // Full screenshot view
        ImageView ivFull = new ImageView(MainActivity.this);
        RelativeLayout.LayoutParams fullLp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        ivFull.setLayoutParams(fullLp);
        ivFull.setScaleType(ImageView.ScaleType.FIT_CENTER);
        ivFull.setImageBitmap(screenshotBmp);
        root.addView(ivFull);

        // Close button in upper right corner
        TextView btnClose = new TextView(MainActivity.this);
        btnClose.setText("\u2715 Close");
        btnClose.setTextSize(14);
        btnClose.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        btnClose.setTextColor(Color.WHITE);
        btnClose.setBackground(GlassDialog.get3DBlueButtonDrawable(MainActivity.this, true));
        btnClose.setGravity(Gravity.CENTER);
        int padH = (int) (16 * density);
        int padV = (int) (8 * density);
        btnClose.setPadding(padH, padV, padH, padV);

        RelativeLayout.LayoutParams closeLp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        closeLp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        closeLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        closeLp.setMargins(0, (int) (24 * density), (int) (20 * density), 0);
        btnClose.setLayoutParams(closeLp);

        btnClose.setOnClickListener(v -> viewerDialog.dismiss());
        root.addView(btnClose);

        viewerDialog.setContentView(root);
        if (viewerDialog.getWindow() != null) {
            viewerDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
        }
        viewerDialog.show();
    }

    /**
     * Uses the app's own keyboard: the system keyboard is disabled on the field and the window's
     * soft input is kept hidden. The dialog fills the screen so taps outside the centred panel can
     * close it. Submit needs text, closes the form and posts the appeal; the result comes back as
     * a notice on the UI thread.
     */
    private void showAppealTextInputDialog(String reportId) {
        // Step 1: Hide any active keyboard instances immediately
        CustomKeyboardManager.closeActiveKeyboard();

        Dialog appealDialog = new Dialog(MainActivity.this);
        appealDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        appealDialog.setCancelable(false);
        appealDialog.setCanceledOnTouchOutside(false);

        boolean isDark = getSharedPreferences("ThemePrefs", Context.MODE_PRIVATE).getBoolean("isDark", false);
        float density = getResources().getDisplayMetrics().density;
        DisplayMetrics dm = getResources().getDisplayMetrics();

        RelativeLayout fullScreenContainer = new RelativeLayout(MainActivity.this);
        fullScreenContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout panel = new LinearLayout(MainActivity.this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding((int) (20 * density), (int) (22 * density), (int) (20 * density), (int) (22 * density));
        panel.setBackground(AppPanels.getFlatGlass(MainActivity.this, isDark));

        RelativeLayout.LayoutParams panelLp = new RelativeLayout.LayoutParams((int) (dm.widthPixels * 0.90), ViewGroup.LayoutParams.WRAP_CONTENT);
        panelLp.addRule(RelativeLayout.CENTER_IN_PARENT);
        panel.setLayoutParams(panelLp);
        fullScreenContainer.addView(panel);

        // Dialog Title
        TextView title = new TextView(MainActivity.this);
        title.setText("Submit Content Appeal");
        title.setTextSize(16);
        title.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        title.setTextColor(isDark ? Color.WHITE : Color.parseColor("#0F172A"));
        title.setGravity(Gravity.CENTER);
        panel.addView(title);

        // Input EditText field
        EditText etAppeal = new EditText(MainActivity.this);
        etAppeal.setHint("State your explanation and reasons why the content is not illegal...");
        etAppeal.setTextSize(13.5f);
        etAppeal.setTextColor(isDark ? Color.WHITE : Color.parseColor("#0F172A"));
        etAppeal.setHintTextColor(Color.parseColor("#94A3B8"));
        etAppeal.setMinLines(3);
        etAppeal.setMaxLines(6);
        etAppeal.setGravity(Gravity.TOP);
        etAppeal.setBackground(AppPanels.getShadowGlassMenuBg(MainActivity.this, isDark));
        etAppeal.setPadding((int) (12 * density), (int) (10 * density), (int) (12 * density), (int) (10 * density));

        LinearLayout.LayoutParams etLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        etLp.topMargin = (int) (12 * density);
        etLp.bottomMargin = (int) (16 * density);
        etAppeal.setLayoutParams(etLp);
        panel.addView(etAppeal);

        // The system keyboard is disabled before the custom one attaches, so the two do not both
        // appear.
        CustomKeyboardManager.disableSystemKeyboard(etAppeal);
        CustomKeyboardManager appealKeyboard = new CustomKeyboardManager(MainActivity.this);
        appealKeyboard.setStickerAllowed(false);
        appealKeyboard.attachToEditText(etAppeal, false);
        appealKeyboard.attachToDialog(appealDialog, panel);

        // Action Buttons row
        LinearLayout btnRow = new LinearLayout(MainActivity.this);
        btnRow.setOrientation(LinearLayout.HORIZONTAL);
        btnRow.setGravity(Gravity.CENTER);
        int btnWidth = (int) (105 * density);
        int btnHeight = (int) (42 * density);

        Button btnCancel = new Button(MainActivity.this);
        btnCancel.setText("Cancel");
        btnCancel.setTextColor(Color.WHITE);
        btnCancel.setTextSize(12);
        btnCancel.setBackground(GlassDialog.get3DBlueButtonDrawable(MainActivity.this, isDark));
        btnCancel.setOnClickListener(v -> {
            appealKeyboard.hideKeyboard();
            appealDialog.dismiss();
        });
        btnRow.addView(btnCancel, new LinearLayout.LayoutParams(btnWidth, btnHeight));

        View spacer = new View(MainActivity.this);
        btnRow.addView(spacer, new LinearLayout.LayoutParams((int)(12 * density), 1));

        Button btnSend = new Button(MainActivity.this);
        btnSend.setText("Submit");
        btnSend.setTextColor(Color.WHITE);
        btnSend.setTextSize(12);
        btnSend.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        btnSend.setBackground(GlassDialog.get3DBlueButtonDrawable(MainActivity.this, isDark));
        btnSend.setOnClickListener(v -> {
            String appealText = etAppeal.getText().toString().trim();
            // Blank or whitespace-only text is refused and the form stays open.
            if (appealText.isEmpty()) {
                GlassDialog.showTransientInfo(MainActivity.this, "Please enter your appeal statement.");
                return;
            }

            appealKeyboard.hideKeyboard();
            appealDialog.dismiss();

            // Run POST on background thread
            new Thread(() -> {
                // The thread only builds the request. enqueue sends it on OkHttp's own thread, and
                // both outcomes post back to the UI thread.
                try {
                    RequestBody body = SecurityHelper.getSignedFormBodyBuilder(MainActivity.this, devId)
                            .add("action", "submit_appeal")
                            .add("reported_dev_id", devId)
                            .add("report_id", reportId)
                            .add("appeal_text", appealText)
                            .build();

                    Request req = new Request.Builder()
                            .url(API_URL + "submit_report.php")
                            .post(body)
                            .build();

                    NetworkHelper.getSecureOkHttpClient().newCall(req).enqueue(new okhttp3.Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            runOnUiThread(() -> GlassDialog.showTransientInfo(MainActivity.this, "Failed to submit appeal."));
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            // The status is read and the response closed before switching to the
                            // UI thread.
                            boolean ok = response.isSuccessful();
                            response.close();
                            runOnUiThread(() -> {
                                if (!ok) {
                                    GlassDialog.showTransientInfo(MainActivity.this, "Failed to submit appeal.");
                                    return;
                                }
                                GlassDialog.show(MainActivity.this, "Appeal Submitted", "Your appeal statement has been registered and forwarded to human moderators for comprehensive review.", null, false, true, (yes, in) -> {
                                });
                            });
                        }
                    });
                } catch (Throwable ignored) {
                }
            }).start();
        });
        btnRow.addView(btnSend, new LinearLayout.LayoutParams(btnWidth, btnHeight));

        panel.addView(btnRow);

        // Tapping outside the panel closes the dialog; taps on the panel itself are swallowed
        fullScreenContainer.setOnClickListener(vOutside -> {
            appealKeyboard.hideKeyboard();
            appealDialog.dismiss();
        });
        panel.setOnClickListener(vInside -> {
        });

        // Every way of closing the dialog also hides the custom keyboard.
        appealDialog.setOnDismissListener(dialog -> appealKeyboard.hideKeyboard());
        appealDialog.setContentView(fullScreenContainer);
        if (appealDialog.getWindow() != null) {
            appealDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            appealDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            appealDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
        appealDialog.show();

        // 150 ms after show, once the dialog window is up, the field takes focus and the custom
        // keyboard opens.
        etAppeal.postDelayed(() -> {
            try {
                etAppeal.requestFocus();
                appealKeyboard.showKeyboard();
            } catch (Throwable ignored) {
            }
        }, 150);
    }

    /**
     * The reply is converted with Html.fromHtml and appended to the HTML heading. bug_read_<id> is
     * stored when the dialog's callback runs, so later polls stop showing this response.
     */
    private void showBugModeratorResponseDialog(String bugId, String replyText) {
        GlassDialog.show(MainActivity.this, "Bug Report Response", "<b>Message from evdeDex Developer Team:</b><br><br>" + Html.fromHtml(replyText), null, false, true, (yes, in) -> {
            // Mark as read locally so the response is not shown again
            getSharedPreferences("ReadModeratorNotifs", Context.MODE_PRIVATE)
                    .edit().putBoolean("bug_read_" + bugId, true).apply();
        });
    }

    // Custom Red Cross "X" Icon Painter
    public static Drawable getBoldRedCrossIcon(Context ctx) {
        // A red disc inset 4 dp from the bounds, with a round-capped white cross whose strokes run
        // from −0.45 r to +0.45 r around the centre. Example: 75 dp bounds at density 2 give r =
        // 75 − 8 = 67 px and a stroke offset of about 30 px.
        float density = ctx.getResources().getDisplayMetrics().density;
        return new Drawable() {
            @Override
            public void draw(Canvas canvas) {
                Rect b = getBounds();
                float cx = b.exactCenterX();
                float cy = b.exactCenterY();
                float r = Math.min(b.width(), b.height()) / 2f - (4 * density);

                // Red Circle Background
                Paint pCircle = new Paint(Paint.ANTI_ALIAS_FLAG);
                pCircle.setColor(Color.parseColor("#EF4444"));
                pCircle.setStyle(Paint.Style.FILL);
                canvas.drawCircle(cx, cy, r, pCircle);

                // White Bold Cross Line
                Paint pCross = new Paint(Paint.ANTI_ALIAS_FLAG);
                pCross.setColor(Color.WHITE);
                pCross.setStrokeWidth(4.5f * density);
                pCross.setStrokeCap(Paint.Cap.ROUND);
                pCross.setStyle(Paint.Style.STROKE);

                float off = r * 0.45f;
                canvas.drawLine(cx - off, cy - off, cx + off, cy + off, pCross);
                canvas.drawLine(cx + off, cy - off, cx - off, cy + off, pCross);
            }

            @Override
            public void setAlpha(int alpha) {
            }

            @Override
            public void setColorFilter(ColorFilter colorFilter) {
            }

            @Override
            public int getOpacity() {
                return android.graphics.PixelFormat.TRANSLUCENT;
            }
        };
    }

    /**
     * Cannot be cancelled. OK deletes the server account on a background thread, ignoring errors,
     * then runs the full wipe and registration flow on the UI thread, which notifies contacts
     * before wiping repository data and keys.
     */
    public void showPermanentBlockedScreenAndPurge() {
        // Built on the UI thread, so a broadcast receiver or a worker thread can call it.
        runOnUiThread(() -> {
            Dialog d = new Dialog(MainActivity.this);
            d.requestWindowFeature(Window.FEATURE_NO_TITLE);
            d.setCancelable(false);
            d.setCanceledOnTouchOutside(false);

            boolean isDark = getSharedPreferences("ThemePrefs", Context.MODE_PRIVATE).getBoolean("isDark", false);
            float density = getResources().getDisplayMetrics().density;

            LinearLayout root = new LinearLayout(MainActivity.this);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setPadding((int) (24 * density), (int) (28 * density), (int) (24 * density), (int) (28 * density));
            root.setGravity(Gravity.CENTER_HORIZONTAL);
            root.setBackground(AppPanels.getFlatGlass(MainActivity.this, isDark));

            // Bold Red Cross Icon
            ImageView ivX = new ImageView(MainActivity.this);
            LinearLayout.LayoutParams ivLp = new LinearLayout.LayoutParams((int) (75 * density), (int) (75 * density));
            ivLp.bottomMargin = (int) (14 * density);
            ivX.setLayoutParams(ivLp);
            ivX.setImageDrawable(getBoldRedCrossIcon(MainActivity.this));
            root.addView(ivX);

            // Denial of Access Title
            TextView title = new TextView(MainActivity.this);
            title.setText("Account Permanently Blocked");
            title.setTextSize(18);
            title.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
            title.setTextColor(Color.parseColor("#EF4444"));
            title.setGravity(Gravity.CENTER);
            root.addView(title);

            // Informational Text
            TextView msg = new TextView(MainActivity.this);
            msg.setText("Your evdeDex account has been permanently blocked due to confirmed severe regulatory violations.\n\n" +
                    "All account credentials and access have been revoked. You cannot access this application again unless performing a brand new registration.");
            msg.setTextSize(13);
            msg.setGravity(Gravity.CENTER_HORIZONTAL);
            msg.setTextColor(ThemeHelper.getDialogBodyTextColor(isDark));
            LinearLayout.LayoutParams msgParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            msgParams.topMargin = (int) (10 * density);
            msgParams.bottomMargin = (int) (20 * density);
            msg.setLayoutParams(msgParams);
            root.addView(msg);

            // Custom Red OK Button triggers wipe and registration prompt
            Button btnOk = new Button(MainActivity.this);
            btnOk.setText("OK");
            btnOk.setTextColor(Color.WHITE);
            btnOk.setTextSize(13);
            btnOk.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));

            // A 1000 px corner radius makes a full pill at any button height; the two colours form
            // GradientDrawable's default top-to-bottom gradient.
            GradientDrawable redBtn = new GradientDrawable();
            redBtn.setShape(GradientDrawable.RECTANGLE);
            redBtn.setCornerRadius(1000f);
            redBtn.setColors(new int[]{Color.parseColor("#EF4444"), Color.parseColor("#B91C1C")});
            btnOk.setBackground(redBtn);

            btnOk.setOnClickListener(v -> {
                d.dismiss();
                // PURGE EVERYTHING AND LAUNCH REGISTRATION
                new Thread(() -> {
                    try {
                        String myDevId = DeviceHelper.getDeviceID(MainActivity.this);
                        RequestBody b = SecurityHelper.getSignedFormBodyBuilder(MainActivity.this, myDevId)
                                .add("dev_id", myDevId)
                                .build();
                        Request req = new Request.Builder()
                                .url(API_URL + "delete_account.php")
                                .post(b).build();
                        NetworkHelper.getSecureOkHttpClient().newCall(req).execute().close();
                    } catch (Throwable ignored) {
                    }

                    runOnUiThread(() -> {
                        wipeAllLocalDataAndRegister();
                    });
                }).start();
            });

            root.addView(btnOk, new LinearLayout.LayoutParams((int) (140 * density), (int) (44 * density)));

            d.setContentView(root);
            if (d.getWindow() != null) {
                d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                d.getWindow().setLayout((int) (getResources().getDisplayMetrics().widthPixels * 0.90), ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            d.show();
        });
    }
}
