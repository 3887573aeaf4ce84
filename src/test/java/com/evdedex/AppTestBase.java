package com.evdedex;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.TextView;

import com.evdedex.standin.AndroidKeyStoreProvider;
import com.evdedex.standin.RelayServer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import okhttp3.FormBody;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The host's side of every test, as on a phone: the device keystore and the app's server are there.
 * Native graphics draw real pixels; it is set here for all tests, so that they share one Robolectric
 * sandbox and with it the one relay stand-in on port 443.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTestBase {

    @Before
    public void startHost() throws Exception {
        LocalRepo.closeInstance(); // a process-wide instance may still point at an earlier test's files
        AndroidKeyStoreProvider.install();
        if (RelayServer.isRunning()) RelayServer.reset();
        else RelayServer.start();
    }

    @After
    public void stopApp() {
        LocalRepo.closeInstance();
        MainActivity.isAuthenticated = false;
        MainActivity.currentPin = "";
    }

    /** Opens the app from the launcher, as Android does, and lets the splash run out. */
    static MainActivity launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(5000);
        return activity;
    }

    /** First run: legal notice, phone, name and PIN on the first screen, as a person registers. */
    static MainActivity register(String phone, String name, String pin) {
        MainActivity activity = launch();
        idle(300);
        View accept = null;  // not just the latest dialog: work an earlier test left running may show a notice
        for (Dialog d : new ArrayList<>(ShadowDialog.getShownDialogs())) {
            if (accept == null && d.isShowing()) accept = findText(d.getWindow().getDecorView(), "Accept & Continue");
        }
        assertNotNull("no legal notice", accept);
        accept.performClick();
        idle(300);
        answer(phone);
        answer(name);
        typePin(activity, pin);
        waitFor(() -> MainActivity.isAuthenticated);
        return activity;
    }

    /** Types a PIN on the first screen's keypad and presses Connect. */
    static void typePin(MainActivity activity, String pin) {
        GridLayout pad = activity.findViewById(R.id.keypad_grid);
        for (char c : pin.toCharArray()) click(pad, String.valueOf(c));
        activity.findViewById(R.id.btn_connect).performClick();
        idle(200);
    }

    /** Fills the open input dialog and confirms it. */
    static void answer(String text) {
        View root = dialogRoot();
        EditText input = find(root, EditText.class);
        assertNotNull("no input field", input);
        input.setText(text);
        click(root, "Ok");
    }

    static View dialogRoot() {
        idle(300);
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog is open", d);
        return d.getWindow().getDecorView();
    }

    /** Clicks the visible view whose text is exactly the given one. */
    static void click(View root, String text) {
        View v = findText(root, text);
        assertNotNull("nothing shows \"" + text + "\" in " + visibleTexts(root), v);
        v.performClick();
        idle(300);
    }

    static View findText(View v, String text) {
        if (v == null || v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString().trim())) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View f = findText(g.getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }

    static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                T f = find(g.getChildAt(i), type);
                if (f != null) return f;
            }
        }
        return null;
    }

    /** Runs the main looper until the condition holds, while background threads do their work. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle(50);
            try { Thread.sleep(20); } catch (InterruptedException ignored) { }
        }
    }

    /** What the relay holds for a device, of the given type, as that device's poll sees it. */
    static List<JSONObject> relayed(String device, String type) {
        List<JSONObject> out = new ArrayList<>();
        JSONObject res = NetworkHelper.postForm(MainActivity.API_URL + "p2p_chat.php",
                new FormBody.Builder().add("dev_id", device).add("action", "receive").build());
        assertNotNull("the relay did not answer", res);
        JSONArray chats = res.optJSONArray("chats");
        for (int i = 0; chats != null && i < chats.length(); i++) {
            if (type == null || chats.optJSONObject(i).optString("msg_type").equals(type)) out.add(chats.optJSONObject(i));
        }
        return out;
    }

    /** Runs the main looper for the given time, as the app's timers and posted work see it. */
    static void idle(long millis) {
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /** The texts a person sees in a view tree, in order. */
    static List<String> visibleTexts(View v) {
        List<String> out = new ArrayList<>();
        collect(v, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v == null || v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.toString().trim().length() > 0) out.add(t.toString().trim());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
        }
    }

    /** Clicks the row or menu item that shows the text: the nearest of its views that takes clicks. */
    static void clickRow(View root, String text) {
        View v = findText(root, text);
        assertNotNull("nothing shows \"" + text + "\" in " + visibleTexts(root), v);
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        idle(300);
    }
}
