/*
 * Handles the user-facing side of incoming events: it registers unknown senders, plays in-app chat
 * sounds and posts heads-up notifications. showVisualAlert drops alerts from blocked senders and
 * derives silence from per-peer mute state, with pokes bypassing mute. It then makes sure the
 * high-importance alert channel exists, plays a panel-specific tone through SoundManager, and
 * posts a notification that opens MainActivity on the given panel. Sound comes only from
 * SoundManager calls, because both the channel and the built notification have their sound
 * removed.
 */
package com.evdedex;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import java.io.File;
import java.util.HashMap;

public class SyncMessageHandler {

    /**
     * Once a channel is created, its sound and importance can no longer be changed by the app.
     * showVisualAlert therefore creates this ID only when it is absent.
     */
    public static final String ALERT_CHANNEL_ID = "CM_Alerts_V24_PureSilent_HeadsUp";

    /**
     * Stores an unknown incoming peer as a contact in LocalRepo and broadcasts a contacts sync trigger.
     */
    public static void ensurePeerContactExists(Context ctx, LocalRepo repo, String currentPeerId, String decryptedPeerId) {
        // Null or empty IDs are ignored. A peer that getContactById already returns is left
        // untouched, and no broadcast is sent for it.
        if (decryptedPeerId != null && !decryptedPeerId.isEmpty()) {
            HashMap<String, String> existingPeer = repo.getContactById(decryptedPeerId);
            if (existingPeer == null) {
                // Save contact
                repo.addPeerFriend(decryptedPeerId, "Peer Friend", "08xxxx", "");
                // Ask the contacts list to refresh
                Intent refreshIntent = new Intent("CM_CONTACTS_SYNC_TRIGGER");
                // setPackage limits the broadcast to receivers inside this app.
                refreshIntent.setPackage(ctx.getPackageName());
                ctx.sendBroadcast(refreshIntent);
            }
        }
    }

    /**
     * Public helper to allow other handlers to play an in-chat notification sound 
     * safely and muting-aware.
     */
    public static void playInAppChatSound(Context ctx) {
        try {
            // Mute is checked only for the chat that is currently open. Any failure during the
            // lookup is swallowed, and the sound still plays.
            String peerId = SyncService.activeChatPeerId;
            if (peerId != null && !peerId.trim().isEmpty()) {
                LocalRepo repo = LocalRepo.getInstance(ctx);
                if (repo.isMuted(peerId)) {
                    return; // Muted - skip sound
                }
            }
        } catch (Throwable ignored) {}

        SoundManager.playNewChatSound(ctx);
    }

    /**
     * Triggers an Android heads-up notification with customized sounds and intent routing.
     */
    public static void showVisualAlert(final Context ctx, LocalRepo repo, String title, String msgText, String actionPanel, String senderId) {
        if (ctx == null) return;

        boolean isMutedSilent = false;
        
        // Block checks
        if (repo != null && senderId != null) {
            // Both the given ID and its lowercased, trimmed raw UUID are checked, so a block or
            // mute stored under either form applies.
            String cleanRawUUID = SecurityHelper.getRawStaticUUID(senderId).toLowerCase().trim();
            if (repo.isPeerBlocked(senderId) || repo.isPeerBlocked(cleanRawUUID)) {
                return; // Early exit if senderId is blocked
            }

            // Check for Poke
            boolean isPoke = (title != null && title.startsWith("Poke from "));
            // Pokes leave isMutedSilent false, so they still sound for muted peers. Blocked peers
            // have already returned above.
            if (!isPoke) {
                isMutedSilent = repo.isMuted(senderId) || repo.isMuted(cleanRawUUID);
            }
        }

        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;

        // Notification channels exist only from API 26. A failure while deleting the listed
        // channel IDs is ignored and does not stop channel creation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                nm.deleteNotificationChannel("CM_Alerts_V20_Sound_HeadsUp");
                nm.deleteNotificationChannel("CM_Alerts_V21_AppSound_HeadsUp");
                nm.deleteNotificationChannel("CM_Alerts_V19_Custom_Ringtone");
                nm.deleteNotificationChannel("CM_Alerts_V22_PureSilent_HeadsUp");
            } catch (Throwable ignored) {}

            // Once the channel exists, later calls keep its current settings, including any
            // changes the user made.
            if (nm.getNotificationChannel(ALERT_CHANNEL_ID) == null) {
                NotificationChannel alertChannel = new NotificationChannel(ALERT_CHANNEL_ID, "Peer Incoming Alerts", NotificationManager.IMPORTANCE_HIGH);
                alertChannel.setDescription("Heads-up alert notifications for incoming messages and calls");
                alertChannel.enableVibration(true);
                alertChannel.setVibrationPattern(new long[]{0, 350, 150, 350});
                alertChannel.enableLights(true);
                alertChannel.setLightColor(android.graphics.Color.CYAN);
                alertChannel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);
                alertChannel.setBypassDnd(true);
                
                // Completely disable OS sound playing on the channel (the app plays its own sound instead)
                alertChannel.setSound(null, null);
                nm.createNotificationChannel(alertChannel);
            }
        }

        Intent intent = new Intent(ctx, MainActivity.class);
        intent.putExtra("target_panel", actionPanel);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) flags |= PendingIntent.FLAG_IMMUTABLE;
        // Using the current time as the request code keeps each PendingIntent distinct. Without
        // it, FLAG_UPDATE_CURRENT could rewrite the target_panel extra of an alert already in the
        // tray.
        PendingIntent pi = PendingIntent.getActivity(ctx, (int) System.currentTimeMillis(), intent, flags);

        // Play individual custom tones with in-app muting and Poke priority:
        // - Poke alerts regardless of mute status
        // - Muted peers play NO sound
        if (!isMutedSilent) {
            // The poke title is checked before the panel. A panel other than GROUPS, CONTACTS or
            // CHATS plays nothing, and within CHATS a title containing "group" in any case picks
            // the group tone.
            if (title != null && title.startsWith("Poke from ")) {
                SoundManager.playPokeSound(ctx);
            } else if ("GROUPS".equalsIgnoreCase(actionPanel)) {
                SoundManager.playGroupInviteSound(ctx);
            } else if ("CONTACTS".equalsIgnoreCase(actionPanel)) {
                SoundManager.playPeerRequestSound(ctx);
            } else if ("CHATS".equalsIgnoreCase(actionPanel)) {
                if (title != null && title.toLowerCase().contains("group")) {
                    SoundManager.playGroupChatSound(ctx);
                } else {
                    SoundManager.playNewChatSound(ctx);
                }
            }
        }

        Bitmap largeIconBmp = null;
        if (senderId != null) {
            try {
                String rawSenderUUID = SecurityHelper.getRawStaticUUID(senderId).toLowerCase().trim();
                File imgFile = new File(ctx.getFilesDir(), "avatar_" + rawSenderUUID + ".jpg");
                if (imgFile.exists() && imgFile.length() > 0) {
                    Bitmap rawBmp = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                    if (rawBmp != null) {
                        // The avatar is scaled to 48 dp; for example, a density of 2.75 gives 132
                        // px square before the image is made circular. Any failure while decoding
                        // or scaling leaves the notification without a large icon.
                        int sizePx = (int) (48 * ctx.getResources().getDisplayMetrics().density);
                        Bitmap scaled = Bitmap.createScaledBitmap(rawBmp, sizePx, sizePx, true);
                        largeIconBmp = UIManager.getCircularBitmap(scaled);
                    }
                }
            } catch (Exception ignored) {}
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx, ALERT_CHANNEL_ID)
            .setContentTitle(title)
            .setContentText(msgText)
            .setSmallIcon(R.drawable.ic_small_logo)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setVibrate(new long[]{0, 350, 150, 350})
            .setLights(android.graphics.Color.CYAN, 1000, 1000)
            .setAutoCancel(true)
            .setSound(null) // No sound on the builder
            .setDefaults(0)  // Clear all defaults
            .setContentIntent(pi);

        if (largeIconBmp != null) {
            builder.setLargeIcon(largeIconBmp);
        }

        Notification notification = builder.build();

        // Absolutely ensure no sound is set inside the final notification object:
        notification.sound = null;
        // Clearing the sound on the built object as well keeps devices below API 26 silent, since
        // they use the notification's own sound and defaults rather than a channel.
        notification.defaults &= ~Notification.DEFAULT_SOUND;

        // ID combines sender and panel so notifications for different panels
        // from the same peer do not replace each other in the tray.
        int uniqueId;
        if (senderId != null) {
            // The same sender and panel give the same ID, so a newer alert replaces the earlier
            // one. With no sender, the time-based ID keeps each alert separate.
            uniqueId = senderId.hashCode() ^ actionPanel.hashCode();
        } else {
            uniqueId = (int) System.currentTimeMillis();
        }
        
        nm.notify(uniqueId, notification);
    }
}
