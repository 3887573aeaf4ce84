package com.evdedex;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import java.util.ArrayList;
import java.util.HashMap;
import org.json.JSONObject;

public class ChatActivity extends AppCompatActivity {

    private ListView lvHistory;
    private ImageButton btnSend, btnChatAdd;
    private EditText etInput;

    private CustomKeyboardManager customKeyboard;

    public String targetId, targetName;

    private LocalRepo localRepo;

    private final ArrayList<HashMap<String, String>> chatList = new ArrayList<>();

    private boolean isReplying = false;
    private String replySenderId = "", replySenderName = "", replyMsgType = "TEXT", replySummaryText = "", replySourceMsgId = "";

    /**
     * volatile because it is set through a public setter and read inside tasks posted to the list.
     */
    private volatile boolean pendingReplyJump = false;

    private long lastScrollToBottomMs = 0L;

    private String myDeviceId;

    private ImageView chatSearchIconView = null;
    private TextView btnClearInput = null;

    /**
     * -1 means no message is waiting to be scrolled to.
     */
    private long pendingScrollToMsgId = -1L;

    /**
     * Group chats are never treated as blocked. A missing repo or target id also counts as not
     * blocked.
     */
    public boolean isTargetBlocked() {
        if (isGroupChat()) return false;
        return localRepo != null && targetId != null && localRepo.isPeerBlocked(targetId);
    }

    private void updateBlockedUiState() {
        final boolean blocked = isTargetBlocked();
        final boolean selfSuspended = localRepo != null && localRepo.isSelfTempBlocked();
        runOnUiThread(() -> {
            if (etInput != null) {
                // Suspension is checked first, so its hint wins when the account is suspended and
                // the peer is blocked.
                if (selfSuspended) {
                    etInput.setEnabled(false);
                    etInput.setHint("Your account is suspended. Messaging is disabled.");
                } else if (blocked) {
                    etInput.setEnabled(false);
                    etInput.setHint("This peer friend is blocked. Unblock to send messages.");
                } else {
                    etInput.setEnabled(true);
                    etInput.setHint("Type message...");
                }
            }
            if (btnSend != null) {
                // Send and attach are disabled when either the peer is blocked or the account is
                // suspended, and dimmed to 40% alpha.
                boolean enable = !blocked && !selfSuspended;
                btnSend.setEnabled(enable);
                btnSend.setAlpha(enable ? 1.0f : 0.4f);
            }
            if (btnChatAdd != null) {
                boolean enable = !blocked && !selfSuspended;
                btnChatAdd.setEnabled(enable);
                btnChatAdd.setAlpha(enable ? 1.0f : 0.4f);
            }
        });
    }

    private boolean isTouchInsideView(float rawX, float rawY, View v) {
        // A null or non-visible view never counts as touched. The bounds include their edges.
        if (v == null || v.getVisibility() != View.VISIBLE) return false;
        int[] loc = new int[2];
        v.getLocationOnScreen(loc);
        return rawX >= loc[0] && rawX <= loc[0] + v.getWidth() && rawY >= loc[1] && rawY <= loc[1] + v.getHeight();
    }

    public void liftChatFooterPosition(int panelHeightPx) {
        runOnUiThread(() -> {
            setFooterExpanded(true);
            View bottomWrapper = findViewById(R.id.layout_bottom_wrapper);
            if (bottomWrapper != null) {
                ViewGroup.LayoutParams lp = bottomWrapper.getLayoutParams();
                if (lp instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
                    View contentView = findViewById(android.R.id.content);
                    int contentBottomPadding = contentView != null ? contentView.getPaddingBottom() : 0;
                    // The content view's bottom padding already covers part of the panel, so only
                    // the difference becomes margin. For example, a 600 px panel with 48 px
                    // padding gives 552. Padding larger than the panel clamps to 0.
                    int adjustedMargin = Math.max(0, panelHeightPx - contentBottomPadding);
                    mlp.bottomMargin = adjustedMargin;
                    bottomWrapper.setLayoutParams(mlp);
                }
            }
            if (lvHistory != null) scrollToBottomDirect();
        });
    }

    public void restoreChatFooterPosition() {
        runOnUiThread(() -> {
            setFooterExpanded(false);
            View bottomWrapper = findViewById(R.id.layout_bottom_wrapper);
            if (bottomWrapper != null) {
                ViewGroup.LayoutParams lp = bottomWrapper.getLayoutParams();
                if (lp instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
                    mlp.bottomMargin = 0;
                    bottomWrapper.setLayoutParams(mlp);
                }
            }
        });
    }

    public void setPendingReplyJump(boolean pending) { pendingReplyJump = pending; }

    public boolean isPendingReplyJump() { return pendingReplyJump; }

    public void scrollToBottomDirect() {
        if (lvHistory == null || pendingReplyJump) return;
        final long now = System.currentTimeMillis();
        // Calls are throttled to one per 250 ms. A call at t=1000 sets the mark, a call at t=1200
        // is dropped, and a call at t=1250 runs.
        if (now - lastScrollToBottomMs < 250L) return;
        lastScrollToBottomMs = now;
        lvHistory.post(() -> {
            try {
                // pendingReplyJump is checked again when the posted task runs, because a reply
                // jump may have started after the scroll was posted.
                if (pendingReplyJump) return;
                int count = lvHistory.getCount();
                if (count > 0) { lvHistory.setSelection(count - 1); hideGoToBottomButton(); }
            } catch (Throwable ignored) {}
        });
        // A second pass 100 ms later repeats the jump, so a row count that grows after the first
        // pass still ends on the last row.
        lvHistory.postDelayed(() -> {
            try {
                if (pendingReplyJump) return;
                int count = lvHistory.getCount();
                if (count > 0) { lvHistory.setSelection(count - 1); hideGoToBottomButton(); }
            } catch (Throwable ignored) {}
        }, 100L);
    }

    private void updateChatInputAccessoryIcons() {
        if (etInput == null) return;

        CharSequence txtSequence = etInput.getText();
        boolean hasText = txtSequence != null && txtSequence.length() > 0;
        boolean keyboardActive = customKeyboard != null && customKeyboard.isKeyboardVisible();
        boolean inputFocused = etInput.hasFocus();

        // 1. Search icon only shows while the input is empty, unfocused and the keyboard is closed
        if (chatSearchIconView != null) {
            chatSearchIconView.setVisibility(!hasText && !keyboardActive && !inputFocused ? View.VISIBLE : View.GONE);
        }

        // 2. Clear button shows whenever the input has text
        if (btnClearInput != null) {
            if (hasText) {
                // The margin is set before the button becomes visible, so it never shows in a
                // stale position.
                updateClearButtonMargin();
                btnClearInput.setVisibility(View.VISIBLE);
                btnClearInput.bringToFront();
            } else {
                btnClearInput.setVisibility(View.GONE);
            }
        }

        // The cursor shows while the keyboard is open, the input has text, or the input has focus.
        etInput.setCursorVisible(keyboardActive || hasText || inputFocused);
    }

    private void showChatSearchDialog() {
        if (isFinishing()) return;
        // Closes the chat's own keyboard before the search dialog attaches its separate keyboard.
        CustomKeyboardManager.closeActiveKeyboard();
        Dialog dialog = new Dialog(ChatActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        // The dialog window fills the screen, so outside taps are handled by the container's click
        // listener instead.
        dialog.setCanceledOnTouchOutside(false);

        SharedPreferences prefs = getSharedPreferences("ThemePrefs", MODE_PRIVATE);
        final boolean isDark = prefs.getBoolean("isDark", false);
        float density = getResources().getDisplayMetrics().density;
        DisplayMetrics dm = getResources().getDisplayMetrics();

        RelativeLayout fullScreenContainer = new RelativeLayout(ChatActivity.this);
        fullScreenContainer.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));

        LinearLayout root = new LinearLayout(ChatActivity.this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding((int) (16f * density), (int) (16f * density), (int) (16f * density), (int) (16f * density));
        root.setBackground(AppPanels.getFlatGlass(ChatActivity.this, isDark));

        // Panel size is 92% of screen width and 50% of screen height, for example 1080x2400 gives
        // 993x1200.
        RelativeLayout.LayoutParams panelLp = new RelativeLayout.LayoutParams((int) (dm.widthPixels * 0.92), (int) (dm.heightPixels * 0.50f));
        panelLp.addRule(RelativeLayout.CENTER_IN_PARENT);
        root.setLayoutParams(panelLp);
        fullScreenContainer.addView(root);

        TextView tvTitle = new TextView(ChatActivity.this);
        tvTitle.setText("Search in chat");
        tvTitle.setTextSize(17f);
        tvTitle.setTypeface(Typeface.DEFAULT_BOLD);
        tvTitle.setTextColor(isDark ? Color.WHITE : Color.parseColor("#0F172A"));
        tvTitle.setGravity(Gravity.CENTER);
        root.addView(tvTitle);

        EditText etSearch = new EditText(ChatActivity.this);
        etSearch.setHint("Type keyword...");
        etSearch.setSingleLine(true);
        etSearch.setTextColor(isDark ? Color.WHITE : Color.parseColor("#0F172A"));
        etSearch.setHintTextColor(Color.parseColor("#88FFFFFF"));
        etSearch.setBackground(AppPanels.getPillInputBg(ChatActivity.this, isDark));
        etSearch.setPadding((int) (12f * density), (int) (12f * density), (int) (12f * density), (int) (12f * density));
        LinearLayout.LayoutParams searchLp = new LinearLayout.LayoutParams(-1, -2);
        searchLp.topMargin = (int) (12f * density);
        root.addView(etSearch, searchLp);

        CustomKeyboardManager.disableSystemKeyboard(etSearch);
        CustomKeyboardManager searchKeyboard = new CustomKeyboardManager(ChatActivity.this);
        searchKeyboard.setStickerAllowed(false);
        searchKeyboard.attachToEditText(etSearch, false);

        ArrayList<HashMap<String, String>> results = new ArrayList<>();

        FrameLayout listContainer = new FrameLayout(ChatActivity.this);
        ListView lvResults = new ListView(ChatActivity.this);
        lvResults.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
        
        listContainer.addView(lvResults);

        TextView tvEmpty = new TextView(ChatActivity.this);
        tvEmpty.setText("No messages found.");
        tvEmpty.setTextColor(Color.GRAY);
        tvEmpty.setTextSize(13f);
        tvEmpty.setGravity(Gravity.CENTER);
        tvEmpty.setVisibility(View.GONE);
        FrameLayout.LayoutParams emptyLp = new FrameLayout.LayoutParams(-1, -1);
        emptyLp.gravity = Gravity.CENTER;
        tvEmpty.setLayoutParams(emptyLp);
        listContainer.addView(tvEmpty);

        LinearLayout.LayoutParams listLp = new LinearLayout.LayoutParams(-1, 0, 1f);
        listLp.topMargin = (int) (10f * density);
        root.addView(listContainer, listLp);

        android.widget.BaseAdapter adapter = new android.widget.BaseAdapter() {
            @Override public int getCount() { return results.size(); }
            @Override public Object getItem(int i) { return results.get(i); }
            @Override public long getItemId(int i) { return i; }
            @Override public View getView(int pos, View cv, ViewGroup parent) {
                LinearLayout row;
                TextView tvHead;
                TextView tvSnippet;
                if (cv == null) {
                    row = new LinearLayout(ChatActivity.this);
                    row.setOrientation(LinearLayout.VERTICAL);
                    int rp = (int) (10f * density);
                    row.setPadding(rp, rp, rp, rp);

                    tvHead = new TextView(ChatActivity.this);
                    tvHead.setTextSize(12f);
                    tvHead.setTypeface(Typeface.DEFAULT_BOLD);
                    tvHead.setTextColor(Color.parseColor(isDark ? "#93C5FD" : "#005BDB"));
                    row.addView(tvHead);

                    tvSnippet = new TextView(ChatActivity.this);
                    tvSnippet.setTextSize(14f);
                    tvSnippet.setTextColor(isDark ? Color.WHITE : Color.parseColor("#0F172A"));
                    tvSnippet.setMaxLines(2);
                    tvSnippet.setEllipsize(TextUtils.TruncateAt.END);
                    row.addView(tvSnippet);

                    // The two TextViews are kept in the row tag so recycled rows skip creating
                    // views.
                    row.setTag(new Object[]{tvHead, tvSnippet});
                } else {
                    row = (LinearLayout) cv;
                    Object[] tag = (Object[]) row.getTag();
                    tvHead = (TextView) tag[0];
                    tvSnippet = (TextView) tag[1];
                }

                HashMap<String, String> m = results.get(pos);
                String senderId = m.get("sender_id");
                // Sender ids are compared ignoring case. With no device id, every row is labelled
                // with the target name.
                boolean mine = myDeviceId != null && myDeviceId.equalsIgnoreCase(senderId);
                String head = mine ? "You" : GroupManager.sanitizeDisplayText(targetName);
                String created = formatSearchResultTimestamp(m.get("created_at"));
                // The separator and time are added only when formatting yields a non-empty string.
                if (created != null && !created.isEmpty()) {
                    head += " · " + created;
                }
                tvHead.setText(head);
                String payload = m.get("payload");
                tvSnippet.setText(payload == null ? "" : payload);
                return row;
            }
        };
        lvResults.setAdapter(adapter);

        android.os.Handler searchHandler = new android.os.Handler(android.os.Looper.getMainLooper());
        // A single-element holder, so the listener removes and reposts this exact Runnable
        // instance and removeCallbacks can match it.
        Runnable[] runnables = new Runnable[1];
        runnables[0] = () -> {
            String q = etSearch.getText().toString().trim();
            // An empty or whitespace-only query clears the results and hides the "No messages
            // found." text instead of searching.
            if (q.isEmpty()) {
                results.clear();
                adapter.notifyDataSetChanged();
                tvEmpty.setVisibility(View.GONE);
                return;
            }
            new Thread(() -> {
                // The repository search runs off the UI thread. The list is touched only in
                // runOnUiThread.
                ArrayList<HashMap<String, String>> found = localRepo.searchMessagesInConversation(targetId, q);
                runOnUiThread(() -> {
                    // A slower search for an older query can finish after a newer one. Results are
                    // applied only if the query still matches the current input and the activity
                    // is not finishing, so stale hits never replace fresher ones.
                    if (isFinishing() || !q.equals(etSearch.getText().toString().trim())) return;
                    results.clear();
                    results.addAll(found);
                    adapter.notifyDataSetChanged();
                    tvEmpty.setVisibility(results.isEmpty() ? View.VISIBLE : View.GONE);
                });
            }).start();
        };

        etSearch.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) {
                // This is a debounce. Each edit cancels the pending search and reschedules it 250
                // ms later, so typing "abc" quickly runs one search for "abc" instead of three.
                searchHandler.removeCallbacks(runnables[0]);
                searchHandler.postDelayed(runnables[0], 250L);
            }
        });

        lvResults.setOnItemClickListener((ad, view, pos, id) -> {
            // Guards against a position beyond the current results.
            if (pos >= results.size()) return;
            long msgId = -1L;
            // An unparsable id leaves -1, and only ids above 0 trigger the jump.
            try { msgId = Long.parseLong(results.get(pos).get("id")); } catch (Throwable ignored) {}
            try { searchKeyboard.hideKeyboard(); } catch (Throwable ignored) {}
            dialog.dismiss();
            if (msgId > 0L) {
                // Stored before the history reload is started, so it is already set when
                // loadChatHistory runs.
                pendingScrollToMsgId = msgId;
                loadChatHistory(false);
            }
        });

        Button btnClose = new Button(ChatActivity.this);
        btnClose.setText("Close");
        btnClose.setTextColor(Color.WHITE);
        btnClose.setBackground(GlassDialog.get3DBlueButtonDrawable(ChatActivity.this, isDark));
        LinearLayout.LayoutParams closeLp = new LinearLayout.LayoutParams((int) (140f * density), (int) (44f * density));
        closeLp.gravity = Gravity.CENTER_HORIZONTAL;
        closeLp.topMargin = (int) (12f * density);
        btnClose.setLayoutParams(closeLp);
        btnClose.setOnClickListener(v -> {
            try { searchKeyboard.hideKeyboard(); } catch (Throwable ignored) {}
            dialog.dismiss();
        });

        root.addView(btnClose);

        fullScreenContainer.setOnClickListener(vOutside -> {
            try { searchKeyboard.hideKeyboard(); } catch (Throwable ignored) {}
            dialog.dismiss();
        });
        // Consumes taps on the panel, so they do not reach the container's listener, which
        // dismisses the dialog.
        root.setOnClickListener(vInside -> {});

        dialog.setOnDismissListener(d -> {
            try { searchKeyboard.hideKeyboard(); } catch (Throwable ignored) {}
        });

        dialog.setContentView(fullScreenContainer);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().setLayout(-1, -1);
            // Together with disableSystemKeyboard, this keeps the system keyboard hidden so only
            // the custom search keyboard appears.
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
        // If show() throws, the method returns before the keyboard is attached or focus is
        // requested.
        try {
            dialog.show();
        } catch (Exception e) {
            return;
        }

        try { searchKeyboard.attachToDialog(dialog, root); } catch (Throwable ignored) {}

        // The dialog may be dismissed or the activity may be finishing within the 180 ms, so both
        // are rechecked before the keyboard opens.
        etSearch.postDelayed(() -> {
            if (dialog.isShowing() && !isFinishing()) {
                etSearch.requestFocus();
                searchKeyboard.showKeyboard();
            }
        }, 180);
    }
    private void scrollToMessageIdAtBottom(long msgId) {
        if (lvHistory == null || msgId <= 0L) return;
        lvHistory.post(() -> {
            try {
                int pos = -1;
                for (int i = 0; i < chatList.size(); i++) {
                    HashMap<String, String> m = chatList.get(i);
                    if (m == null) continue;
                    String idStr = m.get("id");
                    if (idStr == null) continue;
                    try {
                        if (Long.parseLong(idStr) == msgId) { pos = i; break; }
                    } catch (Throwable ignored) {}
                }
                // A message not in the loaded chatList is ignored without scrolling.
                if (pos < 0) return;
                // Places the row about 120 dp above the list's bottom edge. At height 1600 px and
                // density 2.5 the offset is 1600 - 300 = 1300. A list shorter than 120 dp clamps
                // to 0.
                int offset = Math.max(0, lvHistory.getHeight() - (int) (120f * getResources().getDisplayMetrics().density));
                lvHistory.setSelectionFromTop(pos, offset);

                hideGoToBottomButton();
                final int targetPos = pos;
                // The delay lets setSelectionFromTop lay out before the row's child view is looked
                // up.
                lvHistory.postDelayed(() -> {
                    try {
                        int first = lvHistory.getFirstVisiblePosition();
                        // Child views are indexed from the first visible row. getChildAt returns
                        // null when the row is not on screen, and then nothing blinks.
                        int child = targetPos - first;
                        View v = lvHistory.getChildAt(child);
                        if (v == null) return;
                        // Fades to 0.15 and back over 450 ms. With two repeats it plays three
                        // times, about 1350 ms.
                        android.animation.ObjectAnimator anim = android.animation.ObjectAnimator.ofFloat(v, "alpha", 1f, 0.15f, 1f);
                        anim.setDuration(450);
                        anim.setRepeatCount(2);
                        anim.setRepeatMode(android.animation.ObjectAnimator.RESTART);
                        anim.start();
                    } catch (Throwable ignored) {}
                }, 200);
            } catch (Throwable ignored) {}
        });
    }

    public String getReplyPayloadPrefix() {
        if (!isReplying) return "";
        try {
            JSONObject obj = new JSONObject();
            obj.put("sender_id", replySenderId); obj.put("sender_name", replySenderName); obj.put("type", replyMsgType); obj.put("summary", replySummaryText); obj.put("msg_id", replySourceMsgId);
            // Produces "[REPLY_REF]:" + JSON + "|||", for example
            // [REPLY_REF]:{"sender_id":"a",...}|||. It returns "" when not replying or when JSON
            // building fails.
            return "[REPLY_REF]:" + obj.toString() + "|||";
        } catch (Exception e) { return ""; }
    }

}
