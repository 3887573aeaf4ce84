/*
 * Turns touches on a chat history ListView into scroll, link, click and long-press actions, and
 * scrolls the list to a quoted message on request. dispatchTouchEvent sees each event first.
 * Touches on the two floating buttons are consumed as top or bottom jumps, touches on the header
 * or input footer are dropped, and the rest feed a tap and long-press state machine. That state is
 * set on ACTION_DOWN and read on later moves, on ACTION_UP and by a delayed main-looper runnable.
 * Reply jumps match the quoted message by id, or by normalized text, sender and type, then retry
 * until the row is laid out.
 */
package com.evdedex;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.util.Patterns;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;

import org.json.JSONObject;

/**
 * One instance per ChatActivity; touch events and the long-press runnable both run on the main
 * thread, so the gesture fields below are read and written without locking.
 */
public class ChatActivityScrollHelper {

    private static final String TAG = "ChatScrollHelper";

    // Tap detection state for bubble click (raw coordinates)
    private float tapDownRawX = 0f;
    private float tapDownRawY = 0f;
    private long tapDownTime = 0L;
    /**
     * Set once the current gesture can no longer be a tap: on a move past the slop, on
     * ACTION_CANCEL, or when a touch falls on a floating button, the header or the footer.
     * ACTION_DOWN clears it.
     */
    private boolean tapCancelled = false;

    // Long-press detection state
    private boolean isLongPressTriggered = false;
    /**
     * Both long-press flags are set together by the watchdog runnable and cleared on DOWN, UP and
     * CANCEL; while either is set, ACTION_UP fires no click, so a press that opened the long-click
     * action does not also count as a tap.
     */
    private boolean isLongPressConsumed = false;
    /**
     * True only when ACTION_DOWN landed on a bubble, which decides whether the long-press watchdog
     * starts.
     */
    private boolean isDownInsideBubble = false;

    // Debounce timestamps to prevent rapid double-firing
    private long lastBubbleClickTime = 0L;
    /**
     * Kept across gestures: a long-press within LONG_PRESS_DEBOUNCE_MS of the previous one is
     * dropped by the watchdog runnable.
     */
    private long lastLongPressTriggerTime = 0L;

    // Last fire timestamps for the two scroll buttons (prevents rapid double-taps)
    private long lastGoTopClickTime = 0L;
    /**
     * Shared by each button's click listener and by the button branch of dispatchTouchEvent, so
     * whichever path handles a tap first blocks the other for BUTTON_CLICK_DEBOUNCE_MS.
     */
    private long lastGoBottomClickTime = 0L;

    // Long-press watchdog
    private final Handler longPressHandler = new Handler(Looper.getMainLooper());
    private Runnable longPressRunnable = null;
    /**
     * Adapter position under the finger at ACTION_DOWN, or INVALID_POSITION once the watchdog has
     * been cancelled.
     */
    private int pressedPosition = -1;

    // Touch timing thresholds
    private static final long TAP_MAX_DURATION_MS = 450L;
    /**
     * A press shorter than TAP_MAX_DURATION_MS can be a tap, while the watchdog fires at
     * LONG_PRESS_TIMEOUT_MS, so a press released between 450 and 750 ms fires neither a tap nor a
     * long-press.
     */
    private static final long LONG_PRESS_TIMEOUT_MS = 750L;
    private static final long LONG_PRESS_DEBOUNCE_MS = 800L;
    private static final long BUBBLE_CLICK_DEBOUNCE_MS = 200L;
    private static final long BUTTON_CLICK_DEBOUNCE_MS = 250L;

    // Reference to parent activity
    private final ChatActivity activity;

    public ChatActivityScrollHelper(ChatActivity activity) {
        this.activity = activity;
    }

    /**
     * Plays the view's standard click sound; a null view does nothing and any failure is only
     * logged, so callers need no guard.
     */
    public static void playSystemClickSound(View view) {
        if (view != null) {
            try {
                view.playSoundEffect(android.view.SoundEffectConstants.CLICK);
            } catch (Throwable t) {
                Log.w(TAG, "playSystemClickSound notice: " + t.getMessage());
            }
        }
    }

    /**
     * Builds a new oval background on each call. The 1.2 dp stroke is truncated to whole pixels:
     * density 2.75 gives 3.3 and so a 3 px ring, and density 1 gives 1 px.
     */
    public static Drawable getTranslucentFloatingCircleDrawable(Context ctx, boolean isDark) {
        float density = ctx.getResources().getDisplayMetrics().density;
        GradientDrawable gd = new GradientDrawable();
        gd.setShape(GradientDrawable.OVAL);
        if (isDark) {
            gd.setColor(Color.parseColor("#B31E293B")); // 70% Dark background
            gd.setStroke((int) (1.2f * density), Color.parseColor("#55FFFFFF"));
        } else {
            gd.setColor(Color.parseColor("#B30070F3")); // 70% Vibrant blue
            gd.setStroke((int) (1.2f * density), Color.parseColor("#80FFFFFF"));
        }
        return gd;
    }

    /**
     * Initializes the scroll-to-top and scroll-to-bottom floating buttons.
     */
    public void initFloatingButtons(ImageView btnGoToTop, ImageView btnGoToBottom, boolean isDark, float density) {
        // Each button is set up only when non-null; the 100 dp elevation and translationZ place
        // the buttons above the list rows in z-order.
        if (btnGoToTop != null) {
            btnGoToTop.setImageDrawable(ChatActionMenuHelper.getGoToTopVectorDrawable(activity, Color.WHITE));
            btnGoToTop.setBackground(getTranslucentFloatingCircleDrawable(activity, isDark));
            btnGoToTop.setAlpha(1.0f);
            btnGoToTop.setElevation(density * 100.0f);
            btnGoToTop.setTranslationZ(density * 100.0f);
            btnGoToTop.setClickable(true);
            // Not focusable, so tapping a button does not take focus.
            btnGoToTop.setFocusable(false);
            btnGoToTop.setOnClickListener(v -> {
                // A second click within 250 ms of the last top-button action, whether it came from
                // this listener or from dispatchTouchEvent, is ignored.
                long now = System.currentTimeMillis();
                if ((now - lastGoTopClickTime) < BUTTON_CLICK_DEBOUNCE_MS)
                    return;
                lastGoTopClickTime = now;
                playSystemClickSound(btnGoToTop);
                handleGoToTopClick();
            });
        }

        if (btnGoToBottom != null) {
            btnGoToBottom.setImageDrawable(ChatActionMenuHelper.getGoToBottomVectorDrawable(activity, Color.WHITE));
            btnGoToBottom.setBackground(getTranslucentFloatingCircleDrawable(activity, isDark));
            btnGoToBottom.setAlpha(1.0f);
            btnGoToBottom.setElevation(density * 100.0f);
            btnGoToBottom.setTranslationZ(density * 100.0f);
            btnGoToBottom.setClickable(true);
            btnGoToBottom.setFocusable(false);
            btnGoToBottom.setOnClickListener(v -> {
                long now = System.currentTimeMillis();
                if ((now - lastGoBottomClickTime) < BUTTON_CLICK_DEBOUNCE_MS)
                    return;
                lastGoBottomClickTime = now;
                playSystemClickSound(btnGoToBottom);
                handleGoToBottomClick();
            });
        }
    }

    /**
     * Helper to verify if touch coordinates are within a visible, interactive view.
     */
    public boolean isTouchOnView(View view, float rawX, float rawY) {
        // Hidden, unmeasured or nearly transparent views never match, so a faded-out button lets
        // touches through to the list.
        if (view == null)
            return false;
        if (view.getVisibility() != View.VISIBLE)
            return false;
        if (view.getWidth() <= 0 || view.getHeight() <= 0)
            return false;
        if (view.getAlpha() < 0.2f)
            return false; // do not intercept transparent/faded buttons

        int[] loc = new int[2];
        view.getLocationOnScreen(loc);
        // The hit box grows by 24 dp on each side. At density 2 a 40 by 40 px button accepts raw
        // touches within 48 px of its edges, an area of 136 by 136 px.
        float hitPadding = 24.0f * activity.getResources().getDisplayMetrics().density; // Extra tap target padding

        return rawX >= loc[0] - hitPadding
                && rawX <= loc[0] + view.getWidth() + hitPadding
                && rawY >= loc[1] - hitPadding
                && rawY <= loc[1] + view.getHeight() + hitPadding;
    }

    /**
     * Checks if the touch interaction overlaps with any visible layout header or
     * footer.
     */
    public boolean isTouchOnHeaderOrFooter(float rawX, float rawY) {
        // A finishing activity matches nothing. Otherwise the header and the bottom input wrapper
        // are tested, each only while visible, against raw screen coordinates with exact edges and
        // no extra padding.
        if (activity == null || activity.isFinishing())
            return false;

        // Check top header
        View header = activity.findViewById(R.id.chat_header);
        if (header != null && header.getVisibility() == View.VISIBLE) {
            int[] loc = new int[2];
            header.getLocationOnScreen(loc);
            if (rawX >= loc[0] && rawX <= loc[0] + header.getWidth()
                    && rawY >= loc[1] && rawY <= loc[1] + header.getHeight()) {
                return true;
            }
        }

        // Check bottom footer/input
        View footer = activity.findViewById(R.id.layout_bottom_wrapper);
        if (footer != null && footer.getVisibility() == View.VISIBLE) {
            int[] loc = new int[2];
            footer.getLocationOnScreen(loc);
            if (rawX >= loc[0] && rawX <= loc[0] + footer.getWidth()
                    && rawY >= loc[1] && rawY <= loc[1] + footer.getHeight()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns true if the raw (rawX, rawY) screen coordinates intersect the visible
     * chat_bubble_container of the list item at the given position.
     * This prevents empty list padding areas from triggering bubble click actions.
     */
    public boolean isTouchInsideBubble(float rawX, float rawY, int position, ListView lvHistory) {
        // Checks run from cheapest to most specific: list and position validity, header and footer
        // exclusion, the row being on screen, the row's vertical span, and finally several
        // horizontal hit areas.
        if (lvHistory == null || position == ListView.INVALID_POSITION)
            return false;

        ArrayList<HashMap<String, String>> chatList = activity.getChatList();
        if (chatList == null || position < 0 || position >= chatList.size())
            return false;

        // FIRST: Block clicks on headers/footers
        if (isTouchOnHeaderOrFooter(rawX, rawY))
            return false;

        int firstVisible = lvHistory.getFirstVisiblePosition();
        // position is an adapter index while getChildAt takes an index among on-screen rows. For
        // example, position 42 with row 38 at the top is child 4, and a row scrolled off screen
        // returns false.
        int childIdx = position - firstVisible;
        if (childIdx < 0 || childIdx >= lvHistory.getChildCount())
            return false;

        View child = lvHistory.getChildAt(childIdx);
        if (child == null)
            return false;
        View bubbleContainer = child.findViewById(R.id.chat_bubble_container);
        if (bubbleContainer == null || bubbleContainer.getVisibility() != View.VISIBLE)
            return false;

        HashMap<String, String> m = chatList.get(position);
        if (m == null)
            return false;

        String senderId = m.get("sender_id");
        String cleanSenderId = (senderId != null) ? senderId.trim().toLowerCase() : "";
        String myDeviceId = activity.getMyDeviceId();
        // A message counts as own if the trimmed, lower-cased sender id equals the device id or
        // either one contains the other; an empty id on either side means not own.
        boolean isMine = !myDeviceId.isEmpty() && !cleanSenderId.isEmpty()
                && (cleanSenderId.equals(myDeviceId)
                        || cleanSenderId.contains(myDeviceId)
                        || myDeviceId.contains(cleanSenderId));

        boolean isPendingExpiredMine = isMine && "1".equals(m.get("pending_expired"));

        // Restrict vertically to the item's row height (padded by slop)
        int[] childLoc = new int[2];
        child.getLocationOnScreen(childLoc);
        int cTop = childLoc[1];
        int cBottom = cTop + child.getHeight();

        float density = activity.getResources().getDisplayMetrics().density;
        // touchSlop is 10 dp; at density 3 a touch up to 30 px above or below the row still
        // counts.
        float touchSlop = 10.0f * density;

        if (rawY < cTop - touchSlop || rawY > cBottom + touchSlop) {
            return false; // Outside the vertical bounds of this specific chat item row
        }

        int[] bubbleLoc = new int[2];
        bubbleContainer.getLocationOnScreen(bubbleLoc);
        int bLeft = bubbleLoc[0];
        int bRight = bLeft + bubbleContainer.getWidth();
        int bTop = bubbleLoc[1];
        int bBottom = bTop + bubbleContainer.getHeight();

        // 1. Fast check if touch intersects direct visual bounds (padded by slop)
        if (rawX >= bLeft - touchSlop && rawX <= bRight + touchSlop
                && rawY >= bTop - touchSlop && rawY <= bBottom + touchSlop) {
            return true;
        }

        // 2. Special check: If media is loaded, the media frame may be visually sticking out of bubble padding
        View mediaFrame = child.findViewById(R.id.media_frame);
        if (mediaFrame != null && mediaFrame.getVisibility() == View.VISIBLE) {
            int[] mLoc = new int[2];
            mediaFrame.getLocationOnScreen(mLoc);
            if (rawX >= mLoc[0] - touchSlop && rawX <= mLoc[0] + mediaFrame.getWidth() + touchSlop
                    && rawY >= mLoc[1] - touchSlop && rawY <= mLoc[1] + mediaFrame.getHeight() + touchSlop) {
                return true;
            }
        }

        // 3. Special check: for incoming messages, make the left area of the row active
        if (!isMine) {
            int[] lvLoc = new int[2];
            lvHistory.getLocationOnScreen(lvLoc);
            // Active from the list's left edge to the bubble's right edge, at least 70dp wide
            int effectiveRight = Math.max(bRight, lvLoc[0] + (int) (70.0f * density));
            // With the list at x 0, density 2 and a bubble ending at x 100, effectiveRight is
            // max(100, 140) = 140, so raw x from -20 to 160 is accepted.
            if (rawX >= lvLoc[0] - touchSlop && rawX <= effectiveRight + touchSlop) {
                return true;
            }
        } else if (isPendingExpiredMine) {
            // Pending expired own message: extend the hit box over at least the right two thirds of the list
            int[] lvLoc = new int[2];
            lvHistory.getLocationOnScreen(lvLoc);
            // With the list at x 0 and 900 px wide, a third is 300. A bubble starting at 500
            // widens the box to start at 300, while a bubble starting at 200 keeps 200.
            int effectiveLeft = Math.min(bLeft, lvLoc[0] + (int) (lvHistory.getWidth() / 3));
            int effectiveRight = lvLoc[0] + lvHistory.getWidth();
            if (rawX >= effectiveLeft - touchSlop && rawX <= effectiveRight + touchSlop) {
                return true;
            }
        }

        return false;
    }

    /**
     * Only the presence of the reply marker in the raw payload is checked; such messages skip link
     * opening, so their taps reach the bubble-click path that handles the quote.
     */
    private boolean hasReplyRefAt(int position) {
        ArrayList<HashMap<String, String>> chatList = activity.getChatList();
        if (chatList == null || position < 0 || position >= chatList.size()) {
            return false;
        }
        HashMap<String, String> m = chatList.get(position);
        String payload = m == null ? null : m.get("payload");
        return payload != null && payload.contains("[REPLY_REF]:");
    }

    /**
     * Tries, in order, the clickable span under the finger, the first URLSpan anywhere in the
     * text, the first web address in the plain text, then the first email address, and returns
     * true as soon as one launches. A tap anywhere inside the text view of a message holding a
     * link therefore opens a link. Every failure, exceptions included, yields false so the caller
     * moves on to the normal bubble click.
     */
    private boolean openLinkAtTouch(float rawX, float rawY, int position, ListView lvHistory) {
        if (lvHistory == null || position == ListView.INVALID_POSITION) {
            return false;
        }
        try {
            if (hasReplyRefAt(position)) {
                return false;
            }
            int firstVisible = lvHistory.getFirstVisiblePosition();
            int childIdx = position - firstVisible;
            if (childIdx < 0 || childIdx >= lvHistory.getChildCount()) {
                return false;
            }
            View child = lvHistory.getChildAt(childIdx);
            if (child == null) {
                return false;
            }
            TextView tv = child.findViewById(R.id.tv_msg_content);
            if (tv == null || tv.getVisibility() != View.VISIBLE) {
                return false;
            }

            CharSequence txt = tv.getText();
            if (!(txt instanceof Spanned)) {
                return false;
            }
            Spanned sp = (Spanned) txt;

            int[] loc = new int[2];
            tv.getLocationOnScreen(loc);
            // Touches outside the text view's own bounds never open links, even when they are
            // inside the bubble.
            if (rawX < loc[0] || rawX > loc[0] + tv.getWidth() || rawY < loc[1] || rawY > loc[1] + tv.getHeight()) {
                return false;
            }

            Layout layout = tv.getLayout();
            if (layout != null) {
                // Raw screen coordinates become layout coordinates: subtract the view's screen
                // origin and total padding, then add any internal scroll.
                int x = (int) (rawX - loc[0] - tv.getTotalPaddingLeft() + tv.getScrollX());
                int y = (int) (rawY - loc[1] - tv.getTotalPaddingTop() + tv.getScrollY());
                // y is clamped into the layout's height, so a touch in the bottom padding maps to
                // the last line; with a layout height of 120, a y of 135 becomes 119.
                if (y < 0) {
                    y = 0;
                }
                if (y >= layout.getHeight()) {
                    y = Math.max(0, layout.getHeight() - 1);
                }
                int line = layout.getLineForVertical(y);
                int offset = layout.getOffsetForHorizontal(line, x);
                // The offset is kept within 0 and the text length so the span queries below stay
                // in range.
                if (offset < 0) {
                    offset = 0;
                }
                if (offset > sp.length()) {
                    offset = sp.length();
                }

                // Searches a window one character either side of the offset first and, only if
                // nothing is there, the exact offset; only the first span found is tried.
                ClickableSpan[] links = sp.getSpans(Math.max(0, offset - 1), Math.min(sp.length(), offset + 1), ClickableSpan.class);
                if (links == null || links.length == 0) {
                    links = sp.getSpans(offset, offset, ClickableSpan.class);
                }
                if (links != null && links.length > 0 && openClickableSpan(links[0], tv, child)) {
                    return true;
                }
            }

            // Reached when there is no layout or no span near the touch launched: the first URL
            // span in the whole text is opened.
            URLSpan[] all = sp.getSpans(0, sp.length(), URLSpan.class);
            if (all != null && all.length > 0 && openClickableSpan(all[0], tv, child)) {
                return true;
            }

            String plain = sp.toString();
            // Plain-text detection covers links that carry no span.
            String web = ChatTextHelper.extractFirstWebUrl(plain);
            if (web != null && openUrlString(web, false, child)) {
                return true;
            }
            if (plain != null && plain.contains("@")) {
                try {
                    Matcher m = Patterns.EMAIL_ADDRESS.matcher(plain);
                    if (m.find()) {
                        String em = m.group();
                        if (em != null) {
                            // The first address found opens through a mailto: URI; if that launch
                            // fails, false is returned with nothing else tried.
                            return openUrlString("mailto:" + em, true, child);
                        }
                    }
                } catch (Exception ignore) {}
            }
        } catch (Throwable ignore) {
        }
        return false;
    }

    /**
     * URL spans launch through openUrlString instead of their own onClick, so the new-task flag,
     * the default scheme and the click sound apply. Other clickable spans run onClick with the
     * text view and count as handled unless they throw.
     */
    private boolean openClickableSpan(ClickableSpan cs, TextView tv, View soundView) {
        try {
            if (cs instanceof URLSpan) {
                String url = ((URLSpan) cs).getURL();
                if (url == null) return false;
                boolean isMail = url.startsWith("mailto:");
                return openUrlString(url, isMail, soundView);
            }
            cs.onClick(tv);
            playSystemClickSound(soundView);
            return true;
        } catch (Exception ignore) {
            return false;
        }
    }

    private boolean openUrlString(String url, boolean isMail, View soundView) {
        try {
            Intent i;
            if (isMail) {
                i = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
            } else {
                String u = url;
                if (u != null && !u.startsWith("http://") && !u.startsWith("https://") && !u.startsWith("mailto:")) {
                    u = "http://" + u;
                }
                i = new Intent(Intent.ACTION_VIEW, Uri.parse(u));
            }
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(i);
            playSystemClickSound(soundView);
            return true;
        } catch (Exception ignore) {
            return false;
        }
    }

    /**
     * Returns true when this helper handled the event: every event over a floating button, and an
     * ACTION_UP that opened a link or fired a bubble click. Header and footer touches, ordinary
     * moves and unhandled taps return false, as do exceptions in the gesture logic, which are only
     * logged.
     */
    public boolean dispatchTouchEvent(MotionEvent ev, ImageView btnGoToTop, ImageView btnGoToBottom,
            ListView lvHistory) {
        // Called for every event before any filtering, including button and header touches.
        SyncService.notifyUserInteraction();

        // Pre-check: if touch is on top or bottom button, eat the whole gesture
        // immediately so that it never reaches the list.
        boolean touchOnTop = isTouchOnView(btnGoToTop, ev.getRawX(), ev.getRawY());
        boolean touchOnBottom = isTouchOnView(btnGoToBottom, ev.getRawX(), ev.getRawY());
        if (touchOnTop || touchOnBottom) {
            // A touch over a button also cancels any pending long-press and marks the gesture as
            // not a tap, so dragging from a bubble onto a button and back cannot fire a bubble
            // click on release.
            cancelLongPressWatchdog();
            tapCancelled = true;
            isDownInsideBubble = false;
            // The button action runs only on ACTION_UP. When both padded boxes match, top is tried
            // first, and bottom runs when top is not over its box or is still inside its 250 ms
            // debounce.
            if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
                long now = System.currentTimeMillis();
                if (touchOnTop && (now - lastGoTopClickTime) >= BUTTON_CLICK_DEBOUNCE_MS) {
                    lastGoTopClickTime = now;
                    playSystemClickSound(btnGoToTop);
                    handleGoToTopClick();
                } else if (touchOnBottom && (now - lastGoBottomClickTime) >= BUTTON_CLICK_DEBOUNCE_MS) {
                    lastGoBottomClickTime = now;
                    playSystemClickSound(btnGoToBottom);
                    handleGoToBottomClick();
                }
            }
            return true;
        }

        // PRE-CHECK: Eat clicks on headers or footers explicitly
        if (isTouchOnHeaderOrFooter(ev.getRawX(), ev.getRawY())) {
            cancelLongPressWatchdog();
            tapCancelled = true;
            isDownInsideBubble = false;
            // Unlike the button case, false is returned here, so the event is reported as not
            // handled.
            return false;
        }

        try {
            int action = ev.getActionMasked();
            float density = activity.getResources().getDisplayMetrics().density;

            // The tap slop is 20 dp: at density 2.5 the finger may drift up to 50 px on either
            // axis before the gesture stops counting as a tap.
            float BASE_SLOP_PX = 20.0f;
            float tapMoveThresholdPx = BASE_SLOP_PX * density;

            if (action == MotionEvent.ACTION_DOWN) {
                tapDownRawX = ev.getRawX();
                tapDownRawY = ev.getRawY();
                tapDownTime = System.currentTimeMillis();
                tapCancelled = false;
                isLongPressTriggered = false;
                isLongPressConsumed = false;
                // The row and the bubble hit are decided once, on DOWN; the watchdog starts only
                // for a press that begins on a bubble.
                pressedPosition = findItemPositionAt(ev.getRawX(), ev.getRawY(), lvHistory);
                isDownInsideBubble = (pressedPosition != ListView.INVALID_POSITION)
                        && isTouchInsideBubble(ev.getRawX(), ev.getRawY(), pressedPosition, lvHistory);
                if (isDownInsideBubble) {
                    startLongPressWatchdog(pressedPosition, lvHistory);
                } else {
                    cancelLongPressWatchdog();
                }
            } else if (action == MotionEvent.ACTION_MOVE) {
                // Once cancelled, later moves are ignored; the gesture stays cancelled even if the
                // finger comes back within the slop.
                if (!tapCancelled) {
                    float dx = Math.abs(ev.getRawX() - tapDownRawX);
                    float dy = Math.abs(ev.getRawY() - tapDownRawY);
                    if (dx > tapMoveThresholdPx || dy > tapMoveThresholdPx) {
                        tapCancelled = true;
                        cancelLongPressWatchdog();
                    }
                }
            } else if (action == MotionEvent.ACTION_UP) {
                // Copied before cancelLongPressWatchdog resets pressedPosition to
                // INVALID_POSITION, since openLinkAtTouch needs the row pressed on DOWN.
                int upPosition = pressedPosition;
                cancelLongPressWatchdog();
                if (!tapCancelled && !isLongPressTriggered && !isLongPressConsumed) {
                    long dt = System.currentTimeMillis() - tapDownTime;
                    float dx = Math.abs(ev.getRawX() - tapDownRawX);
                    float dy = Math.abs(ev.getRawY() - tapDownRawY);
                    // The tap limits are checked again with strict less-than, so a press of
                    // exactly 450 ms, or a release exactly at the slop distance, is not a tap.
                    if (dt < TAP_MAX_DURATION_MS && dx < tapMoveThresholdPx && dy < tapMoveThresholdPx) {
                        // Link opening runs before, and without, the bubble-click debounce, but it
                        // still updates lastBubbleClickTime, so a bubble click within 200 ms after
                        // it is blocked.
                        if (openLinkAtTouch(ev.getRawX(), ev.getRawY(), upPosition, lvHistory)) {
                            lastBubbleClickTime = System.currentTimeMillis();
                            isLongPressTriggered = false;
                            isLongPressConsumed = false;
                            isDownInsideBubble = false;
                            return true;
                        }
                        long now = System.currentTimeMillis();
                        // Debounce: enforce minimum time elapsed since last bubble click
                        if ((now - lastBubbleClickTime) > BUBBLE_CLICK_DEBOUNCE_MS) {
                            // Re-run full hit-testing before firing
                            boolean fired = tryFireBubbleClickAt(ev.getRawX(), ev.getRawY(), btnGoToTop, btnGoToBottom, lvHistory);
                            if (fired) {
                                lastBubbleClickTime = now;
                                isLongPressTriggered = false;
                                isLongPressConsumed = false;
                                isDownInsideBubble = false;
                                return true;
                            }
                        }
                    }
                }
                // Reached when nothing fired; the flags are cleared for the next gesture while
                // lastBubbleClickTime keeps its value.
                isLongPressTriggered = false;
                isLongPressConsumed = false;
                isDownInsideBubble = false;
            } else if (action == MotionEvent.ACTION_CANCEL) {
                // A cancelled gesture fires nothing and drops any pending long-press.
                tapCancelled = true;
                isLongPressTriggered = false;
                isLongPressConsumed = false;
                isDownInsideBubble = false;
                cancelLongPressWatchdog();
            }
        } catch (Throwable t) {
            Log.w(TAG, "dispatchTouchEvent notice: " + t.getMessage());
        }
        return false;
    }

    /**
     * Starts a watchdog Runnable that fires long-press after LONG_PRESS_TIMEOUT_MS.
     */
    private void startLongPressWatchdog(int pos, ListView lvHistory) {
        // Any earlier runnable is removed first, so at most one long-press is pending at a time.
        cancelLongPressWatchdog();
        // cancelLongPressWatchdog, called just above and on every MOVE past slop, UP or CANCEL,
        // resets pressedPosition to INVALID_POSITION, so it is set again here for the tap that
        // ACTION_UP takes, and the runnable captures the position instead of reading it.
        pressedPosition = pos;
        // The runnable checks the flags again when it runs, as a second guard beside removal by
        // cancelLongPressWatchdog.
        longPressRunnable = () -> {
            long now = System.currentTimeMillis();
            if (!tapCancelled && !isLongPressTriggered && !isLongPressConsumed) {
                // Within 800 ms of the previous long-press the runnable returns without setting
                // the flags; the ACTION_UP that follows is already past TAP_MAX_DURATION_MS, so
                // that press fires nothing at all.
                if (now - lastLongPressTriggerTime < LONG_PRESS_DEBOUNCE_MS) {
                    return;
                }
                lastLongPressTriggerTime = now;
                isLongPressTriggered = true;
                isLongPressConsumed = true;
                fireBubbleLongClickAtPosition(pos);
            }
        };
        longPressHandler.postDelayed(longPressRunnable, LONG_PRESS_TIMEOUT_MS);
    }

    /**
     * Cancels any pending long-press watchdog.
     */
    private void cancelLongPressWatchdog() {
        // Can be called when nothing is pending; pressedPosition is reset in every case.
        if (longPressRunnable != null) {
            longPressHandler.removeCallbacks(longPressRunnable);
            longPressRunnable = null;
        }
        pressedPosition = ListView.INVALID_POSITION;
    }

    /**
     * Finds the visible list item position at the given raw screen coordinates.
     * Scans the visible children by their on-screen bounds and falls back to
     * pointToPosition() with ListView-relative coordinates.
     */
    private int findItemPositionAt(float rawX, float rawY, ListView lvHistory) {
        // Rows are matched on their vertical span alone, so any x inside the list's band selects
        // the row. The first visible row containing rawY wins, which at a shared edge picks the
        // upper row.
        if (lvHistory == null || lvHistory.getAdapter() == null)
            return ListView.INVALID_POSITION;

        // SECOND LAYER OF PROTECTION: Block clicks on headers/footers here too
        if (isTouchOnHeaderOrFooter(rawX, rawY))
            return ListView.INVALID_POSITION;

        int childCount = lvHistory.getChildCount();
        int firstVis = lvHistory.getFirstVisiblePosition();
        int[] childLoc = new int[2];

        for (int i = 0; i < childCount; i++) {
            View child = lvHistory.getChildAt(i);
            if (child != null && child.getVisibility() == View.VISIBLE) {
                child.getLocationOnScreen(childLoc);
                int cTop = childLoc[1];
                int cBottom = cTop + child.getHeight();
                if (rawY >= cTop && rawY <= cBottom) {
                    int resolvedPos = firstVis + i;
                    // A computed position outside the adapter's range is skipped.
                    if (resolvedPos >= 0 && resolvedPos < lvHistory.getAdapter().getCount()) {
                        return resolvedPos;
                    }
                }
            }
        }

        // Fallback: position not located on visible children.
        int[] lvLoc = new int[2];
        // Reached when no visible child spans rawY, for example in a gap between rows or below the
        // last row; pointToPosition gets list-relative coordinates and returns INVALID_POSITION
        // where no row lies.
        lvHistory.getLocationOnScreen(lvLoc);
        float lvX = rawX - lvLoc[0];
        float lvY = rawY - lvLoc[1];
        if (lvX < 0 || lvX >= lvHistory.getWidth() || lvY < 0 || lvY >= lvHistory.getHeight()) {
            return ListView.INVALID_POSITION;
        }
        return lvHistory.pointToPosition((int) lvX, (int) lvY);
    }

    /**
     * Handles click of the scroll-to-top button with snap behavior.
     */
    public void handleGoToTopClick() {
        // Does nothing when the list or adapter is missing or the list is empty. smoothScrollBy(0,
        // 0) stops any fling in progress so it cannot carry the list away from row 0 after the
        // jump.
        try {
            final ListView lv = activity.getListView();
            if (lv != null && lv.getAdapter() != null && lv.getAdapter().getCount() > 0) {
                try {
                    lv.smoothScrollBy(0, 0);
                } catch (Throwable ignore) {
                }
                lv.clearFocus();

                try {
                    // Stacking from the top is restored, undoing the bottom stacking that
                    // handleGoToBottomClick turns on.
                    lv.setStackFromBottom(false);
                } catch (Throwable ignore) {
                }
                try {
                    lv.setSelection(0);
                } catch (Throwable ignore) {
                }
                try {
                    lv.setSelectionFromTop(0, 0);
                } catch (Throwable ignore) {
                }

                // The jump is applied now, again on the next message-loop turn and once more after
                // 80 ms, so a layout or scroll queued in between still leaves row 0 at the top;
                // the last run also recomputes both buttons' visibility.
                lv.post(() -> {
                    try {
                        lv.setSelection(0);
                        lv.setSelectionFromTop(0, 0);
                        activity.hideGoToTopButton();
                    } catch (Throwable ignore) {
                    }
                });
                lv.postDelayed(() -> {
                    try {
                        lv.setSelection(0);
                        lv.setSelectionFromTop(0, 0);
                        activity.updateGoToButtonsVisibility();
                    } catch (Throwable ignore) {
                    }
                }, 80L);
            }
        } catch (Throwable t) {
            Log.w(TAG, "handleGoToTopClick notice: " + t.getMessage());
        }
    }

    /**
     * Handles click of the scroll-to-bottom button with snap behavior.
     */
    public void handleGoToBottomClick() {
        try {
            final ListView lv = activity.getListView();
            if (lv != null && lv.getAdapter() != null) {
                // count - 1 is the last row, so with 25 rows lastPos is 24; an empty adapter
                // returns before anything changes.
                int count = lv.getAdapter().getCount();
                if (count <= 0)
                    return;
                final int lastPos = count - 1;

                try {
                    lv.smoothScrollBy(0, 0);
                } catch (Throwable ignore) {
                }
                lv.clearFocus();

                // The bottom button is hidden up front and again in each follow-up run; the 80 ms
                // run ends by recomputing both buttons' visibility.
                activity.hideGoToBottomButton();

                try {
                    lv.setStackFromBottom(true);
                } catch (Throwable ignore) {
                }
                try {
                    lv.setSelection(lastPos);
                } catch (Throwable ignore) {
                }

                lv.post(() -> {
                    try {
                        lv.setSelection(lastPos);
                        activity.hideGoToBottomButton();
                    } catch (Throwable ignore) {
                    }
                });
                lv.postDelayed(() -> {
                    try {
                        lv.setSelection(lastPos);
                        activity.hideGoToBottomButton();
                        activity.updateGoToButtonsVisibility();
                    } catch (Throwable ignore) {
                    }
                }, 80L);
            }
        } catch (Throwable t) {
            Log.w(TAG, "handleGoToBottomClick notice: " + t.getMessage());
        }
    }

    /**
     * Finds the quoted message in the loaded list, scrolls it to a third of the list's height and
     * briefly dims and restores its bubble. Returns false, with a short notice when nothing
     * matched, if the activity is finishing, the list is empty or no row matches; true means a
     * jump was scheduled, not that it landed.
     */
    public static boolean jumpToMessage(ChatActivity activity,
            String sourceMsgId,
            String sourceSummary,
            String sourceSenderId,
            String sourceMsgType,
            int replyPosition) {
        if (activity == null || activity.isFinishing()) {
            return false;
        }

        ListView lv = activity.getListView();
        ArrayList<HashMap<String, String>> chatList = activity.getChatList();
        if (lv == null || chatList == null || chatList.isEmpty()) {
            return false;
        }

        String wantedId = cleanField(sourceMsgId);
        String wantedSummary = normalizeMatchText(sourceSummary);
        String wantedSender = normalizedId(sourceSenderId);
        // Type is compared in lower case using the root locale, so the result does not depend on
        // the device language.
        String wantedType = cleanField(sourceMsgType).toLowerCase(Locale.ROOT);

        int targetIndex = findTargetIndex(chatList, wantedId, wantedSummary, wantedSender, wantedType, replyPosition);
        if (targetIndex < 0) {
            Log.w(TAG, "replyJumpNotFound model=" + Build.MODEL + " android=" + Build.VERSION.RELEASE + " id=" + wantedId
                    + " size=" + chatList.size() + " position=" + replyPosition);
            GlassDialog.showTransientInfo(activity, "Original message is too old or not found locally.");
            return false;
        }

        // A one-element array lets the retry runnable replace the index after a new search.
        final int[] target = {targetIndex};
        // Transcript mode is switched off and the pending-reply flag raised during the jump; both
        // are restored on each way out of the runnable: activity finishing, target row shown, or
        // attempts used up.
        final int previousTranscriptMode = lv.getTranscriptMode();
        activity.setPendingReplyJump(true);
        lv.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);

        final Runnable applyJump = new Runnable() {
            int attempts = 0;

            @Override
            public void run() {
                if (activity.isFinishing()) {
                    activity.setPendingReplyJump(false);
                    lv.setTranscriptMode(previousTranscriptMode);
                    return;
                }

                try {
                    ArrayList<HashMap<String, String>> current = activity.getChatList();
                    // If the list has shrunk below the index, this run counts as a failed attempt.
                    if (current != null && target[0] < current.size()) {
                        HashMap<String, String> item = current.get(target[0]);
                        String itemId = item == null ? "" : cleanField(item.get("id"));
                        // When the list changed and the row at the index no longer carries the
                        // wanted id, the search runs again on the current list; a miss keeps the
                        // old index.
                        if (!wantedId.isEmpty() && !wantedId.equals(itemId)) {
                            int refreshed = findTargetIndex(current, wantedId, wantedSummary, wantedSender, wantedType, replyPosition);
                            if (refreshed >= 0) {
                                target[0] = refreshed;
                            }
                        }

                        // With a 1200 px list the target sits 400 px from the top; with an
                        // unmeasured list it sits at the very top.
                        int offset = lv.getHeight() > 0 ? lv.getHeight() / 3 : 0;
                        lv.setSelectionFromTop(target[0], offset);

                        // The child exists only once the row is laid out on screen; until then
                        // this run counts as a failed attempt and is retried.
                        View targetChild = lv.getChildAt(target[0] - lv.getFirstVisiblePosition());
                        if (targetChild != null) {
                            View bubble = targetChild.findViewById(R.id.chat_bubble_container);
                            if (bubble != null) {
                                bubble.animate()
                                        .alpha(0.35f)
                                        .setDuration(120)
                                        .withEndAction(() -> bubble.animate().alpha(1.0f).setDuration(200).start())
                                        .start();
                            }
                            Log.d(TAG, "replyJumpApplied model=" + Build.MODEL + " android=" + Build.VERSION.RELEASE + " id=" + wantedId
                                    + " index=" + target[0] + " attempts=" + attempts);
                            activity.setPendingReplyJump(false);
                            lv.setTranscriptMode(previousTranscriptMode);
                            return;
                        }
                    }
                } catch (Throwable t) {
                    Log.w(TAG, "replyJumpApplyFailed " + t.getMessage());
                }

                // Six runs at most, the first post plus five retries 80 ms apart, after which the
                // flag and transcript mode are restored without a flash.
                attempts++;
                if (attempts < 6) {
                    lv.postDelayed(this, 80L);
                } else {
                    activity.setPendingReplyJump(false);
                    lv.setTranscriptMode(previousTranscriptMode);
                    Log.w(TAG, "replyJumpChildMissing model=" + Build.MODEL + " android=" + Build.VERSION.RELEASE
                            + " id=" + wantedId + " index=" + target[0]);
                }
            }
        };
        lv.post(applyJump);
        return true;
    }

    /**
     * Scans backward from just above replyPosition, or from the last item when replyPosition is
     * negative, to index 0. An exact id match returns at once; otherwise the text match nearest
     * the start wins, text matching when either normalized string contains the other and sender
     * and type agree. As distance grows while i falls, the first text match is kept unless an id
     * match appears further up: with replyPosition 10, a text match at 8 and the id at 3, the
     * result is 3. No match gives -1.
     */
    private static int findTargetIndex(ArrayList<HashMap<String, String>> chatList,
            String wantedId,
            String wantedSummary,
            String wantedSender,
            String wantedType,
            int replyPosition) {
        int targetIndex = -1;
        int bestDistance = Integer.MAX_VALUE;
        // replyPosition 0 gives upper -1, so nothing is searched; a replyPosition past the end is
        // capped at the last index.
        int upper = replyPosition >= 0 ? Math.min(replyPosition - 1, chatList.size() - 1) : (chatList.size() - 1);
        for (int i = upper; i >= 0; i--) {
            HashMap<String, String> item = chatList.get(i);
            if (item == null || (replyPosition >= 0 && i == replyPosition)) {
                continue;
            }

            String itemId = cleanField(item.get("id"));
            if (!wantedId.isEmpty() && wantedId.equals(itemId)) {
                targetIndex = i;
                break;
            }

            String candidateText = normalizeMatchText(plainTextForMatch(item));
            // Both strings must be non-empty, since contains would otherwise match every item.
            boolean textMatch = !wantedSummary.isEmpty() && !candidateText.isEmpty()
                    && (candidateText.contains(wantedSummary) || wantedSummary.contains(candidateText));
            if (textMatch) {
                String itemSender = normalizedId(item.get("sender_id"));
                // An empty id on either side counts as compatible, as does containment in either
                // direction.
                boolean senderOk = wantedSender.isEmpty() || itemSender.isEmpty() || itemSender.equals(wantedSender)
                        || itemSender.contains(wantedSender) || wantedSender.contains(itemSender);
                String itemType = cleanField(item.get("msg_type")).toLowerCase(Locale.ROOT);
                boolean typeOk = wantedType.isEmpty() || itemType.isEmpty() || wantedType.equals(itemType);
                if (senderOk && typeOk) {
                    int distance = replyPosition >= 0 ? (replyPosition - i) : (chatList.size() - 1 - i);
                    if (distance >= 0 && distance < bestDistance) {
                        bestDistance = distance;
                        targetIndex = i;
                    }
                }
            }
        }
        return targetIndex;
    }

    /**
     * Gives comparable text for one message: TEXT payloads lose their tags and HTML, and media
     * kinds become fixed lower-case words. Any other or missing type yields an empty string, which
     * never text-matches.
     */
    private static String plainTextForMatch(HashMap<String, String> item) {
        String p = item.get("payload");
        String msgType = item.get("msg_type");
        if (p == null || msgType == null) {
            return "";
        }
        if ("TEXT".equalsIgnoreCase(msgType)) {
            String cleanP = ChatTextHelper.stripReplyRefTag(p);
            return ChatTextHelper.fromHtmlSafe(ChatTextHelper.stripMuseReactTag(ChatTextHelper.stripBroadcastRefTag(ChatTextHelper.stripForwardRefTag(cleanP)))).toString();
        }
        if ("IMAGE".equalsIgnoreCase(msgType)) {
            return "photo";
        }
        if ("MEDIA".equalsIgnoreCase(msgType)) {
            String pLower = p.toLowerCase(Locale.ROOT);
            // MEDIA counts as video when the lower-cased payload has an is_video true flag or an
            // .mp4 or .3gp name, and as audio otherwise.
            return (pLower.contains("\"is_video\":true") || pLower.contains(".mp4") || pLower.contains(".3gp")) ? "video" : "audio";
        }
        if ("VOICE".equalsIgnoreCase(msgType)) {
            return "voicemessage";
        }
        if ("DOCUMENT".equalsIgnoreCase(msgType)) {
            return "document";
        }
        if ("MULTI_MEDIA".equalsIgnoreCase(msgType)) {
            return "multiplemediafiles";
        }
        return "";
    }

    /**
     * Null becomes empty. NFC makes decomposed accents equal to precomposed ones, and no-break
     * space, zero-width space and byte-order mark turn into spaces so trim removes them at the
     * ends.
     */
    private static String cleanField(String value) {
        if (value == null) {
            return "";
        }
        String normalized = Normalizer.normalize(value, Normalizer.Form.NFC)
                .replace('\u00a0', ' ')
                .replace('\u200b', ' ')
                .replace('\ufeff', ' ');
        return normalized.trim();
    }

    /**
     * Keeps lower-cased letters and digits plus other and modifier symbols such as most emoji,
     * dropping spaces and punctuation, so "Hello, World! 👍" becomes "helloworld👍". Stepping by
     * code point keeps surrogate pairs whole.
     */
    private static String normalizeMatchText(String value) {
        String cleaned = cleanField(value);
        if (cleaned.isEmpty()) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < cleaned.length(); ) {
            int cp = cleaned.codePointAt(i);
            i += Character.charCount(cp);
            int type = Character.getType(cp);
            if (Character.isLetterOrDigit(cp)) {
                builder.appendCodePoint(Character.toLowerCase(cp));
            } else if (type == Character.OTHER_SYMBOL || type == Character.MODIFIER_SYMBOL) {
                builder.appendCodePoint(cp);
            }
        }
        return builder.toString();
    }

    /**
     * When SecurityHelper.getRawStaticUUID returns a value, its cleaned lower-case form is used; a
     * null result falls back to the cleaned input in lower case.
     */
    private static String normalizedId(String value) {
        String cleaned = cleanField(value);
        if (cleaned.isEmpty()) {
            return "";
        }
        String raw = SecurityHelper.getRawStaticUUID(cleaned);
        return raw == null ? cleaned.toLowerCase(Locale.ROOT) : cleanField(raw).toLowerCase(Locale.ROOT);
    }

    /**
     * Repeats every hit test at the ACTION_UP point: buttons, header and footer, row lookup and
     * bubble bounds, so a release away from a bubble fires nothing. On a bubble, a touch on the
     * reply quote starts a reply jump, a MULTI_MEDIA touch clicks the grid cell under it, and any
     * other touch plays the click sound and runs the message's click action. Returns true only
     * when one of these ran.
     */
    private boolean tryFireBubbleClickAt(float rawX, float rawY, ImageView btnGoToTop, ImageView btnGoToBottom, ListView lvHistory) {
        if (isTouchOnView(btnGoToTop, rawX, rawY))
            return false;
        if (isTouchOnView(btnGoToBottom, rawX, rawY))
            return false;

        // THIRD LAYER OF PROTECTION: Block clicks on headers/footers
        if (isTouchOnHeaderOrFooter(rawX, rawY))
            return false;

        if (lvHistory == null || lvHistory.getAdapter() == null)
            return false;

        ArrayList<HashMap<String, String>> chatList = activity.getChatList();
        if (chatList == null || chatList.isEmpty())
            return false;

        int position = findItemPositionAt(rawX, rawY, lvHistory);
        if (position == ListView.INVALID_POSITION)
            return false;
        // Rows beyond the end of chatList are ignored.
        if (position >= chatList.size())
            return false;

        if (!isTouchInsideBubble(rawX, rawY, position, lvHistory))
            return false;

        int firstVis = lvHistory.getFirstVisiblePosition();
        int childIdx = position - firstVis;
        if (childIdx < 0 || childIdx >= lvHistory.getChildCount())
            return false;

        View view = lvHistory.getChildAt(childIdx);
        if (view == null)
            return false;

        HashMap<String, String> m = chatList.get(position);
        if (m == null)
            return false;

        String rawPayload = m.get("payload") != null ? m.get("payload") : "";

        // FOURTH VALIDATION: Check if touch falls specifically inside the reply quote
        // block layout_reply_quote!
        View replyQuote = view.findViewById(R.id.layout_reply_quote);
        boolean isTouchOnReplyQuote = false;
        if (replyQuote != null && replyQuote.getVisibility() == View.VISIBLE) {
            // The quote's visible rectangle is padded by 16 dp on each side; at density 3 that is
            // 48 px.
            Rect replyRect = new Rect();
            replyQuote.getGlobalVisibleRect(replyRect);
            float quotePadding = 16.0f * activity.getResources().getDisplayMetrics().density;
            isTouchOnReplyQuote = (rawX >= replyRect.left - quotePadding && rawX <= replyRect.right + quotePadding
                    && rawY >= replyRect.top - quotePadding && rawY <= replyRect.bottom + quotePadding);
        }

        if (isTouchOnReplyQuote) {
            playSystemClickSound(replyQuote);
            // The quote takes priority over the rest of the bubble, and the tap is consumed even
            // when the payload has no reply marker, in which case executeReplyJumpFromPayload does
            // nothing.
            executeReplyJumpFromPayload(rawPayload, position);
            return true;
        }

        String msgType = m.get("msg_type");

        // Handle MULTI_MEDIA grid tap manually!
        if ("MULTI_MEDIA".equalsIgnoreCase(msgType)) {
            // A MULTI_MEDIA bubble reacts only to its grid cells: the cell under the touch gets
            // performClick, and a touch between or outside the cells returns false with no sound.
            View collageView = view.findViewWithTag("collage_grid_view");
            if (collageView instanceof ViewGroup) {
                ViewGroup collageContainer = (ViewGroup) collageView;
                for (int cg = 0; cg < collageContainer.getChildCount(); cg++) {
                    View childGrid = collageContainer.getChildAt(cg);
                    if (childGrid instanceof GridLayout) {
                        GridLayout grid = (GridLayout) childGrid;
                        for (int cellIdx = 0; cellIdx < grid.getChildCount(); cellIdx++) {
                            View cell = grid.getChildAt(cellIdx);
                            int[] cellLoc = new int[2];
                            cell.getLocationOnScreen(cellLoc);
                            if (rawX >= cellLoc[0] && rawX <= cellLoc[0] + cell.getWidth()
                                    && rawY >= cellLoc[1] && rawY <= cellLoc[1] + cell.getHeight()) {
                                cell.performClick();
                                return true;
                            }
                        }
                    }
                }
            }
            return false;
        }

        playSystemClickSound(view);
        fireBubbleClickAtPosition(position);
        return true;
    }

    /**
     * Expects the marker, then a JSON object, then |||; 12 skips the marker's characters. Missing
     * fields default to empty and a missing type to TEXT; the jump's result is dropped and parse
     * errors are only logged.
     */
    private void executeReplyJumpFromPayload(String rawPayload, int replyPosition) {
        if (rawPayload == null || !rawPayload.contains("[REPLY_REF]:")) {
            return;
        }
        try {
            int rIdx = rawPayload.indexOf("[REPLY_REF]:");
            String rPart = rawPayload.substring(rIdx + 12);
            int sepIdx = rPart.indexOf("|||");
            if (sepIdx != -1) {
                String jsonStr = rPart.substring(0, sepIdx);
                JSONObject obj = new JSONObject(jsonStr);
                String sourceMsgId = obj.optString("msg_id", "");
                String sourceSummary = obj.optString("summary", "");
                String sourceSenderId = obj.optString("sender_id", "");
                String sourceMsgType = obj.optString("type", "TEXT");

                Log.d(TAG, "replyJumpRequested model=" + Build.MODEL + " android=" + Build.VERSION.RELEASE + " id=" + sourceMsgId
                        + " position=" + replyPosition);
                jumpToMessage(activity, sourceMsgId, sourceSummary, sourceSenderId, sourceMsgType, replyPosition);
            } else {
                Log.w(TAG, "replyJumpParseFailed missingSeparator position=" + replyPosition);
            }
        } catch (Exception e) {
            Log.w(TAG, "replyJumpParseFailed " + e.getMessage());
        }
    }

    /**
     * Picks the tap action for one message from its type and payload tags, where the first match
     * returns: MULTI_MEDIA, pokes, deleted and integrity-failed messages do nothing. Then come the
     * reply jump, shared position, peer share, the resend dialog for own expired messages, a link
     * or email in TEXT, and finally the generic handler.
     */
    public void fireBubbleClickAtPosition(int position) {
        ArrayList<HashMap<String, String>> chatList = activity.getChatList();
        if (chatList == null || position < 0 || position >= chatList.size())
            return;
        HashMap<String, String> m = chatList.get(position);
        if (m == null)
            return;

        String msgType = m.get("msg_type");
        String rawPayload = m.get("payload") != null ? m.get("payload") : "";

        // If this is a MULTI_MEDIA, the specific cell clicks are handled grid-by-grid
        if ("MULTI_MEDIA".equalsIgnoreCase(msgType)) {
            return;
        }

        String cleanPayload = rawPayload;
        // A group prefix is dropped: everything up to and including the first ||| after the
        // nine-character marker is removed; without the separator the payload stays whole.
        if (rawPayload.contains("[GRP_ID]:")) {
            int gIdx = rawPayload.indexOf("[GRP_ID]:");
            String gPart = rawPayload.substring(gIdx + 9);
            int sepIdx = gPart.indexOf("|||");
            if (sepIdx != -1) {
                cleanPayload = gPart.substring(sepIdx + 3);
            }
        }

        boolean isPoke = "POKE".equalsIgnoreCase(msgType)
                || (cleanPayload != null && cleanPayload.contains("POKE_SIGNAL_"));
        boolean isDeletedMessage = cleanPayload != null && (cleanPayload.contains("Deleted Chat")
                || cleanPayload.contains("Message Deleted") || cleanPayload.contains("Deleted Message"));
        boolean isTamperedMessage = cleanPayload != null
                && (cleanPayload.contains("Message integrity check failed")
                        || cleanPayload.contains("Message Corrupted / Integrity Failed"));
        boolean isMuseReaction = ChatTextHelper.isMuseReaction(cleanPayload);
        String museReactJson = isMuseReaction ? ChatTextHelper.extractMuseReactJson(cleanPayload) : null;

        if (isPoke || isDeletedMessage || isTamperedMessage) {
            return;
        }

        // Only TEXT messages carrying a reply marker jump on a plain bubble tap; other types with
        // the marker continue down the chain.
        if ("TEXT".equalsIgnoreCase(msgType) && cleanPayload != null && cleanPayload.contains("[REPLY_REF]:")) {
            executeReplyJumpFromPayload(cleanPayload, position);
            return;
        }

        // Open the shared position if tapped on a position message
        if (cleanPayload != null && cleanPayload.contains("[MY_POSITION]:")) {
            activity.openMyPositionFromPayload(cleanPayload);
            return;
        }

        // Open the peer share confirmation dialog if tapped on a peer share message
        if (cleanPayload != null && cleanPayload.contains("[JSON_PEER_SHARE]:")) {
            // Ownership here is an exact, case-insensitive match against
            // AppPanels.getRawStaticUUID of the sender, not the containment test used for isMine
            // further down.
            boolean isMineMsg = activity.getMyDeviceId() != null
                    && activity.getMyDeviceId()
                            .equalsIgnoreCase(AppPanels.getRawStaticUUID(m.get("sender_id")));
            activity.showPeerShareConfirmDialog(cleanPayload, isMineMsg);
            return;
        }

        boolean isMineMsg = activity.getMyDeviceId() != null
                && activity.getMyDeviceId().equalsIgnoreCase(AppPanels.getRawStaticUUID(m.get("sender_id")));
        // An own message flagged pending_expired opens the resend dialog instead of its content.
        if (isMineMsg && "1".equals(m.get("pending_expired"))) {
            ChatHistoryActionHandler.showExpiredResendDialog(activity, m);
            return;
        }

        if ("TEXT".equalsIgnoreCase(msgType)) {
            String strippedForUrl = ChatTextHelper.stripBroadcastRefTag(cleanPayload);
            String plainUrlText = ChatTextHelper.fromHtmlSafe(ChatTextHelper.stripMuseReactTag(ChatTextHelper.stripReplyRefTag(ChatTextHelper.stripForwardRefTag(strippedForUrl)))).toString();
            String webU = ChatTextHelper.extractFirstWebUrl(plainUrlText);
            if (webU != null) {
                String u = webU;
                try {
                    if (!u.startsWith("http://") && !u.startsWith("https://")) {
                        u = "http://" + u;
                    }
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(u));
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(i);
                    return;
                } catch (Exception ignore) {}
            }
            try {
                Matcher em = Patterns.EMAIL_ADDRESS.matcher(plainUrlText);
                if (em.find()) {
                    String addr = em.group();
                    if (addr != null) {
                        Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + addr));
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        activity.startActivity(i);
                        return;
                    }
                }
            } catch (Exception ignore) {}
        }

        // Non-TEXT messages, and TEXT with no link or email that launched, reach the generic
        // handler with the same tags stripped.
        String purePayload = ChatTextHelper.stripBroadcastRefTag(cleanPayload);
        String cleanedPayload = ChatTextHelper.stripMuseReactTag(ChatTextHelper.stripReplyRefTag(ChatTextHelper.stripForwardRefTag(purePayload)));

        String senderId = m.get("sender_id");
        String cleanSenderId = (senderId != null) ? senderId.trim().toLowerCase() : "";
        String myDeviceId = activity.getMyDeviceId();
        boolean isMine = !myDeviceId.isEmpty() && !cleanSenderId.isEmpty() && (cleanSenderId.equals(myDeviceId)
                || cleanSenderId.contains(myDeviceId) || myDeviceId.contains(cleanSenderId));
        // is_ready:false in JSON payloads marks an item that is not ready yet
        boolean isReady = !(cleanedPayload != null
                && (cleanedPayload.contains("\"is_ready\":false") || cleanedPayload.contains("\"is_ready\": false")));

        String cleanName = cleanedPayload;
        try {
            // For JSON attachments the name is compressed_name, then original_name, then the whole
            // payload; voice and document payloads use original_name only. Each substring length
            // equals its prefix's character count, and a parse error keeps the cleaned payload as
            // the name.
            if (cleanedPayload != null && cleanedPayload.startsWith("[JSON_IMG]:")) {
                JSONObject obj = new JSONObject(cleanedPayload.substring(11));
                cleanName = obj.optString("compressed_name", obj.optString("original_name", cleanedPayload));
            } else if (cleanedPayload != null && cleanedPayload.startsWith("[JSON_MED]:")) {
                JSONObject obj = new JSONObject(cleanedPayload.substring(11));
                cleanName = obj.optString("compressed_name", obj.optString("original_name", cleanedPayload));
            } else if (cleanedPayload != null && cleanedPayload.startsWith("[JSON_VOICE]:")) {
                JSONObject obj = new JSONObject(cleanedPayload.substring(13));
                cleanName = obj.optString("original_name", cleanedPayload);
            } else if (cleanedPayload != null && cleanedPayload.startsWith("[JSON_DOC]:")) {
                JSONObject obj = new JSONObject(cleanedPayload.substring(11));
                cleanName = obj.optString("original_name", cleanedPayload);
            }
        } catch (Exception ignore) {
        }

        // In a group chat the file source is the message's sender; otherwise, or when the sender
        // id is missing, it is the chat's target.
        String fileDownloadTargetId = (activity.isGroupChat() && senderId != null)
                ? senderId
                : activity.targetId;

        ChatHistoryActionHandler.handleBubbleClick(activity, activity.getLocalRepo(), msgType, cleanedPayload,
                cleanName,
                m.get("attachment_path"), fileDownloadTargetId, activity.targetName, activity.targetId, isMine, isReady,
                isMuseReaction, museReactJson);
    }

    /**
     * Resolves the sender's display name before handing the message to the long-click handler: for
     * own messages the device name, or "User" when that is blank; in a group chat the decrypted,
     * sanitized contact name when one is found; otherwise the chat's target name.
     */
    public void fireBubbleLongClickAtPosition(int position) {
        ArrayList<HashMap<String, String>> chatList = activity.getChatList();
        if (chatList == null || position < 0 || position >= chatList.size())
            return;
        HashMap<String, String> m = chatList.get(position);
        if (m == null)
            return;

        String msgType = m.get("msg_type");
        String rawDbPayload = m.get("payload") != null ? m.get("payload") : "";

        String senderId = m.get("sender_id");
        String senderDisplayName = activity.targetName;
        String cleanSenderId = (senderId != null) ? senderId.trim().toLowerCase() : "";
        String myDeviceId = activity.getMyDeviceId();
        boolean isMine = !myDeviceId.isEmpty() && !cleanSenderId.isEmpty() && (cleanSenderId.equals(myDeviceId)
                || cleanSenderId.contains(myDeviceId) || myDeviceId.contains(cleanSenderId));

        if (isMine) {
            String myName = DeviceHelper.getDeviceName(activity);
            senderDisplayName = (myName != null && !myName.trim().isEmpty()) ? myName : "User";
        } else if (activity.isGroupChat() && senderId != null) {
            LocalRepo repo = activity.getLocalRepo();
            if (repo != null) {
                HashMap<String, String> cInfo = repo.getContactById(senderId);
                if (cInfo != null) {
                    String dec = SecurityHelper.decrypt(cInfo.get("name"));
                    if (dec != null && !dec.trim().isEmpty()) {
                        senderDisplayName = GroupManager.sanitizeDisplayText(dec);
                    }
                }
            }
        }

        ChatHistoryActionHandler.handleBubbleLongClick(
                activity,
                activity.getLocalRepo(),
                m,
                rawDbPayload,
                msgType,
                senderId,
                senderDisplayName,
                isMine);
    }
}
