package com.evdedex;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Executors;

/**
 * Chat screen for one conversation. It resolves the peer from the launch intent, builds the input
 * row with its overlay icons, binds the custom keyboard, and wires sending, calling and history
 * interaction.
 */
public class ChatActivity extends AppCompatActivity {

    
    /**
     * Process-wide static flag. It is set to true right before a 1:1 voice or video call is
     * started from this screen.
     */
    public static boolean isExternalIntentActive = false;

    /**
     * targetId holds the resolved conversation id, not the raw intent extra. Every save, broadcast
     * and call from this screen uses it.
     */
    public String targetId, targetName;
    private String myDeviceId;
    private LocalRepo localRepo;
    private ListView lvHistory;
    private EditText etInput;
    private ImageButton btnSend, btnChatAdd;
    private ImageView ivTargetProfile, ivMyProfile;
    private android.widget.RelativeLayout layoutReplyPreviewBar;
    private TextView tvReplySenderTitle, tvReplyMessagePreview, btnCloseReplyPreview;
    private View replyAccentBar;
    private View chatRootView;
    /**
     * Starts at 1 to match an empty input, so the first text change only repaints if the line
     * count actually differs.
     */
    private int lastInputLineCount = 1;
    private boolean hasInputText = false;

    
    /**
     * Backs the history list. Item clicks index it by ListView position, so its order must match
     * the rows shown.
     */
    private final ArrayList<HashMap<String, String>> chatList = new ArrayList<>();
    private int lastSelectionStart = 0;
    private int lastSelectionEnd = 0;
    private ChatActivityScrollHelper scrollHelper;

    // Multi-message forward selection UI.
    private View forwardSelectionBar;
    private TextView tvForwardSelectionCount;
    private boolean forwardSelectionMode = false;

    
    /**
     * Two worker threads, so two quick sends can run their save-and-broadcast steps at the same
     * time and in either order.
     */
    public final java.util.concurrent.ExecutorService sendExecutor = Executors.newFixedThreadPool(2);

    private CustomKeyboardManager customKeyboard;

    private boolean isReplying = false;

    private ImageView btnGoToTop = null;
    private ImageView btnGoToBottom = null;

    // Auto-destroy-on-read duration in seconds.
    private int autoDestroyDurationSeconds = 0; // 0 means OFF
    private ImageView autoDestroyIconView = null;
    private android.widget.ImageView chatSearchIconView = null;
    private android.widget.TextView btnClearInput = null;

    /**
     * -1 means no message to scroll to. It holds the intent's "target_msg_id" extra when one is
     * supplied.
     */
    private long pendingScrollToMsgId = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HelpFloatingButtonManager.register(getApplication());
        // Route system back through the activity's own handler.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                handleBackPressed();
            }
        });
        SecurityHelper.initContext(this);
        // Process-wide uncaught exception handler installed by this activity.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            // This handler replaces the process-wide default. Finalizer timeouts are only logged,
            // OutOfMemoryError triggers a GC hint and is dropped, and anything else shows the
            // crash screen on the UI thread. None of these paths rethrow.
            if (e instanceof java.util.concurrent.TimeoutException) {
                if (t != null) {
                    String name = t.getName();
                    if (name != null && (name.contains("Finalizer") || "FinalizerDaemon".equals(name) || "FinalizerWatchdogDaemon".equals(name))) {
                        android.util.Log.w("FinalizerWatchdog", "Suppressed Android 5.0 Finalizer TimeoutException in ChatActivity: " + e.getMessage());
                        return;
                    }
                }
            }
            if (e instanceof OutOfMemoryError) {
                System.gc();
                Log.e("ChatActivity", "OutOfMemory caught in ChatActivity, skipping crash screen");
                return;
            }
            try {
                runOnUiThread(() -> OverlayManager.showCrashScreen(this, e));
            } catch (Throwable ignored) {

            }
        });

        // 8192 is WindowManager.LayoutParams.FLAG_SECURE. It blocks screenshots and blanks the
        // window in the recents list.
        getWindow().setFlags(8192, 8192);
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Keep the system keyboard hidden; the custom keyboard handles input.
        getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // The theme is applied before setContentView so the inflated views pick it up.
        setTheme(androidx.appcompat.R.style.Theme_AppCompat_NoActionBar);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
        // Allow vector drawables to be loaded from resources.
        androidx.appcompat.app.AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        try {
            setContentView(R.layout.activity_chat);

            
            // From API 35 the window draws edge-to-edge. Padding the content by the system-bar
            // insets keeps the header and input clear of the status and navigation bars.
            if (android.os.Build.VERSION.SDK_INT >= 35) {
                androidx.core.view.ViewCompat.setOnApplyWindowInsetsListener(findViewById(android.R.id.content), (v, insets) -> {
                    androidx.core.graphics.Insets bars = insets.getInsets(androidx.core.view.WindowInsetsCompat.Type.systemBars());
                    v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
                    return insets;
                });
            }

            String rawPeerId = getIntent().getStringExtra("peer_id");
            targetName = getIntent().getStringExtra("peer_name");
            pendingScrollToMsgId = getIntent().getLongExtra("target_msg_id", -1);

            // A missing peer id becomes "". The presence refresh and channel warm-up below are
            // then skipped.
            if (rawPeerId == null) rawPeerId = "";
            if (targetName == null) targetName = "Chat";

            localRepo = LocalRepo.getInstance(this);
            targetId = localRepo.resolveConversationPeerId(rawPeerId);

            myDeviceId = DeviceHelper.getDeviceID(this);

            // Presence and channel warm-up apply only to 1:1 chats. A warm-up failure is ignored
            // so the chat still opens.
            if (!isGroupChat() && !targetId.isEmpty()) {
                NetworkHelper.refreshPeerPresenceAsync(this, targetId, null);
                try {
                    WebRtcDataChannelHelper.warmupChannel(this, targetId);
                } catch (Throwable ignored) {

                }
            }

            scrollHelper = new ChatActivityScrollHelper(this);
            initStickyChatState();

            ImageView chatBgView = findViewById(R.id.chat_bg_view);
            if (chatBgView != null) {
                ThemeHelper.loadBackgroundImage(this, chatBgView);
            }

            chatRootView = findViewById(R.id.chat_overlay_view);

            lvHistory = findViewById(R.id.lv_chat_history);
            etInput = findViewById(R.id.et_chat_input);

            
            // The "input_wrapper" tag makes this step idempotent. If the input already sits in a
            // tagged FrameLayout it is not wrapped again. The wrapper takes the input's old layout
            // params and child index, so it fills the same slot in the parent.
            ViewGroup parentEt = (ViewGroup) etInput.getParent();
            if (parentEt != null && !(parentEt instanceof android.widget.FrameLayout && "input_wrapper".equals(parentEt.getTag()))) {
                int index = parentEt.indexOfChild(etInput);
                ViewGroup.LayoutParams originalLp = etInput.getLayoutParams();

                parentEt.removeView(etInput);

                android.widget.FrameLayout wrapper = new android.widget.FrameLayout(this);
                wrapper.setTag("input_wrapper");
                wrapper.setLayoutParams(originalLp);

                // The input fills the wrapper width; accessory icons overlay its right edge.
                android.widget.FrameLayout.LayoutParams etLp = new android.widget.FrameLayout.LayoutParams(
                        android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                        android.view.ViewGroup.LayoutParams.WRAP_CONTENT
                );
                etLp.gravity = android.view.Gravity.CENTER_VERTICAL;
                wrapper.addView(etInput, etLp);

                float density = getResources().getDisplayMetrics().density;
                autoDestroyIconView = new ImageView(this);
                autoDestroyIconView.setTag("auto_destroy_icon");
                // 28dp square icons with a 10dp right margin. At density 2.75 that is 77 px and 27
                // px, since the casts truncate 27.5.
                int iconDim = (int) (28 * density);
                android.widget.FrameLayout.LayoutParams iconLp = new android.widget.FrameLayout.LayoutParams(iconDim, iconDim);
                // The auto-destroy and search icons use the same gravity and margin, so they sit
                // on the same spot and overlap if both are visible. Both start GONE.
                iconLp.gravity = android.view.Gravity.RIGHT | android.view.Gravity.CENTER_VERTICAL;
                iconLp.rightMargin = (int) (10 * density);
                autoDestroyIconView.setLayoutParams(iconLp);
                autoDestroyIconView.setImageDrawable(com.evdedex.MediaEditingIcons.getAutoDestroyVectorDrawable(this, android.graphics.Color.parseColor("#88FFFFFF")));
                autoDestroyIconView.setVisibility(android.view.View.GONE);
                autoDestroyIconView.setClickable(true);
                autoDestroyIconView.setFocusable(true);
                autoDestroyIconView.setBackgroundResource(android.R.drawable.list_selector_background);
                autoDestroyIconView.setOnClickListener(vIcon -> {
                    com.evdedex.ChatMediaMenuManager.showAutoDestroyTimerSelectionDialog(this);
                });
                wrapper.addView(autoDestroyIconView);

                chatSearchIconView = new android.widget.ImageView(this);
                chatSearchIconView.setTag("chat_search_icon");
                android.widget.FrameLayout.LayoutParams searchLp = new android.widget.FrameLayout.LayoutParams(iconDim, iconDim);
                searchLp.gravity = android.view.Gravity.RIGHT | android.view.Gravity.CENTER_VERTICAL;
                searchLp.rightMargin = (int) (10 * density);
                chatSearchIconView.setLayoutParams(searchLp);
                chatSearchIconView.setImageResource(R.drawable.ic_search_msg_vec);
                chatSearchIconView.setColorFilter(android.graphics.Color.parseColor("#88FFFFFF"));
                chatSearchIconView.setVisibility(android.view.View.GONE);
                chatSearchIconView.setClickable(true);
                chatSearchIconView.setFocusable(true);
                chatSearchIconView.setBackgroundResource(android.R.drawable.list_selector_background);
                chatSearchIconView.setOnClickListener(vSearch -> {
                    try {
                        CustomKeyboardManager.closeActiveKeyboard();
                    } catch (Throwable ignored) {}
                    showChatSearchDialog();
                });
                wrapper.addView(chatSearchIconView);

                parentEt.addView(wrapper, index);
            }

            SharedPreferences tPrefs = getSharedPreferences("ThemePrefs", 0);
            boolean isChatDark = tPrefs.getBoolean("isDark", false);

            etInput.setBackground(AppPanels.getPillInputBg(this, isChatDark));
            // Five lines is the visible maximum. The newline count in the debounce below and the
            // touch handling further down use the same limit.
            etInput.setMaxLines(5);
            etInput.setVerticalScrollBarEnabled(true);

            applyDynamicInputBackground(1);

            float density = getResources().getDisplayMetrics().density;
            // The 36dp right padding keeps typed text from running under the overlay icons and
            // clear button. At density 3 this is 108 px.
            etInput.setPadding(
                    etInput.getPaddingLeft(),
                    etInput.getPaddingTop(),
                    (int) (36 * density),
                    etInput.getPaddingBottom()
            );

            btnSend = findViewById(R.id.btn_send_text);
            btnChatAdd = findViewById(R.id.btn_chat_add);
            ivTargetProfile = findViewById(R.id.iv_chat_target_profile);
            ivMyProfile = findViewById(R.id.iv_my_profile_chat);

            layoutReplyPreviewBar = findViewById(R.id.layout_reply_preview_bar);
            replyAccentBar = findViewById(R.id.reply_accent_bar);
            tvReplySenderTitle = findViewById(R.id.tv_reply_sender_title);
            tvReplyMessagePreview = findViewById(R.id.tv_reply_message_preview);
            btnCloseReplyPreview = findViewById(R.id.btn_close_reply_preview);

            CustomKeyboardManager.disableSystemKeyboard(etInput);

            customKeyboard = new CustomKeyboardManager(this);
            customKeyboard.setStickerAllowed(true); 
            customKeyboard.attachToEditText(etInput, false);

            customKeyboard.setOnVisibilityChangedListener(isVisible -> {
                if (!isVisible && etInput != null) {
                    CharSequence t = etInput.getText();
                    if (t == null || t.length() == 0) {
                        etInput.clearFocus();
                        try {
                            etInput.setCursorVisible(false);
                        } catch (Throwable ignored) {
                        }
                    }
                }
                updateChatInputAccessoryIcons();
            });

            customKeyboard.setOnStickerSelectedListener((stickerFile, isGif) -> {
                transmitFileMsgWithCaption(stickerFile, "IMAGE", "");
            });

            if (btnCloseReplyPreview != null) {
                btnCloseReplyPreview.setOnClickListener(v -> clearReplyPreview());
            }

            View chatHeader = findViewById(R.id.chat_header);
            if (chatHeader != null) {
                chatHeader.setClickable(true); chatHeader.setFocusable(true);
                chatHeader.bringToFront();
            }

            View btnBackHeader = null;
            // Looks up the back button by resource name, trying three names in order.
            // getIdentifier returns 0 when a name is not found, and if all three miss no back
            // handler is attached here.
            int resBackId = getResources().getIdentifier("btn_chat_back", "id", getPackageName());
            if (resBackId == 0) resBackId = getResources().getIdentifier("btn_back", "id", getPackageName());
            if (resBackId == 0) resBackId = getResources().getIdentifier("iv_back", "id", getPackageName());
            if (resBackId != 0) btnBackHeader = findViewById(resBackId);

            if (btnBackHeader != null) {
                btnBackHeader.setClickable(true);
                btnBackHeader.setFocusable(true);
                btnBackHeader.bringToFront();
                btnBackHeader.setOnClickListener(vBack -> handleBackPressed());
            }

            btnClearInput = findViewById(R.id.btn_clear_chat_input);
            if (btnClearInput != null) {
                // Pins the clear button to the right edge for RelativeLayout or FrameLayout
                // parents. Any other parent type keeps the layout from XML.
                ViewGroup.LayoutParams clp = btnClearInput.getLayoutParams();
                if (clp instanceof android.widget.RelativeLayout.LayoutParams) {
                    android.widget.RelativeLayout.LayoutParams rlp = (android.widget.RelativeLayout.LayoutParams) clp;
                    rlp.addRule(android.widget.RelativeLayout.ALIGN_PARENT_RIGHT);
                    rlp.addRule(android.widget.RelativeLayout.CENTER_VERTICAL);
                    rlp.rightMargin = (int) (density * 10);
                    btnClearInput.setLayoutParams(rlp);
                } else if (clp instanceof android.widget.FrameLayout.LayoutParams) {
                    android.widget.FrameLayout.LayoutParams flp = (android.widget.FrameLayout.LayoutParams) clp;
                    flp.gravity = android.view.Gravity.RIGHT | android.view.Gravity.CENTER_VERTICAL;
                    flp.rightMargin = (int) (density * 10);
                    btnClearInput.setLayoutParams(flp);
                }
                btnClearInput.bringToFront();

                // Clearing also stops the typing signal and resets the background to one line.
                // Focus and the cursor are dropped only when the custom keyboard is closed.
                btnClearInput.setOnClickListener(vClear -> {
                    etInput.setText("");
                    dispatchTypingSignal(false);
                    applyDynamicInputBackground(1);
                    
                    boolean isKeyboardOpen = (customKeyboard != null && customKeyboard.isKeyboardVisible());
                    if (!isKeyboardOpen) {
                        if (autoDestroyIconView != null) autoDestroyIconView.setVisibility(View.GONE);
                        if (etInput != null) {
                            etInput.clearFocus();
                            try {
                                etInput.setCursorVisible(false);
                            } catch (Throwable ignored) {
                            }
                        }
                    }
                    updateChatInputAccessoryIcons();
                });
            }

            // Counts only explicit newlines, not soft-wrapped lines, and stops at 4. lineCount
            // therefore ranges from 1 to 5, e.g. "a\nb\nc" gives 3. The background is reapplied
            // only when this count changes.
            final Runnable inputBgDebounce = new Runnable() {
                @Override
                public void run() {
                    if (etInput == null) return;

                    CharSequence s = etInput.getText();
                    int len = (s == null) ? 0 : s.length();

                    int nl = 0;
                    for (int i = 0; i < len; i++) {
                        if (s.charAt(i) == '\n' && ++nl >= 4) break;
                    }

                    int lineCount = nl + 1;
                    if (lineCount != lastInputLineCount) {
                        applyDynamicInputBackground(lineCount);
                    }
                }
            };

            // Every focus change refreshes the accessory icons, since which icon shows depends on
            // focus and text.
            etInput.setOnFocusChangeListener((v, hasFocus) -> {
                updateChatInputAccessoryIcons();

                // Show the search bubble only while the input is not focused.
                if (com.evdedex.ChatPanelManager.searchBubble != null) {
                    com.evdedex.ChatPanelManager.searchBubble.setVisibility(hasFocus ? android.view.View.GONE : android.view.View.VISIBLE);
                }
            });

            etInput.addTextChangedListener(new android.text.TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
                @Override public void afterTextChanged(android.text.Editable s) {
                    // hasInputText records only the empty/non-empty transition. The clear button
                    // margin is updated once, when text first appears.
                    boolean hasText = s.length() > 0;
                    if (hasText != hasInputText) {
                        hasInputText = hasText;
                        if (hasText && btnClearInput != null) {
                            updateClearButtonMargin();
                            btnClearInput.bringToFront();
                        }
                    }

                    updateChatInputAccessoryIcons();

                    // Below 120 characters the background updates at once. From 120 on it only
                    // reacts at lengths 120, 144, 168, and so on, and runs 350 ms later. Removing
                    // the pending callback first means only the latest request runs.
                    int len = s.length();

                    // Update the input background at once for short texts, debounced for long ones.
                    if (len < 120) {
                        etInput.removeCallbacks(inputBgDebounce);
                        inputBgDebounce.run();
                    } else if (len % 24 == 0) {
                        etInput.removeCallbacks(inputBgDebounce);
                        etInput.postDelayed(inputBgDebounce, 350);
                    }

                    // The typing signal goes out only at lengths 8, 16, 24, and so on. Deleting
                    // back down through one of those lengths sends it again.
                    if (hasText && len % 8 == 0) {
                        dispatchTypingSignal(true);
                    }
                }
            });

            updateChatInputAccessoryIcons();

            // Keeps the last non-empty selection as an ordered range. A collapsed cursor does not
            // overwrite it, so the range survives after the selection clears. Returning false
            // leaves key handling to the EditText.
            etInput.setOnKeyListener((v, keyCode, eventK) -> {
                int sStart = etInput.getSelectionStart();
                int sEnd = etInput.getSelectionEnd();
                if (sStart >= 0 && sEnd >= 0 && sStart != sEnd) {
                    lastSelectionStart = Math.min(sStart, sEnd);
                    lastSelectionEnd = Math.max(sStart, sEnd);
                }
                return false;
            });

            // Past 5 lines the input scrolls itself, so the parent is told not to intercept until
            // ACTION_UP. "& 0xFF" is the MotionEvent action mask.
            etInput.setOnTouchListener((v, event) -> {
                if (etInput.getLineCount() > 5) {
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    if ((event.getAction() & 0xFF) == android.view.MotionEvent.ACTION_UP) {
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                    }
                }

                if (customKeyboard != null) {
                    customKeyboard.handleEditTextTouch(event);
                }

                if (event.getAction() == android.view.MotionEvent.ACTION_UP) {
                    if (!etInput.hasSelection() && ChatMediaMenuManager.isEmojiPanelShowing()) {
                        ChatMediaMenuManager.hideEmojiPanel(this);
                    }
                }

                // The selection is read 100 ms later because a touch such as a long press changes
                // it after this listener returns. Returning false lets the EditText still handle
                // the touch.
                etInput.postDelayed(() -> {
                    int sStart = etInput.getSelectionStart();
                    int sEnd = etInput.getSelectionEnd();
                    if (sStart >= 0 && sEnd >= 0 && sStart != sEnd) {
                        lastSelectionStart = Math.min(sStart, sEnd);
                        lastSelectionEnd = Math.max(sStart, sEnd);
                    }
                }, 100);

                return false;
            });

            SharedPreferences prefs = getSharedPreferences("ThemePrefs", 0);
            boolean isDark = prefs.getBoolean("isDark", false);
            float density1 = getResources().getDisplayMetrics().density;

            if (chatHeader != null) {
                chatHeader.setBackground(ChatActionMenuHelper.getHighlyRoundedGlassHeader(this, isDark));
            }
            if (lvHistory != null) {
                lvHistory.setBackground(AppPanels.getFlatGlass(this, isDark));
                // Stack-from-bottom with normal transcript mode keeps the list pinned to the
                // newest message only when the user is already at the bottom.
                lvHistory.setStackFromBottom(true); lvHistory.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
                lvHistory.setClipToPadding(false);
                lvHistory.setPadding(lvHistory.getPaddingLeft(), lvHistory.getPaddingTop(), lvHistory.getPaddingRight(), (int) (8 * density1));

                lvHistory.setOnScrollListener(new android.widget.AbsListView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(android.widget.AbsListView view, int scrollState) {
                        updateGoToButtonsVisibility();
                        // isScrollingFast is a static flag shared with the adapter. When scrolling
                        // stops it is cleared, and one throttled refresh runs 120 ms later unless
                        // scrolling has started again.
                        if (scrollState == SCROLL_STATE_IDLE) {
                            ChatHistoryAdapter.isScrollingFast = false;
                            if (lvHistory != null) {
                                lvHistory.postDelayed(() -> {
                                    if (!ChatHistoryAdapter.isScrollingFast) {
                                        notifyHistoryChangedThrottled();
                                    }
                                }, 120);
                            }
                        } else {
                            ChatHistoryAdapter.isScrollingFast = true;
                        }
                    }

                    @Override
                    public void onScroll(android.widget.AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                        updateGoToButtonsVisibility();
                    }
                });

                // Order matters here. Forward-selection mode takes every tap first, then the
                // resend dialog for the user's own expired message, then position payloads, then
                // peer shares. The bounds check covers a list that changed under the tap.
                // Exceptions are swallowed.
                lvHistory.setOnItemClickListener((parent, view, position, id) -> {
                    SyncService.notifyUserInteraction();
                    try {
                        if (chatList != null && position >= 0 && position < chatList.size()) {
                            HashMap<String, String> m = chatList.get(position);

                            if (forwardSelectionMode) {
                                toggleForwardSelection(m != null ? m.get("id") : null);
                                return;
                            }

                            // Only outgoing messages qualify. The sender id goes through
                            // getRawStaticUUID and is compared to this device's id
                            // case-insensitively.
                            if (m != null && "1".equals(m.get("pending_expired")) && myDeviceId != null
                                    && myDeviceId.equalsIgnoreCase(getRawStaticUUID(m.get("sender_id")))) {
                                ChatHistoryActionHandler.showExpiredResendDialog(this, m);
                                return;
                            }
                            String payload = (m != null) ? m.get("payload") : null;

                            if (payload != null && payload.contains("[MY_POSITION]:")) {
                                openMyPositionFromPayload(payload);
                                return;
                            }

                            if (payload != null && payload.contains("[JSON_PEER_SHARE]:")) {
                                boolean isOutMsg = false;
                                if (myDeviceId != null && m != null && myDeviceId.equalsIgnoreCase(getRawStaticUUID(m.get("sender_id")))) {
                                    isOutMsg = true;
                                }
                                showPeerShareConfirmDialog(payload, isOutMsg);
                            }
                        }
                    } catch (Exception e) {
                    }
                });
            }

            
            btnGoToTop = findViewById(R.id.btn_floating_go_top);
            btnGoToBottom = findViewById(R.id.btn_floating_go_bottom);
            if (scrollHelper != null) {
                scrollHelper.initFloatingButtons(btnGoToTop, btnGoToBottom, isDark, density);
            }

            // Bind the forward-selection action bar.
            forwardSelectionBar = findViewById(R.id.layout_forward_selection_bar);
            // The forward-selection bar's Cancel button leaves selection mode, and Next goes on to
            // choose a forward destination.
            tvForwardSelectionCount = findViewById(R.id.tv_forward_selection_count);
            View btnForwardCancel = findViewById(R.id.btn_forward_selection_cancel);
            View btnForwardNext = findViewById(R.id.btn_forward_selection_next);
            if (btnForwardCancel != null) btnForwardCancel.setOnClickListener(v -> exitForwardSelectionMode());
            if (btnForwardNext != null) btnForwardNext.setOnClickListener(v -> proceedForwardSelection());

            btnChatAdd.setBackground(ThemeHelper.get3DBlueCircleDrawable(this, isDark));
            btnSend.setBackground(ThemeHelper.get3DBlueCircleDrawable(this, isDark));

            ImageButton btnHeaderVoice = findViewById(R.id.btn_header_voice_call);
            ImageButton btnHeaderVideo = findViewById(R.id.btn_header_video_call);

            if (btnHeaderVoice != null) {
                btnHeaderVoice.setClickable(true); btnHeaderVoice.setFocusable(true);
                btnHeaderVoice.setBackground(ThemeHelper.get3DBlueCircleDrawable(this, isDark));
                btnHeaderVoice.setOnClickListener(v -> {
                    if (ChatTransmissionManager.checkSelfSuspendedAndNotify(this)) return;
                    if (isTargetBlocked()) {
                        // The blocked check runs before the permission request, so a blocked peer
                        // never triggers a permission prompt.
                        GlassDialog.show(this, "Peer Friend Blocked", "You cannot make voice calls to a blocked peer friend. Unblock them first.", null, false, true, (yes, in) -> {});
                        return;
                    }
                    // If permission is missing, this tap only requests it with code 115 and
                    // returns. No call is started on this tap.
                    if (androidx.core.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                        MainActivity.isRequestingPermission = true;
                        MainActivity.isSwitchingActivity = true;
                        androidx.core.app.ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.RECORD_AUDIO}, 115);
                        return;
                    }

                    if (isGroupChat()) {
                        showGroupCallParticipantSelectionDialog(false);
                    } else {
                        // The flags are set before handing off to the call manager. Group chats
                        // open a participant picker instead.
                        isExternalIntentActive = true;
                        MainActivity.isSwitchingActivity = true;
                        P2PVoiceCallManager.initiateCall(this, targetId, GroupManager.sanitizeDisplayText(targetName));
                    }
                });
            }
            if (btnHeaderVideo != null) {
                btnHeaderVideo.setVisibility(View.VISIBLE);
                btnHeaderVideo.setClickable(true); btnHeaderVideo.setFocusable(true);
                btnHeaderVideo.setBackground(ThemeHelper.get3DBlueCircleDrawable(this, isDark));
                btnHeaderVideo.setOnClickListener(v -> {
                    if (ChatTransmissionManager.checkSelfSuspendedAndNotify(this)) return;
                    if (isTargetBlocked()) {
                        GlassDialog.show(this, "Peer Friend Blocked", "You cannot make video calls to a blocked peer friend. Unblock them first.", null, false, true, (yes, in) -> {});
                        return;
                    }
                    if (androidx.core.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) != android.content.pm.PackageManager.PERMISSION_GRANTED ||
                            androidx.core.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                        // The video path requests camera and microphone together with code 116 if
                        // either is missing, then returns without calling.
                        MainActivity.isRequestingPermission = true;
                        MainActivity.isSwitchingActivity = true;
                        androidx.core.app.ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.CAMERA, android.Manifest.permission.RECORD_AUDIO}, 116);
                        return;
                    }

                    if (isGroupChat()) {
                        showGroupCallParticipantSelectionDialog(true);
                    } else {
                        isExternalIntentActive = true;
                        MainActivity.isSwitchingActivity = true;
                        P2PVideoCallManager.initiateVideoCall(this, targetId, GroupManager.sanitizeDisplayText(targetName));
                    }
                });
            }

            btnChatAdd.setOnClickListener(v -> ChatMediaMenuManager.showAddMoreMenu(this, etInput));

            if (ivMyProfile != null) {
                updateMyProfileImage();
                // The 3.5dp padding leaves the glowing border visible around the photo, e.g. 7 px
                // at density 2.
                ivMyProfile.setBackground(ThemeHelper.getDynamicGlowingBorder(this, Color.parseColor("#005BDB")));
                int pad = (int) (3.5f * density);
                ivMyProfile.setPadding(pad, pad, pad, pad);

                ivMyProfile.setOnClickListener(vClick -> {
                    String mName = DeviceHelper.getDeviceName(this);
                    String mPhone = DeviceHelper.getDevicePhone(this);
                    PeerDialogs.showPeerDetailDialog(this, myDeviceId, mName, mPhone, "profile");
                });
            }

            updateBlockedUiState();

            reloadHeader(); loadChatHistory(true);

            btnSend.setOnClickListener(v -> {
                if (ChatTransmissionManager.checkSelfSuspendedAndNotify(this)) return;
                if (isTargetBlocked()) {
                    GlassDialog.showTransientInfo(this, "Unblock this peer friend to send messages.");
                    return;
                }
                // When the identity-change warning is shown, this click stops. The runnable clicks
                // send again, which re-runs every check in this handler.
                if (warnIfPeerIdentityChangedBeforeSend(() -> {
                    if (btnSend != null) btnSend.performClick();
                })) return;

                // Whitespace-only input is ignored. The text keeps its leading and trailing spaces
                // when sent.
                String rawInputText = etInput.getText().toString(); if (rawInputText.trim().isEmpty()) return;

                dispatchTypingSignal(false);

                // Auto-shift is refreshed now and again after the input is cleared further down,
                // since the posted runnable runs after setText("").
                if (customKeyboard != null) {
                    customKeyboard.refreshAutoShiftState();
                    etInput.post(() -> {
                        if (customKeyboard != null) customKeyboard.refreshAutoShiftState();
                    });
                }

                TextModerator.ModerationResult modResult = TextModerator.analyzeText(this, rawInputText);
                if (modResult.isBlocked) {
                    GlassDialog.show(this, "Security Notice", "Message Blocked: Prohibited content detected (" + modResult.category + "). Transmission cancelled.", null, false, true, (yes, input) -> {});
                    return;
                }

                // The HTML is built from the Editable before the input is cleared below.
                String msgHtml = ChatTextHelper.toHtmlSafe(etInput.getText());

                // The final payload is ref tag + auto-destroy tag + reply prefix + text. The reply
                // prefix is read before clearReplyPreview resets the reply state.
                if (isReplying) {
                    msgHtml = getReplyPayloadPrefix() + msgHtml;
                    clearReplyPreview();
                }

                // The auto-destroy timer applies to this one message only and then returns to 0
                // (off).
                if (autoDestroyDurationSeconds > 0) {
                    msgHtml = ChatTextHelper.buildAutoDestroyTag(autoDestroyDurationSeconds) + msgHtml;
                    autoDestroyDurationSeconds = 0;
                    updateAutoDestroyIconState();
                }

                etInput.setText(""); applyDynamicInputBackground(1);

                SoundManager.playChatSentSound(this);

                final String finalMsgHtml = ChatTextHelper.buildMessageRefTag() + msgHtml;

                // The message is saved first so its local id can be passed to the broadcast, tying
                // later status updates to the same row. Failures are only logged.
                sendExecutor.submit(() -> {
                    try {
                        long finalId = localRepo.saveChatWithStatus(targetId, myDeviceId, "TEXT", finalMsgHtml, "", 0);
                        refreshAfterLocalSend(finalId);
                        ChatTransmissionManager.broadcastChatMessageToTarget(this, localRepo, myDeviceId, targetId, "TEXT", finalMsgHtml, null, finalId);
                        runOnUiThread(() -> reloadHeader());
                    } catch (Throwable th) {
                        android.util.Log.e("ChatActivity", "Error in sendExecutor: " + th.getMessage());
                    }
                });
            });

            // RECEIVER_NOT_EXPORTED limits both receivers to broadcasts sent from inside this app.
            android.content.IntentFilter filter = new android.content.IntentFilter();
            filter.addAction("CM_NEW_MESSAGE");
            filter.addAction("CM_CHAT_STATUS_UPDATE");
            filter.addAction("CM_ORIGINAL_IMAGE_RECEIVED");
            filter.addAction("CM_ORIGINAL_IMAGE_CHUNK_RECEIVED");
            filter.addAction("CM_CONTACTS_UPDATE");
            filter.addAction("CM_CHAT_TARGET_DELETED");
            filter.addAction("CM_PEER_TYPING");
            filter.addAction("CM_PRESENCE_UPDATE");
            filter.addAction("CM_PRESENCE_BULK_UPDATED");
            filter.addAction("CM_PROFILE_CHANGED");

            // Account suspension notices.
            filter.addAction("CM_ACCOUNT_BLOCKED_PERM");
            // Also listens for account suspension notices, both permanent and temporary.
            filter.addAction("CM_ACCOUNT_BLOCKED_TEMP");

            androidx.core.content.ContextCompat.registerReceiver(this, chatReceiver, filter, androidx.core.content.ContextCompat.RECEIVER_NOT_EXPORTED);

            android.content.IntentFilter screenOffFilter = new android.content.IntentFilter(android.content.Intent.ACTION_SCREEN_OFF);
            androidx.core.content.ContextCompat.registerReceiver(this, screenOffReceiver, screenOffFilter, androidx.core.content.ContextCompat.RECEIVER_NOT_EXPORTED);

        } catch (Exception t) {
            // Any setup failure shows the crash screen instead of finishing the activity. Fields
            // assigned after the failure point stay null.
            OverlayManager.showCrashScreen(this, t);
        }
    }

}
