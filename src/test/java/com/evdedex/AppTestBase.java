package com.evdedex;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.util.LruCache;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evdedex.standin.AndroidKeyStoreProvider;
import com.evdedex.standin.RelayServer;

import androidx.core.content.FileProvider;
import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.work.impl.WorkManagerImpl;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import sun.misc.Unsafe;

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
        freshProcess();
        AndroidKeyStoreProvider.install();
        if (RelayServer.isRunning()) RelayServer.reset();
        else RelayServer.start();
        // Android creates the manifest's content providers at process start; Robolectric does not.
        Robolectric.setupContentProvider(InitializationProvider.class, "com.evdedex.androidx-startup");
    }

    /**
     * The statics a new process starts with: each app class that has run its static initializer gets
     * the static field values that the initializer gives a copy of the app's classes loaded anew (the
     * relay stand-in keeps running; it is reset instead), and androidx.startup, WorkManager and
     * FileProvider forget the last test's instances and paths. The first pixel-buffer call of the
     * process is made here, on the test thread: made first on an app worker thread, it can abort the JVM.
     */
    private static void freshProcess() throws Exception {
        Map<String, Path> files = appClassFiles();
        ClassLoader app = AppTestBase.class.getClassLoader();
        ClassLoader fresh = new ClassLoader(app) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (!files.containsKey(name)) return super.loadClass(name, resolve);
                synchronized (getClassLoadingLock(name)) {
                    Class<?> c = findLoadedClass(name);
                    if (c != null) return c;
                    try {
                        byte[] b = Files.readAllBytes(files.get(name));
                        return defineClass(name, b, 0, b.length);
                    } catch (IOException e) {
                        throw new ClassNotFoundException(name, e);
                    }
                }
            }
        };
        for (String name : files.keySet()) {
            Class<?> c = Class.forName(name, false, app);
            if (c.isEnum() || UNSAFE.shouldBeInitialized(c)) continue;
            Class<?> copy;
            try {
                copy = Class.forName(name, true, fresh);
            } catch (Throwable initializerFailed) {
                continue;
            }
            for (Field f : copy.getDeclaredFields()) {
                if (!Modifier.isStatic(f.getModifiers())) continue;
                f.setAccessible(true);
                Field target = c.getDeclaredField(f.getName());
                target.setAccessible(true);
                renew(target, target.get(null), f.get(null), fresh);
            }
        }
        forget(AppInitializer.class, "sInstance");
        forget(WorkManagerImpl.class, "sDefaultInstance");
        forget(WorkManagerImpl.class, "sDelegatedInstance");
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        if (!pixelBuffersReady) Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4));
        pixelBuffersReady = true;
    }

    private static Map<String, Path> appClassFiles;

    /** The app's class files by class name (all but the relay stand-in and R), listed once a run. */
    private static Map<String, Path> appClassFiles() throws IOException {
        if (appClassFiles != null) return appClassFiles;
        Path root = Paths.get("target/classes");
        Map<String, Path> files = new HashMap<>();
        try (Stream<Path> walk = Files.walk(root)) {
            walk.filter(p -> p.toString().endsWith(".class")).forEach(p -> {
                String name = root.relativize(p).toString().replace(File.separatorChar, '.').replaceAll("\\.class$", "");
                if (!name.startsWith("com.evdedex.standin.") && !name.matches("com\\.evdedex\\.R(\\$.*)?")) files.put(name, p);
            });
        }
        return appClassFiles = files;
    }

    /**
     * A static field takes its fresh value. A final one keeps its object, which compiled code may
     * hold as a constant: a map, collection, cache or atomic in it takes the fresh contents. An object
     * of the copy's own classes is not taken: a singleton of the class gets the state of a new one,
     * a cache of its own kind is emptied.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void renew(Field target, Object old, Object value, ClassLoader fresh) throws Exception {
        boolean own = value != null && value.getClass().getClassLoader() == fresh;
        if (own && value.getClass().getName().equals(target.getDeclaringClass().getName()) && old != null) {
            Constructor<?> make = old.getClass().getDeclaredConstructor();
            make.setAccessible(true);
            Object anew = make.newInstance();
            for (Field f : old.getClass().getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers())) continue;
                f.setAccessible(true);
                f.set(old, f.get(anew));
            }
        } else if (own || Modifier.isFinal(target.getModifiers())) {
            try {
                if (old instanceof LruCache) ((LruCache<?, ?>) old).evictAll();
                else if (old instanceof Map) { ((Map) old).clear(); if (value instanceof Map) ((Map) old).putAll((Map) value); }
                else if (old instanceof Collection) { ((Collection) old).clear(); if (value instanceof Collection) ((Collection) old).addAll((Collection) value); }
                else if (old instanceof AtomicBoolean) ((AtomicBoolean) old).set(((AtomicBoolean) value).get());
                else if (old instanceof AtomicInteger) ((AtomicInteger) old).set(((AtomicInteger) value).get());
                else if (old instanceof AtomicLong) ((AtomicLong) old).set(((AtomicLong) value).get());
                else if (old instanceof AtomicReference) ((AtomicReference) old).set(((AtomicReference) value).get());
            } catch (UnsupportedOperationException unmodifiable) { }
        } else {
            target.set(null, value);
        }
    }

    private static final Unsafe UNSAFE = unsafe();

    private static Unsafe unsafe() {
        try {
            Field f = Unsafe.class.getDeclaredField("theUnsafe");
            f.setAccessible(true);
            return (Unsafe) f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static boolean pixelBuffersReady;

    private static void forget(Class<?> owner, String field) throws Exception {
        Field f = owner.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }

    @After
    public void stopApp() {
        LocalRepo.closeInstance();
        MainActivity.isAuthenticated = false;
        MainActivity.currentPin = "";
    }

    /** Opens the app from the launcher, as Android does, and lets the splash run out. */
    static MainActivity launch() {
        return launch(null);
    }

    /** Opens the app with the intent another screen starts it with, and lets the splash run out. */
    static MainActivity launch(Intent intent) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle(5000);
        return activity;
    }

    /** Closes the app before a later start: the screen ends, the session locks, the repo closes. */
    static void closeApp(MainActivity activity) {
        activity.finish();
        MainActivity.isAuthenticated = false;
        LocalRepo.closeInstance();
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

    // ---------------------------------------------------------------- the peers' and the server's side

    static KeyPair keys() throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048);
        return gen.generateKeyPair();
    }

    static String publicKey(KeyPair k) {
        return Base64.getEncoder().encodeToString(k.getPublic().getEncoded());
    }

    /** A peer friend, as the add-peer flow stores it. */
    static String friend(Context app, String name, KeyPair k) {
        String id = UUID.randomUUID().toString();
        LocalRepo.getInstance(app).addPeerFriend(id, name, "0813" + Math.abs(id.hashCode()), publicKey(k));
        return id;
    }

    static String friend(Context app, String name) throws Exception {
        return friend(app, name, keys());
    }

    /** What the peer reads of a payload sealed to it, through the app's own decryption with the peer's key. */
    static String openAs(KeyPair k, Context app, String wire) {
        SecurityHelper.setEphemeralLocalPrivateKey(k.getPrivate());
        try {
            return SecurityHelper.decryptPayloadE2EE(app, wire);
        } finally {
            SecurityHelper.clearEphemeralLocalPrivateKey();
        }
    }

    /** A form POST to the relay stand-in as another phone would make it; the answer's body. */
    static String post(String endpoint, String... fields) throws Exception {
        FormBody.Builder form = new FormBody.Builder();
        for (int i = 0; i < fields.length; i += 2) form.add(fields[i], fields[i + 1]);
        Request req = new Request.Builder().url(MainActivity.API_URL + endpoint).post(form.build()).build();
        try (Response res = NetworkHelper.getSecureOkHttpClient().newCall(req).execute()) {
            return res.body().string().trim();
        }
    }

    /** The message types waiting on the relay for a device, as it would fetch them. */
    static List<String> relayedTypes(String device) {
        List<String> types = new ArrayList<>();
        for (JSONObject m : relayed(device, null)) types.add(m.optString("msg_type"));
        return types;
    }

    // ---------------------------------------------------------------- this device's side

    private final AtomicBoolean polling = new AtomicBoolean();
    private final Map<String, Long> polled = new ConcurrentHashMap<>();

    /** One relay poll as SyncService runs it; true so it can lead a waitFor condition. */
    boolean poll(Context app) {
        SyncRelayManager.pullPendingMessagesOnce(app, LocalRepo.getInstance(app), NetworkHelper.getSecureOkHttpClient(),
                polling, polled, null, null);
        return true;
    }

    static ChatActivity chatWith(MainActivity app, String peer) {
        Intent open = new Intent(app, ChatActivity.class).putExtra("peer_id", peer).putExtra("peer_name", "bob");
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, open).setup().get();
        idle(500);
        return chat;
    }

    /** Holds a finger on the bubble showing the text until the message's action tray opens; the tray. */
    static View longPress(ChatActivity chat, String text) {
        ListView list = chat.findViewById(R.id.lv_chat_history);
        waitFor(() -> {
            View bubble = findText(list, text);
            if (bubble == null) return false;
            int[] at = new int[2];
            bubble.getLocationOnScreen(at);
            float x = at[0] + bubble.getWidth() / 2f, y = at[1] + bubble.getHeight() / 2f;
            long down = SystemClock.uptimeMillis();
            chat.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
            idle(800);
            chat.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
            idle(100);
            return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                    && findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Message Actions") != null;
        });
        return dialogRoot();
    }

    static void send(ChatActivity chat, String text) {
        ((EditText) chat.findViewById(R.id.et_chat_input)).setText(text);
        chat.findViewById(R.id.btn_send_text).performClick();
        idle(300);
    }

    static HashMap<String, String> lastRow(Context app, String peer) {
        return LocalRepo.getInstance(app).getLastChat(peer);
    }

    /** Opens the next activity the app started of the given class, as Android would. */
    static <T extends Activity> T open(Class<T> type) {
        Intent intent;
        do {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertNotNull("no " + type.getSimpleName() + " was started", intent);
        } while (!type.getName().equals(intent.getComponent().getClassName()));
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle(300);
        return activity;
    }
}
