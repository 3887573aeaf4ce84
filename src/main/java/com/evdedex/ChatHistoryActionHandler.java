/*
 * Routes taps, long presses and expired-message prompts from chat history bubbles to the right
 * viewer, dialog or resend path. A tap first checks for position payloads and status reactions. By
 * message type it then unwraps any JSON-tagged payload to a file name and searches incoming
 * folders and the stored attachment path for the file. It then opens the file, asks the peer for
 * the original when this device is the recipient, or tells the sender the file is gone. Expired
 * messages are resent on a background thread that stores a new row and broadcasts it, and two
 * static timestamps debounce the resend prompt and the long-press menu across all callers.
 */
package com.evdedex;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class ChatHistoryActionHandler {

    /**
     * Log tag, used only by the GIF player's error path.
     */
    private static final String TAG = "ChatHistoryActHndlr";
    /**
     * Wall-clock time of the last long press that opened the action menu. It is static, so the 800
     * ms window spans every bubble and every ChatActivity instance.
     */
    private static long lastLongClickProcessedTime = 0;
    /**
     * Wall-clock time of the last expired-message prompt, shared across callers in the same way
     * for the 350 ms debounce.
     */
    private static long lastExpiredResendDialogTime = 0;

    /**
     * Shows an information dialog about a missing attachment. When isMine is false it is worded
     * for the recipient and asks them to get the sender to resend; otherwise it is worded for the
     * sender. Returns silently if the activity is null, finishing or destroyed, and otherwise
     * posts to the UI thread so callers on worker threads can use it.
     */
    public static void showMissingFileDialog(final Activity act, final String mediaTypeLabel, final boolean isMine) {
        if (act == null || act.isFinishing() || act.isDestroyed()) return;
        act.runOnUiThread(() -> {
            // A null or empty label falls back to the generic word "file", so the text never reads
            // "The requested  for this chat".
            String sub = (mediaTypeLabel != null && !mediaTypeLabel.isEmpty()) ? mediaTypeLabel : "file";
            if (!isMine) {
                String title = "File Error: Not Found";
                String body = "<b>File Not Found</b><br/><br/>The requested " + sub + " for this chat is not available on your device storage.<br/><br/>Please ask the sender to resend this " + sub + ".";
                // Both variants pass a callback that does nothing, so the dialog is purely
                // informational.
                GlassDialog.show(act, title, body, null, false, true, (isConfirmed, inputText) -> {
                    // No actions
                });
            } else {
                String title = "Notice";
                String body = "<b>File Not Found</b><br/><br/>The original " + sub + " sent from this device is no longer found on your device storage.";
                GlassDialog.show(act, title, body, null, false, true, (isConfirmed, inputText) -> {
                    // No actions
                });
            }
        });
    }

    /**
     * Recipient-side shortcut: the same dialog with isMine false and the caller's label.
     */
    public static void showFileNotFoundDialog(final Activity act, final String mediaTypeLabel) {
        showMissingFileDialog(act, mediaTypeLabel, false);
    }

    /**
     * Sender-side shortcut with the fixed label "media file".
     */
    public static void showSenderFileNotFoundDialog(final Activity act) {
        showMissingFileDialog(act, "media file", true);
    }

    /**
     * Asks whether to resend a message that expired undelivered and, on confirmation, hands the
     * row map m to resendExpiredMessage. A null activity or map, or a finishing activity, returns
     * without a dialog.
     */
    public static void showExpiredResendDialog(final ChatActivity act, final HashMap<String, String> m) {
        if (act == null || m == null || act.isFinishing() || act.isDestroyed()) return;

        // Debounce: only show one resend confirmation per 350 ms.
        long now = System.currentTimeMillis();
        // Example: a second call 200 ms after one at time T is dropped because 200 < 350. The time
        // is stored before the UI post, so the window starts at the call, not at display.
        if (now - lastExpiredResendDialogTime < 350L) return;
        lastExpiredResendDialogTime = now;

        act.runOnUiThread(() -> {
            // Hide any open custom keyboard before showing the dialog.
            try { act.hideCustomKeyboardIfVisible(); } catch (Exception ignore) {}

            GlassDialog.DialogCallback callback = (isConfirmed, inputText) -> {
                if (isConfirmed) {
                    // Runs only for the "Resend" button; Cancel leaves the expired row untouched.
                    resendExpiredMessage(act, m);
                }
            };

            GlassDialog.showConfirmation(
                    act,
                    "Message Not Delivered",
                    "This message expired because the recipient was offline for more than 24 hours.<br/><br/>Do you want to resend this message?",
                    "Cancel",
                    "Resend",
                    callback
            );
        });
    }

    /**
     * Creates a fresh copy of an expired message rather than reusing the old row. It reads
     * payload, msg_type and attachment_path from the map with defaults of empty, "TEXT" and empty.
     * It also captures this device's id and the current target on the calling thread before
     * starting the worker.
     */
    private static void resendExpiredMessage(final ChatActivity act, final HashMap<String, String> m) {
        if (act == null || m == null) return;
        final String rawDbPayload = (m.get("payload") != null) ? m.get("payload") : "";
        final String msgType = (m.get("msg_type") != null) ? m.get("msg_type") : "TEXT";
        final String attachPath = (m.get("attachment_path") != null) ? m.get("attachment_path") : "";
        final String myDeviceId = act.getMyDeviceId();
        final String targetId = act.targetId;
        final LocalRepo repo = LocalRepo.getInstance(act);

        new Thread(() -> {
            // Reply and forward reference tags are stripped, in that order, so the resent message
            // carries only its plain content.
            String cleanPayload = ChatTextHelper.stripReplyRefTag(rawDbPayload);
            cleanPayload = ChatForwardManager.stripForwardRefTag(cleanPayload);
            File sourceFile = null;
            // TEXT and POKE carry no file. Every other type needs a non-empty local copy, found
            // from the stored path or the cleaned payload.
            if (!"TEXT".equalsIgnoreCase(msgType) && !"POKE".equalsIgnoreCase(msgType)) {
                sourceFile = ChatHistoryHelper.findLocalFile(act, attachPath, cleanPayload);
                if (sourceFile == null || !sourceFile.exists() || sourceFile.length() <= 0) {
                    // Aborts before any database write, so a missing file leaves no new row and
                    // sends nothing.
                    act.runOnUiThread(() -> GlassDialog.showTransientInfo(act, "Original file not found on this device."));
                    return;
                }
            }
            final File finalAttach = sourceFile;
            // The new row is saved with status 0 first so its id can be passed to the broadcast.
            // For file types the stored path is the resolved absolute path; for TEXT and POKE it
            // is the original attachment_path.
            final long newId = repo.saveChatWithStatus(targetId, myDeviceId, msgType, cleanPayload, finalAttach != null ? finalAttach.getAbsolutePath() : attachPath, 0);
            ChatTransmissionManager.broadcastChatMessageToTarget(act, repo, myDeviceId, targetId, msgType, cleanPayload, finalAttach, newId);
            // The history reload and scroll run on the UI thread after the broadcast call returns,
            // so the new row appears at the bottom.
            act.runOnUiThread(() -> {
                act.loadChatHistory(); act.scrollToBottomDirect();
            });
        }).start();
    }

    /** Writes base64 thumb bytes to a cache file. */
    private static File decodeThumbBase64ToCache(final Context ctx, final String thumbB64, final String baseClean) {
        // Returns null for a missing context, blank input, an empty decode result or any
        // throwable, including malformed base64, so callers only need a null check.
        if (ctx == null || thumbB64 == null || thumbB64.trim().isEmpty()) return null;
        try {
            byte[] b = Base64.decode(thumbB64, Base64.DEFAULT);
            if (b == null || b.length == 0) return null;
            // A blank base name falls back to the current time in milliseconds, giving a one-off
            // file name. A non-blank name reuses and overwrites the same cache file on each call:
            // base "pic.jpg" always writes preview_thumb_pic.jpg.
            String safeBase = (baseClean != null && !baseClean.trim().isEmpty())
                    ? baseClean.trim() : String.valueOf(System.currentTimeMillis());
            File out = new File(ctx.getCacheDir(), "preview_thumb_" + safeBase);
            try (FileOutputStream fos = new FileOutputStream(out)) {
                fos.write(b);
                fos.flush();
            }
            // Only a file that exists and holds at least one byte counts as success.
            return (out.exists() && out.length() > 0) ? out : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Opens a black full-screen dialog that animates the given GIF, with a Close button near the
     * bottom. Does nothing for a closed activity or a null or absent file. Any error while
     * building the dialog is logged instead of thrown.
     */
    public static void showFullScreenGifPlayer(final Activity act, final File gifFile) {
        if (act == null || act.isFinishing() || act.isDestroyed() || gifFile == null || !gifFile.exists()) return;
        act.runOnUiThread(() -> {
            try {
                Dialog d = new Dialog(act, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                d.requestWindowFeature(Window.FEATURE_NO_TITLE);
                d.setCancelable(true);
                // The Back press closes it but taps outside do not, so only Back or Close dismiss
                // it.
                d.setCanceledOnTouchOutside(false);
                if (d.getWindow() != null) {
                    d.getWindow().setBackgroundDrawable(new ColorDrawable(0xFF000000));
                    d.getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
                }
                float density = act.getResources().getDisplayMetrics().density;
                DisplayMetrics dm = act.getResources().getDisplayMetrics();

                RelativeLayout root = new RelativeLayout(act);
                root.setBackgroundColor(0xFF000000);

                ChatHistoryAdapter.GifAnimationView gifView = new ChatHistoryAdapter.GifAnimationView(act, gifFile, null, true, 3);
                // The GIF box is capped at 92% of screen width and 75% of height. For example,
                // 1080x2340 pixels gives 993x1755 with fractions truncated, leaving room below for
                // the button.
                int maxGifW = (int) (dm.widthPixels * 0.92f);
                int maxGifH = (int) (dm.heightPixels * 0.75f);
                RelativeLayout.LayoutParams gLp = new RelativeLayout.LayoutParams(maxGifW, maxGifH);
                gLp.addRule(RelativeLayout.CENTER_IN_PARENT);
                gifView.setLayoutParams(gLp);
                root.addView(gifView);

                Button btnClose = new Button(act);
                btnClose.setText("Close");
                btnClose.setTextColor(Color.WHITE);
                btnClose.setTextSize(13f);
                btnClose.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
                btnClose.setBackground(GlassDialog.get3DBlueButtonDrawable(act, true));
                // The button is 140x44 dp converted by density, so density 2.75 gives 385x121
                // pixels, with a 25 dp bottom margin.
                RelativeLayout.LayoutParams btnLp = new RelativeLayout.LayoutParams((int) (140 * density), (int) (44 * density));
                btnLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                btnLp.addRule(RelativeLayout.CENTER_HORIZONTAL);
                btnLp.bottomMargin = (int) (25 * density);
                btnClose.setLayoutParams(btnLp);
                UIManager.applyBottomMarginsForNavBar(act, root, (int) (25f * density), new View[]{btnClose});

                btnClose.setOnClickListener(v -> d.dismiss());

                root.addView(btnClose);
                d.setContentView(root);
                d.show();
                // Insets are requested after show, once the root has been set as the dialog's
                // content.
                UIManager.requestNavBarInsets(root);
            } catch (Throwable t) {
                Log.e(TAG, "showFullScreenGifPlayer error: " + t.getMessage());
            }
        });
    }

    /**
     * Handles a tap on a chat bubble, in a fixed order: a position payload wins over everything,
     * then a status reaction, then the msgType branches. An unknown type does nothing beyond the
     * interaction notice. For file types the result is to open the file locally, to request the
     * original (recipient with no download running), or to show a missing-file notice (sender). A
     * recipient whose download is already in progress gets no feedback.
     */
    public static void handleBubbleClick(
            final ChatActivity act, final LocalRepo repo, final String msgType, final String finalCleanPayload,
            final String finalCleanName, final String attachPath, final String targetId, final String targetName,
            final String chatTableId, final boolean finalIsMine, final boolean finalIsReady, final boolean isMuseReaction,
            final String museReactJson) {

        // Reported on every tap, before any early return.
        SyncService.notifyUserInteraction();

        if (finalCleanPayload != null && finalCleanPayload.contains("[MY_POSITION]:")) {
            act.openMyPositionFromPayload(finalCleanPayload);
            return;
        }

        if (isMuseReaction && museReactJson != null) {
            try {
                org.json.JSONObject rObj = new org.json.JSONObject(museReactJson);
                String createdAt = rObj.optString("timestamp", "");
                // A reaction received from the peer refers to this device's own status.
                String sOwner = !finalIsMine ? DeviceHelper.getDeviceID(act) : targetId;
                String sName = !finalIsMine ? DeviceHelper.getDeviceName(act) : targetName;
                if (sName == null || sName.isEmpty()) sName = "My Status";

                // The reaction's timestamp must equal a status's created_at exactly. The matching
                // position becomes the viewer's starting slide, so a match at index 2 opens the
                // third active status.
                ArrayList<HashMap<String, String>> statuses = repo.getActiveStatuses(sOwner);
                int exactIdx = -1;
                if (statuses != null) {
                    for (int si = 0; si < statuses.size(); si++) {
                        if (createdAt.equals(statuses.get(si).get("created_at"))) { exactIdx = si; break; }
                    }
                }

                if (exactIdx != -1) {
                    StatusViewerManager.showStatusViewerOverlay(act, sName, sOwner, "Status Updates", exactIdx);
                } else {
                    // No exact match means the status is no longer in the active list, so the
                    // expired notice is shown instead of the viewer.
                    GlassDialog.show(act, "Muse Expired", "This Muse status has expired (older than 24 hours) or has been removed.", null, false, true, (cc, tt) -> {});
                }
            } catch (Exception e) { GlassDialog.showTransientInfo(act, "Cannot open muse slide."); }
            return;
        }

        // The cleaned display name serves as the second search key and as the download-in-progress
        // key for images and media.
        final String lookupName = ChatImageHelper.getCleanFileName(finalCleanName);

        if ("IMAGE".equalsIgnoreCase(msgType)) {
            String rawOriginalName = finalCleanPayload;
            String thumbB64 = "";

            if (rawOriginalName != null && rawOriginalName.startsWith("[JSON_IMG]:")) {
                try {
                    org.json.JSONObject obj = new org.json.JSONObject(
                            rawOriginalName.substring(11));
                    rawOriginalName = obj.optString("original_name", rawOriginalName);
                    thumbB64 = obj.optString("thumb_base64", "");
                } catch (Exception e) {
                }
            }

            String baseClean = ChatImageHelper.getCleanFileName(rawOriginalName);
            // Strips any mix of repeated prefixes. For example, "compressed_original_pic.jpg"
            // loses "compressed_" in the first pass and "original_" in the second, leaving
            // "pic.jpg".
            while (baseClean.startsWith("original_") || baseClean.startsWith("compressed_")) {
                if (baseClean.startsWith("original_")) {
                    baseClean = baseClean.substring("original_".length());
                }
                if (baseClean.startsWith("compressed_")) {
                    baseClean = baseClean.substring("compressed_".length());
                }
            }

            // The search runs through incoming folders by stripped name, then by the cleaned
            // display name, then the stored attachment path. A file of 256 bytes or less counts as
            // missing and moves the search on.
            File targetImageFile = ChatFileStorageHelper.findInIncomingDirs(baseClean);
            if (targetImageFile == null || !targetImageFile.exists() || targetImageFile.length() <= 256) {
                targetImageFile = ChatFileStorageHelper.findInIncomingDirs(lookupName);
            }
            if (targetImageFile == null || !targetImageFile.exists() || targetImageFile.length() <= 256) {
                targetImageFile = ChatHistoryHelper.findLocalFile(act, attachPath, baseClean);
            }
            // The GIF and PNG checks look at the payload name, the stripped name and the found
            // file's name, so any one ending in the extension selects that branch; GIF is tested
            // before PNG.
            boolean isGif = rawOriginalName.toLowerCase().endsWith(".gif") || baseClean.toLowerCase().endsWith(".gif") || (targetImageFile != null && targetImageFile.getName().toLowerCase().endsWith(".gif"));
            boolean isPng = rawOriginalName.toLowerCase().endsWith(".png") || baseClean.toLowerCase().endsWith(".png") || (targetImageFile != null && targetImageFile.getName().toLowerCase().endsWith(".png"));

            if (isGif) {
                // Play the local GIF if present; otherwise the recipient requests the
                // original and the sender is told the file is missing.
                if (targetImageFile != null && targetImageFile.exists() && targetImageFile.length() > 256) {
                    showFullScreenGifPlayer(act, targetImageFile);
                } else {
                    boolean isDownloading = ChatImageHelper.isDownloadInProgress(lookupName);
                    if (!finalIsMine && !isDownloading) {
                        // Recipient with no local file: request the original.
                        ChatImageHelper.requestOriginalImage(act, rawOriginalName, targetId, targetName);
                        GlassDialog.showTransientInfo(act, "Requesting file...");
                    } else if (finalIsMine) {
                        showMissingFileDialog(act, "GIF file", true);
                    }
                }
            } else if (isPng) {
                // PNG opens in the image preview, with the same request-or-notice fallback as GIF
                // and no thumbnail step.
                if (targetImageFile != null && targetImageFile.exists() && targetImageFile.length() > 256) {
                    UIManager.showFullScreenImagePreviewDialog(act, targetImageFile);
                } else {
                    boolean isDownloading = ChatImageHelper.isDownloadInProgress(lookupName);
                    if (!finalIsMine && !isDownloading) {
                        ChatImageHelper.requestOriginalImage(act, rawOriginalName, targetId, targetName);
                        GlassDialog.showTransientInfo(act, "Requesting file...");
                    } else if (finalIsMine) {
                        showMissingFileDialog(act, "PNG image", true);
                    }
                }
            } else {
                if (targetImageFile != null && targetImageFile.exists() && targetImageFile.length() > 256) {
                    UIManager.showFullScreenImagePreviewDialog(act, targetImageFile);
                } else {
                    boolean isDownloading = ChatImageHelper.isDownloadInProgress(lookupName);
                    if (!finalIsMine && !isDownloading) {
                        ChatImageHelper.requestOriginalImage(act, rawOriginalName, targetId, targetName);
                        GlassDialog.showTransientInfo(act, "Requesting file...");
                    } else if (finalIsMine) {
                        // Only the sender reaches the thumbnail fallback. It tries a thumbnail
                        // file found by name, then the base64 thumbnail embedded in the JSON
                        // payload, and shows the notice only if both give nothing.
                        File thumbFile = null;
                        // Exceptions from the fast lookup are swallowed so the base64 fallback
                        // still runs.
                        try {
                            thumbFile = ChatHistoryHelper.findThumbnailFileFast(act, lookupName, baseClean);
                        } catch (Throwable ignored) {}
                        if (thumbFile == null || !thumbFile.exists() || thumbFile.length() == 0) {
                            thumbFile = decodeThumbBase64ToCache(act, thumbB64, baseClean);
                        }
                        if (thumbFile != null && thumbFile.exists() && thumbFile.length() > 0) {
                            UIManager.showFullScreenImagePreviewDialog(act, thumbFile);
                        } else {
                            showMissingFileDialog(act, "photo", true);
                        }
                    }
                }
            }
        } else if ("MEDIA".equalsIgnoreCase(msgType)) {
            String rawOrigName = finalCleanPayload;
            boolean isVideoMedia = false;
            // 11 is the length of "[JSON_MED]:". With JSON, the is_video flag decides video versus
            // audio; without it, the file extension does.
            if (rawOrigName != null && rawOrigName.startsWith("[JSON_MED]:")) {
                try {
                    org.json.JSONObject obj = new org.json.JSONObject(
                            rawOrigName.substring(11));
                    rawOrigName = obj.optString("original_name", rawOrigName);
                    isVideoMedia = obj.optBoolean("is_video", false);
                } catch (Exception e) {
                }
            } else {
                String pLower = rawOrigName != null ? rawOrigName.toLowerCase() : "";
                // Example: "clip.MKV" is lower-cased and counts as video, while "song.mp3" falls
                // to the audio branch.
                isVideoMedia = pLower.endsWith(".mp4") || pLower.endsWith(".3gp") || pLower.endsWith(".mkv") || pLower.endsWith(".webm");
            }

            final boolean fIsVideoMedia = isVideoMedia;
            String baseClean = ChatImageHelper.getCleanFileName(rawOrigName);
            while (baseClean.startsWith("original_") || baseClean.startsWith("compressed_")) {
                if (baseClean.startsWith("original_")) baseClean = baseClean.substring("original_".length());
                if (baseClean.startsWith("compressed_")) baseClean = baseClean.substring("compressed_".length());
            }

            File targetMediaFile = ChatFileStorageHelper.findInIncomingDirs(baseClean);
            // Media uses a larger threshold, where 1024 bytes or less counts as missing, with the
            // same three-step search as images.
            if (targetMediaFile == null || !targetMediaFile.exists() || targetMediaFile.length() <= 1024) {
                targetMediaFile = ChatFileStorageHelper.findInIncomingDirs(lookupName);
            }
            if (targetMediaFile == null || !targetMediaFile.exists() || targetMediaFile.length() <= 1024) {
                targetMediaFile = ChatHistoryHelper.findLocalFile(act, attachPath, baseClean);
            }

            // Checked once before branching, keyed by the cleaned display name.
            boolean isDownloading = ChatImageHelper.isDownloadInProgress(lookupName);

            if (fIsVideoMedia) {
                // Video must pass the fast validity check with the video flag set, then opens in
                // the media-player helper, which also receives the ownership flag.
                if (targetMediaFile != null && targetMediaFile.exists() && ChatHistoryAdapter.isValidMediaFastStatic(targetMediaFile, true)) {
                    ChatMediaPlayerHelper.showFullScreenMediaPlayer(act, targetMediaFile, finalIsMine);
                } else if (!finalIsMine && !isDownloading) {
                    ChatImageHelper.requestOriginalImage(act, rawOrigName, targetId, targetName);
                    GlassDialog.showTransientInfo(act, "Requesting file...");
                } else if (finalIsMine) {
                    showMissingFileDialog(act, "video file", true);
                }
            } else {
                // Audio is validated with the video flag false and opens in the dialog manager's
                // player, which gets no ownership flag.
                if (targetMediaFile != null && targetMediaFile.exists() && ChatHistoryAdapter.isValidMediaFastStatic(targetMediaFile, false)) {
                    ChatDialogManager.showFullScreenMediaPlayer(act, targetMediaFile);
                } else if (!finalIsMine && !isDownloading) {
                    ChatImageHelper.requestOriginalImage(act, rawOrigName, targetId, targetName);
                    GlassDialog.showTransientInfo(act, "Requesting file...");
                } else if (finalIsMine) {
                    showMissingFileDialog(act, "audio file", true);
                }
            }
        } else if ("VOICE".equalsIgnoreCase(msgType)) {
            String cleanVoiceName = finalCleanPayload;
            if (cleanVoiceName != null && cleanVoiceName.startsWith("[JSON_VOICE]:")) {
                try {
                    org.json.JSONObject obj = new org.json.JSONObject(
                            cleanVoiceName.substring(13));
                    cleanVoiceName = obj.getString("original_name");
                } catch (Exception e) {
                }
            }
            String cleanVoiceBase = ChatImageHelper.getCleanFileName(cleanVoiceName);
            // Voice and documents search only by the cleaned name and then the stored path, and
            // treat only zero-length files as missing.
            File voiceFile = ChatFileStorageHelper.findInIncomingDirs(cleanVoiceBase);
            if (voiceFile == null || !voiceFile.exists() || voiceFile.length() == 0) {
                voiceFile = ChatHistoryHelper.findLocalFile(act, attachPath, cleanVoiceBase);
            }
            // The download key here is the cleaned voice name rather than lookupName.
            boolean isDownloading = ChatImageHelper.isDownloadInProgress(cleanVoiceBase);
            if (voiceFile != null && voiceFile.exists() && ChatHistoryAdapter.isValidMediaFastStatic(voiceFile, false)) {
                ChatDialogManager.showFullScreenMediaPlayer(act, voiceFile);
            } else if (!finalIsMine && !isDownloading) {
                ChatImageHelper.requestOriginalImage(act, cleanVoiceName, targetId, targetName);
                GlassDialog.showTransientInfo(act, "Requesting file...");
            } else if (finalIsMine) {
                showMissingFileDialog(act, "voice message", true);
            }
        } else if ("DOCUMENT".equalsIgnoreCase(msgType)) {
            String rawDocPayload = finalCleanPayload;
            String cleanDocName = rawDocPayload;
            if (rawDocPayload != null && rawDocPayload.startsWith("[JSON_DOC]:")) {
                try {
                    org.json.JSONObject obj = new org.json.JSONObject(
                            rawDocPayload.substring(11));
                    cleanDocName = obj.optString("original_name", rawDocPayload);
                } catch (Exception e) {
                }
            }
            String cleanDocBase = ChatImageHelper.getCleanFileName(cleanDocName);
            File docFile = ChatFileStorageHelper.findInIncomingDirs(cleanDocBase);
            if (docFile == null || !docFile.exists() || docFile.length() == 0) {
                docFile = ChatHistoryHelper.findLocalFile(act, attachPath, cleanDocBase);
            }
            boolean isDownloading = ChatImageHelper.isDownloadInProgress(cleanDocBase);
            // Documents need only a non-empty file, with no media validation, before being handed
            // to the opener.
            if (docFile != null && docFile.exists() && docFile.length() > 0) {
                ChatHistoryHelper.openDocumentFile(act, docFile);
            } else if (!finalIsMine && !isDownloading) {
                ChatImageHelper.requestOriginalImage(act, cleanDocName, targetId, targetName);
                GlassDialog.showTransientInfo(act, "Requesting file...");
            } else if (finalIsMine) {
                showMissingFileDialog(act, "document", true);
            }
        } else if ("MULTI_MEDIA".equalsIgnoreCase(msgType)) {
            // The payload goes unchanged to the pager, which starts at the first item; no file
            // lookup happens here.
            ChatDialogManager.showMultiMediaPagerDialog(act, finalCleanPayload, targetId, targetName, 0);
        }
    }

    /**
     * Builds the delivery details for a long-pressed bubble and opens the action tray with them.
     */
    public static void handleBubbleLongClick(
            final ChatActivity act, final LocalRepo repo, final HashMap<String, String> m, final String rawDbPayload,
            final String msgType, final String senderId, final String finalResolvedSenderName, final boolean finalIsMine) {

        // Debounce repeated long clicks within 800 ms.
        long now = System.currentTimeMillis();
        // Example: presses at T and T+500 ms open one menu, since 500 < 800, while a press at
        // T+900 opens another.
        if (now - lastLongClickProcessedTime < 800L) return;
        lastLongClickProcessedTime = now;

        String createdAtRaw = m.get("created_at");
        String sentTime = ChatHistoryHelper.formatChatTimestampShortDate(createdAtRaw);
        long msgTime = ChatHistoryHelper.parseCreatedAt(createdAtRaw);
        // Own messages younger than five minutes (300000 ms) are flagged for the tray. A message
        // sent 4 minutes ago gives 240000 < 300000, so the flag is true.
        boolean isMineAndRecent = finalIsMine && (now - msgTime < 5 * 60 * 1000L);
        boolean canDelete = true;

        String infoText;
        if (finalIsMine) {
            int sentState = 1;
            // A missing or unparsable is_sent is read as 1, so the tray shows the sent time as
            // delivery and a dash for read.
            try { sentState = Integer.parseInt((m.get("is_sent") != null) ? m.get("is_sent") : "1"); } catch (Exception ignore) {}
            String sentAt = sentTime;
            // State 0 shows dashes for delivery and read, and state 1 shows the sent time as
            // delivery. State 2 also fills the read time, from read_at when present and otherwise
            // from the sent time.
            String deliverAt = (sentState >= 1) ? sentTime : "-";
            String readAt = "-";
            if (sentState == 2) {
                String exactReadAt = m.get("read_at");
                readAt = (exactReadAt != null && !exactReadAt.isEmpty()) ? ChatHistoryHelper.formatChatTimestampShortDate(exactReadAt) : sentTime;
            }
            infoText = "<b>Created / Sent Locally:</b><br/>" + sentAt + "<br/><br/><b>Delivered to Target:</b><br/>" + deliverAt + "<br/><br/><b>Read by Peer Friend:</b><br/>" + readAt;
        } else {
            // Incoming messages show the created time for both received and read, without
            // consulting read_at.
            infoText = "<b>Received Locally:</b><br/>" + sentTime + "<br/><br/><b>Read by Me:</b><br/>" + sentTime;
        }
        // The row id and attachment path come straight from the map, and the raw payload, not a
        // cleaned one, goes to the tray.
        act.showChatActionMenuTrayDialog(infoText, isMineAndRecent, canDelete, rawDbPayload, m.get("id"), msgType, senderId, finalResolvedSenderName, m.get("attachment_path"));
    }
}
