/*
 * Binds chat-row views for single images, video and audio files, voice notes, documents and
 * multi-item collages onto a ChatHistoryAdapter.ChatViewHolder, with collages handed to
 * ChatBubbleMediaBinder. Each single-item bind method follows the same path. It parses a tagged
 * JSON payload, falling back to treating the raw payload as the file name. It then looks for the
 * file in the incoming directories and the message's attachment_path, and reads download progress
 * from ChatActivity.activeImageDownloads and ChatImageHelper. When a peer's file is not on disk
 * and no download is in progress, it requests one. Finally it fills the header text and caption
 * and shows or hides the circular progress overlay. Because holders are recycled, every bind first
 * hides overlays and removes any leftover GIF view, and ends by clearing click handling on the
 * media views. The only shared state is the static bounded cache of decoded image sizes.
 */
package com.evdedex;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;

/**
 * Has no instance state: every member is static and is called once per row bind, so each call must
 * set or reset every view property it relies on.
 */
public class ChatHistoryAdapterMediaBinder {

    /**
     * Ring and percentage color used by the media, voice and document binders while a transfer is
     * shown.
     */
    private static final int COLOR_PREPARING_BLUE = Color.parseColor("#0070F3");
    /**
     * Ring and percentage color used by the image binder and by updateVisibleProgress.
     */
    private static final int COLOR_DOWNLOAD_BLUE = Color.parseColor("#0070F3");

    // Bounded cache of decoded image-size bounds.
    private static final android.util.LruCache<String, int[]> imageSizeCache =
            new android.util.LruCache<>(256);

    /**
     * Builds the blue status label shown while a peer's file downloads. Non-positive sizes give
     * the bare "Download..." label. Sizes of at least 0.1 MB are shown in megabytes with one
     * decimal, using Locale.US so the separator is always a dot. For example, 1,572,864 bytes is
     * 1.5 MB and gives "Download 1.5 MB...".
     */
    private static String formatDownloadLabelText(long size) {
        if (size <= 0) {
            return "Download...";
        }
        double sizeMb = size / (1024.0 * 1024.0);
        if (sizeMb >= 0.1) {
            return String.format(Locale.US, "Download %.1f MB...", sizeMb);
        }
        // Integer division truncates, so 52,428 bytes (about 0.05 MB) gives "Download 51 KB...".
        // Anything under 1,024 bytes would read "Download 0 KB...".
        long sizeKb = size / 1024L;
        return "Download " + sizeKb + " KB...";
    }

    /**
     * Shows the progress overlay centered over the media: a dark oval background, a percentage
     * label and a ring drawable, all tinted with progressColor. It returns early when the holder
     * or its overlay is missing. Because each call builds fresh drawables, recycled rows never
     * share or mutate a drawable that another row is still showing.
     */
    private static void applyCenteredCircularProgress(ChatHistoryAdapter.ChatViewHolder holder, int displayPct, int progressColor, float density) {
        if (holder == null || holder.layoutProgress == null) return;
        holder.layoutProgress.setVisibility(View.VISIBLE);
        // Raises the overlay above its siblings. In bindImageMessage a GIF view may already have
        // been added to the same frame, so this keeps the ring drawn on top of it.
        holder.layoutProgress.bringToFront();
        
        ViewGroup.LayoutParams genericProgLp = holder.layoutProgress.getLayoutParams();
        // Gravity and margins can only be set when the parent is a FrameLayout. For any other
        // parent the existing layout params are left as they are.
        if (genericProgLp instanceof FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) genericProgLp;
            flp.gravity = Gravity.CENTER;
            flp.setMargins(0, 0, 0, 0);
            holder.layoutProgress.setLayoutParams(flp);
        }
        
        // Builds a new oval every call. The stroke width scales with density, for example 1.2 ×
        // 2.5 = 3 px on a 2.5 density screen after truncation to int.
        GradientDrawable progBg = new GradientDrawable();
        progBg.setShape(GradientDrawable.OVAL);
        progBg.setColor(Color.parseColor("#CC000000"));
        progBg.setStroke((int)(1.2f * density), Color.parseColor("#80FFFFFF"));
        holder.layoutProgress.setBackground(progBg);
        
        // Clamps the percentage to 1..100 so the label never reads 0%. For example, 0 becomes
        // "1%", 150 becomes "100%", and 37 stays "37%".
        int clampedPct = Math.max(1, Math.min(100, displayPct));
        
        if (holder.tvProgressText != null) {
            holder.tvProgressText.setText(clampedPct + "%");
            holder.tvProgressText.setTextColor(progressColor);
            // A zero radius clears any text shadow left on the recycled label by another bind.
            holder.tvProgressText.setShadowLayer(0, 0, 0, 0);
        }
        
        if (holder.ivProgressCircle != null) {
            // The ring is a new drawable per call, with progress given as a fraction: 37 becomes
            // 0.37.
            MusePanelManager.DynamicCircularProgressDrawable dCircle = new MusePanelManager.DynamicCircularProgressDrawable(density, progressColor);
            dCircle.setProgress(clampedPct / 100.0f);
            holder.ivProgressCircle.setImageDrawable(dCircle);
        }
    }

    /**
     * Updates the overlay of a row that is already bound, without rebinding it. A percentage of
     * zero or less leaves the overlay exactly as it is. A percentage of 100 or more hides it.
     * Anything between draws the ring in the download color through applyCenteredCircularProgress.
     */
    public static void updateVisibleProgress(ChatHistoryAdapter.ChatViewHolder holder, int pct, float density) {
        if (holder == null || holder.layoutProgress == null) return;
        if (pct <= 0) {
            return;
        }
        if (pct >= 100) {
            holder.layoutProgress.setVisibility(View.GONE);
            return;
        }
        applyCenteredCircularProgress(holder, pct, COLOR_DOWNLOAD_BLUE, density);
    }

    /**
     * Hides the single-item image, overlay and GIF label, then passes every argument through to
     * ChatBubbleMediaBinder.bindMultiMediaCollage, which builds the collage inside mediaFrame.
     * This method makes no other change to the holder.
     */
    public static void bindMultiMedia(ChatActivity activity, ChatHistoryAdapter.ChatViewHolder holder,
                                      String finalCleanPayload, String forwardCaption,
                                      String msgIdStr,
                                      String fileDownloadTargetId, String targetName,
                                      boolean isMine, int maxBubbleWidth, int maxBubbleHeight,
                                      int myTextColor, int peerTextColor, float density) {
        if (holder == null || holder.mediaFrame == null) return;
        if (holder.ivMedia != null) holder.ivMedia.setVisibility(View.GONE);
        if (holder.layoutProgress != null) holder.layoutProgress.setVisibility(View.GONE);
        if (holder.tvGifTag != null) holder.tvGifTag.setVisibility(View.GONE);

        // The collage itself is built by ChatBubbleMediaBinder
        ChatBubbleMediaBinder.bindMultiMediaCollage(activity, holder.mediaFrame, holder.tv, holder.bubbleContainer,
                finalCleanPayload, forwardCaption, msgIdStr, fileDownloadTargetId, targetName,
                isMine, maxBubbleWidth, maxBubbleHeight, myTextColor, peerTextColor, density);
    }

    /**
     * Reads the natural pixel dimensions of a bitmap from its file path or Base64 payload,
     * decoding only the bounds, not the pixel buffers.
     * Returns {width, height}, or null if decoding fails.
     */
    private static int[] readImageSize(String filePath, String base64) {
        // Build a cache key from the source.
        String key;
        // A non-empty file path takes precedence over any Base64 input, both for the key and for
        // the decode below.
        if (filePath != null && !filePath.isEmpty()) {
            File f = new File(filePath);
            // Include length + mtime so a replaced file is re-decoded
            // instead of serving stale dimensions.
            key = "f|" + filePath + "|" + f.length() + "|" + f.lastModified();
        } else if (base64 != null && !base64.trim().isEmpty()) {
            // The key holds only the payload's length and hash, not the payload itself, so the
            // cache never keeps large Base64 strings alive. The "f|" and "b|" prefixes keep file
            // keys and Base64 keys apart.
            key = "b|" + base64.length() + "|" + base64.hashCode();
        } else {
            // With neither source present, null is returned and nothing is cached.
            return null;
        }

        // A hit returns the same int array that was stored, so callers must only read it.
        int[] cached = imageSizeCache.get(key);
        if (cached != null) return cached;

        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // With bounds-only decoding, BitmapFactory fills outWidth and outHeight but allocates
            // no pixels, so even large originals cost little here.
            opts.inJustDecodeBounds = true;
            if (filePath != null && !filePath.isEmpty()) {
                BitmapFactory.decodeFile(filePath, opts);
            } else if (base64 != null && !base64.trim().isEmpty()) {
                // Spaces are turned back into '+' before decoding with NO_WRAP.
                byte[] bytes = Base64.decode(base64.trim().replace(" ", "+"), Base64.NO_WRAP);
                BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts);
            }
            // A failed or unsupported decode leaves non-positive dimensions. That result is not
            // cached, so the next bind tries again.
            if (opts.outWidth > 0 && opts.outHeight > 0) {
                int[] size = {opts.outWidth, opts.outHeight};
                imageSizeCache.put(key, size);
                return size;
            }
        } catch (Throwable ignored) {
        }
        // Reached when decoding throws or yields no dimensions.
        return null;
    }

    /**
     * Binds a single photo, sticker, PNG or GIF message. It chooses the displayed size, loads the
     * original, a local thumbnail, a Base64 thumbnail or an empty placeholder in that order of
     * preference, then sets the progress ring and header text. For peer images that are not yet on
     * disk, it also starts the download.
     */
    public static void bindImageMessage(ChatActivity activity, ChatHistoryAdapter.ChatViewHolder holder, HashMap<String, String> m,
                                        String finalCleanPayload, String forwardCaption,
                                        String msgIdStr,
                                        String fileDownloadTargetId, String targetName,
                                        boolean isMine, int maxBubbleWidth, int maxImageWidth,
                                        int myTextColor, int peerTextColor, boolean isDark, float density) {
        if (holder == null || holder.mediaFrame == null) return;
        if (holder.layoutProgress != null) holder.layoutProgress.setVisibility(View.GONE);
        if (holder.tvGifTag != null) holder.tvGifTag.setVisibility(View.GONE);

        // These defaults apply to a payload without the "[JSON_IMG]:" tag. The whole payload is
        // treated as the file name, the image counts as ready, and there is no caption or
        // thumbnail.
        String clean = finalCleanPayload;
        String original_name = clean;
        long file_size = 0L;
        long original_size = 0L;
        String caption = "";
        String thumbB64 = "";
        boolean isReady = true;

        // If the JSON is malformed, any fields read before the exception keep their parsed values
        // and the rest keep the defaults above. original_size falls back to file_size when absent.
        if (clean != null && clean.startsWith("[JSON_IMG]:")) {
            try {
                String jsonStr = clean.substring("[JSON_IMG]:".length());
                org.json.JSONObject objImg = new org.json.JSONObject(jsonStr);
                original_name = objImg.optString("original_name", clean);
                file_size = objImg.optLong("file_size", 0L);
                original_size = objImg.optLong("original_size", file_size);
                caption = objImg.optString("caption", "");
                thumbB64 = objImg.optString("thumb_base64", "");
                isReady = objImg.optBoolean("is_ready", true);
            } catch (Exception ignored) {}
        }

        String rawOriginalFileName = original_name;
        // cleanRawOriginalName is the key used for file lookup, thumbnail lookup, progress lookup
        // and download requests. baseClean is the same name with the prefixes stripped.
        String cleanRawOriginalName = ChatImageHelper.getCleanFileName(original_name);
        String baseClean = cleanRawOriginalName;
        // Strips the prefixes repeatedly and in any order. For example,
        // "compressed_original_a.jpg" first loses "compressed_", then on the next pass loses
        // "original_", leaving "a.jpg".
        while (baseClean.startsWith("original_") || baseClean.startsWith("compressed_")) {
            if (baseClean.startsWith("original_")) {
                baseClean = baseClean.substring("original_".length());
            }
            if (baseClean.startsWith("compressed_")) {
                baseClean = baseClean.substring("compressed_".length());
            }
        }

        // The type checks use the raw name from the payload, lower-cased and trimmed, not the
        // cleaned name.
        String nameLower = rawOriginalFileName != null ? rawOriginalFileName.toLowerCase().trim() : "";
        boolean isPngFile = nameLower.endsWith(".png");
        boolean isGif = nameLower.endsWith(".gif");
        // A message counts as a borderless sticker only when neither the forward caption nor the
        // JSON caption has text. Any caption keeps it a normal bubble.
        boolean isBorderlessSticker = (ChatHistoryAdapter.isBorderlessStickerImage(nameLower) || isPngFile || isGif) &&
                (forwardCaption == null || forwardCaption.trim().isEmpty()) &&
                (caption == null || caption.trim().isEmpty());

        String truncatedName = ChatHistoryHelper.formatTruncatedFileName(original_name);
        String sizeText = "";
        // The size label prefers original_size over file_size. For example, 2,621,440 bytes gives
        // " (2.5 MB)", while 40,960 bytes is 0.039 MB and gives " (40 KB)".
        long displaySize = original_size > 0 ? original_size : file_size;
        if (displaySize > 0) {
            double sizeMb = displaySize / (1024.0 * 1024.0);
            if (sizeMb >= 0.1) {
                sizeText = String.format(Locale.US, " (%.1f MB)", sizeMb);
            } else {
                sizeText = String.format(Locale.US, " (%d KB)", displaySize / 1024L);
            }
        }

        // -------------------------------------------------------------
        // RESOURCE DISCOVERY
        // -------------------------------------------------------------
        File originalFile = ChatFileStorageHelper.findInIncomingDirs(cleanRawOriginalName);
        // Fallback: also look for the base filename without the "original_" / "compressed_" prefix.
        try {
            // Files of 256 bytes or less are treated as missing, so a stub or partial file does not
            // count as the image. Each fallback is tried only while no usable file has been found.
            if (originalFile == null || !originalFile.exists() || originalFile.length() <= 256L) {
                // Reached only when the cleaned name did not yield a file larger than 256 bytes.
                // The prefix-free name is accepted only if it passes the same size test.
                File alt = ChatFileStorageHelper.findInIncomingDirs(baseClean);
                if (alt != null && alt.exists() && alt.length() > 256L) {
                    originalFile = alt;
                }
            }
            // Last resort: the message's attachment_path, if it still exists on disk.
            if (originalFile == null || !originalFile.exists() || originalFile.length() <= 256L) {
                // The message map must not be null here. Any exception thrown during this
                // discovery is swallowed, leaving whatever file was found so far.
                String attachPath = m.get("attachment_path");
                if (attachPath != null && !attachPath.isEmpty()) {
                    File fAttach = new File(attachPath);
                    if (fAttach.exists() && fAttach.length() > 256L) {
                        originalFile = fAttach;
                    }
                }
            }
        } catch (Throwable ignored) {}

        // A missing or stub file counts as "not downloaded", so it is fetched anew.
        boolean hasFileDownloaded = (originalFile != null && originalFile.exists() && originalFile.length() > 256L);

        // Thumbnail discovery uses both the cleaned name and the prefix-free name. A lookup that
        // throws is treated as having no local thumbnail; any non-empty file counts.
        File thumbFile = null;
        boolean hasLocalThumbnail = false;
        try {
            thumbFile = ChatHistoryHelper.findThumbnailFileFast(activity, cleanRawOriginalName, baseClean);
            hasLocalThumbnail = (thumbFile != null && thumbFile.exists() && thumbFile.length() > 0);
        } catch (Throwable ignored) {
            thumbFile = null;
        }

        boolean hasBase64Thumbnail = (thumbB64 != null && !thumbB64.trim().isEmpty());

        // Stickers, PNGs and GIFs take a third of the screen width and keep their aspect ratio
        android.util.DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        // Raw screen width in pixels, not the bubble width, sizes stickers, PNGs and GIFs.
        int screenWidth = dm.widthPixels;

        int targetPhotoW;
        int targetPhotoH;
        if (isBorderlessSticker || isPngFile || isGif) {
            // On a 1080 px wide screen the box starts at 360 × 360 and stays square until a real
            // size is known.
            targetPhotoW = (int) (screenWidth / 3);
            targetPhotoH = (int) (targetPhotoW); // Default initial square placeholder
            
            int[] size = null;
            // Reads the size from the first available source: the downloaded original, then the
            // local thumbnail, then the Base64 thumbnail. Results come through the shared cache,
            // so repeated binds of the same row do not decode again.
            if (hasFileDownloaded && originalFile != null && originalFile.exists()) {
                size = readImageSize(originalFile.getAbsolutePath(), null);
            } else if (hasLocalThumbnail && thumbFile != null && thumbFile.exists()) {
                size = readImageSize(thumbFile.getAbsolutePath(), null);
            } else if (hasBase64Thumbnail) {
                size = readImageSize(null, thumbB64);
            }
            
            // Height follows the source's aspect ratio. For a 400 × 600 image the ratio is 1.5, so
            // a 360 px width gives 540 px. The result is floored at 1 px so very wide images never
            // collapse to zero height.
            if (size != null && size[0] > 0 && size[1] > 0) {
                float aspectRatio = (float) size[1] / size[0];
                targetPhotoH = Math.max(1, (int) (targetPhotoW * aspectRatio));
            }
        } else {
            // Standard photo: square placeholder inside the bubble.
            int paddingAdjustment = (int) (32 * density);
            // For example, with density 2.5, maxBubbleWidth 800 and maxImageWidth 600, the padding
            // is 80 and the width is min(600, 720) = 600, shown as a 600 × 600 square.
            targetPhotoW = Math.min(maxImageWidth, maxBubbleWidth - paddingAdjustment);
            targetPhotoH = targetPhotoW;
        }

        // -------------------------------------------------------------
        // NORMAL IMAGE DRAWING / LAYOUT SETUP
        // -------------------------------------------------------------
        if (isBorderlessSticker && holder.bubbleContainer != null && (hasFileDownloaded || hasLocalThumbnail || hasBase64Thumbnail)) {
            holder.bubbleContainer.setBackground(null);
            holder.bubbleContainer.setPadding(0, 0, 0, 0);
            holder.bubbleContainer.setMinimumWidth(0);
        }

        // Removes a GIF view left in mediaFrame by an earlier bind of this recycled holder.
        // Otherwise an old animation could remain on top of the new content or be duplicated.
        View oldAnimView = holder.mediaFrame.findViewWithTag("gif_anim_view");
        if (oldAnimView != null) {
            holder.mediaFrame.removeView(oldAnimView);
        }

        if (holder.ivMedia != null) {
            ViewGroup.LayoutParams genericLpIv = holder.ivMedia.getLayoutParams();
            // The existing params are reused when they already belong to a FrameLayout. Either way
            // the target width and height are written onto them.
            FrameLayout.LayoutParams lpIv = (genericLpIv instanceof FrameLayout.LayoutParams) ? (FrameLayout.LayoutParams) genericLpIv : new FrameLayout.LayoutParams(targetPhotoW, targetPhotoH);
            lpIv.width = targetPhotoW;
            lpIv.height = targetPhotoH;
            // Photos are always centered horizontally.
            boolean centerPhoto = true;
            int gravity;
            if (centerPhoto) {
                gravity = Gravity.CENTER_HORIZONTAL;
            } else if (!isBorderlessSticker && !isPngFile && !isGif) {
                gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
            } else if (isMine) {
                gravity = Gravity.RIGHT;
            } else {
                gravity = Gravity.LEFT;
            }
            // The chosen gravity is applied to the ImageView's params, which are also resized to
            // the target box.
            lpIv.gravity = gravity;
            holder.ivMedia.setLayoutParams(lpIv);

            if (hasFileDownloaded) {
                // A downloaded GIF is drawn by a separate animation view instead of the ImageView,
                // which is hidden. The new view is tagged "gif_anim_view" so that the next bind of
                // this holder can find and remove it.
                if (isGif) {
                    holder.ivMedia.setVisibility(View.GONE);
                    holder.mediaFrame.setBackgroundColor(Color.TRANSPARENT);
                    if (holder.bubbleContainer != null && isBorderlessSticker) {
                        holder.bubbleContainer.setBackground(null);
                    }
                    // The animation key is per message. The flag passed to the view is the
                    // negation of ChatHistoryAdapter.isGifLoopCompleted for that key, so the view
                    // is built differently once the loop has been recorded as complete.
                    String gifAnimKey = "gif_msg_" + msgIdStr;
                    boolean isAlreadyFinished = ChatHistoryAdapter.isGifLoopCompleted(gifAnimKey);
                    ChatHistoryAdapter.GifAnimationView gifView = new ChatHistoryAdapter.GifAnimationView(activity, originalFile, gifAnimKey, !isAlreadyFinished, 1);
                    gifView.setTag("gif_anim_view");
                    FrameLayout.LayoutParams gifLp = new FrameLayout.LayoutParams(targetPhotoW, targetPhotoH);
                    gifLp.gravity = Gravity.CENTER_HORIZONTAL;
                    gifView.setLayoutParams(gifLp);
                    gifView.setBackgroundColor(Color.TRANSPARENT);
                    // The GIF view takes no clicks or focus, matching the click clearing on
                    // ivMedia and mediaFrame at the end of this method.
                    gifView.setClickable(false);
                    gifView.setFocusable(false);
                    gifView.setOnClickListener(null);
                    if (holder.mediaFrame != null) {
                        holder.mediaFrame.setVisibility(View.VISIBLE);
                        holder.mediaFrame.bringToFront();
                    }
                    if (holder.bubbleContainer != null) {
                        holder.bubbleContainer.setVisibility(View.VISIBLE);
                    }
                    // The GIF view is added only after mediaFrame has been made visible and
                    // raised. The layout request and invalidate then make the new child measure
                    // and draw.
                    holder.mediaFrame.addView(gifView);
                    holder.mediaFrame.requestLayout();
                    holder.mediaFrame.invalidate();
                } else {
                    holder.ivMedia.setVisibility(View.VISIBLE);
                    if (isBorderlessSticker || isPngFile) {
                        holder.ivMedia.setBackgroundColor(Color.TRANSPARENT);
                        if (holder.mediaFrame != null) {
                            holder.mediaFrame.setBackgroundColor(Color.TRANSPARENT);
                        }
                    }
                    // fileTag identifies the message and file for the loader. The cache key also
                    // includes the target box, for example "single_img_42_360x540", so bitmaps
                    // decoded at different sizes never share an entry.
                    String fileTag = msgIdStr + "_" + cleanRawOriginalName;
                    String cacheKey = "single_img_" + msgIdStr + "_" + targetPhotoW + "x" + targetPhotoH;

                    // Transparent PNGs and stickers use FIT_CENTER so the whole image shows. Other
                    // photos use CENTER_CROP to fill the square box.
                    ImageView.ScaleType st = (isPngFile || isBorderlessSticker) ? ImageView.ScaleType.FIT_CENTER : ImageView.ScaleType.CENTER_CROP;
                    ChatBubbleMediaBinder.loadBitmapAsyncFit(holder.ivMedia, fileTag, cacheKey, originalFile.getAbsolutePath(), targetPhotoW, targetPhotoH, st, ((isPngFile) || isBorderlessSticker));
                }
            } else if (hasLocalThumbnail || hasBase64Thumbnail) {
                holder.ivMedia.setVisibility(View.VISIBLE);
                if (isBorderlessSticker || isPngFile) {
                    holder.ivMedia.setBackgroundColor(Color.TRANSPARENT);
                    if (holder.mediaFrame != null) {
                        holder.mediaFrame.setBackgroundColor(Color.TRANSPARENT);
                    }
                }
                String fileTag = msgIdStr + "_" + cleanRawOriginalName;
                // The "single_thumb_" prefix keeps thumbnail bitmaps apart in the cache from
                // full-image bitmaps of the same message and size.
                String cacheKey = "single_thumb_" + msgIdStr + "_" + targetPhotoW + "x" + targetPhotoH;
                
                // A local thumbnail file is preferred over the Base64 thumbnail and is always
                // center-cropped, even for stickers.
                if (hasLocalThumbnail && thumbFile != null) {
                    ChatBubbleMediaBinder.loadBitmapAsyncFit(holder.ivMedia, fileTag, cacheKey, thumbFile.getAbsolutePath(), targetPhotoW, targetPhotoH, ImageView.ScaleType.CENTER_CROP, false);
                } else {
                    if (isPngFile || isBorderlessSticker) {
                        // ARGB_8888 keeps the alpha channel, so transparent PNG and sticker
                        // thumbnails stay transparent.
                        ChatBubbleMediaBinder.loadBase64ThumbnailDirect(holder.ivMedia, fileTag, cacheKey, thumbB64, ImageView.ScaleType.FIT_CENTER, Bitmap.Config.ARGB_8888);
                    } else {
                        ChatBubbleMediaBinder.loadBase64ThumbnailDirect(holder.ivMedia, fileTag, cacheKey, thumbB64);
                    }
                }
            } else {
                // With no file and no thumbnail, the box shows a translucent rounded rectangle
                // whose fill and border colors follow the dark or light theme. Its size is the
                // target box set above.
                holder.ivMedia.setVisibility(View.VISIBLE);
                android.graphics.drawable.GradientDrawable emptyPlaceholder = new android.graphics.drawable.GradientDrawable();
                emptyPlaceholder.setShape(android.graphics.drawable.GradientDrawable.RECTANGLE);
                emptyPlaceholder.setCornerRadius(8 * density);
                emptyPlaceholder.setColor(Color.parseColor(isDark ? "#331E293B" : "#33CBD5E1"));
                emptyPlaceholder.setStroke((int)(1.2f * density), Color.parseColor(isDark ? "#44FFFFFF" : "#44000000"));
                holder.ivMedia.setImageDrawable(emptyPlaceholder);
                holder.ivMedia.setScaleType(ImageView.ScaleType.FIT_CENTER);
            }
        }

        int imgPct = 0;
        // Progress is looked up under the cleaned name first, then the prefix-free name, then the
        // raw payload string. The first non-null entry wins.
        Integer activePctImg = ChatActivity.activeImageDownloads.get(cleanRawOriginalName);
        if (activePctImg == null) {
            activePctImg = ChatActivity.activeImageDownloads.get(baseClean);
        }
        if (activePctImg == null && clean != null) {
            activePctImg = ChatActivity.activeImageDownloads.get(clean);
        }
        if (activePctImg != null) {
            imgPct = activePctImg;
        }

        // A peer image counts as downloading only when it is not on disk, the sender has marked it
        // ready, and either a tracked percentage lies strictly between 0 and 100 or
        // ChatImageHelper reports a download under either name. The percentage is then raised to
        // at least 1 so the ring can show.
        boolean isDownloadingImg = (!isMine && !hasFileDownloaded && isReady && (imgPct > 0 && imgPct < 100 || ChatImageHelper.isDownloadInProgress(cleanRawOriginalName) || ChatImageHelper.isDownloadInProgress(baseClean)));
        if (isDownloadingImg && imgPct <= 0) {
            imgPct = 1;
        }

        // Each bind of a ready peer image that is missing from disk requests it, unless a download
        // is already in progress under the cleaned name. The request uses the cleaned name, and
        // the row is marked as downloading right away.
        if (!isMine && isReady && !hasFileDownloaded) {
            if (!ChatImageHelper.isDownloadInProgress(cleanRawOriginalName)) {
                ChatImageHelper.requestOriginalImage(activity, cleanRawOriginalName, fileDownloadTargetId, targetName);
                isDownloadingImg = true;
                if (imgPct <= 0) imgPct = 1;
            }
        }

        // An own image shows transfer progress while a percentage below 100 is tracked, while it
        // is not yet marked ready, or while a transfer for the cleaned name is in progress.
        boolean isMineTransferringImg = (isMine && (imgPct > 0 && imgPct < 100 || !isReady || ChatImageHelper.isDownloadInProgress(cleanRawOriginalName)));
        if (isMineTransferringImg && imgPct <= 0) {
            imgPct = 1;
        }

        // Both branches need a percentage below 100. At 100 or above, or when neither state
        // applies, the overlay is hidden.
        if (holder.layoutProgress != null) {
            if (isMine && isMineTransferringImg && imgPct < 100) {
                applyCenteredCircularProgress(holder, imgPct, COLOR_DOWNLOAD_BLUE, density);
            } else if (!isMine && isDownloadingImg && !hasFileDownloaded && imgPct < 100) {
                applyCenteredCircularProgress(holder, imgPct, COLOR_DOWNLOAD_BLUE, density);
            } else {
                holder.layoutProgress.setVisibility(View.GONE);
            }
        }

        // Display caption text on tv (tvMessage)
        String displayCaption = (forwardCaption != null && !forwardCaption.trim().isEmpty()) ? forwardCaption.trim() : caption.trim();

        if (holder.tv != null) {
            // A downloaded sticker, PNG or GIF shows no name header at all. The text view appears
            // only when there is a caption.
            if ((isPngFile || isGif || isBorderlessSticker) && hasFileDownloaded) {
                if (displayCaption != null && !displayCaption.trim().isEmpty()) {
                    holder.tv.setVisibility(View.VISIBLE);
                    holder.tv.setMaxWidth(maxBubbleWidth);
                    holder.tv.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                    holder.tv.setText(ChatTextHelper.fromHtmlSafe(displayCaption.trim()));
                    holder.tv.setTextSize(16f);
                    holder.tv.setTextColor(isMine ? myTextColor : peerTextColor);
                } else {
                    holder.tv.setVisibility(View.GONE);
                }
            } else {
                holder.tv.setVisibility(View.VISIBLE);
                holder.tv.setMaxWidth(maxBubbleWidth);
                holder.tv.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL); // Align all photo status and caption text to the left
                
                // Own images always show just the truncated file name, with the caption below it.
                if (isMine) {
                    CharSequence headerSpan = ChatTextHelper.fromHtmlSafe("<small>" + truncatedName + "</small>");
                    // Format caption if present
                    CharSequence finalText = buildTextWithFormattedCaption(headerSpan, displayCaption);
                    holder.tv.setText(finalText);
                    holder.tv.setTextSize(16f);
                    holder.tv.setTextColor(myTextColor);
                } else {
                    CharSequence headerSpan;
                    // Peer status takes precedence in this order. Not ready and not on disk shows
                    // "Waiting for sender..." with the size. Downloading shows the download label.
                    // Anything else shows only the file name.
                    if (!isReady && !hasFileDownloaded) {
                        headerSpan = ChatTextHelper.fromHtmlSafe("<b>Photo</b>" + sizeText + "<br/><font color='#0070F3'><i>Waiting for sender...</i></font><br/><small>" + truncatedName + "</small>");
                    } else if (isDownloadingImg && !hasFileDownloaded) {
                        String labelText = formatDownloadLabelText(displaySize);
                        headerSpan = ChatTextHelper.fromHtmlSafe("<b>Photo</b><br/><font color='#0070F3'><b>" + labelText + "</b></font><br/><small>" + truncatedName + "</small>");
                    } else {
                        headerSpan = ChatTextHelper.fromHtmlSafe("<small>" + truncatedName + "</small>");
                    }
                    CharSequence finalText = buildTextWithFormattedCaption(headerSpan, displayCaption);
                    holder.tv.setText(finalText);
                    holder.tv.setTextSize(16f);
                    holder.tv.setTextColor(peerTextColor);
                }
            }
        }

        // Single images never show the GIF label, even for GIFs, so any label left by an earlier
        // bind is hidden again.
        if (holder.tvGifTag != null) {
            holder.tvGifTag.setVisibility(View.GONE);
        }

        // DISABLE ANY CLICK LISTENERS on loaded media elements
        if (holder.ivMedia != null) {
            // Taps on the media are disabled, so they fall through to whatever handles the bubble.
            holder.ivMedia.setClickable(false);
            holder.ivMedia.setFocusable(false);
            holder.ivMedia.setOnClickListener(null);
        }
        if (holder.mediaFrame != null) {
            holder.mediaFrame.setClickable(false);
            holder.mediaFrame.setFocusable(false);
            holder.mediaFrame.setOnClickListener(null);
        }
    }

    /**
     * Binds a video or audio message. It parses "[JSON_MED]:" payloads, finds the local file using
     * a 1 KB threshold, works out the transfer state, then draws a portrait thumbnail box for
     * video or a play icon for audio, along with the header text and progress ring. Peer media
     * that is missing from disk is requested the same way as images.
     */
    public static void bindMediaMessage(ChatActivity activity, ChatHistoryAdapter.ChatViewHolder holder, HashMap<String, String> m,
                                        String finalCleanPayload, String forwardCaption,
                                        String msgIdStr,
                                        String fileDownloadTargetId,
                                        String targetName,
                                        boolean isMine, int maxBubbleWidth, int myTextColor,
                                        int peerTextColor, boolean isDark, float density) {
        if (holder == null || holder.mediaFrame == null) return;
        if (holder.layoutProgress != null) holder.layoutProgress.setVisibility(View.GONE);
        if (holder.tvGifTag != null) holder.tvGifTag.setVisibility(View.GONE);

        // Removes any GIF view left by an image bind of this recycled holder before the holder is
        // reused for media.
        View oldAnimView = holder.mediaFrame.findViewWithTag("gif_anim_view");
        if (oldAnimView != null) {
            holder.mediaFrame.removeView(oldAnimView);
        }

        String clean = finalCleanPayload;
        String original_name = clean;
        long file_size = 0L;
        long original_size = 0L;
        boolean is_video = false;
        boolean is_video_chat = false;
        String caption = "";
        String thumbB64 = "";
        boolean isReady = true;
        boolean is_rendering = false;

        // On malformed JSON the defaults stay: the whole payload is the name, ready is true, and
        // the video and rendering flags are false.
        if (clean != null && clean.startsWith("[JSON_MED]:")) {
            try {
                String jsonStr = clean.substring("[JSON_MED]:".length());
                org.json.JSONObject obj = new org.json.JSONObject(jsonStr);
                original_name = obj.optString("original_name", clean);
                file_size = obj.optLong("file_size", 0L);
                original_size = obj.optLong("original_size", file_size);
                is_video = obj.optBoolean("is_video", false);
                is_video_chat = obj.optBoolean("is_video_chat", false);
                caption = obj.optString("caption", "");
                thumbB64 = obj.optString("thumb_base64", "");
                isReady = obj.optBoolean("is_ready", true);
                is_rendering = obj.optBoolean("is_rendering", false);
            } catch (Exception ignored) {}
        }

        String nameLower = original_name != null ? original_name.toLowerCase() : "";
        // A false or missing is_video flag is re-checked against the extension, so ".mp4", ".3gp",
        // ".mkv" and ".webm" names are shown as video even without the flag.
        if (!is_video) {
            is_video = nameLower.endsWith(".mp4") || nameLower.endsWith(".3gp") || nameLower.endsWith(".mkv") || nameLower.endsWith(".webm");
        }
        // Names carrying the fixed video-chat prefix or containing "_vc_" are labelled "Video
        // Chat" even when the JSON flag is absent.
        if (!is_video_chat) {
            is_video_chat = original_name != null && (original_name.startsWith("EvdeDex_VC_") || original_name.contains("_vc_"));
        }

        String cleanRawOriginalName = ChatImageHelper.getCleanFileName(original_name);
        String baseClean = cleanRawOriginalName;
        while (baseClean.startsWith("original_") || baseClean.startsWith("compressed_")) {
            if (baseClean.startsWith("original_")) {
                baseClean = baseClean.substring("original_".length());
            }
            if (baseClean.startsWith("compressed_")) {
                baseClean = baseClean.substring("compressed_".length());
            }
        }

        String truncatedName = ChatHistoryHelper.formatTruncatedFileName(original_name);
        String sizeText = "";
        long displaySize = original_size > 0 ? original_size : file_size;
        if (displaySize > 0) {
            double sizeMb = displaySize / (1024.0 * 1024.0);
            if (sizeMb >= 0.1) {
                sizeText = String.format(Locale.US, " (%.1f MB)", sizeMb);
            } else {
                sizeText = String.format(Locale.US, " (%d KB)", displaySize / 1024L);
            }
        }

        // -------------------------------------------------------------
        // RESOURCE DISCOVERY
        // -------------------------------------------------------------
        File originalFile = ChatFileStorageHelper.findInIncomingDirs(cleanRawOriginalName);
        // Fallback mirrors the image binder: try the base filename without the "original_" / "compressed_" prefix.
        try {
            // Media uses a stricter threshold than images. Files of 1,024 bytes or less are
            // treated as missing, both for the prefix-free name and for attachment_path.
            if (originalFile == null || !originalFile.exists() || originalFile.length() <= 1024L) {
                File alt = ChatFileStorageHelper.findInIncomingDirs(baseClean);
                if (alt != null && alt.exists() && alt.length() > 1024L) {
                    originalFile = alt;
                }
            }
            // Last resort: the message's attachment_path, if it still exists on disk.
            if (originalFile == null || !originalFile.exists() || originalFile.length() <= 1024L) {
                String attachPath = m.get("attachment_path");
                if (attachPath != null && !attachPath.isEmpty()) {
                    File fAttach = new File(attachPath);
                    if (fAttach.exists() && fAttach.length() > 1024L) {
                        originalFile = fAttach;
                    }
                }
            }
        } catch (Throwable ignored) {}

        // A missing or stub file counts as "not downloaded", so it is fetched anew.
        boolean hasFileDownloaded = (originalFile != null && originalFile.exists() && originalFile.length() > 1024L);

        // Despite its name, this percentage drives the ring for video and audio alike. It uses the
        // same three-key lookup as images.
        int audioPct = 0;
        Integer activePctAudio = ChatActivity.activeImageDownloads.get(cleanRawOriginalName);
        if (activePctAudio == null) {
            activePctAudio = ChatActivity.activeImageDownloads.get(baseClean);
        }
        if (activePctAudio == null && clean != null) {
            activePctAudio = ChatActivity.activeImageDownloads.get(clean);
        }
        if (activePctAudio != null) {
            audioPct = activePctAudio;
        }

        boolean isDownloadingAudio = (!isMine && !hasFileDownloaded && isReady && (audioPct > 0 && audioPct < 100 || ChatImageHelper.isDownloadInProgress(cleanRawOriginalName) || ChatImageHelper.isDownloadInProgress(baseClean)));
        if (isDownloadingAudio && audioPct <= 0) {
            audioPct = 1;
        }

        if (!isMine && isReady && !hasFileDownloaded) {
            if (!ChatImageHelper.isDownloadInProgress(cleanRawOriginalName)) {
                ChatImageHelper.requestOriginalImage(activity, cleanRawOriginalName, fileDownloadTargetId, targetName);
                isDownloadingAudio = true;
                if (audioPct <= 0) audioPct = 1;
            }
        }

        // For own media, the rendering flag also counts as transferring. With no tracked
        // percentage, a rendering item shows a fixed 65% and any other transfer shows 1%.
        boolean isMineTransferringAudio = (isMine && (audioPct > 0 && audioPct < 100 || is_rendering || !isReady || ChatImageHelper.isDownloadInProgress(cleanRawOriginalName)));
        if (isMineTransferringAudio && audioPct <= 0) {
            audioPct = is_rendering ? 65 : 1;
        }

        if (is_video) {
            File vThFile = null;
            boolean hasLocalThumb = false;
            try {
                vThFile = ChatHistoryHelper.findThumbnailFileFast(activity, cleanRawOriginalName, baseClean);
                hasLocalThumb = (vThFile != null && vThFile.exists() && vThFile.length() > 0);
            } catch (Throwable ignored) {
                vThFile = null;
                hasLocalThumb = false;
            }
            boolean hasBase64Thumb = (thumbB64 != null && !thumbB64.trim().isEmpty());
            boolean hasAnyThumb = hasLocalThumb || hasBase64Thumb;

            // The video box is at most 150 dp wide, capped by the bubble width minus 32 dp of
            // padding, with height 1.55 times the width. For example, at density 2 with
            // maxBubbleWidth 600, the width is min(300, 536) = 300 and the height is 465.
            int vidWMax = (int)(150 * density);
            int paddingAdjustment = (int) (32 * density);
            vidWMax = Math.min(vidWMax, maxBubbleWidth - paddingAdjustment);
            int vidHMax = (int)(vidWMax * 1.55f); // Portrait aspect ratio
            
            if (holder.ivMedia != null) {
                holder.ivMedia.setVisibility(View.VISIBLE);
                
                ViewGroup.LayoutParams genericLp = holder.ivMedia.getLayoutParams();
                FrameLayout.LayoutParams params = (genericLp instanceof FrameLayout.LayoutParams) ? (FrameLayout.LayoutParams) genericLp : new FrameLayout.LayoutParams(vidWMax, vidHMax);
                params.width = vidWMax;
                params.height = vidHMax;
                params.gravity = Gravity.CENTER_HORIZONTAL;
                holder.ivMedia.setLayoutParams(params);

                if (hasAnyThumb) {
                    holder.ivMedia.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    try {
                        if (hasLocalThumb && vThFile != null) {
                            // The local thumbnail path is passed for both path arguments and is
                            // scaled to the portrait box.
                            ChatBubbleMediaBinder.loadBitmapAsync(holder.ivMedia, msgIdStr + "_" + cleanRawOriginalName, vThFile.getAbsolutePath(), vThFile.getAbsolutePath(), vidWMax, vidHMax, density);
                        } else {
                            // Base64 thumbnail
                            ChatBubbleMediaBinder.loadBase64ThumbnailDirect(holder.ivMedia, msgIdStr + "_" + cleanRawOriginalName, msgIdStr + "_" + cleanRawOriginalName, thumbB64);
                        }
                    } catch (Throwable ignored) {}
                } else {
                    android.graphics.drawable.GradientDrawable emptyVidPlaceholder = new android.graphics.drawable.GradientDrawable();
                    emptyVidPlaceholder.setShape(android.graphics.drawable.GradientDrawable.RECTANGLE);
                    emptyVidPlaceholder.setCornerRadius(8 * density);
                    emptyVidPlaceholder.setColor(Color.parseColor(isDark ? "#331E293B" : "#33CBD5E1"));
                    emptyVidPlaceholder.setStroke((int)(1.2f * density), Color.parseColor(isDark ? "#44FFFFFF" : "#44000000"));
                    holder.ivMedia.setImageDrawable(emptyVidPlaceholder);
                    holder.ivMedia.setScaleType(ImageView.ScaleType.FIT_CENTER);
                }
            }

            // The play glyph appears in the GIF label only once the video file itself is on disk.
            if (holder.tvGifTag != null) {
                if (hasFileDownloaded) {
                    holder.tvGifTag.setVisibility(View.VISIBLE);
                    holder.tvGifTag.setText("▶");
                    holder.tvGifTag.setTextSize(13f);
                    holder.tvGifTag.bringToFront();
                } else {
                    holder.tvGifTag.setVisibility(View.GONE);
                }
            }

            if (holder.tv != null) {
                holder.tv.setVisibility(View.VISIBLE);
                holder.tv.setMaxWidth(maxBubbleWidth);
                holder.tv.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL); // Align video status text left

                String displayCaptionVid = (forwardCaption != null && !forwardCaption.trim().isEmpty()) ? forwardCaption.trim() : caption.trim();
                String videoLabelTxt = is_video_chat ? "Video Chat" : "Video";
                if (isMine) {
                    CharSequence headerSpan;
                    // Own videos show "Preparing media..." while no thumbnail exists yet or while
                    // the payload still marks the video as rendering.
                    if (!hasAnyThumb || is_rendering) {
                        headerSpan = ChatTextHelper.fromHtmlSafe("<b>" + videoLabelTxt + "</b>" + sizeText + "<br/><font color='#0070F3'><i>Preparing media...</i></font><br/><small>" + truncatedName + "</small>");
                    } else {
                        headerSpan = ChatTextHelper.fromHtmlSafe("<b>" + videoLabelTxt + "</b>" + sizeText + "<br/><small>" + truncatedName + "</small>");
                    }
                    holder.tv.setText(buildTextWithFormattedCaption(headerSpan, displayCaptionVid));
                    holder.tv.setTextColor(myTextColor);
                } else {
                    CharSequence headerSpan;
                    // Peer videos follow the same order as peer images, but always include the
                    // video label and, outside the downloading state, the size text.
                    if (!isReady && !hasFileDownloaded) {
                        headerSpan = ChatTextHelper.fromHtmlSafe("<b>" + videoLabelTxt + "</b>" + sizeText + "<br/><font color='#0070F3'><i>Waiting for sender...</i></font><br/><small>" + truncatedName + "</small>");
                    } else if (isDownloadingAudio && !hasFileDownloaded) {
                        String labelText = formatDownloadLabelText(displaySize);
                        headerSpan = ChatTextHelper.fromHtmlSafe("<b>" + videoLabelTxt + "</b><br/><font color='#0070F3'><b>" + labelText + "</b></font><br/><small>" + truncatedName + "</small>");
                    } else {
                        headerSpan = ChatTextHelper.fromHtmlSafe("<b>" + videoLabelTxt + "</b>" + sizeText + "<br/><small>" + truncatedName + "</small>");
                    }
                    holder.tv.setText(buildTextWithFormattedCaption(headerSpan, displayCaptionVid));
                    holder.tv.setTextColor(peerTextColor);
                }
                holder.tv.setTextSize(16f);
            }
        } else {
            // Non-video media (audio)
            if (holder.ivMedia != null) {
                // Audio has no thumbnail, so a system play icon is shown in a 64 dp square
                // centered horizontally.
                holder.ivMedia.setVisibility(View.VISIBLE);
                holder.ivMedia.setImageResource(android.R.drawable.ic_media_play);
                holder.ivMedia.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                
                ViewGroup.LayoutParams genericLp = holder.ivMedia.getLayoutParams();
                FrameLayout.LayoutParams lpIv = (genericLp instanceof FrameLayout.LayoutParams) ? (FrameLayout.LayoutParams) genericLp : new FrameLayout.LayoutParams((int)(64 * density), (int)(64 * density));
                lpIv.width = (int)(64 * density);
                lpIv.height = (int)(64 * density);
                lpIv.gravity = Gravity.CENTER_HORIZONTAL;
                holder.ivMedia.setLayoutParams(lpIv);
            }
            if (holder.tv != null) {
                holder.tv.setVisibility(View.VISIBLE);
                holder.tv.setMaxWidth(maxBubbleWidth);
                holder.tv.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL); // Align audio text left

                String displayCaptionAud = (forwardCaption != null && !forwardCaption.trim().isEmpty()) ? forwardCaption.trim() : caption.trim();
                // Only a peer audio file that is downloading and not on disk shows the download
                // label. Every other case shows the size and name.
                if (!isMine && isDownloadingAudio && !hasFileDownloaded) {
                    String labelText = formatDownloadLabelText(displaySize);
                    CharSequence headerSpan = ChatTextHelper.fromHtmlSafe("<b>Audio</b><br/><font color='#0070F3'><b>" + labelText + "</b></font><br/><small>" + truncatedName + "</small>");
                    holder.tv.setText(buildTextWithFormattedCaption(headerSpan, displayCaptionAud));
                } else {
                    CharSequence headerSpan = ChatTextHelper.fromHtmlSafe("<b>Audio</b>" + sizeText + "<br/><small>" + truncatedName + "</small>");
                    holder.tv.setText(buildTextWithFormattedCaption(headerSpan, displayCaptionAud));
                }
                holder.tv.setTextSize(16f);
                holder.tv.setTextColor(isMine ? myTextColor : peerTextColor);
            }
        }

        // Media uses the preparing color, and the ring appears only below 100%. This happens after
        // the text is set, so the overlay reflects the final state.
        if (holder.layoutProgress != null) {
            if (isMine && isMineTransferringAudio && audioPct < 100) {
                applyCenteredCircularProgress(holder, audioPct, COLOR_PREPARING_BLUE, density);
            } else if (!isMine && isDownloadingAudio && !hasFileDownloaded && audioPct < 100) {
                applyCenteredCircularProgress(holder, audioPct, COLOR_PREPARING_BLUE, density);
            } else {
                holder.layoutProgress.setVisibility(View.GONE);
            }
        }

        // DISABLE ANY CLICK LISTENERS on loaded media elements
        if (holder.ivMedia != null) {
            holder.ivMedia.setClickable(false);
            holder.ivMedia.setFocusable(false);
            holder.ivMedia.setOnClickListener(null);
        }
        if (holder.mediaFrame != null) {
            holder.mediaFrame.setClickable(false);
            holder.mediaFrame.setFocusable(false);
            holder.mediaFrame.setOnClickListener(null);
        }
    }

    /**
     * Binds a voice note. It parses "[JSON_VOICE]:" payloads, finds the file without the image
     * binders' size thresholds, requests peer notes that are missing from disk, and shows a
     * microphone icon with the header text and progress ring. Unlike the image and media paths, it
     * has no readiness flag, so a missing peer note is requested on every bind unless a download
     * is already in progress.
     */
    public static void bindVoiceMessage(ChatActivity activity, ChatHistoryAdapter.ChatViewHolder holder, HashMap<String, String> m,
                                        String finalCleanPayload, String forwardCaption,
                                        String msgIdStr,
                                        boolean isMine, int maxBubbleWidth, int myTextColor,
                                        int peerTextColor, boolean isDark, float density) {
        if (holder == null) return;
        if (holder.tvGifTag != null) holder.tvGifTag.setVisibility(View.GONE);

        View oldAnimView = holder.mediaFrame.findViewWithTag("gif_anim_view");
        if (oldAnimView != null) {
            holder.mediaFrame.removeView(oldAnimView);
        }

        String clean = finalCleanPayload;
        String original_name = clean;
        long file_size = 0L;
        String caption = "";

        if (clean != null && clean.startsWith("[JSON_VOICE]:")) {
            try {
                String jsonStr = clean.substring("[JSON_VOICE]:".length());
                // Payloads longer than 200,000 characters are not parsed into a JSONObject. Only
                // the name, size and caption are pulled out with ChatHistoryHelper's field
                // extractors, and a missing name falls back to the whole payload.
                if (jsonStr.length() > 200000) {
                    String extractedName = ChatHistoryHelper.extractJsonStringField(jsonStr, "original_name");
                    original_name = (extractedName != null && !extractedName.isEmpty()) ? extractedName : clean;
                    file_size = ChatHistoryHelper.extractJsonLongField(jsonStr, "file_size");
                    String extCaption = ChatHistoryHelper.extractJsonStringField(jsonStr, "caption");
                    caption = (extCaption != null) ? extCaption : "";
                } else {
                    org.json.JSONObject obj = new org.json.JSONObject(jsonStr);
                    original_name = obj.optString("original_name", clean);
                    file_size = obj.optLong("file_size", 0L);
                    caption = obj.optString("caption", "");
                }
            } catch (Throwable ignored) {}
        }

        String truncatedName = ChatHistoryHelper.formatTruncatedFileName(original_name);
        String sizeText = "";
        if (file_size > 0) {
            // Voice sizes are always in whole kilobytes: 30,720 bytes gives " (30 KB)", and
            // anything under 1,024 bytes gives " (0 KB)".
            sizeText = String.format(Locale.US, " (%d KB)", file_size / 1024L);
        }

        String cleanTrackingName = ChatImageHelper.getCleanFileName(original_name);
        File voiceFile = ChatFileStorageHelper.findInIncomingDirs(cleanTrackingName);
        // Any non-empty file counts as downloaded here. There is no prefix-stripped lookup, so
        // attachment_path is the only fallback.
        if (voiceFile == null || !voiceFile.exists() || voiceFile.length() == 0) {
            String attachPath = m.get("attachment_path");
            if (attachPath != null && !attachPath.isEmpty()) {
                File fAttach = new File(attachPath);
                if (fAttach.exists() && fAttach.length() > 0) {
                    voiceFile = fAttach;
                }
            }
        }
        boolean hasVoiceDownloaded = (voiceFile != null && voiceFile.exists() && voiceFile.length() > 0);

        int vPct = 0;
        Integer activePctVoice = ChatActivity.activeImageDownloads.get(cleanTrackingName);
        if (activePctVoice != null) {
            vPct = activePctVoice;
        }

        // Downloading state depends only on the percentage and the in-progress check under the
        // cleaned name. Voice notes have no is_ready field.
        boolean isDownloadingVoice = (!isMine && !hasVoiceDownloaded && (vPct > 0 && vPct < 100 || ChatImageHelper.isDownloadInProgress(cleanTrackingName)));

        if (!isMine && !hasVoiceDownloaded) {
            if (!ChatImageHelper.isDownloadInProgress(cleanTrackingName)) {
                // The download target is the message's sender_id, and the literal "Peer" is passed
                // as the name.
                ChatImageHelper.requestOriginalImage(activity, cleanTrackingName, m.get("sender_id"), "Peer");
                isDownloadingVoice = true;
                if (vPct <= 0) vPct = 1;
            }
        }

        boolean isMineTransferringVoice = (isMine && (vPct > 0 && vPct < 100 || ChatImageHelper.isDownloadInProgress(cleanTrackingName)));
        if (isMineTransferringVoice && vPct <= 0) vPct = 1;

        if (holder.ivMedia != null) {
            holder.ivMedia.setVisibility(View.VISIBLE);
            // Looks up the drawable by name at runtime. A result of 0 means it does not exist in
            // this package, and the drawn icon is used instead.
            int micResId = activity.getResources().getIdentifier("ic_mic_vec", "drawable", activity.getPackageName());
            if (micResId != 0) {
                holder.ivMedia.setImageResource(micResId);
            } else {
                // Fallback: draw a simple microphone icon
                android.graphics.drawable.Drawable micDrawable = new android.graphics.drawable.Drawable() {
                    // Draws a microphone scaled to the bounds width w, around the bounds center,
                    // in a theme-dependent color. The parts are a filled rounded body, a U-shaped
                    // stand arc, a vertical stem and a horizontal base line. The stroke width
                    // follows screen density.
                    @Override
                    public void draw(android.graphics.Canvas canvas) {
                        android.graphics.Paint p = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
                        p.setColor(isDark ? Color.WHITE : Color.parseColor("#4B5563"));
                        android.graphics.Rect b = getBounds();
                        float cx = b.exactCenterX();
                        float cy = b.exactCenterY();
                        float w = b.width();
                        
                        p.setStyle(android.graphics.Paint.Style.FILL);
                        // The body is 0.24w wide and 0.30w tall, and sits mostly above the center
                        // (from −0.25w to +0.05w), with corners rounded by 0.12w.
                        android.graphics.RectF micBody = new android.graphics.RectF(cx - 0.12f * w, cy - 0.25f * w, cx + 0.12f * w, cy + 0.05f * w);
                        canvas.drawRoundRect(micBody, 0.12f * w, 0.12f * w, p);
                        
                        p.setStyle(android.graphics.Paint.Style.STROKE);
                        p.setStrokeWidth(2.5f * density);
                        p.setStrokeCap(android.graphics.Paint.Cap.ROUND);
                        
                        android.graphics.RectF standU = new android.graphics.RectF(cx - 0.22f * w, cy - 0.08f * w, cx + 0.22f * w, cy + 0.15f * w);
                        // Android measures angles clockwise from the 3 o'clock position, so a
                        // sweep from 0° to 180° traces the lower half of the oval and forms the U
                        // under the body.
                        canvas.drawArc(standU, 0f, 180f, false, p);
                        
                        // The stem runs from the bottom of the arc, at +0.15w, down to +0.30w. The
                        // base is a 0.30w-wide line across its foot.
                        canvas.drawLine(cx, cy + 0.15f * w, cx, cy + 0.30f * w, p);
                        canvas.drawLine(cx - 0.15f * w, cy + 0.30f * w, cx + 0.15f * w, cy + 0.30f * w, p);
                    }
                    // Alpha and color filters are ignored; the icon always draws with its own
                    // paint color. Opacity is reported as translucent because the bounds are only
                    // partly covered.
                    @Override public void setAlpha(int alpha) {}
                    @Override public void setColorFilter(android.graphics.ColorFilter cf) {}
                    @Override public int getOpacity() { return android.graphics.PixelFormat.TRANSLUCENT; }
                };
                holder.ivMedia.setImageDrawable(micDrawable);
            }
            holder.ivMedia.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            
            ViewGroup.LayoutParams genericLp = holder.ivMedia.getLayoutParams();
            // Voice and document icons use a 52 dp square, smaller than the 64 dp audio icon.
            FrameLayout.LayoutParams lpIv = (genericLp instanceof FrameLayout.LayoutParams) ? (FrameLayout.LayoutParams) genericLp : new FrameLayout.LayoutParams((int)(52 * density), (int)(52 * density));
            lpIv.width = (int)(52 * density);
            lpIv.height = (int)(52 * density);
            lpIv.gravity = Gravity.CENTER_HORIZONTAL;
            holder.ivMedia.setLayoutParams(lpIv);
        }

        if (holder.tv != null) {
            holder.tv.setVisibility(View.VISIBLE);
            holder.tv.setMaxWidth(maxBubbleWidth);
            holder.tv.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL); // Align text left

            String displayCaptionVoice = (forwardCaption != null && !forwardCaption.trim().isEmpty()) ? forwardCaption.trim() : caption.trim();
            // As with audio, only a peer note that is downloading and not on disk shows the
            // download label, sized from file_size.
            if (!isMine && isDownloadingVoice && !hasVoiceDownloaded) {
                String labelText = formatDownloadLabelText(file_size);
                CharSequence headerSpan = ChatTextHelper.fromHtmlSafe("<b>Voice Message</b><br/><font color='#0070F3'><b>" + labelText + "</b></font><br/><small>" + truncatedName + "</small>");
                holder.tv.setText(buildTextWithFormattedCaption(headerSpan, displayCaptionVoice));
            } else {
                CharSequence headerSpan = ChatTextHelper.fromHtmlSafe("<b>Voice Message</b>" + sizeText + "<br/><small>" + truncatedName + "</small>");
                holder.tv.setText(buildTextWithFormattedCaption(headerSpan, displayCaptionVoice));
            }
            holder.tv.setTextSize(16f);
            holder.tv.setTextColor(isMine ? myTextColor : peerTextColor);
        }

        // A peer ring needs only the downloading flag and a percentage below 100. It does not also
        // check whether the file is on disk.
        if (holder.layoutProgress != null) {
            if (isMine && isMineTransferringVoice && vPct < 100) {
                applyCenteredCircularProgress(holder, vPct, COLOR_PREPARING_BLUE, density);
            } else if (!isMine && isDownloadingVoice && vPct < 100) {
                applyCenteredCircularProgress(holder, vPct, COLOR_PREPARING_BLUE, density);
            } else {
                holder.layoutProgress.setVisibility(View.GONE);
            }
        }

        if (holder.ivMedia != null) {
            holder.ivMedia.setClickable(false);
            holder.ivMedia.setFocusable(false);
            holder.ivMedia.setOnClickListener(null);
        }
        if (holder.mediaFrame != null) {
            holder.mediaFrame.setClickable(false);
            holder.mediaFrame.setFocusable(false);
            holder.mediaFrame.setOnClickListener(null);
        }
    }

    /**
     * Binds a document message. It parses "[JSON_DOC]:" payloads, shortens generated names for
     * display, finds the file using the same rules as voice notes, requests peer documents that
     * are missing from disk, and shows a document icon with the header text and progress ring.
     */
    public static void bindDocumentMessage(ChatActivity activity, ChatHistoryAdapter.ChatViewHolder holder, HashMap<String, String> m,
                                        String finalCleanPayload, String forwardCaption,
                                        String msgIdStr,
                                        boolean isMine, int maxBubbleWidth, int myTextColor,
                                        int peerTextColor, boolean isDark, float density) {
        if (holder == null) return;
        if (holder.tvGifTag != null) holder.tvGifTag.setVisibility(View.GONE);

        View oldAnimView = holder.mediaFrame.findViewWithTag("gif_anim_view");
        if (oldAnimView != null) {
            holder.mediaFrame.removeView(oldAnimView);
        }

        String clean = finalCleanPayload;
        String original_name = clean;
        long file_size = 0L;
        String caption = "";

        if (clean != null && clean.startsWith("[JSON_DOC]:")) {
            try {
                org.json.JSONObject obj = new org.json.JSONObject(clean.substring("[JSON_DOC]:".length()));
                original_name = obj.optString("original_name", clean);
                file_size = obj.optLong("file_size", 0L);
                caption = obj.optString("caption", "");
            } catch (Exception ignored) {}
        }

        // The shortened name is used only for the visible label. File lookup, progress and the
        // download request all use the full original name.
        String displayDocName = original_name;
        if (original_name != null && original_name.startsWith("EvdeDex_Doc_")) {
            // Split with a limit of 4 so underscores after the third field stay in the name:
            // "EvdeDex_Doc_123_report_final.pdf" gives {"EvdeDex", "Doc", "123",
            // "report_final.pdf"} and shows "report_final.pdf". With fewer than four parts the
            // full name is kept.
            String[] parts = original_name.split("_", 4);
            if (parts.length >= 4) displayDocName = parts[3];
        }

        String truncatedName = ChatHistoryHelper.formatTruncatedFileName(displayDocName);
        String sizeText = "";
        // Same MB/KB rule as the other binders. For example, 5,242,880 bytes gives " (5.0 MB)" and
        // 20,480 bytes gives " (20 KB)".
        if (file_size > 0) {
            double sizeMb = file_size / (1024.0 * 1024.0);
            if (sizeMb >= 0.1) {
                sizeText = String.format(Locale.US, " (%.1f MB)", sizeMb);
            } else {
                sizeText = String.format(Locale.US, " (%d KB)", file_size / 1024L);
            }
        }

        String cleanTrackingName = ChatImageHelper.getCleanFileName(original_name);
        File docFile = ChatFileStorageHelper.findInIncomingDirs(cleanTrackingName);
        // Only the cleaned name and attachment_path are tried; any non-empty file counts as
        // present.
        if (docFile == null || !docFile.exists() || docFile.length() == 0) {
            String attachPath = m.get("attachment_path");
            if (attachPath != null && !attachPath.isEmpty()) {
                File fAttach = new File(attachPath);
                if (fAttach.exists() && fAttach.length() > 0) {
                    docFile = fAttach;
                }
            }
        }
        boolean hasDocDownloaded = (docFile != null && docFile.exists() && docFile.length() > 0);

        int dPct = 0;
        Integer activePctDoc = ChatActivity.activeImageDownloads.get(cleanTrackingName);
        if (activePctDoc != null) {
            dPct = activePctDoc;
        }

        boolean isDownloadingDoc = (!isMine && !hasDocDownloaded && (dPct > 0 && dPct < 100 || ChatImageHelper.isDownloadInProgress(cleanTrackingName)));

        if (!isMine && !hasDocDownloaded) {
            if (!ChatImageHelper.isDownloadInProgress(cleanTrackingName)) {
                // As with voice notes, there is no readiness flag, so every bind of a missing peer
                // document requests it unless it is already in progress under the cleaned name.
                ChatImageHelper.requestOriginalImage(activity, cleanTrackingName, m.get("sender_id"), "Peer");
                isDownloadingDoc = true;
                if (dPct <= 0) dPct = 1;
            }
        }

        boolean isMineTransferringDoc = (isMine && (dPct > 0 && dPct < 100 || ChatImageHelper.isDownloadInProgress(cleanTrackingName)));
        if (isMineTransferringDoc && dPct <= 0) dPct = 1;

        if (holder.ivMedia != null) {
            holder.ivMedia.setVisibility(View.VISIBLE);
            // Uses the package's own document drawable when it exists, otherwise a system icon.
            int docResId = activity.getResources().getIdentifier("ic_doc_vec", "drawable", activity.getPackageName());
            if (docResId != 0) {
                holder.ivMedia.setImageResource(docResId);
            } else {
                holder.ivMedia.setImageResource(android.R.drawable.ic_menu_save);
            }
            holder.ivMedia.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            
            ViewGroup.LayoutParams genericLp = holder.ivMedia.getLayoutParams();
            FrameLayout.LayoutParams lpIv = (genericLp instanceof FrameLayout.LayoutParams) ? (FrameLayout.LayoutParams) genericLp : new FrameLayout.LayoutParams((int)(52 * density), (int)(52 * density));
            lpIv.width = (int)(52 * density);
            lpIv.height = (int)(52 * density);
            lpIv.gravity = Gravity.CENTER_HORIZONTAL;
            holder.ivMedia.setLayoutParams(lpIv);
        }

        if (holder.tv != null) {
            holder.tv.setVisibility(View.VISIBLE);
            holder.tv.setMaxWidth(maxBubbleWidth);
            holder.tv.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL); // Left positioned text

            String displayCaptionDoc = (forwardCaption != null && !forwardCaption.trim().isEmpty()) ? forwardCaption.trim() : caption.trim();
            // A peer document that is downloading and not on disk shows the download label.
            // Everything else shows the size and shortened name.
            if (!isMine && isDownloadingDoc && !hasDocDownloaded) {
                String labelText = formatDownloadLabelText(file_size);
                CharSequence headerSpan = ChatTextHelper.fromHtmlSafe("<b>Document</b><br/><font color='#0070F3'><b>" + labelText + "</b></font><br/><small>" + truncatedName + "</small>");
                holder.tv.setText(buildTextWithFormattedCaption(headerSpan, displayCaptionDoc));
            } else {
                CharSequence headerSpan = ChatTextHelper.fromHtmlSafe("<b>Document</b>" + sizeText + "<br/><small>" + truncatedName + "</small>");
                holder.tv.setText(buildTextWithFormattedCaption(headerSpan, displayCaptionDoc));
            }
            holder.tv.setTextSize(16f);
            holder.tv.setTextColor(isMine ? myTextColor : peerTextColor);
        }

        if (holder.layoutProgress != null) {
            if (isMine && isMineTransferringDoc && dPct < 100) {
                applyCenteredCircularProgress(holder, dPct, COLOR_PREPARING_BLUE, density);
            } else if (!isMine && isDownloadingDoc && dPct < 100) {
                applyCenteredCircularProgress(holder, dPct, COLOR_PREPARING_BLUE, density);
            } else {
                holder.layoutProgress.setVisibility(View.GONE);
            }
        }

        if (holder.ivMedia != null) {
            holder.ivMedia.setClickable(false);
            holder.ivMedia.setFocusable(false);
            holder.ivMedia.setOnClickListener(null);
        }
        if (holder.mediaFrame != null) {
            holder.mediaFrame.setClickable(false);
            holder.mediaFrame.setFocusable(false);
            holder.mediaFrame.setOnClickListener(null);
        }
    }

    /**
     * Adds the caption below the header. A null or blank caption returns the header object
     * unchanged. Otherwise the header is followed by a blank line and then the trimmed caption,
     * parsed as HTML by ChatTextHelper. A null or empty header gives the caption alone, with no
     * leading blank line.
     */
    private static CharSequence buildTextWithFormattedCaption(CharSequence headerText, String captionRaw) {
        if (captionRaw == null || captionRaw.trim().isEmpty()) {
            return headerText;
        }
        android.text.SpannableStringBuilder ssb = new android.text.SpannableStringBuilder();
        if (headerText != null && headerText.length() > 0) {
            ssb.append(headerText);
            ssb.append("\n\n");
        }
        android.text.Spanned formattedCaption = ChatTextHelper.fromHtmlSafe(captionRaw.trim());
        ssb.append(formattedCaption);
        return ssb;
    }
}
