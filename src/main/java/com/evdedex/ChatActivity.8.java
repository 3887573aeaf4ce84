package com.evdedex;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.HashMap;

// Chat activity for one-on-one and group messaging.
public class ChatActivity extends AppCompatActivity {

    public String targetId, targetName;
    private EditText etInput;
    private int lastInputLineCount = 1;
    private LocalRepo localRepo;
    private String myDeviceId;

    private ImageView ivMyProfile, ivTargetProfile;

    private final java.util.concurrent.ExecutorService headerExecutor = java.util.concurrent.Executors.newSingleThreadExecutor();

    private boolean isPeerCurrentlyTyping = false;

    private ImageView ivHeaderSticky = null;

    private ImageView ivHeaderEncryptionIndicator = null;

    /**
     * Looks up the indicator on first use and keeps it. Returns quietly if the layout has no such
     * view, and any error is swallowed so the header still renders.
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
            // mutate() gives this view its own drawable state, so later changes to it do not leak
            // into other users of the same resource.
            if (icon != null) icon = icon.mutate();
            ivHeaderEncryptionIndicator.setImageDrawable(icon);
            ivHeaderEncryptionIndicator.setVisibility(View.VISIBLE);
            ivHeaderEncryptionIndicator.bringToFront();
        } catch (Throwable ignored) {}
    }

    public void reloadHeader() {
        // Repository and file work runs on this single-thread executor, and only view changes are
        // posted to the UI thread. With one thread, reloads finish in submit order, so a later
        // reload's UI pass is posted after an earlier one's.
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
                    // The stored group name replaces targetName only when it is non-empty.
                    if (groupInfo.get("name") != null && !groupInfo.get("name").isEmpty()) {
                        resolvedGroupName = groupInfo.get("name");
                    }
                    desc = groupInfo.get("description");
                    avatarPath = groupInfo.get("avatar_path");
                    createdAt = groupInfo.get("created_at");
                }
            }

            // The lambdas below need effectively final copies of these values.
            final String fResolvedGroupName = resolvedGroupName;
            final String fDesc = desc;
            final String fCreatedAt = createdAt;
            final boolean finalIsBlocked = isBlocked;
            // Groups count as end-to-end active when a local sender key exists. One-on-one chats
            // count as active when the Signal session can be used for this target.
            final boolean doubleRatchetActive = isGroup
                    ? GroupSenderKeyManager.hasActiveLocalKey(getApplicationContext(), targetId)
                    : SignalProtocolManager.canUseSignalForChat(getApplicationContext(), targetId, "");

            Bitmap targetAvatarBmp = null;
            if (isGroup) {
                File gFile = (avatarPath != null && !avatarPath.isEmpty()) ? new File(avatarPath) : null;
                if (gFile != null && gFile.exists() && gFile.length() > 0) {
                    // The file's modification time is part of the cache key, so a replaced avatar
                    // gets a new key and no stale bitmap is returned.
                    targetAvatarBmp = UIManager.getCachedCircularAvatar("group_" + targetId + "_" + gFile.lastModified(), gFile);
                }
            } else {
                // The id is lowercased so the avatar file name matches regardless of the id's
                // case.
                String rawTargetId = getRawStaticUUID(targetId).toLowerCase();
                File targetFile = new File(getFilesDir(), "avatar_" + rawTargetId + ".jpg");
                if (targetFile.exists() && targetFile.length() > 0) {
                    targetAvatarBmp = UIManager.getCachedCircularAvatar("avatar_" + rawTargetId + "_" + targetFile.lastModified(), targetFile);
                } else {
                    // Without a usable local file, this pass shows the default avatar while the
                    // download runs. A later reload picks up the saved file.
                    AppPanels.downloadAvatar(this, targetId, null);
                }
            }
            final Bitmap fTargetAvatarBmp = targetAvatarBmp;
            // Groups are treated as online (1), so no presence lookup is made for them.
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

                // The sticky icon is looked up again on every reload. Its visibility must be set
                // before the mute badge placement below, which reads it.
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
                    // While the peer is typing, the current border is left in place rather than
                    // replaced by the status border.
                    if (!isPeerCurrentlyTyping) {
                        int colorVal = isGroup ? android.graphics.Color.parseColor("#005BDB") : 
                                       isBlocked ? android.graphics.Color.parseColor("#EF4444") : 
                                       isTargetOnline == 1 ? android.graphics.Color.parseColor("#10B981") : android.graphics.Color.parseColor("#4B5563");
                        ivTargetProfile.setBackground(ThemeHelper.getDynamicGlowingBorder(this, colorVal));
                    }
                    // This converts 3.5dp to pixels with truncation, e.g. a density of 2.75 gives
                    // 9.625, which becomes 9 px.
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

                // This is raised again after the avatar's bringToFront so the indicator stays
                // drawn above the avatar.
                if (ivHeaderEncryptionIndicator != null) {
                    ivHeaderEncryptionIndicator.bringToFront();
                }

                ImageView ivHeaderMute = findViewById(R.id.iv_header_mute_badge);
                if (ivHeaderMute != null) {
                    boolean muted = localRepo.isMuted(targetId);
                    ivHeaderMute.setVisibility(muted ? View.VISIBLE : View.GONE);
                    ivHeaderMute.setColorFilter(android.graphics.Color.parseColor("#EF4444"));
                    ivHeaderMute.setOnClickListener(v -> {
                        // Mute state is read again at click time, so a change made elsewhere since
                        // binding is respected.
                        if (localRepo.isMuted(targetId)) {
                            // A mute-until time of 0 clears the mute.
                            localRepo.setMuteUntil(targetId, 0L);
                            ivHeaderMute.setVisibility(View.GONE);
                            GlassDialog.showTransientInfo(this, "Notifications unmuted.");
                            try {
                                Intent ui = new Intent("CM_CONTACTS_UPDATE");
                                // Restricting the broadcast to this package keeps it inside the
                                // app. A failure to send never blocks the toggle.
                                ui.setPackage(getPackageName());
                                sendBroadcast(ui);
                            } catch (Throwable ignored) {}
                        } else {
                            PeerDialogs.showMuteDurationDialog(this, isDark, density, (durationMs, label) -> {
                                // This stores an absolute expiry: the current time plus the chosen
                                // duration.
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
                    if (callsHeader != null) {
                        // The badge is detached first so repeated reloads can re-add it to this
                        // row without duplicating it.
                        callsHeader.removeView(ivHeaderMute);
                        boolean stickyVisible = ivHeaderSticky != null && ivHeaderSticky.getVisibility() == View.VISIBLE;
                        int insertIndex;
                        if (stickyVisible) {
                            // Indices are read after the removal, so they reflect the current
                            // children. If the anchor view is not found, the badge goes to
                            // position 0.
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
                        // A description of "..." is treated the same as no description.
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
                            // A status of "0", a blank value, or a value starting with "[" is not
                            // treated as a timestamp and shows Offline.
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

    public void updateMyProfileImage() {
        headerExecutor.submit(() -> {
            // profile.png is preferred, and profile.jpg is used only when the png is absent.
            File myFile = new File(getFilesDir(), "profile.png"); if (!myFile.exists()) myFile = new File(getFilesDir(), "profile.jpg");
            // The cache key carries the file's modification time, so an updated profile picture is
            // not served from the old cache entry.
            Bitmap bmp = null; if (myFile.exists() && myFile.length() > 0) { String cacheKey = "my_profile_chat_" + myFile.lastModified(); bmp = UIManager.getCachedCircularAvatar(cacheKey, myFile); }
            final Bitmap finalBmp = bmp;
            // With no usable file, the platform default icon is shown.
            runOnUiThread(() -> { if (ivMyProfile != null) { if (finalBmp != null) { ivMyProfile.setImageBitmap(finalBmp); } else { ivMyProfile.setImageResource(android.R.drawable.sym_def_app_icon); } ivMyProfile.postInvalidate(); } });
        });
    }

    private void showGroupCallParticipantSelectionDialog(boolean isVideo) {
        ChatActionMenuHelper.showGroupCallParticipantSelectionDialog(this, localRepo, targetId, targetName, myDeviceId, isVideo);
    }

    private void applyDynamicInputBackground(int lineCount) {
        // The line count is recorded before the background is applied, so later checks can compare
        // against it.
        lastInputLineCount = lineCount;
        ChatMediaMenuManager.applyDynamicInputBackground(etInput, this, lineCount);
    }
}
