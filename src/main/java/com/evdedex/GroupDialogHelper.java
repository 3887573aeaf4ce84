/*
 * Builds two dialogs for groups entirely in code. The first lists the accepted groups and opens a
 * chat for the one tapped. The second lists friend contacts who are not yet in a given group, lets
 * the user search and tick them up to a 32-member cap, and on Ok adds them to the repository,
 * refreshes the group's sender key and sends them invitations. Both dialogs read a dark-theme flag
 * from shared preferences and reuse the item_contact row layout through anonymous BaseAdapters,
 * over lists that are filtered and sorted by name before the dialog is shown. In the member
 * dialog, the search watcher, the row checkboxes and the Ok button share one displayed list and
 * one set of selected ids captured by their lambdas.
 */
package com.evdedex;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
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

/**
 * GroupDialogHelper: UI helper class for group-related dialogs, such as picking a group to chat in
 * and selecting contacts to add as group members.
 */
public class GroupDialogHelper {
    /**
     * Shows a centred picker of the user's accepted groups; tapping one dismisses the dialog and
     * opens its chat. Returns without doing anything when the activity is null or already
     * finishing, so no dialog is attached to a dying window.
     */
    public static void showSelectGroupToChatDialogInternal(final MainActivity activity) {
        if (activity == null || activity.isFinishing()) return;
        final Dialog d = new Dialog(activity);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setCancelable(true);

        // The theme flag defaults to false, so the light colours are used until a dark preference
        // has been stored.
        SharedPreferences prefs = activity.getSharedPreferences("ThemePrefs", Context.MODE_PRIVATE);
        boolean isDark = prefs.getBoolean("isDark", false);

        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        int screenW = dm.widthPixels;
        // The dialog width is the smaller of 80% of the screen and 380 dp. For example, a 1080 px
        // wide screen at density 2.75 gives 864 against 1045, so the dialog is 864 px wide.
        int dialogW = Math.min(screenW * 4 / 5, (int)(380 * dm.density));

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackground(AppPanels.getFlatGlass(activity, isDark));
        root.setPadding(35, 35, 35, 35);

        TextView tvTitle = new TextView(activity);
        tvTitle.setText("Select Group to Chat");
        tvTitle.setTextSize(18);
        tvTitle.setTextColor(isDark ? Color.WHITE : Color.parseColor("#0F172A"));
        tvTitle.setGravity(Gravity.CENTER);
        tvTitle.setTypeface(android.graphics.Typeface.create("sans-serif", android.graphics.Typeface.BOLD));
        tvTitle.setPadding(0, 0, 0, 25);
        root.addView(tvTitle);

        ListView lv = new ListView(activity);
        lv.setDivider(null);
        lv.setDividerHeight(0);

        // Only groups whose status equals ACCEPTED, in any letter case, are kept. Each map is
        // shallow-copied, so sorting and row binding work on this dialog's own maps.
        ArrayList<HashMap<String, String>> rawGroupsList = LocalRepo.getInstance(activity).getAllGroups();
        final ArrayList<HashMap<String, String>> groupsList = new ArrayList<>();
        if (rawGroupsList != null) {
            for (HashMap<String, String> g : rawGroupsList) {
                String status = g.get("status");
                if ("ACCEPTED".equalsIgnoreCase(status)) {
                    groupsList.add(new HashMap<>(g));
                }
            }
        }

        // Sorts the groups case-insensitively by name, and a missing name counts as an empty
        // string, so such groups come first.
        java.util.Collections.sort(groupsList, (a, b) -> {
            String nameA = a.get("name") != null ? a.get("name") : "";
            String nameB = b.get("name") != null ? b.get("name") : "";
            return nameA.compareToIgnoreCase(nameB);
        });

        // With nothing to list, a message takes the place of the ListView. The Close button below
        // is still added, so the dialog can always be dismissed.
        if (groupsList.isEmpty()) {
            TextView tvEmpty = new TextView(activity);
            tvEmpty.setText("No groups created yet. Please create a group first.");
            tvEmpty.setTextColor(ThemeHelper.getDialogBodyTextColor(isDark));
            tvEmpty.setGravity(Gravity.CENTER);
            tvEmpty.setPadding(0, 20, 0, 20);
            root.addView(tvEmpty);
        } else {
            // The adapter reads groupsList directly; its item id is just the position, and rows
            // are recycled through the view that Android passes back in.
            android.widget.BaseAdapter adapter = new android.widget.BaseAdapter() {
                @Override public int getCount() { return groupsList.size(); }
                @Override public Object getItem(int i) { return groupsList.get(i); }
                @Override public long getItemId(int i) { return i; }

                @Override
                public View getView(int pos, View v, android.view.ViewGroup p) {
                    if (v == null) {
                        // Inflates against the parent with attachToRoot false, so the row gets the
                        // list's layout params without being added twice.
                        v = activity.getLayoutInflater().inflate(R.layout.item_contact, p, false);
                    }
                    // The contact row layout is reused for a group: the name slot shows the
                    // sanitised group name, the phone slot shows the creation time, and the
                    // selection checkbox is hidden.
                    final HashMap<String, String> map = groupsList.get(pos);

                    TextView tN = v.findViewById(R.id.tv_contact_name);
                    if(tN != null) {
                        tN.setText(GroupManager.sanitizeDisplayText(map.get("name")));
                        tN.setTextSize(16);
                        tN.setTypeface(android.graphics.Typeface.create("sans-serif", android.graphics.Typeface.BOLD));
                        tN.setTextColor(isDark ? Color.WHITE : Color.parseColor("#0F172A"));
                    }

                    TextView tP = v.findViewById(R.id.tv_contact_phone);
                    if(tP != null) {
                        // A group without created_at shows the text "Created: null", because
                        // string concatenation turns a null value into the word null.
                        tP.setText("Created: " + map.get("created_at"));
                        tP.setTextSize(13);
                        tP.setTextColor(ThemeHelper.getDialogBodyTextColor(isDark));
                    }

                    CheckBox cb = v.findViewById(R.id.cb_select_contact);
                    if(cb != null) cb.setVisibility(View.GONE);

                    ImageView badgeG = v.findViewById(R.id.tv_badge_new);
                    if(badgeG != null) {
                        badgeG.setVisibility(View.VISIBLE); // Show letter 'G' badge
                        badgeG.setImageDrawable(GroupManager.getGroupBadgeLetterG(activity));
                    }

                    // The avatar view is looked up by name at runtime; getIdentifier returns 0
                    // when no such id exists, and then the avatar step is skipped.
                    int resIdAvatar = activity.getResources().getIdentifier("iv_avatar", "id", activity.getPackageName());
                    ImageView ivAvatar = (resIdAvatar != 0) ? v.findViewById(resIdAvatar) : null;
                    if(ivAvatar != null) {
                        String avatarPath = map.get("avatar_path");
                        File dest = null;
                        if (avatarPath != null && !avatarPath.isEmpty()) {
                            dest = new File(avatarPath);
                        }
                        // The stored avatar path is used only if the file exists and is not empty.
                        // If the file is missing, empty, or cannot be decoded into a bitmap, the
                        // default group avatar is shown instead.
                        if (dest != null && dest.exists() && dest.length() > 0) {
                            android.graphics.Bitmap bmp = BitmapFactory.decodeFile(dest.getAbsolutePath());
                            if (bmp != null) {
                                ivAvatar.setImageBitmap(UIManager.getCircularBitmap(bmp));
                            } else {
                                ivAvatar.setImageResource(R.drawable.ic_group_default_avatar);
                            }
                        } else {
                            ivAvatar.setImageResource(R.drawable.ic_group_default_avatar);
                        }
                        ivAvatar.setBackground(ThemeHelper.getDynamicGlowingBorder(activity, Color.parseColor("#00D2C4")));
                        // The ring padding is 3.5 dp, truncated to whole pixels; at density 2 that
                        // is 7 px on each side.
                        int pad = (int)(3.5f * dm.density);
                        ivAvatar.setPadding(pad, pad, pad, pad);
                    }
                    return v;
                }
            };
            lv.setAdapter(adapter);
            
            // Checks the position against the list size before reading, so an out-of-range click
            // does nothing.
            lv.setOnItemClickListener((adapterView, view, pos, id) -> {
                if (pos >= groupsList.size()) return;
                final HashMap<String, String> targetGroupMap = groupsList.get(pos);
                // The dialog is dismissed before the chat is launched, with the group's id and its
                // sanitised name.
                d.dismiss();
                MainActivity.launchChatActivity(
                    activity,
                    targetGroupMap.get("group_id"),
                    GroupManager.sanitizeDisplayText(targetGroupMap.get("name"))
                );
            });
            // The list has a fixed height of 250 dp, so a long group list scrolls inside the
            // dialog and does not make the dialog taller.
            LinearLayout.LayoutParams lvParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    (int)(250 * dm.density)
            );
            root.addView(lv, lvParams);
        }

        Button btnCancel = new Button(activity);
        btnCancel.setText("Close");
        btnCancel.setSingleLine(false);
        btnCancel.setMaxLines(2);
        btnCancel.setGravity(Gravity.CENTER);
        btnCancel.setPadding((int)(12 * dm.density), (int)(6 * dm.density), (int)(12 * dm.density), (int)(6 * dm.density));
        btnCancel.setTextColor(Color.WHITE);
        btnCancel.setBackground(GlassDialog.get3DBlueButtonDrawable(activity, isDark));
        btnCancel.setOnClickListener(v -> d.dismiss());
        LinearLayout.LayoutParams btnP = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        // This top margin is in raw pixels, not dp.
        btnP.topMargin = 20;
        root.addView(btnCancel, btnP);

        d.setContentView(root);
        // The window background is made transparent so only the glass drawable on root is visible.
        // A failure to set the fade animation is ignored, and the window is then sized to dialogW
        // by content height.
        if (d.getWindow() != null) {
            d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            try {
                d.getWindow().setWindowAnimations(com.evdedex.R.style.DialogFadeAnimation);
            } catch (Exception ex) {}
            d.getWindow().setLayout(dialogW, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        // Any exception thrown by show() is caught and ignored.
        try { d.show(); } catch(Exception e){}
    }

    
    /**
     * Shows a full-screen, transparent dialog with a centred panel for picking friends to add to
     * groupId. On Ok, each selected id is stored through repo, the group's local sender key is
     * refreshed, creation details are sent to only the new members, and onMembersAdded runs if one
     * was given. Returns at once when the activity is null or finishing.
     */
    public static void showAddMembersSelectionDialog(AppCompatActivity activity, String groupId, String groupName, String groupDesc, String avatarPath, LocalRepo repo, Runnable onMembersAdded) {
        if (activity == null || activity.isFinishing()) return;
        // Closes any custom keyboard that is already open before this dialog attaches its own
        // keyboard.
        com.evdedex.CustomKeyboardManager.closeActiveKeyboard();
        Dialog d = new Dialog(activity);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setCancelable(true);

        SharedPreferences prefs = activity.getSharedPreferences("ThemePrefs", Context.MODE_PRIVATE);
        boolean isDark = prefs.getBoolean("isDark", false);
        float density = activity.getResources().getDisplayMetrics().density;

        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        // The container fills the whole window, so taps outside the centred panel land on it and
        // can dismiss the dialog.
        android.widget.RelativeLayout fullScreenContainer = new android.widget.RelativeLayout(activity);
        fullScreenContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding((int)(20 * density), (int)(25 * density), (int)(20 * density), (int)(25 * density));
        
        layout.setBackground(AppPanels.getFlatGlass(activity, isDark));

        // The panel is 88% of the screen width, truncated, and centred in the container; for
        // example, 1080 px gives a 950 px panel.
        android.widget.RelativeLayout.LayoutParams panelLp = new android.widget.RelativeLayout.LayoutParams(
                (int)(dm.widthPixels * 0.88),
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        panelLp.addRule(android.widget.RelativeLayout.CENTER_IN_PARENT);
        layout.setLayoutParams(panelLp);
        fullScreenContainer.addView(layout);

        TextView tvTitle = new TextView(activity);
        tvTitle.setText("Add Group Members");
        tvTitle.setTextSize(18);
        tvTitle.setTypeface(android.graphics.Typeface.create("sans-serif", android.graphics.Typeface.BOLD));
        tvTitle.setTextColor(isDark ? Color.WHITE : Color.parseColor("#0F172A"));
        tvTitle.setGravity(Gravity.CENTER);
        layout.addView(tvTitle);

        TextView tvSub = new TextView(activity);
        // The subtitle shows the raw groupName exactly as passed in.
        tvSub.setText("Select peer friends to invite to '" + groupName + "' (Max 32 Members):");
        tvSub.setTextSize(12);
        tvSub.setTextColor(ThemeHelper.getDialogBodyTextColor(isDark));
        tvSub.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams subLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        subLp.topMargin = (int)(6 * density);
        subLp.bottomMargin = (int)(10 * density);
        tvSub.setLayoutParams(subLp);
        layout.addView(tvSub);

        LinearLayout searchTray = new LinearLayout(activity);
        searchTray.setOrientation(LinearLayout.HORIZONTAL);
        searchTray.setGravity(Gravity.CENTER_VERTICAL);
        searchTray.setBackground(AppPanels.getPillInputBg(activity, isDark));
        searchTray.setPadding((int)(12 * density), (int)(6 * density), (int)(12 * density), (int)(6 * density));
        LinearLayout.LayoutParams stLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        stLp.bottomMargin = (int)(12 * density);
        searchTray.setLayoutParams(stLp);

        ImageView ivSearchIcon = new ImageView(activity);
        LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams((int)(20 * density), (int)(20 * density));
        iconLp.leftMargin = (int)(6 * density);
        iconLp.rightMargin = (int)(8 * density);
        ivSearchIcon.setLayoutParams(iconLp);
        ivSearchIcon.setImageDrawable(androidx.core.content.ContextCompat.getDrawable(activity, android.R.drawable.ic_menu_search));
        ivSearchIcon.setColorFilter(Color.parseColor("#88FFFFFF"), android.graphics.PorterDuff.Mode.SRC_IN);
        searchTray.addView(ivSearchIcon);

        EditText etSearch = new EditText(activity);
        etSearch.setHint("Search non-member contact...");
        etSearch.setTextColor(Color.WHITE);
        etSearch.setHintTextColor(Color.parseColor("#88FFFFFF"));
        etSearch.setTextSize(14);
        etSearch.setBackground(null);
        etSearch.setSingleLine(true);
        etSearch.setImeOptions(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        // Autofill for the search box is turned off on Android O and later, where that setting
        // exists.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            etSearch.setImportantForAutofill(android.view.View.IMPORTANT_FOR_AUTOFILL_NO);
        }
        LinearLayout.LayoutParams etLp = new LinearLayout.LayoutParams(0, (int)(38 * density), 1f);
        searchTray.addView(etSearch, etLp);

        TextView btnClearSearch = new TextView(activity);
        btnClearSearch.setText("\u2715");
        btnClearSearch.setTextColor(Color.parseColor("#88FFFFFF"));
        btnClearSearch.setTextSize(16);
        btnClearSearch.setTypeface(android.graphics.Typeface.create("sans-serif", android.graphics.Typeface.BOLD));
        btnClearSearch.setGravity(Gravity.CENTER);
        btnClearSearch.setVisibility(View.GONE);
        btnClearSearch.setClickable(true);
        btnClearSearch.setFocusable(true);
        // Reads the theme's borderless selectable background for the clear button, then recycles
        // the TypedArray right after taking the drawable, as the API requires.
        int[] attrs = new int[]{android.R.attr.selectableItemBackgroundBorderless};
        android.content.res.TypedArray ta = activity.obtainStyledAttributes(attrs);
        android.graphics.drawable.Drawable selectBg = ta.getDrawable(0);
        ta.recycle();
        if (selectBg != null) btnClearSearch.setBackground(selectBg);
        LinearLayout.LayoutParams clearLp = new LinearLayout.LayoutParams((int)(32 * density), (int)(32 * density));
        searchTray.addView(btnClearSearch, clearLp);
        layout.addView(searchTray);

        // The system keyboard is disabled for the search box, and a custom keyboard with stickers
        // turned off is attached to both the field and the dialog panel.
        com.evdedex.CustomKeyboardManager.disableSystemKeyboard(etSearch);
        com.evdedex.CustomKeyboardManager memberAddKb = new com.evdedex.CustomKeyboardManager(activity);
        memberAddKb.setStickerAllowed(false);
        memberAddKb.attachToEditText(etSearch, false);
        memberAddKb.attachToDialog(d, layout);
        
        etSearch.setOnClickListener(vSearch -> {
            if (memberAddKb != null) memberAddKb.showKeyboard();
        });
        // On finger-up the field takes focus and the custom keyboard opens. Returning false lets
        // the EditText still handle the touch itself, for example for cursor placement.
        etSearch.setOnTouchListener((vSearch, evSearch) -> {
            if (evSearch.getAction() == android.view.MotionEvent.ACTION_UP) {
                etSearch.requestFocus();
                if (memberAddKb != null) memberAddKb.showKeyboard();
            }
            return false;
        });

        ListView lvCandidates = new ListView(activity);
        lvCandidates.setDivider(new ColorDrawable(Color.parseColor("#22FFFFFF")));
        lvCandidates.setDividerHeight((int)(1 * density));

        // Member ids are reduced to their raw UUID form and lowercased, so they can be compared
        // with contact ids converted the same way.
        ArrayList<String> existingMembers = repo.getGroupMembers(groupId);
        HashSet<String> existingMemberIds = new HashSet<>();
        for (String m : existingMembers) {
            existingMemberIds.add(SecurityHelper.getRawStaticUUID(m).toLowerCase());
        }

        ArrayList<HashMap<String, String>> rawContacts = repo.getAllContacts();
        ArrayList<HashMap<String, String>> nonMemberList = new ArrayList<>();
        HashSet<String> selectedNewMemberIds = new HashSet<>();

        // Only contacts of type FRIEND are candidates. A friend is skipped if it is already a
        // member, or if it is blocked under either its normalised id or its stored encrypted id.
        if (rawContacts != null) {
            for (HashMap<String, String> c : rawContacts) {
                String type = c.get("type");
                if ("FRIEND".equals(type)) {
                    String encId = c.get("id");
                    String normId = SecurityHelper.getRawStaticUUID(encId).toLowerCase();
                    
                    if (!existingMemberIds.contains(normId) && !repo.isPeerBlocked(normId)) {
                        if (repo.isPeerBlocked(encId)) continue;
                        HashMap<String, String> item = new HashMap<>();
                        // Each candidate keeps the normalised id. That id is the one tracked in
                        // the selection set and passed to addGroupMember, and the name and phone
                        // are decrypted for display and search.
                        item.put("id", normId);
                        item.put("name", GroupManager.sanitizeDisplayText(SecurityHelper.decrypt(c.get("name"))));
                        item.put("phone", SecurityHelper.decrypt(c.get("phone")));
                        nonMemberList.add(item);
                    }
                }
            }
        }

        // Candidates are sorted by name, ignoring letter case, the same way as in the group
        // picker.
        java.util.Collections.sort(nonMemberList, (a, b) -> {
            String nameA = a.get("name") != null ? a.get("name") : "";
            String nameB = b.get("name") != null ? b.get("name") : "";
            return nameA.compareToIgnoreCase(nameB);
        });

        // When no friend qualifies, a message is shown and no list is added; the search box stays
        // visible but has no text watcher attached.
        if (nonMemberList.isEmpty()) {
            TextView tvEmpty = new TextView(activity);
            tvEmpty.setText("All eligible peer friends are already members of this group.");
            tvEmpty.setTextColor(ThemeHelper.getDialogBodyTextColor(isDark));
            tvEmpty.setGravity(Gravity.CENTER);
            tvEmpty.setPadding(0, (int)(20 * density), 0, (int)(20 * density));
            layout.addView(tvEmpty);
        } else {
            // The adapter shows a separate working list that the search rebuilds from
            // nonMemberList. Because ticks are stored in selectedNewMemberIds by id, a selection
            // survives when filtering hides its row.
            ArrayList<HashMap<String, String>> displayedCandidatesList = new ArrayList<>(nonMemberList);

            android.widget.BaseAdapter candidateAdapter = new android.widget.BaseAdapter() {
                @Override public int getCount() { return displayedCandidatesList.size(); }
                @Override public Object getItem(int i) { return displayedCandidatesList.get(i); }
                @Override public long getItemId(int i) { return i; }

                @Override
                public View getView(int pos, View v, android.view.ViewGroup p) {
                    if (v == null) {
                        v = activity.getLayoutInflater().inflate(R.layout.item_contact, p, false);
                    }
                    HashMap<String, String> itemMap = displayedCandidatesList.get(pos);

                    TextView tN = v.findViewById(R.id.tv_contact_name);
                    TextView tP = v.findViewById(R.id.tv_contact_phone);
                    CheckBox cb = v.findViewById(R.id.cb_select_contact);
                    ImageView ivAvatar = v.findViewById(R.id.iv_avatar);

                    String friendId = itemMap.get("id");

                    if(tN != null) {
                        tN.setText(itemMap.get("name"));
                        tN.setTextSize(16);
                        tN.setTypeface(android.graphics.Typeface.create("sans-serif", android.graphics.Typeface.BOLD));
                        tN.setTextColor(isDark ? Color.WHITE : Color.parseColor("#0F172A"));
                    }
                    if(tP != null) {
                        tP.setText(itemMap.get("phone"));
                        tP.setTextSize(13);
                        tP.setTextColor(ThemeHelper.getDialogBodyTextColor(isDark));
                    }

                    if (ivAvatar != null) {
                        // A friend's avatar is read from avatar_<id>.jpg in the app's files
                        // directory. A file that is missing or empty shows the default icon and
                        // starts a download into this view; a file that fails to decode just shows
                        // the default icon.
                        File dest = new File(activity.getFilesDir(), "avatar_" + friendId + ".jpg");
                        if (dest.exists() && dest.length() > 0) {
                            android.graphics.Bitmap bmp = BitmapFactory.decodeFile(dest.getAbsolutePath());
                            if (bmp != null) {
                                ivAvatar.setImageBitmap(UIManager.getCircularBitmap(bmp));
                            } else {
                                ivAvatar.setImageResource(android.R.drawable.sym_def_app_icon);
                            }
                        } else {
                            ivAvatar.setImageResource(android.R.drawable.sym_def_app_icon);
                            AppPanels.downloadAvatar(activity, friendId, ivAvatar);
                        }
                        // A status of 1 gives the ring the online colour; any other value gives
                        // the offline colour.
                        int isOnline = AppPanels.getPeerOnlineStatus(friendId);
                        int colorVal = (isOnline == 1) ? Color.parseColor("#10B981") : Color.parseColor("#4B5563");
                        ivAvatar.setBackground(ThemeHelper.getDynamicGlowingBorder(activity, colorVal));
                        int pad = (int)(3.5f * density);
                        ivAvatar.setPadding(pad, pad, pad, pad);
                    }

                    if (cb != null) {
                        cb.setVisibility(View.VISIBLE);
                        // Any checked-change listener is removed before the tick is restored from
                        // the selection set, so a recycled row's old listener cannot react to
                        // setChecked.
                        cb.setOnCheckedChangeListener(null);
                        cb.setChecked(selectedNewMemberIds.contains(friendId));
                        try {
                            // The tint list uses one colour for checked and one for unchecked. Any
                            // failure while applying it is ignored.
                            int[][] states = new int[][]{
                                new int[]{android.R.attr.state_checked},
                                new int[]{-android.R.attr.state_checked}
                            };
                            int[] colors = new int[]{
                                Color.parseColor("#000000"),
                                Color.parseColor("#4B5563")
                            };
                            cb.setButtonTintList(new android.content.res.ColorStateList(states, colors));
                        } catch (Exception e) {}
                        // A click listener, not a checked-change listener, updates the selection,
                        // so only user taps change the set.
                        cb.setOnClickListener(cView -> {
                            boolean isChecked = ((CheckBox)cView).isChecked();
                            if (isChecked) {
                                // The cap counts existing members plus new picks. For example,
                                // with 30 members and 2 picks the total is already 32, so a third
                                // tick is undone and a notice is shown.
                                if (existingMemberIds.size() + selectedNewMemberIds.size() >= 32) {
                                    ((CheckBox)cView).setChecked(false);
                                    GlassDialog.showTransientInfo(activity, "Maximum 32 group members limit reached.");
                                } else {
                                    selectedNewMemberIds.add(friendId);
                                }
                            } else {
                                selectedNewMemberIds.remove(friendId);
                            }
                        });
                    }
                    return v;
                }
            };
            lvCandidates.setAdapter(candidateAdapter);

            etSearch.addTextChangedListener(new android.text.TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
                @Override
                public void afterTextChanged(android.text.Editable s) {
                    // The query is trimmed and lowercased, and it matches any part of the
                    // lowercased name or phone; "an" matches "Anna". An empty query brings back
                    // the full list, and the clear button shows only while the query is not empty.
                    String query = s.toString().trim().toLowerCase();
                    btnClearSearch.setVisibility(query.isEmpty() ? View.GONE : View.VISIBLE);
                    displayedCandidatesList.clear();
                    if (query.isEmpty()) {
                        displayedCandidatesList.addAll(nonMemberList);
                    } else {
                        for (HashMap<String, String> item : nonMemberList) {
                            String name = item.get("name") != null ? item.get("name").toLowerCase() : "";
                            String phone = item.get("phone") != null ? item.get("phone").toLowerCase() : "";
                            if (name.contains(query) || phone.contains(query)) {
                                displayedCandidatesList.add(item);
                            }
                        }
                    }
                    // The displayed list is changed in place, so the adapter only needs to be told
                    // that its data changed.
                    candidateAdapter.notifyDataSetChanged();
                }
            });
            // Clearing the text fires afterTextChanged, which restores the full candidate list and
            // hides the clear button.
            btnClearSearch.setOnClickListener(vClear -> etSearch.setText(""));

            // The candidate list is fixed at 220 dp high and scrolls inside the panel.
            LinearLayout.LayoutParams lvParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    (int)(220 * density)
            );
            layout.addView(lvCandidates, lvParams);
        }

        LinearLayout btnRow = new LinearLayout(activity);
        btnRow.setOrientation(LinearLayout.HORIZONTAL);
        btnRow.setGravity(Gravity.CENTER_VERTICAL);
        btnRow.setBaselineAligned(false);
        btnRow.setPadding(0, (int)(15 * density), 0, 0);

        // Both buttons have zero width and weight 1, so they split the row equally around a 15 dp
        // spacer. They never shrink below 110 by 45 dp.
        int minBtnWidth = (int)(110 * density);
        int minBtnHeight = (int)(45 * density);

        Button btnCancel = new Button(activity);
        btnCancel.setText("Cancel");
        btnCancel.setSingleLine(false);
        btnCancel.setMaxLines(2);
        btnCancel.setGravity(Gravity.CENTER);
        btnCancel.setPadding((int)(12 * density), (int)(6 * density), (int)(12 * density), (int)(6 * density));
        btnCancel.setTextColor(Color.WHITE);
        btnCancel.setBackground(GlassDialog.get3DBlueButtonDrawable(activity, isDark));
        btnCancel.setMinimumWidth(minBtnWidth);
        btnCancel.setMinimumHeight(minBtnHeight);
        btnCancel.setOnClickListener(v -> {
            memberAddKb.hideKeyboard();
            d.dismiss();
        });
        LinearLayout.LayoutParams cancelLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        cancelLp.gravity = Gravity.FILL_VERTICAL;
        btnRow.addView(btnCancel, cancelLp);

        View spacer = new View(activity);
        btnRow.addView(spacer, new LinearLayout.LayoutParams((int)(15 * density), 1));

        Button btnOk = new Button(activity);
        btnOk.setText("Ok");
        btnOk.setSingleLine(false);
        btnOk.setMaxLines(2);
        btnOk.setGravity(Gravity.CENTER);
        btnOk.setPadding((int)(12 * density), (int)(6 * density), (int)(12 * density), (int)(6 * density));
        btnOk.setTextColor(Color.WHITE);
        btnOk.setBackground(GlassDialog.get3DBlueButtonDrawable(activity, isDark));
        btnOk.setMinimumWidth(minBtnWidth);
        btnOk.setMinimumHeight(minBtnHeight);
        btnOk.setOnClickListener(vOk -> {
            // Ok does nothing but show a notice until at least one friend is ticked.
            if (selectedNewMemberIds.isEmpty()) {
                GlassDialog.showTransientInfo(activity, "Please select at least 1 contact to invite.");
                return;
            }
            memberAddKb.hideKeyboard();
            d.dismiss();
            // Runs in this order: dismiss the dialog, store each new member, refresh the local
            // sender key for the group's new membership, then send the invitation only to the
            // newly added ids.
            for (String newMemberId : selectedNewMemberIds) {
                repo.addGroupMember(groupId, newMemberId);
            }
            
            GroupSenderKeyManager.refreshLocalKey(activity, groupId);
            
            // An empty or null avatarPath sends the invitation with no avatar file.
            java.io.File groupAvatarFile = (avatarPath != null && !avatarPath.isEmpty()) ? new java.io.File(avatarPath) : null;
            java.util.ArrayList<String> newMembersList = new java.util.ArrayList<>(selectedNewMemberIds);
            GroupManager.broadcastGroupCreationToMembers(activity, groupId, groupName, groupDesc, groupAvatarFile, newMembersList);
            
            // The count in this notice is the number of ids in the selection set.
            GlassDialog.showTransientInfo(activity, "Group invitations sent to " + selectedNewMemberIds.size() + " contact(s).");
            
            if (onMembersAdded != null) {
                onMembersAdded.run();
            }

            // The group list is redrawn only when the host is MainActivity; other hosts rely on
            // onMembersAdded.
            if (activity instanceof MainActivity) {
                GroupManager.renderGroups((MainActivity) activity, repo);
            }
        });
        LinearLayout.LayoutParams okLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        okLp.gravity = Gravity.FILL_VERTICAL;
        btnRow.addView(btnOk, okLp);

        layout.addView(btnRow);

        // Add safe touch dismiss logic for fullScreenContainer such that clicking outside the panel dismisses it immediately
        fullScreenContainer.setOnClickListener(vOutside -> {
            memberAddKb.hideKeyboard();
            d.dismiss();
        });
        layout.setOnClickListener(vInside -> {
            // Clicking on the central panel prevents touch propagation to the background container
        });

        // The keyboard is also hidden on every other way the dialog can close, such as the back
        // key, since the dialog can be cancelled.
        d.setOnDismissListener(dialog -> {
            if (memberAddKb != null) {
                memberAddKb.hideKeyboard();
            }
        });

        d.setContentView(fullScreenContainer);
        if (d.getWindow() != null) {
            d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            try {
                d.getWindow().setWindowAnimations(R.style.DialogFadeAnimation);
            } catch (Exception ex) {}
            // The window is stretched to the full screen so the container can catch outside taps.
            // The system soft input is kept hidden because the custom keyboard handles text entry.
            d.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            d.getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
        // As in the group picker, any exception thrown by show() is caught and ignored.
        try { d.show(); } catch(Exception e){}
    }

}
