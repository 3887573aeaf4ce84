/*
 * Sends chat content from this device to one peer or to a group whose id starts with "grp_",
 * picking per recipient between a direct send to an address cached in
 * NetworkHelper.peerLocalIpCache when it shares this device's prefix, and a relay send with no
 * address. The transmit* methods run as tasks on a caller-supplied ExecutorService: they moderate
 * the caption, scan the media, copy it under a generated name into the incoming-media directory,
 * save a placeholder row in LocalRepo, build a thumbnail, rewrite the row as ready, and then call
 * broadcastChatMessageToTarget followed by a broadcastMediaReadyAfterUpload* method. Most entry
 * points first call checkSelfSuspendedAndNotify, which combines LocalRepo's self-block with the
 * "ModeratorPrefs" SharedPreferences. Each task registers its Future with ChatImageHelper under
 * the saved message id and unregisters it when it finishes. The registration only happens once the
 * submitting thread has stored that Future.
 */
package com.evdedex;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every member is static, and the class keeps no state of its own apart from TAG. Anything that
 * must last between calls lives in LocalRepo, SharedPreferences or NetworkHelper's peer address
 * cache, and background work runs either on a fresh Thread or on the executor the caller passes
 * in.
 */
public class ChatTransmissionManager {

    private static final String TAG = "ChatTransmissionMgr";

    /**
     * Treats two addresses as being on the same local subnet when they are equal
     * or share everything before the last dot.
     */
    public static boolean isSameLocalSubnet(String ip1, String ip2) {
        // A missing or empty address never counts as local. Callers pass the cached peer address
        // straight in, so a peer with no cache entry always falls through to the relay branch.
        if (ip1 == null || ip2 == null || ip1.isEmpty() || ip2.isEmpty()) return false;
        if (ip1.equals(ip2)) return true;
        
        int dot1 = ip1.lastIndexOf('.');
        int dot2 = ip2.lastIndexOf('.');
        // An index of -1 means there is no dot, and 0 means the only dot comes first. Either way
        // there is no usable prefix, so a dotless string such as an IPv6 address matches only when
        // it equals the other string exactly.
        if (dot1 <= 0 || dot2 <= 0) return false;
        
        String subnet1 = ip1.substring(0, dot1);
        String subnet2 = ip2.substring(0, dot2);
        
        // Return true if both IP addresses share the same local prefix subnet (e.g. 192.168.1)
        return subnet1.equalsIgnoreCase(subnet2);
    }

    /**
     * Sends one read receipt for a group, covering several message refs, to every accepted member
     * except this device and blocked peers. It returns without sending if any argument is null, if
     * the list is empty, or if every ref is blank once trimmed.
     */
    public static void broadcastGroupReadReceipt(Context context, LocalRepo localRepo, String targetGroupId, List<String> senderRefs) {
        if (context == null || localRepo == null || targetGroupId == null || senderRefs == null || senderRefs.isEmpty()) return;
        // The refs are trimmed, blanks are dropped, and the rest are joined with commas. For
        // example [" a ", "", "b"] becomes "a,b".
        StringBuilder nonces = new StringBuilder();
        for (String ref : senderRefs) {
            if (ref == null || ref.trim().isEmpty()) continue;
            if (nonces.length() > 0) nonces.append(',');
            nonces.append(ref.trim());
        }
        if (nonces.length() == 0) return;
        // The payload is "[GRP_READ]:<group>|<refs>|<millis>|<uuid>". The UUID loses its dashes
        // and leaves 32 hex characters, so two receipts for the same refs still produce different
        // payloads.
        String payload = "[GRP_READ]:" + targetGroupId + "|" + nonces + "|" + System.currentTimeMillis() + "|" + UUID.randomUUID().toString().replace("-", "");
        String myUUID = SecurityHelper.getRawStaticUUID(DeviceHelper.getDeviceID(context));
        ArrayList<String> members = localRepo.getAcceptedGroupMembers(targetGroupId);
        String myLocalIP = NetworkHelper.getLocalIpAddress();
        ArrayList<String> p2pMembers = new ArrayList<>();
        if (members != null) {
            for (String m : members) {
                // Self is detected by comparing the values getRawStaticUUID returns for the member
                // and for this device, ignoring case, rather than by comparing the member strings
                // themselves.
                if (m == null || SecurityHelper.getRawStaticUUID(m).equalsIgnoreCase(myUUID)) continue;
                if (localRepo.isPeerBlocked(m)) continue;
                String memberUUID = SecurityHelper.getRawStaticUUID(m);
                String memberLocalIP = NetworkHelper.peerLocalIpCache.get(memberUUID);
                // A member on the same prefix gets its own direct send to DIRECT_PORT. Every other
                // member is collected, and all of them go out in a single batch call afterwards.
                // Both routes carry no file and use -1L as the message id.
                if (isSameLocalSubnet(myLocalIP, memberLocalIP) && memberLocalIP != null && !memberLocalIP.isEmpty()) {
                    NetworkHelper.sendDirectP2PMsg(context, memberLocalIP, NetworkHelper.DIRECT_PORT, m, "SYS_CHAT_READ", payload, null, -1L);
                } else {
                    p2pMembers.add(m);
                }
            }
        }
        if (!p2pMembers.isEmpty()) {
            NetworkHelper.sendBatchSystemMsgAES(context, p2pMembers, "SYS_CHAT_READ", payload, -1L);
        }
    }

    /**
     * Posts the dismissal to the main looper so any thread can call this. A null dialog is
     * ignored. The isShowing check runs only when the post executes, and any Throwable raised
     * while dismissing is swallowed.
     */
    private static void safeDismissDialog(Dialog dialog) {
        if (dialog != null) {
            new Handler(Looper.getMainLooper()).post(() -> {
                try {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                } catch (Throwable ignored) {}
            });
        }
    }

    /**
     * Returns true when this device's account is suspended, and queues a non-cancelable notice
     * dialog on the main thread. A null context returns false, so callers without a context
     * continue as though the account were not suspended.
     */
    public static boolean checkSelfSuspendedAndNotify(Context context) {
        if (context == null) return false;
        LocalRepo repo = LocalRepo.getInstance(context);
        // The repository block is checked first. When it is set, the moderator preferences are not
        // read at all.
        if (repo.isSelfTempBlocked()) {
            new Handler(Looper.getMainLooper()).post(() -> {
                GlassDialog.show(context, "Account Suspended", "Your account is currently suspended for compliance review. Messaging, calling, and file transmission are restricted.", null, false, true, (yes, input) -> {});
            });
            return true;
        }
        SharedPreferences modPrefs = context.getSharedPreferences("ModeratorPrefs", Context.MODE_PRIVATE);
        boolean isSuspended = modPrefs.getBoolean("is_suspended", false);
        // A missing "suspend_until" defaults to 0. A flag stored without an end time therefore
        // counts as expired and is cleared in the else branch.
        long suspendUntil = modPrefs.getLong("suspend_until", 0L);
        if (isSuspended) {
            if (System.currentTimeMillis() < suspendUntil) {
                // The moderator suspension is copied into LocalRepo, so the next call returns
                // through the repository check above. For example, suspend_until = now + 60000
                // returns true here for the next minute.
                repo.setSelfTempBlocked(suspendUntil, "Account suspended by moderator.");
                new Handler(Looper.getMainLooper()).post(() -> {
                    GlassDialog.show(context, "Account Suspended", "Your account is currently suspended for compliance review. Messaging, calling, and file transmission are restricted.", null, false, true, (yes, input) -> {});
                });
                return true;
            } else {
                // Once the end time has passed, both preference keys are reset through an
                // asynchronous apply() and the repository block is cleared, so sending resumes and
                // the method returns false.
                modPrefs.edit().putBoolean("is_suspended", false).putLong("suspend_until", 0L).apply();
                repo.clearSelfTempBlock();
            }
        }
        return false;
    }

    /**
     * Matches camera scratch files by lowercase name: anything containing "temp_camera" or
     * starting with "tempimage_". The "temp_camera.jpg" that handleCameraResult reads matches. A
     * null or nonexistent file returns false.
     */
    private static boolean isEphemeralCameraCache(Context context, File file) {
        if (file == null || !file.exists()) {
            return false;
        }
        String name = file.getName().toLowerCase(Locale.ROOT);
        return name.contains("temp_camera")
            || name.startsWith("tempimage_");
    }

    /**
     * This overload is for activity callers. It passes the activity so that suspension and
     * moderation blocks can be reported on screen.
     */
    public static void broadcastChatMessageToTarget(ChatActivity activity, LocalRepo localRepo, String myDeviceId, String targetId, String chatType, String payloadMsg, File fileAttachment, long localMsgId) {
        broadcastChatMessageToTarget(activity, null, localRepo, myDeviceId, targetId, chatType, payloadMsg, fileAttachment, localMsgId);
    }

    /**
     * This overload is for callers with only a Context. A block caught by moderation is dropped
     * without a dialog, because no activity is available.
     */
    public static void broadcastChatMessageToTarget(Context context, LocalRepo localRepo, String myDeviceId, String targetId, String chatType, String payloadMsg, File fileAttachment, long localMsgId) {
        broadcastChatMessageToTarget(null, context, localRepo, myDeviceId, targetId, chatType, payloadMsg, fileAttachment, localMsgId);
    }

    /**
     * Shared implementation of both overloads. It resolves a context, stops on suspension or on
     * moderated text, and then sends on a new background thread. Groups get sender-key encryption
     * and per-recipient delivery tracking. A single peer is routed either directly or through
     * address resolution.
     */
    private static void broadcastChatMessageToTarget(ChatActivity activity, Context fallbackContext, LocalRepo localRepo, String myDeviceId, String targetId, String chatType, String payloadMsg, File fileAttachment, long localMsgId) {
        // The context comes from the activity first, then from fallbackContext, then from the live
        // MainActivity instance, and may end up null. A null context makes the suspension check
        // return false and skips text moderation.
        final Context safeContext = activity != null ? activity : (fallbackContext != null ? fallbackContext : (MainActivity.activeMainActivityInstance != null ? MainActivity.activeMainActivityInstance : null));
        if (checkSelfSuspendedAndNotify(safeContext)) {
            if (activity != null) {
                activity.runOnUiThread(() -> {
                    // Sent only when an activity was given. setPackage limits the
                    // "CM_ACCOUNT_BLOCKED_TEMP" broadcast to receivers in this app's own package.
                    Intent blockedIntent = new Intent("CM_ACCOUNT_BLOCKED_TEMP");
                    blockedIntent.setPackage(activity.getPackageName());
                    activity.sendBroadcast(blockedIntent);
                });
            }
            return;
        }
        // Only TEXT messages are moderated here. Media types carry JSON payloads, and their
        // captions are checked separately inside the transmit tasks.
        if ("TEXT".equalsIgnoreCase(chatType) && payloadMsg != null && safeContext != null) {
            // Peer-share and position payloads skip text moderation
            final boolean isSpecSysPayload = payloadMsg.contains("[JSON_PEER_SHARE]:") || payloadMsg.contains("[MY_POSITION]:");
            if (!isSpecSysPayload) {
                // The auto-destroy and broadcast-ref tags are removed first, so TextModerator sees
                // only the words the user typed.
                String cleanText = ChatTextHelper.stripBroadcastRefTag(ChatTextHelper.stripAutoDestroyTag(payloadMsg));
                TextModerator.ModerationResult modResult = TextModerator.analyzeText(safeContext, cleanText);
                if (modResult.isBlocked) {
                    if (activity != null) {
                        activity.runOnUiThread(() -> {
                            GlassDialog.show(activity, "Security Notice", "Message Transmission Blocked: Content detected as prohibited (" + modResult.category + ").", null, false, true, (d, s) -> {});
                        });
                    }
                    // A blocked message returns before any thread starts, so nothing is sent to
                    // any recipient.
                    return;
                }
            }
        }

        // Group ids are recognised by a case-insensitive "grp_" prefix. For example, "GRP_family"
        // takes the group path.
        boolean isGroup = targetId != null && targetId.toLowerCase().startsWith("grp_");
        if (isGroup) {
            new Thread(() -> {
                final Context ctx = safeContext;
                if (ctx == null) return;
                try {
                ArrayList<String> members = localRepo.getGroupMembers(targetId);
                // The group id is framed into the plaintext as "[GRP_ID]:<id>|||<payload>". If
                // sender-key encryption returns an empty string, this framed text is what each
                // member receives instead of ciphertext.
                String groupPayload = "[GRP_ID]:" + targetId + "|||" + payloadMsg;
                String ratchetPayload = groupPayload;
                // The local sender key is refreshed for this group before each encrypt call.
                GroupSenderKeyManager.refreshLocalKey(ctx, targetId);
                String encrypted = GroupSenderKeyManager.encrypt(ctx, targetId, groupPayload);
                if (!encrypted.isEmpty()) {
                    ratchetPayload = encrypted;
                } else {
                    Log.w(TAG, "Group ratchet unavailable, using pairwise E2EE for " + targetId);
                }
                String myUUID = SecurityHelper.getRawStaticUUID(myDeviceId);
                ArrayList<String> groupRecipients = new ArrayList<>();
                // Recipients exclude null entries, this device (matched by raw static UUID,
                // ignoring case) and blocked peers. If no one is left, the thread logs a warning
                // and returns.
                for (String m : members) {
                    if (m == null) continue;
                    if (SecurityHelper.getRawStaticUUID(m).equalsIgnoreCase(myUUID)) continue;
                    if (localRepo.isPeerBlocked(m)) continue;
                    groupRecipients.add(m);
                }
                if (groupRecipients.isEmpty()) {
                    Log.w(TAG, "Group send has no recipients: " + targetId);
                    return;
                }
                // Delivery records are created once per saved message, and only when localMsgId is
                // positive. A repeated call for the same id reuses the existing records.
                if (localMsgId > 0 && !localRepo.hasGroupDeliveryRecords(localMsgId)) {
                    localRepo.ensureGroupDeliveryRecords(localMsgId, targetId, groupRecipients);
                }
                // When records exist, only peers still pending are sent to. For example, with
                // recipients A, B and C and a pending list of [B], only B is sent to. Pending
                // entries are matched against each member's raw static UUID with exact contains(),
                // and an empty pending list ends the send.
                if (localMsgId > 0 && localRepo.hasGroupDeliveryRecords(localMsgId)) {
                    ArrayList<String> pendingPeers = localRepo.getPendingGroupDeliveryPeers(localMsgId);
                    if (pendingPeers.isEmpty()) return;
                    ArrayList<String> pendingRecipients = new ArrayList<>();
                    for (String m : groupRecipients) {
                        String raw = SecurityHelper.getRawStaticUUID(m);
                        if (pendingPeers.contains(raw)) {
                            pendingRecipients.add(m);
                        }
                    }
                    groupRecipients = pendingRecipients;
                    if (groupRecipients.isEmpty()) return;
                }
                Log.d(TAG, "Group send start: group=" + targetId + " recipients=" + groupRecipients.size() + " type=" + chatType);
                // Recipients are split by route. Same-prefix members get a direct send, and every
                // other member gets a relay send and is queued for the media-ready signal below.
                String myLocalIP = NetworkHelper.getLocalIpAddress();
                ArrayList<String> webSocketRelayMembers = new ArrayList<>();
                for (String m : groupRecipients) {
                    String targetUUID = SecurityHelper.getRawStaticUUID(m);
                    String targetLocalIP = NetworkHelper.peerLocalIpCache.get(targetUUID);
                    boolean isSameLocalSubnet = isSameLocalSubnet(myLocalIP, targetLocalIP);
                    if (isSameLocalSubnet && targetLocalIP != null && !targetLocalIP.isEmpty()) {
                        // Only the direct route carries fileAttachment. The relay call passes a
                        // null file, and relay members instead learn about the file through the
                        // media-ready step after the loop.
                        NetworkHelper.sendDirectP2PMsg(ctx, targetLocalIP, NetworkHelper.DIRECT_PORT, m, chatType, ratchetPayload, fileAttachment, localMsgId, true);
                    } else {
                        // A null address with port 0 is the relay form of sendDirectP2PMsg. For
                        // TEXT messages, each relay member also gets a zero-knowledge push.
                        NetworkHelper.sendDirectP2PMsg(ctx, null, 0, m, chatType, ratchetPayload, null, localMsgId, true);
                        if ("TEXT".equalsIgnoreCase(chatType)) {
                            NetworkHelper.sendZeroKnowledgePush(ctx, m);
                        }
                        webSocketRelayMembers.add(m);
                    }
                }
                // The media-ready signal is needed only when a file exists and at least one member
                // went by relay. The file's own name and length are passed as both the original
                // and the compressed values, and the first relay member is given as the uploaded
                // target.
                if (fileAttachment != null && fileAttachment.exists() && !webSocketRelayMembers.isEmpty()) {
                    String origName = fileAttachment.getName();
                    long bytesSize = fileAttachment.length();
                    String firstWebSocketRelayMember = webSocketRelayMembers.get(0);
                    broadcastMediaReadyAfterUploadToTargets(ctx, localRepo, myDeviceId, webSocketRelayMembers, firstWebSocketRelayMember, fileAttachment, origName, origName, origName, bytesSize, bytesSize, chatType, "");
                }
            } catch (Throwable t) {
                Log.e(TAG, "Group broadcast error: " + t.getMessage());
            }
            }).start();
        } else {
            new Thread(() -> {
                final Context ctx = safeContext;
                try {
                // A blocked peer is matched by its raw id or by its raw static UUID. When
                // localRepo is null the check is skipped.
                if (localRepo != null && (localRepo.isPeerBlocked(targetId) || localRepo.isPeerBlocked(SecurityHelper.getRawStaticUUID(targetId)))) return;
                // Check local IP subnet
                String targetUUID = SecurityHelper.getRawStaticUUID(targetId);
                String myLocalIP = NetworkHelper.getLocalIpAddress();
                String targetLocalIP = NetworkHelper.peerLocalIpCache.get(targetUUID);
                boolean isSameLocalSubnet = isSameLocalSubnet(myLocalIP, targetLocalIP);
                
                // The context check comes after the address lookups, which do not need one, and
                // before any send, which does.
                if (ctx == null) return;
                // Same-prefix peers get a direct send that includes the attachment. Otherwise a
                // TEXT push goes out first, and then the peer's address is resolved
                // asynchronously.
                if (isSameLocalSubnet && targetLocalIP != null && !targetLocalIP.isEmpty()) {
                    NetworkHelper.sendDirectP2PMsg(ctx, targetLocalIP, NetworkHelper.DIRECT_PORT, targetId, chatType, payloadMsg, fileAttachment, localMsgId, true);
                } else {
                    if ("TEXT".equalsIgnoreCase(chatType)) {
                        NetworkHelper.sendZeroKnowledgePush(ctx, targetId);
                    }
                    // When an address is found, the message is sent straight to it. When the peer
                    // is offline, the relay form with a null address is used. The attachment and
                    // localMsgId are passed in both cases.
                    NetworkHelper.getPeerIPAddress(ctx, targetId, new NetworkHelper.IPCallback() {
                        @Override
                        public void onIPReceived(String ip, int port) {
                            NetworkHelper.sendDirectP2PMsg(ctx, ip, port, targetId, chatType, payloadMsg, fileAttachment, localMsgId, true);
                        }
                        @Override public void onOffline() { 
                            NetworkHelper.sendDirectP2PMsg(ctx, null, 0, targetId, chatType, payloadMsg, fileAttachment, localMsgId, true);
                        }
                    });
                }
            } catch (Throwable t) {
                Log.e(TAG, "Direct message broadcast error: " + t.getMessage());
            }
            }).start();
        }
    }

    /**
     * Sends one image whose original and optional thumbnail are already on disk, as
     * handleCameraResult prepares them. The dialog is dismissed and suspension is checked on the
     * caller's thread. All other work runs on sendExecutor in three phases: placeholder row,
     * thumbnail, then the ready row and the broadcast.
     */
    public static void transmitImagePairMsg(ChatActivity activity, LocalRepo localRepo, String myDeviceId, String targetId, ExecutorService sendExecutor, File internalOriginal, File internalThumb, String originalName, Dialog progDialog, String caption) {
        safeDismissDialog(progDialog);
        if (checkSelfSuspendedAndNotify(activity)) return;
        // One-element arrays let the lambda record the saved message id for the finally block, and
        // let it read the Future that is stored only after submit() returns.
        final long[] localMsgIdHolder = {-1L};
        final Future<?>[] taskFutureHolder = new Future[1];
        Runnable imageTask = () -> {
            try {
                // A worker that is already interrupted, for example because its Future was
                // cancelled with interruption before it started, stops before doing anything.
                if (Thread.currentThread().isInterrupted()) return;
                // The caption is moderated only when an activity is present. Its auto-destroy tag
                // is stripped first, and a blocked caption cancels the send with a notice.
                if (activity != null && caption != null && !caption.trim().isEmpty()) {
                    String cleanCaption = ChatTextHelper.stripAutoDestroyTag(caption);
                    TextModerator.ModerationResult modResult = TextModerator.analyzeText(activity, cleanCaption);
                    if (modResult.isBlocked) {
                        activity.runOnUiThread(() -> {
                            GlassDialog.show(activity, "Security Notice", "Transmission Cancelled: Caption contains prohibited content (" + modResult.category + ").", null, false, true, (d, s) -> {});
                        });
                        return;
                    }
                }
                // The inspection dialog appears only while the activity is not finishing. Any
                // verdict other than Verdict.SAFE stops the send and shows the prohibited-content
                // dialog for the file.
                if (internalOriginal != null && internalOriginal.exists()) {
                    if (activity != null && !activity.isFinishing()) {
                        MediaSafetyEngine.showInspectionDialog(activity);
                    }
                    MediaSafetyEngine.Verdict verdict = MediaSafetyEngine.scan(activity, internalOriginal);
                    MediaSafetyEngine.dismissInspectionDialog();
                    if (verdict != MediaSafetyEngine.Verdict.SAFE) {
                        if (activity != null) {
                            activity.runOnUiThread(() -> {
                                MediaSafetyEngine.showProhibitedContentDialog(activity, internalOriginal, MediaSafetyEngine.getMessage(verdict), null);
                            });
                        }
                        return;
                    }
                }

                // The extension is the lowercased text after the last dot, so "photo.JPEG" gives
                // "jpeg". A name without a dot keeps "jpg".
                String ext = "jpg";
                if (originalName != null && originalName.contains(".")) {
                    ext = originalName.substring(originalName.lastIndexOf(".") + 1).toLowerCase(Locale.ROOT);
                }
                String finalOriginalName = originalName;
                // Names that already carry "EvdeDex_Img_" or "stccnm" are kept. Others become
                // "EvdeDex_Img_<millis>_<nnn>.<ext>", where (int)(Math.random()*900+100) is
                // always between 100 and 999.
                if (!originalName.startsWith("EvdeDex_Img_") && !originalName.startsWith("stccnm")) {
                    finalOriginalName = "EvdeDex_Img_" + System.currentTimeMillis() + "_" + (int)(Math.random()*900+100) + "." + ext;
                }
                final String cleanBaseName = ChatImageHelper.getCleanFileName(finalOriginalName);
                // The size is taken from the internal original, not from the public copy made
                // below. A null original records 0.
                final long originalFileSize = internalOriginal != null ? internalOriginal.length() : 0;
                
                final String lowerName = finalOriginalName.toLowerCase(Locale.ROOT);
                final boolean isSinglePng = lowerName.endsWith(".png");
                final boolean isSingleGif = lowerName.endsWith(".gif");
                final boolean isStickerOrGif = isSinglePng || isSingleGif || lowerName.startsWith("stccnm");

                File targetStorageFile = internalOriginal;
                File pubImageDir = ChatFileStorageHelper.getIncomingMediaDir("IMAGE", finalOriginalName);
                File pubTarget = new File(pubImageDir, finalOriginalName);
                // The image is copied into the public incoming-media directory unless it is
                // already there. The copy replaces the stored path only if it exists and is not
                // empty; otherwise the internal original stays as the attachment.
                if (!internalOriginal.getAbsolutePath().equals(pubTarget.getAbsolutePath())) {
                    ThemeHelper.copyFile(internalOriginal, pubTarget);
                    if (pubTarget.exists() && pubTarget.length() > 0) {
                        targetStorageFile = pubTarget;
                    }
                }

                // 1. Save a placeholder message before the thumbnail is ready
                String cleanCaption = caption != null ? caption.trim() : "";
                String autoDestroyTagPrefix = "";
                // The duration is read from the raw caption. When it is positive, the tag is
                // rebuilt as a prefix outside the JSON and removed from the caption. A 30-second
                // caption therefore gives buildAutoDestroyTag(30) + "[JSON_IMG]:{...}", with an
                // untagged caption inside.
                int autoDestroySec = ChatTextHelper.getAutoDestroyDurationSeconds(caption);
                if (autoDestroySec > 0) {
                    autoDestroyTagPrefix = ChatTextHelper.buildAutoDestroyTag(autoDestroySec);
                    cleanCaption = ChatTextHelper.stripAutoDestroyTag(cleanCaption);
                }

                JSONObject phase0JsonObj = new JSONObject();
                phase0JsonObj.put("thumb_base64", "");
                phase0JsonObj.put("compressed_name", finalOriginalName);
                phase0JsonObj.put("original_name", finalOriginalName);
                phase0JsonObj.put("file_size", originalFileSize);
                phase0JsonObj.put("original_size", originalFileSize);
                // Stickers, PNGs and GIFs are sent as-is, so they are ready immediately
                phase0JsonObj.put("is_ready", isStickerOrGif);
                phase0JsonObj.put("is_rendering", false);
                if (!cleanCaption.isEmpty()) phase0JsonObj.put("caption", cleanCaption);

                String phase0Payload = autoDestroyTagPrefix + "[JSON_IMG]:" + phase0JsonObj.toString();
                // The reply prefix is added in front of the placeholder, and the preview is
                // cleared so the next message is not sent as a reply too.
                if (activity != null && activity.isReplying()) {
                    phase0Payload = activity.getReplyPayloadPrefix() + phase0Payload;
                    activity.clearReplyPreview();
                }
                // The row is saved with status 0 and the stored file's path. The returned id is
                // then used for the payload update, the Future registration and the broadcast.
                long msgId = localRepo.saveChatWithStatus(targetId, myDeviceId, "IMAGE", phase0Payload, targetStorageFile.getAbsolutePath(), 0);
                localMsgIdHolder[0] = msgId;
                // The Future is registered only if the submitting thread has already stored it. If
                // this task reaches this point first, the holder is still null and registration is
                // skipped.
                if (taskFutureHolder[0] != null) {
                    ChatImageHelper.registerCompressionTask(msgId, finalOriginalName, taskFutureHolder[0]);
                }
                // The history is reloaded so the placeholder appears immediately, marked not ready
                // unless the image is a sticker, PNG or GIF.
                if (activity != null) activity.runOnUiThread(activity::loadChatHistory);

                // 2. Build the thumbnail (stickers, PNGs and GIFs skip it)
                String thumbBase64 = "";
                if (!isStickerOrGif && !isSinglePng && !isSingleGif) {
                    File thumbFileToUse = internalThumb;
                    // A supplied thumbnail is used only if it exists and is not empty. Otherwise
                    // one is generated from the stored image under the cleaned base name.
                    if (thumbFileToUse == null || !thumbFileToUse.exists() || thumbFileToUse.length() == 0) {
                        thumbFileToUse = ChatImageHelper.compressImageToThumbnail(activity, targetStorageFile, cleanBaseName);
                    }
                    if (thumbFileToUse != null && thumbFileToUse.exists() && thumbFileToUse.length() > 0) {
                        try (FileInputStream fis = new FileInputStream(thumbFileToUse)) {
                            // The whole thumbnail file is read into a buffer sized by its length
                            // and encoded with NO_WRAP, giving one line that fits inside the JSON
                            // string. Any read failure leaves thumbBase64 empty.
                            byte[] bytes = new byte[(int) thumbFileToUse.length()];
                            fis.read(bytes);
                            thumbBase64 = Base64.encodeToString(bytes, Base64.NO_WRAP);
                        } catch (Throwable ignored) {}
                    }
                }

                // A second cancellation point comes after the thumbnail work. If it returns here,
                // the placeholder row stays saved without the ready update.
                if (Thread.currentThread().isInterrupted()) return;

                // 3. Mark the message ready and broadcast it
                JSONObject readyJsonObj = new JSONObject();
                // Encryption metadata goes in first, so the ready JSON carries media_id and
                // media_secret alongside the thumbnail and sizes.
                attachMediaEncryption(activity, readyJsonObj, finalOriginalName);
                readyJsonObj.put("thumb_base64", thumbBase64);
                readyJsonObj.put("compressed_name", finalOriginalName);
                readyJsonObj.put("original_name", finalOriginalName);
                readyJsonObj.put("file_size", originalFileSize);
                readyJsonObj.put("original_size", originalFileSize);
                readyJsonObj.put("is_ready", true);
                readyJsonObj.put("is_rendering", false);
                if (!cleanCaption.isEmpty()) readyJsonObj.put("caption", cleanCaption);

                String readyPayload = autoDestroyTagPrefix + "[JSON_IMG]:" + readyJsonObj.toString();
                // The local row is rewritten with the ready payload. The attachment path and the
                // media record are saved, and the name is removed from
                // ChatActivity.activeImageDownloads.
                localRepo.updateLocalChatPayloadOnly(msgId, readyPayload);
                localRepo.updateAttachmentPath(targetId, finalOriginalName, targetStorageFile.getAbsolutePath());
                localRepo.recordDownloadedMedia(targetId, finalOriginalName, targetStorageFile.getAbsolutePath(), "IMAGE", originalFileSize);
                ChatActivity.activeImageDownloads.remove(finalOriginalName);
                if (activity != null) activity.runOnUiThread(activity::loadChatHistory);

                // No file is passed to broadcastChatMessageToTarget, because the image itself is
                // announced separately through broadcastMediaReadyAfterUpload, which sends only
                // when the target is reachable.
                broadcastChatMessageToTarget(activity, localRepo, myDeviceId, targetId, "IMAGE", readyPayload, null, msgId);
                broadcastMediaReadyAfterUpload(activity, localRepo, myDeviceId, targetId, targetStorageFile, finalOriginalName, finalOriginalName, finalOriginalName, originalFileSize, originalFileSize, "IMAGE", cleanCaption);
            } catch (Throwable t) {
                Log.e(TAG, "Image transmission error: " + t.getMessage());
            } finally {
                // The inspection dialog is dismissed again here so that it closes even if an
                // exception occurred between showing and dismissing it. The compression task is
                // unregistered only if a message id was saved.
                MediaSafetyEngine.dismissInspectionDialog();
                if (localMsgIdHolder[0] > 0) {
                    ChatImageHelper.unregisterCompressionTask(localMsgIdHolder[0]);
                }
            }
        };

        // The Future is stored only after submit() returns. The task reads the holder later, once
        // its row is saved.
        Future<?> submitFuture = sendExecutor.submit(imageTask);
        taskFutureHolder[0] = submitFuture;
    }

    /**
     * Sends a single file as IMAGE, MEDIA, VOICE or DOCUMENT. A missing file only dismisses the
     * dialog and returns, before the suspension check. The rest runs as one task on sendExecutor,
     * and each branch builds its own file name, JSON and prefix.
     */
    public static void transmitFileMsg(ChatActivity activity, LocalRepo localRepo, String myDeviceId, String targetId, ExecutorService sendExecutor, File file, String chatType, Dialog progDialog, String caption) {
        if (file == null || !file.exists()) {
            safeDismissDialog(progDialog);
            return;
        }
        safeDismissDialog(progDialog);
        if (checkSelfSuspendedAndNotify(activity)) return;
        final long[] localMsgIdHolder = {-1L};
        final Future<?>[] taskFutureHolder = new Future[1];

        Runnable sendTask = () -> {
            try {
                if (Thread.currentThread().isInterrupted()) return;
                if (activity != null && caption != null && !caption.trim().isEmpty()) {
                    String cleanCaption = ChatTextHelper.stripAutoDestroyTag(caption);
                    TextModerator.ModerationResult modResult = TextModerator.analyzeText(activity, cleanCaption);
                    if (modResult.isBlocked) {
                        activity.runOnUiThread(() -> {
                            GlassDialog.show(activity, "Security Notice", "Transmission Cancelled: Caption contains prohibited content (" + modResult.category + ").", null, false, true, (d, s) -> {});
                        });
                        return;
                    }
                }
                // Only IMAGE and MEDIA files go through MediaSafetyEngine. VOICE and DOCUMENT
                // files skip the scan.
                if ("IMAGE".equalsIgnoreCase(chatType) || "MEDIA".equalsIgnoreCase(chatType)) {
                    if (activity != null && !activity.isFinishing()) {
                        MediaSafetyEngine.showInspectionDialog(activity);
                    }
                    MediaSafetyEngine.Verdict verdict = MediaSafetyEngine.scan(activity, file);
                    MediaSafetyEngine.dismissInspectionDialog();
                    if (verdict != MediaSafetyEngine.Verdict.SAFE) {
                        if (activity != null) {
                            activity.runOnUiThread(() -> {
                                MediaSafetyEngine.showProhibitedContentDialog(activity, file, MediaSafetyEngine.getMessage(verdict), null);
                            });
                        }
                        return;
                    }
                }
                final boolean isStatusInternalCache = isEphemeralCameraCache(activity, file);
                // One timestamp and one suffix between 100 and 999 are drawn per task and shared
                // by whichever branch builds a generated name, for example
                // "EvdeDex_Voice_<millis>_<nnn>.m4a".
                final long currentTime = System.currentTimeMillis();
                final int randomSuffix = (int)(Math.random() * 900 + 100);
                String cleanCaption = caption != null ? caption.trim() : "";
                String autoDestroyTagPrefix = "";
                int autoDestroySec = ChatTextHelper.getAutoDestroyDurationSeconds(caption);
                if (autoDestroySec > 0) {
                    autoDestroyTagPrefix = ChatTextHelper.buildAutoDestroyTag(autoDestroySec);
                    cleanCaption = ChatTextHelper.stripAutoDestroyTag(cleanCaption);
                }

                // The image branch follows the same three phases as transmitImagePairMsg. It
                // always builds the thumbnail from the stored copy and takes the size from the
                // stored file.
                if ("IMAGE".equals(chatType)) {
                    String ext = "jpg";
                    String fileName = file.getName();
                    if (fileName.contains(".")) {
                        ext = fileName.substring(fileName.lastIndexOf(".") + 1).toLowerCase(Locale.ROOT);
                    }
                    final boolean isSinglePng = ext.equals("png");
                    final boolean isSingleGif = ext.equals("gif");
                    final boolean isStickerOrGif = isSinglePng || isSingleGif || fileName.toLowerCase(Locale.ROOT).startsWith("stccnm");
                    
                    String finalOriginalName = fileName;
                    if (!fileName.startsWith("EvdeDex_Img_") && !fileName.startsWith("stccnm")) {
                        finalOriginalName = "EvdeDex_Img_" + currentTime + "_" + randomSuffix + "." + ext;
                    }
                    
                    File pubImageDir = ChatFileStorageHelper.getIncomingMediaDir("IMAGE", finalOriginalName);
                    File pubTarget = new File(pubImageDir, finalOriginalName);
                    if (!file.getAbsolutePath().equals(pubTarget.getAbsolutePath())) {
                        ThemeHelper.copyFile(file, pubTarget);
                    }
                    // If the public copy is missing or empty, the source file itself is stored and
                    // sent.
                    final File targetStorageFile = (pubTarget.exists() && pubTarget.length() > 0) ? pubTarget : file;
                    final String cleanBaseName = ChatImageHelper.getCleanFileName(finalOriginalName);
                    final long originalFileSize = targetStorageFile.length();

                    // 1. Save a placeholder message before the thumbnail is ready
                    JSONObject phase0JsonObj = new JSONObject();
                    phase0JsonObj.put("thumb_base64", "");
                    phase0JsonObj.put("compressed_name", finalOriginalName);
                    phase0JsonObj.put("original_name", finalOriginalName);
                    phase0JsonObj.put("file_size", originalFileSize);
                    phase0JsonObj.put("original_size", originalFileSize);
                    phase0JsonObj.put("is_ready", isStickerOrGif || isSinglePng || isSingleGif);
                    phase0JsonObj.put("is_rendering", false);
                    if (!cleanCaption.isEmpty()) phase0JsonObj.put("caption", cleanCaption);

                    String phase0Payload = autoDestroyTagPrefix + "[JSON_IMG]:" + phase0JsonObj.toString();
                    if (activity != null && activity.isReplying()) {
                        phase0Payload = activity.getReplyPayloadPrefix() + phase0Payload;
                        activity.clearReplyPreview();
                    }
                    long msgId = localRepo.saveChatWithStatus(targetId, myDeviceId, "IMAGE", phase0Payload, targetStorageFile.getAbsolutePath(), 0);
                    localMsgIdHolder[0] = msgId;
                    if (taskFutureHolder[0] != null) {
                        ChatImageHelper.registerCompressionTask(msgId, finalOriginalName, taskFutureHolder[0]);
                    }
                    if (activity != null) activity.runOnUiThread(activity::loadChatHistory);

                    // 2. Compress/Generate Thumbnail (Stickers, PNG, GIF skip thumbnail generation)
                    String thumbBase64 = "";
                    // PNG, GIF and sticker names send no thumbnail, and their placeholder was
                    // already saved as ready.
                    if (!isStickerOrGif && !isSinglePng && !isSingleGif) {
                        File internalThumb = ChatImageHelper.compressImageToThumbnail(activity, targetStorageFile, cleanBaseName);
                        if (internalThumb != null && internalThumb.exists()) {
                            try (FileInputStream fis = new FileInputStream(internalThumb)) {
                                byte[] bytes = new byte[(int) internalThumb.length()];
                                fis.read(bytes);
                                thumbBase64 = Base64.encodeToString(bytes, Base64.NO_WRAP);
                            } catch (Throwable ignored) {}
                        }
                    }

                    if (Thread.currentThread().isInterrupted()) return;

                    // 3. Ready Update & Broadcast
                    JSONObject readyJsonObj = new JSONObject();
                    attachMediaEncryption(activity, readyJsonObj, finalOriginalName);
                    readyJsonObj.put("thumb_base64", thumbBase64);
                    readyJsonObj.put("compressed_name", finalOriginalName);
                    readyJsonObj.put("original_name", finalOriginalName);
                    readyJsonObj.put("file_size", originalFileSize);
                    readyJsonObj.put("original_size", originalFileSize);
                    readyJsonObj.put("is_ready", true);
                    readyJsonObj.put("is_rendering", false);
                    if (!cleanCaption.isEmpty()) readyJsonObj.put("caption", cleanCaption);

                    String readyPayload = autoDestroyTagPrefix + "[JSON_IMG]:" + readyJsonObj.toString();
                    localRepo.updateLocalChatPayloadOnly(msgId, readyPayload);
                    localRepo.updateAttachmentPath(targetId, finalOriginalName, targetStorageFile.getAbsolutePath());
                    localRepo.recordDownloadedMedia(targetId, finalOriginalName, targetStorageFile.getAbsolutePath(), "IMAGE", originalFileSize);
                    ChatActivity.activeImageDownloads.remove(finalOriginalName);
                    if (activity != null) activity.runOnUiThread(activity::loadChatHistory);

                    broadcastChatMessageToTarget(activity, localRepo, myDeviceId, targetId, "IMAGE", readyPayload, null, msgId);
                    broadcastMediaReadyAfterUpload(activity, localRepo, myDeviceId, targetId, targetStorageFile, finalOriginalName, finalOriginalName, finalOriginalName, originalFileSize, originalFileSize, "IMAGE", cleanCaption);
                } else if ("MEDIA".equals(chatType)) {
                    // Without a dot the extension stays "mp4", so the file is treated as video.
                    String ext = "mp4";
                    String fileName = file.getName();
                    if (fileName.contains(".")) {
                        ext = fileName.substring(fileName.lastIndexOf(".") + 1).toLowerCase(Locale.ROOT);
                    }
                    // Audio is detected by the extension's ending. "song.MP3" lowercases to "mp3"
                    // and counts as audio, and "flac" is included here.
                    boolean isAudio = ext.endsWith("mp3") || ext.endsWith("wav") || ext.endsWith("m4a") || ext.endsWith("flac");
                    // Audio skips the placeholder phase and the thumbnail, and is saved ready
                    // straight away. Unlike the other branches, it passes the stored file to
                    // broadcastChatMessageToTarget, so same-prefix peers receive it directly.
                    if (isAudio) {
                        String finalOriginalName = fileName;
                        if (!fileName.startsWith("EvdeDex_Aud_")) {
                            finalOriginalName = "EvdeDex_Aud_" + currentTime + "_" + randomSuffix + "." + ext;
                        }
                        File pubAudioDir = ChatFileStorageHelper.getIncomingMediaDir("MEDIA", finalOriginalName);
                        File pubTarget = new File(pubAudioDir, finalOriginalName);
                        if (!file.getAbsolutePath().equals(pubTarget.getAbsolutePath())) {
                            ThemeHelper.copyFile(file, pubTarget);
                        }
                        final File targetStorageFile = (pubTarget.exists() && pubTarget.length() > 0) ? pubTarget : file;
                        final long fSize = targetStorageFile.length();
                        JSONObject jsonObj = new JSONObject();
                        attachMediaEncryption(activity, jsonObj, finalOriginalName);
                        jsonObj.put("original_name", finalOriginalName);
                        jsonObj.put("compressed_name", finalOriginalName);
                        jsonObj.put("file_size", fSize);
                        jsonObj.put("original_size", fSize);
                        jsonObj.put("is_video", false);
                        jsonObj.put("is_ready", true);
                        jsonObj.put("is_rendering", false);
                        if (!cleanCaption.isEmpty()) jsonObj.put("caption", cleanCaption);
                        
                        String readyPayload = autoDestroyTagPrefix + "[JSON_MED]:" + jsonObj.toString();
                        if (activity != null && activity.isReplying()) {
                            readyPayload = activity.getReplyPayloadPrefix() + readyPayload;
                            activity.clearReplyPreview();
                        }
                        long msgId = localRepo.saveChatWithStatus(targetId, myDeviceId, "MEDIA", readyPayload, targetStorageFile.getAbsolutePath(), 0);
                        localRepo.recordDownloadedMedia(targetId, finalOriginalName, targetStorageFile.getAbsolutePath(), "AUDIO", fSize);
                        if (activity != null) activity.runOnUiThread(activity::loadChatHistory);
                        
                        broadcastChatMessageToTarget(activity, localRepo, myDeviceId, targetId, "MEDIA", readyPayload, targetStorageFile, msgId);
                        broadcastMediaReadyAfterUpload(activity, localRepo, myDeviceId, targetId, targetStorageFile, finalOriginalName, finalOriginalName, finalOriginalName, fSize, fSize, "AUDIO", cleanCaption);
                        // The return keeps the audio case from falling through into the video
                        // handling below.
                        return;
                    }
                    // A recording counts as a video chat when its path contains "chat_vc_rec", its
                    // name starts with "captured_vc_" (CameraRecorder's copy of the clip) or it
                    // already starts with "EvdeDex_VC_". Names with either EvdeDex prefix are
                    // kept unchanged.
                    final boolean isVideoChat = file.getAbsolutePath().contains("chat_vc_rec") || file.getName().startsWith("captured_vc_") || file.getName().startsWith("EvdeDex_VC_");
                    // The prefix depends on isVideoChat, so a "captured_vc_" clip gets a fresh
                    // "EvdeDex_VC_<millis>_<nnn>.<ext>" name.
                    final String prefixName = isVideoChat ? "EvdeDex_VC_" : "EvdeDex_Med_";
                    
                    String finalOriginalName = fileName;
                    if (!fileName.startsWith("EvdeDex_VC_") && !fileName.startsWith("EvdeDex_Med_")) {
                        finalOriginalName = prefixName + currentTime + "_" + randomSuffix + "." + ext;
                    }
                    
                    File pubVideoDir = ChatFileStorageHelper.getIncomingMediaDir("VIDEO", finalOriginalName);
                    File pubTarget = new File(pubVideoDir, finalOriginalName);
                    if (!file.getAbsolutePath().equals(pubTarget.getAbsolutePath())) {
                        ThemeHelper.copyFile(file, pubTarget);
                    }
                    final File targetStorageFile = (pubTarget.exists() && pubTarget.length() > 0) ? pubTarget : file;
                    final String cleanBaseName = ChatImageHelper.getCleanFileName(finalOriginalName);
                    final long originalFileSize = targetStorageFile.length();

                    // 1. Save a placeholder message before the thumbnail is ready
                    JSONObject phase0JsonObj = new JSONObject();
                    phase0JsonObj.put("thumb_base64", "");
                    phase0JsonObj.put("compressed_name", finalOriginalName);
                    phase0JsonObj.put("original_name", finalOriginalName);
                    phase0JsonObj.put("file_size", originalFileSize);
                    phase0JsonObj.put("original_size", originalFileSize);
                    phase0JsonObj.put("is_video", true);
                    phase0JsonObj.put("is_video_chat", isVideoChat);
                    // Videos always start with is_ready false, and is_video_chat lets the
                    // placeholder show the kind of clip before the thumbnail exists.
                    phase0JsonObj.put("is_ready", false);
                    phase0JsonObj.put("is_rendering", false);
                    if (!cleanCaption.isEmpty()) phase0JsonObj.put("caption", cleanCaption);

                    String phase0Payload = autoDestroyTagPrefix + "[JSON_MED]:" + phase0JsonObj.toString();
                    if (activity != null && activity.isReplying()) {
                        phase0Payload = activity.getReplyPayloadPrefix() + phase0Payload;
                        activity.clearReplyPreview();
                    }
                    long msgId = localRepo.saveChatWithStatus(targetId, myDeviceId, "MEDIA", phase0Payload, targetStorageFile.getAbsolutePath(), 0);
                    localMsgIdHolder[0] = msgId;
                    if (taskFutureHolder[0] != null) {
                        ChatImageHelper.registerCompressionTask(msgId, finalOriginalName, taskFutureHolder[0]);
                    }
                    if (activity != null) activity.runOnUiThread(activity::loadChatHistory);

                    // 2. Generate Video Thumbnail
                    String thumbBase64 = "";
                    // A thumbnail is attempted only for files over 1024 bytes and only when an
                    // activity exists. It is written as "thumb_<cleanBaseName>" in the app files
                    // directory, and the encoded result goes into thumb_base64.
                    if (targetStorageFile.length() > 1024 && activity != null) {
                        File internalThumb = new File(activity.getFilesDir(), "thumb_" + cleanBaseName);
                        thumbBase64 = StatusVideoEngine.generateVideoChatThumbnail4k(activity, targetStorageFile, internalThumb);
                    }

                    if (Thread.currentThread().isInterrupted()) return;

                    // 3. Ready Update & Broadcast
                    JSONObject readyJsonObj = new JSONObject();
                    attachMediaEncryption(activity, readyJsonObj, finalOriginalName);
                    readyJsonObj.put("thumb_base64", thumbBase64);
                    readyJsonObj.put("compressed_name", finalOriginalName);
                    readyJsonObj.put("original_name", finalOriginalName);
                    readyJsonObj.put("file_size", originalFileSize);
                    readyJsonObj.put("original_size", originalFileSize);
                    readyJsonObj.put("is_video", true);
                    readyJsonObj.put("is_video_chat", isVideoChat);
                    readyJsonObj.put("is_ready", true);
                    readyJsonObj.put("is_rendering", false);
                    if (!cleanCaption.isEmpty()) readyJsonObj.put("caption", cleanCaption);

                    String readyPayload = autoDestroyTagPrefix + "[JSON_MED]:" + readyJsonObj.toString();
                    localRepo.updateLocalChatPayloadOnly(msgId, readyPayload);
                    localRepo.updateAttachmentPath(targetId, finalOriginalName, targetStorageFile.getAbsolutePath());
                    localRepo.recordDownloadedMedia(targetId, finalOriginalName, targetStorageFile.getAbsolutePath(), "VIDEO", originalFileSize);
                    ChatActivity.activeImageDownloads.remove(finalOriginalName);
                    if (activity != null) activity.runOnUiThread(activity::loadChatHistory);

                    broadcastChatMessageToTarget(activity, localRepo, myDeviceId, targetId, "MEDIA", readyPayload, null, msgId);
                    // The media-ready type stays "MEDIA" here, while the audio branch above uses
                    // "AUDIO".
                    broadcastMediaReadyAfterUpload(activity, localRepo, myDeviceId, targetId, targetStorageFile, finalOriginalName, finalOriginalName, finalOriginalName, originalFileSize, originalFileSize, "MEDIA", cleanCaption);
                } else if ("VOICE".equals(chatType)) {
                    // Voice notes always get a generated ".m4a" name, even if the source file has
                    // a name or extension of its own.
                    String finalOriginalName = "EvdeDex_Voice_" + currentTime + "_" + randomSuffix + ".m4a";
                    File pubVoiceDir = ChatFileStorageHelper.getIncomingMediaDir("VOICE", finalOriginalName);
                    File pubTarget = new File(pubVoiceDir, finalOriginalName);
                    if (!file.getAbsolutePath().equals(pubTarget.getAbsolutePath())) {
                        ThemeHelper.copyFile(file, pubTarget);
                    }
                    File targetVoiceFile = (pubTarget.exists() && pubTarget.length() > 0) ? pubTarget : file;
                    long fSize = targetVoiceFile.length();

                    JSONObject jsonObj = new JSONObject();
                    attachMediaEncryption(activity, jsonObj, finalOriginalName);
                    jsonObj.put("original_name", finalOriginalName);
                    jsonObj.put("file_size", fSize);
                    jsonObj.put("is_ready", true);
                    jsonObj.put("is_rendering", false);
                    if (!cleanCaption.isEmpty()) jsonObj.put("caption", cleanCaption);

                    // Voice notes up to 64 KB are embedded inline
                    if (fSize <= 65536) {
                        try (FileInputStream vFis = new FileInputStream(targetVoiceFile)) {
                            // The size is at most 65536, so the int cast cannot overflow. If
                            // reading fails, voice_base64 is simply left out of the JSON.
                            byte[] vBytes = new byte[(int) fSize];
                            vFis.read(vBytes);
                            String vBase64 = Base64.encodeToString(vBytes, Base64.NO_WRAP);
                            jsonObj.put("voice_base64", vBase64);
                        } catch (Throwable ignored) {}
                    }
                    
                    String finalJsonPayload = autoDestroyTagPrefix + "[JSON_VOICE]:" + jsonObj.toString();
                    if (activity != null && activity.isReplying()) {
                        finalJsonPayload = activity.getReplyPayloadPrefix() + finalJsonPayload;
                        activity.clearReplyPreview();
                    }
                    long msgId = localRepo.saveChatWithStatus(targetId, myDeviceId, "VOICE", finalJsonPayload, targetVoiceFile.getAbsolutePath(), 0);
                    localRepo.recordDownloadedMedia(targetId, finalOriginalName, targetVoiceFile.getAbsolutePath(), "VOICE", fSize);
                    if (activity != null) activity.runOnUiThread(activity::loadChatHistory);
                    broadcastChatMessageToTarget(activity, localRepo, myDeviceId, targetId, "VOICE", finalJsonPayload, null, msgId);
                    broadcastMediaReadyAfterUpload(activity, localRepo, myDeviceId, targetId, targetVoiceFile, finalOriginalName, finalOriginalName, finalOriginalName, fSize, fSize, "VOICE", cleanCaption);
                } else if ("DOCUMENT".equals(chatType)) {
                    // Documents need no scan, thumbnail or placeholder. Their single ready row is
                    // saved and broadcast in one pass.
                    String finalOriginalName = file.getName();
                    if (!finalOriginalName.startsWith("EvdeDex_Doc_")) {
                        // The original document name is kept as a suffix, e.g. "report.pdf"
                        // becomes "EvdeDex_Doc_<millis>_<nnn>_report.pdf".
                        finalOriginalName = "EvdeDex_Doc_" + currentTime + "_" + randomSuffix + "_" + file.getName();
                    }
                    File pubDocDir = ChatFileStorageHelper.getIncomingMediaDir("DOCUMENT", finalOriginalName);
                    File pubTarget = new File(pubDocDir, finalOriginalName);
                    if (!file.getAbsolutePath().equals(pubTarget.getAbsolutePath())) {
                        ThemeHelper.copyFile(file, pubTarget);
                    }
                    File targetDocFile = (pubTarget.exists() && pubTarget.length() > 0) ? pubTarget : file;
                    long fSize = targetDocFile.length();

                    JSONObject jsonObj = new JSONObject();
                    attachMediaEncryption(activity, jsonObj, finalOriginalName);
                    jsonObj.put("original_name", finalOriginalName);
                    jsonObj.put("file_size", fSize);
                    jsonObj.put("is_ready", true);
                    jsonObj.put("is_rendering", false);
                    if (!cleanCaption.isEmpty()) jsonObj.put("caption", cleanCaption);
                    
                    String finalJsonPayload = autoDestroyTagPrefix + "[JSON_DOC]:" + jsonObj.toString();
                    if (activity != null && activity.isReplying()) {
                        finalJsonPayload = activity.getReplyPayloadPrefix() + finalJsonPayload;
                        activity.clearReplyPreview();
                    }
                    long msgId = localRepo.saveChatWithStatus(targetId, myDeviceId, "DOCUMENT", finalJsonPayload, targetDocFile.getAbsolutePath(), 0);
                    localRepo.recordDownloadedMedia(targetId, finalOriginalName, targetDocFile.getAbsolutePath(), "DOCUMENT", fSize);
                    if (activity != null) activity.runOnUiThread(activity::loadChatHistory);
                    broadcastChatMessageToTarget(activity, localRepo, myDeviceId, targetId, "DOCUMENT", finalJsonPayload, null, msgId);
                    broadcastMediaReadyAfterUpload(activity, localRepo, myDeviceId, targetId, targetDocFile, finalOriginalName, finalOriginalName, finalOriginalName, fSize, fSize, "DOCUMENT", cleanCaption);
                }
            } catch (Throwable t) {
                Log.e(TAG, "Transmission general error: " + t.getMessage());
            } finally {
                MediaSafetyEngine.dismissInspectionDialog();
                if (localMsgIdHolder[0] > 0) {
                    ChatImageHelper.unregisterCompressionTask(localMsgIdHolder[0]);
                }
            }
        };

        Future<?> sendFuture = sendExecutor.submit(sendTask);
        taskFutureHolder[0] = sendFuture;
    }

    /**
     * Sends several files as one MULTI_MEDIA message. A single file is routed to transmitFileMsg
     * by extension. Several files are sorted, all scanned, copied under batch names, saved as a
     * placeholder, given thumbnails, and then broadcast once.
     */
    public static void transmitMultipleMediaFiles(ChatActivity activity, LocalRepo localRepo, String myDeviceId, String targetId, ExecutorService sendExecutor, ArrayList<File> files, Dialog progDialog, String caption) {
        if (files == null || files.isEmpty()) {
            safeDismissDialog(progDialog);
            return;
        }
        if (checkSelfSuspendedAndNotify(activity)) {
            safeDismissDialog(progDialog);
            return;
        }
        if (files.size() == 1) {
            safeDismissDialog(progDialog);
            File singleFile = files.get(0);
            String ext = singleFile.getName().toLowerCase(Locale.ROOT);
            // The name is lowercased and matched by suffix, so "IMG.JPG" is an image. ".flac"
            // appears in neither list, so a single flac file goes out as DOCUMENT.
            boolean isImg = ext.endsWith("jpg") || ext.endsWith(".jpeg") || ext.endsWith(".png") || ext.endsWith(".bmp") || ext.endsWith(".gif") || ext.endsWith(".webp");
            boolean isMed = ext.endsWith(".mp3") || ext.endsWith(".wav") || ext.endsWith(".m4a") || ext.endsWith(".mp4") || ext.endsWith(".3gp") || ext.endsWith(".mkv") || ext.endsWith(".webm");
            if (isImg) {
                // The dialog has already been dismissed, so null is passed to transmitFileMsg.
                transmitFileMsg(activity, localRepo, myDeviceId, targetId, sendExecutor, singleFile, "IMAGE", null, caption);
            } else if (isMed) {
                transmitFileMsg(activity, localRepo, myDeviceId, targetId, sendExecutor, singleFile, "MEDIA", null, caption);
            } else {
                transmitFileMsg(activity, localRepo, myDeviceId, targetId, sendExecutor, singleFile, "DOCUMENT", null, caption);
            }
            return;
        }
        safeDismissDialog(progDialog);
        final ArrayList<File> sortedFiles = new ArrayList<>(files);
        // Files are ordered by ascending ChatImageHelper category priority. Collections.sort is
        // stable, so files with equal priority keep their given order.
        Collections.sort(sortedFiles, (f1, f2) -> {
            int p1 = ChatImageHelper.getFileCategoryPriority(f1.getName());
            int p2 = ChatImageHelper.getFileCategoryPriority(f2.getName());
            return Integer.compare(p1, p2);
        });
        final long[] localMsgIdHolder = {-1L};
        final Future<?>[] taskFutureHolder = new Future[1];

        Runnable multiTask = () -> {
            try {
                if (Thread.currentThread().isInterrupted()) return;
                if (activity != null && !activity.isFinishing()) {
                    MediaSafetyEngine.showInspectionDialog(activity);
                }
                // The whole batch is scanned before anything is copied or saved. One file with a
                // verdict other than Verdict.SAFE cancels every file in the batch.
                for (File file : sortedFiles) {
                    if (file == null || !file.exists()) continue;
                    MediaSafetyEngine.Verdict verdict = MediaSafetyEngine.scan(activity, file);
                    if (verdict != MediaSafetyEngine.Verdict.SAFE) {
                        MediaSafetyEngine.dismissInspectionDialog();
                        if (activity != null) {
                            activity.runOnUiThread(() -> {
                                MediaSafetyEngine.showProhibitedContentDialog(activity, file, MediaSafetyEngine.getMessage(verdict), null);
                            });
                        }
                        return;
                    }
                }
                MediaSafetyEngine.dismissInspectionDialog();
                String cleanCaption = caption != null ? caption.trim() : "";
                String autoDestroyTagPrefix = "";
                int ads = ChatTextHelper.getAutoDestroyDurationSeconds(caption);
                if (ads > 0) {
                    autoDestroyTagPrefix = ChatTextHelper.buildAutoDestroyTag(ads);
                    cleanCaption = ChatTextHelper.stripAutoDestroyTag(cleanCaption);
                }

                final JSONArray phase0ItemsArray = new JSONArray();
                ArrayList<File> savedFilesList = new ArrayList<>();
                ArrayList<String> fileNamesList = new ArrayList<>();
                ArrayList<String> mediaTypesList = new ArrayList<>();
                ArrayList<String> thumbsList = new ArrayList<>();

                // 1. Copy files and insert the placeholder payload
                long baseBatchTime = System.currentTimeMillis();
                // Names use one batch time plus the index in the sorted list, for example
                // "EvdeDex_Img_<t>_0.jpg", "EvdeDex_Med_<t>_1.mp4" and "EvdeDex_Med_<t>_2.pdf".
                // Because the index counts skipped entries too, names stay distinct within a
                // batch.
                for (int i = 0; i < sortedFiles.size(); i++) {
                    File file = sortedFiles.get(i);
                    if (file == null || !file.exists()) continue;
                    String fileName = file.getName();
                    String ext = "jpg";
                    if (fileName.contains(".")) ext = fileName.substring(fileName.lastIndexOf(".") + 1).toLowerCase(Locale.ROOT);
                    
                    boolean isPng = ext.endsWith("png");
                    boolean isGif = ext.endsWith("gif");
                    boolean isImg = ext.endsWith("jpg") || ext.endsWith("jpeg") || ext.endsWith("bmp") || ext.endsWith("webp");
                    boolean isVideo = ext.endsWith("mp4") || ext.endsWith("3gp") || ext.endsWith("mkv") || ext.endsWith("webm");
                    boolean isAudio = ext.endsWith("mp3") || ext.endsWith("wav") || ext.endsWith("m4a") || ext.endsWith("flac");
                    // Extensions map to IMAGE, VIDEO, AUDIO or, for anything else, DOCUMENT. The
                    // name prefix only separates images and audio; videos and documents both use
                    // "EvdeDex_Med_".
                    String mediaType = "DOCUMENT";
                    if (isImg || isPng || isGif) mediaType = "IMAGE";
                    else if (isVideo) mediaType = "VIDEO";
                    else if (isAudio) mediaType = "AUDIO";

                    String prefix = "EvdeDex_Med_";
                    if (isImg || isPng || isGif) prefix = "EvdeDex_Img_";
                    else if (isAudio) prefix = "EvdeDex_Aud_";
                    String finalOriginalName = prefix + baseBatchTime + "_" + i + "." + ext;
                    // Every item is copied into the directory requested for "IMAGE", whatever its
                    // media type.
                    File pubMediaDir = ChatFileStorageHelper.getIncomingMediaDir("IMAGE", finalOriginalName);
                    File pubTarget = new File(pubMediaDir, finalOriginalName);
                    if (!file.getAbsolutePath().equals(pubTarget.getAbsolutePath())) {
                        ThemeHelper.copyFile(file, pubTarget);
                    }
                    File targetStorageFile = (pubTarget.exists() && pubTarget.length() > 0) ? pubTarget : file;
                    long fSize = targetStorageFile.length();
                    savedFilesList.add(targetStorageFile);
                    fileNamesList.add(finalOriginalName);
                    // savedFilesList, fileNamesList, mediaTypesList and thumbsList are appended
                    // together, so a given index refers to the same file in all four lists.
                    mediaTypesList.add(mediaType);
                    thumbsList.add(""); // Empty placeholder

                    // Only PNG and GIF items start ready. Other images and videos wait for their
                    // thumbnail pass, and audio and documents are marked ready in that pass
                    // without a thumbnail.
                    boolean isInstantReady = isPng || isGif;

                    JSONObject itemObj = new JSONObject();
                    itemObj.put("original_name", finalOriginalName);
                    itemObj.put("compressed_name", finalOriginalName);
                    itemObj.put("thumb_base64", "");
                    itemObj.put("file_size", fSize);
                    itemObj.put("original_size", fSize);
                    itemObj.put("media_type", mediaType);
                    itemObj.put("is_ready", isInstantReady);
                    phase0ItemsArray.put(itemObj);
                    localRepo.recordDownloadedMedia(targetId, finalOriginalName, targetStorageFile.getAbsolutePath(), mediaType, fSize);
                }

                JSONObject phase0MultiObj = new JSONObject();
                phase0MultiObj.put("count", phase0ItemsArray.length());
                phase0MultiObj.put("items", phase0ItemsArray);
                phase0MultiObj.put("is_ready", false);
                if (!cleanCaption.isEmpty()) phase0MultiObj.put("caption", cleanCaption);

                String phase0MultiPayload = autoDestroyTagPrefix + "[JSON_MULTI_MED]:" + phase0MultiObj.toString();
                if (activity != null && activity.isReplying()) {
                    phase0MultiPayload = activity.getReplyPayloadPrefix() + phase0MultiPayload;
                    activity.clearReplyPreview();
                }
                // The multi message has no single attachment path, so an empty string is stored.
                // The files are traced through the recordDownloadedMedia entries written above.
                long msgId = localRepo.saveChatWithStatus(targetId, myDeviceId, "MULTI_MEDIA", phase0MultiPayload, "", 0);
                localMsgIdHolder[0] = msgId;
                if (taskFutureHolder[0] != null) {
                    // The same Future is registered under "MULTI_MEDIA" and under every item name,
                    // so a lookup by any of those keys reaches this task.
                    ChatImageHelper.registerCompressionTask(msgId, "MULTI_MEDIA", taskFutureHolder[0]);
                    for (String oName : fileNamesList) {
                        ChatImageHelper.registerCompressionTask(msgId, oName, taskFutureHolder[0]);
                    }
                }
                if (activity != null) activity.runOnUiThread(activity::loadChatHistory);

                // 2. Build thumbnails item by item and mark each item ready
                for (int i = 0; i < savedFilesList.size(); i++) {
                    File targetStorageFile = savedFilesList.get(i);
                    String originalName = fileNamesList.get(i);
                    String mediaType = mediaTypesList.get(i);

                    String cleanBaseName = ChatImageHelper.getCleanFileName(originalName);
                    String thumbBase64 = "";
                    boolean isGifItem = originalName.toLowerCase(Locale.ROOT).endsWith(".gif");
                    boolean isPngItem = originalName.toLowerCase(Locale.ROOT).endsWith(".png");

                    // Thumbnails are made for non-PNG, non-GIF images and for videos over 1024
                    // bytes when an activity exists. Every other item keeps an empty thumbnail.
                    if ("IMAGE".equals(mediaType) && !isGifItem && !isPngItem) {
                        File internalThumb = ChatImageHelper.compressImageToThumbnail(activity, targetStorageFile, cleanBaseName);
                        if (internalThumb != null && internalThumb.exists()) {
                            try (FileInputStream iFis = new FileInputStream(internalThumb)) {
                                byte[] iBytes = new byte[(int) internalThumb.length()];
                                iFis.read(iBytes);
                                thumbBase64 = Base64.encodeToString(iBytes, Base64.NO_WRAP);
                            } catch (Throwable ignored) {}
                        }
                    } else if ("VIDEO".equals(mediaType) && targetStorageFile.length() > 1024 && activity != null) {
                        File internalThumb = new File(activity.getFilesDir(), "thumb_" + cleanBaseName);
                        thumbBase64 = StatusVideoEngine.generateVideoChatThumbnail4k(activity, targetStorageFile, internalThumb);
                    }

                    thumbsList.set(i, thumbBase64);
                    // The JSON item is found by original_name rather than by index, and it is
                    // marked ready whether or not a thumbnail was produced.
                    for (int k = 0; k < phase0ItemsArray.length(); k++) {
                        JSONObject it = phase0ItemsArray.getJSONObject(k);
                        if (originalName.equals(it.optString("original_name"))) {
                            it.put("thumb_base64", thumbBase64);
                            it.put("is_ready", true);
                            break;
                        }
                    }
                }

                // 3. Complete Ready Payload Update & Final Broadcast
                for (int i = 0; i < phase0ItemsArray.length(); i++) {
                    JSONObject item = phase0ItemsArray.getJSONObject(i);
                    String itemName = item.optString("original_name", item.optString("compressed_name", ""));
                    if (!itemName.isEmpty()) attachMediaEncryption(activity, item, itemName);
                }
                phase0MultiObj.put("items", phase0ItemsArray);
                phase0MultiObj.put("is_ready", true);

                String readyMultiPayload = autoDestroyTagPrefix + "[JSON_MULTI_MED]:" + phase0MultiObj.toString();
                localRepo.updateLocalChatPayloadOnly(msgId, readyMultiPayload);
                if (activity != null) activity.runOnUiThread(activity::loadChatHistory);

                broadcastChatMessageToTarget(activity, localRepo, myDeviceId, targetId, "MULTI_MEDIA", readyMultiPayload, null, msgId);
                String firstItemName = "";
                if (phase0ItemsArray.length() > 0) {
                    try { JSONObject fItem = phase0ItemsArray.getJSONObject(0); firstItemName = fItem.optString("original_name", ""); } catch (Exception ignored) {}
                }
                // Sizes are passed as 0, so the media-ready JSON reports file_size 0. The whole
                // ready payload travels as extra_data, and the first item's name stands in for the
                // original and compressed names.
                broadcastMediaReadyAfterUploads(activity, localRepo, myDeviceId, targetId, savedFilesList, fileNamesList, firstItemName, firstItemName, 0L, 0L, "MULTI_MEDIA", readyMultiPayload);
            } catch (Throwable t) {
                Log.e(TAG, "Multi-media transmission error: " + t.getMessage());
            } finally {
                MediaSafetyEngine.dismissInspectionDialog();
                if (localMsgIdHolder[0] > 0) {
                    ChatImageHelper.unregisterCompressionTask(localMsgIdHolder[0]);
                }
            }
        };

        Future<?> multiFuture = sendExecutor.submit(multiTask);
        taskFutureHolder[0] = multiFuture;
    }

    /**
     * Finishes a camera capture. The scratch "temp_camera.jpg" in the cache directory is scanned,
     * downsampled, rotated and written as a JPEG into the incoming IMAGE directory, and then
     * thumbnailed. After the caption prompt, the result goes to transmitImagePairMsg, which uses
     * sendExecutor.
     */
    public static void handleCameraResult(ChatActivity activity, LocalRepo localRepo, String myDeviceId, String targetId, ExecutorService sendExecutor, Dialog progDialog) {
        safeDismissDialog(progDialog);
        if (checkSelfSuspendedAndNotify(activity)) return;
        new Thread(() -> {
            try {
                File tempPhotoFile = new File(activity.getCacheDir(), "temp_camera.jpg");
                // A missing or empty capture shows a short failure notice and stops before
                // scanning.
                if (!tempPhotoFile.exists() || tempPhotoFile.length() == 0) {
                    activity.runOnUiThread(() -> {
                        GlassDialog.showTransientInfo(activity, "Failed to capture photo.");
                    });
                    return;
                }
                    if (activity != null && !activity.isFinishing()) {
                        MediaSafetyEngine.showInspectionDialog(activity);
                    }
                    MediaSafetyEngine.Verdict verdict = MediaSafetyEngine.scan(activity, tempPhotoFile);
                    MediaSafetyEngine.dismissInspectionDialog();
                    if (verdict != MediaSafetyEngine.Verdict.SAFE) {
                        // A rejected photo is deleted from the cache on the UI thread after the
                        // dialog is shown.
                        activity.runOnUiThread(() -> {
                            MediaSafetyEngine.showProhibitedContentDialog(activity, tempPhotoFile, MediaSafetyEngine.getMessage(verdict), null);
                            try { tempPhotoFile.delete(); } catch (Throwable ignored) {}
                        });
                        return;
                    }
                    String picFileName = "EvdeDex_Img_" + System.currentTimeMillis() + "_" + (int)(Math.random()*900+100) + ".jpg";
                    File targetPhotoFile = new File(ChatFileStorageHelper.getIncomingMediaDir("IMAGE", picFileName), picFileName);
                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    // The first decode reads only the image bounds, so that calculateInSampleSize
                    // can choose a reduction for a 1920x1080 target before any pixels are loaded.
                    opts.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(tempPhotoFile.getAbsolutePath(), opts);
                    opts.inSampleSize = MemorySafetyChecker.calculateInSampleSize(opts, 1920, 1080);
                    opts.inJustDecodeBounds = false;
                    // RGB_565 uses 2 bytes per pixel instead of 4, so a 1920x1080 bitmap takes
                    // 1920 * 1080 * 2 = 4,147,200 bytes.
                    opts.inPreferredConfig = Bitmap.Config.RGB_565;
                    Bitmap bmp = BitmapFactory.decodeFile(tempPhotoFile.getAbsolutePath(), opts);
                    // If decoding yields null, nothing is written or sent, and the cache file
                    // stays in place.
                    if (bmp != null) {
                        Bitmap rotatedBmp = ChatImageHelper.rotateBitmapIfRequired(bmp, tempPhotoFile);
                        try (FileOutputStream fos = new FileOutputStream(targetPhotoFile)) {
                            rotatedBmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                            fos.flush();
                        }
                        // rotateBitmapIfRequired may return the same object, so the rotated bitmap
                        // is recycled only when it is a different one. This avoids recycling the
                        // same bitmap twice.
                        if (rotatedBmp != bmp) rotatedBmp.recycle();
                        bmp.recycle();
                        
                        // Clean cache file
                        tempPhotoFile.delete();
                        
                        String cleanBaseName = ChatImageHelper.getCleanFileName(picFileName);
                        // The thumbnail is made here so that transmitImagePairMsg finds a
                        // non-empty one and does not regenerate it.
                        File internalThumb = ChatImageHelper.compressImageToThumbnail(activity, targetPhotoFile, cleanBaseName);
                        
                        activity.runOnUiThread(() -> {
                            // The caption prompt must run on the UI thread. The send starts only
                            // from its callback, so no message is created unless the user confirms
                            // a caption.
                            ChatMediaMenuManager.promptMediaCaption(activity, "Add Photo Caption", caption -> {
                                transmitImagePairMsg(activity, localRepo, myDeviceId, targetId, sendExecutor, targetPhotoFile, internalThumb, picFileName, null, caption);
                            });
                        });
                    }
            } catch (OutOfMemoryError oom) {
                // On OutOfMemoryError the method only requests garbage collection, and no notice
                // or message is produced.
                System.gc();
            } catch (Throwable t) {
                Log.e(TAG, "Camera photo processing error: " + t.getMessage());
            } finally {
                MediaSafetyEngine.dismissInspectionDialog();
            }
        }).start();
    }

    /**
     * Marks the peer as online in AppPanels when its cached address, looked up first by raw static
     * UUID and then by raw id, shares this device's prefix. The return value comes only from
     * isPeerReachableForTransit, not from the prefix test.
     */
    private static boolean markMediaTargetOnlineIfReachable(Context context, String targetId) {
        if (context == null || targetId == null || targetId.trim().isEmpty()) return false;
        try {
            String targetUUID = SecurityHelper.getRawStaticUUID(targetId);
            String targetLocalIP = NetworkHelper.peerLocalIpCache.get(targetUUID);
            if (targetLocalIP == null || targetLocalIP.isEmpty()) targetLocalIP = NetworkHelper.peerLocalIpCache.get(targetId);
            if (targetLocalIP != null && !targetLocalIP.isEmpty() && isSameLocalSubnet(NetworkHelper.getLocalIpAddress(), targetLocalIP)) {
                AppPanels.recordPeerOnline(targetId);
            }
        } catch (Throwable ignored) {}
        return NetworkHelper.isPeerReachableForTransit(context, targetId);
    }

    /**
     * Announces that a media file is ready, on a new thread. It builds the JSON once, sends it
     * framed with the group id to group members or plain to a single peer, and adds zero-knowledge
     * pushes for relayed recipients.
     */
    public static void broadcastMediaReadySignal(Context context, LocalRepo localRepo, String myDeviceId, String targetId, String origName, String compName, long compSize, long origSize, String mediaType, String extraData) {
        if (checkSelfSuspendedAndNotify(context)) return;
        new Thread(() -> {
            try {
                JSONObject obj = new JSONObject();
                attachMediaEncryption(context, obj, origName);
                // Both name fields carry origName, and compName does not appear in the payload.
                obj.put("original_name", origName);
                obj.put("compressed_name", origName);
                // The original size wins when it is positive. With origSize 0 and compSize 5000,
                // file_size is 5000.
                obj.put("file_size", origSize > 0 ? origSize : compSize);
                obj.put("original_size", origSize > 0 ? origSize : compSize);
                obj.put("media_type", mediaType);
                if (extraData != null) obj.put("extra_data", extraData);
                
                String payload = obj.toString();
                boolean isGroup = targetId != null && targetId.toLowerCase().startsWith("grp_");
                if (isGroup) {
                    ArrayList<String> members = localRepo.getGroupMembers(targetId);
                    String groupPayload = "[GRP_ID]:" + targetId + "|||" + payload;
                    String myLocalIP = NetworkHelper.getLocalIpAddress();
                    ArrayList<String> webSocketRelayMembers = new ArrayList<>();
                    for (String m : members) {
                        // Self is skipped by a case-insensitive match against myDeviceId itself,
                        // not through getRawStaticUUID as in the group sends above.
                        if (m.equalsIgnoreCase(myDeviceId)) continue;
                        if (localRepo.isPeerBlocked(m)) continue;
                        String targetUUID = SecurityHelper.getRawStaticUUID(m);
                        String targetLocalIP = NetworkHelper.peerLocalIpCache.get(targetUUID);
                        if (targetLocalIP != null && !targetLocalIP.isEmpty() && isSameLocalSubnet(myLocalIP, targetLocalIP)) {
                            NetworkHelper.sendDirectP2PMsg(context, targetLocalIP, NetworkHelper.DIRECT_PORT, m, "SYS_MEDIA_READY", groupPayload, null, -1L);
                        } else {
                            webSocketRelayMembers.add(m);
                        }
                    }
                    if (!webSocketRelayMembers.isEmpty()) {
                        NetworkHelper.sendBatchSystemMsgAES(context, webSocketRelayMembers, "SYS_MEDIA_READY", groupPayload, -1L);
                        // Members reached through the batch relay also get a push each.
                        // Same-prefix members get none.
                        for (String m : webSocketRelayMembers) NetworkHelper.sendZeroKnowledgePush(context, m);
                    }
                } else {
                    String targetUUID = SecurityHelper.getRawStaticUUID(targetId);
                    String myLocalIP = NetworkHelper.getLocalIpAddress();
                    String targetLocalIP = NetworkHelper.peerLocalIpCache.get(targetUUID);
                    if (targetLocalIP != null && !targetLocalIP.isEmpty() && isSameLocalSubnet(myLocalIP, targetLocalIP)) {
                        NetworkHelper.sendDirectP2PMsg(context, targetLocalIP, NetworkHelper.DIRECT_PORT, targetId, "SYS_MEDIA_READY", payload, null, -1L);
                    } else {
                        // With no local route, the relay form with a null address is used. A push
                        // follows on both routes.
                        NetworkHelper.sendDirectP2PMsg(context, null, 0, targetId, "SYS_MEDIA_READY", payload, null, -1L);
                    }
                    NetworkHelper.sendZeroKnowledgePush(context, targetId);
                }
            } catch (Throwable t) {
                Log.e(TAG, "broadcastMediaReadySignal error: " + t.getMessage());
            }
        }).start();
    }

    /**
     * Sends the same media-ready JSON as broadcastMediaReadySignal, but to an explicit list
     * through one batch call keyed by UUID, with no group framing, no split by prefix and no
     * pushes.
     */
    public static void broadcastMediaReadySignalToTargets(Context context, LocalRepo localRepo, String myDeviceId, List<String> targetIds, String origName, String compName, long compSize, long origSize, String mediaType, String extraData) {
        if (context == null || targetIds == null || targetIds.isEmpty()) return;
        if (checkSelfSuspendedAndNotify(context)) return;
        new Thread(() -> {
            try {
                JSONObject obj = new JSONObject();
                attachMediaEncryption(context, obj, origName);
                obj.put("original_name", origName);
                obj.put("compressed_name", origName);
                obj.put("file_size", origSize > 0 ? origSize : compSize);
                obj.put("original_size", origSize > 0 ? origSize : compSize);
                obj.put("media_type", mediaType);
                if (extraData != null) obj.put("extra_data", extraData);
                String payload = obj.toString();
                NetworkHelper.sendBatchSystemMsgAESByUuid(context, targetIds, "SYS_MEDIA_READY", payload, null, null);
            } catch (Throwable t) {
                Log.e(TAG, "broadcastMediaReadySignalToTargets error: " + t.getMessage());
            }
        }).start();
    }

    /**
     * Publishes the media-ready signal only when markMediaTargetOnlineIfReachable returns true.
     * The AtomicBoolean guard lets the local publish runnable forward at most once, and here it
     * runs immediately on the calling thread.
     */
    public static void broadcastMediaReadyAfterUpload(
        Context context,
        LocalRepo localRepo,
        String myDeviceId,
        String targetId,
        File uploadedFile,
        String uploadedOriginalName,
        String origName,
        String compName,
        long compSize,
        long origSize,
        String mediaType,
        String extraData
    ) {
        if (!markMediaTargetOnlineIfReachable(context, targetId)) {
            return;
        }
        final AtomicBoolean published = new AtomicBoolean(false);
        Runnable publish = new Runnable() {
            @Override
            public void run() {
                if (!published.compareAndSet(false, true)) return;
                broadcastMediaReadySignal(context, localRepo, myDeviceId, targetId, origName, compName, compSize, origSize, mediaType, extraData);
            }
        };
        publish.run();
    }

    /**
     * This variant also runs onUploaded synchronously, only for reachable targets, before
     * publishing. An unreachable target gets neither the callback nor the signal.
     */
    public static void broadcastMediaReadyAfterUpload(
        Context context,
        LocalRepo localRepo,
        String myDeviceId,
        String targetId,
        File uploadedFile,
        String uploadedOriginalName,
        String origName,
        String compName,
        long compSize,
        long origSize,
        String mediaType,
        String extraData,
        Runnable onUploaded
    ) {
        if (!markMediaTargetOnlineIfReachable(context, targetId)) {
            return;
        }
        final AtomicBoolean published = new AtomicBoolean(false);
        Runnable publish = new Runnable() {
            @Override
            public void run() {
                if (!published.compareAndSet(false, true)) return;
                broadcastMediaReadySignal(context, localRepo, myDeviceId, targetId, origName, compName, compSize, origSize, mediaType, extraData);
            }
        };
        if (onUploaded != null) onUploaded.run();
        publish.run();
    }

    /**
     * The multi-file variant gates on the one targetId and publishes a single signal that uses
     * origName and the sizes given, not the file lists.
     */
    public static void broadcastMediaReadyAfterUploads(
        Context context,
        LocalRepo localRepo,
        String myDeviceId,
        String targetId,
        List<File> uploadedFiles,
        List<String> uploadedOriginalNames,
        String origName,
        String compName,
        long compSize,
        long origSize,
        String mediaType,
        String extraData
    ) {
        if (!markMediaTargetOnlineIfReachable(context, targetId)) {
            return;
        }
        final AtomicBoolean published = new AtomicBoolean(false);
        Runnable publish = new Runnable() {
            @Override
            public void run() {
                if (!published.compareAndSet(false, true)) return;
                broadcastMediaReadySignal(context, localRepo, myDeviceId, targetId, origName, compName, compSize, origSize, mediaType, extraData);
            }
        };
        publish.run();
    }

    /**
     * Each non-blank target is checked for reachability. Only those that pass are included in the
     * batched signal, and it returns without sending when none are reachable.
     */
    public static void broadcastMediaReadyAfterUploadToTargets(
        Context context,
        LocalRepo localRepo,
        String myDeviceId,
        List<String> targetIds,
        String uploadedTargetId,
        File uploadedFile,
        String uploadedOriginalName,
        String origName,
        String compName,
        long compSize,
        long origSize,
        String mediaType,
        String extraData
    ) {
        if (context == null || targetIds == null || targetIds.isEmpty()) return;
        final ArrayList<String> reachableTargets = new ArrayList<>();
        for (String t : targetIds) {
            if (t != null && !t.trim().isEmpty() && markMediaTargetOnlineIfReachable(context, t)) {
                reachableTargets.add(t);
            }
        }
        if (reachableTargets.isEmpty()) return;
        final AtomicBoolean published = new AtomicBoolean(false);
        Runnable publish = new Runnable() {
            @Override
            public void run() {
                if (!published.compareAndSet(false, true)) return;
                broadcastMediaReadySignalToTargets(context, localRepo, myDeviceId, reachableTargets, origName, compName, compSize, origSize, mediaType, extraData);
            }
        };
        publish.run();
    }

    /**
     * Adds media_id and media_secret from ChatImageHelper.ensureMediaEncryption. A null result or
     * any failure leaves the object unchanged, so the payload goes out without these keys.
     */
    private static void attachMediaEncryption(Context context, JSONObject fileObj, String fileName) {
        try {
            ChatImageHelper.MediaEncryptionMetadata metadata = ChatImageHelper.ensureMediaEncryption(context, fileName);
            if (metadata == null) return;
            fileObj.put("media_id", metadata.mediaId);
            fileObj.put("media_secret", metadata.secretHex);
        } catch (Throwable ignored) {
        }
    }
}
