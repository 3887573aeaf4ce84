package com.evdedex;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Base64;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONObject;

public class SyncRelayManager {
    // Memory Deduplication Guard untuk mencegah Glare SDP & Despam Handshake (Debounce 15 detik)
    public static final ConcurrentHashMap<String, Long> globalDeduplicationMap = new ConcurrentHashMap<>();
    public static final HashMap<String, Long> lastStatusResponseMap = new HashMap<>();

    private static void handleDispatchedTierMessage(Context context, LocalRepo repo, String senderId, String type, String payload, String originalCreatedAt, String relayFileId, boolean[] ackAllowed) {
        final Context ctx = context;
        final String msgType = type;
        final String msgPayload = payload;
        if(ctx == null || senderId == null) {
            if(ackAllowed != null) ackAllowed[0] = false;
            return;
        }

        String relaySenderId = resolveRelaySenderId(repo, senderId);
        final String cleanSenderId = getRawStaticUUID(relaySenderId).toLowerCase().trim();
        
        String finalPayload = msgPayload != null ? msgPayload.trim() : "";
        String exactTimestamp = relayFileId != null && !relayFileId.trim().isEmpty() ? relayFileId.trim() : ChatTextHelper.extractClientMsgId(finalPayload);
        
        if (!cleanSenderId.isEmpty() && !cleanSenderId.toUpperCase(Locale.ROOT).startsWith("GRP_")) {
            try { com.evdedex.PresenceGateManager.notePeerOnline(ctx, cleanSenderId); } catch (Throwable ignored) { }
        }

        if ("SYS_ACCOUNT_BLOCKED_PERM".equals(msgType)) {
            Intent i = new Intent("CM_ACCOUNT_BLOCKED_PERM");
            i.setPackage(ctx.getPackageName());
            ctx.sendBroadcast(i);
            return;
        } else if ("SYS_ACCOUNT_BLOCKED_TEMP".equals(msgType)) {
            Intent i = new Intent("CM_ACCOUNT_BLOCKED_TEMP");
            i.setPackage(ctx.getPackageName());
            ctx.sendBroadcast(i);
            return;
        }

        if (repo != null && (repo.isPeerBlocked(cleanSenderId) || repo.isPeerBlocked(senderId))) {
            return;
        }

        String normSenderId = getRawStaticUUID(cleanSenderId).toLowerCase().trim();
        String myUserId = DeviceHelper.getDeviceID(ctx) != null ? SecurityHelper.getRawStaticUUID(DeviceHelper.getDeviceID(ctx)).toLowerCase().trim() : "";
        boolean isMe = normSenderId.equals(myUserId);
        boolean isFriend = !isMe && repo != null && repo.isPeerFriend(normSenderId);
        boolean isGroupMember = normSenderId.toUpperCase().startsWith("GRP_") && repo != null && !myUserId.isEmpty() && repo.getGroupMembers(normSenderId).contains(myUserId);
        boolean isGroupPeer = false;
        if (repo != null && !myUserId.isEmpty() && GroupSenderKeyManager.isGroupEnvelope(finalPayload)) {
            String groupEnvelopeId = GroupSenderKeyManager.getGroupIdFromEnvelope(finalPayload);
            if (groupEnvelopeId != null) {
                try {
                    java.util.ArrayList<String> members = repo.getGroupMembers(groupEnvelopeId);
                    isGroupPeer = members != null && members.contains(normSenderId) && members.contains(myUserId);
                } catch (Throwable ignored) {}
            }
        }
        boolean isPeerInGroup = isPeerInAnyGroup(repo, myUserId, normSenderId);
        boolean isHandshake = "SYS_PEER_REQUEST".equals(msgType) || "SYS_PEER_ACCEPTED".equals(msgType) || 
                              "SYS_PEER_REJECTED".equals(msgType) || "SYS_PEER_DELETED".equals(msgType);
        boolean allowed = isMe || isFriend || isGroupMember || isGroupPeer || isPeerInGroup || isHandshake;
        
        if (!allowed) {
            android.util.Log.w("SyncRelayManager", "Dropping message from unauthorized sender: " + cleanSenderId);
            return;
        }

        if (!isMe) {
            try { com.evdedex.AppPanels.recordPeerOnline(cleanSenderId); } catch (Throwable ignored) { }
        }

        long nowTime = System.currentTimeMillis();
        String dedupKey = cleanSenderId + "_" + msgType + "_" + finalPayload.hashCode();
        Long lastTime = globalDeduplicationMap.get(dedupKey);
        String subKey = cleanSenderId + "_" + msgType;
        Long lastSubTime = globalDeduplicationMap.get(subKey);

        boolean isRealTimeReceipt = "SYS_CHAT_READ".equals(msgType) || "SYS_DELIVERED".equals(msgType) ||
                                    "SYS_SIGNAL_READY".equals(msgType) || "SYS_SIGNAL_DISABLED".equals(msgType) ||
                                    "SYS_SIGNAL_RESET".equals(msgType) || "SYS_SIGNAL_FALLBACK_REQUEST".equals(msgType);
        boolean isRealTimeChunkOrMedia = "TEXT".equalsIgnoreCase(msgType) ||
                                         "SYS_RESP_IMG_CHUNK".equals(msgType) ||
                                         "SYS_REQ_IMG_CHUNK".equals(msgType) ||
                                         "SYS_RESP_IMG_MISSING".equals(msgType) ||
                                         "SYS_REQ_MEDIA".equals(msgType) ||
                                         "SYS_MEDIA_READY".equals(msgType);

        boolean skipDedup = isRealTimeChunkOrMedia || isRealTimeReceipt;

        if (!skipDedup && lastTime != null && nowTime - lastTime < 15000L) {
            return;
        }
        if (!skipDedup && lastSubTime != null && nowTime - lastSubTime < 15000L) {
            if ("SYS_PEER_ACCEPTED".equals(msgType) || "SYS_PEER_REQUEST".equals(msgType)) {
                return;
            }
        }
        globalDeduplicationMap.put(dedupKey, nowTime);
        globalDeduplicationMap.put(subKey, nowTime);

        if ("SYS_SIGNAL_READY".equals(msgType)) {
            try {
                com.evdedex.SignalProtocolManager.handleSignalReady(ctx, cleanSenderId);
            } catch (Throwable ignored) {}
            broadcastChatStatusUpdate(ctx, cleanSenderId);
            return;
        } else if ("SYS_SIGNAL_DISABLED".equals(msgType)) {
            try {
                com.evdedex.SignalProtocolManager.handleSignalDisabled(ctx, cleanSenderId);
            } catch (Throwable ignored) {}
            broadcastChatStatusUpdate(ctx, cleanSenderId);
            return;
        } else if ("SYS_SIGNAL_RESET".equals(msgType)) {
            try {
                com.evdedex.SignalProtocolManager.handleSignalReset(ctx, cleanSenderId);
            } catch (Throwable ignored) {}
            broadcastChatStatusUpdate(ctx, cleanSenderId);
            return;
        } else if ("SYS_SIGNAL_FALLBACK_REQUEST".equals(msgType)) {
            try {
                com.evdedex.SignalProtocolManager.handleFallbackRequest(ctx, cleanSenderId, finalPayload);
            } catch (Throwable ignored) {}
            broadcastChatStatusUpdate(ctx, cleanSenderId);
            return;
        } else if ("SYS_PING".equals(msgType)) {
            if (com.evdedex.MainActivity.activeMainActivityInstance != null) {
                com.evdedex.MainActivity.activeMainActivityInstance.syncContactsFromServer(false);
            }
            return;
        } else if ("SYS_CANCEL_DOWNLOAD".equals(msgType)) {
            try {
                String decPl = SecurityHelper.decryptPayloadE2EE(ctx, finalPayload);
                if ((decPl == null || decPl.isEmpty()) && !SecurityHelper.isSecureEncryptedEnvelope(finalPayload)) decPl = finalPayload;
                
                String origName = "";
                if (decPl.startsWith("{")) {
                    JSONObject jsonObj = new JSONObject(decPl);
                    origName = jsonObj.optString("original_name", "");
                } else {
                    origName = decPl;
                }
                
                if (!origName.isEmpty()) {
                    ChatImageHelper.markUploadCancelled(origName);
                }
            } catch (Exception e) {
                android.util.Log.w("SyncRelayManager", "SYS_CANCEL_DOWNLOAD handler notice: " + e.getMessage());
            }
            return;
        } else if ("SYS_RESP_IMG_MISSING".equals(msgType)) {
            try {
                String origName = "";
                if (finalPayload.startsWith("{")) {
                    JSONObject jsonObj = new JSONObject(finalPayload);
                    origName = jsonObj.optString("original_name", "");
                } else {
                    origName = finalPayload;
                }
                if (!origName.isEmpty()) {
                    android.util.Log.w("SyncRelayManager", "Sinyal MISSING ditangkap, membersihkan download: " + origName);
                    ChatImageHelper.clearAllDownloadKeys(origName);
                    if (com.evdedex.ChatActivity.activeChatActivityInstance != null) {
                        new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> {
                            com.evdedex.ChatActivity.activeChatActivityInstance.loadChatHistory(false);
                        });
                    }
                }
            } catch (Exception e) {
                android.util.Log.w("SyncRelayManager", "SYS_RESP_IMG_MISSING handler notice: " + e.getMessage());
            }
            return;
        } else if ("SYS_TYPING_START".equals(msgType) || "SYS_TYPING_STOP".equals(msgType)) {
            String targetSenderId = cleanSenderId;
            try {
                if (finalPayload.contains("[GRP_ID]:")) {
                    int gIdx = finalPayload.indexOf("[GRP_ID]:");
                    String gPart = finalPayload.substring(gIdx + 9);
                    if (gPart.contains("|||")) {
                        targetSenderId = gPart.split("\\|\\|\\|")[0].trim();
                        HashMap<String, String> gCheck = repo.getGroupById(targetSenderId);
                        if (gCheck == null || !"ACCEPTED".equalsIgnoreCase(gCheck.get("status"))) return;
                    }
                }
            } catch (Exception ignored) {}
            
            Intent intentTyping = new Intent("CM_PEER_TYPING");
            intentTyping.setPackage(ctx.getPackageName());
            intentTyping.putExtra("sender_id", cleanSenderId);
            intentTyping.putExtra("target_id", targetSenderId);
            intentTyping.putExtra("is_typing", "SYS_TYPING_START".equals(msgType));
            ctx.sendBroadcast(intentTyping);
            return;
        } else if ("SYS_RESP_STATUS_RENDERING".equals(msgType)) {
            try {
                String slideKey = cleanSenderId + "_" + finalPayload;
                MusePanelManager.peerStatusRenderingMap.put(slideKey, true);
                MusePanelManager.activeDownloadProgressMap.remove(slideKey);
                
                String senderName = "Peer Friend";
                HashMap<String, String> contact = repo.getContactById(cleanSenderId);
                if (contact != null) senderName = GroupManager.sanitizeDisplayText(SecurityHelper.decrypt(contact.get("name")));
                final String fSenderName = senderName;
                
                new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> {
                    MusePanelManager.showMusePreparingDialog(ctx, fSenderName);
                    if (ctx instanceof MainActivity) AppPanels.renderMuses((MainActivity)ctx, repo);
                });
            } catch (Exception ignored) {}
            return;
        } else if ("SYS_CALL_OFFER".equals(msgType) || "SYS_VOICE_CALL_REQUEST".equals(msgType) || "SYS_VIDEO_CALL_REQUEST".equals(msgType)) {
            try {
                String jsonStr = SecurityHelper.decryptPayloadE2EE(ctx, finalPayload);
                if ((jsonStr == null || jsonStr.isEmpty()) && !SecurityHelper.isSecureEncryptedEnvelope(finalPayload)) jsonStr = finalPayload;
                
                try {
                    byte[] maybeBase64 = Base64.decode(jsonStr, Base64.NO_WRAP);
                    if (maybeBase64 != null && maybeBase64.length > 0) {
                        jsonStr = new String(maybeBase64, StandardCharsets.UTF_8);
                    }
                } catch (Exception ignored) {}
                
                String peerSdp = "";
                String peerSenderId = cleanSenderId;
                boolean isVideo = "SYS_VIDEO_CALL_REQUEST".equals(msgType);
                
                if (jsonStr.startsWith("{")) {
                    JSONObject obj = new JSONObject(jsonStr);
                    try {
                        String innerSenderId = obj.optString("sender_id", obj.optString("caller_id", ""));
                        if (innerSenderId != null && !innerSenderId.trim().isEmpty()) {
                            String norm1 = SecurityHelper.getRawStaticUUID(innerSenderId).toLowerCase();
                            String norm2 = SecurityHelper.getRawStaticUUID(peerSenderId).toLowerCase();
                            if (!norm1.isEmpty() && !norm2.isEmpty() && !norm1.equals(norm2)) {
                                android.util.Log.w("SyncRelayManager", "Dropped call offer: sender identity mismatch");
                                return;
                            }
                        }
                    } catch (Throwable ignored) {}
                    peerSdp = obj.optString("sdp", "");
                    isVideo = obj.optBoolean("is_video", isVideo);
                }
                
                String senderName = "Peer Friend";
                String senderPhone = "08xxxx";
                HashMap<String, String> peerContact = repo.getContactById(peerSenderId);
                if (peerContact != null) {
                    senderName = GroupManager.sanitizeDisplayText(SecurityHelper.decrypt(peerContact.get("name")));
                    senderPhone = SecurityHelper.decrypt(peerContact.get("phone"));
                }
                
                final String fSenderId = peerSenderId;
                final String fSenderName = senderName;
                final String fSenderPhone = senderPhone;
                final String fSdp = peerSdp;
                final boolean fIsVideo = isVideo;
                
                new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> {
                    if (fIsVideo) {
                        com.evdedex.P2PVideoCallManager.receiveIncomingVideoCall(ctx, fSenderId, fSenderName, fSenderPhone);
                        com.evdedex.P2PVideoCallManager active = com.evdedex.P2PVideoCallManager.getActiveVideoCallInstance();
                        if (active != null && !fSdp.isEmpty()) {
                            WebRtcClient tunnelClient = active.getPeerClientFor(fSenderId);
                            if (tunnelClient == null) tunnelClient = active.getWebRtcClient();
                            if (tunnelClient != null) tunnelClient.onRemoteSdpReceived("SYS_CALL_OFFER", fSdp);
                        }
                    } else {
                        com.evdedex.P2PVoiceCallManager.receiveIncomingCall(ctx, fSenderId, fSenderName, fSenderPhone);
                        com.evdedex.P2PVoiceCallManager active = com.evdedex.P2PVoiceCallManager.getActiveCallInstance();
                        if (active != null && !fSdp.isEmpty()) {
                            WebRtcClient tunnelClient = active.getPeerClientFor(fSenderId);
                            if (tunnelClient == null) tunnelClient = active.getWebRtcClient();
                            if (tunnelClient != null) tunnelClient.onRemoteSdpReceived("SYS_CALL_OFFER", fSdp);
                        }
                    }
                });
            } catch (Exception e) {
                android.util.Log.e("SyncRelayManager", "SDP offer decode error: " + e.getMessage());
            }
            return;
        } else if ("SYS_CALL_PARTICIPANT_JOINED".equals(msgType)) {
            try {
                String jsonStr = SecurityHelper.decryptPayloadE2EE(ctx, finalPayload);
                if ((jsonStr == null || jsonStr.isEmpty()) && !SecurityHelper.isSecureEncryptedEnvelope(finalPayload)) jsonStr = finalPayload;
                if (jsonStr == null || !jsonStr.trim().startsWith("{")) return;
                
                JSONObject obj = new JSONObject(jsonStr);
                String newPeerId = obj.optString("peer_id", "");
                String newPeerName = obj.optString("peer_name", "Peer Friend");
                String newPeerPhone = obj.optString("peer_phone", "");
                boolean isVideo = obj.optBoolean("is_video", false);
                boolean shouldInitiate = obj.optBoolean("should_initiate", true);
                
                if (newPeerId.trim().isEmpty()) return;
                
                new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> {
                    if (isVideo) {
                        com.evdedex.P2PVideoCallManager active = com.evdedex.P2PVideoCallManager.getActiveVideoCallInstance();
                        if (active != null) active.onRemoteParticipantJoined(newPeerId, newPeerName, newPeerPhone, shouldInitiate);
                    } else {
                        com.evdedex.P2PVoiceCallManager active = com.evdedex.P2PVoiceCallManager.getActiveCallInstance();
                        if (active != null) active.onRemoteParticipantJoined(newPeerId, newPeerName, newPeerPhone, shouldInitiate);
                    }
                });
            } catch (Exception e) {
                android.util.Log.e("SyncRelayManager", "Participant joined decode error: " + e.getMessage());
            }
            return;
        } else if ("SYS_CALL_ANSWER".equals(msgType)) {
            try {
                String jsonStr = SecurityHelper.decryptPayloadE2EE(ctx, finalPayload);
                if ((jsonStr == null || jsonStr.isEmpty()) && !SecurityHelper.isSecureEncryptedEnvelope(finalPayload)) jsonStr = finalPayload;
                
                try {
                    byte[] maybeBase64 = Base64.decode(jsonStr, Base64.NO_WRAP);
                    if (maybeBase64 != null && maybeBase64.length > 0) {
                        jsonStr = new String(maybeBase64, StandardCharsets.UTF_8);
                    }
                } catch (Exception ignored) {}
                
                String peerSdp = "";
                String peerSenderId = cleanSenderId;
                if (jsonStr.startsWith("{")) {
                    JSONObject obj = new JSONObject(jsonStr);
                    try {
                        String innerSenderId = obj.optString("sender_id", obj.optString("caller_id", ""));
                        if (innerSenderId != null && !innerSenderId.trim().isEmpty()) {
                            String norm1 = SecurityHelper.getRawStaticUUID(innerSenderId).toLowerCase();
                            String norm2 = SecurityHelper.getRawStaticUUID(peerSenderId).toLowerCase();
                            if (!norm1.isEmpty() && !norm2.isEmpty() && !norm1.equals(norm2)) {
                                android.util.Log.w("SyncRelayManager", "Dropped call answer: sender identity mismatch");
                                return;
                            }
                        }
                    } catch (Throwable ignored) {}
                    peerSdp = obj.optString("sdp", "");
                }
                final String fSenderId = peerSenderId;
                
                final String finalPeerSdp = peerSdp;
                new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> {
                    com.evdedex.P2PVideoCallManager activeVideo = com.evdedex.P2PVideoCallManager.getActiveVideoCallInstance();
                    if (activeVideo != null) {
                        activeVideo.onVideoCallAcceptedByPeer();
                        if (!finalPeerSdp.isEmpty()) {
                            WebRtcClient tunnelClient = activeVideo.getPeerClientFor(fSenderId);
                            if (tunnelClient == null) tunnelClient = activeVideo.getWebRtcClient();
                            if (tunnelClient != null) tunnelClient.onRemoteSdpReceived("SYS_CALL_ANSWER", finalPeerSdp);
                        }
                    }
                    com.evdedex.P2PVoiceCallManager activeVoice = com.evdedex.P2PVoiceCallManager.getActiveCallInstance();
                    if (activeVoice != null) {
                        activeVoice.onCallAcceptedByPeer();
                        if (!finalPeerSdp.isEmpty()) {
                            WebRtcClient tunnelClient = activeVoice.getPeerClientFor(fSenderId);
                            if (tunnelClient == null) tunnelClient = activeVoice.getWebRtcClient();
                            if (tunnelClient != null) tunnelClient.onRemoteSdpReceived("SYS_CALL_ANSWER", finalPeerSdp);
                        }
                    }
                });
            } catch (Exception e) {
                android.util.Log.e("SyncRelayManager", "SDP answer decode error: " + e.getMessage());
            }
            return;
        } else if ("SYS_ICE_CANDIDATE".equals(msgType)) {
            try {
                String jsonStr = SecurityHelper.decryptPayloadE2EE(ctx, finalPayload);
                if ((jsonStr == null || jsonStr.isEmpty()) && !SecurityHelper.isSecureEncryptedEnvelope(finalPayload)) jsonStr = finalPayload;
                
                try {
                    byte[] maybeBase64 = Base64.decode(jsonStr, Base64.NO_WRAP);
                    if (maybeBase64 != null && maybeBase64.length > 0) {
                        jsonStr = new String(maybeBase64, StandardCharsets.UTF_8);
                    }
                } catch (Exception ignored) {}
                
                String peerSenderId = cleanSenderId;
                final String fJsonStr = jsonStr;
                new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> {
                    com.evdedex.P2PVideoCallManager activeVideo = com.evdedex.P2PVideoCallManager.getActiveVideoCallInstance();
                    if (activeVideo != null) {
                        WebRtcClient tunnelClient = activeVideo.getPeerClientFor(peerSenderId);
                        if (tunnelClient == null) tunnelClient = activeVideo.getWebRtcClient();
                        if (tunnelClient != null) {
                            tunnelClient.onRemoteIceCandidateBatchReceived(fJsonStr);
                            return;
                        }
                    }
                    com.evdedex.P2PVoiceCallManager activeVoice = com.evdedex.P2PVoiceCallManager.getActiveCallInstance();
                    if (activeVoice != null) {
                        WebRtcClient tunnelClient = activeVoice.getPeerClientFor(peerSenderId);
                        if (tunnelClient == null) tunnelClient = activeVoice.getWebRtcClient();
                        if (tunnelClient != null) tunnelClient.onRemoteIceCandidateBatchReceived(fJsonStr);
                    }
                });
            } catch (Exception e) {
                android.util.Log.e("SyncRelayManager", "ICE candidate decode error: " + e.getMessage());
            }
            return;
        } else if ("SYS_CALL_HANGUP".equals(msgType) || "SYS_VOICE_CALL_HANGUP".equals(msgType) || "SYS_VIDEO_CALL_HANGUP".equals(msgType)) {
            String peerSenderId = cleanSenderId;
            boolean endAllFlag = false;
            boolean cascadeFlag = false;
            try {
                String hPayload = SecurityHelper.decryptPayloadE2EE(ctx, finalPayload);
                if ((hPayload == null || hPayload.isEmpty()) && !SecurityHelper.isSecureEncryptedEnvelope(finalPayload)) hPayload = finalPayload;
                if (hPayload != null && hPayload.trim().startsWith("{")) {
                    JSONObject hObj = new JSONObject(hPayload);
                    endAllFlag = hObj.optBoolean("end_all", false);
                    cascadeFlag = hObj.optBoolean("cascade", false);
                }
            } catch (Throwable ignored) {}
            final boolean fEndAll = endAllFlag;
            final boolean fCascade = cascadeFlag;
            final String fPeerSenderId = peerSenderId;
            new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> {
                String reason = fEndAll ? "END_ALL" : (fCascade ? "CASCADE" : "Call ended by peer");
                com.evdedex.P2PVideoCallManager activeVideo = com.evdedex.P2PVideoCallManager.getActiveVideoCallInstance();
                if (activeVideo != null) {
                    if (fEndAll) {
                        // Host ended the call for everyone.
                        activeVideo.endCallAndCleanup("Call ended by host", false);
                    } else {
                        activeVideo.onPeerCallEnded(fPeerSenderId, reason);
                    }
                }
                com.evdedex.P2PVoiceCallManager activeVoice = com.evdedex.P2PVoiceCallManager.getActiveCallInstance();
                if (activeVoice != null) {
                    if (fEndAll) {
                        activeVoice.endCallAndCleanup("Call ended by host", false);
                    } else {
                        try {
                            activeVoice.onPeerCallEnded(fPeerSenderId, reason);
                        } catch (Throwable ignored) {
                            activeVoice.endCallAndCleanup("Peer ended call.", false);
                        }
                    }
                }
            });
            return;
        } else if ("SYS_GROUP_INVITE".equals(msgType) || "SYS_GROUP_CREATE".equals(msgType)) {
            try {
                String jsonStr = SecurityHelper.decryptPayloadE2EE(ctx, finalPayload);
                if ((jsonStr == null || jsonStr.isEmpty()) && !SecurityHelper.isSecureEncryptedEnvelope(finalPayload)) jsonStr = finalPayload;
                
                JSONObject gObj = new JSONObject(jsonStr);
                String gId = gObj.getString("group_id");
                String gName = GroupManager.sanitizeDisplayText(gObj.getString("group_name"));
                String gDesc = GroupManager.sanitizeDisplayText(gObj.optString("group_description", "..."));
                String cId = gObj.getString("creator_id");
                String avatarB64 = gObj.optString("avatar_b64", "");
                
                JSONArray mArr = gObj.getJSONArray("members");
                ArrayList<String> membersList = new ArrayList<>();
                for (int m = 0; m < mArr.length(); m++) membersList.add(mArr.getString(m));
                
                HashMap<String, String> existingGroup = repo.getGroupById(gId);
                boolean shouldAlert = true;
                if (existingGroup != null) {
                    String status = existingGroup.get("status");
                    if ("ACCEPTED".equalsIgnoreCase(status)) {
                        shouldAlert = false; 
                    } else if ("PENDING".equalsIgnoreCase(status)) {
                        shouldAlert = false; 
                    }
                }
                
                // Penyimpanan Foto Profil Grup Asli
                File fAvatarGroup = new File(ctx.getFilesDir(), "group_avatar_" + gId + ".jpg");
                if (!isInsideDir(ctx.getFilesDir(), fAvatarGroup)) return;
                if (!avatarB64.isEmpty()) {
                    byte[] grpAvaBytes = Base64.decode(avatarB64.trim().replace(" ", "+"), Base64.NO_WRAP);
                    try (FileOutputStream fosGrp = new FileOutputStream(fAvatarGroup)) {
                        fosGrp.write(grpAvaBytes);
                        fosGrp.flush();
                    }
                }
                String savedGrpPath = fAvatarGroup.getAbsolutePath();
                String initialInviteStatus = (existingGroup != null && "ACCEPTED".equalsIgnoreCase(existingGroup.get("status"))) ? "ACCEPTED" : "PENDING";
                
                repo.createGroup(gId, gName, gDesc, savedGrpPath, cId, membersList, initialInviteStatus);
                if (shouldAlert) MainActivity.hasUnseenGroups = true;
                
                Intent intentUpdate = new Intent("CM_CONTACTS_UPDATE");
                intentUpdate.setPackage(ctx.getPackageName());
                ctx.sendBroadcast(intentUpdate);

                if (shouldAlert) {
                    SyncMessageHandler.showVisualAlert(ctx, repo, "New Group Invitation", "You were invited to group: " + gName, "GROUPS", cleanSenderId);
                }
            } catch (Exception ignored) {}
            return;
        } else if ("SYS_GROUP_AVATAR_UPDATE".equals(msgType)) {
            try {
                String jsonStr = SecurityHelper.decryptPayloadE2EE(ctx, finalPayload);
                if ((jsonStr == null || jsonStr.isEmpty()) && !SecurityHelper.isSecureEncryptedEnvelope(finalPayload)) jsonStr = finalPayload;
                
                JSONObject gObj = new JSONObject(jsonStr);
                String gId = gObj.getString("group_id");
                String avatarB64 = gObj.optString("avatar_b64", "");
                
                File fAvatarGroup = new File(ctx.getFilesDir(), "group_avatar_" + gId + ".jpg");
                if (!isInsideDir(ctx.getFilesDir(), fAvatarGroup)) return;
                if (!avatarB64.isEmpty()) {
                    byte[] grpAvaBytes = Base64.decode(avatarB64.trim().replace(" ", "+"), Base64.NO_WRAP);
                    try (FileOutputStream fosGrp = new FileOutputStream(fAvatarGroup)) {
                        fosGrp.write(grpAvaBytes);
                        fosGrp.flush();
                    }
                }
                
                repo.updateGroupAvatarPath(gId, fAvatarGroup.getAbsolutePath());
                
                Intent intentUpdate = new Intent("CM_CONTACTS_UPDATE");
                intentUpdate.setPackage(ctx.getPackageName());
                ctx.sendBroadcast(intentUpdate);
            } catch (Exception ignored) {}
            return;
        } else if ("SYS_GROUP_DESCRIPTION_UPDATE".equals(msgType)) {
            try {
                String jsonStr = SecurityHelper.decryptPayloadE2EE(ctx, finalPayload);
                if ((jsonStr == null || jsonStr.isEmpty()) && !SecurityHelper.isSecureEncryptedEnvelope(finalPayload)) jsonStr = finalPayload;
                
                JSONObject gObj = new JSONObject(jsonStr);
                String gId = gObj.getString("group_id");
                String newDesc = GroupManager.sanitizeDisplayText(gObj.optString("group_description", "..."));
                
                repo.updateGroupDescription(gId, newDesc);
                
                Intent intentUpdate = new Intent("CM_CONTACTS_UPDATE");
                intentUpdate.setPackage(ctx.getPackageName());
                ctx.sendBroadcast(intentUpdate);
            } catch (Exception ignored) {}
            return;
        } else if ("SYS_GROUP_ACCEPTED".equals(msgType)) {
            try {
                String decPl = SecurityHelper.decryptPayloadE2EE(ctx, finalPayload);
                if ((decPl == null || decPl.isEmpty()) && !SecurityHelper.isSecureEncryptedEnvelope(finalPayload)) decPl = finalPayload;
                
                String gidParsed = decPl;
                String senderNameParsed = "Peer Friend";
                if (decPl.contains("|||")) {
                    String[] parts = decPl.split("\\|\\|\\|", 2);
                    gidParsed = parts[0].trim();
                    senderNameParsed = parts[1].trim();
                }
                
                final String gid = gidParsed;
                final String senderNameStr = senderNameParsed;
                
                // Local deduplication guard (60s per accepted member)
                String dedupAccKey = "GACC_" + gid + "_" + getRawStaticUUID(cleanSenderId).toLowerCase().trim();
                long nowAcc = System.currentTimeMillis();
                Long lastAccTime = globalDeduplicationMap.get(dedupAccKey);
                boolean shouldAlertAcc = (lastAccTime == null || (nowAcc - lastAccTime) > 60000);
                globalDeduplicationMap.put(dedupAccKey, nowAcc);
                
                ArrayList<String> oldMembers = repo.getGroupMembers(gid);
                boolean alreadyMember = false;
                for (String oldM : oldMembers) {
                    if (oldM != null && oldM.equalsIgnoreCase(cleanSenderId)) {
                        alreadyMember = true;
                        break;
                    }
                }
                
                repo.addGroupMember(gid, cleanSenderId, "ACCEPTED");
                repo.updateGroupMemberStatus(gid, cleanSenderId, "ACCEPTED");
                
                // If this is a new member being added, refresh local key and fan out confirmation to others
                if (!alreadyMember) {
                    GroupSenderKeyManager.refreshLocalKey(ctx, gid);
                    
                    // If we are the creator of this group, forward the confirmation to all other joined members
                    String myRawId = SecurityHelper.getRawStaticUUID(DeviceHelper.getDeviceID(ctx));
                    HashMap<String, String> gInfo = repo.getGroupById(gid);
                    String creatorId = gInfo != null ? gInfo.get("creator_id") : null;
                    if (creatorId != null && myRawId.equalsIgnoreCase(SecurityHelper.getRawStaticUUID(creatorId))) {
                        java.util.ArrayList<String> activeJoined = repo.getAcceptedGroupMembers(gid);
                        String relayPl = gid + "|||" + senderNameStr;
                        for (String mId : activeJoined) {
                            if (mId == null) continue;
                            String mRawInner = SecurityHelper.getRawStaticUUID(mId);
                            if (!mRawInner.equalsIgnoreCase(myRawId) && !mRawInner.equalsIgnoreCase(getRawStaticUUID(cleanSenderId).toLowerCase().trim())) {
                                NetworkHelper.sendSystemMsgAES(ctx, mId, "SYS_GROUP_ACCEPTED", relayPl);
                                NetworkHelper.sendZeroKnowledgePush(ctx, mId);
                            }
                        }
                    }
                }
                
                if (shouldAlertAcc) {
                    MainActivity.hasUnseenGroups = true;
                    Intent intentContactsRefresh = new Intent("CM_CONTACTS_UPDATE");
                    intentContactsRefresh.setPackage(ctx.getPackageName());
                    ctx.sendBroadcast(intentContactsRefresh);
                    
                    final String fSenderName2 = senderNameStr;
                    new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> {
                        com.evdedex.GlassDialog.showTransientInfo(ctx, fSenderName2 + " accepted group invitation!");
                        if (com.evdedex.MainActivity.activeMainActivityInstance != null) com.evdedex.MainActivity.activeMainActivityInstance.refreshSidebarBadges();
                    });
                    
                    SyncMessageHandler.showVisualAlert(ctx, repo, "Group Invite Accepted", senderNameStr + " joined your group!", "GROUPS", cleanSenderId);
                }
            } catch (Exception ignored) {}
            return;
        } else if ("SYS_GROUP_REJECTED".equals(msgType)) {
            try {
                String decPl = SecurityHelper.decryptPayloadE2EE(ctx, finalPayload);
                if ((decPl == null || decPl.isEmpty()) && !SecurityHelper.isSecureEncryptedEnvelope(finalPayload)) decPl = finalPayload;
                
                String gidRej = decPl;
                String senderNameRej = "Peer Friend";
                if (decPl.contains("|||")) {
                    String[] parts = decPl.split("\\|\\|\\|", 2);
                    gidRej = parts[0].trim();
                    senderNameRej = parts[1].trim();
                }
                
                final String fGid = gidRej;
                final String fSenderName3 = senderNameRej;
                
                repo.removeGroupMember(fGid, cleanSenderId);
                GroupSenderKeyManager.refreshLocalKey(ctx, fGid);
                
                Intent intentContactsRefresh = new Intent("CM_CONTACTS_UPDATE");
                intentContactsRefresh.setPackage(ctx.getPackageName());
                ctx.sendBroadcast(intentContactsRefresh);
                
                new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> {
                    com.evdedex.GlassDialog.showTransientInfo(ctx, fSenderName3 + " declined group invitation.");
                    if (com.evdedex.MainActivity.activeMainActivityInstance != null) com.evdedex.MainActivity.activeMainActivityInstance.refreshSidebarBadges();
                });
                
                SyncMessageHandler.showVisualAlert(ctx, repo, "Group Invite Declined", fSenderName3 + " declined joining the group.", "GROUPS", cleanSenderId);
            } catch (Exception ignored) {}
            return;
        } else if ("SYS_GROUP_MEMBER_LEFT".equals(msgType)) {
            try {
                String decPl = SecurityHelper.decryptPayloadE2EE(ctx, finalPayload);
                if ((decPl == null || decPl.isEmpty()) && !SecurityHelper.isSecureEncryptedEnvelope(finalPayload)) decPl = finalPayload;
                
                String gIdLeft = decPl;
                
                // Hapus senderId dari daftar member grup tanpa menghapus history percakapan group secara local
                repo.removeGroupMember(gIdLeft, cleanSenderId);
                GroupSenderKeyManager.refreshLocalKey(ctx, gIdLeft);
                
                Intent intentContactsRefresh = new Intent("CM_CONTACTS_UPDATE");
                intentContactsRefresh.setPackage(ctx.getPackageName());
                ctx.sendBroadcast(intentContactsRefresh);
            } catch (Exception ignored) {}
            return;
        } else if ("SYS_PEER_REQUEST".equals(msgType)) {
            String senderName = "Peer Friend";
            String senderPhone = "08xxxx";
            String peerAvatar = "";
            String peerPublicKey = "";
            try {
                String rawPl = SecurityHelper.decryptPayloadE2EE(ctx, finalPayload);
                if ((rawPl == null || rawPl.isEmpty()) && !SecurityHelper.isSecureEncryptedEnvelope(finalPayload)) rawPl = finalPayload;
                if (rawPl == null || rawPl.isEmpty()) rawPl = finalPayload;

                // Defensive Payload Check: Tolak keras pola sandi sinyal menggunakan startsWith
                if (rawPl.startsWith("[SIGNAL_INIT_V1:") || rawPl.startsWith("[SIGNAL_V1:") || 
                    rawPl.startsWith("[SIGNAL_GRP_V1:") || rawPl.startsWith("[E2EE_V2]:") || 
                    rawPl.startsWith("[E2EE]:") || rawPl.startsWith("[FAIL_SAFE_ENC]:")) {
                    rawPl = finalPayload; // Kunci tampilan statis agar identitas tidak berubah menjadi enkripsi raw!
                }

                // Strong parsing format metadata
                if (rawPl != null && rawPl.contains("|||")) {
                    String[] parts = rawPl.split("\\|\\|\\|", -1);
                    
                    // Filter ketat nama profil: wajib berupa string teks bersih dengan panjang maksimal 100 karakter
                    if (parts.length >= 2) {
                        String nameTemp = GroupManager.sanitizeDisplayText(parts[0]);
                        if (!nameTemp.isEmpty() && nameTemp.length() <= 100) {
                            senderName = nameTemp;
                        }
                        String phoneTemp = parts[1].trim();
                        if (!phoneTemp.isEmpty() && !phoneTemp.equals("08xxxx")) {
                            senderPhone = phoneTemp;
                        }
                    }
                    
                    if (parts.length >= 3 && !parts[2].trim().isEmpty()) {
                        peerAvatar = parts[2].trim();
                    }
                    
                    if (parts.length >= 4 && !parts[3].trim().isEmpty()) {
                        peerPublicKey = parts[3].trim();
                    }
                } else if (rawPl != null && !rawPl.isEmpty() && rawPl.length() <= 100 && !rawPl.startsWith("[")) {
                    // Fallback aman
                    senderName = GroupManager.sanitizeDisplayText(rawPl);
                }
            } catch (Exception e) {}
            
            // Simpan sebagai permintaan pending lokal
            repo.addPendingRequest(cleanSenderId, senderName, senderPhone, peerPublicKey);
            com.evdedex.MainActivity.hasUnseenContacts = true;
            
            if (peerAvatar != null && !peerAvatar.trim().isEmpty() && !peerAvatar.startsWith("[") && peerAvatar.length() > 50) {
                try {
                    byte[] avatarBytes = Base64.decode(peerAvatar.trim().replace(" ", "+").replace("\n", "").replace("\r", ""), Base64.NO_WRAP);
                    if (avatarBytes != null && avatarBytes.length > 0) {
                        String rawSenderId = getRawStaticUUID(cleanSenderId).toLowerCase();
                        File peerAvatarFile = new File(ctx.getFilesDir(), "avatar_" + rawSenderId + ".jpg");
                        if (peerAvatarFile.exists()) {
                            peerAvatarFile.delete();
                        }
                        try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(peerAvatarFile), 65536)) {
                            bos.write(avatarBytes);
                            bos.flush();
                        }
                        repo.updateLocalAvatarVersion(cleanSenderId, 1);
                        UIManager.invalidateAvatarCache("avatar_" + rawSenderId);
                    }
                } catch (Exception ignored) {}
            } else {
                AppPanels.downloadAvatar(ctx, cleanSenderId, null);
            }
            
            Intent intentUpdate = new Intent("CM_CONTACTS_UPDATE");
            intentUpdate.setPackage(ctx.getPackageName());
            ctx.sendBroadcast(intentUpdate);

            Intent intentPeerReq = new Intent("CM_PEER_REQUEST");
            intentPeerReq.setPackage(ctx.getPackageName());
            ctx.sendBroadcast(intentPeerReq);
            
            final String fSenderName = senderName;
            final String fSenderPhone = senderPhone;
            final String fSenderId = cleanSenderId;
            new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> {
                if (MainActivity.activeMainActivityInstance != null && !MainActivity.activeMainActivityInstance.isFinishing()) {
                    MainActivity.hasUnseenContacts = true;
                    MainActivity.activeMainActivityInstance.refreshSidebarBadges();
                    if (MainActivity.activeMainActivityInstance.currentLayoutId == R.layout.layout_contacts) {
                        AppPanels.renderContacts(MainActivity.activeMainActivityInstance, repo, DeviceHelper.getDeviceID(ctx), DeviceHelper.getDeviceName(ctx), DeviceHelper.getDevicePhone(ctx));
                    }
                    // Tampilkan dialog Terima/Tolak Request secara langsung kepada pengguna
                    HashMap<String, String> reqData = new HashMap<>();
                    reqData.put("id", fSenderId);
                    reqData.put("name", fSenderName);
                    reqData.put("phone", fSenderPhone);
                    reqData.put("public_key", "");
                    PeerDialogs.showAcceptRejectDialog(MainActivity.activeMainActivityInstance, reqData, repo, DeviceHelper.getDeviceID(ctx));
                }
            });
            SyncMessageHandler.showVisualAlert(ctx, repo, "New Peer Request", "New Peer Request from: " + senderName, "CONTACTS", cleanSenderId);
            return;
        } else if ("SYS_PEER_ACCEPTED".equals(msgType)) {
            com.evdedex.MainActivity.hasUnseenContacts = true;
            
            String finalName = "Peer Friend";
            String finalPhone = "08xxxx";
            String finalAvatarB64 = "";
            String finalPubKey = "";
            try {
                String rawPl = SecurityHelper.decryptPayloadE2EE(ctx, finalPayload);
                if ((rawPl == null || rawPl.isEmpty()) && !SecurityHelper.isSecureEncryptedEnvelope(finalPayload)) rawPl = finalPayload;
                if (rawPl == null || rawPl.isEmpty()) rawPl = finalPayload;

                // Defensive Payload Check: Tolak keras pola sandi sinyal menggunakan startsWith
                if (rawPl.startsWith("[SIGNAL_INIT_V1:") || rawPl.startsWith("[SIGNAL_V1:") || 
                    rawPl.startsWith("[SIGNAL_GRP_V1:") || rawPl.startsWith("[E2EE_V2]:") || 
                    rawPl.startsWith("[E2EE]:") || rawPl.startsWith("[FAIL_SAFE_ENC]:")) {
                    rawPl = finalPayload; // Kunci tampilan statis agar identitas tidak berubah menjadi enkripsi raw!
                }

                if (rawPl != null && rawPl.contains("|||")) {
                    String[] parts = rawPl.split("\\|\\|\\|", -1);
                    
                    if (parts.length >= 2) {
                        String nameTemp = GroupManager.sanitizeDisplayText(parts[0]);
                        if (!nameTemp.isEmpty() && nameTemp.length() <= 100) {
                            finalName = nameTemp;
                        }
                        String phoneTemp = parts[1].trim();
                        if (!phoneTemp.isEmpty() && !phoneTemp.equals("08xxxx")) {
                            finalPhone = phoneTemp;
                        }
                    }
                    
                    if (parts.length >= 3 && !parts[2].trim().isEmpty()) {
                        finalAvatarB64 = parts[2].trim();
                    }
                    
                    if (parts.length >= 4 && !parts[3].trim().isEmpty()) {
                        finalPubKey = parts[3].trim();
                    }
                } else if (rawPl != null && !rawPl.isEmpty() && rawPl.length() <= 100 && !rawPl.startsWith("[")) {
                    // Fallback aman
                    finalName = GroupManager.sanitizeDisplayText(rawPl);
                }
            } catch (Exception e) {}

            // Pertahankan nomor telepon asli jika metadata relay tidak membawa nomor hp yang valid
            String oldPhone = repo.getContactPhoneById(cleanSenderId);
            if ((finalPhone.equals("08xxxx") || finalPhone.isEmpty()) && oldPhone != null && !oldPhone.isEmpty() && !oldPhone.equals("08xxxx")) {
                finalPhone = oldPhone;
            }
            
            // Pertahankan kunci publik lokal jika relay metadata tidak membawa kunci publik
            if (finalPubKey.isEmpty()) {
                String existingPubKey = repo.getContactPublicKey(cleanSenderId);
                if (existingPubKey != null && !existingPubKey.isEmpty()) {
                    finalPubKey = existingPubKey;
                }
            }

            // Hapus sisa daftar invited/pending berdasarkan ID akun maupun nomor telepon agar sinkron
            repo.removeInvitedRequestByPhoneOrId(cleanSenderId, finalPhone);
            
            // Simpan pengirim sebagai teman
            repo.addPeerFriend(cleanSenderId, finalName, finalPhone, finalPubKey);

            try {
                com.evdedex.SignalProtocolManager.maybeAnnounceReadiness(ctx);
            } catch (Throwable ignored) {}
            
            if (finalAvatarB64 != null && !finalAvatarB64.trim().isEmpty() && !finalAvatarB64.startsWith("[") && finalAvatarB64.length() > 50) {
                try {
                    byte[] avatarBytes = Base64.decode(finalAvatarB64.trim().replace(" ", "+").replace("\n", "").replace("\r", ""), Base64.NO_WRAP);
                    if (avatarBytes != null && avatarBytes.length > 0) {
                        String rawSenderId = getRawStaticUUID(cleanSenderId).toLowerCase();
                        File peerAvatarFile = new File(ctx.getFilesDir(), "avatar_" + rawSenderId + ".jpg");
                        if (peerAvatarFile.exists()) {
                            peerAvatarFile.delete();
                        }
                        try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(peerAvatarFile), 65536)) {
                            bos.write(avatarBytes);
                            bos.flush();
                        }
                        repo.updateLocalAvatarVersion(cleanSenderId, 1);
                        UIManager.invalidateAvatarCache("avatar_" + rawSenderId);
                    }
                } catch (Exception ignored) {}
            } else {
                AppPanels.downloadAvatar(ctx, cleanSenderId, null);
            }
            
            // Coba kirim ulang pending chats yang menumpuk
            attemptDeliverPendingChats(ctx, repo);
            
            // Send status request to this newly accepted friend
            NetworkHelper.sendSystemMsgAES(ctx, cleanSenderId, "SYS_PEER_STATUS_REQUEST", "GET_STATUS");
            
            // Push out own active statuses immediately to new peer friend
            String myDevId = DeviceHelper.getDeviceID(ctx);
            java.util.ArrayList<java.util.HashMap<String, String>> myActive = repo.getActiveStatuses(myDevId);
            if (myActive != null && !myActive.isEmpty()) {
                for (java.util.HashMap<String, String> st : myActive) {
                    String pl = st.get("payload");
                    String cr = st.get("created_at");
                    if (pl != null && pl.startsWith("[JSON_STATUS_HEAD]:")) {
                        NetworkHelper.sendSystemMsgAES(ctx, cleanSenderId, "SYS_PEER_CHANGE_STATUS", pl);
                    } else if (cr != null) {
                        NetworkHelper.sendSystemMsgAES(ctx, cleanSenderId, "SYS_PEER_CHANGE_STATUS", cr);
                    }
                }
            } else {
                NetworkHelper.sendSystemMsgAES(ctx, cleanSenderId, "SYS_PEER_STATUS_UPDATE", "ONLINE");
            }
            
            if (MainActivity.activeMainActivityInstance != null) {
                MainActivity.activeMainActivityInstance.syncContactsFromServer(true);
            }
            
            Intent intentUpdate = new Intent("CM_CONTACTS_UPDATE");
            intentUpdate.setPackage(ctx.getPackageName());
            ctx.sendBroadcast(intentUpdate);
            
            final String fName = finalName;
            new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> {
                if (MainActivity.activeMainActivityInstance != null && !MainActivity.activeMainActivityInstance.isFinishing()) {
                    GlassDialog.showTransientInfo(MainActivity.activeMainActivityInstance, "Peer Request accepted by " + fName);
                    MainActivity.activeMainActivityInstance.refreshSidebarBadges();
                    if (MainActivity.activeMainActivityInstance.currentLayoutId == R.layout.layout_contacts) {
                        AppPanels.renderContacts(MainActivity.activeMainActivityInstance, repo, DeviceHelper.getDeviceID(ctx), DeviceHelper.getDeviceName(ctx), DeviceHelper.getDevicePhone(ctx));
                    }
                }
            });
            
            SyncMessageHandler.showVisualAlert(ctx, repo, "Request Accepted", "Peer Request accepted by " + finalName, "CONTACTS", cleanSenderId);
            return;
        } else if ("SYS_PEER_REJECTED".equals(msgType) || "SYS_PEER_DELETED".equals(msgType)) {
            String decName = "Peer Friend";
            String decPhone = "";
            try {
                String rawPl = SecurityHelper.decryptPayloadE2EE(ctx, finalPayload);
                if ((rawPl == null || rawPl.isEmpty()) && !SecurityHelper.isSecureEncryptedEnvelope(finalPayload)) rawPl = finalPayload;
                
                if (rawPl.contains("|||")) {
                    String[] parts = rawPl.split("\\|\\|\\|", 2);
                    decName = GroupManager.sanitizeDisplayText(parts[0]);
                    decPhone = parts[1];
                } else if (rawPl.toUpperCase().startsWith("GRP_")) {
                    // Payload berisi ID grup: hapus grup tersebut secara lokal
                    repo.deleteGroup(rawPl);
                    GroupSenderKeyManager.deleteGroup(ctx, rawPl);
                }
            } catch (Exception e) {}
            
            repo.removeInvitedRequestByPhoneOrId(cleanSenderId, decPhone);
            repo.deletePeerFriendAndChats(cleanSenderId);
            repo.clearChatHistory(cleanSenderId);
            repo.removePendingRequest(cleanSenderId);
            
            com.evdedex.MainActivity.hasUnseenContacts = true;
            
            // Notify ChatActivity if viewing this deleted peer
            Intent closeChatIntent = new Intent("CM_CHAT_TARGET_DELETED");
            closeChatIntent.setPackage(ctx.getPackageName());
            closeChatIntent.putExtra("deleted_id", cleanSenderId);
            ctx.sendBroadcast(closeChatIntent);
            
            if (MainActivity.activeMainActivityInstance != null) {
                MainActivity.activeMainActivityInstance.syncContactsFromServer(true);
            }
            
            Intent intentUpdate = new Intent("CM_CONTACTS_UPDATE");
            intentUpdate.setPackage(ctx.getPackageName());
            ctx.sendBroadcast(intentUpdate);

            Intent intentUpChat = new Intent("CM_NEW_MESSAGE");
            intentUpChat.setPackage(ctx.getPackageName());
            intentUpChat.putExtra("is_incoming", true);
            intentUpChat.putExtra("sender_id", cleanSenderId);
            ctx.sendBroadcast(intentUpChat);
            
            final String fName = decName;
            new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> {
                if (MainActivity.activeMainActivityInstance != null && !MainActivity.activeMainActivityInstance.isFinishing()) {
                    GlassDialog.showTransientInfo(MainActivity.activeMainActivityInstance, fName + " declined your peer request.");
                    MainActivity.activeMainActivityInstance.refreshSidebarBadges();
                    if (MainActivity.activeMainActivityInstance.currentLayoutId == R.layout.layout_contacts) {
                        AppPanels.renderContacts(MainActivity.activeMainActivityInstance, repo, DeviceHelper.getDeviceID(ctx), DeviceHelper.getDeviceName(ctx), DeviceHelper.getDevicePhone(ctx));
                    }
                }
            });
            
            SyncMessageHandler.showVisualAlert(ctx, repo, "Connection Declined", decName + " declined your peer request.", "CONTACTS", cleanSenderId);
            return;
        } else if ("SYS_PEER_AVATAR_UPDATE".equals(msgType) || "SYS_PEER_CHANGE_AVATAR".equals(msgType)) {
            try {
                String decAvatar = SecurityHelper.decryptPayloadE2EE(ctx, finalPayload);
                if ((decAvatar == null || decAvatar.isEmpty()) && !SecurityHelper.isSecureEncryptedEnvelope(finalPayload)) decAvatar = finalPayload;
                
                if (decAvatar.startsWith("[FAIL_SAFE_ENC]:") || decAvatar.startsWith("[E2EE_V2]:") || decAvatar.startsWith("[E2EE]:")) {
                    android.util.Log.w("SyncRelayManager", "Undecryptable avatar update received, falling back to download");
                    AppPanels.downloadAvatar(ctx, cleanSenderId, null);
                } else if (decAvatar != null && decAvatar.length() > 50) {
                    byte[] avatarBytes = Base64.decode(decAvatar.trim().replace(" ", "+").replace("\n", "").replace("\r", ""), Base64.NO_WRAP);
                    if (avatarBytes != null && avatarBytes.length > 0) {
                        String rawSenderId = getRawStaticUUID(cleanSenderId).toLowerCase();
                        File peerAvatarFile = new File(ctx.getFilesDir(), "avatar_" + rawSenderId + ".jpg");
                        if (peerAvatarFile.exists()) {
                            peerAvatarFile.delete();
                        }
                        try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(peerAvatarFile), 65536)) {
                            bos.write(avatarBytes);
                            bos.flush();
                        }
                        int currentVer = repo.getLocalAvatarVersion(cleanSenderId);
                        repo.updateLocalAvatarVersion(cleanSenderId, currentVer + 1);
                        UIManager.invalidateAvatarCache("avatar_" + rawSenderId);
                        
                        if (MainActivity.activeMainActivityInstance != null) {
                            MainActivity.activeMainActivityInstance.syncContactsFromServer();
                        }
                        Intent intentUpdate = new Intent("CM_CONTACTS_UPDATE");
                        intentUpdate.setPackage(ctx.getPackageName());
                        ctx.sendBroadcast(intentUpdate);
                    }
                } else {
                    AppPanels.downloadAvatar(ctx, cleanSenderId, null);
                }
            } catch (Exception ignored) {}
            return;
        } else if ("SYS_PEER_AVATAR_REQUEST".equals(msgType)) {
            File myAvatarFile = new File(ctx.getFilesDir(), "profile.jpg");
            if (!myAvatarFile.exists() || myAvatarFile.length() == 0) {
                myAvatarFile = new File(ctx.getFilesDir(), "profile.png");
            }
            if (myAvatarFile.exists() && myAvatarFile.length() > 0) {
                final String finalSenderId = cleanSenderId;
                final File fMyAvatarFile = myAvatarFile;
                new Thread(() -> {
                    try {
                        byte[] avatarBytes = new byte[(int) fMyAvatarFile.length()];
                        try (FileInputStream fis = new FileInputStream(fMyAvatarFile)) {
                            fis.read(avatarBytes);
                        }
                        String b64 = Base64.encodeToString(avatarBytes, Base64.NO_WRAP);
                        if (b64 != null) {
                            NetworkHelper.sendSystemMsgAES(ctx, finalSenderId, "SYS_PEER_AVATAR_UPDATE", b64);
                        }
                    } catch (Exception ignored) {}
                }).start();
            }
            return;
        } else if ("SYS_CHAT_EDIT".equals(msgType)) {
            try {
                String decPayload = SecurityHelper.decryptPayloadE2EE(ctx, finalPayload);
                if ((decPayload == null || decPayload.isEmpty()) && !SecurityHelper.isSecureEncryptedEnvelope(finalPayload)) decPayload = finalPayload;
                
                if (decPayload.contains("|||")) {
                    String targetPeerId = cleanSenderId;
                    String oldText = "";
                    String newText = "";
                    
                    if (decPayload.contains("[GRP_ID]:")) {
                        int gIdx = decPayload.indexOf("[GRP_ID]:");
                        String gPart = decPayload.substring(gIdx + 9);
                        String[] gParts = gPart.split("\\|\\|\\|", 3);
                        if (gParts.length >= 3) {
                            targetPeerId = gParts[0].trim();
                            HashMap<String, String> gCheck = repo.getGroupById(targetPeerId);
                            if (gCheck == null || !"ACCEPTED".equalsIgnoreCase(gCheck.get("status"))) return; // Blokir sebelum ACCEPTED
                            oldText = gParts[1];
                            newText = gParts[2];
                        }
                    } else {
                        String[] parts = decPayload.split("\\|\\|\\|", 2);
                        if (parts.length >= 2) {
                            oldText = parts[0];
                            newText = parts[1];
                        }
                    }
                    
                    if (!oldText.isEmpty() && !newText.isEmpty()) {
                        // Tambahkan tag grup bila teks baru belum membawanya
                        if (targetPeerId.toUpperCase().startsWith("GRP_") && !newText.contains("[GRP_ID]:")) {
                            newText = "[GRP_ID]:" + targetPeerId + "|||" + newText;
                        }
                        
                        repo.editChatMessage(targetPeerId, cleanSenderId, oldText, newText);
                        Intent chatIntent = new Intent("CM_NEW_MESSAGE");
                        chatIntent.setPackage(ctx.getPackageName());
                        chatIntent.putExtra("is_incoming", true);
                        chatIntent.putExtra("sender_id", targetPeerId);
                        ctx.sendBroadcast(chatIntent);
                        
                        Intent contactsIntent = new Intent("CM_CONTACTS_UPDATE");
                        contactsIntent.setPackage(ctx.getPackageName());
                        ctx.sendBroadcast(contactsIntent);
                    }
                }
            } catch (Exception ignored) {}
            return;
        } else if ("SYS_CHAT_DELETE".equals(msgType)) {
            try {
                String decPayload = SecurityHelper.decryptPayloadE2EE(ctx, finalPayload);
                if ((decPayload == null || decPayload.isEmpty()) && !SecurityHelper.isSecureEncryptedEnvelope(finalPayload)) decPayload = finalPayload;
                
                String gIdMsg = cleanSenderId;
                String parsedCleanMsg = decPayload;
                if (decPayload.contains("[GRP_ID]:")) {
                    int gIdx = decPayload.indexOf("[GRP_ID]:");
                    String gPart = decPayload.substring(gIdx + 9);
                    if (gPart.contains("|||")) {
                        String[] parts = gPart.split("\\|\\|\\|", 2);
                        gIdMsg = parts[0].trim();
                        HashMap<String, String> gCheck = repo.getGroupById(gIdMsg);
                        if (gCheck == null || !"ACCEPTED".equalsIgnoreCase(gCheck.get("status"))) return;
                        parsedCleanMsg = parts[1];
                    }
                }
                
                repo.deleteRemoteChatMessageAndAttachment(gIdMsg, cleanSenderId, parsedCleanMsg);
                Intent chatIntent = new Intent("CM_NEW_MESSAGE");
                chatIntent.setPackage(ctx.getPackageName());
                chatIntent.putExtra("is_incoming", true);
                chatIntent.putExtra("sender_id", gIdMsg);
                ctx.sendBroadcast(chatIntent);
                
                Intent contactsIntent = new Intent("CM_CONTACTS_UPDATE");
                contactsIntent.setPackage(ctx.getPackageName());
                ctx.sendBroadcast(contactsIntent);
            } catch (Exception ignored) {}
            return;
        } else if ("SYS_CHAT_DELETE_ALL".equals(msgType)) {
            try {
                String decPayload = SecurityHelper.decryptPayloadE2EE(ctx, finalPayload);
                if ((decPayload == null || decPayload.isEmpty()) && !SecurityHelper.isSecureEncryptedEnvelope(finalPayload)) decPayload = finalPayload;
                repo.clearChatHistory(decPayload);
                
                Intent chatIntent = new Intent("CM_NEW_MESSAGE");
                chatIntent.setPackage(ctx.getPackageName());
                chatIntent.putExtra("is_incoming", true);
                chatIntent.putExtra("sender_id", decPayload);
                ctx.sendBroadcast(chatIntent);
            } catch (Exception ignored) {}
            return;
        } else if ("SYS_SENDER_KEY_REQUEST".equals(msgType)) {
            try {
                String decPl = SecurityHelper.decryptPayloadE2EE(ctx, finalPayload);
                if ((decPl == null || decPl.isEmpty()) && !SecurityHelper.isSecureEncryptedEnvelope(finalPayload)) decPl = finalPayload;
                GroupSenderKeyManager.respondToSenderKeyRequest(ctx, normSenderId, decPl);
            } catch (Exception e) {
                android.util.Log.w("SyncRelayManager", "SYS_SENDER_KEY_REQUEST handler notice: " + e.getMessage());
            }
            return;
        } else if ("SYS_SENDER_KEY".equals(msgType)) {
            try {
                String decPl = SecurityHelper.decryptPayloadE2EE(ctx, finalPayload);
                if ((decPl == null || decPl.isEmpty()) && !SecurityHelper.isSecureEncryptedEnvelope(finalPayload)) decPl = finalPayload;
                if (decPl != null && decPl.trim().startsWith("{")) {
                    GroupSenderKeyManager.acceptDistribution(ctx, normSenderId, new JSONObject(decPl));
                }
            } catch (Exception e) {
                android.util.Log.w("SyncRelayManager", "SYS_SENDER_KEY handler notice: " + e.getMessage());
            }
            return;
        } else if ("SYS_GROUP_DELETED".equals(msgType)) {
            try {
                String decPl = SecurityHelper.decryptPayloadE2EE(ctx, finalPayload);
                if ((decPl == null || decPl.isEmpty()) && !SecurityHelper.isSecureEncryptedEnvelope(finalPayload)) decPl = finalPayload;
                String gIdDel = decPl != null ? decPl.trim() : "";
                
                if (gIdDel.toUpperCase().startsWith("GRP_")) {
                    // Dapatkan nama grup sebelum menghapus data untuk ditampilkan di alert
                    String gName = "Group";
                    HashMap<String, String> gInfo = repo.getGroupById(gIdDel);
                    if (gInfo != null && gInfo.get("name") != null && !gInfo.get("name").trim().isEmpty()) {
                        gName = gInfo.get("name");
                    }
                    
                    // Hapus grup dari database lokal beserta sender key-nya
                    repo.deleteGroup(gIdDel);
                    GroupSenderKeyManager.deleteGroup(ctx, gIdDel);
                    
                    // Tutup window chat otomatis jika sedang membuka grup yang baru dihapus oleh admin
                    Intent closeChatIntent = new Intent("CM_CHAT_TARGET_DELETED");
                    closeChatIntent.setPackage(ctx.getPackageName());
                    closeChatIntent.putExtra("deleted_id", gIdDel);
                    ctx.sendBroadcast(closeChatIntent);
                    
                    Intent contactsIntent = new Intent("CM_CONTACTS_UPDATE");
                    contactsIntent.setPackage(ctx.getPackageName());
                    ctx.sendBroadcast(contactsIntent);
                    
                    Intent chatIntent = new Intent("CM_NEW_MESSAGE");
                    chatIntent.setPackage(ctx.getPackageName());
                    chatIntent.putExtra("is_incoming", true);
                    chatIntent.putExtra("sender_id", gIdDel);
                    ctx.sendBroadcast(chatIntent);
                    
                    final String fGName = gName;
                    SyncMessageHandler.showVisualAlert(ctx, repo, "Group Deleted", "Group \"" + fGName + "\" was deleted by admin.", "GROUPS", cleanSenderId);
                }
            } catch (Exception ignored) {}
            return;
        } else if ("SYS_PEER_CHANGE_STATUS".equals(msgType)) {
            try {
                String statusRaw = SecurityHelper.decryptPayloadE2EE(ctx, finalPayload);
                if ((statusRaw == null || statusRaw.trim().isEmpty()) && !SecurityHelper.isSecureEncryptedEnvelope(finalPayload)) statusRaw = finalPayload;
                if (statusRaw != null && !statusRaw.trim().isEmpty()) {
                    // Register sender's media encryption key from status payload
                    ChatImageHelper.registerMediaEncryptionFromPayload(ctx, statusRaw);
                    
                    long realTimestamp = System.currentTimeMillis();
                    boolean statusHasVideo = false;
                    if (statusRaw.startsWith("[JSON_STATUS_HEAD]:")) {
                        String jsonStr = statusRaw.substring(19);
                        JSONObject headObj = new JSONObject(jsonStr);
                        realTimestamp = headObj.optLong("timestamp", realTimestamp);
                        String thumbB64 = headObj.optString("thumb_b64", "");
                        statusHasVideo = headObj.optBoolean("has_video", false);
                        boolean isRendering = headObj.optBoolean("is_rendering", false);
                        
                        String slideKey = cleanSenderId + "_" + realTimestamp;
                        if (isRendering) {
                            MusePanelManager.peerStatusRenderingMap.put(slideKey, true);
                        } else {
                            MusePanelManager.peerStatusRenderingMap.remove(slideKey);
                        }
                        
                        if (!thumbB64.isEmpty()) {
                            byte[] thumbBytes = Base64.decode(thumbB64.trim().replace(" ", "+"), Base64.NO_WRAP);
                            File statusThumbFile = new File(ctx.getFilesDir(), "thumb_status_" + cleanSenderId + "_" + realTimestamp + ".jpg");
                            try (FileOutputStream fosThumb = new FileOutputStream(statusThumbFile)) {
                                fosThumb.write(thumbBytes);
                                fosThumb.flush();
                            }
                        }
                    } else {
                        try {
                            realTimestamp = Long.parseLong(statusRaw.trim());
                        } catch (Exception ignored) {}
                    }
                    
                    repo.cleanExpiredStatusesCaller(); // Bersihkan slide kadaluarsa sebelum masuk
                    repo.saveSingleStatusSlide(cleanSenderId, "", realTimestamp, statusHasVideo, statusRaw);
                    
                    String timeSetStr = String.valueOf(realTimestamp);
                    repo.updatePeerStatus(cleanSenderId, timeSetStr);
                    MainActivity.hasUnseenMuses = true;
                }
            } catch (Exception ignored) {}
            
            Intent intentUpdate = new Intent("CM_CONTACTS_UPDATE");
            intentUpdate.setPackage(ctx.getPackageName());
            ctx.sendBroadcast(intentUpdate);

            new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> {
                if (MainActivity.activeMainActivityInstance != null && !MainActivity.activeMainActivityInstance.isFinishing()) {
                    MainActivity.hasUnseenMuses = true;
                    MainActivity.activeMainActivityInstance.refreshSidebarBadges();
                    if (MainActivity.activeMainActivityInstance.currentLayoutId == R.layout.layout_muse) {
                        AppPanels.renderMuses(MainActivity.activeMainActivityInstance, repo);
                    }
                }
            });
            return;
        } else if ("SYS_PEER_STATUS_REQUEST".equals(msgType)) {
            long now = System.currentTimeMillis();
            Long lastRespTime = lastStatusResponseMap.get(cleanSenderId);
            if (lastRespTime != null && now - lastRespTime <= 10000L) {
                return; // Blokir permintaan status bertubi-tubi dalam jarak 10 detik
            }
            lastStatusResponseMap.put(cleanSenderId, now);
            
            // Send out current active statuses
            String myDevId = DeviceHelper.getDeviceID(ctx);
            java.util.ArrayList<java.util.HashMap<String, String>> myActive = repo.getActiveStatuses(myDevId);
            if (myActive != null && !myActive.isEmpty()) {
                for (java.util.HashMap<String, String> st : myActive) {
                    String pl = st.get("payload");
                    String cr = st.get("created_at");
                    if (pl != null && pl.startsWith("[JSON_STATUS_HEAD]:")) {
                        NetworkHelper.sendSystemMsgAES(ctx, cleanSenderId, "SYS_PEER_CHANGE_STATUS", pl);
                    } else if (cr != null) {
                        NetworkHelper.sendSystemMsgAES(ctx, cleanSenderId, "SYS_PEER_CHANGE_STATUS", cr);
                    }
                }
            } else {
                NetworkHelper.sendSystemMsgAES(ctx, cleanSenderId, "SYS_PEER_STATUS_UPDATE", "ONLINE");
            }
            return;
        } else if ("SYS_PEER_STATUS_UPDATE".equals(msgType)) {
            AppPanels.recordPeerOnline(cleanSenderId);
            return;
        } else if ("SYS_PEER_DELETE_STATUS".equals(msgType)) {
            try {
                String decryptedTimeStr = SecurityHelper.decryptPayloadE2EE(ctx, finalPayload);
                if ((decryptedTimeStr == null || decryptedTimeStr.trim().isEmpty()) && !SecurityHelper.isSecureEncryptedEnvelope(finalPayload)) decryptedTimeStr = finalPayload;
                
                if (decryptedTimeStr != null && !decryptedTimeStr.trim().isEmpty()) {
                    long targetTs = Long.parseLong(decryptedTimeStr.trim());
                    
                    // Hapus slide spesifik dari database kontak lokal
                    repo.deleteSingleStatusByTimestamp(cleanSenderId, targetTs);
                    repo.cleanExpiredStatusesCaller();
                    
                    MusePanelManager.activeDownloadProgressMap.remove(cleanSenderId + "_" + targetTs);
                    MusePanelManager.peerStatusRenderingMap.remove(cleanSenderId + "_" + targetTs);
                    
                    Intent intentUpdate = new Intent("CM_CONTACTS_UPDATE");
                    intentUpdate.setPackage(ctx.getPackageName());
                    ctx.sendBroadcast(intentUpdate);
                }
            } catch (Exception ignored) {}
            return;
        } else if ("SYS_REQ_MEDIA".equals(msgType)) {
            try {
                String decPl = SecurityHelper.decryptPayloadE2EE(ctx, finalPayload);
                if ((decPl == null || decPl.isEmpty()) && !SecurityHelper.isSecureEncryptedEnvelope(finalPayload)) decPl = finalPayload;
                JSONObject rObj = new JSONObject(decPl);
                String fName = rObj.optString("file_name", rObj.optString("original_name", ""));
                
                // Extract and register any media encryption keys from the request
                String mediaId = rObj.optString("media_id", "");
                String mediaSecret = rObj.optString("media_secret", "");
                if (!fName.isEmpty() && !mediaId.isEmpty() && !mediaSecret.isEmpty()) {
                    ChatImageHelper.registerMediaEncryption(ctx, fName, mediaId, mediaSecret);
                }
                
                String mediaReqKey = "REQ_MEDIA_" + cleanSenderId + "_" + fName;
                Long lastReqTime = globalDeduplicationMap.get(mediaReqKey);
                if (lastReqTime != null && nowTime - lastReqTime < 8000) {
                    return; // Blokir burst kueri ganda pengulangan dalam < 8 detik
                }
                globalDeduplicationMap.put(mediaReqKey, nowTime);
                
                if (!fName.isEmpty()) {
                    File srcFile = locateSourceFile(ctx, repo, fName, cleanSenderId);
                    if (srcFile != null && srcFile.exists() && srcFile.length() > 0) {
                        ChatImageHelper.uploadMediaFileViaRelay(ctx, srcFile, fName, cleanSenderId, () -> {
                            android.util.Log.d("SyncRelayManager", "HD requested file uploaded to relay successfully: " + fName);
                        });
                    }
                }
            } catch (Exception e) {
                android.util.Log.e("SyncRelayManager", "SYS_REQ_MEDIA handler error: " + e.getMessage());
            }
            return;
        } else if ("SYS_RESP_IMG_CHUNK".equals(msgType)) {
            // Catat waktu chunk gambar terakhir yang masuk
            com.evdedex.SyncSocketHandler.setLastActiveChunkTime(System.currentTimeMillis());
            try {
                String decPl = SecurityHelper.decryptPayloadE2EE(ctx, finalPayload);
                if ((decPl == null || decPl.isEmpty()) && !SecurityHelper.isSecureEncryptedEnvelope(finalPayload)) decPl = finalPayload;
                if (decPl != null && decPl.startsWith("{")) {
                    JSONObject respObj = new JSONObject(decPl);
                    String origName = respObj.getString("original_name");
                    int rIdx = respObj.getInt("chunk_index");
                    int rTotal = respObj.getInt("total_chunks");
                    String b64Data = respObj.getString("chunk_data");
                    
                    byte[] chunkB64Bytes = Base64.decode(b64Data.trim().replace(" ", "+"), Base64.NO_WRAP);
                    ChatImageHelper.onChunkReceivedFromRelay(ctx, origName, rIdx, rTotal, chunkB64Bytes, senderId);
                }
            } catch (OutOfMemoryError e) {
                // Bebaskan memori setelah kehabisan RAM
                System.gc();
            } catch (Exception ignored) {}
            return;
        } else if ("SYS_MEDIA_READY".equals(msgType)) {
            try {
                String decPl = SecurityHelper.decryptPayloadE2EE(ctx, finalPayload);
                if ((decPl == null || decPl.isEmpty()) && !SecurityHelper.isSecureEncryptedEnvelope(finalPayload)) decPl = finalPayload;
                
                String targetPeerId = cleanSenderId;
                String parsedCleanJson = decPl;
                if (decPl.contains("[GRP_ID]:")) {
                    int gIdx = decPl.indexOf("[GRP_ID]:");
                    String gPart = decPl.substring(gIdx + 9);
                    if (gPart.contains("|||")) {
                        String[] gParts = gPart.split("\\|\\|\\|", 2);
                        targetPeerId = gParts[0].trim();
                        HashMap<String, String> gCheck = repo.getGroupById(targetPeerId);
                        if (gCheck == null || !"ACCEPTED".equalsIgnoreCase(gCheck.get("status"))) return; // Blocked before ACCEPTED
                        parsedCleanJson = gParts[1];
                    }
                }
                
                String groupContextId = targetPeerId.toUpperCase().startsWith("GRP_") ? targetPeerId : null;
                
                // Register media encryption keys for images, videos, and multi-media
                ChatImageHelper.registerMediaEncryptionFromPayload(ctx, parsedCleanJson);
                
                if (parsedCleanJson != null && parsedCleanJson.startsWith("[JSON_MULTI_MED]:")) {
                    // Perbarui payload pesan MULTI_MEDIA yang sudah tersimpan
                    try {
                        String exactItemCompName = "";
                        try {
                            JSONObject mOutData = new JSONObject(parsedCleanJson.substring(17));
                            org.json.JSONArray itemsArr = mOutData.optJSONArray("items");
                            if (itemsArr != null && itemsArr.length() > 0) {
                                JSONObject itemObj = itemsArr.getJSONObject(0);
                                exactItemCompName = itemObj.optString("original_name", itemObj.optString("compressed_name", ""));
                            }
                        } catch (Exception ignored) {}
                        
                        String multiCleanItem = ChatImageHelper.getCleanFileName(exactItemCompName);
                        if (multiCleanItem != null && multiCleanItem.length() >= 5) {
                            SQLiteDatabase writeDbScan = repo.getWritableDatabase();
                            Cursor mCursor = writeDbScan.rawQuery(
                                "SELECT id FROM chats WHERE (peer_id = ? OR peer_id = ? COLLATE NOCASE) AND msg_type = 'MULTI_MEDIA' AND payload LIKE ? ORDER BY id DESC LIMIT 1",
                                new String[]{getRawStaticUUID(targetPeerId), targetPeerId, "%" + multiCleanItem + "%"}
                            );
                            if (mCursor != null && mCursor.moveToFirst()) {
                                long targetMsgId2 = mCursor.getLong(0);
                                ContentValues val2 = new ContentValues();
                                String pToUpdate = parsedCleanJson;
                                if (targetPeerId.toUpperCase().startsWith("GRP_") && !pToUpdate.contains("[GRP_ID]:")) {
                                    pToUpdate = "[GRP_ID]:" + targetPeerId + "|||" + pToUpdate;
                                }
                                val2.put("payload", pToUpdate);
                                writeDbScan.update("chats", val2, "id = ?", new String[]{String.valueOf(targetMsgId2)});
                                mCursor.close();
                            }
                        }
                    } catch (Throwable t) { android.util.Log.w("SyncRelayManager", "Update MULTI_MEDIA ready payload notice: " + t.getMessage()); }

                    triggerAutoDownloadForMultiMedia(ctx, parsedCleanJson, cleanSenderId, groupContextId);
                    Intent chatIntent = new Intent("CM_NEW_MESSAGE");
                    chatIntent.setPackage(ctx.getPackageName());
                    chatIntent.putExtra("is_incoming", true);
                    chatIntent.putExtra("sender_id", targetPeerId);
                    ctx.sendBroadcast(chatIntent);
                    return;
                }
                
                if (parsedCleanJson != null && parsedCleanJson.startsWith("{")) {
                    JSONObject rObj = new JSONObject(parsedCleanJson);
                    String mediaType = rObj.optString("media_type", "");
                    String jsonStrData = rObj.optString("extra_data", "");
                    
                    // Register media encryption keys from extra data if present
                    ChatImageHelper.registerMediaEncryptionFromPayload(ctx, jsonStrData);
                    
                    if ("MULTI_MEDIA".equalsIgnoreCase(mediaType) && jsonStrData.startsWith("[JSON_MULTI_MED]:")) {
                        try {
                            String exactItemCompName = "";
                            try {
                                JSONObject mOutData = new JSONObject(jsonStrData.substring(17));
                                org.json.JSONArray itemsArr = mOutData.optJSONArray("items");
                                if (itemsArr != null && itemsArr.length() > 0) {
                                    JSONObject itemObj = itemsArr.getJSONObject(0);
                                    exactItemCompName = itemObj.optString("original_name", itemObj.optString("compressed_name", ""));
                                }
                            } catch (Exception ignored) {}
                            
                            String multiCleanItem = ChatImageHelper.getCleanFileName(exactItemCompName);
                            if (multiCleanItem != null && multiCleanItem.length() >= 5) {
                                SQLiteDatabase writeDbScan = repo.getWritableDatabase();
                                String rawTarget = getRawStaticUUID(targetPeerId);
                                Cursor mCursor = writeDbScan.rawQuery(
                                    "SELECT id FROM chats WHERE (peer_id = ? OR peer_id = ? COLLATE NOCASE) AND msg_type = 'MULTI_MEDIA' AND payload LIKE ? ORDER BY id DESC LIMIT 1",
                                    new String[]{rawTarget, targetPeerId, "%" + multiCleanItem + "%"}
                                );
                                if (mCursor != null && mCursor.moveToFirst()) {
                                    long targetMsgId2 = mCursor.getLong(0);
                                    ContentValues val2 = new ContentValues();
                                    String pToUpdate = jsonStrData;
                                    if (targetPeerId.toUpperCase().startsWith("GRP_") && !pToUpdate.contains("[GRP_ID]:")) {
                                        pToUpdate = "[GRP_ID]:" + targetPeerId + "|||" + pToUpdate;
                                    }
                                    val2.put("payload", pToUpdate);
                                    writeDbScan.update("chats", val2, "id = ?", new String[]{String.valueOf(targetMsgId2)});
                                    mCursor.close();
                                }
                            }
                        } catch (Throwable t) { android.util.Log.w("SyncRelayManager", "Update MULTI_MEDIA extraData notice: " + t.getMessage()); }

                        triggerAutoDownloadForMultiMedia(ctx, jsonStrData, cleanSenderId, groupContextId);
                        Intent chatIntent = new Intent("CM_NEW_MESSAGE");
                        chatIntent.setPackage(ctx.getPackageName());
                        chatIntent.putExtra("is_incoming", true);
                        chatIntent.putExtra("sender_id", targetPeerId);
                        ctx.sendBroadcast(chatIntent);
                        return;
                    }
                    
                    String origN = rObj.optString("original_name", "");
                    String compN = rObj.optString("compressed_name", "");
                    long acquiredFileSize = rObj.optLong("file_size", 0);
                    
                    String cleanO = ChatImageHelper.getCleanFileName(origN);
                    String cleanC = ChatImageHelper.getCleanFileName(compN);
                    
                    repo.markMediaAsReady(targetPeerId, cleanO, acquiredFileSize);
                    repo.markMediaAsReady(targetPeerId, cleanC, acquiredFileSize);
                    
                    // Also mark media as ready under the sender's own id (only if it is NOT group)
                    if (groupContextId == null) {
                        repo.markMediaAsReady(cleanSenderId, cleanO, acquiredFileSize);
                        repo.markMediaAsReady(cleanSenderId, cleanC, acquiredFileSize);
                    }
                    
                    Intent chatIntent = new Intent("CM_NEW_MESSAGE");
                    chatIntent.setPackage(ctx.getPackageName());
                    chatIntent.putExtra("is_incoming", true);
                    chatIntent.putExtra("sender_id", targetPeerId);
                    ctx.sendBroadcast(chatIntent);
                    
                    String targetAutoKill = !cleanC.isEmpty() ? cleanC : cleanO;
                    if (!targetAutoKill.isEmpty()) {
                        // Cek apakah file ini sudah ada di penyimpanan lokal sebelum meminta download
                        File localFileCheck = ChatHistoryHelper.findLocalFile(ctx, null, targetAutoKill);
                        if (localFileCheck != null && localFileCheck.exists() && localFileCheck.length() != 0) {
                            return; // Sudah tersimpan lokal, batalkan auto download
                        }

                        String sName = "Peer Friend";
                        HashMap<String, String> pInfo = repo.getContactById(cleanSenderId);
                        if (pInfo != null) sName = GroupManager.sanitizeDisplayText(SecurityHelper.decrypt(pInfo.get("name")));
                        SyncRelayFileHelper.requestOriginalImageWithGroupFallback(ctx, targetAutoKill, cleanSenderId, groupContextId, sName);
                        return;
                    }
                }
            } catch (Exception e) {
                android.util.Log.e("SyncRelayManager", "SYS_MEDIA_READY error: " + e.getMessage());
            }
            return;
        } else if ("SYS_CHAT_READ".equals(msgType)) {
            String myDevId = DeviceHelper.getDeviceID(ctx);
            String readPayload = SecurityHelper.decryptPayloadE2EE(ctx, finalPayload);
            if (readPayload == null || readPayload.trim().isEmpty()) readPayload = finalPayload;
            
            boolean isGrpRead = applyGroupReadReceiptIfAny(ctx, repo, readPayload, cleanSenderId, myDevId);
            if (!isGrpRead) {
                if (repo != null) {
                    repo.markMyMessagesAsReadByPeer(cleanSenderId, myDevId);
                }
                Intent intentStatus = new Intent("CM_CHAT_STATUS_UPDATE");
                intentStatus.setPackage(ctx.getPackageName());
                intentStatus.putExtra("sender_id", cleanSenderId);
                ctx.sendBroadcast(intentStatus);
            }
            return;
        } else if ("SYS_DELIVERED".equals(msgType)) {
            String myDevId = DeviceHelper.getDeviceID(ctx);
            String deliveredPayload = SecurityHelper.decryptPayloadE2EE(ctx, finalPayload);
            if ((deliveredPayload == null || deliveredPayload.trim().isEmpty()) && !SecurityHelper.isSecureEncryptedEnvelope(finalPayload)) deliveredPayload = finalPayload;
            
            boolean isGrpReceipt = applyGroupDeliveryReceiptIfAny(ctx, repo, deliveredPayload, cleanSenderId, myDevId);
            if (isGrpReceipt) {
                return;
            }
            
            if (repo != null) {
                repo.markMyMessagesAsDelivered(cleanSenderId, myDevId);
            }
            
            Intent intentChatRefresh = new Intent("CM_NEW_MESSAGE");
            intentChatRefresh.setPackage(ctx.getPackageName());
            intentChatRefresh.putExtra("is_incoming", false);
            ctx.sendBroadcast(intentChatRefresh);
            
            // Broadcast chat status update for this peer
            NetworkHelper.broadcastChatStatus(ctx, cleanSenderId);
            return;
        } else if ("POKE".equals(msgType)) {
            SyncMessageHandler.ensurePeerContactExists(ctx, repo, senderId, cleanSenderId);
            String pokeTargetId = cleanSenderId;
            String decPayload = SecurityHelper.decryptPayloadE2EE(ctx, finalPayload);
            if ((decPayload == null || decPayload.isEmpty()) && !SecurityHelper.isSecureEncryptedEnvelope(finalPayload)) decPayload = finalPayload;
            
            if (repo.isChatExistsWithTimestamp(pokeTargetId, cleanSenderId, decPayload, originalCreatedAt, exactTimestamp)) {
                sendDeliveredReceipt(ctx, senderId, null, decPayload);
                return;
            }
            
            String activePeerId = getRawStaticUUID(com.evdedex.SyncService.activeChatPeerId);
            boolean pokeChatOpen = com.evdedex.SyncService.isAppInForeground && !activePeerId.isEmpty() && activePeerId.equalsIgnoreCase(pokeTargetId);
            int pokeReadStatus = pokeChatOpen ? 2 : 1;
            repo.saveChatWithStatusAndTimestamp(pokeTargetId, cleanSenderId, "POKE", decPayload, "", pokeReadStatus, originalCreatedAt, exactTimestamp);
            sendDeliveredReceipt(ctx, senderId, null, decPayload);
            MainActivity.hasUnseenChats = true;
            
            Intent intentUpdate = new Intent("CM_CONTACTS_UPDATE");
            intentUpdate.setPackage(ctx.getPackageName());
            ctx.sendBroadcast(intentUpdate);
            
            Intent intentUpChat = new Intent("CM_NEW_MESSAGE");
            intentUpChat.setPackage(ctx.getPackageName());
            intentUpChat.putExtra("is_incoming", true);
            intentUpChat.putExtra("incoming_saved", true);
            intentUpChat.putExtra("msg_type", "POKE");
            intentUpChat.putExtra("sender_id", pokeTargetId);
            ctx.sendBroadcast(intentUpChat);
            
            // Chat sedang terbuka: cukup putar suara poke tanpa alert
            if (pokeChatOpen) {
                SoundManager.playPokeSound(ctx);
                return;
            }
            
            String sName = "Peer Friend";
            HashMap<String, String> pInfo = repo.getContactById(cleanSenderId);
            if (pInfo != null) sName = GroupManager.sanitizeDisplayText(SecurityHelper.decrypt(pInfo.get("name")));
            SyncMessageHandler.showVisualAlert(ctx, repo, "Poke from " + sName, "\ud83d\udc49 Poked you!", "CHATS", pokeTargetId);
            return;
        } else if (!"TEXT".equals(msgType) && !"IMAGE".equals(msgType) && !"MEDIA".equals(msgType) && !"VOICE".equals(msgType) && !"DOCUMENT".equals(msgType) && !"MULTI_MEDIA".equals(msgType)) {
            return;
        }
        
        String decryptedPayload = SecurityHelper.decryptPayloadE2EE(ctx, finalPayload);
        if (decryptedPayload == null || decryptedPayload.isEmpty()) {
            if (GroupSenderKeyManager.isGroupEnvelope(finalPayload)) {
                String encryptedGroupId = GroupSenderKeyManager.getGroupIdFromEnvelope(finalPayload);
                String encryptedSenderId = GroupSenderKeyManager.getSenderIdFromEnvelope(finalPayload);
                if (encryptedGroupId != null && encryptedSenderId != null) {
                    GroupSenderKeyManager.storePendingEnvelope(ctx, encryptedGroupId, encryptedSenderId, msgType, originalCreatedAt, finalPayload);
                    try { GroupSenderKeyManager.requestSenderKey(ctx, encryptedGroupId, encryptedSenderId); } catch (Throwable ignored) { }
                } else if (ackAllowed != null) {
                    ackAllowed[0] = false;
                }
                return;
            }
            if (SecurityHelper.isSecureEncryptedEnvelope(finalPayload)) {
                if (SignalProtocolManager.isSignalEnvelope(finalPayload) || SignalProtocolManager.hasSession(ctx, cleanSenderId)) {
                    SignalProtocolManager.storePendingEnvelope(ctx, cleanSenderId, msgType, originalCreatedAt, finalPayload);
                    if (isSignalChatPayloadType(msgType)) {
                        SignalProtocolManager.forceFallbackForChat(ctx, cleanSenderId);
                    }
                } else if (ackAllowed != null) {
                    ackAllowed[0] = false;
                }
                return;
            }
            decryptedPayload = finalPayload;
        }
        if (decryptedPayload != null && decryptedPayload.contains("[Message Corrupted / Integrity Failed]")) {
            decryptedPayload = "<font color='#EF4444'><i>[Security Warning: Message integrity check failed / Tampered]</i></font>";
        }
        if (decryptedPayload == null || decryptedPayload.isEmpty()) return;
        String finalSenderId = cleanSenderId;
        
        String groupIdCheck = null;
        try {
            if (decryptedPayload.contains("[GRP_ID]:")) {
                int gIdx = decryptedPayload.indexOf("[GRP_ID]:");
                String gPart = decryptedPayload.substring(gIdx + 9);
                if (gPart.contains("|||")) {
                    groupIdCheck = gPart.split("\\|\\|\\|")[0].trim();
                    finalSenderId = groupIdCheck;
                }
            }
        } catch (Exception ignored) {}

        if (groupIdCheck != null) {
            // Pesan grup hanya diproses jika status grup lokal ACCEPTED
            HashMap<String, String> gCheck = repo.getGroupById(groupIdCheck);
            if (gCheck == null || !"ACCEPTED".equalsIgnoreCase(gCheck.get("status"))) {
                return;
            }
        } else {
            // Pastikan kontak pengirim ada di database lokal
            SyncMessageHandler.ensurePeerContactExists(ctx, repo, senderId, cleanSenderId);
        }
        
        // Strip front-end display tag before checking duplicate retry or registering crypto keys
        String strippedPayload = ChatTextHelper.stripAutoDestroyTag(decryptedPayload);
        ChatImageHelper.registerMediaEncryptionFromPayload(ctx, strippedPayload);
        
        if (repo.isChatExistsWithTimestamp(finalSenderId, cleanSenderId, decryptedPayload, originalCreatedAt, exactTimestamp)) {
            // Sudah pernah di-insert. Jalankan download thumbnail dan auto-dl untuk file media untuk menambal media lama
            extractAndSaveThumbnailLocally(ctx, strippedPayload);
            if ("VOICE".equalsIgnoreCase(msgType)) {
                try {
                    extractAndSaveEmbeddedVoiceLocally(ctx, repo, strippedPayload, finalSenderId, cleanSenderId);
                } catch (Throwable ignored) {}
            } else if ("IMAGE".equalsIgnoreCase(msgType) || "MEDIA".equalsIgnoreCase(msgType)) {
                triggerAutoDownloadForReceivedImageOrVideo(ctx, strippedPayload, cleanSenderId, groupIdCheck);
            } else if ("MULTI_MEDIA".equalsIgnoreCase(msgType)) {
                triggerAutoDownloadForMultiMedia(ctx, strippedPayload, cleanSenderId, groupIdCheck);
            }
            Intent intentUpChat = new Intent("CM_NEW_MESSAGE");
            intentUpChat.setPackage(ctx.getPackageName());
            intentUpChat.putExtra("is_incoming", true);
            intentUpChat.putExtra("sender_id", finalSenderId);
            ctx.sendBroadcast(intentUpChat);

            // Tetap kirim delivered receipt supaya relay tahu pesan sudah tersimpan lokal
            sendDeliveredReceipt(ctx, senderId, groupIdCheck, decryptedPayload);
            return; 
        }

        extractAndSaveThumbnailLocally(ctx, strippedPayload);
        // Ekstrak pesan suara yang tersemat di payload
        if ("VOICE".equalsIgnoreCase(msgType)) {
            try {
                extractAndSaveEmbeddedVoiceLocally(ctx, repo, strippedPayload, finalSenderId, cleanSenderId);
            } catch (Throwable ignored) {}
        } else if ("IMAGE".equalsIgnoreCase(msgType) || "MEDIA".equalsIgnoreCase(msgType)) {
            triggerAutoDownloadForReceivedImageOrVideo(ctx, strippedPayload, cleanSenderId, groupIdCheck);
        } else if ("MULTI_MEDIA".equalsIgnoreCase(msgType)) {
            triggerAutoDownloadForMultiMedia(ctx, strippedPayload, cleanSenderId, groupIdCheck);
        }
        
        String normActive = getRawStaticUUID(com.evdedex.SyncService.activeChatPeerId);
        boolean isChatOpen = com.evdedex.SyncService.isAppInForeground && !normActive.isEmpty() && normActive.equalsIgnoreCase(finalSenderId);
        int initialReadStatus = isChatOpen ? 2 : 1;
        boolean shouldPlayNotif = !isChatOpen;
        
        // Save exactly ONCE with the correct read_status
        repo.saveChatWithStatusAndTimestamp(finalSenderId, cleanSenderId, msgType, decryptedPayload, "", initialReadStatus, originalCreatedAt, exactTimestamp);
        
        // Tandai unread
        if (groupIdCheck != null) {
            MainActivity.hasUnseenGroups = true;
        } else {
            MainActivity.hasUnseenChats = true;
        }
        
        // Broadcast refresh UI list
        Intent intentUpdate = new Intent("CM_CONTACTS_UPDATE");
        intentUpdate.setPackage(ctx.getPackageName());
        ctx.sendBroadcast(intentUpdate);
        
        Intent intentUpChat = new Intent("CM_NEW_MESSAGE");
        intentUpChat.setPackage(ctx.getPackageName());
        intentUpChat.putExtra("is_incoming", true);
        intentUpChat.putExtra("incoming_saved", true);
        intentUpChat.putExtra("msg_type", msgType);
        intentUpChat.putExtra("sender_id", finalSenderId);
        ctx.sendBroadcast(intentUpChat);
        
        // Kirim delivered receipt ke relay
        sendDeliveredReceipt(ctx, senderId, groupIdCheck, decryptedPayload);

        // Jika chat sedang terbuka, langsung kirimkan read receipt background
        if (initialReadStatus == 2) {
            new Thread(() -> {
                NetworkHelper.sendReceiptFast(ctx, senderId, "SYS_CHAT_READ", "");
            }).start();
        }
        
        // Tampilkan Visual Alert in-app / status bar notif
        if (shouldPlayNotif) {
            String sName = "Group Member";
            HashMap<String, String> pInfo = repo.getContactById(cleanSenderId);
            if (pInfo != null) sName = GroupManager.sanitizeDisplayText(SecurityHelper.decrypt(pInfo.get("name")));
            
            boolean msgIsBroadcast = ChatTextHelper.isBroadcastMessage(strippedPayload);
            String alertTitle = groupIdCheck != null ? "Group Chat Message" : "New Message from " + sName;
            String alertBody = "";
            if (msgIsBroadcast) {
                alertTitle = "Broadcast from " + sName;
                alertBody = "Broadcast Message";
            } else {
                if ("IMAGE".equalsIgnoreCase(msgType)) {
                    alertBody = "Photo Message";
                } else if ("MEDIA".equalsIgnoreCase(msgType)) {
                    String pLower = strippedPayload != null ? strippedPayload.toLowerCase() : "";
                    if (pLower.contains(".mp4") || pLower.contains(".3gp") || pLower.contains(".mkv") || pLower.contains("\"is_video\":true")) {
                        alertBody = "Video Message";
                    } else {
                        alertBody = "Audio Message";
                    }
                } else if ("VOICE".equalsIgnoreCase(msgType)) {
                    alertBody = "Voice Message";
                } else if ("DOCUMENT".equalsIgnoreCase(msgType)) {
                    alertBody = "Document Message";
                } else if ("MULTI_MEDIA".equalsIgnoreCase(msgType)) {
                    alertBody = "Multiple Media Files";
                } else {
                    alertBody = "Text Message";
                }
            }

            String targetChatType = groupIdCheck != null ? "GROUPS" : "CHATS";
            SyncMessageHandler.showVisualAlert(ctx, repo, alertTitle, alertBody, targetChatType, finalSenderId);
        }
    }

    private static boolean isInsideDir(File dir, File target) {
        try {
            String base = dir.getCanonicalPath();
            String path = target.getCanonicalPath();
            return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (java.io.IOException e) {
            return false;
        }
    }

}
