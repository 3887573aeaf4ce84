package com.evdedex;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;

public class ChatActivity extends AppCompatActivity {

    /**
     * This is read in onUserLeaveHint to keep the session when leaving for an external intent.
     */
    public static boolean isExternalIntentActive = false;

    public String targetId;
    private View forwardSelectionBar;
    private ListView lvHistory;
    private final ArrayList<HashMap<String, String>> chatList = new ArrayList<>();
    private ChatHistoryAdapter historyAdapter;
    private EditText etInput;
    private String myDeviceId;
    private TextView tvForwardSelectionCount;
    private LocalRepo localRepo;
    private int lastSelectionStart = 0;
    private int lastSelectionEnd = 0;
    private Dialog offlineDialog = null;
    private boolean lastNetworkState = true;
    private boolean forwardSelectionMode = false;
    private final LinkedHashSet<String> selectedForwardIds = new LinkedHashSet<>();

    private boolean isReplying = false;
    private CustomKeyboardManager customKeyboard;
    private ChatActivityScrollHelper scrollHelper;
    private ImageView btnGoToTop = null;
    private ImageView btnGoToBottom = null;
    private int autoDestroyDurationSeconds = 0;
    private ImageView autoDestroyIconView = null;
    private ImageView ivMyProfile;
    private TextView btnClearInput = null;
    private boolean isFooterExpanded = false;

    private String stickyMessageId = null;
    private SharedPreferences stickyChatPrefs = null;
    private ImageView ivHeaderSticky = null;
    public int getLastSelectionStart() { return lastSelectionStart; }
    public int getLastSelectionEnd() { return lastSelectionEnd; }
    public boolean isForwardSelectionMode() {
        return forwardSelectionMode;
    }

    public boolean isMessageSelectedForForward(String msgId) {
        return msgId != null && selectedForwardIds.contains(msgId);
    }

    public int getSelectedForwardCount() {
        return selectedForwardIds.size();
    }

    public void startForwardSelection(String initialMsgId) {
        forwardSelectionMode = true;
        selectedForwardIds.clear();

        // A blank initial id still enters selection mode, with nothing selected.
        if (initialMsgId != null && !initialMsgId.trim().isEmpty()) {
            selectedForwardIds.add(initialMsgId);
        }

        updateForwardSelectionUI();

        if (historyAdapter != null) {
            historyAdapter.notifyDataSetChanged();
        }
    }

    public void toggleForwardSelection(String msgId) {
        // Taps outside selection mode, and blank ids, are ignored.
        if (!forwardSelectionMode || msgId == null || msgId.trim().isEmpty()) {
            return;
        }

        if (selectedForwardIds.contains(msgId)) {
            selectedForwardIds.remove(msgId);
        } else {
            selectedForwardIds.add(msgId);
        }

        updateForwardSelectionUI();

        if (historyAdapter != null) {
            historyAdapter.notifyDataSetChanged();
        }

        // Deselecting the last message leaves selection mode entirely.
        if (selectedForwardIds.isEmpty()) {
            exitForwardSelectionMode();
        }
    }

    public void exitForwardSelectionMode() {
        forwardSelectionMode = false;
        selectedForwardIds.clear();

        updateForwardSelectionUI();

        if (historyAdapter != null) {
            historyAdapter.notifyDataSetChanged();
        }
    }

    private void updateForwardSelectionUI() {
        if (forwardSelectionBar != null) {
            forwardSelectionBar.setVisibility(forwardSelectionMode ? View.VISIBLE : View.GONE);
        }

        if (tvForwardSelectionCount != null) {
            tvForwardSelectionCount.setText(selectedForwardIds.size() + " selected");
        }

        View inputArea = findViewById(R.id.input_area);

        if (inputArea != null) {
            inputArea.setVisibility(forwardSelectionMode ? View.GONE : View.VISIBLE);
        }

        View replyBar = findViewById(R.id.layout_reply_preview_bar);

        if (replyBar != null) {
            if (forwardSelectionMode) {
                replyBar.setVisibility(View.GONE);
            } else {
                // Leaving selection mode brings the reply bar back only if a reply was in
                // progress.
                if (isReplying) {
                    replyBar.setVisibility(View.VISIBLE);
                } else {
                    replyBar.setVisibility(View.GONE);
                }
            }
        }

        if (lvHistory != null) {
            int extraBottomPadding = 0;

            if (forwardSelectionMode && forwardSelectionBar != null) {
                // Before the list is laid out its width is 0, so the screen width is used to
                // measure the bar.
                int widthSpec = View.MeasureSpec.makeMeasureSpec(
                        lvHistory.getWidth() > 0 ? lvHistory.getWidth() : getResources().getDisplayMetrics().widthPixels,
                        View.MeasureSpec.EXACTLY
                );
                int heightSpec = View.MeasureSpec.makeMeasureSpec(
                        0,
                        View.MeasureSpec.UNSPECIFIED
                );

                forwardSelectionBar.measure(widthSpec, heightSpec);
                // The bottom padding equals the bar height plus an 8 dp gap. For example, a 48 px
                // bar at density 2.0 gives 48 + 16 = 64 px.
                extraBottomPadding = forwardSelectionBar.getMeasuredHeight() + (int) (8 * getResources().getDisplayMetrics().density);
            }

            lvHistory.setPadding(
                    lvHistory.getPaddingLeft(),
                    lvHistory.getPaddingTop(),
                    lvHistory.getPaddingRight(),
                    extraBottomPadding
            );
            // With clipping off, rows stay drawn inside the padding and can scroll up from beneath
            // the selection bar.
            lvHistory.setClipToPadding(false);
        }
    }

    private void proceedForwardSelection() {
        if (selectedForwardIds.isEmpty()) {
            GlassDialog.showTransientInfo(this, "Please select at least one message.");
            return;
        }

        // The result follows chat order, not the order in which messages were selected.
        ArrayList<HashMap<String, String>> selectedMessages = new ArrayList<>();

        for (HashMap<String, String> msg : chatList) {
            if (msg == null) continue;

            String msgId = msg.get("id");

            if (msgId != null && selectedForwardIds.contains(msgId)) {
                selectedMessages.add(msg);
            }
        }

        // Selected ids may no longer exist in chatList, for example after a delete, so an empty
        // match is rejected too.
        if (selectedMessages.isEmpty()) {
            GlassDialog.showTransientInfo(this, "Please select at least one message.");
            return;
        }

        ChatForwardManager.handleForwardMultipleAction(
                this,
                localRepo,
                myDeviceId,
                selectedMessages
        );
    }

    public void hideCustomKeyboardIfVisible() {
        // Any failure while hiding is swallowed, since callers use this as a best-effort step.
        try {
            if (customKeyboard != null) {
                customKeyboard.hideKeyboard();
            }
        } catch (Throwable ignored) {}
    }

    public int getAutoDestroyDurationSeconds() {
        return autoDestroyDurationSeconds;
    }

    public void setAutoDestroyDurationSeconds(int seconds) {
        // Negative values clamp to 0, which means auto-destroy is off and the icon shows the
        // dimmed colour.
        this.autoDestroyDurationSeconds = Math.max(0, seconds);
        updateAutoDestroyIconState();
    }

    private void updateAutoDestroyIconState() {
        runOnUiThread(() -> {
            if (autoDestroyIconView == null) return;

            int targetColor = autoDestroyDurationSeconds > 0 ?
                    Color.parseColor("#0070F3") :
                    Color.parseColor("#88FFFFFF");

            autoDestroyIconView.setImageDrawable(
                    MediaEditingIcons.getAutoDestroyVectorDrawable(this, targetColor)
            );
        });
    }

    private void updateClearButtonMargin() {
        if (btnClearInput == null) return;

        ViewGroup.LayoutParams clp = btnClearInput.getLayoutParams();
        float d = getResources().getDisplayMetrics().density;

        // The margin is 46 dp when the footer is expanded and 10 dp otherwise. At density 3.0 that
        // is 138 px or 30 px.
        int targetRightMargin = (int) ((isFooterExpanded ? 46f : 10f) * d);

        if (clp instanceof RelativeLayout.LayoutParams) {
            RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) clp;
            rlp.rightMargin = targetRightMargin;
            btnClearInput.setLayoutParams(rlp);
        } else if (clp instanceof FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) clp;
            flp.rightMargin = targetRightMargin;
            btnClearInput.setLayoutParams(flp);
        }
    }

    private String getStickyChatKey() {
        // The key is per chat partner. A null targetId falls back to the bare prefix, which every
        // chat without a target shares.
        return "sticky_chat_" + (targetId != null ? targetId : "");
    }

    private void initStickyChatState() {
        if (stickyChatPrefs == null) stickyChatPrefs = getSharedPreferences("StickyChatPrefs", Context.MODE_PRIVATE);

        stickyMessageId = stickyChatPrefs.getString(getStickyChatKey(), null);

        ivHeaderSticky = findViewById(R.id.iv_header_sticky_chat);

        if (ivHeaderSticky != null) {
            ivHeaderSticky.setOnClickListener(v -> scrollToStickyMessage());
        }

        updateStickyHeaderIcon();
    }

    public boolean hasStickyMessage() {
        return stickyMessageId != null && !stickyMessageId.trim().isEmpty();
    }

    public boolean isStickyMessage(String msgId) {
        return msgId != null && hasStickyMessage() && stickyMessageId.equals(msgId);
    }

    public void setStickyMessage(String msgId) {
        if (msgId == null || msgId.trim().isEmpty()) return;
        if (stickyChatPrefs == null) stickyChatPrefs = getSharedPreferences("StickyChatPrefs", Context.MODE_PRIVATE);

        stickyMessageId = msgId;
        stickyChatPrefs.edit().putString(getStickyChatKey(), stickyMessageId).apply();

        updateStickyHeaderIcon();
        GlassDialog.showTransientInfo(this, "Sticky Chat set");
    }

    public void clearStickyMessage() {
        if (stickyChatPrefs == null) stickyChatPrefs = getSharedPreferences("StickyChatPrefs", Context.MODE_PRIVATE);

        stickyMessageId = null;
        stickyChatPrefs.edit().remove(getStickyChatKey()).apply();

        updateStickyHeaderIcon();
        GlassDialog.showTransientInfo(this, "Sticky Chat removed");
    }

    public void clearStickyMessageIfMatches(String msgId) {
        if (isStickyMessage(msgId)) clearStickyMessage();
    }

    private void updateStickyHeaderIcon() {
        // This posts to the UI thread, so sticky state can change from any thread.
        runOnUiThread(() -> {
            if (ivHeaderSticky == null) ivHeaderSticky = findViewById(R.id.iv_header_sticky_chat);
            if (ivHeaderSticky == null) return;

            ivHeaderSticky.setVisibility(hasStickyMessage() ? View.VISIBLE : View.GONE);
            refreshVisibleStickyPins();
        });
    }

    private void refreshVisibleStickyPins() {
        if (lvHistory == null) return;

        int first = lvHistory.getFirstVisiblePosition();

        for (int i = 0; i < lvHistory.getChildCount(); i++) {
            View row = lvHistory.getChildAt(i);
            if (row == null) continue;

            // Rows are matched to chatList by visible offset. Positions outside the list are
            // skipped.
            int listPos = first + i;
            if (listPos < 0 || listPos >= chatList.size()) continue;

            HashMap<String, String> msg = chatList.get(listPos);
            View pin = row.findViewById(R.id.iv_bubble_sticky_pin);

            if (pin == null) continue;

            boolean sticky = msg != null && isStickyMessage(msg.get("id"));

            pin.setVisibility(sticky ? View.VISIBLE : View.GONE);

            if (sticky) {
                pin.bringToFront();
            }
        }
    }

    private void validateStickyMessage(List<HashMap<String, String>> loaded) {
        // A null list leaves the sticky id as it is. Only a loaded list that lacks the id clears
        // it, with no notice shown.
        if (!hasStickyMessage() || loaded == null) return;

        boolean found = false;

        for (HashMap<String, String> msg : loaded) {
            if (msg != null && stickyMessageId.equals(msg.get("id"))) {
                found = true;
                break;
            }
        }

        if (!found) {
            if (stickyChatPrefs == null) stickyChatPrefs = getSharedPreferences("StickyChatPrefs", Context.MODE_PRIVATE);
            stickyMessageId = null;
            stickyChatPrefs.edit().remove(getStickyChatKey()).apply();
            updateStickyHeaderIcon();
        }
    }

    public void scrollToStickyMessage() {
        if (!hasStickyMessage() || lvHistory == null) return;

        int targetPosition = -1;

        for (int i = 0; i < chatList.size(); i++) {
            HashMap<String, String> msg = chatList.get(i);

            if (msg != null && stickyMessageId.equals(msg.get("id"))) {
                targetPosition = i;
                break;
            }
        }

        // A sticky id with no matching message is dropped, with the "removed" notice, instead of
        // scrolling nowhere.
        if (targetPosition < 0) {
            clearStickyMessage();
            return;
        }

        final int finalTargetPosition = targetPosition;
        lvHistory.clearFocus();
        lvHistory.setSelection(finalTargetPosition);

        // setSelection is repeated across two posted frames so the jump survives layout passes
        // that run after this call.
        lvHistory.post(() -> {
            lvHistory.setSelection(finalTargetPosition);
            lvHistory.smoothScrollToPosition(finalTargetPosition);

            lvHistory.post(() -> {
                lvHistory.setSelection(finalTargetPosition);
                tryAnimateStickyBubble(finalTargetPosition, 0);
            });
        });
    }

    private void tryAnimateStickyBubble(int targetPosition, int attempt) {
        if (lvHistory == null) return;

        int first = lvHistory.getFirstVisiblePosition();
        // Child views are indexed from the first visible row. For example, target 42 with first
        // visible 40 is child 2.
        int index = targetPosition - first;

        if (index >= 0 && index < lvHistory.getChildCount()) {
            View row = lvHistory.getChildAt(index);

            if (row != null) {
                View bubble = row.findViewById(R.id.chat_bubble_container);

                if (bubble != null) {
                    bubble.animate().cancel();
                    bubble.setAlpha(0.25f);
                    bubble.animate().alpha(1f).setDuration(500).start();
                    return;
                }
            }
        }

        // After 20 retries 80 ms apart (about 1.6 s), one last attempt runs 120 ms later and then
        // gives up without animating.
        if (attempt >= 20) {
            lvHistory.setSelection(targetPosition);

            lvHistory.postDelayed(() -> {
                lvHistory.setSelection(targetPosition);
                int f = lvHistory.getFirstVisiblePosition();
                int i = targetPosition - f;

                if (i >= 0 && i < lvHistory.getChildCount()) {
                    View row = lvHistory.getChildAt(i);
                    View bubble = row != null ? row.findViewById(R.id.chat_bubble_container) : null;

                    if (bubble != null) {
                        bubble.animate().cancel();
                        bubble.setAlpha(0.25f);
                        bubble.animate().alpha(1f).setDuration(500).start();
                    }
                }
            }, 120);

            return;
        }

        // The selection is re-issued on attempts 0, 5, 10 and 15 in case a smooth scroll or
        // relayout moved the list away.
        if (attempt % 5 == 0) {
            lvHistory.setSelection(targetPosition);
        }

        lvHistory.postDelayed(() -> tryAnimateStickyBubble(targetPosition, attempt + 1), 80);
    }

    public void setFooterExpanded(boolean expanded) {
        runOnUiThread(() -> {
            // Repeated calls with the same state change nothing.
            if (isFooterExpanded == expanded) return;
            isFooterExpanded = expanded;

            float d = getResources().getDisplayMetrics().density;

            if (ivMyProfile != null) {
                ivMyProfile.setVisibility(expanded ? View.GONE : View.VISIBLE);
            }

            if (autoDestroyIconView != null) {
                autoDestroyIconView.setVisibility(expanded ? View.VISIBLE : View.GONE);
            }

            updateClearButtonMargin();

            if (etInput != null) {
                // The end padding keeps the text clear of the icons, 78 dp expanded or 36 dp
                // collapsed. At density 2.0 that is 156 px or 72 px.
                int targetPadEnd = (int) ((expanded ? 78f : 36f) * d);

                etInput.setPadding(
                        etInput.getPaddingLeft(),
                        etInput.getPaddingTop(),
                        targetPadEnd,
                        etInput.getPaddingBottom()
                );
            }
        });
    }

    private String getRawStaticUUID(String hexStr) {
        return SecurityHelper.getRawStaticUUID(hexStr);
    }

    public void handleChatBackNavigation() {
        // This marks the exit as in-app navigation, so the main screen does not demand a fresh
        // login.
        MainActivity.isSwitchingActivity = true;
        MainActivity.mustForceLoginOnResume = false;

        finish();
    }

    private void handleBackPressed() {
        // The order matters: each step consumes the press, so forward selection closes before the
        // keyboard, the photo or video canvas, the emoji panel, and finally the chat itself.
        if (forwardSelectionMode) {
            exitForwardSelectionMode();
            return;
        }
        if (CustomKeyboardManager.interceptBackOrEscape()) return;

        if (customKeyboard != null && customKeyboard.isKeyboardVisible()) {
            customKeyboard.hideKeyboard();
            return;
        }

        if (ChatPhotoCanvasManager.isPhotoCanvasOpen()) {
            ChatPhotoCanvasManager.handleBackOrEscape(this);
            return;
        }

        if (ChatVideoCanvasManager.isVideoCanvasOpen()) {
            ChatVideoCanvasManager.handleBackOrEscape(this);
            return;
        }

        if (ChatMediaMenuManager.isEmojiPanelShowing()) {
            ChatMediaMenuManager.hideEmojiPanel(this);
            return;
        }

        handleChatBackNavigation();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();

        if (keyCode == KeyEvent.KEYCODE_ESCAPE ||
                keyCode == KeyEvent.KEYCODE_BACK) {

            // Back and Escape act only on a non-canceled key-up. The key-down is still consumed
            // below, so the framework's own back handling never runs for either key.
            if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
                if (CustomKeyboardManager.interceptBackOrEscape()) return true;

                handleBackPressed();
            }

            // Both keys are always reported as handled, even on key-down, so super never sees
            // them.
            return true;
        }

        return super.dispatchKeyEvent(event);
    }

    // Leaving the app (outside calls, permission prompts and external intents) locks the session.
    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();

        ChatMediaPlayerHelper.closeAndStopPlayer();
        ChatMediaPagerHelper.closeAndStopPager();
        boolean isCallActive = P2PVideoCallManager.getActiveVideoCallInstance() != null ||
                P2PVoiceCallManager.getActiveCallInstance() != null ||
                VoiceCallActivity.activeVoiceActivityInstance != null ||
                VideoCallActivity.activeVideoActivityInstance != null;

        // The session is locked only when nothing legitimate explains leaving. An external intent,
        // any live call in either manager or activity, or a pending permission prompt all keep the
        // session. Otherwise the keys are wiped, login is forced on resume and this screen is
        // closed.
        if (!isExternalIntentActive && !isCallActive && !MainActivity.isRequestingPermission) {
            MainActivity.mustForceLoginOnResume = true;
            MainActivity.isAuthenticated = false;
            SecurityHelper.wipeSessionKeysImmediately();

            SyncService.setAppInForeground(false);

            // The task goes to the background before finish(), so the user is not dropped onto
            // another screen of this app.
            moveTaskToBack(true);
            finish();
        }
    }

    private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isConnected = NetworkHelper.isNetworkAvailable(context);

            // Only changes in connectivity are handled. Since lastNetworkState starts true, a
            // first broadcast while offline shows the dialog, and one while online does nothing.
            if (isConnected != lastNetworkState) {
                lastNetworkState = isConnected;

                if (isConnected) {
                    if (offlineDialog != null) {
                        try {
                            if (offlineDialog.isShowing()) offlineDialog.dismiss();
                        } catch (Exception ignored) {}

                        offlineDialog = null;
                    }

                    NetworkHelper.clearAllCaches();

                    // Presence is registered off the main thread.
                    new Thread(() -> NetworkHelper.registerPresence(ChatActivity.this)).start();

                    SyncService.forceTriggerPolling();
                } else {
                    // A new dialog is created only if none is currently showing, so dialogs do not
                    // stack.
                    if (offlineDialog == null || !offlineDialog.isShowing()) {
                        offlineDialog = showPersistentOfflineDialog();
                    }
                }
            }
        }
    };

    public ListView getListView() {
        return lvHistory;
    }

    public boolean isReplying() {
        return isReplying;
    }

    public ArrayList<HashMap<String, String>> getChatList() {
        return chatList;
    }

    public String getMyDeviceId() {
        return myDeviceId;
    }

    public LocalRepo getLocalRepo() {
        return localRepo;
    }

    public static Drawable getChatBadgeDrawable(int color) {
        GradientDrawable gd = new GradientDrawable();
        gd.setShape(GradientDrawable.OVAL);
        gd.setColor(color);

        return gd;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        SyncService.notifyUserInteraction();

        // While a photo or video canvas is open, touches go straight to the views, with no
        // keyboard, bar or scroll handling.
        if (ChatPhotoCanvasManager.isPhotoCanvasOpen() ||
                ChatVideoCanvasManager.isVideoCanvasOpen()) {
            return super.dispatchTouchEvent(ev);
        }

        if (ev != null &&
                ev.getActionMasked() == MotionEvent.ACTION_DOWN &&
                customKeyboard != null &&
                customKeyboard.isKeyboardVisible()) {

            View footer = findViewById(R.id.input_area);

            boolean touchedFooter = isTouchInsideView(ev.getRawX(), ev.getRawY(), footer);
            boolean touchedCustomKeyboard = customKeyboard.isTouchInsideKeyboard(ev.getRawX(), ev.getRawY());

            // A tap outside both the footer and the custom keyboard hides the keyboard and is
            // still delivered normally.
            if (!touchedFooter && !touchedCustomKeyboard) {
                hideCustomKeyboardIfVisible();
                return super.dispatchTouchEvent(ev);
            }
        }

        // Touches on the visible forward bar bypass the scroll helper so its buttons get them
        // unchanged.
        if (ev != null &&
                ev.getActionMasked() == MotionEvent.ACTION_DOWN &&
                forwardSelectionMode &&
                forwardSelectionBar != null &&
                forwardSelectionBar.getVisibility() == View.VISIBLE &&
                isTouchInsideView(ev.getRawX(), ev.getRawY(), forwardSelectionBar)) {
            return super.dispatchTouchEvent(ev);
        }

        if (scrollHelper != null && scrollHelper.isTouchOnHeaderOrFooter(ev.getRawX(), ev.getRawY())) {
            return super.dispatchTouchEvent(ev);
        }

        // The scroll helper may consume a gesture for the go-to-top and go-to-bottom buttons. When
        // it does, the list never sees it.
        if (scrollHelper != null && scrollHelper.dispatchTouchEvent(ev, btnGoToTop, btnGoToBottom, lvHistory)) {
            return true;
        }

        return super.dispatchTouchEvent(ev);
    }
}
