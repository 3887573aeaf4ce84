package com.evdedex;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Groups: the Groups panel and its "+" tray, group creation, invitations, the member list and the
 * admin and member actions. It sends the SYS_GROUP_* messages that SyncRelayManager handles, and
 * leaves member picking to GroupDialogHelper and sender keys to GroupSenderKeyManager.
 */
public class GroupManager {

    private static final String TAG = "GroupManager";

    /** Control characters other than newline and tab, bidi overrides and invisible marks. */
    private static final Pattern UNSAFE_DISPLAY_CHARS = Pattern.compile(
            "[\\x00-\\x08\\x0B-\\x1F\\x7F-\\x9F\\u200B\\u200E\\u200F\\u202A-\\u202E\\u2066-\\u2069\\uFEFF\\uFFF9-\\uFFFC]");

    public static String sanitizeDisplayText(String s) {
        if (s == null) return "";
        return UNSAFE_DISPLAY_CHARS.matcher(s).replaceAll("").trim();
    }

    /** A blue disc with a white "G": the group mark on list rows. */
    public static Drawable getGroupBadgeLetterG(Context ctx) {
        final float density = ctx.getResources().getDisplayMetrics().density;
        return new Drawable() {
            private final Paint disc = new Paint(Paint.ANTI_ALIAS_FLAG);
            private final Paint letter = new Paint(Paint.ANTI_ALIAS_FLAG);

            @Override
            public void draw(Canvas canvas) {
                Rect b = getBounds();
                if (b.width() <= 0 || b.height() <= 0) return;
                float radius = Math.min(b.width(), b.height()) / 2f;
                disc.setColor(Color.parseColor("#005BDB"));
                canvas.drawCircle(b.exactCenterX(), b.exactCenterY(), radius, disc);
                letter.setColor(Color.WHITE);
                letter.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
                letter.setTextAlign(Paint.Align.CENTER);
                letter.setTextSize(radius * 1.25f);
                Paint.FontMetrics fm = letter.getFontMetrics();
                canvas.drawText("G", b.exactCenterX(), b.exactCenterY() - (fm.ascent + fm.descent) / 2f, letter);
            }

            @Override public int getIntrinsicWidth() { return (int) (18 * density); }
            @Override public int getIntrinsicHeight() { return (int) (18 * density); }
            @Override public void setAlpha(int alpha) {}
            @Override public void setColorFilter(ColorFilter cf) {}
            @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
        };
    }

    // ---------------------------------------------------------------- Groups panel

    public static void renderGroups(MainActivity activity, LocalRepo localRepo) {
        if (activity == null || activity.isFinishing() || localRepo == null) return;
        AppPanels.updateSidebarAddButtonState(activity, true);
        AppPanels.applyOmniboxPillTheme(activity, R.id.layout_search_tray_groups, R.id.et_search_groups, R.id.btn_clear_search_groups);
        activity.runOnUiThread(() -> {
            FrameLayout container = activity.activityPanelContainer;
            if (container == null) return;
            int resIdLvGroups = activity.getResources().getIdentifier("lv_groups", "id", activity.getPackageName());
            ListView lv = (resIdLvGroups != 0) ? container.findViewById(resIdLvGroups) : null;
            if (lv == null) return;
            boolean isDark = activity.getSharedPreferences("ThemePrefs", Context.MODE_PRIVATE).getBoolean("isDark", false);

            new Thread(() -> {
                String myId = DeviceHelper.getDeviceID(activity);
                ArrayList<HashMap<String, String>> rows = new ArrayList<>();
                ArrayList<HashMap<String, String>> groups = localRepo.getAllGroups();
                if (groups != null) {
                    for (HashMap<String, String> g : groups) {
                        String gid = g.get("group_id");
                        if (gid == null || gid.isEmpty()) continue;
                        HashMap<String, String> item = new HashMap<>();
                        boolean pending = "PENDING".equalsIgnoreCase(g.get("status"));
                        item.put("id", gid);
                        item.put("name", sanitizeDisplayText(g.get("name")));
                        item.put("avatar_path", g.get("avatar_path"));
                        item.put("pending", pending ? "1" : "0");
                        ArrayList<String> members = localRepo.getGroupMembers(gid);
                        item.put("member_count", String.valueOf(members != null ? members.size() : 0));
                        item.put("unread", (!pending && localRepo.isPeerChatUnread(gid, myId)) ? "1" : "0");
                        item.put("is_muted", localRepo.isMuted(gid) ? "1" : "0");
                        rows.add(item);
                    }
                }
                Collections.sort(rows, (a, b) -> {
                    int p = b.get("pending").compareTo(a.get("pending"));
                    return p != 0 ? p : a.get("name").compareToIgnoreCase(b.get("name"));
                });

                activity.runOnUiThread(() -> {
                    try {
                        EditText etSearch = activity.findViewById(R.id.et_search_groups);
                        View btnClear = activity.findViewById(R.id.btn_clear_search_groups);
                        String query = (etSearch != null && etSearch.getText() != null) ? etSearch.getText().toString() : "";
                        GroupListAdapter adapter = lv.getTag() instanceof GroupListAdapter ? (GroupListAdapter) lv.getTag() : null;
                        if (adapter == null) {
                            lv.setDivider(null);
                            lv.setDividerHeight(0);
                            adapter = new GroupListAdapter(activity, isDark);
                            lv.setAdapter(adapter);
                            lv.setTag(adapter);
                        }
                        adapter.setData(rows, query);

                        if (etSearch != null && etSearch.getTag() == null) {
                            etSearch.setTag(Boolean.TRUE);
                            etSearch.addTextChangedListener(new TextWatcher() {
                                @Override public void beforeTextChanged(CharSequence s, int st, int c, int a) {}
                                @Override public void onTextChanged(CharSequence s, int st, int b, int c) {}
                                @Override
                                public void afterTextChanged(Editable s) {
                                    if (btnClear != null) btnClear.setVisibility(s.toString().trim().isEmpty() ? View.GONE : View.VISIBLE);
                                    if (lv.getTag() instanceof GroupListAdapter) ((GroupListAdapter) lv.getTag()).filter(s.toString());
                                }
                            });
                            if (btnClear != null) btnClear.setOnClickListener(v -> etSearch.setText(""));
                        }

                        lv.setOnItemClickListener((parent, view, pos, id) -> {
                            if (!(lv.getTag() instanceof GroupListAdapter)) return;
                            HashMap<String, String> map = ((GroupListAdapter) lv.getTag()).getRow(pos);
                            if (map == null) return;
                            String gid = map.get("id");
                            if ("1".equals(map.get("pending"))) {
                                showGroupInvitationDialog(activity, localRepo, gid, map.get("name"));
                                return;
                            }
                            localRepo.markReceivedMessagesAsRead(gid, DeviceHelper.getDeviceID(activity));
                            activity.calculateSidebarBadgeCounts();
                            MainActivity.launchChatActivity(activity, gid, map.get("name"));
                        });
                        lv.setOnItemLongClickListener((parent, view, pos, id) -> {
                            if (!(lv.getTag() instanceof GroupListAdapter)) return false;
                            HashMap<String, String> map = ((GroupListAdapter) lv.getTag()).getRow(pos);
                            if (map == null) return false;
                            if ("1".equals(map.get("pending"))) {
                                showGroupInvitationDialog(activity, localRepo, map.get("id"), map.get("name"));
                            } else {
                                showGroupOptionsDialog(activity, map.get("id"), map.get("name"));
                            }
                            return true;
                        });
                    } catch (Exception e) {
                        Log.w(TAG, "renderGroups: " + e.getMessage());
                    }
                });
            }).start();
        });
    }

    /** Keeps every row and the rows passing the search query; list positions index the latter. */
    private static class GroupListAdapter extends BaseAdapter {
        private final MainActivity activity;
        private final boolean isDark;
        private final float density;
        private final ArrayList<HashMap<String, String>> masterList = new ArrayList<>();
        private final ArrayList<HashMap<String, String>> displayedList = new ArrayList<>();

        GroupListAdapter(MainActivity activity, boolean isDark) {
            this.activity = activity;
            this.isDark = isDark;
            this.density = activity.getResources().getDisplayMetrics().density;
        }

        void setData(ArrayList<HashMap<String, String>> rows, String query) {
            masterList.clear();
            masterList.addAll(rows);
            filter(query);
        }

        void filter(String query) {
            String q = query != null ? query.trim().toLowerCase() : "";
            displayedList.clear();
            for (HashMap<String, String> row : masterList) {
                if (q.isEmpty() || row.get("name").toLowerCase().contains(q)) displayedList.add(row);
            }
            notifyDataSetChanged();
        }

        HashMap<String, String> getRow(int pos) {
            return (pos >= 0 && pos < displayedList.size()) ? displayedList.get(pos) : null;
        }

        @Override public int getCount() { return displayedList.size(); }
        @Override public Object getItem(int i) { return displayedList.get(i); }
        @Override public long getItemId(int i) { return i; }

        @Override
        public View getView(int pos, View v, ViewGroup parent) {
            if (v == null) v = activity.getLayoutInflater().inflate(R.layout.item_contact, parent, false);
            HashMap<String, String> map = displayedList.get(pos);
            boolean pending = "1".equals(map.get("pending"));

            TextView tN = v.findViewById(R.id.tv_contact_name);
            if (tN != null) {
                tN.setText(map.get("name"));
                tN.setTextSize(16f);
                tN.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
                tN.setTextColor(isDark ? Color.WHITE : Color.parseColor("#0F172A"));
            }
            TextView tP = v.findViewById(R.id.tv_contact_phone);
            if (tP != null) {
                tP.setText(pending ? "Invitation pending · tap to respond" : map.get("member_count") + " members");
                tP.setTextSize(14f);
                tP.setSingleLine(true);
                tP.setEllipsize(TextUtils.TruncateAt.END);
                tP.setTextColor(pending ? Color.parseColor("#F59E0B") : ThemeHelper.getDialogBodyTextColor(isDark));
            }
            CheckBox cb = v.findViewById(R.id.cb_select_contact);
            if (cb != null) cb.setVisibility(View.GONE);
            ImageView badgeG = v.findViewById(R.id.tv_badge_new);
            if (badgeG != null) {
                badgeG.setVisibility(View.VISIBLE);
                badgeG.setImageDrawable(getGroupBadgeLetterG(activity));
            }
            ImageView ivSticky = v.findViewById(R.id.iv_sticky_pin_list);
            if (ivSticky != null) ivSticky.setVisibility(View.GONE);
            ImageView ivMute = v.findViewById(R.id.iv_mute_badge);
            if (ivMute != null) {
                ivMute.setVisibility("1".equals(map.get("is_muted")) ? View.VISIBLE : View.GONE);
                ivMute.setColorFilter(Color.parseColor("#EF4444"));
            }
            ImageView ivUnread = v.findViewById(R.id.iv_unread_badge);
            if (ivUnread != null) {
                boolean dot = pending || "1".equals(map.get("unread"));
                ivUnread.setVisibility(dot ? View.VISIBLE : View.GONE);
                if (dot) ivUnread.setImageDrawable(AppPanels.getRedDotIndicator(activity));
            }
            int resIdAvatar = activity.getResources().getIdentifier("iv_avatar", "id", activity.getPackageName());
            ImageView ivAvatar = (resIdAvatar != 0) ? v.findViewById(resIdAvatar) : null;
            if (ivAvatar != null) {
                setGroupAvatar(activity, ivAvatar, map.get("id"), map.get("avatar_path"));
                ivAvatar.setBackground(ThemeHelper.getDynamicGlowingBorder(activity, Color.parseColor(pending ? "#F59E0B" : "#005BDB")));
                int pad = (int) (3.5f * density);
                ivAvatar.setPadding(pad, pad, pad, pad);
            }
            return v;
        }
    }

    private static void setGroupAvatar(Context ctx, ImageView iv, String gid, String avatarPath) {
        File dest = (avatarPath != null && !avatarPath.isEmpty()) ? new File(avatarPath) : null;
        String key = "grp_" + gid + "_" + (dest != null ? dest.lastModified() : 0L);
        Bitmap bmp = UIManager.getCachedCircularAvatar(key, dest);
        if (bmp != null) {
            iv.setImageDrawable(new BitmapDrawable(ctx.getResources(), bmp));
        } else {
            iv.setImageDrawable(AppCompatResources.getDrawable(ctx, R.drawable.ic_group_default_avatar));
        }
    }

    /** The sidebar "+" while the Groups panel is shown. */
    public static void showGroupMenuBaki(MainActivity activity) {
        if (activity == null || activity.isFinishing()) return;
        CustomKeyboardManager.closeActiveKeyboard();
        LocalRepo repo = LocalRepo.getInstance(activity);
        Dialog d = createTrayDialog(activity);
        LinearLayout root = createCard(activity, "Groups");
        int iconColor = Color.parseColor("#0070F3");
        addTrayRow(activity, root, d, "Create New Group", resourceIcon(activity, R.drawable.ic_group_add_vec, iconColor), "grp_create_row",
                () -> showCreateGroupDialog(activity, repo));
        addTrayRow(activity, root, d, "Open Group Chat", resourceIcon(activity, R.drawable.ic_group_chat_vec, iconColor), "grp_open_row",
                () -> GroupDialogHelper.showSelectGroupToChatDialogInternal(activity));
        addTrayRow(activity, root, d, "Search Group Messages", resourceIcon(activity, R.drawable.ic_search_msg_vec, iconColor), "grp_search_row",
                () -> ChatPanelManager.showGlobalMessageSearchDialog(activity, repo, true));
        showCard(activity, d, root, 0.86);
    }

    private static void showCreateGroupDialog(MainActivity activity, LocalRepo repo) {
        if (activity.isFinishing()) return;
        CustomKeyboardManager.closeActiveKeyboard();
        boolean isDark = activity.getSharedPreferences("ThemePrefs", Context.MODE_PRIVATE).getBoolean("isDark", false);
        float density = activity.getResources().getDisplayMetrics().density;
        Dialog d = new Dialog(activity);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setCancelable(true);

        RelativeLayout fullScreenContainer = new RelativeLayout(activity);
        LinearLayout layout = createCard(activity, "Create New Group");
        RelativeLayout.LayoutParams panelLp = new RelativeLayout.LayoutParams((int) (activity.getResources().getDisplayMetrics().widthPixels * 0.88), ViewGroup.LayoutParams.WRAP_CONTENT);
        panelLp.addRule(RelativeLayout.CENTER_IN_PARENT);
        fullScreenContainer.addView(layout, panelLp);

        final File[] avatarHolder = {null};
        ImageView ivAvatar = new ImageView(activity);
        ivAvatar.setImageDrawable(AppCompatResources.getDrawable(activity, R.drawable.ic_group_default_avatar));
        ivAvatar.setBackground(ThemeHelper.getDynamicGlowingBorder(activity, Color.parseColor("#005BDB")));
        int avPad = (int) (4 * density);
        ivAvatar.setPadding(avPad, avPad, avPad, avPad);
        LinearLayout.LayoutParams avLp = new LinearLayout.LayoutParams((int) (84 * density), (int) (84 * density));
        avLp.gravity = Gravity.CENTER_HORIZONTAL;
        avLp.topMargin = (int) (14 * density);
        layout.addView(ivAvatar, avLp);
        TextView tvAvatarHint = new TextView(activity);
        tvAvatarHint.setText("Tap to choose a group picture");
        tvAvatarHint.setTextSize(12f);
        tvAvatarHint.setGravity(Gravity.CENTER);
        tvAvatarHint.setTextColor(ThemeHelper.getDialogBodyTextColor(isDark));
        layout.addView(tvAvatarHint);
        ivAvatar.setOnClickListener(v -> UIManager.openFilePicker(activity, "GROUP_AVATAR", "Choose Group Picture", file -> {
            if (file == null || !file.exists()) return;
            avatarHolder[0] = file;
            setGroupAvatar(activity, ivAvatar, "new", file.getAbsolutePath());
        }));

        EditText etName = createInput(activity, "Group name", isDark, 60);
        etName.setSingleLine(true);
        EditText etDesc = createInput(activity, "Description (optional)", isDark, 200);
        etDesc.setMaxLines(3);
        layout.addView(etName);
        layout.addView(etDesc);
        CustomKeyboardManager keyboard = new CustomKeyboardManager(activity);
        keyboard.setStickerAllowed(false);
        keyboard.attachToEditText(etName, false);
        keyboard.attachToEditText(etDesc, false);

        LinearLayout btnRow = createButtonRow(activity);
        Button btnCancel = createButton(activity, "Cancel", isDark);
        btnCancel.setOnClickListener(v -> {
            keyboard.hideKeyboard();
            d.dismiss();
        });
        Button btnCreate = createButton(activity, "Create", isDark);
        btnCreate.setOnClickListener(v -> {
            String name = sanitizeDisplayText(etName.getText().toString());
            if (name.isEmpty()) {
                GlassDialog.showTransientInfo(activity, "Please enter a group name.");
                return;
            }
            String desc = sanitizeDisplayText(etDesc.getText().toString());
            keyboard.hideKeyboard();
            d.dismiss();
            String gid = "GRP_" + UUID.randomUUID().toString();
            String myId = myRawId(activity);
            String avatarPath = avatarHolder[0] != null ? avatarHolder[0].getAbsolutePath() : "";
            ArrayList<String> members = new ArrayList<>();
            members.add(myId);
            repo.createGroup(gid, name, desc, avatarPath, myId, members, "ACCEPTED");
            repo.updateGroupMemberStatus(gid, myId, "ACCEPTED");
            renderGroups(activity, repo);
            GroupDialogHelper.showAddMembersSelectionDialog(activity, gid, name, desc, avatarPath, repo, null);
        });
        addButtons(activity, btnRow, btnCancel, btnCreate);
        layout.addView(btnRow);

        fullScreenContainer.setOnClickListener(v -> {
            keyboard.hideKeyboard();
            d.dismiss();
        });
        layout.setOnClickListener(v -> { });
        d.setOnDismissListener(di -> keyboard.hideKeyboard());
        d.setContentView(fullScreenContainer);
        if (d.getWindow() != null) {
            d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            d.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
        try {
            d.show();
        } catch (Exception e) {
            return;
        }
        keyboard.attachToDialog(d, layout);
    }

    // ---------------------------------------------------------------- invitations and actions

    /**
     * Sends the group to its members: SYS_GROUP_CREATE to all of them when it is new (no member but
     * us before), otherwise SYS_GROUP_INVITE to the newly added ones and SYS_GROUP_CREATE, with the
     * new member list, to the others. The JSON carries group_id, group_name,
     * group_description, creator_id, avatar_b64 and members.
     */
    public static void broadcastGroupCreationToMembers(AppCompatActivity activity, String groupId, String groupName, String groupDesc, File avatarOrNull, ArrayList<String> newMemberIds) {
        if (activity == null || groupId == null) return;
        Context app = activity.getApplicationContext();
        new Thread(() -> {
            try {
                LocalRepo repo = LocalRepo.getInstance(app);
                String myId = myRawId(app);
                HashMap<String, String> group = repo.getGroupById(groupId);
                String creatorId = group != null && group.get("creator_id") != null ? group.get("creator_id") : myId;
                ArrayList<String> members = repo.getGroupMembers(groupId);

                JSONObject obj = new JSONObject();
                obj.put("group_id", groupId);
                obj.put("group_name", groupName != null ? groupName : "");
                obj.put("group_description", groupDesc != null ? groupDesc : "");
                obj.put("creator_id", creatorId);
                obj.put("avatar_b64", encodeAvatar(avatarOrNull));
                obj.put("members", new JSONArray(members != null ? members : new ArrayList<>()));
                String json = obj.toString();

                HashSet<String> invited = new HashSet<>();
                ArrayList<String> inviteTargets = new ArrayList<>();
                if (newMemberIds != null) {
                    for (String m : newMemberIds) {
                        String norm = normalizeId(m);
                        if (!norm.isEmpty() && !norm.equals(myId) && invited.add(norm)) inviteTargets.add(m);
                    }
                }
                ArrayList<String> updateTargets = new ArrayList<>();
                if (members != null) {
                    for (String m : members) {
                        String norm = normalizeId(m);
                        if (!norm.isEmpty() && !norm.equals(myId) && !invited.contains(norm)) updateTargets.add(m);
                    }
                }
                sendToMembers(app, inviteTargets, updateTargets.isEmpty() ? "SYS_GROUP_CREATE" : "SYS_GROUP_INVITE", json);
                sendToMembers(app, updateTargets, "SYS_GROUP_CREATE", json);
            } catch (Throwable t) {
                Log.w(TAG, "broadcastGroupCreationToMembers: " + t.getMessage());
            }
        }).start();
    }

    private static void showGroupInvitationDialog(MainActivity activity, LocalRepo repo, String gid, String name) {
        GlassDialog.showConfirmation(activity, "Group Invitation",
                "You were invited to join the group <b>" + TextUtils.htmlEncode(sanitizeDisplayText(name)) + "</b>.",
                "Reject", "Accept", true, (accepted, input) -> {
                    if (accepted) {
                        acceptInvitation(activity, repo, gid);
                    } else {
                        rejectInvitation(activity, repo, gid);
                    }
                });
    }

    /** Joins locally, then tells the creator, who relays the acceptance to the other members. */
    private static void acceptInvitation(MainActivity activity, LocalRepo repo, String gid) {
        Context app = activity.getApplicationContext();
        new Thread(() -> {
            HashMap<String, String> g = repo.getGroupById(gid);
            if (g == null) return;
            String myId = myRawId(app);
            ArrayList<String> members = repo.getGroupMembers(gid);
            repo.createGroup(gid, g.get("name"), g.get("description"), g.get("avatar_path"), g.get("creator_id"), members, "ACCEPTED");
            repo.updateGroupMemberStatus(gid, myId, "ACCEPTED");
            String creator = g.get("creator_id");
            if (creator != null && !normalizeId(creator).equals(myId)) {
                ArrayList<String> target = new ArrayList<>();
                target.add(creator);
                sendToMembers(app, target, "SYS_GROUP_ACCEPTED", gid + "|||" + sanitizeDisplayText(DeviceHelper.getDeviceName(app)));
            }
            GroupSenderKeyManager.refreshLocalKey(app, gid);
            notifyGroupsChanged(app, null);
            activity.runOnUiThread(() -> {
                GlassDialog.showTransientInfo(activity, "You joined " + sanitizeDisplayText(g.get("name")) + ".");
                renderGroups(activity, repo);
            });
        }).start();
    }

    private static void rejectInvitation(MainActivity activity, LocalRepo repo, String gid) {
        Context app = activity.getApplicationContext();
        new Thread(() -> {
            ArrayList<String> others = otherMembers(app, repo, gid);
            sendToMembers(app, others, "SYS_GROUP_REJECTED", gid + "|||" + sanitizeDisplayText(DeviceHelper.getDeviceName(app)));
            repo.deleteGroup(gid);
            GroupSenderKeyManager.deleteGroup(app, gid);
            notifyGroupsChanged(app, null);
            activity.runOnUiThread(() -> renderGroups(activity, repo));
        }).start();
    }

    /** Admin and member actions for one accepted group. */
    private static void showGroupOptionsDialog(AppCompatActivity activity, String gid, String groupName) {
        if (activity == null || activity.isFinishing()) return;
        LocalRepo repo = LocalRepo.getInstance(activity);
        HashMap<String, String> g = repo.getGroupById(gid);
        if (g == null) return;
        boolean isCreator = normalizeId(g.get("creator_id")).equals(myRawId(activity));
        String name = sanitizeDisplayText(groupName);
        int iconColor = Color.parseColor("#0070F3");
        Dialog d = createTrayDialog(activity);
        LinearLayout root = createCard(activity, name);

        if (!(activity instanceof ChatActivity)) {
            addTrayRow(activity, root, d, "Open Group Chat", resourceIcon(activity, R.drawable.ic_group_chat_vec, iconColor), "grp_chat_row",
                    () -> MainActivity.launchChatActivity(activity, gid, name));
        }
        addTrayRow(activity, root, d, "Members", resourceIcon(activity, R.drawable.ic_group_vec, iconColor), "grp_members_row",
                () -> showGroupMemberListDialog(activity, gid, name));
        if (isCreator) {
            addTrayRow(activity, root, d, "Add Members", resourceIcon(activity, R.drawable.ic_group_invite_vec, iconColor), "grp_add_row", () -> {
                HashMap<String, String> cur = repo.getGroupById(gid);
                if (cur == null) return;
                GroupDialogHelper.showAddMembersSelectionDialog(activity, gid, sanitizeDisplayText(cur.get("name")), cur.get("description"), cur.get("avatar_path"), repo, null);
            });
            addTrayRow(activity, root, d, "Edit Description", resourceIcon(activity, R.drawable.ic_edit_vec, iconColor), "grp_desc_row",
                    () -> editGroupDescription(activity, repo, gid));
            addTrayRow(activity, root, d, "Change Group Picture", resourceIcon(activity, R.drawable.ic_image_vec, iconColor), "grp_avatar_row",
                    () -> changeGroupAvatar(activity, repo, gid));
            addTrayRow(activity, root, d, "Delete Group", resourceIcon(activity, R.drawable.ic_delete_vec, Color.parseColor("#EF4444")), "grp_delete_row",
                    () -> GlassDialog.show(activity, "Delete Group", "Delete \"" + name + "\" for every member? This cannot be undone.", null, false, false, (yes, in) -> {
                        if (yes) removeGroup(activity, repo, gid, "SYS_GROUP_DELETED", "Group deleted.");
                    }));
        } else {
            addTrayRow(activity, root, d, "Leave Group", resourceIcon(activity, R.drawable.ic_delete_vec, Color.parseColor("#EF4444")), "grp_leave_row",
                    () -> GlassDialog.show(activity, "Leave Group", "Leave \"" + name + "\"? You will no longer receive its messages.", null, false, false, (yes, in) -> {
                        if (yes) removeGroup(activity, repo, gid, "SYS_GROUP_MEMBER_LEFT", "You left the group.");
                    }));
        }
        showCard(activity, d, root, 0.86);
    }

    private static void editGroupDescription(AppCompatActivity activity, LocalRepo repo, String gid) {
        HashMap<String, String> g = repo.getGroupById(gid);
        String current = g != null && g.get("description") != null ? g.get("description") : "";
        GlassDialog.show(activity, "Edit Group Description", "Members see the new description.", current, true, false, (yes, input) -> {
            if (!yes) return;
            String desc = sanitizeDisplayText(input);
            Context app = activity.getApplicationContext();
            new Thread(() -> {
                try {
                    repo.updateGroupDescription(gid, desc);
                    JSONObject obj = new JSONObject();
                    obj.put("group_id", gid);
                    obj.put("group_description", desc);
                    sendToMembers(app, otherMembers(app, repo, gid), "SYS_GROUP_DESCRIPTION_UPDATE", obj.toString());
                    notifyGroupsChanged(app, null);
                } catch (Throwable t) {
                    Log.w(TAG, "editGroupDescription: " + t.getMessage());
                }
            }).start();
        });
    }

    private static void changeGroupAvatar(AppCompatActivity activity, LocalRepo repo, String gid) {
        UIManager.openFilePicker(activity, "GROUP_AVATAR", "Choose Group Picture", file -> {
            if (file == null || !file.exists()) return;
            Context app = activity.getApplicationContext();
            new Thread(() -> {
                try {
                    repo.updateGroupAvatarPath(gid, file.getAbsolutePath());
                    JSONObject obj = new JSONObject();
                    obj.put("group_id", gid);
                    obj.put("avatar_b64", encodeAvatar(file));
                    sendToMembers(app, otherMembers(app, repo, gid), "SYS_GROUP_AVATAR_UPDATE", obj.toString());
                    notifyGroupsChanged(app, null);
                } catch (Throwable t) {
                    Log.w(TAG, "changeGroupAvatar: " + t.getMessage());
                }
            }).start();
        });
    }

    /** Leave (SYS_GROUP_MEMBER_LEFT) or, for the creator, delete for everyone (SYS_GROUP_DELETED). */
    private static void removeGroup(AppCompatActivity activity, LocalRepo repo, String gid, String msgType, String doneMessage) {
        Context app = activity.getApplicationContext();
        new Thread(() -> {
            sendToMembers(app, otherMembers(app, repo, gid), msgType, gid);
            repo.deleteGroup(gid);
            GroupSenderKeyManager.deleteGroup(app, gid);
            notifyGroupsChanged(app, gid);
            activity.runOnUiThread(() -> GlassDialog.showTransientInfo(activity, doneMessage));
        }).start();
    }

    // ---------------------------------------------------------------- member list

    public static void showGroupMemberListDialog(AppCompatActivity activity, String groupId, String groupName) {
        if (activity == null || activity.isFinishing() || groupId == null) return;
        CustomKeyboardManager.closeActiveKeyboard();
        LocalRepo repo = LocalRepo.getInstance(activity);
        HashMap<String, String> g = repo.getGroupById(groupId);
        if (g == null) {
            GlassDialog.showTransientInfo(activity, "This group no longer exists.");
            return;
        }
        boolean isDark = activity.getSharedPreferences("ThemePrefs", Context.MODE_PRIVATE).getBoolean("isDark", false);
        float density = activity.getResources().getDisplayMetrics().density;
        String myId = myRawId(activity);
        String creatorId = normalizeId(g.get("creator_id"));
        String name = sanitizeDisplayText(groupName != null && !groupName.isEmpty() ? groupName : g.get("name"));

        Dialog d = new Dialog(activity);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setCancelable(true);
        LinearLayout root = createCard(activity, name);

        ImageView ivAvatar = new ImageView(activity);
        setGroupAvatar(activity, ivAvatar, groupId, g.get("avatar_path"));
        ivAvatar.setBackground(ThemeHelper.getDynamicGlowingBorder(activity, Color.parseColor("#005BDB")));
        int avPad = (int) (4 * density);
        ivAvatar.setPadding(avPad, avPad, avPad, avPad);
        LinearLayout.LayoutParams avLp = new LinearLayout.LayoutParams((int) (76 * density), (int) (76 * density));
        avLp.gravity = Gravity.CENTER_HORIZONTAL;
        avLp.topMargin = (int) (10 * density);
        root.addView(ivAvatar, 0, avLp);

        String desc = sanitizeDisplayText(g.get("description"));
        if (!desc.isEmpty()) {
            TextView tvDesc = new TextView(activity);
            tvDesc.setText(desc);
            tvDesc.setTextSize(13f);
            tvDesc.setGravity(Gravity.CENTER);
            tvDesc.setTextColor(ThemeHelper.getDialogBodyTextColor(isDark));
            tvDesc.setPadding(0, (int) (6 * density), 0, 0);
            root.addView(tvDesc);
        }

        ArrayList<String> members = repo.getGroupMembers(groupId);
        HashSet<String> accepted = new HashSet<>();
        ArrayList<String> acceptedList = repo.getAcceptedGroupMembers(groupId);
        if (acceptedList != null) for (String a : acceptedList) accepted.add(normalizeId(a));
        ArrayList<HashMap<String, String>> rows = new ArrayList<>();
        if (members != null) {
            for (String m : members) {
                String id = normalizeId(m);
                if (id.isEmpty()) continue;
                HashMap<String, String> row = new HashMap<>();
                row.put("id", id);
                String label;
                if (id.equals(myId)) {
                    label = "You";
                } else {
                    HashMap<String, String> c = repo.getContactById(id);
                    String n = c != null ? sanitizeDisplayText(SecurityHelper.decrypt(c.get("name"))) : "";
                    label = n.isEmpty() ? "Peer (" + (id.length() > 8 ? id.substring(0, 8) + "..." : id) + ")" : n;
                }
                row.put("name", label);
                String role = id.equals(creatorId) ? "Admin" : (accepted.contains(id) ? "Member" : "Invited");
                row.put("role", role);
                rows.add(row);
            }
        }
        Collections.sort(rows, (a, b) -> {
            if ("Admin".equals(a.get("role")) != "Admin".equals(b.get("role"))) return "Admin".equals(a.get("role")) ? -1 : 1;
            return a.get("name").compareToIgnoreCase(b.get("name"));
        });

        TextView tvCount = new TextView(activity);
        tvCount.setText(rows.size() + " members");
        tvCount.setTextSize(12f);
        tvCount.setGravity(Gravity.CENTER);
        tvCount.setTextColor(ThemeHelper.getDialogBodyTextColor(isDark));
        tvCount.setPadding(0, (int) (4 * density), 0, (int) (8 * density));
        root.addView(tvCount);

        ListView lv = new ListView(activity);
        lv.setDivider(new ColorDrawable(Color.parseColor("#22FFFFFF")));
        lv.setDividerHeight((int) density);
        lv.setAdapter(new BaseAdapter() {
            @Override public int getCount() { return rows.size(); }
            @Override public Object getItem(int i) { return rows.get(i); }
            @Override public long getItemId(int i) { return i; }

            @Override
            public View getView(int pos, View v, ViewGroup parent) {
                if (v == null) v = activity.getLayoutInflater().inflate(R.layout.item_contact, parent, false);
                HashMap<String, String> row = rows.get(pos);
                String id = row.get("id");
                TextView tN = v.findViewById(R.id.tv_contact_name);
                if (tN != null) {
                    tN.setText(row.get("name"));
                    tN.setTextSize(15f);
                    tN.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
                    tN.setTextColor(isDark ? Color.WHITE : Color.parseColor("#0F172A"));
                }
                TextView tP = v.findViewById(R.id.tv_contact_phone);
                if (tP != null) {
                    tP.setText(row.get("role"));
                    tP.setTextSize(12.5f);
                    tP.setTextColor("Admin".equals(row.get("role")) ? Color.parseColor("#0070F3") : ThemeHelper.getDialogBodyTextColor(isDark));
                }
                for (int hiddenId : new int[]{R.id.cb_select_contact, R.id.tv_badge_new, R.id.iv_unread_badge, R.id.iv_mute_badge, R.id.iv_sticky_pin_list}) {
                    View hidden = v.findViewById(hiddenId);
                    if (hidden != null) hidden.setVisibility(View.GONE);
                }
                ImageView iv = v.findViewById(R.id.iv_avatar);
                if (iv != null) {
                    File f = id.equals(myId) ? new File(activity.getFilesDir(), "profile.jpg") : new File(activity.getFilesDir(), "avatar_" + id + ".jpg");
                    Bitmap bmp = UIManager.getCachedCircularAvatar("avatar_" + id + "_" + f.lastModified(), f);
                    if (bmp != null) {
                        iv.setImageBitmap(bmp);
                    } else {
                        iv.setImageResource(android.R.drawable.sym_def_app_icon);
                        if (!id.equals(myId)) AppPanels.downloadAvatar(activity, id, iv);
                    }
                    int color = AppPanels.getPeerOnlineStatus(id) == 1 ? Color.parseColor("#10B981") : Color.parseColor("#4B5563");
                    iv.setBackground(ThemeHelper.getDynamicGlowingBorder(activity, color));
                    int pad = (int) (3.5f * density);
                    iv.setPadding(pad, pad, pad, pad);
                }
                return v;
            }
        });
        int listH = (int) (Math.min(rows.size(), 5) * 64 * density) + (int) (8 * density);
        root.addView(lv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, listH));

        LinearLayout btnRow = createButtonRow(activity);
        Button btnClose = createButton(activity, "Close", isDark);
        btnClose.setOnClickListener(v -> d.dismiss());
        if ("ACCEPTED".equalsIgnoreCase(g.get("status"))) {
            Button btnOptions = createButton(activity, "Group Options", isDark);
            btnOptions.setOnClickListener(v -> {
                d.dismiss();
                showGroupOptionsDialog(activity, groupId, name);
            });
            addButtons(activity, btnRow, btnClose, btnOptions);
        } else {
            btnRow.addView(btnClose, new LinearLayout.LayoutParams(0, (int) (44 * density), 1f));
        }
        root.addView(btnRow);
        showCard(activity, d, root, 0.88);
    }

    // ---------------------------------------------------------------- helpers

    private static String myRawId(Context ctx) {
        return normalizeId(DeviceHelper.getDeviceID(ctx));
    }

    private static String normalizeId(String id) {
        if (id == null) return "";
        String raw = SecurityHelper.getRawStaticUUID(id);
        return raw != null ? raw.trim().toLowerCase() : "";
    }

    private static ArrayList<String> otherMembers(Context ctx, LocalRepo repo, String gid) {
        String myId = myRawId(ctx);
        ArrayList<String> out = new ArrayList<>();
        ArrayList<String> members = repo.getGroupMembers(gid);
        if (members != null) {
            for (String m : members) {
                String norm = normalizeId(m);
                if (!norm.isEmpty() && !norm.equals(myId)) out.add(m);
            }
        }
        return out;
    }

    /** Relay send (encrypted by NetworkHelper) plus a content-free wake push to each target. */
    private static void sendToMembers(Context ctx, List<String> targets, String msgType, String payload) {
        if (targets == null || targets.isEmpty()) return;
        NetworkHelper.sendBatchSystemMsgAES(ctx, new ArrayList<>(targets), msgType, payload, -1L);
        for (String t : targets) NetworkHelper.sendZeroKnowledgePush(ctx, t);
    }

    private static String encodeAvatar(File avatar) {
        if (avatar == null || !avatar.exists() || avatar.length() == 0) return "";
        byte[] bytes = new byte[(int) avatar.length()];
        try (FileInputStream in = new FileInputStream(avatar)) {
            int off = 0;
            while (off < bytes.length) {
                int n = in.read(bytes, off, bytes.length - off);
                if (n < 0) break;
                off += n;
            }
            return off == bytes.length ? Base64.encodeToString(bytes, Base64.NO_WRAP) : "";
        } catch (Exception e) {
            return "";
        }
    }

    /** The same broadcasts SyncRelayManager sends, so open panels refresh and an open chat of a removed group closes. */
    private static void notifyGroupsChanged(Context ctx, String removedGroupId) {
        if (removedGroupId != null) {
            Intent closeChat = new Intent("CM_CHAT_TARGET_DELETED");
            closeChat.setPackage(ctx.getPackageName());
            closeChat.putExtra("deleted_id", removedGroupId);
            ctx.sendBroadcast(closeChat);
        }
        Intent update = new Intent("CM_CONTACTS_UPDATE");
        update.setPackage(ctx.getPackageName());
        ctx.sendBroadcast(update);
    }

    private static Drawable resourceIcon(Context ctx, int resId, int color) {
        Drawable icon = AppCompatResources.getDrawable(ctx, resId);
        if (icon != null) {
            icon = icon.mutate();
            icon.setTint(color);
        }
        return icon;
    }

    private static Dialog createTrayDialog(AppCompatActivity activity) {
        Dialog d = new Dialog(activity);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setCancelable(true);
        d.setCanceledOnTouchOutside(true);
        return d;
    }

    private static LinearLayout createCard(AppCompatActivity activity, String title) {
        boolean isDark = activity.getSharedPreferences("ThemePrefs", Context.MODE_PRIVATE).getBoolean("isDark", false);
        float density = activity.getResources().getDisplayMetrics().density;
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackground(AppPanels.getFlatGlass(activity, isDark));
        root.setPadding((int) (18 * density), (int) (20 * density), (int) (18 * density), (int) (18 * density));
        TextView tvTitle = new TextView(activity);
        tvTitle.setText(title);
        tvTitle.setTextSize(17f);
        tvTitle.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        tvTitle.setTextColor(isDark ? Color.WHITE : Color.parseColor("#0F172A"));
        tvTitle.setGravity(Gravity.CENTER);
        tvTitle.setPadding(0, (int) (4 * density), 0, (int) (8 * density));
        root.addView(tvTitle);
        return root;
    }

    private static void addTrayRow(AppCompatActivity activity, LinearLayout root, Dialog tray, String label, Drawable icon, String tag, Runnable action) {
        boolean isDark = activity.getSharedPreferences("ThemePrefs", Context.MODE_PRIVATE).getBoolean("isDark", false);
        float density = activity.getResources().getDisplayMetrics().density;
        LinearLayout row = SettingsPanelManager.createCustomSettingsMenuRow(activity, label, icon, tag, isDark, density);
        row.setOnClickListener(v -> {
            tray.dismiss();
            action.run();
        });
        root.addView(row);
    }

    private static void showCard(AppCompatActivity activity, Dialog d, LinearLayout root, double widthShare) {
        d.setContentView(root);
        if (d.getWindow() != null) {
            d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            d.getWindow().setLayout((int) (activity.getResources().getDisplayMetrics().widthPixels * widthShare), ViewGroup.LayoutParams.WRAP_CONTENT);
            try {
                d.getWindow().setWindowAnimations(R.style.DialogFadeAnimation);
            } catch (Exception ignored) {
            }
        }
        try {
            d.show();
        } catch (Exception ignored) {
        }
    }

    private static EditText createInput(AppCompatActivity activity, String hint, boolean isDark, int maxLength) {
        float density = activity.getResources().getDisplayMetrics().density;
        EditText et = new EditText(activity);
        et.setHint(hint);
        et.setTextSize(14f);
        et.setTextColor(Color.WHITE);
        et.setHintTextColor(Color.parseColor("#88FFFFFF"));
        et.setBackground(AppPanels.getPillInputBg(activity, isDark));
        et.setPadding((int) (18 * density), (int) (11 * density), (int) (18 * density), (int) (11 * density));
        et.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        CustomKeyboardManager.disableSystemKeyboard(et);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = (int) (12 * density);
        et.setLayoutParams(lp);
        return et;
    }

    private static LinearLayout createButtonRow(AppCompatActivity activity) {
        float density = activity.getResources().getDisplayMetrics().density;
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.CENTER);
        row.setPadding(0, (int) (16 * density), 0, 0);
        return row;
    }

    private static Button createButton(AppCompatActivity activity, String text, boolean isDark) {
        Button b = new Button(activity);
        b.setText(text);
        b.setTextColor(Color.WHITE);
        b.setTextSize(12f);
        b.setAllCaps(false);
        b.setBackground(GlassDialog.get3DBlueButtonDrawable(activity, isDark));
        return b;
    }

    private static void addButtons(AppCompatActivity activity, LinearLayout row, Button left, Button right) {
        float density = activity.getResources().getDisplayMetrics().density;
        int h = (int) (44 * density);
        row.addView(left, new LinearLayout.LayoutParams(0, h, 1f));
        LinearLayout.LayoutParams rightLp = new LinearLayout.LayoutParams(0, h, 1f);
        rightLp.leftMargin = (int) (12 * density);
        row.addView(right, rightLp);
    }
}
