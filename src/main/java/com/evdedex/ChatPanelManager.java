/*
 * Builds and refreshes the personal-chat list panel inside MainActivity, with multi-select wipe
 * controls, a live filter over names, previews and phones, and a dialog that searches stored chat
 * messages. renderConversations runs on the UI thread: it rebuilds the top-bar selection buttons,
 * then loads conversation rows from LocalRepo on a background thread and posts them back, where a
 * ChatConversationAdapter kept in the ListView's tag is created once and later updated in place.
 * Selection state lives in the shared AppPanels.selectedChatIds collection, and most handlers
 * change it and then call renderConversations again, so the panel is re-derived from that
 * collection and the repository each time. The static searchBubble field links the bubble made
 * during rendering to the keyboard listener in the search dialog.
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
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

public class ChatPanelManager {

    /**
     * Assigned when renderConversations first creates the message-search bubble; the search
     * dialog's keyboard listener hides it while the custom keyboard is showing and shows it again
     * afterwards. It is null until a render has built the bubble, which that listener checks
     * before touching it.
     */
    public static FrameLayout searchBubble;

    /**
     * Builds a comparison key so differently written forms of one chat id match. It trims, turns
     * spaces into '+', prefers a non-blank raw UUID from AppPanels.getRawStaticUUID, and
     * lowercases the result. Null or blank input gives "", which callers treat as no match.
     * Example: "  Ab Cd " becomes "Ab+Cd", and if no raw UUID is found for it the key is "ab+cd".
     */
    private static String normalizeChatId(String id) {
        if (id == null) return "";
        String s = id.trim().replace(" ", "+");
        if (s.isEmpty()) return "";

        String raw = AppPanels.getRawStaticUUID(s);
        if (raw != null && !raw.trim().isEmpty()) return raw.trim().toLowerCase();

        return s.toLowerCase();
    }

    /**
     * Scans the shared selection and normalizes both sides, so an entry stored in one spelling
     * still matches an id in another. Each call normalizes every selected entry once. It returns
     * false for a null id, an empty selection, or an id whose key is "".
     */
    private static boolean isChatSelected(String id) {
        if (id == null || AppPanels.selectedChatIds.isEmpty()) return false;

        String key = normalizeChatId(id);
        if (key.isEmpty()) return false;

        // Null entries in the selection are skipped rather than normalized, so they never match.
        for (String sel : AppPanels.selectedChatIds) {
            if (sel == null) continue;
            if (normalizeChatId(sel).equals(key)) return true;
        }
        return false;
    }

    /**
     * Stores the id exactly as given, not its normalized key, and only when no equivalent entry is
     * already selected; pressing Select All twice therefore adds nothing new the second time. Null
     * or blank ids are ignored.
     */
    private static void addChatSelection(String id) {
        if (id == null || id.trim().isEmpty()) return;
        if (!isChatSelected(id)) {
            AppPanels.selectedChatIds.add(id);
        }
    }

    /**
     * Removes every entry whose normalized key equals the id's key, not just the first one found,
     * so all spellings of the same chat leave the selection together. Null ids, an empty selection
     * and ids with an empty key return at once.
     */
    private static void removeChatSelection(String id) {
        if (id == null || AppPanels.selectedChatIds.isEmpty()) return;

        String key = normalizeChatId(id);
        if (key.isEmpty()) return;

        // Removal goes through the iterator because removing from the collection inside a for-each
        // loop would throw ConcurrentModificationException.
        Iterator<String> it = AppPanels.selectedChatIds.iterator();
        while (it.hasNext()) {
            String sel = it.next();
            if (sel == null) continue;
            if (normalizeChatId(sel).equals(key)) it.remove();
        }
    }

    /**
     * Returns without effect when the activity is null or finishing; all later work is posted to
     * the UI thread. It needs activity.activityPanelContainer to hold a ListView with the id named
     * "lv_chats" and silently stops otherwise. Many of its own click handlers call it again, and
     * each call rebuilds the controls and reloads every row from the repository.
     */
    public static void renderConversations(final MainActivity activity, final LocalRepo localRepo) {
        if (activity == null || activity.isFinishing()) return;
        activity.runOnUiThread(() -> {
            FrameLayout container = activity.activityPanelContainer;
            if (container == null) return;

            // The id is resolved by name at runtime; getIdentifier returns 0 when no such id
            // exists, and then no view lookup is attempted.
            int resIdLvChats = activity.getResources().getIdentifier("lv_chats", "id", activity.getPackageName());
            ListView lv = (resIdLvChats != 0) ? container.findViewById(resIdLvChats) : null;
            if (lv == null) return;

            // wire up multi-select floating actions on top bar (3D glass style)
            View layoutDeleteControls = activity.findViewById(R.id.layout_delete_controls);
            // The theme comes from the "ThemePrefs" file, key "isDark", and defaults to light when
            // unset.
            SharedPreferences prefs = activity.getSharedPreferences("ThemePrefs", Context.MODE_PRIVATE);
            boolean isDark = prefs.getBoolean("isDark", false);
            float density = activity.getResources().getDisplayMetrics().density;
            // Buttons are built only when the controls view is a ViewGroup; its visibility is
            // still set further down either way.
            if (layoutDeleteControls instanceof ViewGroup) {
                ViewGroup vgControls = (ViewGroup) layoutDeleteControls;

                // Completely clear existing arrangement to prevent stacking/double rows if re-rendered
                vgControls.removeAllViews();

                // Force horizontal layout with right alignment
                if (layoutDeleteControls instanceof android.widget.LinearLayout) {
                    ((android.widget.LinearLayout) layoutDeleteControls).setOrientation(android.widget.LinearLayout.HORIZONTAL);
                    ((android.widget.LinearLayout) layoutDeleteControls).setGravity(android.view.Gravity.END | android.view.Gravity.CENTER_VERTICAL);
                }

                // Param defaults for icon buttons
                int btnDim = (int) (42 * density);
                // All sizes are dp multiplied by density. At density 2.0 each button is 84px
                // square with 7px side margins and 16px inner padding.
                int btnMargin = (int) (3.5f * density);
                // One LayoutParams instance is given to all three buttons, so they share the same
                // size and margins.
                android.widget.LinearLayout.LayoutParams itemLp = new android.widget.LinearLayout.LayoutParams(btnDim, btnDim);
                itemLp.setMargins(btnMargin, 0, btnMargin, 0);
                int padBtn = (int) (8 * density);

                // Select All Button (3D Blue Circle)
                ImageView btnSelectAll = new ImageView(activity);
                btnSelectAll.setImageDrawable(ContactPanelManager.getSelectAllVectorDrawable(activity, Color.WHITE));
                btnSelectAll.setBackground(ThemeHelper.get3DBlueCircleDrawable(activity, isDark));
                btnSelectAll.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                btnSelectAll.setPadding(padBtn, padBtn, padBtn, padBtn);
                btnSelectAll.setLayoutParams(itemLp);
                vgControls.addView(btnSelectAll);
                // Selects every row currently shown, meaning the filtered list, not the full list,
                // so with a search active only matching chats are added. The following render then
                // shows the controls because the selection is no longer empty.
                btnSelectAll.setOnClickListener(vSelectAll -> {
                    SyncService.notifyUserInteraction();
                    // The adapter is found through the list's tag; before the first load has
                    // finished there is no adapter, and nothing is added.
                    if (lv.getTag() instanceof ChatConversationAdapter) {
                        ChatConversationAdapter adp = (ChatConversationAdapter) lv.getTag();
                        ArrayList<HashMap<String, String>> displayedList = adp.getDisplayedList();
                        for (HashMap<String, String> map : displayedList) {
                            String id = map.get("id");
                            if (id != null && !id.isEmpty()) addChatSelection(id);
                        }
                    }
                    renderConversations(activity, localRepo);
                });

                // Un-select All Button (3D Blue Circle)
                ImageView btnCancel = new ImageView(activity);
                btnCancel.setImageDrawable(ContactPanelManager.getUnselectVectorDrawable(activity, Color.WHITE));
                btnCancel.setBackground(ThemeHelper.get3DBlueCircleDrawable(activity, isDark));
                btnCancel.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                btnCancel.setPadding(padBtn, padBtn, padBtn, padBtn);
                btnCancel.setLayoutParams(itemLp);
                vgControls.addView(btnCancel);
                // Clears the whole selection and hides the toolbar directly, then only redraws
                // rows with notifyDataSetChanged instead of a full re-render, so the checkboxes
                // disappear without reloading data from the repository.
                btnCancel.setOnClickListener(vCancel -> {
                    SyncService.notifyUserInteraction();
                    AppPanels.selectedChatIds.clear();
                    layoutDeleteControls.setVisibility(View.GONE);
                    if (lv.getTag() instanceof ChatConversationAdapter) {
                        ((ChatConversationAdapter) lv.getTag()).notifyDataSetChanged();
                    }
                });

                // Delete/Wipe Button (3D Red Circle)
                ImageView btnDelete = new ImageView(activity);
                btnDelete.setImageDrawable(ContactPanelManager.getDeleteVectorDrawable(activity, Color.WHITE));
                btnDelete.setBackground(ContactPanelManager.get3DRedCircleDrawable(activity));
                btnDelete.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                btnDelete.setPadding(padBtn, padBtn, padBtn, padBtn);
                btnDelete.setLayoutParams(itemLp);
                vgControls.addView(btnDelete);
                // Does nothing while the selection is empty. Otherwise it asks for confirmation
                // through GlassDialog, and only a yes answer clears the history of each selected
                // id.
                btnDelete.setOnClickListener(delView -> {
                    SyncService.notifyUserInteraction();
                    if (AppPanels.selectedChatIds.isEmpty()) return;
                    
                    GlassDialog.DialogCallback callback = (yes, input) -> {
                        if (yes) {
                            // Clearing history runs on a new thread, off the UI thread; the UI
                            // changes below are posted only after the loop has finished.
                            new Thread(() -> {
                                for (String selId : AppPanels.selectedChatIds) {
                                    localRepo.clearChatHistory(selId);
                                }
                                // Back on the UI thread: empties the selection, hides the
                                // controls, reloads the list and shows a short confirmation
                                // message.
                                activity.runOnUiThread(() -> {
                                    AppPanels.selectedChatIds.clear();
                                    layoutDeleteControls.setVisibility(View.GONE);
                                    renderConversations(activity, localRepo);
                                    GlassDialog.showTransientInfo(activity, "Selected chats deleted.");
                                });
                            }).start();
                        }
                    };
                    GlassDialog.show(activity, "Wipe Selected Chats", "Are you sure you want to clear selection chat history? This cannot be undone.", "", false, false, callback);
                });
            }

            // hide/show toolbar based on active selections
            if (AppPanels.selectedChatIds.isEmpty()) {
                // The toolbar is shown exactly when the selection is non-empty. This runs on every
                // render, so the toolbar matches the selection after any handler calls back in
                // here.
                if (layoutDeleteControls != null) layoutDeleteControls.setVisibility(View.GONE);
            } else {
                if (layoutDeleteControls != null) layoutDeleteControls.setVisibility(View.VISIBLE);
            }

            // Final copies captured by the background thread and by the adapter it may create.
            final boolean isFinalDark = isDark;
            final float finalDensity = density;
            // Repository reads, avatar versions, unread flags and preference lookups for every row
            // run on this thread, and the finished list is posted back to the UI thread.
            new Thread(() -> {
                String myId = DeviceHelper.getDeviceID(activity);
                // Expired auto-destroy messages are cleaned before the unread check and the
                // conversation list are read below.
                localRepo.cleanExpiredAutoDestroyMessages(myId);

                boolean hasUnreadLocal = localRepo.hasAnyUnreadPersonalChatsLocal(myId);
                // The unread result is stored in the shared MainActivity flag before the sidebar
                // badges are refreshed, so the refresh sees the new value.
                MainActivity.hasUnseenChats = hasUnreadLocal;
                activity.refreshSidebarBadges();

                // Opened once per render; each row then looks up its own "sticky_chat_" key in it.
                SharedPreferences stickyPrefs = activity.getSharedPreferences("StickyChatPrefs", Context.MODE_PRIVATE);

                // Each repository row becomes a map of string values for the adapter. Rows with no
                // peer_id are skipped, and so are rows whose raw or resolved id begins with "GRP_"
                // in any letter case, so this panel lists personal chats only.
                ArrayList<HashMap<String, String>> rawConvList = localRepo.getPersonalConversationList();
                ArrayList<HashMap<String, String>> masterConvList = new ArrayList<>();

                if (rawConvList != null) {
                    for (HashMap<String, String> c : rawConvList) {
                        String rawPeerId = c.get("peer_id");
                        if (rawPeerId == null || rawPeerId.isEmpty()) continue;

                        // Resolves to the raw UUID when one is found and otherwise keeps the id as
                        // stored.
                        String peerId = AppPanels.getRawStaticUUID(rawPeerId);
                        if (peerId == null || peerId.isEmpty()) {
                            peerId = rawPeerId;
                        }

                        if (peerId.toUpperCase().startsWith("GRP_") || rawPeerId.toUpperCase().startsWith("GRP_")) {
                            continue;
                        }

                        String nameValue;
                        String phoneValue = "";

                        // A saved contact supplies a decrypted name and phone. Otherwise the name
                        // is a placeholder built from the first 8 characters of the raw id, and
                        // the phone stays "". Example: raw id "abcdef1234" gives "Partner
                        // (abcdef12...)".
                        HashMap<String, String> friendDetails = localRepo.getContactById(peerId);
                        if (friendDetails != null) {
                            nameValue = GroupManager.sanitizeDisplayText(SecurityHelper.decrypt(friendDetails.get("name")));
                            phoneValue = SecurityHelper.decrypt(friendDetails.get("phone"));
                        } else {
                            // Not a saved contact: show a shortened id
                            String cleanPeerId = AppPanels.getRawStaticUUID(peerId);
                            if (cleanPeerId != null && cleanPeerId.length() > 8) {
                                cleanPeerId = cleanPeerId.substring(0, 8) + "...";
                            }
                            nameValue = "Partner (" + cleanPeerId + ")";
                        }

                        // A null, blank or literal "null" name falls back to "Unknown Partner".
                        if (nameValue == null || nameValue.trim().isEmpty() || "null".equalsIgnoreCase(nameValue)) {
                            nameValue = "Unknown Partner";
                        }
                        // Sanitized again here so the placeholder and fallback names pass through
                        // the same step as contact names.
                        nameValue = GroupManager.sanitizeDisplayText(nameValue);

                        // Keys read by ChatConversationAdapter: id, name, phone, is_group (always
                        // "0" here), last_msg, created_at, avatar_version, unread, is_online,
                        // is_muted and has_sticky. Flags use "1"/"0" except unread.
                        HashMap<String, String> item = new HashMap<>();
                        item.put("id", peerId);
                        item.put("name", nameValue);
                        item.put("phone", phoneValue);
                        item.put("is_group", "0");

                        // The preview never shows message text, only a category label. Poke is
                        // tested first, either by type or by a payload containing "POKE_SIGNAL_",
                        // so such a payload is labelled a poke whatever its type. A null or
                        // unlisted type gives "Text Message". Because the filter also searches
                        // last_msg, typing "photo" lists chats whose last message was an image.
                        String rawMsg = c.get("payload");
                        String msgType = c.get("msg_type");
                        String plainMsg;
                        if ("POKE".equalsIgnoreCase(msgType) || (rawMsg != null && rawMsg.contains("POKE_SIGNAL_"))) {
                            plainMsg = "Poke message";
                        } else if ("IMAGE".equalsIgnoreCase(msgType)) {
                            plainMsg = "Photo Message";
                        } else if ("MEDIA".equalsIgnoreCase(msgType)) {
                            // A MEDIA payload counts as video when its lowercased text contains
                            // ".mp4", ".3gp", ".mkv" or "\"is_video\":true"; anything else is
                            // audio. Example: a payload naming "clip.MP4" lowercases to contain
                            // ".mp4" and shows "Video Message".
                            String oNameLower = rawMsg != null ? rawMsg.toLowerCase() : "";
                            boolean isVideo = oNameLower.contains(".mp4") || oNameLower.contains(".3gp") || oNameLower.contains(".mkv") || oNameLower.contains("\"is_video\":true");
                            plainMsg = isVideo ? "Video Message" : "Audio Message";
                        } else if ("VOICE".equalsIgnoreCase(msgType)) {
                            plainMsg = "Voice Message";
                        } else if ("DOCUMENT".equalsIgnoreCase(msgType)) {
                            plainMsg = "Document Message";
                        } else if ("MULTI_MEDIA".equalsIgnoreCase(msgType)) {
                            plainMsg = "Multiple Media Files";
                        } else {
                            plainMsg = "Text Message";
                        }

                        item.put("last_msg", plainMsg);
                        item.put("created_at", c.get("created_at"));
                        item.put("avatar_version", String.valueOf(localRepo.getLocalAvatarVersion(peerId)));
                        // Stored as "true" or "false" through String.valueOf(boolean); the adapter
                        // reads it back with Boolean.parseBoolean.
                        item.put("unread", String.valueOf(localRepo.isPeerChatUnread(peerId, myId)));

                        int isOnline = AppPanels.getPeerOnlineStatus(peerId);
                        // The status integer is kept as its decimal string.
                        item.put("is_online", String.valueOf(isOnline));
                        item.put("is_muted", localRepo.isMuted(peerId) ? "1" : "0");

                        // Read sticky chat status
                        String sticky = stickyPrefs.getString("sticky_chat_" + peerId, null);
                        // "1" whenever any non-blank value is stored under "sticky_chat_<peerId>",
                        // whatever that value is.
                        item.put("has_sticky", (sticky != null && !sticky.trim().isEmpty()) ? "1" : "0");

                        // Add to master list
                        masterConvList.add(item);
                    }
                }

                // Sort locally by name
                Collections.sort(masterConvList, (a, b) -> {
                    String nameA = a.get("name") != null ? a.get("name") : "";
                    String nameB = b.get("name") != null ? b.get("name") : "";
                    return nameA.compareToIgnoreCase(nameB);
                });

                // Back on the UI thread. This whole block sits in a try whose catch is empty, so
                // any exception here leaves the list as it was before this render.
                activity.runOnUiThread(() -> {
                    try {
                        ChatConversationAdapter finalAdapter = lv.getTag() instanceof ChatConversationAdapter ? (ChatConversationAdapter) lv.getTag() : null;
                        // Dividers are removed only when no adapter exists yet, that is on the
                        // first render of this list.
                        if (finalAdapter == null) {
                            lv.setDivider(null);
                            lv.setDividerHeight(0);
                        }

                        // Search parameters
                        // From the list's own panel: a render that outlives a panel swap must not
                        // bind the new panel's search bar to its old list.
                        EditText etSearch = lv.getRootView().findViewById(R.id.et_search_chats);
                        // Looked up from the list's own root view, like the search field above it.
                        TextView btnClear = lv.getRootView().findViewById(R.id.btn_clear_search_chats);

                        // The raw field text is passed on, while the watcher below passes a
                        // trimmed lowercase query; filter trims and lowercases both, so a mismatch
                        // in lastQuery only costs one extra filter pass with the same result.
                        String currentQuery = (etSearch != null && etSearch.getText() != null) ? etSearch.getText().toString() : "";

                        if (finalAdapter == null) {
                            // First render: the adapter is built from the new rows and stored as
                            // both the list's adapter and its tag. Every handler in this class
                            // finds it again through that tag.
                            finalAdapter = new ChatConversationAdapter(activity, localRepo, masterConvList, isFinalDark, finalDensity);
                            lv.setAdapter(finalAdapter);
                            lv.setTag(finalAdapter);
                        } else {
                            // Later renders refilter only when the rows or the query changed.
                            // HashMap equality compares every key and value, so a change in any
                            // field, such as unread, counts as a change.
                            finalAdapter.updateDataIfChanged(masterConvList, currentQuery);
                        }
                        final ChatConversationAdapter effFinalAdapter = finalAdapter;

                        if (etSearch != null) {
                            // A non-null tag on the search field marks that the watcher and bubble
                            // setup already ran, so repeated renders do not stack more listeners
                            // on the same field.
                            if (etSearch.getTag() == null) {
                                etSearch.setTag(Boolean.TRUE);
                                etSearch.addTextChangedListener(new TextWatcher() {
                                    @Override
                                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                                    }

                                    @Override
                                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                                    }

                                    @Override
                                    public void afterTextChanged(Editable s) {
                                        // Shows the clear button only for a non-empty trimmed
                                        // query. The adapter is fetched from the list's tag on
                                        // each keystroke, so it is always the current one.
                                        String query = s.toString().trim().toLowerCase();
                                        if (btnClear != null) {
                                            btnClear.setVisibility(query.isEmpty() ? View.GONE : View.VISIBLE);
                                        }

                                        if (lv.getTag() instanceof ChatConversationAdapter) {
                                            ((ChatConversationAdapter) lv.getTag()).filter(query);
                                        }
                                    }
                                });

                                if (btnClear != null) {
                                    // Setting the text to "" fires afterTextChanged, which
                                    // refilters to the full list and hides this button.
                                    btnClear.setOnClickListener(v -> etSearch.setText(""));
                                }

                                // Add a circular message-search bubble over the chat search tray
                                View tray = activity.findViewById(R.id.layout_search_tray_chats);
                                if (tray instanceof ViewGroup) {
                                    ViewGroup vg = (ViewGroup) tray;
                                    View stale = vg.findViewWithTag("btn_search_msgs");
                                    if (stale != null) vg.removeView(stale);

                                    ViewGroup overlayParent = (tray.getParent() instanceof ViewGroup) ? (ViewGroup) tray.getParent() : null;
                                    if (overlayParent != null) {
                                        View btnSearch = overlayParent.findViewWithTag("btn_search_msgs");
                                        if (btnSearch == null) {
                                            // Create bubble container in the tray's parent
                                            FrameLayout bubble = new FrameLayout(activity);
                                            bubble.setTag("btn_search_msgs");
                                            bubble.setBackgroundResource(R.drawable.bg_search_bubble_white);
                                            bubble.setClickable(true);
                                            bubble.setFocusable(true);
                                            bubble.setContentDescription("Search messages");
                                            bubble.setElevation(10 * finalDensity);
                                            bubble.setTranslationZ(10 * finalDensity);

                                            ImageView glass = new ImageView(activity);
                                            glass.setImageResource(R.drawable.ic_search_msg_blue_vec);
                                            int glassSize = (int) (18 * finalDensity);
                                            FrameLayout.LayoutParams glassLp = new FrameLayout.LayoutParams(glassSize, glassSize, Gravity.CENTER);
                                            glassLp.topMargin = (int) (-1 * finalDensity);
                                            bubble.addView(glass, glassLp);

                                            // Closes the custom keyboard first, then opens the
                                            // message search over all chats, since groupsOnly is
                                            // false.
                                            bubble.setOnClickListener(vs -> {
                                                CustomKeyboardManager.closeActiveKeyboard();
                                                showGlobalMessageSearchDialog(activity, localRepo, false);
                                            });

                                            // Publishes the new bubble so the search dialog's
                                            // keyboard listener can hide and show it.
                                            searchBubble = bubble;

                                            searchBubble.setVisibility(View.VISIBLE);
                                            // The bubble is 36dp wide and 40dp tall, aligned with
                                            // the tray's top plus 3dp and 16dp from the parent's
                                            // right edge. At density 3 that is 108 by 120px with a
                                            // 9px top margin.
                                            int sz = (int) (40 * finalDensity);
                                            int bubbleW = (int) (36 * finalDensity);
                                            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(bubbleW, sz);
                                            lp.addRule(RelativeLayout.ALIGN_TOP, tray.getId());
                                            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                                            lp.topMargin = (int) (3 * finalDensity);
                                            lp.rightMargin = (int) (16 * finalDensity);
                                            overlayParent.addView(bubble, lp);
                                            bubble.bringToFront();
                                        } else {
                                            btnSearch.bringToFront();
                                        }
                                    }
                                }
                            }
                        }

                        // Handle Tap
                        lv.setOnItemClickListener((ad, view, pos, id) -> {
                            if (!(lv.getTag() instanceof ChatConversationAdapter)) return;
                            ChatConversationAdapter adp = (ChatConversationAdapter) lv.getTag();
                            ArrayList<HashMap<String, String>> displayedList = adp.getDisplayedList();
                            // Ignores a position beyond the displayed list, which can happen after
                            // a refilter has shrunk it.
                            if (pos >= displayedList.size()) return;
                            HashMap<String, String> map = displayedList.get(pos);
                            String peerId = map.get("id");

                            // selection mode: toggle this chat
                            if (!AppPanels.selectedChatIds.isEmpty()) {
                                if (peerId != null && AppPanels.selectedChatIds.contains(peerId)) {
                                    AppPanels.selectedChatIds.remove(peerId);
                                } else if (peerId != null) {
                                    AppPanels.selectedChatIds.add(peerId);
                                }
                                // The toolbar is hidden right away here; the render that follows
                                // sets it from the selection as well.
                                if (AppPanels.selectedChatIds.isEmpty()) {
                                    if (layoutDeleteControls != null) layoutDeleteControls.setVisibility(View.GONE);
                                }
                                renderConversations(activity, localRepo);
                            } else {
                                String curMyId = DeviceHelper.getDeviceID(activity);
                                // Marked read before the re-render starts, so the reload reads the
                                // unread state after this call.
                                localRepo.markReceivedMessagesAsRead(peerId, curMyId);
                                MainActivity.hasUnseenChats = localRepo.hasAnyUnreadPersonalChatsLocal(curMyId);
                                activity.calculateSidebarBadgeCounts();
                                renderConversations(activity, localRepo);
                                activity.getSharedPreferences("ChatReads", Context.MODE_PRIVATE).edit().putLong("last_read_chat_time_" + peerId, System.currentTimeMillis()).apply();
                                MainActivity.launchChatActivity(activity, peerId, GroupManager.sanitizeDisplayText(map.get("name")));
                            }
                        });

                        // Handle Long Press multiple select
                        lv.setOnItemLongClickListener((ad, view, pos, id) -> {
                            SyncService.notifyUserInteraction();
                            if (!(lv.getTag() instanceof ChatConversationAdapter)) return false;
                            ChatConversationAdapter adp = (ChatConversationAdapter) lv.getTag();
                            ArrayList<HashMap<String, String>> displayedList = adp.getDisplayedList();
                            // Same bounds guard as the tap handler; a null id also refuses the
                            // long press.
                            if (pos >= displayedList.size()) return false;
                            String targetId = displayedList.get(pos).get("id");
                            if (targetId == null) return false;
                            AppPanels.selectedChatIds.add(targetId);
                            if (layoutDeleteControls != null) layoutDeleteControls.setVisibility(View.VISIBLE);
                            adp.notifyDataSetChanged();
                            renderConversations(activity, localRepo);
                            return true;
                        });

                        // The keyed tag R.id.lv_chats is a marker separate from the plain tag
                        // holding the adapter; it ensures the scroll listener is installed only
                        // once per list.
                        if (lv.getTag(R.id.lv_chats) == null) {
                            lv.setTag(R.id.lv_chats, Boolean.TRUE);
                            lv.setOnScrollListener(new AbsListView.OnScrollListener() {
                                @Override
                                public void onScrollStateChanged(AbsListView view, int scrollState) {
                                    // Runs the contact lazy check only when scrolling stops, not
                                    // during every scroll frame.
                                    if (scrollState == SCROLL_STATE_IDLE) {
                                        if (lv.getTag() instanceof ChatConversationAdapter) {
                                            ContactPanelManager.performLazyCheckForContacts(activity, localRepo, lv, ((ChatConversationAdapter) lv.getTag()).getDisplayedList());
                                        }
                                    }
                                }

                                @Override
                                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                                }
                            });
                        }
                        // Posted so the lazy contact check runs after the list has processed the
                        // new data, and on every render, not only after scrolling.
                        lv.post(() -> ContactPanelManager.performLazyCheckForContacts(activity, localRepo, lv, effFinalAdapter.getDisplayedList()));
                    } catch (Exception e) {
                    }
                });
            }).start();
        });
    }


    /**
     * Falls back in three steps: the AppCompat drawable, ContextCompat if AppCompat throws, and
     * the system app icon if no drawable was obtained. ContextCompat is tried only when AppCompat
     * throws, not when it returns null. A null image view returns at once.
     */
    private static void setGroupDefaultAvatarSafe(final Context ctx, final ImageView ivAvatar) {
        if (ivAvatar == null) return;

        Drawable d = null;
        try {
            // Prefer AppCompat, fall back to ContextCompat
            d = AppCompatResources.getDrawable(ctx, R.drawable.ic_group_default_avatar);
        } catch (Throwable ignored) {
            try {
                d = ContextCompat.getDrawable(ctx, R.drawable.ic_group_default_avatar);
            } catch (Throwable ignored2) {
            }
        }

        if (d != null) {
            ivAvatar.setImageDrawable(d);
        } else {
            // Absolute fallback
            ivAvatar.setImageResource(android.R.drawable.sym_def_app_icon);
        }
    }

    /**
     * Builds the search dialog entirely in code: a title, a text field driven by the custom
     * keyboard, a fixed-height result list and a close button. Each text change searches stored
     * messages on a new thread, and tapping a result opens that chat at the matched message.
     * groupsOnly changes the title and is passed to the repository search.
     */
    public static void showGlobalMessageSearchDialog(MainActivity activity, LocalRepo localRepo, boolean groupsOnly) {
        if (activity == null || activity.isFinishing()) return;
        Dialog d = new Dialog(activity);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setCancelable(true);

        // Theme and density are read once and captured by the row builder below.
        final boolean isDark = activity.getSharedPreferences("ThemePrefs", Context.MODE_PRIVATE).getBoolean("isDark", false);
        final float density = activity.getResources().getDisplayMetrics().density;

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackground(AppPanels.getFlatGlass(activity, isDark));
        root.setPadding((int) (16 * density), (int) (16 * density), (int) (16 * density), (int) (12 * density));

        TextView tvTitle = new TextView(activity);
        tvTitle.setText(groupsOnly ? "Search Group Chats" : "Search Chats");
        tvTitle.setTextSize(17f);
        tvTitle.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        tvTitle.setTextColor(isDark ? Color.WHITE : Color.parseColor("#0F172A"));
        tvTitle.setGravity(Gravity.CENTER);
        root.addView(tvTitle);

        LinearLayout searchTray = new LinearLayout(activity);
        searchTray.setOrientation(LinearLayout.HORIZONTAL);
        searchTray.setGravity(Gravity.CENTER_VERTICAL);
        searchTray.setBackground(AppPanels.getPillInputBg(activity, isDark));
        int sp = (int) (12 * density);
        int spv = (int) (6 * density);
        searchTray.setPadding(sp, spv, sp, spv);
        LinearLayout.LayoutParams stLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        stLp.topMargin = (int) (10 * density);
        stLp.bottomMargin = (int) (10 * density);
        searchTray.setLayoutParams(stLp);

        EditText et = new EditText(activity);
        et.setHint("Type to search...");
        // The field's text and hint colors are fixed and do not follow the theme.
        et.setTextColor(Color.WHITE);
        et.setHintTextColor(Color.parseColor("#88FFFFFF"));
        et.setBackground(null);
        et.setSingleLine(true);
        et.setTextSize(14f);
        searchTray.addView(et, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        root.addView(searchTray);

        // Shared by the adapter, the click listener and the search runnable; it is changed only
        // inside runOnUiThread, so the list never sees it change off the UI thread.
        final ArrayList<HashMap<String, String>> results = new ArrayList<>();
        ListView lv = new ListView(activity);
        lv.setDivider(new ColorDrawable(Color.parseColor("#22FFFFFF")));
        lv.setDividerHeight((int) (1 * density));

        // Rows reuse the item_contact layout. The title is the group or contact name, or the raw
        // peer_id when no record is found. An id starting with "GRP_" in any letter case is
        // treated as a group.
        final BaseAdapter adp = new BaseAdapter() {
            @Override
            public int getCount() {
                return results.size();
            }

            @Override
            public Object getItem(int i) {
                return results.get(i);
            }

            @Override
            public long getItemId(int i) {
                return i;
            }

            @Override
            public View getView(int i, View v, android.view.ViewGroup p) {
                if (v == null) v = activity.getLayoutInflater().inflate(R.layout.item_contact, p, false);
                HashMap<String, String> m = results.get(i);
                String peerId = m.get("peer_id");
                boolean isGroup = peerId != null && peerId.toUpperCase().startsWith("GRP_");
                String name = peerId;
                if (isGroup) {
                    HashMap<String, String> g = localRepo.getGroupById(peerId);
                    if (g != null) name = GroupManager.sanitizeDisplayText(g.get("name"));
                } else {
                    HashMap<String, String> c = localRepo.getContactById(peerId);
                    if (c != null) name = GroupManager.sanitizeDisplayText(SecurityHelper.decrypt(c.get("name")));
                }

                TextView tn = v.findViewById(R.id.tv_contact_name);
                TextView tp = v.findViewById(R.id.tv_contact_phone);
                if (tn != null) {
                    tn.setText(name);
                    tn.setTextColor(isDark ? Color.WHITE : Color.parseColor("#0F172A"));
                }
                if (tp != null) {
                    String payload = m.get("payload");
                    if (payload == null) payload = "";
                    // Newlines become spaces, then the preview is trimmed and cut to 80 characters
                    // plus "...". Example: a 100-character payload shows its first 80 characters
                    // followed by "...".
                    payload = payload.replace("\n", " ").trim();
                    if (payload.length() > 80) payload = payload.substring(0, 80) + "...";
                    tp.setText(payload);
                    tp.setTextColor(ThemeHelper.getDialogBodyTextColor(isDark));
                    tp.setSingleLine(true);
                }

                ImageView av = v.findViewById(R.id.iv_avatar);
                if (av != null) {
                    av.setVisibility(View.VISIBLE);
                    int pad = (int) (3.5f * density);
                    av.setPadding(pad, pad, pad, pad);

                    // Group avatars come from the group's avatar_path file and contact avatars
                    // from "avatar_<lowercased raw id>.jpg" in the app files directory. Either is
                    // decoded from disk each time a row is bound. A contact with no file gets the
                    // system icon and a download request.
                    if (isGroup) {
                        HashMap<String, String> g = localRepo.getGroupById(peerId);
                        String avatarPath = (g != null) ? g.get("avatar_path") : null;
                        File dest = (avatarPath != null && !avatarPath.isEmpty()) ? new File(avatarPath) : null;
                        if (dest != null && dest.exists() && dest.length() > 0) {
                            Bitmap bmp = BitmapFactory.decodeFile(dest.getAbsolutePath());
                            if (bmp != null)
                                av.setImageBitmap(UIManager.getCircularBitmap(bmp));
                            else
                                av.setImageResource(R.drawable.ic_group_default_avatar);
                        } else {
                            av.setImageResource(R.drawable.ic_group_default_avatar);
                        }
                        av.setBackground(ThemeHelper.getDynamicGlowingBorder(activity, Color.parseColor("#005BDB")));
                    } else {
                        String rawId = SecurityHelper.getRawStaticUUID(peerId).toLowerCase();
                        File dest = new File(activity.getFilesDir(), "avatar_" + rawId + ".jpg");
                        if (dest.exists() && dest.length() > 0) {
                            Bitmap bmp = BitmapFactory.decodeFile(dest.getAbsolutePath());
                            if (bmp != null)
                                av.setImageBitmap(UIManager.getCircularBitmap(bmp));
                            else
                                av.setImageResource(android.R.drawable.sym_def_app_icon);
                        } else {
                            av.setImageResource(android.R.drawable.sym_def_app_icon);
                            AppPanels.downloadAvatar(activity, peerId, av);
                        }
                        // The border color depends only on whether getPeerOnlineStatus returns 1.
                        int colorVal = (AppPanels.getPeerOnlineStatus(peerId) == 1) ? Color.parseColor("#10B981") : Color.parseColor("#4B5563");
                        av.setBackground(ThemeHelper.getDynamicGlowingBorder(activity, colorVal));
                    }
                }
                // item_contact also carries a checkbox and badges used by other lists; they are
                // hidden on every bind because recycled views may still show them.
                View cb = v.findViewById(R.id.cb_select_contact);
                if (cb != null) cb.setVisibility(View.GONE);
                View bg = v.findViewById(R.id.tv_badge_new);
                if (bg != null) bg.setVisibility(View.GONE);
                View ub = v.findViewById(R.id.iv_unread_badge);
                if (ub != null) ub.setVisibility(View.GONE);
                View mb = v.findViewById(R.id.iv_mute_badge);
                if (mb != null) mb.setVisibility(View.GONE);
                View spn = v.findViewById(R.id.iv_sticky_pin_list);
                if (spn != null) spn.setVisibility(View.GONE);
                return v;
            }
        };
        lv.setAdapter(adp);
        // Resolves the chat name the same way as the row. The message id comes from the "id" field
        // and stays -1 when that is missing or not a number; Long.parseLong throws on null, and
        // the throw is caught. The dialog is dismissed before the chat is launched.
        lv.setOnItemClickListener((a, view, pos, id) -> {
            if (pos < 0 || pos >= results.size()) return;
            HashMap<String, String> m = results.get(pos);
            String peerId = m.get("peer_id");
            boolean isGroup = peerId != null && peerId.toUpperCase().startsWith("GRP_");
            String name = peerId;
            if (isGroup) {
                HashMap<String, String> g = localRepo.getGroupById(peerId);
                if (g != null) name = GroupManager.sanitizeDisplayText(g.get("name"));
            } else {
                HashMap<String, String> c = localRepo.getContactById(peerId);
                if (c != null) name = GroupManager.sanitizeDisplayText(SecurityHelper.decrypt(c.get("name")));
            }
            long msgId = -1;
            try {
                msgId = Long.parseLong(m.get("id"));
            } catch (Throwable ignored) {
            }
            d.dismiss();
            MainActivity.launchChatActivity(activity, peerId, name, msgId);
        });
        // The result list has a fixed height of 320dp, so long result sets scroll inside the
        // dialog.
        root.addView(lv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (320 * density)));

        TextView btnClose = new TextView(activity);
        btnClose.setText("Close");
        btnClose.setTextColor(Color.WHITE);
        btnClose.setGravity(Gravity.CENTER);
        btnClose.setTextSize(14f);
        btnClose.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        btnClose.setBackground(GlassDialog.get3DBlueButtonDrawable(activity, isDark));
        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (44 * density));
        clp.topMargin = (int) (10 * density);
        btnClose.setLayoutParams(clp);
        btnClose.setOnClickListener(v -> d.dismiss());
        root.addView(btnClose);

        // Captures the text at call time and searches it on a new thread, one per text change. An
        // empty query is searched too; what that returns is up to searchChatMessages.
        Runnable doSearch = () -> {
            String q = et.getText() != null ? et.getText().toString() : "";
            new Thread(() -> {
                java.util.ArrayList<HashMap<String, String>> found = localRepo.searchChatMessages(q, groupsOnly);
                activity.runOnUiThread(() -> {
                    // Results are applied only if the field still holds the searched text, so an
                    // older search that finishes after a newer keystroke is discarded instead of
                    // overwriting newer results.
                    if (!q.equals(et.getText() != null ? et.getText().toString() : "")) return;
                    results.clear();
                    results.addAll(found);
                    adp.notifyDataSetChanged();
                });
            }).start();
        };
        et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int st, int c, int a) {
            }

            @Override
            public void onTextChanged(CharSequence s, int st, int b, int c) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                doSearch.run();
            }
        });

        // Attach the custom keyboard
        CustomKeyboardManager.disableSystemKeyboard(et);
        final CustomKeyboardManager kb = new CustomKeyboardManager(activity);
        kb.setStickerAllowed(false);
        kb.attachToEditText(et, false);
        kb.setOnVisibilityChangedListener(new CustomKeyboardManager.OnVisibilityChangedListener() {
            @Override
            public void onVisibilityChanged(boolean isVisible) {
                // Hides the chat panel's search bubble while the keyboard is up and restores it
                // when the keyboard closes.
                if (searchBubble != null) searchBubble.setVisibility(isVisible ? View.GONE : View.VISIBLE);
            }
        });
        et.setOnClickListener(v -> {
            et.requestFocus();
            kb.showKeyboard();
        });
        // The keyboard is hidden when the dialog closes by any path; errors while hiding are
        // ignored.
        d.setOnDismissListener(di -> {
            try {
                kb.hideKeyboard();
            } catch (Throwable ignored) {
            }
        });

        d.setContentView(root);
        // A transparent window background lets the root's glass background show. The width is 92%
        // of the screen, so 1080px gives 993px after truncation. The soft-input flags keep the
        // system keyboard hidden and stop it from resizing the dialog.
        if (d.getWindow() != null) {
            d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            d.getWindow().setLayout((int) (activity.getResources().getDisplayMetrics().widthPixels * 0.92), ViewGroup.LayoutParams.WRAP_CONTENT);
            d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        }
        // Attached after setContentView, so root is already the dialog's content when the keyboard
        // binds to it.
        kb.attachToDialog(d, root);

        // A failure to show the dialog is swallowed and nothing is displayed.
        try {
            d.show();
        } catch (Exception ignored) {
        }
    }

    /**
     * masterList holds every row from the last render and displayedList the filtered subset the
     * ListView shows. Both are new lists filled from the caller's list, but they hold the same map
     * objects. lastQuery remembers the last filter text so unchanged renders can skip refiltering.
     * getDisplayedList hands out the live displayed list, which handlers index by list position.
     */
    private static class ChatConversationAdapter extends BaseAdapter {
        private final MainActivity activity;
        private final LocalRepo localRepo;
        private final ArrayList<HashMap<String, String>> masterList;
        private final ArrayList<HashMap<String, String>> displayedList;
        private final boolean isDark;
        private final float density;
        private String lastQuery = "";

        public ChatConversationAdapter(MainActivity activity, LocalRepo localRepo, ArrayList<HashMap<String, String>> initialList, boolean isDark, float density) {
            this.activity = activity;
            this.localRepo = localRepo;
            this.masterList = new ArrayList<>(initialList);
            this.displayedList = new ArrayList<>(initialList);
            this.isDark = isDark;
            this.density = density;
        }

        /**
         * Refilters and returns true only when the rows differ or the query differs from
         * lastQuery, and returns false otherwise. A null list counts as changed only while
         * masterList is non-empty, and a null query is treated as "".
         */
        public boolean updateDataIfChanged(ArrayList<HashMap<String, String>> newList, String currentQuery) {
            String q = (currentQuery == null) ? "" : currentQuery;
            boolean listChanged = newList == null ? !masterList.isEmpty() : !masterList.equals(newList);
            boolean queryChanged = !q.equals(lastQuery);

            if (listChanged || queryChanged) {
                updateData(newList, q);
                return true;
            }
            return false;
        }

        /**
         * Replaces the full rows, then reapplies the given query so the shown subset matches the
         * current search.
         */
        public void updateData(ArrayList<HashMap<String, String>> newList, String currentQuery) {
            masterList.clear();
            if (newList != null) {
                masterList.addAll(newList);
            }
            filter(currentQuery);
        }

        /**
         * Keeps rows whose lowercased name, last_msg or phone contains the trimmed lowercase
         * query; a blank or null query keeps every row. Example: " Ann " becomes "ann" and matches
         * the name "Joanna". notifyDataSetChanged is called on every path.
         */
        public void filter(String query) {
            lastQuery = query == null ? "" : query;
            displayedList.clear();
            if (query == null || query.trim().isEmpty()) {
                displayedList.addAll(masterList);
            } else {
                String q = query.trim().toLowerCase();
                for (HashMap<String, String> item : masterList) {
                    String name = item.get("name") != null ? item.get("name").toLowerCase() : "";
                    String lastMsg = item.get("last_msg") != null ? item.get("last_msg").toLowerCase() : "";
                    String phone = item.get("phone") != null ? item.get("phone").toLowerCase() : "";
                    if (name.contains(q) || lastMsg.contains(q) || phone.contains(q)) {
                        displayedList.add(item);
                    }
                }
            }
            notifyDataSetChanged();
        }

        public ArrayList<HashMap<String, String>> getDisplayedList() {
            return displayedList;
        }

        @Override
        public int getCount() {
            return displayedList.size();
        }

        @Override
        public Object getItem(int i) {
            return displayedList.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The position serves as the item id, so ids change whenever the filter changes.
            return i;
        }

        /**
         * Any exception while binding is swallowed, and the row is returned partly bound rather
         * than failing the list.
         */
        @Override
        public View getView(final int pos, View v, android.view.ViewGroup p) {
            if (v == null) {
                try {
                    v = activity.getLayoutInflater().inflate(R.layout.item_contact, p, false);
                } catch (Exception e) {
                    return v;
                }
            }
            try {
                final HashMap<String, String> map = displayedList.get(pos);
                TextView tN = v.findViewById(R.id.tv_contact_name);
                if (tN != null) {
                    tN.setText(GroupManager.sanitizeDisplayText(map.get("name")));
                    tN.setTextSize(16f);
                    tN.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
                    tN.setTextColor(isDark ? Color.WHITE : Color.parseColor("#0F172A"));
                }
                boolean isGroup = "1".equals(map.get("is_group"));
                TextView tP = v.findViewById(R.id.tv_contact_phone);
                if (tP != null) {
                    tP.setText(map.get("last_msg"));
                    tP.setTextSize(14f);
                    tP.setTextColor(ThemeHelper.getDialogBodyTextColor(isDark));
                    tP.setSingleLine(true);
                    tP.setEllipsize(TextUtils.TruncateAt.END);
                }

                String peerId = map.get("id");
                CheckBox cb = v.findViewById(R.id.cb_select_contact);
                // The checkbox appears only in selection mode. The old checked listener is cleared
                // before setChecked so a recycled row's listener cannot fire, and
                // jumpDrawablesToCurrentState skips the check animation on recycled rows. The
                // shown state comes from an exact contains on the id, while clicks add and remove
                // through normalized matching.
                if (cb != null) {
                    if (!AppPanels.selectedChatIds.isEmpty()) {
                        cb.setVisibility(View.VISIBLE);
                        cb.setOnCheckedChangeListener(null);
                        boolean selExact = peerId != null && AppPanels.selectedChatIds.contains(peerId);
                        cb.setChecked(selExact);
                        try {
                            cb.jumpDrawablesToCurrentState();
                        } catch (Exception ignored) {
                        }
                        try {
                            // Two tint entries, one for the checked state and one for the
                            // unchecked state.
                            int[][] states = new int[][]{new int[]{android.R.attr.state_checked}, new int[]{-android.R.attr.state_checked}};
                            int[] colors = new int[]{(isDark ? Color.parseColor("#CCFFFFFF") : Color.parseColor("#CC000000")), Color.parseColor("#4B5563")};
                            cb.setButtonTintList(new ColorStateList(states, colors));
                        } catch (Exception ignored) {
                        }
                        // Reads the new checked state after the click, adds or removes the
                        // normalized selection, sets the toolbar from whether anything remains
                        // selected, then reloads the whole panel.
                        cb.setOnClickListener(cView -> {
                            boolean isChecked = ((CheckBox) cView).isChecked();
                            if (isChecked) {
                                addChatSelection(peerId);
                            } else {
                                removeChatSelection(peerId);
                            }
                            View layoutDeleteControls = activity.findViewById(R.id.layout_delete_controls);
                            if (AppPanels.selectedChatIds.isEmpty()) {
                                if (layoutDeleteControls != null) layoutDeleteControls.setVisibility(View.GONE);
                            } else {
                                if (layoutDeleteControls != null)
                                    layoutDeleteControls.setVisibility(View.VISIBLE);
                            }
                            ChatPanelManager.renderConversations(activity, localRepo);
                        });
                    } else {
                        cb.setVisibility(View.GONE);
                    }
                }

                ImageView badge = v.findViewById(R.id.tv_badge_new);
                if (badge != null) {
                    // The letter badge appears only for rows flagged as groups; rows built by
                    // renderConversations always carry "0".
                    if (isGroup) {
                        badge.setVisibility(View.VISIBLE);
                        badge.setImageDrawable(GroupManager.getGroupBadgeLetterG(activity));
                    } else {
                        badge.setVisibility(View.GONE);
                    }
                }

                // Set sticky pin indicator for this chat row
                ImageView ivStickyPinList = v.findViewById(R.id.iv_sticky_pin_list);
                // Uses the flag saved at load time, and when it is absent reads the preference
                // again, so a pin set after the last load still shows.
                if (ivStickyPinList != null) {
                    boolean hasSticky = "1".equals(map.get("has_sticky"));
                    if (!hasSticky && peerId != null && !peerId.trim().isEmpty()) {
                        SharedPreferences stickyPrefs = activity.getSharedPreferences("StickyChatPrefs", Context.MODE_PRIVATE);
                        String stickyId = stickyPrefs.getString("sticky_chat_" + peerId, null);
                        hasSticky = (stickyId != null && !stickyId.trim().isEmpty());
                    }
                    ivStickyPinList.setVisibility(hasSticky ? View.VISIBLE : View.GONE);
                }

                // Set mute indicator badge
                ImageView ivMuteBadge = v.findViewById(R.id.iv_mute_badge);
                if (ivMuteBadge != null) {
                    // Uses the saved flag first and asks the repository only when it is "0" or
                    // missing.
                    boolean muted = "1".equals(map.get("is_muted"));
                    if (!muted && peerId != null) {
                        muted = localRepo.isMuted(peerId);
                    }
                    ivMuteBadge.setVisibility(muted ? View.VISIBLE : View.GONE);
                    ivMuteBadge.setColorFilter(Color.parseColor("#EF4444")); // Red color for mute icon!
                }

                // Set unread badge
                ImageView ivUnreadBadge = v.findViewById(R.id.iv_unread_badge);
                if (ivUnreadBadge != null) {
                    String cachedUnread = map.get("unread");
                    // A cached value comes from the render; only a row without one queries the
                    // repository during binding.
                    boolean isUnread = cachedUnread != null ? Boolean.parseBoolean(cachedUnread) : localRepo.isPeerChatUnread(peerId, DeviceHelper.getDeviceID(activity));
                    if (isUnread) {
                        ivUnreadBadge.setVisibility(View.VISIBLE);
                        ivUnreadBadge.setImageDrawable(AppPanels.getRedDotIndicator(activity));
                    } else {
                        ivUnreadBadge.setVisibility(View.GONE);
                    }
                }

                int resIdAvatar = activity.getResources().getIdentifier("iv_avatar", "id", activity.getPackageName());
                ImageView ivAvatar = (resIdAvatar != 0) ? v.findViewById(resIdAvatar) : null;
                if (ivAvatar != null) {
                    Drawable baseAvatarDrawable;
                    if (isGroup) {
                        HashMap<String, String> gInfo = localRepo.getGroupById(peerId);
                        String avatarPath = (gInfo != null) ? gInfo.get("avatar_path") : null;
                        File dest = (avatarPath != null && !avatarPath.isEmpty()) ? new File(avatarPath) : null;
                        // File.lastModified returns 0 for a missing file, and a group without an
                        // avatar path also uses 0.
                        String groupCacheKey = "grp_" + peerId + "_" + (dest != null ? dest.lastModified() : 0L);
                        Bitmap cachedBmp = UIManager.getCachedCircularAvatar(groupCacheKey, dest);
                        if (cachedBmp != null) {
                            baseAvatarDrawable = new BitmapDrawable(activity.getResources(), cachedBmp);
                        } else {
                            baseAvatarDrawable = AppCompatResources.getDrawable(activity, R.drawable.ic_group_default_avatar);
                        }
                        ivAvatar.setBackground(ThemeHelper.getDynamicGlowingBorder(activity, Color.parseColor("#005BDB")));
                    } else {
                        String rawId = AppPanels.getRawStaticUUID(peerId).toLowerCase();
                        File dest = new File(activity.getFilesDir(), "avatar_" + rawId + ".jpg");
                        String avatarCacheKey = "avatar_" + rawId + "_" + map.get("avatar_version");
                        Bitmap cachedBmp = UIManager.getCachedCircularAvatar(avatarCacheKey, dest);
                        if (cachedBmp != null) {
                            baseAvatarDrawable = new BitmapDrawable(activity.getResources(), cachedBmp);
                        } else {
                            baseAvatarDrawable = AppCompatResources.getDrawable(activity, android.R.drawable.sym_def_app_icon);
                            AppPanels.downloadAvatar(activity, peerId, ivAvatar);
                        }
                        // The border color depends on getPeerActiveStatus returning 1.
                        int colorVal = (AppPanels.getPeerActiveStatus(peerId) == 1) ? Color.parseColor("#10B981") : Color.parseColor("#4B5563");
                        ivAvatar.setBackground(ThemeHelper.getDynamicGlowingBorder(activity, colorVal));
                    }
                    ivAvatar.setImageDrawable(baseAvatarDrawable);
                    // 3.5dp of padding keeps the image inside the glowing border background; at
                    // density 2 that is 7px per side.
                    int pad = (int) (3.5f * density);
                    ivAvatar.setPadding(pad, pad, pad, pad);
                }
            } catch (Exception ignored) {
            }
            return v;
        }
    }
}
