package com.evdedex;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONObject;

public class ChatActivity extends AppCompatActivity {

    private String myDeviceId;
    public String targetId;
    private LocalRepo localRepo;
    // Identity-change safety guard: allows the user to explicitly continue sending
    // (exactly once) after acknowledging the peer key change warning.
    private boolean bypassIdentityWarningOnce = false;
    // Background send executor to keep the UI thread non-blocking.
    public final ExecutorService sendExecutor = Executors.newFixedThreadPool(2);

    private boolean isReplying = false;

    private EditText etInput;
    private RelativeLayout layoutReplyPreviewBar;
    private TextView tvReplySenderTitle;
    private TextView tvReplyMessagePreview;
    private View replyAccentBar;

    private CustomKeyboardManager customKeyboard;

    private String replySenderId = "";
    private String replySenderName = "";
    private String replyMsgType = "TEXT";
    private String replySummaryText = "";
    private String replySourceMsgId = "";

    private long lastTypingSignalSentTime = 0;
    private boolean isLocalUserTyping = false;
    private int autoDestroyDurationSeconds = 0;

    // Set while location permission is being requested for a position send
    private boolean pendingSendMyPosition = false;
    
    /**
     * Sets up the interactive reply preview bar.
     */
    public void setupReplyPreview(String senderId, String senderName, String msgType, String payloadSummary, String sourceMsgId) {
        isReplying = true;
        // Null arguments become defaults, so later reads need no null checks.
        replySenderId = senderId != null ? senderId : "";
        replySenderName = senderName != null ? senderName : "User";
        replyMsgType = msgType != null ? msgType : "TEXT";
        replySummaryText = payloadSummary != null ? payloadSummary : "";
        replySourceMsgId = sourceMsgId != null ? sourceMsgId : "";
        
        // The fields are set before posting, so the UI block reads the new reply state.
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
                    // The title says "Reply to You" when the quoted sender matches this device,
                    // compared case-insensitively.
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
                // Runs 150 ms later on the input's queue; any failure is swallowed, so the reply
                // setup still completes.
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
        // The state is cleared at once, while hiding the bar is posted to the UI thread.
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

    public boolean isGroupChat() {
        // Group chats are recognised by a case-insensitive "GRP_" prefix on targetId.
        return targetId != null && targetId.toUpperCase().startsWith("GRP_");
    }

    /**
     * Shows a warning dialog when the peer's security key has changed. Returns true
     * when the send must wait for the user's answer; onContinue runs if the user
     * chooses to send anyway.
     */
    private boolean warnIfPeerIdentityChangedBeforeSend(Runnable onContinue) {
        try {
            // Consumed on the first check, so only the send re-entered from the dialog skips the
            // warning; any later send is checked again.
            if (bypassIdentityWarningOnce) {
                bypassIdentityWarningOnce = false;
                return false;
            }
            if (isGroupChat() || localRepo == null || targetId == null || !localRepo.isPeerIdentityChanged(targetId)) {
                return false;
            }
            String code = SecurityHelper.getSafetyCodeForPeer(this, targetId);
            String msg = "<b><font color='#EF4444'>Peer security key has changed.</font></b><br/>" +
                    "Verify the new security code before sending sensitive information.<br/><br/>" +
                    (code != null && !code.trim().isEmpty() ? code.replace("\n", "<br/>") : "Security code unavailable.") +
                    "<br/><br/>Send anyway?";
            GlassDialog.show(this, "Security Warning", msg, null, false, false, (yes, in) -> {
                if (yes && onContinue != null) {
                    // The flag must be set before onContinue runs, because onContinue re-enters
                    // the same send method and the flag makes that call skip this dialog once.
                    bypassIdentityWarningOnce = true;
                    onContinue.run();
                }
            });
            // The caller must abort on true; the send resumes only through onContinue if the user
            // answers yes.
            return true;
        } catch (Throwable ignored) {
            // On any failure the flag is cleared and the send proceeds without a warning.
            bypassIdentityWarningOnce = false;
            return false;
        }
    }
    
    private long lastPokeSentMs = 0;

    public void sendPokeMessage() {
        if (isGroupChat()) return;
        long now = System.currentTimeMillis();
        // Debounce: drop duplicate poke clicks fired within 2s
        if (now - lastPokeSentMs < 2000) {
            return;
        }
        // Stamped before the suspension and block checks, so repeated clicks on a rejected poke
        // are debounced as well.
        lastPokeSentMs = now;
        if (ChatTransmissionManager.checkSelfSuspendedAndNotify(this)) return;
        if (isTargetBlocked()) {
            GlassDialog.showTransientInfo(this, "Unblock this peer friend to send a poke.");
            return;
        }
        // Reset the debounce before returning: if the user confirms the warning 1 s later, the
        // re-entrant call would see now - lastPokeSentMs = 1000 < 2000 and drop the poke.
        if (warnIfPeerIdentityChangedBeforeSend(this::sendPokeMessage)) { lastPokeSentMs = 0; return; }

        // Play the sent sound before handing the task to the executor
        SoundManager.playChatSentSound(this);

        // Made unique per poke: "POKE_SIGNAL_" + current millis + "_" + the first 6 hex digits of
        // a random UUID.
        String pokePayload = "POKE_SIGNAL_" + now + "_" + UUID.randomUUID().toString().substring(0, 6);
        
        sendExecutor.submit(() -> {
            try {
                // The message is stored locally with status 0 before broadcasting, so the
                // broadcast can carry its localId.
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
        // A confirmed warning reruns this method from the top, so the permission check below still
        // applies.
        if (warnIfPeerIdentityChangedBeforeSend(this::sendMyPositionMessage)) return;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean fineGranted = ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            boolean coarseGranted = ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            if (!fineGranted && !coarseGranted) {
                // Records that a position send awaits the answer to permission request 112.
                pendingSendMyPosition = true;
                MainActivity.isRequestingPermission = true;
                ActivityCompat.requestPermissions(this, new String[]{
                        android.Manifest.permission.ACCESS_FINE_LOCATION,
                        android.Manifest.permission.ACCESS_COARSE_LOCATION
                }, 112);
                return;
            }
        }

        // Cleared because permission is already held and the send starts now.
        pendingSendMyPosition = false;
        fetchAndSendMyPosition();
    }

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

        // Keeps the newest last-known fix across enabled providers, compared by fix time; a
        // provider that throws SecurityException is skipped.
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
            // Falls back to the network provider when no enabled provider meets the fine-accuracy
            // criteria; if that provider cannot serve the request, the exception is caught below.
            if (provider == null) provider = LocationManager.NETWORK_PROVIDER;
            
            final String chosenProvider = provider;
            LocationListener listener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    try {
                        // The listener is removed on its first callback, so at most one position
                        // is sent.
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
            // The callback runs on the main looper, so the dialog and dispatch calls inside it run
            // on the UI thread.
            locationManager.requestSingleUpdate(chosenProvider, listener, Looper.getMainLooper());
        } catch (Exception e) {
            GlassDialog.showTransientInfo(this, "Unable to get current location.");
        }
    }

    private void dispatchMyPositionMessage(double myLat, double myLng) {
        // For example, latitude 48.8566 and longitude 2.3522 give "[MY_POSITION]:48.8566,2.3522".
        String basePayload = "[MY_POSITION]:" + myLat + "," + myLng;
        // Auto-destroy applies to one message only: the tag prefixes this payload and the timer is
        // reset to 0 afterwards.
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
        showPeerShareConfirmDialog(originalPayload, false);
    }

    public void showPeerShareConfirmDialog(final String originalPayload, final boolean isMine) {
        if (isMine) {
            return; // Never ask the user to add / create themselves as a peer friend.
        }
        try {
            // Reply, forward and broadcast tags are stripped first, so the share marker is found
            // even in relayed messages.
            String cleanPayload = ChatTextHelper.stripReplyRefTag(originalPayload);
            cleanPayload = ChatTextHelper.stripForwardRefTag(cleanPayload);
            cleanPayload = ChatTextHelper.stripBroadcastRefTag(cleanPayload);
            
            int tagIdx = cleanPayload.indexOf("[JSON_PEER_SHARE]:");
            if (tagIdx < 0) return;
            
            // Everything after the marker must parse as one JSON object; a parse failure is
            // swallowed and no dialog is shown.
            String jsonStr = cleanPayload.substring(tagIdx + "[JSON_PEER_SHARE]:".length());
            JSONObject json = new JSONObject(jsonStr);
            
            final String name = GroupManager.sanitizeDisplayText(json.optString("name", "Peer Friend"));
            final String phone = json.optString("phone", "").trim();
            final String avatarB64 = json.optString("avatar_b64", "");

            // Without a phone number no dialog is shown, since the request is addressed by phone.
            if (phone.isEmpty()) return;

            StringBuilder msg = new StringBuilder();
            msg.append("<b>Peer Friend Information:</b><br/><br/>");
            String avatarData = avatarB64 != null ? avatarB64.replaceAll("\\s+", "") : "";
            // Whitespace is removed and only base64 and URL-safe base64 characters are accepted,
            // so the value cannot contain a quote that would end the src attribute.
            if (!avatarData.isEmpty() && avatarData.matches("[A-Za-z0-9+/=_-]+")) {
                msg.append("<img src='data:image/jpeg;base64,").append(avatarData).append("' width='96' height='96'/><br/><br/>");
            }
            // Name and phone are HTML-escaped because the dialog text is rendered as HTML.
            msg.append("<b>Name:</b> ").append(Html.escapeHtml(name)).append("<br/>");
            msg.append("<b>Phone:</b> ").append(Html.escapeHtml(phone)).append("<br/><br/>");
            msg.append("Do you want to send a peer friend request to this contact?");

            GlassDialog.show(this, "Peer Friend Information", msg.toString(), null, false, false, (yes, in) -> {
                if (!yes) return;
                
                // Send a peer friend request from this device
                String myDevId = DeviceHelper.getDeviceID(this);
                String myDevName = DeviceHelper.getDeviceName(this);
                String myDevPh = DeviceHelper.getDevicePhone(this);
                
                // A live main screen handles the request directly; otherwise MainActivity is
                // started with the phone as an extra, and CLEAR_TOP with SINGLE_TOP reuses an
                // existing instance.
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
        if (payload == null) return;
        try {
            int markerIdx = payload.indexOf("[MY_POSITION]:");
            if (markerIdx < 0) return;
            String coordPart = payload.substring(markerIdx + "[MY_POSITION]:".length()).trim();
            // Keep only the first line (drop anything after a newline)
            int nl = coordPart.indexOf('\n');
            if (nl >= 0) coordPart = coordPart.substring(0, nl).trim();

            int commaIdx = coordPart.indexOf(",");
            // Rejects both a missing comma (-1) and an empty latitude (0).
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
            // NEW_TASK lets the chooser start whichever app the user picks.
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(chooser);
        } catch (Exception e) {
            // Fallback: Google Maps web URL
            try {
                // Runs when any step above throws; the coordinates are parsed again because the
                // locals above are out of scope here.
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

    public void dispatchTypingSignal(boolean isTyping) {
        long now = System.currentTimeMillis();
        if (isTyping) {
            // A stop does not reset this window: with starts at 0 s, 2 s and 5 s, only the 0 s and
            // 5 s starts are sent, even if a stop came between them.
            if (now - lastTypingSignalSentTime < 4000) return; // Throttle to 1 request per 4 seconds
        } else {
            // A stop is sent only after a start was recorded, so repeated stops send nothing.
            if (!isLocalUserTyping) return;
        }

        if (isTyping) {
            // The timestamp moves only when a start is actually sent.
            lastTypingSignalSentTime = now;
            isLocalUserTyping = true;
        } else {
            isLocalUserTyping = false;
        }

        final String typeToSend = isTyping ? "SYS_TYPING_START" : "SYS_TYPING_STOP";
        // The block and suspension checks and the network sends run on a separate thread, off the
        // UI thread.
        new Thread(() -> {
            try {
                if (isTargetBlocked()) return;
                if (localRepo != null && localRepo.isSelfTempBlocked()) return;
                
                String myName = DeviceHelper.getDeviceName(this);
                String payload;
                if (isGroupChat()) {
                    // A group payload has the form "[GRP_ID]:<targetId>|||<device name>".
                    payload = "[GRP_ID]:" + targetId + "|||" + myName;
                } else {
                    payload = myName != null ? myName : "User";
                }
                
                if (!isGroupChat()) {
                    String cleanTarget = getRawStaticUUID(targetId);
                    String myLocalIp = NetworkHelper.getLocalIpAddress();
                    String targetLocalIp = NetworkHelper.peerLocalIpCache.get(cleanTarget);
                    
                    boolean isNearby = false;
                    if (targetLocalIp != null && !targetLocalIp.isEmpty()) {
                        if (NetworkHelper.isSameLocalSubnet(myLocalIp, targetLocalIp)) {
                            isNearby = true;
                        }
                    }
                    
                    // A peer on the same local subnet is sent to directly on port 9999; otherwise
                    // the signal goes through sendSystemMsgAES. -1L means no local message id.
                    if (isNearby) {
                        NetworkHelper.sendDirectP2PMsg(
                                this,
                                targetLocalIp,
                                9999,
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
                
                ArrayList<String> members = localRepo.getGroupMembers(targetId);
                if (members == null || members.isEmpty()) return;
                
                List<String> targetMembers = new ArrayList<>();
                for (String mId : members) {
                    // The sender is left out of the member list, compared case-insensitively.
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

}
