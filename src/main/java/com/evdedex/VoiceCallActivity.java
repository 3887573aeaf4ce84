/*
 * Full-screen voice call screen that shows the peer or group, a status line, a timer and a
 * participant grid, and turns button taps into requests to the shared P2PVoiceCallManager
 * instance. onCreate reads the peer from intent extras and attaches to the call manager that
 * already exists, closing at once if either is missing. It then registers a hangup broadcast
 * receiver, starts a two-second polling loop and builds the layout in code. The call manager
 * pushes text back through updateCallStatus, updateCallTimer and refreshParticipantsGrid, which
 * may run on any thread. Other code can close the screen through the static
 * activeVoiceActivityInstance and forceFinishActivity; onDestroy undoes the wake lock, the polling
 * and the receiver.
 */
package com.evdedex;

import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public class VoiceCallActivity extends AppCompatActivity {
    private static final String TAG = "VoiceCallActivity";
    /**
     * Passed with the RECORD_AUDIO request in onCreate; no result handler is defined in this
     * class, so the screen is built whatever the user answers.
     */
    private static final int PERMISSION_REQUEST_CODE = 201;

    /**
     * Set in onCreate and again in onResume, and cleared in onDestroy, so forceFinishActivity acts
     * on the most recently created or resumed screen. It is read from other threads only inside a
     * main-looper post.
     */
    public static VoiceCallActivity activeVoiceActivityInstance = null;

    private String peerId;
    private String peerName;
    private String peerPhone;
    /**
     * Read from the "is_incoming" extra and false when that extra is absent. It picks the first
     * status text and, while the call is not yet active, whether the pick-up button is shown.
     */
    private boolean isIncoming;

    private TextView tvStatus;
    private TextView tvTimer;
    private ImageView btnPickUpCall;
    private ImageView btnAddParticipant;
    private ImageView btnAudioRoute;
    private ImageView btnMute;
    private ImageView btnHangUpCall;
    private GridLayout gridMultiParticipants;

    /**
     * Taken from P2PVoiceCallManager.getActiveCallInstance() in onCreate and never replaced;
     * onCreate closes the screen when it is null. The null checks in the click handlers still
     * cover that early-close path.
     */
    private P2PVoiceCallManager callManager;
    private android.os.PowerManager.WakeLock wakeLock;

    /**
     * Main-looper handler, so the watchdog's isFinishing and finishAndClose calls run on the UI
     * thread. onDestroy removes its pending callbacks.
     */
    private final Handler hangupWatchdogHandler = new Handler(Looper.getMainLooper());
    /**
     * Polls every 2000 ms. If the active manager reports the call ended, the screen closes and
     * polling stops. While a manager exists but the call has not ended, the runnable reposts
     * itself. If no active manager is left, polling stops without closing the screen.
     */
    private final Runnable hangupWatchdogRunnable = new Runnable() {
        @Override
        public void run() {
            P2PVoiceCallManager activeMgr = P2PVoiceCallManager.getActiveCallInstance();
            boolean callEnded = (activeMgr != null && activeMgr.isCallEnded());

            if (callEnded) {
                if (!isFinishing()) {
                    finishAndClose();
                }
            } else if (activeMgr != null) {
                hangupWatchdogHandler.postDelayed(this, 2000);
            }
        }
    };

    /**
     * Receives the app-local "CM_CALL_HANGUP" action and closes the screen. The close is posted to
     * the main looper, so it runs after onReceive has returned.
     */
    private final BroadcastReceiver hangupReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("CM_CALL_HANGUP".equals(intent.getAction())) {
                new Handler(Looper.getMainLooper()).post(() -> finishAndClose());
            }
        }
    };

    /**
     * Every close path goes through here: the hang-up button, back press, broadcast, watchdog and
     * forceFinishActivity. The isFinishing guard turns a second call into a no-op.
     * finishAndRemoveTask also drops the task from the recents list; if it throws, plain finish()
     * is tried and any further failure is ignored.
     */
    private void finishAndClose() {
        try {
            if (!isFinishing()) {
                finishAndRemoveTask();

                // Disable transition animations for immediate visual clearance
                overridePendingTransition(0, 0);
            }
        } catch (Exception ignored) {
            try {
                finish();
            } catch (Exception ignored2) {
            }
        }
    }

    /**
     * Callable from any thread. The static instance is read when the posted block runs, not when
     * this method is called, so a screen destroyed in between is skipped.
     */
    public static void forceFinishActivity() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (activeVoiceActivityInstance != null && !activeVoiceActivityInstance.isFinishing()) {
                activeVoiceActivityInstance.finishAndClose();
            }
        });
    }

    /**
     * Posted to the main looper so callers on network or audio threads can update the view.
     * tvStatus is still null if the screen closed in onCreate before buildUi, which is why it is
     * checked.
     */
    public void updateCallStatus(String status) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (tvStatus != null) {
                tvStatus.setText(status);
            }
        });
    }

    /**
     * Each timer tick also hides the pick-up button and shows the add-participant button. A
     * running timer is taken as proof that the call is connected, which matches what the pick-up
     * click handler does by hand.
     */
    public void updateCallTimer(String timeText) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (tvTimer != null) {
                tvTimer.setVisibility(View.VISIBLE);
                tvTimer.setText(timeText);
            }
            if (btnPickUpCall != null) {
                btnPickUpCall.setVisibility(View.GONE);
            }
            if (btnAddParticipant != null) {
                btnAddParticipant.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Rebuilds the grid from scratch on each call and shows it only when the manager lists more
     * than one participant. At most 8 tiles are drawn, in 2 columns for up to 4 tiles and 3
     * columns otherwise. For example, 5 participants give 3 columns with 3 tiles then 2, while 10
     * participants give only the first 8 tiles in 3 rows.
     */
    public void refreshParticipantsGrid() {
        runOnUiThread(() -> {
            if (callManager == null) return;
            ArrayList<HashMap<String, String>> partsList = callManager.getParticipantsList();
            if (partsList.size() > 1 && gridMultiParticipants != null) {
                gridMultiParticipants.setVisibility(View.VISIBLE);
                gridMultiParticipants.removeAllViews();
                float density = getResources().getDisplayMetrics().density;

                int limit = Math.min(partsList.size(), 8);
                if (limit <= 4) {
                    gridMultiParticipants.setColumnCount(2);
                } else {
                    gridMultiParticipants.setColumnCount(3);
                }

                for (int i = 0; i < limit; i++) {
                    HashMap<String, String> part = partsList.get(i);
                    LinearLayout pTile = new LinearLayout(this);
                    pTile.setOrientation(LinearLayout.VERTICAL);
                    pTile.setGravity(Gravity.CENTER);
                    // Sizes are dp values multiplied by screen density; at density 3.0 this
                    // padding is 18 px on each side.
                    pTile.setPadding((int)(6 * density), (int)(6 * density), (int)(6 * density), (int)(6 * density));

                    ImageView ivP = new ImageView(this);
                    int pS = (int)(44 * density);
                    ivP.setLayoutParams(new LinearLayout.LayoutParams(pS, pS));

                    // Avatars are looked up by the lowercased raw UUID from SecurityHelper.
                    // buildUi and the add-participant dialog use the same file name pattern,
                    // avatar_<uuid>.jpg, so one stored file serves all three places.
                    String partRawUuid = com.evdedex.SecurityHelper.getRawStaticUUID(part.get("id")).toLowerCase();
                    File pPhoto = new File(getFilesDir(), "avatar_" + partRawUuid + ".jpg");
                    // An empty file is skipped before decoding. BitmapFactory.decodeFile returns
                    // null for unreadable data, and both cases fall back to the system default
                    // icon.
                    if (pPhoto.exists() && pPhoto.length() > 0) {
                        Bitmap bmp = BitmapFactory.decodeFile(pPhoto.getAbsolutePath());
                        if (bmp != null) {
                            ivP.setImageBitmap(UIManager.getCircularBitmap(bmp));
                        } else {
                            ivP.setImageResource(android.R.drawable.sym_def_app_icon);
                        }
                    } else {
                        ivP.setImageResource(android.R.drawable.sym_def_app_icon);
                    }

                    // Green glowing outline ring around the participant avatar
                    ivP.setBackground(ThemeHelper.getDynamicGlowingBorder(this, Color.parseColor("#10B981")));
                    // The padding leaves a 2.5 dp gap so the glowing ring drawn as the background
                    // stays visible around the bitmap.
                    ivP.setPadding((int)(2.5f * density), (int)(2.5f * density), (int)(2.5f * density), (int)(2.5f * density));

                    pTile.addView(ivP);

                    TextView tvP = new TextView(this);
                    tvP.setText(part.get("name"));
                    tvP.setTextSize(10f);
                    tvP.setTextColor(Color.WHITE);
                    tvP.setSingleLine(true);
                    tvP.setTypeface(Typeface.DEFAULT_BOLD);
                    pTile.addView(tvP);

                    gridMultiParticipants.addView(pTile);
                }
            } else if (gridMultiParticipants != null) {
                gridMultiParticipants.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Lists the FRIEND contacts that are not blocked and not already in the call, and invites the
     * one tapped through the call manager. The cap check returns as soon as the manager's
     * participant list holds 7 or more entries, before any contacts are loaded.
     */
    private void showAddPeerToCallDialog() {
        if (callManager == null) return;
        ArrayList<HashMap<String, String>> currentParts = callManager.getParticipantsList();
        if (currentParts.size() >= 7) {
            GlassDialog.showTransientInfo(this, "Maximum 8 total participants reached in this call.");
            return;
        }

        LocalRepo repo = LocalRepo.getInstance(this);
        ArrayList<HashMap<String, String>> allContacts = repo.getAllContacts();
        if (allContacts == null || allContacts.isEmpty()) {
            GlassDialog.showTransientInfo(this, "No other peer friends available to add.");
            return;
        }

        Dialog d = new Dialog(this);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setCancelable(true);
        d.setCanceledOnTouchOutside(true);

        // Theme is read from the "ThemePrefs" preference "isDark", which defaults to the light
        // palette; buildUi reads it the same way.
        android.content.SharedPreferences prefs = getSharedPreferences("ThemePrefs", MODE_PRIVATE);
        boolean isDark = prefs.getBoolean("isDark", false);
        float density = getResources().getDisplayMetrics().density;

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding((int)(20 * density), (int)(22 * density), (int)(20 * density), (int)(22 * density));
        root.setBackground(AppPanels.getFlatGlass(this, isDark));

        TextView tvTitle = new TextView(this);
        tvTitle.setText("Add Participant to Call");
        tvTitle.setTextSize(17f);
        tvTitle.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        tvTitle.setTextColor(isDark ? Color.WHITE : Color.parseColor("#0F172A"));
        tvTitle.setGravity(Gravity.CENTER);
        root.addView(tvTitle);

        ArrayList<HashMap<String, String>> availableList = new ArrayList<>();
        // Holds the lowercased raw UUIDs of current participants, so a contact matches whatever
        // form of the id it is stored under.
        Set<String> existingIds = new java.util.HashSet<>();
        for (HashMap<String, String> p : currentParts) {
            existingIds.add(com.evdedex.SecurityHelper.getRawStaticUUID(p.get("id")).toLowerCase());
        }

        for (HashMap<String, String> friend : allContacts) {
            if (!"FRIEND".equals(friend.get("type"))) {
                continue;
            }
            String rawFId = com.evdedex.SecurityHelper.getRawStaticUUID(friend.get("id")).toLowerCase();
            // The blocked check is tried with both the raw UUID and the stored id, so a block
            // recorded in either form excludes the contact.
            if (repo.isPeerBlocked(rawFId) || repo.isPeerBlocked(friend.get("id"))) {
                continue;
            }
            if (existingIds.contains(rawFId)) {
                continue;
            }
            HashMap<String, String> item = new HashMap<>();
            item.put("id", friend.get("id"));
            // Contact names and phones are stored encrypted. They are decrypted once here, and
            // names are passed through sanitizeDisplayText before they reach a view; the id is
            // kept in its stored form for the invite.
            item.put("name", GroupManager.sanitizeDisplayText(com.evdedex.SecurityHelper.decrypt(friend.get("name"))));
            item.put("phone", com.evdedex.SecurityHelper.decrypt(friend.get("phone")));
            availableList.add(item);
        }

        if (availableList.isEmpty()) {
            TextView tvEmpty = new TextView(this);
            tvEmpty.setText("All eligible peer friends are already in this call.");
            tvEmpty.setPadding(0, 30, 0, 30);
            tvEmpty.setTextColor(Color.GRAY);
            root.addView(tvEmpty);
        } else {
            ListView lv = new ListView(this);
            lv.setDivider(null);
            lv.setDividerHeight(0);
            lv.setAdapter(new BaseAdapter() {
                @Override
                public int getCount() {
                    return availableList.size();
                }

                @Override
                public Object getItem(int i) {
                    return availableList.get(i);
                }

                @Override
                public long getItemId(int i) {
                    return i;
                }

                // Reuses the recycled row view when one is given. Each field is null-checked
                // because item_contact is shared layout and any of the three views may be missing.
                @Override
                public View getView(int pos, View v, ViewGroup p) {
                    if (v == null) {
                        v = getLayoutInflater().inflate(R.layout.item_contact, p, false);
                    }
                    HashMap<String, String> item = availableList.get(pos);
                    TextView tN = v.findViewById(R.id.tv_contact_name);
                    TextView tP = v.findViewById(R.id.tv_contact_phone);
                    ImageView ivAv = v.findViewById(R.id.iv_avatar);

                    if (tN != null) {
                        tN.setText(item.get("name"));
                        tN.setTextColor(isDark ? Color.WHITE : Color.parseColor("#0F172A"));
                    }
                    if (tP != null) {
                        tP.setText(item.get("phone"));
                        tP.setTextColor(ThemeHelper.getDialogBodyTextColor(isDark));
                    }

                    if (ivAv != null) {
                        String rawId = com.evdedex.SecurityHelper.getRawStaticUUID(item.get("id")).toLowerCase();
                        File fDest = new File(getFilesDir(), "avatar_" + rawId + ".jpg");
                        if (fDest.exists() && fDest.length() > 0) {
                            Bitmap bmp = BitmapFactory.decodeFile(fDest.getAbsolutePath());
                            if (bmp != null) {
                                ivAv.setImageBitmap(UIManager.getCircularBitmap(bmp));
                            } else {
                                ivAv.setImageResource(android.R.drawable.sym_def_app_icon);
                            }
                        } else {
                            ivAv.setImageResource(android.R.drawable.sym_def_app_icon);
                        }
                    }
                    return v;
                }
            });

            // The dialog is dismissed before the invite so it cannot be tapped twice. The stored
            // id, not the raw UUID, is passed to invitePeerToOngoingCall.
            lv.setOnItemClickListener((adapterView, view, pos, id) -> {
                HashMap<String, String> chosen = availableList.get(pos);
                d.dismiss();
                callManager.invitePeerToOngoingCall(chosen.get("id"), chosen.get("name"), chosen.get("phone"));
            });

            // The list is fixed at 200 dp tall and scrolls inside that height, so a long contact
            // list cannot stretch the dialog past the screen.
            root.addView(lv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)(200 * density)));
        }

        d.setContentView(root);
        if (d.getWindow() != null) {
            // A transparent window background lets the glass panel's own shape show. The width is
            // 85% of the screen, for example 918 px on a screen 1080 px wide.
            d.getWindow().setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT));
            android.util.DisplayMetrics dm = getResources().getDisplayMetrics();
            d.getWindow().setLayout((int)(dm.widthPixels * 0.85), android.view.WindowManager.LayoutParams.WRAP_CONTENT);
        }
        d.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Back presses are routed to handleBackPressed, so pressing back ends the call rather than
        // only leaving the screen.
        HelpFloatingButtonManager.register(getApplication());
        CustomKeyboardManager.closeActiveKeyboard();
        getOnBackPressedDispatcher().addCallback(this, new androidx.activity.OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                handleBackPressed();
            }
        });

        // Assigned before the early-close checks, so forceFinishActivity can reach this screen
        // even while onCreate is still running.
        activeVoiceActivityInstance = this;

        try {
            android.os.PowerManager powerManager = (android.os.PowerManager) getSystemService(Context.POWER_SERVICE);
            if (powerManager != null) {
                // FULL_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP turns the screen on for an incoming
                // call, and ON_AFTER_RELEASE keeps it lit briefly after release. The 10000 ms
                // timeout lets the lock lapse on its own; onDestroy releases it sooner if it is
                // still held. Any failure here is ignored and the call screen opens anyway.
                wakeLock = powerManager.newWakeLock(
                        android.os.PowerManager.ON_AFTER_RELEASE |
                                android.os.PowerManager.FULL_WAKE_LOCK |
                                android.os.PowerManager.ACQUIRE_CAUSES_WAKEUP, "EvdeDex::VoiceCallScreenWakeLock");
                wakeLock.acquire(10000);
            }
        } catch (Exception ignored) {
        }

        // API 27 and later use the activity methods; the window flags below are added on every
        // version so older devices still show the screen over the lock screen and keep it on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        }
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        // Portrait is forced, and the no-action-bar theme is applied before buildUi calls
        // setContentView so the built layout gets that theme.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setTheme(androidx.appcompat.R.style.Theme_AppCompat_NoActionBar);

        Intent intent = getIntent();
        if (intent != null) {
            peerId = intent.getStringExtra("call_peer_id");
            peerName = intent.getStringExtra("call_peer_name");
            peerPhone = intent.getStringExtra("call_peer_phone");
            isIncoming = intent.getBooleanExtra("is_incoming", false);
        }

        callManager = P2PVoiceCallManager.getActiveCallInstance();
        // Without a peer id or an active call manager there is nothing to show. The screen closes
        // before the receiver, permission request, UI and watchdog are set up, so onDestroy's
        // unregister relies on its try/catch.
        if (peerId == null || callManager == null) {
            finishAndClose();
            return;
        }

        IntentFilter filter = new IntentFilter("CM_CALL_HANGUP");
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from inside the app; the priority
        // only affects ordered broadcasts.
        filter.setPriority(1000);
        ContextCompat.registerReceiver(this, hangupReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, PERMISSION_REQUEST_CODE);
        }

        // The UI is built before the proximity sensor is registered and the watchdog is started,
        // so the views exist before either can touch them. The first watchdog check runs 2 s after
        // creation.
        buildUi();
        callManager.registerProximitySensor();
        hangupWatchdogHandler.postDelayed(hangupWatchdogRunnable, 2000);
    }

    /**
     * Lays out a black root holding a centred glass card that is 90% of the screen wide and 80%
     * tall. The card stacks avatar, name, phone, status, timer, participant grid, a spacer and a
     * row of buttons. On a 1080 by 2400 screen the card is 972 by 1920 px and the avatar is 345 px
     * square.
     */
    private void buildUi() {
        android.content.SharedPreferences prefs = getSharedPreferences("ThemePrefs", MODE_PRIVATE);
        boolean isDark = prefs.getBoolean("isDark", false);
        float density = getResources().getDisplayMetrics().density;
        android.util.DisplayMetrics dm = getResources().getDisplayMetrics();
        final int screenW = dm.widthPixels;
        final int screenH = dm.heightPixels;

        final int detectedNavBarBottom = CustomKeyboardManager.getBottomNavigationInset(this);

        RelativeLayout root = new RelativeLayout(this);
        root.setBackgroundColor(Color.BLACK);
        // The initial bottom padding uses the keyboard manager's inset estimate until the insets
        // listener below supplies real values.
        root.setPadding(0, 0, 0, detectedNavBarBottom);

        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        card.setBackground(AppPanels.getFlatGlass(this, isDark));
        card.setPadding((int) (20 * density), (int) (25 * density), (int) (20 * density), (int) (25 * density));

        RelativeLayout.LayoutParams cardLp = new RelativeLayout.LayoutParams((int) (screenW * 0.9), (int) (screenH * 0.8));
        cardLp.addRule(RelativeLayout.CENTER_IN_PARENT);
        card.setLayoutParams(cardLp);

        int imageWidth = (int) (screenW * 0.32);
        int avatarSize = imageWidth;

        ImageView ivAvatar = new ImageView(this);
        LinearLayout.LayoutParams avatarParams = new LinearLayout.LayoutParams(avatarSize, avatarSize);
        avatarParams.bottomMargin = (int) (10 * density);
        ivAvatar.setLayoutParams(avatarParams);
        ivAvatar.setBackground(AppPanels.getGlowingProfileBorder(this));
        int pad = (int) (4 * density);
        ivAvatar.setPadding(pad, pad, pad, pad);

        // A peer id starting with "GRP_" in any letter case marks a group call. Its avatar comes
        // from the group record's avatar_path, with a group default icon as fallback.
        boolean isGroupCall = (peerId != null && peerId.toUpperCase().startsWith("GRP_"));
        if (isGroupCall) {
            com.evdedex.LocalRepo repo2 = com.evdedex.LocalRepo.getInstance(this);
            java.util.HashMap<String, String> gData = repo2.getGroupById(peerId);
            String gPath = (gData != null) ? gData.get("avatar_path") : null;
            java.io.File gFile = (gPath != null && !gPath.isEmpty()) ? new java.io.File(gPath) : null;
            if (gFile != null && gFile.exists() && gFile.length() > 0) {
                Bitmap bmp = BitmapFactory.decodeFile(gFile.getAbsolutePath());
                if (bmp != null) {
                    ivAvatar.setImageBitmap(UIManager.getCircularBitmap(bmp));
                } else {
                    ivAvatar.setImageResource(R.drawable.ic_group_default_avatar);
                }
            } else {
                ivAvatar.setImageResource(R.drawable.ic_group_default_avatar);
            }
        } else {
            String rawPeerId = com.evdedex.SecurityHelper.getRawStaticUUID(peerId).toLowerCase();
            File dest = new File(getFilesDir(), "avatar_" + rawPeerId + ".jpg");
            if (dest.exists() && dest.length() > 0) {
                Bitmap bmp = BitmapFactory.decodeFile(dest.getAbsolutePath());
                if (bmp != null) {
                    ivAvatar.setImageBitmap(UIManager.getCircularBitmap(bmp));
                } else {
                    ivAvatar.setImageResource(android.R.drawable.sym_def_app_icon);
                }
            } else {
                ivAvatar.setImageResource(android.R.drawable.sym_def_app_icon);
            }
        }
        card.addView(ivAvatar);

        TextView tvName = new TextView(this);
        tvName.setText(GroupManager.sanitizeDisplayText(peerName));
        tvName.setTextSize(19f);
        tvName.setTextColor(isDark ? Color.WHITE : Color.parseColor("#0F172A"));
        tvName.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        tvName.setGravity(Gravity.CENTER);
        card.addView(tvName);

        TextView tvPhone = new TextView(this);
        tvPhone.setText(peerPhone);
        tvPhone.setTextSize(13f);
        tvPhone.setTextColor(ThemeHelper.getDialogBodyTextColor(isDark));
        tvPhone.setGravity(Gravity.CENTER);
        card.addView(tvPhone);

        tvStatus = new TextView(this);
        tvStatus.setText(isIncoming ? "Incoming Voice Call..." : "Calling...");
        tvStatus.setTextSize(12f);
        tvStatus.setTextColor(Color.parseColor("#00D2C4"));
        tvStatus.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams statusP = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        statusP.topMargin = (int) (6 * density);
        card.addView(tvStatus, statusP);

        tvTimer = new TextView(this);
        tvTimer.setText("00:00");
        tvTimer.setTextSize(14f);
        tvTimer.setTypeface(Typeface.DEFAULT_BOLD);
        tvTimer.setTextColor(isDark ? Color.WHITE : Color.parseColor("#1F2937"));
        tvTimer.setGravity(Gravity.CENTER);
        // The timer starts visible only when the manager already reports an active call, as when
        // the screen is reopened mid-call; otherwise updateCallTimer reveals it later.
        tvTimer.setVisibility((callManager != null && callManager.isCallActive()) ? View.VISIBLE : View.GONE);
        card.addView(tvTimer);

        gridMultiParticipants = new GridLayout(this);
        gridMultiParticipants.setVisibility(View.GONE);
        LinearLayout.LayoutParams gridP = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        gridP.setMargins(0, (int)(8 * density), 0, (int)(8 * density));
        gridMultiParticipants.setLayoutParams(gridP);
        card.addView(gridMultiParticipants);

        // Spacer that absorbs the remaining card height
        View spacer = new View(this);
        // A zero height with weight 1 makes the spacer take up all leftover card height, which
        // pins the button row to the bottom of the card.
        card.addView(spacer, new LinearLayout.LayoutParams(1, 0, 1.0f));

        LinearLayout btnRow = new LinearLayout(this);
        btnRow.setOrientation(LinearLayout.HORIZONTAL);
        btnRow.setGravity(Gravity.CENTER);

        int mainButtonSize = (int) (58 * density);
        int circleTogglesSize = (int) (42 * density);

        btnAudioRoute = new ImageView(this);
        // Route state 0 is used when there is no manager. The icon for any state comes from the
        // manager's getCustomAudioRouteIcon.
        int currentRouteState = (callManager != null) ? callManager.getAudioRouteState() : 0;
        btnAudioRoute.setImageDrawable(P2PVoiceCallManager.getCustomAudioRouteIcon(this, currentRouteState));
        btnAudioRoute.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        btnAudioRoute.setBackground(ThemeHelper.get3DBlueCircleDrawable(this, isDark));
        LinearLayout.LayoutParams routeLp = new LinearLayout.LayoutParams(circleTogglesSize, circleTogglesSize);
        routeLp.rightMargin = (int) (6 * density);
        btnAudioRoute.setLayoutParams(routeLp);
        btnRow.addView(btnAudioRoute);

        btnAddParticipant = new ImageView(this);
        btnAddParticipant.setImageResource(android.R.drawable.ic_menu_add);
        btnAddParticipant.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        btnAddParticipant.setBackground(ThemeHelper.get3DBlueCircleDrawable(this, isDark));
        LinearLayout.LayoutParams addLp = new LinearLayout.LayoutParams(circleTogglesSize, circleTogglesSize);
        addLp.rightMargin = (int) (6 * density);
        btnAddParticipant.setLayoutParams(addLp);
        btnAddParticipant.setVisibility((callManager != null && callManager.isCallActive()) ? View.VISIBLE : View.GONE);
        btnAddParticipant.setOnClickListener(v -> showAddPeerToCallDialog());
        btnRow.addView(btnAddParticipant);

        btnPickUpCall = new ImageView(this);
        btnPickUpCall.setImageDrawable(P2PVoiceCallManager.getCustomPickUpPhoneIcon(this));
        btnPickUpCall.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        btnPickUpCall.setBackground(P2PVoiceCallManager.get3DGreenPickUpButtonDrawable(this));
        LinearLayout.LayoutParams pickLp = new LinearLayout.LayoutParams(mainButtonSize, mainButtonSize);
        pickLp.rightMargin = (int) (6 * density);
        btnPickUpCall.setLayoutParams(pickLp);
        // The pick-up button shows only for an incoming call that has not yet been accepted;
        // outgoing or already connected calls never see it.
        btnPickUpCall.setVisibility((isIncoming && callManager != null && !callManager.isCallActive()) ? View.VISIBLE : View.GONE);
        btnRow.addView(btnPickUpCall);

        btnHangUpCall = new ImageView(this);
        btnHangUpCall.setImageDrawable(P2PVoiceCallManager.getCustomHangUpPhoneIcon(this));
        btnHangUpCall.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        android.graphics.drawable.GradientDrawable gdRed = new android.graphics.drawable.GradientDrawable();
        gdRed.setShape(android.graphics.drawable.GradientDrawable.OVAL);
        gdRed.setColor(Color.parseColor("#EF4444"));
        btnHangUpCall.setBackground(gdRed);
        LinearLayout.LayoutParams hangLp = new LinearLayout.LayoutParams(mainButtonSize, mainButtonSize);
        hangLp.rightMargin = (int) (6 * density);
        btnHangUpCall.setLayoutParams(hangLp);
        btnRow.addView(btnHangUpCall);

        btnMute = new ImageView(this);
        btnMute.setImageDrawable(P2PVoiceCallManager.getCustomMicIcon(this, callManager != null && callManager.isMuted()));
        btnMute.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        btnMute.setBackground(ThemeHelper.get3DBlueCircleDrawable(this, isDark));
        LinearLayout.LayoutParams muteLp = new LinearLayout.LayoutParams(circleTogglesSize, circleTogglesSize);
        btnMute.setLayoutParams(muteLp);
        btnRow.addView(btnMute);

        card.addView(btnRow);

        // After each cycle the icon is refreshed from the manager's reported state rather than
        // tracked here, so the button follows any route the manager chooses.
        btnAudioRoute.setOnClickListener(v -> {
            if (callManager != null) {
                callManager.cycleAudioRoute();
                int newRouteState = callManager.getAudioRouteState();
                btnAudioRoute.setImageDrawable(P2PVoiceCallManager.getCustomAudioRouteIcon(this, newRouteState));
            }
        });
        btnMute.setOnClickListener(v -> {
            if (callManager != null) {
                callManager.toggleMute();
                btnMute.setImageDrawable(P2PVoiceCallManager.getCustomMicIcon(this, callManager.isMuted()));
            }
        });
        // The screen is closed before the call is cleaned up, so the UI goes away at once whatever
        // the cleanup does. The isFinishing guard means a later hangup broadcast or watchdog close
        // does nothing.
        btnHangUpCall.setOnClickListener(v -> {
            finishAndClose();
            if (callManager != null) {
                callManager.endCallAndCleanup("Call ended.", true);
            }
        });
        btnPickUpCall.setOnClickListener(v -> {
            if (callManager != null) {
                // Accepting swaps the pick-up button for the add-participant button straight away
                // instead of waiting for the first timer tick.
                callManager.acceptIncomingCall();
                btnPickUpCall.setVisibility(View.GONE);
                if (btnAddParticipant != null) {
                    btnAddParticipant.setVisibility(View.VISIBLE);
                }
            }
        });

        root.addView(card);
        setContentView(root);

        // Bottom padding becomes the largest of the estimated inset, the navigation bar inset and
        // the gesture inset. For example, 0, 48 and 66 px give 66 px, which keeps the buttons
        // clear of the gesture area.
        androidx.core.view.ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            int rawNavBottom = insets.getInsets(androidx.core.view.WindowInsetsCompat.Type.navigationBars()).bottom;
            int rawGestureBottom = insets.getInsets(androidx.core.view.WindowInsetsCompat.Type.systemGestures()).bottom;
            int safeBottomInset = Math.max(detectedNavBarBottom, Math.max(rawNavBottom, rawGestureBottom));
            v.setPadding(0, 0, 0, safeBottomInset);
            return insets;
        });
        // Requests a fresh inset pass so the listener runs for the view just set as content.
        androidx.core.view.ViewCompat.requestApplyInsets(root);
    }

    /**
     * Same steps and order as the hang-up button, so a back press always ends the call.
     */
    private void handleBackPressed() {
        finishAndClose();
        if (callManager != null) {
            callManager.endCallAndCleanup("Call ended.", true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-claims the static reference on resume, so forceFinishActivity targets the screen in
        // front when a newer one was created and later destroyed.
        activeVoiceActivityInstance = this;
    }

    @Override
    protected void onDestroy() {
        // The timed lock may already have expired, so isHeld is checked before release and any
        // release failure is ignored.
        if (wakeLock != null && wakeLock.isHeld()) {
            try {
                wakeLock.release();
            } catch (Exception ignored) {
            }
        }
        activeVoiceActivityInstance = null;
        // Stops polling before unregistering, so no pending watchdog run can act on a destroyed
        // screen. The unregister is wrapped because the receiver is never registered when onCreate
        // closed early.
        hangupWatchdogHandler.removeCallbacks(hangupWatchdogRunnable);
        try {
            unregisterReceiver(hangupReceiver);
        } catch (Exception ignored) {
        }
        super.onDestroy();
    }
}
