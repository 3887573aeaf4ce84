/*
 * Builds the app's peer-related dialogs in code at runtime, with no XML layout for any dialog
 * body. There are a peer profile card with block, mute and storage controls, a mute-duration
 * picker, a searchable chat-partner picker, an accept/reject card for incoming connection
 * requests, and a card showing a peer's muse status. Each dialog reads the "isDark" flag from the
 * "ThemePrefs" preferences when it opens. Block, mute and contact changes go through the LocalRepo
 * instance, and several actions then send a package-restricted "CM_CONTACTS_UPDATE" broadcast.
 * Peer avatars are read from "avatar_<lowercased raw UUID>.jpg" in the app files directory, and
 * AppPanels.downloadAvatar is asked to fetch any that are missing. The four sound-related methods
 * only forward to SoundDialogHelper.
 */
package com.evdedex;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;

/**
 * Facade/Orchestrator for Peer-related dialogs.
 */
public class PeerDialogs {

    /**
     * This and the next three sound methods pass their arguments unchanged to SoundDialogHelper
     * and add no logic, so any change in behaviour belongs in that helper.
     */
    public static Drawable getMusicNoteVectorDrawable(Context ctx, int color) {
        return SoundDialogHelper.getMusicNoteVectorDrawable(ctx, color);
    }

    public static void showNotificationSoundDialog(AppCompatActivity activity, boolean isDark) {
        SoundDialogHelper.showNotificationSoundDialog(activity, isDark);
    }

    public static void showSoundSelectionDialog(AppCompatActivity activity, String soundTypeKey, String prefCustomUri, String prefCustomTitle, String defaultResName, String defaultTitle, String notifTitle, int toneType, boolean isDarkTheme, boolean playWebAsset) {
        SoundDialogHelper.showSoundSelectionDialog(activity, soundTypeKey, prefCustomUri, prefCustomTitle, defaultResName, defaultTitle, notifTitle, toneType, isDarkTheme, playWebAsset);
    }

    public static void openMp3FilePicker(AppCompatActivity activity, String soundTypeKey, boolean isDarkTheme) {
        SoundDialogHelper.openMp3FilePicker(activity, soundTypeKey, isDarkTheme);
    }

    /**
     * This convenience overload passes false for showStorageButton, so the profile card it opens
     * never shows the storage shortcut beside the mute button.
     */
    public static void showPeerDetailDialog(final AppCompatActivity activity, final String friendId, final String friendName, final String friendPhone, final String rawFriendId) {
        showPeerDetailDialog(activity, friendId, friendName, friendPhone, rawFriendId, false);
    }

    /**
     * Builds and shows the profile card in one pass. It decides once whether the card is the
     * user's own profile or another peer's, and whether that peer is blocked. It lays out the
     * avatar, mute info, name, phone and status line, adds buttons for the chosen branch, and for
     * peers overlays the mute and optional storage buttons on the top-right corner. The dialog
     * can't be cancelled by back or outside taps, so only its buttons close it.
     */
    public static void showPeerDetailDialog(final AppCompatActivity activity, final String friendId, final String friendName, final String friendPhone, final String rawFriendId, final boolean showStorageButton) {
        // Returns silently when there is no activity or it is finishing, because a dialog needs a
        // live activity window to attach to.
        if (activity == null) return;
        if (activity.isFinishing()) return;
        final Dialog d = new Dialog(activity);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setCancelable(false);
        d.setCanceledOnTouchOutside(false);
        
        // The theme flag defaults to light when the preference was never written, and every dialog
        // in this class reads it the same way.
        final SharedPreferences prefs = activity.getSharedPreferences("ThemePrefs", Context.MODE_PRIVATE);
        final boolean isDark = prefs.getBoolean("isDark", false);
        
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        int screenWidth = metrics.widthPixels;
        
        // The avatar is a square two thirds of the screen width and the dialog uses 88% of it,
        // both truncated to whole pixels; for example a 1080 px screen gives a 720 px avatar and a
        // 950 px dialog.
        int avatarSizeNool = (int) (screenWidth * (2.0 / 3.0));
        int dialogWidth = (int) (screenWidth * 0.88);
        
        // A RelativeLayout root is used so the mute and storage buttons can be pinned to the
        // top-right corner above the scrolling card content.
        RelativeLayout rootLayout = new RelativeLayout(activity);
        ViewGroup.LayoutParams rootParams = new ViewGroup.LayoutParams(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        rootLayout.setLayoutParams(rootParams);
        
        ScrollView scrollView = new ScrollView(activity);
        RelativeLayout.LayoutParams scrollParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        scrollView.setLayoutParams(scrollParams);
        scrollView.setVerticalScrollBarEnabled(false);
        
        LinearLayout container = new LinearLayout(activity);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setGravity(Gravity.CENTER_HORIZONTAL);
        container.setBackground(AppPanels.getFlatGlass(activity, isDark));
        // Padding values are given in dp and multiplied by density; at density 2.75, 20 dp becomes
        // 55 px and 25 dp becomes 68 px.
        container.setPadding((int)(20 * metrics.density), (int)(25 * metrics.density), (int)(20 * metrics.density), (int)(25 * metrics.density));
        
        scrollView.addView(container);
        rootLayout.addView(scrollView);
        
        // The device ID can be null; the own-profile test and the presence request below both
        // guard against that.
        String myId = DeviceHelper.getDeviceID(activity);

        // The card counts as the user's own profile when rawFriendId is the literal "profile", or
        // when the device ID equals friendId's raw static UUID, ignoring case. This flag picks the
        // avatar source, the status line and the button set.
        final boolean isOwnProfile = "profile".equals(rawFriendId) || (myId != null && myId.equalsIgnoreCase(SecurityHelper.getRawStaticUUID(friendId)));
        final LocalRepo repo = LocalRepo.getInstance(activity);
        // The blocked state is looked up once, and the own profile never counts as blocked.
        // Because the card does not rebuild itself, both block actions dismiss it instead of
        // updating it.
        final boolean isBlocked = !isOwnProfile && repo.isPeerBlocked(friendId);
        
        final ImageView ivAvatar = new ImageView(container.getContext());
        LinearLayout.LayoutParams imgParams = new LinearLayout.LayoutParams(avatarSizeNool, avatarSizeNool);
        imgParams.bottomMargin = (int)(20 * metrics.density);
        ivAvatar.setLayoutParams(imgParams);
        
        int ringColor = isBlocked ? Color.parseColor("#EF4444") : Color.parseColor("#00D2C4"); // Red when blocked, Cyan otherwise
        ivAvatar.setBackground(ThemeHelper.getDynamicGlowingBorder(activity, ringColor));
        // The 4.5 dp padding insets the picture inside the glowing ring background, so the ring
        // stays visible around the circle.
        int padTh = (int)(4.5f * metrics.density);
        ivAvatar.setPadding(padTh, padTh, padTh, padTh);
        
        // The own profile prefers profile.jpg and falls back to profile.png only when the jpg is
        // missing or empty. The png is not checked here; the display runnable handles a missing
        // file.
        final File displayFile;
        if (isOwnProfile) {
            File internalFile = new File(activity.getFilesDir(), "profile.jpg");
            if (!internalFile.exists() || internalFile.length() == 0) {
                internalFile = new File(activity.getFilesDir(), "profile.png");
            }
            displayFile = internalFile;
        } else {
            // Peer avatars are cached under the lowercased raw UUID of rawFriendId, the same
            // naming used by the chat-partner list and the request dialogs, so all of them share
            // one cached file per peer.
            String cleanTargetUUID = SecurityHelper.getRawStaticUUID(rawFriendId).toLowerCase();
            displayFile = new File(activity.getFilesDir(), "avatar_" + cleanTargetUUID + ".jpg");
        }
        
        // The avatar drawable is chosen in this order: a non-empty file that decodes becomes a
        // circular bitmap, and a file that fails to decode falls back to the default app icon. A
        // missing or empty file also shows the icon, and for peers (never the own profile) a
        // download is started that is handed ivAvatar to fill.
        Runnable handleUpdateAvatarDisplay = () -> {
            android.graphics.drawable.Drawable baseDrawable;
            if (displayFile.exists() && displayFile.length() > 0) {
                Bitmap bmp = BitmapFactory.decodeFile(displayFile.getAbsolutePath());
                if (bmp != null) {
                    baseDrawable = new BitmapDrawable(activity.getResources(), UIManager.getCircularBitmap(bmp));
                } else {
                    baseDrawable = AppCompatResources.getDrawable(activity, android.R.drawable.sym_def_app_icon);
                }
            } else {
                baseDrawable = AppCompatResources.getDrawable(activity, android.R.drawable.sym_def_app_icon);
                if (!isOwnProfile) {
                    AppPanels.downloadAvatar(activity, friendId, ivAvatar);
                }
            }
            ivAvatar.setImageDrawable(baseDrawable);
        };
        // The runnable runs once, synchronously, before the avatar view is added to the card.
        handleUpdateAvatarDisplay.run();
        container.addView(ivAvatar);
        
        // The mute line starts hidden and sits between the avatar and the name; only
        // refreshMuteBtn shows it or fills its text.
        final TextView tvMuteInfo = new TextView(container.getContext());
        tvMuteInfo.setTextSize(13);
        tvMuteInfo.setTextColor(Color.parseColor("#EF4444"));
        tvMuteInfo.setGravity(Gravity.CENTER);
        tvMuteInfo.setVisibility(android.view.View.GONE);
        LinearLayout.LayoutParams muteInfoParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        muteInfoParams.bottomMargin = (int)(4 * metrics.density);
        container.addView(tvMuteInfo, muteInfoParams);

        TextView tvNameInside = new TextView(container.getContext());
        tvNameInside.setText(friendName);
        tvNameInside.setTextSize(18);
        // Blocked state wins over theme, so a blocked peer's name is red in both light and dark
        // mode.
        int premiumDynamicColor = isBlocked ? Color.parseColor("#EF4444") : (isDark ? Color.WHITE : Color.parseColor("#0F172A"));
        tvNameInside.setTextColor(premiumDynamicColor);
        tvNameInside.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        tvNameInside.setGravity(Gravity.CENTER);
        container.addView(tvNameInside);
        
        TextView tvPhone = new TextView(container.getContext());
        // Blocked peers get " (Blocked)" appended to the phone text, and the line turns red to
        // match the name.
        tvPhone.setText(isBlocked ? friendPhone + " (Blocked)" : friendPhone);
        tvPhone.setTextSize(14);
        tvPhone.setTextColor(isBlocked ? Color.parseColor("#EF4444") : ThemeHelper.getDialogBodyTextColor(isDark));
        tvPhone.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams phoneParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // These margins of 10 and 20 are raw pixels, unlike the density-scaled margins elsewhere
        // in the card.
        phoneParams.topMargin = 10;
        container.addView(tvPhone, phoneParams);

        final TextView tvLastSeen = new TextView(container.getContext());
        tvLastSeen.setTextSize(13);
        tvLastSeen.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams lsParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lsParams.topMargin = 10;
        lsParams.bottomMargin = 20;
        container.addView(tvLastSeen, lsParams);

        // The status line has three cases: a fixed label for the own profile, a red blocked label,
        // or a presence lookup for any other peer.
        if (isOwnProfile) {
            tvLastSeen.setText("My Vault Profile");
            tvLastSeen.setTextColor(isDark ? Color.CYAN : Color.BLUE);
        } else {
            if (isBlocked) {
                tvLastSeen.setText("Status: Blocked");
                tvLastSeen.setTextColor(Color.parseColor("#EF4444"));
            } else {
                // The "Loading..." text is a placeholder that the network callback below replaces
                // with either a date or "Offline".
                tvLastSeen.setText("Last seen: Loading...");
                tvLastSeen.setTextColor(ThemeHelper.getDialogBodyTextColor(isDark));
            
                // When the device ID is null, an empty string is sent as dev_id and is also used
                // to sign the form.
                String myIdPres = myId != null ? SecurityHelper.getRawStaticUUID(myId) : "";
                String peerIdPres = SecurityHelper.getRawStaticUUID(friendId);
                
                // SecurityHelper builds the signed form keyed on the user's own raw ID; dev_id and
                // peer_id are then added as plain form fields.
                RequestBody presBody = SecurityHelper.getSignedFormBodyBuilder(activity, myIdPres)
                        .add("dev_id", myIdPres)
                        .add("peer_id", peerIdPres)
                        .build();
                        
                Request presReq = new Request.Builder()
                        .url("https://api.example/p2pchat/get_peer_presence.php")
                        .post(presBody)
                        .build();
        
                // The call is queued asynchronously, so both callbacks run off the main thread,
                // and every text change is posted back with runOnUiThread.
                NetworkHelper.getSecureOkHttpClient().newCall(presReq).enqueue(new okhttp3.Callback() {
                    @Override
                    public void onFailure(okhttp3.Call call, java.io.IOException e) {
                        // A transport failure shows "Offline", the same text used for every other
                        // non-success outcome.
                        activity.runOnUiThread(() -> tvLastSeen.setText("Last seen: Offline"));
                    }
                    @Override
                    public void onResponse(okhttp3.Call call, okhttp3.Response response) throws java.io.IOException {
                        try {
                            // A date is shown only for an HTTP success that has a body and a JSON
                            // "status" equal to "SUCCESS"; a missing last_seen becomes an empty
                            // string before AppPanels formats it. Any other reply, including JSON
                            // that fails to parse, shows "Offline".
                            if (response.isSuccessful() && response.body() != null) {
                                JSONObject respObj = new JSONObject(response.body().string());
                                if ("SUCCESS".equals(respObj.optString("status"))) {
                                    String lastSeen = respObj.optString("last_seen", "");
                                    final String displayDate = AppPanels.formatLastSeenDate(lastSeen);
                                    activity.runOnUiThread(() -> tvLastSeen.setText("Last seen: " + displayDate));
                                } else {
                                    activity.runOnUiThread(() -> tvLastSeen.setText("Last seen: Offline"));
                                }
                            } else {
                                activity.runOnUiThread(() -> tvLastSeen.setText("Last seen: Offline"));
                            }
                        } catch (Exception e) {
                            activity.runOnUiThread(() -> tvLastSeen.setText("Last seen: Offline"));
                        } finally {
                            // The response is closed in finally on every path, including the
                            // exception path, so its connection is released.
                            response.close();
                        }
                    }
                });
            }
        }
        
        LinearLayout btnLayout = new LinearLayout(container.getContext());
        btnLayout.setOrientation(LinearLayout.HORIZONTAL);
        btnLayout.setGravity(Gravity.CENTER);
        
        // Fixed button sizes of 110 x 45 dp; the own-profile picture button is widened to 160 dp
        // below.
        int dialogBtnWidth = (int) (110 * metrics.density);
        int dialogBtnHeight = (int) (45 * metrics.density);
        
        Button btnOk = new Button(container.getContext());
        btnOk.setText("Ok");
        // Labels may wrap onto two lines so that long text fits inside the fixed button width.
        btnOk.setSingleLine(false);
        btnOk.setMaxLines(2);
        btnOk.setGravity(Gravity.CENTER);
        btnOk.setTextColor(Color.WHITE);
        android.graphics.drawable.Drawable drawableOk = GlassDialog.get3DBlueButtonDrawable(activity, isDark);
        btnOk.setBackground(drawableOk);
        
        // Ok only dismisses the dialog and changes nothing else.
        btnOk.setOnClickListener(v -> d.dismiss());
        
        // The own-profile row is Ok, a 12 dp spacer, then the change-picture button.
        if (isOwnProfile) {
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(dialogBtnWidth, dialogBtnHeight);
            btnOk.setLayoutParams(p);
            btnLayout.addView(btnOk);
            
            android.view.View spacer = new android.view.View(activity);
            LinearLayout.LayoutParams spacerParams = new LinearLayout.LayoutParams((int)(12 * metrics.density), 1);
            btnLayout.addView(spacer, spacerParams);
            
            Button btnChangeAvatar = new Button(container.getContext());
            btnChangeAvatar.setText("Change Profile Picture");
            btnChangeAvatar.setSingleLine(false);
            btnChangeAvatar.setMaxLines(2);
            btnChangeAvatar.setGravity(Gravity.CENTER);
            btnChangeAvatar.setTextSize(11);
            btnChangeAvatar.setTextColor(Color.WHITE);
            android.graphics.drawable.Drawable drawableChange = GlassDialog.get3DBlueButtonDrawable(activity, isDark);
            btnChangeAvatar.setBackground(drawableChange);
            // The dialog is dismissed before the picker opens. The picker callback notifies the
            // app that the profile changed and redraws ivAvatar if the new file decodes. It then
            // refreshes the host activity and the active main screen, and uploads the file; the
            // notify and upload calls run whether or not savedFile passed the non-empty check.
            btnChangeAvatar.setOnClickListener(v -> {
                d.dismiss();
                UIManager.openFilePicker(activity, "AVATAR", "Choose Profile Picture", savedFile -> {
                    ThemeHelper.notifyProfileChangedGlobally(activity.getApplicationContext());
                    if (savedFile != null && savedFile.exists() && savedFile.length() > 0) {
                        Bitmap newBmp = BitmapFactory.decodeFile(savedFile.getAbsolutePath());
                        if (newBmp != null) ivAvatar.setImageBitmap(UIManager.getCircularBitmap(newBmp));
                    }
                    // Only the two known host types are refreshed here; the host is left alone for
                    // any other activity type.
                    if (activity instanceof MainActivity) {
                        ((MainActivity) activity).loadProfileImage();
                    } else if (activity instanceof ChatActivity) {
                        ((ChatActivity) activity).updateMyProfileImage();
                    }
                    // The static main-screen instance is refreshed too, so the main list updates
                    // when the card was opened from a chat. If the host is that same instance,
                    // loadProfileImage runs twice.
                    if (MainActivity.activeMainActivityInstance != null) {
                        MainActivity.activeMainActivityInstance.loadProfileImage();
                    }
                    AppPanels.uploadProfileToServer(activity.getApplicationContext(), savedFile, myId);
                });
            });
            
            LinearLayout.LayoutParams pChange = new LinearLayout.LayoutParams((int)(160 * metrics.density), dialogBtnHeight);
            btnChangeAvatar.setLayoutParams(pChange);
            btnLayout.addView(btnChangeAvatar);
            
            container.addView(btnLayout);
        } else {
            LinearLayout.LayoutParams p1 = new LinearLayout.LayoutParams(dialogBtnWidth, dialogBtnHeight);
            btnOk.setLayoutParams(p1);
            btnLayout.addView(btnOk);
            
            android.view.View spacer = new android.view.View(activity);
            LinearLayout.LayoutParams spacerParams = new LinearLayout.LayoutParams((int)(12 * metrics.density), 1);
            btnLayout.addView(spacer, spacerParams);
            
            Button btnBlockUnblock = new Button(container.getContext());
            // The label reflects the blocked state captured when the card opened.
            btnBlockUnblock.setText(isBlocked ? "Unblock" : "Block");
            btnBlockUnblock.setSingleLine(false);
            btnBlockUnblock.setMaxLines(2);
            btnBlockUnblock.setGravity(Gravity.CENTER);
            btnBlockUnblock.setTextSize(13);
            btnBlockUnblock.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
            btnBlockUnblock.setTextColor(Color.WHITE);
            
            // Unblock uses the normal blue style, while Block uses a red two-stop gradient pill.
            if (isBlocked) {
                android.graphics.drawable.Drawable unblockDrawable = GlassDialog.get3DBlueButtonDrawable(activity, isDark);
                btnBlockUnblock.setBackground(unblockDrawable);
            } else {
                android.graphics.drawable.GradientDrawable gradientRed = new android.graphics.drawable.GradientDrawable();
                gradientRed.setShape(android.graphics.drawable.GradientDrawable.RECTANGLE);
                // A 1000 px radius is far more than half of the 45 dp height, so the ends of the
                // button are full semicircles.
                gradientRed.setCornerRadius(1000f);
                gradientRed.setColors(new int[]{Color.parseColor("#EF4444"), Color.parseColor("#B91C1C")});
                btnBlockUnblock.setBackground(gradientRed);
            }
            
            LinearLayout.LayoutParams p2 = new LinearLayout.LayoutParams(dialogBtnWidth, dialogBtnHeight);
            btnBlockUnblock.setLayoutParams(p2);
            
            // Unblock acts at once without asking, while Block first asks for confirmation. After
            // either action the card is dismissed, the host refreshes (a chat header reload, or a
            // contact sync on the main screen), and CM_CONTACTS_UPDATE is broadcast so other
            // listeners reload.
            btnBlockUnblock.setOnClickListener(v -> {
                if (isBlocked) {
                    repo.unblockPeer(friendId);
                    GlassDialog.showTransientInfo(activity, "Peer friend unblocked.");
                    d.dismiss();
                    if (activity instanceof ChatActivity) {
                        ((ChatActivity) activity).reloadHeader();
                    } else if (activity instanceof MainActivity) {
                        ((MainActivity) activity).syncContactsFromServer();
                    }
                    android.content.Intent updateIntent = new android.content.Intent("CM_CONTACTS_UPDATE");
                    // setPackage limits the broadcast to receivers inside this app's own package.
                    updateIntent.setPackage(activity.getPackageName());
                    activity.sendBroadcast(updateIntent);
                } else {
                    // The peer name is embedded in the markup-formatted confirmation text exactly
                    // as passed in.
                    String msg = "Are you sure you want to block <b>" + friendName + "</b>?<br/><br/>You will not receive any messages, calls, or muses from them.";
                    GlassDialog.show(activity, "Block Peer Friend", msg, "", false, false, (isOk, in) -> {
                        // The block is applied only when the confirmation reports isOk; declining
                        // leaves both the peer and this card unchanged.
                        if (isOk) {
                            repo.blockPeer(friendId);
                            GlassDialog.showTransientInfo(activity, "Peer friend blocked.");
                            d.dismiss();
                            if (activity instanceof ChatActivity) {
                                ((ChatActivity) activity).reloadHeader();
                            } else if (activity instanceof MainActivity) {
                                ((MainActivity) activity).syncContactsFromServer();
                            }
                            android.content.Intent updateIntent = new android.content.Intent("CM_CONTACTS_UPDATE");
                            updateIntent.setPackage(activity.getPackageName());
                            activity.sendBroadcast(updateIntent);
                        }
                    });
                }
            });
            btnLayout.addView(btnBlockUnblock);
            
            container.addView(btnLayout);
        }
        
        // The mute button and the optional storage button are overlays that only appear on other
        // peers' cards.
        if (!isOwnProfile) {
            final ImageView btnMute = new ImageView(container.getContext());
            int muteSize = (int)(34 * metrics.density);
            // A generated view ID is needed so the storage button can be placed LEFT_OF this
            // button.
            btnMute.setId(android.view.View.generateViewId());
            RelativeLayout.LayoutParams muteParams = new RelativeLayout.LayoutParams(muteSize, muteSize);
            muteParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            muteParams.addRule(RelativeLayout.ALIGN_PARENT_END);
            muteParams.topMargin = (int)(10 * metrics.density);
            muteParams.rightMargin = (int)(10 * metrics.density);
            btnMute.setLayoutParams(muteParams);
            btnMute.setScaleType(android.widget.ImageView.ScaleType.CENTER_INSIDE);
            int mPad = (int)(7 * metrics.density);
            btnMute.setPadding(mPad, mPad, mPad, mPad);
            btnMute.setClickable(true);
            btnMute.setFocusable(true);
            // Elevation and bringToFront keep the overlay drawn above the scroll view, which was
            // added to the root first.
            btnMute.setElevation(8 * metrics.density);

            // Reads the mute state from the repository each time it runs, so it reflects the
            // latest change. It sets the icon, a red or blue oval and a white tint, and shows or
            // hides the mute line. The remaining time is computed only when it runs and does not
            // count down while the card stays open.
            Runnable refreshMuteBtn = () -> {
                boolean mutedNow = repo.isMuted(friendId);
                btnMute.setImageResource(mutedNow ? R.drawable.ic_mute_vec : R.drawable.ic_unmute_vec);
                android.graphics.drawable.GradientDrawable bgMute = new android.graphics.drawable.GradientDrawable();
                bgMute.setShape(android.graphics.drawable.GradientDrawable.OVAL);
                bgMute.setColor(Color.parseColor(mutedNow ? "#EF4444" : "#005BDB"));
                btnMute.setBackground(bgMute);
                btnMute.setColorFilter(Color.WHITE);
                if (mutedNow) {
                    // For example, a mute ending 90 minutes from now gives 5,400,000 ms remaining,
                    // which is shown as "Muted: 1h 30m".
                    long remaining = repo.getMuteUntil(friendId) - System.currentTimeMillis();
                    tvMuteInfo.setText("Muted: " + formatMuteRemaining(remaining));
                    tvMuteInfo.setVisibility(android.view.View.VISIBLE);
                } else {
                    tvMuteInfo.setVisibility(android.view.View.GONE);
                }
            };
            refreshMuteBtn.run();
            // Tapping toggles the mute. A muted peer is unmuted at once by storing 0 as the end
            // time, while an unmuted peer first goes through the duration picker. Both paths
            // redraw the button and send the contacts broadcast, and any error from the broadcast
            // is ignored.
            btnMute.setOnClickListener(v -> {
                if (repo.isMuted(friendId)) {
                    repo.setMuteUntil(friendId, 0L);
                    refreshMuteBtn.run();
                    try { android.content.Intent ui = new android.content.Intent("CM_CONTACTS_UPDATE"); ui.setPackage(activity.getPackageName()); activity.sendBroadcast(ui); } catch (Throwable t) {}
                    GlassDialog.showTransientInfo(activity, "Notifications unmuted.");
                } else {
                    // The mute end is the current time plus the chosen duration; choosing "1 day"
                    // stores now + 86,400,000 ms.
                    showMuteDurationDialog(activity, isDark, metrics.density, (durationMs, label) -> {
                        repo.setMuteUntil(friendId, System.currentTimeMillis() + durationMs);
                        refreshMuteBtn.run();
                        try { android.content.Intent ui = new android.content.Intent("CM_CONTACTS_UPDATE"); ui.setPackage(activity.getPackageName()); activity.sendBroadcast(ui); } catch (Throwable t) {}
                        GlassDialog.showTransientInfo(activity, "Muted for " + label + ".");
                    });
                }
            });
            rootLayout.addView(btnMute);
            btnMute.bringToFront();

            // The storage shortcut is added only when the caller asked for it, and only on a peer
            // card.
            if (showStorageButton) {
                final ImageView btnStorage = new ImageView(container.getContext());
                RelativeLayout.LayoutParams storageParams = new RelativeLayout.LayoutParams(muteSize, muteSize);
                storageParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                // It sits on the same top line as the mute button, directly to its left with an 8
                // dp gap.
                storageParams.addRule(RelativeLayout.LEFT_OF, btnMute.getId());
                storageParams.topMargin = (int)(10 * metrics.density);
                storageParams.rightMargin = (int)(8 * metrics.density);
                btnStorage.setLayoutParams(storageParams);
                btnStorage.setScaleType(android.widget.ImageView.ScaleType.CENTER_INSIDE);
                int sPad = (int)(7 * metrics.density);
                btnStorage.setPadding(sPad, sPad, sPad, sPad);

                android.graphics.drawable.Drawable storageIc = SettingsPanelManager.getStorageVectorDrawable(activity, Color.WHITE);
                btnStorage.setImageDrawable(storageIc);

                android.graphics.drawable.GradientDrawable bgStorage = new android.graphics.drawable.GradientDrawable();
                bgStorage.setShape(android.graphics.drawable.GradientDrawable.OVAL);
                bgStorage.setColor(Color.parseColor("#005BDB")); 
                btnStorage.setBackground(bgStorage);
                btnStorage.setClickable(true);
                btnStorage.setFocusable(true);
                btnStorage.setElevation(8 * metrics.density);

                btnStorage.setOnClickListener(v -> {
                    // The card is closed first, with any error ignored, and then the media grid
                    // dialog for this peer opens.
                    try { d.dismiss(); } catch (Throwable t) {}
                    StorageManager.showStorageMediaGridDialog(activity, repo, friendId, friendName, false);
                });

                rootLayout.addView(btnStorage);
                btnStorage.bringToFront();
            }
        }
        
        // The window is set up after the content view is attached. A transparent window background
        // lets the glass drawable's own shape show, and setLayout forces the computed width
        // instead of the default dialog width.
        d.setContentView(rootLayout);
        if (d.getWindow() != null) {
            d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // A failure to apply the fade animation is ignored, so the dialog still opens.
            try { d.getWindow().setWindowAnimations(R.style.DialogFadeAnimation); } catch (Exception ignore){}
            d.getWindow().setLayout(dialogWidth, WindowManager.LayoutParams.WRAP_CONTENT);
        }
        d.show();
    }

    /**
     * Turns milliseconds into the largest two units using truncating division. For example,
     * 93,600,000 ms is 1560 minutes, which is 26 hours and 1 day, so it shows "1d 2h". Zero or
     * negative input gives "expired", and anything under a minute still shows "1m" through the
     * max.
     */
    private static String formatMuteRemaining(long remMs) {
        if (remMs <= 0) return "expired";
        long mins = remMs / 60000L;
        long hours = mins / 60L;
        long days = hours / 24L;
        if (days > 0) return days + "d " + (hours % 24L) + "h";
        if (hours > 0) return hours + "h " + (mins % 60L) + "m";
        return Math.max(1, mins) + "m";
    }

    /**
     * Receives the chosen duration in milliseconds together with the label text shown to the user.
     */
    public interface MuteDurationCallback { void onSelected(long durationMs, String label); }

    /**
     * Offers six fixed mute lengths as tappable rows. A tap dismisses the dialog and then calls cb
     * with that row's duration and label. Cancel, back and outside taps all dismiss without
     * calling cb, and a null cb is allowed.
     */
    public static void showMuteDurationDialog(AppCompatActivity activity, boolean isDark, float density, MuteDurationCallback cb) {
        if (activity == null) return;
        if (activity.isFinishing()) return;
        final Dialog d = new Dialog(activity);
        d.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        d.setCancelable(true);
        d.setCanceledOnTouchOutside(true);

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackground(AppPanels.getFlatGlass(activity, isDark));
        int pad = (int)(20 * density);
        root.setPadding(pad, pad, pad, (int)(16 * density));

        TextView tvTitle = new TextView(activity);
        tvTitle.setText("Mute notifications");
        tvTitle.setTextSize(17);
        tvTitle.setTypeface(android.graphics.Typeface.create("sans-serif", android.graphics.Typeface.BOLD));
        tvTitle.setTextColor(isDark ? Color.WHITE : Color.parseColor("#0F172A"));
        tvTitle.setGravity(Gravity.CENTER);
        tvTitle.setPadding(0, 0, 0, (int)(12 * density));
        root.addView(tvTitle);

        // labels and durations are parallel arrays in which index i pairs a label with its length,
        // so both must keep the same length and order.
        String[] labels = new String[] {
                "1 hour", "12 hours", "1 day", "7 days (1 week)", "30 days (1 month)", "1 year"
        };
        // Durations are in milliseconds: 1 hour is 3,600,000, and 1 year is 365 days, which is
        // 31,536,000,000. They are longs because 30 days (2,592,000,000) already exceeds the int
        // range.
        final long[] durations = new long[] {
                3600000L, 43200000L, 86400000L, 604800000L, 2592000000L, 31536000000L
        };
        for (int i = 0; i < labels.length; i++) {
            // A final copy of the loop index is needed for use inside the click lambda.
            final int idx = i;
            TextView tv = new TextView(activity);
            tv.setText(labels[i]);
            tv.setTextSize(15);
            tv.setTextColor(isDark ? Color.WHITE : Color.parseColor("#0F172A"));
            tv.setPadding((int)(12 * density), (int)(12 * density), (int)(12 * density), (int)(12 * density));
            tv.setClickable(true);
            tv.setFocusable(true);
            // Each row gets the theme's selectable-item background for touch feedback; the
            // TypedArray is recycled right after reading it, and the row keeps no background if
            // the theme supplies none.
            int[] attrs = new int[] { android.R.attr.selectableItemBackground };
            android.content.res.TypedArray ta = activity.obtainStyledAttributes(attrs);
            android.graphics.drawable.Drawable back = ta.getDrawable(0);
            ta.recycle();
            if (back != null) tv.setBackground(back);
            tv.setOnClickListener(v -> {
                d.dismiss();
                if (cb != null) cb.onSelected(durations[idx], labels[idx]);
            });
            root.addView(tv);
            // Dividers go only between rows, so the last row has none before the Cancel button.
            if (i < labels.length - 1) {
                android.view.View div = new android.view.View(activity);
                div.setBackgroundColor(Color.parseColor(isDark ? "#33FFFFFF" : "#22000000"));
                root.addView(div, new LinearLayout.LayoutParams(-1, (int)(1 * density)));
            }
        }

        Button btnCancel = new Button(activity);
        btnCancel.setText("Cancel");
        btnCancel.setTextColor(Color.WHITE);
        android.graphics.drawable.Drawable cd = GlassDialog.get3DBlueButtonDrawable(activity, isDark);
        btnCancel.setBackground(cd);
        LinearLayout.LayoutParams bLp = new LinearLayout.LayoutParams(-1, (int)(44 * density));
        bLp.topMargin = (int)(12 * density);
        btnCancel.setLayoutParams(bLp);
        btnCancel.setOnClickListener(v -> d.dismiss());
        root.addView(btnCancel);

        d.setContentView(root);
        if (d.getWindow() != null) {
            d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // The width is the smaller of 82% of the screen and 340 dp; on a 1080 px screen at
            // density 2.75 that is min(885, 935) = 885 px.
            int mw = Math.min((int)(activity.getResources().getDisplayMetrics().widthPixels * 0.82), (int)(340 * density));
            d.getWindow().setLayout(mw, WindowManager.LayoutParams.WRAP_CONTENT);
        }
        d.show();
    }


    /**
     * Lists accepted groups and unblocked friends in one sorted list with a live text filter,
     * typed through the app's own keyboard. Tapping a row dismisses the dialog and opens that
     * chat. combinedList holds every entry, while displayedList is the filtered copy that the
     * adapter draws.
     */
    public static void showSelectChatPartnerDialog(final AppCompatActivity activity, final LocalRepo dbHelper) {
        if (activity == null) return;
        if (activity.isFinishing()) return;
        final Dialog d = new Dialog(activity);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setCancelable(true);
        d.setCanceledOnTouchOutside(true);
        
        final SharedPreferences prefs = activity.getSharedPreferences("ThemePrefs", Context.MODE_PRIVATE);
        final boolean isDark = prefs.getBoolean("isDark", false);
        
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        int screenWidth = metrics.widthPixels;
        // The width is the smaller of four fifths of the screen and 380 dp; 1080 px at density
        // 2.75 gives min(864, 1045) = 864 px.
        int dialogWidth = Math.min((screenWidth * 4) / 5, (int)(380 * metrics.density));
        
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackground(AppPanels.getFlatGlass(activity, isDark));
        // This padding of 35 and the title padding of 20 are raw pixels, not dp.
        layout.setPadding(35, 35, 35, 35);
        
        TextView tv = new TextView(activity);
        tv.setText("Select Chat Partner or Group");
        tv.setTextSize(18);
        tv.setTextColor(isDark ? Color.WHITE : Color.parseColor("#0F172A"));
        tv.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        tv.setGravity(Gravity.CENTER);
        tv.setPadding(0, 0, 0, 20);
        layout.addView(tv);
        
        // Custom search bar
        final LinearLayout searchTray = new LinearLayout(activity);
        searchTray.setOrientation(LinearLayout.HORIZONTAL);
        searchTray.setGravity(Gravity.CENTER_VERTICAL);
        // The pill-shaped tray holds the search icon, the input and the clear button in one
        // horizontal row.
        searchTray.setBackground(AppPanels.getPillInputBg(activity, isDark));
        searchTray.setPadding((int)(12*metrics.density), (int)(6*metrics.density), (int)(12*metrics.density), (int)(6*metrics.density));
        LinearLayout.LayoutParams stLp = new LinearLayout.LayoutParams(-1, -2);
        stLp.bottomMargin = (int)(15*metrics.density);
        searchTray.setLayoutParams(stLp);
        
        ImageView ivSearchIcon = new ImageView(activity);
        ivSearchIcon.setImageResource(android.R.drawable.ic_menu_search);
        ivSearchIcon.setColorFilter(Color.parseColor("#88808080"));
        searchTray.addView(ivSearchIcon, new LinearLayout.LayoutParams((int)(20*metrics.density), (int)(20*metrics.density)));
        
        final EditText etSearch = new EditText(activity);
        etSearch.setHint("Search partner or group...");
        etSearch.setTextColor(isDark ? Color.WHITE : Color.parseColor("#0F172A"));
        etSearch.setHintTextColor(Color.parseColor("#88808080"));
        etSearch.setTextSize(14);
        // A null background removes the EditText's default underline so only the pill outline
        // shows.
        etSearch.setBackground(null);
        etSearch.setSingleLine(true);
        // Zero width with weight 1 makes the input fill all the space left between the icon and
        // the clear button.
        searchTray.addView(etSearch, new LinearLayout.LayoutParams(0, -2, 1.0f));
        
        final TextView btnClearSearch = new TextView(activity);
        btnClearSearch.setText("✕");
        btnClearSearch.setTextColor(Color.parseColor("#88808080"));
        btnClearSearch.setTextSize(16);
        btnClearSearch.setGravity(Gravity.CENTER);
        // The clear button starts hidden, and the text watcher shows it only while the query is
        // non-empty.
        btnClearSearch.setVisibility(android.view.View.GONE);
        searchTray.addView(btnClearSearch, new LinearLayout.LayoutParams((int)(28*metrics.density), (int)(28*metrics.density)));
        
        layout.addView(searchTray);
        
        ListView lv = new ListView(activity);
        lv.setDivider(null);
        lv.setDividerHeight(0);
        
        final ArrayList<HashMap<String,String>> combinedList = new ArrayList<>();
        ArrayList<HashMap<String,String>> groups = dbHelper.getAllGroups();
        if (groups != null) {
            for (HashMap<String,String> g : groups) {
                // Only groups whose status is "ACCEPTED", in any case, are listed. Their subtitle
                // is "Group Chat", so typing "group" also matches every group through the phone
                // field.
                if ("ACCEPTED".equalsIgnoreCase(g.get("status"))) {
                    HashMap<String,String> item = new HashMap<>();
                    item.put("id", g.get("group_id"));
                    item.put("name", GroupManager.sanitizeDisplayText(g.get("name")));
                    item.put("phone", "Group Chat");
                    item.put("is_group", "1");
                    item.put("avatar_path", g.get("avatar_path"));
                    item.put("is_online", "1");
                    combinedList.add(item);
                }
            }
        }
        
        ArrayList<HashMap<String,String>> rawContacts = dbHelper.getAllContacts();
        if (rawContacts != null) {
            for (HashMap<String,String> c : rawContacts) {
                // Only contacts whose type is exactly "FRIEND" are kept. A contact is dropped if
                // either its normalized ID or its stored ID is blocked.
                if ("FRIEND".equals(c.get("type"))) {
                    String normId = AppPanels.normalizeId(c.get("id"));
                    if (!dbHelper.isPeerBlocked(normId) && !dbHelper.isPeerBlocked(c.get("id"))) {
                        HashMap<String,String> dec = new HashMap<>();
                        dec.put("id", normId);
                        // Names and phones are stored encrypted and are decrypted here; names are
                        // also sanitized before they are displayed.
                        dec.put("name", GroupManager.sanitizeDisplayText(SecurityHelper.decrypt(c.get("name"))));
                        dec.put("phone", SecurityHelper.decrypt(c.get("phone")));
                        dec.put("is_group", "0");
                        // The online value is taken from the static onlinePeers map, keyed by the
                        // normalized ID, and defaults to 0 when absent; it is stored as a string
                        // like every other map value.
                        dec.put("is_online", String.valueOf(MainActivity.onlinePeers.containsKey(dec.get("id")) ? MainActivity.onlinePeers.get(dec.get("id")).intValue() : 0));
                        combinedList.add(dec);
                    }
                }
            }
        }
        
        // Groups always sort before friends, and names are then compared trimmed and
        // case-insensitively, with the ID breaking ties so duplicate names keep a stable order.
        // For example, a group "Zeta" comes before a friend "Alice".
        Collections.sort(combinedList, (a, b) -> {
            boolean isGroupA = "1".equals(a.get("is_group"));
            boolean isGroupB = "1".equals(b.get("is_group"));
            if (isGroupA && !isGroupB) return -1;
            if (!isGroupA && isGroupB) return 1;
            
            String nameA = a.get("name") != null ? a.get("name").trim() : "";
            String nameB = b.get("name") != null ? b.get("name").trim() : "";
            int cmp = nameA.compareToIgnoreCase(nameB);
            if (cmp != 0) return cmp;
            
            String idA = a.get("id") != null ? a.get("id") : "";
            String idB = b.get("id") != null ? b.get("id") : "";
            return idA.compareToIgnoreCase(idB);
        });
        
        // A separate copy is needed because the filter clears and refills this list, while
        // combinedList keeps the full sorted set.
        final ArrayList<HashMap<String,String>> displayedList = new ArrayList<>(combinedList);
        
        final BaseAdapter adapter = new BaseAdapter() {
            @Override public int getCount() { return displayedList.size(); }
            @Override public Object getItem(int i) { return displayedList.get(i); }
            // The item ID is the position, so IDs change whenever the filter changes.
            @Override public long getItemId(int i) { return i; }
            @Override 
            public View getView(int pos, View convertView, ViewGroup parent) {
                // Rows are recycled, so every view in the row is set on each bind: the badge in
                // both branches and the avatar on every path.
                View v = convertView;
                if (v == null) {
                    v = activity.getLayoutInflater().inflate(R.layout.item_contact, parent, false);
                }
                HashMap<String,String> map = displayedList.get(pos);
                TextView tN = (TextView) v.findViewById(R.id.tv_contact_name);
                if (tN != null) {
                    tN.setText(map.get("name"));
                    tN.setTextSize(16);
                    tN.setTypeface(android.graphics.Typeface.create("sans-serif", android.graphics.Typeface.BOLD));
                    tN.setTextColor(isDark ? Color.WHITE : Color.parseColor("#0F172A"));
                }
                boolean isGroup = "1".equals(map.get("is_group"));
                TextView tP = (TextView) v.findViewById(R.id.tv_contact_phone);
                if (tP != null) {
                    tP.setText(map.get("phone"));
                    tP.setTextSize(13);
                    tP.setTextColor(ThemeHelper.getDialogBodyTextColor(isDark));
                }
                CheckBox cb = (CheckBox) v.findViewById(R.id.cb_select_contact);
                // The shared contact row layout has a checkbox, which is hidden because this list
                // selects with a single tap.
                if (cb != null) cb.setVisibility(android.view.View.GONE);
                
                ImageView badgeG = (ImageView) v.findViewById(R.id.tv_badge_new);
                if (badgeG != null) {
                    if (isGroup) {
                        badgeG.setVisibility(android.view.View.VISIBLE);
                        badgeG.setImageDrawable(GroupManager.getGroupBadgeLetterG(activity));
                    } else {
                        badgeG.setVisibility(android.view.View.GONE);
                    }
                }
                // The avatar view is looked up by name at runtime; if the layout has no such ID
                // the result is 0 and the avatar is skipped.
                int resIdAvatar = activity.getResources().getIdentifier("iv_avatar", "id", activity.getPackageName());
                ImageView ivAvatar = resIdAvatar != 0 ? (ImageView) v.findViewById(resIdAvatar) : null;
                if (ivAvatar != null) {
                    if (isGroup) {
                        File dest = null;
                        String avatarPath = map.get("avatar_path");
                        // A group avatar comes from its stored absolute path; a missing, empty or
                        // undecodable file shows the default group avatar.
                        if (avatarPath != null && !avatarPath.isEmpty()) dest = new File(avatarPath);
                        if (dest != null && dest.exists() && dest.length() > 0) {
                            Bitmap bmp = BitmapFactory.decodeFile(dest.getAbsolutePath());
                            if (bmp != null) ivAvatar.setImageBitmap(UIManager.getCircularBitmap(bmp));
                            else ivAvatar.setImageResource(R.drawable.ic_group_default_avatar);
                        } else {
                            ivAvatar.setImageResource(R.drawable.ic_group_default_avatar);
                        }
                        ivAvatar.setBackground(ThemeHelper.getDynamicGlowingBorder(activity, Color.parseColor("#00D2C4"))); // Cyan Border
                    } else {
                        // Friend avatars use the same cache naming as the profile card, so a file
                        // downloaded from either screen serves both.
                        String rawId = SecurityHelper.getRawStaticUUID(map.get("id")).toLowerCase();
                        File dest = new File(activity.getFilesDir(), "avatar_" + rawId + ".jpg");
                        if (dest.exists() && dest.length() > 0) {
                            Bitmap bmp = BitmapFactory.decodeFile(dest.getAbsolutePath());
                            if (bmp != null) ivAvatar.setImageBitmap(UIManager.getCircularBitmap(bmp));
                            else ivAvatar.setImageResource(android.R.drawable.sym_def_app_icon);
                        } else {
                            ivAvatar.setImageResource(android.R.drawable.sym_def_app_icon);
                            // Trigger fetch from server
                            AppPanels.downloadAvatar(activity, map.get("id"), ivAvatar);
                        }
                        
                        int isOnlineInt = 0;
                        try {
                            // A missing or non-numeric online value leaves 0, and any value other
                            // than 1 gets the gray offline ring.
                            isOnlineInt = Integer.parseInt(map.get("is_online"));
                        } catch (Exception ignore) {}
                        boolean isOnline = (isOnlineInt == 1);
                        int glowColor = isOnline ? Color.parseColor("#10B981") : Color.parseColor("#4B5563"); // Green vs Gray
                        ivAvatar.setBackground(ThemeHelper.getDynamicGlowingBorder(activity, glowColor));
                    }
                    // 3.5 dp of padding keeps the picture inside the glowing ring background.
                    int padding = (int)(3.5f * metrics.density);
                    ivAvatar.setPadding(padding, padding, padding, padding);
                }
                return v;
            }
        };
        lv.setAdapter(adapter);
        
        etSearch.addTextChangedListener(new android.text.TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            // The list is rebuilt from combinedList on every edit. The trimmed, lowercased query
            // is matched as a substring of the lowercased name or phone, so "ali" matches "Alice".
            // Sort order is kept, and an empty query restores every entry.
            @Override public void afterTextChanged(android.text.Editable s) {
                String query = s.toString().trim().toLowerCase();
                btnClearSearch.setVisibility(query.isEmpty() ? android.view.View.GONE : android.view.View.VISIBLE);
                displayedList.clear();
                if (query.isEmpty()) {
                    displayedList.addAll(combinedList);
                } else {
                    for (HashMap<String,String> item : combinedList) {
                        String name = item.get("name") != null ? item.get("name").toLowerCase() : "";
                        String phone = item.get("phone") != null ? item.get("phone").toLowerCase() : "";
                        if (name.contains(query) || phone.contains(query)) {
                            displayedList.add(item);
                        }
                    }
                }
                adapter.notifyDataSetChanged();
            }
        });
        
        // Clearing the text fires the watcher, which restores the full list and hides this button
        // again.
        btnClearSearch.setOnClickListener(v -> etSearch.setText(""));
        
        // Custom Keyboard support for search bar
        CustomKeyboardManager.disableSystemKeyboard(etSearch);
        // The app's own keyboard replaces the system one for this field, with stickers turned off
        // for search.
        final CustomKeyboardManager selectChatKeyboard = new CustomKeyboardManager(activity);
        selectChatKeyboard.setStickerAllowed(false); // Disabled search stickers
        selectChatKeyboard.attachToEditText(etSearch, false);
        
        // A click, or a touch going down or up, focuses the field and shows the custom keyboard.
        // The touch listener returns false so the EditText still moves its cursor as usual.
        View.OnClickListener onSearchTap = v -> {
            etSearch.requestFocus();
            selectChatKeyboard.showKeyboard();
        };
        etSearch.setOnClickListener(onSearchTap);
        etSearch.setOnTouchListener((v, ev) -> {
            if (ev.getAction() == android.view.MotionEvent.ACTION_UP || ev.getAction() == android.view.MotionEvent.ACTION_DOWN) {
                etSearch.requestFocus();
                selectChatKeyboard.showKeyboard();
            }
            return false;
        });

        // Clean up on dismiss
        d.setOnDismissListener(dialog -> {
            // Every kind of dismissal hides the custom keyboard, and any error from hiding it is
            // ignored.
            try { selectChatKeyboard.hideKeyboard(); } catch (Throwable ignored) {}
        });
        
        lv.setOnItemClickListener((ad, view, pos, id) -> {
            // Taps at a position beyond the current filtered list are ignored.
            if (pos >= displayedList.size()) return;
            HashMap<String,String> map = displayedList.get(pos);
            // Hide keyboard before navigating away
            try { selectChatKeyboard.hideKeyboard(); } catch (Throwable ignored) {}
            d.dismiss();
            // Groups and friends open the same way, with the group's group_id or the friend's
            // normalized ID as the chat ID.
            MainActivity.launchChatActivity(activity, map.get("id"), map.get("name"));
        });
        
        // The list has a fixed 250 dp height, so the dialog does not grow with the contact count
        // and the list scrolls instead.
        LinearLayout.LayoutParams lvParams = new LinearLayout.LayoutParams(-1, (int)(250 * metrics.density));
        layout.addView(lv, lvParams);
        
        Button btnCancel = new Button(activity);
        btnCancel.setText("Close");
        btnCancel.setSingleLine(false);
        btnCancel.setMaxLines(2);
        btnCancel.setGravity(Gravity.CENTER);
        btnCancel.setPadding((int)(12 * metrics.density), (int)(6 * metrics.density), (int)(12 * metrics.density), (int)(6 * metrics.density));
        btnCancel.setTextColor(Color.WHITE);
        android.graphics.drawable.Drawable cancelDrawable = GlassDialog.get3DBlueButtonDrawable(activity, isDark);
        btnCancel.setBackground(cancelDrawable);
        btnCancel.setOnClickListener(v -> { 
            try { selectChatKeyboard.hideKeyboard(); } catch (Throwable ignored) {}
            d.dismiss(); 
        });
        LinearLayout.LayoutParams btnLp = new LinearLayout.LayoutParams(-1, -2);
        btnLp.topMargin = 20;
        layout.addView(btnCancel, btnLp);
        
        d.setContentView(layout);
        if (d.getWindow() != null) {
            d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            try { d.getWindow().setWindowAnimations(R.style.DialogFadeAnimation); } catch (Exception ignore){}
            d.getWindow().setLayout(dialogWidth, WindowManager.LayoutParams.WRAP_CONTENT);
            // The window never resizes for a keyboard and always keeps the system keyboard hidden,
            // leaving room for the custom keyboard to appear.
            d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
        // The keyboard is attached after the content view is set and before the dialog is shown.
        selectChatKeyboard.attachToDialog(d, layout);
        try { d.show(); } catch (Exception ignored) {}
    }

    /**
     * Shows an incoming connection request as a card with the avatar overlapping its top edge.
     * Nothing opens while the network is unavailable. Reject removes the request and the peer
     * locally, notifies the peer and reports REJECT. Accept adds the peer locally and reports
     * ACCEPT with the user's own avatar attached. Neither back nor outside taps close it.
     */
    public static void showAcceptRejectDialog(final AppCompatActivity activity, final HashMap<String, String> map, final LocalRepo dbHelper, final String currentDeviceId) {
        if (activity == null) return;
        if (activity.isFinishing()) return;
        if (!NetworkHelper.isNetworkAvailable(activity)) return;
        final Dialog d = new Dialog(activity);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setCancelable(false);
        d.setCanceledOnTouchOutside(false);
        
        final SharedPreferences prefs = activity.getSharedPreferences("ThemePrefs", Context.MODE_PRIVATE);
        final boolean isDark = prefs.getBoolean("isDark", false);
        
        float density = activity.getResources().getDisplayMetrics().density;
        
        FrameLayout root = new FrameLayout(activity);
        
        LinearLayout cardBody = new LinearLayout(activity);
        cardBody.setOrientation(LinearLayout.VERTICAL);
        cardBody.setGravity(Gravity.CENTER_HORIZONTAL);
        cardBody.setBackground(AppPanels.getFlatGlass(activity, isDark));
        // The avatar is 100 dp high and the card starts 40 dp down, so 80 dp of top padding puts
        // the name at 120 dp, 20 dp below the avatar's bottom edge.
        cardBody.setPadding((int)(30 * density), (int)(80 * density), (int)(30 * density), (int)(30 * density));
        
        FrameLayout.LayoutParams cardParams = new FrameLayout.LayoutParams(-1, -2);
        cardParams.topMargin = (int)(40 * density);
        cardBody.setLayoutParams(cardParams);
        
        ImageView ivAvatar = new ImageView(activity);
        int circleSize = (int)(100 * density);
        FrameLayout.LayoutParams avatarParams = new FrameLayout.LayoutParams(circleSize, circleSize);
        avatarParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        ivAvatar.setLayoutParams(avatarParams);
        ivAvatar.setBackground(AppPanels.getGlowingProfileBorder(activity));
        int peerPad = (int)(3.5f * density);
        ivAvatar.setPadding(peerPad, peerPad, peerPad, peerPad);

        // The ID is normalized before it is used for the avatar file name, the download and both
        // button actions.
        final String targetNormId = AppPanels.normalizeId(map.get("id"));
        String targetCleanUUID = SecurityHelper.getRawStaticUUID(targetNormId).toLowerCase();
        final File displayFile = new File(activity.getFilesDir(), "avatar_" + targetCleanUUID + ".jpg");
                
        // If the cached file exists but fails to decode, no image is set on the avatar.
        if (displayFile.exists() && displayFile.length() > 0) {
            Bitmap bmp = BitmapFactory.decodeFile(displayFile.getAbsolutePath());
            if (bmp != null) ivAvatar.setImageBitmap(UIManager.getCircularBitmap(bmp));
        } else {
            ivAvatar.setImageResource(android.R.drawable.sym_def_app_icon);
            AppPanels.downloadAvatar(activity, targetNormId, ivAvatar);
        }

        // The card is added before the avatar, so the avatar is drawn on top of it.
        root.addView(cardBody);
        root.addView(ivAvatar);

        // Background polling to refresh avatar icon once profile picture download completes
        final android.os.Handler imagePollHandler = new android.os.Handler(android.os.Looper.getMainLooper());
        // Checks the cached file once a second on the main thread. It draws the avatar as soon as
        // the file exists and stops, or stops early once the activity is finishing or destroyed or
        // the dialog is no longer showing. Both buttons also remove it.
        final Runnable imagePollRunnable = new Runnable() {
            @Override
            public void run() {
                if (displayFile.exists() && displayFile.length() > 0) {
                    Bitmap bmp = BitmapFactory.decodeFile(displayFile.getAbsolutePath());
                    if (bmp != null) {
                        ivAvatar.setImageBitmap(UIManager.getCircularBitmap(bmp));
                    }
                } else if (!activity.isFinishing() && !activity.isDestroyed() && d.isShowing()) {
                    imagePollHandler.postDelayed(this, 1000);
                }
            }
        };
        // The first check runs one second after the dialog is built.
        imagePollHandler.postDelayed(imagePollRunnable, 1000);

        TextView tvName = new TextView(activity);
        tvName.setText(map.get("name"));
        tvName.setTextSize(18);
        tvName.setTextColor(isDark ? Color.WHITE : Color.parseColor("#0F172A"));
        tvName.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        tvName.setGravity(Gravity.CENTER);
        cardBody.addView(tvName);
        
        TextView tvPhone = new TextView(activity);
        tvPhone.setText(map.get("phone"));
        tvPhone.setTextSize(13);
        tvPhone.setTextColor(ThemeHelper.getDialogBodyTextColor(isDark));
        tvPhone.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams phoneParams = new LinearLayout.LayoutParams(-2, -2);
        phoneParams.topMargin = (int)(6 * density);
        phoneParams.bottomMargin = (int)(18 * density);
        cardBody.addView(tvPhone, phoneParams);

        TextView tvMuse = new TextView(activity);
        tvMuse.setText("Wants to connect with you. Accept connection?");
        tvMuse.setTextSize(14);
        tvMuse.setTextColor(isDark ? Color.WHITE : Color.parseColor("#1F2937"));
        tvMuse.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams museParams = new LinearLayout.LayoutParams(-1, -2);
        museParams.bottomMargin = (int)(25 * density);
        cardBody.addView(tvMuse, museParams);
        
        LinearLayout btnLayout = new LinearLayout(activity);
        btnLayout.setOrientation(LinearLayout.HORIZONTAL);
        btnLayout.setGravity(Gravity.CENTER_VERTICAL);
        // Turning baseline alignment off stops a two-line label from shifting its button
        // vertically.
        btnLayout.setBaselineAligned(false);
        
        int btnMinWidth = (int)(110 * density);
        int btnMinHeight = (int)(45 * density);
        
        Button btnReject = new Button(activity);
        btnReject.setText("Reject");
        btnReject.setSingleLine(false);
        btnReject.setMaxLines(2);
        btnReject.setGravity(Gravity.CENTER);
        btnReject.setPadding((int)(12 * density), (int)(6 * density), (int)(12 * density), (int)(6 * density));
        btnReject.setTextColor(Color.WHITE);
        android.graphics.drawable.Drawable rejectDrawable = GlassDialog.get3DBlueButtonDrawable(activity, isDark);
        btnReject.setBackground(rejectDrawable);
        btnReject.setMinimumWidth(btnMinWidth);
        btnReject.setMinimumHeight(btnMinHeight);
        // Stops polling and dismisses the dialog, then deletes the request and the peer's record
        // and chats locally and redraws the main contacts. It sends a rejection system message on
        // a background thread, then reports REJECT with an empty avatar; the server callback
        // triggers a contact sync.
        btnReject.setOnClickListener(v -> {
            imagePollHandler.removeCallbacks(imagePollRunnable);
            d.dismiss();
            final String friendId = targetNormId;
            dbHelper.removePendingRequest(friendId);
            dbHelper.deletePeerFriendAndChats(friendId);
            if (activity instanceof MainActivity) {
                AppPanels.renderContacts((MainActivity) activity, dbHelper, currentDeviceId, DeviceHelper.getDeviceName(activity), DeviceHelper.getDevicePhone(activity));
            }
            // The system message carries the name and phone joined with "|||" and goes out off the
            // main thread; any failure is ignored.
            new Thread(() -> {
                try {
                    String myName = DeviceHelper.getDeviceName(activity);
                    String myPhone = DeviceHelper.getDevicePhone(activity);
                    String plaintext = myName + "|||" + myPhone;
                    NetworkHelper.sendSystemMsgAES(activity.getApplicationContext(), friendId, "SYS_PEER_REJECTED", plaintext);
                } catch (Exception ignored) {}
            }).start();
            ContactPanelManager.processPeerAction((MainActivity) activity, currentDeviceId, friendId, "REJECT", "", () -> {
                if (activity instanceof MainActivity) {
                    ((MainActivity) activity).syncContactsFromServer();
                }
            });
        });
        // Width 0 with weight 1 on both buttons gives them equal halves of the space around the 20
        // dp spacer.
        LinearLayout.LayoutParams p1 = new LinearLayout.LayoutParams(0, -2, 1);
        p1.gravity = Gravity.FILL_VERTICAL;
        btnLayout.addView(btnReject, p1);
        
        View divider = new View(activity);
        LinearLayout.LayoutParams divParams = new LinearLayout.LayoutParams((int)(20 * density), 1);
        btnLayout.addView(divider, divParams);
        
        Button btnAccept = new Button(activity);
        btnAccept.setText("Accept");
        btnAccept.setSingleLine(false);
        btnAccept.setMaxLines(2);
        btnAccept.setGravity(Gravity.CENTER);
        btnAccept.setPadding((int)(12 * density), (int)(6 * density), (int)(12 * density), (int)(6 * density));
        btnAccept.setTextColor(Color.WHITE);
        android.graphics.drawable.Drawable acceptDrawable = GlassDialog.get3DBlueButtonDrawable(activity, isDark);
        btnAccept.setBackground(acceptDrawable);
        btnAccept.setMinimumWidth(btnMinWidth);
        btnAccept.setMinimumHeight(btnMinHeight);
        btnAccept.setOnClickListener(v -> {
            imagePollHandler.removeCallbacks(imagePollRunnable);
            d.dismiss();
            final String friendId = targetNormId;
            
            // The user's own picture is read whole and Base64-encoded without line breaks. The png
            // is tried only when the jpg is missing, not when it is empty, and any failure leaves
            // an empty string to be sent.
            String tempAvatarB64 = "";
            File myProfileFile = new File(activity.getFilesDir(), "profile.jpg");
            if (!myProfileFile.exists()) myProfileFile = new File(activity.getFilesDir(), "profile.png");
            if (myProfileFile.exists() && myProfileFile.length() > 0) {
                try (java.io.FileInputStream fis = new java.io.FileInputStream(myProfileFile)) {
                    byte[] bytes = new byte[(int) myProfileFile.length()];
                    fis.read(bytes);
                    tempAvatarB64 = android.util.Base64.encodeToString(bytes, android.util.Base64.NO_WRAP);
                } catch (Exception ignored) {}
            }
            final String finalAvatarB64 = tempAvatarB64;
            
            // Local state changes first: the pending request and any matching sent invite (by
            // phone or ID) are removed, and the peer is stored with the name, phone and public key
            // from the request map.
            dbHelper.removePendingRequest(friendId);
            dbHelper.removeInvitedRequestByPhoneOrId(friendId, map.get("phone"));
            dbHelper.addPeerFriend(friendId, map.get("name"), map.get("phone"), map.get("public_key"));
            if (activity instanceof MainActivity) {
                AppPanels.renderContacts((MainActivity) activity, dbHelper, currentDeviceId, DeviceHelper.getDeviceName(activity), DeviceHelper.getDevicePhone(activity));
            }
            // The user's encoded avatar goes to the server along with the ACCEPT action, and its
            // completion callback syncs contacts on the main screen.
            ContactPanelManager.processPeerAction((MainActivity) activity, currentDeviceId, friendId, "ACCEPT", finalAvatarB64, () -> {
                if (activity instanceof MainActivity) {
                    ((MainActivity) activity).syncContactsFromServer();
                }
            });
        });
        LinearLayout.LayoutParams p2 = new LinearLayout.LayoutParams(0, -2, 1);
        p2.gravity = Gravity.FILL_VERTICAL;
        btnLayout.addView(btnAccept, p2);
        
        cardBody.addView(btnLayout);
        
        d.setContentView(root);
        if (d.getWindow() != null) {
            d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            try { d.getWindow().setWindowAnimations(R.style.DialogFadeAnimation); } catch (Exception ignore){}
            // Both card dialogs use 85% of the screen width.
            d.getWindow().setLayout((int)(activity.getResources().getDisplayMetrics().widthPixels * 0.85), WindowManager.LayoutParams.WRAP_CONTENT);
        }
        try { d.show(); } catch (Exception ignored) {}
    }

    /**
     * Shows one peer's muse status as large text in a card with the same overlapping avatar layout
     * as the request dialog. Ok removes that peer's stored status entry and redraws the muses on
     * the main screen. There is no polling, and the dialog can't be cancelled by back or outside
     * taps.
     */
    public static void showMusesDetailDialog(final AppCompatActivity activity, final HashMap<String, String> map, final LocalRepo dbHelper) {
        if (activity == null) return;
        if (activity.isFinishing()) return;
        final Dialog d = new Dialog(activity);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setCancelable(false);
        d.setCanceledOnTouchOutside(false);
        
        final SharedPreferences prefs = activity.getSharedPreferences("ThemePrefs", Context.MODE_PRIVATE);
        final boolean isDark = prefs.getBoolean("isDark", false);
        float density = activity.getResources().getDisplayMetrics().density;

        FrameLayout root = new FrameLayout(activity);
        LinearLayout cardBody = new LinearLayout(activity);
        cardBody.setOrientation(LinearLayout.VERTICAL);
        cardBody.setGravity(Gravity.CENTER_HORIZONTAL);
        cardBody.setBackground(AppPanels.getFlatGlass(activity, isDark));
        cardBody.setPadding((int)(30 * density), (int)(80 * density), (int)(30 * density), (int)(30 * density));
        FrameLayout.LayoutParams cardParams = new FrameLayout.LayoutParams(-1, -2);
        cardParams.topMargin = (int)(40 * density);
        cardBody.setLayoutParams(cardParams);

        ImageView ivAvatar = new ImageView(activity);
        int circleSize = (int)(100 * density);
        FrameLayout.LayoutParams avatarParams = new FrameLayout.LayoutParams(circleSize, circleSize);
        avatarParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        ivAvatar.setLayoutParams(avatarParams);
        ivAvatar.setBackground(AppPanels.getGlowingProfileBorder(activity));
        // This avatar uses 9 dp of padding, larger than the 3.5 dp in the request dialog.
        int pad = (int)(9 * density);
        ivAvatar.setPadding(pad, pad, pad, pad);

        // The ID is used as given, without the normalization applied in the request dialog.
        String targetId = map.get("id");
        String targetCleanUUID = SecurityHelper.getRawStaticUUID(targetId).toLowerCase();
        File displayFile = new File(activity.getFilesDir(), "avatar_" + targetCleanUUID + ".jpg");

        if (displayFile.exists() && displayFile.length() > 0) {
            Bitmap bmp = BitmapFactory.decodeFile(displayFile.getAbsolutePath());
            if (bmp != null) ivAvatar.setImageBitmap(UIManager.getCircularBitmap(bmp));
        } else {
            ivAvatar.setImageResource(android.R.drawable.sym_def_app_icon);
            AppPanels.downloadAvatar(activity, targetId, ivAvatar);
        }

        root.addView(cardBody);
        root.addView(ivAvatar);

        TextView tvName = new TextView(activity);
        tvName.setText(map.get("name"));
        tvName.setTextColor(isDark ? Color.WHITE : Color.parseColor("#0F172A"));
        tvName.setTextSize(18);
        tvName.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        tvName.setGravity(Gravity.CENTER);
        cardBody.addView(tvName);

        TextView tvPhone = new TextView(activity);
        tvPhone.setText(map.get("phone"));
        tvPhone.setTextColor(ThemeHelper.getDialogBodyTextColor(isDark));
        tvPhone.setTextSize(13);
        tvPhone.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams phoneParams = new LinearLayout.LayoutParams(-2, -2);
        phoneParams.topMargin = (int)(6 * density);
        phoneParams.bottomMargin = (int)(18 * density);
        cardBody.addView(tvPhone, phoneParams);

        TextView tvStatus = new TextView(activity);
        tvStatus.setText(map.get("status"));
        tvStatus.setTextColor(isDark ? Color.WHITE : Color.parseColor("#1F2937"));
        tvStatus.setTextSize(22);
        tvStatus.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        tvStatus.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(-1, -2);
        statusParams.bottomMargin = (int)(25 * density);
        cardBody.addView(tvStatus, statusParams);

        Button btnClose = new Button(activity);
        btnClose.setText("Ok");
        btnClose.setSingleLine(false);
        btnClose.setMaxLines(2);
        btnClose.setGravity(Gravity.CENTER);
        btnClose.setPadding((int)(12 * density), (int)(6 * density), (int)(12 * density), (int)(6 * density));
        btnClose.setTextColor(Color.WHITE);
        android.graphics.drawable.Drawable btnClose1Drawable = GlassDialog.get3DBlueButtonDrawable(activity, isDark);
        btnClose.setBackground(btnClose1Drawable);
        // A final copy of the ID for use in the click lambda.
        final String finalPeerId = map.get("id");
        btnClose.setOnClickListener(v -> {
            d.dismiss();
            // The key removed is "status_" plus the peer ID in the "CM_Statuses" preferences, and
            // it is removed before renderMuses rebuilds the list.
            SharedPreferences statusPrefs = activity.getSharedPreferences("CM_Statuses", Context.MODE_PRIVATE);
            statusPrefs.edit().remove("status_" + finalPeerId).apply();
            AppPanels.renderMuses((MainActivity) activity, dbHelper);
        });
        // Ok spans the full card width and is 50 dp high.
        cardBody.addView(btnClose, new LinearLayout.LayoutParams(-1, (int)(50 * density)));

        d.setContentView(root);
        if (d.getWindow() != null) {
            d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            try { d.getWindow().setWindowAnimations(R.style.DialogFadeAnimation); } catch (Exception ignore){}
            d.getWindow().setLayout((int)(activity.getResources().getDisplayMetrics().widthPixels * 0.85), WindowManager.LayoutParams.WRAP_CONTENT);
        }
        try { d.show(); } catch (Exception ignored) {}
    }
}
