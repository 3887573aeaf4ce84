package com.evdedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.GridView;

import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class CustomKeyboardManagerTest extends AppTestBase {

    @Test
    public void typingFillsTheChatInputAndTheChatHidesTheKeyboard() throws Exception {
        ChatActivity chat = openChat();
        EditText input = chat.findViewById(R.id.et_chat_input);
        tap(input);
        assertTrue(input.hasFocus());
        key("h").performClick();
        key("i").performClick();
        assertEquals("Hi", input.getText().toString());

        tap(key("⌫"));
        tap(key("⌫"));
        assertEquals("", input.getText().toString());
        chat.hideCustomKeyboardIfVisible();
        idle(100);
        assertNull("the keyboard is still on screen", keyOrNull("q"));
        assertFalse("the chat was not told: the empty input kept its focus", input.hasFocus());
    }

    @Test
    public void shiftEmojiAndBackFollowTheKeyboardRules() throws Exception {
        ChatActivity chat = openChat();
        EditText input = chat.findViewById(R.id.et_chat_input);
        tap(input);
        key("o").performClick();
        key("k").performClick();
        key("⇧").performClick();
        key("a").performClick();
        key(".").performClick();
        key("space").performClick();
        key("b").performClick();
        assertEquals("OkA. B", input.getText().toString());

        key("☺").performClick();
        GridView grid = find(key("Emoji").getRootView(), GridView.class);
        int heart = Arrays.asList(CustomKeyboardManager.EMOJIS).indexOf("❤️");
        grid.performItemClick(grid.getAdapter().getView(heart, null, grid), heart, heart);
        assertEquals("OkA. B❤️", input.getText().toString());
        tap(key("⌫"));
        assertEquals("OkA. B", input.getText().toString());

        chat.onBackPressed();
        idle(100);
        assertNull(keyOrNull("Emoji"));
        assertFalse("back left the chat instead of closing the keyboard", chat.isFinishing());
    }

    @Test
    public void keysGoToTheFieldLastTouchedWhileAnotherStillHasFocus() throws Exception {
        MainActivity activity = register("081234567800", "alice", "123456");
        activity.findViewById(R.id.side_group).performClick();
        idle(1000);
        activity.findViewById(R.id.btn_sidebar_add_action).performClick();
        ((View) findText(dialogRoot(), "Create New Group").getParent()).performClick();
        idle(300);
        List<EditText> fields = new ArrayList<>();
        collect(dialogRoot(), fields);
        tap(fields.get(0));
        key("h").performClick();
        tap(fields.get(1));
        key("i").performClick();
        assertEquals("h", fields.get(0).getText().toString().toLowerCase());
        assertEquals("i", fields.get(1).getText().toString().toLowerCase());
    }

    private static void collect(View v, List<EditText> into) {
        if (v instanceof EditText) into.add((EditText) v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), into);
        }
    }

    /** Registers, makes bob a friend and opens his chat as the app does; ChatMediaMenuManagerTest uses it too. */
    static ChatActivity openChat() throws Exception {
        MainActivity main = register("081234567800", "alice", "123456");
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(2048);
        String pub = Base64.getEncoder().encodeToString(g.generateKeyPair().getPublic().getEncoded());
        LocalRepo.getInstance(main).addPeerFriend("peer-bob-0001", "bob", "081234567801", pub);
        Intent intent = new Intent(main, ChatActivity.class).putExtra("peer_id", "peer-bob-0001").putExtra("peer_name", "bob");
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        idle(500);
        assertFalse(chat.isFinishing());
        return chat;
    }

    private static void tap(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        idle(100);
    }

    /** A key of the keyboard popup, by its label. */
    private static View key(String label) {
        View v = keyOrNull(label);
        assertNotNull("no key " + label, v);
        return v;
    }

    private static View keyOrNull(String label) {
        List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        for (int i = windows.size() - 1; i >= 0; i--) {
            View v = findText(windows.get(i), label);
            if (v == null) v = findText(windows.get(i), label.toUpperCase());
            if (v != null) return v;
        }
        return null;
    }
}
