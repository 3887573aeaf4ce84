/*
 * Forwards chat messages to accepted groups and unblocked friends, either one message with an
 * editable caption or a batch of selected messages without one. The single path runs
 * handleForwardAction, then showForwardRecipientsDialog, then executeForwardTransmission; the
 * batch path runs handleForwardMultipleAction, then showForwardRecipientsDialogForMultiple, then
 * executeForwardTransmissionMultiple. Each entry point strips reply and forward tags and refuses
 * to go on unless the media is found on the device. Each dialog keeps its checked recipient ids in
 * its own HashSet. The send step works on a background thread, saves and broadcasts one copy per
 * recipient prefixed with "[FORWARD_REF]:{json}|||", and then reports on the UI thread.
 */
package com.evdedex;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handles forwarding of chat messages: recipient selection, checking that media files exist on the device,
 * and sending to the chosen recipients with an optional caption.
 */
public class ChatForwardManager {

    /**
     * Entry point for forwarding one message. The caption has to be read before any tag is
     * stripped, and media must be present locally before the recipient dialog opens.
     */
    public static void handleForwardAction(final AppCompatActivity activity, final LocalRepo localRepo, final String myDeviceId, final String msgType, final String rawPayload, final String attachPath) {
        // Extract any custom caption from rawPayload
        final String existingCaption = extractForwardCaption(rawPayload);
        // Order matters here: the caption above was read from the raw payload because
        // stripForwardRefTag removes the forward tag that carries it. Reply tags are removed
        // first, then every nested forward tag.
        String toClean = ChatTextHelper.stripReplyRefTag(rawPayload);
        final String cleanPayload = stripForwardRefTag(toClean);

        // Step 1: Make sure the media file exists on the device (text messages are skipped)
        String resolvedPath = attachPath;
        // Only TEXT skips the file check. A null msgType fails the case-insensitive comparison and
        // is treated as media.
        if (!"TEXT".equalsIgnoreCase(msgType)) {
            File localFile = ChatHistoryHelper.findLocalFile(activity, attachPath, cleanPayload);
            // A file that is found but empty counts as missing, so a half-written download cannot
            // be forwarded.
            if (localFile != null && localFile.exists() && localFile.length() > 0) {
                resolvedPath = localFile.getAbsolutePath();
            } else {
                // No single file was found, so the check falls back to a per-type lookup based on
                // the payload's JSON names. For multi-media this is the only check that can pass,
                // and resolvedPath then stays as the original attachPath.
                boolean allDownloaded = verifyAllFilesDownloadedLocally(activity, localRepo, msgType, cleanPayload, attachPath);
                if (!allDownloaded) {
                    // The notice has no action: its callback is empty, and the return ends the
                    // forward without showing the recipient dialog.
                    GlassDialog.show(activity, "Security Notice", "For data security and integrity, all media files must be downloaded to your local device before forwarding.", null, false, true, (confirmed, text) -> {});
                    return;
                }
            }
        }

        // Step 2: Show Recipient Forward Selector
        showForwardRecipientsDialog(activity, localRepo, myDeviceId, msgType, cleanPayload, resolvedPath, existingCaption, null);
    }

    /**
     * Removes every "[FORWARD_REF]:{json}|||" prefix and returns what follows the last one. For
     * example, "[FORWARD_REF]:{\"caption\":\"hi\"}|||hello" becomes "hello". Text before a tag is
     * dropped along with it. Null gives "". A tag without a closing "|||" ends the loop and is
     * left in the result. An exception returns the input unchanged.
     */
    public static String stripForwardRefTag(String raw) {
        if (raw == null) return "";
        String working = raw;
        try {
            // The loop handles chains of forward tags from messages that were forwarded more than
            // once, peeling one tag per pass.
            while (working.contains("[FORWARD_REF]:")) {
                int start = working.indexOf("[FORWARD_REF]:");
                // 14 is the length of "[FORWARD_REF]:", so sub starts at the tag's JSON object.
                String sub = working.substring(start + 14);
                int sep = sub.indexOf("|||");
                if (sep != -1) {
                    working = sub.substring(sep + 3);
                } else break;
            }
        } catch (Exception e) {
            return raw;
        }
        return working;
    }

    /**
     * Returns the caption from the first forward tag when it is non-empty. Otherwise it returns
     * the "caption" field of the typed JSON payload beneath the tags. Null input, absent captions
     * and any parse failure all give null.
     */
    public static String extractForwardCaption(String raw) {
        if (raw == null) return null;
        try {
            if (raw.contains("[FORWARD_REF]:")) {
                int start = raw.indexOf("[FORWARD_REF]:");
                String sub = raw.substring(start + 14);
                int sep = sub.indexOf("|||");
                if (sep != -1) {
                    // The JSON object is the text between the tag and the first "|||".
                    String obj = sub.substring(0, sep);
                    JSONObject json = new JSONObject(obj);
                    String cap = json.optString("caption", "");
                    // An empty forward caption does not end the search; the payload's own caption
                    // below is tried next.
                    if (!cap.isEmpty()) return cap;
                }
            }
            String clean = stripForwardRefTag(raw);
            if (clean.contains("[JSON_")) {
                // The JSON starts after the first colon. For "[JSON_IMG]:{\"caption\":\"x\"}" the
                // colon is at index 10, so jsonStr is {"caption":"x"}. If "[JSON_" appears later
                // in the text, the first colon may fall elsewhere; the parse then fails and null
                // is returned.
                int colon = clean.indexOf(":");
                if (colon != -1) {
                    String jsonStr = clean.substring(colon + 1);
                    JSONObject json = new JSONObject(jsonStr);
                    // With a null fallback, optString returns null rather than an empty string
                    // when the field is absent.
                    return json.optString("caption", null);
                }
            }
        } catch (Exception e) {}
        return null;
    }

    /**
     * Checks per message type whether the media named inside the typed payload exists locally with
     * a non-zero length. TEXT and POKE need no file and pass at once.
     */
    private static boolean verifyAllFilesDownloadedLocally(Context context, LocalRepo localRepo, String msgType, String cleanPayload, String attachPath) {
        try {
            if ("TEXT".equalsIgnoreCase(msgType) || "POKE".equalsIgnoreCase(msgType)) return true;
            if ("IMAGE".equalsIgnoreCase(msgType)) {
                String oName = cleanPayload;
                // The substring offsets match each prefix length: "[JSON_IMG]:", "[JSON_MED]:" and
                // "[JSON_DOC]:" are 11 characters, "[JSON_VOICE]:" is 13 and "[JSON_MULTI_MED]:"
                // is 17.
                if (cleanPayload.startsWith("[JSON_IMG]:")) {
                    JSONObject json = new JSONObject(cleanPayload.substring(11));
                    // For images and media the compressed name is preferred, then the original
                    // name, then the whole payload as a bare file name.
                    oName = json.optString("compressed_name", json.optString("original_name", cleanPayload));
                }
                File f = ChatHistoryHelper.findLocalFile(context, attachPath, oName);
                return f != null && f.exists() && f.length() > 0;
            }
            if ("MEDIA".equalsIgnoreCase(msgType)) {
                String oName = cleanPayload;
                if (cleanPayload.startsWith("[JSON_MED]:")) {
                    JSONObject json = new JSONObject(cleanPayload.substring(11));
                    oName = json.optString("compressed_name", json.optString("original_name", cleanPayload));
                }
                File f = ChatHistoryHelper.findLocalFile(context, attachPath, oName);
                return f != null && f.exists() && f.length() > 0;
            }
            if ("VOICE".equalsIgnoreCase(msgType)) {
                String oName = cleanPayload;
                if (cleanPayload.startsWith("[JSON_VOICE]:")) {
                    JSONObject json = new JSONObject(cleanPayload.substring(13));
                    // Voice and document payloads are looked up by original_name only.
                    oName = json.optString("original_name", cleanPayload);
                }
                File f = ChatHistoryHelper.findLocalFile(context, attachPath, oName);
                return f != null && f.exists() && f.length() > 0;
            }
            if ("DOCUMENT".equalsIgnoreCase(msgType)) {
                String oName = cleanPayload;
                if (cleanPayload.startsWith("[JSON_DOC]:")) {
                    JSONObject json = new JSONObject(cleanPayload.substring(11));
                    oName = json.optString("original_name", cleanPayload);
                }
                File f = ChatHistoryHelper.findLocalFile(context, attachPath, oName);
                return f != null && f.exists() && f.length() > 0;
            }
            // Every item of the multi-media array must be on the device. The first missing or
            // empty file fails the whole message, and items are looked up by name alone, with no
            // attach path.
            if ("MULTI_MEDIA".equalsIgnoreCase(msgType) && cleanPayload.startsWith("[JSON_MULTI_MED]:")) {
                JSONObject json = new JSONObject(cleanPayload.substring(17));
                JSONArray items = json.optJSONArray("items");
                if (items != null && items.length() > 0) {
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject obj = items.getJSONObject(i);
                        String oName = obj.optString("compressed_name", obj.optString("original_name", ""));
                        File f = ChatHistoryHelper.findLocalFile(context, null, oName);
                        if (f == null || !f.exists() || f.length() == 0) {
                            return false;
                        }
                    }
                    return true;
                }
            }
        } catch (Exception e) {}
        // Every type not matched above ends here with false, as do a multi-media payload whose
        // items array is missing or empty and any parse failure. TEXT and POKE already returned
        // true at the top.
        return "TEXT".equalsIgnoreCase(msgType) || "POKE".equalsIgnoreCase(msgType);
    }

    public static void showForwardRecipientsDialog(final AppCompatActivity activity, final LocalRepo localRepo, final String myDeviceId, final String msgType, final String cleanPayload, final String attachPath, final String initialCaption) {
        showForwardRecipientsDialog(activity, localRepo, myDeviceId, msgType, cleanPayload, attachPath, initialCaption, null);
    }

    /**
     * Builds and shows the single-message dialog: a caption field, a checkable list of recipients,
     * and Cancel and Forward buttons. The dialog does nothing if the activity is gone or closing.
     */
    public static void showForwardRecipientsDialog(final AppCompatActivity activity, final LocalRepo localRepo, final String myDeviceId, final String msgType, final String cleanPayload, final String attachPath, final String initialCaption, final Runnable onSent) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;

        final Dialog d = new Dialog(activity);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // With both set to false, the back key and outside taps cannot close the dialog, so only
        // Cancel or a successful Forward dismisses it.
        d.setCancelable(false);
        d.setCanceledOnTouchOutside(false);

        // The theme flag chosen here drives every text and background color in the dialog,
        // including the rows built later by the adapter.
        SharedPreferences prefs = activity.getSharedPreferences("ThemePrefs", Context.MODE_PRIVATE);
        final boolean isDark = prefs.getBoolean("isDark", false);
        float density = activity.getResources().getDisplayMetrics().density;

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        // Sizes are given in dp and multiplied by the screen density. For example, 20 dp at
        // density 2.0 is 40 px.
        root.setPadding((int) (20 * density), (int) (22 * density), (int) (20 * density), (int) (22 * density));
        root.setBackground(AppPanels.getFlatGlass(activity, isDark));

        TextView tvTitle = new TextView(activity);
        tvTitle.setText("Forward Message");
        tvTitle.setTextSize(18);
        tvTitle.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        tvTitle.setTextColor(isDark ? Color.WHITE : Color.parseColor("#0F172A"));
        tvTitle.setGravity(Gravity.CENTER);
        root.addView(tvTitle);

        TextView tvCaptionLabel = new TextView(activity);
        tvCaptionLabel.setText("Caption (Optional - Highlight text to format):");
        tvCaptionLabel.setTextSize(12);
        tvCaptionLabel.setTextColor(ThemeHelper.getDialogBodyTextColor(isDark));
        LinearLayout.LayoutParams capLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        capLp.topMargin = (int) (12 * density);
        tvCaptionLabel.setLayoutParams(capLp);
        root.addView(tvCaptionLabel);

        final EditText etCaption = new EditText(activity);
        etCaption.setHint("Add a caption...");
        etCaption.setTextColor(isDark ? Color.WHITE : Color.parseColor("#0F172A"));
        etCaption.setHintTextColor(Color.parseColor("#88808080"));
        etCaption.setTextSize(14f);
        etCaption.setMaxLines(3);
        etCaption.setBackground(AppPanels.getPillInputBg(activity, isDark));
        etCaption.setPadding((int) (18 * density), (int) (10 * density), (int) (18 * density), (int) (10 * density));
        // Rich-text actions let the user format a selection. The HTML conversions below keep that
        // formatting on the way in and on the way out.
        ChatDialogManager.enableRichTextContextActions(activity, etCaption);
        
        // The existing caption is stored as HTML, so it is turned back into styled text. The
        // cursor goes to the end so typing continues after it. Blank captions leave the field
        // empty and show the hint.
        if (initialCaption != null && !initialCaption.trim().isEmpty()) {
            etCaption.setText(ChatTextHelper.fromHtmlSafe(initialCaption.trim()));
            etCaption.setSelection(etCaption.getText().length());
        }
        
        LinearLayout.LayoutParams etCapLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        etCapLp.topMargin = (int) (4 * density);
        etCapLp.bottomMargin = (int) (12 * density);
        etCaption.setLayoutParams(etCapLp);
        root.addView(etCaption);

        // Each target is a string map with id, name, phone line, an is_group flag of "1" or "0",
        // and, for groups, avatar_path. selectedTargetIds holds the checked ids and is the only
        // selection state.
        final ArrayList<HashMap<String, String>> targetList = new ArrayList<>();
        final HashSet<String> selectedTargetIds = new HashSet<>();

        // Add Groups
        ArrayList<HashMap<String, String>> groups = localRepo.getAllGroups();
        if (groups != null) {
            for (HashMap<String, String> g : groups) {
                // Only groups whose status is ACCEPTED are offered, and they are listed before
                // friends.
                if ("ACCEPTED".equalsIgnoreCase(g.get("status"))) {
                    HashMap<String, String> item = new HashMap<>();
                    item.put("id", g.get("group_id"));
                    item.put("name", GroupManager.sanitizeDisplayText(g.get("name")));
                    item.put("phone", "Group Chat");
                    item.put("is_group", "1");
                    item.put("avatar_path", g.get("avatar_path"));
                    targetList.add(item);
                }
            }
        }

        // Add Friends (Peers)
        ArrayList<HashMap<String, String>> rawContacts = localRepo.getAllContacts();
        if (rawContacts != null) {
            for (HashMap<String, String> c : rawContacts) {
                // Only FRIEND contacts are listed. A friend is skipped if either the normalized id
                // or the stored id is blocked. The normalized id is the one kept for selection and
                // sending.
                if ("FRIEND".equals(c.get("type"))) {
                    String fId = AppPanels.normalizeId(c.get("id"));
                    if (localRepo.isPeerBlocked(fId) || localRepo.isPeerBlocked(c.get("id"))) continue;

                    HashMap<String, String> dec = new HashMap<>();
                    dec.put("id", fId);
                    // Names and phone numbers are stored encrypted and are decrypted only for
                    // display in this list.
                    dec.put("name", GroupManager.sanitizeDisplayText(SecurityHelper.decrypt(c.get("name"))));
                    dec.put("phone", SecurityHelper.decrypt(c.get("phone")));
                    dec.put("is_group", "0");
                    targetList.add(dec);
                }
            }
        }

        // The adapter reads from this copy of targetList.
        final ArrayList<HashMap<String, String>> displayedList = new ArrayList<>(targetList);

        ListView lvTargets = new ListView(activity);
        lvTargets.setDivider(null);
        lvTargets.setDividerHeight(0);
        BaseAdapter targetAdapter = new BaseAdapter() {
            @Override public int getCount() { return displayedList.size(); }
            @Override public Object getItem(int i) { return displayedList.get(i); }
            @Override public long getItemId(int i) { return i; }
            @Override
            public View getView(int pos, View v, ViewGroup p) {
                // Rows are inflated once and then reused, so every field below is reset on each
                // call to avoid showing a previous row's data.
                if (v == null) v = activity.getLayoutInflater().inflate(R.layout.item_contact, p, false);
                HashMap<String, String> item = displayedList.get(pos);
                TextView tN = v.findViewById(R.id.tv_contact_name);
                TextView tP = v.findViewById(R.id.tv_contact_phone);
                CheckBox cb = v.findViewById(R.id.cb_select_contact);
                ImageView ivAvatar = v.findViewById(R.id.iv_avatar);
                ImageView badgeG = v.findViewById(R.id.tv_badge_new);
                
                final String tId = item.get("id");
                boolean isGroup = "1".equals(item.get("is_group"));
                
                if (tN != null) {
                    tN.setText(item.get("name"));
                    tN.setTextColor(isDark ? Color.WHITE : Color.parseColor("#0F172A"));
                }
                if (tP != null) {
                    tP.setText(item.get("phone"));
                }
                if (badgeG != null) {
                    if (isGroup) {
                        badgeG.setVisibility(View.VISIBLE);
                        badgeG.setImageDrawable(GroupManager.getGroupBadgeLetterG(activity));
                    } else {
                        badgeG.setVisibility(View.GONE);
                    }
                }
                if (ivAvatar != null) {
                    // A group avatar comes from its stored path. A friend avatar comes from the
                    // file avatar_<lowercased raw id>.jpg in app storage. Missing, empty or
                    // undecodable files show a default icon.
                    if (isGroup) {
                        String aPath = item.get("avatar_path");
                        File aF = (aPath != null && !aPath.isEmpty()) ? new File(aPath) : null;
                        if (aF != null && aF.exists() && aF.length() > 0) {
                            Bitmap bmp = BitmapFactory.decodeFile(aF.getAbsolutePath());
                            if (bmp != null) ivAvatar.setImageBitmap(UIManager.getCircularBitmap(bmp));
                            else ivAvatar.setImageResource(R.drawable.ic_group_default_avatar);
                        } else {
                            ivAvatar.setImageResource(R.drawable.ic_group_default_avatar);
                        }
                    } else {
                        String rawId = SecurityHelper.getRawStaticUUID(tId).toLowerCase();
                        File aF = new File(activity.getFilesDir(), "avatar_" + rawId + ".jpg");
                        if (aF.exists() && aF.length() > 0) {
                            Bitmap bmp = BitmapFactory.decodeFile(aF.getAbsolutePath());
                            if (bmp != null) ivAvatar.setImageBitmap(UIManager.getCircularBitmap(bmp));
                            else ivAvatar.setImageResource(android.R.drawable.sym_def_app_icon);
                        } else {
                            ivAvatar.setImageResource(android.R.drawable.sym_def_app_icon);
                            // When no friend avatar file exists, the default icon stays until
                            // downloadAvatar fetches one for this row.
                            AppPanels.downloadAvatar(activity, tId, ivAvatar);
                        }
                    }
                }

                if (cb != null) {
                    cb.setVisibility(View.VISIBLE);
                    // The old listener is cleared before setChecked so a listener left on a reused
                    // row cannot react to restoring the state.
                    cb.setOnCheckedChangeListener(null);
                    // The checkbox shows what is in the shared set, not what the reused view last
                    // showed, so checks stay correct while scrolling.
                    cb.setChecked(selectedTargetIds.contains(tId));
                    try {
                        ColorStateList csl = new ColorStateList(
                            new int[][]{new int[]{android.R.attr.state_checked}, new int[]{-android.R.attr.state_checked}},
                            new int[]{Color.BLACK, Color.parseColor("#4B5563")}
                        );
                        cb.setButtonTintList(csl);
                    } catch (Exception ignored) {}
                    // A click listener rather than a checked-change listener means only user taps
                    // change the selection, never the setChecked call above.
                    cb.setOnClickListener(cView -> {
                        boolean isChecked = ((CheckBox) cView).isChecked();
                        if (isChecked) {
                            selectedTargetIds.add(tId);
                        } else {
                            selectedTargetIds.remove(tId);
                        }
                    });
                }
                return v;
            }
        };
        lvTargets.setAdapter(targetAdapter);
        // The list has a fixed height of 220 dp and scrolls inside it, so a long contact list
        // cannot push the buttons off the dialog.
        LinearLayout.LayoutParams lvLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (220 * density));
        root.addView(lvTargets, lvLp);

        LinearLayout btnRow = new LinearLayout(activity);
        btnRow.setOrientation(LinearLayout.HORIZONTAL);
        btnRow.setGravity(Gravity.CENTER);
        btnRow.setPadding(0, (int) (14 * density), 0, 0);

        int minBtnWidth = (int) (110 * density);
        int minBtnHeight = (int) (44 * density);

        Button btnCancel = new Button(activity);
        btnCancel.setText("Cancel");
        btnCancel.setTextColor(Color.WHITE);
        btnCancel.setBackground(GlassDialog.get3DBlueButtonDrawable(activity, isDark));
        btnCancel.setOnClickListener(v -> d.dismiss());
        LinearLayout.LayoutParams cLp = new LinearLayout.LayoutParams(minBtnWidth, minBtnHeight);
        btnRow.addView(btnCancel, cLp);

        View spacer = new View(activity);
        LinearLayout.LayoutParams spLp = new LinearLayout.LayoutParams((int)(16*density), 1);
        btnRow.addView(spacer, spLp);

        Button btnForward = new Button(activity);
        btnForward.setText("Forward");
        btnForward.setTextColor(Color.WHITE);
        btnForward.setBackground(GlassDialog.get3DBlueButtonDrawable(activity, isDark));
        btnForward.setOnClickListener(v -> {
            // Forwarding with nothing checked only shows a hint and leaves the dialog open.
            if (selectedTargetIds.isEmpty()) {
                GlassDialog.showTransientInfo(activity, "Please select at least one recipient.");
                return;
            }
            d.dismiss();
            // The caption is turned back into HTML so formatting survives. The trim means a
            // caption of only spaces is sent as empty.
            String captionFormatted = ChatTextHelper.toHtmlSafe(etCaption.getText()).trim();
            // The selection is copied, so the background send works on a fixed list of ids.
            executeForwardTransmission(activity, localRepo, myDeviceId, msgType, cleanPayload, attachPath, captionFormatted, new ArrayList<>(selectedTargetIds));
        });
        LinearLayout.LayoutParams fLp = new LinearLayout.LayoutParams(minBtnWidth, minBtnHeight);
        btnRow.addView(btnForward, fLp);

        root.addView(btnRow);
        d.setContentView(root);

        if (d.getWindow() != null) {
            // A transparent window background lets the glass panel set on root be the only visible
            // frame.
            d.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            // The dialog takes 90 percent of the screen width. For example, 1080 px wide gives 972
            // px.
            int dW = (int) (activity.getResources().getDisplayMetrics().widthPixels * 0.9);
            d.getWindow().setLayout(dW, ViewGroup.LayoutParams.WRAP_CONTENT);
            d.getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }

        // If show throws, the method returns before scheduling the keyboard request for a dialog
        // that is not on screen.
        try { d.show(); } catch (Exception ignored) { return; }

        // The keyboard is requested 120 ms after show so the caption field is attached and can
        // take focus. Errors at that point are ignored.
        etCaption.postDelayed(() -> {
            try {
                etCaption.requestFocus();
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) imm.showSoftInput(etCaption, InputMethodManager.SHOW_IMPLICIT);
            } catch (Exception ignored) {}
        }, 120);
    }

    private static void executeForwardTransmission(final AppCompatActivity activity, final LocalRepo localRepo, final String myDeviceId, final String msgType, final String cleanPayload, final String attachPath, final String captionText, final ArrayList<String> targetIds) {
        executeForwardTransmission(activity, localRepo, myDeviceId, msgType, cleanPayload, attachPath, captionText, targetIds, null);
    }

    /**
     * Sends one message on a new thread. It finds the attachment, rebuilds the typed payload with
     * the new caption (images and videos are recompressed first), records the media for each
     * target, then saves and broadcasts a tagged copy to every unblocked target. It ends on the UI
     * thread.
     */
    private static void executeForwardTransmission(final AppCompatActivity activity, final LocalRepo localRepo, final String myDeviceId, final String msgType, final String cleanPayload, final String attachPath, final String captionText, final ArrayList<String> targetIds, final Runnable onSent) {
        new Thread(() -> {
            String updatedCleanPayload = cleanPayload;
            String resolvedAttachPath = attachPath;
            // The given path is tried first. For non-text types a missing file triggers a lookup
            // by path and payload.
            File attachFile = (attachPath != null && !attachPath.isEmpty()) ? new File(attachPath) : null;
            if ((attachFile == null || !attachFile.exists()) && !"TEXT".equalsIgnoreCase(msgType)) {
                attachFile = ChatHistoryHelper.findLocalFile(activity, attachPath, cleanPayload);
            }
            // The path saved with each message is the file's absolute path when found. A null path
            // becomes "". A path that is given but not found is kept as it is.
            if (attachFile != null && attachFile.exists()) {
                resolvedAttachPath = attachFile.getAbsolutePath();
            } else if (attachPath == null) {
                resolvedAttachPath = "";
            }

            // Defaults when the payload has no JSON: the names are the file name, or the whole
            // payload when there is no file, and both sizes are the file length, or 0 when there
            // is no file.
            String thumbB64 = "", origName = attachFile != null ? attachFile.getName() : cleanPayload, compName = origName;
            long origSize = attachFile != null ? attachFile.length() : 0, compSize = origSize;
            // isVideo defaults to true, so a MEDIA payload without JSON is treated as video.
            boolean isVideo = true, isVideoChat = false;

            // compressedFile starts as the source file and is replaced only when compression
            // succeeds, so the records below always have a path.
            File compressedFile = attachFile;
            if ("IMAGE".equalsIgnoreCase(msgType)) {
                try {
                    // Metadata from the incoming JSON is the base. A missing compressed_name falls
                    // back to the original name.
                    if (cleanPayload.startsWith("[JSON_IMG]:")) {
                        JSONObject json = new JSONObject(cleanPayload.substring(11));
                        origName = json.optString("original_name", origName);
                        compName = json.optString("compressed_name", origName);
                        thumbB64 = json.optString("thumb_base64", "");
                        origSize = json.optLong("original_size", origSize);
                        compSize = json.optLong("file_size", compSize);
                    }
                    // A local image is compressed to WebP again, limited to 1920 by the helper's
                    // name. Its thumbnail, name, size and file replace the JSON values only if the
                    // output file exists.
                    if (attachFile != null && attachFile.exists()) {
                        ChatImageHelper.WebpCompressionResult res = ChatImageHelper.compressImageToWebpMax1920(activity, attachFile, origName);
                        if (res != null && res.compressedWebpFile.exists()) {
                            thumbB64 = res.thumbBase64;
                            compName = res.cleanCompressedName;
                            compSize = res.compressedSize;
                            compressedFile = res.compressedWebpFile;
                            resolvedAttachPath = compressedFile.getAbsolutePath();
                        }
                    }
                    // The payload is rebuilt with the same keys plus the new caption, so the rest
                    // of the app can read it with the same JSON fields.
                    JSONObject finalJson = new JSONObject();
                    finalJson.put("original_name", origName);
                    finalJson.put("compressed_name", compName);
                    finalJson.put("thumb_base64", thumbB64);
                    finalJson.put("file_size", compSize);
                    finalJson.put("original_size", origSize);
                    finalJson.put("caption", captionText != null ? captionText.trim() : "");

                    // If anything above throws, this assignment is skipped and the payload goes
                    // out as received, without the new caption.
                    updatedCleanPayload = "[JSON_IMG]:" + finalJson.toString();

                    // Each target gets a media record under the compressed name. When the source
                    // file exists, it also gets one under the original name. If compression did
                    // not run, both records point at the same source path.
                    for (String targetId : targetIds) {
                        String registerPath = (compressedFile != null) ? compressedFile.getAbsolutePath() : resolvedAttachPath;
                        localRepo.recordDownloadedMedia(targetId, compName, registerPath, "IMAGE", compSize);
                        if (attachFile != null && attachFile.exists()) {
                            localRepo.recordDownloadedMedia(targetId, origName, attachFile.getAbsolutePath(), "IMAGE", origSize);
                        }
                    }
                } catch (Exception ignored) {}
            } else if ("MEDIA".equalsIgnoreCase(msgType)) {
                try {
                    // The video flags come from the payload and decide both whether compression
                    // runs and which media type is recorded.
                    if (cleanPayload.startsWith("[JSON_MED]:")) {
                        JSONObject json = new JSONObject(cleanPayload.substring(11));
                        origName = json.optString("original_name", origName);
                        compName = json.optString("compressed_name", origName);
                        thumbB64 = json.optString("thumb_base64", "");
                        origSize = json.optLong("original_size", origSize);
                        compSize = json.optLong("file_size", compSize);
                        isVideo = json.optBoolean("is_video", true);
                        isVideoChat = json.optBoolean("is_video_chat", false);
                    }
                    // Only videos are compressed. Non-video media keeps its file and the JSON
                    // metadata.
                    if (isVideo && attachFile != null && attachFile.exists()) {
                        ChatImageHelper.VideoCompressionResult res = ChatImageHelper.compressVideoToAdaptiveQuality(activity, attachFile, origName, isVideoChat);
                        // A result of 1024 bytes or less is treated as failed compression. The
                        // original file is then sent with the JSON names and sizes and a fresh
                        // thumbnail.
                        if (res != null && res.compressedVideoFile.exists() && res.compressedVideoFile.length() > 1024) {
                            thumbB64 = res.thumbBase64;
                            compName = res.cleanCompressedName;
                            compSize = res.compressedSize;
                            compressedFile = res.compressedVideoFile;
                            resolvedAttachPath = compressedFile.getAbsolutePath();
                        } else {
                            // The fallback thumbnail is written to thumb_<clean file name> in app
                            // storage, and its base64 form becomes the payload thumbnail.
                            File thumbOut = new File(activity.getFilesDir(), "thumb_" + ChatImageHelper.getCleanFileName(origName));
                            thumbB64 = StatusVideoEngine.generateVideoChatThumbnail4k(activity, attachFile, thumbOut);
                        }
                    }
                    JSONObject finalJson = new JSONObject();
                    finalJson.put("original_name", origName);
                    finalJson.put("compressed_name", compName);
                    finalJson.put("thumb_base64", thumbB64);
                    finalJson.put("file_size", compSize);
                    finalJson.put("original_size", origSize);
                    finalJson.put("is_video", isVideo);
                    finalJson.put("is_video_chat", isVideoChat);
                    finalJson.put("caption", captionText != null ? captionText.trim() : "");

                    updatedCleanPayload = "[JSON_MED]:" + finalJson.toString();

                    for (String targetId : targetIds) {
                        String registerPath = (compressedFile != null) ? compressedFile.getAbsolutePath() : resolvedAttachPath;
                        // The record type is VIDEO or AUDIO from isVideo, and only videos also get
                        // a record under their original name.
                        localRepo.recordDownloadedMedia(targetId, compName, registerPath, isVideo ? "VIDEO" : "AUDIO", compSize);
                        if (isVideo && attachFile != null && attachFile.exists()) {
                            localRepo.recordDownloadedMedia(targetId, origName, attachFile.getAbsolutePath(), "VIDEO", origSize);
                        }
                    }
                } catch (Exception ignored) {}
            } else if ("DOCUMENT".equalsIgnoreCase(msgType) || "VOICE".equalsIgnoreCase(msgType)) {
                try {
                    // The payload is split at its first colon into a type prefix and a JSON body.
                    // For "[JSON_DOC]:{...}" the prefix is "[JSON_DOC]".
                    String jsonPart = "", prefix = "";
                    int colon = cleanPayload.indexOf(":");
                    if (colon != -1) {
                        prefix = cleanPayload.substring(0, colon);
                        jsonPart = cleanPayload.substring(colon + 1);
                    }
                    JSONObject json;
                    // A body that does not start with "{" is not parsed. A JSON object is built
                    // from the file instead, and the prefix is set by type.
                    if (!jsonPart.isEmpty() && jsonPart.startsWith("{")) {
                        json = new JSONObject(jsonPart);
                    } else {
                        // For example, a plain payload "report.pdf" has no colon, so it becomes
                        // "[JSON_DOC]:{\"original_name\":...}" with the file name and size when a
                        // file was found.
                        json = new JSONObject();
                        json.put("original_name", attachFile != null ? attachFile.getName() : cleanPayload);
                        if (attachFile != null) json.put("file_size", attachFile.length());
                        prefix = "VOICE".equalsIgnoreCase(msgType) ? "[JSON_VOICE]" : "[JSON_DOC]";
                    }
                    json.put("caption", captionText != null ? captionText.trim() : "");
                    updatedCleanPayload = prefix + ":" + json.toString();
                } catch (Exception ignored) {}
            } else if (cleanPayload.startsWith("[JSON_MULTI_MED]:")) {
                try {
                    // Multi-media is matched by payload prefix, whatever msgType is. Only the
                    // caption is replaced and the items stay as they are.
                    JSONObject json = new JSONObject(cleanPayload.substring(17));
                    json.put("caption", captionText != null ? captionText.trim() : "");
                    updatedCleanPayload = "[JSON_MULTI_MED]:" + json.toString();
                } catch (Exception ignored) {}
            }

            // Holds the ids whose save or broadcast threw. It feeds the count in the result
            // message.
            final HashSet<String> failedTargets = new HashSet<>();
            // Transmit individually to all targets that are not blocked
            for (String targetId : targetIds) {
                // Block state is checked again at send time, both for the id and for its raw form.
                // A blocked target is skipped and not counted as failed.
                if (localRepo != null && (localRepo.isPeerBlocked(targetId) || localRepo.isPeerBlocked(SecurityHelper.getRawStaticUUID(targetId)))) continue;

                String formattedForwardRef = "";
                try {
                    JSONObject fRef = new JSONObject();
                    fRef.put("caption", captionText != null ? captionText.trim() : "");
                    // For caption "hi" the prefix is [FORWARD_REF]:{"caption":"hi"}|||.
                    // stripForwardRefTag and extractForwardCaption read it back, and TEXT and POKE
                    // messages carry their caption only here.
                    formattedForwardRef = "[FORWARD_REF]:" + fRef.toString() + "|||";
                } catch (Exception ignored) {}

                String finalForwardPayload = formattedForwardRef + updatedCleanPayload;

                try {
                    // The message is saved locally with status 0 before broadcasting. The returned
                    // local id links the sent copy to its saved row.
                    long localId = localRepo.saveChatWithStatus(targetId, myDeviceId, msgType, finalForwardPayload, resolvedAttachPath, 0);
                    // The broadcast gets the ChatActivity only when the caller is one, and null
                    // otherwise. It is given the resolved source file, not the compressed one.
                    ChatTransmissionManager.broadcastChatMessageToTarget(activity instanceof ChatActivity ? (ChatActivity) activity : null, localRepo, myDeviceId, targetId, msgType, finalForwardPayload, attachFile, localId);
                } catch (Exception e) {
                    // A failure for one target is recorded and the loop goes on to the rest.
                    failedTargets.add(targetId);
                }
            }

            // Callbacks, the history reload and the message are posted to the UI thread because
            // this lambda runs on the worker thread.
            activity.runOnUiThread(() -> {
                if (onSent != null) {
                    onSent.run();
                }
                if (activity instanceof ChatActivity) {
                    ((ChatActivity) activity).loadChatHistory();
                }
                // Success is counted as all targets minus failures, so skipped blocked targets
                // count as forwarded.
                GlassDialog.showTransientInfo(activity, forwardResultText("Message", targetIds.size(), failedTargets.size()));
            });
        }).start();
    }

    // Batch Forward Support
    public static void handleForwardMultipleAction(final AppCompatActivity activity, final LocalRepo localRepo, final String myDeviceId, final ArrayList<HashMap<String, String>> selectedMessages) {
        // Batch entry point. Each selected message is cleaned and checked like a single forward.
        // If any media is not local, the notice shows and the whole batch stops with nothing sent.
        // Null entries are skipped, and a null payload or path becomes "".
        if (activity == null || selectedMessages == null || selectedMessages.isEmpty()) return;

        final ArrayList<HashMap<String, String>> preparedMessages = new ArrayList<>();
        for (HashMap<String, String> m : selectedMessages) {
            if (m == null) continue;
            String msgType = m.get("msg_type");
            String rawPayload = m.get("payload") != null ? m.get("payload") : "";
            String attachPath = m.get("attachment_path") != null ? m.get("attachment_path") : "";

            String toClean = ChatTextHelper.stripReplyRefTag(rawPayload);
            String cleanPayload = stripForwardRefTag(toClean);
            String resolvedPath = attachPath;

            // The per-message check is the same as in handleForwardAction: an existing non-empty
            // file wins, otherwise the per-type check must pass.
            if (!"TEXT".equalsIgnoreCase(msgType)) {
                File localFile = ChatHistoryHelper.findLocalFile(activity, attachPath, cleanPayload);
                if (localFile != null && localFile.exists() && localFile.length() > 0) {
                    resolvedPath = localFile.getAbsolutePath();
                } else {
                    boolean allDownloaded = verifyAllFilesDownloadedLocally(activity, localRepo, msgType, cleanPayload, attachPath);
                    if (!allDownloaded) {
                        GlassDialog.show(activity, "Security Notice", "For data security and integrity, all media files must be downloaded to your local device before forwarding.", null, false, true, (confirmed, text) -> {});
                        return;
                    }
                }
            }
            // Prepared items use their own keys: msg_type, clean_payload and attach_path.
            // executeForwardTransmissionMultiple reads these keys.
            HashMap<String, String> item = new HashMap<>();
            item.put("msg_type", msgType);
            item.put("clean_payload", cleanPayload);
            item.put("attach_path", resolvedPath != null ? resolvedPath : "");
            preparedMessages.add(item);
        }

        // The list is empty here only when every selected entry was null.
        if (preparedMessages.isEmpty()) return;

        // The callback leaves forward-selection mode after the send finishes, and only when the
        // caller is a ChatActivity.
        showForwardRecipientsDialogForMultiple(activity, localRepo, myDeviceId, preparedMessages, () -> {
            if (activity instanceof ChatActivity) {
                ((ChatActivity) activity).exitForwardSelectionMode();
            }
        });
    }

    /**
     * Same layout and recipient rules as the single dialog but with no caption field. The title
     * shows the message count, the list is 260 dp tall, and onSent goes on to the send step.
     */
    private static void showForwardRecipientsDialogForMultiple(final AppCompatActivity activity, final LocalRepo localRepo, final String myDeviceId, final ArrayList<HashMap<String, String>> preparedMessages, final Runnable onSent) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;

        final Dialog d = new Dialog(activity);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setCancelable(false);
        d.setCanceledOnTouchOutside(false);

        SharedPreferences prefs = activity.getSharedPreferences("ThemePrefs", Context.MODE_PRIVATE);
        final boolean isDark = prefs.getBoolean("isDark", false);
        float density = activity.getResources().getDisplayMetrics().density;

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding((int) (20 * density), (int) (22 * density), (int) (20 * density), (int) (22 * density));
        root.setBackground(AppPanels.getFlatGlass(activity, isDark));

        TextView tvTitle = new TextView(activity);
        tvTitle.setText("Forward " + preparedMessages.size() + " Messages");
        tvTitle.setTextSize(18);
        tvTitle.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        tvTitle.setTextColor(isDark ? Color.WHITE : Color.parseColor("#0F172A"));
        tvTitle.setGravity(Gravity.CENTER);
        root.addView(tvTitle);

        final ArrayList<HashMap<String, String>> targetList = new ArrayList<>();
        final HashSet<String> selectedTargetIds = new HashSet<>();

        // Add Groups
        ArrayList<HashMap<String, String>> groups = localRepo.getAllGroups();
        if (groups != null) {
            for (HashMap<String, String> g : groups) {
                if ("ACCEPTED".equalsIgnoreCase(g.get("status"))) {
                    HashMap<String, String> item = new HashMap<>();
                    item.put("id", g.get("group_id"));
                    item.put("name", GroupManager.sanitizeDisplayText(g.get("name")));
                    item.put("phone", "Group Chat");
                    item.put("is_group", "1");
                    item.put("avatar_path", g.get("avatar_path"));
                    targetList.add(item);
                }
            }
        }

        // Add Friends
        ArrayList<HashMap<String, String>> rawContacts = localRepo.getAllContacts();
        if (rawContacts != null) {
            for (HashMap<String, String> c : rawContacts) {
                if ("FRIEND".equals(c.get("type"))) {
                    String fId = AppPanels.normalizeId(c.get("id"));
                    if (localRepo.isPeerBlocked(fId) || localRepo.isPeerBlocked(c.get("id"))) continue;
                    HashMap<String, String> dec = new HashMap<>();
                    dec.put("id", fId);
                    dec.put("name", GroupManager.sanitizeDisplayText(SecurityHelper.decrypt(c.get("name"))));
                    dec.put("phone", SecurityHelper.decrypt(c.get("phone")));
                    dec.put("is_group", "0");
                    targetList.add(dec);
                }
            }
        }

        final ArrayList<HashMap<String, String>> displayedList = new ArrayList<>(targetList);
        ListView lvTargets = new ListView(activity);
        lvTargets.setDivider(null);
        lvTargets.setDividerHeight(0);
        BaseAdapter targetAdapter = new BaseAdapter() {
            @Override public int getCount() { return displayedList.size(); }
            @Override public Object getItem(int i) { return displayedList.get(i); }
            @Override public long getItemId(int i) { return i; }
            @Override
            public View getView(int pos, View v, ViewGroup p) {
                if (v == null) v = activity.getLayoutInflater().inflate(R.layout.item_contact, p, false);
                HashMap<String, String> item = displayedList.get(pos);
                TextView tN = v.findViewById(R.id.tv_contact_name);
                TextView tP = v.findViewById(R.id.tv_contact_phone);
                CheckBox cb = v.findViewById(R.id.cb_select_contact);
                ImageView ivAvatar = v.findViewById(R.id.iv_avatar);
                ImageView badgeG = v.findViewById(R.id.tv_badge_new);
                final String tId = item.get("id");
                boolean isGroup = "1".equals(item.get("is_group"));

                if (tN != null) {
                    tN.setText(item.get("name"));
                    tN.setTextColor(isDark ? Color.WHITE : Color.parseColor("#0F172A"));
                }
                if (tP != null) tP.setText(item.get("phone"));
                if (badgeG != null) {
                    badgeG.setVisibility(isGroup ? View.VISIBLE : View.GONE);
                    if (isGroup) badgeG.setImageDrawable(GroupManager.getGroupBadgeLetterG(activity));
                }
                if (ivAvatar != null) {
                    if (isGroup) {
                        String aPath = item.get("avatar_path");
                        File aF = (aPath != null && !aPath.isEmpty()) ? new File(aPath) : null;
                        // Group avatars here are checked only for existence. An empty file fails
                        // to decode and falls back to the default image.
                        if (aF != null && aF.exists()) {
                            Bitmap bmp = BitmapFactory.decodeFile(aF.getAbsolutePath());
                            if (bmp != null) ivAvatar.setImageBitmap(UIManager.getCircularBitmap(bmp));
                            else ivAvatar.setImageResource(R.drawable.ic_group_default_avatar);
                        } else ivAvatar.setImageResource(R.drawable.ic_group_default_avatar);
                    } else {
                        String rawId = SecurityHelper.getRawStaticUUID(tId).toLowerCase();
                        File aF = new File(activity.getFilesDir(), "avatar_" + rawId + ".jpg");
                        if (aF.exists() && aF.length() > 0) {
                            Bitmap bmp = BitmapFactory.decodeFile(aF.getAbsolutePath());
                            if (bmp != null) ivAvatar.setImageBitmap(UIManager.getCircularBitmap(bmp));
                            else ivAvatar.setImageResource(android.R.drawable.sym_def_app_icon);
                        } else {
                            ivAvatar.setImageResource(android.R.drawable.sym_def_app_icon);
                            AppPanels.downloadAvatar(activity, tId, ivAvatar);
                        }
                    }
                }
                if (cb != null) {
                    cb.setVisibility(View.VISIBLE);
                    // Same reuse handling as the single dialog: the listener is cleared, the state
                    // comes from the shared set, and only clicks change it.
                    cb.setOnCheckedChangeListener(null);
                    cb.setChecked(selectedTargetIds.contains(tId));
                    try {
                        ColorStateList csl = new ColorStateList(
                            new int[][]{new int[]{android.R.attr.state_checked}, new int[]{-android.R.attr.state_checked}},
                            new int[]{Color.BLACK, Color.parseColor("#4B5563")}
                        );
                        cb.setButtonTintList(csl);
                    } catch (Exception ignored) {}
                    cb.setOnClickListener(cView -> {
                        if (((CheckBox) cView).isChecked()) selectedTargetIds.add(tId);
                        else selectedTargetIds.remove(tId);
                    });
                }
                return v;
            }
        };
        lvTargets.setAdapter(targetAdapter);
        root.addView(lvTargets, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (260 * density)));

        LinearLayout btnRow = new LinearLayout(activity);
        btnRow.setOrientation(LinearLayout.HORIZONTAL);
        btnRow.setGravity(Gravity.CENTER);
        btnRow.setPadding(0, (int) (14 * density), 0, 0);
        
        int minBtnWidth = (int) (110 * density);
        int minBtnHeight = (int) (44 * density);
        
        Button btnCancel = new Button(activity);
        btnCancel.setText("Cancel");
        btnCancel.setTextColor(Color.WHITE);
        btnCancel.setBackground(GlassDialog.get3DBlueButtonDrawable(activity, isDark));
        btnCancel.setOnClickListener(v -> d.dismiss());
        btnRow.addView(btnCancel, new LinearLayout.LayoutParams(minBtnWidth, minBtnHeight));
        
        btnRow.addView(new View(activity), new LinearLayout.LayoutParams((int)(16*density), 1));
        
        Button btnForward = new Button(activity);
        btnForward.setText("Forward");
        btnForward.setTextColor(Color.WHITE);
        btnForward.setBackground(GlassDialog.get3DBlueButtonDrawable(activity, isDark));
        btnForward.setOnClickListener(v -> {
            if (selectedTargetIds.isEmpty()) {
                GlassDialog.showTransientInfo(activity, "Please select at least one recipient.");
                return;
            }
            d.dismiss();
            // The selection is copied, and onSent is passed on so it runs after the background
            // send.
            executeForwardTransmissionMultiple(activity, localRepo, myDeviceId, preparedMessages, new ArrayList<>(selectedTargetIds), onSent);
        });
        btnRow.addView(btnForward, new LinearLayout.LayoutParams(minBtnWidth, minBtnHeight));
        
        root.addView(btnRow);
        d.setContentView(root);

        if (d.getWindow() != null) {
            d.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            int dW = (int) (activity.getResources().getDisplayMetrics().widthPixels * 0.9);
            d.getWindow().setLayout(dW, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        // Unlike the single dialog, no soft-input mode or focus request is set, because there is
        // no text field.
        try { d.show(); } catch (Exception ignored) {}
    }

    /** The toast after a forward: what was forwarded, to how many recipients, and how many failed. */
    private static String forwardResultText(String what, int recipients, int failed) {
        // For example, 3 recipients with 1 failure gives "Messages forwarded to 2 recipient(s);
        // failed for 1 recipient(s)."; with no failures only the total is stated.
        return failed == 0 ? what + " forwarded successfully to " + recipients + " recipient(s)."
                : what + " forwarded to " + (recipients - failed) + " recipient(s); failed for " + failed + " recipient(s).";
    }

    /**
     * Sends each prepared message to every target in turn: message one to all targets, then
     * message two, and so on. Payloads are sent as prepared, with no recompression or rewritten
     * caption.
     */
    private static void executeForwardTransmissionMultiple(final AppCompatActivity activity, final LocalRepo localRepo, final String myDeviceId, final ArrayList<HashMap<String, String>> preparedMessages, final ArrayList<String> targetIds, final Runnable onSent) {
        new Thread(() -> {
            // A set of target ids, so a target that fails on several messages counts once. For
            // example, 2 targets where one fails on all 5 messages reports 1 failed and 1
            // forwarded.
            final HashSet<String> failedTargets = new HashSet<>();
            for (HashMap<String, String> pm : preparedMessages) {
                if (pm == null) continue;
                String msgType = pm.get("msg_type");
                String cleanPayload = pm.get("clean_payload");
                String attachPath = pm.get("attach_path");

                // The attachment is resolved per message, as in the single send. A path that is
                // given but not found is kept, and a null one becomes "".
                File attachFile = (attachPath != null && !attachPath.isEmpty()) ? new File(attachPath) : null;
                if ((attachFile == null || !attachFile.exists()) && !"TEXT".equalsIgnoreCase(msgType)) {
                    attachFile = ChatHistoryHelper.findLocalFile(activity, attachPath, cleanPayload);
                }
                String resolvedAttachPath = attachPath;
                if (attachFile != null && attachFile.exists()) {
                    resolvedAttachPath = attachFile.getAbsolutePath();
                } else if (attachPath == null) {
                    resolvedAttachPath = "";
                }

                for (String targetId : targetIds) {
                    if (localRepo != null && (localRepo.isPeerBlocked(targetId) || localRepo.isPeerBlocked(SecurityHelper.getRawStaticUUID(targetId)))) continue;

                    String formattedForwardRef = "";
                    try {
                        JSONObject fRef = new JSONObject();
                        // Batch forwards always carry an empty caption in their forward tag.
                        fRef.put("caption", "");
                        formattedForwardRef = "[FORWARD_REF]:" + fRef.toString() + "|||";
                    } catch (Exception ignored) {}

                    String finalForwardPayload = formattedForwardRef + cleanPayload;

                    try {
                        // Each message-target pair is saved with status 0 and then broadcast. An
                        // exception marks the target failed and moves on to the next pair.
                        long localId = localRepo.saveChatWithStatus(targetId, myDeviceId, msgType, finalForwardPayload, resolvedAttachPath, 0);
                        ChatTransmissionManager.broadcastChatMessageToTarget(activity instanceof ChatActivity ? (ChatActivity) activity : null, localRepo, myDeviceId, targetId, msgType, finalForwardPayload, attachFile, localId);
                    } catch (Exception e) {
                        failedTargets.add(targetId);
                    }
                }
            }

            // Runs on the UI thread: the callback that leaves selection mode runs first, then the
            // history reload, then the result message.
            activity.runOnUiThread(() -> {
                if (onSent != null) {
                    onSent.run();
                }
                if (activity instanceof ChatActivity) {
                    ((ChatActivity) activity).loadChatHistory();
                }
                GlassDialog.showTransientInfo(activity, forwardResultText("Messages", targetIds.size(), failedTargets.size()));
            });
        }).start();
    }
}
