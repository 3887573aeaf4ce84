package com.evdedex;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONObject;

public class ChatActivity extends AppCompatActivity {

    private static final String TAG = "ChatActivity";

    public String targetId;
    public String targetName;
    private String myDeviceId;
    private LocalRepo localRepo;
    private ListView lvHistory;
    private ChatHistoryAdapter historyAdapter;
    private long lastHistoryNotifyMs = 0L;
    private final ArrayList<HashMap<String, String>> chatList = new ArrayList<>();
    private final ExecutorService mediaSendExecutor = Executors.newFixedThreadPool(2);
    private final ExecutorService historyExecutor = Executors.newSingleThreadExecutor();
    private CustomKeyboardManager customKeyboard;

    public static boolean isExternalIntentActive = false;
    private boolean historyLoadRequested = false;
    private boolean pendingSendMyPosition = false;
    private int autoDestroyDurationSeconds = 0;

    private long pendingScrollToMsgId = -1L;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Both flags are cleared for every permission result, before it is dispatched by request
        // code.
        MainActivity.isRequestingPermission = false;
        isExternalIntentActive = false;

        // Media-picker results are handled elsewhere and end processing here.
        if (UIManager.handleMediaPickerPermissionResult(this, requestCode)) {
            return;
        }

        if (requestCode == 116) {
            boolean cameraMicGranted = true;
            for (int res : grantResults) {
                if (res != PackageManager.PERMISSION_GRANTED) {
                    cameraMicGranted = false;
                    break;
                }
            }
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
            // Unlike the other branches, location needs only one granted entry.
            boolean locationGranted = false;
            if (grantResults != null) {
                for (int res : grantResults) {
                    if (res == PackageManager.PERMISSION_GRANTED) {
                        locationGranted = true;
                        break;
                    }
                }
            }

            // The pending request is cleared on every outcome, so a later grant cannot send a
            // position the user did not ask for again.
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
            boolean cameraGranted = true;
            for (int res : grantResults) {
                if (res != PackageManager.PERMISSION_GRANTED) {
                    cameraGranted = false;
                    break;
                }
            }
            if (cameraGranted && UIManager.pendingSelfieCallback != null) {
                UIManager.launchFrontCameraForAvatar(this, UIManager.pendingSelfieOutputName, UIManager.pendingSelfieCallback);
            }
        } else if (requestCode == 111) {
            boolean cameraMicGranted = true;
            for (int res : grantResults) {
                if (res != PackageManager.PERMISSION_GRANTED) {
                    cameraMicGranted = false;
                    break;
                }
            }
            if (cameraMicGranted) {
                ChatMediaMenuManager.launchVideoChatRecorder(this);
            } else {
                // A refused video chat also clears the typing signal.
                dispatchTypingSignal(false);
                GlassDialog.showTransientInfo(ChatActivity.this, "Camera and Audio permissions are required for Video Chat.");
            }
        } else if (requestCode == 102) {
            boolean readGranted = true;
            for (int res : grantResults) {
                if (res != PackageManager.PERMISSION_GRANTED) {
                    readGranted = false;
                    break;
                }
            }
            if (readGranted) {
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
        // The new intent replaces the stored one, so later getIntent calls see it.
        setIntent(intent);
        handleNotificationRouting(intent);
    }

    private void handleNotificationRouting(Intent intent) {
        if (intent == null) return;
        String targetPanel = intent.getStringExtra("target_panel");
        // A notification naming a panel is forwarded with all its extras to MainActivity, and this
        // screen closes.
        if (targetPanel != null) {
            Intent mainIntent = new Intent(ChatActivity.this, MainActivity.class);
            mainIntent.putExtras(intent);
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(mainIntent);
            finish();
        }
    }

    public void transmitFileMsgWithCaption(File file, String type, String caption) {
        if (ChatTransmissionManager.checkSelfSuspendedAndNotify(ChatActivity.this)) return;
        if (isTargetBlocked()) {
            GlassDialog.showTransientInfo(ChatActivity.this, "Unblock this peer friend to send files.");
            return;
        }
        dispatchTypingSignal(false);

        // A null caption is sent as an empty string.
        String finalCaption = caption != null ? caption : "";
        // Auto-destroy applies to one message only. Its tag is prepended to the caption and the
        // duration is reset to 0 so the next send is normal.
        if (autoDestroyDurationSeconds > 0) {
            String tag = ChatTextHelper.buildAutoDestroyTag(autoDestroyDurationSeconds);
            finalCaption = tag + finalCaption;
            autoDestroyDurationSeconds = 0;
            updateAutoDestroyIconState();
        }

        ChatTransmissionManager.transmitFileMsg(ChatActivity.this, localRepo, myDeviceId, targetId, mediaSendExecutor, file, type, null, finalCaption);
    }

    public void transmitMultipleMediaFilesWithCaption(ArrayList<File> files, String caption) {
        if (ChatTransmissionManager.checkSelfSuspendedAndNotify(ChatActivity.this)) return;
        if (isTargetBlocked()) {
            GlassDialog.showTransientInfo(ChatActivity.this, "Unblock this peer friend to send media.");
            return;
        }
        // The suspension and block checks run before the empty check, so their notices show even
        // when no files were given.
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

    private static String stripDownloadPrefixes(String name) {
        if (name == null) return "";
        String out = name.trim();
        // Prefixes are stripped repeatedly and in any order, so "compressed_original_a.jpg"
        // becomes "a.jpg".
        while (out.startsWith("original_") || out.startsWith("compressed_")) {
            if (out.startsWith("original_")) {
                out = out.substring("original_".length());
            } else {
                out = out.substring("compressed_".length());
            }
        }
        return out;
    }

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
            // Payloads of the form "[JSON_...]{...}" carry their name in original_name. A parse
            // failure or an empty name falls through to attachment_path.
            if (p.startsWith("[JSON_")) {
                int closeIdx = p.indexOf(']');
                // There must be at least one character after the closing bracket for a JSON body
                // to exist.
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

        // If baseClean strips down to nothing, the base is taken from cleanName instead. If that
        // is empty too, the result is false, because startsWith("") would otherwise match every
        // candidate.
        if (baseNorm.isEmpty()) {
            baseNorm = stripDownloadPrefixes(cleanNorm);
        }
        if (baseNorm.isEmpty()) return false;

        // Exact names match in either their cleaned or prefix-stripped form. The prefix rule also
        // matches longer names, so base "clip" matches both "clip.mp4" and "clip2.mp4".
        return candClean.equalsIgnoreCase(cleanNorm)
                || candBase.equalsIgnoreCase(baseNorm)
                || candClean.toLowerCase(Locale.ROOT).startsWith(baseNorm.toLowerCase(Locale.ROOT))
                || candBase.toLowerCase(Locale.ROOT).startsWith(baseNorm.toLowerCase(Locale.ROOT));
    }

    private void updateVisibleImageProgress(String cleanName, String baseClean, int safePct) {
        if (lvHistory == null || chatList.isEmpty()) return;
        // This runs on the UI thread after the current layout pass. Row positions come from the
        // first visible index plus the child index, so a row whose position falls outside chatList
        // is skipped.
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

    private static boolean listContainsMessageId(List<HashMap<String, String>> list, String id) {
        if (list == null || id == null || id.trim().isEmpty()) return false;
        // Only the newest 64 rows are scanned, so a duplicate older than that is not detected. For
        // example, with 200 rows only indices 199 down to 136 are checked.
        int start = Math.max(0, list.size() - 64);
        for (int i = list.size() - 1; i >= start; i--) {
            HashMap<String, String> item = list.get(i);
            if (item != null && id.equals(item.get("id"))) return true;
        }
        return false;
    }

    private void appendMessageToVisibleHistory(final HashMap<String, String> msg) {
        if (msg == null || isFinishing()) return;
        runOnUiThread(() -> {
            if (isFinishing()) return;
            String id = msg.get("id");
            if (!listContainsMessageId(chatList, id)) {
                chatList.add(msg);
            }
            // Until the first full load has created the adapter, a single message cannot be
            // appended, so a full load is started instead.
            if (historyAdapter == null) {
                loadChatHistory(false);
                return;
            }
            historyAdapter.appendMessage(msg);
            scrollToBottomDirect();
        });
    }

    private void appendLatestIncomingMessage() {
        // targetId is captured now, so the background read uses the peer that was current when
        // this was called.
        final String peerId = targetId;
        historyExecutor.submit(() -> {
            try {
                final HashMap<String, String> lastIncomingMsg = (localRepo != null && peerId != null) ? localRepo.getLastChat(peerId) : null;
                appendMessageToVisibleHistory(lastIncomingMsg);
            } catch (Throwable ignored) {
            }
        });
    }

    private void refreshAfterLocalSend(final long localMsgId) {
        // This repository read runs on the calling thread. While the custom keyboard is visible,
        // only the sent row is appended. Otherwise the whole history is reloaded and scrolled to
        // the bottom.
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

    private void notifyHistoryChangedThrottled() {
        if (isFinishing() || historyAdapter == null) return;
        // No notify is sent while the list is fling-scrolling. A change made during a fling waits
        // for a later call.
        if (ChatHistoryAdapter.isScrollingFast) return;

        long now = android.os.SystemClock.uptimeMillis();
        // Calls inside the 300 ms window are dropped, not deferred. If the last notify was at 1000
        // ms and now is 1250 ms, nothing happens, and the adapter only catches up on the next call
        // after 1300 ms.
        if (now - lastHistoryNotifyMs < 300L) return;
        lastHistoryNotifyMs = now;
        historyAdapter.notifyDataSetChanged();
    }

    public void loadChatHistory() {
        loadChatHistory(false);
    }

    public void loadChatHistory(boolean shouldScrollToBottom) {
        historyLoadRequested = true;

        historyExecutor.submit(() -> {
            try {
                if (localRepo != null && myDeviceId != null) {
                    // Expired auto-destroy messages are purged before the read, so they never
                    // reach the list.
                    localRepo.cleanExpiredAutoDestroyMessages(myDeviceId);
                }
                ArrayList<HashMap<String, String>> chatListData = localRepo.getAllChats(targetId);
                runOnUiThread(() -> {
                    // The activity may have gone by the time the background read finishes.
                    if (isFinishing() || isDestroyed()) return;

                    // chatList keeps its own copy of the rows, while the adapter is given
                    // chatListData itself.
                    chatList.clear();
                    chatList.addAll(chatListData);

                    if (historyAdapter == null) {
                        historyAdapter = new ChatHistoryAdapter(ChatActivity.this, chatListData, myDeviceId, targetId, GroupManager.sanitizeDisplayText(targetName), localRepo);
                        lvHistory.setAdapter(historyAdapter);
                    } else {
                        historyAdapter.updateData(chatListData);
                    }

                    validateStickyMessage(chatListData);
                    updateStickyHeaderIcon();

                    // Handle targeted message scroll
                    if (pendingScrollToMsgId > 0 && chatList.size() > 0) {
                        // A pending scroll target is used once and then reset to -1. It takes
                        // priority over scrolling to the bottom, and it is delayed 120 ms so the
                        // new rows are laid out first.
                        final long scrollTargetId = pendingScrollToMsgId;
                        pendingScrollToMsgId = -1L; // Reset
                        lvHistory.postDelayed(() -> scrollToMessageIdAtBottom(scrollTargetId), 120L);
                    } else if (shouldScrollToBottom && chatList.size() > 0) {
                        scrollToBottomDirect();
                    } else {
                        lvHistory.postDelayed(ChatActivity.this::updateGoToButtonsVisibility, 200L);
                    }
                });
            } catch (Throwable t) {
                android.util.Log.e(TAG, "Error loading chat history: " + t.getMessage());
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        isExternalIntentActive = false;

        if (UIManager.handleSelfieCameraResult(this, requestCode, resultCode, data)) {
            return;
        }

        // Code 119 returns early only when the edited file exists and is non-empty. Otherwise it
        // falls through to the final else and only clears the typing signal.
        if (requestCode == 119 && resultCode == android.app.Activity.RESULT_OK && data != null) {
            String editedPath = data.getStringExtra("edited_file_path");
            String mediaType = data.getStringExtra("edited_media_type");
            if (editedPath != null && !editedPath.trim().isEmpty()) {
                File editedFile = new File(editedPath);
                if (editedFile.exists() && editedFile.length() > 0L) {
                    String safeMediaType = (mediaType != null && !mediaType.isEmpty()) ? mediaType : "IMAGE";
                    // MEDIA is labelled "Video", VOICE or AUDIO is labelled "Audio", and any other
                    // type is labelled "Photo / Image".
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
                mediaSendExecutor.submit(() -> {
                    try {
                        // Decode with downsample limits (1280x1280) to keep memory use low
                        android.graphics.BitmapFactory.Options options = new android.graphics.BitmapFactory.Options();
                        // The first pass reads only the dimensions, which sets the sample size
                        // before any pixels are decoded.
                        options.inJustDecodeBounds = true;
                        android.graphics.BitmapFactory.decodeFile(tempPhotoFile.getAbsolutePath(), options);
                        
                        options.inSampleSize = MemorySafetyChecker.calculateInSampleSize(options, 1280, 1280);
                        options.inJustDecodeBounds = false;
                        // RGB_565 uses 2 bytes per pixel instead of the 4 used by ARGB_8888, at
                        // the cost of alpha.
                        options.inPreferredConfig = android.graphics.Bitmap.Config.RGB_565; // Minimal RAM safe config

                        android.graphics.Bitmap rawBmp = android.graphics.BitmapFactory.decodeFile(tempPhotoFile.getAbsolutePath(), options);
                        if (rawBmp != null) {
                            android.graphics.Bitmap uprightBmp = ChatImageHelper.rotateBitmapIfRequired(rawBmp, tempPhotoFile);
                            if (uprightBmp != null) {
                                // The normalized JPEG overwrites the temp file in place, and that
                                // file is what gets offered for sending.
                                try (java.io.FileOutputStream fos = new java.io.FileOutputStream(tempPhotoFile)) {
                                    uprightBmp.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, fos);
                                    fos.flush();
                                }
                                // The rotated copy is recycled only when it is a different bitmap
                                // from the decoded one.
                                if (uprightBmp != rawBmp && !uprightBmp.isRecycled()) {
                                    uprightBmp.recycle();
                                }
                            }
                            if (rawBmp != null && !rawBmp.isRecycled()) {
                                rawBmp.recycle();
                            }
                        }
                    } catch (Throwable t) {
                        // After a failure the file as captured is still offered for sending.
                        Log.w(TAG, "Failed to normalize camera rotation: " + t.getMessage());
                    }
                    final File fPhotoToOpen = tempPhotoFile;
                    new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(() -> {
                        if (!isFinishing() && !isDestroyed()) {
                            ChatMediaMenuManager.promptMediaCaptionWithEditOption(ChatActivity.this, "Photo", fPhotoToOpen, caption -> {
                                transmitFileMsgWithCaption(fPhotoToOpen, "IMAGE", caption);
                            }, () -> {
                                // Cancelling the prompt deletes the temp file.
                                try { fPhotoToOpen.delete(); } catch (Throwable ignored) {}
                            });
                        }
                    }, 250L);
                });
            }
        } else if (requestCode == 111 && resultCode == android.app.Activity.RESULT_OK) {
            new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(() -> {
                if (!isFinishing() && !isDestroyed()) {
                    // The recorded file is resolved on the main thread after the same 250 ms
                    // delay.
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
            // typing signal.
            dispatchTypingSignal(false);
        }
    }

}
