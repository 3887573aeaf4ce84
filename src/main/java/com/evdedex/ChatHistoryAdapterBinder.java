/*
 * Binds the pieces of one chat-history row onto a ChatHistoryAdapter.ChatViewHolder. It handles
 * day separators, the group sender name and avatar ring, the action-tag line, reply quotes, poke
 * and deleted placeholders, reaction thumbnails, typed media dispatch with an auto-destroy
 * countdown, and text bodies with contact cards, emoji sizing and link previews. All methods are
 * static and keep no state of their own. Per-row state lives in the holder, such as boundLinkUrl,
 * which lets late link-preview callbacks detect that the holder was rebound. Several binders hide
 * views that others show (tag line, reply quote, status badge), so the order in which the caller
 * invokes them decides what stays visible.
 */
package com.evdedex;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Stateless holder of static bind helpers; every method takes the holder and the values it needs
 * as arguments.
 */
public class ChatHistoryAdapterBinder {

    /**
     * Shows the day separator only on the first row or when this row's local day key differs from
     * the previous row's. The comparison uses ChatHistoryHelper.formatLocalDayKey rather than raw
     * timestamps, so two messages minutes apart on the same local day share one header. It assumes
     * localList is the list that backs adapter positions, so pos - 1 addresses the row displayed
     * directly above.
     */
    public static void bindDailyHeader(ChatHistoryAdapter.ChatViewHolder holder, int pos, ArrayList<HashMap<String, String>> localList, HashMap<String, String> currentMsg, boolean isDark) {
        // Returning early leaves the header's visibility untouched, so a recycled holder keeps
        // whatever state its previous binding set.
        if (holder == null || holder.layoutDailyHeader == null || holder.tvDailyHeaderText == null) return;
        
        String createdAtRaw = currentMsg.get("created_at");
        // A missing or blank timestamp cannot be placed on a day, so the header is hidden rather
        // than shown with an empty label.
        if (createdAtRaw == null || createdAtRaw.trim().isEmpty()) {
            holder.layoutDailyHeader.setVisibility(View.GONE);
            return;
        }

        String currentMsgDate = ChatHistoryHelper.formatLocalDayKey(createdAtRaw);
        boolean showHeader = false;
        
        // When pos - 1 falls outside localList or the previous entry is null, showHeader stays
        // false and the header is hidden.
        if (pos == 0) {
            showHeader = true;
        } else if ((pos - 1) < localList.size()) {
            HashMap<String, String> mPrev = localList.get(pos - 1);
            if (mPrev != null) {
                String prevCreatedAt = mPrev.get("created_at");
                String prevMsgDate = ChatHistoryHelper.formatLocalDayKey(prevCreatedAt);
                if (!currentMsgDate.equals(prevMsgDate)) {
                    showHeader = true;
                }
            }
        }

        if (showHeader) {
            holder.layoutDailyHeader.setVisibility(View.VISIBLE);
            holder.tvDailyHeaderText.setText(ChatHistoryHelper.formatDailyHeaderDate(createdAtRaw));

            // The same theme color becomes the text color and the background of every sibling of
            // the header text inside its parent. Siblings are painted as solid fills while the
            // text view itself stays transparent.
            int colorHeader = isDark ? Color.WHITE : Color.parseColor("#0F172A");
            View parentOfDaily = (View) holder.tvDailyHeaderText.getParent();
            if (parentOfDaily instanceof ViewGroup) {
                ViewGroup vgHeader = (ViewGroup) parentOfDaily;
                // Every child except the text view is filled, so one or more decorative sibling
                // views take the theme color regardless of how many there are.
                for (int c = 0; c < vgHeader.getChildCount(); c++) {
                    View child = vgHeader.getChildAt(c);
                    if (child != holder.tvDailyHeaderText) {
                        child.setBackgroundColor(colorHeader);
                    }
                }
            }
            holder.tvDailyHeaderText.setTextColor(colorHeader);
            holder.tvDailyHeaderText.setBackgroundColor(Color.TRANSPARENT);
        } else {
            holder.layoutDailyHeader.setVisibility(View.GONE);
        }
    }

    /**
     * Shows sender info only for incoming messages in a group chat with a known senderId; own
     * messages, one-to-one chats and null ids hide the whole block. The avatar comes from the
     * circular-avatar cache keyed by the normalized id, or from a placeholder plus a background
     * download. The ring color is picked in fixed priority: admin first, then typing, then online
     * status equal to 1, otherwise a neutral color.
     */
    public static void bindGroupSenderInfo(ChatActivity activity, ChatHistoryAdapter.ChatViewHolder holder, boolean isGroupChat, boolean isMine, String senderId, String senderDisplayName, boolean isSenderAdmin, float density) {
        if (holder == null || holder.layoutGroupSenderInfo == null) return;
        if (!isMine && isGroupChat && senderId != null) {
            holder.layoutGroupSenderInfo.setVisibility(View.VISIBLE);
            if (holder.tvGroupSenderName != null) {
                String formattedName = formatGroupMemberName(senderDisplayName);
                holder.tvGroupSenderName.setText(formattedName);
                // Admin senders get the same color that the avatar ring uses for admins below, so
                // name and ring match.
                holder.tvGroupSenderName.setTextColor(isSenderAdmin ? Color.parseColor("#EF4444") : Color.parseColor("#0070F3"));
            }
            if (holder.ivGroupSenderAvatar != null) {
                // The id is normalized once, then used for both the on-disk file name and the
                // cache key, so both lookups refer to the same avatar.
                String rawIdClean = SecurityHelper.getRawStaticUUID(senderId).toLowerCase().trim();
                File destFile = new File(activity.getFilesDir(), "avatar_" + rawIdClean + ".jpg");
                Bitmap cachedAvatar = UIManager.getCachedCircularAvatar("avatar_" + rawIdClean, destFile);
                if (cachedAvatar != null) {
                    holder.ivGroupSenderAvatar.setImageBitmap(cachedAvatar);
                } else {
                    // The placeholder is set before the download starts so a recycled holder never
                    // shows the previous sender's avatar while the new one loads.
                    holder.ivGroupSenderAvatar.setImageResource(android.R.drawable.sym_def_app_icon);
                    AppPanels.downloadAvatar(activity, senderId, holder.ivGroupSenderAvatar);
                }
                // Only a status value of exactly 1 counts as online; any other value falls through
                // to the neutral ring color.
                int isOnline = AppPanels.getPeerOnlineStatus(senderId);
                int colorVal;
                if (isSenderAdmin) {
                    colorVal = Color.parseColor("#EF4444");
                } else if (Boolean.TRUE.equals(activity.isGroupMemberTyping(senderId))) {
                    colorVal = Color.parseColor("#FFD600");
                } else if (isOnline == 1) {
                    colorVal = Color.parseColor("#0070F3");
                } else {
                    colorVal = Color.parseColor("#4B5563");
                }
                holder.ivGroupSenderAvatar.setBackground(ThemeHelper.getDynamicGlowingBorder(activity, colorVal));
                // The padding leaves room for the ring background to show around the image; at
                // density 3.0 it is (int) 7.5 = 7 px on each side.
                int padAvatar = (int)(2.5f * density);
                holder.ivGroupSenderAvatar.setPadding(padAvatar, padAvatar, padAvatar, padAvatar);
            }
        } else {
            holder.layoutGroupSenderInfo.setVisibility(View.GONE);
        }
    }

    /**
     * Returns "Group Member" for null. A trimmed name longer than 15 characters keeps its first 12
     * characters plus "...", so the result is at most 15 characters. A 20-character name becomes
     * 12 characters followed by "...", while a 14-character name is kept whole.
     */
    private static String formatGroupMemberName(String name) {
        if (name == null) return "Group Member";
        String clean = name.trim();
        if (clean.length() > 15) {
            return clean.substring(0, 12) + "...";
        }
        return clean;
    }

    /**
     * Builds the auto-destroy label used under message bodies. Because textVal already starts with
     * a space, the string begins with three spaces, and the first one is replaced visually by the
     * icon. The minute count is secondsLeft / 60 floored with a minimum of 1: 59 s shows "(1m)"
     * and 150 s shows "(2m)". Zero or negative seconds produce the expired wording and color
     * instead.
     */
    private static CharSequence getAutoDestroyLabel(Context ctx, int secondsLeft, float density) {
        boolean isExpired = (secondsLeft <= 0);
        int iconColor = Color.parseColor(isExpired ? "#EF4444" : "#0070F3");
        String textVal = isExpired ? " Auto Destroyed" : " Auto Destroy (" + Math.max(1, secondsLeft / 60) + "m)";
        
        android.text.SpannableString ss = new android.text.SpannableString("  " + textVal);
        android.graphics.drawable.Drawable icon = MediaEditingIcons.getAutoDestroyVectorDrawable(ctx, iconColor);
        
        if (icon != null) {
            int iconSize = (int)(14 * density);
            // The icon is sized to 14 dp at the given density; at density 2.0 that is 28 px
            // square.
            icon.setBounds(0, 0, iconSize, iconSize);
            android.text.style.ImageSpan imgSpan = new android.text.style.ImageSpan(icon, android.text.style.ImageSpan.ALIGN_BOTTOM);
            // The image span covers only index 0, so that one space is drawn as the icon while the
            // remaining spaces separate it from the text.
            ss.setSpan(imgSpan, 0, 1, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // The color and 85% size spans start at index 1, so they apply to the text after the icon
        // slot and leave the icon's own size alone.
        ss.setSpan(new android.text.style.ForegroundColorSpan(iconColor), 1, ss.length(), android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new android.text.style.RelativeSizeSpan(0.85f), 1, ss.length(), android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return ss;
    }

    /**
     * Builds the single tag line above a message by joining labels with " • " in fixed order:
     * auto-destroy, broadcast, forward, reply, edit, muse reaction. Forward, reply and edit switch
     * wording on isMine, so an own message with reply and edit tags shows "Replied • Edited" and
     * an incoming one shows "Replying • Editing". The line is hidden when no label applies or the
     * message is a poke, deleted or tampered.
     */
    public static void bindActionTag(ChatHistoryAdapter.ChatViewHolder holder, boolean hasBroadcastTag, boolean hasForwardTag, boolean hasReplyTag, boolean hasEditTag, boolean hasAutoDestroyTag, int autoDestroySec, String createdAt, String readAt, boolean isMuseReaction, boolean isPoke, boolean isDeletedMessage, boolean isTamperedMessage, boolean isMine, boolean isDark) {
        if (holder == null || holder.tvChatActionTag == null) return;
        StringBuilder actionTagBuilder = new StringBuilder();
        boolean isAutoDestroyExpiredForSender = false;
        boolean addAutoDestroyIcon = false;
        int autoDestroyIconColor = Color.parseColor("#0070F3");

        // Expiry is measured from readAt when it parses to a positive time, otherwise from
        // createdAt. For example, with autoDestroySec 300 and a reference time T, the tag reads
        // "Auto Destroyed" from T + 300 s onward. If neither timestamp parses, the message never
        // counts as expired here. The countdown text shows the configured duration in minutes, not
        // the time remaining.
        if (hasAutoDestroyTag && autoDestroySec > 0) {
            long now = System.currentTimeMillis();
            long referenceTimeMs = 0;
            if (readAt != null && !readAt.trim().isEmpty()) {
                referenceTimeMs = parseTimestampToEpochMs(readAt);
            }
            if (referenceTimeMs <= 0 && createdAt != null && !createdAt.trim().isEmpty()) {
                referenceTimeMs = parseTimestampToEpochMs(createdAt);
            }
            if (referenceTimeMs > 0) {
                // Multiplying by 1000L keeps the arithmetic in long, so large second counts cannot
                // overflow int.
                long expireThreshold = referenceTimeMs + (autoDestroySec * 1000L);
                if (now >= expireThreshold) {
                    isAutoDestroyExpiredForSender = true;
                }
            }
            addAutoDestroyIcon = true;
            if (isAutoDestroyExpiredForSender) {
                actionTagBuilder.append("Auto Destroyed");
                autoDestroyIconColor = Color.parseColor("#EF4444");
            } else {
                int minutes = Math.max(1, autoDestroySec / 60);
                actionTagBuilder.append("Auto Destroy (").append(minutes).append("m)");
                autoDestroyIconColor = Color.parseColor("#0070F3");
            }
        } else if (hasAutoDestroyTag) {
            addAutoDestroyIcon = true;
            actionTagBuilder.append("Auto Destroy");
            autoDestroyIconColor = Color.parseColor("#0070F3");
        }
        if (hasBroadcastTag) {
            if (actionTagBuilder.length() > 0) actionTagBuilder.append(" \u2022 ");
            actionTagBuilder.append("Broadcast");
        }
        if (hasForwardTag) {
            if (actionTagBuilder.length() > 0) actionTagBuilder.append(" \u2022 ");
            actionTagBuilder.append(isMine ? "Forwarded" : "Forwarding");
        }
        if (hasReplyTag) {
            if (actionTagBuilder.length() > 0) actionTagBuilder.append(" \u2022 ");
            actionTagBuilder.append(isMine ? "Replied" : "Replying");
        }
        if (hasEditTag) {
            if (actionTagBuilder.length() > 0) actionTagBuilder.append(" \u2022 ");
            actionTagBuilder.append(isMine ? "Edited" : "Editing");
        }
        if (isMuseReaction) {
            if (actionTagBuilder.length() > 0) actionTagBuilder.append(" \u2022 ");
            actionTagBuilder.append("Muse Reaction");
        }
        if (actionTagBuilder.length() > 0 && !isPoke && !isDeletedMessage && !isTamperedMessage) {
            holder.tvChatActionTag.setVisibility(View.VISIBLE);
            android.text.SpannableStringBuilder ssb = new android.text.SpannableStringBuilder();
            // Two leading spaces reserve index 0 for the icon span, as in getAutoDestroyLabel.
            // Here the icon is 12 dp and baseline-aligned, so it sits with the smaller tag text.
            if (addAutoDestroyIcon) ssb.append("  ");
            ssb.append(actionTagBuilder.toString());
            if (addAutoDestroyIcon) {
                Context ctx = holder.tvChatActionTag.getContext();
                float d = ctx.getResources().getDisplayMetrics().density;
                // The icon tint follows the expiry state chosen above, separately from the text
                // color set below.
                android.graphics.drawable.Drawable icon = MediaEditingIcons.getAutoDestroyVectorDrawable(ctx, autoDestroyIconColor);
                if (icon != null) {
                    int iconSize = (int)(12 * d);
                    icon.setBounds(0, 0, iconSize, iconSize);
                    android.text.style.ImageSpan imgSpan = new android.text.style.ImageSpan(icon, android.text.style.ImageSpan.ALIGN_BASELINE);
                    ssb.setSpan(imgSpan, 0, 1, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            holder.tvChatActionTag.setText(ssb);
            // The whole tag line takes the expired color only when an auto-destroy tag has
            // expired; otherwise it uses the theme accent, even when other labels share the line.
            if (hasAutoDestroyTag && isAutoDestroyExpiredForSender) {
                holder.tvChatActionTag.setTextColor(Color.parseColor("#EF4444"));
            } else {
                holder.tvChatActionTag.setTextColor(Color.parseColor(isDark ? "#38BDF8" : "#0284C7"));
            }
        } else {
            holder.tvChatActionTag.setVisibility(View.GONE);
        }
    }

    /**
     * Converts a timestamp string to epoch milliseconds, returning 0 for empty or unparseable
     * input so callers can treat any value of 0 or below as unknown. A string of 10 to 13 digits
     * is read as an epoch: exactly 10 digits is taken as seconds and multiplied by 1000, while 11
     * to 13 digits are taken as milliseconds. Anything else is parsed as "yyyy-MM-dd HH:mm:ss" in
     * UTC, with a ".SSS" fraction when the string contains a dot.
     */
    private static long parseTimestampToEpochMs(String dateStr) {
        if (dateStr == null || dateStr.trim().isEmpty()) return 0;
        String clean = dateStr.trim();
        if (clean.matches("^[0-9]{10,13}$")) {
            try {
                long epoch = Long.parseLong(clean);
                // For example, a 10-digit value n yields n * 1000, while a 13-digit value is
                // returned unchanged.
                return (clean.length() == 10) ? epoch * 1000L : epoch;
            } catch (Exception e) {}
        }
        try {
            // Any dot at all selects the millisecond pattern. A new SimpleDateFormat is built per
            // call because that class is not thread-safe and must not be shared.
            if (clean.contains(".")) {
                java.text.SimpleDateFormat sdfMs = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", java.util.Locale.US);
                sdfMs.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
                return sdfMs.parse(clean).getTime();
            } else {
                java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.US);
                sdf.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
                return sdf.parse(clean).getTime();
            }
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Shows a quote box when the payload carries a reply reference and the message is not a poke,
     * deleted or tampered. The title defaults to "Reply to <sender_name>", with "User" when the
     * name is missing. It becomes "Reply to You" when the quoted sender id matches myDeviceId, and
     * the body shows the quoted summary. Malformed reply JSON hides the box instead of failing the
     * bind. The caller must pass a non-null myDeviceId.
     */
    public static void bindReplyQuote(ChatActivity activity, ChatHistoryAdapter.ChatViewHolder holder, String cleanPayload, String myDeviceId, boolean isMine, int myTextColor, int peerTextColor, java.util.ArrayList<java.util.HashMap<String, String>> localList, boolean isDark, boolean isPoke, boolean isDeletedMessage, boolean isTamperedMessage) {
        if (holder == null || holder.layoutReplyQuote == null) return;
        String replyJsonStr = ChatTextHelper.extractReplyRefJson(cleanPayload);
        if (replyJsonStr != null && !replyJsonStr.isEmpty() && !isPoke && !isDeletedMessage && !isTamperedMessage) {
            try {
                org.json.JSONObject rObj = new org.json.JSONObject(replyJsonStr);
                String quotedSenderId = rObj.optString("sender_id", "");
                String quotedSenderName = rObj.optString("sender_name", "User");
                String quotedSummary = rObj.optString("summary", "");
                rObj.optString("msg_id", "");
                String titleLabel = "Reply to " + quotedSenderName;
                // Both ids must be non-empty because String.contains("") is always true, so an
                // empty id on either side would otherwise match every quote.
                if (!myDeviceId.isEmpty() && !quotedSenderId.isEmpty()) {
                    String cleanQuoted = quotedSenderId.trim().toLowerCase();
                    // Only the quoted id is trimmed and lowercased here, so matching relies on
                    // myDeviceId arriving already in that form. Substring matches in either
                    // direction also count as a match.
                    if (cleanQuoted.equals(myDeviceId) || cleanQuoted.contains(myDeviceId) || myDeviceId.contains(cleanQuoted)) {
                        titleLabel = "Reply to You";
                    }
                }
                holder.layoutReplyQuote.setVisibility(View.VISIBLE);
                // The accent color depends on both theme and side, giving four combinations; the
                // bar and the title share it so they read as one element.
                int quoteAccentColor = isDark ? Color.parseColor(isMine ? "#00D2C4" : "#38BDF8") : Color.parseColor(isMine ? "#0E7490" : "#0369A1");
                if (holder.replyQuoteBar != null) holder.replyQuoteBar.setBackgroundColor(quoteAccentColor);
                if (holder.tvReplyQuoteTitle != null) {
                    holder.tvReplyQuoteTitle.setText(titleLabel);
                    holder.tvReplyQuoteTitle.setTextColor(quoteAccentColor);
                    holder.tvReplyQuoteTitle.setTextSize(13f);
                }
                if (holder.tvReplyQuoteBody != null) {
                    holder.tvReplyQuoteBody.setText(quotedSummary);
                    holder.tvReplyQuoteBody.setTextColor(isMine ? myTextColor : peerTextColor);
                    holder.tvReplyQuoteBody.setTextSize(13f);
                }
                // The quote is made non-clickable and non-focusable, so taps pass to the
                // surrounding bubble.
                holder.layoutReplyQuote.setClickable(false);
                holder.layoutReplyQuote.setFocusable(false);
            } catch (Exception e) {
                holder.layoutReplyQuote.setVisibility(View.GONE);
            }
        } else {
            holder.layoutReplyQuote.setVisibility(View.GONE);
        }
    }

    /**
     * Delegates the animation to ChatBubbleMediaBinder and then hides the status badge, text,
     * progress, action tag and reply quote. Because it hides views that bindActionTag and
     * bindReplyQuote may have shown, it must run after them for a poke row to stay clear.
     */
    public static void bindPoke(ChatActivity activity, ChatHistoryAdapter.ChatViewHolder holder, boolean isMine, float density, boolean autoPlayFirstOpen) {
        if (holder == null || holder.mediaFrame == null) return;
        ChatBubbleMediaBinder.bindPokeAnimation(activity, holder.mediaFrame, holder.bubbleContainer, isMine, density, autoPlayFirstOpen);
        if (holder.ivStatusBadge != null) holder.ivStatusBadge.setVisibility(View.GONE);
        if (holder.tv != null) holder.tv.setVisibility(View.GONE);
        if (holder.layoutProgress != null) holder.layoutProgress.setVisibility(View.GONE);
        if (holder.tvChatActionTag != null) holder.tvChatActionTag.setVisibility(View.GONE);
        if (holder.layoutReplyQuote != null) holder.layoutReplyQuote.setVisibility(View.GONE);
    }

    /**
     * Replaces the row with a non-interactive placeholder. A tampered message takes priority.
     * Otherwise, a raw payload containing "Auto Destroy" shows the expired auto-destroy label, and
     * anything else shows "Deleted Message". Media, progress, tag, quote and GIF views are hidden
     * first so no content from a recycled holder remains.
     */
    public static void bindDeletedOrTampered(ChatActivity activity, ChatHistoryAdapter.ChatViewHolder holder, android.view.View rowView, java.util.HashMap<String, String> m, boolean isTamperedMessage, boolean isMine, String rawDbPayload, String msgIdStr, String senderId, String finalResolvedSenderName, String attachPath, int maxBubbleWidth, float density, android.graphics.drawable.Drawable mineBubble, android.graphics.drawable.Drawable peerBubble) {
        if (holder == null) return;
        if (holder.ivMedia != null) holder.ivMedia.setVisibility(View.GONE);
        if (holder.layoutProgress != null) holder.layoutProgress.setVisibility(View.GONE);
        if (holder.tvChatActionTag != null) holder.tvChatActionTag.setVisibility(View.GONE);
        if (holder.layoutReplyQuote != null) holder.layoutReplyQuote.setVisibility(View.GONE);
        if (holder.tvGifTag != null) holder.tvGifTag.setVisibility(View.GONE);
        if (holder.tv != null) {
            holder.tv.setVisibility(View.VISIBLE);
            holder.tv.setMaxWidth(maxBubbleWidth);
            // The expired case is detected only by that substring in the stored raw payload, not
            // by timestamps.
            boolean isAutoDestroyExpired = (rawDbPayload != null && rawDbPayload.contains("Auto Destroy"));
            if (isTamperedMessage) {
                holder.tv.setText(android.text.Html.fromHtml("<font color='#EF4444'><i>[Security Warning: Message integrity check failed / Tampered]</i></font>"));
            } else if (isAutoDestroyExpired) {
                Context ctx = holder.tv.getContext();
                android.text.SpannableStringBuilder ssb = new android.text.SpannableStringBuilder("  Auto Destroyed");
                android.graphics.drawable.Drawable icon = MediaEditingIcons.getAutoDestroyVectorDrawable(ctx, Color.parseColor("#EF4444"));
                if (icon != null) {
                    int iconSize = (int)(14 * density);
                    icon.setBounds(0, 0, iconSize, iconSize);
                    android.text.style.ImageSpan imgSpan = new android.text.style.ImageSpan(icon, android.text.style.ImageSpan.ALIGN_BASELINE);
                    ssb.setSpan(imgSpan, 0, 1, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                // The italic span starts at index 1, so the icon slot at index 0 is excluded.
                ssb.setSpan(new android.text.style.StyleSpan(android.graphics.Typeface.ITALIC), 1, ssb.length(), android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.tv.setText(ssb);
            } else {
                holder.tv.setText(android.text.Html.fromHtml("<font color='#EF4444'><i>Deleted Message</i></font>"));
            }
            holder.tv.setTextSize(14f);
            holder.tv.setGravity(android.view.Gravity.CENTER_VERTICAL | android.view.Gravity.LEFT);
            // The color is set on the whole view in addition to the font colors inside the HTML
            // strings, so the auto-destroy branch, which has no font tag, gets the same color.
            holder.tv.setTextColor(android.graphics.Color.parseColor("#EF4444"));
        }
        if (holder.bubbleContainer != null) {
            holder.bubbleContainer.setBackground(isMine ? mineBubble : peerBubble);
            // Padding is wider on the right for own messages and on the left for peer messages; at
            // density 2.0 an own bubble gets 36 px left, 48 px right and 20 px top and bottom.
            int padTop = (int)(10 * density), padBottom = (int)(10 * density), padLeft = isMine ? (int)(18 * density) : (int)(24 * density), padRight = isMine ? (int)(24 * density) : (int)(18 * density);
            holder.bubbleContainer.setPadding(padLeft, padTop, padRight, padBottom);
            holder.bubbleContainer.setClickable(false);
            holder.bubbleContainer.setFocusable(false);
            // Clearing both listeners and clickability stops taps and long presses on the
            // placeholder. The row view is cleared only when a bubble container exists.
            holder.bubbleContainer.setOnClickListener(null);
            holder.bubbleContainer.setOnLongClickListener(null);
            if (rowView != null) {
                rowView.setClickable(false);
                rowView.setFocusable(false);
                rowView.setOnClickListener(null);
                rowView.setOnLongClickListener(null);
            }
        }
        if (holder.ivStatusBadge != null) holder.ivStatusBadge.setVisibility(View.GONE);
    }

    /**
     * Renders a reaction thumbnail from JSON with target_id, timestamp and thumb_b64 fields. It
     * builds a vertical box holding a 72 dp circular image with a glowing ring. The bitmap comes
     * from a local "thumb_status_" file named by the normalized target id and timestamp, then from
     * the embedded base64, then from a stock gallery icon. The box is tagged with a fixed string
     * and appended to mediaFrame; this method removes nothing from mediaFrame first.
     */
    public static void bindMuseReactionThumbnail(ChatActivity activity, ChatHistoryAdapter.ChatViewHolder holder, String museReactJson, float density) {
        if (holder == null || holder.mediaFrame == null || museReactJson == null) return;
        try {
            org.json.JSONObject reactObj = new org.json.JSONObject(museReactJson);
            String reactTargetId = reactObj.optString("target_id", "");
            String reactTimestamp = reactObj.optString("timestamp", "");
            String reactThumbB64 = reactObj.optString("thumb_b64", "");
            // mediaFrame is made visible before the box is built, so an exception later in the try
            // leaves it visible but without the thumbnail.
            holder.mediaFrame.setVisibility(android.view.View.VISIBLE);
            android.widget.LinearLayout museReactBox = new android.widget.LinearLayout(activity);
            museReactBox.setTag("muse_react_thumb_view");
            museReactBox.setOrientation(android.widget.LinearLayout.VERTICAL);
            museReactBox.setGravity(android.view.Gravity.CENTER);
            museReactBox.setPadding(0, 0, 0, (int)(6 * density));
            android.widget.ImageView ivMuseCircle = new android.widget.ImageView(activity);
            int circleSize = (int)(72 * density);
            android.widget.LinearLayout.LayoutParams cLp = new android.widget.LinearLayout.LayoutParams(circleSize, circleSize);
            cLp.gravity = android.view.Gravity.CENTER_HORIZONTAL;
            ivMuseCircle.setLayoutParams(cLp);
            ivMuseCircle.setScaleType(android.widget.ImageView.ScaleType.CENTER_CROP);
            ivMuseCircle.setBackground(ThemeHelper.getDynamicGlowingBorder(activity, android.graphics.Color.parseColor("#00D2C4")));
            int padCirc = (int)(3 * density);
            ivMuseCircle.setPadding(padCirc, padCirc, padCirc, padCirc);
            android.graphics.Bitmap thumbBmp = null;
            String cleanUUID = SecurityHelper.getRawStaticUUID(reactTargetId).toLowerCase();
            java.io.File thumbFile = new java.io.File(activity.getFilesDir(), "thumb_status_" + cleanUUID + "_" + reactTimestamp + ".jpg");
            // Empty files are skipped so a zero-length cache entry falls through to the base64
            // copy.
            if (thumbFile.exists() && thumbFile.length() > 0) {
                android.graphics.BitmapFactory.Options opts = new android.graphics.BitmapFactory.Options();
                // RGB_565 uses 2 bytes per pixel instead of ARGB_8888's 4, halving memory for each
                // thumbnail.
                opts.inPreferredConfig = android.graphics.Bitmap.Config.RGB_565;
                thumbBmp = android.graphics.BitmapFactory.decodeFile(thumbFile.getAbsolutePath(), opts);
            }
            if (thumbBmp == null && !reactThumbB64.isEmpty()) {
                try {
                    // Spaces are turned back into '+' so a base64 payload whose '+' characters
                    // arrived as spaces still decodes; NO_WRAP matches input without line breaks.
                    byte[] b = android.util.Base64.decode(reactThumbB64.trim().replace(" ", "+"), android.util.Base64.NO_WRAP);
                    android.graphics.BitmapFactory.Options opts = new android.graphics.BitmapFactory.Options();
                    opts.inPreferredConfig = android.graphics.Bitmap.Config.RGB_565;
                    thumbBmp = android.graphics.BitmapFactory.decodeByteArray(b, 0, b.length, opts);
                } catch (Exception ex) {}
            }
            if (thumbBmp != null) ivMuseCircle.setImageBitmap(UIManager.getCircularBitmap(thumbBmp));
            else ivMuseCircle.setImageResource(android.R.drawable.ic_menu_gallery);
            museReactBox.addView(ivMuseCircle);
            holder.mediaFrame.addView(museReactBox);
        } catch (Exception e) {}
    }

    /**
     * Strips forward, broadcast and reply markers from the payload, keeping the forward caption
     * separately. It then works out the auto-destroy state and either shows the expired label
     * alone or dispatches by msgType to the media binder. Any type other than the five media types
     * falls to the text path, where a poke gets large centered text. For media types the countdown
     * label is appended under holder.tv after the binder runs; for plain text it follows the body
     * after a blank line.
     */
    public static void bindGeneralMessage(ChatActivity activity, ChatHistoryAdapter.ChatViewHolder holder, java.util.HashMap<String, String> m, String cleanPayload, String msgType, String msgIdStr, String fileDownloadTargetId, String targetName, boolean isMine, int maxBubbleWidth, int maxImageWidth, int myTextColor, int peerTextColor, boolean isDark, float density, int autoDestroyDurationSeconds, long createdAtEpoch) {
        String forwardCaption = ChatTextHelper.extractForwardCaption(cleanPayload);
        cleanPayload = ChatTextHelper.stripForwardRefTag(cleanPayload);
        String finalCleanPayload = ChatTextHelper.stripReplyRefTag(ChatTextHelper.stripBroadcastRefTag(cleanPayload));
        boolean isAutoDestroyActive = autoDestroyDurationSeconds > 0;
        long timeRemainingSeconds = 0;
        boolean isAutoDestroyExpired = false;
        if (isAutoDestroyActive) {
            int readStatus = 0;
            // A missing or non-numeric is_read leaves 0, which counts as unread, so the countdown
            // has not started.
            try { readStatus = Integer.parseInt(m.get("is_read")); } catch(Exception e) {}
            // The countdown starts only once is_read reaches 2 or more, timed from updated_at, or
            // from createdAtEpoch when updated_at does not parse. For example, with a 600 s
            // duration read 250 s ago, 350 s remain and the label shows "(5m)". Unread messages
            // show the full duration.
            if (readStatus >= 2) {
                long readTime = ChatHistoryHelper.parseCreatedAt(m.get("updated_at"));
                if (readTime <= 0) readTime = createdAtEpoch;
                long now = System.currentTimeMillis();
                long elapsedSeconds = (now - readTime) / 1000L;
                timeRemainingSeconds = (long) autoDestroyDurationSeconds - elapsedSeconds;
                if (timeRemainingSeconds <= 0) isAutoDestroyExpired = true;
            } else {
                timeRemainingSeconds = autoDestroyDurationSeconds;
            }
        }
        // An expired message shows only the expired label in italic and returns early, so none of
        // the media binders or the text path run.
        if (isAutoDestroyExpired) {
            if (holder.mediaFrame != null) holder.mediaFrame.setVisibility(View.GONE);
            if (holder.layoutProgress != null) holder.layoutProgress.setVisibility(View.GONE);
            if (holder.tvGifTag != null) holder.tvGifTag.setVisibility(View.GONE);
            if (holder.tv != null) {
                holder.tv.setVisibility(View.VISIBLE);
                holder.tv.setMaxWidth(maxBubbleWidth);
                holder.tv.setGravity(android.view.Gravity.LEFT | android.view.Gravity.CENTER_VERTICAL);
                holder.tv.setText(getAutoDestroyLabel(activity, 0, density));
                holder.tv.setTextColor(Color.parseColor("#EF4444"));
                holder.tv.setTypeface(null, Typeface.ITALIC);
                holder.tv.setTextSize(13);
            }
            return;
        }
        CharSequence appendLabel = null;
        // The label is built only while time remains; when auto-destroy is inactive it stays null
        // and nothing is appended.
        if (isAutoDestroyActive && timeRemainingSeconds > 0) appendLabel = getAutoDestroyLabel(activity, (int) timeRemainingSeconds, density);
        if ("MULTI_MEDIA".equals(msgType)) {
            if (holder.mediaFrame != null) holder.mediaFrame.setVisibility(View.VISIBLE);
            ChatHistoryAdapterMediaBinder.bindMultiMedia(activity, holder, finalCleanPayload, forwardCaption, msgIdStr, fileDownloadTargetId, targetName, isMine, maxBubbleWidth, maxBubbleWidth, myTextColor, peerTextColor, density);
            // This call must come after the binder because it appends to whatever text holder.tv
            // holds at that moment.
            appendAutoDestroyLabelToMedia(holder, appendLabel);
        } else if ("IMAGE".equals(msgType)) {
            if (holder.mediaFrame != null) holder.mediaFrame.setVisibility(View.VISIBLE);
            ChatHistoryAdapterMediaBinder.bindImageMessage(activity, holder, m, finalCleanPayload, forwardCaption, msgIdStr, fileDownloadTargetId, targetName, isMine, maxBubbleWidth, maxImageWidth, myTextColor, peerTextColor, isDark, density);
            appendAutoDestroyLabelToMedia(holder, appendLabel);
        } else if ("MEDIA".equals(msgType)) {
            if (holder.mediaFrame != null) holder.mediaFrame.setVisibility(View.VISIBLE);
            ChatHistoryAdapterMediaBinder.bindMediaMessage(activity, holder, m, finalCleanPayload, forwardCaption, msgIdStr, fileDownloadTargetId, targetName, isMine, maxBubbleWidth, myTextColor, peerTextColor, isDark, density);
            appendAutoDestroyLabelToMedia(holder, appendLabel);
        } else if ("VOICE".equals(msgType)) {
            if (holder.mediaFrame != null) holder.mediaFrame.setVisibility(View.VISIBLE);
            ChatHistoryAdapterMediaBinder.bindVoiceMessage(activity, holder, m, finalCleanPayload, forwardCaption, msgIdStr, isMine, maxBubbleWidth, myTextColor, peerTextColor, isDark, density);
            appendAutoDestroyLabelToMedia(holder, appendLabel);
        } else if ("DOCUMENT".equals(msgType)) {
            if (holder.mediaFrame != null) holder.mediaFrame.setVisibility(View.VISIBLE);
            ChatHistoryAdapterMediaBinder.bindDocumentMessage(activity, holder, m, finalCleanPayload, forwardCaption, msgIdStr, isMine, maxBubbleWidth, myTextColor, peerTextColor, isDark, density);
            appendAutoDestroyLabelToMedia(holder, appendLabel);
        } else {
            if (holder.mediaFrame != null) holder.mediaFrame.setVisibility(View.GONE);
            if (holder.layoutProgress != null) holder.layoutProgress.setVisibility(View.GONE);
            if (holder.tvGifTag != null) holder.tvGifTag.setVisibility(View.GONE);
            if (holder.tv != null) {
                holder.tv.setVisibility(View.VISIBLE);
                holder.tv.setMaxWidth(maxBubbleWidth);
                // A poke is recognized by msgType or by a marker string anywhere in the cleaned
                // payload.
                if ("POKE".equals(msgType) || finalCleanPayload.contains("POKE_SIGNAL_")) {
                    holder.tv.setText("\uD83D\uDC49 POKE!");
                    holder.tv.setTextSize(22);
                    holder.tv.setTextColor(isMine ? myTextColor : peerTextColor);
                    holder.tv.setTypeface(Typeface.create("sans-serif", Typeface.BOLD_ITALIC));
                    holder.tv.setGravity(android.view.Gravity.CENTER);
                } else {
                    holder.tv.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
                    holder.tv.setTextSize(14);
                    holder.tv.setTextColor(isMine ? myTextColor : peerTextColor);
                    holder.tv.setGravity(android.view.Gravity.CENTER_VERTICAL | android.view.Gravity.LEFT);
                    // The auto-destroy label is separated from the text by a blank line, while
                    // media captions get a single newline in appendAutoDestroyLabelToMedia.
                    CharSequence parsed = ChatTextHelper.fromHtmlSafe(finalCleanPayload);
                    if (appendLabel != null) {
                        android.text.SpannableStringBuilder ssb = new android.text.SpannableStringBuilder(parsed);
                        ssb.append("\n\n").append(appendLabel);
                        holder.tv.setText(ssb);
                    } else {
                        holder.tv.setText(parsed);
                    }
                }
            }
        }
    }

    /**
     * Does nothing when the label is null. Otherwise it makes holder.tv visible and either appends
     * the label on a new line after the current text or uses the label alone when the text is
     * empty.
     */
    private static void appendAutoDestroyLabelToMedia(ChatHistoryAdapter.ChatViewHolder holder, CharSequence label) {
        if (label == null || holder == null || holder.tv == null) return;
        holder.tv.setVisibility(View.VISIBLE);
        CharSequence current = holder.tv.getText();
        if (current != null && current.length() > 0) {
            android.text.SpannableStringBuilder ssb = new android.text.SpannableStringBuilder(current);
            ssb.append("\n").append(label);
            holder.tv.setText(ssb);
        } else {
            holder.tv.setText(label);
        }
    }

    /**
     * Binds a plain text bubble, picking one layout in priority order. The order is: shared
     * contact card, forwarded caption, then emoji-only text at 65, 42 or 30 sp for one, two or
     * three emojis, and finally normal 16 sp text. Big-emoji sizing is skipped for reactions and
     * for text with a link, where any '@' counts as a link. The text is then linkified, and a link
     * preview is shown for the first web URL, preferring one found in the forward caption.
     */
    public static void bindTextMessage(ChatActivity activity, ChatHistoryAdapter.ChatViewHolder holder, String finalCleanPayload, String forwardCaption, boolean isMine, boolean isMuseReaction, int myTextColor, int peerTextColor, int maxBubbleWidth) {
        if (holder == null || holder.tv == null) return;
        if (holder.ivMedia != null) holder.ivMedia.setVisibility(View.GONE);
        if (holder.layoutProgress != null) holder.layoutProgress.setVisibility(View.GONE);
        if (holder.tvGifTag != null) holder.tvGifTag.setVisibility(View.GONE);
        holder.tv.setVisibility(View.VISIBLE);
        holder.tv.setMaxWidth(maxBubbleWidth);
        String cleanPayload = finalCleanPayload;
        String peerShareName = null, peerSharePhone = null, peerShareAvatar = null;
        // A shared contact card is appended as JSON after this marker
        int psIdx = cleanPayload.indexOf("[JSON_PEER_SHARE]:");
        if (psIdx >= 0) {
            try {
                // The card JSON runs from just after the marker to the end of the payload. On
                // success the displayed text is cut to what precedes the marker. If parsing fails,
                // the payload stays whole and no card is shown, because peerShareName stays null.
                org.json.JSONObject obj = new org.json.JSONObject(cleanPayload.substring(psIdx + "[JSON_PEER_SHARE]:".length()));
                peerShareName = GroupManager.sanitizeDisplayText(obj.optString("name", "Peer Friend"));
                peerSharePhone = obj.optString("phone", "");
                peerShareAvatar = obj.optString("avatar_b64", "");
                cleanPayload = cleanPayload.substring(0, psIdx);
            } catch (Exception e) {}
        }
        CharSequence parsed = ChatTextHelper.fromHtmlSafe(cleanPayload);
        String plainText = parsed.toString();
        int emojiCount = ChatTextHelper.getEmojiCountIfOnlyEmojis(plainText);
        // For example, "😀 @x" is not sized as a single big emoji because the '@' sets hasLink.
        boolean hasLink = (ChatTextHelper.extractFirstWebUrl(plainText) != null || (plainText != null && plainText.contains("@")));
        CharSequence finalContent;
        if (peerShareName != null) {
            holder.tv.setGravity(android.view.Gravity.TOP | android.view.Gravity.LEFT);
            android.text.SpannableStringBuilder ssb = new android.text.SpannableStringBuilder();
            if (peerShareAvatar != null && !peerShareAvatar.trim().isEmpty()) {
                try {
                    byte[] bytes = android.util.Base64.decode(peerShareAvatar.trim(), android.util.Base64.DEFAULT);
                    android.graphics.Bitmap bmp = android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    if (bmp != null) {
                        // The card avatar is 54 dp square; at density 3.0 that is 162 px.
                        float density = activity != null ? activity.getResources().getDisplayMetrics().density : android.content.res.Resources.getSystem().getDisplayMetrics().density;
                        int size = (int) (54 * density);
                        android.graphics.Bitmap scaled = android.graphics.Bitmap.createScaledBitmap(bmp, size, size, true);
                        android.graphics.Bitmap circular = UIManager.getCircularBitmap(scaled);
                        int online = 0;
                        // The online ring is found by scanning all contacts and decrypting each
                        // phone until one equals the shared phone after trimming. That contact's
                        // id gives the status, and with no match the ring stays neutral.
                        if (activity != null && peerSharePhone != null) {
                            try {
                                LocalRepo repo = LocalRepo.getInstance(activity);
                                ArrayList<HashMap<String, String>> all = (repo != null) ? repo.getAllContacts() : null;
                                if (all != null) {
                                    for (HashMap<String, String> c : all) {
                                        String ph = SecurityHelper.decrypt(c.get("phone"));
                                        if (ph != null && ph.trim().equals(peerSharePhone.trim())) { online = AppPanels.getPeerOnlineStatus(c.get("id")); break; }
                                    }
                                }
                            } catch (Exception e) {}
                        }
                        if (circular != null) {
                            android.graphics.Bitmap out = android.graphics.Bitmap.createBitmap(size, size, android.graphics.Bitmap.Config.ARGB_8888);
                            android.graphics.Canvas canvas = new android.graphics.Canvas(out);
                            canvas.drawBitmap(circular, 0, 0, null);
                            android.graphics.Paint ringP = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
                            ringP.setStyle(android.graphics.Paint.Style.STROKE);
                            ringP.setStrokeWidth(3.5f * density);
                            ringP.setColor(online == 1 ? android.graphics.Color.parseColor("#10B981") : android.graphics.Color.parseColor("#4B5563"));
                            // The oval is inset by half the stroke width so the whole ring stays
                            // inside the bitmap. At density 2.0 the stroke is 7 px, and the oval
                            // spans 3.5 to 104.5 on a 108 px bitmap.
                            float half = ringP.getStrokeWidth() / 2f;
                            canvas.drawOval(new android.graphics.RectF(half, half, size - half, size - half), ringP);
                            circular = out;
                        }
                        android.graphics.drawable.BitmapDrawable d = new android.graphics.drawable.BitmapDrawable(activity != null ? activity.getResources() : android.content.res.Resources.getSystem(), circular);
                        d.setBounds(0, 0, size, size);
                        // One space character carries both the avatar image span and a centered
                        // alignment span, followed by a blank line before the details.
                        int start = ssb.length(); ssb.append(" ");
                        ssb.setSpan(new android.text.style.ImageSpan(d, android.text.style.ImageSpan.ALIGN_BOTTOM), start, start + 1, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        ssb.setSpan(new android.text.style.AlignmentSpan.Standard(android.text.Layout.Alignment.ALIGN_CENTER), start, start + 1, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        ssb.append("\n\n");
                    }
                } catch (Exception e) {}
            }
            // Name and phone are HTML-escaped before being put into markup, so any tags they
            // contain are shown as literal text.
            ssb.append(ChatTextHelper.fromHtmlSafe("<b>Peer Friend Information:</b><br/><br/><b>Name:</b> " + android.text.Html.escapeHtml(peerShareName) + "<br/><b>Phone:</b> " + android.text.Html.escapeHtml(peerSharePhone != null ? peerSharePhone : "")));
            if (forwardCaption != null && !forwardCaption.trim().isEmpty()) { ssb.append("\n\n"); ssb.append(ChatTextHelper.fromHtmlSafe(forwardCaption.trim())); }
            finalContent = ssb; holder.tv.setTextSize(16f); holder.tv.setTypeface(android.graphics.Typeface.DEFAULT); holder.tv.setIncludeFontPadding(true);
        } else if (forwardCaption != null && !forwardCaption.trim().isEmpty()) {
            holder.tv.setGravity(android.view.Gravity.CENTER_VERTICAL | android.view.Gravity.LEFT);
            // The forward caption is parsed as HTML and placed below the body by
            // buildTextWithFormattedCaption.
            finalContent = buildTextWithFormattedCaption(parsed, forwardCaption.trim()); holder.tv.setTextSize(16f); holder.tv.setTypeface(android.graphics.Typeface.DEFAULT); holder.tv.setIncludeFontPadding(true);
        } else if (emojiCount == 1 && !isMuseReaction && !hasLink) {
            holder.tv.setGravity(android.view.Gravity.CENTER);
            finalContent = parsed;
            // Font padding is switched off only for the single-emoji size, trimming the extra top
            // and bottom space a 65 sp line would otherwise add.
            holder.tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 65f);
            holder.tv.setIncludeFontPadding(false);
            holder.tv.setLineSpacing(0f, 1.0f);
            holder.tv.setTypeface(android.graphics.Typeface.DEFAULT);
        } else if (emojiCount == 2 && !isMuseReaction && !hasLink) {
            holder.tv.setGravity(android.view.Gravity.CENTER);
            finalContent = parsed;
            holder.tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 42f);
            holder.tv.setIncludeFontPadding(true);
            holder.tv.setLineSpacing(0f, 1.0f);
            holder.tv.setTypeface(android.graphics.Typeface.DEFAULT);
        } else if (emojiCount == 3 && !isMuseReaction && !hasLink) {
            holder.tv.setGravity(android.view.Gravity.CENTER);
            finalContent = parsed;
            holder.tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30f);
            holder.tv.setIncludeFontPadding(true);
            holder.tv.setLineSpacing(0f, 1.0f);
            holder.tv.setTypeface(android.graphics.Typeface.DEFAULT);
        } else {
            holder.tv.setGravity(android.view.Gravity.CENTER_VERTICAL | android.view.Gravity.LEFT);
            finalContent = parsed;
            holder.tv.setTextSize(16f);
            holder.tv.setTypeface(android.graphics.Typeface.DEFAULT);
            holder.tv.setIncludeFontPadding(true);
            holder.tv.setSingleLine(false);
        }
        holder.tv.setTextColor(isMine ? myTextColor : peerTextColor);
        // The link is applied to the content chosen above, so card text, captions and emoji text
        // all get linkified the same way.
        ChatTextHelper.applyLinkify(holder.tv, finalContent);
        if (holder.linkPreviewContainer != null) {
            String previewUrl = ChatTextHelper.extractFirstWebUrl(plainText);
            // A URL in the forward caption replaces one found in the body as the preview target.
            if (forwardCaption != null && !forwardCaption.trim().isEmpty()) {
                String capUrl = ChatTextHelper.extractFirstWebUrl(forwardCaption);
                if (capUrl != null) previewUrl = capUrl;
            }
            if (previewUrl != null && activity != null) {
                int sw = activity.getResources().getDisplayMetrics().widthPixels;
                float density = activity.getResources().getDisplayMetrics().density;
                // The preview width is one fifth of the screen width with a minimum of 1. On a
                // 1080 px screen at density 3.0 that gives a 216 px preview. The text also gets a
                // maximum width of 810 px and a minimum width of 360 - 96 = 264 px.
                int pw = Math.max(1, sw / 5);
                android.view.ViewGroup.LayoutParams plp = holder.linkPreviewContainer.getLayoutParams();
                if (plp != null) { plp.width = pw; plp.height = ViewGroup.LayoutParams.WRAP_CONTENT; holder.linkPreviewContainer.setLayoutParams(plp); }
                if (holder.ivLinkPreview != null) {
                    android.view.ViewGroup.LayoutParams ilp = holder.ivLinkPreview.getLayoutParams();
                    if (ilp != null) { ilp.width = pw; ilp.height = ViewGroup.LayoutParams.WRAP_CONTENT; holder.ivLinkPreview.setLayoutParams(ilp); }
                }
                if (holder.bubbleContainer != null) {
                    holder.bubbleContainer.setMinimumHeight(0);
                    android.view.ViewGroup.LayoutParams bclp = holder.bubbleContainer.getLayoutParams();
                    if (bclp != null) { bclp.height = ViewGroup.LayoutParams.WRAP_CONTENT; holder.bubbleContainer.setLayoutParams(bclp); }
                    // Both branches reset the content wrapper to wrap_content with weight 0, so a
                    // recycled holder's layout does not depend on whether it showed a preview
                    // before.
                    View contentWrap = holder.bubbleContainer.findViewById(R.id.layout_msg_content_wrap);
                    if (contentWrap != null) {
                        android.widget.LinearLayout.LayoutParams cwl = (contentWrap.getLayoutParams() instanceof android.widget.LinearLayout.LayoutParams) ? (android.widget.LinearLayout.LayoutParams) contentWrap.getLayoutParams() : new android.widget.LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        cwl.width = ViewGroup.LayoutParams.WRAP_CONTENT; cwl.height = ViewGroup.LayoutParams.WRAP_CONTENT; cwl.weight = 0f; contentWrap.setLayoutParams(cwl);
                    }
                }
                if (holder.tv != null) { holder.tv.setMaxWidth((int)(sw * 3.0f / 4.0f)); holder.tv.setMinimumWidth(Math.max(0, (int)(sw / 3.0f) - (int)(32 * density))); }
                holder.linkPreviewContainer.setVisibility(View.VISIBLE);
                if (holder.tvLinkPreviewLabel != null) holder.tvLinkPreviewLabel.setVisibility(View.VISIBLE);
                if (holder.ivLinkPreview != null) holder.ivLinkPreview.setImageDrawable(null);
                // boundLinkUrl records the URL this holder now shows, and the async callback
                // compares against it. The fetch runs only when ChatHistoryAdapter.isScrollingFast
                // is false. A skipped fetch leaves the image cleared and the label visible.
                holder.boundLinkUrl = previewUrl;
                final String bindUrl = previewUrl;
                final android.widget.ImageView ivPrev = holder.ivLinkPreview;
                final View lbl = holder.tvLinkPreviewLabel;
                holder.linkPreviewContainer.setOnClickListener(v -> { activity.hideCustomKeyboardIfVisible(); try { String u = bindUrl; if (!u.startsWith("http://") && !u.startsWith("https://")) u = "https://" + u; Intent i = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(u)); i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); ChatActivity.isExternalIntentActive = true; MainActivity.isSwitchingActivity = true; activity.startActivity(i); } catch (Exception e2) {} });
                // Ignore results for a holder that has since been rebound to another URL
                if (!ChatHistoryAdapter.isScrollingFast) LinkPreviewHelper.loadPreview(activity, previewUrl, previewUrl, bmp -> { if (holder.boundLinkUrl == null || !holder.boundLinkUrl.equals(bindUrl)) return; if (bmp != null && ivPrev != null) { ivPrev.setImageBitmap(bmp); if (lbl != null) lbl.setVisibility(View.GONE); } else if (lbl != null) { lbl.setVisibility(View.VISIBLE); } });
            } else {
                // Clearing boundLinkUrl makes any pending preview callback from an earlier binding
                // return without touching the views. The bubble height is reset only when a fixed
                // positive height was set.
                holder.boundLinkUrl = null; holder.linkPreviewContainer.setVisibility(View.GONE); holder.linkPreviewContainer.setOnClickListener(null);
                if (holder.bubbleContainer != null) { holder.bubbleContainer.setMinimumHeight(0); android.view.ViewGroup.LayoutParams bclp = holder.bubbleContainer.getLayoutParams(); if (bclp != null && bclp.height > 0) { bclp.height = ViewGroup.LayoutParams.WRAP_CONTENT; holder.bubbleContainer.setLayoutParams(bclp); }
                    View contentWrap2 = holder.bubbleContainer.findViewById(R.id.layout_msg_content_wrap);
                    if (contentWrap2 != null) {
                        android.widget.LinearLayout.LayoutParams cwl = (contentWrap2.getLayoutParams() instanceof android.widget.LinearLayout.LayoutParams) ? (android.widget.LinearLayout.LayoutParams) contentWrap2.getLayoutParams() : new android.widget.LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        cwl.width = ViewGroup.LayoutParams.WRAP_CONTENT; cwl.height = ViewGroup.LayoutParams.WRAP_CONTENT; cwl.weight = 0f; contentWrap2.setLayoutParams(cwl);
                    }
                }
            }
        }
    }

    /**
     * Returns headerText unchanged when the caption is null or blank. Otherwise it returns the
     * header, a blank line, and the caption parsed as HTML; an empty or null header yields the
     * caption alone.
     */
    public static CharSequence buildTextWithFormattedCaption(CharSequence headerText, String captionRaw) {
        if (captionRaw == null || captionRaw.trim().isEmpty()) return headerText;
        android.text.SpannableStringBuilder ssb = new android.text.SpannableStringBuilder();
        if (headerText != null && headerText.length() > 0) { ssb.append(headerText); ssb.append("\n\n"); }
        CharSequence formattedCaption = ChatTextHelper.fromHtmlSafe(captionRaw.trim());
        ssb.append(formattedCaption);
        return ssb;
    }
}
