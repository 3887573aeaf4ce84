/*
 * Static helpers for chat message payloads, which carry bracketed control tags of the form
 * "[TAG]:value|||" ahead of the body. Group, auto-destroy, broadcast or message reference,
 * forward, reply and reaction tags are built, read and stripped with plain string searches. Then
 * the remaining body is turned into display text: either a styled Spanned rebuilt from a
 * "[RICH_TXT]:" JSON record written by toHtmlSafe, or HTML or plain text, cached by stripped
 * payload. Further helpers add clickable web and email links, pick the first web URL, make
 * search-list labels and count emoji-only messages. All state is static, and the one shared
 * mutable object is the render cache.
 */
package com.evdedex;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.text.util.Linkify;
import android.util.Base64;
import android.util.LruCache;
import android.util.Patterns;
import android.view.View;
import android.widget.TextView;

import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatTextHelper {

    /**
     * Render cache for fromHtmlSafe, keyed by the payload after all tags are stripped. Entries
     * count as one each, so it holds up to 300 results. Every get and put locks on the cache
     * object itself, and callers receive the same cached Spanned instance on a hit.
     */
    private static final LruCache<String, Spanned> textCache = new LruCache<>(300);

    /**
     * Characters that getEmojiCountIfOnlyEmojis drops before counting: whitespace, the zero-width
     * range U+200B to U+200D and the two variation selectors. Joined or styled emoji sequences are
     * therefore counted by their visible base code points.
     */
    private static final Pattern EMOJI_CLEAN_PATTERN = Pattern.compile("[\\s\\n\\r\\t\\u200B-\\u200D\\uFE0E\\uFE0F]");
    private static final Pattern WEB_LINK_PATTERN = Pattern.compile(
            "(?i)(?:https?://|www\\.)[^\\s<>\"']*[A-Za-z0-9/_~%=&#+\\-]" +
            "|(?<![A-Za-z0-9@._-])(?:[A-Za-z0-9-]+\\.)+[A-Za-z]{2,}(?![A-Za-z0-9-])"
    );
    /**
     * Anchored, case-insensitive version of the platform domain pattern, so isValidDomain tests
     * the whole candidate rather than finding a domain inside it.
     */
    private static final Pattern DOMAIN_NAME_PATTERN = Pattern.compile("(?i)^(?:" + Patterns.DOMAIN_NAME.pattern() + ")$");
    /**
     * Final labels accepted by isValidDomain for bare or host-only candidates; a name whose last
     * label is absent here is not linked, e.g. "file.txt".
     */
    private static final Set<String> KNOWN_TLDS = new HashSet<>(Arrays.asList(
            "com", "org", "net", "edu", "gov", "mil", "int",
            "info", "biz", "name", "pro", "aero", "asia", "cat", "coop", "jobs", "mobi", "museum", "post", "tel", "travel",
            "app", "dev", "io", "ai", "xyz", "online", "site", "tech", "store", "blog", "cloud", "shop", "me",
            "tv", "cc", "ws", "to", "fm", "am", "ly", "gd", "gg", "gl", "live", "life", "world", "today",
            "news", "media", "digital", "agency", "studio", "solutions", "services", "systems", "software", "network",
            "global", "one", "link", "click", "fun", "top", "club", "space", "website", "host", "press", "art", "design",
            "gallery", "photography", "video", "music", "events", "center", "company", "expert", "zone", "social", "wiki",
            "id", "my", "sg", "th", "vn", "ph", "jp", "kr", "cn", "tw", "hk", "in", "us",
            "uk", "de", "fr", "es", "it", "nl", "pl", "ru", "ua", "au", "nz", "ca", "br",
            "mx", "ar", "za", "se", "no", "fi", "dk", "ch", "at", "be", "pt", "gr", "tr", "il",
            "ae", "sa", "pk", "bd", "np", "lk", "kh", "mm"
    ));
    /**
     * Two-label public suffixes checked before KNOWN_TLDS when a domain has at least three labels;
     * "shop.co.id" passes through "co.id", although "id" alone is also listed.
     */
    private static final Set<String> KNOWN_SECOND_LEVEL_SUFFIXES = new HashSet<>(Arrays.asList(
            "co.id", "my.id", "or.id", "go.id", "ac.id", "sch.id", "net.id", "org.id", "biz.id", "web.id", "ponpes.id", "desa.id",
            "com.my", "net.my", "org.my", "gov.my", "edu.my",
            "com.sg", "net.sg", "org.sg", "edu.sg", "gov.sg",
            "com.ph", "net.ph", "org.ph",
            "com.au", "net.au", "org.au", "edu.au", "gov.au", "id.au",
            "co.uk", "org.uk", "ac.uk", "gov.uk", "me.uk",
            "co.jp", "ne.jp", "or.jp", "ac.jp", "go.jp",
            "co.kr", "ne.kr", "or.kr",
            "co.nz", "net.nz", "org.nz",
            "com.br", "net.br", "org.br", "gov.br", "edu.br",
            "co.in", "net.in", "org.in", "gov.in", "ac.in",
            "com.tr", "net.tr", "org.tr", "gov.tr", "edu.tr",
            "com.tw", "org.tw",
            "com.cn", "net.cn", "org.cn"
    ));
    /**
     * Linkify filter for WEB_LINK_PATTERN matches; each regex hit is kept only if its host or
     * domain passes isValidWebUrlCandidate.
     */
    private static final Linkify.MatchFilter WEB_LINK_FILTER = (text, start, end) -> isValidWebUrlCandidate(text.subSequence(start, end).toString());
    /**
     * Captures the first quoted client_msg_id value of 8 to 64 letters, digits, underscores or
     * hyphens, with any spacing around the colon.
     */
    private static final Pattern CLIENT_MSG_ID_PATTERN = Pattern.compile(
            "\"client_msg_id\"\\s*:\\s*\"([A-Za-z0-9_-]{8,64})\""
    );

    /**
     * Returns "" rather than null when the payload is empty or has no valid id; ids outside the 8
     * to 64 character rule are not matched.
     */
    public static String extractClientMsgId(String payload) {
        if (payload == null || payload.isEmpty()) return "";
        java.util.regex.Matcher m = CLIENT_MSG_ID_PATTERN.matcher(payload);
        return m.find() ? m.group(1) : "";
    }

    /**
     * Adds a client_msg_id field as the first member of the first JSON object after a "[JSON_"
     * tag, for media-like types only. For example "[JSON_IMG]:{\"url\":\"x\"}" with id "abcd1234"
     * becomes "[JSON_IMG]:{\"client_msg_id\":\"abcd1234\",\"url\":\"x\"}". In every rejected case
     * the payload comes back unchanged.
     */
    public static String injectClientMsgId(String type, String payload, String clientMsgId) {
        if (payload == null || payload.isEmpty()) return payload;
        if (clientMsgId == null || clientMsgId.isEmpty()) return payload;

        // Backslashes and quotes are removed first, and then the id must match the same character
        // rule as CLIENT_MSG_ID_PATTERN, so extractClientMsgId can read back whatever is written
        // here.
        String cleanId = clientMsgId.replace("\\", "").replace("\"", "");
        if (!cleanId.matches("[A-Za-z0-9_-]{8,64}")) return payload;

        String t = type == null ? "" : type.trim().toUpperCase(java.util.Locale.ROOT);
        if (!("IMAGE".equals(t) || "MEDIA".equals(t) || "MULTI_MEDIA".equals(t) || "VOICE".equals(t) || "DOCUMENT".equals(t))) {
            return payload;
        }

        // An existing client_msg_id key anywhere in the payload blocks insertion, so calling this
        // twice never adds a duplicate key.
        if (payload.contains("\"client_msg_id\"")) {
            return payload;
        }

        int tagIdx = payload.indexOf("[JSON_");
        if (tagIdx < 0) return payload;

        // The brace is searched from the tag onward, so a brace earlier in the payload is ignored.
        int braceIdx = payload.indexOf('{', tagIdx);
        if (braceIdx < 0) return payload;

        // Inserting directly after the brace with a trailing comma assumes the object already has
        // at least one member; "{}" would become an object ending in a comma.
        return payload.substring(0, braceIdx + 1)
                + "\"client_msg_id\":\"" + cleanId + "\","
                + payload.substring(braceIdx + 1);
    }

    public static boolean isAutoDestroyMessage(String rawPayload) {
        if (rawPayload == null) return false;
        return rawPayload.contains("[AUTO_DESTROY]:");
    }

    /**
     * Reads the number between "[AUTO_DESTROY]:" and the next "|||". For example
     * "[AUTO_DESTROY]:30|||hi" gives "30" and returns 30. A missing separator or a non-numeric
     * value returns 0, the same as no tag.
     */
    public static int getAutoDestroyDurationSeconds(String rawPayload) {
        if (rawPayload != null && rawPayload.contains("[AUTO_DESTROY]:")) {
            try {
                int idx = rawPayload.indexOf("[AUTO_DESTROY]:");
                // The offset 15 is the length of "[AUTO_DESTROY]:".
                String part = rawPayload.substring(idx + 15);
                int sep = part.indexOf("|||");
                if (sep != -1) {
                    String secStr = part.substring(0, sep).trim();
                    return Integer.parseInt(secStr);
                }
            } catch (Exception e) {}
        }
        return 0;
    }

    /**
     * Produces the tag that getAutoDestroyDurationSeconds and stripAutoDestroyTag parse; zero or
     * negative durations give "", meaning no timer.
     */
    public static String buildAutoDestroyTag(int durationSeconds) {
        if (durationSeconds <= 0) return "";
        return "[AUTO_DESTROY]:" + durationSeconds + "|||";
    }

    /**
     * Removes every complete auto-destroy tag and keeps the text on both sides of it. A tag with
     * no "|||" stops the loop and is left in place, as are any tags after it.
     */
    public static String stripAutoDestroyTag(String rawPayload) {
        if (rawPayload == null) return "";
        String clean = rawPayload;
        try {
            while (clean.contains("[AUTO_DESTROY]:")) {
                int idx = clean.indexOf("[AUTO_DESTROY]:");
                String part = clean.substring(idx + 15);
                int sep = part.indexOf("|||");
                if (sep != -1) {
                    clean = clean.substring(0, idx) + part.substring(sep + 3);
                } else {
                    break;
                }
            }
        } catch (Exception e) {
            return rawPayload;
        }
        return clean;
    }
    public static boolean isBroadcastMessage(String rawPayload) {
        if (rawPayload == null) return false;
        return rawPayload.contains("[BC_REF]:");
    }
    /**
     * Message reference of 32 hex characters from a random UUID with its hyphens removed, framed
     * like the other tags so extractMessageRef can read it.
     */
    public static String buildMessageRefTag() {
        return "[MSG_REF]:" + UUID.randomUUID().toString().replace("-", "") + "|||";
    }

    /**
     * Returns the text between "[MSG_REF]:" and the next "|||"; an empty value (separator at index
     * 0) or a missing separator returns "".
     */
    public static String extractMessageRef(String rawPayload) {
        if (rawPayload == null) return "";
        int idx = rawPayload.indexOf("[MSG_REF]:");
        if (idx < 0) return "";
        String part = rawPayload.substring(idx + "[MSG_REF]:".length());
        int sep = part.indexOf("|||");
        if (sep <= 0) return "";
        return part.substring(0, sep);
    }

    /**
     * Removes leading broadcast and message reference tags in whichever order they appear. Each
     * pass cuts at the earlier tag's "|||" and keeps only what follows, so any text before a tag
     * is dropped too. Example: "[MSG_REF]:a|||[BC_REF]:b|||hi" becomes "[BC_REF]:b|||hi" and then
     * "hi".
     */
    public static String stripBroadcastRefTag(String rawPayload) {
        if (rawPayload == null) return "";
        try {
            String clean = rawPayload;
            while (clean.contains("[BC_REF]:") || clean.contains("[MSG_REF]:")) {
                int bcIdx = clean.indexOf("[BC_REF]:");
                int msgIdx = clean.indexOf("[MSG_REF]:");
                // Picks the tag that occurs first: a message reference wins when present and
                // either no broadcast tag exists or it comes earlier.
                boolean isMsgRef = msgIdx >= 0 && (bcIdx < 0 || msgIdx < bcIdx);
                String tag = isMsgRef ? "[MSG_REF]:" : "[BC_REF]:";
                int bIdx = clean.indexOf(tag);

                String bPart = clean.substring(bIdx + tag.length());
                int sepIdx = bPart.indexOf("|||");
                if (sepIdx != -1) {
                    clean = bPart.substring(sepIdx + 3);
                } else {
                    break;
                }
            }
            return clean;
        } catch (Exception e) {
            return rawPayload;
        }
    }

    public static boolean isMuseReaction(String rawPayload) {
        if (rawPayload == null) return false;
        return rawPayload.contains("[MUSE_REACT]:");
    }
    /**
     * Returns the raw reaction JSON, or null if absent or unparsable. A group prefix and the
     * auto-destroy, broadcast, forward and reply tags are removed first, so the reaction tag may
     * follow any of them.
     */
    public static String extractMuseReactJson(String rawPayload) {
        if (rawPayload == null || rawPayload.isEmpty()) return null;
        try {
            String clean = rawPayload;
            if (clean.contains("[GRP_ID]:")) {
                int gIdx = clean.indexOf("[GRP_ID]:");
                // The offset 9 is the length of "[GRP_ID]:". Everything up to and including the
                // group tag's separator is discarded, and without a separator the payload is used
                // whole.
                String gPart = clean.substring(gIdx + 9);
                int sepIdx = gPart.indexOf("|||");
                if (sepIdx != -1) clean = gPart.substring(sepIdx + 3);
            }
            clean = stripAutoDestroyTag(clean);
            clean = stripBroadcastRefTag(clean);
            clean = stripForwardRefTag(clean);
            clean = stripReplyRefTag(clean);

            if (clean.contains("[MUSE_REACT]:")) {
                int mIdx = clean.indexOf("[MUSE_REACT]:");
                // The offset 13 is the length of "[MUSE_REACT]:". The value ends at the next
                // "|||", so a reaction value that contains "|||" would be cut short.
                String mPart = clean.substring(mIdx + 13);
                int sepIdx = mPart.indexOf("|||");
                if (sepIdx != -1) return mPart.substring(0, sepIdx);
            }
        } catch (Exception e) {}
        return null;
    }

    /**
     * Like stripBroadcastRefTag, each pass keeps only the text after the reaction tag's separator,
     * discarding anything before the tag.
     */
    public static String stripMuseReactTag(String rawPayload) {
        if (rawPayload == null) return "";
        String clean = rawPayload;
        try {
            while (clean.contains("[MUSE_REACT]:")) {
                int mIdx = clean.indexOf("[MUSE_REACT]:");
                String mPart = clean.substring(mIdx + 13);
                int sepIdx = mPart.indexOf("|||");
                if (sepIdx != -1) {
                    clean = mPart.substring(sepIdx + 3);
                } else {
                    break;
                }
            }
        } catch (Exception e) {
            return rawPayload;
        }
        return clean;
    }
    /**
     * Finds reply JSON after removing the group prefix, auto-destroy and reference tags and one
     * forward tag, which keeps the order group, auto-destroy, references, forward, reply. Returns
     * null when there is no complete reply tag or any step throws.
     */
    public static String extractReplyRefJson(String rawPayload) {
        if (rawPayload == null || rawPayload.isEmpty()) return null;
        try {
            String clean = rawPayload;

            if (clean.contains("[GRP_ID]:")) {
                int gIdx = clean.indexOf("[GRP_ID]:");
                String gPart = clean.substring(gIdx + 9);
                int sepIdx = gPart.indexOf("|||");
                if (sepIdx != -1) clean = gPart.substring(sepIdx + 3);
            }

            clean = stripAutoDestroyTag(clean);
            clean = stripBroadcastRefTag(clean);

            if (clean.contains("[FORWARD_REF]:")) {
                int fIdx = clean.indexOf("[FORWARD_REF]:");
                String fPart = clean.substring(fIdx + 14);
                int sepIdx = fPart.indexOf("|||");
                if (sepIdx != -1) {
                    clean = fPart.substring(sepIdx + 3);
                }
            }

            if (clean.contains("[REPLY_REF]:")) {
                int rIdx = clean.indexOf("[REPLY_REF]:");
                // The offset 12 is the length of "[REPLY_REF]:".
                String rPart = clean.substring(rIdx + 12);
                int sepIdx = rPart.indexOf("|||");
                if (sepIdx != -1) {
                    return rPart.substring(0, sepIdx);
                }
            }
        } catch (Exception e) {}
        return null;
    }

    /**
     * Removes only the first reply tag, returning the text after its separator; a missing
     * separator leaves the payload unchanged.
     */
    public static String stripReplyRefTag(String rawPayload) {
        if (rawPayload == null) return "";
        try {
            if (rawPayload.contains("[REPLY_REF]:")) {
                int rIdx = rawPayload.indexOf("[REPLY_REF]:");
                String rPart = rawPayload.substring(rIdx + 12);
                int sepIdx = rPart.indexOf("|||");
                if (sepIdx != -1) {
                    return rPart.substring(sepIdx + 3);
                }
            }
        } catch (Exception e) {
            return rawPayload;
        }
        return rawPayload;
    }

    /**
     * Reads the "caption" field from forward-tag JSON. It returns "" when the JSON lacks a
     * caption, and null when there is no complete forward tag or the JSON fails to parse.
     */
    public static String extractForwardCaption(String rawPayload) {
        if (rawPayload == null) return null;
        try {
            String clean = rawPayload;
            if (clean.contains("[GRP_ID]:")) {
                int gIdx = clean.indexOf("[GRP_ID]:");
                String gPart = clean.substring(gIdx + 9);
                int sepIdx = gPart.indexOf("|||");
                if (sepIdx != -1) clean = gPart.substring(sepIdx + 3);
            }

            clean = stripAutoDestroyTag(clean);
            clean = stripBroadcastRefTag(clean);
            if (clean.contains("[FORWARD_REF]:")) {
                int fIdx = clean.indexOf("[FORWARD_REF]:");
                // The offset 14 is the length of "[FORWARD_REF]:".
                String fPart = clean.substring(fIdx + 14);
                int sepIdx = fPart.indexOf("|||");
                if (sepIdx != -1) {
                    String jsonStr = fPart.substring(0, sepIdx);
                    return new JSONObject(jsonStr).optString("caption", "");
                }
            }
        } catch (Exception e) {}
        return null;
    }

    /**
     * Removes only the first forward tag; any prefix before it is dropped along with the tag.
     */
    public static String stripForwardRefTag(String rawPayload) {
        if (rawPayload == null) return "";
        try {
            if (rawPayload.contains("[FORWARD_REF]:")) {
                int fIdx = rawPayload.indexOf("[FORWARD_REF]:");
                String fPart = rawPayload.substring(fIdx + 14);
                int sepIdx = fPart.indexOf("|||");
                if (sepIdx != -1) {
                    return fPart.substring(sepIdx + 3);
                }
            }
        } catch (Exception e) {
            return rawPayload;
        }
        return rawPayload;
    }

    /**
     * Builds a one-line label for search results. After stripping tags and an "[EDITED]:" prefix,
     * special kinds map to fixed labels in a fixed order: poke, location, peer contact, image,
     * media or voice, document, multi-media, then encrypted. Anything else returns the body with
     * newlines turned into spaces. For example, type "IMAGE" with JSON caption " hi " gives "hi".
     */
    public static String getSearchDisplayText(String msgType, String rawPayload) {
        if (rawPayload == null) return "";

        String clean = rawPayload;
        try {
            if (clean.contains("[GRP_ID]:")) {
                int gIdx = clean.indexOf("[GRP_ID]:");
                String gPart = clean.substring(gIdx + 9);
                int sepIdx = gPart.indexOf("|||");
                if (sepIdx != -1) clean = gPart.substring(sepIdx + 3);
            }

            clean = stripAutoDestroyTag(clean);
            clean = stripBroadcastRefTag(clean);
            clean = stripForwardRefTag(clean);
            clean = stripReplyRefTag(clean);

            // The offset 9 is the length of "[EDITED]:". Only a prefix at the very start is
            // removed.
            if (clean.startsWith("[EDITED]:")) {
                clean = clean.substring(9);
            }
        } catch (Throwable ignored) {}

        String t = msgType != null ? msgType.toUpperCase(java.util.Locale.US) : "";
        if ("POKE".equals(t) || clean.contains("POKE_SIGNAL_")) return "Poke message";
        if (clean.contains("[MY_POSITION]:")) return "Location";
        if (clean.contains("[JSON_PEER_SHARE]:")) return "Peer contact";

        // The offset 11 is the length of "[RICH_TXT]:". Rich text is reduced to its plain "text"
        // field, and when the JSON is invalid the text after the tag is used as is.
        if (clean.startsWith("[RICH_TXT]:")) {
            try {
                String txt = new JSONObject(clean.substring(11)).optString("text", "");
                clean = txt;
            } catch (Throwable ignored) {
                clean = clean.substring(11);
            }
        }
        if ("IMAGE".equals(t) || clean.startsWith("[JSON_IMG]:")) {
            String cap = extractJsonCaption(clean, "[JSON_IMG]:");
            return cap != null && !cap.trim().isEmpty() ? cap.trim() : "Photo Message";
        }
        if ("MEDIA".equals(t) || "VOICE".equals(t) || clean.startsWith("[JSON_MED]:")) {
            String cap = extractJsonCaption(clean, "[JSON_MED]:");
            if (cap != null && !cap.trim().isEmpty()) return cap.trim();
            if ("VOICE".equals(t)) return "Voice Message";
            // With no caption and a non-voice type, a video extension anywhere in the payload or
            // an is_video flag written without spaces selects the video label; otherwise it is
            // labelled audio.
            String lower = clean.toLowerCase(java.util.Locale.US);
            boolean isVideo = lower.contains(".mp4") || lower.contains(".3gp") || lower.contains(".mkv") ||
                    lower.contains("\"is_video\":true");
            return isVideo ? "Video Message" : "Audio Message";
        }
        if ("DOCUMENT".equals(t)) return "Document Message";
        if ("MULTI_MEDIA".equals(t)) return "Multiple Media Files";
        if (com.evdedex.SecurityHelper.isSecureEncryptedEnvelope(clean)) return "Encrypted message";
        return clean.replace("\n", " ").trim();
    }

    /**
     * Parses the JSON that follows the tag's first occurrence and returns its caption, or null
     * when the tag is missing, the field is absent or parsing fails.
     */
    private static String extractJsonCaption(String clean, String tag) {
        try {
            int idx = clean.indexOf(tag);
            if (idx < 0) return null;
            return new JSONObject(clean.substring(idx + tag.length())).optString("caption", null);
        } catch (Throwable e) { return null; }
    }

    /**
     * Turns styled text into a "[RICH_TXT]:" record {"text":...,
     * "spans":[{"s":start,"e":end,"t":type,"v":value}]} that fromHtmlSafe reverses. It returns
     * plain text when no supported style span is present, or if building the JSON fails.
     */
    public static String toHtmlSafe(Spanned text) {
        if (text == null) return "";
        // All spans are collected, so non-style spans also reach the second loop, where the final
        // else skips them.
        Object[] spans = text.getSpans(0, text.length(), Object.class);
        boolean hasFormatting = false;
        for (Object s : spans) {
            if (s instanceof StyleSpan || s instanceof UnderlineSpan || s instanceof StrikethroughSpan || s instanceof TypefaceSpan || 
                s instanceof ForegroundColorSpan || s instanceof AbsoluteSizeSpan) {
                hasFormatting = true; break;
            }
        }
        if (!hasFormatting) return text.toString();
        
        try {
            JSONObject obj = new JSONObject();
            obj.put("text", text.toString());
            JSONArray arr = new JSONArray();
            for (Object s : spans) {
                int start = text.getSpanStart(s);
                int end = text.getSpanEnd(s);
                JSONObject item = new JSONObject();
                item.put("s", start);
                item.put("e", end);
                if (s instanceof StyleSpan) {
                    int style = ((StyleSpan)s).getStyle();
                    // Only plain bold or plain italic is stored; any other style value, such as
                    // bold-italic together, is skipped by the continue and lost.
                    if (style == Typeface.BOLD) item.put("t", "bold");
                    else if (style == Typeface.ITALIC) item.put("t", "italic");
                    else continue;
                } else if (s instanceof UnderlineSpan) {
                    item.put("t", "underline");
                } else if (s instanceof StrikethroughSpan) {
                    item.put("t", "strikethrough");
                } else if (s instanceof TypefaceSpan) {
                    item.put("t", "font");
                    item.put("v", ((TypefaceSpan)s).getFamily());
                } else if (s instanceof ForegroundColorSpan) {
                    item.put("t", "color");
                    item.put("v", ((ForegroundColorSpan)s).getForegroundColor());
                } else if (s instanceof AbsoluteSizeSpan) {
                    item.put("t", "size");
                    item.put("v", ((AbsoluteSizeSpan)s).getSize());
                } else continue;
                arr.put(item);
            }
            obj.put("spans", arr);
            return "[RICH_TXT]:" + obj.toString();
        } catch (Exception e) {
            return text.toString();
        }
    }

    /**
     * True if the string has a '%' followed by two hex digits, e.g. "a%20b" at index 1. Stopping
     * the loop two characters before the end keeps the i+1 and i+2 reads in range.
     */
    private static boolean hasPercentHexSequence(String s) {
        if(s == null) return false;
        for(int i=0;i<s.length()-2;i++){
            if(s.charAt(i)=='%'){
                char c1=s.charAt(i+1), c2=s.charAt(i+2);
                boolean h1=((c1>='0'&&c1<='9')||(c1>='a'&&c1<='f')||(c1>='A'&&c1<='F'));
                boolean h2=((c2>='0'&&c2<='9')||(c2>='a'&&c2<='f')||(c2>='A'&&c2<='F'));
                if(h1&&h2) return true;
            }
        }
        return false;
    }

    /**
     * Renders a payload for display. The group prefix and all reference, forward, reply,
     * auto-destroy and reaction tags are removed, and then the cache is checked. A "[RICH_TXT]:"
     * record is rebuilt into spans. Otherwise percent-escaped text is URL-decoded, and text with
     * '<' or '&' is parsed as HTML. The result is cached under the stripped payload, so identical
     * bodies with different tags share one entry.
     */
    public static Spanned fromHtmlSafe(String payload) {
        if (payload == null) return new SpannableString("");

        if (payload.contains("[GRP_ID]:")) {
            int gIdx = payload.indexOf("[GRP_ID]:");
            String gPart = payload.substring(gIdx + 9);
            int sepIdx = gPart.indexOf("|||");
            if (sepIdx != -1) payload = gPart.substring(sepIdx + 3);
        }
        payload = stripAutoDestroyTag(payload);
        payload = stripBroadcastRefTag(payload);
        payload = stripForwardRefTag(payload);
        payload = stripReplyRefTag(payload);
        payload = stripMuseReactTag(payload);

        // The cache lock is released between lookup and store, so two threads may both render the
        // same payload; the later put simply replaces the earlier result.
        synchronized(textCache) {
            Spanned cached = textCache.get(payload);
            if (cached != null) return cached;
        }

        Spanned result = null;

        if (payload.startsWith("[RICH_TXT]:")) {
            try {
                String jsonStr = payload.substring(11);
                JSONObject obj = new JSONObject(jsonStr);
                String text = obj.getString("text");
                SpannableString ss = new SpannableString(text != null ? text : "");
                JSONArray arr = obj.optJSONArray("spans");
                if (arr != null) {
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject s = arr.getJSONObject(i);
                        int start = s.getInt("s");
                        int end = s.getInt("e");
                        String type = s.getString("t");
                        // Spans outside the text or with start after end are skipped rather than
                        // thrown, so a damaged entry drops only that style.
                        if (start < 0 || end > ss.length() || start > end) continue;
                        if ("bold".equals(type)) ss.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        else if ("italic".equals(type)) ss.setSpan(new StyleSpan(Typeface.ITALIC), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        else if ("underline".equals(type)) ss.setSpan(new UnderlineSpan(), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        else if ("strikethrough".equals(type)) ss.setSpan(new StrikethroughSpan(), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        else if ("font".equals(type)) {
                            String val = s.getString("v");
                            ss.setSpan(new TypefaceSpan(val), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        } else if ("color".equals(type)) {
                            int val = s.getInt("v");
                            ss.setSpan(new ForegroundColorSpan(val), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        } else if ("size".equals(type)) {
                            int val = s.getInt("v");
                            // The true flag makes the stored size count as density-independent
                            // pixels.
                            ss.setSpan(new AbsoluteSizeSpan(val, true), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    }
                }
                result = ss;
            } catch (Exception e) {}
        }

        if (result == null) {
            String cleanText = payload;
            // URL decoding is skipped for JSON and E2EE-tagged payloads so that percent sequences
            // inside them stay intact; a decode failure keeps the undecoded text.
            if (hasPercentHexSequence(cleanText) &&
                    !cleanText.startsWith("[JSON_") &&
                    !cleanText.startsWith("[E2EE_") &&
                    !cleanText.startsWith("[E2EE]:")) {
                try {
                    cleanText = java.net.URLDecoder.decode(cleanText, "UTF-8");
                } catch (Exception ignored) {  }
            }
            if (cleanText == null) cleanText = "";
            if (cleanText.contains("<") || cleanText.contains("&")) {
                try {
                    // Only data:image sources are decoded. The Base64 after the comma becomes a
                    // bitmap scaled to a 54 dp square and cropped circular. Any other source, or a
                    // failed decode, gets a 1 by 1 transparent drawable.
                    Html.ImageGetter imageGetter = source -> {
                        try {
                            if (source != null && source.startsWith("data:image")) {
                                int comma = source.indexOf(',');
                                String b64 = comma >= 0 ? source.substring(comma + 1) : source;
                                byte[] bytes = Base64.decode(b64, Base64.DEFAULT);
                                Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                                if (bmp != null) {
                                    float density = Resources.getSystem().getDisplayMetrics().density;
                                    int size = (int) (54 * density);
                                    Bitmap scaled = Bitmap.createScaledBitmap(bmp, size, size, true);
                                    Bitmap circular = com.evdedex.UIManager.getCircularBitmap(scaled);
                                    BitmapDrawable d = new BitmapDrawable(Resources.getSystem(), circular);
                                    d.setBounds(0, 0, size, size);
                                    return d;
                                }
                            }
                        } catch (Exception ignored) {}
                        ColorDrawable empty = new ColorDrawable(Color.TRANSPARENT);
                        empty.setBounds(0, 0, 1, 1);
                        return empty;
                    };
                    // From API 24 the flag-taking overload is used with legacy mode; older
                    // releases use the two-argument form.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                        result = Html.fromHtml(cleanText, Html.FROM_HTML_MODE_LEGACY, imageGetter, null);
                    } else {
                        result = Html.fromHtml(cleanText, imageGetter, null);
                    }
                } catch (Exception e) {
                    result = new SpannableString(cleanText);
                }
            } else {
                result = new SpannableString(cleanText);
            }
        }

        synchronized(textCache) {
            textCache.put(payload, result);
        }
        return result;
    }

    private static boolean isValidWebUrlCandidate(String candidate) {
        if (candidate == null) return false;
        String lower = candidate.toLowerCase(Locale.ROOT);
        boolean hasScheme = lower.startsWith("http://") || lower.startsWith("https://");
        boolean hasWww = lower.startsWith("www.");
        if (hasScheme || hasWww) {
            try {
                String normalized = hasWww ? "http://" + lower : lower;
                String host = android.net.Uri.parse(normalized).getHost();
                return isValidHost(host);
            } catch (Throwable e) {
                return false;
            }
        }
        if (Patterns.IP_ADDRESS.matcher(lower).matches()) return true;
        return isValidDomain(lower);
    }

    /**
     * Accepts localhost, an IP address, or a domain that passes isValidDomain; a null or empty
     * host is rejected.
     */
    private static boolean isValidHost(String host) {
        if (host == null || host.isEmpty()) return false;
        String lower = host.toLowerCase(Locale.ROOT);
        if ("localhost".equals(lower)) return true;
        if (Patterns.IP_ADDRESS.matcher(lower).matches()) return true;
        return isValidDomain(lower);
    }

    /**
     * Requires at least two labels, none empty or starting or ending with a hyphen, and a known
     * ending. For example "foo.co.uk" passes through the suffix "co.uk", "example.com" passes
     * through "com", and "example.zzz" fails.
     */
    private static boolean isValidDomain(String domain) {
        if (!DOMAIN_NAME_PATTERN.matcher(domain).matches()) return false;
        String[] labels = domain.split("\\.");
        if (labels.length < 2) return false;
        for (String label : labels) {
            if (label.isEmpty() || label.startsWith("-") || label.endsWith("-")) return false;
        }
        String tld = labels[labels.length - 1];
        if (labels.length >= 3) {
            String suffix = labels[labels.length - 2] + "." + tld;
            if (KNOWN_SECOND_LEVEL_SUFFIXES.contains(suffix)) return true;
        }
        return KNOWN_TLDS.contains(tld);
    }

    /**
     * Adds web and email links and replaces each resulting URLSpan with a ClickableSpan plus
     * colour and style spans over the same range and flags. A SpannableStringBuilder argument is
     * modified in place; any other CharSequence is copied first.
     */
    public static void applyLinkify(TextView tv, CharSequence text) {
        if (tv == null) return;
        if (text == null) {
            tv.setText("");
            return;
        }
        SpannableStringBuilder ssb = (text instanceof SpannableStringBuilder)
                ? (SpannableStringBuilder) text
                : new SpannableStringBuilder(text);

        // Web links are added before email links, so each range keeps the link from the pass that
        // created it.
        Linkify.addLinks(ssb, WEB_LINK_PATTERN, null, WEB_LINK_FILTER, null);
        Linkify.addLinks(ssb, Patterns.EMAIL_ADDRESS, "mailto:", null, null);

        URLSpan[] spans = ssb.getSpans(0, ssb.length(), URLSpan.class);
        for (URLSpan span : spans) {
            int start = ssb.getSpanStart(span);
            int end = ssb.getSpanEnd(span);
            int flags = ssb.getSpanFlags(span);

            String url = span.getURL();
            // The original URLSpan is removed so a tap runs only the custom handler below.
            ssb.removeSpan(span);

            final boolean emailFlag = url != null && url.startsWith("mailto:");

            ClickableSpan cs = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    try {
                        Context c = widget.getContext();
                        if (c instanceof ChatActivity) ((ChatActivity) c).hideCustomKeyboardIfVisible();

                        Intent i;
                        if (emailFlag) {
                            i = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                        } else {
                            String u = url;
                            // Bare domains found without a scheme open as https links.
                            if (u != null && !u.startsWith("http://") && !u.startsWith("https://")) u = "https://" + u;
                            i = new Intent(Intent.ACTION_VIEW, Uri.parse(u));
                        }
                        // A new-task flag lets the context start the activity even when it is not
                        // an Activity. The two static flags are set before launching so those
                        // activities can see that an external app is opening.
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        ChatActivity.isExternalIntentActive = true;
                        MainActivity.isSwitchingActivity = true;
                        widget.getContext().startActivity(i);

                    } catch (Exception e) {
                    }
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    if (emailFlag) {
                        ds.setColor(Color.parseColor("#B026FF"));
                        ds.setTypeface(Typeface.create(ds.getTypeface(), Typeface.ITALIC));
                        ds.setUnderlineText(false);
                    } else {
                        ds.setColor(Color.parseColor("#2196F3"));
                        ds.setUnderlineText(true);
                    }
                }
            };

            ssb.setSpan(cs, start, end, flags);
            if (emailFlag) {
                ssb.setSpan(new ForegroundColorSpan(Color.parseColor("#B026FF")), start, end, flags);
                ssb.setSpan(new StyleSpan(Typeface.ITALIC), start, end, flags);
            } else {
                ssb.setSpan(new ForegroundColorSpan(Color.parseColor("#2196F3")), start, end, flags);
                ssb.setSpan(new UnderlineSpan(), start, end, flags);
            }
        }

        tv.setText(ssb);
        // Link handling is turned on only when at least one link span exists; otherwise the
        // movement method is cleared so plain text views do not handle link taps.
        if (spans.length > 0) {
            tv.setMovementMethod(LinkMovementMethod.getInstance());
            tv.setLinksClickable(true);
            tv.setFocusable(false);
            tv.setClickable(true);
            tv.setLongClickable(false);
        } else {
            tv.setMovementMethod(null);
            tv.setLinksClickable(false);
        }
    }

    public static String extractFirstWebUrl(String text) {
        if (text == null) return null;
        try {
            Matcher m = WEB_LINK_PATTERN.matcher(text);
            while (m.find()) {
                String u = m.group();
                if (u == null || !isValidWebUrlCandidate(u)) continue;
                String ul = u.toLowerCase(Locale.ROOT);
                if (ul.startsWith("mailto:")) continue;
                if (Patterns.EMAIL_ADDRESS.matcher(u).matches()) continue;
                // A match that contains '@' but has no scheme and no www prefix is treated as
                // email-like and skipped.
                if (u.contains("@") && !u.contains("://") && !ul.startsWith("www.")) continue;
                int start = m.start();
                if (start > 0 && text.charAt(start - 1) == '@') continue;
                boolean insideEmail = false;
                try {
                    // Every email in the full text is scanned, and a link lying wholly inside one
                    // is skipped.
                    Matcher em = Patterns.EMAIL_ADDRESS.matcher(text);
                    while (em.find()) {
                        if (start >= em.start() && m.end() <= em.end()) { insideEmail = true; break; }
                    }
                } catch (Exception ignored) {}
                if (insideEmail) continue;
                
                if (!u.startsWith("http://") && !u.startsWith("https://")) u = "https://" + u;
                return u;
            }
        } catch (Exception ignored) {}
        return null;
    }
    /**
     * Returns how many emoji code points a message has if it has nothing else apart from the
     * characters EMOJI_CLEAN_PATTERN removes, and -1 otherwise. For example "👍 👍" gives 2, while a
     * blank message or any letter gives -1.
     */
    public static int getEmojiCountIfOnlyEmojis(String text) {
        if (text == null || text.trim().isEmpty()) return -1;
        String cleaned = EMOJI_CLEAN_PATTERN.matcher(text).replaceAll("");
        if (cleaned.isEmpty()) return -1;

        int emojiCount = 0;
        int len = cleaned.length();
        for (int i = 0; i < len; ) {
            int codePoint = cleaned.codePointAt(i);
            if (!isEmojiCodepoint(codePoint)) return -1;
            emojiCount++;
            // Advancing by charCount steps over both halves of a surrogate pair, so each
            // supplementary code point is counted once.
            i += Character.charCount(codePoint);
        }
        return emojiCount;
    }

    /**
     * Code point ranges accepted as emoji, covering the main supplementary emoji and symbol
     * blocks, regional indicators, tag characters and several BMP symbol and arrow ranges.
     */
    private static boolean isEmojiCodepoint(int cp) {
        return (cp >= 0x1F600 && cp <= 0x1F64F) ||
                (cp >= 0x1F300 && cp <= 0x1F5FF) ||
                (cp >= 0x1F680 && cp <= 0x1F6FF) ||
                (cp >= 0x1F700 && cp <= 0x1F77F) ||
                (cp >= 0x1F780 && cp <= 0x1F7FF) ||
                (cp >= 0x1F800 && cp <= 0x1F8FF) ||
                (cp >= 0x1F900 && cp <= 0x1F9FF) ||
                (cp >= 0x1FA00 && cp <= 0x1FA6F) ||
                (cp >= 0x1FA70 && cp <= 0x1FAFF) ||
                (cp >= 0x1F1E6 && cp <= 0x1F1FF) ||
                (cp >= 0x2600 && cp <= 0x26FF) ||
                (cp >= 0x2700 && cp <= 0x27BF) ||
                (cp >= 0x2300 && cp <= 0x23FF) ||
                (cp >= 0x2B50 && cp <= 0x2B55) ||
                (cp >= 0x25AA && cp <= 0x25FE) ||
                (cp >= 0x203C && cp <= 0x2049) ||
                (cp >= 0x2194 && cp <= 0x21AA) ||
                (cp >= 0xE0020 && cp <= 0xE007F) ||
                (cp >= 0x1F000 && cp <= 0x1F02F);
    }
}
